/*
 * Reuses VideoActivity but overrides showFragment to display EditVideoFragment, tagged with its
 * class name.
 */
package com.velvivex.itofoolibrary;

import android.os.Bundle;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.event.EditVideoFragment;
import com.velvivex.itofoolibrary.video.VideoActivity;

public class EditVideoActivity extends VideoActivity {

	@Override
	public void showFragment(Bundle extra) {
		ZFragment f = EditVideoFragment.newInstance(extra);
		String tag = EditVideoFragment.class.getName();
		showZFragment(f, tag);
	}
}
