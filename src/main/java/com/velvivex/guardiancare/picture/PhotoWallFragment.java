/*
 * Shows the user's photo diary entries as a pull-to-refresh, multi-column staggered grid hosted
 * inside PictureFragment. The fragment registers a listener with the DiaryData singleton; pulling
 * down or up starts a diary load, and DiaryData answers through that listener, which ends the
 * refresh and redraws the grid. StaggeredAdapter reads each cell straight from DiaryData's photo
 * list and sizes it from the photo's stored aspect ratio. Tapping a cell records the scroll offset
 * before opening the diary, so the offset can be restored when the view is rebuilt. onDestroyView
 * unregisters the listener before clearing the view fields, because the listener touches the
 * adapter.
 */
package com.velvivex.guardiancare.picture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.velvivex.guardiancare.MainActivity;
import com.velvivex.guardiancare.OnlineFragment;
import com.velvivex.guardiancare.PLAListView.PLA_AbsListView;
import com.velvivex.guardiancare.PLAListView.PLA_AdapterView;
import com.velvivex.guardiancare.PLAListView.PLA_MultiColumnListView;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.diary.DiaryActivityHelper;
import com.velvivex.guardiancare.diary.DiaryData;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoWallFragment extends BaseFragment
{
	private PLA_MultiColumnListView mPLAListView = null;
	private PushToRefreshPLAListView mRefreshScrollView = null;
	private StaggeredAdapter mAdapter = null;
	private DiaryListChangeListener mDiaryListChangeListener = null;
	/**
	 * Height of the list when an item was last tapped; it is the per-step limit when the saved
	 * offset is restored.
	 */
	private int mlistheight;
	/**
	 * Scroll offset saved on item click. It is reset only in onCreate, not when the view is
	 * destroyed, so it survives a view rebuild and is consumed once in onViewCreated.
	 */
	private int selectPos;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		selectPos = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.photos, null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mDiaryListChangeListener = new DiaryListChangeListener();
		DiaryData.sInstance.addDelegate(mDiaryListChangeListener);
		
		// The header proxy (true, false) serves pull-down refreshes and the footer proxy (false,
		// true) serves history loads; setRefreshComplete writes its result text to the matching
		// proxy.
		mRefreshScrollView = (PushToRefreshPLAListView) view.findViewById(R.id.photos_scrollView);
		ILoadingLayout startLable = mRefreshScrollView.getLoadingLayoutProxy(true, false);
		startLable.setPullLabel(getString(R.string.main_dragforupdating));
		startLable.setReleaseLabel(getString(R.string.main_droptoloading));
		startLable.setRefreshingLabel(getString(R.string.main_loading));
		ILoadingLayout endLable = mRefreshScrollView.getLoadingLayoutProxy(false, true);
		endLable.setPullLabel(getString(R.string.main_dragforupdating));
		endLable.setReleaseLabel(getString(R.string.main_droptoloading));
		endLable.setRefreshingLabel(getString(R.string.main_loading_history));

		LayoutInflater mInflater = getActionBarBaseActivity().getLayoutInflater();
		View emptyView = mInflater.inflate(R.layout.photos_empty, null);
		mRefreshScrollView.setEmptyView(emptyView);

		mRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<PLA_MultiColumnListView>() 
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<PLA_MultiColumnListView> refreshView) 
			{
				// The result of either load comes back through
				// DiaryListChangeListener.onDiaryListChanged, which ends the refresh animation.
				DiaryData.checkLastDiaries();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<PLA_MultiColumnListView> refreshView) 
			{
				DiaryData.getOlderDiaries();
			}
		});
		
		mPLAListView = mRefreshScrollView.getRefreshableView();
		mAdapter = new StaggeredAdapter(this);
		mRefreshScrollView.setAdapter(mAdapter);
		mRefreshScrollView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) 
			{
				
				mlistheight = mPLAListView.getHeight();
				// The list's top offset is negated, so only a positive value leads to a scroll
				// restore in onViewCreated.
				selectPos = mPLAListView.mYFromTop * -1;
				
				DiaryData.DiaryEvent event = DiaryData.sInstance.mDiaryList.getPhotoDiary(position - 1);
				PictureFragment parentfragment = (PictureFragment) getParentFragment();
				// Opening a diary needs the PictureFragment parent; without it the tap is ignored
				// after the offset has already been recorded.
				if (parentfragment == null)
				{
					return;
				}
				
				DiaryActivityHelper.startViewDiaryActivity(PhotoWallFragment.this, event._diaryid, true);

			}
		});
		
		if (DiaryData.checkDiaries())
		{
			// The refreshing indicator is shown after a delay, and the runnable checks for null
			// because the view may already have been destroyed by then.
			mRefreshScrollView.postDelayed(new Runnable()
			{
				@Override
				public void run() 
				{
					if (mRefreshScrollView == null)
					{
						return;
					}

					mRefreshScrollView.setRefreshing(true);
				}
			}, 500);
		}
		
		// Restore the scroll position saved when an item was opened
		if (selectPos > 0) 
		{
			// Offsets larger than one list height are split into steps. For example, with a saved
			// offset of 2500 and a height of 1000, the list scrolls 1000, 1000 and then 500.
			if (selectPos > mlistheight) 
			{
				MYPositionScroller ms = new MYPositionScroller();
				ms.start(selectPos, mlistheight);
			}
			else
			{
				mPLAListView.smoothScrollBy(selectPos, 0);
			}
			// Clearing the offset makes the restore happen only once per tap.
			selectPos = 0;
		}
	}
	// Scrolls by mPos in steps of at most mMaxOnce
	class MYPositionScroller implements Runnable {
		private int mPos;
		private int mMaxOnce;
		void start(int pos ,int MaxOnce) {
			mPos = pos;
			mMaxOnce = MaxOnce;
			
			if (mPos > mMaxOnce) 
			{
				mPLAListView.smoothScrollBy(mMaxOnce, 0);
				mPos -= mMaxOnce;
				mPLAListView.post(this);
			}
			else if(mPos > 0)
			{
				mPLAListView.smoothScrollBy(mPos, 0);
			}
		}
		@Override
		public void run() {
			if (mPos > mMaxOnce) 
			{
				mPLAListView.smoothScrollBy(mMaxOnce, 0);
				mPos -= mMaxOnce;
				mPLAListView.post(this);
			}
			else if(mPos > 0)
			{
				mPLAListView.smoothScrollBy(mPos, 0);
			}
		}
	}

	@Override
	public void onDestroyView() 
	{
		// The delegate is removed before mAdapter is nulled, because the listener's callbacks call
		// mAdapter.notifyDataSetChanged().
		DiaryData.sInstance.delDelegate(mDiaryListChangeListener);
		mDiaryListChangeListener = null;
		
		mRefreshScrollView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<PLA_MultiColumnListView>)null);
		mRefreshScrollView = null;
		
		mPLAListView = null;
		mAdapter = null;
		
		super.onDestroyView();
	}
	
	/**
	 * Sets the result text on the pull label, then ends the refresh after 800 ms so the text stays
	 * visible. If no refresh is in progress, it does nothing, so diary changes from other sources
	 * leave the labels alone.
	 */
	private void setRefreshComplete(final int errcode, final boolean history)
	{
		if (mRefreshScrollView.isRefreshing() == false)
		{
			return;
		}
		
		int photoCount = DiaryData.sInstance.mDiaryList.mlastUpdatePhotoCount;
		
		String noti = getString(R.string.main_refreshend);
		// A nonzero errcode always gives the failure text. With errcode 0, a count of 0 gives the
		// "none" text for history or for new items, and any other count is formatted in; for
		// example, 3 new photos gives diary_lastupdatecount with 3.
		if (errcode == 0) 
		{
			if (photoCount == 0) 
			{
				if (history) 
				{
					noti = getString(R.string.diary_lasthistoryzero);
				}
				else
				{
					noti = getString(R.string.diary_lastupdatezero);
				}
			}
			else
			{
				noti = String.format(getString(R.string.diary_lastupdatecount), photoCount);
			}
		}
		else
		{
			noti = getString(R.string.main_refresh_failed);
		}

		if (!history) 
		{
			mRefreshScrollView.getLoadingLayoutProxy(true, false).setImmediateLabel(noti);
		}
		else
		{
			mRefreshScrollView.getLoadingLayoutProxy(false, true).setImmediateLabel(noti);
		}
		
		
		// Call onRefreshComplete when the list has been refreshed.
		mRefreshScrollView.postDelayed(new Runnable()
		{
			@Override
			public void run() {
				
				if (mRefreshScrollView == null)
				{
					return;
				}
				
				mRefreshScrollView.onRefreshComplete();
			}
		}, 800);
	}
	
	/**
	 * Every DiaryData callback redraws the grid, because the adapter reads its data live from
	 * DiaryData.sInstance.mDiaryList.
	 */
	private class DiaryListChangeListener implements DiaryData.ToddlerCareDiaryDelegate
	{
		@Override
		public void onDiaryListChanged(int errcode, boolean history) 
		{
			setRefreshComplete(errcode, history);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onDeleteDiary(int diaryid) 
		{
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void OnDiaryStateChanged(DiaryData.DiaryEvent event) 
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A static adapter that reaches the fragment through getReference() for resources and the
	 * column width. getItem and getItemId carry no data, so item clicks look up the diary list
	 * directly.
	 */
	public static class StaggeredAdapter extends WeakReferenceBaseAdapter<PhotoWallFragment> 
    {
    	/**
    	 * View holder kept in each row's tag so a recycled view skips the findViewById lookups.
    	 */
    	public class photoWallCell{

    		public WebImageView image;
    		public TextView title1;
    		public TextView title2;
    		public TextView title3;
    		public DiaryData.DiaryEvent diary;
    	}

        public StaggeredAdapter(PhotoWallFragment reference) {
            super(reference);
        }

        @Override
        public int getCount() {
            int count = DiaryData.sInstance.mDiaryList.getPhotoDiariesNum();
            
			Log.i("PhotoWall", "photo count:" + count);

			
            return count;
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
		public View getView(int position, View convertView, ViewGroup parent) 
		{

			DiaryData.DiaryEvent diaryEvent = DiaryData.sInstance.mDiaryList.getPhotoDiary(position);
			photoWallCell cell = null;
			if (convertView == null) 
			{
	            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photolist_item, null);
	            
	            cell = new photoWallCell();
	            cell.diary = diaryEvent;

	            cell.image = (WebImageView)convertView.findViewById(R.id.imageView);
	            // A new cell starts with the placeholder image until the real photo is loaded
	            // below.
	            cell.image.setImageURL("", R.drawable.photos, R.drawable.photos_broken);
	            cell.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            
	            cell.title1 = (TextView)convertView.findViewById(R.id.textView1);
	            cell.title2 = (TextView)convertView.findViewById(R.id.textView2);
	            cell.title3 = (TextView)convertView.findViewById(R.id.textView3);
	            cell.title1.setTextSize(10);
	            cell.title1.setShadowLayer(1, 1, 1, R.color.black);
	            cell.title1.setTextColor(getReference().getResources().getColor(R.color.white));
	            cell.title2.setTextSize(28);
	            cell.title2.setShadowLayer(1.5f, 1, 1, R.color.black);
	            cell.title2.setTextColor(getReference().getResources().getColor(R.color.white));
	            cell.title3.setTextSize(10);
	            cell.title3.setShadowLayer(1, 1, 1, R.color.black);
	            cell.title3.setTextColor(getReference().getResources().getColor(R.color.white));
	            
	            convertView.setPadding(5, 5, 5, 5);
	            convertView.setTag(cell);  
				
				Log.i("PhotoWall", "new cell " + position);
			}
			else 
			{
				Log.i("PhotoWall", "exist cell " + position);
				
				cell = (photoWallCell)convertView.getTag();
			}
			
			
			// title1 shows the time, title2 the two-digit day, and title3 the full locale date,
			// all from the same event timestamp.
			String str = new SimpleDateFormat ("HH:mm").format(diaryEvent._time.getTime());
			cell.title1.setText(str);
			

			DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
			str = df.format(diaryEvent._time.getTime());
			cell.title3.setText(str);
			
			str = new SimpleDateFormat ("dd").format(diaryEvent._time.getTime());
			cell.title2.setText(str);
			
			int size = ((PhotoWallFragment)(getReference()))
							.mPLAListView.getColumnWidth();
			
			// First "sizeinfo" entry is the width/height ratio of the photo
			double wratio = 1;
			String info = Network.parseStringValue(diaryEvent._event, "sizeinfo", "");
			String[] vs = info.split(";");
			try
			{
				if (vs.length > 0)
				{
					wratio = Double.parseDouble(vs[0]);
				}
			}
			catch (NumberFormatException e) 
			{
				
			}

			// The height is the column width divided by the ratio, with a floor of 240. For a
			// width of 300, a ratio of 0.75 gives 400 and a ratio of 1.5 gives 200, which is
			// raised to 240.
			int h = (int)(size / wratio);
			h = Math.max(h, 240);
			
			PLA_AbsListView.LayoutParams lp = new PLA_AbsListView.LayoutParams(size, h);
			convertView.setLayoutParams(lp);
			// Diaries in any state other than StateNormal are drawn faded.
			if (diaryEvent._state != DiaryData.DiaryState.StateNormal) 
			{
				cell.image.setAlpha(0.2f);
			}
			else
			{
				cell.image.setAlpha(1.0f);
			}
			
			// The first URL in the event's "photo" array is preferred; if there is none, the first
			// local attachment file is shown, and otherwise the placeholder stays.
			JSONArray pays = Network.parseJSONArrayValue(diaryEvent._event, "photo");
			if (pays != null && pays.length() > 0) 
			{
				String url = "";
				try 
				{
					url = pays.getString(0);
				} catch (JSONException e) 
				{
				}
				BabyUtility.displayPhotoImage(url, cell.image);
			}
			else
			{
				if (diaryEvent.attachments != null && diaryEvent.attachments.size() > 0) 
				{
					BabyUtility.displayPhotoFile(diaryEvent.attachments.get(0), cell.image);
				}
			}
			return convertView;
		}


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request 2002, a negative "addNew" id queues scrollToAddedEvent to run when the
		// fragment next resumes, not immediately.
		if (requestCode == 2002 && resultCode == Activity.RESULT_OK)
		{
			if (data != null) 
			{
				final int localDiaryId = data.getIntExtra("addNew", 0);
				
				if (localDiaryId < 0) 
				{
					addDoItOnResumeJob(new DoItOnResume() 
					{
						public void doIt()
						{
							scrollToAddedEvent(localDiaryId);
						}
					});
					
				}
			}
		}
		
		// Chat callback
		if (requestCode == 2001 && resultCode == Activity.RESULT_OK)
		{
			if (data != null)
			{
				Bundle bundle = data.getBundleExtra("args");
				if (bundle != null) 
				{
					int babyId = bundle.getInt("selected_baby_id");
					// A selected baby id of 0 means no chat is opened.
					if (babyId != 0) 
					{	
						int topicId = bundle.getInt("topic_id");
						ArrayList<String> images = bundle.getStringArrayList("images");
		        		ArrayList<String> imageurls = bundle.getStringArrayList("imageurls");
						
						// The fragment stack is cleared and the online home tab is switched before
						// the chat fragment is pushed on top.
						popAllStackFragments();
						
				    	MainActivity act = (MainActivity)getActivity();
				    	if (act != null)
				    	{
				    		OnlineFragment online = act.getOnlineFragment();
				    		if (online != null) 
				    		{
				    			online.setHomeSelectedTab("interlocution");
							}
							
							act.pushZFragment(ChatFragment.newInstance(babyId, topicId, true, null, images, imageurls));
						}
					}
				}
			}
		}
		
	}

	private void scrollToAddedEvent(int val) 
	{
		
	}

}
