/*
 * Lets a guardian edit a medicine authorization and submit the edit. resetUI builds a UIAggregate
 * of view units over the inherited mMedicineAuth model. Tapping a list row pushes
 * MedicineEditFragment, which calls back into onMedicineSaved; a long press opens a delete menu
 * that ends in onMedicineDelete. A signature result arrives through onActivityResult or onSigned.
 * Each change refreshes the list and then calls updateRelationShip, which decides whether the save
 * button is enabled. onClickSave sends the edited event through BabyEvent and handles the server's
 * error codes on resume.
 */
package com.velvivex.guardiancare.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.eventparse.Medicine;
import com.velvivex.itofoo.eventparse.MedicineAuth;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.MedicineEditFragment;
import com.velvivex.itofoolibrary.event.SignatureFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineAuthorizationFragment extends com.velvivex.itofoolibrary.event.MedicineAuthorizationFragment implements MedicineEditFragment.IMedicineEditCallback, SignatureFragment.ISignatureCallback {

    /**
     * Tag of the progress dialog that onClickSave shows; the submit callback hides it by the same
     * tag.
     */
    private static final String TAG_SUBMIT_PROGRESS = "TAG_SUBMIT_PROGRESS";
    /**
     * Tag of the alert dialog shown by showAlert.
     */
    private static final String TAG_SUBMIT_FAIL = "TAG_SUBMIT_FAIL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout must contain the ids that UIAggregate.initWidget looks up, such as
        // selectTimeList, medicineList, signAuthorization and confirmerTip.
        return inflater.inflate(R.layout.medicine_authorization, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // resetUI reads getView(), so it can only run once the view exists.
        resetUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Always rebuilds with the editable UIAggregate, even after a failed save has reloaded the
     * data.
     */
    @Override
    protected void resetUI() {
        // The old aggregate's list headers and footers are removed first, so the new aggregate's
        // initWidget starts from the same view without them.
        if (mCurrentData != null) {
            if (mCurrentData instanceof UIAggregate) {
                ((UIAggregate) mCurrentData).removeHeaderAndFooterBeforeResetUI();
            } else if (mCurrentData instanceof UIAggregateReadOnly) {
                ((UIAggregateReadOnly) mCurrentData).removeHeaderAndFooterBeforeResetUI();
            }
        }
        mCurrentData = new UIAggregate();
        // lock and unlock wrap the widget binding, the flush of model values into the views and
        // the first enable-state pass.
        mCurrentData.lock();
        mCurrentData.initWidget(getView());
        mCurrentData.flush();
        mCurrentData.updateRelationShip();
        mCurrentData.unlock();
    }

    /**
     * Callback from MedicineEditFragment. An existing medicine is replaced in place by id. A new
     * one (id -1) gets an id and is appended. If no entry matches the id, the list is left
     * unchanged.
     */
    @Override
    public void onMedicineSaved(Medicine medicine) {
        // The cast relies on resetUI having installed a UIAggregate.
        UIAggregate uiAggregate = (UIAggregate) mCurrentData;

        if (medicine.id != -1){
            int index = -1;
            for (int i = 0; i < mMedicineAuth.explain.size(); i++) {
                if (mMedicineAuth.explain.get(i).id == medicine.id){
                    index = i;
                    break;
                }
            }
            if (index != -1){
                // Removing and then adding at the same index keeps the medicine's position in the
                // list.
                mMedicineAuth.explain.remove(index);
                mMedicineAuth.explain.add(index, medicine);
            }
        } else {
            // The new id is the last entry's id plus one, not the largest id. For ids [0, 1, 4]
            // the new medicine gets 5; an empty list gives 0.
            medicine.id = mMedicineAuth.explain.isEmpty() ? 0 : mMedicineAuth.explain.get(mMedicineAuth.explain.size() - 1).id + 1;
            mMedicineAuth.explain.add(medicine);
        }

        // The list adapter is refreshed first, so updateRelationShip sees the new explain size
        // when it gates the save button.
        uiAggregate.unitMedicineList.notifyChanged();
        uiAggregate.updateRelationShip();
    }

    /**
     * Called from the long-press delete menu. The removal uses Medicine's equality against the
     * object that was shown in the list.
     */
    public void onMedicineDelete(Medicine medicine) {
        UIAggregate uiAggregate = (UIAggregate) mCurrentData;
        mMedicineAuth.explain.remove(medicine);

        // deletedPhoto takes precedence over photo. Whichever is non-empty is queued in
        // deletedMedicinePhoto, and that list is created lazily on the first deletion with a
        // photo.
        String toDelete = null;
        if (!TextUtils.isEmpty(medicine.deletedPhoto)) {
            toDelete = medicine.deletedPhoto;
        } else if (!TextUtils.isEmpty(medicine.photo)){
            toDelete = medicine.photo;
        }
        if (!TextUtils.isEmpty(toDelete)){
            if (mMedicineAuth.deletedMedicinePhoto == null) {
                mMedicineAuth.deletedMedicinePhoto = new ArrayList<>();
            }
            mMedicineAuth.deletedMedicinePhoto.add(toDelete);
        }
        uiAggregate.unitMedicineList.notifyChanged();
        uiAggregate.updateRelationShip();
    }


    /**
     * Requests with code 4001 carry a signature result. The image Uri and note are read from the
     * "args" bundle extra and handed to onSigned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4001) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageURI = null;
                String note = null;
                if (data != null) {
                    Bundle bundle = data.getBundleExtra("args");
                    imageURI = (Uri) bundle.getParcelable("signature");
                    note = bundle.getString("note");
                }
                // With null data, onSigned still runs, passing a null Uri and a null note.
                onSigned(imageURI, note);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 签名
     */
    @Override
    public void onSigned(Uri signatureUri, String note) {
        UIAggregate uiAggregate = (UIAggregate) mCurrentData;
        // The signature unit applies the result to the shared signatureModel.
        uiAggregate.unitSignatureView.onSigned(signatureUri, note);
    }

    @Override
    public void onClickSave() {
        // With no baby id, or an event that has no server id yet, saving falls back to the base
        // class behaviour.
        if (mBabyId == 0
                || mEventInfo == null
                || mEventInfo._eventId <= 0){
            super.onClickSave();
            return;
        }

        // Without a good login the save silently does nothing.
        if (!Network.getInstance().isLoginOK()){
            return;
        }

        // A null EventInformation aborts the save before any dialog is shown.
        EventInformation info = getEventInformation();
        if (info == null) {
            return;
        }

        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
        BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {
            @Override
            public void onOpResult(long op, String sn, JSONObject data, int error) {
                // The result is applied only once the fragment is resumed, so the dialogs and
                // fragment pops do not run while it is paused.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
                        // Error 0 reports the modification and closes this screen.
                        if (error == 0) {
                            onEventModifyed(mBabyId, info);
                            popSelfFragment();
                        } else if (error == 1070){
                            // For 1070, the returned info replaces the local event. The model is
                            // then reparsed from its JSON and the UI rebuilt before the alert is
                            // shown, so the screen shows the server's version.
                            mEventInfo = info;
                            mMedicineAuth = MedicineAuth.parseByJSONObject(mEventInfo._event);
                            resetUI();
                            showAlert(R.string.event_medicine_authorization_guardian_edit_fail);
                            onEventModifyed(mBabyId, mEventInfo);
                        } else {
                            // Other codes map to specific messages; any code not listed here shows
                            // the generic savefailed text.
                            int resId = R.string.savefailed;
                            if (error == -6) {
                                resId = R.string.send_failure_system_busy;
                            } else if (error == 1079) {
                                resId = R.string.event_text_length_outrange;
                            } else if (error == 1075){
                                resId = R.string.event_modify_1075;
                            } else if (error == 1076){
                                resId = R.string.event_modify_1076;
                            }
                            showAlert(resId);
                        }
                    }
                });
            }
        });
    }

    /**
     * Each alert is shown under the same TAG_SUBMIT_FAIL tag.
     */
    private void showAlert(int resId) {
        ZDialogFragment.ZAlertViewFragment.newInstance(resId).show(getFragmentManager(), TAG_SUBMIT_FAIL);
    }

    /**
     * Editable view model. It binds five units to the layout, pushes mMedicineAuth into them in
     * flush, and reads them back in writeTo.
     */
    public class UIAggregate extends UIEditableAggregate{

        Unit_StartEndTimeList unitStartEndTimeList = new Unit_StartEndTimeList();
        Unit_MedicineList unitMedicineList = new Unit_MedicineList();
        Unit_CheckBox unitSignCheck = new Unit_CheckBox();
        InnerSignatureView unitSignatureView = new InnerSignatureView();
        Unit_ReplyLayer unitToddlerReadTip = new Unit_ReplyLayer();

        public UIAggregate() {
            super();
        }

        @Override
        public void initWidget(View aView) {
            unitStartEndTimeList.initWidget(aView, R.id.selectTimeList);
            unitMedicineList.initWidget(aView, R.id.medicineList);
            unitSignCheck.initWidget(aView, R.id.signAuthorization);
            unitSignatureView.initWidget(aView);
            unitToddlerReadTip.initWidget(aView, R.id.confirmerTip);
        }

        @Override
        public void flush() {
            unitStartEndTimeList.flush();
            unitMedicineList.flush();
            unitSignCheck.flush();
            unitSignatureView.flush();
            unitToddlerReadTip.flush();
        }

        @Override
        public void updateRelationShip(){
            // When editing is off, or a confirmer is already set, the add buttons, checkbox and
            // signature area stop responding and save is disabled. The header add button is also
            // hidden only when there is a confirmer.
            if (!mEventEditable || mMedicineAuth.confirmer != null) {
                unitMedicineList.mBtnAdd.setClickable(false);
                unitMedicineList.mHeaderBtnAdd.setClickable(false);
                if (mMedicineAuth.confirmer != null) {
                    unitMedicineList.mHeaderBtnAdd.setVisibility(View.INVISIBLE);
                }
                unitSignCheck.checkBox.setClickable(false);
                unitSignatureView.signBackgroundLayout.setClickable(false);
                unitSignatureView.signTip.setClickable(false);

                enableRightTextButton(false);
                return;
            }
            unitSignatureView.signBackgroundLayout.setClickable(true);
            // Save is enabled only when all four hold: time1 is not after time2, at least one
            // medicine exists, isDelegated is non-zero, and a signature photo exists. For example,
            // start 9:00 and end 8:00 keeps save disabled.
            enableRightTextButton(!mMedicineAuth.time1.after(mMedicineAuth.time2)
                    && !mMedicineAuth.explain.isEmpty() && mMedicineAuth.isDelegated != 0 && mMedicineAuth.hasSignaturePhoto());
        }

        @Override
        public void writeTo(EventInformation info) {
            // The clone keeps info._time independent of later edits to time1.
            info._time = (GregorianCalendar) mMedicineAuth.time1.clone();
            JSONObject event = mMedicineAuth.encodeToJSONObject();
            try {
                // If putting "type" throws, the trace is printed and the event is stored without
                // the type key.
                event.put("type", mEventType.getEvent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            info._event = event;
        }

        public void removeHeaderAndFooterBeforeResetUI(){
            unitMedicineList.removeHeaderAndFooterBeforeResetUI();
        }

        /**
         * Opens the time picker only while the event is editable and not yet confirmed.
         */
        class Unit_StartEndTimeList extends UIEditableAggregate.Unit_StartEndTimeList {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mEventEditable && mMedicineAuth.confirmer == null) {
                    super.onItemClick(parent, view, position, id);
                }
            }
        }

        /**
         * Adds long-press deletion to the medicine list. Row positions include list headers, so
         * the header count is subtracted to index explain.
         */
        public class Unit_MedicineList extends UIEditableAggregate.Unit_MedicineList implements AdapterView.OnItemLongClickListener{

            @Override
            public void initWidget(View aView, int id) {
                super.initWidget(aView, id);
                listView.setOnItemLongClickListener(this);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, with one header, position 3 maps to explain index 2; a tap on the
                // header itself is ignored.
                int offset = listView.getHeaderViewsCount();
                if (position < offset){
                    return;
                }

                Medicine medicine = mMedicineAuth.explain.get(position - offset);
                // edit mode: 2 = confirmed, 0 = editable, 1 = read only
                pushZFragment(MedicineEditFragment.newInstance(medicine.encodeToString(), mMedicineAuth.confirmer != null ? 2 : mEventEditable ? 0 : 1, MedicineAuthorizationFragment.this));
            }

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int offset = listView.getHeaderViewsCount();
                if (position < offset){
                    // Returning false for headers and locked events lets the long press fall
                    // through as unhandled.
                    return false;
                }

                int index  = position - offset;
                if (mEventEditable && mMedicineAuth.confirmer == null){
                    Medicine medicine = mMedicineAuth.explain.get(index);
                    showDeleteMenu(medicine);
                    return true;
                }
                return false;
            }

            /**
             * The chosen menu item index is not inspected, so picking any entry of menu_delete
             * deletes the medicine.
             */
            private void showDeleteMenu(final Medicine medicine){
                ZDialogFragment.MenuDialogFragment.newInstance("", R.array.menu_delete, new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        MedicineAuthorizationFragment.this.onMedicineDelete(medicine);
                    }
                }).show(MedicineAuthorizationFragment.this.getFragmentManager(), "delete_medicine");

            }
        }

        /**
         * Signature unit that works on the same signatureModel object as mMedicineAuth, so a
         * signature change is visible to updateRelationShip's hasSignaturePhoto check.
         */
        class InnerSignatureView extends EventModelBaseTemplate.Unit_SignatureViewClickable {

            public InnerSignatureView(){
                super();
                signatureModel = mMedicineAuth.signatureModel;
            }

            @Override
            public void onSignChanged() {
                UIAggregate.this.updateRelationShip();
            }

        }

    }

    /**
     * Read-only variant of UIAggregate. It shows a check tip instead of the checkbox and a
     * signature view without the clickable behaviour. Its updateRelationShip only restores the
     * right bar button.
     */
    public class UIAggregateReadOnly extends UIReadOnlyAggregate {

        Unit_StartEndTimeList unitStartEndTimeList = new Unit_StartEndTimeList();
        Unit_MedicineList unitMedicineList = new Unit_MedicineList();
        Unit_CheckTip unitCheckTip = new Unit_CheckTip();
        InnerSignatureView unitSignatureView = new InnerSignatureView();
        Unit_ReplyLayer unitToddlerReadTip = new Unit_ReplyLayer();

        public UIAggregateReadOnly() {
            super();
        }

        @Override
        public void initWidget(View aView) {
            unitStartEndTimeList.initWidget(aView, R.id.selectTimeList);
            unitMedicineList.initWidget(aView, R.id.medicineList);
            unitCheckTip.initWidget(aView, R.id.signAuthorization);
            unitSignatureView.initWidget(aView);
            unitToddlerReadTip.initWidget(aView, R.id.confirmerTip);
        }

        @Override
        public void flush() {
            unitStartEndTimeList.flush();
            unitMedicineList.flush();
            unitCheckTip.flush();
            unitSignatureView.flush();
            unitToddlerReadTip.flush();
        }

        @Override
        public void updateRelationShip(){
            restoreBarRight();
        }


        @Override
        public void writeTo(EventInformation info) {
            // Builds the same event JSON as UIAggregate.writeTo.
            info._time = (GregorianCalendar) mMedicineAuth.time1.clone();
            JSONObject event = mMedicineAuth.encodeToJSONObject();
            try {
                event.put("type", mEventType.getEvent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            info._event = event;
        }

        class InnerSignatureView extends EventModelBaseTemplate.Unit_SignatureView {

            public InnerSignatureView(){
                super();
                signatureModel = mMedicineAuth.signatureModel;
            }

        }

        public void removeHeaderAndFooterBeforeResetUI(){
            unitMedicineList.removeHeaderAndFooterBeforeResetUI();
        }

    }
}
