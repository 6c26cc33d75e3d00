/*
 * Fragment for creating, viewing and editing one baby event, plus static view and input helpers
 * that the per-type screens share. The static factories choose the concrete subclass for an event
 * type through the application's event UI creator and store the baby id, type, event, date and
 * flags in the argument Bundle; onCreate copies that Bundle into the protected fields the
 * subclasses read. onViewCreated sets the title, a back button and a Save button, and Save routes
 * the EventInformation built by getEventInformation to BabyEvent for one baby or for every id in
 * mBabies before the fragment pops itself. The inner classes EventSingleton, EventHasOptions and
 * EventOptionsWithSingleton load the stored event for a day and the options for the type. Results
 * that arrive while the fragment is not resumed are queued and run again on resume.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.KeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.Options;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.home.BabyProfileFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataOption;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every fragment made by the factories below is an instance of the subclass that createEventUI
 * picks. All state that must survive recreation goes into the arguments Bundle, and onCreate reads
 * it back.
 */
public class EventBaseFragment extends ZFragment {

    /**
     * Bundle keys. The five public keys let other code build or read these arguments. The private
     * keys are written only by the factories and flag setters in this class.
     */
    public static final String EVENTBASEFRAGMENT_ARG_KEY_EVENTDATE = "date";
    public static final String EVENTBASEFRAGMENT_ARG_KEY_JSONBABYINFO = "JsonBabyInfo";
    public static final String EVENTBASEFRAGMENT_ARG_KEY_EVENT_INFO = "eventinfo";
    public static final String EVENTBASEFRAGMENT_ARG_KEY_EVENTTYPE = "eventtype";
    public static final String EVENTBASEFRAGMENT_ARG_KEY_BABYID = "babyid";
    private static final String EVENTBASEFRAGMENT_ARG_KEY_BABIESTITLE = "title";
    private static final String EVENTBASEFRAGMENT_ARG_KEY_BABIES = "babies";
    private static final String EVENTBASEFRAGMENT_ARG_KEY_IS_SEARCH_RESULT = "isSearchResult";
    private static final String EVENTBASEFRAGMENT_ARG_KEY_IS_KEY_ENTRY = "isKeyEntry";
    private static final String EVENTBASEFRAGMENT_ARG_KEY_IS_UNABLEEDIT = "isUnableEdit";


    /**
     * Fragment-manager tag for the sync failure alert that showSyncAlert shows.
     */
    private static final String TAG_ALERT_SYNC_FAILED = "syncfail";
    /**
     * Set in onCreate from the int event type stored in the arguments. It chooses the title, the
     * options and the stored event for this screen.
     */
    protected ItofooProtocol.BabyEvent mEventType;
    /**
     * Day of the event: taken from the arguments, or in onCreate derived from the current time
     * when the arguments carry neither an event nor a date.
     */
    protected GregorianCalendar mEventDate;
    /**
     * Event being shown or edited; null for a new event. The singleton helpers replace it after
     * they reload the event from local storage or the server.
     */
    protected EventInformation mEventInfo;
    /**
     * Id of the single baby the screen serves, or 0 when the screen serves the mBabies group
     * instead. Many branches below test for 0.
     */
    protected int mBabyId;
    /**
     * mBabiesTitle and mBabies are set only for multi-baby screens. onClickSave and
     * checkSetBatchEvent treat a non-null mBabies as the batch case.
     */
    protected String mBabiesTitle;
    protected int[] mBabies;
    /**
     * True when the loaded event's JSON has "batch_event" set; read from mEventInfo._event in
     * onCreate.
     */
    protected boolean mBatchEvent;
    /**
     * Computed once by setEventEditable at the end of onViewCreated. Subclasses read it
     * afterwards.
     */
    protected boolean mEventEditable;
    /**
     * Latches after the first sync alert, so at most one alert appears for each fragment instance.
     * It is never reset.
     */
    private boolean mShowSyncAlert;
    /**
     * Receives onEventModifyed and onEventSuccess. It is held only in memory, not in the
     * arguments, so a fragment recreated by the system has none.
     */
    private BabyEvent.EventModifyedContextDelegate mEventModifyedDelegate;

    /**
     * Shared by the "querybabyevent" and "queryOptions" progress dialogs. Cancelling either one
     * closes the screen instead of leaving a form with no data.
     */
    private ZDialogFragment.OnProgressCancelListener mOnProgressCancelListener = new ZDialogFragment.OnProgressCancelListener() {
        @Override
        public void onCancel() {
            popSelfFragment();
        }
    };

