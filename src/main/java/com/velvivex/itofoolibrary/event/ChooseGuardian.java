/*
 * Shows a dialog where the user picks a guardian relation from a radio group or types a custom
 * name for the "other" choice, and reports the result through a listener. newInstance puts the
 * starting value into the fragment arguments, and onCreateDialog builds the view and reads that
 * value back. The show listener then checks the matching button and starts watching the
 * custom-name field. Checking a button and editing the field both lead to updateDoneStatus, which
 * decides whether OK is enabled. OK passes getGuardian's string to the listener; the Cancel button
 * and cancelling the dialog both call doNegativeClick.
 */
package com.velvivex.itofoolibrary.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.util.TextUtility;

public class ChooseGuardian extends DialogFragment {

    /**
     * Bundle key that carries the starting guardian string from newInstance to onCreateDialog.
     */
    private final static String KEY_GUARDIAN = "guardian";

    public interface OnChooseGuardianFinishedListener {
        void doPositiveClick(String content);
        void doNegativeClick();
    }

    private OnChooseGuardianFinishedListener mListener;
    private String mGuardian;
    private AlertDialog mDlg;
    private EditText mOtherRelationName;
    private RadioGroup mRelationGroup;
    /**
     * The name at index i belongs to the radio button at child index i of the relation group;
     * initGuardian and getGuardian both depend on this order matching the layout.
     */
    public static final String[] RelationShipNames = new String[] { "Dad", "Mom", "Grandpa", "Grandma", "Mgf", "Mgm" };

    /**
     * The listener is kept only in a field, while the starting content goes into the arguments
     * bundle.
     */
    public static ChooseGuardian newInstance(String content, OnChooseGuardianFinishedListener listener) {
        ChooseGuardian newObj = new ChooseGuardian();
        newObj.setListener(listener);
        Bundle arg = new Bundle();
        arg.putString(KEY_GUARDIAN, content);
        newObj.setArguments(arg);
        return newObj;
    }

    private void setListener(OnChooseGuardianFinishedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.event_choose_guardian, null);
        mOtherRelationName = (EditText) view.findViewById(R.id.other_relation_name);
        // The field stays hidden until "other" is checked; INVISIBLE keeps its layout space
        // reserved.
        mOtherRelationName.setVisibility(View.INVISIBLE);

        TextUtility.applyTextSizeSetting(mOtherRelationName);

        mRelationGroup = (RadioGroup) view.findViewById(R.id.relation_group);
        mRelationGroup.setOnCheckedChangeListener(new RelationGroupChanged());

        // Flag 0 marks the OK handler and -1 the Cancel handler; DlgButtonClickListener branches
        // on the sign.
        mDlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.event_pickup_kids_person)
                .setView(view)
                .setPositiveButton(R.string.ok, new DlgButtonClickListener(0))
                .setNegativeButton(R.string.cancel, new DlgButtonClickListener(-1))
                .create();
        // The initial selection is applied on show because checking a button reaches
        // updateDoneStatus, and AlertDialog.getButton returns null until the dialog is shown.
        mDlg.setOnShowListener(new DlgShowListener());

        Bundle arg = getArguments();
        if (arg != null) {
            mGuardian = arg.getString(KEY_GUARDIAN);
        }
        return mDlg;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.doNegativeClick();
        }
    }

    /**
     * Null or empty input selects Dad. Other text is compared case-insensitively with
     * RelationShipNames by child index, so "mom" checks child 1. Text that matches no name, such
     * as "Uncle", checks "other", fills the field with it and puts the cursor at its end.
     */
    private void initGuardian(String gardian) {
        if (gardian == null || gardian.isEmpty()) {
            mRelationGroup.check(R.id.dad);
        } else {
            int found = -1;
            for (int i = 0; i < mRelationGroup.getChildCount(); i ++) {
                RadioButton bt = (RadioButton)mRelationGroup.getChildAt(i);
                // The index bound stops children beyond the name array, such as the "other"
                // button, from being compared.
                if (i < RelationShipNames.length && RelationShipNames[i].equalsIgnoreCase(gardian)) {
                    found = i;
                    bt.setChecked(true);
                    break;
                }
            }
            if (found < 0) {
                mRelationGroup.check(R.id.other);
                mOtherRelationName.setText(gardian);
                mOtherRelationName.setSelection(gardian.length());
            }
        }
    }

    /**
     * With "other" checked, the typed text is returned untrimmed. Otherwise the name at the
     * checked child's index is returned, or an empty string when no child is checked.
     */
    private String getGuardian() {
        if (mRelationGroup.getCheckedRadioButtonId() == R.id.other) {
            return mOtherRelationName.getText().toString();
        } else {
            for (int i = 0; i < mRelationGroup.getChildCount(); i ++) {
                RadioButton bt = (RadioButton)mRelationGroup.getChildAt(i);
                if (bt.isChecked()) {
                    return RelationShipNames[i];
                }
            }
            return "";
        }
    }

    private class RelationGroupChanged implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.other) {
                mOtherRelationName.setVisibility(View.VISIBLE);
                // The cursor goes to the end of any earlier text before the field takes focus.
                mOtherRelationName.setSelection(mOtherRelationName.getText().length());
                mOtherRelationName.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is shown or hidden only when the input method is already active for
                // this field.
                if (imm != null && imm.isActive(mOtherRelationName)) {
                    imm.showSoftInput(mOtherRelationName, 0);
                }
            } else {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive(mOtherRelationName)) {
                    imm.hideSoftInputFromWindow(mOtherRelationName.getWindowToken(), 0);
                }
                mOtherRelationName.setVisibility(View.INVISIBLE);
            }
            // Switching to "other" while the field is empty must disable OK, so the button state
            // is re-evaluated on every change.
            updateDoneStatus();
        }
    }

    private class DlgButtonClickListener implements DialogInterface.OnClickListener {

        // a negative flag marks the cancel button
        private int mFlag;

        public DlgButtonClickListener(int flag) {
            mFlag = flag;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Without a listener, both buttons only close the dialog.
            if (mListener != null) {
                if (mFlag < 0) {
                    mListener.doNegativeClick();
                } else {
                    mListener.doPositiveClick(getGuardian());
                }
            }
        }
    }

    private class DlgShowListener implements DialogInterface.OnShowListener {

        @Override
        public void onShow(DialogInterface dialog) {
            // Each edit of the custom name re-runs updateDoneStatus through this watcher.
            initGuardian(mGuardian);
            mOtherRelationName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateDoneStatus();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * With "other" checked and "  " typed, the trimmed length is 0, so OK is disabled; with "Dad"
     * checked, OK is enabled whatever the field holds.
     */
    private void updateDoneStatus() {
        boolean enable = mRelationGroup.getCheckedRadioButtonId() !=
                R.id.other || mOtherRelationName.getText().toString().trim().length() > 0;
        mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
    }
}
