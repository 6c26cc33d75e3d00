/*
 * Provides the screen for creating or editing a photo event for one baby: a caption, a date and up
 * to MAX_PHOTOS photos. Photos come from the launch arguments, from an existing event, or from the
 * crop base class callbacks. Server photos (mUrlPhotos) and local photos (mLocalPhotos) are kept
 * apart, and mNphotos holds their combined count. That count drives the grid adapter, the Done
 * button state and the crop selection limit, so every change to either list is followed by
 * recomputing it. On Done, submitPhotoEventData builds an EventInformation and passes it to
 * BabyEvent as either an add or an edit, then the activity finishes with the event id as its
 * result.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.DateTimePickerFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.data.Guardian;
import com.velvivex.itofoolibrary.data.GuardianList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPhotoFragment extends BasePhotoCropFragment implements DateTimePickerFragment.IDateTimePickerHandler {

	/**
	 * The keys name the entries in the argument bundle and the saved-state bundle.
	 * ARG_KEY_EVENT_DATE and ARG_KEY_DATE hold the same string, so the launch date and the saved
	 * current date share one entry.
	 */
	private static final String ARG_KEY_BABY_ID = "babyid";
	private static final String ARG_KEY_EVENT_INFO = "event_info";
	private static final String ARG_KEY_EVENT_DATE = "date";
	private static final String ARG_KEY_URI = "uri";
	private static final String ARG_KEY_URIS = "uris";
	private static final String ARG_KEY_DATE = "date";
	private static final String ARG_KEY_PHOTO_NUMBER ="photo_number";
	private static final String ARG_KEY_LOCAL_PHOTOS = "local_photos";
	private static final String ARG_KEY_DELETED_PHOTOS = "deleted_photos";
	private static final String ARG_KEY_URL_PHOTOS = "url_photos";
	private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
	

	private int mBabyId;
	private EventList mEventList;
	private EventInformation mEventInfo;
	
	public static final int MAX_PHOTOS = 9;
	
	private GregorianCalendar mCurDate;
	private GregorianCalendar mInitDate;
	
	/**
	 * Always set to mLocalPhotos.size() plus getURLphotoNum() whenever either list changes; the
	 * adapter and limit checks read only this count.
	 */
	private int mNphotos;
	private ArrayList<String> mLocalPhotos;
	/**
	 * Server photo URLs the user removed while editing, sent with the event so they can be dropped
	 * on save.
	 */
	private ArrayList<String> mDeletedPhoto;
	private ArrayList<String> mUrlPhotos;
	
	private GridView mPhotoList;
	private ImageButton mImageBtnTime;
	private EditText mEditText;
	
	private PhotoListAdapter mPhotoListAdapter;
	
	private CropParams mCropParams;
	
	public static EditPhotoFragment newInstance(Bundle args) {
		EditPhotoFragment fragment = new EditPhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Builds the arguments used when editing an existing event, or when creating one on a given
	 * day; a null date is simply left out.
	 */
	public static Bundle createArguments(int babyId, EventInformation eventInfo,
			GregorianCalendar date) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABY_ID, babyId);
		args.putParcelable(ARG_KEY_EVENT_INFO, eventInfo);
		
		if (date != null) {
			args.putSerializable(ARG_KEY_DATE, date);
		}
		return args;
	}
	
	public static Bundle createArguments(int babyId, Uri uri) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABY_ID, babyId);
		args.putParcelable(ARG_KEY_URI, uri);
		return args;
	}
	
	/**
	 * Copies the Uri array into a Parcelable array so it can be stored with putParcelableArray.
	 */
	public static Bundle createArguments(int babyId, Uri[] uris) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABY_ID, babyId);
		Parcelable[] paUris = new Parcelable[uris.length];
		for (int i = 0 ; i < uris.length ; i ++) {
			paUris[i] = uris[i];
		}
		args.putParcelableArray(ARG_KEY_URIS, paUris);
		return args;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The lists are created before the arguments are read, so the adds below and initevents
		// always have a list to fill.
		mNphotos = 0;
		mLocalPhotos = new ArrayList<String>();
		mDeletedPhoto = new ArrayList<String>();
		mUrlPhotos = new ArrayList<String>();
		
		// Photos are picked without cropping, and several can be picked at once; the limit is
		// narrowed below to the free slots.
		mCropParams = new CropParams();
		mCropParams.crop = false;
		mCropParams.allowMultiple = true;
		mCropParams.multipleLimited = MAX_PHOTOS;
		
		Bundle args = getArguments();
		if (args != null) {
			mBabyId = args.getInt(ARG_KEY_BABY_ID, 0);
			mEventInfo = (EventInformation) args.getParcelable(ARG_KEY_EVENT_INFO);
			
			mEventList = BabyEvent.sInstance.createEventList(mBabyId);
			
			// Reads the date stored by createArguments; the key string is the same as
			// ARG_KEY_DATE.
			mInitDate = (GregorianCalendar) args.getSerializable(ARG_KEY_EVENT_DATE);
			
			Uri uri = (Uri) args.getParcelable(ARG_KEY_URI);
			if (uri != null) {
				mLocalPhotos.add(uri.toString());
				mNphotos = mLocalPhotos.size()+ getURLphotoNum();
			}
			
			Parcelable[] uris = args.getParcelableArray(ARG_KEY_URIS);
			if (uris != null) {
				// Stops once MAX_PHOTOS is reached, so surplus Uris are dropped; with 12 Uris only
				// the first 9 are kept.
				for (int i = 0 ; i < uris.length && mNphotos < MAX_PHOTOS ; i ++) {
					Parcelable pa = uris[i];
					if (pa != null && pa instanceof Uri) {
						uri = (Uri) pa;
						mLocalPhotos.add(uri.toString());
						mNphotos = mLocalPhotos.size()+ getURLphotoNum();
					}
				}
			}
			// Leaves only the free slots for the next pick, e.g. 3 photos give a limit of 6.
			mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
		}
		
		// For an existing event, its time and photos are loaded. Otherwise the date is today, or
		// the launch date's year, month and day while keeping the current time of day.
		if (mEventInfo != null) {
			initevents();
		}
		else {
			mCurDate = new GregorianCalendar();
			if (mInitDate != null) {
				int year = mInitDate.get(GregorianCalendar.YEAR);
				int month = mInitDate.get(GregorianCalendar.MONTH);
				int day = mInitDate.get(GregorianCalendar.DAY_OF_MONTH);
				mCurDate.set(year, month, day);
			}
		}
		
		// Restored state replaces everything set above, including the photos loaded from the
		// event, so a rotation keeps the user's edits.
		if (savedInstanceState != null) {
			mCurDate = (GregorianCalendar) savedInstanceState.getSerializable(ARG_KEY_DATE);
			mNphotos = savedInstanceState.getInt(ARG_KEY_PHOTO_NUMBER);
			mLocalPhotos = savedInstanceState.getStringArrayList(ARG_KEY_LOCAL_PHOTOS);
			mDeletedPhoto = savedInstanceState.getStringArrayList(ARG_KEY_DELETED_PHOTOS);
			mUrlPhotos = savedInstanceState.getStringArrayList(ARG_KEY_URL_PHOTOS);
			Uri uriCrop = (Uri) savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
			if (uriCrop != null)
			{
				mCropParams.uri = uriCrop;				
			}
		}
	}

	@Override
	public void onDestroy() {
		
		// Releases the event list that onCreate created for this baby, so each create is matched
		// by one destroy.
		if (mEventList != null) {
			BabyEvent.sInstance.destroyEventList(mBabyId);
			mEventList = null;
		}
		
		super.onDestroy();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.event_editphoto, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setCustomTitle(R.string.main_entry_photo);
		
		super.setBackButton();
		super.setRightTextButton(R.string.done, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickDone();
			}
		});
		
		// When the baby is known, the title becomes its name and opens the baby profile on tap.
		if (mBabyId != 0) {
			BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
			if (baby != null) {
				super.setCustomTitle(baby.getTitle(getActivity()), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startBabyProfileActivity(mBabyId);
					}
				});
			}
		}
		
		// Because mCurDate is set on every path through onCreate, this date title replaces the
		// baby-name title set just above.
		if (mCurDate != null) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			super.setCustomTitle(df.format(mCurDate.getTime()));
		}
		
		mEditText = (EditText) view.findViewById(R.id.extractEditText_photo);
		if (mEventInfo != null) {
			String content = Network.parseStringValue(mEventInfo._event, "content", "");
			mEditText.setText(content);
			mEditText.setSelection(content.length());
		}
		
		mImageBtnTime = (ImageButton) view.findViewById(R.id.imageButton_time);
		mImageBtnTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickTime();
			}
		});
		// Recomputed here because onActivityResult or restored state may have replaced the lists
		// after onCreate.
		mNphotos = mLocalPhotos.size() + getURLphotoNum();
		mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
		
		mPhotoList = (GridView) view.findViewById(R.id.gridView_photos);
		mPhotoListAdapter = new PhotoListAdapter(this);
		mPhotoList.setAdapter(mPhotoListAdapter);
		
		// Done is enabled only when at least one photo is present; a caption alone is not enough.
		updateSaveBtnState();
		
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		
		// Apply setting for EditText
		TextUtility.applyTextSizeSetting(mEditText);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the edit state that onCreate restores, keyed the same way.
		outState.putSerializable(ARG_KEY_DATE, mCurDate);
		outState.putInt(ARG_KEY_PHOTO_NUMBER, mNphotos);
		outState.putStringArrayList(ARG_KEY_LOCAL_PHOTOS, mLocalPhotos);
		outState.putStringArrayList(ARG_KEY_DELETED_PHOTOS, mDeletedPhoto);
		outState.putStringArrayList(ARG_KEY_URL_PHOTOS, mUrlPhotos);
		// A pick or capture is still running, so its target Uri must survive recreation for the
		// result to be found.
		if (mCropParams.uri != null)
		{
		//crop is in progress, save the new uri
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}
	}

	private void updateSaveBtnState() {
		
		if(mNphotos > 0) {
			enableRightTextButton(true);
		}
		else {
			enableRightTextButton(false);
		}
	}
	
	/**
	 * Null-tolerant because mUrlPhotos can be replaced by a list read from a result bundle.
	 */
	private int getURLphotoNum() {
		if(mUrlPhotos == null)
			return 0;
		else
			return mUrlPhotos.size();
	}
	
	private void initevents()	{
		mCurDate = mEventInfo._time;
		// Server photos come from the event's "photo" JSON array. If a JSONException occurs, the
		// copy stops and the entries already added are kept.
		JSONArray photoarray = Network.parseJSONArrayValue(mEventInfo._event, "photo");
		if(photoarray != null) {
			try {
				for(int i = 0; i < photoarray.length(); i++) {
					String tmp = photoarray.get(i).toString();
					mUrlPhotos.add(tmp);
				}
			}catch (JSONException e) {
			}
			
		}
		// Local attachments are taken from the event itself, replacing anything added from the
		// launch Uris.
		mLocalPhotos.clear();
		ArrayList<String> photos = mEventInfo.getAttachments();
		if (photos != null) {
			for (String filepath : photos) {
				mLocalPhotos.add(filepath);
			}
		}
	}
	
	private void onClickDone() {
		
		// 上传照片
		enableRightTextButton(false);
		
		submitPhotoEventData();
		
		getActivity().finish();
	}

	private void submitPhotoEventData() {
		JSONObject data = new JSONObject();
		JSONObject attachs = new JSONObject();
		try {
			String text = mEditText.getText().toString();
			// The caption is always sent, as an empty string when the field is empty.
			data.put("content", text == null ? "" : text);
			
			// Existing server photos are sent back only when editing an event; a new event has
			// none.
			if(mEventInfo != null) {
				if((mUrlPhotos != null) && (mUrlPhotos.size() > 0)){
					JSONArray photoarray = new JSONArray(mUrlPhotos);
					data.put("photo", photoarray);
				}
			}
			
			// Local photos are keyed filename0, filename1 and so on, in list order, which keeps
			// their display order.
			for(int i = 0; i < mLocalPhotos.size(); i++) {
				String tmp = String.format("filename%d", i);
				attachs.put(tmp, mLocalPhotos.get(i));
			}
			
		} catch (JSONException e) {}
		
		// The fields taken from getEventInformation are kept, then the content, the photos and the
		// user's chosen date are set on top.
		EventInformation info = getEventInformation();
		if(mDeletedPhoto.size() > 0) {
			info._deletedphotos = mDeletedPhoto;
		}
		if(mLocalPhotos.size() > 0) {
			info._attachments = attachs;
		}
		info._event = data;
		info._time = mCurDate;
		// An id of 0 marks a new event, because getEventInformation uses 0 whenever no event was
		// passed in.
		if (info._eventId == 0) {
			BabyEvent.sInstance.addEvent(mBabyId, info);
		} else {
			BabyEvent.sInstance.editEvent(mBabyId, mEventInfo, info);
		}
		setResult(info._eventId);
	}
	
	public EventInformation getEventInformation() {
	
		EventInformation info = new EventInformation();
		
		// The time fields are cloned so that changes to the new object leave the original event,
		// which editEvent also receives, untouched.
		info._eventId = (mEventInfo != null) ? mEventInfo._eventId : 0;
		info._type = ItofooProtocol.BabyEvent.PHOTO.getEvent();
		info._time = (mEventInfo != null) ? (GregorianCalendar) mEventInfo._time.clone() : new GregorianCalendar();
		info._modifyTime = (mEventInfo != null && mEventInfo._modifyTime != null) ? 
				(GregorianCalendar) mEventInfo._modifyTime.clone() : null;
		info._createTime = (mEventInfo != null && mEventInfo._createTime != null) ?
				(GregorianCalendar) mEventInfo._createTime.clone() : null;
		info._state = EventInformation.EventState.Local;
		info._userId = Network.getInstance().getUserId();
		// The nickname is used as the display name when it is set, otherwise the user name.
		info._username = TextUtils.isEmpty(Network.getInstance().getNickName()) ?
				Network.getInstance().getUserName() : Network.getInstance().getNickName();
		info._userlogo = Network.getInstance().getUserLogo();
		// The guardian's relationship label is attached only when the application runs in guardian
		// care mode and the current user is a known guardian.
		if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
			Guardian guardian = GuardianList.getInstance().getGuardianByUserName(Network.getInstance().getUserName());
			if (guardian != null) {
				info._userreleation = BabyUtility.getGuardianRelation(getActivity(), guardian.relationship);
			}
		}

		
		return info;
	}

	/**
	 * Returns the event id to the calling activity inside an "args" bundle under "eventId".
	 */
	private void setResult(int eventId) {
			
		Intent data = new Intent();
		Bundle args = new Bundle();
		args.putInt("eventId", eventId);
		data.putExtra("args", args);
		
		getActionBarBaseActivity().setResult(Activity.RESULT_OK, data);
	}
	
	/**
	 * Holds the fragment through a weak reference and reads its lists and count directly, so it
	 * must be notified after every change to them.
	 */
	private static class PhotoListAdapter extends WeakReferenceBaseAdapter<EditPhotoFragment> {
		public PhotoListAdapter(EditPhotoFragment object) {
			
			super(object);
		}

		@Override
		public int getCount() {
			// Adds one extra cell for the add button while there is room, e.g. 4 photos give 5
			// cells and 9 photos give 9.
			if (getReference().mNphotos < MAX_PHOTOS) {
				return getReference().mNphotos + 1;
			}
			else {
				return  getReference().mNphotos;
			}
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
			
			ViewHolder holder = new ViewHolder();
			View v = null;
			
			// The cell at index mNphotos is the add button; it exists only when the count is below
			// MAX_PHOTOS.
			if (position == getReference().mNphotos) {
				// A new view is inflated on every call, without reusing convertView, so the click
				// listeners always belong to this cell.
				LayoutInflater inflater = (LayoutInflater) (getReference().getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE));
				v = inflater.inflate(R.layout.editphoto_additem, null);
				holder.addbutton = (ImageButton) v.findViewById(R.id.imagebutton_addphoto);
				holder.addbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getReference().onClickAddPhoto();
					}
				});
			}
			else {
				LayoutInflater inflater = (LayoutInflater) (getReference().getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE));
				v = inflater.inflate(R.layout.editphoto_photoitem, null);
				v.setOnClickListener(new View.OnClickListener() {
										
					@Override
					public void onClick(View v) {
						
						// The position is read from the image tag at click time rather than taken
						// from the enclosing method.
						ViewHolder holder = (ViewHolder) v.getTag();
						if (holder != null) {
							Integer position = (Integer) holder.image.getTag();
							if (position != null) {
								getReference().onClickPhoto(position);
							}
						}
						
					}
				});
				v.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						if (holder != null) {
							Integer position = (Integer) holder.image.getTag();
							if (position != null) {
								getReference().onLongClickPhoto(position);
							}
						}
						// Returning true consumes the long press, so a normal click does not also
						// fire.
						return true;
					}
				});
				
				holder.image = (WebImageView) v.findViewById(R.id.imageView_editphoto);
			}
			
			v.setTag(holder);
			
			if (position != getReference().mNphotos) {
				
				int height = holder.image.getMeasuredHeight();
				int width = holder.image.getMeasuredWidth();
				
				if (height == 0 || width == 0) {
					height = holder.image.getHeight();
					width = holder.image.getWidth();
				}
				
				if (height == 0 || width == 0) {
					FrameLayout ref = (FrameLayout) holder.image.getParent();
					ViewGroup.LayoutParams lp = ref.getLayoutParams();
					if (lp != null) {
						height = lp.height;
						width = lp.width;
					}
				}
				
				// Server photos fill the first positions, then local photos follow. With 2 URLs,
				// position 3 shows local photo 1.
				holder.image.setPadding(0, 0, 0, 0);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				int nUrlPhoto = getReference().getURLphotoNum();
				if(position < nUrlPhoto) {
					String urlfile = getReference().mUrlPhotos.get(position);
					BabyUtility.displayPhotoImage(urlfile, holder.image);
				}
				else {
					String photoFile = getReference().mLocalPhotos.get(position - nUrlPhoto);
					BabyUtility.displayPhotoFile(photoFile, holder.image);
				}
				// Tagging the position here is what the click and long-press handlers above read
				// back.
				holder.image.setTag(position);
			}
			
			return v;
		}
		
		public final class ViewHolder {
			
			public WebImageView image;
			public ImageButton addbutton;
		}
		
	}
	
	private void onClickPhoto(int position) {
		
		Intent intent = new Intent();
		intent.setClass(getActivity(), PreviewPhotoActivity.class);
		// The preview receives all three lists and the tapped position, and sends back edited
		// lists that onActivityResult takes in.
		intent.putExtra("args", PreviewPhotoFragment.createBundleByArgs(mLocalPhotos, mUrlPhotos, mDeletedPhoto, position));
		// request code of the photo preview
		startActivityForResult(intent, 1003);
	}
	
	/**
	 * Uses the same position layout as the grid. A server photo is moved to the deleted list so
	 * the save can report it, while a local photo is simply dropped. With 2 URLs, position 3
	 * removes local index 1.
	 */
	private void doDelele(int position) {
		
		int nUrlPhotos = getURLphotoNum();
		if(position < nUrlPhotos) {
			mDeletedPhoto.add(mUrlPhotos.get(position));
			mUrlPhotos.remove(position);
		}
		else {
			mLocalPhotos.remove(position - nUrlPhotos);
		}
		// The count, the pick limit, the Done state and the grid are all refreshed from the new
		// list sizes.
		mNphotos = mLocalPhotos.size() + getURLphotoNum();
		mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
		updateSaveBtnState();
		mPhotoListAdapter.notifyDataSetChanged();
	}
	
	private void onLongClickPhoto(final int curPos) {
		
		// A photo is deleted only after the user confirms; cancelling leaves all the lists as they
		// are.
		ZDialogFragment.ZConfirmDialogFragment dlg = ZDialogFragment.ZConfirmDialogFragment.newInstance(
				R.string.event_photo_suredelete,
					new ZDialogFragment.OnDialogButtonClickListener() {
						
						@Override
						public void doPositiveClick() {
							doDelele(curPos);
						}
						
						@Override
						public void doNegativeClick() {
						}
					});
		dlg.show(getFragmentManager(), "confirmdialog");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the preview result is handled here; every other request code goes to the base
		// class, which handles photo picking.
		if(requestCode == 1003) {
			if(resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getBundleExtra("args");
				// The preview's lists replace the local ones entirely, so its deletions and its
				// deleted list become the fragment's state.
				mLocalPhotos = bundle.getStringArrayList("localPhotos");
				mUrlPhotos = bundle.getStringArrayList("urlPhotos");
				mDeletedPhoto = bundle.getStringArrayList("deletedPhotos");
				mNphotos = mLocalPhotos.size() + getURLphotoNum();
				mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
				updateSaveBtnState();
				mPhotoListAdapter.notifyDataSetChanged();
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	

	private void onClickTime() {
		
		// The picker reports back through onDateTimeChanged, because this fragment is passed as
		// the handler.
		pushZFragment(DateTimePickerFragment.newInstance(mCurDate, this));
	}
	
	@Override
	public void onDateTimeChanged(GregorianCalendar date) {
		
		// Only the title is updated here; the new date is saved with the event when Done is
		// pressed.
		mCurDate = date;
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		super.setCustomTitle(df.format(mCurDate.getTime()));
	}

	protected void startBabyProfileActivity(int babyId) {
		
		BaseApplication.sharedApplication().getStrategy().showBabyProfile(getActivity(), babyId);
	}
	
	private void onClickAddPhoto() {
		
		choosePhotoMenu();
	}
	
	private void addImage(final Uri uri) {
		
		// Null Uris are ignored, and once MAX_PHOTOS is reached further Uris are dropped without
		// notice.
		if (uri != null && mNphotos < MAX_PHOTOS) {
			mLocalPhotos.add(uri.toString());
			mNphotos = mLocalPhotos.size() + getURLphotoNum();
			mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
			mPhotoListAdapter.notifyDataSetChanged();
			updateSaveBtnState();
		}
	}

	@Override
	public CropParams getCropParams() {

		return mCropParams;
	}

	@Override
	public void onPhotoCropped(Uri uri) {

		if (uri == null) {
			return;
		}
		
		// The alert only warns; addImage still adds the photo if a slot is free.
		if (mNphotos + 1 > MAX_PHOTOS) {
			showAlertPhotosNumberLimited();
		}
		addImage(uri);
	}
	
	@Override
	public void onPhotoCropped(Uri[] uris) {
		
		if (uris == null || uris.length == 0) {
			return;
		}
		
		// With 7 photos and 4 picks, the alert shows, the first 2 are added, and addImage drops
		// the other 2.
		if (mNphotos + uris.length > MAX_PHOTOS) {
			showAlertPhotosNumberLimited();
		}
		
		for (int i = 0 ; i < uris.length ; i ++) {
			Uri uri = uris[i];
			addImage(uri);
		}
	}
	
	private void showAlertPhotosNumberLimited() {
		
		// The message is formatted with MAX_PHOTOS as its argument.
		String text = String.format(getString(R.string.max_photo_alert), MAX_PHOTOS);
		Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onCropCancel() {

	}

	@Override
	public void onCropFailed(String message) {

	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Focus goes to the caption field so the soft keyboard can open for it.
		if(!mEditText.isFocused()) {
			mEditText.requestFocus();
		}
		
		InputMethodManager imm = (InputMethodManager) (getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
		if (imm != null) {
			// If the input method is not yet tied to the field, the request is posted so it runs
			// after the view is attached.
			if (imm.isActive(mEditText)) {
				imm.showSoftInput(mEditText, 0);
			} else {
				mEditText.post(new Runnable() {
					
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) (getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
						imm.showSoftInput(mEditText, 0);
					}
					
				});
			}
		}
	}
}
