package com.velvivex.itofoolibrary.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.velvivex.itofoolibrary.common.WebImageView;

import java.io.File;

/**
 * WebImageView that can be zoomed and dragged (see PhotoViewAttacher), for the photo viewers.
 */
public class PhotoView extends WebImageView {
	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The attacher sets the MATRIX scale type and becomes the touch listener; setting another
		// touch listener on this view turns zoom off.
		mAttacher = new PhotoViewAttacher(this);
	}

	public void setMidScale(float midScale) {
		mAttacher.setMidScale(midScale);
	}

	public void setMaxScale(float maxScale) {
		mAttacher.setMaxScale(maxScale);
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		mAttacher.setOnPhotoTapListener(listener);
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		mAttacher.setOnViewTapListener(listener);
	}

	/**
	 * The url given to the last setImageURL, or null.
	 */
	public String getPhotoUrl() {
		// mUrl is the superclass's field.
		return mUrl;
	}

	/**
	 * The disk cache file of the photo url; null when it is not cached.
	 */
	public File getPhotoCacheFile() {
		return mUrl == null ? null : getCacheFile(mUrl);
	}

	/**
	 * Loads the photo url again, e.g. after a failed or cancelled load. Needs a setImageURL first.
	 */
	public void loadPhoto() {
		if (mBuilder != null) {
			loadImage();
		}
	}

	// The attacher is created after the ImageView constructor, which may already set a drawable.
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	public void setImageResource(int resId) {
		// Every drawable change refits the picture and drops any zoom.
		super.setImageResource(resId);
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	public void setImageURI(Uri uri) {
		// Same refit as for a drawable.
		super.setImageURI(uri);
		if (mAttacher != null) {
			mAttacher.update();
		}
	}
}
