/*
 * Shows and edits one baby's vaccination record (date given, hospital address, note and up to
 * three photos) and saves it through the Vaccine singleton. onCreate picks the working record: the
 * clone of a stored record found by baby id and record id, or a new one built from the vaccine
 * ids. onViewCreated fills the views from that record and registers for save results. Save copies
 * the view values back into the record, shows a progress dialog and calls editBabyVaccine;
 * onEditBabyVaccineRes hides the dialog and closes the screen or shows an error. Photos move
 * through a preview screen (request 1003) and an editor screen (request 1002), whose result
 * replaces the record's photo lists and note.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.data.Vaccine;
import com.velvivex.itofoolibrary.data.VaccineRecord;
import com.velvivex.itofoolibrary.data.VaccineSchedule;
import com.velvivex.itofoolibrary.data.VaccineSchedules;
import com.velvivex.itofoolibrary.data.VaccineSchedulesList;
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
import java.util.GregorianCalendar;

import org.json.JSONArray;

/**
 * Implements the Vaccine observer to receive save results, and BaseFragment.Callback, which
 * delivers onFragmentResult; photo picking and cropping come from BasePhotoCropFragment.
 */
public class VaccineRecordFragment extends BasePhotoCropFragment implements Vaccine.EditBabyVaccineObserver, BaseFragment.Callback {

	/**
	 * Bundle key for the pending photo URI, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private final static String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
	/**
	 * The same tag must be used to show the dialog in onClickSave and to hide it in
	 * onEditBabyVaccineRes.
	 */
	private final static String TAG_SEND_PROGRESS = "TAG_SEND_PROGRESS";

	/**
	 * Argument keys written by newInstance and read in onCreate.
	 */
	private final static String KEY_BABY_ID = "babyid";
	private final static String KEY_VACCINE_ID = "vaccine_id";
	private final static String KEY_VACCINE_CONTENT_ID = "vaccine_content_id";
	private final static String KEY_NOTE = "note";
	private final static String KEY_RECORD_ID = "record_id";

	/**
	 * The working record: every view is filled from it, and onClickSave writes the view values
	 * back into it before sending.
	 */
	VaccineRecord mRecord;

	private int mBabyId;
	private int mVaccineId;
	private int mVaccineContentId;
	private String mNote;
	private int mRecordId;

	/**
	 * Built in onCreate and handed to the base class through getCropParams.
	 */
	CropParams mCropParams;

	WebImageView mWebImagePhoto;
	ImageButton mBtnAddPhoto;
	ChoiceDateView mChoiceDateView;
	EditText mDetail;
	TextView mTxtAddress;
	TextView mTxtNote;
	View mListItemAddress;

	/**
	 * When no stored record matches babyId and recordId, onCreate starts a new record from
	 * vaccineId and vaccineContentId instead.
	 */
	public static VaccineRecordFragment newInstance(int babyId, int vaccineId, int vaccineContentId, String note, int recordId) {
		final Bundle args = new Bundle();
		args.putInt(KEY_BABY_ID, babyId);
		args.putInt(KEY_VACCINE_ID, vaccineId);
		args.putInt(KEY_VACCINE_CONTENT_ID, vaccineContentId);
		args.putString(KEY_NOTE, note);
		args.putInt(KEY_RECORD_ID, recordId);
		VaccineRecordFragment fragment = new VaccineRecordFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// Missing keys default to 0; a baby id of 0 skips the stored-record lookup altogether.
			mBabyId = args.getInt(KEY_BABY_ID, 0);
			mVaccineId = args.getInt(KEY_VACCINE_ID, 0);
			mVaccineContentId = args.getInt(KEY_VACCINE_CONTENT_ID, 0);
			mNote = args.getString(KEY_NOTE);
			mRecordId = args.getInt(KEY_RECORD_ID, 0);

			if (mBabyId != 0) {
				VaccineRecord record = Vaccine.getInstance().getBabyVaccineRecord(mBabyId, mRecordId);
				if (record != null) {
					// The screen edits the object returned by clone(), not the one Vaccine
					// returned.
					mRecord = record.clone();
				}
			}
		}
		// Reached when there were no arguments, the baby id was 0, or the lookup found nothing.
		if (mRecord == null) {
			mRecord = new VaccineRecord(mBabyId);
			mRecord.setVaccineId(mVaccineId);
			mRecord.setVaccineContentId(mVaccineContentId);
		}

		// Cropping is off, and the picker allows several images, at most 3.
		mCropParams = new CropParams();
		mCropParams.crop = false;
		mCropParams.allowMultiple = true;
		mCropParams.multipleLimited = 3;

