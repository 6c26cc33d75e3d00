/*
 * Hosts the diary tab. When logged in, it places a DiaryListFragment in diary_content_fragment and
 * shows a floating add handle that opens the diary editor. While its view exists the window uses
 * pan for the soft keyboard, and resize is restored when the view is destroyed. The handle is not
 * shown if the list is searching, and resetFloatHandle brings it back.
 */
package com.velvivex.guardiancare.diary;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

public class DiaryFragment extends ZFragment {

	/**
	 * Created in onCreate and cleared in onDestroy. Both showFloatHandle calls pass this one
	 * instance.
	 */
	AddMenuHandleListener mAddHandleListener;
	public static DiaryFragment newInstance() {
		Bundle args = new Bundle();
		DiaryFragment fragment = new DiaryFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAddHandleListener = new AddMenuHandleListener();
		// The list is only added when logged in; otherwise getDiaryListFragment returns null.
		// A list restored by the child fragment manager is kept as it is.
		if(Network.getInstance().isLoginOK() && getDiaryListFragment() == null) {
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();
			DiaryListFragment f = new DiaryListFragment();
			trans.replace(R.id.diary_content_fragment, f, DiaryListFragment.class.getName());
			trans.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_diary, container, false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public DiaryListFragment getDiaryListFragment()
	{
		// Uses the class name as the tag, the same tag used when the list is added, so a restored
		// list is found again.
		return (DiaryListFragment)getChildFragmentManager().findFragmentByTag(DiaryListFragment.class.getName());
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setCustomTitle(R.string.main_diary);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		DiaryListFragment diaryListFragment = getDiaryListFragment();
		// While the list is searching the float handle is left hidden.
		if(diaryListFragment != null && diaryListFragment.isSearching()) {
			return;
		}
		
		showFloatHandle(mAddHandleListener);
		
	}
	
	@Override
	public void onDestroyView() {
		// Resize is set back before the handle is hidden, undoing the pan mode set in
		// onViewCreated.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		hideFloatHandle();

		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	
	@Override
	public void onDestroy() {
		mAddHandleListener = null;
		super.onDestroy();
	}

	/**
	 * Shows the add handle again for callers, for example after a search ends.
	 */
	public void resetFloatHandle()
	{
		showFloatHandle(mAddHandleListener);	
	}
	
	private class AddMenuHandleListener implements FloatHandle.FloatHandleListener {

		@Override
		public void onClick() {
			 // Opens the editor with activity id 0 and not editable.
			 DiaryActivityHelper.startEditDiaryActivity(DiaryFragment.this, 0, false);
		}
	}
}
