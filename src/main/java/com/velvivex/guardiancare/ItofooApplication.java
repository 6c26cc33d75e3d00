package com.velvivex.guardiancare;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.velvivex.guardiancare.data.Options;
import com.velvivex.guardiancare.diary.DiaryFragment;
import com.velvivex.guardiancare.data.SchoolBus;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.regular.BabyProfileFragment;
import com.velvivex.guardiancare.storage.DatabaseHelper;
import com.velvivex.guardiancare.toolbox.pickupproxy.PickupProxyFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.IStrategy;
import com.velvivex.itofoolibrary.WebViewActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.GuardianCareService;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * GuardianCare side of the application: wires the app's strategy, event editors, login hooks,
 * app shortcut and push registration into the library's BaseApplication. The push provider itself
 * is chosen by the subclass.
 */
public abstract class ItofooApplication extends BaseApplication {

	/**
	 * removeShortcut removes by this id, so it must stay the id that updateShortcut builds with.
	 */
	private static final String SHORTCUT_ID_SCAN = "scan_qrcode";

	private final Strategy mStrategy = new Strategy();

	/**
	 * Runs the data hooks of OnlineFragment whenever the login state changes, before the main
	 * activity (registered later) swaps its screens.
	 */
	private final Network.OnVariableChangeObserver mLoginObserver = new Network.OnVariableChangeObserver() {
		@Override
		public void onKeyChangedListener(String key, JSONObject variables) {
			if (Network.getInstance().isLoginOK()) {
				OnlineFragment.onLogin();
			} else {
				OnlineFragment.onLogout();
				// Each user has a database of their own, so the next login opens a new one.
				DatabaseHelper.freeInstance();
			}
		}
	};

	public static ItofooApplication sharedApplication() {
		return (ItofooApplication) BaseApplication.sharedApplication();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (mIsMainProcess) {
			// A session restored from the saved cookies needs the same warm-up as a new login;
			// it runs here because preferences are ready only after the base onCreate.
			if (Network.getInstance().isLoginOK()) {
				OnlineFragment.onLogin();
			}

			onCreatePush();
			// The flag is set only after the provider has started, so checkRegisterPush cannot
			// register before then.
			sPushInitialized = true;
		}
	}

	@Override
	public void onTerminate() {
		if (mIsMainProcess) {
			// The observer is removed first, so a login change during shutdown no longer opens or
			// frees databases.
			Network.getInstance().removeObserverForKey(Network.kVariableLoginOK, mLoginObserver);

			// Push is torn down only if onCreate started it, and the flag is cleared so it cannot
			// be torn down twice.
			if (sPushInitialized) {
				onDestroyPush();
				sPushInitialized = false;
			}
		}

		super.onTerminate();
	}

	public abstract void onCreatePush();

	public abstract void onDestroyPush();

	public abstract void registerPush();

	public abstract void unRegisterPush();

	/**
	 * Called whenever the main activity resumes: a logged-in user's device is registered for push
	 * once the push provider has started (the provider skips it if the server already knows it).
	 */
	public void checkRegisterPush(Context context) {
		if (sPushInitialized && Network.getInstance().isLoginOK()) {
			registerPush();
		}
	}

	@Override
	public void initializeInstances() {
		// Network must exist before the singletons and the observer below use it.
		Network.initialize(getApplicationContext());

		// The app subclasses must claim the library singletons before anything reads them.
		BabyData.getInstance();
		Options.getInstance();
		SchoolBus.getInstance();

		// The observer is added after the singletons exist, because its login hooks use them.
		Network.getInstance().addObserverForKey(Network.kVariableLoginOK, mLoginObserver);
	}

	@Override
	public void initializeDatabase() throws Exception {
		DatabaseHelper.initializeDatabase(getApplicationContext());
	}

	@Override
	public void registerEventCreator() {
		mEventUICreator = MapFavorConfig.sInstance.createEventUIEditor();
	}

	@Override
	public void addModuleApplication() {
		AppRouter.get().setRouterMap(GuardianCareService.class, new GuardianCareServiceImpl());
	}

	@Override
	public IStrategy getStrategy() {
		return mStrategy;
	}

