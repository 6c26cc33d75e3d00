/*
 * Holds one event record (its type, times, JSON payload, author fields and pending local files)
 * and turns it into a multipart commit form. Data comes in through updateData from a server object
 * or through the Parcel constructor, and goes out through toJSONObject, writeToParcel or
 * generateCommitFormData. generateCommitFormData fills the request parameters, then picks a
 * per-type builder by _type. Most builders copy the event JSON, write a placeholder where a local
 * file belongs, and register an upload stream keyed by that placeholder's JSONPath in both the
 * form data and _mapFormInputStreamObject. onFormResponse then reads the server's value at each
 * registered path and hands it to the matching stream, so it must run after generateCommitFormData
 * on the same instance.
 */
package com.velvivex.itofoolibrary.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoo.eventparse.Medicine;
import com.velvivex.itofoo.eventparse.MedicineAuth;
import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoo.eventparse.Questionnaire;
import com.velvivex.itofoo.eventparse.SignatureModel;
import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoo.eventparse.Survey;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.ParcelableUtility;
import com.velvivex.itofoolibrary.util.StorageUtility;
import com.velvivex.itofoolibrary.video.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Parcelable and Cloneable support carry the record between components, and clone gives a copy
 * whose calendars, JSON payloads and deleted-photo list can be edited without touching the
 * original.
 */
public class EventInformation implements Parcelable, Cloneable{
	
	/**
	 * The result of generateCommitFormData: plain request fields in parameters, and the upload
	 * parts in attachments.
	 */
	public static class CommitFormData {
		/**
		 * Holds babyid, type, time, optional key, checkpermission, eventid, shared and charge,
		 * plus the built event object under "event".
		 */
		public JSONObject parameters;
		/**
		 * Keyed by the JSONPath of the placeholder each file replaces, with
		 * Network.FormInputStreamObject values. The user-defined builder is the exception: it
		 * copies the raw _attachments values under their own keys.
		 */
		public Map<String, Object> attachments;
		
		public CommitFormData() {
			parameters = new JSONObject();
			attachments = new HashMap<String, Object>();
		}
	}

	/**
	 * Integer-backed state. The integer is what writeToParcel and toJSONObject store.
	 */
	public enum EventState{
		Normal(0), Local(1), Posting(2);
		
		private int _state;
		
		private EventState(int state) {
			_state = state;
		}
		
		public int intValue() {
			return _state;
		}
		
		/**
		 * Reverse of intValue for 0, 1 and 2. Any other number yields null.
		 */
		public static EventState valueOf(int state) {
			switch (state) {
			case 0:
				return Normal;
			case 1:
				return Local;
			case 2:
				return Posting;
			}
			return null;
		}
	}
	
	/**
	 * When positive, generateCommitFormData also sends eventid and shared. Zero sends neither.
	 */
	public int _eventId;
	public int _type;
	public GregorianCalendar _time;
	public GregorianCalendar _modifyTime;
	public GregorianCalendar _createTime;
	/**
	 * Per-type payload. The form builders read it by key, and onFormResponse replaces it with the
	 * server's returned event.
	 */
	public JSONObject _event;
	public EventState _state;
	/**
	 * Local files awaiting upload. They are keyed either as filename0, filename1, … (see
	 * setAttachments) or by fixed names such as photo, video, file, guardianphoto,
	 * guardiansignature and signaturephoto, depending on the event type.
	 */
	public JSONObject _attachments;
	/**
	 * Photo values that the photo builder drops from the outgoing photo array, matched
	 * case-insensitively.
	 */
	public ArrayList<String> _deletedphotos;
	public int _userId;
	public String _username;
    public String _userlogo;
	public String _userreleation;
	public int _communityId;
	public boolean _shared;
	public int _tag;
	public JSONObject _charge;
	public String _uuid;
	public JSONObject _obj;
	public JSONObject _baby;
	
	/**
	 * Carried through the Parcel but not set by updateData.
	 */
	public int _errorCode;
	
	/**
	 * Built fresh by generateCommitFormData and filled by the per-type builders. onFormResponse
	 * consumes it and sets it back to null.
	 */
	public Map<String, Network.FormInputStreamObject> _mapFormInputStreamObject;
	
	/**
	 * Starts in the Normal state with zero ids and null references. Fields not listed here (_uuid,
	 * _obj and the stream map) keep Java's default null.
	 */
	public EventInformation() {
		_eventId = 0;
		_type = 0;
		_time = null;
		_modifyTime = null;
		_createTime = null;
		_event = null;
		_state = EventState.Normal;
		_attachments = null;
		_deletedphotos = null;
		_userId = 0;
		_username = null;
        _userlogo = null;
		_userreleation = null;
		_communityId = 0;
		_shared = false;
		_tag = 0;
		_charge = null;
		_uuid = null;
		_obj = null;
		_baby = null;
		_errorCode = 0;
	}
	
	/**
	 * The write order must match the Parcel constructor field for field, since a Parcel has no
	 * keys. _uuid, _obj and the stream map are not written, so a restored copy has them null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(_eventId);
		dest.writeInt(_type);
		ParcelableUtility.writeGregorianCalendar(dest, _time);
		ParcelableUtility.writeGregorianCalendar(dest, _modifyTime);
		ParcelableUtility.writeGregorianCalendar(dest, _createTime);
		ParcelableUtility.writeJSONObject(dest, _event);
        ParcelableUtility.writeJSONObject(dest, _baby);
		// Dereferences _state, so it must be non-null here.
		dest.writeInt(_state.intValue());
		ParcelableUtility.writeJSONObject(dest, _attachments);
		ParcelableUtility.writeArrayListString(dest, _deletedphotos);
		dest.writeInt(_userId);
		dest.writeString(_username);
        dest.writeString(_userlogo);
		dest.writeString(_userreleation);
		dest.writeInt(_communityId);
		ParcelableUtility.writeBoolean(dest, _shared);
		dest.writeInt(_tag);
		ParcelableUtility.writeJSONObject(dest, _charge);
		dest.writeInt(_errorCode);
	}
	
	@Override
	public int describeContents() {
		
		return 0;
	}
	
	/**
	 * Platform hook that rebuilds instances through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<EventInformation> CREATOR = new Parcelable.Creator<EventInformation>() {
		public EventInformation createFromParcel(Parcel in) {
			return new EventInformation(in);
		}

		public EventInformation[] newArray(int size) {
			return new EventInformation[size];
		}
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel wrote them. _baby comes right after _event
	 * in both methods.
	 */
	protected EventInformation(Parcel in) {

		_eventId = in.readInt();
		_type = in.readInt();
		_time = ParcelableUtility.readGregorianCalendar(in);
		_modifyTime = ParcelableUtility.readGregorianCalendar(in);
		_createTime = ParcelableUtility.readGregorianCalendar(in);
		_event = ParcelableUtility.readJSONObject(in);
        _baby = ParcelableUtility.readJSONObject(in);
		// An unknown stored code becomes a null state.
		_state = EventState.valueOf(in.readInt());
		_attachments = ParcelableUtility.readJSONObject(in);
		_deletedphotos = ParcelableUtility.readArrayListString(in);
		_userId = in.readInt();
		_username = in.readString();
		_userlogo = in.readString();
		_userreleation = in.readString();
		_communityId = in.readInt();
		_shared = ParcelableUtility.readBoolean(in);
		_tag = in.readInt();
		_charge = ParcelableUtility.readJSONObject(in);
		_errorCode = in.readInt();
	}

    /**
     * Starts from a field-for-field copy, then replaces the mutable members so that edits on the
     * clone stay local.
     */
    public Object clone() {
        try 
        {
        	// Object.clone copies every field by reference, including _uuid, _obj and the stream
        	// map, which are not replaced below.
        	EventInformation ei = (EventInformation)super.clone();
        	ei._eventId = _eventId;
        	ei._type = _type;
        	if (_time != null) {
        		ei._time = (GregorianCalendar)_time.clone();
        	}
        	if (_modifyTime != null) {
        		ei._modifyTime = (GregorianCalendar)_modifyTime.clone();
        	}
        	if (_createTime != null) {
        		ei._createTime = (GregorianCalendar)_createTime.clone();
        	}
        	if (_event != null) {
        		// Re-parses the payload from its encoded text, so the clone gets its own
        		// JSONObject rather than sharing the reference.
        		ei._event = Network.parseJSONObject(Network.encodeJSONObject(_event));
        	}
            if (_baby != null) {
                ei._baby = Network.parseJSONObject(Network.encodeJSONObject(_baby));
            }
        	ei._state = _state;
        	if (_attachments != null) {
        		ei._attachments =  Network.parseJSONObject(Network.encodeJSONObject(_attachments));
        	}
        	if (_deletedphotos != null) {
        		ei._deletedphotos = new ArrayList<String>(_deletedphotos);
        	}
        	ei._userId = _userId;
        	ei._username = _username;
            ei._userlogo = _userlogo;
        	ei._userreleation = _userreleation;
        	ei._communityId = _communityId;
        	ei._shared = _shared;
        	ei._tag = _tag;
        	// _charge is assigned by reference, so the clone and the original share that
        	// JSONObject.
        	ei._charge = _charge;
            return ei;
        }
        catch (CloneNotSupportedException e) 
        {
            // This should never happen
            throw new AssertionError(e);
        }
    }
	
