/*
 * Callback that receives a chosen community as a JSON object.
 */
package com.velvivex.itofoolibrary;

import org.json.JSONObject;

public interface ISelectCommunity {
	void selectCommunity(JSONObject c);
}
