/*
 * Registers the app's default notification channel and looks it up again by the same
 * string-resource id. It also hands out increasing integers from two static counters, one for
 * notification numbers and one for request codes. getDefaultChannel gets null from
 * NotificationManager until initChannels has created the channel.
 */
package com.velvivex.itofoo.notification;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.velvivex.itofoolibrary.R;

import java.util.ArrayList;
import java.util.List;

public class Channel {
	static int notificationSN;
	static int requestCode;
	
    /**
     * No version check is made here, and NotificationChannel needs API 26 or higher.
     */
    @SuppressLint("NewApi")
	public static void initChannels(Context context) {  
		List<NotificationChannel> channels = new ArrayList<>();

        // Uses default importance, with vibration, lights and the badge enabled.
        NotificationChannel channel = new NotificationChannel(context.getString(R.string.notification_app_default_id),
		        context.getString(R.string.notification_app_default_description),
		        NotificationManager.IMPORTANCE_DEFAULT);
		channel.enableVibration(true);
		channel.enableLights(true);
		channel.setShowBadge(true);
        channels.add(channel);
        
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
        notificationManager.createNotificationChannels(channels);
    } 
	
    @SuppressLint("NewApi")
	public static NotificationChannel getDefaultChannel(Context context) {  
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
        return notificationManager.getNotificationChannel(getNotificationAppDefaultId(context));
    }
	
	/**
	 * Pre-increments, so the first value is 1. Once the counter wraps below zero after
	 * Integer.MAX_VALUE, it restarts at 0 and returns 1 again. The counter resets whenever the
	 * process restarts.
	 */
	public static int generateNotificationSN() {
		if(notificationSN < 0) {
			notificationSN = 0;
		}
		
		return ++notificationSN;
	}
	
	public static String getNotificationAppDefaultId(Context context) {
		return context.getString(R.string.notification_app_default_id);
	}
	
	/**
	 * Same scheme as generateNotificationSN, but with its own counter, so the two sequences are
	 * independent.
	 */
	public static int generateRequestCode() {
		if(requestCode < 0) {
			requestCode = 0;
		}
		
		return ++requestCode;
	}
}
