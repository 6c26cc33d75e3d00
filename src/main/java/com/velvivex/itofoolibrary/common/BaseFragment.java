/*
 * Base class for fragments hosted by an ActionBarBaseActivity, mostly passing title bar, back,
 * add, refresh, image and text button setup through to that activity and remembering the title so
 * it can be reapplied later. Work that must wait for the resumed state is queued in a list that
 * onResume drains. It pushes fragments into activity or child containers, animating and adding
 * back stack entries only when the container already holds a fragment. Runtime permissions follow
 * one path: a request method stores a single pending callback and asks with a fixed request code;
 * onRequestPermissionsResult passes the result to visible child fragments, then
 * checkRequestPermissionResult maps the code back to its permission set and calls the stored
 * callback. Lifecycle callbacks are logged under TAG.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidadvance.topsnackbar.TSnackbar;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.util.MaterialUtil;
import com.velvivex.itofoolibrary.util.PermissionUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Most title bar helpers cast getActivity() straight to ActionBarBaseActivity without a null
 * check, so they must be called while attached and the host must be that type, or a
 * NullPointerException or ClassCastException follows.
 */
public class BaseFragment extends Fragment {
    public static final String TAG = "BaseFragment-LifeCycle";

    /**
     * One unit of deferred work, run by onResume or at once by runOnResume when the fragment is
     * already resumed.
     */
    public interface DoItOnResume {
        void doIt();
    }

    /**
     * Receiver for a result this fragment hands back, with the request code stored through
     * setFragmentResult.
     */
    public interface Callback {
        void onFragmentResult(int requestCode, int resultCode, Intent intent);
    }

    /**
     * Jobs waiting for the next onResume; onResume runs them in insertion order and then empties
     * the list, and onDestroy empties it too, so a job runs at most once.
     */
    protected ArrayList<DoItOnResume> mDoItOnResumeJobs = new ArrayList<>();

    protected Callback mFragmentCallback;
    /**
     * Request code paired with mFragmentCallback; both are set together by setFragmentResult.
     */
    protected int mCallbackRequestCode;

    /**
     * The single pending permission callback; a second request made before the first result
     * arrives overwrites it, and checkRequestPermissionResult resets it to null after handling one
     * result.
     */
    protected PermissionUtility.IPermissionCallback mPermissionCallback;
    /**
     * Message bar shown while a permission dialog is pending; checkRequestPermissionResult and
     * onDestroy only drop this reference.
     */
    protected TSnackbar mTSnackbar;

    public BaseFragment() {
        super();
    }

    public void addDoItOnResumeJob(DoItOnResume doItOnResume) {
        mDoItOnResumeJobs.add(doItOnResume);
    }

    public void delDoItOnResumeJob(DoItOnResume doItOnResume) {
        mDoItOnResumeJobs.remove(doItOnResume);
    }

    /**
     * A job given while resumed runs synchronously on the caller's thread; otherwise it waits in
     * mDoItOnResumeJobs until the next onResume.
     */
    public void runOnResume(DoItOnResume doItOnResume) {
        if (isResumed()) {
            doItOnResume.doIt();
        } else {
            addDoItOnResumeJob(doItOnResume);
        }
    }

    public ActionBarBaseActivity getActionBarBaseActivity() {
        // Returns null when detached; a host of another type throws ClassCastException here.
        return (ActionBarBaseActivity) getActivity();
    }

    /**
     * Last text title set, kept so resetCustomTitle can reapply it after another screen changes
     * the bar.
     */
    protected CharSequence mTitle = null;

    public void setCustomTitle(CharSequence title) {
        Log.d("BaseFragment", "setCustomTitle: " + this);
        // The title is stored even when detached, so a later resetCustomTitle can still apply it.
        mTitle = title;
        if (null != getActionBarBaseActivity())
            //noinspection ConstantConditions
            getActionBarBaseActivity().setCustomTitle(title);
    }

    public void setCustomTitle(CharSequence title, int images) {
        Log.d("BaseFragment", "setCustomTitle: " + this);
        mTitle = title;
        if (null != getActionBarBaseActivity())
            //noinspection ConstantConditions
            getActionBarBaseActivity().setCustomTitle(title, images);
    }

    public void setCustomTitle(CharSequence title, View.OnClickListener onClickListener) {
        Log.d("BaseFragment", "setCustomTitle: " + this);
        mTitle = title;
        if (null != getActionBarBaseActivity())
            //noinspection ConstantConditions
            getActionBarBaseActivity().setCustomTitle(title, onClickListener);
    }

