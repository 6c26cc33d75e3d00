/*
 * Shows an event page in a WebView inside an event fragment and links it to native features
 * through a JavaScript bridge. onViewCreated sets up the WebView and copies the login cookies into
 * it. It also installs a chrome client that feeds progress to UIProxy, and a page client. When the
 * page reports that its bridge has loaded, the page client registers the handlers the page can
 * call and pushes the first messages to it. Page requests to pick an image or open a parent
 * signature start activities, and onActivityResult sends the image, the signature or a chunked
 * file back to the page. UIProxy keeps a loaded-once flag in the fragment arguments so the
 * one-time loading overlay shows only until the first load finishes.
 */
package com.velvivex.itofoolibrary.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.CordovaWebActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.cordova.FileBridge;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.User;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.Base64Utility;
import com.velvivex.jsbridge.Logger;
import com.velvivex.jsbridge.WVJBWebView;
import com.velvivex.jsbridge.WVJBWebViewClient;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBaseWebViewFragment extends EventBaseFragment {
    private static final String TAG = EventBaseWebViewFragment.class.getSimpleName();
    private static final String ARG_KEY_IS_ONCE_LOADED = "is_once_loaded";
    private static final String APP_CACHE_DIRNAME = "/webcache";

    private static final String METHOD_EDITABLE = "editable";
    private static final String METHOD_POST_SIGNATURE = "showSignature";
    private static final String METHOD_OPEN_PARENT_SIGNATURE = "parentSignature";
    private static final String METHOD_GET_IMAGE = "getImage";
    private static final String METHOD_ENABLE_SAVE = "enableSave";
    private static final String METHOD_CHOOSE_IMAGE = "chooseImage";
    private static final String METHOD_POSTMESS = "postMess";

    private static final String TAG_OPEN_NULL_APP = "webview_fail_nullapp";
    private static final String TAG_SUBMIT_SIGNATURE_FAIL = "webview_submit_signature_fail";
    /**
     * Tag under which the delayed progress dialog is shown and later found again for hiding while
     * a signature is being submitted.
     */
    private static final String TAG_DOWNLOAD_PROGRESS = "webview_download_progress";

    protected WVJBWebView mWebView;
    protected LinearLayout mErrorPage;
    protected View mProgressViewOnce;
    protected ProgressBar mProgressBarOnce;
    protected Button mBtnReload;

    //处理加载进度、加载错误和加载完成时的界面回调
    private UIProxy mUIProxy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onViewCreated because onViewCreated calls
        // mUIProxy.checkProgressOnceShown, and onCreate always runs first.
        mUIProxy = new UIProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflated with a null parent, so the XML root's layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.event_webview, null);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWebView = (WVJBWebView) view.findViewById(R.id.webView);
        mErrorPage = (LinearLayout) view.findViewById(R.id.errorPage);
        mBtnReload = (Button) mErrorPage.findViewById(R.id.reload);
        //监听ProgressBar的显示与隐藏是为了一次性的加载界面当加载完成后隐藏UI
        mProgressViewOnce = view.findViewById(R.id.progressViewOnce);
        mProgressBarOnce = (ProgressBar) mProgressViewOnce.findViewById(R.id.progressBarOnce);

        // The error page starts hidden and is shown only by UIProxy.onReceivedError.
        mErrorPage.setVisibility(View.GONE);

        // Hidden first; checkProgressOnceShown below shows it again unless the arguments say the
        // page has already loaded once.
        mProgressViewOnce.setVisibility(View.GONE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // support for local storage
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        String cacheDirPath = getActivity().getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        Log.i(TAG, "cacheDirPath="+cacheDirPath);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        //同步Webview的cookie
        syncWebViewCookie();

        //检测ProgressBar的显示与隐藏
        mUIProxy.checkProgressOnceShown();

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i(TAG, "onProgressChanged progress: " + newProgress);
                mUIProxy.onProgressChanged(view, newProgress);
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });
        mWebView.setWebViewClient(new JsWebClient(mWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The bridge script signals readiness by navigating to a wvjbscheme URL containing
                // __BRIDGE_LOADED__. Only then are handlers registered and the first messages
                // sent, and this happens again each time such a URL arrives.
                if (url.startsWith("wvjbscheme")) {
                    int start = url.indexOf("__BRIDGE_LOADED__");
                    if (start > 0) {
                        registerHandler();
                        callHandler();
                    }
                }
                // Always passed on to the bridge client, which handles its own scheme URLs.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Requests to the deprecated host are rewritten by Network and fetched through
                // Network's own interceptRequest. All other requests fall through to the default
                // handling.
                if(Network.isHostDeprecatedUrlCN(url.getHost())){
                    String fixedUrl = Network.fixDeprecatedUri(url);
                    return Network.getInstance().interceptRequest(request.getMethod(), fixedUrl);
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // _loadingUrl holds the page URL between onPageStarted and onPageFinished. Only a
                // failure of that URL shows the error page; failures of other URLs, such as
                // sub-resources, are ignored.
                if (_loadingUrl != null && _loadingUrl.equalsIgnoreCase(failingUrl)) {
                    mUIProxy.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished page reaches UIProxy, which acts only on the first one while the
                // loaded-once flag is unset.
                mUIProxy.onPageFinished(view, url);
            }
        });
    }

    /**
     * 从缓存中同步Cookie,使WebView拥有登录态
     */
    public void syncWebViewCookie() {
        // All existing cookies are removed first, then each login cookie from Network is set on
        // its SSL domain. A null or empty cookie list therefore leaves the WebView with no
        // cookies. createInstance must run before CookieSyncManager.getInstance().sync() at the
        // end.
        Log.d(TAG, "syncWebViewCookie begin");
        CookieSyncManager.createInstance(BaseApplication.sharedApplication());
        CookieManager.getInstance().setAcceptCookie(true);
        List<String> cookies = Network.getInstance().getLoginCookie();
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        if(cookies!=null && !cookies.isEmpty()){
            for (String cookie : cookies){
                Log.d(TAG, "setCookie");
                CookieManager.getInstance().setCookie(Network.getInstance().getDomainSSL(), cookie);
            }
        }

        CookieSyncManager.getInstance().sync();
        Log.d(TAG, "syncWebViewCookie sync");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * 注册供html调用的事件处理
     */
    protected void registerHandler(){
        // Each handler returns without acting, and without answering the page, when getView() is
        // null, meaning the fragment's view is gone.
        mWebView.registerHandler(METHOD_ENABLE_SAVE, new WVJBWebView.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                Log.d(TAG, "handler = enableSave, data from web = " + data);
                if(null == getView()){
                    return;
                }
                js_method_enableSave(data);
            }
        });

        mWebView.registerHandler(METHOD_CHOOSE_IMAGE, new WVJBWebView.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                Log.d(TAG, "handler = chooseImage, data from web = " + data);
                if(null == getView()){
                    return;
                }

                js_method_chooseImage(data);
            }
        });

        mWebView.registerHandler(METHOD_OPEN_PARENT_SIGNATURE, new WVJBWebView.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                Log.d(TAG, "handler = parentSignature, data from web = " + data);
                if(null == getView()){
                    return;
                }

                js_method_openParentSignature(data);
            }
        });
    }

    /**
     * 向html发送js消息
     */
    protected void callHandler(){
        // The postMess object from CordovaWebActivity is extended with signColor. It uses the
        // profile's signcolor and falls back to a fixed color when that value is missing or empty.
        JSONObject mess = CordovaWebActivity.generatePostMessObj();
        try {
            String signColor = UserProfile.sInstance.getProfile().optString("signcolor");
            if(TextUtils.isEmpty(signColor))
                signColor = "#fe394f";

            mess.put("signColor", signColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mWebView.callHandler(METHOD_POSTMESS, mess, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                Log.d(TAG, "handler = " + METHOD_POSTMESS + ", onCallBack: data = " + data);
            }
        });

        //告诉html是否处于可以编辑的状态
        JSONObject httpBridgeInfo = new JSONObject();
        try {
            // mEventEditable is inherited from EventBaseFragment and tells the page whether the
            // event may be edited.
            httpBridgeInfo.put("editable", mEventEditable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mWebView.callHandler(METHOD_EDITABLE, httpBridgeInfo, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                Log.d(TAG, "handler = " + METHOD_EDITABLE + ", onCallBack: data = " + data);
            }
        });
    }

    /**
     * Static so the UIProxy retry button can reload the failing view. Every load carries the extra
     * headers that Network adds to the map.
     */
    protected static void loadEventUrl(WebView webView,String url){
        HashMap<String,String> map = new HashMap<>();
        Network.addAdditionalHttpHeaders(map);
        webView.loadUrl(url, map);
        Log.d(TAG, "loadEventUrl url= "+url);
    }

    private void js_method_enableSave(Object data){
        // The page must send a JSON object, or the cast fails. A missing "enabled" key reads as
        // false and disables the save button.
        JSONObject jsonData = (JSONObject) data;
        enableRightTextButton(jsonData.optBoolean("enabled"));
    }

    private void js_method_chooseImage(Object data){
        JSONObject jsonData = (JSONObject) data;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 6001 is matched in onActivityResult, which sends the picked image to the
        // page.
        startActivityForResult(intent, 6001);
    }

    private void js_method_openParentSignature(Object data){
        JSONObject jsonData = (JSONObject) data;
        // Remembered for the 4001 signature result. A missing type gives null, which uploads the
        // signature through User, while "file" streams it to the page instead.
        mSignatureType = Network.parseStringValue(jsonData, "type", null);
        SignatureActivity.startForResult(this, null, false);
    }

    private String mSignatureType;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Image pick: the returned content Uri is forwarded only when both the intent and its data
        // are present.
        if (requestCode == 6001 && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                onPhotoCropped(selectedImage);
            }
        } else if (requestCode == 4001 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getBundleExtra("args");
                Uri signature = bundle.getParcelable("signature");
                // Case-insensitive routing. Null uploads the signature, "file" posts it in chunks
                // and sends the page the uuid (null if posting failed), and any other type does
                // nothing.
                if (mSignatureType == null) {
                    submitSignatureFile(signature);
                } else if (mSignatureType.equalsIgnoreCase("file")) {
                    String uuid = postFile(signature, Mime.MIME_IMAGE_PNG.getMimeType());
                    mWebView.callHandler(METHOD_POST_SIGNATURE, uuid, null);
                }
            }
        }
    }

    private void onPhotoCropped(Uri photoUri) {
        // The picked image's Uri is encoded by Base64Utility and passed to the page under the
        // getImage handler.
        callWebViewGetImage(Base64Utility.encode(photoUri));
    }

    /**
     * 把图片发送给html
     * @param imageStr Base64编码的图片
     */
    private void callWebViewGetImage(String imageStr) {
        JSONObject js = new JSONObject();
        try {
            js.put("image", imageStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mWebView.callHandler(METHOD_GET_IMAGE, js, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                Log.d(TAG, "handler = " + METHOD_GET_IMAGE + ", onCallBack: data = " + data);
            }
        });
    }

    private void showAlert(int messageId, String tag) {
        ZDialogFragment.ZAlertViewFragment fragment = ZDialogFragment.ZAlertViewFragment.newInstance(messageId);
        fragment.show(getFragmentManager(), tag);
    }

    private void showProgress() {
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_DOWNLOAD_PROGRESS, true, 300);
    }

    private void hideProgress() {
        // Looks up the dialog by the same TAG_DOWNLOAD_PROGRESS tag that showProgress used.
        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_DOWNLOAD_PROGRESS);
    }

    /**
     * Shows progress and uploads the signature through a new User, registering the observer before
     * editSignature so the result cannot be missed.
     */
    private void submitSignatureFile(Uri uri) {
        showProgress();
        final User curUser = new User();
        curUser.addObserver(new User.UserChangeObserver() {
            @Override
            public void onResult(ItofooProtocol.RequestCommand requestCommand, final int errorCode) {
                // The observer removes itself on its first result, so it reacts once.
                curUser.removeObserver(this);
                // UI work is deferred with runOnResume so that hiding the dialog and touching the
                // WebView wait until the fragment is resumed.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        hideProgress();
                        // On success, the signature stored in the current user's UserInfo is sent
                        // to the page. If that entry is missing, nothing is sent; any nonzero code
                        // shows an alert.
                        if (errorCode == 0) {
                            int seletedUserId = Network.getInstance().getUserId();
                            UserInfo seletedUserInfo = UserInfoList.getInstance().getUserInfoById(seletedUserId);
                            if(seletedUserInfo != null) {
                                mWebView.callHandler(METHOD_POST_SIGNATURE, seletedUserInfo.signature, null);
                            }
                        } else {
                            showAlert(R.string.evolution_parent_signature_commit_fail, TAG_SUBMIT_SIGNATURE_FAIL);
                        }
                    }
                });
            }
        });
        curUser.editSignature(uri);
    }

    /**
     * A random UUID tags every message of one transfer. Each chunk is sent Base64-encoded with its
     * sequence number, and a final message carries complete=1, the file size and the mime type if
     * given. Returns the uuid when FileBridge.postFile reports true, otherwise null.
     */
    private String postFile(Uri uri, String mimeType) {
        final String uuid = UUID.randomUUID().toString();
        final String finalMimeType = mimeType;
        boolean result = FileBridge.postFile(uri, new FileBridge.IFileBridgeCallback() {

            @Override
            public void onFileChunk(byte[] chunk, long sequence) {
                JSONObject js = new JSONObject();
                try {
                    js.put("uuid", uuid);
                    js.put("sequence", sequence);
                    js.put("chunk", Base64.encodeToString(chunk, Base64.DEFAULT));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mWebView.callHandler("postFile", js, null);
            }

            @Override
            public void onFileEnd(long fileLength) {
                JSONObject js = new JSONObject();
                try {
                    js.put("uuid", uuid);
                    js.put("complete", 1);
                    js.put("fileSize", fileLength);
                    if (finalMimeType != null)
                        js.put("mimeType", finalMimeType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mWebView.callHandler("postFile", js, null);
            }
        });
        return result ? uuid : null;
    }

    /**
     * 根据网页的加载进度、错误和完成状态更新界面
     */
    private class UIProxy{
        /**
         * 检测是否显示和隐藏进度条
         */
        private void checkProgressOnceShown() {
            mProgressViewOnce.setVisibility(isOnceLoaded() ? View.GONE : View.VISIBLE);
        }

        /**
         * 检测网页是否已经加载过一次
         * @return
         */
        private boolean isOnceLoaded() {
            // Requires non-null fragment arguments and defaults to false. Because the flag lives
            // in the arguments, it survives view re-creation of the same fragment.
            return getArguments().getBoolean(ARG_KEY_IS_ONCE_LOADED, false);
        }

        /**
         * 判定网页是否加载
         */
        private void setOnceLoaded() {
            getArguments().putBoolean(ARG_KEY_IS_ONCE_LOADED, true);
        }

        /**
         * 重置网页是否加载设定
         */
        private void resetOnceLoaded(){
            getArguments().putBoolean(ARG_KEY_IS_ONCE_LOADED, false);
        }

        /**
         * 准确监听网页的显示进度,用来设置ProgressBar进度
         * @param view
         * @param newProgress
         */
        public void onProgressChanged(WebView view, int newProgress){
            // Receives the WebChromeClient progress value, which runs from 0 to 100.
            mProgressBarOnce.setProgress(newProgress);
        }

        /**
         * 监听网页发生错误,当网页加载错误的时候,显示重新加载界面
         * @param view WebView
         * @param errorCode 错误码
         * @param description 错误描述
         * @param failingUrl 这里重新加载的URL
         */
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl){
            // The reload button hides the error page and reloads the failing URL with the extra
            // headers. The listener is replaced on each error so it always retries the latest
            // failure.
            mErrorPage.setVisibility(View.VISIBLE);
            mBtnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mErrorPage.setVisibility(View.GONE);
                    loadEventUrl(view,failingUrl);
                }
            });
            // Replaces whatever the WebView would show for the failed page with a blank page
            // behind the error view.
            mWebView.loadUrl("about:blank");
        }

        /**
         * 监听网页加载完成
         * @param view
         * @param url
         */
        public void onPageFinished(WebView view, String url){
            onCallHandler();
        }

        /**
         * 在网页加载完成后回调
         */
        public void onCallHandler(){
            // 如果已经加载过一次了，直接退出
            if (isOnceLoaded()) {
                // Pages finishing after the first do not touch the overlay again.
                return;
            }
            // The flag is set before the overlay is hidden so a second page finishing within the
            // 100 ms wait returns early.
            setOnceLoaded();

            // postDelayed runs the hide on the UI thread about 100 ms later.
            mProgressViewOnce.postDelayed(new Runnable() {
                public void run() {
                    mProgressViewOnce.setVisibility(View.GONE);
                }
            }, 100);
        }
    }

    private class JsWebClient extends WVJBWebViewClient {

        public JsWebClient(WVJBWebView WVJBWebView) {
            super(WVJBWebView);
        }

        /**
         * Set in onPageStarted and cleared in onPageFinished. The error override above reads it to
         * find the page currently loading.
         */
        protected String _loadingUrl;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.d("onPageStarted, url:" + url);
            _loadingUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.d("onPageFinished, url:" + url);
            _loadingUrl = null;
        }
    }
}
