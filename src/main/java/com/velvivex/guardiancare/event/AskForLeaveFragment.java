/*
 * Shows and submits a leave request for one baby as a form with a reason segment, a note, a
 * whole-day checkbox and a start/end time list. resetUI builds a fresh UIAggregate, which binds
 * those widgets to the shared mAskForLeave model and works out which controls are enabled. When
 * mEventInfo is set, the form opens read-only and an Edit button switches it to Send. onClickSave
 * checks the note, uses UIAggregate.writeTo through getEventInformation to encode the model, and
 * submits either an edit or a new event. Each result is handled in runOnResume: on success the
 * form closes, otherwise it reloads or shows an alert chosen from the error code.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.eventparse.AskForLeave;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.ChoiceDateTimeDialog;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AskForLeaveFragment extends com.velvivex.itofoolibrary.event.AskForLeaveFragment {

    /**
     * Tag shared by showProgress and hideProgress, so the hide call in each result handler finds
     * the dialog the matching submit opened.
     */
    private final static String TAG_SUBMIT_PROGRESS = "TAG_SUBMIT_PROGRESS";
    /**
     * Fixed tag used for every failure alert that showAlert opens.
     */
    private final static String TAG_SUBMIT_FAIL = "TAG_SUBMIT_FAIL";

    /**
     * Generated once per fragment instance and attached only to new events, so repeated sends from
     * the same screen carry the same value.
     */
    private String uuid = UUID.randomUUID().toString();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent and returned unchanged; its widgets are bound
        // later, in resetUI, through getView().
        View view = inflater.inflate(R.layout.event_askleave, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Send is the initial action; for an existing event, resetUI replaces it with an Edit
        // button straight away.
        setRightTextButton(R.string.send, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSave();
            }
        });
        // resetUI reads getView(), which is available here because onCreateView has already
        // returned.
        resetUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Can be called more than once: from onViewCreated and again after a submit fails with error
     * 1070. Each call replaces mCurrentData instead of reusing the old aggregate.
     */
    @Override
    protected void resetUI() {
        {
            // Binding, filling from the model and computing enabled states all happen between lock
            // and unlock, in that order, because updateRelationShip needs widgets that initWidget
            // has already bound.
            mCurrentData = new UIAggregate();
            mCurrentData.lock();
            mCurrentData.initWidget(getView());
            mCurrentData.flush();
            mCurrentData.updateRelationShip();
            mCurrentData.unlock();
        }

        // An event that already exists starts read-only. Pressing Edit unlocks the widgets, swaps
        // in Send, then reruns updateRelationShip, which can still disable Send, for example when
        // the start is after the end.
        if (mEventInfo != null) {
            ((UIAggregate) mCurrentData).changeEditState(false);
            setRightTextButton(R.string.edit, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((UIAggregate) mCurrentData).changeEditState(true);
                    setRightTextButton(R.string.send, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickSave();
                        }
                    });
                    mCurrentData.updateRelationShip();
                }
            });
            // Recomputes once more after the read-only switch, so Send is disabled or enabled to
            // match the confirmer and mEventEditable.
            mCurrentData.updateRelationShip();
        }
    }

    /**
     * Sends the form. Nothing is sent, and no message is shown, when the user is not logged in or
     * getEventInformation returns null.
     */
    @Override
    public void onClickSave() {
        BabyInformation babyInformation = BabyData.getInstance().getBabyById(mBabyId);
        // A note is required only when the baby's community asks for a leave reason. The note is
        // trimmed first, so a note of only spaces trims to "" and shows the toast.
        if (babyInformation != null && CommunityPermission.getInstance().isAskForLeaveReason(babyInformation._communityId)) {
            String text = mAskForLeave.detail == null ? null : mAskForLeave.detail.trim();
            if (TextUtils.isEmpty(text)) {
                ToastUtil.INSTANCE.show(R.string.event_askleave_need_detail);
                return;
            }
        }

        // The edit path needs a nonzero baby id and an existing event with a positive id. Any
        // other case, including an mEventInfo whose _eventId is 0, goes to the add path below.
        if (mBabyId != 0 && mEventInfo != null && mEventInfo._eventId > 0) {
            if (Network.getInstance().isLoginOK()) {
                final EventInformation info = getEventInformation();
                if (info != null) {
                    ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
                    // The result callback is not handled directly; its UI work is passed to
                    // runOnResume, which hides the progress dialog and then branches on the error
                    // code.
                    BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {
                        @Override
                        public void onOpResult(long requestId, String cmd, JSONObject response, final int error) {
                            runOnResume(new BaseFragment.DoItOnResume() {
                                @Override
                                public void doIt() {
                                    ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
                                    // Error 0 reports the saved info through onEventModifyed and
                                    // closes this fragment.
                                    if (error == 0) {
                                        onEventModifyed(mBabyId, info);
                                        popSelfFragment();
                                    } else if (error == 1070) {
                                        mEventInfo = info;
                                        mAskForLeave = AskForLeave.parse(mEventInfo._event);
                                        resetUI();
                                        //Editing did not saved
                                        showAlert(R.string.event_medicine_authorization_guardian_edit_fail);
                                        onEventModifyed(mBabyId, mEventInfo);
                                    } else {
                                        // Any code without a case keeps the generic send-failure
                                        // tip; for example, 1079 selects the text-length message
                                        // and -6 the system-busy message.
                                        int tips = R.string.event_send_fail_tips;
                                        switch (error) {
                                            case -6:
                                                tips = R.string.send_failure_system_busy;
                                                break;
                                            case 1075:
                                                tips = R.string.event_modify_1075;
                                                break;
                                            case 1076:
                                                tips = R.string.event_modify_1076;
                                                break;

                                            case 1079:
                                                tips = R.string.event_text_length_outrange;
                                                break;
                                            default:
                                                break;
                                        }
                                        showAlert(tips);
                                    }
                                }
                            });
                        }
                    });
                    return;
                }
            }
        } else {
            if (Network.getInstance().isLoginOK()) {
                final EventInformation info = getEventInformation();
                if (info != null) {
                    // Only new events get the uuid; edits are identified by their event id.
                    info._uuid = uuid;
                    ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
                    BabyEvent.sInstance.submitAddEvent(mBabyId, info, new Network.OnOpResult() {
                        @Override
                        public void onOpResult(long taskId1, String cmd, JSONObject response, final int error) {
                            runOnResume(new BaseFragment.DoItOnResume() {
                                @Override
                                public void doIt() {
                                    ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);

                                    // Same handling as the edit path, with one extra branch for
                                    // error 1089.
                                    if (error == 0) {
                                        onEventModifyed(mBabyId, info);
                                        popSelfFragment();
                                    } else if (error == 1070) {
                                        mEventInfo = info;
                                        mAskForLeave = AskForLeave.parse(mEventInfo._event);
                                        resetUI();
                                        //Editing did not saved
                                        showAlert(R.string.event_medicine_authorization_guardian_edit_fail);
                                        onEventModifyed(mBabyId, mEventInfo);
                                    } else if (error == 1089) {
                                        onEventSuccess();
                                        popSelfFragment();
                                    } else {
                                        int tips = R.string.event_send_fail_tips;
                                        switch (error) {
                                            case -6:
                                                tips = R.string.send_failure_system_busy;
                                                break;
                                            case 1075:
                                                tips = R.string.event_modify_1075;
                                                break;
                                            case 1076:
                                                tips = R.string.event_modify_1076;
                                                break;
                                            case 1079:
                                                tips = R.string.event_text_length_outrange;
                                                break;
                                            default:
                                                break;
                                        }
                                        showAlert(tips);
                                    }
                                }
                            });
                        }
                    });
                    return;
                }
            }
        }
    }

    /**
     * Creates a new alert each call and shows it under TAG_SUBMIT_FAIL.
     */
    private void showAlert(int resId) {
        ZDialogFragment.ZAlertViewFragment zAlert = ZDialogFragment.ZAlertViewFragment.newInstance(resId);
        zAlert.show(getFragmentManager(), TAG_SUBMIT_FAIL);
    }

    /**
     * Groups the form widgets and keeps them in step with mAskForLeave. Every listener writes
     * straight into that shared model, so writeTo only has to encode it.
     */
    public class UIAggregate extends UIBaseAggregate {
        InnerSegment unitReasonIndex = new InnerSegment();
        InnerEdit unitEdit = new InnerEdit();
        Unit_StartEndTimeList unitStartEndTimeList = new Unit_StartEndTimeList();

        /**
         * Hidden whenever the form can be edited and no one has confirmed the request yet.
         */
        TextView mDoubleTapTip;

        CheckBox cb_wholeday;

        @Override
        public void initWidget(View view) {
            unitReasonIndex.initWidget(view, R.id.reasonindex);
            unitEdit.initWidget(view, R.id.note);
            unitStartEndTimeList.initWidget(view, R.id.selectTimeList);
            mDoubleTapTip = (TextView) view.findViewById(R.id.doubleTapTip);

            // Starts from the model's whole-day flag. Toggling it writes back and refreshes the
            // time list, so its rows switch between date-only and date-and-time text and the next
            // picker opened matches.
            cb_wholeday = (CheckBox) view.findViewById(R.id.cb_wholeday);
            cb_wholeday.setChecked(mAskForLeave.wholeday);
            cb_wholeday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAskForLeave.wholeday = isChecked;
                    unitStartEndTimeList.notifyChanged();
                }
            });
        }

        @Override
        public void flush() {
            unitReasonIndex.flush();
            unitEdit.flush();
            unitStartEndTimeList.flush();
        }

        @Override
        public void updateRelationShip() {
            // The form is editable only while mEventEditable holds and nobody has confirmed the
            // request. Send is then enabled unless time1 is after time2, so equal start and end
            // times are allowed. This branch does not re-enable the segment or the note;
            // changeEditState does that.
            if (mEventEditable && mAskForLeave.confirmer == null) {
                mDoubleTapTip.setVisibility(View.GONE);
                enableRightTextButton(!mAskForLeave.time1.after(mAskForLeave.time2));
            } else {
                // Read-only state: the segment is disabled, the note is made read-only through the
                // base helper, and Send is turned off.
                unitReasonIndex.segment.setEnabled(false);
                EventBaseFragment.applyEditTextReadOnly(unitEdit.editText, mBabyId);
                enableRightTextButton(false);
            }
        }

        /**
         * Called with false when an existing event is shown and with true when Edit is pressed. In
         * edit mode the cursor goes to the end of the note and the soft keyboard opens. The list's
         * own flag is set at the end, and onItemClick checks it before opening a picker.
         */
        public void changeEditState(boolean edit) {
            unitReasonIndex.segment.setEnabled(edit);
            if (edit) {
                unitEdit.editText.setFocusable(true);
                unitEdit.editText.setFocusableInTouchMode(true);
                unitEdit.editText.requestFocus();
                unitEdit.editText.setSelection(unitEdit.editText.getText().length());
                showSoftInput(unitEdit.editText);
                cb_wholeday.setEnabled(true);

            } else {
                unitEdit.editText.setFocusable(false);
                unitEdit.editText.setFocusableInTouchMode(false);
                cb_wholeday.setEnabled(false);
            }
            unitStartEndTimeList.setEditable(edit);
        }

        @Override
        public void writeTo(EventInformation info) {
            // A clone, so later picker changes to time1 do not alter info._time after the info has
            // been built.
            info._time = (GregorianCalendar) mAskForLeave.time1.clone();

            BabyInformation babyInformation = BabyData.getInstance().getBabyById(mBabyId);
            if (babyInformation != null) {
                // When no baby record is found, the relation already in the model is kept.
                mAskForLeave.guardianRelation = babyInformation.getRelation();
            }

            // The model's JSON is tagged with the event type and the V2 version. If put throws,
            // the exception is only printed and info._event is still set to the JSON.
            JSONObject json = mAskForLeave.encode();
            try {
                json.put("type", mEventType.getEvent());
                json.put("version", EventVersion.EV_ASK_FOR_LEAVE_V2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            info._event = json;
        }

        @Override
        public void unInitWidget() {
            // Only the note unit is released here.
            unitEdit.unInitWidget();
        }

        /**
         * Rows 0 and 1 open a picker for the start or the end time. Results come back through the
         * date-picker callback in chooseDate or through onValueChange, and both use
         * currentClickIndex to know which time to change.
         */
        public class Unit_StartEndTimeList extends EventModelBaseTemplate.Unit_ListView implements AdapterView.OnItemClickListener, NumberTimePicker.OnValueChangeListener {
            private boolean isEditable = true;
            /**
             * Stays -1 until a row is clicked. The picker callbacks change a time only for index 0
             * or 1, but they refresh the list in every case.
             */
            int currentClickIndex = -1;

            @Override
            public void initWidget(View view, int id) {
                super.initWidget(view, id);
                listView.setOnItemClickListener(this);
            }

            @Override
            public void initAdapter() {
                mAdapter = new StartEndTimeAdapter();
            }

            public void setEditable(boolean editable) {
                this.isEditable = editable;
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A picker opens only when the form is editable, no one has confirmed the request,
                // and changeEditState has not turned the list off.
                if (mEventEditable && mAskForLeave.confirmer == null && isEditable) {
                    currentClickIndex = position;
                    switch (position) {
                        case 0: {
                            // The start row passes a date derived from now by BabyEvent.getIntDate
                            // as the third argument and no start bound.
                            GregorianCalendar date = BabyEvent.getIntDate(new GregorianCalendar(), true);
                            chooseDate(mAskForLeave.time1, null, date, mAskForLeave.wholeday);
                            break;
                        }
                        case 1: {
                            GregorianCalendar date;
                            // The end row passes time1 itself in timed mode, or getIntDate of
                            // time1 in whole-day mode, as the third argument.
                            if (!mAskForLeave.wholeday) {
                                date = mAskForLeave.time1;
                            } else {
                                date = BabyEvent.getIntDate(mAskForLeave.time1, true);
                            }

                            chooseDate(mAskForLeave.time2, null, date, mAskForLeave.wholeday);
                            break;
                        }
                    }
                }
            }

            /**
             * Whole-day mode opens a date-only picker; note that its factory takes end before
             * start. Timed mode opens ChoiceDateTimeDialog with this unit as the listener, so its
             * result arrives in onValueChange.
             */
            private void chooseDate(GregorianCalendar current, GregorianCalendar start, GregorianCalendar  end, boolean wholeday) {
                if (wholeday) {
                    ZDialogFragment.ZDatePickerFragment
                            .newInstance(current, end, start, new ZDialogFragment.OnDatePickerFinishListener() {
                                @Override
                                public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                                    // Picker results that arrive while the aggregate is resetting
                                    // are ignored.
                                    if (UIAggregate.this.mReseting) {
                                        return;
                                    }
                                    switch (currentClickIndex) {
                                        case 0: {
                                            // Only year, month and day are set on the existing
                                            // calendar, so its time of day stays as it was.
                                            mAskForLeave.time1.set(year, monthOfYear, dayOfMonth);
                                            // Moving the start past the end pulls the end forward;
                                            // for example, a start of the 10th with an end of the
                                            // 8th gives an end of the 10th. Setting the end
                                            // earlier than the start is not corrected here;
                                            // instead updateRelationShip disables Send.
                                            if (mAskForLeave.time1.after(mAskForLeave.time2)) {
                                                mAskForLeave.time2 = (GregorianCalendar) mAskForLeave.time1.clone();
                                            }
                                            break;
                                        }
                                        case 1: {
                                            mAskForLeave.time2.set(year, monthOfYear, dayOfMonth);
                                            break;
                                        }
                                    }

                                    // Rows are redrawn first, then Send is enabled or disabled
                                    // again from the new times.
                                    mAdapter.notifyDataSetChanged();
                                    UIAggregate.this.updateRelationShip();
                                }

                                @Override
                                public void onCancel() {

                                }
                            }).show(getActivity().getSupportFragmentManager(), "datePicker");
                } else {
                    ChoiceDateTimeDialog fragment = ChoiceDateTimeDialog.newInstance(current, start, end);
                    fragment.setOnDateTimeChangeListener(this);
                    fragment.show(getActivity().getSupportFragmentManager(), "datetimePicker");
                }
            }

            @Override
            public void onValueChange(NumberTimePicker picker, GregorianCalendar date) {
                if (UIAggregate.this.mReseting) {
                    return;
                }
                switch (currentClickIndex) {
                    case 0: {
                        // The picker's calendar object is stored as it is, not copied. If it lands
                        // after time2, time2 becomes a clone of it.
                        mAskForLeave.time1 = date;
                        if (mAskForLeave.time1.after(mAskForLeave.time2)) {
                            mAskForLeave.time2 = (GregorianCalendar) mAskForLeave.time1.clone();
                        }
                        break;
                    }
                    case 1: {
                        mAskForLeave.time2 = date;
                        break;
                    }
                }

                mAdapter.notifyDataSetChanged();
                UIAggregate.this.updateRelationShip();
            }

            // 时间列表
            public class StartEndTimeAdapter extends BaseAdapter {
                @Override
                public int getCount() {
                    // A new request shows only the start and end rows; an existing one adds the
                    // applicant row and the read-status row.
                    return mEventInfo == null ? 2 : 4;
                }

                @Override
                public Object getItem(int i) {
                    return null;
                }

                @Override
                public long getItemId(int i) {
                    return 0;
                }

                /**
                 * Shows a date only when the stored event's version is below V2 (a missing version
                 * counts as 1) or when whole-day is on. Otherwise it shows a medium date with a
                 * short time.
                 */
                private String formatDateString(GregorianCalendar calendar, boolean allDay) {
                    if (mEventInfo != null && mEventInfo._event != null &&
                            Network.parseIntValue(mEventInfo._event, "version", 1) < EventVersion.EV_ASK_FOR_LEAVE_V2) {
                        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
                    } else if (allDay) {
                        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
                    } else {
                        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(calendar.getTime());
                    }
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final ViewHolder holder;
                    if (convertView == null) {
                        // Views are reused through the holder stored in the tag, so every branch
                        // below sets each field it relies on.
                        convertView = getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.listitem_singleline_small, null);
                        holder = new ViewHolder();
                        holder.title = (TextView) convertView.findViewById(R.id.title);
                        holder.detail = (TextView) convertView.findViewById(R.id.detail);
                        holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    switch (position) {
                        case 0: {
                            holder.title.setText(R.string.event_medicine_authorization_date_start);
                            holder.title.setTextColor(getResources().getColor(R.color.listitem_title));
                            holder.detail.setText(formatDateString(mAskForLeave.time1, mAskForLeave.wholeday));
                            holder.arrow.setVisibility(View.VISIBLE);
                            break;
                        }
                        case 1: {
                            holder.title.setText(R.string.event_medicine_authorization_date_end);
                            holder.title.setTextColor(getResources().getColor(R.color.listitem_title));
                            holder.detail.setText(formatDateString(mAskForLeave.time2, mAskForLeave.wholeday));
                            holder.arrow.setVisibility(View.VISIBLE);
                            break;
                        }
                        case 2: {
                            holder.title.setText(R.string.event_general_applier);
                            holder.title.setTextColor(getResources().getColor(R.color.listitem_title));
                            // The applicant line combines the baby's name with the relation text
                            // for guardianRelation.
                            holder.detail.setText(String.format(getString(R.string.event_askleave_guardianinfo), getBabyNameNotNull(), BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mAskForLeave.guardianRelation)));
                            holder.arrow.setVisibility(View.GONE);
                            break;
                        }
                        case 3: {
                            // With no confirmer the status is shown in red as unread. Otherwise it
                            // names the modifier if one exists, or else the confirmer.
                            if (mAskForLeave.confirmer == null) {
                                holder.title.setText(
                                        R.string.event_medicine_authorization_send_success_toddler_unread);
                                holder.title.setTextColor(getResources().getColor(R.color.red));
                            } else {
                                String tips;
                                if (mAskForLeave.modifier != null) {
                                    tips = String.format(
                                            getString(R.string.event_medicine_authorization_toddler_edited),
                                            mAskForLeave.modifier.name);
                                } else {
                                    tips = String.format(getString(R.string.event_medicine_authorization_toddler_readed),
                                            mAskForLeave.confirmer.name);
                                }
                                holder.title.setText(tips);
                                holder.title.setTextColor(getResources().getColor(R.color.event_color_reply));
                            }
                            // Cleared because a recycled view may still hold a date from rows 0 or
                            // 1.
                            holder.detail.setText(null);
                            holder.arrow.setVisibility(View.GONE);
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    return convertView;
                }

                /**
                 * Caches the three child views of a row so getView does not have to look them up
                 * again.
                 */
                final class ViewHolder {
                    public TextView title;
                    public TextView detail;
                    public ImageView arrow;
                }
            }

        }
    }
}
