/*
 * Turns file paths into content URIs under the app's FileProvider authority and adds URI grant
 * flags to an outgoing intent. It also maps paths that start with one of the four directory tags
 * back to real file URIs. The Uri, File and list overloads all build a File from each path and
 * pass it to fixFileProviderUri; the overloads without a write argument pass false.
 * isSelfPackageUri checks whether a URI carries that same authority.
 */
package com.velvivex.itofoo.fileprovider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.velvivex.itofoo.R;

import java.io.File;
import java.util.ArrayList;

public class FileProviderUtility {
	public final static String ROOT_DIR = "ROOT_DIR";
	public final static String CACHE_DIR = "CACHE_DIR";
	public final static String EXTERNAL_DIR = "EXTERNAL_DIR";
	public final static String FILES_DIR = "FILES_DIR";

	/**
	 * Grants read access on the new URI to the app's own package. If an intent is given, it then
	 * adds the read flag, and the write flag too when write is true, so the receiver of that
	 * intent can open the URI. A null intent only skips the flags.
	 */
	public static Uri fixFileProviderUri(Context context, File file, Intent intent, boolean write) {
		Uri outputUri = FileProvider.getUriForFile(context,
				context.getString(R.string.file_provider_auth),
				file);

		context.grantUriPermission(context.getPackageName(), outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (intent != null) {
			if (write) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
		}

		return outputUri;
	}

	public static Uri fixUri(Context context, Uri uri, Intent intent) {
		// Only the path part of the URI is kept; scheme and authority are ignored.
		File file = new File(uri.getPath());
		return fixUri(context, file, intent);
	}

	public static Uri fixUri(Context context, File file, Intent intent) {
		// Only this overload checks for null; the others pass their file straight on.
		if (file == null) {
			return null;
		}

		return fixUri(context, file, intent, false);
	}

	public static Uri fixUri(Context context, File file, Intent intent, boolean write) {
		return fixFileProviderUri(context, file, intent, write);
	}

	public static ArrayList<Uri> fixUris(Context context, ArrayList<Uri> uris, Intent intent) {
		return fixUris(context, uris, intent, false);
	}

	public static ArrayList<Uri> fixUris(Context context, ArrayList<Uri> uris, Intent intent, boolean write) {
		ArrayList<Uri> fixUris = new ArrayList<>();
		// Gives one output URI per input, in the same order, and each call adds flags to the same
		// intent.
		for(Uri uri : uris) {
			File file = new File(uri.getPath());
			Uri outputUri = fixFileProviderUri(context, file, intent, write);
			fixUris.add(outputUri);
		}

		return fixUris;
	}

	/**
	 * Replaces a leading "/TAG" segment with a real directory: "/CACHE_DIR/a.jpg" becomes the
	 * cache directory path plus "/a.jpg". ROOT_DIR just drops the prefix, so "/ROOT_DIR/sdcard/x"
	 * becomes "/sdcard/x". A path with none of the tags returns the input URI unchanged.
	 */
	public static Uri parseSelfUri(Uri uri, Context context) {
		String path = uri.getPath();

		if (path.startsWith("/" + EXTERNAL_DIR)) {
			File sdDir = Environment.getExternalStorageDirectory();
			path = path.replace("/" + EXTERNAL_DIR, sdDir.getPath());
			uri = Uri.fromFile(new File(path));
		}
		else if (path.startsWith("/" + ROOT_DIR)) {
			path = path.substring(("/" + ROOT_DIR).length());
			uri = Uri.fromFile(new File(path));
		}
		else if (path.startsWith("/" + FILES_DIR)) {
			File filesDir = context.getFilesDir();
			path = path.replace("/" + FILES_DIR, filesDir.getPath());
			uri = Uri.fromFile(new File(path));
		}
		else if (path.startsWith("/" + CACHE_DIR)) {
			File cachDir = context.getCacheDir();
			path = path.replace("/" +  CACHE_DIR, cachDir.getPath());
			uri = Uri.fromFile(new File(path));
		}

		return uri;
	}

	public static boolean isSelfPackageUri(Context context, Uri uri) {
		String providerAuth = uri.getAuthority();
		String packageAuth = context.getString(R.string.file_provider_auth);

		// The comparison ignores case; a URI with no authority, such as a plain file path, gives
		// false.
		if (providerAuth != null && providerAuth.equalsIgnoreCase(packageAuth)) {
			return true;
		}

		return false;
	}
}
