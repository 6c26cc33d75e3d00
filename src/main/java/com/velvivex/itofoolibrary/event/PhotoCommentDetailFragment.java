/*
 * Shows one baby event's post with its likes and comments in a pull-to-refresh list, and lets the
 * user like, unlike, post, copy and delete comments. The host passes a baby id and an
 * EventInformation in the arguments. onViewCreated wires the controls and fills a three-row outer
 * list (post, likes, comments) whose adapter reads mPhotoJSONObject, mLikeJSOnArray and
 * mCommentJSOnArray. Event and comment requests go through Network and the shared
 * PhotoCommentData, and each result is handled inside runOnResume. Most result paths end in
 * initCommentData, which rebuilds those fields, resets the like button and notifies the adapter;
 * nested adapters then draw the photo grid, liker avatars and comment rows.
 */
package com.velvivex.itofoolibrary.event;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.MultiMediaSelectorV2;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.PhotoCommentData;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to be created through newInstance so that both the arguments and a target fragment are
 * set; the target's type decides which mode the screen runs in (see isFromReportFragment).
 */
public class PhotoCommentDetailFragment extends ZFragment {
    /**
     * Argument keys read in onCreate. The baby id defaults to 0 when missing, while the event info
     * must be present because nearly every method dereferences mEventInfo.
     */
    public final static String ARG_KEY_BABYID = "babyid";
    public final static String ARG_KEY_EVENT_INFO = "event_info";
    private PullToRefreshListView mPullToRefreshListView;

    /**
     * Current event; updateEvent replaces it when a fresher copy with the same _eventId comes
     * back.
     */
    EventInformation mEventInfo;
    int mBabyId;
    /**
     * Like toggle in the title bar. Its tag holds the comment id of the current user's like, or 0
     * when the user has not liked the event.
     */
    private TextView btn_thumbs_up;
    private EditText edit;
    private ImageButton btn_send;
    /**
     * Holds exactly three entries in fixed order. The adapter uses only each pair's first value,
     * the row type, and reads row content from the fields below, so reassigning those fields in
     * initCommentData is enough to change what is drawn.
     */
    private List<Pair<Integer, Object>> mPullToRefreshList = new ArrayList<>();
    private PullToRefreshAdapter mPullToRefreshAdapter;
    private ListView mListView;
    private LinearLayout ll_bottom;

    /**
     * Post data for the first row (picture, identity, name, content, photo, attachments, time),
     * written in initCommentData.
     */
    private JSONObject mPhotoJSONObject = new JSONObject();
    /**
     * Reassigned from PhotoCommentData's cached data and can become null when a key is missing, so
     * the outer adapter and the like check test for null first.
     */
    private JSONArray mLikeJSOnArray = new JSONArray();
    private JSONArray mCommentJSOnArray = new JSONArray();

