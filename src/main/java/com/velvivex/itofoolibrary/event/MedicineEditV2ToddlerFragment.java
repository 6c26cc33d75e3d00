package com.velvivex.itofoolibrary.event;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.eventparse.Confirmer;
import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.MedicineViewPhotoActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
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

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineEditV2ToddlerFragment extends BasePhotoCropFragment implements SignatureFragment.ISignatureCallback, BaseFragment.Callback
{
    protected static final String ARG_KEY_BABYID = "babyid";
    protected static final String ARG_KEY_BABY_NAME = "babyname";
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    protected static final String ARG_KEY_EVENTINFORMATION = "eventinformation";
    protected static final String ARG_KEY_EVENT_TIME = "eventTime";
    protected static final String ARG_KEY_MEDICINE_ARRAY_IDX = "array_idx";
    protected static final String ARG_KEY_MEDICINE_ARRAY_INS = "array_ins";
    protected static final String ARG_KEY_MEDICINE_AUTH_V2 = "medicine_auth_v2";
    protected static final String ARG_KEY_MEDICINE_TIME_INDEX = "medicine_index";
    protected static final String ARG_KEY_MEDICINE_TIME_TIME = "medicine_time";
    protected static final String ARG_KEY_SIGN_INDEX = "sign_index";
    protected static final String ARG_KEY_TIMEZONE = "timezone";
    MTAdapter mAdapter;
    protected int mBabyId;
    protected BabyInformation mBabyInfo;
    protected String mBabyName;
    CropParams mCropParams;
    protected EventInformation mEventInfo;
    protected GregorianCalendar mEventTime;
    ListView mListView;
    protected int mMTIndex;
    protected GregorianCalendar mMTTime;
    protected MedicineAuthV2 mMedicineAuthV2;
    TextView mTVBabyName;
    TextView mTVMTCount;
    TextView mTVMTIndex;
    TextView mTVMTTime;
    protected TimeZone mTimeZone;
    protected final ArrayList<Pair<Integer, Integer>> mMTArray = new ArrayList<>();

    /**
     * Each row is one (medicine index, instruction index) pair from mMTArray, resolved against
     * mMedicineAuthV2.explain.
     */
    class MTAdapter extends BaseAdapter {
        public MTAdapter() {
        }

        public int getCount() {
            return MedicineEditV2ToddlerFragment.this.mMTArray.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View convertView2;
            ViewHolder holder;
            if (convertView == null) {
                convertView2 = MedicineEditV2ToddlerFragment.this.getActivity().getLayoutInflater().inflate(R.layout.medicine_edit_v2_toddler_list_item, null);
                holder = new ViewHolder();
                holder.tv_storage = (TextView) convertView2.findViewById(R.id.tv_storage);
                holder.tv_feedadvice = (TextView) convertView2.findViewById(R.id.tv_feedadvice);
                holder.medicine_name = (EditText) convertView2.findViewById(R.id.medicine_name);
                holder.medicine_realtime = (TextView) convertView2.findViewById(R.id.medicine_realtime);
                holder.checkUnitTimesQuantity = (EditText) convertView2.findViewById(R.id.checkUnitTimesQuantity);
                holder.checkUnitTimesQuantityLabel = (TextView) convertView2.findViewById(R.id.checkUnitTimesQuantityLabel);
                holder.checkboxNoFeed = (CheckBox) convertView2.findViewById(R.id.checkbox_nofeed);
                holder.listSignLayer = convertView2.findViewById(R.id.listSignLayer);
                holder.signBackgroundLayout = (LinearLayout) holder.listSignLayer.findViewById(R.id.signBackgroundLayout);
                holder.signTip = (TextView) holder.listSignLayer.findViewById(R.id.signTip);
                holder.signLine = holder.listSignLayer.findViewById(R.id.signLine);
                holder.signLayout = (LinearLayout) holder.listSignLayer.findViewById(R.id.signLayout);
                holder.signPhoto = (WebImageView) holder.listSignLayer.findViewById(R.id.signPhoto);
                holder.signNote = (ImageButton) convertView2.findViewById(R.id.signnote);
                holder.photoAndDetailLayer = (LinearLayout) convertView2.findViewById(R.id.photoAndDetailLayer);
                holder.photo = (WebImageView) convertView2.findViewById(R.id.photo);
                holder.imagebutton_addphoto = (ImageButton) convertView2.findViewById(R.id.imagebutton_addphoto);
                holder.detail = (EditText) convertView2.findViewById(R.id.detail);
                holder.doubleTapTip = (TextView) convertView2.findViewById(R.id.doubleTapTip);
                holder.signTip.setTextColor(MedicineEditV2ToddlerFragment.this.getResources().getColor(R.color.btn_text_blue));
                holder.signLine.setBackgroundColor(MedicineEditV2ToddlerFragment.this.getResources().getColor(R.color.btn_text_blue));
                EventBaseFragment.applyEditTextReadOnly(holder.medicine_name, MedicineEditV2ToddlerFragment.this.mBabyId);
                EventBaseFragment.applyEditTextReadOnly(holder.checkUnitTimesQuantity, MedicineEditV2ToddlerFragment.this.mBabyId);
                EventBaseFragment.applyEditTextReadOnly(holder.detail, MedicineEditV2ToddlerFragment.this.mBabyId);
                TextUtility.applyTextSizeSetting(holder.medicine_name);
                TextUtility.applyTextSizeSetting(holder.checkUnitTimesQuantity);
                TextUtility.applyTextSizeSetting(holder.detail);
                holder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag != null && (tag instanceof Integer)) {
                            MTAdapter.this.onClickPhoto((Integer) tag);
                        }
                    }
                });
                holder.signNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag != null && (tag instanceof MedicineV2.Instruction)) {
                            MedicineV2.Instruction instruction = (MedicineV2.Instruction) tag;
                            ZDialogFragment.ZAlertFragment.newInstance(MedicineEditV2ToddlerFragment.this.getString(R.string.event_medicine_edit_note_tip), instruction.note).show(MedicineEditV2ToddlerFragment.this.getFragmentManager(), "alert_note");
                        }
                    }
                });
                holder.signBackgroundLayout.setClickable(true);
                final WebImageView photoView = holder.signPhoto;
                holder.signBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An expired community authorization is checked first, outside the
                        // guardian app only. Then come the canceled and unconfirmed states, and
                        // only after that is the row looked up.
                        if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                            AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(MedicineEditV2ToddlerFragment.this.getActivity());
                        } else if (MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.canceled != null) {
                            ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_medicine_canceled_status_alert).show(MedicineEditV2ToddlerFragment.this.getFragmentManager(), "canceled_status_alert");
                        } else if (MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.confirmer == null) {
                            MedicineEditV2ToddlerFragment.this.showUnConfirmAlert(R.string.event_medicine_sign_tips);
                        } else {
                            Object tag = v.getTag();
                            if (tag != null && (tag instanceof Integer)) {
                                MTAdapter.this.onClickSignBackgroundLayout(photoView, ((Integer) tag).intValue());
                            }
                        }
                    }
                });
                // Captured at creation, so a recycled row updates its own time label. The
                // instruction is taken from the view tag at click time.
                final TextView tv_realtime = holder.medicine_realtime;
                holder.medicine_realtime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.canceled != null) {
                            ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_medicine_canceled_status_alert).show(MedicineEditV2ToddlerFragment.this.getFragmentManager(), "canceled_status_alert");
                        } else if (MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.confirmer == null) {
                            MedicineEditV2ToddlerFragment.this.showUnConfirmAlert(R.string.event_medicine_sign_tips);
                        } else {
                            Object tag = v.getTag();
                            if (tag instanceof MedicineV2.Instruction) {
                                MedicineV2.Instruction instruction = (MedicineV2.Instruction) tag;
                                if (MedicineEditV2ToddlerFragment.this.isSameTimezone()) {
                                    showChooseTimeDialog(tv_realtime, instruction.realtime);
                                } else {
                                    showChooseTimeDialog(tv_realtime, instruction.realtime);
                                }
                            }
                        }
                    }
                });
                convertView2.setTag(holder);
            } else {
                convertView2 = convertView;
                holder = (ViewHolder) convertView2.getTag();
            }
            // The tag is set on every bind, because convertView recycling reuses holders across
            // positions.
            holder.photo.setTag(Integer.valueOf(position));
            // View.GONE (8) is the default for the photo-and-detail area; it is made visible only
            // when there is a photo or detail text.
            int gone = 8;
            Pair<Integer, Integer> mtTag = MedicineEditV2ToddlerFragment.this.mMTArray.get(position);
            // Any bad index pair, null medicine, or null instruction renders a blank, unsigned row
            // with tags cleared, so its click handlers do nothing.
            if (mtTag.first.intValue() < 0 || mtTag.first.intValue() >= MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.explain.size()) {
                holder.medicine_name.setText(null);
                holder.checkUnitTimesQuantity.setText(null);
                holder.checkUnitTimesQuantityLabel.setText(null);
                holder.photo.setImageResource(0);
                holder.imagebutton_addphoto.setEnabled(false);
                holder.imagebutton_addphoto.setVisibility(View.VISIBLE);
                holder.detail.setText(null);
                holder.photoAndDetailLayer.setVisibility(View.GONE);
                holder.signTip.setVisibility(View.VISIBLE);
                holder.signLine.setVisibility(View.VISIBLE);
                holder.signLayout.setVisibility(View.INVISIBLE);
                holder.signNote.setVisibility(View.GONE);
                holder.signBackgroundLayout.setTag(null);
                holder.signNote.setTag(null);
                holder.checkboxNoFeed.setOnCheckedChangeListener(null);
                holder.checkboxNoFeed.setChecked(false);
                holder.checkboxNoFeed.setTag(null);
                holder.checkboxNoFeed.setVisibility(View.VISIBLE);
            } else {
                MedicineV2 medicine = MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.explain.get(mtTag.first.intValue());
                if (medicine == null || medicine.instruction == null || mtTag.second.intValue() < 0 || mtTag.second.intValue() >= medicine.instruction.size()) {
                    holder.medicine_name.setText(null);
                    holder.checkUnitTimesQuantity.setText(null);
                    holder.checkUnitTimesQuantityLabel.setText(null);
                    holder.photo.setImageResource(0);
                    holder.imagebutton_addphoto.setEnabled(false);
                    holder.imagebutton_addphoto.setVisibility(View.VISIBLE);
                    holder.detail.setText(null);
                    holder.photoAndDetailLayer.setVisibility(View.GONE);
                    holder.signTip.setVisibility(View.VISIBLE);
                    holder.signLine.setVisibility(View.VISIBLE);
                    holder.signLayout.setVisibility(View.INVISIBLE);
                    holder.signNote.setVisibility(View.GONE);
                    holder.signBackgroundLayout.setTag(null);
                    holder.signNote.setTag(null);
                    holder.checkboxNoFeed.setOnCheckedChangeListener(null);
                    holder.checkboxNoFeed.setChecked(false);
                    holder.checkboxNoFeed.setTag(null);
                    holder.checkboxNoFeed.setVisibility(View.VISIBLE);
                } else {
                    MedicineV2.Instruction instruction = medicine.instruction.get(mtTag.second.intValue());
                    if (instruction == null) {
                        holder.medicine_name.setText(null);
                        holder.checkUnitTimesQuantity.setText(null);
                        holder.checkUnitTimesQuantityLabel.setText(null);
                        holder.photo.setImageResource(0);
                        holder.imagebutton_addphoto.setEnabled(false);
                        holder.imagebutton_addphoto.setVisibility(View.VISIBLE);
                        holder.detail.setText(null);
                        holder.photoAndDetailLayer.setVisibility(View.GONE);
                        holder.signTip.setVisibility(View.VISIBLE);
                        holder.signLine.setVisibility(View.VISIBLE);
                        holder.signLayout.setVisibility(View.INVISIBLE);
                        holder.signNote.setVisibility(View.GONE);
                        holder.signBackgroundLayout.setTag(null);
                        holder.signNote.setTag(null);
                        holder.checkboxNoFeed.setOnCheckedChangeListener(null);
                        holder.checkboxNoFeed.setChecked(false);
                        holder.checkboxNoFeed.setTag(null);
                        holder.checkboxNoFeed.setVisibility(View.VISIBLE);
                    } else {
                        holder.medicine_name.setText(medicine.name);
                        // A missing actual time defaults to a copy of the planned time. The copy
                        // keeps later picker edits from changing the planned time, and the default
                        // stays in the model.
                        if (instruction.realtime == null) {
                            instruction.realtime = (GregorianCalendar) instruction.time.clone();
                        }
                        if (MedicineEditV2ToddlerFragment.this.isSameTimezone()) {
                            holder.medicine_realtime.setText(TimezoneUtility.formatHourMinuteString(instruction.realtime));
                        } else {
                            holder.medicine_realtime.setText(TimezoneUtility.formatHourMinuteString(instruction.realtime));
                        }
                        holder.medicine_realtime.setTag(instruction);
                        setMedicineML(holder.checkUnitTimesQuantity, medicine.ml);
                        updateUnitLabel(holder, medicine.unit, medicine.storage, medicine.feedadvice);
                        boolean hasPhoto = updatePhotoView(holder, medicine);
                        boolean hasDetail = updateDetail(holder, medicine);
                        LinearLayout linearLayout = holder.photoAndDetailLayer;
                        if (hasPhoto || hasDetail) {
                            gone = View.VISIBLE;
                        }
                        linearLayout.setVisibility(gone);
                        updateSign(holder, position, medicine, instruction);
                        // The listener is removed before setChecked, so rebinding a recycled row
                        // does not fire onCheckNoFeedChanged for the old position.
                        holder.checkboxNoFeed.setOnCheckedChangeListener(null);
                        holder.checkboxNoFeed.setChecked(instruction.nofeed);
                        updateNoFeed(holder, instruction);
                        holder.checkboxNoFeed.setEnabled(isCheckNoFeedEnabled(position));
                        holder.checkboxNoFeed.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Only ACTION_UP (1) is checked. Returning true consumes the tap
                                // so the box does not toggle; returning false lets the normal
                                // toggle and change listener run.
                                if (event.getAction() != 1) {
                                    return false;
                                }
                                if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                                    AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(MedicineEditV2ToddlerFragment.this.getActivity());
                                    return true;
                                } else if (MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.canceled != null) {
                                    ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_medicine_canceled_status_alert).show(MedicineEditV2ToddlerFragment.this.getFragmentManager(), "canceled_status_alert");
                                    return true;
                                } else if (MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.confirmer != null) {
                                    return false;
                                } else {
                                    MedicineEditV2ToddlerFragment.this.showUnConfirmAlert(R.string.event_medicine_sign_tips);
                                    return true;
                                }
                            }
                        });
                        holder.checkboxNoFeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Object tag = buttonView.getTag();
                                if (tag instanceof Integer) {
                                    MTAdapter.this.onCheckNoFeedChanged(((Integer) tag).intValue(), isChecked);
                                }
                            }
                        });
                        // The position tag is set after the listener, so the change listener can
                        // always find a tag for the row it is bound to.
                        holder.checkboxNoFeed.setTag(Integer.valueOf(position));
                        boolean isAuth = Network.getInstance().getTrial() == 0 && AppRouter.get().service(ToddlerCareService.class).isUnitManager();
                        KeeperPermission permission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
                        boolean isPermission = permission != null && permission.isMedicineNoFeedEnable();
                        // Hidden for users who are neither a non-trial unit manager nor granted
                        // the no-feed permission. It stays visible whenever the instruction is
                        // already no-feed, so that state is always shown.
                        if (!isAuth && !isPermission && !instruction.nofeed) {
                            holder.checkboxNoFeed.setVisibility(View.INVISIBLE);
                        } else {
                            holder.checkboxNoFeed.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            return convertView2;
        }

        private void setMedicineML(EditText checkUnitTimesQuantity, double ml) {
            if (ml == 0.0d) {
                checkUnitTimesQuantity.setText("");
                return;
            }
            // Two decimals, with whole values trimmed. For example, 2.5 gives "2.50" and 3.0 gives
            // "3". Zero shows an empty field.
            String mml = String.format("%.2f", ml);
            if (mml.endsWith(".00")) {
                mml = mml.replace(".00", "");
            }
            checkUnitTimesQuantity.setText(mml);
        }

        private int getMedicineUnitSpinnerPos(String unit) {
            return MedicineUnitRes.sInstance.getPosByMedicineUnit(unit);
        }

        private int getUnitResIdByPos(int pos) {
            return MedicineUnitRes.sInstance.getUnitResIdByPos(pos);
        }

        private boolean getUnitQuantityVisibleByPos(int pos) {
            return MedicineUnitRes.sInstance.getUnitQuantityVisibleByPos(pos);
        }

        /**
         * Storage 0 maps to one label; every other value maps to the normal label.
         */
        private int getMedicineStorageString(int storage) {
            if (storage == 0) {
                return R.string.event_medicine_edit_storage_code;
            }
            return R.string.event_medicine_edit_storage_normal;
        }

        private int getMedicineFeedadviceString(int feedadvice) {
            switch (feedadvice) {
                case 0:
                    return R.string.event_medicine_edit_feedadvice_emptystomach;
                case 1:
                    return R.string.event_medicine_edit_feedadvice_beforemeals;
                case 2:
                    return R.string.event_medicine_edit_feedadvice_aftermeals;
                case 3:
                    return R.string.event_medicine_edit_feedadvice_duringfever;
                default:
                    return 0;
            }
        }

        private void updateUnitLabel(ViewHolder holder, String unit, int storage, int feedadvice) {
            String label;
            int unitPos = getMedicineUnitSpinnerPos(unit);
            int unitResId = getUnitResIdByPos(unitPos);
            boolean visible = getUnitQuantityVisibleByPos(unitPos);
            holder.checkUnitTimesQuantity.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!visible) {
                label = MedicineEditV2ToddlerFragment.this.getString(unitResId);
            } else {
                label = String.format(MedicineEditV2ToddlerFragment.this.getString(R.string.event_medicine_edit_unit_times_quantity), MedicineEditV2ToddlerFragment.this.getString(unitResId));
            }
            holder.checkUnitTimesQuantityLabel.setText(label);
            holder.tv_storage.setText(getMedicineStorageString(storage));
            int fa = getMedicineFeedadviceString(feedadvice);
            // An unknown advice code leaves the previous text in place, and on a recycled row that
            // can be another row's label.
            if (fa != 0) {
                holder.tv_feedadvice.setText(fa);
            }
        }

        /**
         * Photo priority is: server photos, then local files, then the single medicinePhoto URL.
         * Only the first one is shown. The add button appears only as a disabled placeholder when
         * there is none.
         */
        private boolean updatePhotoView(ViewHolder holder, MedicineV2 medicine) {
            boolean isVisible = true;
            if (medicine.mPhotos == null || medicine.mPhotos.isEmpty()) {
                if (medicine.localPhotos == null || medicine.localPhotos.isEmpty()) {
                    if (TextUtils.isEmpty(medicine.medicinePhoto)) {
                        isVisible = false;
                    } else {
                        BabyUtility.displayPhotoImage(medicine.medicinePhoto, holder.photo);
                    }
                } else {
                    BabyUtility.displayPhotoFile(medicine.localPhotos.get(0), holder.photo);
                }
            } else {
                BabyUtility.displayPhotoImage(medicine.mPhotos.get(0), holder.photo);
            }
            if (isVisible) {
                holder.imagebutton_addphoto.setVisibility(View.GONE);
            } else {
                holder.imagebutton_addphoto.setImageResource(R.drawable.addphoto_disable);
                holder.imagebutton_addphoto.setVisibility(View.VISIBLE);
            }
            return isVisible;
        }

        private boolean updateDetail(ViewHolder holder, MedicineV2 medicine) {
            holder.detail.setText(medicine.content);
            return !TextUtils.isEmpty(medicine.content);
        }

        private void onClickPhoto(int position) {
            Pair<Integer, Integer> mtTag = MedicineEditV2ToddlerFragment.this.mMTArray.get(position);
            if (mtTag.first.intValue() >= 0 && mtTag.first.intValue() < MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.explain.size()) {
                MedicineV2 medicine = MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.explain.get(mtTag.first.intValue());
                if (medicine != null && medicine.instruction != null && mtTag.second.intValue() >= 0 && mtTag.second.intValue() < medicine.instruction.size() && ((MedicineV2.Instruction) medicine.instruction.get(mtTag.second.intValue())) != null && hasPhoto(medicine)) {
                    startPreviewPhotos(medicine);
                }
            }
        }

        /**
         * Must follow the same sources as updatePhotoView, so a tap opens the preview only when a
         * photo is shown.
         */
        private boolean hasPhoto(MedicineV2 medicine) {
            if (medicine.mPhotos != null && !medicine.mPhotos.isEmpty()) {
                return true;
            }
            if (medicine.localPhotos != null && !medicine.localPhotos.isEmpty()) {
                return true;
            }
            if (TextUtils.isEmpty(medicine.medicinePhoto)) {
                return false;
            }
            return true;
        }

        private void startPreviewPhotos(MedicineV2 medicine) {
            Intent intent = new Intent();
            intent.setClass(MedicineEditV2ToddlerFragment.this.getActivity(), MedicineViewPhotoActivity.class);
            intent.putExtra("args", MedicineViewPhotoFragment.createArguments(medicine, 2));
            MedicineEditV2ToddlerFragment.this.startActivityForResult(intent, 1003);
        }

        /**
         * Tags the sign area with the row position, which is how getCurrentInstruction later finds
         * this row.
         */
        private void updateSign(ViewHolder holder, int position, MedicineV2 medicine, MedicineV2.Instruction instruction) {
            if (!instruction.teacherSign.hasPhoto()) {
                holder.signTip.setVisibility(View.VISIBLE);
                holder.signLine.setVisibility(View.VISIBLE);
                holder.signLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.signTip.setVisibility(View.INVISIBLE);
                holder.signLine.setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(instruction.teacherSign.targetPhoto)) {
                    BabyUtility.displayPhotoImage(instruction.teacherSign.targetPhoto, holder.signPhoto);
                } else if (!TextUtils.isEmpty(instruction.teacherSign.targetLocalFile)) {
                    BabyUtility.displayPhotoFile(instruction.teacherSign.targetLocalFile, holder.signPhoto);
                }
                holder.signLayout.setVisibility(View.VISIBLE);
            }
            holder.signBackgroundLayout.setTag(Integer.valueOf(position));
            holder.signNote.setVisibility(TextUtils.isEmpty(instruction.note) ? View.GONE : View.VISIBLE);
            holder.signNote.setTag(instruction);
        }

        private void onClickSignBackgroundLayout(WebImageView photoView, int position) {
            Pair<Integer, Integer> mtTag = MedicineEditV2ToddlerFragment.this.mMTArray.get(position);
            if (mtTag.first.intValue() >= 0 && mtTag.first.intValue() < MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.explain.size()) {
                MedicineV2 medicine = MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.explain.get(mtTag.first.intValue());
                if (medicine != null && medicine.instruction != null && mtTag.second.intValue() >= 0 && mtTag.second.intValue() < medicine.instruction.size()) {
                    MedicineV2.Instruction instruction = medicine.instruction.get(mtTag.second.intValue());
                    if (instruction != null) {
                        onClickSign(photoView, position, medicine, instruction);
                    }
                }
            }
        }

        /**
         * A row can be signed or re-signed only when it is unsigned or was signed by the current
         * user. Otherwise, tapping it only opens a viewer on the existing signature image.
         */
        private void onClickSign(WebImageView photoView, int position, MedicineV2 medicine, final MedicineV2.Instruction instruction) {
            if (instruction.signer == null || instruction.signer.id == Network.getInstance().getUserId()) {
                // The row position is kept in the arguments, because the signature result comes
                // back through onActivityResult after the activity round trip, where no other row
                // context exists.
                MedicineEditV2ToddlerFragment.this.getArguments().putInt("sign_index", position);
                Uri targetUri = null;
                // Order of reuse: a remote signature opens the editor on its cached file; a local
                // file reopens that file with its note; otherwise the user's stored signature is
                // applied at once; and only with none of these does a blank editor open.
                if (TextUtils.isEmpty(instruction.teacherSign.targetPhoto)) {
                    if (!TextUtils.isEmpty(instruction.teacherSign.targetLocalFile)) {
                        SignatureActivity.startForResultWithUri(MedicineEditV2ToddlerFragment.this, Uri.parse(instruction.teacherSign.targetLocalFile), instruction.note, true, true);
                        return;
                    }
                    String userPhoto = MedicineEditV2ToddlerFragment.this.getCurrentUserSignatureURL();
                    if (TextUtils.isEmpty(userPhoto)) {
                        SignatureActivity.startForResultWithUri(MedicineEditV2ToddlerFragment.this, null, null, true, true);
                    } else {
                        quickSigned(position, medicine, instruction, userPhoto);
                    }
                } else {
                    // The remote signature is passed only if the image cache already has it on
                    // disk. If not, the editor opens with a null uri but still gets the note.
                    File file = ImageUtility.getPhotoCacheImageLoader(BaseApplication.sharedApplication()).getDiskCache().get(BabyUtility.formatPhotoUrl(instruction.teacherSign.targetPhoto));
                    if (file != null && file.exists()) {
                        targetUri = FileProviderUtility.fixUri(MedicineEditV2ToddlerFragment.this.getActivity(), file, null);
                    }
                    SignatureActivity.startForResultWithUri(MedicineEditV2ToddlerFragment.this, targetUri, instruction.note, true, true);
                }
            } else if (photoView.isLoadingCompleted() && !ChatMessageImageViewer.isShowing()) {
                Drawable drawable = photoView.getDrawable().mutate();
                String url = BabyUtility.formatPhotoUrl(instruction.teacherSign.targetPhoto);
                File cacheFile = photoView.getCacheFile(url);
                // When the full cached file exists, it is loaded synchronously to replace the
                // thumbnail, so the viewer shows the stored image.
                if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                    photoView.setImageBitmap(photoView.getImageLoader().loadImageSync(url));
                    drawable = photoView.getDrawable().mutate();
                }
                FrameLayout contentView = MedicineEditV2ToddlerFragment.this.getActionBarBaseActivity().getFrameLayout();
                float[] pt = {0.0f, 0.0f};
                // Converts the photo's origin into content-view coordinates, so the viewer can
                // animate out from the photo's on-screen rectangle.
                ChatMessageImageViewer.descendantLocationToLocal(photoView, contentView, pt);
                float x = pt[0];
                float y = pt[1];
                float width = photoView.getWidth();
                float height = photoView.getHeight();
                ChatMessageImageViewer.showImageViewer(contentView, drawable, new RectF(x, y, x + width, y + height));
            }
        }

        /**
         * The stored position is checked against the current count, because the list may have
         * changed while the signature screen was open. The update applies only if that row is
         * still visible.
         */
        public void onSigned(Uri uri, String note) {
            int position;
            if (MedicineEditV2ToddlerFragment.this.mListView != null && (position = MedicineEditV2ToddlerFragment.this.getArguments().getInt("sign_index")) >= 0 && position < MedicineEditV2ToddlerFragment.this.mAdapter.getCount()) {
                ViewHolder holder = getCurrentInstruction(position);
                if (holder != null) {
                    Pair<Integer, Integer> mtTag = MedicineEditV2ToddlerFragment.this.mMTArray.get(position);
                    if (mtTag.first.intValue() >= 0 && mtTag.first.intValue() < MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.explain.size()) {
                        MedicineV2 medicine = MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.explain.get(mtTag.first.intValue());
                        if (medicine != null && medicine.instruction != null && mtTag.second.intValue() >= 0 && mtTag.second.intValue() < medicine.instruction.size()) {
                            MedicineV2.Instruction instruction = medicine.instruction.get(mtTag.second.intValue());
                            if (instruction != null) {
                                onSignedToInstruction(uri, note, holder, medicine, instruction);
                            }
                        }
                    }
                }
            }
        }

        /**
         * A previous remote signature is moved to targetDeletedPhoto instead of being dropped, so
         * the submitted data can record its replacement. A null uri clears the local file and
         * leaves the row unsigned in the UI, but the signer is still set to the current user.
         */
        private void onSignedToInstruction(Uri uri, String note, ViewHolder holder, MedicineV2 medicine, MedicineV2.Instruction instruction) {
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
            // The nickname is preferred; the user name is used when the nickname is empty.
            String nickName = Network.getInstance().getNickName();
            if (TextUtils.isEmpty(nickName)) {
                nickName = Network.getInstance().getUserName();
            }
            instruction.signer = new Confirmer();
            instruction.signer.id = Network.getInstance().getUserId();
            instruction.signer.name = nickName;
            instruction.note = note;
            holder.signNote.setVisibility(TextUtils.isEmpty(instruction.note) ? View.GONE : View.VISIBLE);
            // Passing false means the save button turns on only if a confirmed authorization has a
            // changed signature photo, or if it was already on.
            MedicineEditV2ToddlerFragment.this.updateRelationship(false, medicine);
        }

        /**
         * Quick signing copies the user's stored signature URL and always enables saving. Nothing
         * changes if the row is not on screen.
         */
        private void quickSigned(int position, MedicineV2 medicine, MedicineV2.Instruction instruction, String photoURL) {
            ViewHolder holder = getCurrentInstruction(position);
            if (holder != null) {
                instruction.teacherSign.targetPhoto = photoURL;
                holder.signTip.setVisibility(View.INVISIBLE);
                holder.signLine.setVisibility(View.INVISIBLE);
                BabyUtility.displayPhotoImage(instruction.teacherSign.targetPhoto, holder.signPhoto);
                holder.signLayout.setVisibility(View.VISIBLE);
                String nickName = Network.getInstance().getNickName();
                if (TextUtils.isEmpty(nickName)) {
                    nickName = Network.getInstance().getUserName();
                }
                instruction.signer = new Confirmer();
                instruction.signer.id = Network.getInstance().getUserId();
                instruction.signer.name = nickName;
                MedicineEditV2ToddlerFragment.this.updateRelationship(true, medicine);
            }
        }

        /**
         * Finds the on-screen row whose sign area is tagged with this position. Rows outside the
         * visible window return null, so callers then skip the model update too.
         */
        private ViewHolder getCurrentInstruction(int position) {
            for (int index = 0; index < MedicineEditV2ToddlerFragment.this.mListView.getChildCount(); index++) {
                View view = MedicineEditV2ToddlerFragment.this.mListView.getChildAt(index);
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag != null && (tag instanceof ViewHolder)) {
                        ViewHolder holder = (ViewHolder) tag;
                        Object signTag = holder.signBackgroundLayout.getTag();
                        if (signTag != null && (signTag instanceof Integer) && ((Integer) signTag).intValue() == position) {
                            return holder;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Changes the instruction's realtime calendar in place, so the model already holds the new
         * time when saved. Fields 11 and 12 are HOUR_OF_DAY and MINUTE; the date and zone are
         * kept.
         */
        private void showChooseTimeDialog(final TextView tv_realtime, final GregorianCalendar time) {
            ZDialogFragment.TimePickerFragment.newInstance(time, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    time.set(11, hourOfDay);
                    time.set(12, minute);
                    tv_realtime.setText(TimezoneUtility.formatHourMinuteString(time));
                    // The guardian app never enables saving from a time change.
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                        MedicineEditV2ToddlerFragment.this.enableRightTextButton(true);
                    }
                }
            }).show(MedicineEditV2ToddlerFragment.this.getFragmentManager(), "timePicker");
        }

        /**
         * The no-feed box is usable only outside the guardian app, and only when the saved
         * instruction is neither marked no-feed nor signed. Once either is saved, it cannot be
         * undone here.
         */
        private boolean isCheckNoFeedEnabled(int position) {
            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                return false;
            }
            MedicineV2.Instruction instruction = getEventInstruction(position);
            if (instruction == null) {
                return false;
            }
            if (instruction.nofeed) {
                return false;
            }
            if (instruction.signer == null) {
                return true;
            }
            return false;
        }

        /**
         * A no-feed instruction hides the time and signature area but keeps its space with
         * INVISIBLE, so row height stays the same.
         */
        private void updateNoFeed(ViewHolder holder, MedicineV2.Instruction instruction) {
            if (instruction.nofeed) {
                holder.medicine_realtime.setVisibility(View.INVISIBLE);
                holder.listSignLayer.setVisibility(View.INVISIBLE);
                return;
            }
            holder.medicine_realtime.setVisibility(View.VISIBLE);
            holder.listSignLayer.setVisibility(View.VISIBLE);
        }

        private void onCheckNoFeedChanged(int position, final boolean isChecked) {
            final ViewHolder holder = getCurrentInstruction(position);
            if (holder != null) {
                Pair<MedicineV2, MedicineV2.Instruction> item = getInstructionByPosition(position);
                if (item != null) {
                    // Any toggle marks the form dirty, even one that is later reverted by
                    // canceling the menu.
                    MedicineEditV2ToddlerFragment.this.enableRightTextButton(true);
                    final MedicineV2 medicine = (MedicineV2) item.first;
                    final MedicineV2.Instruction instruction = (MedicineV2.Instruction) item.second;
                    // Both directions clear the signer, signature and note. Checking then asks for
                    // a reason; unchecking leaves the instruction unsigned and sets nofeed to
                    // false.
                    if (isChecked) {
                        instruction.nofeed = true;
                        instruction.signer = null;
                        instruction.teacherSign.reset();
                        instruction.note = null;
                        updateSign(holder, position, medicine, instruction);
                        updateNoFeed(holder, instruction);
                        // nofeed is already true here. If the menu is canceled, the box is
                        // unchecked, which runs this method again with false and resets the
                        // instruction.
                        showNoFeedMenu(holder, position);
                        return;
                    }
                    instruction.nofeed = false;
                    instruction.signer = null;
                    instruction.teacherSign.reset();
                    instruction.note = null;
                    updateSign(holder, position, medicine, instruction);
                    updateNoFeed(holder, instruction);
                }
            }
        }

        private void showNoFeedMenu(final ViewHolder holder, final int position) {
            final int resArrayId = R.array.menu_nofeed_reason;
            ZDialogFragment.MenuDialogFragment.newInstance(null, resArrayId, new ZDialogFragment.OnMenuClickListenerEx() {
                public void onClickItem(DialogInterface dialog, int which) {
                    CharSequence[] res = MedicineEditV2ToddlerFragment.this.getResources().getTextArray(resArrayId);
                    // Guards against an index outside the resource array before reading the
                    // reason.
                    if (which >= 0 && which < res.length) {
                        MTAdapter.this.onNoFeedNote(holder, position, res[which]);
                    }
                }

                public void onCancel(DialogInterface dialog) {
                    holder.checkboxNoFeed.setChecked(false);
                }
            }).show(MedicineEditV2ToddlerFragment.this.requireFragmentManager(), "menu_no_feed_note");
        }

        /**
         * Stores the chosen reason text as the instruction note. The note button is shown so the
         * reason can be read with the same dialog used for sign notes.
         */
        private void onNoFeedNote(ViewHolder holder, int position, CharSequence note) {
            Pair<MedicineV2, MedicineV2.Instruction> item = getInstructionByPosition(position);
            if (item != null) {
                MedicineV2.Instruction instruction = (MedicineV2.Instruction) item.second;
                instruction.nofeed = true;
                instruction.note = note.toString();
                updateNoFeed(holder, instruction);
                holder.signNote.setVisibility(View.VISIBLE);
            }
        }

        private Pair<MedicineV2, MedicineV2.Instruction> getInstructionByPosition(int position) {
            Pair<Integer, Integer> mtTag = MedicineEditV2ToddlerFragment.this.mMTArray.get(position);
            if (mtTag.first.intValue() >= 0 && mtTag.first.intValue() < MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.explain.size()) {
                MedicineV2 medicine = MedicineEditV2ToddlerFragment.this.mMedicineAuthV2.explain.get(mtTag.first.intValue());
                if (medicine != null && medicine.instruction != null && mtTag.second.intValue() >= 0 && mtTag.second.intValue() < medicine.instruction.size()) {
                    MedicineV2.Instruction instruction = medicine.instruction.get(mtTag.second.intValue());
                    if (instruction != null) {
                        return new Pair<>(medicine, instruction);
                    }
                }
            }
            return null;
        }

        /**
         * Reads the instruction from the last saved event (mEventInfo), not from the edited copy.
         * This lets no-feed enabling depend on saved state, so a local tick or signature does not
         * change it until saved. It parses JSON on every call, which means once per row bind.
         */
        public MedicineV2.Instruction getEventInstruction(int position) {
            MedicineAuthV2 eventMedicineAuth = MedicineAuthV2.parseByJSONObject(MedicineEditV2ToddlerFragment.this.mEventInfo._event);
            Pair<Integer, Integer> mtTag = MedicineEditV2ToddlerFragment.this.mMTArray.get(position);
            if (mtTag.first.intValue() >= 0 && mtTag.first.intValue() < eventMedicineAuth.explain.size()) {
                MedicineV2 medicine = eventMedicineAuth.explain.get(mtTag.first.intValue());
                if (medicine != null && medicine.instruction != null && mtTag.second.intValue() >= 0 && mtTag.second.intValue() < medicine.instruction.size()) {
                    return medicine.instruction.get(mtTag.second.intValue());
                }
                return null;
            }
            return null;
        }

        public final class ViewHolder {
            EditText checkUnitTimesQuantity;
            TextView checkUnitTimesQuantityLabel;
            CheckBox checkboxNoFeed;
            EditText detail;
            TextView doubleTapTip;
            ImageButton imagebutton_addphoto;
            public View listSignLayer;
            EditText medicine_name;
            TextView medicine_realtime;
            WebImageView photo;
            LinearLayout photoAndDetailLayer;
            public LinearLayout signBackgroundLayout;
            public LinearLayout signLayout;
            public View signLine;
            public ImageButton signNote;
            public WebImageView signPhoto;
            public TextView signTip;
            TextView tv_feedadvice;
            TextView tv_storage;

            public ViewHolder() {
            }
        }
    }

    public interface IMedicineEditCallback {
        void onEventInformationChanged(EventInformation eventInformation);
    }

    /**
     * Pairs are split into two parallel integer lists, because a Bundle cannot hold Pair. onCreate
     * joins them back by index. The authorization is stored as a string and decoded again, so this
     * fragment edits its own copy.
     */
    public static MedicineEditV2ToddlerFragment newInstance(int babyId, String babyName, EventInformation event, MedicineAuthV2 auth, int index, GregorianCalendar time, ArrayList<Pair<Integer, Integer>> array, GregorianCalendar eventtime, TimeZone timeZone, MedicineAuthorizationV2Fragment target) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_MEDICINE_AUTH_V2, auth.encodeToString());
        args.putInt(ARG_KEY_MEDICINE_TIME_INDEX, index);
        args.putSerializable(ARG_KEY_MEDICINE_TIME_TIME, time);
        ArrayList<Integer> mtExplain2 = new ArrayList<>();
        ArrayList<Integer> mtIns2 = new ArrayList<>();
        Iterator<Pair<Integer, Integer>> it = array.iterator();
        while (it.hasNext()) {
            Pair<Integer, Integer> mt = it.next();
            mtExplain2.add(mt.first);
            mtIns2.add(mt.second);
        }
        args.putIntegerArrayList(ARG_KEY_MEDICINE_ARRAY_IDX, mtExplain2);
        args.putIntegerArrayList(ARG_KEY_MEDICINE_ARRAY_INS, mtIns2);
        args.putSerializable(ARG_KEY_EVENT_TIME, eventtime);
        args.putSerializable(ARG_KEY_TIMEZONE, timeZone);
        args.putInt("babyid", babyId);
        args.putString("babyname", babyName);
        args.putParcelable(ARG_KEY_EVENTINFORMATION, event);
        MedicineEditV2ToddlerFragment fragment = new MedicineEditV2ToddlerFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    /**
     * A null time zone means no conversion; times are used as stored.
     */
    public boolean isSameTimezone() {
        return this.mTimeZone == null;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.mBabyId = args.getInt("babyid");
        this.mBabyName = args.getString("babyname");
        this.mBabyInfo = BabyList.getInstance().getBabyById(this.mBabyId);
        this.mEventInfo = (EventInformation) args.getParcelable(ARG_KEY_EVENTINFORMATION);
        this.mEventTime = (GregorianCalendar) args.getSerializable(ARG_KEY_EVENT_TIME);
        this.mTimeZone = (TimeZone) args.getSerializable(ARG_KEY_TIMEZONE);
        this.mMedicineAuthV2 = MedicineAuthV2.decodeByString(args.getString(ARG_KEY_MEDICINE_AUTH_V2));
        this.mMTIndex = args.getInt(ARG_KEY_MEDICINE_TIME_INDEX);
        this.mMTTime = (GregorianCalendar) args.getSerializable(ARG_KEY_MEDICINE_TIME_TIME);
        this.mMTArray.clear();
        ArrayList<Integer> mtExplain = args.getIntegerArrayList(ARG_KEY_MEDICINE_ARRAY_IDX);
        ArrayList<Integer> mtIns = args.getIntegerArrayList(ARG_KEY_MEDICINE_ARRAY_INS);
        // The pairs are rebuilt only when both lists exist, have equal length and are not empty;
        // otherwise the list stays empty.
        if (mtExplain != null && mtIns != null && mtExplain.size() == mtIns.size() && !mtExplain.isEmpty()) {
            for (int idx = 0; idx < mtExplain.size(); idx++) {
                this.mMTArray.add(Pair.create(mtExplain.get(idx), mtIns.get(idx)));
            }
        }
        this.mCropParams = new CropParams();
        this.mCropParams.crop = false;
        this.mCropParams.allowMultiple = true;
        // Photo picking allows up to three images, without cropping. The uri is restored from
        // saved state so a pending capture can survive recreation.
        this.mCropParams.multipleLimited = 3;
        if (savedInstanceState != null) {
            Uri uri = (Uri) savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
            if (uri != null) {
                this.mCropParams.uri = uri;
            }
        }
        // The event time must get its zone before rebuildTimeZoneData, because that method takes
        // its date and zone from mEventTime.
        if (!isSameTimezone()) {
            this.mEventTime.setTimeZone(this.mTimeZone);
            this.mMTTime.setTimeZone(this.mTimeZone);
            rebuildTimeZoneData();
        }
    }

    /**
     * Converts instruction times to the time zone passed in the arguments. It runs only when that
     * zone differs (mTimeZone not null). Example: offset 3600000 on event date D gives D plus one
     * hour, shown in mTimeZone. It assumes each medicine's instruction list is not null.
     */
    protected void rebuildTimeZoneData() {
        if (this.mMedicineAuthV2.explain != null && !this.mMedicineAuthV2.explain.isEmpty()) {
            GregorianCalendar eventDate = BabyEvent.getDateByCalendar(this.mEventTime);
            for (MedicineV2 medicine : this.mMedicineAuthV2.explain) {
                if (!medicine.instruction.isEmpty()) {
                    Iterator<MedicineV2.Instruction> it = medicine.instruction.iterator();
                    while (it.hasNext()) {
                        MedicineV2.Instruction instruction = it.next();
                        if (instruction.time != null) {
                            long offset = instruction.time.getTimeInMillis();
                            // values under two days are offsets relative to the event date
                            if (offset < 172800000) {
                                instruction.time.setTimeInMillis(eventDate.getTimeInMillis() + offset);
                            }
                            // The time zone is set after any shift, so that shift works in epoch
                            // milliseconds and only the display fields follow the target zone.
                            instruction.time.setTimeZone(this.mEventTime.getTimeZone());
                        }
                        if (instruction.realtime != null) {
                            instruction.realtime.setTimeZone(this.mEventTime.getTimeZone());
                        }
                    }
                }
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.medicine_edit_v2_toddler, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.event_medicine_authorization_detail);
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MedicineEditV2ToddlerFragment.this.onClickSave();
            }
        });
        // Saving starts disabled and is enabled only by edits: time, no-feed, or signature.
        super.enableRightTextButton(false);
        this.mTVBabyName = (TextView) view.findViewById(R.id.baby_name);
        this.mTVMTIndex = (TextView) view.findViewById(R.id.medicine_list_index);
        this.mTVMTTime = (TextView) view.findViewById(R.id.medicine_list_time);
        this.mTVMTCount = (TextView) view.findViewById(R.id.medicine_count);
        this.mListView = (ListView) view.findViewById(R.id.list);
        if (this.mBabyInfo != null) {
            this.mTVBabyName.setText(this.mBabyInfo._name);
        } else {
            this.mTVBabyName.setText(this.mBabyName);
        }
        // The index is zero-based in the arguments and shown one-based.
        this.mTVMTIndex.setText(String.format(getString(R.string.event_medicine_taketime), this.mMTIndex + 1));
        this.mTVMTTime.setText("(" + TimezoneUtility.formatHourMinuteString(this.mMTTime) + ")");
        this.mTVMTCount.setText(getString(R.string.event_medicine_item_count, this.mMTArray.size()));
        this.mAdapter = new MTAdapter();
        this.mListView.setAdapter(this.mAdapter);
        View footerView = getActivity().getLayoutInflater().inflate(R.layout.medicine_edit_v2_toddler_footer, null);
        this.mListView.addFooterView(footerView);
    }

    public void onDestroyView() {
        // Closes any signature viewer, which is attached to the activity's content view and would
        // otherwise outlive this view.
        ChatMessageImageViewer.hideImageViewer(false);
        super.onDestroyView();
    }

    private void onClickSave() {
        // A canceled authorization blocks saving, which matches the checks in the row click
        // handlers.
        if (this.mMedicineAuthV2.canceled != null) {
            ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_medicine_canceled_status_alert).show(getFragmentManager(), "canceled_status_alert");
            return;
        }
        Fragment fragment = getTargetFragment();
        if (fragment != null && (fragment instanceof IMedicineEditCallback)) {
            final IMedicineEditCallback callback = (IMedicineEditCallback) fragment;
            // Nothing is submitted while the authorization is unconfirmed; the save button then
            // does nothing.
            if (this.mMedicineAuthV2.confirmer != null) {
                JSONObject obj = this.mMedicineAuthV2.encodeToJSONObject();
                try {
                    obj.put("type", ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent());
                    obj.put("event_version", EventVersion.EV_MEDICINE_AUTH_V2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The submission is built on a clone. mEventInfo stays unchanged until the server
                // accepts, so a failed save leaves the shown state intact.
                final EventInformation returnEventInfo = (EventInformation) this.mEventInfo.clone();
                returnEventInfo._event = obj;
                // Marked Local so the event store handles it as a pending local edit until the
                // result comes back.
                returnEventInfo._state = EventInformation.EventState.Local;
                ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "submit_progress", false);
                BabyEvent.sInstance.submitEditEvent(this.mBabyId, returnEventInfo, new Network.OnOpResult() {
                    public void onOpResult(long eventid, String err, JSONObject result, final int error) {
                        // The result can arrive after the fragment has paused, so the UI work is
                        // deferred until resume. This keeps fragment-manager calls off a stopped
                        // fragment.
                        MedicineEditV2ToddlerFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideProgress(MedicineEditV2ToddlerFragment.this.getFragmentManager(), "submit_progress");
                                // 1070 is handled as a saved result: local state is replaced and
                                // the list refreshed, then an alert says the item was already
                                // signed.
                                if (error == 0 || error == 1070) {
                                    // The fragment switches to the submitted copy, so later
                                    // no-feed checks (getEventInstruction) compare against what
                                    // was just saved.
                                    MedicineEditV2ToddlerFragment.this.mEventInfo = returnEventInfo;
                                    MedicineEditV2ToddlerFragment.this.mMedicineAuthV2 = MedicineAuthV2.parseByJSONObject(returnEventInfo._event);
                                    if (!MedicineEditV2ToddlerFragment.this.isSameTimezone()) {
                                        // The event time is re-read from the saved event, and
                                        // times are rebuilt into mTimeZone, because
                                        // parseByJSONObject returns instruction times as stored
                                        // and not zone-adjusted.
                                        MedicineEditV2ToddlerFragment.this.mEventTime = (GregorianCalendar) returnEventInfo._time.clone();
                                        MedicineEditV2ToddlerFragment.this.mEventTime.setTimeZone(MedicineEditV2ToddlerFragment.this.mTimeZone);
                                        MedicineEditV2ToddlerFragment.this.rebuildTimeZoneData();
                                    }
                                    callback.onEventInformationChanged(returnEventInfo);
                                    MedicineEditV2ToddlerFragment.this.mAdapter.notifyDataSetChanged();
                                    MedicineEditV2ToddlerFragment.this.enableRightTextButton(false);
                                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                                        AppRouter.get().service(ToddlerCareService.class).queryMedicineEvent();
                                    }
                                    if (error == 1070) {
                                        MedicineEditV2ToddlerFragment.this.showAlert(R.string.event_medicine_authorization_toddler_alreadysignfail);
                                    }
                                } else if (error == -6) {
                                    MedicineEditV2ToddlerFragment.this.showAlert(R.string.send_failure_system_busy);
                                } else if (error != 999) {
                                    if (error == 1071) {
                                        MedicineEditV2ToddlerFragment.this.showAlert(R.string.event_medicine_authorization_toddler_signeventdelete);
                                    } else if (error != 1110) {
                                        switch (error) {
                                            case 1075:
                                                MedicineEditV2ToddlerFragment.this.showAlert(R.string.event_modify_1075);
                                                return;
                                            case 1076:
                                                MedicineEditV2ToddlerFragment.this.showAlert(R.string.event_modify_1076);
                                                return;
                                            case 1079:
                                                MedicineEditV2ToddlerFragment.this.showAlert(R.string.event_text_length_outrange);
                                                return;
                                            default:
                                                MedicineEditV2ToddlerFragment.this.showAlert(R.string.event_medicine_authorization_toddler_signfail);
                                                return;
                                        }
                                    } else {
                                        MedicineEditV2ToddlerFragment.this.showAlert(R.string.event_medicine_canceled_status_alert);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * completed=true means a quick signature was applied, so saving is enabled outright.
     * Otherwise, an already-enabled button stays enabled, and a disabled one turns on only when
     * the medicine has a changed signature photo under a confirmed authorization.
     */
    private void updateRelationship(boolean completed, MedicineV2 instruction) {
        if (completed) {
            super.enableRightTextButton(true);
            return;
        }
        boolean enabled = super.getActionBarBaseActivity().getTextButton().isEnabled();
        if (!enabled && this.mMedicineAuthV2.confirmer != null && instruction.instruction != null && !instruction.instruction.isEmpty()) {
            Iterator<MedicineV2.Instruction> it = instruction.instruction.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (it.next().teacherSign.hasChangedPhoto()) {
                    enabled = true;
                    break;
                }
            }
        }
        super.enableRightTextButton(enabled);
    }

    public CropParams getCropParams() {
        return this.mCropParams;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String text;
        Uri uri;
        // 4001 is the signature request. Other results go to the base photo-crop handling.
        if (requestCode != 4001) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == -1) {
            if (data != null) {
                Bundle b = data.getBundleExtra("args");
                uri = (Uri) b.getParcelable("signature");
                text = b.getString("note");
            } else {
                uri = null;
                text = null;
            }
            onSigned(uri, text);
        }
    }

    public void onSigned(Uri uri, String text) {
        this.mAdapter.onSigned(uri, text);
    }

    /**
     * Returns null instead of an empty string, so callers need only the emptiness check.
     */
    protected String getCurrentUserSignatureURL() {
        UserInfo currentUserInfo = UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId());
        if (currentUserInfo == null || TextUtils.isEmpty(currentUserInfo.signature)) {
            return null;
        }
        return currentUserInfo.signature;
    }

    /**
     * Both buttons close this screen, because without confirmation nothing here can be edited.
     */
    private void showUnConfirmAlert(int resId) {
        ZDialogFragment.ZAlertDialogFragment.newInstance(resId, new ZDialogFragment.OnDialogButtonClickListener() {
            public void doPositiveClick() {
                MedicineEditV2ToddlerFragment.this.popSelfFragment();
            }

            public void doNegativeClick() {
                MedicineEditV2ToddlerFragment.this.popSelfFragment();
            }
        }).show(getFragmentManager(), "alert_sign_tips");
    }

    private void showAlert(int resId) {
        ZDialogFragment.ZAlertViewFragment.newInstance(resId).show(getFragmentManager(), "submit_failed");
    }

    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    public void onCropCancel() {
    }

    public void onCropFailed(String message) {
    }

    public void onPhotoCropped(Uri uri) {
    }

    public void onPhotoCropped(Uri[] uris) {
    }
}
