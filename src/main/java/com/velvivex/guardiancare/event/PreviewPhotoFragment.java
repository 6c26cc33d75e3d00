/*
 * Shows a full-screen, swipeable preview of event photos, with remote photos first and then local
 * files, and lets the user delete the current photo after confirming. The photo lists and the
 * current index travel in the fragment arguments bundle. onCreate reads them, after copying any
 * saved state over the arguments. onPause and onSaveInstanceState write the live values back, so a
 * rebuilt fragment reopens at the same photo. An inner pager adapter turns each position into
 * either a remote image or a sampled-down decode of a local file. Each deletion rewrites the
 * activity result, and the action bar title tracks the position as "current/total".
 */
package com.velvivex.guardiancare.event;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.ActionBarBaseActivity;
import com.velvivex.guardiancare.common.ZDialogFragment;
import com.velvivex.guardiancare.common.ZFragment;
import com.velvivex.guardiancare.diary.CatchExpViewPager;
import com.velvivex.guardiancare.photocropper.CropFileUtils;
import com.velvivex.guardiancare.photoview.PhotoView;
import com.velvivex.guardiancare.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.Timer;

public class PreviewPhotoFragment extends ZFragment implements ViewPager.OnPageChangeListener{
	public static final String ARG_KEY_LOCALPHOTOS = "localPhotos";
	public static final String ARG_KEY_URLPHOTOS = "urlPhotos";
	public static final String ARG_KEY_DELETEDPHOTOS = "deletedPhotos";
	public static final String ARG_KEY_INITINDEX = "initIndex";
	public static final int REQUEST_PREVIEW = 1003;
	private LinearLayout mLayout;
	private ViewPager mViewPager;
	private ArrayList<String> mLocalPhotos; 
	private ArrayList<String> mURLphotos;
	private ArrayList<String> mDeletedPhoto;
	private Timer mHideTimer;
	private PreviewPageAdapter mPagerAdapter;
	/**
	 * Zero-based position of the shown photo in the combined sequence, where URL photos come
	 * first.
	 */
	private int mPhotoIndex;
	/**
	 * Cached list sizes, recomputed by updatephotos. The adapter, the title and the delete logic
	 * all read these instead of the lists, so they must be refreshed after any list change.
	 */
	private int mnLocalNum;
	private int mnURLNum;
	
	public PreviewPhotoFragment() {
		super(); 
	}
	
	public static Bundle createBundleByArgs(ArrayList<String> arrLocalPhotos,
			ArrayList<String> furlArray,
			ArrayList<String> delArray, 
			int initIndex) {
		
		Bundle args = new Bundle();
		saveBundleArgs(args, arrLocalPhotos, furlArray, delArray, initIndex);
		return args;
	}
	
	/**
	 * Shared by creation, pause and state saving, so all three use the same four keys.
	 */
	public static void saveBundleArgs(Bundle args, 
			ArrayList<String> localPhotos,
			ArrayList<String> urlPhotos,
			ArrayList<String> deletedPhotos,
			int initIndex) {
		args.putStringArrayList(ARG_KEY_LOCALPHOTOS, localPhotos); 
		args.putStringArrayList(ARG_KEY_URLPHOTOS, urlPhotos); 
		args.putStringArrayList(ARG_KEY_DELETEDPHOTOS, deletedPhotos);
		args.putInt(ARG_KEY_INITINDEX, initIndex);
		
	}
	
	/**
	 * Copies the four values from saved state into the arguments, so that onCreate afterwards
	 * reads from one place only.
	 */
	public static void copyBundleArgs(Bundle savedState, Bundle args) {
		args.putStringArrayList(ARG_KEY_LOCALPHOTOS,
				savedState.getStringArrayList(ARG_KEY_LOCALPHOTOS)); 
		args.putStringArrayList(ARG_KEY_URLPHOTOS, 
				savedState.getStringArrayList(ARG_KEY_URLPHOTOS)); 
		args.putStringArrayList(ARG_KEY_DELETEDPHOTOS, 
				savedState.getStringArrayList(ARG_KEY_DELETEDPHOTOS));
		args.putInt(ARG_KEY_INITINDEX, savedState.getInt(ARG_KEY_INITINDEX)); 
	}
	
