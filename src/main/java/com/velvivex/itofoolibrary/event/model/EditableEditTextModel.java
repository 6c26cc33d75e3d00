/*
 * A fragment that shows one text two ways: an EditText when editable, and a read-only layer with a
 * linkified TextView otherwise. Typing goes through textWatcher into modifyText, which stores
 * textContent and notifies a parent implementing IEditableEditTextCallback. flush writes
 * textContent into both views. The setters act directly on the views, so they need onViewCreated
 * to have run.
 */
package com.velvivex.itofoolibrary.event.model;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.util.TextUtility;

public class EditableEditTextModel extends BaseFragment {

    public interface IEditableEditTextCallback {
        void onTextChanged(String text);
    }

    public FrameLayout editableFrameLayer;
    public LinearLayout readOnlyLayer;
    public EditText editText;
    public TextView textView;
    public TextView doubleTapTip;
    public String textContent;
    public boolean editable;

    /**
     * This fires on programmatic setText as well as on typing, so flush also reaches modifyText
     * and the parent callback.
     */
    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Using onTextChanged keeps textContent equal to the full text after every change.
            modifyText(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public EditableEditTextModel() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_model_editable_edittext, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editableFrameLayer = (FrameLayout) view.findViewById(R.id.editableFrameLayer);
        editText = (EditText) editableFrameLayer.findViewById(R.id.editText);
        readOnlyLayer = (LinearLayout) editableFrameLayer.findViewById(R.id.readOnlyLayer);
        textView = (TextView) editableFrameLayer.findViewById(R.id.textView);
        doubleTapTip = (TextView) editableFrameLayer.findViewById(R.id.doubleTapTip);

        TextUtility.applyTextSizeSetting(editText);
        TextUtility.applyTextSizeSetting(textView);

        editText.addTextChangedListener(textWatcher);
        // Web, email, phone and map addresses are turned into links in both views, with
        // TextUtility's movement method handling taps on them.
        editText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        editText.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance());

        textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        textView.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance());
        textView.setOnClickListener(new TextUtility.DoubleClickListener(textView, 0));
    }

    @Override
    public void onDestroyView() {
        // This pairs with addTextChangedListener in onViewCreated; a recreated view adds the same
        // watcher to its new EditText.
        editText.removeTextChangedListener(textWatcher);
        super.onDestroyView();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Exactly one of editText and readOnlyLayer is visible at a time.
        editText.setVisibility(editable ? View.VISIBLE : View.GONE);
        readOnlyLayer.setVisibility(editable ? View.GONE : View.VISIBLE);
    }

    public void setMaxLines(int maxLines) {
        editText.setMaxLines(maxLines);
        textView.setMaxLines(maxLines);
    }

    public void setMinLines(int minLines) {
        editText.setMinLines(minLines);
        textView.setMinLines(minLines);
    }

    /**
     * The hint goes to both views, so an empty read-only text shows it too.
     */
    public void setHit(int resId) {
        editText.setHint(resId);
        textView.setHint(resId);
    }

    /**
     * Because setText triggers the watcher, a null textContent becomes "": setText(null) shows
     * empty text, and onTextChanged stores "".
     */
    public void flush() {
        editText.setText(textContent);
        textView.setText(textContent);
    }

    public void applyTextViewInScrollViewStyle() {
        EventBaseFragment.applyTextViewInScrollViewStyle(editText);
        EventBaseFragment.applyTextViewInScrollViewStyle(textView);
    }


    /**
     * Can also be called directly to set the text and notify the parent without touching the
     * views.
     */
    public void modifyText(String text) {
        textContent = text;
        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof IEditableEditTextCallback) {
            ((IEditableEditTextCallback)fragment).onTextChanged(text);
        }
    }

}
