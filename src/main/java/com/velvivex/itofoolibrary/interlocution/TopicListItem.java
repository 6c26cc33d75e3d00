/*
 * Turns topics and IM groups into list rows that draw their own marks. AbsSubjectItem wraps an
 * InterlocutionMsg, and its refillView sets the photo, time and marks. Those marks come from
 * UserProfile pin indexes, BabyPushMessage and CoreDataTopicDraft. IMGroupChatItem reads its id,
 * name and photo url once from the group JSON in the constructor. Its unread and draft marks are
 * looked up again by group id from GroupList and CoreDataGroupMsgDraft on every refill. The
 * subclasses only change the photo and title: a vehicle logo, or the child's name and photo in
 * BabyBaseTalkItem.
 */
package com.velvivex.itofoolibrary.interlocution;

import android.text.TextUtils;
import android.view.View;

import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMGroup;
import com.velvivex.itofoolibrary.storage.CoreDataGroupMsgDraft;
import com.velvivex.itofoolibrary.storage.CoreDataTopicDraft;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * The rows of the conversation lists: a Q&A topic row and the IM group rows (school bus,
 * community, department and the per-child talk groups). Screens subclass them for the view type
 * and the click.
 */
public class TopicListItem {

    /**
     * One topic: the subject (or the text when there is none), its child's photo, the modified
     * time, and the pinned, unread and draft marks.
     */
    public static abstract class AbsSubjectItem extends ZListView.ZListWebImageDetailItem {
        /**
         * Replaced by setTopicItem, so an item can be pointed at a newer version of its topic.
         */
        public InterlocutionMsg mData;

        public AbsSubjectItem(InterlocutionMsg data) {
            super();
            setTopicItem(data);
        }

        public void setTopicItem(InterlocutionMsg data) {
            mData = data;
            String subject = data.getSubject();
            // An empty or null subject falls back to the content, e.g. subject "" with content
            // "hello" gives the title "hello".
            mTitle = TextUtils.isEmpty(subject) ? data.getContent() : subject;
        }

        public InterlocutionMsg getData() {
            return mData;
        }

        public int getId() {
            return mData.getId();
        }

        public int getUserId() {
            return mData.getUserId();
        }

        public GregorianCalendar getModified() {
            return mData.getModified();
        }

        public boolean isTopicTopmost() {
            // An index of -1 means the topic id is not in the pinned list; any other index shows
            // the pin.
            return UserProfile.sInstance.getTopicTopmostIndex(getId()) != -1;
        }

        /**
         * Unread when the topic was not opened since its last change or a push names it.
         */
        public boolean hasUnRead() {
            // Any one of the three is enough; a positive unread count marks the topic even when it
            // is flagged read.
            return !mData.isRead() || mData.getUnreadCount() > 0
                    || BabyPushMessage.sIntance.isBabyHasPushMessage(1, mData.getBabyId());
        }

        /**
         * A topic whose start failed is posted again.
         */
        public void resendTopic() {
            Interlocution.getInstance().resendTopic(mData);
        }

