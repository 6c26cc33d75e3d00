/*
 * Writes and reads values in an Android Parcel: booleans as one byte, calendars as epoch
 * milliseconds, JSON objects as their string form and string lists as string arrays. Each read
 * must run in the same order, and for the same type, as its matching write.
 */
package com.velvivex.itofoolibrary.util;

import android.os.Parcel;

import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class ParcelableUtility {

    public static void writeBoolean(final Parcel out, final boolean value) {
        out.writeByte((byte) (value ? 1 : 0));
    }

    public static boolean readBoolean(final Parcel in) {
        byte b = in.readByte();
        // Any non-zero byte reads as true.
        return b == 0 ? false : true;
    }

    public static void writeGregorianCalendar(final Parcel out, final GregorianCalendar value) {
        // Null is written as 0, and reading maps 0 back to null, so a calendar at exactly epoch
        // zero also comes back as null.
        long ret = value != null ? value.getTimeInMillis() : 0;
        out.writeLong(ret);
    }

    public static GregorianCalendar readGregorianCalendar(final Parcel in) {
        GregorianCalendar ret = null;
        long millis = in.readLong();
        if (millis != 0) {
            ret = new GregorianCalendar();
            ret.setTimeInMillis(millis);
        }
        return ret;
    }

    public static void writeJSONObject(final Parcel out, final JSONObject value) {
        String src = value != null ? value.toString() : null;
        out.writeString(src);
    }

    /**
     * A null string stays null; a non-null one is parsed by Network.parseJSONObject.
     */
    public static JSONObject readJSONObject(final Parcel in) {
        JSONObject ret = null;
        String src = in.readString();
        if (src != null)
            ret = Network.parseJSONObject(src);
        return ret;
    }

    public static void writeArrayListString(final Parcel out, final ArrayList<String> value) {
        // A null list is written as a null array, which createStringArrayList reads back.
        String[] src = value != null ? value.toArray(new String[value.size()]) : null;
        out.writeStringArray(src);
    }

    public static ArrayList<String> readArrayListString(final Parcel in) {
        return in.createStringArrayList();
    }
}
