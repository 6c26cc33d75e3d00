package com.velvivex.guardiancare.setting;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.home.TabsFragment;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the Settings-tab tests: sign in, open the Settings tab, tap list rows. */
abstract class SettingsJobsTestSupport {
    AppHarness app;

    @Before
    public void openSettingsTab() {
        app = AppHarness.current();
        app.launchAndLoginAsParent();
        app.openTab(TabsFragment.TAB_INDEX_SETTING, SettingFragment.class);
    }

    /** The top-most list on screen. */
    ListView list() {
        List<ListView> lists = new ArrayList<>();
        lists(app.activity.getWindow().getDecorView(), lists);
        if (lists.isEmpty()) throw new AssertionError("no list on screen: " + app.texts());
        return lists.get(lists.size() - 1);
    }

    /** The texts of every row of the top-most list (rows off screen included). */
    List<String> rows() {
        ListView list = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.addAll(texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    private List<String> rowsOrNone() {
        try { return rows(); } catch (AssertionError noListYet) { return new ArrayList<>(); }
    }

    /** Taps the row showing this text in the top-most list on screen (rows off screen included). */
    void row(String text) {
        app.waitFor("a row '" + text + "' in the list", () -> rowsOrNone().contains(text));
        // Answers still on their way (a child's row) may shift the rows: they land before the row is looked up.
        try { Thread.sleep(510); } catch (InterruptedException e) { throw new RuntimeException(e); }
        app.settle();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (texts(v).contains(text)) {
                app.clickItem(list, i);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no row '" + text + "' in the list; screen shows " + app.texts());
    }

    /** Long-presses the row showing this text in the top-most list. */
    void longRow(String text) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (texts(v).contains(text)) {
                app.longClickItem(list, i);
                return;
            }
        }
        throw new AssertionError("no row '" + text + "' in the list; screen shows " + app.texts());
    }

    /** Clicks the visible view showing exactly this text (a button, a menu entry, a label). */
    void tap(String text) {
        View v = find(app.activity.getWindow().getDecorView(), text);
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (v == null && d.isShowing()) v = find(d.getWindow().getDecorView(), text);
        }
        if (v == null) throw new AssertionError("no '" + text + "' on screen: " + app.texts());
        if (v.getParent() instanceof android.widget.AdapterView) { // an entry of a menu list
            android.widget.AdapterView<?> menu = (android.widget.AdapterView<?>) v.getParent();
            int at = menu.getPositionForView(v);
            app.clickItem(menu, at);
        } else {
            app.click(v);
        }
        app.settle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? v : null;
    }

    private static void lists(View v, List<ListView> out) {
        if (!v.isShown()) return;
        if (v instanceof ListView) out.add((ListView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Flips the switch of the row with this title in the top-most list. */
    void flip(String title) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View v = list.getAdapter().getView(i, null, list);
            if (texts(v).contains(title)) {
                android.widget.Switch s = v.findViewById(R.id.item_switch);
                if (s == null) throw new AssertionError("no switch in row " + title);
                s.toggle();
                app.settle();
                return;
            }
        }
        throw new AssertionError("no switch " + title);
    }

    /** Types into the text field of the dialog on screen. */
    void dialogText(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            TextView edit = d.isShowing() ? d.findViewById(R.id.text_edit) : null;
            if (edit != null) { edit.setText(text); return; }
        }
        throw new AssertionError("no text dialog on screen: " + app.texts());
    }
}
