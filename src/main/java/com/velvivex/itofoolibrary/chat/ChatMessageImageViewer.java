/*
 * Shows a drawable full-screen over a FrameLayout, growing it out of an on-screen thumbnail rect,
 * then lets the user pan, pinch and double-tap zoom until a single tap shrinks it back and removes
 * it. At most one viewer exists at a time: showImageViewer stores it in a static field and
 * hideImageViewer clears it. setImage fixes the source and start rects before the view is
 * attached; onSizeChanged then lays out mImageRectCur and starts the in animation, whose end
 * creates the gesture detectors. Every zoom and pan edits mImageRectCur in place, and onDraw maps
 * the drawable onto it.
 */
package com.velvivex.itofoolibrary.chat;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class ChatMessageImageViewer extends FrameLayout {

    /**
     * The single live viewer, non-null from showImageViewer until hideImageViewer; isShowing
     * reports exactly this.
     */
    private static ChatMessageImageViewer sChatMessageImageViewer;

    /**
     * Intrinsic drawable size times screen density, at the origin; every zoom factor is measured
     * against its width, so zoom 1 means this width.
     */
    private RectF mImageRectSrc;
    /**
     * Thumbnail rect widened to the drawable's aspect ratio; the in animation starts from it and
     * the out animation returns to it.
     */
    private RectF mImageRectInit;
    /**
     * Rect on screen when the out animation began, captured on its first frame.
     */
    private RectF mImageRectFini;
    /**
     * Rect the drawable is currently drawn into; null until the view has a non-zero size.
     */
    private RectF mImageRectCur;
    private Drawable mImageDrawable;
    private ObjectAnimator mInAnimator;
    private ObjectAnimator mOutAnimator;
    private MyAnimatorListener mAnimatorListener = new MyAnimatorListener();
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private GestureListener mGestureListener = new GestureListener();
    /**
     * True between onScaleBegin and onScaleEnd, so onTouchEvent keeps pinch moves away from the
     * scroll and tap detector.
     */
    private boolean mScaling;

    public ChatMessageImageViewer(Context context) {
        super(context);
        super.setBackgroundColor(Color.TRANSPARENT);
        // Lets the requestFocus in show take focus in touch mode; only this constructor, the one
        // showImageViewer uses, sets it.
        super.setFocusableInTouchMode(true);
    }

    public ChatMessageImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Returns false and shows nothing while another viewer is up. rect is the thumbnail's bounds
     * in the container's coordinates, and setImage divides by the drawable's intrinsic size.
     */
    public static boolean showImageViewer(FrameLayout container, Drawable drawable, RectF rect) {
        if (sChatMessageImageViewer != null) {
            return false;
        }

        sChatMessageImageViewer = new ChatMessageImageViewer(container.getContext());
        sChatMessageImageViewer.show(container, drawable, rect);
        return true;
    }

    public static void hideImageViewer(boolean animate) {
        if (sChatMessageImageViewer == null) {
            return;
        }
        sChatMessageImageViewer.hide(animate);
        // Cleared at once, even while the out animation still runs, so a new viewer can be shown
        // before this one is detached.
        sChatMessageImageViewer = null;
    }

    public static boolean isShowing() {
        return sChatMessageImageViewer != null;
    }

    public void show(FrameLayout container, Drawable drawable, RectF rect) {
        // setImage has to come first, because adding the view leads to onSizeChanged, which reads
        // mImageRectSrc and mImageRectInit.
        setImage(drawable, rect);
        container.addView(this,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        requestFocus();
    }

    public void hide(boolean animate) {
        if (animate) {
            animateOut();
            return;
        }
        remove();
    }

    private void remove() {
        // Does nothing once the view is already detached.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    private void setImage(Drawable drawable, RectF rect) {
        mImageDrawable = drawable;

        mImageRectInit = new RectF(rect);
        float rawWidth = drawable.getIntrinsicWidth();
        float rawHeight = drawable.getIntrinsicHeight();
        // Cover fit: the larger ratio makes the drawable fill the thumbnail in both directions.
        // E.g. a 100x50 thumbnail and a 200x200 drawable give scale max(0.5, 0.25) = 0.5, so a
        // 100x100 rect centred on the thumbnail.
        float scale = Math.max(mImageRectInit.width() / rawWidth,
                mImageRectInit.height() / rawHeight);
        float scaledWidth = rawWidth * scale;
        float scaledHeight = rawHeight * scale;
        float cx = mImageRectInit.centerX();
        float cy = mImageRectInit.centerY();
        mImageRectInit.left = cx - scaledWidth / 2;
        mImageRectInit.right = cx + scaledWidth / 2;
        mImageRectInit.top = cy - scaledHeight / 2;
        mImageRectInit.bottom = cy + scaledHeight / 2;

        float density = getResources().getDisplayMetrics().density;
        // Scaled by density to match the preScale in getImageMatrix.
        mImageRectSrc = new RectF(0, 0, rawWidth * density, rawHeight * density);
    }


    private void animateIn() {
        // ObjectAnimator resolves "inAnimatorFraction" and "outAnimatorFraction" to
        // setInAnimatorFraction and setOutAnimatorFraction by name, so renaming a setter stops its
        // animation.
        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("inAnimatorFraction", 0f, 1f);
        mInAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pvh);

        mInAnimator.addListener(mAnimatorListener);
        mInAnimator.setDuration(500);
        mInAnimator.start();
    }

    private void animateOut() {
        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("outAnimatorFraction", 0f, 1f);
        mOutAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pvh);

        mOutAnimator.addListener(mAnimatorListener);
        mOutAnimator.setDuration(500);
        mOutAnimator.start();
    }

    /**
     * Shared by both animators and tells them apart by comparing the animation with mInAnimator
     * and mOutAnimator.
     */
    private class MyAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (mInAnimator == animation) {
                mInAnimator.removeListener(this);

                // The detectors are created only here, so gestures stay off until an in animation
                // ends; onTouchEvent skips them while null.
                mScaleGestureDetector = new ScaleGestureDetector(ChatMessageImageViewer.this.getContext(),
                        mGestureListener);
                mGestureDetector = new GestureDetector(ChatMessageImageViewer.this.getContext(),
                        mGestureListener);
                mGestureDetector.setIsLongpressEnabled(false);
            } else if (mOutAnimator == animation) {
                mOutAnimator.removeListener(this);
                remove();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (mInAnimator == animation) {
                // A cancelled in animation creates no detectors.
                mInAnimator.removeListener(this);
            } else if (mOutAnimator == animation) {
                mOutAnimator.removeListener(this);
                remove();
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Called by the property animator as an animation callback
     * @param fraction A value from 0 to 1, indicating how far this
     *                 animator is along its animation timeline.
     */
    private void setInAnimatorFraction(float fraction) {
        Matrix m = new Matrix();


        float minScaleFactor = calcMinScaleFactor();

        float scaleFactor = calcScaleFactor(mImageRectInit);
        // Each frame restarts from mImageRectInit, so the transforms of earlier frames do not pile
        // up.
        mImageRectCur.set(mImageRectInit.centerX() - mImageRectInit.width() / 2,
                mImageRectInit.centerY() - mImageRectInit.height() / 2,
                mImageRectInit.centerX() + mImageRectInit.width() / 2,
                mImageRectInit.centerY() + mImageRectInit.height() / 2);

        // Grows only when the thumbnail rect is smaller than the fitted size, with s running from
        // 1 to minScaleFactor/scaleFactor. E.g. source width 300 and thumbnail width 150 give
        // factor 0.5; with min 0.9, fraction 0.5 gives s = 1 + (1.8 - 1) * 0.5 = 1.4.
        if (scaleFactor < minScaleFactor) {
            float s = 1.0f + (minScaleFactor / scaleFactor - 1.0f) * fraction;
            m.setScale(s, s, mImageRectCur.centerX(), mImageRectCur.centerY());
        }

        // The centre slides linearly from the thumbnail's centre to the view's centre.
        m.postTranslate((getWidth() / 2 - mImageRectCur.centerX()) * fraction, (getHeight() / 2 - mImageRectCur.centerY()) * fraction);
        m.mapRect(mImageRectCur);

        // The backdrop darkens from transparent to half-opaque black (alpha 128 of 255).
        int alpha = Math.round(fraction * 128);
        setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        invalidate();
    }

    private void setOutAnimatorFraction(float fraction) {
        // Captured once, so later frames interpolate from a fixed start rather than from the
        // moving mImageRectCur.
        if (mImageRectFini == null) {
            mImageRectFini = new RectF(mImageRectCur);
        }

        Matrix m = new Matrix();

        float scaleFactor2 = calcScaleFactor(mImageRectFini);
        float scaleFactor1 = calcScaleFactor(mImageRectInit);
        // Shrinks only when the zoomed rect is wider than the thumbnail rect; at fraction 1, s =
        // scaleFactor1/scaleFactor2 brings the width back to mImageRectInit's.
        if (scaleFactor1 < scaleFactor2) {
            float s = 1.0f + (scaleFactor1 / scaleFactor2 - 1.0f) * fraction;
            m.setScale(s, s, mImageRectFini.centerX(), mImageRectFini.centerY());
        }

        m.postTranslate((mImageRectInit.centerX() - mImageRectFini.centerX()) * fraction,
                (mImageRectInit.centerY() - mImageRectFini.centerY()) * fraction);

        // Writes into mImageRectCur from mImageRectFini and leaves the start rect unchanged.
        m.mapRect(mImageRectCur, mImageRectFini);

        int alpha = Math.round((1.0f - fraction) * 128);
        setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }

    /**
     * Zoom of a rect relative to mImageRectSrc, measured by width only; e.g. width 600 against a
     * source width of 300 gives 2.
     */
    private float calcScaleFactor(RectF rect) {
        return rect.width() / mImageRectSrc.width();
    }

    private float getScaleFactor() {
        return calcScaleFactor(mImageRectCur);
    }

    private float getMaxScaleFactor() {
        return 4.f;
    }

    /**
     * Largest zoom that fits the whole image in the view, capped at 1 so small images are not
     * enlarged. E.g. a 1080x1920 view and a 1200x800 source give 0.9 and 2.4, so 0.9; a 600x400
     * source gives 1.
     */
    private float calcMinScaleFactor() {
        float containerWidth = (float)getWidth();
        float containerHeight = (float)getHeight();

        if (containerWidth < 0 || containerHeight < 0) {
            return 0;
        }

        float scaleFactorW = containerWidth / mImageRectSrc.width();
        float scaleFactorH = containerHeight / mImageRectSrc.height();

        float minScaleFactor;
        if (scaleFactorW < 1.0f || scaleFactorH < 1.0f) {
           minScaleFactor = Math.min(scaleFactorW, scaleFactorH);
        } else {
            minScaleFactor = 1.0f;
        }

        return minScaleFactor;
    }

    /**
     * Scales rect about the focus point, clamping the resulting zoom to between calcMinScaleFactor
     * and 4. The current zoom is read from mImageRectCur, not from rect. Returns false, leaving
     * rect untouched, when the clamped factor is exactly 1.
     */
    private boolean scaleRect(float scaleFactor, RectF rect, float focusX, float focusY) {
        // Prevent from too large or too small.
        float scaleFactorCur = getScaleFactor();
        float scaleFactorAfter = scaleFactorCur * scaleFactor;
        float scaleFactorMin = calcMinScaleFactor();
        float scaleFactorMax = getMaxScaleFactor();

        // E.g. current zoom 3 and a pinch factor of 2 would give 6, so the factor becomes 4/3 and
        // lands on the maximum of 4.
        if (scaleFactorAfter < scaleFactorMin) {
            scaleFactor = scaleFactorMin / scaleFactorCur;
        } else if (scaleFactorAfter > scaleFactorMax) {
            scaleFactor = scaleFactorMax / scaleFactorCur;
        }

        if (scaleFactor == 1.0f) {
            return false;
        }

        Matrix mx = new Matrix();
        mx.setScale(scaleFactor, scaleFactor, focusX, focusY);
        mx.mapRect(rect);

        // Prevent border inside.
        float containerWidth = (float)getWidth();
        float containerHeight = (float)getHeight();
        float translateX = 0;
        float translateY = 0;

        // On an axis where the rect fits it is centred; where it is wider, an edge pulled inside
        // the view's border is pushed back out to it.
        if (rect.width() <= containerWidth) {
            translateX = containerWidth / 2 - rect.centerX();
        } else if (rect.left > 0) {
            translateX = -rect.left;
        } else if (rect.right < containerWidth) {
            translateX = containerWidth - rect.right;
        }

        if (rect.height() <= containerHeight) {
            translateY = containerHeight / 2 - rect.centerY();
        } else if (rect.top > 0) {
            translateY = -rect.top;
        } else if (rect.bottom < containerHeight) {
            translateY = containerHeight - rect.bottom;
        }

        // setTranslate replaces the scale, so only the shift is applied to the already scaled
        // rect.
        mx.setTranslate(translateX, translateY);
        mx.mapRect(rect);

        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change resets zoom and pan to the fitted layout.
        mImageRectCur = null;
        updateRects();
        // The first layout starts the in animation. A size change during it restarts it from
        // fraction 0 with the new size. After it has finished, only the rects are laid out again.
        if (mInAnimator == null) {
            animateIn();
        } else if (mInAnimator.isRunning()) {
            // The listener is removed before cancel, so the cancel callback does not handle this
            // animator.
            mInAnimator.removeListener(mAnimatorListener);
            mInAnimator.cancel();
            animateIn();
        }
    }

    /**
     * Centres a source-sized rect, then scales it. getScaleFactor reads that fresh rect as zoom 1,
     * so scaleRect applies exactly calcMinScaleFactor.
     */
    private void updateRects() {
        float containerWidth = (float)getWidth();
        float containerHeight = (float)getHeight();

        // With a zero size, mImageRectCur stays null, as onSizeChanged has just cleared it.
        if (0.0f == containerWidth || 0.0f == containerHeight) {
            return;
        }

        float translateX;
        float translateY;
        mImageRectCur = new RectF(mImageRectSrc);
        translateX = (containerWidth - mImageRectCur.width()) / 2;
        translateY = (containerHeight - mImageRectCur.height()) / 2;
        mImageRectCur.offsetTo(translateX, translateY);

        float scaleFactor = calcMinScaleFactor();
        scaleRect(scaleFactor, mImageRectCur, mImageRectCur.centerX(), mImageRectCur.centerY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix matrix = getImageMatrix();
        canvas.save();
        canvas.concat(matrix);
        mImageDrawable.draw(canvas);
        canvas.restore();
    }

    private Matrix getImageMatrix() {
        Matrix matrix = new Matrix();
        // Maps the source rect onto mImageRectCur. The preScale applies density first, so drawable
        // coordinates in intrinsic units land in mImageRectSrc's density-scaled units.
        matrix.setRectToRect(mImageRectSrc, mImageRectCur, Matrix.ScaleToFit.FILL);

        float density = getResources().getDisplayMetrics().density;
        matrix.preScale(density, density);

        return matrix;
    }


    private class GestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * distanceX/Y are previous minus current position, so a positive value means the finger
         * moved left or up, and the image moves with it. Each axis pans only while the image hangs
         * past the edge it moves away from, and is then clamped to that edge. E.g. a 1080-wide
         * view, right at 1100 and distanceX 50: right becomes 1050, then shifts back 30 to 1080.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean refresh = false;
            float containerWidth = (float)getWidth();
            float containerHeight = (float)getHeight();
            if (distanceX > 0) {
                if (mImageRectCur.right > containerWidth) {
                    mImageRectCur.offset(-distanceX, 0);
                    if (mImageRectCur.right < containerWidth) {
                        mImageRectCur.offset(containerWidth - mImageRectCur.right, 0);
                    }
                    refresh = true;
                }
            } else if (distanceX < 0) {
                if (mImageRectCur.left < 0) {
                    mImageRectCur.offset(-distanceX, 0);
                    if (mImageRectCur.left > 0) {
                        mImageRectCur.offset(0 - mImageRectCur.left, 0);
                    }
                    refresh = true;
                }
            }

            if (distanceY > 0) {
                if (mImageRectCur.bottom > containerHeight) {
                    mImageRectCur.offset(0, -distanceY);
                    if (mImageRectCur.bottom < containerHeight) {
                        mImageRectCur.offset(0, containerHeight - mImageRectCur.bottom);
                    }
                    refresh = true;
                }
            } else if (distanceY < 0) {
                if (mImageRectCur.top < 0) {
                    mImageRectCur.offset(0, -distanceY);
                    if (mImageRectCur.top > 0) {
                        mImageRectCur.offset(0, 0 - mImageRectCur.top);
                    }
                    refresh = true;
                }
            }
            if (refresh) {
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap toggles: any zoom other than the fitted one returns to fit, and at fit it
            // zooms to 2 (still clamped by scaleRect). Both zoom about the tap point.
            float scaleFactorCur = getScaleFactor();
            float scaleFactorMin = calcMinScaleFactor();
            if (scaleFactorMin != scaleFactorCur) {
                scaleRect(scaleFactorMin / scaleFactorCur, mImageRectCur, e.getX(), e.getY());
            } else {
                scaleRect(2.0f / scaleFactorCur, mImageRectCur, e.getX(), e.getY());
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Hides the static instance with the out animation.
            ChatMessageImageViewer.hideImageViewer(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Invalidates only when scaleRect changed the rect.
            if (scaleRect(detector.getScaleFactor(), mImageRectCur, detector.getFocusX(), detector.getFocusY())) {
                invalidate();
                return true;
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mScaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mScaling = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // During either animation, touches are consumed but not handled.
        if (mInAnimator != null && mInAnimator.isRunning()) {
            return true;
        }
        if (mOutAnimator != null && mOutAnimator.isRunning()) {
            return true;
        }

        // The scale detector sees every event first so it can start a pinch; while mScaling is
        // set, the gesture detector is skipped.
        if (mScaleGestureDetector != null) {
            mScaleGestureDetector.onTouchEvent(e);
        }

        if (mScaling) {
            return true;
        }

        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(e);
        }

        // Always consumes the event, so views beneath the viewer receive no touches.
        return true;
    }

    /**
     * Converts point from descendant's coordinates to ancestor's, in place, by walking up the
     * parents: each level applies the view's transform matrix, adds its left and top, and
     * subtracts the parent's scroll. E.g. (10,10) in a view at left 20, top 30, inside a parent
     * scrolled by (0,5), becomes (30,35). Returns false if a non-View parent comes before
     * ancestor, with point then only partly converted.
     */
    public static boolean descendantLocationToLocal(View descendant, View ancestor, float[] point) {
        ViewParent parent = descendant.getParent();

        if (!descendant.getMatrix().isIdentity()) {
            descendant.getMatrix().mapPoints(point);
        }

        if (parent instanceof View) {
            View parentView = (View)parent;

            point[0] += descendant.getLeft();
            point[1] += descendant.getTop();

            point[0] -= parentView.getScrollX();
            point[1] -= parentView.getScrollY();

            return parentView == ancestor || descendantLocationToLocal(parentView, ancestor, point);
        }

        return false;

    }
}
