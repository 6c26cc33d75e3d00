/*
 * Shows the user's babies as a pull-to-refresh grid inside a parent fragment, with a header row
 * for network or service errors and separate empty views for normal and search modes. An inner
 * event object is registered with BabyData and BabyPushMessage in onCreate and removed in
 * onDestroy. Its callbacks, deferred through runOnResume, reload the adapter from BabyData and
 * re-check which empty view to show. Taps are forwarded to the parent fragment when it implements
 * OnClickBabyListener. View fields are nulled in onDestroyView, so every deferred callback checks
 * them for null before touching the view.
 */
package com.velvivex.guardiancare.common;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.extras.headgridview.HeaderGridView;
import com.handmark.pulltorefresh.library.extras.headgridview.PullToRefreshHeadGridView;
import com.velvivex.guardiancare.MainActivity;
import com.velvivex.guardiancare.OnlineFragment;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.home.TabItemFragment;
import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.regular.BabyListFragment;
import com.velvivex.guardiancare.toolbox.ToolboxFragment;
import com.velvivex.guardiancare.toolbox.pickupproxy.PickupProxyFragment;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.Permission;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.NetWorkStateReceiver;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;

public class BabyGridFragment extends BaseFragment implements AbsListView.RecyclerListener, NetWorkStateListener{
	/**
	 * The argument Bundle is empty, so no parameters are passed.
	 */
	public static BabyGridFragment newInstance(){
		Bundle arg = new Bundle();
		BabyGridFragment fragment = new BabyGridFragment();
		fragment.setArguments(arg);
		return fragment;
	}
	
	/**
	 * Implemented by the parent fragment to handle a tap on a baby, the add button in the empty
	 * view, and the pickup button in the community dialog.
	 */
	public interface OnClickBabyListener{
		public void onClickBaby(BabyInformation baby);
		public void onClickAddBaby();
		public void onClickBabyPickup(BabyInformation baby);
	}
	
	/**
	 * The listener is looked up from getParentFragment on every call instead of being cached; when
	 * the parent does not implement the interface, this returns null and each click path does
	 * nothing.
	 */
	private OnClickBabyListener getClickListener(){
		Fragment fragment = getParentFragment();
		if(fragment instanceof OnClickBabyListener){
			return (OnClickBabyListener) fragment;
		}
		return null;
	}
	
