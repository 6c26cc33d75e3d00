/*
 * A settings list item that shows the combined size of the image-loader disk cache and the app's
 * external cache directory, and clears both after the user confirms. start launches a background
 * scan thread plus a 150 ms timer, and both post to the main thread, where sendResult copies the
 * running size from the shared ASyncScanFileParameter into the item's detail text, so the figure
 * grows while the scan runs. stop cancels the timer and signals the scan to end. Clearing stops
 * any scan, shows a progress dialog and deletes the caches on a worker thread. It then switches
 * the dialog to its finish text, dismisses it and calls start again to show the new size.
 */
package com.velvivex.itofoolibrary.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.video.FileUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SItemPhotoCache extends ZListView.ZListProgressDetailItem {

    BaseFragment mFragment;
    Timer mTimer;
    Thread mThread;
    ImageUtility.ASyncScanFileParameter mParameter;
    Handler mHandler;

    public SItemPhotoCache(BaseFragment fragment) {
        mFragment = fragment;
        mTitleId = R.string.setting_cache_clear;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // getView runs on every bind, but start returns early while a scan is running, so
        // rebinding does not launch duplicate scans.
        start();
        return super.getView(inflater);
    }

    /**
     * Synchronized with stop and stopIfCurrent so that mThread, mTimer and mParameter change
     * together; a non-null mThread marks a running scan.
     */
    public synchronized void start () {
        if (mThread != null) {
            return;
        }
        mIsProgressing = true;
        // Bound to the main looper because sendResult updates the item's views.
        mHandler = new Handler(Looper.getMainLooper());
        mParameter = new ImageUtility.ASyncScanFileParameter();
        // The final local keeps this thread scanning into its own parameter even if a later start
        // replaces mParameter.
        final ImageUtility.ASyncScanFileParameter parameter = mParameter;
        mThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // get photo cache size
                ImageLoader imageLoader = ImageUtility.getPhotoCacheImageLoader(BaseApplication.sharedApplication());
                File photoCacheDir = imageLoader.getDiskCache().getDirectory();
                // With no disk cache directory the scan finishes at once, and the external cache
                // is not measured.
                if (photoCacheDir == null) {
                    stopIfCurrent();
                    sendResult();
                    return;
                }
                long timeStart = System.currentTimeMillis();
                // Both directories are measured into the same parameter, so the size shown is
                // their sum.
                ImageUtility.getDirectorySize(photoCacheDir, parameter);
                ImageUtility.getDirectorySize(BaseApplication.sharedApplication().getExternalCacheDir(), parameter);
                Log.d("PhotoCache", "getDirectorySize cost time: " + (System.currentTimeMillis()-timeStart));
                // Stops only if this thread is still the current scan, so an old thread that ends
                // after a stop and restart cannot stop the new scan; the final size is then
                // posted.
                stopIfCurrent();
                sendResult();
            }
        });
        mTimer = new Timer();
        // No delay and a 150 ms period, so the first update is immediate and then about six or
        // seven follow each second until stop cancels the timer.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendResult();
            }
        }, 0, 150);
        mThread.start();
    }

    /**
     * setStop asks the scan to end and the thread is also interrupted; clearing mThread lets start
     * run again.
     */
    public synchronized void stop () {
        if (mThread == null) {
            return;
        }
        mIsProgressing = false;
        mParameter.setStop();
        mTimer.cancel();
        mTimer = null;
        mThread.interrupt();
        mThread = null;
    }

    private synchronized void stopIfCurrent () {
        if (mThread == Thread.currentThread()) {
            stop();
        }
    }

    /**
     * Runs on the main thread and is skipped when the item has no view; it reads mParameter when
     * it runs, so it shows whichever scan is current.
     */
    public void sendResult () {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getItemView() == null)
                    return;
                mDetail = mParameter.getSize(getItemView().getContext());
                refillView(getItemView());
            }
        });
    }

    @Override
    public void onClick() {
        showAlert();
    }

    /**
     * Shown under a fixed tag so that closeAlert and checkResetAlertListener can find the same
     * dialog later.
     */
    private void showAlert() {
        ZDialogFragment.ZAlertOkCancelFragment frag = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.setting_cache_clear_alert, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                doClearCache();
            }

            @Override
            public void doNegativeClick() {

            }
        });
        frag.show(mFragment.getActionBarBaseActivity().getSupportFragmentManager(), TAG_ALERT_SETTING_CACHE_CLEAR);
    }

    private static final String TAG_ALERT_SETTING_CACHE_CLEAR = "setting_cache_clear_alert";

    /**
     * Returns quietly if the manager is destroyed or no matching dialog exists; dismissing while
     * allowing state loss lets this work after state has been saved.
     */
    public void closeAlert() {
        FragmentManager fragmentManager = mFragment.getActionBarBaseActivity().getSupportFragmentManager();
        if (fragmentManager.isDestroyed())
            return;
        Fragment frag = fragmentManager.findFragmentByTag(TAG_ALERT_SETTING_CACHE_CLEAR);
        if (frag == null)
            return;
        if (!(frag instanceof ZDialogFragment.ZAlertOkCancelFragment))
            return;
        ZDialogFragment.ZAlertOkCancelFragment alert = (ZDialogFragment.ZAlertOkCancelFragment) frag;
        alert.dismissAllowingStateLoss();
    }

    /**
     * Reattaches the clear action to a dialog already registered under the tag, so confirming it
     * still clears this item's cache.
     */
    public void checkResetAlertListener () {
        FragmentManager fragmentManager = mFragment.getActionBarBaseActivity().getSupportFragmentManager();
        Fragment frag = fragmentManager.findFragmentByTag(TAG_ALERT_SETTING_CACHE_CLEAR);
        if (frag == null)
            return;
        if (!(frag instanceof ZDialogFragment.ZAlertOkCancelFragment))
            return;
        ZDialogFragment.ZAlertOkCancelFragment alert = (ZDialogFragment.ZAlertOkCancelFragment) frag;
        alert.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                doClearCache();
            }

            @Override
            public void doNegativeClick() {

            }
        });
    }

    private void doClearCache () {
        // The size scan is stopped first so it does not run while the files are being deleted.
        stop();
        // show progressing
        final ZDialogFragment.ZProgressTextDialogFragment dlg = ZDialogFragment.ZProgressTextDialogFragment.newInstance(R.string.setting_cache_clear_progressing, R.string.setting_cache_clear_finish);
        // Not cancelable, so the user cannot dismiss the dialog while the caches are being
        // cleared.
        dlg.setCancelable(false);
        dlg.setOnDialogCreateViewListener(new ZDialogFragment.ZProgressTextDialogFragment.OnDialogCreateView() {
            @Override
            public void onViewCreate(final ZDialogFragment.ZProgressTextDialogFragment progressingDlg) {
                // The task starts on the dialog view's first layout and the listener removes
                // itself, so deletion runs once and only after the dialog is on screen.
                progressingDlg.getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        startTask(progressingDlg);
                    }
                });
            }
        });
        dlg.show(mFragment.getActionBarBaseActivity().getSupportFragmentManager(), "setting_cache_clear");
    }

    /**
     * Clears the disk cache, the memory cache and the external cache directory on a worker thread,
     * then returns to the main thread 500 ms later to show the finish text.
     */
    private void startTask(final ZDialogFragment.ZProgressTextDialogFragment dlg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageLoader imageLoader = ImageUtility.getPhotoCacheImageLoader(BaseApplication.sharedApplication());
                imageLoader.getDiskCache().clear();
                imageLoader.getMemoryCache().clear();
                FileUtils.deleteDir(BaseApplication.sharedApplication().getExternalCacheDir());
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update if the dialog's view is already gone.
                        if (dlg.getView() == null)
                            return;
                        dlg.getFirstLayer().setVisibility(View.INVISIBLE);
                        dlg.getSecondText().setVisibility(View.VISIBLE);
                        // Waits for the next draw pass so the finish text is laid out, then
                        // dismisses the dialog 500 ms later and restarts the size scan; returning
                        // false cancels that one draw pass.
                        dlg.getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                dlg.getView().getViewTreeObserver().removeOnPreDrawListener(this);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dlg.dismissAllowingStateLoss();
                                        start();
                                    }
                                }, 500);
                                return false;
                            }
                        });
                    }
                }, 500);
            }
        }).start();
    }
}
