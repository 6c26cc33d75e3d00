/*
 * Wraps AdapterView item clicks and drops any click that arrives within 500 ms of the previously
 * accepted one.
 */
package com.velvivex.itofoolibrary.common;

import android.view.View;
import android.widget.AdapterView;

import java.util.Date;

public abstract class OnItemSingleClickListener implements AdapterView.OnItemClickListener {

    private final long clickDuration;
    private Date mFirstClickDateTime = null;

    public OnItemSingleClickListener() {
        clickDuration = 500;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Date now = new Date();
        if (mFirstClickDateTime != null && now.getTime() - mFirstClickDateTime.getTime() <= clickDuration) {
            return;
        }
        onItemSingleClick(parent, view, position, id);
        // The time is taken after the callback returns, so the 500 ms window starts when the
        // handler finishes, not when the click arrived.
        mFirstClickDateTime = new Date();
    }

    public abstract void onItemSingleClick(AdapterView<?> parent, View view, int position, long id);
}
