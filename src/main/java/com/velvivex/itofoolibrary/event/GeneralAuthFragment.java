/*
 * Edits a general event made of a date, a text body and up to three photos or one video. The media
 * part is a child MultiMediaSelector, and the rest is a UIAggregate that the template drives:
 * parse reads an EventInformation into the date and text units, initWidget binds them to views,
 * updateRelationShip switches between editable and read-only, and writeTo builds the event JSON.
 * resetUI installs a fresh UIAggregate before the base reset runs. onViewCreated reuses or creates
 * the selector, restores any saved local image paths, and then loads photo and video URLs and
 * local attachments from mEventInfo.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.MultiMediaSelector;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.CommentData;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralAuthFragment extends EventModelTemplate {
    /**
     * Bundle key under which the selector's local image paths are kept across instance-state
     * saves.
     */
    private static final String ARG_KEY_IMAGELOCALPATHS = "arg_key_imagelocalpaths";

    protected MultiMediaSelector mMultiMediaSelector;

    public class UIAggregate extends EventModelBaseTemplate.UIData {
        /**
         * The minimum selectable date is computed once, when the aggregate is built, from the
         * current calendar.
         */
        public Unit_ChoiceDateView unitChoiceDateView = new Inner_ChoiceDateView();
        public Unit_EditText unitEditText = new Unit_EditText() {

            @Override
            public void initDataFromInformation(EventInformation info) {
                // With no info or no event JSON, textContent keeps its current value.
                if(info == null || info._event == null) return;
                textContent = Network.parseStringValue(info._event, "content", "");
            }

            @Override
            public void modifyText(String s) {
                // Edits made while mReseting is set are ignored, so a programmatic refill during
                // reset changes neither textContent nor the save button.
                if(mReseting) return;

                textContent = s;
                // Each real edit re-evaluates whether the save button may be enabled.
                updateRelationShip();
            }
        };
        public TextView mDoubleTapTip;
        public TextView mApplicant;
        public FrameLayout fl_applier;
        public LinearLayout ll_replyToGuardian;

        class Inner_ChoiceDateView extends EventModelBaseTemplate.Unit_ChoiceDateView {
            public Inner_ChoiceDateView() {
                dateMin = BabyEvent.getIntDate(new GregorianCalendar(), true);
            }

            @Override
            public void modifyDateTime(GregorianCalendar gc) {
                // Same reset guard as the text unit: picks during a reset do not replace dateTime.
                if(mReseting) return;

                dateTime = gc;
            }
        }

        @Override
        public void parse(EventInformation info) {
            // A null info means there is no existing event, so only the date is set (from the
            // event date) and the text keeps its default.
            if(info == null) {
                unitChoiceDateView.initDateFromEventDate();
                return;
            }

            unitChoiceDateView.initDateFromInformation(info);
            unitEditText.initDataFromInformation(info);
        }

        @Override
        public void initWidget(View rootView) {
            unitChoiceDateView.initWidget(rootView, R.id.choiceDateView);
            unitEditText.initWidget(rootView, R.id.editText);

            EventBaseFragment.applyTextViewInScrollViewStyle(unitEditText.editText);

            mDoubleTapTip = (TextView)rootView.findViewById(R.id.doubleTapTip);
            mApplicant    = (TextView)rootView.findViewById(R.id.applicant);
            fl_applier    = (FrameLayout)rootView.findViewById(R.id.fl_applier);
            ll_replyToGuardian = (LinearLayout) rootView.findViewById(R.id.ll_replyToGuardian);
            // The guardian reply block stays hidden until showReplyToGuardianWithComment finds a
            // comment for this event.
            ll_replyToGuardian.setVisibility(View.GONE);
        }

        public void showReplyToGuardianWithComment(){
            // With no stored comment for the event the method returns early, and the block remains
            // hidden.
            JSONObject jsonComment = CommentData.getInstance().getSingleCommentByEventID(mEventInfo._eventId);
            if(jsonComment == null) return;
            String commentContent = jsonComment.optString("content");

            EditText guardianEditText = (EditText) ll_replyToGuardian.findViewById(R.id.guardianEditText);
            guardianEditText.setText(commentContent);
            // The guardian's comment is shown read-only, with its tip visible.
            applyEditTextReadOnly(guardianEditText, mBabyId);
            TextView replyTapTip = (TextView) ll_replyToGuardian.findViewById(R.id.replyTapTip);
            replyTapTip.setVisibility(View.VISIBLE);
            ll_replyToGuardian.setVisibility(View.VISIBLE);
        }

        @Override
        public void flush() {
            unitChoiceDateView.flush();

            unitEditText.flush();
        }

        @Override
        public void updateRelationShip() {
            // In editable mode the save button follows the trimmed text, so "   " disables it and
            // " a " enables it.
            if(mEventEditable) {
                mDoubleTapTip.setVisibility(View.GONE);

                String s = unitEditText.editText.getText().toString().trim();
                enableRightTextButton(!TextUtils.isEmpty(s));
            }
            else {
                // In read-only mode the date button stops taking clicks and is made INVISIBLE, so
                // it still keeps its place in the layout.
                unitChoiceDateView.choiceDateView.getImageButton().setClickable(false);
                unitChoiceDateView.choiceDateView.getImageButton().setVisibility(View.INVISIBLE);

                applyEditTextReadOnly(unitEditText.editText, mBabyId);
                enableRightTextButton(false);
            }
        }

        @Override
        public void writeTo(EventInformation info) {
            ChoiceDateView.setCalendarWithDate(info._time, unitChoiceDateView.dateTime);

            // A new JSON object replaces info._event, so it holds only type and content; keys in
            // the earlier event JSON, such as photo or video, are not carried into it.
            JSONObject joEvent = new JSONObject();
            try {
                joEvent.put("type", mEventType.getEvent());
                joEvent.put("content", unitEditText.textContent);
            }
            catch (JSONException e) {
                // The exception is only printed, and info._event is still assigned with whichever
                // keys were put before the failure.
                e.printStackTrace();
            }
            info._event = joEvent;
        }

        @Override
        public void unInitWidget() {
            unitEditText.unInitWidget();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_general_auth, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // After recreation the child selector already exists under this tag, so it is reused
        // instead of added twice.
        Fragment volunteerFragment = fm.findFragmentByTag("MultiMediaSelector");
        mMultiMediaSelector = (MultiMediaSelector) volunteerFragment;
        if(mMultiMediaSelector == null) {
            mMultiMediaSelector = MultiMediaSelector.newInstance();
            mMultiMediaSelector.setMaxNumberOfImage(3);
            mMultiMediaSelector.setInitMediaStatus(MultiMediaSelector.Status.PHOTO);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.multi_image_selector, mMultiMediaSelector, "MultiMediaSelector");
            ft.commit();
            // The pending add runs at once so that the selector is attached before the URL and
            // path setters below are called.
            fm.executePendingTransactions();
        }
        else {
            mMultiMediaSelector.setMaxNumberOfImage(3);
            mMultiMediaSelector.setInitMediaStatus(MultiMediaSelector.Status.PHOTO);
            // Local paths stored by onSaveInstanceState are restored only for the reused selector.
            if(savedInstanceState != null) {
                ArrayList<String> localPaths = (ArrayList<String>)savedInstanceState.getSerializable(ARG_KEY_IMAGELOCALPATHS);
                mMultiMediaSelector.setImageLocalPaths(localPaths);
            }
        }

        // 初始化MultiMediaSelector
        if (mEventInfo != null && mEventInfo._event != null) {
            JSONArray photos = Network.parseJSONArrayValue(mEventInfo._event, "photo");
            JSONArray videos = Network.parseJSONArrayValue(mEventInfo._event, "video");
            int duration = Network.parseIntValue(mEventInfo._event, "duration", 0);
            // Video mode is chosen only when both arrays are non-empty and the same length, and
            // only the first entry of each is used: one video and one photo gives video mode,
            // while three photos and no video gives an image list of three.
            if (videos != null && videos.length() > 0 && photos != null && photos.length() > 0 && videos.length() == photos.length()) {
                String videoUrl = videos.optString(0);
                String photoUrl = photos.optString(0);
                mMultiMediaSelector.setVideoUrls(videoUrl, photoUrl, duration);
            } else if (photos != null && photos.length() > 0) {
                ArrayList<String> imageUrls = new ArrayList<>();
                for (int i = 0; i < photos.length(); i++) {
                    imageUrls.add(photos.optString(i));
                }
                mMultiMediaSelector.setImageUrls(imageUrls);
            }

            if(mEventInfo._attachments != null) {
                // For local attachments, having both a photo and a video key selects the video
                // path; otherwise any non-empty attachment list is loaded as local images.
                if (mEventInfo._attachments.has("photo") && mEventInfo._attachments.has("video")) {
                    String videoPath = mEventInfo._attachments.optString("video");
                    String imagePath = mEventInfo._attachments.optString("photo");
                    mMultiMediaSelector.setVideoLocalPath(imagePath, videoPath, duration);
                } else if(mEventInfo._attachments.length() > 0) {
                    ArrayList<String> attachments = mEventInfo.getAttachments();
                    if(attachments != null && !attachments.isEmpty())
                        mMultiMediaSelector.setImageLocalPaths(attachments);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Paths are saved only when the selector reports a non-null list.
        if(mMultiMediaSelector.getImageLocalPaths() != null)
            outState.putSerializable(ARG_KEY_IMAGELOCALPATHS, mMultiMediaSelector.getImageLocalPaths());
    }

    @Override
    protected void resetUI() {
        // The fresh aggregate is placed in mCurrentData before super.resetUI runs, so the base
        // reset works on it and not on the previous one.
        mCurrentData = new UIAggregate();
        super.resetUI();
    }
}
