/*
 * Builds the health event form: a time picker, seven symptom check boxes and a free note. Five
 * symptoms keep their details in small holder objects that detail pages edit; checking one of
 * these boxes or tapping its row pushes its page, which returns a new holder through the matching
 * on*Save. Opening a page tears this view down, so onDestroyView stores the check states and note
 * in fields, and resetUI parses the stored event only on its first run, later rebuilding the
 * widgets from those fields. getEventInformation writes one object per checked symptom, built from
 * the holders.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a health event (HEALTH, 38). Each symptom is a check box; fever, rhinobyon, running nose,
 * cough and hfmd open a detail page (Health*Fragment) that hands its edited copy back through
 * on*Save. A checked symptom is stored as an object under its key ("fever", "rhinobyon",
 * "runningnose", "cough", "vomit", "diarrhoea", "hfmd"); an unchecked one is left out. The free
 * note is stored under "else".
 */
public class HealthFragment extends EventFormFragment {

    /**
     * Holds fever details; the bodyPartIndx default of 1 matches the fallback resetUI uses when it
     * parses "bodypartindex".
     */
    public static class HealthFever {
        public double temp = TemperatureFragment.TEMP_DEFAULT_VALUE;
        public boolean isRecordPart;
        public String bodyPart;
        public int bodyPartIndx = 1;
        public String content;
    }

    /**
     * Only the string and index fields are saved; the JSON names them "severity" and
     * "severityindex".
     */
    public static class HealthRhinobyon {
        public String rhinobyonDetail;
        public int rhinobyonindex;
        public String content;
    }

    /**
     * Each choice is kept both as a label and as its index, which are written side by side.
     */
    public static class HealthRunningnose {
        public String color;
        public String state;
        public String vol;
        public int colorindex;
        public int stateindex;
        public int volindex;
        public String content;
    }

    /**
     * Stored under "cough" with the same field names as here.
     */
    public static class HealthCough {
        public String severity;
        public String durative;
        public int severityindex;
        public int durativeindex;
        public String content;
    }

    /**
     * Stored under "hfmd" as "hfmddetail" and "hfmddetailindex".
     */
    public static class HealthHfmd {
        public String hfmdDetail;
        public int hfmddetailindex;
        public String content;
    }

    /**
     * JSON keys for the symptoms; the presence of a key, not its content, decides whether its box
     * is checked.
     */
    static final String KEY_FEVER = "fever";
    static final String KEY_RHINOBYON = "rhinobyon";
    static final String KEY_RUNNINGNOSE = "runningnose";
    static final String KEY_COUGH = "cough";
    static final String KEY_VOMIT = "vomit";
    static final String KEY_DIARRHOEA = "diarrhoea";
    static final String KEY_HFMD = "hfmd";

    /**
     * Vomit and diarrhoea have no detail page and no holder.
     */
    CheckBox mCheckFever;
    CheckBox mCheckRhinobyon;
    CheckBox mCheckRunningnose;
    CheckBox mCheckCough;
    CheckBox mCheckVomit;
    CheckBox mCheckDiarrhoea;
    CheckBox mCheckHfmd;
    EditText mEditText;
    TextView mDoubleTapTip;

    /**
     * Passed by reference to the detail pages and replaced when a page saves, so each holder
     * always holds the latest copy.
     */
    HealthFever mFever = new HealthFever();
    HealthRhinobyon mRhinobyon = new HealthRhinobyon();
    HealthRunningnose mRunningnose = new HealthRunningnose();
    HealthCough mCough = new HealthCough();
    HealthHfmd mHfmd = new HealthHfmd();
    /**
     * The check boxes (in the order fever, rhinobyon, running nose, cough, vomit, diarrhoea, hfmd)
     * and the note, kept across a detail page because the view may be rebuilt when it is popped.
     */
    boolean[] mCheckState;
    /**
     * Snapshot of the note, written in onDestroyView and on first parse.
     */
    String mNote;

    /**
     * resetUI runs once; afterwards the fields hold the user's edits, also when the view is built
     * again on return from a detail page.
     */
    boolean mParsed;

