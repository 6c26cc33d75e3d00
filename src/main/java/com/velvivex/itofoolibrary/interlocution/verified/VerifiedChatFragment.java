/*
 * Runs a chat screen for one verified (audited) interlocution thread, identified by the baby id
 * and reply-to id in its arguments. onCreate builds three helpers, for the topic, the message list
 * and the input, around one shared VerifiedChatMessageData whose delegate is the message box;
 * onViewCreated loads the data, wires the helpers and picks the manager or member layout.
 * Review-menu actions and sends each show a progress dialog under an operation tag and call the
 * data object. The matching result callback hides that tag's dialog once the fragment is resumed
 * and shows a toast or an alert. The observer is released in onDestroyView, and all helpers and
 * the data are cleared and set to null in onDestroy.
 */
package com.velvivex.itofoolibrary.interlocution.verified;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.chat.ChatIMEFragment;
import com.velvivex.itofoolibrary.chat.ChatInputManager;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.chat.IMEModel;
import com.velvivex.itofoolibrary.chat.ImeDetectLinearLayout;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyVerified;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.WidgetUtility;

public class VerifiedChatFragment extends ChatIMEFragment {

	/**
	 * Each tag pairs a progress dialog with the callback that hides it: delete uses this tag,
	 * confirm and confirm-with-edit share the next one, and every send path shares the sending
	 * tag.
	 */
	protected static final String TAG_VERIFIED_CHAT_DELETE_MESSAGE = "tag_verified_chat_delete_message";
	protected static final String TAG_VERIFIED_CHAT_CONFIRM_MESSAGE = "tag_verified_chat_confirm_message";
	static final String TAG_VERIFIED_CHAT_SENDING_MESSAGE = "tag_verified_chat_sending_message";

    public static final String ARG_KEY_BABYID = "babyId";
	public static final String ARG_KEY_MSGID = "interlocutionId";
	public static final String ARG_KEY_ENABLE_TOPMOST = "enable_topmost";

	/**
	 * Lives as long as the fragment, not the view, so a recreated view finds data already loaded;
	 * the helpers reach it through VerifiedChatModel.getMsgData, and it is null after onDestroy.
	 */
	VerifiedChatMessageData mMsgData = new VerifiedChatMessageData();

	/**
	 * Requires the Bundle set by newInstance; a missing key reads as 0 under Bundle.getInt.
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

    public static VerifiedChatFragment newInstance(int babyId, int replyToId, boolean enableTopmost) {
        Bundle params = new Bundle();
        params.putInt(ARG_KEY_BABYID, babyId);
        params.putInt(ARG_KEY_MSGID, replyToId);
        params.putBoolean(ARG_KEY_ENABLE_TOPMOST, enableTopmost);

        VerifiedChatFragment chatFragment = new VerifiedChatFragment();
        chatFragment.setArguments(params);
        return chatFragment;
    }



	@Override
	public void clearText() {

	}

	/**
	 * Base for helpers bound to this fragment: getReference yields the owning fragment, so
	 * getMsgData always returns the fragment's current shared data object.
	 */
	static abstract class VerifiedChatModel extends IMEModel<VerifiedChatFragment> {
		public VerifiedChatModel(VerifiedChatFragment owningFragment) {
			super(owningFragment);
		}

		VerifiedChatMessageData getMsgData() {
			return getReference().mMsgData;
		}
	}

