/*
 * Edits the reaction part of a medicine authorization event for one baby. It builds list rows from
 * the decoded MedicineAuthV2 and, on save, writes the row values back into it. All rows share the
 * fragment's mItems list and the mEditable flag. Turning the adverse switch on or off adds or
 * removes the detail rows, and row changes run updateRelationships to decide whether the save
 * button is enabled. Saving encodes the record as JSON and submits it as a copy of the event. On
 * success it passes the new event to the target fragment and closes.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.eventparse.medicine.Reaction;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineEditReactionFragment extends ZFragment {
    /**
     * The view type count must be larger than every view type index in use, so it is one more than
     * the trace row's index.
     */
    private static final int ItemViewTypeCount = 20 + 1;
    /**
     * The trace row reports this view type so the ZListView never reuses its picker-and-edit-text
     * layout for a row of another kind.
     */
    private static final int ItemViewType_TraceItem = 20;
    private static final String ARG_KEY_BABY_ID = "arg_key_baby_id";
    private static final String ARG_KEY_EVENT_INFO = "arg_key_event_info";
    private static final String ARG_KEY_MEDICINE_AUTH = "arg_key_medicine_auth";

    // input
    int mBabyId;
    /**
     * Replaced by the submitted copy after a successful save, so a later save starts from the
     * saved state.
     */
    EventInformation mEventInfo;
    MedicineAuthV2 mMedicineAuthV2;

    // UI
    protected ZListView mZListView;
    /**
     * This list backs mZListView. Rows are added or removed here directly, followed by
     * notifyDataSetChanged so the ListView picks up the change.
     */
    protected final ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();
    AdverseItem adverseItem;
    SubCheckedItem tiredItem;
    SubCheckedItem eruptionItem;
    SubCheckedItem allergyItem;
    ElseItem elseItem;
    TraceItem traceItem;
    /**
     * False in guardian-care mode. Every row's isEnabled returns this flag, so all inputs become
     * read-only together.
     */
    boolean mEditable;

    /**
     * The MedicineAuthV2 travels through the arguments Bundle as the string from encodeToString
     * and is rebuilt in onCreate. The target fragment receives the changed event after a
     * successful save.
     */
    public static MedicineEditReactionFragment newInstance(int babyId, EventInformation eventInfo, MedicineAuthV2 medicineAuthV2, ZFragment target) {
        Bundle arg = new Bundle();
        arg.putInt(ARG_KEY_BABY_ID, babyId);
        arg.putParcelable(ARG_KEY_EVENT_INFO, eventInfo);
        arg.putString(ARG_KEY_MEDICINE_AUTH, medicineAuthV2.encodeToString());

        MedicineEditReactionFragment fragment = new MedicineEditReactionFragment();
        fragment.setArguments(arg);
        fragment.setTargetFragment(target, 0);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        mBabyId = arg.getInt(ARG_KEY_BABY_ID);
        mEventInfo = arg.getParcelable(ARG_KEY_EVENT_INFO);
        mMedicineAuthV2 = MedicineAuthV2.decodeByString(arg.getString(ARG_KEY_MEDICINE_AUTH));
        // Computed once per fragment instance. Rows read it when they are drawn, and
        // updateRelationships skips its button updates when it is false.
        mEditable = !BaseApplication.sharedApplication().isApplicationGuardianCare();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the returned root view gets no layout params from the
        // container.
        return inflater.inflate(R.layout.medicine_edit_reaction, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.event_medicine_reaction);
        // In guardian-care mode the right button only closes the screen. Otherwise it saves.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            super.setRightTextButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    popSelfFragment();
                }
            });
        } else {
            super.setRightTextButton(R.string.save, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onClickSave();
                }
            });
        }
        // The button starts disabled. Only updateRelationships, called after a row change, enables
        // it in edit mode.
        super.enableRightTextButton(false);

        ListView listViewView = (ListView) view.findViewById(R.id.list);
        // Lets the EditText in the trace row take focus inside the ListView, instead of the
        // ListView keeping focus for itself.
        listViewView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mZListView = new ZListView(listViewView, mItems, ItemViewTypeCount);

        initListItems();
    }

    /**
     * Every row object is created even when adverse is false, so the switch can add the detail
     * rows later without rebuilding them.
     */
    private void initListItems() {
        mItems.clear();
        mItems.add(new TipItem(R.string.event_medicine_reaction_tip));

        // Any missing level (no record or no reaction) counts as false for all four flags.
        boolean adverse = mMedicineAuthV2 != null && mMedicineAuthV2.reaction != null && mMedicineAuthV2.reaction.adverse;
        boolean tired = mMedicineAuthV2 != null && mMedicineAuthV2.reaction != null && mMedicineAuthV2.reaction.tired;
        boolean eruption = mMedicineAuthV2 != null && mMedicineAuthV2.reaction != null && mMedicineAuthV2.reaction.eruption;
        boolean allergy = mMedicineAuthV2 != null && mMedicineAuthV2.reaction != null && mMedicineAuthV2.reaction.allergy;

        adverseItem = new AdverseItem(R.string.event_medicine_reaction_adverse);
        adverseItem.setSwitchInitValue(adverse);

        tiredItem = new SubCheckedItem(R.string.event_medicine_reaction_tired);
        tiredItem.setChecked(tired);
        eruptionItem = new SubCheckedItem(R.string.event_medicine_reaction_eruption);
        eruptionItem.setChecked(eruption);
        allergyItem = new SubCheckedItem(R.string.event_medicine_reaction_allergy);
        allergyItem.setChecked(allergy);
        elseItem = new ElseItem(R.string.event_medicine_reaction_else);
        traceItem = new TraceItem();

        mItems.add(adverseItem);
        // The note, else-note and trace are read only here. That is safe because adverse being
        // true implies that mMedicineAuthV2 and its reaction are non-null.
        if (adverse) {
            mItems.add(tiredItem);
            mItems.add(eruptionItem);
            mItems.add(allergyItem);

            elseItem.setNote(mMedicineAuthV2.reaction.else_note);
            mItems.add(elseItem);

            traceItem.setTrace(mMedicineAuthV2.reaction.trace);
            traceItem.setNote(mMedicineAuthV2.reaction.note);
            mItems.add(traceItem);
        }
    }

    /**
     * Saving is allowed when adverse is off, or when at least one detail is given: a checked box
     * or a non-empty else note. For example, adverse on with no boxes checked and an empty else
     * note disables the button. The trace picker and trace note do not count toward this.
     */
    private void updateRelationships() {
        if (mEditable) {
            enableRightTextButton(!adverseItem.isChecked()
                    || tiredItem.isChecked()
                    || eruptionItem.isChecked()
                    || allergyItem.isChecked()
                    || !TextUtils.isEmpty(elseItem.getNote())
            );
        }
    }

    private void onClickSave() {
        // Returns without any message when not logged in. The button stays enabled, so the user
        // can try again.
        if (!Network.getInstance().isLoginOK()) {
            return;
        }

        // Disabled while the request is pending to block double submits. It is re-enabled only on
        // failure.
        enableRightTextButton(false);

        if (mMedicineAuthV2.reaction == null) {
            mMedicineAuthV2.reaction = new Reaction();
        }

        mMedicineAuthV2.reaction.adverse = adverseItem.isChecked();
        // The detail fields are copied only when adverse is on. With adverse off, the earlier
        // tired, eruption, allergy, else and trace values stay in the record unchanged.
        if (mMedicineAuthV2.reaction.adverse) {
            mMedicineAuthV2.reaction.tired   = tiredItem.isChecked();
            mMedicineAuthV2.reaction.eruption= eruptionItem.isChecked();
            mMedicineAuthV2.reaction.allergy = allergyItem.isChecked();
            // else
            mMedicineAuthV2.reaction.is_else   = !TextUtils.isEmpty(elseItem.getNote());
            mMedicineAuthV2.reaction.else_note = elseItem.getNote();
            // trace
            mMedicineAuthV2.reaction.trace = traceItem.mTrace;
            mMedicineAuthV2.reaction.note  = traceItem.mNote;
        }

        JSONObject event = mMedicineAuthV2.encodeToJSONObject();
        try {
            event.put("type", ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent());
            event.put("event_version", EventVersion.EV_MEDICINE_AUTH_V2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A clone is submitted so mEventInfo stays unchanged if the request fails. The clone is
        // marked Local and carries the new JSON.
        final EventInformation eventInformation = (EventInformation) mEventInfo.clone();
        eventInformation._event = event;
        eventInformation._state = EventInformation.EventState.Local;

        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "submit_progress", false);
        BabyEvent.sInstance.submitEditEvent(mBabyId, eventInformation, new Network.OnOpResult() {
            @Override
            public void onOpResult(long opid, String originReqID, JSONObject result, final int errorCode) {
                // The result is handled only once the fragment is resumed, so the dialog and
                // fragment calls below run while it is in the foreground.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "submit_progress");
                        if (errorCode == 0) {
                            mEventInfo = eventInformation;
                            // The record is re-parsed from the saved JSON, so the fields in memory
                            // match what was sent.
                            mMedicineAuthV2 = MedicineAuthV2.parseByJSONObject(mEventInfo._event);

                            Fragment target = getTargetFragment();
                            // The target is told about the change only if it implements the edit
                            // callback. Any other target is silently skipped.
                            if (target instanceof MedicineEditV2ToddlerFragment.IMedicineEditCallback) {
                                ((MedicineEditV2ToddlerFragment.IMedicineEditCallback) target).onEventInformationChanged(eventInformation);
                            }

                            ToastUtil.INSTANCE.show(R.string.saved);
                            popSelfFragment();
                        } else {
                            enableRightTextButton(true);

                            // Any error code not listed below shows the generic failure message.
                            int msgId = R.string.operation_failure;
                            switch (errorCode) {
                                case 999:
                                    break;

                                case 1075:
                                    msgId = R.string.event_modify_1075;
                                    break;

                                case 1110:
                                    msgId = R.string.event_medicine_canceled_status_alert;
                                    break;
                            }

                            // Error code 999 shows no toast at all. The button is still re-enabled
                            // above.
                            if (errorCode != 999) {
                                ToastUtil.INSTANCE.show(msgId);
                            }
                        }
                    }
                });
            }
        });
    }

    // TipItem
    class TipItem extends ZListView.ZListTextViewItem {

        /**
         * A plain text row. The two zero arguments are passed straight through to the base text
         * item.
         */
        public TipItem(final int textId) {
            super(textId, 0, 0);
        }

        @Override
        public View getView(final LayoutInflater inflater) {
            // Uses a separate tip layout, but fills the base class's ViewHolder so the base refill
            // code can find the title view.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.medicine_edit_reaction_tip_item, null);

            ViewHolder vh = new ViewHolder();
            vh.textView = (TextView) layout.findViewById(R.id.title);
            layout.setTag(vh);

            return layout;
        }

        /**
         * Does nothing on tap.
         */
        @Override
        public void onClick() {
        }
    }

    // AdverseItem
    class AdverseItem extends ZListView.ZListSwitchItem {

        public AdverseItem(final int textId) {
            super(textId);
        }

        @Override
        public View getView(final LayoutInflater inflater) {
            View view = super.getView(inflater);
            // Gives the switch row the grouped-table background so it stands apart from the detail
            // rows below it.
            view.setBackgroundColor(getResources().getColor(R.color.grouptable_bg));
            return view;
        }

        @Override
        public void refillView(final View view) {
            super.refillView(view);

            ViewHolder vh = (ViewHolder) view.getTag();
            vh.switchBtn.setTextOn(getString(R.string.switch_have));
            vh.switchBtn.setTextOff(getString(R.string.switch_none));
            // In read-only mode the switch is shown but cannot be toggled.
            vh.switchBtn.setEnabled(isEnabled());
        }

        @Override
        public boolean isEnabled() {
            return mEditable;
        }

        @Override
        public void onSwitchChange(final boolean ischecked) {
            // The fixed order of the detail rows as they are appended after the switch row.
            final ZListView.ZListItem items[] = new ZListView.ZListItem[] {
                    tiredItem,
                    eruptionItem,
                    allergyItem,
                    elseItem,
                    traceItem,
            };

            if (ischecked) {
                for (final ZListView.ZListItem item : items) {
                    // The contains check keeps a row from being added twice if the switch reports
                    // "on" again while the rows are already shown.
                    if (!mItems.contains(item)) {
                        mItems.add(item);
                    }
                }
            } else {
                for (final ZListView.ZListItem item : items) {
                    // Removing a row that is not in the list leaves the list unchanged, so turning
                    // the switch off twice is harmless.
                    mItems.remove(item);
                }
            }

            mZListView.notifyDataSetChanged();
            // Rechecks the save rule, since turning adverse off alone makes saving allowed.
            updateRelationships();
        }
    }

    // SubCheckedItem
    class SubCheckedItem extends ZListView.ZListCheckboxTextItem {

        public SubCheckedItem(final int textId) {
            super(textId);
        }

        @Override
        public void refillView(final View view) {
            super.refillView(view);

            ViewHolder vh = (ViewHolder) view.getTag();
            vh.checkbox.setEnabled(isEnabled());
            // Clicks are blocked as well as the enabled state, so a read-only checkbox cannot be
            // toggled.
            vh.checkbox.setClickable(isEnabled());
        }

        @Override
        public boolean isEnabled() {
            return mEditable;
        }

        @Override
        protected void onCheckedChanged() {
            // Each checkbox toggle may be the first detail given, so the save button is rechecked.
            updateRelationships();
        }
    }

    // ElseItem
    class ElseItem extends ZListView.ZListSingleLineDetailItem {
        /**
         * Holds the else note for this screen. It is null until set from the record or from the
         * dialog.
         */
        String mNote;

        public ElseItem(final int textId) {
            mTitleId = textId;
        }

        public void setNote(final String note) {
            mNote = note;
        }

        public String getNote() {
            return mNote;
        }

        @Override
        public void refillView(final View view) {
            super.refillView(view);

            ZListView.ZListSingleLineItem.ViewHolder vh = (ZListView.ZListSingleLineItem.ViewHolder) view.getTag();
            // The note is shown as the row's detail text. It is refreshed on every
            // notifyDataSetChanged.
            vh.detail.setText(mNote);
        }

        @Override
        public boolean isEnabled() {
            return mEditable;
        }

        @Override
        public void onClick() {
            // Taps do nothing in read-only mode, so no dialog opens.
            if (!isEnabled()) {
                return;
            }

            ZDialogFragment.ZTextDialogFragment.newInstance(R.string.app_name, 0, mNote, false,
                    new ZDialogFragment.OnTextDialogButtonClickListener() {
                        @Override
                        public void doPositiveClick(final String input) {
                            // Input is trimmed, so a note of only spaces becomes empty and does
                            // not count toward the save rule.
                            mNote = input.trim();
                            mZListView.notifyDataSetChanged();
                            updateRelationships();
                        }

                        @Override
                        public void doNegativeClick() {
                        }
                    }).show(requireFragmentManager(), "medicine_edit_reaction_else_note_dlg");
        }
    }

    // TraceItem
    class TraceItem extends ZListView.ZListItem {
        /**
         * Built when the row is created, using the fragment's getString. The fragment must
         * therefore be attached, as it is when initListItems runs from onViewCreated. mTrace is an
         * index into this array, and its last entry is the one that opens the trace menu.
         */
        final String typeArray[] = new String[] {
                getString(R.string.event_medicine_reaction_trace_watching),
                getString(R.string.event_medicine_reaction_trace_restored),
                getString(R.string.event_medicine_reaction_trace_else),
        };

        /**
         * Index of the selected trace status. It defaults to the first entry.
         */
        int mTrace = 0;
        String mNote = null;

        public TraceItem() {
        }

        /**
         * Clamps stored values into the valid index range 0 to 2. For example, -1 becomes 0 and 5
         * becomes 2.
         */
        public void setTrace(final int trace) {
            int index = trace;
            if (index < 0) {
                index = 0;
            }
            if (trace >= typeArray.length) {
                index = typeArray.length - 1;
            }

            mTrace = index;
        }

        public void setNote(final String note) {
            mNote = note;
        }

        @Override
        public View getView(final LayoutInflater inflater) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.medicine_edit_reaction_trace_item, null);

            ViewHolder vh = new ViewHolder();
            vh.traceStatusPicker = (NumberPicker) layout.findViewById(R.id.traceStatusPicker);
            vh.editText = (EditText) layout.findViewById(R.id.detail);
            vh.doubleTapTip = (TextView) layout.findViewById(R.id.doubleTapTip);

            // listeners
            vh.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    // The note is updated on every keystroke, so mNote always matches the field
                    // without a separate commit step.
                    setNote(s.toString());

                    updateRelationships();
                }

                @Override
                public void afterTextChanged(final Editable s) {
                }
            });

            // after touch up, keep requesting focus for up to one second
            vh.editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    // Stops the ListView from taking over the touch while the finger is down, so
                    // the user can move the cursor and select text.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction()&0xFF) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);

                        final long t0 = System.currentTimeMillis();
                        // Polls every 100 ms after release until the field has focus or more than
                        // one second has passed. The runnable schedules its next run before asking
                        // for focus, so roughly ten attempts happen at most.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final long t1 = System.currentTimeMillis();
                                final long duration = t1 - t0;
                                Log.d("BaseFragment", "post.run hasFocus = " + v.hasFocus() + ", duration = " + duration);
                                if (!v.hasFocus() && duration <= 1000) {
                                    v.postDelayed(this, 100);
                                    v.requestFocus();
                                }
                            }
                        }, 100);
                    }

                    return false;
                }
            });

            // Double taps on the field are handled by the shared text utility, which is given the
            // baby id.
            vh.editText.setOnClickListener(new TextUtility.DoubleClickListener(vh.editText, mBabyId));
            TextUtility.applyTextSizeSetting(vh.editText);
            layout.setTag(vh);

            return layout;
        }

        @Override
        public void refillView(final View view) {
            // Runs on every notifyDataSetChanged. All view state is therefore set from mTrace and
            // mNote here, not in getView.
            ViewHolder vh = (ViewHolder) view.getTag();

            // traceStatusPicker
            NumberPicker traceStatusPicker = vh.traceStatusPicker;
            EventBaseFragment.applyNumberPickerEditTextStyle(traceStatusPicker, typeArray[mTrace]);

            // Displayed values are set before the range, so the picker shows the three labels over
            // the values 0 to 2.
            traceStatusPicker.setDisplayedValues(typeArray);
            traceStatusPicker.setMaxValue     (typeArray.length - 1);
            traceStatusPicker.setMinValue     (0);

            // WORK AROUND: to prevent calling listener when setValue()
            traceStatusPicker.setOnValueChangedListener(null);
            traceStatusPicker.setValue(mTrace);
            traceStatusPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                    mTrace = newVal;

                    // Choosing the last status opens a menu of stock phrases that can be added to
                    // the note.
                    if (typeArray.length - 1 == newVal) {
                        showTraceMenu();
                    }

                    updateRelationships();
                }
            });

            traceStatusPicker.setEnabled(isEnabled());

            // editText
            if (!mEditable) {
                EventBaseFragment.applyEditTextReadOnlyExBeforeSetText(vh.editText);
            }
            // setText fires the TextWatcher and moves the cursor, so it is skipped when the text
            // already matches. If mNote is null the check never matches. Setting it then fires the
            // watcher with empty text, which turns mNote into an empty string.
            if (!vh.editText.getText().toString().equals(mNote)) {
                vh.editText.setText(mNote);
            }
            if (!mEditable) {
                EventBaseFragment.applyEditTextReadOnlyExAfterSetText(vh.editText);
            }

            // doubleTapTip
            vh.doubleTapTip.setVisibility(isDoubleTapTipVisible() ? View.VISIBLE : View.GONE);
        }

        /**
         * The double-tap tip appears only in read-only mode.
         */
        public boolean isDoubleTapTipVisible() {
            return !mEditable;
        }

        @Override
        public boolean isEnabled() {
            return mEditable;
        }

        @Override
        public void onClick() {
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_TraceItem;
        }

        // show dialog
        private void showTraceMenu() {
            // Each option appends its own text to the trace note rather than replacing it. The
            // which argument is not used.
            ZDialogFragment.BottomMenuDialog bottomMenuDialog = ZDialogFragment.BottomMenuDialog.newInstance();

            List<Integer> list = new ArrayList<>();
            list.add(R.string.event_medicine_reaction_trace_menu_0);
            list.add(R.string.event_medicine_reaction_trace_menu_1);
            list.add(R.string.event_medicine_reaction_trace_menu_2);

            for (final int textId : list) {
                final String text = getResources().getString(textId);
                bottomMenuDialog.addSheetItem(text, ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue, new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(final int which) {
                        // A null note is treated as empty, so picking a phrase with no note gives
                        // exactly that phrase. A note of "a" becomes "a" followed by the phrase.
                        mNote = (mNote == null ? "" : mNote) + text;
                        mZListView.notifyDataSetChanged();
                        updateRelationships();
                    }
                });
            }

            bottomMenuDialog.setCancelable(true);
            bottomMenuDialog.show(requireFragmentManager(), "medicine_edit_reaction_trace_menu");
        }

        // ViewHolder
        public final class ViewHolder {
            /**
             * Cached in getView and read back in refillView through the layout's tag.
             */
            NumberPicker traceStatusPicker;
            EditText editText;
            TextView doubleTapTip;
        }
    }
}