	@Override
	public boolean getEnableLog() {
		// Logging is on only for debuggable builds.
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	@Override
	public Class getMainActivityClass() {
		return MainActivity.class;
	}

	@Override
	public BabyProfileFragment createBabyProfileFragment(int babyId) {
		return BabyProfileFragment.newInstance(babyId);
	}

	@Override
	public boolean isApplicationGuardianCare() {
		return true;
	}

	@Override
	public int getLaunchDrawable() {
		return R.drawable.ic_launcher;
	}

	/**
	 * Opens an event sent by a web page (JSON as the server sends events, with its "baby"). In
	 * save mode the event can be edited and saved; otherwise it is shown as a search result.
	 */
	@Override
	public void openEventActivity(BaseFragment context, JSONObject data, boolean isSaveMode) {
		EventInformation eventInfo = parseEvent(data);
		JSONObject baby = Network.parseJSONObjectValue(data, "baby");
		// The child id is 0 when the event carries no "babyid".
		int babyId = Network.parseIntValue(baby, "babyid", 0);
		Bundle args = isSaveMode ? EventBaseFragment.createArguments(babyId, baby, eventInfo)
				: EventBaseFragment.createArgumentsForSearch(babyId, baby, eventInfo);
		startEventActivity(context, eventInfo, args);
	}

	@Override
	public void openKeyEventActivity(BaseFragment context, JSONObject data) {
		EventInformation eventInfo = parseEvent(data);
		JSONObject baby = Network.parseJSONObjectValue(data, "baby");
		int babyId = Network.parseIntValue(baby, "babyid", 0);
		startEventActivity(context, eventInfo, EventBaseFragment.createArgumentsForKeyEntry(babyId, baby, eventInfo));
	}

	private static EventInformation parseEvent(JSONObject data) {
		EventInformation eventInfo = new EventInformation();
		// The id is read from "eventid" first, defaulting to 0; updateData then fills in the rest
		// of the event.
		eventInfo._eventId = Network.parseIntValue(data, "eventid", 0);
		eventInfo.updateData(data);
		return eventInfo;
	}

	private void startEventActivity(BaseFragment context, EventInformation eventInfo, Bundle args) {
		if (context == null || context.getActivity() == null) return;

		BaseReflectActivity.ReflectData rd = new BaseReflectActivity.ReflectData();
		rd.args = args;
		// The editor class depends on the event type; when the creator has no class for it, the
		// generic EventBaseFragment is used.
		rd.clz = getEventUICreator().getEventClass(ItofooProtocol.BabyEvent.valueOf(eventInfo._type), eventInfo);
		if (rd.clz == null) {
			rd.clz = EventBaseFragment.class;
		}
		// The class name also serves as the fragment tag in the reflect activity.
		rd.tag = rd.clz.getName();
		BaseReflectActivity.startReflectActivity(context.getActivity(), rd);
	}

	/**
	 * The native apps of this app are the toolbox's "diary" and "pickupproxy"; any other native
	 * app has no screen here and is ignored.
	 */
	@Override
	public void openNativeApp(BaseFragment context, JSONObject data) {
		if (context == null || context.getActionBarBaseActivity() == null) return;

		String appId = data.optString("appid");
		ZFragment fragment = null;
		// The ids are compared ignoring case, so "Diary" and "DIARY" also match.
		if ("diary".equalsIgnoreCase(appId)) {
			fragment = DiaryFragment.newInstance();
		} else if ("pickupproxy".equalsIgnoreCase(appId)) {
			fragment = PickupProxyFragment.newInstance();
		}
		if (fragment != null) {
			context.getActionBarBaseActivity().pushZFragment(fragment);
		}
	}

	/**
	 * A "web" app opens its address in the web view; the page itself knows which children it
	 * serves, so the ids passed along are not needed here.
	 */
	@Override
	public void openWebViewApp(BaseFragment context, JSONObject data, ArrayList<Integer> queryEventTypes) {
		if (context == null || context.getActivity() == null) return;

		String url = data.optString("uri");
		// Without an address there is nothing to open, so nothing is started.
		if (TextUtils.isEmpty(url)) return;

		Bundle bundle = new Bundle();
		bundle.putString("title", data.optString("name"));
		bundle.putString("url", url);
		bundle.putString("app_type", data.optString("type"));
		WebViewActivity.startWebViewActivity(context.getActivity(), bundle);
	}

	/**
	 * Comma-separated ids, e.g. [3, 7] gives "3,7".
	 */
	public static String convertCommunityIdsString(ArrayList<Integer> ids) {
		if (ids == null) return "";
		// An empty list also gives "".
		return TextUtils.join(",", ids);
	}

	/**
	 * The launcher's "scan QR code" shortcut, offered like the scan button of the child list:
	 * only to a logged-in user with a child in a community. MainActivity recognises it by the
	 * "shortcutId" extra.
	 */
	public static void updateShortcut(Context context) {
		// Without a login or a community the shortcut is withdrawn, so a stale shortcut is never
		// left behind.
		if (!Network.getInstance().isLoginOK() || BabyData.getInstance().getAllCommunityIds().isEmpty()) {
			removeShortcut(context);
			return;
		}

		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// With SINGLE_TOP, a MainActivity already on top receives the shortcut intent instead of a
		// second instance being started.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The extra holds the string resource id (an int), not the title text.
		intent.putExtra("shortcutId", R.string.scan_qrcode_title);

		String title = context.getString(R.string.scan_qrcode_title);
		ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, SHORTCUT_ID_SCAN)
				.setShortLabel(title)
				.setLongLabel(title)
				.setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
				.setIntent(intent)
				.build();
		// setDynamicShortcuts replaces every dynamic shortcut of the app with this one.
		ShortcutManagerCompat.setDynamicShortcuts(context, Collections.singletonList(shortcut));
	}

	public static void removeShortcut(Context context) {
		ShortcutManagerCompat.removeDynamicShortcuts(context, Collections.singletonList(SHORTCUT_ID_SCAN));
	}
}
