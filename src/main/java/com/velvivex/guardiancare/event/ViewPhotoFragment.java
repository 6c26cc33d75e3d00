/*
 * Shows the photos of one baby event in a swipeable full-screen pager, with the event's text as a
 * caption and a page indicator. The baby id, event id and photo index travel through the fragment
 * arguments and saved state; onCreate resolves the event from the shared BabyEvent store.
 * initphotos rebuilds the pager from the event's remote photo URLs followed by its local
 * attachment files. SamplePagerAdapter reads these lists when it builds each page. Over-scrolling
 * past either end of the pager moves to the neighbouring photo event. Taps toggle the action bar
 * and overlays, and a long press on a remote photo offers to save or share its cached file.
 */
package com.velvivex.guardiancare.event;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.guardiancare.AllPhotosActivity;
import com.velvivex.guardiancare.EditPhotoActivity;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.ZDialogFragment;
import com.velvivex.guardiancare.common.ZFragment;
import com.velvivex.guardiancare.diary.CatchExpViewPager;
import com.velvivex.guardiancare.diary.ObservableScrollView;
import com.velvivex.guardiancare.diary.PageIndicator;
import com.velvivex.guardiancare.network.DownloadFile;
import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.photocropper.CropFileUtils;
import com.velvivex.guardiancare.photoview.PhotoView;
import com.velvivex.guardiancare.photoview.PhotoViewAttacher;
import com.velvivex.guardiancare.regular.BabyEvent;
import com.velvivex.itofoo.protocol.ItofooProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives baby id, event id and photo index as arguments, and re-reads them from saved state so a
 * recreated fragment returns to the same photo.
 */
public class ViewPhotoFragment extends ZFragment {
	
	private LinearLayout	mLayout;
	private PageIndicator	mPageIndicator;
	private TextView		mTextView;
	private ImageButton		mAllPhotos;
	
	private ViewPager mViewPager;
	private SamplePagerAdapter mPagerAdapter;
	
	
	// Arguments
	private static final String ARG_KEY_BABYID				= "babyid";
	private static final String ARG_KEY_EVENTID				= "eventid";
	private static final String ARG_KEY_PHOTOINDEX			= "photoIndex";
	
	// Values read from the arguments
	private int mbabyid;
	/**
	 * Null when the event id is not found in the baby's event list; the methods that use it check
	 * for null before doing so.
	 */
	BabyEvent.EventInformation mEventInfo;
	/**
	 * Position in the combined list, with remote photos first and local ones after. The page
	 * listener, the adapter's long-press handler and the All Photos request all share this value.
	 */
	int mPhotoIndex;
	
	private EventListChangeListener			mEventListChangeListener;
	/**
	 * Remote photo paths from the event's "photo" array. They take the first getCount() positions.
	 */
	private JSONArray						mURLphotos;
	/**
	 * Local attachment file paths, placed after the remote photos. The list is cleared and
	 * refilled on each initphotos call.
	 */
	private ArrayList<String>				mLocalPhotos;
	
	private ObservableScrollView			mScrollView;
	
