/*
 * Shows a horizontally scrolling row of square color swatches, built once in the constructor from
 * a styled color array, with a centered check mark on the selected one. Each swatch is a
 * FrameLayout whose background is its color and whose first child is the check ImageView.
 * Selection state lives only in that image's visibility, which the click handler, setCheckedColor
 * and the private helpers all read or write. Tapping a swatch moves the check to it and reports
 * its color to the registered ColorPickerListener.
 */
package jp.wasabeef.helper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.wasabeef.richeditor.R;

public class RichColorView extends HorizontalScrollView {

    private Context mContext;

    private LinearLayout mColorsContainer;

    private ColorPickerListener mColorPickerListener;

    private int mColorViewSize;         // 单个颜色的size
    private int mColorViewMargin;       // 左右的margin
    /**
     * Used only while building the swatches; later selection changes go through check-mark
     * visibility and never update this field.
     */
    private int mCheckedColor;          // 当前选中颜色

    private int[] mColors = null;

    public RichColorView(Context context) {
        this(context, null);
    }

    public RichColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RichColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RichColorView);
        // The defaults are in pixels: 40 px swatches and a 5 px margin when the attributes are
        // absent. Because the margin is applied on both sides, neighbouring swatches end up 10 px
        // apart.
        mColorViewSize = a.getDimensionPixelSize(R.styleable.RichColorView_colorViewSize, 40);
        mColorViewMargin = a.getDimensionPixelSize(R.styleable.RichColorView_colorViewMargin, 5);
        int colorsId = a.getResourceId(R.styleable.RichColorView_colors, R.array.colors);
        Resources rs = a.getResources();
        // Without the colors attribute the library's R.array.colors is used. The array must hold
        // at least one entry, since its first color becomes the initial selection.
        mColors = rs.getIntArray(colorsId);
        mCheckedColor = mColors[0];
        // Recycled only after every attribute has been read, because a TypedArray must not be read
        // after recycle.
        a.recycle();
        initView();
    }

    private void initView() {
        mColorsContainer = new LinearLayout(mContext);
        FrameLayout.LayoutParams containerLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mColorsContainer.setLayoutParams(containerLP);
        mColorsContainer.setOrientation(LinearLayout.HORIZONTAL);

        for (int color : mColors) {
            LinearLayout.LayoutParams colorViewLP = new LinearLayout.LayoutParams(mColorViewSize, mColorViewSize);
            FrameLayout cv = new FrameLayout(mContext);

            colorViewLP.gravity = Gravity.CENTER;
            colorViewLP.rightMargin = mColorViewMargin;
            colorViewLP.leftMargin = mColorViewMargin;

            cv.setLayoutParams(colorViewLP);
            cv.setBackgroundColor(color);

            // The check mark is half the swatch size (20 px for the default 40 px) and centered.
            // It must be child 0, because setChecked and isCheckedView read getChildAt(0).
            FrameLayout.LayoutParams checkedLP = new FrameLayout.LayoutParams(mColorViewSize / 2, mColorViewSize / 2);
            ImageView checkImg = new ImageView(mContext);
            checkedLP.gravity = Gravity.CENTER;
            checkImg.setLayoutParams(checkedLP);
            checkImg.setImageResource(R.drawable.check_mark);
            // Any swatch whose color equals the first array entry starts checked, so duplicates of
            // that color all start checked.
            if (color == mCheckedColor) {
                checkImg.setVisibility(VISIBLE);
            } else {
                checkImg.setVisibility(GONE);
            }
            cv.addView(checkImg);
            cv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrameLayout child = (FrameLayout) v;
                    // Tapping the already checked swatch only re-sends its color. Otherwise every
                    // checked swatch is cleared before this one is checked, so a click leaves
                    // exactly one mark.
                    if (isCheckedView(child)) {
                        if (mColorPickerListener != null) {
                            mColorPickerListener.onPickColor(getBgColor(child));
                        }
                    } else {
                        int childCount = mColorsContainer.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View view = mColorsContainer.getChildAt(i);
                            if (view instanceof FrameLayout) {
                                FrameLayout flChild = (FrameLayout) view;
                                if (isCheckedView(flChild)) {
                                    setChecked(flChild, false);
                                }
                            }
                        }
                        setChecked(child, true);
                        if (mColorPickerListener != null) {
                            mColorPickerListener.onPickColor(getBgColor(child));
                        }
                    }
                }
            });
            mColorsContainer.addView(cv);
        }
        addView(mColorsContainer);
    }

    private void setChecked(FrameLayout flChild, boolean isChecked) {
        ImageView ivChecked = (ImageView) flChild.getChildAt(0);
        ivChecked.setVisibility(isChecked ? VISIBLE : GONE);
    }

    private boolean isCheckedView(FrameLayout flChild) {
        ImageView checkedView = (ImageView) flChild.getChildAt(0);
        return checkedView.getVisibility() == VISIBLE;
    }

    private int getBgColor(FrameLayout flChild) {
        // Relies on the background being a ColorDrawable, as set by setBackgroundColor in
        // initView.
        ColorDrawable bgDrawable = (ColorDrawable) flChild.getBackground();
        return bgDrawable.getColor();
    }

    /**
     * Checks every swatch whose color equals color exactly, alpha included, and clears the rest. A
     * color not in the list leaves none checked. The listener is not notified.
     */
    public void setCheckedColor(int color) {
        int childCount = mColorsContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = mColorsContainer.getChildAt(i);
            if (view instanceof FrameLayout) {
                FrameLayout flChild = (FrameLayout) view;
                if (getBgColor(flChild) == color) {
                    setChecked(flChild, true);
                } else {
                    setChecked(flChild, false);
                }
            }
        }
    }

    public void setColorPickerListener(ColorPickerListener colorPickerListener) {
        mColorPickerListener = colorPickerListener;
    }

    public interface ColorPickerListener {
        void onPickColor(int color);
    }

}
