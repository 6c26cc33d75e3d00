/*
 * Builds a fixed catalog of summary categories for a day's baby events. Each category
 * (SummaryItemObject) groups several protocol event types (SummaryEventObject) under an icon and a
 * title resource. The constructor registers every event under its category and fills both an
 * ordered list and a map keyed by type. createSummary then marks categories or single events as
 * auto-hidden, depending on whether the running application is the guardian-care variant.
 * getEvents flattens a category into integer event codes, including older protocol codes folded
 * into a newer event, so counting code can query all of them at once.
 */
package com.velvivex.itofoolibrary.summary;

import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance owns its own category and event objects, so auto-hide flags set on one Summary
 * never affect another.
 */
public class Summary {

	/**
	 * 全部要记录的事件列表
	 */
    public final ArrayList<SummaryItemObject> sioArrayList = new ArrayList<>();

    /**
     * 事件关联(type-SummaryItemObject)
     */
    private final HashMap<Summary_Type, SummaryItemObject> sioMapArray = new HashMap<Summary_Type, SummaryItemObject>();

    /**
     * 饮食
     */
    final SummaryItemObject sioFoodDrink =
            new SummaryItemObject(Summary_Type.Summary_FoodDrink, R.drawable.dinner, R.string.event_summary_fooddrink);

    /**
     * 大便
     */
    final SummaryItemObject sioShit =
            new SummaryItemObject(Summary_Type.Summary_Shit, R.drawable.bianbian, R.string.event_summary_shit);

    /**
     * 换尿片
     */
    final SummaryItemObject sioDiaper =
            new SummaryItemObject(Summary_Type.Summary_Diaper, R.drawable.diaper, R.string.event_summary_diaper);

    /**
     * 活动
     */
    final SummaryItemObject sioActivity =
            new SummaryItemObject(Summary_Type.Summary_Activity, R.drawable.activity, R.string.event_summary_activity);

    /**
     * 情绪
     */
    final SummaryItemObject sioMotion =
            new SummaryItemObject(Summary_Type.Summary_Motion, R.drawable.motion, R.string.event_summary_motion);

    /**
     * 睡眠
     */
    final SummaryItemObject sioSleep =
            new SummaryItemObject(Summary_Type.Summary_Sleep, R.drawable.sleep, R.string.event_summary_sleep);

    /**
     * 清洗
     */
    final SummaryItemObject sioClean =
            new SummaryItemObject(Summary_Type.Summary_Clean, R.drawable.clean, R.string.event_summary_clean);

    /**
     * 健康
     */
    final SummaryItemObject sioDrugs =
            new SummaryItemObject(Summary_Type.Summary_Drugs, R.drawable.health, R.string.event_summary_drugs);

    /**
     * 体温
     */
    final SummaryItemObject sioTemp =
            new SummaryItemObject(Summary_Type.Summary_Temp, R.drawable.temp, R.string.event_temp);

    /**
     * 需求
     */
    final SummaryItemObject sioNeed =
            new SummaryItemObject(Summary_Type.Summary_Need, R.drawable.need, R.string.event_summary_needs);

    /**
     * 备注
     */
    final SummaryItemObject sioSpecial =
            new SummaryItemObject(Summary_Type.Summary_Special, R.drawable.remark, R.string.event_summary_special);

    /**
     * 照片
     */
    final SummaryItemObject sioPhoto =
            new SummaryItemObject(Summary_Type.Summary_Photo, R.drawable.photo, R.string.main_entry_photo);

    /**
     * 视频
     */
    final SummaryItemObject sioVideo =
            new SummaryItemObject(Summary_Type.Summary_Video, R.drawable.video, R.string.main_entry_video);

    /**
     * 自定义表单
     */
    final SummaryItemObject sioTable =
            new SummaryItemObject(Summary_Type.Summary_Table, R.drawable.table, R.string.main_entry_table);

    /**
     * 如厕训练
     */
    final SummaryItemObject sioPotty =
            new SummaryItemObject(Summary_Type.Summary_PottyTraining, R.drawable.pottytraining, R.string.event_pottytraining);

