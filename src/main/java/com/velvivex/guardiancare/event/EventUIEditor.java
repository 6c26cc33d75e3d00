/*
 * Maps each BabyEvent type to the fragment class used to show or edit events of that type. All
 * mappings are registered in the constructor, after the inherited constructor has run, and the
 * lookup override changes the result for a single case before deferring to the inherited lookup.
 * Many types share one fragment class, for example every meal type uses Diet2Fragment and every
 * cleaning type uses CleanFragment.
 */
package com.velvivex.guardiancare.event;

import com.velvivex.guardiancare.ui.regular.JoinCommunityFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.Defecate2Fragment;
import com.velvivex.itofoolibrary.event.DefecateFragment;
import com.velvivex.itofoolibrary.event.HealthFragment;
import com.velvivex.itofoolibrary.event.IntimateReminderFragment;
import com.velvivex.itofoolibrary.event.NurseFragment;
import com.velvivex.itofoolibrary.event.PickupKidFragment;
import com.velvivex.itofoolibrary.event.PottyTrainingFragment;
import com.velvivex.itofoolibrary.event.SleepFragment;
import com.velvivex.itofoolibrary.event.TableFragment;
import com.velvivex.itofoolibrary.event.TemperatureFragment;

public class EventUIEditor extends com.velvivex.itofoolibrary.event.EventUIEditor {
    /**
     * super() runs before any put here, so these registrations are made after whatever the base
     * constructor sets up.
     */
    public EventUIEditor() {
        super();
        put(BabyEvent.DRINKMILK, MilkFragment.class);
        put(BabyEvent.DRINKWATER, DrinkWaterFragment.class);

        // Six meal-related types all resolve to the same Diet2Fragment class, so one fragment
        // handles several event types.
        put(BabyEvent.SUBFOOD, Diet2Fragment.class);
        put(BabyEvent.BREAKFAST, Diet2Fragment.class);
        put(BabyEvent.LUNCH, Diet2Fragment.class);
        put(BabyEvent.SUPPER, Diet2Fragment.class);
        put(BabyEvent.EXTRAMEAL, Diet2Fragment.class);
        put(BabyEvent.SNACK, Diet2Fragment.class);
        put(BabyEvent.APPETITE, AppetiteFragment.class);

        put(BabyEvent.DEFECATE, DefecateFragment.class);
        // The older and newer defecate types resolve to different fragment classes,
        // DefecateFragment from the library and Defecate2Fragment.
        put(BabyEvent.DEFECATEV2,Defecate2Fragment.class);
        put(BabyEvent.DIAPER, DiaperFragment.class);
        put(BabyEvent.SLEEP, SleepFragment.class);

        put(BabyEvent.DRUG, DrugFragment.class);

        // Seven hygiene types share CleanFragment.
        put(BabyEvent.BATH, CleanFragment.class);
        put(BabyEvent.CLEANNOSE, CleanFragment.class);
        put(BabyEvent.CUTNAIL, CleanFragment.class);
        put(BabyEvent.BRUSHTEETH, CleanFragment.class);
        put(BabyEvent.WASHHAND, CleanFragment.class);
        put(BabyEvent.WASHFACE, CleanFragment.class);
        put(BabyEvent.CLEANHIP, CleanFragment.class);

        put(BabyEvent.TEMPERATURE, TemperatureFragment.class);

        // ACCIDENT gets Accident2Fragment, while the three note-like types after it share the
        // older AccidentFragment.
        put(BabyEvent.ACCIDENT, Accident2Fragment.class);
        put(BabyEvent.NEWFOUND, AccidentFragment.class);
        put(BabyEvent.INDIVIDUAL_DEVELOPMENT, AccidentFragment.class);
        put(BabyEvent.REMARK, AccidentFragment.class);

        put(BabyEvent.ARRIVAL, SchoolFragment.class);
        put(BabyEvent.LEAVE, SchoolFragment.class);

        put(BabyEvent.ACTIVITY, AENEventFragment.class);
        put(BabyEvent.EMOTION, AENEventFragment.class);
        put(BabyEvent.NEEDS, NeedsFragment.class);
        put(BabyEvent.COURSE, AENEventFragment.class);
        put(BabyEvent.LEARNINGZONE, AENEventFragment.class);

        put(BabyEvent.ABSENCE, AbsenceFragment.class);

        // This BREAST registration is bypassed by getEventClass whenever no existing event is
        // passed.
        put(BabyEvent.BREAST, NurseFragment.class);

        put(BabyEvent.BROADCAST, BroadcastFragment.class);
        put(BabyEvent.MEDICINE_AUTHORIZATION, MedicineAuthorizationFragment.class);
        put(BabyEvent.PICKUP_KIDS_AUTHORIZATION, PickupKidFragment.class);
        put(BabyEvent.GENERAL_AUTHORIZATION, GeneralAuthFragment.class);
        put(BabyEvent.HEALTH, HealthFragment.class);
        put(BabyEvent.MEDICINE_AUTHORIZATION_V2, MedicineAuthorizationV2Fragment.class);
        put(BabyEvent.ASK_FOR_LEAVE, AskForLeaveFragment.class);
        put(BabyEvent.QUESTIONNAIRE, SurveyFragment.class);
        put(BabyEvent.PICKUP_KIDS_REMIND, PickupKidsRemindFragment.class);
        put(BabyEvent.CHANGEDRESSES, ChangeDressesFragment.class);
        put(BabyEvent.POTTYTRAINING, PottyTrainingFragment.class);
        put(BabyEvent.REPORT, ReportFragment.class);
        put(BabyEvent.USERDEFINE, TableFragment.class);
        put(BabyEvent.CHARGE, ChargeFragment.class);
        put(BabyEvent.REMINDER, IntimateReminderFragment.class);

        put(BabyEvent.JOININ, JoinCommunityFragment.class);
    }

    @Override
    public Class getEventClass(BabyEvent eventType, EventInformation event) {
        // A BREAST type with a null event returns BreastFragment, while a BREAST with an existing
        // event, and every other type, goes to the inherited lookup.
        if(eventType == BabyEvent.BREAST && event == null)
            return BreastFragment.class;

        return super.getEventClass(eventType, event);
    }
}
