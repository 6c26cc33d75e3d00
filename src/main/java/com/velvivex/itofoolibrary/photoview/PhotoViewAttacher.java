package com.velvivex.itofoolibrary.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: the picture is fitted to the view, then pinch, double tap and drag
 * change a second matrix on top of that fit. While the picture can still move horizontally the
 * parent (a ViewPager) is kept from taking the touch; at an edge it may page.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	public interface OnPhotoTapListener {
		/**
		 * x and y are relative to the shown picture, from 0 to 1.
		 */
		void onPhotoTap(View view, float x, float y);
	}

	public interface OnViewTapListener {
		/**
		 * x and y are view coordinates; called for taps outside the picture, or when no photo tap
		 * listener is set.
		 */
		void onViewTap(View view, float x, float y);
	}

	/**
	 * Scales are relative to the fitted picture: 1.0 is the fit, 3.0 three times it. The setters
	 * do not check that min <= mid <= max, which the double-tap cycle relies on.
	 */
	static final float DEFAULT_MAX_SCALE = 3.0f;
	static final float DEFAULT_MID_SCALE = 1.75f;
	static final float DEFAULT_MIN_SCALE = 1.0f;
	static final int ZOOM_DURATION = 200;

	private final ImageView mImageView;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mMatrixValues = new float[9];

	private float mMinScale = DEFAULT_MIN_SCALE;
	private float mMidScale = DEFAULT_MID_SCALE;
	private float mMaxScale = DEFAULT_MAX_SCALE;

	private OnPhotoTapListener mPhotoTapListener;
	private OnViewTapListener mViewTapListener;

	private float mLastTouchX;
	private float mLastTouchY;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mImageView.setOnTouchListener(this);
		mImageView.addOnLayoutChangeListener(this);
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);

		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// getScale is the current zoom over the fit; the gesture's factor is clamped so
				// the result stays within min and max. E.g. at 2.8 with factor 1.2: 3.36 is cut to
				// 3.0, so 3.0 / 2.8 = 1.071 is applied.
				float scale = getScale();
				float target = Math.max(mMinScale, Math.min(mMaxScale, scale * detector.getScaleFactor()));
				float factor = target / scale;
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				checkAndDisplayMatrix();
				return true;
			}
		});

		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mPhotoTapListener != null) {
					RectF rect = getDisplayRect();
					if (rect != null && rect.contains(e.getX(), e.getY())) {
						// Fractions of the shown picture: left 100, width 400 and a tap at x 300
						// give 0.5.
						float x = (e.getX() - rect.left) / rect.width();
						float y = (e.getY() - rect.top) / rect.height();
						mPhotoTapListener.onPhotoTap(mImageView, x, y);
						return true;
					}
				}
				if (mViewTapListener != null) {
					mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Cycles min -> mid -> max -> min; with mid equal to max it toggles min and max.
				float scale = getScale();
				float target;
				// Strict comparisons: at exactly mid the next step is max, at max it is min.
				if (scale < mMidScale) {
					target = mMidScale;
				} else if (scale < mMaxScale) {
					target = mMaxScale;
				} else {
					target = mMinScale;
				}
				zoomTo(target, e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// The touch listener consumes every event, so the view's own long click is
				// started from here.
				mImageView.performLongClick();
			}
		});
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	public void setMidScale(float midScale) {
		mMidScale = midScale;
	}

	public void setMaxScale(float maxScale) {
		mMaxScale = maxScale;
	}

	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// mSuppMatrix only scales uniformly and translates, so MSCALE_X is the zoom.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Fits the current drawable into the view again and drops any zoom. Called when the drawable
	 * or the view size changes.
	 */
	public void update() {
		Drawable d = mImageView.getDrawable();
		int viewWidth = getImageViewWidth();
		int viewHeight = getImageViewHeight();
		// Left as identity while the drawable or view size is unknown; the next layout change fits
		// again.
		mBaseMatrix.reset();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, viewWidth, viewHeight);
			// CENTER keeps the ratio and shows the whole picture: 2000x1000 in a 1000x1000 view is
			// scaled 0.5 to 1000x500 and centred at top 250.
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		mSuppMatrix.reset();
		checkAndDisplayMatrix();
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
	                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only a size change refits; moving the view keeps the zoom.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			update();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Without a drawable the touch is not consumed, so other handlers get it.
		if (mImageView.getDrawable() == null) {
			return false;
		}
		ViewParent parent = v.getParent();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (parent != null) {
					// The view keeps the touch from the start; the move handling below hands it
					// back at an edge.
					parent.requestDisallowInterceptTouchEvent(true);
				}
				mLastTouchX = ev.getX();
				mLastTouchY = ev.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// The drag continues from wherever the first remaining finger is.
				mLastTouchX = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (ev.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
					// The first move after a finger change only sets the anchor, so the picture
					// does not jump by the distance between fingers.
					if (mLastTouchX < 0) {
						mLastTouchX = ev.getX();
						mLastTouchY = ev.getY();
						break;
					}
					float dx = ev.getX() - mLastTouchX;
					float dy = ev.getY() - mLastTouchY;
					mLastTouchX = ev.getX();
					mLastTouchY = ev.getY();
					mSuppMatrix.postTranslate(dx, dy);
					checkAndDisplayMatrix();
					// At the edge the picture is dragged towards, the pager may take over.
					RectF rect = getDisplayRect();
					// Horizontal drags only; 1 pixel of slack allows for float rounding after the
					// edge clamp.
					if (parent != null && rect != null && Math.abs(dx) > Math.abs(dy)
							&& ((dx > 0 && rect.left >= -1) || (dx < 0 && rect.right <= getImageViewWidth() + 1))) {
						parent.requestDisallowInterceptTouchEvent(false);
					}
				}
				break;
			default:
				break;
		}
		// Both detectors see every event, after the drag handling.
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		// Always true so this view receives the rest of the gesture.
		return true;
	}

	private void zoomTo(float targetScale, float focalX, float focalY) {
		mImageView.post(new AnimatedZoomRunnable(getScale(), targetScale, focalX, focalY));
	}

	private class AnimatedZoomRunnable implements Runnable {
		private final float mFocalX;
		private final float mFocalY;
		private final long mStartTime;
		private final float mZoomStart;
		private final float mZoomEnd;

		AnimatedZoomRunnable(float currentZoom, float targetZoom, float focalX, float focalY) {
			mFocalX = focalX;
			mFocalY = focalY;
			mStartTime = System.currentTimeMillis();
			mZoomStart = currentZoom;
			mZoomEnd = targetZoom;
		}

		@Override
		public void run() {
			// t runs from 0 to 1 over ZOOM_DURATION (200 ms) and stays 1 afterwards.
			float t = Math.min(1f, (System.currentTimeMillis() - mStartTime) / (float) ZOOM_DURATION);
			float scale = mZoomStart + mInterpolator.getInterpolation(t) * (mZoomEnd - mZoomStart);
			// postScale multiplies, so the step is relative to the current scale: from 1.0 to 1.75
			// with interpolation 0.5 the scale is 1.375.
			float factor = scale / getScale();
			mSuppMatrix.postScale(factor, factor, mFocalX, mFocalY);
			checkAndDisplayMatrix();
			if (t < 1f) {
				SDK16.postOnAnimation(mImageView, this);
			}
		}
	}

	private Matrix getDrawMatrix() {
		// The fit applies first, then the user's zoom and pan in view coordinates.
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	/**
	 * The picture's rectangle in view coordinates, or null without a drawable.
	 */
	public RectF getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return null;
		}
		mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(mDisplayRect);
		return mDisplayRect;
	}

	/**
	 * A picture smaller than the view is centred; a larger one may not leave a gap at any edge.
	 */
	private void checkAndDisplayMatrix() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			int viewWidth = getImageViewWidth();
			int viewHeight = getImageViewHeight();
			float deltaX = 0;
			float deltaY = 0;
			// Centres when the picture fits: view height 1000, picture 500 high at top 100 gives
			// 250 - 100 = 150. Otherwise it closes a gap at the top or bottom.
			if (rect.height() <= viewHeight) {
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = viewHeight - rect.bottom;
			}
			if (rect.width() <= viewWidth) {
				deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
			// The correction goes into mSuppMatrix so the base fit stays unchanged.
			mSuppMatrix.postTranslate(deltaX, deltaY);
		}
		mImageView.setImageMatrix(getDrawMatrix());
	}

	/**
	 * Padding is excluded from the area the picture is fitted to.
	 */
	private int getImageViewWidth() {
		return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
	}

	private int getImageViewHeight() {
		return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
	}
}
