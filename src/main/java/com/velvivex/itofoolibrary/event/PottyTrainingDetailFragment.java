/*
 * Edits three two-choice potty training answers (asking to go, lavatory, toilet) and returns them
 * to the PottyTrainingFragment that opened this screen. newInstance passes the saved answer codes
 * as a JSON string, along with an editable flag; onCreate parses them, and updateUI turns the
 * codes into radio selections. Save runs updateData, which turns the selections back into codes
 * and button texts, then calls onDetailSave on the target and pops. Each group uses its own pair
 * of codes, 1/2, 3/4 and 5/6, where the higher code means the second ("voluntarily") button.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.ZFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PottyTrainingDetailFragment extends ZFragment {	
	private JSONObject mJSONObject;
	private JSONArray mDetailIndex;
	private JSONArray mDetail;
	private boolean mEditable;
	
	/**
	 * These keys serve both as Bundle argument keys and as field names in the JSON sent to
	 * onDetailSave.
	 */
	private final static String KEY_DETAIL = "detail";
	private final static String KEY_DETAILINDEX = "detail_index";
	private final static String KEY_EDITABLE = "editable";
	
	RadioGroup mSegmentAsk2wc;
	RadioGroup mSegmentLavatory;
	RadioGroup mSegmentToilet;
	
	/**
	 * Each table maps a group's radio button ids to the segment index 0 or 1 used by
	 * SegmentControl.
	 */
	static final SegmentControl.ID_Index ASK2WC_INDEX[] = {
			new SegmentControl.ID_Index(R.id.ask2wc_assist, 0),
			new SegmentControl.ID_Index(R.id.ask2wc_voluntarily, 1),
		};
	
	static final SegmentControl.ID_Index LAVATORY_INDEX[] = {
			new SegmentControl.ID_Index(R.id.lavatory_assist, 0),
			new SegmentControl.ID_Index(R.id.lavatory_voluntarily, 1),
		};
	
	static final SegmentControl.ID_Index TOILET_INDEX[] = {
			new SegmentControl.ID_Index(R.id.toilet_assist, 0),
			new SegmentControl.ID_Index(R.id.toilet_voluntarily, 1),
		};
	
	public static PottyTrainingDetailFragment newInstance(JSONArray detailIndex, final boolean editable, PottyTrainingFragment fragment) {
		Bundle args = new Bundle();
		// detailIndex is dereferenced here, so callers must pass a non-null array.
		args.putString(PottyTrainingDetailFragment.KEY_DETAILINDEX, detailIndex.toString());
		args.putBoolean(PottyTrainingDetailFragment.KEY_EDITABLE, editable);
    	PottyTrainingDetailFragment result = new PottyTrainingDetailFragment();
    	result.setArguments(args);
    	result.setTargetFragment(fragment, 0);
    	return result;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditable = false;
		Bundle args = getArguments();
		if (args != null) {
			try {
				// mDetail starts empty and is filled only on save. If parsing fails, mDetailIndex
				// stays null and updateUI selects nothing.
				mDetail = new JSONArray();
				mDetailIndex = new JSONArray(args.getString(PottyTrainingDetailFragment.KEY_DETAILINDEX));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mEditable = args.getBoolean(PottyTrainingDetailFragment.KEY_EDITABLE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.event_pottytraining_detail, null);
		return contentView;	
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setRightTextButton(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The answers are delivered only when the target is a PottyTrainingFragment, but
				// the screen pops either way.
				Fragment fragment = getTargetFragment();
				
				if (fragment != null) {
					if (fragment instanceof PottyTrainingFragment) {
						updateData();
						
						PottyTrainingFragment pottyFragment = (PottyTrainingFragment) fragment;
						
						mJSONObject = new JSONObject();
						try {
							mJSONObject.put(KEY_DETAIL, mDetail);
							mJSONObject.put(KEY_DETAILINDEX, mDetailIndex);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						pottyFragment.onDetailSave(mJSONObject);
					}
				}
				
				popSelfFragment();
			}
		});
		super.setCustomTitle(R.string.event_pottytraining_detail);
		// Save is enabled only when the fragment was created as editable.
		super.enableRightTextButton(mEditable);
		
		mSegmentAsk2wc = (RadioGroup)view.findViewById(R.id.ask2wc);
		mSegmentLavatory = (RadioGroup)view.findViewById(R.id.lavatory);
		mSegmentToilet = (RadioGroup)view.findViewById(R.id.toilet);
		
		updateUI();
		
		if (mEditable == false) {
			mSegmentAsk2wc.setEnabled(false);
			mSegmentLavatory.setEnabled(false);
			mSegmentToilet.setEnabled(false);
		}
	}
	
	private void updateUI() {
		if (mDetailIndex != null && mDetailIndex.length() > 0) {
			int index = mDetailIndex.optInt(0);
			int id;
			RadioButton radioButton;
			// Any code other than 2, including the 0 that optInt returns for a missing slot,
			// selects the first ("assist") button.
			id = SegmentControl.Index2ID(ASK2WC_INDEX, (index == 2) ? 1 : 0);
			radioButton = (RadioButton) mSegmentAsk2wc.findViewById(id);
			if (radioButton != null) {
				radioButton.setChecked(true);
			} else {
				// If no button with that id exists in the group, the group is left with nothing
				// selected.
				mSegmentAsk2wc.clearCheck();
			}

			index = mDetailIndex.optInt(1);
			id = SegmentControl.Index2ID(LAVATORY_INDEX, (index == 4) ? 1 : 0);
			radioButton = (RadioButton) mSegmentLavatory.findViewById(id);
			if (radioButton != null) {
				radioButton.setChecked(true);
			} else {
				mSegmentLavatory.clearCheck();
			}

			index = mDetailIndex.optInt(2);
			id = SegmentControl.Index2ID(TOILET_INDEX, (index == 6) ? 1 : 0);
			radioButton = (RadioButton) mSegmentToilet.findViewById(id);
			if (radioButton != null) {
				radioButton.setChecked(true);
			} else {
				mSegmentToilet.clearCheck();
			}
		}
	}
	
	private void updateData() {
		int id;
		RadioButton radioButton;
		int index;
		// A group with nothing checked returns -1 and leaves its slot unchanged. Otherwise the
		// button's visible text goes into mDetail at the same position as its code in
		// mDetailIndex; org.json pads any skipped positions with null.
		id = mSegmentAsk2wc.getCheckedRadioButtonId();
		if (id != -1) {
			radioButton = (RadioButton) mSegmentAsk2wc.findViewById(id);
			try {
				mDetail.put(0, radioButton.getText().toString());
				index = SegmentControl.ID2Index(ASK2WC_INDEX, id);
				mDetailIndex.put(0, index == 0 ? 1 : 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		id = mSegmentLavatory.getCheckedRadioButtonId();
		if (id != -1) {
			radioButton = (RadioButton) mSegmentLavatory.findViewById(id);
			try {
				mDetail.put(1, radioButton.getText().toString());
				index = SegmentControl.ID2Index(LAVATORY_INDEX, id);
				mDetailIndex.put(1, index == 0 ? 3 : 4);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		id = mSegmentToilet.getCheckedRadioButtonId();
		if (id != -1) {
			radioButton = (RadioButton) mSegmentToilet.findViewById(id);
			try {
				mDetail.put(2, radioButton.getText().toString());
				index = SegmentControl.ID2Index(TOILET_INDEX, id);
				mDetailIndex.put(2, index == 0 ? 5 : 6);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
