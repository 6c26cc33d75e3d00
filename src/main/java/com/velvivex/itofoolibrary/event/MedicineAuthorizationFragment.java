/*
 * Holds one medicine authorization (mMedicineAuth) and supplies the UI modules that show and edit
 * it. onCreate creates that model in one of three ways: a new authorization dated from the event,
 * the parsed existing event, or, after recreation, the string copy that onPause stored in the
 * arguments Bundle. The nested aggregates all share that one model. The base aggregate has units
 * for read status, the delegation checkbox, the guardian tip, the medicine list and a two-row
 * start/end date list. The editable and read-only aggregates subclass the list units to open
 * MedicineEditFragment in different modes and to allow or block date changes. User edits write
 * into mMedicineAuth and call updateRelationShip, and they are dropped while mReseting is set.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.Medicine;
import com.velvivex.itofoo.eventparse.MedicineAuth;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class MedicineAuthorizationFragment extends EventModelTemplate {
    /**
     * The single model every unit reads and writes; onCreate replaces it as a whole.
     */
    protected MedicineAuth mMedicineAuth;

    /**
     * Key under which onPause stores the encoded model in the arguments Bundle for onCreate to
     * decode after recreation.
     */
    private static final String ARG_KEY_MEDICINE_AUTH = "medicine_auth";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) { // first created this UI
            // With no event info, or an event with no body, a new authorization is started: start
            // and end dates both come from the event date, and the medicine list starts empty.
            if (mEventInfo == null || mEventInfo._event == null) // create new authorization
            {
                mMedicineAuth = new MedicineAuth();
                mMedicineAuth.time1 = generateCalendarByEventDate(mEventDate);
                mMedicineAuth.time2 = generateCalendarByEventDate(mEventDate);
                mMedicineAuth.explain = new ArrayList<Medicine>();
            } else {
                mMedicineAuth = MedicineAuth.parseByJSONObject(mEventInfo._event);
            }
        } else {
            // On recreation the model is decoded from the arguments copy; with no arguments,
            // mMedicineAuth is left unset here.
            Bundle args = getArguments();
            if (args != null) {
                String strMedicineAuth = args.getString(ARG_KEY_MEDICINE_AUTH);
                mMedicineAuth = MedicineAuth.decodeByString(strMedicineAuth);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause overwrites the stored copy with the current edits, so this needs the fragment
        // to have an arguments Bundle.
        getArguments().putString(ARG_KEY_MEDICINE_AUTH, mMedicineAuth.encodeToString());
    }

    /**
     * Base UI module shared by the editable and the read-only models.
     */
    public abstract class UIBaseAggregate extends UIData {
        /**
         * Shows whether the authorization has been read and by whom.
         */
        public class Unit_ReplyLayer {
            public TextView confirmerTip;

            /**
             * flag is the view id to look up, as in every unit's initWidget.
             */
            public void initWidget(View view, int flag) {
                confirmerTip = (TextView) view.findViewById(flag);
            }

            public void flush() {
                // With no confirmer, an event that has no info or a negative id shows blank text,
                // and a saved event shows the unread text; both are red. With a confirmer, the
                // read text is filled with the confirmer's name in the reply colour.
                if (mMedicineAuth.confirmer == null) {
                    if (mEventInfo == null || mEventInfo._eventId < 0) {
                        confirmerTip.setText(null);
                    } else {
                        confirmerTip
                                .setText(R.string.event_medicine_authorization_toddler_unread);
                    }
                    confirmerTip.setTextColor(getResources().getColor(R.color.red));
                } else {
                    String fmt = getString(R.string.event_medicine_authorization_toddler_readed);
                    String text = String.format(fmt, mMedicineAuth.confirmer.name);
                    confirmerTip.setText(text);
                    confirmerTip.setTextColor(getResources().getColor(
                            R.color.event_color_reply));
                }
            }
        }

        /**
         * Checkbox which configure the medicine explanation by parents or not
         */
        public class Unit_CheckBox {
            public CheckBox checkBox;

            public void initWidget(View view, int flag) {
                checkBox = (CheckBox) view.findViewById(flag);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Changes that fire while mReseting is set are ignored, so setChecked
                        // calls made then do not write to the model or call updateRelationShip.
                        if (mReseting) {
                            return;
                        }
                        // Stored as 1 or 0; flush treats any nonzero value as checked.
                        mMedicineAuth.isDelegated = isChecked ? 1 : 0;
                        updateRelationShip();
                    }
                });
            }

            public void flush() {
                boolean isChecked = (mMedicineAuth.isDelegated != 0);
                checkBox.setChecked(isChecked);
            }
        }

        public class Unit_CheckTip {
            public TextView checkTip;

            public void initWidget(View view, int flag) {
                checkTip = (TextView) view.findViewById(flag);
            }

            public void flush() {
                // The format gets the baby's name and the display label that BabyUtility returns
                // for the stored guardian relation.
                String fmt = getString(R.string.event_medicine_authorization_guardian_checked);
                String text = String.format(fmt, getBabyNameNotNull(),
                        BabyUtility.getGuardianRelation(getActionBarBaseActivity(),
                                mMedicineAuth.guardianRelation));
                checkTip.setText(text);
            }
        }

        /**
         * Adds two add buttons, one in the empty view and one in a list header. Each opens
         * MedicineEditFragment with a new, empty Medicine in mode 0, with this fragment passed as
         * the last argument. Subclasses decide what a row click does.
         */
        public abstract class Unit_MedicineListAbs extends Unit_MedicineList implements
                AdapterView.OnItemClickListener {
            public View mEmptyView;
            public ImageButton mBtnAdd;
            public View mHeaderView;
            public ImageButton mHeaderBtnAdd;

            public void initWidget(View view, int flag) {
                super.initWidget(view, flag);

                listView.setOnItemClickListener(this);

                mEmptyView = view.findViewById(R.id.medicineEmptyView);
                mBtnAdd = (ImageButton) mEmptyView.findViewById(R.id.btnAdd);
                mBtnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pushZFragment(MedicineEditFragment.newInstance((new Medicine())
                                .encodeToString(), 0,
                                MedicineAuthorizationFragment.this));
                    }
                });
                // The empty view, with its own add button, covers the case of an authorization
                // with no medicines.
                listView.setEmptyView(mEmptyView);

                mHeaderView = getActionBarBaseActivity().getLayoutInflater().inflate(
                        R.layout.medicine_authorization_drug_add, null);
                mHeaderBtnAdd = (ImageButton) mHeaderView.findViewById(R.id.btnAdd);
                mHeaderBtnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pushZFragment(MedicineEditFragment.newInstance((new Medicine())
                                .encodeToString(), 0,
                                MedicineAuthorizationFragment.this));
                    }
                });
                // The header sits before the medicines, so row click positions are offset by
                // getHeaderViewsCount; the onItemClick methods subtract it.
                listView.addHeaderView(mHeaderView);
            }

            public void removeHeaderAndFooterBeforeResetUI() {
                // Removing the header lets initWidget add it again without the list holding two
                // copies.
                listView.removeHeaderView(mHeaderView);
            }
        }

        /**
         * A Common list for medicine list that may have small difference when the event is editing event
         * instance and displaying event instance.
         * 
         */
        private class Unit_MedicineList extends Unit_ListView {
            public void initWidget(View view, int flag) {
                super.initWidget(view, flag);
            }

            public void initAdapter() {
                // The adapter reads mMedicineAuth.explain directly, so each refresh shows the
                // list's current contents; getItem and getItemId are not used for lookup.
                mAdapter = new MedicineAdapter();
            }

            public class MedicineAdapter extends BaseAdapter {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled rows keep their holder in the view tag, so findViewById only runs
                    // when a row is first inflated.
                    ViewHolder holder = null;
                    if (convertView == null) {
                        LayoutInflater inflater = getActionBarBaseActivity().getLayoutInflater();
                        convertView = inflater
                                .inflate(R.layout.listitem_singleline_text, null);
                        holder = new ViewHolder();

                        holder.title = (TextView) convertView.findViewById(R.id.title);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    // Here position counts only medicines, because the ListView's wrapping adapter
                    // handles the header rows itself.
                    Medicine med = mMedicineAuth.explain.get(position);
                    holder.title.setText(med.name);
                    return convertView;
                }

                @Override
                public int getCount() {
                    return mMedicineAuth.explain.size();
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                final class ViewHolder {
                    TextView title;
                }
            }
        }

        /**
         * Always two fixed rows: row 0 shows the start date from time1, row 1 the end date from
         * time2.
         */
        public class Unit_StartEndTimeList extends Unit_ListView {
            public void initWidget(View view, int flag) {
                super.initWidget(view, flag);
            }

            public void initAdapter() {
                mAdapter = new StartEndTimeAdapter();
            }

            public class StartEndTimeAdapter extends BaseAdapter {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHolder holder = null;
                    if (convertView == null) {
                        LayoutInflater inflater = getActionBarBaseActivity().getLayoutInflater();
                        convertView = inflater.inflate(R.layout.listitem_singleline,
                                null);
                        holder = new ViewHolder();

                        holder.title = (TextView) convertView.findViewById(R.id.title);
                        holder.detail = (TextView) convertView.findViewById(R.id.detail);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    switch (position) {
                        case 0:
                            holder.title.setText(R.string.event_medicine_authorization_date_start);
                            holder.detail.setText(formatDateString(mMedicineAuth.time1));
                            break;
                        case 1:
                            holder.title.setText(R.string.event_medicine_authorization_date_end);
                            holder.detail.setText(formatDateString(mMedicineAuth.time2));
                            break;
                        default:
                            break;
                    }
                    return convertView;
                }

                private String formatDateString(GregorianCalendar calendar) {
                    // Medium date style in the default locale; only the date is shown, and the
                    // time of day in the calendar is ignored.
                    DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    Date d = calendar.getTime();
                    String s = f.format(d);
                    return s;
                }

                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                final class ViewHolder {
                    TextView title;
                    TextView detail;
                }
            }
        }
    }

    /**
     * UI module for Editable Guardian model. Include all functions in base Guardian UI module, and
     * further more functions of creation and editing of medicine list and medicine content.
     * 
     */
    public abstract class UIEditableAggregate extends UIBaseAggregate {
        public class Unit_MedicineList extends UIBaseAggregate.Unit_MedicineListAbs {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the header are ignored; with one header, tapping position 3 opens
                // explain index 2 in edit mode 0.
                int headerViewCount = listView.getHeaderViewsCount();
                if (position < headerViewCount) {
                    return;
                }
                Medicine medicine = mMedicineAuth.explain.get(position - headerViewCount);
                MedicineEditFragment f = MedicineEditFragment.newInstance(
                        medicine.encodeToString(), 0,
                        MedicineAuthorizationFragment.this);
                pushZFragment(f);
            }
        }

        public class Unit_StartEndTimeList extends UIBaseAggregate.Unit_StartEndTimeList implements
                AdapterView.OnItemClickListener, DatePicker.OnDateChangedListener {
            /**
             * Row that opened the date dialog. It stays -1 until a row is tapped, and in that
             * state onDateChanged changes neither date.
             */
            int currentClickIndex = -1;

            public void initWidget(View view, int flag) {
                super.initWidget(view, flag);

                listView.setOnItemClickListener(this);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Recorded before the dialog opens, so onDateChanged knows which of the two dates
                // to change.
                currentClickIndex = position;
                switch (position) {
                    case 0:
                        chooseDate(mMedicineAuth.time1);
                        break;
                    case 1:
                        chooseDate(mMedicineAuth.time2);
                        break;
                    default:
                        break;
                }
            }

            private void chooseDate(GregorianCalendar time) {
                ChoiceDateDialog choiceDateDialog = ChoiceDateDialog.newInstance(time);
                choiceDateDialog.setOnDateChangeListener(this);
                choiceDateDialog.show(getActivity().getSupportFragmentManager(), "datePicker");
            }

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Date changes that arrive during a reset are not written to the model.
                if (mReseting) {
                    return;
                }
                switch (currentClickIndex) {
                    case 0:
                        // Only the year, month and day are replaced, so the time of day is kept;
                        // monthOfYear is zero-based, as GregorianCalendar.MONTH expects.
                        mMedicineAuth.time1.set(GregorianCalendar.YEAR, year);
                        mMedicineAuth.time1.set(GregorianCalendar.MONTH, monthOfYear);
                        mMedicineAuth.time1.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
                        break;
                    case 1:
                        mMedicineAuth.time2.set(GregorianCalendar.YEAR, year);
                        mMedicineAuth.time2.set(GregorianCalendar.MONTH, monthOfYear);
                        mMedicineAuth.time2.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
                        break;
                    default:
                        break;
                }
                // Redraws both date rows, then lets the fragment react to the changed model.
                mAdapter.notifyDataSetChanged();
                updateRelationShip();
            }
        }
    }

    /**
     * UI module for ReadOnly Guardian Model. Include all functions (except for editing functions)
     * in base Ui module. Further more functions of displaying medicine list and medicine content.
     * 
     */
    public abstract class UIReadOnlyAggregate extends UIBaseAggregate {
        public class Unit_MedicineList extends UIBaseAggregate.Unit_MedicineListAbs {
            public void initWidget(View view, int flag) {
                super.initWidget(view, flag);

                // Read-only mode hides both the header add button and the empty-view add button.
                mHeaderBtnAdd.setVisibility(View.GONE);
                mBtnAdd.setVisibility(View.GONE);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int headerViewCount = listView.getHeaderViewsCount();
                if (position < headerViewCount) {
                    return;
                }
                // Same header offset as the editable list, but the medicine opens with mode 2
                // instead of 0.
                Medicine medicine = mMedicineAuth.explain.get(position - headerViewCount);
                MedicineEditFragment f = MedicineEditFragment.newInstance(
                        medicine.encodeToString(), 2,
                        MedicineAuthorizationFragment.this);
                pushZFragment(f);
            }
        }

        public class Unit_StartEndTimeList extends UIBaseAggregate.Unit_StartEndTimeList {
            public void initWidget(View view, int flag) {
                super.initWidget(view, flag);

                // This subclass sets no item listener, so tapping a date row never opens the date
                // dialog.
                listView.setClickable(false);
            }
        }
    }
}
