/*
 * Builds static tables that tie each numeric entry id (0 to 22) to its display resources and to
 * the protocol event codes it stands for, and converts between the two numbering schemes. One
 * shared instance is itself a SparseArray of display objects keyed by entry id. It also holds two
 * lookup maps, built once from the static tables: entry id to group, and group code back to entry
 * id. Static helpers pick default entry orders for a baby from its birth date and community id,
 * and flatten every group into one event array. The shared instance must be created after the
 * static tables it reads.
 */
package com.velvivex.guardiancare.entry;

import android.util.SparseArray;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.BabyInformation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Keys are the ENTRY_ constants; values are filled once, by the private constructor, from
 * initEntryArray.
 */
public class EventEntry extends SparseArray<EventEntry.EventEntryObject> {

	/**
	 * Entry ids run from 0 to 22 without gaps, and convertEntryToProtocolIndex uses them directly
	 * as positions in initEntryGroupArray.
	 */
	public final static int ENTRY_DIAPER = 0;
	public final static int ENTRY_MILK = 1;
	public final static int ENTRY_DINNER = 2;
	public final static int ENTRY_SLEEP = 3;
	public final static int ENTRY_CLEAN = 4;
	public final static int ENTRY_WATER = 5;
	public final static int ENTRY_BIANBIAN = 6;
	public final static int ENTRY_PHOTO = 7;
	public final static int ENTRY_TEMPERATURE = 8;
	public final static int ENTRY_OTHER = 9;
	public final static int ENTRY_FEEDING = 10;
	public final static int ENTRY_REMARK = 11;
	public final static int ENTRY_VIDEO = 12;
	public final static int ENTRY_MEDICINE_AUTH = 13;
	public final static int ENTRY_PICKUP_KIDS_AUTH = 14;
	public final static int ENTRY_GENERAL_AUTH = 15;
	public final static int ENTRY_HEALTH = 16;
	public final static int ENTRY_ASK_LEAVE = 17;
	public final static int ENTRY_EMOTION = 18;
	public final static int ENTRY_CHANGE_DRESSES = 19;
	public final static int ENTRY_POTTYTRAINING = 20;
	public final static int ENTRY_DRUG = 21;
	public final static int ENTRY_SETTING = 22;

	/**
	 * Order here does not matter, since the constructor stores each object under its own type; an
	 * entry built with a fifth argument shows its alias title instead of its primary title.
	 */
	public final static EventEntryObject initEntryArray[] = {
		new EventEntryObject(ENTRY_DIAPER, R.drawable.diaper, R.drawable.event_button_bg_diaper, R.string.main_entry_diaper),
		new EventEntryObject(ENTRY_MILK, R.drawable.milk, R.drawable.event_button_bg_milk, R.string.main_entry_milk),
		new EventEntryObject(ENTRY_DINNER, R.drawable.dinner, R.drawable.event_button_bg_dinner, R.string.main_entry_dinner),
		new EventEntryObject(ENTRY_SLEEP, R.drawable.sleep, R.drawable.event_button_bg_sleep, R.string.main_entry_sleep),
		new EventEntryObject(ENTRY_CLEAN, R.drawable.clean, R.drawable.event_button_bg_clean, R.string.main_entry_clean),
		new EventEntryObject(ENTRY_WATER, R.drawable.water, R.drawable.event_button_bg_drink, R.string.main_entry_drink),
		new EventEntryObject(ENTRY_BIANBIAN, R.drawable.bianbian, R.drawable.event_button_bg_bianbian, R.string.main_entry_defecate),
		new EventEntryObject(ENTRY_PHOTO, R.drawable.photo, R.drawable.event_button_bg_photo, R.string.main_entry_photo),
		new EventEntryObject(ENTRY_TEMPERATURE, R.drawable.temp, R.drawable.event_button_bg_temp, R.string.event_temp, R.string.event_temp_alias),
		new EventEntryObject(ENTRY_EMOTION, R.drawable.motion, R.drawable.event_button_bg_motion, R.string.event_list_motion),
		new EventEntryObject(ENTRY_CHANGE_DRESSES, R.drawable.chclothes, R.drawable.event_button_bg_change_clothes, R.string.event_chclothes),
		new EventEntryObject(ENTRY_POTTYTRAINING, R.drawable.pottytraining, R.drawable.event_button_bg_pottytraining, R.string.event_pottytraining),
		new EventEntryObject(ENTRY_DRUG, R.drawable.drug, R.drawable.event_button_bg_drug, R.string.event_list_drug),
		new EventEntryObject(ENTRY_SETTING, R.drawable.ic_setting, R.drawable.event_button_bg_setting, R.string.setting_title),
		new EventEntryObject(ENTRY_OTHER, R.drawable.other, R.drawable.event_button_bg_other, R.string.main_entry_other),
		new EventEntryObject(ENTRY_FEEDING, R.drawable.feeding, R.drawable.event_button_bg_feeding, R.string.event_nurse, R.string.event_nurse_alias),
		new EventEntryObject(ENTRY_REMARK, R.drawable.remark, R.drawable.event_button_bg_remark, R.string.event_title_remark, R.string.event_remark_alias),
		new EventEntryObject(ENTRY_VIDEO, R.drawable.video, R.drawable.event_button_bg_video, R.string.main_entry_video),
		new EventEntryObject(ENTRY_MEDICINE_AUTH, R.drawable.entrust, R.drawable.event_button_bg_medicine_auth, R.string.event_medicine_authorization, R.string.event_medicine_authorization_alias),
		new EventEntryObject(ENTRY_PICKUP_KIDS_AUTH, R.drawable.pickup_kids, R.drawable.event_button_bg_pickup_kids, R.string.event_pickup_kids_auth),
		new EventEntryObject(ENTRY_GENERAL_AUTH, R.drawable.parent_s, R.drawable.event_button_bg_general_auth, R.string.event_general_auth),
		new EventEntryObject(ENTRY_HEALTH, R.drawable.health_s, R.drawable.event_button_bg_health, R.string.event_health),
		new EventEntryObject(ENTRY_ASK_LEAVE, R.drawable.askleave, R.drawable.event_button_bg_ask_leave, R.string.event_askleave)
	};

