/*
 * Maps each baby event type to its icon, color and title resources, and builds the colored
 * one-line summary shown for an event record. The shared instance sInstance is itself the HashMap,
 * filled in the constructor from eoArray; lookups fall back to the _xxEnd entry for a null or
 * unmapped type. getAttributeDescriptionString takes a primary title (the resource text, or for
 * USERDEFINE the event's name), adds a secondary title built per type from the event JSON, and
 * colors the primary part. When an event's event_version is higher than the one registered in
 * eventVersionMap, it gets no custom primary title and an upgrade message as its secondary title.
 * The static single-color flag is saved through SPUtility and changes both icons and title colors.
 */
package com.velvivex.itofoo.event;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.velvivex.itofoo.eventparse.AskForLeave;
import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.ReminderEvent;
import com.velvivex.itofoolibrary.event.ChangeDressesFragment;
import com.velvivex.itofoolibrary.event.MedicineAuthorizationV2Fragment;
import com.velvivex.itofoolibrary.event.SchoolFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.SPUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A HashMap keyed by event type, so each type has at most one EventObject; the constructor fills
 * it from eoArray, and callers normally go through sInstance rather than building their own.
 */
public class Event extends HashMap<ItofooProtocol.BabyEvent, Event.EventObject> {
	
	/**
	 * Holds the display resources of one event type. It is a non-static inner class, so each
	 * instance belongs to the Event that created it, here the one whose field initializer builds
	 * eoArray.
	 */
	public class EventObject {
		private final ItofooProtocol.BabyEvent mType;
		/**
		 * Drawable resource id, handed to ContextCompat.getDrawable by getEventImageDrawable.
		 */
		private final int mIcon;
		/**
		 * Color resource id, not a resolved ARGB value; getAttributeTitleString resolves it
		 * through the Resources.
		 */
		private final int mColor;
		/**
		 * String resource id used as the title whenever getPrimaryString returns null or empty.
		 */
		private final int mPrimaryTitle;
		
		public EventObject(ItofooProtocol.BabyEvent type,
				int icon,
				int color,
				int primaryTitle) {
			mType = type;
			mIcon = icon;
			mColor = color;
			mPrimaryTitle = primaryTitle;
		}
		
		public ItofooProtocol.BabyEvent getType() {
			return mType;
		}
		
		public int getIcon() {
			return mIcon;
		}
		
		public int getColor() {
			return mColor;
		}
		
		public int getPrimaryTitle() {
			return mPrimaryTitle;
		}
		
		/**
		 * Returns only the custom primary title, which is null except for USERDEFINE events of a
		 * supported version; callers must fall back to getPrimaryTitle() themselves.
		 */
		public String getPrimaryString(Context context,
				BabyInformation babyInfo,
				EventInformation eventInfo) {
			
			return Event.getPrimaryTitle(context, mType, babyInfo, eventInfo);
		}
		
		public String getSecondaryTitle(Context context,
				BabyInformation babyInfo,
				EventInformation eventInfo) {
			
			String secondaryTitle = Event.getSecondaryTitle(context, mType, babyInfo, eventInfo);
			// -4: waiting to be sent, -3: saved as draft
			if (eventInfo._tag == -4) {
				secondaryTitle = "[" + context.getString(R.string.wait_send) + "]"
						+ (secondaryTitle == null ? "" : secondaryTitle);
			}
			else if (eventInfo._tag == -3) {
				secondaryTitle = "[" + context.getString(R.string.draft) + "]"
						+ (secondaryTitle == null ? "" : secondaryTitle);
			}
			return secondaryTitle;
		}
	}
	
	/**
	 * The shared, fully filled map; isOldEventVersion and the static helpers read from it, so its
	 * entries and version table serve every caller.
	 */
	public final static Event sInstance = new Event();
	
	// let the whole application using this value
	public static boolean isSingleColor = false;
	
