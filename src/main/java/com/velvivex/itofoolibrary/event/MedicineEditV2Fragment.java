/*
 * Lets a user view or edit one medicine entry of a medicine-authorization event, and sign,
 * reschedule or mark as not given each of its dose times. The auth event, the medicine, the mode
 * and the time zone are decoded from the fragment arguments in onCreate. Edits go straight into
 * mMedicineV2, and updateRelationship then decides whether Save is enabled. Rows of the
 * TakenTimeListAdapter find their instruction through view tags, and flows that leave the screen
 * (time picker, signature, photo editing) keep the chosen instruction index in the arguments. On
 * Save the guardian app hands the medicine to the target fragment's IMedicineEditCallback, while
 * other builds submit the whole edited event over the network.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.eventparse.Confirmer;
import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.MedicineEditPhotoActivity;
import com.velvivex.itofoolibrary.MedicineViewPhotoActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.TimezoneUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicineEditV2Fragment extends BasePhotoCropFragment
        implements SignatureFragment.ISignatureCallback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        BaseFragment.Callback {

    /**
     * Holds one of MODE_EDIT_ENABLE, MODE_EDIT_DISABLE or MODE_READ_ONLY, read from the arguments.
     * It decides which controls updateRelationship locks and whether default dose times are
     * seeded.
     */
    protected int mMode;

    protected static final String ARG_KEY_TIMEZONE = "timezone";
    protected static final String ARG_KEY_EVENT_TIME = "eventTime";
    protected static final String ARG_KEY_MEDICINE_AUTH_V2 = "medicine_auth_v2";
    protected static final String ARG_KEY_MEDICINE_INDEX = "medicine_index";
    protected static final String ARG_KEY_MEDICINE = "medicine";
    protected static final String ARG_KEY_EDIT_MODE = "edit_mode";
    protected static final String ARG_KEY_INSTRUCTION_INDEX = "instruction_index";
    protected static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    protected static final String ARG_KEY_BABY_ID = "babyid";
    protected static final String ARG_KEY_EVENT_INFO = "eventinfo";

    public static final int MODE_EDIT_ENABLE = 0;
    public static final int MODE_EDIT_DISABLE = 1;
    public static final int MODE_READ_ONLY = 2;

    /**
     * Upper bound on dose times per medicine. The add button and isAddTimeEnabled compare
     * instruction.size() against it, so at most 9 times can be added by hand.
     */
    static final int takeTimeLimited = 9;

    /**
     * The event's time. When a separate time zone was passed in, it is moved into that zone, and
     * it supplies the date that relative instruction times and default times are built on.
     */
    protected GregorianCalendar mEventTime;
    protected MedicineAuthV2 mMedicineAuthV2;
    protected MedicineV2 mMedicineV2;
    /**
     * Null means the event is shown in its own zone (see isSameTimezone). A non-null value makes
     * onCreate and a successful save convert all instruction calendars into it.
     */
    protected TimeZone mTimeZone;

    protected ScrollView mScrollView;
    protected View mHeaderView;
    protected EditText mEditName;
    protected ImageButton mBtnAddName;
    protected SegmentControl mSegmentStorage;
    protected SegmentControl mSegmentFeedadvice;
    protected EditText mEditUnitTimesQuantity;
    protected TextView mUnitTimesQuantityLabel;
    protected Spinner mUnitTimesQuantitySpinner;
    protected ListView mInstructionList;
    protected ImageButton mHeaderBtnAdd;
    protected TakenTimeListAdapter mInstructionAdapter;
    protected EditText mEditDetail;
    protected ImageButton mBtnAddDecline;
    protected int mBabyId;
    protected WebImageView mWebImagePhoto;
    protected ImageButton mBtnAddPhoto;
    protected TextView mDoubleTapTip;

    protected EventInformation mEventInfo;

    /**
     * Photo picking runs without cropping and allows up to 3 images at once, as set in onCreate.
     * Its uri is saved across recreation in onSaveInstanceState.
     */
    CropParams mCropParams;


    /**
     * Builds the fragment. The auth event and the medicine travel through the arguments as
     * strings, beside babyId and eventInfo, so a recreated fragment gets them all back.
     */
    public static MedicineEditV2Fragment newInstance(
            int babyId,
            EventInformation eventInfo,
            MedicineAuthV2 medicineAuthV2,
            int index,
            GregorianCalendar eventTime,
            TimeZone timezone,
            String medicineV2String,
            int mode,
            MedicineAuthorizationV2Fragment targetFragment) {

        // Both string-encoded models are decoded again in onCreate, and the medicine string is
        // rewritten in onPause and updateResponseData. The arguments therefore always hold the
        // latest edit.
        Bundle args = new Bundle();

        args.putString(ARG_KEY_MEDICINE_AUTH_V2, medicineAuthV2.encodeToString());
        args.putInt(ARG_KEY_MEDICINE_INDEX, index);
        args.putSerializable(ARG_KEY_EVENT_TIME, eventTime);
        args.putSerializable(ARG_KEY_TIMEZONE, timezone);
        args.putString(ARG_KEY_MEDICINE, medicineV2String);
        args.putInt(ARG_KEY_EDIT_MODE, mode);

        MedicineEditV2Fragment fragment = new MedicineEditV2Fragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, 0);
        // babyId and eventInfo are put into the same Bundle object after setArguments, so
        // getArguments still returns them in onCreate.
        args.putInt(ARG_KEY_BABY_ID, babyId);
        args.putParcelable(ARG_KEY_EVENT_INFO, eventInfo);
        return fragment;
    }

    /**
     * True when no separate zone was supplied, so instruction times can be shown as stored.
     */
    public boolean isSameTimezone() {
        return mTimeZone == null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // The event time and time zone travel as Serializable values, so each recreation gets
        // fresh calendar objects that can be mutated without touching the caller's copies.
        mEventTime = (GregorianCalendar) args.getSerializable(ARG_KEY_EVENT_TIME);
        mTimeZone = (TimeZone) args.getSerializable(ARG_KEY_TIMEZONE);

        mMedicineAuthV2 = MedicineAuthV2.decodeByString(args.getString(ARG_KEY_MEDICINE_AUTH_V2));
        mMedicineV2 = MedicineV2.decodeByString(args.getString(ARG_KEY_MEDICINE));
        mMode = args.getInt(ARG_KEY_EDIT_MODE);
        mBabyId = args.getInt(ARG_KEY_BABY_ID);
        mEventInfo = args.getParcelable(ARG_KEY_EVENT_INFO);

        // Picking is configured as multi-select without crop, limited to 3 images. A restored uri
        // is put back only when the state bundle has one, because onSaveInstanceState writes it
        // only when it is non-null.
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = true;
        mCropParams.multipleLimited = 3;

        if (savedInstanceState != null) {
            Uri cropParamUri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
            if (cropParamUri != null) {
                mCropParams.uri = cropParamUri;
            }
        }

        // Conversion must follow decoding, because rebuildTimeZoneData reads
        // mMedicineV2.instruction and mEventTime.
        if (!isSameTimezone()) {
            mEventTime.setTimeZone(mTimeZone);
            rebuildTimeZoneData();
        }

    }

    /**
     * Rewrites each instruction calendar in place into mEventTime's zone. time values below the
     * two-day threshold of 172,800,000 ms are first anchored to the event date.
     */
    protected void rebuildTimeZoneData() {
        if (mMedicineV2.instruction == null) return;
        if (mMedicineV2.instruction.isEmpty()) return;

        GregorianCalendar eventDate = BabyEvent.getDateByCalendar(mEventTime);
        for (MedicineV2.Instruction instruction : mMedicineV2.instruction) {
            if (instruction.time != null) {
                // Worked example: a stored value of 30,600,000 ms (8 h 30 min) is below the
                // threshold, so the millis of the date from BabyEvent.getDateByCalendar are added
                // to it. A full epoch time is far above the threshold and only gets its zone
                // changed.
                long time = instruction.time.getTimeInMillis();
                // times below two days are stored relative to the event date
                if (time < 2 * 24 * 60 * 60 * 1000) {
                    time += eventDate.getTimeInMillis();
                    instruction.time.setTimeInMillis(time);
                }
                instruction.time.setTimeZone(mEventTime.getTimeZone());
            }

            // realtime is never rebased, only moved into the event's zone, so the list (which
            // prefers realtime) shows it in the same zone as time.
            if (instruction.realtime != null) {
                instruction.realtime.setTimeZone(mEventTime.getTimeZone());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.medicine_edit_v2, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Save starts disabled. The updateRelationship call at the end of this method turns it on
        // once the inputs satisfy the current mode.
        super.setBackButton();
        super.setCustomTitle(R.string.event_medicine_authorization_detail);
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });
        super.enableRightTextButton(false);

        mScrollView = (ScrollView) view;

        mEditName = (EditText) view.findViewById(R.id.medicine_name);
        mBtnAddName = (ImageButton) view.findViewById(R.id.medicine_add);
        mSegmentStorage = (SegmentControl) view.findViewById(R.id.storage);
        mSegmentFeedadvice = (SegmentControl) view.findViewById(R.id.feedadvice);
        mEditUnitTimesQuantity = (EditText) view.findViewById(R.id.checkUnitTimesQuantity);
        mUnitTimesQuantityLabel = (TextView) view.findViewById(R.id.checkUnitTimesQuantityLabel);
        mUnitTimesQuantitySpinner = (Spinner) view.findViewById(R.id.checkUnitTimesQuantitySpinner);
        mInstructionList = (ListView) view.findViewById(R.id.takeTimeList);
        mWebImagePhoto = (WebImageView) view.findViewById(R.id.photo);
        mBtnAddPhoto = (ImageButton) view.findViewById(R.id.imagebutton_addphoto);
        mEditDetail = (EditText) view.findViewById(R.id.detail);
        mDoubleTapTip = (TextView) view.findViewById(R.id.doubleTapTip);
        mBtnAddDecline = (ImageButton) view.findViewById(R.id.btnAddDecline);

        mEditDetail.setOnClickListener(new TextUtility.DoubleClickListener(mEditDetail, mBabyId));

        TextUtility.applyTextSizeSetting(mEditName);
        TextUtility.applyTextSizeSetting(mEditUnitTimesQuantity);
        TextUtility.applyTextSizeSetting(mEditDetail);

        // Restricts the quantity field to digits and '.'. The two EventBaseFragment filters are
        // given the bounds 0 and 1000 and the count 2 for the value and its decimal places.
        mEditUnitTimesQuantity.setFilters(new InputFilter[]{
                DigitsKeyListener.getInstance("0123456789."),
                new EventBaseFragment.DoubleLimitedFilter(0, 1000),
                new EventBaseFragment.FloatPointNumFilter(2)});

        // The text is set before the watcher is attached, so loading the stored name does not
        // trigger an update.
        mEditName.setText(mMedicineV2.name);
        mEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The model always holds the trimmed name, so a name of spaces only counts as
                // empty in checkName and keeps Save disabled.
                mMedicineV2.name = getTrimName();
                updateRelationship(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mBtnAddName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddMedicineName();
            }
        });

        // Storage is stored as the plain selected segment index, with no special value.
        EventBaseFragment.segmentSelectItem(mSegmentStorage, mMedicineV2.storage);
        mSegmentStorage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mMedicineV2.storage = EventBaseFragment.getSegmentSelectedItemIndex(mSegmentStorage);
            }
        });

        // A negative feedadvice selects the last segment. When that segment is picked, the
        // listener stores -1 again. Example: with 4 segments, index 3 maps to -1 and indices 0 to
        // 2 are stored as they are.
        EventBaseFragment.segmentSelectItem(mSegmentFeedadvice, mMedicineV2.feedadvice >= 0 ? mMedicineV2.feedadvice : mSegmentFeedadvice.getChildCount() - 1);
        mSegmentFeedadvice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                if (radioButton != null) {
                    int index = group.indexOfChild(radioButton);
                    mMedicineV2.feedadvice = (index < group.getChildCount() - 1) ? index : -1;
                    // Non-guardian builds stop after recording the value. Only the guardian app
                    // changes the dose times when the advice changes.
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                        return;
                    }
                    // Choosing index 3 empties the dose-time list and refreshes it.
                    if (index == 3) {
                        mMedicineV2.instruction.clear();
                        mInstructionAdapter.notifyDataSetChanged();
                        return;
                    }

                    // Any other choice seeds the community's default times, and only when the list
                    // is empty and the mode is MODE_EDIT_ENABLE. Existing times are never
                    // replaced.
                    if (mMedicineV2.instruction == null || mMedicineV2.instruction.isEmpty()) {
                        if (mMedicineV2.instruction == null)
                            mMedicineV2.instruction = new ArrayList<>();
                        MedicineV2.Instruction[] defaultInstructions = getDefaultInstructions();
                        if (mMode != 0 || defaultInstructions == null) return;

                        for (MedicineV2.Instruction i : defaultInstructions) {
                            mMedicineV2.instruction.add(i);
                        }
                        mInstructionAdapter.notifyDataSetChanged();
                    }
                } else {
                    mMedicineV2.feedadvice = -1;
                }
            }

        });

        // Both calls must run before the quantity watcher is added, because updateUnit sets the
        // field's text, and before updateRelationship, which reads mMedicineV2.instruction, a list
        // initInstructionList's adapter creates when it is null.
        updateUnit();
        initInstructionList();

        mEditUnitTimesQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke reparses the field into ml, so checkUnit always sees the value
                // currently typed.
                mMedicineV2.ml = EventBaseFragment.parseEditTextStringToDouble(mEditUnitTimesQuantity);
                updateRelationship(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mWebImagePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPhoto();
            }
        });

        mBtnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddPhoto();
            }
        });

        mEditDetail.setText(mMedicineV2.content);
        mEditDetail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mMedicineV2.content = mEditDetail.getText().toString();
                updateRelationship(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Offers a bottom sheet of preset phrases from resources. Picking one appends it to the
        // existing note after a space, which fires the detail watcher and stores it in content.
        mBtnAddDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZDialogFragment.BottomMenuDialog dialog = ZDialogFragment.BottomMenuDialog.newInstance();
                String[] declineList = getResources().getStringArray(R.array.menu_event_medicine_decline_list);
                for (String text : declineList) {
                    dialog.addSheetItem(text, ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue, new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            String old = mEditDetail.getText().toString();
                            mEditDetail.setText(old + " " + text);
                        }
                    });
                }
                dialog.setCancelable(true);
                dialog.show(requireFragmentManager(), "medicine_decline_list_menu");
            }
        });

        // Runs last so the mode's locking in updateRelationship applies to every view wired above.
        updatePhotoView();
        updateDetailHint();
        updateRelationship(false);
    }

    @Override
    public void onDestroyView() {
        // Closes any full-screen signature viewer opened from a row, so the overlay does not stay
        // on the activity after this view is gone.
        ChatMessageImageViewer.hideImageViewer(false);
        super.onDestroyView();
    }

    /**
     * A canceled authorization blocks every save path, so nothing is handed back or submitted.
     */
    protected void onClickSave() {
        if (mMedicineAuthV2.canceled != null) {
            ZDialogFragment.ZAlertViewFragment
                    .newInstance(R.string.event_medicine_canceled_status_alert)
                    .show(getFragmentManager(), "canceled_status_alert");
            return;
        }

        Bundle args = getArguments();
        // The index of this medicine within the auth event's explain list, fixed when the fragment
        // was created.
        final int index = args.getInt(ARG_KEY_MEDICINE_INDEX);

        final Fragment pfragment = getTargetFragment();
        // Without a target that implements the callback, nothing is saved and the fragment simply
        // closes at the end.
        if (pfragment != null && pfragment instanceof IMedicineEditCallback) {

            final IMedicineEditCallback medicinePFragment = (IMedicineEditCallback) pfragment;
            // The guardian app only reports the edited medicine to the parent and closes. Building
            // and submitting the event is left to the parent.
            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                medicinePFragment.onMedicineSaved(index, mMedicineV2);
            } else {
                // Other builds need a confirmed authorization and an instruction list. Otherwise
                // the method returns and the screen stays open.
                if (mMedicineAuthV2.confirmer == null) return;
                if (mMedicineV2.instruction == null) return;

                // Replaces the entry at index in place, so the order of the other medicines in
                // explain is kept.
                mMedicineAuthV2.explain.remove(index);
                mMedicineAuthV2.explain.add(index, mMedicineV2);

                JSONObject json = mMedicineAuthV2.encodeToJSONObject();
                try {
                    json.put("type", ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent());
                    json.put("event_version", EventVersion.EV_MEDICINE_AUTH_V2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Works on a clone, so mEventInfo changes only after the server answers with
                // success.
                final EventInformation info = (EventInformation) mEventInfo.clone();
                info._event = json;
                info._state = EventInformation.EventState.Local;

                ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "submit_progress", false);
                // The progress dialog is shown before the request and hidden first thing in the
                // callback, on both the success and the error path.
                BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long opid, final String op, final JSONObject data, final int error) {
                        // The network result may arrive while the fragment is paused. runOnResume
                        // defers the UI and fragment-manager work until it is resumed.
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "submit_progress");

                                // Codes 0 and 1070 both count as success. The event is reparsed
                                // from the submitted JSON and the medicine is taken again from
                                // explain at the same index.
                                if (error == 0 || error == 1070) {
                                    mEventInfo = info;
                                    mMedicineAuthV2 = MedicineAuthV2.parseByJSONObject(mEventInfo._event);
                                    mMedicineV2 = mMedicineAuthV2.explain.get(index);
                                    // The reparsed calendars are in the event's own zone, so they
                                    // are converted again, as in onCreate, from a clone of the
                                    // event time.
                                    if (!isSameTimezone()) {
                                        mEventTime = (GregorianCalendar) mEventInfo._time.clone();
                                        mEventTime.setTimeZone(mTimeZone);
                                        rebuildTimeZoneData();
                                    }

                                    // The parent gets both the new medicine and the new event, and
                                    // Save is disabled until something changes again.
                                    medicinePFragment.onMedicineSaved(index, mMedicineV2);
                                    medicinePFragment.onEventInformationChanged(mEventInfo);
                                    refreshInstructionList();
                                    enableRightTextButton(false);
                                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                                        AppRouter.get().service(ToddlerCareService.class).queryMedicineEvent();
                                    }

                                    // After the success handling, code 1070 additionally shows its
                                    // alert.
                                    if (error == 1070) {
                                        showAlert(R.string.event_medicine_authorization_toddler_alreadysignfail);
                                    }

                                    return;
                                }

                                // Any code not listed below shows the generic sign-fail message.
                                // Code 999 returns without any alert.
                                int resid = R.string.event_medicine_authorization_toddler_signfail;
                                if (error == -6) {
                                    resid = R.string.send_failure_system_busy;
                                } else if (error == 1071) {
                                    resid = R.string.event_medicine_authorization_toddler_signeventdelete;
                                } else if (error == 1075) {
                                    resid = R.string.event_modify_1075;
                                } else if (error == 1076) {
                                    resid = R.string.event_modify_1076;
                                } else if (error == 1079) {
                                    resid = R.string.event_text_length_outrange;
                                } else if (error == 1110) {
                                    resid = R.string.event_medicine_canceled_status_alert;
                                } else if (error == 999) {
                                    return;
                                }

                                showAlert(resid);
                            }
                        });
                    }
                });
                // The teacher-side save keeps the screen open and waits for the server reply, so
                // it never reaches popSelfFragment.
                return;
            }
        }

        popSelfFragment();
    }

    protected void showAlert(int resid) {
        ZDialogFragment.ZAlertViewFragment
                .newInstance(resid)
                .show(getFragmentManager(), "submit_failed");
    }

    /**
     * Fills the unit spinner from resources, shows the quantity, and wires the spinner to the
     * model.
     */
    private void updateUnit() {
        ArrayAdapter<CharSequence> sa = ArrayAdapter.createFromResource(getActionBarBaseActivity(), R.array.medicine_unit_array_v2,
                android.R.layout.simple_spinner_item);
        sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Zero shows an empty field rather than "0". Otherwise trailing ".00" is dropped: 3.0
        // shows as "3", while 2.5 shows as "2.50".
        if (mMedicineV2.ml == 0) {
            mEditUnitTimesQuantity.setText("");
        } else {
            String weight = String.format("%.2f", mMedicineV2.ml);
            if (weight.endsWith(".00")) {
                weight = weight.replace(".00", "");
            }
            mEditUnitTimesQuantity.setText(weight);
        }
        mUnitTimesQuantitySpinner.setAdapter(sa);
        // The selection is set before the listener is attached, so restoring the stored unit does
        // not overwrite it.
        mUnitTimesQuantitySpinner.setSelection(getMedicineUnitSpinnerPos());
        mUnitTimesQuantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A disabled spinner, as set by EventBaseFragment.applySpinnerEnable in read-only
                // modes, ignores selections, so the unit cannot change.
                if (!parent.isEnabled()) return;
                setMedicineUnitWithSpinnerPos(position);
                updateUnitLabel(mUnitTimesQuantityLabel);
                updateRelationship(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateUnitLabel(mUnitTimesQuantityLabel);
    }

    private void setMedicineUnitWithSpinnerPos(int pos) {
        mMedicineV2.unit = MedicineUnitRes.sInstance.getMedicineUnitByPos(pos);
    }

    private int getMedicineUnitSpinnerPos() {
        return MedicineUnitRes.sInstance.getPosByMedicineUnit(mMedicineV2.unit);
    }

    private int getUnitResIdByPos(int pos) {
        return MedicineUnitRes.sInstance.getUnitResIdByPos(pos);
    }

    private boolean getUnitQuantityVisibleByPos(int pos) {
        return MedicineUnitRes.sInstance.getUnitQuantityVisibleByPos(pos);
    }

    /**
     * Uses the unit already in the model, not the spinner's current position. For units without a
     * quantity, the field is made INVISIBLE rather than GONE, so the layout does not shift.
     */
    private void updateUnitLabel(TextView textUnitQuantityLabel) {
        int spinnerPos = getMedicineUnitSpinnerPos();
        int unitResId = getUnitResIdByPos(spinnerPos);
        if (!getUnitQuantityVisibleByPos(spinnerPos)) {
            textUnitQuantityLabel.setText(null);
            mEditUnitTimesQuantity.setVisibility(View.INVISIBLE);
        } else {
            textUnitQuantityLabel.setText(
                    String.format(getString(R.string.event_medicine_edit_unit_times_quantity), getString(unitResId))
            );
            mEditUnitTimesQuantity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the adapter, and with it the instruction list if the model has none, before the
     * header and the list are wired. The header row holds the info icon and the add-time button.
     */
    private void initInstructionList() {
        mInstructionAdapter = new TakenTimeListAdapter();

        LayoutInflater inflater = getActionBarBaseActivity().getLayoutInflater();
        mHeaderView = inflater.inflate(R.layout.medicine_authorization_drug_add_v2, null);

        ImageView ivInfo = mHeaderView.findViewById(R.id.iv_info);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(R.string.event_medicine_time_tip);
            }
        });
        ivInfo.setVisibility(mMode == MODE_EDIT_ENABLE ? View.VISIBLE : View.INVISIBLE);

        mHeaderBtnAdd = (ImageButton) mHeaderView.findViewById(R.id.btnAdd);
        mHeaderBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Teachers can add a time only on an authorization that is still active and
                // already confirmed. The unconfirmed alert closes this screen on either button.
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    if (mMedicineAuthV2.canceled != null) {
                        ZDialogFragment.ZAlertViewFragment
                                .newInstance(R.string.event_medicine_canceled_status_alert)
                                .show(getFragmentManager(), "canceled_status_alert");
                        return;
                    } else if (mMedicineAuthV2.confirmer == null) {
                        showUnConfirmAlert(R.string.event_medicine_sign_tips);
                        return;
                    }
                }

                final boolean teacher = !BaseApplication.sharedApplication().isApplicationGuardianCare();

                // The toast formats takeTimeLimited into the message, so it shows 9.
                if (mMedicineV2.instruction.size() >= takeTimeLimited) {
                    String toastInfo = String.format(getString(R.string.event_medicine_taketime_limited), takeTimeLimited);
                    Toast.makeText(getActivity(), toastInfo, Toast.LENGTH_SHORT).show();
                    return;
                }

                // current time truncated to whole minutes
                GregorianCalendar time = new GregorianCalendar(mEventTime.getTimeZone());
                // Worked example: 125,999 ms becomes 125 s, then 2 min, then 120,000 ms, so
                // seconds and millis are dropped.
                long millis = time.getTimeInMillis() / 1000 / 60;
                millis *= 60 * 1000;
                time.setTimeInMillis(millis);

                // Compares hour and minute only, against every existing time, because there is no
                // edited row to skip in new-time mode.
                if (hasRepeatedTime(time.get(GregorianCalendar.HOUR_OF_DAY), time.get(GregorianCalendar.MINUTE), true)) {
                    ToastUtil.INSTANCE.show(R.string.event_medicine_time_repeated_tip);
                    return;
                }

                MedicineV2.Instruction instruction = new MedicineV2.Instruction();
                instruction.time = time;
                mMedicineV2.instruction.add(instruction);
                // The list is kept ordered by time. The new item's position is looked up after
                // sorting, so the scroll target is where it landed.
                Collections.sort(mMedicineV2.instruction, new Comparator<MedicineV2.Instruction>() {
                    @Override
                    public int compare(MedicineV2.Instruction o1, MedicineV2.Instruction o2) {
                        return o1.time.compareTo(o2.time);
                    }
                });

                final int index = mMedicineV2.instruction.indexOf(instruction);
                mHeaderBtnAdd.setEnabled(isAddTimeEnabled());
                mInstructionAdapter.notifyDataSetChanged();
                // For a teacher this forces Save on, so adding a time alone is enough to submit.
                updateRelationship(teacher);

                // The scroll is posted so it runs after the list has laid out the new row. It is
                // skipped if the fragment's view has been torn down by then.
                mInstructionList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        mInstructionList.smoothScrollToPosition(index + mInstructionList.getHeaderViewsCount());
                    }
                });
            }
        });

        // Only MODE_EDIT_ENABLE shows the add button. The non-guardian block below overrides this
        // visibility.
        mHeaderBtnAdd.setVisibility(mMode == MODE_EDIT_ENABLE ? View.VISIBLE : View.INVISIBLE);
        mHeaderBtnAdd.setEnabled(isAddTimeEnabled());

        if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            // For a teacher, teacheradded decides everything. If it is 0 and times already exist,
            // adding is hidden. If it is 0 and the list is empty, the model is marked teacheradded
            // = 1 and the button is shown. That mark also allows row deletion and time edits in
            // canDeleteInstruction.
            if (mMedicineV2.teacheradded == 0) { //teacher not added
                if (mMedicineV2.instruction != null && !mMedicineV2.instruction.isEmpty()) {
                    mHeaderBtnAdd.setVisibility(View.INVISIBLE);
                } else {
                    mHeaderBtnAdd.setVisibility(View.VISIBLE);
                    mMedicineV2.teacheradded = 1;
                }
            } else {
                mHeaderBtnAdd.setVisibility(View.VISIBLE);
            }
        }

        // The header must be added before setAdapter. Because of it, list positions are shifted by
        // getHeaderViewsCount relative to instruction indices.
        mInstructionList.addHeaderView(mHeaderView);
        mInstructionList.setAdapter(mInstructionAdapter);
        mInstructionList.setOnItemClickListener(this);
        mInstructionList.setOnItemLongClickListener(this);
        EventBaseFragment.applyListViewInScrollViewStyle(mInstructionList, mScrollView);
    }

    /**
     * A null list counts as enabled. Otherwise 8 times allow one more and 9 disable the button.
     */
    private boolean isAddTimeEnabled() {
        return mMedicineV2.instruction == null || mMedicineV2.instruction.size() < takeTimeLimited;
    }

    private void refreshInstructionList() {
        mInstructionAdapter.notifyDataSetChanged();
    }

    /**
     * The guardian app allows deletion only in MODE_EDIT_ENABLE. A teacher needs at least one time
     * and a medicine marked teacheradded. The same check gates editing a time by tapping it.
     */
    private boolean canDeleteInstruction() {
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            return mMode == MODE_EDIT_ENABLE;
        }
        return mMedicineV2.instruction != null &&
                !mMedicineV2.instruction.isEmpty() &&
                mMedicineV2.teacheradded != 0;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, final View v, int position, long l) {
        if (!canDeleteInstruction()) return false;

        // Converts the list position to an instruction index. With one header, position 3 is index
        // 2 and the header itself (position 0) gives -1 and is ignored.
        int index = position - mInstructionList.getHeaderViewsCount();
        if (index < 0 || index >= mMedicineV2.instruction.size()) return false;

        showDeleteDialog(index);
        return true;
    }

    protected void showDeleteDialog(final int index) {
        ZDialogFragment.MenuDialogFragment.newInstance("", R.array.menu_delete, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                deleteInstruction(index);
            }
        }).show(getFragmentManager(), "delete_instruction");
    }

    /**
     * The index is checked again, because the list may change while the menu is open.
     */
    protected void deleteInstruction(int index) {
        if (index < 0 || index >= mMedicineV2.instruction.size()) return;

        mMedicineV2.instruction.remove(index);
        mHeaderBtnAdd.setEnabled(isAddTimeEnabled());
        mInstructionAdapter.notifyDataSetChanged();
        // A teacher's deletion forces Save on, and the guardian app recomputes it from the inputs.
        updateRelationship(!BaseApplication.sharedApplication().isApplicationGuardianCare());
    }

    /**
     * Reads the community's default dose times as a JSON array of "HH:mm" strings for this baby's
     * community. It returns null when the baby is unknown or the array is empty.
     */
    private MedicineV2.Instruction[] getDefaultInstructions() {
        BabyInformation babyInfo = BabyList.getInstance().getBabyById(mBabyId);
        JSONArray defaultTimes = babyInfo != null ? CommunityPermission.getInstance().getMedicineAuthSettings(babyInfo._communityId) : null;

        MedicineV2.Instruction[] instructions = null;
        if (defaultTimes != null && defaultTimes.length() > 0) {
            instructions = new MedicineV2.Instruction[defaultTimes.length()];
            GregorianCalendar date = BabyEvent.getDateByCalendar(mEventTime);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            for (int idx = 0; idx < defaultTimes.length(); ++idx) {
                try {
                    Date time = sdf.parse(defaultTimes.optString(idx));
                    instructions[idx] = new MedicineV2.Instruction();
                    instructions[idx].time = new GregorianCalendar(mEventTime.getTimeZone());
                    // Each default is the event date plus the minutes of the day. "08:30" gives (8
                    // × 60 + 30) × 60 × 1000 = 30,600,000 ms after the date.
                    instructions[idx].time.setTimeInMillis(date.getTimeInMillis() + (( time.getHours() * 60 + time.getMinutes() ) * 60 * 1000));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }

        return instructions;
    }

    /**
     * A medicine has a photo when either photo list is non-empty or medicinePhoto is set, checked
     * in the same order updatePhotoView displays them.
     */
    private boolean hasPhoto() {
        if (mMedicineV2.mPhotos != null && !mMedicineV2.mPhotos.isEmpty()) {
            return true;
        } else if (mMedicineV2.localPhotos != null && !mMedicineV2.localPhotos.isEmpty()) {
            return true;
        } else if (!TextUtils.isEmpty(mMedicineV2.medicinePhoto)) {
            return true;
        }
        return false;
    }

    /**
     * Only the first photo is shown, with server photos taking priority over local files and both
     * over medicinePhoto. The add button is shown only when all three are empty, with a disabled
     * icon outside MODE_EDIT_ENABLE.
     */
    private void updatePhotoView() {
        if (mMedicineV2.mPhotos != null && !mMedicineV2.mPhotos.isEmpty()) {
            BabyUtility.displayPhotoImage(mMedicineV2.mPhotos.get(0), mWebImagePhoto);
        } else if (mMedicineV2.localPhotos != null && !mMedicineV2.localPhotos.isEmpty()) {
            BabyUtility.displayPhotoFile(mMedicineV2.localPhotos.get(0), mWebImagePhoto);
        } else {
            if (TextUtils.isEmpty(mMedicineV2.medicinePhoto)) {
                if (mMode != MODE_EDIT_ENABLE) {
                    mBtnAddPhoto.setImageResource(R.drawable.addphoto_disable);
                }

                mBtnAddPhoto.setVisibility(View.VISIBLE);
                return;
            }
            BabyUtility.displayPhotoImage(mMedicineV2.medicinePhoto, mWebImagePhoto);
        }

        mBtnAddPhoto.setVisibility(View.GONE);
    }

    private void updateDetailHint() {
        if (mMode == MODE_EDIT_ENABLE) {
            mEditDetail.setHint(R.string.event_medicine_edit_note_tip);
        } else {
            mEditDetail.setHint(R.string.event_medicine_edit_no_note_tip);
        }
    }

    private void updateDetail() {
        mEditDetail.setText(mMedicineV2.content);
    }

    /**
     * Sets control states for the mode, then, in non-guardian builds, overrides Save. The argument
     * true forces Save on. Otherwise Save stays as it was, and is turned on if the authorization
     * is confirmed and any time has a changed signature photo or is marked not given.
     */
    private void updateRelationship(boolean submitEnable) {
        switch (mMode) {
            case MODE_EDIT_ENABLE: {

                // In edit mode Save needs a non-empty name and a valid quantity. Worked example:
                // name "Syrup", unit other than spray or ointment, and ml 0 keep it disabled.
                boolean isAllInput = checkName() && checkUnit();
                super.enableRightTextButton(isAllInput);
                mBtnAddName.setEnabled(true);
                mBtnAddName.setVisibility(View.VISIBLE);
                mDoubleTapTip.setVisibility(View.GONE);
                mBtnAddDecline.setEnabled(true);
            }
            break;

            // Both non-editable modes lock the same controls. No EditText is cleared, so existing
            // values stay readable.
            case MODE_EDIT_DISABLE:
            case MODE_READ_ONLY:
                EventBaseFragment.applyEditTextReadOnly(mEditName, mBabyId);
                mBtnAddName.setEnabled(false);
                mBtnAddName.setVisibility(View.GONE);
                mSegmentStorage.setEnabled(false);
                mSegmentFeedadvice.setEnabled(false);
                EventBaseFragment.applyEditTextReadOnly(mEditUnitTimesQuantity, mBabyId);
                EventBaseFragment.applySpinnerEnable(mUnitTimesQuantitySpinner, false);
                mBtnAddPhoto.setClickable(false);
                super.enableRightTextButton(false);
                EventBaseFragment.applyEditTextReadOnly(mEditDetail, mBabyId);
                mDoubleTapTip.setVisibility(View.VISIBLE);
                mBtnAddDecline.setEnabled(false);
                break;
        }

        if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if (submitEnable) {
                super.enableRightTextButton(true);
            } else {
                // Reads the Save button's current state from the activity, so an enable set
                // earlier, for example by a time change, is kept.
                boolean enable = super.getActionBarBaseActivity().getTextButton().isEnabled();
                if (mMedicineAuthV2.confirmer != null && mMedicineV2.instruction != null && !mMedicineV2.instruction.isEmpty()) {
                    for (MedicineV2.Instruction i : mMedicineV2.instruction) {
                        if (i.teacherSign.hasChangedPhoto() || i.nofeed) {
                            enable = true;
                            break;
                        }
                    }
                }

                super.enableRightTextButton(enable);
            }
        }
    }

    protected String getTrimName() {
        String name = mEditName.getText().toString().trim();
        return name;
    }

    private boolean checkName() {
        return !TextUtils.isEmpty(mMedicineV2.name);
    }

    /**
     * Spray and ointment need no quantity. Any other unit needs ml above zero.
     */
    private boolean checkUnit() {
        if ("spray".equals(mMedicineV2.unit) || "ointment".equals(mMedicineV2.unit)) {
            return true;
        } else if (mMedicineV2.ml <= 0) {
            return false;
        }
        return true;
    }

    private void onClickPhoto() {
        if (!hasPhoto()) return;
        startPreviewPhotos();
    }

    /**
     * Request 4001 carries a "signature" Uri and a "note" in its "args" bundle. A result without
     * data still calls onSigned with nulls, which clears the row's signature. Request 1003 (photo
     * preview) opens the photo editor, and request 1002 (photo editor) applies the edited photos
     * and note.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4001) {
            if (resultCode == Activity.RESULT_OK) {
                Uri signature = null;
                String note = null;
                if (data != null) {
                    Bundle bundle = data.getBundleExtra("args");
                    signature = bundle.getParcelable("signature");
                    note = bundle.getString("note");
                }
                onSigned(signature, note);
            }
        } else if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                startEditPhotos();
            }
        } else if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle args = data.getBundleExtra("args");
                updateResponseData(args);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSigned(Uri uri, String note) {
        // The adapter applies the signature to the instruction index stored in the arguments when
        // the signature flow began.
        mInstructionAdapter.onSigned(uri, note);
    }

    private void onClickAddPhoto() {
        choosePhotoMenu();
    }

    @Override
    public void onCropCancel() {

    }

    @Override
    public void onCropFailed(String error) {
    }

    @Override
    public void onPhotoCropped(Uri photoUri) {
        if (photoUri == null) return;

        startEditPhoto(photoUri);
    }

    @Override
    public void onPhotoCropped(Uri[] photoUriArray) {
        if (photoUriArray == null || photoUriArray.length == 0) return;

        startEditPhotos(photoUriArray);
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public void onPause() {
        super.onPause();

        Bundle args = getArguments();
        // The model is written back into the arguments on every pause, so a recreated fragment
        // decodes the latest edits in onCreate instead of the ones it started with.
        args.putString(ARG_KEY_MEDICINE, mMedicineV2.encodeToString());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the pending photo uri across recreation, as onCreate restores it from the saved
        // state.
        if (mCropParams.uri != null) {
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Opens a time picker. If the chosen hour and minute clash with another time, the picker
     * reopens preset to the user's choice and a toast explains why, and the edit is applied only
     * once the time is free.
     */
    private void showChooseTimeDialog(final GregorianCalendar c) {
        ZDialogFragment.TimePickerFragment.newInstance(c, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (hasRepeatedTime(hourOfDay, minute, false)) {
                    GregorianCalendar time = (GregorianCalendar) c.clone();
                    time.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
                    time.set(GregorianCalendar.MINUTE, minute);
                    showChooseTimeDialog(time);
                    ToastUtil.INSTANCE.show(R.string.event_medicine_time_repeated_tip);
                    return;
                }
                mInstructionAdapter.onTimeSet(hourOfDay, minute);
            }
        })
                .show(getFragmentManager(), "timePicker");
    }

    /**
     * In edit mode the edited row's own index is skipped, so saving an unchanged time is not a
     * repeat. That mode returns false when the stored index is out of range.
     */
    private boolean hasRepeatedTime(int hourOfDay, int minute, boolean newTimeMode) {
        int editIndex = -1;
        if (!newTimeMode) {
            editIndex = getArguments().getInt(ARG_KEY_INSTRUCTION_INDEX);
            if (editIndex < 0 || editIndex >= mMedicineV2.instruction.size()) {
                return false;
            }
        }
        if (mMedicineV2.instruction == null || mMedicineV2.instruction.size() <= 0) {
            return false;
        }

        for (int i = 0; i < mMedicineV2.instruction.size(); ++i) {
            MedicineV2.Instruction instruction = mMedicineV2.instruction.get(i);
            if (i == editIndex)
                continue;

            // Only the hour and minute of time are compared, so times on different dates with the
            // same clock value count as repeats.
            if (instruction.time.get(GregorianCalendar.HOUR_OF_DAY) == hourOfDay && instruction.time.get(GregorianCalendar.MINUTE) == minute) {
                return true;
            }
        }
        return false;
    }

    /**
     * All three photo flows open the photo editor with the current medicine under request code
     * 1002, so their result is handled by updateResponseData.
     */
    private void startEditPhoto(Uri uri) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MedicineEditPhotoActivity.class);
        Bundle args = MedicineEditPhotoFragment.createArguments(mMedicineV2, uri);
        intent.putExtra("args", args);
        startActivityForResult(intent, 1002);
    }

    private void startEditPhotos(Uri[] uriArray) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MedicineEditPhotoActivity.class);
        Bundle args = MedicineEditPhotoFragment.createArguments(mMedicineV2, uriArray);
        intent.putExtra("args", args);
        startActivityForResult(intent, 1002);
    }

    /**
     * Preview uses request code 1003, and a successful return leads on to the editor.
     */
    private void startPreviewPhotos() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MedicineViewPhotoActivity.class);
        Bundle args = MedicineViewPhotoFragment.createArguments(mMedicineV2, mMode);
        intent.putExtra("args", args);
        startActivityForResult(intent, 1003);
    }

    private void startEditPhotos() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MedicineEditPhotoActivity.class);
        Bundle args = MedicineEditPhotoFragment.createArguments(mMedicineV2);
        intent.putExtra("args", args);
        startActivityForResult(intent, 1002);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle args = data.getBundleExtra("args");
            updateResponseData(args);
        }
    }

    /**
     * Values are read from the bundle at once, and the model is changed only when the fragment is
     * resumed. medicinePhoto is cleared so the returned lists alone decide what updatePhotoView
     * shows, and the arguments are refreshed as in onPause.
     */
    private void updateResponseData(Bundle data) {
        final ArrayList<String> localPhotos = data.getStringArrayList("localPhotos");
        final ArrayList<String> urlPhotos = data.getStringArrayList("urlPhotos");
        final ArrayList<String> deletedPhotos = data.getStringArrayList("deletedPhotos");
        final String content = data.getString("content");
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                mMedicineV2.mPhotos = urlPhotos;
                mMedicineV2.localPhotos = localPhotos;
                mMedicineV2.deletedPhotos = deletedPhotos;
                mMedicineV2.content = content;
                mMedicineV2.medicinePhoto = null;

                Bundle args = getArguments();
                args.putString(ARG_KEY_MEDICINE, mMedicineV2.encodeToString());

                updatePhotoView();
                updateDetail();
            }
        });
    }

    /**
     * Returns the stored signature image URL of the logged-in user, or null when the user is not
     * in UserInfoList or has no signature. A non-null value lets a row be signed in one tap
     * through quickSigned.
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
     * Either button closes this screen, so the user cannot stay on an unconfirmed authorization.
     */
    private void showUnConfirmAlert(int id) {
        ZDialogFragment.ZAlertDialogFragment.newInstance(id, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                popSelfFragment();
            }

            @Override
            public void doNegativeClick() {
                popSelfFragment();
            }
        }).show(getFragmentManager(), "alert_sign_tips");
    }

    protected void onClickAddMedicineName() {

    }

    /**
     * Adapter for the dose-time rows below the header. It reads mMedicineV2.instruction directly,
     * or a filtered copy for the guardian app.
     */
    private class TakenTimeListAdapter extends BaseAdapter {

        /**
         * True only in the guardian app for a medicine marked teacheradded. Rows then come from
         * _simpleInstructions, which is built once here and holds only instructions that are
         * marked not given or have a signer.
         */
        private boolean _simpleGuardian = false;
        private ArrayList<MedicineV2.Instruction> _simpleInstructions;

        public TakenTimeListAdapter() {
            // A null list is created here, and only in MODE_EDIT_ENABLE is it seeded with the
            // defaults, so later code can rely on a non-null list.
            MedicineV2.Instruction[] defaultInstructions = getDefaultInstructions();
            if (mMedicineV2.instruction == null) {
                mMedicineV2.instruction = new ArrayList<>();
                if (mMode == MODE_EDIT_ENABLE && defaultInstructions != null) {
                    for (MedicineV2.Instruction i : defaultInstructions) {
                        mMedicineV2.instruction.add(i);
                    }
                }
            }

            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                if (mMedicineV2.teacheradded != 0) {
                    _simpleGuardian = true;
                }

                if (_simpleGuardian) {
                    _simpleInstructions = new ArrayList<>();
                    for (MedicineV2.Instruction i : mMedicineV2.instruction) {
                        if (i.nofeed) {
                            _simpleInstructions.add(i);
                        } else if (i.signer != null) {
                            _simpleInstructions.add(i);
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            if (_simpleGuardian) {
                return _simpleInstructions.size();
            }

            return mMedicineV2.instruction.size();
        }

        @Override
        public Object getItem(int pos) {
            if (_simpleGuardian) {
                return _simpleInstructions.get(pos);
            }
            return mMedicineV2.instruction.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        /**
         * Click listeners are attached once per inflated row and find their instruction through
         * the position tags that setViewHolder refreshes on each bind. This keeps recycled rows
         * pointing at the right item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = getActionBarBaseActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.listitem_medicine_sign, null);
                holder = new ViewHolder();

                holder.labelId = (TextView) convertView.findViewById(R.id.labelId);
                holder.labelTime = (TextView) convertView.findViewById(R.id.labelTime);
                holder.listSignLayer = convertView.findViewById(R.id.listSignLayer);
                holder.signBackgroundLayout = (LinearLayout) holder.listSignLayer.findViewById(R.id.signBackgroundLayout);
                holder.signTip = (TextView) holder.listSignLayer.findViewById(R.id.signTip);
                holder.signLine = holder.listSignLayer.findViewById(R.id.signLine);
                holder.signLayout = (LinearLayout) holder.listSignLayer.findViewById(R.id.signLayout);
                holder.signPhoto = (WebImageView) holder.listSignLayer.findViewById(R.id.signPhoto);
                holder.signNote = (ImageButton) convertView.findViewById(R.id.signnote);
                holder.checkboxNoFeed = (CheckBox) convertView.findViewById(R.id.checkbox_nofeed);

                holder.signTip.setTextColor(getResources().getColor(R.color.lightgray));
                holder.signLine.setBackgroundColor(getResources().getColor(R.color.lightgray));

                holder.labelTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a time is allowed under the same rule as deletion.
                        if (!canDeleteInstruction())
                            return;

                        Object obj = v.getTag();
                        if (obj != null && obj instanceof Integer) {
                            // The tag is a row position. getItem resolves it, possibly from the
                            // filtered list, and indexOf turns it into the index in the full list
                            // that hasRepeatedTime and onTimeSet read back from the arguments.
                            int pos = mMedicineV2.instruction.indexOf(getItem((int) obj));
                            if (pos < 0) return;
                            getArguments().putInt(ARG_KEY_INSTRUCTION_INDEX, pos);
                            // The row position is mapped to its index in the full list.
                            GregorianCalendar time = mMedicineV2.instruction.get(pos).time;
                            isSameTimezone();
                            showChooseTimeDialog(time);
                        }
                    }
                });

                holder.signNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object obj = v.getTag();
                        if (obj != null && obj instanceof Integer) {
                            int pos = (int) obj;
                            MedicineV2.Instruction instruction;
                            // The note tag is a row position, so it is resolved in whichever list
                            // the adapter is showing.
                            if (_simpleGuardian) {
                                if (pos < 0 || pos >= _simpleInstructions.size())
                                    return;

                                instruction = _simpleInstructions.get(pos);
                            } else {
                                if (pos < 0 || pos >= mMedicineV2.instruction.size())
                                    return;

                                instruction = mMedicineV2.instruction.get(pos);
                            }
                            ZDialogFragment.ZAlertFragment
                                    .newInstance(getString(R.string.event_medicine_edit_note_tip), instruction.note)
                                    .show(getFragmentManager(), "alert_note");
                        }
                    }
                });

                // In the guardian app a tap on the signature only opens it full screen. No signing
                // is possible there.
                if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    holder.signBackgroundLayout.setClickable(true);
                    final WebImageView photoView = holder.signPhoto;
                    holder.signBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object tag = v.getTag();
                            if (tag == null || !(tag instanceof Integer))
                                return;

                            Drawable drawable = null;
                            Integer index = (Integer) tag;
                            MedicineV2.Instruction instruction;
                            if (_simpleGuardian) {
                                if (index < 0 || index >= _simpleInstructions.size())
                                    return;

                                instruction = _simpleInstructions.get(index);
                            } else {
                                if (index < 0 || index >= mMedicineV2.instruction.size())
                                    return;

                                instruction = mMedicineV2.instruction.get(index);
                            }


                            final WebImageView photo = photoView;
                            // The viewer opens only once the row's image has loaded and no other
                            // viewer is showing. A cached full-size file, if one exists, replaces
                            // the thumbnail drawable first.
                            if (photo.isLoadingCompleted() && !ChatMessageImageViewer.isShowing()) {
                                drawable = photo.getDrawable().mutate();
                                String url = BabyUtility.formatPhotoUrl(instruction.teacherSign.targetPhoto);
                                File cacheFile = photo.getCacheFile(url);
                                if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                                    photo.setImageBitmap(photo.getImageLoader().loadImageSync(url));
                                    drawable = photo.getDrawable().mutate();
                                }
                                FrameLayout root = getActionBarBaseActivity().getFrameLayout();

                                // The photo's position is converted into the activity's root
                                // frame, so the viewer can start from the thumbnail's exact
                                // bounds.
                                float[] point = new float[]{0f, 0f};
                                ChatMessageImageViewer.descendantLocationToLocal(photo, root, point);
                                ChatMessageImageViewer.showImageViewer(root, drawable,
                                        new RectF(point[0], point[1], point[0] + photo.getWidth(), point[1] + photo.getHeight()));
                            }
                        }
                    });
                } else {
                    holder.signBackgroundLayout.setClickable(true);

                    final WebImageView photoView = holder.signPhoto;
                    holder.signBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                                if (mMedicineAuthV2.canceled != null) {
                                    //已取消
                                    ZDialogFragment.ZAlertViewFragment
                                            .newInstance(R.string.event_medicine_canceled_status_alert)
                                            .show(getFragmentManager(), "canceled_status_alert");
                                    return;
                                } else if (mMedicineAuthV2.confirmer == null) {
                                    showUnConfirmAlert(R.string.event_medicine_sign_tips);
                                    return;
                                }
                            }

                            Object tag = v.getTag();
                            if (tag == null || !(tag instanceof Integer))
                                return;

                            Drawable drawable = null;
                            Integer index = (Integer) tag;
                            if (index < 0 || index >= mMedicineV2.instruction.size())
                                return;

                            // In this branch _simpleGuardian is never true, so the tag is an index
                            // into the full list.
                            MedicineV2.Instruction instruction = mMedicineV2.instruction.get(index);
                            // signed by someone else: only show the signature
                            if (instruction.signer != null && instruction.signer.id != Network.getInstance().getUserId()) {
                                final WebImageView photo = photoView;
                                if (photo.isLoadingCompleted() && !ChatMessageImageViewer.isShowing()) {
                                    drawable = photo.getDrawable().mutate();
                                    String url = BabyUtility.formatPhotoUrl(instruction.teacherSign.targetPhoto);
                                    File cacheFile = photo.getCacheFile(url);
                                    if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                                        photo.setImageBitmap(photo.getImageLoader().loadImageSync(url));
                                        drawable = photo.getDrawable().mutate();
                                    }
                                    FrameLayout root = getActionBarBaseActivity().getFrameLayout();

                                    float[] point = new float[]{0f, 0f};
                                    ChatMessageImageViewer.descendantLocationToLocal(photo, root, point);
                                    ChatMessageImageViewer.showImageViewer(root, drawable,
                                            new RectF(point[0], point[1], point[0] + photo.getWidth(), point[1] + photo.getHeight()));
                                }
                            } else {
                                // The index is stored before any signature flow starts. onSigned
                                // and onTimeSet read it back, since the result arrives through
                                // onActivityResult without it.
                                getArguments().putInt(ARG_KEY_INSTRUCTION_INDEX, index);

                                // An existing server signature is reopened from the disk cache
                                // when possible, with a null uri if it is not cached. A local one
                                // is reopened from its file. With neither, the user's saved
                                // account signature is applied at once, or an empty signature pad
                                // is opened.
                                if (!TextUtils.isEmpty(instruction.teacherSign.targetPhoto)) {
                                    String url = BabyUtility.formatPhotoUrl(instruction.teacherSign.targetPhoto);
                                    File cacheFile = ImageUtility.getPhotoCacheImageLoader(BaseApplication.sharedApplication()).getDiskCache().get(url);
                                    Uri uri = null;
                                    if (cacheFile != null && cacheFile.exists()) {
                                        uri = FileProviderUtility.fixUri(getActivity(), cacheFile, null);
                                    }

                                    SignatureActivity.startForResultWithUri(MedicineEditV2Fragment.this,
                                            uri, instruction.note,
                                            true, true);
                                } else if (!TextUtils.isEmpty(instruction.teacherSign.targetLocalFile)) {
                                    Uri targetUri = Uri.parse(instruction.teacherSign.targetLocalFile);

                                    SignatureActivity.startForResultWithUri(MedicineEditV2Fragment.this,
                                            targetUri, instruction.note,
                                            true, true);
                                } else {
                                    String currentSignatureURL = getCurrentUserSignatureURL();
                                    if (!TextUtils.isEmpty(currentSignatureURL)) {
                                        quickSigned(index, currentSignatureURL, instruction);
                                    } else {
                                        SignatureActivity.startForResultWithUri(MedicineEditV2Fragment.this,
                                                null, null,
                                                true, true);
                                    }
                                }
                            }
                        }
                    });
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The row is bound from whichever list getCount used, so position stays in range for
            // that list.
            if (_simpleGuardian) {
                setViewHolder(position, holder, _simpleInstructions.get(position));
                return convertView;
            }
            setViewHolder(position, holder, mMedicineV2.instruction.get(position));
            return convertView;
        }

        /**
         * Shows either the signature image or the empty-signature hint and line. An image is
         * loaded from the server path first, otherwise from the local file.
         */
        private void updateSign(ViewHolder holder, MedicineV2.Instruction instruction) {
            if (instruction.teacherSign.hasPhoto()) {
                holder.signTip.setVisibility(View.INVISIBLE);
                holder.signLine.setVisibility(View.INVISIBLE);

                if (!TextUtils.isEmpty(instruction.teacherSign.targetPhoto)) {
                    BabyUtility.displayPhotoImage(instruction.teacherSign.targetPhoto, holder.signPhoto);
                } else if (!TextUtils.isEmpty(instruction.teacherSign.targetLocalFile)) {
                    BabyUtility.displayPhotoFile(instruction.teacherSign.targetLocalFile, holder.signPhoto);
                }
                holder.signLayout.setVisibility(View.VISIBLE);
            } else {
                holder.signTip.setVisibility(View.VISIBLE);
                holder.signLine.setVisibility(View.VISIBLE);
                holder.signLayout.setVisibility(View.INVISIBLE);
            }

            holder.signNote.setVisibility(!TextUtils.isEmpty(instruction.note) ? View.VISIBLE : View.GONE);
        }

        public void setViewHolder(final int position, final ViewHolder holder, final MedicineV2.Instruction instruction) {
            // The label number is the row position plus one, so the first time is labelled 1.
            holder.labelId.setText(String.format(getString(R.string.event_medicine_taketime), position + 1));
            updateLabelTime(holder, instruction);
            holder.labelTime.setTag(position);

            if (instruction.teacherSign.hasPhoto()) {
                holder.signTip.setVisibility(View.INVISIBLE);
                holder.signLine.setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(instruction.teacherSign.targetPhoto)) {
                    BabyUtility.displayPhotoImage(instruction.teacherSign.targetPhoto, holder.signPhoto);
                } else if (!TextUtils.isEmpty(instruction.teacherSign.targetLocalFile)) {
                    BabyUtility.displayPhotoFile(instruction.teacherSign.targetLocalFile, holder.signPhoto);
                }
                holder.signLayout.setVisibility(View.VISIBLE);
            } else {
                holder.signTip.setVisibility(View.VISIBLE);
                holder.signLine.setVisibility(View.VISIBLE);
                holder.signLayout.setVisibility(View.INVISIBLE);
            }

            // These position tags are what the click handlers and getCurrentInstruction read, and
            // they must be refreshed on every bind because rows are recycled.
            holder.signBackgroundLayout.setTag(position);
            holder.signNote.setVisibility(!TextUtils.isEmpty(instruction.note) ? View.VISIBLE : View.GONE);
            holder.signNote.setTag(position);

            // The listener is cleared before setChecked, so binding a recycled row does not fire
            // the previous row's handler and wipe its signature.
            holder.checkboxNoFeed.setOnCheckedChangeListener(null);
            holder.checkboxNoFeed.setChecked(instruction.nofeed);
            updateNoFeed(holder, instruction);

            holder.checkboxNoFeed.setEnabled(isCheckNoFeedEnabled(instruction));
            if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                // For a teacher, the ACTION_UP of a tap is consumed when the authorization is
                // canceled or unconfirmed. Returning true there keeps the checkbox from toggling
                // and shows the alert instead.
                holder.checkboxNoFeed.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                                return true;
                            }
                            if (mMedicineAuthV2.canceled != null) {
                                //已取消
                                ZDialogFragment.ZAlertViewFragment
                                        .newInstance(R.string.event_medicine_canceled_status_alert)
                                        .show(getFragmentManager(), "canceled_status_alert");
                                return true;
                            }else if (mMedicineAuthV2.confirmer == null) {
                                showUnConfirmAlert(R.string.event_medicine_sign_tips);
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
            holder.checkboxNoFeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Object obj = buttonView.getTag();
                    if (obj instanceof Integer) {
                        onCheckNoFeedChanged((Integer) obj, isChecked);
                    }
                }
            });
            // The tag is set after the new listener, but before any user touch, so
            // onCheckNoFeedChanged always gets this row's position.
            holder.checkboxNoFeed.setTag(position);

            // In the guardian app the checkbox is always hidden. For a saved event (eventId above
            // 0) a not-given time shows the checkbox text in place of the time.
            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                if (mEventInfo != null && mEventInfo._eventId > 0) {
                    holder.checkboxNoFeed.setVisibility(View.INVISIBLE);
                    if (instruction.nofeed) {
                        holder.labelTime.setText(holder.checkboxNoFeed.getText());
                        holder.labelTime.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.checkboxNoFeed.setVisibility(View.INVISIBLE);
                }
            } else {
                // A teacher sees the checkbox as a unit manager outside trial, with the keeper
                // permission, or when the time is already marked.
                boolean isCreated = Network.getInstance().getTrial() == 0 && AppRouter.get().service(ToddlerCareService.class).isUnitManager();
                KeeperPermission kp = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
                boolean canEnable = isCreated || (kp != null && kp.isMedicineNoFeedEnable()) || instruction.nofeed;

                holder.checkboxNoFeed.setVisibility(canEnable ? View.VISIBLE : View.INVISIBLE);
            }
        }

        private void updateNoFeed(ViewHolder holder, MedicineV2.Instruction instruction) {
            if (instruction.nofeed) {
                holder.labelTime.setVisibility(View.INVISIBLE);
                holder.listSignLayer.setVisibility(View.INVISIBLE);
            } else {
                holder.labelTime.setVisibility(View.VISIBLE);
                holder.listSignLayer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Only an unsigned, unmarked time can be ticked, and only outside the guardian app. A
         * marked or signed time shows a disabled checkbox.
         */
        private boolean isCheckNoFeedEnabled(MedicineV2.Instruction instruction) {
            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                return false;
            }

            if (instruction.nofeed) {
                return false;
            }

            return instruction.signer == null;
        }

        /**
         * Both ticking and unticking clear the signer, the signature and the note, so a time is
         * never both signed and marked not given. Ticking then asks for a reason. Canceling that
         * menu unticks the box, which runs this path again with false.
         */
        private void onCheckNoFeedChanged(final int position, boolean isChecked) {
            final ViewHolder holder = getCurrentInstruction(position);
            if (holder == null) {
                return;
            }

            final MedicineV2.Instruction instruction = (MedicineV2.Instruction) getItem(position);
            if (instruction == null) {
                return;
            }

            // Any change here counts as an edit, so Save is enabled whatever the mode would allow.
            enableRightTextButton(true);

            if (isChecked) {
                instruction.nofeed = true;
                instruction.signer = null;
                instruction.teacherSign.reset();
                instruction.note = null;
                updateSign(holder, instruction);
                updateNoFeed(holder, instruction);
                showNoFeedMenu(holder, position);
            } else {
                instruction.nofeed = false;
                instruction.signer = null;
                instruction.teacherSign.reset();
                instruction.note = null;
                updateSign(holder, instruction);
                updateNoFeed(holder, instruction);
            }
        }

        private void showNoFeedMenu(final ViewHolder holder, final int position) {
            final int resid = R.array.menu_nofeed_reason;
            ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance(null, resid, new ZDialogFragment.OnMenuClickListenerEx() {
                @Override
                public void onClickItem(DialogInterface dialog, int which) {
                    CharSequence[] items = getResources().getTextArray(resid);
                    if (which < 0 || which >= items.length)
                        return;

                    CharSequence sel = items[which];
                    onNoFeedNote(holder, position, sel);
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                    holder.checkboxNoFeed.setChecked(false);
                }
            });
            dialog.show(requireFragmentManager(), "menu_no_feed_note");
        }

        /**
         * Stores the chosen reason text as the note and shows the note button, so the reason can
         * be read from the row.
         */
        private void onNoFeedNote(ViewHolder holder, int position, CharSequence item) {
            MedicineV2.Instruction instruction = (MedicineV2.Instruction) getItem(position);
            if (instruction == null) {
                return;
            }

            instruction.nofeed = true;
            instruction.note = item.toString();

            updateNoFeed(holder, instruction);
            holder.signNote.setVisibility(View.VISIBLE);
        }

        /**
         * Finds the bound row whose signature tag equals index by scanning the list's current
         * children. It returns null when no such row is laid out, and callers then leave the model
         * unchanged.
         */
        private ViewHolder getCurrentInstruction(int index) {
            for (int i = 0; i < mInstructionList.getChildCount(); i++) {
                View child = mInstructionList.getChildAt(i);
                if (child != null) {
                    Object obj = child.getTag();
                    if (obj != null && obj instanceof ViewHolder) {
                        ViewHolder holder = (ViewHolder) obj;
                        obj = holder.signBackgroundLayout.getTag();
                        if (obj != null && obj instanceof Integer) {
                            if ((int) obj == index) {
                                return holder;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Applies a signature result to the instruction whose index was stored in the arguments. A
         * replaced server photo is moved into targetDeletedPhoto. A null uri clears the signature
         * but still records the current user as signer.
         */
        public void onSigned(Uri uri, String note) {
            if (mInstructionList == null) return;

            Bundle args = getArguments();
            int index = args.getInt(ARG_KEY_INSTRUCTION_INDEX);
            if (index < 0 || index >= mMedicineV2.instruction.size())
                return;

            final MedicineV2.Instruction instruction = mMedicineV2.instruction.get(index);
            if (instruction == null) {
                return;
            }

            ViewHolder holder = getCurrentInstruction(index);
            if (holder == null) {
                return;
            }

            if (!TextUtils.isEmpty(instruction.teacherSign.targetPhoto)) {
                instruction.teacherSign.targetDeletedPhoto = instruction.teacherSign.targetPhoto;
                instruction.teacherSign.targetPhoto = null;
            }

            if (uri == null) {
                holder.signTip.setVisibility(View.VISIBLE);
                holder.signLine.setVisibility(View.VISIBLE);
                holder.signPhoto.setImageBitmap(null);
                holder.signLayout.setVisibility(View.INVISIBLE);

                instruction.teacherSign.targetLocalFile = null;
            } else {

                holder.signTip.setVisibility(View.INVISIBLE);
                holder.signLine.setVisibility(View.INVISIBLE);
                holder.signPhoto.setImageURI(uri);
                holder.signLayout.setVisibility(View.VISIBLE);

                instruction.teacherSign.targetLocalFile = uri.toString();
            }

            // The signer name is the nickname, or the user name when the nickname is empty.
            String nickname = Network.getInstance().getNickName();
            String username = Network.getInstance().getUserName();
            nickname = TextUtils.isEmpty(nickname) ? username : nickname;

            instruction.signer = new Confirmer();
            instruction.signer.id = Network.getInstance().getUserId();
            instruction.signer.name = nickname;

            instruction.note = note;
            holder.signNote.setVisibility(!TextUtils.isEmpty(instruction.note) ? View.VISIBLE : View.GONE);
            updateRelationship(false);
        }

        /**
         * One-tap signing with the account's stored signature URL. Save is forced on, because this
         * path leaves no signature-changed photo for updateRelationship to detect.
         */
        public void quickSigned(int index, String url, final MedicineV2.Instruction instruction) {
            ViewHolder holder = getCurrentInstruction(index);
            if (holder == null) {
                return;
            }

            instruction.teacherSign.targetPhoto = url;

            holder.signTip.setVisibility(View.INVISIBLE);
            holder.signLine.setVisibility(View.INVISIBLE);
            BabyUtility.displayPhotoImage(instruction.teacherSign.targetPhoto, holder.signPhoto);
            holder.signLayout.setVisibility(View.VISIBLE);

            String nickname = Network.getInstance().getNickName();
            String username = Network.getInstance().getUserName();
            nickname = TextUtils.isEmpty(nickname) ? username : nickname;

            instruction.signer = new Confirmer();
            instruction.signer.id = Network.getInstance().getUserId();
            instruction.signer.name = nickname;

            updateRelationship(true);
        }

        /**
         * Only the hour and minute of the stored time change, so the date stays the same. After a
         * re-sort the row may move, and the list scrolls to the new position after layout.
         */
        public void onTimeSet(int hourOfDay, int minute) {
            if (mInstructionList == null) return;

            Bundle args = getArguments();
            int index = args.getInt(ARG_KEY_INSTRUCTION_INDEX);
            if (index < 0 || index >= mMedicineV2.instruction.size())
                return;

            final MedicineV2.Instruction instruction = mMedicineV2.instruction.get(index);
            if (instruction == null) {
                return;
            }

            // In the guardian app's filtered view, the full-list index is mapped back to the row
            // position used in the row tags.
            ViewHolder holder = getCurrentInstruction(_simpleGuardian ? _simpleInstructions.indexOf(instruction) : index);
            if (holder == null) {
                return;
            }

            instruction.time.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
            instruction.time.set(GregorianCalendar.MINUTE, minute);
            updateLabelTime(holder, instruction);
            Collections.sort(mMedicineV2.instruction, new Comparator<MedicineV2.Instruction>() {
                @Override
                public int compare(MedicineV2.Instruction o1, MedicineV2.Instruction o2) {
                    return o1.time.compareTo(o2.time);
                }
            });
            final int newIndex = mMedicineV2.instruction.indexOf(instruction);
            mInstructionAdapter.notifyDataSetChanged();
            mInstructionList.post(new Runnable() {
                @Override
                public void run() {
                    if (MedicineEditV2Fragment.this.getView() == null) {
                        return;
                    }
                    mInstructionList.smoothScrollToPosition(newIndex + mInstructionList.getHeaderViewsCount());
                }
            });


            if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                enableRightTextButton(true);
            }
        }

        /**
         * An actual taken time, when present, is shown instead of the planned one.
         */
        private void updateLabelTime(ViewHolder holder, MedicineV2.Instruction instruction) {
            GregorianCalendar time = instruction.realtime != null ? instruction.realtime : instruction.time;
            isSameTimezone();
            holder.labelTime.setText(TimezoneUtility.formatHourMinuteString(time));
        }

        /**
         * Cached child views of one row, stored as the row's tag, which getCurrentInstruction also
         * uses to find a row by position.
         */
        public final class ViewHolder {
            public TextView labelId;
            public TextView labelTime;
            public View listSignLayer;
            public LinearLayout signBackgroundLayout;
            public TextView signTip;
            public View signLine;
            public LinearLayout signLayout;
            public WebImageView signPhoto;
            public ImageButton signNote;
            public CheckBox checkboxNoFeed;
        }

    }

    /**
     * Implemented by the target fragment passed to newInstance. onMedicineSaved receives the
     * explain index and the edited medicine, and onEventInformationChanged receives the event
     * after a successful submit.
     */
    public interface IMedicineEditCallback {
        void onEventInformationChanged(EventInformation event);

        void onMedicineSaved(int index, MedicineV2 editedMedicine);
    }
}
