/*
 * One country or region entry from the country code query. parse fills it from the reply's JSON,
 * and each field falls back to null through Network.parseStringValue when its key is missing.
 */
package com.velvivex.itofoolibrary.data;

import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONObject;

public class CountryCode {
	
	public String countrycode;
	public String countrycodedesc;
	
	public String regioncode;
	public String regioncodedesc;
	
	public static CountryCode parse(JSONObject json){
		CountryCode code = new CountryCode();
		
		code.countrycode = Network.parseStringValue(json, "countrycode", null);
		code.countrycodedesc = Network.parseStringValue(json, "countrycodedesc", null);
		
		code.regioncode = Network.parseStringValue(json, "regioncode", null);
		code.regioncodedesc = Network.parseStringValue(json, "regioncodedesc", null);
		return code;
	}
}
