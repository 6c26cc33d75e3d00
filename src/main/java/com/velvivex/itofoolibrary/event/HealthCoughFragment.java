/*
 * Sub-screen for a cough entry: two radio groups (severity and frequency) and a free-text detail.
 * The HealthCough value travels in as an arguments bundle built by newInstance and is rebuilt in
 * onCreate. updateUI then pushes it into the widgets. Save copies the widgets back through
 * updateData, passes the object to the target HealthFragment's onCoughSave, and pops this screen.
 * When not editable, the groups and the text are disabled.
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

public class HealthCoughFragment extends ZFragment {
    private static final String KEY_SEVERITY = "severity";
    private static final String KEY_DURATIVE = "durative";
    private static final String KEY_SEVERITY_INDEX = "severity_index";
    private static final String KEY_DURATIVE_INDEX = "durative_index";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_EDITABLE = "editable";
    /**
     * Maps each radio button id to the index stored in HealthCough: light and occasional are 0,
     * heavy and frequent are 1.
     */
    static final SegmentControl.ID_Index[] SEVERITY_INDEX = {new SegmentControl.ID_Index(R.id.severity_light, 0), new SegmentControl.ID_Index(R.id.severity_heavy, 1)};
    static final SegmentControl.ID_Index[] DURATIVE_INDEX = {new SegmentControl.ID_Index(R.id.durative_ocasual, 0), new SegmentControl.ID_Index(R.id.durative_freq, 1)};

    private HealthFragment.HealthCough mHealthCough;
    private boolean mEditable;
    RadioGroup mSegmentSeverity;
    RadioGroup mSegmentDurative;
    EditText mContent;
    TextView mDoubleTapTip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the screen is read-only, and mHealthCough stays null, so updateUI does
        // nothing.
        mEditable = false;
        Bundle bundle = getArguments();
        if(bundle != null) {
            mHealthCough = unserialize(bundle);
            mEditable = bundle.getBoolean(KEY_EDITABLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_health_cough, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = getTargetFragment();
                // The data is written back only when the target is a HealthFragment, but the
                // screen is popped in either case.
                if(fragment != null && fragment instanceof HealthFragment) {
                    updateData();
                    ((HealthFragment) fragment).onCoughSave(mHealthCough);
                }
                popSelfFragment();
            }
        });

        super.setCustomTitle(R.string.event_health_cough);
        // Save can only be pressed in editable mode.
        super.enableRightTextButton(mEditable);

        mSegmentSeverity = (RadioGroup)view.findViewById(R.id.severity);
        mSegmentDurative = (RadioGroup)view.findViewById(R.id.durative);

        mContent = (EditText)view.findViewById(R.id.detail);
        mDoubleTapTip = (TextView)view.findViewById(R.id.doubleTapTip);
        mContent.setOnClickListener(new TextUtility.DoubleClickListener(mContent, 0));
        TextUtility.applyTextSizeSetting(mContent);

        updateUI();
        // The widgets are filled before being disabled, so read-only mode still shows the stored
        // values.
        if(!mEditable) {
            mSegmentSeverity.setEnabled(false);
            mSegmentDurative.setEnabled(false);
            EventBaseFragment.applyEditTextReadOnly(mContent, 0);
        }
        else {
            mDoubleTapTip.setVisibility(View.GONE);
        }
    }

    /**
     * Both the display labels and their indices are stored; the indices drive which radio button
     * is checked, and the labels are kept as text.
     */
    private static Bundle serialize(HealthFragment.HealthCough health) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SEVERITY, health.severity);
        bundle.putString(KEY_DURATIVE, health.durative);
        bundle.putInt(KEY_SEVERITY_INDEX, health.severityindex);
        bundle.putInt(KEY_DURATIVE_INDEX, health.durativeindex);
        bundle.putString(KEY_CONTENT, health.content);
        return bundle;
    }

    private static HealthFragment.HealthCough unserialize(Bundle bundle) {
        HealthFragment.HealthCough health = new HealthFragment.HealthCough();
        health.severity = bundle.getString(KEY_SEVERITY);
        health.durative = bundle.getString(KEY_DURATIVE);
        // Missing keys come back as 0 for the indices and null for the strings, so a bundle with
        // no severity index selects the light button.
        health.severityindex = bundle.getInt(KEY_SEVERITY_INDEX);
        health.durativeindex = bundle.getInt(KEY_DURATIVE_INDEX);
        health.content = bundle.getString(KEY_CONTENT);
        return health;
    }

    public static HealthCoughFragment newInstance(HealthFragment.HealthCough health, boolean editable, HealthFragment fragment) {
        Bundle bundle = serialize(health);
        bundle.putBoolean(KEY_EDITABLE, editable);

        HealthCoughFragment healthCoughFragment = new HealthCoughFragment();
        healthCoughFragment.setArguments(bundle);
        // The target fragment is what the save listener later calls back.
        healthCoughFragment.setTargetFragment(fragment, 0);

        return healthCoughFragment;
    }

    private void updateUI() {
        if(mHealthCough == null) return;

        // Index2ID turns the stored index into a button id, so severityindex 1 selects
        // R.id.severity_heavy; if no button matches, the group is cleared.
        RadioButton severityButton = (RadioButton) mSegmentSeverity.findViewById(SegmentControl.Index2ID(SEVERITY_INDEX, mHealthCough.severityindex));
        if(severityButton != null)
            severityButton.setChecked(true);
        else
            mSegmentSeverity.clearCheck();

        RadioButton durativeButton = (RadioButton) mSegmentDurative.findViewById(SegmentControl.Index2ID(DURATIVE_INDEX, mHealthCough.durativeindex));
        if(durativeButton != null)
            durativeButton.setChecked(true);
        else
            mSegmentDurative.clearCheck();

        mContent.setText(mHealthCough.content);
    }

    private void updateData() {
        int idSeverity = mSegmentSeverity.getCheckedRadioButtonId();
        // -1 means no button is checked, and the earlier severity label and index are left
        // unchanged.
        if(idSeverity != -1) {
            RadioButton radioButton = (RadioButton) mSegmentSeverity.findViewById(idSeverity);
            // The button's visible label is kept as the severity text, next to its mapped index.
            mHealthCough.severity = radioButton.getText().toString();
            mHealthCough.severityindex = SegmentControl.ID2Index(SEVERITY_INDEX, idSeverity);
        }

        int idDurative = mSegmentDurative.getCheckedRadioButtonId();
        if(idDurative != -1) {
            RadioButton radioButton = (RadioButton) mSegmentDurative.findViewById(idDurative);
            mHealthCough.durative =radioButton.getText().toString();
            mHealthCough.durativeindex = SegmentControl.ID2Index(DURATIVE_INDEX, idDurative);
        }

        // The detail text is always overwritten, even when it is empty.
        mHealthCough.content = mContent.getText().toString();
    }
}
