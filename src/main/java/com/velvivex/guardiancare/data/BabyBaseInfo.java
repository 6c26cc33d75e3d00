package com.velvivex.guardiancare.data;

import android.net.Uri;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adds a child, or saves the edited name, sex, birthday and photo of one, with the form
 * kidsrun/addbabyfrompost/ (a child id in the form means an edit). The child record handed in is
 * updated with the id and photo the server returns; observers get the result code.
 */
public class BabyBaseInfo {

    public interface BabyBaseInfoObserver {
        void onResult(int resCode);
    }

    private final BabyInformation mBabyInfo;
    private final ArrayList<BabyBaseInfoObserver> mObservers = new ArrayList<BabyBaseInfoObserver>();

    public BabyBaseInfo(BabyInformation babyInfo) {
        mBabyInfo = babyInfo;
    }

    public void addObserver(BabyBaseInfoObserver observer) {
        // Adding an observer twice has no effect, so each observer gets each result once.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(BabyBaseInfoObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Sends the child's base data; photo is the new picture, or null to keep the current one.
     */
    public void updateBaseInfo(Uri photo) {
        Map<String, Object> fields = new HashMap<String, Object>();
        // A child id in the form makes the server edit that child; without one a new child is
        // added.
        if (mBabyInfo._babyid > 0) {
            fields.put("babyid", String.valueOf(mBabyInfo._babyid));
        }
        fields.put("name", mBabyInfo._name);
        fields.put("sex", mBabyInfo._sex);
        // The birthday and the expected birthday are each sent only when set.
        if (mBabyInfo._born != null) {
            fields.put("born", BabyEvent.createJSONObject(mBabyInfo._born).toString());
        }
        if (mBabyInfo._expectedborn != null) {
            fields.put("expectedborn", BabyEvent.createJSONObject(mBabyInfo._expectedborn).toString());
        }
        if (photo != null) {
            fields.put("photo", new Network.FormPhotoObject(photo.toString(), 120000L) {
                @Override
                public String getName() {
                    return "photo";
                }

                @Override
                public String getFileName() {
                    return "photo.jpg";
                }

                @Override
                public String getMimeType() {
                    return Mime.MIME_IMAGE_JPEG.getMimeType();
                }
            });
        }
        long task = Network.getInstance().submitFormData(Network.kSubAddBaby, fields, new Network.OnOpResult() {
            @Override
            public void onOpResult(long id, String cmd, JSONObject json, int error) {
                if (error == 0 && json != null) {
                    // The previous id and photo are kept when the reply lacks them.
                    mBabyInfo._babyid = Network.parseIntValue(json, "babyid", mBabyInfo._babyid);
                    mBabyInfo._photo = Network.parseStringValue(json, "photo", mBabyInfo._photo);
                }
                // Observers also get the error code on failure, so they can close their progress
                // state.
                notifyResult(error);
            }
        });
        // not signed in: no request was made
        if (task < 0) {
            notifyResult(-1);
        }
    }

    private void notifyResult(int resCode) {
        // The list is copied, so observers may remove themselves inside onResult.
        for (BabyBaseInfoObserver observer : new ArrayList<BabyBaseInfoObserver>(mObservers)) {
            observer.onResult(resCode);
        }
    }
}
