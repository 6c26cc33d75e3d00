/*
 * Lets the user enter a baby's height, weight and head circumference on three tabs, each with a
 * picker for the whole part and one for the tenths. onCreate reads the arguments, looks up the
 * baby and either copies an existing growth record or starts a new one with growthId -1.
 * onViewCreated seeds the pickers from that record or from the baby's latest values. Each tab
 * shown adds a flag to mUpdateTypes, and onClickSave writes only the flagged values, sends the
 * record through GrowthHistory and shows progress. onError receives the result, waits until the
 * fragment is resumed, then closes the screen or shows a toast.
 */
package com.velvivex.itofoolibrary.growthrecord;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.Toast;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.GrowthHistory;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataGrowthHistory;

import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class GrowthDataFragment extends ZFragment 
        implements TabHost.OnTabChangeListener {

	/**
	 * Keys of the argument bundle, written by newInstance and read in onCreate.
	 */
	private static final String BABY_ID = "baby_id";
	private static final String INIT_TAB_INDEX = "init_tab_index";
	private static final String MEASURE_DATE = "measure_date";
	private static final String GROWTH_ID = "growth_id";
    
    private static final String TAB_TAG_HEIGHT = "Tab_Tag_Height";
    private static final String TAB_TAG_WEIGHT = "Tab_Tag_Weight";
    private static final String TAB_TAG_HEAD   = "Tab_Tag_Head";
    
    /**
     * initRange builds max - min labels, so the pickers show min to max - 1, for example heights
     * 30 to 199.
     */
    private static final int HEIGHT_MIN = 30;
    private static final int HEIGHT_MAX = 200;
    private static final int WEIGHT_MIN = 1;
    private static final int WEIGHT_MAX = 80;
    private static final int HEAD_MIN   = 20;
    private static final int HEAD_MAX   = 90;
    
    /**
     * Whole-number starting values, used when neither the record nor the baby information has a
     * positive value; the fraction defaults play the same role for the tenths.
     */
    private static final int DEFAULT_HEIGHT_VAL  = 80;
    private static final int DEFAULT_WEIGHT_VAL  = 12;
    private static final int DEFAULT_HEAD_VAL    = 50;
    
    private static final int DEFAULT_HEIGHT_FRACTION_VAL  = 5;
    private static final int DEFAULT_WEIGHT_FRACTION_VAL  = 5;
    private static final int DEFAULT_HEAD_FRACTION_VAL    = 5;
    
    /**
     * Bit flags, one per tab, combined in mUpdateTypes.
     */
    private static final int UPDATE_TYPE_HEIGHT = 1;
    private static final int UPDATE_TYPE_WEIGHT = 2;
    private static final int UPDATE_TYPE_HEAD   = 4;
    
    private int mInitTabIndex;
    /**
     * Set in onCreate from the starting tab and only extended by onTabChanged, never cleared, so
     * it lists every tab shown since creation.
     */
    private int mUpdateTypes = 0;
    
    private TabHost   mTabHost;
    
    private NumberPicker mPickerHeight;
    private NumberPicker mPickerWeight;
    private NumberPicker mPickerHead;
    
    private NumberPicker mPickerHeightFraction;
    private NumberPicker mPickerWeightFraction;
    private NumberPicker mPickerHeadFraction;

	private CoreDataGrowthHistory mGrowthData;
	private BabyInformation mBabyInfo;
	/**
	 * True when an existing record (GROWTH_ID argument) is edited; it then keeps its date.
	 */
	private boolean mEditing;
	
    /**
     * Opens the screen for a new record of the baby, starting on tab initTabIndex (0 height, 1
     * weight, 2 head).
     */
    public static GrowthDataFragment newInstance(int babyid, int initTabIndex) {
    	Bundle args = new Bundle();
    	args.putInt(BABY_ID, babyid);
    	args.putInt(INIT_TAB_INDEX, initTabIndex);
    	GrowthDataFragment f = new GrowthDataFragment();
    	f.setArguments(args);
        return f;
    }

    /**
     * Edits the record growthId of the baby, measured on date, starting on tab initTabIndex.
     */
    public static GrowthDataFragment newInstance(int babyid, int initTabIndex, GregorianCalendar date, int growthId) {
    	// Adds the date and the growth id to the bundle created by the two-argument newInstance.
    	GrowthDataFragment f = newInstance(babyid, initTabIndex);
    	f.getArguments().putSerializable(MEASURE_DATE, date);
    	f.getArguments().putInt(GROWTH_ID, growthId);
        return f;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if ( args != null ) {
			int babyId = args.getInt(BABY_ID, 0); 
	    	mInitTabIndex = args.getInt(INIT_TAB_INDEX, 0);
	    	// An index outside 0 to 2 leaves the mask at 0 until a tab change adds a flag.
	    	switch ( mInitTabIndex ) {
	    	case 0: mUpdateTypes = UPDATE_TYPE_HEIGHT; break;
	    	case 1: mUpdateTypes = UPDATE_TYPE_WEIGHT; break;
	    	case 2: mUpdateTypes = UPDATE_TYPE_HEAD  ; break;
	    	}
	        // With no arguments or a baby id of 0, mBabyInfo and mGrowthData stay null, yet
	        // onCreateView and onViewCreated use both, so a nonzero id is required.
	        if ( babyId != 0 ) {
		        mBabyInfo = BabyList.getInstance().getBabyById(babyId);
		        CoreDataGrowthHistory growth = null;
		        if ( args.containsKey(GROWTH_ID) ) {
		        	// If no record has this growth id, the code falls through to the new-record
		        	// branch and mEditing stays false.
		        	growth = GrowthHistory.getBabyGrowthHistory(babyId).getGrowthHistoryByGrowthId(args.getInt(GROWTH_ID));
		        }
		        if ( growth != null ) {
		        	// A copy, so the list keeps its values until the server accepts the change.
		        	mGrowthData = growth.copy();
		        	// A given date replaces the copied one; without it the record keeps its own
		        	// date.
		        	GregorianCalendar date = (GregorianCalendar) args.getSerializable(MEASURE_DATE);
		        	if ( date != null ) {
		        		mGrowthData._date = date.getTime();
		        	}
		        	mEditing = true;
		        }
		        else {
		        	// A negative id marks a record the server has not seen yet.
		        	mGrowthData = new CoreDataGrowthHistory();
		        	mGrowthData._babyId = babyId;
		        	mGrowthData._growthId = -1;
		        }
	        }
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.baby_growth_data, container, false);
		
		// A TabHost found by id needs setup() before tabs can be added.
		mTabHost = (TabHost)rootView.findViewById(R.id.tabHost);
        mTabHost.setup();  
        
        // Tabs are added as height, weight, head, so their indices match mInitTabIndex and the
        // switch in onCreate.
        mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_HEIGHT).
        		setIndicator(  getResources().getString(R.string.event_babyfile_height)).
        		setContent(R.id.height));
        mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_WEIGHT).
        		setIndicator(  getResources().getString(R.string.event_babyfile_weight) ).
        		setContent(R.id.weight));
        mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_HEAD).
        		setIndicator(  getResources().getString(R.string.event_babyfile_headpermeter) ).
        		setContent(R.id.head));
        
		// The listener is attached after the starting tab is chosen, so that choice does not call
		// onTabChanged; onCreate already set its flag.
		mTabHost.setCurrentTab(mInitTabIndex);
        mTabHost.setOnTabChangedListener(this);
        
        setCustomTitle(mBabyInfo.getTitle(getActivity()), null);
        
		return rootView;
	}
	
	private void initRange(NumberPicker picker, int min, int max, int val) {

		// Example: height with min 30, max 200 and val 80 gives 170 labels "30" to "199", picker
		// values 0 to 169, and value 50, which is shown as "80".
		String[] vals = new String[max-min];
		for ( int i=0; i<max-min; i++ ) {
			vals[i] = String.format("%d", i + min);
		}
		picker.setDisplayedValues(vals);
		picker.setMaxValue(max - min -1);
		picker.setMinValue(0);
		picker.setValue(val - min);
	}

	private void initFraction(NumberPicker picker, String unit, int val ) {
		// Ten labels, ".0 unit" to ".9 unit", where the picker value is the tenths digit.
		String[] vals = new String[10];
		for ( int i=0; i<10; i++ ) {
			vals[i] = String.format(".%d %s", i, unit);
		}
		picker.setDisplayedValues(vals);
		picker.setMaxValue(9);
		picker.setMinValue(0);
		picker.setValue(val);
	}
	
	/**
	 * Finds the picker's EditText child, removes its input filters and makes it unfocusable, so
	 * values are picked by scrolling rather than typed.
	 */
	private void initPicker(NumberPicker picker) {
        EditText editText = null;
        for ( int i = 0; i < picker.getChildCount(); ++i ) {
            final View child = picker.getChildAt(i);
            if ( child instanceof EditText ) {
                editText = (EditText)child;
                break;
            }
        }
        if ( editText != null ) {
            editText.setFocusable(false);
            editText.setFilters(new InputFilter[0]);
            editText.clearFocus();
        }
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setBackButton();
		setRightTextButton(R.string.save, new View.OnClickListener() {
			public void onClick(View v) {
				onClickSave();
			}
		});
		enableRightTextButton(true);
        
		// Stored values of 0 or less mean "not measured" and fall back to the defaults below.
		// A new record starts from the baby's latest values.
		double height = mGrowthData._tall > 0 ? mGrowthData._tall : mBabyInfo._height;
		double weight = mGrowthData._weight > 0 ? mGrowthData._weight : mBabyInfo._weight;
		double head   = mGrowthData._headPerimeter > 0 ? mGrowthData._headPerimeter : mBabyInfo._head;
		
        mPickerHeight = (NumberPicker)view.findViewById(R.id.pickerHeight);
        initPicker(mPickerHeight); 
        // The cast drops the fraction, so 75.8 selects 75; the tenths go to the fraction picker
        // below.
        initRange(mPickerHeight, HEIGHT_MIN, HEIGHT_MAX, 
				height > 0 ? (int)height : DEFAULT_HEIGHT_VAL );

		mPickerWeight = (NumberPicker)view.findViewById(R.id.pickerWeight);
		initPicker(mPickerWeight); 
		initRange(mPickerWeight, WEIGHT_MIN, WEIGHT_MAX, 
				weight > 0 ? (int)weight : DEFAULT_WEIGHT_VAL );
		
		mPickerHead = (NumberPicker)view.findViewById(R.id.pickerHead);
		initPicker(mPickerHead); 
		initRange(mPickerHead, HEAD_MIN, HEAD_MAX, 
				head > 0 ? (int)head : DEFAULT_HEAD_VAL );
		
		mPickerHeightFraction  = (NumberPicker)view.findViewById(R.id.pickerHeightFraction);
		initPicker(mPickerHeightFraction); 
		String unit_cm = getString(R.string.event_babyfile_unit_cm);
		// Adding 0.05 before truncating absorbs floating-point error: 75.8 gives (0.8 + 0.05) × 10
		// = 8.5, so 8, and a stored 75.69999 gives 7 instead of 6.
		initFraction(mPickerHeightFraction,  unit_cm, 
				height > 0 ? (int)((height - (int)height + 0.05) * 10 ) : DEFAULT_HEIGHT_FRACTION_VAL );
		
		mPickerWeightFraction  = (NumberPicker)view.findViewById(R.id.pickerWeightFraction);
		String unit_kg = getString(R.string.event_babyfile_unit_kg);
		initPicker(mPickerWeightFraction); 
		initFraction(mPickerWeightFraction,  unit_kg, 
				weight > 0 ? (int)((weight - (int)weight + 0.05) * 10 ) : DEFAULT_WEIGHT_FRACTION_VAL );

		mPickerHeadFraction    = (NumberPicker)view.findViewById(R.id.pickerHeadFraction);
		initPicker(mPickerHeadFraction); 
		initFraction(mPickerHeadFraction,  unit_cm, 
				head > 0 ? (int)((head - (int)head + 0.05) * 10 ) : DEFAULT_HEAD_FRACTION_VAL );
	}
	
    @Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private void onClickSave() {
		// Reverses initRange and initFraction: picker value 50 with fraction 8 gives 50 + 30 + 0.8
		// = 80.8.
		double height = mPickerHeight.getValue() + HEIGHT_MIN + mPickerHeightFraction.getValue()/10.0;
		double weight = mPickerWeight.getValue() + WEIGHT_MIN + mPickerWeightFraction.getValue()/10.0;
		double head   = mPickerHead.getValue()   + HEAD_MIN   + mPickerHeadFraction.getValue()  /10.0;

		// Only measurements whose tab was shown are written; the others keep the values the record
		// already had.
		if ( (mUpdateTypes & UPDATE_TYPE_HEIGHT) != 0 ) {
	    	mGrowthData._tall = height;
		}
		if ( (mUpdateTypes & UPDATE_TYPE_WEIGHT) != 0 ) {
	    	mGrowthData._weight = weight;
		}
		if ( (mUpdateTypes & UPDATE_TYPE_HEAD) != 0 ) {
	    	mGrowthData._headPerimeter = head;
		}
    	// A new record is measured now; an edited one keeps its date.
    	if ( !mEditing ) {
    		mGrowthData._date = new Date();
    	}
    	// Every result is passed to onError as ADDGROWTHDATA, and onError treats ret 0 as success.
    	GrowthHistory.sInstance.saveGrowthData(mGrowthData, new Network.OnOpResult() {
			@Override
			public void onOpResult(long uniqueId, String command, JSONObject result, int ret) {
				onError(ItofooProtocol.RequestCommand.ADDGROWTHDATA, ret);
			}
		});
        // show progress
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "addGrowthData", true);
	}
	
	@Override
	public void onTabChanged(String tabId) {
		
		// Flags only accumulate, so switching back to a tab changes nothing.
		if ( tabId == TAB_TAG_HEIGHT ) {
			mUpdateTypes |= UPDATE_TYPE_HEIGHT;
		}
		else if ( tabId == TAB_TAG_WEIGHT ) {
			mUpdateTypes |= UPDATE_TYPE_WEIGHT;
		}
		else if ( tabId == TAB_TAG_HEAD ) {
			mUpdateTypes |= UPDATE_TYPE_HEAD;
		}
	}
	
	/**
	 * Carries a pending result so that onError can run again once the fragment is resumed.
	 */
	class ResOnError implements BaseFragment.DoItOnResume {
		ItofooProtocol.RequestCommand command;
		int errorCode;
		@Override
		public void doIt() {
			onError(command, errorCode);
		}
	}

	/**
	 * While the fragment is not resumed, the result is queued through addDoItOnResumeJob and
	 * replayed later. Hiding the dialog, popping the fragment and showing a toast therefore happen
	 * only on a resumed fragment.
	 */
	private void onError(ItofooProtocol.RequestCommand command, int errorCode) {
        if ( !isResumed() ) {
        	ResOnError res = new ResOnError();
        	res.command = command;
        	res.errorCode = errorCode;
        	addDoItOnResumeJob(res);
        	return;
        }
        
        if ( command == ItofooProtocol.RequestCommand.ADDGROWTHDATA ) {
    		ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "addGrowthData");
        	// On a nonzero code the screen stays open with the entered values, so saving can be
        	// tried again.
        	if ( errorCode == 0 ) {
            	popSelfFragment();
            }
        	else {
        		Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
        	}
        }
		
	}
}
