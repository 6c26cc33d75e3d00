/*
 * Shows an image from a URI through a Universal Image Loader instance and, while a network
 * download runs, paints a round percentage badge over it. init picks the loader from the
 * loaderMode attribute and builds the base display options. Each setImageURL call clones those
 * options into mBuilder, guesses where the image will come from, and starts displayImage. One
 * static listener receives the loader's callbacks for every instance and passes each one to the
 * view named in it. That view updates downloadState and the byte counts, redraws, and forwards the
 * event to the optional IWebImageLoadingListener, while onDraw reads the same state to decide
 * whether to draw the badge.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.util.ImageUtility;

import java.io.File;

/**
 * 支持多种来源的加载图像器
 */
public class WebImageView extends RoundImageView {
    /**
     * Values of the loaderMode attribute; any value other than 1 falls back to the photo cache
     * loader.
     */
    private static final int IMAGE_LOADER_MODE_PHOTO_CACHE = 0;
    private static final int IMAGE_LOADER_MODE_APP_STORAGE = 1;

    /**
     * Holds no state, so one instance serves every view; the view to update arrives as the
     * callback's view argument.
     */
    private static final InnerSimpleLoadingListener sInnerSimpleLoadingListener = new InnerSimpleLoadingListener();
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    protected String mUrl;
    /**
     * Options of the last setImageURL call, reused by loadImage, so loadImage needs a setImageURL
     * call before it.
     */
    protected DisplayImageOptions.Builder mBuilder;

    private boolean showProgress = true;
    enum DownloadState {
        none, start, ok, failed
    }
    /**
     * Guess, made before each load, of where the image comes from; only NETWORK lets onDraw show
     * the badge, so cached images never flash it.
     */
    private LoadedFrom loadedFrom;
    private DownloadState downloadState = DownloadState.none;
    /**
     * Bytes expected and received as last reported; zeroed on start, completion and cancel so each
     * new load begins at 0%.
     */
    private long totalSize = 0;
    private long writeSize = 0;
    /**
     * Badge radius and text size in pixels, taken from attributes or the library's dimension
     * defaults.
     */
    private float progressRadius;
    private float progressFontSize;

