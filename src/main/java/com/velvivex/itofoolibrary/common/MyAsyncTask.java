package com.velvivex.itofoolibrary.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's own replacement for the deprecated android.os.AsyncTask: onPreExecute runs on the
 * calling thread, doInBackground on the given executor, onPostExecute on the main thread.
 */
public abstract class MyAsyncTask<Params, Progress, Result> {
    private static final int POOL_SIZE = 4;

    // Up to four tasks run at once; further ones wait in the queue. Idle threads end after 30 s.
    public static final Executor THREAD_POOL_EXECUTOR;
    static {
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // four threads.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = executor;
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final MyAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
        // Runs before the task is queued and on the caller's thread, which is the main thread only
        // if executeOnExecutor was called there.
        onPreExecute();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                // If this throws, onPostExecute is never posted.
                final Result result = doInBackground(params);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
