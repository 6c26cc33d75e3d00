/*
 * Starts the preview, edit and view diary activities. Each method builds its Bundle with the
 * target fragment's factory, puts it under the "args" extra and starts the activity for a result.
 * Distinct request codes (2003 preview, 2002 edit, 2001 view) let onActivityResult tell the
 * replies apart.
 */
package com.velvivex.guardiancare.diary;

import android.content.Intent;
import android.os.Bundle;

import com.velvivex.guardiancare.EditDiaryActivity;
import com.velvivex.guardiancare.PreviewDiaryActivity;
import com.velvivex.guardiancare.ViewDiaryActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZFragment;

import java.util.ArrayList;

public class DiaryActivityHelper {

	/**
	 * The four lists and the flags go into the bundle unchanged through
	 * PreviewDiaryFragment.createBundleByArgs.
	 */
	public static void startPreviewDiaryActivity(final ZFragment fragment, 
			final ArrayList<String> imagePathArray, final ArrayList<String> placeArray, 
			final ArrayList<String> descArray, final ArrayList<Double> latlngArray,
			int activityId, boolean isEditable) {
    	Intent intent = new Intent();
        intent.setClass(fragment.getActivity(), PreviewDiaryActivity.class);
        
        Bundle args =  PreviewDiaryFragment.createBundleByArgs( 
        		imagePathArray, placeArray, descArray, latlngArray, activityId, isEditable);
            	
    	intent.putExtra("args", args);
    	
    	fragment.startActivityForResult(intent, 2003);
	}
	public static void startEditDiaryActivity(final ZFragment fragment, int activityId, boolean isEditable) {
		Intent intent = new Intent();
	    intent.setClass(fragment.getActivity(), EditDiaryActivity.class);
	    
	    Bundle args =  GoogleMapEditDiaryFragment.createArguments(activityId, isEditable);
	        	
		intent.putExtra("args", args);
    
        fragment.startActivityForResult(intent, 2002);
	}
	
	public static void startViewDiaryActivity(final BaseFragment fragment, int activityId, boolean isEditable) {
		Intent intent = new Intent();
	    intent.setClass(fragment.getActivity(), ViewDiaryActivity.class);
	    
	    Bundle args =  ViewDiaryFragment.createArguments(activityId, isEditable);
	        	
		intent.putExtra("args", args);
    
        // Unlike the other two helpers, this starts from getTopFragment(), so the result is
        // delivered to the top fragment rather than to the one passed in.
        fragment.getTopFragment().startActivityForResult(intent, 2001);
	}
	
}
