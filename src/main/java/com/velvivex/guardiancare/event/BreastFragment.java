/*
 * Times a session that alternates between a left and a right side, one side at a time, and turns
 * each finished side segment of at least one second into a local event. Taps on a side button or
 * its GIF drive the three-value status through onClickMMLeft and onClickMMRight, which call start
 * and stop to run a one-second Timer whose ticks are posted to the main thread to refresh the
 * labels. Finished segments add to running totals and to mAddedEvents. While anything is recorded,
 * the full state is written to Setting under one key and also kept in the instance-state Bundle.
 * Save submits the collected events through BabyEvent; cancel, back and side note can drop the
 * stored record instead.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.NurseFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class BreastFragment extends EventBaseFragment implements View.OnClickListener {

    /**
     * Values of mStatus: INIT means no side is being timed, LEFT and RIGHT mean that side's
     * segment is running and mTimer is live.
     */
    private static final int BREAST_STATUS_INIT = 0;
    private static final int BREAST_STATUS_LEFT = 1;
    private static final int BREAST_STATUS_RIGHT = 2;

    TextView mLabelTimeSum;
    TextView mLabelTimeBeginAt;
    TextView mLabelTimeLeft;
    TextView mLabelTimeRight;

    ImageButton mBtnMMLeft;
    ImageButton mBtnMMRight;
    GifImageView mGifLeft;
    GifImageView mGifRight;

    Button mBtnSave;
    Button mBtnCancel;
    Button mBtnSideNote;

    /**
     * Always one of the three BREAST_STATUS values; every click handler switches on it, and it is
     * persisted and restored as a plain int.
     */
    int mStatus;

    /**
     * Milliseconds from completed segments only, each at least 1000 ms; mTimeSum is always
     * mTimeLeft plus mTimeRight, because both stop handlers add the same spent value to it.
     */
    long mTimeSum;
    long mTimeLeft;
    long mTimeRight;

    /**
     * Wall-clock milliseconds for the current segment: start sets both to now, each tick and stop
     * move mTickEnd forward, and restoredUI zeroes both when idle.
     */
    long mTickStart;
    long mTickEnd;
    /**
     * Non-null exactly while a segment is running; start, stop and the tick runnable use this null
     * check as the running flag.
     */
    Timer mTimer;

    /**
     * These strings match the keys written by createSaveData, so restoreSavedData can read a
     * Setting record with the same constants that the Bundle uses.
     */
    static final String KEY_ARG_STATUS = "status";
    static final String KEY_ARG_TIME_SUM = "time_sum";
    static final String KEY_ARG_TIME_LEFT = "time_left";
    static final String KEY_ARG_TIME_RIGHT = "time_right";
    static final String KEY_ARG_TIME_TICK_START = "time_tick_start";
    static final String KEY_ARG_TIME_TICK_END = "time_tick_end";
    static final String KEY_ARG_ADDED_EVENTS = "added_events";

    /**
     * Local events for finished segments in the order they ended; onClickSave submits them all and
     * restoredUI enables saving when it is non-empty.
     */
    final ArrayList<EventInformation> mAddedEvents = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_breast, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancel();
            }
        });
        // Saving stays off until a segment runs past one second or restored events exist;
        // onMainThreadTickCount and restoredUI switch it back on.
        super.enableRightTextButton(false);

        mLabelTimeSum = (TextView) view.findViewById(R.id.time_sum);
        mLabelTimeBeginAt = (TextView) view.findViewById(R.id.time_begin);
        mLabelTimeLeft = (TextView) view.findViewById(R.id.time_left);
        mLabelTimeRight = (TextView) view.findViewById(R.id.time_right);

        mBtnMMLeft = (ImageButton) view.findViewById(R.id.mm_left);
        mBtnMMRight = (ImageButton) view.findViewById(R.id.mm_right);
        mGifLeft = (GifImageView) view.findViewById(R.id.mm_left_gif);
        mGifRight = (GifImageView) view.findViewById(R.id.mm_right_gif);

        mBtnCancel = (Button) view.findViewById(R.id.cancel);
        mBtnSave = (Button) view.findViewById(R.id.save);
        mBtnSideNote = (Button) view.findViewById(R.id.side_note);

        mBtnMMLeft.setOnClickListener(this);
        mBtnMMRight.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
        mBtnSideNote.setOnClickListener(this);
        mGifLeft.setOnClickListener(this);
        mGifRight.setOnClickListener(this);

        // GIF views keep their listeners, but they only become visible through a start, which a
        // disabled side button cannot trigger.
        if (!mEventEditable) {
            mBtnMMLeft.setEnabled(false);
            mBtnMMRight.setEnabled(false);
            mBtnCancel.setEnabled(false);
            mBtnSave.setEnabled(false);
            mBtnSideNote.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels ticking without touching mTickEnd or mStatus, so a running segment keeps its
        // original start time and can resume after the view is recreated.
        closeTimerWithoutEnd();
        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A null bundle means a fresh view; the fields then keep whatever restoreSavedData or the
        // defaults gave them, and restoredUI still runs below.
        if (savedInstanceState != null) {
            mStatus = savedInstanceState.getInt(KEY_ARG_STATUS);
            mTimeSum = savedInstanceState.getLong(KEY_ARG_TIME_SUM);
            mTimeLeft = savedInstanceState.getLong(KEY_ARG_TIME_LEFT);
            mTimeRight = savedInstanceState.getLong(KEY_ARG_TIME_RIGHT);
            mTickStart = savedInstanceState.getLong(KEY_ARG_TIME_TICK_START);
            mTickEnd = savedInstanceState.getLong(KEY_ARG_TIME_TICK_END);

            // Cleared before decoding so events from an earlier state are not kept twice; a
            // missing key gives null, which isEmpty treats like an empty string.
            mAddedEvents.clear();
            String buf = savedInstanceState.getString(KEY_ARG_ADDED_EVENTS);
            if (!TextUtils.isEmpty(buf)) {
                restoreAddedEvents(Network.parseJSONArray(buf));
            }
        }

        // Must run after the fields are loaded because it restarts the timer and the GIF from
        // mStatus.
        restoredUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putInt(KEY_ARG_STATUS, mStatus);
            outState.putLong(KEY_ARG_TIME_SUM, mTimeSum);
            outState.putLong(KEY_ARG_TIME_LEFT, mTimeLeft);
            outState.putLong(KEY_ARG_TIME_RIGHT, mTimeRight);
            outState.putLong(KEY_ARG_TIME_TICK_START, mTickStart);
            outState.putLong(KEY_ARG_TIME_TICK_END, mTickEnd);

            // Events go in as one JSON string; if encoding throws, the key is left out and the
            // restore path sees no events.
            if (!mAddedEvents.isEmpty()) {
                try {
                    outState.putString(KEY_ARG_ADDED_EVENTS, Network.encodeJSONArray(createAddedEventsData()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void clearBreastRecord() {
        Setting.sInstance.setJSONObjectSettingByKey("ALL_BREAST_RECORD_BABY_ID", null);
    }

    /**
     * Overwrites the single stored record on each call; when createSaveData returns null this
     * makes the same call as clearBreastRecord.
     */
    private void saveBreastRecord() {
        Setting.sInstance.setJSONObjectSettingByKey("ALL_BREAST_RECORD_BABY_ID", createSaveData());
    }

    private JSONObject createSaveData() {
        Log.d("BreastFragment", "createSaveData, mStatus = " + mStatus + ", mAddedEvents.size() = " + mAddedEvents.size());
        // Null means there is nothing to resume: no side running and no finished segments.
        if (mStatus == BREAST_STATUS_INIT && mAddedEvents.isEmpty()) {
            return null;
        }

        JSONObject jsonData = new JSONObject();
        try {
            // Besides the resumable state, the record carries babyid, eventtype and the event
            // date, which restoreSavedData does not read back.
            jsonData.put("babyid", mBabyId);
            jsonData.put("eventtype", mEventType.getEvent());
            jsonData.put("date", mEventDate.getTimeInMillis());

            jsonData.put("status", mStatus);
            jsonData.put("time_sum", mTimeSum);
            jsonData.put("time_left", mTimeLeft);
            jsonData.put("time_right", mTimeRight);
            jsonData.put("time_tick_start", mTickStart);
            jsonData.put("time_tick_end", mTickEnd);

            if (!mAddedEvents.isEmpty()) {
                jsonData.put("added_events", createAddedEventsData());
            }
            return jsonData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private JSONArray createAddedEventsData() throws JSONException {
        JSONArray eventsJsonArray = new JSONArray();
        for (EventInformation event: mAddedEvents) {
            JSONObject jsonObject = event.toJSONObject();
            eventsJsonArray.put(jsonObject);
        }
        return eventsJsonArray;
    }

    /**
     * Null or empty input leaves the list untouched; otherwise each element becomes a new event
     * marked Local before updateData fills it, appended after any existing entries.
     */
    private void restoreAddedEvents(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        for (int i=0; i<jsonArray.length(); i++) {
            EventInformation event = new EventInformation();
            event._state = EventInformation.EventState.Local;
            event.updateData(jsonArray.optJSONObject(i));
            mAddedEvents.add(event);
        }
    }

    /**
     * Missing keys read as 0, which sets the status to INIT with zero totals; the caller must
     * still run restoredUI (through onViewStateRestored) to apply these values to the views.
     */
    public void restoreSavedData(JSONObject data) {
        mStatus = data.optInt(KEY_ARG_STATUS);
        mTimeSum = data.optLong(KEY_ARG_TIME_SUM);
        mTimeLeft = data.optLong(KEY_ARG_TIME_LEFT);
        mTimeRight = data.optLong(KEY_ARG_TIME_RIGHT);
        mTickStart = data.optLong(KEY_ARG_TIME_TICK_START);
        mTickEnd = data.optLong(KEY_ARG_TIME_TICK_END);

        mAddedEvents.clear();
        if (data.has(KEY_ARG_ADDED_EVENTS)) {
            restoreAddedEvents(data.optJSONArray(KEY_ARG_ADDED_EVENTS));
        }

        Log.d("BreastFragment", "restoreSavedData, mStatus = " + mStatus + ", mAddedEvents.size() = " + mAddedEvents.size());
    }

    @Override
    public boolean onBackPressed() {
        // An enabled save button means there is unsaved time, so back opens the discard prompt and
        // reports the press as handled.
        if (mBtnSave.isEnabled()) {
            showNurseSaveAlert();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mm_left:
                onClickMMLeft();
                break;
            case R.id.mm_left_gif:
                onClickMMLeftGif();
                break;
            case R.id.mm_right:
                onClickMMRight();
                break;
            case R.id.mm_right_gif:
                onClickMMRightGif();
                break;
            case R.id.cancel:
                onClickCancel();
                break;
            case R.id.save:
                onClickSave();
                break;
            case R.id.side_note:
                onClickSideNote();
                break;
        }
    }

    /**
     * Same side: stop and record that segment. Other side running: stop and record it, persist,
     * then start this side as a fresh segment. Idle: start this side.
     */
    public void onClickMMLeft() {
        switch (mStatus) {
            case BREAST_STATUS_INIT:
                mStatus = BREAST_STATUS_LEFT;
                start();
                onLeftStart();
                break;
            case BREAST_STATUS_LEFT:
                // mStatus is set to INIT before saveBreastRecord, so the persisted record shows no
                // running side.
                mStatus = BREAST_STATUS_INIT;
                stop();
                onLeftStop();
                saveBreastRecord();
                break;
            case BREAST_STATUS_RIGHT:
                mStatus = BREAST_STATUS_INIT;
                stop();
                onRightStop();
                saveBreastRecord();

                // stop cleared mTimer, so this start is not skipped and takes a new mTickStart;
                // the right segment's time is already in the totals.
                mStatus = BREAST_STATUS_LEFT;
                start();
                onLeftStart();
                break;
            default:
                break;
        }
    }

    public void onClickMMRight() {
        switch (mStatus) {
            case BREAST_STATUS_INIT:
                mStatus = BREAST_STATUS_RIGHT;
                start();
                onRightStart();
                break;
            case BREAST_STATUS_LEFT:
                mStatus = BREAST_STATUS_INIT;
                stop();
                onLeftStop();
                saveBreastRecord();

                mStatus = BREAST_STATUS_RIGHT;
                start();
                onRightStart();
                break;
            case BREAST_STATUS_RIGHT:
                mStatus = BREAST_STATUS_INIT;
                stop();
                onRightStop();
                saveBreastRecord();
                break;
            default:
                break;
        }
    }

    private void onClickMMLeftGif() {
        onClickMMLeft();
    }

    private void onClickMMRightGif() {
        onClickMMRight();
    }

    /**
     * Closes any running segment so its time and event are recorded; when idle it does nothing and
     * does not save.
     */
    private void checkStopRunning() {
        switch (mStatus) {
            case BREAST_STATUS_LEFT:
                mStatus = BREAST_STATUS_INIT;
                stop();
                onLeftStop();
                saveBreastRecord();
                break;
            case BREAST_STATUS_RIGHT:
                mStatus = BREAST_STATUS_INIT;
                stop();
                onRightStop();
                saveBreastRecord();
                break;
        }
    }

    /**
     * Must run after stop, which sets mTickEnd; spent is measured from the current segment's
     * start.
     */
    private void onLeftStop() {
        mBtnMMLeft.setVisibility(View.VISIBLE);
        mGifLeft.setVisibility(View.GONE);
        ((GifDrawable)mGifLeft.getDrawable()).stop();

        long spent = (mTickEnd - mTickStart);
        // Segments under one second are dropped: the side view is still reset, but the totals and
        // mAddedEvents are unchanged.
        if (spent < 1000) {
            return;
        }

        mTimeSum += spent;
        mTimeLeft += spent;

        // The event time is mTickEnd, so each event is stamped with the moment its segment ended.
        EventInformation eventInfo = getEventInformation();
        JSONObject jsonEvent = new JSONObject();
        try {
            jsonEvent.put("type", eventInfo._type);
            JSONObject timeObj = BabyEvent.createJSONObject(eventInfo._time);
            jsonEvent.put("time", timeObj);

            JSONObject durationObj = new JSONObject();
            // Whole seconds, truncated: 65,900 ms is stored as 65.
            durationObj.put("left", spent/1000);
            jsonEvent.put("duration", durationObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        eventInfo._event = jsonEvent;
        mAddedEvents.add(eventInfo);
    }

    private void onRightStop() {
        mBtnMMRight.setVisibility(View.VISIBLE);
        mGifRight.setVisibility(View.GONE);
        ((GifDrawable)mGifRight.getDrawable()).stop();

        long spent = (mTickEnd - mTickStart);
        // Same one-second cutoff as the left side, so a quick tap-and-release on the right adds
        // nothing.
        if (spent < 1000) {
            return;
        }

        mTimeSum += spent;
        mTimeRight += spent;

        EventInformation eventInfo = getEventInformation();
        JSONObject jsonEvent = new JSONObject();
        try {
            jsonEvent.put("type", eventInfo._type);
            JSONObject timeObj = BabyEvent.createJSONObject(eventInfo._time);
            jsonEvent.put("time", timeObj);

            JSONObject durationObj = new JSONObject();
            // Only the side that ran is written into duration, so each event holds either left or
            // right, never both.
            durationObj.put("right", spent/1000);
            jsonEvent.put("duration", durationObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        eventInfo._event = jsonEvent;
        mAddedEvents.add(eventInfo);
    }

    private void onLeftStart() {
        mBtnMMLeft.setVisibility(View.GONE);
        mGifLeft.setVisibility(View.VISIBLE);
        ((GifDrawable)mGifLeft.getDrawable()).start();
    }

    private void onRightStart() {
        mBtnMMRight.setVisibility(View.GONE);
        mGifRight.setVisibility(View.VISIBLE);
        ((GifDrawable)mGifRight.getDrawable()).start();
    }

    public void onClickCancel() {
        // With nothing recorded the fragment closes at once; otherwise the user confirms
        // discarding first.
        if (!mBtnSave.isEnabled()) {
            popSelfFragment();
        } else {
            showNurseSaveAlert();
        }
    }

    private void showNurseSaveAlert() {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, getString(R.string.event_nurse_alert),
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        // Confirming drops the stored record and leaves without submitting; the
                        // negative button just keeps the fragment open.
                        clearBreastRecord();
                        popSelfFragment();
                    }
                    @Override
                    public void doNegativeClick() { }
                }
        ).show(getFragmentManager(), "nurse_alert");
    }

    @Override
    public void onClickSave() {
        // The running segment is closed first so it counts as an event; its saveBreastRecord write
        // is then undone by clearBreastRecord.
        checkStopRunning();
        clearBreastRecord();

        // When not logged in, or with no events, this returns before popSelfFragment, so the
        // fragment stays open even though the stored record is already cleared.
        if (!Network.getInstance().isLoginOK()) {
            return;
        }
        if (mAddedEvents.isEmpty()) {
            return;
        }

        EventInformation ret = null;
        for (int i=0; i<mAddedEvents.size(); i++) {
            ret = mAddedEvents.get(i);
            BabyEvent.sInstance.addEvent(mBabyId, ret);
        }
        // Only the last event added is passed to the change notification; it is null only if the
        // list were empty, which the check above rules out.
        onEventModifyed(mBabyId, ret);

        popSelfFragment();
    }

    public void onClickSideNote() {
        // Closes the running segment and clears the record, then swaps this fragment for
        // NurseFragment; the events in mAddedEvents are not passed to BabyEvent on this path.
        checkStopRunning();
        clearBreastRecord();
        popSelfFragment();
        pushZFragment(NurseFragment.newInstance(mBabyId, mEventType.getEvent(), null, getTargetFragment()));
    }

    @Override
    public EventInformation getEventInformation() {
        EventInformation eventInfo = new EventInformation();
        // Id 0 with Local state and null modify/create times marks an event that exists only on
        // the device so far.
        eventInfo._eventId = 0;
        eventInfo._type = mEventType.getEvent();
        eventInfo._time = new GregorianCalendar();
        eventInfo._time.setTimeInMillis(mTickEnd);
        eventInfo._modifyTime = null;
        eventInfo._createTime = null;
        eventInfo._state = EventInformation.EventState.Local;
        return eventInfo;
    }

    private void start() {
        // A second start while running is ignored, so mTickStart of the live segment is never
        // reset.
        if (mTimer != null) {
            return;
        }

        mTickStart = System.currentTimeMillis();
        mTickEnd = mTickStart;

        mTimer = new Timer();
        // Delay 0 makes the first tick immediate, so the labels refresh at once; ticks run on the
        // Timer thread and are handed to the main-looper handler.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(mRunnable);
            }
        }, 0, 1000);
    }

    private void stop() {
        if (mTimer == null) {
            return;
        }

        // record the end time first
        mTickEnd = System.currentTimeMillis();

        // close timer
        mTimer.cancel();
        // removeCallbacks drops ticks already posted but not yet run; any that still get through
        // see a null mTimer and exit in mRunnable.
        mTimer = null;
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Unlike stop, mTickEnd is not updated, so no segment end is recorded.
     */
    private void closeTimerWithoutEnd() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Keeps the restored mTickStart, so the elapsed time includes the time the view was gone: a
     * segment started 90 s before recreation shows 01:30 on the first tick.
     */
    private void restoreTimer() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(mRunnable);
            }
        }, 0, 1000);
    }

    /**
     * Bound to the application's main looper, so the runnable can touch views even though the
     * Timer thread posts it.
     */
    Handler mHandler = new Handler(Network.getInstance().getAppContext().getMainLooper());
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimer == null) {
                return;
            }
            onMainThreadTickCount();
        }
    };

    /**
     * Each tick advances mTickEnd, so a saved record always holds the latest end time; only the
     * running side's label changes.
     */
    private void onMainThreadTickCount() {
        mTickEnd = System.currentTimeMillis();
        long spent = mTickEnd - mTickStart;
        mLabelTimeSum.setText(formatDuration(mTimeSum + spent));
        // Estimated session start: the current segment's start minus the time already recorded,
        // e.g. a segment started at 10:30 with 5 minutes recorded shows 10:25.
        mLabelTimeBeginAt.setText(formatBeginAt(mTickStart - mTimeSum));
        switch (mStatus) {
            case BREAST_STATUS_LEFT:
                mLabelTimeLeft.setText(formatDuration(mTimeLeft + spent));
                break;
            case BREAST_STATUS_RIGHT:
                mLabelTimeRight.setText(formatDuration(mTimeRight + spent));
                break;
        }

        // The strict > means the tick at exactly 1000 ms does not count; the first later tick
        // turns saving on.
        if (spent > 1000 && !mBtnSave.isEnabled()) {
            mBtnSave.setEnabled(true);
            super.enableRightTextButton(true);
        }

        // Once saving is on, the full state is persisted every second while a side runs.
        if (mBtnSave.isEnabled()) {
            saveBreastRecord();
        }
    }

    private void restoredUI() {
        mLabelTimeSum.setText(formatDuration(mTimeSum));
        mLabelTimeLeft.setText(formatDuration(mTimeLeft));
        mLabelTimeRight.setText(formatDuration(mTimeRight));

        // Restored events alone are enough to allow saving, even if nothing is running.
        if (!mAddedEvents.isEmpty()) {
            mBtnSave.setEnabled(true);
            super.enableRightTextButton(true);
        }

        switch (mStatus) {
            case BREAST_STATUS_INIT:
                // Zeroing the ticks keeps an idle state from adding a stale segment.
                mTickStart = 0;
                mTickEnd = 0;
                break;
            case BREAST_STATUS_LEFT:
                restoreTimer();
                onLeftStart();
                break;
            case BREAST_STATUS_RIGHT:
                restoreTimer();
                onRightStart();
                break;
        }
    }

    /**
     * Truncates to whole seconds and shows hours only when nonzero: 65,000 ms gives "01:05" and
     * 3,725,000 ms gives "01:02:05".
     */
    private static String formatDuration(long duration) {
        long seconds = duration / 1000;
        long hour = seconds / 3600;
        long minute = (seconds % 3600) / 60;
        long second =  seconds % 60;

        if (hour == 0) {
            return String.format("%02d:%02d", minute, second);
        } else {
            return String.format("%02d:%02d:%02d", hour, minute, second);
        }
    }

    private String formatBeginAt(long timeMills) {
        // Zero means no start time is known and gives an empty label; any other value is formatted
        // with the device's time format inside the begin-at string resource.
        if (timeMills == 0) {
            return "";
        }
        return String.format(getString(R.string.event_nurse_begin_at),
                DateFormat.getTimeFormat(getActivity()).format(
                    new GregorianCalendar() {{ setTimeInMillis(timeMills); }}.getTime())
        );
    }
}
