/*
 * Shows a diary preview: on first creation it applies the gallery theme, sets the main layout and
 * passes the launching Intent's "args" Bundle to a new PreviewDiaryFragment.
 */
package com.velvivex.guardiancare;

import android.os.Bundle;

import com.velvivex.guardiancare.diary.PreviewDiaryFragment;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;

public class PreviewDiaryActivity extends ActionBarBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.setTheme(R.style.GalleryActivity);
	    super.onCreate(savedInstanceState);
	    super.setContentView(R.layout.activity_main);
	    // Skipped on recreation, so a restored activity does not add a second fragment.
	    if(savedInstanceState == null) {
	        Bundle args = getIntent().getBundleExtra("args");
	        showFragment(args);
	    }
	};
	
    public void showFragment(Bundle arg) {
    	PreviewDiaryFragment frag = PreviewDiaryFragment.newInstance(arg);
    	showZFragment(frag, PreviewDiaryFragment.class.getName());
    }
}
