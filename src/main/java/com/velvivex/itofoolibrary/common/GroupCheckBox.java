/*
 * Extends CheckBox with an integer group number, read from the group attribute of the
 * GroupCheckBox styleable and 0 when absent. MultCheckBoxiGroup buckets its children by this
 * number, so that checking a box clears the boxes of other groups.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.velvivex.itofoolibrary.R;

public class GroupCheckBox extends CheckBox {

    private int group;

    public GroupCheckBox(Context context) {
        super(context);
        this.init(context, null);
    }

    public GroupCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GroupCheckBox);
        int defaultValue = 0;
        group = a.getInt(R.styleable.GroupCheckBox_group, defaultValue);
        // The TypedArray must not be used after recycling.
        a.recycle();
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }
}