	public static ViewPhotoFragment newInstance(Bundle args) {
		ViewPhotoFragment fragment = new ViewPhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Starts at photo 0; use saveBundleArgs directly to open at another index.
	 */
	public static Bundle createArguments(int babyid, int eventid) {
		Bundle args = new Bundle();

		saveBundleArgs(args, babyid, eventid, 0);
		return args;
	}


	public static void saveBundleArgs(
			Bundle bundle,
			int babyid,
			int eventid,
			int photoindex) {
		bundle.putInt(ARG_KEY_BABYID, babyid);
		bundle.putInt(ARG_KEY_EVENTID, eventid);
		bundle.putInt(ARG_KEY_PHOTOINDEX, photoindex);
	}

	/**
	 * Any key missing from savedState is read as 0, so an empty bundle resets all three values to
	 * 0.
	 */
	public static void copyBundleArgs(Bundle savedState, Bundle args) {
		args.putInt(ARG_KEY_BABYID, savedState.getInt(ARG_KEY_BABYID));
		args.putInt(ARG_KEY_EVENTID, savedState.getInt(ARG_KEY_EVENTID));
		args.putInt(ARG_KEY_PHOTOINDEX, savedState.getInt(ARG_KEY_PHOTOINDEX));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state overrides the original arguments, so the event and photo the user last
		// viewed win over the ones first requested.
		if (savedInstanceState != null) {
			copyBundleArgs(savedInstanceState, getArguments());
		}
		
		Bundle args = getArguments();		
		if(args != null){
			mbabyid = args.getInt(ARG_KEY_BABYID, 0);
			int eventid = args.getInt(ARG_KEY_EVENTID, 0);
			BabyEvent.EventList eventList = BabyEvent.sInstance.getEventListByBabyId(mbabyid);
			mEventInfo = eventList.eventWithID(eventid);
			mPhotoIndex = args.getInt(ARG_KEY_PHOTOINDEX, 0);
		}
		// Created on every onCreate, before onViewCreated, because initphotos clears and fills
		// this list.
		mLocalPhotos = new ArrayList<String> ();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		saveBundleArgs(outState,
				mbabyid,
				currentEventId(),
				mPhotoIndex);
	}
	
	private int currentEventId() {
		// Falls back to the argument when the event was not found, so the saved id is not lost as
		// 0.
		return mEventInfo != null ? mEventInfo._eventId : getArguments().getInt(ARG_KEY_EVENTID, 0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Writes the current position back into the arguments, so a fragment rebuilt from them
		// alone opens on the same event and photo.
		saveBundleArgs(getArguments(),
				mbabyid,
				currentEventId(),
				mPhotoIndex);
		
	}

	@Override
	public void onDestroyView(){
		// Undoes the addDelegate in onViewCreated, so the store stops calling back into a fragment
		// with no views.
		BabyEvent.sInstance.delDelegate(mEventListChangeListener);
		mEventListChangeListener = null;
		
		final ActionBar ab = getActivity().getActionBar();
		// A tap may have hidden the action bar; it is shown again so the next screen does not
		// inherit the hidden state.
		if (!ab.isShowing()) {
			ab.show();
		}
		
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_viewphoto, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Registered per view and removed in onDestroyView, so state changes to the shown event
		// can rebuild the pager.
		mEventListChangeListener = new EventListChangeListener();
		BabyEvent.sInstance.addDelegate(mEventListChangeListener);
		
		
		setCustomTitle(R.string.main_entry_photo);
		
		super.onViewCreated(view, savedInstanceState);
		
		// back button
		super.setBackButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActionBarBaseActivity().finish();
			}
		});
		
