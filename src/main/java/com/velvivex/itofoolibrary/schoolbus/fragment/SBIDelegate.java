/*
 * Adds closed-group, alert-shown and self-owner flags to SBIArgument.
 */
package com.velvivex.itofoolibrary.schoolbus.fragment;

public interface SBIDelegate extends SBIArgument {

	public boolean isGroupVehicleClosed();
	
	public boolean isAlreadyShowClosedAlert();
	
	public boolean isSelfOwner();

}
