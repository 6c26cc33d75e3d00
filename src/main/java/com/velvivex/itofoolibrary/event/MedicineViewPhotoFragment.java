/*
 * Shows a medicine record's photos full screen in a swipeable pager, with a caption, page dots, a
 * counter title and save and share actions. onCreate builds the photo lists from the encoded
 * MedicineV2 in the arguments, or from saved state; URL photos come first and local photo URIs
 * follow, so the single index mPhotoIndex addresses both lists. onViewCreated sets up the action
 * bar, indicator and caption, then initPhotos builds a new pager whose adapter reads those same
 * lists. Taps either toggle the bars and overlays or close the fragment when it was opened with
 * the bar hidden. Long presses and the share button use the index to pick the URL or local
 * handler.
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

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoolibrary.MedicineEditPhotoActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.CatchExpViewPager;
import com.velvivex.itofoolibrary.common.PageIndicator;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.photoview.PhotoView;
import com.velvivex.itofoolibrary.photoview.PhotoViewAttacher;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class MedicineViewPhotoFragment extends ZFragment{
	/**
	 * Keys for the launch arguments that createArguments writes and onCreate reads.
	 */
	private static final String ARG_KEY_INIT_MEDICINE_V2 = "medicine_v2";
	private static final String ARG_KEY_INIT_MODE = "mode";
	private static final String ARG_KEY_INIT_PHOTO_INDEX = "photo_index";
	private static final String ARG_KEY_INIT_HIDDEN_BAR = "hidden_bar";

	/**
	 * Keys under which onSaveInstanceState stores the photo state; onCreate prefers these over the
	 * launch arguments.
	 */
	private static final String ARG_KEY_SS_PHOTO_INDEX = "ss_photo_index";
	private static final String ARG_KEY_SS_PHOTO_NUMBER = "ss_photo_number";
	private static final String ARG_KEY_SS_LOCAL_PHOTOS = "ss_local_photos";
	private static final String ARG_KEY_SS_DELETED_PHOTOS = "ss_deleted_photos";
	private static final String ARG_KEY_SS_URL_PHOTOS = "ss_url_photos";

	private MedicineV2 mInitMedicineV2;
	/**
	 * Modes 0 and 1 add an Edit button to the bar, enabled only in mode 0; any other value adds no
	 * button.
	 */
	private int mMode;

	private SamplePagerAdapter mPagerAdapter;
	private TextView mTextView;
	private PageIndicator mPageIndicator;
	private ImageButton mSharePhoto;
	/**
	 * Total photo count, used in onCreate to clamp the starting index; the pager itself counts
	 * from the list sizes.
	 */
	private int mNphotos;
	/**
	 * Local photo URI strings, shown after the URL photos: page i at or beyond mURLPhotos.size()
	 * maps to mLocalPhotos.get(i - mURLPhotos.size()).
	 */
	private ArrayList<String> mLocalPhotos;
	/**
	 * Carried through arguments and saved state but never shown as a page.
	 */
	private ArrayList<String> mDeletedPhotos;
	private ArrayList<String> mURLPhotos;
	/**
	 * Current page shared by the title, share and long press; with 3 URL and 2 local photos, index
	 * 4 is local photo 1.
	 */
	private int mPhotoIndex;
	private ViewPager mViewPager;
	private LinearLayout mLayout;

	/**
	 * The pager's internal overscroll effects, read by reflection in initViewPageEdge; they stay
	 * null if that lookup fails.
	 */
	EdgeEffect mLeftEdge;
	EdgeEffect mRightEdge;

	/**
	 * When true the fragment starts with the bars hidden, and a tap closes it instead of toggling
	 * the bars.
	 */
	private boolean mHiddenBar;

	public static MedicineViewPhotoFragment newInstance(Bundle initArgs) {
		MedicineViewPhotoFragment fragment = new MedicineViewPhotoFragment();
		fragment.setArguments(initArgs);
		return fragment;
	}

	/**
	 * Stores no photo index or hidden-bar flag, so onCreate reads 0 and false from the missing
	 * keys.
	 */
	public static Bundle createArguments(MedicineV2 medicineV2, int mode) {
		Bundle bundle = createArguments(medicineV2);
		bundle.putInt(ARG_KEY_INIT_MODE, mode);

		return bundle;
	}

	/**
	 * Opens at photoIndex with the bar hidden; an out-of-range index falls back to 0 in onCreate.
	 */
	public static Bundle createArguments(MedicineV2 medicineV2, int mode, int photoIndex) {
		Bundle bundle = createArguments(medicineV2);
		bundle.putInt(ARG_KEY_INIT_MODE, mode);
		bundle.putInt(ARG_KEY_INIT_PHOTO_INDEX, photoIndex);
		bundle.putBoolean(ARG_KEY_INIT_HIDDEN_BAR, true);

		return bundle;
	}

	/**
	 * Serializes the record with encodeToString; onCreate reverses it with decodeByString. The
	 * other overloads build on this bundle.
	 */
	public static Bundle createArguments(MedicineV2 medicineV2) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_KEY_INIT_MEDICINE_V2, medicineV2.encodeToString());

		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults are reset first because missing keys in the bundle read as 0 or false.
		mInitMedicineV2 = null;
		mMode = 0;

		mLocalPhotos = new ArrayList<String>();
		mDeletedPhotos = new ArrayList<String>();
		mURLPhotos = new ArrayList<String>();
		mPhotoIndex = 0;
		mHiddenBar = false;

		Bundle bundle = getArguments();
		if (bundle != null) {
			String str = bundle.getString(ARG_KEY_INIT_MEDICINE_V2);
			mInitMedicineV2 = MedicineV2.decodeByString(str);

			mMode = bundle.getInt(ARG_KEY_INIT_MODE);
			mPhotoIndex = bundle.getInt(ARG_KEY_INIT_PHOTO_INDEX);
			mHiddenBar = bundle.getBoolean(ARG_KEY_INIT_HIDDEN_BAR);
		}

		// Saved state takes precedence for the index and lists, so a recreated fragment keeps the
		// user's page instead of the launch index; mode and hidden-bar flag still come from the
		// arguments.
		if (savedInstanceState != null) {
			mPhotoIndex = savedInstanceState.getInt(ARG_KEY_SS_PHOTO_INDEX);
			mNphotos = savedInstanceState.getInt(ARG_KEY_SS_PHOTO_NUMBER);
			mLocalPhotos = savedInstanceState.getStringArrayList(ARG_KEY_SS_LOCAL_PHOTOS);
			mDeletedPhotos = savedInstanceState.getStringArrayList(ARG_KEY_SS_DELETED_PHOTOS);
			mURLPhotos = savedInstanceState.getStringArrayList(ARG_KEY_SS_URL_PHOTOS);
		} else if (mInitMedicineV2.mPhotos != null || mInitMedicineV2.localPhotos != null) {
			if (null != mInitMedicineV2.localPhotos && !mInitMedicineV2.localPhotos.isEmpty()) {
				mLocalPhotos.addAll(mInitMedicineV2.localPhotos);
			}

			if (null != mInitMedicineV2.deletedPhotos && !mInitMedicineV2.deletedPhotos.isEmpty()) {
				mDeletedPhotos.addAll(mInitMedicineV2.deletedPhotos);
			}

			if (mInitMedicineV2.mPhotos != null && !mInitMedicineV2.mPhotos.isEmpty()) {
				mURLPhotos.addAll(mInitMedicineV2.mPhotos);
			}
			// For example, 2 URL photos and 1 local photo give 3.
			mNphotos = mURLPhotos.size() + mLocalPhotos.size();
		} else {
			// If medicinePhoto is null as well, the lists stay empty and mNphotos stays 0.
			if (mInitMedicineV2.medicinePhoto != null) {
				mURLPhotos.add(mInitMedicineV2.medicinePhoto);
				mNphotos = 1;
			}
		}

		// For example, index 5 with 3 photos becomes 0; with no photos any index becomes 0.
		if (mPhotoIndex < 0 || mPhotoIndex >= mNphotos) {
			mPhotoIndex = 0;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.medicine_viewphoto, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Lays content out as if full screen, so hiding the status bar in showHideBar does not
		// shift the photo.
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		super.onViewCreated(view, savedInstanceState);

		super.setCustomTitle(R.string.main_entry_photo);
		super.setBackButton();

		// Only modes 0 and 1 get the Edit button, and mode 1 shows it disabled.
		if (mMode == 0 || mMode == 1) {
			super.setRightTextButton(R.string.edit, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickEdit();
				}
			});

			super.enableRightTextButton(mMode == 0);
		}

		mLayout = (LinearLayout) view.findViewById(R.id.viewphoto_layout);
		mPageIndicator = ((PageIndicator) view.findViewById(R.id.photo_indicator));
		// Page changes arrive through the indicator, which initPhotos attaches to the pager; each
		// selection updates the shared index and the counter title.
		mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				Log.i("view photo", "onPageScrolled " + position);
				// Each scroll frame also reports its position as selected, so mPhotoIndex follows
				// the page under the drag.
				onPageSelected(position);
			}

			@Override
			public void onPageSelected(int position) {
				mPhotoIndex = position;
				updateButtonStatus();
				updateTitle();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Log.i("view photo", "onPageScrollStateChanged " + state);
				// An edge effect is unfinished only while its overscroll glow runs, which marks a
				// drag past the first or last page.
				if(mLeftEdge != null && !mLeftEdge.isFinished()) {
					onLeftEdgeScrolled();
				} else if(mRightEdge != null && !mRightEdge.isFinished()) {
					onRightEdgeScrolled();
				}
			}
		});
		mTextView = (TextView) view.findViewById(R.id.textView_photocontent);
		// White text with a black shadow stays readable over photos on the pager's black
		// background.
		mTextView.setTextSize(18);
		mTextView.setTextColor(getResources().getColor(R.color.white));
		mTextView.setShadowLayer(2, 2, 2, getResources().getColor(R.color.black));
        mSharePhoto = (ImageButton)view.findViewById(R.id.sharePhoto);
        mSharePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                onClickSharePhoto();
			}
		});

		// Builds the pager keeping the current index, without forcing the first or last page or a
		// re-layout.
		initPhotos(false, false, false);

		updateTitle();

		// The bar starts shown, so one toggle hides it; the share button is then made visible
		// again although showHideBar hid it.
		if(mHiddenBar) {
			showHideBar();
			mSharePhoto.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		// Brings back the action bar that showHideBar may have hidden, so the host activity keeps
		// its bar after this view goes.
		ActionBar actionBar = getActivity().getActionBar();
		if(!actionBar.isShowing()) {
			actionBar.show();
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// All three lists are saved so onCreate can restore them without decoding the record
		// again.
		bundle.putInt(ARG_KEY_SS_PHOTO_INDEX, mPhotoIndex);
		bundle.putInt(ARG_KEY_SS_PHOTO_NUMBER, mNphotos);
		bundle.putStringArrayList(ARG_KEY_SS_LOCAL_PHOTOS, mLocalPhotos);
		bundle.putStringArrayList(ARG_KEY_SS_DELETED_PHOTOS, mDeletedPhotos);
		bundle.putStringArrayList(ARG_KEY_SS_URL_PHOTOS, mURLPhotos);
	}

	/**
	 * Rebuilds the pager from scratch and replaces any previous one in mLayout. force jumps to the
	 * first page, or to the last when last is true; force or reload also asks the indicator to
	 * re-layout.
	 */
	private void initPhotos(boolean force, boolean last, boolean reload) {
		mTextView.setText(mInitMedicineV2.content);

		if (null != mViewPager) {
			mViewPager.removeAllViews();
			mLayout.removeView(mViewPager);
			mViewPager = null;
		}

		// A new pager and a new adapter on each call, so every page view is created fresh.
		mViewPager = new CatchExpViewPager(getView().getContext());
		int count = mURLPhotos.size() + mLocalPhotos.size();
		// Clamps against the current count: with 2 photos, index 2 becomes 0.
		if(mPhotoIndex >= count) {
			mPhotoIndex = 0;
		}
		if(force) {
			if(last) {
				// For example, 4 photos give index 3.
				mPhotoIndex = count - 1;
			} else {
				mPhotoIndex = 0;
			}
		}
		mPagerAdapter = new SamplePagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		LinearLayout.LayoutParams paramSubmit = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mViewPager.setLayoutParams(paramSubmit);
		mViewPager.setBackgroundColor(getResources().getColor(R.color.black));
		mLayout.addView(mViewPager);

		// Attaching the indicator with the current index connects the listener set in
		// onViewCreated to this new pager.
		mPageIndicator.setViewPager(mViewPager, mPhotoIndex);
		// With no photos the indicator keeps whatever visibility the layout gave it.
		if (mURLPhotos.size() + mLocalPhotos.size() > 0) {
			mPageIndicator.setVisibility(View.VISIBLE);

			mPageIndicator.setPageColor(getResources().getColor(R.color.lightgray));
			mPageIndicator.setFillColor(getResources().getColor(R.color.actionbar_bg));
			mPageIndicator.setRadius(12);
		}

		if (force || reload) {
			mPageIndicator.requestLayout();
		}

        // Must run after each rebuild, since the edge effects belong to the pager just created.
        initViewPageEdge();

        updateButtonStatus();
	}

	// Reads the ViewPager's private edge effects so overscroll at either end can be detected.
	private void initViewPageEdge() {
        try {
            // Looks up ViewPager's private fields by name; if either is absent,
            // NoSuchFieldException is caught below and mLeftEdge and mRightEdge keep their
            // previous values.
            Field field0 = ViewPager.class.getDeclaredField("mLeftEdge");
            Field field1 = ViewPager.class.getDeclaredField("mRightEdge");

            if(field0 != null && field1 != null){
                field0.setAccessible(true);
                field1.setAccessible(true);
                mLeftEdge = (EdgeEffect) field0.get(mViewPager);
                mRightEdge = (EdgeEffect)field1.get(mViewPager);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
	}

	private void onLeftEdgeScrolled() {
		Log.i("view photo", "onLeftEdgeScrolled ");
	}

	private void onRightEdgeScrolled() {
		Log.i("view photo", "onRightEdgeScrolled ");
	}

	private void onLongClickPhoto() {
		// Indices below the URL count go to the URL handler, those below the total go to the local
		// handler, and any others do nothing.
		if(mPhotoIndex < 0) {
			return;
		}
		if(mPhotoIndex < mURLPhotos.size()) {
			onLongClickPhotoUrl();
		} else if(mPhotoIndex < mURLPhotos.size() + mLocalPhotos.size()) {
			onLongClickPhotoLocal();
		}
	}

	/**
	 * Expects mPhotoIndex to be a URL page; an empty stored string yields "" instead of a
	 * formatted URL.
	 */
	private String getPhotoUrl() {
        String urlPhoto = mURLPhotos.get(mPhotoIndex);
        if(urlPhoto.length() > 0) {
            return BabyUtility.formatPhotoUrl(urlPhoto);
        } else {
            return "";
        }
	}

	/**
	 * Returns the text after the last '/': "a/b/c.jpg" gives "c.jpg", and a string without '/'
	 * comes back whole because lastIndexOf returns -1.
	 */
	private String getFileNameByUrl(String url){
        return url.substring(url.lastIndexOf('/') + 1);
    }

	private void onLongClickPhotoUrl() {
        final String urlPhoto = getPhotoUrl();
        final String fileName = getFileNameByUrl(urlPhoto);
        // Both menu actions work from the disk-cached copy, so no menu is shown until the image is
        // in the cache.
        DiskCache diskCache =  ImageUtility.getPhotoCacheImageLoader(getActionBarBaseActivity()).getDiskCache();
        File fileCache = diskCache.get(urlPhoto);
        if(null == fileCache) {
            return;
        }

		// Item 0 saves after storage permission is granted and shows a toast on success; item 1
		// shares the cached file with the image MIME type.
		ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share, new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                ActionBarBaseActivity actionBarBaseActivity = getActionBarBaseActivity();
                                ImageLoader imageLoader =  ImageUtility.getPhotoCacheImageLoader(actionBarBaseActivity);
                                if(ImageUtility.saveCachePhoto(actionBarBaseActivity, imageLoader, urlPhoto, fileName)) {
                                    Toast.makeText(actionBarBaseActivity, getString(R.string.saved), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        break;
                    case 1:
                        ActionBarBaseActivity actionBarBaseActivity = getActionBarBaseActivity();
                        ImageLoader imageLoader =  ImageUtility.getPhotoCacheImageLoader(actionBarBaseActivity);
                        ImageUtility.shareCachePhoto(actionBarBaseActivity, imageLoader, urlPhoto, fileName, Mime.MIME_IMAGE.getMimeType());
                        break;
                }
			}
		});
		dialog.show(getFragmentManager(), "getPhotoMenu");
	}

	private void onLongClickPhotoLocal() {
        // Converts the shared index to a list position: with 3 URL photos, index 4 is local photo
        // 1.
        int localIndex = mPhotoIndex - mURLPhotos.size();
        final Uri localUri = Uri.parse(mLocalPhotos.get(localIndex));
        // The file path is resolved only to derive the save file name; saving and sharing use the
        // URI itself.
        String path = VideoCapture.getPath(getContext(), localUri);
		final String fileName = getFileNameByUrl(path);
		ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share, new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
							@Override
							public void onGranted() {
                                ActionBarBaseActivity actionBarBaseActivity = getActionBarBaseActivity();
								if(ImageUtility.saveLocalPhoto(actionBarBaseActivity, localUri, fileName)) {
									Toast.makeText(actionBarBaseActivity, getString(R.string.saved), Toast.LENGTH_LONG).show();
								}
							}
						});
						break;
					case 1:
						ImageUtility.shareImageUri(getActionBarBaseActivity(), localUri, Mime.MIME_IMAGE.getMimeType());
						break;
				}
			}
		});
		dialog.show(getFragmentManager(), "getPhotoMenu");
	}

	/**
	 * Taps on the photo and on the empty area around it behave the same.
	 */
	private void onTapPhoto() {
		if(mHiddenBar) {
			popSelfFragment();
		} else {
			showHideBar();
		}
	}

	private void onTapView() {
		if(mHiddenBar) {
			popSelfFragment();
		} else {
			showHideBar();
		}
	}

	/**
	 * Switches based on whether the action bar is showing: hiding enters full screen and hides the
	 * indicator, caption and share button, and showing reverses all of it.
	 */
	private void showHideBar() {
		ActionBar actionBar = getActivity().getActionBar();
		if(actionBar.isShowing()) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			actionBar.hide();
			mPageIndicator.setVisibility(View.INVISIBLE);
			mTextView.setVisibility(View.INVISIBLE);
            mSharePhoto.setVisibility(View.INVISIBLE);
		} else {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			actionBar.show();
			mPageIndicator.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.VISIBLE);
            mSharePhoto.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses the same index dispatch as onLongClickPhoto, but shares directly, with no menu and no
	 * cache check.
	 */
	private void onClickSharePhoto() {
        if(mPhotoIndex < 0) {
            return;
        }
        if(mPhotoIndex < mURLPhotos.size()) {
            onSharePhotoUrl();
        } else if(mPhotoIndex < mURLPhotos.size() + mLocalPhotos.size()) {
            onSharePhotoLocal();
        }
    }

    private void onSharePhotoUrl() {
        String url = getPhotoUrl();
        String path = getFileNameByUrl(url);

        ActionBarBaseActivity actionBarBaseActivity = getActionBarBaseActivity();
        ImageLoader imageLoader =  ImageUtility.getPhotoCacheImageLoader(actionBarBaseActivity);
        ImageUtility.shareCachePhoto(actionBarBaseActivity, imageLoader, url, path, Mime.MIME_IMAGE.getMimeType());
    }

    private void onSharePhotoLocal() {
        int localIndex = mPhotoIndex - mURLPhotos.size();
        Uri localUri = Uri.parse(mLocalPhotos.get(localIndex));

        ImageUtility.shareImageUri(getActivity(), localUri, Mime.MIME_IMAGE.getMimeType());
    }

	private void updateButtonStatus() {
	}

	private void updateTitle() {
		// Shown one-based: index 0 of 5 photos reads "1/5".
		setCustomTitle(String.format("%d/%d", mPhotoIndex + 1, mURLPhotos.size() + mLocalPhotos.size()));
	}

	/**
	 * Reads the fragment's lists directly and takes its count from their sizes, so after the lists
	 * change, initPhotos must rebuild the pager.
	 */
	private class SamplePagerAdapter extends PagerAdapter implements WebImageView.IWebImageLoadingListener {

		SamplePagerAdapter() {
		}

		@Override
		public int getCount() {
			return mURLPhotos.size() + mLocalPhotos.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			container.getResources().getDisplayMetrics();
			PhotoView photoView = new PhotoView(container.getContext());
			photoView.setProgressRadius(container.getContext().getResources().getDimension(R.dimen.webimageview_radius) * 2);
			photoView.setProgressFontSize(container.getContext().getResources().getDimension(R.dimen.webimageview_fontsize) * 2);
			photoView.setImageLoadingListener(this);

			// URL pages come first, then local files; both kinds allow zoom up to 2x.
			if (position < mURLPhotos.size()) {
				BabyUtility.displayPhotoImage(mURLPhotos.get(position), photoView);
				photoView.setMidScale(2.0f);
				photoView.setMaxScale(2.0f);
			} else {
				BabyUtility.displayPhotoFile(mLocalPhotos.get(position - mURLPhotos.size()), photoView);

				photoView.setMidScale(2.0f);
				photoView.setMaxScale(2.0f);
			}

			photoView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onLongClickPhoto();
					// Returning true consumes the long press so no further click handling runs.
					return true;
				}
			});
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

			// Now just add PhotoView to ViewPager and return it
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((PhotoView) object).setImageLoadingListener(null);
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the PhotoView that instantiateItem returned.
			return view == object;
		}

		@Override
		public void onLoadingStarted() {
		}

		@Override
		public void onLoadingFailed(FailReason reason) {
			updateButtonStatus();
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			updateButtonStatus();
		}

		@Override
		public void onLoadingCancelled() {
			updateButtonStatus();
		}

		@Override
		public void onLoadingProgressListener(int current, int total) {
		}
	}

	/**
	 * Does not open the editor itself: it returns RESULT_OK with an intent naming
	 * MedicineEditPhotoActivity and finishes the host, leaving the caller to act on the result.
	 */
	private void onClickEdit() {
		Intent intent = new Intent();
		Activity activity = getActivity();
		intent.setClass(activity, MedicineEditPhotoActivity.class);

		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
