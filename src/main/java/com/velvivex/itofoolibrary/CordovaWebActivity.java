/*
 * Hosts a Cordova web app inside a fragment activity and connects its page to native features
 * through a JSBridge. onCreate reads the app id, URL, version and external data from the intent's
 * "args" bundle or from saved state. It then configures the WebView, registers the named JS
 * handlers and sends a "postMess" payload. checkUpdateAndLoadUrl chooses a launch URL either from
 * the bundled asset config or from a downloaded, unzipped version under app_cordova_root, and
 * fetches the zip on a shared background HandlerThread when the requested version is missing.
 * Native results such as photos, signatures, date ranges and picked files come back through
 * onActivityResult and wait in NativeProxy until the page's first postMess reply marks it loaded.
 */
package com.velvivex.itofoolibrary;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.ActionBarActivityProxy;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.MyAsyncTask;
import com.velvivex.itofoolibrary.common.TimeChoiceFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.cordova.AssetsHelper;
import com.velvivex.itofoolibrary.cordova.FileBridge;
import com.velvivex.itofoolibrary.cordova.FilesUtility;
import com.velvivex.itofoolibrary.cordova.JSBridge;
import com.velvivex.itofoolibrary.cordova.JSUtility;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.data.User;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropFileUtils;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.setting.LanguageConfig;
import com.velvivex.itofoolibrary.util.Base64Utility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.StorageUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.TimezoneUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.itofoolibrary.video.FileUtils;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.jsbridge.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaFragmentActivity;
import org.apache.cordova.device.Device;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements CropHandler so CropHelper can read mCropParams through getCropParams and deliver
 * picked or cropped images back to onPhotoCropped.
 */
public class CordovaWebActivity extends CordovaFragmentActivity implements CropHandler {
    public static String TAG = "CordovaWebActivity";

    private static final String TAG_DOWNLOAD_PROGRESS = "webview_download_progress";
    private static final String TAG_OPEN_NULL_APP = "webview_fail_nullapp";
    private static final String TAG_SAVE_IMAGE_ALERT = "dialog_save_image";
    private static final String TAG_SAVE_IMAGE_MENU = "menu_save_image";
    private static final String TAG_SUBMIT_SIGNATURE_FAIL = "webview_submit_signature_fail";
    private static final String TAG_INNER_FRAGMENT = "inner_fragment";
    /**
     * Bundle key for the pending capture URI; onCreate reads it back into mCropParams when the
     * activity is recreated from saved state.
     */
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";

    /**
     * Appended to getFilesDir() to form the cache path; initializeWebView only logs that path.
     */
    private static final String APP_CACHE_DIRNAME = "/webcache";
    /**
     * Name of the preferences file that maps each app id to the version last exported
     * successfully.
     */
    private static final String PREFS_CORDOVA_APP_VERSION = "cordova_app_version";
    /**
     * A separate preferences file holds a single boolean under PREFS_CORDOVA_APP_EXPORTED,
     * recording whether the full www asset tree was already copied into app_cordova_root.
     */
    private static final String PREFS_CORDOVA_APP_EXPORT = "cordova_app_export";
    private static final String PREFS_CORDOVA_APP_EXPORTED = "exported";

    /**
     * Wraps the action bar: the custom title, the back button and its click handling.
     */
    private ActionBarActivityProxy mProxy;
    private NativeProxy mNativeProxy;
    private JSBridge mJSBridge;
    /**
     * Becomes true when the page answers the first postMess call. It is read and written through
     * NativeProxy and reset in NativeProxy.onDestroy.
     */
    private boolean mOnceLoaded;
    /**
     * Launch parameters. onCreate fills them from the intent or from saved state, and
     * onSaveInstanceState writes them back under the same keys.
     */
    protected String mAppId;
    protected String mTitle;
    protected String mUrl;
    protected String mAppType;
    protected String mAppVersion;
    protected String mExternalData;

    /**
     * runOnRequestSignatureBitmap branches on this value when the signature screen returns: null
     * uploads through User, and "file" streams the image to the page in chunks.
     */
    private String mSignatureType; // null or "file"
    /**
     * Each JS callback is stored by its handler before the native picker opens, and is answered
     * later from onPhotoCropped or runOnRequestFilesView.
     */
    private JSBridge.WVJBResponseCallback uploadCropPhotoCallback;
    private JSBridge.WVJBResponseCallback uploadSharePhotosCallback;
    private JSBridge.WVJBResponseCallback uploadShareFilesCallback;
    /**
     * Shared picker settings. jsMethodShowPhotoMenu rewrites crop, multipleLimited and isMatisse
     * before each launch, so the values seen by CropHelper are those of the latest menu choice.
     */
    private CropParams mCropParams;

    /**
     * Set through setNeedRefreshEvent and consumed once by onResume, which then asks the page to
     * run its "refreshEvent" handler.
     */
    private boolean isNeedRefreshEvent;
    /**
     * onStop sets this in trial mode when no main activity is active; the next onResume shows the
     * trial tips once and clears it.
     */
    private boolean isShowTrial;

    /**
     * The lock, thread and handler are static, so every instance of this activity shares one
     * background task thread; all access goes through sTaskLock.
     */
    static final Object sTaskLock = new Object();
    static HandlerThread sTaskThread;
    static Handler sTaskHandler;

    /**
     * Id of the most recent download, as returned by postDownloadTask. It is -1 before any
     * download and after onDestroy. WebDownloadListener compares it with its own id so that only
     * the latest download reports back.
     */
    long mCmdNo = -1;

    /**
     * Receives the download result; an error of 0 means the file is now in the download cache.
     */
    private interface IDownloadUrlFileCallback {
        void onDownloadResult(int error);
    }

    /**
     * Serves both as the byte-copy progress listener and as the download-finished listener for one
     * request. Both paths compare the activity's mCmdNo with _cmdNo, so a download started earlier
     * than the current one stays silent.
     */
    class WebDownloadListener implements IoUtils.CopyListener, Network.OnHttpDownloadResult {
        long _cmdNo;
        String _url;

        final Network.OnHttpDownloadResult mOnHttpDownloadResult;

        public WebDownloadListener(Network.OnHttpDownloadResult onHttpDownloadResult) {
            mOnHttpDownloadResult = onHttpDownloadResult;
        }

        @Override
        public boolean onBytesCopied(int current, int total) {
            Log.i(TAG, "onBytesCopied current: " + current + ", total: " + total);
            // Skips the percentage when total is 0 to avoid dividing by zero. For example, current
            // 512 and total 2048 give 25.0.
            if (total != 0) {
                float percent = current * 100.0f / total;
                Log.i(TAG, "onBytesCopied percent: " + percent);
            }
            // Under the IoUtils.CopyListener contract, returning false interrupts the copy. Once
            // mCmdNo moves on to a newer download, or is set to -1 in onDestroy, this transfer is
            // stopped.
            return mCmdNo == _cmdNo;
        }

        /**
         * Must receive the id returned by postDownloadTask. Until it does, _cmdNo is 0 and matches
         * nothing unless mCmdNo is also 0.
         */
        public void setCmdNo(long cmdNo) {
            _cmdNo = cmdNo;
        }

        public void setUrl(String url) {
            _url = url;
        }

        @Override
        public void onDownloadResult(long cmdNo, int error) {
            // A result from a superseded or destroyed download is dropped here, so the wrapped
            // listener, which hides progress and runs follow-up work, never runs for it.
            if (mCmdNo == _cmdNo) {
                Log.i(TAG, "onDownloadResult error: " + error);

                if (mOnHttpDownloadResult != null) {
                    mOnHttpDownloadResult.onDownloadResult(cmdNo, error);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and init, which build the Cordova engine and its plugins, so
        // the Device plugin reports the application's device UUID.
        Device.uuid = BaseApplication.sharedApplication().getDeviceUuidFactory().getDeviceUuid().toString();

        super.onCreate(savedInstanceState);
        mProxy = new ActionBarActivityProxy(this);
        mProxy.onCreate();

        // super.init creates appView; every getEngine() call below depends on it, so it must come
        // before the WebView is fetched.
        super.init();

        // NativeProxy.onCreate adds the error and first-load overlays to the content view. It must
        // run before initializeWebView, which calls checkProgressOnceShown on those views.
        mNativeProxy = new NativeProxy();
        mNativeProxy.onCreate();

        WebView webView = (WebView) appView.getEngine().getView();

        // The bridge is created before initializeWebView because JSWebClient, registerHandler and
        // callHandler all use mJSBridge.
        attachJSBridge(webView);

        Bundle args = null;
        // On a fresh start the launch values come only from the "args" extra. Without that bundle
        // the WebView is never configured and nothing is loaded.
        if (savedInstanceState == null) {
            args = getIntent().getBundleExtra("args");

            if (args != null) {
                mAppId = args.getString("app_id");
                mTitle = args.getString("title");
                mUrl = args.getString("url");
                mAppType = args.getString("app_type");
                mAppVersion = args.getString("app_version");
                mExternalData = args.getString("external_data");

                initializeWebView(webView);
            }

        } else {
            mAppId = savedInstanceState.getString("app_id");
            mTitle = savedInstanceState.getString("title");
            mUrl = savedInstanceState.getString("url");
            mAppType = savedInstanceState.getString("app_type");
            mAppVersion = savedInstanceState.getString("app_version");
            mExternalData = savedInstanceState.getString("external_data");

            initializeWebView(webView);
        }

        mProxy.setCustomTitle("");
        mProxy.showBackButton();
        // The back button first walks back through the web history and finishes the activity only
        // when no history is left; onBackPressed follows the same rule.
        mProxy.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appView.canGoBack()) {
                    appView.backHistory();

                } else {
                    CordovaWebActivity.this.finish();
                }
            }
        });

        // Added only on first creation. After recreation the FragmentManager restores the inner
        // fragment under the same tag, so adding it again would leave two.
        if (savedInstanceState == null) {
            attachInnerFragment();
        }

