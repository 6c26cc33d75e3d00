/*
 * Lets the user create or edit one diary entry made of text, a share switch, a date, up to
 * MAX_PHOTOS photos and an optional location, then saves it through DiaryData. The photo state is
 * kept in parallel lists: server photos in mUrlPhotos, newly attached ones in mLocalPhotos,
 * removed server photos in mDeletedPhoto, and size ratios in mSizeInfo. mNphotos is the sum of the
 * first two lists, and it drives the grid, the crop picker limit and the Done button. Location can
 * come from the network provider's listener, from a photo's EXIF GPS after a prompt, or from
 * another screen's result. Each of these sets mLocation and then geocodes it on a worker thread
 * into mLocAddress.
 */
package com.velvivex.guardiancare.diary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.guardiancare.MapFavorConfig;
import com.velvivex.guardiancare.PreviewDiaryActivity;
import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment.MenuDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnDialogButtonClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnMenuClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZAlertOkCancelFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZConfirmDialogFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropFileUtils;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility.IPermissionCallback;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hooks into BasePhotoCropFragment through getCropParams and the onPhotoCropped callbacks, which
 * feed picked images into addImage.
 */
public class EditDiaryFragment extends BasePhotoCropFragment {
    private EditText		mEditText;
    private ImageButton		mImageBtnLoc;
    private ImageButton		mImageBtnTime;
    private TextView        mLocTextView;
    private Switch			mSwitch;

    /**
     * The entry being edited, or null when the arguments carry id 0 and a new entry is being
     * written.
     */
    private DiaryData.DiaryEvent mDiary;
 	
   	/**
   	 * Date shown in the title and stored as the entry's _time; it is replaced by the picker's
   	 * choice when the view is rebuilt.
   	 */
   	private GregorianCalendar	mCurDate;
   	private Location 			mLocation;
   	private String 				mLocAddress;
   	/**
   	 * Uri strings of images attached in this session plus the entry's pending attachments; in the
   	 * grid they are shown after the server photos.
   	 */
   	private ArrayList<String> 	mLocalPhotos;
   	/**
   	 * Server photo entries the user removed; they are handed to the event as deletedPhoto on
   	 * submit.
   	 */
   	private ArrayList<String> 	mDeletedPhoto;
	/**
	 * Always recomputed as server count plus local count after any change to either list; never
	 * incremented by hand.
	 */
	private int					mNphotos;
	/**
	 * Size ratios in grid order, joined with ";" into the "sizeinfo" key on submit and split on
	 * ";" when an entry is loaded.
	 */
	private ArrayList<Double>  	mSizeInfo;

   	private GridView 				mPhotoList;
	private PhotoListAdapter 		mPhotoListAdapter;
	private ArrayList<String> 		mUrlPhotos;
	/**
	 * Picker settings: no cropping, multiple selection, and multipleLimited kept at MAX_PHOTOS
	 * minus mNphotos so the picker offers only the free slots.
	 */
	private CropParams              mCropParams;

	/**
	 * Pending prompt posted on mLocTextView; kept so that a newer photo or the view's teardown can
	 * cancel it.
	 */
	private UsePhotoGPSRunnable mUsePhotoGPSAlertRunnable;
	
	/**
	 * True while the entry has a location attached; it controls whether location keys are written
	 * on submit.
	 */
	private boolean 				mbEnableLocation;
	/**
	 * True while locationListener may be registered with the LocationManager; onDestroy and the
	 * remove paths check it before unregistering.
	 */
	private boolean 				mbEnableUpdates;

	ZAlertOkCancelFragment mAlertDialog;
	ZConfirmDialogFragment mDelDialog;
	/**
	 * Held across pushZFragment so that onViewCreated can read the chosen time when this
	 * fragment's view comes back.
	 */
	DateTimePickerFragment mTimePickerFragment;

	public static final int MAX_PHOTOS = 3;