	/**
	 * Order in the array has no effect, since each entry is stored under its own type. Several
	 * types share resources, for example BREAKFAST, LUNCH and SUPPER, or DEFECATE and DEFECATEV2.
	 * The last entry, _xxEnd, is the fallback returned for any type not listed here.
	 */
	private EventObject[] eoArray = new EventObject[] {
			new EventObject(BabyEvent.ARRIVAL, 		R.drawable.arrival_s, 		R.color.event_color_arrival,		R.string.event_list_arrival),
			new EventObject(BabyEvent.LEAVE, 			R.drawable.leave_s, 		R.color.event_color_leave,			R.string.event_list_leave),
			new EventObject(BabyEvent.DRINKMILK, 		R.drawable.milk_s, 			R.color.event_color_milk,			R.string.event_list_milk),
			new EventObject(BabyEvent.DRINKWATER,		R.drawable.water_s, 		R.color.event_color_water, 			R.string.event_list_water),
			new EventObject(BabyEvent.SUBFOOD, 		R.drawable.subfood_s, 		R.color.event_color_subfood,		R.string.event_list_subfood),
			
			new EventObject(BabyEvent.BREAKFAST, 		R.drawable.dinner_s, 		R.color.event_color_dinner,			R.string.event_list_breakfast),
			new EventObject(BabyEvent.LUNCH, 			R.drawable.dinner_s, 		R.color.event_color_dinner,			R.string.event_list_lunch),
			new EventObject(BabyEvent.SUPPER, 		R.drawable.dinner_s, 		R.color.event_color_dinner,			R.string.event_list_dinner),
			
			new EventObject(BabyEvent.DEFECATE, 		R.drawable.bianbian_s, 		R.color.event_color_bianbian,		R.string.event_list_defecate),
			new EventObject(BabyEvent.DEFECATEV2, 	R.drawable.bianbian_s, 		R.color.event_color_bianbian,		R.string.event_list_defecate),
			new EventObject(BabyEvent.DIAPER, 		R.drawable.diaper_s, 		R.color.event_color_diaper,			R.string.event_list_diaper), 
			
			new EventObject(BabyEvent.ACTIVITY, 		R.drawable.activity_s, 		R.color.event_color_activity, 		R.string.event_list_activity),
			new EventObject(BabyEvent.EMOTION, 		R.drawable.motion_s, 		R.color.event_color_motion, 		R.string.event_list_motion),
			new EventObject(BabyEvent.SLEEP, 			R.drawable.sleep_s, 		R.color.event_color_sleep, 			R.string.event_list_sleep),
			
			new EventObject(BabyEvent.BATH,			R.drawable.bath_s, 			R.color.event_color_bath, 			R.string.event_clean_bath),
			new EventObject(BabyEvent.BRUSHTEETH,		R.drawable.brushteeth_s, 	R.color.event_color_brushteeth,		R.string.event_clean_brushteeth),
			new EventObject(BabyEvent.CUTNAIL, 		R.drawable.cutnail_s, 		R.color.event_color_cutnail,		R.string.event_clean_cutnail),
			
			new EventObject(BabyEvent.DRUG, 			R.drawable.drug_s, 			R.color.event_color_drug, 			R.string.event_list_drug),
			new EventObject(BabyEvent.CLEANNOSE, 		R.drawable.cleannose_s, 	R.color.event_color_cleannose, 		R.string.event_clean_nose),
			new EventObject(BabyEvent.ACCIDENT, 		R.drawable.accident_s, 		R.color.event_color_accident, 		R.string.event_list_accident),
			
			new EventObject(BabyEvent.CLEAN, 			R.drawable.clean_s, 		R.color.event_color_clean, 			R.string.event_list_clean),
			new EventObject(BabyEvent.NEEDS, 			R.drawable.need_s, 			R.color.event_color_need, 			R.string.event_list_needs),
			new EventObject(BabyEvent.APPETITE, 		R.drawable.appetite_s, 		R.color.event_color_appetite, 		R.string.event_list_appetite),
			new EventObject(BabyEvent.NEWFOUND, 		R.drawable.newfound_s, 		R.color.event_color_newfound, 		R.string.event_title_newfound),
			new EventObject(BabyEvent.REMARK, 		R.drawable.remark_s, 		R.color.event_color_remark, 		R.string.event_title_remark),
			
			new EventObject(BabyEvent.PHOTO, 			R.drawable.photo_s, 		R.color.event_color_photo, 			R.string.main_entry_photo),
			new EventObject(BabyEvent.TEMPERATURE, 		R.drawable.temp_s, 			R.color.event_color_temp, 			R.string.event_temp),
			new EventObject(BabyEvent.ABSENCE, 			R.drawable.absence_s, 		R.color.event_color_absence, 		R.string.event_absence),
			new EventObject(BabyEvent.BREAST, 			R.drawable.feeding_s, 		R.color.event_color_feeding, 		R.string.event_nurse),
			new EventObject(BabyEvent.BROADCAST, 		R.drawable.broadcast_s, 	R.color.event_color_broadcast, 		R.string.event_list_broadcast),
			new EventObject(BabyEvent.EXTRAMEAL, 		R.drawable.extrameal_s, 	R.color.event_color_extrameal, 		R.string.event_title_extrameal),
			new EventObject(BabyEvent.VIDEO, 			R.drawable.video_s, 		R.color.event_color_video, 			R.string.event_list_video),
			new EventObject(BabyEvent.MEDICINE_AUTHORIZATION, 		R.drawable.entrust_s, 	R.color.event_color_medicine_auth, 		R.string.event_list_medicine_auth),
			new EventObject(BabyEvent.PICKUP_KIDS_AUTHORIZATION, 	R.drawable.pickup_kids_s, 	R.color.event_color_pickup_kids_auth, 		R.string.event_pickup_kids_auth),
			new EventObject(BabyEvent.GENERAL_AUTHORIZATION, 		R.drawable.parent_s, 		R.color.event_color_general_auth, 		R.string.event_list_general_auth),
			
			new EventObject(BabyEvent.HEALTH, 			R.drawable.health_s, 		R.color.event_color_health, 		R.string.event_health),
			
			new EventObject(BabyEvent.MEDICINE_AUTHORIZATION_V2, 	R.drawable.entrust_s, 	R.color.event_color_medicine_auth, 		R.string.event_list_medicine_auth),
			
			new EventObject(BabyEvent.ASK_FOR_LEAVE, 		R.drawable.askleave_s, 	R.color.event_color_askleave, 		R.string.event_askleave), 				
			
			new EventObject(BabyEvent.QUESTIONNAIRE, 		R.drawable.survey_s, 	R.color.event_color_survey, 		R.string.event_survey),
			
			new EventObject(BabyEvent.INDIVIDUAL_DEVELOPMENT, R.drawable.grow_s, 	R.color.event_color_development, 	R.string.event_title_development),
			new EventObject(BabyEvent.PICKUP_KIDS_REMIND, 		R.drawable.pickup_s, 		R.color.event_color_pickup_kids_remind, R.string.event_pickremind),
			
			new EventObject(BabyEvent.SNACK, 			R.drawable.pastry_s, 		R.color.event_color_snack, 			R.string.event_snack),
			new EventObject(BabyEvent.CHANGEDRESSES, 			R.drawable.chclothes_s, 	R.color.event_color_chclothes, 			R.string.event_chclothes),
			new EventObject(BabyEvent.REPORT, 			R.drawable.report_s, 		R.color.event_color_report, 		R.string.event_report),
			new EventObject(BabyEvent.USERDEFINE, 		R.drawable.table_s, 		R.color.event_color_table, 			R.string.event_table),
			new EventObject(BabyEvent.VEHICLE, 		R.drawable.schoolbus_s, R.color.event_color_vehicle, 		R.string.event_vehicle),
			new EventObject(BabyEvent.POTTYTRAINING, 		R.drawable.pottytraining, R.color.event_color_pottytraining, 				R.string.event_pottytraining),
			new EventObject(BabyEvent.WASHHAND, 		R.drawable.washhand, R.color.event_color_washhand, 	R.string.event_clean_hands),
			new EventObject(BabyEvent.WASHFACE, 		R.drawable.washface, R.color.event_color_washface, 	R.string.event_clean_face),
			new EventObject(BabyEvent.CLEANHIP, 		R.drawable.washass, R.color.event_color_washhip, 	R.string.event_wash_hip),
			
			new EventObject(BabyEvent.REMINDER,	R.drawable.reminder,	R.color.event_color_reminder,	R.string.event_intimate_reminder),
			new EventObject(BabyEvent.CHARGE,	R.drawable.charge,	R.color.event_color_charge,	R.string.event_charge),
			new EventObject(BabyEvent.JOININ,	R.drawable.joinnotice,	R.color.event_color_joinin,	R.string.event_joinin),
			new EventObject(BabyEvent.ROLLCALL, R.drawable.rollcall, R.color.event_color_rollcall, R.string.roll_call_title),
			
			new EventObject(BabyEvent.COURSE,	R.drawable.curriculum_s,	R.color.event_color_course,	R.string.event_course),
			new EventObject(BabyEvent.LEARNINGZONE,	R.drawable.learningarea_s,	R.color.event_color_learningzone,	R.string.event_learningzone),
			
			new EventObject(BabyEvent._xxEnd, 		R.drawable.unknown_s, 		R.color.event_color_unknown, 		R.string.event_app_needupdate) // default
	};
	
	/**
	 * Maps the protocol's integer event code to the highest event_version this code can render; a
	 * type with no entry counts as version 0.
	 */
	private Map<Integer, Integer> eventVersionMap = new HashMap<Integer, Integer>();
		
	/**
	 * Field initializers run before this body, so eoArray is already built when the loop copies
	 * each entry into the map under its type.
	 */
	public Event() {
		for (int i = 0; i < eoArray.length; i++) {
			EventObject eo = eoArray[i];
			
			put(eo.getType(), eo);
		}
		
		initEventVersionMap();
	}
	
	/**
	 * Example: a code with no entry, including the -2 used when an event has no "type" key,
	 * returns 0.
	 */
	public int getEventVersion(int type) {
		Integer version = eventVersionMap.get(type);
		if (version == null) {
			return 0;
		}
		else {
			return version;
		}
	}
	