        // Default picker settings: no cropping, with multiple selection capped at 9 images, the
        // same cap that onPhotoCropped(Uri[]) warns about.
        mCropParams = new CropParams();
        mCropParams.crop = (false);
        mCropParams.allowMultiple = (true);
        mCropParams.multipleLimited = (9);
        if (savedInstanceState != null) { // handle system kill
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
        }
    }

    /**
     * A headless BaseFragment that hosts dialogs, permission requests and the event or chat
     * screens opened from JS. The commit is asynchronous, so getInnerFragment can return null
     * until the transaction runs.
     */
    private void attachInnerFragment() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(new BaseFragment(), TAG_INNER_FRAGMENT);
        trans.commit();
    }

    private BaseFragment getInnerFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(TAG_INNER_FRAGMENT);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In trial mode only the trial tips can appear on resume; outside trial mode a pending
        // event refresh is sent to the page instead.
        if (Network.getInstance().getTrial() == 1) {
            if (isShowTrial) {
                isShowTrial = false;
                CommunityTrailUtils.showTrialTipsDialog(this);
            }
        } else {
            if (isNeedRefreshEvent) {
                refreshEvent();
                isNeedRefreshEvent = false;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Network.getInstance().getTrial() == 1) {
            // The tips are queued only when no main activity is active, meaning this web screen
            // was left without returning to the main UI.
            if (BaseApplication.sharedApplication().getMainActivityActiveCount() == 0) {
                isShowTrial = true;
            } else {
                isShowTrial = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting mCmdNo to -1 makes every pending WebDownloadListener drop its progress and
        // result, so nothing touches this destroyed activity.
        mCmdNo = -1;
        mNativeProxy.onDestroy();
        mProxy.onDestroy();
        // Clears the static task handler, so later runOnTask calls from any instance are dropped
        // until startTaskThread runs again.
        stopTaskThread();
    }

    @Override
    public void onBackPressed() {
        if (appView.canGoBack()) {
            appView.backHistory();
        } else {
            // Leaving the "webappeventstat" app clears the shared delegate-event flag, just as
            // jsMethodClose does.
            if (mAppId != null && mAppId.equalsIgnoreCase("webappeventstat")) {
                BabyPushMessage.sIntance.isHasDelegateEvent = false;
            }
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("app_id", mAppId);
        outState.putString("title", mTitle);
        outState.putString("url", mUrl);
        outState.putString("app_type", mAppType);
        outState.putString("app_version", mAppVersion);
        outState.putString("external_data", mExternalData);
    }

    @Override
    protected void attachBaseContext(Context base) {
        Log.i(TAG, "attachBaseContext: " + base);
        // The context is wrapped with the configured language before super receives it, so
        // resources resolve in the app's chosen locale.
        base = LanguageConfig.attachContext(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged: " + newConfig);
        super.onConfigurationChanged(newConfig);
        // Applies the app's language to the base context again, since a configuration change can
        // carry a different system locale.
        LanguageConfig.checkContextLocale(getBaseContext());
    }

    @Override
    protected void createViews() {
        super.createViews();
    }

    private void attachJSBridge(WebView webView) {
        mJSBridge = new JSBridge(webView);
        mJSBridge.init((SystemWebViewEngine) appView.getEngine());
    }

    /**
     * Replaces every WebView cookie with the current login cookies from Network, each scoped to
     * the SSL domain, and then flushes them to storage.
     */
    public void syncWebViewCookie() {
        Log.d(TAG, "syncWebViewCookie begin");

        CookieSyncManager.createInstance(BaseApplication.sharedApplication());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        List<String> loginCookie = Network.getInstance().getLoginCookie();
        // All cookies are removed before the login cookies are set, so a previous session cannot
        // survive. An empty or null login list leaves the WebView with no cookies.
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        if (loginCookie != null && !loginCookie.isEmpty()) {
            for (String cookie : loginCookie) {
                Log.d(TAG, "setCookie");
                CookieManager.getInstance().setCookie(Network.getInstance().getDomainSSL(), cookie);
            }
        }
        //同步内存中Cookie到存储媒介中
        CookieSyncManager.getInstance().sync();
        Log.d(TAG, "syncWebViewCookie sync");
    }

    /**
     * Applies settings, copies cookies, shows the first-load overlay, installs both clients,
     * registers the JS handlers, posts the startup message and finally picks and loads the launch
     * URL. The handlers are registered before the load so the page can reach them as soon as its
     * bridge starts.
     */
    private void initializeWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // 设置Web视图
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is only logged; no setting below uses it.
        String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        Log.i(TAG, "cacheDirPath=" + cacheDirPath);

        // 支持放大、缩小
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        //混合模式
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setDisplayZoomControls(false);

        // Remote debugging of the page is turned on only when the application's logging is
        // enabled.
        if (BaseApplication.sharedApplication().getEnableLog()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        syncWebViewCookie();

        // Shows the full-screen loading overlay unless the page has already answered postMess.
        mNativeProxy.checkProgressOnceShown();
        webView.setWebChromeClient(new JSChromeClient((SystemWebViewEngine) appView.getEngine()) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                Log.i(TAG, "onProgressChanged progress: " + progress);
                mNativeProxy.onProgressChanged(view, progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.i(TAG, "onReceivedTitle title: " + title);
            }
        });
        webView.setWebViewClient(new JSWebClient((SystemWebViewEngine) appView.getEngine(), mJSBridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Requests to deprecated CN hosts are rewritten by fixDeprecatedUri and fetched
            // through Network with the original HTTP method. All other requests go through
            // Cordova's default handling.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (Network.isHostDeprecatedUrlCN(uri.getHost())) {
                    String newUrl = Network.fixDeprecatedUri(uri);
                    String method = request.getMethod();

                    WebResourceResponse webResResponse = Network.getInstance().interceptRequest(method, newUrl);
                    return webResResponse;
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Errors that arrive after onPageFinished has cleared _pageLoading are ignored, so
                // the error page appears only for a load that is still in progress.
                if (!_pageLoading) {
                    return;
                }

                mNativeProxy.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                mNativeProxy.onPageFinished(view, url);
            }
        });

        // The handlers must exist before callHandler, because the page's reply to postMess, which
        // ends the loading state, can come as soon as the bridge is injected.
        registerHandler();
        callHandler();

        checkUpdateAndLoadUrl(webView);
    }

    /**
     * Every load goes through here so Network can add its extra HTTP headers. The initial launch,
     * the reload button and same-domain link navigation all use it.
     */
    private static void loadUrl(WebView webView, String url) {
        HashMap<String, String> header = new HashMap<String, String>();
        Network.addAdditionalHttpHeaders(header);
        webView.loadUrl(url, header);
        Log.i(TAG, "loadUrl: " + url);
    }

    /**
     * Builds a name-to-handler map and registers it with the bridge in one call. Most handlers
     * ignore the JS callback; the photo, file, date and upgrade handlers reply through it, some of
     * them later.
     */
    private void registerHandler() {
        HashMap<String, JSBridge.WVJBHandler> handlers = new HashMap<String, JSBridge.WVJBHandler>();

        handlers.put("exit", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {

                jsMethodClose();
            }
        });

        handlers.put("openDocument", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodOpenFile(data);
            }
        });

        handlers.put("openEventDetail", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodOpenEventDetail(data, false);
            }
        });

        handlers.put("openEventEditor", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodOpenEventDetail(data, true);
            }
        });

        handlers.put("openKeyEvent", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodOpenKeyEvent(data);
            }
        });

        handlers.put("openCommDetail", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodOpenSearchConversation(data);
            }
        });

        handlers.put("openDatePicker", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodOpenTimeView(data);
            }
        });

        handlers.put("parentSignature", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodOpenParentSignature(data);
            }
        });

        handlers.put("saveImage", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodSaveImage(data);
            }
        });

        handlers.put("uploadCropPhoto", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                // The callback is stored before the menu opens because the result arrives later,
                // through onActivityResult, CropHelper and onPhotoCropped.
                uploadCropPhotoCallback = callback;
                jsMethodShowPhotoMenu(true);
            }
        });

        handlers.put("uploadSharePhotos", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                uploadSharePhotosCallback = callback;
                jsMethodShowPhotoMenu(false);
            }
        });

        handlers.put("eventSwitchDate", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodMenuCalendar(callback, data);
            }
        });

        handlers.put("createEvolution", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodcreateEvolution(callback);
            }
        });

        handlers.put("showCommunityTrailDialog", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {


                // In trial mode the apply tips are shown and the page gets {"hasAlert":true}.
                // Outside trial mode a reply is sent only when the auth dialog is shown; otherwise
                // the callback is never invoked.
                if (Network.getInstance().getTrial() == 1) {
                    CommunityTrailUtils.showApplyTipsDialog(CordovaWebActivity.this);

                    JSONObject result = Network.createJSONObject("hasAlert", true);
                    callback.callback(result);
                } else {
                    // Guardian-care builds skip the auth check entirely.
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare() &&
                            AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {

                        AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(CordovaWebActivity.this);

                        JSONObject result = Network.createJSONObject("hasAlert", true);
                        callback.callback(result);
                    }
                }
            }
        });

        handlers.put("showDatePicker", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodshowDatePicker(data, callback);
            }
        });

        handlers.put("showUpgradeEventAlert", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodshowUpgradeEventAlert(data, callback);
            }
        });

        handlers.put("openurl", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodOpenUrl(data, callback);
            }
        });

        handlers.put("overcapacity", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodOvercapacity(data, callback);
            }
        });

        handlers.put("new_event", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodNewEvent(data,callback);
            }
        });

        handlers.put("uploadShareFiles", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                // Kept for runOnRequestFilesView, which answers it after the document picker
                // returns with request code 1008.
                uploadShareFilesCallback = callback;
                jsMethodUploadShareFiles(data, callback);
            }
        });

        handlers.put("drugRemind", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodDrugRemind(data, callback);
            }
        });

        handlers.put("openWebVideo", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodOpenWebVideo(data, callback);
            }
        });

        handlers.put("copyquestion", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodSurveyCopy(data, callback);
            }
        });

        handlers.put("batchTodayDiary", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodBatchDiary(data, callback);
            }
        });

        handlers.put("copyContent", new JSBridge.WVJBHandler() {
            @Override
            public void request(Object data, JSBridge.WVJBResponseCallback callback) {
                jsMethodCopyContent(data, callback);
            }
        });

        JSUtility.registerHandler(mJSBridge, handlers);
    }

    /**
     * Clears the delegate-event flag for the "webappeventstat" app before finishing, matching
     * onBackPressed.
     */
    private void jsMethodClose() {
        if (mAppId != null && mAppId.equalsIgnoreCase("webappeventstat")) {
            BabyPushMessage.sIntance.isHasDelegateEvent = false;
        }
        finish();
    }

    private void jsMethodOpenFile(Object data) {
        // Expects a JSONObject; "exit" set to true closes this screen after the document is
        // opened, either from cache or after its download.
        JSONObject jsonData = (JSONObject) data;
        if (jsonData != null) {
            String docUrl = Network.parseStringValue(jsonData, "docUrl", null);
            boolean exit = Network.parseBooleanExValue(jsonData, "exit", false);
            if (docUrl != null) {
                openDocument(docUrl, exit);
            }
        }
    }

    /**
     * Outside guardian care, the event type must pass the see-permission check and the event's
     * baby must exist in BabyList; otherwise an alert is shown and nothing opens. Roll-call events
     * show a summary alert instead of an event screen.
     */
    private void jsMethodOpenEventDetail(Object data, boolean isEdit) {
        JSONObject eventData = (JSONObject) data;
        if (eventData != null) {
            int type = Network.parseIntValue(eventData, "type", 0);

            if (BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
                if (EventOperation.checkEventSeePermission(type) == false) {
                    ZDialogFragment.ZAlertViewFragment fragment = ZDialogFragment.ZAlertViewFragment.newInstance(R.string.keeper_permission_event_forbidden_see);
                    fragment.show(getInnerFragment().getFragmentManager(), "alert_no_permission_see_event");
                    return;
                }

                JSONObject baby = Network.parseJSONObjectValue(eventData, "baby");
                // A missing "baby" object or "babyid" gives 0, which normally finds no baby and so
                // leads to the no-baby alert.
                int babyId = Network.parseIntValue(baby, "babyid", 0);
                if (BabyList.getInstance().getBabyById(babyId) == null) {
                    ZDialogFragment.ZAlertViewFragment fragment = ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_search_no_baby_tip);
                    fragment.show(getInnerFragment().getFragmentManager(), "alert_event_search_no_baby_tip");
                    return;
                }
            }

            if (type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()) {
                showRollCallDialog(eventData);

            } else {
                BaseApplication.sharedApplication().openEventActivity(getInnerFragment(), eventData, isEdit);
            }
        }
    }

    private void jsMethodOpenKeyEvent(Object data) {
        JSONObject eventData = (JSONObject) data;
        if (eventData != null) {
            BaseApplication.sharedApplication().openKeyEventActivity(getInnerFragment(), eventData);
        }
    }

    private void jsMethodOpenSearchConversation(Object data) {
        JSONObject conversationData = (JSONObject) data;
        if (conversationData != null) {
            BaseApplication.sharedApplication().openChatActivity(getInnerFragment(), conversationData);
        }
    }

    private void jsMethodOpenTimeView(Object data) {
        JSONObject timeZoneData = (JSONObject) data;
        if (timeZoneData != null) {
            // Both dates go to TimeChoiceFragment. The chosen range returns with request code 4002
            // and reaches the page through runOnRequestTimeChoiceResult as "getDatePicker".
            JSONObject beginDate = Network.parseJSONObjectValue(timeZoneData, "beginDate");
            JSONObject endDate = Network.parseJSONObjectValue(timeZoneData, "endDate");

            startTimeChoiceActivity(BabyEvent.parseDateTimeValue(beginDate), BabyEvent.parseDateTimeValue(endDate));
        }
    }

    private void jsMethodOpenParentSignature(Object data) {
        JSONObject signatureData = (JSONObject) data;
        if (signatureData != null) {
            // The type is kept in a field because the signature screen reports back later, through
            // onActivityResult and NativeProxy.runOnRequestSignatureBitmap.
            mSignatureType = Network.parseStringValue(signatureData, "type", null);
            SignatureActivity.startForResult(CordovaWebActivity.this);
        }
    }

    private void jsMethodSaveImage(Object data) {
        // Only a JSONObject with a non-empty "imageUrl" triggers the save flow; any other argument
        // is logged and ignored.
        if (data != null && data instanceof JSONObject) {
            JSONObject imageData = (JSONObject) data;
            String imageUrl = Network.parseStringValue(imageData, "imageUrl", null);
            if (TextUtils.isEmpty(imageUrl) == false) {
                saveImage(imageUrl);
            }
        } else {
            Log.e(TAG, "jsMethodSaveImage Argument error: " + (data == null ? "null" : data.getClass().getName()));
        }
    }

    /**
     * Item 0 takes a photo with request code 128, and item 1 picks from the gallery with request
     * code 127. Neither code is matched in onActivityResult, so both results go to
     * CropHelper.handleResult. The crop flag passed in decides whether cropping is requested.
     */
    private void jsMethodShowPhotoMenu(final boolean crop) {
        ZDialogFragment.MenuDialogFragment fragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo,
                new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int id) {
                        switch (id) {
                            case 0: //Take Photo
                                getInnerFragment().requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        getCropParams().crop = crop;
                                        Intent intent = CropHelper.buildCaptureIntent(getCropParams());
                                        CordovaWebActivity.this.startActivityForResult(intent, 128);
                                    }
                                });
                                break;
                            case 1: //Choose from Gallery
                                getInnerFragment().requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        getCropParams().crop = crop;
                                        // A cropped upload allows a single image; shared photos
                                        // allow up to 9.
                                        if (crop) {
                                            getCropParams().multipleLimited = 1;
                                        } else {
                                            getCropParams().multipleLimited = 9;
                                        }

                                        // From Android 13 (TIRAMISU) the picker intent comes from
                                        // CropHelper.buildImagePickerIntent. Older releases use
                                        // CropHelper.startImagePicker, and isMatisse records which
                                        // of the two paths was taken.
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            getCropParams().isMatisse = false;
                                            Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
                                            CordovaWebActivity.this.startActivityForResult(intent, 127);
                                        } else {
                                            getCropParams().isMatisse = true;
                                            CropHelper.startImagePicker(CordovaWebActivity.this, getCropParams().multipleLimited, 127);
                                        }
                                    }
                                });
                                break;
                        }
                    }
                });
        fragment.show(getInnerFragment().getFragmentManager(), "getPhotoMenu");
    }

    private void jsMethodMenuCalendar(final JSBridge.WVJBResponseCallback callback, Object data) {
        GregorianCalendar currentDate = new GregorianCalendar();
        // data is parsed as "yyyy-MM-dd". If parsing fails, the exception is printed and the
        // picker opens on today's date.
        if (data != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                currentDate.setTime(sdf.parse(data.toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        ZDialogFragment.ZDatePickerFragment dialog = ZDialogFragment.ZDatePickerFragment.newInstance(currentDate,
                null, null, new ZDialogFragment.OnDatePickerFinishListener() {
                    @Override
                    public void onDateSet(int year, int month, int day) {
                        // The picked date is sent back as BabyEvent's JSON date form, at midnight
                        // of that day; cancelling sends no reply.
                        GregorianCalendar date = new GregorianCalendar(year, month, day);
                        JSONObject result = BabyEvent.createJSONObject(date);
                        callback.callback(result);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        dialog.show(getInnerFragment().getFragmentManager(), "datePicker");
    }

    private void jsMethodcreateEvolution(final JSBridge.WVJBResponseCallback callback) {
        // There is no return after this branch, so in trial mode the callback is invoked twice:
        // first with {"trial":1}, then with the authExpired result below.
        if (Network.getInstance().getTrial() == 1) {
            CommunityTrailUtils.showApplyTipsDialog(this);

            JSONObject result = Network.createJSONObject("trial", 1);
            callback.callback(result);
        }

        // Guardian-care builds always report authExpired 0. Otherwise the value mirrors
        // ToddlerCareService.isAuthExpired, and the auth dialog is shown when it is 1.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            JSONObject result = Network.createJSONObject("authExpired", 0);
            callback.callback(result);
        } else {
            if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(this);

                JSONObject result = Network.createJSONObject("authExpired", 1);
                callback.callback(result);
            } else {
                JSONObject result = Network.createJSONObject("authExpired", 0);
                callback.callback(result);
            }
        }
    }

    private void jsMethodshowDatePicker(Object data, final JSBridge.WVJBResponseCallback callback) {
        GregorianCalendar startDate = null;
        GregorianCalendar endDate = null;
        boolean bEnableEndDate = false;
        if (data != null) {
            try {
                JSONObject objData = new JSONObject(data.toString());
                // The start date is read only when the payload has "utc"; a missing key, a JSON
                // error or null data all fall back to today.
                if (objData.has("utc")) {
                    startDate = BabyEvent.parseDateTimeValue(objData);
                }
                bEnableEndDate = Network.parseBooleanExValue(objData, "enableEndDate", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (startDate == null) {
                startDate = new GregorianCalendar();
            }
        } else {
            startDate = new GregorianCalendar();
        }
        // Today is passed as the third picker argument unless the page sets enableEndDate, in
        // which case null is passed.
        if (bEnableEndDate == false) {
            endDate = new GregorianCalendar();
        }

        ZDialogFragment.ZDatePickerFragment dialog = ZDialogFragment.ZDatePickerFragment.newInstance(startDate,
                null, endDate, new ZDialogFragment.OnDatePickerFinishListener() {
                    @Override
                    public void onDateSet(int year, int month, int day) {
                        GregorianCalendar date = new GregorianCalendar(year, month, day);
                        callback.callback(BabyEvent.createJSONObject(date));
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        // Shown on the activity's own fragment manager, unlike jsMethodMenuCalendar, which uses
        // the inner fragment's.
        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    private void jsMethodshowUpgradeEventAlert(Object data, final JSBridge.WVJBResponseCallback callback) {
        ZDialogFragment.ZAlertOkCancelFragment fragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                R.string.app_name,
                R.string.event_upgrade_app,
                R.string.update,
                R.string.cancel,
                new ZDialogFragment.OnDialogButtonClickListener() {

                    @Override
                    public void doPositiveClick() {
                        // "Update" opens the app's store detail page and replies true; "Cancel"
                        // replies false.
                        PackageUtility.launchAppDetail(CordovaWebActivity.this.getApplicationContext(), null);
                        callback.callback(true);
                    }

                    @Override
                    public void doNegativeClick() {
                        callback.callback(false);
                    }
                });
        fragment.show(getSupportFragmentManager(), "upgrade_event_alert");
    }

    private void jsMethodOpenUrl(Object data, final JSBridge.WVJBResponseCallback callback) {
        if (data != null) {
            try {
                JSONObject objData = new JSONObject(data.toString());
                // Only a payload with a "url" key opens the external browser; the callback is
                // never answered.
                if (objData.has("url")) {
                    WebAppUtility.startBrowser(CordovaWebActivity.this, objData.optString("url"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void jsMethodOvercapacity(Object data, final JSBridge.WVJBResponseCallback callback) {
        CommunityTrailUtils.showOvercapacityDialog(CordovaWebActivity.this);
    }

    private void jsMethodNewEvent(Object data, final JSBridge.WVJBResponseCallback callback) {
        // With expired auth the auth dialog is shown and no event editor opens. This check runs
        // before any payload parsing.
        if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
            AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(CordovaWebActivity.this);
            return;
        }

        if (data != null) {
            try {
                JSONObject objData = new JSONObject(data.toString());
                // event_type is either an int or a [type, subtype] array
                int iChage = Network.parseIntValue(objData, "event_type", 0);
                String subtype = "";
                if (iChage == 0) {
                    JSONArray jsonEventType = Network.parseJSONArrayValue(objData, "event_type");
                    if (jsonEventType != null && jsonEventType.length() > 1) {
                        iChage = jsonEventType.optInt(0);
                        subtype = jsonEventType.optString(1);
                    }
                }
                JSONArray jsBaby = Network.parseJSONArrayValue(objData, "children_ids");
                // The editor opens only for a positive type and at least one child id. A type
                // without the create permission shows the permission alert instead.
                if (iChage > 0 && jsBaby != null && jsBaby.length() > 0) {
                    if (EventOperation.checkEventPermission(iChage) == false) {
                        AppRouter.get().service(ToddlerCareService.class).showPermissionAlert(getSupportFragmentManager());
                        return;
                    }

                    int saveids[] = new int[jsBaby.length()];
                    for (int i = 0; i < jsBaby.length(); i++) {
                        saveids[i] = jsBaby.optInt(i);
                    }
                    // The editor class is looked up from the event type through EventUICreator and
                    // started inside BaseReflectActivity, with the community name as its title.
                    BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
                    Bundle argus = new Bundle();
                    argus.putString("title", BabyList.getInstance().getCommunityName());
                    argus.putIntArray("babies", saveids);
                    argus.putInt("eventtype", iChage);
                    argus.putString("arg_key_subtype", subtype);
                    reflectData.args = argus;
                    reflectData.clz = BaseApplication.sharedApplication().getEventUICreator()
                            .getEventClass(ItofooProtocol.BabyEvent.valueOf(iChage), null);
                    reflectData.tag = reflectData.clz.getName();
                    BaseReflectActivity.startReflectActivity(CordovaWebActivity.this, reflectData);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void jsMethodUploadShareFiles(Object data, final JSBridge.WVJBResponseCallback callback) {
        // Opens the system document picker for any openable file. The result comes back with
        // request code 1008 and is answered through uploadShareFilesCallback.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1008);
    }

    private void jsMethodDrugRemind(Object data, final JSBridge.WVJBResponseCallback callback) {
        // Ignored in guardian-care builds. The setting is keyed by community id plus today's date
        // from BabyEvent.getIntDate in milliseconds, the same key that generatePostMessObj reads
        // back as "bDrugRemind".
        if (data != null && BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
            try {
                JSONObject objData = new JSONObject(data.toString());
                boolean bRemind = Network.parseBooleanExValue(objData, "bDrugRemind", false);

                int communityId = BabyList.getInstance().getCommunityId();
                GregorianCalendar date = BabyEvent.getIntDate(new GregorianCalendar(), true);
                Setting.sInstance.setBooleanSettingByKeyJSONObject(String.valueOf(communityId),
                        String.valueOf(date.getTimeInMillis()), bRemind);
                // Turning the reminder on queries medicine events again, and turning it off
                // cancels any scheduled medicine reminder.
                if (bRemind) {
                    AppRouter.get().service(ToddlerCareService.class).queryMedicineEvent();
                } else {
                    AppRouter.get().service(ToddlerCareService.class).cancelMedicineRemind();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void jsMethodOpenWebVideo(Object data, final JSBridge.WVJBResponseCallback callback) {
        if (data != null) {
            try {
                JSONObject objData = new JSONObject(data.toString());
                // Missing "videourl" or "name" values are passed on as null.
                String videourl = Network.parseStringValue(objData, "videourl", null);
                String name = Network.parseStringValue(objData, "name", null);
                VideoPlayerActivity.startVideoPlayerActivity(this,videourl,name);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void jsMethodSurveyCopy(Object data, final JSBridge.WVJBResponseCallback callback) {
        // Like jsMethodBatchDiary, this runs only outside guardian care, and expired auth shows
        // the auth dialog instead of doing the work.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
            if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(CordovaWebActivity.this);
            } else {
                try {
                    JSONObject objData = new JSONObject(data.toString());
                    // Only the nested "data" object is forwarded; without it nothing happens.
                    JSONObject params = objData.optJSONObject("data");
                    if (params != null) {
                        AppRouter.get().service(ToddlerCareService.class).surveyCopy(this,params);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void jsMethodBatchDiary(Object data, final JSBridge.WVJBResponseCallback callback) {
        if (BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
            if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(CordovaWebActivity.this);
            } else {
                try {
                    JSONObject objData = new JSONObject(data.toString());
                    // optInt gives 0 when "departmentid" is absent or not a number.
                    int departmentId = objData.optInt("departmentid");
                    AppRouter.get().service(ToddlerCareService.class).batchDiary(this,departmentId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void jsMethodCopyContent(Object data, final JSBridge.WVJBResponseCallback callback) {
        JSONObject objData = (JSONObject) data;
        if (objData != null) {
            String content = Network.parseStringValue(objData, "content", null);
            if (TextUtils.isEmpty(content) == false) {
                TextUtility.copyToClipboard(getApplicationContext(), content);
                // The toast is shown only up to Android 12L (S_V2); from Android 13 the system
                // shows its own clipboard confirmation.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                    Toast.makeText(getApplicationContext(), R.string.copyed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds "time class ( user )" from the event. The user name is appended only when a class
     * name exists, so a time of 9:30 with class "A" and user "u1" gives "9:30 A ( u1 )", and a
     * missing class gives only "9:30".
     */
    private void showRollCallDialog(JSONObject data) {
        JSONObject obj = Network.parseJSONObjectValue(data, "event");
        obj = Network.parseJSONObjectValue(obj, "class");
        String className = Network.parseStringValue(obj, "classname", null);

        String userName = Network.parseStringValue(data, "username", null);

        obj = Network.parseJSONObjectValue(data, "time");
        GregorianCalendar date = BabyEvent.parseDateTimeValue(obj);
        String timeString = DateFormat.getTimeFormat(this).format(date.getTime());

        String msg = timeString;
        if (TextUtils.isEmpty(className) == false) {
            msg += " " + className;
            if (TextUtils.isEmpty(userName) == false) {
                msg += " ( " + userName + " )";
            }
        }

        showAlert(msg, "show_msg_alert");
    }

    private void callHandler() {
        // The reply to "postMess" is the signal that the page's bridge is ready.
        // NativeProxy.onCallHandler then ends the first-load state and runs any queued results.
        JSUtility.callHandler(mJSBridge, "postMess", getPostMessObj(),
                new JSBridge.WVJBResponseCallback() {
                    @Override
                    public void callback(Object data) {
                        mNativeProxy.onCallHandler();
                    }
                });
    }

    /**
     * Static, so the same startup payload can be built elsewhere. It carries the csrftoken cookie,
     * timezone, community, role, language, domain, app version, trial state, identity, user id,
     * auth state and today's medicine-reminder flag.
     */
    public static JSONObject generatePostMessObj() {
        IStrategy strategy = BaseApplication.sharedApplication().getStrategy();

        // The token is the value of the "csrftoken" cookie for Network's cookie URI.
        String token = Network.getInstance().getToken(Network.getInstance().getCookieUri(), "csrftoken");
        String timezone = TimezoneUtility.getItofooTZString();

        JSONObject messageObject = new JSONObject();
        try {
            messageObject.put("token", token);
            messageObject.put("timezone", timezone);
            messageObject.put("communityid", strategy.getCommunityId());
            messageObject.put("departmentid", strategy.getCommunityDepartments());
            messageObject.put("isGuardian", BaseApplication.sharedApplication().isApplicationGuardianCare() ? 1 : 0);
            messageObject.put("platform", "android");
            messageObject.put("language", Network.getLocaleString());
            messageObject.put("domain", Network.getInstance().getDomainSSL());
            messageObject.put("version", Network.getSystemInfo().getAppVersion());
            messageObject.put("trial", Network.getInstance().getTrial());
            messageObject.put("identity", Network.getInstance().getUserIdentity());
            messageObject.put("userid", Network.getInstance().getUserId());

            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                // Guardian-care builds always send authExpired 0, matching
                // jsMethodcreateEvolution.
                messageObject.put("authExpired", 0);
            } else {
                if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                    messageObject.put("authExpired", 1);
                } else {
                    messageObject.put("authExpired", 0);
                }
            }

            GregorianCalendar date = BabyEvent.getIntDate(new GregorianCalendar(), true);
            // Uses the same community-and-today key that jsMethodDrugRemind writes, so the page
            // sees the flag set earlier the same day.
            messageObject.put("bDrugRemind",Setting.sInstance.getBooleanSettingByKeyJSONObject(strategy.getCommunityId(),
                    String.valueOf(date.getTimeInMillis()), false));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageObject;
    }

    /**
     * Merges the launch's external data into the common payload. Keys from external data overwrite
     * same-named keys, so an external {"trial":0} replaces the trial value computed above.
     */
    private JSONObject getPostMessObj() {
        JSONObject messageObject = generatePostMessObj();

        // extra data if any
        try {
            if (mExternalData != null) {
                JSONObject obj = Network.parseJSONObject(mExternalData);
                // A null or empty parsed object adds nothing.
                if (obj != null && obj.length() > 0) {
                    JSONArray keySet = obj.names();
                    for (int i = 0; i < keySet.length(); i++) {
                        String key = keySet.optString(i);
                        if (key != null) {
                            messageObject.put(key, obj.opt(key));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messageObject;
    }

    private void startTimeChoiceActivity(GregorianCalendar startTime, GregorianCalendar endTime) {
        BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
        reflectData.args = TimeChoiceFragment.createArguments(startTime, endTime);
        reflectData.clz = TimeChoiceFragment.class;
        reflectData.tag = TimeChoiceFragment.class.getName();
        // Request code 4002 is the branch onActivityResult uses to read "startTime" and "endTime"
        // back.
        BaseReflectActivity.startReflectActivityForResult(CordovaWebActivity.this, 4002, reflectData);
    }

    public void setNeedRefreshEvent() {
        isNeedRefreshEvent = true;
    }

    /**
     * Passes no data and expects no reply; the page decides what to reload.
     */
    public void refreshEvent() {
        JSUtility.callHandler(mJSBridge, "refreshEvent", null, null);
    }

    // CropHandler
    @Override
    public void onPhotoCropped(final Uri uri) {
        if (uri != null) {
            if (uploadCropPhotoCallback != null) {
                new MyAsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... voids) {
                        // saveLocal is true only for cropped photos: the image is first copied by
                        // ImageUtility.saveFormPhoto2, and that copy is measured.
                        return toPhotoJSONObject(uri, true);
                    }

                    @Override
                    protected void onPostExecute(JSONObject result) {
                        // Checked again because the callback field is read when the task finishes,
                        // not when it started.
                        if (uploadCropPhotoCallback != null) {
                            uploadCropPhotoCallback.callback(result);
                        }
                    }
                }.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (uploadSharePhotosCallback != null) {
                new MyAsyncTask<Void, Void, JSONArray>() {
                    @Override
                    protected JSONArray doInBackground(Void... voids) {
                        // Even a single shared photo is wrapped in an array, so the page always
                        // receives the same shape from both onPhotoCropped overloads.
                        JSONObject object = toPhotoJSONObject(uri, false);
                        JSONArray array = new JSONArray();
                        array.put(object);
                        return array;
                    }

                    @Override
                    protected void onPostExecute(JSONArray result) {
                        if (uploadSharePhotosCallback != null) {
                            uploadSharePhotosCallback.callback(result);
                        }
                    }
                }.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onPhotoCropped(final Uri[] uris) {
        if (uris != null && uris.length != 0) {
            // More than 9 images only triggers the warning toast; all of them are still converted
            // and sent.
            if (uris.length > 9) {
                showAlertPhotosNumberLimited();
            }

            if (uploadSharePhotosCallback != null) {
                new MyAsyncTask<Void, Void, JSONArray>() {
                    @Override
                    protected JSONArray doInBackground(Void... voids) {
                        JSONArray array = new JSONArray();
                        for (Uri uri : uris) {
                            JSONObject object = toPhotoJSONObject(uri, false);
                            array.put(object);
                        }
                        return array;
                    }

                    @Override
                    protected void onPostExecute(JSONArray array) {
                        super.onPostExecute(array);

                        if (uploadSharePhotosCallback != null) {
                            uploadSharePhotosCallback.callback(array);
                        }
                    }
                }.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String message) {
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public Object getCropContext() {
        return this;
    }


    private void showAlertPhotosNumberLimited() {
        Toast.makeText(this, String.format(getString(R.string.max_photo_alert), 9), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns an object with "name", a JPEG data URL in "image", byte "size", "length" holding the
     * height, "width" and, outside guardian care, "userid". Any exception leaves a partial or
     * empty object instead of throwing.
     */
    private JSONObject toPhotoJSONObject(Uri uri, boolean saveLocal) {
        JSONObject object = new JSONObject();
        if (uri != null) {
            try {
                String path = VideoCapture.getPath(this, uri);
                String name = path.substring(path.lastIndexOf("/")+1);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds fills only outWidth and outHeight without decoding pixels, so
                // measuring stays cheap even though the full image is base64-encoded below.
                options.inJustDecodeBounds = true;
                File file = null;

                if (saveLocal) {
                    file = ImageUtility.saveFormPhoto2(CordovaWebActivity.this, uri.toString());
                    CropFileUtils.decodeImageFile(this, FileProviderUtility.fixUri(this, file, null), options);
                } else {
                    file = new File(path);
                    CropFileUtils.decodeImageFile(this, uri, options);
                }

                long size = file.length();
                // A length of 0, for example when the path is not directly readable, falls back to
                // VideoCapture.getFileSize on the URI.
                if (size == 0) {
                    Log.d(TAG, "toPhotoJSONObject size==0, uri=" + uri);
                    size = VideoCapture.getFileSize(this, uri);
                    Log.d(TAG, "toPhotoJSONObject getFileSize=" + size);
                }

                int width = options.outWidth;
                int height = options.outHeight;
                String base64 = Base64Utility.encode(uri);
                // The prefix is always image/jpeg, whatever the source format.
                String data = "data:image/jpeg;base64," + base64;

                object.put("name", name);
                object.put("image", data);
                object.put("size", size);
                object.put("length", height);
                object.put("width", width);
                if (BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
                    object.put("userid", Network.getInstance().getUserId());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return object;
    }

    /**
     * Returns null when the URI is null, the path has no known MIME type, or an exception occurs
     * before the object is created. Files up to 2097152 bytes (2 × 1024 × 1024) carry inline data;
     * larger ones carry only name and size.
     */
    private JSONObject toFileJSONObject(Uri uri) {
        JSONObject object = null;
        if (uri != null) {
            try {
                String path = VideoCapture.getPath(this, uri);
                String mimeType = FileUtils.getMimeType(path);

                if (mimeType != null) {
                    object = new JSONObject();

                    String name = path.substring(path.lastIndexOf("/")+1);
                    File file = new File(path);
                    long size = file.length();

                    if (size == 0) {
                        Log.d(TAG, "toFileJSONObject size==0, uri=" + uri);
                        size = VideoCapture.getFileSize(this, uri);
                        Log.d(TAG, "toFileJSONObject getFileSize=" + size);
                    }

                    // Small images are rebuilt by toPhotoJSONObject with dimensions and an image
                    // data URL. For example a 3,000,000-byte JPEG gets only name, size and userid.
                    if (mimeType.contains("image")) {
                        if (size <= 2097152L) {
                            object = toPhotoJSONObject(uri, false);
                        } else {
                            object.put("name", name);
                            object.put("size", size);
                            if (BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
                                object.put("userid", Network.getInstance().getUserId());
                            }
                        }
                    }
                    else {
                        object.put("name", name);
                        object.put("size", size);

                        // Non-image files up to the limit carry a data URL with their own MIME
                        // type under "file". For example a 500,000-byte PDF is embedded, and a
                        // 3,000,000-byte one is not.
                        if (size <= 2097152L) {
                            String base64 = Base64Utility.encode(uri);
                            String data = "data:" + mimeType + ";base64," + base64;
                            object.put("file", data);
                        }

                        if (BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
                            object.put("userid", Network.getInstance().getUserId());
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return object;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4002) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getBundleExtra("args");
                GregorianCalendar startTime = (GregorianCalendar) bundle.getSerializable("startTime");
                GregorianCalendar endTime = (GregorianCalendar) bundle.getSerializable("endTime");
                // The times are Serializable GregorianCalendars placed in the "args" bundle by the
                // time-choice screen.
                mNativeProxy.runOnRequestTimeChoiceResult(startTime, endTime);
            }

        } else if (requestCode == 4001) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getBundleExtra("args");
                Uri signatureUri = bundle.getParcelable("signature");
                mNativeProxy.runOnRequestSignatureBitmap(signatureUri);
            }
        } else if (requestCode == 1008) {
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                mNativeProxy.runOnRequestFilesView(uri);
            }
        } else {
            CropHelper.handleResult(this, requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i(TAG, "onRequestPermission " + this
                + ", requestCode = " + requestCode
                + ", permissions = " + permissions
                + ", grantResults = " + grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are forwarded to the inner fragment, which issued the requests and
        // holds their callbacks.
        if (getInnerFragment() != null) {
            getInnerFragment().checkRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Hides any error page, opens the file straight from the download cache when it is already
     * there, and otherwise downloads it first. The do/while(false) only gives the cache checks a
     * block to leave; every successful branch returns.
     */
    public void openDocument(String url, final boolean exit) {
        mNativeProxy.mErrorPage.setVisibility(View.GONE);

        if (TextUtils.isEmpty(url) == false) {
            do {
                // A relative "dldocument/document..." path is resolved against the SSL domain. For
                // example "dldocument/document/7.pdf" becomes "<domain>/dldocument/document/7.pdf"
                // before the cache lookup.
                if (url.startsWith("dldocument/document")) {
                    String fulUrl = String.format("%s/%s", Network.getInstance().getDomainSSL(), url);
                    if (StorageUtility.isCachedDownloadFile(CordovaWebActivity.this, fulUrl)) {
                        openCachedDownloadFile(CordovaWebActivity.this, fulUrl);
                        if (exit) {
                            jsMethodClose();
                        }
                        return;
                    }
                } else if (Network.getInstance().verifyUrlDomain(url)) {
                    Uri uri = Uri.parse(url);
                    String head = uri.getHost();

                    // Deprecated CN hosts are rewritten first, so the cache lookup and any
                    // download use the current host.
                    if (Network.isHostDeprecatedUrlCN(head)) {
                        url = Network.fixDeprecatedUri(uri);
                    }

                    if (StorageUtility.isCachedDownloadFile(CordovaWebActivity.this, url)) {
                        openCachedDownloadFile(CordovaWebActivity.this, url);
                        if (exit) {
                            jsMethodClose();
                        }
                        return;
                    }
                }
            } while (false);
        }

        String fileName = getFileNameFromUrl(url);
        // Absolute http(s) URLs are kept as they are; anything else is prefixed with the SSL
        // domain, the same key used for the later cache lookup.
        final String fulUrl = (url != null && url.startsWith("http"))
                ? url : String.format("%s/%s", Network.getInstance().getDomainSSL(), url);
        downloadUrlFile(fulUrl, fileName, new IDownloadUrlFileCallback() {
            @Override
            public void onDownloadResult(int error) {
                // A failed download closes the progress dialog and nothing else; the page is not
                // told.
                if (error == 0) {
                    openCachedDownloadFile(CordovaWebActivity.this, fulUrl);
                    if (exit) {
                        jsMethodClose();
                    }
                }
            }
        });
    }

    public void openCachedDownloadFile(Context context, String url) {
        Log.i(TAG, "shouldOverrideUrlLoading openCachedDownloadFile: " + url);

        // Opens the file only when the cache entry exists and is a regular file. It is shared
        // through FileProviderUtility.fixUri so another app can read it.
        File file = StorageUtility.getDownloadFileByUri(context, url);
        if (file != null && file.isFile() && file.exists()) {
            Uri uri = FileProviderUtility.fixUri(BaseApplication.sharedApplication(), file, null);
            FileUtils.openFile(this, getSupportFragmentManager(), uri);
        }
    }

    /**
     * Returns the text after the last "/". For example "a/b/c.pdf" gives "c.pdf", a trailing slash
     * gives "", and a URL without "/" gives null.
     */
    public String getFileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int index = url.lastIndexOf("/");
        if (index != -1) {
            String fileName = url.substring(index + 1);
            return fileName;
        }

        return null;
    }

    /**
     * Shows the progress dialog after a 300 ms delay and starts the download. Assigning mCmdNo
     * here silences any earlier download that has not finished, and the callback receives only the
     * error code.
     */
    private void downloadUrlFile(String url, String fileName, final IDownloadUrlFileCallback callback) {
        showProgress();

        WebDownloadListener downloadListener = new WebDownloadListener(new Network.OnHttpDownloadResult() {
            @Override
            public void onDownloadResult(long cmdNo, int error) {
                hideProgress();

                if (callback != null) {
                    callback.onDownloadResult(error);
                }
            }
        });
        downloadListener.setUrl(url);
        mCmdNo = Network.getInstance().postDownloadTask(url, fileName, downloadListener, downloadListener);
        downloadListener.setCmdNo(mCmdNo);
    }

    /**
     * Any item chosen from the save menu leads to the same storage-permission request and then to
     * innerSaveImage.
     */
    private void saveImage(final String url) {
        ZDialogFragment.MenuDialogFragment fragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_save,
                new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int id) {
                        getInnerFragment().requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                innerSaveImage(url);
                            }
                        });
                    }
                });
        fragment.show(getInnerFragment().getFragmentManager(), TAG_SAVE_IMAGE_MENU);
    }

    private void innerSaveImage(String url) {
        // Offline attempts fail at once with the save-failed toast, even when the image is already
        // cached.
        if (Network.isNetworkConnected() == false) {
            Toast.makeText(CordovaWebActivity.this, R.string.savefailed, Toast.LENGTH_SHORT).show();
            return;
        }

        final String filename = getFileNameFromUrl(url);
        do {
            // This checks the broader "dldocument/" prefix, where openDocument uses
            // "dldocument/document". A cached hit saves without a download.
            if (url.startsWith("dldocument/")) {
                String fulUrl = String.format("%s/%s", Network.getInstance().getDomainSSL(), url);
                if (StorageUtility.isCachedDownloadFile(CordovaWebActivity.this, fulUrl)) {
                    saveImageUrlFile(fulUrl, filename);
                    return;
                }
            } else if (Network.getInstance().verifyUrlDomain(url)) {
                Uri uri = Uri.parse(url);
                String head = uri.getHost();

                if (Network.isHostDeprecatedUrlCN(head)) {
                    url = Network.fixDeprecatedUri(uri);
                }

                if (StorageUtility.isCachedDownloadFile(CordovaWebActivity.this, url)) {
                    saveImageUrlFile(url, filename);
                    return;
                }
            }
        } while (false);

        // Relative paths that missed the cache are resolved against the SSL domain before
        // downloading.
        if (url.startsWith("http") == false) {
            url = String.format("%s/%s", Network.getInstance().getDomainSSL(), url);
        }

        // Copied into a final local because the anonymous callback cannot capture the reassigned
        // url.
        final String finalUrl = url;
        downloadUrlFile(url, filename, new IDownloadUrlFileCallback() {
            @Override
            public void onDownloadResult(int error) {
                if (error == 0) {
                    saveImageUrlFile(finalUrl, filename);

                } else {
                    Toast.makeText(CordovaWebActivity.this, R.string.savefailed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void saveImageUrlFile(String url, String filename) {
        if (saveImageToPicture(url, filename)) {
            Toast.makeText(CordovaWebActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(CordovaWebActivity.this, R.string.savefailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false when the cached file is missing; otherwise it returns whatever
     * ImageUtility.saveLocalPhoto reports.
     */
    private boolean saveImageToPicture(String url, String name) {
        File file = StorageUtility.getDownloadFileByUri(CordovaWebActivity.this, url);
        if (file != null && file.isFile() && file.exists()) {
            Uri uri = FileProviderUtility.fixUri(CordovaWebActivity.this, file, null);
            return ImageUtility.saveLocalPhoto(CordovaWebActivity.this, uri, name);
        }

        return false;
    }

    private void hideTitleBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                actionBar.hide();
            }
        }
    }

    private void showTitleBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing() == false) {
                actionBar.show();
            }
        }
    }

    /**
     * Owns the error page and the first-load overlay, both placed over the content view, and holds
     * the results that arrive before the page has answered postMess. They are replayed once it
     * has.
     */
    public class NativeProxy {
        protected LinearLayout mErrorPage;     // error view
        protected Button mBtnReload;
        protected View mProgressViewOnce;       // progress view when page loaded at first time
        protected ProgressBar mProgressBarOnce;
        protected ArrayList<DoOnOnceLoaded> mOnceLoadedTasks = new ArrayList<DoOnOnceLoaded>();

        /**
         * Both overlays fill the content frame and start hidden; they are added after the Cordova
         * view, so they sit on top of it.
         */
        public void onCreate() {
            FrameLayout decorView = (FrameLayout) findViewById(android.R.id.content);

            // error page container
            mErrorPage = (LinearLayout) getLayoutInflater().inflate(R.layout.webview_errorpage, null);
            mBtnReload = (Button) mErrorPage.findViewById(R.id.reload);

            mProgressViewOnce = getLayoutInflater().inflate(R.layout.webview_progress_once, null);
            mProgressBarOnce = (ProgressBar) mProgressViewOnce.findViewById(R.id.progressBarOnce);

            decorView.addView(mErrorPage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            decorView.addView(mProgressViewOnce, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            mErrorPage.setVisibility(View.GONE);
            mProgressViewOnce.setVisibility(View.GONE);
        }

        /**
         * Removes the overlays and drops queued results, so nothing queued runs after destruction.
         */
        public void onDestroy() {
            FrameLayout decorView = (FrameLayout) findViewById(android.R.id.content);
            decorView.removeView(mErrorPage);
            decorView.removeView(mProgressViewOnce);

            mOnceLoaded = false;
            mOnceLoadedTasks.clear();
        }

        public void checkProgressOnceShown() {
            mProgressViewOnce.setVisibility(isOnceLoaded() ? View.GONE : View.VISIBLE);
        }

        public boolean isOnceLoaded() {
            return mOnceLoaded;
        }

        public void setOnceLoaded() {
            mOnceLoaded = true;
        }

        public void onProgressChanged(WebView view, int newProgress) {
            mProgressBarOnce.setProgress(newProgress);
        }

        /**
         * The title bar is shown again with the error page, since onCallHandler may have hidden
         * it. Reload hides the page and reloads failingUrl with Network's headers.
         */
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            showTitleBar();
            mErrorPage.setVisibility(View.VISIBLE);

            mBtnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NativeProxy.this.mErrorPage.setVisibility(View.GONE);
                    loadUrl(view, failingUrl);
                }
            });
        }

        /**
         * Only the first reply counts. The loaded flag is set at once, but the overlay, the title
         * bar and the queued tasks are handled 1800 ms later. For example a result arriving 500 ms
         * after the reply runs immediately, ahead of the tasks queued earlier.
         */
        public void onCallHandler() {
            if (isOnceLoaded()) {
                return;
            }

            setOnceLoaded();
            mProgressViewOnce.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressViewOnce.setVisibility(View.GONE);
                    hideTitleBar();

                    if (mOnceLoadedTasks.isEmpty() == false) {
                        for (DoOnOnceLoaded task : mOnceLoadedTasks) {
                            task.onOnceLoaded();
                        }
                        // Cleared after the loop so each queued result is delivered only once.
                        mOnceLoadedTasks.clear();
                    }
                }
            }, 1800);
        }

        /**
         * Runs the task now if the page has already replied, otherwise queues it for
         * onCallHandler.
         */
        public void runOnOnceLoaded(DoOnOnceLoaded task) {
            if (isOnceLoaded()) {
                task.onOnceLoaded();
            } else {
                mOnceLoadedTasks.add(task);
            }
        }

        public void onPageFinished(WebView view, String url) {
        }

        public void runOnRequestTimeChoiceResult(final GregorianCalendar startTime, final GregorianCalendar endTime) {
            runOnOnceLoaded(new DoOnOnceLoaded() {
                @Override
                public void onOnceLoaded() {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("beginDate", BabyEvent.createJSONObject(startTime));
                        object.put("endDate", BabyEvent.createJSONObject(endTime));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSUtility.callHandler(mJSBridge, "getDatePicker", object, null);
                }
            });
        }

        /**
         * A null type uploads the signature through User and shows the stored signature; "file"
         * streams it to the page and sends the resulting uuid (null when posting failed) to
         * "showSignature". Any other type does nothing.
         */
        public void runOnRequestSignatureBitmap(final Uri signature) {
            runOnOnceLoaded(new DoOnOnceLoaded() {
                @Override
                public void onOnceLoaded() {
                    if (mSignatureType == null) {
                        submitSignatureFile(signature);

                    } else if (mSignatureType.equalsIgnoreCase("file")) {
                        String uuid = postFile(signature, Mime.MIME_IMAGE_PNG.getMimeType());
                        JSUtility.callHandler(mJSBridge, "showSignature", uuid, null);
                    }
                }
            });
        }

        /**
         * The file JSON is sent wrapped in a one-element array. When toFileJSONObject returns
         * null, the page gets no reply.
         */
        public void runOnRequestFilesView(final Uri uri) {
            runOnOnceLoaded(new DoOnOnceLoaded() {
                @Override
                public void onOnceLoaded() {
                    JSONObject object = toFileJSONObject(uri);
                    JSONArray array = new JSONArray();
                    array.put(object);
                    if(object != null){
                        uploadShareFilesCallback.callback(array);
                    }
                }
            });
        }
    }

    /**
     * A unit of work that must wait until the page has answered postMess; see runOnOnceLoaded.
     */
    public interface DoOnOnceLoaded {
        void onOnceLoaded();
    }

    private void showAlert(int msgId, String tag) {
        ZDialogFragment.ZAlertViewFragment fragment = ZDialogFragment.ZAlertViewFragment.newInstance(msgId);
        fragment.show(getSupportFragmentManager(), tag);
    }

    private void showAlert(String msg, String tag) {
        ZDialogFragment.ZAlertDialogFragment fragment = ZDialogFragment.ZAlertDialogFragment.newInstance(msg, null);
        fragment.show(getSupportFragmentManager(), tag);
    }

    /**
     * The dialog appears only if the work takes longer than 300 ms; hideProgress closes it or
     * cancels the pending show.
     */
    private void showProgress() {
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(getInnerFragment(),
                TAG_DOWNLOAD_PROGRESS, true, 300);
    }

    private void hideProgress() {
        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getSupportFragmentManager(),
                TAG_DOWNLOAD_PROGRESS);
    }

    /**
     * Uploads the signature through a one-shot User observer, which removes itself on the first
     * result. The outcome is handled when the inner fragment is resumed. On success the current
     * user's stored signature is sent to the page; on failure an alert is shown.
     */
    private void submitSignatureFile(Uri signatureUri) {
        showProgress();

        final User user = new User();
        user.addObserver(new User.UserChangeObserver() {
            @Override
            public void onResult(ItofooProtocol.RequestCommand req, final int error) {
                user.removeObserver(this);

                // Without the inner fragment there is nowhere to run the result, so even the
                // progress dialog stays as it is.
                if (getInnerFragment() == null) {
                    return;
                }

                getInnerFragment().runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        hideProgress();

                        if (error == 0) {
                            int userId = Network.getInstance().getUserId();
                            UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(userId);
                            if(userInfo != null){
                                JSUtility.callHandler(mJSBridge, "showSignature", userInfo.signature, null);
                            }
                        } else {
                            showAlert(R.string.evolution_parent_signature_commit_fail, TAG_SUBMIT_SIGNATURE_FAIL);
                        }
                    }
                });
            }
        });

        user.editSignature(signatureUri);
    }

    /**
     * Streams the file to the page as base64 chunks through the "postFile" handler, each tagged
     * with the same random uuid and a sequence number, followed by an end message carrying
     * "complete":1, the size and the MIME type. Returns the uuid, or null when FileBridge reports
     * failure.
     */
    private String postFile(Uri uri, final String mimeType) {
        final String uuid = UUID.randomUUID().toString();
        boolean success = FileBridge.postFile(uri, new FileBridge.IFileBridgeCallback() {
            @Override
            public void onFileChunk(byte[] buffer, long sequence) {
                JSONObject object = new JSONObject();
                try {
                    object.put("uuid", uuid);
                    object.put("sequence", sequence);
                    object.put("chunk", Base64.encodeToString(buffer, Base64.DEFAULT));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSUtility.callHandler(mJSBridge, "postFile", object,null);
            }

            @Override
            public void onFileEnd(long size) {
                JSONObject object = new JSONObject();
                try {
                    object.put("uuid", uuid);
                    object.put("complete", 1);
                    object.put("fileSize", size);
                    if (mimeType != null) {
                        object.put("mimeType", mimeType);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSUtility.callHandler(mJSBridge, "postFile", object, null);
            }
        });

        return success ? uuid : null;
    }

    public class JSChromeClient extends SystemWebChromeClient {

        public JSChromeClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }
    }

    /**
     * Adds bridge message handling and page-loading tracking to Cordova's WebView client.
     */
    public class JSWebClient extends SystemWebViewClient {
        protected boolean _pageLoading;
        private JSBridge _jsBridge;

        public JSWebClient(SystemWebViewEngine parentEngine, JSBridge jsBridge) {
            super(parentEngine);
            _jsBridge = jsBridge;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // wvjbscheme URLs are bridge signals, not pages, and are always consumed:
            // "__BRIDGE_LOADED__" injects the bridge script and "__WVJB_QUEUE_MESSAGE__" flushes
            // the queued JS messages. indexOf(...) > 0 works because the marker always follows the
            // scheme.
            if (url.startsWith("wvjbscheme")) {
                if (url.indexOf("__BRIDGE_LOADED__") > 0) {
                    _jsBridge.injectJavascriptFile();

                } else if (url.indexOf("__WVJB_QUEUE_MESSAGE__") > 0) {
                    _jsBridge.flushMessageQueue();
                } else {
                    Logger.d("UnkownMessage:" + url);
                }
                return true;

            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (Network.getInstance().verifyUrlDomain(url)) {
                loadUrl(view, url);
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Logger.d("onPageStarted, url:" + url);
            // Raised at page start and cleared at finish; onReceivedError uses it to ignore errors
            // reported after the load.
            _pageLoading = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Logger.d("onPageFinished, url:" + url);
            _pageLoading = false;
        }
    }

    /**
     * Looked up by the current mAppId; returns null when this app was never exported.
     */
    private String getPreferenceAppVersion() {
        SharedPreferences prefs = getSharedPreferences(PREFS_CORDOVA_APP_VERSION, Context.MODE_PRIVATE);
        String preAppVersion = prefs.getString(mAppId, null);
        return preAppVersion;
    }

    private void setPreferenceAppVersion(String appId, String appVersion) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_CORDOVA_APP_VERSION, Context.MODE_PRIVATE).edit();
        editor.putString(appId, appVersion);
        // commit writes synchronously, so the new version is on disk before
        // loadUrlWithCheckExportAndAsset reads the export config.
        editor.commit();
    }

    private boolean getPreferenceAppExport() {
        SharedPreferences prefs = getSharedPreferences(PREFS_CORDOVA_APP_EXPORT, Context.MODE_PRIVATE);
        boolean preAppExport = prefs.getBoolean(PREFS_CORDOVA_APP_EXPORTED, false);
        return preAppExport;
    }

    private void setPreferenceAppExport(boolean export) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_CORDOVA_APP_EXPORT, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFS_CORDOVA_APP_EXPORTED, export);
        editor.commit();
    }

    /**
     * Reads the "version" attribute of the widget tag in assets www/webapp/<appId>/config.xml, and
     * returns null on any failure. The stream is always closed.
     */
    private String getAssetAppVersion() {
        String assetVersion = null;
        final String assetConfig = String.format("www/webapp/%s/config.xml", mAppId);

        InputStream in = null;
        try {
            in = getApplicationContext().getResources().getAssets().open(assetConfig);
            assetVersion = parseXmlVersion(in);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return assetVersion;
    }

    /**
     * Reads the version of an exported copy. When exportVersion is null, the path becomes
     * ".../abcnull/config.xml" for app "abc", which normally does not exist, so the result is
     * null.
     */
    private String getExportAppVersion(String exportVersion) {
        String configVersion = null;
        final String exportConfig = String.format("%s/config.xml", getExportAppVersionPath(exportVersion));

        File exportConfigFile = new File(exportConfig);
        if (exportConfigFile.exists() == false || exportConfigFile.isDirectory()) {
            return configVersion;
        }

        InputStream in = null;
        try {
            in = new FileInputStream(exportConfigFile);
            configVersion = parseXmlVersion(in);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return configVersion;
    }

    /**
     * eventType starts at -1 so the loop begins with next(). The first start tag named "widget",
     * in any case, supplies its "version" attribute. A parse or IO error, or a document with no
     * widget, gives null.
     */
    private String parseXmlVersion(InputStream inputStream) throws XmlPullParserException {
        String configVersion = null;
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(inputStream, "UTF-8");

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().compareToIgnoreCase("widget") == 0) {
                    configVersion = parser.getAttributeValue(null, "version");

                    // Done with version.
                    break;
                }
            }

            //get next
            try {
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                break;

            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }

        return configVersion;
    }

    /**
     * Creates <filesDir>/app_cordova_root on first use; the exported www tree and the downloaded
     * versions live under it.
     */
    private File getWwwFolderFile() {
        File filesDir = getFilesDir();
        String CORDOVA_ROOT_FOLDER = "app_cordova_root";
        File wwwIndexHtmlFile = new File(filesDir, CORDOVA_ROOT_FOLDER);
        if (wwwIndexHtmlFile.exists() == false) {
            wwwIndexHtmlFile.mkdirs();
        }
        return wwwIndexHtmlFile;
    }

    /**
     * The app id and version are joined without a separator. For example app "abc" with version
     * "1.2" maps to <filesDir>/app_cordova_root/www/webapp/abc1.2.
     */
    private String getExportAppVersionPath(String exportVersion) {
        String exportPath = String.format("www/webapp/%s%s", mAppId, exportVersion);
        return getWwwFolderFile().getAbsolutePath() + "/" + exportPath;
    }

    private String getAssetLaunchUrl() {
        final String assetConfig = String.format("www/webapp/%s/config.xml", mAppId);
        // Returns the launch URL from the bundled asset config, or null when the file is missing
        // or cannot be parsed.
        try {
            InputStream in = getApplicationContext().getResources().getAssets().open(assetConfig);
            ConfigXmlParser parser = parseXmlLaunchUrl(in);
            return parser.getLaunchUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when the exported config cannot be opened or parsed, which sends the caller to
     * the asset fallback.
     */
    private ConfigXmlParser getExportXmlParser(String exportVersion) {
        final String exportConfig = String.format("%s/config.xml", getExportAppVersionPath(exportVersion));

        try {
            InputStream in = new FileInputStream(new File(exportConfig));
            ConfigXmlParser parser = parseXmlLaunchUrl(in);
            return parser;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private ConfigXmlParser parseXmlLaunchUrl(InputStream inputStream) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(inputStream, "UTF-8");

        ConfigXmlParser proxy = new ConfigXmlParser();
        proxy.parse(parser);
        return proxy;
    }

    /**
     * The prefix the parser puts before a relative start page (ConfigXmlParser.getLaunchUrlPrefix
     * is private in cordova-android 14): the asset folder in insecure file mode, else
     * scheme://hostname/.
     */
    private static String getLaunchUrlPrefix(ConfigXmlParser parser) {
        CordovaPreferences prefs = parser.getPreferences();
        if (prefs.getBoolean("AndroidInsecureFileModeEnabled", false)) {
            return "file:///android_asset/www/";
        }
        String scheme = prefs.getString("scheme", "https").toLowerCase();
        if (!scheme.equals("http") && !scheme.equals("https")) {
            scheme = "https";
        }
        return scheme + "://" + prefs.getString("hostname", "localhost").toLowerCase() + "/";
    }

    private String fixExportLaunchUrl(String launchUrl, String oldPrefix) {
        String dir = getWwwFolderFile().getName() + "/www/";
        String fixUrl = launchUrl;
        if (launchUrl.startsWith(oldPrefix)) {
            fixUrl = oldPrefix + dir + launchUrl.substring(oldPrefix.length());
        }
        return fixUrl;
    }

    /**
     * Compares the requested version with the bundled asset version, the version saved in
     * preferences and the version in the exported config. A matching export is loaded, going
     * offline falls back to the last export, and otherwise the zip is downloaded. An empty request
     * or a request equal to the asset version loads the assets.
     */
    private void checkUpdateAndLoadUrl(WebView webView) {
        String assetVersion = getAssetAppVersion();
        String exportVersion = getPreferenceAppVersion();
        String configVersion = getExportAppVersion(exportVersion);

        Log.i(TAG, "mAppVersion = " + mAppVersion);
        Log.i(TAG, "assetVersion = " + assetVersion);
        Log.i(TAG, "exportVersion = " + exportVersion);
        Log.i(TAG, "configVersion = " + configVersion);

        if (TextUtils.isEmpty(this.mAppVersion) == false
                && this.mAppVersion.equalsIgnoreCase(assetVersion) == false) {

            // For example a request for "1.3" with asset "1.2", saved "1.3" and config "1.3" loads
            // the export. If the config says "1.2", the zip is downloaded again.
            if (this.mAppVersion.equalsIgnoreCase(exportVersion)
                    && this.mAppVersion.equalsIgnoreCase(configVersion)) {
                loadUrlWithCheckExportAndAsset(webView, exportVersion);

                return;
            }
            // Offline, the previously saved export is tried; without one, the assets are loaded.
            if (Network.isNetworkConnected() == false) {
                loadUrlWithCheckExportAndAsset(webView, exportVersion);

                return;
            }

            downloadAppVersionZip();
        } else {
            loadUrlWithAsset(webView);
        }
    }

    /**
     * Downloads the requested version's zip from the app-center endpoint into the cache as
     * <appId><version>.zip. On success it restarts the task thread, copies the whole www asset
     * tree first if that was never done, and then unzips. Any failure falls back to the previous
     * export or the assets.
     */
    private void downloadAppVersionZip() {
        final String url = String.format("%s/%s?appid=%s&version=%s",
                Network.getInstance().getDomainSSL(), "appcenter/download/", mAppId, mAppVersion);
        Log.i(TAG, "downloadAppVersionZip url = " + url);

        WebDownloadListener downloadListener = new WebDownloadListener(new Network.OnHttpDownloadResult() {
            @Override
            public void onDownloadResult(long cmdNo, int error) {

                if (error == 0) {
                    prepareExport(url);

                    // Restarted on every successful download. The download reports on an
                    // unspecified thread, so the file work is posted to the shared HandlerThread.
                    startTaskThread();

                    if (getPreferenceAppExport() == false) {
                        runOnTask(mRunnableCopyAsset);

                    } else {
                        runOnTask(mRunnableExport);
                    }

                } else {
                    runOnUiThread(mRunnableDownloadFailed);
                }
            }
        });

        downloadListener.setUrl(url);
        String fileName = String.format("%s%s.zip", mAppId, mAppVersion);
        mCmdNo = Network.getInstance().postDownloadTask(url, fileName, downloadListener, downloadListener);
        downloadListener.setCmdNo(mCmdNo);
    }

    /**
     * Replaces any running task thread with a fresh one; the old thread is interrupted and its
     * handler is no longer referenced.
     */
    private static void startTaskThread() {
        synchronized (sTaskLock) {
            if (sTaskThread != null) {
                sTaskThread.interrupt();
                sTaskThread = null;
            }

            sTaskThread = new HandlerThread("cordova-web-activity-task-thread");
            sTaskThread.start();
            sTaskHandler = new Handler(sTaskThread.getLooper());
        }
    }

    private static void stopTaskThread() {
        synchronized (sTaskLock) {
            if (sTaskThread != null) {
                sTaskThread.interrupt();
                sTaskThread = null;
            }

            sTaskHandler = null;
        }
    }

    /**
     * Runnables posted while no handler exists, such as after onDestroy, are silently dropped.
     */
    private static void runOnTask(Runnable runnable) {
        synchronized (sTaskLock) {
            if (sTaskHandler != null) {
                sTaskHandler.post(runnable);
            }
        }
    }

    /**
     * Copies the bundled "www" assets under app_cordova_root/www and then queues the unzip step on
     * the same thread. A copy failure loads the asset launch URL on the UI thread.
     */
    final Runnable mRunnableCopyAsset = new Runnable() {
        @Override
        public void run() {
            try {
                AssetsHelper.execute(CordovaWebActivity.this, "www", getWwwFolderFile().getAbsolutePath() + "/www");
                runOnTask(mRunnableExport);
            } catch (IOException e) {
                e.printStackTrace();

                runOnUiThread(mRunnableFailed);
            }
        }
    };

    String mExportUrl;

    void prepareExport(String url) {
        // Kept in a field so mRunnableExport can find the downloaded zip in the cache by its URL.
        this.mExportUrl = url;
    }

    /**
     * Removes any earlier folder for this version, unzips the archive into www/webapp and checks
     * that the unzipped config reports the requested version. A match completes the export; a
     * mismatch removes the folder and falls back to the previous export. An exception also removes
     * it and loads the assets.
     */
    final Runnable mRunnableExport = new Runnable() {
        @Override
        public void run() {
            String exportPath = String.format("www/webapp");
            String exportPathVersion = String.format("%s/%s%s", exportPath, mAppId, mAppVersion);

            String unzipPath = getWwwFolderFile().getAbsolutePath() + "/" + exportPath;
            String removePath = getWwwFolderFile().getAbsolutePath() + "/" + exportPathVersion;

            File file = StorageUtility.getDownloadFileByUri(CordovaWebActivity.this, mExportUrl);
            if (file == null || file.isFile() == false || file.exists() == false) {
                runOnUiThread(mRunnableFailed);
                return;
            }

            try {
                FilesUtility.delete(removePath);

                FilesUtility.unzipFileToFolder(file, unzipPath);

                String exportVersion = getExportAppVersion(mAppVersion);
                // The zip must contain the <appId><version> folder itself. For example, unzipping
                // app "abc" version "1.3" must produce www/webapp/abc1.3/config.xml with version
                // "1.3".
                boolean complete = mAppVersion.equalsIgnoreCase(exportVersion);

                if (complete) {
                    runOnUiThread(mRunnableComplete);
                    return;
                }

                FilesUtility.delete(removePath);
                runOnUiThread(mRunnableDownloadFailed);
                return;

            } catch (Exception e) {
                e.printStackTrace();

                FilesUtility.delete(removePath);
            }

            runOnUiThread(mRunnableFailed);
        }
    };

    /**
     * Falls back to the last saved export, or to the assets when there is none.
     */
    final Runnable mRunnableDownloadFailed = new Runnable() {
        @Override
        public void run() {
            String preAppVersion = getPreferenceAppVersion();
            WebView webView = (WebView) appView.getEngine().getView();

            loadUrlWithCheckExportAndAsset(webView, preAppVersion);
        }
    };

    final Runnable mRunnableComplete = new Runnable() {
        @Override
        public void run() {
            // The export flag and the saved version are written before loading, so later launches
            // can use this copy without downloading it again.
            setPreferenceAppExport(true);
            setPreferenceAppVersion(mAppId, mAppVersion);

            WebView webView = (WebView) appView.getEngine().getView();
            loadUrlWithCheckExportAndAsset(webView, mAppVersion);
        }
    };

    final Runnable mRunnableFailed = new Runnable() {
        @Override
        public void run() {
            WebView webView = (WebView) appView.getEngine().getView();
            loadUrlWithAsset(webView);
        }
    };

    /**
     * Loads the exported copy's launch URL, rewritten to point inside app_cordova_root. A null
     * version, an unreadable export config or a missing launch URL falls back to the assets.
     */
    private void loadUrlWithCheckExportAndAsset(WebView webView, String exportVersion) {
        if (exportVersion != null) {
            ConfigXmlParser exportParser = getExportXmlParser(exportVersion);
            if (exportParser != null) {

                String launchUrl = exportParser.getLaunchUrl();
                String oldPrefix = getLaunchUrlPrefix(exportParser);
                if (launchUrl != null && oldPrefix != null) {
                    loadUrl(webView, fixExportLaunchUrl(launchUrl, oldPrefix));

                    return;
                }
            }
        }

        loadUrlWithAsset(webView);
    }

    /**
     * When even the bundled config has no launch URL, the user sees a protocol-version toast and
     * the activity finishes.
     */
    private void loadUrlWithAsset(WebView webView) {
        String assetLaunchUrl = getAssetLaunchUrl();
        if (assetLaunchUrl != null) {
            loadUrl(webView, assetLaunchUrl);

            return;
        }

        Log.e(TAG, "loadUrlWithAsset, getAssetLaunchUrl == null!!!");

        Toast.makeText(this, R.string.main_protocol_version, Toast.LENGTH_LONG).show();
        finish();
        return;
    }
}
