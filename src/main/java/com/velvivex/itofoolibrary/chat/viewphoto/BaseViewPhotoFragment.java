/*
 * Shows a full-screen, swipeable pager of the photos in mPhotoItems, starting at mPhotoIndex, for
 * any item type T. Subclasses fill both fields before the view is created and classify each item
 * through the three abstract methods: remote URL, local URI, or neither. onViewCreated sets up the
 * indicator, caption and share button, then initPhotos builds a new pager and adapter. Page
 * changes keep mPhotoIndex and the "n/total" title in step. A tap closes the fragment, while a
 * long press or the share button acts on the current item through the cached-URL or the local-URI
 * path, chosen by its kind.
 */
package com.velvivex.itofoolibrary.chat.viewphoto;

import android.app.ActionBar;
import android.content.DialogInterface;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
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

public abstract class BaseViewPhotoFragment<T> extends ZFragment {
    /**
     * The adapter reads this list live, so its page count always follows the list's size.
     */
    protected final ArrayList<T> mPhotoItems = new ArrayList<T>();
    /**
     * Start page for initPhotos, then kept current by the page listener. The click handlers
     * range-check it against mPhotoItems before each use.
     */
    protected int mPhotoIndex;

    protected ViewPager mViewPager;
    protected SamplePagerAdapter mPagerAdapter;
    protected PageIndicator mPageIndicator;
    protected TextView mTextView;
    protected ImageButton mSharePhoto;
    protected LinearLayout mLayout;

    /**
     * Edge glow objects read from the pager by reflection in initViewPageEdge. They stay null when
     * those fields can't be read, which turns off the edge callbacks.
     */
    EdgeEffect mLeftEdge;
    EdgeEffect mRightEdge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.medicine_viewphoto, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The root view is flagged to lay out as fullscreen before the base class sets the view
        // up.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        super.onViewCreated(view, savedInstanceState);

        super.setCustomTitle(R.string.main_entry_photo);
        super.setBackButton();

        mLayout = (LinearLayout) view.findViewById(R.id.viewphoto_layout);

        mPageIndicator = (PageIndicator) view.findViewById(R.id.photo_indicator);
        mPageIndicator.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i("view photo", "onPageScrolled " + position);
                // Every scroll callback also runs the selection logic with the current position.
                // So the index and title follow the left visible page during a drag, not only when
                // a page settles.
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
                // The left edge is checked first, so if both glows are active only the left
                // callback runs. If neither edge was read, neither callback runs.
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

