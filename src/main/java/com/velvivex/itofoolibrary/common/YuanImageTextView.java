/*
 * A LinearLayout that inflates a layout holding a WebImageView and a TextView, then sets the
 * image, its size and the label from XML attributes. init inflates the children first so the
 * attribute values have views to land on. getWebImageView returns the image child so callers can
 * load URLs into it.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;

public class YuanImageTextView extends LinearLayout {
    private WebImageView mWebImageView;
    private TextView mTextView;

    public YuanImageTextView(Context context) {
        super(context);
        init(context, null);
    }

    public YuanImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public YuanImageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public YuanImageTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflation comes first, since the attributes below are applied to the child views it
        // creates.
        initializeLayer(context);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.YuanImageTextView);
        Drawable imageDrawable = ta.getDrawable(R.styleable.YuanImageTextView_android_src);
        // The src_radius value becomes both the width and the height of the image, truncated to
        // whole pixels.
        int imageRadius = (int)ta.getDimension(R.styleable.YuanImageTextView_src_radius, getResources().getDimension(R.dimen.yuanimagetextview_src_radius));
        int imageMarginBottom = (int)ta.getDimension(R.styleable.YuanImageTextView_drawablePadding, getResources().getDimension(R.dimen.yuanimagetextview_drawable_padding));
        // Size and bottom margin are applied only when a src drawable is given; otherwise the
        // inflated layout's own sizes stay.
        if ( imageDrawable != null ) {
            mWebImageView.setImageDrawable(imageDrawable);

            // The params come from the inflated layout; setting them back is what makes the new
            // size take effect.
            LinearLayout.LayoutParams lp = (LayoutParams) mWebImageView.getLayoutParams();
            lp.width = imageRadius;
            lp.height = imageRadius;
            lp.bottomMargin = imageMarginBottom;
            mWebImageView.setLayoutParams(lp);
        }

        CharSequence titleText = ta.getText(R.styleable.YuanImageTextView_android_text);
        // Read in pixels and set with COMPLEX_UNIT_PX so the size is not scaled twice; it is
        // applied only together with text.
        int textSize = ta.getDimensionPixelSize(R.styleable.YuanImageTextView_android_textSize,
                getResources().getDimensionPixelSize(R.dimen.yuanimagetextview_text_size));
        if (titleText != null) {
            mTextView.setText(titleText);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        ta.recycle();
    }

    private void initializeLayer(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated views under this layout, so the findViewById calls
        // below find them.
        layoutInflater.inflate(R.layout.yuan_image_text_view, this, true);

        mWebImageView = (WebImageView) findViewById(R.id.image);
        mTextView = (TextView) findViewById(R.id.title);
    }

    public WebImageView getWebImageView() {
        return mWebImageView;
    }


}
