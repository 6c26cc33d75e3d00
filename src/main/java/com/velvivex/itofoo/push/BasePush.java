/*
 * Base class for one push service: it keeps a service name and an optional registration callback.
 * Subclasses supply registering, lifecycle hooks and the stored registration state.
 */
package com.velvivex.itofoo.push;

import android.content.Context;

public abstract class BasePush {
	
	/**
	 * Fired by ServerUtilities.register once the server accepts the token; it may be null.
	 */
	protected IOnRegisteredCallback mOnRegisteredCallback;
	public interface IOnRegisteredCallback {
		void onRegistered(String deviceToken, BasePush push);
	}

	/**
	 * Appears in log lines and in the "Android:" + service device string sent to the server.
	 */
	private String mService;
	
    public void setService(String service) {
    	mService = service;
    }
    
    public final String getService() {
    	return mService;
    }

    public void setOnRegisteredCallback(IOnRegisteredCallback callback) {
    	mOnRegisteredCallback = callback;
    }
    
    public IOnRegisteredCallback getOnRegisteredCallback() {
    	return mOnRegisteredCallback;
    }

    abstract public void registerPush(Context context);
    abstract public void unRegisterPush(Context context);
    
    abstract public void onCreate(Context context);
    abstract public void onDestroy(Context context);

    /**
     * ServerUtilities calls this with true after a successful register, and with false before it
     * sends an unregister.
     */
    abstract public void setRegisteredOnServer(Context context, String regId, boolean flag);
    abstract public boolean isRegisteredOnServer(Context context);
    abstract public String getRegistrationId(Context context);
}
