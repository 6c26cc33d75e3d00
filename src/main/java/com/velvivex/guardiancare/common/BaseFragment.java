/*
 * Base for the app's fragments. It drives the host ActionBarBaseActivity's title bar and buttons,
 * and it moves fragments in and out of a container with slide animations and back stack entries.
 * It forwards shown, hidden and pushback events to the first added child, but only when that child
 * is a CFragment. Title text or id is cached so resetCustomTitle can reapply it. Jobs queued with
 * addDoItOnResumeJob run once on the next onResume, and each lifecycle callback is logged under
 * TAG. Child pushes register a back stack listener that calls onChildViewPushback until the child
 * stack empties again.
 */
package com.velvivex.guardiancare.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.velvivex.guardiancare.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseFragment extends Fragment {

	/**
	 * Log tag used only by the lifecycle callbacks; the other methods log under the class name
	 * instead.
	 */
	public static final String TAG = "BaseFragment-LifeCycle";
	
	
	/**
	 * Deferred work hook; implementations run once, in queue order, on the next onResume and are
	 * then discarded.
	 */
	protected interface DoItOnResume {
		public void doIt();
	}
	
	/**
	 * Pending jobs, filled by addDoItOnResumeJob and emptied at the end of every onResume, so a
	 * job added while the fragment is already resumed waits until it resumes again.
	 */
	protected ArrayList<DoItOnResume> mDoItOnResumeJobs = new ArrayList<DoItOnResume>();
	
	protected void addDoItOnResumeJob(DoItOnResume job) {
		mDoItOnResumeJobs.add(job);
	}

	/**
	 * Casts the host activity, so the host must be an ActionBarBaseActivity; CFragment overrides
	 * this to reach the activity through its parent fragment.
	 */
	protected ActionBarBaseActivity getActionBarBaseActivity() {
		return (ActionBarBaseActivity) getActivity();
	}
	
	/**
	 * Last title set through the text or id overloads; resetCustomTitle reapplies them and prefers
	 * the text when both are set, because the id overload never clears mTitle.
	 */
	protected CharSequence mTitle = null;
	protected int mTitleId = 0;
	public void setCustomTitle(CharSequence title) {
		Log.d("BaseFragment", "setCustomTitle: " + this);
		mTitle = title;
		getActionBarBaseActivity().setCustomTitle(title);
	}

	public void setCustomTitle(CharSequence title, int lines) {
		Log.d("BaseFragment", "setCustomTitle: " + this);
		mTitle = title;
		getActionBarBaseActivity().setCustomTitle(title, lines);
	}
	
	public void setCustomTitle(CharSequence title, View.OnClickListener listener) {
		Log.d("BaseFragment", "setCustomTitle: " + this);
		mTitle = title;
		getActionBarBaseActivity().setCustomTitle(title, listener);
	}
	
	public void setCustomTitle(int titleId) {
		Log.d("BaseFragment", "setCustomTitle: " + this);
		mTitleId = titleId;
		getActionBarBaseActivity().setCustomTitle(titleId);
	}
	
	/**
	 * Does nothing when no title was ever set (mTitle null and mTitleId 0), leaving the bar as
	 * another fragment left it.
	 */
	public void resetCustomTitle() {
		Log.d("BaseFragment", "resetCustomTitle: " + this);
		if (null != mTitle)
			getActionBarBaseActivity().setCustomTitle(mTitle);
		else if (mTitleId != 0)
			getActionBarBaseActivity().setCustomTitle(mTitleId);
	}
	
	/**
	 * The back button is shown before its listener is attached; the button belongs to the
	 * activity, so the listener replaces whatever an earlier fragment set.
	 */
	public void setBackButton(View.OnClickListener listener) {
		Log.d("BaseFragment", "setBackButton: " + this);
		ActionBarBaseActivity activity = getActionBarBaseActivity();
		activity.showBackButton();
		activity.getBackButton().setOnClickListener(listener);
	}
	

	public void setAddButton(View.OnClickListener listener) {
		Log.d("BaseFragment", "setAddButton: " + this);
		ActionBarBaseActivity activity = getActionBarBaseActivity();
		activity.showAddButton(listener);
	}

	public void setRefreshButton(View.OnClickListener listener) {
		Log.d("BaseFragment", "setRefreshButton: " + this);
		ActionBarBaseActivity activity = getActionBarBaseActivity();
		activity.showRefreshButton(listener);
	}
	
	public void setRightTextButton(CharSequence btnText, View.OnClickListener listener) {
		Log.d("BaseFragment", "setRightTextButton: " + this);
		ActionBarBaseActivity activity = (ActionBarBaseActivity)getActivity();
		activity.showTextButton(btnText);
		activity.getTextButton().setOnClickListener(listener);
	}	
	
	public void setRightTextButton(int titleId, View.OnClickListener listener) {
		Log.d("BaseFragment", "setRightTextButton: " + this);
		ActionBarBaseActivity activity = (ActionBarBaseActivity)getActivity();
		activity.showTextButton(titleId);
		activity.getTextButton().setOnClickListener(listener);
	}		
	
	public void enableRightTextButton(boolean enabled) {
		getActionBarBaseActivity().getTextButton().setEnabled(enabled);
	}
	
	public void restoreBarLeft() {
		Log.d("BaseFragment", "restoreBarLeft: " + this);
		getActionBarBaseActivity().restoreBarLeft();
	}
	
	public void restoreBarRight() {
		Log.d("BaseFragment", "restoreBarRight: " + this);
		getActionBarBaseActivity().restoreBarRight();
	}
	
	public void restoreCustomTitleBar() {
		Log.d("BaseFragment", "restoreCustomTitleBar: " + this);
		getActionBarBaseActivity().restoreCustomTitleBar();
	}
	
	// back stack index returned by the commit that pushed this fragment
	protected int mInBackStackIndex = -1;
	
	/**
	 * Stores the value commit() returned in pushBaseFragment or pushChildFragment: a back stack id
	 * when the transaction was added to the back stack, otherwise a negative number, so the first
	 * fragment placed in an empty container keeps a negative index.
	 */
	protected void setBackStackIndex(int index) {
		mInBackStackIndex = index;
	}
	
	protected int getBackStackIndex() {
		return mInBackStackIndex;
	}
	
	protected int getSelfBackStackIndex() {
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		final int count = fm.getBackStackEntryCount();
		
		for (int i = 0; i < count; i++) {
			FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
			if (entry != null && entry.getId() == this.getId()) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * When the container is empty, the fragment is placed with no animation and no back stack
	 * entry, so it becomes a root that back cannot pop. When a fragment is already there, the
	 * replace slides and is added to the back stack, so popping reverses it with the pop
	 * animations. The commit runs asynchronously, so the new fragment is not attached yet when
	 * this returns.
	 */
	public void pushBaseFragment(int containerViewId, BaseFragment fragment) {
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		final boolean bExist = fm.findFragmentById(containerViewId) != null ? true : false;
		
		FragmentTransaction ft = fm.beginTransaction();
		if (bExist) {
			ft.setCustomAnimations(R.anim.push_left_in,  R.anim.push_right_out, R.anim.push_right_in, R.anim.push_left_out);
		}
		ft.replace(containerViewId, fragment);
		if (bExist) {
			ft.addToBackStack(null);
		}
		int index = ft.commit();
		fragment.setBackStackIndex(index);
	}

	/**
	 * Pops whatever entry is on top of the activity's back stack, asynchronously.
	 */
	protected void popSelfFragment() {
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.popBackStack();
	}
	
	/**
	 * Reads the entry count once and queues that many asynchronous pops; for example, three
	 * entries queue three pops, leaving only the root fragment that pushBaseFragment added without
	 * a back stack entry.
	 */
	protected void popAllStackFragments() {
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		final int count = fm.getBackStackEntryCount();
		for (int i = 0; i < count; i++) {
			fm.popBackStack();
		}
	}
	
	/**
	 * Same placement rules as pushBaseFragment, but in this fragment's child manager and with a
	 * tag for later lookup.
	 */
	public void pushChildFragment(int containerViewId, CFragment fragment, String tag) {
		
		FragmentManager fm = getChildFragmentManager();
		
		final boolean bExist = fm.findFragmentById(containerViewId) != null ? true : false;
		// Sampled before the commit, so together with bExist it tells whether this push is the
		// first one onto an empty child back stack.
		final boolean bEmpty = fm.getBackStackEntryCount() == 0 ? true : false;
		
		FragmentTransaction ft = fm.beginTransaction();
		if (bExist) {
			ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_right_out, R.anim.push_right_in, R.anim.push_left_out);
		}
		ft.replace(containerViewId, fragment, tag);
		if (bExist) {
			ft.addToBackStack(null);
		}
		int index = ft.commit();
		fragment.setBackStackIndex(index);
		
		// Registered only on the push that takes the child stack from zero entries to one; placing
		// the root child into an empty container registers nothing. The listener then fires on
		// every later push and pop and unregisters itself once the stack is back to zero. The next
		// first push registers a fresh one, so at most one is attached at a time.
		if (bEmpty && bExist) {
			getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
				
				@Override
				public void onBackStackChanged() {
					Log.d("BaseFragment", "BaseFragment = " + BaseFragment.this + ", onBackStackChanged");
					
					FragmentManager fm = getChildFragmentManager();
					
					final int count = fm.getBackStackEntryCount();
					final int index = getBackStackIndex();

					Log.d("BaseFragment", "BaseFragment = " + BaseFragment.this + ", count = " + count + ", index = " + index);
					
					if (count == 0) {										
						Log.d("BaseFragment", "BaseFragment = " + BaseFragment.this + ", removed");
						getChildFragmentManager().removeOnBackStackChangedListener(this);						
					}
					
					// Runs on every change, pushes as well as pops, including the final pop that
					// has just removed the listener.
					onChildViewPushback();
				}
			});
		}
	}
	
	/**
	 * Hook for subclasses; by default it forwards the pushback to the current child.
	 */
	protected void onChildViewPushback() {
		notifyChildrenPushback();
	}
	
	protected void notifyChildrenShown() {
		
		// notify the first added child fragment
		FragmentManager fm = getChildFragmentManager();
		// The list can be null and can contain null slots; both are skipped before the first added
		// fragment is picked.
		List<Fragment> list = fm.getFragments();
		
		if (list != null) {
			Fragment frag = null;
		    Iterator<Fragment> iter = list.iterator();
		    while(iter.hasNext()) {
		      Fragment next = iter.next();
		      if(next != null && next.isAdded()) {
		    	  frag = next;
		    	  break;
		      }
		    }
		    		    		    
		    // Children that are not CFragment get no callback.
		    if(frag != null && frag instanceof CFragment) {
		    	CFragment baseFrag = (CFragment)frag;
		    	Log.d("CFragment", "onViewShown: " + this);
		    	baseFrag.onViewShown();    	
		    }
		}
	}
	
	protected void notifyChildrenHidden() {

		// notify the first added child fragment
		FragmentManager fm = getChildFragmentManager();
		List<Fragment> list = fm.getFragments();
		
		if (list != null) {
			Fragment frag = null;
		    Iterator<Fragment> iter = list.iterator();
		    while(iter.hasNext()) {
		      Fragment next = iter.next();
		      if(next != null && next.isAdded()) {
		    	  frag = next;
		    	  break;
		      }
		    }
		    
		    if(frag != null && frag instanceof CFragment) {
		    	CFragment baseFrag = (CFragment)frag;
		    	Log.d("CFragment", "onViewHidden: " + this);
		    	baseFrag.onViewHidden();    	
		    }
		}
	}	
	
	protected void notifyChildrenPushback() {

		// notify the first added child fragment
		FragmentManager fm = getChildFragmentManager();
		List<Fragment> list = fm.getFragments();
		
		if (list != null) {
			Fragment frag = null;
		    Iterator<Fragment> iter = list.iterator();
		    while(iter.hasNext()) {
		      Fragment next = iter.next();
		      if(next != null && next.isAdded()) {
		    	  frag = next;
		    	  break;
		      }
		    }
		    		    
		    
		    if(frag != null && frag instanceof CFragment) {
		    	CFragment baseFrag = (CFragment)frag;
		    	Log.d("CFragment", "onViewPushback: " + this);
		    	baseFrag.onViewPushback();    	
		    }
		}
	}
	

    /**
     * Shows the keyboard only when the input method manager reports this view as active, so a view
     * that is not the current input target is ignored.
     */
    public void showSoftInput(View view) {
        Log.d("BaseFragment", "showSoftInput: " + view.toString());
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if ((imm != null) && imm.isActive(view)) {
        	imm.showSoftInput(view, 0);
        }
    }	    
    
    /**
     * Uses the decor view's window token, so the keyboard hides no matter which view in the window
     * has focus, but only while some view is active in the input method.
     */
    public void hideSoftInput() {
        Log.d("BaseFragment", "hideSoftInput");
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if ((imm != null) && imm.isActive())
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }	    

    
    @Override
	public void onAttach(Activity activity) {
		Log.i(TAG, "onAttach " + this +", activity = " + activity);
        super.onAttach(activity); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate " + this + ", savedInstanceState = " + savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView " + this + ", savedInstanceState = " + savedInstanceState);
		// Inflated with a null parent, so layout_ attributes on the layout's root are not applied;
		// subclasses override this to supply their own layout.
		return inflater.inflate(R.layout.listview, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated " + this + ", savedInstanceState = " + savedInstanceState);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		Log.i(TAG, "onViewStateRestored " + this + ", savedInstanceState = " + savedInstanceState); 
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart " + this); 
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume " + this);
		
		super.onResume();

		// Jobs run after super.onResume, so the fragment is already resumed when they act;
		// clearing afterwards makes each job run exactly once.
		for (DoItOnResume res : mDoItOnResumeJobs) {
			res.doIt();
		}
		
		mDoItOnResumeJobs.clear();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState " + this + ", outState = " + outState); 
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause " + this); 
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop " + this);
		super.onStop();
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG, "onLowMemory " + this); 
		super.onLowMemory();
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView " + this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy " + this);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.i(TAG, "onDetach " + this);
		super.onDetach();
	}
}