    public static EditDiaryFragment newInstance(Bundle args) {
        EditDiaryFragment fragment = new EditDiaryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the bundle for newInstance; an id of 0 starts a new entry, and fromWall changes
     * whether a new entry reports its id back to the activity.
     */
    public static Bundle createArguments(int id, boolean fromWall) {
        Bundle args = new Bundle();
        args.putInt(DIARY_ARG_KEY_ID, id);
        args.putBoolean(DIARY_ARG_KEY_FROMWALL, fromWall);
        return args;
    }

    public EditDiaryFragment() {
    }
    
	private static final String DIARY_ARG_KEY_ID = "diaryid";
    private static final String DIARY_ARG_KEY_FROMWALL = "fromwall";

    /**
     * Keys for onSaveInstanceState; onCreate reads every one of them back after a restart.
     */
    private static final String DIARY_ARG_KEY_DATE = "date";
    private static final String DIARY_ARG_KEY_PHOTO_NUMBER = "photo_number";
    private static final String DIARY_ARG_KEY_LOCAL_PHOTOS = "local_photos";
    private static final String DIARY_ARG_KEY_DELETED_PHOTOS = "deleted_photos";

    private static final String DIARY_ARG_KEY_SIZE_INFO = "size_info";
    private static final String DIARY_ARG_KEY_URL_PHOTOS = "url_photos";

    private static final String DIARY_ARG_KEY_CROP_PARAM_URI = "crop_param_uri";

    private static final String DIARY_ARG_KEY_ENABLE_LOCATION = "enable_location";
    private static final String DIARY_ARG_KEY_ENABLE_UPDATES = "enable_updates";
    private static final String DIARY_ARG_KEY_LOCATION = "location";
    private static final String DIARY_ARG_KEY_LOC_ADDRESS = "loc_address";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresh empty state comes first, so initDiary can append the stored entry's data into
        // these lists.
        mNphotos = 0;	  
        mLocalPhotos = new ArrayList<String>();
        mDeletedPhoto = new ArrayList<String>();
        mSizeInfo = new ArrayList<Double>();
        mUrlPhotos = new ArrayList<String>();

        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = true;
        mCropParams.multipleLimited = MAX_PHOTOS;

        mbEnableLocation = false;
        mbEnableUpdates = false;

        // A missing id defaults to 0, which skips the lookup and leaves mDiary null.
        int mDiaryID = getArguments().getInt(DIARY_ARG_KEY_ID, 0);

        if (mDiaryID != 0) {
            mDiary = DiaryData.sInstance.mDiaryList.eventWithID(mDiaryID);
        }
        
        // CheckBeforeEdit here is paired with CheckAfterEdit in onDestroy for the same mDiary.
        if (mDiary != null) {
            DiaryData.CheckBeforeEdit(mDiary);
            initDiary();
        }
        if (mCurDate == null) {
            mCurDate = new GregorianCalendar();
        }

        // Saved state is applied after initDiary, so the user's unsaved edits replace the values
        // loaded from the stored entry.
        if (savedInstanceState != null) {
            mCurDate = (GregorianCalendar) savedInstanceState.getSerializable(DIARY_ARG_KEY_DATE);
            mNphotos = savedInstanceState.getInt(DIARY_ARG_KEY_PHOTO_NUMBER);	  
            mLocalPhotos = savedInstanceState.getStringArrayList(DIARY_ARG_KEY_LOCAL_PHOTOS);
            mDeletedPhoto = savedInstanceState.getStringArrayList(DIARY_ARG_KEY_DELETED_PHOTOS);
            double[] sizeinfo = savedInstanceState.getDoubleArray(DIARY_ARG_KEY_SIZE_INFO);
            mSizeInfo.clear();
            // The Bundle holds a primitive double[], so the ratios are copied back into the boxed
            // list one by one.
            for (int i = 0; i < sizeinfo.length; i++) {
                mSizeInfo.add(sizeinfo[i]);
            }
            mUrlPhotos = savedInstanceState.getStringArrayList(DIARY_ARG_KEY_URL_PHOTOS);

            Uri param_uri = savedInstanceState.getParcelable(DIARY_ARG_KEY_CROP_PARAM_URI);
            if (param_uri != null) {
                mCropParams.uri = param_uri;
            }

            mbEnableLocation = savedInstanceState.getBoolean(DIARY_ARG_KEY_ENABLE_LOCATION);
            mbEnableUpdates = savedInstanceState.getBoolean(DIARY_ARG_KEY_ENABLE_UPDATES);
            mLocation = savedInstanceState.getParcelable(DIARY_ARG_KEY_LOCATION);
            mLocAddress = savedInstanceState.getString(DIARY_ARG_KEY_LOC_ADDRESS);
        }
    }
	
	/**
	 * Copies the stored entry's date, coordinates, address, size ratios, server photos and
	 * attachments into the editable fields.
	 */
	private void initDiary() {
		mCurDate = mDiary._time;
		// 1024 is passed as the fallback and then compared, so a location is restored only when
		// both coordinates parse to something other than that value.
		double longitude = Network.parseDoubleValue(mDiary._event, "longitude", 1024);
		double latitude = Network.parseDoubleValue(mDiary._event, "latitude", 1024);
		if (longitude != 1024 && latitude != 1024) {
			mbEnableLocation = true;
			setLocation(latitude, longitude);
			mLocAddress = Network.parseStringValue(mDiary._event, "address", "");
			// An entry saved without an address text shows formatted coordinates instead, as
			// produced by getLocationString.
			if (TextUtils.isEmpty(mLocAddress)) {
				mLocAddress = getLocationString(mLocation);
			}
		}

		String sizeinfo = Network.parseStringValue(mDiary._event, "sizeinfo", "");		
		if (sizeinfo.length() > 0) {
			// For example, "1.0;0.75" gives the ratios 1.0 and 0.75, in the same order as the
			// photos.
			String[] tempinfo = sizeinfo.split(";");
			for (int i = 0; i < tempinfo.length; i++) {
				Double size = Double.parseDouble(tempinfo[i]);
				mSizeInfo.add(size);
			}
		}

		JSONArray photoArray = Network.parseJSONArrayValue(mDiary._event, "photo");
		if (photoArray != null) {
			try {
				// If a JSONException is thrown, the loop stops and the photos read before the
				// failure are kept.
				for (int i = 0; i < photoArray.length(); i++){
					mUrlPhotos.add(photoArray.get(i).toString());
				}
			} catch (JSONException e) {
			}
		}

		if (mDiary.attachments != null) {
		    for (int i = 0; i < mDiary.attachments.size(); i++) {
		        String attachment = mDiary.attachments.get(i);
	           	mLocalPhotos.add(attachment);
		    }
		}
		
		// pad missing size info of the url photos with a default ratio
		if (mSizeInfo.size() < mUrlPhotos.size() && 0 ==  mLocalPhotos.size()) {
			// For example, 3 server photos with 1 stored ratio and no local photos gives missing =
			// 2, so two ratios of 1.0 are appended and the list matches the photo count.
			int missing = mUrlPhotos.size() - mSizeInfo.size();
			for (int i = 0; i < missing; i++) {
				mSizeInfo.add(1.0);
			}
		}	
	}
	