    /**
     * The target fragment is stored with request code 0 and serves only as a type marker for
     * isFromReportFragment.
     */
    public static PhotoCommentDetailFragment newInstance(Bundle args, Fragment targetFragment) {
        PhotoCommentDetailFragment fragment = new PhotoCommentDetailFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, 0);
        return fragment;
    }

    /**
     * Returns true for any target other than ViewPhotoFragment, including a null target. In that
     * mode the input hint reads reply and the input bar stays visible; otherwise the hint reads
     * comment and the bar is hidden. The no-permission toasts are also worded by this mode.
     */
    boolean isFromReportFragment() {
        return getTargetFragment() instanceof ViewPhotoFragment ? false : true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, so the fragment has to come from newInstance or
        // otherwise receive a Bundle.
        mBabyId = getArguments().getInt(ARG_KEY_BABYID, 0);
        mEventInfo = getArguments().getParcelable(ARG_KEY_EVENT_INFO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_commemt_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Requests a stable system UI layout on the root view before the base class sets up the
        // back button, title and right-side slot.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.comment_detail);

        // The thumbs button is inflated into the title bar's right slot. Its click either adds a
        // like or deletes the existing one, chosen by the tag that initCommentData sets.
        super.setRightLLView(R.layout.btn_thumbs_up);
        btn_thumbs_up = (TextView) super.getRightLLView().findViewById(R.id.btn_thumbs_up);
        btn_thumbs_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each user action first checks connectivity and shows a toast instead of sending
                // anything.
                if (!Network.isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Outside the guardian-care app an expired community authorization blocks the
                // action and shows the auth dialog instead. Similar checks guard touching the
                // input, enabling send and long-pressing a comment.
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                        AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                        return;
                    }
                }

                // Example: tag 41 means the user's like is comment 41, so a tap calls
                // deleteComment with 41. A tag of 0, or no tag, posts a new comment/like with
                // empty content.
                Object obj = btn_thumbs_up.getTag();
                int commentId = obj != null ? (Integer) obj : 0;
                if (commentId == 0)
                    addComment(mEventInfo._eventId, "comment/like", "");
                else
                    deleteComment(mEventInfo._eventId, commentId, "comment/like");
            }
        });

        ll_bottom = (LinearLayout) view.findViewById(R.id.ll_bottom);

        edit = (EditText) view.findViewById(R.id.edit);
        edit.addTextChangedListener(new CommentTextWatcher());
        // Returns false in both branches so the touch still reaches the EditText. The auth dialog
        // is shown, but focus and the keyboard are not blocked.
        edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                        AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                        return false;
                    }
                }
                return false;
            }
        });
        TextUtility.applyTextSizeSetting(edit);

        // Hint and bottom bar depend on the mode. initCommentData may later hide the bar again for
        // guardian-care users in a different community.
        if (isFromReportFragment()) {
            edit.setHint(R.string.reply);
        } else {
            edit.setHint(R.string.comment);
            ll_bottom.setVisibility(View.GONE);
        }

        btn_send = (ImageButton) view.findViewById(R.id.send);
        // Send starts disabled; CommentTextWatcher enables it once the trimmed text is non-empty.
        btn_send.setEnabled(false);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Network.isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Whitespace-only text is never sent.
                if (TextUtils.isEmpty(edit.getText().toString().trim()))
                    return;

                // Disabled while the request runs so a second tap cannot send the same text twice.
                // addComment re-enables it only on a generic failure; after success the field is
                // cleared and the watcher keeps the button disabled.
                btn_send.setEnabled(false);
                addComment(mEventInfo._eventId, "text/plain", edit.getText().toString());
            }
        });

        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
        // Only pull-from-top is allowed, so only the start loading layout gets labels.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getString(R.string.main_dragforupdating));
        startLabels.setReleaseLabel(getString(R.string.main_droptoloading));
        startLabels.setRefreshingLabel(getString(R.string.main_loading));
        // A pull refetches the event and the comments as two separate requests. Only the comment
        // query ends the refresh animation, so a failed event query simply leaves the post as it
        // was.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!Network.isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                    // Ends the spinner immediately when offline, because no query will run to call
                    // onRefreshComplete.
                    mPullToRefreshListView.onRefreshComplete();
                    return;
                }

                updateEvent();
                queryComment(mEventInfo._eventId, false);
            }
        });

        // Cleared first so that recreating the view does not append a second set of rows.
        mPullToRefreshList.clear();
        mPullToRefreshList.add(new Pair<Integer, Object>(PullToRefreshAdapter.TYPE_PHOTO, mPhotoJSONObject));
        mPullToRefreshList.add(new Pair<Integer, Object>(PullToRefreshAdapter.TYPE_LIKE, mLikeJSOnArray));
        mPullToRefreshList.add(new Pair<Integer, Object>(PullToRefreshAdapter.TYPE_COMMENT, mCommentJSOnArray));
        mListView = mPullToRefreshListView.getRefreshableView();
        mPullToRefreshAdapter = new PullToRefreshAdapter();
        mListView.setAdapter(mPullToRefreshAdapter);

        // initCommentData runs at once with the passed event and the cached comment data, so the
        // screen is filled before any reply arrives; updateEvent may rebuild it later with fresher
        // data.
        updateEvent();
        initCommentData();
    }

    /**
     * Asks the community service for the baby's events in a one-day range starting at the current
     * event's time, then looks for the same _eventId in the reply. On a match it replaces
     * mEventInfo, stores it in PhotoCommentData and rebuilds the screen. On an error, an empty
     * list or no match, nothing changes.
     */
    private void updateEvent() {
        final BabyEvent.RangeDate queryRangeDate = new BabyEvent.RangeDate();
        queryRangeDate.date = mEventInfo._time;
        queryRangeDate.days = 1;

        JSONObject jsonObj = new JSONObject();
        JSONObject dateJSON = new JSONObject();
        JSONObject rangeDate = new JSONObject();
        try {
            jsonObj.put("babyid", mBabyId);
            // If the date cannot be turned into JSON, the range is sent without a date and carries
            // only days 1.
            dateJSON = BabyEvent.createJSONObject(queryRangeDate.date);
            if (dateJSON != null)
                rangeDate.put("date", dateJSON);

            rangeDate.put("days", queryRangeDate.days);
            jsonObj.put("range", rangeDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.getInstance().postCommunityTask(
                ItofooProtocol.RequestCommand.QUERYBABYEVENTV2.getCommand(),
                "kidsrun/service", jsonObj, BabyList.getInstance().getCommunityId(),
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long taskId, String command,
                                           final JSONObject jsonObj,
                                           final int error) {
                        // The result is applied inside runOnResume rather than directly in the
                        // network callback.
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                if (error == 0) {
                                    int babyId = Network.parseIntValue(jsonObj, "babyid", 0);
                                    JSONArray eventsJSONArray = Network.parseJSONArrayValue(jsonObj, "events");

                                    JSONArray deletedJSONArray = Network.parseJSONArrayValue(jsonObj, "deleted");
                                    ArrayList<EventInformation> arrayList = BabyEvent.parseEvents(eventsJSONArray);
                                    if (arrayList != null && arrayList.size() > 0) {
                                        for (EventInformation eventInformation : arrayList) {
                                            // Events are matched by id only. The first match is
                                            // applied and ends the callback.
                                            if (eventInformation._eventId == mEventInfo._eventId) {
                                                mEventInfo = eventInformation;
                                                PhotoCommentData.getInstance().mEventInfo = mEventInfo;
                                                initCommentData();
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Schedules a programmatic refresh 500 ms later that shows the pull-to-refresh spinner. The
     * null check and the network check run when the runnable fires, not when it is scheduled.
     */
    private void refresh() {
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullToRefreshListView == null)
                    return;
                if (!Network.isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 500);
    }

    /**
     * Rebuilds the row data from mEventInfo and PhotoCommentData's cached mCommentData, applies
     * the community rule to the input bar, notifies the outer adapter, and sets the like button's
     * icon and tag. It is called repeatedly, and each call overwrites the same keys.
     */
    private void initCommentData() {
        try {
            // With no _event JSON, the post row keeps whatever it held before.
            if (mEventInfo._event != null) {
                mPhotoJSONObject.put("picture", mEventInfo._userlogo);
                // identity 1 (community id 0) makes the adapter use the guardian placeholder
                // avatar; any other value gives the toddler one.
                mPhotoJSONObject.put("identity", mEventInfo._communityId == 0 ? 1 : 0);
                String name = mEventInfo._username;
                // When a relation is known, the shown name is built from the baby's name and that
                // relation with chat_relationship_format; otherwise the raw user name is kept. In
                // that branch getBabyById must find mBabyId.
                name = !TextUtils.isEmpty(mEventInfo._userreleation) ? String.format(getString(R.string.chat_relationship_format), BabyList.getInstance().getBabyById(mBabyId)._name,
                        mEventInfo._userreleation) : name;
                mPhotoJSONObject.put("name", name);
                mPhotoJSONObject.put("content", mEventInfo._event.optString("content"));
                mPhotoJSONObject.put("photo", mEventInfo._event.optJSONArray("photo"));
                // Report events overwrite the content with their note and add attachments. The
                // post row hands these to the media selector instead of the photo grid.
                if (mEventInfo._type == ItofooProtocol.BabyEvent.REPORT.getEvent()) {
                    mPhotoJSONObject.put("content", mEventInfo._event.optString("note"));
                    mPhotoJSONObject.put("attachments", mEventInfo._event.optJSONArray("attachments"));
                }

                // Calendar months are zero-based, hence the +1. An event on 5 March gives year, 3
                // and 5 in the calendar_year_month_day format, followed by the weekday string.
                String strTime = String.format(getString(R.string.calendar_year_month_day), mEventInfo._time.get(Calendar.YEAR), mEventInfo._time.get(Calendar.MONTH) + 1, mEventInfo._time.get(Calendar.DAY_OF_MONTH)) + " " + getString(CalendarUtility.getWeekString(mEventInfo._time));
                mPhotoJSONObject.put("time", strTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // optJSONArray returns null for a missing key, so either array may end up null. When
        // nothing is cached, the previous arrays stay.
        JSONObject jsonObject = PhotoCommentData.getInstance().mCommentData;
        if (jsonObject != null) {
            mLikeJSOnArray = jsonObject.optJSONArray("likes");
            mCommentJSOnArray = jsonObject.optJSONArray("contents");
        }

        // In the guardian-care app the input bar is hidden when both the baby and the event belong
        // to a community and those communities differ. A zero id on either side leaves the bar as
        // onViewCreated set it.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            BabyInformation babyInformation = BabyList.getInstance().getBabyById(mBabyId);
            if (babyInformation != null && babyInformation._communityId != 0 && mEventInfo._communityId != 0 &&
                    babyInformation._communityId != mEventInfo._communityId) {
                ll_bottom.setVisibility(View.GONE);
            }
        }

        // The rows read the fields directly, so a notify is all that is needed to redraw them with
        // the new data.
        if (mPullToRefreshAdapter != null)
            mPullToRefreshAdapter.notifyDataSetChanged();

        // 判斷是否有按讚
        if (mLikeJSOnArray == null || mLikeJSOnArray.length() <= 0) {
            if (btn_thumbs_up != null) {
                btn_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.ic_like),
                        null,
                        null,
                        null);
                btn_thumbs_up.setTag(0);
            }
        } else {
            if (btn_thumbs_up != null) {
                JSONObject likeJSONObject = null;
                // Scans for the current user's like. likeJSONObject is reset to null after each
                // non-matching entry, so after the loop it is non-null only if a match broke out
                // early. Example: likes from users 5 and 7 with comment ids 40 and 41, with
                // current user 7, leave the entry with 41; this gives the selected icon and tag
                // 41.
                for (int i = 0; i < mLikeJSOnArray.length(); i++) {
                    likeJSONObject = mLikeJSOnArray.optJSONObject(i);
                    int userid = likeJSONObject.optInt("userid");
                    if (userid == Network.getInstance().getUserId()) {
                        break;
                    }
                    likeJSONObject = null;
                }
                if (likeJSONObject != null) {
                    btn_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.ic_like_selected),
                            null,
                            null,
                            null);
                    int commentid = likeJSONObject.optInt("commentid");
                    btn_thumbs_up.setTag(commentid);
                } else {
                    btn_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.ic_like),
                            null,
                            null,
                            null);
                    btn_thumbs_up.setTag(0);
                }
            }
        }
    }

    /**
     * Posts a comment of the given type through PhotoCommentData. Plain text shows a progress
     * dialog after 1000 ms, while likes show none. In runOnResume, success updates the UI and
     * re-queries, and error 1093 shows a no-permission toast worded by mode. Other errors are
     * surfaced only for plain text, which also re-enables send.
     */
    private void addComment(final int eventid, final String contenttype, String content) {
        if (contenttype.equals("text/plain"))
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "addComment", false, 1000);
        PhotoCommentData.getInstance().addComment(eventid, contenttype, content, new Network.OnOpResult() {
            @Override
            public void onOpResult(long taskId, String command,
                                   final JSONObject jsonObj,
                                   final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // Hidden for every content type; for likes, no dialog was requested under
                        // this tag.
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "addComment");
                        if (error == 0) {
                            if (contenttype.equals("comment/like")) {
                                btn_thumbs_up.setCompoundDrawablesWithIntrinsicBounds(
                                        getResources().getDrawable(R.drawable.ic_like_selected),
                                        null,
                                        null,
                                        null);
                                // Marks the like at once with the id from the reply, so a second
                                // tap deletes it even before the re-query confirms it.
                                int commentid = jsonObj.optInt("commentid");
                                btn_thumbs_up.setTag(commentid);
                                queryComment(eventid, false);
                            } else {
                                edit.setText("");
                                // Text posts request a scroll after the reload so the new comment
                                // comes into view; likes do not.
                                queryComment(eventid, true);
                            }
                        } else if (error == 1093) {
                            if (isFromReportFragment()) {
                                Toast.makeText(BaseApplication.sharedApplication(), R.string.like_reply_nopermission, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(BaseApplication.sharedApplication(), R.string.like_comment_nopermission, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (contenttype.equals("text/plain")) {
                                btn_send.setEnabled(true);
                                Toast.makeText(getActivity(), R.string.comment_conversation_submitfail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Deletes a like or comment by its comment id. On success it re-queries the event's comments
     * so that initCommentData resets the like button and lists. A failed like removal shows
     * nothing unless the error is 1093.
     */
    private void deleteComment(final int eventid, final int commentId, final String contenttype) {
        PhotoCommentData.getInstance().deleteComment(commentId, contenttype, new Network.OnOpResult() {
            @Override
            public void onOpResult(long taskId, String command,
                                   final JSONObject jsonObj,
                                   final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (error == 0) {
                            queryComment(eventid, false);
                        } else if (error == 1093) {
                            if (isFromReportFragment()) {
                                Toast.makeText(BaseApplication.sharedApplication(), R.string.like_reply_nopermission, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(BaseApplication.sharedApplication(), R.string.like_comment_nopermission, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (contenttype.equals("text/plain"))
                                Toast.makeText(getActivity(), R.string.setting_signature_delete_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the event's comments and likes through PhotoCommentData. In runOnResume it ends any
     * running pull refresh, then on success rebuilds the screen through initCommentData. The
     * refresh is ended even on error, so the spinner does not stay up.
     */
    private void queryComment(final int eventid, final boolean scrollToBottom) {
        PhotoCommentData.getInstance().queryComment(eventid, new Network.OnOpResult() {
            @Override
            public void onOpResult(long taskId, String command,
                                   final JSONObject jsonObj,
                                   final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        onRefreshComplete();
                        if (error == 0) {
                            initCommentData();

                            if (scrollToBottom)
                                mListView.smoothScrollToPosition(mListView.getBottom());
                        }
                    }
                });
            }
        });
    }

    /**
     * Ends the refresh animation after 800 ms. The second null check covers the case where the
     * list is gone by the time the runnable fires.
     */
    private void onRefreshComplete() {
        if (mPullToRefreshListView != null) {
            mPullToRefreshListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPullToRefreshListView != null) {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }
            }, 800);
        }
    }

    @Override
    public void onDestroyView() {
        // Closes an open image viewer before the view is torn down.
        if (ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(false);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open image viewer and consumes the press; only when none is showing
        // does the base class handle it.
        if (ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(true);
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Keeps the send button's enabled state in step with the input text.
     */
    private class CommentTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While authorization is expired outside the guardian-care app the button is left
            // untouched, so it keeps whatever state it had, disabled at start.
            if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                    return;
                }
            }

            boolean enabled = !TextUtils.isEmpty(edit.getText().toString().trim());
            btn_send.setEnabled(enabled);
        }
    }

    /**
     * Outer list adapter with one row per entry in mPullToRefreshList: the post, then the likes,
     * then the comments. getViewTypeCount must cover every type value from 0 to 2 so that recycled
     * views are reused only for rows of the same type, which the holder casts depend on.
     */
    private class PullToRefreshAdapter extends BaseAdapter {
        private static final int TYPE_PHOTO = 0;
        private static final int TYPE_LIKE = 1;
        private static final int TYPE_COMMENT = 2;
        private static final int TYPE_ITEM_COUNT = 3;

        @Override
        public int getViewTypeCount() {
            return TYPE_ITEM_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Casts the pair's first value; every entry is created with an Integer type code.
            return (Integer) mPullToRefreshList.get(position).first;
        }

        @Override
        public int getCount() {
            return mPullToRefreshList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPullToRefreshList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int itemViewType = getItemViewType(position);
            switch (itemViewType) {
                case TYPE_PHOTO: {
                    final PhotoViewHolder holder;
                    // Recycled views of this type carry a PhotoViewHolder in their tag; new ones
                    // are inflated and tagged here.
                    if (convertView == null) {
                        holder = new PhotoViewHolder();
                        view = getLayoutInflater().inflate(R.layout.listitem_type_photo, null);

                        holder.imageView = (WebImageView) view.findViewById(R.id.picture);
                        holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                        holder.tv_detail = (TextView) view.findViewById(R.id.tv_detail);
                        holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
                        holder.gridView = (GridView) view.findViewById(R.id.gridView);

                        view.setTag(holder);
                    } else {
                        holder = (PhotoViewHolder) convertView.getTag();
                    }

                    // The picture goes through formatPhotoUrl, and the same placeholder is used
                    // for both loading and failure.
                    String imageurl = BabyUtility.formatPhotoUrl(mPhotoJSONObject.optString("picture"));
                    int defaultImageResource = mPhotoJSONObject.optInt("identity") == 1 ? R.drawable.guardian : R.drawable.toddler;
                    holder.imageView.setImageURL(
                            imageurl,
                            defaultImageResource,
                            defaultImageResource);

                    String name = mPhotoJSONObject.optString("name");
                    holder.tv_name.setText(name);

                    String content = mPhotoJSONObject.optString("content");
                    if (!TextUtils.isEmpty(content)) {
                        holder.tv_detail.setVisibility(View.VISIBLE);
                        holder.tv_detail.setText(content);
                    } else {
                        holder.tv_detail.setVisibility(View.GONE);
                    }

                    String time = mPhotoJSONObject.optString("time");
                    holder.tv_time.setText(time);

                    // Report events show their attachments in a read-only child MultiMediaSelector
                    // found by tag, capped at 9 items; if that child is absent nothing is set and
                    // the grid is left as is. Other events show the photo grid, hidden when there
                    // are no photos.
                    if (mEventInfo._type == ItofooProtocol.BabyEvent.REPORT.getEvent()) {
                        MultiMediaSelectorV2 selector = (MultiMediaSelectorV2) getChildFragmentManager().findFragmentByTag("MultiMediaSelector");
                        if (selector != null) {
                            selector.setMaxMediaCount(9);
                            selector.setCustomTitle(mTitleId);
                            selector.setEditable(false);
                            if (mEventInfo != null && mEventInfo._event != null)
                                selector.setMediaList(Network.parseJSONArrayValue(mEventInfo._event, "attachments"));
                        }
                    } else {
                        final JSONArray photos = mPhotoJSONObject.optJSONArray("photo");
                        if (photos != null && photos.length() > 0) {
                            holder.gridView.setVisibility(View.VISIBLE);
                            // A new grid adapter is made on each bind so that it reflects the
                            // current photo array.
                            PhotoGridAdapter photoGridAdapter = new PhotoGridAdapter(photos);
                            holder.gridView.setAdapter(photoGridAdapter);
                        } else {
                            holder.gridView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                case TYPE_LIKE: {
                    final LikeViewHolder holder;
                    if (convertView == null) {
                        holder = new LikeViewHolder();
                        view = getLayoutInflater().inflate(R.layout.listitem_type_like, null);

                        holder.gv_like = (GridView) view.findViewById(R.id.gv_like);
                        holder.img_like = (ImageView) view.findViewById(R.id.img_like);

                        view.setTag(holder);
                    } else {
                        holder = (LikeViewHolder) convertView.getTag();
                    }

                    // Liker avatars and the like icon appear only when there is at least one like.
                    // A new adapter is bound each time so it picks up the current mLikeJSOnArray.
                    if (mLikeJSOnArray != null && mLikeJSOnArray.length() > 0) {
                        holder.gv_like.setVisibility(View.VISIBLE);
                        holder.img_like.setVisibility(View.VISIBLE);
                        ThumbsGridAdapter thumbsGridAdapter = new ThumbsGridAdapter();
                        holder.gv_like.setAdapter(thumbsGridAdapter);
                    } else {
                        holder.gv_like.setVisibility(View.GONE);
                        holder.img_like.setVisibility(View.GONE);
                    }

                    // Tapping any avatar opens the full like list; the position is not used.
                    holder.gv_like.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            pushZFragment(PhotoLikeListFragment.newInstance());
                        }
                    });
                    break;
                }
                case TYPE_COMMENT: {
                    final CommentViewHolder holder;
                    if (convertView == null) {
                        holder = new CommentViewHolder();
                        view = getLayoutInflater().inflate(R.layout.listitem_type_comment, null);

                        holder.listView = (ListView) view.findViewById(R.id.listView);

                        view.setTag(holder);
                    } else {
                        holder = (CommentViewHolder) convertView.getTag();
                    }

                    // All comments go into a nested ListView with a fresh adapter on each bind. It
                    // is hidden when the array is null or empty.
                    if (mCommentJSOnArray != null && mCommentJSOnArray.length() > 0) {
                        holder.listView.setVisibility(View.VISIBLE);
                        CommentListAdapter commentListAdapter = new CommentListAdapter();
                        holder.listView.setAdapter(commentListAdapter);
                    } else {
                        holder.listView.setVisibility(View.GONE);
                    }
                    break;
                }
            }
            return view;
        }

        private class PhotoViewHolder {
            WebImageView imageView;
            TextView tv_name;
            TextView tv_detail;
            TextView tv_time;
            GridView gridView;
        }

        private class LikeViewHolder {
            GridView gv_like;
            ImageView img_like;
        }

        private class CommentViewHolder {
            ListView listView;
        }
    }

    /**
     * Grid of post photos backed by the array given at construction. Each cell loads one photo URL
     * and opens the image viewer when tapped.
     */
    private class PhotoGridAdapter extends BaseAdapter {
        JSONArray photos;

        public PhotoGridAdapter(JSONArray photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            // The array is non-null here, because the post row builds this adapter only for a
            // non-empty photo array.
            return photos.length();
        }

        @Override
        public Object getItem(int position) {
            return photos.opt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.listitem_grid_photo, null);

                holder.imageView = (WebImageView) view.findViewById(R.id.picture);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final String picurl = photos.optString(position);
            BabyUtility.displayPhotoImage(picurl, holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final WebImageView imageView = (WebImageView) v;
                    // Taps are ignored until the thumbnail has finished loading, and while a
                    // viewer is already open.
                    if (!imageView.isLoadingCompleted())
                        return;

                    if (ChatMessageImageViewer.isShowing())
                        return;

                    // mutate gives this drawable its own state, so changes made by the viewer do
                    // not affect other users of the same image.
                    Drawable drawable = imageView.getDrawable().mutate();
                    String url = BabyUtility.formatPhotoUrl(picurl);
                    File file = imageView.getCacheFile(url);
                    // Only a non-empty cache file triggers the synchronous load; otherwise the
                    // current thumbnail drawable is what the viewer shows.
                    if (file != null && file.exists() && file.length() > 0) {
                        // reload the full cached image before opening the viewer
                        Bitmap bitmap = imageView.getImageLoader().loadImageSync(url);
                        imageView.setImageBitmap(bitmap);
                        drawable = imageView.getDrawable().mutate();
                    }

                    // The viewer starts from the thumbnail's bounds converted into the frame
                    // layout's coordinates. A 100x100 thumbnail at (12, 300) gives RectF(12, 300,
                    // 112, 400).
                    FrameLayout frameLayout = getActionBarBaseActivity().getFrameLayout();
                    float[] coords = {0, 0};
                    ChatMessageImageViewer.descendantLocationToLocal(imageView, frameLayout, coords);
                    RectF rectF = new RectF(coords[0], coords[1], coords[0] + imageView.getWidth(),
                            coords[1] + imageView.getHeight());
                    ChatMessageImageViewer.showImageViewer(frameLayout, drawable, rectF);
                }
            });
            return view;
        }

        private class ViewHolder {
            WebImageView imageView;
        }
    }

    /**
     * Avatar grid of everyone who liked the event, read straight from mLikeJSOnArray. The outer
     * adapter binds it only when that array has entries.
     */
    private class ThumbsGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mLikeJSOnArray.length();
        }

        @Override
        public Object getItem(int position) {
            return mLikeJSOnArray.opt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.listitem_grid_thumbs, null);

                holder.imageView = (WebImageView) view.findViewById(R.id.picture);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject likeJSONObject = mLikeJSOnArray.optJSONObject(position);
            int commentid = likeJSONObject.optInt("commentid");
            int userid = likeJSONObject.optInt("userid");
            String username = likeJSONObject.optString("username");
            String userlogo = likeJSONObject.optString("userlogo");
            userlogo = BabyUtility.formatPhotoUrl(userlogo);
            // identity 1 selects the guardian placeholder; anything else selects the toddler one.
            int defaultImageResource = likeJSONObject.optInt("identity") == 1 ? R.drawable.guardian : R.drawable.toddler;
            holder.imageView.setImageURL(userlogo, defaultImageResource, defaultImageResource);
            return view;
        }

        private class ViewHolder {
            WebImageView imageView;
        }
    }

    /**
     * One row per entry in mCommentJSOnArray: an avatar, a name line that also carries the comment
     * text, and a long-press menu offering copy and, when allowed, delete.
     */
    private class CommentListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCommentJSOnArray.length();
        }

        @Override
        public Object getItem(int position) {
            return mCommentJSOnArray.opt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.listitem_photo_comment, null);

                holder.imageView = (WebImageView) view.findViewById(R.id.picture);
                holder.name = (TextView) view.findViewById(R.id.tv_name);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            view.setBackgroundColor(getResources().getColor(android.R.color.white));
            JSONObject commentJSONObject = mCommentJSOnArray.optJSONObject(position);
            final int commentid = commentJSONObject.optInt("commentid");
            final int userid = commentJSONObject.optInt("userid");
            final GregorianCalendar time = BabyEvent.parseDateTimeValue(commentJSONObject.optJSONObject("time"));
            final String content = commentJSONObject.optString("content");
            // Long-press is blocked while authorization is expired outside the guardian-care app.
            // Delete is offered only for the current user's own comment, and only when
            // EventOperation.checkOver72Hour reports false for its time. Returning false leaves
            // the event unconsumed.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                        if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                            return false;
                        }
                    }
                    boolean canDelte = userid == Network.getInstance().getUserId();
                    canDelte = canDelte && !EventOperation.checkOver72Hour(time);
                    showCommentDialog(mEventInfo._eventId, commentid, content, canDelte);
                    return false;
                }
            });

            String userlogo = commentJSONObject.optString("userlogo");
            // An empty logo leaves the URL empty so the placeholder is shown; otherwise the logo
            // is joined to the SSL domain with a slash, so a/b.jpg becomes the domain followed by
            // /a/b.jpg.
            String imageurl = "";
            if (!TextUtils.isEmpty(userlogo))
                imageurl = String.format("%s/%s", Network.getInstance().getDomainSSL(), userlogo);
            int defaultImageResource = commentJSONObject.optInt("identity") == 1 ? R.drawable.guardian : R.drawable.toddler;
            holder.imageView.setImageURL(
                    imageurl,
                    defaultImageResource,
                    defaultImageResource);

            String name = commentJSONObject.optString("username");
            String relationship = commentJSONObject.optString("releation");
            String babyname = commentJSONObject.optString("babyname");
            int identity = commentJSONObject.optInt("identity");
            // Without a baby name, the raw user name is kept. With one, a relation gives the baby
            // name plus the localized relation through chat_relationship_format; with no relation,
            // a guardian identity uses chat_relationguard_format, and anyone else keeps the user
            // name.
            if (!TextUtils.isEmpty(babyname)) {
                if (!TextUtils.isEmpty(relationship))
                    name = String.format(getString(R.string.chat_relationship_format), babyname, BabyUtility.getGuardianRelation(getActivity(), relationship));
                else if (identity == 1)
                    name = String.format(getString(R.string.chat_relationguard_format), babyname);
            }
            holder.name.setText(name);

            String comment = content;
            // Name and comment share one TextView, so the spannable set below replaces the plain
            // name set above.
            final String fullText = name + " : \n" + comment;

            // replace the first ":" with a tinted comment icon
            SpannableString spannableString = new SpannableString(fullText);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_comment);
            // Mutated before tinting so that the tint does not carry over to other uses of the
            // same comment icon.
            drawable = drawable.mutate();
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            DrawableCompat.setTint(
                    DrawableCompat.wrap(drawable),
                    getResources().getColor(R.color.actionbar_bg));
            ImageSpan imageSpan = new ImageSpan(drawable);
            // indexOf finds the first colon, so a colon inside the name would take the icon
            // instead. Example: name Amy and comment Hi give the text Amy, space, colon, newline,
            // Hi; the colon sits at index 4, so the span covers 4 to 5.
            final int start = fullText.indexOf(":");
            final int end = start + 1;
            spannableString.setSpan(imageSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.name.setText(spannableString);

            return view;
        }

        private class ViewHolder {
            WebImageView imageView;
            TextView name;
        }
    }

    /**
     * Shows a menu with Copy, plus Delete when canDelte is true. Copy is first in both item lists,
     * so the menu index maps onto itemsArrIds in either case: 0 copies and 1 deletes.
     */
    private void showCommentDialog(final int eventid, final int commentid, final String content, final boolean canDelte) {
        final int[] itemsArrIds = {R.string.copy, R.string.delete};
        ZDialogFragment.MenuDialogFragment.newInstance(0, canDelte ? itemsArrIds : new int[]{R.string.copy},
                new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        if (itemsArrIds[which] == R.string.copy) {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copies only the raw comment text, without the name, under an empty
                            // clip label.
                            ClipData clip = ClipData.newPlainText("", content);
                            clipboard.setPrimaryClip(clip);
                        } else {
                            if (!Network.isNetworkConnected()) {
                                Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Passing text/plain makes deleteComment show a failure toast, which
                            // it does not do when removing a like.
                            deleteComment(eventid, commentid, "text/plain");
                        }
                    }
                }
        ).show(getFragmentManager(), "showCommentDialog");
    }
}
