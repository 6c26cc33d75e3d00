package com.velvivex.itofoolibrary.chat;

/**
 * One input panel of the chat (keyboard, emotions, additional actions); the base makes sure only
 * one of them shows at a time.
 */
public abstract class ChatInput {

    public interface ChatInputBase {
        boolean showHideInternal(ChatInput input, boolean show, boolean animScroll);

        String getInputStateKey(ChatInput input);

        void beginUpdate();

        void endUpdate();

        void handleOnShow(ChatInput input);
    }

    protected boolean mShowing;
    protected final ChatInputBase mChatInputBase;

    public ChatInput(ChatInputBase base, boolean isShowing) {
        mChatInputBase = base;
        mShowing = isShowing;
    }

    public abstract boolean show(boolean animScroll);

    public abstract boolean hide(boolean animScroll);

    /**
     * A showing panel closes on back and consumes the press.
     */
    public boolean onBackPressed() {
        if (mShowing) {
            mChatInputBase.showHideInternal(this, false, true);
            return true;
        }
        return false;
    }

    /**
     * Records the new state; a panel that appears makes the base hide the others.
     */
    public void onVisibilityChanged(boolean visible) {
        if (mShowing != visible) {
            mShowing = visible;
            if (visible) {
                mChatInputBase.handleOnShow(this);
            }
        }
    }
}
