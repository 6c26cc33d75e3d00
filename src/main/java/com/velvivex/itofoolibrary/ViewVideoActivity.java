/*
 * Fills VideoActivity's showFragment hook with a VideoViewFragment built from the given bundle and
 * tagged with its class name.
 */
package com.velvivex.itofoolibrary;

import android.os.Bundle;

import com.velvivex.itofoolibrary.video.VideoActivity;
import com.velvivex.itofoolibrary.video.VideoViewFragment;

public class ViewVideoActivity extends VideoActivity {
    @Override
    public void showFragment(Bundle args) {
        showZFragment(VideoViewFragment.newInstance(args), VideoViewFragment.class.getName());
    }
}
