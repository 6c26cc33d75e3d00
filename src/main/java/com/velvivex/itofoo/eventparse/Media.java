/*
 * Maps file extensions to Mime values and classifies those values as image or video. It also
 * routes a URI to the right image-loading call, depending on whether the URI is a local file or
 * content URI or a remote path.
 */
package com.velvivex.itofoo.eventparse;

import android.net.Uri;

import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.common.VideoImageView;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

// Media事件相關
public class Media
{
	public static final String MEDIA_OBJ_KEY_SRC = "src";  // 相片路徑
	public static final String MEDIA_OBJ_KEY_THUMB = "thumb";  // 影片縮圖
	public static final String MEDIA_OBJ_KEY_DURATION = "duration";  // 影片長度

	/**
	 * Keys are lowercase extensions and HashMap lookup is exact, so an extension matches only when
	 * it equals one of these strings.
	 */
	public static final HashMap<String, Mime> sMimeMap = new HashMap<String, Mime>()
	{
		{
			put("jpg", Mime.MIME_IMAGE_JPEG);
			put("jpeg", Mime.MIME_IMAGE_JPEG);
			put("png", Mime.MIME_IMAGE_PNG);
			put("gif", Mime.MIME_IMAGE_GIF);
			put("bmp", Mime.MIME_IMAGE_BMP);
			put("webp", Mime.MIME_IMAGE_WEBP);
			put("psd", Mime.MIME_IMAGE_PSD);
			put("heic", Mime.MIME_IMAGE_HEIC);
			put("heif", Mime.MIME_IMAGE_HEIF);
			put("mp4", Mime.MIME_VIDEO_MP4);
			put("mpeg", Mime.MIME_VIDEO_MPEG);
			put("mov", Mime.MIME_VIDEO_MOV);
			put("avi", Mime.MIME_VIDEO_AVI);
			put("txt", Mime.MIME_TXT);
			put("pdf", Mime.MIME_PDF);
			put("xls", Mime.MIME_XLS);
			put("xlsx", Mime.MIME_XLSX);
			put("doc", Mime.MIME_DOC);
			put("docx", Mime.MIME_DOCX);
			put("ppt", Mime.MIME_PPT);
			put("pptx", Mime.MIME_PPTX);
			put("wps", Mime.MIME_WPS);
		}
	};

	/**
	 * Falls back to JPEG when the object is null, lacks src, or has an extension that is not in
	 * the map; for example, a src ending in mp4 yields MIME_VIDEO_MP4 if getFileExt returns mp4.
	 */
	public static Mime getMimeTypeByMediaObject(JSONObject mediaObject)
	{
		if (mediaObject != null && mediaObject.has(MEDIA_OBJ_KEY_SRC))
		{
			Mime mime = getMimeTypeByFile(mediaObject.optString(MEDIA_OBJ_KEY_SRC));
			if (mime != null) return mime;
		}
		return Mime.MIME_IMAGE_JPEG;
	}

	public static Mime getMimeTypeByFile(String file)
	{
		return getMimeTypeByExt(ImageUtility.getFileExt(file));
	}

	public static Mime getMimeTypeByExt(String ext)
	{
		return sMimeMap.get(ext);
	}

	/**
	 * Besides the listed constants, any other non-null Mime whose type string starts with image/
	 * counts; the null check keeps getMimeType from being called on null.
	 */
	public static boolean isMimeImage(Mime mime)
	{
		return Mime.MIME_IMAGE_JPEG == mime ||
			   Mime.MIME_IMAGE_PNG == mime ||
			   Mime.MIME_IMAGE_GIF == mime ||
			   Mime.MIME_IMAGE_BMP == mime ||
			   Mime.MIME_IMAGE_WEBP == mime ||
			   (mime != null && mime.getMimeType().startsWith("image/"));
	}

	public static boolean isMimeVideo(Mime mime)
	{
		return Mime.MIME_VIDEO_MP4 == mime ||
			   Mime.MIME_VIDEO_MPEG == mime ||
			   Mime.MIME_VIDEO_MOV == mime ||
			   Mime.MIME_VIDEO_AVI == mime ||
			   (mime != null && mime.getMimeType().startsWith("video/"));
	}

	/**
	 * Treats the file and content schemes as local; every other scheme is handled as a remote
	 * path.
	 */
	public static boolean isLocalFile(String uri)
	{
		final Scheme scheme = Scheme.ofUri(uri);
		return scheme == Scheme.FILE || scheme == Scheme.CONTENT;
	}

	public static void displayToWebImageView(String uri, WebImageView webImageView)
	{
		if (isLocalFile(uri))
		{
			// file URIs are rewritten through FileProviderUtility.fixUri from their path, while
			// content URIs are passed unchanged.
			BabyUtility.displayPhotoFile(Scheme.ofUri(uri) == Scheme.FILE ?
										 FileProviderUtility.fixUri(webImageView.getContext(), new File(Uri.parse(uri).getPath()), null).toString() : uri,
										 webImageView);
		} else
		{
			BabyUtility.displayPhotoImage(uri, webImageView);
		}
	}

	public static void displayToVideoImageView(String src, String thumb, VideoImageView videoImageView)
	{
		// src and thumb are checked separately, so a local video may still get a remote thumbnail
		// URL formatted by formatPhotoUrl.
		videoImageView.setVideoURL(isLocalFile(src) ? src : BabyUtility.formatPhotoUrl(src),
								   isLocalFile(thumb) ? thumb : BabyUtility.formatPhotoUrl(thumb));
	}
}
