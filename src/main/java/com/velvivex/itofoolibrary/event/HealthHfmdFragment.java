/*
 * Shows one HealthHfmd record from HealthFragment and lets the user edit it. newInstance packs the
 * record and an editable flag into the fragment arguments, and onCreate rebuilds a fresh
 * HealthHfmd from them. onViewCreated finds the views, and updateUI copies the record into them.
 * On save, updateData copies the radio choice and text back, onHfmdSave hands the record to the
 * target HealthFragment, and the fragment pops itself.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.util.TextUtility;

public class HealthHfmdFragment extends ZFragment {
    /**
     * Pairs each radio button with the index stored in hfmddetailindex: normal 0, maybe 1, sure 2.
     * updateUI and updateData both go through this table, so the record keeps a position, not a
     * resource ID.
     */
    static final SegmentControl.ID_Index[] HFMD_DETAIL_INDEX = {
            new SegmentControl.ID_Index(R.id.hfmddetail_normal, 0),
            new SegmentControl.ID_Index(R.id.hfmddetail_maybe, 1),
            new SegmentControl.ID_Index(R.id.hfmddetail_sure, 2)
    };
    /**
     * These keys are shared by serialize, unserialize and newInstance. If one side changes alone,
     * unserialize reads the defaults instead: null for the strings and 0 for the index.
     */
    private static final String KEY_HFMD_DETAIL = "hfmddetail";
    private static final String KEY_HFMD_DETAIL_INDEX = "hfmddetail_index";
    private static final String KEY_EDITABLE = "editable";
    private static final String KEY_CONTENT = "content";
    /**
     * Set only in onCreate, from the arguments. It is false unless the caller asked for editing.
     */
    private boolean       mEditable;
    /**
     * A new object rebuilt from the arguments. Edits made here reach HealthFragment only through
     * onHfmdSave, never through the object passed to newInstance.
     */
    private HealthFragment.HealthHfmd mHealthHfmd;
    RadioGroup mSegmentHfmdDetail;
    EditText   mContent;
    TextView mDoubleTapTip;

    /**
     * Copies the detail label, the detail index and the free text into a new Bundle. The record
     * passed in must not be null.
     */
    private static Bundle serialize(final HealthFragment.HealthHfmd healthHfmd) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_HFMD_DETAIL, healthHfmd.hfmdDetail);
        bundle.putInt(KEY_HFMD_DETAIL_INDEX, healthHfmd.hfmddetailindex);
        bundle.putString(KEY_CONTENT, healthHfmd.content);
        return bundle;
    }
    /**
     * If the index key is missing, getInt gives 0, which the table pairs with hfmddetail_normal.
     */
    private static HealthFragment.HealthHfmd unserialize(final Bundle bundle) {
        HealthFragment.HealthHfmd healthHfmd = new HealthFragment.HealthHfmd();
        healthHfmd.hfmdDetail     = bundle.getString(KEY_HFMD_DETAIL);
        healthHfmd.hfmddetailindex = bundle.getInt(KEY_HFMD_DETAIL_INDEX);
        healthHfmd.content        = bundle.getString(KEY_CONTENT);
        return healthHfmd;
    }
    /**
     * The record travels in the arguments so the framework can rebuild the fragment with the same
     * data. target is the fragment the save button reports to.
     */
    public static HealthHfmdFragment newInstance(final HealthFragment.HealthHfmd healthHfmd, boolean bEditable, final HealthFragment target) {
        Bundle bundle = serialize(healthHfmd);
        bundle.putBoolean(KEY_EDITABLE, bEditable);
        HealthHfmdFragment fragment = new HealthHfmdFragment();
        fragment.setArguments(bundle);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset before the arguments are read. A fragment created without arguments therefore
        // opens read-only, with mHealthHfmd left null.
        mEditable = false;
        Bundle bundle = getArguments();
        if (null != bundle) {
            mHealthHfmd  = unserialize(bundle);
            mEditable = bundle.getBoolean(KEY_EDITABLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_health_hfmd, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        // Save reports only when the target is a HealthFragment, but the fragment pops itself in
        // every case. The button is enabled just when mEditable is true.
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = getTargetFragment();
                if (null != fragment  && fragment instanceof HealthFragment) {
                    // updateData must run before onHfmdSave so the target receives what is on
                    // screen now.
                    updateData();
                    ((HealthFragment)fragment).onHfmdSave(mHealthHfmd);
                }
                popSelfFragment();
            }
        });
        super.setCustomTitle(R.string.event_health_hfmd);
        super.enableRightTextButton(mEditable);
        mSegmentHfmdDetail = (RadioGroup)  view.findViewById(R.id.hfmddetail);
        mContent = (EditText)  view.findViewById(R.id.detail);
        mDoubleTapTip = (TextView)  view.findViewById(R.id.doubleTapTip);
        mContent.setOnClickListener(new TextUtility.DoubleClickListener(mContent, 0));
        TextUtility.applyTextSizeSetting(mContent);
        // Runs only after all three views are found, because it writes into the radio group and
        // the text field.
        updateUI();
         // Read-only mode disables the group, makes the text read-only and leaves the double-tap
         // tip showing. Editable mode hides the tip.
         if (!mEditable) {
            mSegmentHfmdDetail.setEnabled(false);
            EventBaseFragment.applyEditTextReadOnly(mContent, 0);
        } else {
            mDoubleTapTip.setVisibility(View.GONE);
        }
    }

    private void updateUI() {
        if (null != mHealthHfmd) {
            // If no button in the group has the looked-up ID, findViewById returns null and the
            // group is cleared instead of keeping an old check.
            RadioButton radioButton = (RadioButton) mSegmentHfmdDetail.findViewById(SegmentControl.Index2ID(HFMD_DETAIL_INDEX, mHealthHfmd.hfmddetailindex));
            if (null != radioButton) {
                radioButton.setChecked(true);
            } else {
                mSegmentHfmdDetail.clearCheck();
            }
            mContent.setText(mHealthHfmd.content);
        }
    }

    private void updateData() {
        // getCheckedRadioButtonId returns -1 when nothing is checked, and then the stored label
        // and index stay as they were. The content is always overwritten. For example, picking the
        // maybe button sets hfmdDetail to that button's text and hfmddetailindex to 1.
        int id = mSegmentHfmdDetail.getCheckedRadioButtonId();
        if (id != -1) {
            RadioButton radioButton = (RadioButton) mSegmentHfmdDetail.findViewById(id);
            mHealthHfmd.hfmdDetail = radioButton.getText().toString();
            mHealthHfmd.hfmddetailindex = SegmentControl.ID2Index(HFMD_DETAIL_INDEX, id);
        }
        mHealthHfmd.content = mContent.getText().toString();
    }
}
