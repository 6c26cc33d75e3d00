package com.velvivex.itofoolibrary.summaryui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velvivex.itofoolibrary.util.WidgetUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Temperature readings of one week as a line: x is the time since Monday 00:00 (seven day columns),
 * y the temperature from 35 to 42 ℃, with a dashed line at 37.5 ℃.
 */
public class WeekTemperatureGraph extends View {

    /**
     * One reading: seconds since the Monday that starts the week, and the temperature in ℃.
     */
    public static class TemperatureData {
        public long seconds;
        public double temp;
    }

    /**
     * 604800 seconds, which is the full width of the x axis.
     */
    private static final long WEEK_SECONDS = 7L * 24 * 60 * 60;
    private static final double TEMP_MIN = 35;
    private static final double TEMP_MAX = 42;
    private static final double TEMP_FEVER = 37.5;

    private final ArrayList<TemperatureData> mPoints = new ArrayList<TemperatureData>();
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFeverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WeekTemperatureGraph(Context context) {
        super(context);
        init();
    }

    public WeekTemperatureGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mGridPaint.setColor(Color.LTGRAY);
        mFeverPaint.setColor(Color.RED);
        mFeverPaint.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
        mLinePaint.setColor(Color.rgb(0xf0, 0x8c, 0x28));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(WidgetUtility.dp2px(getContext(), 2));
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setTextSize(WidgetUtility.dp2px(getContext(), 10));
    }

    public void setTemperaturePoints(ArrayList<TemperatureData> points) {
        mPoints.clear();
        // The points are copied, so later changes to the caller's list show only after another
        // call. Passing null throws.
        mPoints.addAll(points);
        // Sorted by time so the path runs left to right. The sort is stable, so readings with
        // equal seconds keep their given order.
        Collections.sort(mPoints, new Comparator<TemperatureData>() {
            @Override
            public int compare(TemperatureData lhs, TemperatureData rhs) {
                return Long.compare(lhs.seconds, rhs.seconds);
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The labels are drawn from x 0 inside this 24 dp margin. The top margin of one text size
        // keeps the 42 label, which is drawn above its baseline, inside the view.
        float left = WidgetUtility.dp2px(getContext(), 24);
        float top = mTextPaint.getTextSize();
        float right = getWidth();
        float bottom = getHeight() - mTextPaint.getTextSize();

        // Day runs from 0 to 7, so eight lines bound the seven day columns.
        for (int day = 0; day <= 7; day++) {
            float x = left + (right - left) * day / 7;
            canvas.drawLine(x, top, x, bottom, mGridPaint);
        }
        // T runs from 35 to 42, one grid line and label per degree.
        for (int t = (int) TEMP_MIN; t <= TEMP_MAX; t++) {
            float y = yOf(t, top, bottom);
            canvas.drawLine(left, y, right, y, mGridPaint);
            canvas.drawText(String.valueOf(t), 0, y, mTextPaint);
        }
        float fever = yOf(TEMP_FEVER, top, bottom);
        canvas.drawLine(left, fever, right, fever, mFeverPaint);

        Path path = new Path();
        for (int i = 0; i < mPoints.size(); i++) {
            TemperatureData data = mPoints.get(i);
            // Seconds are clamped to 0..WEEK_SECONDS, so a reading outside the week sits on the
            // left or right edge. For example, 302400 s (3.5 days) lands halfway between left and
            // right.
            float x = left + (right - left) * Math.max(0, Math.min(WEEK_SECONDS, data.seconds)) / WEEK_SECONDS;
            float y = yOf(data.temp, top, bottom);
            // Only the first point starts the path. An empty list draws no dots and an empty path.
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            // The dot radius is 1.5 times the stroke width, so 3 dp.
            canvas.drawCircle(x, y, mLinePaint.getStrokeWidth() * 1.5f, mLinePaint);
        }
        canvas.drawPath(path, mLinePaint);
    }

    /**
     * The temperature is clamped to 35..42, and a higher temperature gives a smaller y. For
     * example, 38.5 is (38.5 - 35) / 7 = 0.5 of the range, so it lands midway between top and
     * bottom.
     */
    private static float yOf(double temp, float top, float bottom) {
        double t = Math.max(TEMP_MIN, Math.min(TEMP_MAX, temp));
        return (float) (bottom - (bottom - top) * (t - TEMP_MIN) / (TEMP_MAX - TEMP_MIN));
    }
}
