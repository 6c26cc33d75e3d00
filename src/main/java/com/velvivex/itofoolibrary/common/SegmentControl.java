/*
 * A horizontal RadioGroup styled as a segmented control, where each child RadioButton's background
 * and text colour change whenever the checked button changes. Colours and backgrounds come from
 * XML attributes, with resource defaults. The group installs its own internal listener on the
 * superclass, and setOnCheckedChangeListener only stores the caller's listener, which is called
 * after restyling. ID_Index arrays map button ids to positions and back.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velvivex.itofoolibrary.R;

public class SegmentControl extends RadioGroup {

	private Drawable mBtnCheckedBackground;
	private Drawable mBtnUncheckedBackground;
	private int mTextForegroundColor;
	private int mTextBackgroundColor;
	private RadioGroup.OnCheckedChangeListener mSegOnCheckedChangeListener;
	
	/**
	 * Pairs a view id with its position in the control.
	 */
	public static class ID_Index {
	    public final int id;
	    public final int index;

		public ID_Index(final int id, final int index) {
	        this.id = id;
	        this.index = index;
	    }
	}
	
	/**
	 * Linear search that returns the first match or -1 when absent; for example, with
	 * {(r1,0),(r2,1)} and r2 it returns 1. Index2ID does the reverse lookup.
	 */
	public static int ID2Index(final ID_Index tree[], int id) {
		for (int i = 0; i < tree.length; i++) {
			if (id == tree[i].id) {
				return tree[i].index;
			}
		}
		return -1;
	}
	
	public static int Index2ID(final ID_Index tree[], int index) {
		for (int i = 0; i < tree.length; i++) {
			if (index == tree[i].index) {
				return tree[i].id;
			}
		}
		return -1;
	}
	
	public SegmentControl(Context context) {
		super(context);
		init(context, null);
	}
	
	public SegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	/**
	 * When built from code, attrs is null and every value falls back to its resource default; the
	 * TypedArray is recycled once all values are read.
	 */
	private void init(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SegmentControl);
		mTextBackgroundColor = ta.getColor(R.styleable.SegmentControl_textBackgroundColor, getResources().getColor(R.color.segment_background));
		mTextForegroundColor = ta.getColor(R.styleable.SegmentControl_textForegroundColor, getResources().getColor(R.color.segment_foreground));
		mBtnCheckedBackground = ta.getDrawable(R.styleable.SegmentControl_buttonCheckedBackground);
		if (mBtnCheckedBackground == null) {
			mBtnCheckedBackground = getResources().getDrawable(R.drawable.segment_btn_bg_checked);
		}
		mBtnUncheckedBackground = ta.getDrawable(R.styleable.SegmentControl_buttonUncheckedBackground);
		if (mBtnUncheckedBackground == null) {
			mBtnUncheckedBackground = getResources().getDrawable(R.drawable.segment_btn_bg_unchecked);
		}
		ta.recycle();
		
		setOrientation(LinearLayout.HORIZONTAL);
		// Calls super so the override below does not capture the internal listener in place of the
		// caller's.
		super.setOnCheckedChangeListener(new ItemOnCheckedChangedListener());
	}
	
	/**
	 * Replaces only the caller's listener, so restyling keeps working; passing null just stops the
	 * callbacks.
	 */
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mSegOnCheckedChangeListener = listener;
	}
	
	public OnCheckedChangeListener getOnCheckedChangeListener() {
		return mSegOnCheckedChangeListener;
	}
	
	private class ItemOnCheckedChangedListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			// Every child is cast to RadioButton, so the group must hold only RadioButtons. The
			// checked one gets the checked background and mTextBackgroundColor, and all the others
			// get the unchecked background and mTextForegroundColor.
			for (int i = 0; i < getChildCount(); i++) {
				RadioButton rb = (RadioButton) getChildAt(i);
				if (rb.getId() == checkedId) {
					rb.setBackground(mBtnCheckedBackground);
					rb.setTextColor(mTextBackgroundColor);
				} else {
					rb.setBackground(mBtnUncheckedBackground);
					rb.setTextColor(mTextForegroundColor);
				}
			}
			
			if (mSegOnCheckedChangeListener != null) {
				// Reports this control as the group and passes getCheckedRadioButtonId() rather
				// than checkedId.
				mSegOnCheckedChangeListener.onCheckedChanged(SegmentControl.this, getCheckedRadioButtonId());
			}
			
		}
	}
	
	/**
	 * Also enables or disables each child, so the buttons cannot be checked while the control is
	 * disabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).setEnabled(enabled);
        }
	}
}
