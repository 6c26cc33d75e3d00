/*
 * Static helpers for Android views: sizing a ListView to the height of its first rows, checking
 * whether a list is scrolled to its end, cutting a TextView to one line with dots after layout,
 * and converting between dp and px with the display density. The methods keep no state. The text
 * helper hands its work to a one-shot layout listener that runs after the next layout pass.
 */
package com.velvivex.itofoolibrary.util;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class WidgetUtility {
    /**
     * Measures up to limit rows with unspecified constraints and sets the list's layout height to
     * their sum plus the dividers. A limit of zero or less, or an empty adapter, gives a height of
     * 0.
     */
    @SuppressWarnings("deprecation")
    public static void setListViewHeightBasedOnChildren(ListView listView, int limit) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        final int cnt = listAdapter.getCount();
        for (int i = 0; i < limit && i < cnt; i++) {
            // Passing null as the recycled view asks the adapter for a new row each time, so no
            // on-screen child is reused for measuring.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: three rows of 40px with a 2px divider give 120 + 2*2 =
        // 124. An empty adapter gives a factor of zero, so no divider height is added.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, Math.min(limit, cnt) - 1));
        listView.setLayoutParams(params);
    }

    public static boolean isListViewLastItemVisible(ListView listView) {
        boolean ret = false;
        final ListAdapter adapter = listView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            ret = true;
        } else {
            final int lastItemPosition = listView.getCount() - 1;
            final int lastVisiblePosition = listView.getLastVisiblePosition();
            Log.d("WidgetUtility", "isLastItemVisible. Last Item Position: "
                    + lastItemPosition + " Last Visible Pos: " + lastVisiblePosition);

            // treat the list as scrolled to the end once the second-to-last item is visible
            if (lastVisiblePosition >= lastItemPosition - 1) {
                // Children are indexed from the first visible row: with rows 5 to 9 visible, row 9
                // is child 4. A null child leaves the result false.
                final int childIndex = lastVisiblePosition - listView.getFirstVisiblePosition();
                final View lastVisibleChild = listView.getChildAt(childIndex);
                if (lastVisibleChild != null) {
                    ret = lastVisibleChild.getTop() <= listView.getBottom();
                }
            }
        }
        return ret;
    }

    /**
     * Sets the full text at once; the listener can only cut it after layout, when the line count
     * is known.
     */
    public static void handleTextView(TextView tv, String text) {
        tv.setText(text);
        tv.getViewTreeObserver().addOnGlobalLayoutListener(
                new MyOnGlobalLayoutListener(tv, text));
    }

    static class MyOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private TextView textView;
        private String textValue;

        MyOnGlobalLayoutListener(TextView textView, String textValue) {
            this.textView = textView;
            this.textValue = textValue;
        }

        @Override
        public void onGlobalLayout() {
            // Removing the listener first makes it run once, so the setText below does not trigger
            // another cut on the next layout.
            textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            int lineCount = textView.getLineCount();
            if (lineCount > 1) {
                // getLineEnd(0) is the offset just after the first line, so a first line ending at
                // 20 keeps 17 characters.
                int lineEnd = textView.getLayout().getLineEnd(0);
                // Keeps the first line minus three characters and appends three dots. A first line
                // shorter than three characters keeps no characters before the dots.
                String subStr = textValue.subSequence(0, Math.max(0, lineEnd - 3)) + "...";
                textView.setText(subStr);
            }
        }
    }

    /**
     * 转换dp 转 px
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative results to the nearest value: 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 转换px 转 dp
     */
    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 5px at density 1.5 gives 3.33 + 0.5, which truncates to 3dp.
        return (int) (pxValue / scale + 0.5f);
    }

}
