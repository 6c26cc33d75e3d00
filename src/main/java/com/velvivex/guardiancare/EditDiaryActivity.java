package com.velvivex.guardiancare;

import android.os.Bundle;

import com.velvivex.guardiancare.diary.GoogleMapEditDiaryFragment;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;

/**
 * Hosts the diary editor (with its map location menu), started by DiaryActivityHelper with the
 * editor's arguments in the "args" extra.
 */
public class EditDiaryActivity extends ActionBarBaseActivity {

	/**
	 * The theme is set before super.onCreate so that it applies to the window and to the views
	 * inflated from the layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.setTheme(R.style.RunningActivity);
	    super.onCreate(savedInstanceState);
	    super.setContentView(R.layout.activity_main);
	    // After recreation the system restores the fragment itself.
	    if(savedInstanceState == null) {
	        Bundle args = getIntent().getBundleExtra("args");
	        showFragment(args);
	    }
	};
	
    /**
     * The class name is used as the fragment tag, so the editor can be found again by that tag.
     */
    public void showFragment(Bundle arg) {
    	GoogleMapEditDiaryFragment frag = GoogleMapEditDiaryFragment.newInstance(arg);
    	showZFragment(frag, GoogleMapEditDiaryFragment.class.getName());
    }
}