    /**
     * 课程表
     */
    final SummaryItemObject sioCourse =
            new SummaryItemObject(Summary_Type.Summary_Course, R.drawable.curriculum, R.string.main_entry_course);

    /**
     * 其他
     */
    final SummaryItemObject sioOther =
            new SummaryItemObject(Summary_Type.Summary_Other, R.drawable.other, R.string.event_summary_other);

    /**
     * Categories are appended to sioArrayList in this order, which differs from the Summary_Type
     * codes; photo and video, for instance, come before remarks. SummaryData.generate keeps this
     * order. Every event must be added here before createSummary runs, because createSummary looks
     * events up by type and calls setAutoHide on the result.
     */
    public Summary() {
        // 饮食
        sioFoodDrink.addEvent(BabyEvent.DRINKMILK, R.string.event_list_milk);//奶
        sioFoodDrink.addEvent(BabyEvent.DRINKWATER, R.string.event_list_water);//水
        sioFoodDrink.addEvent(BabyEvent.SUBFOOD, R.string.event_list_subfood);//辅食
        sioFoodDrink.addEvent(BabyEvent.BREAKFAST, R.string.event_title_breakfast);//早餐
        sioFoodDrink.addEvent(BabyEvent.LUNCH, R.string.event_title_lunch);//午餐
        sioFoodDrink.addEvent(BabyEvent.SUPPER, R.string.event_title_supper);//晚餐
        sioFoodDrink.addEvent(BabyEvent.EXTRAMEAL, R.string.event_title_extrameal);//加餐
        sioFoodDrink.addEvent(BabyEvent.SNACK, R.string.event_title_snack);//点心
        sioFoodDrink.addEvent(BabyEvent.APPETITE, R.string.event_list_appetite);//食欲状态
        sioFoodDrink.addEvent(BabyEvent.BREAST, R.string.event_nurse);//喂奶(母乳)
        sioArrayList.add(sioFoodDrink);

        // 大便
        sioShit.addEvent(BabyEvent.DEFECATEV2, R.string.event_title_shit).setLowVersionEventType(new BabyEvent[]{BabyEvent.DEFECATE});
        sioArrayList.add(sioShit);

        // 换尿片
        sioDiaper.addEvent(BabyEvent.DIAPER, R.string.event_summary_diaper);
        sioArrayList.add(sioDiaper);

        // 活动
        sioActivity.addEvent(BabyEvent.ACTIVITY, R.string.event_title_activity);//活动
        sioArrayList.add(sioActivity);

        // 情绪
        sioMotion.addEvent(BabyEvent.EMOTION, R.string.event_title_motion);
        sioArrayList.add(sioMotion);

        // 睡眠
        sioSleep.addEvent(BabyEvent.SLEEP, R.string.event_title_sleep);
        sioArrayList.add(sioSleep);

        // 清洗
        sioClean.addEvent(BabyEvent.WASHHAND, R.string.event_clean_hands);//洗手
        sioClean.addEvent(BabyEvent.WASHFACE, R.string.event_clean_face);//洗脸
        sioClean.addEvent(BabyEvent.BRUSHTEETH, R.string.event_clean_brushteeth);//刷牙
        sioClean.addEvent(BabyEvent.CLEANNOSE, R.string.event_clean_nose);//鼻腔护理
        sioClean.addEvent(BabyEvent.CUTNAIL, R.string.event_clean_cutnail);//修剪指甲
        sioClean.addEvent(BabyEvent.BATH, R.string.event_clean_bath);//洗澡
        sioClean.addEvent(BabyEvent.CLEANHIP, R.string.event_wash_hip);//清洗臀部
        sioArrayList.add(sioClean);

        // 健康
        sioDrugs.addEvent(BabyEvent.DRUG, R.string.event_title_drugs);//服药
        // setLowVersionEventType attaches older protocol codes to the newer event, so getEvents
        // also counts records stored under the old type. Here MEDICINE_AUTHORIZATION is folded
        // into MEDICINE_AUTHORIZATION_V2, just as DEFECATE is folded into DEFECATEV2 in the stool
        // category.
        sioDrugs.addEvent(BabyEvent.MEDICINE_AUTHORIZATION_V2, R.string.event_list_medicine_auth).setLowVersionEventType(new BabyEvent[]{BabyEvent.MEDICINE_AUTHORIZATION});//授权服药
        sioDrugs.addEvent(BabyEvent.HEALTH, R.string.event_health);//健康
        sioArrayList.add(sioDrugs);

        // 体温
        sioTemp.addEvent(BabyEvent.TEMPERATURE, R.string.event_temp);
        sioArrayList.add(sioTemp);

        // 照片
        sioPhoto.addEvent(BabyEvent.PHOTO, R.string.main_entry_photo);
        sioArrayList.add(sioPhoto);

        // 视频
        sioVideo.addEvent(BabyEvent.VIDEO, R.string.main_entry_video);
        sioArrayList.add(sioVideo);

        // 如厕训练
        sioPotty.addEvent(BabyEvent.POTTYTRAINING, R.string.event_pottytraining);
        sioArrayList.add(sioPotty);

        // 备注
        sioSpecial.addEvent(BabyEvent.REMARK, R.string.event_title_remark);
        // 授权
        sioSpecial.addEvent(BabyEvent.GENERAL_AUTHORIZATION, R.string.event_general_auth);
        // 感悟
        sioSpecial.addEvent(BabyEvent.REPORT, R.string.event_report);
        sioArrayList.add(sioSpecial);

        // 课程表
        sioCourse.addEvent(BabyEvent.COURSE, R.string.event_course);
        sioCourse.addEvent(BabyEvent.LEARNINGZONE, R.string.event_learningzone); //学习区
        sioArrayList.add(sioCourse);

        // 需求
        sioNeed.addEvent(BabyEvent.NEEDS, R.string.event_title_needs);
        sioArrayList.add(sioNeed);

        // 自定义表单
        sioTable.addEvent(BabyEvent.USERDEFINE, R.string.main_entry_table);
        sioArrayList.add(sioTable);
        
        // 其它
        sioOther.addEvent(BabyEvent.CHANGEDRESSES, R.string.event_chclothes);
        sioOther.addEvent(BabyEvent.PICKUP_KIDS_AUTHORIZATION, R.string.event_pickup_kids_auth);
        sioOther.addEvent(BabyEvent.ASK_FOR_LEAVE, R.string.event_askleave);//请假
        sioOther.addEvent(BabyEvent.ABSENCE, R.string.event_absence);//缺勤
        sioOther.addEvent(BabyEvent.ACCIDENT, R.string.event_title_accident);//事故
        sioOther.addEvent(BabyEvent.NEWFOUND, R.string.event_title_newfound);//新发现
        sioOther.addEvent(BabyEvent.INDIVIDUAL_DEVELOPMENT, R.string.event_title_development);//个体发育
        sioOther.addEvent(BabyEvent.CHARGE, R.string.event_charge);//收费
        sioOther.addEvent(BabyEvent.BROADCAST, R.string.event_title_broadcast);//播报
        sioOther.addEvent(BabyEvent.QUESTIONNAIRE, R.string.event_survey);//问卷调查
        sioOther.addEvent(BabyEvent.ROLLCALL, R.string.roll_call_title);//班级点名
        sioOther.addEvent(BabyEvent.VEHICLE, R.string.event_vehicle);//校车上下车
        sioArrayList.add(sioOther);

		// 添加到sioMapArray
		for (final SummaryItemObject sio : sioArrayList) {
			// Runs after all categories are listed, so the map covers every one of them; each of
			// the 17 Summary_Type values maps to its own item.
			sioMapArray.put(sio.getType(), sio);
		}
    }