		setRightTextButton(R.string.edit, new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				onClickEdit();
			}
		});
		
		mLayout = (LinearLayout) view.findViewById(R.id.viewphoto_layout);
		mPageIndicator = (PageIndicator) view.findViewById(R.id.photo_indicator);
		
		mPageIndicator.setOnPageChangeListener(
				new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
						Log.i("diary", "onPageScrolled "+position);
						// Keeps mPhotoIndex on the page currently being scrolled, not only on the
						// settled one.
						onPageSelected(position);
					}
					@Override
					public void onPageSelected(int position) {
						mPhotoIndex = position;
					}
					@Override
					public void onPageScrollStateChanged(int state) {
						// An edge glow still running when the scroll state changes means the user
						// dragged past the first or last page. That drag switches to the previous
						// or next photo event.
						if (mLeftEdge != null && !mLeftEdge.isFinished()) {
							onLeftEdgeScrolled();
						} else if (mRightEdge != null && !mRightEdge.isFinished()) {
							onRightEdgeScrolled();
						}
					}
				});
		
		mTextView = (TextView) view.findViewById(R.id.textView_photocontent);
		mTextView.setTextSize(18);
		mTextView.setTextColor(getResources().getColor(R.color.white));
		mTextView.setShadowLayer(2, 2, 2, getResources().getColor(R.color.black));
		
		mAllPhotos = (ImageButton) view.findViewById(R.id.allPhotos);
		mAllPhotos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAllPhotos();
			}
		});
		
		// With no event found, the pager is never built and mURLphotos stays null.
		if (mEventInfo != null) {
			initphotos(false, false, false);
		}
	}
	
	/**
	 * drag says the call comes from an edge swipe into another event: left picks that event's last
	 * photo, otherwise its first. needLayout forces the indicator to lay out again after a later
	 * rebuild.
	 */
	private void initphotos(boolean drag, boolean left, boolean needLayout) {
		
		if (mEventInfo != null) {
			
			// lock the edit button while the event is posting
			if (mEventInfo._state == BabyEvent.EventState.Posting) {
				// Editing is locked while the event is Posting and allowed in every other state.
				enableRightTextButton(false);
			} else {
				enableRightTextButton(true);
			}
			
			mURLphotos = Network.parseJSONArrayValue(mEventInfo._event, "photo");
			if (mURLphotos == null) {
				mURLphotos = new JSONArray();
			}
			
			mLocalPhotos.clear();
			if (mEventInfo._attachments != null) {
				// Only the values of the attachments object are used, as file paths. An entry that
				// cannot be read is skipped.
				Iterator<String> fileIter = mEventInfo._attachments.keys();
				while (fileIter.hasNext()) {
					try {
						String key = fileIter.next();
						String photo = (String)mEventInfo._attachments.get(key);
						mLocalPhotos.add(photo);
					} catch (JSONException e) {	}
				}
			}
			
			String content = Network.parseStringValue(mEventInfo._event, "content", "");
			mTextView.setText(content);
			
			// The old pager is removed from the layout and a new one created on each call, so the
			// adapter and edge effects always match the current event.
			if (mViewPager != null) {
				mViewPager.removeAllViews();
				mLayout.removeView(mViewPager);
				mViewPager = null;
			}
			mViewPager = new CatchExpViewPager(getView().getContext());
			
			int count = mURLphotos.length() + mLocalPhotos.size();
			// Clamps a stale index. For example, with 2 remote and 1 local photo, count is 3, so
			// an index of 5 becomes 0.
			if (mPhotoIndex >= count) {
				mPhotoIndex = 0;
			}
			
			if (drag) {
				if (left) {
					// Entering from the right-hand neighbour through the left edge lands on the
					// last photo, e.g. index 2 of 3 photos.
					mPhotoIndex = count - 1;
				} else {
					mPhotoIndex = 0;
				}
			}
			
			mPagerAdapter = new SamplePagerAdapter();
			mViewPager.setAdapter(mPagerAdapter);
			LinearLayout.LayoutParams listLayout =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			mViewPager.setLayoutParams(listLayout);
			mViewPager.setBackgroundColor(getResources().getColor(R.color.black));
			mLayout.addView(mViewPager);
			
			mPageIndicator.setViewPager(mViewPager, mPhotoIndex);
			// The dots appear only for two or more photos; a single photo hides the indicator
			// completely.
			if (mURLphotos.length() + mLocalPhotos.size() > 1) {
				mPageIndicator.setVisibility(View.VISIBLE);
				mPageIndicator.setPageColor(getResources().getColor(R.color.lightgray));
				mPageIndicator.setFillColor(getResources().getColor(R.color.actionbar_bg));
				mPageIndicator.setRadius(12);
			} else {
				mPageIndicator.setVisibility(View.GONE);
			}
			
			if (drag || needLayout) {
				mPageIndicator.requestLayout();
			}
			
			// Must follow creation of the new pager, because the edge effects are read from that
			// instance.
			initViewPageEdge();
		}
	}

	/**
	 * Reads the pager's private edge-effect fields by reflection. If either field is missing, the
	 * exception is printed and mLeftEdge and mRightEdge keep their previous values, null at first.
	 * In that case edge swipes never change the event.
	 */
	private void initViewPageEdge() {
		// read the pager's private edge effects to detect over-scrolling past either end
		try {
			Field leftEdgeField = ViewPager.class.getDeclaredField("mLeftEdge");
			Field rightEdgeField = ViewPager.class.getDeclaredField("mRightEdge");
			if (leftEdgeField != null && rightEdgeField != null) {
				leftEdgeField.setAccessible(true);
				rightEdgeField.setAccessible(true);
				
				mLeftEdge = (EdgeEffectCompat) leftEdgeField.get(mViewPager);
				mRightEdge = (EdgeEffectCompat) rightEdgeField.get(mViewPager);
			
			}
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	EdgeEffectCompat mLeftEdge;
	EdgeEffectCompat mRightEdge;
	
	/**
	 * Moves to the photo event just before the current one in the baby's list of PHOTO events. For
	 * example, at index 2 it opens index 1 on its last photo. Nothing happens at index 0 or when
	 * the current event is not in the list.
	 */
	private void onLeftEdgeScrolled() {
		BabyEvent.EventList eventList = BabyEvent.sInstance.getEventListByBabyId(mbabyid);
		if (eventList != null) {
			ArrayList<BabyEvent.EventInformation> photoList = eventList.getEventsByType(
					ItofooProtocol.BabyEvent.PHOTO.getEvent());
			
			if (photoList != null && !photoList.isEmpty()) {
				int index = photoList.indexOf(mEventInfo);
				if (index != -1 && index != 0) {
					resetEventInformation(photoList.get(index - 1), true);
				}
			}
		}
	}
	
	/**
	 * Mirror of onLeftEdgeScrolled. At index 1 of 4 it opens index 2 on its first photo; the last
	 * event and events absent from the list do nothing.
	 */
	private void onRightEdgeScrolled() {
		BabyEvent.EventList eventList = BabyEvent.sInstance.getEventListByBabyId(mbabyid);
		if (eventList != null) {
			ArrayList<BabyEvent.EventInformation> photoList = eventList.getEventsByType(
					ItofooProtocol.BabyEvent.PHOTO.getEvent());
			
			if (photoList != null && !photoList.isEmpty()) {
				int index = photoList.indexOf(mEventInfo);
				if (index != -1 && index != photoList.size() - 1) {
					resetEventInformation(photoList.get(index + 1), false);
				}
			}
		}
	}
	
	/**
	 * start is passed as left, so true opens the new event on its last photo and false on its
	 * first.
	 */
	private void resetEventInformation(BabyEvent.EventInformation eventInfo, boolean start) {
		mEventInfo = eventInfo;
		initphotos(true, start, false);
	}
	
	private void initimagelist() {
	}
	
	private void onClickEdit() {
		if (mEventInfo == null) {
			return;
		}
		startEditPhotoActivity(mbabyid, mEventInfo._eventId, null);
	}
	
	private void onLongClickPhoto() {
		// Only remote photos offer the menu, because it works on the downloaded cache file; local
		// attachment pages never reach this point.
		if (mPhotoIndex < mURLphotos.length()) {
			String url = "";
			try {
				url = mURLphotos.getString(mPhotoIndex);
			} catch (JSONException e) {
			}
			
			String photoUrl = "";
            if (url.length() > 0) {
                photoUrl = String.format("%s/%s", "http://www.image-server.example", url);
            }
            // The saved copy keeps the text after the last '/' of the URL as its file name.
            final int idx = photoUrl.lastIndexOf('/');
            final String fileName = photoUrl.substring(idx + 1);
            final String cachePath = DownloadFile.getCacheFilePath(photoUrl);
            
            // With no cache path from DownloadFile, no menu is shown.
            if (cachePath != null) {
            	ZDialogFragment.MenuDialogFragment menu = ZDialogFragment.MenuDialogFragment.newInstance(null,
            			R.array.menu_photo_share, new ZDialogFragment.OnMenuClickListener() {
            				@Override
            				public void onClickItem(DialogInterface dlg,
            						int item) {
            					switch (item) {
            					// Item 0 copies the cached file into the public Pictures directory
            					// under fileName, replacing any file with that name. It then asks
            					// the media scanner to index the copy so galleries show it.
            					case 0: {
            						File photofile = new File(cachePath);
            						Network.getInstance().getAppContext();
            						File picnDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            						if (picnDir != null) {
            							File newFile = new File(picnDir, fileName);
            							if (newFile.exists()) {
            								newFile.delete();
            							}
            							try {
            								FileOutputStream fos = new FileOutputStream(newFile);
            								FileInputStream fis = new FileInputStream(photofile);
            								byte[] buffer = new byte[1024];
            								long writtenSize = 0;
            								while (true) {
            									int len = fis.read(buffer);
            									if (len != -1) {
            										fos.write(buffer, 0, len);
            										writtenSize += len;
            									} else {
            										fos.flush();
            										fos.close();
            										fis.close();
            										break;
            									}
            								}
            								
            								Intent intent =  new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            								Uri uri = Uri.fromFile(newFile);
            								intent.setData(uri);
            								getActivity().sendBroadcast(intent);
            								Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_LONG).show();
            							} catch (IOException e) {
            								// On a read or write error, the case ends here without
            								// the broadcast or the "saved" toast.
            								break;
            							}
            						}
            						break;
            					}
            					case 1: {
            						File photofile = new File(cachePath);
            						Uri uri = Uri.fromFile(photofile);
            						Intent shareIntent = new Intent();
            						shareIntent.setAction(Intent.ACTION_SEND);
            						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            						shareIntent.setType("image/*");
            						startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            						
            						break;
            					}
            					}
            				}	
            			});
            	menu.show(getFragmentManager(), "getPhotoMenu");
            	
            }
		}
	}
	
	private void onTapPhoto() {
		showHideBar();
	}
	
	private void onTapView() {
		showHideBar();
	}
	
	/**
	 * Toggles between two states from the action bar's visibility. Hidden means fullscreen system
	 * UI with the indicator, caption and All Photos button invisible but still taking space. Shown
	 * restores all of them.
	 */
	private void showHideBar() {
		final ActionBar ab = getActivity().getActionBar();
		if (ab.isShowing()) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			ab.hide();
			mPageIndicator.setVisibility(View.INVISIBLE);
			mTextView.setVisibility(View.INVISIBLE);
			mAllPhotos.setVisibility(View.INVISIBLE);
		} else {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			ab.show();
			mPageIndicator.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.VISIBLE);	
			mAllPhotos.setVisibility(View.VISIBLE);
		}
	}
	
	private void startEditPhotoActivity(int babyId, int eventId, GregorianCalendar c) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), EditPhotoActivity.class);		
		intent.putExtra("args", EditPhotoFragment.createArguments(babyId, eventId, c));
		startActivity(intent);
	}

	/**
	 * Only onEventStateChange reacts. The other store callbacks are empty, so adding, deleting or
	 * re-querying events leaves the shown pager as it is.
	 */
	private class EventListChangeListener implements BabyEvent.BabyEventListContextDelegate {

		@Override
		public void onQueryV2(int babyid, int error, int updatedCount,
				boolean hasMore) {
		}

		@Override
		public void onQueryRange(int babyid, int error, int updatedCount) {
		}

		@Override
		public void onEventListChange(int babyid) {
		}

		@Override
		public void onNewEvent(int babyid, BabyEvent.EventInformation event) {
		}

		@Override
		public void onDeleteEvent(int babyid, BabyEvent.EventInformation event, int err) {
		}

		@Override
		public void onEventStateChange(int babyid, BabyEvent.EventInformation eventInfo) {
			// Compares by reference, so only the same EventInformation object held in mEventInfo
			// triggers a rebuild.
			if (eventInfo == mEventInfo) {
				initphotos(false, false, true);
				mPagerAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	private void onClickAllPhotos() {
		if (mEventInfo == null) {
			return;
		}
		startAllPhotosActivity(mbabyid, mEventInfo._eventId, mPhotoIndex);
	}
	
	private void startAllPhotosActivity(int babyId, int eventId, int position) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), AllPhotosActivity.class);		
		intent.putExtra("args", AllPhotosFragment.createArguments(
				babyId, eventId, position));
		// Request code 1004 is the one onActivityResult looks for when the All Photos screen
		// returns.
		startActivityForResult(intent, 1004);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1004) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getBundleExtra("args");
					if (bundle != null) {
						// Missing keys read as 0, so a result without "position" opens the first
						// photo.
						int eventId = bundle.getInt("eventId");
						int pos = bundle.getInt("position");
						BabyEvent.EventList eventList = BabyEvent.sInstance.getEventListByBabyId(mbabyid);
						if (eventList != null) {
							BabyEvent.EventInformation eventInfo = eventList.eventWithID(eventId);
							if (eventInfo != null) {
								// Switches to the event and photo picked on the All Photos screen.
								// An unknown event id leaves the current view unchanged.
								mEventInfo = eventInfo;
								mPhotoIndex = pos;
								
								initphotos(false, false, true);
							}
						}
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private class SamplePagerAdapter extends PagerAdapter {
        
        @Override
        public int getCount() {
            // Both lists must be set before the pager asks for a count, which initphotos does
            // before setAdapter.
            return mURLphotos.length() + mLocalPhotos.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
        	PhotoView photoView = null;
            
            photoView = new PhotoView(container.getContext());
            
            container.getResources().getDisplayMetrics();

            // Both the remote request size and the local decode target are fixed at 512 pixels per
            // side.
            int width = 512;
            int height = 512;
            
            if (position < mURLphotos.length()) {
            
            	String url = "";
                try {
                	url = mURLphotos.getString(position);
    			} catch (JSONException e) {
    			}
                
                String photoUrl = "";
                if (url.length() > 0) {
                	photoUrl = String.format("%s/%s", "http://www.image-server.example", url);
                }

    			
                photoView.setEnableCache(true, "PhotoLarge");
                photoView.setExpShowSize(width, height);
                // Remote pages load asynchronously through the "PhotoLarge" cache, showing one
                // drawable while loading and another if loading fails.
                photoView.setImageURL(photoUrl, R.drawable.photos, R.drawable.photos_broken);
                photoView.setMidScale(2.0f);
                photoView.setMaxScale(2.0f);
                
                photoView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						onLongClickPhoto();
						// Returning false leaves the long press unconsumed for other handlers.
						return false;
					}
				});
            	
            } else {
            	// Local pages follow the remote ones, so position 4 with 3 URLs maps to
            	// mLocalPhotos[1].
            	String imageFile = mLocalPhotos.get(position - mURLphotos.length());
    			BitmapFactory.Options opt = new BitmapFactory.Options();
    			// The first decode only reads the image size, without allocating pixels, to choose
    			// a sample rate.
    			opt.inJustDecodeBounds = true;
                CropFileUtils.decodeImageFile(imageFile, opt);
                
                // A zero height means the size could not be read; the page is then left without an
                // image.
                if (opt.outHeight != 0) {
                    int smpsize = 4;
                    if (height > 0 && width > 0) {
                        // Uses the smaller of the two ratios so neither side drops below 512. For
                        // example, 2048x1536 gives min(4, 3) = 3. Images under 512 give 0, which
                        // BitmapFactory treats as no subsampling.
                        smpsize = Math.min(opt.outHeight / height, opt.outWidth /
                                width);
                    }
                    opt.inSampleSize = smpsize;
                    opt.inJustDecodeBounds = false;
    
                    Bitmap bitmap = CropFileUtils.decodeImageFile(imageFile, opt);
    
                    photoView.setImageBitmap(bitmap);
                    photoView.setMidScale(2.0f);
                    photoView.setMaxScale(2.0f);
                }
                
            }
            
          // Taps on the photo and on the empty area around it both toggle the bars, for remote and
          // local pages alike.
          photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					onTapPhoto();
				}
          });
          photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					onTapView();
				}
          });
                        
          // The page view is also the key object returned to the pager, which isViewFromObject
          // relies on.
          container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
          
          return photoView;
        }
 
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	PhotoView view = (PhotoView) object;
        	// Only detaches the view; the next visit to this position builds a fresh PhotoView and
        	// decodes or loads the image again.
        	container.removeView((PhotoView) object);
        }
 
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
	

}