		// Brings back the URI saved in onSaveInstanceState, so the base class sees the same URI
		// after the fragment is recreated.
		if (savedInstanceState != null) {
			mCropParams.uri = (Uri) savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
		}
		// Requests the baby's records from Vaccine; mRecord was already chosen above from what
		// Vaccine held before this call.
		Vaccine.getInstance().queryBabyVaccineRecord(mBabyId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only when present, so a null URI leaves no key and onCreate reads null.
		if (mCropParams.uri != null) {
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layoutView = inflater.inflate(R.layout.vaccine_record, container, false);

		return layoutView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		{
			// action bar
			setCustomTitle(R.string.vaccine_detail);
			setBackButton();
			setRightTextButton(R.string.save, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Outside the guardian app, an expired authorization shows the auth dialog and
					// skips the save.
					if (BaseApplication.sharedApplication().isApplicationGuardianCare() == false) {
						if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
							AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
							return;
						}
					}
					onClickSave();
				}
			});
		}

		// Paired with the unregister call in onDestroyView, so save results arrive only while the
		// view exists.
		Vaccine.getInstance().registerEditBabyVaccineObserver(this);

		TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
		// The title stays as in the layout when no schedule matches the vaccine and content ids.
		VaccineSchedule vaccine = getVaccineSchedule();
		if (vaccine != null) {
			txtTitle.setText(vaccine.getVaccineContent());
		}

		{
			// photo
			mWebImagePhoto = (WebImageView) view.findViewById(R.id.photo);
			mBtnAddPhoto = (ImageButton) view.findViewById(R.id.imagebutton_addphoto);
			// A record that is not editable gets a disabled add-photo button.
			mBtnAddPhoto.setEnabled(isEditable());
			mWebImagePhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onClickPhoto();
				}
			});
			mBtnAddPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onClickAddPhoto();
				}
			});
			updatePhotoView();
		}

		{
			// date picker
			mChoiceDateView = (ChoiceDateView) view.findViewById(R.id.choiceDateView);
			// Starts at the record's date, with no lower bound and today as the upper bound; the
			// listener is empty because onClickSave reads the date through getCalendar.
			mChoiceDateView.initDateView(getActivity()).setDate(mRecord.getVaccinateTime()).setMinDate(null).setMaxDate(new GregorianCalendar())
					.setListener(new ChoiceDateView.OnDatePickerListener() {
						@Override
						public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
						}
					});
		}

		{
			// detail
			mDetail = (EditText) view.findViewById(R.id.detail);
			mDetail.setOnClickListener(new TextUtility.DoubleClickListener(mDetail, mBabyId));
			mDetail.setText(mRecord.getNote());
			TextUtility.applyTextSizeSetting(mDetail);
		}

		{
			// location
			mTxtAddress = (TextView) view.findViewById(R.id.txt_address);
			mTxtAddress.setText(mRecord.getAddress());
		}

		{
			mTxtNote = (TextView) view.findViewById(R.id.note);
			mTxtNote.setText(mNote);
		}

		{
			mListItemAddress = view.findViewById(R.id.layout_address);
			mListItemAddress.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A null address is shown as an empty string in the dialog; OK stores the text
					// in mRecord and the label, and it is sent only on save.
					String address = mRecord.getAddress();
					ZDialogFragment.ZTextDialogFragment.newInstance(R.string.app_name, R.string.vaccine_hospitalname,
							address == null ? "" : address, true, new ZDialogFragment.OnTextDialogButtonClickListener() {
								@Override
								public void doPositiveClick(String text) {
									mRecord.setAddress(text);
									mTxtAddress.setText(mRecord.getAddress());
								}

								@Override
								public void doNegativeClick() {
								}
							}).show(getFragmentManager(), "vaccine_hospitalname");
				}
			});
		}

		{
			TextView txtRecorder = (TextView) view.findViewById(R.id.txt_recorder);
			if (mRecord.getRecordId() > 0) {
				if (mRecord.getIdentity() == UserInfo.USER_IDENTITY_GUARDIAN) {
					txtRecorder.setText(String.format(getString(R.string.vaccien_record_relation),
							BabyUtility.getGuardianRelation(getActivity(), mRecord.getRelation())));
				} else {
					txtRecorder.setText(R.string.vaccien_record_community);
				}
				txtRecorder.setVisibility(View.GONE);
			} else {
				txtRecorder.setVisibility(View.GONE);
			}
		}

		// introduction
		final Button introduction = (Button) view.findViewById(R.id.introduction);
		introduction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The schedule is looked up again on each click; without a schedule or a non-empty
				// URL the click does nothing, otherwise the URL opens with ACTION_VIEW.
				VaccineSchedule vaccineRecord = getVaccineSchedule();
				if (vaccineRecord == null
						|| (vaccineRecord.getVaccineIntroUrl() == null || vaccineRecord.getVaccineIntroUrl().isEmpty())) {
					return;
				}

				Uri uri = Uri.parse(vaccineRecord.getVaccineIntroUrl());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		// The button is hidden when the schedule found at view creation has no URL.
		if (vaccine == null
				|| (vaccine.getVaccineIntroUrl() == null || vaccine.getVaccineIntroUrl().isEmpty())) {
			introduction.setVisibility(View.GONE);
		}

		// For a read-only record the date button is hidden, the address row ignores taps, the note
		// is read-only and Save is disabled.
		if (!isEditable()) {
			mChoiceDateView.getImageButton().setVisibility(View.GONE);
			mListItemAddress.setClickable(false);
			EventBaseFragment.applyEditTextReadOnly(mDetail, mBabyId);
			enableRightTextButton(false);
		}
	}

	private boolean isEditable() {
		return mRecord.isEditable();
	}

	/**
	 * Two-step lookup: first the schedule group by mVaccineId, then the entry by
	 * mVaccineContentId; returns null when the group is missing.
	 */
	private VaccineSchedule getVaccineSchedule() {
		VaccineSchedules vaccineList = VaccineSchedulesList.getInstance().getVaccineSchedules(mVaccineId);
		if (vaccineList != null) {
			return vaccineList.getVaccineScheduleById(mVaccineContentId);
		}
		return null;
	}

	private void onClickSave() {
		// When getTrial returns 1, only the apply tips dialog is shown and nothing is saved.
		if (Network.getInstance().getTrial() == 1) {
			CommunityTrailUtils.showApplyTipsDialog(getActivity());
			return;
		}
		// Date, note, the user's identity and user id are copied in at save time; until then the
		// views hold the edits.
		if (mRecord != null) {
			mRecord.setVaccinateTime(mChoiceDateView.getCalendar());
			mRecord.setNote(mDetail.getText().toString());
			mRecord.setIdentity(UserInfoList.getInstance().getSelfIdentity());
			mRecord.setUserId(Network.getInstance().getUserId());
			// Relation comes from the baby's _relation when non-empty, else getRelation() in the
			// guardian app, else the user's nickname; when the baby is not found, the relation
			// already on the record stays.
			BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
			if (baby != null) {
				if (!TextUtils.isEmpty(baby._relation)) {
					mRecord.setRelation(baby._relation);
				} else {
					if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
						mRecord.setRelation(baby.getRelation());
					} else {
						mRecord.setRelation(Network.getInstance().getNickName());
					}
				}
			}

			// The progress dialog stays up until onEditBabyVaccineRes hides it.
			ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_PROGRESS, true);
			Vaccine.getInstance().editBabyVaccine(mRecord);
		}
	}

	@Override
	public void onDestroyView() {
		// Unregistered before super so no result reaches this fragment once its views are torn
		// down.
		Vaccine.getInstance().unregisterEditBabyVaccineObserver(this);
		super.onDestroyView();
	}

	@Override
	public void onEditBabyVaccineRes(int requestId, int errorCode) {
		// The dialog is hidden for every code; 0 closes the screen, 1091 returns with no message,
		// and any other code shows the save error toast.
		ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_PROGRESS);
		if (errorCode == 0) {
			popSelfFragment();
		} else if (errorCode == 1091) {
			return;
		} else {
			Toast.makeText(getActivity(), R.string.vaccine_record_save_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1003 is the preview launched by startPreviewPhotos, and OK there opens the editor; 1002
		// is the editor, whose OK result is applied. Any other code goes to the base class.
		switch (requestCode) {
			case 1003:
				if (resultCode == Activity.RESULT_OK) {
					startEditPhotos();
				}
				break;
			case 1002:
				if (resultCode == Activity.RESULT_OK) {
					updateResponseData(data.getBundleExtra("args"));
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private void onClickAddPhoto() {
		// The photo menu comes from the base class; chosen photos come back through
		// onPhotoCropped.
		choosePhotoMenu();
	}

	private void onClickPhoto() {
		// Tapping the photo opens the preview only when the record has a remote or a local photo.
		if (!hasPhoto()) {
			return;
		}
		startPreviewPhotos();
	}

	/**
	 * True when either the remote photo array or the local photo array has at least one entry.
	 */
	private boolean hasPhoto() {
		if (mRecord.getPhoto() != null && mRecord.getPhoto().length() > 0) {
			return true;
		}
		if (mRecord.getLocalPhoto() != null && mRecord.getLocalPhoto().length() > 0) {
			return true;
		}
		return false;
	}

	private void updatePhotoView() {
		// Remote photos win over local ones, and only the first entry is shown. For example, photo
		// [] and localPhoto ["/a.jpg"] displays that file and hides the add button.
		if (mRecord.getPhoto() != null && mRecord.getPhoto().length() > 0) {
			BabyUtility.displayPhotoImage(mRecord.getPhoto().optString(0), mWebImagePhoto);
		} else if (mRecord.getLocalPhoto() != null && mRecord.getLocalPhoto().length() > 0) {
			BabyUtility.displayPhotoFile(mRecord.getLocalPhoto().optString(0), mWebImagePhoto);
		} else {
			// With no photo the add button stays visible, drawn as disabled when the record is
			// read-only.
			if (!isEditable()) {
				mBtnAddPhoto.setImageResource(R.drawable.addphoto_disable);
			}
			mBtnAddPhoto.setVisibility(View.VISIBLE);
			return;
		}
		mBtnAddPhoto.setVisibility(View.GONE);
	}

	private void updateDetail() {
		mDetail.setText(mRecord.getNote());
	}

	@Override
	public void onPhotoCropped(final Uri imageUri) {
		// A single URI is wrapped into a one-element array so both overloads open the editor the
		// same way.
		if (imageUri == null) {
			return;
		}

		startEditPhotos(new Uri[]{imageUri});
	}

	@Override
	public void onPhotoCropped(final Uri[] imageUri) {
		if (imageUri == null || imageUri.length == 0) {
			return;
		}

		startEditPhotos(imageUri);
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

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			updateResponseData(data.getBundleExtra("args"));
		}
	}

	/**
	 * The photo lists and the note are read now, but applied through runOnResume so the record and
	 * views change while the fragment is resumed; both photo arrays and the note are replaced as a
	 * whole.
	 */
	private void updateResponseData(Bundle data) {
		final ArrayList<String> localPhotos = data.getStringArrayList("localPhotos");
		final ArrayList<String> urlPhotos = data.getStringArrayList("urlPhotos");
		data.getStringArrayList("deletedPhotos");
		final String content = data.getString("content");

		runOnResume(new BaseFragment.DoItOnResume() {

			@Override
			public void doIt() {
				mRecord.setPhoto(new JSONArray(urlPhotos));
				mRecord.setLocalPhoto(new JSONArray(localPhotos));

				mRecord.setNote(content);

				updatePhotoView();

				updateDetail();
			}
		});
	}

	private void startPreviewPhotos() {
		// The JSON arrays become string lists for the gallery. The current text of the note field,
		// not mRecord's note, is passed so unsaved typing carries over, and the mode argument is 0
		// when editable and 1 otherwise.
		ArrayList<String> urlPhotos = Network.parseArrayListStringValue(mRecord.getPhoto());
		ArrayList<String> localPhotos = Network.parseArrayListStringValue(mRecord.getLocalPhoto());

		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.theme = R.style.GalleryActivity;
		data.args = VaccineViewPhotoFragment.createArguments(urlPhotos, localPhotos, null, 0, isEditable() ? 0 : 1, mDetail.getText().toString());
		data.clz = VaccineViewPhotoFragment.class;
		data.tag = data.clz.getName();
		BaseReflectActivity.startReflectActivityForResult(this, 1003, data);
	}

	/**
	 * Opens the editor with the record's current photos and note text; its result returns as
	 * request 1002.
	 */
	private void startEditPhotos() {
		ArrayList<String> urlPhotos = Network.parseArrayListStringValue(mRecord.getPhoto());
		ArrayList<String> localPhotos = Network.parseArrayListStringValue(mRecord.getLocalPhoto());

		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.args = VaccineEditPhotoFragment.createArguments(urlPhotos, localPhotos, null, mDetail.getText().toString());
		data.clz = VaccineEditPhotoFragment.class;
		data.tag = data.clz.getName();
		BaseReflectActivity.startReflectActivityForResult(this, 1002, data);
	}

	/**
	 * Same as the editor launch above, with the newly picked URIs added to the arguments.
	 */
	private void startEditPhotos(Uri[] uri) {
		ArrayList<String> urlPhotos = Network.parseArrayListStringValue(mRecord.getPhoto());
		ArrayList<String> localPhotos = Network.parseArrayListStringValue(mRecord.getLocalPhoto());

		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.args = VaccineEditPhotoFragment.createArguments(uri, urlPhotos, localPhotos, null, mDetail.getText().toString());
		data.clz = VaccineEditPhotoFragment.class;
		data.tag = data.clz.getName();
		BaseReflectActivity.startReflectActivityForResult(this, 1002, data);
	}
}
