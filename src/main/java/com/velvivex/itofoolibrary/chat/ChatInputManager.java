/*
 * Keeps three mutually exclusive chat inputs, the additional panel, the emotion panel and the soft
 * keyboard, as ChatInput objects and switches them for the input box. showHideInternal is the
 * single switch: it skips inputs already in the requested state, otherwise calls the input's show
 * or hide and reports the change. handleOnShow hides every input except the given one. Keyboard
 * changes reported by the fragment's IME observer are posted to a handler, then passed to the
 * keyboard input and the fragment. The constructor registers that observer, so onDestroy must be
 * called to remove it.
 */
package com.velvivex.itofoolibrary.chat;

import android.content.Context;
import android.os.Handler;
import android.widget.EditText;

public class ChatInputManager implements ChatInput.ChatInputBase {
	/**
	 * Created with the no-argument Handler constructor, so it posts to the looper of the thread
	 * that builds the manager.
	 */
	private final Handler mImeStateHandler;

	private final ChatInputBox mInputBox;
	private ChatInput mImeInput;
	private ChatAdditionalInput mAdditionalInput;
	private ChatEmotionInput mEmotionInput;
	private ChatInput[] mInputs;

	// IME state changes are posted to the handler before being applied
	private final ImeUtil.ImeStateObserver mImeStateObserver = new ImeUtil.ImeStateObserver() {
		@Override
		public void onImeStateChanged(final boolean shown) {
			mImeStateHandler.post(new Runnable() {
				@Override
				public void run() {
					// The posted runnable can run after the fragment's view is gone; in that case
					// the change is dropped.
					if (mInputBox.getReference().getView() == null) {
						return;
					}
					mImeInput.onVisibilityChanged(shown);
					mInputBox.getReference().onImeStateChanged(shown);
				}
			});
		}
	};

	public ChatInputManager(ChatInputBox inputBox) {
		mInputBox = inputBox;
		mImeStateHandler = new Handler();
		inputBox.getReference().registerImeStateObserver(mImeStateObserver);

		mAdditionalInput = new ChatAdditionalInput(this);
		mEmotionInput = new ChatEmotionInput(this);
		// The keyboard starts with the fragment's current IME state, so its showing flag matches
		// the screen.
		mImeInput = new ChatImeKeyboard(this, inputBox.getReference().isImeOpen());
		// Array order fixes the order used by onBackPressed, handleOnShow and hideAllInputs:
		// additional, emotion, then keyboard.
		mInputs = new ChatInput[] {mAdditionalInput, mEmotionInput, mImeInput};
	}

	public void onDestroyView() {
		hideAllInputs(false);
	}

	public void onDestroy() {
		mInputBox.getReference().unregisterImeStateObserver(mImeStateObserver);
	}

	public Context getContext() {
		return mInputBox.getReference().getActionBarBaseActivity();
	}

	public EditText getComposeEditText() {
		return mInputBox.getEditor();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void beginUpdate() {

	}

	@Override
	public boolean showHideInternal(final ChatInput input, final boolean show, boolean animScroll) {
		// Returns false with no side effects when nothing changes, for example a second
		// showHideAdditional(true, ...) while the panel is open; otherwise it returns true even if
		// show or hide failed.
		if (input.mShowing == show) {
			return false;
		}

		beginUpdate();
		// onVisibilityChanged runs only after a successful show or hide; every subclass here
		// always returns true.
		boolean success = show ? input.show(animScroll) : input.hide(animScroll);
		if (success) {
			input.onVisibilityChanged(show);
		}
		endUpdate();

		return true;
	}

	@Override
	public void endUpdate() {

	}

	@Override
	public String getInputStateKey(ChatInput input) {
		// Gives one key per input class: its canonical class name followed by "_savedstate_".
		return input.getClass().getCanonicalName() + "_savedstate_";
	}

	public boolean onBackPressed() {
		for (int i = 0; i < mInputs.length; i++) {
			// The first input that consumes the back press stops the loop.
			if (mInputs[i].onBackPressed()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void handleOnShow(ChatInput input) {//取代其他輸入盤的狀態
		beginUpdate();
		for (int i = 0; i < mInputs.length; i++) {
			ChatInput tmp = mInputs[i];
			if (tmp != input) {
				// The other inputs are hidden without animation.
				showHideInternal(tmp, false, false);
			}
		}
		endUpdate();
	}

	public void showHideAdditional(boolean show, boolean animScroll) {
		showHideInternal(mAdditionalInput, show, animScroll);
	}

	public void showHideEmotion(boolean show, boolean animScroll) {
		showHideInternal(mEmotionInput, show, animScroll);
	}

	public void showHideImeKeyboard(boolean show, boolean animScroll) {
		showHideInternal(mImeInput, show, animScroll);
	}

	public void hideAllInputs(boolean animScroll) {
		beginUpdate();
		for (int i = 0; i < mInputs.length; i++) {
			ChatInput tmp = mInputs[i];
			showHideInternal(tmp, false, animScroll);
		}
		endUpdate();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private class ChatImeKeyboard extends ChatInput {
		public ChatImeKeyboard(ChatInputBase base, boolean showing) {
			super(base, showing);
		}

		@Override
		public boolean show(boolean animScroll) {
			// Reports success at once; the actual keyboard state arrives later through the IME
			// observer.
			ImeUtil.get().showImeKeyboard(getContext(), getComposeEditText());
			return true;
		}

		@Override
		public boolean hide(boolean animScroll) {
			ImeUtil.get().hideImeKeyboard(getContext(), getComposeEditText());
			return true;
		}
	}

	private class ChatAdditionalInput extends ChatInput {
		public ChatAdditionalInput(ChatInputBase base) {
			super(base, false);
		}

		@Override
		public boolean show(boolean animScroll) {
			mInputBox.enterAdditionalMode();
			return true;
		}

		@Override
		public boolean hide(boolean animScroll) {
			mInputBox.leaveAdditionalMode();
			return true;
		}
	}

	private class ChatEmotionInput extends ChatInput {
		public ChatEmotionInput(ChatInputBase base) {
			super(base, false);
		}

		@Override
		public boolean show(boolean animScroll) {
			mInputBox.enterEmotionMode();
			return true;
		}

		@Override
		public boolean hide(boolean animScroll) {;
			mInputBox.leaveEmotionMode();
			return true;
		}
	}
}
