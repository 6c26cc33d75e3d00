package com.velvivex.itofoolibrary.growthrecord;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velvivex.itofoolibrary.storage.CoreDataGrowthHistory;
import com.velvivex.itofoolibrary.util.WidgetUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

/**
 * Growth curve of one measure (type 0 height, 1 weight, 2 head perimeter) over the baby's age: the
 * x axis is the age in months since birth, at least 0 to 36; the y axis covers the measured values
 * with some margin. Records without a value for the type are left out. Girls are drawn in pink,
 * boys in blue.
 */
public class GrowthGraphView extends View {

    private static final int MIN_MONTHS = 36;
    /**
     * Mean Gregorian month: 365.25 / 12 days.
     */
    private static final double DAYS_PER_MONTH = 30.4375;

    private int mType;
    private final ArrayList<double[]> mPoints = new ArrayList<double[]>(); // {months, value}

    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GrowthGraphView(Context context) {
        super(context);
        init();
    }

    public GrowthGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GrowthGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mAxisPaint.setColor(Color.LTGRAY);
        mAxisPaint.setStrokeWidth(1);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(WidgetUtility.dp2px(getContext(), 2));
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setTextSize(WidgetUtility.dp2px(getContext(), 10));
    }

    /**
     * @param type 0 height, 1 weight, 2 head perimeter
     * @param sex  1 girl, 0 boy
     */
    public void setGrowthType(int type, int sex) {
        mType = type;
        mLinePaint.setColor(sex == 1 ? Color.rgb(0xf0, 0x6e, 0xaa) : Color.rgb(0x3c, 0x8c, 0xdc));
        invalidate();
    }

    /**
     * birth may be null; the points are then placed by the first record's date.
     */
    public void setGrowthHistory(GregorianCalendar birth, ArrayList<CoreDataGrowthHistory> history) {
        mPoints.clear();
        // With no birth and no records the origin is never used.
        long origin = Long.MAX_VALUE;
        if (birth != null) {
            origin = birth.getTimeInMillis();
        } else {
            for (CoreDataGrowthHistory growth : history) {
                origin = Math.min(origin, growth._date.getTime());
            }
        }
        for (CoreDataGrowthHistory growth : history) {
            // mType is read here, so setGrowthType must come before this call. Any type other than
            // 0 or 1 reads the head perimeter.
            double value = mType == 0 ? growth._tall : mType == 1 ? growth._weight : growth._headPerimeter;
            // 0 or less means the measure was not taken in that record.
            if (value <= 0) {
                continue;
            }
            // Days divided by the mean month. For example, 365 days gives 11.99 months.
            double months = (growth._date.getTime() - origin) / (24.0 * 60 * 60 * 1000) / DAYS_PER_MONTH;
            // Records dated before the origin are placed at month 0.
            mPoints.add(new double[]{Math.max(0, months), value});
        }
        // Oldest first, so the line runs left to right.
        Collections.sort(mPoints, new Comparator<double[]>() {
            @Override
            public int compare(double[] lhs, double[] rhs) {
                return Double.compare(lhs[0], rhs[0]);
            }
        });
        invalidate();
    }

    /**
     * Redraws the graph from the data already set.
     */
    public void reset() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Without an exact height the graph is 300 dp high.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : WidgetUtility.dp2px(getContext(), 300);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = WidgetUtility.dp2px(getContext(), 28);
        // The wider left and bottom margins hold the value and month labels.
        float left = pad, top = pad / 2, right = getWidth() - pad / 2, bottom = getHeight() - pad;

        double maxMonths = MIN_MONTHS;
        double minValue = Double.MAX_VALUE, maxValue = -Double.MAX_VALUE;
        for (double[] p : mPoints) {
            // The axis grows in whole years. For example, a point at 40 months stretches it to 48.
            maxMonths = Math.max(maxMonths, Math.ceil(p[0] / 12) * 12);
            minValue = Math.min(minValue, p[1]);
            maxValue = Math.max(maxValue, p[1]);
        }
        if (mPoints.isEmpty()) {
            // With no data the axis still shows a typical range for the type.
            minValue = mType == 0 ? 40 : mType == 1 ? 2 : 30;
            maxValue = mType == 0 ? 110 : mType == 1 ? 20 : 55;
        }
        // Whole units with a margin of one step on each side.
        double step = Math.max(1, Math.ceil((maxValue - minValue) / 5));
        minValue = Math.floor(minValue / step) * step - step;
        maxValue = Math.ceil(maxValue / step) * step + step;
        // Measures are never negative, so the axis stops at 0.
        if (minValue < 0) {
            minValue = 0;
        }

        // Grid: a line for each year of age and each value step.
        for (int month = 0; month <= maxMonths; month += 12) {
            float x = (float) (left + (right - left) * month / maxMonths);
            canvas.drawLine(x, top, x, bottom, mAxisPaint);
            canvas.drawText(String.valueOf(month), x, bottom + mTextPaint.getTextSize() + 4, mTextPaint);
        }
        for (double v = minValue; v <= maxValue; v += step) {
            float y = (float) (bottom - (bottom - top) * (v - minValue) / (maxValue - minValue));
            canvas.drawLine(left, y, right, y, mAxisPaint);
            canvas.drawText(String.format("%.0f", v), 2, y, mTextPaint);
        }

        Path path = new Path();
        for (int i = 0; i < mPoints.size(); i++) {
            double[] p = mPoints.get(i);
            float x = (float) (left + (right - left) * p[0] / maxMonths);
            float y = (float) (bottom - (bottom - top) * (p[1] - minValue) / (maxValue - minValue));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            // Each record also gets a dot, 1.5 times the line width in radius.
            canvas.drawCircle(x, y, mLinePaint.getStrokeWidth() * 1.5f, mLinePaint);
        }
        canvas.drawPath(path, mLinePaint);
    }
}
