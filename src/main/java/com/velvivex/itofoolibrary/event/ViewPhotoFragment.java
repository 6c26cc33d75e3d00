/*
 * Shows one baby event's photos and videos full screen in a pager, and lets the user overscroll
 * past either end into neighbouring media. Each load flattens the event's JSON into two lists of
 * objects keyed "src", remote entries first and local ones after, then builds a fresh pager; the
 * adapter, the share button and the long-press menus all index that combined order through
 * mPhotoIndex. Edge overscrolls step between entries of an activity-style event, then to the
 * previous or next event with media. Like and comment counts come from the PhotoCommentData
 * singleton, which this fragment shares with the comment screens it opens.
 */
package com.velvivex.itofoolibrary.event;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.EditPhotoActivity;
import com.velvivex.itofoolibrary.EditVideoActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.CatchExpViewPager;
import com.velvivex.itofoolibrary.common.PageIndicator;
import com.velvivex.itofoolibrary.common.VideoImageView;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.PhotoCommentData;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photoview.PhotoView;
import com.velvivex.itofoolibrary.photoview.PhotoViewAttacher;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.video.FileUtils;
import com.velvivex.itofoolibrary.video.VideoCapture;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State travels in the fragment's argument Bundle under the ARG_KEY constants. onCreate reads it,
 * and onPause and onSaveInstanceState write the current event and page back, so a recreated
 * fragment reopens on the event and page last shown rather than the ones it was launched with.
 */
public class ViewPhotoFragment extends ZFragment {
    /**
     * Bundle keys shared by the static builders, copyBundleArgs and the lifecycle methods. The
     * comment screens pushed from here also receive their baby id and event under the babyid and
     * event_info keys.
     */
    private static final String ARG_KEY_ACTIVITY_KEY = "activityKey";
    private static final String ARG_KEY_BABYID = "babyid";
    private static final String ARG_KEY_EVENT_INFO = "event_info";
    private static final String ARG_KEY_IS_SEARCH_RESULT = "isSearchResult";
    private static final String ARG_KEY_PHOTOINDEX = "photoIndex";

    private LinearLayout mLayout;
    private ViewPager mViewPager;
    private PageIndicator mPageIndicator;
    private TextView mTextView;
    private ImageButton mAllPhotos;
    private ImageButton mSharePhoto;
    private LinearLayout mLLBottom;
    /**
     * When set, the next finished or failed photo load that has a cache file opens the photo share
     * menu and clears the flag, so the menu appears once per request.
     */
    private boolean mbShowPhotoShareMenu;
    /**
     * Set when a long-pressed remote video is not cached yet. VideoLoadingListener then opens the
     * video share menu instead of playing once the download ends, and clears the flag.
     */
    private boolean mbShowVideoShareMenu;
    /**
     * Set by the share button when the current remote video has no cache file yet. After the
     * download, the loading listener clears it and calls onSharePhotoUrl again. It is checked
     * before mbShowVideoShareMenu, so a pending share wins over a pending menu.
     */
    private boolean mDownloadAndShareVideo = false;

    /**
     * Remote media as {"src": url} objects; video entries also carry "thumb" and "duration", and
     * report attachments are stored as the event's own JSON objects. These fill pager positions 0
     * to size-1.
     */
    private ArrayList<JSONObject> mURLphotos;
    /**
     * Local attachments in the same shape, placed after the remote ones. Pager position p maps
     * here as mLocalPhotos.get(p - mURLphotos.size()); for example, with 3 remote items, position
     * 4 is local item 1.
     */
    private ArrayList<JSONObject> mLocalPhotos;
    /**
     * Value of the "action" field (activities) or the "item" field (courses and learning zones)
     * naming the entry of an activity-style event that is shown. Null or empty selects the first
     * entry and disables stepping between entries.
     */
    private String mActivityKey;
    EventInformation mEventInfo;
    /**
     * Position of the shown page in the combined remote-then-local list. The page listener updates
     * it, and sharing, long-press, the all-photos screen and saved state all read it.
     */
    int mPhotoIndex;
    private int mBabyId;
    /**
     * Enables or disables the Edit button. It is forced false for search results and for
     * activity-style events, and recomputed from EventOperation for photo and video events on
     * every reload.
     */
    private boolean mEventEditable;
    /**
     * Exists only when onCreate saw a non-zero baby id and event id; onDestroy releases it.
     * scrollEvent enumerates it to find neighbouring events, and does nothing while it is null.
     */
    private EventList mEventList;
    /**
     * Set after a result from the all-photos screen arrives. From then on, edge scrolling walks
     * events loaded from local storage through scrollLocalPhoto instead of mEventList.
     */
    private boolean isScrollLocalPhoto;

    private EventListChangeListener mEventListChangeListener;
    /**
     * Recreated with every pager in initphotos. The event state listener calls
     * notifyDataSetChanged on it after a reload.
     */
    private SamplePagerAdapter mPagerAdapter;

    /**
     * The pager's own edge-glow effects, read by reflection in initViewPageEdge. If one is still
     * unfinished when the scroll state changes, the user has pulled past that end.
     */
    EdgeEffect mLeftEdge;
    EdgeEffect mRightEdge;

    /**
     * The Bundle becomes the fragment's arguments, so it should come from createArguments or
     * saveBundleArgs.
     */
    public static ViewPhotoFragment newInstance(Bundle args) {
        ViewPhotoFragment detailFragment = new ViewPhotoFragment();
        detailFragment.setArguments(args);
        return detailFragment;
    }

