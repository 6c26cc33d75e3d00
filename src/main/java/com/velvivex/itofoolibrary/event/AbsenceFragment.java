/*
 * Edits an absence event: a start and finish time, a reason picked on a segment, and a free-text
 * note that the reason menus can add to. UIAggregate fills these in parse, either from the event's
 * JSON or, for a new event, from the baby's community leave hours, the last saved range or the
 * event date. It writes them back into an EventInformation in writeTo. Each change to either time
 * runs updateRelationShip, which allows saving only when the start comes before the finish. The
 * two static calendars carry the last written range across instances, so the next new absence
 * starts from it.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsenceFragment extends EventModelTemplate {

    /**
     * Shared by every instance of the class together with sLastFinishTime. Both are set at the end
     * of writeTo and read by parse as the second choice of default range for a new absence, after
     * the community settings.
     */
    static GregorianCalendar sLastStartTime;
    static GregorianCalendar sLastFinishTime;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.event_absence, null);
    }

    @Override
    protected void resetUI() {
        // The aggregate is replaced before super.resetUI() runs, so that call finds a fresh
        // UIAggregate in mCurrentData rather than the previous one's values.
        mCurrentData = new UIAggregate();
        super.resetUI();
    }

    public class UIAggregate extends EventModelBaseTemplate.UIData {

        public TextView                         mDoubleTapTip;

        /**
         * Both pickers ignore changes made while mReseting is set, so resets done by code do not
         * re-run the check. A user change stores the calendar and re-checks the start/finish
         * order.
         */
        public  EventModelBaseTemplate.Unit_NumberTimePicker startTimePicker = new EventModelBaseTemplate.Unit_NumberTimePicker() {
            @Override
            public void modifyDateTime(GregorianCalendar calendar) {
                if (mReseting)
                    return;
                this.dateTime = calendar;
                updateRelationShip();
            }
        };

        public  EventModelBaseTemplate.Unit_NumberTimePicker finishTimePicker = new EventModelBaseTemplate.Unit_NumberTimePicker() {
            @Override
            public void modifyDateTime(GregorianCalendar calendar) {
                if (mReseting)
                    return;
                this.dateTime = calendar;
                updateRelationShip();
            }
        };

        /**
         * Index 1 only stores the value, while indexes 0 and 2 also open a bottom menu of preset
         * phrases. A new event starts at 1, set in parse.
         */
        public  EventModelBaseTemplate.Unit_Segment             reasonSegment = new EventModelBaseTemplate.Unit_Segment() {
            @Override
            public void modifyIndex(int newIndex) {
                if (mReseting)  return;
                index = newIndex;
                if (index == 0)
                {
                    showSickMenu();
                }
                else if(index == 2)
                {
                    showOtherMenu();
                };
            }

            @Override
            public void initDataFromInformation(EventInformation information) {
            }

            public void showSickMenu()
            {
                ZDialogFragment.BottomMenuDialog dialog = ZDialogFragment.BottomMenuDialog.newInstance();
                List<Integer> menuItems = new ArrayList<Integer>();
                menuItems.add(R.string.event_medicine_reason_cold);
                menuItems.add(R.string.event_health_fever);
                menuItems.add(R.string.event_absence_sick_influenza);
                menuItems.add(R.string.event_absence_sick_hfmd);
                // Each sheet item adds its localized text to the end of what the note widget
                // currently shows and pushes the result back with flush. For example, picking cold
                // and then fever gives both phrases back to back, with nothing between them.
                for(final int resId : menuItems)
                {
                    final String text = getResources().getString(resId);
                    dialog.addSheetItem(text, ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue,
                            new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener()
                    { @Override
                    public void onClick(int which) {
                        noteEditText.textContent = noteEditText.editText.getText() + text;
                        noteEditText.flush();
                    }
                    });
                }
                dialog.setCancelable(true);
                dialog.show(getFragmentManager(), "showSickMenu");
            }

            public void showOtherMenu()
            {
                ZDialogFragment.BottomMenuDialog dialog = ZDialogFragment.BottomMenuDialog.newInstance();
                List<Integer> menuItems = new ArrayList<Integer>();
                menuItems.add(R.string.event_absence_other_enterovirus);
                menuItems.add(R.string.event_absence_other_influenza);
                menuItems.add(R.string.event_absence_other_antiepidemic);
                for(final int resId : menuItems)
                {
                    final String text = getResources().getString(resId);
                    dialog.addSheetItem(text, ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue,
                            new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener()
                    { @Override
                    public void onClick(int which) {
                        noteEditText.textContent = noteEditText.editText.getText() + text;
                        noteEditText.flush();
                    }
                    });
                }
                dialog.setCancelable(true);
                dialog.show(getFragmentManager(), "showOtherMenu");
            }
        };

        /**
         * Typing only stores the text and, unlike the pickers, does not call updateRelationShip;
         * the note plays no part in the save check.
         */
        public EventModelBaseTemplate.Unit_EditText noteEditText = new EventModelBaseTemplate.Unit_EditText() {
            @Override
            public void modifyText(String newText) {
                if (mReseting)
                    return;
                this.textContent = newText;
            }

            @Override
            public void initDataFromInformation(EventInformation information) {
            }
        };

        @Override
        public void parse(EventInformation information) {
            // An existing event supplies every value from its JSON; a missing reason becomes 0 and
            // a missing note becomes null.
            if (information != null && information._event != null) {
                GregorianCalendar[] timeRange = AbsenceFragment.parseTimeArray2(information._event, "time");
                startTimePicker.initDateTimeWithCalendar(timeRange[0]);
                finishTimePicker.initDateTimeWithCalendar(timeRange[1]);
                int reason = AbsenceFragment.parseReasonIndex(information._event, "reason");
                reasonSegment.index = reason;
                String note = Network.parseStringValue(information._event, "note", null);
                noteEditText.textContent = note;
            } else {
                // For a new event the range comes from the first source available: community leave
                // hours for this baby, then the range saved by the last writeTo, then the event
                // date. The reason becomes 1, which opens no menu.
                GregorianCalendar[] babyCommunitySetting = getBabyCommunitySettings();
                if (babyCommunitySetting != null) {
                    // These calendars are assigned directly rather than through
                    // initDateTimeWithCalendar, so the pickers hold the same objects that the
                    // settings call returned.
                    startTimePicker.dateTime = babyCommunitySetting[0];
                    finishTimePicker.dateTime = babyCommunitySetting[1];
                } else if (sLastStartTime != null && sLastFinishTime != null ){
                    startTimePicker.initDateTimeWithCalendar(sLastStartTime);
                    finishTimePicker.initDateTimeWithCalendar(sLastFinishTime);
                }
                else {
                    startTimePicker.initDateTimeFromEventDate();
                    finishTimePicker.initDateTimeFromEventDate();
                }
                reasonSegment.index = 1;
            }
        }

        /**
         * Returns null when there is no baby id, the baby is not in BabyList, or the baby has no
         * community id. Otherwise it asks CommunityPermission for the whole-day leave times, with
         * mEventDate as both ends of the date range.
         */
        public GregorianCalendar[] getBabyCommunitySettings() {
            if (mBabyId == 0)
                return null;
            BabyInformation babyInfo = BabyList.getInstance().getBabyById(mBabyId);
            if (babyInfo == null)
                return null;
            if (babyInfo._communityId == 0)
                return null;
            GregorianCalendar[] leaveWholeDayTime = CommunityPermission.getInstance().getAskForLeaveWholeDayTime(mEventDate, mEventDate, babyInfo._communityId);
            return leaveWholeDayTime;
        }

        @Override
        public void initWidget(View rootView) {
            startTimePicker.initWidget(rootView, R.id.startNumberTimePicker);
            finishTimePicker.initWidget(rootView, R.id.finishNumberTimePicker);
            reasonSegment.initWidget(rootView, R.id.reason);
            noteEditText.initWidget(rootView, R.id.note);
            applyTextViewInScrollViewStyle(noteEditText.editText);
            mDoubleTapTip = (TextView)rootView.findViewById(R.id.doubleTapTip);
        }

        @Override
        public void flush() {
            startTimePicker.flush();
            finishTimePicker.flush();
            reasonSegment.flush();
            noteEditText.flush();
        }
        @Override
        public void updateRelationShip() {
            if (mEventEditable) {
                mDoubleTapTip.setVisibility(View.GONE);
                // The comparison is strict: equal start and finish times leave the save button
                // disabled, as does a finish earlier than the start.
                boolean enable = startTimePicker.dateTime.before(finishTimePicker.dateTime);
                enableRightTextButton(enable);
            } else {
                // Read-only mode locks every widget and the save button; mDoubleTapTip keeps
                // whatever visibility the layout gives it.
                startTimePicker.picker.setEnabled(false);
                finishTimePicker.picker.setEnabled(false);
                reasonSegment.segment.setEnabled(false);
                applyEditTextReadOnly(noteEditText.editText, mBabyId);
                enableRightTextButton(false);
            }
        }

        @Override
        public void unInitWidget()
        {
            noteEditText.unInitWidget();
        }

        @Override
        public void writeTo(EventInformation information) {
            // _time gets a clone of the start, so it is not tied to the picker's calendar; the
            // static last-range fields below keep the pickers' own objects instead.
            information._time = (GregorianCalendar)startTimePicker.dateTime.clone();
            JSONObject event = new JSONObject();
            try {
                event.put("type", mEventType.getEvent());
                // time is stored as a two-element array, start then finish, the same layout
                // parseTimeArray2 reads back at indexes 0 and 1.
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(BabyEvent.createJSONObject(startTimePicker.dateTime));
                jsonArray.put(BabyEvent.createJSONObject(finishTimePicker.dateTime));
                event.put("time", jsonArray);
                event.put("reason", reasonSegment.index);
                // An empty or null note leaves the key out, and parse reads that back as null.
                if (!TextUtils.isEmpty(noteEditText.textContent))
                    event.put("note", noteEditText.textContent);
            } catch (JSONException e) {
                // After a JSON error the partly filled object is still assigned below.
                e.printStackTrace();
            }
            information._event = event;

            sLastStartTime = startTimePicker.dateTime;
            sLastFinishTime = finishTimePicker.dateTime;
        }
    }

    /**
     * Reads the two-element time array written by writeTo. If an element is missing, the exception
     * is printed and that side stays null when it is passed to BabyEvent.parseDateTimeValue.
     */
    public static GregorianCalendar[] parseTimeArray2(JSONObject event, String key) {
        JSONArray time = Network.parseJSONArrayValue(event, key);
        JSONObject start = null,
                   end = null;
        try {
            start = time.getJSONObject(0);
            end = time.getJSONObject(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new GregorianCalendar[]{BabyEvent.parseDateTimeValue(start), BabyEvent.parseDateTimeValue(end)};
    }

    public static int parseReasonIndex(JSONObject event, String key) {
        // A missing reason gives the default 0.
        return Network.parseIntValue(event, key, 0);
    }
}
