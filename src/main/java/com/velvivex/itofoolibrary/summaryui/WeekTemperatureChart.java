package com.velvivex.itofoolibrary.summaryui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velvivex.itofoolibrary.util.WidgetUtility;

import java.util.ArrayList;

/**
 * Box of the week summary that holds the temperature graph at a fixed height.
 */
public class WeekTemperatureChart extends FrameLayout {

    private WeekTemperatureGraph mGraph;

    public WeekTemperatureChart(Context context) {
        super(context);
        init();
    }

    public WeekTemperatureChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeekTemperatureChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mGraph = new WeekTemperatureGraph(getContext());
        // The graph always gets 180 dp of height, converted to pixels, whatever height the chart
        // is given; its width follows the chart's.
        addView(mGraph, new LayoutParams(LayoutParams.MATCH_PARENT, WidgetUtility.dp2px(getContext(), 180)));
    }

    /**
     * The graph copies and sorts the list itself, so the caller's list is never reordered.
     */
    public void setTemperaturePoints(ArrayList<WeekTemperatureGraph.TemperatureData> points) {
        mGraph.setTemperaturePoints(points);
    }
}
