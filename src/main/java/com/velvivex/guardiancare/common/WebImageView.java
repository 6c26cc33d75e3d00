/*
 * Image view that shows a picture from a URL. setImageURL either decodes a file already in the
 * download cache or starts a download whose callbacks are turned into Handler messages, which are
 * processed on the thread that created the Handler. That handler updates the download state and
 * the byte counters, which onDraw reads to paint a circular percentage overlay while the state is
 * start. Decoding runs in an AsyncTask that picks a sample size from the target dimensions and
 * stores the result in a process-wide LRU bitmap cache keyed by file path plus a tag. A failed
 * download restarts when the view is touched.
 */
package com.velvivex.guardiancare.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.network.DownloadFile;
import com.velvivex.guardiancare.photocropper.CropFileUtils;

import java.io.File;

/**
 * This ImageView reads URL of image and then downloads image automatically.<br/>
 * And you can set broken image and default image for share images.
 */
public class WebImageView extends RoundImageView {

    public enum ThumbnailSize {
        Small, Medium, Source,
    }

    private String imageURL = null;
    private boolean enableSample = true;
    private boolean showProgress = true;
    private int filterColor = 0;
    /**
     * Bytes reported by the latest progress message; onDraw divides writeSize by totalSize, and
     * both are reset to 0 when a download starts, succeeds or fails.
     */
    private long totalSize = 0, writeSize = 0;
    /**
     * Explicit target size for sampling; when either value is 0 the decoder falls back to the
     * measured size, then the laid-out size, then the layout params.
     */
    private int expShowWidth = 0;
    private int expShowHeight = 0;
    private boolean enableCache = true;          // Using cached bitmap for decoded image file
    private String cacheTag = "";

