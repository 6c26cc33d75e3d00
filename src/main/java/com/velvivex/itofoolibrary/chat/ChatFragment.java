/*
 * Displays and drives one conversation topic for a baby. The baby id, topic id and flags come from
 * the fragment arguments, or from a search-result JSON that onCreate parses into them. onCreate
 * builds four parts (topic header, message box, input box, quote) and wires them as delegates of
 * one shared ChatMessageData; onViewCreated starts loading, restores the saved draft and sends any
 * shared text or images once. Send and photo callbacks go through mMsgData, and onPause,
 * onDestroyView and onDestroy save the draft, unregister and release everything in that order.
 * Much behaviour branches on isApplicationGuardianCare(): auto-note alerts, server refresh and PDF
 * export on one side, and reply permission and audit checks for keepers and unit managers on the
 * other.
 */
package com.velvivex.itofoolibrary.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.comment.CommentInterlocutionDialog;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.CommentList;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.interlocution.verified.VerifiedChatFragment;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.storage.CoreDataTopicDraft;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends ChatIMEFragment implements GroupList.IBabyCommunityDelegate {

    /**
     * Base for the parts that need the fragment: getMsgData reads mMsgData through the
     * ChatFragment reference kept by IMEModel, so a subclass works on the same data object the
     * fragment wired as delegate target.
     */
    static abstract class ChatModel extends IMEModel<ChatFragment> {

        ChatModel(ChatFragment fragment) {
            super(fragment);
        }

        ChatMessageData getMsgData() {
            return getReference().mMsgData;
        }
    }

    /**
     * Argument keys. ARG_KEY_MSGID holds the topic id passed as topicId and is read back through
     * getReplyToId and setReplyToId; a value of 0 or less is treated throughout as "no existing
     * topic yet".
     */
    public static final String ARG_KEY_BABYID = "babyId";
    public static final String ARG_KEY_MSGID = "interlocutionId";
    public static final String ARG_KEY_ENABLE_TOPMOST = "enable_topmost";
    public static final String ARG_KEY_SEARCH_MSG = "search_msg";
    public static final String ARG_KEY_SEARCH_REPLY_MSG = "search_reply_msg";
    public static final String ARG_KEY_IMAGES = "images";
    public static final String ARG_KEY_IMAGEURLS = "imageurls";
    public static final String ARG_KEY_CONTENT = "content";
    private static final String ON_MORE_MENU_TAG = "showOnMoreMenu";
    public static final String TAG_TOPMOST_PROGRESS = "topic_topmost_progress";
    public static final String TAG_TOPMOST_FAILE = "topic_topmost_fail";

    /**
     * Minimal factory: only the baby id, topic id and topmost flag are stored, so getArgContent,
     * getImages and getImageUrls return null and onViewCreated sends nothing.
     */
    public static ChatFragment newInstance(int babyId, int topicId, boolean bEnableTopmost) {
        ChatFragment f = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABYID, babyId);
        args.putInt(ARG_KEY_MSGID, topicId);
        args.putBoolean(ARG_KEY_ENABLE_TOPMOST, bEnableTopmost);
        f.setArguments(args);
        return f;
    }

    /**
     * Empty content and null lists are left out of the bundle rather than stored, so the matching
     * getters return null and onViewCreated skips them; non-null lists are sent once and then
     * removed from the arguments.
     */
    public static ChatFragment newInstance(int babyId, int topicId, boolean bEnableTopmost, String content, ArrayList<String> images, ArrayList<String> imageUrls) {
        ChatFragment f = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABYID, babyId);
        args.putInt(ARG_KEY_MSGID, topicId);
        args.putBoolean(ARG_KEY_ENABLE_TOPMOST, bEnableTopmost);
        if(!TextUtils.isEmpty(content)) {
            args.putString(ARG_KEY_CONTENT, content);
        }
        if(images != null) {
            args.putStringArrayList(ARG_KEY_IMAGES, images);
        }
        if(imageUrls != null) {
            args.putStringArrayList(ARG_KEY_IMAGEURLS, imageUrls);
        }
        f.setArguments(args);
        return f;
    }

    /**
     * Builds arguments for opening a search hit: jsonSearchMsg is dereferenced and must be
     * non-null, the reply JSON is optional, and topmost is always enabled. No baby or topic id is
     * stored here; onCreate fills both from the parsed search message.
     */
    public static Bundle createArguments(JSONObject jsonSearchMsg, JSONObject jsonSearchReplyMsg) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_SEARCH_MSG, jsonSearchMsg.toString());
        if(jsonSearchReplyMsg != null) {
            args.putString(ARG_KEY_SEARCH_REPLY_MSG, jsonSearchReplyMsg.toString());
        }
        args.putBoolean(ARG_KEY_ENABLE_TOPMOST, true);
        return args;
    }

    public boolean isSearchMsg() {
        return getArguments().getString(ARG_KEY_SEARCH_MSG) != null;
    }

    /**
     * Bundle.getInt yields 0 when the key is missing, which BabyList lookups then fail to match
     * and callers treat as no baby.
     */
    public int getBabyId() {
        return getArguments().getInt(ARG_KEY_BABYID);
    }

    public int getReplyToId() {
        return getArguments().getInt(ARG_KEY_MSGID);
    }

    public boolean getEnableTopmost() {
        return getArguments().getBoolean(ARG_KEY_ENABLE_TOPMOST);
    }

    public static final String ARG_KEY_TODDLER_ONCE_AUDIT = "arg_key_toddler_once_audit";

    /**
     * The flag lives in the arguments, so it survives view recreation and keeps the audit alert in
     * onViewCreated from showing more than once for this fragment.
     */
    public boolean getOnceAudit() {
        return getArguments().getBoolean(ARG_KEY_TODDLER_ONCE_AUDIT);
    }

    public void setOnceAudit() {
        getArguments().putBoolean(ARG_KEY_TODDLER_ONCE_AUDIT, true);
    }

    public ArrayList<String> getImages() {
        return getArguments().getStringArrayList(ARG_KEY_IMAGES);
    }

    public ArrayList<String> getImageUrls() {
        return getArguments().getStringArrayList(ARG_KEY_IMAGEURLS);
    }

    public String getArgContent() {
        return getArguments().getString(ARG_KEY_CONTENT);
    }

    public void setReplyToId(int replyId) {
        getArguments().putInt(ARG_KEY_MSGID, replyId);
    }

    /**
     * Created at field initialisation so it exists before onCreate wires the delegates; shared by
     * every part and set to null in onDestroy.
     */
    ChatMessageData mMsgData = new ChatMessageData();

    ChatMessageTopic mMessageTopic;
    ChatMessageBox mMessageBox;
    ChatInputBox mInputBox;
    ChatMessageQuote mMessageQuote;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Search arguments override the baby and topic ids. This must run before getReplyToId is
        // used below and before the parts are built; if parsing fails the ids stay as given, which
        // is 0 for arguments from createArguments.
        String jsonSearch = getArguments().getString(ARG_KEY_SEARCH_MSG);
        if(jsonSearch != null) {
            JSONObject json = Network.parseJSONObject(jsonSearch);
            if(json != null) {
                InterlocutionMsg msg = Interlocution.JSONObjToInterlocution(json);
                getArguments().putInt(ARG_KEY_BABYID, msg.getBabyId());
                getArguments().putInt(ARG_KEY_MSGID, msg.getId());
            }
        }

        // The topic is marked read from the in-memory cache as soon as the screen is created;
        // onDestroyView marks it read again on leaving.
        InterlocutionMsg topic = Interlocution.getInstance().getTopicByIdUnLoadDB(getReplyToId());
        if(topic != null) {
            Interlocution.getInstance().setTopicRead(topic);
        }

        // Parts are constructed first and only then registered on mMsgData: the topic header
        // receives topic updates, and the message box receives both message and push-message
        // changes.
        mMessageTopic = new ChatMessageTopic(this);
        mMessageBox = new ChatMessageBox(this);
        mInputBox = new ChatInputBox(this);
        mMessageQuote = new ChatMessageQuote(this);

        mMsgData.setTopicDelegate(mMessageTopic);
        mMsgData.setDelegate(mMessageBox);
        mMsgData.setPushMessageChangedDelegate(mMessageBox);

        // In the isApplicationGuardianCare() case an existing topic gets its community permission
        // queried and is refreshed from the server; a new topic with no shared text or images
        // shows the auto-note straight away, while shared content leads to the auto-note through
        // the send calls in onViewCreated instead.
        if(BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if(getReplyToId() > 0) {
                BabyInformation baby = BabyList.getInstance().getBabyById(getBabyId());
                if(baby != null) {
                    CommunityPermission.getInstance().queryCommunityPermit(baby._communityId);
                }

                queryInterlocution();
            }
            else if(TextUtils.isEmpty(getArgContent()) &&
                    (getImages() == null || getImages().isEmpty())) {
                showAutonoteAlert();
            }
        }
        // Registers for community attach/detach callbacks; the matching delDelegate call is in
        // onDestroy.
        GroupList.sInstance.addDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

        // Inflated with no parent, and this fragment is registered as the layout's IME state host;
        // keyboard changes reach the message box through onImeStateChanged.
        ImeDetectLinearLayout view = (ImeDetectLinearLayout)inflater.inflate(R.layout.chat_fragment, null);
        view.setImeStateHost(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();

        String jsonSearch = getArguments().getString(ARG_KEY_SEARCH_MSG);
        String jsonSearchReply = getArguments().getString(ARG_KEY_SEARCH_REPLY_MSG);
        // isDataLoaded is captured before checkLoadData runs, so it reflects the state from before
        // this view; both flags go to every part so each can tell a recreated view from a first
        // load.
        boolean isDataLoaded = mMsgData.isLoaded();
        boolean isFirstLoadData = mMsgData.checkLoadData(getBabyId(), getReplyToId(), jsonSearch, jsonSearchReply);
        // Paired with unRegisterObserver in onDestroyView, so observation is tied to the view's
        // lifetime, not the fragment's.
        mMsgData.registerObserver();

        mMessageTopic.onViewCreated(view, isDataLoaded, isFirstLoadData);
        mMessageBox.onViewCreated(view, isDataLoaded, isFirstLoadData);
        mInputBox.onViewCreated(view, isDataLoaded, isFirstLoadData);
        mMessageQuote.onViewCreated(view, isDataLoaded, isFirstLoadData);

        // Draft text saved by onPause under the topic id is put back into the editor; an empty
        // draft leaves the editor as it is.
        String content = CoreDataTopicDraft.getTopicDraftById(getReplyToId());
        if(!TextUtils.isEmpty(content)) {
            mInputBox.getEditor().setText(content);
        }

        updateRightButtonStatus();

        String tmp;
        // Shared text and images from the arguments are sent once, then removed from the
        // arguments so a recreated view does not send them again.
        if(!TextUtils.isEmpty(tmp = getArgContent())) {
            innerSendText(tmp);
            getArguments().remove(ARG_KEY_CONTENT);
        }
        ArrayList<String> shareImages = getImages();
        if(shareImages != null) {
            for(String imagePath : shareImages) {
                sendImage(Uri.parse(imagePath));
            }
            getArguments().remove(ARG_KEY_IMAGES);
        }
        ArrayList<String> imageUrls = getImageUrls();
        if(imageUrls != null) {
            for(String imageUrl : imageUrls) {
                // Image URLs are duplicated through mMsgData rather than sent through
                // sendImageUrl, so the login check and auto-note of sendImageUrl do not apply to
                // them.
                mMsgData.duplicateImage(imageUrl);
            }
            getArguments().remove(ARG_KEY_IMAGEURLS);
        }

        // A graduated topic hides the input box; otherwise it is shown. The permission check that
        // follows runs afterwards so a missing reply right hides the box even for a non-graduated
        // topic.
        InterlocutionMsg topic = Interlocution.getInstance().getTopicByIdUnLoadDB(getReplyToId());
        if(topic != null) {
            if(topic.isGraduated()) {
                mInputBox.getInputView().setVisibility(View.GONE);
            } else {
                mInputBox.getInputView().setVisibility(View.VISIBLE);
            }
        }

        if(!isSelfCanReply()) {
            mInputBox.getInputView().setVisibility(View.GONE);
        }

        // Outside guardian care, a unit manager gets the audit-check bar only when the topic is
        // verified; another keeper whose permission requires reply audit gets the audit alert
        // once, with setOnceAudit called before showing it.
        if(!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if(isUnitManager()) {
                if (hasVerified()) {
                    showAuditCheckBar();
                }
            } else {
                KeeperPermission keeper = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
                if(keeper != null && keeper.isInterlocutionReplyNeedsAudit() &&
                        !getOnceAudit()) {
                    setOnceAudit();
                    showAuditAlert();
                }
            }
        }
    }

    /**
     * Returns false when the topic is not in the cache, so the audit bar is not shown until the
     * topic is known.
     */
    protected boolean hasVerified() {
        InterlocutionMsg topic = Interlocution.getInstance().getTopicByIdUnLoadDB(getReplyToId());
        if(topic != null) {
            return topic.hasVerified();
        }
        return false;
    }

    /**
     * Replaces the left side of the action bar with the audit layout: its back button pops this
     * screen and its audit button swaps to the verified chat.
     */
    protected void showAuditCheckBar() {
        restoreBarLeft();
        setLeftLLView(R.layout.actionbar_audit_check);
        getLeftLLView().findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popSelfFragment();
            }
        });
        getLeftLLView().findViewById(R.id.audit_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToAuditChat();
            }
        });
    }

    /**
     * Confirming replaces this screen with a VerifiedChatFragment for the same baby, topic and
     * topmost flag; cancelling keeps the current chat.
     */
    protected void showAuditAlert() {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
                R.string.interlocution_review_tip, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                popSelfFragment();

                pushZFragment(VerifiedChatFragment.newInstance(getBabyId(),
                        getReplyToId(), getEnableTopmost()));
            }

            @Override
            public void doNegativeClick() {
            }
        }).show(requireFragmentManager(), "dlg_chat_audit_alert");
    }

    /**
     * Popping before pushing makes the verified chat replace this screen instead of stacking on
     * top of it.
     */
    protected void switchToAuditChat() {
        //switch to verified chat;
        popSelfFragment();

        pushZFragment(VerifiedChatFragment.newInstance(getBabyId(),
                getReplyToId(), getEnableTopmost()));
    }

    /**
     * Decision order: under guardian care always true; otherwise a unit manager may always reply,
     * a keeper with no permission record may reply, and any other keeper may reply only when
     * canInterlocutionReply allows it.
     */
    protected boolean isSelfCanReply() {
        if(!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if (isUnitManager()) {
                return true;
            } else {
                KeeperPermission keeper = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
                if (keeper == null || keeper.canInterlocutionReply()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    protected boolean isUnitManager() {
        return AppRouter.get().service(ToddlerCareService.class).isUnitManager();
    }

    @Override
    public void onResume() {
        super.onResume();

        mMessageBox.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an existing topic (id above 0) has its editor text saved, keyed by topic id; text
        // typed for a new topic is not kept as a draft.
        if(getReplyToId() > 0) {
            String content = mInputBox.getEditor().getText().toString();
            CoreDataTopicDraft.updateTopicDraftWithId(getReplyToId(), content);
        }
    }

    @Override
    public void onDestroyView() {
        // Marks the topic read, lets each part release its views, stops observing data and
        // dismisses the more menu before the base class tears the view down.
        InterlocutionMsg msg = Interlocution.getInstance().getTopicByIdUnLoadDB(getReplyToId());
        if(msg != null) {
            msg.setRead(true);
        }

        mMessageTopic.onDestroyView();
        mMessageBox.onDestroyView();
        mInputBox.onDestroyView();
        mMessageQuote.onDestroyView();
        mMsgData.unRegisterObserver();

        closeOnMoreMenu();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The data is cleared and its three delegates detached before being nulled, so no later
        // data callback reaches the parts, which are destroyed and released afterwards; exportPDF
        // checks mMsgData for null because it can run late.
        mMsgData.clear();
        mMsgData.setDelegate(null);
        mMsgData.setTopicDelegate(null);
        mMsgData.setPushMessageChangedDelegate(null);
        mMsgData = null;

        mMessageTopic.onDestroy();
        mMessageTopic = null;

        mMessageBox.onDestroy();
        mMessageBox = null;

        mInputBox.onDestroy();
        mInputBox = null;

        mMessageQuote.onDestroy();
        mMessageQuote = null;

        // The image viewer is hidden through a static call, and this fragment is removed from
        // GroupList so community callbacks stop arriving.
        ChatMessageImageViewer.hideImageViewer(false);

        GroupList.sInstance.delDelegate(this);
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // An open image viewer takes the back press first and consumes it; otherwise the input
        // manager decides whether the press is consumed, for example by closing its panel.
        if(ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(true);
            return true;
        }

        return mInputBox.getInputManager().onBackPressed();
    }

    /**
     * Shows the deleted-topic alert immediately when resumed, otherwise queues it to run on resume
     * so no dialog is shown on a paused fragment.
     */
    public void onTopicDeleted() {
        if(isResumed()) {
            showTopicDeletedAlert();
        } else {
            addDoItOnResumeJob(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    showTopicDeletedAlert();
                }
            });
        }
    }

    /**
     * Either button pops this screen, so a deleted topic always closes the chat once the alert is
     * answered.
     */
    private void showTopicDeletedAlert() {
        ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.chat_alert_topic_deleted,
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        popSelfFragment();
                    }

                    @Override
                    public void doNegativeClick() {
                        popSelfFragment();
                    }
                }).show(getFragmentManager(), "topic_deleted_alert");
    }

    /**
     * Sends shared text without any quote; the result only decides whether the guardian-care
     * auto-note is shown.
     */
    protected void innerSendText(String text) {
        if(Network.getInstance().isLoginOK() &&
            mMsgData.sendMessage(text, null)) {

            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                showAutonoteAlert();
            }
        }
    }

    /**
     * Fails when not logged in or when mMsgData rejects the text; the current quote message is
     * sent with it. After success under guardian care the auto-note is shown, and
     * showAutonoteAlert itself keeps it from stacking.
     */
    @Override
    public boolean sendMessage(String text) {
        if(!Network.getInstance().isLoginOK()) {
            return false;
        }

        if(!mMsgData.sendMessage(text, mMessageQuote.mQuoteMsg)) {
            return false;
        }

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            showAutonoteAlert();
        }
        return true;
    }

    /**
     * Clears the stored draft for this topic and drops the quote, so a later onPause stores
     * whatever is left in the editor.
     */
    @Override
    public void clearText() {
        CoreDataTopicDraft.updateTopicDraftWithId(getReplyToId(), null);

        mMessageQuote.resetQuote();
    }

    /**
     * The image is passed on as the Uri's string form; login failure or rejection by mMsgData
     * returns false with no alert.
     */
    @Override
    public boolean sendImage(Uri photo) {
        if(!Network.getInstance().isLoginOK()) {
            return false;
        }

        if(!mMsgData.sendImage(photo.toString())) {
            return false;
        }

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            showAutonoteAlert();
        }
        return true;
    }

    @Override
    public boolean sendImageUrl(String photo) {
        if(!Network.getInstance().isLoginOK()) {
            return false;
        }

        if(!mMsgData.sendImageUrl(photo)) {
            return false;
        }

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            showAutonoteAlert();
        }
        return true;
    }

    /**
     * Emoji are sent as ordinary image URLs, with the same login check and auto-note.
     */
    @Override
    public boolean sendEmojiUrl(String emoji) {
        return sendImageUrl(emoji);
    }

    @Override
    public void onImeStateChanged(boolean show) {
        mMessageBox.onImeStateChanged(show);
    }

    /**
     * A cropped photo can arrive while the fragment is not resumed, so the send is queued until
     * resume; it first hides the additional input panel, then sends.
     */
    @Override
    public void onPhotoCropped(final Uri photo) {
        if(photo == null) {
            return;
        }

        BaseFragment.DoItOnResume dooOnResume = new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                mInputBox.getInputManager().showHideAdditional(false, true);
                sendImage(photo);
            }
        };

        if(!isResumed()) {
            addDoItOnResumeJob(dooOnResume);
        } else {
            dooOnResume.doIt();
        }
    }

    /**
     * The photo-count alert is shown when the array is larger than getMaxPhotosCount, after which
     * the panel is hidden and each photo in the array is passed to sendImage in order.
     */
    @Override
    public void onPhotoCropped(final Uri[] photos) {
        if(photos == null || photos.length == 0) {
            return;
        }

        BaseFragment.DoItOnResume dooOnResume = new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                if(photos.length > getMaxPhotosCount()) {
                    showAlertPhotosNumberLimited();
                }
                mInputBox.getInputManager().showHideAdditional(false, true);
                for(int i = 0; i < photos.length; ++i) {
                    sendImage(photos[i]);
                }
            }
        };

        if(!isResumed()) {
            addDoItOnResumeJob(dooOnResume);
        } else {
            dooOnResume.doIt();
        }
    }

    /**
     * Needs at least one replied teacher, otherwise an alert explains there is nobody to rate. The
     * existing evaluation id and comment data are passed in to pre-fill the dialog;
     * setEvaluationId and setCommentData below store values back into mMsgData.
     */
    private void showCommentDialog() {
        JSONArray jsonRepliedTeachers = mMsgData.getAllRepliedTeachers();
        if(jsonRepliedTeachers == null || jsonRepliedTeachers.length() == 0) {
            showAlert(R.string.comment_conversation_noteacher, "chat_fragment_alert");
            return;
        }
        int evaluationId = mMsgData.getEvaluationId();
        CommentList.CommentData commentData = mMsgData.getCommentData();

        CommentInterlocutionDialog dlgComment = CommentInterlocutionDialog.newInstance(this, getBabyId(),
                getReplyToId(), evaluationId, commentData, jsonRepliedTeachers);
        dlgComment.setCommentTitle(getString(R.string.comment_conversation_title));
        String content = null;
        if(commentData != null) {
            content = commentData.content;
        }
        dlgComment.setCommentContent(content);
        dlgComment.setContentHint(R.string.comment_conversation_placeholder);
        dlgComment.show(getFragmentManager(), "chat_comment_dlg");
    }

    private void showAlert(int msgResId, String tag) {
        ZDialogFragment.ZAlertViewFragment.newInstance(msgResId).show(getFragmentManager(), tag);
    }

    /**
     * Returns when the baby is unknown or the community has no auto-note. A dialog already under
     * the tag is reused, and the isAdded check plus isShowingAlert stop a second copy when several
     * sends in a row call this; either button clears the flag.
     */
    private void showAutonoteAlert() {
        BabyInformation babyInfo = BabyList.getInstance().getBabyById(getBabyId());
        if(babyInfo == null) {
            return;
        }
        String autonote =
            CommunityPermission.getInstance().getInterlocutionAutoNote(getActivity(), babyInfo._communityId);
        if(TextUtils.isEmpty(autonote)) {
            return;
        }
        final String TAG_AUTONOTE_ALERT = "show_autonote_alert";
        ZDialogFragment.ZAlertDialogFragment dialog =
                (ZDialogFragment.ZAlertDialogFragment) getFragmentManager().findFragmentByTag(TAG_AUTONOTE_ALERT);
        if(dialog == null) {
            dialog =  ZDialogFragment.ZAlertDialogFragment.newInstance(autonote, new ZDialogFragment.OnDialogButtonClickListener() {
                        @Override
                        public void doPositiveClick() {
                            isShowingAlert = false;
                        }

                        @Override
                        public void doNegativeClick() {
                            isShowingAlert = false;
                        }
                    });
        }
        if(!dialog.isAdded() && !isShowingAlert) {
            dialog.show(getFragmentManager(), TAG_AUTONOTE_ALERT);
            isShowingAlert = true;
        }
    }

    /**
     * True from showing the auto-note until one of its buttons is pressed.
     */
    boolean isShowingAlert = false;

    public void setEvaluationId(int evaluationId) {
        mMsgData.setEvaluationId(evaluationId);
    }

    public void setCommentData(CommentList.CommentData commentData) {
        mMsgData.setCommentData(commentData);
    }

    /**
     * Complaints are offered only when the network country matches DOMAIN_REGION_CN, compared
     * case-insensitively.
     */
    private boolean canComplaint() {
        if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
            return true;
        }
        return false;
    }

    /**
     * Export needs both the strategy flag and guardian care; with the flag set but another app
     * mode it returns false.
     */
    private boolean canExportPdf() {
        if(BaseApplication.sharedApplication().getStrategy().canExportMessageToPDF()) {
            if(!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Menu items are added in the fixed order topmost, export, rate, complaint, and menuResIds
     * keeps that order so the clicked index maps back to a string id. Example: topmost and
     * complaint enabled with the topic already pinned gives [untopmost, complaint], and index 0
     * calls topmostTopic(false).
     */
    private void showOnMoreMenu(boolean bExport, boolean bRate, boolean bTopmost, boolean bComplaint) {
        boolean bIsTopmost = UserProfile.sInstance.isTopicTopmost(getReplyToId());
        ArrayList<Integer> values = new ArrayList<>();
        if(bTopmost) {
            values.add(bIsTopmost ? R.string.untopmost : R.string.topmost);
        }
        if(bExport) {
            values.add(R.string.chat_export_pdf);
        }
        if(bRate) {
            values.add(R.string.chat_rate);
        }
        if(bComplaint) {
            values.add(R.string.interlocution_complaint);
        }
        final int[] menuResIds = new int[values.size()];
        for(int i = 0; i < values.size(); ++i) {
            menuResIds[i] = values.get(i);
        }

        ZDialogFragment.MenuDialogFragment.newInstance(0, menuResIds, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                final int resId = menuResIds[which];
                if(resId == R.string.untopmost || resId == R.string.topmost) {
                    topmostTopic(resId == R.string.topmost);
                } else if(resId == R.string.chat_export_pdf) {
                    exportPDF();
                } else if(resId == R.string.chat_rate) {
                    if(mMsgData.getReplyToId() > 0) {
                        showCommentDialog();
                    }
                } else if(resId == R.string.interlocution_complaint) {
                    // Opens a mailto intent with ACTION_SENDTO; when no app handles it,
                    // ActivityNotFoundException is caught and an alert is shown instead.
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:support@chat-help.example"));
                        startActivity(intent);
                    } catch(ActivityNotFoundException ex) {
                        ZDialogFragment.ZAlertViewFragment.newInstance(R.string.interlocution_complaint_nullapp_tips).
                                show(getFragmentManager(), "complaint_nullapp");
                    }
                }
            }
        }).show(getFragmentManager(), ON_MORE_MENU_TAG);
    }

    /**
     * dismissAllowingStateLoss lets this run from onDestroyView after state may already have been
     * saved.
     */
    private void closeOnMoreMenu() {
        DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag(ON_MORE_MENU_TAG);
        if(fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy so the drawable's own bitmap is not shared. For a
     * TransitionDrawable only layer 1 is used, and only when its class is exactly BitmapDrawable;
     * any other drawable type yields null.
     */
    private Bitmap getIconBitmap(Activity activity, int resId) {
        Drawable drawable = ContextCompat.getDrawable(activity, resId);
        Bitmap bitmap = null;
        if(drawable != null) {
            if(BitmapDrawable.class.isInstance(drawable)) {
                bitmap = ((BitmapDrawable)drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            } else if(TransitionDrawable.class.isInstance(drawable)) {
                Drawable transitionDrawable = ((TransitionDrawable)drawable).getDrawable(1);
                if(transitionDrawable.getClass() == BitmapDrawable.class) {
                    bitmap = ((BitmapDrawable) transitionDrawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                }
            }
        }
        return bitmap;
    }

    /**
     * Bails out quietly when export is not allowed, the activity is gone, data was released or the
     * topic's baby is unknown; otherwise it loads the icon bitmaps and prints the topic with the
     * message box's items.
     */
    private void exportPDF() {
        if(!canExportPdf()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        if(mMsgData == null) {
            return;
        }
        ReplyInterlocution topic = mMsgData.getTopic();
        BabyInformation baby = BabyList.getInstance().getBabyById(topic.babyid);
        if(baby == null) {
            return;
        }
        Bitmap guardianIcon = getIconBitmap(activity, R.drawable.guardian);
        Bitmap babyIcon = getIconBitmap(activity, R.drawable.toddler);
        Bitmap boyIcon = getIconBitmap(activity, R.drawable.boy);
        Bitmap girlIcon = getIconBitmap(activity, R.drawable.girl);
        Bitmap noneIcon = getIconBitmap(activity, R.drawable.no_rule);
        Bitmap brokenImage = getIconBitmap(activity, R.drawable.photos_broken);

        // File name is the localized prefix, a dash and the baby's name, e.g. prefix "Chat" and
        // baby "Ann" give "Chat-Ann.pdf".
        String fileName = String.format("%s-%s.pdf", getResources().getString(R.string.chat_export_pdf_filename), baby._name);
        PdfGenerator pdfGenerator = new PdfGenerator(getActionBarBaseActivity(), mMsgData.getTopic(),
                mMessageBox.getChatMsgItems(), fileName,
                guardianIcon, babyIcon, boyIcon, girlIcon, noneIcon, brokenImage);
        pdfGenerator.printDocument();
    }

    /**
     * Builds the new pinned-topic order: the id is removed by value (Integer.valueOf picks
     * remove(Object), not remove(index)) and put at the front when pinning. Example: [7, 3, 9]
     * with id 3 gives [3, 7, 9] to pin and [7, 9] to unpin; a null list starts empty.
     */
    private void topmostTopic(final boolean bTopmost) {
        final int replyId = getReplyToId();
        ArrayList<Integer> values = UserProfile.sInstance.getTopicTopmostArray();
        if(values != null) {
            values.remove(Integer.valueOf(replyId));
        } else {
            values = new ArrayList<>();
        }
        if(bTopmost) {
            values.add(0, replyId);
        }

        final JSONArray jsonValue = Network.encodeArrayListInteger(values);
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_TOPMOST_PROGRESS, false);
        // The result is handled on resume; on success the right button is relabelled only when it
        // is the single topmost button, since the more menu computes its label from UserProfile
        // each time it opens.
        UserProfile.submitUserProfile("conversationids", jsonValue, new Network.OnOpResult() {
            @Override
            public void onOpResult(long requestId, String method, JSONObject jsonError, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_TOPMOST_PROGRESS);
                        if(error == 0) {
                            if(mNeedUpdateButtonStatus) {
                                updateTopmostButton(bTopmost);
                            }
                        } else {
                            showAlert(R.string.comment_conversation_submitfail, TAG_TOPMOST_FAILE);
                        }
                    }
                });
            }
        });
    }

    /**
     * The label shows the action opposite to the current state, and a click requests that opposite
     * state.
     */
    private void updateTopmostButton(final boolean bIsTopmost) {
        setRightTextButton(bIsTopmost ? R.string.untopmost : R.string.topmost, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topmostTopic(!bIsTopmost);
            }
        });
    }

    private void updateCommentButton() {
        setImageButton(R.layout.btn_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMsgData.getReplyToId() <= 0) {
                    return;
                }
                showCommentDialog();
            }
        });

        getActionBarBaseActivity().getImageButton().
                setImageDrawable(getResources().getDrawable(R.drawable.grade_on));
        getActionBarBaseActivity().getImageButton().
                setEnabled(mMsgData.getReplyToId() > 0);
    }

    private void updateExportButton() {
        setRightTextButton(R.string.export, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportPDF();
            }
        });
    }

    /**
     * True only when updateRightButtonStatus left the single topmost button in the bar, so
     * topmostTopic knows to relabel it.
     */
    boolean mNeedUpdateButtonStatus;

    /**
     * Recomputes the right bar, so a change of getReplyToId from 0 to a real id can make the
     * topmost option appear.
     */
    public void onStartTopic() {
        updateRightButtonStatus();
    }

    /**
     * Scores the options: export and topmost count 1 each, and complaint raises a total below 2 to
     * 2 so it always lands in the menu. Example: CN region, no export, topmost allowed gives 1,
     * raised to 2, so a more button opens [topmost, complaint]; export alone gives 1 and a plain
     * Export button; nothing enabled adds no button.
     */
    private void updateRightButtonStatus() {
        restoreBarRight();
        mNeedUpdateButtonStatus = false;
        int valueForExport = canExportPdf() ? 1 : 0;
        int valueForTopmost = getArguments().getBoolean(ARG_KEY_ENABLE_TOPMOST) && (getReplyToId() > 0) ? 1 : 0;
        int valueForComplaint = canComplaint() ? 1 : 0;

        int totalValue = valueForExport + valueForTopmost;
        if(valueForComplaint == 1 && totalValue < 2) {
            totalValue = 2;
        }

        if(totalValue > 1) {
            final boolean bExport = valueForExport == 1;
            final boolean bShowTopmost = valueForTopmost > 0;
            final boolean bComplaint = valueForComplaint > 0;
            setImageButton(R.layout.btn_more, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOnMoreMenu(bExport, false, bShowTopmost, bComplaint);
                }
            });
        } else if(totalValue == 1) {
            if(valueForExport != 0) {
                updateExportButton();
            } else if(valueForTopmost != 0) {
                mNeedUpdateButtonStatus = true;
                updateTopmostButton(UserProfile.sInstance.isTopicTopmost(getReplyToId()));
            }
        }
    }

    /**
     * Asks the server for this one topic by id. The reply is applied on resume and only when
     * exactly one message comes back: the cached topic, the data and the header are updated, and
     * the input box is shown only for a non-graduated topic the user may reply to.
     */
    public void queryInterlocution() {
        final int replyToId = getReplyToId();
        if(replyToId <= 0) {
            return;
        }

        JSONObject param = new JSONObject();
        try {
            JSONArray jsonReplyToIds = new JSONArray();
            jsonReplyToIds.put(replyToId);
            param.put("ids", jsonReplyToIds);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
        Network.getInstance().
                postDataTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONV2.getCommand(), "interlocution/service", param,
                        new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long requestId, String method, final JSONObject jsonObj, final int error) {
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                if(error == 0) {
                                    JSONArray jsonArray = Network.parseJSONArrayValue(jsonObj, "message");
                                    if(jsonArray == null || jsonArray.length() != 1) {
                                        return;
                                    }
                                    JSONObject jsonTopic = jsonArray.optJSONObject(0);
                                    InterlocutionMsg newTopic = Interlocution.JSONObjToInterlocution(jsonTopic);
                                    Interlocution.getInstance().updateTopic(newTopic);
                                    mMsgData.updateTopic();
                                    mMessageTopic.updateTopic();
                                    if(!newTopic.isGraduated() && isSelfCanReply()) {
                                        mInputBox.getInputView().setVisibility(View.VISIBLE);
                                    } else {
                                        mInputBox.getInputView().setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                });
    }

    public void onBabylistChanged() {

    }

    @Override
    public void onAttachCommunity() {

    }

    /**
     * Losing a community can change the topic's state, so under guardian care the topic is fetched
     * again.
     */
    @Override
    public void onDetachCommunity() {
        if(BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            queryInterlocution();
        }
    }

    /**
     * The message text depends on the app mode; confirming sends the delete application and both
     * buttons dismiss the dialog explicitly because it was created without a listener.
     */
    void showOver10MinuteDialog(final ReplyInterlocution removed, final InterlocutionMsg topic) {
        final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
                BaseApplication.sharedApplication().isApplicationGuardianCare() ?
                        R.string.delete_over_72_hour_for_toddler : R.string.delete_over_72_hour_for_guardian,
                R.string.delete_apply, R.string.cancel, null);

        dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                sendDeleteApply(removed, topic);
                dlg.dismiss();
            }

            @Override
            public void doNegativeClick() {
                dlg.dismiss();
            }
        });

        dlg.show(requireFragmentManager(), "dlg_delete_over_72_hour_alert");
    }

    /**
     * Without a connection only a toast is shown. Under guardian care the community id comes from
     * the topic unless it is unknown, leaving 0; otherwise the BabyList community is used. The
     * result is handled on resume: the delayed progress is hidden and showErrorAlert gets the code
     * derived from the JSON and error.
     */
    private void sendDeleteApply(final ReplyInterlocution removed, final InterlocutionMsg topic) {
        if(!Network.isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        final String TAG_SEND_DELETE_APPLY = "sendDeleteApply";
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_SEND_DELETE_APPLY, false, 1000);
        int communityId = 0;
        if(BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if(!topic.isCommunityUnknown()) {
                communityId = topic.getCommunityId();
            }
        } else {
            communityId = BabyList.getInstance().getCommunityId();
        }
        NegotiationUtils.addReplyType(communityId, removed.babyid, removed, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(final long requestId, final String json, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), TAG_SEND_DELETE_APPLY);
                        final int errCode = NegotiationUtils.getErrorCode(json, error);
                        NegotiationUtils.showErrorAlert(ChatFragment.this, errCode);
                    }
                });
            }
        });
    }

    /**
     * Checks run in order: a trial user (getTrial() equal to 1), a user without reply rights and a
     * deleted message are all refused; only plain-text and image mime types, compared
     * case-insensitively, can be quoted.
     */
    public boolean canMessageQuoteReply(ReplyInterlocution msg) {
        if(Network.getInstance().getTrial() == 1) {//trial user
            return false;
        }
        if(!isSelfCanReply()) {
            return false;
        }
        if(msg.deleted) {
            return false;
        }
        if(msg.mime.equalsIgnoreCase(Mime.MIME_PLAN_TEXT.getMimeType())) {
            return true;
        }
        if(msg.mime.equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType())) {
            return true;
        }
        return false;
    }
}
