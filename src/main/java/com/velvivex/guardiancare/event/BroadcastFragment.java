/*
 * Displays a broadcast event with its attached media, rich-text body, date and optional end time,
 * and lets the viewer send a reply receipt. onViewCreated attaches a child MultiFileSelector
 * capped at three images and seeds it from the event's server URLs and then from its local
 * attachment paths; resetUI then builds a fresh UIAggregate. UIAggregate parses the event JSON
 * into its fields, binds the widgets, and flush and updateRelationShip push that state into the
 * views. Sending a reply writes "replyrelation" into the event JSON and submits the edit. On
 * success it copies that JSON into mEventInfo and rebuilds the UI, with result handling deferred
 * until the fragment is resumed.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.MultiFileSelector;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.EventModelTemplate;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import jp.wasabeef.helper.RichEditorHelper;
import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastFragment extends EventModelTemplate {

    /**
     * Child fragment found by tag, so a recreated view reuses the existing selector rather than
     * adding a second one; seeding below only happens when it is newly created.
     */
    MultiFileSelector mMultiFileSelector;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the view is not attached here; the framework attaches the
        // returned view itself.
        return inflater.inflate(R.layout.event_broadcast, null);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        mMultiFileSelector = (MultiFileSelector) fm.findFragmentByTag("MultiFileSelector");
        if(mMultiFileSelector == null) {
            mMultiFileSelector = MultiFileSelector.newInstance();
            mMultiFileSelector.setMaxNumberOfImage(3);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.multi_image_selector, mMultiFileSelector, "MultiFileSelector");
            ft.commit();
            // Forces the add to finish now, so the selector is attached before the setters below
            // are called on it.
            fm.executePendingTransactions();

            if(mEventInfo != null && mEventInfo._event != null){
                JSONArray photo = Network.parseJSONArrayValue(mEventInfo._event, "photo");
                JSONArray video = Network.parseJSONArrayValue(mEventInfo._event, "video");
                int duration = Network.parseIntValue(mEventInfo._event, "duration", 0);
                JSONArray file = Network.parseJSONArrayValue(mEventInfo._event, "file");
                JSONArray filename = Network.parseJSONArrayValue(mEventInfo._event, "filename");
                // Video mode needs both arrays non-empty and of equal length, and only the first
                // entry of each is used, with the duration. For example, video [v1] and photo [p1]
                // gives video mode, while video [v1,v2] and photo [p1] falls through to the image
                // list with p1.
                if(video != null && video.length() > 0 && photo != null && photo.length() > 0 && video.length() == photo.length()){
                    mMultiFileSelector.setVideoUrls(video.optString(0), photo.optString(0), duration);
                }
                else if(photo != null && photo.length() > 0) {
                    ArrayList<String> urls = new ArrayList<>();
                    for (int i = 0; i < photo.length(); i++)
                        urls.add(photo.optString(i));
                    // Every photo URL is passed in order; the selector itself was limited to three
                    // images above.
                    mMultiFileSelector.setImageUrls(urls);
                }
                else if(file != null && file.length() > 0) {
                    mMultiFileSelector.setFileUrls(file.optString(0), filename.optString(0));
                }
                // Local attachments are checked separately from the server URLs, in the same
                // precedence: video with photo, then images, then a file.
                if(mEventInfo._attachments != null) {
                    if(mEventInfo._attachments.has("photo") && mEventInfo._attachments.has("video")) {
                        String video_local_path = mEventInfo._attachments.optString("video");
                        String photo_local_path = mEventInfo._attachments.optString("photo");
                        mMultiFileSelector.setVideoLocalPath(video_local_path, photo_local_path, duration);
                    }
                    else if(mEventInfo._attachments.length() > 0 && !mEventInfo._attachments.has("file")) {
                        ArrayList<String> localpaths = mEventInfo.getAttachments();
                        if (localpaths != null && !localpaths.isEmpty()) {
                            mMultiFileSelector.setImageLocalPaths(localpaths);
                        }
                    }
                    else if(mEventInfo._attachments.has("file")) {
                        String fileLocalPath = mEventInfo._attachments.optString("file");
                        mMultiFileSelector.setFileLocalPath(fileLocalPath);
                    }
                }
            }
        }

        if(mMultiFileSelector != null) {
            // Applied on every view creation, including when the selector was reused from a
            // previous view.
            mMultiFileSelector.setEditable(mEventEditable);
        }

        resetUI();
    }

    @Override
    protected void resetUI(){
        // Replaces the current data holder before the base reset, so all parsed state is rebuilt
        // from mEventInfo rather than kept from a previous instance.
        mCurrentData = new UIAggregate();
        super.resetUI();
    }

    /**
     * Returns false when the event has no time.
     */
    private boolean isTodayBroadcast(){
        if(mEventInfo._time!= null){
            return CalendarUtility.isToday(mEventInfo._time);
        }
        return false;
    }

    private void showBroadcastTodayJump(){
        // The message shows the event date in the locale's medium date format; either button pops
        // this fragment.
        ZDialogFragment.ZAlertDialogFragment.newInstance(String.format(getString(R.string.event_need_replied_notice), DateFormat.getDateInstance(DateFormat.MEDIUM).format(mEventInfo._time.getTime())),
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        popSelfFragment();
                    }

                    @Override
                    public void doNegativeClick() {
                        popSelfFragment();
                    }
                }).show(getFragmentManager(), "event_broadcast_alert_jump_to_date");
    }

    /**
     * Holds the parsed broadcast state and binds it to the layout; a new instance is created on
     * every resetUI.
     */
    public class UIAggregate extends EventModelBaseTemplate.UIData {
        public EventModelBaseTemplate.Unit_ChoiceDateView unitChoiceDateView = new EventModelBaseTemplate.Unit_ChoiceDateView(){
            @Override
            public void initWidget(View view, int requestCode) {
                choiceDateView = (ChoiceDateView) view.findViewById(requestCode);
                // The date picker button is hidden, so the date is display-only on this screen.
                choiceDateView.getImageButton().setVisibility(View.GONE);
            }

            @Override
            public void modifyDateTime(GregorianCalendar time) {
                // Ignores date changes while the aggregate is resetting, so only later changes
                // update dateTime.
                if(UIAggregate.this.mReseting) return;
                this.dateTime = time;
            }
        };

        /**
         * A non-empty value means a reply has already been sent; flush switches to the sent state
         * on it.
         */
        private String mReplayRelation = null;
        public String mUUID = null;
        public TextView mSent;
        public Button mSendReceipt;
        public View mLayoutNeedReceipt;
        public View mLayoutSend;
        public TextView mEndTimeTextView;
        private boolean mNeedReplay;
        private GregorianCalendar mEndTime;
        private String mRichContent;
        private RichEditorHelper mRichEditorHelper;

        private static final String TAG_SEND_REPLY_FAIL = "TAG_SEND_REPLY_FAIL";
        private static final String TAG_SEND_REPLY_PROGRESS = "TAG_SEND_REPLY_PROGRESS";

        @Override
        public void parse(EventInformation ei) {
            if(ei == null){
                unitChoiceDateView.initDateFromEventDate();
                return;
            }

            unitChoiceDateView.initDateFromInformation(ei);

            // Prefers "richcontent". Otherwise it falls back to plain "content", turning newlines
            // into <br> so the HTML editor keeps the line breaks; for example "a\nb" becomes
            // "a<br>b".
            mRichContent = Network.parseStringValue(ei._event, "richcontent", "");
            if(TextUtils.isEmpty(mRichContent)) {
                mRichContent = Network.parseStringValue(ei._event, "content", "").replaceAll("\n", "<br>");
            }
            // needreply defaults to false; the other fields stay null when their keys are absent,
            // because each reset starts from a new UIAggregate.
            mNeedReplay = false;
            if(ei._event != null) {
                if (ei._event.has("needreply"))
                    mNeedReplay = Network.parseBooleanExValue(ei._event, "needreply", false);
                if (ei._event.has("key"))
                    mUUID = Network.parseStringValue(ei._event, "key", null);
                if (ei._event.has("replyrelation"))
                    mReplayRelation = Network.parseStringValue(ei._event, "replyrelation", null);
                if (ei._event.has("endtime")) {
                    // The end time is stored as a nested JSON object and parsed into a calendar by
                    // BabyEvent.
                    mEndTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(ei._event, "endtime"));
                }
            }
        }

        @Override
        public void initWidget(View view) {
            unitChoiceDateView.initWidget(view, R.id.choiceDateView);

            mSent = (TextView) view.findViewById(R.id.sent);
            mSendReceipt = (Button) view.findViewById(R.id.sendReply);
            // The one-click helper is passed to onClickSendReply, so every early exit there can
            // re-enable the button.
            mSendReceipt.setOnClickListener(new ViewOneClickHelper(mSendReceipt) {
                @Override
                public void onClick(View v) {
                    onClickSendReply(this);
                }
            }.getOneClickListener());
            mLayoutNeedReceipt = view.findViewById(R.id.layoutNeedReceipt);
            mLayoutSend = view.findViewById(R.id.layoutSend);
            mEndTimeTextView = (TextView) view.findViewById(R.id.endTimeTextView);
            mEndTimeTextView.setClickable(false);

            // Created once per aggregate and reused if initWidget runs again.
            if(mRichEditorHelper == null) mRichEditorHelper = new RichEditorHelper();

            RichEditor richEditor = (RichEditor) view.findViewById(R.id.richeditor);
            // setHtml uses mRichContent, so parse must already have run before initWidget for the
            // body to appear.
            mRichEditorHelper.init(getActivity(), richEditor, null, false)
                    .setPlaceholder(getString(R.string.event_title_broadcast))
                    .setHtml(mRichContent)
                    .setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
                        @Override
                        public void onTextChange(String text) {
                            // Each edit stores the new HTML and re-evaluates the right button and
                            // end-time text.
                            mRichContent = text;
                            updateRelationShip();
                        }
                    });

            // A double tap on the editor opens the text in a large-font view, only when there is
            // text.
            final GestureDetector gesture = new GestureDetector(getActivity(),
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            CharSequence text = mRichEditorHelper.getText();
                            if(text.length() > 0) {
                                TextUtility.showLargeFont(getActivity(), text.toString(), mBabyId);
                            }
                            return true;
                        }
                    });

            richEditor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return gesture.onTouchEvent(motionEvent);
                }
            });

            // A baby id of 0 is treated as no baby, so link handling is skipped.
            if(mBabyId != 0){
                TextUtility.richClickWebAppURL(BabyList.getInstance().getBabyById(mBabyId), richEditor);
            }
        }

        /**
         * Fills the resource string with the baby's name and the display label for the stored
         * reply relation.
         */
        private String formatRead(){
            return String.format(getString(R.string.event_need_replyinfo_guardian),
                    getBabyNameNotNull(),
                    BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mReplayRelation));
        }

        @Override
        public void unInitWidget() {
        }

        @Override
        public void flush() {
            unitChoiceDateView.flush();
            // The receipt area is shown only when the event asks for a reply.
            mLayoutNeedReceipt.setVisibility(mNeedReplay ? View.VISIBLE : View.GONE);
            // Once a relation is stored, the send controls are hidden and the sent text is shown
            // in the receipt colour; otherwise the send controls are shown.
            if(mReplayRelation != null && !TextUtils.isEmpty(mReplayRelation)) {
                mLayoutSend.setVisibility(View.GONE);
                mSent.setText(formatRead());
                mSent.setTextColor(getResources().getColor(R.color.receipt_sent));
                mSent.setVisibility(View.VISIBLE);
            }
            else{
                mLayoutSend.setVisibility(View.VISIBLE);
                mSent.setVisibility(View.GONE);
            }
        }

        private String formatEndTime(){
            // Calendar months are zero-based, hence the +1; for example a MONTH value of 0 prints
            // as 1.
            return String.format(getString(R.string.event_broadcast_setted_end_time), mEndTime.get(GregorianCalendar.YEAR), mEndTime.get(GregorianCalendar.MONTH) + 1, mEndTime.get(GregorianCalendar.DATE));
        }

        private void updateWithEndTime(){
            // Clears the text when there is no end time, so formatEndTime never sees a null
            // calendar.
            if(mEndTime == null){
                mEndTimeTextView.setText(null);
                return;
            }
            mEndTimeTextView.setText(formatEndTime());
        }

        @Override
        public void updateRelationShip() {
            updateWithEndTime();

            if(mEventEditable) {
                // In editable mode the right button is enabled according to whether the editor
                // text is empty.
                enableRightTextButton(mRichEditorHelper.getText().isEmpty());
            }
            else {
                // Read-only mode makes the date button non-clickable and always disables the right
                // button.
                unitChoiceDateView.choiceDateView.getImageButton().setClickable(false);
                enableRightTextButton(false);
            }
        }

        @Override
        public void writeTo(EventInformation ei) {
            // Shares the same JSONObject reference as mEventInfo instead of building one from the
            // UI fields.
            ei._event = mEventInfo._event;
        }

        private void onClickSendReply(final ViewOneClickHelper btn){
            // When not logged in, the button is re-enabled and nothing is sent.
            if(!Network.getInstance().isLoginOK()){
                btn.setEnable(true);
                return;
            }

            final EventInformation ei = getEventInformation();
            if(ei == null) {
                btn.setEnable(true);
                return;
            }

            BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
            String relation = null;
            if(baby != null){
                relation = baby.getRelation();
            }

            try {
                // Falls back to "guardian" when the baby is not found or has no relation.
                if(relation == null){
                    relation = "guardian";
                }
                ei._event.put("replyrelation", relation);
            } catch (JSONException e) {
                e.printStackTrace();
                btn.setEnable(true);
                return;
            }

            ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);
            BabyEvent.sInstance.submitEditEvent(mBabyId, ei, new Network.OnOpResult() {
                @Override
                public void onOpResult(final long api, final String opid, final JSONObject data, final int error) {
                    // The network callback may arrive while the fragment is not resumed; the UI
                    // work is wrapped so it can be queued until resume or run at once.
                    final BaseFragment.DoItOnResume doIt = new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);

                            if (error == 0) {
                                // Adopts the submitted JSON, which now carries replyrelation, so
                                // the rebuilt UI shows the sent state.
                                mEventInfo._event = ei._event;
                                resetUI();
                                // For an event dated on a day other than today, a notice is shown
                                // whose buttons close this screen.
                                if(mEventInfo._time != null && !isTodayBroadcast()){
                                    showBroadcastTodayJump();
                                }
                            } else {
                                // On failure the button is re-enabled so the user can retry, and
                                // an alert is shown.
                                btn.setEnable(true);
                                ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_need_reply_fail).show(getFragmentManager(), TAG_SEND_REPLY_FAIL);
                            }
                        }
                    };

                    if (!isResumed()) {
                        addDoItOnResumeJob(doIt);
                    } else {
                        doIt.doIt();
                    }
                }
            });

        }


    }
}
