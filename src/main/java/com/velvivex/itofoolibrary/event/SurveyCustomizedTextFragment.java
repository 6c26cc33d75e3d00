/*
 * Shows one text in a scrolling EditText built in code rather than from a layout. newInstance puts
 * the text and the editable flag into the arguments and records the target fragment. onViewCreated
 * reads them back and fills the field. Then it either adds a save button, which passes the text to
 * the target and closes the page, or makes the field read-only.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.WidgetUtility;

/**
 * Full page for the text of one alternative of a customized survey. Read-only unless editable; an
 * editable page has a save button that hands the text to the target fragment when it is a
 * ZDialogFragment.OnTextDialogButtonClickListener.
 */
public class SurveyCustomizedTextFragment extends ZFragment {

    private static final String KEY_TEXT = "text";
    private static final String KEY_EDITABLE = "editable";

    private EditText mEditText;

    public static SurveyCustomizedTextFragment newInstance(String text, boolean editable, Fragment target) {
        Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        args.putBoolean(KEY_EDITABLE, editable);
        SurveyCustomizedTextFragment f = new SurveyCustomizedTextFragment();
        f.setArguments(args);
        // A null target is allowed; save then only closes the page.
        if (target != null) {
            f.setTargetFragment(target, 0);
        }
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = WidgetUtility.dp2px(inflater.getContext(), 16);
        ScrollView scrollView = new ScrollView(inflater.getContext());
        mEditText = new EditText(inflater.getContext());
        mEditText.setPadding(padding, padding, padding, padding);
        // Colour 0 is fully transparent, which removes the EditText's default underline
        // background.
        mEditText.setBackgroundColor(0);
        scrollView.addView(mEditText, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // A missing flag reads as false, so the page is read-only.
        boolean editable = args.getBoolean(KEY_EDITABLE, false);

        setBackButton();
        setCustomTitle(R.string.event_survey);
        mEditText.setText(args.getString(KEY_TEXT));
        TextUtility.applyTextSizeSetting(mEditText);
        if (editable) {
            setRightTextButton(R.string.save, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment target = getTargetFragment();
                    // Any other target, or none, gets nothing, but the page still closes below.
                    if (target instanceof ZDialogFragment.OnTextDialogButtonClickListener) {
                        ((ZDialogFragment.OnTextDialogButtonClickListener) target).doPositiveClick(mEditText.getText().toString());
                    }
                    popSelfFragment();
                }
            });
            enableRightTextButton(true);
        } else {
            // The non-editable branch adds no save button, so the right button keeps whatever
            // state the base class gives it.
            EventBaseFragment.applyEditTextReadOnly(mEditText, 0);
        }
    }
}
