/*
 * Shows a child's photos or videos grouped by day in a pull-to-refresh list. Pulling down fetches
 * newer events and pulling up fetches older ones. An optional selection mode lets the user save or
 * share several images at once. Events are loaded from local storage in onCreate or from the
 * network, merged into an EventList and filtered by mFilter into mAllPhotos. generateDataTree then
 * slices each day's media into rows of COLUMN_IN_ROW, and generateTreeRowData flattens those into
 * header and grid rows for AllPhotosAdapter; every load reruns these three steps in this order.
 * Grid taps either open the photo viewer or toggle mSelectionArray, which drives the title count,
 * the bottom bar, and save and share.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.WrapContentGridView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a non-null arguments Bundle, such as one built by createArguments: onCreate and the
 * selection-mode accessors call getArguments() and use it directly.
 */
public class AllPhotosFragment extends ZFragment {

    public static final String ARG_KEY_EVENT_TYPE = "eventType";
    public static final String ARG_KEY_BABYID = "babyId";
    public static final String ARG_KEY_EVENT_INFO = "event_info";
    public static final String ARG_KEY_POSITION = "position";
    public static final String ARG_KEY_ACTIVITY_KEY = "activityKey";
    public static final String ARG_KEY_ENABLE_SELECTION = "enable_selection";
    /**
     * Private key that is written back into the fragment's own arguments. Selection mode therefore
     * lives in the Bundle rather than in a field, and onViewCreated reads it to choose between the
     * Cancel and Select buttons.
     */
    private static final String ARG_KEY_SELECTION_MODE = "selection_mode";

    /**
     * Checked in onSelectPhoto before an item is added. Once 20 items are held, tapping another
     * unselected image shows a toast and changes nothing.
     */
    private static final int MAX_SELECTION_COUNT = 20;
    private int mBabyId;
    private int mEventType;
    private String mActivityKey;
    /**
     * Events grouped per day by EventList.getEventsGroup after mFilter is applied. It uses the
     * same comparator as mTreeData, so both maps walk their days in the same order. Every load
     * replaces this initial empty map.
     */
    private TreeMap<GregorianCalendar, ArrayList<EventInformation>> mAllPhotos = new TreeMap<>(EventList.sDateComparator);
    private EventInformation mEventInfo;
    private EventList mEventList;
    /**
     * Start date of the oldest window fetched by pull-up. It is set lazily on the first pull-up
     * and moved back to the request's from-date after each successful pull-up.
     */
    private GregorianCalendar mOldDay;
    /**
     * Server "timetag" from the last successful pull-down, sent back on the next pull-down. It
     * stays null until one succeeds, and pull-up requests never send it.
     */
    private GregorianCalendar mTimeTag;
    /**
     * Index of the media item inside mEventInfo to scroll to after the first layout.
     * getListItemPosition compares it with EventPhoto.position.
     */
    private int mPosition;

    private ListView mListView;
    /**
     * Derived from mAllPhotos: each day maps to rows of at most COLUMN_IN_ROW items. Days that
     * yield no media are left out, and the map is null when mAllPhotos is null or empty.
     */
    private TreeMap<GregorianCalendar, ArrayList<ArrayList<EventPhoto>>> mTreeData;
    /**
     * Flat list the list adapter reads by index: one header item per day, followed by that day's
     * grid rows. Once built it is never null, because generateTreeRowData returns an empty list
     * when there is no data.
     */
    private ArrayList<ListItemData> mTreeRowData;
    private AllPhotosAdapter mAdapter;

    /**
     * Width in days of each pull-up window. When the list is empty it is also how far back from
     * today a pull-down starts.
     */
    private static final int LOADEVENT_DAY_COUNT = 7;
    private PullToRefreshListView pullToRefreshListView;
    /**
     * One-shot listener. It sets itself to null after the first layout with non-zero height, so
     * the initial scroll and the enabling of pulls happen once per view.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener;

    //多選
    private LinearLayout mBottomBar;
    private Button mBtnShare;
    private Button mBtnSave;
    private boolean mEnableSelection;
    /**
     * Grid columns per list row. generateDataTree cuts each day's items into chunks of this size.
     */
    private static final int COLUMN_IN_ROW = 4;
    /**
     * Lookups rely on EventPhoto.equals, so an item rebuilt from refreshed events still matches
     * its earlier selection and keeps its checked state.
     */
    private final ArrayList<EventPhoto> mSelectionArray = new ArrayList<>();