    // Adapter & Events
    private class BabyListChangeEvent implements 
    BabyData.ToddlerCareContextDelegate, BabyData.BabyListChangeObserver, BabyPushMessage.ToddlerCarePushDelegate{

		/**
		 * Called when a BabyData update ends, with error 0 meaning success; bNewNodeLocked is not
		 * read. The work waits for resume and stops if the view has been destroyed by then.
		 */
		@Override
		public void onEndWithError(int error, boolean bNewNodeLocked) {
			runOnResume(new DoItOnResume() {
				@Override
				public void doIt() {
					if(pullToRefreshGridView == null) return;
					
					mAdapter.rest();
					mAdapter.notifyDataSetChanged();
					
					// The label is set as the top loading layout's immediate label, so the header
					// shows the end or failure text during the 300 ms delay before
					// onRefreshComplete.
					String releaseLabel = getString(R.string.main_refreshend);
					if(error != 0) {
						releaseLabel = getString(R.string.main_refresh_failed);
					}
		
					ILoadingLayout loadingLayouts = pullToRefreshGridView.getLoadingLayoutProxy(true, false);
					loadingLayouts.setImmediateLabel(releaseLabel);
					
					// 刷新宝贝窗口内部结束;
					if(getParentFragment() instanceof BabyListFragment) {
						((BabyListFragment) getParentFragment()).isShowBarCodeScan();
					}
								
					// Unread events are queried again for every baby id, so badges follow the
					// refreshed list.
					EventUnRead.INSTANCE.queryLastBabyEvent(0, BabyData.getInstance().getAllBabyIds());
					
					// The delay keeps the result label visible. The view may be destroyed while
					// the delay runs, so the null check is repeated, and the auto-entry check
					// waits for resume again.
					mGridView.postDelayed(new Runnable() {						
						@Override
						public void run() {
							if(pullToRefreshGridView == null) return;
							pullToRefreshGridView.onRefreshComplete();
							isShowEmptyView();
							runOnResume(new DoItOnResume() {
								@Override
								public void doIt() {
									checkEnterBabyEventList();
								}
							});
						}
					}, 300);
				}
			});
		}
		
		// 宝贝有新的push消息
		@Override
		public void onPushMessageChanged(int pushMessage, int babyId, int eventId, int messageId) {
			// Only push type 0 is handled, which is the same type that isBadgeVisible checks.
			if(pushMessage != 0) return;
			
			runOnResume(new DoItOnResume() {
				@Override
				public void doIt() {
					if(mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onBabyListChanged() {
			runOnResume(new DoItOnResume() {
				@Override
				public void doIt() {
					if(pullToRefreshGridView == null) return;
					mAdapter.rest();
					mAdapter.notifyDataSetChanged();
					isShowEmptyView();
				}
			});
		}
    }

    /**
     * Holds a snapshot of BabyData's babies plus a filtered subset. While _filter is non-null,
     * every position indexes _filterBabies; otherwise it indexes _allBabies.
     */
    private class BabyGridAdapter extends BaseAdapter{
    	//当前的列表数据源(未编辑);
        final ArrayList<BabyInformation> _allBabies = new ArrayList<BabyInformation>();
        
        /**
         * Null means no search. An empty filter is not null, and "".contains gives true, so it
         * lists every baby whose name is non-null.
         */
        CharSequence _filter;
    	final ArrayList<BabyInformation> _filterBabies = new ArrayList<BabyInformation>();

    	public BabyGridAdapter(){
			rest();
		}
		
		/**
		 * Copies the babies from BabyData by index and then re-applies the current filter, so
		 * search results follow changes to the list.
		 */
		public void rest(){
    		_allBabies.clear();
        	for(int i = 0; i < BabyData.getInstance().getBabyCount(); ++i){
        		_allBabies.add(BabyData.getInstance().getBabyByIndex(i));
        	}
        	
        	setFilter(_filter);
		}
		
		/**
		 * 设置匹配的规则
		 * @param filter
		 */
		public void setFilter(CharSequence filter){
			_filter = filter;
			_filterBabies.clear();
			// A null filter leaves _filterBabies empty. Matching is a case-sensitive substring
			// test on _name, and a baby with a null _name never matches.
			if(filter != null) {
				for (BabyInformation baby : _allBabies) {
					if (baby._name != null && baby._name.contains(filter))
						_filterBabies.add(baby);
				}
			}
		}

		/**
		 * isShowEmptyView uses this to choose between the search empty view and the normal one.
		 */
		public boolean hasFilter(){
			return _filter != null;
		}
		
    	@Override
    	public long getItemId(int arg0){
    		return 0;
    	}
    	
        @Override
        public int getCount(){
        	if(_filter != null){
        		return _filterBabies.size();
        	}
        	return _allBabies.size();
        }

        @Override
        public BabyInformation getItem(int arg0){
        	if(_filter != null){
        		return _filterBabies.get(arg0);
        	}
        	return _allBabies.get(arg0);
        }

        /**
         * Stored as the tag of each item view. The image's tag holds the position it was last
         * bound to.
         */
        public final class ViewHolder{
            public WebImageView image;
            public ImageView badgeView;
            public ImageView homeView;
            public TextView title;
        };
        
        @Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
	
			// Listeners are attached once per inflated view and read the position from tags at
			// click time, so a recycled view reports its current position, not the one it was
			// inflated for.
			if (convertView == null)
			{
				convertView = ((LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.babylist_item, null);
				convertView.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						if(holder == null) return;
						
						// The position comes from the image tag that getView sets; it is null if
						// the view has never been bound.
						Integer indexByTag =  (Integer) holder.image.getTag();
						if(indexByTag == null) return;
						
						int index = indexByTag.intValue();
						onClickItem(index);
					}
				});
				
				holder = new ViewHolder();
				holder.image = (WebImageView) convertView.findViewById(R.id.image);
				holder.badgeView = (ImageView) convertView.findViewById(R.id.badgeView);
				holder.homeView = (ImageView) convertView.findViewById(R.id.homeView);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.homeView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Object object = v.getTag();
						if(object instanceof Integer){
							int index = (Integer) object;
							onClickHome(index);
						}
					}
				});
				
				convertView.setTag(holder);
			} else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			BabyInformation baby = getItem(position);

			int defaultId = (baby.isGirl())?R.drawable.girl:R.drawable.boy;
        
			// With _photo "a.jpg", the URL is "<SSL domain>/a.jpg". Without a photo, an empty
			// string is passed along with the gender drawable for both of the other arguments.
			String photo = "";
	        if(baby._photo != null && !baby._photo.isEmpty()){
	        	photo = String.format("%s/%s", 
	        			Network.getInstance().getDomainSSL(), baby._photo);
	        }
	        holder.image.setImageURL(photo, defaultId, defaultId);
	        holder.image.setVisibility(View.VISIBLE);
			// onMovedToScrapHeap hides the image, so visibility is restored here on every bind.
			holder.image.setTag(position);
			
			// INVISIBLE rather than GONE keeps the icons' layout space, so item layouts stay
			// aligned.
			holder.badgeView.setVisibility(isBadgeVisible(baby) ? View.VISIBLE : View.INVISIBLE);
			holder.homeView.setVisibility(isHomeVisible(baby) ? View.VISIBLE : View.INVISIBLE);
			holder.homeView.setTag(Integer.valueOf(position));
			
			holder.title.setText(baby._name);
			return convertView;
		}
        
