/*
 * Shows a video as a thumbnail with a play handle, and uses Universal Image Loader to download the
 * video URL into the loader's disk cache through displayImage on a hidden frame view. The loader
 * is picked by the loaderMode attribute and is shared with the thumbnail. A single
 * InnerSimpleLoadingListener receives both loading and progress events and forwards them to
 * private handlers. Those handlers update downloadState, swap the progress bar with the play
 * handle, and relay each event to an optional IWebImageLoadingListener. Call setVideoURL before
 * loadVideo or getVideoCacheFile, since both look up videoUrl in the disk cache.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.util.ImageUtility;

import java.io.File;

public class VideoImageView extends FrameLayout {

    /**
     * none before a load or after a cancel, start while downloading, ok or failed once finished.
     */
    enum DownloadState {none, start, ok, failed}

    /**
     * Values of the loaderMode attribute; any value other than 1 selects the photo-cache loader.
     */
    private static final int IMAGE_LOADER_MODE_PHOTO_CACHE = 0;
    private static final int IMAGE_LOADER_MODE_APP_STORAGE = 1;

    private WebImageView viewThumbnail;
    private ImageView viewVideoFrame;
    private ImageView viewPlayHandler;
    private ProgressBar viewProgress;
	
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;

    private String videoUrl;
    private String thumbnailUrl;

    private boolean showProgress = true;

    private IWebImageLoadingListener loadingListener;
    /**
     * One instance serves as both the loading listener and the progress listener for displayImage.
     */
    private InnerSimpleLoadingListener videoLoadListener;

    private DownloadState downloadState = DownloadState.none;

    public VideoImageView(Context context) {
        super(context);
        init(context, null);
    }

    public VideoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VideoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_view, this, true);

        // Reads the WebImageView styleable, so the same loaderMode attribute works on this view;
        // it defaults to the photo cache.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebImageView);
        int mode = a.getInt(R.styleable.WebImageView_loaderMode, IMAGE_LOADER_MODE_PHOTO_CACHE);
        a.recycle();

        viewThumbnail = (WebImageView) findViewById(R.id.thumbnail);
        viewVideoFrame = (ImageView) findViewById(R.id.videoFrame);
        viewPlayHandler = (ImageView) findViewById(R.id.play_handler);
        viewProgress = (ProgressBar) findViewById(R.id.download_progress);

        // Skipped in the layout editor preview, where imageLoader and displayOptions stay null.
        if(!isInEditMode()) {
            // 建立ImageLoader
            if (mode == IMAGE_LOADER_MODE_APP_STORAGE) {
                setImageLoader(ImageUtility.getAppStorageImageLoader(context));
            }
            else {
                setImageLoader(ImageUtility.getPhotoCacheImageLoader(context));
            }
            initDisplayOptions();
        }

        // The progress bar stays hidden until a download starts.
        viewProgress.setVisibility(GONE);

        videoLoadListener = new InnerSimpleLoadingListener(this);
    }

    private void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        // The thumbnail gets the same loader, so both draw from the same caches.
        viewThumbnail.setImageLoader(imageLoader);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
    private void initDisplayOptions() {
	    // Disk caching is what lets loadVideo and getVideoCacheFile find the downloaded video
	    // afterwards; RGB_565 uses two bytes per pixel for the decoded frame.
	    displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
    }

    /**
     * Only the thumbnail starts loading here, with placeholder and broken-image drawables; the
     * video waits for loadVideo.
     */
    public void setVideoURL(String videoUri, String thumbnailUri) {
        videoUrl = videoUri;
        thumbnailUrl = thumbnailUri;

        viewThumbnail.setImageURL(thumbnailUri, R.drawable.photos, R.drawable.photos_broken);
    }

    public void loadVideo() {
        // A video already in the disk cache returns at once, firing no listener and leaving
        // downloadState as it was.
        File file = imageLoader.getDiskCache().get(videoUrl);
        if(file != null && file.exists()) {
            return;
        }
        viewProgress.setProgress(0);
        // The same listener object is passed twice, once for load events and once for progress.
        imageLoader.displayImage(videoUrl, viewVideoFrame, displayOptions, videoLoadListener, videoLoadListener);
    }

    public void setImageLoadingListener(IWebImageLoadingListener imageLoadingListener) {
        loadingListener = imageLoadingListener;
    }

    /**
     * The progress bar and the play handle replace each other; they are never visible together.
     */
    private void showProgress(boolean show) {
        if(show) {
            viewProgress.setVisibility(VISIBLE);
            viewPlayHandler.setVisibility(GONE);
        }
        else {
            viewProgress.setVisibility(GONE);
            viewPlayHandler.setVisibility(VISIBLE);
        }
    }

    private void onLoadingStarted() {
        downloadState = DownloadState.start;
        viewProgress.setIndeterminate(false);
        viewProgress.setProgress(0);
        showProgress(true);
        if(loadingListener != null) {
            loadingListener.onLoadingStarted();
        }
    }

    private void onLoadingFailed(FailReason reason) {
        downloadState = DownloadState.failed;
        // Only OUT_OF_MEMORY clears the memory cache; any other reason just updates the state and
        // the views.
        switch (reason.getType()) {
            case OUT_OF_MEMORY:
                imageLoader.getMemoryCache().clear();
                break;
        }
        showProgress(false);
        if(loadingListener != null) {
            loadingListener.onLoadingFailed(reason);
        }
    }

    private void onLoadingComplete() {
        downloadState = DownloadState.ok;
        showProgress(false);
        if(loadingListener != null) {
            loadingListener.onLoadingComplete();
        }
    }

    private void onLoadingCancelled() {
        // Resetting to none makes isLoadingStarted and isLoadingCompleted both false, as before
        // any load.
        downloadState = DownloadState.none;
        showProgress(false);
        if(loadingListener != null) {
            loadingListener.onLoadingCancelled();
        }
    }

    private void onLoadingProgressListener(int current, int total) {
        viewProgress.setIndeterminate(false);
        // Float division gives a percentage, for example 250 of 1000 becomes 25. A zero total
        // yields Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        viewProgress.setProgress((int) ((float) current / total * 100f));
        if(loadingListener != null) {
            loadingListener.onLoadingProgressListener(current, total);
        }
    }

    public boolean isLoadingStarted() {
        return downloadState == DownloadState.start;
    }

    public boolean isLoadingCompleted() {
        return downloadState == DownloadState.ok;
    }

    /**
     * Returns null when no URL is set or the loader has no disk cache. Otherwise it returns
     * whatever the cache maps the URL to, which loadVideo only trusts when it is non-null and
     * exists.
     */
    public File getVideoCacheFile() {
        if(videoUrl == null) {
            return null;
        }
        DiskCache dc = imageLoader.getDiskCache();
        if(dc == null) {
            return null;
        }
        File file = dc.get(videoUrl);
        return file;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setPlayHandlerOnClickListener(OnClickListener l) {
        viewPlayHandler.setOnClickListener(l);
    }

    public void setThumbnailOnClickListener(OnClickListener l) {
        viewThumbnail.setOnClickListener(l);
    }

    public void setThumbnailOnLongClickListener(OnLongClickListener l) {
        viewThumbnail.setOnLongClickListener(l);
    }


    /**
     * A static nested class with an explicit reference instead of an inner class; every callback
     * checks that reference for null before forwarding.
     */
    private static class InnerSimpleLoadingListener implements ImageLoadingListener, ImageLoadingProgressListener {

        private VideoImageView mVideoImageView;

        public InnerSimpleLoadingListener(VideoImageView videoImageView) {
            mVideoImageView = videoImageView;
        }

        public void onLoadingStarted(String imageUri, View view) {
            if(mVideoImageView == null) {
                return;
            }
            mVideoImageView.onLoadingStarted();
        }

        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if(mVideoImageView == null) {
                return;
            }
            mVideoImageView.onLoadingFailed(failReason);
        }

        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if(mVideoImageView == null) {
                return;
            }
            mVideoImageView.onLoadingComplete();
        }

        public void onLoadingCancelled(String imageUri, View view) {
            if(mVideoImageView == null) {
                return;
            }
            mVideoImageView.onLoadingCancelled();
        }

        public void onProgressUpdate(String imageUri, View view, int current, int total) {
            if(mVideoImageView == null) {
                return;
            }
            mVideoImageView.onLoadingProgressListener(current, total);
        }
    }


    /**
     * Outside listener that receives the same events after this view has updated its own state and
     * progress display.
     */
    public interface IWebImageLoadingListener {
        public void onLoadingStarted();

        public void onLoadingFailed(FailReason failReason);

        public void onLoadingComplete();

        public void onLoadingCancelled();

        public void onLoadingProgressListener(int current, int total);
    }
}
