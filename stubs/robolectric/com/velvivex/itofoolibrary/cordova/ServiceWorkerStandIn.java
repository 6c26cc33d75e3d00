package com.velvivex.itofoolibrary.cordova;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks (getInstance
 * throws): Cordova's SystemWebViewClient, made when CordovaWebActivity starts its web view, asks for it
 * and hands it a ServiceWorkerClient. This one takes the client and drops it (no service workers run).
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerStandIn {
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        // This throws, unlike Android's controller, which returns the settings.
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException("not called by the app");
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
