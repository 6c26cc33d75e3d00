/*
 * Shows and submits a general authorization event. The layout is inflated here, and a UIAggregate
 * binds its widgets, reads the current event into them and writes them back into an
 * EventInformation when sending. The right title button sends a new event, or, for an existing
 * one, starts read-only as Edit and switches to Send. onClickSave submits either an add or an edit
 * request and handles the result inside runOnResume: it hides the progress dialog, then closes,
 * reloads the returned data into the UI, or shows an alert chosen by error code. The nested reply
 * layer shows whether a confirmer has read the event and loads comments once one has.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.CommentData;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralAuthFragment extends com.velvivex.itofoolibrary.event.GeneralAuthFragment {

    /**
     * These tags let hideProgress and the alert find the dialogs that were shown under the same
     * names.
     */
    private static final String TAG_SUBMIT_PROGRESS = "TAG_SUBMIT_PROGRESS";
    private static final String TAG_SUBMIT_FAIL = "TAG_SUBMIT_FAIL";
    /**
     * Created once per fragment instance, so every add attempt from this screen, including one
     * repeated after a failure, sends the same uuid.
     */
    private String uuid = UUID.randomUUID().toString();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout parameters declared on the root element of the
        // XML are not applied.
        return inflater.inflate(R.layout.event_general_auth, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Send is installed first, and resetUI then replaces it with Edit when an existing event
        // is shown.
        super.setRightTextButton(R.string.send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });
        
        resetUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void resetUI() {
        // The media selector follows the fragment's editable flag before the aggregate is rebuilt.
        if (mMultiMediaSelector != null) {
            mMultiMediaSelector.setEditable(mEventEditable);
        }
        // A fresh aggregate replaces any previous one, and the call order matters: initWidget
        // binds confirmerTip, parse then sets confirmer from the event, and flush needs both to
        // fill the tip.
        mCurrentData = new UIAggregate();
        mCurrentData.lock();
        mCurrentData.initWidget(getView());
        mCurrentData.parse(mEventInfo);
        mCurrentData.flush();
        mCurrentData.updateRelationShip();
        mCurrentData.unlock();

        // An existing event opens read-only; tapping Edit unlocks the fields and swaps the button
        // back to Send, and updateRelationShip runs again after the edit state change.
        if(mEventInfo != null) {
            ((UIAggregate)mCurrentData).changeEditState(false);
            setRightTextButton(R.string.edit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((UIAggregate)mCurrentData).changeEditState(true);
                    setRightTextButton(R.string.send, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickSave();
                        }
                    });
                }
            });
            mCurrentData.updateRelationShip();
        }
    }
    
    @Override    
    public void onClickSave(){
        // The add path is taken when there is no baby id, no current event, or an event id that is
        // not positive, for example _eventId 0; otherwise the event is edited.
        if (mBabyId == 0 || mEventInfo == null || mEventInfo._eventId <= 0) {
            // When not logged in, or when getEventInformation returns null, the tap does nothing
            // and shows no message.
            if (Network.getInstance().isLoginOK()) {
                final EventInformation info = getEventInformation();
                if (info != null) {
                    // Only the add path stamps the instance uuid onto the outgoing event.
                    info._uuid = uuid;
                    ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
                    BabyEvent.sInstance.submitAddEvent(mBabyId, info, new Network.OnOpResult() {
                        @Override
                        public void onOpResult(final long operationId, final String _operation,
                                final JSONObject jsonResponse, final int errorCode) {
                            // Result handling is handed to runOnResume instead of running directly
                            // in the network callback.
                            runOnResume(new BaseFragment.DoItOnResume() {
                                @Override
                                public void doIt() {
                                    ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS); 
                                    // Success reports the submitted info as modified and closes
                                    // this fragment.
                                    if (errorCode == 0) {
                                        onEventModifyed(mBabyId, info);
                                        popSelfFragment();
                                    } else if (errorCode == 1070) {
                                        mEventInfo = info;
                                        setEventEditable();
                                        resetUI();
                                        showAlert(R.string.event_medicine_authorization_guardian_edit_fail);
                                        onEventModifyed(mBabyId, mEventInfo);
                                    } else if (errorCode == 1089) {
                                        onEventSuccess();
                                        popSelfFragment();
                                    } else {
                                        // Any other code starts from the generic failure text; the
                                        // switch swaps in specific text for -6, 1075, 1076 and
                                        // 1079, so a code such as 500 keeps the generic text.
                                        int resourceId = R.string.event_send_fail_tips;
                                        switch(errorCode) {
                                        case -6:
                                            resourceId = R.string.send_failure_system_busy;
                                            break;
                                        case 1076:
                                            resourceId = R.string.event_modify_1076;
                                            break;
                                        case 1075:
                                            resourceId = R.string.event_modify_1075;
                                            break;
                                        case 1079:
                                            resourceId = R.string.event_text_length_outrange;
                                            break;
                                        default:
                                            break;
                                        }
                                        showAlert(resourceId);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
        else {
            // The edit path sends no uuid and has no 1089 branch, so a 1089 result here falls
            // through to the generic failure alert.
            if (Network.getInstance().isLoginOK()) {
                final EventInformation info = getEventInformation();
                if (info != null) {
                    ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
                    BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {
                        @Override
                        public void onOpResult(final long operationId, final String _operation,
                                final JSONObject jsonResponse, final int errorCode) {
                            runOnResume(new BaseFragment.DoItOnResume() {
                                @Override
                                public void doIt() {
                                    ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
                                    if (errorCode == 0) {
                                        onEventModifyed(mBabyId, info);
                                        popSelfFragment();
                                    } else if(errorCode == 1070) {
                                        mEventInfo = info;
                                        setEventEditable();
                                        resetUI();
                                        showAlert(R.string.event_medicine_authorization_guardian_edit_fail);
                                        onEventModifyed(mBabyId, mEventInfo);
                                    } else {
                                        int resourceId = R.string.event_send_fail_tips;
                                        switch(errorCode) {
                                        case -6:
                                            resourceId = R.string.send_failure_system_busy;
                                            break;
                                        case 1076:
                                            resourceId = R.string.event_modify_1076;
                                            break;
                                        case 1075:
                                            resourceId = R.string.event_modify_1075;
                                            break;
                                        case 1079:
                                            resourceId = R.string.event_text_length_outrange;
                                            break;
                                        default:
                                            break;
                                        }
                                        showAlert(resourceId);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }        
    }

    /**
     * Every failure alert uses the same tag, TAG_SUBMIT_FAIL.
     */
    private void showAlert(int resourceId) {
        ZDialogFragment.ZAlertViewFragment.newInstance(resourceId).show(getFragmentManager(), TAG_SUBMIT_FAIL);
    }

    /**
     * Extends the library aggregate with the reply layer, the applicant line, toggling of edit
     * state and the JSON fields written on send.
     */
    public class UIAggregate extends com.velvivex.itofoolibrary.event.GeneralAuthFragment.UIAggregate {
        public Unit_ReplyLayer unitReplyLayer = new Unit_ReplyLayer();

        @Override
        public void parse(EventInformation event) {
            // The base class parses first, then the reply layer reads the confirmer from the same
            // event.
            super.parse(event);

            unitReplyLayer.initDataFromInformation(event);

            // A new event hides the applicant row; for an existing one the applicant text combines
            // the baby's name with the relation label read from guardianrelation, and it is left
            // unchanged when the baby id is 0 or no baby is found.
            if (event == null) {
                fl_applier.setVisibility(View.GONE);
            } else if (mBabyId != 0) {
                BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
                if (baby != null) {
                    // optString yields an empty string when guardianrelation is absent, and that
                    // empty value is passed on to the relation lookup.
                    String relation = event._event.optString("guardianrelation");
                    String txt = String.format(BaseApplication.sharedApplication().getString(R.string.chat_relationship_format), baby._name, BabyUtility.getGuardianRelation(BaseApplication.sharedApplication(), relation));
                    mApplicant.setText(txt);
                }
            }
        }

        /**
         * Enabling focuses the text field, puts the cursor after the last character and opens the
         * keyboard; disabling only removes focusability. The date button and media selector follow
         * the same flag.
         */
        public void changeEditState(boolean editableState) {
            if (editableState) {
                unitEditText.editText.setFocusable(true);
                unitEditText.editText.setFocusableInTouchMode(true);
                unitEditText.editText.requestFocus();
                unitEditText.editText.setSelection(unitEditText.editText.getText().length());
                showSoftInput(unitEditText.editText);
            } else {
                unitEditText.editText.setFocusable(false);
                unitEditText.editText.setFocusableInTouchMode(false);
            }
            unitChoiceDateView.choiceDateView.getImageButton().setEnabled(editableState);
            mMultiMediaSelector.setEditable(editableState);
        }

        @Override
        public void initWidget(View root) {
            super.initWidget(root);
            // The reply layer is bound after the base widgets, using the confirmerTip view from
            // the same root.
            unitReplyLayer.initWidget(root, R.id.confirmerTip);
        }

        @Override
        public void flush() {
            super.flush();
            // The reply tip is refreshed after the base flush.
            unitReplyLayer.flush();
        }

        @Override
        public void updateRelationShip() {
            super.updateRelationShip();
        }

        @Override
        public void writeTo(EventInformation event) {
            // The base class writes its fields first; this method then makes sure _event exists
            // before adding to it.
            super.writeTo(event);
            try {
                if (event._event == null)
                    event._event = new JSONObject();

                JSONObject jsonEvent = event._event;
                // type and content are always overwritten from the current event type and text.
                jsonEvent.put("type", mEventType.getEvent());
                jsonEvent.put("content", this.unitEditText.textContent);
                // guardianrelation is set from the baby's current relation only when the baby is
                // found; otherwise any earlier value is left untouched.
                if (mBabyId != 0) {
                    BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
                    if (baby != null) {
                        jsonEvent.put("guardianrelation", baby.getRelation());
                    }
                }

                // Old media keys are cleared before the current selection is written, so switching
                // from photos to a video, or removing media, leaves no stale photo, video or
                // duration entries.
                jsonEvent.remove("duration");
                jsonEvent.remove("video");
                jsonEvent.remove("photo");

                // No media is written when there is no selector or when its status is neither
                // PHOTO nor VIDEO; with PHOTO, uploaded URLs go into photo and local paths go into
                // attachments, and both can be set together.
                if (mMultiMediaSelector != null) {
                    switch (mMultiMediaSelector.getMediaStatus()) {
                        case PHOTO:
                            ArrayList<String> imgs = mMultiMediaSelector.getImageUrls();
                            ArrayList<String> imgPaths = mMultiMediaSelector.getImageLocalPaths();
                            if (imgs != null && !imgs.isEmpty()) {
                                jsonEvent.put("photo", new JSONArray(imgs));
                            }
                            if (imgPaths != null && !imgPaths.isEmpty()) {
                                event.setAttachments(imgPaths);
                            }
                            break;
                        case VIDEO:
                            String videoUrl = mMultiMediaSelector.getVideoUrl();
                            String videoThumbnailUrl = mMultiMediaSelector.getVideoThumbnailUrl();
                            String videoPath = mMultiMediaSelector.getVideoLocal();
                            String videoThumbnailPath = mMultiMediaSelector.getVideoThumbnailLocal();
                            int videoduration = mMultiMediaSelector.getVideoDuration();

                            // Uploaded URLs take priority: when both the video and thumbnail URLs
                            // are present they are written as one-element arrays with the
                            // duration. Otherwise both local paths must be present to build an
                            // attachments object. If neither pair is complete, no video fields are
                            // written at all.
                            if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(videoThumbnailUrl)) {
                                JSONArray imgJsonArray = new JSONArray();
                                imgJsonArray.put(videoUrl);
                                jsonEvent.put("video", imgJsonArray);

                                JSONArray imgJJsonArray = new JSONArray();
                                imgJJsonArray.put(videoThumbnailUrl);
                                jsonEvent.put("photo", imgJJsonArray);

                                jsonEvent.put("duration", videoduration);
                            } else if (!TextUtils.isEmpty(videoPath) && !TextUtils.isEmpty(videoThumbnailPath)) {
                                JSONObject attachments = new JSONObject();
                                attachments.put("photo", videoThumbnailPath);
                                attachments.put("video", videoPath);
                                jsonEvent.put("duration", videoduration);
                                event._attachments = attachments;
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the confirmer read from the event and shows either an unread notice or who has
         * read it.
         */
        public class Unit_ReplyLayer {
            public TextView confirmerTip;

            public JSONObject confirmer;

            public void initWidget(View root, int confirmerTipId) {
                confirmerTip = (TextView) root.findViewById(confirmerTipId);
            }

            /**
             * confirmer becomes null when there is no event or no event JSON, which flush treats
             * as not yet read.
             */
            public void initDataFromInformation(EventInformation event) {
                if(event != null && event._event != null) {
                    confirmer = Network.parseJSONObjectValue(event._event, "confirmer");
                }else {
                    confirmer = null;
                }
            }

            public void flush() {
                // With no confirmer, an existing event with an id of 0 or more shows the unread
                // notice, while a new event clears the text; both cases use red.
                if(confirmer == null) {
                    if(mEventInfo != null && mEventInfo._eventId >= 0) {
                        confirmerTip.setText(R.string.event_medicine_authorization_send_success_toddler_unread);
                    }else {
                        confirmerTip.setText(null);
                    }

                    confirmerTip.setTextColor(getResources().getColor(R.color.red));
                }else {
                    // A missing name falls back to an empty string inside the read message.
                    String confirmerName = Network.parseStringValue(confirmer, "name", "");
                    String tip = String.format(getString(R.string.event_medicine_authorization_toddler_readed), confirmerName);
                    confirmerTip.setText(tip);
                    confirmerTip.setTextColor(getResources().getColor(R.color.event_color_reply));
                    // The reply view is shown at once and again after the comment query succeeds;
                    // a failed query leaves the first display as it is.
                    showReplyToGuardianWithComment();
                    CommentData.queryComment(mEventInfo._eventId, new Network.OnOpResult() {

                        @Override
                        public void onOpResult(long operationId, String operation, JSONObject response, int errorCode) {
                            if(errorCode == 0) {
                                showReplyToGuardianWithComment();
                            }
                        }
                    });
                }
            }

        }
    }
}
