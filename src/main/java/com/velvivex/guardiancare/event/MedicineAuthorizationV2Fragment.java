/*
 * Edits or views a medicine authorization event for one baby. On creation it sets the event time
 * for a new event, shows a toast listing the community's medicine times, and asks the server
 * whether this baby has medicine history. resetUI builds a UIAggregate whose units bind to the
 * layout, fill from the data, then set which controls are enabled. Callbacks from the medicine
 * edit screen, the history picker, the delete menu and the signature screen change
 * mMedicineAuthV2.explain or the signature, then refresh the list and recompute enabled states.
 * onClickSave submits the event as an add or an edit and, once the fragment is resumed, either
 * leaves the screen or shows an alert for the returned error code.
 */
package com.velvivex.guardiancare.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.SignatureFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback interfaces so that the medicine edit screen, the signature screen and
 * the medicine history picker can report back to this fragment, which then changes the shared
 * mMedicineAuthV2 data and refreshes the current aggregate.
 */
public class MedicineAuthorizationV2Fragment extends com.velvivex.itofoolibrary.event.MedicineAuthorizationV2Fragment implements
        com.velvivex.itofoolibrary.event.MedicineEditV2Fragment.IMedicineEditCallback, SignatureFragment.ISignatureCallback, MedicineHistoryFragment.OnMedicineImport{
    /**
     * Tag under which the submit progress dialog is shown, so that hideProgress in the result
     * handler can find and dismiss the same dialog.
     */
    private static final String TAG_SUBMIT_PROGRESS = "TAG_SUBMIT_PROGRESS";
    private static final String TAG_SUBMIT_FAIL = "TAG_SUBMIT_FAIL";
    /**
     * Created once per fragment instance and attached to every add submission from this screen, so
     * repeated saves of one new event all carry the same value.
     */
    private String uuid = UUID.randomUUID().toString();
    /**
     * Kept so that onStop can cancel the default-time tip if it is still showing.
     */
    Toast toast;

    /**
     * Stays false until the history query returns with error 0; if the user taps add before that
     * reply, the add-or-import menu is skipped.
     */
    boolean _historyExists = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null mEventInfo means a new event, so the date and time start at now: the device's
        // default calendar in the same timezone, otherwise a date and calendar computed in
        // mTimeZone.
        if (mEventInfo==null){
            if (isSameTimezone()){
                mEventDate = BabyEvent.getIntDate(new GregorianCalendar(), true);
                mEventTime = new GregorianCalendar();
            }else{
                mEventDate = BabyEvent.getTimezoneDate(new GregorianCalendar(),mTimeZone);
                mEventTime = new GregorianCalendar(mTimeZone);
            }
        }

        // The tip is for new events only, which covers both a null mEventInfo and one whose
        // _eventId is still 0.
        if (mEventInfo == null || mEventInfo._eventId == 0){
            BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
            // With no baby found, settings stays null and no toast is shown; an empty array also
            // shows nothing.
            JSONArray settings = baby == null ? null : CommunityPermission.getInstance().getMedicineAuthSettings(baby._communityId);
            if (settings != null && settings.length() > 0) {
                String list = "";
                // Joins the entries with "/": the separator is added only once list is non-empty,
                // so entries "A" and "B" give "A/B", with no leading slash.
                for (int i = 0; i < settings.length(); i++) {
                    list += TextUtils.isEmpty(list)?"":"/";
                    list += settings.optString(i);
                }
                String message = String.format(getString(R.string.medicine_event_setting_default_time_tips), list);
                toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        // Runs on every creation, for new and existing events; any nonzero error leaves
        // _historyExists false, so the add button then opens the editor directly.
        MedicineHistoryFragment.queryBabyMedicineHistory(mBabyId, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestID, String jsonData, int error) {
                if (error == 0) {
                    _historyExists = MedicineHistoryFragment.isBabyMedicineHistoryExists(jsonData);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment container attaches the returned view itself.
        View v = inflater.inflate(R.layout.medicine_authorization_v2,null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // resetUI must wait until the view exists, because initWidget looks up every unit's
        // widgets under getView().
        resetUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here keeps the tip from staying on screen after the user has left this
        // fragment.
        if (toast!=null){
            toast.cancel();
            toast = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void resetUI() {
        // mCurrentData may hold either aggregate type, so each one is checked and asked to drop
        // its list header and footer before a new aggregate is built.
        if (mCurrentData!=null) {
            // Header与Footer在initWidget里面添加,重建界面前需要先移除
            if (mCurrentData instanceof UIAggregate) {
                ((UIAggregate) mCurrentData).removeHeaderAndFooterBeforeResetUI();
            } else if (mCurrentData instanceof UIAggregateReadOnly) {
                ((UIAggregateReadOnly) mCurrentData).removeHeaderAndFooterBeforeResetUI();
            }
        }

        // resetUI always builds the editable aggregate. The order matters: initWidget binds the
        // views, flush fills them from the data, and updateRelationShip then sets clickable and
        // enabled states on widgets that are already bound.
        mCurrentData = new UIAggregate();
        mCurrentData.lock();
        mCurrentData.initWidget(getView());
        mCurrentData.flush();
        mCurrentData.updateRelationShip();
        mCurrentData.unlock();
    }

    @Override
    public void onMedicineReasonChanged(ArrayList<String> list) {
        // The base class handles the new reason list first; the reason-date adapter is then told
        // to redraw, and the enabled states are recomputed.
        super.onMedicineReasonChanged(list);
        if (mCurrentData instanceof UIAggregate) {
            // 刷新 reason-date 列表
            ((UIAggregate) mCurrentData).unitSelectReasonDateList.mAdapter.notifyDataSetChanged();
            mCurrentData.updateRelationShip();
        }
    }

    @Override
    public void onImportMedicineArray(ArrayList<MedicineV2> medicines) {
        // The cast expects mCurrentData to be the editable aggregate or null; a read-only
        // aggregate here would throw ClassCastException.
        UIAggregate agg = (UIAggregate) mCurrentData;
        // Imported medicines are appended after any already in the list; the list and the save
        // button are refreshed only when an aggregate exists.
        mMedicineAuthV2.explain.addAll(medicines);
        if (agg != null) {
            agg.unitMedicineList.notifyChanged();
            agg.updateRelationShip();
        }
    }

    @Override
    public void onMedicineSaved(int index, MedicineV2 medicine) {
        UIAggregate agg = (UIAggregate) mCurrentData;
        // An index inside the list replaces that entry, anything else appends: with 3 entries,
        // index 1 replaces the second, while index 3 (the value the add path passes) adds a
        // fourth.
        if (index >= 0 && index < mMedicineAuthV2.explain.size()){
            mMedicineAuthV2.explain.remove(index);
            mMedicineAuthV2.explain.add(index, medicine);
        }else{
            mMedicineAuthV2.explain.add(medicine);
        }
        if (agg != null) {
            agg.unitMedicineList.notifyChanged();
            agg.updateRelationShip();
        }
    }

    @Override
    public void onEventInformationChanged(EventInformation info) {
        updateEventInformation(info);
    }

    /**
     * Removes the first entry equal to the given medicine, and moves its deletedPhotos into
     * deletedMedicinePhoto on the authorization, creating that list the first time it is needed.
     */
    public void onMedicineDelete(MedicineV2 medicine){
        UIAggregate agg = (UIAggregate) mCurrentData;
        mMedicineAuthV2.explain.remove(medicine);
        if (medicine.deletedPhotos != null && !medicine.deletedPhotos.isEmpty()){
            if (mMedicineAuthV2.deletedMedicinePhoto == null)
                mMedicineAuthV2.deletedMedicinePhoto = new ArrayList<>();
            mMedicineAuthV2.deletedMedicinePhoto.addAll(medicine.deletedPhotos);
        }

        agg.unitMedicineList.notifyChanged();
        agg.updateRelationShip();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 4001 carries the signature result. Only RESULT_OK reaches onSigned, and with no
        // Intent it is called with a null signature and note; any other request code goes to the
        // base class.
        if (requestCode == 4001) {
            // 签名
            Uri signature = null;
            String note = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The signature Uri and the note are read from a Bundle stored under the
                    // "args" extra.
                    Bundle args = data.getBundleExtra("args");
                    signature = (Uri) args.getParcelable("signature");
                    note = args.getString("note");
                }
                onSigned(signature, note);
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSigned(Uri signature, String note) {
        // 签名确认
        UIAggregate agg = (UIAggregate)mCurrentData;
        // Passes the signature and note to the signature unit of the editable aggregate.
        agg.unitSignatureView.onSigned(signature,note);
    }

    @Override
    public void onClickSave() {
        // A missing baby id, no event info or a nonpositive event id means the event is new and is
        // submitted as an add; otherwise it is submitted as an edit. In either path, nothing is
        // sent while login is not OK or getEventInformation returns null.
        if (mBabyId == 0 || mEventInfo == null || mEventInfo._eventId <= 0){
            // 新建
            if (Network.getInstance().isLoginOK()) {
                // The event is built by getEventInformation from the base class; a null result
                // cancels the save with no dialog or message.
                final EventInformation info = getEventInformation();
                if (info != null) {
                    info._uuid = uuid;
                    ZDialogFragment.ZProgressDialogFragment.showProgress(
                            getFragmentManager(), TAG_SUBMIT_PROGRESS,
                            false);
                    BabyEvent.sInstance.submitAddEvent(mBabyId,info, new Network.OnOpResult() {
                        @Override
                        public void onOpResult(long requestId, String opName, JSONObject opResult, final int error) {
                            // The result is handled through runOnResume, so hiding the progress
                            // dialog, popping the fragment and showing alerts are run through
                            // BaseFragment's deferred path rather than directly inside the network
                            // callback.
                            runOnResume(new BaseFragment.DoItOnResume() {
                                @Override
                                public void doIt() {
                                    ZDialogFragment.ZProgressDialogFragment.hideProgress(
                                            getFragmentManager(),TAG_SUBMIT_PROGRESS);
                                    // Success tells the parent about the saved info, then leaves
                                    // this screen.
                                    if (error == 0) {
                                        onEventModifyed(mBabyId, info);
                                        popSelfFragment();
                                    } else if (error == 1070) {
                                        // 服务器返回家长不允许编辑
                                        updateEventInformation(info);
                                        // After the local data is updated from info, the whole UI
                                        // is rebuilt so that the edit rules reflect it; the parent
                                        // is then told about mEventInfo, not the submitted info.
                                        resetUI();
                                        showAlert(R.string.event_medicine_authorization_guardian_edit_fail);
                                        // 通知上级已更新
                                        onEventModifyed(mBabyId,mEventInfo);
                                    } else if (error == 1089) {
                                        // On the add path, error 1089 also ends as success:
                                        // onEventSuccess runs and the screen is closed without an
                                        // alert.
                                        onEventSuccess();
                                        popSelfFragment();
                                    } else if (error == 1079) {
                                        // The remaining codes each map to their own alert string;
                                        // -6 gives the system-busy text, and any other nonzero
                                        // code gives the generic send failure text.
                                        showAlert(R.string.event_text_length_outrange);
                                    } else if (error == 1076) {
                                        showAlert(R.string.event_modify_1076);
                                    } else if (error == 1075) {
                                        showAlert(R.string.event_modify_1075);
                                    } else if (error == -6){
                                        showAlert(R.string.send_failure_system_busy);
                                    } else {
                                        showAlert(R.string.event_send_fail_tips);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        } else{
            if (Network.getInstance().isLoginOK()) {
                // Same flow as the add path, but without the uuid and without the 1089 case, so
                // 1089 here falls into the generic failure alert.
                final EventInformation info = getEventInformation();
                if (info != null) {
                    ZDialogFragment.ZProgressDialogFragment.showProgress(
                            getFragmentManager(), TAG_SUBMIT_PROGRESS,
                            false);
                    BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {
                        @Override
                        public void onOpResult(long requestId, String opName, JSONObject opResult, final int error) {
                            runOnResume(new BaseFragment.DoItOnResume() {
                                @Override
                                public void doIt() {
                                    ZDialogFragment.ZProgressDialogFragment.hideProgress(
                                            getFragmentManager(),TAG_SUBMIT_PROGRESS);
                                    if (error == 0) {
                                        onEventModifyed(mBabyId, info);
                                        popSelfFragment();
                                    } else if (error == 1070) {
                                        // 服务器返回家长不允许编辑
                                        updateEventInformation(info);
                                        resetUI();
                                        showAlert(R.string.event_medicine_authorization_guardian_edit_fail);
                                        // 通知上级已更新
                                        onEventModifyed(mBabyId,mEventInfo);
                                    } else if (error == 1079) {
                                        showAlert(R.string.event_text_length_outrange);
                                    } else if (error == 1076) {
                                        showAlert(R.string.event_modify_1076);
                                    } else if (error == 1075) {
                                        showAlert(R.string.event_modify_1075);
                                    } else if (error == -6){
                                        showAlert(R.string.send_failure_system_busy);
                                    } else {
                                        showAlert(R.string.event_send_fail_tips);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Every failure alert is shown under the same tag.
     */
    private void showAlert(int messageId){
        ZDialogFragment.ZAlertViewFragment.newInstance(messageId)
                .show(getFragmentManager(), TAG_SUBMIT_FAIL);
    }

    /**
     * Editable aggregate holding seven units; initWidget and flush call them in the same order,
     * and updateRelationShip sets what may still be changed.
     */
    public class UIAggregate extends UIEditableAggregate {
        Unit_SelectReasonDateList unitSelectReasonDateList = new Unit_SelectReasonDateList();
        Unit_MedicineList unitMedicineList = new Unit_MedicineList();
        Unit_CheckBox unitSignCheck = new Unit_CheckBox();
        InnerSignatureView unitSignatureView = new InnerSignatureView();
        Unit_GuardianReplyLayer unitReplyLayer = new Unit_GuardianReplyLayer();
        Unit_Canceled unitCanceled = new Unit_Canceled();
        Unit_Reaction unitReaction = new Unit_Reaction();

        public UIAggregate() {
        }

        @Override
        public void initWidget(View root) {
            unitSelectReasonDateList.initWidget(root,R.id.selectReasonDateList);
            unitMedicineList.initWidget(root, R.id.medicineList);
            unitSignCheck.initWidget(root, R.id.signAuthorization);
            unitSignatureView.initWidget(root);
            unitReplyLayer.initWidget(root);
            unitCanceled.initWidget(root);
            unitReaction.initWidget(root);
        }

        @Override
        public void flush() {
            unitSelectReasonDateList.flush();
            unitMedicineList.flush();
            unitSignCheck.flush();
            unitSignatureView.flush();
            unitReplyLayer.flush();
            unitCanceled.flush();
            unitReaction.flush();
        }

        @Override
        public void updateRelationShip() {
            // Editing is open only while the event is editable and no confirmer has replied. Save
            // is then enabled only with at least one medicine, a nonzero isDelegated and a
            // signature photo: two medicines and isDelegated 1 but no signature leave it disabled.
            if (mEventEditable && mMedicineAuthV2.confirmer==null) {
                unitSignatureView.signBackgroundLayout.setClickable(true);
                enableRightTextButton(!mMedicineAuthV2.explain.isEmpty()
                        && mMedicineAuthV2.isDelegated != 0 && mMedicineAuthV2.hasSignaturePhoto());
                // The header add button turns off at 10 medicines: 9 entries keep it enabled, 10
                // disable it.
                unitMedicineList.mHeaderBtnAdd.setEnabled(mMedicineAuthV2.explain.size() < 10);
            } else{
                // Read-only case: adding, the sign checkbox, the signature tip and save are all
                // made inert. The header add button is hidden only once a confirmer exists, so it
                // stays visible but unclickable on an uneditable, unconfirmed event.
                unitMedicineList.mBtnAdd.setClickable(false);
                unitMedicineList.mHeaderBtnAdd.setClickable(false);
                if (mMedicineAuthV2.confirmer != null){
                    unitMedicineList.mHeaderBtnAdd.setVisibility(View.INVISIBLE);
                }
                unitSignCheck.checkBox.setClickable(false);
                unitSignatureView.signTip.setClickable(false);
                enableRightTextButton(false);
            }

            // The reply layer is refreshed in both branches, so the confirmer's signature appears
            // whenever one is present.
            unitReplyLayer.updateReplyLayerUI();
        }

        @Override
        public void writeTo(EventInformation info) {
            // A clone is stored, so later changes to mEventTime on this screen do not alter the
            // submitted info.
            info._time = (GregorianCalendar) mEventTime.clone();
            // 新建时记录家长关系
            if (mEventInfo == null || mEventInfo._eventId == 0){
                // The guardian relation is recorded only for a new event and only when the baby is
                // found; an edit keeps the relation already stored.
                BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
                if(baby!=null){
                    mMedicineAuthV2.guardianRelation = baby.getRelation();
                }
            }
            JSONObject obj = mMedicineAuthV2.encodeToJSONObject();
            // The type and event version are added after encoding; a JSONException is only
            // printed, and info._event is still set to the object.
            try {
                obj.put("type", mEventType.getEvent());
                obj.put("event_version", EventVersion.EV_MEDICINE_AUTH_V2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            info._event = obj;
        }

        public void removeHeaderAndFooterBeforeResetUI() {
            unitMedicineList.removeHeaderAndFooterBeforeResetUI();
        }

        // 服药列表
        public class Unit_MedicineList extends UIEditableAggregate.Unit_MedicineList implements AdapterView.OnItemLongClickListener{

            /**
             * The list unit adds long-click deletion to the base list and opens the edit screen
             * with a mode that depends on the event's state.
             */
            public Unit_MedicineList() {
            }

            @Override
            public void initWidget(View root, int id) {
                super.initWidget(root, id);
                listView.setOnItemLongClickListener(this);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count header rows, so the header count is subtracted: with one
                // header, position 3 opens medicine index 2.
                int headerCount = listView.getHeaderViewsCount();
                // Header被点到
                if (position < headerCount) return;
                int index = position - headerCount;
                MedicineV2 medicine = mMedicineAuthV2.explain.get(index);
                // The mode passed to the edit screen is 2 once a confirmer exists, 0 while the
                // event is editable, and 1 otherwise.
                MedicineEditV2Fragment f = MedicineEditV2Fragment.newInstance(mBabyId, mEventInfo, mMedicineAuthV2,
                        index, mEventTime, mTimeZone, medicine.encodeToString(),
                        mMedicineAuthV2.confirmer!=null?2:mEventEditable?0:1, MedicineAuthorizationV2Fragment.this);
                pushZFragment(f);
            }

            /**
             * Only an empty list can offer the history menu, and only after the history query has
             * reported that records exist.
             */
            @Override
            public void onClickHeaderButtonAdd() {
                // 如果服药得列表为空,就要查询是否有服药的历史记录,如果有历史记录,就弹出菜单
                if (mMedicineAuthV2.explain.isEmpty()){
                    if (_historyExists){
                        onClickHeaderButtonAddMenu();
                    }else{
                        // 新增
                        onClickHeaderButtonAddEx();
                    }
                }else{
                    // 新增
                    onClickHeaderButtonAddEx();
                }
            }

            public void onClickHeaderButtonAddMenu() {
                ZDialogFragment.MenuDialogFragment.newInstance(0, R.array.menu_event_medicine_new_item,
                        new ZDialogFragment.OnMenuClickListener() {
                            @Override
                            public void onClickItem(DialogInterface dialog, int which) {
                                // Item 0 opens a blank editor and item 1 opens the history picker,
                                // whose selection returns through onImportMedicineArray; any other
                                // index does nothing.
                                switch (which) {
                                    case 0:
                                        // 新建服药
                                        onClickHeaderButtonAddEx();
                                        break;
                                    case 1:
                                        // 导入既往服药记录
                                        chooseMedicineHistory();
                                        break;
                                }
                            }
                        }).show(requireFragmentManager(), "menu_medicine_add");
            }

            public void onClickHeaderButtonAddEx() {
                // Passing the current size as the index makes onMedicineSaved append the new
                // medicine instead of replacing one.
                int index = mMedicineAuthV2.explain.size();
                pushZFragment(MedicineEditV2Fragment.newInstance(mBabyId, mEventInfo,
                        mMedicineAuthV2, index, mEventTime, mTimeZone, new MedicineV2().encodeToString(),
                        0, MedicineAuthorizationV2Fragment.this));
            }

            public void chooseMedicineHistory() {
                // 选择服药记录
                pushZFragment(MedicineHistoryFragment.newInstance(mBabyId, MedicineAuthorizationV2Fragment.this));
            }

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false for header rows and for locked events leaves the long press
                // unconsumed, and no delete menu is shown.
                int headerCount = listView.getHeaderViewsCount();
                // Header被点到
                if (position < headerCount) return false;
                int index = position - headerCount;
                if (!mEventEditable || mMedicineAuthV2.confirmer!=null){
                    return false;
                }
                showDeleteMenu(mMedicineAuthV2.explain.get(index));
                return true;
            }

            private void showDeleteMenu(final MedicineV2 medicine){
                // Whichever menu item is chosen, the handler ignores which and deletes the
                // medicine captured when the menu was opened.
                ZDialogFragment.MenuDialogFragment.newInstance("", R.array.menu_delete,
                        new ZDialogFragment.OnMenuClickListener() {
                            @Override
                            public void onClickItem(DialogInterface dialog, int which) {
                                // 删除
                                onMedicineDelete(medicine);
                            }
                        }).show(getFragmentManager(),"delete_medicine");
            }
        }

        // 签名
        class InnerSignatureView extends EditableSignatureView{

            /**
             * Recomputes the enabled states whenever the signature changes, so the save button
             * follows the presence of a signature photo.
             */
            @Override
            public void onSignChanged() {
                UIAggregate.this.updateRelationShip();
            }
        }

        class Unit_GuardianReplyLayer extends Unit_ReplyLayer{
            public LinearLayout replySignLayer;
            public WebImageView signPhoto;

            /**
             * Reply layer for the confirmer: it binds the confirmer tip through the base unit,
             * plus a layer and image view for the confirmer's signature.
             */
            public void initWidget(View root){
                super.initWidget(root, R.id.confirmerTip);
                replySignLayer = root.findViewById(R.id.replySignLayer);
                signPhoto = replySignLayer.findViewById(R.id.signPhoto);
                signPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebImageView photo = signPhoto;
                        // The viewer opens only after the thumbnail has finished loading and while
                        // no other image viewer is showing.
                        if (photo.isLoadingCompleted()
                                && !ChatMessageImageViewer.isShowing()) {
                            Drawable drawable = photo.getDrawable();
                            drawable = drawable.mutate();
                            SinglePhotoModel signModel = mMedicineAuthV2.confirmerSignModel;
                            // With an empty target photo path the tap does nothing.
                            if(!TextUtils.isEmpty(signModel.targetPhoto)) {
                                String largeUrl = BabyUtility.formatPhotoUrl(signModel.targetPhoto);
                                File cacheFile = photo.getCacheFile(largeUrl);
                                // If the large image is already cached with nonzero length, it is
                                // loaded synchronously and put into the view, so the viewer opens
                                // the larger image; otherwise it opens the drawable already shown.
                                if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                                    Bitmap mLoadedImage = photo.getImageLoader().loadImageSync(largeUrl);
                                    photo.setImageBitmap(mLoadedImage);
                                    drawable = photo.getDrawable();
                                    drawable = drawable.mutate();
                                }
                                FrameLayout container = getActionBarBaseActivity().getFrameLayout();
                                // The photo's position is mapped into the activity's frame layout,
                                // and the resulting rectangle is handed to the viewer as the
                                // image's on-screen bounds.
                                float[] point = {0, 0};
                                ChatMessageImageViewer.descendantLocationToLocal(photo, container, point);
                                RectF rect = new RectF(point[0], point[1],
                                        point[0] + photo.getWidth(), point[1] + photo.getHeight());
                                ChatMessageImageViewer.showImageViewer(container, drawable, rect);
                            }
                        }
                    }
                });
            }

            public void updateReplyLayerUI() {
                // The layer is shown only when a confirmer exists and its signature photo path is
                // non-empty; every other case hides it with GONE.
                if (mMedicineAuthV2.confirmer!=null) {
                    SinglePhotoModel signModel = mMedicineAuthV2.confirmerSignModel;
                    if (!TextUtils.isEmpty(signModel.targetPhoto)){
                        // 设置签名
                        BabyUtility.displayPhotoImage(signModel.targetPhoto, signPhoto);
                        replySignLayer.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                replySignLayer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Read-only counterpart with matching units: a check tip in place of the checkbox, a read-only
     * signature view and the plain reply layer.
     */
    public class UIAggregateReadOnly extends UIReadOnlyAggregate {
        Unit_SelectReasonDateList unitSelectReasonDateList = new Unit_SelectReasonDateList();
        Unit_MedicineList unitMedicineList = new Unit_MedicineList();
        Unit_CheckTip unitCheckTip = new Unit_CheckTip();
        ReadOnlySignatureView unitSignatureView = new ReadOnlySignatureView();
        Unit_ReplyLayer unitToddlerReadTip = new Unit_ReplyLayer();
        Unit_Canceled unitCanceled = new Unit_Canceled();
        Unit_Reaction unitReaction = new Unit_Reaction();

        public UIAggregateReadOnly() {
        }

        @Override
        public void initWidget(View root) {
            unitSelectReasonDateList.initWidget(root,R.id.selectReasonDateList);
            unitMedicineList.initWidget(root, R.id.medicineList);
            unitCheckTip.initWidget(root, R.id.signAuthorization);
            unitSignatureView.initWidget(root);
            unitToddlerReadTip.initWidget(root, R.id.confirmerTip);
            unitCanceled.initWidget(root);
            unitReaction.initWidget(root);
        }

        @Override
        public void flush() {
            unitSelectReasonDateList.flush();
            unitMedicineList.flush();
            unitCheckTip.flush();
            unitSignatureView.flush();
            unitToddlerReadTip.flush();
            unitCanceled.flush();
            unitReaction.flush();
        }

        @Override
        public void updateRelationShip() {
            // Only the right bar button is restored; nothing is enabled or disabled here.
            restoreBarRight();
        }

        @Override
        public void writeTo(EventInformation info) {
            // Unlike the editable writeTo, this adds no event version and never records a guardian
            // relation.
            info._time = (GregorianCalendar) mEventTime.clone();
            JSONObject obj = mMedicineAuthV2.encodeToJSONObject();
            try {
                obj.put("type", mEventType.getEvent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            info._event = obj;
        }

        public void removeHeaderAndFooterBeforeResetUI() {
            unitMedicineList.removeHeaderAndFooterBeforeResetUI();
        }
    }
}