	/**
	 * Read by initEntryGroupArray during static initialization, so it must stay declared above
	 * that table.
	 */
	public static final ItofooProtocol.BabyEvent dinnerEntryTypes[] = {
			ItofooProtocol.BabyEvent.BREAKFAST,
			ItofooProtocol.BabyEvent.LUNCH,
			ItofooProtocol.BabyEvent.SUPPER,
			ItofooProtocol.BabyEvent.SUBFOOD,
			ItofooProtocol.BabyEvent.EXTRAMEAL,
			ItofooProtocol.BabyEvent.SNACK,
			ItofooProtocol.BabyEvent.APPETITE
	};

	public static final ItofooProtocol.BabyEvent cleanEntryTypes[] = {
			ItofooProtocol.BabyEvent.BRUSHTEETH,
			ItofooProtocol.BabyEvent.CLEANNOSE,
			ItofooProtocol.BabyEvent.CUTNAIL,
			ItofooProtocol.BabyEvent.BATH,
			ItofooProtocol.BabyEvent.CLEANHIP
	};

	/**
	 * Links one entry id to either a single protocol event or a set of them, plus the integer
	 * group code that stands for the entry in protocol category lists.
	 */
	public static class EntryGroup {

		public final int eeType;
		public ItofooProtocol.BabyEvent evType;
		/**
		 * For a single-event group this equals the event's own code; multi-event and event-less
		 * groups take the fixed code passed to the second constructor. It is the key of
		 * mapCategoryGroup.
		 */
		public int groupType;
		public ItofooProtocol.BabyEvent[] evArray;

		public EntryGroup(int eeType, ItofooProtocol.BabyEvent eventType) {
			this.eeType = eeType;
			evType = eventType;
			groupType = eventType.getEvent();
		}

		/**
		 * Leaves evType null, so getCount and the converters treat the group as multi-event; a
		 * null array gives a group with no events at all, as used for ENTRY_OTHER and
		 * ENTRY_SETTING.
		 */
		public EntryGroup(int eeType, ItofooProtocol.BabyEvent[] eventArray, int evType) {
			this.eeType = eeType;
			evArray = eventArray;
			groupType = evType;
		}

