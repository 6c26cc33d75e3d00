package com.velvivex.guardiancare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): starts the stand-in server on 127.0.0.1
 * and points the app at it (AppRunner), starts the app from its manifest under Robolectric
 * (GCMApplication, then the launcher MainActivity), prints the texts on the screen and saves a picture
 * of it as target/screen.png. With -Dstart.user=NAME -Dstart.password=PASSWORD it signs in first and
 * shows the home screen. Kept out of the plain test run by pom.xml.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness app = AppHarness.current();
        System.out.println("== Stand-in server: " + app.server.getBaseUrl());
        Activity activity = app.launch();
        String user = System.getProperty("start.user");
        // Sign-in happens only when start.user is set. A missing password is typed as an empty
        // string.
        if (user != null) {
            app.type(R.id.username, user);
            app.type(R.id.password, System.getProperty("start.password", ""));
            app.click(R.id.login);
            app.waitForFragment(com.velvivex.guardiancare.home.TabsFragment.class);
        }
        app.settle();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== Screen texts ==\n" + texts);
        // A decor view that has not been laid out reports size 0, and createBitmap rejects zero
        // dimensions, so 1080x1920 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen picture: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty field is printed as its hint in brackets, so unfilled inputs still show
            // what they ask for.
            if (text != null && text.length() > 0) out.append(text).append('\n');
            else if (hint != null && hint.length() > 0) out.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in order, so texts come out depth first, top to bottom as laid
            // out.
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