    /**
     * 新建一个Summary，并按应用类型隐藏部分项目和事件
     */
    public static Summary createSummary() {
        // A fresh instance is built on every call, so the flags set below apply only to this copy.
        final Summary summary = new Summary();

        final BaseApplication app = BaseApplication.sharedApplication();
        // The two branches hide different sets, but CHARGE, BROADCAST, QUESTIONNAIRE, ROLLCALL and
        // VEHICLE are hidden in both. Only the guardian-care branch hides whole categories:
        // activity, needs, custom tables and courses.
        if (app.isApplicationGuardianCare()) {
            // Hiding a whole category also flags every event it holds at this moment, because
            // SummaryItemObject.setAutoHide cascades to its current events.
            summary.sioActivity.setAutoHide(true);
            summary.sioNeed.setAutoHide(true);//需求
            summary.sioTable.setAutoHide(true);//自定义表单
            summary.sioCourse.setAutoHide(true);//课程表
            // getEventByType returns null for a type that was not added to that category in the
            // constructor, so each type named in these calls must be registered there, or the
            // chained setAutoHide throws NullPointerException.
            summary.sioSpecial.getEventByType(BabyEvent.REPORT).setAutoHide(true);//感悟
            summary.sioClean.getEventByType(BabyEvent.WASHHAND).setAutoHide(true);//洗手
            summary.sioClean.getEventByType(BabyEvent.WASHFACE).setAutoHide(true);//洗脸
            summary.sioOther.getEventByType(BabyEvent.ACCIDENT).setAutoHide(true);//事故
            summary.sioOther.getEventByType(BabyEvent.NEWFOUND).setAutoHide(true);//新发现
            summary.sioOther.getEventByType(BabyEvent.INDIVIDUAL_DEVELOPMENT).setAutoHide(true);//个体发育
            summary.sioOther.getEventByType(BabyEvent.CHARGE).setAutoHide(true);//收费
            summary.sioOther.getEventByType(BabyEvent.BROADCAST).setAutoHide(true);//播报
            summary.sioOther.getEventByType(BabyEvent.ABSENCE).setAutoHide(true);//缺勤
            summary.sioOther.getEventByType(BabyEvent.QUESTIONNAIRE).setAutoHide(true);//问卷调查
            summary.sioOther.getEventByType(BabyEvent.ROLLCALL).setAutoHide(true);//班级点名
            summary.sioOther.getEventByType(BabyEvent.VEHICLE).setAutoHide(true);//校车上下车
        } else {
            // In this branch no category is hidden as a whole; only single events are flagged, so
            // every category keeps its own auto-hide flag false.
            summary.sioFoodDrink.getEventByType(BabyEvent.BREAST).setAutoHide(true);//母乳

            summary.sioSpecial.getEventByType(BabyEvent.GENERAL_AUTHORIZATION).setAutoHide(true);//授权
            summary.sioOther.getEventByType(BabyEvent.CHARGE).setAutoHide(true);//收费
            summary.sioOther.getEventByType(BabyEvent.BROADCAST).setAutoHide(true);//播报

            summary.sioDrugs.getEventByType(BabyEvent.MEDICINE_AUTHORIZATION_V2).setAutoHide(true);//授权服药

            summary.sioOther.getEventByType(BabyEvent.PICKUP_KIDS_AUTHORIZATION).setAutoHide(true);//接送

            summary.sioOther.getEventByType(BabyEvent.ASK_FOR_LEAVE).setAutoHide(true);//请假
            summary.sioOther.getEventByType(BabyEvent.QUESTIONNAIRE).setAutoHide(true);//问卷调查
            summary.sioOther.getEventByType(BabyEvent.ROLLCALL).setAutoHide(true);//班级点名
            summary.sioOther.getEventByType(BabyEvent.VEHICLE).setAutoHide(true);//校车上下车
        }
        return summary;
    }