    /**
     * Uses request code 1001, which onActivityResult does not match, so any result goes to the
     * superclass. onClickEdit finishes the activity right after this call.
     */
    protected void startEditPhotoActivity(int babyid, EventInformation event, GregorianCalendar queryDate) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), EditPhotoActivity.class);
        Bundle args = EditPhotoFragment.createArguments(babyid, event, queryDate);
        intent.putExtra("args", args);
        startActivityForResult(intent, 1001);
    }

    /**
     * Delegates to the application's strategy object; the baby title set in onViewCreated invokes
     * it on click.
     */
    protected void startBabyProfileActivity(int babyid) {
        BaseApplication.sharedApplication().getStrategy().showBabyProfile(getActivity(), babyid);
    }

    /**
     * Always starts on page 0 and stores no activity key, so an activity-style event opens on its
     * first entry.
     */
    public static Bundle createArguments(int babyid, EventInformation event) {
        Bundle bundle = new Bundle();
        saveBundleArgs(bundle, babyid, event, 0);
        return bundle;
    }

    /**
     * Search results open with editing, the all-photos button and edge navigation disabled; those
     * checks read this flag back through isSearchResult.
     */
    public static Bundle createArguments(int babyid, EventInformation event, boolean isSearchResult) {
        Bundle bundle = new Bundle();
        saveBundleArgs(bundle, babyid, event, 0);
        bundle.putBoolean(ARG_KEY_IS_SEARCH_RESULT, isSearchResult);
        return bundle;
    }

    /**
     * Leaves any activity key already in args untouched, so onPause can call it on the live
     * arguments without losing the key.
     */
    public static void saveBundleArgs(Bundle args, int babyid, EventInformation event, int photoIndex) {
        args.putInt(ARG_KEY_BABYID, babyid);
        args.putParcelable(ARG_KEY_EVENT_INFO, event);
        args.putInt(ARG_KEY_PHOTOINDEX, photoIndex);
    }

    /**
     * Used by onSaveInstanceState. A null key is written as null, and copyBundleArgs then skips it
     * when restoring.
     */
    public static void saveBundleArgs(Bundle args, int babyid, EventInformation event, String key, int photoIndex) {
        args.putInt(ARG_KEY_BABYID, babyid);
        args.putParcelable(ARG_KEY_EVENT_INFO, event);
        args.putInt(ARG_KEY_PHOTOINDEX, photoIndex);
        args.putString(ARG_KEY_ACTIVITY_KEY, key);
    }

    /**
     * Same as the four-argument form, plus the search flag that turns off editing and edge
     * navigation.
     */
    public static void saveBundleArgs(Bundle args, int babyid, EventInformation event, int photoIndex, boolean isSearchResult) {
        args.putInt(ARG_KEY_BABYID, babyid);
        args.putParcelable(ARG_KEY_EVENT_INFO, event);
        args.putInt(ARG_KEY_PHOTOINDEX, photoIndex);
        args.putBoolean(ARG_KEY_IS_SEARCH_RESULT, isSearchResult);
    }

    /**
     * Stores no photo index, so onCreate falls back to its getInt default of 0.
     */
    public static Bundle createArguments(int babyid, EventInformation event, String key, boolean isSearchResult) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_KEY_BABYID, babyid);
        bundle.putParcelable(ARG_KEY_EVENT_INFO, event);
        bundle.putString(ARG_KEY_ACTIVITY_KEY, key);
        bundle.putBoolean(ARG_KEY_IS_SEARCH_RESULT, isSearchResult);
        return bundle;
    }

    /**
     * Sets a class loader first so that a Bundle restored by the system can unmarshal the
     * EventInformation parcelable. The activity key is copied only when present, so a null saved
     * key leaves any key already in the target.
     */
    public static void copyBundleArgs(Bundle from, Bundle to) {
        if (from.getClassLoader() == null)
            from.setClassLoader(EventInformation.class.getClassLoader());

        to.putInt(ARG_KEY_BABYID, from.getInt(ARG_KEY_BABYID));
        to.putParcelable(ARG_KEY_EVENT_INFO, from.getParcelable(ARG_KEY_EVENT_INFO));
        to.putInt(ARG_KEY_PHOTOINDEX, from.getInt(ARG_KEY_PHOTOINDEX));

        String key = from.getString(ARG_KEY_ACTIVITY_KEY);
        if (key != null)
            to.putString(ARG_KEY_ACTIVITY_KEY, key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state overwrites the launch arguments, so after recreation the event and page that
        // were current are read below. This expects getArguments() to be non-null whenever there
        // is saved state.
        if (savedInstanceState != null)
            copyBundleArgs(savedInstanceState, getArguments());

        Bundle bundle = getArguments();
        if (bundle != null) {
            mBabyId = bundle.getInt(ARG_KEY_BABYID);
            mEventInfo = (EventInformation) bundle.getParcelable(ARG_KEY_EVENT_INFO);
            // Publishes the event to the shared comment store, so the comment screens and
            // queryComment work on the same event.
            PhotoCommentData.getInstance().mEventInfo = mEventInfo;
            // With a zero baby id or event id no list is created, so scrollEvent returns without
            // doing anything for such events.
            if (mBabyId != 0 && mEventInfo != null && mEventInfo._eventId != 0) {
                mEventList = BabyEvent.sInstance.createEventList(mBabyId);
            }
            mPhotoIndex = bundle.getInt(ARG_KEY_PHOTOINDEX, 0);
            // Editability rule: never for search results or activity-style events, otherwise as
            // EventOperation decides. resetEventInfo repeats this same rule.
            if (isSearchResult()) {
                mEventEditable = false;
            } else if (isActivityEvent()) {
                mEventEditable = false;
            } else {
                mEventEditable = EventOperation.canEditable(mEventInfo);
            }
            mActivityKey = bundle.getString(ARG_KEY_ACTIVITY_KEY);
        }
        // Created here, before onViewCreated, because the init methods clear and refill them in
        // place, and the adapter reads them live.
        mURLphotos = new ArrayList<JSONObject>();
        mLocalPhotos = new ArrayList<JSONObject>();
    }

    /**
     * Releases the event list created in onCreate and clears the shared comment store that this
     * fragment and the comment screens use.
     */
    @Override
    public void onDestroy() {
        if (mEventList != null) {
            BabyEvent.sInstance.destroyEventList(mBabyId);
            mEventList = null;
        }
        PhotoCommentData.getInstance().clear();
        super.onDestroy();
    }

    private boolean isSearchResult() {
        return getArguments().getBoolean(ARG_KEY_IS_SEARCH_RESULT);
    }

    /**
     * Activity, course and learning-zone events keep media per entry, inside "activities" or
     * "items", so they share this check and the key-based paths below. Returns false when no event
     * is set.
     */
    private boolean isActivityEvent() {
        if (mEventInfo != null)
            return (mEventInfo._type == ItofooProtocol.BabyEvent.ACTIVITY.getEvent() ||
                    mEventInfo._type == ItofooProtocol.BabyEvent.COURSE.getEvent() ||
                    mEventInfo._type == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent());
        return false;
    }

    private boolean isReportEvent() {
        return mEventInfo != null && mEventInfo._type == ItofooProtocol.BabyEvent.REPORT.getEvent();
    }

    private boolean isVideoEvent() {
        return mEventInfo != null && mEventInfo._type == ItofooProtocol.BabyEvent.VIDEO.getEvent();
    }

    /**
     * Returns 0 when no event is set, so a like click then targets event id 0.
     */
    private int getEventId() {
        return mEventInfo != null ? mEventInfo._eventId : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the index of the current page and the current event, which edge navigation may
        // have changed, together with the current activity key.
        saveBundleArgs(outState, mBabyId, mEventInfo, mActivityKey, mPhotoIndex);
    }

    /**
     * Keeps the arguments in step with the current event and page, which edge navigation may have
     * changed since launch.
     */
    @Override
    public void onPause() {
        super.onPause();
        Bundle bundle = getArguments();
        saveBundleArgs(bundle, mBabyId, mEventInfo, mPhotoIndex);
    }

    /**
     * Unregisters the listener added in onViewCreated and shows the action bar again if
     * showHideBar hid it, because the host activity outlives this view.
     */
    @Override
    public void onDestroyView() {
        BabyEvent.sInstance.delDelegate(mEventListChangeListener);
        mEventListChangeListener = null;
        ActionBar actionBar = getActivity().getActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.event_viewphoto, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 1024 = SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        view.setSystemUiVisibility(1024);
        // The listener is registered before any pager exists, but it only reacts to changes of the
        // shown event, and by then initphotos has set mPagerAdapter.
        mEventListChangeListener = new EventListChangeListener();
        BabyEvent.sInstance.addDelegate(mEventListChangeListener);

        super.onViewCreated(view, savedInstanceState);
        super.setCustomTitle(R.string.main_entry_photo);
        super.setBackButton();

        isActivityEvent();
        // With a known baby, the title shows that baby and opens its profile on click; otherwise
        // the generic photo title from above stays.
        if (mBabyId != 0) {
            BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
            if (baby != null) {
                super.setCustomTitle(baby.getTitle(getActivity()),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startBabyProfileActivity(mBabyId);
                            }
                        });
            }
        }
        mLayout = (LinearLayout) view.findViewById(R.id.viewphoto_layout);

        mPageIndicator = (PageIndicator) view.findViewById(R.id.photo_indicator);
        // Bound here and not on the pager, because initphotos replaces the pager on every reload
        // while the indicator stays.
        mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                mPhotoIndex = arg0;
            }

            @Override
            public void onPageScrolled(int position, float arg1, int arg2) {
                Log.i("view photo", "onPageScrolled " + position);
                onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Edge navigation is off for search results. Right after a drag, an edge effect
                // that has not finished shows the user pulled past that end. The left edge is
                // checked first, so at most one direction fires per state change.
                if (!isSearchResult()) {
                    Log.i("view photo", "onPageScrollStateChanged " + state);
                    if (mLeftEdge != null && !mLeftEdge.isFinished()) {
                        onLeftEdgeScrolled();
                    } else if (mRightEdge != null && !mRightEdge.isFinished()) {
                        onRightEdgeScrolled();
                    }
                }
            }
        });

        mTextView = (TextView) view.findViewById(R.id.textView_photocontent);
        mTextView.setTextSize(18);
        mTextView.setTextColor(getResources().getColor(R.color.white));
        mTextView.setShadowLayer(2, 2, 2, R.color.black);
        mTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        mAllPhotos = (ImageButton) view.findViewById(R.id.allPhotos);
        mAllPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAllPhotos();
            }
        });
        // Search results have no all-photos grid to open; showHideBar keeps this rule when it
        // shows the bar again.
        if (isSearchResult()) {
            mAllPhotos.setVisibility(View.INVISIBLE);
        } else {
            mAllPhotos.setVisibility(View.VISIBLE);
        }

        mSharePhoto = (ImageButton) view.findViewById(R.id.sharePhoto);
        mSharePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSharePhoto();
            }
        });
        mLLBottom = (LinearLayout) view.findViewById(R.id.ll_bottom);

        ll_detail = (LinearLayout) view.findViewById(R.id.ll_detail);
        // Opens the comment detail screen for the current event; the fragment passes itself along
        // with the arguments.
        ll_detail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putInt(ARG_KEY_BABYID, mBabyId);
                args.putParcelable(ARG_KEY_EVENT_INFO, mEventInfo);
                pushZFragment(PhotoCommentDetailFragment.newInstance(args, ViewPhotoFragment.this));
            }
        });

        rl_comment = (RelativeLayout) view.findViewById(R.id.rl_comment);
        tv_thumbs_up = (TextView) view.findViewById(R.id.tv_thumbs_up);
        tv_thumbs_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No request is sent offline. Outside the guardian-care app, an expired community
                // authorisation shows the auth dialog instead.
                boolean has_network = Network.isNetworkConnected();
                if (!has_network) {
                    Toast.makeText(getContext(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                    AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                    return;
                }
                // The button's tag holds the current user's like comment id, set by
                // initCommentData or the add and delete callbacks. A missing tag or 0 means not
                // liked, so the click adds a like; otherwise it deletes that like by id.
                Object obj = tv_thumbs_up.getTag();
                int commentid = 0;
                if (obj != null) {
                    commentid = (Integer) obj;
                }
                if (commentid == 0) {
                    int eventid = getEventId();
                    String action = "comment/like";
                    addThumbsUp(eventid, action);
                } else {
                    int eventid = getEventId();
                    String action = "comment/like";
                    deleteThumbsUp(eventid, commentid, action);
                }
            }
        });


        tv_comment = (TextView) view.findViewById(R.id.tv_comment);
        tv_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same authorisation gate as the like button. No network check is made here,
                // because the comment screen is opened instead of sending a request.
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                    AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                    return;
                }

                Bundle args = new Bundle();
                args.putInt(ARG_KEY_BABYID, mBabyId);
                args.putParcelable(ARG_KEY_EVENT_INFO, mEventInfo);
                pushZFragment(PhotoCommentFragment.newInstance(args, ViewPhotoFragment.this));
            }
        });
        tv_thumbs_up_count = (TextView) view.findViewById(R.id.tv_thumbs_up_count);
        tv_comment_count = (TextView) view.findViewById(R.id.tv_comment_count);
        // The comment button and its count are hidden here, and the code below never shows them
        // again; only the like button and its count stay visible in the bar.
        tv_comment.setVisibility(View.GONE);
        tv_comment_count.setVisibility(View.GONE);

        // Events whose _tag is -2 hide the comment bar. Without an event, no pager is built at all
        // and the screen stays empty.
        if (mEventInfo != null) {
            if (mEventInfo._tag == -2) {
                rl_comment.setVisibility(View.GONE);
            }
            initphotos(false, false, false);
        }
    }

    /**
     * Views of the bottom like and comment bar, looked up in onViewCreated and updated by
     * initCommentData and the like callbacks.
     */
    private LinearLayout ll_detail;
    private RelativeLayout rl_comment;
    private TextView tv_thumbs_up;
    private TextView tv_comment;
    private TextView tv_thumbs_up_count;
    private TextView tv_comment_count;

    /**
     * Fills the lists for plain photo events. "photo" in the event JSON is an array of URL
     * strings, each wrapped as {"src": url}. Local attachment paths follow in mLocalPhotos, and
     * the event's "content" becomes the caption. The Edit button opens the photo editor.
     */
    private void initPhotoEventData() {
        if (mEventInfo == null)
            return;
        super.setRightTextButton(R.string.edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEdit();
            }
        });

        if (mEventEditable)
            enableRightTextButton(true);
        else
            enableRightTextButton(false);

        // Both lists are cleared first because initphotos calls this again on every reload of the
        // same or a different event.
        mURLphotos.clear();
        JSONArray photoArray = Network.parseJSONArrayValue(mEventInfo._event, "photo");
        if (photoArray != null && photoArray.length() > 0) {
            for (int i = 0; i < photoArray.length(); ++i) {
                try {
                    mURLphotos.add(new JSONObject().put("src", photoArray.optString(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        mLocalPhotos.clear();
        ArrayList<String> localpaths = mEventInfo.getAttachments();
        if (localpaths != null && localpaths.size() > 0) {
            for (String path : localpaths) {
                try {
                    mLocalPhotos.add(new JSONObject().put("src", path));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String content = Network.parseStringValue(mEventInfo._event, "content", "");
        mTextView.setText(content);
    }

    /**
     * Shows one entry of an activity-style event. The "detail" of that entry is the caption. Each
     * "media" element goes to the local list when it has "medialocalpath", otherwise to the remote
     * list when it has "mediaurl", and elements with neither are skipped. No Edit button is
     * installed for these events.
     */
    private void initActivityData() {
        if (mEventInfo == null)
            return;
        super.resetCustomTitle();
        restoreBarRight();

        mURLphotos.clear();
        mLocalPhotos.clear();

        String activity = "activities";
        String action = "action";

        // Courses and learning zones keep their entries in "items" keyed by "item"; activities use
        // "activities" keyed by "action". The same switch appears in isEventHasPhoto and in both
        // scroll methods.
        if (mEventInfo._type == ItofooProtocol.BabyEvent.COURSE.getEvent() ||
                mEventInfo._type == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent()) {
            activity = "items";
            action = "item";
        }

        if (mEventInfo._event.has(activity)) {
            JSONArray array = Network.parseJSONArrayValue(mEventInfo._event, activity);

            if (array != null) {
                try {
                    JSONObject object = null;

                    // With a key, the loop keeps the last entry whose key field matches; without
                    // one, the first entry is used. An entry lacking the key field throws
                    // JSONException, which ends parsing with only the media added so far.
                    if (mActivityKey != null && !mActivityKey.isEmpty()) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            if (item.getString(action) != null &&
                                    mActivityKey.compareTo(item.getString(action)) == 0) {
                                object = item;
                            }
                        }
                    } else {
                        if (array.length() > 0)
                            object = array.getJSONObject(0);
                    }

                    // When no entry matches, both lists stay empty and the caption keeps its
                    // previous text.
                    if (object == null) {
                        return;
                    }

                    String detail = Network.parseStringValue(object, "detail", null);

                    mTextView.setText(detail);

                    JSONArray media = Network.parseJSONArrayValue(object, "media");
                    if (media != null && media.length() > 0) {
                        for (int i = 0; i < media.length(); ++i) {
                            JSONObject mediaObject = media.getJSONObject(i);
                            boolean hasMedialocalpath = mediaObject.has("medialocalpath");
                            if (hasMedialocalpath) {
                                mLocalPhotos.add(new JSONObject().put("src", mediaObject.getString("medialocalpath")));
                            } else {
                                if (mediaObject.has("mediaurl"))
                                    mURLphotos.add(new JSONObject().put("src", mediaObject.getString("mediaurl")));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Report attachments are JSON objects. Any object with "src" is kept whole, with or without
     * "thumb", so a video attachment keeps its thumbnail for the adapter. Local paths follow as
     * {"src": path}, and "content" becomes the caption. No Edit button is installed.
     */
    private void initReportData() {
        if (mEventInfo == null)
            return;
        super.resetCustomTitle();
        restoreBarRight();

        mURLphotos.clear();
        JSONArray attachmentsArray = Network.parseJSONArrayValue(mEventInfo._event, "attachments");
        if (attachmentsArray != null && attachmentsArray.length() > 0) {
            for (int i = 0; i < attachmentsArray.length(); ++i) {
                JSONObject attachemnts = attachmentsArray.optJSONObject(i);
                if (attachemnts != null && attachemnts.has("src")) {
                    if (!attachemnts.has("thumb")) {
                        mURLphotos.add(attachemnts);
                    } else {
                        mURLphotos.add(attachemnts);
                    }
                }
            }
        }
        mLocalPhotos.clear();
        ArrayList<String> localpaths = mEventInfo.getAttachments();
        if (localpaths != null) {
            for (String path : localpaths) {
                try {
                    mLocalPhotos.add(new JSONObject().put("src", path));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String content = Network.parseStringValue(mEventInfo._event, "content", "");
        mTextView.setText(content);
    }

    /**
     * A video event adds at most one remote page: the first "video" URL, with the first "photo"
     * URL as its thumbnail and the event's "duration" (default 0). It is added only when both
     * arrays are non-empty. The local page likewise needs both "photo" and "video" paths in
     * _attachments.
     */
    private void initVideoEventData() {
        if (mEventInfo == null)
            return;

        super.setRightTextButton(R.string.edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventInfo == null)
                    return;

                // Opens the video editor with the current event and then finishes the host
                // activity, so the viewer is not returned to.
                Intent intent = new Intent();
                intent.setClass(getActivity(), EditVideoActivity.class);
                Bundle args = EditVideoFragment.createArguments(mBabyId, mEventInfo, null);
                intent.putExtra("args", args);

                startActivity(intent);

                getActivity().finish();
            }
        });

        if (mEventEditable)
            enableRightTextButton(true);
        else
            enableRightTextButton(false);

        mURLphotos.clear();
        JSONArray videoArray = Network.parseJSONArrayValue(mEventInfo._event, "video");
        JSONArray thumbArray = Network.parseJSONArrayValue(mEventInfo._event, "photo");

        if (videoArray != null && videoArray.length() > 0 && thumbArray != null && thumbArray.length() > 0) {
            String videoUrl = videoArray.optString(0);
            String thumbUrl = thumbArray.optString(0);
            int duration = Network.parseIntValue(mEventInfo._event, "duration", 0);
            try {
                JSONObject object = new JSONObject();
                object.put("src", videoUrl);
                object.put("thumb", thumbUrl);
                object.put("duration", duration);
                mURLphotos.add(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Local
        mLocalPhotos.clear();

        if (mEventInfo._attachments != null) {
            JSONObject attachment = mEventInfo._attachments;
            if (attachment.has("photo") && attachment.has("video")) {
                String thumbPath = attachment.optString("photo");
                String videoPath = attachment.optString("video");
                int duration = Network.parseIntValue(mEventInfo._event, "duration", 0);
                try {
                    JSONObject object = new JSONObject();
                    object.put("src", videoPath);
                    object.put("thumb", thumbPath);
                    object.put("duration", duration);
                    mLocalPhotos.add(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        String content = Network.parseStringValue(mEventInfo._event, "content", "");
        mTextView.setText(content);
    }

    /**
     * Refreshes the like and comment bar from the shared comment store. It is skipped when the
     * fragment is detached, because it reads resources. The bar is shown only for photo events
     * whose _tag is not -2.
     */
    private void initCommentData() {
        if (isAdded()) {
            if (mEventInfo._type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
                if (mEventInfo._tag != -2) {
                    rl_comment.setVisibility(View.VISIBLE);
                } else {
                    rl_comment.setVisibility(View.GONE);
                }
            } else {
                rl_comment.setVisibility(View.GONE);
            }
            JSONObject result = PhotoCommentData.getInstance().mCommentData;
            JSONArray likes = null;
            JSONArray contents = null;
            if (result != null) {
                likes = result.optJSONArray("likes");
                contents = result.optJSONArray("contents");
            }
            // Example: likes [{userid:7, commentid:31}, {userid:9, commentid:40}] with current
            // user 9 shows count 2, the selected icon and tag 40. For user 5 it shows count 2, the
            // plain icon and tag 0. An empty or missing list shows no count and tag 0.
            if (likes != null && likes.length() > 0) {
                final int userid = Network.getInstance().getUserId();

                if (tv_thumbs_up != null) {
                    tv_thumbs_up_count.setText("" + likes.length());
                    JSONObject like = null;

                    // `like` is reset after each mismatch, so it is non-null after the loop only
                    // when the current user's like was found.
                    for (int i = 0; i < likes.length(); ++i) {
                        like = likes.optJSONObject(i);
                        if (like.optInt("userid") == userid) {
                            break;
                        }
                        like = null;
                    }
                    if (like != null) {
                        tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_like_selected), null, null, null);
                        final int commentid = like.optInt("commentid");
                        tv_thumbs_up.setTag(Integer.valueOf(commentid));
                    } else {
                        tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_like), null, null, null);
                        tv_thumbs_up.setTag(Integer.valueOf(0));
                    }
                }
            } else {
                if (tv_thumbs_up != null) {
                    tv_thumbs_up_count.setText("");
                    tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_like), null, null, null);
                    tv_thumbs_up.setTag(Integer.valueOf(0));
                }
            }

            if (contents != null && contents.length() > 0) {
                if (tv_comment_count != null) {
                    tv_comment_count.setText("" + contents.length());
                }
            } else {
                if (tv_comment_count != null) {
                    tv_comment_count.setText("");
                }
            }
        }

    }

    /**
     * Reloads everything for mEventInfo: the comment bar, a new comment query, both media lists
     * for the event type, and a brand-new pager. tolast picks the landing page after an edge move:
     * bForward true lands on the last page, false on the first. Edge callers pass !forward, so
     * going back lands on the neighbour's last page. mEventInfo must be non-null and the view must
     * exist.
     */
    private void initphotos(boolean tolast, boolean bForward, boolean bFromUpdate) {
        // Cached comment data is shown immediately; otherwise only the bar's visibility is set
        // until queryComment answers.
        if (PhotoCommentData.getInstance().mCommentData != null) {
            initCommentData();
        } else {
            if (mEventInfo._type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
                if (mEventInfo._tag != -2) {
                    rl_comment.setVisibility(View.VISIBLE);
                } else {
                    rl_comment.setVisibility(View.GONE);
                }
            } else {
                rl_comment.setVisibility(View.GONE);
            }
        }
        if (mEventInfo != null) {
            queryComment(mEventInfo._eventId);
        }

        if (isActivityEvent()) {
            initActivityData();
        } else if (isReportEvent()) {
            initReportData();
        } else if (isVideoEvent()) {
            // Recomputed because edge scrolling can switch to a different photo or video event.
            // The search-result override below still wins.
            mEventEditable = EventOperation.canEditable(mEventInfo);
            initVideoEventData();
        } else {
            mEventEditable = EventOperation.canEditable(mEventInfo);
            initPhotoEventData();
        }

        if (isSearchResult())
            mEventEditable = false;

        // The old pager is thrown away instead of being given new data. This drops its edge
        // effects, which is why initViewPageEdge rereads them for the new instance.
        if (mViewPager != null) {
            mViewPager.removeAllViews();
            mLayout.removeView(mViewPager);
            mViewPager = null;
        }
        mViewPager = new CatchExpViewPager(getView().getContext());

        int totalCount = mURLphotos.size() + mLocalPhotos.size();

        // Example: 3 remote and 2 local items give 5 pages, and a restored index of 5 or more
        // resets to 0. With tolast, bForward picks 4 or 0. An event with no media gives -1 when
        // bForward is set.
        if (mPhotoIndex >= totalCount) mPhotoIndex = 0;
        if (tolast) {
            if (bForward) {
                mPhotoIndex = totalCount - 1;
            } else {
                mPhotoIndex = 0;
            }
        }
        mPagerAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mViewPager.setLayoutParams(lp);
        mViewPager.setBackgroundColor(getResources().getColor(R.color.black));
        mLayout.addView(mViewPager);
        // Attaching the indicator routes the pager's page changes to the listener set in
        // onViewCreated, starting at mPhotoIndex.
        mPageIndicator.setViewPager(mViewPager, mPhotoIndex);

        if (mURLphotos.size() + mLocalPhotos.size() > 0) {
            mPageIndicator.setVisibility(View.VISIBLE);
            mPageIndicator.setPageColor(getResources().getColor(R.color.lightgray));
            mPageIndicator.setFillColor(getResources().getColor(R.color.actionbar_bg));
            mPageIndicator.setRadius(12);
        }
        if (tolast || bFromUpdate) {
            mPageIndicator.requestLayout();
        }
        initViewPageEdge();
    }

    // Reads the pager's private edge effects so overscrolling past either end can be detected
    private void initViewPageEdge() {
        try {
            Field lim = null;
            Field rim = null;

            // Reads private fields of the androidx ViewPager class, so it depends on their names.
            // If a lookup fails, the exception is only logged and mLeftEdge and mRightEdge keep
            // their previous values.
            lim = ViewPager.class.getDeclaredField("mLeftEdge");
            rim = ViewPager.class.getDeclaredField("mRightEdge");
            if (lim != null && rim != null) {
                lim.setAccessible(true);
                rim.setAccessible(true);

                mLeftEdge = (EdgeEffect) lim.get(mViewPager);
                mRightEdge = (EdgeEffect) rim.get(mViewPager);
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether an event can be an edge-scroll target. Photo events always qualify.
     * Activity-style events need an entry with non-empty "media". Reports need an attachment with
     * "src" and no "thumb". Videos need a non-empty "video" string. A JSONException while reading
     * entries counts as no media.
     */
    private boolean isEventHasPhoto(EventInformation e) {
        if (e._type == ItofooProtocol.BabyEvent.PHOTO.getEvent())
            return true;

        if (e._type == ItofooProtocol.BabyEvent.ACTIVITY.getEvent() ||
                e._type == ItofooProtocol.BabyEvent.COURSE.getEvent() ||
                e._type == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent()) {

            String activity = "activities";

            if (e._type == ItofooProtocol.BabyEvent.COURSE.getEvent() ||
                    e._type == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent())
                activity = "items";

            JSONArray array = Network.parseJSONArrayValue(e._event, activity);

            if (array != null) {
                try {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        JSONArray media = Network.parseJSONArrayValue(item, "media");
                        if (media == null || media.length() <= 0)
                            continue;
                        return true;
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (e._type == ItofooProtocol.BabyEvent.REPORT.getEvent()) {
            JSONArray attachmentsArray = Network.parseJSONArrayValue(e._event, "attachments");
            if (attachmentsArray != null && attachmentsArray.length() > 0) {
                for (int i = 0; i < attachmentsArray.length(); ++i) {
                    JSONObject attachemnts = attachmentsArray.optJSONObject(i);
                    if (attachemnts != null && attachemnts.has("src")) {
                        if (!attachemnts.has("thumb")) {
                            return true;
                        }
                    }
                }
            }
        }

        if (e._type == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
            String videoURL = Network.parseStringValue(e._event, "video", "");
            if (!TextUtils.isEmpty(videoURL))
                return true;
        }

        return false;
    }

    /**
     * Steps between entries of the current activity-style event before leaving it. Walking entries
     * in order, activeKeys[0] keeps the last entry with media before the one matching
     * mActivityKey. Going backward switches to it; going forward switches to the first later entry
     * with media. Example: A(media), B(current), C(no media), D(media) goes back to A and forward
     * to D. Returns false with no such entry, or when no key is set.
     */
    private boolean scrollInActivityEvent(boolean forward) {
        if (mEventInfo._type == ItofooProtocol.BabyEvent.ACTIVITY.getEvent() ||
                mEventInfo._type == ItofooProtocol.BabyEvent.COURSE.getEvent() ||
                mEventInfo._type == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent()) {

            String activity = "activities";
            String action = "action";

            if (mEventInfo._type == ItofooProtocol.BabyEvent.COURSE.getEvent() ||
                    mEventInfo._type == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent()) {
                activity = "items";
                action = "item";
            }

            JSONArray array = Network.parseJSONArrayValue(mEventInfo._event, activity);

            if (array != null) {
                Log.i("view photo", "scrollInActivityEvent " + array.length());

                String activeKeys[] = {null, null, null};

                try {
                    if (mActivityKey != null && !mActivityKey.isEmpty()) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            String key = item.getString(action);

                            if (key != null) {
                                // The current entry is found by key alone, and it needs no media
                                // of its own to be matched.
                                if (mActivityKey.compareTo(item.getString(action)) == 0) {
                                    activeKeys[1] = key;

                                    // Backward can stop here, at the match, because every earlier
                                    // candidate has already been seen.
                                    if (!forward) {
                                        if (activeKeys[0] != null) {
                                            mActivityKey = activeKeys[0];
                                            initphotos(true, !forward, false);

                                            return true;
                                        } else
                                            return false;
                                    }
                                } else {
                                    JSONArray media = Network.parseJSONArrayValue(item, "media");
                                    if (media != null && media.length() > 0) {
                                        if (activeKeys[1] == null) {
                                            activeKeys[0] = key;
                                        } else {
                                            mActivityKey = key;
                                            initphotos(true, !forward, false);
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Used after switching to an activity-style event: it sets mActivityKey to the first entry
     * with media when moving forward, or the last one when moving backward, so the user enters at
     * the entry nearest the event they left. Returns false if no entry has media.
     */
    private boolean scrollToActivityEvent(boolean forward) {
        if (mEventInfo._type == ItofooProtocol.BabyEvent.ACTIVITY.getEvent() ||
                mEventInfo._type == ItofooProtocol.BabyEvent.COURSE.getEvent() ||
                mEventInfo._type == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent()) {

            String activity = "activities";
            String action = "action";

            if (mEventInfo._type == ItofooProtocol.BabyEvent.COURSE.getEvent() ||
                    mEventInfo._type == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent()) {
                activity = "items";
                action = "item";
            }

            JSONArray array = Network.parseJSONArrayValue(mEventInfo._event, activity);

            if (array != null) {
                try {
                    if (forward) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            if (item == null)
                                continue;
                            JSONArray media = Network.parseJSONArrayValue(item, "media");
                            if (media != null && media.length() > 0) {
                                mActivityKey = item.getString(action);
                                return true;
                            }
                        }
                    } else {
                        for (int i = array.length() - 1; i >= 0; i--) {
                            JSONObject item = array.getJSONObject(i);
                            if (item == null)
                                continue;
                            JSONArray media = Network.parseJSONArrayValue(item, "media");
                            if (media != null && media.length() > 0) {
                                mActivityKey = item.getString(action);
                                return true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Walks the in-memory event list, handing each event to isScrollPhotos with one shared
     * three-slot array, so the state found for earlier events carries into later callbacks. The
     * callback's result is returned to the enumerator.
     */
    private void scrollEvent(final boolean forward) {
        if (null == mEventList)
            return;

        final EventInformation events[] = {null, null, null};

        mEventList.EnumerateEvents(new EventList.EventEnumerator() {

            @Override
            public boolean onEnumerate(EventInformation e) {
                return isScrollPhotos(events, e, forward);
            }

        });
    }

    /**
     * Loads the baby's events of the six media-bearing types from local storage, sorts them, and
     * walks them with isScrollPhotos until it reports a switch.
     */
    private void scrollLocalPhoto(final boolean forward) {
        if (mBabyId != 0 || mEventInfo != null) {
            List<Integer> types = new ArrayList<Integer>();
            types.add(ItofooProtocol.BabyEvent.PHOTO.getEvent());
            types.add(ItofooProtocol.BabyEvent.ACTIVITY.getEvent());
            types.add(ItofooProtocol.BabyEvent.COURSE.getEvent());
            types.add(ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent());
            types.add(ItofooProtocol.BabyEvent.REPORT.getEvent());
            types.add(ItofooProtocol.BabyEvent.VIDEO.getEvent());

            ArrayList<EventInformation> eventList = BabyEvent.loadAllEventsByType(mBabyId, types);
            // Newest first
            Collections.sort(eventList, new Comparator<EventInformation>() {

                @Override
                public int compare(EventInformation x, EventInformation y) {
                    if (x._time.before(y._time)) {
                        return 1;
                    } else if (x._time.after(y._time)) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            final EventInformation events[] = {null, null, null};

            Iterator<EventInformation> it = eventList.iterator();

            while (it.hasNext()) {
                EventInformation e = it.next();
                if (isScrollPhotos(events, e, forward))
                    break;
            }
        }
    }

    /**
     * Called for each event in list order. Before the current event is reached, each event with
     * media overwrites events[0], so it holds the nearest earlier one. At the current event (same
     * _eventId), backward switches to events[0] if one exists and returns true; forward returns
     * false so the walk continues, and the next event with media becomes current. Example: [E1, E2
     * current, E3] goes back to E1 and forward to E3.
     */
    private boolean isScrollPhotos(EventInformation events[], EventInformation e, boolean forward) {
        if (mEventInfo != null && e != null && mEventInfo._eventId == e._eventId) {
            events[1] = e;
            if (!forward) {
                if (events[0] != null) {
                    // Switching events resets the shared comment data, so initphotos hides the old
                    // counts until the new event's query answers. Activity-style targets first get
                    // an entry key chosen for the direction.
                    mEventInfo = events[0];
                    PhotoCommentData.getInstance().mEventInfo = mEventInfo;
                    PhotoCommentData.getInstance().mCommentData = null;
                    if (isActivityEvent()) {
                        scrollToActivityEvent(forward);
                    }
                    initphotos(true, !forward, false);
                }
            } else {
                return false;
            }

            return true;
        }

        if (isEventHasPhoto(e)) {
            if (events[1] == null) {
                events[0] = e;
            } else {
                mEventInfo = e;
                PhotoCommentData.getInstance().mEventInfo = mEventInfo;
                PhotoCommentData.getInstance().mCommentData = null;
                if (isActivityEvent()) {
                    scrollToActivityEvent(forward);
                }
                initphotos(true, !forward, false);
                return true;
            }
        }

        return false;
    }

    /**
     * A left overscroll means going back: first within the activity event's entries, then to the
     * previous event, taken from mEventList, or from the locally loaded list once the all-photos
     * screen has returned a result.
     */
    private void onLeftEdgeScrolled() {
        Log.i("view photo", "onLeftEdgeScrolled ");
        if (scrollInActivityEvent(false))
            return;

        if (!isScrollLocalPhoto) {
            scrollEvent(false);
        } else {
            scrollLocalPhoto(false);
        }
    }

    /**
     * Mirror of onLeftEdgeScrolled for the forward direction.
     */
    private void onRightEdgeScrolled() {
        Log.i("view photo", "onRightEdgeScrolled ");
        if (scrollInActivityEvent(true))
            return;

        if (!isScrollLocalPhoto) {
            scrollEvent(true);
        } else {
            scrollLocalPhoto(true);
        }
    }

    /**
     * Finds the object for mPhotoIndex in the combined list and branches on whether its "src" is a
     * local file. An empty "src" does nothing.
     */
    private void onLongClickMedia(View v) {
        JSONObject object = null;

        if (mPhotoIndex < mURLphotos.size()) {
            object = mURLphotos.get(mPhotoIndex);
        } else {
            object = mLocalPhotos.get(mPhotoIndex - mURLphotos.size());
        }
        if (object != null) {
            final String fileUrl = object.optString("src");
            if (!TextUtils.isEmpty(fileUrl)) {
                if (Media.isLocalFile(fileUrl)) {
                    onLongClickLocalFile(fileUrl);
                } else {
                    onLongClickUrlFile(v, fileUrl);
                }
            }
        }
    }

    /**
     * The file name from the resolved local path decides the MIME type, with JPEG as the default,
     * so unknown types get the photo menu. In both menus, item 0 saves a copy once storage
     * permission is granted and toasts on success; item 1 shares the URI with a generic image or
     * video type.
     */
    private void onLongClickLocalFile(String fileUrl) {
        final Uri localUri = Uri.parse(fileUrl);
        final String fileNameDelete = ImageUtility.getFileNameByUrl(VideoCapture.getPath(getContext(), localUri));

        Mime mime = Media.getMimeTypeByFile(fileNameDelete);
        if (mime == null)
            mime = Mime.MIME_IMAGE_JPEG;

        if (Media.isMimeImage(mime)) {
            ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share,
                    new ZDialogFragment.OnMenuClickListener() {
                        @Override
                        public void onClickItem(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                        @Override
                                        public void onGranted() {
                                            final ActionBarBaseActivity activity = getActionBarBaseActivity();
                                            if (ImageUtility.saveLocalPhoto(activity, localUri, fileNameDelete)) {
                                                Toast.makeText(activity, getString(R.string.saved), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    break;
                                case 1:
                                    ImageUtility.shareImageUri(getActionBarBaseActivity(), localUri, Mime.MIME_IMAGE.getMimeType());
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).show(getFragmentManager(), "getPhotoMenu");
        } else if (Media.isMimeVideo(mime)) {
            ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video_share,
                    new ZDialogFragment.OnMenuClickListener() {
                        @Override
                        public void onClickItem(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                        @Override
                                        public void onGranted() {
                                            final ActionBarBaseActivity activity = getActionBarBaseActivity();
                                            if (ImageUtility.saveLocalVideo(activity, localUri, fileNameDelete)) {
                                                Toast.makeText(activity, getString(R.string.saved), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    break;
                                case 1:
                                    ImageUtility.shareImageUri(getActionBarBaseActivity(), localUri, Mime.MIME_VIDEO.getMimeType());
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).show(getFragmentManager(), "getVideoMenu");
        }
    }

    /**
     * For remote media, the share menus need the file in the image loader's disk cache. A cached
     * image opens the menu directly; otherwise the photo view only starts loading if it has not
     * already begun. An uncached video sets mbShowVideoShareMenu and starts its download, so
     * VideoLoadingListener opens the menu afterwards.
     */
    private void onLongClickUrlFile(View v, String fileUrl) {
        final String photoUrl = BabyUtility.formatPhotoUrl(fileUrl);
        final String fileNameDelete = ImageUtility.getFileNameByUrl(photoUrl);

        Mime mime = Media.getMimeTypeByFile(fileNameDelete);
        if (mime == null)
            mime = Mime.MIME_IMAGE_JPEG;

        if (Media.isMimeImage(mime)) {
            final File file = ImageUtility.getPhotoCacheImageLoader(getActionBarBaseActivity()).getDiskCache().get(photoUrl);

            if (file != null) {
                showPhotoShareMenu(file, photoUrl, fileNameDelete);
            } else if (v instanceof PhotoView) {
                PhotoView ph = (PhotoView) v;
                if (ph.getPhotoUrl() != null && !ph.isLoadingStarted()) {
                    ph.loadPhoto();
                }
            }
        } else if (Media.isMimeVideo(mime)) {
            final File file = ImageUtility.getPhotoCacheImageLoader(getActionBarBaseActivity()).getDiskCache().get(photoUrl);

            if (file == null) {
                if (v instanceof VideoImageView) {
                    VideoImageView vl = (VideoImageView) v;
                    if (vl.getVideoUrl() != null) {
                        mbShowVideoShareMenu = true;
                        if (!vl.isLoadingStarted())
                            vl.loadVideo();
                    }
                }
            } else {
                showVideoShareMenu(file, photoUrl, fileNameDelete);
            }
        }
    }

    /**
     * Both actions read the file again through the image loader cache using fileUrl; the file
     * argument is not read. Item 0 saves it after storage permission, and item 1 shares it as an
     * image.
     */
    private void showPhotoShareMenu(final File file, final String fileUrl, final String fileNameDelete) {
        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share,
                new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        final ActionBarBaseActivity activity = getActionBarBaseActivity();
                                        if (ImageUtility.saveCachePhoto(activity,
                                                ImageUtility.getPhotoCacheImageLoader(activity),
                                                fileUrl, fileNameDelete)) {
                                            Toast.makeText(activity, getString(R.string.saved), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                break;
                            case 1:
                                final ActionBarBaseActivity activity = getActionBarBaseActivity();
                                ImageUtility.shareCachePhoto(activity,
                                        ImageUtility.getPhotoCacheImageLoader(activity),
                                        fileUrl, fileNameDelete, Mime.MIME_IMAGE.getMimeType());
                                break;
                            default:
                                break;
                        }
                    }
                }).show(getFragmentManager(), "getPhotoMenu");
    }

    private void showVideoShareMenu(final File file, final String fileUrl, final String fileNameDelete) {
        // Also reached from asynchronous download callbacks. Showing a dialog fragment after the
        // state has been saved throws, so the menu is dropped when the fragment is not resumed.
        if (!isResumed())
            return;

        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video_share,
                new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        final ActionBarBaseActivity activity = getActionBarBaseActivity();
                                        if (ImageUtility.saveCacheVideo(activity,
                                                ImageUtility.getPhotoCacheImageLoader(activity),
                                                fileUrl, fileNameDelete)) {
                                            Toast.makeText(activity, getString(R.string.saved), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                break;
                            case 1:
                                final ActionBarBaseActivity activity = getActionBarBaseActivity();
                                ImageUtility.shareCachePhoto(activity,
                                        ImageUtility.getPhotoCacheImageLoader(activity),
                                        fileUrl, fileNameDelete, Mime.MIME_VIDEO.getMimeType());
                                break;
                            default:
                                break;
                        }
                    }
                }).show(getFragmentManager(), "getVideoMenu");
    }

    /**
     * Opens the photo editor, then finishes the host activity, so the viewer is not returned to.
     */
    private void onClickEdit() {
        startEditPhotoActivity(mBabyId, mEventInfo, null);
        getActivity().finish();
    }

    /**
     * Valid only while mPhotoIndex points into mURLphotos; onSharePhotoUrl is called only then. An
     * empty "src" returns an empty string.
     */
    private String getPhotoUrl() {
        String photopath = mURLphotos.get(mPhotoIndex).optString("src");
        if (photopath.length() > 0) {
            return BabyUtility.formatPhotoUrl(photopath);
        }
        return "";
    }

    /**
     * Returns everything after the last '/': "a/b/c.jpg" gives "c.jpg". A string without a slash
     * is returned whole, because lastIndexOf returns -1.
     */
    private String getFileNameByUrl(String photoUrl) {
        final int index = photoUrl.lastIndexOf('/');
        final String fileNameDelete = photoUrl.substring(index + 1);
        return fileNameDelete;
    }

    /**
     * Passes the photo event type, current event, activity key, page index and the guardian-care
     * flag to the all-photos screen, opened through the reflective host activity.
     */
    private void onClickAllPhotos() {
        BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();

        data.args = AllPhotosFragment.createArguments(ItofooProtocol.BabyEvent.PHOTO.getEvent(), mBabyId, mEventInfo, mActivityKey, mPhotoIndex, BaseApplication.sharedApplication().isApplicationGuardianCare());
        data.clz = AllPhotosFragment.class;
        data.tag = data.clz.getName();

        BaseReflectActivity.startReflectActivity(getActionBarBaseActivity(), data);
    }

    /**
     * Branches by position in the combined list. An index beyond both lists, or a negative one,
     * does nothing.
     */
    private void onClickSharePhoto() {
        if (mPhotoIndex >= 0) {
            if (mPhotoIndex < mURLphotos.size()) {
                onSharePhotoUrl();
            } else if (mPhotoIndex < (mURLphotos.size() + mLocalPhotos.size())) {
                onSharePhotoLocal();
            }
        }
    }

    /**
     * An uncached remote video is downloaded first: mDownloadAndShareVideo makes the loading
     * listener call this method again once the cache file exists, and sharing then proceeds.
     * Images, and videos already cached, are shared from the cache with the MIME type taken from
     * the file name, defaulting to JPEG.
     */
    private void onSharePhotoUrl() {
        String photoUrl = getPhotoUrl();
        String fileNameDelete = getFileNameByUrl(photoUrl);

        Mime mime = Media.getMimeTypeByFile(fileNameDelete);
        if (mime == null)
            mime = Mime.MIME_IMAGE_JPEG;

        if (Media.isMimeVideo(mime)) {
            final View currentView = mViewPager.getChildAt(mViewPager.getCurrentItem());

            if (currentView != null && currentView instanceof VideoImageView) {
                final VideoImageView vl = (VideoImageView) currentView;
                if (vl.getVideoCacheFile() == null) {
                    mDownloadAndShareVideo = true;
                    if (!vl.isLoadingStarted())
                        vl.loadVideo();

                    return;
                }
            }
        }

        {
            final ActionBarBaseActivity activity = getActionBarBaseActivity();
            ImageUtility.shareCachePhoto(activity,
                    ImageUtility.getPhotoCacheImageLoader(activity),
                    photoUrl, fileNameDelete, mime.getMimeType());
        }
    }

    /**
     * Local items are shared by URI, with the MIME type taken from the resolved file path.
     */
    private void onSharePhotoLocal() {
        final String fileUrl = mLocalPhotos.get(mPhotoIndex - mURLphotos.size()).optString("src");
        final Uri uri = Uri.parse(fileUrl);
        final String photoUrl = VideoCapture.getPath(getContext(), uri);
        final String fileName = ImageUtility.getFileNameByUrl(photoUrl);

        Mime mime = Media.getMimeTypeByFile(fileName);
        if (mime == null)
            mime = Mime.MIME_IMAGE_JPEG;

        ImageUtility.shareImageUri(getActivity(), uri, mime.getMimeType());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1004 carries the chosen event, page ("position") and activity key in an
        // "args" bundle. The viewer switches to that event and, from then on, edge-scrolls through
        // locally loaded events. A missing event or a cancelled result changes nothing.
        if (requestCode == 1004) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle results = data.getBundleExtra("args");
                    if (results != null) {
                        EventInformation event = (EventInformation) results.getParcelable(ARG_KEY_EVENT_INFO);
                        int photoIndex = results.getInt("position");
                        String activityKey = results.getString(ARG_KEY_ACTIVITY_KEY);

                        if (event != null) {
                            mPhotoIndex = photoIndex;
                            mActivityKey = activityKey;

                            if (event._type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
                                if (mEventInfo._tag != -2) {
                                    rl_comment.setVisibility(View.VISIBLE);
                                } else {
                                    rl_comment.setVisibility(View.GONE);
                                }
                            } else {
                                rl_comment.setVisibility(View.GONE);
                            }
                            isScrollLocalPhoto = true;
                            resetEventInfo(event);
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Applies the same editability rule as onCreate, then reloads with bFromUpdate so the
     * indicator relayouts. mPhotoIndex is kept, and initphotos resets it to 0 only when it is out
     * of range.
     */
    private void resetEventInfo(EventInformation event) {
        mEventInfo = event;
        PhotoCommentData.getInstance().mEventInfo = mEventInfo;
        PhotoCommentData.getInstance().mCommentData = null;
        if (isSearchResult()) {
            mEventEditable = false;
        } else if (isActivityEvent()) {
            mEventEditable = false;
        } else {
            mEventEditable = EventOperation.canEditable(mEventInfo);
        }
        initphotos(false, false, true);
    }

    /**
     * The callback is wrapped in runOnResume before it touches views. Only error 0 refreshes the
     * bar; other errors leave it as it was.
     */
    private void queryComment(int eventid) {
        PhotoCommentData.getInstance().queryComment(eventid, new Network.OnOpResult() {
            @Override
            public void onOpResult(long requestId, String errMsg, JSONObject jsonObj, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (error == 0) {
                            initCommentData();
                        }
                    }
                });
            }
        });
    }

    /**
     * On success, the commentid in the response becomes the button tag, so the next click deletes
     * this like, and the comments are queried again to refresh the count. Error 1093 shows the
     * like-permission toast; other errors are silent.
     */
    private void addThumbsUp(final int eventid, String action) {
        PhotoCommentData.getInstance().addComment(eventid, action, "", new Network.OnOpResult() {
            @Override
            public void onOpResult(long requestId, String errMsg, final JSONObject jsonObj, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (error == 0) {
                            tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_like_selected), null, null, null);
                            final int commentid = jsonObj.optInt("commentid");
                            tv_thumbs_up.setTag(Integer.valueOf(commentid));
                            queryComment(eventid);
                        } else if (error == 1093) {
                            Toast.makeText(BaseApplication.sharedApplication(), R.string.like_comment_nopermission, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * On success, tag 0 makes the next click add a like again, and a new query refreshes the
     * count. Failures leave the button as it was.
     */
    private void deleteThumbsUp(final int eventid, int commentId, String action) {
        PhotoCommentData.getInstance().deleteComment(commentId, action, new Network.OnOpResult() {

            @Override
            public void onOpResult(long requestId, String errMsg, JSONObject jsonObj, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (error == 0) {
                            tv_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_like), null, null, null);
                            tv_thumbs_up.setTag(Integer.valueOf(0));
                            queryComment(eventid);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the fragment's two lists live, so the page count follows them. Each page view is its
     * own key object, which is why isViewFromObject compares identity.
     */
    private class SamplePagerAdapter extends PagerAdapter {
        SamplePagerAdapter() {
        }

        @Override
        public int getCount() {
            return mURLphotos.size() + mLocalPhotos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The MIME type comes from the media object itself. Types that are neither image nor video
         * return null, and no view is added for that page.
         */
        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            JSONObject object = null;
            if (position < mURLphotos.size()) {
                object = mURLphotos.get(position);
            } else {
                object = mLocalPhotos.get(position - mURLphotos.size());
            }
            if (object == null)
                return null;
            Mime mime = Media.getMimeTypeByMediaObject(object);
            if (Media.isMimeImage(mime)) {
                return createPhotoView(container, position, object);
            } else if (Media.isMimeVideo(mime)) {
                return createVideoView(container, position, object);
            }
            return null;
        }

        /**
         * Listeners are detached before removal, so a load finishing later cannot reach a
         * discarded page view.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof PhotoView) {
                ((PhotoView) object).setImageLoadingListener(null);
            } else if (object instanceof VideoImageView) {
                ((VideoImageView) object).setImageLoadingListener(null);
            }
            container.removeView((View) object);
        }

        /**
         * The progress ring and its text are drawn at twice the standard web image dimensions.
         * Both taps and long press are wired to the fragment.
         */
        private View createPhotoView(ViewGroup container, int position, JSONObject object) {
            final PhotoView photoView = new PhotoView(container.getContext());
            photoView.setImageLoadingListener(new PhotoLoadingListener(photoView));
            photoView.setProgressRadius(container.getContext().getResources().getDimension(R.dimen.webimageview_radius) * 2);
            photoView.setProgressFontSize(container.getContext().getResources().getDimension(R.dimen.webimageview_fontsize) * 2);
            photoView.setMidScale(2.0f);
            photoView.setMaxScale(2.0f);
            Media.displayToWebImageView(object.optString("src"), photoView);
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    onTapMedia();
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
                    // Returning true consumes the long press, so no other click handling follows
                    // the menu.
                    onLongClickMedia(photoView);
                    return true;
                }
            });

            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        private View createVideoView(ViewGroup container, int position, JSONObject object) {
            final VideoImageView videoImage = new VideoImageView(container.getContext());
            videoImage.setImageLoadingListener(new VideoLoadingListener(videoImage));
            String videoUrl = null;

            if (object != null && object.has("src"))
                videoUrl = object.optString("src");

            // Local sources play straight from their path. Remote ones get the view-based
            // listener, which plays the cached file or starts a download.
            if (!TextUtils.isEmpty(videoUrl) && Media.isLocalFile(videoUrl))
                videoImage.setPlayHandlerOnClickListener(new VideoPlayerClickListener(videoUrl));
            else
                videoImage.setPlayHandlerOnClickListener(new VideoPlayerClickListener(videoImage));

            videoImage.setThumbnailOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHideBar();
                }
            });
            videoImage.setThumbnailOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    onLongClickMedia(videoImage);
                    return true;
                }
            });
            Media.displayToVideoImageView(object.optString("src"), object.optString("thumb"), videoImage);

            container.addView(videoImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return videoImage;
        }

        private void onTapMedia() {
            showHideBar();
        }

        private void onTapView() {
            showHideBar();
        }

        /**
         * Toggles immersive viewing: hides the action bar, status bar and every overlay, or shows
         * them again, keeping the all-photos button hidden for search results. The choice follows
         * the action bar's current state, so it stays in step with onDestroyView showing the bar
         * again.
         */
        private void showHideBar() {
            final ActionBar actionBar = getActivity().getActionBar();
            if (actionBar.isShowing()) {
                // 0x00000004 = SYSTEM_UI_FLAG_FULLSCREEN
                getActivity().getWindow().getDecorView().setSystemUiVisibility(0x00000004);
                actionBar.hide();
                mPageIndicator.setVisibility(View.INVISIBLE);
                mTextView.setVisibility(View.INVISIBLE);
                mAllPhotos.setVisibility(View.INVISIBLE);
                mSharePhoto.setVisibility(View.INVISIBLE);
                mLLBottom.setVisibility(View.INVISIBLE);
            } else {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(0x00000000);
                actionBar.show();
                mPageIndicator.setVisibility(View.VISIBLE);
                mTextView.setVisibility(View.VISIBLE);
                if (!isSearchResult())
                    mAllPhotos.setVisibility(View.VISIBLE);
                mSharePhoto.setVisibility(View.VISIBLE);
                mLLBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On both completion and failure, a pending photo share menu opens once the photo's cache file
     * exists. The flag is cleared when the menu is shown or the load is cancelled, so it acts
     * once.
     */
    class PhotoLoadingListener implements WebImageView.IWebImageLoadingListener {
        private PhotoView _photoView;

        public PhotoLoadingListener(PhotoView view) {
            _photoView = view;
        }

        @Override
        public void onLoadingFailed(FailReason failReason) {
            final File file = _photoView.getPhotoCacheFile();
            if (file != null) {
                final String fileUrl = _photoView.getPhotoUrl();
                final String fileNameDelete = ImageUtility.getFileNameByUrl(fileUrl);
                if (mbShowPhotoShareMenu) {
                    mbShowPhotoShareMenu = false;
                    showPhotoShareMenu(file, fileUrl, fileNameDelete);
                }
            }
        }

        @Override
        public void onLoadingStarted() {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            final File file = _photoView.getPhotoCacheFile();
            if (file != null) {
                final String fileUrl = _photoView.getPhotoUrl();
                final String fileNameDelete = ImageUtility.getFileNameByUrl(fileUrl);
                if (mbShowPhotoShareMenu) {
                    mbShowPhotoShareMenu = false;
                    showPhotoShareMenu(file, fileUrl, fileNameDelete);
                }
            }
        }

        @Override
        public void onLoadingCancelled() {
            if (mbShowPhotoShareMenu) {
                mbShowPhotoShareMenu = false;
            }
        }

        @Override
        public void onLoadingProgressListener(int current, int total) {
        }
    }

    /**
     * When a download ends with a cache file, one action runs, in this order of priority: a
     * pending share, a pending share menu, or playback. Callbacks are ignored when the fragment is
     * not resumed, so nothing starts in the background.
     */
    class VideoLoadingListener implements VideoImageView.IWebImageLoadingListener {
        private VideoImageView _videoImage;

        public VideoLoadingListener(VideoImageView view) {
            _videoImage = view;
        }

        @Override
        public void onLoadingFailed(FailReason failReason) {
            if (!isResumed())
                return;

            Log.d("Load Video:", "failed");

            // A failed load can still leave a usable cache file, which is handled like a completed
            // one; without a file, a download-failure toast is shown.
            final File file = _videoImage.getVideoCacheFile();
            if (file != null) {
                final String fileUrl = _videoImage.getVideoUrl();
                final String fileNameDelete = ImageUtility.getFileNameByUrl(fileUrl);

                if (mDownloadAndShareVideo) {
                    mDownloadAndShareVideo = false;
                    onSharePhotoUrl();
                } else if (mbShowVideoShareMenu) {
                    mbShowVideoShareMenu = false;
                    showVideoShareMenu(file, fileUrl, fileNameDelete);
                } else {
                    playVideo(file, fileUrl);
                }
            } else {
                Toast.makeText(_videoImage.getContext(), getString(R.string.video_download_failure), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onLoadingStarted() {
            Log.d("Load Video:", "started");
        }

        @Override
        public void onLoadingComplete() {
            if (!isResumed())
                return;

            Log.d("Load Video:", "complete");

            final File file = _videoImage.getVideoCacheFile();
            if (file != null) {
                final String fileUrl = _videoImage.getVideoUrl();
                final String fileNameDelete = ImageUtility.getFileNameByUrl(fileUrl);

                if (mDownloadAndShareVideo) {
                    mDownloadAndShareVideo = false;
                    onSharePhotoUrl();
                } else if (mbShowVideoShareMenu) {
                    mbShowVideoShareMenu = false;
                    showVideoShareMenu(file, fileUrl, fileNameDelete);
                } else {
                    playVideo(file, fileUrl);
                }
            }
        }

        /**
         * Prefers a temporary copy made from the cache, and falls back to the cache file itself
         * when the copy returns null. Nothing happens when the fragment is detached.
         */
        private void playVideo(final File file, final String fileUrl) {
            if (getActivity() == null)
                return;

            String fileName = ImageUtility.getFileNameByUrl(fileUrl);
            final File flashFile = ImageUtility.saveCachePhotoToTempFile(getActivity(),
                    ImageUtility.getPhotoCacheImageLoader(getActivity()), fileUrl, fileName);
            final File playFile = flashFile != null ? flashFile : file;
            FileUtils.playVideo(getActivity(), playFile);
        }

        @Override
        public void onLoadingCancelled() {
            Log.d("Load Video:", "cancelled");
            // Cancelling clears both pending flags, so the next finished load of any video plays
            // instead of sharing.
            if (mbShowVideoShareMenu) {
                mbShowVideoShareMenu = false;
            }
            if (mDownloadAndShareVideo) {
                mDownloadAndShareVideo = false;
            }
        }

        @Override
        public void onLoadingProgressListener(int current, int total) {
            Log.d("Load Video:", String.format("progress %d / %d", current, total));
        }
    }

    /**
     * Built either with a local path, which is played directly, or with a video view. For a view,
     * a cached remote video is played, a file or content URL is played directly, and otherwise a
     * download starts with the share-menu flag cleared, so its completion leads to playback.
     */
    class VideoPlayerClickListener implements View.OnClickListener {
        private VideoImageView _videoImage;
        private String _videoPath;

        public VideoPlayerClickListener(VideoImageView view) {
            _videoImage = view;
            _videoPath = null;
        }

        public VideoPlayerClickListener(String videoPath) {
            _videoImage = null;
            _videoPath = videoPath;
        }

        @Override
        public void onClick(View v) {
            if (_videoPath != null) {
                FileUtils.playVideo(getActivity(), Uri.parse(_videoPath));
                return;
            }

            File file = _videoImage.getVideoCacheFile();

            if (file != null) {
                final String fileUrl = _videoImage.getVideoUrl();
                final String fileName = ImageUtility.getFileNameByUrl(fileUrl);

                final File flashFile = ImageUtility.saveCachePhotoToTempFile(getActivity(),
                        ImageUtility.getPhotoCacheImageLoader(getActivity()), fileUrl, fileName);

                final File playFile = flashFile != null ? flashFile : file;

                FileUtils.playVideo(getActivity(), playFile);
            } else {
                final String videoUrl = _videoImage.getVideoUrl();

                if (videoUrl != null && (videoUrl.startsWith("file") || videoUrl.startsWith("content"))) {
                    final Uri videoUri = Uri.parse(videoUrl);
                    FileUtils.playVideo(getActivity(), videoUri);
                } else {
                    mbShowVideoShareMenu = false;
                    _videoImage.loadVideo();
                }
            }
        }
    }

    /**
     * Only state changes are acted on; every other event callback is empty.
     */
    private class EventListChangeListener implements BabyEvent.BabyEventListContextDelegate {

        @Override
        public void onBabyEventEdit(int babyid, EventInformation event, EventInformation editEvent) {
        }

        @Override
        public void onBabyEventNewed(int babyid, int requestid, EventInformation event) {
        }

        @Override
        public void onBabyEventAdd(int babyid, EventInformation event) {
        }

        @Override
        public void onBabyEventDelete(int babyid, int requestid, EventInformation event) {
        }

        @Override
        public void onBabyEventModified(final int babyid, EventInformation event) {
        }

        @Override
        public void onBabyEventStateChange(int babyid, EventInformation event, int reqid) {
            // The comparison is by reference, so only a change to the very EventInformation
            // instance shown reloads the media in place.
            if (event == mEventInfo) {
                initphotos(false, false, true);
                mPagerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onBabyEventQueryRange(int babyid, GregorianCalendar startDate, GregorianCalendar endDate, int requestid,
                                          ArrayList<EventInformation> list, int[] errorCode) {
        }

        @Override
        public void onBabyEventUpdates(int babyid, ArrayList<EventInformation> list) {
        }

        @Override
        public void onBabyEventQueryV2(int babyid, BabyEvent.RangeDate arg1, boolean arg2, boolean arg3, int arg4,
                                       ArrayList<EventInformation> arg5, int[] arg6, GregorianCalendar arg7, BabyEvent.RangeDate arg8) {
        }

        @Override
        public void onBabyEventDataChanged(int babyid) {
        }
    }
}
