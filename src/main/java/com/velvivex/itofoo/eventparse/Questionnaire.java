/*
 * Maps a survey's questionnaire JSON to one of three typed models and back again. create picks
 * ActivityModel, YesOrNoModel or CustomizedModel from the subtype string and fills it with parse,
 * and encode writes the same server fields back. Every model keeps the shared subject, content,
 * rich content and end time, plus an optional intention that holds the user's answer; isVoted
 * tests whether that intention is present. Only CustomizedModel carries photos. It passes the
 * local-file step (parseByJSONObject, encodeToJSONObject) on to its SinglePhotoModel children and
 * pairs them with the already encoded items by index.
 */
package com.velvivex.itofoo.eventparse;

import android.text.TextUtils;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questionnaire {

	/**
	 * Shared fields of every questionnaire; subclasses fill them in parse and write them in encode
	 * under the keys subject, content, richcontent and endtime.
	 */
	public static abstract class QModel extends BaseModel {
		public String subject;
		public String content;
		public String richcontent;
		public GregorianCalendar endTime;
	}
	
	public static class ActivityModel extends QModel {
		
		/**
		 * The reply to an activity: a join flag, the vote time, how many adults and babies come,
		 * and a note. parse overwrites the field initializers, so those defaults only hold for an
		 * Intention built by hand.
		 */
		public class Intention {
			public int join = 0;
			public GregorianCalendar voteTime = new GregorianCalendar();
			public int adultNums = 0;
			public int babyNums = 0;
			public String note = null;
		}
		/**
		 * Null until an intention object is parsed or one is set locally; isVoted reads null as
		 * not answered, and encode then leaves out the intention key.
		 */
		public Intention intention;

		@Override
		public void parse(JSONObject object) {
			subject = Network.parseStringValue(object, "subject", null);
			content = Network.parseStringValue(object, "content", null);
			richcontent = Network.parseStringValue(object, "richcontent", null);
			// When rich content is missing or empty, it is rebuilt from the plain content with
			// each newline turned into an HTML line break, so content A, newline, B becomes
			// A<br>B. The other two models copy content unchanged.
			if ( TextUtils.isEmpty(richcontent) ) {
				richcontent = Network.parseStringValue(object, "content", "").replaceAll("\n", "<br>");
			}
			endTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(object, "endtime"));

			JSONObject intentionObj = Network.parseJSONObjectValue(object, "intention");
			// A new Intention is built only when the key is present, so a later parse without an
			// intention keeps the earlier answer on this instance instead of clearing it.
			if ( intentionObj != null ) {
				intention = new Intention();
				intention.join = Network.parseIntValue(intentionObj, "join", 0);
				intention.voteTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(intentionObj, "votetime"));
				intention.adultNums = Network.parseIntValue(intentionObj, "adultnums", 0);
				intention.babyNums = Network.parseIntValue(intentionObj, "babynums", 0);
				intention.note = Network.parseStringValue(intentionObj, "note", null);
			}
		}

		@Override
		public void encode(JSONObject object) throws JSONException {
			object.put("subject", subject);
			object.put("content", content);
			object.put("richcontent", richcontent);
			object.put("endtime", BabyEvent.createJSONObject(endTime));

			if ( intention != null ) {
				JSONObject intentionObj = new JSONObject();
				intentionObj.put("join", intention.join);
				intentionObj.put("votetime", BabyEvent.createJSONObject(intention.voteTime));
				intentionObj.put("adultnums", intention.adultNums);
				intentionObj.put("babynums", intention.babyNums);
				intentionObj.put("note", intention.note);
				object.put("intention", intentionObj);
			}
		}

		/**
		 * This model has no local-only data, so both local-data passes do nothing.
		 */
		@Override
		public void parseByJSONObject(JSONObject object) {
		}
		
		@Override
		public void encodeToJSONObject(JSONObject object) throws JSONException {
		}
	}
	
	public static class YesOrNoModel extends QModel {
		
		/**
		 * The yes/no reply: agree kept as an int, plus the vote time and a note.
		 */
		public class Intention {
			public int agree = 0;
			public GregorianCalendar voteTime = new GregorianCalendar();
			public String note = null;
		}
		public Intention intention;

		@Override
		public void parse(JSONObject object) {
			subject = Network.parseStringValue(object, "subject", null);
			content = Network.parseStringValue(object, "content", null);
			richcontent = Network.parseStringValue(object, "richcontent", null);
			if ( TextUtils.isEmpty(richcontent) ) {
				richcontent = Network.parseStringValue(object, "content", "");
			}
			endTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(object, "endtime"));
			
			JSONObject intentionObj = Network.parseJSONObjectValue(object, "intention");
			if ( intentionObj != null ) {
				intention = new Intention();
				intention.agree = Network.parseIntValue(intentionObj, "agree", 0);
				intention.voteTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(intentionObj, "votetime"));
				intention.note = Network.parseStringValue(intentionObj, "note", null);
			}
		}

		@Override
		public void encode(JSONObject object) throws JSONException {
			object.put("subject", subject);
			object.put("content", content);
			object.put("richcontent", richcontent);
			object.put("endtime", BabyEvent.createJSONObject(endTime));
			
			if ( intention != null ) {
				JSONObject intentionObj = new JSONObject();
				intentionObj.put("agree", intention.agree);
				intentionObj.put("votetime", BabyEvent.createJSONObject(intention.voteTime));
				intentionObj.put("note", intention.note);
				object.put("intention", intentionObj);
			}
		}

		@Override
		public void parseByJSONObject(JSONObject object) {
		}
		
		@Override
		public void encodeToJSONObject(JSONObject object) throws JSONException {
		}
	}
	
	public static class CustomizedModel extends QModel {
		// 投票選項  
		// A.B.C... 類似選擇題  
		public class PollOptions {
			/**
			 * Alternative is a non-static inner class of PollOptions, so each instance needs an
			 * enclosing PollOptions; that is why parse writes pollOptions.new Alternative().
			 */
			public class Alternative {
				public String key;
				//可選擇自行選擇照片或影片
				public SinglePhotoModel photo;
				public String text;
				public int leavemsg;
			}
			public String type = Survey.CHOICE_TYPE_SINGLE; // "single" 或 "multiple"
			public ArrayList<Alternative> items;
			/**
			 * Encoded as 1 or 0, not as a JSON boolean, and read back with parseBooleanExValue.
			 */
			public boolean needsign;
		}
		public static final int ALTERNATIVE_LIMITED_LENGTH = 20;
		public PollOptions pollOptions;
		
		// 意願  
		public class Intention {
			/**
			 * The signature is read from and written to the guardiansign key of the intention
			 * object itself, so its local keys become guardiansign_local_file and
			 * guardiansign_deleted_photo.
			 */
			public void createSignatureModel() {
				signatureModel = new SinglePhotoModel("guardiansign");
			}
			/**
			 * Kept as the raw JSON array and written back unchanged by encode; messages below is
			 * handled the same way as a raw object.
			 */
			public JSONArray choices;
			public GregorianCalendar voteTime = new GregorianCalendar();
			public String note;
			public JSONObject messages;
			public SinglePhotoModel signatureModel;
		}
		public Intention intention;

		@Override
		public void parse(JSONObject object) {
			subject = Network.parseStringValue(object, "subject", null);
			content = Network.parseStringValue(object, "content", null);
			richcontent = Network.parseStringValue(object, "richcontent", null);
			if ( TextUtils.isEmpty(richcontent) ) {
				richcontent = Network.parseStringValue(object, "content", "");
			}
			endTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(object, "endtime"));

			JSONObject pollOptionsObj = Network.parseJSONObjectValue(object, "polloptions");
			if ( pollOptionsObj != null ) {
				pollOptions = new PollOptions();
				pollOptions.type = Network.parseStringValue(pollOptionsObj, "type", Survey.CHOICE_TYPE_SINGLE);// "single" 或 "multiple"
				JSONArray array = Network.parseJSONArrayValue(pollOptionsObj, "items");
				if ( array != null ) {
					pollOptions.items = new ArrayList<PollOptions.Alternative>();
					// Array entries that are not objects are skipped and produce no Alternative.
					for ( int index=0; index<array.length(); ++index ) {
						JSONObject itemObj = array.optJSONObject(index);
						if ( itemObj != null ) {
							PollOptions.Alternative alternative = pollOptions.new Alternative();
							alternative.key = Network.parseStringValue(itemObj, "key", null);
							//照片或影片
							alternative.photo = new SinglePhotoModel("photo");
							// Every parsed item gets a photo model even when it has no photo key,
							// and that model reads the photo key from this same item object, next
							// to key and text.
							alternative.photo.parse(itemObj);
							alternative.text = Network.parseStringValue(itemObj, "text", null);
							alternative.leavemsg = Network.parseIntValue(itemObj, "leavemsg", 0);
							pollOptions.items.add(alternative);
						}
					}
				}
				pollOptions.needsign = Network.parseBooleanExValue(pollOptionsObj, "needsign", false);
			}
			
			JSONObject intentionObj = Network.parseJSONObjectValue(object, "intention");
			if ( intentionObj != null ) {
				intention = new Intention();
				intention.choices = Network.parseJSONArrayValue(intentionObj, "choices");
				intention.voteTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(intentionObj, "votetime"));
				intention.note = Network.parseStringValue(intentionObj, "note", null);
				intention.messages = Network.parseJSONObjectValue(intentionObj, "messages");
				// The model has to exist before its parse call, so every parsed intention ends up
				// with a non-null signatureModel.
				intention.createSignatureModel();
				intention.signatureModel.parse(intentionObj);
			}
		}

		@Override
		public void encode(JSONObject object) throws JSONException {
			object.put("subject", subject);
			object.put("content", content);
			object.put("richcontent", richcontent);
			object.put("endtime", BabyEvent.createJSONObject(endTime));

			if ( pollOptions != null ) {
				JSONObject pollOptionsObj = new JSONObject();
				pollOptionsObj.put("type", pollOptions.type);// "single" 或 "multiple"
				if ( pollOptions.items != null ) {
					JSONArray array = new JSONArray();
					for ( int index=0; index<pollOptions.items.size(); ++index ) {
						PollOptions.Alternative alternative = pollOptions.items.get(index);
						JSONObject itemObj = new JSONObject();
						itemObj.put("key", alternative.key);
						//照片或影片
						if ( alternative.photo != null ) {
							alternative.photo.encode(itemObj);
						}
						itemObj.put("text", alternative.text);
						itemObj.put("leavemsg", alternative.leavemsg);
						array.put(itemObj);
					}
					pollOptionsObj.put("items", array);
				}
				pollOptionsObj.put("needsign", pollOptions.needsign ? 1 : 0);
				object.put("polloptions", pollOptionsObj);
			}
			
			if ( intention != null ) {
				JSONObject intentionObj = new JSONObject();
				intentionObj.put("choices", intention.choices);
				intentionObj.put("votetime", BabyEvent.createJSONObject(intention.voteTime));
				intentionObj.put("note", intention.note);
				intentionObj.put("messages", intention.messages);
				if ( intention.signatureModel != null ) {
					intention.signatureModel.encode(intentionObj);
				}
				object.put("intention", intentionObj);
			}
		}

		/**
		 * This second pass runs after parse on the combined protocol-plus-local JSON. The i-th
		 * item's photo model reads its local-file keys from element i of polloptions.items, and
		 * the signature model reads its keys from the intention object.
		 */
		@Override
		public void parseByJSONObject(JSONObject object) {
			if ( pollOptions != null && pollOptions.items != null ) {
				JSONObject polloptions = object.optJSONObject("polloptions");
				JSONArray array = polloptions.optJSONArray("items");
				for ( int index=0; index<pollOptions.items.size(); ++index ) {
					PollOptions.Alternative alternative = pollOptions.items.get(index);
					JSONObject modelObj = array.optJSONObject(index);
					if ( alternative.photo != null ) {
						alternative.photo.parseByJSONObject(modelObj);
					}
				}
			}
			if ( intention != null && intention.signatureModel != null ) {
				JSONObject model = object.optJSONObject("intention");
				intention.signatureModel.parseByJSONObject(model);
			}
		}

		@Override
		public void encodeToJSONObject(JSONObject object) throws JSONException {
			// Expects object to already hold what encode wrote. encode puts one element per list
			// entry in the same order, so element i of polloptions.items belongs to items.get(i),
			// and the local keys are added into it.
			if ( pollOptions != null && pollOptions.items != null ) {
				JSONObject polloptions = object.optJSONObject("polloptions");
				JSONArray array = polloptions.optJSONArray("items");
				for ( int index=0; index<pollOptions.items.size(); ++index ) {
					PollOptions.Alternative alternative = pollOptions.items.get(index);
					JSONObject modelObj = array.optJSONObject(index);
					if ( alternative.photo != null ) {
						alternative.photo.encodeToJSONObject(modelObj);
					}
				}
			}
			if ( intention != null && intention.signatureModel != null ) {
				JSONObject model = object.optJSONObject("intention");
				intention.signatureModel.encodeToJSONObject(model);
			}
		}
	}
	
	/**
	 * Builds the model for subtype and parses protocol into it when one is given. Any other
	 * subtype, including the empty string, returns null without parsing.
	 */
	public static QModel create(String subtype, JSONObject protocol) {
		// Needed because a switch on a null String throws NullPointerException.
		if ( subtype == null ) subtype = "";
		QModel qModel = null;
		switch(subtype) {
		case Survey.SUB_TYPE_ACTIVITY:
			qModel = new ActivityModel();
			break;
		case Survey.SUB_TYPE_YESORNO:
			qModel = new YesOrNoModel();
			break;
		case Survey.SUB_TYPE_CUSTOMIZED:
			qModel = new CustomizedModel();
			break;
		default:
			return null;
		}
		// With a null protocol, the model comes back with every field unset; the Survey
		// constructors rely on this.
		if ( protocol != null ) {
			qModel.parse(protocol);
		}
		return qModel;
	}
	
	/**
	 * True only once now is strictly after endTime, and a model with no end time never expires.
	 * For an end time of 18:00, a now of exactly 18:00 is not expired but 18:00:01 is.
	 */
	public static boolean isExpired(QModel qModel, GregorianCalendar now) {
		return qModel.endTime != null && now.after(qModel.endTime);
	}
	
	/**
	 * An answer counts as given when the model's intention is non-null; a null intention or any
	 * other QModel subclass gives false.
	 */
	public static boolean isVoted(QModel qModel) {
		boolean result = false;
		if ( qModel instanceof ActivityModel ) {
			result = (((ActivityModel)qModel).intention != null);
		} else if ( qModel instanceof YesOrNoModel ) {
			result = (((YesOrNoModel)qModel).intention != null);
		} else if ( qModel instanceof CustomizedModel ) {
			result = (((CustomizedModel)qModel).intention != null);
		} 
		return result;
	}
}
