/*
 * Read access to a school-bus screen's keeper, direction, event key, vehicle, group and the
 * vehicle's children.
 */
package com.velvivex.itofoolibrary.schoolbus.fragment;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SBIArgument {

	public int getKeeperId();

	public int getDirection();

	public String getEventKey();

	public JSONObject getVehicle();

	public JSONObject getVehicleGroup();

	public JSONArray getVehicleChildren();

}