    public interface IWebImageLoadingListener {
        void onLoadingStarted();
        void onLoadingFailed(FailReason failReason);
        void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);
        void onLoadingCancelled();
        void onLoadingProgressListener(int writtenBytes, int totalBytes);
    }
    private IWebImageLoadingListener loadingListener;

    public WebImageView(Context context) {
        super( context );
        init(context, null);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super( context, attrs );
        init(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // With attrs null, as from the one-argument constructor, the defaults given below apply.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WebImageView);
        int loaderMode = ta.getInt(R.styleable.WebImageView_loaderMode, IMAGE_LOADER_MODE_PHOTO_CACHE);
        progressRadius = ta.getDimension(R.styleable.WebImageView_progressRadius, getResources().getDimension(R.dimen.webimageview_radius));
        progressFontSize = ta.getDimension(R.styleable.WebImageView_progressFontSize, getResources().getDimension(R.dimen.webimageview_fontsize));
        ta.recycle();

        // Skipped in the layout editor, so imageLoader and displayOptions stay null there.
        if ( !isInEditMode() ) {
            if (loaderMode == IMAGE_LOADER_MODE_APP_STORAGE)
                setImageLoader(ImageUtility.getAppStorageImageLoader(context));
            else
                setImageLoader(ImageUtility.getPhotoCacheImageLoader(context));

            initDisplayOptions();
        }
    }

    protected void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Base options copied by every setImageURL call: memory and disk caching, EXIF orientation,
     * and RGB_565 bitmaps at two bytes per pixel instead of four.
     */
    private void initDisplayOptions() {
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Checks the memory cache, then the disk cache, then the scheme, so only an uncached http or
     * https URI gives NETWORK. Empty URLs and other schemes, such as file or content URIs, give
     * DISC_CACHE, which keeps the badge hidden.
     */
    private LoadedFrom getLoadedFromByUrl(String url) {
        if ( TextUtils.isEmpty(url) )
            return LoadedFrom.DISC_CACHE;

        Bitmap bitmap = imageLoader.getMemoryCache().get(url);
        // A recycled bitmap in the memory cache can't be drawn, so it does not count as a hit.
        if ( bitmap != null && !bitmap.isRecycled() )
            return LoadedFrom.MEMORY_CACHE;

        File fcache = imageLoader.getDiskCache().get(url);
        // A missing or zero-length cache file counts as a miss.
        if ( fcache != null && fcache.exists() && fcache.length() > 0 )
            return LoadedFrom.DISC_CACHE;

        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(url);
        switch (scheme) {
            case HTTP:
            case HTTPS:
                return LoadedFrom.NETWORK;
        }

        return LoadedFrom.DISC_CACHE;
    }

    /**
     * The options are rebuilt from displayOptions on each call, so placeholders from an earlier
     * call don't carry over. An id of zero or less adds no placeholder or fail image.
     */
    public void setImageURL(String url, int defaultId, int failId) {
        mUrl = url;
        mBuilder = new DisplayImageOptions.Builder();
        mBuilder.cloneFrom(displayOptions);
        if ( defaultId > 0 ) {
            mBuilder.showImageForEmptyUri(defaultId);
            mBuilder.showImageOnLoading(defaultId);
        }
        if ( failId > 0 ) {
            mBuilder.showImageOnFail(failId);
        }
        // Set before displayImage starts, so the callbacks and onDraw see the guess for this URL
        // and not for the previous one.
        loadedFrom = getLoadedFromByUrl(url);
        // The same listener object serves as both the loading listener and the progress listener.
        imageLoader.displayImage(url, this, mBuilder.build(), sInnerSimpleLoadingListener, sInnerSimpleLoadingListener);
    }
    /**
     * Works like the id overload, but the given displayer shows the bitmap and no placeholder or
     * fail image is added.
     */
    public void setImageURL(String url, BitmapDisplayer bitmapDisplayer) {
        mUrl = url;
        mBuilder = new DisplayImageOptions.Builder();
        mBuilder.cloneFrom(displayOptions);
        mBuilder.displayer(bitmapDisplayer);

        loadedFrom = getLoadedFromByUrl(url);
        imageLoader.displayImage(url, this, mBuilder.build(), sInnerSimpleLoadingListener, sInnerSimpleLoadingListener);
    }

    /**
     * Reloads mUrl with the last options; the source guess is made again because the image may be
     * cached by now.
     */
    protected void loadImage() {
        loadedFrom = getLoadedFromByUrl(mUrl);
        imageLoader.displayImage(mUrl, this, mBuilder.build(), sInnerSimpleLoadingListener, sInnerSimpleLoadingListener);
    }

    public void setImageLoadingListener(IWebImageLoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    private static class InnerSimpleLoadingListener implements ImageLoadingListener, ImageLoadingProgressListener {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // The cast assumes the loader only reports views that this class handed to it.
            WebImageView imageView = (WebImageView) view;
            if ( imageView == null )
                return;
            imageView.onLoadingStarted();
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            WebImageView imageView = (WebImageView) view;
            if ( imageView == null )
                return;
            imageView.onLoadingFailed(failReason);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            WebImageView imageView = (WebImageView) view;
            if ( imageView == null )
                return;
            imageView.onLoadingComplete(imageUri, view, loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            WebImageView imageView = (WebImageView) view;
            if ( imageView == null )
                return;
            imageView.onLoadingCancelled();
        }

        @Override
        public void onProgressUpdate(String imageUri, View view, int current, int total) {
            WebImageView imageView = (WebImageView) view;
            if ( imageView == null )
                return;
            imageView.onLoadingProgressListener(current, total);
        }
    }

    /**
     * Entering start with zeroed counts draws the badge at 0% until progress arrives, for a load
     * predicted to come from the network.
     */
    private void onLoadingStarted() {
        downloadState = DownloadState.start;
        totalSize = 0;
        writeSize = 0;
        invalidate();

        if ( loadingListener != null )
            loadingListener.onLoadingStarted();
    }

    private void onLoadingFailed(FailReason failReason) {
        downloadState = DownloadState.failed;
        // On an out-of-memory failure the loader's memory cache is emptied to free bitmaps; other
        // failure types only change the state.
        switch (failReason.getType()) {
            case OUT_OF_MEMORY:
                imageLoader.getMemoryCache().clear();
                break;
        }
        invalidate();

        if ( loadingListener != null )
            loadingListener.onLoadingFailed(failReason);
    }

    private void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        downloadState = DownloadState.ok;
        totalSize = 0;
        writeSize = 0;
        invalidate();

        if ( loadingListener != null )
            loadingListener.onLoadingComplete(imageUri, view, loadedImage);
    }

    private void onLoadingCancelled() {
        // Only a running load drops back to none; an ok or failed state stays, so
        // isLoadingCompleted is not reset by a late cancel.
        if ( downloadState == DownloadState.start ) {
            downloadState = DownloadState.none;
        }
        totalSize = 0;
        writeSize = 0;
        invalidate();

        if ( loadingListener != null )
            loadingListener.onLoadingCancelled();
    }

    /**
     * For example, 30000 of 120000 bytes makes onDraw show 25%.
     */
    private void onLoadingProgressListener(int current, int total) {
        totalSize = total;
        writeSize = current;
        invalidate();

        if ( loadingListener != null )
            loadingListener.onLoadingProgressListener(current, total);
    }

    public boolean isLoadingStarted() {
        return downloadState == DownloadState.start;
    }
    public boolean isLoadingCompleted() {
        return downloadState == DownloadState.ok;
    }

    public File getCacheFile(String url) {
        return imageLoader.getDiskCache().get(url);
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn only for a running load that was predicted to come from the network.
        if ( isShowProgress() && downloadState == DownloadState.start && loadedFrom == LoadedFrom.NETWORK ) {
            float progress = 0;
            // With a total of 0 or less the text stays at 0%, which avoids a division by zero.
            if ( totalSize > 0 )
                progress = writeSize / (float)totalSize;

            Rect rect = new Rect();
            getDrawingRect(rect);

            // The radius is clamped to half the shorter side so the circle fits; a 60 px radius in
            // an 80 by 200 view becomes 40.
            int radius = (int)progressRadius;
            if ( radius * 2 > rect.width())
                radius = rect.width() / 2;
            if ( radius * 2 > rect.height())
                radius = rect.height() / 2;

            // The clip keeps the translucent fill inside the circle; from Android 9 the overload
            // without a Region.Op is used, because clip ops that expand the clip are rejected
            // there.
            Path path = new Path();
            path.addCircle(rect.centerX(), rect.centerY(), radius, Path.Direction.CW);
            canvas.save();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                canvas.clipPath(path);
            else
                canvas.clipPath(path, Region.Op.UNION);

            // A half-transparent black disc goes behind the text, followed by a 3 px
            // half-transparent white ring on the same circle.
            Paint bgPaint = new Paint();
            bgPaint.setColor(0x80000000);
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setAntiAlias(true);
            canvas.drawCircle(rect.centerX(), rect.centerY(), radius, bgPaint);
            canvas.restore();

            bgPaint.reset();
            bgPaint.setColor(0xF0000000);
            bgPaint.setAntiAlias(true);
            bgPaint.setStyle(Paint.Style.STROKE);
            bgPaint.setStrokeWidth(3);
            bgPaint.setColor(0x80FFFFFF);
            canvas.drawCircle(rect.centerX(), rect.centerY(), radius, bgPaint);

            bgPaint.reset();
            bgPaint.setTextAlign(Paint.Align.CENTER);
            bgPaint.setColor(Color.WHITE);
            bgPaint.setTextSize(progressFontSize);
            bgPaint.setAntiAlias(true);
            Paint.FontMetrics fm = bgPaint.getFontMetrics();
            // Subtracting the midpoint of the font's top and bottom centres the text vertically on
            // the circle; progress 0.256 prints 25%.
            canvas.drawText(String.format("%d%%", (int)(progress * 100)), rect.centerX(), rect.centerY() - ((fm.bottom + fm.top) / 2f), bgPaint);
        }
    }

    /**
     * Takes effect on the next redraw; nothing is invalidated here.
     */
    public void setProgressRadius(float progressRadius) {
        this.progressRadius = progressRadius;
    }

    public void setProgressFontSize(float progressFontSize) {
        this.progressFontSize = progressFontSize;
    }
}