	/**
	 * Returns true when the event's event_version is higher than the version registered for its
	 * type. A missing event_version reads as 0, so it never counts as newer. The table comes from
	 * sInstance, not from this instance.
	 */
	public boolean isOldEventVersion(JSONObject event) {
		int version = Network.parseIntValue(event, "event_version", 0);
		int type = Network.parseIntValue(event, "type", -2);
		// Example: a BROADCAST event with event_version 4 is newer than the registered 3 and
		// returns true; one with version 3 or lower returns false.
		return version > sInstance.getEventVersion(type);
	}
	
	/**
	 * Entries are keyed by getEvent(), the integer code that appears in the event JSON "type"
	 * field.
	 */
	private void initEventVersionMap() {
		eventVersionMap.put(BabyEvent.ABSENCE.getEvent(), 0);
		eventVersionMap.put(BabyEvent.BROADCAST.getEvent(), 3);
		eventVersionMap.put(BabyEvent.QUESTIONNAIRE.getEvent(), 1);
		eventVersionMap.put(BabyEvent.REPORT.getEvent(), 1);
		
		eventVersionMap.put(BabyEvent.DEFECATEV2.getEvent(), 1);
		
		eventVersionMap.put(BabyEvent.REMARK.getEvent(), 3);
		
		eventVersionMap.put(BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent(), EventVersion.EV_MEDICINE_AUTH_V2);
		// QUESTIONNAIRE was already put above; this later put replaces it, so the table keeps
		// EventVersion.EV_QUESTIONNAIRE_V2 for that type.
		eventVersionMap.put(BabyEvent.QUESTIONNAIRE.getEvent(), EventVersion.EV_QUESTIONNAIRE_V2);
			
		eventVersionMap.put(BabyEvent.TEMPERATURE.getEvent(), EventVersion.EV_TEMPERATURE);
		eventVersionMap.put(BabyEvent.DIAPER.getEvent(), EventVersion.EV_DIAPER);
		eventVersionMap.put(BabyEvent.CHARGE.getEvent(), EventVersion.EV_CHARGE);
	}

	/**
	 * Never returns null as long as the _xxEnd entry is in the map: a null type or a type without
	 * an entry gets the _xxEnd EventObject.
	 */
	public static EventObject getEventObjectByTypeNonNull(
			ItofooProtocol.BabyEvent type) {
		if (type != null) {
			EventObject eo = sInstance.get(type);
			if (eo != null) {
				return eo;
			}
		}
		return sInstance.get(BabyEvent._xxEnd);
	}
	
	/**
	 * Updates the in-memory flag and also stores 1 or 0 under KEY_DISPLAY_MODE, which
	 * loadSingleColorMode reads back later.
	 */
	public static void setSingleColorMode(boolean singleColor) {
		isSingleColor = singleColor;
		SPUtility.putInt("sp_name_grantauth",
				"KEY_DISPLAY_MODE",
				singleColor ? 1 : 0);
	}
	
	/**
	 * A stored value of 0, or no stored value at all (default 0), means full color; any nonzero
	 * value turns single-color mode on.
	 */
	public static boolean loadSingleColorMode() {
		int value = SPUtility.getInt("sp_name_grantauth",
				"KEY_DISPLAY_MODE",
				0);
		isSingleColor = (value != 0);
		
		return isSingleColor;
	}
	
	public static int getEventImageDrawableId(
			ItofooProtocol.BabyEvent type) {
		// Goes through the non-null lookup, so unknown types get the _xxEnd icon id.
		return getEventObjectByTypeNonNull(type).getIcon();
	}
	
	public static Drawable getEventImageDrawable(Context context,
			ItofooProtocol.BabyEvent type) {
		Drawable eventImageDrawable = ContextCompat.getDrawable(
				context,
				getEventObjectByTypeNonNull(type).getIcon()
		);
		
		if (isSingleColor) {
			// mutate() gives this drawable its own state, so the tint does not spread to other
			// drawables loaded from the same resource; wrapping it lets DrawableCompat apply the
			// tint.
			Drawable wrappedDrawable = DrawableCompat.wrap(eventImageDrawable.mutate());
			DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, R.color.display_single_color));
			
