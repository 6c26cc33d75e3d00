package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view to sign on with a finger. It may start from a signature picture (setOriginalBitmap),
 * fitted into the view; strokes are drawn over it in the paint color.
 */
public class SignatureView extends View {

    public interface ISignatureChanged {
        void onSignatureChanged();
    }

    private static final float STROKE_WIDTH_DIPS = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path mPath = new Path();
    private final RectF mBitmapRect = new RectF();
    private Bitmap mOriginalBitmap;
    /**
     * Set on the first touch down and only cleared by clear(), so isEmpty does not have to inspect
     * the path.
     */
    private boolean mHasStrokes = false;
    /**
     * The last touch point, used as the control point of the next curve segment.
     */
    private float mLastX;
    private float mLastY;
    private ISignatureChanged mDelegate;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH_DIPS * getResources().getDisplayMetrics().density);
    }

    public void setSignatureChangedDelegate(ISignatureChanged delegate) {
        mDelegate = delegate;
    }

    /**
     * Applies to all strokes, the ones already drawn included.
     */
    public void setPaintColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Starts from this picture; null removes it. Strokes already drawn stay.
     */
    public void setOriginalBitmap(Bitmap bitmap) {
        mOriginalBitmap = bitmap;
        invalidate();
    }

    /**
     * Removes the strokes and the original picture.
     */
    public void clear() {
        mPath.reset();
        mHasStrokes = false;
        mOriginalBitmap = null;
        invalidate();
    }

    /**
     * True when there is neither a stroke nor an original picture.
     */
    public boolean isEmpty() {
        return !mHasStrokes && mOriginalBitmap == null;
    }

    /**
     * Draws the original picture and the strokes, in view coordinates, onto canvas; used for the
     * view itself and to save the signature into a bitmap of the view's size.
     */
    public void drawPath(Canvas canvas) {
        if (mOriginalBitmap != null && !mOriginalBitmap.isRecycled()) {
            // A null source rect draws the whole bitmap, scaled into the fitted rect. A recycled
            // bitmap cannot be drawn, so it is skipped and only the strokes show.
            canvas.drawBitmap(mOriginalBitmap, null, getBitmapRect(), mBitmapPaint);
        }
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * The original picture keeps its aspect ratio and is centred, as large as the view allows.
     */
    private RectF getBitmapRect() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Fits the picture inside the view. Example: a 300x200 view and a 600x200 bitmap give
        // scale min(0.5, 1) = 0.5, so the rect is 300x100 from top 50 to 150. Before layout the
        // view is 0x0, so the rect is empty.
        float scale = Math.min(viewWidth / mOriginalBitmap.getWidth(), viewHeight / mOriginalBitmap.getHeight());
        float width = mOriginalBitmap.getWidth() * scale;
        float height = mOriginalBitmap.getHeight() * scale;
        mBitmapRect.set((viewWidth - width) / 2, (viewHeight - height) / 2,
                (viewWidth + width) / 2, (viewHeight + height) / 2);
        return mBitmapRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPath(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a surrounding scroll view from taking the stroke.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mPath.moveTo(x, y);
                // A tap alone leaves a dot.
                mPath.lineTo(x + 0.1f, y + 0.1f);
                mLastX = x;
                mLastY = y;
                mHasStrokes = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Smooths the stroke with a curve through the midpoints.
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // The last MOVE only reached the midpoint, so the stroke is finished at the point
                // where the finger lifted.
                mPath.lineTo(x, y);
                if (mDelegate != null) {
                    // The delegate is told once per finished stroke. It is not told on clear(),
                    // setOriginalBitmap or a color change.
                    mDelegate.onSignatureChanged();
                }
                break;
            default:
                // Other actions, cancel included, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        // Consuming ACTION_DOWN is what makes the view receive the following MOVE and UP events of
        // the gesture.
        return true;
    }
}