    /**
     * Passes events whose type equals mEventType. When mEventType is PHOTO it also passes
     * ACTIVITY, COURSE, LEARNINGZONE, REPORT and VIDEO, the same six types that getLocalEventData
     * and getNetEventData request. For any other mEventType only an exact match passes.
     */
    private EventList.EventFilter mFilter = new EventList.EventFilter() {
        @Override
        public boolean onFilter(EventInformation event) {
            if (event._type == mEventType) {
                return true;
            } else if (mEventType == ItofooProtocol.BabyEvent.PHOTO.getEvent()
                    && (event._type == ItofooProtocol.BabyEvent.ACTIVITY.getEvent()
                    || event._type == ItofooProtocol.BabyEvent.COURSE.getEvent()
                    || event._type == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent()
                    || event._type == ItofooProtocol.BabyEvent.REPORT.getEvent()
                    || event._type == ItofooProtocol.BabyEvent.VIDEO.getEvent())) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Attaches the given arguments and registers target as the target fragment with request code
     * 0.
     */
    public static AllPhotosFragment newInstance(Bundle args, Fragment target) {
        AllPhotosFragment fragment = new AllPhotosFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    /**
     * The activity key is stored only when non-null, so onCreate reads null in that case. A null
     * info is stored as is, which makes getEventId return 0.
     */
    public static Bundle createArguments(int type, int babyId, EventInformation info, String activityKey, int position, boolean enableSelection) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_EVENT_TYPE, type);
        args.putInt(ARG_KEY_BABYID, babyId);
        args.putParcelable(ARG_KEY_EVENT_INFO, info);
        args.putInt(ARG_KEY_POSITION, position);
        if (activityKey != null) {
            args.putString(ARG_KEY_ACTIVITY_KEY, activityKey);
        }
        args.putBoolean(ARG_KEY_ENABLE_SELECTION, enableSelection);
        return args;
    }

    /**
     * Writes into the existing arguments Bundle, so the flag is kept together with the rest of the
     * fragment's arguments.
     */
    private void setSelectionMode(boolean selectionMode) {
        Bundle arguments = getArguments();
        arguments.putBoolean(ARG_KEY_SELECTION_MODE, selectionMode);
    }

    private boolean getSelectionMode() {
        Bundle arguments = getArguments();
        return arguments.getBoolean(ARG_KEY_SELECTION_MODE, false);
    }

    /**
     * Copies every argument into fields, then loads locally stored events, but only when a
     * non-zero baby id was given. With a zero id no EventList is created and mTreeRowData is never
     * built here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventType = getArguments().getInt(ARG_KEY_EVENT_TYPE);
        mBabyId = getArguments().getInt(ARG_KEY_BABYID);
        mEventInfo = getArguments().getParcelable(ARG_KEY_EVENT_INFO);
        mPosition = getArguments().getInt(ARG_KEY_POSITION);
        mActivityKey = getArguments().getString(ARG_KEY_ACTIVITY_KEY);
        mEnableSelection = getArguments().getBoolean(ARG_KEY_ENABLE_SELECTION);

        if (mBabyId != 0) {
            if (mEventList == null) {
                mEventList = new EventList(mBabyId);
            }

            if (mEventList != null) {
                // Adds the passed-in event to the list before the local load, unless hasEvent
                // reports it is already there.
                if (mEventInfo != null && !mEventList.hasEvent(mEventInfo)) {
                    mEventList.addEvent(mEventInfo);
                }
                getLocalEventData(mBabyId);
            }
        }
    }

    /**
     * Drops the event data and derived trees. The view-side references are cleared separately in
     * onDestroyView.
     */
    @Override
    public void onDestroy() {
        mAllPhotos = null;
        mTreeData = null;
        mTreeRowData = null;
        if (mEventList != null) mEventList = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.allphotos, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackButton();
        setTitleType();
        // The button follows the selection mode stored in the arguments, so a rebuilt view shows
        // Cancel if selection was active and Select otherwise.
        if (mEnableSelection) {
            if (getSelectionMode()) {
                setRightTextButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickCancel();
                    }
                });
            } else {
                setRightTextButton(R.string.select, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickSelect();
                    }
                });
            }
        }

        // The pull-to-refresh widget wraps the real ListView. The adapter and the layout listener
        // are attached to that inner view.
        pullToRefreshListView = view.findViewById(R.id.listView);
        mListView = pullToRefreshListView.getRefreshableView();

        // Proxy for the pull-down (start) side only. Its labels are set separately from the
        // pull-up (end) side below, whose refreshing text is a different string.
        ILoadingLayout startLabels = pullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getString(R.string.main_dragforupdating));// 刚下拉时，显示的提示
        startLabels.setReleaseLabel(getString(R.string.main_droptoloading));// 下拉到一定距离时，显示的提示
        startLabels.setRefreshingLabel(getString(R.string.main_loading));// 刷新时

        ILoadingLayout endLabels = pullToRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getString(R.string.main_dragforupdating));// 刚下拉时，显示的提示
        endLabels.setReleaseLabel(getString(R.string.main_droptoloading));// 下拉到一定距离时，显示的提示
        endLabels.setRefreshingLabel(getString(R.string.main_loading_history));// 刷新时

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // Requests from the first day key of mTreeData to 3650 days later, passing mTimeTag.
            // With no rows it starts LOADEVENT_DAY_COUNT days before the date getIntDate derives
            // from now. Example: with an empty list and a base day D, the request covers D-7 to
            // D-7+3650. The start date is cloned so adding days does not change a map key.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                GregorianCalendar now = new GregorianCalendar();
                GregorianCalendar posTimeTag;
                if (mTreeRowData != null && mTreeRowData.size() > 0) {
                    GregorianCalendar[] dayAry = new GregorianCalendar[mTreeData.size()];
                    mTreeData.keySet().toArray(dayAry);
                    posTimeTag = (GregorianCalendar) dayAry[0].clone();
                } else {
                    posTimeTag = BabyEvent.getIntDate(now, true);
                    posTimeTag.add(GregorianCalendar.DATE, -LOADEVENT_DAY_COUNT);
                }
                GregorianCalendar toDay = (GregorianCalendar) posTimeTag.clone();
                toDay.add(GregorianCalendar.DATE, 3650);// 加10年
                getNetEventData(posTimeTag, toDay, true);
            }

            // The first pull-up takes mOldDay from the last day key of mTreeData, or from seven
            // days before the base date when the list is empty. Every pull-up then asks for the
            // LOADEVENT_DAY_COUNT days ending at mOldDay. Example: with mOldDay at day X it
            // requests X-7 to X, and on success mOldDay becomes X-7, so the next pull-up requests
            // X-14 to X-7.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (mOldDay == null) {
                    if (mTreeRowData != null && mTreeRowData.size() > 0) {
                        int sz = mTreeData.size();
                        GregorianCalendar[] dayAry = new GregorianCalendar[sz];
                        mTreeData.keySet().toArray(dayAry);
                        mOldDay = (GregorianCalendar) dayAry[sz - 1].clone();
                    } else {
                        mOldDay = BabyEvent.getIntDate(new GregorianCalendar(), true);
                        mOldDay.add(GregorianCalendar.DATE, -LOADEVENT_DAY_COUNT);
                    }
                }
                GregorianCalendar fromDay = (GregorianCalendar) mOldDay.clone();
                GregorianCalendar toDay = (GregorianCalendar) mOldDay.clone();
                fromDay.add(GregorianCalendar.DATE, -LOADEVENT_DAY_COUNT);
                getNetEventData(fromDay, toDay, false);
            }
        });

        pullToRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<>(pullToRefreshListView.getContext()));

        // Both pulls stay disabled until the layout listener has scrolled to the requested item
        // and switched the mode to BOTH.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        // AllPhotosAdapter holds this fragment through WeakReferenceBaseAdapter and reads
        // mTreeRowData through getReference().
        mAdapter = new AllPhotosAdapter(this);
        mListView.setAdapter(mAdapter);

        mBottomBar = view.findViewById(R.id.bottomBar);
        mBtnShare = view.findViewById(R.id.share);
        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShare();
            }
        });
        mBtnSave = view.findViewById(R.id.save);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving runs only from the permission callback, after external storage permission
                // has been granted.
                requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                    @Override
                    public void onGranted() {
                        onClickSave();
                    }
                });
            }
        });

        // Layouts with zero height are ignored, so the scroll waits until the list has real size.
        // The listener removes itself before doing any work.
        mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mOnLayoutChangeListener == null || bottom == top) return;

                mListView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;

                // Posted so the scroll runs after the current layout pass. The null check covers a
                // view destroyed before the Runnable runs, since onDestroyView sets mListView to
                // null.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView == null) return;

                        scrollToPosition();

                        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                });
            }
        };

        mListView.addOnLayoutChangeListener(mOnLayoutChangeListener);
    }

    /**
     * The layout listener is removed here only if the first real layout never happened. The
     * adapter is detached before the references are dropped.
     */
    @Override
    public void onDestroyView() {
        if (mOnLayoutChangeListener != null) {
            mListView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }
        mListView.setAdapter(null);
        mListView = null;
        mAdapter = null;
        super.onDestroyView();
    }

    /**
     * List adapter with two row kinds: a day header for ListItemData with a date, and a grid row
     * otherwise. getItemViewType and getView use the same test, so a recycled view always carries
     * the holder type its branch casts to.
     */
    private static class AllPhotosAdapter extends WeakReferenceBaseAdapter<AllPhotosFragment> {
        public AllPhotosAdapter(AllPhotosFragment reference) {
            super(reference);
        }

        @Override
        public int getCount() {
            return getReference().mTreeRowData.size();
        }

        @Override
        public Object getItem(int position) {
            return getReference().mTreeRowData.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            ListItemData obj = getReference().mTreeRowData.get(position);
            if (obj.date != null) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ListItemData rowData = getReference().mTreeRowData.get(position);
            if (rowData != null) {
                if (rowData.date != null) {
                    ViewHolderHeader holder;
                    if (view == null) {
                        LayoutInflater inflater = getReference().getLayoutInflater();
                        view = inflater.inflate(R.layout.allphotos_item_header, null);
                        holder = new ViewHolderHeader();
                        holder.title = view.findViewById(R.id.title);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolderHeader) view.getTag();
                    }

                    // Formats the day with the default locale's medium date style.
                    holder.title.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(rowData.date.getTime()));
                } else {
                    ViewHolderGridView holder;
                    if (view == null) {
                        LayoutInflater inflater = getReference().getLayoutInflater();
                        view = inflater.inflate(R.layout.allphotos_item_gridview, null);
                        holder = new ViewHolderGridView();
                        holder.gridView = view.findViewById(R.id.gridView);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolderGridView) view.getTag();
                    }
                    // A new grid adapter is created on every bind, because a recycled row view may
                    // have shown a different day's row.
                    holder.gridView.setAdapter(new AllPhotosGridAdapter(rowData.photos, getReference()));
                }
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private final class ViewHolderHeader {
            TextView title;
        }

        private final class ViewHolderGridView {
            WrapContentGridView gridView;
        }
    }

    /**
     * Exactly one field is set: a date for a header row, or a list of at most COLUMN_IN_ROW items
     * for a grid row.
     */
    private static final class ListItemData {
        GregorianCalendar date;
        ArrayList<EventPhoto> photos;

        ListItemData(GregorianCalendar date) {
            this.date = date;
            photos = null;
        }

        ListItemData(ArrayList<EventPhoto> photos) {
            date = null;
            this.photos = photos;
        }
    }

    /**
     * One displayable media item. When urlOrLocal is true, photo is a server path; it is shown
     * with displayPhotoImage and prefixed with getDomainSSL and a slash for cache lookups. When
     * false, photo is a local Uri string. position is the item's index in its source list.
     * videoDuration is -1 for still images and otherwise a count of seconds.
     */
    private static final class EventPhoto {
        EventInformation event;
        String activityKey;
        String photo;
        boolean urlOrLocal;
        int position;
        int videoDuration;

        public EventPhoto(EventInformation event, String activityKey, String photo, boolean urlOrLocal, int position, int videoDuration) {
            this.event = event;
            this.activityKey = activityKey;
            this.photo = photo;
            this.urlOrLocal = urlOrLocal;
            this.position = position;
            this.videoDuration = videoDuration;
        }

        /**
         * The event is compared by _eventId rather than by object identity. An item parsed from a
         * fresh EventInformation after a refresh therefore equals the one already in
         * mSelectionArray; hashCode uses the same fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            EventPhoto that = (EventPhoto) o;
            return urlOrLocal == that.urlOrLocal && position == that.position && videoDuration == that.videoDuration && event._eventId == that.event._eventId && Objects.equals(photo, that.photo) && Objects.equals(activityKey, that.activityKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(event._eventId, photo, urlOrLocal, position, videoDuration, activityKey);
        }
    }

    /**
     * Adapter for one grid row. It keeps that row's item list, and a tapped cell finds its
     * EventPhoto through the image view's tag.
     */
    private static class AllPhotosGridAdapter extends WeakReferenceBaseAdapter<AllPhotosFragment> {
        final ArrayList<EventPhoto> mPhotos;

        public AllPhotosGridAdapter(ArrayList<EventPhoto> photos, AllPhotosFragment reference) {
            super(reference);
            this.mPhotos = photos;
        }

        @Override
        public int getCount() {
            return mPhotos.size();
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
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolderPhoto holder;
            if (view == null) {
                LayoutInflater inflater = getReference().getLayoutInflater();
                view = inflater.inflate(R.layout.allphotos_item_image, null);
                holder = new ViewHolderPhoto();
                holder.imageView = view.findViewById(R.id.image);
                holder.videoDuration = view.findViewById(R.id.video_duration);
                holder.videoInfo = view.findViewById(R.id.video_info);
                holder.imgQueueMultiSelected = view.findViewById(R.id.imgQueueMultiSelected);
                // The click listener is attached once per inflated cell. It reads the tag at click
                // time, and the tag is reset on every bind, so a recycled cell reports its current
                // item.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickImage((EventPhoto) v.getTag());
                    }
                });

                view.setTag(holder);
            } else {
                holder = (ViewHolderPhoto) view.getTag();
            }

            EventPhoto data = mPhotos.get(position);
            if (data.urlOrLocal) {
                BabyUtility.displayPhotoImage(data.photo, holder.imageView);
            } else {
                BabyUtility.displayPhotoFile(data.photo, holder.imageView);
            }
            holder.imageView.setTag(data);

            // A negative duration hides the video overlay. Otherwise the overlay shows minutes and
            // seconds: 125 gives "02:05", and a duration of 0 shows "00:00".
            if (data.videoDuration < 0) {
                holder.videoInfo.setVisibility(View.GONE);
            } else {
                holder.videoInfo.setVisibility(View.VISIBLE);
                holder.videoDuration.setText(String.format("%02d:%02d", data.videoDuration / 60, data.videoDuration % 60));
            }

            // The check mark appears only in selection mode and is hidden for items with a
            // positive duration. Its selected state reflects whether mSelectionArray contains an
            // equal item.
            if (getReference().mEnableSelection) {
                holder.imgQueueMultiSelected.setVisibility(getReference().getSelectionMode() ? View.VISIBLE : View.GONE);
                if (data.videoDuration > 0)//影片不可以選取
                {
                    holder.imgQueueMultiSelected.setVisibility(View.GONE);
                }
                boolean isSelected = getReference().mSelectionArray.contains(data);
                holder.imgQueueMultiSelected.setSelected(isSelected);
            }

            return view;
        }

        /**
         * In selection mode a tap toggles the item. Otherwise, or when selection is disabled, it
         * opens the viewer at that item.
         */
        private void onClickImage(EventPhoto photo) {
            if (getReference().mEnableSelection && getReference().getSelectionMode()) {
                getReference().onSelectPhoto(photo);
            } else {
                getReference().startViewPhotoActivity(photo);
            }
        }

        private final class ViewHolderPhoto {
            WebImageView imageView;
            TextView videoDuration;
            View videoInfo;
            ImageView imgQueueMultiSelected;
        }
    }

    /**
     * A PHOTO fragment asks storage for six event types and a VIDEO fragment for VIDEO only; any
     * other type sends an empty type list. The events are merged into mEventList, regrouped
     * through mFilter, and both trees are rebuilt. When called from onCreate the adapter does not
     * exist yet, and the adapter created later reads mTreeRowData directly.
     */
    private void getLocalEventData(int babyId) {
        List<Integer> types = new ArrayList<>();
        if (mEventType == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
            types.add(ItofooProtocol.BabyEvent.PHOTO.getEvent());
            types.add(ItofooProtocol.BabyEvent.ACTIVITY.getEvent());
            types.add(ItofooProtocol.BabyEvent.COURSE.getEvent());
            types.add(ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent());
            types.add(ItofooProtocol.BabyEvent.REPORT.getEvent());
            types.add(ItofooProtocol.BabyEvent.VIDEO.getEvent());
        } else if (mEventType == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
            types.add(ItofooProtocol.BabyEvent.VIDEO.getEvent());
        }
        ArrayList<EventInformation> allEvents = BabyEvent.loadAllEventsByType(babyId, types);
        mEventList.initEvents(allEvents);
        this.mAllPhotos = mEventList.getEventsGroup(mFilter);

        mTreeData = generateDataTree();
        mTreeRowData = generateTreeRowData();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the same type set as getLocalEventData as a JSON array, and passes mTimeTag only for
     * pull-downs. The result is applied through runOnResume, so it reaches the fields only while
     * the fragment is resumed.
     */
    private void getNetEventData(final GregorianCalendar from, final GregorianCalendar toDay, final boolean refresh) {
        JSONArray jsonArray = new JSONArray();
        if (mEventType == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
            jsonArray.put(ItofooProtocol.BabyEvent.PHOTO.getEvent());
            jsonArray.put(ItofooProtocol.BabyEvent.ACTIVITY.getEvent());
            jsonArray.put(ItofooProtocol.BabyEvent.COURSE.getEvent());
            jsonArray.put(ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent());
            jsonArray.put(ItofooProtocol.BabyEvent.REPORT.getEvent());
            jsonArray.put(ItofooProtocol.BabyEvent.VIDEO.getEvent());
        } else if (mEventType == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
            jsonArray.put(ItofooProtocol.BabyEvent.VIDEO.getEvent());
        }
        BabyEvent.queryBabyEventRange(mBabyId, from, toDay, false, refresh ? mTimeTag : null, jsonArray, false, new Network.OnOpResult() {
            @Override
            public void onOpResult(long requestCode, String url, final JSONObject jobj, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // On an error the data is left untouched and only the refresh ends.
                        if (error == 0) {
                            // A pull-down stores the new timetag. A pull-up moves mOldDay back to
                            // this request's from-date; after a failure mOldDay is left alone, so
                            // the next pull-up retries the same window.
                            if (refresh) {
                                mTimeTag = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jobj, "timetag"));
                            } else {
                                mOldDay = from;
                            }
                            // 更新data
                            ArrayList<EventInformation> addEvents = BabyEvent.parseEvents(Network.parseJSONArrayValue(jobj, "events"));
                            mEventList.initEvents(addEvents);
                            mAllPhotos = mEventList.getEventsGroup(mFilter);

                            mTreeData = generateDataTree();
                            mTreeRowData = generateTreeRowData();
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        setRefreshComplete(error, refresh);
                    }
                });
            }
        });
    }

    /**
     * Reads the array stored under actName. The title field of each element becomes the
     * activityKey of all its media. Each media entry's mediaurl becomes a server item whose
     * position is its index within that element's media array. ACTIVITY events use
     * "activities"/"action", while COURSE and LEARNINGZONE use "items"/"item". Returns null when
     * the key is absent.
     */
    private ArrayList<EventPhoto> getActivityEventPhotos(EventInformation event, String actName, String title) {
        if (event._event != null && event._event.has(actName)) {
            ArrayList<EventPhoto> photos = new ArrayList<>();
            JSONArray acts = Network.parseJSONArrayValue(event._event, actName);
            if (acts != null) {
                try {
                    for (int j = 0; j < acts.length(); j++) {
                        JSONObject eventJ = acts.getJSONObject(j);
                        // getString throws when the title is missing. The catch below then ends
                        // the scan, keeping the items already collected.
                        String curTitle = eventJ.getString(title);
                        if (eventJ != null) {
                            JSONArray media = Network.parseJSONArrayValue(eventJ, "media");
                            if (media != null && media.length() > 0) {
                                for (int k = 0; k < media.length(); k++) {
                                    JSONObject mediaJ = media.getJSONObject(k);
                                    String mediaURL = mediaJ.getString("mediaurl");
                                    photos.add(new EventPhoto(event, curTitle, mediaURL, true, k, -1));
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return photos;
        } else {
            return null;
        }
    }

    /**
     * Only attachments with "src" count. If "thumb" is present the thumbnail is used with
     * optInt("duration"), which is 0 when absent; otherwise src is used with -1. index counts
     * accepted attachments only. Example: [src], [no src], [src, thumb, duration 30] gives
     * positions 0 (duration -1) and 1 (duration 30).
     */
    private ArrayList<EventPhoto> getReportEventPhotos(EventInformation event) {
        if (event._event.has("attachments")) {
            ArrayList<EventPhoto> photos = new ArrayList<>();
            JSONArray rlist = Network.parseJSONArrayValue(event._event, "attachments");
            if (rlist != null) {
                int index = 0;
                try {
                    for (int j = 0; j < rlist.length(); j++) {
                        JSONObject attaj = rlist.getJSONObject(j);
                        if (attaj != null && attaj.has("src")) {
                            if (!attaj.has("thumb")) {
                                String mediaURL = attaj.optString("src");
                                photos.add(new EventPhoto(event, null, mediaURL, true, index++, -1));
                            } else {
                                String mediaURL = attaj.optString("thumb");
                                int duration = attaj.optInt("duration");
                                photos.add(new EventPhoto(event, null, mediaURL, true, index++, duration));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return photos;
        } else {
            return null;
        }
    }

    /**
     * Returns one item, built from the first thumbnail and the event's duration (default 0), only
     * when both the "video" and "photo" arrays are non-empty. Otherwise it returns null.
     */
    private ArrayList<EventPhoto> getVideoEventPhotos(EventInformation event) {
        ArrayList<EventPhoto> photos = new ArrayList<>();
        JSONArray videos = Network.parseJSONArrayValue(event._event, "video");
        JSONArray thumbs = Network.parseJSONArrayValue(event._event, "photo");
        if (videos != null && videos.length() > 0) {
            if (thumbs != null && thumbs.length() > 0) {
                String mediaURL = thumbs.optString(0);
                int duration = Network.parseIntValue(event._event, "duration", 0);
                photos.add(new EventPhoto(event, null, mediaURL, true, 0, duration));
                return photos;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Collects each day's items through the extractor that matches each event's type, then splits
     * them into rows of COLUMN_IN_ROW. Days that yield nothing get no entry. The result is null
     * when there are no grouped events.
     */
    private TreeMap<GregorianCalendar, ArrayList<ArrayList<EventPhoto>>> generateDataTree() {
        if (mAllPhotos == null || mAllPhotos.isEmpty()) return null;
        TreeMap<GregorianCalendar, ArrayList<ArrayList<EventPhoto>>> data = new TreeMap<>(EventList.sDateComparator);
        int sz = mAllPhotos.size();
        GregorianCalendar dayAry[] = new GregorianCalendar[sz];
        mAllPhotos.keySet().toArray(dayAry);
        for (int i = 0; i < sz; i++) {
            GregorianCalendar key = dayAry[i];
            ArrayList<EventPhoto> photos = new ArrayList<>();
            ArrayList<EventInformation> events = mAllPhotos.get(key);
            if (events != null && !events.isEmpty()) {
                for (EventInformation event : events) {
                    if (ItofooProtocol.BabyEvent.valueOf(event._type) == ItofooProtocol.BabyEvent.ACTIVITY) {
                        ArrayList<EventPhoto> list = getActivityEventPhotos(event, "activities", "action");
                        if (list != null) {
                            photos.addAll(list);
                        }
                    } else if (ItofooProtocol.BabyEvent.valueOf(event._type) == ItofooProtocol.BabyEvent.COURSE || ItofooProtocol.BabyEvent.valueOf(event._type) == ItofooProtocol.BabyEvent.LEARNINGZONE) {
                        ArrayList<EventPhoto> list = getActivityEventPhotos(event, "items", "item");
                        if (list != null) {
                            photos.addAll(list);
                        }
                    } else if (ItofooProtocol.BabyEvent.valueOf(event._type) == ItofooProtocol.BabyEvent.REPORT) {
                        ArrayList<EventPhoto> list = getReportEventPhotos(event);
                        if (list != null) {
                            photos.addAll(list);
                        }
                    } else if (ItofooProtocol.BabyEvent.valueOf(event._type) == ItofooProtocol.BabyEvent.VIDEO) {
                        ArrayList<EventPhoto> list = getVideoEventPhotos(event);
                        if (list != null) {
                            photos.addAll(list);
                        }
                    } else {
                        // For the other types, each non-empty string in "photo" becomes a server
                        // item. Its position is the array index j, counting skipped entries.
                        JSONArray jArry = Network.parseJSONArrayValue(event._event, "photo");
                        if (jArry != null && jArry.length() > 0) {
                            for (int j = 0; j < jArry.length(); j++) {
                                String path = null;
                                try {
                                    path = jArry.getString(j);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (!TextUtils.isEmpty(path)) {
                                    int duration = -1;
                                    if (ItofooProtocol.BabyEvent.valueOf(event._type) == ItofooProtocol.BabyEvent.VIDEO) {
                                        duration = Network.parseIntValue(event._event, "duration", 0);
                                    }
                                    photos.add(new EventPhoto(event, null, path, true, j, duration));
                                }
                            }
                        }
                        if (ItofooProtocol.BabyEvent.valueOf(event._type) == ItofooProtocol.BabyEvent.VIDEO) {
                            if (event._attachments != null) {
                                String path = Network.parseStringValue(event._attachments, "photo", "");
                                if (!TextUtils.isEmpty(path)) {
                                    int duration = Network.parseIntValue(event._event, "duration", 0);
                                    photos.add(new EventPhoto(event, null, path, false, 0, duration));
                                }
                            }
                        } else {
                            // Local attachment paths become items with urlOrLocal false and the
                            // list index as position.
                            ArrayList<String> paths = event.getAttachments();
                            if (paths != null) {
                                for (int k = 0; k < paths.size(); k++) {
                                    String path = paths.get(k);
                                    if (!TextUtils.isEmpty(path)) {
                                        photos.add(new EventPhoto(event, null, path, false, k, -1));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (!photos.isEmpty()) {
                // Ceiling division: 9 items give ((9-1)/4)+1 = 3 rows, filled 4, 4 and 1; 4 items
                // give 1 row.
                int rowSize = ((photos.size() - 1) / COLUMN_IN_ROW) + 1;
                ArrayList<ArrayList<EventPhoto>> rowDatas = new ArrayList<>();
                for (int j = 0; j < rowSize; j++) {
                    ArrayList<EventPhoto> rowData = new ArrayList<>();
                    for (int k = 0; k < COLUMN_IN_ROW; k++) {
                        int index = j * COLUMN_IN_ROW + k;
                        if (index < photos.size()) {
                            rowData.add(photos.get(index));
                        }
                    }
                    rowDatas.add(rowData);
                }
                data.put(key, rowDatas);
            }
        }
        return data;
    }

    /**
     * Emits a header followed by that day's grid rows for every day, in mTreeData key order. Row
     * indexes here are what scrollToPosition and the list adapter use.
     */
    private ArrayList<ListItemData> generateTreeRowData() {
        ArrayList<ListItemData> rowDatas = new ArrayList<>();
        if (mTreeData == null || mTreeData.isEmpty()) return rowDatas;
        int sz = mTreeData.size();
        GregorianCalendar dayAry[] = new GregorianCalendar[sz];
        mTreeData.keySet().toArray(dayAry);
        for (GregorianCalendar key : dayAry) {
            ListItemData rowDataHeader = new ListItemData(key);
            rowDatas.add(rowDataHeader);
            ArrayList<ArrayList<EventPhoto>> dataArry = mTreeData.get(key);
            for (ArrayList<EventPhoto> array : dataArry) {
                ListItemData rowDataGridView = new ListItemData(array);
                rowDatas.add(rowDataGridView);
            }
        }
        return rowDatas;
    }

    /**
     * Shows the success or failure text on the side that was pulled: the header for a pull-down,
     * the footer for a pull-up.
     */
    private void setRefreshComplete(int error, boolean refresh) {
        String msg;
        msg = getString(R.string.main_refreshend);
        if (error == 0) {
            msg = getString(R.string.main_refreshend);
        } else {
            msg = getString(R.string.main_refresh_failed);
        }
        if (refresh) {
            ILoadingLayout proxy = pullToRefreshListView.getLoadingLayoutProxy(true, false);
            proxy.setImmediateLabel(msg);
        } else {
            ILoadingLayout proxy = pullToRefreshListView.getLoadingLayoutProxy(false, true);
            proxy.setImmediateLabel(msg);
        }
        // Ends the refresh 800 ms later so the label stays visible. The null check covers a view
        // torn down during the delay.
        pullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pullToRefreshListView == null)
                    return;

                pullToRefreshListView.onRefreshComplete();
            }
        }, 800);
    }


    /**
     * Packs the baby id, the item's event, activityKey and position through
     * ViewPhotoFragment.saveBundleArgs, and passes them under the "args" extra with request code
     * 1001.
     */
    private void startViewPhotoActivity(EventPhoto photo) {
        Bundle bundleArgs = new Bundle();
        ViewPhotoFragment.saveBundleArgs(bundleArgs, mBabyId, photo.event, photo.activityKey, photo.position);
        Intent intent = new Intent();
        intent.setClass(requireContext(), ViewPhotoActivity.class);
        intent.putExtra("args", bundleArgs);
        startActivityForResult(intent, 1001);
    }

    /**
     * Selects the row just above the matching grid row. Because index 0 is always a day header,
     * any match is at index 1 or later, so the result is never negative; when the match is a day's
     * first grid row, the day's header shows at the top.
     */
    private void scrollToPosition() {
        int row = getListItemPosition();
        if (row != -1) {
            mListView.setSelection(row - 1);
        }
    }

    /**
     * Returns the index of the first grid row holding an item with the requested event id and
     * position, whose activityKey is either null on both sides or equal. Returns -1 when nothing
     * matches or mTreeRowData is empty.
     */
    private int getListItemPosition() {
        int row = -1;
        for (int i = 0; i < mTreeRowData.size(); i++) {
            ListItemData itemData = mTreeRowData.get(i);
            if (itemData.photos == null || itemData.photos.isEmpty()) {
                continue;
            }
            for (EventPhoto data : itemData.photos) {
                if (data.event._eventId == getEventId() && data.position == mPosition && (data.activityKey == null && mActivityKey == null || data.activityKey != null && data.activityKey.equals(mActivityKey))) {
                    return i;
                }
            }
        }
        return row;
    }

    private int getEventId() {
        return mEventInfo != null ? mEventInfo._eventId : 0;
    }

    /**
     * Enters selection mode with an empty selection and rebinds so check marks appear. The bottom
     * bar stays hidden until the first item is picked.
     */
    private void onClickSelect() {
        setSelectionMode(true);
        setCustomTitle(R.string.allphoto_select_title);
        setRightTextButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancel();
            }
        });
        // Cleared so items from an earlier selection session do not carry over.
        mSelectionArray.clear();
        mAdapter.notifyDataSetChanged();
    }

    private void onClickCancel() {
        setSelectionMode(false);
        setTitleType();
        setRightTextButton(R.string.select, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSelect();
            }
        });
        mSelectionArray.clear();
        mAdapter.notifyDataSetChanged();
        hideBottomBar();
    }

    /**
     * Toggles one item. An already-selected item is removed. An unselected item is added only if
     * its duration is not positive, the cap has not been reached, and its image is available. The
     * title count is updated afterwards.
     */
    private void onSelectPhoto(EventPhoto photo) {
        boolean isSelectionEmpty = mSelectionArray.isEmpty();
        if (mSelectionArray.contains(photo)) {
            mSelectionArray.remove(photo);
        } else if (photo.videoDuration <= 0) {

            if (mSelectionArray.size() >= MAX_SELECTION_COUNT) {
                Toast.makeText(getActivity(), String.format(getString(R.string.allphoto_select_max_limit), MAX_SELECTION_COUNT), Toast.LENGTH_SHORT).show();
                return;
            }

            // A server item needs an entry in the disk cache under its domain-prefixed URL, the
            // same key that save and share read; a local item needs its file to exist. Otherwise
            // the tap is ignored silently.
            if (photo.urlOrLocal) {
                String url = String.format("%s/%s", Network.getInstance().getDomainSSL(), photo.photo);
                if (ImageUtility.getPhotoCacheImageLoader(getActivity()).getDiskCache().get(url) == null) {
                    return;
                }
            } else {
                if (!MediaStoreUtility.isFileExists(Uri.parse(photo.photo))) {
                    return;
                }
            }

            mSelectionArray.add(photo);
        }
        setCustomTitle(String.format(getString(R.string.allphoto_select_title_count), mSelectionArray.size()));

        // isSelectionEmpty was taken before the change, so the bar appears when going from 0 to 1
        // item. Going from 1 to 0 hides it through the next check.
        if (isSelectionEmpty && photo.videoDuration <= 0) {
            showBottomBar();
        }

        if (mSelectionArray.isEmpty()) {
            hideBottomBar();
        }

        mAdapter.notifyDataSetChanged();
    }

    private void showBottomBar() {
        mBottomBar.setVisibility(View.VISIBLE);
    }

    private void hideBottomBar() {
        mBottomBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing with an empty selection. Server items are saved from the image cache and
     * skipped when not cached; local items are saved from their Uri. Only if at least one save
     * succeeds does it report success and leave selection mode. If all fail the selection is kept.
     */
    private void onClickSave() {
        if (mSelectionArray.isEmpty()) {
            return;
        }
        boolean anySaved = false;

        FragmentActivity activity = getActivity();
        for (EventPhoto data : mSelectionArray) {
            if (data.urlOrLocal) {
                String url = String.format("%s/%s", Network.getInstance().getDomainSSL(), data.photo);
                String fileName = getFileNameByUrl(url);
                // Uncached server items are skipped and do not count toward anySaved.
                if (ImageUtility.getPhotoCacheImageLoader(activity).getDiskCache().get(url) == null) {
                    continue;
                }

                // The file name is the last path segment of the cache URL. The results are OR-ed,
                // so a single success is enough.
                anySaved |= ImageUtility.saveCachePhoto(activity, ImageUtility.getPhotoCacheImageLoader(activity), url, fileName);
            } else {
                Uri uri = Uri.parse(data.photo);
                String fileName = getFileNameByUrl(VideoCapture.getPath(activity, uri));
                anySaved |= ImageUtility.saveLocalPhoto(activity, uri, fileName);
            }
        }

        if (anySaved) {
            Toast.makeText(activity, getString(R.string.saved), Toast.LENGTH_LONG).show();
            onClickCancel();
        } else {
            Toast.makeText(activity, getString(R.string.savefailed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing with an empty selection. Server items are copied out of the image cache to a
     * file and turned into a shareable Uri by FileProviderUtility.fixUri; local items are passed
     * as their own Uri. Selection mode stays on after sharing.
     */
    private void onClickShare() {
        if (mSelectionArray.isEmpty()) {
            return;
        }

        FragmentActivity activity = getActivity();
        ArrayList<Uri> multipleImageUri = new ArrayList<>();

        for (EventPhoto data : mSelectionArray) {
            if (data.urlOrLocal) {
                String url = String.format("%s/%s", Network.getInstance().getDomainSSL(), data.photo);
                // When the copy returns null the item is left out of the share.
                File file = ImageUtility.copyCachePhoto(activity, ImageUtility.getPhotoCacheImageLoader(activity), url);
                if (file != null) {
                    multipleImageUri.add(FileProviderUtility.fixUri(getActivity(), file, null));
                }
            } else {
                multipleImageUri.add(Uri.parse(data.photo));
            }
        }

        // The share is sent with the image MIME type only if at least one Uri was collected.
        if (!multipleImageUri.isEmpty()) {
            ImageUtility.shareMultipleImageUri(activity, multipleImageUri, Mime.MIME_IMAGE.getMimeType());
        }
    }

    /**
     * Only PHOTO and VIDEO set a title; any other event type leaves the current title unchanged.
     */
    private void setTitleType() {
        if (mEventType == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
            super.setCustomTitle(R.string.allphotos);
        } else if (mEventType == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
            super.setCustomTitle(R.string.allvideos);
        }
    }

    /**
     * Returns the text after the last '/'. When there is no slash, lastIndexOf gives -1, so the
     * whole string is returned. Example: "a/b.jpg" gives "b.jpg".
     */
    private String getFileNameByUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
