/*
 * Shows the user's communities in a pull-to-refresh grid and opens a community's month diary when
 * a cell is tapped. queryCommunityInfo joins every community id from BabyData, asks the server for
 * their details and swaps the reply's "communities" array into mJsonArray. The adapter and the
 * click listener both read cells from mJsonArray by position. The query runs once when the view is
 * created and again on each pull-down.
 */
package com.velvivex.guardiancare.diary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.home.EventMonthDailyFragment;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityGridFragment extends ZFragment {
	
	private GridView mGridView;
	private CommunityGridAdapter mAdapter;
	private PullToRefreshGridView pullToRefreshGridView;
	/**
	 * Starts empty, so the grid has no cells before the first reply. Each successful query
	 * replaces it whole rather than appending, so grid position N is always element N.
	 */
	private JSONArray mJsonArray = new JSONArray();
	
	public static CommunityGridFragment newInstance() {
		
		Bundle args = new Bundle();
		CommunityGridFragment fragment = new CommunityGridFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	public void onDestroy () {
		super.onDestroy();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View thisView = inflater.inflate(R.layout.communitygrid, null);
		return thisView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.setBackButton(); 
		super.onViewCreated(view, savedInstanceState);
		
		super.setCustomTitle(R.string.daily_calendar_month_title);

		pullToRefreshGridView = (PullToRefreshGridView)view.findViewById(R.id.gridView);
		mGridView = pullToRefreshGridView.getRefreshableView();

		// The arguments (true, false) take the proxy for the start (pull-down) loading layout
		// only, so these labels never show on the pull-up end.
		ILoadingLayout teproxies = pullToRefreshGridView.getLoadingLayoutProxy(true, false);
		teproxies.setPullLabel(getString(R.string.main_dragforupdating));
		teproxies.setReleaseLabel(getString(R.string.main_droptoloading));
		teproxies.setRefreshingLabel(getString(R.string.main_loading));
        
        // Only pull-down reloads. Pull-up is left empty, so it fetches nothing.
        pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				queryCommunityInfo();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}
		});

		mAdapter = new CommunityGridAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v,
					final int position, long id) {
				
				// Reads the same array the adapter draws from, so the tapped position matches its
				// element. A missing "communityid" gives 0 through optInt.
				JSONObject json = mJsonArray.optJSONObject(position);
				int communityId = json.optInt("communityid");
				pushZFragment(EventMonthDailyFragment.newInstance(communityId, new JSONArray()));
			}
		});
		
		queryCommunityInfo();
	}
	
	/**
	 * Builds each cell from mJsonArray directly. getItem and getItemId are not used by the click
	 * handler, which reads the array itself.
	 */
	private class CommunityGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A reply without a "communities" array leaves an empty list, never null.
			return mJsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// A new row is inflated only when the grid has no recycled view. Recycled rows reuse
			// the ViewHolder stored in their tag and skip the findViewById lookups.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.babylist_item, null);
				viewHolder = new ViewHolder();
				viewHolder.image = (WebImageView)convertView.findViewById(R.id.image);
				viewHolder.badgeView = (ImageView)convertView.findViewById(R.id.badgeView);
				viewHolder.title = (TextView)convertView.findViewById(R.id.title);
				
				convertView.setTag(viewHolder);
				
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			JSONObject json = mJsonArray.optJSONObject(position);
			String name = json.optString("name", "");
			viewHolder.title.setText(name);
	        
			// A non-empty logo is a path relative to the SSL domain. For example, "img/a.png"
			// becomes "<domain>/img/a.png". An empty logo stays empty, and R.drawable.nursery is
			// passed for both drawable arguments.
			String path = json.optString("logo", "");
			String filePath =  path;
          
			if(path != null && !path.isEmpty()) {
				filePath =  String.format("%s/%s", Network.getInstance().getDomainSSL(), path);
			}
			viewHolder.image.setImageURL(filePath, R.drawable.nursery, R.drawable.nursery);
			
			return convertView;
		}

		public final class ViewHolder {
			public WebImageView image;
			public ImageView badgeView;
			public TextView title;
		}
	}
	
	public void queryCommunityInfo(){
	    // For example, ids [3, 7] are sent as "3,7". With no ids, an empty string is sent.
	    String ids = TextUtils.join(",", BabyData.getInstance().getAllCommunityIds());
		DailyList.queryKindergartenInfo(ids, new Network.OnJsonResult() {
		     
			@Override
			public void onJsonResult(long msgId, final String response, final int error) {
				// The reply is handled inside runOnResume rather than touching the views directly
				// in the network callback.
				runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
					public void doIt() {
						// On error the list is left as is and only the refresh indicator is cleared.
						if(error == 0) {
							if (pullToRefreshGridView != null) {
							    final Runnable r = new Runnable() {
									public void run() {
										pullToRefreshGridView.onRefreshComplete();
									}
								};
								
								// On success the refresh indicator stays up 800 ms before closing.
								// On error it closes at once.
								pullToRefreshGridView.postDelayed(r, 800);
							}
						
							// A reply that does not parse, or has no "communities" array, empties
							// the grid instead of keeping the old cells.
							JSONObject json = Network.parseJSONObject(response);
							JSONArray communities = json != null ? json.optJSONArray("communities") : null;
							mJsonArray = communities != null ? communities : new JSONArray();
							if(mAdapter != null){
								mAdapter.notifyDataSetChanged();
							}
						} else if (pullToRefreshGridView != null) {
							pullToRefreshGridView.onRefreshComplete();
						}
					}
				});
			}

		});
    }
}
