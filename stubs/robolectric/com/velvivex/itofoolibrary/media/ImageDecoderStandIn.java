package com.velvivex.itofoolibrary.media;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Robolectric's legacy ImageDecoder (graphics mode LEGACY) lacks SDK 35's file-descriptor entry
 * nCreate(fd, length, preferAnimation, source), so ImageView.setImageURI of a file or content URI
 * failed with a null decoder. This reads the descriptor as a stream through Robolectric's own legacy decoder;
 * NATIVE graphics keeps Robolectric's native decoder. Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, shadowPicker = ImageDecoderStandIn.Picker.class)
public class ImageDecoderStandIn extends ShadowImageDecoder {

    /**
     * Ignores length and preferAnimation; reads from the descriptor's position to its end.
     */
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[16 * 1024], src);
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ImageDecoderStandIn.class, ShadowNativeImageDecoder.class);
        }
    }
}
