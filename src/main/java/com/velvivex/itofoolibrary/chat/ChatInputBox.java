/*
 * Controller for a chat input bar, tied to a ChatIMEFragment through IMEModel, that binds the
 * bar's views, routes its buttons to a ChatInputManager and sends typed text back to the fragment.
 * onViewCreated looks up the views and attaches listeners. The additional and emotion buttons ask
 * the manager to show their panel, and the manager calls back into the enter and leave methods
 * here, which build each panel lazily inside the animate view and toggle its visibility. Text is
 * sent only when it holds a character other than space or newline, and the editor is cleared only
 * when the fragment accepts it.
 */
package com.velvivex.itofoolibrary.chat;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.TextUtility;

public class ChatInputBox extends IMEModel<ChatIMEFragment> {

	protected View mView;
	protected EditText mEditor;
	protected ImageButton mInputAdditional;    // gallery、camera
	protected ImageButton mInputEmotion;
	protected ImageButton mInputSendMsg;
	protected LinearLayout mAnimateView;

	protected InputAdditionalView mInputAdditionalView;
	protected InputEmotionView mInputEmotionView;

	protected ChatInputManager mInputManager;

	public ChatInputBox(ChatIMEFragment reference) {
		super(reference);
		// The manager registers an IME state observer on the fragment here, so onDestroy must run
		// to unregister it.
		mInputManager = new ChatInputManager(this);
	}

	@Override
	public void onViewCreated(View view, boolean savedInstanceState, boolean globalInitialized) {
		mView = view.findViewById(R.id.input_box);
		mEditor = (EditText) mView.findViewById(R.id.edit);
		mInputAdditional = (ImageButton) mView.findViewById(R.id.button_additional);
		mInputEmotion = (ImageButton) mView.findViewById(R.id.button_emotion);
		mInputSendMsg = (ImageButton) mView.findViewById(R.id.send);
		mAnimateView = (LinearLayout) mView.findViewById(R.id.animateView);

		mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
			}
		});
		mEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				return false;
			}
		});
		// Returns false so the touch still reaches the editor and it can take focus; the auth
		// dialog is shown alongside rather than blocking input.
		mEditor.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
					if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
						AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getReference().getActivity());
					}
				}

				return false;
			}
		});

		// 編輯文字大小設定
		TextUtility.applyTextSizeSetting(mEditor);

		mInputAdditional.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same gate as the emotion and send buttons: outside guardian-care mode, an
				// expired auth shows the community auth dialog and the click stops there.
				if (BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
					if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
						AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getReference().getActivity());

						return;
					}
				}

				mInputManager.showHideAdditional(true, true);
			}
		});

		mInputEmotion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
					if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
						AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getReference().getActivity());

						return;
					}
				}

				mInputManager.showHideEmotion(true, true);
			}
		});

		mInputSendMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks are ignored while the send button is disabled.
				if (mInputSendMsg.isEnabled() == false) {
					return;
				}

				if (BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
					if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
						AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getReference().getActivity());

						return;
					}
				}

				sendMessageInternal();
			}
		});

		mAnimateView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
				Log.d("ChatInputBox", "animateView onLayoutChange width = " + (i2 - i) + ", height = " + (i3 - i1));
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Hides both panels and the keyboard before the references below are dropped, because
		// hiding goes through leaveAdditionalMode and leaveEmotionMode, which use the panel views.
		mInputManager.hideAllInputs(false);

		mView = null;
		mEditor = null;
		// Dropping the panels makes the next enterAdditionalMode or enterEmotionMode build fresh
		// ones inside the new view's animate view.
		mInputAdditionalView = null;
		mInputEmotionView = null;
	}

	@Override
	public void onDestroy() {
		mInputManager.onDestroy();
	}

	public ChatInputManager getInputManager() {
		return mInputManager;
	}

	public View getInputView() {
		return mView;
	}

	public EditText getEditor() {
		return mEditor;
	}

	public ImageButton getSendButton() {
		return mInputSendMsg;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	public LinearLayout getAnimateView() {
		return mAnimateView;
	}

	public void enterAdditionalMode() {
		// The panel is built and added to the animate view once per view lifetime; later calls
		// only make it visible again.
		if (mInputAdditionalView == null) {
			mInputAdditionalView = new InputAdditionalView(this);
			getAnimateView().addView(mInputAdditionalView.getView());
		}

		mInputAdditionalView.getView().setVisibility(View.VISIBLE);
	}

	public void leaveAdditionalMode() {
		// There is nothing to hide if the panel has never been shown.
		if (mInputAdditionalView == null) {
			return;
		}

		mInputAdditionalView.getView().setVisibility(View.GONE);
	}

	public void enterEmotionMode() {
		if (mInputEmotionView == null) {
			mInputEmotionView = new InputEmotionView(this);
			getAnimateView().addView(mInputEmotionView.getView());
		}

		mInputEmotionView.getView().setVisibility(View.VISIBLE);
	}

	public void leaveEmotionMode() {
		if (mInputEmotionView == null) {
			return;
		}

		mInputEmotionView.getView().setVisibility(View.GONE);
	}

	public void sendMessageInternal(){
		String content = mEditor.getText().toString();
		// For example, "  \n" is whitespace only and is not sent, while "\t" counts as content and
		// is sent.
		if (!TextUtils.isEmpty(content) && !isWhitespaceString(content)) {
			// When the fragment refuses the message, the text stays in the editor.
			if (!getReference().sendMessage(content)) {
				return;
			}
			int currentLines = mEditor.getLineCount();
			// Reached only after an accepted send: the editor is emptied, then the fragment's
			// clearText is called.
			mEditor.setText("");
			getReference().clearText();
		}
	}

	public void sendEmojiUrl(String url) {
		// Null or empty urls are dropped without reaching the fragment.
		if(TextUtils.isEmpty(url)) {
			return;
		}

		getReference().sendEmojiUrl(url);
	}

	public static boolean isWhitespaceString(CharSequence s) {
		// An empty sequence has no characters to test, so it counts as whitespace.
		for (int i = 0; i < s.length(); i++) {
			if (!isWhitespaceCharacter(s.charAt(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Is this character a whitespace character suitable for trimming. Currently interpreted as ASCII
	 * 32 (space) and 10 (newline).
	 *
	 * @param c The character.
	 * @return Whether or not the character is a whitespace character.
	 */
	public static boolean isWhitespaceCharacter(char c) {
		return c == ' ' || c == '\n';
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////


	public interface IInterfaceSendMessage {
		/**
		 * The return value decides whether ChatInputBox clears the editor after sending.
		 */
		boolean sendMessage(String message);

		public boolean sendImageUrl(String imageUrl);

		boolean sendEmojiUrl(String emojiUrl);

		public boolean sendImage(Uri imageUrl);

		void clearText();
	}

	public interface IInterfacePicture {
		void picture();
	}

	public interface IInterfaceTakePhoto {
		void takePhoto();
	}
}