    /**
     * Last title resource id; 0 means none, which is why the int overloads ignore 0.
     */
    protected int mTitleId = 0;

    public void setCustomTitle(int resid) {
        // A resid of 0 is treated as no title and changes neither mTitleId nor the bar.
        if (resid != 0) {
            Log.d("BaseFragment", "setCustomTitle: " + this);
            mTitleId = resid;
            if (null != getActionBarBaseActivity())
                //noinspection ConstantConditions
                getActionBarBaseActivity().setCustomTitle(resid);
        }
    }

    public void setCustomTitle(int resid, int images) {
        if (resid != 0) {
            Log.d("BaseFragment", "setCustomTitle: " + this);
            mTitleId = resid;
            if (null != getActionBarBaseActivity())
                //noinspection ConstantConditions
                getActionBarBaseActivity().setCustomTitle(resid, images);
        }
    }

    public TextView getTitleBarTitle() {
        return ((ActionBarBaseActivity) getActivity()).getTitleBarTitle();
    }

    /**
     * Text wins over the resource id: after setCustomTitle(R.string.a) then setCustomTitle("Foo"),
     * reset shows "Foo"; and since mTitle is never cleared, setting "Foo" first and R.string.a
     * later still resets to "Foo".
     */
    public void resetCustomTitle() {
        Log.d("BaseFragment", "resetCustomTitle: " + this);
        // Unlike the setters, this does not check for a null activity.
        if (mTitle != null) {
            //noinspection ConstantConditions
            getActionBarBaseActivity().setCustomTitle(mTitle);
            return;
        }
        if (mTitleId != 0) {
            //noinspection ConstantConditions
            getActionBarBaseActivity().setCustomTitle(mTitleId);
        }
    }
    
    public void restoreCustomTitleClickListener() {
        ((ActionBarBaseActivity) getActivity()).restoreCustomTitleBarClickListener();
    }

    public void setBackButton(View.OnClickListener onClickListener) {
        Log.d("BaseFragment", "setBackButton: " + this);
        ActionBarBaseActivity act = ((ActionBarBaseActivity) getActivity());
        // The back button is made visible before the listener is attached, replacing whatever
        // listener it had.
        act.showBackButton();
        //noinspection ConstantConditions
        act.getBackButton().setOnClickListener(onClickListener);
    }

    public void restoreBackButtonClickListener() {
        ((ActionBarBaseActivity) getActivity()).restoreBackButtonClickListener();
    }

    public void setAddButton(View.OnClickListener onClickListener) {
        Log.d("BaseFragment", "setAddButton: " + this);
        //noinspection ConstantConditions
        getActionBarBaseActivity().showAddButton(onClickListener);
    }

    public void restoreAddButtonClickListener() {
        ((ActionBarBaseActivity) getActivity()).restoreAddButtonClickListener();
    }

    public void setRefreshButton(View.OnClickListener onClickListener) {
        Log.d("BaseFragment", "setRefreshButton: " + this);
        //noinspection ConstantConditions
        getActionBarBaseActivity().showRefreshButton(onClickListener);
    }

    public void restoreRefreshButtonClickListener() {
        ((ActionBarBaseActivity) getActivity()).restoreRefreshButtonClickListener();
    }

    /**
     * Logs under the setRefreshButton label.
     */
    public void setImageButton(int resId, View.OnClickListener onClickListener) {
        Log.d("BaseFragment", "setRefreshButton: " + this);
        //noinspection ConstantConditions
        getActionBarBaseActivity().showImageButon(resId, onClickListener);
    }

    public void restoreImageButtonClickListener() {
        ((ActionBarBaseActivity) getActivity()).restoreImageButtonClickListener();
    }

    public void setRightTextButton(CharSequence title, View.OnClickListener onClickListener) {
        Log.d("BaseFragment", "setRightTextButton: " + this);
        ActionBarBaseActivity act = ((ActionBarBaseActivity) getActivity());
        // Shows the text button first, then replaces its listener through getTextButton().
        act.showTextButton(title);
        //noinspection ConstantConditions
        act.getTextButton().setOnClickListener(onClickListener);
    }

    public void setRightTextButton(int resId, View.OnClickListener onClickListener) {
        Log.d("BaseFragment", "setRightTextButton: " + this);
        ActionBarBaseActivity act = ((ActionBarBaseActivity) getActivity());
        act.showTextButton(resId);
        //noinspection ConstantConditions
        act.getTextButton().setOnClickListener(onClickListener);
    }

