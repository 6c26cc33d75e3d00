/*
 * Clears the viewed new events from an event list and every cached push message for one baby.
 */
package com.velvivex.guardiancare.regular;

import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.EventList;

public class EventUtility {
    public static void refreshData(EventList eventList, int babyId, boolean networkOn){

        // 删除已经查看过的新事件
        eventList.checkLastEvents(networkOn);
        // 删除缓存中的所有相关消息通知
        BabyPushMessage.sIntance.clearBabyAllPushMessage(babyId);
    }
}
