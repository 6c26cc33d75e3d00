/*
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), which no package registry
 * serves. Written from what this app calls: CropImageActivity crops without user input, to the
 * requested aspect ratio around the centre, instead of showing a crop window.
 */
package com.theartofdev.edmodo.cropper;

/**
 * Holds the option types of the crop window.
 */
public class CropImageView {

    /**
     * Only ON here; the library also has OFF and ON_TOUCH.
     */
    public enum Guidelines {
        ON
    }

    public enum CropShape {
        RECTANGLE
    }
}
