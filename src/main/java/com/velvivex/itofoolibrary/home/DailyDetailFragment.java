/*
 * Shows one day's records in a pull-to-refresh grouped list, either for a single baby or for a
 * community and department. A factory method stores the ids, the day and initial JSON in the
 * arguments, and onCreate reads them back. onViewCreated builds the list and a hidden empty view
 * and starts the matching query; pull-to-refresh reruns it. Each successful query callback
 * rebuilds mOriginalData, a flat JSONArray of section objects, with non-zero departments first and
 * department 0 last, and the inner adapter draws sections and rows straight from it. Tapping a row
 * photo opens ChatMessageImageViewer, which back presses and view destruction close.
 */
package com.velvivex.itofoolibrary.home;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyDetailFragment extends ZFragment {

	/**
	 * Keys shared by both factory methods and onCreate; a key the chosen factory did not write is
	 * read back as its default.
	 */
	private static final String ARG_KEY_CALENDAR = "mCalendar";
	private static final String ARG_KEY_DATA = "data";
	private static final String BABYEVENTLIST_ARG_KEY = "babyid";
	private static final String COMMUNITYID_ARG_KEY = "communityId";
	private static final String DEPARTMENT_ARG_KEY = "department";
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private DailyDetailAdapter mAdapter;
	private View emptyView;
	
	/**
	 * mCalendar is the day being shown; mOriginalData holds one JSON object per section, each
	 * carrying either an "item" (one row) or a "list" (one row per element), and is replaced whole
	 * by each successful query.
	 */
	GregorianCalendar mCalendar;
	JSONArray mOriginalData;	
	
	/**
	 * Zero means unset, since onCreate reads missing ids with default 0; babyid takes precedence
	 * over communityId wherever both are tested.
	 */
	int babyid;
	int communityId;
	String departmentId;
	
	private DailyList.BabyDailyList mBabyDailyList;
	private DailyList.KindergartenDailyList mKindergartenDailyList;
	
	/**
	 * Baby mode: communityId is never written, so it reads back as 0; the JSON array travels as a
	 * string because a Bundle has no JSONArray slot.
	 */
	public static DailyDetailFragment newInstance(int babyid, GregorianCalendar calendar, JSONArray data){
		Bundle bundle = new Bundle();
		bundle.putInt(BABYEVENTLIST_ARG_KEY, babyid);
		bundle.putSerializable(ARG_KEY_CALENDAR, calendar);
		bundle.putString(ARG_KEY_DATA, Network.encodeJSONArray(data));
		
		DailyDetailFragment fragment = new DailyDetailFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Community mode: babyid is never written and reads back as 0, which routes queries to
	 * queryKindergartenDailyThing.
	 */
	public static DailyDetailFragment newInstance(int communityId, String department, GregorianCalendar calendar, JSONArray data){
		Bundle bundle = new Bundle();
		bundle.putInt(COMMUNITYID_ARG_KEY, communityId);
		bundle.putString(DEPARTMENT_ARG_KEY, department);
		bundle.putSerializable(ARG_KEY_CALENDAR, calendar);
		bundle.putString(ARG_KEY_DATA, Network.encodeJSONArray(data));
		
		DailyDetailFragment fragment = new DailyDetailFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		babyid = getArguments().getInt(BABYEVENTLIST_ARG_KEY, 0);
		communityId = getArguments().getInt(COMMUNITYID_ARG_KEY, 0);
		departmentId = getArguments().getString(DEPARTMENT_ARG_KEY, null);
		mCalendar = (GregorianCalendar) getArguments().getSerializable(ARG_KEY_CALENDAR);
		
		// The passed-in data is shown until the first query result replaces it.
		mOriginalData = Network.parseJSONArray(getArguments().getString(ARG_KEY_DATA));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pulltorefreshlistview, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Back button and title are set only when this fragment stands alone rather than nested
		// inside a parent fragment.
		if (getParentFragment() == null){
			super.setBackButton();
			super.setCustomTitle(R.string.daily_calendar_title);
		}

		// Both list holders are created with the view and nulled in onDestroyView.
		mBabyDailyList = new DailyList.BabyDailyList();
		mKindergartenDailyList = new DailyList.KindergartenDailyList();
		
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);

		// 设置下拉刷新的模式
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.main_dragforupdating));// 刚开始下拉时显示的提示字样
		startLabels.setReleaseLabel(getString(R.string.main_droptoloading));// 下拉到松开刷新状态时的字样
		startLabels.setRefreshingLabel(getString(R.string.main_loading));// 正在刷新，显示的字样
		
		if (babyid != 0 || communityId != 0){
			mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {

					// When offline the indicator is completed at once so the pull spinner does not
					// stay open.
					if (Network.isNetworkConnected() == false) {
						Toast.makeText(getActivity(), R.string.network_error_not_connected,
								Toast.LENGTH_SHORT).show();
						mPullToRefreshListView.onRefreshComplete();
						return;
					}
					
					if (babyid != 0){
						queryBabyDailyThing();
					} else if (communityId != 0){
						// Calendar.MONTH is zero-based, so one is added here and subtracted again
						// in queryKindergartenDailyThing; for March, MONTH 2 becomes 3 and then
						// GregorianCalendar(year, 2, day).
						queryKindergartenDailyThing(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH));
					}
				}
			});
		}
		
		mListView = mPullToRefreshListView.getRefreshableView();
		
		// The empty view is added hidden as a sibling of the list in the list's parent; it is only
		// handed to setEmptyView once a query finds no data, after which the ListView toggles its
		// visibility.
		emptyView = getActivity().getLayoutInflater().inflate(R.layout.list_empty_view_top, null, false);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		TextView emptyText = (TextView)emptyView.findViewById(R.id.emptyText);
		emptyText.setText(R.string.daily_calendar_no_data_tip);
		
		emptyView.setVisibility(View.GONE);
		
		ViewGroup vg = (ViewGroup) mListView.getParent();
		vg.addView(emptyView);
		
		// The adapter reads mOriginalData directly, so assigning a new array and calling
		// notifyDataSetChanged is enough to redraw.
		mAdapter = new DailyDetailAdapter(); 
		mListView.setAdapter(mAdapter);
		
		// The first load runs without the network check the refresh listener makes.
		if (babyid != 0){
			queryBabyDailyThing();
		} else if (communityId != 0){
			queryKindergartenDailyThing(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH));
		}
	}
	
	/**
	 * Queries the baby's records between the two dates BabyEvent.getIntDate derives from
	 * mCalendar, then keeps only the entries getDailyObject returns for mCalendar's day.
	 */
	public void queryBabyDailyThing(){

		GregorianCalendar fromCalendar = BabyEvent.getIntDate(mCalendar, true);
		GregorianCalendar toCalendar = BabyEvent.getIntDate(mCalendar, false);
		
		mBabyDailyList.queryCalendar(babyid, fromCalendar, toCalendar, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long reqc, final String json, final int error) {
				
				// The result is applied only once the fragment is resumed, so views and the
				// adapter are not touched while the fragment is in the background. On a nonzero
				// error only the refresh indicator is completed.
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						if (error == 0){
							
							// The indicator is closed 800 ms later, by which time the list below
							// has been rebuilt.
							if(mPullToRefreshListView != null){
								// Call onRefreshComplete when the list has been refreshed.
								mPullToRefreshListView.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										mPullToRefreshListView.onRefreshComplete();
			
									}
								}, 800);
							}
							
							// A fresh array so a refresh never appends to the previous sections;
							// if daily turns out null the list ends up empty.
							mOriginalData = new JSONArray();
							
							// reset before updateList so the holder contains only this response.
							mBabyDailyList.reset();
							mBabyDailyList.updateList(json);
							
							ArrayList<JSONObject> daily = mBabyDailyList.getDailyObject(mCalendar);
							
							if (daily != null){
								
								// 从后往前找第一个有数据的园所记录，放在最前面
								if (daily.size() > 0){
									// Walks backwards and copies only the first non-zero
									// department whose data is non-empty, then stops. Example:
									// entries [dept 5 with 2 sections, dept 7 empty, dept 0 with
									// 1]: i=2 is dept 0 and skipped, i=1 has no data, i=0 adds 2
									// and breaks; the loop below then adds dept 0's section,
									// giving 3.
									for(int i = daily.size() - 1; i >= 0; --i){
										JSONObject object = daily.get(i);
										int department = object.optInt("department");
										
										// department == 0 是家庭联系簿
										if (department != 0){
											JSONArray data = object.optJSONArray("data");
											if (data != null && data.length() > 0){
												for(int k = 0; k < data.length(); ++k){
													mOriginalData.put(data.opt(k));
												}
												break;
											}
										}
									}
								}
								
								// Unlike the loop above, every department-0 entry is appended, in
								// forward order, after the chosen department's sections.
								for(JSONObject object : daily){
									
									int department = object.optInt("department");
									
									// department == 0 是家庭联系簿
									if (department == 0){
										JSONArray data = object.optJSONArray("data");
										if (data != null && data.length() > 0){
											for(int i = 0; i < data.length(); ++i){
												mOriginalData.put(data.opt(i));
											}
										}
									}
								}
								
							} else {
								if (mListView != null)
									mListView.setEmptyView(emptyView);
							}
							
							mAdapter.notifyDataSetChanged();
						} else if (mPullToRefreshListView != null) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
			}
		});
	}
	
	/**
	 * month is 1-based here; the range runs from the given day to the date getIntDate derives from
	 * it, and the captured year, month and day are reused to update the parent's date marks.
	 */
	public void queryKindergartenDailyThing(final int year, final int month, final int day){
		GregorianCalendar fromCalendar = new GregorianCalendar(year, month-1, day);
		GregorianCalendar toCalendar = BabyEvent.getIntDate(fromCalendar, false);

		DailyList.KindergartenDailyList.queryCalendar(communityId, departmentId, fromCalendar, toCalendar, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long reqc, final String json, final int error) {
				
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						if (error == 0){
							
							if(mPullToRefreshListView != null){
								// Call onRefreshComplete when the list has been refreshed.
								mPullToRefreshListView.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										mPullToRefreshListView.onRefreshComplete();
			
									}
								}, 800);
							}
							
							mOriginalData = new JSONArray();
							
							mKindergartenDailyList.reset();
							mKindergartenDailyList.updateList(json);
							
							// A SparseArray keyed by department keeps its keys sorted, so index
							// order visits departments in ascending key order.
							SparseArray<JSONObject> daily = mKindergartenDailyList.getDailyObject(mCalendar);
							
							if (daily != null && daily.size() > 0){
								
								// When hosted by EventMonthDailyFragment, the day is marked as
								// having data; the else branch removes that mark when nothing is
								// found.
								if (getParentFragment() != null && getParentFragment() instanceof EventMonthDailyFragment){
									((EventMonthDailyFragment)getParentFragment()).addSchemeDate(year, month, day);
								}
								
								// Two passes: all non-zero departments first, then department 0,
								// so its sections always come last.
								for(int i = 0; i < daily.size(); ++i){
									
									int department = daily.keyAt(i);
									
									// department == 0 是家庭联系簿
									if (department != 0){
										JSONArray data = daily.valueAt(i).optJSONArray("data");
										if (data != null && data.length() > 0){
											for(int k = 0; k < data.length(); ++k){
												mOriginalData.put(data.opt(k));
											}
										}
									}
								}

								for(int i = 0; i < daily.size(); ++i){
									
									int department = daily.keyAt(i);
									
									// department == 0 是家庭联系簿
									if (department == 0){
										JSONArray data = daily.valueAt(i).optJSONArray("data");
										if (data != null && data.length() > 0){
											for(int k = 0; k < data.length(); ++k){
												mOriginalData.put(data.opt(k));
											}
										}
									}
								}
								
							} else {
								// mOriginalData is already the empty array from above, so the list
								// is cleared before the empty view is attached.
								mAdapter.notifyDataSetChanged();
								
								if (mListView != null)
									mListView.setEmptyView(emptyView);
								
								if (getParentFragment() != null && getParentFragment() instanceof EventMonthDailyFragment){
									((EventMonthDailyFragment)getParentFragment()).removeSchemeDate(year, month, day);
								}
							}
							
							mAdapter.notifyDataSetChanged();
						} else if (mPullToRefreshListView != null) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		
		// Released with the view; onViewCreated creates new ones.
		mBabyDailyList = null;
		mKindergartenDailyList = null;
		
		// The viewer lives in the activity's frame layout, so it is hidden here rather than left
		// over the next screen.
		if (ChatMessageImageViewer.isShowing()){
			ChatMessageImageViewer.hideImageViewer(false);
		}
		super.onDestroyView();
	}

	@Override
	public boolean onBackPressed() {
		// A back press first closes an open image viewer and is consumed; only the next one
		// reaches the base class.
		if (ChatMessageImageViewer.isShowing()){
			ChatMessageImageViewer.hideImageViewer(true);
			return true;
		}
		
		return super.onBackPressed();
	}

	/**
	 * Sections are the elements of mOriginalData and rows come from each section's "item" or
	 * "list"; convertView is ignored, so every call inflates a new view.
	 */
	class DailyDetailAdapter extends GroupListAdapter {

		@Override
		public int numOfSections() {
			return mOriginalData.length();
		}

		@Override
		public int numOfRowsInSection(int section) {
			
			// An entry that is not an object, or has neither key, gives a section header with zero
			// rows; "item" wins if both keys exist. Example: {"list":[a,b,c]} gives 3 rows.
			JSONObject head = mOriginalData.optJSONObject(section);
			
			if (head != null){
				if (head.has("item")){
					return 1;
				}
				if (head.has("list")){
					return head.optJSONArray("list").length();
				}
			}
			return 0;
		}

		@Override
		public View getSectionView(int section, View convertView, ViewGroup parent) {
			JSONObject head = mOriginalData.optJSONObject(section);
			
			View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_separator, null);
			
			TextView textView = (TextView) view.findViewById(R.id.title);
			String title = "";
			
			// "title" is used unless indexkey maps to a non-zero string resource; optString
			// returns an empty string for a missing key, so an unknown indexkey keeps the raw
			// title.
			String indexkey = head.optString("indexkey");
			title = head.optString("title");
			if (!TextUtils.isEmpty(indexkey)){
				int res = DailyList.getTitleByIndexkey(indexkey);
				if (res != 0)
					title = getString(res);
			}
			
			textView.setText(title);
			
			return view;
		}

		@Override
		public View getSectionRowView(GroupIndex groupIndex, View convertView, ViewGroup parent) {
			View view = null;
			// header is the section index into mOriginalData and index is the row within it.
			JSONObject head = mOriginalData.optJSONObject(groupIndex.header);
			if (head != null){
				if (head.has("item")){
					JSONObject item = head.optJSONObject("item");
					
					view = getActivity().getLayoutInflater().inflate(R.layout.listitem_info, null);
					
					TextView title = (TextView) view.findViewById(R.id.title);
					title.setText(item.optString("value"));
					
					view.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
					
				} else if (head.has("list")){
					final JSONArray list = head.optJSONArray("list");
					// Rows outside the list's bounds return a null view.
					if (groupIndex.index >= 0 && groupIndex.index < list.length()){
							
						JSONObject item = list.optJSONObject(groupIndex.index);
						
						view = getActivity().getLayoutInflater().inflate(R.layout.listitem_multiline_title_image, null);
						
						TextView title = (TextView) view.findViewById(R.id.title);
						TextView detail = (TextView) view.findViewById(R.id.detail);
						
						View framePhoto = view.findViewById(R.id.framePhoto);
						final WebImageView photo = (WebImageView) view.findViewById(R.id.photo);
						
						ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
						
						String indexkey = item.optString("indexkey");
						String key = item.optString("key");
						if (!TextUtils.isEmpty(indexkey)){
							int res = DailyList.getKeyByIndexkey(indexkey);
							if (res != 0)
								key = getString(res).replace("-", "-\n");
						}
						title.setText(key);
						
						detail.setText(item.optString("value"));
						
						boolean hasPhoto = false;
						
						final String photoUrl;
						String photoPath = null;
						// Only the first element of "photo" is shown; an empty value or "0" counts
						// as no photo and resets photoPath to null before formatPhotoUrl.
						if (item.has("photo")){				
							
							final JSONArray array = item.optJSONArray("photo");
							photoPath = (array == null || array.length() <= 0) ? null : array.optString(0);
							
							if (!TextUtils.isEmpty(photoPath) && !photoPath.equals("0")){
								
								hasPhoto = true;
								
				        	    BabyUtility.displayPhotoImage(photoPath, photo);
							} else {
								photoPath = null;
							}
						} 
						
						// With no photo the frame is GONE, so the photo view and its click
						// listener below are not reachable.
						framePhoto.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
						photoUrl = BabyUtility.formatPhotoUrl(photoPath); 
							
						photo.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								WebImageView imageView = (WebImageView) v;
								
								// Taps are ignored until the image has finished loading and while
								// a viewer is already open.
								if (!imageView.isLoadingCompleted()){
									return;
								}
								
							    if (ChatMessageImageViewer.isShowing()){
							    	return;
							    }

							    // mutate gives this drawable its own state, so changes the viewer
							    // makes do not reach other drawables sharing it.
							    Drawable drawable = imageView.getDrawable().mutate();
							    
							    File cacheImage = imageView.getCacheFile(photoUrl);
								// When a non-empty cache file exists, the image is reloaded
								// synchronously from it, set on the view, and that new drawable
								// goes to the viewer instead.
								if(cacheImage != null && cacheImage.exists() && cacheImage.length() > 0){
									Bitmap bm = imageView.getImageLoader().loadImageSync(photoUrl);
									imageView.setImageBitmap(bm);
									
									drawable = imageView.getDrawable().mutate();
								}
							    

        	                    FrameLayout layout = getActionBarBaseActivity().getFrameLayout();
        	 
        	                    // t receives the image's position within the frame layout, giving
        	                    // the viewer its start bounds; an image at (20, 300) sized 100x80
        	                    // yields RectF(20, 300, 120, 380).
        	                    float[] t = new float[]{0, 0};
        	                    ChatMessageImageViewer.descendantLocationToLocal(imageView, layout, t);
        	 
        	                    ChatMessageImageViewer.showImageViewer(layout, drawable, new RectF(t[0], t[1], t[0] + imageView.getWidth(), t[1] + imageView.getHeight()));
							}
						});
						
						// The arrow is always hidden for these rows.
						arrow.setVisibility(View.GONE);
						
						view.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
					}
				}
				
			}
			
			return view;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

	}
	
}