    /**
     * Looks up one category in a newly built, already filtered Summary, so the item carries the
     * auto-hide flags for the current application type. A null argument yields null from the map.
     */
    public static SummaryItemObject createSummaryItem(Summary_Type summary_Type) {
        return createSummary().sioMapArray.get(summary_Type);
    }

    /**
     * Each constant carries an explicit int code equal to its declaration position, 0 to 16, and
     * valueOf(int) maps codes back to constants.
     */
    public enum Summary_Type {
        /**
         * 饮食（包含奶）
         **/
        Summary_FoodDrink(0),
        /**大便**/
        Summary_Shit(1),
        /**换尿片**/
        Summary_Diaper(2),
        /**活动**/
        Summary_Activity(3),
        /**情绪**/
        Summary_Motion(4),
        /**睡眠**/
        Summary_Sleep(5),
        /**清洗**/
        Summary_Clean(6),
        /**健康(服药部分)**/
        Summary_Drugs(7),
        /**体温**/
        Summary_Temp(8),
        /**需求**/
        Summary_Need(9),
        /**备注**/
        Summary_Special(10),
        /**照片**/
        Summary_Photo(11),
        /**视频**/
        Summary_Video(12),
        /**自定义表单**/
        Summary_Table(13),
        /**如厕训练**/
        Summary_PottyTraining(14),
        /**课程表**/
        Summary_Course(15),
        /**其它**/
        Summary_Other(16),;

