package com.velvivex.itofoolibrary.im;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.velvivex.itofoo.notification.Channel;
import com.velvivex.itofoolibrary.BaseApplication;

/**
 * Keeps the process alive for messaging; it does no work itself and cannot be bound.
 */
public class IMService extends Service
{
    private static final String TAG = "IMService";

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate");

        super.onCreate();

        // From Android O a service started with startForegroundService must call startForeground
        // soon, or the system stops it with an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Notification notification = new Notification.Builder(getApplicationContext(),
                    Channel.getNotificationAppDefaultId(BaseApplication.sharedApplication().getApplicationContext()))
                    .build();
            startForeground(Channel.generateNotificationSN(), notification);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand intent = " + intent + ", flags = " + flags + ", startId = " + startId);
        super.onStartCommand(intent, flags, startId);
        // Asks the system to recreate the service after it is killed, with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Must match onCreate: on O and later the foreground start requires the startForeground call
     * made there.
     */
    public static void startIMService()
    {
        Context context = BaseApplication.sharedApplication();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, IMService.class));
            return;
        }
        context.startService(new Intent(context, IMService.class));
    }

    public static void stopIMService()
    {
        Context context = BaseApplication.sharedApplication();
        context.stopService(new Intent(context, IMService.class));
    }
}
