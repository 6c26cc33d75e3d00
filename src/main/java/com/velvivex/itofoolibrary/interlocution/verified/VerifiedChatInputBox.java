/*
 * Extends the chat input box with a button layer and a verified layer that names the author of a
 * message a unit manager is re-editing. A non-null mCurrentMessage means re-edit mode, in which
 * sending writes the editor text into that message and confirms it through the fragment instead of
 * posting new text. resetUnitReEditMessage enters the mode, and onConfirmMessage leaves it after a
 * successful confirm.
 */
package com.velvivex.itofoolibrary.interlocution.verified;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatInputBox;
import com.velvivex.itofoolibrary.util.BabyUtility;

public class VerifiedChatInputBox extends ChatInputBox {

    LinearLayout mInputButtonLayer;
    LinearLayout mInputVerifiedLayer;
    TextView mTextVerified;
    /**
     * Non-null only between resetUnitReEditMessage and a later onConfirmMessage.
     */
    VerifiedChatData mCurrentMessage;

    public VerifiedChatInputBox(VerifiedChatFragment owningFragment) {
        super(owningFragment);
    }

    VerifiedChatFragment getFragment() {
        return (VerifiedChatFragment) getReference();
    }

    @Override
    public void onViewCreated(View view, boolean updated, boolean partialUpdate) {
        super.onViewCreated(view, updated, partialUpdate);
        mInputButtonLayer = (LinearLayout) view.findViewById(R.id.input_box_button_layer);
        mInputVerifiedLayer = (LinearLayout) view.findViewById(R.id.input_box_verified_layer);
        mTextVerified = (TextView) mInputVerifiedLayer.findViewById(R.id.tv_verified_name);
    }

    public void setVerifiedLayer() {
        mInputButtonLayer.setVisibility(View.INVISIBLE);
        mInputVerifiedLayer.setVisibility(View.INVISIBLE);
    }

    public void setButtonLayer() {
        mInputButtonLayer.setVisibility(View.VISIBLE);
        mInputVerifiedLayer.setVisibility(View.INVISIBLE);
    }



    @Override
    public void sendMessageInternal() {
        String msg = mEditor.getText().toString();
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (isWhitespaceString(msg)) {
            return;
        }
        if (mCurrentMessage != null) {
            mCurrentMessage.mData.data.content = msg;
            getFragment().confirmEditMessage(mCurrentMessage);
        } else {
            getReference().sendMessage(msg);
        }
    }

    /**
     * Clears the editor and lets the fragment clear its own text state.
     */
    public void onSendMessageSuccess(){
        mEditor.getLineCount();
        mEditor.setText("");
        getReference().clearText();
    }

    public void onConfirmMessage(){
        // This only acts in re-edit mode: it clears the editor and author name, hides the input
        // and leaves the mode, so the next send posts new text.
        if (mCurrentMessage != null){
            onSendMessageSuccess();
            mTextVerified.setText("");
            getFragment().hideInput();
            mCurrentMessage = null;
        }
    }

    /**
     * Stores the message and shows its author as a relationship name in the verified layer. It
     * also loads the message's current content into the editor for changes.
     */
    public void resetUnitReEditMessage(VerifiedChatData mCurrentMessage){
        this.mCurrentMessage = mCurrentMessage;
        String verifiedName = BabyUtility.getRelationShipNotNull(getReference().requireContext(), mCurrentMessage.getUser(),
                mCurrentMessage.getRelationship(), mCurrentMessage.getIdentity());
        mTextVerified.setText(verifiedName);
        mInputVerifiedLayer.setVisibility(View.VISIBLE);
        mEditor.setText(mCurrentMessage.getContent());
    }

    /**
     * Changes only the editor text and leaves mCurrentMessage as it is.
     */
    public void resetInputText(String message){
        mEditor.setText(message);
    }

}
