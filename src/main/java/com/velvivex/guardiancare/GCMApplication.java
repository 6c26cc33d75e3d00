/*
 * Application subclass that forwards each push hook inherited from ItofooApplication (create,
 * destroy, register, unregister) to the shared GCMPush.sInstance, passing itself as the context;
 * onCreate and onTerminate only defer to the superclass.
 */
package com.velvivex.guardiancare;

import com.velvivex.itofoogcm.GCMPush;

public class GCMApplication extends ItofooApplication {


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }
    

    @Override
    public void onCreatePush() {
        GCMPush.sInstance.onCreate(this);
    }


    @Override
    public void onDestroyPush() {
        GCMPush.sInstance.onDestroy(this);
    }


    @Override
    public void registerPush() {
        GCMPush.sInstance.registerPush(this);
    }


    @Override
    public void unRegisterPush() {
        GCMPush.sInstance.unRegisterPush(this);
    }

}