        mSharePhoto = (ImageButton) view.findViewById(R.id.sharePhoto);
        mSharePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSharePhoto();
            }
        });

        // Builds the pager for the items present now, keeping mPhotoIndex unless it is out of
        // range.
        initPhotos(false, false, false);
        updateTitle();
        // Hides the action bar, indicator, caption and share button. The next line shows the share
        // button again, leaving it as the only visible overlay.
        showHideBar(true);
        mSharePhoto.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // showHideBar hid the action bar, so it is shown again before the view goes, leaving the
        // host activity with its bar.
        ActionBar actionBar = getActivity().getActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }

        super.onDestroyView();
    }

    private void showHideBar(boolean hide) {
        ActionBar actionBar = getActivity().getActionBar();
        if (hide) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the pager from scratch: the old pager is emptied and detached, then a new
     * CatchExpViewPager with a fresh adapter is added to mLayout, and the indicator is bound to it
     * at mPhotoIndex. relayout forces the start page to the first item, or to the last with atEnd.
     * reload only adds an indicator relayout.
     */
    private void initPhotos(boolean relayout, boolean atEnd, boolean reload) {
        mTextView.setText("");
        if (mViewPager != null) {
            mViewPager.removeAllViews();
            mLayout.removeView(mViewPager);
            mViewPager = null;
        }

        mViewPager = new CatchExpViewPager(getView().getContext());

        int count = mPhotoItems.size();
        // An index past the end falls back to the first page. For example, 3 items with
        // mPhotoIndex 5 start at page 0, and an empty list gives 0.
        if (mPhotoIndex >= count) {
            mPhotoIndex = 0;
        }

        if (relayout) {
            if (atEnd) {
                // With atEnd the last item is chosen, so 4 items give index 3.
                mPhotoIndex = count - 1;
            } else {
                mPhotoIndex = 0;
            }
        }

        mPagerAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mViewPager.setLayoutParams(lparam);
        mViewPager.setBackgroundColor(getResources().getColor(R.color.black));
        mLayout.addView(mViewPager);

        // The indicator is bound again on each rebuild, since the previous pager was discarded
        // above.
        mPageIndicator.setViewPager(mViewPager, mPhotoIndex);

        // The indicator is only styled and shown when there are items. With none, its visibility
        // is left as it was.
        if (count > 0) {
            mPageIndicator.setVisibility(View.VISIBLE);
            mPageIndicator.setPageColor(getResources().getColor(R.color.lightgray));
            mPageIndicator.setFillColor(getResources().getColor(R.color.actionbar_bg));
            mPageIndicator.setRadius(12.0f);
        }

        if (relayout || reload) {
            mPageIndicator.requestLayout();
        }

        // The edge glows are read again here because each rebuild creates a new pager whose fields
        // belong to that instance.
        initViewPageEdge();

        updateButtonStatus();
    }

    /**
     * Reads the pager's private mLeftEdge and mRightEdge fields through reflection. If a field is
     * absent or can't be read, the exception is printed and any edge not yet read keeps its
     * earlier value, which is null on the first run.
     */
    private void initViewPageEdge() {
        Field leftf = null;
        Field rightf = null;
        try {
            leftf = ViewPager.class.getDeclaredField("mLeftEdge");
            rightf = ViewPager.class.getDeclaredField("mRightEdge");

            if (leftf != null && rightf != null) {
                leftf.setAccessible(true);
                rightf.setAccessible(true);
                mLeftEdge = (EdgeEffect) leftf.get(mViewPager);
                mRightEdge = (EdgeEffect) rightf.get(mViewPager);
            }
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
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
        // A long press on any page acts on the item at mPhotoIndex. An item that is neither URL
        // nor local gets no menu.
        if (mPhotoIndex >= 0 && mPhotoIndex < mPhotoItems.size()) {
            T photoItem = mPhotoItems.get(mPhotoIndex);
            if (isPhotoItemUrl(photoItem)) {
                onLongClickPhotoUrl(getPhotoItemContent(photoItem));
            } else if (isPhotoItemLocal(photoItem)) {
                onLongClickPhotoLocal(getPhotoItemContent(photoItem));
            }
        }
    }

    /**
     * Empty input returns "" without formatting. Otherwise BabyUtility formats the stored value,
     * and the result is also the disk cache key looked up by the callers.
     */
    private String getPhotoUrl(String url) {
        String ret = "";

        if (url.length() > 0) {
            ret = BabyUtility.formatPhotoUrl(url);
        }

        return ret;
    }

    /**
     * Takes the text after the last '/', so "a/b/c.jpg" gives "c.jpg". With no slash, lastIndexOf
     * returns -1 and the whole string comes back.
     */
    private String getFileNameByUrl(String url) {
        String ret = "";

        int i = url.lastIndexOf('/');
        ret = url.substring(i+1);

        return ret;
    }

    /**
     * Offers a menu for a remote photo. Choice 0 saves the cached file under its URL's file name
     * once storage permission is granted. Choice 1 shares the cached file as an image.
     */
    private void onLongClickPhotoUrl(String photoUrl) {
        final String url = getPhotoUrl(photoUrl);
        final String file = getFileNameByUrl(url);
        ImageLoader imageLoader = ImageUtility.getPhotoCacheImageLoader(getActionBarBaseActivity());
        File cacheFile = imageLoader.getDiskCache().get(url);

        // the menu is only offered once the photo is in the disk cache
        if (cacheFile != null) {
            ZDialogFragment.OnMenuClickListener listener = new ZDialogFragment.OnMenuClickListener() {
                @Override
                public void onClickItem(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                @Override
                                public void onGranted() {
                                    ActionBarBaseActivity activity = getActionBarBaseActivity();
                                    ImageLoader imageLoader = ImageUtility.getPhotoCacheImageLoader(activity);
                                    // The saved toast appears only when saveCachePhoto reports
                                    // success.
                                    if (ImageUtility.saveCachePhoto(activity, imageLoader, url, file)) {
                                        Toast.makeText(activity,
                                                getString(R.string.saved),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                        break;
                        case 1: {
                            ActionBarBaseActivity activity = getActionBarBaseActivity();
                            ImageLoader imageLoader = ImageUtility.getPhotoCacheImageLoader(activity);
                            ImageUtility.shareCachePhoto(activity, imageLoader, url, file, Mime.MIME_IMAGE.getMimeType());
                        }
                        break;
                        default:
                            break;
                    }
                }
            };
            ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share, listener).show(
                    getFragmentManager(), "getPhotoMenu");
        }
    }

    /**
     * For a local photo, the URI is resolved to a file path only to derive the save file name.
     * Saving and sharing both work from the URI itself, with the same choice order as the remote
     * menu.
     */
    private void onLongClickPhotoLocal(String url) {
        final Uri localUri = Uri.parse(url);
        final String file = VideoCapture.getPath(getContext(), localUri);
        final String fileName = getFileNameByUrl(file);
        ZDialogFragment.OnMenuClickListener listener = new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                ActionBarBaseActivity activity = getActionBarBaseActivity();
                                // The toast appears only when saveLocalPhoto reports success.
                                if (ImageUtility.saveLocalPhoto(activity, localUri, fileName)) {
                                    Toast.makeText(activity,
                                            getString(R.string.saved),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                    break;
                    case 1: {
                        ImageUtility.shareImageUri(getActionBarBaseActivity(), localUri, Mime.MIME_IMAGE.getMimeType());
                    }
                    break;
                    default:
                        break;
                }
            }
        };
        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share, listener).show(
                getFragmentManager(), "getPhotoMenu");
    }

    /**
     * Taps on the photo and on the area around it both close the viewer.
     */
    private void onTapPhoto() {
        popSelfFragment();
    }

    private void onTapView() {
        popSelfFragment();
    }

    private void onClickSharePhoto() {
        // Uses the same range check and dispatch as the long press, but shares at once without a
        // menu.
        if (mPhotoIndex >= 0 && mPhotoIndex < mPhotoItems.size()) {
            T photoItem = mPhotoItems.get(mPhotoIndex);
            if (isPhotoItemUrl(photoItem)) {
                onSharePhotoUrl(getPhotoItemContent(photoItem));
            } else if (isPhotoItemLocal(photoItem)) {
                onSharePhotoLocal(getPhotoItemContent(photoItem));
            }
        }
    }

    /**
     * Formats the URL the same way as the long-press path, so the same cache entry is shared.
     */
    private void onSharePhotoUrl(String photoUrl) {
        String url = getPhotoUrl(photoUrl);
        String file = getFileNameByUrl(url);
        ActionBarBaseActivity activity = getActionBarBaseActivity();
        ImageLoader imageLoader = ImageUtility.getPhotoCacheImageLoader(activity);
        ImageUtility.shareCachePhoto(activity, imageLoader, url, file, Mime.MIME_IMAGE.getMimeType());
    }

    private void onSharePhotoLocal(String photoUrl) {
        Uri uri = Uri.parse(photoUrl);
        ImageUtility.shareImageUri(getActivity(), uri, Mime.MIME_IMAGE.getMimeType());
    }

    private void updateTitle() {
        // Shows the 1-based position over the count; for example, index 2 of 5 items gives "3/5".
        setCustomTitle(String.format("%d/%d", mPhotoIndex + 1, mPhotoItems.size()));
    }

    private void updateButtonStatus() {

    }

    /**
     * Each page is a new PhotoView, and the adapter registers itself as that view's loading
     * listener.
     */
    private class SamplePagerAdapter extends PagerAdapter implements WebImageView.IWebImageLoadingListener {
        @Override
        public int getCount() {
            return mPhotoItems.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            container.getResources().getDisplayMetrics();
            PhotoView view = new PhotoView(container.getContext());
            // The progress ring's radius and font size are twice their dimension resources.
            view.setProgressRadius(container.getContext().getResources().getDimension(
                    R.dimen.webimageview_radius) * 2);
            view.setProgressFontSize(container.getContext().getResources().getDimension(
                    R.dimen.webimageview_fontsize) * 2);
            view.setImageLoadingListener(this);

            // A position outside the list yields an empty view that still gets the tap and
            // long-press listeners.
            if (position >= 0 && position < mPhotoItems.size()) {
                T photoItem = mPhotoItems.get(position);

                if (isPhotoItemUrl(photoItem)) {
                    BabyUtility.displayPhotoImage(
                            getPhotoItemContent(photoItem), view);
                    // Both remote and local photos get a mid scale and max scale of 2.0.
                    view.setMidScale(2.0f);
                    view.setMaxScale(2.0f);
                } else if (isPhotoItemLocal(photoItem)) {
                    BabyUtility.displayPhotoFile(
                            getPhotoItemContent(photoItem), view);
                    view.setMidScale(2.0f);
                    view.setMaxScale(2.0f);
                }
            }

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press.
                    onLongClickPhoto();
                    return true;
                }
            });

            view.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    onTapPhoto();
                }
            });

            view.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    onTapView();
                }
            });

            // The page is added to the container here, and the returned view itself serves as the
            // page key checked in isViewFromObject.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PhotoView view = (PhotoView) object;
            // The listener is cleared before removal, so a load that finishes on a destroyed page
            // no longer calls into the adapter.
            view.setImageLoadingListener(null);
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void onLoadingProgressListener(int progress, int total) {

        }

        @Override
        public void onLoadingStarted() {

        }

        @Override
        public void onLoadingFailed(FailReason failReason) {
            // Failed, completed and cancelled loads all call updateButtonStatus. Progress and
            // start events do nothing.
            updateButtonStatus();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            updateButtonStatus();
        }

        @Override
        public void onLoadingCancelled() {
            updateButtonStatus();
        }
    }

    /**
     * Every dispatch checks this first, so an item for which both checks return true is treated as
     * a URL.
     */
    public abstract boolean isPhotoItemUrl(T photoItem);

    public abstract boolean isPhotoItemLocal(T photoItem);

    /**
     * Returns the remote photo path for URL items and the URI string for local items. Both display
     * and share take it from here.
     */
    public abstract String getPhotoItemContent(T photoItem);
}
