/*
 * Decides which actions the current user may take on an event: delete, edit, or show as shared.
 * Each decision takes the guardian-app branch or the other branch, chosen by BaseApplication. It
 * combines the event's type code, state, tag, community id and payload keys, the time since
 * creation, and the current user's keeper permission. The permission lookups all share one
 * pattern: a self unit passes, a user with no stored permission passes, and anyone else is checked
 * against their own permission entry.
 */
package com.velvivex.itofoo.event;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;

import java.util.GregorianCalendar;

public class EventOperation {

    /**
     * Negative markers stored in an event's _tag, kept apart from any non-negative tag values.
     */
    public static final int TAG_REVIEW_PASS = -1;
    public static final int TAG_REVIEW_WAIT = -2;
    public static final int TAG_DRAFT = -3;
    public static final int TAG_WAIT_SEND = -4;

    /**
     * Any nonzero audit permission counts as having it.
     */
    public static boolean isSelfHasAuditPermission() {
        return Network.getInstance().getAuditPermission() != 0;
    }

    /**
     * A null event counts as deletable. REMINDER and JOININ events can never be deleted in either
     * app. In the guardian app an authorisation event is locked once it has a confirmer or was
     * cancelled. In the other app, BROADCAST and QUESTIONNAIRE events also need a server id and a
     * "key" in the payload, and an event that passed review needs the user's audit permission.
     */
    public static boolean canDelete(EventInformation event) {
        if (event == null) return true;
        if (event._type == ItofooProtocol.BabyEvent.REMINDER.getEvent() ||
                event._type == ItofooProtocol.BabyEvent.JOININ.getEvent()) {
            return false;
        }

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if (!isGuardianDeletableEventType(event._type)) return false;
            if (BabyEvent.isEventCommunity(event)) return false;
            if (EventOperation.isGuardianAuthType(event._type) && EventOperation.isEventHasConfirmer(event)) {
                return false;
            }
            // An event whose state is Posting cannot be deleted in either branch.
            if (event._state == EventInformation.EventState.Posting) return false;
        } else {
            if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) return false;

            if (!isToddlerDeletableEventType(event)) return false;
            if (event._shared) return false;

            if (event._tag == EventOperation.TAG_REVIEW_PASS &&
                    !EventOperation.isSelfHasAuditPermission()) {
                return false;
            }