        public boolean isBadgeVisible(BabyInformation info){
        	// The badge shows when the baby has a type-0 push message or an unread event.
        	return BabyPushMessage.sIntance.isBabyHasPushMessage(0, info._babyid) || EventUnRead.INSTANCE.hasUnReadEvent(info._babyid);
        }
        
        public boolean isHomeVisible(BabyInformation info){
        	// onClickHome checks the same condition, so the dialog can only open for babies that
        	// show the icon.
        	return info._communityId > 0;
        }
        
        public void onClickItem(int index){
			BabyInformation baby = getItem(index);
			OnClickBabyListener listener = getClickListener();
			if(listener != null){
				listener.onClickBaby(baby);
			}
		}
        
        /**
         * Nullable fields are copied into non-null strings that the dialog callback captures.
         * Permission.canPickupRemind chooses the layout, and btn_pickup is only looked up and
         * wired when that layout is used.
         */
        public void onClickHome(int index){
        	BabyInformation baby = getItem(index);
        	if(baby == null || baby._communityId <= 0) return;
        	
        	String babyName = baby._name != null ? baby._name : "";
        	String communityLogo = baby._communityLogo != null ? baby._communityLogo : "";
        	String communityName = baby._communityName != null ? baby._communityName : "";
        	String departmentName = baby._departmentName != null ? baby._departmentName : "";
        	boolean isPickup = Permission.canPickupRemind(baby);
        	
        	final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(isPickup ? R.layout.dialog_baby_community_info_with_pickup : R.layout.dialog_baby_community_information);
		    dlg.setOnGetView(new ZDialogFragment.CustomViewDialog.OnGetView() {
				@Override
				public void onGetView(View view) {
					WebImageView imageView = (WebImageView) view.findViewById(R.id.image);
					// The logo view is hidden when there is no logo. The community and baby names
					// are set even when they are empty.
					if(!TextUtils.isEmpty(communityLogo)){
						BabyUtility.displayPhotoImage(communityLogo, imageView);
					} else {
						imageView.setVisibility(View.GONE);
					}
					
					{
						TextView  tvTemp = (TextView) view.findViewById(R.id.tv_community);
						tvTemp.setText(communityName);
					}
					
					{
						TextView  tvTemp = (TextView) view.findViewById(R.id.tv_department);
						// The department row is hidden rather than left blank when the department
						// is empty.
						if (!TextUtils.isEmpty(departmentName)) tvTemp.setText(departmentName);
						else tvTemp.setVisibility(View.GONE);
					}
					
					{
						TextView  tvTemp = (TextView) view.findViewById(R.id.tv_baby_name);
						tvTemp.setText(babyName);
					}
					
					{
						Button btnOk = (Button) view.findViewById(R.id.btn_ok); 
						btnOk.setOnClickListener(new View.OnClickListener() {						
							@Override
							public void onClick(View v) {
								dlg.dismiss();
							}
						});
					}
					
					if(isPickup){
						Button btnPickup = (Button) view.findViewById(R.id.btn_pickup); 
						// The dialog is dismissed first, and then the pickup request goes to the
						// parent listener, if one exists.
						btnPickup.setOnClickListener(new View.OnClickListener() {						
							@Override
							public void onClick(View v) {
								dlg.dismiss();
								
								OnClickBabyListener listener = getClickListener();
								if(listener != null){
									listener.onClickBabyPickup(baby);
								}
							}
						});
					}
				}
			});
		    dlg.show(requireFragmentManager(), "alert_baby_community_department");
        }
    }
    
    // 数据
    private BabyListChangeEvent mEvent;
    /**
     * Created in onCreate and kept while the view is recreated, unlike the view fields below,
     * which onDestroyView clears.
     */
    private BabyGridAdapter mAdapter;
    // 控件
    private HeaderGridView mGridView;
    private PullToRefreshHeadGridView pullToRefreshGridView;
    
    private View emptyView;
    private View emptySearchView;
    //空视图
    private ImageButton mBtnAddEmpty;
    private boolean currentSearching /*当前宝贝列表是否处于搜索模式*/= false;
    private View headerView;
    private TextView tv_network_error;
    private NetWorkStateReceiver mNetWorkStateReceiver;
    /**
     * True from onCreate until onDestroyView; it gates both the delayed refresh and the auto-entry
     * check.
     */
    private boolean updateBabyData = false;
    /**
     * Set on the first auto-entry check and never reset, so that navigation runs at most once per
     * fragment instance.
     */
    private boolean onceCheckEnter = false;
    /**
     * Read in onViewCreated and never cleared.
     */
    private boolean needRefreshDataAfterCreate = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // The four registrations made here span the fragment's whole lifetime, not its view's;
        // onDestroy removes each one.
        updateBabyData = true;
        mAdapter = new BabyGridAdapter();
        mEvent = new BabyListChangeEvent();
        BabyData.getInstance().addDelegate(mEvent);
        BabyData.getInstance().addObserver(mEvent);
        BabyPushMessage.sIntance.addDelegate(mEvent);
        GroupList.sInstance.addDelegate(this);
    }
    
    @Override
	public void onDestroy() {    	
    	BabyPushMessage.sIntance.delDelegate(mEvent);
		BabyData.getInstance().removeObserver(mEvent);
		BabyData.getInstance().delDelegate(mEvent);
		GroupList.sInstance.delDelegate(this);
    	super.onDestroy();		
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.babygrid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
 
    	pullToRefreshGridView = (PullToRefreshHeadGridView) view.findViewById(R.id.gridView);
        // The HeaderGridView is the scrolling grid inside the pull-to-refresh wrapper.
        mGridView = (HeaderGridView) pullToRefreshGridView.getRefreshableView();
        
        // 增加无网络显示;
        headerView = View.inflate(getActivity(), R.layout.layout_network_error, null);
        tv_network_error = headerView.findViewById(R.id.tv_network_error);
        headerView.setVisibility(View.GONE);
        
        // The header starts visible when either the network or the websocket is flagged closed.
        // The text tells "device offline" apart from "service unreachable".
        if (GroupList.sInstance.isNetWorkClose || GroupList.sInstance.isWebSocketClose) {
    		if (!Network.isNetworkConnected()) {
    			tv_network_error.setText(R.string.network_error_not_connected);
    		} else {
    			tv_network_error.setText(R.string.service_error_not_connected);
    		}
    		headerView.setVisibility(View.VISIBLE);
    	}
        // The header is always added to the grid; after this point it is only shown or hidden
        // through its visibility.
        mGridView.addHeaderView(headerView);
        
        ILoadingLayout startLabels = pullToRefreshGridView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getString(R.string.main_dragforupdating));
        startLabels.setReleaseLabel(getString(R.string.main_droptoloading));
        startLabels.setRefreshingLabel(getString(R.string.main_loading));
        
        pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // A pull-down starts a forced BabyData update, whose completion arrives in
                // onEndWithError.
                BabyData.getInstance().update(true);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) { }
        });
        
        pullToRefreshGridView.setOnPullEventListener(new SoundPullEventListenerEx<HeaderGridView>(mGridView.getContext()));

        LayoutInflater mInflater = getActionBarBaseActivity().getLayoutInflater();
        // Both empty views are inflated but not attached here; isShowEmptyView and the search-mode
        // methods add them to the grid's parent when needed.
        emptyView = mInflater.inflate(R.layout.babylist_empty, null);
        emptySearchView = mInflater.inflate(R.layout.list_empty_view_top, null);
        
        mBtnAddEmpty = emptyView.findViewById(R.id.addempty);
        mBtnAddEmpty.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				onClickAdd();
			}
		});
        
        mGridView.setAdapter(mAdapter);

        mGridView.setRecyclerListener(this);
        // Registered for each view and unregistered in onDestroyView.
        if(mNetWorkStateReceiver == null) {
			mNetWorkStateReceiver = new NetWorkStateReceiver();
		}
		mNetWorkStateReceiver.registerReceiver(getActivity(), this);
        
        // 查询未读消息的红点显示;
		EventUnRead.INSTANCE.queryLastBabyEvent(0, BabyData.getInstance().getAllBabyIds());
		
        // An initial refresh happens only when setNeedRefreshDataAfterCreate was called before
        // this point; otherwise only the empty view is checked.
        if(needRefreshDataAfterCreate){
        	refreshData();	
        } else {
        	isShowEmptyView();
        }
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
    	super.onViewStateRestored(savedInstanceState);
    	
    	// Clears a refresh indicator that would otherwise stay spinning after state restore.
    	if(pullToRefreshGridView.isRefreshing()){
    		pullToRefreshGridView.onRefreshComplete();
    	}
    }    
    
    @Override
    public void onDestroyView(){
    	// Cleared first, so the delayed refresh and the auto-entry check skip their work once the
    	// view is gone.
    	updateBabyData = false;
    	if(mNetWorkStateReceiver != null) {
			mNetWorkStateReceiver.unregisterReceiver(getActivity());
			mNetWorkStateReceiver = null;
		}
		
    	mGridView.setRecyclerListener(null);  	
    	// Deferred runnables test these fields for null and return, which is why they are nulled
    	// here.
    	mGridView = null;
    	pullToRefreshGridView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<HeaderGridView>)null);
    	pullToRefreshGridView = null;
    	mBtnAddEmpty.setOnClickListener(null);
    	mBtnAddEmpty = null;
    	
    	super.restoreAddButtonClickListener();
        super.onDestroyView();
    }
    
    // 进入查询模式
    public void enterSearchMode(){
    	// Search mode swaps the normal empty view for the search one in the grid's parent and
    	// hides it until isShowEmptyView decides. The view choice itself follows the adapter's
    	// filter, not this flag.
    	if(currentSearching) return;
    	
    	currentSearching = true;
    	if(mGridView != null) {
    		if(((ViewGroup) mGridView.getParent()).indexOfChild(emptyView) != -1) {
	    		((ViewGroup) mGridView.getParent()).removeView(emptyView);
	    	}
    		
	    	if(((ViewGroup) mGridView.getParent()).indexOfChild(emptySearchView) == -1) {
	    		((ViewGroup) mGridView.getParent()).addView(emptySearchView);
	    	}
	    	emptySearchView.setVisibility(View.GONE);
    	}
    	isShowEmptyView();
    }
    
    // 退出查询模式
    public void exitSearchMode() {
    	// The reverse of enterSearchMode: the normal empty view goes back into the parent, hidden
    	// until isShowEmptyView decides.
    	if(!currentSearching) return;
    	
    	currentSearching = false;
    	if(mGridView != null) {
    		if(((ViewGroup) mGridView.getParent()).indexOfChild(emptySearchView) != -1) {
	    		((ViewGroup) mGridView.getParent()).removeView(emptySearchView);
	    	}
	    	if(((ViewGroup) mGridView.getParent()).indexOfChild(emptyView) == -1) {
	    		((ViewGroup) mGridView.getParent()).addView(emptyView);
	    	}
	    	emptyView.setVisibility(View.GONE);
    	}
    	isShowEmptyView();
    }
    

    /**
     * 是否显示缺省页
     */
    public void isShowEmptyView(){
    	// Posted so the check runs after pending adapter changes. Example: a filter with zero
    	// matches makes emptySearchView visible, hides the grid with GONE, and adds the view to
    	// the parent if it is absent. When the list is not empty, only the chosen target is
    	// hidden; the other empty view is not touched.
    	if(pullToRefreshGridView == null) return;
    	
    	pullToRefreshGridView.post(new Runnable() {					
			@Override
			public void run() {
				if(mGridView == null || mAdapter == null) return;
				
				View target;
				if(mAdapter.hasFilter()){
					target = emptySearchView;
				} else{
					target = emptyView;
				}
				
				if(mAdapter.isEmpty()){
					target.setVisibility(View.VISIBLE);
					mGridView.setVisibility(View.GONE);
					if(((ViewGroup) mGridView.getParent()).indexOfChild(target) == -1) {
						((ViewGroup) mGridView.getParent()).addView(target);
			    	}
				} else{
					target.setVisibility(View.GONE);
					mGridView.setVisibility(View.VISIBLE);
				}
			}
		});
    }
    
    @Override
	public void onNetWorkOpen() {
		// When the network returns but the websocket is still closed, the header stays up.
		if(GroupList.sInstance.isWebSocketClose) return;
		dismissNoNetworkTips();
	}

	@Override
	public void onNetWorkClose() {
		showNoNetworkTips();
	}
	
	// 显示无网络提示;
	private void showNoNetworkTips () {
		if(pullToRefreshGridView == null) return;
		if (!Network.isNetworkConnected()) {
			tv_network_error.setText(R.string.network_error_not_connected);
		} else {
			tv_network_error.setText(R.string.service_error_not_connected);
		}
		headerView.setVisibility(View.VISIBLE);
		
		// The adapter is notified so the grid lays out again after the header's visibility
		// changes.
		mAdapter.notifyDataSetChanged();
	}
	
	// 消除无网络提示;
	private void dismissNoNetworkTips () {
		if(pullToRefreshGridView == null) return;
		
		headerView.setVisibility(View.GONE);
		
		mAdapter.notifyDataSetChanged();
	}
        
    /**
     * 刷新列表
     */
    private void refreshData(){
    	// When the view is alive, the refresh indicator starts 300 ms later; after onDestroyView
    	// only the empty-view check runs.
    	if(updateBabyData){
	    	mGridView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(pullToRefreshGridView == null) return;
					pullToRefreshGridView.setRefreshing(true);
				}
			}, 300);
	    }else{
	    	isShowEmptyView();
	    }
    }
    
    /**
     * Takes effect only when called before onViewCreated.
     */
    public void setNeedRefreshDataAfterCreate(){
    	this.needRefreshDataAfterCreate = true;
    }

	private void onClickAdd(){
		OnClickBabyListener listener = getClickListener();
	        if(listener != null){
	        	listener.onClickAddBaby();
	        }
	}
  
    private OnlineFragment getOnlineFragment() {
		// Casts the host activity to MainActivity, so any other host throws a ClassCastException.
		return ((MainActivity) getActionBarBaseActivity()).getOnlineFragment();
	}
	
	/**
	 * Uses the adapter count, so an active filter affects it. Example: with zero babies and pickup
	 * proxy set, the pickup proxy screen opens; with exactly one baby, it behaves as if that baby
	 * was tapped.
	 */
	private void checkEnterBabyEventList() {
		if(updateBabyData && !onceCheckEnter) 
		{
			onceCheckEnter = true;
			if(mAdapter.getCount() == 0 && BabyData.getInstance().isPickupProxy())
			{
				goToPickupProxyFragment();
			}
			else if(mAdapter.getCount() == 1)
			{
				mAdapter.onClickItem(0);
			}
		}
	}
	
	/**
	 * Each step waits for its own fragment to resume, and the pickup screen is pushed only if the
	 * selected tab is a ToolboxFragment.
	 */
	private void goToPickupProxyFragment() {
		final TabsFragment tabsFragment = getOnlineFragment().getHomeTabs();
		tabsFragment.runOnResume(new DoItOnResume() {		
			@Override
			public void doIt() {
				tabsFragment.setCurrentTabByTag("toolbox");
				
				final TabItemFragment currentFragment = tabsFragment.getCurrentFragment();
				if(currentFragment instanceof ToolboxFragment)
				{
					final ToolboxFragment toolboxFragment = (ToolboxFragment)currentFragment;
					toolboxFragment.runOnResume(new DoItOnResume() {						
						@Override
						public void doIt() {
							toolboxFragment.pushZFragment(PickupProxyFragment.newInstance());
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onMovedToScrapHeap(View view) {
		// Scrapped item views have their image cleared and hidden; getView makes it visible again
		// when the view is rebound.
		Object tag = view.getTag();
		if(tag != null && tag instanceof BabyGridAdapter.ViewHolder) {
            BabyGridAdapter.ViewHolder holder = (BabyGridAdapter.ViewHolder) tag;
			holder.image.setImageURL("", R.drawable.girl, R.drawable.girl);
			holder.image.setVisibility(View.INVISIBLE);
		}
	}

	public void setFilter(CharSequence filter) {
		// Ignored before onCreate. It does not call isShowEmptyView, so the empty views update
		// only on the next check.
		if(mAdapter == null) return;
		mAdapter.setFilter(filter);
		mAdapter.notifyDataSetChanged();
	}


}
