/*
 * Shows one map fragment in a themed action-bar activity, initialising the Maps SDK first and
 * passing the launching intent's "args" bundle to the fragment.
 */
package com.velvivex.guardiancare;

import android.os.Bundle;

import com.google.android.gms.maps.MapsInitializer;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;

public class MapActivity extends ActionBarBaseActivity {

    private static final String TAG_FRAG_MAP = "MapFragment";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setTheme(R.style.RunningActivity);
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_main);
        
        MapsInitializer.initialize(this);
        
        // On recreation the fragment manager restores the existing map fragment, so adding one
        // again would duplicate it.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getBundleExtra("args");
            showFragment(args);
        }
    }

    public void showFragment(Bundle args) {
        MapFragment fragment = MapFragment.newInstance(args);
        showZFragment(fragment, TAG_FRAG_MAP);
    }

}
