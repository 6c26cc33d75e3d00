package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.SegmentControl;
import com.velvivex.guardiancare.common.ZDialogFragment;
import com.velvivex.guardiancare.regular.BabyEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventModelTemplate extends EventBaseFragment {
    
    public abstract static class EventData {
        EventData() {}
        
        EventData(BabyEvent.EventInformation info) {
            this();
            parse(info);
        }
        
        protected void parse(BabyEvent.EventInformation info) {
            JSONObject object = info._event;
        }        
    }
    
    /**
     * Per-event UI state holder. resetUI drives it in a fixed order: parse, initWidget, flush,
     * updateRelationShip.
     */
    public abstract class UIData {
        UIData() {}
        
        /**
         * True only while resetUI is pushing data into the widgets. Widget listeners fire during
         * flush, so handlers can read this flag to tell those calls from user edits.
         */
        boolean mReseting;
        
        void parse(BabyEvent.EventInformation info) {
            
        }
        
        abstract void initWidget(View root);
        
        abstract void flush();
        
        abstract void updateRelationShip();
        
        /**
         * Replaces info._event with a new object holding only "type". Overrides add their own
         * fields after calling this, or those fields are lost.
         */
        void writeTo(BabyEvent.EventInformation info) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("type", mEventType.getEvent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            info._event = obj;
        }
        
        void lock() {
            mReseting = true;
        }
        
        void unlock() {
            mReseting = false;
        }
    }
    
    public abstract class Unit_TextDialog {
        String strText;
        
        abstract void modifyText(String text);
        
        void showDialog() {
            // The dialog is titled with mTitleId and prefilled with the current strText; only the
            // positive button reaches modifyText.
            ZDialogFragment.ZEditTextDialogFragment dlg = ZDialogFragment.ZEditTextDialogFragment.newInstance(mTitleId, strText);
            dlg.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {

                @Override
                public void doPositiveClick(String text) {
                    modifyText(text);  
                }

                @Override
                public void doNegativeClick() {
                    
                }
                
            });
            // The dialog's buttons deliver the result, so showDialog returns before the user
            // answers.
            dlg.show(getFragmentManager(), "Unit_TextDialog");
        }

        abstract void initDataFromInformation();
    }
    
    UIData mCurrentData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        
        return root;
    }
    
    public abstract class Unit_ListView {
        BaseAdapter mAdapter;
        ListView listView;
        
        /**
         * initAdapter runs inside the superclass constructor, before any subclass field
         * initializers. An implementation must not rely on its own subclass fields having been set
         * yet.
         */
        Unit_ListView() {
            initAdapter();
        }
        
        abstract void initAdapter();
        
        void initDataFromInformation() {
            
        }
        
        void initWidget(View root, int id) {
            listView = (ListView) root.findViewById(id);
        }
        
        /**
         * Needs initAdapter to have produced mAdapter and initWidget to have bound listView, or
         * this throws.
         */
        void flush() {
            assert(mAdapter != null);
            listView.setAdapter(mAdapter);
        }
        
        void notifyChanged() {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Items are identified by their text, so two equal strings in arrList share one checked state.
     * arrChecked holds each text at most once.
     */
    public abstract class Unit_MultiCheckedListView extends Unit_ListView {
        ArrayList<String> arrChecked = new ArrayList<String>();
        ArrayList<String> arrList = new ArrayList<String>();
        
        @Override
        void initAdapter() {
            mAdapter = new MultiCheckedAdapter();
        }
        
        public class MultiCheckedAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return arrList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_checked, null);
                    holder = new ViewHolder();
                    holder.checkedTextView = (CheckedTextView) convertView;
                    holder.checkedTextView.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            CheckedTextView tv = (CheckedTextView)v;
                            // Toggles the row and keeps arrChecked in step with it. The contains
                            // checks keep duplicates out on add and keep remove harmless when the
                            // text is absent.
                            if (tv.isChecked()) {
                                tv.setChecked(false);
                                if (arrChecked.contains(tv.getText().toString())) {
                                    arrChecked.remove(tv.getText().toString());
                                }
                            } else {
                                tv.setChecked(true);
                                if (!arrChecked.contains(tv.getText().toString())) {
                                    arrChecked.add(tv.getText().toString());
                                }
                            }
                        }
                    });
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }
                
                holder.checkedTextView.setText(arrList.get(position));
                holder.checkedTextView.setChecked(arrChecked.contains(arrList.get(position)));
                
                return convertView;
            }
            
            final class ViewHolder {
                CheckedTextView checkedTextView;
            }
            
        }
    }
    
    public abstract class Unit_ListItemElse extends Unit_TextDialog {

        /**
         * Builds a single row titled with event_title_else and showing strText, reusing
         * convertView when one is given.
         */
        View getView(View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_singleline, null);
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.detail = (TextView)convertView.findViewById(R.id.detail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            holder.title.setText(R.string.event_title_else);
            holder.detail.setText(strText);
            
            return convertView;
        }
        
        final class ViewHolder {
            TextView title;
            TextView detail;
        }
    }
    
    public abstract class Unit_EditText {
        EditText editText;
        String textContent;
        
        void initWidget(View root, int id) {
            editText = (EditText) root.findViewById(id);
            // onTextChanged also fires for programmatic setText, so flush passes textContent back
            // through modifyText.
            editText.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    modifyText(s.toString());
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {}
                
                @Override
                public void afterTextChanged(Editable s) {}
            });
        }
        
        void flush() {
            editText.setText(textContent);
        }
        
        abstract void modifyText(String text);
        
        abstract void initDataFromInformation();
    }
    
    public abstract class Unit_ChoiceDateView implements DatePicker.OnDateChangedListener {
        GregorianCalendar dateTime = new GregorianCalendar();
        ChoiceDateView choiceDateView;
        
        /**
         * Takes the date from mEventDate, while initDateFromInformation takes it from the stored
         * event. Call one of them before flush.
         */
        void initDateFromEventDate() {
            dateTime = BabyEvent.getIntDate(mEventDate, true);
        }
        
        void initDateFromInformation() {
            assert(mEventInfo != null && mEventInfo._time != null);
            dateTime = mEventInfo.getEventDate();
        }
        
        void initWidget(View root, int id) {
            choiceDateView = (ChoiceDateView)root.findViewById(id);
            choiceDateView.getImageButton().setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ChoiceDateDialog dlg = ChoiceDateDialog.newInstance(choiceDateView.getCalendar());
                    dlg.setOnDateChangeListener(Unit_ChoiceDateView.this);
                    dlg.show(getActivity().getSupportFragmentManager(), "datePicker");
                }
            });
        }
        
        void flush() {
            choiceDateView.setDate(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH));
        }
        
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // The view is updated before modifyDateTime, so getCalendar returns the newly picked
            // date.
            choiceDateView.setDate(year, monthOfYear, dayOfMonth);
            modifyDateTime(choiceDateView.getCalendar());
        }
        
        abstract void modifyDateTime(GregorianCalendar date);
    }
    
    public abstract class Unit_TimePicker {
        GregorianCalendar time = new GregorianCalendar();
        
        TimePicker picker;
        
        Unit_TimePicker() {}
        
        void initTimeFromInformation() {
            assert(mEventInfo != null && mEventInfo._time != null);
            // A clone, so later setTime calls do not change mEventInfo._time.
            time = (GregorianCalendar) mEventInfo._time.clone();
        }
        
        void initWidget(View root, int id) {
            picker = (TimePicker)root.findViewById(id);
            picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    modifyTime(hourOfDay, minute);
                }
            });
        }
        
        /**
         * setCurrentHour and setCurrentMinute can each raise onTimeChanged, which calls
         * modifyTime.
         */
        void flush() {
            setTimeToPicker(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        }
        
        void setTimeToPicker(int hourOfDay, int minute) {
            picker.setCurrentHour(hourOfDay);
            picker.setCurrentMinute(minute);
        }
        
        void setTime(int hourOfDay, int minute) {
            time.set(Calendar.HOUR_OF_DAY, hourOfDay);
            time.set(Calendar.MINUTE, minute);
        }
        
        abstract void modifyTime(int hourOfDay, int minute);
    }
    
    public abstract class Unit_NumberTimePicker {
        GregorianCalendar dateTime = new GregorianCalendar();
        NumberTimePicker picker;
        
        Unit_NumberTimePicker() {}
        
        void initDateTimeFromEventDate() {
            dateTime = generateCalendarByEventDate(mEventDate);
        }
        
        void initDateTimeFromEventInformation() {
            assert(mEventInfo != null && mEventInfo._time != null);
            // A clone, so picker edits stored here do not change mEventInfo._time.
            dateTime = (GregorianCalendar) mEventInfo._time.clone();
        }
        
        void initDateTimeWithCalendar(GregorianCalendar c) {
            dateTime = (GregorianCalendar) c.clone();
        }
        
        void initWidget(View root, int id) {
            picker = (NumberTimePicker) root.findViewById(id);
            picker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberTimePicker picker, GregorianCalendar newVal) {
                    modifyDateTime(newVal);
                }
            });
        }
        
        void flush() {
            picker.setCalendar(dateTime);
        }
        
        abstract void modifyDateTime(GregorianCalendar date);
    }
    
    public abstract class Unit_Segment {
        int index = 0;
        SegmentControl segment;
        
        Unit_Segment() {}
        
        void initWidget(View root, int id) {
            segment = (SegmentControl)root.findViewById(id);
            segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Turns the checked radio id into a position before passing it to modifyIndex.
                    int i = getSegmentCheckedIdIndex(group, checkedId);
                    modifyIndex(i);
                }
            });
        }
        
        void flush() {
            segmentSelectItem(segment, index);
        }
        
        abstract void modifyIndex(int idx);
        abstract void initDataFromInformation();
    }
    
    public abstract class  Unit_NumberPicker {
        int index = 0;
        String[] displayVal;
        
        NumberPicker picker;
        
        Unit_NumberPicker() {}
        
        /**
         * displayVal must already be filled, normally by initDisplayedValues, before this runs.
         * The picker range is 0 to length-1; for example 3 values give indices 0 to 2.
         */
        void initWidget(View root, int id) {
            picker = (NumberPicker) root.findViewById(id);
            assert(displayVal != null && displayVal.length > 0);
            picker.setDisplayedValues(displayVal);
            picker.setMaxValue(displayVal.length-1);
            picker.setMinValue(0);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    modifyIndex(newVal);
                }
            });
        }
        
        /**
         * index must lie within 0 to displayVal.length-1.
         */
        void flush() {
            picker.setValue(index);
        }
        
        abstract void initDataFromInformation();
        
        abstract void modifyIndex(int val);
        
        abstract void initDisplayedValues();
    }
    
    public abstract class  Unit_MutableNumberPicker {
        int index = 0;
        NumberPicker picker;
        final ArrayList<String> mutableDisplayArray = new ArrayList<String>();
        
        Unit_MutableNumberPicker() {}
        
        /**
         * Returns null rather than an empty array when there are no values. NumberPicker treats
         * null as "no displayed values".
         */
        String[] getDisplayValues() {
            String[] ret = null;
            if (!mutableDisplayArray.isEmpty()) {
                ret = new String[mutableDisplayArray.size()];
                mutableDisplayArray.toArray(ret);
            }
            return ret;
        }
        
        void initWidget(View root, int id) {
            picker = (NumberPicker) root.findViewById(id);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    modifyIndex(newVal);
                }
            });
            applyNumberPickerEditTextStyle(picker);
        }
        
        void flush() {
            int oldCount = 0;
            String[] oldDisplayValues = picker.getDisplayedValues();
            if (oldDisplayValues != null) {
                oldCount = oldDisplayValues.length;
            }
            int newCount = mutableDisplayArray.size();
            // The displayed values must always cover the picker's range, so the order
            // of setDisplayedValues and setMaxValue depends on growing or shrinking.
            if (oldCount < newCount) {
                // The formatter is cleared because displayed values take over the rendering.
                picker.setFormatter(null);
                picker.setDisplayedValues(getDisplayValues());
                picker.setMaxValue(newCount-1);
                picker.setMinValue(0);
                picker.setValue(index);
            } else if (newCount > 0){
                picker.setFormatter(null);
                picker.setMaxValue(newCount-1);
                picker.setMinValue(0);
                picker.setDisplayedValues(getDisplayValues());
                picker.setValue(index);
            } else {
                picker.setFormatter(emptyFormatter);
                picker.setDisplayedValues(null);
                picker.setMaxValue(0);
                picker.setMinValue(0);
                picker.setValue(0);
            }
        }
        
        /**
         * Returns null when the list is empty or index is out of range, for example index 0 with
         * no values.
         */
        String getResult() {
            String ret = null;
            if (index >= 0 && index < mutableDisplayArray.size()) {
                ret = mutableDisplayArray.get(index);
            }
            return ret;
        }
        
        abstract void initDataFromInformation();
        
        abstract void modifyIndex(int val);
        
        abstract void initDisplayedValues();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
    }
    
    /**
     * Requires mCurrentData to be set and the view to exist. parse must run before flush because
     * flush copies the parsed values into the widgets. updateRelationShip runs last so it sees
     * widgets that already hold those values. lock and unlock bracket the whole sequence so
     * listener callbacks raised by flush see mReseting set.
     */
    protected void resetUI() {
        
        mCurrentData.lock();
        
        mCurrentData.parse(mEventInfo);
        mCurrentData.initWidget(getView());
        mCurrentData.flush();
        mCurrentData.updateRelationShip();
        
        mCurrentData.unlock();
    }
    
    @Override
    public BabyEvent.EventInformation getEventInformation() {
        BabyEvent.EventInformation info = super.getEventInformation();
        // The base information comes first, then the current data overwrites its _event with the
        // edited values.
        mCurrentData.writeTo(info);
        return info;
    }

}
