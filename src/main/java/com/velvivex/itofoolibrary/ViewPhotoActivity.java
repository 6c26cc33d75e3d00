/*
 * Shows a ViewPhotoFragment in a gallery-themed activity, passing it the bundle the caller put in
 * the "args" intent extra.
 */
package com.velvivex.itofoolibrary;

import android.os.Bundle;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.event.ViewPhotoFragment;

public class ViewPhotoActivity extends ActionBarBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views created there.
        super.setTheme(R.style.GalleryActivity);
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would make a duplicate.
        if (savedInstanceState == null) {
            // show actual fragment!
            showFragment(getIntent().getBundleExtra("args"));
        }
    }
    public void showFragment(Bundle args) {
        // The fragment is tagged with its class name.
        showZFragment(ViewPhotoFragment.newInstance(args), ViewPhotoFragment.class.getName());
    }
}
