/*
 * Runs a medicine-authorization event screen. The fragment holds a MedicineAuthV2 model, the event
 * date as a calendar and an optional community time zone. It builds them from the event record on
 * first creation, restores them from its own arguments when recreated, and writes them back to the
 * arguments on pause. When the community zone's raw offset differs from the device's, the event
 * time and each instruction time are moved into that zone. Nested units share and change these
 * fields: a reason/date list, a medicine list that opens an editor per entry, signature image
 * viewers, and status rows for cancellation, delegation, confirmation, reaction and guardian
 * check.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TimezoneUtility;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Implements the reason callback so MedicineReasonFragment can write the chosen reason codes
 * straight back into mMedicineAuthV2.
 */
public class MedicineAuthorizationV2Fragment extends EventModelTemplate implements MedicineReasonFragment.IMedicineReasonCallback {
    /**
     * Argument keys used by onPause and updateEventInformation to store state, and read back in
     * onCreate only when a saved-instance bundle is present.
     */
    private static final String ARG_KEY_MEDICINE_AUTH_V2 = "medicine_auth_v2";
    private static final String ARG_KEY_EVENT_TIME = "event_time";
    private static final String ARG_KEY_TIMEZONE = "timezone";

    /**
     * Shared model read and changed by every nested unit and adapter; adapters re-read it on each
     * redraw rather than keeping copies.
     */
    protected MedicineAuthV2 mMedicineAuthV2;
    protected GregorianCalendar mEventTime;
    /**
     * Null means the device zone is used; set only when the baby's community zone has a different
     * raw offset, or when restored from the arguments.
     */
    protected TimeZone mTimeZone;

    /**
     * True exactly when mTimeZone is null, which selects device-zone formatting and skips the zone
     * rebuild.
     */
    public boolean isSameTimezone() {
        return mTimeZone == null;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // A null bundle means first creation, so state is built from the baby and the event;
        // otherwise it is restored from the arguments that onPause filled.
        if (b == null) {
            // The community zone is only considered for a positive baby id whose baby is found and
            // belongs to a community with a positive id.
            if (mBabyId > 0) {
                BabyInformation myBaby = BabyList.getInstance().getBabyById(mBabyId);
                if (myBaby != null && myBaby._communityId > 0) {
                    String communityTimeZone = myBaby._communityTimezone;
                    TimeZone timeZone = TimezoneUtility.getTimeZoneByCommunityTimeZone(communityTimeZone);
                    if (timeZone != null) {
                        int offset = timeZone.getRawOffset();
                        int currentOffset = TimeZone.getDefault().getRawOffset();
                        // Only raw offsets are compared, so daylight saving is ignored: a
                        // community zone whose standard offset equals the device's leaves
                        // mTimeZone null even if the zone ID differs.
                        if (offset != currentOffset) {
                            mTimeZone = timeZone;
                        }
                    }
                }
            }

            // An existing event's JSON is parsed; a new event starts with an empty medicine list
            // so the list adapter and the add button have a list to size.
            if ((mEventInfo != null) && (mEventInfo._event != null)) {
                mMedicineAuthV2 = MedicineAuthV2.parseByJSONObject(mEventInfo._event);
            } else {
                mMedicineAuthV2 = new MedicineAuthV2();
                mMedicineAuthV2.explain = new ArrayList<>();
            }

            if (mEventInfo != null) {
                // Cloned so that picking a new date here changes only this screen's calendar and
                // not mEventInfo._time.
                mEventTime = (GregorianCalendar) mEventInfo._time.clone();
            } else if (mEventDate != null) {
                // With no event record, a preset date from mEventDate is used, else the current
                // moment.
                mEventTime = EventBaseFragment.generateCalendarByEventDate(mEventDate);
            } else {
                mEventTime = new GregorianCalendar();
            }
        } else {
            Bundle bundle = getArguments();
            if (null != bundle) {
                mMedicineAuthV2 = MedicineAuthV2.decodeByString(bundle.getString(ARG_KEY_MEDICINE_AUTH_V2));
                mEventTime = (GregorianCalendar) bundle.getSerializable(ARG_KEY_EVENT_TIME);
                mTimeZone = (TimeZone) bundle.getSerializable(ARG_KEY_TIMEZONE);
            }
        }
        // Runs on both paths. After a restore, instruction times that are already absolute are not
        // shifted again, because rebuildTimeZoneData only adds the base to values under two days.
        if (!isSameTimezone()) {
            mEventTime.setTimeZone(mTimeZone);
            rebuildTimeZoneData();
        }
    }

