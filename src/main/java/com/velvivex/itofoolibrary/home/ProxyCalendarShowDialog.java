package com.velvivex.itofoolibrary.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.CustomViewDialog;
import com.velvivex.itofoolibrary.util.CalendarUtility;

import java.util.GregorianCalendar;

public abstract class ProxyCalendarShowDialog {
    private final static String DLG_TAG = "dialog_calendar";

    protected final BaseFragment mFragment;

    public ProxyCalendarShowDialog(BaseFragment fragment) {
        mFragment = fragment;
    }

    public void showCalendar(GregorianCalendar date, CalendarView.OnDateSelectedListener listener) {
        CustomViewDialog dlg = CustomViewDialog.newInstance(getLayoutResource());
        dlg.setOnGetView(new CalendarGetView(date, listener, dlg));
        dlg.show(mFragment.getFragmentManager(), DLG_TAG);
    }

    protected int getLayoutResource() {
        return R.layout.dialog_show_calendar;
    }

    protected class CalendarGetView implements CustomViewDialog.OnGetView {

        protected final GregorianCalendar _date;
        protected final CalendarView.OnDateSelectedListener _listener;
        protected final CustomViewDialog _dlg;

        public CalendarGetView(GregorianCalendar date, CalendarView.OnDateSelectedListener listener, CustomViewDialog dlg) {
            _date = date;
            _listener = listener;
            _dlg = dlg;
        }

        @Override
        public void onGetView(View rootView) {
            final CalendarView calendarView = rootView.findViewById(R.id.calendarView);
            final TextView tv_calendar = rootView.findViewById(R.id.tv_calendar);
            final ImageView img_preview = rootView.findViewById(R.id.img_preview);
            final ImageView img_netx = rootView.findViewById(R.id.img_next);

            img_preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calendarView.scrollToPre();
                }
            });
            img_netx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calendarView.scrollToNext();
                }
            });

            calendarView.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {
                @Override
                public void onDateSelected(Calendar calendar, boolean isClick) {
                    tv_calendar.setText(CalendarUtility.getYearMonth(mFragment.getContext(), calendar.getYear(), calendar.getMonth()));
                    _listener.onDateSelected(calendar, isClick);
                    if (isClick) {
                        _dlg.dismiss();
                    }
                }
            });

            calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
                @Override
                public void onMonthChange(int year, int month) {
                    tv_calendar.setText(CalendarUtility.getYearMonth(mFragment.getContext(), year, month));
                    queryMonthThing(calendarView, year, month);
                }
            });

            onViewCreated(_date, calendarView);
        }
    }

    protected void onViewCreated(GregorianCalendar date, final CalendarView calendarView) {
        if (date != null) {
            final int year = date.get(GregorianCalendar.YEAR);
            final int month = date.get(GregorianCalendar.MONTH) + 1;
            final int day = date.get(GregorianCalendar.DAY_OF_MONTH);
            calendarView.post(new Runnable() {
                @Override
                public void run() {
                    calendarView.scrollToCalendar(year, month, day);
                }
            });
            queryMonthThing(calendarView, year, month);
        } else {
            queryMonthThing(calendarView, calendarView.getCurYear(), calendarView.getCurMonth());
        }
    }

    protected abstract void queryMonthThing(final CalendarView calendarView, final int year, final int month);
}