	VerifiedChatMessageTopic mMessageTopic;
	VerifiedChatMessageBox mMessageBox;
	VerifiedChatInputBox mInputBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The message box is created first because the next lines make it the data object's
		// delegate.
		mMessageBox = new VerifiedChatMessageBox(this);
		mMessageTopic = new VerifiedChatMessageTopic(this);
		mInputBox = new VerifiedChatInputBox(this);
		mMsgData.setDelegate(mMessageBox);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; setImeStateHost makes this fragment the layout's IME state
		// host, whose onImeStateChanged forwards to the message box.
		ImeDetectLinearLayout rv = (ImeDetectLinearLayout) inflater.inflate(R.layout.verified_chat_fragment, null);
		rv.setImeStateHost(this);
		return rv;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
		if (isUnitManager()){
			showAuditCommunicateBar();
		}
		// Captured before checkLoadData, so it records whether data survived from an earlier view
		// of this same fragment instance.
		boolean isPartialUpdate = mMsgData.isLoaded();
		boolean updated = mMsgData.checkLoadData(getBabyId(), getReplyToId());
		// Registered once per view and unregistered in onDestroyView, so the registrations stay
		// balanced when the view is rebuilt.
		mMsgData.registerObserver();
		mMessageTopic.onViewCreated(view, isPartialUpdate, updated);
		mMessageBox.onViewCreated(view, isPartialUpdate, updated);
		mInputBox.onViewCreated(view, isPartialUpdate, updated);
		// Managers start with the input hidden; it appears only after they choose edit in the
		// review menu and hides again after a successful confirm.
		if (isUnitManager()){
			mInputBox.setVerifiedLayer();
			hideInput();
		}else {
			mInputBox.setButtonLayer();
			showInput();
		}
		showAuditTip();
	}

	/**
	 * Replaces the left bar with back and audit-communicate buttons; the latter closes this screen
	 * and opens the plain ChatFragment with the same three arguments.
	 */
	protected void showAuditCommunicateBar(){
		super.restoreBarLeft();
		super.setLeftLLView(R.layout.actionbar_audit_communicate);
		super.getLeftLLView().findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popSelfFragment();
			}
		});
		super.getLeftLLView().findViewById(R.id.audit_communicate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popSelfFragment();
				pushZFragment(ChatFragment.newInstance(getBabyId(), getReplyToId(), getEnableTopmost()));
			}
		});
	}

	protected void showAuditTip(){
		Toast.makeText(requireContext(), R.string.interlocution_audit_tip, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDestroyView() {
		// Helpers release their views before the observer is unregistered and before super tears
		// down the view.
		mMessageTopic.onDestroyView();
		mMessageBox.onDestroyView();
		mInputBox.onDestroyView();
		mMsgData.unRegisterObserver();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The data is cleared and its delegate detached before the fields are nulled, so the data
		// object keeps no reference to the destroyed message box.
		mMsgData.clear();
		mMsgData.setDelegate(null);
		mMessageTopic.onDestroy();
		mMessageBox.onDestroy();
		mInputBox.onDestroy();
		mMsgData = null;
		mMessageTopic = null;
		mMessageBox = null;
		mInputBox = null;
		ChatMessageImageViewer.hideImageViewer(false);
		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {
		// An open image viewer takes the back press first; otherwise the input manager decides
		// whether back is consumed.
		if (ChatMessageImageViewer.isShowing()) {
			ChatMessageImageViewer.hideImageViewer(true);
			return true;
		}
		return mInputBox.getInputManager().onBackPressed();
	}

	@Override
	public int getMaxPhotosCount() {
		return 1;
	}

	@Override
	public void onImeStateChanged(boolean shown) {
		mMessageBox.onImeStateChanged(shown);
	}
	public void hideInput(){
		mInputBox.getInputView().setVisibility(View.GONE);
	}

	public void showInput(){
		mInputBox.getInputView().setVisibility(View.VISIBLE);
	}
	/**
	 * Shows nothing in guardian-care mode. Managers get the full menu with Done enabled; other
	 * users get a menu without Done, and only for messages whose user id equals their own.
	 */
	public void showReviewAlert(View view, VerifiedChatData data) {
		if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
			if (isUnitManager()) {
				popReviewMenu(view, data, true);
			} else {
				if (data.getUser() == Network.getInstance().getUserId()) {
					popReviewMenu(view, data, false);
				}
			}
		}
	}

	protected boolean isUnitManager(){
		return AppRouter.get().service(ToddlerCareService.class).isUnitManager();
	}

	/**
	 * editable false hides Done and its divider, and Edit stays visible only for MIME_PLAN_TEXT
	 * messages; each item dismisses the popup before acting.
	 */
	protected void popReviewMenu(View v, final VerifiedChatData data, boolean editable){
		View viewMenu = getLayoutInflater().inflate(R.layout.layout_pop_review_interlocution, null);
		TextView doneTxv = (TextView)viewMenu.findViewById(R.id.tv_review_done);
		TextView editTxv = (TextView)viewMenu.findViewById(R.id.tv_review_edit);
		TextView deleteTxv = (TextView)viewMenu.findViewById(R.id.tv_review_delete);
		View divider1 = viewMenu.findViewById(R.id.divider_1);
		View divider2 = viewMenu.findViewById(R.id.divider_2);
		if (!editable){
			doneTxv.setVisibility(View.GONE);
			divider1.setVisibility(View.GONE);
		}
		if(!data.getMime().equalsIgnoreCase(Mime.MIME_PLAN_TEXT.getMimeType())){
			editTxv.setVisibility(View.GONE);
			divider2.setVisibility(View.GONE);
		}
		final PopupWindow popupWindow = new PopupWindow(viewMenu, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		WidgetUtility.dp2px(getActivity(), 20.0f);
		WidgetUtility.dp2px(getActivity(), 64.0f);
		popupWindow.showAsDropDown(v, 0, 0, Gravity.TOP | Gravity.RIGHT);
		editTxv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// A manager's edit loads the message into re-edit mode, so a send confirms it;
				// anyone else only copies the text, so a send posts a new message.
				if (isUnitManager()) {
					changeInputWithMessage(data);
					showInput();
				}else {
					copyVerifiedMessageToInput(data);
				}
			}
		});
		deleteTxv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				deleteVerifiedMessage(data);
			}
		});
		doneTxv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				confirmVerifiedMessage(data);
			}
		});

	}

	public void changeInputWithMessage(VerifiedChatData mCurrentMessage){
		mInputBox.resetUnitReEditMessage(mCurrentMessage);
	}

	protected void copyVerifiedMessageToInput(VerifiedChatData data){
		mInputBox.resetInputText(data.getContent());
	}

	protected void deleteVerifiedMessage(VerifiedChatData data){
		// The dialog is keyed by the delete tag, so only onVerifiedMessageDelete hides it.
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_DELETE_MESSAGE, true, 300L);
		mMsgData.deleteMessage(data);
	}

	protected void confirmVerifiedMessage(VerifiedChatData data){
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_CONFIRM_MESSAGE, true, 300L);
		mMsgData.confirmMessage(data);
	}

	/**
	 * Called by the input box in re-edit mode with the content already replaced; it shares the
	 * confirm tag, so onVerifiedMessageConfirm handles its result.
	 */
	protected void confirmEditMessage(VerifiedChatData data){
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_CONFIRM_MESSAGE, true, 300L);
		mMsgData.confirmWithEditMessage(data);
	}

	/**
	 * UI work is deferred by runOnResume until the fragment is resumed. Success on a MIME_TXT
	 * message clears the editor. errCode -6 selects the busy message, and any other nonzero code,
	 * such as -3, selects event_send_fail_tips.
	 */
	public void onResponseVerified(final ReplyVerified rv, final int errCode) {
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), TAG_VERIFIED_CHAT_SENDING_MESSAGE);
				if (errCode == 0) {
					toast(getString(R.string.send_success));
					if (rv.data.mime.equalsIgnoreCase(Mime.MIME_TXT.getMimeType())){
						//clear history edit data
						mInputBox.onSendMessageSuccess();
					}
				} else {
					int errorString = R.string.event_send_fail_tips;
					if (errCode == -6) {
						errorString = R.string.send_failure_system_busy;
					}
					showAlert(getString(errorString));
				}
			}
		});
	}

	/**
	 * Codes below -10 select the network message, so -11 gives delete_fail_network while -6 gives
	 * the generic delete_fail.
	 */
	public void onVerifiedMessageDelete(ReplyVerified rv, final int errCode) {
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), TAG_VERIFIED_CHAT_DELETE_MESSAGE);
				if (errCode == 0) {
					toast(getString(R.string.delete_success));
				} else {
					int errorString = R.string.delete_fail;
					if (errCode < -10) {
						errorString = R.string.delete_fail_network;
					}
					showAlert(getString(errorString));
				}
			}
		});
	}

	/**
	 * Success on a MIME_TXT message calls onConfirmMessage, which leaves re-edit mode only if one
	 * is active. Codes below -10, such as -11, select the busy message; others, such as -6, select
	 * operation_failure.
	 */
	public void onVerifiedMessageConfirm(final ReplyVerified rv, final int errCode) {
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), TAG_VERIFIED_CHAT_CONFIRM_MESSAGE);
				if (errCode == 0) {
					toast(getString(R.string.operation_success));
					if (rv.data.mime.equalsIgnoreCase(Mime.MIME_TXT.getMimeType())){
						mInputBox.onConfirmMessage();
					}
				} else {
					int errorString = R.string.operation_failure;
					if (errCode < -10) {
						errorString = R.string.send_failure_system_busy;
					}
					showAlert(getString(errorString));
				}
			}
		});
	}

	/**
	 * Both dialog buttons close this screen, because the thread no longer exists.
	 */
	public void onTopicDeleted() {
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				showTopicDeletedAlert();
			}
		});
	}

	private void showTopicDeletedAlert() {
		ZDialogFragment.ZAlertDialogFragment dialog = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.chat_alert_topic_deleted, new ZDialogFragment.OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
				popSelfFragment();
			}

			@Override
			public void doNegativeClick() {
				popSelfFragment();
			}
		});
		dialog.show(getFragmentManager(), "topic_deleted_alert");
	}

	@Override
	public void onPhotoCropped(final Uri photoFile) {
		// A null result is ignored; otherwise the additional panel is hidden before the image is
		// sent.
		if (photoFile == null) return;
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				mInputBox.getInputManager().showHideAdditional(false, true);
				sendImage(photoFile);
			}
		});
	}

	@Override
	public void onPhotoCropped(final Uri[] photoFiles) {
		// A null or empty array is ignored; each Uri goes through sendImage, so each one gets its
		// own login check and progress dialog.
		if (photoFiles == null || photoFiles.length == 0)
			return;
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				if (photoFiles.length > getMaxPhotosCount()) {
					showAlertPhotosNumberLimited();
				}
				ChatInputManager manager = mInputBox.getInputManager();
				manager.showHideAdditional(false, true);
				for (Uri photo : photoFiles) {
					sendImage(photo);
				}
			}
		});
	}

	@Override
	public boolean sendMessage(String content) {
		// Not being logged in returns false before any dialog is shown; otherwise the sending-tag
		// dialog stays until onResponseVerified hides it.
		if (!Network.getInstance().isLoginOK()) {
			return false;
		}
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_SENDING_MESSAGE, true, 300L);
		mMsgData.sendMessage(content);
		return true;
	}

	@Override
	public boolean sendImage(Uri file) {
		if (!Network.getInstance().isLoginOK()) {
			return false;
		}
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_SENDING_MESSAGE, true, 300L);
		// The data layer receives the Uri as a string.
		mMsgData.sendImage(file.toString());
		return true;
	}

	@Override
	public boolean sendImageUrl(String url) {
		if (!Network.getInstance().isLoginOK()) {
			return false;
		}
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_VERIFIED_CHAT_SENDING_MESSAGE, true, 300L);
		mMsgData.sendImageUrl(url);
		return true;
	}

	@Override
	public boolean sendEmojiUrl(String url) {
		// Emoji are sent exactly as image URLs, through the same login check and sending tag.
		return sendImageUrl(url);
	}

}