    /**
     * Toggles only the enabled state; the button's visibility and listener stay as they are.
     */
    public void enableRightTextButton(boolean enabled) {
        //noinspection ConstantConditions
        getActionBarBaseActivity().getTextButton().setEnabled(enabled);
    }

    public void restoreTextButtonClickListener() {
        ((ActionBarBaseActivity) getActivity()).restoreTextButtonClickListener();
    }

    public void setRightLLView(int resId) {
        ((ActionBarBaseActivity) getActivity()).showRightLLView(resId);
    }

    public LinearLayout getRightLLView() {
        return ((ActionBarBaseActivity) getActivity()).getRightLLView();
    }

    public void setLeftLLView(int resId) {
        ((ActionBarBaseActivity) getActivity()).showLeftLLView(resId);
    }

    public LinearLayout getLeftLLView() {
        return ((ActionBarBaseActivity) getActivity()).getLeftLLView();
    }

    public void restoreBarLeft() {
        Log.d("BaseFragment", "restoreBarLeft: " + this);
        //noinspection ConstantConditions
        getActionBarBaseActivity().restoreBarLeft();
    }

    public void restoreBarRight() {
        Log.d("BaseFragment", "restoreBarRight: " + this);
        //noinspection ConstantConditions
        getActionBarBaseActivity().restoreBarRight();
    }

    /**
     * Restores the bar itself and then every button listener, so one call undoes all the
     * set*Button overrides above.
     */
    public void restoreCustomTitleBar() {
        Log.d("BaseFragment", "restoreCustomTitleBar: " + this);
        //noinspection ConstantConditions
        getActionBarBaseActivity().restoreCustomTitleBar();
        getActionBarBaseActivity().restoreBackButtonClickListener();
        getActionBarBaseActivity().restoreAddButtonClickListener();
        getActionBarBaseActivity().restoreRefreshButtonClickListener();
        getActionBarBaseActivity().restoreImageButtonClickListener();
        getActionBarBaseActivity().restoreTextButtonClickListener();
    }

    public void restoreTitleCustomView() {
        Log.d("BaseFragment", "restoreTitleCustomView: " + this);
        //noinspection ConstantConditions
        getActionBarBaseActivity().restoreTitleCustomView();
    }

    public void restoreActionBar(View view) {
        Log.d("BaseFragment", "restoreActionBar: " + this);
        //noinspection ConstantConditions
        getActionBarBaseActivity().restoreActionBar(view);
    }

    public void showFloatHandle(FloatHandle.FloatHandleListener floatHandleListener) {
        // The float handle helpers quietly do nothing when detached, and isFloatShown reports
        // false in that case.
        ActionBarBaseActivity activity = getActionBarBaseActivity();
        if (activity == null)
            return;
        activity.showFloatHandle(floatHandleListener);
    }

    public void hideFloatHandle() {
        ActionBarBaseActivity activity = getActionBarBaseActivity();
        if (activity == null)
            return;
        activity.hideFloatHandle();
    }

    public boolean isFloatShown() {
        ActionBarBaseActivity activity = getActionBarBaseActivity();
        if (activity == null)
            return false;
        return activity.isFloatShown();
    }

    /**
     * Value from the last commit that pushed this fragment, or -1 when never pushed through
     * pushBaseFragment or pushChildFragment.
     */
    protected int mInBackStackIndex = -1;

    protected void setBackStackIndex(int index) {
        mInBackStackIndex = index;
    }

    protected int getBackStackIndex() {
        return mInBackStackIndex;
    }

    /**
     * Scans the activity's back stack from the bottom and returns the position i, not the entry
     * id, of the first entry whose id equals this fragment's getId(); -1 when none matches.
     */
    protected int getSelfBackStackIndex() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(i);
            if (entry != null) {
                if (entry.getId() == this.getId() ) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns without doing anything when this fragment is detached.
     */
    public void pushBaseFragment(int rid, BaseFragment fragment, boolean addToBackStack) {
        int replacedResId = R.id.framelayout_fragment;
        if (getActivity() == null)
            return;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // True when the container already holds a fragment; only then is the replace animated and,
        // if asked, put on the back stack, so the first fragment placed in an empty container is
        // never pushed.
        boolean ac = (fm.findFragmentById(rid) != null);
        FragmentTransaction transaction = fm.beginTransaction();
        if (ac)
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_right_out,
                    R.anim.push_right_in, R.anim.push_left_out);
        // Class name serves as both the tag and the back stack entry name, so two fragments of the
        // same class share a tag.
        transaction.replace(rid, fragment, fragment.getClass().getName());
        if (ac && addToBackStack)
            transaction.addToBackStack(fragment.getClass().getName());
        // commit() returns the back stack entry id when addToBackStack was called and a negative
        // number otherwise; the pushed fragment keeps it via setBackStackIndex.
        int index = transaction.commit();
        fragment.setBackStackIndex(index);
    }

