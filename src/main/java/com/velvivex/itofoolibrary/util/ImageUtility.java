/*
 * Builds three lazily created Universal Image Loader instances, each backed by its own LRU disk
 * cache: an app-private "images" cache, a "photos" cache under the external files directory, and
 * an app-private "form_photos" cache for photos attached to forms. saveFormPhoto2 puts a form
 * photo into the form cache, keyed by its URI string. copyFormPhotoTo and copyLocalFileToCache
 * then stream the image into the photos cache under a caller-chosen name. The remaining helpers
 * copy cached files to a temporary "Itofoo" folder, save them to public media folders or share
 * them through send intents, using FileProviderUtility to turn file locations into shareable URIs.
 * The loaders live in static fields that onLowMemory and checkFreeMemoryIfNeedGC read to clear
 * memory caches when heap use is high.
 */
package com.velvivex.itofoolibrary.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.L;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.video.VideoCapture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.zaltalix.turbojpeg.JpegCompressor;

public class ImageUtility {
	private static final boolean DEBUG = false;
	
	/**
	 * Both form-photo limits go to the form cache's LruDiskCache, so it evicts entries once they
	 * pass 10 MiB or 60 files.
	 */
	private static final long FORM_PHOTO_CACHE_SIZE = 10 * 1024 * 1024; // 10M
	private static final int FORM_PHOTO_CACHE_FILE = 60; // 60 files~.
	
	/**
	 * Passed to Context.getDir, which creates a private directory whose name is this value with an
	 * "app_" prefix.
	 */
	private static final String LOCAL_IMAGE_DIR = "images";
	private static final String EXTERNAL_PHOTO_DIR = "photos";
	
	/**
	 * Default byte cap for the photos cache; createMyDiskCache may lower it to 80% of the external
	 * storage's total space.
	 */
	private static final long PHOTO_MAX_SIZE = 512 * 1024 * 1024; // 512M
	
	private static final String COMMIT_FORM_PHOTO_DIR = "form_photos";

	/**
	 * Each loader stays null until its getter first runs; onLowMemory checks for null so it never
	 * creates one.
	 */
	private static ImageLoader sAppStorageImageLoader;
	private static ImageLoader sPhotoCacheImageLoader;
	private static ImageLoader sCommitFormPhotoImageLoader;
	
	/**
	 * Downloader for the app-storage and photo loaders; it adds the session headers from Network
	 * only for URLs whose domain passes verifyUrlDomain, and only while login is OK. Other hosts
	 * get a plain connection.
	 */
	private static class TokenImageDownload extends BaseImageDownloader{

		public TokenImageDownload(Context context) {
			super(context);
		}
		@Override
		protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
			// The base class builds the connection first, and headers are set on it before it is
			// returned for reading, so they go out with the request.
			HttpURLConnection httpsURLConnection = super.createConnection(url, extra);
			if(url != null){
				if(Network.getInstance().verifyUrlDomain(url)){
					Log.i("TokenImageDownload", "createConnection url domain itofoo");
					if(Network.getInstance().isLoginOK()){
						Network.getInstance().setRequestHeader(httpsURLConnection);
					}
				}
			}

			return httpsURLConnection;
		}
		
