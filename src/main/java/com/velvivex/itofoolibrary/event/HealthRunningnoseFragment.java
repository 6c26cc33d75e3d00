/*
 * Shows one HealthRunningnose record from HealthFragment, with three independent radio groups for
 * colour, state and volume plus a free-text field. newInstance stores the record's labels, indices
 * and content, along with an editable flag, in the arguments. onCreate rebuilds a new record from
 * those arguments. updateUI checks one button per group from the stored indices, and updateData
 * reads each group back. Save then passes the record to the target through onRunningnoseSave and
 * pops the fragment.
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

public class HealthRunningnoseFragment extends ZFragment {
    /**
     * Colour choices: yellow 0, green 1, clear 2, white 3. colorindex holds a position from this
     * table.
     */
    static final SegmentControl.ID_Index[] COLOR_INDEX = {
            new SegmentControl.ID_Index(R.id.color_yellow, 0),
            new SegmentControl.ID_Index(R.id.color_green, 1),
            new SegmentControl.ID_Index(R.id.color_clear, 2),
            new SegmentControl.ID_Index(R.id.color_white, 3),
    };
    /**
     * State choices: thick 0, common 1, thin 2. Used only with stateindex.
     */
    static final SegmentControl.ID_Index[] STATE_INDEX = {
            new SegmentControl.ID_Index(R.id.state_thick, 0),
            new SegmentControl.ID_Index(R.id.state_common, 1),
            new SegmentControl.ID_Index(R.id.state_thin, 2),
    };
    /**
     * Volume choices: much 0, normal 1, little 2. Used only with volindex.
     */
    static final SegmentControl.ID_Index[] VOL_INDEX = {
            new SegmentControl.ID_Index(R.id.vol_much, 0),
            new SegmentControl.ID_Index(R.id.vol_normal, 1),
            new SegmentControl.ID_Index(R.id.vol_little, 2),
    };
    /**
     * Each group has a label key and an index key. serialize, unserialize and newInstance all rely
     * on these seven names plus the editable key staying in step.
     */
    private static final String KEY_COLOR = "color";
    private static final String KEY_STATE = "state";
    private static final String KEY_VOL   = "vol";
    private static final String KEY_COLOR_INDEX = "color_index";
    private static final String KEY_STATE_INDEX = "state_index";
    private static final String KEY_VOL_INDEX   = "vol_index";
    private static final String KEY_EDITABLE = "editable";
    private static final String KEY_CONTENT = "content";
    /**
     * Read from the arguments in onCreate. It is false when there are none.
     */
    private boolean       mEditable;
    /**
     * A new object made by unserialize, apart from the one given to newInstance. Edits reach
     * HealthFragment only through onRunningnoseSave.
     */
    private HealthFragment.HealthRunningnose mHealthRunningnose;
    RadioGroup mSegmentColor;
    RadioGroup mSegmentState;
    RadioGroup mSegmentVol;
    EditText   mContent;
    TextView mDoubleTapTip;

    /**
     * Copies the three labels, the three indices and the content into a new Bundle. The record
     * must not be null.
     */
    private static Bundle serialize(final HealthFragment.HealthRunningnose healthRunningnose) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_COLOR, healthRunningnose.color);
        bundle.putString(KEY_STATE, healthRunningnose.state);
        bundle.putString(KEY_VOL,   healthRunningnose.vol);
        bundle.putInt(KEY_COLOR_INDEX, healthRunningnose.colorindex);
        bundle.putInt(KEY_STATE_INDEX, healthRunningnose.stateindex);
        bundle.putInt(KEY_VOL_INDEX,   healthRunningnose.volindex);
        bundle.putString(KEY_CONTENT, healthRunningnose.content);
        return bundle;
    }
    /**
     * Any missing index key reads as 0, so the group falls back to its first entry: yellow, thick
     * or much.
     */
    private static HealthFragment.HealthRunningnose unserialize(final Bundle bundle) {
        HealthFragment.HealthRunningnose healthSniver = new HealthFragment.HealthRunningnose();
        healthSniver.color      = bundle.getString(KEY_COLOR);
        healthSniver.state      = bundle.getString(KEY_STATE);
        healthSniver.vol        = bundle.getString(KEY_VOL);
        healthSniver.colorindex = bundle.getInt(KEY_COLOR_INDEX);
        healthSniver.stateindex = bundle.getInt(KEY_STATE_INDEX);
        healthSniver.volindex   = bundle.getInt(KEY_VOL_INDEX);
        healthSniver.content    = bundle.getString(KEY_CONTENT);
        return healthSniver;
    }
    /**
     * The record is carried in the arguments so the framework can recreate the fragment with the
     * same data. target receives the saved record.
     */
    public static HealthRunningnoseFragment newInstance(final HealthFragment.HealthRunningnose healthSniver, boolean bEditable, final HealthFragment target) {
        Bundle bundle = serialize(healthSniver);
        bundle.putBoolean(KEY_EDITABLE, bEditable);
        HealthRunningnoseFragment fragment = new HealthRunningnoseFragment();
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts false so a fragment without arguments is read-only and has no record.
        mEditable = false;
        Bundle bundle = getArguments();
        if (null != bundle) {
            mHealthRunningnose = unserialize(bundle);
            mEditable                = bundle.getBoolean(KEY_EDITABLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_health_runningnose, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        // The record is delivered only when the target is a HealthFragment, but the fragment pops
        // itself every time. The button is enabled just when mEditable is true.
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = getTargetFragment();
                if (null != fragment && fragment instanceof HealthFragment) {
                    // Runs first so all three choices and the text on screen are in the record
                    // that is handed over.
                    updateData();
                    ((HealthFragment)fragment).onRunningnoseSave(mHealthRunningnose);
                }
                popSelfFragment();
            }
        });
        super.setCustomTitle(R.string.event_health_sniver);
        super.enableRightTextButton(mEditable);
        mSegmentColor = (RadioGroup)  view.findViewById(R.id.segmentColor);
        mSegmentState = (RadioGroup)  view.findViewById(R.id.segmentState);
        mSegmentVol   = (RadioGroup)  view.findViewById(R.id.segmentVol);
        mContent = (EditText)  view.findViewById(R.id.detail);
        mDoubleTapTip = (TextView)  view.findViewById(R.id.doubleTapTip);
        mContent.setOnClickListener(new TextUtility.DoubleClickListener(mContent, 0));
        TextUtility.applyTextSizeSetting(mContent);
        // Needs all three groups and the text field, so it runs after every findViewById.
        updateUI();
        // Read-only mode disables all three groups, locks the text and keeps the double-tap tip.
        // Editable mode hides the tip.
        if (!mEditable){
            mSegmentColor.setEnabled(false);
            mSegmentState.setEnabled(false);
            mSegmentVol.setEnabled(false);
            EventBaseFragment.applyEditTextReadOnly(mContent, 0);
        } else {
            mDoubleTapTip.setVisibility(View.GONE);
        }
    }

    private void updateUI() {
        if (null != mHealthRunningnose) {
            // Each group is handled on its own. An index with no matching button clears only that
            // group and leaves the others checked.
            RadioButton radioButton = (RadioButton) mSegmentColor.findViewById(SegmentControl.Index2ID(COLOR_INDEX, mHealthRunningnose.colorindex));
            if (null != radioButton) {
                radioButton.setChecked(true);
            } else {
                mSegmentColor.clearCheck();
            }
            // The same lookup for state, reusing the radioButton variable.
            radioButton = (RadioButton) mSegmentState.findViewById(SegmentControl.Index2ID(STATE_INDEX, mHealthRunningnose.stateindex));
            if (null != radioButton) {
                radioButton.setChecked(true);
            } else {
                mSegmentState.clearCheck();
            }
            // The same lookup for volume, against VOL_INDEX.
            radioButton = (RadioButton) mSegmentVol.findViewById(SegmentControl.Index2ID(VOL_INDEX, mHealthRunningnose.volindex));
            if (null != radioButton) {
                radioButton.setChecked(true);
            } else {
                mSegmentVol.clearCheck();
            }
            mContent.setText(mHealthRunningnose.content);
        }
    }

    private void updateData() {
        // Each group is read separately. A group with nothing checked (-1) keeps its old label and
        // index.
        int id = mSegmentColor.getCheckedRadioButtonId();
        if (id != -1) {
            RadioButton radioButton = (RadioButton) mSegmentColor.findViewById(id);
            mHealthRunningnose.color = radioButton.getText().toString();
            mHealthRunningnose.colorindex = SegmentControl.ID2Index(COLOR_INDEX, id);
        }
        // State is handled like colour. For example, checking thin stores its text in state and 2
        // in stateindex.
        id = mSegmentState.getCheckedRadioButtonId();
        if (id != -1) {
            RadioButton radioButton = (RadioButton) mSegmentState.findViewById(id);
            mHealthRunningnose.state = radioButton.getText().toString();
            mHealthRunningnose.stateindex = SegmentControl.ID2Index(STATE_INDEX, id);
        }
        // Volume works the same way. Checking little stores 2 in volindex.
        id = mSegmentVol.getCheckedRadioButtonId();
        if (id != -1) {
            RadioButton radioButton = (RadioButton)mSegmentVol.findViewById(id);
            mHealthRunningnose.vol = radioButton.getText().toString();
            mHealthRunningnose.volindex = SegmentControl.ID2Index(VOL_INDEX, id);
        }
        // The text is copied whether or not any group is checked, so an empty field saves as an
        // empty string.
        mHealthRunningnose.content = mContent.getText().toString();
    }

}
