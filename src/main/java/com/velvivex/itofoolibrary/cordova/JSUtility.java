/*
 * Holds the handler-name strings used with JSBridge, plus two helpers. registerHandler registers
 * one wrapper per map entry, under that entry's key. callHandler sends a call and wraps the
 * caller's callback so that a null callback is allowed.
 */
package com.velvivex.itofoolibrary.cordova;

import java.util.Map;

public class JSUtility {
	
	private static final String TAG = "JSUtility";
	
	/**
	 * The string values, not the field names, are what reach the bridge, and several differ from
	 * their field names. For example, METHOD_OPEN_TIME_VIEW is "openDatePicker" and
	 * METHOD_POST_TIME is "getDatePicker".
	 */
	public static final String METHOD_NEW_EVENT                  = "new_event";   // 新动态
	public static final String METHOD_OPEN_TIME_VIEW             = "openDatePicker"; // 打开时间控件
	public static final String METHOD_POST_TIME                  = "getDatePicker";     // 获取时间控件值
	public static final String METHOD_POST_SIGNATURE             = "showSignature";  // 获取签名
	public static final String METHOD_POST_MESS                  = "postMess";
	public static final String METHOD_OPEN_PARENT_SIGNATURE      =  "parentSignature"; //打开家长签名：签名页
	public static final String METHOD_SHOW_UPGRADEEVENT_ALERT    = "showUpgradeEventAlert";
	public static final String METHOD_OVERCAPACITY               = "overcapacity";
	public static final String METHOD_EVENT_SWITCH_DATE          = "eventSwitchDate"; //日程 切换日期
	public static final String METHOD_EVENT_CREATE_EVOLUTION     = "createEvolution"; //创建成长内容
	public static final String METHOD_SAVE_IMAGE                 = "saveImage";       //保存图片
    public static final String METHOD_UPLOADSHAREFILES           = "uploadShareFiles";//上传分享文件
    public static final String METHOD_BATCH_DIARY                = "batchTodayDiary";
    
    public static final String METHOD_DRUGREMIND                 = "drugRemind";//提醒吃药功能
    public static final String METHOD_OPENURL                    = "openurl";//打开链接

    public static final String METHOD_SURVEY_COPY                  = "copyquestion";// “复制”功能
    public static final String METHOD_CLOSE_WEBVIEW                = "exit";// 公共方法 退出当前webview
    public static final String METHOD_COPY_CONTENT                = "copyContent";//复制内容
    public static final String METHOD_SHOW_COMMUNITY_TRAIL_DIALOG = "showCommunityTrailDialog";    //展现社区审核提示弹窗

    public static final String METHOD_POST_FILE = "postFile";


    public static final String METHOD_OPENWEBVIDEO = "openWebVideo";
    
    public static final String METHOD_OPEN_KEY_EVENT   =        "openKeyEvent";
    public static final String METHOD_OPEN_FILE = "openDocument";

    public static final String METHOD_UPLOAD_CROP_PHOTO = "uploadCropPhoto";
    public static final String METHOD_UPLOAD_SHARE_PHOTOS = "uploadSharePhotos";

    // 打开日程详情页
    public static final String METHOD_OPEN_EVENT_DETAIL             = "openEventDetail";
    // 打开社区搜索互动页
    public static final String METHOD_OPEN_SEARCH_CONVERSATION      = "openCommDetail";
    // 展示日期选择器
    public static final String METHOD_SHOW_DATEPICKER_DIALOG        = "showDatePicker";
    // 打开日程创建页
    public static final String METHOD_OPEN_EVENT_EDITOR             = "openEventEditor";
    // 刷新首页日程
    public static final String METHOD_REFRESH_EVENT                 = "refreshEvent";
    
    public static void registerHandler(final JSBridge jsBridge, Map<String, JSBridge.WVJBHandler> handlerMap) {
        // One bridge registration per map key; the wrapper keeps the Map.Entry rather than the
        // handler itself.
        for (final Map.Entry<String, JSBridge.WVJBHandler> entry : handlerMap.entrySet()) {
        	jsBridge.registerHandler(entry.getKey(), new JSBridge.WVJBHandler() {
				@Override
				public void request(Object data, JSBridge.WVJBResponseCallback callback) {
					// The entry's value is read on every request; when it is null, the request is
					// dropped and the callback is never called.
					if (entry.getValue() != null) {
						entry.getValue().request(data, callback);
					}
				}
			});
        }
    }
    
    public static void callHandler(JSBridge jsBridge, String handleName, Object data, final JSBridge.WVJBResponseCallback callback) {
    	// The response always goes through this wrapper, so a null callback from the caller only
    	// means the response is ignored.
    	jsBridge.callHandler(handleName, data, new JSBridge.WVJBResponseCallback() {
    		@Override
    		public void callback(Object responseData) {
    			if (callback != null) {
    				callback.callback(responseData);
    			}
    		}
    	});
    }
}
