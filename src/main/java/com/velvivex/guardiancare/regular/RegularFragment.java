/*
 * Hosts a stack of child screens in R.id.regular_content_fragment. It starts with a baby list and
 * pushes a baby's event list when a baby is clicked. Overlay screens for adding a baby, a pickup
 * reminder, or a restored breast-feeding record go through pushZFragment. On creation, if the user
 * is logged in, it also schedules a score dialog, checks for an app update, refreshes the group
 * list and loads the text size mode. On resume it pops the event list if that baby has since
 * disappeared, and back presses pop the child back stack while the tab is visible.
 */
package com.velvivex.guardiancare.regular;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.BabyGridFragment;
import com.velvivex.guardiancare.event.BreastFragment;
import com.velvivex.guardiancare.home.TabItemFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.CFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.needhelp.ScoreDialogUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.setting.SItemCheckUpdate;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.GregorianCalendar;

import org.json.JSONObject;

public class RegularFragment extends TabItemFragment implements BabyGridFragment.OnClickBabyListener {

	/**
	 * Both tags are the only way child screens are found again, so every push of a list must use
	 * the matching tag.
	 */
	private static final String TAG_REGULAR_CHILD_BABYLIST = "BabyListFragment";
	public static final String TAG_REGULAR_CHILD_BABYEVENTLIST = "BabyEventListFragment";

	/**
	 * Gives the fragment an empty arguments bundle.
	 */
	public static RegularFragment newInstance() {
		Bundle args = new Bundle();
		RegularFragment ret = new RegularFragment();
		ret.setArguments(args);
		return ret;
	}

	public RegularFragment() {
	}
	
