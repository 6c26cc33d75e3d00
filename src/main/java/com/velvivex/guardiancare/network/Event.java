/*
 * Maps each ItofooProtocol.BabyEvent type to what the UI shows for it: a title string resource, a
 * list icon drawable, a one-line description built from the event's JSON, and whether the type may
 * be deleted. getAttributeDescriptionString picks a label resource and an index into the colors
 * table for each type. It reads the event's fields through the Network parse helpers, flattens
 * free text with getShowString, and colors only the label with convertToColor. The title,
 * description and icon lookups treat a null type as _xxEnd so their enum switch never receives
 * null. The only shared state is the constant colors table.
 */
package com.velvivex.guardiancare.network;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.event.AbsenceFragment;
import com.velvivex.guardiancare.event.SchoolFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	/**
	 * Red, green and blue components from 0 to 255, read by convertToColor at the index given in
	 * colorIndex, so valid indices are 0 to 24. getAttributeDescriptionString uses index 22 for
	 * types it does not handle, 23 for temperature and 24 for absence.
	 */
	public static final int[][] colors = {
		{ 0x21, 0xa3, 0xb4 }, // 0
		{ 0xd7, 0x4f, 0x51 }, // 1
		{ 0xf3, 0xcb, 0x38 }, // 2
		{ 0x17, 0xac, 0x6c }, // 3
		{ 0x59, 0xbc, 0x86 }, // 4
		{ 0xed, 0xaa, 0xcb }, // 5
		{ 0x63, 0x53, 0xcd }, // 6
		{ 0xc7, 0x6f, 0xbe }, // 7
		{ 0x54, 0xbf, 0xe3 }, // 8
		{ 0x4c, 0x7c, 0xbe }, // 9
		{ 0xe7, 0x72, 0x61 }, // 10
		{ 0xdf, 0xdf, 0x3f }, // 11
		{ 0x4c, 0x7b, 0xbf }, // 12
		{ 0xd8, 0x4e, 0x4c }, // 13
		{ 0xef, 0x8a, 0x3a }, // 14
		{ 0x6a, 0x79, 0xd8 }, // 15
		{ 0x70, 0x87, 0x02 }, // 16
		{ 0x54, 0xc9, 0xec }, // 17
		{ 0xd8, 0xa3, 0x00 }, // 18
		{ 0x63, 0x61, 0xa4 }, // 19
		{ 0xa3, 0xdc, 0x1a }, // 20
		{ 0x9c, 0x68, 0x49 }, // 21
		{ 0x93, 0x98, 0xa2 }, // 22
		{ 0xf4, 0x86, 0x43 }, // 23
		{ 0x9a, 0x9a, 0x9a }, // 24
	};

	/**
	 * Returns the title string resource for the type, or -1 when the switch has no case for it.
	 * That includes PHOTO, OTHER, WAKEUP, _xxEnd and null, so callers must check for -1 before
	 * passing the result to getString.
	 */
	static int getEventNameId(ItofooProtocol.BabyEvent type) {
		int strId = -1;
		// A switch on a null enum throws NullPointerException, so null is replaced with _xxEnd,
		// which reaches no case and leaves -1.
		if (type == null) {
			type = ItofooProtocol.BabyEvent._xxEnd;
		}
		switch (type) {
		case ARRIVAL:
			strId = R.string.event_title_arrival;
			break;
		case LEAVE:
			strId = R.string.event_title_leave;
			break;
		case ACCIDENT:
			strId = R.string.event_title_accident;
			break;
		case NEWFOUND:
			strId = R.string.event_title_newfound;
			break;
		case REMARK:
			strId = R.string.event_title_remark;
			break;
		case ACTIVITY:
			strId = R.string.event_title_activity;
			break;
		case CLEAN:
			strId = R.string.event_title_clean;
			break;
		case BATH:
			strId = R.string.event_clean_bath;
			break;
		case CLEANNOSE:
			strId = R.string.event_clean_nose;
			break;
		case CUTNAIL:
			strId = R.string.event_clean_cutnail;
			break;
		case BRUSHTEETH:
			strId = R.string.event_clean_brushteeth;
			break;
		case DRUG:
			strId = R.string.event_title_drugs;
			break;
		case EMOTION:
			strId = R.string.event_title_motion;
			break;
		case NEEDS:
			strId = R.string.event_title_needs;
			break;
		case BREAKFAST:
			strId = R.string.event_title_breakfast;
			break;
		case LUNCH:
			strId = R.string.event_title_lunch;
			break;
		case SUPPER:
			strId = R.string.event_title_supper;
			break;
		case SUBFOOD:
			strId = R.string.event_title_fruit;
			break;
		case APPETITE:
			strId = R.string.event_title_appetite;
			break;
		case DRINKWATER:
			strId = R.string.event_title_drink;
			break;
		case DRINKMILK:
			strId = R.string.event_title_nurse;
			break;
		case DIAPER:
			strId = R.string.event_title_diaper;
			break;
		case DEFECATE:
			strId = R.string.event_title_shit;
			break;
		case SLEEP:
			strId = R.string.event_title_sleep;
			break;

		case TEMPERATURE:
			strId = R.string.event_temp;
			break;

		case ABSENCE:
			strId = R.string.event_absence;
			break;
		}
		return strId;
	}

	/**
	 * Has no bounds check: an index outside 0 to 24 throws ArrayIndexOutOfBoundsException. For
	 * example, index 12 gives Color.rgb(0x4c, 0x7c, 0xbe), an opaque color.
	 */
	public static int convertToColor(int colorIndex) {
		int red = colors[colorIndex][0];
		int green = colors[colorIndex][1];
		int blue = colors[colorIndex][2];
		return Color.rgb(red, green, blue);
	}

	/**
	 * Keeps free text on one line by turning each CR and each LF into a space, so "a\r\nb" becomes
	 * "a  b" with two spaces. A null input returns null, which callers treat as nothing to append.
	 */
	public static String getShowString(String text) {
		if (text == null) {
			return null;
		}
		return text.replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Returns "label description" with the label colored, or the label alone when no description
	 * was set. The cases that call event.has dereference event directly, so they need a non-null
	 * JSONObject.
	 */
	public static CharSequence getAttributeDescriptionString(
			Context context, ItofooProtocol.BabyEvent type, JSONObject event) {

		if (type == null) {
			type = ItofooProtocol.BabyEvent._xxEnd;
		}

		// Staying null means the result is the label alone. An empty string instead produces the
		// label followed by a single space, for example ACCIDENT with no content.
		String strDescrip = null;
		String strType;
		int resIdType;
		int colorIndex = 22;
		switch (type) {
		case ARRIVAL:
			resIdType = R.string.event_list_arrival;
			colorIndex = 12;
			// The raw guardian value is first mapped by SchoolFragment.getGuardianString. Only a
			// non-empty result is put into the arrival format string; otherwise the description
			// stays null.
			String sendMan = Network.parseStringValue(event, "guardian", null);
			sendMan = SchoolFragment.getGuardianString(context, sendMan);
			if (!TextUtils.isEmpty(sendMan)) {
				strDescrip = String.format(
						context.getString(R.string.event_arrival_guardian),
						sendMan);
			}
			break;
		case LEAVE:
			resIdType = R.string.event_list_leave;
			colorIndex = 12;
			// Mirrors ARRIVAL but uses the leave format string.
			String getMan = Network.parseStringValue(event, "guardian", null);
			getMan = SchoolFragment.getGuardianString(context, getMan);
			if (!TextUtils.isEmpty(getMan)) {
				strDescrip = String.format(
						context.getString(R.string.event_leave_guardian),
						getMan);
			}
			break;
		case ACCIDENT:
			resIdType = R.string.event_list_accident;
			colorIndex = 13;
			strDescrip = Network.parseStringValue(event, "content", "");
			break;
		case NEWFOUND:
			resIdType = R.string.event_title_newfound;
			colorIndex = 14;
			strDescrip = Network.parseStringValue(event, "content", "");
			break;
		case REMARK:
			resIdType = R.string.event_title_remark;
			colorIndex = 15;
			strDescrip = Network.parseStringValue(event, "content", "");
			break;
		case ACTIVITY:
			resIdType = R.string.event_list_activity;
			strDescrip = "";
			colorIndex = 0;
			// Joins the "action" array with ", ". The separator depends only on the position, so
			// an empty element still gets one and ["a", "", "b"] gives "a, , b". An element whose
			// getString throws is skipped along with its separator, so a failure at the last index
			// leaves a trailing ", ".
			JSONArray activitys = Network.parseJSONArrayValue(
					event, "action");
			if (activitys != null && activitys.length() > 0) {
				for (int i = 0; i < activitys.length(); ++i) {
					String activity = null;
					try {
						activity = activitys.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					if (activity != null && activity.length() > 0) {
						strDescrip += activity;
					}
					if (i < activitys.length() - 1) {
						strDescrip += ", ";
					}
				}
			}
			break;
		case CLEAN:
			resIdType = R.string.event_list_clean;
			strDescrip = "";
			colorIndex = 6;
			// Same join as ACTIVITY, over the "content" array.
			JSONArray cleans = Network.parseJSONArrayValue(event,
					"content");
			if (cleans != null && cleans.length() > 0) {
				for (int i = 0; i < cleans.length(); ++i) {
					String clean = null;
					try {
						clean = cleans.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					if (clean != null && clean.length() > 0) {
						strDescrip += clean;
					}
					if (i < cleans.length() - 1) {
						strDescrip += ", ";
					}
				}
			}
			break;
		case BATH:
			resIdType = R.string.event_clean_bath;
			colorIndex = 17;
			break;
		case CLEANNOSE:
			resIdType = R.string.event_clean_nose;
			colorIndex = 18;
			// The three index keys pick from these arrays. An index below 0 or past the end falls
			// back to entry 0 instead of throwing.
			int[] comState = { R.string.event_sniver_thick,
					R.string.event_sniver_common, R.string.event_sniver_thin };
			int[] comColor = { R.string.event_sniver_yellow,
					R.string.event_sniver_green,
					R.string.event_sniver_transparent, };
			int[] comVolume = { R.string.event_sniver_much,
					R.string.event_sniver_normal, R.string.event_sniver_little };
			strDescrip = "";
			// Only the colour part has no leading separator. When "colorindex" is absent but
			// "stateindex" is present, the description therefore starts with ", ".
			if (event.has("colorindex")) {
				int idxColor = Network.parseIntValue(event, "colorindex", 0);
				if (idxColor < 0 || idxColor >= comColor.length) {
					idxColor = 0;
				}
				strDescrip = context.getString(R.string.event_sniver_color)
						+ ":"
						+ context.getString(comColor[idxColor]);
			}
			if (event.has("stateindex")) {
				int idxState = Network.parseIntValue(event, "stateindex", 0);
				if (idxState < 0 || idxState >= comState.length) {
					idxState = 0;
				}
				strDescrip += ", "
						+ context.getString(R.string.event_sniver_state)
						+ ":" + context.getString(comState[idxState]);
			}
			if (event.has("volindex")) {
				int idxVol = Network.parseIntValue(event, "volindex", 0);
				if (idxVol < 0 || idxVol >= comVolume.length) {
					idxVol = 0;
				}
				strDescrip += ", "
						+ context.getString(R.string.event_sniver_volume)
						+ ":" + context.getString(comVolume[idxVol]);
			}
			break;
		case CUTNAIL:
			resIdType = R.string.event_clean_cutnail;
			colorIndex = 19;
			break;
		case BRUSHTEETH:
			resIdType = R.string.event_clean_brushteeth;
			colorIndex = 20;
			break;
		case DRUG:
			resIdType = R.string.event_list_drug;
			colorIndex = 4;
			// The note is used as stored, without getShowString. An empty or missing note leaves
			// the label alone.
			String drugNote = Network.parseStringValue(event, "note", null);
			if (!TextUtils.isEmpty(drugNote)) {
				strDescrip = drugNote;
			}
			break;
		case EMOTION:
			resIdType = R.string.event_list_motion;
			strDescrip = "";
			colorIndex = 9;
			// The key is read exactly as "emtion", so a producer must write that spelling. The
			// join works as in ACTIVITY.
			JSONArray emotions = Network.parseJSONArrayValue(
					event, "emtion");
			if (emotions != null && emotions.length() > 0) {
				for (int i = 0; i < emotions.length(); ++i) {
					String emotion = null;
					try {
						emotion = emotions.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					if (emotion != null && emotion.length() > 0) {
						strDescrip += emotion;
					}
					if (i < emotions.length() - 1) {
						strDescrip += ", ";
					}
				}
			}
			break;
		case NEEDS:
			resIdType = R.string.event_list_needs;
			strDescrip = "";
			colorIndex = 10;
			// List items come from "content" and the free text from "else".
			JSONArray needs = Network.parseJSONArrayValue(
					event, "content");
			if (needs != null && needs.length() > 0) {
				for (int i = 0; i < needs.length(); ++i) {
					String need = null;
					try {
						need = needs.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					if (need != null && need.length() > 0) {
						strDescrip += need;
					}
					if (i < needs.length() - 1) {
						strDescrip += ", ";
					}
				}
			}
			// The free text has its line breaks flattened and is added after the list. It gets a
			// ", " in front only when the list produced something, so ["a","b"] with "c\nd" gives
			// "a, b, c d".
			String needsElse = Network.parseStringValue(event, "else", null);
			needsElse = getShowString(needsElse);
			if (needsElse != null && needsElse.length() > 0) {
				if (strDescrip.length() > 0) {
					strDescrip += ", ";
				}
				strDescrip += needsElse;
			}
			break;
		case BREAKFAST:
			resIdType = R.string.event_list_breakfast;
			strDescrip = "";
			colorIndex = 3;
			// Same list-plus-"else" build as NEEDS.
			JSONArray breakfasts = Network.parseJSONArrayValue(
					event, "content");
			if (breakfasts != null && breakfasts.length() > 0) {
				for (int i = 0; i < breakfasts.length(); ++i) {
					String breakfast = null;
					try {
						breakfast = breakfasts.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					if (breakfast != null && breakfast.length() > 0) {
						strDescrip += breakfast;
					}
					if (i < breakfasts.length() - 1) {
						strDescrip += ", ";
					}
				}
			}
			String breakfastElse = Network.parseStringValue(
					event, "else", null);
			breakfastElse = getShowString(breakfastElse);
			if (breakfastElse != null && breakfastElse.length() > 0) {
				if (strDescrip.length() > 0) {
					strDescrip += ", ";
				}
				strDescrip += breakfastElse;
			}
			break;
		case LUNCH:
			resIdType = R.string.event_list_lunch;
			strDescrip = "";
			colorIndex = 3;
			// Same list-plus-"else" build as NEEDS.
			JSONArray luches = Network.parseJSONArrayValue(event,
					"content");
			if (luches != null && luches.length() > 0) {
				for (int i = 0; i < luches.length(); ++i) {
					String lunch = null;
					try {
						lunch = luches.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					if (lunch != null && lunch.length() > 0) {
						strDescrip += lunch;
					}
					if (i < luches.length() - 1) {
						strDescrip += ", ";
					}
				}
			}
			String lunchElse = Network.parseStringValue(event, "else", null);
			lunchElse = getShowString(lunchElse);
			if (lunchElse != null && lunchElse.length() > 0) {
				if (strDescrip.length() > 0) {
					strDescrip += ", ";
				}
				strDescrip += lunchElse;
			}
			break;
		case SUPPER:
			resIdType = R.string.event_list_dinner;
			strDescrip = "";
			colorIndex = 3;
			// Same list-plus-"else" build as NEEDS, but the label comes from the dinner resource.
			JSONArray suppers = Network.parseJSONArrayValue(event,
					"content");
			if (suppers != null && suppers.length() > 0) {
				for (int i = 0; i < suppers.length(); ++i) {
					String supper = null;
					try {
						supper = suppers.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					if (supper != null && supper.length() > 0) {
						strDescrip += supper;
					}
					if (i < suppers.length() - 1) {
						strDescrip += ", ";
					}
				}
			}
			String dinnerElse = Network.parseStringValue(event, "else", null);
			dinnerElse = getShowString(dinnerElse);
			if (dinnerElse != null && dinnerElse.length() > 0) {
				if (strDescrip.length() > 0) {
					strDescrip += ", ";
				}
				strDescrip += dinnerElse;
			}
			break;
		case SUBFOOD:
			resIdType = R.string.event_list_subfood;
			strDescrip = "";
			colorIndex = 21;
			// Same list-plus-"else" build as NEEDS.
			JSONArray subfoods = Network.parseJSONArrayValue(
					event, "content");
			if (subfoods != null && subfoods.length() > 0) {
				for (int i = 0; i < subfoods.length(); ++i) {
					String subfood = null;
					try {
						subfood = subfoods.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					if (subfood != null && subfood.length() > 0) {
						strDescrip += subfood;
					}
					if (i < subfoods.length() - 1) {
						strDescrip += ", ";
					}
				}
			}
			String subfoodElse = Network.parseStringValue(
					event, "else", null);
			subfoodElse = getShowString(subfoodElse);
			if (subfoodElse != null && subfoodElse.length() > 0) {
				if (strDescrip.length() > 0) {
					strDescrip += ", ";
				}
				strDescrip += subfoodElse;
			}
			break;
		case APPETITE:
			resIdType = R.string.event_list_appetite;
			// The stored "appetite" text is used only when "index" is absent. Otherwise index 0
			// means normal, 1 means much, and any other value, including a negative one, means
			// little.
			strDescrip = Network.parseStringValue(event, "appetite", "");
			colorIndex = 16;
			if (event.has("index")) {
				int idxAppetite = Network.parseIntValue(event, "index", 0);
				switch (idxAppetite) {
				case 0:
					strDescrip = context.getString(R.string.event_appetite_normal);
					break;
				case 1:
					strDescrip = context.getString(R.string.event_appetite_much);
					break;
				default:
					strDescrip = context.getString(R.string.event_appetite_little);
					break;
				}
			}
			String detail = Network.parseStringValue(event, "detail", null);
			detail = getShowString(detail);
			if (detail != null && detail.length() > 0) {
				// Detail goes straight after the text in brackets with no space, for example
				// "normal[ate slowly]".
				strDescrip += "[" + detail + "]";
			}
			break;
		case DRINKWATER:
			resIdType = R.string.event_list_water;
			String waters = Network.parseStringValue(event, "content", "");
			colorIndex = 7;
			// A missing volume reads as 0. With content "warm" and vol 120 the text is "warm 120 "
			// followed by the ml unit string.
			int waterVol = Network.parseIntValue(event, "vol", 0);
			String strml = context.getString(R.string.event_babyfile_unit_ml);
			strDescrip = waters + " " + waterVol + " " + strml;
			break;
		case DRINKMILK:
			resIdType = R.string.event_list_milk;
			String milk = Network.parseStringValue(event, "content", "");
			colorIndex = 2;
			// When "index" is present it overrides "content": 0 selects the nature milk string and
			// any other value selects compound.
			if (event.has("index")) {
				int milkIdx = Network.parseIntValue(event, "index", 0);
				if (milkIdx == 0) {
					milk = context.getString(R.string.event_milk_nature);
				} else {
					milk = context.getString(R.string.event_milk_compound);
				}
			}
			int milkVol = Network.parseIntValue(event, "vol", 0);
			String strMlUnit = context.getString(R.string.event_babyfile_unit_ml);
			strDescrip = milk + " " + milkVol + " " + strMlUnit;
			break;
		case DIAPER:
			resIdType = R.string.event_list_diaper;
			colorIndex = 1;
			// A nonzero "onlycheck" replaces the whole description with the only-check string.
			// "detail", "index" and "descript" are then ignored.
			int onlycheck = Network.parseIntValue(event, "onlycheck", 0);
			if (onlycheck != 0) {
				strDescrip = context.getString(R.string.event_diaper_state_onlycheck);
			} else {
				strDescrip = Network.parseStringValue(event, "detail", "");
				// In the else branch, "index" overrides "detail": 0 gives the normal string and
				// any other value gives the other one. The bracketed "descript" text is appended
				// afterwards in either case.
				if (event.has("index")) {
					int diaperIdx = Network.parseIntValue(event, "index", 0);
					if (diaperIdx == 0) {
						strDescrip = context.getString(R.string.event_diaper_normal);
					} else {
						strDescrip = context.getString(R.string.event_diaper_redass);
					}
				}
				String descrip = Network.parseStringValue(event,
						"descript", null);
				descrip = getShowString(descrip);
				if (descrip != null && descrip.length() > 0) {
					strDescrip += "[" + descrip + "]";
				}
			}
			break;
		case DEFECATE:
			resIdType = R.string.event_list_defecate;
			colorIndex = 8;
			String strState = Network.parseStringValue(event, "state", null);
			String strColor = Network.parseStringValue(event, "color", null);
			// Each index overrides the matching free-text field. For the state, 0, 1 and 2 pick
			// normal, hard and watery, and anything else picks the generic other string.
			if (event.has("stateindex")) {
				int shiIdx = Network.parseIntValue(event, "stateindex", 0);
				switch (shiIdx) {
				case 0:
					strState = context.getString(R.string.event_shit_normal);
					break;
				case 1:
					strState = context.getString(R.string.event_shit_hard);
					break;
				case 2:
					strState = context.getString(R.string.event_shit_watery);
					break;
				default:
					strState = context.getString(R.string.event_shit_else);
					break;
				}
			}
			// Colour index 0 reuses the same "normal" string as the state, while 1 and 2 pick
			// green and black and anything else picks the generic other string.
			if (event.has("colorindex")) {
				int idxColor = Network.parseIntValue(event, "colorindex", 0);
				switch (idxColor) {
				case 0:
					strColor = context.getString(R.string.event_shit_normal);
					break;
				case 1:
					strColor = context.getString(R.string.event_shit_green);
					break;
				case 2:
					strColor = context.getString(R.string.event_shit_black);
					break;
				default:
					strColor = context.getString(R.string.event_shit_else);
					break;
				}
			}
			String strShitState = context.getString(R.string.event_shit_state);
			String strShitColor = context.getString(R.string.event_shit_color);

			String shitDetail = Network.parseStringValue(event, "detail",
					null);
			shitDetail = Event.getShowString(shitDetail);
			// The text is always built as "state:X, colour:Y", with the bracketed detail appended
			// only when it is non-empty after flattening.
			strDescrip = strShitState + ":" + strState + ", " + strShitColor
					+ ":" + strColor;
			if (shitDetail != null && shitDetail.length() > 0) {
				strDescrip += "[" + shitDetail + "]";
			}
			break;
		case SLEEP:
			resIdType = R.string.event_list_sleep;
			colorIndex = 5;
			// Only index values 0, 1 and 2 set a description. A missing "index" or any other value
			// leaves it null, so only the label is shown.
			if (event.has("index")) {
				int sleepIdx = Network.parseIntValue(event, "index", 0);
				switch (sleepIdx) {
				case 0:
					strDescrip = context.getString(R.string.event_sleep_normal);
					break;
				case 1:
					strDescrip = context.getString(R.string.event_sleep_peace);
					break;
				case 2:
					strDescrip = context.getString(R.string.event_sleep_unease);
					break;
				}
			}
			break;

		case TEMPERATURE:
			resIdType = R.string.event_temp;
			colorIndex = 23;
			double temp = Network.parseDoubleValue(event, "temp", 0);
			// String.format uses the default locale, so the decimal separator follows the device.
			// One decimal is kept: 36.8 gives "36.8℃", and a missing "temp" gives "0.0℃".
			strDescrip = String.format("%.1f℃", temp);
			break;

		case ABSENCE:
			resIdType = R.string.event_absence;
			colorIndex = 24;
			// Only reason indices 0 and 1 set a description. When neither matches, the note is
			// shown alone in brackets.
			if (event.has("reason")) {
				int reasonIdx = AbsenceFragment.parseReasonIndex(event, "reason");
				switch (reasonIdx) {
				case 0:
					strDescrip = context.getString(R.string.event_absence_casual_leave);
					break;
				case 1:
					strDescrip = context.getString(R.string.event_absence_sick_leave);
					break;
				}
			}
			if (event.has("note")) {
				String reason = Network.parseStringValue(event, "note", null);
				if (!TextUtils.isEmpty(reason)) {
					// When a reason index matched, the note follows it directly, as
					// "<reason>[note]".
					strDescrip = (strDescrip == null ? "" : strDescrip) + "[" + reason + "]";
				}
			}
			break;
		case PHOTO:
			resIdType = R.string.main_entry_photo;
			colorIndex = 6;
			// A missing "content" stays null through getShowString, so only the label is shown.
			String photo = Network.parseStringValue(event, "content", null);
			strDescrip = Event.getShowString(photo);
			break;
		case OTHER:
			resIdType = R.string.event_list_other;
			colorIndex = 0;
			break;

		// Reached by WAKEUP, by _xxEnd (including a null type) and by any other type without a
		// case. It shows the update-needed label in colour 22 with no description.
		default:
			resIdType = R.string.event_app_needupdate;
			colorIndex = 22;
			break;
		}

		strType = context.getString(resIdType);

		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (strDescrip == null) {
			builder.append(strType);
		} else {
			// A single space separates label and description, and the label starts at offset 0,
			// which the span below relies on.
			builder.append(strType + " " + strDescrip);
		}
		// The span covers only the label's characters [0, label length). With INCLUSIVE_EXCLUSIVE,
		// text later inserted at the start would take the colour, but text added right after the
		// label would not.
		builder.setSpan(new ForegroundColorSpan(Event
				.convertToColor(colorIndex)), 0, strType.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/**
	 * Returns the small list icon for the type. The dinner_s start value is always overwritten,
	 * because the switch has a default branch.
	 */
	public static int getEventImageDrawable(ItofooProtocol.BabyEvent type) {
		if (type == null) {
			type = ItofooProtocol.BabyEvent._xxEnd;
		}
		int drawable = R.drawable.dinner_s;
		switch (type) {
		case PHOTO:
			drawable = R.drawable.photo_s;
			break;
		case ARRIVAL:
			drawable = R.drawable.arrival_s;
			break;
		case LEAVE:
			drawable = R.drawable.leave_s;
			break;
		case ACCIDENT:
			drawable = R.drawable.accident_s;
			break;
		case NEWFOUND:
			drawable = R.drawable.newfound_s;
			break;
		case REMARK:
			drawable = R.drawable.remark_s;
			break;
		case ACTIVITY:
			drawable = R.drawable.activity_s;
			break;
		case CLEAN:
			drawable = R.drawable.clean_s;
			break;
		case BATH:
			drawable = R.drawable.bath_s;
			break;
		case CLEANNOSE:
			drawable = R.drawable.cleannose_s;
			break;
		case CUTNAIL:
			drawable = R.drawable.cutnail_s;
			break;
		case BRUSHTEETH:
			drawable = R.drawable.brushteeth_s;
			break;
		case DRUG:
			drawable = R.drawable.drug_s;
			break;
		case EMOTION:
			drawable = R.drawable.motion_s;
			break;
		case NEEDS:
			drawable = R.drawable.need_s;
			break;
		// BREAKFAST, LUNCH and SUPPER all share the dinner icon.
		case BREAKFAST:
			drawable = R.drawable.dinner_s;
			break;
		case LUNCH:
			drawable = R.drawable.dinner_s;
			break;
		case SUPPER:
			drawable = R.drawable.dinner_s;
			break;
		case SUBFOOD:
			drawable = R.drawable.subfood_s;
			break;
		case APPETITE:
			drawable = R.drawable.appetite_s;
			break;
		case DRINKWATER:
			drawable = R.drawable.water_s;
			break;
		case DRINKMILK:
			drawable = R.drawable.milk_s;
			break;
		case DIAPER:
			drawable = R.drawable.diaper_s;
			break;
		case DEFECATE:
			drawable = R.drawable.bianbian_s;
			break;
		case SLEEP:
			drawable = R.drawable.sleep_s;
			break;

		case TEMPERATURE:
			drawable = R.drawable.temp_s;
			break;

		case ABSENCE:
			drawable = R.drawable.absence_s;
			break;

		case OTHER:
			drawable = R.drawable.other_s;
			break;

		// WAKEUP, _xxEnd (which a null type becomes) and any type without a case all get the
		// unknown icon.
		case WAKEUP:
		case _xxEnd:
		default:
			drawable = R.drawable.unknown_s;
			break;
		}
		return drawable;
	}
	
	/**
	 * Returns false for a null type and for the ten types listed in the switch. Every other type,
	 * including PHOTO, WAKEUP, OTHER and _xxEnd, returns true.
	 */
	public static boolean isEventTypeDeletable(ItofooProtocol.BabyEvent eventType) {
		boolean ret = false;
		if (eventType != null) {
			switch (eventType) {
			case ARRIVAL:
			case LEAVE:
			case ACCIDENT:
			case NEWFOUND:
			case REMARK:
			case ACTIVITY:
			case DRUG:
			case EMOTION:
			case NEEDS:
			case ABSENCE:
				// These cases fall through to a break that leaves ret false, so only the default
				// branch makes a type deletable.
				break;
				
			default:
				ret = true;
				break;
			}
		}
		return ret;
	}
}
