/*
 * Edits one diaper event through a time picker, an on/off switch, a two-state radio group, a note
 * field and an extra-detail row, all mirrored in the inner UIData model. Widget listeners write
 * each change into mCurrentData. UIData.flush pushes model values back into the widgets between
 * lock and unlock, so the listener callbacks those setters fire are ignored. updateRelationShip
 * derives which controls are visible, and writeTo serializes the model into the event JSON when
 * getEventInformation is called. EventData decodes stored JSON for UIData.parse. After a new event
 * is saved with cb_washhip ticked, a second local CLEANHIP event is queued through BabyEvent.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.DetailSelectionFragment;
import com.velvivex.itofoolibrary.event.DiaperDetailFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaperFragment extends EventBaseFragment implements
        DetailSelectionFragment.IDetailSelectionCallback,
        DiaperDetailFragment.IDiaperDetailCallback
{
    NumberTimePicker mNumberTimePicker;
    Switch mSwitchCheck;
    RadioGroup mSegmentState;
    EditText mEditText;
    TextView mDoubleTapTip;
    CheckBox cb_washhip;
    ImageButton mButtonAdd;

    private LinearLayout ll_detail;
    private CheckBox cb_detail;
    private TextView tv_detail;

    /**
     * Created on the first resetUI and reused afterwards, so a recreated view is refilled from the
     * in-memory edits rather than from mEventInfo.
     */
    UIData mCurrentData;
    /**
     * Stays null for a new event; UIData.parse fills it only when mEventInfo is non-null.
     */
    EventData mOriginalData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.event_diaper, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNumberTimePicker = view.findViewById(R.id.numberTimePicker);
        mNumberTimePicker.setOnValueChangeListener(
                new NumberTimePicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberTimePicker picker,
                                      GregorianCalendar newTime)
            {
                // Ignored while UIData is locked, so setCalendar inside flush does not write back
                // into the model.
                mCurrentData.modifyDateTime(newTime);
            }
        });

        mSwitchCheck = view.findViewById(R.id.switchCheck);
        mSwitchCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCurrentData.modifySwitchCheck(isChecked);
            }
        });

        mSegmentState = view.findViewById(R.id.states);
        mSegmentState.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Any other checked id, such as -1 when the group is cleared, falls back
                        // to state 0.
                        int state = 0;
                        if (checkedId == R.id.state_normal)
                            state = 0;
                        else if (checkedId == R.id.state_redass)
                            state = 1;
                        // A state change also recomputes visibility, since the note field and its
                        // add button appear only for state 1.
                        mCurrentData.modifyState(state);
                    }
                });

        mEditText = view.findViewById(R.id.detail);
        mEditText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Runs on every edit, keeping the model text equal to the field; setText
                        // during flush is dropped by the lock.
                        mCurrentData.modifyDetail(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
        mEditText.setOnClickListener(new TextUtility.DoubleClickListener(mEditText, mBabyId));
        TextUtility.applyTextSizeSetting(mEditText);
        mDoubleTapTip = view.findViewById(R.id.doubleTapTip);

        cb_washhip = view.findViewById(R.id.cb_washhip);

        mButtonAdd = view.findViewById(R.id.btnAdd);
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu array offered in the picker depends on isApplicationGuardianCare; the
                // chosen items come back through onDetailSelected.
                boolean guardian = BaseApplication.sharedApplication().isApplicationGuardianCare();
                int itemsId = guardian ? R.array.menu_diaper_detail_guardian :
                        R.array.menu_diaper_detail_toddler;
                pushZFragment(DetailSelectionFragment.newInstance(
                        R.string.event_shit_detail, itemsId, R.string.save, DiaperFragment.this));
            }
        });

        ll_detail = view.findViewById(R.id.ll_detail);
        ll_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a read-only screen the detail page still opens when a detail was recorded, so
                // it can be viewed; with neither condition the tap does nothing.
                if ((mEventEditable || cb_detail.isChecked())) {
                    pushZFragment(DiaperDetailFragment.newInstance(mEventEditable, mCurrentData.otherDetail,
                            mCurrentData.urineColor, mCurrentData.colorElse, DiaperFragment.this));
                }
            }
        });
        cb_detail = ll_detail.findViewById(R.id.cb_detail);
        tv_detail = ll_detail.findViewById(R.id.tv_detail);

        resetUI();

        if (!mEventEditable) {
            enableRightTextButton(false);

            mNumberTimePicker.setEnabled(false);
            mSwitchCheck.setEnabled(false);
            mSegmentState.setEnabled(false);
            applyEditTextReadOnly(mEditText, mBabyId);
            // The tip follows the note field, whose visibility resetUI has just set from the
            // switch and state.
            mDoubleTapTip.setVisibility(mEditText.getVisibility());
            mButtonAdd.setEnabled(false);
            cb_detail.setEnabled(false);
        } else {
            mDoubleTapTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The model value overrides any restored checkbox state, and the listener is attached only
        // afterwards so this setChecked does not open the detail page.
        cb_detail.setChecked(mCurrentData.otherDetailCheck);
        cb_detail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking drops the stored detail and colors and clears otherDetailSetted, so
                // checking again reopens the detail page.
                if (!isChecked) {
                    mCurrentData.modifyOtherDetail(isChecked);
                    mCurrentData.otherDetailSetted = false;
                } else if (!mCurrentData.otherDetailSetted && mEventEditable) {
                    pushZFragment(DiaperDetailFragment.newInstance(mEventEditable, mCurrentData.otherDetail,
                            mCurrentData.urineColor, mCurrentData.colorElse, DiaperFragment.this));
                }
            }
        });
    }

    /**
     * The first call builds the model from mEventInfo, or keeps defaults when it is null; later
     * calls only push the existing model back into the widgets, locked so the fired listeners
     * change nothing.
     */
    private void resetUI() {
        if (mCurrentData == null) {
            mCurrentData = new UIData();
            mCurrentData.lock();
            mCurrentData.parse(mEventInfo);
            mCurrentData.flush();
            mCurrentData.updateRelationShip();
            mCurrentData.unlock();
        } else {
            mCurrentData.lock();
            mCurrentData.flush();
            mCurrentData.updateRelationShip();
            mCurrentData.unlock();
        }
    }

    @Override
    public EventInformation getEventInformation() {
        // The base fills the common fields; the model then passes its time to setCalendarWithDate
        // and replaces _event with the diaper JSON.
        EventInformation result = super.getEventInformation();
        mCurrentData.writeTo(result);
        return result;
    }

    @Override
    public void onEventModifyed(int babyId, EventInformation info) {
        super.onEventModifyed(babyId, info);

        // A positive id marks an event that already existed, so the companion event is sent only
        // after creating a new one.
        if (info._eventId > 0) {
            return;
        }

        // isShown holds only when the box and its ancestors are visible, which updateRelationShip
        // allows only with the switch on, state 1 and a new event.
        if (this.cb_washhip.isShown() && this.cb_washhip.isChecked()) {
            sendOtherEvent(babyId, info);
        }
    }

    /**
     * Queues a local CLEANHIP event with the saved event's time, user and community; it does
     * nothing when not logged in, and its JSON carries only the type.
     */
    private void sendOtherEvent(int babyId, EventInformation info) {
        Network network = Network.getInstance();
        if (!network.isLoginOK())
            return;

        EventInformation otherEvent = new EventInformation();
        otherEvent._eventId = 0;
        otherEvent._type = ItofooProtocol.BabyEvent.CLEANHIP.getEvent();
        // Cloned so the two events do not share one calendar object.
        otherEvent._time = (GregorianCalendar) info._time.clone();
        otherEvent._modifyTime = null;
        otherEvent._createTime = null;
        otherEvent._state = EventInformation.EventState.Local;
        otherEvent._userId = info._userId;
        otherEvent._communityId = info._communityId;
        otherEvent._shared = false;

        JSONObject event = new JSONObject();
        try {
            event.put("type", otherEvent._type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        otherEvent._event = event;
        BabyEvent.sInstance.addEvent(babyId, otherEvent);
    }

    @Override
    public void onDetailSelected(ArrayList<String> details) {
        if (details.isEmpty())
            return;

        // Deferred until this fragment resumes, since the selection arrives from the pushed picker
        // page.
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                // Existing text is trimmed and put in front of the choices: a note of 'loose '
                // with choices a and b becomes 'loose a b'. The passed list is modified in place.
                String detail = mEditText.getText().toString().trim();
                if (!detail.isEmpty()) {
                    details.add(0, detail);
                }
                String detailElements = String.join(" ", details);
                // setText fires the TextWatcher, which stores the joined text in the model.
                mEditText.setText(detailElements);
            }
        });
    }

    @Override
    public void onDiaperDetailChanged(int otherDetail, int urineColor, String colorElse) {
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                // Set before updateOtherDetailCheck calls setChecked(true), so the checkbox
                // listener, which the model lock does not silence, sees the detail as chosen and
                // does not reopen the page.
                mCurrentData.otherDetailSetted = true;
                mCurrentData.otherDetailCheck = true;
                mCurrentData.otherDetail = otherDetail;
                mCurrentData.urineColor = urineColor;
                mCurrentData.colorElse = colorElse;

                mCurrentData.lock();
                mCurrentData.updateOtherDetailCheck();
                mCurrentData.unlock();
            }
        });
    }

    /**
     * Defaults (switch on, state 0, no note, no extra detail) describe a new event; while
     * mReseting is true every modify method ignores widget callbacks.
     */
    private class UIData {
        GregorianCalendar dateTime = generateCalendarByEventDate(mEventDate);
        boolean isChecked = true;
        int state = 0;
        String detail = null;

        boolean otherDetailSetted = false;
        boolean otherDetailCheck = false;
        int otherDetail = 0;
        int urineColor = 0;
        String colorElse = null;

        boolean mReseting;

        /**
         * A null event keeps the defaults; otherwise the JSON is decoded into the outer
         * mOriginalData and copied from there.
         */
        void parse(EventInformation info) {
            if (info == null)
                return;
            mOriginalData = new EventData(info);
            parse(info._time, mOriginalData);
        }

        void parse(GregorianCalendar time, EventData event) {
            dateTime = (GregorianCalendar) time.clone();

            // Only onlycheck 1 turns the switch off; 0 or any other value leaves it on.
            isChecked = event.onlycheck != 1;
            state = event.index;
            detail = event.descript;

            otherDetailCheck = event.otherDetailCheck;
            otherDetail = event.otherDetail;
            urineColor = event.urineColor;
            colorElse = event.colorElse;
        }

        /**
         * Each setter here can fire a widget listener, so callers wrap flush in lock and unlock.
         */
        void flush() {
            mNumberTimePicker.setCalendar(mCurrentData.dateTime);
            mSwitchCheck.setChecked(mCurrentData.isChecked);
            segmentSelectItem(mSegmentState, mCurrentData.state);
            mEditText.setText(mCurrentData.detail);

            updateOtherDetailCheck();
        }

        void clearOtherDetailSetting() {
            otherDetail = 0;
            urineColor = 0;
            colorElse = null;

            updateOtherDetailCheck();
        }

        void updateOtherDetailCheck() {
            if (otherDetailCheck) {
                cb_detail.setChecked(true);
                tv_detail.setText(getOtherDetailText());
            } else {
                cb_detail.setChecked(false);
                tv_detail.setText(null);
            }
        }

        String getOtherDetailText() {
            // The row text comes from otherDetail alone; urine color and colorElse are not shown
            // there.
            return DiaperDetailFragment.formatDetailString(requireContext(), otherDetail);
        }

        /**
         * Switch off hides everything but picker and switch; switch on with state 0 shows only the
         * state group and detail row; state 1 adds the note, cb_washhip only for a new event, and
         * the add button only when editable.
         */
        void updateRelationShip() {
            if (!isChecked) {
                mSegmentState.setVisibility(View.INVISIBLE);
                mEditText.setVisibility(View.INVISIBLE);
                cb_washhip.setVisibility(View.INVISIBLE);
                mButtonAdd.setVisibility(View.INVISIBLE);
                ll_detail.setVisibility(View.INVISIBLE);
            } else {
                mSegmentState.setVisibility(View.VISIBLE);
                ll_detail.setVisibility(View.VISIBLE);
                if (state == 0) {
                    mEditText.setVisibility(View.INVISIBLE);
                    cb_washhip.setVisibility(View.INVISIBLE);
                    mButtonAdd.setVisibility(View.INVISIBLE);
                } else {
                    mEditText.setVisibility(View.VISIBLE);
                    if (mEventInfo == null || mEventInfo._eventId <= 0)
                        cb_washhip.setVisibility(View.VISIBLE);
                    else
                        cb_washhip.setVisibility(View.INVISIBLE);
                    mButtonAdd.setVisibility(mEventEditable ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        /**
         * Switch off yields only type, event_version and onlycheck 1, dropping note and extra
         * detail. Switch on with state 1 and note 'x' yields onlycheck 0, detail, index 1 and
         * descript 'x'; extra-detail keys follow only while checked.
         */
        void writeTo(EventInformation info) {
            NumberTimePicker.setCalendarWithDate(info._time, dateTime);

            JSONObject event = new JSONObject();
            try {
                event.put("type", mEventType.getEvent());
                event.put("event_version", EventVersion.EV_DIAPER);
                if (!isChecked) {
                    event.put("onlycheck", 1);
                } else {
                    event.put("onlycheck", 0);
                    event.put("detail", getSegmentSelectedItemText(mSegmentState));
                    event.put("index", state);
                    // The note is written only for state 1 and only when non-empty, matching when
                    // the note field is visible.
                    if (state == 1) {
                        if (detail != null && !detail.isEmpty()) {
                            event.put("descript", detail);
                        }
                    }

                    if (otherDetailCheck) {
                        event.put("otherdetailcheck", 1);
                        event.put("otherdetail", otherDetail);
                        event.put("urinecolor", urineColor);
                        event.put("colorelse", colorElse);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            info._event = event;
        }

        void modifyDateTime(GregorianCalendar dateTime) {
            if (mReseting)
                return;
            mCurrentData.dateTime = dateTime;
        }

        void modifySwitchCheck(boolean check) {
            if (mReseting)
                return;
            mCurrentData.isChecked = check;
            updateRelationShip();
        }

        void modifyState(int state) {
            if (mReseting)
                return;
            mCurrentData.state = state;
            updateRelationShip();
        }

        void modifyDetail(String detail) {
            if (mReseting)
                return;
            mCurrentData.detail = detail;
        }

        void modifyOtherDetail(boolean check) {
            if (mReseting)
                return;
            mCurrentData.otherDetailCheck = check;
            mCurrentData.clearOtherDetailSetting();
        }

        /**
         * A single flag, not a counter: any unlock ends the lock regardless of how many locks
         * preceded it.
         */
        void lock() {
            mReseting = true;
        }

        void unlock() {
            mReseting = false;
        }
    }

    /**
     * Decoded form of a stored diaper event's JSON; UIData.parse copies these fields.
     */
    public static class EventData {
        int onlycheck = 1;
        String detail = null;
        int index = 0;
        String descript = null;

        boolean otherDetailCheck = false;
        int otherDetail = 0;
        int urineColor = 0;
        String colorElse = null;

        EventData() {
        }

        EventData(EventInformation info) {
            this();
            parse(info);
        }

        private void parse(EventInformation info) {
            JSONObject event = info._event;
            // A missing onlycheck reads as 0 (switch on); only then are detail, index and descript
            // read, otherwise they keep their defaults.
            onlycheck = Network.parseIntValue(event, "onlycheck", 0);
            if (onlycheck != 1) {
                detail = Network.parseStringValue(event, "detail", null);
                index = Network.parseIntValue(event, "index", 0);
                descript = Network.parseStringValue(event, "descript", null);
            }

            otherDetailCheck = Network.parseBooleanExValue(event, "otherdetailcheck", false);
            // Extra-detail values are read only when this flag is set, independently of onlycheck.
            if (otherDetailCheck) {
                otherDetail = Network.parseIntValue(event, "otherdetail", 0);
                urineColor = Network.parseIntValue(event, "urinecolor", 0);
                colorElse = Network.parseStringValue(event, "colorelse", null);
            }
        }
    }
}
