/*
 * Edits a text event with a date, covering the accident, new-found, remark and
 * individual-development types. All of these but remarks also get a media picker limited to three
 * images. onViewCreated attaches the MultiMediaSelector child fragment and fills it from the
 * event's stored URLs and local attachments. UIAggregate parses the date and text once, keeps the
 * save button tied to non-blank text, and in writeTo builds the event JSON plus local attachments.
 * resetUI passes the editable flag on to the media picker.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.MultiMediaSelector;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Accident2Fragment extends EventModelTemplate{

    /**
     * Set only for the three event types that show media and null for the others, which is why
     * resetUI and writeTo both check it.
     */
    MultiMediaSelector mMultiMediaSelector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.event_accident2, null);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new aggregate is made each time the view is created, so its mInitialized guard lets
        // parse run once per view.
        mCurrentData = new UIAggregate();
        if (mEventType == ItofooProtocol.BabyEvent.ACCIDENT
                || mEventType == ItofooProtocol.BabyEvent.NEWFOUND
                || mEventType == ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT){
            FragmentManager fm = getChildFragmentManager();
            // Reuses a selector already attached under this tag, such as one restored by the
            // fragment manager. In that case the prefill below is skipped and the selector keeps
            // its own state.
            mMultiMediaSelector = (MultiMediaSelector)getChildFragmentManager()
                        .findFragmentByTag("MultiMediaSelector");
            if (mMultiMediaSelector == null){
                mMultiMediaSelector = MultiMediaSelector.newInstance();
                mMultiMediaSelector.setMaxNumberOfImage(3);
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.multi_image_selector, mMultiMediaSelector, "MultiMediaSelector");
                transaction.commit();
                // Runs the add at once so the selector is attached before the setters below are
                // called on it.
                fm.executePendingTransactions();
                if (mEventInfo != null && mEventInfo._event != null){
                    JSONArray photoArray = Network.parseJSONArrayValue(mEventInfo._event, "photo");
                    JSONArray videoArray = Network.parseJSONArrayValue(mEventInfo._event, "video");
                    int duration = Network.parseIntValue(mEventInfo._event, "duration", 0);
                    // Remote media counts as a video only when both arrays are non-empty and equal
                    // in length. For example, video [v] with photo [p] gives video v with
                    // thumbnail p. Video [v] with photo [p1, p2] falls through and shows p1 and p2
                    // as images.
                    if ((videoArray != null && videoArray.length() > 0)
                            && (photoArray != null && photoArray.length() > 0)
                            && (videoArray.length() == photoArray.length())){
                        mMultiMediaSelector.setVideoUrls(videoArray.optString(0), photoArray.optString(0), duration);
                    }
                    else if (photoArray != null && photoArray.length() > 0){
                        ArrayList imgUrls = new ArrayList<String>();
                        for (int i=0; i<photoArray.length(); ++i){
                            imgUrls.add(photoArray.optString(i));
                        }
                        mMultiMediaSelector.setImageUrls(imgUrls);
                    }
                    if (mEventInfo._attachments != null){
                        // Local attachments use the shape writeTo produces. Both photo and video
                        // keys mean a local video with its thumbnail; any other non-empty content
                        // is read as a list of image paths.
                        if (mEventInfo._attachments.has("photo")
                                && mEventInfo._attachments.has("video")){
                            String photo = mEventInfo._attachments.optString("photo");
                            String video = mEventInfo._attachments.optString("video");
                            mMultiMediaSelector.setVideoLocalPath(video, photo, duration);
                        } else {
                            if (mEventInfo._attachments.length() > 0){
                                ArrayList<String> imgLocal = mEventInfo.getAttachments();
                                if (imgLocal != null && !imgLocal.isEmpty()){
                                    mMultiMediaSelector.setImageLocalPaths(imgLocal);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Written into the JSON only for a new event, when mEventInfo is null; in this class only this
     * initializer sets it.
     */
    protected int immediacy = 0;

    @Override
    protected void resetUI() {
        super.resetUI();
        if (mMultiMediaSelector != null)
        {
            // Keeps the picker's editability in step with the event after each reset.
            mMultiMediaSelector.setEditable(mEventEditable);
        }
    }

    public class UIAggregate extends EventModelBaseTemplate.UIData {

        /**
         * Once parse has run, later parse calls on the same aggregate do nothing, so they do not
         * reload values over user edits.
         */
        private boolean mInitialized = false;

        public  TextView mDoubleTapTip;
        /**
         * Date changes are stored without calling updateRelationShip, because only the text
         * decides whether saving is allowed.
         */
        public  Unit_ChoiceDateTimeView unitChoiceDateTimeView = new Unit_ChoiceDateTimeView(){
            @Override
            public void modifyDateTime(GregorianCalendar calendar) {
                if (mReseting)
                    return;
                this.dateTime = calendar;
            }
        };

        public EventModelBaseTemplate.Unit_EditText unitEditText = new EventModelBaseTemplate.Unit_EditText() {
            @Override
            public void modifyText(String newText) {
                // Each text change re-runs updateRelationShip, so the save button follows the
                // typed text.
                if (mReseting) return;
                this.textContent = newText;
                updateRelationShip();
            }
            @Override
            public void initDataFromInformation(EventInformation information) {
                if (information != null && information._event != null) {
                    // A missing content key gives an empty string, not null.
                    textContent = Network.parseStringValue(information._event, "content", "");
                }
            }
        };

        @Override
        public void parse(EventInformation information) {
            if (!mInitialized) {
                mInitialized = true;
                if (information == null) {
                    unitChoiceDateTimeView.initDateFromEventDate();
                } else {
                    unitChoiceDateTimeView.initDateFromInformation(information);
                    unitEditText.initDataFromInformation(information);
                }
            }
        }

        @Override
        public void initWidget(View rootView) {
            unitChoiceDateTimeView.initWidget(rootView, R.id.choiceDateTimeView);
            unitEditText.initWidget(rootView, R.id.editText);
            applyTextViewInScrollViewStyle(unitEditText.editText);
            mDoubleTapTip = (TextView)rootView.findViewById(R.id.doubleTapTip);
            // Other event types keep whatever hint the layout defines.
            switch (mEventType){
                case ACCIDENT:
                    unitEditText.editText.setHint(R.string.event_title_accident);
                    break;
                case NEWFOUND:
                    unitEditText.editText.setHint(R.string.event_title_newfound);
                    break;
                case REMARK:
                    unitEditText.editText.setHint(R.string.event_title_remark);
                    break;
                case INDIVIDUAL_DEVELOPMENT:
                    unitEditText.editText.setHint(R.string.event_title_development);
                    break;
            }
        }

        @Override
        public void flush() {
            unitChoiceDateTimeView.flush();
            unitEditText.flush();
        }

        @Override
        public void updateRelationShip() {
            if (mEventEditable) {
                mDoubleTapTip.setVisibility(View.GONE);
                // Reads the live widget text and trims it, so text made only of spaces keeps
                // saving disabled.
                boolean enable = unitEditText.editText.getText().toString().trim().length() > 0;
                enableRightTextButton(enable);
            } else {
                // Read-only mode hides and disables the date button, makes the text read-only and
                // disables saving.
                unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setClickable(false);
                unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setVisibility(View.INVISIBLE);
                applyEditTextReadOnly(unitEditText.editText, mBabyId);
                enableRightTextButton(false);
            }

        }

        @Override
        public void writeTo(EventInformation information) {
            // information._time is updated from the chosen value through
            // ChoiceDateTimeView.setCalendarWithDate rather than replaced with a new calendar.
            ChoiceDateTimeView.setCalendarWithDate(information._time, unitChoiceDateTimeView.dateTime);
            JSONObject event = new JSONObject();
            try {
                event.put("type", mEventType.getEvent());
                event.put("content", unitEditText.textContent);
                if (mEventInfo == null){
                    event.put("immediacy", immediacy);
                }
                event.remove("duration");
                event.remove("video");
                event.remove("photo");
                if (mMultiMediaSelector != null){
                    // For a video, remote URLs win over local files, and both the URL and the
                    // thumbnail URL must be present. Failing that, both local paths must be
                    // present; they go into _attachments under the keys onViewCreated reads back.
                    // If neither pair is complete, no video data is written.
                    switch (mMultiMediaSelector.getMediaStatus()){
                        case VIDEO:
                            String videoUrl = mMultiMediaSelector.getVideoUrl();
                            String vidoeThumbUrl = mMultiMediaSelector.getVideoThumbnailUrl();
                            String videoLocal = mMultiMediaSelector.getVideoLocal();
                            String videoThumbLocal = mMultiMediaSelector.getVideoThumbnailLocal();
                            int videoDuration = mMultiMediaSelector.getVideoDuration();
                            if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(vidoeThumbUrl)) {
                                JSONArray videoJSONArray = new JSONArray();
                                videoJSONArray.put(videoUrl);
                                event.put("video", videoJSONArray);
                                JSONArray photoJSONArray = new JSONArray();
                                photoJSONArray.put(vidoeThumbUrl);
                                event.put("photo", photoJSONArray);
                                event.put("duration", videoDuration);
                            } else if (!TextUtils.isEmpty(videoLocal) && !TextUtils.isEmpty(videoThumbLocal)){
                                JSONObject attachments = new JSONObject();
                                attachments.put("photo", videoThumbLocal);
                                attachments.put("video", videoLocal);
                                event.put("duration", videoDuration);
                                information._attachments = attachments;
                            }
                            break;
                        // For photos, remote URLs and local paths are written separately, so one
                        // event can carry both a photo array and image attachments.
                        case PHOTO:
                            ArrayList<String> imageUrls = mMultiMediaSelector.getImageUrls();
                            ArrayList<String> imageLocal = mMultiMediaSelector.getImageLocalPaths();
                            if (imageUrls != null && !imageUrls.isEmpty()){
                                event.put("photo", new JSONArray(imageUrls));
                            }
                            if (imageLocal != null && !imageLocal.isEmpty()){
                                information.setAttachments(imageLocal);
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                // After a JSON error the partial object is still assigned below.
                e.printStackTrace();
            }
            information._event = event;
        }

        @Override
        public void unInitWidget()
        {
            unitEditText.unInitWidget();
        }
    }

}
