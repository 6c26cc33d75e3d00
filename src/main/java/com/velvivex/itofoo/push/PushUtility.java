/*
 * Turns an incoming push payload, either an Android Bundle of string extras or a JSONObject, into
 * a system notification, or into a sound when a main activity is active. onReceivePushData reads
 * the numeric "type" field and hands off to one generate method per type. Those methods record the
 * push in shared singletons (BabyPushMessage, MamiCallPushMessage, SysNotification, GroupList),
 * then decide whether a NotificationMsg should be built. A returned NotificationMsg is wrapped
 * with a launcher PendingIntent and posted under a tag and id derived from the type, so later
 * pushes for the same item replace earlier ones. Every field read goes through parseExtraIntValue
 * or parseExtraStringValue, which hide the Bundle versus JSONObject difference.
 */
package com.velvivex.itofoo.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.notification.Channel;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.sound.SoundPlayManager;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.MamiCallPushMessage;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMPush;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.sysnotification.SysNotification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so callers never create an instance and pass the Context and payload
 * into each call; the state it touches lives in the singletons it calls.
 */
public class PushUtility {
    private static final String TAG = "PushUtility";
    private static MediaPlayer mediaPlayer;


    /**
     * Entry point for one push. A null NotificationMsg from the per-type builder means the push
     * was absorbed (recorded, sound played or filtered out), and nothing is posted. Any exception
     * thrown anywhere below is caught and printed, including a NumberFormatException from a
     * non-numeric Bundle extra, so a malformed push produces no notification.
     */
    static public void onReceivePushData(Context context, Object pushData) {
        try {
            // A missing type defaults to 0, so a payload without it is treated as a baby event.
            int pushType = parseExtraIntValue(pushData, "type", 0);
            NotificationMsg msg = generateNotificationByType(pushType, context, pushData);
            if (msg == null) {
                return;
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The tap target is the main activity class supplied by BaseApplication. Only a
            // JSONObject payload is attached, as the push_msg string extra, so a Bundle payload
            // opens the activity without the push details.
            Intent intent = new Intent(context, BaseApplication.sharedApplication().getMainActivityClass());
            if (pushData instanceof JSONObject) {
                intent.putExtra("push_msg", ((JSONObject) pushData).toString());
            }
            // ACTION_MAIN plus CATEGORY_LAUNCHER make the intent look like a launcher start.
            // NEW_TASK is required because the context here need not be an activity.
            // RESET_TASK_IF_NEEDED lets the system reset an existing task as it would for a
            // launcher start.
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { /// Android12适配
                // From Android 12 every PendingIntent must declare its mutability, hence
                // FLAG_IMMUTABLE. Intent matching ignores extras, so the request code from Channel
                // is what can keep FLAG_UPDATE_CURRENT on a later push from rewriting the push_msg
                // extra of an earlier notification.
                pendingIntent = PendingIntent.getActivity(context, Channel.generateRequestCode(),
                        intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // Before Android 12 no mutability flag is required, so only FLAG_UPDATE_CURRENT is
                // passed.
                pendingIntent = PendingIntent.getActivity(context, Channel.generateRequestCode(),
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 a notification must name a channel, and sound and importance come
                // from that channel, which is why this branch sets no defaults. The small icon
                // prefers whiteIcon and falls back to icon when whiteIcon is 0.
                Notification.Builder notificationBuilder = new Notification.Builder(context, Channel.getNotificationAppDefaultId(context))
                        .setSmallIcon(msg.whiteIcon != 0 ? msg.whiteIcon : msg.icon)
                        .setContentTitle(msg.title)
                        .setContentText(msg.message)
                        .setContentIntent(pendingIntent)
                        .setShowWhen(true).setAutoCancel(true);
                notification = notificationBuilder.build();
            } else {
                // Before Android 8 there are no channels, so the default sound is requested on the
                // notification itself.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(msg.whiteIcon != 0 ? msg.whiteIcon : msg.icon)
                        .setContentTitle(msg.title)
                        .setContentText(msg.message)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setShowWhen(true).setAutoCancel(true);
                notification = notificationBuilder.build();
            }

            // NotificationManager treats tag plus id as a notification's identity, so a repeated
            // pair replaces the earlier notification instead of adding another. tag stays null
            // only in the default case.
            String tag = null;
            int id;

            switch (pushType) {
                // Events are grouped per baby and keyed by event id: babyid 7 with evetid 120
                // posts under tag "Baby:7" and id 120.
                case 0: {
                    tag = String.format("Baby:%d", parseExtraIntValue(pushData, "babyid", 0));
                    id = parseExtraIntValue(pushData, "evetid", 0);
                }
                break;
                // Replies are grouped by the subject they answer (replyto) and keyed by their own
                // message id.
                case 1: {
                    tag = String.format("Subject:%d", parseExtraIntValue(pushData, "replyto", 0));
                    id = parseExtraIntValue(pushData, "id", 0);
                }
                break;
                case 2: {
                    tag = "System";
                    id = parseExtraIntValue(pushData, "id", 0);
                }
                break;
                case 3: {
                    tag = "IM";
                    String groupid = parseExtraStringValue(pushData, "groupid", "");
                    // Each group gets one notification slot: the last 7 hex digits of groupid
                    // become the id, so a groupid ending in "abcdef1" gives 0xabcdef1 = 180150001.
                    // Seven hex digits top out at 0xFFFFFFF = 268435455, so the id always fits in
                    // a non-negative int. A groupid shorter than 7 characters, or one with a
                    // non-hex tail, throws, and the outer catch then drops the notification.
                    int hashNum = Integer.parseInt(groupid.substring(groupid.length() - 7), 16);
                    id = hashNum;
                }
                break;
                case 4: {
                    tag = "Growth";
                    id = parseExtraIntValue(pushData, "id", 0);
                }
                break;
                default: {
                    // Without a stable key, Channel supplies a fresh serial number, so each such
                    // post stands on its own.
                    id = Channel.generateNotificationSN();
                }
                break;
            }

            notificationManager.notify(tag, id, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the push type to its builder: 0 baby event, 1 interlocution reply, 2 system notice, 3
     * IM group message, 4 growth data. Any other type returns null, which ends onReceivePushData
     * without posting anything.
     */
    private static NotificationMsg generateNotificationByType(int pushType, Context context, Object pushData) {
        switch (pushType) {
            case 0:
                return generateEventNotification(context, pushData);
            case 1:
                return generateInterlocutionNotification(context, pushData);
            case 2:
                return generateSysNotification(context, pushData);
            case 3:
                return generateIMGroupNotification(context, pushData);
            case 4:
                return generateGrowthDataNotification(context, pushData);
            default:
                return null;
        }
    }

    /**
     * Returns true only when isApplicationGuardianCare is false, the event code is
     * EVENTS_SCHEDULED, and the first loc-args entry equals the community name held by BabyList.
     * In generateEventNotification this lets a scheduled-events push for the local community take
     * the known-baby path even when no baby in BabyList matches its babyid. Any parse failure,
     * such as null or non-array args or an empty array, is caught and leaves the result false.
     */
    private static boolean isEventsScheduled(int type, String eventArgs) {
        boolean result = false;
        if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if (type == ItofooProtocol.BabyEvent.EVENTS_SCHEDULED.getEvent()) {
                try {
                    JSONArray locArgs = new JSONArray(eventArgs);
                    String communityName = locArgs.getString(0);
                    String localCommunityName = BabyList.getInstance().getCommunityName();
                    result = communityName.equals(localCommunityName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Handles type 0. The push is recorded in one of two in-memory stores. Then, while a main
     * activity is active, only a sound plays; otherwise a NotificationMsg is built from the event
     * code and loc-args. Pushes for a baby missing from BabyList take a separate path governed by
     * the app strategy.
     */
    private static NotificationMsg generateEventNotification(Context context, Object pushData) {
        //验证推送
        int pushType = parseExtraIntValue(pushData, "type", 0);
        int pushBabyID = parseExtraIntValue(pushData, "babyid", 0);
        int pushEvent = parseExtraIntValue(pushData, "evet", 0);
        int pushEvetID = parseExtraIntValue(pushData, "evetid", 0);
        String evetSubEvent = parseExtraStringValue(pushData, "evetsub", null);
        String evetArgsStr = parseExtraStringValue(pushData, "loc-args", null);

        // Runs before anything is stored; no return value is consulted here.
        PushVerify.verifyPushEvent(pushType, pushBabyID, pushEvent, pushEvetID);
        if (pushEvent == ItofooProtocol.BabyEvent.JOININ.getEvent()) {
            // For a JOININ push with no main activity active, the calling thread blocks for one
            // second before the BabyList lookup below. An interrupt is printed and processing
            // continues.
            if (BaseApplication.sharedApplication().getMainActivityActiveCount() == 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Unknown-baby branch: the baby is not in BabyList and the push is not a scheduled-events
        // notice for this community. Here only PICKUP_KIDS_REMIND is stored; other event codes are
        // not recorded at all.
        if (BabyList.getInstance().getBabyById(pushBabyID) == null && !isEventsScheduled(pushEvent, evetArgsStr)) {
            Log.i(TAG, "generateNotification, getBabyById return null");
            // 保存收到的mamicall
            if (pushEvent == ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND.getEvent()) {
                // The reminder is stored even for an unknown baby. While a main activity is active
                // it then ends with the sound and no notification.
                MamiCallPushMessage.sIntance.addMamiCallPushMessage(pushBabyID, pushEvetID);
                if (BaseApplication.sharedApplication().getMainActivityActiveCount() > 0) {
                    //当应用运行时候，先播放声音，当启动后，不再播放声音
                    Log.i(TAG, "Play notification sound with " + BaseApplication.sharedApplication().getMainActivityActiveCount() + " activited activity");
                    playNotification();
                    return null;
                }
            }
            // 按策略判断是否显示该事件通知
            if (!BaseApplication.sharedApplication().getStrategy().isEventNotificationEnabled(pushBabyID, pushEvent)) {
                // Unlike the known-baby branch, a non-reminder event that gets past this check is
                // shown as a notification even while a main activity is active.
                return null;
            }
        } else {
            // Known baby or local scheduled notice: reminders go to MamiCallPushMessage, and every
            // other event goes to BabyPushMessage with its type, baby id, event id and event code.
            if (pushEvent == ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND.getEvent()) {
                MamiCallPushMessage.sIntance.addMamiCallPushMessage(pushBabyID, pushEvetID);
            } else {
                BabyPushMessage.sIntance.addBabyPushMessage(pushType, pushBabyID, pushEvetID, pushEvent);
            }

            // In the foreground the stored message is enough and only the sound plays. In the
            // background the code falls through to build the notification.
            if (BaseApplication.sharedApplication().getMainActivityActiveCount() > 0) {
                //当应用运行时候，先播放声音，当启动后，不再播放声音
                Log.i(TAG, "Play notification sound with " + BaseApplication.sharedApplication().getMainActivityActiveCount() + " activited activity");
                playNotification();
                return null;
            } else {
                Log.i(TAG, "generateNotification, getMainActivityActiveCount return 0");
            }
        }

        // Yields null when the event code has no template or its loc-args do not fit that event's
        // format.
        return createEventNotification(context, pushEvent, evetArgsStr, evetSubEvent);
    }

    /**
     * Handles type 1. The baby must be in BabyList and the resolved id must be positive; otherwise
     * nothing is stored or shown. The record goes to BabyPushMessage with type 1 and event code 0.
     */
    private static NotificationMsg generateInterlocutionNotification(Context context, Object pushData) {
        //验证推送
        int pushBabyID = parseExtraIntValue(pushData, "babyid", 0);
        int pushEvetID = parseExtraIntValue(pushData, "id", 0);
		
		// A positive replyto overrides the message id, so the store is keyed by subject: id 57
		// with replyto 12 stores 12, while replyto 0 keeps 57.
		int subjectId = parseExtraIntValue(pushData, "replyto", 0);
		if (subjectId > 0) {
			pushEvetID = subjectId;
		}

        //如果BabyList里没有该宝宝，返回null不处理
        BabyInformation baby = BabyList.getInstance().getBabyById(pushBabyID);
        if (baby == null || pushEvetID <= 0) {
            return null;
        }

		// Stored before the foreground check, so the reply is recorded whether or not a
		// notification follows.
		BabyPushMessage.sIntance.addBabyPushMessage(1, pushBabyID, pushEvetID, 0);
        if (BaseApplication.sharedApplication().getMainActivityActiveCount() > 0) {
            //当应用运行时候，先播放声音，当启动后，不再播放声音
            Log.i(TAG, "Play notification sound with " + BaseApplication.sharedApplication().getMainActivityActiveCount() + " activited activity");
            playNotification();
            return null;
        }

        // The baby's name fills the parent-side message templates.
        return createInterlocutionNotification(context, pushData, baby._name);
    }

    /**
     * Handles type 2. SysNotification is told about the push before the foreground check, so it is
     * informed in every case. In the foreground only the sound plays.
     */
    private static NotificationMsg generateSysNotification(Context context, Object pushData) {
        parseExtraIntValue(pushData, "id", 0);
        // A missing subject becomes an empty string inside the notification text.
        String subject = parseExtraStringValue(pushData, "subject", "");
        SysNotification.sInstance.onPushNotification();
        if (BaseApplication.sharedApplication().getMainActivityActiveCount() > 0) {
            //当应用运行时候，先播放声音，当启动后，不再播放声音
            Log.i(TAG, "Play notification sound with " + BaseApplication.sharedApplication().getMainActivityActiveCount() + " activited activity");
            playNotification();
            return null;
        }

        // Both branches pass the launch drawable as icon, which is used only when whiteIcon is 0.
        // Only the monochrome small icon differs: ic_guardian when isApplicationGuardianCare is
        // true, ic_toddler otherwise.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            return createSysNotification(context, R.drawable.ic_guardian, BaseApplication.sharedApplication().getLaunchDrawable(), subject);
        } else {
            return createSysNotification(context, R.drawable.ic_toddler, BaseApplication.sharedApplication().getLaunchDrawable(), subject);
        }

    }

    /**
     * Handles type 3. The group push is forwarded to GroupList on the main thread before the
     * foreground check, so the IM module sees it whether or not a system notification follows.
     * Personal chats reuse the interlocution text; other groups build their text from the JSON
     * array in message.
     */
    private static NotificationMsg generateIMGroupNotification(Context context, Object pushData) {
        if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            ToddlerCareService service = AppRouter.get().service(ToddlerCareService.class);
            if (service.isManager()) {//在幼托移动端的园务模式下不以此种方式展示通知
                return null;
            }
        }
        //验证推送
        String groupid = parseExtraStringValue(pushData, "groupid", null);
        String msgid = parseExtraStringValue(pushData, "id", null);
        String mime = parseExtraStringValue(pushData, "mime", null);
        if (mime == null) {
            return null;
        }
        //推送到IM群组模块
        IMPush im = IMPush.fromPushMsg(groupid, msgid, mime, null);
        GroupList.postGroupPushToMainThread(im);

        if (BaseApplication.sharedApplication().getMainActivityActiveCount() > 0) {
            //当应用运行时候，先播放声音，当启动后，不再播放声音
            Log.i(TAG, "Play notification sound with " + BaseApplication.sharedApplication().getMainActivityActiveCount() + " activited activity");
            playNotification();
            return null;
        }

        //增加判断是否为个人聊天组推送
        String grouptag = parseExtraStringValue(pushData, "grouptag", "");
        //私聊推送起同对话推送
        if ("community.personal.group.chat".equals(grouptag) || "personal.group.chat".equals(grouptag)) {
            // A personal chat needs the baby named in the payload to be in BabyList; otherwise no
            // notification is shown, though the push has already gone to GroupList.
            int babyid = parseExtraIntValue(pushData, "babyid", 0);
            BabyInformation baby = BabyList.getInstance().getBabyById(babyid);
            if (baby == null) {
                return null;
            } else {
                return createInterlocutionNotification(context, pushData, baby._name);
            }
        }

        // guardian 0 (also the value when it is missing) makes the sender placeholder the Teacher
        // string; any other value makes it the Guardian string.
        int guardian = parseExtraIntValue(pushData, "guardian", 0);
        String strMsg = parseExtraStringValue(pushData, "message", "");
        ArrayList<String> textItem = new ArrayList<String>();

        // At least two items are needed, and a missing or unparseable message ends the handler
        // with null. An empty second item is replaced by the sender placeholder: ["Class A", "",
        // "hello"] with guardian 0 becomes ["Class A", Teacher text, "hello"].
        try {
            JSONArray itemArray = new JSONArray(strMsg);
            for (int i = 0; i < itemArray.length(); i++) {
                String value = itemArray.getString(i);
                textItem.add(value);
            }

            if (textItem.size() < 2) {
                return null;
            }

            if (TextUtils.isEmpty(textItem.get(1))) {
                textItem.remove(1);
                String contentHolder = context.getString(guardian == 0 ? R.string.Teacher : R.string.Guardian);
                textItem.add(1, contentHolder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        String message = null;
        // text/plain is matched case-insensitively and uses the third item when there are three or
        // more. Image types are matched by a case-sensitive image/ prefix. Any other mime gets the
        // generic template with the first two items.
        if (mime.equalsIgnoreCase("text/plain")) {
            if (textItem.size() >= 3) {
                message = String.format(context.getString(R.string.PUSH_IM_GROUP_ARG_3), textItem.get(0), textItem.get(1), textItem.get(2));
            } else {
                message = String.format(context.getString(R.string.PUSH_IM_GROUP_ARG_2), textItem.get(0), textItem.get(1));
            }

        } else if (mime.startsWith("image/")) {
            message = String.format(context.getString(R.string.PUSH_IM_GROUP_ARG_2_IMAGE), textItem.get(0), textItem.get(1));
        } else {
            message = String.format(context.getString(R.string.PUSH_IM_GROUP_ARG_2_UNKOWN), textItem.get(0), textItem.get(1));
        }

        return createIMGroupNotification(context, message);
    }

    /**
     * Handles type 4 with no foreground check and no stored state, so it always returns a message
     * for onReceivePushData to post. Title and icon are set first, so a missing, unparseable or
     * empty loc-args still returns the message with its text unset. Only icon is set, so the small
     * icon is ic_guardian whenever whiteIcon is 0.
     */
    private static NotificationMsg generateGrowthDataNotification(Context context, Object pushData) {
        //验证推送
        NotificationMsg msg = new NotificationMsg();
        msg.icon = R.drawable.ic_guardian;
        msg.title = context.getString(R.string.app_name);
        String strMsg = parseExtraStringValue(pushData, "loc-args", null);
        ArrayList<String> textItem = new ArrayList<String>();

        try {
            JSONArray itemArray = new JSONArray(strMsg);
            for (int i = 0; i < itemArray.length(); i++) {
                String value = itemArray.getString(i);
                textItem.add(value);
            }

            if (textItem.size() < 1) {
                throw new Exception("SubFood require at most 1 args");
            }

            String localizedString = context.getString(R.string.PUSH_GROWTH_DATA);
            // The first loc-args item fills PUSH_GROWTH_DATA; any further items are ignored.
            msg.message = String.format(localizedString, textItem.get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Plays sound id 3 through SoundPlayManager. Each handler that checks for an active main
     * activity calls this in place of a system notification and then returns null.
     */
    private static void playNotification() {
        SoundPlayManager.sInstance.playSound(3);
    }

    /**
     * Builds the title, icon and text for a baby event from its code and the loc-args array. Each
     * case checks the minimum or exact number of args its template needs and throws otherwise. The
     * final catch turns that, or any other failure, into a null result, so no notification is
     * shown. Every case rejects an empty list, so unparseable args also end in null.
     */
    private static NotificationMsg createEventNotification(Context context, int event, String eventArgs, String evetSubEvent) {
        ArrayList<String> textItem = new ArrayList<String>();
        // A parse failure only leaves textItem empty or partly filled; the count checks below
        // decide the outcome.
        try {
            JSONArray itemArray = new JSONArray(eventArgs);
            for (int i = 0; i < itemArray.length(); i++) {
                String value = itemArray.getString(i);
                textItem.add(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A code that valueOf does not map gives null here, and the default case does the same
            // for enum values without a template.
            ItofooProtocol.BabyEvent babyEvent = ItofooProtocol.BabyEvent.valueOf(event);
            if (babyEvent == null) {
                return null;
            }
            String message;
            int icon;

            // count is shared by the cases that branch on an exact number of args.
            int count;
            switch (babyEvent) {
                case LEAVE:
                    if (textItem.size() < 1) {
                        throw new Exception("Leave require at most 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_LEAVE), textItem.get(0));
                    icon = R.drawable.leave_s;
                    break;
                case ARRIVAL:
                    if (textItem.size() < 1) {
                        throw new Exception("Arrival require at most 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_ARRIVE), textItem.get(0));
                    icon = R.drawable.arrival_s;
                    break;

                // Meals and most two-argument events pass the first two items to their template;
                // extra items are ignored.
                case BREAKFAST:
                    if (textItem.size() < 2) {
                        throw new Exception("Breakfirst require at most 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_BREAKFAST), textItem.get(0), textItem.get(1));
                    icon = R.drawable.dinner_s;
                    break;

                case LUNCH:
                    if (textItem.size() < 2) {
                        throw new Exception("Lunch require at most 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_LUNCH), textItem.get(0), textItem.get(1));
                    icon = R.drawable.dinner_s;
                    break;

                case SUPPER:
                    if (textItem.size() < 2) {
                        throw new Exception("Super require at most 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_SUPPER), textItem.get(0), textItem.get(1));
                    icon = R.drawable.dinner_s;
                    break;

                case EXTRAMEAL:
                    if (textItem.size() < 2) {
                        throw new Exception("ExtraMeal require at most 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_EXTRAMEAL), textItem.get(0), textItem.get(1));
                    icon = R.drawable.extrameal_s;
                    break;

                case SUBFOOD:
                    if (textItem.size() < 2) {
                        throw new Exception("SubFood require at most 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_FRUIT), textItem.get(0), textItem.get(1));
                    icon = R.drawable.subfood_s;
                    break;

                case DRINKMILK:
                    if (textItem.size() < 2) {
                        throw new Exception("Drinkmilk require at most 2 args");
                    }
                    // A third item switches to the detailed milk template, which fills all three
                    // placeholders of PUSH_MILK_DETAIL.
                    if (textItem.size() >= 3) {
                        message = String.format(context.getString(R.string.PUSH_MILK_DETAIL), textItem.get(0), textItem.get(1), textItem.get(2));
                    } else {
                        message = String.format(context.getString(R.string.PUSH_MILK), textItem.get(0), textItem.get(1));
                    }
                    icon = R.drawable.milk_s;
                    break;

                case DRINKWATER:
                    if (textItem.size() < 2) {
                        throw new Exception("DrinkWater require at most 2 args");
                    }
                    // The optional third item selects the vessel and is compared
                    // case-insensitively: drink_pot and drink_cup pick their own templates,
                    // anything else the generic one.
                    if (textItem.size() >= 3) {
                        String drinkWaterType = textItem.get(2);
                        if (drinkWaterType != null && drinkWaterType.equalsIgnoreCase("drink_pot")) {
                            message = String.format(context.getString(R.string.PUSH_DRINK_POT), textItem.get(0), textItem.get(1));
                        } else if (drinkWaterType != null && drinkWaterType.equalsIgnoreCase("drink_cup")) {
                            message = String.format(context.getString(R.string.PUSH_DRINK_CUP), textItem.get(0), textItem.get(1));
                        } else {
                            message = String.format(context.getString(R.string.PUSH_DRINK), textItem.get(0), textItem.get(1));
                        }
                    } else {
                        message = String.format(context.getString(R.string.PUSH_DRINK), textItem.get(0), textItem.get(1));
                    }
                    icon = R.drawable.water_s;
                    break;
                case CHANGEDRESSES:
                    if (textItem.size() < 1) {
                        throw new Exception("ChangeDresses require at most 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_CHANGEDRESSES), textItem.get(0));
                    icon = R.drawable.chclothes_s;
                    break;

                case SLEEP:
                    if (textItem.size() < 2) {
                        throw new Exception("Sleep require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_SLEEP), textItem.get(0), textItem.get(1));
                    icon = R.drawable.sleep_s;
                    break;

                case ACTIVITY:
                    if (textItem.size() < 2) {
                        throw new Exception("Activity require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_ACTIVITY), textItem.get(0), textItem.get(1));
                    icon = R.drawable.activity_s;
                    break;

                case EMOTION:
                    if (textItem.size() < 2) {
                        throw new Exception("Emotion require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_EMOTION), textItem.get(0), textItem.get(1));
                    icon = R.drawable.motion_s;
                    break;

                case DEFECATE:
                    // Needs exactly 3 or 4 items. An empty fourth item counts as normal, so [a, b,
                    // c, ""] reads like [a, b, c].
                    count = textItem.size();
                    if (count == 3) {
                        message = String.format(context.getString(R.string.PUSH_DEFECATE_NORMAL), textItem.get(0), textItem.get(1), textItem.get(2));
                    } else if (count == 4) {
                        if (textItem.get(3).isEmpty()) {
                            message = String.format(context.getString(R.string.PUSH_DEFECATE_NORMAL), textItem.get(0), textItem.get(1), textItem.get(2));
                        } else {
                            message = String.format(context.getString(R.string.PUSH_DEFECATE_ABNORMAL), textItem.get(0), textItem.get(1), textItem.get(2), textItem.get(3));
                        }
                    } else {
                        throw new Exception("Defecate require 3 or 4 args");
                    }
                    icon = R.drawable.bianbian_s;
                    break;
                case DEFECATEV2:
                    // Accepts 4 or 5 items, and both counts use the normal V2 template with the
                    // first four; a fifth item is not shown. Any other count throws.
                    count = textItem.size();
                    if (count == 4) {
                        message = String.format(context.getString(R.string.PUSH_DEFECATE_V2_NORMAL), textItem.get(0), textItem.get(1), textItem.get(2), textItem.get(3));
                    } else if (count == 5) {
                        message = String.format(context.getString(R.string.PUSH_DEFECATE_V2_NORMAL), textItem.get(0), textItem.get(1), textItem.get(2), textItem.get(3));
                    } else {
                        throw new Exception("Defecate require 3 or 4 args");
                    }
                    icon = R.drawable.bianbian_s;
                    break;

                case BATH:
                    if (textItem.size() < 1) {
                        throw new Exception("Bath require at most 1 args");
                    }
                    // The wash-hair suffix is added only when there are exactly two items and the
                    // second is washhair; with a third item it is dropped.
                    if (textItem.size() == 2 && "washhair".equals(textItem.get(1))) {
                        message = String.format(context.getString(R.string.PUSH_BATH), textItem.get(0)) + " " + context.getString(R.string.event_wash_hair);
                    } else {
                        message = String.format(context.getString(R.string.PUSH_BATH), textItem.get(0));
                    }
                    icon = R.drawable.bath_s;
                    break;

                case BRUSHTEETH:
                    if (textItem.size() < 1) {
                        throw new Exception("Brushteeth require at most 1 args");
                    }
                    // Subevent selftrain appends the do-it-yourself text. Otherwise an optional
                    // second item is appended as given.
                    if ("selftrain".equals(evetSubEvent)) {
                        message = String.format(context.getString(R.string.PUSH_BRUSHTEETH), textItem.get(0)) + " " + context.getString(R.string.event_train_doself);
                    } else {
                        if (textItem.size() >= 2) {
                            message = String.format(context.getString(R.string.PUSH_BRUSHTEETH), textItem.get(0)) + " " + textItem.get(1);
                        } else {
                            message = String.format(context.getString(R.string.PUSH_BRUSHTEETH), textItem.get(0));
                        }
                    }

                    icon = R.drawable.brushteeth_s;
                    break;

                case DIAPER:
                    // One item means check only, two a normal change, and three an abnormal change
                    // unless the third item is empty. Any other count throws with the count in its
                    // message.
                    count = textItem.size();
                    if (count == 1) {
                        message = String.format(context.getString(R.string.PUSH_DIAPER_ONLYCHECK), textItem.get(0));
                    } else if (count == 2) {
                        message = String.format(context.getString(R.string.PUSH_DIAPER_NORMAL), textItem.get(0), textItem.get(1));
                    } else if (count == 3) {
                        if (textItem.get(2).isEmpty()) {
                            message = String.format(context.getString(R.string.PUSH_DIAPER_NORMAL), textItem.get(0), textItem.get(1));
                        } else {
                            message = String.format(context.getString(R.string.PUSH_DIAPER_ABNORMAL), textItem.get(0), textItem.get(1), textItem.get(2));
                        }
                    } else {
                        throw new Exception("Diaper require 1, 2 or 3 args, but " + textItem.size() + " arguments available");
                    }
                    icon = R.drawable.diaper_s;
                    break;

                case PHOTO:
                    if (textItem.size() < 2) {
                        throw new Exception("Photo require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_PHOTO), textItem.get(0), textItem.get(1));
                    icon = R.drawable.photo_s;
                    break;

                case NEWFOUND:
                    if (textItem.size() < 2) {
                        throw new Exception("Newfound require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_NEWFOUND), textItem.get(0), textItem.get(1));
                    icon = R.drawable.newfound_s;
                    break;

                case SNACK:
                    if (textItem.size() < 2) {
                        throw new Exception("Snack require at most 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_SNACK), textItem.get(0), textItem.get(1));
                    icon = R.drawable.pastry_s;
                    break;

                case VIDEO:
                    if (textItem.size() < 2) {
                        throw new Exception("Video require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_VIDEO), textItem.get(0), textItem.get(1));
                    icon = R.drawable.video_s;
                    break;

                case BROADCAST:
                    if (textItem.size() < 2) {
                        throw new Exception("Broadcast require at most 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_BROADCAST), textItem.get(0), textItem.get(1));
                    icon = R.drawable.broadcast_s;
                    break;

                case TEMPERATURE:
                    if (textItem.size() < 2) {
                        throw new Exception("Temperature require at most 2 args");
                    }
                    // When the reading has a bracketed part, ℃ is inserted before every [ and the
                    // text is joined with spaces instead of formatted, so "37.5[ear]" becomes
                    // "37.5℃[ear]". Without a bracket the PUSH_TEMP template is used.
                    if (textItem.get(1).contains("[")) {
                        String temperature = textItem.get(1).replace("[", "℃[");
                        message = textItem.get(0) + " " + context.getString(R.string.event_temp) + " " + temperature;
                    } else {
                        message = String.format(context.getString(R.string.PUSH_TEMP), textItem.get(0), textItem.get(1));
                    }
                    icon = R.drawable.temp_s;
                    break;

                case REMARK:
                    if (textItem.size() < 2) {
                        throw new Exception("Remark require at most 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_REMARK), textItem.get(0), textItem.get(1));
                    icon = R.drawable.remark_s;
                    break;

                case NEEDS:
                    if (textItem.size() < 2) {
                        throw new Exception("Needs require at most 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_NEEDS), textItem.get(0), textItem.get(1));
                    icon = R.drawable.need_s;
                    break;

                case ACCIDENT:
                    if (textItem.size() < 2) {
                        throw new Exception("Accident require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_ACCIDENT), textItem.get(0), textItem.get(1));
                    icon = R.drawable.accident_s;
                    break;

                case CUTNAIL:
                    if (textItem.size() < 1) {
                        throw new Exception("Cut nail require at most 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_CUTNAIL), textItem.get(0));
                    icon = R.drawable.cutnail_s;
                    break;

                case DRUG:
                    if (textItem.size() < 1) {
                        throw new Exception("Drug require at most 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_DRUG), textItem.get(0));
                    icon = R.drawable.drug_s;
                    break;

                case REPORT:
                    if (textItem.size() < 2) {
                        throw new Exception("Report require at most 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_REPORT), textItem.get(0), textItem.get(1));
                    icon = R.drawable.report_s;
                    break;

                case COURSE:
                    if (textItem.size() < 2) {
                        throw new Exception("Course require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_COURSE), textItem.get(0), textItem.get(1));
                    icon = R.drawable.curriculum_s;
                    break;

                case LEARNINGZONE:
                    if (textItem.size() < 2) {
                        throw new Exception("LearningZone require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_LEARNING_ZONE), textItem.get(0), textItem.get(1));
                    icon = R.drawable.learningarea_s;
                    break;

                case CLEANNOSE:
                    if (textItem.size() < 4) {
                        throw new Exception("CleanNose require at most 4 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_CLEANNOSE), textItem.get(0), textItem.get(1), textItem.get(2), textItem.get(3));
                    icon = R.drawable.cleannose_s;
                    break;

                case WASHHAND:
                    if (textItem.size() < 1) {
                        throw new Exception("Wash hands require at most 1 args");
                    }
                    if ("selftrain".equals(evetSubEvent)) {
                        message = String.format(context.getString(R.string.PUSH_WASHHAND), textItem.get(0)) + " " + context.getString(R.string.event_train_doself);
                    } else {
                        message = String.format(context.getString(R.string.PUSH_WASHHAND), textItem.get(0));
                    }
                    icon = R.drawable.washhand_s;
                    break;

                case WASHFACE:
                    if (textItem.size() < 1) {
                        throw new Exception("Wash face require at most 1 args");
                    }
                    if ("selftrain".equals(evetSubEvent)) {
                        message = String.format(context.getString(R.string.PUSH_WASHFACE), textItem.get(0)) + " " + context.getString(R.string.event_train_doself);
                    } else {
                        message = String.format(context.getString(R.string.PUSH_WASHFACE), textItem.get(0));
                    }
                    icon = R.drawable.washface_s;
                    break;

                case CLEANHIP:
                    if (textItem.size() < 1) {
                        throw new Exception("Clean hip require at most 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_CLEANHIP), textItem.get(0));
                    icon = R.drawable.washass_s;
                    break;

                // Both medicine authorization codes share one template and icon.
                case MEDICINE_AUTHORIZATION:
                case MEDICINE_AUTHORIZATION_V2:
                    if (textItem.size() < 1) {
                        throw new Exception("medicine authorization require 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_MEDICINE_AUTHORIZATION), textItem.get(0));
                    icon = R.drawable.entrust_s;
                    break;

                case PICKUP_KIDS_AUTHORIZATION:
                    if (textItem.size() < 2) {
                        throw new Exception("pickup kids require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_PICKUP_KIDS_AUTHORIZATION), textItem.get(0), textItem.get(1));
                    icon = R.drawable.pickup_kids_s;
                    break;

                case GENERAL_AUTHORIZATION:
                    if (textItem.size() < 2) {
                        throw new Exception("general authorization require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_GENERAL_AUTHORIZATION), textItem.get(0), textItem.get(1));
                    icon = R.drawable.parent_s;
                    break;

                case PICKUP_KIDS_REMIND:
                    if (textItem.size() < 2) {
                        throw new Exception("pickup_kids_remind require 2 args");
                    }
                    message = String.format(context.getString(R.string.PICKUP_KIDS_REMIND), textItem.get(0), textItem.get(1));
                    icon = R.drawable.mamicall_s;
                    break;

                case JOININ:
                    if (textItem.size() < 2) {
                        throw new Exception("Joinin require at most 2 args");
                    }

                    // JOININ joins the name, the join text and the formatted secondary title with
                    // spaces instead of using a single template.
                    message = textItem.get(0) + " " + context.getString(R.string.event_joinin)
                            + " " + String.format(context.getString(R.string.event_joinin_secondary_title), textItem.get(1));
                    icon = R.drawable.joinnotice_s;
                    break;

                case USERDEFINE:
                    if (textItem.size() < 2) {
                        throw new Exception("UserDefine require at most 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_USERDEFINE), textItem.get(0), textItem.get(1));
                    icon = R.drawable.table_s;
                    break;

                case VEHICLE:
                    if (textItem.size() < 2) {
                        throw new Exception("Vehicle require at most 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_VEHICLE), textItem.get(0), textItem.get(1));
                    icon = R.drawable.schoolbus_s;
                    break;

                case CHARGE:
                    // When isApplicationGuardianCare is false, a charge notice is shown only if
                    // EventOperation grants see-permission for CHARGE. This runs before the count
                    // check, so without permission the result is null whatever the args.
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare() &&
                            !EventOperation.checkEventSeePermission(ItofooProtocol.BabyEvent.CHARGE.getEvent())) {
                        return null;
                    }
                    if (textItem.size() < 2) {
                        throw new Exception("Charge require at most 2 args");
                    }

                    message = String.format(context.getString(R.string.PUSH_CHARGE), textItem.get(0), textItem.get(1));
                    icon = R.drawable.charge_s;
                    break;

                case POTTYTRAINING:
                    if (textItem.size() < 1) {
                        throw new Exception("PottyTraining require at most 1 args");
                    }
                    // Three items show both the pee and the defecate values. Two items pick one
                    // label by subevent: pee only for subevent pee, defecate for anything else
                    // including null. One item shows the only-train text for subevent onlytrain,
                    // or nothing. Four or more show only the first item.
                    if (textItem.size() == 3) {
                        String arg = context.getString(R.string.event_pottytraining_pee) + "："
                                + textItem.get(1) + "，"
                                + context.getString(R.string.event_pottytraining_defecate) + "："
                                + textItem.get(2);
                        message = String.format(context.getString(R.string.PUSH_POTTYTRAINING), textItem.get(0), arg);
                    } else if (textItem.size() == 2) {

                        String arg = null;
                        if ("pee".equals(evetSubEvent)) {
                            arg = context.getString(R.string.event_pottytraining_pee)
                                    + "：" + textItem.get(1);
                        } else {
                            arg = context.getString(R.string.event_pottytraining_defecate)
                                    + "：" + textItem.get(1);
                        }
                        message = String.format(context.getString(R.string.PUSH_POTTYTRAINING), textItem.get(0), arg);
                    } else if (textItem.size() == 1) {
                        String arg = "";
                        if ("onlytrain".equals(evetSubEvent)) {
                            arg = context.getString(R.string.event_pottytraining_onlytrain_push);
                        }
                        message = String.format(context.getString(R.string.PUSH_POTTYTRAINING), textItem.get(0), arg);
                    } else {
                        message = String.format(context.getString(R.string.PUSH_POTTYTRAINING), textItem.get(0), "");
                    }

                    icon = R.drawable.pottytraining_s;
                    break;

                case APPETITE:
                    // Appetite needs exactly 2 items (normal) or 3 (abnormal); any other count
                    // throws.
                    if (textItem.size() == 2) {
                        message = String.format(context.getString(R.string.PUSH_APPETITE_NORMAL), textItem.get(0), textItem.get(1));
                    } else if (textItem.size() == 3) {
                        message = String.format(context.getString(R.string.PUSH_APPETITE_ABNORMAL), textItem.get(0), textItem.get(1), textItem.get(2));
                    } else {
                        throw new Exception("Appetite require 2 or 3 args");
                    }
                    icon = R.drawable.appetite_s;
                    break;

                // Update, schedule and diary-sign notices use ic_guardian rather than an
                // event-specific icon.
                case EVENTS_UPDATED:
                    if (textItem.size() < 1) {
                        throw new Exception("Events updated require 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_EVENTS_UPDATED), textItem.get(0));
                    icon = R.drawable.ic_guardian;
                    break;

                case EVENTS_SCHEDULED:
                    if (textItem.size() < 2) {
                        throw new Exception("Events updated require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_EVENTS_SCHEDULED), textItem.get(0), textItem.get(1));
                    icon = R.drawable.ic_guardian;
                    break;

                case HEALTH:
                    if (textItem.size() < 1) {
                        throw new Exception("health require 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_HEALTH), textItem.get(0));
                    icon = R.drawable.health_s;
                    break;

                case PARENTS_DIARY_SIGN:
                    if (textItem.size() < 2) {
                        throw new Exception("parents diary sign require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_PARENTS_DIARY_SIGN), textItem.get(0), textItem.get(1));
                    icon = R.drawable.ic_guardian;
                    break;

                case ASK_FOR_LEAVE:
                    if (textItem.size() < 1) {
                        throw new Exception("ask for leave require 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_ASK_LEAVE), textItem.get(0));
                    icon = R.drawable.askleave_s;
                    break;

                case QUESTIONNAIRE:
                    if (textItem.size() < 1) {
                        throw new Exception("questionnaire require 1 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_QUESTIONNAIRE), textItem.get(0));
                    icon = R.drawable.survey_s;
                    break;

                case INDIVIDUAL_DEVELOPMENT:
                    if (textItem.size() < 2) {
                        throw new Exception("individual_development require 2 args");
                    }
                    message = String.format(context.getString(R.string.PUSH_INDIVIDUAL_DEVELOPMENT), textItem.get(0), textItem.get(1));
                    icon = R.drawable.grow_s;
                    break;

                case ROLLCALL:
                    if (textItem.size() < 2) {
                        throw new Exception("Rollcall hip require at most 2 args");
                    }

                    // Like JOININ, roll call is joined with spaces rather than formatted.
                    message = textItem.get(0) + " " + context.getString(R.string.roll_call_title)
                            + " " + textItem.get(1);
                    icon = R.drawable.rollcall_s;
                    break;

                default:
                    return null;
            }

            // whiteIcon is not set here, so onReceivePushData uses the event icon as the small
            // icon whenever whiteIcon is 0.
            NotificationMsg msg = new NotificationMsg();
            msg.title = context.getString(R.string.app_name);
            msg.icon = icon;
            msg.message = message;

            return msg;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the text for a reply or a personal chat. The sender counts as a guardian when
     * fromguardian is exactly "true" or, failing that, guardian is 1. mime defaults to text/plain.
     * message defaults to an empty string, which fails to parse and leaves no items.
     */
    private static NotificationMsg createInterlocutionNotification(Context context, Object pushData, String babyName) {
        String fromguardian = parseExtraStringValue(pushData, "fromguardian", "false");
        boolean bDirectGuardian = (fromguardian.compareTo("true") == 0);
        if (!bDirectGuardian) {
            int guardian = parseExtraIntValue(pushData, "guardian", 0);
            bDirectGuardian = (guardian == 1);
        }
        boolean guardian = bDirectGuardian;
        String mime = parseExtraStringValue(pushData, "mime", "text/plain");
        String strMsg = parseExtraStringValue(pushData, "message", "");
        ArrayList<String> textItem = new ArrayList<String>();
        try {
            JSONArray itemArray = new JSONArray(strMsg);
            for (int i = 0; i < itemArray.length(); i++) {
                String value = itemArray.getString(i);
                textItem.add(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Guardian text uses the second item when there are at least two, otherwise the generic
        // parent template. Teacher text needs the first item; with no items, get(0) throws out to
        // the catch in onReceivePushData, so nothing is posted.
        String message = null;
        if (mime.equalsIgnoreCase("text/plain")) {
            if (guardian) {
                if (textItem.size() >= 2) {
                    message = context.getString(R.string.interlocution_push_from_parent_text, babyName, textItem.get(1));
                } else {
                    message = context.getString(R.string.interlocution_push_from_parent, babyName);
                }
            } else {
                message = context.getString(R.string.interlocution_push_from_teacher_text, textItem.get(0));
            }
        } else if (mime.equalsIgnoreCase("image/*")) {
            if (guardian)
                message = context.getString(R.string.interlocution_push_from_parent_image, babyName);
            else
                message = context.getString(R.string.interlocution_push_from_teacher_image);
        } else {
            if (guardian)
                message = context.getString(R.string.interlocution_push_from_parent, babyName);
            else
                message = context.getString(R.string.interlocution_push_from_teacher);
        }

        // Both icons are set, so the monochrome ic_interlocution becomes the small icon.
        NotificationMsg msg = new NotificationMsg();
        msg.whiteIcon = R.drawable.ic_interlocution;
        msg.icon = R.drawable.interlocution;
        msg.title = context.getString(R.string.app_name);
        msg.message = message;

        return msg;
    }

    /**
     * whiteIcon is the small icon whenever it is non-zero, and subject fills the
     * sys_notification_push_subject template.
     */
    private static NotificationMsg createSysNotification(Context context, int whiteIcon, int icon, String subject) {
        NotificationMsg msg = new NotificationMsg();
        msg.whiteIcon = whiteIcon;
        msg.icon = icon;
        msg.title = context.getString(R.string.app_name);
        msg.message = context.getString(R.string.sys_notification_push_subject, subject);
        return msg;
    }

    /**
     * Uses the same icons and title as the interlocution notice; message is taken as already
     * formatted.
     */
    private static NotificationMsg createIMGroupNotification(Context context, String message) {
        NotificationMsg msg = new NotificationMsg();
        msg.whiteIcon = R.drawable.ic_interlocution;
        msg.icon = R.drawable.interlocution;
        msg.title = context.getString(R.string.app_name);
        msg.message = message;

        return msg;
    }


    /**
     * Bundle extras are read as strings and parsed with Integer.valueOf, so a missing key gives
     * the default but a non-numeric value throws NumberFormatException. A JSONObject uses optInt,
     * which also accepts numeric strings and falls back to the default for missing or non-numeric
     * values. Any other payload type gets the default. Example: "babyid" set to "42" returns 42 in
     * either form.
     */
    static private int parseExtraIntValue(Object pushData, String name, int defaultValue) {
        if (pushData instanceof Bundle) {
            String value = ((Bundle) pushData).getString(name);
            if (value != null) {
                return Integer.valueOf(value);
            }
        } else if (pushData instanceof JSONObject) {
            return ((JSONObject) pushData).optInt(name, defaultValue);
        }

        return defaultValue;
    }

    /**
     * A Bundle returns the default for a missing key, a JSONObject does the same through
     * optString, and any other payload type gets the default. The default may be null, which the
     * mime check in generateIMGroupNotification uses to detect absence.
     */
    static private String parseExtraStringValue(Object pushData, String name, String defaultValue) {
        if (pushData instanceof Bundle) {
            return ((Bundle) pushData).getString(name, defaultValue);
        } else if (pushData instanceof JSONObject) {
            return ((JSONObject) pushData).optString(name, defaultValue);
        }
        return defaultValue;
    }
}
