/*
 * Wraps a survey event: its subtype, a key, and the questionnaire model that Questionnaire.create
 * builds for that subtype. Encoding runs in two layers. encodeProtocol writes only the server
 * fields, and encodeProtocolAndLocalData then adds the model's local-only keys into that same
 * questionnaire object. parseProtocolAndLocalData reads them back in the same order.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONException;
import org.json.JSONObject;

public class Survey extends BaseParse {
	public static final String SUB_TYPE_UNKNOWN = "";
	public static final String SUB_TYPE_ACTIVITY = "activity";
	public static final String SUB_TYPE_YESORNO = "yesorno";
	public static final String SUB_TYPE_CUSTOMIZED = "customized";
	
	public static final String CHOICE_TYPE_SINGLE = "single";
	public static final String CHOICE_TYPE_MULTIPLE = "multiple";
	
	public String subtype;
	public String key;
	public Questionnaire.QModel qModel;

	/**
	 * The empty subtype matches none of create's cases, so qModel starts as null here.
	 */
	public Survey() {
		this.subtype = SUB_TYPE_UNKNOWN;
		this.qModel = Questionnaire.create(SUB_TYPE_UNKNOWN, null);
	}

	/**
	 * An unrecognised type also leaves qModel null, which the encode and local-data methods check
	 * for.
	 */
	public Survey(String type) {
		if ( type == null ) type = SUB_TYPE_UNKNOWN;
		this.subtype = type;
		this.qModel = Questionnaire.create(type, null);
	}

	public static Survey parse(JSONObject object) {
		return (Survey) parse(Survey.class, object);
	}
	
	public static Survey decodeByString(String localData) {
		return (Survey) decodeByString(Survey.class, localData);
	}

	@Override
	public void parseProtocol(JSONObject object) {
		this.subtype = Network.parseStringValue(object, "subtype", SUB_TYPE_UNKNOWN);
		this.key = Network.parseStringValue(object, "key", "");
		this.qModel = Questionnaire.create(this.subtype, Network.parseJSONObjectValue(object, "questionnaire"));
	}

	@Override
	public JSONObject encodeProtocol() {
		JSONObject object = new JSONObject();

		try {
			object.put("subtype", this.subtype);
			object.put("key", this.key);
			// An empty questionnaire object is written even without a model, so the local-data
			// pass always finds one to add to.
			JSONObject q = new JSONObject();
			if ( this.qModel != null ) {
				this.qModel.encode(q);
			}
			object.put("questionnaire", q);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public JSONObject encodeProtocolAndLocalData() {
		JSONObject object = encodeProtocol();
		try {
			JSONObject questionnaire = object.optJSONObject("questionnaire");
			if ( this.qModel != null ) this.qModel.encodeToJSONObject(questionnaire);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public void parseProtocolAndLocalData(JSONObject value) {
		// This must run first: it rebuilds qModel, and the local-file pass then fills that new
		// model rather than an earlier one.
		parseProtocol(value);
		JSONObject questionnaire = value.optJSONObject("questionnaire");
		if ( this.qModel != null ) this.qModel.parseByJSONObject(questionnaire);
	}
}
