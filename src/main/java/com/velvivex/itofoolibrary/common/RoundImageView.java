package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can show its picture cut to a circle (setRound), and makes round copies of
 * bitmaps.
 */
public class RoundImageView extends ImageView {
    private boolean mRound = false;
    private final Path mClipPath = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When round, the picture is clipped to the largest circle centred in the padded area.
     */
    public void setRound(boolean round) {
        if (mRound != round) {
            mRound = round;
            invalidate();
        }
    }

    public boolean isRound() {
        return mRound;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Not round: drawn as a plain ImageView, with no clip.
        if (!mRound) {
            super.onDraw(canvas);
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        mClipPath.reset();
        // Largest circle in the padded area: 100 by 60 gives radius 30 centred in it.
        mClipPath.addCircle(left + width / 2f, top + height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Returns a new 2*radius square bitmap holding the centre square of bmp, scaled to fit and cut
     * to a circle (transparent outside). bmp itself is recycled only when recycleSource is true;
     * the caller owns the returned bitmap.
     */
    public static Bitmap getCroppedRoundBitmap(Bitmap bmp, int radius, boolean recycleSource) {
        // radius must be positive; createBitmap throws IllegalArgumentException for a zero size.
        int diameter = radius * 2;
        int side = Math.min(bmp.getWidth(), bmp.getHeight());
        // Centre square: 300 by 200 gives side 200 taken from x 50.
        Bitmap square = Bitmap.createBitmap(bmp, (bmp.getWidth() - side) / 2, (bmp.getHeight() - side) / 2, side, side);
        // Already the right size, so no scaled copy is made.
        Bitmap scaled = (side == diameter) ? square : Bitmap.createScaledBitmap(square, diameter, diameter, true);

        // ARGB_8888 keeps the alpha that makes the outside transparent.
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The shader bitmap matches the output size, so CLAMP never shows beyond its edge.
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(radius, radius, radius, paint);

        // createBitmap may hand back its argument, so only the copies made here are recycled.
        if (scaled != square && scaled != bmp) {
            scaled.recycle();
        }
        if (square != bmp) {
            square.recycle();
        }
        // After this the caller must not use bmp.
        if (recycleSource) {
            bmp.recycle();
        }
        return output;
    }
}