    /**
     * The cast relies on EventBaseFragment.newInstance creating an instance of this class for the
     * health event type.
     */
    public static HealthFragment newInstance(int babyId, ItofooProtocol.BabyEvent eventType, EventInformation eventInfo, GregorianCalendar date, Fragment eventModifyedContextDelegate) {
        return (HealthFragment) EventBaseFragment.newInstance(babyId, eventType, eventInfo, date, eventModifyedContextDelegate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment machinery attaches the returned view.
        return inflater.inflate(R.layout.event_health, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        enableRightTextButton(true);

        initNumberTimePicker(view);

        // The second id names the detail row; 0 means the symptom has no detail page.
        mCheckFever = initCheckBox(view, R.id.cb_fever, R.id.fever);
        mCheckRhinobyon = initCheckBox(view, R.id.cb_rhinobyon, R.id.rhinobyon);
        mCheckRunningnose = initCheckBox(view, R.id.cb_runningnose, R.id.runningnose);
        mCheckCough = initCheckBox(view, R.id.cb_cough, R.id.cough);
        mCheckVomit = initCheckBox(view, R.id.cb_vomit, 0);
        mCheckDiarrhoea = initCheckBox(view, R.id.cb_diarrhoea, 0);
        mCheckHfmd = initCheckBox(view, R.id.cb_hfmd, R.id.hfmd);

        mEditText = (EditText) view.findViewById(R.id.detail);
        mDoubleTapTip = (TextView) view.findViewById(R.id.doubleTapTip);
        // Both the listener and the text-size setting go onto the note field before resetUI fills
        // it.
        mEditText.setOnClickListener(new TextUtility.DoubleClickListener(mEditText, 0));
        TextUtility.applyTextSizeSetting(mEditText);

        // Fills the widgets either from the stored event or from the snapshot made in
        // onDestroyView.
        resetUI();

        if (!mEventEditable) {
            enableRightTextButton(false);
            mNumberTimePicker.setEnabled(false);
            // All seven boxes are locked, including those without detail pages; detail rows stay
            // clickable and open their pages read-only.
            for (CheckBox checkBox : new CheckBox[]{mCheckFever, mCheckRhinobyon, mCheckRunningnose, mCheckCough, mCheckVomit, mCheckDiarrhoea, mCheckHfmd}) {
                checkBox.setEnabled(false);
            }
            applyEditTextReadOnly(mEditText, mBabyId);
        } else {
            // The tip stays visible only in read-only mode.
            mDoubleTapTip.setVisibility(View.GONE);
        }
    }

    /**
     * Checking a symptom that has a detail page opens it; its detail row opens it again later,
     * read-only when the event cannot be edited.
     */
    private CheckBox initCheckBox(View root, final int resIdCheckBox, final int resIdDetailRow) {
        CheckBox checkBox = (CheckBox) root.findViewById(resIdCheckBox);
        // No listener is set for a 0 row, so checking such a box only changes its own state.
        if (resIdDetailRow == 0) {
            return checkBox;
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Fires only on checking, not on unchecking. It stays quiet while resetUI restores
                // checked boxes, so rebuilding the view does not reopen pages.
                if (!mReseting && checked) {
                    showDetail(resIdCheckBox, mEventEditable);
                }
            }
        });
        // The row reopens the page whatever the box's state, so details can be viewed after the
        // box is checked.
        root.findViewById(resIdDetailRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetail(resIdCheckBox, mEventEditable);
            }
        });
        return checkBox;
    }

    private void showDetail(int resIdCheckBox, boolean editable) {
        // Matched by check box id; ids without a page do nothing.
        if (resIdCheckBox == R.id.cb_fever) {
            // Passes this fragment so the page can hand its result back through onFeverSave.
            pushZFragment(HealthFeverFragment.newInstance(mFever, editable, this));
        } else if (resIdCheckBox == R.id.cb_rhinobyon) {
            pushZFragment(HealthRhinobyonFragment.newInstance(mRhinobyon, editable, this));
        } else if (resIdCheckBox == R.id.cb_runningnose) {
            pushZFragment(HealthRunningnoseFragment.newInstance(mRunningnose, editable, this));
        } else if (resIdCheckBox == R.id.cb_cough) {
            pushZFragment(HealthCoughFragment.newInstance(mCough, editable, this));
        } else if (resIdCheckBox == R.id.cb_hfmd) {
            pushZFragment(HealthHfmdFragment.newInstance(mHfmd, editable, this));
        }
    }

    public void onFeverSave(HealthFever fever) {
        // Replaces the holder, so the next page opened gets the saved copy.
        mFever = fever;
    }

    public void onRhinobyonSave(HealthRhinobyon rhinobyon) {
        mRhinobyon = rhinobyon;
    }

    public void onRunningnoseSave(HealthRunningnose runningnose) {
        mRunningnose = runningnose;
    }

    public void onCoughSave(HealthCough cough) {
        mCough = cough;
    }

    public void onHfmdSave(HealthHfmd hfmd) {
        mHfmd = hfmd;
    }

    @Override
    public void onDestroyView() {
        // Taken before the view is destroyed, because pushing a detail page may rebuild the view
        // and lose the check states.
        mCheckState = new boolean[]{mCheckFever.isChecked(), mCheckRhinobyon.isChecked(), mCheckRunningnose.isChecked(),
                mCheckCough.isChecked(), mCheckVomit.isChecked(), mCheckDiarrhoea.isChecked(), mCheckHfmd.isChecked()};
        mNote = mEditText.getText().toString();
        super.onDestroyView();
    }

    private void resetUI() {
        mReseting = true;
        // Parses only once; on later rebuilds the fields already hold the user's edits and the
        // stored event is not read again.
        if (!mParsed) {
            mParsed = true;
            mCurrentDateTime = generateCalendarByEventDate(mEventDate);
            // Seven slots, one per check box in the order of mCheckState; all start unchecked.
            mCheckState = new boolean[7];
            mNote = "";
            // With no stored event or no event JSON, the form starts unchecked at the event date.
            if (mEventInfo != null && mEventInfo._event != null) {
                JSONObject json = mEventInfo._event;
                // Cloned so that edits in the picker do not change the stored event's calendar.
                mCurrentDateTime = (GregorianCalendar) mEventInfo._time.clone();

                JSONObject fever = Network.parseJSONObjectValue(json, KEY_FEVER);
                if (fever != null) {
                    mCheckState[0] = true;
                    mFever.temp = Network.parseDoubleValue(fever, "temp", TemperatureFragment.TEMP_DEFAULT_VALUE);
                    // "record" is an int; any nonzero value counts as true.
                    mFever.isRecordPart = Network.parseIntValue(fever, "record", 0) != 0;
                    mFever.bodyPart = Network.parseStringValue(fever, "bodypart", null);
                    mFever.bodyPartIndx = Network.parseIntValue(fever, "bodypartindex", 1);
                    mFever.content = Network.parseStringValue(fever, "content", null);
                }
                JSONObject rhinobyon = Network.parseJSONObjectValue(json, KEY_RHINOBYON);
                if (rhinobyon != null) {
                    mCheckState[1] = true;
                    mRhinobyon.rhinobyonDetail = Network.parseStringValue(rhinobyon, "severity", null);
                    mRhinobyon.rhinobyonindex = Network.parseIntValue(rhinobyon, "severityindex", 0);
                    mRhinobyon.content = Network.parseStringValue(rhinobyon, "content", null);
                }
                JSONObject runningnose = Network.parseJSONObjectValue(json, KEY_RUNNINGNOSE);
                if (runningnose != null) {
                    mCheckState[2] = true;
                    mRunningnose.color = Network.parseStringValue(runningnose, "color", null);
                    mRunningnose.state = Network.parseStringValue(runningnose, "state", null);
                    mRunningnose.vol = Network.parseStringValue(runningnose, "vol", null);
                    mRunningnose.colorindex = Network.parseIntValue(runningnose, "colorindex", 0);
                    mRunningnose.stateindex = Network.parseIntValue(runningnose, "stateindex", 0);
                    mRunningnose.volindex = Network.parseIntValue(runningnose, "volindex", 0);
                    mRunningnose.content = Network.parseStringValue(runningnose, "content", null);
                }
                JSONObject cough = Network.parseJSONObjectValue(json, KEY_COUGH);
                if (cough != null) {
                    mCheckState[3] = true;
                    mCough.severity = Network.parseStringValue(cough, "severity", null);
                    mCough.durative = Network.parseStringValue(cough, "durative", null);
                    mCough.severityindex = Network.parseIntValue(cough, "severityindex", 0);
                    mCough.durativeindex = Network.parseIntValue(cough, "durativeindex", 0);
                    mCough.content = Network.parseStringValue(cough, "content", null);
                }
                // These symptoms store an empty object, so only its presence is read.
                mCheckState[4] = Network.parseJSONObjectValue(json, KEY_VOMIT) != null;
                mCheckState[5] = Network.parseJSONObjectValue(json, KEY_DIARRHOEA) != null;
                JSONObject hfmd = Network.parseJSONObjectValue(json, KEY_HFMD);
                if (hfmd != null) {
                    mCheckState[6] = true;
                    mHfmd.hfmdDetail = Network.parseStringValue(hfmd, "hfmddetail", null);
                    mHfmd.hfmddetailindex = Network.parseIntValue(hfmd, "hfmddetailindex", 0);
                    mHfmd.content = Network.parseStringValue(hfmd, "content", null);
                }
                // The note falls back to "" so setText below always gets a string.
                mNote = Network.parseStringValue(json, "else", "");
            }
        }

        // Runs on every build, pushing the fields into the widgets while listeners are muted.
        mNumberTimePicker.setCalendar(mCurrentDateTime);
        mCheckFever.setChecked(mCheckState[0]);
        mCheckRhinobyon.setChecked(mCheckState[1]);
        mCheckRunningnose.setChecked(mCheckState[2]);
        mCheckCough.setChecked(mCheckState[3]);
        mCheckVomit.setChecked(mCheckState[4]);
        mCheckDiarrhoea.setChecked(mCheckState[5]);
        mCheckHfmd.setChecked(mCheckState[6]);
        mEditText.setText(mNote);

        mReseting = false;
    }

    @Override
    public EventInformation getEventInformation() {
        EventInformation eventInfo = super.getEventInformation();
        // Cloned so the returned event does not share its calendar with the form.
        eventInfo._time = (GregorianCalendar) mCurrentDateTime.clone();

        JSONObject json = new JSONObject();
        try {
            json.put("type", mEventType.getEvent());
            // Reads the live check boxes, not mCheckState, which is only a snapshot for
            // rebuilding.
            if (mCheckFever.isChecked()) {
                JSONObject fever = new JSONObject();
                fever.put("temp", mFever.temp);
                fever.put("record", mFever.isRecordPart ? 1 : 0);
                // The body part is written only when recording it is on; otherwise only temp,
                // record and content are saved.
                if (mFever.isRecordPart) {
                    fever.put("bodypartindex", mFever.bodyPartIndx);
                    fever.put("bodypart", mFever.bodyPart);
                }
                fever.put("content", mFever.content);
                json.put(KEY_FEVER, fever);
            }
            if (mCheckRhinobyon.isChecked()) {
                JSONObject rhinobyon = new JSONObject();
                rhinobyon.put("severity", mRhinobyon.rhinobyonDetail);
                rhinobyon.put("severityindex", mRhinobyon.rhinobyonindex);
                rhinobyon.put("content", mRhinobyon.content);
                json.put(KEY_RHINOBYON, rhinobyon);
            }
            if (mCheckRunningnose.isChecked()) {
                JSONObject runningnose = new JSONObject();
                runningnose.put("color", mRunningnose.color);
                runningnose.put("state", mRunningnose.state);
                runningnose.put("vol", mRunningnose.vol);
                runningnose.put("colorindex", mRunningnose.colorindex);
                runningnose.put("stateindex", mRunningnose.stateindex);
                runningnose.put("volindex", mRunningnose.volindex);
                runningnose.put("content", mRunningnose.content);
                json.put(KEY_RUNNINGNOSE, runningnose);
            }
            if (mCheckCough.isChecked()) {
                JSONObject cough = new JSONObject();
                cough.put("severity", mCough.severity);
                cough.put("durative", mCough.durative);
                cough.put("severityindex", mCough.severityindex);
                cough.put("durativeindex", mCough.durativeindex);
                cough.put("content", mCough.content);
                json.put(KEY_COUGH, cough);
            }
            if (mCheckVomit.isChecked()) {
                // An empty object marks the symptom as present.
                json.put(KEY_VOMIT, new JSONObject());
            }
            if (mCheckDiarrhoea.isChecked()) {
                json.put(KEY_DIARRHOEA, new JSONObject());
            }
            if (mCheckHfmd.isChecked()) {
                JSONObject hfmd = new JSONObject();
                hfmd.put("hfmddetail", mHfmd.hfmdDetail);
                hfmd.put("hfmddetailindex", mHfmd.hfmddetailindex);
                hfmd.put("content", mHfmd.content);
                json.put(KEY_HFMD, hfmd);
            }
            // Read from the widget, not mNote; an empty note is left out and reads back as "".
            String note = mEditText.getText().toString();
            if (!note.isEmpty()) {
                json.put("else", note);
            }
        } catch (JSONException e) {
            // If a put fails, the keys written so far are still returned as the event.
            e.printStackTrace();
        }
        eventInfo._event = json;

        return eventInfo;
    }
}
