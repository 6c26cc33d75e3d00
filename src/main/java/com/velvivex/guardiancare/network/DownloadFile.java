/*
 * Downloads a URL into a file in the app's cache folder, and shares one transfer among all callers
 * asking for the same URL. A static registry, guarded by its own monitor, holds the downloads in
 * progress. startDownload joins a matching entry, answers at once from the cache, or registers a
 * new entry and queues it on ThreadPool. A pool thread runs the runnable, which writes the body to
 * a temp file and renames it to the last path segment of the URL. It then reports success or error
 * to every attached handler and drops the entry from the registry.
 */
package com.velvivex.guardiancare.network;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadFile {
	/**
	 * Callbacks run on a pool thread while the registry lock is held, so any blocking in them
	 * stalls other downloads' callbacks and all registry calls.
	 */
	public interface IDownloadFileHandler {
		/**
		 * totalSize is the response's Content-Length, or -1 when none is given; downloadSize is
		 * the byte count written so far.
		 */
		public void downloadFile(long totalSize, long downloadSize);
		public void downloadFinished(String filePath);
		public void downloadFileError(DownloadError downloadError);
	};
	
	public enum DownloadError {
		ERROR_URL,
		ERROR_FAILED;
	};
	
	private String httpurl;
	private HttpURLConnection httpURLConnection;
	
	/**
	 * Registry of downloads in progress; its monitor also guards every instance's handler list.
	 */
	private static final ArrayList<DownloadFile> downloadFiles = new ArrayList<DownloadFile>();
	private ArrayList<IDownloadFileHandler> downloadFileHandlers = new ArrayList<IDownloadFileHandler>();
	
	private DownloadFile(String url) {
		httpurl = url;
	}
	
	/**
	 * Number of attached handlers, which ThreadPool uses to run the most-requested download first.
	 */
	int getPriority() {
		synchronized (downloadFiles) {
			return downloadFileHandlers.size();
		}
	}
	
	private static String getCacheFileName(String httpurl) {
		// Keeps the text after the last '/': "a/b/pic.jpg" gives "pic.jpg", and with no '/' idx is
		// -1 so the whole string is kept. URLs that end in the same name share one cache file.
		int idx = httpurl.lastIndexOf('/');
		String name = httpurl.substring(idx + 1);
		return name;
	}
	
	/**
	 * Returns the path of a finished download, or null if nothing with that name is cached; it
	 * never starts a download.
	 */
	public static String getCacheFilePath(String httpurl) {
		String name = getCacheFileName(httpurl);
		FileUtil fu = new FileUtil(name);
		if (fu.isFileExist()) {
			return fu.getFilePath();
		}
		
		return null;
	}
	
	public static DownloadFile startDownload(String imageurl, DownloadFile.IDownloadFileHandler handler) {
		synchronized (downloadFiles) {
			// The URL match ignores case, so URLs differing only in case join the same transfer.
			for (DownloadFile downloadFile : downloadFiles) {
				if (downloadFile.httpurl.compareToIgnoreCase(imageurl) == 0) {
					downloadFile.addHandler(handler);
					return downloadFile;
				}
			}
			
			String name = getCacheFileName(imageurl);
			FileUtil fu = new FileUtil(name);
			
			// On a cache hit the handler is called synchronously on the caller's thread and null
			// is returned, so callers must accept a null result.
			if (fu.isFileExist()) {
				handler.downloadFinished(fu.getFilePath());
				return null;
			}
			
			DownloadFile downloadFile = new DownloadFile(imageurl);
			downloadFile.addHandler(handler);
			// The entry is registered before it is queued, so a request arriving before a pool
			// thread picks it up joins it instead of starting a second transfer.
			downloadFiles.add(downloadFile);
			downloadFile.start();
			
			return downloadFile;
		}
	}
	
	/**
	 * Removes the handler from every matching entry; the transfer keeps running and still fills
	 * the cache even with no handlers left.
	 */
	public static void detachDownload(String imageurl, DownloadFile.IDownloadFileHandler handler) {
		synchronized (downloadFiles) {
			for (DownloadFile downloadFile : downloadFiles) {
				if (downloadFile.httpurl.compareToIgnoreCase(imageurl) == 0) {
					downloadFile.removeHandler(handler);
				}
			}
		}
	}
	
	// Leaving the registry lets a later request for this URL start anew or hit the cache. It is
	// done under the same lock as the last callbacks, so no handler joins a finished download.
	private static void endDownload(DownloadFile downloadFile) {
		synchronized (downloadFiles) {
			downloadFiles.remove(downloadFile);
		}
	}
	
	public void addHandler(IDownloadFileHandler handler) {
		synchronized (downloadFiles) {
			downloadFileHandlers.add(handler);
		}
	}
	
	public void removeHandler(IDownloadFileHandler handler) {
		synchronized (downloadFiles) {
			downloadFileHandlers.remove(handler);	
		}
	}
	
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				String name = getCacheFileName(httpurl);
				FileUtil fu = new FileUtil(name);
				// Checked again because the file may have been written between queueing and
				// running.
				if (fu.isFileExist()) {
					synchronized (downloadFiles) {
						for (IDownloadFileHandler downloadFileHandler : downloadFileHandlers) {
							downloadFileHandler.downloadFinished(fu.getFilePath());
						}
						endDownload(DownloadFile.this);
					}
					return;
				}
				
				URL url = new URL(httpurl);
				
				httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setRequestMethod("GET");
				Network.getInstance().setRequestHeader(httpURLConnection);
				httpURLConnection.connect();
				
				int responseCode = httpURLConnection.getResponseCode();
				// Integer division keeps only the status class: 200 or 206 give 2 and go on, while
				// 304 or 404 give 3 or 4 and are reported as ERROR_FAILED.
				if (responseCode / 100 != 2) {
					synchronized (downloadFiles) {
						for (IDownloadFileHandler downloadFileHandler : downloadFileHandlers) {
							downloadFileHandler.downloadFileError(DownloadError.ERROR_FAILED);
						}
						endDownload(DownloadFile.this);
					}
					return;
				}
				
				InputStream inputStream = httpURLConnection.getInputStream();
				long totalSize = httpURLConnection.getContentLength();

				// Bytes go to a temp file first, so isFileExist, which checks only the final name,
				// never sees a partial file. If the temp file can't be made, fos is null, the
				// first write throws, and the generic catch reports ERROR_FAILED.
				FileOutputStream fos = fu.getTempStream();
				byte[] buf = new byte[2048];
				int len;
				long writtenSize = 0;
				while ((len = inputStream.read(buf)) != -1) {
					fos.write(buf, 0, len);
					writtenSize += len;
					// Progress is reported once per read, so at most 2048 bytes apart.
					synchronized (downloadFiles) {
						for (IDownloadFileHandler downloadFileHandler : downloadFileHandlers) {
							downloadFileHandler.downloadFile(totalSize, writtenSize);
						}
					}
				}
				// Closed before the rename so every byte is in the file that the cache name will
				// refer to.
				fos.close();
				fu.downloadFinished();
				
				synchronized (downloadFiles) {
					for (IDownloadFileHandler downloadFileHandler : downloadFileHandlers) {
						downloadFileHandler.downloadFinished(fu.getFilePath());
					}	
					endDownload(DownloadFile.this);
				}
			} catch (MalformedURLException mailformedURL) {
				mailformedURL.printStackTrace();
				
				synchronized (downloadFiles) {
					for (IDownloadFileHandler downloadFileHandler : downloadFileHandlers) {
						downloadFileHandler.downloadFileError(DownloadError.ERROR_URL);
					}
					endDownload(DownloadFile.this);
				}
			} catch (Exception exp) {
				exp.printStackTrace();
				synchronized (downloadFiles) {
					for (IDownloadFileHandler downloadFileHandler : downloadFileHandlers) {
						downloadFileHandler.downloadFileError(DownloadError.ERROR_FAILED);
					}
					endDownload(DownloadFile.this);
				}
			} finally {
				// Runs on every path, including the cache-hit return, where the connection is
				// still null.
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
		} 
	};
	
	private void start() {
		ThreadPool.startTask(this);
	}
	
	/**
	 * Maps one cache file name into a "download" folder under the external cache directory, or
	 * under the internal cache directory when no external one is available.
	 */
	static class FileUtil {
		File downFolder;
		File tmpFile;
		String fileName;
		
		public FileUtil(String file) {
			Context ct = Network.getInstance().getAppContext();
			File externDir = ct.getExternalCacheDir();
			if (externDir == null)
				externDir = ct.getCacheDir();
			downFolder = new File(externDir, "download");
			downFolder.mkdirs();
			fileName = file;
		}	
		
		public FileOutputStream getTempStream() {
			FileOutputStream fos = null;
			try {
				// createTempFile adds random digits to the prefix, so concurrent downloads never
				// share a temp file.
				tmpFile = File.createTempFile("itofoo", null, downFolder);
				fos = new FileOutputStream(tmpFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return fos;
		}
		
		public void downloadFinished() {
			File newFile = new File(downFolder, fileName);
			
			// If the rename fails the temp file stays, and deleteOnExit schedules its removal at
			// VM shutdown.
			tmpFile.renameTo(newFile);
			tmpFile.deleteOnExit();
		}
		
		public void downloadFailed() {
			tmpFile.deleteOnExit();
		}
		
		public String getFilePath() {
			File newFile = new File(downFolder, fileName);
			return newFile.getAbsolutePath();
		}
		
		public Boolean isFileExist() {
			File newFile = new File(downFolder, fileName);
			return newFile.exists();
		}
	}
}
