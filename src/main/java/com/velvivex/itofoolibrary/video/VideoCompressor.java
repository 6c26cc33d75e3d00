/*
 * Runs one video compression off the main thread. onPreExecute notifies the observer, then
 * doInBackground passes the source URI and output path to the shared MediaController.
 * onPostExecute reports the boolean result back on the main thread.
 */
package com.velvivex.itofoolibrary.video;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.velvivex.video.MediaController;

public class VideoCompressor extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "VideoCompressor";

    private Context mContext;
    private Uri mVideoUri;
    private String mCompressedPath;
    private ProgressObserver mObserver;

    public VideoCompressor(Context context, Uri videoUri, String compressedPath, ProgressObserver observer) {
        // Keeps only the application context, so the running task holds no reference to an
        // Activity.
        mContext = context.getApplicationContext();
        mVideoUri = videoUri;
        mCompressedPath = compressedPath;
        mObserver = observer;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mObserver.onStart();

        Log.d(TAG, "Start video compression");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return MediaController.getInstance().convertVideo(mContext, mVideoUri, mCompressedPath);
    }

    @Override
    protected void onPostExecute(Boolean compressed) {
        super.onPostExecute(compressed);
        // The observer hears failures too, as false; only success is logged here.
        mObserver.onEnd(compressed);

        if (compressed) {
            Log.d(TAG, "Compression successfully!");
        }
    }

  public interface ProgressObserver {

      void onStart();

      void onEnd(Boolean compressed);
  }
}
