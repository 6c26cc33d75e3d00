/*
 * Hosts a WebView in a fragment set up from the "title", "url" and "app_type" arguments, and loads
 * that URL with extra headers and the login cookies. When app_type is "hybrid" it runs a
 * JavaScript bridge whose named handlers let the page close the screen, open documents, open event
 * or chat screens and pick a date range, and it hides the action bar after a clean load. Otherwise
 * it acts as an in-app browser that hands mailto, tel, fb, intent and market links to other apps,
 * swaps bundled asset pages in for failed terms and privacy URLs, and handles downloads itself.
 * Document links on the verified domain open from the local download cache when present; otherwise
 * they are downloaded through Network with a progress dialog, and mCmdNo marks the latest download
 * so that older listener callbacks are ignored.
 */
package com.velvivex.itofoolibrary.common;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.CordovaWebActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.StorageUtility;
import com.velvivex.itofoolibrary.video.FileUtils;
import com.velvivex.jsbridge.WVJBWebView;
import com.velvivex.jsbridge.WVJBWebViewClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DownloadListener so that it can register itself as the WebView's download handler on
 * the non-hybrid path.
 */
public class BaseWebViewFragment extends ZFragment implements DownloadListener {

	private static final String APP_CACHE_DIRNAME = "/webcache";

	private static final String METHOD_POSTMESS = "postMess";

	private static final String METHOD_OPENFILE = "openDocument";

	private static final String METHOD_OPENTIMEVIEW = "openDatePicker";

	private static final String METHOD_POSTTIME = "getDatePicker";

	private static final String METHOD_CLOSEWEBVIEW = "exit";

	private static final String METHOD_OPENEVENTDETAIL = "openEventDetail";

	private static final String METHOD_OPENKEYEVENT = "openKeyEvent";

	private static final String METHOD_OPENSEARCHCONVERSATION = "openCommDetail";

	/**
	 * The flag is kept in the fragment's arguments Bundle rather than in a field, so it lasts as
	 * long as those arguments do, for example when the view is rebuilt on the same fragment
	 * instance.
	 */
	private static final String ARG_KEY_ONCE_LOADED = "once_loaded";

	protected String mAppType;
	protected String mUrl;
	private static final String TAG_DOWNLOAD_PROGRESS = "webview_download_progress";

	private static final String TAG_OPEN_NULL_APP = "webview_fail_nullapp";

	protected LinearLayout mErrorPage;
	protected Button mBtnReload;

	protected View mProgressViewOnce;
	protected ProgressBar mProgressBarOnce;
	protected ProgressBar mProgressBar;

	protected WVJBWebView mWebView;

	private static final String TAG = "BaseWebViewFragment";

	/**
	 * -1 means no download is current. Each new download overwrites this value, and
	 * WebDownloadListener compares it with its own number to decide whether it is still the active
	 * one.
	 */
	protected long mCmdNo = -1;

	public static BaseWebViewFragment newInstance(Bundle args) {
		BaseWebViewFragment instance = new BaseWebViewFragment();
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Needs non-null arguments. newInstance always sets them, but a fragment created some other
	 * way would throw here, in setOnceLoaded and in onCreate.
	 */
	private boolean isOnceLoaded() {
		return getArguments().getBoolean(ARG_KEY_ONCE_LOADED);
	}

	private void setOnceLoaded() {
		getArguments().putBoolean(ARG_KEY_ONCE_LOADED, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mTitle = args.getString("title");
		mUrl = args.getString("url");
		// app_type must be present, because onViewCreated calls compareTo on it and a null value
		// would throw there.
		mAppType = args.getString("app_type");
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mWebView != null) {
			mWebView.onResume();
		}

		// Cookie syncing runs only between onResume and onPause, which stops it again.
		CookieSyncManager.createInstance(BaseApplication.sharedApplication()).startSync();

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onPause();
		}

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.webview, null);
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Replaces the left side of the title bar with a back button and a close button. Back
		// first walks the WebView history and finishes the activity only when there is nothing to
		// go back to, while close always finishes.
		super.setLeftLLView(R.layout.actionbar_webview_close);

