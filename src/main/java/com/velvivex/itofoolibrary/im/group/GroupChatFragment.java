/*
 * Runs a group chat screen by building four collaborators in onCreate: a message data model, a
 * message list box, an input box and a quote helper. It then drives them through the fragment
 * lifecycle and tears them down in reverse in onDestroyView and onDestroy. On creation it marks
 * the group read, clears its pushed notices and registers the data model's observer. The view
 * setup adds title-bar buttons, restores the saved draft, hides input when replying is not
 * allowed, and subscribes to group list changes. Sends go through the data model after a login
 * check. Group events and network recovery are queued through runOnResume.
 */
package com.velvivex.itofoolibrary.im.group;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatInputManager;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.chat.IMEModel;
import com.velvivex.itofoolibrary.chat.ImeDetectLinearLayout;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMGroup;
import com.velvivex.itofoolibrary.interlocution.group.IMChatPdfGenerator;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.itofoolibrary.storage.CoreDataGroupMsgDraft;
import com.velvivex.itofoolibrary.util.WidgetUtility;

import org.json.JSONObject;

/**
 * Serves as the group delegate of GroupChatMessageData and as a network state listener, so both
 * can call back into this screen.
 */
public class GroupChatFragment extends BaseChatFragment
        implements GroupChatMessageData.IGroupDelegate, NetWorkStateListener {

    /**
     * Owned by this fragment: created in createUIElements, released and set to null in onDestroy;
     * GroupChatModel subclasses read it through the fragment.
     */
    protected GroupChatMessageData mMsgData;
    protected GroupChatMessageBox mMessageBox;
    protected GroupChatInputBox   mInputBox;
    protected GroupChatMessageQuote mMessageQuote;

    /**
     * Package-private accessor; returns null once onDestroy has run.
     */
    GroupChatMessageData getMsgData() {
        return mMsgData;
    }

    public GroupChatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the mMsgData calls below, which would otherwise hit a null field;
        // subclasses may override it to supply other collaborators.
        createUIElements();

        // Only with a known group id: the group is marked read and its pushed notices cleared,
        // with listeners notified after each change (a null push clears it).
        if (!TextUtils.isEmpty(mGroupId)) {
            GroupList.sInstance.setGroupRead(mGroupId);
            GroupList.sInstance.notifyGroupReadChanged(mGroupId);

            GroupList.sInstance.clearGroupPushMsg(mGroupId);
            GroupList.sInstance.notifyGroupPush(mGroupId, null);
        }

        // In the guardian-care app, queries permissions for the group's community; 0 means no
        // community could be derived from the group's extra data.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            int communityId = getCommunityIdByGroupExtra(getJsonGroupWithExtra());
            if (communityId !=0) {
                CommunityPermission.getInstance().queryCommunityPermit(communityId);
            }
        }

        // The group delegate is set before the observer is registered, and both are undone in
        // onDestroy.
        mMsgData.setGroupDelegate(this);
        //新的消息到来操作
        mMsgData.registerObserver();
    }

    /**
     * Creates the four collaborators and hands the data model the current group id, so mGroupId
     * must already be set when this runs.
     */
    protected void createUIElements() {
        mMsgData = new GroupChatMessageData();
        mMessageBox = new GroupChatMessageBox(this);
        mInputBox = new GroupChatInputBox(this);
        mMessageQuote = new GroupChatMessageQuote(this);
        mMsgData.setGroupId(mGroupId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Push data is rechecked on every resume, not only the first.
        mMsgData.checkPushData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the layout reports keyboard visibility to this fragment,
        // which receives it in onImeStateChanged.
        ImeDetectLinearLayout layout = (ImeDetectLinearLayout)
                inflater.inflate(R.layout.group_chat_fragment, null);

        layout.setImeStateHost(this);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(IMGroup.getGroupName(getJsonGroupWithExtra()));
        super.setRightLLView(R.layout.btn_right_llview);
        // The member button is inflated on its own and appended to the right-hand container of the
        // title bar.
        ImageButton rightButton = (ImageButton)LayoutInflater.from(getContext()).inflate(R.layout.btn_member, null, false);
        super.getRightLLView().addView(rightButton);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGroupMembers();
            }
        });

        if (getJsonGroupWithExtra()!=null) {
            String mTag = getJsonGroupWithExtra().optString("tag");
            // The PDF export button appears only for the two personal group chat tags and when the
            // strategy allows export. Adding it at index 0 places it before the member button, and
            // the LinearLayout.LayoutParams cast relies on the container being a LinearLayout.
            if (("community.personal.group.chat".equals(mTag) || "personal.group.chat".equals(mTag))
                    && BaseApplication.sharedApplication().getStrategy().canExportMessageToPDF()) {
                ImageButton pdfButton = (ImageButton) LayoutInflater.from(getContext()).inflate(R.layout.btn_export_pdf, null, false);

                super.getRightLLView().addView(pdfButton, 0);
                ((LinearLayout.LayoutParams) pdfButton.getLayoutParams()).rightMargin = (int) WidgetUtility.dp2px(getContext(), 10.0F);

                pdfButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exportPDF();
                    }
                });
            }
        }

        // Load state is read once and passed identically to all three helpers, so they start from
        // the same view of the data.
        boolean isLoadOk        = mMsgData.isLoaded();
        boolean isNeedLoadData  = mMsgData.checkLoadData();

        mMessageBox.onViewCreated(view, isLoadOk, isNeedLoadData);
        mInputBox.onViewCreated(view, isLoadOk, isNeedLoadData);
        mMessageQuote.onViewCreated(view, isLoadOk, isNeedLoadData);

        // The draft written in onPause (and cleared by clearText) is restored into the editor when
        // non-empty.
        String groupMsgDraft = CoreDataGroupMsgDraft.getGroupMsgDraftById(getGroupId());
        if (!TextUtils.isEmpty(groupMsgDraft)) {
            mInputBox.getEditor().setText(groupMsgDraft);
        }

        // Input is hidden when the group is closed (see isOpen) or the current user may not reply.
        if (!isOpen(mJsonGroupWithExtra) || !isSelfCanReply()) {
            mInputBox.getInputView().setVisibility(View.GONE);
        }
        // The message box receives data callbacks until onDestroyView resets this delegate to
        // null.
        mMsgData.setDelegate(mMessageBox);

        // An unknown group triggers a full group list query; the delegate registered next is
        // removed in onDestroyView.
        if (GroupList.sInstance.getIMGroupById(mGroupId)==null) {
            GroupList.sInstance.queryGroupList(null);
        }

        GroupList.sInstance.addDelegate(this);
    }

    /**
     * Treats the group as open when group, extra or basicinfo is missing. Once basicinfo exists, a
     * missing isopen counts as closed, because optInt defaults to 0. Example:
     * {"extra":{"basicinfo":{}}} gives false, while {} gives true.
     */
    protected boolean isOpen(JSONObject group) {
        JSONObject extra = null;

        if (group != null) {
            extra = group.optJSONObject("extra");
        }

        JSONObject basicInfo = null;

        if (extra != null) {
            basicInfo = extra.optJSONObject("basicinfo");
        }

        return basicInfo == null || basicInfo.optInt("isopen") != 0;
    }

    /**
     * Outside the guardian-care app, unit managers may always reply, and others follow their
     * keeper permission. A missing permission record, or the guardian-care app, allows replying.
     */
    protected boolean isSelfCanReply() {
        // 发布方判断
        if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if (isUnitManager()) {
                return true;
            }

            KeeperPermission permission = KeeperList.getInstance().
                    getPermissionById(Network.getInstance().getUserId());

            if (permission != null) {
                return permission.canInterlocutionReply();
            }
        }

        return true;
    }

    protected boolean isUnitManager() {
        // The routed service is used without a null check, so it must be registered.
        ToddlerCareService service = AppRouter.get().service(ToddlerCareService.class);
        return service.isUnitManager();
    }

    protected void onClickGroupMembers() {
        GroupMembersFragment fragment = GroupMembersFragment.newInstance(this);
        pushZFragment(fragment);
    }

    /**
     * Group closure is handled the same way as being kicked: the alert is queued through
     * runOnResume.
     */
    @Override
    public void onGroupClose() {
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                showAlertGroupClose();
            }
        });
    }

    @Override
    public void onGroupKickSelf() {
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                showAlertGroupClose();
            }
        });
    }

    @Override
    public void onGroupListChange() {
        // Refreshes this fragment's group data from the list; a group no longer present is
        // ignored.
        JSONObject group = GroupList.sInstance.getIMGroupById(mGroupId);
        if (group != null) {
            updateSelfGroupData(group);
        }
    }

    /**
     * An alert already registered under the tag is reused rather than recreated; either button
     * pops this fragment off the stack.
     */
    protected void showAlertGroupClose() {
        ZDialogFragment.ZAlertDialogFragment fragment =
            (ZDialogFragment.ZAlertDialogFragment)getFragmentManager().findFragmentByTag("group_chat_alert_close");

        if (fragment == null) {
            String format = getString(R.string.group_chat_alert_close);
            String msg = String.format(format, SchoolBus.getGroupName(getJsonGroupWithExtra()));

            fragment = ZDialogFragment.ZAlertDialogFragment.newInstance(msg,
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        popSelfFragment();
                    }

                    @Override
                    public void doNegativeClick() {
                        popSelfFragment();
                    }
                });
        }

        // The isAdded check keeps a repeated close or kick event from showing the dialog twice.
        if (!fragment.isAdded()) {
            fragment.show(getFragmentManager(), "group_chat_alert_close");
        }
    }

    /**
     * Re-checks the export strategy, then needs an activity, a data model and at least one
     * message, showing a toast when there are none. The baby id comes from extra.basicinfo.id (0
     * when absent), and export happens only when BabyList knows that baby.
     */
    private void exportPDF() {
        if (BaseApplication.sharedApplication().getStrategy().canExportMessageToPDF()) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (mMsgData == null) {
                return;
            }

            if (mMsgData.getChatMessages().size() == 0) {
                Toast.makeText(activity, R.string.chat_export_pdf_nothing, Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject group = super.mJsonGroupWithExtra;
            int babyId = 0;
            JSONObject objBasicInfo = null;
            JSONObject extra = null;
            if (group!=null) {
                extra = group.optJSONObject("extra");
            }
            if (extra!=null) {
                objBasicInfo = extra.optJSONObject("basicinfo");
            }
            if (objBasicInfo!=null) {
                babyId = objBasicInfo.optInt("id");
            }

            BabyInformation babyInfo = BabyList.getInstance().getBabyById(babyId);
            if (babyInfo != null) {
                // 导出为PDF
                int talkRes = R.string.chat_export_pdf_talk;
                // In the guardian-care app the title resource depends on the tag: the toddler
                // variant for community personal group chats, and the guardian variant for any
                // other tag.
                if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    String mTag ="";
                    if (super.mJsonGroupWithExtra!=null) {
                        mTag = super.mJsonGroupWithExtra.optString("tag");
                    }
                    if ("community.personal.group.chat".equals(mTag)) {
                        talkRes = R.string.chat_export_pdf_talk_toddler;
                    } else {
                        talkRes = R.string.chat_export_pdf_talk_guardian;
                    }
                }
                // Example: a title string "T" and baby name "B" give the file name "T-B.pdf".
                String pdfName = String.format("%s-%s.pdf",
                            getResources().getString(talkRes),
                            babyInfo._name);

                // The generator receives the message data directly, together with the drawables
                // for avatars and fallback images.
                IMChatPdfGenerator generator = new IMChatPdfGenerator(getActionBarBaseActivity(),
                                0, mMsgData,pdfName,
                                R.drawable.guardian,
                                R.drawable.toddler,
                                R.drawable.boy,
                                R.drawable.girl,
                                R.drawable.no_rule,
                                R.drawable.photos_broken);

                generator.printDocument();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 保存当前草稿
        String msgDraft = mInputBox.getEditor().getText().toString();
        CoreDataGroupMsgDraft.updateGroupMsgDraftWithId(getGroupId(), msgDraft);
    }

    @Override
    public void onDestroyView() {
        // View-scoped registrations are undone before the helpers' views are destroyed: the group
        // list delegate is removed, the image viewer hidden and the data delegate cleared.
        GroupList.sInstance.delDelegate(this);

        ChatMessageImageViewer.hideImageViewer(false);

        mMsgData.setDelegate(null);
        mMessageBox.onDestroyView();
        mInputBox.onDestroyView();
        mMessageQuote.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Observer and group delegate are removed first so no callbacks reach helpers that are
        // being destroyed; the fields are nulled last.
        mMsgData.unRegisterObserver();
        mMsgData.setGroupDelegate(null);
        mMsgData.releaseInstance();
        mMessageBox.onDestroy();
        mInputBox.onDestroy();
        mMessageQuote.onDestroy();

        mMsgData.clearUnReadInfo();
        mMsgData = null;
        mMessageBox = null;
        mInputBox = null;
        mMessageQuote = null;

        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // An open image viewer consumes the back press; otherwise the input manager decides and
        // its result is returned.
        if (ChatMessageImageViewer.isShowing()) {
            // 如果大图显示着, 关闭大图显示
            ChatMessageImageViewer.hideImageViewer(true);
        } else {
            return mInputBox.getInputManager().onBackPressed();
        }
        return true;
    }

    @Override
    public void onPhotoCropped(final Uri uri) {
        // A null uri is ignored; otherwise the additional input panel is hidden and the image sent
        // once the fragment is resumed.
        if (uri == null) {
            return;
        }

        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                mInputBox.getInputManager().showHideAdditional(false, true);
                sendImage(uri);
            }
        });
    }

    @Override
    public void onPhotoCropped(final Uri[] uris) {
        if (uris == null || uris.length == 0) {
            return;
        }

        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                // Shows the limit alert when more photos were picked than getMaxPhotosCount.
                if (uris.length > getMaxPhotosCount()) {
                    showAlertPhotosNumberLimited();
                }

                ChatInputManager mgr = mInputBox.getInputManager();
                mgr.showHideAdditional(false, true);

                // Each uri goes through sendImage, which checks login separately for every image.
                for (int i = 0; i < uris.length; ++i) {
                    sendImage(uris[i]);
                }
            }
        });
    }

    /**
     * Sends text without any quoted message; nothing is returned, and the auto-note alert follows
     * only a successful send in the guardian-care app.
     */
    protected void innerSendText(String messageText) {
        if (!Network.getInstance().isLoginOK()) {
            return;
        }

        boolean isSent = mMsgData.sendMessage(messageText, null);
        if (isSent && BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            showAutonoteAlert();
        }
    }

    /**
     * Returns false when the user is not logged in or the data model refuses the message. The
     * currently quoted message, which may be null, is attached; a successful send in the
     * guardian-care app then shows the community auto note.
     */
    @Override
    public boolean sendMessage(String messageText) {
        if (!Network.getInstance().isLoginOK()) {
            return false;
        }

        boolean isSent = mMsgData.sendMessage(messageText, mMessageQuote.mQuoteMsg);
        if (!isSent) {
            return false;
        }

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            showAutonoteAlert();
        }
        return true;
    }

    /**
     * Clears both the stored draft and the current quote.
     */
    @Override
    public void clearText() {
        CoreDataGroupMsgDraft.updateGroupMsgDraftWithId(getGroupId(), null);
        mMessageQuote.resetQuote();
    }

    /**
     * Sends the uri in string form and follows the same login, result and auto-note rules as
     * sendMessage.
     */
    @Override
    public boolean sendImage(Uri uri) {
        if (!Network.getInstance().isLoginOK()) {
            return false;
        }

        boolean isSent = mMsgData.sendImage(uri.toString());
        if (!isSent) {
            return false;
        }

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            showAutonoteAlert();
        }
        return true;
    }

    @Override
    public boolean sendImageUrl(String imageUrl) {
        if (!Network.getInstance().isLoginOK()) {
            return false;
        }

        boolean isSent = mMsgData.sendImageUrl(imageUrl);
        if (!isSent) {
            return false;
        }

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            showAutonoteAlert();
        }
        return true;
    }

    /**
     * Emoji are sent as ordinary image URLs.
     */
    @Override
    public boolean sendEmojiUrl(String emojiUrl) {
        return sendImageUrl(emojiUrl);
    }

    @Override
    public void onImeStateChanged(boolean visible) {
        mMessageBox.onImeStateChanged(visible);
    }

    /**
     * The alert appears only when a community id can be derived and that community has a non-empty
     * auto note.
     */
    protected void showAutonoteAlert() {
        JSONObject group = getJsonGroupWithExtra();
        int communityId = getCommunityIdByGroupExtra(group);
        if (communityId !=0) {
            String autoNote = CommunityPermission.getInstance().getInterlocutionAutoNote(getActivity(), communityId);
            if (!TextUtils.isEmpty(autoNote)) {
                ZDialogFragment.ZAlertDialogFragment dlg = ZDialogFragment.ZAlertDialogFragment.newInstance(autoNote, null);
                dlg.show(getFragmentManager(), "show_autonote_alert");
            }
        }
    }

    /**
     * Picks the id by tag. Community and department group chats read basicinfo.communityid;
     * community personal group chats read basicinfo.communityinfo.id; any other tag or missing
     * object yields 0. Example: tag "community.group.chat" with basicinfo {"communityid":7}
     * returns 7.
     */
    protected int getCommunityIdByGroupExtra(JSONObject group) {
        if (group == null) {
            return 0;
        }

        JSONObject extra = group.optJSONObject("extra");
        if (extra == null) {
            return 0;
        }

        int ret = 0;
        String mTag = group.optString("tag");
        JSONObject objBasicInfo = extra.optJSONObject("basicinfo");
        if (objBasicInfo == null) {
            return 0;
        }
        if ("community.group.chat".equals(mTag)||"department.group.chat".equals(mTag)) {
            ret = objBasicInfo.optInt("communityid");
            return ret;
        } else if ("community.personal.group.chat".equals(mTag)) {
            JSONObject objCommunityInfo = objBasicInfo.optJSONObject("communityinfo");
            ret = objCommunityInfo == null ? 0 : objCommunityInfo.optInt("id");
            return ret;
        }
        return  0;
    }

    /**
     * Returns extra.basicinfo.type, or 0 when the group, extra or basicinfo is missing.
     */
    protected int getGroupTypeByExtra() {
        JSONObject groupJson = getJsonGroupWithExtra();
        if (groupJson != null) {
            JSONObject extra = groupJson.optJSONObject("extra");
            if (extra!=null) {
                groupJson.optString("tag");
                JSONObject objBasicInfo = extra.optJSONObject("basicinfo");
                if (objBasicInfo!=null) {
                    return objBasicInfo.optInt("type");
                }
            }
        }
        return  0;
    }

    /**
     * Never allowed in the guardian-care app; otherwise only plain-text messages in community
     * personal group chats, with the tag compared case-insensitively.
     */
    public boolean canForwardMsg(ChatMessage msg) {

        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) return false;

        boolean isStringType = Mime.isMimePlainText(msg.getContentType());
        if (!isStringType) {
            return  false;
        }

        JSONObject group = getJsonGroupWithExtra();
        String mTag = group != null ? group.optString("tag") : "";
        if ("community.personal.group.chat".equalsIgnoreCase(mTag)) {
            return true;
        }
        return false;
    }

    /**
     * The message text depends on which app is running; the positive button sends the delete
     * application and both buttons dismiss the dialog.
     */
    void showOver10MinuteDialog(final ChatMessage msg, final int communityId) {
        final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
                BaseApplication.sharedApplication().isApplicationGuardianCare() ? R.string.delete_over_72_hour_for_toddler : R.string.delete_over_72_hour_for_guardian,
                R.string.delete_apply, R.string.cancel, null);
        dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                sendDeleteApply(msg, communityId);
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
     * Without a connection only a toast is shown. Otherwise a progress dialog appears after a 1000
     * ms delay and is hidden in the response handler. The handler, queued through runOnResume,
     * turns the body and response code into an error code for showErrorAlert.
     */
    private void sendDeleteApply(final ChatMessage msg, final int communityId) {
        if (!Network.isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "sendDeleteApply", false, 1000L);
        int type = getGroupTypeByExtra();
        NegotiationUtils.addGroupType(msg, communityId, mGroupId, type, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, final String json, final int responseCode) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "sendDeleteApply");
                        int error = NegotiationUtils.getErrorCode(json, responseCode);
                        NegotiationUtils.showErrorAlert(GroupChatFragment.this, error);
                    }
                });
            }
        });
    }

    /**
     * Refuses trial users (getTrial() == 1), users who may not reply, and deleted messages; among
     * the rest, only plain-text and image content types match, compared case-insensitively.
     */
    public boolean canMessageQuoteReply(ChatMessage msg) {
        if (Network.getInstance().getTrial() == 1) return false;
        if (!isSelfCanReply()) return false;
        if(msg.isdeleted()) return false;
        else if (msg.contentType.equalsIgnoreCase(Mime.MIME_PLAN_TEXT.getMimeType())) return true;
        else if (msg.contentType.equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType())) return true;
        else return false;
    }

    /**
     * Base for helpers bound to this fragment; getMsgData reads the fragment's field directly, so
     * it returns null after onDestroy.
     */
    public static abstract class GroupChatModel extends IMEModel<GroupChatFragment> {
        public GroupChatModel(GroupChatFragment fragment) {
            super(fragment);
        }

        public GroupChatMessageData getMsgData() {
            return getReference().mMsgData;
        }
    }

    /**
     * 继承类需要覆盖
     */
    protected void forwardMessage(ChatMessage msg) {
    }

    @Override
    public void onNetWorkOpen() {
        // Does nothing while the group list's websocket-closed flag is set.
        if (GroupList.sInstance.isWebSocketClose) return;

        // Discards every job already queued for resume, then, only if the view exists, waits 2000
        // ms before queuing a fetch of new messages.
        mDoItOnResumeJobs.clear();
        if (getView() != null) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            mMsgData.getNewMessages();
                        }
                    });
                }
            }, 2000);
        }
    }

    /**
     * Losing the network needs no action here.
     */
    @Override
    public void onNetWorkClose() {

    }
}
