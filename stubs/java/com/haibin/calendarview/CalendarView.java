/*
 * Stand-in for com.haibin.calendarview.CalendarView of the haibin CalendarView library (not served
 * by any registry): a small month calendar drawn on a canvas. It shows one month (weeks starting
 * on Sunday), marks the "scheme" days, selects a day on tap, and changes month by
 * scrollToPre/scrollToNext/scrollToCalendar. Only the members the app calls are here.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library's CalendarView, which is a FrameLayout paging month views in a ViewPager,
 * this stub is one View that draws a single month itself. Swiping therefore does not change month
 * here; only scrollToPre, scrollToNext and scrollToCalendar do.
 */
public class CalendarView extends View {

    public interface OnDateSelectedListener {
        /**
         * isClick is true when the user tapped the day, false when the view selected it itself
         * (month change, scrollToCalendar).
         */
        void onDateSelected(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        /** month is 1 to 12. */
        void onMonthChange(int year, int month);
    }

    private static final int ROWS = 6;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSchemePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Map<String, Calendar> mSchemeDates = new HashMap<>();
    private OnDateSelectedListener mDateSelectedListener;
    private OnMonthChangeListener mMonthChangeListener;

    private int mYear;
    /** 1 to 12. */
    private int mMonth;
    private Calendar mSelected;

    public CalendarView(Context context) {
        this(context, null);
    }

    /**
     * attrs reaches only View here. This stub reads none of the library's own CalendarView XML
     * attributes (colours, text sizes, week start and the like), so the fixed colours and text
     * size below apply whatever the layout sets.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * density);
        mSchemePaint.setColor(0xFFFF8A00);
        mSelectedPaint.setColor(0xFF4CAF50);

        GregorianCalendar today = new GregorianCalendar();
        mYear = today.get(GregorianCalendar.YEAR);
        mMonth = today.get(GregorianCalendar.MONTH) + 1;
        mSelected = create(mYear, mMonth, today.get(GregorianCalendar.DAY_OF_MONTH));
    }

    private static Calendar create(int year, int month, int day) {
        Calendar c = new Calendar();
        c.setYear(year);
        c.setMonth(month);
        c.setDay(day);
        return c;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mDateSelectedListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    /** Today's year. */
    public int getCurYear() {
        return new GregorianCalendar().get(GregorianCalendar.YEAR);
    }

    /** Today's month, 1 to 12. */
    public int getCurMonth() {
        return new GregorianCalendar().get(GregorianCalendar.MONTH) + 1;
    }

    /** Marks the given days; the keys are the days' toString(). */
    public void setSchemeDate(Map<String, Calendar> dates) {
        mSchemeDates.clear();
        if (dates != null) {
            mSchemeDates.putAll(dates);
        }
        invalidate();
    }

    public void clearSchemeDate() {
        mSchemeDates.clear();
        invalidate();
    }

    public void removeSchemeDate(Calendar calendar) {
        if (calendar != null) {
            mSchemeDates.remove(calendar.toString());
            invalidate();
        }
    }

    public void scrollToPre() {
        showMonth(mMonth == 1 ? mYear - 1 : mYear, mMonth == 1 ? 12 : mMonth - 1, 1);
    }

    public void scrollToNext() {
        showMonth(mMonth == 12 ? mYear + 1 : mYear, mMonth == 12 ? 1 : mMonth + 1, 1);
    }

    /** month is 1 to 12. */
    public void scrollToCalendar(int year, int month, int day) {
        showMonth(year, month, day);
    }

    private void showMonth(int year, int month, int day) {
        boolean changed = year != mYear || month != mMonth;
        mYear = year;
        mMonth = month;
        mSelected = create(year, month, Math.min(day, daysInMonth()));
        invalidate();
        if (changed && mMonthChangeListener != null) {
            mMonthChangeListener.onMonthChange(year, month);
        }
        if (mDateSelectedListener != null) {
            mDateSelectedListener.onDateSelected(mSelected, false);
        }
    }

    private int daysInMonth() {
        return new GregorianCalendar(mYear, mMonth - 1, 1).getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
    }

    /** Column (0 = Sunday) of the first day of the shown month. */
    private int firstColumn() {
        return new GregorianCalendar(mYear, mMonth - 1, 1).get(GregorianCalendar.DAY_OF_WEEK) - GregorianCalendar.SUNDAY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = width / 7;
        int height = resolveSize(cell * (ROWS + 1) * 3 / 4, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float cellWidth() {
        return getWidth() / 7f;
    }

    private float cellHeight() {
        return getHeight() / (float) (ROWS + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cw = cellWidth();
        float ch = cellHeight();
        float textOffset = (mTextPaint.descent() + mTextPaint.ascent()) / 2;

        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        mTextPaint.setColor(Color.GRAY);
        for (int col = 0; col < 7; col++) {
            canvas.drawText(weekdays[GregorianCalendar.SUNDAY + col], cw * col + cw / 2, ch / 2 - textOffset, mTextPaint);
        }

        int first = firstColumn();
        int days = daysInMonth();
        float radius = Math.min(cw, ch) * 0.4f;
        for (int day = 1; day <= days; day++) {
            int index = first + day - 1;
            float cx = cw * (index % 7) + cw / 2;
            float cy = ch * (index / 7 + 1) + ch / 2;
            Calendar date = create(mYear, mMonth, day);
            boolean selected = date.equals(mSelected);
            if (selected) {
                canvas.drawCircle(cx, cy, radius, mSelectedPaint);
            }
            if (mSchemeDates.containsKey(date.toString())) {
                canvas.drawCircle(cx, cy + radius * 0.75f, radius * 0.15f, mSchemePaint);
            }
            mTextPaint.setColor(selected ? Color.WHITE : Color.BLACK);
            canvas.drawText(String.valueOf(day), cx, cy - textOffset, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        int col = (int) (event.getX() / cellWidth());
        int row = (int) (event.getY() / cellHeight()) - 1;
        int day = row * 7 + col - firstColumn() + 1;
        if (row >= 0 && col >= 0 && col < 7 && day >= 1 && day <= daysInMonth()) {
            mSelected = create(mYear, mMonth, day);
            invalidate();
            if (mDateSelectedListener != null) {
                mDateSelectedListener.onDateSelected(mSelected, true);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