			eventImageDrawable = wrappedDrawable;
		}
		
		return eventImageDrawable;
	}
	
	/**
	 * Builds the full list text for one event: a primary title, then a space and the secondary
	 * title if there is one. Returns null only when context is null; both titles are resolved
	 * through the EventObject found for the type.
	 */
	public static CharSequence getAttributeDescriptionString(
			Context context,
			ItofooProtocol.BabyEvent type,
			BabyInformation babyinfo,
			EventInformation eventinfo) {
		if (context == null) {
			return null;
		}
		
		final EventObject eo = getEventObjectByTypeNonNull(type);
		
		String primaryString = context.getString(eo.getPrimaryTitle());

		String str = eo.getPrimaryString(context, babyinfo, eventinfo);
		if (!TextUtils.isEmpty(str)) {
			primaryString = str;
		}
		
		String secondaryString = eo.getSecondaryTitle(context, babyinfo, eventinfo);
		
		// Single-color mode colors the primary part with display_single_color instead of the
		// type's own color; the secondary part stays uncolored either way.
		if (isSingleColor) {
			return getAttributeTitleString(context,
					R.color.display_single_color,
					primaryString,
					secondaryString);
		} else {
			int color = eo.getColor();
			return getAttributeTitleString(context,
					color,
					primaryString,
					secondaryString);
		}
	}
	
	/**
	 * The Color parameter is a color resource id. Example: primary "Milk" and secondary "200 ml"
	 * give "Milk 200 ml", with only the first four characters colored.
	 */
	public static CharSequence getAttributeTitleString(Context context,
			int Color,
			String primaryString, 
			String secondaryString) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		if (TextUtils.isEmpty(secondaryString)) {
			ssb.append(primaryString);
		} else {
			ssb.append(primaryString).append(" ").append(secondaryString);
		}
		// The span runs from 0 to the length of the primary text. INCLUSIVE_EXCLUSIVE means text
		// inserted at the very start would take the color, while text appended at the end would
		// not.
		ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(Color)), 0, primaryString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
     	return ssb;
	}
	
	// 将某些特殊字符转化成合适的格式，目前一个用处是将\n去掉
	public static String getShowString(String str) {
		// Null passes straight through, so callers can feed it parseStringValue results that
		// default to null.
		if (null == str)
			return null;
		
		// 将\r替换成空格, 将\n换成空格
		String datastr = str.replace('\r', ' ').replace('\n' , ' ');
		
		// Each character is replaced on its own, so "a\r\nb" becomes "a  b" with two spaces;
		// nothing is trimmed or collapsed.
		return datastr;
	}
	
	/**
	 * Gives a custom primary title only for USERDEFINE, taken from the event's "name" (empty if
	 * missing), and null for every other type. It also returns null for events newer than this
	 * code supports, so the caller falls back to the resource title.
	 */
	private static String getPrimaryTitle(Context context, ItofooProtocol.BabyEvent type, BabyInformation babyInfo, EventInformation eventInfo) {
		if (sInstance.isOldEventVersion(eventInfo._event)) {
			return null;
		}
		
		String title = null;
		// A null type is treated as _xxEnd, which lands in default and returns null; switching on
		// a null enum would otherwise throw.
		if (type == null) type = ItofooProtocol.BabyEvent._xxEnd;
		
		switch (type) {
		case USERDEFINE:
			title =  Network.parseStringValue(eventInfo._event, "name", "");
			break;
		default:
			title =  null;
			break;
		}
		return title;
	}
	
	/**
	 * Builds the text shown after the primary title from the event JSON. Most branches return at
	 * once; the others leave the text in title, which starts as "" so that branches that append,
	 * such as NEEDS and HEALTH, have something to append to. Events newer than this code supports
	 * get the upgrade message instead.
	 */
	private static String getSecondaryTitle(Context context, ItofooProtocol.BabyEvent type, BabyInformation babyInfo, EventInformation eventInfo) {
		if (sInstance.isOldEventVersion(eventInfo._event)) {
			return context.getString(R.string.event_upgrade_app);
		}
		
		String title = "";
		if (type == null) type = ItofooProtocol.BabyEvent._xxEnd;
		
		switch (type) {
		case ARRIVAL:
			{
				String strTitle = null;
				String guardian = Network.parseStringValue(eventInfo._event, "guardian", null);
				// The guardian key is passed to SchoolFragment.getGuardianRelation for the text;
				// when that text is empty, title becomes null and no secondary part is shown.
				strTitle = SchoolFragment.getGuardianRelation(context, guardian);
				
			    if (!TextUtils.isEmpty(strTitle)) {
			    	title = String.format(context.getString(R.string.event_arrival_guardian), strTitle);
			    } else {
			    	title = null;
			    }
			}
			break;
		case LEAVE:
			{
				String strTitle = null;
				String guardian = Network.parseStringValue(eventInfo._event, "guardian", null);
				strTitle = SchoolFragment.getGuardianRelation(context, guardian);
				
			    if (!TextUtils.isEmpty(strTitle)) {
			    	title = String.format(context.getString(R.string.event_leave_guardian), strTitle);
			    } else {
			    	title =  null;
			    }
			}
			break;
			
		case DRINKMILK:
			String content = Network.parseStringValue(eventInfo._event, "content", "");
			// When "index" is present, it takes priority over the free-text "content": 0 selects
			// the natural-milk label and any other value the compound label.
			if (eventInfo._event.has("index")) {
				int index = Network.parseIntValue(eventInfo._event, "index", 0);
				if (index == 0) {
					content = context.getString(R.string.event_milk_nature);
				} else {
					content = context.getString(R.string.event_milk_compound);
				}
			}
			
			// Example: index 0, vol 120 and detail "warm" give "<natural> 120 <ml>[warm]"; a
			// missing vol shows as 0.
			title = content + " " + Network.parseIntValue(eventInfo._event, "vol", 0) + " " + context.getString(R.string.event_babyfile_unit_ml);
			String detail = Network.parseStringValue(eventInfo._event, "detail", null);
			if (detail != null && detail.length() > 0) {
				title += "[" + detail + "]";
			}
			break;
			
		case DRINKWATER :
			title = Network.parseStringValue(eventInfo._event, "content", "");
			String unit = "";
			// All three keys must be present, although only unit and quantitystr are read. An unit
			// key not listed below leaves the unit empty, so the text ends in a space.
			if (eventInfo._event.has("unit")
					&& eventInfo._event.has("quantity")
					&& eventInfo._event.has("quantitystr")) {
				String unitKey = eventInfo._event.optString("unit");
				String quantityString = eventInfo._event.optString("quantitystr");
				
				if (unitKey.equalsIgnoreCase("drink_pot")) {
					unit = context.getString(R.string.event_drink_unit_pot);
				} else if (unitKey.equalsIgnoreCase("drink_cup")) {
					unit = context.getString(R.string.event_drink_unit_cup);
				} else if (unitKey.equalsIgnoreCase("drink_ml")) {
					unit = context.getString(R.string.event_babyfile_unit_ml);
				}
				
				title += " " + quantityString + " " + unit;
			}
			else {
				double drinkwater = Network.parseDoubleValue(eventInfo._event, "vol", 0);
				// Older records only carry a numeric vol, truncated toward zero: 150.7 is shown as
				// 150.
				title += " " + (int)drinkwater + " " + context.getString(R.string.event_babyfile_unit_ml);
			}
			break;
			
		case DIAPER :
			{
				String diaper = null;
				String descript = null;
				// Any nonzero onlycheck shows just the check label, and the descript note is
				// skipped, since descript stays null in that branch.
				if (Network.parseIntValue(eventInfo._event, "onlycheck", 0) != 0) {
					diaper = context.getString(R.string.event_diaper_state_onlycheck);
				} else {
					diaper = Network.parseStringValue(eventInfo._event, "detail", "");
					// A present index replaces the free-text detail: 0 gives the normal label, and
					// any other value the red-bottom label.
					if (eventInfo._event.has("index")) {
						int index = Network.parseIntValue(eventInfo._event, "index", 0);
						if (index == 0) {
							diaper = context.getString(R.string.event_diaper_normal);
						} else {
							diaper = context.getString(R.string.event_diaper_redass);
						}
					}
					descript = getShowString(Network.parseStringValue(eventInfo._event, "descript", null));
				}
				
				title = diaper;
				if (descript != null && descript.length() > 0) {
					title += "[" + descript + "]";
				}
			}
			break;
			
		case DEFECATE :
		case DEFECATEV2 :
			{
				String state = Network.parseStringValue(eventInfo._event, "state", null);
				String color = Network.parseStringValue(eventInfo._event, "color", null);
				String amount = Network.parseStringValue(eventInfo._event, "amount", null);
				String effect = null;
				
				if (eventInfo._event.has("stateindex")) {
					int stateindex = Network.parseIntValue(eventInfo._event, "stateindex", 0);
					// An index that is not listed falls back to the "else" label. The three index
					// tables number their choices independently.
					state = (stateindex == 0)
							? context.getString(R.string.event_shit_normal)
							: (stateindex == 1)?context.getString(R.string.event_shit_hard)
							: (stateindex == 2)?context.getString(R.string.event_shit_watery)
							: (stateindex == 3)?context.getString(R.string.event_shit_else)
							: (stateindex == 4)?context.getString(R.string.event_shit_soft)
							: (stateindex == 5)?context.getString(R.string.event_shit_porridge)
							: context.getString(R.string.event_shit_else);
				}
				if (eventInfo._event.has("colorindex")) {
					int colorindex = Network.parseIntValue(eventInfo._event, "colorindex", 0);
					// The old screen (DEFECATE) stores Black as 2 and Other as 3, the new one the reverse.
					boolean oldScreen = (type == ItofooProtocol.BabyEvent.DEFECATE);
					color = (colorindex == 0)
							? context.getString(R.string.event_shit_normal)
							: (colorindex == 1)?context.getString(R.string.event_shit_green)
							: (colorindex == (oldScreen ? 3 : 2))?context.getString(R.string.event_shit_else)
							: (colorindex == (oldScreen ? 2 : 3))?context.getString(R.string.event_shit_black)
							: (colorindex == 4)?context.getString(R.string.event_shit_yellow)
							: context.getString(R.string.event_shit_else);
				}
				if (eventInfo._event.has("amountindex")) {
					int amountindex = Network.parseIntValue(eventInfo._event, "amountindex", 0);
					// Any amount index other than 0, 1 or 2 falls back to the shared "else" label.
					amount = (amountindex == 0)
							? context.getString(R.string.event_appetite_normal)
							: (amountindex == 1)?context.getString(R.string.event_amount_little)
							: (amountindex == 2)?context.getString(R.string.event_amount_much)
							: context.getString(R.string.event_shit_else);
				}
				
				// redhip == 1 decides the effect first. Otherwise a non-empty effectlist shows the
				// red-bottom label if any element is above 0, and only when the list is missing or
				// empty does effectindex > 0 do the same.
				if (Network.parseIntValue(eventInfo._event, "redhip", 0) == 1) {
					effect = context.getString(R.string.event_diaper_redass);
				} else {
					int effectindex = Network.parseIntValue(eventInfo._event, "effectindex", 0);
					JSONArray effectlist = Network.parseJSONArrayValue(eventInfo._event, "effectlist");
					if (effectlist != null && effectlist.length() > 0) {
						for (int i = 0; i < effectlist.length(); ++i) {
							if (effectlist.optInt(i) > 0) {
								effect = context.getString(R.string.event_diaper_redass);
								break;
							}
						}
					} else if (effectindex > 0) {
						effect = context.getString(R.string.event_diaper_redass);
					}
				}
				
				// A field with no index and no text is shown as "label:null", except the amount and the
				// effect, which are left out when they have no value (old records have no amount).
				String stateStr = context.getString(R.string.event_shit_state) + ":"
						+ state;
				String colorStr = context.getString(R.string.event_shit_color) + ":"
						+ color;
				String amountStr = context.getString(R.string.event_sniver_volume) + ":"
						+ amount;
				String effectStr = context.getString(R.string.event_shit_effect) + ":"
						+ effect;
				
				// Example: stateindex 0, colorindex 4, no amount, no effect and detail "x" give
				// "<state>:<normal>, <color>:<yellow>, <detail label>:x".
				title = stateStr + ", " + colorStr;
				if (amount != null) {
					title += ", " + amountStr;
				}
				if (effect != null) {
					title += ", " + effectStr;
				}
				
				String desc = context.getString(R.string.event_survey_detail);
				String detail_ = getShowString(Network.parseStringValue(eventInfo._event, "detail", null));
				if (detail_ != null && detail_.length() > 0) {
					title += ", " + desc + ":" + detail_;
				}
			}
			break;
			
		case APPETITE :
			String appetite = Network.parseStringValue(eventInfo._event, "appetite", "");
			// Index 0 gives normal, 1 gives much, and any other value gives little; without an
			// index the free-text "appetite" field is used.
			if (eventInfo._event.has("index")) {
				int index = Network.parseIntValue(eventInfo._event, "index", 0);
				if (index == 0) {
					appetite = context.getString(R.string.event_appetite_normal);
				} else if (index == 1) {
					appetite = context.getString(R.string.event_appetite_much);
				} else {
					appetite = context.getString(R.string.event_appetite_little);
				}
			}
			
			String note = getShowString(Network.parseStringValue(eventInfo._event, "detail", null));
			if (!TextUtils.isEmpty(note)) {
				appetite += "[" + note + "]";
			}
			
			return appetite;
			
		case SLEEP :
			// Only indexes 0 to 3 produce text, and only index 2 (unease) appends the detail note;
			// a missing or other index returns null.
			if (eventInfo._event.has("index")) {
				int index = Network.parseIntValue(eventInfo._event, "index", 0);
				if (index == 0) {
					return context.getString(R.string.event_sleep_normal);
				} else if (index == 1) {
					return context.getString(R.string.event_sleep_peace);
				} else if (index == 2) {
					String s = context.getString(R.string.event_sleep_unease);
					String sleepDetail = getShowString(Network.parseStringValue(eventInfo._event, "detail", null));
					if (!TextUtils.isEmpty(sleepDetail)) {
						s += "[" + sleepDetail + "]";
					}
					return s;
				} else if (index == 3) {
					return context.getString(R.string.event_sleep_no_afternoon_sleep);
				}
			}
			return null;
			
		case NEWFOUND :
		case REMARK :
		case ACCIDENT :
			title =  Network.parseStringValue(eventInfo._event, "content", "");
			break;
			
		case DRUG :
			// The note is shown unchanged, without getShowString, so line breaks in it remain.
			String note_ = Network.parseStringValue(eventInfo._event, "note", null);
			if (!TextUtils.isEmpty(note_)) {
				return note_;
			}
			return null;
			
		case BATH :
			// Only washhair == 1 produces text; any other value gives null, so nothing follows the
			// title.
			if (1 == Network.parseIntValue(eventInfo._event, "washhair", 0)) {
				title = context.getString(R.string.event_wash_hair);
			} else {
				title = null;
			}
			break;
			
		case WASHHAND :
		case WASHFACE :
			// When train is not 1, this returns title, which is still "" at this point.
			if (Network.parseIntValue(eventInfo._event, "train", 0) == 1) {
				return context.getString(R.string.event_train_doself);
			}
			return title;
			
		case BRUSHTEETH :
		{
			int cleaningtool = Network.parseIntValue(eventInfo._event, "cleaningtool", 0);
			int gargle = Network.parseIntValue(eventInfo._event, "gargle", 0);
			int brushteeth = Network.parseIntValue(eventInfo._event, "brushteeth", 0);
			// A done-by-self flag wins over the tool list. With cleaningtool == 1, results
			// ["a","b"] give "(a,b)"; an empty or missing list leaves title as "".
			if ((gargle == 1) || (brushteeth == 1)) {
				title = context.getString(R.string.event_train_doself);
			} else if (cleaningtool == 1) {
				JSONArray cleaningtoolresults = Network.parseJSONArrayValue(eventInfo._event, "cleaningtoolresult");
				if (cleaningtoolresults != null && cleaningtoolresults.length() > 0) {
					StringBuilder sb = new StringBuilder("(");
					for (int i = 0; i < cleaningtoolresults.length(); ++i) {
						if (i > 0)
							sb.append(",");
						sb.append(cleaningtoolresults.optString(i));
					}
					sb.append(")");

					title = sb.toString();
				}
			}
		}
			break;
			
		case EMOTION :
		case SUBFOOD :
		case BREAKFAST :
		case LUNCH :
		case SUPPER :
		case EXTRAMEAL :
		case SNACK:
		case ACTIVITY :
		case COURSE :
		case LEARNINGZONE :
		{
			JSONArray contents = null;
			// The same joining logic reads a type-specific array key: "emtion", "action",
			// "itemstr", or "content" for the meal types.
			if (type == BabyEvent.EMOTION) {
				contents = Network.parseJSONArrayValue(eventInfo._event, "emtion");
			} else if (type == BabyEvent.ACTIVITY) {
				contents = Network.parseJSONArrayValue(eventInfo._event, "action");
			} else if (type == BabyEvent.COURSE || type == BabyEvent.LEARNINGZONE) {
				contents = Network.parseJSONArrayValue(eventInfo._event, "itemstr");
			} else {
				contents = Network.parseJSONArrayValue(eventInfo._event, "content");
			}
			if (contents != null && contents.length() > 0) {
				String newvalue = "";
				// Items are joined with ", ". An item that is empty still gets its separator, so
				// ["rice","","soup"] gives "rice, , soup"; an item that throws skips both the item
				// and its separator through the continue.
				for (int i = 0; i < contents.length(); ++i) {
					try {
						String item = contents.getString(i);
						if (item != null && item.length() > 0)
							newvalue += item;
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}

					if (i < contents.length() - 1)
						newvalue += ", ";						
				}
				title = newvalue;
			}
			
			// The free-text "else" note is added after the list, with ", " only if something is
			// already there.
			String note_else = getShowString(Network.parseStringValue(eventInfo._event, "else", null));
			if (note_else != null && note_else.length() > 0) {
				if (title.length() > 0)
					title += ", ";
				
				title += note_else;
			}
			
			// Only the meal types add an appetite label, after "; ". Index 0, 1 and 2 map to
			// normal, much and little; any other index adds nothing.
			if (type == BabyEvent.SUBFOOD
					|| type == BabyEvent.BREAKFAST
					|| type == BabyEvent.LUNCH
					|| type == BabyEvent.SUPPER
					|| type == BabyEvent.EXTRAMEAL
					|| type == BabyEvent.SNACK) {
				String appetiteStr = null;
				
				if (eventInfo._event.has("index")) {
					int index = Network.parseIntValue(eventInfo._event, "index", 0);
					appetiteStr = (index == 0)
							? context.getString(R.string.event_appetite_normal)
							: (index == 1)?context.getString(R.string.event_appetite_much)
							: (index == 2)?context.getString(R.string.event_appetite_little)
							: null;
				}
				
				if (!TextUtils.isEmpty(appetiteStr)) {
					title += "; ";
					title += appetiteStr;
				}
			}
			
			break;
		}
			
		case NEEDS :
		{
			JSONArray needs = Network.parseJSONArrayValue(eventInfo._event, "content");
			JSONArray amounts = Network.parseJSONArrayValue(eventInfo._event, "amount");
			if (needs != null && needs.length() > 0) {
				for (int i = 0; i < needs.length(); ++i) {
					String item = needs.optString(i);
					// A positive amount at the same position is added in parentheses. Example:
					// needs ["diapers","wipes"] with amounts [2,0] give "diapers(2), wipes"; a
					// missing amounts array adds no counts.
					if (!TextUtils.isEmpty(item) && amounts != null && amounts.optInt(i) > 0) {
						item += "(" + amounts.optInt(i) + ")";
					}
					if (item != null && item.length() > 0)
						title += item;
					
					if (i < needs.length() - 1)
						title += ", ";
				}
			}
			
			String needsElse = getShowString(Network.parseStringValue(eventInfo._event, "else", null));
			if (needsElse != null && needsElse.length() > 0) {
				if (title.length() > 0)
					title += ", ";
				
				title += needsElse;
			}
		}
			break;
			
		case CLEAN :
		{
			// Same joining rules as the list types above, but with no "else" note, and an empty or
			// missing array gives "".
			JSONArray contents = Network.parseJSONArrayValue(eventInfo._event, "content");
			if (contents != null && contents.length() > 0) {
				String newvalue = "";
				for (int i = 0; i < contents.length(); ++i) {
					try {
						String item = contents.getString(i);
						if (item != null && item.length() > 0)
							newvalue += item;
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					
					if (i < contents.length() - 1)
						newvalue += ", ";
				}
				title = newvalue;
			} else {
				title = "";
			}
		}
			break;
		case CLEANNOSE :
			// The array order matches the stored indexes: stateindex 0 is thick, 1 common and 2
			// thin; volindex 0 is much; colorindex 0 is yellow up to 3 for white.
			String[] stateBis = {
				context.getString(R.string.event_sniver_thick),
				context.getString(R.string.event_sniver_common),
				context.getString(R.string.event_sniver_thin)
			};
			String[] volumeBis = {
					context.getString(R.string.event_sniver_much),
					context.getString(R.string.event_sniver_normal), 
					context.getString(R.string.event_sniver_little)
			};
			String[] colorBis = {
					context.getString(R.string.event_sniver_yellow),
					context.getString(R.string.event_sniver_green),
					context.getString(R.string.event_sniver_transparent),
					context.getString(R.string.event_sniver_white),
				};
			
			// Parts are added in the order color, state, volume. Each one is added only when its
			// index is in range, and the default of -1 skips a value that cannot be parsed.
			// Example: colorindex 1 and volindex 0 give "<color>:<green>, <volume>:<much>".
			if (eventInfo._event.has("colorindex")) {
				int colorindex = Network.parseIntValue(eventInfo._event, "colorindex", -1);
				if (colorindex >= 0 && colorindex < colorBis.length) {
					title = context.getString(R.string.event_sniver_color)
							+ ":" + colorBis[colorindex];
				}
			}
			if (eventInfo._event.has("stateindex")) {
				int stateindex = Network.parseIntValue(eventInfo._event, "stateindex", -1);
				if (stateindex >= 0 && stateindex < stateBis.length) {
					if (!TextUtils.isEmpty(title)) {
						title += ", ";
					}
					title += context.getString(R.string.event_sniver_state)
							+ ":" + stateBis[stateindex];
				}
			}
			if (eventInfo._event.has("volindex")) {
				int volindex = Network.parseIntValue(eventInfo._event, "volindex", -1);
				if (volindex >= 0 && volindex < volumeBis.length) {
					if (!TextUtils.isEmpty(title)) {
						title += ", ";
					}
					title += context.getString(R.string.event_sniver_volume)
							+ ":" + volumeBis[volindex];
				}
			}
			break;
		case ABSENCE:
			// Reason 0, 1 and 2 give sick, casual and other leave, and any other value gives "".
			// The note is then added in brackets, so a record with only a note shows "[note]".
			if (eventInfo._event.has("reason")) {
				int reason = Network.parseIntValue(eventInfo._event, "reason", 0);
				title = (reason == 0)
						? context.getString(R.string.event_absence_sick_leave)
						: (reason == 1)
						? context.getString(R.string.event_absence_casual_leave)
						: (reason == 2)
						? context.getString(R.string.event_absence_other_leave)
						: "";
			}
			
			if (eventInfo._event.has("note")) {
				String note2 = Network.parseStringValue(eventInfo._event, "note", null);
				if (!TextUtils.isEmpty(note2)) {
					title += "[" + note2 + "]";
				}
			}
			break;
		case BREAST:
			String breast = "";
			long lefttime = 0;
			if (eventInfo._event.has("duration")) {
				JSONObject duration = Network.parseJSONObjectValue(eventInfo._event, "duration");
				if (duration != null) {
					// The left side is checked first, so a duration with both keys only shows the
					// left time. A duration with neither key shows the left label with 0 seconds.
					if (duration.has("left")) {
						breast = context.getString(R.string.event_nurse_left);
						lefttime = Network.parseLongValue(duration, "left", 0);					
					} else if (duration.has("right")) {
						breast = context.getString(R.string.event_nurse_right);
						lefttime = Network.parseLongValue(duration, "right", 0);
					} else {
						breast = context.getString(R.string.event_nurse_left);
						lefttime = 0;
					}
				}
			}
			// Example: 3725 seconds give hours 1 and mins 2, shown as "1<hour>2<min>". Seconds
			// past the last whole minute are not printed, and exactly 3600 shows as "1<hour>"
			// because zero parts are left out.
			long hours_ = lefttime/3600;
			long mins = (lefttime%3600)/60;
			long secs = lefttime%60;
			// Below 60 seconds, including when there is no duration at all (breast stays ""), the
			// text is the "less than a minute" label after a space.
			if (lefttime < 60) {
				return breast + " " + context.getString(R.string.event_nurse_less_then_one_minute);
			} else {
				String hour = context.getString(R.string.event_nurse_hour);
				String min = context.getString(R.string.event_nurse_min);
				
				return breast + " " + (hours_ > 0 ? (String.format("%d", hours_) + hour) : "") + (mins > 0 ? String.format("%d", mins) + min : "");
			}
		case TEMPERATURE :
			{
				double dtemp = Network.parseDoubleValue(eventInfo._event, "temp", 0);
				// Only when record is true is the body part shown; bodypartindex defaults to 1,
				// the head, and any index outside 1 to 5 also shows the head label.
				boolean longpress = Network.parseBooleanExValue(eventInfo._event, "record", false);
				int bodypartindex = Network.parseIntValue(eventInfo._event,
						"bodypartindex", 1);
				
				if (longpress) {
					String bodypartstr;
					switch (bodypartindex) {
						case 1: 
							bodypartstr = context.getString(R.string.event_temp_head);
						break;
						case 2: 
							bodypartstr = context.getString(R.string.event_temp_ear);
						break;
						case 3: 
							bodypartstr = context.getString(R.string.event_temp_mouth);
						break;
						case 4: 
							bodypartstr = context.getString(R.string.event_temp_armpit);
						break;
						case 5: 
							bodypartstr = context.getString(R.string.event_temp_anus);
						break;
						default :
							bodypartstr = context.getString(R.string.event_temp_head);
						break;
					}
					
					// %.1f keeps one decimal place, so a temp of 37 shows as "37.0℃"; a missing
					// temp shows "0.0℃".
					String tmp = String.format("%.1f℃", dtemp) + " [" + bodypartstr + "]";
					return tmp;
				} else {
					return String.format("%.1f℃", dtemp);
			    }
			}
			
		case BROADCAST:
		case VIDEO:
			// A present "content" key is returned as stored, line breaks included; a missing one
			// gives null so no secondary part is shown.
			if(eventInfo._event.has("content")) {
				String broadcast = Network.parseStringValue(eventInfo._event, "content", "");
				return broadcast;
			} else {
				return null;
			}

		case REPORT:
			String report = Network.parseStringValue(eventInfo._event, "note", "");
			
			// Only the guardian-care app adds the needs-reply marker: needreply must be true and
			// replyrelation empty or missing; otherwise the note is returned unchanged.
			if (!BaseApplication.sharedApplication().isApplicationGuardianCare()){
				//教职工版app, 不处理
			} else if (eventInfo._event.has("needreply")) { //家长版app
				boolean reply = Network.parseBooleanExValue(eventInfo._event, "needreply", false);
				String rplrel = Network.parseStringValue(eventInfo._event, "replyrelation", null);
				if (reply && TextUtils.isEmpty(rplrel)) {
					report = "[" + context.getString(R.string.event_report_guardian_needs_reply) + "]" + report;
				}
			}
			
			return report;
			
		case GENERAL_AUTHORIZATION:
			return Network.parseStringValue(eventInfo._event, "content", "");

		// Each symptom is listed only when its key holds a JSON object, in this fixed order,
		// joined with ", ". Example: fever with temp 38.5 plus cough gives "<fever>(38.5℃),
		// <cough>"; the "else" note goes last and is not passed through getShowString.
		case HEALTH:
			title = "";
			
			if (eventInfo._event.has("fever")) {
				JSONObject fever = Network.parseJSONObjectValue(eventInfo._event, "fever");
				if (fever != null) {
					if (!title.isEmpty()) {
						title += ", ";
					}
					double temp = Network.parseDoubleValue(fever, "temp", 0);
					title += context.getString(R.string.event_health_fever) + "(" + String.format("%.1f℃", temp) + ")";
				}
			}
			if (eventInfo._event.has("rhinobyon")) {
				JSONObject rhinobyon = Network.parseJSONObjectValue(eventInfo._event, "rhinobyon");
				if (rhinobyon != null) {
					if (!title.isEmpty()) {
						title += ", ";
					}
					title += context.getString(R.string.event_health_rhinobyon);
				}
			}
			if (eventInfo._event.has("runningnose")) {
				JSONObject runningnose = Network.parseJSONObjectValue(eventInfo._event, "runningnose");
				if (runningnose != null) {
					if (!title.isEmpty()) {
						title += ", ";
					}
					title += context.getString(R.string.event_health_sniver);
				}
			}
			if (eventInfo._event.has("cough")) {
				JSONObject cough = Network.parseJSONObjectValue(eventInfo._event, "cough");
				if (cough != null) {
					if (!title.isEmpty()) {
						title += ", ";
					}
					title += context.getString(R.string.event_health_cough);
				}
			}
			if (eventInfo._event.has("vomit")) {
				JSONObject vomit = Network.parseJSONObjectValue(eventInfo._event, "vomit");
				if (vomit != null) {
					if (!title.isEmpty()) {
						title += ", ";
					}
					title += context.getString(R.string.event_health_vomit);
				}
			}
			if (eventInfo._event.has("diarrhoea")) {
				JSONObject diarrhoea = Network.parseJSONObjectValue(eventInfo._event, "diarrhoea");
				if (diarrhoea != null) {
					if (!title.isEmpty()) {
						title += ", ";
					}
					title += context.getString(R.string.event_health_diarrhoea);
				}
			}
			if (eventInfo._event.has("hfmd")) {
				JSONObject hfmd = Network.parseJSONObjectValue(eventInfo._event, "hfmd");
				if (hfmd != null) {
					if (!title.isEmpty()) {
						title += ", ";
					}
					title += context.getString(R.string.event_health_hfmd);
				}
			}
			if (eventInfo._event.has("else")) {
				String notes = Network.parseStringValue(eventInfo._event, "else", null);
				if (!TextUtils.isEmpty(notes)) {
					if (!title.isEmpty()) {
						title += ", ";
					}
					title += notes;
				}
			}
			return title;

		case MEDICINE_AUTHORIZATION_V2 :
			MedicineAuthV2 medicineAuth = MedicineAuthV2.parseByJSONObject(eventInfo._event);
			return MedicineAuthorizationV2Fragment.formatReasonString(context, medicineAuth);
			
		case ASK_FOR_LEAVE :
			AskForLeave askforleave = AskForLeave.parse(eventInfo._event);
			String askforleavetypeString;
			// The comparison ignores case, so "Personal" also selects personal leave; a null or
			// any other reasonindex is shown as sick leave.
			if (askforleave.reasonindex != null
					&& askforleave.reasonindex.equalsIgnoreCase("personal")) {
				askforleavetypeString = context.getString(R.string.event_askleave_personal); //事假
			} else {
				askforleavetypeString = context.getString(R.string.event_askleave_sick); //病假
			}
			// note_ is the variable declared under DRUG; the whole switch body is one scope, so it
			// can be assigned again here.
			note_ = getShowString(askforleave.detail);
			if (!TextUtils.isEmpty(note_)) {
				title = askforleavetypeString + ":" + note_; 
			} else {
				title = askforleavetypeString;
			}
			return title;
			
		case QUESTIONNAIRE :
			// A "questionnaire" object returns its subject at once, which can be null; only
			// records without that object use the plain "content" field.
			JSONObject subjectInfo = Network.parseJSONObjectValue(eventInfo._event, "questionnaire");
			if (subjectInfo != null) {
				return Network.parseStringValue(subjectInfo, "subject", null);
			}
			
			title = Network.parseStringValue(eventInfo._event, "content", "");
			break;
		case INDIVIDUAL_DEVELOPMENT:
			title = Network.parseStringValue(eventInfo._event, "content", "");
			break;
		case PICKUP_KIDS_REMIND:
			// A missing minutesarrive is formatted as 0; the relation text comes from
			// BabyUtility.getGuardianRelation for the stored key.
			int minutes_arrive = Network.parseIntValue(eventInfo._event, "minutesarrive", 0);
			String guardian_key = Network.parseStringValue(eventInfo._event, "guardianrelation", null);
			
			return String.format(context.getString(R.string.event_pickremind_time_relation),
					BabyUtility.getGuardianRelation(context, guardian_key), minutes_arrive);
		
		case CHANGEDRESSES:
			JSONArray reason = Network.parseJSONArrayValue(eventInfo._event, "reason");
			if (reason != null && reason.length() > 0) {
				String newvalue = "";
				for (int i = 0; i < reason.length(); ++i) {
					String reasonKey = reason.optString(i);
					if (!TextUtils.isEmpty(reasonKey)) {
						// A key with a known string resource (non-zero id) is shown in its
						// localized form; an unknown key is shown as stored.
						int reasonRes = ChangeDressesFragment.getReasonResourceByKey(reasonKey);
						if (reasonRes != 0) {
							newvalue += context.getString(reasonRes);
						} else {
							newvalue += reasonKey;
						}
						
						if (i < reason.length() - 1) {
							newvalue += ", ";
						}
					}
				}
				title = newvalue;
			}
			
			String note_else = getShowString(Network.parseStringValue(eventInfo._event, "else", null));
			if (note_else != null && note_else.length() > 0) {
				if (title.length() > 0)
					title += ", ";
				
				title += note_else;
			}
			return title;

		case POTTYTRAINING:
			// Any non-null onlytrain value, even an empty string, shows only the push label and
			// skips the pee and defecate parts.
			if (Network.parseStringValue(eventInfo._event, "onlytrain", null) != null) {
				//判断是否是单纯推送一个如厕训练项
				return context.getString(R.string.event_pottytraining_onlytrain_push);
			}
			
			int pee = Network.parseIntValue(eventInfo._event, "peeindex", 0);
			int defecate = Network.parseIntValue(eventInfo._event, "defecateindex", 0);
			String peeStr = null;
			String defStr = null;
			String retStr = null;
			// Indexes 1 to 3 name the place as toilet, diaper or pants, while 0 leaves the part
			// out. Example: peeindex 1 and defecateindex 2 give
			// "<pee>:<toilet>，<defecate>:<diaper>" with a full-width comma; if both are 0 the
			// result is null.
			if (pee != 0){
				String peeWhere = null;
				if (pee == 1)
					peeWhere = context.getString(R.string.event_pottytraining_toilet);
				else if (pee == 2)
					peeWhere = context.getString(R.string.event_pottytraining_diaper);
				else if (pee == 3)
					peeWhere = context.getString(R.string.event_pottytraining_pants);
				peeStr = context.getString(R.string.event_pottytraining_pee) + ":" + peeWhere;
				retStr = peeStr;
			}
			if (defecate != 0){
				String defWhere = null;
				if (defecate == 1)
					defWhere = context.getString(R.string.event_pottytraining_toilet);
				else if (defecate == 2)
					defWhere = context.getString(R.string.event_pottytraining_diaper);
				else if (defecate == 3)
					defWhere = context.getString(R.string.event_pottytraining_pants);
				defStr = context.getString(R.string.event_pottytraining_defecate) + ":" + defWhere;
				
				if (retStr != null)
					retStr = retStr + "，" + defStr;
				else
					retStr = defStr;
			}
			return retStr;
		case PHOTO:
			String str = null;
			str = getShowString(Network.parseStringValue(eventInfo._event, "content", null));
			return str;
			
		case VEHICLE:
			int direction = Network.parseIntValue(eventInfo._event, "direction", 0);
			// Only direction 1 shows the send label; 0, a missing value or any other number shows
			// the pick-up label.
			return context.getString(direction == 1 ? R.string.event_vehicle_send : R.string.event_vehicle_pickup);
			
		case CHARGE:
		    return Network.parseStringValue(eventInfo._event, "name", "");

		case REMINDER:
			String reminderTag = ReminderEvent.getSecondaryTitle(context, babyInfo, eventInfo);
			return reminderTag;
			
		case JOININ:
			String tenantname = Network.parseStringValue(eventInfo._event, "communityname", "");
			// The community name fills the format argument of the string resource; a missing name
			// is passed as "".
			return context.getString(R.string.event_joinin_secondary_title, tenantname);
			
		case ROLLCALL:
			
			// If the class object or its classname is missing or empty, the result is "".
			// Otherwise the class name is shown, followed by the event's user name in " ( ... )"
			// when there is one.
			JSONObject rollcallClassInfo = Network.parseJSONObjectValue(eventInfo._event, "class");
			String rollcallClassName = Network.parseStringValue(rollcallClassInfo, "classname", null);
			if(!TextUtils.isEmpty(rollcallClassName)) {
				if(!TextUtils.isEmpty(eventInfo._username)){
					return rollcallClassName + " ( " + eventInfo._username + " )";
				}else{
					return rollcallClassName;
				}
			}
			
			return "";
			
		case USERDEFINE:
		default :
			// USERDEFINE has no secondary text here, because its name is used as the primary
			// title; every type without a case of its own also ends here with null.
			title =  null;
			break;
		}
		
		return title;
	}
	
}
