package com.velvivex.guardiancare.diary;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivex.guardiancare.AppHarness;
import com.velvivex.guardiancare.AppRunner;
import com.velvivex.guardiancare.EditDiaryActivity;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.ViewDiaryActivity;
import com.velvivex.guardiancare.toolbox.ToolboxSteps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** E4-E7: the diary from the Toolbox tab. */
@RunWith(AppRunner.class)
public class DiaryJobsTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.current();
        app.launch();
    }

    private void openDiary() {
        ToolboxSteps.openToolbox(app);
        ToolboxSteps.tapText(app, "Diary");
        app.waitForFragment(DiaryFragment.class);
        app.settle();
    }

    /** Taps the floating "+" handle (a click is a touch without a move). */
    private void tapFloatHandle() {
        View handle = app.view(R.id.menuHandle);
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Writes a diary through the editor the "+" handle opens; it is then in the diary list. */
    private void writeDiary(String content) {
        tapFloatHandle();
        Intent started = Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(EditDiaryActivity.class.getName(), started.getComponent().getClassName());
        EditDiaryActivity edit = Robolectric.buildActivity(EditDiaryActivity.class, started).setup().get();
        app.settle();
        ((EditText) edit.findViewById(R.id.extractEditText)).setText(content);
        app.settle();
        edit.getTextButton().performClick();
        app.waitFor("the editor to close", edit::isFinishing);
        app.waitFor("the new diary in the list", () -> app.showsText(content));
    }

    @Test
    public void writingADiaryListsItInTheDiary() {
        openDiary();
        writeDiary("Amy drew a cat");
    }

    @Test
    public void tappingADiaryOpensItForReading() {
        openDiary();
        writeDiary("Ben sang a song");
        ToolboxSteps.tapText(app, "Ben sang a song");
        Intent started = Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(ViewDiaryActivity.class.getName(), started.getComponent().getClassName());
        ViewDiaryActivity view = Robolectric.buildActivity(ViewDiaryActivity.class, started).setup().get();
        app.settle();
        app.waitFor("the diary's text", () -> texts(view.getWindow().getDecorView()).contains("Ben sang a song"));
    }

    @Test
    public void photoWallOpensFromTheDiaryList() {
        openDiary();
        app.click(R.id.picture);
        app.waitForFragment(com.velvivex.guardiancare.picture.PhotoWallFragment.class);
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