		LinearLayout left_ll = getLeftLLView();
		{
			ImageButton back = (ImageButton) left_ll.findViewById(R.id.back);
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!doBackword()) {
						getActivity().finish();
					}
				}
			});

			Button close_btn = (Button) left_ll.findViewById(R.id.button);
			close_btn.setText(R.string.close);
			close_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doClose();
				}
			});
		}

		super.resetCustomTitle();

		mWebView = (WVJBWebView) view.findViewById(R.id.webView);
		mErrorPage = (LinearLayout) view.findViewById(R.id.errorPage);
		mBtnReload = (Button) view.findViewById(R.id.reload);

		mProgressViewOnce = view.findViewById(R.id.progressViewOnce);
		mProgressBarOnce = (ProgressBar) view.findViewById(R.id.progressBarOnce);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		mWebView.getSettings().setDomStorageEnabled(true);

		mWebView.getSettings().setDatabaseEnabled(true);
		// This path is only logged here. clearWebViewCache deletes the same directory.
		String cacheDirPath = getActivity().getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
		Log.i(TAG, "cacheDirPath=" + cacheDirPath);

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		// With this mode, an HTTPS page never loads HTTP subresources.
		mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		// Runs before the first loadUrl below, so the initial request already carries the login
		// cookies.
		syncWebViewCookie();

		// Exact, case-sensitive match. Any other value, "Hybrid" included, takes the in-app
		// browser path.
		if (mAppType.compareTo("hybrid") == 0) {
			mProgressBar.setVisibility(View.INVISIBLE);

			// On a fragment that already finished one load, the full-screen overlay stays hidden
			// from the start.
			if (isOnceLoaded()) {
				mProgressViewOnce.setVisibility(View.GONE);
			}

			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					Log.i(TAG, "onProgressChanged progress: " + progress);
					// Only the first full load drives the overlay. When progress reaches 100 the
					// flag is set, and later progress events return here without touching it.
					if (isOnceLoaded()) {
						return;
					}
					mProgressBarOnce.setProgress(progress);
					if (progress != 100) {
						mProgressViewOnce.setVisibility(View.VISIBLE);
					} else {
						mProgressViewOnce.setVisibility(View.GONE);
						setOnceLoaded();
					}
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					Log.i(TAG, "onReceivedTitle title: " + title);
				}
			});

			mWebView.setWebViewClient(new WVJBWebViewClient(mWebView) {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// Returns the bridge client's decision unchanged.
					boolean flag = super.shouldOverrideUrlLoading(view, url);
					return flag;
				}

				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
					Uri uri = request.getUrl();
					String host = uri.getHost();
					// Requests to the deprecated host are rewritten and fetched through Network.
					// Its response is handed to the WebView in place of the original request.
					if (Network.isHostDeprecatedUrlCN(host)) {
						String url = Network.fixDeprecatedUri(uri);
						return Network.getInstance().interceptRequest(request.getMethod(), url);
					}
					return super.shouldInterceptRequest(view, request);

				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// The title bar is shown again so the back and close buttons can be reached
					// while the error page is up. The reload listener is rebound on every error,
					// so it always retries the latest failing URL.
					showTitleBar();

					mErrorPage.setVisibility(View.VISIBLE);
					mBtnReload.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mErrorPage.setVisibility(View.GONE);
							loadUrl(mWebView, failingUrl);
						}
					});
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The title bar is hidden only when no error page is showing. Both the initial
					// load and the reload button set the error page to GONE before loading.
					if (mErrorPage.getVisibility() == View.GONE) {
						hideTitleBar();
					}
				}
			});

			registerHandler();
			callHandler();
		} else {
			// The browser path uses the thin progress bar and copies each page title into the
			// custom title.
			mProgressViewOnce.setVisibility(View.INVISIBLE);
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					Log.i(TAG, "onProgressChanged progress: " + progress);
					mProgressBar.setProgress(progress);
					if (progress != 100) {
						mProgressBar.setVisibility(View.VISIBLE);
					} else {
						mProgressBar.setVisibility(View.GONE);
					}
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					Log.i(TAG, "onReceivedTitle title: " + title);
					// Skips setting the title once the fragment is detached, because the callback
					// can arrive late.
					if (!isDetached()) {
						setCustomTitle(title);
					}
				}
			});

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					Log.i(TAG, "shouldOverrideUrlLoading url: " + url);
					// Every navigation routed here clears any visible error page first.
					mErrorPage.setVisibility(View.GONE);
					// A document link on the verified domain is first checked against the download
					// cache. For example, a cached ".../dldocument/document..." link opens the
					// local file, and if that link equals mUrl ignoring case, the activity is also
					// closed. The method returns true, so the WebView never loads it.
					if (!TextUtils.isEmpty(url) && Network.getInstance().verifyUrlDomain(url)
							&& url.contains("dldocument/document")) {
						Uri uri = Uri.parse(url);
						String host = uri.getHost();
						{
							if (Network.isHostDeprecatedUrlCN(host)) {
								url = Network.fixDeprecatedUri(uri);
							}

							if (StorageUtility.isCachedDownloadFile(getActivity(), url)) {
								openCachedDownloadFile(getActivity(), url);
								if (mUrl.equalsIgnoreCase(url)) {
									doClose();
								}
								return true;
							}
						}
					}

					if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("fb:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						mWebView.getContext().startActivity(intent);
						return true;
					} else if (url.startsWith("intent://")) {
						// Only activities that accept the BROWSABLE category can receive the
						// parsed intent, and clearing the component and selector stops the URI
						// from naming an exact target.
						try {
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);
							// When nothing resolves the intent, a market details page for the
							// intent's package is opened instead.
							if (getActivity().getPackageManager().resolveActivity(intent, 0) == null) {
								// no app can handle it, open the store page of its package instead
								String packagename = intent.getPackage();
								intent =
										new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename));
							}
							startActivity(intent);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// Reloads the current page after handing off the link, whether or not the
						// launch worked, since exceptions are only logged.
						mWebView.reload();

						return true;
					} else if (url.startsWith("market://")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						mWebView.reload();
						return true;
					} else {
						if (!url.startsWith("http")) {
							url = "https://" + url;
						}

						loadUrl(view, url);

						return true;
					}
				}


				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);


					// Known terms and privacy URLs fall back to bundled copies when they fail. For
					// example, a failure on the url_use_terms_cn string loads useterms_cn.html,
					// and no error page is shown.
					if (failingUrl.equals(getString(R.string.url_use_terms_cn))) {
						loadUrl(mWebView, "file:///android_asset/useterms/useterms_cn.html");
						return;
					} else if (failingUrl.equals(getString(R.string.url_use_terms))) {
						loadUrl(mWebView, "file:///android_asset/useterms/useterms_tw.html");
						return;
					} else if (failingUrl.equals(getString(R.string.url_privacy_policy_cn))) {
						loadUrl(mWebView, "file:///android_asset/useterms/privacy_cn.html");
						return;
					} else if (failingUrl.equals(getString(R.string.url_privacy_policy))) {
						loadUrl(mWebView, "file:///android_asset/useterms/privacy_tw.html");
						return;
					} else {
						mErrorPage.setVisibility(View.VISIBLE);
						mBtnReload.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mErrorPage.setVisibility(View.GONE);
								loadUrl(mWebView, failingUrl);
							}
						});
					}


				}
			});

			// Only the browser path receives WebView downloads. Hybrid pages ask for documents
			// through the openDocument handler instead.
			mWebView.setDownloadListener(this);
		}

		// Hides the error page before the initial load, which onPageFinished relies on when
		// deciding whether to hide the title bar.
		mErrorPage.setVisibility(View.GONE);
		loadUrl(mWebView, mUrl);
		Log.d(TAG, "url: " + mUrl);
	}

	/**
	 * The getActivity check covers WebView callbacks that arrive after the fragment is detached.
	 * The activity's action bar is expected to exist.
	 */
	private void hideTitleBar() {
		if (getActivity() != null) {
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar.isShowing()) {
				actionBar.hide();
			}
		}
	}

	private void showTitleBar() {
		if (getActivity() != null) {
			ActionBar actionBar = getActivity().getActionBar();
			if (!actionBar.isShowing()) {
				actionBar.show();
			}
		}
	}

	/**
	 * Builds a fresh header map on each call, lets Network fill it, and passes it along with the
	 * URL.
	 */
	private static void loadUrl(WebView webView, String url) {
		Map<String, String> extraHeaders = new HashMap<String, String>();
		Network.addAdditionalHttpHeaders(extraHeaders);
		webView.loadUrl(url, extraHeaders);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Resetting this makes any callbacks still arriving from downloads started by this view
		// see a mismatch, so they stop.
		mCmdNo = -1;
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed while the WebView has history. Otherwise the decision is left to
		// ZFragment.
		if (doBackword()) {
			return true;
		}

		return super.onBackPressed();
	}

	private boolean doBackword() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}

		return false;
	}

	private void doClose() {
		getActivity().finish();
	}


	/**
	 * Deletes the two WebView databases, logging any error, and then recursively removes the
	 * webviewCache folder under the cache dir and the APP_CACHE_DIRNAME folder under the files
	 * dir.
	 */
	public void clearWebViewCache() {

		try {
			getActivity().deleteDatabase("webview.db");
			getActivity().deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 這個是刪除緩存的目錄
		File file = new File(getActivity().getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME);
		// 刪除緩存的目錄
		File file2 = new File(getActivity().getCacheDir().getAbsolutePath() + "/webviewCache");
		if (file2 != null && file2.exists()) { // 判斷目錄是否存在
			deleteFile(file2);
		}
		if (file != null && file.exists()) { // 判斷目錄是否存在
			deleteFile(file);
		}
	}

	/**
	 * Deletes children before their parent, because File.delete removes only empty directories.
	 * For a plain file, the second delete below just returns false.
	 */
	public void deleteFile(File file) {
		if (file.exists()) { // 判斷檔案是否存在
			if (file.isFile()) { // 判斷是否是檔案
				file.delete(); // 刪除檔案
			} else if (file.isDirectory()) { // 否則如果它是個資料夾
				File[] files = file.listFiles(); // 宣告目錄下所有的檔案 files[];
				for (int i = 0; i < files.length; i++) { // 遍歷目錄下所有的檔案
					deleteFile(files[i]); // 把每個檔案用這個方法進行迭代
				}
			}
			file.delete(); // 刪除資料夾
		}
		return;
	}

	/**
	 * Does nothing when no existing regular file maps to the URL. Otherwise it turns the file into
	 * a provider Uri before handing it to FileUtils to open.
	 */
	public void openCachedDownloadFile(Context context, String url) {
		Log.i(TAG, "shouldOverrideUrlLoading openCachedDownloadFile: " + url);
		File localFile = StorageUtility.getDownloadFileByUri(context, url);
		if (localFile != null && localFile.isFile() && localFile.exists()) {
			Uri fileUri =
					FileProviderUtility.fixUri(BaseApplication.sharedApplication(), localFile, null);
			FileUtils.openFile(this, fileUri);
		}
	}

	/**
	 * Replaces f2 with a byte-for-byte copy of f1, 4096 bytes at a time, until read returns 0 or
	 * -1. Errors are logged rather than thrown, so the caller cannot tell whether the copy
	 * succeeded. Both streams are closed in finally.
	 */
	private static void copyFile(File f1, File f2) {
		InputStream in = null;
		OutputStream out = null;
		try {
			if (f2.exists()) {
				f2.delete();
			}
			f2.createNewFile();

			in = new BufferedInputStream(new FileInputStream(f1));
			out = new BufferedOutputStream(new FileOutputStream(f2));
			byte b[] = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Log.i(TAG, "onDownloadStart url=" + url);
		Log.i(TAG, "onDownloadStart userAgent: " + userAgent);
		Log.i(TAG, "onDownloadStart contentDisposition: " + contentDisposition);
		Log.i(TAG, "onDownloadStart mimetype: " + mimetype);
		Log.i(TAG, "onDownloadStart contentLength: " + contentLength);

		// The name is taken from the Content-Disposition header before any host rewrite of the
		// URL.
		String fileName = StorageUtility.getFileNameByDisposition(contentDisposition);

		// Uses the same cache check as shouldOverrideUrlLoading. Only a document that is not
		// cached, or any URL off the verified domain, reaches downloadUrlFile.
		if (!TextUtils.isEmpty(url) && Network.getInstance().verifyUrlDomain(url)
				&& url.contains("dldocument/document")) {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			{
				if (Network.isHostDeprecatedUrlCN(host)) {
					url = Network.fixDeprecatedUri(uri);
				}

				if (StorageUtility.isCachedDownloadFile(getActivity(), url)) {
					openCachedDownloadFile(getActivity(), url);
					if (mUrl.equalsIgnoreCase(url)) {
						doClose();
					}
					return;
				}


			}

		}
		downloadUrlFile(url, fileName);

	}

	/**
	 * The progress dialog is shown with a delay before the task starts. The command number is
	 * stored both in the listener and in mCmdNo, so a later download replaces mCmdNo and cuts off
	 * the earlier listener.
	 */
	private void downloadUrlFile(String url, String fileName) {

		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_DOWNLOAD_PROGRESS, true, 300);

		// A single listener object serves as both the byte-copy progress callback and the final
		// result callback.
		WebDownloadListener listener = new WebDownloadListener();
		listener.setUrl(url);
		long cmdNo = Network.getInstance().postDownloadTask(url, fileName, listener, listener);
		listener.setCmdNo(cmdNo);
		mCmdNo = cmdNo;

	}

	class WebDownloadListener implements IoUtils.CopyListener, Network.OnHttpDownloadResult {
		String _url;
		long _cmdNo;

		public void setCmdNo(long cmdNo) {
			_cmdNo = cmdNo;
		}

		public void setUrl(String url) {
			_url = url;
		}


		@Override
		public boolean onBytesCopied(int current, int total) {

			Log.i(TAG, "onBytesCopied current: " + current + ", total: " + total);
			if (total != 0) {
				// For example, current 512 and total 2048 log 25.0. A total of 0 skips this line
				// to avoid dividing by zero.
				Log.i(TAG, "onBytesCopied percent: " + current * 100.0F / total);
			}

			if (!isResumed()) {
				return false;
			}
			// Copying continues only while the fragment is resumed and this listener holds the
			// current command number. Under IoUtils.CopyListener, returning false interrupts the
			// copy.
			return !(mCmdNo != _cmdNo);
		}

		@Override
		public void onDownloadResult(long cmdNo, int error) {
			// A stale result returns here without hiding the dialog, because a newer download now
			// owns it.
			if (mCmdNo != _cmdNo) {
				return;
			}

			Log.i(TAG, "onDownloadResult error: " + error);
			// The dialog is hidden before the resume check, so it is dismissed even when the
			// fragment is paused. The file is opened only when resumed. The error code is only
			// logged, and if no file was saved, openCachedDownloadFile does nothing.
			ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_DOWNLOAD_PROGRESS);
			if (!isResumed()) {
				return;
			}
			openCachedDownloadFile(getActivity(), _url);
			if (mUrl.equalsIgnoreCase(_url)) {
				doClose();
			}
		}
	}

	/**
	 * Clears every WebView cookie and then installs each login cookie for the SSL domain, so only
	 * login cookies remain. A null or empty list leaves the WebView with no cookies.
	 */
	public void syncWebViewCookie() {
		Log.d(TAG, "syncWebViewCookie begin");
		CookieSyncManager.createInstance(BaseApplication.sharedApplication());
		CookieManager.getInstance().setAcceptCookie(true);

		List<String> loginCookie = Network.getInstance().getLoginCookie();
		CookieManager.getInstance().removeSessionCookie();
		CookieManager.getInstance().removeAllCookie();
		if (loginCookie != null && !loginCookie.isEmpty()) {
			for (String cookie : loginCookie) {
				Log.d(TAG, "setCookie");
				CookieManager.getInstance().setCookie(Network.getInstance().getDomainSSL(), cookie);
			}
		}
		CookieSyncManager.getInstance().sync();
		Log.d(TAG, "syncWebViewCookie sync");
	}

	/**
	 * Clears all WebView cookies and syncs right away, without restoring the login cookies.
	 */
	public void removeWebViewCookie() {
		// 移除
		CookieSyncManager.createInstance(BaseApplication.sharedApplication());
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	public boolean isNetworkAvailable() {
		// Using ConnectivityManager to check for Network Connection
		ConnectivityManager connectivityManager =
				(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// True only when there is an active network that reports itself available.
		return activeNetwork != null && activeNetwork.isAvailable();
	}

	public static String getFileNameFromUrl(String downloadUrl) {
		if (downloadUrl == null) {
			return null;
		}

		String sub = "/";

		int i = downloadUrl.lastIndexOf(sub);
		if (i != -1) {
			return String.valueOf(downloadUrl.substring(i + sub.length()));
		} else {
			return null;
		}
	}

	/**
	 * Picks the cache mode from connectivity: LOAD_DEFAULT when a network is available, and
	 * LOAD_CACHE_ELSE_NETWORK when none is, so cached pages are served offline.
	 */
	class NetworkConnectionStateListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context t, Intent intent) {
			// Using ConnectivityManager to check for Network Connection
			ConnectivityManager connectivityManager =
					(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isAvailable()) {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			} else {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
		}
	}

	/**
	 * Each handler is keyed by the method name the page calls. None of them replies through
	 * jsCallback, and each casts the payload to JSONObject.
	 */
	private void registerHandler() {
		mWebView.registerHandler(METHOD_CLOSEWEBVIEW, new WVJBWebView.WVJBHandler() {

			@Override
			public void request(Object data, WVJBWebView.WVJBResponseCallback jsCallback) {
				Log.i(TAG, "handler = " + METHOD_CLOSEWEBVIEW + ", data from web = " + data);
				getActivity().finish();
			}
		});

		mWebView.registerHandler(METHOD_OPENFILE, new WVJBWebView.WVJBHandler() {

			@Override
			public void request(Object data, WVJBWebView.WVJBResponseCallback jsCallback) {
				Log.i(TAG, "handler = " + METHOD_OPENFILE + ", data from web = " + data);
				JSONObject jsonObj = (JSONObject) data;
				if (jsonObj != null) {
					String docUrl = Network.parseStringValue(jsonObj, "docUrl", null);
					// A missing docUrl does nothing. Unlike the browser path, a cached hit here
					// only opens the file and never closes the activity.
					if (null != docUrl) {
						mErrorPage.setVisibility(View.GONE);
						if (!TextUtils.isEmpty(docUrl) && Network.getInstance().verifyUrlDomain(docUrl)
								&& docUrl.contains("dldocument/document")) {
							Uri uri = Uri.parse(docUrl);
							String host = uri.getHost();
							{
								if (Network.isHostDeprecatedUrlCN(host)) {
									docUrl = Network.fixDeprecatedUri(uri);
								}

								if (StorageUtility.isCachedDownloadFile(getActivity(), docUrl)) {
									openCachedDownloadFile(getActivity(), docUrl);
									return;
								}
							}
						}

						// A relative docUrl is joined to the SSL domain, so "files/a.pdf" becomes
						// "<domainSSL>/files/a.pdf". The file name is the last path segment.
						String fileName = getFileNameFromUrl(docUrl);
						downloadUrlFile(docUrl.startsWith("http") ? docUrl
								: String.format("%s/%s", Network.getInstance().getDomainSSL(), docUrl), fileName);
					}
				}
			}
		});


		mWebView.registerHandler(METHOD_OPENEVENTDETAIL, new WVJBWebView.WVJBHandler() {

			@Override
			public void request(Object data, WVJBWebView.WVJBResponseCallback jsCallback) {
				Log.i(TAG, "handler = " + METHOD_OPENEVENTDETAIL + ", data from web = " + data);
				JSONObject jsonObj = (JSONObject) data;
				if (jsonObj != null) {
					BaseApplication.sharedApplication().openEventActivity(BaseWebViewFragment.this, jsonObj, false);
				}
			}
		});

		mWebView.registerHandler(METHOD_OPENKEYEVENT, new WVJBWebView.WVJBHandler() {

			@Override
			public void request(Object data, WVJBWebView.WVJBResponseCallback jsCallback) {
				Log.i(TAG, "handler = " + METHOD_OPENKEYEVENT + ", data from web = " + data);
				JSONObject jsonObj = (JSONObject) data;
				if (jsonObj != null) {
					BaseApplication.sharedApplication().openKeyEventActivity(BaseWebViewFragment.this, jsonObj);
				}
			}
		});


		mWebView.registerHandler(METHOD_OPENSEARCHCONVERSATION, new WVJBWebView.WVJBHandler() {

			@Override
			public void request(Object data, WVJBWebView.WVJBResponseCallback jsCallback) {
				Log.i(TAG, "handler = " + METHOD_OPENSEARCHCONVERSATION + ", data from web = " + data);
				JSONObject jsonObj = (JSONObject) data;
				if (jsonObj != null) {
					BaseApplication.sharedApplication().openChatActivity(BaseWebViewFragment.this, jsonObj);
				}
			}
		});

		// Parses beginDate and endDate into calendars and opens the picker. The chosen range comes
		// back through onActivityResult and is sent to the page as getDatePicker.
		mWebView.registerHandler(METHOD_OPENTIMEVIEW, new WVJBWebView.WVJBHandler() {

			@Override
			public void request(Object data, WVJBWebView.WVJBResponseCallback jsCallback) {
				Log.i(TAG, "handler = " + METHOD_OPENTIMEVIEW + ", data from web = " + data);
				JSONObject jsonObj = (JSONObject) data;
				if (jsonObj != null) {
					JSONObject jsonBeginObj = Network.parseJSONObjectValue(jsonObj, "beginDate");
					JSONObject jsonEndObj = Network.parseJSONObjectValue(jsonObj, "endDate");

					GregorianCalendar start = BabyEvent.parseDateTimeValue(jsonBeginObj);
					GregorianCalendar end = BabyEvent.parseDateTimeValue(jsonEndObj);
					startTimeChoiceActivity(start, end);
				}
			}
		});
	}

	/**
	 * Pushes the postMess object to the page once, right after the handlers are registered. The
	 * page's reply is only logged.
	 */
	private void callHandler() {
		JSONObject jsonObject = CordovaWebActivity.generatePostMessObj();
		mWebView.callHandler(METHOD_POSTMESS, jsonObject, new WVJBWebView.WVJBResponseCallback() {
			@Override
			public void callback(Object data) {
				Log.i(TAG, "handler = " + METHOD_POSTMESS + ", onCallBack: data = " + data);
			}
		});
	}

	/**
	 * The request code 4002 must match the case in onActivityResult, which returns the picked
	 * range to the page.
	 */
	private void startTimeChoiceActivity(GregorianCalendar start, GregorianCalendar end) {
		BaseReflectActivity.ReflectData rd = new BaseReflectActivity.ReflectData();
		rd.args = TimeChoiceFragment.createArguments(start, end);
		rd.clz = TimeChoiceFragment.class;
		rd.tag = TimeChoiceFragment.class.getName();
		BaseReflectActivity.startReflectActivityForResult(BaseWebViewFragment.this,
				4002, rd);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 4002: {
				// The result must carry an "args" Bundle holding both calendars. The page receives
				// {"beginDate":..., "endDate":...}, and if put throws, whatever was already added
				// is still sent.
				if (resultCode == Activity.RESULT_OK && data != null) {
					Bundle args = data.getBundleExtra("args");
					GregorianCalendar start = (GregorianCalendar) args.getSerializable("startTime");
					GregorianCalendar end = (GregorianCalendar) args.getSerializable("endTime");

					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("beginDate", BabyEvent.createJSONObject(start));
						jsonObject.put("endDate", BabyEvent.createJSONObject(end));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					mWebView.callHandler(METHOD_POSTTIME, jsonObject, new WVJBWebView.WVJBResponseCallback() {
						@Override
						public void callback(Object data) {
							Log.i(TAG, "handler = " + METHOD_POSTTIME + ", onCallBack: data = " + data);
						}
					});
				}

				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);

				break;
			}
		}
	}
}
