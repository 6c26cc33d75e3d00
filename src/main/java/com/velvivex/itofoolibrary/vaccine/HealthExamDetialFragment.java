/*
 * A screen that creates or edits one health exam record for a baby. onCreate reads the baby id,
 * record id and record JSON from the arguments, and onViewCreated fills the date, hospital, check
 * items, other-detail, note and photo views from that record. The form state lives in the views
 * and in the shared fields mRecord, mCurrentDateTime, mUrlPhoto and mLocalPhoto. Picked photos go
 * to a photo editing screen, and its result replaces the photo lists and the note. Save stays
 * enabled only while at least one item is filled. On save, the fields are written back into
 * mRecord, which is then sent as an add or an edit depending on the record id.
 */
package com.velvivex.itofoolibrary.vaccine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.HealthExamHistory;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.VaccineEditPhotoFragment;
import com.velvivex.itofoolibrary.event.VaccineViewPhotoFragment;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthExamDetialFragment extends BasePhotoCropFragment {

    /**
     * Bundle key under which the crop uri survives recreation of the fragment.
     */
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";

    private ChoiceDateView mChoiceDateView;
    /**
     * Date of the record. It is set once in onViewCreated, changed in place by the date picker and
     * read by onClickSave.
     */
    private GregorianCalendar mCurrentDateTime;
    CropParams mCropParams;
    private int mBabyId;
    /**
     * Zero means no existing record, which makes onClickSave add instead of edit.
     */
    private int mRecordid;

    // for editing
    private JSONObject mRecord;
    /**
     * Server photo URLs, first taken from the record's "photo" array and later replaced by the
     * photo editor's result.
     */
    private JSONArray mUrlPhoto;
    /**
     * Local photo paths; only the photo editor's result sets them.
     */
    private JSONArray mLocalPhoto;
    private EditText et_content;
    private LinearLayout ll_hospital;
    private TextView tv_hospital;
    private TextView tv_hospital_name;

    /**
     * Shown only while the health exam item is checked and the network is not CN; its state is
     * saved under "presrvs".
     */
    private CheckBox mCheckBoxChildHealthService;
    private CheckedTextView item_health_exam;
    private CheckedTextView item_fluoridize;

    private LinearLayout ll_other;
    private TextView tv_other;
    private TextView tv_other_detail;

    private ImageButton mBtnAddPhoto;
    private WebImageView mWebImagePhoto;

    public static HealthExamDetialFragment newInstance(Bundle args) {
        HealthExamDetialFragment fragment = new HealthExamDetialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mBabyId = args.getInt("babyid", 0);
            try {
                // The record id is read before parsing, so it is kept even if the record text
                // fails to parse.
                mRecordid = args.getInt("recordid", 0);
                // A missing "record" falls back to the empty string, which org.json rejects with a
                // JSONException, so mRecord stays null and the screen acts as a new record.
                mRecord = new JSONObject(args.getString("record", ""));
            } catch (JSONException ignored) {
                ignored.printStackTrace();
            }
        }

        mCropParams = new CropParams();
        // No cropping; multiple selection is allowed, up to 3 photos.
        mCropParams.crop = false;
        mCropParams.allowMultiple = true;
        mCropParams.multipleLimited = 3;

        if (savedInstanceState != null) {
            // Brings back the uri stored by onSaveInstanceState so the photo flow still has it
            // after the fragment is recreated.
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCropParams.uri != null) {
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.baby_health_exam_detial, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popSelfFragment();
            }
        });

        super.setCustomTitle(R.string.health_exam_detial);

        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            public void onClick(View v) {
                onClickSave();
            }
        });

        mChoiceDateView = (ChoiceDateView) view.findViewById(R.id.choiceDateView);
        mChoiceDateView.setVisibility(View.VISIBLE);
        // Setting the date only when it is null keeps the user's picked date if the view is
        // created again while the fragment lives.
        if (mCurrentDateTime == null) {
            if (mRecord != null)
                mCurrentDateTime = BabyEvent.parseDateTimeValue(mRecord
                        .optJSONObject("time"));
            else
                mCurrentDateTime = new GregorianCalendar();
        }

        BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
        // The date is limited to between the baby's birth date and today. The listener sets only
        // year, month and day, so the time of day in mCurrentDateTime is kept.
        mChoiceDateView.initDateView(getActivity())
                .setDate(mCurrentDateTime)
                .setMinDate(baby != null ? baby._born : null)
                .setMaxDate(new GregorianCalendar())
                .setListener(new ChoiceDateView.OnDatePickerListener() {
                    @Override
                    public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
                        mCurrentDateTime.set(Calendar.YEAR, year);
                        mCurrentDateTime.set(Calendar.MONTH, monthOfYear);
                        mCurrentDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    }
                });

        ll_hospital = (LinearLayout) view.findViewById(R.id.item_hospital);
        tv_hospital = (TextView) ll_hospital.findViewById(R.id.title);
        tv_hospital.setText(R.string.health_exam_hospital);
        tv_hospital_name = (TextView) ll_hospital.findViewById(R.id.detail);
        ll_hospital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(R.string.health_exam_hospital,
                        tv_hospital_name.getText().toString(),
                        tv_hospital_name
                );
            }
        });

        mCheckBoxChildHealthService = (CheckBox) view.findViewById(R.id.checkbox_child_health_service);
        // INVISIBLE rather than GONE keeps the checkbox's space in the layout, so the rows do not
        // shift when it appears.
        mCheckBoxChildHealthService.setChecked(false);
        mCheckBoxChildHealthService.setVisibility(View.INVISIBLE);
        item_health_exam = (CheckedTextView) view.findViewById(R.id.item_health_exam);
        item_health_exam.setText(R.string.health_exam_body);
        item_health_exam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the item, then refreshes the save button, since this item alone can make
                // the form savable.
                item_health_exam.setChecked(!item_health_exam.isChecked());
                isEnableRightTextButton();
                // In CN the extra service checkbox is never shown, so the visibility handling
                // below is skipped.
                if (Network.getInstance().isCN()) return;

                if (item_health_exam.isChecked()) {
                    // Reset to unchecked each time it reappears, so re-checking the exam never
                    // carries an old service choice.
                    mCheckBoxChildHealthService.setChecked(false);
                    mCheckBoxChildHealthService.setVisibility(View.VISIBLE);
                } else {
                    mCheckBoxChildHealthService.setVisibility(View.INVISIBLE);
                    mCheckBoxChildHealthService.setChecked(false);
                }
            }
        });

        item_fluoridize = (CheckedTextView) view.findViewById(R.id.item_fluoridize);
        item_fluoridize.setText(R.string.health_exam_fluoridize);
        item_fluoridize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item_fluoridize.setChecked(!item_fluoridize.isChecked());
                isEnableRightTextButton();
            }
        });

        ll_other = (LinearLayout) view.findViewById(R.id.item_other);
        tv_other = (TextView) ll_other.findViewById(R.id.title);
        tv_other.setText(R.string.Other);
        tv_other_detail = (TextView) ll_other.findViewById(R.id.detail);
        ll_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(R.string.Other,
                        tv_other_detail.getText().toString(),
                        tv_other_detail
                );
            }
        });

        et_content = (EditText) view.findViewById(R.id.content);
        et_content.setOnClickListener(new TextUtility.DoubleClickListener(et_content, mBabyId));
        TextUtility.applyTextSizeSetting(et_content);
        mWebImagePhoto = (WebImageView) view.findViewById(R.id.photo);
        mBtnAddPhoto = (ImageButton) view.findViewById(R.id.imagebutton_addphoto);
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

        // The keys read here ("note", "address", "else", "healthexam", "fluoridize", "presrvs")
        // are the same ones onClickSave writes.
        if (mRecord != null) {
            mUrlPhoto = mRecord.optJSONArray("photo");
            et_content.setText(mRecord.optString("note"));
            tv_hospital_name.setText(mRecord.optString("address"));
            tv_other_detail.setText(mRecord.optString("else"));

            // false is passed as the fallback value for each flag.
            item_health_exam.setChecked(Network.parseBooleanExValue(mRecord, "healthexam", false));
            item_fluoridize.setChecked(Network.parseBooleanExValue(mRecord, "fluoridize", false));

            // Mirrors the click handler: the service flag is restored and shown only for a checked
            // exam outside CN.
            if (item_health_exam.isChecked() && !Network.getInstance().isCN()) {
                mCheckBoxChildHealthService.setChecked(Network.parseBooleanExValue(mRecord, "presrvs", false));
                mCheckBoxChildHealthService.setVisibility(View.VISIBLE);
            }

            TextView tv_recorder = (TextView) view.findViewById(R.id.tv_recorder);
            tv_recorder.setVisibility(View.GONE);
            // Identity 1 shows the stored guardian relation through the format string; any other
            // identity shows the community label.
            if (mRecord.optInt("identity") == 1) {
                String relation = mRecord.optString("releation");
                String fmt = getString(R.string.vaccien_record_relation);
                tv_recorder.setText(String.format(fmt,
                        BabyUtility.getGuardianRelation(getActivity(), relation)));
            } else {
                tv_recorder.setText(R.string.vaccien_record_community);
            }
        }

        updatePhotoView();

        // Runs after the form is filled, so an edited record with a checked item starts with save
        // enabled.
        isEnableRightTextButton();

        // isEditable returns true in this class, so this read-only branch is skipped unless the
        // method is overridden.
        if (!isEditable()) {
            mChoiceDateView.setEnabled(false);
            mChoiceDateView.getImageButton().setVisibility(View.GONE);
            mBtnAddPhoto.setEnabled(false);
            ll_hospital.setEnabled(false);

            mCheckBoxChildHealthService.setClickable(false);
            item_health_exam.setClickable(false);
            item_fluoridize.setClickable(false);
            ll_other.setEnabled(false);
            EventBaseFragment.applyEditTextReadOnly(et_content, mBabyId);
        }
    }

    /**
     * Opens a text dialog prefilled with the current value. A positive click writes the value into
     * the given TextView and refreshes the save button, because the other-detail text counts
     * toward savability.
     */
    public void showDialog(int title, String text, TextView textView) {
        ZDialogFragment.ZEditTextDialogFragment dialog = ZDialogFragment.ZEditTextDialogFragment.newInstance(
                title,
                text
        );
        dialog.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
            @Override
            public void doPositiveClick(String value) {
                textView.setText(value);
                isEnableRightTextButton();
            }

            @Override
            public void doNegativeClick() {
            }
        });
        dialog.show(getFragmentManager(), "Unit_TextDialog");
    }

    /**
     * Savable when either item is checked or the other detail is non-empty; hospital and note
     * alone are not enough. For example, only a hospital name gives false, while adding
     * other-detail text gives true. A non-editable screen always gives false.
     */
    public boolean isCanSave() {
        boolean isCanSave = item_health_exam.isChecked() ||
                item_fluoridize.isChecked() ||
                !TextUtils.isEmpty(tv_other_detail.getText().toString());
        if (!isEditable()) return false;
        return isCanSave;
    }

    public void isEnableRightTextButton() {
        if (isCanSave()) {
            enableRightTextButton(true);
        } else {
            enableRightTextButton(false);
        }
    }

    /**
     * Checks run in order (network, trial, then auth for the non-guardian app), and each one
     * returns without touching the record.
     */
    private void onClickSave() {
        if (!Network.isNetworkConnected()) {
            Toast.makeText(getActivity(),
                    R.string.network_error_not_connected,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (Network.getInstance().getTrial() == 1) {
            CommunityTrailUtils.showApplyTipsDialog(getActivity());
            return;
        }

        boolean gaurdianApp = BaseApplication.sharedApplication().isApplicationGuardianCare();
        if (!gaurdianApp && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
            AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
            return;
        }

        // A new record starts as an empty object; an edited one is updated in place, so keys not
        // written below keep their loaded values.
        if (mRecord == null) {
            mRecord = new JSONObject();
        }
        try {
            // The time is rebuilt from mCurrentDateTime, which the date picker has been updating.
            JSONObject jsonTime =
                    BabyEvent.createJSONObject(BabyEvent.getIntDate(mCurrentDateTime, true));
            mRecord.put("time", jsonTime);
            mRecord.put("address", tv_hospital_name.getText().toString());
            mRecord.put("note", et_content.getText().toString());
            mRecord.put("userid", Network.getInstance().getUserId());
            mRecord.put("identity", Network.getInstance().getUserIdentity());

            // Relation fallback: the baby's own relation, else getRelation() in the guardian app,
            // else the user's nickname. A baby not found by id writes no relation.
            BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
            if (baby != null) {
                if (!TextUtils.isEmpty(baby._relation)) {
                    mRecord.put("releation", baby._relation);
                } else {
                    if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                        mRecord.put("releation", baby.getRelation());
                    } else {
                        mRecord.put("releation", Network.getInstance().getNickName());
                    }
                }
            }

            if (item_health_exam.isChecked()) {
                // The service flag is written only for a checked exam.
                mRecord.put("presrvs", mCheckBoxChildHealthService.isChecked() ? "1" : "0");
            }
            // Flags are stored as the strings "1" and "0".
            mRecord.put("healthexam", item_health_exam.isChecked() ? "1" : "0");
            mRecord.put("fluoridize", item_fluoridize.isChecked() ? "1" : "0");
            mRecord.put("else", tv_other_detail.getText().toString());
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        // The same tag is used to show and to hide the progress dialog in the callback.
        String progressTag = "editHealthExamHistory";
        ZDialogFragment.ZProgressDialogFragment.showProgress(
                getFragmentManager(),
                progressTag,
                true
        );

        Network.OnOpResult opResultListener = new Network.OnOpResult() {
            @Override
            public void onOpResult(final long requestId,
                                   final String action,
                                   final JSONObject postDataObject,
                                   final int error) {
                // The progress dialog is hidden as soon as the result arrives; the screen change
                // and the toast are passed to runOnResume.
                ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(),
                        progressTag);
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // Error 0 closes the screen, 1091 returns with no message, and any other
                        // code shows a submit failure toast.
                        if (error == 0) {
                            popSelfFragment();
                            return;
                        } else if (error == 1091) {
                            return;
                        }
                        Toast.makeText(getActivity(),
                                R.string.comment_conversation_submitfail,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        // Both calls receive the current URL and local photo lists along with the record.
        if (mRecordid != 0) {
            HealthExamHistory.sInstance.editHealthExamHistory(mBabyId, mRecordid, mRecord, mUrlPhoto, mLocalPhoto, opResultListener);
        } else {
            HealthExamHistory.sInstance.addHealthExamHistory(mBabyId, mRecord, mUrlPhoto, mLocalPhoto, opResultListener);
        }
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String message) {
    }

    /**
     * A single uri is wrapped in an array, so one photo and several photos both open the same
     * photo editor.
     */
    @Override
    public void onPhotoCropped(Uri uri) {
        if (uri == null) {
            return;
        }
        startEditPhotos(new Uri[] { uri });
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        if (uris == null || uris.length == 0) {
            return;
        }
        startEditPhotos(uris);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of the preview screen: on OK the editor opens with the current photos.
            case 1003:
                if (resultCode == Activity.RESULT_OK) {
                    startEditPhotos();
                }
                break;
            // Result of the photo editor: on OK its "args" bundle replaces the photos and note.
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    updateResponseData(data.getBundleExtra("args"));
                }
                break;
            default:
                // Other request codes go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onClickAddPhoto() {
        choosePhotoMenu();
    }

    private void onClickPhoto() {
        // Nothing opens when there are no photos.
        if (!hasPhoto()) return;
        startPreviewPhotos();
    }

    /**
     * Looks at the record's "photo" array first, then the local list; either one non-empty gives
     * true.
     */
    private boolean hasPhoto() {
        if (mRecord != null) {
            JSONArray photo = mRecord.optJSONArray("photo");
            if (photo != null && photo.length() > 0)
                return true;
        }
        return (mLocalPhoto != null && mLocalPhoto.length() > 0);
    }

    /**
     * Shows the first URL photo if any, else the first local photo. In either case the add button
     * is hidden. With no photos the add button is shown, with the disabled image on a read-only
     * screen.
     */
    private void updatePhotoView() {
        if (mUrlPhoto != null && mUrlPhoto.length() > 0) {
            BabyUtility.displayPhotoImage(mUrlPhoto
                    .optString(0), mWebImagePhoto);
        } else if (mLocalPhoto != null && mLocalPhoto.length() > 0) {
            BabyUtility.displayPhotoFile(mLocalPhoto
                    .optString(0), mWebImagePhoto);
        } else {
            if (!isEditable()) {
                mBtnAddPhoto.setImageResource(R.drawable.addphoto_disable);
            }
            mBtnAddPhoto.setVisibility(View.VISIBLE);
            return;
        }

        mBtnAddPhoto.setVisibility(View.GONE);
    }

    private void updateDetail(String detail) {
        et_content.setText(detail);
    }

    /**
     * Values are read from the bundle right away, but they are applied only through runOnResume,
     * replacing both photo lists and the note.
     */
    private void updateResponseData(Bundle data) {
        final ArrayList<String> localPhotos = data.getStringArrayList("localPhotos");
        final ArrayList<String> urlPhotos = data.getStringArrayList("urlPhotos");
        data.getStringArrayList("deletedPhotos");
        final String detail = data.getString("content");
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                mUrlPhoto = new JSONArray(urlPhotos);
                mLocalPhoto = new JSONArray(localPhotos);
                updatePhotoView();
                updateDetail(detail);
            }
        });
    }

    /**
     * Opens the photo preview with request code 1003, passing 0 as the flag when editable and 1
     * otherwise, along with the current note text.
     */
    private void startPreviewPhotos() {
        ArrayList<String> urlPhotos = Network.parseArrayListStringValue(mUrlPhoto);
        ArrayList<String> localPhotos = Network.parseArrayListStringValue(mLocalPhoto);
        BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
        reflectData.theme = R.style.GalleryActivity;
        reflectData.args = VaccineViewPhotoFragment.
                createArguments(urlPhotos,
                        localPhotos,
                        null,
                        0,
                        isEditable() ? 0 : 1,
                        et_content.getText().toString());

        reflectData.clz = VaccineViewPhotoFragment.class;
        reflectData.tag = reflectData.clz.getName();
        BaseReflectActivity.startReflectActivityForResult(this,
                1003,
                reflectData);
    }

    /**
     * Opens the photo editor with the current lists and note, using request code 1002 so the
     * result lands in updateResponseData.
     */
    private void startEditPhotos() {
        ArrayList<String> urlPhotos = Network.parseArrayListStringValue(mUrlPhoto);
        ArrayList<String> localPhotos = Network.parseArrayListStringValue(mLocalPhoto);
        BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
        reflectData.args = VaccineEditPhotoFragment.
                createArguments(urlPhotos,
                        localPhotos,
                        null,
                        et_content.getText().toString());
        reflectData.clz = VaccineEditPhotoFragment.class;
        reflectData.tag = reflectData.clz.getName();
        BaseReflectActivity.startReflectActivityForResult(this,
                1002,
                reflectData);
    }

    /**
     * Same as the no-argument editor start, but the newly picked uris are passed first so the
     * editor can add them to the existing photos.
     */
    private void startEditPhotos(Uri[] uris) {
        ArrayList<String> urlPhotos = Network.parseArrayListStringValue(mUrlPhoto);
        ArrayList<String> localPhotos = Network.parseArrayListStringValue(mLocalPhoto);
        BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
        reflectData.args = VaccineEditPhotoFragment.
                createArguments(uris,
                        urlPhotos,
                        localPhotos,
                        null,
                        et_content.getText().toString());
        reflectData.clz = VaccineEditPhotoFragment.class;
        reflectData.tag = reflectData.clz.getName();
        BaseReflectActivity.startReflectActivityForResult(this,
                1002,
                reflectData);
    }

    /**
     * Always true here; every editability check in this class depends on it.
     */
    public boolean isEditable() {
        return true;
    }
}
