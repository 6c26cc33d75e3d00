/*
 * Abstract application base that does its setup only when running in the app's own main process.
 * There it publishes itself as the shared instance and creates the main-thread handler. It then
 * prepares the encryption key, the native SQLCipher library, notification channels, sound,
 * subclass instances, preferences, modules and the router. As an activity lifecycle listener it
 * keeps a list of live activities, a created-minus-destroyed count and a started-minus-stopped
 * count, which serves as the foreground test. The changeToForeground and changeToBackground hooks
 * fire on that count's 0→1 and 1→0 transitions. A locale change seen in onConfigurationChanged
 * makes every tracked activity recreate. Subclasses supply the app-specific parts, such as
 * strategy, database setup, event UI and the screens for events, chat and web apps.
 */
package com.velvivex.itofoolibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.CursorWindow;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.velvivex.itofoo.notification.Channel;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.push.DeviceUuidFactory;
import com.velvivex.itofoo.sound.SoundPlayManager;
import com.velvivex.itofoolibrary.chat.SearchUtility;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.home.BabyProfileFragment;
import com.velvivex.itofoolibrary.log.LogProcess;
import com.velvivex.itofoolibrary.network.security.KeyUtils;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.setting.LanguageConfig;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.SPUtility;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Assigned only in the main process during onCreate, so sharedApplication returns null before
     * then and in any other process; callers that dereference it need the main process.
     */
    private static BaseApplication sApplication;

    protected static final String TAG = "Application";

    protected boolean mIsMainProcess;
    /**
     * Counts every activity that is started and not yet stopped, whatever its class: it goes up in
     * onActivityStarted and down in onActivityStopped.
     */
    private int mainActivityActiveCount = 0;

    private DeviceUuidFactory deviceUuidFactory;

    private final ArrayList<Activity> mActivityList = new ArrayList<>();
    /**
     * Goes up in onActivityCreated and down in onActivityDestroyed; it is kept separately from
     * mActivityList.
     */
    private int activityCount = 0;
    
    protected boolean mLocaleChanged;
    protected boolean mLocaleForeground;

    /**
     * Null until onCreate runs in the main process, and null again after onTerminate.
     */
    private Handler mainThreadHandler;

    protected static boolean sPushInitialized;
    protected IEventUICreator mEventUICreator;

    public BaseApplication() {
    }

    public static BaseApplication sharedApplication() {
        return sApplication;
    }
    
    public abstract boolean getEnableLog();
    public abstract IStrategy getStrategy();

    public abstract Class getMainActivityClass();

    public abstract BabyProfileFragment createBabyProfileFragment(int toddlerIndex);
    public abstract boolean isApplicationGuardianCare();
    public abstract void initializeDatabase() throws Exception;

    public abstract int getLaunchDrawable();

    public abstract void addModuleApplication();

    public DeviceUuidFactory getDeviceUuidFactory() {

        // Built on the first request and cached for later calls.
        if(deviceUuidFactory == null){
            deviceUuidFactory = new DeviceUuidFactory(this);
        }

        return deviceUuidFactory;
    }

    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    public int getMainActivityActiveCount() {
        return mainActivityActiveCount;
    }

    public boolean isForeground() {
        return getMainActivityActiveCount() > 0;
    }

    @SuppressWarnings("unused")
    public ArrayList<Activity> getActivityList() {
        return mActivityList;
    }

    @Nullable
    public Activity getTopActivity() {
        if (!mActivityList.isEmpty()) {
            // Walks from the newest entry to the oldest, so the most recently created activity
            // that is not finishing wins; with [Main, Detail(finishing)] it returns Main.
            for (int i = mActivityList.size() - 1; i >= 0; --i) {
                Activity activity = mActivityList.get(i);
                if (activity != null && !activity.isFinishing()) {
                    return activity;
                }
            }
        }
        return null;
    }

    public <T> T getActivityByClass(Class<T> clazz) {
        if (!mActivityList.isEmpty()) {
            for (int i = mActivityList.size() - 1; i >= 0; --i) {
                Activity activity = mActivityList.get(i);
                // Matching uses exact class equality, so an instance of a subclass of clazz does
                // not match; the unchecked cast depends on that equality.
                if ((activity != null && !activity.isFinishing()) && (activity.getClass().equals(clazz))) {
                    return (T) activity;
                }
            }
        }
        return null;
    }

    public int getActivityCount() {
        return activityCount;
    }

    public static String getCurrentTime() {
        // A new formatter is built on each call, using the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ZZZZ");
        GregorianCalendar calendar = new GregorianCalendar();
        return sdf.format(calendar.getTime());
    }

    public static String getProcessName(Context cxt) {
        // Finds this process by its pid among the running app processes; returns null when that
        // list is null or no entry has the pid.
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) cxt.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    private boolean isMainProcess() {
        try {
            String packageName = this.getPackageName();
            String processName = getProcessName(this);
            Log.d(TAG, "isMainProcess packageName = " + packageName + ", processName = " + processName);
            // The main process is the one whose name equals the package name; a null process name
            // gives false, and so does any exception.
            return this.getPackageName().equals(processName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate " + this + ", currentTime = " + getCurrentTime());
        super.onCreate();

        // The rest of onCreate, and the work in onTerminate, onLowMemory and
        // onConfigurationChanged, is gated on this flag, so other processes skip all of it.
        mIsMainProcess = isMainProcess();

        if (mIsMainProcess) {
            // Published first, so code reached from the initialization below can already call
            // sharedApplication.
            sApplication = this;

            // The no-argument Handler binds to the current thread's looper, which during
            // Application.onCreate is the main thread.
            mainThreadHandler = new Handler();

            if(!KeyUtils.hasKey()){
                KeyUtils.initializeKey(this);
            }

            // Loads the native SQLCipher library once per main process, before the subclass
            // initialization hooks below run.
            System.loadLibrary("sqlcipher");

            BaseInitialize();

            // init base instances first.
            initializeInstances();

            // getEventUICreator returns whatever mEventUICreator holds after this subclass hook;
            // nothing in this class assigns that field.
            registerEventCreator();

            registerActivityLifecycleCallbacks(this);

            // SPUtility.init runs after BaseInitialize, initializeInstances and
            // registerEventCreator, so those steps execute before it.
            SPUtility.init(this);

            addModuleApplication();

            AppRouter.get().onCreate();

            try {
                // Uses reflection to raise the private static cursor window size to 10 * 1024 *
                // 1024 = 10,485,760 bytes, so larger rows fit in a query cursor. If the field does
                // not exist, the exception is only printed and the default size stays.
                Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
                field.setAccessible(true);
                field.set(null, 10 * 1024 * 1024);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTerminate() {
        Log.i(TAG, "onTerminate " + this);

        if (mIsMainProcess) {
            LogProcess.terminateProcess();

            unregisterActivityLifecycleCallbacks(this);

            // Cleared so that callers of getMainThreadHandler after termination get null.
            mainThreadHandler = null;
        }

        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "onLowMemory " + this);
        super.onLowMemory();

        if (mIsMainProcess) {
            ImageUtility.onLowMemory();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        Log.i(TAG, "attachBaseContext: " + base);
        super.attachBaseContext(LanguageConfig.attachContext(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged: " + newConfig.locale);
        super.onConfigurationChanged(newConfig);

        if (mIsMainProcess) {
            LanguageConfig.onConfigurationChanged(newConfig);
            
            // The result of checkContextLocale decides whether activities are recreated below;
            // mLocaleForeground records the foreground state at the moment of the change.
            mLocaleChanged = LanguageConfig.checkContextLocale(getApplicationContext());
            mLocaleForeground = isForeground();
            
            Log.i(TAG, "onConfigurationChanged LocaleChanged = " + mLocaleChanged + ", isForeground = " + mLocaleForeground
                    + ", application.locale = " + getApplicationContext().getResources().getConfiguration().locale);
            
            if (mLocaleChanged) {
                // Each tracked activity first receives the new configuration and is then
                // recreated, so its resources reload in the new locale.
                for (Activity activity : mActivityList) {
                    activity.onConfigurationChanged(newConfig);

                    activity.recreate();
                }
            }
        }
    }

    protected void finishAllActivity() {
        // Iterates over a copy because finishing can lead to onActivityDestroyed removing entries
        // from mActivityList.
        ArrayList<Activity> list = new ArrayList<>(mActivityList);
        for (Activity activity : list) {
            activity.finish();
        }
    }
    
    /**
     * Empty hooks for subclasses, called when the started count goes from 0 to 1 (this one) and
     * from 1 to 0 (the next).
     */
    protected void changeToForeground(Activity activity) {
    }

    protected void changeToBackground(Activity activity) {
    }
    
    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "Activity " + activity.getLocalClassName() + " PreCreated, savedInstanceState = " + savedInstanceState);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "Activity " + activity.getLocalClassName() + " created, savedInstanceState = " + savedInstanceState);
        
        ++activityCount;
        mActivityList.add(activity);
    }

    @Override
    public void onActivityPreStarted(Activity activity) {
        Log.i(TAG, "Activity " + activity.getLocalClassName() + " PreStarted");
    }
    
    @Override
    public void onActivityStarted(Activity activity) {
        Log.i(TAG, "Activity " + activity.getLocalClassName() + " started");
        
        ++mainActivityActiveCount;
        // Only the 0→1 transition counts as coming to the foreground. When moving from activity A
        // to B, B starts (count 2) before A stops (count 1), so no background/foreground flip
        // happens in between.
        if (mainActivityActiveCount == 1) {
            changeToForeground(activity);
        }
    }
    
    @Override
    public void onActivityResumed(Activity activity) {
        Log.i(TAG, "Activity " + activity.getLocalClassName() + " resumed");
    }
    
    @Override
    public void onActivityPaused(Activity activity) {
        Log.i(TAG, "Activity " + activity.getLocalClassName() + " paused");
    }
    
    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(TAG, "Activity " + activity.getLocalClassName() + " stopped");
        
        --mainActivityActiveCount;
        // Fires only when the last started activity stops.
        if (mainActivityActiveCount == 0) {
            changeToBackground(activity);
        }
    }
    
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.i(TAG, "Activity " + activity.getLocalClassName() + " saveInstanceState, outState = " + outState);
    }
    
    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i(TAG, "Activity " + activity.getLocalClassName() + " destroyed");
        
        --activityCount;
        
        // Removing the destroyed activity keeps getTopActivity and getActivityByClass from
        // returning it.
        mActivityList.remove(activity);
    }

    private void BaseInitialize() {
        // Notification channels exist only on API 26 (O) and later, so the call is skipped on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Channel.initChannels(this);
        }

        SoundPlayManager.sInstance.initialize(this);

        // Clears the disk cache of the commit-form photo image loader on every main-process start.
        ImageUtility.getCommitFormPhotoImageLoader(this).getDiskCache().clear();
    }

    public void directLog2File(String filePath) {
        // Starts LogProcess writing to the given path; onTerminate calls
        // LogProcess.terminateProcess in the main process.
        LogProcess.createLogProcess(this, filePath);
    }

    public abstract void initializeInstances();

    public interface IEventUICreator {
        Class getEventClass(ItofooProtocol.BabyEvent type, EventInformation eventInformation);
        boolean isEventTypeRegistered(ItofooProtocol.BabyEvent type);
    }

    public abstract void registerEventCreator();

    public abstract void openEventActivity(BaseFragment context, JSONObject data, boolean isSaveMode);

    public IEventUICreator getEventUICreator() {
        return mEventUICreator;
    }

    public void openChatActivity(BaseFragment context, JSONObject data) {

        SearchUtility.openChatActivity(context, data);
    }

    public abstract void openKeyEventActivity(BaseFragment context, JSONObject data);

    public abstract void openNativeApp(BaseFragment context, JSONObject data);

    public abstract void openWebViewApp(BaseFragment context, JSONObject data, ArrayList<Integer> queryEventTypes);
}
