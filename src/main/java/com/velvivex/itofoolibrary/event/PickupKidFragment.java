/*
 * Runs the screen where a child pickup event is created, viewed, edited or confirmed. initialize()
 * loads the event into a PickupKidData holder, either from mEventInfo's JSON and attachments or
 * from defaults for a new event, and then pushes that state into the views. Widget listeners write
 * user changes back into the holder, and updateSaveStatus() enables Send from it.
 * getEventInformation() turns the holder into event JSON plus a local-file attachments object.
 * onClickSave() submits that result as an add or edit, or goes through sendReplySign() once a
 * reply signature exists, and onClickSendReply() adds a confirmer before submitting.
 * mPickupKidData, mEventInfo, mEventEditable and isEditStatus are shared by all of these paths,
 * and initialize() needs every view field bound first.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.BaseKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own CropHandler, so CropHelper reads getCropParams() and reports picked photos to
 * onPhotoCropped. It also takes the guardian's own signature through onSigned.
 */
public class PickupKidFragment extends EventBaseFragment implements CropHandler, SignatureFragment.ISignatureCallback
{
	/**
	 * Fragment tag for the photo source menu, so closeMenu() can find and dismiss it.
	 */
	private static final String CHOOSE_MENU_TAG = "getPhotoMenu";
	/**
	 * Bundle key for the capture uri, so a camera result can still be matched after the fragment
	 * is recreated.
	 */
	private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
	
	/**
	 * Progress and alert tags. Each progress dialog is hidden by the same tag it was shown with,
	 * so a show and its hide must use the same constant.
	 */
	private static final String TAG_SUBMIT_PROGRESS = "TAG_SUBMIT_PROGRESS";
	private static final String TAG_SUBMIT_FAIL = "TAG_SUBMIT_FAIL";
	private static final String TAG_SEND_REPLY_PROGRESS = "TAG_SEND_REPLY_PROGRESS";
	private static final String TAG_SEND_REPLY_FAIL = "TAG_SEND_REPLY_FAIL";
	
	/**
	 * Mutable copy of the pickup fields being edited. Cloud name fields start as "" when absent.
	 * null on guardianphoto or signaturephoto means the user removed the image, which makes
	 * getEventInformation emit a del* key. When both a local path and a cloud name are set, the
	 * local path is what the views display.
	 */
	private static class PickupKidData
	{
		GregorianCalendar pickuptime;
		String pickupguardian;
		String content;
		int isdelegated; // 0 is false, other is true
		String guardianrelation;
		String guardianphoto; // server cloud photo file name
		String signaturephoto; // server cloud photo file name
		String guardiansignature; // server cloud photo file name

		/**
		 * Local uri strings from the cropper or signature pad, not yet uploaded. They travel in
		 * the event's _attachments object rather than in _event.
		 */
		String guardianPhotoLocalPath;
		String guardianSignatureLocalPath;
		String signaturePhotoLocalPath;
	}
	
	/**
	 * Generated once per fragment instance and stamped on every add submission, so repeated Send
	 * taps on one screen carry the same id.
	 */
	private String uuid = UUID.randomUUID().toString();
	/**
	 * Photo pick settings shared with CropHelper; its uri holds the pending camera capture target.
	 */
	private CropParams mCropParams;
	
	/**
	 * Current time truncated to the minute, rebuilt on every picker change and used as the lower
	 * bound for the pickup time.
	 */
	GregorianCalendar mNow;
	/**
	 * Set by onReplySigned; from then on onClickSave sends the reply signature through
	 * sendReplySign instead of a normal save.
	 */
	private boolean mIsSaveFromReplySign;
	NumberTimePicker mNumberTimePicker;
	EditText mEditText;
	TextView mDoubleTapTip;
	View mListItemPerson;
	ImageButton mBtnAddPhoto;
	WebImageView mViewGuardianPhoto;
	CheckBox mChkDeclare;
	TextView mTxtDeclare;
	TextView mTxtPickupGuardian;
	WebImageView mSignPhoto;
	LinearLayout mSignBackgroundLayout;
	TextView mSignTip;
	LinearLayout mSignLayout;
	LinearLayout mConfirmLayer;
	LinearLayout mConfirmReplayedLayer;
	TextView mTxtConfirmTip;
	TextView mReplayedTip;
	TextView mBtnReplySign;
	
	LinearLayout mReplySignLayer;
	WebImageView mReplySignPhoto;
	
	/**
	 * Picks which of the two confirmation layers is shown; see showConfirmLayer.
	 */
	enum ShowConfirmLayerType {
		SHOW_CONFIRM_LAYER_TYPE_NONE, 
		SHOW_CONFIRM_LAYER_TYPE_CONFIRM, 
		SHOW_CONFIRM_LAYER_TYPE_REPLAYED 
	} 
	
	PickupKidData mPickupKidData;
	/**
	 * true while the form accepts edits. New events start true, and existing events start false
	 * until Edit is tapped. It decides whether tapping the signature opens the signature pad and
	 * whether the photo preview gets a deletion list.
	 */
	boolean isEditStatus = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// One photo at a time with no cropping step, so the picked image is used as is.
		mCropParams = new CropParams();
		mCropParams.crop = false;
		mCropParams.allowMultiple = false;
		mCropParams.multipleLimited = 1;
		mNow = new GregorianCalendar();
		