    public void popSelfFragment() {
        // Pops the top entry of the manager holding this fragment, which need not be the entry
        // that added this fragment; popBackStack is asynchronous.
        getFragmentManager().popBackStack();
    }

    protected void popAllStackFragments() {
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // The count is read once; each popBackStack call is only queued, so calling it count
            // times removes every entry once the queue runs.
            int count = fm.getBackStackEntryCount();
            for (int i = 0; i < count; i++) {
                fm.popBackStack();
            }
        }
    }

    /**
     * Same push rule as pushBaseFragment but within this fragment's child manager, with a
     * caller-chosen tag and an unnamed back stack entry added whenever the container was occupied.
     */
    public void pushChildFragment(int rid, CFragment fragment, String tag) {
        FragmentManager fm = getChildFragmentManager();
        boolean ac = (fm.findFragmentById(rid) != null);
        // Read before commit; because the first push into an empty container adds no entry, each
        // push made while the child back stack is empty registers another listener.
        boolean isFirst = fm.getBackStackEntryCount() == 0;
        FragmentTransaction transaction = fm.beginTransaction();
        if (ac)
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_right_out,
                    R.anim.push_right_in, R.anim.push_left_out);
        transaction.replace(rid, fragment, tag);
        if (ac)
            transaction.addToBackStack(null);
        int index = transaction.commit();
        fragment.setBackStackIndex(index);
        if (isFirst) {
            // This listener only logs and unregisters itself once the child back stack returns to
            // zero entries.
            getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    Log.d("BaseFragment", "BaseFragment = " + BaseFragment.this + ", onBackStackChanged");
                    int count = getChildFragmentManager().getBackStackEntryCount();
                    // getBackStackIndex here is this parent fragment's own index, not the child's.
                    int index = getBackStackIndex();
                    Log.d("BaseFragment", "BaseFragment = " + BaseFragment.this
                            + ", count = " + count + ", index = " + index);
                    if (count == 0) {
                        Log.d("BaseFragment", "BaseFragment = " + BaseFragment.this + ", removed");
                        getChildFragmentManager().removeOnBackStackChangedListener(this);
                    }
                }
            });
        }
    }

    public void showSoftInput(View view) {
        Log.d("BaseFragment", "showSoftInput: " + view.toString());
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        //noinspection ConstantConditions
        boolean isIMMShowing = (manager != null && manager.isActive(view));
        if (isIMMShowing) {
            //noinspection ConstantConditions
            manager.showSoftInput(view, 0);
        }
    }

    public void hideSoftInput() {
        Log.d("BaseFragment", "hideSoftInput");
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        //noinspection ConstantConditions
        boolean isIMMShowing = (null != manager && manager.isActive());
        if (isIMMShowing) {
            //noinspection ConstantConditions
            manager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                    0);
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach " + this +
                ", context = " + context);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + this +
                ", savedInstanceState = " + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.i(TAG, "onCreateView " + this +
                ", savedInstanceState = " + savedInstanceState);
        // Inflates with a null root, so the layout's root gets no layout params from container;
        // subclasses override this for their own layout.
        return inflater.inflate(R.layout.listview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated " + this +
                ", savedInstanceState = " + savedInstanceState);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated " + this +
                ", savedInstanceState = " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.i(TAG, "onViewStateRestored " + this +
                ", savedInstanceState = " + savedInstanceState);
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
        // Iterates over a copy so a job may add or remove jobs without a
        // ConcurrentModificationException; jobs added during the loop are then cleared with the
        // rest and do not run.
        for (DoItOnResume job : new ArrayList<>(mDoItOnResumeJobs))
            job.doIt();
        mDoItOnResumeJobs.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState " + this +
                ", outState = " + outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged " + this +
                ", newConfig = " + newConfig);
        super.onConfigurationChanged(newConfig);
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
        // With mPermissionCallback null, a permission result arriving after this point is ignored
        // by checkRequestPermissionResult.
        mDoItOnResumeJobs.clear();
        mFragmentCallback = null;
        mPermissionCallback = null;
        mTSnackbar = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach " + this);
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + this +
                ", requestCode = " + requestCode +
                ", resultCode = " + resultCode +
                ", data = " + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Results delivered to this fragment are passed on to child fragments that are added and
        // not hidden, so nested fragments also receive them.
        List<Fragment> fragments = this.getChildFragmentManager().getFragments();
        if (null != fragments && !fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                if (null != fragment && fragment.isAdded() && !fragment.isHidden()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        Log.i(TAG, "onRequestPermission " + this +
                ", requestCode = " + requestCode +
                ", permissions = " + permissions +
                ", grantResults = " + grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Children get the result first; this fragment's own pending callback is handled
        // afterwards.
        List<Fragment> fragments = this.getChildFragmentManager().getFragments();
        if (null != fragments && !fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                if (null != fragment && fragment.isAdded() && !fragment.isHidden()) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
        checkRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void finalize() throws Throwable {
        Log.i(TAG, "finalize " + this);
        super.finalize();
    }

    /**
     * Climbs getParentFragment() until a fragment without a parent is reached; returns this when
     * it is not nested.
     */
    public Fragment getTopFragment() {
        Fragment fragment = this;
        while (fragment != null) {
            Fragment parent = fragment.getParentFragment();
            if (parent == null) {
                break;
            }
            fragment = parent;
        }
        return fragment;
    }

    /**
     * Only stores the callback and request code.
     */
    public void setFragmentResult(Callback callback, int requestCode) {
        mFragmentCallback = callback;
        mCallbackRequestCode = requestCode;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // permission
    //
    ///////////////////////////////////////////////////////////////////////////

    public void requestCameraPermission(PermissionUtility.IPermissionCallback callback) {
        // When not yet granted, a message bar explains the request, the callback is saved and the
        // system is asked with code 7001; when already granted, the callback fires at once with no
        // dialog.
        if (!hasPermissionsGranted(PermissionUtility.CAMERA_PERMISSIONS)) {
            mTSnackbar = MaterialUtil.showMsgBar(
                    getActivity(),
                    getString(R.string.permission_camera_title),
                    getString(R.string.permission_camera_tip)
            );
            mPermissionCallback = callback;
            requestPermissions(PermissionUtility.CAMERA_PERMISSIONS, 7001);
        } else {
            callback.onGranted();
        }
    }

    public void requestExternalStoragePermission(PermissionUtility.IPermissionCallback callback) {
        String[] permissions = PermissionUtility.getExternalStoragePermissions();
        // An empty permission list means there is nothing to ask for, so the callback succeeds at
        // once.
        if (permissions.length == 0) {
            callback.onGranted();
        } else {
            if (!hasPermissionsGranted(permissions)) {
                mTSnackbar = MaterialUtil.showMsgBar(
                        getActivity(),
                        getString(R.string.permission_storage_title),
                        getString(R.string.permission_storage_tip)
                );
                mPermissionCallback = callback;
                requestPermissions(permissions, 7002);
            } else {
                callback.onGranted();
            }
        }
    }

    public void requestLocationPermission(PermissionUtility.IPermissionCallback callback) {
        if (!hasPermissionsGranted(PermissionUtility.LOCATION_PERMISSIONS)) {
            // The explanation bar appears only when isApplicationGuardianCare() is true; the
            // request itself is made in either case.
            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                mTSnackbar = MaterialUtil.showMsgBar(
                        getActivity(),
                        getString(R.string.permission_guardian_location_title),
                        getString(R.string.permission_guardian_location_tip)
                );
            }
            mPermissionCallback = callback;
            requestPermissions(PermissionUtility.LOCATION_PERMISSIONS, 7003);
        } else {
            callback.onGranted();
        }
    }

    /**
     * Uses code 7008 and shows the same location explanation, again only when
     * isApplicationGuardianCare() is true.
     */
    public void requestMediaLocationPermission(PermissionUtility.IPermissionCallback callback) {
        String[] permissions = PermissionUtility.getMediaLocationPermissions();
        if (permissions.length == 0) {
            callback.onGranted();
        } else {
            if (!hasPermissionsGranted(permissions)) {
                if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    mTSnackbar = MaterialUtil.showMsgBar(
                            getActivity(),
                            getString(R.string.permission_guardian_location_title),
                            getString(R.string.permission_guardian_location_tip)
                    );
                }
                mPermissionCallback = callback;
                requestPermissions(permissions, 7008);
            } else {
                callback.onGranted();
            }
        }
    }

    public void requestCapturePermission(PermissionUtility.IPermissionCallback callback) {
        String[] permissions = PermissionUtility.getCapturePermissions();
        // There is no length check here, but an empty list still succeeds because
        // hasPermissionsGranted returns true for an empty array.
        if (!hasPermissionsGranted(permissions)) {
            mTSnackbar = MaterialUtil.showMsgBar(
                    getActivity(),
                    getString(R.string.permission_capture_title),
                    getString(R.string.permission_capture_tip)
            );
            mPermissionCallback = callback;
            requestPermissions(permissions, 7004);
        } else {
            callback.onGranted();
        }
    }

    /**
     * Same flow with code 7006, but no message bar is shown before asking.
     */
    public void requestLoginPermission(PermissionUtility.IPermissionCallback callback) {
        String[] permissions = PermissionUtility.getLoginPermissions();
        if (permissions.length == 0) {
            callback.onGranted();
        } else {
            if (!hasPermissionsGranted(permissions)) {
                mPermissionCallback = callback;
                requestPermissions(permissions, 7006);
            } else {
                callback.onGranted();
            }
        }
    }

    /**
     * True only when every permission is granted, so an empty array gives true; requireContext()
     * throws IllegalStateException when detached.
     */
    public boolean hasPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(requireContext(), permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any permission in the set calls for a rationale; an empty set gives false.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public void checkRequestPermissionResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Results arriving with no pending callback, for example for a child's request, end here
        // without effect.
        if (null != mPermissionCallback) {
            if (mTSnackbar != null) {
                mTSnackbar = null;
            }
            // Each code maps back to the permission set its request method used, so the length
            // comparison in checkPermission is made against the set that was asked for.
            switch (requestCode) {
                case 7001:
                    dealWithPermissionResult(PermissionUtility.CAMERA_PERMISSIONS, grantResults);
                    break;
                case 7002:
                    dealWithPermissionResult(
                            PermissionUtility.getExternalStoragePermissions(),
                            grantResults);
                    break;
                case 7003:
                    dealWithPermissionResult(PermissionUtility.LOCATION_PERMISSIONS, grantResults);
                    break;
                case 7008:
                    dealWithPermissionResult(
                            PermissionUtility.getMediaLocationPermissions(),
                            grantResults);
                    break;
                case 7004:
                    dealWithPermissionResult(PermissionUtility.getCapturePermissions(), grantResults);
                    break;
                case 7006:
                    dealWithPermissionResult(PermissionUtility.getLoginPermissions(), grantResults);
                    break;
                // Code 7005 invokes no callback, yet the pending callback is still cleared below.
                case 7005:
                    break;
                default:
                    // Unknown codes fall back to the permissions array the system returned.
                    dealWithPermissionResult(permissions, grantResults);
                    break;
            }
            // Cleared after every handled result, so each stored callback is answered at most
            // once.
            mPermissionCallback = null;
        }
    }

    private void dealWithPermissionResult(String[] permissions, int[] grantResults) {
        if (checkPermission(permissions, grantResults)) {
            mPermissionCallback.onGranted();
        } else {
            // Only callbacks that also implement IPermissionCallback2 hear about a denial; plain
            // callbacks get nothing.
            if (mPermissionCallback instanceof PermissionUtility.IPermissionCallback2) {
                ((PermissionUtility.IPermissionCallback2) mPermissionCallback).onDenied();
            }
            // When no permission in the set calls for a rationale the forbidden tip is shown,
            // otherwise the denied tip.
            if (!shouldShowRequestPermissionRationale(permissions)) {
                PermissionUtility.showForbiddenTip(getActivity(), permissions, grantResults);
            } else {
                PermissionUtility.showDeniedTip(getActivity(), permissions, grantResults);
            }
        }
    }

    public static boolean checkPermission(String[] permissions, int[] grantResults) {
        // A cancelled request returns empty results, so against a non-empty set the length
        // mismatch gives false; for example two permissions with results {GRANTED} fail here.
        if (permissions.length != grantResults.length) {
            return false;
        }
        // Every result must be granted: {GRANTED, DENIED} returns false at the second entry, while
        // two empty arrays return true.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
