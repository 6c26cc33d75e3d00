/*
 * Full-screen viewer that pages through a list of remote photo paths followed by a list of local
 * photo URIs in one ViewPager. The lists start out in the arguments bundle built by
 * createArguments; onCreate copies them, or takes them from saved state when the fragment is
 * recreated. onViewCreated sets up the title bar, caption and share button, then calls initPhotos,
 * which builds a fresh pager and adapter. A single index, mPhotoIndex, covers both lists:
 * positions below the URL count are remote photos, and the rest are local photos offset by that
 * count. Page changes update the index, long-press and share act on it, and taps toggle the action
 * bar and the overlays.
 */
package com.velvivex.itofoolibrary.event;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.CatchExpViewPager;
import com.velvivex.itofoolibrary.common.PageIndicator;
import com.velvivex.itofoolibrary.common.WebImageView;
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

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class VaccineViewPhotoFragment extends ZFragment {

	/**
	 * Keys used in both the arguments bundle and the saved-state bundle. The photo-number key is
	 * only ever written to saved state, because from arguments the count is taken from the list
	 * sizes.
	 */
	private static final String ARG_KEY_SS_PHOTO_NUMBER = "ss_photo_number";
	private static final String ARG_KEY_SS_PHOTO_INDEX = "ss_photo_index";
    private static final String ARG_KEY_SS_URL_PHOTOS = "ss_url_photos";
	private static final String ARG_KEY_SS_LOCAL_PHOTOS = "ss_local_photos";
	private static final String ARG_KEY_SS_DELETED_PHOTOS = "ss_deleted_photos";
	private static final String ARG_KEY_INIT_MODE = "mode";
    private static final String ARG_KEY_INIT_CONTENT = "content";
    /**
     * In both edit modes an Edit button is shown, but it is enabled only in MODE_EDIT_ENABLE.
     * MODE_READ_ONLY shows no Edit button.
     */
    public static final int MODE_EDIT_ENABLE = 0;
    public static final int MODE_EDIT_DISABLE = 1;
    public static final int MODE_READ_ONLY = 2;
    private int mMode = MODE_EDIT_ENABLE;
	private ViewPager mViewPager;
	/**
	 * Local photos are URI strings, read with Uri.parse. They take the pager positions after all
	 * URL photos.
	 */
	private ArrayList<String> mLocalPhotos;
	private ArrayList<String> mDeletedPhotos;
	/**
	 * Combined index across both lists. For example, with 2 URL photos, index 3 means local photo
	 * 1.
	 */
	private int mPhotoIndex;
	/**
	 * Set in onCreate only. initPhotos and the adapter recount from the lists themselves.
	 */
	private int mNphotos;
	private SamplePagerAdapter mPagerAdapter;
	private ImageButton mSharePhoto;
	private LinearLayout mLayout;
	/**
	 * Paths relative to the server domain; getPhotoUrl prefixes them with the domain.
	 */
	private ArrayList<String> mURLPhotos;
	private PageIndicator mPageIndicator;
    private String mContent;
	/**
	 * Read from the current pager by reflection in initViewPageEdge. They stay null until a lookup
	 * succeeds.
	 */
	EdgeEffect mLeftEdge;
	EdgeEffect mRightEdge;
    private TextView mTextView;

	public static VaccineViewPhotoFragment newInstance(final Bundle args) {
		VaccineViewPhotoFragment fragment = new VaccineViewPhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Any list may be null; onCreate treats a null list as empty. The index is range-checked in
	 * onCreate, so an out-of-range value is safe to pass.
	 */
	public static Bundle createArguments(final ArrayList<String> url_photos, final ArrayList<String> local_photos, final ArrayList<String> deleted_photos, final int photo_index,final int mode, String content) {
		Bundle args = new Bundle();
		args.putStringArrayList(ARG_KEY_SS_URL_PHOTOS, url_photos);
		args.putStringArrayList(ARG_KEY_SS_LOCAL_PHOTOS, local_photos);
		args.putStringArrayList(ARG_KEY_SS_DELETED_PHOTOS, deleted_photos);
		args.putInt(ARG_KEY_SS_PHOTO_INDEX, photo_index);
		args.putInt(ARG_KEY_INIT_MODE,mode);
        args.putString(ARG_KEY_INIT_CONTENT,content);
		return args;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMode = MODE_EDIT_ENABLE;
		mLocalPhotos = new ArrayList<>();
		mDeletedPhotos = new ArrayList<>();
		mURLPhotos = new ArrayList<>();
		this.mPhotoIndex = 0;
		// Assumes the fragment was built through newInstance, since getArguments() is dereferenced
		// directly.
		mMode = getArguments().getInt(ARG_KEY_INIT_MODE);
        mContent = getArguments().getString(ARG_KEY_INIT_CONTENT);

		// On recreation the saved lists replace the freshly allocated empty ones outright, and the
		// arguments' lists are ignored.
		if (savedInstanceState != null) {
			mPhotoIndex = savedInstanceState.getInt(ARG_KEY_SS_PHOTO_INDEX);
			mNphotos = savedInstanceState.getInt(ARG_KEY_SS_PHOTO_NUMBER);
			mLocalPhotos = savedInstanceState.getStringArrayList(ARG_KEY_SS_LOCAL_PHOTOS);
			mDeletedPhotos = savedInstanceState.getStringArrayList(ARG_KEY_SS_DELETED_PHOTOS);
			mURLPhotos = savedInstanceState.getStringArrayList(ARG_KEY_SS_URL_PHOTOS);
		} else {
			mPhotoIndex = getArguments().getInt(ARG_KEY_SS_PHOTO_INDEX);
			ArrayList<String> local_photos = getArguments().getStringArrayList(ARG_KEY_SS_LOCAL_PHOTOS);
			if (local_photos != null) {
				mLocalPhotos.addAll(local_photos);
			}
			ArrayList<String> deleted_photos = getArguments().getStringArrayList(ARG_KEY_SS_DELETED_PHOTOS);
			if (deleted_photos != null) {
				mDeletedPhotos.addAll(deleted_photos);
			}

			ArrayList<String> url_photos = getArguments().getStringArrayList(ARG_KEY_SS_URL_PHOTOS);
			if (url_photos != null) {
				mURLPhotos.addAll(url_photos);
			}

			// For example, 2 URL photos and 3 local photos give mNphotos = 5.
			mNphotos = mURLPhotos.size() + mLocalPhotos.size();
		}

		// Example: index 7 or -1 with 5 photos becomes 0. With no photos at all, every index
		// becomes 0.
		if (mPhotoIndex < 0 || mPhotoIndex >= mNphotos) {
			mPhotoIndex = 0;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.medicine_viewphoto, null);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		// Lets the content lay out under the status bar, so that hiding the bars in showHideBar
		// does not resize the pager.
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		super.onViewCreated(view, savedInstanceState);

        super.setCustomTitle(R.string.main_entry_photo);
		super.setBackButton();
        // The Edit button finishes the activity with RESULT_OK through onClickEdit.
        if (mMode == MODE_EDIT_ENABLE || mMode == MODE_EDIT_DISABLE) {
            super.setRightTextButton(R.string.edit, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickEdit();
                }
            });
            super.enableRightTextButton(mMode == MODE_EDIT_ENABLE);
        }

        mLayout = (LinearLayout) view.findViewById(R.id.viewphoto_layout);
		mPageIndicator = (PageIndicator) view.findViewById(R.id.photo_indicator);
		// Registered on the indicator rather than on the pager; initPhotos later attaches each new
		// pager to the indicator.
		mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
				Log.i("view photo", "onPageScrolled " + position);
				// Every scroll callback is handled as a selection, so the index, buttons and title
				// follow the page being scrolled.
				onPageSelected(position);
			}

			@Override
			public void onPageSelected(final int position) {
				// Keeps the shared index in step with the pager, so share and long-press act on
				// the visible photo. For example, position 1 of 5 gives the title "2/5".
				mPhotoIndex = position;
				updateButtonStatus();
				updateTile();
			}

			@Override
			public void onPageScrollStateChanged(final int state) {
				Log.i("view photo", "onPageScrollStateChanged " + state);
				// An edge effect that is not finished means an overscroll is in progress at that
				// end. The left edge is checked first.
				if (mLeftEdge != null && !mLeftEdge.isFinished()) {
					onLeftEdgeScrolled();
				} else if (mRightEdge != null && !mRightEdge.isFinished()) {
					onRightEdgeScrolled();

				}
			}
		});

        mTextView = (TextView) view.findViewById(R.id.textView_photocontent);
		mTextView.setTextSize(18.0f);
		mTextView.setTextColor(getResources().getColor(R.color.white));
		mTextView.setShadowLayer(2, 2, 2, getResources().getColor(R.color.black));
		mSharePhoto = (ImageButton) view.findViewById(R.id.sharePhoto);
		mSharePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				onClickSharePhoto();
			}
		});
		// All flags are false, so an index restored from saved state or arguments is kept, and the
		// indicator is not forced to relayout.
		initPhotos(false, false, false);
	}

	@Override
	public void onDestroyView() {
		// Brings back the action bar if showHideBar hid it, so the host screen does not stay
		// without its bar after this view goes away.
		ActionBar action_bar = getActivity().getActionBar();
		if (action_bar.isShowing() == false) {
			action_bar.show();
		}
		super.onDestroyView();

	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the lists themselves, so that onCreate can rebuild the same pages after recreation
		// without the arguments.
		outState.putInt(ARG_KEY_SS_PHOTO_INDEX, mPhotoIndex);
		outState.putInt(ARG_KEY_SS_PHOTO_NUMBER, mNphotos);
		outState.putStringArrayList(ARG_KEY_SS_LOCAL_PHOTOS, mLocalPhotos);
		outState.putStringArrayList(ARG_KEY_SS_DELETED_PHOTOS, mDeletedPhotos);
		outState.putStringArrayList(ARG_KEY_SS_URL_PHOTOS, mURLPhotos);
	}

 	/**
 	 * Rebuilds the pager from the current lists every time it is called. When invoke_onlayout is
 	 * true, the index jumps to the last photo if update is true and to the first photo otherwise.
 	 * prepareLayout only asks the indicator to relayout.
 	 */
 	private void initPhotos(final boolean invoke_onlayout, final boolean update, final boolean prepareLayout) {
        mTextView.setText(mContent);

		// The old pager is emptied and detached first, so that only one pager is ever in mLayout.
		if (mViewPager != null) {
			mViewPager.removeAllViews();
			mLayout.removeView(mViewPager);
			mViewPager = null;
		}
		mViewPager = new CatchExpViewPager(getView().getContext());
		int photo_nums = mURLPhotos.size() + mLocalPhotos.size();
		// The index is checked again because the lists may have changed since onCreate. For
		// example, index 4 with 3 photos becomes 0.
		if (mPhotoIndex >= photo_nums) {
			mPhotoIndex = 0;
		}
		if (invoke_onlayout) {
			if (update)
			{
				// For example, with 4 photos this selects index 3, the last page.
				mPhotoIndex = photo_nums - 1;
			} else {
				mPhotoIndex = 0;
			}
		}

		mPagerAdapter = new SamplePagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);

     		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
     		mViewPager.setLayoutParams(layoutparam);
             mViewPager.setBackgroundColor(getResources().getColor(R.color.black));
     		mLayout.addView(mViewPager);
		// The indicator is bound to the new pager at the chosen index. Page events then reach the
		// listener set in onViewCreated.
		mPageIndicator.setViewPager(mViewPager, mPhotoIndex);
		// Indicator colours and radius are set only when there is at least one photo.
		if ((mURLPhotos.size() + mLocalPhotos.size()) > 0) {
			mPageIndicator.setVisibility(View.VISIBLE);
			mPageIndicator.setPageColor(getResources().getColor(R.color.lightgray));
			mPageIndicator.setFillColor(getResources().getColor(R.color.actionbar_bg));
			mPageIndicator.setRadius(12);
		}
        if (invoke_onlayout || prepareLayout) {
            mPageIndicator.requestLayout();
        }

		// Edge effects belong to the pager instance, so they are fetched again for each new pager.
		initViewPageEdge();
		updateButtonStatus();
	}


	/**
	 * Routes by the combined index. With 2 URL and 3 local photos, index 1 is remote, index 3 is
	 * local photo 1, and index 5 matches neither branch and does nothing.
	 */
	private void onLongClickPhoto() {
		if (mPhotoIndex >= 0) {
			if (mPhotoIndex < mURLPhotos.size()) {
				onLongClickPhotoUrl();
			} else if (mPhotoIndex < (mURLPhotos.size() + mLocalPhotos.size())) {
				onLongClickPhotoLocal();
			}
		}
	}

	/**
	 * Joins the domain and the stored path with a slash, for example "a/b.jpg" becomes domain +
	 * "/a/b.jpg". An empty stored path returns "" with no domain.
	 */
	private String getPhotoUrl() {
		String photoPath = mURLPhotos.get(mPhotoIndex);
		if (photoPath.length() > 0) {
			return String.format("%s/%s", Network.getInstance().getDomainSSL(), photoPath);
		} else {
			return "";
		}
	}

	/**
	 * Returns the text after the last slash. With no slash, lastIndexOf gives -1 and the whole
	 * string comes back; "" returns "".
	 */
	private String getFileNameByUrl(String photoUrl) {
		int index = photoUrl.lastIndexOf('/');
		return photoUrl.substring(index + 1);
	}

	private void onLongClickPhotoUrl() {
		final String photoUrl = getPhotoUrl();
		final String fileName = getFileNameByUrl(photoUrl);

		// The menu is offered only once the image is in the loader's disk cache; otherwise the
		// long press does nothing.
		File photo = ImageUtility.getPhotoCacheImageLoader(getActionBarBaseActivity()).getDiskCache().get(photoUrl);
		if (photo == null) {
			return;
		}
		ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share, new ZDialogFragment.OnMenuClickListener() {

			@Override
			public void onClickItem(final DialogInterface dialog, final int item) {
				// Item 0 saves the photo once storage permission is granted, and item 1 shares it.
				// This order must match R.array.menu_photo_share.
				switch (item) {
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
					case 1: {
						ActionBarBaseActivity activity = getActionBarBaseActivity();
						ImageUtility.shareCachePhoto(activity, ImageUtility.getPhotoCacheImageLoader(activity), photoUrl, fileName, Mime.MIME_IMAGE.getMimeType());
						break;
					}
					default:
						break;
				}
			}
		});
		dialog.show(getFragmentManager(), "getPhotoMenu");
	}

	private void onLongClickPhotoLocal() {
		// Converts the combined index to a position in mLocalPhotos. For example, index 3 with 2
		// URL photos gives 1.
		final int _photoIndex = mPhotoIndex - mURLPhotos.size();
		final Uri localUri = Uri.parse(mLocalPhotos.get(_photoIndex));
		// The saved file name comes from the file-system path resolved from the URI, not from the
		// URI string.
		final String fileName = getFileNameByUrl(VideoCapture.getPath(getContext(), localUri));
		ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share, new ZDialogFragment.OnMenuClickListener() {

			@Override
			public void onClickItem(final DialogInterface dialog, final int item) {
				switch (item) {
					case 0:
						requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
							@Override
							public void onGranted() {
								ActionBarBaseActivity activity = getActionBarBaseActivity();
								if (ImageUtility.saveLocalPhoto(activity, localUri, fileName)) {
									Toast.makeText(activity, getString(R.string.saved), Toast.LENGTH_LONG).show();
								}
							}
						});
						break;

					case 1: {
						ActionBarBaseActivity activity = getActionBarBaseActivity();
						ImageUtility.shareImageUri(activity, localUri, Mime.MIME_IMAGE.getMimeType());
						break;
					}
					default:
						break;
				}
			}
		});
		dialog.show(getFragmentManager(), "getPhotoMenu");

	}

	private void onTapPhoto() {
		showHideBar();
	}

	private void onTapView() {
		showHideBar();
	}

	/**
	 * The bar's current visibility decides the direction of the toggle. The caption, indicator and
	 * share button are hidden or shown together with the bar and the system UI.
	 */
	private void showHideBar() {
		ActionBar action_bar = getActivity().getActionBar();
		if (action_bar.isShowing()) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

			action_bar.hide();
			mPageIndicator.setVisibility(View.INVISIBLE);
            mTextView.setVisibility(View.INVISIBLE);
            mSharePhoto.setVisibility(View.INVISIBLE);
		} else {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			action_bar.show();
			mPageIndicator.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
			mSharePhoto.setVisibility(View.VISIBLE);
		}
	}

	private void onLeftEdgeScrolled() {
		Log.i("view photo", "onLeftEdgeScrolled ");
	}

	private void onRightEdgeScrolled() {
		Log.i("view photo", "onRightEdgeScrolled ");
	}

	// Grabs the ViewPager's private edge effects so overscroll at either end can be detected.
	private void initViewPageEdge() {
		try {
			final Field left_edge = ViewPager.class.getDeclaredField("mLeftEdge");
			final Field right_edge = ViewPager.class.getDeclaredField("mRightEdge");
			if (left_edge != null && right_edge != null) {
				left_edge.setAccessible(true);
				right_edge.setAccessible(true);
				// Both fields are read from the pager built in initPhotos. On either exception the
				// fields keep their earlier values, and only a stack trace is printed.
				mLeftEdge = (EdgeEffect) left_edge.get(mViewPager);
				mRightEdge = (EdgeEffect) right_edge.get(mViewPager);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same routing by index as onLongClickPhoto, but it shares right away without showing a menu.
	 */
	private void onClickSharePhoto() {
		if (mPhotoIndex >= 0) {
			if (mPhotoIndex < mURLPhotos.size()) {
				onSharePhotoUrl();
			} else if (mPhotoIndex < (mURLPhotos.size() + mLocalPhotos.size())) {
				onSharePhotoLocal();
			}
		}
	}

	private void onSharePhotoUrl() {
		final String photoUrl = getPhotoUrl();
		final String fileName = getFileNameByUrl(photoUrl);
		ActionBarBaseActivity activity = getActionBarBaseActivity();
		// Shares from the image loader's cache using the file name taken from the URL.
		ImageUtility.shareCachePhoto(activity, ImageUtility.getPhotoCacheImageLoader(activity), photoUrl, fileName, Mime.MIME_IMAGE.getMimeType());
	}

	private void onSharePhotoLocal() {
		final int _photoIndex = mPhotoIndex - mURLPhotos.size();
		final Uri localUri = Uri.parse(mLocalPhotos.get(_photoIndex));
		ImageUtility.shareImageUri(getActivity(), localUri, Mime.MIME_IMAGE.getMimeType());
	}

	private void updateTile() {
		// One-based position over the total photo count, for example index 2 of 5 gives "3/5".
		setCustomTitle(String.format("%d/%d", mPhotoIndex + 1, mURLPhotos.size() + mLocalPhotos.size()));
	}

	private void onClickEdit() {
		// Sends RESULT_OK with an empty intent and closes the host activity, so the caller that
		// started it handles editing.
		Intent it_result = new Intent();
		getActivity().setResult(Activity.RESULT_OK, it_result);
		getActivity().finish();
	}

	/**
	 * Reads both lists live, so the page count always equals the URL count plus the local count at
	 * the moment the pager asks for it.
	 */
	private class SamplePagerAdapter extends PagerAdapter implements WebImageView.IWebImageLoadingListener {

		@Override
		public int getCount() {
			return mURLPhotos.size() + mLocalPhotos.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			container.getResources().getDisplayMetrics();
			PhotoView photoView = new PhotoView(container.getContext());
			photoView.setProgressRadius(container.getContext().getResources().getDimension(R.dimen.webimageview_radius) * 2);
			photoView.setProgressFontSize(container.getContext().getResources().getDimension(R.dimen.webimageview_fontsize) * 2);
			photoView.setImageLoadingListener(this);
			// Positions below the URL count load a remote photo; the rest load a local file at
			// position minus the URL count. Both kinds use a mid and max scale of 2.0.
			if (position < mURLPhotos.size()) {
				BabyUtility.displayPhotoImage(mURLPhotos.get(position), photoView);
				photoView.setMidScale(2.0f);
				photoView.setMaxScale(2.0f);
			} else {
				BabyUtility.displayPhotoFile(mLocalPhotos.get(position - mURLPhotos.size()), photoView);
				photoView.setMidScale(2.0f);
				photoView.setMaxScale(2.0f);
			}
			// Returning true consumes the long press, so it does not also count as a tap.
			photoView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					onLongClickPhoto();
					return true;
				}
			});

			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float v, float v1) {
					onTapPhoto();
				}
			});
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float v, float v1) {
					onTapView();
				}
			});
			// Each page fills the pager. The page view is itself the key object returned to the
			// pager.
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches the key returned by instantiateItem, which is the PhotoView itself.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((PhotoView) object).setImageLoadingListener(null);
			container.removeView((View) object);
		}

		@Override
		public void onLoadingProgressListener(int current, int total) {

		}

		@Override
		public void onLoadingFailed(FailReason reason) {
			// Failed, completed and cancelled loads all refresh the button state for the current
			// page.
			updateButtonStatus();
		}

		@Override
		public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
			updateButtonStatus();

		}

		@Override
		public void onLoadingStarted() {

		}

		@Override
		public void onLoadingCancelled() {
			updateButtonStatus();
		}
	}

	private void updateButtonStatus() {
	}

}