	@Override
	public void onDestroy() 
	{	
		if (mDiary != null) {
			DiaryData.CheckAfterEdit(mDiary);
		}
		
		// locationListener is unregistered only when an update request may still be active;
		// otherwise removeUpdates is skipped.
		if (mbEnableUpdates) {
			removeUpdates();
		}
		
		super.onDestroy();	
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {   	
        View v = inflater.inflate(R.layout.editdiary, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();

        // Done disables itself before submitting, so a second tap cannot save the entry again
        // while the activity finishes.
        super.setRightTextButton(R.string.done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableRightTextButton(false);
                onClickDone();
            }
        });

        // A non-null picker means the view is being rebuilt after the date picker was pushed, so
        // its selection is applied once and the reference is then dropped.
        if (mTimePickerFragment != null) {
            GregorianCalendar time = mTimePickerFragment.getSelectedTime();
            if (time != null) mCurDate = time;

            mTimePickerFragment = null;
        }

        mEditText = (EditText) view.findViewById(R.id.extractEditText);
        mEditText.addTextChangedListener(new ContentTextWatcher());

        mSwitch = (Switch) view.findViewById(R.id.switchCheck);

        mImageBtnTime = (ImageButton) view.findViewById(R.id.imageButton_time);
        mImageBtnTime.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickTime();
            }
        });

        mImageBtnLoc = (ImageButton) view.findViewById(R.id.imageButton_loc);
        mLocTextView = (TextView) view.findViewById(R.id.textView_btnLoc);
        mLocTextView.setText("");
        mImageBtnLoc.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickLoc();
            }
        });

        // Only an existing entry fills the text and switch; the cursor is placed after the last
        // character.
        if (mDiary != null) {
            String content = Network.parseStringValue(mDiary._event, "content", "");
            mEditText.setText(content);
            int len = content.length();
            mEditText.setSelection(len);

            // The "shared" flag is read as a boolean here, but submitDiaryEventData writes it back
            // as 1 or 0.
            boolean enableSharedFB = Network.parseBooleanExValue(mDiary._event, "shared",false);
            mSwitch.setChecked(enableSharedFB);
        }

        // Recounted before the adapter is attached, because getCount and the add cell depend on
        // mNphotos. For example, 2 server photos and 0 local give 2, which leaves a picker limit
        // of 1.
        mNphotos = getURLphotoNum() + mLocalPhotos.size();
        mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
        UpdateDoneBtn();

        mPhotoList = (GridView)view.findViewById(R.id.gridView_photo);
        mPhotoListAdapter = new PhotoListAdapter(this);
        mPhotoList.setAdapter(mPhotoListAdapter);

        UpdateLocButtonState();

        // The title shows only the date part of mCurDate, in the default locale's medium style.
        setCustomTitle(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mCurDate.getTime()));

        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);

        TextUtility.applyTextSizeSetting(mEditText);
    }

    @Override
    public void onDestroyView() {
        // The delete confirmation is dismissed with the view, so its callback cannot run doDelele
        // against a grid that is gone.
        if (mDelDialog != null) {
            mDelDialog.dismiss();
            mDelDialog = null;
        }

        // A pending photo GPS prompt is cancelled through the same view it was posted to, before
        // that view reference is cleared.
        if (mUsePhotoGPSAlertRunnable != null) {
            mLocTextView.removeCallbacks(mUsePhotoGPSAlertRunnable);
            mUsePhotoGPSAlertRunnable = null;
        }
        // Setting this to null makes UpdateLocButtonState, onLocationChanged and
        // UsePhotoGPSRunnable return early until a view exists again.
        mLocTextView = null;

        super.onDestroyView();
    }

    /**
     * Re-evaluates the Done button on every edit, so it turns on as soon as text appears and off
     * when the text and photos are both empty.
     */
    private class ContentTextWatcher implements TextWatcher {
        public void	afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence source, int start,
                                      int end, int dest) {
        }

        public void onTextChanged(CharSequence source, int start,
                                  int end, int dest) {
            UpdateDoneBtn();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DIARY_ARG_KEY_DATE, mCurDate);
        outState.putInt(DIARY_ARG_KEY_PHOTO_NUMBER, mNphotos);
        outState.putStringArrayList(DIARY_ARG_KEY_LOCAL_PHOTOS, mLocalPhotos);
        outState.putStringArrayList(DIARY_ARG_KEY_DELETED_PHOTOS, mDeletedPhoto);
        // The ratio list is stored as a primitive array, and onCreate rebuilds the list from it.
        double[] sizeinfo = new double[mSizeInfo.size()];
 	   	for (int i = 0; i < mSizeInfo.size(); i++) {
 	   	    sizeinfo[i] = mSizeInfo.get(i);
 	   	}
        outState.putDoubleArray(DIARY_ARG_KEY_SIZE_INFO, sizeinfo);
        outState.putStringArrayList(DIARY_ARG_KEY_URL_PHOTOS, mUrlPhotos);

        // The pending capture Uri is saved, so a result that arrives after the process restarts
        // still has its target.
        if (mCropParams.uri != null) {
            outState.putParcelable(DIARY_ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }

        outState.putBoolean(DIARY_ARG_KEY_ENABLE_LOCATION, mbEnableLocation);
        outState.putBoolean(DIARY_ARG_KEY_ENABLE_UPDATES, mbEnableUpdates);
        outState.putParcelable(DIARY_ARG_KEY_LOCATION, mLocation);
        outState.putString(DIARY_ARG_KEY_LOC_ADDRESS, mLocAddress);
    }

    /**
     * Returns 0 instead of failing when the list is null.
     */
    private int getURLphotoNum() {
        if (mUrlPhotos == null)
            return 0;
        else
            return mUrlPhotos.size();
    }

    private int getLocalphotoNum(){
        if ( mLocalPhotos==null)
            return 0;
        else
            return mLocalPhotos.size();
    }

    /**
     * Done is enabled when the text is non-empty or at least one photo is attached, so a
     * photo-only entry can be saved.
     */
    private void  UpdateDoneBtn() {
        String txt = mEditText.getText().toString();
        if ((txt != null && txt.length()>0) || (mNphotos>0))
            enableRightTextButton(true);
        else
            enableRightTextButton(false);

    }

    /**
     * Saves synchronously through DiaryData and then closes the hosting activity; any result set
     * in submitDiaryEventData is already in place.
     */
    private void onClickDone() {
    	submitDiaryEventData();
        getActionBarBaseActivity().finish();
    }
    
	/**
	 * Builds the entry's JSON from the editor state, attaches the photo lists to the event, and
	 * then either adds a new entry or updates the existing one.
	 */
	private void submitDiaryEventData() {
		JSONObject everydayDiary = new JSONObject();
		JSONObject sharedDiary = new JSONObject();
				
		try {
			String content = mEditText.getText().toString();
			if (content == null) content = "";
			everydayDiary.put("content", content);
			// The switch is stored as 1 or 0.
			int shared = mSwitch.isChecked() ? 1 : 0; 
			everydayDiary.put("shared", shared);		
			// Location keys are written only while a location is attached. If mLocation is null
			// the coordinates fall back to 0, and a null address becomes "".
			if (mbEnableLocation) {
				String address = mLocAddress;
				if (address == null) address = "";
				everydayDiary.put("address", address);
				everydayDiary.put("longitude", mLocation != null ? mLocation.getLongitude() : 0);
				everydayDiary.put("latitude", mLocation != null ? mLocation.getLatitude() : 0);
			}
            // For example, ratios 1.0 and 0.75 become "1.0;0.75"; the key is left out when there
            // are no ratios.
            String sizestring = "";
            for (int i = 0; i < mSizeInfo.size(); i++) {
                sizestring = sizestring.concat(mSizeInfo.get(i).toString());
                if (i < mSizeInfo.size() - 1) {
                    sizestring = sizestring.concat(";");
                }
            }	
			if (mSizeInfo.size() > 0) {
				everydayDiary.put("sizeinfo", sizestring);
			}
            // Only an existing entry writes its remaining server photos; a new entry has none, and
            // its images travel as attachments.
            if( mDiary != null )  // existing diary
			{
                if (mUrlPhotos != null && mUrlPhotos.size() > 0) {
                    everydayDiary.put("photo", new JSONArray(mUrlPhotos));
				}
				// An existing entry keeps the owner id it already had and writes it only when that
				// id is non-zero; a new entry takes the current user's id from Network.
				int userid = Network.parseIntValue(mDiary._event, "userid", 0);
				if (userid != 0) {
					everydayDiary.put("userid", userid);
				}
			} else {
				int userid = Network.getInstance().getUserId();
				everydayDiary.put("userid", userid);
			}
			
		} catch (JSONException e1) {
		}
		
		// A new entry is built with id 0, which later selects the add branch below.
		DiaryData.DiaryEvent evt;
		if(mDiary == null) {
			evt = new DiaryData.DiaryEvent(0);		
		}
		else
			evt = mDiary;
		
		// The lists are assigned only when non-empty, so an existing event keeps its previous
		// deletedPhoto or attachments when this session added none.
		if(mDeletedPhoto.size()>0) {
			evt.deletedPhoto = mDeletedPhoto;
		}
		if(mLocalPhotos.size()>0) {
			evt.attachments = mLocalPhotos;
		}
		
		// The JSON built above replaces the whole _event, so any key not written here is absent
		// from the saved entry.
		evt._event = everydayDiary;
		evt._time = mCurDate;
		evt._modifyTime = new GregorianCalendar();
	
		// Id 0 means the entry has not been stored yet and is added; any other id is edited in
		// place.
		if(evt._diaryid == 0){	
			boolean addNew = true;
			// Opened from the wall, a new entry reports its id only when it has local photos; from
			// anywhere else it always reports it.
			if(getArguments().getBoolean(DIARY_ARG_KEY_FROMWALL, false)) {
			    addNew = mLocalPhotos != null && mLocalPhotos.size() > 0;
			}

			DiaryData.addDiary(evt);

			if (addNew) {
			    // evt._diaryid is read after DiaryData.addDiary has run.
			    setResult(evt._diaryid);
			}
		}else{
			// update diary after deleted photo.
			if(mUrlPhotos!=null &&  mUrlPhotos.size()>0) {
				evt._hasphoto = true;
			} else {
				evt._hasphoto = false;
			}
			DiaryData.editDiary(evt);
		}
	}

    /**
     * The id goes under the "addNew" extra with RESULT_OK on the hosting activity, which the
     * caller receives when onClickDone finishes it.
     */
    private void setResult(int id) {
        Intent intent = new Intent();
        intent.putExtra("addNew", id);
        getActionBarBaseActivity().setResult(Activity.RESULT_OK, intent);
    }

    private void onClickAddPhoto() {
        choosePhotoMenu();
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    /**
     * Both overloads may show the limit toast, but addImage itself refuses every image once
     * mNphotos reaches MAX_PHOTOS. For example, with 2 photos and 3 picked, the toast shows and
     * only the first picked image is added.
     */
    @Override
    public void onPhotoCropped(Uri uri) {
        Log.d("EditDiaryFragment", "onPhotoCropped uri = " + uri);
        if (null == uri) {
            return;
        }

        if (mNphotos + 1 > MAX_PHOTOS) {
            showAlertPhotosNumberLimited();
        }

        addImage(uri);
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        Log.d("EditDiaryFragment", "onPhotoCropped uri = " + uris);
        if (null == uris || uris.length == 0) {
            return;
        }

        if (mNphotos + uris.length > MAX_PHOTOS) {
            showAlertPhotosNumberLimited();
        }

        for (int i = 0; i < uris.length; i++) {
            addImage(uris[i]);
        }
    }

    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String message) {
    }

    /**
     * The string resource is a format pattern that receives MAX_PHOTOS.
     */
    private void showAlertPhotosNumberLimited() {
        String max_warn = String.format(getString(R.string.max_photo_alert),
                MAX_PHOTOS);
        Toast.makeText(getActivity(), max_warn, Toast.LENGTH_LONG).show();
    }
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Focus and the soft keyboard are requested on every resume, including the return from the
		// preview or the date picker.
		mEditText.requestFocus();
 	    showSoftInput(mEditText);
		
	}

	/**
	 * Removes the photo at a grid position, using the same layout as the grid: server photos
	 * first, then local ones.
	 */
	private void doDelele(int pos)
    {
    	int numUrl = getURLphotoNum();
	    // For example, with 2 server photos, position 3 removes local index 1. Only a server photo
	    // is recorded in mDeletedPhoto.
	    if (pos < numUrl) { 
		    mDeletedPhoto.add(mUrlPhotos.get(pos));
		    mUrlPhotos.remove(pos);		    	
	    } else {
	    	mLocalPhotos.remove(pos - numUrl);
	    }
	    // The ratio at the same position is dropped when it exists, keeping the ratio list aligned
	    // with the grid.
	    if (pos < mSizeInfo.size()) {
	        mSizeInfo.remove(pos);
	    }
	
	    // After removal, the count, the picker limit, the Done button and the grid are all
	    // refreshed from the lists.
	    mNphotos = getURLphotoNum() + mLocalPhotos.size();
	    mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
		
	    UpdateDoneBtn();
	    mPhotoListAdapter.notifyDataSetChanged();
    }
	
	/**
	 * Asks for confirmation before deleting; curPos is the grid position captured when the long
	 * press happened.
	 */
	private void onLongClickPhoto(final int curPos)
	{
		mDelDialog = ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
				// Both buttons clear mDelDialog, so onDestroyView dismisses only a dialog that is
				// still open.
				mDelDialog = null;
		        doDelele(curPos);
			}

			@Override
			public void doNegativeClick() {
				mDelDialog = null;
			}
		});
		mDelDialog.show(getFragmentManager(), "confirmdialog");
	}
    
    /**
     * Hands all four lists and the tapped position to the preview screen in edit mode; the edited
     * lists return in onActivityResult.
     */
    private void onClickPhoto(int pos) {
    	startPreviewDiaryActivity(mLocalPhotos, mUrlPhotos, mDeletedPhoto, mSizeInfo, pos, true);
    }
	
	/**
	 * Grid of photo cells followed by an optional add cell. It reaches the fragment through the
	 * weak reference from WeakReferenceBaseAdapter.
	 */
	private static class PhotoListAdapter extends WeakReferenceBaseAdapter<EditDiaryFragment> {
  	   
   	   public PhotoListAdapter(EditDiaryFragment fragment) {
   		   super(fragment);
   	   }	 
   	   
       @Override
       public int getCount() {
    	   // The add cell is appended only while there is a free slot. For example, 2 photos give
    	   // 3 cells with the add cell last, and 3 photos give 3 cells with no add cell.
    	   if (getReference().mNphotos < MAX_PHOTOS)
    		   return getReference().mNphotos + 1;
    	   else
    		   return getReference().mNphotos;
       }
	  
       @Override
       public Object getItem(int position) {
    	   return null;
       }	  

       @Override
       public long getItemId(int position) {
    	   return 0;
       }
      
       @Override
       public View getView(final int position, View convertView, ViewGroup parent) {	         
   	       // Every call inflates a new view and holder; convertView is not reused.
   	       ViewHolder holder = new ViewHolder();
   	       View viewItem = null;  	       

           // The cell at index mNphotos is the add button; every lower index is a photo.
           if( position == getReference().mNphotos)
           {
        	   LayoutInflater inflater = (LayoutInflater)getReference().getActivity().
                     getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	   viewItem = inflater.inflate(R.layout.editdiary_additem, null);  

        	   holder.addbutton = (ImageButton) viewItem.findViewById(R.id.imagebutton_addphoto);

			   holder.addbutton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    getReference().onClickAddPhoto();
				}
			   });
           }
           else
           {
        	   LayoutInflater inflater = (LayoutInflater)getReference().getActivity().
                     getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           	   viewItem = inflater.inflate(R.layout.editdiary_photoitem, null);
                  
               viewItem.setOnClickListener(new OnClickListener()
               {
            	   public void onClick(View v)
            	   {
            		   // The grid position is read from the image's tag, set at the end of
            		   // getView, and not from the listener's captured position.
            		   ViewHolder holder = (ViewHolder)v.getTag();
            		   if (holder != null) {
            			   Integer curtag = (Integer)holder.image.getTag();
                		   if (curtag != null) {
                		       int curpos = (int)curtag;
                		       getReference().onClickPhoto(curpos);
                		   }
            		   }
            	   }
               });
               
               viewItem.setOnLongClickListener(new OnLongClickListener()
               {

				   @Override
				   public boolean onLongClick(View v) {
					   ViewHolder holder = (ViewHolder)v.getTag();
            		   if (holder != null) {
            			   Integer curtag = (Integer)holder.image.getTag();
               			   if (curtag != null) {
               			       int curpos = (int)curtag;
               			       getReference().onLongClickPhoto(curpos);
               			   }
            		   }
					   // Returning true consumes the long press, so the plain click listener does
					   // not fire as well.
					   return true;
				   }
            	   
               });

        	   holder.image = (WebImageView)viewItem.findViewById(R.id.imageView_editphoto);
           }
           viewItem.setTag(holder);
           
		   if( position != getReference().mNphotos )  // photo item
		   {
			   // The size is taken from the measured size first, then the laid-out size, then the
			   // parent's layout params, for cells that have not been laid out yet.
			   int imgHeight = holder.image.getMeasuredHeight();
			   int imgWidth = holder.image.getMeasuredWidth();
			   if (imgHeight == 0 || imgWidth == 0) {
				   imgHeight = holder.image.getHeight();
				   imgWidth = holder.image.getWidth();
			   }
			   if (imgHeight == 0 || imgWidth == 0) {
				   FrameLayout imageParent = (FrameLayout) holder.image.getParent();
				   ViewGroup.LayoutParams params = imageParent.getLayoutParams();
				   if (params != null) {
					   imgHeight = params.height;
					   imgWidth = params.width;
				   }
			   }

				holder.image.setPadding(0, 0, 0, 0);
				holder.image.setScaleType(ScaleType.CENTER_CROP);

           		// Positions below the server photo count load from a URL; higher positions map
           		// into mLocalPhotos, offset by that count.
           		int numUrl = getReference().getURLphotoNum();
           		if (position < numUrl) {
					BabyUtility.displayPhotoImage(getReference().mUrlPhotos.get(position), holder.image);
				}
           		else {
           			BabyUtility.displayPhotoFile(getReference().mLocalPhotos.get(position - numUrl), holder.image);
           		}
           		// This tag is the position the click and long-press listeners read back.
           		holder.image.setTag(position);
           }
           return viewItem;
    	}

       public final class ViewHolder{
           public WebImageView image;
   	       public ImageButton addbutton;
   	       public String imgPath;
       }    
    }
       
    /**
     * Shows the address text and the selected icon while a location is attached, and a blank label
     * and the plain icon otherwise; it does nothing once the view is gone.
     */
    private void UpdateLocButtonState() {
        if (null == mLocTextView) {
            return;
        }

        if (mbEnableLocation) {
            if (TextUtils.isEmpty(mLocAddress)) {
                mLocAddress = "";
            }

            mLocTextView.setText(mLocAddress);
            mImageBtnLoc.setImageResource(R.drawable.location_selected);
        } else {
            mLocTextView.setText("");
        	mImageBtnLoc.setImageResource(R.drawable.location);
        }
    }

    protected void onMenuMapLocation() {

    }

    /**
     * Every branch ends with mbEnableUpdates set to true and GetLocationInfo called. An active
     * registration is cleared first, so the listener is registered again from a clean state.
     */
    protected void onMenuUseCurrentLocation() {
        if (mbEnableLocation) {
            if (mbEnableUpdates) {
                removeUpdates();

                GetLocationInfo();
            } else {
                mbEnableUpdates = true;

                GetLocationInfo();
            }
        } else {
            mbEnableLocation = true;
            UpdateLocButtonState();

            mbEnableUpdates = true;

            GetLocationInfo();
        }
	}

    /**
     * Menu for a missing location when the map option is on: entry 0 uses the current position and
     * entry 1 the map. Both first go through requestLocationPermission.
     */
    protected void showLocMenu0() {
        MenuDialogFragment dialog = MenuDialogFragment.newInstance(0, R.array.menu_location_0, new OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        requestLocationPermission(new IPermissionCallback() {

                            @Override
                            public void onGranted() {
                                onMenuUseCurrentLocation();
                            }

                        });
                        break;

                    case 1:
                        requestLocationPermission(new IPermissionCallback() {

                            @Override
                            public void onGranted() {
                                onMenuMapLocation();
                            }

                        });
                        break;
                }
            }
        });
        dialog.show(getFragmentManager(), "menu_location_0");
    }

    /**
     * Menu for an attached location when the map option is on, titled with the current address;
     * entry 2 removes the location without a permission request.
     */
    protected void showLocMenu1() {
        MenuDialogFragment dialog = MenuDialogFragment.newInstance(mLocAddress, R.array.menu_location_1, new OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        requestLocationPermission(new IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                onMenuUseCurrentLocation();
                            }

                        });
                        break;

                    case 1:
                        requestLocationPermission(new IPermissionCallback() {

                            @Override
                            public void onGranted() {
                                onMenuMapLocation();
                            }

                        });
                        break;
                    case 2:
                        onMenuRemoveLocation();
                        break;
                }
            }
        });
        dialog.show(getFragmentManager(), "menu_location_1");
    }

    /**
     * Menu for a missing location when the map option is off, with only the current-position
     * entry.
     */
    protected void showLocMenu2() {
        MenuDialogFragment dialog = MenuDialogFragment.newInstance(0, R.array.menu_location_2, new OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        requestLocationPermission(new IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                onMenuUseCurrentLocation();
                            }

                        });
                        break;
                }
            }
        });
        dialog.show(getFragmentManager(), "menu_location_0");
    }

    /**
     * Menu for an attached location when the map option is off: entry 0 uses the current position
     * and entry 1 removes the location.
     */
    protected void showLocMenu3() {
        MenuDialogFragment dialog = MenuDialogFragment.newInstance(mLocAddress, R.array.menu_location_3, new OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        requestLocationPermission(new IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                onMenuUseCurrentLocation();
                            }

                        });
                        break;
                    case 1:
                        onMenuRemoveLocation();
                        break;
                }
            }
        });
        dialog.show(getFragmentManager(), "menu_location_1");
    }

    /**
     * MapFavorConfig decides whether the map entry is offered, and mbEnableLocation decides
     * whether a remove entry is offered.
     */
    protected void onClickLoc()
	{
		if (MapFavorConfig.sInstance.isMapFavorEnabled()) {
			if (mbEnableLocation) {
				showLocMenu1();
			} else {
				showLocMenu0();
			}
		} else {
			if (mbEnableLocation) {
				showLocMenu3();
			} else {
				showLocMenu2();
			}
		}
	}
	
	/**
	 * Applies a location chosen elsewhere. Any live updates stop first, so the next fix cannot
	 * overwrite the chosen point, and then the location is shown and geocoded.
	 */
	private void setUseMapLocation(Location location) {
		if (mbEnableLocation) {
			if (mbEnableUpdates) {
				mbEnableUpdates = false;
				removeUpdates();	
			}
			
			setLocation(location);	
			UpdateLocButtonState();
			getLocation();		
		}
		else {
			mbEnableLocation = true;
			
			setLocation(location);	
			UpdateLocButtonState();
			getLocation();		
		}
	}
	
	/**
	 * Detaches the location and stops updates. The coordinates stay in mLocation, but the location
	 * keys are no longer written on submit.
	 */
	private void onMenuRemoveLocation()
	{
		if (mbEnableLocation) {
			mbEnableLocation = false;
			if (mbEnableUpdates) {
				mbEnableUpdates = false;
				
				removeUpdates();			
			}
			
		    UpdateLocButtonState();
		}
	}
	
	private LocationListener locationListener = new LocationListener(){
		/* this event occur when status change */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
	         Log.d("Location", "onStatusChanged");
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		        Log.d("Location", "onProviderEnabled");
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		        Log.d("Location", "onProviderDisabled");
		}
		
		@Override
		public void onLocationChanged(Location location) 
		{	
			// Fixes are applied only while the view exists and both flags are set, so a fix that
			// arrives after removal or after a manual choice is ignored.
			if (mLocTextView != null && mbEnableLocation && mbEnableUpdates) {
				setLocation(location);	
				UpdateLocButtonState();
				getLocation();
			}
		}
	};
	
	/**
	 * Uses the network provider only. If it is disabled, the system location settings are opened
	 * and the method returns without registering the listener.
	 */
	private void GetLocationInfo() {		
        //get location service.
        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE); //accuracy 
        criteria.setAltitudeRequired(false); //altitude
        criteria.setBearingRequired(false); // bearing
        criteria.setCostAllowed(true); //cost
        criteria.setPowerRequirement(Criteria.POWER_HIGH); //power
        criteria.setSpeedRequired(false);
        lm.getBestProvider(criteria, true);
        // network provider disabled: open the location settings
		if(!lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
       	    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
       	    getActionBarBaseActivity().startActivityForResult(intent, 0); // link to the location settings page 
       	    return;
		}
		Log.d("Location", "currentProvider: " + android.location.LocationManager.NETWORK_PROVIDER);
		// The last known fix, if there is one, is shown immediately, before the listener delivers
		// fresh fixes.
		Location mLastLocation = lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
		if (mLastLocation != null) {		
			setLocation(mLastLocation);
			UpdateLocButtonState();
			getLocation();
		}	
	    // A minimum time and distance of 0 deliver every fix, and each fix starts a new geocode
	    // through getLocation.
	    lm.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	}
	
	private void removeUpdates() {
		LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(locationListener);
	}
	
	/**
	 * The first fix is copied into a new Location; later fixes overwrite that object, so mLocation
	 * is never the caller's instance.
	 */
	private void setLocation(final Location location) {
		if (mLocation == null) {
			mLocation = new Location(location);	
		}
		else {
		    mLocation.set(location);
		}
		
		// The address starts as formatted coordinates, and getLocation may replace it later with
		// geocoded text.
		mLocAddress = getLocationString(mLocation);
	}
		
	/**
	 * Builds a Location with an empty provider name, for coordinates that come from stored JSON or
	 * photo EXIF data.
	 */
	private void setLocation(final double latitude, final double longtitude) {
		if(mLocation == null) {
			mLocation = new Location("");			
		}
		mLocation.setLatitude(latitude);
		mLocation.setLongitude(longtitude);

		mLocAddress = getLocationString(mLocation);
	}
	
	/**
	 * The coordinates are captured before the thread starts, so the UI-thread check can tell
	 * whether mLocation has moved since the lookup was made.
	 */
	private void getLocation() 
	{
		if (getActivity() == null) return;
		
        final Activity activity = getActivity();
        final Geocoder geocoder = new Geocoder(activity);
        final double latitude = mLocation.getLatitude();
        final double longitude = mLocation.getLongitude();
        // Up to 2 addresses are requested. The first one that passes the checks produces the text,
        // and the return ends the loop.
        new Thread(new Runnable() { @Override public void run() {
        try
        {
	            // getFromLocation blocks on a network lookup, so it runs on a worker thread.
	            List<Address> addresses  = geocoder.getFromLocation(latitude, longitude, 2);
	            if(addresses!=null)
	            for(int i = 0;i < addresses.size();i++){
	            	 Address address  = addresses.get(i); 		            	 
	            	 if (address !=null) {
	            		// An address is used when it has a street name or is the last result. For
	            		// example, if result 0 has no street and result 1 is last, result 1 is
	            		// used.
	            		if(address.getThoroughfare()!=null|| i >= (addresses.size()-1)) {
	            			String addr1 = address.getCountryName();
		            	    String addr2 = address.getCountryCode();
		
		            	    // At least the country name or the country code must exist. If only
		            	    // the code exists, the text starts empty and is built from the parts
		            	    // that follow.
		            	    if (addr1 != null||addr2!= null) 
		            	    {		            	    	
		            	    	StringBuilder SB1 = (addr1 != null) ? new StringBuilder(addr1):new StringBuilder();
		            	    	if (address.getAdminArea() != null) {
		            	    		SB1.append(" ").append(address.getAdminArea());
		            	    	}
		            	    	// The locality is skipped when it equals the admin area, so a name
		            	    	// such as a city-level region is not written twice.
		            	    	if (address.getLocality() != null && !address.getLocality().equals(address.getAdminArea())) {
		            	    		SB1.append(" ").append(address.getLocality());
		            	    	}
		            	    	if (address.getSubLocality() != null) {
		            	    		SB1.append(" ").append(address.getSubLocality());
		            	    	}
		            	    	if (address.getThoroughfare() != null && !address.getThoroughfare().equals("Unnamed Road")) {
		            	    		SB1.append(" ").append(address.getThoroughfare());
		            	    	}
		            	    	
		            	    	final String addressText = SB1.toString();
		            	    	// mLocAddress and the label are touched only on the UI thread.
		            	    	activity.runOnUiThread(new Runnable() { @Override public void run() {
		            	    		// A result for a location that has since changed or been removed is dropped.
		            	    		if (mbEnableLocation && mLocation != null && mLocation.getLatitude() == latitude && mLocation.getLongitude() == longitude) {
		            	    			mLocAddress = addressText;
		            	    			UpdateLocButtonState();
		            	    		}
		            	    	}});
		            	    	return;
		            	    }
	            		}
	            	 }
	            }
       }
       catch (IOException e) {
           	e.printStackTrace();
       }
        }}).start();
	}
	
	private void onClickTime()
	{
		showDatePickerDialog();
	}
	
	private void showDatePickerDialog() {
		// The picker starts at the current date. Its result is read in onViewCreated when this
		// fragment's view is rebuilt.
		mTimePickerFragment = DateTimePickerFragment.newInstance(mCurDate);
        pushZFragment(mTimePickerFragment);
	}
	
    private void startPreviewDiaryActivity(ArrayList<String> localPhotos, ArrayList<String> urlPhotos,
                                           ArrayList<String> deletedPhotos, ArrayList<Double> sizeInfo, int currentPos, boolean isEdit) {
        Intent intent = new Intent();
        intent.setClass(getActionBarBaseActivity(), PreviewDiaryActivity.class);

        intent.putExtra("args", PreviewDiaryFragment.createBundleByArgs(localPhotos, urlPhotos,
				deletedPhotos, sizeInfo, currentPos, isEdit));
        // 2003 is the request code that onActivityResult matches to read back the preview's lists.
        startActivityForResult(intent, 2003);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) 
	{
		if (requestCode == 2003) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle arg = data.getBundleExtra("args");
                if  (arg != null) {
                    // The preview's lists replace the editor's lists entirely. Any missing list
                    // becomes empty, so later size() calls stay valid.
                    mLocalPhotos = arg.getStringArrayList("localPhotos");
                    mUrlPhotos = arg.getStringArrayList("urlPhotos");
                    mDeletedPhoto = arg.getStringArrayList("deletedPhotos");
                    mSizeInfo = PreviewDiaryFragment.getDoubleListByArray(arg.getDoubleArray("sizeInfos"));

                    if (null == mLocalPhotos) mLocalPhotos = new ArrayList<String>();
                    if (null == mUrlPhotos) mUrlPhotos = new ArrayList<String>();
                    if (null == mDeletedPhoto) mDeletedPhoto = new ArrayList<String>();
                    if (null == mSizeInfo) mSizeInfo = new ArrayList<Double>();

                    // The count, the picker limit, the Done button and the grid are rebuilt from
                    // the returned lists.
                    mNphotos = getURLphotoNum() + getLocalphotoNum();
                    mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
                    UpdateDoneBtn();
                    mPhotoListAdapter.notifyDataSetChanged();
                }
            }
		} else if (requestCode == 3001) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle arg = data.getBundleExtra("args");
				if (arg != null) {
					// A "location" parcelable in the result is applied as a chosen point through
					// setUseMapLocation.
					Location curloc = arg.getParcelable("location");
					if(curloc != null) {
						setUseMapLocation(curloc);
					}
				}
			}
		} else {
	        super.onActivityResult(requestCode, resultCode, data);
        }
	}

	/**
	 * Appends one image as a local photo with its size ratio, then may offer its EXIF GPS as the
	 * location. It does nothing once MAX_PHOTOS photos are attached.
	 */
	private void addImage(Uri uri) {
        if (uri == null || mNphotos >= MAX_PHOTOS) {
            return;
        }

        mLocalPhotos.add(uri.toString());

        double ratio = CropFileUtils.decodeImageFileRatio(requireContext(), uri);
        mSizeInfo.add(ratio);

        // For example, 1 server photo plus a second local image gives mNphotos 2 and a picker
        // limit of 1.
        mNphotos = getURLphotoNum() + mLocalPhotos.size();
        mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;

        UpdateDoneBtn();
        mPhotoListAdapter.notifyDataSetChanged();

        // The EXIF GPS check runs only below Android 13, after the media location permission is
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestMediaLocationPermission(new IPermissionCallback() {
                @Override
                public void onGranted() {
                    float[] gpsData = CropFileUtils.getExifGpsData(uri);
                    if (gpsData != null) {
                        // A prompt still queued for an earlier photo is cancelled, so only the
                        // newest photo's GPS is offered.
                        if (mUsePhotoGPSAlertRunnable != null) {
                            mLocTextView.removeCallbacks(mUsePhotoGPSAlertRunnable);
                            mUsePhotoGPSAlertRunnable = null;
                        }
                        mUsePhotoGPSAlertRunnable = new UsePhotoGPSRunnable(gpsData);
                        // Posting on the label queues the prompt on the UI thread, where
                        // onDestroyView can still remove it.
                        mLocTextView.post(mUsePhotoGPSAlertRunnable);
                    }
                }
            });
        }
    }

    /**
     * Offers the photo's GPS as the entry location. Accepting stops live updates so a later fix
     * cannot replace it, and declining changes nothing.
     */
    private void showUsePhotoGPSAlert(final float[] gpsData) {
        mAlertDialog = ZAlertOkCancelFragment.newInstance(R.string.app_name, getString(R.string.diary_use_photo_gps),
                new OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        if (mbEnableLocation) {
                            if (mbEnableUpdates) {
                                mbEnableUpdates = false;
                                removeUpdates();
                            }
                        } else {
                            mbEnableLocation = true;
                        }

                        // Index 0 is passed as the latitude and index 1 as the longitude.
                        setLocation(gpsData[0], gpsData[1]);
                        UpdateLocButtonState();
                        getLocation();

                        mAlertDialog = null;
                    }

                    @Override
                    public void doNegativeClick() {
                        mAlertDialog = null;
                    }
                });
        mAlertDialog.show(getFragmentManager(), "use_photo_gps_alert");
    }

    /**
     * Formats coordinates to three decimals; a null location gives "0.000° N,0.000° E". For
     * example, 31.2304 and 121.4737 give "31.230° N,121.474° E" in a locale that uses "." for
     * decimals.
     */
    public static String getLocationString(Location location) {
        double latitude = 0;
        double longitude = 0;

        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        return String.format("%.3f°" + " N" + "," + "%.3f°" + " E", latitude, longitude);
    }

	/**
	 * Queued form of the photo GPS prompt. It clears its own field when it runs, so onDestroyView
	 * and addImage do not try to remove a runnable that has already run.
	 */
	private class UsePhotoGPSRunnable implements Runnable {
        private final float[] mGPSData;

        UsePhotoGPSRunnable(float[] gpsData) {
            mGPSData = gpsData;
        }

        @Override
        public void run() {
            // The prompt is not shown once the view has been torn down.
            if (mLocTextView == null) return;

            mUsePhotoGPSAlertRunnable = null;
            showUsePhotoGPSAlert(mGPSData);
        }
    }

}
