/*
 * Base for on-resume actions built with a Location, which is kept in a public field for the
 * subclass's doIt to read.
 */
package com.velvivex.itofoolibrary.schoolbus;

import android.location.Location;

import com.velvivex.itofoolibrary.common.BaseFragment;

public abstract class LocationOnResume implements BaseFragment.DoItOnResume {

	public Location _location;
	
	public LocationOnResume(Location location) {
		_location = location;
	}

}