    /**
     * Moves each instruction's time and realtime into the event's zone. Times below two days are
     * treated as offsets and added to the base calendar that BabyEvent.getDateByCalendar derives
     * from mEventTime. Larger times are taken as absolute instants and only get the new zone.
     * Nothing happens for a null or empty explain list.
     */
    protected void rebuildTimeZoneData() {

        if (mMedicineAuthV2.explain == null || mMedicineAuthV2.explain.isEmpty()) {
            return;
        }
        GregorianCalendar gcBase = BabyEvent.getDateByCalendar(mEventTime);
        for (MedicineV2 medicine : mMedicineAuthV2.explain) {
            // Medicines with an empty instruction list are skipped.
            if (medicine.instruction.isEmpty()) {
                continue;
            }
            for (MedicineV2.Instruction instruction : medicine.instruction) {
                if (instruction.time != null) {
                    long timeMillis = instruction.time.getTimeInMillis();
                    // values below two days are offsets relative to the event date
                    if (timeMillis < 172800000L) {
                        // Example: an instruction time of 32,400,000 ms (9 hours) is under the
                        // 172,800,000 ms cutoff, so it becomes the base time plus 9 hours.
                        timeMillis += gcBase.getTimeInMillis();
                        instruction.time.setTimeInMillis(timeMillis);
                    }
                    // Calendar.setTimeZone keeps the instant and only changes how fields are read,
                    // so absolute times keep their moment.
                    instruction.time.setTimeZone(mEventTime.getTimeZone());
                }
                if (instruction.realtime != null) {
                    instruction.realtime.setTimeZone(mEventTime.getTimeZone());
                }
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The action-bar send button hands off to onClickSave in the base template.
        super.setRightTextButton(R.string.send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving into the arguments bundle is what lets onCreate's restore path rebuild the model,
        // date and zone after recreation; the model is stored as its encoded string.
        Bundle b = getArguments();
        b.putString(ARG_KEY_MEDICINE_AUTH_V2, mMedicineAuthV2.encodeToString());
        b.putSerializable(ARG_KEY_EVENT_TIME, mEventTime);
        b.putSerializable(ARG_KEY_TIMEZONE, mTimeZone);
    }

    @Override
    public void onDestroyView() {
        // Closes any image viewer opened from a signature view before the view hierarchy is torn
        // down.
        ChatMessageImageViewer.hideImageViewer(false);
        super.onDestroyView();
    }

    /**
     * Joins reason codes with commas, mapping the nine known codes case-insensitively to localized
     * labels and passing unknown codes through unchanged. Example: ["COLD", "", "fever"] gives the
     * cold label, then ",", then "fever". A null or empty list gives "".
     */
    public static String formatReasonString(Context context, MedicineAuthV2 medicineAuthV2) {
        StringBuilder sb = new StringBuilder();
        if (medicineAuthV2.reason != null && !medicineAuthV2.reason.isEmpty()) {
            for (String reason : medicineAuthV2.reason) {
                // Empty or null entries are skipped before the separator check, so they never
                // produce a doubled comma.
                if (TextUtils.isEmpty(reason)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(",");
                }
                int reasonResId = 0;
                if (reason.equalsIgnoreCase("cold")) {
                    reasonResId = R.string.event_medicine_reason_cold;
                } else if (reason.equalsIgnoreCase("respiratory")) {
                    reasonResId = R.string.event_medicine_reason_respiratory;
                } else if (reason.equalsIgnoreCase("stomach")) {
                    reasonResId = R.string.event_medicine_reason_stomach;
                } else if (reason.equalsIgnoreCase("oral")) {
                    reasonResId = R.string.event_medicine_reason_oral;
                } else if (reason.equalsIgnoreCase("eye")) {
                    reasonResId = R.string.event_medicine_reason_eye;
                } else if (reason.equalsIgnoreCase("ear")) {
                    reasonResId = R.string.event_medicine_reason_ear;
                } else if (reason.equalsIgnoreCase("skin")) {
                    reasonResId = R.string.event_medicine_reason_skin;
                } else if (reason.equalsIgnoreCase("vaccine")) {
                    reasonResId = R.string.event_medicine_reason_vaccine;
                } else if (reason.equalsIgnoreCase("nutrition")) {
                    reasonResId = R.string.event_medicine_reason_nutrition;
                }

                // A value of 0 means no known code matched, so the raw text is shown instead.
                if(reasonResId != 0){
                    sb.append(context.getString(reasonResId));
                }else{
                    sb.append(reason);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void onMedicineReasonChanged(ArrayList<String> reason) {
        // The reason row shows the new list the next time the adapter redraws.
        mMedicineAuthV2.reason = reason;
    }

    /**
     * Replaces the model and event time from a fresh event record and re-applies the zone shift
     * when a community zone is active. Both are then mirrored into the arguments. mTimeZone itself
     * is kept unchanged and is not rewritten there.
     */
    protected void updateEventInformation(EventInformation eventInfo) {
        mEventInfo = eventInfo;
        mMedicineAuthV2 = MedicineAuthV2.parse(mEventInfo._event);
        mEventTime = (GregorianCalendar) mEventInfo._time.clone();
        if (!isSameTimezone()) {
            mEventTime.setTimeZone(mTimeZone);
            rebuildTimeZoneData();
        }
        getArguments().putString(ARG_KEY_MEDICINE_AUTH_V2, mMedicineAuthV2.encodeToString());
        getArguments().putSerializable(ARG_KEY_EVENT_TIME, mEventTime);
    }

    /**
     * Editable variant: row taps open the editor for that medicine, and both add buttons stay
     * visible.
     */
    public abstract class UIEditableAggregate extends UIBaseAggregate {

        public class Unit_MedicineList extends Unit_MedicineListAbs {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The add-button header takes the first list positions, so the click index is
                // shifted. Example: with one header, position 3 is explain entry 2; a tap on the
                // header itself is ignored.
                int headerCount = listView.getHeaderViewsCount();
                if (i < headerCount) {
                    return;
                }
                int position = i - headerCount;
                MedicineV2 medicineV2 = mMedicineAuthV2.explain.get(position);
                String strMedicineV2 = medicineV2.encodeToString();
                // The entry goes to the editor as an encoded string with its index, the shared
                // model, date and zone. The trailing 0 is the same mode the add buttons pass,
                // while the read-only list passes 2.
                pushZFragment(MedicineEditV2Fragment.newInstance(
                        mBabyId, mEventInfo, mMedicineAuthV2,
                        position, mEventTime, mTimeZone, strMedicineV2,
                        0,
                        MedicineAuthorizationV2Fragment.this));
            }

            @Override
            public void onClickHeaderButtonAdd() {
                // Keeps the base add behaviour, which appends a new medicine at the end of the
                // list.
                super.onClickHeaderButtonAdd();
            }
        }

    }

    /**
     * Read-only variant: rows still open the editor, but with mode 2, and no add buttons are
     * shown.
     */
    public abstract class UIReadOnlyAggregate extends UIBaseAggregate {

        public class Unit_MedicineList extends Unit_MedicineListAbs {

            @Override
            public void initWidget(View view, int resId) {
                super.initWidget(view, resId);
                // The read-only list hides both the header's add button and the empty-state one.
                mHeaderBtnAdd.setVisibility(View.GONE);
                mBtnAdd.setVisibility(View.GONE);
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                int headerCount = listView.getHeaderViewsCount();
                if (i < headerCount) {
                    return;
                }
                int position = i - headerCount;
                MedicineV2 medicineV2 = mMedicineAuthV2.explain.get(position);
                String strMedicineV2 = medicineV2.encodeToString();
                // Same index shift as the editable list; only the mode argument differs.
                pushZFragment(MedicineEditV2Fragment.newInstance(
                        mBabyId, mEventInfo, mMedicineAuthV2,
                        position, mEventTime, mTimeZone, strMedicineV2,
                        2,
                        MedicineAuthorizationV2Fragment.this));
            }

        }

    }

    /**
     * Units shared by both variants. They all read mMedicineAuthV2, mEventTime and mTimeZone from
     * the enclosing fragment.
     */
    public abstract class UIBaseAggregate extends EventModelBaseTemplate.UIData {

        public class Unit_SelectReasonDateList extends EventModelBaseTemplate.Unit_ListView implements AdapterView.OnItemClickListener {

            @Override
            public void initWidget(View parentView, int listVewId) {
                super.initWidget(parentView, listVewId);

                listView.setOnItemClickListener(this);
            }

            @Override
            public void initAdapter() {
                mAdapter = new SelectReasonDateAdapter();
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Once a confirmer exists, both rows become read-only regardless of
                // mEventEditable.
                boolean editable = mEventEditable;
                if (mMedicineAuthV2.confirmer != null) {
                    editable = false;
                }
                // Positions match SelectReasonDateAdapter's two rows: 0 is the reason row, 1 is
                // the date row.
                switch (i) {
                    case 0:
                        // The reason row always opens, so reasons can be viewed; the editable flag
                        // is passed on to control editing there.
                        pushZFragment(MedicineReasonFragment.newInstance(mMedicineAuthV2.reason, editable, MedicineAuthorizationV2Fragment.this));
                        break;
                    case 1:
                        if (editable) {
                            chooseDate(mEventTime);
                        }
                        break;
                }
            }

            /**
             * Both picker bounds are built from the same year, month and day, at midnight in the
             * device's default zone.
             */
            private void chooseDate(final GregorianCalendar gcDate) {
                GregorianCalendar gcFrom = new GregorianCalendar(
                        gcDate.get(Calendar.YEAR),
                        gcDate.get(Calendar.MONTH),
                        gcDate.get(Calendar.DAY_OF_MONTH));
                GregorianCalendar gcTo = (GregorianCalendar) (gcFrom.clone());

                ZDialogFragment.ZDatePickerFragment fragment = ZDialogFragment.ZDatePickerFragment.newInstance(gcFrom, gcTo, null,
                        new ZDialogFragment.OnDatePickerFinishListener() {
                            @Override
                            public void onDateSet(int year, int month, int day) {
                                // Ignored while the template is resetting its UI.
                                if (mReseting) {
                                    return;
                                }
                                // Only year, month and day change on the passed calendar, which is
                                // mEventTime itself, so time of day and zone are kept. The date
                                // row then redraws and updateRelationShip runs.
                                gcDate.set(Calendar.YEAR, year);
                                gcDate.set(Calendar.MONTH, month);
                                gcDate.set(Calendar.DAY_OF_MONTH, day);
                                mAdapter.notifyDataSetChanged();
                                updateRelationShip();
                            }

                            @Override
                            public void onCancel() {
                            }
                        }
                );
                fragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }

            public class SelectReasonDateAdapter extends BaseAdapter {
                @Override
                public int getCount() {
                    // Always two fixed rows: reason and date.
                    return 2;
                }

                @Override
                public Object getItem(int i) {
                    return null;
                }

                @Override
                public long getItemId(int i) {
                    return 0;
                }

                @Override
                public View getView(int position, View view, ViewGroup adapterViewGroup) {
                    ViewHolder holder;
                    if (view == null) {
                        // Recycled row views reuse the ViewHolder stored in their tag, so the
                        // lookups happen once per view.
                        view = getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.listitem_singleline_detail, null);
                        holder = new ViewHolder();
                        holder.title = (TextView) view.findViewById(R.id.title);
                        holder.detail = (TextView) view.findViewById(R.id.detail);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }
                    switch (position) {
                        case 0:
                            holder.title.setText(R.string.event_medicine_reason);
                            holder.detail.setText(formatReasonString(getActivity(), mMedicineAuthV2));
                            break;
                        case 1:
                            holder.title.setText(R.string.event_medicine_date);
                            holder.detail.setText(formatDateString(mEventTime));
                            break;
                    }
                    return view;
                }

                private String formatDateString(GregorianCalendar gc) {
                    // In a differing community zone the date is formatted by TimezoneUtility;
                    // otherwise a medium date in the device locale and zone is used.
                    if (!isSameTimezone()) {
                        return TimezoneUtility.formatTimezoneDate(gc);
                    }
                    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(gc.getTime());
                }

                final class ViewHolder {
                    TextView title;
                    TextView detail;
                }
            }
        }

        /**
         * Adds row clicks, an empty-state view with an add button, and a list header with a second
         * add button. Both buttons call onClickHeaderButtonAdd, which subclasses may override.
         */
        public abstract class Unit_MedicineListAbs extends Unit_MedicineList implements AdapterView.OnItemClickListener {

            public View mHeaderView;
            public ImageButton mHeaderBtnAdd;

            public ImageButton mBtnAdd;
            public View mEmptyView;

            @Override
            public void initWidget(View view, int resId) {
                super.initWidget(view, resId);

                listView.setOnItemClickListener(this);
                mEmptyView = view.findViewById(R.id.medicineEmptyView);
                mBtnAdd = (ImageButton) mEmptyView.findViewById(R.id.btnAdd);
                mBtnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickHeaderButtonAdd();
                    }
                });
                // The ListView shows this view in place of the list whenever the adapter count,
                // the size of explain, is zero.
                listView.setEmptyView(mEmptyView);

                LayoutInflater inflater = getActionBarBaseActivity().getLayoutInflater();
                mHeaderView = inflater.inflate(R.layout.medicine_authorization_drug_add, null);
                mHeaderBtnAdd = (ImageButton) mHeaderView.findViewById(R.id.btnAdd);
                mHeaderBtnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickHeaderButtonAdd();
                    }
                });
                // The header shifts every row position by the header count, which onItemClick in
                // both variants subtracts.
                listView.addHeaderView(mHeaderView);
            }

            /**
             * Removes this header before the UI is rebuilt. If initWidget runs again on the same
             * list, it adds another header, so skipping this would stack headers and break the
             * index shift.
             */
            public void removeHeaderAndFooterBeforeResetUI() {
                listView.removeHeaderView(mHeaderView);
            }

            public void onClickHeaderButtonAdd() {
                // The index equals the current size, so the new medicine goes at the end of
                // explain. Example: with 2 medicines it becomes index 2. The editor starts from an
                // encoded empty MedicineV2.
                int index = mMedicineAuthV2.explain.size();
                MedicineV2 medicineV2 = new MedicineV2();
                String strMedicineV2 = medicineV2.encodeToString();

                pushZFragment(MedicineEditV2Fragment.newInstance(
                        mBabyId, mEventInfo, mMedicineAuthV2, index,
                        mEventTime, mTimeZone, strMedicineV2,
                        0,
                        MedicineAuthorizationV2Fragment.this));
            }
        }

