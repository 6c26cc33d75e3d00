/*
 * Downloads a URL into the app's cache directory on a ThreadPool task, sharing one transfer among
 * all callers that ask for the same URL. The static downloadFiles list holds the active downloads
 * and is also the lock guarding each instance's handler list. startDownload either joins a
 * matching download, answers from an existing cache file, or registers and starts a new one. The
 * task follows redirects, writes the body to a temp file, renames it to a hash-derived name,
 * reports to every handler, and then calls endDownload. detachDownload and removeHandler let
 * callers leave, and the last one to leave removes the download and its queued task.
 */
package com.velvivex.itofoolibrary.network;

import android.content.Context;
import android.net.Uri;

import com.velvivex.itofoolibrary.util.ImageUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadFile {
    /**
     * Stores the URL after Uri.encode. startDownload and detachDownload match requests against
     * this value, ignoring case.
     */
    private String httpurl;
    /**
     * Replaced on each redirect hop; the runnable's finally block disconnects whichever one is
     * current at the end.
     */
    private HttpURLConnection httpURLConnection;
    /**
     * Guarded by the static downloadFiles lock, not by this instance.
     */
    private ArrayList<IDownloadFileHandler> downloadFileHandlers = new ArrayList<>();
    private static final ArrayList<DownloadFile> downloadFiles = new ArrayList<>();
    private static final int MAX_REDIRECT_COUNT = 5;

    private HttpURLConnection createConnection(String location) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(location).openConnection();
        connection.setRequestMethod("GET");
        // Applies the shared Network request headers to every hop, redirected ones included.
        Network.getInstance().setRequestHeader(connection);
        return connection;
    }

    /**
     * Maps a cache name to a file in a fixed download folder. The body is written to a temp file
     * and only renamed to fileName on completion, so isFileExist never sees a partly written file.
     */
    static class FileUtil {
        File downFolder;
        File tmpFile;
        String fileName;

        public FileUtil(String fileName) {
            Context context = Network.getInstance().getAppContext();
            File folder = context.getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is unavailable; the internal
            // cache directory is the fallback.
            if (folder == null) {
                folder = context.getCacheDir();
            }
            downFolder = new File(folder, "download");
            downFolder.mkdirs();

            this.fileName = fileName;
        }

        public FileOutputStream getTempStream() {
            FileOutputStream ret = null;
            try {
                // Gives the temp file a random name with prefix itofoo in the same folder as the
                // final file, so the later rename stays within that folder. On IOException the
                // method returns null.
                tmpFile = File.createTempFile("itofoo", null, downFolder);
                ret = new FileOutputStream(tmpFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        }

        public void downloadFinished() {
            File dstFile = new File(downFolder, fileName);
            tmpFile.renameTo(dstFile);
            tmpFile.deleteOnExit();
        }

        public void downloadFailed() {
            tmpFile.deleteOnExit();
        }

        public String getFilePath() {
            return (new File(downFolder, fileName)).getAbsolutePath();
        }

        public Boolean isFileExist() {
            File file = new File(downFolder, fileName);
            return file.exists();
        }
    };

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The on-disk name always comes from the hash of httpurl. localName may be
                // replaced below, but only as the display name passed to handlers.
                String localName = getCacheFileName(httpurl);
                FileUtil fileUtil = new FileUtil(localName);

                httpURLConnection = createConnection(httpurl);
                // getResponseCode sends each request. Up to MAX_REDIRECT_COUNT 3xx responses are
                // followed through their Location headers. A response that is still 3xx after five
                // hops falls into the non-2xx branch below.
                for (int n = 0; httpURLConnection.getResponseCode() / 100 == 3 && n < MAX_REDIRECT_COUNT; ++n) {
                    String location = httpURLConnection.getHeaderField("Location");
                    httpURLConnection = createConnection(location);
                }
                httpURLConnection.connect();
                // Any non-2xx status, such as 404 or a sixth redirect, sends ERROR_FAILED to every
                // handler and ends the download.
                if (httpURLConnection.getResponseCode() / 100 != 2) {
                    synchronized (downloadFiles) {
                        Iterator<IDownloadFileHandler> itor = downloadFileHandlers.iterator();
                        while (itor.hasNext()) {
                            IDownloadFileHandler handler = itor.next();
                            handler.downloadFileError(DownloadError.ERROR_FAILED);
                        }
                    }
                    endDownload(DownloadFile.this);
                } else {
                    String fileName = httpURLConnection.getHeaderField("Content-Disposition");
                    if (fileName != null) {
                        // Handles the RFC 5987 form: the charset prefix up to '' is skipped, and
                        // the name runs to the next ';' or the end. For example,
                        // filename*=UTF-8''a%20b.txt decodes to "a b.txt".
                        if (fileName.contains("filename*=")) {
                            int start = fileName.indexOf("filename*=") +"filename*=".length();
                            int charSet = fileName.indexOf("''", start);
                            if (charSet > 0) {
                                start = charSet + "''".length();
                            }
                            int end = fileName.indexOf(";", start);
                            if (end < 0) {
                                end = fileName.length();
                            }
                            if (start < end) {
                                localName = getBaseName(URLDecoder.decode(fileName.substring(start, end)), localName);
                            }
                        } else if (fileName.contains("filename=\"")) {
                            int start = fileName.indexOf("filename=\"") + "filename=\"".length();
                            int end = fileName.indexOf("\";", start);
                            if (end < 0) {
                                end = fileName.lastIndexOf('"');
                                if (end < start) {
                                    end = fileName.length();
                                }
                            }
                            if (start < end) {
                                localName = getBaseName(URLDecoder.decode(fileName.substring(start, end)), localName);
                            }
                        }
                    } else {
                        // With no Content-Disposition header, the display name is taken from the
                        // URL instead.
                        localName = ImageUtility.getFileNameByUrl(httpurl);
                    }
                    InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                    // getContentLength gives -1 when the server sends no length, so total can be
                    // negative in progress callbacks.
                    long total = httpURLConnection.getContentLength();
                    long totalLength = 0;
                    byte data[] = new byte[2048];
                    int readlen;
                    OutputStream outputStream = new BufferedOutputStream(fileUtil.getTempStream());
                    while ((readlen = inputStream.read(data)) != -1) {
                        outputStream.write(data, 0, readlen);
                        totalLength += readlen;

                        // Progress goes to every handler after each chunk of up to 2048 bytes,
                        // while the downloadFiles lock is held.
                        synchronized (downloadFiles) {
                            Iterator<IDownloadFileHandler> itor = downloadFileHandlers.iterator();
                            while (itor.hasNext()) {
                                IDownloadFileHandler handler = itor.next();
                                handler.downloadFile(total, totalLength);
                            }
                        }
                    }
                    // Closing flushes the buffered tail before the rename; renaming first would
                    // publish a truncated file.
                    outputStream.close();
                    fileUtil.downloadFinished();

                    synchronized (downloadFiles) {
                        Iterator<IDownloadFileHandler> itor = downloadFileHandlers.iterator();
                        while (itor.hasNext()) {
                            IDownloadFileHandler handler = itor.next();
                            handler.downloadFinished(fileUtil.getFilePath(), localName);
                        }
                    }
                    endDownload(DownloadFile.this);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                synchronized (downloadFiles) {
                    Iterator<IDownloadFileHandler> itor = downloadFileHandlers.iterator();
                    while (itor.hasNext()) {
                        IDownloadFileHandler handler = itor.next();
                        handler.downloadFileError(DownloadError.ERROR_URL);
                    }
                }
                endDownload(DownloadFile.this);
            } catch (Exception e) {
                e.printStackTrace();
                synchronized (downloadFiles) {
                    Iterator<IDownloadFileHandler> itor = downloadFileHandlers.iterator();
                    while (itor.hasNext()) {
                        IDownloadFileHandler handler = itor.next();
                        handler.downloadFileError(DownloadError.ERROR_FAILED);
                    }
                }
                endDownload(DownloadFile.this);
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }
    };

    /**
     * Callbacks run with the downloadFiles lock held. They arrive on the download task's thread,
     * or on the caller's thread for a cache hit in startDownload. A handler that blocks on another
     * thread needing that lock would deadlock.
     */
    public static interface IDownloadFileHandler {
        public void downloadFile(final long total, final long totalLength);
        public void downloadFinished(final String filePath, final String filename);
        public void downloadFileError(final DownloadError error);
    }

    public static enum DownloadError {
        ERROR_URL,
        ERROR_FAILED,
    }

    private DownloadFile(String url) {
        httpurl = Uri.encode(url, "@#&=*+-_.,:!?()/~\'%");
    }

    /*package*/ int getPriority() {
        // Returns the number of attached handlers, read under the shared lock.
        synchronized (downloadFiles) {
            return downloadFileHandlers.size();
        }
    }

    /**
     * Keeps only the part after the last '/' or '\'. For example, dir\a.txt gives a.txt, while a
     * trailing separator, "." or ".." returns the fallback.
     */
    private static String getBaseName(String name, String fallback) {
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(sep + 1);
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return fallback;
        }
        return base;
    }

    private static String getCacheFileName(String u) {
        int sep = u.lastIndexOf('/');
        String name = u.substring(sep + 1);
        MessageDigest algorithm = null;
        try {
            algorithm = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
        }
        if (null == algorithm) {
            try {
                algorithm = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
            }
        }
        if (null != algorithm) {
            try {
                byte[] bytes = algorithm.digest(u.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    sb.append(String.format("%02X", b));
                }
                name = sb.toString() + name;
            } catch (UnsupportedEncodingException e) {
            }
        }
        return name;
    }

    /**
     * Checks the cache only and never downloads. It returns a path only when the finished file
     * exists, and null otherwise.
     */
    public static String getCacheFilePath(String u) {
        String localName = getCacheFileName(u);
        FileUtil fileUtil = new FileUtil(localName);
        if (fileUtil.isFileExist()) {
            return fileUtil.getFilePath();
        }
        return null;
    }

    /**
     * Joining an active download adds the handler and calls start again. A cache hit calls
     * downloadFinished synchronously and returns null. Otherwise a new downloader is registered
     * before its task starts.
     */
    public static DownloadFile startDownload(String location, boolean checkCacheFile, IDownloadFileHandler handler) {
        synchronized (downloadFiles) {
            for (DownloadFile downloader : downloadFiles) {
                if (0 == downloader.httpurl.compareToIgnoreCase(location)) {
                    downloader.addHandler(handler);
                    downloader.start();
                    return downloader;
                }
            }
            if (checkCacheFile) {
                String localName = getCacheFileName(location);
                FileUtil fileUtil = new FileUtil(localName);
                if (fileUtil.isFileExist()) {
                    handler.downloadFinished(fileUtil.getFilePath(), localName);
                    return null;
                }
            }
            DownloadFile downloader = new DownloadFile(location);
            downloader.addHandler(handler);
            downloadFiles.add(downloader);
            downloader.start();
            return downloader;
        }
    }


    /**
     * Detaches from the first download whose URL matches; other matches are left untouched.
     */
    public static void detachDownload(String location, IDownloadFileHandler handler) {
        synchronized (downloadFiles) {
            for (DownloadFile downloader : downloadFiles) {
                if (0 == downloader.httpurl.compareToIgnoreCase(location)) {
                    downloader.removeHandler(handler);
                    break;
                }
            }
        }
    }

    private static void endDownload(DownloadFile downloader) {
        synchronized (downloadFiles) {
            downloadFiles.remove(downloader);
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
            // When the last handler leaves, the download is dropped from the registry and its task
            // is removed from the ThreadPool queue.
            if (downloadFileHandlers.size() == 0) {
                downloadFiles.remove(this);

                ThreadPool.removeTask(runnable);
            }
        }
    }

    private void start() {
        ThreadPool.startTask(runnable);
    }
}
