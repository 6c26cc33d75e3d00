/*
 * Shows a single video in full screen, either for a saved video event of a baby or for a bare
 * photo and video pair. The createArguments and saveBundleArgs helpers pack a Bundle, and onCreate
 * reads it. Given a real event, onCreate keeps the event and opens that baby's event list.
 * Otherwise it builds a stand-alone EventInformation from the two strings. After the view exists,
 * initEventInfo builds a fresh ViewPager with a one-page adapter, whose VideoImageView comes from
 * createVideoImageView. Overscrolling either end of the pager switches to the neighbouring video
 * event. Taps toggle the bars, and a long press opens a save or share menu, downloading the video
 * first through VideoLoadingListener when it is not cached.
 */
package com.velvivex.itofoolibrary.video;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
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
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.EditVideoActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.CatchExpViewPager;
import com.velvivex.itofoolibrary.common.VideoImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.event.AllPhotosFragment;
import com.velvivex.itofoolibrary.event.EditVideoFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoViewFragment extends ZFragment {
    /**
     * Show modes stored under ARG_KEY_SHOW_MODE: 0 keeps the edit button disabled, 1 enables it
     * only for events in Normal state, and 2 is the bare photo/video mode, which restores the
     * right bar and hides the caption and all-videos button.
     */
    public final static int SHOW_MODE_DISABLE_EDIT = 0;
    public final static int SHOW_MODE_EDIT = 1;
    public final static int SHOW_MODE_SHOW_VIDEO = 2;

    private static final String ARG_KEY_BABYID = "babyid";
    private static final String ARG_KEY_EVENT_INFO = "event_info";
    private static final String ARG_KEY_SHOW_MODE = "show_mode";
    private static final String ARG_KEY_PHOTO = "photo";
    private static final String ARG_KEY_VIDEO = "video";
    private static final String ARG_KEY_IS_URL = "is_url";
    private static final String ARG_KEY_IS_SEARCH_RESULT = "isSearchResult";

    private LinearLayout mLayout;
    private TextView mTextView;
    private ViewPager mViewPager;
    private ImageButton mAllPhotos;
    /**
     * Set only when onCreate takes the bare-media path; both being non-null is what picks the
     * photo/video form of saveBundleArgs in onPause and onSaveInstanceState.
     */
    private String mPhoto;
    private String mVideo;
    private boolean mIsUrl;
    /**
     * Set by a long press on a video that is not cached yet, so that the loading listener shows
     * the share menu instead of playing once the file arrives; cleared when consumed or cancelled.
     */
    private boolean mbShowVideoShareMenu;
    protected int mBabyId;
    private int mShowMode;
    protected EventInformation mEventInfo;
    /**
     * Non-null only for a real event; obtained from BabyEvent.sInstance.createEventList in
     * onCreate and released with destroyEventList in onDestroy, so the two calls stay paired for
     * mBabyId.
     */
    protected EventList mEventList;
    private SamplePagerAdapter mPagerAdapter;
    /**
     * The pager's own edge-effect objects, read by reflection in initViewPageEdge; an unfinished
     * effect means the user has pulled past that end of the pager.
     */
    EdgeEffect mLeftEdge;
    EdgeEffect mRightEdge;

    public static VideoViewFragment newInstance(Bundle args) {
        VideoViewFragment fragment = new VideoViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void startBabyProfileActivity(int babyId) {
        BaseApplication.sharedApplication().getStrategy().showBabyProfile(getActivity(), babyId);
    }

    /**
     * Opens AllPhotosFragment in a reflect activity, filtered to video events for the same baby
     * and event; does nothing without event info.
     */
    protected void onClickAllVideos() {
        if(mEventInfo == null) 
            return;

        BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
        reflectData.args = AllPhotosFragment.createArguments(ItofooProtocol.BabyEvent.VIDEO.getEvent(), mBabyId, mEventInfo, null, 0, false);
        reflectData.clz = AllPhotosFragment.class;
        reflectData.tag = reflectData.clz.getName();

        BaseReflectActivity.startReflectActivity(getActionBarBaseActivity(), reflectData);
    }

    /**
     * Passes the event to EditVideoActivity in the "args" extra and finishes the host activity, so
     * leaving the editor does not return to this viewer.
     */
    protected void onClickEdit() {
        if(mEventInfo == null)
            return;

        Intent intent = new Intent();
        intent.setClass(getActivity(), EditVideoActivity.class);
        intent.putExtra("args", EditVideoFragment.createArguments(mBabyId, mEventInfo, null));
        startActivity(intent);
        getActivity().finish();
    }

    public static Bundle createArguments(int nBabyId, EventInformation eventInfo, int nEventShowMode) {
        Bundle args = new Bundle();
        saveBundleArgs(args, nBabyId, eventInfo, nEventShowMode);
        return args;
    }

    /**
     * Maps the flag to a mode: true gives SHOW_MODE_EDIT (1), false gives SHOW_MODE_DISABLE_EDIT
     * (0).
     */
    public static Bundle createArguments(int nBabyId, EventInformation eventInfo, boolean bEdit) {
        return createArguments(nBabyId, eventInfo, bEdit == true ? SHOW_MODE_EDIT : SHOW_MODE_DISABLE_EDIT);
    }

    public static Bundle createArguments(int nBabyId, EventInformation eventInfo, boolean bEdit, boolean isSearchResult) {
        Bundle args = new Bundle();
        saveBundleArgs(args, nBabyId, eventInfo, bEdit == true ? SHOW_MODE_EDIT : SHOW_MODE_DISABLE_EDIT);
        // The search-result flag hides the all-videos button and turns off edge navigation; the
        // other overloads leave it out, so isSearchResult reads false for them.
        args.putBoolean(ARG_KEY_IS_SEARCH_RESULT, isSearchResult);
        return args;
    }

    public static Bundle createArguments(int nBabyId, String url, String videoPreview) {
        Bundle args = new Bundle();
        // The first string is stored under the photo key and the second under the video key; isUrl
        // false makes onCreate put them into _attachments as plain strings.
        saveBundleArgs(args, nBabyId, url, videoPreview, false);
        return args;
    }

    public static Bundle createArguments(String url, String videoPreview, boolean isUrl) {
        Bundle args = new Bundle();
        // Baby id 0 always sends onCreate down the bare-media path.
        saveBundleArgs(args, 0, url, videoPreview, isUrl);
        return args;
    }

    public static void saveBundleArgs(Bundle args, int nBabyId, EventInformation eventInfo, int nEventShowMode) {
        args.putInt(ARG_KEY_BABYID, nBabyId);
        args.putParcelable(ARG_KEY_EVENT_INFO, eventInfo);
        args.putInt(ARG_KEY_SHOW_MODE, nEventShowMode);
    }

    public static void saveBundleArgs(Bundle args, int nBabyId, String url, String videoPreview, boolean isUrl) {
        args.putInt(ARG_KEY_BABYID, nBabyId);
        args.putString(ARG_KEY_PHOTO, url);
        args.putString(ARG_KEY_VIDEO, videoPreview);
        args.putBoolean(ARG_KEY_IS_URL, isUrl);
        // The photo/video form always selects SHOW_MODE_SHOW_VIDEO.
        args.putInt(ARG_KEY_SHOW_MODE, SHOW_MODE_SHOW_VIDEO);
    }

    public static void copyBundleArgs(Bundle self, Bundle source) {
        // The class loader must be set before getParcelable so that EventInformation can be
        // unmarshalled from a restored bundle.
        if(self.getClassLoader() == null)
            self.setClassLoader(EventInformation.class.getClassLoader());

        // Copies baby id, event info, show mode, photo and video from the first bundle into the
        // second.
        source.putInt(ARG_KEY_BABYID, self.getInt(ARG_KEY_BABYID));
        source.putParcelable(ARG_KEY_EVENT_INFO, self.getParcelable(ARG_KEY_EVENT_INFO));
        source.putInt(ARG_KEY_SHOW_MODE, self.getInt(ARG_KEY_SHOW_MODE));
        source.putString(ARG_KEY_PHOTO, self.getString(ARG_KEY_PHOTO));
        source.putString(ARG_KEY_VIDEO, self.getString(ARG_KEY_VIDEO));
    }
    
    private boolean isSearchResult(){
        // Requires arguments to be set; reads false when the flag was never stored.
        return getArguments().getBoolean(ARG_KEY_IS_SEARCH_RESULT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is written over the arguments before they are read, so restored values take
        // precedence.
        if (savedInstanceState != null)
            copyBundleArgs(savedInstanceState, getArguments());

        Bundle args = getArguments();
        if (args != null) {
            mBabyId = args.getInt(ARG_KEY_BABYID, 0);

            EventInformation event = args.getParcelable(ARG_KEY_EVENT_INFO);
            mEventInfo = event;

            // Bare-media path, taken when the baby id is 0, no event was passed, or the event id
            // is 0. For example, createArguments(url, preview, true) stores baby 0, so a synthetic
            // event with id 0 is built here.
            if (mBabyId == 0 || mEventInfo == null || mEventInfo._eventId == 0) {
                mPhoto = args.getString(ARG_KEY_PHOTO);
                mVideo = args.getString(ARG_KEY_VIDEO);
                mIsUrl = args.getBoolean(ARG_KEY_IS_URL);
                
                mEventInfo = new EventInformation();
                mEventInfo._eventId = 0;
                // With isUrl, each string goes into a one-element JSON array in _event, the shape
                // createVideoImageView reads for real events. Otherwise both go into _attachments
                // as strings, which are played as they are.
                if(mIsUrl) {
                    mEventInfo._event = new JSONObject();
                    JSONArray photo = new JSONArray();
                    photo.put(mPhoto);
                    JSONArray video = new JSONArray();
                    video.put(mVideo);
                    try {
                        mEventInfo._event.put("photo", photo);
                        mEventInfo._event.put("video", video);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mEventInfo._attachments = new JSONObject();
                    try {
                        mEventInfo._attachments.put("photo", mPhoto);
                        mEventInfo._attachments.put("video", mVideo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Only real events get an event list, which edge navigation needs to find
                // neighbours.
                mEventList = BabyEvent.sInstance.createEventList(mBabyId);
            }

            mShowMode = args.getInt(ARG_KEY_SHOW_MODE);
        }
    }

    @Override
    public void onDestroy() {
        if (mEventList != null) {
            BabyEvent.sInstance.destroyEventList(mBabyId);
            mEventList = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both strings are non-null only on the bare-media path, so that form is saved; otherwise
        // the current event and mode are saved.
        if (mPhoto != null && mVideo != null)
            saveBundleArgs(outState, mBabyId, mPhoto, mVideo, mIsUrl);
        else {
            saveBundleArgs(outState, mBabyId, mEventInfo, mShowMode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the current state back into the arguments, so after edge navigation has replaced
        // mEventInfo a re-created fragment reopens the event shown last.
        if (mPhoto != null && mVideo != null)
            saveBundleArgs(getArguments(), mBabyId, mPhoto, mVideo, mIsUrl);
        else {
            saveBundleArgs(getArguments(), mBabyId, mEventInfo, mShowMode);
        }
    }

    @Override
    public void onDestroyView() {
        // Restores the action bar in case showHideBar hid it, so the host activity is not left
        // without one.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar.isShowing() == false) {
            actionBar.show();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_view_frame, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Lays the content out under the system bars so that hiding the bars in showHideBar does
        // not resize the pager.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        super.onViewCreated(view, savedInstanceState);

        // Default title; replaced below by the baby's clickable title when the baby is found.
        setCustomTitle(R.string.main_entry_video);
        setBackButton();
        setRightTextButton(R.string.edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEdit();
            }
        });

        if (mBabyId != 0) {
            BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
            if (baby != null) {
                CharSequence title = baby.getTitle(getActivity());
                setCustomTitle(title, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startBabyProfileActivity(mBabyId);
                    }
                });
            }
        }

        mLayout = (LinearLayout) view.findViewById(R.id.viewvideo_layout);
        mTextView = (TextView) view.findViewById(R.id.textView_content);
        mTextView.setTextSize(18);
        mTextView.setTextColor(getResources().getColor(R.color.white));
        mTextView.setShadowLayer(2.0f, 2.0f, 2.0f, getResources().getColor(R.color.black));
        mTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        mAllPhotos = (ImageButton)view.findViewById(R.id.allVideos);
        mAllPhotos.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onClickAllVideos();
            }});

        if(isSearchResult()){
            // INVISIBLE keeps the button's layout space, so the caption does not shift.
            mAllPhotos.setVisibility(View.INVISIBLE);
        } else {
            mAllPhotos.setVisibility(View.VISIBLE);
        }

        // After onCreate ran with arguments this is never null, because the bare-media path builds
        // an event.
        if (mEventInfo != null) {
            initEventInfo();
        }
    }

    /**
     * Rebuilds everything shown for mEventInfo; runs on view creation and again on each edge
     * navigation, so it has to cope with an existing pager and adapter.
     */
    protected void initEventInfo() {
        if (mEventInfo == null)
            return;

        // Mode 2 restores the right bar, mode 1 enables edit only for Normal events, and any other
        // case disables it.
        if(mShowMode == SHOW_MODE_SHOW_VIDEO)
            restoreBarRight();
        else if(mShowMode == SHOW_MODE_EDIT && mEventInfo._state == EventInformation.EventState.Normal)
            enableRightTextButton(true);
        else
            enableRightTextButton(false);
        
        // Shared events stay non-editable unless the application is in guardian-care mode,
        // overriding the choice above.
        if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && mEventInfo != null && mEventInfo._shared)
            enableRightTextButton(false);

        // Events built from _attachments have no _event, so the caption is left as it was.
        if (mEventInfo._event != null) {
            String content = Network.parseStringValue(mEventInfo._event, "content", "");
            mTextView.setText(content);
        }
        
        // The old pager is discarded rather than reused, so the new adapter creates a fresh
        // VideoImageView for the new event.
        if (mViewPager != null) {
            mViewPager.removeAllViews();
            mLayout.removeView(mViewPager);
        }

        mViewPager = new CatchExpViewPager(getView().getContext());
        // Detaches the old view's loading listener so late callbacks for the previous video cannot
        // play or open a menu.
        if(mPagerAdapter != null)
            mPagerAdapter.destroy();
        mPagerAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mViewPager.setLayoutParams(params);
        mViewPager.setBackgroundColor(getResources().getColor(R.color.black));
        mLayout.addView(mViewPager);

        if(mShowMode == SHOW_MODE_SHOW_VIDEO){
            mTextView.setVisibility(View.GONE);
            mAllPhotos.setVisibility(View.GONE);
        } else {
            // The adapter has one page, so any swipe runs into an edge. When a scroll state
            // changes while the left edge effect is still active, the previous video event is
            // shown; for the right edge, the next one.
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                    if(!isSearchResult()){

                        if (mLeftEdge != null && !mLeftEdge.isFinished()) {
                            onLeftEdgeScrolled();
                        } else if (mRightEdge != null && !mRightEdge.isFinished()) {
                            onRightEdgeScrolled();
                        }
                    }
                }

                @Override
                public void onPageSelected(int arg0) {
                }
            });
        }

        // Must follow the creation of the new pager, since the edge effects are read from that
        // instance.
        initViewPageEdge();
    }

    // Reads the pager's private edge effects to detect overscroll at either end
    private void initViewPageEdge() {
        // If either field cannot be found or read, the exception is logged and both edges keep
        // their earlier values, null on the first run, which leaves edge navigation off.
        try {
            Field leftEdgeField = ViewPager.class.getDeclaredField("mLeftEdge");
            Field rightEdgeField = ViewPager.class.getDeclaredField("mRightEdge");
            if (leftEdgeField != null && rightEdgeField != null) {
                leftEdgeField.setAccessible(true);
                rightEdgeField.setAccessible(true);
                mLeftEdge = (EdgeEffect) leftEdgeField.get(mViewPager);
                mRightEdge = (EdgeEffect) rightEdgeField.get(mViewPager);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the current event by id among the baby's video events; pos -1 (not found) or 0
     * (already first) stops. Example: ids [7, 5, 3] with current 5 gives pos 1 and shows 7.
     */
    private void onLeftEdgeScrolled() {
        if (mEventList == null)
            return;

        ArrayList<EventInformation> events = mEventList.getEventsByType(ItofooProtocol.BabyEvent.VIDEO.getEvent());
        if (events == null || events.isEmpty())
            return;

        int pos = -1;
        for (int i = 0; i < events.size(); ++i) {
            EventInformation event = events.get(i);
            if (event != null && mEventInfo != null && event._eventId == mEventInfo._eventId) {
                pos = i;
                break;
            }
        }

        if (pos == -1 || pos == 0)
            return;

        EventInformation event = events.get(pos - 1);
        resetEventInformation(event, true);
    }

    /**
     * Mirror of onLeftEdgeScrolled: with ids [7, 5, 3] and current 5 it shows 3; at 3, the last,
     * nothing changes.
     */
    private void onRightEdgeScrolled() {
        if (mEventList == null)
            return;

        ArrayList<EventInformation> events = mEventList.getEventsByType(ItofooProtocol.BabyEvent.VIDEO.getEvent());
        if (events == null || events.isEmpty())
            return;

        int pos = -1;
        for (int i = 0; i < events.size(); ++i) {
            EventInformation event = events.get(i);
            if (event != null && mEventInfo != null && event._eventId == mEventInfo._eventId) {
                pos = i;
                break;
            }
        }

        if (pos == -1 || pos == events.size() - 1)
            return;

        EventInformation event = events.get(pos + 1);
        resetEventInformation(event, false);
    }

    private void resetEventInformation(EventInformation event, boolean bMoveLeft) {
        // Navigation is just replacing the event and rebuilding; mEventList stays, since the baby
        // does not change.
        mEventInfo = event;
        initEventInfo();
    }

    private String getPhotoUrl() {
        String url = "";
        if (url.length() > 0) {
            url = String.format("%s/%s", Network.getInstance().getDomainSSL(), url);
        }
        return url;
    }

    private String getFileNameByUrl(String url) {
        // Returns the text after the last separator; with none, lastIndexOf gives -1 and the whole
        // string comes back. Example: "a/b/clip.mp4" gives "clip.mp4".
        return url.substring(url.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * Toggles the bars; in mode 2 the caption and button are already GONE and stay untouched, and
     * the all-videos button reappears only outside search results.
     */
    private void showHideBar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar.isShowing()) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            actionBar.hide();
            if(mShowMode != VideoViewFragment.SHOW_MODE_SHOW_VIDEO) {
                mTextView.setVisibility(View.INVISIBLE);
                mAllPhotos.setVisibility(View.INVISIBLE);
            }
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            actionBar.show();
            if(mShowMode != VideoViewFragment.SHOW_MODE_SHOW_VIDEO) {
                mTextView.setVisibility(View.VISIBLE);
                if(!isSearchResult())
                    mAllPhotos.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onSharePhotoUrl() {
        String url = getPhotoUrl();
        String photoName = getFileNameByUrl(url);
        ActionBarBaseActivity activity = getActionBarBaseActivity();
        ImageUtility.shareCachePhoto(activity, ImageUtility.getPhotoCacheImageLoader(activity), url, photoName, Mime.MIME_IMAGE.getMimeType());
    }

    private void onLongClickVideo() {
        // A cached file opens the share menu at once. Otherwise an http URL records the request in
        // mbShowVideoShareMenu and starts the download if needed, and the listener opens the menu
        // later. Any other URL without a cache does nothing.
        File file = mPagerAdapter.getVideoCacheFile();
        if (file == null) {
            String url = mPagerAdapter.getVideoUrl();
            if (url != null && url.startsWith("http")) {
                mbShowVideoShareMenu = true;
                if (!mPagerAdapter.videoImageView.isLoadingStarted())
                    mPagerAdapter.videoImageView.loadVideo();
            }
        } else {
            showVideoShareMenu(file, mPagerAdapter.getVideoUrl());
        }
    }

    private void showVideoShareMenu(final File file, final String url) {
        // Skipped unless resumed, since a download can finish after the user has left the screen.
        if (isResumed() == false)
            return;

        final String photoName = getFileNameByUrl(url);
        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video_share, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                // Entries follow R.array.menu_video_share: 0 saves the video after the storage
                // permission is granted and toasts on success; 1 shares the cached file with the
                // video MIME type.
                switch (which) {
                    case 0: {
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {

                            @Override
                            public void onGranted() {
                                ActionBarBaseActivity activity = getActionBarBaseActivity();
                                boolean b = ImageUtility.saveCacheVideo(activity, ImageUtility.getPhotoCacheImageLoader(activity), url, photoName);
                                if (b) {
                                    Toast.makeText(activity, getString(R.string.saved), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                    break;

                    case 1: {
                        ActionBarBaseActivity activity = getActionBarBaseActivity();
                        ImageUtility.shareCachePhoto(activity, ImageUtility.getPhotoCacheImageLoader(activity), url, photoName, Mime.MIME_VIDEO.getMimeType());
                    }
                    break;
                }
            }
        }).show(getFragmentManager(), "getVideoMenu");
    }

    /**
     * One-page adapter holding a single VideoImageView; initEventInfo makes a new adapter per
     * event, so the view always belongs to the event current at that time.
     */
    private class SamplePagerAdapter extends PagerAdapter {
        private VideoImageView videoImageView;

        public void destroy() {
            // Assumes instantiateItem has already created the view.
            videoImageView.setImageLoadingListener(null);
        }

        public File getVideoCacheFile() {
            return videoImageView.getVideoCacheFile();
        }

        public String getVideoUrl() {
            return videoImageView.getVideoUrl();
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            // Created once and handed back on later requests, so reloading never starts twice for
            // the same adapter.
            if (videoImageView == null) {
                VideoImageView imageView = createVideoImageView(container.getContext());
                videoImageView = imageView;
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            return videoImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final VideoImageView imageView = (VideoImageView) object;
            // Detaching the listener keeps a removed view from triggering playback or the menu.
            imageView.setImageLoadingListener(null);
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports the single view at page 0, matching getCount of 1.
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Tapping the view toggles the bars, and a long press starts the save/share flow. The play
     * handler depends on which form the media came in.
     */
    private VideoImageView createVideoImageView(Context context) {
        VideoImageView imageView = new VideoImageView(context);
        imageView.setImageLoadingListener(new VideoLoadingListener(imageView));
        imageView.setThumbnailOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideBar();
            }
        });
        imageView.setThumbnailOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickVideo();
                return true;
            }
        });

        // _attachments form: both strings are used as they are, and the play button passes the
        // video string straight to the player as a Uri, without the cache.
        if(mEventInfo._attachments != null && mEventInfo._attachments.has("photo") && mEventInfo._attachments.has("video")){
            String photo = Network.parseStringValue(mEventInfo._attachments, "photo", "");
            String video = Network.parseStringValue(mEventInfo._attachments, "video", "");
            imageView.setVideoURL(video, photo);
            imageView.setPlayHandlerOnClickListener(new VideoPlayerClickListener(video));
        } else {
            // _event form: the first element of each array is run through formatPhotoUrl. A
            // missing or empty array leaves that URL as "". The play button goes through the
            // cache.
            imageView.setPlayHandlerOnClickListener(new VideoPlayerClickListener(imageView));
            JSONArray photo = Network.parseJSONArrayValue(mEventInfo._event, "photo");
            JSONArray video = Network.parseJSONArrayValue(mEventInfo._event, "video");

            String photoUrl = "";
            String videoUrl = "";

            if(photo!= null && photo.length()>0){
                try {
                    photoUrl = photo.getString(0);
                    photoUrl = BabyUtility.formatPhotoUrl(photoUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(video!= null && video.length()>0){
                try {
                    videoUrl = video.getString(0);
                    videoUrl = BabyUtility.formatPhotoUrl(videoUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            imageView.setVideoURL(videoUrl, photoUrl);
        }


        return imageView;
    }

    /**
     * Handles load callbacks for one VideoImageView. Failure is treated like completion whenever a
     * cache file exists, so a failed load with a usable cache still plays or shares.
     */
    class VideoLoadingListener implements VideoImageView.IWebImageLoadingListener {
        private VideoImageView _videoImage;

        public VideoLoadingListener(VideoImageView videoImage) {
            _videoImage = videoImage;
        }

        @Override
        public void onLoadingStarted() {
            Log.d("Load Video:", "started");
        }

        @Override
        public void onLoadingFailed(FailReason failReason) {
            Log.d("Load Video:", "failed");
            // Callbacks can arrive after the fragment is detached; without an activity, no toast
            // is shown.
            if (getActivity() == null) 
                return;
            
            File file = _videoImage.getVideoCacheFile();
            if (file != null) {
                String url = _videoImage.getVideoUrl();
                // The flag is consumed here so one long press yields at most one menu; otherwise
                // the load was a play request.
                if (mbShowVideoShareMenu) {
                    mbShowVideoShareMenu = false;
                    showVideoShareMenu(file, url);
                } else {
                    playVideo(file, url);
                }
            } else {
                Toast.makeText(getActivity(), R.string.video_download_failure, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onLoadingComplete() {
            Log.d("Load Video:", "complete");

            File file = _videoImage.getVideoCacheFile();
            if (file != null) {
                String url = _videoImage.getVideoUrl();
                if (mbShowVideoShareMenu) {
                    mbShowVideoShareMenu = false;
                    showVideoShareMenu(file, url);
                } else {
                    playVideo(file, url);
                }
            }
        }

        private void playVideo(File file, String url) {
            // Prefers the temp copy from saveCachePhotoToTempFile and falls back to the cache file
            // when that returns null.
            String photoName = getFileNameByUrl(url);
            if (getActivity() == null) 
                return;
            
            File tmpFile = ImageUtility.saveCachePhotoToTempFile(getActivity(), ImageUtility.getPhotoCacheImageLoader(getActivity()), url, photoName);
            if (tmpFile != null) {
                file = tmpFile;
            }

            FileUtils.playVideo(getActivity(), file);
        }

        @Override
        public void onLoadingCancelled() {
            Log.d("Load Video:", "cancelled");
            // Cancelling drops a pending share request, so the next completed load plays instead.
            if (mbShowVideoShareMenu)
                mbShowVideoShareMenu = false;
        }

        @Override
        public void onLoadingProgressListener(int current, int total) {
            Log.d("Load Video:", String.format("progress %d / %d", current, total));
        }

    }

    /**
     * With a path, the path is played directly as a Uri; with a view, the video plays from the
     * cache or its download starts.
     */
    class VideoPlayerClickListener implements View.OnClickListener {
        private VideoImageView _videoImage;
        private String _videoPath;
        
        public VideoPlayerClickListener(VideoImageView videoImage) {
            this._videoImage = videoImage;
            this._videoPath = null;
        }
        
        public VideoPlayerClickListener(String videoPath){
            this._videoImage = null;
            this._videoPath = videoPath;
        }

        @Override
        public void onClick(View v) {
            if(_videoPath != null){
                FileUtils.playVideo(getActivity(), Uri.parse(_videoPath));
            } else {
                File file = _videoImage.getVideoCacheFile();
                if (file != null) {
                    String url = _videoImage.getVideoUrl();
                    String photoName = getFileNameByUrl(url);
                    File tmpFile = ImageUtility.saveCachePhotoToTempFile(getActivity(), ImageUtility.getPhotoCacheImageLoader(getActivity()), url, photoName);
                    if (tmpFile != null) {
                        file = tmpFile;
                    }
                    FileUtils.playVideo(getActivity(), file);
                } else {
                    // Clearing the flag makes the listener play, not show the menu, when the
                    // download finishes.
                    mbShowVideoShareMenu = false;
                    _videoImage.loadVideo();
                }
            }
        }
    }
}
