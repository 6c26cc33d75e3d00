package com.velvivex.guardiancare;

import android.Manifest;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvivex.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.velvivex.guardiancare.storage.DatabaseHelper;
import com.velvivex.itofoolibrary.network.Network;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the stand-in server (fresh store from the given seed), points the app at it
 * through the guardiancare.server property, starts MainActivity from the manifest's application, and
 * waits for the app's background requests, whose answers come back on the main looper.
 */
public class AppHarness {
    public final StandInServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    private static AppHarness sCurrent;
    private static boolean sAppStarted;

    private AppHarness() throws Exception {
        if (Boolean.getBoolean("harness.log")) ShadowLog.stream = System.out;
        server = new StandInServer();
        System.setProperty("guardiancare.server", server.start());
    }

    /** The harness of the running test (made by AppRunner before the application starts). */
    public static AppHarness current() {
        return sCurrent;
    }

    /**
     * Called by AppRunner before Robolectric creates the application: a fresh server, and the app's
     * Network singleton as a newly started process has it (Robolectric keeps statics across tests).
     */
    public static void beforeApp() throws Exception {
        sCurrent = new AppHarness();
        // autobahn runs the websocket's callbacks on the main thread only where java.vendor names Android, as on a
        // device; on this JVM they came on a thread of their own, and a view they touched stopped the screen's layout
        for (String flag : new String[]{"IS_PLATFORM_CHECKED", "IS_ANDROID"}) {
            Field platform = io.crossbar.autobahn.utils.Platform.class.getDeclaredField(flag);
            platform.setAccessible(true);
            platform.setBoolean(null, true);
        }
        if (!sAppStarted) return; // Network is not loaded yet: the first app of this JVM loads it
        Field loaded = Network.class.getDeclaredField("sLoadInfo");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        Field instance = Network.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        Constructor<Network> make = Network.class.getDeclaredConstructor();
        make.setAccessible(true);
        instance.set(null, make.newInstance());
        // the event queue's timer and lists, and the open database (with its cached events), outlive the app too
        com.velvivex.itofoolibrary.data.BabyEvent.sInstance.onLogout();
        com.velvivex.itofoolibrary.storage.BaseDBHelper.freeInstance();
        // the children and the pick-up-proxy flag of the last account too
        com.velvivex.guardiancare.regular.BabyData.getInstance().onLogout();
        // the cookie jar is static too: a new process starts with none
        Field cookies = Network.class.getDeclaredField("sCookieManager");
        cookies.setAccessible(true);
        ((java.net.CookieManager) cookies.get(null)).getCookieStore().removeAll();
        // the school bus's location count, listeners and running rides too (the app makes a new one)
        Field bus = com.velvivex.itofoolibrary.schoolbus.SchoolBus.class.getDeclaredField("sInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * Called by AppRunner while the test's app still runs: requests still in flight finish against
     * this test's server, as their answers would otherwise reach the next test's app.
     */
    public static void drainRequests() {
        try {
            Field inFlight = Network.class.getDeclaredField("sHttpTask");
            inFlight.setAccessible(true);
            java.util.Map<?, ?> tasks = (java.util.Map<?, ?>) inFlight.get(null);
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                synchronized (tasks) { if (tasks.isEmpty()) break; }
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        } catch (ReflectiveOperationException | InterruptedException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static void afterApp() {
        // What the app does when a session ends, so the next test's app starts from clean caches
        // (its data singletons and the open database survive in this JVM otherwise).
        try {
            OnlineFragment.onLogout();
            DatabaseHelper.freeInstance();
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
        }
        if (sCurrent != null) sCurrent.stop();
        sCurrent = null;
    }

    /** The user answers "allow" to the app's permission prompts. */
    public static final String[] GRANTED = {
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.RECORD_AUDIO};

    public MainActivity launch() {
        sAppStarted = true;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GRANTED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    public void stop() {
        if (controller != null) {
            try { controller.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        server.stop();
        System.clearProperty("guardiancare.server");
    }

    /** Runs the main looper until the condition holds (the app's requests run on pool threads). */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out waiting for " + what + "; screen shows: " + texts());
    }

    /** Lets queued requests and their answers run for a moment. */
    public void settle() {
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper();
    }

    public <T extends View> T view(int id) {
        T v = activity.getWindow().getDecorView().findViewById(id);
        if (v == null) throw new AssertionError("no view " + activity.getResources().getResourceName(id) + " on screen: " + texts());
        T shown = v.isShown() ? null : shownView(activity.getWindow().getDecorView(), id);
        return shown != null ? shown : v;
    }

    /** The shown view of this id under v (where a hidden one of the same id comes first), or null. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shownView(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return (T) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = shownView(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    public void click(int id) {
        View v = view(id);
        if (!v.isEnabled()) throw new AssertionError(activity.getResources().getResourceName(id) + " is disabled");
        click(v);
    }

    /** Taps this view as a person would: only when it is shown, of non-zero size and on screen once scrolled into view. */
    public void click(View v) {
        reachable(v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Touches this view and lifts without a move (a tap on a touch-driven control such as the floating "+" handle), as a person would. */
    public void touch(View v) {
        reachable(v);
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        settle();
    }

    /** The stand-in's store; its answers wait while a test holds the store's lock. */
    public Object standInStore() throws Exception {
        Field f = server.getClass().getDeclaredField("store");
        f.setAccessible(true);
        return f.get(server);
    }

    /** A map or list of the stand-in's store, for what the kindergarten sets up (permissions, applications, children). */
    @SuppressWarnings("unchecked")
    public <T> T store(String field) throws Exception {
        Object store = standInStore();
        Field part = store.getClass().getDeclaredField(field);
        part.setAccessible(true);
        return (T) part.get(store);
    }

    /** Answers the album that this screen has just started with a small picture of this name, as a person picking a photo would. */
    public void pickPhotoFromAlbum(android.app.Activity screen, String name) throws java.io.IOException {
        java.io.File picked = new java.io.File(screen.getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(screen);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        settle();
    }

    /** Taps the row at this position of a list or grid (scrolled into view first), as a person would. */
    public void clickItem(android.widget.AdapterView<?> list, int position) {
        View row = row(list, position);
        reachable(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row at this position of a list or grid (scrolled into view first), as a person would. */
    public void longClickItem(android.widget.AdapterView<?> list, int position) {
        View row = row(list, position);
        reachable(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** The shown row view at this position of a list or grid, scrolled into view as a person would. */
    public View row(android.widget.AdapterView<?> list, int position) {
        reachable(list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            list.setSelection(position);
            ShadowLooper.idleMainLooper();
            row = list.getChildAt(position - list.getFirstVisiblePosition());
        }
        if (row == null) throw new AssertionError("no row " + position + " in " + name(list) + "; screen shows: " + texts());
        return row;
    }

    /**
     * Fails, naming the view, unless a person could tap it: it is shown, of non-zero size, and some of it
     * is on screen once scrolled into view.
     */
    private void reachable(View v) {
        ShadowLooper.idleMainLooper();
        if (v == null) throw new AssertionError("no such view on screen: " + texts());
        if (!v.isShown()) throw new AssertionError(name(v) + " is not shown");
        int w = v.getWidth(), h = v.getHeight();
        if (w <= 0 || h <= 0) throw new AssertionError(name(v) + " is of size " + w + "x" + h);
        v.requestRectangleOnScreen(new Rect(0, 0, w, h), true);
        ShadowLooper.idleMainLooper();
        Rect onScreen = new Rect();
        if (!v.getGlobalVisibleRect(onScreen) || onScreen.isEmpty()) throw new AssertionError(name(v) + " is off screen");
    }

    /** A view's resource entry name if it has an id, else its class and text. */
    private static String name(View v) {
        if (v.getId() != View.NO_ID) {
            try {
                return "@id/" + v.getResources().getResourceEntryName(v.getId());
            } catch (android.content.res.Resources.NotFoundException ignored) { }
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (text == null || text.length() == 0) {
            View shown = firstViewOfType(TextView.class, v);
            text = shown != null ? ((TextView) shown).getText() : null;
        }
        return v.getClass().getSimpleName() + (text != null && text.length() > 0 ? " '" + text + "'" : "");
    }

    /** The fragment of this class that is added and visible, searched through all fragment managers. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T fragment(Class<T> type) {
        Fragment f = find(activity.getSupportFragmentManager(), type);
        return (T) f;
    }

    private static Fragment find(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return f;
            Fragment inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    public void waitForFragment(Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), () -> fragment(type) != null && fragment(type).isResumed());
    }

    /** Every visible text on the screen, dialogs included. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    public boolean showsText(String text) {
        for (String t : texts()) if (t.contains(text)) return true;
        return false;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    public String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    /** Signs in through the login screen and waits for the home tabs. */
    public void login(String user, String password) {
        login(user, password, true);
    }

    public void login(String user, String password, boolean waitForHome) {
        type(R.id.username, user);
        type(R.id.password, password);
        click(R.id.login);
        if (waitForHome) waitForFragment(com.velvivex.guardiancare.home.TabsFragment.class);
        settle();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE...) of the topmost alert dialog shown. */
    public void clickDialogButton(int which) {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof android.app.AlertDialog) {
                View button = ((android.app.AlertDialog) shown.get(i)).getButton(which);
                reachable(button);
                button.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no alert dialog shown; screen shows: " + texts());
    }

    /** Clicks the text button of the title bar (OK, Done, Next...) once the screen shows it. */
    public void clickBarButton() {
        waitFor("title bar button", () -> activity.getTextButton() != null && activity.getTextButton().isShown() && activity.getTextButton().isEnabled());
        click(activity.getTextButton());
    }

    /** Taps a row of the topmost menu dialog (AlertDialog items). */
    public void clickMenuItem(int index) {
        settle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        clickItem(dialog.getListView(), index);
        settle();
    }

    /** Signs in as the seed's parent once the login screen shows, and waits for the home tabs. */
    public void loginAsParent() {
        waitForFragment(com.velvivex.guardiancare.login.LoginFragment.class);
        login("parent@example.com", "secret1");
    }

    /** Starts the app and signs in as the seed's parent. */
    public void launchAndLoginAsParent() {
        launch();
        loginAsParent();
    }

    /** Clicks the home screen's tab of this index (TabsFragment.TAB_INDEX_...) and waits for its fragment. */
    public void openTab(int tabIndex, Class<? extends Fragment> tabFragment) {
        click(fragment(com.velvivex.guardiancare.home.TabsFragment.class).getTabIndicator(tabIndex));
        waitForFragment(tabFragment);
        settle();
    }

    /** The first visible text view under root whose whole text is this one, or null. */
    public static View findText(View root, String text) {
        return findText(root, text, true);
    }

    /** The first visible text view under root whose text contains this one, or null. */
    public static View findTextContaining(View root, String text) {
        return findText(root, text, false);
    }

    private static View findText(View v, String text, boolean wholeText) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            CharSequence shown = ((TextView) v).getText();
            if (wholeText ? text.contentEquals(shown) : shown.toString().contains(text)) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text, wholeText);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger drags down from the top of this view and lets go. */
    public static void pullDown(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        int[] ys = {10, 30, 50, 250, 250};
        for (int i = 0; i < 5; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * i, i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 4 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE, v.getWidth() / 2f, ys[i], 0));
        }
    }

    /** The first view of this type under root, hidden ones included, or null. */
    public static <T extends View> T firstViewOfType(Class<T> type, View root) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = firstViewOfType(type, g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the nearest view with a click listener around the visible text that is exactly this one, on the screen. */
    public void clickText(String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the nearest view with a click listener (a grid cell, a row, a title-bar button) around the visible text under root that is exactly this one. */
    public void clickText(View root, String text) {
        View v = findText(root, text);
        if (v == null) throw new AssertionError("no '" + text + "' on screen: " + texts());
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("'" + text + "' is not clickable");
        reachable(v);
        v.performClick();
        settle();
    }

    /** The view showing a text that contains this one, in the topmost shown dialog first, else on the screen. */
    public View viewWithTextContaining(String text) {
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? findTextContaining(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (v != null) return v;
        }
        View v = findTextContaining(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no text " + text + " on screen: " + texts());
        return v;
    }

    /** Clicks the nearest clickable view around the first visible text that contains this one (in a list: its row's item click). */
    public void clickTextContaining(String text) {
        View v = viewWithTextContaining(text);
        while (!v.isClickable() && v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            if (parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                reachable(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            v = parent;
        }
        reachable(v);
        v.performClick();
        settle();
    }

    /** Long-presses the nearest long-clickable view around the first visible text that contains this one (in a list: its row's item long click). */
    public void longClickTextContaining(String text) {
        View v = viewWithTextContaining(text);
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            if (parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                longClickItem(list, list.getPositionForView(v));
                return;
            }
            v = parent;
        }
        reachable(v);
        v.performLongClick();
        settle();
    }
}
