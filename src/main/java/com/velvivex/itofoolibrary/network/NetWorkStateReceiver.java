/*
 * Holds the last connection state in mConnected and reports to the listener only when a broadcast
 * shows a different state. The baseline is sampled at registration. mRegistered keeps the receiver
 * from being registered or unregistered twice. Calling registerReceiver again only swaps the
 * listener and takes a new baseline.
 */
package com.velvivex.itofoolibrary.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Tells one screen when the device's connection comes and goes. The screen registers it while it
 * shows (registerReceiver) and removes it again (unregisterReceiver); only changes are reported,
 * not the state found at registration.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    private NetWorkStateListener mListener;
    private boolean mConnected;
    private boolean mRegistered = false;

    public void registerReceiver(Context context, NetWorkStateListener listener) {
        if (context == null) {
            return;
        }
        mListener = listener;
        // CONNECTIVITY_ACTION is a sticky broadcast and arrives right after registering; with this
        // baseline it matches and is dropped.
        mConnected = Network.isNetworkConnected();
        if (!mRegistered) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mRegistered = true;
        }
    }

    public void unregisterReceiver(Context context) {
        // Cleared even when context is null, so no callback follows an unregister.
        mListener = null;
        if (context != null && mRegistered) {
            mRegistered = false;
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean connected = Network.isNetworkConnected();
        if (connected == mConnected) {
            return;
        }
        mConnected = connected;
        // Read once, so an unregister between the check and the call cannot turn it null.
        NetWorkStateListener listener = mListener;
        if (listener != null) {
            if (connected) {
                listener.onNetWorkOpen();
            } else {
                listener.onNetWorkClose();
            }
        }
    }
}