	//@returns true if a saved breast record was restored.
	public boolean checkBreastRecord(){
		// Restores only when the setting exists, both babyid and date are non-zero, and BabyData
		// still knows the baby; in every other case nothing is pushed and false is returned.
		JSONObject json = Setting.sInstance.getJSONObjectSettingByKey("ALL_BREAST_RECORD_BABY_ID");
		if (json!=null){
			int babyid = Network.parseIntValue(json, "babyid", 0);
			long date = Network.parseLongValue(json, "date", 0L);
			if (babyid!=0 && date!=0){
				BabyInformation baby = BabyData.getInstance().getBabyById(babyid);
				if (baby!=null){
					BabyEventListFragment babyeventlist = BabyEventListFragment.newInstance(baby);
					// The event list is pushed first and then passed into
					// EventBaseFragment.newInstance, so the breast screen opens over the list of
					// the same baby.
					pushChildFragment(R.id.regular_content_fragment, babyeventlist, TAG_REGULAR_CHILD_BABYEVENTLIST);
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTimeInMillis(date);
					// The cast relies on newInstance returning a BreastFragment for the BREAST
					// event type.
					BreastFragment fragment = (BreastFragment)EventBaseFragment.newInstance(babyid, ItofooProtocol.BabyEvent.BREAST, null, calendar, babyeventlist);
					// The saved JSON is applied before clearBreastRecord is called, so the
					// fragment has its values before the record is cleared.
					fragment.restoreSavedData(json);
					fragment.clearBreastRecord();
					pushZFragment(fragment);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Acts only when the event list is added and visible. A babyid of 0, which is also getInt's
	 * default when the key is absent, skips the check; otherwise a baby missing from BabyData pops
	 * the top child entry at once.
	 */
	private void checkBabyIfNotExist(){
		Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_REGULAR_CHILD_BABYEVENTLIST);
		if (fragment!=null && fragment.isAdded() && fragment.isHidden()==false){
			//check baby id.
			BabyEventListFragment babyeventfragment = (BabyEventListFragment)fragment;
			Bundle bundle = babyeventfragment.getArguments();
			int babyid = bundle.getInt("babyid");
			if (babyid!=0 && BabyData.getInstance().getBabyById(babyid)==null){
				getChildFragmentManager().popBackStackImmediate();
			}
		}
	}

	/**
	 * Keeps onViewCreated from stacking a second baby list when the container already holds a
	 * restored child.
	 */
	private boolean isChildEmpty(){
		FragmentManager manager = getChildFragmentManager();
		return manager.findFragmentById(R.id.regular_content_fragment)==null;
	}

	/**
	 * The HTTP result is applied through runOnResume, so the UI is touched only when resumed. With
	 * error 0, update == 1 sets hasNewVersion and refreshes the settings tab, and any other value
	 * clears it; a non-zero error leaves the flag as it was.
	 */
	private void checkUpdate() {
		SItemCheckUpdate.checkUpdate(this, new Network.OnHttpResult() {
			
			@Override
			public void onHttpResult(long id, final JSONObject jsonObj, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					
					@Override
					public void doIt() {
						if(error == 0){
							int updateFlag = jsonObj.optInt("update");		
							if (updateFlag == 1) {
								Network.getInstance().hasNewVersion = true;
								getOnlineFragment().refreshSettingTab();
							}
							else {
								Network.getInstance().hasNewVersion = false;
							}	
						}
					}
				});				
            }
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All four start-up tasks are skipped when not logged in.
		if (Network.getInstance().isLoginOK()){
			// Delay of 14 days: 14 * 24 * 3600 = 1,209,600, times 1000L gives 1,209,600,000 ms as
			// a long.
			ScoreDialogUtils.timerScoreDialog(this, 14 * 24 * 3600 * 1000L);
			checkUpdate();
			GroupList.sInstance.refreshGroupList();
			TextUtility.loadTextSizeMode();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_regular, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (isChildEmpty()){
			BabyListFragment babyListFragment = new BabyListFragment();
			pushChildFragment(R.id.regular_content_fragment, babyListFragment, TAG_REGULAR_CHILD_BABYLIST);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		checkBabyIfNotExist();
	}


	@Override
	public boolean onBackPressed() {
		if (isVisible()){
			FragmentManager manager = getChildFragmentManager();
			if (manager.getBackStackEntryCount()>0){
				manager.popBackStackImmediate();
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null both when the container is empty and when its top fragment is not a CFragment.
	 */
	public CFragment findTopStackCFragment(){
		FragmentManager manager = getChildFragmentManager();
		Fragment fragment = manager.findFragmentById(R.id.regular_content_fragment);
		if (fragment instanceof CFragment){
			return (CFragment)fragment;
		}
		return null;
	}

	public void pushNewBaby(){
		// Passing null to newInstance opens the screen without an existing baby.
		NewBabyFragment fragment = NewBabyFragment.newInstance(null);
		pushZFragment(fragment);
	}

	public void pushBabyEventList(BabyInformation baby){
		BabyEventListFragment babyEventListFragment = BabyEventListFragment.newInstance(baby);
		pushChildFragment(R.id.regular_content_fragment, babyEventListFragment, TAG_REGULAR_CHILD_BABYEVENTLIST);
	}
	
	public void pushBabyPickup(BabyInformation baby){
		// The arguments carry the baby's id and base JSON with the PICKUP_KIDS_REMIND event type,
		// opened as an overlay rather than a child.
		Bundle bundle = EventBaseFragment.createArguments(baby._babyid, baby.toBaseJson(), ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND);
		pushZFragment(EventBaseFragment.newInstanceForArguments(bundle, ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND, null));
	}

	/**
	 * Same as the overload above but builds the list from a bare baby id.
	 */
	public void pushBabyEventList(int babyid){
		BabyEventListFragment babyEventListFragment = BabyEventListFragment.newInstance(babyid);
		pushChildFragment(R.id.regular_content_fragment, babyEventListFragment, TAG_REGULAR_CHILD_BABYEVENTLIST);
	}

	public void popBabyEventList() {
		// Does nothing when no event list is registered under its tag.
		BabyEventListFragment fragment = getBabyEventListFragment();
		if (fragment != null)
			fragment.popSelfFragment();
	}
	
	public BabyEventListFragment getBabyEventListFragment() {
		return (BabyEventListFragment)getChildFragmentManager().findFragmentByTag(TAG_REGULAR_CHILD_BABYEVENTLIST);
	}

	public BabyListFragment getBabyListFragment() {
		return (BabyListFragment)getChildFragmentManager().findFragmentByTag(TAG_REGULAR_CHILD_BABYLIST);
	}

	@Override
	public void onClickBaby(BabyInformation baby) {
		pushBabyEventList(baby);
	}
	
	@Override
	public void onClickBabyPickup(BabyInformation baby) {
		pushBabyPickup(baby);
	}
	
	@Override
	public void onClickAddBaby() {
		// Adding is refused once 16 or more babies have this user as primary guardian; with 15 the
		// new-baby screen still opens.
		if (BabyData.getInstance().getPrimaryGuardianBabyCount() >= 16){
			showAlert(R.string.add_baby_max_count_limit);
			return;
		}
		pushNewBaby();
	}

	private void showAlert(int msg) {
		// All alerts from this screen share one dialog tag.
		ZDialogFragment.showAlert(this, msg, "regular_fragment_alert");
	}
	
	@Override
	public int getTitleId() {
		return R.string.main_usual;
	}
}
