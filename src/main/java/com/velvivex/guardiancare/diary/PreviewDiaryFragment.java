/*
 * Shows a full-screen photo pager with remote photos first and local files after, and lets the
 * user share the current photo or, when deletion is enabled, delete it after a confirmation. The
 * two photo lists, a size list, the current page index and the delete flag travel in a Bundle: the
 * static helpers write them, onCreate reads them (saved state wins), and onPause and
 * onSaveInstanceState write the current values back. The cached counts mnURLNum and mnLocalNum
 * drive page count, title and index mapping, so updatephotos must run after any list change. Each
 * deletion hands the updated lists to the host activity as a result Intent under "args".
 */
package com.velvivex.guardiancare.diary;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvivex.guardiancare.R;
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

import java.util.ArrayList;
import java.util.Timer;

public class PreviewDiaryFragment extends ZFragment implements
		ViewPager.OnPageChangeListener {

	/**
	 * Keys shared by saveBundleArgs, copyBundleArgs and onCreate, so all three agree on the Bundle
	 * layout.
	 */
	public static final String ARG_KEY_LOCALPHOTOS = "localPhotos";
	public static final String ARG_KEY_URLPHOTOS = "urlPhotos";
	public static final String ARG_KEY_DELETEDPHOTOS = "deletedPhotos";
	public static final String ARG_KEY_SIZEINFOS = "sizeInfos";
	public static final String ARG_KEY_INITINDEX = "initIndex";
	public static final String ARG_KEY_DELETABLE = "deletable";

	private ArrayList<String> mLocalPhotos;
	private ArrayList<String> mURLphotos;
	/**
	 * Collects only URL entries removed by doDelele; removed local entries are not recorded.
	 */
	private ArrayList<String> mDeletedPhoto;
	/**
	 * Indexed by the combined page index, so doDelele removes the entry at the same position as
	 * the deleted page.
	 */
	private ArrayList<Double> mSizeinfo;

	/**
	 * A page p below mnURLNum is URL photo p, otherwise local photo p - mnURLNum; with 3 URL and 2
	 * local photos, page 4 is local photo 1.
	 */
	private int mnLocalNum, mnURLNum;
	private int mPhotoIndex;

	private Timer mHideTimer;

	private LinearLayout mLayout;
	private ImageButton mShareBtn;
	private ViewPager mViewPager;
	private PreviewPageAdapter mPagerAdapter;

	private boolean mbEnableDelete;

	public static Bundle createBundleByArgs(ArrayList<String> localphotos,
			ArrayList<String> urlphotos, ArrayList<String> deletedPhotos,
			ArrayList<Double> sizeInfos, int initIndex, boolean enableDelete) {
		Bundle args = new Bundle();
		saveBundleArgs(args, localphotos, urlphotos, deletedPhotos, sizeInfos,
				initIndex, enableDelete);
		return args;
	}

	/**
	 * Returns null for a null or empty list, so an empty size list is stored as null; [1.5, 2.0]
	 * becomes {1.5, 2.0}.
	 */
	public static double[] getDoubleArrayByList(ArrayList<Double> lArray) {
		double[] dArray = null;
		if (lArray != null && !lArray.isEmpty()) {
			dArray = new double[lArray.size()];
			for (int i = 0; i < lArray.size(); i++) {
				dArray[i] = lArray.get(i).doubleValue();
			}
		}

		return dArray;
	}

	/**
	 * Inverse of getDoubleArrayByList, also yielding null for a null or empty array, so mSizeinfo
	 * may be null after onCreate.
	 */
	public static ArrayList<Double> getDoubleListByArray(double[] dArray) {
		ArrayList<Double> lArray = null;
		if (dArray != null && dArray.length > 0) {
			lArray = new ArrayList<Double>();
			for (double d : dArray) {
				lArray.add(d);
			}
		}

		return lArray;
	}

	/**
	 * Size infos are converted to a primitive array because they are stored with putDoubleArray.
	 */
	public static void saveBundleArgs(Bundle bundle,
			ArrayList<String> localphotos, ArrayList<String> urlphotos,
			ArrayList<String> deletedPhotos, ArrayList<Double> sizeInfos,
			int initIndex, boolean enableDelete) {
		bundle.putStringArrayList(ARG_KEY_LOCALPHOTOS, localphotos);
		bundle.putStringArrayList(ARG_KEY_URLPHOTOS, urlphotos);
		bundle.putStringArrayList(ARG_KEY_DELETEDPHOTOS, deletedPhotos);
		bundle.putDoubleArray(ARG_KEY_SIZEINFOS,
				getDoubleArrayByList(sizeInfos));
		bundle.putInt(ARG_KEY_INITINDEX, initIndex);
		bundle.putBoolean(ARG_KEY_DELETABLE, enableDelete);
	}

	/**
	 * Keys absent from the source come through as null lists, index 0 and false.
	 */
	public static void copyBundleArgs(Bundle sourceBundle, Bundle desBundle) {
		desBundle.putStringArrayList(ARG_KEY_LOCALPHOTOS,
				sourceBundle.getStringArrayList(ARG_KEY_LOCALPHOTOS));
		desBundle.putStringArrayList(ARG_KEY_URLPHOTOS,
				sourceBundle.getStringArrayList(ARG_KEY_URLPHOTOS));
		desBundle.putStringArrayList(ARG_KEY_DELETEDPHOTOS,
				sourceBundle.getStringArrayList(ARG_KEY_DELETEDPHOTOS));
		desBundle.putDoubleArray(ARG_KEY_SIZEINFOS,
				sourceBundle.getDoubleArray(ARG_KEY_SIZEINFOS));
		desBundle.putInt(ARG_KEY_INITINDEX,
				sourceBundle.getInt(ARG_KEY_INITINDEX));
		desBundle.putBoolean(ARG_KEY_DELETABLE,
				sourceBundle.getBoolean(ARG_KEY_DELETABLE));
	}

	public static PreviewDiaryFragment newInstance(
			ArrayList<String> localphotos, ArrayList<String> urlphotos,
			ArrayList<String> deletedPhotos, ArrayList<Double> sizeInfos,
			int initIndex, boolean enableDelete) {
		PreviewDiaryFragment f = new PreviewDiaryFragment();
		f.setArguments(createBundleByArgs(localphotos, urlphotos,
				deletedPhotos, sizeInfos, initIndex, enableDelete));
		return f;
	}

	public static PreviewDiaryFragment newInstance(Bundle bundle) {
		PreviewDiaryFragment f = new PreviewDiaryFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state replaces the arguments because it carries the lists after deletions and the
		// last page; getArguments must be non-null, which both newInstance methods ensure.
		if (savedInstanceState != null) {
			copyBundleArgs(savedInstanceState, getArguments());
		}

		mLocalPhotos = getArguments().getStringArrayList(ARG_KEY_LOCALPHOTOS);
		mURLphotos = getArguments().getStringArrayList(ARG_KEY_URLPHOTOS);
		mDeletedPhoto = getArguments().getStringArrayList(
				ARG_KEY_DELETEDPHOTOS);
		mSizeinfo = getDoubleListByArray(getArguments().getDoubleArray(
				ARG_KEY_SIZEINFOS));
		mPhotoIndex = getArguments().getInt(ARG_KEY_INITINDEX);
		mbEnableDelete = getArguments().getBoolean(ARG_KEY_DELETABLE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveBundleArgs(outState, mLocalPhotos, mURLphotos, mDeletedPhoto,
				mSizeinfo, mPhotoIndex, mbEnableDelete);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writing back into the arguments lets a later onCreate see deletions and the current page
		// even without saved state.
		saveBundleArgs(getArguments(), mLocalPhotos, mURLphotos,
				mDeletedPhoto, mSizeinfo, mPhotoIndex, mbEnableDelete);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.previewdiary, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();

		// Clearing the bar's right container first leaves only this fragment's button there.
		FrameLayout fl = getActionBarBaseActivity().getBarRightContainer();
		fl.removeAllViews();

		mShareBtn = new ImageButton(getView().getContext());
		if (mbEnableDelete) {
			mShareBtn.setImageResource(android.R.drawable.ic_menu_delete);
		} else {
			mShareBtn.setImageResource(R.drawable.btn_share);
		}
		mShareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled during handling; for delete only the dialog is shown here, so the
				// button is usable again right away.
				mShareBtn.setEnabled(false);
				if (mbEnableDelete) {
					onDelete();
				} else {
					onShare();
				}
				mShareBtn.setEnabled(true);
			}
		});
		mShareBtn.setBackgroundResource(R.color.transparent);
		fl.addView(mShareBtn);

		// Must run before the adapter is attached, since getCount reads the cached counts it sets.
		updatephotos();
		mLayout = (LinearLayout) view.findViewById(R.id.layout_previewdiary);

		mViewPager = new CatchExpViewPager(getView().getContext());
		mPagerAdapter = new PreviewPageAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);

		// Called after setAdapter so the index refers to an existing page; ViewPager clamps an
		// index past the last page.
		mViewPager.setCurrentItem(mPhotoIndex);
		mViewPager.setBackgroundColor(getResources().getColor(R.color.black));
		LinearLayout.LayoutParams lap = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mViewPager.setLayoutParams(lap);

		mLayout.addView(mViewPager);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mShareBtn != null) {
			mShareBtn.setEnabled(true);
		}
	}

	private void updatephotos() {
		mnLocalNum = mLocalPhotos != null ? mLocalPhotos.size() : 0;
		mnURLNum = mURLphotos != null ? mURLphotos.size() : 0;
		updateTile();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// The scroll position is the leftmost visible page, so the title and index follow that
		// page during a drag.
		onPageSelected(position);
	}

	@Override
	public void onPageSelected(int position) {
		mPhotoIndex = position;
		updateTile();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	private void updateTile() {
		// Shows the one-based page and total, e.g. index 2 of 5 photos gives "3/5".
		setCustomTitle(String.format("%d/%d", mPhotoIndex + 1, mnURLNum
				+ mnLocalNum));
	}

	/**
	 * Removes the current photo and shows the next one in its place.
	 */
	private void doDelele() {
		if (mPhotoIndex < mnURLNum) {
			// The URL path is recorded as deleted before it is removed from the list.
			mDeletedPhoto.add(mURLphotos.get(mPhotoIndex));
			mURLphotos.remove(mPhotoIndex);
		} else {
			mLocalPhotos.remove(mPhotoIndex - mnURLNum);
		}

		if (mSizeinfo != null) {
			if (mPhotoIndex < mSizeinfo.size()) {
				mSizeinfo.remove(mPhotoIndex);
			}
		}

		// The counts still hold the pre-delete total here: with 5 photos, deleting page 4 resets
		// to page 0, while deleting page 2 keeps index 2, now showing what was page 3.
		if (mPhotoIndex == mnURLNum + mnLocalNum - 1) {
			mPhotoIndex = 0;
		}
		updatephotos();

		// The result is replaced on every deletion, so the host activity gets the latest lists and
		// index.
		getActivity().setResult(
				Activity.RESULT_OK,
				new Intent().putExtra("args",
						createBundleByArgs(mLocalPhotos, mURLphotos,
								mDeletedPhoto, mSizeinfo, mPhotoIndex,
								mbEnableDelete)));

		// With no photos left the fragment closes instead of showing an empty pager.
		if (mnURLNum + mnLocalNum == 0) {
			popSelfFragment();
		} else {
			mPagerAdapter.notifyDataSetChanged();
			mViewPager.setCurrentItem(mPhotoIndex);
		}

	}

	/**
	 * Builds a fresh PhotoView per page from the current lists, using the same URL-then-local
	 * index mapping as the rest of the fragment.
	 */
	private class PreviewPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mnLocalNum + mnURLNum;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			// Progress indicator radius and font are twice the dimension resources.
			photoView.setProgressRadius(container.getContext()
					.getResources()
					.getDimension(R.dimen.webimageview_radius) * 2.0f);
			photoView.setProgressFontSize(container.getContext()
					.getResources()
					.getDimension(R.dimen.webimageview_fontsize) * 2.0f);
			// Both branches cap zoom at 2x; only the image source differs.
			if (position < mnURLNum) {
				BabyUtility.displayPhotoImage(mURLphotos.get(position),
						photoView);
				photoView.setMidScale(2.00f);
				photoView.setMaxScale(2.00f);
			} else {
				BabyUtility.displayPhotoFile(
						mLocalPhotos.get(position - mnURLNum), photoView);
				photoView.setMidScale(2.00f);
				photoView.setMaxScale(2.00f);
			}
			photoView
					.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

						@Override
						public void onPhotoTap(View view, float x, float y) {
							onTapPhoto();
						}
					});
			photoView
					.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

						@Override
						public void onViewTap(View view, float x, float y) {
							onTapView();
						}
					});
			// The view itself is the page key, matching isViewFromObject and destroyItem.
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// always rebuild pages so deletions are reflected
			return POSITION_NONE;
		}
	}

	/**
	 * Deletion happens only on the positive button; cancelling leaves the lists unchanged.
	 */
	private void onDelete() {
		ZDialogFragment.ZConfirmDialogFragment ZConfirmdia = ZDialogFragment.ZConfirmDialogFragment
				.newInstance(R.string.event_photo_suredelete,
						new ZDialogFragment.OnDialogButtonClickListener() {

							@Override
							public void doPositiveClick() {
								doDelele();
							}

							@Override
							public void doNegativeClick() {

							}
						});
		ZConfirmdia.show(getFragmentManager(), "confirmdialog");
		mShareBtn.setEnabled(true);
	}

	/**
	 * A negative index shares nothing, and an index past the end of both lists also falls through
	 * without sharing.
	 */
	private synchronized void onShare() {
		if (mPhotoIndex < 0) {
			return;
		} else if (mPhotoIndex < mnURLNum) {
			onSharePhotoUrl();
		} else if (mPhotoIndex < mnURLNum + mLocalPhotos.size()) {
			onSharePhotoLocal();
		}
	}

	/**
	 * Only a non-empty path gets the SSL domain prefix, e.g. "a/b.jpg" becomes the domain followed
	 * by "/a/b.jpg"; an empty path is returned unchanged.
	 */
	private String getPhotoUrl() {
		String photoUrl = mURLphotos.get(mPhotoIndex);
		if (photoUrl.length() > 0) {
			photoUrl = String.format("%s/%s", Network.getInstance()
					.getDomainSSL(), photoUrl);
		}
		return photoUrl;
	}

	// return file name
	private String getFileNameByUrl(String path) {
		// Takes the text after the last slash, e.g. "x/y/z.jpg" gives "z.jpg"; with no slash
		// lastIndexOf returns -1 and the whole string is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private void onSharePhotoUrl() {
		String urlStr = getPhotoUrl();
		String fileName = getFileNameByUrl(urlStr);
		ActionBarBaseActivity activity = getActionBarBaseActivity();
		// Shares through the photo cache image loader, using the file name taken from the full
		// URL.
		ImageUtility.shareCachePhoto(activity,
				ImageUtility.getPhotoCacheImageLoader(activity), urlStr,
				fileName, Mime.MIME_IMAGE.getMimeType());
	}

	private void onSharePhotoLocal() {
		int localIndex = mPhotoIndex - mnURLNum;
		// Local entries are stored as strings that are parsed as Uris for sharing.
		Uri pathUri = Uri.parse(mLocalPhotos.get(localIndex));
		ImageUtility.shareImageUri(getActivity(), pathUri,
				Mime.MIME_IMAGE.getMimeType());
	}

	public int getmPhotoIndex() {
		return mPhotoIndex;
	}

	private void onTapPhoto() {
		showHideBar();
	}

	private void onTapView() {
		showHideBar();
	}

	/**
	 * Toggles together with the action bar, hiding the status bar when hiding the bar and clearing
	 * the flags when showing it.
	 */
	private void showHideBar() {
		final ActionBar actionBar = getActivity().getActionBar();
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
}
