/*
 * Holds one photo reference under a configurable JSON key, plus two local-only values: a new local
 * file and a deleted photo. parse and encode touch only that key, while parseByJSONObject and
 * encodeToJSONObject handle two keys derived from it. This lets the server payload and the locally
 * stored copy be written separately into the same object.
 */
package com.velvivex.itofoo.eventparse;

import android.text.TextUtils;

import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class SinglePhotoModel extends BaseModel {
	/**
	 * Both local keys are derived from keyTarget; for photo they are photo_local_file and
	 * photo_deleted_photo, so two models in one object need different keys.
	 */
	public SinglePhotoModel(String keyTarget) {
		this.keyTarget = keyTarget;
		this.targetPhoto = null;
		this.keyTargetLocalFile = keyTarget+"_local_file";
		this.targetLocalFile = null;
		this.keyTargetDeletedFile = keyTarget+"_deleted_photo";
		this.targetDeletedPhoto = null;
	}

	private final String keyTarget;
	public String targetPhoto;
	private final String keyTargetLocalFile;
	public String targetLocalFile;
	private final String keyTargetDeletedFile;
	public String targetDeletedPhoto;
	
	public String getKeyTarget() {
		return keyTarget;
	}
	
	@Override
	public void parse(JSONObject object) {
		targetPhoto = Network.parseStringValue(object, keyTarget, null);
	}

	@Override
	public void encode(JSONObject object) throws JSONException {
		object.put(keyTarget, targetPhoto);
	}

	@Override
	public void encodeToJSONObject(JSONObject object) throws JSONException {
		object.put(keyTargetLocalFile, targetLocalFile);
		object.put(keyTargetDeletedFile, targetDeletedPhoto);
	}

	@Override
	public void parseByJSONObject(JSONObject object) {
		targetLocalFile = Network.parseStringValue(object, keyTargetLocalFile, null);
		targetDeletedPhoto = Network.parseStringValue(object, keyTargetDeletedFile, null);
	}

	public boolean hasPhoto() {
		return !TextUtils.isEmpty(targetPhoto) || !TextUtils.isEmpty(targetLocalFile);
	}

	public boolean hasChangedPhoto() {
		return !TextUtils.isEmpty(targetDeletedPhoto) || !TextUtils.isEmpty(targetLocalFile);
	}

	/**
	 * A pending local file or deletion counts as a change outright. Otherwise the stored photo is
	 * compared with the event's value, and optString gives an empty string when the key is
	 * missing.
	 */
	public boolean checkChangedWithEvent(JSONObject event) {
		boolean result = false;
		if ( hasChangedPhoto() ) {
			result = true;
		} else {
			String eventPhoto = event.optString(keyTarget);
			result = !TextUtility.isTextTheSame(targetPhoto, eventPhoto);
		}
		return result;
	}
	
	/**
	 * Unlike hasPhoto, this checks only for null, so an empty string still counts as set.
	 */
	public boolean isEmpty() {
		return targetPhoto == null && targetLocalFile == null && targetDeletedPhoto == null;
	}

	public void reset() {
		targetPhoto = null;
		targetLocalFile = null;
		targetDeletedPhoto = null;
	}
}
