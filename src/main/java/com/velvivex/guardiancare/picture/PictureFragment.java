/*
 * Hosts the photo tab as a titled page with a back button and, when the user is logged in at
 * attach time, places a PhotoWallFragment in its content area as a child fragment. The child is
 * tagged with its class name so getPhotoWallFragment can find it again. PhotoWallFragment depends
 * on this parent to open diaries.
 */
package com.velvivex.guardiancare.picture;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

public class PictureFragment extends ZFragment 
{
	
	public static PictureFragment newInstance() 
	{
		Bundle args = new Bundle();
		PictureFragment instance = new PictureFragment();
		instance.setArguments(args);
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.tab_picture, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setCustomTitle(R.string.main_photo);
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
		// If the user is not logged in at attach time, no child is added and getPhotoWallFragment
		// finds no fragment.
		if (Network.getInstance().isLoginOK()) 
		{
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();

			Fragment fragment = new PhotoWallFragment();
			// replace, rather than add, keeps only one photo wall in the container if attach runs
			// again.
			trans.replace(R.id.pic_content_fragment, fragment, PhotoWallFragment.class.getName());
			
			trans.commit();
		}
	}
	
	public PhotoWallFragment getPhotoWallFragment()
	{
		return (PhotoWallFragment)getChildFragmentManager().findFragmentByTag(PhotoWallFragment.class.getName());
	}

}