        @Override
        public void refillView(View view) {
            super.refillView(view);
            // The parent's refillView runs first, and the holder is then taken from the view's
            // tag, so the view must already carry one.
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.frameChoice.setVisibility(View.GONE);
            BabyUtility.displayBabyImageView(mData.getBabyId(), holder.photo);
            holder.detail.setText(mData.formatModifiedDateTimeString(view.getContext()));
            // INVISIBLE keeps the pin's space, so rows line up whether or not they are pinned; the
            // other marks use GONE and collapse.
            holder.iv_topmost.setVisibility(isTopicTopmost() ? View.VISIBLE : View.INVISIBLE);
            holder.im_answer.setVisibility(mData.hasVerified() ? View.VISIBLE : View.GONE);
            holder.hasNewMsg.setVisibility(hasUnRead() ? View.VISIBLE : View.GONE);
            // Only non-empty draft text for this topic id shows the draft mark.
            holder.draft.setVisibility(!TextUtils.isEmpty(CoreDataTopicDraft.getTopicDraftById(getId())) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One IM group; the group JSON may be null (or lack a group id) for a talk group that still
     * has to be created.
     */
    public static class IMGroupChatItem extends ZListView.ZListWebImageDetailItem {
        /**
         * Null or empty for a talk group that does not exist yet; hasUnRead and updateDraft check
         * for this.
         */
        protected String mGroupId;
        protected String mGroupName;
        protected JSONObject mJsonGroupWithExtra;

        public IMGroupChatItem(JSONObject group) {
            super();
            mJsonGroupWithExtra = group;
            mGroupId = IMGroup.getGroupId(group);
            mGroupName = InterlocutionGroup.getIMGroupName(group);
            mTitle = mGroupName;
            if (group != null) {
                JSONObject extra = group.optJSONObject("extra");
                JSONObject basicInfo = (extra != null) ? extra.optJSONObject("basicinfo") : null;
                // With a basicinfo present only its logo is used, even when that is empty. The
                // group's top-level logo is read only when there is no basicinfo.
                String logo = (basicInfo != null) ? basicInfo.optString("logo") : group.optString("logo");
                // An empty logo leaves mUrlPhoto as the parent constructor set it.
                if (!TextUtils.isEmpty(logo)) {
                    mUrlPhoto = logo;
                }
            }
        }

        public String getGroupId() {
            return mGroupId;
        }

        public String getGroupName() {
            return mGroupName;
        }

        public JSONObject getJsonGroupWithExtra() {
            return mJsonGroupWithExtra;
        }

        public boolean hasUnRead() {
            // Without an id there is nothing to look up in GroupList, so the row never shows as
            // unread.
            if (TextUtils.isEmpty(mGroupId)) {
                return false;
            }
            return GroupList.sInstance.hasGroupUnRead(mGroupId) || GroupList.sInstance.hasGroupPushMsg(mGroupId);
        }

        /**
         * Public so a caller can refresh just these marks on an existing holder without a full
         * refill.
         */
        public void updateUnread(ViewHolder holder) {
            holder.hasNewMsg.setVisibility(hasUnRead() ? View.VISIBLE : View.GONE);
        }

        public void updateDraft(ViewHolder holder) {
            // Same id rule as hasUnRead: a group not yet created never shows a draft.
            boolean hasDraft = !TextUtils.isEmpty(mGroupId)
                    && !TextUtils.isEmpty(CoreDataGroupMsgDraft.getGroupMsgDraftById(mGroupId));
            holder.draft.setVisibility(hasDraft ? View.VISIBLE : View.GONE);
        }

        @Override
        public void refillView(View view) {
            super.refillView(view);
            ViewHolder holder = (ViewHolder) view.getTag();
            // group chats always stay on top of the topics
            holder.iv_topmost.setVisibility(View.VISIBLE);
            holder.frameChoice.setVisibility(View.GONE);
            holder.im_answer.setVisibility(View.GONE);
            // Recomputed on each refill, since messages and drafts change while the item lives.
            updateUnread(holder);
            updateDraft(holder);
        }
    }

    public static class IMVehicleChatItem extends IMGroupChatItem {
        public IMVehicleChatItem(JSONObject group) {
            super(group);
            JSONObject extra = (group != null) ? group.optJSONObject("extra") : null;
            JSONObject vehicle = (extra != null) ? extra.optJSONObject("vehicle") : null;
            // A non-empty vehicle logo replaces the photo url chosen by the parent constructor.
            if (vehicle != null && !TextUtils.isEmpty(vehicle.optString("logo"))) {
                mUrlPhoto = vehicle.optString("logo");
            }
        }
    }

    public static class IMCommunityChatItem extends IMGroupChatItem {
        public IMCommunityChatItem(JSONObject group) {
            super(group);
        }
    }

    public static class IMDepartmentChatItem extends IMGroupChatItem {
        public IMDepartmentChatItem(JSONObject group) {
            super(group);
        }
    }

    /**
     * The talk group of one child (with its teachers or its guardians); shows the child.
     */
    public static class BabyBaseTalkItem extends IMGroupChatItem {
        public BabyInformation mBabyInfo;

        public BabyBaseTalkItem(BabyInformation baby, JSONObject group) {
            super(group);
            mBabyInfo = baby;
            // Replaces the group name and logo set by super; baby must not be null here.
            mTitle = baby._name;
            mUrlPhoto = baby._photo;
        }

        @Override
        public void refillView(View view) {
            super.refillView(view);
            ViewHolder holder = (ViewHolder) view.getTag();
            // Runs after the parent refill, so the child's image is the last one set on the photo
            // view.
            BabyUtility.displayBabyImageView(mBabyInfo, holder.photo);
        }
    }
}
