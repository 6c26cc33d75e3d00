/*
 * Shows one HealthRhinobyon record from HealthFragment, with a two-choice radio group and a
 * free-text field. The record and an editable flag travel from newInstance through the fragment
 * arguments, and onCreate turns them back into a new object. updateUI pushes that object into the
 * views. When Save is pressed, updateData pulls the views back into the object and onRhinobyonSave
 * passes it to the target HealthFragment before the fragment leaves the back stack.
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

public class HealthRhinobyonFragment extends ZFragment {
    /**
     * Two entries only: light is index 0 and heavy is index 1. The stored rhinobyonindex is looked
     * up here in both directions.
     */
    static final SegmentControl.ID_Index[] HFMD_DETAIL_INDEX = {
            new SegmentControl.ID_Index(R.id.rhinobyondetail_light, 0),
            new SegmentControl.ID_Index(R.id.rhinobyondetail_heavy, 1),
    };
    /**
     * The record's detail and index are stored under the severity keys. serialize and unserialize
     * must use the same strings, or the missing values come back as null and 0.
     */
    private static final String KEY_HFMD_DETAIL = "severity";
    private static final String KEY_HFMD_DETAIL_INDEX = "severityindex";
    private static final String KEY_EDITABLE = "editable";
    private static final String KEY_CONTENT = "content";
    /**
     * Taken from the arguments in onCreate. It stays false when there are none.
     */
    private boolean       mEditable;
    /**
     * Built by unserialize, so it is separate from the object the caller passed in. The caller
     * only sees edits through onRhinobyonSave.
     */
    private HealthFragment.HealthRhinobyon mHealthRhinobyon;
    RadioGroup mSegmentRhinobyonDetail;
    EditText   mContent;
    TextView mDoubleTapTip;

    /**
     * Writes the detail label, the index and the content into a new Bundle. The record must not be
     * null.
     */
    private static Bundle serialize(final HealthFragment.HealthRhinobyon healthHfmd) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_HFMD_DETAIL, healthHfmd.rhinobyonDetail);
        bundle.putInt(KEY_HFMD_DETAIL_INDEX, healthHfmd.rhinobyonindex);
        bundle.putString(KEY_CONTENT, healthHfmd.content);
        return bundle;
    }
    /**
     * A missing index key reads as 0, which the table maps to the light button.
     */
    private static HealthFragment.HealthRhinobyon unserialize(final Bundle bundle) {
        HealthFragment.HealthRhinobyon healthHfmd = new HealthFragment.HealthRhinobyon();
        healthHfmd.rhinobyonDetail = bundle.getString(KEY_HFMD_DETAIL);
        healthHfmd.rhinobyonindex  = bundle.getInt(KEY_HFMD_DETAIL_INDEX);
        healthHfmd.content        = bundle.getString(KEY_CONTENT);
        return healthHfmd;
    }
    /**
     * Keeping the record in the arguments lets the framework recreate the fragment with the same
     * data. The target HealthFragment is the only place Save delivers to.
     */
    public static HealthRhinobyonFragment newInstance(final HealthFragment.HealthRhinobyon healthHfmd, boolean bEditable, final HealthFragment target) {
        Bundle bundle = serialize(healthHfmd);
        bundle.putBoolean(KEY_EDITABLE, bEditable);
        HealthRhinobyonFragment fragment = new HealthRhinobyonFragment();
        fragment.setArguments(bundle);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaulting to false first means a fragment without arguments opens read-only and with no
        // record.
        mEditable = false;
        Bundle bundle = getArguments();
        if (null != bundle) {
            mHealthRhinobyon  = unserialize(bundle);
            mEditable         = bundle.getBoolean(KEY_EDITABLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_health_rhinobyon, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        // Save delivers only to a HealthFragment target, and popSelfFragment runs whether or not
        // delivery happened. The button is enabled just when mEditable is true.
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = getTargetFragment();
                if (null != fragment && fragment instanceof HealthFragment) {
                    // Copies the on-screen values into mHealthRhinobyon before it is handed over,
                    // so the target gets the current edits.
                    updateData();
                    ((HealthFragment)fragment).onRhinobyonSave(mHealthRhinobyon);
                }
                popSelfFragment();
            }
        });
        super.setCustomTitle(R.string.event_health_rhinobyon);
        super.enableRightTextButton(mEditable);
        mSegmentRhinobyonDetail = (RadioGroup)  view.findViewById(R.id.rhinobyondetail);
        mContent = (EditText)  view.findViewById(R.id.detail);
        mDoubleTapTip = (TextView)  view.findViewById(R.id.doubleTapTip);
        mContent.setOnClickListener(new TextUtility.DoubleClickListener(mContent, 0));
        TextUtility.applyTextSizeSetting(mContent);
        // Must run after the views are found, since it writes into the radio group and the text
        // field.
        updateUI();
        // When not editable, the group is disabled, the text field is made read-only and the
        // double-tap tip stays visible. When editable, the tip is hidden.
        if (!mEditable) {
            mSegmentRhinobyonDetail.setEnabled(false);
            EventBaseFragment.applyEditTextReadOnly(mContent, 0);
        } else {
            mDoubleTapTip.setVisibility(View.GONE);
        }
    }

    private void updateUI() {
        if (null != mHealthRhinobyon) {
            // The stored index goes through Index2ID. If no button matches that ID, the group is
            // cleared rather than keeping an earlier check.
            RadioButton radioButton = (RadioButton) mSegmentRhinobyonDetail.findViewById(SegmentControl.Index2ID(HFMD_DETAIL_INDEX, mHealthRhinobyon.rhinobyonindex));
            if (null != radioButton) {
                radioButton.setChecked(true);
            } else {
                mSegmentRhinobyonDetail.clearCheck();
            }
            mContent.setText(mHealthRhinobyon.content);
        }
    }

    private void updateData() {
        // A result of -1 means no button is checked, and then the old label and index are kept.
        // The content is always replaced. For example, checking heavy sets rhinobyonDetail to that
        // button's text and rhinobyonindex to 1.
        int id = mSegmentRhinobyonDetail.getCheckedRadioButtonId();
        if (id != -1) {
            RadioButton radioButton = (RadioButton) mSegmentRhinobyonDetail.findViewById(id);
            mHealthRhinobyon.rhinobyonDetail = radioButton.getText().toString();
            mHealthRhinobyon.rhinobyonindex = SegmentControl.ID2Index(HFMD_DETAIL_INDEX, id);
        }
        mHealthRhinobyon.content = mContent.getText().toString();
    }
}