    public WebImageView(Context context) {
        super(context);
        init();
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public boolean isEnableSample() {
        return enableSample;
    }

    public void setEnableSample(boolean enableSample) {
        this.enableSample = enableSample;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setFilterColor(int filterColor) {
        this.filterColor = filterColor;
    }

    public void setEnableCache(boolean enable, String cacheTag) {
        this.enableCache = enable;
        // The tag is appended after a colon to the file path to form the cache key, so the same
        // file can be cached separately per tag; null is stored as an empty tag.
        this.cacheTag = cacheTag == null ? "" : cacheTag;
    }

    /**
     * Set image url to the image view.<br/>
     *
     * @param imageURL     The image url.
     * @param defaultImage The default image is shown before download image.
     * @param brokenImage  The image will be shown when error occur.
     */
    public void setImageURL(String imageURL, int defaultImage, int brokenImage) {
        // Stored first so that the download and decode paths below use the images given for this
        // URL.
        this.defaultImage = defaultImage;
        this.brokenImage = brokenImage;

        // A repeated URL is only logged; the load below still runs.
        if (this.imageURL != null && this.imageURL.compareToIgnoreCase(imageURL) == 0) {
            Log.i(TAG, "Same url: " + imageURL);
        }

        // Detaching the Handler from the old download callback keeps its messages away from this
        // view, so a late result for a previous URL cannot overwrite the new image.
        if (downloadHandler != null) {
            downloadHandler.setHandler(null);
            downloadHandler = null;
        }
        // Stops any decode still running for the previous URL.
        if (decodingImageFile != null) {
            decodingImageFile.cancel(true);
            decodingImageFile = null;
        }

        this.imageURL = imageURL;
        // An empty URL shows the default image and leaves the state at none, so no progress ring
        // is drawn.
        if (this.imageURL.isEmpty()) {
            downloadState = DownloadState.none;
            setImageResource(defaultImage);
        } else {
            // A non-empty path from the download cache means the file is already on disk, so it is
            // decoded without a download and without animation.
            String filePath = DownloadFile.getCacheFilePath(this.imageURL);
            if (filePath != null && !filePath.isEmpty()) {
                updateImageContent(filePath, false);
                downloadState = DownloadState.none;
            } else {
                downloadImage();
            }
        }
    }

    private void downloadImage() {
        // Shows the placeholder and resets the counters so that onDraw starts the ring at 0%.
        setImageResource(defaultImage);

        totalSize = 0;
        writeSize = 0;
        downloadHandler = new DownloadHandlerImpl();
        // This Handler is bound to the looper of the thread calling downloadImage; messages from
        // DownloadHandlerImpl are handled there.
        downloadHandler.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    // On success the file path arrives under the "image" key and is decoded with
                    // animate set.
                    case DIWHAT_OK:
                        String imageFile = msg.getData().getString("image");
                        downloadState = DownloadState.ok;
                        updateImageContent(imageFile, true);
                        totalSize = 0;
                        writeSize = 0;
                        break;
                    case DIWHAT_FAILED:
                        totalSize = 0;
                        writeSize = 0;
                        downloadState = DownloadState.failed;

                        Log.i(TAG, "Download image fialed: " + imageURL);
                        // Display broken image
                        if (brokenImage > 0) {
                            setImageDrawable(getResources().getDrawable(brokenImage));
                        } else {
                            invalidate(); // To show error.
                        }
                        break;
                    case DIWHAT_STEP:
                        Bundle data = msg.getData();
                        // Example: total 2000 and writed 500 make the next onDraw show 25%.
                        totalSize = data.getLong("total");
                        writeSize = data.getLong("writed");

                        invalidate();   // To show progressing.
                        break;
                }
            }
        });

        // Set before startDownload so the invalidate below draws the ring at 0%.
        downloadState = DownloadState.start;
        DownloadFile.startDownload(imageURL, downloadHandler);
        invalidate(); // To show start.
    }

    private void updateImageContent(String imageFile, boolean animate) {
        String destImageFile = imageFile;

        // The cache key is the file path, a colon and the tag, the same key getSampleBitmap uses;
        // a hit is shown at once and skips decoding.
        if (enableCache == true) {
            Bitmap bitmap = BitmapMemoryCache.instance().getBitmap(destImageFile + ":" + cacheTag);
            if (bitmap != null) {
                setImageBitmap(bitmap);
                Log.i(TAG, "using cached bitmap");
                return;
            }
        }

        if (decodingImageFile != null)
            decodingImageFile.cancel(true);

        try {
            // The placeholder is shown while decoding; getDrawable throws for the unset value -1
            // or a missing id, and that is ignored.
            setImageDrawable(getResources().getDrawable(defaultImage));
        } catch (Exception e) {
            // The default image may be unset or missing
        }

        // Both arguments are the same path, and doInBackground reads only the first.
        decodingImageFile = new DecodingImageFile();
        decodingImageFile.animate = animate;
        decodingImageFile.execute(imageFile, destImageFile);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if ((visibility == View.GONE || visibility == View.INVISIBLE) &&
                downloadHandler != null) {
            Log.i(TAG, "Give up download handler");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring is drawn only while a download is running and progress display is on; with an
        // unknown total of 0 it shows 0%.
        if (isShowProgress() && (downloadState == DownloadState.start)) {
            float percentage = 0;
            if (totalSize > 0)
                percentage = (float) writeSize / totalSize;

            Rect bounds = new Rect();
            getDrawingRect(bounds);
            // The radius is capped at half the smaller side so the circle fits, e.g. a radius of
            // 40 in a view 60 wide becomes 30.
            int radius = (int) getResources().getDimension(R.dimen.webimageview_radius);
            if (radius * 2 > bounds.width())
                radius = bounds.width() / 2;
            if (radius * 2 > bounds.height())
                radius = bounds.height() / 2;

            float angle = 360 * percentage;

            android.graphics.Path path = new android.graphics.Path();
            canvas.save();
            canvas.clipPath(path, android.graphics.Region.Op.UNION);

            // Translucent black disc behind the outline and the text.
            Paint paint = new Paint();
            paint.setColor(0x80000000);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);

            canvas.restore();

            paint.reset();
            paint.setColor(0xf0000000);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            // The outline is half-transparent white and 3 pixels wide.
            paint.setColor(0x80ffffff);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);

            paint.reset();
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(0xffffffff);
            float size = getResources().getDimension(R.dimen.webimageview_fontsize);
            paint.setTextSize(size);
            paint.setAntiAlias(true);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Moving the baseline by half of bottom plus top centres the text vertically; 0.257
            // renders as 25%.
            canvas.drawText(String.format("%d%%", (int) (percentage * 100)), bounds.centerX(), bounds.centerY() - (metrics.bottom + metrics.top) / 2, paint);
        }
    }

    public static class BitmapMemoryCache {
        /**
         * Single instance, created eagerly and shared by every WebImageView in the process.
         */
        private static BitmapMemoryCache bitmapMemoryCache = new BitmapMemoryCache();
        private LruCache<String, Bitmap> bitmapCache = null;

        private BitmapMemoryCache() {
            // The budget is a third of the maximum heap in bytes, and sizeOf returns byte counts,
            // so both use the same unit; e.g. a 192 MB maximum gives a 64 MB cache.
            long cacheSize = Runtime.getRuntime().maxMemory() / 3;
            bitmapCache = new LruCache<String, Bitmap>((int) cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                }
            };
        }

        public static BitmapMemoryCache instance() {
            return bitmapMemoryCache;
        }

        public void addBitmapCache(String cacheTag, Bitmap bitmap) {
            // An existing entry is kept, and a second bitmap under the same key is dropped instead
            // of replacing the first.
            if (bitmapCache.get(cacheTag) == null) {
                bitmapCache.put(cacheTag, bitmap);
            }
        }

        public Bitmap getBitmap(String cacheTag) {
            return bitmapCache.get(cacheTag);
        }

        public void clear() {
            bitmapCache.evictAll();
        }
    }

    /**
     * Call before setImageURL so that the next decode uses these dimensions for sampling.
     */
    public void setExpShowSize(int width, int height) {
        expShowWidth = width;
        expShowHeight = height;
    }

    /**
     * Decodes off the main thread, while onPreExecute captures the target size on the UI thread
     * before doInBackground runs.
     */
    private class DecodingImageFile extends AsyncTask<String, Integer, Bitmap> {
        public boolean animate = false;
        private int width = 0;
        private int height = 0;

        /**
         * Synchronous variant that measures, decodes and sets the image on the calling thread,
         * returning false when decoding produced nothing.
         */
        public boolean loadImage(String imageFile) {
            initialSampleInfo();
            Bitmap bm = getSampleBitmap(imageFile);
            return updateImage(bm);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            return getSampleBitmap(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            initialSampleInfo();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap only triggers a redraw, so the placeholder stays.
            updateImage(bitmap);
        }

        /**
         * Tries sizes in order (explicit, measured, current, then layout params), moving on
         * whenever either dimension is 0; layout params can be negative constants such as
         * MATCH_PARENT, which getSampleBitmap then treats as an unknown size.
         */
        private void initialSampleInfo() {
            height = expShowHeight;
            width = expShowWidth;
            if (height == 0 || width == 0) {
                height = getMeasuredHeight();
                width = getMeasuredWidth();
            }
            if (height == 0 || width == 0) {
                height = getHeight();
                width = getWidth();
            }
            if (height == 0 || width == 0) {
                ViewGroup.LayoutParams lp = getLayoutParams();
                if (lp != null) {
                    height = lp.height;
                    width = lp.width;
                }
            }
        }

        private Bitmap getSampleBitmap(String filePath) {
            Bitmap bitmap = null;
            String imageFile = filePath;
            if (enableSample) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;

                CropFileUtils.decodeImageFile(imageFile, opt);
                // outHeight stays 0 when the bounds-only pass fails, and then sampling is skipped.
                if (opt.outHeight != 0) // Bounds were decoded
                {
                    // The sample is 4 when the target size is unknown; otherwise it is the smaller
                    // ratio, e.g. a 4000x3000 file shown at 400x200 gives min(15, 10) = 10,
                    // leaving both sides at least as large as the target.
                    int smpsize = 4;
                    if (height > 0 && width > 0)
                        smpsize = Math.min(opt.outHeight / height, opt.outWidth / width);
                    opt.inSampleSize = smpsize;
                    opt.inJustDecodeBounds = false;
                    bitmap = CropFileUtils.decodeImageFile(imageFile, opt);
                }
            }

            // Falls back to a full decode when sampling is off or yielded nothing.
            if (bitmap == null) {
                bitmap = CropFileUtils.decodeImageFile(imageFile);
            }

            // A file that cannot be decoded is deleted from disk, while a good result is cached
            // under the path plus tag.
            if (bitmap == null) { // Remove broken file
                File fl = new File(imageFile);
                fl.delete();
            } else if (bitmap != null && enableCache == true) {
                BitmapMemoryCache.instance().addBitmapCache(filePath + ":" + cacheTag, bitmap);
            }
            return bitmap;
        }

        private boolean updateImage(Bitmap bm) {
            boolean result = true;
            if (bm == null) {
                invalidate(); // To show error.
                result = false;
            } else {
                setImageBitmap(bm);
            }
            return result;
        }
    }

    private void init() {
        // A touch restarts a failed download on ACTION_DOWN and consumes the event; every other
        // touch returns false so normal handling continues.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean b = false;
                if (downloadState == DownloadState.failed && event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.i(TAG, "Restart to download image: " + imageURL);
                    downloadImage();
                    b = true;
                }
                return b;
            }
        });
    }

    private static final String TAG = "WebImageView";
    /**
     * Message codes sent by DownloadHandlerImpl and handled by the Handler built in downloadImage.
     */
    static final int DIWHAT_OK = 1;
    static final int DIWHAT_FAILED = 2;
    static final int DIWHAT_STEP = 3;

    /**
     * none means idle or loaded from cache, start means downloading with the ring drawn, ok means
     * downloaded, and failed lets a touch retry.
     */
    enum DownloadState {
        none,
        start,
        ok, failed,
    }

    private DownloadHandlerImpl downloadHandler;
    private DownloadState downloadState = DownloadState.none;
    private DecodingImageFile decodingImageFile = null;        // For decoding image file in background

    /**
     * -1 means unset, and brokenImage is used only when it is above 0.
     */
    private int brokenImage = -1;
    private int defaultImage = -1;

    private class DownloadHandlerImpl implements DownloadFile.IDownloadFileHandler {

        /**
         * Set to null by setImageURL to detach a superseded download; every callback checks it
         * before sending.
         */
        Handler handler;

        void setHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void downloadFile(long totalsize, long writedSize) {
            if (handler != null) {
                // obtainMessage targets this handler, so sendToTarget delivers the progress on the
                // handler's thread.
                Message msg = handler.obtainMessage(DIWHAT_STEP);
                Bundle bdl = new Bundle();
                bdl.putLong("total", totalsize);
                bdl.putLong("writed", writedSize);
                msg.setData(bdl);
                msg.sendToTarget();
            }
        }

        @Override
        public void downloadFileError(DownloadFile.DownloadError error) {
            if (handler != null) {
                Message msg = handler.obtainMessage(DIWHAT_FAILED);
                msg.sendToTarget();
            }
        }

        @Override
        public void downloadFinished(String filePath) {
            if (handler != null) {
                Message msg = handler.obtainMessage(DIWHAT_OK);
                Bundle bdl = new Bundle();
                bdl.putString("image", filePath);
                msg.setData(bdl);
                msg.sendToTarget();
            }
        }
    }
}