        /**
         * Base list unit whose adapter draws one row per explain entry.
         */
        private class Unit_MedicineList extends EventModelBaseTemplate.Unit_ListView {


            @Override
            public void initWidget(View view, int resId) {
                super.initWidget(view, resId);
            }

            @Override
            public void initAdapter() {
                mAdapter = new MedicineAdapter();
            }

            public class MedicineAdapter extends BaseAdapter {

                @Override
                public int getCount() {
                    return mMedicineAuthV2.explain.size();
                }

                @Override
                public Object getItem(int i) {
                    return null;
                }

                @Override
                public long getItemId(int i) {
                    return 0;
                }

                @Override
                public View getView(int position, View view, ViewGroup adapterViewGroup) {
                    ViewHolder holder;
                    if (view == null) {
                        BaseApplication app = BaseApplication.sharedApplication();
                        // Guardian-care builds use their own row layout; the choice is made only
                        // when a new row view is inflated.
                        int layoutId = app.isApplicationGuardianCare() ? R.layout.listitem_singleline_text_guardian : R.layout.listitem_singleline_text;
                        view = getActionBarBaseActivity().getLayoutInflater().inflate(layoutId, null);
                        holder = new ViewHolder();
                        holder.title = (TextView) view.findViewById(R.id.title);
                        holder.labelFinish = (TextView) view.findViewById(R.id.labelFinish);
                        holder.labelTime = (TextView) view.findViewById(R.id.labelTime);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }
                    MedicineV2 medicine = mMedicineAuthV2.explain.get(position);
                    holder.title.setText(medicine.name);
                    // Reset on every bind, because recycled rows may still show the label from an
                    // earlier entry.
                    holder.labelFinish.setVisibility(View.GONE);
                    // Status labels are computed only outside guardian care.
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {

                        // Medicines that have instructions and a teacheradded value of 0 count an
                        // instruction as done when it is marked nofeed or has a signer.
                        if (medicine.instruction != null && medicine.instruction.size() > 0 && medicine.teacheradded == 0) {
                            int done = 0;
                            for (int i = 0; i < medicine.instruction.size(); i++) {
                                MedicineV2.Instruction instruction = medicine.instruction.get(i);
                                if (instruction.nofeed || instruction.signer != null) {
                                    done++;
                                }
                            }
                            // The finished label appears only when every instruction is done and
                            // the current moment, in the event's zone, is after the end of the
                            // event day. Example: 3 of 3 done on a past date shows it; 2 of 3 done
                            // never does.
                            if (done == medicine.instruction.size()) {

                                GregorianCalendar gcNow = new GregorianCalendar(mEventTime.getTimeZone());
                                GregorianCalendar gcEndTime = BabyEvent.getDateEndByCalendar(mEventTime);
                                if (gcNow.after(gcEndTime)) {
                                    holder.labelFinish.setVisibility(View.VISIBLE);
                                }

                            }
                            holder.labelTime.setVisibility(View.GONE);
                        } else {
                            // Medicines without instructions, or with a nonzero teacheradded
                            // value, show the "other time" label instead of the finished state.
                            holder.labelTime.setVisibility(View.VISIBLE);
                            holder.labelTime.setText(R.string.event_medicine_time_other);
                        }
                    }
                    return view;
                }

