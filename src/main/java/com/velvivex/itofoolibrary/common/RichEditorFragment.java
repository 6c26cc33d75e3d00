/*
 * Shows a rich-text editor screen whose title, starting HTML, placeholder and editability come
 * from the fragment arguments. onViewCreated reads those arguments and wires a RichEditorHelper to
 * the editor view and its menu. When the screen is editable it also adds a Save button whose
 * enabled state follows the editor's text changes. save checks the plain-text length, hands the
 * HTML to the target fragment if it implements OnEditorRichTextListener, and then pops this
 * fragment. Callers build it with newInstance, passing the fragment that should receive the
 * result.
 */
package com.velvivex.itofoolibrary.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.helper.RichEditorHelper;
import jp.wasabeef.richeditor.RichEditor;

public class RichEditorFragment extends ZFragment {

    private RichEditor mRichEditor;
    private RichEditorHelper mRichEditorHelper;

    /**
     * The given bundle becomes the arguments as it is, so it must not be null, because
     * onViewCreated calls methods on getArguments() directly.
     */
    public static RichEditorFragment newInstance(Bundle bundle, Fragment target) {
        RichEditorFragment richEditorFragment = new RichEditorFragment();
        Bundle args = bundle;
        richEditorFragment.setArguments(args);
        // The target set here is read back in save to deliver the edited HTML; the request code 0
        // is not checked anywhere in this class.
        richEditorFragment.setTargetFragment(target, 0);
        return richEditorFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout parameters from the container are applied to
        // the root view.
        View view = inflater.inflate(R.layout.fragment_richeditor, null);
        return view;
    }

    /**
     * Argument keys read in onViewCreated; missing text keys default to empty strings, and a
     * missing editable key means read-only.
     */
    public static final String ARGS_KEY_TITLE = "title";
    public static final String ARGS_KEY_RICHCONTENT = "richcontent";
    public static final String ARGS_KEY_PLACEHOLDER = "placeholder";
    public static final String ARGS_KEY_EDITABLE = "editable";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackButton();
        setCustomTitle(getArguments().getString(ARGS_KEY_TITLE, ""));

        String richContent = getArguments().getString(ARGS_KEY_RICHCONTENT, "");
        String placeholder = getArguments().getString(ARGS_KEY_PLACEHOLDER, "");
        final boolean editable = getArguments().getBoolean(ARGS_KEY_EDITABLE, false);

        // The Save button exists only in editable mode; it starts enabled only when the starting
        // content is non-empty, so an empty content keeps it disabled until the user types.
        if(editable) {
            setRightTextButton(R.string.save, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
            enableRightTextButton(!TextUtils.isEmpty(richContent));
        }

        mRichEditor = (RichEditor) view.findViewById(R.id.richeditor);
        mRichEditorHelper = new RichEditorHelper();
        View menuView = view.findViewById(R.id.richeditor_menu);
        // The listener is attached after setHtml, so the initial Save state comes from the
        // richContent check above rather than from a text change event.
        mRichEditorHelper.init(getActivity(), mRichEditor, menuView, editable)
                         .setPlaceholder(placeholder)
                         .setHtml(richContent)
                         .setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
                             @Override
                             public void onTextChange(String text) {
                                 Log.d("BaseFragment-LifeCycle", "RichEditorFragment.onTextChange text = " + text);
                                 // Save is enabled only when editable and the HTML has something
                                 // left after removing "&nbsp;", spaces and "<br>"; "<br>&nbsp; "
                                 // alone keeps it disabled.
                                 enableRightTextButton(editable && !TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.replace("&nbsp;", "").replace(" ", "").replace("<br>", "")));
                             }
                         });

        // Focus and the soft keyboard are requested only when editing is allowed, so read-only
        // screens open without a keyboard.
        if(editable) {
            mRichEditor.focusEditor();
            mRichEditor.queryState();
            showSoftInput(mRichEditor);
        }
    }

    /**
     * The limit applies to the plain text with all whitespace removed, while the saved result is
     * the HTML: 2001 such characters shows the alert and keeps the screen open, and exactly 2000
     * saves.
     */
    private void save() {
        if(getTextLength(mRichEditorHelper.getText()) > 2000) {
            ZDialogFragment.showAlert(this, R.string.event_richtext_length_outrange, "text_length_outrange_alert");
            return;
        }

        // If the target does not implement the listener, the HTML is dropped but the fragment is
        // still popped.
        Fragment target = getTargetFragment();
        if(target instanceof OnEditorRichTextListener) {
            OnEditorRichTextListener listener = (OnEditorRichTextListener)target;
            listener.onEditorRichText(mRichEditorHelper.getHtml());
        }
        popSelfFragment();
    }

    /**
     * The "\s*" alternative matches any run of whitespace, including tabs, CR and LF, so all of it
     * is removed; for example "a b\n c" becomes "abc" with length 3, and null or all-whitespace
     * text gives 0.
     */
    private int getTextLength(String richText) {
        if(richText != null) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(richText);
            richText = m.replaceAll("");
        }
        return TextUtils.isEmpty(richText) ? 0 : richText.length();
    }

    /**
     * Implemented by the target fragment to receive the edited HTML when Save is tapped.
     */
    public interface OnEditorRichTextListener {
        public void onEditorRichText(String richText);
    }
}
