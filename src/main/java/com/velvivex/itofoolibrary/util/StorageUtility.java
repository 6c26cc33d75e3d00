/*
 * Stores bitmaps as PNG files and downloaded streams in the app's cache directories, finds them
 * again and cleans them up. Signature images go into a temp-named file under the external cache's
 * commit_form_files folder, which clearCommitFormFilesExcept later prunes. Downloads are copied
 * into a temp file and renamed to their real name only when the copy completes. They live in a
 * folder named by the MD5 of their URL, so getDownloadFileByUri and isCachedDownloadFile can look
 * them up by the same URL. findDownloadFile skips the temp names, so a half-written download is
 * never returned as cached.
 */
package com.velvivex.itofoolibrary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.velvivex.itofoolibrary.BaseApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.util.ArrayList;

public class StorageUtility {

	/**
	 * Subfolder names under the external cache directory, one for signature PNGs and one for
	 * downloads.
	 */
	private static final String APP_COMMIT_FORM_FILES = "commit_form_files";
	private static final String APP_WEBVIEW_DOWNLOAD_FILES = "webview_download_files";

	// Common Operation.....
	public static File writeToPNG(Context context, Bitmap bitmapToWrite) {
		File signFile = null;
		FileOutputStream fos = null;

		// 伝票の署名は一時的ので、SDカードに書き込む
		File docSDDirectory = new File(context.getExternalCacheDir(), APP_COMMIT_FORM_FILES);
		if (!docSDDirectory.exists()) {
			docSDDirectory.mkdirs();
		}
		if (!docSDDirectory.isDirectory()) {
			return null;
		}

		if (!docSDDirectory.exists()) {
			if (!docSDDirectory.mkdirs()) {
				return null;
			}
		}

		try {
			// A temp file gives each signature a unique name, so repeated captures never overwrite
			// each other; the caller keeps the returned path.
			signFile = File.createTempFile("signature", ".png", docSDDirectory);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		try {
			fos = new FileOutputStream(signFile);
			// PNG is lossless, so Android ignores the quality value of 100 here.
			bitmapToWrite.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return signFile;
	}

	public static File writeItofooPNGFile(Context context, Bitmap bitmapToWrite, String name) {
		FileOutputStream fos = null;

		File fileDirectory = StorageUtility.getItofooCacheDirectory(context);

		// A file with the same name is overwritten, unlike writeToPNG.
		File writeFile = new File(fileDirectory, name);

		try {
			fos = new FileOutputStream(writeFile);
			bitmapToWrite.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return writeFile;
	}

	/**
	 * Deletes every entry of commit_form_files whose full path is not in reserver, so reserver
	 * must hold getPath() values such as those of files returned by writeToPNG.
	 */
	public static void clearCommitFormFilesExcept(ArrayList<String> reserver) {
		File docSDDirectory = new File(BaseApplication.sharedApplication().getExternalCacheDir(), APP_COMMIT_FORM_FILES);
		if (!docSDDirectory.isDirectory() || !docSDDirectory.exists()) {
			return;
		}
		File[] files = docSDDirectory.listFiles();
		if (files == null) {
			return;
		}
		for (File file:files) {
			String filePath = file.getPath();
			boolean shouldDelete = true;

			for(String path:reserver) {
				// Case-insensitive comparison, so a path differing only in letter case still
				// protects the file.
				if (filePath.equalsIgnoreCase(path)) {
					shouldDelete = false;
					break;
				}
			}

			if (shouldDelete) {
				file.delete();
			}
		}
	}

	/**
	 * Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and a name with
	 * no dot gives null.
	 */
	public static String getFileExt(String fileName) {
		if (fileName == null) return null;
		int index = fileName.lastIndexOf(".");
		if (index == -1) return null;
		return fileName.substring(index+1);
	}

	// Download Files.............
	private static final int DEFAULT_BUFFER_SIZE = 16 * 1024;
	/**
	 * Saves downloadStream to webview_download_files/<md5(url)>/<fileName>, returning that file,
	 * or null on an empty url, a rejected name, or an incomplete or cancelled copy.
	 */
	public static File saveDownloadFile(Context context, String url, String fileName, InputStream downloadStream, int fileSize, IoUtils.CopyListener listener) throws IOException {
		File finalFile = null;
		BufferedOutputStream writer = null;
		if (TextUtils.isEmpty(url)) return null;

		File docSDDirectory = new File(context.getExternalCacheDir(), APP_WEBVIEW_DOWNLOAD_FILES);
		if (!docSDDirectory.exists()) {
			docSDDirectory.mkdirs();
		}
		if (!docSDDirectory.isDirectory()) {
			return null;
		}
		if (!docSDDirectory.exists()) {
			if (!docSDDirectory.mkdirs()) {
				return null;
			}
		}
		// 文件存放在/cache/webview_download_files/md5(url)/filename
		FileNameGenerator generator = new Md5FileNameGenerator();
		String dirName = generator.generate(url);
		File fileDirectory = new File(docSDDirectory, dirName);
		if (!fileDirectory.exists()) {
			if (!fileDirectory.mkdirs()) {
				return null;
			}
		}

		File downloadingFile = new File(fileDirectory, fileName);
		// Canonical paths resolve ".." and separators, so names like "../x.pdf" or "a/b.pdf"
		// resolve outside the MD5 folder and are refused.
		if (!isDirectChild(fileDirectory, downloadingFile)) {
			return null;
		}
		// A previous copy is removed first so the later rename is not blocked by an existing
		// target.
		if (downloadingFile.exists()) {
			downloadingFile.delete();
		}

		File tmpFile = null;
		try {
			// A null suffix makes Java use ".tmp", which gives the "itofoo_download_*.tmp" pattern
			// that findDownloadFile skips.
			tmpFile = File.createTempFile("itofoo_download_", null, fileDirectory);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		boolean complete = false;
		try {
			writer = new BufferedOutputStream(new FileOutputStream(tmpFile), DEFAULT_BUFFER_SIZE);
			try {
				writer = new BufferedOutputStream(new FileOutputStream(tmpFile), DEFAULT_BUFFER_SIZE);
				// ContentLengthInputStream reports fileSize through available(), which copyStream
				// passes to the listener as the total length.
				ContentLengthInputStream is = new ContentLengthInputStream(new BufferedInputStream(downloadStream, DEFAULT_BUFFER_SIZE), fileSize);
				try {
					complete = StorageUtility.copyStream(is, writer, listener, DEFAULT_BUFFER_SIZE);
				} catch(ProtocolException e) {
					e.printStackTrace();
					// A stream that ends early with this message still counts as complete; the
					// bytes written so far are flushed and kept.
					if (e.getMessage().equalsIgnoreCase("unexpected end of stream")) {
						writer.flush();
						complete = true;
					}
				} finally {
					IoUtils.closeSilently(writer);
				}
			} finally {
				// The temp file becomes the real file only if the copy finished and the rename
				// succeeds; otherwise it is deleted so no partial file is left behind.
				complete = complete && tmpFile.renameTo(downloadingFile);
				if (!complete) {
					tmpFile.delete();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (complete) {
			finalFile = downloadingFile;
		}

		return finalFile;
	}

	/**
	 * Example: a fileName of "../other.pdf" has the download root as its canonical parent, not the
	 * MD5 folder, so the result is false.
	 */
	private static boolean isDirectChild(File directory, File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(directory.getCanonicalFile());
	}

	/**
	 * Copies until end of stream, calling the listener with the total so far and the length from
	 * available(). A false answer stops the copy and returns false without flushing.
	 */
	public static boolean copyStream(InputStream is, OutputStream os, IoUtils.CopyListener listener, int bufferSize) throws IOException{
		int length = is.available();
		int current = 0;
		byte[] bytes = new byte[bufferSize];
		if (listener != null) {
			boolean shouldContinue = listener.onBytesCopied(current, length);
			if (!shouldContinue) {
				return false;
			}
		}

		int count;
		while ((count = is.read(bytes, 0, bufferSize)) != -1) {
			os.write(bytes, 0, count);
			current += count;
			if (listener != null) {
				boolean shouldContinue = listener.onBytesCopied(current, length);
				if (!shouldContinue) {
					return false;
				}
			}
		}

		os.flush();
		return true;
	}

	/**
	 * Returns the first regular file that is not a temp download; if several exist, listFiles
	 * order decides which.
	 */
	public static File findDownloadFile(File folder) {
		for (File file:folder.listFiles()) {
			if (file.isFile()) {
				String fileName = file.getName();
				if (fileName == null || (fileName.startsWith("itofoo_download_") && fileName.endsWith(".tmp"))) {
					continue;
				} else {
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * Hashes the URL with the same MD5 generator as saveDownloadFile, so both map one URL to one
	 * folder; the base folder is created as a side effect.
	 */
	public static File getDownloadFileByUri(Context context, String url) {
		if (TextUtils.isEmpty(url)) return null;
		File commitFormsSDDirectory = new File(context.getExternalCacheDir(), APP_WEBVIEW_DOWNLOAD_FILES);
		if (!commitFormsSDDirectory.exists()) {
			commitFormsSDDirectory.mkdirs();
		}
		if (!commitFormsSDDirectory.isDirectory()) {
			return null;
		}
		if (!commitFormsSDDirectory.exists()) {
			if (!commitFormsSDDirectory.mkdirs()) {
				return null;
			}
		}
		FileNameGenerator generator = new Md5FileNameGenerator();
		String dirName = generator.generate(url);
		File downloadFolder = new File(commitFormsSDDirectory, dirName);
		if (downloadFolder.exists() && downloadFolder.isDirectory()){
			return findDownloadFile(downloadFolder);
		} else {
			return null;
		}
	}

	/**
	 * True only when a finished, non-temp regular file exists for the URI.
	 */
	public static boolean isCachedDownloadFile(Context context, String uri) {
		if (TextUtils.isEmpty(uri)) return false;
		File downloadedFile = getDownloadFileByUri(context, uri);
		if (downloadedFile != null && downloadedFile.isFile() && downloadedFile.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the quoted form is read: 'attachment; filename="report.pdf"' gives report.pdf, while an
	 * unquoted filename=report.pdf gives null.
	 */
	public static String getFileNameByDisposition(String disposition) {
		if (disposition == null) return null;
		String fileNameString = "filename=\"";
		int startIndex = disposition.indexOf(fileNameString);
		if (startIndex != -1) {
			String temp = disposition.substring(startIndex + fileNameString.length());
			int endIndex = temp.indexOf("\"");
			if (endIndex != -1) {
				return temp.substring(0, endIndex);
			}
		}
		return null;
	}

	// ImageLoader Cache Folder......
	public static File getItofooCacheDirectory(Context context) {
		// Uses Universal Image Loader's StorageUtils to pick an individual cache subfolder.
		return StorageUtils.getIndividualCacheDirectory(context, "Itofoo");
	}

	/**
	 * Returns null when the folder cannot be created.
	 */
	private static File getItofooExternalStorageDirectory() {
		File documentsDir = Environment.getExternalStorageDirectory();
		File itofooDir = new File(documentsDir, "Itofoo");
		if (!itofooDir.exists()) {
			if (!itofooDir.mkdirs()) {
				return null;
			}
		}
		return itofooDir;
	}

	/**
	 * fileType is passed to Environment.getExternalStoragePublicDirectory, for example
	 * Environment.DIRECTORY_DOCUMENTS; returns null if the subfolder cannot be created.
	 */
	public static File getItofooPublicDirectory(String fileType) {
		File documentsDir = Environment.getExternalStoragePublicDirectory(fileType);
		File siikoItofooDir = new File(documentsDir, "Itofoo");
		if (!siikoItofooDir.exists()) {
			if (!siikoItofooDir.mkdirs()) {
				return null;
			}
		}
		return siikoItofooDir;
	}
}
