/*
 * Extends the library's Accident2 screen only to reset its UI after the parent has created the
 * view.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.View;

public class Accident2Fragment extends com.velvivex.itofoolibrary.event.Accident2Fragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resetUI();
    }
}