	public static PreviewPhotoFragment newInstance(ArrayList<String> arrLocalPhotos,
			ArrayList<String> arrURLphotos,
			ArrayList<String> delArray, 
			int initIndex) {
		PreviewPhotoFragment fragment = new PreviewPhotoFragment();
		Bundle args = createBundleByArgs(arrLocalPhotos, 
				arrURLphotos, delArray, initIndex);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static PreviewPhotoFragment newInstance(Bundle args) {
		PreviewPhotoFragment fragment = new PreviewPhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state, when present, overrides the arguments, because the fields are read from the
		// arguments right after.
		if (savedInstanceState != null) { 
			copyBundleArgs(savedInstanceState, getArguments());
		}
		
		mLocalPhotos = getArguments().getStringArrayList(ARG_KEY_LOCALPHOTOS);
		mURLphotos = getArguments().getStringArrayList(ARG_KEY_URLPHOTOS);
		mDeletedPhoto = getArguments().getStringArrayList(ARG_KEY_DELETEDPHOTOS);
		mPhotoIndex = getArguments().getInt(ARG_KEY_INITINDEX);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		saveBundleArgs(outState, mLocalPhotos, mURLphotos, mDeletedPhoto, mPhotoIndex);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Keeping the arguments current means a fragment recreated from them reopens with
		// deletions applied and at the same index.
		saveBundleArgs(getArguments(), mLocalPhotos, mURLphotos, mDeletedPhoto, mPhotoIndex);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.previewdiary, null);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeSelfFragment();
			}
		});
		
		ActionBarBaseActivity mainActivity = getActionBarBaseActivity();
		FrameLayout rightContainer = mainActivity.getBarRightContainer();
		// Clears whatever was left in the shared bar area before the delete button is added.
		rightContainer.removeAllViews();
		
		ImageButton rightbtn = new ImageButton(getView().getContext());
		rightbtn.setImageResource(android.R.drawable.ic_menu_delete);
		rightbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onDelete();
			}
		});
		rightbtn.setBackgroundResource(R.color.transparent);
		rightContainer.addView(rightbtn);
		
		// The counts must be set before the adapter is attached, because getCount reads them.
		updatephotos();
		
		mLayout=(LinearLayout)view.findViewById(R.id.layout_previewdiary); 
		mViewPager = new CatchExpViewPager(getView().getContext());
		mPagerAdapter = new PreviewPageAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this); 
		mViewPager.setCurrentItem(mPhotoIndex); 
		mViewPager.setBackgroundColor(getResources().getColor(R.color.black));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);
		
		mViewPager.setLayoutParams(params);
		
		mLayout.addView(mViewPager);
	}
	
	/**
	 * A null list counts as empty.
	 */
	private void updatephotos(){
		mnLocalNum =(mLocalPhotos != null) ? mLocalPhotos.size() : 0;
		mnURLNum = (mURLphotos != null) ? mURLphotos.size() : 0;
		
		updateTile();
	}
	
	/**
	 * Maps pager positions onto the two lists. Positions below mnURLNum show remote photos, and
	 * the rest index mLocalPhotos after subtracting mnURLNum. With 2 URL and 3 local photos,
	 * position 3 shows local photo 1.
	 */
	private class PreviewPageAdapter extends PagerAdapter{

		@Override
		public int getCount() { 
			return mnLocalNum + mnURLNum;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) { 
			final PhotoView photoView = new PhotoView(container.getContext());
			// Target size in pixels, used both as the remote view's expected size and to choose
			// the sample size for local decodes.
			int width = 512;
			int height = 512;
			if(position < mnURLNum){ 
				String photoURL;
				String url = mURLphotos.get(position);
				photoURL = "";
				// An empty name gives an empty URL rather than the bare host path.
				if(url.length() > 0)
					photoURL = String.format("%s/%s", "http://www.photohost.example", url);
				photoView.setEnableCache(true, "PhotoLarge");
				photoView.setExpShowSize(width, height);
				photoView.setImageURL(photoURL, R.drawable.photos, R.drawable.photos_broken);
			}
			else{ 
				
				String imageFile = mLocalPhotos.get(position - mnURLNum);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The first pass reads only the dimensions, so the sample size can be chosen
				// without loading pixels.
				opt.inJustDecodeBounds = true; 
				CropFileUtils.decodeImageFile(imageFile, opt);
				
				// A zero height means the bounds could not be read, and the page is left without
				// an image.
				if(opt.outHeight != 0){
					int smpsize = 4;
					// The sample size is the smaller of the two ratios, so neither side drops
					// below 512. A 2048x1536 image gives min(4, 3) = 3. An image under 512 on
					// either side gives 0, which BitmapFactory treats as 1.
					if(height > 0 && width > 0)
						smpsize = Math.min((int)opt.outHeight / height
								, (int)opt.outWidth/width);
					opt.inSampleSize = smpsize;
					opt.inJustDecodeBounds=false;
					Bitmap bitmap = CropFileUtils
							.decodeImageFile(imageFile, opt);
					photoView.setImageBitmap(bitmap);
				}
				
			}
			photoView.setMidScale(2);
			photoView.setMaxScale(2);
			// A tap on the photo, or on the area around it, toggles the action bar.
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
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged rebuild every page. This is
			// needed after a delete because the remaining photos shift to new positions.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		} 
	}

	@Override
	public void onPageScrollStateChanged(int state) { 

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Every scroll callback also sets the index and title to the leftmost visible page, so the
		// title follows the swipe as it happens.
		onPageSelected(position);
		
	}

	@Override
	public void onPageSelected(int position) {
		mPhotoIndex = position;
		updateTile();
	}
	
	private void updateTile(){ 
		// The title is one-based: index 0 of 5 photos shows "1/5".
		String title = String.format("%d/%d", mPhotoIndex + 1, mnURLNum + mnLocalNum);
		setCustomTitle(title);
	}
	
	/**
	 * The counts still hold the pre-delete values during removal, so the URL/local split uses the
	 * old boundary. A remote photo's name is also recorded in mDeletedPhoto, while a local one is
	 * only dropped from its list.
	 */
	private void doDelele(){
		if(mPhotoIndex < mnURLNum){
			mDeletedPhoto.add(mURLphotos.get(mPhotoIndex));
			mURLphotos.remove(mPhotoIndex);
		}
		else{
			mLocalPhotos.remove(mPhotoIndex - mnURLNum);
			
		}
		// Deleting the last photo wraps the index to 0. With 2 URL and 3 local photos, deleting
		// index 4 moves to index 0. Deleting index 1 keeps index 1, which now shows the following
		// photo.
		if(mPhotoIndex == mnURLNum + mnLocalNum -1){
			mPhotoIndex = 0;
		}
		updatephotos();
		
		// The result is refreshed on every deletion. The launching activity therefore gets the
		// current lists, the deleted names and the index under "args", however the screen is later
		// closed.
		getActivity().setResult(Activity.RESULT_OK, 
				new Intent().putExtra("args",
						createBundleByArgs(mLocalPhotos, mURLphotos,
								mDeletedPhoto, mPhotoIndex)));
		
		// When no photos are left, the activity is finished instead of showing an empty pager.
		if(mnURLNum + mnLocalNum == 0){
			closeSelfFragment();
		}
		else{ 
			mPagerAdapter.notifyDataSetChanged();
			mViewPager.setCurrentItem(mPhotoIndex);
		}
	}
	
	/**
	 * Deletion happens only on the dialog's positive button; the negative button does nothing.
	 */
	private void onDelete(){
		ZDialogFragment.ZConfirmDialogFragment confirmDialog = 
				ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, 
						new ZDialogFragment.OnDialogButtonClickListener() {
							
							@Override
							public void doPositiveClick() {
								doDelele();
								
							}
							
							@Override
							public void doNegativeClick() {
								
							}
						});
		
		confirmDialog.show(getFragmentManager(), "confirmdialog");
	}
	
	private void onTapPhoto(){  
		showHideBar();
	}
	
	private void onTapView(){
		showHideBar();
	}
	
	private void showHideBar(){ 
		Activity act = getActivity();
		ActionBar bar = act.getActionBar();
		if(bar.isShowing()) 
			bar.hide();
		else
			bar.show();
	}

	/**
	 * Finishes the whole hosting activity rather than removing only this fragment.
	 */
	private void closeSelfFragment(){
		ActionBarBaseActivity activity = getActionBarBaseActivity();
		activity.finish();
	}
	
}