		/**
		 * A set evType wins over any array; with the current table the dinner group gives 7, the
		 * clean group 5 and the other-entry group 0.
		 */
		public int getCount() {
			if (evType != null) {
				return 1;
			} else if (evArray != null) {
				return evArray.length;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Position i must hold the group whose eeType is i, because convertEntryToProtocolIndex
	 * indexes this array by entry id; reordering or inserting rows would map entries to the wrong
	 * codes.
	 */
	public final static EntryGroup initEntryGroupArray[] = {
		new EntryGroup(ENTRY_DIAPER, ItofooProtocol.BabyEvent.DIAPER),
		new EntryGroup(ENTRY_MILK, ItofooProtocol.BabyEvent.DRINKMILK),
		new EntryGroup(ENTRY_DINNER, dinnerEntryTypes, 100002),
		new EntryGroup(ENTRY_SLEEP, ItofooProtocol.BabyEvent.SLEEP),
		new EntryGroup(ENTRY_CLEAN, cleanEntryTypes, 100001),
		new EntryGroup(ENTRY_WATER, ItofooProtocol.BabyEvent.DRINKWATER),
		new EntryGroup(ENTRY_BIANBIAN, ItofooProtocol.BabyEvent.DEFECATEV2),
		new EntryGroup(ENTRY_PHOTO, ItofooProtocol.BabyEvent.PHOTO),
		new EntryGroup(ENTRY_TEMPERATURE, ItofooProtocol.BabyEvent.TEMPERATURE),
		new EntryGroup(ENTRY_OTHER, null, 100512),
		new EntryGroup(ENTRY_FEEDING, ItofooProtocol.BabyEvent.BREAST),
		new EntryGroup(ENTRY_REMARK, ItofooProtocol.BabyEvent.REMARK),
		new EntryGroup(ENTRY_VIDEO, ItofooProtocol.BabyEvent.VIDEO),
		new EntryGroup(ENTRY_MEDICINE_AUTH, ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2),
		new EntryGroup(ENTRY_PICKUP_KIDS_AUTH, ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION),
		new EntryGroup(ENTRY_GENERAL_AUTH, ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION),
		new EntryGroup(ENTRY_HEALTH, ItofooProtocol.BabyEvent.HEALTH),
		new EntryGroup(ENTRY_ASK_LEAVE, ItofooProtocol.BabyEvent.ASK_FOR_LEAVE),
		new EntryGroup(ENTRY_EMOTION, ItofooProtocol.BabyEvent.EMOTION),
		new EntryGroup(ENTRY_CHANGE_DRESSES, ItofooProtocol.BabyEvent.CHANGEDRESSES),
		new EntryGroup(ENTRY_POTTYTRAINING, ItofooProtocol.BabyEvent.POTTYTRAINING),
		new EntryGroup(ENTRY_DRUG, ItofooProtocol.BabyEvent.DRUG),
		new EntryGroup(ENTRY_SETTING, null, 100005)
	};


	/**
	 * Maps each entry id to a group code: the single event's code when present, otherwise the
	 * group's fixed code. Ids outside the table are skipped silently, so [2, 8, 30] yields
	 * [100002, the temperature event's code]. Input order and duplicates are kept.
	 */
	public static ArrayList<Integer> convertEntryToProtocolIndex(ArrayList<Integer> eventEntryList) {
		ArrayList<Integer> categoryList = new ArrayList<>();
		EntryGroup ee;
		for (Integer ce : eventEntryList) {
			int idx = ce.intValue();
			if (idx < 0 || idx >= initEntryGroupArray.length ) {
				continue;
			}
			ee = initEntryGroupArray[ce.intValue()];
			if (ee.evType != null) {
				categoryList.add(ee.evType.getEvent());
			} else {
				categoryList.add(ee.groupType);
			}
		}
		return categoryList;
	}

	/**
	 * Reverses the mapping through the shared instance's mapCategoryGroup, so it relies on that
	 * instance being built. Any code not in the map is left out, so [100002] yields [2].
	 */
	public static ArrayList<Integer> convertProtocolIndexToEntry(ArrayList<Integer> categoryList) {
		ArrayList<Integer> entryList = new ArrayList<>();
		Integer ee;
		for (Integer ce : categoryList) {
			ee = sInstance.mapCategoryGroup.get(ce);
			if (ee != null) {
				entryList.add(ee);
			}
		}
		return entryList;
	}

	/**
	 * Picks one of four fixed orders from two flags and returns it as a new mutable list. A baby
	 * must exist for the id, since its fields are read without a check.
	 */
	public static ArrayList<Integer> getDefaultMainArray(int babyId) {
		final BabyInformation babyInfo = BabyData.getInstance().getBabyById(babyId);
		final Calendar c = new GregorianCalendar();
		c.add(Calendar.YEAR, -2);
		// True only if born after this moment two years ago; a birth exactly at that instant
		// counts as not a baby.
		boolean isBaby = babyInfo._born.after(c);
		// A nonzero community id adds the three authorization entries and ask-leave to the main
		// list, placed just before ENTRY_OTHER.
		boolean isNotFree = (babyInfo._communityId != 0);

		int[] list;

		if (isBaby && !isNotFree) {
			list = new int[] {
					ENTRY_FEEDING,
					ENTRY_MILK,
					ENTRY_TEMPERATURE,
					ENTRY_PHOTO,
					ENTRY_VIDEO,
					ENTRY_CLEAN,
					ENTRY_BIANBIAN,
					ENTRY_DIAPER,
					ENTRY_SLEEP,
					ENTRY_OTHER
			};
		} else if (!isBaby && !isNotFree) {
			list = new int[] {
					ENTRY_TEMPERATURE,
					ENTRY_WATER,
					ENTRY_DINNER,
					ENTRY_PHOTO,
					ENTRY_VIDEO,
					ENTRY_BIANBIAN,
					ENTRY_POTTYTRAINING,
					ENTRY_HEALTH,
					ENTRY_DRUG,
					ENTRY_OTHER
			};
		} else if (isBaby && isNotFree) {
			list = new int[] {
					ENTRY_FEEDING,
					ENTRY_MILK,
					ENTRY_TEMPERATURE,
					ENTRY_PHOTO,
					ENTRY_VIDEO,
					ENTRY_CLEAN,
					ENTRY_BIANBIAN,
					ENTRY_DIAPER,
					ENTRY_SLEEP,

					ENTRY_MEDICINE_AUTH,
					ENTRY_PICKUP_KIDS_AUTH,
					ENTRY_GENERAL_AUTH,
					ENTRY_ASK_LEAVE,
					ENTRY_OTHER
			};
		} else {
			list = new int[] {
					ENTRY_TEMPERATURE,
					ENTRY_WATER,
					ENTRY_DINNER,
					ENTRY_PHOTO,
					ENTRY_VIDEO,
					ENTRY_BIANBIAN,
					ENTRY_POTTYTRAINING,
					ENTRY_HEALTH,
					ENTRY_DRUG,

					ENTRY_MEDICINE_AUTH,
					ENTRY_PICKUP_KIDS_AUTH,
					ENTRY_GENERAL_AUTH,
					ENTRY_ASK_LEAVE,
					ENTRY_OTHER
			};
		}

		ArrayList<Integer> defaultStatus = new ArrayList<Integer>();

		for (int i : list)
			defaultStatus.add(i);

		return defaultStatus;
	}

	/**
	 * Uses the same two flags as getDefaultMainArray. In each of the four cases this list and the
	 * main list together hold every entry id except ENTRY_SETTING, each exactly once. So entries
	 * moved into the main list for community babies are left out here.
	 */
	public static ArrayList<Integer> getDefaultOtherArray(int babyId) {
		final BabyInformation babyInfo = BabyData.getInstance().getBabyById(babyId);
		final Calendar c = new GregorianCalendar();
		c.add(Calendar.YEAR, -2);
		boolean isBaby = babyInfo._born.after(c);
		boolean isNotFree = (babyInfo._communityId != 0);

		int[] list;

		if (isBaby && !isNotFree) {
			list = new int[] {
				ENTRY_DINNER,
				ENTRY_WATER,
				ENTRY_CHANGE_DRESSES,
				ENTRY_POTTYTRAINING,
				ENTRY_REMARK,
				ENTRY_EMOTION,
				ENTRY_HEALTH,
				ENTRY_DRUG,
                ENTRY_MEDICINE_AUTH,
                ENTRY_PICKUP_KIDS_AUTH,
                ENTRY_GENERAL_AUTH,
				ENTRY_ASK_LEAVE
		};
		} else if (!isBaby && !isNotFree) {
			list = new int[] {
				ENTRY_DIAPER,
				ENTRY_MILK,
				ENTRY_FEEDING,
				ENTRY_CHANGE_DRESSES,
				ENTRY_SLEEP,
				ENTRY_CLEAN,
				ENTRY_EMOTION,
				ENTRY_REMARK,
                ENTRY_MEDICINE_AUTH,
                ENTRY_PICKUP_KIDS_AUTH,
                ENTRY_GENERAL_AUTH,
				ENTRY_ASK_LEAVE
		};
		}  else if (isBaby && isNotFree) {
			list = new int[] {
				ENTRY_DINNER,
				ENTRY_WATER,
				ENTRY_CHANGE_DRESSES,
				ENTRY_POTTYTRAINING,
				ENTRY_REMARK,
				ENTRY_EMOTION,
				ENTRY_HEALTH,
				ENTRY_DRUG
			};
        } else {
			list = new int[] {
				ENTRY_DIAPER,
				ENTRY_MILK,
				ENTRY_FEEDING,
				ENTRY_CHANGE_DRESSES,
				ENTRY_SLEEP,
				ENTRY_CLEAN,
				ENTRY_EMOTION,
				ENTRY_REMARK
			};
		}

		ArrayList<Integer> defaultStatus = new ArrayList<Integer>();

		for (int i : list)
			defaultStatus.add(i);

		return defaultStatus;
	}

	/**
	 * Counts first so the array is sized exactly, then fills it in table order. Both passes must
	 * test evType before evArray, or the fill would overrun the array or leave null slots. With
	 * the current table the result has 31 events: 19 from single-event groups, 7 from dinner and 5
	 * from clean.
	 */
	public static ItofooProtocol.BabyEvent[] getAllEntryEvents() {
		int total = 0;
		for (EntryGroup v : initEntryGroupArray) {
			total += v.getCount();
		}
		ItofooProtocol.BabyEvent[] allArray = new ItofooProtocol.BabyEvent[total];
		int n = 0;
		for (EntryGroup v : initEntryGroupArray) {
			if (v.evType != null) {
				allArray[n++] = v.evType;
			} else if (v.evArray != null) {
				for (ItofooProtocol.BabyEvent ev : v.evArray) {
					allArray[n++] = ev;
				}
			}
		}
		return allArray;
	}

	/**
	 * Declared after the static tables so they are already built when this constructor runs during
	 * class initialization; moved above them, the constructor would read null arrays.
	 */
	public final static EventEntry sInstance = new EventEntry();
	public final SparseArray<EntryGroup> mapEntryGroup = new SparseArray<EntryGroup>();
	/**
	 * Maps a group code back to its entry id; if two groups shared a code, the later group's entry
	 * id would replace the earlier one.
	 */
	public final SparseArray<Integer> mapCategoryGroup = new SparseArray<Integer>();

	private EventEntry() {
		for (int i = 0; i < initEntryArray.length; i++) {
			EventEntryObject eeo = initEntryArray[i];
			// Keyed by type, so a repeated type would replace the earlier object.
			put(eeo.getType(), eeo);
		}
		for (int i = 0; i < initEntryGroupArray.length; i++) {
			EntryGroup ee = initEntryGroupArray[i];
			mapEntryGroup.put(ee.eeType, ee);
			mapCategoryGroup.put(ee.groupType, ee.eeType);
		}
	}

	/**
	 * Holds the resource ids for one entry's icon, background and titles.
	 */
	public static class EventEntryObject {

		private final int mType;
		private final int mIcon;
		private final int mBgColor;
		private final int mPrimaryTitle;
		/**
		 * Not final, and left at 0 by the four-argument constructor; getTitle reads 0 as no alias.
		 */
		private int mAliasTitle;

		public EventEntryObject(int type, int icon, int bgColor, int title) {
			this.mType = type;
			this.mIcon = icon;
			this.mBgColor = bgColor;
			this.mPrimaryTitle = title;
		}

		public EventEntryObject(int type, int icon, int bgColor,
				int title, int aliasTitle) {
			this(type, icon, bgColor, title);
			this.mAliasTitle = aliasTitle;
		}

		public int getType() {
			return mType;
		}

		public int getIcon() {
			return mIcon;
		}

		public int getBgColor() {
			return mBgColor;
		}

		public int getPrimaryTitle() {
			return mPrimaryTitle;
		}

		public int getAliasTitle() {
			return mAliasTitle;
		}

		/**
		 * For example, the temperature entry returns its alias string, while the diaper entry
		 * returns its primary one.
		 */
		public int getTitle() {
			if (mAliasTitle != 0)
				return mAliasTitle;
			else
				return mPrimaryTitle;
		}
	}
}
