package com.velvivex.guardiancare.event;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for android-gif-drawable's native decoder (libpl_droidsonroids_gif.so is built for Android
 * only): registered with pl.droidsonroids.gif instrumented in robolectric.properties, whose native
 * methods then return defaults. A GIF opens as a 1x1 picture whose frames last 100 ms, so GifDrawable
 * and GifImageView (the breast timer's animation) run their own code on the JVM.
 */
public final class GifStandIn {
    private GifStandIn() {
    }

    @Implements(className = "pl.droidsonroids.gif.LibraryLoader", isInAndroidSdk = false)
    public static class ShadowLibraryLoader {
        @Implementation
        protected static void loadLibrary() {
        }
    }

    @Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
    public static class ShadowGifInfoHandle {
        @Implementation
        protected static int getWidth(long handle) {
            return 1;
        }

        @Implementation
        protected static int getHeight(long handle) {
            return 1;
        }

        @Implementation
        protected static int getNumberOfFrames(long handle) {
            return 2;
        }

        /**
         * Leaves the bitmap unchanged; the real decoder draws the frame into it.
         */
        @Implementation
        protected static long renderFrame(long handle, android.graphics.Bitmap frame) {
            return 100;
        }
    }
}