            if (event._state == EventInformation.EventState.Posting) return false;
        }
        return true;
    }

    /**
     * Never shown in the guardian app; in the other app, hidden only for authorisation types.
     */
    public static boolean canShowShared(EventInformation event) {
        if (event == null) return false;

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            return false;
        } else {
            if (isGuardianAuthType(event._type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null event counts as editable.
     */
    public static boolean canEditable(EventInformation event) {
        if (event == null) return true;

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if (!isGuardianEditableEventType(event._type)) return false;
            if (BabyEvent.isEventCommunity(event)) return false;
            // Authorisation events lock once confirmed or cancelled, or once they are more than 72
            // hours old.
            if (EventOperation.isGuardianAuthType(event._type) &&
                    (EventOperation.isEventHasConfirmer(event) || EventOperation.isOver72Hour(event))) {
                return false;
            }

            // An event not yet saved to the server (_eventId 0) stays editable in any state; a
            // saved one must be Normal unless its error code is 1079.
            if (event._eventId != 0 && event._state != EventInformation.EventState.Normal &&
                    event._errorCode != 1079) {
                return false;
            }
        } else {
            if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) return false;

            //已分享的事件不能编辑
            if (event._shared) return false;

            if (event._tag == EventOperation.TAG_REVIEW_PASS &&
                    !EventOperation.isSelfHasAuditPermission()) {
                return false;
            }

            // Depends on the keeper permission for this event type; self units always pass.
            if (!EventOperation.checkEventPermission(event._type)) return false;

            if (event._state != EventInformation.EventState.Normal &&
                    event._errorCode != 1079) {
                return false;
            }

            // The 72-hour limit applies only when the tag is neither draft nor awaiting review, so
            // those two can be edited at any age.
            if (event._tag != EventOperation.TAG_DRAFT &&
                    event._tag != EventOperation.TAG_REVIEW_WAIT &&
                    EventOperation.isOver72Hour(event)) return false;
        }
        return true;
    }

    /**
     * Codes that valueOf does not map are treated as not deletable.
     */
    private static boolean isGuardianDeletableEventType(int eventType) {
        ItofooProtocol.BabyEvent type = ItofooProtocol.BabyEvent.valueOf(eventType);
        if (type == null) return false;
        return !isToddlerCreatorEventType(type);
    }

    /**
     * Same rule as isGuardianDeletableEventType, kept apart so the edit and delete rules can
     * differ.
     */
    private static boolean isGuardianEditableEventType(int eventType) {
        ItofooProtocol.BabyEvent type = ItofooProtocol.BabyEvent.valueOf(eventType);
        if (type == null) return false;
        return !isToddlerCreatorEventType(type);
    }

    /**
     * True for the listed types; any other type falls through to false.
     */
    private static boolean isToddlerCreatorEventType(ItofooProtocol.BabyEvent type) {
        switch (type) {
            case ACTIVITY:
            case NEEDS:
            case ACCIDENT:
            case NEWFOUND:
            case ARRIVAL:
            case LEAVE:
            case ABSENCE:
            case BROADCAST:
            case QUESTIONNAIRE:
            case REPORT:
            case USERDEFINE:
            case VEHICLE:
            case COURSE:
            case LEARNINGZONE:
                return true;
        }
        return false;
    }

    /**
     * Unknown codes are not deletable. BROADCAST and QUESTIONNAIRE need both a positive server id
     * and a payload containing "key"; every other known type is deletable here.
     */
    private static boolean isToddlerDeletableEventType(EventInformation event) {
        ItofooProtocol.BabyEvent type = ItofooProtocol.BabyEvent.valueOf(event._type);
        if (type == null) return false;

        boolean deletable = true;
        switch (type) {
            case BROADCAST:
            case QUESTIONNAIRE:
                deletable = (event._eventId > 0 && event._event != null && event._event.has("key"));
                break;
        }
        return deletable;
    }

    /**
     * Either a "confirmer" or a "canceled" key in the payload counts; a missing payload counts as
     * neither.
     */
    private static boolean isEventHasConfirmer(EventInformation event) {
        return event._event != null &&
                (event._event.has("confirmer") || event._event.has("canceled"));
    }

    /**
     * The five authorisation and leave-request types; unknown codes return false.
     */
    public static boolean isGuardianAuthType(int eventType) {
        ItofooProtocol.BabyEvent type = ItofooProtocol.BabyEvent.valueOf(eventType);
        if (type == null) return false;

        switch (type) {
            case MEDICINE_AUTHORIZATION:
            case PICKUP_KIDS_AUTHORIZATION:
            case GENERAL_AUTHORIZATION:
            case MEDICINE_AUTHORIZATION_V2:
            case ASK_FOR_LEAVE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Passes when no permission entry exists for the current user id, so only a stored entry can
     * deny access.
     */
    public static boolean checkEventPermission(int type) {
        if (AppRouter.get().service(ToddlerCareService.class).isSelfUnit()) return true;

        KeeperPermission permission = KeeperList.getInstance().getPermissionById(
                Network.getInstance().getUserId());
        return permission == null || permission.isEventTypeEnable(type);
    }

    public static boolean checkEventSeePermission(int type) {
        if (AppRouter.get().service(ToddlerCareService.class).isSelfUnit()) return true;

        KeeperPermission permission = KeeperList.getInstance().getPermissionById(
                Network.getInstance().getUserId());
        return permission == null || permission.isEventSeeEnable(type);
    }

    public static boolean checkInterlocutionPermission() {
        if (AppRouter.get().service(ToddlerCareService.class).isSelfUnit()) return true;

        KeeperPermission permission = KeeperList.getInstance().getPermissionById(
                Network.getInstance().getUserId());
        return permission == null || permission.isInterlocutionEnable();
    }

    public static boolean checkInterlocutionReply() {
        if (AppRouter.get().service(ToddlerCareService.class).isSelfUnit()) return true;

        KeeperPermission permission = KeeperList.getInstance().getPermissionById(
                Network.getInstance().getUserId());
        return permission == null || permission.canInterlocutionReply();
    }

    /**
     * Compares whole seconds and is strict: an event created 73 hours ago gives 262800 s and
     * returns true, while exactly 72 hours returns false. A future time gives a negative
     * difference and returns false.
     */
    public static boolean checkOver72Hour(GregorianCalendar time) {
        GregorianCalendar now = new GregorianCalendar();
        long timeLong = (now.getTimeInMillis() -
                time.getTimeInMillis()) / 1000;
        final long maxTime = 3 * 24 * 60 * 60; //72小时
        return timeLong > maxTime;
    }

    /**
     * Uses the creation time when present; the modify time is checked only when the creation time
     * is null. When neither is set, the answer is false.
     */
    public static boolean isOver72Hour(EventInformation event) {
        if (event == null) return false;
        if (event._createTime != null) {
            if (checkOver72Hour(event._createTime)) {
                return true;
            }
        } else if (event._modifyTime != null) {
            return checkOver72Hour(event._modifyTime);
        }
        return false;
    }

    /**
     * Works in milliseconds and is strict, so exactly 600000 ms ago returns false.
     */
    public static boolean checkOver10Minute(GregorianCalendar time) {
        GregorianCalendar now = new GregorianCalendar();
        long timeLong = now.getTimeInMillis() - time.getTimeInMillis();
        final long maxTime = 10 * 60 * 1000; //10分钟
        return timeLong > maxTime;
    }

    /**
     * Only community events count, and only when tagged draft or awaiting review.
     */
    public static boolean isDraft(EventInformation event) {
        return event._communityId > 0 && (event._tag == EventOperation.TAG_DRAFT
                || event._tag == EventOperation.TAG_REVIEW_WAIT);
    }

    /**
     * A community event whose payload carries a "key" entry; a null payload is never a key event.
     */
    public static boolean isKeyEvent(EventInformation event) {
        return event._communityId > 0 &&
                event._event != null && event._event.has("key");
    }
}