		/**
		 * Only adds a log line; the base class still decides whether the response is processed.
		 */
		protected boolean shouldBeProcessed(HttpURLConnection conn) throws IOException {
			boolean result = super.shouldBeProcessed(conn);
			Log.i("TokenImageDownload", "shouldBeProcessed");
			return result;
		}
	}
	
	/**
	 * 取得存放圖片呈現在 APP 上的 Cache
	 * @param context
	 * @return
	 */
	public static ImageLoader getAppStorageImageLoader(Context context){
		// Create-and-init happens once; later calls return the same instance with the
		// configuration from the first context passed.
		if(null == sAppStorageImageLoader){
			sAppStorageImageLoader = new ApplicationStorageImageLoader();
			sAppStorageImageLoader.init(ApplicationStorageImageLoader.getConfiguration(context));
		}
		return sAppStorageImageLoader;
	}

	/**
	 * 取得外部資源的 Cache 圖
	 * @param context
	 * @return
	 */
	public static ImageLoader getPhotoCacheImageLoader(Context context){
		// Same lazy pattern as the app-storage loader, using the photo-cache configuration.
		if(null == sPhotoCacheImageLoader){
			sPhotoCacheImageLoader = new PhotoCacheImageLoader();
			sPhotoCacheImageLoader.init(PhotoCacheImageLoader.getConfiguration(context));
		}
		return sPhotoCacheImageLoader;
	}

	/**
	 * 取得 填表上傳 用的 Cache
	 * @param context
	 * @return
	 */
	public static ImageLoader getCommitFormPhotoImageLoader(Context context){
		// Same lazy pattern again; this loader owns the form_photos disk cache that saveFormPhoto2
		// and removeCache use.
		if(null == sCommitFormPhotoImageLoader){
			sCommitFormPhotoImageLoader = new CommitFormPhotoImageLoader();
			sCommitFormPhotoImageLoader.init(CommitFormPhotoImageLoader.getConfiguration(context));
		}
		return sCommitFormPhotoImageLoader;
	}

	/**
	 * 將 填表用的 照片，轉存到 Cache，在進行縮圖
	 * @param context
	 * @param parcelImageUriString	local file uri
	 * @return
	 * @throws IOException
	 */
	synchronized public static File saveFormPhoto2(Context context, String parcelImageUriString) throws IOException {
		Log.d("ImageUtility", "saveFormPhoto2, localFile = " + parcelImageUriString);

		// The cache key is the full URI string, so the same photo given by a different URI form
		// becomes a separate entry.
		DiskCache cache = getCommitFormPhotoImageLoader(context).getDiskCache();
		// A cache hit returns at once, so a photo is processed only once until it is evicted or
		// removed.
		File file = cache.get(parcelImageUriString);
		if(file != null){
			return file;
		}

		// The path is resolved only to read the file size, which picks the branch below.
		String localFile = VideoCapture.getPath(context, Uri.parse(parcelImageUriString));
		File originFile = new File(localFile);
		// 300 KB is 307200 bytes. A 250 KB photo is decoded whole and saved as a Bitmap, which
		// this cache re-encodes as JPEG at quality 100. A 2 MB photo goes to JpegCompressor
		// instead.
		if(originFile.length()<= 300*1024){ // 300KB or below skips compressPicture.
			Bitmap source = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(parcelImageUriString));
			if(source != null){
				try {
					// The finally block recycles the bitmap whether save succeeds, fails or
					// throws, so the decoded pixels are never kept.
					boolean success = cache.save(parcelImageUriString, source);
					if(success){
						return cache.get(parcelImageUriString);
					}
				}finally{
					if(source.isRecycled() == false){
						source.recycle();
					}
				}
			}else{
				Log.d("ImageUtility", "saveFormPhoto, bitmap null");
			}
			
			// Reached only when decoding or saving failed; callers get null and must handle it.
			checkFreeMemoryIfNeedGC();
			return null;
		}else{  // over 300KB uses compressPicture.
			traceMemory();
			// compressPicture writes a temporary file; its bytes are stored unchanged, with no
			// decode and re-encode.
			File source = JpegCompressor.compressPicture(context, Uri.parse(parcelImageUriString), 2048, 2048, 70);
			if(source != null && source.exists()){
				InputStream bitmap = null;
				try{
					if(source.exists()){
						bitmap = new FileInputStream(source);
						// Saving from a stream copies the bytes as they are; the null listener
						// means no progress reports.
						boolean success = cache.save(parcelImageUriString, bitmap, null);
						if(success){
							// The temporary file is deleted only after a successful save; on
							// failure it stays where compressPicture put it.
							source.delete();
							file = cache.get(parcelImageUriString);
							return file;
						}
					}
				}finally{
					if(bitmap != null){
						try {
							bitmap.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				checkFreeMemoryIfNeedGC();
				return null;
			}else{
				Log.d("ImageUtility", "saveFormPhoto, bitmap null");
				checkFreeMemoryIfNeedGC();
				return null;
			}
		}
	}

	/**
	 * 移除 上傳表單 用的 Cache
	 * @param context
	 * @param imageUri
	 * @return
	 * @throws IOException
	 */
	public static boolean removeCache(Context context, String imageUri) throws IOException {
		// The key must be the same URI string given to saveFormPhoto2 for the entry to be found.
		DiskCache cache = ImageUtility.getCommitFormPhotoImageLoader(context).getDiskCache();
		if(cache != null)
			return cache.remove(imageUri);
		else
			return false;
	}

	/**
	 * 將上傳填表圖片,複製到 Cache 目錄
	 * @param context
	 * @param imageName
	 * @param cacheName
	 */
	public static void copyFormPhotoTo(Context context, String imageName, String cacheName){
		InputStream inputStream = null;

		try{
			// 取得 上傳圖片
			ImageLoader commitFormPhotoImageLoader = getCommitFormPhotoImageLoader(context);
			// The form cache is only a gate: the copy below streams from imageName parsed as a
			// URI, not from this cached file.
			File image = commitFormPhotoImageLoader.getDiskCache().get(imageName);
			if(null == image || !image.exists() || TextUtils.isEmpty(cacheName)){
				return;
			}

			// Cache 中，是否有圖片存在
			ImageLoader photoCacheImageLoader = getPhotoCacheImageLoader(context);
			File cacheFile = photoCacheImageLoader.getDiskCache().get(cacheName);
			// An existing entry under cacheName is never overwritten, so the first copy wins.
			if(null != cacheFile && cacheFile.exists()){
				return;
			}

			// 複製圖片 至 L2 Cache
			inputStream = context.getContentResolver().openInputStream(Uri.parse(imageName));
			photoCacheImageLoader.getDiskCache().save(cacheName, inputStream, null);
		}catch(IOException e) {
			// Failures are only printed; the method returns nothing, so callers cannot tell
			// whether the copy happened.
			e.printStackTrace();
		}finally{
			if(null != inputStream){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 讀取本地相簿
	 * @param context
	 * @param localImgUri
	 * @param cacheName
	 */
	public static void copyLocalFileToCache(Context context, String localImgUri, String cacheName){
		InputStream inputStream = null;

		try{
			// With no cache name nothing is read, since the entry would have no key.
			if(TextUtils.isEmpty(cacheName)){
				return;
			}
			// Cache 中，是否有圖片存在
			ImageLoader photoCacheImageLoader = getPhotoCacheImageLoader(context);
			File cacheFile = photoCacheImageLoader.getDiskCache().get(cacheName);
			// As in copyFormPhotoTo, a present entry stops the copy and the source is never
			// opened.
			if(null != cacheFile && cacheFile.exists()){
				return;
			}

			// 複製圖片 至 L2 Cache
			inputStream = context.getContentResolver().openInputStream(Uri.parse(localImgUri));
			photoCacheImageLoader.getDiskCache().save(cacheName, inputStream, null);
		}catch(IOException e) {
			e.printStackTrace();
		}finally{
			if(null != inputStream){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 將圖檔放到 app 的專屬資料夾
	 */
	private static class ApplicationStorageImageLoader extends ImageLoader {
		
		private static class MyDiskCache extends LruDiskCache{

			public MyDiskCache(File cacheDir, File reserveCacheDir,
					FileNameGenerator fileNameGenerator, long cacheMaxSize,
					int cacheMaxFileCount) throws IOException {
				super(cacheDir, reserveCacheDir, fileNameGenerator, cacheMaxSize,
						cacheMaxFileCount);
			}
			
		}
		
		/**
		 * Passing 0 for both size and file count gives the library's LruDiskCache no limit, so
		 * this cache grows without eviction.
		 */
		public static ImageLoaderConfiguration getConfiguration(Context context){
			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
			
			// 自定義第二層的 Cache 儲存位置
			builder.diskCache(createMyDiskCache(context, new Md5FileNameGenerator(), 0, 0));
			
			// 對 APP 網域的請求加上登入標頭
			builder.imageDownloader(new TokenImageDownload(context));
			
			// 取決於可用記憶體的 20%,作為CACHE
			int cacheSize = (int)(Runtime.getRuntime().maxMemory() * 0.2f);
			// Sized from the maximum heap: with a 256 MB limit this is about 51 MB, cast down to
			// an int byte count.
			builder.memoryCache(new UsingFreqLimitedMemoryCache(cacheSize));
	
			ImageLoaderConfiguration config = builder.build();
			return config;
		}
		
		/**
		 * Creates {@linkplain DiskCache disk cache} - {@link LruDiskCache} in the app's private "images" directory.
		 * If it fails then the default disk cache of {@link DefaultConfigurationFactory} is used.
		 */
		public static DiskCache createMyDiskCache(Context context, FileNameGenerator diskCacheFileNameGenerator, long diskCacheSize, int diskCacheFileCount){
			File reserveCacheDir = null;
			// getDir creates the directory when it is missing; if it still is not a directory, or
			// the LruDiskCache constructor throws, the library's default disk cache with the same
			// limits is used.
			File cacheDir = context.getDir(  LOCAL_IMAGE_DIR, Context.MODE_PRIVATE);
			if(cacheDir != null && cacheDir.isDirectory() && (cacheDir.exists() || cacheDir.mkdirs())){
				try {
					return new MyDiskCache(cacheDir, reserveCacheDir, diskCacheFileNameGenerator, diskCacheSize, diskCacheFileCount);
				} catch (IOException e) {
					L.e(e);
				}
			}
			
			return DefaultConfigurationFactory.createDiskCache(context, diskCacheFileNameGenerator, diskCacheSize, diskCacheFileCount);
		}
	}
	
	/**
	 * 圖檔存放在外部資源目錄
	 */
	private static class PhotoCacheImageLoader extends ImageLoader{
		
		private static class MyDiskCache extends LruDiskCache{

			public MyDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator, long cacheMaxSize,
					int cacheMaxFileCount) throws IOException {
				super(cacheDir, reserveCacheDir, fileNameGenerator, cacheMaxSize,
						cacheMaxFileCount);
			}
		}
		
		public static ImageLoaderConfiguration getConfiguration(Context context){
			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
			
			// 自定義第二層的 Cache 儲存位置
			builder.diskCache(createMyDiskCache(context, new Md5FileNameGenerator(), PHOTO_MAX_SIZE, 0));

			// 對 APP 網域的請求加上登入標頭
			builder.imageDownloader(new TokenImageDownload(context));
			
			// These default options make every display through this loader rotate images by their
			// EXIF orientation unless a caller passes its own options.
			DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
			options.considerExifParams(true); // 依據 EXIF 資訊調整方向
			builder.defaultDisplayImageOptions(options.build());
			
			// 取決於可用記憶體的 30% 作為 CACHE
			int cacheSize = (int)(Runtime.getRuntime().maxMemory() * 0.3f);
			// 30% of the heap: with a 256 MB limit this is about 76 MB.
			builder.memoryCache(new UsingFreqLimitedMemoryCache(cacheSize));

			ImageLoaderConfiguration config = builder.build();
			return config;
		}
		
		/**
		 * Creates {@linkplain DiskCache disk cache} - {@link LruDiskCache} in the "photos" directory of the external files dir.
		 * If it fails then the default disk cache of {@link DefaultConfigurationFactory} is used.
		 */
		public static DiskCache createMyDiskCache(Context context, FileNameGenerator diskCacheFileNameGenerator, long diskCacheSize, int diskCacheFileCount){
			// 取得外部資源位置
			File cacheDir = context.getExternalFilesDir(null);
			// getExternalFilesDir returns null when external storage is unavailable, which leads
			// to the default cache at the end.
			if(null != cacheDir && cacheDir.exists()){
				File reserveCacheDir = null;
				cacheDir = new File(cacheDir, EXTERNAL_PHOTO_DIR);
				
				if(cacheDir.exists() || cacheDir.mkdirs()){
					try {
						// 最多使用外部儲存總空間的 80% 作為 CACHE
						float cacheSize = Environment.getExternalStorageDirectory().getTotalSpace() * 0.8f;
						if(diskCacheSize > cacheSize){
							diskCacheSize = (long) cacheSize;
						}
						
						return new MyDiskCache(cacheDir, reserveCacheDir, diskCacheFileNameGenerator, diskCacheSize, diskCacheFileCount);
					} catch (IOException e) {
						L.e(e);
					}
				}
			}
			
			// If the cap was lowered before the constructor threw, the fallback gets the lowered
			// size.
			return DefaultConfigurationFactory.createDiskCache(context, diskCacheFileNameGenerator, diskCacheSize, diskCacheFileCount);
		}
	}

	/**
	 * 填表上傳的圖檔存放在 app 的專屬資料夾
	 */
	private static class CommitFormPhotoImageLoader extends ImageLoader{
		
		private static class MyDiskCache extends LruDiskCache{

			public MyDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator, long cacheMaxSize,
					int cacheMaxFileCount) throws IOException {
				super(cacheDir, reserveCacheDir, fileNameGenerator, cacheMaxSize,
						cacheMaxFileCount);
				// Format and quality apply only when a Bitmap is saved, as on the small-photo path
				// of saveFormPhoto2; stream saves keep their bytes.
				setCompressFormat(Bitmap.CompressFormat.JPEG);
				setCompressQuality(100); // 設定壓縮的品質百分比
			}
		}
		
		/**
		 * The Context argument is unused; the boolean is passed straight to the base constructor.
		 */
		public static class MyImageDecoder extends BaseImageDecoder{

			public MyImageDecoder(Context context, boolean considerExifParams) {
				super(considerExifParams);
			}
			
            @Override
            public Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {
    			// 上傳照片解碼時，需從硬碟讀取
            	{
	    			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
	    			builder.cacheInMemory(false).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY);
	    			// The rebuilt info keeps key, URIs, target size and downloader but swaps in
	    			// fixed options: EXIF rotation on, EXACTLY scaling and FIT_INSIDE. Whatever
	    			// options or view the caller used therefore cannot change how form photos are
	    			// decoded.
	    			imageDecodingInfo = new ImageDecodingInfo(imageDecodingInfo.getImageKey(), imageDecodingInfo.getImageUri(), imageDecodingInfo.getOriginalImageUri(), imageDecodingInfo.getTargetSize(), ViewScaleType.FIT_INSIDE, imageDecodingInfo.getDownloader(), builder.build());
	            }

                return super.decode(imageDecodingInfo);
            }
		}
		
		public static ImageLoaderConfiguration getConfiguration(Context context){
			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);

			// 設定使用者填表照片解碼異常，只能單工工作
			builder.threadPoolSize(1);
			
			// 自定義第二層的 Cache 儲存位置
			builder.diskCache(createMyDiskCache(context, new Md5FileNameGenerator(), FORM_PHOTO_CACHE_SIZE, FORM_PHOTO_CACHE_FILE));

			// For Exif 旋轉問題
			builder.imageDecoder(new MyImageDecoder(context, false));
			
			ImageLoaderConfiguration config = builder.build();
			return config;
		}

		/**
		 * Creates {@linkplain DiskCache disk cache} - {@link LruDiskCache} in the app's private "form_photos" directory.
		 * If it fails then the default disk cache of {@link DefaultConfigurationFactory} is used.
		 */
		public static DiskCache createMyDiskCache(Context context, FileNameGenerator diskCacheFileNameGenerator, long diskCacheSize, int diskCacheFileCount){
			File reserveCacheDir = null;
			File cacheDir = context.getDir(COMMIT_FORM_PHOTO_DIR, Context.MODE_PRIVATE);
			if(cacheDir != null && cacheDir.isDirectory() && (cacheDir.exists() || cacheDir.mkdirs())){
				try {
					return new MyDiskCache(cacheDir, reserveCacheDir, diskCacheFileNameGenerator, diskCacheSize, diskCacheFileCount);
				} catch (IOException e) {
					L.e(e);
				}
			}
			
			// The fallback is given zero limits instead of the 10 MiB and 60 file limits used for
			// the primary cache.
			return DefaultConfigurationFactory.createDiskCache(context, diskCacheFileNameGenerator, 0, 0);
		}
	}

	/**
	 * 紀錄程式佔用記憶體
	 */
	private static void traceMemory(){
		// totalMemory is the heap currently reserved, not the bytes in use; integer division
		// truncates, so 100,000,000 bytes logs as 95MB.
		long currentSize = Runtime.getRuntime().totalMemory();
		long maxSize = Runtime.getRuntime().maxMemory();
		Log.d("ImageUtility", "memory usage: " + (currentSize / 1024 / 1024) + "MB/" + (maxSize / 1024 / 1024) + "MB");
	}

	/**
	 * 判斷剩餘記憶體是否需要 GC，大於 70% 就 GC 吧
	 */
	private static void checkFreeMemoryIfNeedGC(){
		long currentSize = Runtime.getRuntime().totalMemory();
		long maxSize = Runtime.getRuntime().maxMemory();
		int percent = 0;
		if(maxSize > 0) {
			// The percentage is only logged; the decision below compares raw byte counts.
			percent = (int)((double)currentSize / (double)maxSize * 100.0);
		}
		Log.d("ImageUtility", "checkFreeMemoryIfNeedGC: " + (currentSize / 1024 / 1024) + "MB/" + (maxSize / 1024 / 1024) + "MB" + ", percent = " + percent + "%");

		// With a 256 MB max the threshold is 179.2 MB; a reserved heap of 200 MB clears the memory
		// caches and requests a GC.
		if(currentSize > maxSize * 0.7f){
			// 記憶體超過 70%時，事前清除
			onLowMemory();
			
			System.gc();
		}
	}

	/**
	 * 記憶體不足，或者接近不足時的處理<br>
	 * 可以事前.系統發送過來.
	 */
	public static void onLowMemory(){
		// Only the photo and app-storage memory caches are cleared; the form loader is left as it
		// is, and a loader never created stays null.
		if(null != sPhotoCacheImageLoader){
			sPhotoCacheImageLoader.clearMemoryCache();
		}
		
		if(null != sAppStorageImageLoader){
			sAppStorageImageLoader.clearMemoryCache();
		}
	}

	/**
	 * 非同步 Scan 檔案容量參數
	 */
	public static class ASyncScanFileParameter{
		public long size;
		
		private boolean bStop = false;

		public void setStop(){
			synchronized (this) {
				bStop = true;
			}
		}
		
		public boolean getStop(){
			synchronized (this) {
				return bStop;
			}
		}
		
		public String getSize(Context context){
			// Units step at 1024: 900 gives "900" plus the byte unit, 1536 gives "1.5" plus the K
			// unit, 3,145,728 gives "3.0" plus the M unit. String.format uses the default locale,
			// so the decimal separator may be a comma.
			if(size < 1024){
				return String.valueOf(size) + context.getString(R.string.unit_filesize_b);
			}else if(size < 1024 * 1024){
				return String.format("%.1f", ((double)size/1024f)) + context.getString(R.string.unit_filesize_k);
			}else{
				return String.format("%.1f", ((double)size/(1024f*1024f))) + context.getString(R.string.unit_filesize_m);
			}
		}
	};

	/**
	 * 計算目錄大小
	 * @param dir	目錄
	 * @param param	紀錄容量用
	 */
	public static void getDirectorySize(File dir, ASyncScanFileParameter param) {
		// listFiles returns null for a non-directory or on an I/O error, which adds nothing.
		File file_list[]= dir.listFiles();
		if(file_list != null) {
			for(File file : file_list) {
				// The stop flag is checked before each entry, and the check repeats in each parent
				// loop after a nested call returns, so a stop ends the whole scan quickly.
				if(param.getStop()){
					return;
				}
				
				if (file.isDirectory()) {
					getDirectorySize(file, param);
				} else if (file.isFile()){
					// These are the journal files LruDiskCache keeps in its directory, so only
					// cached entries are counted.
					if(file.getName().equalsIgnoreCase("journal") == false &&
							file.getName().equalsIgnoreCase("journal.tmp") == false &&
							file.getName().equalsIgnoreCase("journal.bkp") == false ){
						// size is added to and never reset, so callers must zero it before a new
						// scan.
						param.size += file.length();
					}
				}
			}
		}
	}

	public static boolean saveCachePhoto(Activity activity, ImageLoader cache, String cacheUrl, String cacheName){
		// The cached file is looked up by the same URL key used when it was loaded, then saved to
		// the public Pictures folder; true means saveMedia2PublicDir returned a non-null result.
		File file = cache.getDiskCache().get(cacheUrl);
		Uri localUri = FileProviderUtility.fixUri(activity, file, null);
		return ImageUtility.saveLocalPhoto(activity, localUri, cacheName);
	}
	
	public static boolean saveLocalPhoto(Activity activity, Uri localUri, String mediaName){
		return saveLocalFile(activity, localUri, mediaName, Environment.DIRECTORY_PICTURES);
	}
	
	public static boolean saveLocalFile(Activity activity, Uri localUri, String mediaName, String directory){
		return MediaStoreUtility.saveMedia2PublicDir(activity, localUri, mediaName, directory) != null;
	}
	
	/**
	 * 影片下載
	 * @param activity
	 * @param cache
	 * @param cacheUrl
	 * @param cacheName
	 */
	public static boolean saveCacheVideo(Activity activity, ImageLoader cache, String cacheUrl, String cacheName){
		// Any ImageLoader's disk cache can hold the video file; it is saved to the public Movies
		// folder.
		File file = cache.getDiskCache().get(cacheUrl);
		Uri localUri = FileProviderUtility.fixUri(activity, file, null);
		boolean res = ImageUtility.saveLocalVideo(activity, localUri, cacheName);
		return res;
	}
	
	public static boolean saveLocalVideo(Activity activity, Uri localUri, String videoName){
		return saveLocalFile(activity, localUri, videoName, Environment.DIRECTORY_MOVIES);
	}


	/**
	 * 取得適用的暫存目錄
	 * @param context
	 * @return
	 */
	public static File getCacheDir(Context context){
		File cacheDir= context.getExternalCacheDir(); // 取得 SdCard Cache 目錄
		// getExternalCacheDir is null when external storage is unavailable, so the public Pictures
		// folder is used instead.
		if(null == cacheDir){
			cacheDir= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES); // 取得 SdCard 公開目錄
		}
		return cacheDir;
	}

	/**
	 * 分享 照片 到其他 App ( 沒有拆檔)<br>
	 * @param activity
	 * @param cache
	 * @param cacheUrl
	 * @param cacheName
	 * @param mimeType
	 */
	public static void shareCachePhoto(Activity activity, ImageLoader cache, String cacheUrl, String cacheName, String mimeType){
		File file = saveCachePhotoToTempFile(activity, cache, cacheUrl, cacheName);
		// Nothing is shared when the URL is not in the cache or the copy fails.
		if(file != null){
			shareImageUri(activity, FileProviderUtility.fixUri(activity, file, null), mimeType);
		}
	}
	
	/**
	 * 拷貝 手機快取的檔案，到暫存檔案
	 */
	public static File saveCachePhotoToTempFile(Activity activity, ImageLoader cache, String cacheUrl, String cacheName){
		File externalCacheDir= getCacheDir(activity);
		
		File toDir = new File(externalCacheDir, "Itofoo");
		// The result of mkdirs is not checked; if it fails, the copy below fails and returns null.
		if(false == toDir.exists()){
			toDir.mkdirs();
		}
		
		// 取得 照片 來源
		File from = cache.getDiskCache().get(cacheUrl);
		File to = copyFileToNewFile(from, toDir, cacheName);
		return to;
	}
	
	/**
	 * 拷貝 手機快取的檔案，到暫存檔案 (檔名取自網址)
	 */
	public static File copyCachePhoto(Activity activity, ImageLoader cache, String cacheUrl){
		// Takes everything after the last slash: for a URL ending in /b/pic.jpg the name is
		// pic.jpg, and a query string after it stays in the name.
		String cacheName = getFileNameByUrl(cacheUrl); 

		File externalCacheDir= getCacheDir(activity);
		
		File toDir = new File(externalCacheDir, "Itofoo");
		if(false == toDir.exists()){
			toDir.mkdirs();
		}
		
		// 取得 照片 來源
		File from = cache.getDiskCache().get(cacheUrl);
		File to = copyFileToNewFile(from, toDir, cacheName);
		if(to == null){
			return null; 
		}
		
		return to;
	}
	
	public static String getFileNameByUrl(String url){
		// With no slash, lastIndexOf gives -1, so the whole string is returned.
		String fileName = url.substring(url.lastIndexOf('/') + 1);
		return fileName;
	}
	
	/**
	 * 複製檔案到指定的新檔案
	 * @param source
	 * @param toDir
	 * @param fileName
	 * @return
	 */
	public static File copyFileToNewFile(File source, File toDir, String fileName){
		if(null == source){
			return null;
		}

		File to = new File(toDir, fileName);

		// When source and target are the same path, the source is returned as is; otherwise the
		// delete below would remove it before it was read.
		if(source.compareTo(to) == 0){
			return source;
		}

		// 刪除過去
		if(to.exists()){
			// An older file with the same name is replaced, not appended to.
			to.delete();
		}

		// 複製建檔
		FileOutputStream outputStream = null;
		FileInputStream inputStream = null;
        try {
            // 檔案建立
            outputStream = new FileOutputStream(to);
            inputStream = new FileInputStream(source);

            byte buf[]=new byte[32768]; // 32K buffer
            int length;
    		while ((length = inputStream.read(buf)) != -1) { // 讀入串流
    			outputStream.write(buf, 0, length);
    		}
            outputStream.flush();
        } catch (IOException e){
        	e.printStackTrace();
        	// The finally block still closes both streams before this null is returned.
        	return null;
        }finally{
        	if(outputStream != null)
        		try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

        	if(inputStream != null)
        		try {
        			inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        }

        return to;
	}
	

	/**
	 * 分享 Uri 圖到其他 APP
	 * @param localUri
	 */
	public static void shareImageUri(Activity activity, Uri localUri, String mimeType){
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// The grant flags let the receiving app open content URIs placed in the intent.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// file: URIs are turned into provider URIs before sharing; other schemes, such as content,
		// go into the intent unchanged.
		if(ImageDownloader.Scheme.ofUri(localUri.toString()) == ImageDownloader.Scheme.FILE){
			shareIntent.putExtra(Intent.EXTRA_STREAM, FileProviderUtility.fixUri(activity, new File(localUri.getPath()), shareIntent));
		}else{
			shareIntent.putExtra(Intent.EXTRA_STREAM, localUri);
		}
		
		shareIntent.setType(mimeType);
		activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
	}

	/**
	 * 分享 Uri 圖到其他 APP
	 * @param activity
	 * @param localUris
	 * @param mimeType
	 */
	public static void shareMultipleImageUri(Activity activity, ArrayList<Uri> localUris, String mimeType){
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// The scheme of the first URI decides for the whole list, and an empty list throws from
		// get(0).
		if(ImageDownloader.Scheme.ofUri(localUris.get(0).toString()) == ImageDownloader.Scheme.FILE){
			shareIntent.putExtra(Intent.EXTRA_STREAM, FileProviderUtility.fixUris(activity, localUris, shareIntent));
		}else{
			shareIntent.putExtra(Intent.EXTRA_STREAM, localUris);
		}
		
		shareIntent.setType(mimeType);
		activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
	}
	
	/**
	 * Get the file extension
	 * @param fileName
	 * @return The extension
	 */
	public static String getFileExt(String fileName){
		// URIs are first resolved to a file path through the application context; if that fails,
		// the result is "".
		if(fileName.contains("://")){
			fileName = VideoCapture.getPath(BaseApplication.sharedApplication(), Uri.parse(fileName));
			if(fileName == null){
				return "";
			}
		}

		int index = fileName.lastIndexOf('.');
		// index > 0 rejects both names without a dot and names that start with one: "IMG_1.JPG"
		// gives "jpg", while ".nomedia" and "README" give "".
		return (index > 0)?fileName.substring(index + 1).toLowerCase():"";
	}
}
