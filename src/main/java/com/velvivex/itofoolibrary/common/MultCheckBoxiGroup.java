/*
 * Groups the direct CheckBox children of a LinearLayout by group number (GroupCheckBox.getGroup(),
 * or 0 for a plain CheckBox). Boxes within one group can be checked together, and checking any box
 * unchecks every box of the other groups. onFinishInflate builds the group map once and gives each
 * box a listener that forwards changes to the registered OnCheckedChangeListener and calls
 * setCheckBox. setCheckBox keeps checkedList in step and swaps the box's background and text
 * colour. Only children present when XML inflation finishes get a listener.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.velvivex.itofoolibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultCheckBoxiGroup extends LinearLayout {

    /**
     * Boxes currently checked, in the order they became checked; setCheckBox keeps out duplicates.
     */
    private List<CheckBox> checkedList = new ArrayList<CheckBox>();
    /**
     * Group number to its boxes, in child order.
     */
    private HashMap<Integer, List<CheckBox>> map = new HashMap<Integer, List<CheckBox>>();

    /**
     * Checked boxes take mTextBackgroundColor as text colour and unchecked ones
     * mTextForegroundColor.
     */
    private int mTextBackgroundColor;
    private int mTextForegroundColor;

    /**
     * The same Drawable instance is set as background on every box in that state.
     */
    private Drawable mBtnCheckedBackground;
    private Drawable mBtnUncheckedBackground;

    public MultCheckBoxiGroup(Context context) {
        super(context);
        this.init(context, null);
    }

    public MultCheckBoxiGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultCheckBoxiGroup);
        mTextBackgroundColor = a.getColor(R.styleable.MultCheckBoxiGroup_textBgolor,
                getResources().getColor(R.color.segment_background));
        mTextForegroundColor = a.getColor(R.styleable.MultCheckBoxiGroup_textFgColor,
                getResources().getColor(R.color.segment_foreground));
        mBtnCheckedBackground = a.getDrawable(R.styleable.MultCheckBoxiGroup_CheckedBackground);
        if(mBtnCheckedBackground == null) {
            mBtnCheckedBackground = getResources().getDrawable(R.drawable.segment_btn_bg_checked);
        }
        mBtnUncheckedBackground = a.getDrawable(R.styleable.MultCheckBoxiGroup_UncheckedBackground);
        if(mBtnUncheckedBackground == null) {
            mBtnUncheckedBackground = getResources().getDrawable(R.drawable.segment_btn_bg_unchecked);
        }
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Keeps listeners from being attached twice; the styling loop below still runs each time.
        if(map.isEmpty()) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof CheckBox) {
                    final int key;
                    if (getChildAt(i) instanceof GroupCheckBox) {
                        key = ((GroupCheckBox) getChildAt(i)).getGroup();
                    } else {
                        key = 0;
                    }
                    List<CheckBox> list = map.get(key);
                    if (list == null) {
                        list = new ArrayList<>();
                        map.put(key, list);
                    }

                    // Child index in the layout, counting children that are not check boxes.
                    final int position = i;
                    final CheckBox box = (CheckBox) getChildAt(i);
                    list.add(box);

                    box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            CheckBox btn = (CheckBox) buttonView;
                            // keep at least one box checked
                            if (!isChecked && checkedList.size() == 1 && checkedList.get(0).equals(btn)) {
                                // Re-checking fires this listener again with isChecked true, so
                                // the client is told the box is checked and never sees the
                                // uncheck; with only A checked, tapping A yields one call (A,
                                // true).
                                btn.setChecked(true);
                                return;
                            }
                            // Runs before styling and before other groups are cleared, so
                            // getCheckedList inside the callback still shows the previous state.
                            if (mOnCheckedChangeListener != null) {
                                mOnCheckedChangeListener.onCheckedChanged(btn, position, isChecked, key);
                            }
                            // Must run before the loop below: it adds the new box to checkedList,
                            // so a lone checked box in another group finds two entries and is
                            // allowed to uncheck.
                            setCheckBox(btn);
                            if (isChecked) {
                                // uncheck the boxes of the other groups
                                for (int k : map.keySet()) {
                                    if (k != key) {
                                        for (CheckBox b : map.get(k)) {
                                            // Only boxes that were checked fire their own
                                            // listener, which reports (b, false) and removes them
                                            // from checkedList.
                                            b.setChecked(false);
                                            setCheckBox(b);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
        // Applies initial styles and seeds checkedList from the checked state given in XML.
        for(int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CheckBox) {
                setCheckBox((CheckBox) getChildAt(i));
            }
        }
    }

    private void setCheckBox(CheckBox btn) {
        if (btn.isChecked()) {
            if (!checkedList.contains(btn)) {
                checkedList.add(btn);
            }
            btn.setBackground(mBtnCheckedBackground);
            btn.setTextColor(mTextBackgroundColor);
        } else {
            checkedList.remove(btn);
            btn.setBackground(mBtnUncheckedBackground);
            btn.setTextColor(mTextForegroundColor);
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes affect the keep-one-checked rule.
     */
    public List<CheckBox> getCheckedList() {
        return checkedList;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Reaches direct children only.
        for(int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    public interface OnCheckedChangeListener {
        /**
         * position is the child index and group the box's group number.
         */
        void onCheckedChanged(CheckBox button, int position, boolean checked, int group);
    }

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListener = onCheckedChangeListener;
    }

}