	/**
	 * Refreshes fields from a server event object, using a default when a key is absent. _eventId,
	 * _state, _attachments, _deletedphotos and _errorCode are left unchanged.
	 */
	public void updateData(JSONObject eventObj) {
		
		_type = Network.parseIntValue(eventObj, "type", 0);
		_time = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(eventObj, "time"));
		_modifyTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(eventObj, "modifytime"));
		_createTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(eventObj, "createtime"));
		_event = Network.parseJSONObjectValue(eventObj, "event");
		_baby = Network.parseJSONObjectValue(eventObj, "baby");
		_userId = Network.parseIntValue(eventObj, "userid", 0);
		_username = Network.parseStringValue(eventObj, "username", null);
        _userlogo = Network.parseStringValue(eventObj, "userlogo", null);
		_userreleation = Network.parseStringValue(eventObj, "userreleation", null);
		_communityId = Network.parseIntValue(eventObj, "communityid", 0);
		_shared = Network.parseBooleanExValue(eventObj, "shared", false);
		_tag = Network.parseIntValue(eventObj, "tag", 0);
		_charge = Network.parseJSONObjectValue(eventObj, "charge");
	}

    /**
     * False when there is no baby object or it lacks a graduated flag.
     */
    public boolean isBabyGraduated() {
        boolean graduated = false;
        if (_baby != null) {
            graduated = Network.parseBooleanExValue(_baby, "graduated", false);
        }
        return graduated;
    }
	
	/**
	 * Builds the object form of the record. _eventId, the attachments, the deleted photos and the
	 * stream map are not included.
	 */
	public JSONObject toJSONObject() throws JSONException {
		
		JSONObject eventObj = new JSONObject();
		eventObj.put("type", _type);
		if (_time != null) {
			eventObj.put("time", BabyEvent.createJSONObject(_time));
		}
		if (_modifyTime != null) {
			eventObj.put("modifytime", BabyEvent.createJSONObject(_modifyTime));
		}
		if (_createTime != null) {
			eventObj.put("createtime", BabyEvent.createJSONObject(_createTime));
		}
		// With org.json, putting a null value removes the key, so null payloads, names and charge
		// are simply absent from the result.
		eventObj.put("event", _event);
		eventObj.put("baby", _baby);
		eventObj.put("state", _state.intValue());
		eventObj.put("userid", _userId);
		eventObj.put("username", _username);
        eventObj.put("userlogo", _userlogo);
		eventObj.put("userreleation", _userreleation);
		eventObj.put("communityid", _communityId);
		eventObj.put("shared", _shared);
		eventObj.put("tag", _tag);
		eventObj.put("charge", _charge);
		return eventObj;
	}
	
	/**
	 * Drops the time of day: the result is midnight of _time's date in the default time zone.
	 * _time must be non-null.
	 */
	public GregorianCalendar getEventDate() {
		
		int year = _time.get(Calendar.YEAR);
		int month = _time.get(Calendar.MONTH);
		int day = _time.get(Calendar.DAY_OF_MONTH);
	
		return new GregorianCalendar(year, month, day);
	}
	
	/**
	 * Reads only the numbered filename keys, in index order, and returns null when there are no
	 * attachments at all.
	 */
	public ArrayList<String> getAttachments() {
		
		if (_attachments == null) {
			return null;
		}
		
		int count = _attachments.length();
		ArrayList<String> attachments = new ArrayList<String>();
		
		// The loop runs as many times as there are keys. With {filename0:a, filename2:c} the count
		// is 2, so filename0 and filename1 are looked up and the result is [a].
		for (int i=0; i<count; i++) {
			String attachment = String.format("filename%d", i);
			attachment = Network.parseStringValue(_attachments, attachment, null);
			if (attachment != null) {
				attachments.add(attachment);
			}
		}		
		return attachments;		
	}
	
	/**
	 * Inverse of getAttachments. Index i becomes key filenameI, and a null or empty list clears
	 * _attachments to null.
	 */
	public void setAttachments(ArrayList<String> attachments) {
		
		if (attachments == null || attachments.isEmpty()) {
			_attachments = null;
			return;
		}
		
		_attachments = new JSONObject();
		for (int i=0; i<attachments.size(); i++) {
			String key = String.format("filename%d", i);
			String value = attachments.get(i);
			try {
				_attachments.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Joins the entries with ";" between them, so ["a","b"] gives "a;b". An empty list gives null,
	 * and a null list would throw.
	 */
	private static String generateDeletePhotoString(ArrayList<String> photos) {
		
		String delPhotoString = null;
		if (!photos.isEmpty()) {
			delPhotoString = new String();
			for (int i=0; i<photos.size(); i++) {
				String photo = photos.get(i);
				delPhotoString = delPhotoString.concat(photo);
				if (i < photos.size() - 1) {
					delPhotoString = delPhotoString.concat(";");
				}
			}
		}
		return delPhotoString;
	}

	/**
	 * Parses the medicine authorization from _event and returns its signature's local path, which
	 * may be null or empty.
	 */
	public String getMedicineAuthSignatureLocalFile() {
		MedicineAuth medicineAuth = MedicineAuth.parseByJSONObject(_event);
		return medicineAuth.signatureModel.targetLocalFile;
	}

	/**
	 * Collects the teacher signature files from every instruction of every explain entry, then the
	 * main signature file, skipping empty paths. It returns an empty list when there are none.
	 */
	public ArrayList<String> getMedicineAuthV2SignatureLocalFile() {
		ArrayList<String> localFiles = new ArrayList<>();
		MedicineAuthV2 medicineAuthV2 = MedicineAuthV2.parseByJSONObject(_event);
		for (MedicineV2 medicineV2 : medicineAuthV2.explain) {
			if (medicineV2.instruction == null || medicineV2.instruction.isEmpty()) {
				continue;
			}
			for (MedicineV2.Instruction instr : medicineV2.instruction) {
				if (!TextUtils.isEmpty(instr.teacherSign.targetLocalFile)) {
					localFiles.add(instr.teacherSign.targetLocalFile);
				}
			}
		}
		if (!TextUtils.isEmpty(medicineAuthV2.signatureModel.targetLocalFile)) {
			localFiles.add(medicineAuthV2.signatureModel.targetLocalFile);
		}
		return localFiles;
	}

	/**
	 * Deletes the local signature file named by a freshly parsed model of _event, then clears that
	 * path on the model.
	 */
	public void formMedicineAuthResponseSpecialError() {
		MedicineAuth medicineAuth = MedicineAuth.parseByJSONObject(_event);
		if(!TextUtils.isEmpty(medicineAuth.signatureModel.targetLocalFile)) {
			new File(medicineAuth.signatureModel.targetLocalFile).delete();
			medicineAuth.signatureModel.targetLocalFile = null;
		}
	}

	/**
	 * V2 form of the cleanup above. It deletes every non-empty teacher signature file and then the
	 * main signature file.
	 */
	public void formMedicineAuthV2ResponseSpecialError() {
		MedicineAuthV2 medicineAuthV2 = MedicineAuthV2.parseByJSONObject(_event);
		for (MedicineV2 medicineV2 : medicineAuthV2.explain) {
			if (medicineV2.instruction == null || medicineV2.instruction.isEmpty()) {
				continue;
			}
			for (MedicineV2.Instruction instr : medicineV2.instruction) {
				if (!TextUtils.isEmpty(instr.teacherSign.targetLocalFile)) {
					new File(instr.teacherSign.targetLocalFile).delete();
					instr.teacherSign.targetLocalFile = null;
				}
			}
		}
		if(!TextUtils.isEmpty(medicineAuthV2.signatureModel.targetLocalFile)) {
			new File(medicineAuthV2.signatureModel.targetLocalFile).delete();
			medicineAuthV2.signatureModel.targetLocalFile = null;
		}
	}
	
	/**
	 * Returns at most one path. signaturephoto takes precedence, and guardiansignature is used
	 * only when signaturephoto is absent.
	 */
	public ArrayList<String> getPickupKidsAuthSignatureLocalFile() {
		ArrayList<String> localFiles = new ArrayList<String>();
		if(_attachments != null) {
			if(_attachments.has("signaturephoto")) {
				localFiles.add(_attachments.optString("signaturephoto"));
			} else {
				if(_attachments.has("guardiansignature")) {
					localFiles.add(_attachments.optString("guardiansignature"));
				}
			}
		}
		return localFiles;
	}
	
	/**
	 * Fills a fresh signature model from _event through both parse calls before reading its local
	 * path.
	 */
	public String getDrugSignatureLocalFile() {
		SignatureModel signatureModel = new SignatureModel();
		signatureModel.parse(_event);
		signatureModel.parseByJSONObject(_event);
		return signatureModel.targetLocalFile;
	}
	
	/**
	 * Picks the signature-file getter by event type. For the single-file types the one entry may
	 * be null, and other types return null.
	 */
	public ArrayList<String> getCommitFormFiles() {	
		if (_type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION.getEvent()) {
			ArrayList<String> localFiles = new ArrayList<String>();
			localFiles.add(getMedicineAuthSignatureLocalFile());
			return localFiles;
		} else if (_type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()) {
			return getMedicineAuthV2SignatureLocalFile();
		} else if(_type == ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION.getEvent()) {
			return getPickupKidsAuthSignatureLocalFile();
		} else if(_type == ItofooProtocol.BabyEvent.DRUG.getEvent()) {
			ArrayList<String> localFiles = new ArrayList<String>();
			localFiles.add(getDrugSignatureLocalFile());
			return localFiles;
		}
		return null;
	}
	
	/**
	 * Must be called before onFormResponse, because it creates the stream map that the builders
	 * fill and the response handler reads. _event and _time must be set.
	 */
	public CommitFormData generateCommitFormData(int babyId) {
		
		// A new map per call drops streams from any earlier commit attempt.
		_mapFormInputStreamObject = new HashMap<String, Network.FormInputStreamObject>();
		
		CommitFormData formData = new CommitFormData();
		try {
			formData.parameters.put("babyid", babyId);
			formData.parameters.put("type", _type);
			formData.parameters.put("time", BabyEvent.createJSONObject(_time));
            // key and checkpermission are copied from the payload only when the running
            // application is not the guardian-care variant.
            if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                if (_event.has("key")) {
                    formData.parameters.put("key", _event.get("key"));
                }
                if (_event.has("checkpermission")) {
                    formData.parameters.put("checkpermission", _event.get("checkpermission"));
                }
            }
			// New records have id 0, so eventid and shared are sent only for an existing server
			// id.
			if (_eventId > 0) {
				formData.parameters.put("eventid", _eventId);
				formData.parameters.put("shared", _shared);
			}
			formData.parameters.put("tag", _tag);
			if (_charge != null) {
				formData.parameters.put("charge", _charge);
			}

			// Each builder returns the event object to send. Several of them also put it under
			// "event" themselves, and the same object is put again below.
			JSONObject formObj = null;
			if (_type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
				formObj = generateFormDataFromPhoto(formData);
			} else if (_type == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
				formObj = generateFormDataFromVideo(formData);
			} else if (_type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION.getEvent()) {
				formObj = generateFormDataFromMedicine(formData);
			} else if (_type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()) {
				formObj = generateFormDataFromMedicineV2(formData);
			} else if (_type == ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION.getEvent()) {
				formObj = generateFormDataFromPickupKids(formData);
			} else if (_type == ItofooProtocol.BabyEvent.DRUG.getEvent()) {
				formObj = generateFormDataFromDrug(formData);
			} else if (_type == ItofooProtocol.BabyEvent.ACTIVITY.getEvent()) {
				formObj = generateFormDataFromActivity(formData);
			} else if (_type == ItofooProtocol.BabyEvent.COURSE.getEvent() ||
					_type == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent()) {
				formObj = generateFormDataFromCourseLearning(formData);
			} else if (_type == ItofooProtocol.BabyEvent.BROADCAST.getEvent() ||
							_type == ItofooProtocol.BabyEvent.ACCIDENT.getEvent() ||
							_type == ItofooProtocol.BabyEvent.NEWFOUND.getEvent() ||
							_type == ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION.getEvent() ||
							_type == ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT.getEvent() ||
							_type == ItofooProtocol.BabyEvent.REMARK.getEvent()) {
				formObj = generateFormDataFromBroadcast(formData);
			} else if (_type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()) {
				formObj = generateFormDataFromQuestionnaire(formData);
			} else if (_type == ItofooProtocol.BabyEvent.REPORT.getEvent()) {
				formObj = generateFormDataFromReport(formData);
			} else if (_type == ItofooProtocol.BabyEvent.USERDEFINE.getEvent()) {
				formObj = generateFormDataFromUserDefine(formData);
			} else if (_type == ItofooProtocol.BabyEvent.VEHICLE.getEvent()) {
				formObj = generateFormDataFromVehicle(formData);
			} else if (_type == ItofooProtocol.BabyEvent.CHARGE.getEvent()) {
				formObj = generateFormDataFromCharge(formData);
			} else {
				formObj = generateFormDataFromNormal(formData);
			}

			// A null result leaves the "event" parameter as whatever the builder stored, if
			// anything.
			if (formObj != null) {
				formData.parameters.put("event", formObj);
			}

			return formData;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return formData;
	}
	
	/**
	 * Call only after a successful commit of the form built by generateCommitFormData. Responses
	 * without an "event" key leave the record unchanged.
	 */
	public void onFormResponse(JSONObject obj) {
		
		// Copy each uploaded local file to the cache location of the URL the server returned for its JSON path.
		if (obj.has("event")) {
			// The returned event becomes the new payload, and the pending attachments and
			// deletions are cleared so a later commit does not resend them.
			_event = obj.optJSONObject("event");
			_deletedphotos = null;
			_attachments = null;
			if (_mapFormInputStreamObject != null) {
				for (String jsonPath : _mapFormInputStreamObject.keySet()) {
					Object object;
					try {
						// Parses the whole response and evaluates the stored path, for example
						// "$.event.photo[2]". A path the response lacks yields null, and that
						// stream is skipped.
						object = JsonPath.parse(obj.toString()).read(jsonPath);
					} catch (PathNotFoundException e) {
						object = null;
					}
					String value = (String) object;
					Network.FormInputStreamObject inputStream = _mapFormInputStreamObject.get(jsonPath);
					if (inputStream == null || TextUtils.isEmpty(value)) {
						continue;
					}
					// Hands the formatted URL to the stream. The signature-style streams also
					// delete their local source file inside copyTo.
					inputStream.copyTo(BabyUtility.formatPhotoUrl(value));
				}
				// Clearing the map makes a second call a no-op for file copying.
				_mapFormInputStreamObject = null;
			}
		}
	}
	
	/**
	 * Builds a photo event: keeps the existing photos not listed in _deletedphotos, then appends
	 * one placeholder per numbered attachment.
	 */
	private JSONObject generateFormDataFromPhoto(CommitFormData formData) {
		
		JSONObject formObj = new JSONObject();
		try {
			
			formObj.put("type", _type);
			// opt returns null for a missing content value, which put then treats as removal.
			Object content = _event.opt("content");
			formObj.put("content", content);
			
			JSONArray arrayPhotos = new JSONArray();
			formObj.put("photo", arrayPhotos);
			JSONArray photos = Network.parseJSONArrayValue(_event, "photo");
			if (photos != null) {
				for (int i=0; i<photos.length(); i++) {
					
					String photo = photos.getString(i);			
					boolean deleted = false;
					
					// Linear scan. A photo is dropped when any deleted entry equals it, ignoring
					// case.
					if (_deletedphotos != null) {				
						for (String deletedPhoto : _deletedphotos) {
							if (deletedPhoto.equalsIgnoreCase(photo)) {
								deleted = true;
								break;
							}
						}
					}
					
					if (!deleted) {
						arrayPhotos.put(photo);
					}
				}
			}
			
			// Attachment paths are appended after the kept photos, so their indexes follow the
			// filtered array, not the original one.
			ArrayList<String> attachments = getAttachments();
			if (attachments != null && attachments.size() > 0) {		
				for (int i=0; i<attachments.size(); i++) {					
					// Example: 3 stored photos with 1 deleted leave 2 kept, so the first
					// attachment gets "$.event.photo[2]" and placeholder filename0, and the next
					// gets photo[3] and filename1.
					final String jsonPath = String.format("$.event.photo[%d]", arrayPhotos.length());
					final String name = String.format("filename%d", i);
					arrayPhotos.put(name);
					// The part name is the JSONPath itself, which lets the server tie the uploaded
					// file to its placeholder. The file name is filenameN.jpg.
					Network.FormInputStreamObject inputStream = new Network.FormPhotoObject(attachments.get(i)){

						@Override
						public String getName() {
							
							return jsonPath;
						}
						
						@Override
						public String getFileName() {
							
							return name + ".jpg";
						}
						
						@Override
						public String getMimeType() {
							
							return Mime.MIME_IMAGE_JPEG.getMimeType();
						}
						
					};					
					formData.attachments.put(jsonPath, inputStream);
					_mapFormInputStreamObject.put(jsonPath, inputStream);
				}
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
				
		return formObj;
	}
	
	/**
	 * Builds a video event from the copied content, duration, photo, video and key values.
	 */
	private JSONObject generateFormDataFromVideo(CommitFormData formData) {
		
		JSONObject formObj = new JSONObject();
		try {
			
			formObj.put("type", _type);

			String[] keys = new String[]{
				"content",
				"duration",
	    		"photo",
	    		"video",
	    		"key",
			};
			
			for (String key : keys) {
				Object value = _event.opt(key);
				formObj.put(key, value);
			}
			
			// Uploads happen only when both a poster photo and a video file are pending. With just
			// one of them, the copied values are sent unchanged.
			if (_attachments != null 
					&& _attachments.has("photo") 
					&& _attachments.has("video")) {
				
				JSONArray photoJsonArray = new JSONArray();
				formObj.put("photo", photoJsonArray);
				JSONArray videoJsonArray = new JSONArray();
				formObj.put("video", videoJsonArray);
				
				String photo = _attachments.getString("photo");
				String video = _attachments.getString("video");
				
				// Replaces the copied arrays with single placeholders, so the uploaded poster and
				// video sit at index 0 of each.
				photoJsonArray.put("photo");
				videoJsonArray.put("video");
				
				final String jsonPathPhoto = "$.event.photo[0]";
				final String namePhoto = "photo";
				Network.FormInputStreamObject inputStreamPhoto = new Network.FormFileInputStreamObject(photo){
					
					@Override
					public String getName() {
						
						return jsonPathPhoto;
					}
					
					@Override
					public String getFileName() {
						
						return namePhoto + ".jpg";
					}
					
					@Override
					public String getMimeType() {
						
						return Mime.MIME_IMAGE_JPEG.getMimeType();
					}
				};
				
				final String jsonPathVideo = "$.event.video[0]";
				final String nameVideo = "video";
				Network.FormInputStreamObject inputStreamVideo = new Network.FormFileInputStreamObject(video){
					
					@Override
					public String getName() {
						
						return jsonPathVideo;
					}
					
					@Override
					public String getFileName() {
						
						return nameVideo + ".mp4";
					}
					
					@Override
					public String getMimeType() {
						
						return Mime.MIME_VIDEO_MP4.getMimeType();
					}
				};
				
				formData.attachments.put(jsonPathPhoto, inputStreamPhoto);
				formData.attachments.put(jsonPathVideo, inputStreamVideo);
				_mapFormInputStreamObject.put(jsonPathPhoto, inputStreamPhoto);
				_mapFormInputStreamObject.put(jsonPathVideo, inputStreamVideo);
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
				
		return formObj;
	}
	
	/**
	 * Builds a medicine authorization event: it copies the listed scalar keys, re-encodes each
	 * explain entry, and registers medicine photos and the signature for upload.
	 */
	private JSONObject generateFormDataFromMedicine(CommitFormData formData) {
		
		JSONObject formObj = new JSONObject();
		try {
			String[] keys = new String[]{
	    	    "type",
	    	    "confirmer",
	    	    "canceled",
	    	    "time1",
	    	    "time2",    
	    	    "guardianrelation",
	    	    "isdelegated",
	    	    "signaturephoto",
			};
			
			for (String key : keys) {
				Object value = _event.opt(key);
				formObj.put(key, value);
			}
			
			MedicineAuth medicineAuth = MedicineAuth.parseByJSONObject(_event);
			JSONArray explainArray = new JSONArray();
			
			ArrayList<String> deletedMedicinePhotos  = new ArrayList<String>();
			// The index i drives the JSONPath, so each medicine's path points at its own position
			// in the rebuilt explain array.
			for (int i=0; i< medicineAuth.explain.size(); i++) {
				Medicine medicine = medicineAuth.explain.get(i);
				JSONObject medicineObj = medicine.encode();
				explainArray.put(medicineObj);
				
				if (!TextUtils.isEmpty(medicine.deletedPhoto)) {
					deletedMedicinePhotos.add(medicine.deletedPhoto);
				}
				
				if (!TextUtils.isEmpty(medicine.attachment)) {
					final String jsonPath = String.format("$.event.explain[%d].photo", i);
					// The file name uses the medicine's id while the path uses its position, so
					// for id 7 at index 0 the part is filename7.jpg at "$.event.explain[0].photo".
					final String name = String.format("filename%d", medicine.id);
					// Blanks the photo value so that the server's returned URL, not a local path,
					// ends up there.
					medicineObj.put("photo", "");			

					Network.FormInputStreamObject inputStream = new Network.FormPhotoObject(medicine.attachment){

						@Override
						public String getName() {
							
							return jsonPath;
						}
						
						@Override
						public String getFileName() {
							
							return name + ".jpg";
						}
						
						@Override
						public String getMimeType() {
							
							return Mime.MIME_IMAGE_JPEG.getMimeType();
						}
					};
					
					formData.attachments.put(jsonPath, inputStream);
					_mapFormInputStreamObject.put(jsonPath, inputStream);
				}
			}
			formObj.put("explain", explainArray);
			
			// Gathers the deletion list in this order: per-medicine deleted photos, then the
			// authorization-level ones, then the signature's deleted photo.
			if ( medicineAuth.deletedMedicinePhoto != null &&
					!medicineAuth.deletedMedicinePhoto.isEmpty()) {
				for (String deleteMedicinePhoto : medicineAuth.deletedMedicinePhoto) {
					deletedMedicinePhotos.add(deleteMedicinePhoto);
				}
			}
			
			// Only a pending local signature is uploaded. Otherwise the copied signaturephoto
			// value is sent as it was.
			if (!TextUtils.isEmpty(medicineAuth.signatureModel.targetLocalFile)) {
				String fileExt = StorageUtility.getFileExt(medicineAuth.signatureModel.targetLocalFile);				
				final String namePhoto = "signaturephoto";
				final String jsonPathSignature = String.format("$.event.%s", namePhoto);
				formObj.put(namePhoto, "");
				Network.FormInputStreamObject inputStreamSignature = new Network.FormFileInputStreamObject(medicineAuth.signatureModel.targetLocalFile){
					
					@Override
					public String getName() {
						
						return jsonPathSignature;
					}
					
					@Override
					public String getFileName() {
						
						return namePhoto + (!TextUtils.isEmpty(fileExt) ? "." + fileExt : "");
					}
					
					@Override
					public String getMimeType() {
						
						// The MIME type follows the file extension: png maps to image/png, and
						// anything else, including no extension, maps to image/jpeg.
						if (!TextUtils.isEmpty(fileExt) && fileExt.equalsIgnoreCase("png")) {
							return Mime.MIME_IMAGE_PNG.getMimeType();
						}
						
						return Mime.MIME_IMAGE_JPEG.getMimeType();
					}
					// After the base copy to the returned URL's location, the local signature file
					// is deleted.
					@Override
					public void copyTo(String cropFile) {
						super.copyTo(cropFile);
						String uri = getPath();
						String path = ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE ? ImageDownloader.Scheme.FILE.crop(getPath()) : uri;
						File f = new File(path);
						f.delete();
					}
				};
				formData.attachments.put(jsonPathSignature, inputStreamSignature);
				_mapFormInputStreamObject.put(jsonPathSignature, inputStreamSignature);
			}
			
			if (!TextUtils.isEmpty(medicineAuth.signatureModel.targetDeletedPhoto)) {
				deletedMedicinePhotos.add(medicineAuth.signatureModel.targetDeletedPhoto);
			}
			String delMedicinePhotoString = generateDeletePhotoString(deletedMedicinePhotos);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return formObj;
	}
	
	/**
	 * Builds a version-2 medicine authorization: it copies the listed keys, then adds the
	 * confirmer, the reaction and the explain entries with their instruction signatures, medicine
	 * photo and extra photos.
	 */
	private JSONObject generateFormDataFromMedicineV2(CommitFormData formData) {
		JSONObject formObj = new JSONObject();
		try {
		    
		    String[] keys = new String[]{
		        "type",
		        "canceled",
		        "reason",
		        "guardianrelation",
		        "isdelegated",
		        "guardiansign",
		        "guardiantime",
		        "event_version",
		    };
		    
		    for (String key : keys) {
		        Object value = _event.opt(key);
		        formObj.put(key, value);
		    }

			ArrayList<String> deletedMedicinePhotos  = new ArrayList<String>();
			MedicineAuthV2 medicineAuthV2 = MedicineAuthV2.parseByJSONObject(_event);

			// The confirmer's signature value is taken from its photo model, and a pending local
			// file is uploaded under the key that the model names.
			if (medicineAuthV2.confirmer != null) {
				JSONObject confirmerObj = medicineAuthV2.confirmer.encode();
				SinglePhotoModel singlePhotoModel = medicineAuthV2.confirmerSignModel;
				confirmerObj.put("confirmersign", medicineAuthV2.confirmerSignModel.targetPhoto);
				formObj.put("confirmer", confirmerObj);

				if (!TextUtils.isEmpty(singlePhotoModel.targetDeletedPhoto)) {
					deletedMedicinePhotos.add(singlePhotoModel.targetDeletedPhoto);
				}

				// The path is built from the model's key, so the placeholder and the path always
				// name the same field of the confirmer object.
				if (!TextUtils.isEmpty(singlePhotoModel.targetLocalFile)) {
					final String namePhoto = singlePhotoModel.getKeyTarget();
					final String jsonPathPhoto = "$.event.confirmer." + namePhoto;

					String fileExt = StorageUtility.getFileExt(singlePhotoModel.targetLocalFile);
					confirmerObj.put(namePhoto, "");

					Network.FormInputStreamObject inputStreamSignature = new Network.FormFileInputStreamObject(singlePhotoModel.targetLocalFile){

						@Override
						public String getName() {

							return jsonPathPhoto;
						}

						@Override
						public String getFileName() {

							return "confirmer_sign" + (!TextUtils.isEmpty(fileExt) ? "." + fileExt : "");
						}

						@Override
						public String getMimeType() {

							if (!TextUtils.isEmpty(fileExt) && fileExt.equalsIgnoreCase("png")) {
								return Mime.MIME_IMAGE_PNG.getMimeType();
							}

							return Mime.MIME_IMAGE_JPEG.getMimeType();
						}
						@Override
						public void copyTo(String cropFile) {
							super.copyTo(cropFile);
							String uri = getPath();
							String path = ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE ? ImageDownloader.Scheme.FILE.crop(getPath()) : uri;
							File f = new File(path);
							f.delete();
						}
					};
					formData.attachments.put(jsonPathPhoto, inputStreamSignature);
					_mapFormInputStreamObject.put(jsonPathPhoto, inputStreamSignature);
				}
			}

			if (medicineAuthV2.reaction != null) {
				formObj.put("reaction", medicineAuthV2.reaction.encode());
			}

		    // Rebuilt from the parsed models, so the uploads below refer to positions in this new
		    // array.
		    JSONArray explainArray = new JSONArray();
		    for (int i=0; i< medicineAuthV2.explain.size(); i++) {
		        MedicineV2 medicine = medicineAuthV2.explain.get(i);
		        JSONObject medicineObj = medicine.encode();
		        explainArray.put(medicineObj);

				if (medicine.instruction != null && !medicine.instruction.isEmpty()) {
					// Assumes the encoded instruction array lines up index-for-index with the
					// model's instruction list.
					JSONArray arrInstructions = medicineObj.optJSONArray("instruction");
					for (int j=0; j < medicine.instruction.size(); j++) {
						MedicineV2.Instruction instr = medicine.instruction.get(j);
						JSONObject instrObj = arrInstructions.optJSONObject(j);

						if (!TextUtils.isEmpty(instr.teacherSign.targetDeletedPhoto)) {
							deletedMedicinePhotos.add(instr.teacherSign.targetDeletedPhoto);
						}

						if (!TextUtils.isEmpty(instr.teacherSign.targetLocalFile)) {
							final String namePhoto = instr.teacherSign.getKeyTarget();
							// Example: explain 1, instruction 0 gives part name
							// explain_1_instruction_0 and path
							// "$.event.explain[1].instruction[0]." followed by the sign key.
							final String name = String.format("explain_%d_instruction_%d", i, j);
							final String jsonPathPhoto = String.format("$.event.explain[%d].instruction[%d].", i, j) + namePhoto;
							String fileExt = StorageUtility.getFileExt(instr.teacherSign.targetLocalFile);
							instrObj.put(namePhoto, "");

							Network.FormInputStreamObject inputStreamSignature = new Network.FormFileInputStreamObject(instr.teacherSign.targetLocalFile){

								@Override
								public String getName() {

									return jsonPathPhoto;
								}

								@Override
								public String getFileName() {

									return name + (!TextUtils.isEmpty(fileExt) ? "." + fileExt : "");
								}

								@Override
								public String getMimeType() {

									if (!TextUtils.isEmpty(fileExt) && fileExt.equalsIgnoreCase("png")) {
										return Mime.MIME_IMAGE_PNG.getMimeType();
									}

									return Mime.MIME_IMAGE_JPEG.getMimeType();
								}
								@Override
								public void copyTo(String cropFile) {
									super.copyTo(cropFile);
									String uri = getPath();
									String path = ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE ? ImageDownloader.Scheme.FILE.crop(getPath()) : uri;
									File f = new File(path);
									f.delete();
								}
							};
							formData.attachments.put(jsonPathPhoto, inputStreamSignature);
							_mapFormInputStreamObject.put(jsonPathPhoto, inputStreamSignature);
						}
					}
				}
		        
		        if (!TextUtils.isEmpty(medicine.deletedPhoto)) {
		            deletedMedicinePhotos.add(medicine.deletedPhoto);
		        }
		        
		        // The main medicine photo goes to the medicinephoto field of this entry, named
		        // filenameI.jpg after the entry's index.
		        if (!TextUtils.isEmpty(medicine.attachment)) {
		            final String jsonPathPhoto = String.format("$.event.explain[%d].", i) + "medicinephoto";
		            final String name = String.format("filename%d", i);
		            
		            medicineObj.put("medicinephoto", "");
		            Network.FormInputStreamObject inputStream = new Network.FormPhotoObject(medicine.attachment){
		                
		                @Override
		                public String getName() {
		                    
		                    return jsonPathPhoto;
		                }
		                
		                @Override
		                public String getFileName() {
		                    
		                    return name + ".jpg";
		                }
		                
		                @Override
		                public String getMimeType() {
		                    
		                    return Mime.MIME_IMAGE_JPEG.getMimeType();
		                }
		            };
		            
		            formData.attachments.put(jsonPathPhoto, inputStream);
		            _mapFormInputStreamObject.put(jsonPathPhoto, inputStream);
		        }
		        
		        // Extra photos are appended after those the encoded entry already holds. The array
		        // is created when the entry has none.
		        JSONArray arrayMPhotos = medicineObj.optJSONArray("mphotos");
		        if (medicine.deletedPhotos != null &&
		                !medicine.deletedPhotos.isEmpty()) {
		            deletedMedicinePhotos.addAll(medicine.deletedPhotos);
		        }
		        
		        if (medicine.localPhotos != null && !medicine.localPhotos.isEmpty()) {
		            
		            if( arrayMPhotos == null) {
		                arrayMPhotos = new JSONArray();
		                medicineObj.put("mphotos", arrayMPhotos);
		            }
		            // Example: 2 stored photos and 2 local ones give paths mphotos[2] and
		            // mphotos[3], with placeholders filenameI_0 and filenameI_1.
		            int photoIndex = arrayMPhotos.length();
		            
		            for (int j=0; j<medicine.localPhotos.size(); j++) {
		                final String photoFile = medicine.localPhotos.get(j);
		                final String jsonPathPhoto = String.format("$.event.explain[%d].%s[%d]", i, "mphotos", photoIndex + j);
		                final String name = String.format("filename%d_%d", i, j);
		                arrayMPhotos.put(name);
		                
		                Network.FormInputStreamObject inputStreamSignature = new Network.FormPhotoObject(photoFile){
		                    
		                    @Override
		                    public String getName() {
		                        
		                        return jsonPathPhoto;
		                    }
		                    
		                    @Override
		                    public String getFileName() {
		                        
		                        return name + ".jpg";
		                    }
		                    
		                    @Override
		                    public String getMimeType() {
		                        
		                        return Mime.MIME_IMAGE_JPEG.getMimeType();
		                    }
		                    
		                };
		                
		                formData.attachments.put(jsonPathPhoto, inputStreamSignature);
		                _mapFormInputStreamObject.put(jsonPathPhoto, inputStreamSignature);
		            }
		        }
		    }
		    formObj.put("explain", explainArray);
		    
		    if ( medicineAuthV2.deletedMedicinePhoto != null &&
		            !medicineAuthV2.deletedMedicinePhoto.isEmpty()) {
		        for (String deleteMedicinePhoto : medicineAuthV2.deletedMedicinePhoto) {
		            deletedMedicinePhotos.add(deleteMedicinePhoto);
		        }
		    }

		    // The top-level signature is placed under the key its model names and uploaded from
		    // its local file, and the file is deleted after the copy.
		    if (!TextUtils.isEmpty(medicineAuthV2.signatureModel.targetLocalFile)) {
		        final String namePhoto = medicineAuthV2.signatureModel.getKeyTarget();
		        final String jsonPathSignature = "$.event." + namePhoto;

		        String fileExt = StorageUtility.getFileExt(medicineAuthV2.signatureModel.targetLocalFile);
		        formObj.put(namePhoto, "");
		        Network.FormInputStreamObject inputStreamSignature = new Network.FormFileInputStreamObject(medicineAuthV2.signatureModel.targetLocalFile){
		            
		            @Override
		            public String getName() {
		                
		                return jsonPathSignature;
		            }
		            
		            @Override
		            public String getFileName() {
		                
		                return namePhoto + (!TextUtils.isEmpty(fileExt) ? "." + fileExt : "");
		            }
		            
		            @Override
		            public String getMimeType() {
		                
		                if (!TextUtils.isEmpty(fileExt) && fileExt.equalsIgnoreCase("png")) {
		                    return Mime.MIME_IMAGE_PNG.getMimeType();
		                }
		                
		                return Mime.MIME_IMAGE_JPEG.getMimeType();
		            }
		            @Override
		            public void copyTo(String cropFile) {
		                super.copyTo(cropFile);
		                String uri = getPath();
		                String path = ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE ? ImageDownloader.Scheme.FILE.crop(getPath()) : uri;
		                File f = new File(path);
		                f.delete();
		            }
		        };
		        formData.attachments.put(jsonPathSignature, inputStreamSignature);
		        _mapFormInputStreamObject.put(jsonPathSignature, inputStreamSignature);
		    }
		    
		    if (!TextUtils.isEmpty(medicineAuthV2.signatureModel.targetDeletedPhoto)) {
		        deletedMedicinePhotos.add(medicineAuthV2.signatureModel.targetDeletedPhoto);
		    }
			String delMedicinePhotoString = generateDeletePhotoString(deletedMedicinePhotos);
		} catch (JSONException e) {
		    
		    e.printStackTrace();
		}
		
		return formObj;
	}
	
	/**
	 * Builds a pickup authorization: it copies the listed keys and then uploads the guardian photo
	 * and the two signature images held in _attachments.
	 */
	private JSONObject generateFormDataFromPickupKids(CommitFormData formData) {
		
		JSONObject formObj = new JSONObject();
		try {
			String[] keys = new String[]{
	    	    "type",
	    	    "confirmer",
	    	    "pickupguardian",
	    	    "content",
	    	    "guardianphoto",
	    	    "guardiansignature",
	    	    "pickuptime",
	    	    "guardianrelation",
	    	    "isdelegated",
	    	    "signaturephoto"
			};
			
			for (String key : keys) {
				Object value = _event.opt(key);
				formObj.put(key, value);
			}
			
			// keys[4], keys[5] and keys[9] are guardianphoto, guardiansignature and
			// signaturephoto. Each is uploaded only when _attachments has it.
			if (_attachments != null) {
				if (_attachments.has(keys[4])) {
					String guardianPhoto = _attachments.getString(keys[4]);
					if (guardianPhoto != null) {
						final String name = keys[4];
						final String jsonPathGuardianPhoto = String.format("$.event.%s", name);
						// The file name takes its extension from ImageUtility, while the MIME
						// choice uses StorageUtility's extension.
						final String fileName = String.format("%s.%s", name, ImageUtility.getFileExt(guardianPhoto));
						String fileExt = StorageUtility.getFileExt(guardianPhoto);
						formObj.put(name, "");
						Network.FormInputStreamObject inputStream = new Network.FormPhotoObject(guardianPhoto){
							
							@Override
							public String getName() {
								
								return jsonPathGuardianPhoto;
							}
							
							@Override
							public String getFileName() {
								
								return fileName;
							}
							
							@Override
							public String getMimeType() {
								
								if (!TextUtils.isEmpty(fileExt) && fileExt.equalsIgnoreCase("png")) {
									return Mime.MIME_IMAGE_PNG.getMimeType();
								}
								
								return Mime.MIME_IMAGE_JPEG.getMimeType();
							}
						};
						
						formData.attachments.put(jsonPathGuardianPhoto, inputStream);
						_mapFormInputStreamObject.put(jsonPathGuardianPhoto, inputStream);
					}
				}		
				
				// Signatures are sent as PNG, and the local file is deleted after the returned URL
				// is copied. The guardian photo above keeps its local file.
				if (_attachments.has(keys[5])) {				
					String guardianSignature = _attachments.getString(keys[5]);
					if (guardianSignature != null) {
						final String name = keys[5];
						final String jsonPathSignature = String.format("$.event.%s", name);
						formObj.put(name, "");
						Network.FormInputStreamObject inputStream = new Network.FormFileInputStreamObject(guardianSignature){
							
							@Override
							public String getName() {
								
								return jsonPathSignature;
							}
							
							@Override
							public String getFileName() {
								
								return name + ".png";
							}
							
							@Override
							public String getMimeType() {
								
								return Mime.MIME_IMAGE_PNG.getMimeType();
							}

							@Override
							public void copyTo(String cropFile) {
								super.copyTo(cropFile);
								String uri = getPath();
								String path = ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE ? ImageDownloader.Scheme.FILE.crop(getPath()) : uri;
								File f = new File(path);
								f.delete();
							}
						};
						
						formData.attachments.put(jsonPathSignature, inputStream);
						_mapFormInputStreamObject.put(jsonPathSignature, inputStream);
					}
				}
				
				if (_attachments.has(keys[9])) {				
					String signaturePhoto = _attachments.getString(keys[9]);
					if (signaturePhoto != null) {
						final String name = keys[9];
						final String jsonPathSignature = String.format("$.event.%s", name);
						formObj.put(name, "");
						Network.FormInputStreamObject inputStream = new Network.FormFileInputStreamObject(signaturePhoto){
							
							@Override
							public String getName() {
								
								return jsonPathSignature;
							}
							
							@Override
							public String getFileName() {
								
								return name + ".png";
							}
							
							@Override
							public String getMimeType() {
								
								return Mime.MIME_IMAGE_PNG.getMimeType();
							}

							@Override
							public void copyTo(String cropFile) {
								super.copyTo(cropFile);
								String uri = getPath();
								String path = ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE ? ImageDownloader.Scheme.FILE.crop(getPath()) : uri;
								File f = new File(path);
								f.delete();
							}
						};
						
						formData.attachments.put(jsonPathSignature, inputStream);
						_mapFormInputStreamObject.put(jsonPathSignature, inputStream);
					}
				}
			}	
			
			// Collects the paths named by delguardianphoto and delsignaturephoto, joining them
			// only when at least one exists.
			ArrayList<String> deletedPhotos = new ArrayList<String>();
			String deletePickupPhoto = Network.parseStringValue(_event, "delguardianphoto", null);
			if (deletePickupPhoto != null) {
				deletedPhotos.add(deletePickupPhoto);
			}
			
			String deleteSignaturePhoto = Network.parseStringValue(_event, "delsignaturephoto", null);
			if (deleteSignaturePhoto != null) {
				deletedPhotos.add(deleteSignaturePhoto);
			}
			
			if (!deletedPhotos.isEmpty()) {
				String delPhotoString = generateDeletePhotoString(deletedPhotos);
			}		
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return formObj;
	}
	
	/**
	 * Builds a drug event from type, time, note and signature. A pending local signature is
	 * uploaded and then deleted after the copy.
	 */
	private JSONObject generateFormDataFromDrug(CommitFormData formData) {
		
		JSONObject formObj = new JSONObject();
		try {
			String[] keys = new String[]{
					"type",
					"time",
					"note",
					"signaturephoto"
			};
			
			for (String key : keys) {
				Object value = _event.opt(key);
				formObj.put(key, value);
			}
			
			// The model is filled from _event through both parse calls before its local and
			// deleted paths are read.
			SignatureModel signatureModel = new SignatureModel();
			signatureModel.parse(_event);
			signatureModel.parseByJSONObject(_event);
			
			ArrayList<String> deletedPhotos = new ArrayList<String>();
			if (!TextUtils.isEmpty(signatureModel.targetLocalFile)) {
				String fileExt = StorageUtility.getFileExt(signatureModel.targetLocalFile);				
				final String namePhoto = "signaturephoto";
				final String jsonPathSignature = String.format("$.event.%s", namePhoto);
				formObj.put(namePhoto, "");
				Network.FormInputStreamObject inputStreamSignature = new Network.FormFileInputStreamObject(signatureModel.targetLocalFile){
					
					@Override
					public String getName() {
						
						return jsonPathSignature;
					}
					
					@Override
					public String getFileName() {
						
						return namePhoto + (!TextUtils.isEmpty(fileExt) ? "." + fileExt : "");
					}
					
					@Override
					public String getMimeType() {
						
						if (!TextUtils.isEmpty(fileExt) && fileExt.equalsIgnoreCase("png")) {
							return Mime.MIME_IMAGE_PNG.getMimeType();
						}
						
						return Mime.MIME_IMAGE_JPEG.getMimeType();
					}
					@Override
					public void copyTo(String cropFile) {
						super.copyTo(cropFile);
						String uri = getPath();
						String path = ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE ? ImageDownloader.Scheme.FILE.crop(getPath()) : uri;
						File f = new File(path);
						f.delete();
					}
				};				
				formData.attachments.put(jsonPathSignature, inputStreamSignature);
				_mapFormInputStreamObject.put(jsonPathSignature, inputStreamSignature);
			}
			
			if (!TextUtils.isEmpty(signatureModel.targetDeletedPhoto)) {
				deletedPhotos.add(signatureModel.targetDeletedPhoto);
			}
			
			String delPhotoString = generateDeletePhotoString(deletedPhotos);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return formObj;
	}
	
	/**
	 * Builds an activity event from a re-parsed copy of the payload, replacing each media's local
	 * path with a placeholder and an upload.
	 */
	private JSONObject generateFormDataFromActivity(CommitFormData formData) {
		
		JSONObject formObj = new JSONObject();
		try {
			formObj = Network.parseJSONObject(Network.encodeJSONObject(_event));
			// Stored early so the parameters already hold the object the loops below edit in
			// place.
			formData.parameters.put("event", formObj);
			if (formObj.has("activities")) {
				JSONArray arrayActivities = Network.parseJSONArrayValue(formObj, "activities");
				if (arrayActivities != null) {
					try {
						for (int i = 0; i < arrayActivities.length(); i++) {
							JSONObject objActivity = arrayActivities.getJSONObject(i);
							// Every activity must have a string action. Otherwise getString
							// throws, and the surrounding catch ends the scan of that and the
							// remaining activities.
							objActivity.getString("action");
							JSONArray arrayMedia = Network.parseJSONArrayValue(objActivity, "media");
							if (arrayMedia != null && arrayMedia.length() > 0) {
								try {
									for (int j = 0; j < arrayMedia.length(); j++) {
										JSONObject objMedia = arrayMedia.getJSONObject(j);
										// The local path is removed from the outgoing media, and
										// mediaurl is set to a placeholder that the server fills
										// with the uploaded file's URL.
										if (objMedia.has("medialocalpath")) {
											final String mediaLocalPath = objMedia.getString("medialocalpath");
											objMedia.remove("medialocalpath");
											final String jsonPathMedia = String.format("$.event.activities[%d].media[%d].mediaurl", i, j);
											// Example: activity 0, media 1 gives placeholder
											// "0_1", file 0_1.jpg and path
											// "$.event.activities[0].media[1].mediaurl".
											final String name = String.format("%d_%d", i, j);
											objMedia.put("mediaurl", name);
											
											Network.FormInputStreamObject inputStream = new Network.FormPhotoObject(mediaLocalPath){
												
												@Override
												public String getName() {
													
													return jsonPathMedia;
												}
												
												@Override
												public String getFileName() {
													
													return name + ".jpg";
												}
												
												@Override
												public String getMimeType() {
													
													return Mime.MIME_IMAGE_JPEG.getMimeType();
												}
											};			
											
											formData.attachments.put(jsonPathMedia, inputStream);
											_mapFormInputStreamObject.put(jsonPathMedia, inputStream);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return formObj;
	}

    /**
     * Same placeholder-and-upload scheme as the activity builder, over the items array. Each item
     * must have a string item field.
     */
    private JSONObject generateFormDataFromCourseLearning(CommitFormData formData) {

        JSONObject formObj = new JSONObject();
        try {
            formObj = Network.parseJSONObject(Network.encodeJSONObject(_event));
            formData.parameters.put("event", formObj);
            if (formObj.has("items")) {
                JSONArray arrayActivities = Network.parseJSONArrayValue(formObj, "items");
                if (arrayActivities != null) {
                    try {
                        for (int i = 0; i < arrayActivities.length(); i++) {
                            JSONObject objActivity = arrayActivities.getJSONObject(i);
                            // Throws for an entry without a string item field, which ends the loop
                            // over the remaining items.
                            objActivity.getString("item");
                            JSONArray arrayMedia = Network.parseJSONArrayValue(objActivity, "media");
                            if (arrayMedia != null && arrayMedia.length() > 0) {
                                try {
                                    for (int j = 0; j < arrayMedia.length(); j++) {
                                        JSONObject objMedia = arrayMedia.getJSONObject(j);
                                        if (objMedia.has("medialocalpath")) {
                                            final String mediaLocalPath = objMedia.getString("medialocalpath");
                                            objMedia.remove("medialocalpath");
                                            final String jsonPathMedia = String.format("$.event.items[%d].media[%d].mediaurl", i, j);
                                            final String name = String.format("%d_%d", i, j);
                                            objMedia.put("mediaurl", name);

                                            Network.FormInputStreamObject inputStream = new Network.FormPhotoObject(mediaLocalPath){

                                                @Override
                                                public String getName() {

                                                    return jsonPathMedia;
                                                }

                                                @Override
                                                public String getFileName() {

                                                    return name + ".jpg";
                                                }

                                                @Override
                                                public String getMimeType() {

                                                    return Mime.MIME_IMAGE_JPEG.getMimeType();
                                                }
                                            };

                                            formData.attachments.put(jsonPathMedia, inputStream);
                                            _mapFormInputStreamObject.put(jsonPathMedia, inputStream);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return formObj;
    }

	/**
	 * Builds the shared notice-style events. Pending uploads are handled in priority order: a
	 * photo and video pair, then a single file, then numbered photos.
	 */
	private JSONObject generateFormDataFromBroadcast(CommitFormData formData) {

		JSONObject formObj = new JSONObject();
		try {
			formObj = Network.parseJSONObject(Network.encodeJSONObject(_event));
			formData.parameters.put("event", formObj);
			if (_attachments != null) {
				// Both keys must be present. The pair then replaces the copied photo and video
				// arrays with single placeholders at index 0.
				if (_attachments.has("photo") &&
						_attachments.has("video")) {

					JSONArray photoArray = new JSONArray();
					formObj.put("photo", photoArray);
					JSONArray videoArray = new JSONArray();
					formObj.put("video", videoArray);

					String photoFile = _attachments.getString("photo");
					String videoFile = _attachments.getString("video");

					photoArray.put("photo");
					videoArray.put("video");

					final String jsonPathPhoto = "$.event.photo[0]";
					final String photoName = "photo";
					Network.FormInputStreamObject inputStreamPhoto = new Network.FormFileInputStreamObject(photoFile){

						@Override
						public String getName() {

							return jsonPathPhoto;
						}

						@Override
						public String getFileName() {

							return photoName + ".jpg";
						}

						@Override
						public String getMimeType() {

							return Mime.MIME_IMAGE_JPEG.getMimeType();
						}
					};

					final String jsonPathVideo = "$.event.video[0]";
					final String videoName = "video";
					Network.FormInputStreamObject inputStreamVideo = new Network.FormFileInputStreamObject(videoFile){

						@Override
						public String getName() {

							return jsonPathVideo;
						}

						@Override
						public String getFileName() {

							return videoName + ".mp4";
						}

						@Override
						public String getMimeType() {

							return Mime.MIME_VIDEO_MP4.getMimeType();
						}
					};

					formData.attachments.put(jsonPathPhoto, inputStreamPhoto);
					formData.attachments.put(jsonPathVideo, inputStreamVideo);
					_mapFormInputStreamObject.put(jsonPathPhoto, inputStreamPhoto);
					_mapFormInputStreamObject.put(jsonPathVideo, inputStreamVideo);
				} else if (_attachments.has("file")) {
					JSONArray fileArray = new JSONArray();
					formObj.put("file", fileArray);

					String fileFile = _attachments.getString("file");
					final String filename = _attachments.getString("filename");

					fileArray.put("file");

					final String jsonPathFile = "$.event.file[0]";
					Network.FormInputStreamObject inputStreamFile = new Network.FormFileInputStreamObject(fileFile){

						@Override
						public String getName() {

							return jsonPathFile;
						}

						@Override
						public String getFileName() {

							return filename;
						}

						@Override
						public String getMimeType() {

							return FileUtils.getMimeType(filename);
						}

						// Empty override: no local copy is made for this file.
						@Override
						public void copyTo(String cropFile) {
						}
					};

					// Registered only in the form data, not in the stream map, so onFormResponse
					// does not visit it.
					formData.attachments.put(jsonPathFile, inputStreamFile);
				} else if (_attachments.length() > 0) {
					ArrayList<String> attachments = getAttachments();
					if (attachments != null) {
						JSONArray arrayPhotos = null;
						if (formObj.has("photo")) {
							arrayPhotos = formObj.getJSONArray("photo");
						} else {
							arrayPhotos = new JSONArray();
							formObj.put("photo", arrayPhotos);
						}

						for (int i=0; i<attachments.size(); i++) {
							// Example: 1 existing photo means the first attachment is placed at
							// "$.event.photo[1]" with placeholder filename0.
							final String jsonPath = String.format("$.event.photo[%d]", arrayPhotos.length());
							final String name = String.format("filename%d", i);
							arrayPhotos.put(name);
							Network.FormInputStreamObject inputStream = new Network.FormPhotoObject(attachments.get(i)){

								@Override
								public String getName() {

									return jsonPath;
								}

								@Override
								public String getFileName() {

									return name + ".jpg";
								}

								@Override
								public String getMimeType() {

									return Mime.MIME_IMAGE_JPEG.getMimeType();
								}

							};
							formData.attachments.put(jsonPath, inputStream);
							_mapFormInputStreamObject.put(jsonPath, inputStream);
						}
					}
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return formObj;
	}
	
	/**
	 * Builds a questionnaire event. Only the customized subtype gets re-encoded with poll-option
	 * photos and an intention signature for upload.
	 */
	private JSONObject generateFormDataFromQuestionnaire(CommitFormData formData) {
		
		JSONObject formObj = new JSONObject();
		try {
			formObj = Network.parseJSONObject(Network.encodeJSONObject(_event));
			formData.parameters.put("event", formObj);
			Survey surveyModel = Survey.parse(_event);
			// subtype must be non-null. Other subtypes send the copied payload unchanged.
			if (surveyModel.subtype.equalsIgnoreCase("customized") && 
					surveyModel.qModel != null && 
					surveyModel.qModel instanceof Questionnaire.CustomizedModel) {
				
				Questionnaire.CustomizedModel qModel = (Questionnaire.CustomizedModel)surveyModel.qModel;
				JSONObject objData = new JSONObject();
				qModel.encode(objData);
				formObj.put("questionnaire", objData);
				
				JSONObject objPollOption = objData.optJSONObject("polloptions");
				// Assumes the encoded items array lines up with the model's items, so item j's
				// photo goes to items[j].
				if (qModel.pollOptions != null && qModel.pollOptions.items != null) {
					JSONArray arrayItems = objPollOption.optJSONArray("items");
					for (int j=0; j<qModel.pollOptions.items.size(); j++) {
						JSONObject objItem = arrayItems.optJSONObject(j);
						Questionnaire.CustomizedModel.PollOptions.Alternative alternative = qModel.pollOptions.items.get(j);
						// Placeholder file names follow the option index: option 2 gives
						// filename2.jpg.
						if (alternative.photo != null && alternative.photo.targetLocalFile != null) {
							final String jsonPathPhoto = String.format("$.event.questionnaire.polloptions.items[%d].photo", j);
							final String name = String.format("filename%d", j);
							objItem.put(alternative.photo.getKeyTarget(), "");			

							Network.FormInputStreamObject inputStream = new Network.FormPhotoObject(alternative.photo.targetLocalFile){

								@Override
								public String getName() {
									
									return jsonPathPhoto;
								}
								
								@Override
								public String getFileName() {
									
									return name + ".jpg";
								}
								
								@Override
								public String getMimeType() {
									
									return Mime.MIME_IMAGE_JPEG.getMimeType();
								}
							};							
							formData.attachments.put(jsonPathPhoto, inputStream);
							_mapFormInputStreamObject.put(jsonPathPhoto, inputStream);
						}
					}
				}
				
				// The intention signature is placed under the key its model names, and the local
				// file is deleted after the returned URL is copied.
				if (qModel.intention != null && qModel.intention.signatureModel != null) {
					JSONObject objIntention = objData.optJSONObject("intention");
					SinglePhotoModel signatureModel = qModel.intention.signatureModel;
					if (!TextUtils.isEmpty(signatureModel.targetLocalFile)) {
						
						final String namePhoto = signatureModel.getKeyTarget();
						final String jsonPathSignature = String.format("$.event.questionnaire.intention.%s", namePhoto);
						String fileExt = StorageUtility.getFileExt(signatureModel.targetLocalFile);				
						objIntention.put(namePhoto, "");

						Network.FormInputStreamObject inputStreamSignature = new Network.FormFileInputStreamObject(signatureModel.targetLocalFile){
							
							@Override
							public String getName() {
								
								return jsonPathSignature;
							}
							
							@Override
							public String getFileName() {
								
								return namePhoto + (!TextUtils.isEmpty(fileExt) ? "." + fileExt : "");
							}
							
							@Override
							public String getMimeType() {
								
								if (!TextUtils.isEmpty(fileExt) && fileExt.equalsIgnoreCase("png")) {
									return Mime.MIME_IMAGE_PNG.getMimeType();
								}
								
								return Mime.MIME_IMAGE_JPEG.getMimeType();
							}

							@Override
							public void copyTo(String cropFile) {
								super.copyTo(cropFile);
								String uri = getPath();
								String path = ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE ? ImageDownloader.Scheme.FILE.crop(getPath()) : uri;
								File f = new File(path);
								f.delete();
							}
						};						
						formData.attachments.put(jsonPathSignature, inputStreamSignature);
						_mapFormInputStreamObject.put(jsonPathSignature, inputStreamSignature);
					}
				}
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return formObj;
	}
	
	/**
	 * Builds a report event: each attachment whose src is a local file is uploaded at its own
	 * index, and the src value stays as written in the sent event.
	 */
	private JSONObject generateFormDataFromReport(CommitFormData formData) {

		JSONObject formObj = new JSONObject();
		try {
			formObj = Network.parseJSONObject(Network.encodeJSONObject(_event));
			formData.parameters.put("event", formObj);
			if (formObj != null) {
				if (formObj.has("attachments")) {
					JSONArray attachmentsArray = Network.parseJSONArrayValue(formObj, "attachments");
					if (attachmentsArray != null && attachmentsArray.length() > 0) {
						for (int i=0; i<attachmentsArray.length(); i++) {
							JSONObject attachmentobj = attachmentsArray.optJSONObject(i);
							if (attachmentobj != null) {
								final String sourceFile = attachmentobj.optString("src");
								// Entries whose src is not local, such as already uploaded ones,
								// are sent without a file part.
								if (sourceFile != null && Media.isLocalFile(sourceFile)) {
									final String jsonPathSource = String.format("$.event.attachments[%d].src", i);
									final String name = String.format("src%d", i);
									ImageUtility.getFileExt(sourceFile);
									
									// The kind is decided by the MIME type derived from the file.
									// Videos upload the thumb file as thumbN.jpg and the source as
									// srcN.mp4, and other files upload as srcN.jpg.
									boolean videoFile = Media.isMimeVideo(Media.getMimeTypeByFile(sourceFile));
									if (videoFile) {
										final String byteFile = attachmentobj.optString("thumb");
										final String jsonPathThumb = String.format("$.event.attachments[%d].thumb", i);
										final String nameThumbFile = String.format("thumb%d", i);
										Network.FormInputStreamObject inputStreamThumb = new Network.FormFileInputStreamObject(byteFile){
											
											@Override
											public String getName() {
												
												return jsonPathThumb;
											}
											
											@Override
											public String getFileName() {
												return nameThumbFile + ".jpg";
											}
											
											@Override
											public String getMimeType() {
												
												return Mime.MIME_IMAGE_JPEG.getMimeType();
											}
										};
										
										Network.FormInputStreamObject inputStreamSource = new Network.FormFileInputStreamObject(sourceFile){
											
											@Override
											public String getName() {
												
												return jsonPathSource;
											}
											
											@Override
											public String getFileName() {
												
												return name + ".mp4";
											}
											
											@Override
											public String getMimeType() {
												
												return Mime.MIME_VIDEO_MP4.getMimeType();
											}
										};
										
										formData.attachments.put(jsonPathThumb, inputStreamThumb);
										formData.attachments.put(jsonPathSource, inputStreamSource);
										_mapFormInputStreamObject.put(jsonPathThumb, inputStreamThumb);
										_mapFormInputStreamObject.put(jsonPathSource, inputStreamSource);
									} else {
										Network.FormInputStreamObject inputStream = new Network.FormPhotoObject(sourceFile){
											
											@Override
											public String getName() {
												
												return jsonPathSource;
											}
											
											@Override
											public String getFileName() {
												
												return name + ".jpg";
											}
											
											@Override
											public String getMimeType() {
												
												return Mime.MIME_IMAGE_JPEG.getMimeType();
											}
										};

										formData.attachments.put(jsonPathSource, inputStream);
										_mapFormInputStreamObject.put(jsonPathSource, inputStream);
									}
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return formObj;
	}
	
	/**
	 * Sends the payload as is and passes every _attachments entry into the form under its own key.
	 * Nothing is added to the stream map, so no copying follows the response.
	 */
	private JSONObject generateFormDataFromUserDefine(CommitFormData formData) {
		
		JSONObject formObj = new JSONObject();
		try {
			formObj = Network.parseJSONObject(Network.encodeJSONObject(_event));
			formData.parameters.put("event", formObj);
            if (_attachments != null && _attachments.length() > 0) {
                Iterator<String> iterator = _attachments.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    formData.attachments.put(key, _attachments.opt(key));
                }
            }
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return formObj;
	}

	/**
	 * Builds a vehicle event: a local guardian signature is blanked and uploaded, and the file is
	 * deleted after the copy. A non-local value is sent unchanged.
	 */
	private JSONObject generateFormDataFromVehicle(CommitFormData formData) {

		JSONObject formObj = new JSONObject();
		try {
			formObj = Network.parseJSONObject(Network.encodeJSONObject(_event));
			formData.parameters.put("event", formObj);
			String localSign = formObj.optString("guardiansign");
			if (Media.isLocalFile(localSign)) {
				String fileExt = StorageUtility.getFileExt(localSign);
				final String jsonPath = "$.event.guardiansign";
				formObj.put("guardiansign", "");
				Network.FormInputStreamObject inputStreamSignature = new Network.FormFileInputStreamObject(localSign) {

					@Override
					public String getName() {

						return jsonPath;
					}

					@Override
					public String getFileName() {

						return "guardiansign" + (!TextUtils.isEmpty(fileExt) ? "." + fileExt : "");
					}

					@Override
					public String getMimeType() {

						if (!TextUtils.isEmpty(fileExt) && fileExt.equalsIgnoreCase("png")) {
							return Mime.MIME_IMAGE_PNG.getMimeType();
						}

						return Mime.MIME_IMAGE_JPEG.getMimeType();
					}

					@Override
					public void copyTo(String cropFile) {
						super.copyTo(cropFile);
						String uri = getPath();
						String path = ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE ? ImageDownloader.Scheme.FILE.crop(getPath()) : uri;
						File f = new File(path);
						f.delete();
					}
				};
				formData.attachments.put(jsonPath, inputStreamSignature);
				_mapFormInputStreamObject.put(jsonPath, inputStreamSignature);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return formObj;
	}

	/**
	 * Placeholder names are indexed from 0. Each path takes the array length before its
	 * placeholder is appended, so with existing "voucherphoto" entries it still points at the new
	 * placeholder appended after them.
	 */
	private JSONObject generateFormDataFromCharge(CommitFormData formData) {

		JSONObject formObj = new JSONObject();
		try {
			formObj = Network.parseJSONObject(Network.encodeJSONObject(_event));
			formData.parameters.put("event", formObj);

			// Attachments come from the numbered filename keys, so an attachment stored under any
			// other key is not uploaded here.
			ArrayList<String> attachments = getAttachments();
			if (attachments != null && attachments.size() > 0) {
				JSONArray arrayPhotos = null;
				if (formObj.has("voucherphoto")) {
					arrayPhotos = formObj.getJSONArray("voucherphoto");
				} else {
					arrayPhotos = new JSONArray();
					formObj.put("voucherphoto", arrayPhotos);
				}

				// Only the first attachment is uploaded as the voucher photo.
				for (int i=0; i<1; i++) {
					final String jsonPath = String.format("$.event.voucherphoto[%d]", arrayPhotos.length());
					final String name = String.format("filename%d", i);
					arrayPhotos.put(name);
					Network.FormInputStreamObject inputStream = new Network.FormPhotoObject(attachments.get(i)){

						@Override
						public String getName() {

							return jsonPath;
						}

						@Override
						public String getFileName() {

							return name + ".jpg";
						}

						@Override
						public String getMimeType() {

							return Mime.MIME_IMAGE_JPEG.getMimeType();
						}

					};
					formData.attachments.put(jsonPath, inputStream);
					_mapFormInputStreamObject.put(jsonPath, inputStream);
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return formObj;
	}
	
	/**
	 * Fallback for the remaining types. The type is written into the payload itself before any
	 * copy is taken.
	 */
	private JSONObject generateFormDataFromNormal(CommitFormData formData) {

		// Starts as the live payload, so the type put below changes _event directly.
		JSONObject formObj = _event;
		try {
			
			formObj.put("type", _type);
			
			// An empty but non-null _attachments still yields an empty list, which switches to the
			// copy and ensures a photo array exists.
			ArrayList<String> attachments = getAttachments();
			if (attachments != null) {	
				// Copied after the type was set, so the copy carries it too. Placeholders are
				// added to the copy only.
				formObj = Network.parseJSONObject(Network.encodeJSONObject(_event));
				JSONArray arrayPhotos = null;
				if (formObj.has("photo")) {
					arrayPhotos = formObj.getJSONArray("photo");
				} else {
					arrayPhotos = new JSONArray();
					formObj.put("photo", arrayPhotos);
				}
				
				// Appends after any stored photos: with 2 existing, the first attachment goes to
				// photo[2] as filename0.
				for (int i=0; i<attachments.size(); i++) {					
					final String jsonPath = String.format("$.event.photo[%d]", arrayPhotos.length());
					final String name = String.format("filename%d", i);
					arrayPhotos.put(name);
					Network.FormInputStreamObject inputStream = new Network.FormPhotoObject(attachments.get(i)){

						@Override
						public String getName() {
							
							return jsonPath;
						}
						
						@Override
						public String getFileName() {
							
							return name + ".jpg";
						}
						
						@Override
						public String getMimeType() {
							
							return Mime.MIME_IMAGE_JPEG.getMimeType();
						}
						
					};							
					formData.attachments.put(jsonPath, inputStream);
					_mapFormInputStreamObject.put(jsonPath, inputStream);
				}
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return formObj;
	}
}
