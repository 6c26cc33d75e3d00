/*
 * Contract for models that write into a caller-supplied JSONObject: parse and encode handle
 * protocol fields, and parseByJSONObject and encodeToJSONObject handle the extra local ones.
 */
package com.velvivex.itofoo.eventparse;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel
{
	public abstract void parse(JSONObject obj);

	public abstract void encode(JSONObject jsonObject) throws JSONException;

	public abstract void parseByJSONObject(JSONObject obj);

	public abstract void encodeToJSONObject(JSONObject jsonObject) throws JSONException;
}