        private int _type;

        Summary_Type(int type){
            this._type=type;
        }
        public int getType(){
            return this._type;
        }

        /**
         * Overloads the generated valueOf(String) with an integer lookup. Any code outside 0 to 16
         * returns null rather than throwing, so callers must check the result; for example,
         * valueOf(7) gives Summary_Drugs and valueOf(17) gives null.
         */
        public static Summary_Type valueOf(int type) {
            switch (type) {
                case 0:
                    return Summary_FoodDrink;
                case 1:
                    return Summary_Shit;
                case 2:
                    return Summary_Diaper;
                case 3:
                    return Summary_Activity;
                case 4:
                    return Summary_Motion;
                case 5:
                    return Summary_Sleep;
                case 6:
                    return Summary_Clean;
                case 7:
                    return Summary_Drugs;
                case 8:
                    return Summary_Temp;
                case 9:
                    return Summary_Need;
                case 10:
                    return Summary_Special;
                case 11:
                    return Summary_Photo;
                case 12:
                    return Summary_Video;
                case 13:
                    return Summary_Table;
                case 14:
                    return Summary_PottyTraining;
                case 15:
                    return Summary_Course;
                case 16:
                    return Summary_Other;
                default:
                    return null;
            }
        }
    }

    /**
     * 单个的事件类型封装
     */
    public static class SummaryEventObject {

        private final BabyEvent mEventType;

        private final int mTitle;

        /**
         * Starts false and may be set by the owning item's setAutoHide(true); nothing in the item
         * ever clears it again.
         */
        private boolean mAutoHide = false;
        /**
         * 低版本的同类型对齐（必要时也要记到这个事件中）
         */
        private BabyEvent[] mLowVersionEventTypes;

        public SummaryEventObject(BabyEvent eventType, int resId) {
            this.mEventType = eventType;
            this.mTitle = resId;
        }

        public final BabyEvent getEventType() {
            return this.mEventType;
        }

        public final int getTitle() {
            return this.mTitle;
        }

        public final boolean getAutoHide() {
            return this.mAutoHide;
        }

        public void setAutoHide(boolean hide) {
            this.mAutoHide = hide;
        }

        /**
         * Stores the array reference as given. Passing null drops the older codes from getEvents.
         */
        public void setLowVersionEventType(BabyEvent[] eventTypes) {
            this.mLowVersionEventTypes = eventTypes;
        }

        /**
         * Returns null when no older codes were attached; getEvents checks for that before reading
         * it.
         */
        public final BabyEvent[] getLowVersionEvents() {
            return mLowVersionEventTypes;
        }
    }

    /**
     * 项目封装
     */
    public static class SummaryItemObject {

        private final Summary_Type mType;

        private final int mIcon;

        private final int mTitle;

        private boolean mAutoHide;