                final class ViewHolder {
                    TextView title;
                    TextView labelFinish;
                    TextView labelTime;
                }
            }
        }

        /**
         * Shares the model's signatureModel at construction. Tapping the signature opens a
         * full-screen viewer only when the event is not editable or is already confirmed.
         * Otherwise the clickable base behaviour is left in place.
         */
        public abstract class EditableSignatureView extends EventModelBaseTemplate.Unit_SignatureViewClickable {

            public EditableSignatureView() {
                signatureModel = mMedicineAuthV2.signatureModel;
            }

            @Override
            public void initWidget(View view) {
                super.initWidget(view);
                // The empty branch keeps the base class's click handling for the editable,
                // unconfirmed case.
                if (mEventEditable && mMedicineAuthV2.confirmer == null) {

                } else {
                    signBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WebImageView webImageView = EditableSignatureView.this.signPhoto;
                            // Taps are ignored until the image has loaded, and while a viewer is
                            // already showing.
                            if (!webImageView.isLoadingCompleted()) {
                                return;
                            }
                            // check if viewer is show on the screen
                            if (ChatMessageImageViewer.isShowing()) {
                                return;
                            }

                            Drawable drawable = webImageView.getDrawable();
                            // mutate gives a drawable whose state can change without affecting
                            // others that share its constant state.
                            drawable = drawable.mutate();

                            String photoUrl = BabyUtility.formatPhotoUrl(EditableSignatureView.this.signatureModel.targetPhoto);
                            File imageFile = webImageView.getCacheFile(photoUrl);
                            // When a non-empty cached file exists, the bitmap is loaded
                            // synchronously from it and set on the view. The viewer then uses that
                            // fresh drawable.
                            if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                                Bitmap bitmap = webImageView.getImageLoader().loadImageSync(photoUrl);
                                webImageView.setImageBitmap(bitmap);

                                drawable = webImageView.getDrawable();
                                drawable = drawable.mutate();
                            }
                            FrameLayout root = getActionBarBaseActivity().getFrameLayout();
                            float[] pos = new float[]{0, 0};
                            // Converts the image's position into the root frame's coordinates, so
                            // the source rectangle matches where the image sits on screen.
                            ChatMessageImageViewer.descendantLocationToLocal(webImageView, root, pos);
                            RectF sourceRect = new RectF(
                                    pos[0],
                                    pos[1],
                                    pos[0] + webImageView.getWidth(),
                                    pos[1] + webImageView.getHeight());
                            ChatMessageImageViewer.showImageViewer(root, drawable, sourceRect);
                        }
                    });
                }
            }
        }

        /**
         * Read-only signature view: tapping always opens the viewer, using the same steps as the
         * editable variant.
         */
        public class ReadOnlySignatureView extends EventModelBaseTemplate.Unit_SignatureView {
            public ReadOnlySignatureView() {
                signatureModel = mMedicineAuthV2.signatureModel;
            }

            public void initWidget(View view) {
                super.initWidget(view);

                signBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebImageView webImageView = ReadOnlySignatureView.this.signPhoto;
                        if (!webImageView.isLoadingCompleted()) {
                            return;
                        }
                        // check if viewer is show on the screen
                        if (ChatMessageImageViewer.isShowing()) {
                            return;
                        }

                        Drawable drawable = webImageView.getDrawable();
                        drawable = drawable.mutate();

                        String photoUrl = BabyUtility.formatPhotoUrl(ReadOnlySignatureView.this.signatureModel.targetPhoto);
                        File imageFile = webImageView.getCacheFile(photoUrl);
                        if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                            Bitmap bitmap = webImageView.getImageLoader().loadImageSync(photoUrl);
                            webImageView.setImageBitmap(bitmap);

                            drawable = webImageView.getDrawable();
                            drawable = drawable.mutate();
                        }
                        FrameLayout root = getActionBarBaseActivity().getFrameLayout();
                        float[] pos = new float[]{0, 0};
                        ChatMessageImageViewer.descendantLocationToLocal(webImageView, root, pos);
                        RectF sourceRect = new RectF(
                                pos[0],
                                pos[1],
                                pos[0] + webImageView.getWidth(),
                                pos[1] + webImageView.getHeight());
                        ChatMessageImageViewer.showImageViewer(root, drawable, sourceRect);
                    }
                });
            }
        }

        public class Unit_Canceled {

            public LinearLayout canceledLayer;
            public TextView canceledTip;
            public TextView btnDetial;

            public Unit_Canceled() {
            }

            public void initWidget(View view) {
                canceledLayer = (LinearLayout) view.findViewById(R.id.canceledLayer);
                canceledTip = (TextView) view.findViewById(R.id.canceledTip);
                btnDetial = (TextView) view.findViewById(R.id.btnDetial);
            }

            /**
             * A canceled authorization disables the send button and shows the cancel time, if set,
             * plus a status text. The detail button shows the cancel reason in an alert.
             */
            public void flush() {
                if (mMedicineAuthV2.canceled == null) {
                    canceledLayer.setVisibility(View.GONE);
                } else {
                    enableRightTextButton(false);
                    canceledLayer.setVisibility(View.VISIBLE);

                    StringBuilder sb = new StringBuilder();
                    if (mMedicineAuthV2.canceled.time != null) {
                        // Formatted in the device's default zone, not the community zone.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        sb.append(simpleDateFormat.format(mMedicineAuthV2.canceled.time.getTime()));
                        sb.append(" ");
                    }
                    sb.append(getString(R.string.event_medicine_canceled_status));
                    canceledTip.setText(sb.toString());

                    btnDetial.setText(R.string.comment_detail);
                    btnDetial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ZDialogFragment.ZAlertFragment zAlertFragment = ZDialogFragment.ZAlertFragment.newInstance(
                                    getString(R.string.event_medicine_canceled_reason),
                                    mMedicineAuthV2.canceled.reason);
                            zAlertFragment.show(getFragmentManager(), "canceled_reason_alert");
                        }
                    });
                }
            }
        }

        public class Unit_CheckBox {
            public CheckBox checkBox;

            public void initWidget(View view, int resId) {
                checkBox = (CheckBox) view.findViewById(resId);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Changes made while mReseting is set, such as flush calling setChecked
                        // during a reset, are ignored. Otherwise they would be written back to the
                        // model and trigger updateRelationShip.
                        if (mReseting) {
                            return;
                        }
                        // Stored as 1 or 0; flush treats any nonzero value as checked.
                        mMedicineAuthV2.isDelegated = isChecked ? 1 : 0;
                        updateRelationShip();
                    }
                });
            }

            public void flush() {
                checkBox.setChecked(mMedicineAuthV2.isDelegated == 0 ? false : true);
            }
        }

        public class Unit_ReplyLayer {

            public TextView confirmerTip;

            public void initWidget(View view, int resId) {
                confirmerTip = (TextView) view.findViewById(resId);
            }

            public void flush() {
                // Unconfirmed saved events show the send time (guardianTime, else the event's
                // create time) plus an unread notice in red. Unsaved events clear the text but
                // still turn it red.
                if (mMedicineAuthV2.confirmer == null) {
                    if (mEventInfo != null && mEventInfo._eventId > 0) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        GregorianCalendar gc = mMedicineAuthV2.guardianTime == null
                                ? mEventInfo._createTime : mMedicineAuthV2.guardianTime;
                        String timeStr = simpleDateFormat.format(gc.getTime());
                        StringBuilder tipString = new StringBuilder();
                        tipString.append(timeStr);
                        tipString.append(" ");
                        tipString.append(getString(R.string.event_medicine_authorization_send_success_toddler_unread));
                        confirmerTip.setText(tipString.toString());
                    } else {
                        confirmerTip.setText(null);
                    }
                    confirmerTip.setTextColor(getResources().getColor(R.color.red));
                } else {
                    // Confirmed events show the confirm time if present, then a line break, then
                    // the reply text formatted with the confirmer's name, in the reply colour.
                    StringBuilder tipString = new StringBuilder();
                    if (mMedicineAuthV2.confirmer.time != null) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String timeStr = simpleDateFormat.format(mMedicineAuthV2.confirmer.time.getTime());
                        tipString.append(timeStr);
                        tipString.append(" ");
                    }
                    tipString.append("\n");
                    String format = getString(R.string.event_medicine_authorization_toddler_confirm_replyed);
                    tipString.append(String.format(format, mMedicineAuthV2.confirmer.name));
                    confirmerTip.setText(tipString.toString());
                    confirmerTip.setTextColor(getResources().getColor(R.color.event_color_reply));
                }
            }
        }

        public class Unit_Reaction {

            public LinearLayout reactionLayer;
            public TextView reactionDetail;

            public void initWidget(View view) {
                reactionLayer = (LinearLayout) view.findViewById(R.id.reactionLayer);
                reactionDetail = (TextView) reactionLayer.findViewById(R.id.reactionDetail);
            }

            public void flush() {
                // The reaction row appears only when a confirmer exists, the event is not canceled
                // and isExplainHasTeacherSign returns true.
                boolean visible = mMedicineAuthV2.confirmer != null &&
                        mMedicineAuthV2.canceled == null &&
                        mMedicineAuthV2.isExplainHasTeacherSign();
                reactionLayer.setVisibility(!visible ? View.GONE : View.VISIBLE);
                reactionDetail.setClickable(mEventEditable);
                if (visible) {
                    StringBuilder sb = new StringBuilder();
                    if (mMedicineAuthV2.reaction != null && mMedicineAuthV2.reaction.adverse) {
                        String[] traces = new String[]{
                                getString(R.string.event_medicine_reaction_trace_watching),
                                getString(R.string.event_medicine_reaction_trace_restored),
                                getString(R.string.event_medicine_reaction_trace_else),
                        };
                        int trace = mMedicineAuthV2.reaction.trace;
                        // Out-of-range trace values fall back to the last label. Example: a trace
                        // of 5 or -1 shows traces[2].
                        if (trace < 0 || trace >= traces.length) {
                            trace = traces.length - 1;
                        }
                        sb.append(traces[trace]);
                    } else {
                        sb.append(getString(R.string.event_medicine_reaction_no_adverse));
                    }
                    reactionDetail.setText(sb);
                    reactionDetail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BaseApplication app = BaseApplication.sharedApplication();
                            // Outside guardian care, the reaction editor always opens; in guardian
                            // care it opens only when an adverse reaction is recorded.
                            if (!app.isApplicationGuardianCare() ||
                                    (mMedicineAuthV2.reaction != null && mMedicineAuthV2.reaction.adverse)) {
                                pushZFragment(MedicineEditReactionFragment.newInstance(
                                        mBabyId, mEventInfo, mMedicineAuthV2,
                                        MedicineAuthorizationV2Fragment.this));
                            }
                        }
                    });
                }
            }
        }

        public class Unit_CheckTip {
            public TextView checkTip;

            public void initWidget(View view, int resId) {
                checkTip = (TextView) view.findViewById(resId);
            }

            /**
             * Shows the check time followed by the guardian-checked text, formatted with the baby
             * name first and the relation second.
             */
            public void flush() {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                String guardianRelation = BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mMedicineAuthV2.guardianRelation);
                String babyName = getBabyNameNotNull();
                String checkedString = getString(R.string.event_medicine_authorization_guardian_checked);

                // Falls back to the event's create time when guardianTime is unset, so mEventInfo
                // must be present in that case.
                GregorianCalendar gc = mMedicineAuthV2.guardianTime == null
                        ? mEventInfo._createTime : mMedicineAuthV2.guardianTime;
                checkTip.setText(simpleDateFormat.format(gc.getTime()) + " "
                        + String.format(checkedString, babyName, guardianRelation));
            }
        }
    }

}