    /**
     * NumberPicker formatter that returns eight spaces for every value, so the picker shows blank
     * labels while keeping its width.
     */
    public static final NumberPicker.Formatter emptyFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return "        ";
        }
    };


    /**
     * Single-baby factory. The date is stored only when given, so a null date with a null
     * eventInfo leads onCreate to derive today's date. The delegate is attached only when the
     * passed fragment implements EventModifyedContextDelegate.
     */
    public static EventBaseFragment newInstance(int babyId, ItofooProtocol.BabyEvent eventType, EventInformation eventInfo, GregorianCalendar date, Fragment eventModifyedContextDelegate) {
        Bundle args = new Bundle();
        args.putInt(EVENTBASEFRAGMENT_ARG_KEY_BABYID, babyId);
        args.putInt(EVENTBASEFRAGMENT_ARG_KEY_EVENTTYPE, eventType.getEvent());
        args.putParcelable(EVENTBASEFRAGMENT_ARG_KEY_EVENT_INFO, eventInfo);
        if (date != null) {
            args.putSerializable(EVENTBASEFRAGMENT_ARG_KEY_EVENTDATE, date);
        }
        // The subclass is chosen from the type and the event, and then the arguments are attached
        // to that instance.
        EventBaseFragment eventUI = createEventUI(eventType, eventInfo);
        eventUI.setArguments(args);
        if (eventModifyedContextDelegate instanceof BabyEvent.EventModifyedContextDelegate) {
            eventUI.setEventModifyedDelegate((BabyEvent.EventModifyedContextDelegate) eventModifyedContextDelegate);
        }
        return eventUI;
    }

    /**
     * Multi-baby factory for a new event: no baby id (so mBabyId stays 0), no event and no date,
     * so onCreate derives the date from the current time.
     */
    public static EventBaseFragment newInstance(String title, int[] babies, ItofooProtocol.BabyEvent eventType) {
        Bundle args = new Bundle();
        args.putString(EVENTBASEFRAGMENT_ARG_KEY_BABIESTITLE, title);
        args.putIntArray(EVENTBASEFRAGMENT_ARG_KEY_BABIES, babies);
        args.putInt(EVENTBASEFRAGMENT_ARG_KEY_EVENTTYPE, eventType.getEvent());
        EventBaseFragment eventUI = createEventUI(eventType, null);
        eventUI.setArguments(args);
        return eventUI;
    }

    /**
     * Same as the multi-baby factory, but it also carries a baby id and an existing event. The
     * target fragment is set with request code 0.
     */
    public static EventBaseFragment newInstanceForResult(int babyId, String title, int[] babies, ItofooProtocol.BabyEvent eventType, EventInformation eventInfo, Fragment target) {
        Bundle args = new Bundle();
        args.putInt(EVENTBASEFRAGMENT_ARG_KEY_BABYID, babyId);
        args.putString(EVENTBASEFRAGMENT_ARG_KEY_BABIESTITLE, title);
        args.putIntArray(EVENTBASEFRAGMENT_ARG_KEY_BABIES, babies);
        args.putInt(EVENTBASEFRAGMENT_ARG_KEY_EVENTTYPE, eventType.getEvent());
        args.putParcelable(EVENTBASEFRAGMENT_ARG_KEY_EVENT_INFO, eventInfo);
        EventBaseFragment eventUI = createEventUI(eventType, eventInfo);
        eventUI.setArguments(args);
        eventUI.setTargetFragment(target, 0);
        return eventUI;
    }

    /**
     * Pairs with the createArguments variants. The subclass is chosen from the type alone, because
     * null is passed as the event even when the Bundle holds one.
     */
    public static EventBaseFragment newInstanceForArguments(Bundle args, ItofooProtocol.BabyEvent eventType, Fragment target) {
        EventBaseFragment eventUI = createEventUI(eventType, null);
        eventUI.setArguments(args);
        eventUI.setTargetFragment(target, 0);
        return eventUI;
    }


    /**
     * jsonBabyInfo must be non-null here, because toString is called on it without a check.
     */
    public static Bundle createArguments(int babyId, JSONObject jsonBabyInfo, ItofooProtocol.BabyEvent eventType) {
        Bundle args = new Bundle();
        args.putInt(EVENTBASEFRAGMENT_ARG_KEY_BABYID, babyId);
        args.putInt(EVENTBASEFRAGMENT_ARG_KEY_EVENTTYPE, eventType.getEvent());
        args.putString(EVENTBASEFRAGMENT_ARG_KEY_JSONBABYINFO, jsonBabyInfo.toString());
        return args;
    }

    /**
     * The type and the date both come from eventInfo. The date is BabyEvent.getIntDate of the
     * event's _time, so onCreate never needs to derive one. Baby JSON is optional here.
     */
    public static Bundle createArguments(int babyId, JSONObject jsonBabyInfo, EventInformation eventInfo) {
        Bundle args = new Bundle();
        args.putInt(EVENTBASEFRAGMENT_ARG_KEY_BABYID, babyId);
        args.putInt(EVENTBASEFRAGMENT_ARG_KEY_EVENTTYPE, eventInfo._type);
        args.putParcelable(EVENTBASEFRAGMENT_ARG_KEY_EVENT_INFO, eventInfo);
        args.putSerializable(EVENTBASEFRAGMENT_ARG_KEY_EVENTDATE, BabyEvent.getIntDate(eventInfo._time, true));
        if (jsonBabyInfo != null) {
            args.putString(EVENTBASEFRAGMENT_ARG_KEY_JSONBABYINFO, jsonBabyInfo.toString());
        }
        return args;
    }

    /**
     * Marks the screen as opened from search. setEventEditable then blocks editing except for
     * broadcast and questionnaire events.
     */
    public static Bundle createArgumentsForSearch(int babyId, JSONObject jsonBabyInfo, EventInformation eventInfo) {
        Bundle args = createArguments(babyId, jsonBabyInfo, eventInfo);
        args.putBoolean(EVENTBASEFRAGMENT_ARG_KEY_IS_SEARCH_RESULT, true);
        return args;
    }

    /**
     * Marks the screen as a key entry. This has the same editing rule as search, and onViewCreated
     * also forces the plain type title.
     */
    public static Bundle createArgumentsForKeyEntry(int babyId, JSONObject jsonBabyInfo, EventInformation eventInfo) {
        Bundle args = createArguments(babyId, jsonBabyInfo, eventInfo);
        args.putBoolean(EVENTBASEFRAGMENT_ARG_KEY_IS_KEY_ENTRY, true);
        return args;
    }

    /**
     * These flag readers and setUnableEdit assume the fragment has arguments. A missing key reads
     * as false.
     */
    public boolean isSearchResult() {
        return getArguments().getBoolean(EVENTBASEFRAGMENT_ARG_KEY_IS_SEARCH_RESULT);
    }

    public boolean isKeyEntry() {
        return getArguments().getBoolean(EVENTBASEFRAGMENT_ARG_KEY_IS_KEY_ENTRY);
    }

    private boolean isUnableEdit() {
        return getArguments().getBoolean(EVENTBASEFRAGMENT_ARG_KEY_IS_UNABLEEDIT);
    }

    /**
     * Writes into the live arguments. It must be called before onViewCreated, because
     * setEventEditable reads the flag there only once.
     */
    public void setUnableEdit() {
        getArguments().putBoolean(EVENTBASEFRAGMENT_ARG_KEY_IS_UNABLEEDIT, true);
    }

    /**
     * The only two types that stay editable when the screen is opened from search or as a key
     * entry.
     */
    private boolean isExceptType(int type) {
        return type == ItofooProtocol.BabyEvent.BROADCAST.getEvent()
                || type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent();
    }

    /**
     * Parses the baby JSON stored by createArguments. That key is absent for the factory-built
     * instances.
     */
    protected JSONObject getJsonBabyInfo() {
        String jsonBabyInfo = getArguments().getString(EVENTBASEFRAGMENT_ARG_KEY_JSONBABYINFO);
        return Network.parseJSONObject(jsonBabyInfo);
    }

    /**
     * Lookup order: the shared BabyList entry, then "babyname" in the argument JSON, then "". A
     * listed baby with a null _name also falls through to the JSON.
     */
    protected String getBabyNameNotNull() {
        if (mBabyId != 0) {
            BabyInformation babyInfo = BabyList.getInstance().getBabyById(mBabyId);
            if (babyInfo != null && babyInfo._name != null) {
                return babyInfo._name;
            } else {
                JSONObject jsonBabyInfo = getJsonBabyInfo();
                if (jsonBabyInfo != null) {
                    return jsonBabyInfo.optString("babyname", "");
                }
            }
        }
        return "";
    }

    /**
     * Same lookup order as the name, but the fallback value is "girl" both in the JSON default and
     * when nothing is found.
     */
    protected String getBabySexNotNull() {
        if (mBabyId != 0) {
            BabyInformation babyInfo = BabyList.getInstance().getBabyById(mBabyId);
            if (babyInfo != null && babyInfo._sex != null) {
                return babyInfo._sex;
            } else {
                JSONObject jsonBabyInfo = getJsonBabyInfo();
                if (jsonBabyInfo != null) {
                    return jsonBabyInfo.optString("babysex", "girl");
                }
            }
        }
        return "girl";
    }

    /**
     * Reads only the argument JSON, so it returns false for any screen built without baby JSON,
     * even when BabyList knows the baby.
     */
    protected boolean isBabyGraduated() {
        JSONObject jsonBabyInfo = getJsonBabyInfo();
        if (jsonBabyInfo != null) {
            return Network.parseBooleanExValue(jsonBabyInfo, "graduated", false);
        }
        return false;
    }


    /**
     * The class comes from the application's event UI creator and is instantiated reflectively
     * through its public no-argument constructor. If instantiation fails, the error is printed and
     * a plain EventBaseFragment is returned.
     */
    private static EventBaseFragment createEventUI(ItofooProtocol.BabyEvent eventType, EventInformation eventInfo) {
        Class clazz = BaseApplication.sharedApplication().getEventUICreator().getEventClass(eventType, eventInfo);
        try {
            return (EventBaseFragment) clazz.newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return new EventBaseFragment();
    }

    public void setEventModifyedDelegate(BabyEvent.EventModifyedContextDelegate eventModifyedDelegate) {
        mEventModifyedDelegate = eventModifyedDelegate;
    }

    /**
     * Runs before any view exists, so every field the subclasses read in onCreateView is ready by
     * then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mBabyId = args.getInt(EVENTBASEFRAGMENT_ARG_KEY_BABYID, 0);
            mBabiesTitle = args.getString(EVENTBASEFRAGMENT_ARG_KEY_BABIESTITLE);
            mBabies = args.getIntArray(EVENTBASEFRAGMENT_ARG_KEY_BABIES);
            // The int stored by the factories is turned back into the enum with valueOf.
            mEventType = ItofooProtocol.BabyEvent.valueOf(args.getInt(EVENTBASEFRAGMENT_ARG_KEY_EVENTTYPE));
            mEventInfo = args.getParcelable(EVENTBASEFRAGMENT_ARG_KEY_EVENT_INFO);
            mEventDate = (GregorianCalendar) args.getSerializable(EVENTBASEFRAGMENT_ARG_KEY_EVENTDATE);
        }

        // An existing event gives the batch flag from its JSON, and its date is left as passed.
        // When there is no event and no date, the date becomes BabyEvent.getIntDate of the current
        // time.
        if (mEventInfo != null) {
            if (mEventInfo._event != null) {
                mBatchEvent = Network.parseBooleanValue(mEventInfo._event, "batch_event", false);
            }
        } else if (mEventDate == null) {
            mEventDate = BabyEvent.getIntDate(new GregorianCalendar(), true);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Editable only when EventOperation allows it, when the screen is not marked unable, and, when
     * opened from search or as a key entry, when the type is BROADCAST or QUESTIONNAIRE.
     * Short-circuiting means mEventInfo is read only in those two cases, and the search and
     * key-entry arguments always carry it.
     */
    protected void setEventEditable() {
        mEventEditable = EventOperation.canEditable(mEventInfo) && (!isSearchResult() || isExceptType(mEventInfo._type)) && (!isKeyEntry() || isExceptType(mEventInfo._type)) && !isUnableEdit();
    }

    /**
     * Maps each type to its title string. Paired versions such as DEFECATE and DEFECATEV2 share
     * one string. Unlisted types return 0, and every caller checks for 0 before using the result.
     */
    public static int getTitleResByType(ItofooProtocol.BabyEvent eventType) {
        switch (eventType) {
            case ACCIDENT:
                return R.string.event_list_accident;
            case NEWFOUND:
                return R.string.event_title_newfound;
            case REMARK:
                return R.string.event_title_remark;
            case APPETITE:
                return R.string.event_list_appetite;
            case DRUG:
                return R.string.event_list_drug;
            case BATH:
                return R.string.event_clean_bath;
            case CLEANNOSE:
                return R.string.event_clean_nose;
            case CUTNAIL:
                return R.string.event_clean_cutnail;
            case BRUSHTEETH:
                return R.string.event_clean_brushteeth;
            case WASHFACE:
                return R.string.event_clean_face;
            case WASHHAND:
                return R.string.event_clean_hands;
            case DEFECATE:
            case DEFECATEV2:
                return R.string.event_list_defecate;
            case DRINKMILK:
                return R.string.event_list_milk;
            case CLEANHIP:
                return R.string.event_wash_hip;
            case DRINKWATER:
                return R.string.event_list_water;
            case DIAPER:
                return R.string.event_list_diaper;
            case ARRIVAL:
                return R.string.event_title_arrival;
            case LEAVE:
                return R.string.event_title_leave;
            case ACTIVITY:
                return R.string.event_title_activity;
            case EMOTION:
                return R.string.event_title_motion;
            case NEEDS:
                return R.string.event_title_needs;
            case SUBFOOD:
                return R.string.event_list_subfood;
            case BREAKFAST:
                return R.string.event_list_breakfast;
            case LUNCH:
                return R.string.event_list_lunch;
            case SUPPER:
                return R.string.event_list_dinner;
            case EXTRAMEAL:
                return R.string.event_title_extrameal;
            case PHOTO:
                return R.string.main_entry_photo;
            case VIDEO:
                return R.string.event_list_video;
            case SLEEP:
                return R.string.event_list_sleep;
            case TEMPERATURE:
                return R.string.event_temp;
            case ABSENCE:
                return R.string.event_absence;
            case BREAST:
                return R.string.event_nurse;
            case HEALTH:
                return R.string.event_health;
            case MEDICINE_AUTHORIZATION:
            case MEDICINE_AUTHORIZATION_V2:
                return R.string.event_medicine_authorization;
            case PICKUP_KIDS_AUTHORIZATION:
                return R.string.event_pickup_kids_auth;
            case GENERAL_AUTHORIZATION:
                return R.string.event_general_auth;
            case ASK_FOR_LEAVE:
                return R.string.event_askleave;
            case BROADCAST:
                return R.string.event_title_broadcast;
            case QUESTIONNAIRE:
                return R.string.event_survey;
            case PICKUP_KIDS_REMIND:
                return R.string.event_pickremind;
            case SNACK:
                return R.string.event_title_snack;
            case INDIVIDUAL_DEVELOPMENT:
                return R.string.event_title_development;
            case CHANGEDRESSES:
                return R.string.event_chclothes;
            case REPORT:
                return R.string.event_report;
            case POTTYTRAINING:
                return R.string.event_pottytraining;
            case USERDEFINE:
                return R.string.event_table;
            case VEHICLE:
                return R.string.event_vehicle;
            case CHARGE:
                return R.string.event_charge;
            case REMINDER:
                return R.string.event_intimate_reminder;
            case JOININ:
                return R.string.event_joinin;
            case ROLLCALL:
                return R.string.roll_call_title;
            case COURSE:
                return R.string.event_course;
            case LEARNINGZONE:
                return R.string.event_learningzone;
        }

        return 0;
    }

    /**
     * Titles are applied in order, and each later one overwrites the earlier: first the type
     * title, then the baby title, then the key-entry title. The Save button calls onClickSave,
     * which subclasses may override.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });

        int titleRes = getTitleResByType(mEventType);
        if (titleRes != 0) {
            super.setCustomTitle(titleRes);
        }

        // When the baby is in BabyList, the title is its own title and tapping it opens that
        // baby's profile. Otherwise the name is taken from the argument JSON and combined with the
        // type title.
        if (mBabyId != 0) {
            BabyInformation babyInfo = BabyList.getInstance().getBabyById(mBabyId);
            if (babyInfo != null) {
                super.setCustomTitle(babyInfo.getTitle(getActivity()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BabyProfileFragment babyProfileFragment = BaseApplication.sharedApplication().createBabyProfileFragment(mBabyId);
                        pushZFragment(babyProfileFragment);
                    }
                });
            } else {
                JSONObject jsonBabyInfo = getJsonBabyInfo();
                if (jsonBabyInfo != null) {
                    BabyInformation info = new BabyInformation();
                    info.updateBaseInfo(jsonBabyInfo);
                    String eventType = "";
                    if (titleRes != 0) {
                        eventType = getString(titleRes);
                    }
                    super.setCustomTitle(getString(R.string.batch_event_title, eventType, info._name));
                }
            }
        } else if (mBabies != null && !TextUtils.isEmpty(mBabiesTitle)) {
            String eventType = "";
            if (titleRes != 0) {
                eventType = getString(titleRes);
            }
            super.setCustomTitle(getString(R.string.batch_event_title, mBabiesTitle, eventType));
        }

        // Key entry replaces any baby title with the type title, or with no title when the type
        // has none.
        if (isKeyEntry()) {
            if (titleRes != 0) {
                super.setCustomTitle(titleRes);
            } else {
                super.setCustomTitle(null);
            }
        }

        // Runs after the title setup so that subclasses see mEventEditable once their views exist.
        setEventEditable();
    }

    /**
     * Restores the title after something else changed it. Unlike onViewCreated, the multi-baby
     * case shows only mBabiesTitle and there is no key-entry override.
     */
    @Override
    public void resetCustomTitle() {
        if (mBabyId != 0) {
            BabyInformation babyInfo = BabyList.getInstance().getBabyById(mBabyId);
            if (babyInfo != null) {
                super.setCustomTitle(babyInfo.getTitle(getActivity()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BabyProfileFragment babyProfileFragment = BaseApplication.sharedApplication().createBabyProfileFragment(mBabyId);
                        pushZFragment(babyProfileFragment);
                    }
                });
            } else {
                JSONObject jsonBabyInfo = getJsonBabyInfo();
                if (jsonBabyInfo != null) {
                    BabyInformation info = new BabyInformation();
                    info.updateBaseInfo(jsonBabyInfo);
                    int titleRes = getTitleResByType(mEventType);
                    String eventType = "";
                    if (titleRes != 0) {
                        eventType = getString(titleRes);
                    }
                    super.setCustomTitle(getString(R.string.batch_event_title, eventType, info._name));
                }
            }
        } else if (mBabies != null && !TextUtils.isEmpty(mBabiesTitle)) {
            super.setCustomTitle(mBabiesTitle);
        }
    }

    /**
     * Save flow. Without a login, or when getEventInformation returns null, it returns and the
     * screen stays open. In every other case, including a cached event that is not Local, the
     * fragment pops and the callback gets RESULT_OK.
     */
    public void onClickSave() {
        if (mBabyId != 0) {//single baby
            if (!Network.getInstance().isLoginOK()) {
                return;
            }
            EventInformation eventInfo = getEventInformation();
            if (eventInfo == null) {
                return;
            }

            // An event id of 0 means the event is new. A negative id is a cached event that has
            // not been synced, and a positive id is a server event.
            if (eventInfo._eventId == 0) {//new
                BabyEvent.sInstance.addEvent(mBabyId, eventInfo);
                onEventModifyed(mBabyId, eventInfo);
            } else if (eventInfo._eventId < 0) {//cache
                // Only a Local cached event is resent. Its pending task is cancelled first so the
                // old and new copies are not both uploaded.
                switch (eventInfo._state) {
                    case Local:
                        BabyEvent.sInstance.cancelTaskByEventInformation(eventInfo);
                        BabyEvent.sInstance.addEvent(mBabyId, eventInfo);
                        onEventModifyed(mBabyId, eventInfo);
                        break;
                    default:
                        break;
                }
            } else {//edit
                // Edit passes both the original and the new event. The delegate is given the
                // original mEventInfo object.
                BabyEvent.sInstance.editEvent(mBabyId, mEventInfo, eventInfo);
                onEventModifyed(mBabyId, mEventInfo);
            }
        } else if (mBabies != null) {//multi baby
            if (!Network.getInstance().isLoginOK()) {
                return;
            }
            EventInformation eventInfo = getEventInformation();
            if (eventInfo == null) {
                return;
            }
            // The choice depends on the "batch_event" flag that checkSetBatchEvent wrote into the
            // event JSON. This assumes the event's _event JSON was filled in, which the base
            // getEventInformation does not do. With the flag set, each baby gets its own clone
            // through addEvent; without it, all babies are sent together.
            if (eventInfo._event.optBoolean("batch_event")) {
                for (int babyId : mBabies) {
                    EventInformation clonedEventInfo = (EventInformation) eventInfo.clone();
                    BabyEvent.sInstance.addEvent(babyId, clonedEventInfo);
                }
            } else {
                sendBabiesEvent(eventInfo);
            }
        }
        popSelfFragment();
        if (mFragmentCallback != null) {
            mFragmentCallback.onFragmentResult(mCallbackRequestCode, Activity.RESULT_OK, null);
        }

    }

    /**
     * Builds one clone for each baby, so that eventInfos[i] belongs to mBabies[i] when
     * addMultiEvent pairs them.
     */
    protected void sendBabiesEvent(final EventInformation eventInfo) {
        final EventInformation[] eventInfos = new EventInformation[mBabies.length];
        for (int i =0 ; i< mBabies.length;i++) {
            eventInfos[i] = (EventInformation) eventInfo.clone();
        }
        // When getTrial() returns 1, the send is posted 500 ms later on a Handler tied to the
        // calling thread's looper. mBabies is read again when the Runnable runs.
        if (Network.getInstance().getTrial() != 1){
            BabyEvent.sInstance.addMultiEvent(mBabies, eventInfos);
        }else {
            // trial accounts send after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BabyEvent.sInstance.addMultiEvent(mBabies, eventInfos);
                }
            }, 500);
        }
    }



    /**
     * onEventModifyed and onEventSuccess both forward to the delegate when one is set, and do
     * nothing otherwise.
     */
    public void onEventModifyed(int babyId, EventInformation eventInfo) {
        if (mEventModifyedDelegate != null) {
            mEventModifyedDelegate.onEventModifyed(babyId, eventInfo);
        }
    }

    public void onEventSuccess() {
        if (mEventModifyedDelegate != null) {
            mEventModifyedDelegate.onEventSuccess();
        }
    }

    /**
     * Builds the base fields of the event to save. For an existing event the id, time, user,
     * community, shared flag and tag are carried over, and the calendars are cloned so edits do
     * not change mEventInfo. A new event gets id 0, CalendarUtility.getUtcTime of the current
     * time, the logged-in user and the BabyList community. The state is always reset to Local.
     */
    public EventInformation getEventInformation() {
        EventInformation eventInfo = new EventInformation();

        eventInfo._eventId = mEventInfo != null ? mEventInfo._eventId : 0;
        eventInfo._type = mEventType.getEvent();
        eventInfo._time = mEventInfo != null ? (GregorianCalendar) mEventInfo._time.clone() : CalendarUtility.getUtcTime(new GregorianCalendar());
        eventInfo._modifyTime = (mEventInfo != null && mEventInfo._modifyTime != null) ? (GregorianCalendar) mEventInfo._modifyTime.clone() : null;
        eventInfo._createTime = (mEventInfo != null && mEventInfo._createTime != null) ? (GregorianCalendar) mEventInfo._createTime.clone() : null;
        eventInfo._state = EventInformation.EventState.Local;
        eventInfo._userId = mEventInfo != null ? mEventInfo._userId : Network.getInstance().getUserId();
        eventInfo._communityId = mEventInfo != null ? mEventInfo._communityId : BabyList.getInstance().getCommunityId();
        eventInfo._shared = mEventInfo != null ? mEventInfo._shared : false;
        eventInfo._tag = mEventInfo != null ? mEventInfo._tag : 0;

        return eventInfo;
    }

    /**
     * Sets "batch_event" only for multi-baby screens. onClickSave then reads it to send one
     * addEvent per baby.
     */
    public void checkSetBatchEvent(JSONObject event) throws JSONException {
        if (mBabies != null) {
            event.put("batch_event", true);
        }
    }

    /**
     * Either button on the alert closes the screen, because the form cannot be used without synced
     * data.
     */
    public void showSyncAlert() {
        if (mShowSyncAlert) {
            return;
        }
        mShowSyncAlert = true;

        ZDialogFragment.OnDialogButtonClickListener onDialogButtonClickListener = new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                popSelfFragment();
            }

            @Override
            public void doNegativeClick() {
                popSelfFragment();
            }
        };
        ZDialogFragment.ZAlertDialogFragment alertDialogFragment = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.event_sync_fail, onDialogButtonClickListener);
        alertDialogFragment.show(getFragmentManager(), TAG_ALERT_SYNC_FAILED);
    }


    /**
     * Collects the array under key as strings. Elements whose getString throws are skipped, and a
     * missing or empty array gives an empty list, never null.
     */
    public static ArrayList<String> parseStringArrayValue(JSONObject object, String key) {
        ArrayList<String> strings = new ArrayList<>();
        JSONArray jsonArray = Network.parseJSONArrayValue(object, key);
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i ++) {
                String value = null;
                try {
                    value = jsonArray.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (value != null) {
                    strings.add(value);
                }
            }
        }
        return strings;
    }

    /**
     * Same as parseStringArrayValue, but getInt must succeed for each element. An element that
     * cannot be read as an int is printed and skipped.
     */
    public static ArrayList<Integer> parseIntegerArrayValue(JSONObject object, String key) {
        ArrayList<Integer> ints = new ArrayList<>();
        JSONArray jsonArray = Network.parseJSONArrayValue(object, key);
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i ++) {
                Integer value = null;
                try {
                    value = jsonArray.getInt(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (value != null) {
                    ints.add(value);
                }
            }
        }
        return ints;
    }

    /**
     * Double version. Elements that getDouble cannot convert are dropped, so the result can be
     * shorter than the JSON array.
     */
    public static ArrayList<Double> parseDoubleArrayValue(JSONObject object, String key) {
        ArrayList<Double> doubles = new ArrayList<>();
        JSONArray jsonArray = Network.parseJSONArrayValue(object, key);
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i ++) {
                Double value = null;
                try {
                    value = jsonArray.getDouble(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (value != null) {
                    doubles.add(value);
                }
            }
        }
        return doubles;
    }

    /**
     * Takes the year, month and day from date and the time of day from the moment of the call.
     * DATE and DAY_OF_MONTH are the same Calendar field.
     */
    public static GregorianCalendar generateCalendarByEventDate(GregorianCalendar date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, date.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, date.get(Calendar.MONTH));
        calendar.set(Calendar.DATE, date.get(Calendar.DAY_OF_MONTH));
        return calendar;
    }

    /**
     * Like generateCalendarByEventDate, but with seconds and milliseconds zeroed. A call at
     * 14:07:33.250 for a date of 3 May gives 3 May 14:07:00.000.
     */
    public static GregorianCalendar generateCalendarByEventDateWithoutSecond(GregorianCalendar date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, date.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, date.get(Calendar.MONTH));
        calendar.set(Calendar.DATE, date.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Copies only the hour and minute, so the target keeps its own date, seconds and milliseconds.
     */
    public static void setCalendarWithTime(GregorianCalendar calendar, GregorianCalendar date) {
        calendar.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, date.get(Calendar.MINUTE));
    }

    public static void setCalendarWithTime(GregorianCalendar calendar, int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
    }

    /**
     * Returns the checked button's label, or "" when nothing is checked, because the id is then -1
     * and findViewById finds nothing.
     */
    public static String getSegmentSelectedItemText(RadioGroup segment) {
        RadioButton button = ((RadioButton) segment.findViewById(segment.getCheckedRadioButtonId()));
        if (button != null) {
            return button.getText().toString();
        }
        return "";
    }

    /**
     * The index counts every child of the group, not only the radio buttons. It also returns 0
     * when nothing is checked, which cannot be told apart from the first item.
     */
    public static int getSegmentSelectedItemIndex(RadioGroup segment) {
        RadioButton button = ((RadioButton) segment.findViewById(segment.getCheckedRadioButtonId()));
        if (button != null) {
            return segment.indexOfChild(button);
        }
        return 0;
    }

    /**
     * An index that has no child clears the selection instead of failing. For example, index 5 in
     * a three-button group leaves nothing checked.
     */
    public static void segmentSelectItem(RadioGroup segment, int index) {
        RadioButton childAt = (RadioButton) segment.getChildAt(index);
        if (childAt != null) {
            childAt.setChecked(true);
        } else {
            segment.clearCheck();
        }
    }

    /**
     * Returns -1 when checkId is not in the group, because indexOfChild of a null view finds no
     * match.
     */
    public static int getSegmentCheckedIdIndex(RadioGroup segment, int checkId) {
        View view = segment.findViewById(checkId);
        return segment.indexOfChild(view);
    }

    /**
     * Finds the first EditText child inside the picker's own layout. It makes that field
     * unfocusable so the keyboard cannot open, removes its filters so setText is not blocked, and
     * shows hint as the field's text.
     */
    public static void applyNumberPickerEditTextStyle(NumberPicker numberPicker, String hint) {
        EditText et1 = null;
        for (int x = 0; x < numberPicker.getChildCount(); x++) {
            View child = numberPicker.getChildAt(x);
            if (child instanceof EditText) {
                et1 = (EditText) child;
                break;
            }
        }
        if (et1 != null) {
            et1.setFocusable(false);
            et1.setFilters(new InputFilter[]{});
            et1.setText(hint);
        }
    }

    /**
     * While a finger is on the text view, its parent is told not to intercept touches, so the text
     * can scroll inside a ScrollView. The release comes on ACTION_UP. Returning false lets the
     * view handle the event as usual.
     */
    public static void applyTextViewInScrollViewStyle(final TextView textView) {
        textView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.equals(textView)) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Same technique as the ScrollView helper, but it stops the given ListView from stealing the
     * gesture.
     */
    public static void applyTextViewInListViewStyle(final TextView textView, final ListView listView) {
        textView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.equals(textView)) {
                    listView.requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        listView.requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Lets a ListView nested in a ScrollView scroll by blocking the ScrollView's interception
     * until the finger lifts.
     */
    public static void applyListViewInScrollViewStyle(final ListView listView, final ScrollView scrollView) {
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.equals(listView)) {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        scrollView.requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Removing the key listener and focus stops typing. The double-tap large-font behaviour is
     * delegated to TextUtility with the hint resource.
     */
    public static void applyEditTextReadOnly(EditText editText, int resHint) {
        editText.setFocusable(false);
        editText.setKeyListener(null);
        TextUtility.textDoubleTapShowLargeFont(editText, resHint);
    }

    /**
     * Call before setText. Clearing the filters lets the new text through, and ReadOnlyFilter is
     * installed only afterwards.
     */
    public static void applyEditTextReadOnlyExBeforeSetText(EditText editText) {
        editText.setFilters(new InputFilter[]{});
        editText.setKeyListener(null);
    }

    /**
     * Must come after setText, because ReadOnlyFilter replaces every change, including a setText,
     * with "".
     */
    public static void applyEditTextReadOnlyExAfterSetText(EditText editText) {
        editText.setFilters(new InputFilter[]{new ReadOnlyFilter()});
    }

    /**
     * Undoes the read-only helpers: restores focus in both modes, installs the given key listener
     * and drops any touch listener.
     */
    public static void applyEditTextFromReadOnlyToEditable(EditText editText, KeyListener keyListener) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setKeyListener(keyListener);
        editText.setOnTouchListener(null);
    }



    /**
     * Follows the device's 12 or 24 hour setting, read from the picker's own context.
     */
    public static void applyTimePicker24HourFormat(TimePicker timePicker) {
        timePicker.setIs24HourView(DateFormat.is24HourFormat(timePicker.getContext()));
    }

    /**
     * Replaces the field's filters with one that returns null, which means any edit is accepted as
     * typed.
     */
    public static void applyEditTextNumber(EditText editText) {
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return null;
            }

        };
        editText.setFilters(new InputFilter[]{filter});
    }

    /**
     * An empty field gives 0, text that does not parse gives 0 after printing the error, and "12"
     * gives 12.
     */
    public static int parseEditTextStringToInt(EditText editText) {
        String text = editText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return 0;
        } else {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Same rules as the int version: "" or "abc" gives 0.0, and "36.5" gives 36.5.
     */
    public static double parseEditTextStringToDouble(EditText editText) {
        String text = editText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return 0;
        } else {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Clickable and long-clickable are switched together with enabled so a disabled spinner
     * ignores every kind of tap.
     */
    public static void applySpinnerEnable(Spinner spinner, boolean enable) {
        spinner.setEnabled(enable);
        spinner.setClickable(enable);
        spinner.setLongClickable(enable);
    }

    /**
     * Rejects every edit by returning "" for each change.
     */
    public static class ReadOnlyFilter implements InputFilter {

        public ReadOnlyFilter() {
        }

        public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
            return "";
        }
    }

    /**
     * Checks the text as it would be after the edit. Any result longer than one character that
     * starts with "0" is refused, so "0" stays, "05" is blocked and "0.5" is blocked too.
     */
    public static class ZeroPrefixFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(dest);
            stringBuilder.replace(dstart, dend, source, start, end);
            String result = stringBuilder.toString();
            if (result.length() > 1 && result.startsWith("0")) {
                return "";
            }
            return null;
        }
    }

    /**
     * Allows at most one decimal point and at most mPtNum digits after it. A value of 0 or less is
     * treated as 1.
     */
    public static class FloatPointNumFilter implements InputFilter {

        private static final int DOT = 46;
        private final int mPtNum;

        public FloatPointNumFilter(int ptNum) {
            mPtNum = ptNum > 0 ? ptNum : 1;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Applies the change to a copy of the current text so the whole result can be checked.
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(dest);
            stringBuilder.replace(dstart, dend, source, start, end);
            String result = stringBuilder.toString();
            // DOT is the '.' character code. With no point, any text passes.
            int first = result.indexOf(DOT);
            if (first == -1) {
                return null;
            }
            if (result.lastIndexOf(DOT) != first) {
                return "";
            }
            // Example with mPtNum 2: "3.14" plus "1" gives "3.141", first is 1, and 5 - 1 - 1 = 3
            // > 2, so the change is refused.
            if (result.length() - 1 - first > mPtNum) {
                return "";
            }
            return null;
        }
    }

    /**
     * Accepts a result in the range from mMin inclusive to mMax exclusive. With 0 and 100, "99.9"
     * passes and "100" is refused.
     */
    public static class DoubleLimitedFilter implements InputFilter {

        private final double mMin;
        private final double mMax;

        public DoubleLimitedFilter(double min, double max) {
            this.mMin = min;
            this.mMax = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(dest);
            stringBuilder.replace(dstart, dend, source, start, end);
            // Text that does not parse, such as "" or "-", is let through, so a field can be
            // cleared or a value started.
            try {
                double input = Double.valueOf(stringBuilder.toString());
                if (input < mMin || input >= mMax) {
                    return "";
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Accepts a result in the range from mMin to mMax, both ends included. Out-of-range input is
     * reported to the listener before it is refused.
     */
    public static class IntegerLimitedFilter implements InputFilter {

        private final int mMin;
        private final int mMax;

        private OnOutLimitListener mOutLimitListener;

        public IntegerLimitedFilter(int min, int max, OnOutLimitListener outLimitListener) {
            this.mMin = min;
            this.mMax = max;
            this.mOutLimitListener = outLimitListener;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(dest);
            stringBuilder.replace(dstart, dend, source, start, end);
            // A result that Integer.valueOf cannot parse, such as empty text or a number beyond
            // the int range, throws and is let through unchecked.
            try {
                int input = Integer.valueOf(stringBuilder.toString());
                if (input < mMin || input > mMax) {
                    if (mOutLimitListener != null) {
                        mOutLimitListener.onOutLimit(input);
                    }

                    return "";
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return null;
        }
    }



    /**
     * Returns the logged-in user's signature from UserInfoList, or null when that user is unknown
     * or has an empty signature.
     */
    protected String getCurrentUserSignatureURL() {
        UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId());
        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.signature)) {
                return userInfo.signature;
            }
        }
        return null;
    }


    /**
     * An inner class, so it reads and replaces the enclosing fragment's mBabyId, mEventDate,
     * mEventType and mEventInfo. Subclasses implement onEventUpdated to redraw.
     */
    public abstract class EventSingleton {

        /**
         * Reads the stored event of this type for the baby and day; null when none is stored
         * locally.
         */
        public EventInformation getSingletonEvent() {
            return BabyEvent.loadEventWithDateType(mBabyId, mEventDate, mEventType.getEvent());
        }

        /**
         * Uses a local hit at once. On a miss it asks the server, and onEventUpdated runs later
         * from QueryBabyEventTask.
         */
        public void updateSingleton() {
            EventInformation eventInfo = getSingletonEvent();
            if (eventInfo == null) {
                queryBabyEvent();
            } else {
                mEventInfo = eventInfo;
                onEventUpdated();
            }
        }

        /**
         * Shows a cancellable progress dialog, then queries the server for the day. The date is
         * copied into a new calendar through ChoiceDateView.setCalendarWithDate.
         */
        public void queryBabyEvent() {
            ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "querybabyevent", mOnProgressCancelListener);
            GregorianCalendar date = new GregorianCalendar();
            ChoiceDateView.setCalendarWithDate(date, mEventDate);
            BabyEvent.queryBabyEvent(mBabyId, date, mEventType.getEvent(), new QueryBabyEventTask());
        }

        /**
         * Hides the dialog by the same tag that queryBabyEvent used.
         */
        public void dismissQueryProgress() {
            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "querybabyevent");
        }

        /**
         * On success the event is read again from local storage. onEventUpdated is called whether
         * or not it changed, and it does not hide the progress itself, so implementations must
         * dismiss it.
         */
        public class QueryBabyEventTask implements Network.OnOpResult {

            @Override
            public void onOpResult(long cmdNo, String protocol, JSONObject jsonObj, int error) {
                // Results that arrive while the fragment is not resumed are queued and replayed on
                // resume, so views and dialogs are touched only when the fragment can show them.
                if (isResumed()) {
                    if (error == 0) {
                        EventInformation eventInfo = getSingletonEvent();
                        if (eventInfo != null && eventInfo.equals(mEventInfo)) {
                            onEventUpdated();
                        } else {
                            mEventInfo = eventInfo;
                            onEventUpdated();
                        }
                    } else {
                        dismissQueryProgress();

                        // Error codes -1 and 999 only close the progress dialog. Other errors also
                        // show the sync alert, which closes the screen.
                        if (error != -1 && error != 999) {
                            showSyncAlert();
                        }
                    }
                } else {
                    ResQueryBabyEvent resQueryBabyEvent = new ResQueryBabyEvent();
                    resQueryBabyEvent.self = this;
                    resQueryBabyEvent.cmdNo = cmdNo;
                    resQueryBabyEvent.protocol = protocol;
                    resQueryBabyEvent.jsonObj = jsonObj;
                    resQueryBabyEvent.error = error;

                    addDoItOnResumeJob(resQueryBabyEvent);
                }
            }
        }

        /**
         * Holds a result until resume, then sends it back through the same onOpResult, which
         * checks isResumed again.
         */
        class ResQueryBabyEvent implements BaseFragment.DoItOnResume {

            private QueryBabyEventTask self;
            long cmdNo;
            String protocol;
            JSONObject jsonObj;
            int error;

            @Override
            public void doIt() {
                self.onOpResult(cmdNo, protocol, jsonObj, error);
            }
        }

        public abstract void onEventUpdated();
    }

    /**
     * Ties the options of the event type to the stored event, so that onEventUpdatedWithOptions
     * always receives the current options together with the current mEventInfo.
     */
    public abstract class EventOptionsWithSingleton {

        /**
         * An options change reloads the event and allows a server query when none is stored.
         */
        EventHasOptions mEventHasOptions = new EventHasOptions() {

            @Override
            public void onOptionChanged(ArrayList<CoreDataOption> options) {
                updateEvent(options, true);
            }
        };

        /**
         * Server query results are rendered with the cached options for the type. This
         * implementation hides the query progress, as onEventUpdated requires.
         */
        EventSingleton mEventSingleton = new EventSingleton() {

            @Override
            public void onEventUpdated() {
                dismissQueryProgress();

                ArrayList<CoreDataOption> options = Options.getInstance().getEventTypeOptions(mEventType);
                onEventUpdatedWithOptions(options);
            }
        };

        public EventHasOptions getEventOptions() {
            return mEventHasOptions;
        }

        /**
         * With checkOptions false, it loads the event directly. With checkOptions true and no
         * cached options, it first queries them, and the event load follows through
         * onOptionChanged.
         */
        public void updateContent(boolean checkOptions, boolean queryEvent) {
            ArrayList<CoreDataOption> options = Options.getInstance().getEventTypeOptions(mEventType);
            if (!checkOptions || (options != null && !options.isEmpty())) {
                updateEvent(options, queryEvent);
            } else {
                mEventHasOptions.queryOptions();
            }
        }

        /**
         * A null or changed event replaces mEventInfo before rendering. Only a null event with
         * queryEvent set goes on to ask the server. An equal event is rendered again without a
         * query.
         */
        public void updateEvent(ArrayList<CoreDataOption> options, boolean queryEvent) {
            EventInformation eventInfo = mEventSingleton.getSingletonEvent();
            if (eventInfo == null || !eventInfo.equals(mEventInfo)) {
                mEventInfo = eventInfo;
                onEventUpdatedWithOptions(options);
                if (mEventInfo == null && queryEvent) {
                    mEventSingleton.queryBabyEvent();
                }
            } else {
                onEventUpdatedWithOptions(options);
            }
        }

        public abstract void onEventUpdatedWithOptions(ArrayList<CoreDataOption> options);
    }

    /**
     * Watches the option list of this fragment's event type. registerOptionEvent and
     * unregisterOptionEvent must be called as a pair, because unregister removes the observer that
     * register created.
     */
    public abstract class EventHasOptions {

        SubOptionEvent mSubOptionEvent;

        public void registerOptionEvent() {
            mSubOptionEvent = new SubOptionEvent();
            Options.getInstance().addObserver(mEventType, mSubOptionEvent);
        }

        public void unregisterOptionEvent() {
            Options.getInstance().removeObserver(mEventType, mSubOptionEvent);
            mSubOptionEvent = null;
        }


        public ArrayList<CoreDataOption> getOptions() {
            return Options.getInstance().getEventTypeOptions(mEventType);
        }

        /**
         * Queries the server only when no options are cached for the type.
         */
        public void checkOptions() {
            ArrayList<CoreDataOption> options = Options.getInstance().getEventTypeOptions(mEventType);
            if (options == null || options.isEmpty()) {
                queryOptions();
            }
        }

        /**
         * Like checkOptions, but with cached options it still asks for a refresh, without a
         * progress dialog, while the cache is shown.
         */
        public void checkOptions2() {
            ArrayList<CoreDataOption> options = Options.getInstance().getEventTypeOptions(mEventType);
            if (options == null || options.isEmpty()) {
                queryOptions();
            } else {
                Options.getInstance().queryOptions(mEventType);
            }
        }

        /**
         * Shows the sync alert only when there is still nothing cached to display.
         */
        public void checkAlert() {
            ArrayList<CoreDataOption> options = Options.getInstance().getEventTypeOptions(mEventType);
            if (options == null || options.isEmpty()) {
                showSyncAlert();
            }
        }

        /**
         * The progress dialog is tagged "queryOptions" and closes the screen when cancelled.
         * SubOptionEvent hides it when the result for this type arrives.
         */
        public void queryOptions() {
            ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "queryOptions", mOnProgressCancelListener);

            Options.getInstance().queryOptions(mEventType);
        }

        public void dismissQueryProgress() {
            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "queryOptions");
        }

        public abstract void onOptionChanged(ArrayList<CoreDataOption> options);

        /**
         * When resumed it handles only callbacks for this fragment's type. When not resumed it
         * queues every callback, and the type check runs at replay.
         */
        private class SubOptionEvent implements Options.OptionsChangeObserver {

            @Override
            public void onOptionsChanged(ItofooProtocol.BabyEvent type, ArrayList<CoreDataOption> options) {
                if (isResumed()) {
                    if (type == mEventType) {
                        dismissQueryProgress();
                        onOptionChanged(options);
                    }
                } else {
                    ResOptionEvent resOptionEvent = new ResOptionEvent();
                    resOptionEvent.type = type;
                    resOptionEvent.options = options;

                    addDoItOnResumeJob(resOptionEvent);
                }
            }

            @Override
            public void onError(ItofooProtocol.BabyEvent type, ItofooProtocol.RequestCommand command, int errorCode) {
                if (isResumed()) {
                    if (type == mEventType) {
                        dismissQueryProgress();
                        // As with the event query, -1 and 999 only hide the progress. Other codes
                        // show the alert, but only when no options are cached.
                        if (errorCode != -1 && errorCode != 999) {
                            checkAlert();
                        }
                    }
                } else {
                    ResErrorEvent resErrorEvent = new ResErrorEvent();
                    resErrorEvent.type = type;
                    resErrorEvent.command = command;
                    resErrorEvent.errorCode = errorCode;

                    addDoItOnResumeJob(resErrorEvent);
                }
            }

            /**
             * These two holders queue a callback until resume and then replay it through the
             * matching observer method, which checks isResumed again.
             */
            class ResOptionEvent implements BaseFragment.DoItOnResume {
                private ItofooProtocol.BabyEvent type;
                private ArrayList<CoreDataOption> options;

                @Override
                public void doIt() {
                    onOptionsChanged(type, options);
                }
            }

            class ResErrorEvent implements BaseFragment.DoItOnResume {
                private ItofooProtocol.BabyEvent type;
                ItofooProtocol.RequestCommand command;
                int errorCode;

                @Override
                public void doIt() {
                    onError(type, command, errorCode);
                }
            }

        }
    }

    /**
     * Called by IntegerLimitedFilter with the parsed value that was refused, for example 150 when
     * the limit is 100.
     */
    public static interface OnOutLimitListener {

        public void onOutLimit(int input);
    }
}
