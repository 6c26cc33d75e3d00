package com.velvivex.itofoolibrary.data;

import android.text.TextUtils;

/**
 * The constructor is private, so only these constants exist and returned values can be compared by
 * reference.
 */
public class Mime {
    /**
     * MIME_TXT has the same string, but getMimeByType only ever returns MIME_PLAN_TEXT.
     */
    public static final Mime MIME_PLAN_TEXT = new Mime("text/plain");
    public static final Mime MIME_IMAGE = new Mime("image/*");
    public static final Mime MIME_IMAGE_JPEG = new Mime("image/jpeg");
    public static final Mime MIME_IMAGE_PNG = new Mime("image/png");
    public static final Mime MIME_IMAGE_GIF = new Mime("image/gif");
    public static final Mime MIME_IMAGE_BMP = new Mime("image/bmp");
    public static final Mime MIME_IMAGE_WEBP = new Mime("image/webp");
    public static final Mime MIME_IMAGE_PSD = new Mime("image/vnd.adobe.photoshop");
    public static final Mime MIME_IMAGE_HEIC = new Mime("image/heic");
    public static final Mime MIME_IMAGE_HEIF = new Mime("image/heif");
    public static final Mime MIME_VIDEO = new Mime("video/*");
    public static final Mime MIME_VIDEO_MPEG = new Mime("video/mpeg");
    public static final Mime MIME_VIDEO_MP4 = new Mime("video/mp4");
    public static final Mime MIME_VIDEO_MOV = new Mime("video/mov");
    public static final Mime MIME_VIDEO_AVI = new Mime("video/avi");
    public static final Mime MIME_OCT = new Mime("application/octet-stream");
    public static final Mime MIME_TXT = new Mime("text/plain");
    public static final Mime MIME_PDF = new Mime("application/pdf");
    public static final Mime MIME_XLS = new Mime("application/vnd.ms-excel");
    public static final Mime MIME_XLSX = new Mime("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    public static final Mime MIME_DOC = new Mime("application/msword");
    public static final Mime MIME_DOCX = new Mime("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    public static final Mime MIME_PPT = new Mime("application/vnd.ms-powerpoint");
    public static final Mime MIME_PPTX = new Mime("application/vnd.openxmlformats-officedocument.presentationml.presentation");
    public static final Mime MIME_WPS = new Mime("application/vnd.ms-works");

    // 重复发图
    public static final Mime MIME_DUPLICATE_IMAGE = new Mime("duplicate_image");
    // 宝宝爱车图片类型
    public static final Mime MIME_VEHICLE = new Mime("vehicle/*");

    protected String mMimeType;

    private Mime(String mimeType) {
        mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Returns one of four constants, or null for an empty or unsupported type. Every image subtype
     * collapses to MIME_IMAGE, so "image/png" gives MIME_IMAGE, not MIME_IMAGE_PNG. Exact matches
     * ignore case, but the "image/" prefix test does not.
     */
    public static Mime getMimeByType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return null;
        }
        if (MIME_PLAN_TEXT.getMimeType().equalsIgnoreCase(mimeType)) {
            return MIME_PLAN_TEXT;
        } else if (MIME_IMAGE.getMimeType().equalsIgnoreCase(mimeType)
                || mimeType.startsWith("image/")) { // 任何 image/ 子类型都视为图片
            return MIME_IMAGE;
        } else if (MIME_DUPLICATE_IMAGE.getMimeType().equalsIgnoreCase(mimeType)) {
            return MIME_DUPLICATE_IMAGE;
        } else if (MIME_VEHICLE.getMimeType().equalsIgnoreCase(mimeType)) {
            return MIME_VEHICLE;
        } else {
            // 其他类型不支持
            return null;
        }
    }

    public static boolean isMimePlainText(String mimeType) {
        return !TextUtils.isEmpty(mimeType)
                && mimeType.equalsIgnoreCase(MIME_PLAN_TEXT.getMimeType());
    }

    public static boolean isMimeImage(String mimeType) {
        return !TextUtils.isEmpty(mimeType)
                && (mimeType.equalsIgnoreCase(MIME_IMAGE.getMimeType()) || mimeType.equalsIgnoreCase(MIME_DUPLICATE_IMAGE.getMimeType()));
    }

    public static boolean isMimeVideo(String mimeType) {
        return !TextUtils.isEmpty(mimeType)
                && mimeType.equalsIgnoreCase(MIME_VIDEO.getMimeType());
    }

    /**
     * Tests a case-sensitive path prefix. Null gives false.
     */
    public static boolean isEmoji(String mediaData) {
        return mediaData != null
                && mediaData.startsWith("/static/kidsrun/images/emoji/");
    }

}
