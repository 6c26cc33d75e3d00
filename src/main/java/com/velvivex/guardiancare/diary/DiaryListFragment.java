/*
 * Shows the diary as a scrolling list grouped under month header rows, with pull-to-refresh that
 * loads newer entries from the top and older ones from the bottom. Other features are a search box
 * in the action bar, a date picker that jumps to a day, tap to open an entry, and long-press to
 * delete the user's own entries. Rows are read from the shared DiaryData.sInstance.mDiaryList, or,
 * while searching, from mSearchKeys and mSearchGroupEvents, which filterByText rebuilds. The
 * adapter turns each flat list position into a GroupIndex whose index is -1 for a month header.
 * DiaryData reports changes through a delegate registered in onViewCreated and removed in
 * onDestroyView; callbacks that arrive while the fragment is not resumed are queued and replayed
 * later.
 */
package com.velvivex.guardiancare.diary;

import android.annotation.SuppressLint;
import android.app.ActionBar.LayoutParams;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.guardiancare.MainActivity;
import com.velvivex.guardiancare.OnlineFragment;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.picture.PictureFragment;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.CFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the SearchView listeners so that the search field in the action bar reports typed
 * text and its closing back to this fragment.
 */
public class DiaryListFragment extends CFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Pull-to-refresh wrapper around the list. It is set to null in onDestroyView, and the delayed
     * runnables check for null before they touch it.
     */
    private PullToRefreshListView mRefreshListView;
    /**
     * Search-entry row. It is added to the list as a header when not searching and removed while
     * the search action bar is shown.
     */
    private View mListHeaderView;
    private LinearLayout mSearchLayout;
    /**
     * Inner ListView of mRefreshListView. Header views count as positions, so every setSelection
     * call adds getHeaderViewsCount().
     */
    private ListView mListView;
    private DiaryListAdapter mAdapter;
    private DiaryListChangeListener mDiaryListChangeListener;
    /**
     * True while the action bar shows the search layout in place of mTitleView. It guards against
     * swapping the custom view twice.
     */
    private boolean mbShowSearchTitle;

    /**
     * Date chosen in the date picker. It is held until the next list-change callback scrolls to
     * it, then cleared.
     */
    private GregorianCalendar mSpecialDate;

    /**
     * When true, the adapter reads rows from the search containers instead of the shared diary
     * list. onQueryTextChange sets it and onClose clears it.
     */
    private boolean mbSearchOn;
    /**
     * Makes the initial scroll past the search header happen only once per fragment instance.
     */
    private boolean mbHideSearch;

    /**
     * Month keys of the search results, in the order filterByText added them. An index into this
     * list is GroupIndex.header in search mode.
     */
    private ArrayList<GregorianCalendar> mSearchKeys;
    /**
     * Matched events for each month key, ordered by DiaryData.DiaryList.sEventComparetor. getCount
     * and getPositionByGroupIndex walk its values(), while getSearchGroupIndex walks mSearchKeys.
     */
    private TreeMap<GregorianCalendar, ArrayList<DiaryData.DiaryEvent>> mSearchGroupEvents;

    private SearchView mSearchView;
    /**
     * Right-side action bar buttons. They are inflated once and re-added to the activity's bar
     * container each time createRightButtons runs.
     */
    LinearLayout mRightBarContainer;
    /**
     * Delete menu currently open. It is kept so onDestroyView can dismiss it.
     */
    ZDialogFragment.MenuDialogFragment mDeleteMenu;

    /**
     * The action bar custom view that was there before the search layout replaced it. It is put
     * back when search ends.
     */
    private View mTitleView;
    /**
     * Last query text. It is written back into a new SearchView when the search bar is shown
     * again.
     */
    private String mFilterString;

    /**
     * Cached title view of a month header row, stored as that row's tag.
     */
    private static class ViewHolderHeader {

        TextView title;
    }

    /**
     * Cached child views of a diary row. The tag of its image view holds the DiaryEvent that the
     * row's click handlers act on.
     */
    private static class ViewHolderCell {

        WebImageView image;
        ImageView imageLocal;
        TextView textview_time;
        ImageView img_lock;
        TextView textview_day;
        TextView textview_week;
        TextView textView_share;
        TextView textview_content;
        TextView textview_location;
        FrameLayout fl_loc;
        ProgressBar indicator;
        FrameLayout layout;
    }

    /**
     * Receives DiaryData callbacks. If the fragment is not resumed, each callback packs its
     * arguments into a ResDiaryListChangeListener and queues it with addDoItOnResumeJob instead of
     * touching views.
     */
    private class DiaryListChangeListener implements DiaryData.ToddlerCareDiaryDelegate {

        @Override
        public void onDiaryListChanged(int result, boolean move) {
            if (!isResumed()) {
                ResDiaryListChangeListener res = new ResDiaryListChangeListener();
                res.resType = ResDiaryListChangeListener.ResOnDiaryListChanged;
                res.error = result;
                res.history = move;

                addDoItOnResumeJob(res);

                return;
            }

            // Runs before the result check so the refresh spinner stops and shows a failure label
            // even when loading failed.
            setRefreshComplete(result, move);

            if (result != 0) {
                return;
            }

            // The search containers were filled from the diary list at filter time, so they are
            // rebuilt here before the adapter is told to redraw.
            if (mbSearchOn) {
                filterByText();
            }
            mAdapter.notifyDataSetChanged();

            // Does nothing unless a date was picked. After a date-pick load completes, this moves
            // the list to that date.
            ScrollOnFilterDate();
        }

        @Override
        public void onDeleteDiary(int result) {
            if (!isResumed()) {
                ResDiaryListChangeListener res = new ResDiaryListChangeListener();
                res.resType = ResDiaryListChangeListener.ResOnDeleteDiary;
                res.error = result;

                addDoItOnResumeJob(res);

                return;
            }

            // A nonzero result means failure. Values below -10 choose the network message: -11
            // shows delete_fail_network, while -1 shows delete_fail.
            if (result != 0) {
                ZDialogFragment.ZAlertViewFragment
                        .newInstance(result < -10 ? R.string.delete_fail_network : R.string.delete_fail)
                        .show(getFragmentManager(), "delete_fail");
                return;
            }

            if (mbSearchOn) {
                filterByText();
            }

            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void OnDiaryStateChanged(DiaryData.DiaryEvent diary) {
            if (!isResumed()) {
                ResDiaryListChangeListener res = new ResDiaryListChangeListener();
                res.resType = ResDiaryListChangeListener.ResOnDiaryStateChanged;
                res.diary = diary;

                addDoItOnResumeJob(res);

                return;
            }

            // A state change only alters how an existing row is drawn, so the search results are
            // not rebuilt.
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Queued replay of one callback. resType selects which of the fields below are used.
         */
        class ResDiaryListChangeListener implements BaseFragment.DoItOnResume {

            static final int ResOnDiaryListChanged = 0;
            static final int ResOnDeleteDiary = 1;
            static final int ResOnDiaryStateChanged = 2;

            int resType;
            int error;
            boolean history;
            DiaryData.DiaryEvent diary;

            @Override
            public void doIt() {
                switch (resType) {
                    case ResOnDiaryListChanged:
                        // Calls the same callback again. If the fragment is resumed by then, the
                        // UI is updated; otherwise the callback queues itself once more.
                        onDiaryListChanged(error, history);
                        break;
                    case ResOnDeleteDiary:
                        onDeleteDiary(error);
                        break;
                    case ResOnDiaryStateChanged:
                        OnDiaryStateChanged(diary);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The Class DiaryListAdapter.
     */
    private static class DiaryListAdapter extends WeakReferenceBaseAdapter<DiaryListFragment> {

        /**
         * Instantiates a new diary list adapter.
         *
         * @param context context
         */
        public DiaryListAdapter(DiaryListFragment context) {
            // Keeps the fragment through the base adapter. Every method reads fragment state
            // through getReference().
            super(context);
        }

        @Override
        public int getCount() {

            // In search mode, there is one row for each month key plus one for each matched event.
            // For example, two months with 3 and 1 matches give 2 + 4 = 6 rows.
            if (getReference().mbSearchOn) {
                int dayCount = getReference().mSearchKeys.size();
                int diaryCount = 0;
                Collection<ArrayList<DiaryData.DiaryEvent>> values = getReference().mSearchGroupEvents.values();

                for (ArrayList<DiaryData.DiaryEvent> value : values) {
                    diaryCount += value.size();
                }

                return dayCount + diaryCount;
            }

            // Outside search, the diary list's group count covers header and entry rows together,
            // as getItemViewType and getView map the same positions to both kinds.
            return DiaryData.sInstance.mDiaryList.getGroupCount();
        }

        @Override
        public Object getItem(int position) {

            // The adapter resolves rows itself through GroupIndex, so getItem and getItemId carry
            // no data.
            return null;
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a diary cell and type 1 a month header. This lets the ListView recycle
            // each kind separately, so the casts of getTag in getView stay valid.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            if (getReference().mbSearchOn) {
                GroupIndex group = getReference().getSearchGroupIndex(position);

                if (group != null) {
                    // An index of -1 marks a month header row; any other index, or no group at
                    // all, is treated as a cell.
                    if (group.index == -1) {
                        return 1;
                    }
                }

                return 0;
            }

            DiaryData.DiaryList list = DiaryData.sInstance.mDiaryList;

            if (list != null) {
                GroupIndex group = list.getGroupIndexByIndex(position);

                if (group != null) {
                    if (group.index == -1) {
                        return 1;
                    }
                }
            }

            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            DiaryData.DiaryList dlist = DiaryData.sInstance.mDiaryList;

            // With no diary list yet, convertView is handed back as is, and it may be null.
            if (dlist == null) {
                return view;
            }

            GroupIndex group = null;

            if (!getReference().mbSearchOn) {
                group = dlist.getGroupIndexByIndex(position);
            } else {
                group = getReference().getSearchGroupIndex(position);
            }

            if (group == null) {
                return view;
            }

            // Header row: it only shows the month, taken from the diary list by section index or
            // from mSearchKeys while searching.
            if (group.index == -1) {
                ViewHolderHeader viewHolder;
                if (view == null) {
                    view = getReference().getActivity().getLayoutInflater().inflate(R.layout.diarylist_item_header, null);

                    viewHolder = new ViewHolderHeader();
                    viewHolder.title = (TextView) view.findViewById(R.id.textView_mon);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolderHeader) view.getTag();
                }

                GregorianCalendar date;

                if (!getReference().mbSearchOn) {
                    date = dlist.getDateByGroupIndex(group.header);
                } else {
                    date = getReference().mSearchKeys.get(group.header);
                }

                // Gives the year followed by the full month name, in the default locale.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy MMMM");
                String dateString = formatter.format(date.getTime());
                viewHolder.title.setText(dateString);

                return view;
            }

            ViewHolderCell viewHolder;
            if (view == null) {
                view = getReference().getActivity().getLayoutInflater().inflate(R.layout.diarylist_item_cell, null);

                // The listeners are attached only when a row is first inflated. They read the
                // diary from the image tag at click time, so a recycled row acts on whichever
                // diary it currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ViewHolderCell holder = (ViewHolderCell) v.getTag();

                        if (holder != null && holder.image != null) {
                            Object tag = holder.image.getTag();

                            if (tag != null && tag instanceof DiaryData.DiaryEvent) {
                                getReference().onClickItem((DiaryData.DiaryEvent) tag);
                            }
                        }
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        final ViewHolderCell holder = (ViewHolderCell) v.getTag();

                        if (holder != null && holder.image != null) {
                            Object tag = holder.image.getTag();

                            if (tag != null && tag instanceof DiaryData.DiaryEvent) {
                                Network.getInstance();
                                final DiaryData.DiaryEvent diary = (DiaryData.DiaryEvent) tag;

                                // The delete menu opens only for entries whose userid matches the
                                // signed-in user. Returning true consumes the long press in every
                                // case, so no normal click follows.
                                int userid = Network.parseIntValue(diary._event, "userid", 0);

                                if (userid == Network.getInstance().getUserId()) {
                                    getReference().onLongClickItem(diary);
                                }
                            }
                        }

                        return true;
                    }
                });

                viewHolder = new ViewHolderCell();
                viewHolder.image = (WebImageView) view.findViewById(R.id.imageView_photo);
                viewHolder.textview_time = (TextView) view.findViewById(R.id.textView_time);
                viewHolder.img_lock = (ImageView) view.findViewById(R.id.img_lock);
                viewHolder.textview_day = (TextView) view.findViewById(R.id.textView_day);
                viewHolder.textview_week = (TextView) view.findViewById(R.id.textView_week);
                viewHolder.textView_share = (TextView) view.findViewById(R.id.textView_share);
                viewHolder.textview_content = (TextView) view.findViewById(R.id.textView_content);
                viewHolder.textview_location = (TextView) view.findViewById(R.id.textView_location);
                viewHolder.fl_loc = (FrameLayout) view.findViewById(R.id.fl_loc);
                viewHolder.indicator = (ProgressBar) view.findViewById(R.id.progressBar_indicator);
                viewHolder.imageLocal = (ImageView) view.findViewById(R.id.imageView_local);
                viewHolder.layout = (FrameLayout) view.findViewById(R.id.layout_right);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderCell) view.getTag();
            }

            DiaryData.DiaryEvent diary;

            if (!getReference().mbSearchOn) {
                diary = dlist.getDiaryByGroupIndex(group);
            } else {
                diary = getReference().getDiaryByGroupIndex(group);
            }

            // The tag must be set for every bind, before the content is drawn, so the click
            // handlers find the current diary.
            viewHolder.image.setTag(diary);

            updateCellcontent(viewHolder, diary);

            return view;
        }

        /**
         * Update cellcontent.
         *
         * @param viewHolder the view holder
         * @param diary the diary
         */
        private void updateCellcontent(ViewHolderCell viewHolder, final DiaryData.DiaryEvent diary) {

            // Draws one diary row: photo, status overlay, date parts, share/lock markers, text and
            // location.
            final Resources res = getReference().getResources();

            final float scaledDensity = res.getDisplayMetrics().density;

            int iImageHeight = viewHolder.image.getMeasuredHeight();
            int iImageWidth = viewHolder.image.getMeasuredWidth();
            if (iImageHeight == 0 || iImageWidth == 0) {
                iImageHeight = viewHolder.image.getHeight();
                iImageWidth = viewHolder.image.getWidth();
            }
            if (iImageHeight == 0 || iImageWidth == 0) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.layout.getLayoutParams();
                if (layoutParams != null) {
                    iImageHeight = layoutParams.height;
                    iImageWidth = layoutParams.width;
                }
            }

            viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            boolean bDisplayPhoto = false;

            // Photo source order: first the first URL in the event's "photo" array, then the first
            // local attachment, and otherwise the broken-photo placeholder with the image hidden.
            JSONArray phototArray = Network.parseJSONArrayValue(diary._event, "photo");
            if (phototArray != null && phototArray.length() > 0) {
                bDisplayPhoto = true;
                String strPhotoURL = "";
                try {
                    // If reading the first entry throws, the URL stays empty and is still passed
                    // on for display.
                    strPhotoURL = phototArray.getString(0);
                } catch (JSONException e) {
                }

                BabyUtility.displayPhotoImage(strPhotoURL, viewHolder.image);
            } else if (diary.attachments != null && diary.attachments.size() > 0) {
                bDisplayPhoto = true;
                BabyUtility.displayPhotoFile(diary.attachments.get(0), viewHolder.image);
            } else {
                viewHolder.image.setImageURL("", 0, R.drawable.photos_broken);
            }

            // The right column collapses to width 0 only for a posted (StateNormal) entry with no
            // photo. Local and posting entries keep the 80dp column so their status icons show; at
            // density 2.0 that is 160 px.
            if (!bDisplayPhoto && diary._state == DiaryData.DiaryState.StateNormal) {
                LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) viewHolder.layout.getLayoutParams();
                rlp.width = 0;
                viewHolder.layout.setLayoutParams(rlp);
            } else {
                LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) viewHolder.layout.getLayoutParams();
                rlp.width = (int) (80 * scaledDensity);
                viewHolder.layout.setLayoutParams(rlp);
            }

            // INVISIBLE rather than GONE keeps the image's space inside the column.
            viewHolder.image.setVisibility(bDisplayPhoto ? View.VISIBLE : View.INVISIBLE);

            // StateLocal shows the resend icon with a dimmed photo. StatePosting shows the
            // progress indicator, hidden through alpha rather than visibility, with a dimmed
            // photo. StateNormal shows neither, at full opacity.
            switch (diary._state) {
                case StateLocal:
                    viewHolder.indicator.setAlpha(0f);
                    viewHolder.imageLocal.setVisibility(View.VISIBLE);
                    viewHolder.image.setAlpha(0.3f);
                    break;
                case StateNormal:
                    viewHolder.indicator.setAlpha(0f);
                    viewHolder.imageLocal.setVisibility(View.GONE);
                    viewHolder.image.setAlpha(1.0f);
                    break;
                case StatePosting:
                    viewHolder.indicator.setAlpha(1f);
                    viewHolder.imageLocal.setVisibility(View.GONE);
                    viewHolder.image.setAlpha(0.3f);
                    break;
                default:
                    break;
            }

            // This listener is replaced on every bind, so a recycled row resubmits the diary it
            // now shows, not the one it showed before.
            viewHolder.imageLocal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(BaseApplication.sharedApplication(), R.string.send_failture_local_save_resend_tips, Toast.LENGTH_SHORT).show();
                    DiaryData.sInstance.mDiaryList.onReSubmit(diary);
                }
            });

            // The formatters use the default locale and time zone: "dd" is the two-digit day,
            // "HH:mm" 24-hour time and "EEEE" the full weekday name.
            SimpleDateFormat formatter = new SimpleDateFormat("dd");
            String dayString = formatter.format(diary._time.getTime());
            viewHolder.textview_day.setText(dayString);
            viewHolder.textview_day.setTextSize(28f);

            SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm");
            String timeString = formatter1.format(diary._time.getTime());
            viewHolder.textview_time.setText(timeString);
            viewHolder.textview_time.setTextSize(10f);

            SimpleDateFormat formatter2 = new SimpleDateFormat("EEEE");
            String weekString = formatter2.format(diary._time.getTime());
            viewHolder.textview_week.setText(weekString);
            viewHolder.textview_week.setTextSize(10f);

            Network.getInstance();
            int userid = Network.parseIntValue(diary._event, "userid", 0);

            // Unshared entries show the lock. Shared entries hide it, and show the share label
            // only when another user wrote them.
            boolean shared = Network.parseBooleanExValue(diary._event, "shared", false);
            if (shared) {
                if (userid == Network.getInstance().getUserId()) {
                    viewHolder.textView_share.setVisibility(View.GONE);
                } else {
                    viewHolder.textView_share.setVisibility(View.VISIBLE);
                }

                viewHolder.img_lock.setVisibility(View.GONE);

            } else {
                viewHolder.textView_share.setVisibility(View.GONE);
                viewHolder.img_lock.setVisibility(View.VISIBLE);
            }

            String content = Network.parseStringValue(diary._event, "content", "");

            viewHolder.textview_content.setText(content);

            // 1024.0 is the fallback passed in and compared against below, so either coordinate
            // equal to it is treated as having no location.
            double longitude = Network.parseDoubleValue(diary._event, "longitude", 1024.0);
            double latitude = Network.parseDoubleValue(diary._event, "latitude", 1024.0);

            if ((longitude == 1024.0 || latitude == 1024.0)) {
                viewHolder.textview_location.setText("");
                // Another user's shared entry gets 2 content lines, any other entry 3. The same
                // rule is repeated in the location branch.
                if (shared && userid != Network.getInstance().getUserId()) {
                    viewHolder.textview_content.setLines(2);
                } else {
                    viewHolder.textview_content.setLines(3);
                }

                viewHolder.fl_loc.setVisibility(View.GONE);
            } else {
                String address = Network.parseStringValue(diary._event, "address", "");

                if (address.length() <= 0) {
                    // With no address text, the coordinates are shown with three decimals:
                    // latitude 35.6895 and longitude 139.6917 give "35.690° N,139.692° E".
                    address = String.format("%.3f° N,%.3f° E", latitude, longitude);
                }

                viewHolder.textview_location.setText(address);
                if (shared && userid != Network.getInstance().getUserId()) {
                    viewHolder.textview_content.setLines(2);
                } else {
                    viewHolder.textview_content.setLines(3);
                }

                viewHolder.textview_location.setTextColor(getReference().getResources().getColor(R.color.actionbar_bg));
                viewHolder.fl_loc.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The search containers and flags are created here and released in onDestroy, so a search
     * survives the view being destroyed and rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSearchKeys = new ArrayList<>();
        mSearchGroupEvents = new TreeMap<>(DiaryData.DiaryList.sEventComparetor);

        mbSearchOn = false;
        mbHideSearch = false;
    }

    @Override
    public void onDestroy() {
        mSearchKeys = null;
        mSearchGroupEvents = null;

        super.onDestroy();
    }

    /**
     * Swaps the action bar's custom view for the search layout and saves the previous one in
     * mTitleView. The mbShowSearchTitle guard keeps repeated calls from saving the search view
     * itself as the title.
     */
    private void showSearchActionbar() {
        if (!mbShowSearchTitle) {
            LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflator.inflate(R.layout.actionbar_search, null);

            mTitleView = getActivity().getActionBar().getCustomView();
            getActivity().getActionBar().setCustomView(customView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            mSearchView = (SearchView) customView.findViewById(R.id.searchView_title);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setOnCloseListener(this);
            // Opens the field expanded, not as an icon, so the user can type at once.
            mSearchView.setIconified(false);

            if (mFilterString != null && mFilterString.length() > 0) {
                mSearchView.setQuery(mFilterString, true);
            }

            // The search-entry row is removed while the real search field is showing.
            mListView.removeHeaderView(mListHeaderView);

            mbShowSearchTitle = true;
        }
    }

    /**
     * Used when the view is torn down. It unhooks the SearchView listeners and drops the reference
     * before restoring the title, and, unlike restoreActionBar, it does not re-add the list
     * header.
     */
    private void resetSearchActionbar() {
        if (mbShowSearchTitle) {
            mSearchView.setOnQueryTextListener(null);
            mSearchView.setOnCloseListener(null);
            mSearchView = null;

            getActivity().getActionBar().setCustomView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            mbShowSearchTitle = false;
        }
    }

    /**
     * Clears the activity's right bar container and adds the cached button layout. Because the
     * layout is inflated only once, its click listeners are set only once.
     */
    private void createRightButtons() {
        final ActionBarBaseActivity mainActivity = getActionBarBaseActivity();
        FrameLayout barRightContainer = mainActivity.getBarRightContainer();
        barRightContainer.removeAllViews();

        if (mRightBarContainer == null) {
            mRightBarContainer = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.diary_bar_layer, null);

            ImageButton button_calender = (ImageButton) mRightBarContainer.findViewById(R.id.calendar);

            button_calender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Opens the date picker. The chosen date flows through OnFilterDate and is
                    // scrolled to once the load callback arrives.
                    onClickCalender();
                }

            });

            ImageButton button_photo = (ImageButton) mRightBarContainer.findViewById(R.id.picture);

            button_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    PictureFragment photoFragment = PictureFragment.newInstance();
                    mainActivity.pushZFragment(photoFragment);
                }
            });
        }

        barRightContainer.addView(mRightBarContainer);
    }

    private void removeRightButtons() {
        final ActionBarBaseActivity mainActivity = getActionBarBaseActivity();
        FrameLayout barRightContainer = mainActivity.getBarRightContainer();
        barRightContainer.removeAllViews();
    }

    /**
     * Leaves search mode after the close button: it hides the keyboard, restores the title, back
     * button and right buttons, and puts the search header back into the list.
     */
    @SuppressLint("NewApi")
    public void restoreActionBar() {
        if (mbShowSearchTitle) {
            hideSoftInput();
            getActivity().getActionBar().setCustomView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            setBackButton();
            createRightButtons();

            mListView.addHeaderView(mListHeaderView);

            mbShowSearchTitle = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 2002 with a negative "addNew" id, such as -5, is the only case handled. The
        // scroll is queued because an activity result is delivered before the fragment resumes.
        if (requestCode == 2002 && resultCode == Activity.RESULT_OK && data != null) {
            int addLocalId = data.getIntExtra("addNew", 0);
            if (addLocalId < 0) {
                final int localDiaryId = addLocalId;
                addDoItOnResumeJob(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        scrollToAddedEvent(localDiaryId);
                    }
                });
            }
        }

        // Request 2001 carries an "args" bundle. A selected_baby_id of 0, which is also what
        // getInt returns when the key is missing, opens nothing; otherwise the stack is cleared
        // and a ChatFragment is pushed on the home tab.
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle args = data.getBundleExtra("args");

            if (args != null) {
                int babyID = args.getInt("selected_baby_id");
                if (babyID != 0) {
                    int topicId = args.getInt("topic_id");
                    ArrayList<String> images = args.getStringArrayList("images");
                    ArrayList<String> imageUrls = args.getStringArrayList("imageurls");
                    popAllStackFragments();

                    MainActivity mainActivity = (MainActivity) getActivity();

                    if (mainActivity != null) {
                        OnlineFragment onlineFragment = mainActivity.getOnlineFragment();
                        if (onlineFragment != null) {
                            onlineFragment.setHomeSelectedTab("interlocution");
                        }

                        ChatFragment chatFragment = ChatFragment.newInstance(babyID, topicId, true, null, images, imageUrls);

                        mainActivity.pushZFragment(chatFragment);
                    }
                }
            }
        }
    }

    /**
     * First looks the id up directly. If that fails, it asks the list which id it recorded for
     * this local id, where 0 means none, and scrolls to that entry.
     */
    private void scrollToAddedEvent(int localId) {
        DiaryData.DiaryEvent diary = DiaryData.sInstance.mDiaryList.eventWithID(localId);
        if (diary != null) {
            scrollToEvent(diary);
        } else {
            int diaryID = DiaryData.sInstance.mDiaryList.getAddedEventByLocalId(localId);
            if (diaryID != 0) {
                diary = DiaryData.sInstance.mDiaryList.eventWithID(diaryID);
                if (diary != null) {
                    scrollToEvent(diary);
                }
            }
        }
    }

    /**
     * Rebuilds the action bar for the current mode. In search mode, the search field replaces the
     * title; otherwise the header, back button and right buttons are restored.
     */
    private void initTitleBar() {
        super.restoreBarLeft();
        super.restoreBarRight();

        if (mbSearchOn) {
            showSearchActionbar();
            getDiaryFragment().hideFloatHandle();
        } else {
            // The search header is added only when the list reports exactly one header view.
            if (mListView.getHeaderViewsCount() == 1) {
                mListView.addHeaderView(mListHeaderView);

                if (!mbHideSearch) {
                    mbHideSearch = true;
                    // On first display, the list scrolls to the first row after the headers, so
                    // the search row stays hidden until the user scrolls up.
                    mListView.setSelection(mListView.getHeaderViewsCount());
                }

            }
            setBackButton();
            createRightButtons();

            getDiaryFragment().resetFloatHandle();
        }
    }

    private void resetTitleBar() {
        if (mbShowSearchTitle) {
            resetSearchActionbar();
        } else {
            mListView.removeHeaderView(mListHeaderView);
            // The screen that follows has already put its own buttons there when this view goes.
            if (com.velvivex.itofoolibrary.common.ZFragment.holdsFrame(this)) {
                removeRightButtons();
            }
        }
    }

    private void onClickCalender() {
        showDatePickerDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root attributes are resolved when the
        // fragment manager attaches the view.
        View rootView = inflater.inflate(R.layout.diarylist, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new DiaryListAdapter(this);

        mRefreshListView = (PullToRefreshListView) view.findViewById(R.id.diary_listView);
        // getLoadingLayoutProxy(true, false) addresses the top loading layout and (false, true)
        // the bottom one; only the bottom uses the history-loading label.
        ILoadingLayout loadingLayoutProxy = mRefreshListView.getLoadingLayoutProxy(true, false);

        loadingLayoutProxy.setPullLabel(getString(R.string.main_dragforupdating));
        loadingLayoutProxy.setReleaseLabel(getString(R.string.main_droptoloading));
        loadingLayoutProxy.setRefreshingLabel(getString(R.string.main_loading));

        ILoadingLayout layoutProxy = mRefreshListView.getLoadingLayoutProxy(false, true);
        layoutProxy.setPullLabel(getString(R.string.main_dragforupdating));
        layoutProxy.setReleaseLabel(getString(R.string.main_droptoloading));
        layoutProxy.setRefreshingLabel(getString(R.string.main_loading_history));

        mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down checks for newer entries and pull-up fetches older ones. Both end in
                // onDiaryListChanged, where move tells setRefreshComplete which end to label.
                DiaryData.checkLastDiaries();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                DiaryData.getOlderDiaries();
            }
        });

        mRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<ListView>(mRefreshListView.getContext()));

        mListView = mRefreshListView.getRefreshableView();
        mListView.setAdapter(mAdapter);

        LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListHeaderView = inflator.inflate(R.layout.diarylist_item_search, null);

        mSearchLayout = (LinearLayout) mListHeaderView.findViewById(R.id.layout_search);
        mSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDiaryFragment().hideFloatHandle();
                showSearchActionbar();
            }
        });

        // listen for diary list changes
        mDiaryListChangeListener = new DiaryListChangeListener();
        // Registered here and removed in onDestroyView, so callbacks reach this fragment only
        // while its view exists.
        DiaryData.sInstance.addDelegate(mDiaryListChangeListener);

        // When checkDiaries returns true, the spinner appears after 500 ms. The runnable checks
        // for null because the view may be destroyed in the meantime.
        boolean rsp = DiaryData.checkDiaries();

        if (rsp) {
            mRefreshListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mRefreshListView == null) {
                        return;
                    }

                    mRefreshListView.setRefreshing(true);
                }
            }, 500);
        }

        // Must run after mListView and mListHeaderView exist, since it adds the header to the
        // list.
        initTitleBar();
    }

    @Override
    public void onDestroyView() {
        // The title bar is reset first, while mListView and the header still exist. The delegate
        // is removed before mAdapter is cleared, because callbacks call
        // mAdapter.notifyDataSetChanged.
        resetTitleBar();

        if (mDeleteMenu != null) {
            mDeleteMenu.dismissAllowingStateLoss();
            mDeleteMenu = null;
        }

        DiaryData.sInstance.delDelegate(mDiaryListChangeListener);
        mDiaryListChangeListener = null;

        mRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2) null);
        mRefreshListView = null;

        mListView.setAdapter(null);
        mListView = null;

        mAdapter = null;
        mSearchLayout.setOnClickListener(null);
        mSearchLayout = null;
        mListHeaderView = null;

        super.onDestroyView();
    }

    public boolean isSearching() {
        return mbSearchOn;
    }

    public DiaryFragment getDiaryFragment() {
        // The cast requires this fragment to be nested in a DiaryFragment.
        return (DiaryFragment) getParentFragment();
    }

    /**
     * Scroll to event.
     *
     * @param diary the event
     */
    private void scrollToEvent(DiaryData.DiaryEvent diary) {
        // Looks up the flat row in search or normal data, then offsets it by the header count
        // before selecting it.
        if (mbSearchOn) {
            GroupIndex group = getGroupIndexByData(diary);
            if (group != null) {
                int position = getPositionByGroupIndex(group);
                mListView.setSelection(position + mListView.getHeaderViewsCount());
            }
        } else {
            GroupIndex group = DiaryData.sInstance.mDiaryList.getGroupIndexByData(diary);

            if (group != null) {
                int position = DiaryData.sInstance.mDiaryList.getPositionByGroupIndex(group);
                mListView.setSelection(position + mListView.getHeaderViewsCount());
            }
        }
    }

    /**
     * Search-mode lookup by the event's month key; either index is -1 when indexOf finds nothing.
     * The key must compare equal to a stored key for the month to be found.
     */
    public GroupIndex getGroupIndexByData(DiaryData.DiaryEvent diary) {
        if (diary == null) {
            return null;
        }

        GregorianCalendar key = diary.getEventMonDate();

        int headerIndex = mSearchKeys.indexOf(key);

        ArrayList<DiaryData.DiaryEvent> diaries = mSearchGroupEvents.get(key);
        int diaryIndex = -1;

        if (diaries != null) {
            diaryIndex = diaries.indexOf(diary);
        }

        return new GroupIndex(headerIndex, diaryIndex);
    }

    /**
     * Counts each month as one header row plus its entries. With months of 2 and 3 entries, group
     * (1, 2) passes month 0 at position 3 and then returns 3 + 1 + 2 = 6. Returns -1 when no group
     * matches.
     */
    public int getPositionByGroupIndex(GroupIndex group) {
        int position = 0;
        int index = 0;

        Collection<ArrayList<DiaryData.DiaryEvent>> components = mSearchGroupEvents.values();

        for (ArrayList<DiaryData.DiaryEvent> component : components) {

            if (group.header == index) {
                if (group.index == -1) {
                    position++;
                    return position;
                } else if (group.index >= 0 && group.index < component.size()) {
                    position++;
                    position += group.index;
                    return position;
                }
            }
            index++;
            position += 1 + component.size();
        }

        return -1;
    }

    /**
     * group.header must lie within mSearchKeys and group.index within that month's matches, as
     * produced by getSearchGroupIndex.
     */
    public DiaryData.DiaryEvent getDiaryByGroupIndex(GroupIndex group) {
        if (group == null) {
            return null;
        }

        if (mSearchGroupEvents.isEmpty()) {
            return null;
        }

        GregorianCalendar date = mSearchKeys.get(group.header);

        if (date != null) {
            ArrayList<DiaryData.DiaryEvent> diaries = mSearchGroupEvents.get(date);

            return diaries.get(group.index);
        }

        return null;
    }

    /**
     * Gets the group index.
     *
     * @param position the position
     * @return the group index
     */
    public GroupIndex getSearchGroupIndex(int position) {
        int temp = 0;

        for (int i = 0; i < mSearchKeys.size(); ++i) {
            if (position == temp) {
                return new GroupIndex(i, -1);
            }

            GregorianCalendar key = mSearchKeys.get(i);
            ArrayList<DiaryData.DiaryEvent> diaries = mSearchGroupEvents.get(key);

            if (position < (temp + 1 + diaries.size())) {
                return new GroupIndex(i, position - temp - 1);
            } else {
                temp += 1 + diaries.size();
            }
        }

        return null;
    }

    /**
     * Filter by text.
     */
    private void filterByText() {
        if (mSearchKeys.size() > 0) {
            mSearchKeys.clear();
        }

        if (mSearchGroupEvents.size() > 0) {
            mSearchGroupEvents.clear();
        }

        String filter = mFilterString.toLowerCase();

        // Sections are walked in diary list order, so mSearchKeys keeps that order. Months without
        // a match are left out, so search mode never shows an empty header.
        int dlsectionCount = DiaryData.sInstance.mDiaryList.getGroupSectionCount();

        for (int i = 0; i < dlsectionCount; i++) {
            ArrayList<DiaryData.DiaryEvent> matchedEvents = new ArrayList<>();

            GregorianCalendar key = DiaryData.sInstance.mDiaryList.getDateByGroupIndex(i);
            ArrayList<DiaryData.DiaryEvent> events = DiaryData.sInstance.mDiaryList.getDiariesBySetion(i);

            for (int j = 0; j < events.size(); j++) {
                DiaryData.DiaryEvent event = events.get(j);
                String encodedEvent = Network.parseStringValue(event._event, "content", "");
                encodedEvent = encodedEvent.toLowerCase();

                if (encodedEvent.contains(filter)) {
                    matchedEvents.add(event);
                }
            }

            if (matchedEvents.size() > 0) {
                mSearchKeys.add(key);
                mSearchGroupEvents.put(key, matchedEvents);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SearchView.OnQueryTextListener#onQueryTextChange(java.lang.String)
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke refilters the whole list. mbSearchOn is set even for empty text, so the
        // adapter stays in search mode until onClose.
        mFilterString = newText;
        filterByText();

        mbSearchOn = true;
        mAdapter.notifyDataSetChanged();
        getDiaryFragment().hideFloatHandle();
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SearchView.OnQueryTextListener#onQueryTextSubmit(java.lang.String)
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on each change, so a submit adds nothing; returning false
        // leaves the default handling to the SearchView.
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SearchView.OnCloseListener#onClose()
     */
    @Override
    public boolean onClose() {
        // Clears only the mode flag. mFilterString is kept, so the next showSearchActionbar puts
        // the old query back, and the search containers go unused while the flag is false.
        Log.i("DiaryLIst", "onClose");
        mbSearchOn = false;

        getDiaryFragment().resetFloatHandle();
        restoreActionBar();

        return false;
    }

    /**
     * On click item.
     *
     * @param event the event
     */
    private void onClickItem(DiaryData.DiaryEvent event) {
        // Opens the viewer by the entry's _diaryid.
        DiaryActivityHelper.startViewDiaryActivity(this, event._diaryid, false);
    }

    /**
     * On long click item.
     *
     * @param diary the event
     */
    private void onLongClickItem(final DiaryData.DiaryEvent diary) {
        // A menu built with an empty title and the menu_delete items. Choosing an item calls
        // DiaryData.deleteDiary, and the outcome returns through onDeleteDiary.
        mDeleteMenu = ZDialogFragment.MenuDialogFragment.newInstance("", R.array.menu_delete, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int item) {
                DiaryData.deleteDiary(diary);

                mDeleteMenu = null;
            }
        });

        mDeleteMenu.show(getFragmentManager(), "optionItemMenu");
    }

    /**
     * Acts only while the spinner is showing. For example, result 0 with 3 updates gives the
     * diary_lastupdatecount text with 3, result 0 with none from a pull-up gives
     * diary_lasthistoryzero, and any nonzero result gives main_refresh_failed.
     */
    private void setRefreshComplete(int result, boolean move) {
        if (!mRefreshListView.isRefreshing()) {
            return;
        }

        int count = DiaryData.sInstance.mDiaryList.mlastUpdateCount;
        String label = getString(R.string.main_refreshend);

        if (result == 0) {
            if (count == 0) {
                if (move) {
                    label = getString(R.string.diary_lasthistoryzero);
                } else {
                    label = getString(R.string.diary_lastupdatezero);
                }
            } else {
                label = String.format(getString(R.string.diary_lastupdatecount), count);
            }
        } else {
            label = getString(R.string.main_refresh_failed);
        }

        if (!move) {
            ILoadingLayout loadingLayoutProxy = mRefreshListView.getLoadingLayoutProxy(true, false);
            loadingLayoutProxy.setImmediateLabel(label);
        } else {
            ILoadingLayout loadingLayoutProxy = mRefreshListView.getLoadingLayoutProxy(false, true);
            loadingLayoutProxy.setImmediateLabel(label);
        }

        // The label is shown for 800 ms before the spinner closes, and the null check covers the
        // view being destroyed first.
        mRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRefreshListView == null) {
                    return;
                }

                mRefreshListView.onRefreshComplete();
            }
        }, 800);
    }

    /**
     * Stores the date and asks DiaryData to load entries up to it. The scroll happens later, in
     * ScrollOnFilterDate, once the change callback arrives.
     */
    public void OnFilterDate(GregorianCalendar date) {
        mSpecialDate = date;
        DiaryData.getDiaryEndWith(date);
    }

    /**
     * Walks the sections, counting rows so that totalCount is the flat position of the current
     * month's first entry. It stops at the picked month, or at the first month whose key compares
     * earlier than the picked date and selects that month's first entry.
     */
    public void ScrollOnFilterDate() {
        if (mSpecialDate == null) {
            return;
        }
        int dateToScroll_y = mSpecialDate.get(GregorianCalendar.YEAR);
        int dateToScroll_M = mSpecialDate.get(GregorianCalendar.MONTH);
        int dateToScroll_d = mSpecialDate.get(GregorianCalendar.DAY_OF_MONTH);

        boolean scroll = false;
        int totalCount = 0;
        int headCount = mListView.getHeaderViewsCount();

        int group_count;
        DiaryData.DiaryList dls = DiaryData.sInstance.mDiaryList;

        group_count = dls.getGroupSectionCount();

        int index = 0;
        for (int g = 0; g < group_count; g++) {
            totalCount++;
            GregorianCalendar keyDate = dls.getDateByGroupIndex(g);
            int keyyear = keyDate.get(GregorianCalendar.YEAR);
            int keymonth = keyDate.get(GregorianCalendar.MONTH);

            ArrayList<DiaryData.DiaryEvent> diaries = dls.getDiariesBySetion(g);

            if (dateToScroll_y == keyyear && dateToScroll_M == keymonth) {
                // exact day if present, otherwise the last entry later than that day
                int index_day = 0;
                // For a target day of 10 with entries on days 20, 15 and 8, index ends at 1, the
                // entry on day 15.
                for (DiaryData.DiaryEvent diary : diaries) {
                    int keyday = diary._time.get(GregorianCalendar.DAY_OF_MONTH);
                    if (keyday == dateToScroll_d) {
                        index = index_day;
                        break;
                    } else if (keyday > dateToScroll_d) {
                        index = index_day;
                    }
                    index_day++;
                }

                // With one header view, where the first month has 2 entries and the target is
                // entry 1 of the second month: totalCount is 4, so row 4 + 1 + 1 = 6 is selected.
                mListView.setSelection(totalCount + index + headCount);
                scroll = true;
                break;
            } else if (keyDate.compareTo(mSpecialDate) < 0) {
                mListView.setSelection(totalCount + headCount);
                scroll = true;
                break;
            }

            totalCount += diaries.size();
        }
        // When no month matched or came earlier, the list moves to its last row.
        if (!scroll && group_count > 0) {
            mListView.setSelection(mAdapter.getCount() - 1 + headCount);
        }

        // Cleared so that a later list change does not scroll again.
        mSpecialDate = null;
    }

    private void showDatePickerDialog() {
        ZDialogFragment.ZDatePickerFragment datePickerFragment = ZDialogFragment.ZDatePickerFragment.newInstance(null, null, null, new ZDialogFragment.OnDatePickerFinishListener() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                // GregorianCalendar takes a zero-based month, and monthOfYear is passed through as
                // given.
                GregorianCalendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                OnFilterDate(date);
            }

            @Override
            public void onCancel() {
            }

        });

        // Shown through the activity's support fragment manager, unlike the other dialogs, which
        // use getFragmentManager.
        datePickerFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }
}
