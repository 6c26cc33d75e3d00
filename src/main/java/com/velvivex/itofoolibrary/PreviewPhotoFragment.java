/*
 * Shows a full-screen, swipeable preview of one combined photo list: remote photos (URL paths)
 * come first, then local photos (strings parsed as Uris). Four bundle keys carry the local list,
 * the URL list, the deleted list and the start index. onCreate reads them, with saved state taking
 * priority, and onSaveInstanceState and onPause write the live values back. Each page is a
 * PhotoView. A tap toggles the action bar, and a long press opens a save/share menu. If a deleted
 * list was supplied, an action-bar delete button removes the current photo and returns the updated
 * bundle as the activity result.
 */
package com.velvivex.itofoolibrary;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.CatchExpViewPager;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photoview.PhotoView;
import com.velvivex.itofoolibrary.photoview.PhotoViewAttacher;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;

import java.util.ArrayList;
import java.util.Timer;

public class PreviewPhotoFragment extends ZFragment implements
		ViewPager.OnPageChangeListener {
	/**
	 * The same keys are used for the fragment arguments, the saved instance state and the "args"
	 * result bundle, so copyBundleArgs and saveBundleArgs stay interchangeable.
	 */
	public static final String ARG_KEY_LOCALPHOTOS = "localPhotos";
	public static final String ARG_KEY_URLPHOTOS = "urlPhotos";
	public static final String ARG_KEY_DELETEDPHOTOS = "deletedPhotos";
	public static final String ARG_KEY_INITINDEX = "initIndex";
	
	public static final int REQUEST_PREVIEW = 1003;
	

	private ArrayList<String> mLocalPhotos;
	private ArrayList<String> mURLphotos;
	/**
	 * Doubles as a switch: when null, no delete button is added. Only URL photos removed by
	 * doDelele are appended here; removed local photos are not recorded.
	 */
	private ArrayList<String> mDeletedPhoto;
	
	/**
	 * Index into the combined list: positions below mnURLNum are URL photos, and the rest map to
	 * mLocalPhotos at (index - mnURLNum).
	 */
	private int mPhotoIndex;
	
	private LinearLayout mLayout;
	private ViewPager mViewPager;
	private PreviewPageAdapter mPagerAdapter;
	/**
	 * Cached sizes that the adapter, the title and the branch checks read instead of the lists, so
	 * updatephotos must run after any list change.
	 */
	private int mnURLNum;
	private int mnLocalNum;
	
	private Timer mHideTimer;
	
	private class PreviewPageAdapter extends PagerAdapter
    {
		
        @Override
        public int getCount()
        {
            return mnLocalNum + mnURLNum;
        }
 
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
 
        @Override
        public View instantiateItem(ViewGroup container, int position)
        {
			PhotoView photoView = new PhotoView(container.getContext());
			photoView.setProgressRadius(container.getContext().getResources().getDimension(R.dimen.webimageview_radius) * 2);
			photoView.setProgressFontSize(container.getContext().getResources().getDimension(R.dimen.webimageview_fontsize) * 2);
			// Maps a combined position to a list entry, e.g. with 3 URL and 2 local photos,
			// position 4 shows mLocalPhotos.get(1).
			if (position < mnURLNum) {
				BabyUtility.displayPhotoImage(mURLphotos.get(position), photoView);
			} else {
				BabyUtility.displayPhotoFile(mLocalPhotos.get(position - mnURLNum), photoView);
			}
			photoView.setMidScale(2);
			photoView.setMaxScale(2);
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
			photoView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onLongClickPhoto();
					// Returning true consumes the long press so no further click handling follows.
					return true;
				}
			});
            container.addView(photoView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            return photoView;
        }
 
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }
 
        /**
         * After a delete the pages shift left, so keeping the old views would leave the wrong
         * photos at their former positions.
         */
        @Override
        public int getItemPosition(Object object)
        {
            // Causes adapter to reload all pages when
            // notifyDataSetChanged is called
            return POSITION_NONE;
        }
    }
	
	public static PreviewPhotoFragment newInstance(ArrayList<String> localPhotos, ArrayList<String> urlphotos, ArrayList<String> deletedPhoto, int photoIndex)
	{
		PreviewPhotoFragment fragment = new PreviewPhotoFragment();
		fragment.setArguments(createBundleByArgs(localPhotos, urlphotos, deletedPhoto, photoIndex));
		return fragment;
	}
	
	public static PreviewPhotoFragment newInstance(Bundle args)
	{
		PreviewPhotoFragment fragment = new PreviewPhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static Bundle createBundleByArgs(
			ArrayList<String> localPhotos, 
			ArrayList<String> urlphotos,
			ArrayList<String> deletedPhoto,
			int photoIndex) {
		Bundle args = new Bundle();
		saveBundleArgs(args, localPhotos, urlphotos, deletedPhoto, photoIndex);
		return args;
	}

	public static void saveBundleArgs(Bundle target, 
			ArrayList<String> localPhotos, 
			ArrayList<String> urlphotos, 
			ArrayList<String> deletedPhoto,
			int photoIndex) {
		target.putStringArrayList(ARG_KEY_LOCALPHOTOS, localPhotos);
		target.putStringArrayList(ARG_KEY_URLPHOTOS, urlphotos);
		target.putStringArrayList(ARG_KEY_DELETEDPHOTOS, deletedPhoto);
		target.putInt(ARG_KEY_INITINDEX, photoIndex);
	}

	/**
	 * Missing keys in the source come across as null lists and index 0, which is what Bundle
	 * returns for absent entries.
	 */
	public static void copyBundleArgs(Bundle source, Bundle target) {
		target.putStringArrayList(ARG_KEY_LOCALPHOTOS, source.getStringArrayList(ARG_KEY_LOCALPHOTOS));
		target.putStringArrayList(ARG_KEY_URLPHOTOS, source.getStringArrayList(ARG_KEY_URLPHOTOS));
		target.putStringArrayList(ARG_KEY_DELETEDPHOTOS, source.getStringArrayList(ARG_KEY_DELETEDPHOTOS));
		target.putInt(ARG_KEY_INITINDEX, source.getInt(ARG_KEY_INITINDEX));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state overwrites the arguments, so a recreated fragment resumes with the deletions
		// and page position it had rather than the originals. getArguments() must be non-null,
		// which the newInstance factories ensure.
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
		// Keeps the arguments in step with the current lists and index even when no saved instance
		// state is produced.
		saveBundleArgs(getArguments(), mLocalPhotos, mURLphotos, mDeletedPhoto, mPhotoIndex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.previewdiary, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Lets the content lay out behind the system bars so showHideBar can later hide them
		// without the layout jumping.
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
		
		FrameLayout frame = getActionBarBaseActivity().getBarRightContainer();
		// Clears any buttons another screen left in the shared right-hand bar container before
		// adding this one's.
		frame.removeAllViews();
		if (mDeletedPhoto != null) {
			ImageButton button = new ImageButton(getView().getContext());
			button.setImageResource(android.R.drawable.ic_menu_delete);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onDelete();
				}
			});
			button.setBackgroundResource(R.color.transparent);
			frame.addView(button);
		}
		// Must run before the adapter is attached, because getCount reads the cached counts. It
		// also sets the initial "n/total" title.
		updatephotos();
		
		mLayout = (LinearLayout)view.findViewById(R.id.layout_previewdiary);
		
		mViewPager = new CatchExpViewPager(getView().getContext());
		mPagerAdapter = new PreviewPageAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		// Set after setAdapter so the requested start page exists when it is applied.
		mViewPager.setCurrentItem(mPhotoIndex);
		mViewPager.setBackgroundColor(getResources().getColor(R.color.black));
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mViewPager.setLayoutParams(layoutparam);
		mLayout.addView(mViewPager);
	}
	
	private void updatephotos() {
		mnLocalNum = mLocalPhotos != null ? mLocalPhotos.size() : 0;
		mnURLNum = mURLphotos != null ? mURLphotos.size() : 0;
		updateTile();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}


	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Forwards the leftmost visible page during a drag, so the title and the index used by
		// long press and delete follow the swipe continuously.
		onPageSelected(position);
	}

	@Override
	public void onPageSelected(int position) {
		mPhotoIndex = position;
		updateTile();
	}
	
	private void updateTile() {
		// Shows a 1-based position, e.g. index 0 of 3 URL plus 2 local photos reads "1/5".
		setCustomTitle(String.format("%d/%d", mPhotoIndex+1, mnURLNum + mnLocalNum));
	}
	
	private void onLongClickPhoto() {
		// These branches use the cached counts, so a null list counts as empty here.
		if (mPhotoIndex < 0) {
			return;
		} else if (mPhotoIndex < mnURLNum) {
			onLongClickPhotoUrl();
		} else if (mPhotoIndex < mnURLNum + mnLocalNum) {
			onLongClickPhotoLocal();
		}
	}
	
	private String getPhotoUrl() {
		// A non-empty stored path gets the SSL domain and a slash prefixed; an empty path is
		// returned unchanged.
		String Url = mURLphotos.get(mPhotoIndex);
		if (Url.length() > 0) {
			Url= String.format("%s/%s", Network.getInstance().getDomainSSL(), Url);
		}
		return Url;
	}
	
	private String getFileNameByUrl(String Url) {
		// Takes the text after the last '/'; with no slash, lastIndexOf gives -1 and the whole
		// string is returned.
		return Url.substring(Url.lastIndexOf('/') + 1);
	}
	
	
	private void onLongClickPhotoUrl() {
		final String photoUrl = getPhotoUrl();
		final String fileName = getFileNameByUrl(photoUrl);
		
		// The menu is offered only once the image is in the disk cache, since both save and share
		// read the cached copy under this same full URL.
		if (ImageUtility.getPhotoCacheImageLoader(getActionBarBaseActivity()).getDiskCache().get(photoUrl) == null) {
			return;
		}
		
		// Launch Custom Dialog
		ZDialogFragment.MenuDialogFragment menu = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share, new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface dialog, int pos) {
				// Menu position 0 saves the photo after storage permission is granted, and
				// position 1 shares it; any other position is ignored.
				switch (pos) {
				case 0:
					requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
						
						@Override
						public void onGranted() {
							ActionBarBaseActivity activity = getActionBarBaseActivity();

							if (ImageUtility.saveCachePhoto(activity, ImageUtility.getPhotoCacheImageLoader(activity), photoUrl, fileName)) {
								Toast.makeText(activity, getString(R.string.saved), Toast.LENGTH_LONG).show();
							}
						}
					});
					break;
				case 1:
					ActionBarBaseActivity activity = getActionBarBaseActivity();
					ImageUtility.shareCachePhoto(activity, ImageUtility.getPhotoCacheImageLoader(activity), photoUrl, fileName, Mime.MIME_IMAGE.getMimeType());
					break;
				default:
					break;
				}
			}

		});
		menu.show(getFragmentManager(), "getPhotoMenu");
	}
	
	private void onLongClickPhotoLocal() {
		int position = mPhotoIndex - mnURLNum;
		final Uri photoUri = Uri.parse(mLocalPhotos.get(position));
		// The saved file's name comes from the path the Uri resolves to, not from the Uri text
		// itself.
		final String fileName = getFileNameByUrl(VideoCapture.getPath(getActivity(), photoUri));
		
		ZDialogFragment.MenuDialogFragment menu = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share, new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface dialog, int pos) {
				switch (pos) {
				case 0:
					requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
						
						@Override
						public void onGranted() {
							ActionBarBaseActivity activity = getActionBarBaseActivity();

							if (ImageUtility.saveLocalPhoto(activity, photoUri, fileName)) {
								Toast.makeText(activity, getString(R.string.saved), Toast.LENGTH_LONG).show();
							}
						}
					});
					break;
				case 1:
					ImageUtility.shareImageUri(getActionBarBaseActivity(), photoUri, Mime.MIME_IMAGE.getMimeType());
					break;
				default:
					break;
				}
			}

		});
		menu.show(getFragmentManager(), "getPhotoMenu");
	}
	
	private void onTapPhoto() {
		showHideBar();
	}

	private void onTapView() {
		showHideBar();
	}
	
	private void showHideBar() {
		ActionBar actionBar = getActivity().getActionBar();
        // Hiding also sets the full-screen system UI flag, and showing resets to visible, so the
        // status bar and action bar appear and disappear together.
        if (actionBar.isShowing()) {
        	getActivity().getWindow().getDecorView()
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	        actionBar.hide();
        } else {
        	getActivity().getWindow().getDecorView()
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	        actionBar.show();
        }
	}
	
	private void doDelele() {
		// The cached counts still hold the sizes from before the removal until updatephotos runs
		// below, and the clamp relies on that.
		if (mPhotoIndex < mnURLNum) {
			mDeletedPhoto.add(mURLphotos.get(mPhotoIndex));
			mURLphotos.remove(mPhotoIndex);
		} else {
			mLocalPhotos.remove(mPhotoIndex - mnURLNum);
		}
		// Deleting the last page moves to the new last page, e.g. deleting index 2 of 3 gives
		// index 1. Deleting the only photo gives -1, which is clamped to 0 next.
		if (mPhotoIndex >= mnURLNum + mnLocalNum -1) {
			mPhotoIndex = mnURLNum + mnLocalNum -2;
		}
		if (mPhotoIndex < 0) {
			mPhotoIndex = 0;
		}
		updatephotos();
		// Notified after updatephotos so getCount already returns the reduced total when the pager
		// reloads.
		mPagerAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(mPhotoIndex);
		// The result is updated on every deletion, so the caller gets the latest lists even if the
		// user leaves without further action.
		getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("args", createBundleByArgs(mLocalPhotos, mURLphotos, mDeletedPhoto, mPhotoIndex)));
		if (mnURLNum + mnLocalNum == 0) {
			// Once nothing is left to show, the fragment removes itself instead of presenting an
			// empty pager.
			popSelfFragment();
		}
	}

	private void onDelete() {
		// Deletion happens only through the confirmation's positive button; the negative button
		// leaves everything unchanged.
		ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
				doDelele();
			}

			@Override
			public void doNegativeClick() {}
			
		}).show(getFragmentManager(), "confirmdialog");
	}
}
