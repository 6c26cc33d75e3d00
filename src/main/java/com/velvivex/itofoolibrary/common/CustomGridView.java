/*
 * GridView that measures as tall as its content, so every row is laid out instead of scrolling
 * inside the grid.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomGridView extends GridView {
    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public CustomGridView(Context context) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // largest possible size so the grid expands to show all its rows
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                                                     MeasureSpec.AT_MOST);

        // Shifting by 2 keeps the size within the 30 bits a MeasureSpec holds for size, since the
        // top two bits carry the mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
