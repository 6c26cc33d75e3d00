/*
 * Edits a diet event made of a date-time picker, an appetite segment control, a multi-select list
 * with extra-text and note fields, and up to three photos. UIAggregate holds the data units. Each
 * unit reads its data from an EventInformation, binds to a view by id, and writes changes back.
 * updateRelationShip runs after every list change to decide whether save is allowed. writeTo
 * builds a new JSON event from the units and the image selector, and stores the time and local
 * photo paths on the EventInformation.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.MultiImageSelector;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Diet2Fragment extends EventModelTemplate {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_diet2, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The data aggregate must exist before the base resetUI runs, since the reset presumably
        // fills widgets from mCurrentData; the base version is called directly because the
        // editable flag is applied to the selector later, at the end of this method.
        mCurrentData = new UIAggregate();
        super.resetUI();

        FragmentManager fragmentManager = getChildFragmentManager();
        // The child fragment manager keeps the selector across view re-creation, so it is created
        // and seeded with photos only when no fragment with this tag exists yet.
        mMultiImageSelector = (MultiImageSelector)  getChildFragmentManager().findFragmentByTag("MultiImageSelector");
        if (mMultiImageSelector == null) {
            mMultiImageSelector = new MultiImageSelector();
            mMultiImageSelector.setMaxNumberOfImage(3);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.multi_image_selector, mMultiImageSelector, "MultiImageSelector");
            ft.commit();
            // Applies the add at once so the selector is attached before its image lists are set
            // just below.
            fragmentManager.executePendingTransactions();

            if (mEventInfo != null && mEventInfo._event != null) {
                JSONArray arrayPhotoUrl = Network.parseJSONArrayValue(mEventInfo._event, "photo");
                if (arrayPhotoUrl != null && arrayPhotoUrl.length() > 0) {
                    ArrayList<String> photoUrl = new ArrayList<String>();
                    for (int i = 0; i < arrayPhotoUrl.length(); ++i) {
                        photoUrl.add(arrayPhotoUrl.optString(i));
                    }
                    mMultiImageSelector.setImageUrls(photoUrl);
                }
                if (mEventInfo._attachments != null
                        && mEventInfo._attachments.length() > 0) {
                    // Local file paths come from the event's attachments, separate from the remote
                    // URLs in the JSON "photo" array, and the selector receives both kinds.
                    ArrayList<String> photoPaths = mEventInfo.getAttachments();
                    if (photoPaths != null && !photoPaths.isEmpty()) {
                        mMultiImageSelector.setImageLocalPaths(photoPaths);
                    }
                }
            }
        }
        if (mMultiImageSelector != null) {
            mMultiImageSelector.setEditable(mEventEditable);
        }
    }

    @Override
    protected void resetUI() {
        // Updates the selector's edit state before the base reset so the photo area follows the
        // same editable flag as the other widgets.
        if (mMultiImageSelector != null) {
            mMultiImageSelector.setEditable(mEventEditable);
        }
        super.resetUI();
    }

    MultiImageSelector mMultiImageSelector;

    public class UIAggregate extends UIData {

        // data
        public InnerChoiceDateTimeView unitChoiceDateTimeView = new InnerChoiceDateTimeView();
        public MultiCheckedElseNoteListView unitListView = new InnerMultiCheckedElseNoteListView();

        public Unit_Segment unitAppetiteSegment = new Unit_Segment() {

            @Override
            public void initDataFromInformation(EventInformation info) {
                // Reads "index" from the fragment's mEventInfo rather than the info argument,
                // defaulting to 0 when the key is absent.
                index = Network.parseIntValue(mEventInfo._event, "index", 0);
            }

            @Override
            public void modifyIndex(int newIndex) {
                // Changes reported while a reset is filling the widgets are ignored, so refreshing
                // the UI does not overwrite stored data.
                if (mReseting) {
                    return;
                }
                index = newIndex;
            }
        };

        @Override
        public void parse(EventInformation info) {

            // A new event has no stored data, so only the date is set, from the event date, and
            // the other units keep their defaults.
            if (info == null) {
                unitChoiceDateTimeView.initDateFromEventDate();
                return;
            }

            unitChoiceDateTimeView.initDateFromInformation(info);
            unitAppetiteSegment.initDataFromInformation(info);
            unitListView.initDataFromInformation(info);
        }

        @Override
        public void initWidget(View view) {

            unitChoiceDateTimeView.initWidget(view, R.id.choiceDateTimeView);
            unitAppetiteSegment.initWidget(view, R.id.segmentcontrol);
            unitListView.initWidget(view, R.id.listView);
        }

        @Override
        public void flush() {

            unitChoiceDateTimeView.flush();
            unitAppetiteSegment.flush();
            unitListView.flush();
        }

        @Override
        public void updateRelationShip() {
            if (mEventEditable) {
                boolean allowSave = false;
                // Save is allowed when at least one item is checked or the extra text is
                // non-empty; a note alone does not enable it.
                if (!unitListView.arrChecked.isEmpty() || !TextUtils.isEmpty(unitListView.unitListItemElse.strText)) {
                    allowSave = true;
                }
                enableRightTextButton(allowSave);
            } else {
                // A read-only event disables every input and hides the date button instead of only
                // greying it out.
                unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setEnabled(false);
                unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setVisibility(View.INVISIBLE);
                unitAppetiteSegment.segment.setEnabled(false);
                unitListView.setEditable(false);
                enableRightTextButton(false);
            }
        }

        @Override
        public void writeTo(EventInformation info) {
            // The chosen date-time is copied into info._time rather than into the JSON object.
            ChoiceDateTimeView.setCalendarWithDate(info._time, unitChoiceDateTimeView.dateTime);

            // A new JSON object replaces info._event entirely, so keys are written only when
            // present: "else" and "note" only when non-empty, and "photo" only when there are
            // remote URLs.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", mEventType.getEvent()); // type
                jsonObject.put("index", unitAppetiteSegment.index); // index

                JSONArray content = new JSONArray();
                for (String item : unitListView.arrChecked) {
                    content.put(item);
                }
                jsonObject.put("content", content); // content
                if (!TextUtils.isEmpty(unitListView.unitListItemElse.strText)) {
                    jsonObject.put("else", unitListView.unitListItemElse.strText); // else
                }
                if (!TextUtils.isEmpty(unitListView.unitListItemNote.strText)) {
                    jsonObject.put("note", unitListView.unitListItemNote.strText); // note
                }
                jsonObject.remove("photo");
                if (mMultiImageSelector != null) {
                    ArrayList<String> photoUrl = mMultiImageSelector.getImageUrls();
                    ArrayList<String> photoPaths = mMultiImageSelector.getImageLocalPaths();
                    if (photoUrl != null && !photoUrl.isEmpty()) {
                        jsonObject.put("photo", new JSONArray(photoUrl));
                    }
                    if (photoPaths != null && !photoPaths.isEmpty()) {
                        // Local paths go to the attachment list, and remote URLs stay in the JSON
                        // "photo" array.
                        info.setAttachments(photoPaths);
                    }
                }
            } catch (JSONException e) {
                // On a JSON error the object built so far is still assigned below, so fields
                // written before the failure are kept.
                e.printStackTrace();
            }
            info._event = jsonObject;
        }

        public class InnerChoiceDateTimeView extends Unit_ChoiceDateTimeView {
            @Override
            public void modifyDateTime(GregorianCalendar newDateTime) {
                if (mReseting) {
                    return;
                }
                // Ignores updates during a reset for the same reason as the segment unit.
                dateTime = newDateTime;
            }
        }

        public class InnerMultiCheckedElseNoteListView extends MultiCheckedElseNoteListView {
            @Override
            public void initArraySubFromInformation(EventInformation info) {
                // The checked items come from the "content" array that writeTo produces.
                arrSub = EventBaseFragment.parseStringArrayValue(info._event, "content");
            }

            @Override
            public void onElseTextChanged() {
                // Each of the three change hooks re-runs updateRelationShip so the save button
                // follows the current checks and text.
                updateRelationShip();
            }

            @Override
            public void onCheckedChanged() {
                updateRelationShip();
            }

            @Override
            public void onNoteTextChanged() {
                updateRelationShip();
            }
        }
    }
}