        /**
         * The list keeps insertion order for getEvents and getEventArray, while the map gives
         * lookup by event type. addEvent and removeEvent update both together so that they stay in
         * step.
         */
        private final ArrayList<SummaryEventObject> mEventArray = new ArrayList<>();

        private final HashMap<BabyEvent, SummaryEventObject> mMapArray = new HashMap<BabyEvent, SummaryEventObject>();

        public SummaryItemObject(Summary_Type type, int icon, int title) {
            this.mAutoHide = false;
            this.mType = type;
            this.mIcon = icon;
            this.mTitle = title;
        }

        public final Summary_Type getType() {
            return this.mType;
        }

        public final int getIcon() {
            return this.mIcon;
        }

        public final int getTitle() {
            return this.mTitle;
        }

        public final boolean getAutoHide() {
            return this.mAutoHide;
        }

        /**
         * Only true cascades. Hiding the item flags every event currently in it, while passing
         * false clears the item flag but leaves the event flags untouched. Events added after the
         * call are not flagged.
         */
        public void setAutoHide(boolean hide) {
            this.mAutoHide = hide;
            if (hide) {
                for (SummaryEventObject seo : mEventArray) {
                    seo.setAutoHide(true);
                }
            }
        }

        /**
         * Returns the new event object so callers can chain setters such as
         * setLowVersionEventType. Adding the same type twice leaves both entries in the list while
         * the map points only to the later one.
         */
        public SummaryEventObject addEvent(BabyEvent eventType, int resId) {
            final SummaryEventObject seo = new SummaryEventObject(eventType, resId);
            this.mEventArray.add(seo);
            this.mMapArray.put(eventType, seo);
            return seo;
        }

        /**
         * Does nothing when the type is unknown; otherwise it drops the entry mapped to that type
         * from both the map and the list.
         */
        public void removeEvent(BabyEvent eventType) {
            final SummaryEventObject seo = mMapArray.get(eventType);
            if (seo != null) {
                mMapArray.remove(eventType);
                mEventArray.remove(seo);
            }
        }

        /**
         * Returns null when the type was never added to this item.
         */
        public SummaryEventObject getEventByType(BabyEvent eventType) {
            final SummaryEventObject seo = mMapArray.get(eventType);
            return seo;
        }

        /**
         * Flattens the item into protocol event codes in two passes. The first pass counts one
         * slot per event plus one per older code; the second fills the array with each event's
         * code followed directly by its older codes. For sioDrugs, the events DRUG,
         * MEDICINE_AUTHORIZATION_V2 (with one older code) and HEALTH give a length of 4 and the
         * order DRUG, MEDICINE_AUTHORIZATION_V2, MEDICINE_AUTHORIZATION, HEALTH. An item with no
         * events yields null rather than an empty array.
         */
        public int[] getEvents() {
            int events[];
            final int size = mEventArray.size();
            if (size <= 0) {
                events = null;
            } else {
                int len = 0;
                int n = 0;
                for (int i = 0; i < size; ++i) {
                    ++len;
                    final SummaryEventObject seo = mEventArray.get(i);
                    if (seo.getLowVersionEvents() != null)
                        len += seo.getLowVersionEvents().length;
                }
                events = new int[len];
                // The n < len guard ends the outer loop once every slot is filled. Since the first
                // pass sized the array from the same lists, both counts match.
                for (int i = 0; i < size && n < len; ++i) {
                    final SummaryEventObject seo = mEventArray.get(i);
                    // getEvent() supplies the integer code that SummaryData passes to
                    // EventList.getEventsOfDay.
                    events[n++] = seo.getEventType().getEvent();
                    if (seo.getLowVersionEvents() != null) {
                        for (BabyEvent bevt : seo.getLowVersionEvents()) {
                            events[n++] = bevt.getEvent();
                        }
                    }
                }
            }
            return events;
        }

        /**
         * Returns a copy of the list, so callers may reorder or remove entries without changing
         * this item; the event objects themselves are still shared.
         */
        public ArrayList<SummaryEventObject> getEventArray() {
            return new ArrayList<SummaryEventObject>(this.mEventArray);
        }
    }
}