		// Restores the capture uri saved in onSaveInstanceState, so a camera shot taken while the
		// process was recreated can still be delivered through CropHelper.handleResult.
		if(savedInstanceState != null){
			mCropParams.uri = (Uri) savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
        }
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Only written when a capture is pending, so a null uri is never put into the bundle.
		if(mCropParams.uri != null){
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}
	}
	
	/**
	 * Clamps the picked time so it is not earlier than the current minute. Example: at 10:30:45,
	 * mNow becomes 10:30:00. A pick of 10:15 compares earlier, so the picker is moved to 10:30 and
	 * pickuptime becomes mNow. A pick of exactly 10:30 compares equal and is kept.
	 */
	private void modifyDateTime(GregorianCalendar time){
		mNow = new GregorianCalendar();
		mNow.set(GregorianCalendar.SECOND, 0);
		mNow.set(GregorianCalendar.MILLISECOND, 0);
		if( mNow.compareTo(time) > 0)
		{
			// mNow is replaced by a new object on the next call, so handing it to pickuptime does
			// not let later changes alias it.
			mNumberTimePicker.setCalendar(mNow);
			mPickupKidData.pickuptime = mNow;
			return;
		}
		mPickupKidData.pickuptime = time;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.event_pickup_kid,null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Send starts disabled; updateSaveStatus enables it once a delegation and a signature are
		// present.
		super.setRightTextButton(R.string.send, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickSave();
			}
		});
		super.enableRightTextButton(false);
		mNumberTimePicker = (NumberTimePicker)view.findViewById(R.id.numberTimePicker);
		mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(final NumberTimePicker picker, GregorianCalendar time)
			{
				modifyDateTime(time);
			}
		});
		mEditText = (EditText)view.findViewById(R.id.detail);
		// Keeps content in step with every keystroke. initialize's setText also fires this
		// watcher, so mPickupKidData must already exist when it runs.
		mEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				mPickupKidData.content = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
		});
		mEditText.setOnClickListener(new TextUtility.DoubleClickListener(mEditText, mBabyId));
		TextUtility.applyTextSizeSetting(mEditText);
		mDoubleTapTip = (TextView)view.findViewById(R.id.doubleTapTip);
		
		mListItemPerson =  view.findViewById(R.id.layout_person);
		
		mListItemPerson.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftInput();
				// The dialog opens on the current guardian value. Only a positive choice updates
				// the holder and the label; cancelling leaves both unchanged.
				ChooseGuardian.newInstance(mPickupKidData.pickupguardian, new ChooseGuardian.OnChooseGuardianFinishedListener()
				{
					@Override
					public void doPositiveClick(String value)
					{
						mPickupKidData.pickupguardian = value;
						mTxtPickupGuardian.setText(BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mPickupKidData.pickupguardian));
					}
					
					@Override
					public void doNegativeClick()
					{
					}
				}).show(getFragmentManager(), "chooseGuardian");
			}
		});
		mTxtPickupGuardian = (TextView)view.findViewById(R.id.txt_person);
		mBtnAddPhoto = (ImageButton)view.findViewById(R.id.imagebutton_addphoto);
		mViewGuardianPhoto = (WebImageView)view.findViewById(R.id.view_photo);
		
		mBtnAddPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				choosePhotoMenu();
			}
		});
		// Opens the preview with at most one photo. A local file is preferred; a cloud photo is
		// only previewed once the image view has it in its cache, and otherwise the tap does
		// nothing. A deletion list is passed only while the form is editable and in edit status.
		mViewGuardianPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ArrayList<String> localPhotos = new ArrayList<>();
				ArrayList<String> urlPhotos = new ArrayList<>();
				ArrayList<String> deletedPhotos = null;
				if( mEventEditable && isEditStatus )
				{
					deletedPhotos = new ArrayList<>();
				}
				if( mPickupKidData.guardianPhotoLocalPath != null && !mPickupKidData.guardianPhotoLocalPath.isEmpty())
				{
					localPhotos.add(mPickupKidData.guardianPhotoLocalPath);
				}
				else if( mPickupKidData.guardianphoto != null && !mPickupKidData.guardianphoto.isEmpty() )
				{
					String url = BabyUtility.formatPhotoUrl(mPickupKidData.guardianphoto);
					if( mViewGuardianPhoto.getCacheFile(url) == null )
					{
						return;
					}
					urlPhotos.add(mPickupKidData.guardianphoto);
				}
				
				Intent intent = new Intent();
				intent.setClass(getActivity(), PreviewPhotoActivity.class);
				Bundle args = PreviewPhotoFragment.createBundleByArgs(localPhotos, urlPhotos, deletedPhotos, 0);
				intent.putExtra("args", args);
				// Request code 1003 is handled in onActivityResult, which clears the photo if the
				// preview returns no photos.
				startActivityForResult(intent, 1003);
			}
		});
		// Long press on an editable event asks before removing the photo. Clearing both fields to
		// null makes getEventInformation request deletion of the original cloud photo.
		mViewGuardianPhoto.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View paramView) {

				if (mEventEditable == false) {
					return false;
				}

				ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {

					@Override
					public void doPositiveClick() {
						mPickupKidData.guardianPhotoLocalPath = null;
						mPickupKidData.guardianphoto = null;
						updateGuardianPhotoView();
					}

					@Override
					public void doNegativeClick() {
					}
				}).show(getFragmentManager(), "confirmdialog");
				return false;
			}});
		
		
		mChkDeclare = (CheckBox)view.findViewById(R.id.checkBox_declare);
		// The declaration checkbox is stored as 1 or 0, and the Send state is recomputed because
		// it depends on this flag.
		mChkDeclare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				hideSoftInput();
				mPickupKidData.isdelegated = isChecked ? 1 : 0;
				updateSaveStatus();
			}
		});
		mTxtDeclare = (TextView)view.findViewById(R.id.txt_declare);
		
		mTxtConfirmTip = (TextView)view.findViewById(R.id.confirmerTip);
		mSignBackgroundLayout = (LinearLayout)view.findViewById(R.id.signBackgroundLayout);
		mSignTip = (TextView)view.findViewById(R.id.signTip);
		mSignLayout = (LinearLayout)view.findViewById(R.id.signLayout);
		mSignPhoto = (WebImageView)view.findViewById(R.id.signPhoto);
		mConfirmLayer = (LinearLayout)view.findViewById(R.id.confirmerLayer);
		mConfirmReplayedLayer = (LinearLayout)view.findViewById(R.id.confirmerReplyedLayer);
		mReplayedTip = (TextView)view.findViewById(R.id.replyedTip);
		mBtnReplySign = (TextView)view.findViewById(R.id.btnReplySign);
		mBtnReplySign.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In the non guardian-care app, an expired community auth shows the auth dialog
				// instead of starting the reply signature; btnSend below applies the same check.
				if (!BaseApplication.sharedApplication().isApplicationGuardianCare() &&
						AppRouter.get().service(ToddlerCareService.class)
						.isAuthExpired()) {
					AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
				} else {
					onClickReplySign();
				}
			}
		});
		
		mReplySignLayer = (LinearLayout)view.findViewById(R.id.replySignLayer);
		mReplySignPhoto = (WebImageView)view.findViewById(R.id.replySignPhoto);
		
		
		TextView btnSend = (TextView) view.findViewById(R.id.btnSend);
		// The one-click helper blocks repeat taps. onClickSendReply re-enables it through
		// setEnable(true) on every early exit and on failure.
		btnSend.setOnClickListener(new ViewOneClickHelper(btnSend) {
			@Override
			public void onClick(View v) {
				if (!BaseApplication.sharedApplication().isApplicationGuardianCare() &&
						AppRouter.get().service(ToddlerCareService.class)
						.isAuthExpired()) {
					AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
				} else {
				onClickSendReply(this);
				}
			}
		}.getOneClickListener());

		// Runs only after every view field above is bound, because it writes into all of them.
		initialize();
		
		mSignBackgroundLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In edit mode, a tap on the signature area opens the signature pad. The copy
				// button is offered only outside the guardian-care app.
				if( mEventEditable && isEditStatus )
				{
					boolean isShowCopyBtn = !BaseApplication.sharedApplication().isApplicationGuardianCare();
					SignatureActivity.startForResult(PickupKidFragment.this, null, isShowCopyBtn);
					return;
				}

				// Otherwise, once a saved signature has finished loading and no viewer is open, it
				// opens the full-screen viewer. If a non-empty disk cache file exists, the bitmap
				// is reloaded synchronously from the url first. mutate() gives the viewer a
				// drawable whose state is not shared with other users of the same image.
				if(!TextUtils.isEmpty(mPickupKidData.signaturephoto )) {
					if (mSignPhoto.isLoadingCompleted() && !ChatMessageImageViewer.isShowing()) {
						Drawable drawable = mSignPhoto.getDrawable().mutate();
						String url = BabyUtility.formatPhotoUrl(mPickupKidData.signaturephoto);
						File cacheFile = mSignPhoto.getCacheFile(url);
						if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
							Bitmap bm = mSignPhoto.getImageLoader().loadImageSync(url);
							mSignPhoto.setImageBitmap(bm);
							drawable = mSignPhoto.getDrawable().mutate();
						}
						// Converts the photo's position into the activity frame layout's
						// coordinates, so the viewer receives the photo's bounds in the container
						// it is shown in.
						FrameLayout layout = getActionBarBaseActivity().getFrameLayout();
						float[] f = new float[]{0L, 0L};
						ChatMessageImageViewer.descendantLocationToLocal(mSignPhoto, layout, f);
						float x = f[0];
						float y = f[1];
						float w = mSignPhoto.getWidth();
						float h = mSignPhoto.getHeight();
						RectF rect = new RectF(x, y, x + w, y + h);
						ChatMessageImageViewer.showImageViewer(layout, drawable, rect);
					}
				}
			}
		});

		// Same viewer flow as the signature area, applied to the reply signature. There is no
		// edit-mode branch here because the reply signature is started from mBtnReplySign.
		mReplySignLayer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!TextUtils.isEmpty(mPickupKidData.guardiansignature )) {
					if (mReplySignPhoto.isLoadingCompleted() && !ChatMessageImageViewer.isShowing()) {
						Drawable drawable = mReplySignPhoto.getDrawable().mutate();
						String url = BabyUtility.formatPhotoUrl(mPickupKidData.guardiansignature);
						File cacheFile = mReplySignPhoto.getCacheFile(url);
						if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
							Bitmap bm = mReplySignPhoto.getImageLoader().loadImageSync(url);
							mReplySignPhoto.setImageBitmap(bm);
							drawable = mReplySignPhoto.getDrawable().mutate();
						}
						FrameLayout layout = getActionBarBaseActivity().getFrameLayout();
						float[] f = new float[]{0L, 0L};
						ChatMessageImageViewer.descendantLocationToLocal(mReplySignPhoto, layout, f);
						float x = f[0];
						float y = f[1];
						float w = mReplySignPhoto.getWidth();
						float h = mReplySignPhoto.getHeight();
						RectF rect = new RectF(x, y, x + w, y + h);
						ChatMessageImageViewer.showImageViewer(layout, drawable, rect);
					}
				}
			}
		});
		
		// An existing event opens read-only with an Edit button. Tapping Edit switches to edit
		// mode and swaps the button back to Send, which saves.
		if( mEventInfo != null ){
			changeEditState(false);
			setRightTextButton(R.string.edit, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					changeEditState(true);
					setRightTextButton(R.string.send, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onClickSave();
						}
					});
				}
			});
			updateSaveStatus();
		}
		else{
			// A new event has nothing to protect, so it starts directly in edit status.
			isEditStatus = true;
		}
	}

	/**
	 * Send is enabled only when the event is editable, the delegation box is set, and a signature
	 * exists either as a local file or a cloud name. Example: box checked but no signature yet
	 * gives disabled.
	 */
	private void updateSaveStatus()
	{
		super.enableRightTextButton(mEventEditable
				&& mPickupKidData.isdelegated != 0
				&& ((mPickupKidData.signaturePhotoLocalPath != null && !mPickupKidData.signaturePhotoLocalPath.isEmpty())
				|| (mPickupKidData.signaturephoto != null && !mPickupKidData.signaturephoto.isEmpty())));
	}
	
	/**
	 * Detaches the listener while setting the picker, so loading a stored time does not go through
	 * modifyDateTime's clamp. Without this, a past pickup time of an existing event would be
	 * overwritten with the current minute.
	 */
	private void updateNumberTimePickerTime(GregorianCalendar time) {
		NumberTimePicker.OnValueChangeListener listener = mNumberTimePicker.getOnValueChangeListener();
		mNumberTimePicker.setOnValueChangeListener(null);
		mNumberTimePicker.setCalendar(time);
		mNumberTimePicker.setOnValueChangeListener(listener);
	}
	
	/**
	 * Only toggles enabled state and the edit box's mode. In edit mode the text becomes typeable
	 * with a plain text key listener, takes focus with the cursor at the end, and opens the
	 * keyboard.
	 */
	public void changeEditState(final boolean isEdit){
		isEditStatus = isEdit;
		mNumberTimePicker.setEnabled(isEdit);
		
		mListItemPerson.setEnabled(isEdit);
		mBtnAddPhoto.setEnabled(isEdit);
		mChkDeclare.setEnabled(isEdit);
		
		if(isEdit){
			applyEditTextFromReadOnlyToEditable(mEditText, new BaseKeyListener() {
				@Override
				public int getInputType() {
					return InputType.TYPE_CLASS_TEXT;
				}
			});
			mEditText.requestFocus();
			mEditText.setSelection(mEditText.getText().length());
			showSoftInput(mEditText);
		}else{
			applyEditTextReadOnly(mEditText, mBabyId);
		}
		
	}

	@Override
	public void onDestroyView()
	{
		// Dismisses the photo menu and any open image viewer before the views they point at are
		// torn down.
		closeMenu();
		ChatMessageImageViewer.hideImageViewer(false);
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy(){
		// Deletes any cached capture or crop file for the pending uri when the fragment ends.
		if(getCropParams() != null){
			CropHelper.clearCachedCropFile(getCropParams().uri);
		}
        
        super.onDestroy();
	}
	
	/**
	 * Replaces the event and discards the holder, so initialize re-parses everything from the new
	 * event.
	 */
	private void resetEventInfo(EventInformation info)
	{
		mEventInfo = info;
		mPickupKidData = null;
		initialize();
	}
	/**
	 * Builds the holder only when it is null. If the view is recreated with the holder still set,
	 * unsaved edits are reapplied to the new views instead of being reloaded from the event.
	 */
	private void initialize()
	{
		if( mPickupKidData == null )
		{
			mPickupKidData = new PickupKidData();
			if( mEventInfo != null )
			{
				// Uses the stored pickup time, or a clone of the event time when none is stored.
				// The clone keeps picker edits from changing mEventInfo._time.
				mPickupKidData.pickuptime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mEventInfo._event, "pickuptime"));
				if( mPickupKidData.pickuptime == null )
				{
					mPickupKidData.pickuptime = (GregorianCalendar)mEventInfo._time.clone();
				}
				// Missing cloud fields default to "" rather than null, so getEventInformation adds
				// no del* keys until the user actually removes an image.
				mPickupKidData.pickupguardian = Network.parseStringValue(mEventInfo._event, "pickupguardian", "");
				mPickupKidData.content = Network.parseStringValue(mEventInfo._event, "content", "");
				mPickupKidData.guardianphoto = Network.parseStringValue(mEventInfo._event, "guardianphoto", "");
				mPickupKidData.guardiansignature = Network.parseStringValue(mEventInfo._event, "guardiansignature", "");
				mPickupKidData.guardianrelation = Network.parseStringValue(mEventInfo._event, "guardianrelation", "");
				mPickupKidData.isdelegated = Network.parseIntValue(mEventInfo._event, "isdelegated", 0);
				mPickupKidData.signaturephoto = Network.parseStringValue(mEventInfo._event, "signaturephoto", "");
				
				// Local paths come from the attachments of an event whose files are not yet
				// uploaded. Without attachments, all three paths are cleared.
				if(mEventInfo._attachments != null)
				{
					mPickupKidData.guardianPhotoLocalPath = Network.parseStringValue(mEventInfo._attachments, "guardianphoto", null);
					mPickupKidData.guardianSignatureLocalPath = Network.parseStringValue(mEventInfo._attachments, "guardiansignature", null);
					mPickupKidData.signaturePhotoLocalPath = Network.parseStringValue(mEventInfo._attachments, "signaturephoto", null);
				}
				else
				{
					mPickupKidData.guardianPhotoLocalPath = null;
					mPickupKidData.guardianSignatureLocalPath = null;
					mPickupKidData.signaturePhotoLocalPath = null;
				}
			}
			else
			{
				// New event defaults: a time taken from the event date, the first relationship
				// name, no images, no delegation, and the guardian relation read from the baby
				// record in the way this app variant stores it.
				mPickupKidData.pickuptime = generateCalendarByEventDate(mEventDate);
				mPickupKidData.pickupguardian = ChooseGuardian.RelationShipNames[0];
				mPickupKidData.content = "";
				mPickupKidData.guardianphoto = "";
				mPickupKidData.guardiansignature = "";
				mPickupKidData.guardianrelation = null;
				BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
				if (baby != null) {
					if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
						mPickupKidData.guardianrelation = baby.getRelation();
					} else {
						mPickupKidData.guardianrelation = baby._relation;
					}
				}
				mPickupKidData.isdelegated = 0;
				mPickupKidData.signaturephoto = ""; 
				mPickupKidData.guardianPhotoLocalPath = null;
				mPickupKidData.guardianSignatureLocalPath = null;
				mPickupKidData.signaturePhotoLocalPath = null;
				
				// A new event has no confirmation, so the confirm tip is hidden.
				mTxtConfirmTip.setVisibility(View.GONE);
				// a pickup time earlier than the current time is replaced by the current time
				GregorianCalendar temp = generateCalendarByEventDate(new GregorianCalendar());
				if (mPickupKidData.pickuptime.compareTo(temp) < 0) {
					mPickupKidData.pickuptime = temp;
				} 
			}
		}
		
		updateGuardianPhotoView();
		updateSignPhotoView();
		
		// Views are filled only after the holder is complete, because the edit box's watcher
		// writes back into it.
		updateNumberTimePickerTime(mPickupKidData.pickuptime);
		mEditText.setText(mPickupKidData.content);
		mTxtPickupGuardian.setText(BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mPickupKidData.pickupguardian));
		
		
		// The declaration row is shown only when the baby name is non-empty. In the guardian-care
		// app, the event's own author gets the checkbox and anyone else sees a third-person
		// read-only text with the relation. In the other variant there is never a checkbox, and
		// the text appears only when delegation is set.
		String babyName = getBabyNameNotNull();
		if(!TextUtils.isEmpty(babyName)) {
			if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
				if (BabyEvent.isEventSelf(mEventInfo)) {
					mTxtDeclare.setVisibility(View.GONE);
					mChkDeclare.setVisibility(View.VISIBLE);
					mChkDeclare.setText(String.format(getString(R.string.event_pickup_kids_declare), babyName));
				} else {
					mTxtDeclare.setVisibility(View.VISIBLE);
					mChkDeclare.setVisibility(View.GONE);
					mTxtDeclare.setText(String.format(getString(R.string.event_pickup_kids_declare_thirdperson), babyName, BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mPickupKidData.guardianrelation), babyName));
				}
				mChkDeclare.setChecked(mPickupKidData.isdelegated != 0);
			} else {
				mChkDeclare.setVisibility(View.GONE);
				if (mPickupKidData.isdelegated != 0) {
					mTxtDeclare.setVisibility(View.VISIBLE);
					mTxtDeclare.setText(String.format(getString(R.string.event_pickup_kids_declare_teacher), babyName, BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mPickupKidData.guardianrelation), babyName));
				} else {
					mTxtDeclare.setVisibility(View.GONE);
				}
			}
		}
		// Confirmation layers and the reply signature depend on the event's confirmer and
		// signature fields, so they are refreshed on every initialize.
		resetConfirmInfo();
		
		resetReplySign();
		
		// A non-editable event locks every input and the signature area; an editable one hides the
		// double-tap tip.
		if( mEventEditable == false )
		{
			updateSaveStatus();
			mNumberTimePicker.setEnabled(false);
			applyEditTextReadOnly(mEditText, mBabyId);
			mListItemPerson.setClickable(false);
			mBtnAddPhoto.setClickable(false);
			mChkDeclare.setClickable(false);
			mSignBackgroundLayout.setClickable(false);
		}
		else
		{
			mDoubleTapTip.setVisibility(View.GONE);
		}	
	}
	
	/**
	 * Chooses the confirmation display. An event with a confirmer shows the replied layer with the
	 * confirmer's name. Without a confirmer, the guardian-care app shows a not-yet-replied message
	 * on that layer and the other variant shows the confirm layer. A new event shows neither.
	 */
	private void resetConfirmInfo(){
		if(mEventInfo != null) {
			JSONObject confirmerObj = Network.parseJSONObjectValue(mEventInfo._event, "confirmer");
			if(confirmerObj != null){
				String name = Network.parseStringValue(confirmerObj, "name", "");
				Object[] paramStrs = new Object[] { name };
				showConfirmLayer(ShowConfirmLayerType.SHOW_CONFIRM_LAYER_TYPE_REPLAYED);
				mReplayedTip.setText(String.format(getString(R.string.event_pickup_kids_replyinfo), paramStrs));
				mReplayedTip.setTextColor(getResources().getColor(R.color.receipt_sent));
			} else {
				if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
					showConfirmLayer(ShowConfirmLayerType.SHOW_CONFIRM_LAYER_TYPE_REPLAYED);
					mReplayedTip.setText(R.string.event_pickup_kids_noreply_suc);
					mReplayedTip.setTextColor(getResources().getColor(R.color.receipt_not_send));
				} else {
					showConfirmLayer(ShowConfirmLayerType.SHOW_CONFIRM_LAYER_TYPE_CONFIRM);
				}
			}
		} else {
			showConfirmLayer(ShowConfirmLayerType.SHOW_CONFIRM_LAYER_TYPE_NONE);
		}
		
	}

	/**
	 * Reads guardiansignature from the event JSON instead of the holder. In the guardian-care app
	 * the reply button is hidden, and the signature layer appears only if a signature is stored.
	 * In the other variant, a confirmed event shows the stored signature without the button, or a
	 * pending local signature with the button, or only the button. An unconfirmed event shows
	 * neither.
	 */
	private void resetReplySign() {
		if(mEventInfo != null) {
			JSONObject confirmerObj = Network.parseJSONObjectValue(mEventInfo._event, "confirmer");
			String guardiansignature = Network.parseStringValue(mEventInfo._event, "guardiansignature", null);
			if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
				mBtnReplySign.setVisibility(View.GONE);
				if (TextUtils.isEmpty(guardiansignature)) {
					mReplySignLayer.setVisibility(View.GONE);
				} else {
					mReplySignLayer.setVisibility(View.VISIBLE);
					BabyUtility.displayPhotoImage(guardiansignature, mReplySignPhoto);
				}
			} else {
				if (confirmerObj != null) {
					if (!TextUtils.isEmpty(guardiansignature)) {
						mBtnReplySign.setVisibility(View.GONE);
						mReplySignLayer.setVisibility(View.VISIBLE);
						BabyUtility.displayPhotoImage(guardiansignature, mReplySignPhoto);
					} else if (!TextUtils.isEmpty(mPickupKidData.guardianSignatureLocalPath)) {
						mBtnReplySign.setVisibility(View.VISIBLE);
						mReplySignLayer.setVisibility(View.VISIBLE);
						BabyUtility.displayPhotoFile(mPickupKidData.guardianSignatureLocalPath, mReplySignPhoto);
					} else {
						mBtnReplySign.setVisibility(View.VISIBLE);
						mReplySignLayer.setVisibility(View.GONE);
					}
				} else {
					mBtnReplySign.setVisibility(View.GONE);
					mReplySignLayer.setVisibility(View.GONE);
				}
			}
		} else {
			mReplySignLayer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a fresh _event object from the holder on top of the base info. Empty or null strings
	 * are left out, while type, pickuptime and isdelegated are always written.
	 */
	@Override
	public EventInformation getEventInformation()
	{
		EventInformation info = super.getEventInformation();
		JSONObject addedObj = new JSONObject();
		try
		{
			addedObj.put("type", mEventType.getEvent());
			if( mPickupKidData.pickupguardian != null && !mPickupKidData.pickupguardian.isEmpty() )
			{
				addedObj.put("pickupguardian", mPickupKidData.pickupguardian);
			}
			if( mPickupKidData.content != null && !mPickupKidData.content.isEmpty() )
			{
				addedObj.put("content", mPickupKidData.content);
			}
			if( mPickupKidData.guardianphoto != null && !mPickupKidData.guardianphoto.isEmpty() )
			{
				addedObj.put("guardianphoto", mPickupKidData.guardianphoto);
			}
			if(mPickupKidData.guardiansignature != null && !mPickupKidData.guardiansignature.isEmpty())
			{
				addedObj.put("guardiansignature", mPickupKidData.guardiansignature);
			}
			// The pickup time is written on every call and is also copied into info._time below.
			addedObj.put("pickuptime", BabyEvent.createJSONObject(mPickupKidData.pickuptime));
			if(mPickupKidData.guardianrelation != null && !mPickupKidData.guardianrelation.isEmpty())
			{
				addedObj.put("guardianrelation", mPickupKidData.guardianrelation);
			}
			addedObj.put("isdelegated", mPickupKidData.isdelegated);
			if( mPickupKidData.signaturephoto != null && !mPickupKidData.signaturephoto.isEmpty() )
			{
				addedObj.put("signaturephoto", mPickupKidData.signaturephoto);
			}
			
			// Unsent local files go into _attachments, which is created lazily so events without
			// local files keep it unchanged.
			if( mPickupKidData.guardianPhotoLocalPath != null && !mPickupKidData.guardianPhotoLocalPath.isEmpty())
			{
				if(info._attachments == null)
				{
					info._attachments = new JSONObject();
				}
				info._attachments.put("guardianphoto", mPickupKidData.guardianPhotoLocalPath);
			}
			if( mPickupKidData.guardianSignatureLocalPath != null && !mPickupKidData.guardianSignatureLocalPath.isEmpty() )
			{
				if(info._attachments == null)
				{
					info._attachments = new JSONObject();
				}
				info._attachments.put("guardiansignature", mPickupKidData.guardianSignatureLocalPath);
			}
			if( mPickupKidData.signaturePhotoLocalPath != null && !mPickupKidData.signaturePhotoLocalPath.isEmpty() )
			{
				if(info._attachments == null)
				{
					info._attachments = new JSONObject();
				}
				info._attachments.put("signaturephoto", mPickupKidData.signaturePhotoLocalPath);
			}
			
			// For an existing event, a null cloud field means the user removed the image. The
			// original cloud name is then sent as a del* key. Example: original guardianphoto "x"
			// and a long-press delete give no guardianphoto key and delguardianphoto "x".
			if(mEventInfo != null)
			{
				if(mPickupKidData.guardianphoto == null)
				{
					String cloudPhoto = Network.parseStringValue(mEventInfo._event, "guardianphoto", "");
					if(cloudPhoto.isEmpty() == false)
					{
						addedObj.put("delguardianphoto", cloudPhoto);
					}
				}
				if(mPickupKidData.signaturephoto == null)
				{
					String cloudSign = Network.parseStringValue(mEventInfo._event, "signaturephoto", "");
					if(cloudSign.isEmpty()==false)
					{
						addedObj.put("delsignaturephoto", cloudSign);
					}
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		info._event = addedObj;
		info._time = mPickupKidData.pickuptime;
		return info;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Preview result (1003): the photo is cleared only when both returned lists are empty,
		// meaning the user deleted the single photo there.
		if (requestCode == 1003) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			Bundle args = data.getBundleExtra("args");
			ArrayList<String> localPhotos = args.getStringArrayList("localPhotos");
			ArrayList<String> urlPhotos = args.getStringArrayList("urlPhotos");
			args.getStringArrayList("deletedPhotos");
			if (localPhotos.isEmpty() && urlPhotos.isEmpty()) {
				mPickupKidData.guardianPhotoLocalPath = null;
				mPickupKidData.guardianphoto = null;
				updateGuardianPhotoView();
			}
		} else if (requestCode == 4001) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			if(BaseApplication.sharedApplication().isApplicationGuardianCare())
			{
				Uri sign = null;
				String comment = null;
				if( data != null )
				{
					Bundle args = data.getBundleExtra("args");
					sign = (Uri)args.getParcelable("signature");
					comment = args.getString("note");
				}
				onSigned(sign, comment);
			}
			else
			{
				Uri sign = null;
				String comment = null;
				if( data != null )
				{
					Bundle args = data.getBundleExtra("args");
					sign = (Uri)args.getParcelable("signature");
					comment = args.getString("note");
				}
				onReplySigned(sign, comment);
			}
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			CropHelper.handleResult(PickupKidFragment.this, requestCode, resultCode, data);
		}
	}

	/**
	 * Item 0 takes a camera photo and item 1 picks from storage, each after its permission is
	 * granted. On API 33 and above, the picker uses CropHelper's picker intent; below that, it
	 * uses CropHelper.startImagePicker with isMatisse set, limited to multipleLimited images.
	 */
	protected void choosePhotoMenu() {
		ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener(){

			@Override
			public void onClickItem(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					hideSoftInput();
					requestCapturePermission(new PermissionUtility.IPermissionCallback() {
						@Override
						public void onGranted() {
							Intent intent = CropHelper.buildCaptureIntent(getCropParams());
							startActivityForResult(intent, 128);
						}
					});
					break;
				case 1:
					hideSoftInput();
					requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
						@Override
						public void onGranted() {
							if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.TIRAMISU) {
								getCropParams().isMatisse = false;
								Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
								startActivityForResult(intent, 127);
							} else {
								getCropParams().isMatisse = true;
								CropHelper.startImagePicker(PickupKidFragment.this, getCropParams().multipleLimited, 127);
							}
						}
					});
				}
			}}).show(getFragmentManager(), CHOOSE_MENU_TAG);
	}
	
	/**
	 * Uses state-loss-tolerant dismissal because it also runs from onDestroyView.
	 */
	protected void closeMenu(){
		DialogFragment menu = (DialogFragment)getFragmentManager().findFragmentByTag(CHOOSE_MENU_TAG);
		if(menu != null){
			menu.dismissAllowingStateLoss();
		}
	}
	/**
	 * A new local photo takes display precedence. The cloud name is left as it was, so no deletion
	 * of the old cloud photo is requested.
	 */
	@Override
	public void onPhotoCropped(Uri photo) {
		mPickupKidData.guardianPhotoLocalPath = photo.toString();
		updateGuardianPhotoView();
	}

	/**
	 * Only the first of several photos is used, matching the single-photo crop settings.
	 */
	@Override
	public void onPhotoCropped(Uri[] photos) {
		if( photos != null && photos.length > 0 )
		{
			onPhotoCropped(photos[0]);
		}
	}

	@Override
	public void onCropCancel() {
	}

	@Override
	public void onCropFailed(String message) {
	}

	@Override
	public BaseFragment getCropContext() {
		return this;
	}

	/**
	 * Display precedence is local file, then cloud photo, then the add button. A read-only event
	 * shows the disabled add icon instead.
	 */
	private void updateGuardianPhotoView()
	{
		if( mPickupKidData.guardianPhotoLocalPath != null && !mPickupKidData.guardianPhotoLocalPath.isEmpty() )
		{
			mBtnAddPhoto.setVisibility(View.GONE);
			mViewGuardianPhoto.setVisibility(View.VISIBLE);
			BabyUtility.displayPhotoFile(mPickupKidData.guardianPhotoLocalPath, mViewGuardianPhoto);
		}
		else if( mPickupKidData.guardianphoto != null && !mPickupKidData.guardianphoto .isEmpty())
		{
			mBtnAddPhoto.setVisibility(View.GONE);
			mViewGuardianPhoto.setVisibility(View.VISIBLE);
			BabyUtility.displayPhotoImage(mPickupKidData.guardianphoto, mViewGuardianPhoto);
		}
		else
		{
			mBtnAddPhoto.setVisibility(View.VISIBLE);
			mViewGuardianPhoto.setVisibility(View.GONE);
			if(mEventEditable == false)
			{
				mBtnAddPhoto.setImageResource(R.drawable.addphoto_disable);
			}
		}
	}
	
	/**
	 * Same precedence for the guardian's signature. INVISIBLE rather than GONE keeps the signature
	 * area's size fixed between the tip and the image.
	 */
	private void updateSignPhotoView()
	{
		if( mPickupKidData.signaturePhotoLocalPath != null && !mPickupKidData.signaturePhotoLocalPath.isEmpty() )
		{

			BabyUtility.displayPhotoFile(mPickupKidData.signaturePhotoLocalPath, mSignPhoto);
			mSignTip.setVisibility(View.INVISIBLE);
			mSignLayout.setVisibility(View.VISIBLE);
		}
		else if( mPickupKidData.signaturephoto != null && !mPickupKidData.signaturephoto .isEmpty())
		{
			BabyUtility.displayPhotoImage(mPickupKidData.signaturephoto, mSignPhoto);
			mSignTip.setVisibility(View.INVISIBLE);
			mSignLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mSignTip.setVisibility(View.VISIBLE);
			mSignLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	/**
	 * Both fields are cleared first, so a new signature replaces any cloud one and a null uri
	 * leaves none. A null cloud name then makes getEventInformation request deletion of the
	 * original signature, and Send is recomputed.
	 */
	@Override
	public void onSigned(Uri signPath, String comments) {
		mPickupKidData.signaturePhotoLocalPath = null;
		mPickupKidData.signaturephoto = null;
		if( signPath != null )
		{
			mPickupKidData.signaturePhotoLocalPath = signPath.toString();
		}
		updateSignPhotoView();
		updateSaveStatus();
	}

	/**
	 * Exactly one of the two confirmation layers is visible, or neither for NONE.
	 */
	private void showConfirmLayer(ShowConfirmLayerType showConfirmlayerType) {
		switch (showConfirmlayerType) {
		case SHOW_CONFIRM_LAYER_TYPE_NONE:
			mConfirmLayer.setVisibility(View.GONE);
			mConfirmReplayedLayer.setVisibility(View.GONE);
			break;
		case SHOW_CONFIRM_LAYER_TYPE_CONFIRM:
			mConfirmLayer.setVisibility(View.VISIBLE);
			mConfirmReplayedLayer.setVisibility(View.GONE);
			break;
		case SHOW_CONFIRM_LAYER_TYPE_REPLAYED:
			mConfirmLayer.setVisibility(View.GONE);
			mConfirmReplayedLayer.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Marks the event as confirmed by the signed-in user, named by nickname or else user name, and
	 * submits it as an edit. Any error other than 0 or 1070 removes the confirmer key from
	 * mEventInfo._event (org.json put with null removes a key) and re-enables the button. 999
	 * shows nothing, and other codes map to alert texts.
	 */
	private void onClickSendReply(final ViewOneClickHelper oneClickHelper)
	{
		if( !Network.getInstance().isLoginOK() )
		{
			oneClickHelper.setEnable(true);
			return;
		}
		final EventInformation info = getEventInformation();
		if( info == null )
		{
			oneClickHelper.setEnable(true);
			return;
		}
		
		String nickName = Network.getInstance().getNickName();
		String userName = Network.getInstance().getUserName();
		String name = TextUtils.isEmpty(nickName)?userName:nickName;
		
		try
		{
			JSONObject confirmerObj = new JSONObject();
			confirmerObj.put("id", Network.getInstance().getUserId());
			confirmerObj.put("name", name);
			
			info._event.put("confirmer", confirmerObj);
		} catch (JSONException e)
		{
			e.printStackTrace();
			oneClickHelper.setEnable(true);
			return;
		}
		
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);
		
		BabyEvent.sInstance.submitEditEvent(mBabyId, info,new Network.OnOpResult()
		{
			
			@Override
			public void onOpResult(long opId, String verb, JSONObject result, final int error)
			{
				runOnResume(new DoItOnResume(){
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);
						if( error != 0 && error != 1070 )//限制1070判斷edit權限
						{
							try {
								mEventInfo._event.put("confirmer", null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							oneClickHelper.setEnable(true);
							
							if( error == 999 )
							{
								return;
							}
							int showMsgId = R.string.event_need_reply_fail;
							switch(error){
							case 1071:
								showMsgId = R.string.event_medicine_authorization_toddler_reply_deleted;
								break; 
							case 1075:
								showMsgId = R.string.event_modify_1075;
								break;
							}
							showAlert(showMsgId, TAG_SEND_REPLY_FAIL);
							return;
						}
						// Success and 1070 both reload the screen from the submitted info; 1070
						// then also shows its alert.
						resetEventInfo(info);
						if( error == 1070)
						{
							showAlert(R.string.event_pickup_kids_needreplyfail, TAG_SEND_REPLY_FAIL);
						}
					}
				});
			}
		});
	}
	
	/**
	 * The auth check comes first and then the reply-sign path. In the guardian-care app, an event
	 * with a baby id and an id above 0 is submitted as an edit, and anything else is added with
	 * the fixed uuid. The other variant uses the base class save.
	 */
	@Override
	public void onClickSave() {
		if (!BaseApplication.sharedApplication().isApplicationGuardianCare() &&
				AppRouter.get().service(ToddlerCareService.class)
				.isAuthExpired()) {
			AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
			return;
		}
		if( mIsSaveFromReplySign )
		{
			sendReplySign();
			return;
		}
		if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
			if (mBabyId != 0 && mEventInfo != null && mEventInfo._eventId > 0) {
				if (Network.getInstance().isLoginOK()) {
					final EventInformation info = getEventInformation();
					if ( info != null )
					{
						ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
						BabyEvent.sInstance.submitEditEvent(mBabyId, info,new Network.OnOpResult()
						{
							@Override
							public void onOpResult(long opId, String verb, JSONObject result, final int error)
							{
								runOnResume(new DoItOnResume(){
									@Override
									public void doIt() {
										ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
										
										// On success the parent is told about the change with
										// mEventInfo and the fragment closes.
										if( error == 0 )
										{
											//refresh data
											onEventModifyed(mBabyId, mEventInfo);
											popSelfFragment();
										}else if( error == 1070 ){
											mEventInfo = info;
											mPickupKidData = null;
											initialize();
											mEventEditable = false;
											updateSaveStatus();
											
											mNumberTimePicker.setEnabled(false);
											applyEditTextReadOnly(mEditText, mBabyId);
											getView().findViewById(R.id.layout_person).setClickable(false);
											mBtnAddPhoto.setClickable(false);
											mChkDeclare.setClickable(false);
											mSignBackgroundLayout.setClickable(false);
											showAlert(R.string.event_medicine_authorization_guardian_edit_fail, TAG_SUBMIT_FAIL);
											onEventModifyed(mBabyId, mEventInfo);
										}else{
											// Each unlisted error code falls back to the generic
											// send-failure text.
											int showMsgId = R.string.event_send_fail_tips;
											switch(error){
											case -6:
												showMsgId = R.string.send_failure_system_busy;
												break; 
											case 1071:
												showMsgId = R.string.event_modify_1071;
												break;
											case 1075:
												showMsgId = R.string.event_modify_1075;
												break;
											case 1076:
												showMsgId = R.string.event_modify_1076;
												break;
											case 1079:
												showMsgId = R.string.event_text_length_outrange;
												break;
											}
											showAlert(showMsgId, TAG_SUBMIT_FAIL);
										}
									}
								});
							}
						});
					}
				}
			} else {
				if (Network.getInstance().isLoginOK()) {

					final EventInformation info = getEventInformation();
					if ( info != null )
					{
						// The same uuid goes on every add attempt from this screen.
						info._uuid = uuid;
						ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
						BabyEvent.sInstance.submitAddEvent(mBabyId, info,new Network.OnOpResult()
						{
							@Override
							public void onOpResult(long opId, String verb, JSONObject result, final int error)
							{
								runOnResume(new DoItOnResume(){
									@Override
									public void doIt() {
										
										ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
										
										if( error == 0 )
										{
											onEventModifyed(mBabyId, info);
											popSelfFragment();
										}else if( error == 1070 ){
											mEventInfo = info;
											mPickupKidData = null;
											initialize();
											
											mEventEditable = false;
											updateSaveStatus();
											
											mNumberTimePicker.setEnabled(false);
											applyEditTextReadOnly(mEditText, mBabyId);
											getView().findViewById(R.id.layout_person).setClickable(false);
											mBtnAddPhoto.setClickable(false);
											mChkDeclare.setClickable(false);
											mSignBackgroundLayout.setClickable(false);
											showAlert(R.string.event_medicine_authorization_guardian_edit_fail, TAG_SUBMIT_FAIL);
											onEventModifyed(mBabyId, mEventInfo);
										}else if( error == 1089 ){
											onEventSuccess();
											popSelfFragment();
										}else{
											int showMsgId = R.string.event_send_fail_tips;
											switch(error){
											case 1071:
												showMsgId = R.string.event_modify_1071;
												break;
											case -6:
												showMsgId = R.string.send_failure_system_busy;
												break; 
											case 1075:
												showMsgId = R.string.event_modify_1075;
												break;
											case 1076:
												showMsgId = R.string.event_modify_1076;
												break;
											case 1079:
												showMsgId = R.string.event_text_length_outrange;
												break;
											}
											showAlert(showMsgId, TAG_SUBMIT_FAIL);
										}
									}
								});
							}
						});
					}
				}
			}
		} else {
			super.onClickSave();
		}
	}
	
	/**
	 * The tag lets a shown alert be told apart in the fragment manager.
	 */
	private void showAlert(int msgId, String tag){
		ZDialogFragment.ZAlertViewFragment alert = ZDialogFragment.ZAlertViewFragment.newInstance(msgId);
		alert.show(getFragmentManager(), tag);
	}


	/**
	 * Opens the signature pad seeded with the current reply signature, if one can be resolved, and
	 * without the copy button.
	 */
	private void onClickReplySign()
	{
		SignatureActivity.startForResult(this, getCurrentSignURI(), false);
	}

	/**
	 * A cloud signature wins: its disk-cache file is wrapped as a provider uri, and if it is not
	 * cached the result is null without trying the local path. Only when there is no cloud name is
	 * the local path parsed.
	 */
	private Uri getCurrentSignURI(){
		ImageLoader imageLoader = mReplySignPhoto.getImageLoader();
		if( !TextUtils.isEmpty(mPickupKidData.guardiansignature) )
		{
			String url = BabyUtility.formatPhotoUrl(mPickupKidData.guardiansignature);
			File file = imageLoader.getDiskCache().get(url);
			if( file != null )
			{
				return FileProviderUtility.fixUri(getActivity(), file, null);
			}
		}
		else if( !TextUtils.isEmpty( mPickupKidData.guardianSignatureLocalPath) )
		{
			return Uri.parse(mPickupKidData.guardianSignatureLocalPath);
		}
		return null;
	}

	/**
	 * Replaces the reply signature with the new local file, or blanks it for a null uri. It shows
	 * the layer and redirects Send to sendReplySign. The button is enabled directly here, without
	 * updateSaveStatus's checks.
	 */
	public void onReplySigned(Uri signPath, String comments)
	{
		mPickupKidData.guardianSignatureLocalPath = null;
		mPickupKidData.guardiansignature = null;
		if( signPath != null )
		{
			mPickupKidData.guardianSignatureLocalPath = signPath.toString();
		}
		if( !TextUtils.isEmpty(mPickupKidData.guardianSignatureLocalPath) )
		{
			BabyUtility.displayPhotoFile(mPickupKidData.guardianSignatureLocalPath, mReplySignPhoto);
		}
		else
		{
			mReplySignPhoto.setImageBitmap(null);
		}
		mReplySignLayer.setVisibility(View.VISIBLE);
		mIsSaveFromReplySign = true;
		
		enableRightTextButton(true);
		setRightTextButton(R.string.send, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickSave();
			}
		});
	}

	/**
	 * The enabled state of the activity's text button doubles as an in-flight guard: it is
	 * disabled before submitting and re-enabled on every early exit and on every result.
	 */
	private void sendReplySign()
	{
		if( !getActionBarBaseActivity().getTextButton().isEnabled() )
		{
			return;
		}
		enableRightTextButton(false);
		
		if( Network.getInstance().isLoginOK() == false )
		{
			enableRightTextButton(true);
			return;
		}
		final EventInformation info = getEventInformation();
		if( info == null )
		{
			enableRightTextButton(true);
			return;
		}
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
		BabyEvent.sInstance.submitEditEvent(mBabyId, info,new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long opId, String verb, JSONObject result, final int error)
			{
				runOnResume(new DoItOnResume(){
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
						enableRightTextButton(true);
						// Failures leave the screen editable and show a mapped message, with
						// savefailed as the default.
						if( error != 0 && error != 1070 )
						{
							int msg = R.string.savefailed;
							switch(error){
							case -6:
								msg = R.string.send_failure_system_busy;
								break; 
							case 1075:
								msg = R.string.event_modify_1075;
								break;
							}
							showAlert(msg, TAG_SUBMIT_FAIL);
							return;
						}
						
						// Success and 1070 both adopt the submitted info, rebuild from it and lock
						// the form. 1070 also shows the edit-permission alert before the parent is
						// notified.
						mEventInfo = info;
						mPickupKidData = null;
						initialize();
						mEventEditable = false;
						updateSaveStatus();
						
						mNumberTimePicker.setEnabled(false);
						applyEditTextReadOnly(mEditText, mBabyId);
						getView().findViewById(R.id.layout_person).setClickable(false);
						mBtnAddPhoto.setClickable(false);
						mChkDeclare.setClickable(false);
						mSignBackgroundLayout.setClickable(false);
						if( error == 1070)
						{
							showAlert(R.string.event_medicine_authorization_guardian_edit_fail, TAG_SUBMIT_FAIL);
						}
						
						onEventModifyed(mBabyId, mEventInfo);
					}
				});
			}
		});
	}
}
