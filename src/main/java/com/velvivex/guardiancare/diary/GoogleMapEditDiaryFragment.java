/*
 * Opens the map screen for the diary editor's location menu, sending MapFragment's default
 * arguments under "args" with request code 3001.
 */
package com.velvivex.guardiancare.diary;

import android.content.Intent;
import android.os.Bundle;

import com.velvivex.guardiancare.MapActivity;
import com.velvivex.guardiancare.MapFragment;

public class GoogleMapEditDiaryFragment extends EditDiaryFragment {
	 public static GoogleMapEditDiaryFragment newInstance(Bundle args) {
		 GoogleMapEditDiaryFragment fragment = new GoogleMapEditDiaryFragment();
		 fragment.setArguments(args);
		 
		 return fragment;
	 }

	@Override
	public void onMenuMapLocation() {
		
		Intent intent = new Intent();
        intent.setClass(getActionBarBaseActivity(), MapActivity.class);
        
        Bundle args = MapFragment.createArguments();
        
        intent.putExtra("args", args);
        
        startActivityForResult(intent, 3001);
	}
	
}
