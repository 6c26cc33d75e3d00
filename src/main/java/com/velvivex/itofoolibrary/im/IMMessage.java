package com.velvivex.itofoolibrary.im;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One message: the raw JSON plus the id and time used for ordering and de-duplication.
 */
public class IMMessage
{
    public JSONObject jsonItem;
    private String messageId;
    private GregorianCalendar msgTime;

    public String getMessageId() {
        return messageId;
    }

    public GregorianCalendar getMsgTime() {
        return msgTime;
    }

    public static IMMessage parseMessage(JSONObject job)
    {
        IMMessage msg = new IMMessage();

        msg.jsonItem = job;
        msg.messageId = job.optString("messageid");
        msg.msgTime = new GregorianCalendar();
        // msgtime is in seconds, possibly fractional; e.g. 1.5 becomes 1500 ms. A missing value
        // gives NaN, which casts to 0.
        msg.msgTime.setTimeInMillis((long)(job.optDouble("msgtime") * 1000));

        return msg;
    }

    /**
     * Null or empty input yields an empty list, never null.
     */
    public static ArrayList<IMMessage> parseMsgArray(JSONArray jary)
    {
        ArrayList<IMMessage> msgAry = new ArrayList<IMMessage>();

        if(jary != null && jary.length() > 0)
        {
            for(int i=0; i<jary.length(); i++)
            {
                msgAry.add(IMMessage.parseMessage(jary.optJSONObject(i)));
            }
        }

        return msgAry;
    }


    public static void sortMsgList(ArrayList<IMMessage> msgAry)
    {
        Collections.sort(msgAry, new Comparator<IMMessage>(){
            public int compare(IMMessage m1, IMMessage m2)
            {
                return m1.msgTime.compareTo(m2.msgTime);
            }});
    }


    /**
     * Case-insensitive id order; lists searched with findInList must be sorted by this comparator.
     */
    public static final Comparator<IMMessage> _IdComparator = new Comparator<IMMessage>(){
        public int compare(IMMessage m1, IMMessage m2)
        {
            return m1.getMessageId().compareToIgnoreCase(m2.getMessageId());
        }};


    public static boolean findInList(ArrayList<IMMessage> msgAry, IMMessage targetMsg)
    {
        return ((Collections.binarySearch(msgAry, targetMsg, _IdComparator)) >= 0);
    }

    /**
     * Prepends inputAry entries whose ids are not in msgAry, keeping their input order; duplicates
     * within inputAry itself are not removed.
     */
    public static void insertToFrontWithMerge(ArrayList<IMMessage> msgAry, ArrayList<IMMessage> inputAry)
    {
        ArrayList<IMMessage> tempList = new ArrayList<IMMessage>();
        tempList.addAll(msgAry);
        Collections.sort(tempList, _IdComparator);

        ArrayList<IMMessage> newList = new ArrayList<IMMessage>();

        for(IMMessage m : inputAry)
        {
            if(!IMMessage.findInList(tempList, m))
            {
                newList.add(m);
            }
        }

        msgAry.addAll(0, newList);
    }

}
