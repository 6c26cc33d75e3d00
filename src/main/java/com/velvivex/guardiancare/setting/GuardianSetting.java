/*
 * Lists the account's guardians: a separator, the current user's row at index 1, the other
 * guardians, then an add button. Data comes from the Guardians singleton. The fragment registers
 * as its observer, requests a query, and builds rows from the cached list; each onGuardiansChanged
 * rebuilds the rows and notifies the ZListView. Tapping a row or the add button pushes NewGuardian
 * on the parent MinderTabsFragment. Long-clicking another guardian offers deletion, which shows a
 * progress dialog that an onError callback for DELETEGUARDIAN hides.
 */
package com.velvivex.guardiancare.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.Guardians;
import com.velvivex.guardiancare.storage.CoreDataGuardian;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.CFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class GuardianSetting extends CFragment implements Guardians.GuardiansChangeObserver {

	/**
	 * The same list object is handed to ZListView in onViewCreated; initItems clears and refills
	 * it rather than replacing it.
	 */
	private ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();
	private ZListView mZListView;

	/**
	 * Parallel arrays: a relation matching RelationShipNames[i], ignoring case, is shown as string
	 * resource RelationShipIds[i], e.g. "mom" at index 1 shows R.string.Mom. Both must keep the
	 * same length and order.
	 */
	private static final String[] RelationShipNames = {"Dad", "Mom", "Grandpa", "Grandma", "Mgf", "Mgm"};
	private static final int[] RelationShipIds = {R.string.Dad, R.string.Mom, R.string.Grandpa, R.string.Grandma, R.string.paternal, R.string.maternal};
	
	private void initItems(ArrayList<CoreDataGuardian> guardians) {
		mItems.clear();
		
		mItems.add(new ZListView.ZListSeparatorItem(R.string.setting_member));

		SItemGuardian itemMine = null;
		// With a null list only the separator and the add button are produced, and no row for the
		// current user.
		if(guardians != null){
			for(CoreDataGuardian guardian : guardians){
				// Case-insensitive match against the logged-in name; if several match, the last
				// one becomes itemMine.
				if(guardian.getUsername().equalsIgnoreCase(Network.getInstance().getUserName())){
					itemMine = new SItemGuardian(guardian);
				} else {
					mItems.add(new SItemGuardian(guardian));
				}
			}
			//自己的信息永远放在第一个位置
			if(itemMine != null){
				mItems.add(1, itemMine);
			} else {
				// When the user is not in the list, a placeholder with an empty relation still
				// gives them the first row, with an empty detail.
				CoreDataGuardian fakeMine = new CoreDataGuardian(Network.getInstance().getUserName(), "");
				itemMine = new SItemGuardian(fakeMine);
				mItems.add(1, itemMine);
			}
		}
		
		mItems.add(new SItemNewGuardian());
	}

	private class SItemGuardian extends ZListView.ZListSingleLineItem {
		private CoreDataGuardian mGuardian;

		public SItemGuardian(CoreDataGuardian guardian) {
			super();
			mGuardian = guardian;
			// The current user gets a fixed "me" title resource instead of the username.
			if(guardian.getUsername().equalsIgnoreCase(Network.getInstance().getUserName())){
				mTitleId = R.string.setting_guardian_me;
			} else {
				mTitle = guardian.getUsername();
			}
			
			mDetail = guardian.getRelation();
			// A relation matching no known name is shown exactly as stored.
			for( int i = 0; i < RelationShipNames.length; i++ ){
				String name = RelationShipNames[i];
				if( mDetail.equalsIgnoreCase(name) ){
					mDetail = getResources().getString(RelationShipIds[i]);
				}
			}
			
		}
		
		String getUsername(){
			return mGuardian.getUsername();
		}

		@Override
		public void onClick() {
			// Does nothing when the fragment has no activity.
			if (getActionBarBaseActivity()==null) return;
			MinderTabsFragment tabsFragment = getTabsFragment();
			// Passes this guardian's username and relation; the add button passes null for both.
			NewGuardian newGuardian = NewGuardian.newInstance(mGuardian.getUsername(), mGuardian.getRelation(), tabsFragment);
			tabsFragment.pushZFragment(newGuardian);			
		}
		
        @Override
        public View getView(LayoutInflater inflater) {
            // Assumes the base row view is a LinearLayout and splits its width weights 0.4 to 0.6
            // between title and detail.
            LinearLayout layout = (LinearLayout) super.getView(inflater);
            
            View titleV = layout.findViewById(R.id.title);
            View detailV = layout.findViewById(R.id.detail);
            
            LinearLayout.LayoutParams titleLp = (LinearLayout.LayoutParams) titleV.getLayoutParams();
            titleLp.weight = 0.4f;
            titleV.setLayoutParams(titleLp);
            
            LinearLayout.LayoutParams detailLp = (LinearLayout.LayoutParams) detailV.getLayoutParams();
            detailLp.weight = 0.6f;
            detailV.setLayoutParams(detailLp);
            
            return layout;
        }
	}
	
	private class SItemNewGuardian extends ZListView.ZListButtonItem {
		public SItemNewGuardian() {
			super(R.string.setting_addguardian);
		}

		@Override
		public void onClick() {
			if (getActionBarBaseActivity()==null) return;
			// Adding stops once the cached list holds 10 or more guardians; at 9 the form still
			// opens.
			if (Guardians.getInstance().getGuardians().size() >= 10) {
			    ToastUtil.INSTANCE.show(R.string.setting_addguardian_max_tip);
			    return;
			}	    
			MinderTabsFragment tabsFragment = getTabsFragment();
			NewGuardian newGuardian = NewGuardian.newInstance(null, null, tabsFragment);
			tabsFragment.pushZFragment(newGuardian);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listview, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listview = (ListView)view.findViewById(R.id.list);
		mZListView = new ZListView(listview, mItems, 20);
		listview.setOnItemLongClickListener(new OnLongClickOptionItemProc());

		// Registering before queryGuardians lets the query's change report reach
		// onGuardiansChanged, while initItems fills the rows from the current cache in the
		// meantime.
		Guardians.getInstance().addObserver(this);
		Guardians.getInstance().queryGuardians();
		initItems(Guardians.getInstance().getGuardians());
	}
	
	@Override
	public void onDestroyView() {
		Guardians.getInstance().removeObserver(this);
		super.onDestroyView();
	}

	/**
	 * The cast assumes this fragment is always a child of MinderTabsFragment.
	 */
	public MinderTabsFragment getTabsFragment(){
		return (MinderTabsFragment)getParentFragment();
	}

	@Override
	public void onGuardiansChanged(ArrayList<CoreDataGuardian> guardians) {
		initItems(guardians);
		mZListView.notifyDataSetChanged();
	}
	
	@Override
	public void onError(ItofooProtocol.RequestCommand command, int errorCode, JSONObject jsonObj) {
		// When not resumed the error is queued as ResOnError and replayed through onError on
		// resume.
		if(!isResumed()){
			ResOnError r = new ResOnError();
			r.command = command;
			r.errorCode = errorCode;
			addDoItOnResumeJob(r);
			return;
		}
		
		if(command==ItofooProtocol.RequestCommand.DELETEGUARDIAN){
			// The progress is hidden for any DELETEGUARDIAN result, and a toast appears only for a
			// non-zero code.
			ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "delGuardians");
			if(errorCode!=0){
				Toast.makeText(getActivity(), R.string.delete_fail, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	//删除当前所选的亲友
	private class OnLongClickOptionItemProc implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked position is used directly as an index into mItems.
			ZListView.ZListItem item = mItems.get(position);
			// only guardian rows offer the delete menu
			if(!(item instanceof SItemGuardian)){
				return false;
			}
			SItemGuardian guardian = (SItemGuardian)item;
			// The user's own row consumes the long click but shows no menu.
			if(guardian.getUsername().equalsIgnoreCase(Network.getInstance().getUserName())){
				return true;
			}
			ZDialogFragment.MenuDialogFragment.newInstance(guardian.getUsername(), R.array.menu_delete, new DeleteMenuClickListener(guardian.getUsername())).show(getFragmentManager(), "guardianItemMenu");
			return true;
		}
	}
	
	private class DeleteMenuClickListener implements ZDialogFragment.OnMenuClickListener {
		private String mUsername;
		public DeleteMenuClickListener(String username) {
			mUsername = username;
		}

		@Override
		public void onClickItem(DialogInterface dialog, int which) {
			// which is not checked, so any item in the menu starts the deletion of this username.
			Guardians.getInstance().delGuardians(mUsername);
			// The "delGuardians" tag must match the hideProgress call in onError.
			ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "delGuardians", true);
		}
	}
	
	/**
	 * jsonObj is never set by onError, so the replay always passes null.
	 */
	class ResOnError implements BaseFragment.DoItOnResume{
		ItofooProtocol.RequestCommand command;
		int errorCode;
		JSONObject jsonObj;
		@Override
		public void doIt(){
			onError(command, errorCode, jsonObj);
		}
	}
}
