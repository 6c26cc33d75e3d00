/*
 * Launches apps described by app JSON objects, plus a few system intents. startWebAppByAppJSON
 * dispatches on the app's "type" either to the hybrid launcher or to BaseApplication's web view or
 * native openers. The hybrid launcher passes the app fields and encoded external data in an "args"
 * bundle to CordovaWebActivity. The remaining helpers open a URL in WebViewActivity, the system
 * browser or the dialer, and open the home page for the current region.
 */
package com.velvivex.itofoolibrary.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.CordovaWebActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.WebViewActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONObject;

public class WebAppUtility {

	public static void startWebAppByAppJSON(BaseFragment fragment, JSONObject appData, JSONObject externalData, ArrayList<Integer> permissionIds) {
		// A missing type reads as "" through optString, and an unknown type launches nothing.
		String type = appData.optString("type");
		if (type.equalsIgnoreCase("hybrid")) {
			startHybridAppByAppJSON(fragment.getActivity(), appData, externalData);
		} else if (type.equalsIgnoreCase("web")) {
			BaseApplication.sharedApplication().openWebViewApp(fragment, appData, permissionIds);
		} else if (type.equalsIgnoreCase("app")) {
			BaseApplication.sharedApplication().openNativeApp(fragment, appData);
		}
	}

	public static void startHybridAppByAppJSON(Context context, JSONObject appData, JSONObject externalData) {
		String appid = appData.optString("appid");
		String name = appData.optString("name");
		String type = appData.optString("type");
		String url = appData.optString("uri");
		String version = appData.optString("version");

		// Missing app fields are stored as empty strings, since optString returns "" for absent
		// keys.
		Bundle bundle = new Bundle();
		bundle.putString("app_id", appid);
		bundle.putString("title", name);
		bundle.putString("url", url);
		bundle.putString("app_type", type);
		bundle.putString("app_version", version);
		// external_data is left out of the bundle when externalData is null.
		if (externalData != null) {
			String externalDataString = Network.encodeJSONObject(externalData);
			bundle.putString("external_data", externalDataString);
		}
		Intent intent = new Intent();
		intent.setClass(context, CordovaWebActivity.class);
		intent.putExtra("args", bundle);
		context.startActivity(intent);
	}

	public static void startApp(Context context, String url) {
		Bundle bundle = new Bundle();
		// The URL doubles as the title.
		bundle.putString("title", url);
		bundle.putString("url", url);
		bundle.putString("app_type", "app");
		WebViewActivity.startWebViewActivity(context, bundle);
	}

	public static void startBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// When no activity can handle the URL, the failure is only logged.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void telPhoneNumber(Context context, String phoneNumber) {
		Intent phoneIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel: " + phoneNumber));
		try {
			context.startActivity(phoneIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			// A missing dialer also shows a short toast.
			Toast.makeText(context, R.string.tel_package_unfound, Toast.LENGTH_SHORT).show();
		}
	}

	public static void goHomePage(Context context) {
		String http;
		// The country comparison is case-insensitive; any country other than the CN region uses
		// the default host resource.
		if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
			http = context.getString(R.string.value_http_cn);
		} else {
			http = context.getString(R.string.value_http);
		}
		startBrowser(context, "https://" + http);
	}
}
