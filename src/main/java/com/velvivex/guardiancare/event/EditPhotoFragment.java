/*
 * Creates or edits a photo event holding up to six photos and a caption. Photos live in two lists:
 * server paths taken from an existing event's "photo" array (mURLphotos), then local file paths
 * (mLocalPhotos). Grid positions index the URL list first and then the local list, and mNphotos
 * caches their combined size, so it is recomputed after every change. Deleting a server photo
 * moves its path into mDeletedPhoto. Done builds the JSON payload and attachments, then adds or
 * edits the event through BabyEvent.sInstance and returns its id as the activity result.
 */
package com.velvivex.guardiancare.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvivex.guardiancare.PreviewPhotoActivity;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.WebImageView;
import com.velvivex.guardiancare.common.ZDialogFragment;
import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.photocropper.BasePhotoCropFragment;
import com.velvivex.guardiancare.photocropper.CropFileUtils;
import com.velvivex.guardiancare.photocropper.CropParams;
import com.velvivex.guardiancare.regular.BabyEvent;
import com.velvivex.itofoo.protocol.ItofooProtocol;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPhotoFragment extends BasePhotoCropFragment {

	/**
	 * Caps the combined URL and local count; the add cell appears only while below it.
	 */
	public static final int MAX_PHOTOS = 6;
	
	/**
	 * Argument keys; the three createArguments overloads either edit an existing event by id, or
	 * start a new event from one or several picked URIs.
	 */
	private static final String EDITPHOTOFRAGMENT_ARG_KEY_EVENTDATE	= "date";
	private static final String ARG_KEY_BABYID = "babyid";
	private static final String ARG_KEY_EVENTID = "eventid";
	private static final String ARG_KEY_URI = "uri";
	private static final String ARG_KEY_URIS = "uris";
	
	private GridView	mPhotoList;
	private EditText	mTextView;
	private PhotoListAdapter mPhotoListAdapter;
	
	private GregorianCalendar mInitDate;

	private GregorianCalendar mCurDate;
	
	/**
	 * Combined count, always set as getURLphotoNum() + mLocalPhotos.size() after a list changes.
	 */
	private int mNphotos;
	private ArrayList<String> mLocalPhotos;
	/**
	 * Server paths the user removed; on save they become the event's _deletedphotos.
	 */
	private ArrayList<String> mDeletedPhoto;
	private ArrayList<String> mURLphotos;

	BabyEvent.EventInformation mEventInfo;
	private int mbabyid;
	
	public final static boolean bTest = false;
	
	/**
	 * Cropping is off and multiple selection is on, so picked images come back as is, possibly
	 * several at once through onPhotoCropped(Uri[]).
	 */
	CropParams mCropParams;
	
	public static EditPhotoFragment newInstance(Bundle args) {
		EditPhotoFragment fragment = new EditPhotoFragment();
        fragment.setArguments(args);
        return fragment;
	}

    /**
     * For editing; the date, if given, seeds mCurDate only when no event is found for the id.
     */
    public static Bundle createArguments(int babyId, int eventId, GregorianCalendar c) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABYID, babyId);
		args.putInt(ARG_KEY_EVENTID, eventId);
		if (c != null) {
			args.putSerializable(EDITPHOTOFRAGMENT_ARG_KEY_EVENTDATE, c);
		}
		return args;
	}

    public static Bundle createArguments(int babyId, Uri uri) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABYID, babyId);
		args.putParcelable(ARG_KEY_URI, uri);
		return args;
	}

    public static Bundle createArguments(int babyId, Uri[] uris) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABYID, babyId);
		args.putParcelableArray(ARG_KEY_URIS, uris);
		return args;
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mNphotos = 0;
		mLocalPhotos = new ArrayList<String>();
		mDeletedPhoto = new ArrayList<String>();
		mURLphotos = new ArrayList<String>();
		
		mCropParams = new CropParams();
		mCropParams.crop = false;
		mCropParams.allowMultiple = true;

    	Bundle args = getArguments();
        if (args != null) {
            mbabyid = args.getInt(ARG_KEY_BABYID, 0);
            int eventid = args.getInt(ARG_KEY_EVENTID, 0);
            // If the baby's list or the event id is not found, mEventInfo stays null and the
            // screen saves a new event.
            BabyEvent.EventList eventList = BabyEvent.sInstance.getEventListByBabyId(mbabyid);
            if (eventList != null)
            	mEventInfo = eventList.eventWithID(eventid);

            mInitDate = (GregorianCalendar) args.getSerializable(EDITPHOTOFRAGMENT_ARG_KEY_EVENTDATE);

            Uri uri = (Uri) args.getParcelable(ARG_KEY_URI);
            if (uri != null) {
            	mLocalPhotos.add(uri.getPath());
            	// Recomputed here so the multi-URI loop below starts from the right count.
            	mNphotos = getURLphotoNum() + mLocalPhotos.size();
            }
            
            Parcelable[] uris = args.getParcelableArray(ARG_KEY_URIS);
            if (uris != null) {
            	// Stops once the combined count reaches MAX_PHOTOS and skips null or non-Uri
            	// entries; for example, eight URIs on an empty screen keep the first six. When an
            	// event was found, initevents later replaces this local list with the event's
            	// attachments.
            	for (int i = 0; i < uris.length && mNphotos < MAX_PHOTOS; ++i) {
            		Parcelable tmp = uris[i];
            		if (tmp != null && tmp instanceof Uri) {
            			uri = (Uri)tmp;
                    	mLocalPhotos.add(uri.getPath());
		            	mNphotos = getURLphotoNum() + mLocalPhotos.size();
            		}
            	}
            }
        }
        
		if (mEventInfo != null) {
			// Paired with checkAfterEdit in onDestroyView.
			BabyEvent.sInstance.checkBeforeEdit(mEventInfo);
			initevents();
		} else {
			mCurDate = new GregorianCalendar();
			if (mInitDate != null) {
				// Only year, month and day are copied from the initial date; the time of day stays
				// at the current clock time.
				int year = mInitDate.get(GregorianCalendar.YEAR);
				int month = mInitDate.get(GregorianCalendar.MONTH);
				int dayOfMonth = mInitDate.get(GregorianCalendar.DAY_OF_MONTH);
				mCurDate.set(year, month, dayOfMonth);
			}
		}

	}

	@Override
	public void onDestroyView() {
		// Closes the edit opened by checkBeforeEdit in onCreate.
		if (mEventInfo != null) {
			BabyEvent.sInstance.checkAfterEdit(mEventInfo, mbabyid);
		}
		super.onDestroyView();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_editphoto, null);
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		setRightTextButton(R.string.done, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDone();
			}
		});
		
		mTextView = (EditText) view.findViewById(R.id.extractEditText_photo);
		if (mEventInfo != null) {
			String content = Network.parseStringValue(mEventInfo._event, "content", "");
			mTextView.setText(content);
			mTextView.setSelection(content.length());
		}
		// Recomputed because initevents may have filled both lists after the counts taken in
		// onCreate.
		mNphotos = getURLphotoNum() + mLocalPhotos.size();
		
		mPhotoList = (GridView) view.findViewById(R.id.gridView_photos);
		mPhotoListAdapter = new PhotoListAdapter();
		mPhotoList.setAdapter(mPhotoListAdapter);
		updateSaveBtnState();
		setCustomTitle(R.string.main_entry_photo);
		
		mTextView.setFocusable(true);
		mTextView.setFocusableInTouchMode(true);
    }

	/**
	 * Done is enabled only with at least one photo, so a caption alone cannot be saved.
	 */
	private void updateSaveBtnState() {
		if (mNphotos > 0) {
			enableRightTextButton(true);
		} else {
			enableRightTextButton(false);
		}
	}
	
	private class PhotoListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// one extra cell for the add button while below the limit
			return (mNphotos < MAX_PHOTOS) ? (mNphotos + 1) : mNphotos;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View elementview;
			// A fresh holder and a freshly inflated cell are made on every call; convertView is
			// never reused.
			ViewHolder holder = new ViewHolder();
			
			// Position mNphotos is the add cell, which exists only while below the limit (see
			// getCount).
			if (position == mNphotos) {
				LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				elementview = mInflater.inflate(R.layout.editdiary_additem, null);
		
				holder.addbutton = (ImageButton) elementview.findViewById(R.id.imagebutton_addphoto);
				holder.addbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickAddPhoto();
					}
				});
			} else {
				LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				elementview = mInflater.inflate(R.layout.editdiary_photoitem, null);
				
				elementview.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The position is read back from the image's tag, set at the end of
						// getView, rather than captured when the listener is made.
						ViewHolder holder = (ViewHolder) v.getTag();
						if (holder != null) {
							Integer tmp = (Integer) holder.image.getTag();
							if (tmp != null) {
								int position = tmp.intValue();
								onClickPhoto(position);
							}
						}
					}
				});
				elementview.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						if (holder != null) {
							Integer tmp = (Integer) holder.image.getTag();
							if (tmp != null) {
								int position = tmp.intValue();
								onLongClickPhoto(position);
							}
						}
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});
		
				holder.image = (WebImageView) elementview.findViewById(R.id.imageView_editphoto);
			}
			elementview.setTag(holder);
			
			if (position != mNphotos) {
				// Cell size is tried from the measured size, then the laid-out size, then the
				// parent FrameLayout's layout params; it can still be zero or negative, which
				// selects the default sample size below.
				int height = holder.image.getMeasuredHeight();
				int width = holder.image.getMeasuredWidth();
				if (height == 0 || width == 0) {
					height = holder.image.getHeight();
					width = holder.image.getWidth();
				}
				if (height == 0 || width == 0) {
					ViewGroup.LayoutParams lp = ((FrameLayout)holder.image.getParent()).getLayoutParams();
					if (lp != null) {
						height = lp.height;
						width = lp.width;
					}
				}
				
				holder.image.setPadding(0,0,0,0);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
				int nURL = getURLphotoNum();
				if (position < nURL) {
					//Url
					String res = mURLphotos.get(position);
					// A server photo's relative path is joined to the fixed image host; an empty
					// path gives an empty URL.
					String imageURL = "";
					if (res.length() > 0) {
						imageURL = String.format("%s/%s", "http://www.photohost.example", res);
					}
					holder.image.setEnableCache(true, "PhotoSmall");
					holder.image.setExpShowSize(width, height);
					holder.image.setImageURL(imageURL, R.drawable.photos, R.drawable.photos_broken);
				} else {
					String imageFile = mLocalPhotos.get(position - nURL);
			        BitmapFactory.Options opt = new BitmapFactory.Options();
			        // The first decode reads only dimensions; an outHeight of 0 leaves the cell
			        // without a bitmap.
			        opt.inJustDecodeBounds = true;
			        CropFileUtils.decodeImageFile(imageFile, opt);
			        if (opt.outHeight != 0) {
			        	// The sample size is the smaller of the two image-to-cell ratios; for
			        	// example, a 3000x4000 image in a 300x300 cell gives min(13, 10) = 10.
			        	// With an unknown cell size it is 4.
			        	int smpsize = 4;
			        	if (height > 0 && width > 0) {
			        		smpsize = Math.min(opt.outHeight / height, opt.outWidth / width);
			        	}
			            opt.inSampleSize = smpsize;
			            opt.inJustDecodeBounds = false;
			            Bitmap bitmap = CropFileUtils.decodeImageFile(imageFile, opt);
			            holder.image.setImageBitmap(bitmap);
			        }
				}
				// Read back by the click and long-click listeners above.
				holder.image.setTag(Integer.valueOf(position));
			}
			return elementview;
		}
		
		public final class ViewHolder {
		    public WebImageView image;
		    public ImageButton addbutton;
		}
		
	}
	
	private int getURLphotoNum() {
		// Null-checked because onActivityResult replaces this list with whatever the result bundle
		// holds.
		return (mURLphotos == null) ? 0 : mURLphotos.size();
	}
    
    private void initevents() {
    	mCurDate = mEventInfo._time;
    	// Each entry of the event's "photo" array is kept as its string form; a JSONException
    	// stops reading the remaining entries.
    	JSONArray photos = Network.parseJSONArrayValue(mEventInfo._event, "photo");
    	if (photos != null) {
	    	try {
				for (int i=0; i < photos.length(); i++) {
					mURLphotos.add(photos.get(i).toString());
				}
			} catch (JSONException e) {
			}
    	}
    	// clean before parsing again
    	mLocalPhotos.clear();
    	
    	if (mEventInfo._attachments != null) {
	    	// Each attachment value is a local file path; the keys are ignored and the order
	    	// follows the JSON object's key iteration.
	    	Iterator<?> fileIter = mEventInfo._attachments.keys();
	    	while (fileIter.hasNext()) {
	    		try {
	    			String key = fileIter.next().toString();
					String photo = (String) mEventInfo._attachments.get(key);
					mLocalPhotos.add(photo);
				} catch (JSONException e) {
				}
	    	}
    	}
    }
    
    private void onClickDone() {
    	// Saves, then closes the activity at once.
    	submitPhotoEventData();
    	getActivity().finish();
    }
    
    private void submitPhotoEventData() {
    	JSONObject eventobj = new JSONObject();
    	JSONObject attachements = new JSONObject();
    	try {
    		String content = mTextView.getText().toString();
    		if (content == null) content = "";
    		eventobj.put("content", content);
    		
    		// The "photo" array is written only when editing and at least one server photo
    		// remains.
    		if (mEventInfo != null && mURLphotos != null && mURLphotos.size() > 0) {
    			JSONArray obj = new JSONArray(mURLphotos);
    			eventobj.put("photo", obj);
    		}
			for (int i=0; i < mLocalPhotos.size(); i++) {
				// Local photos become attachments keyed filename0, filename1 and so on, in list
				// order.
				String filename = String.format("filename%d", i);
				attachements.put(filename, mLocalPhotos.get(i));
			}
		} catch (JSONException e) {
		}
    	BabyEvent.EventInformation event ;
    	if (mEventInfo == null) {
    		event = new BabyEvent.EventInformation();
    	} else event = mEventInfo;
    	// The event's deleted list is replaced only when something was removed.
    	if (mDeletedPhoto.size() > 0) {
    		event._deletedphotos = mDeletedPhoto;
    	}
    	// Attachments are set when local photos exist, or reset to the empty object when the event
    	// had attachments but no local photo remains.
    	if (mLocalPhotos.size() > 0 || event._attachments != null) {
    		event._attachments = attachements;
    	}
    	event._type = ItofooProtocol.BabyEvent.PHOTO.getEvent();
    	event._event = eventobj;
        event._time = mCurDate;
        event._modifyTime = new GregorianCalendar();
        // An event id of 0 is treated as not yet stored and added; otherwise the original and the
        // updated object go to editEvent, which here are the same object.
        if (event._eventId == 0)
        	BabyEvent.sInstance.addEvent(mbabyid, event);
        else BabyEvent.sInstance.editEvent(mbabyid, mEventInfo, event);
        
        // The result carries whatever id the event holds after the add or edit call.
        setResult(event._eventId);
    }
    
    private void setResult(int eventId) {
		Intent intent = new Intent();
		Bundle args = new Bundle();
		args.putInt("eventId", eventId);
		intent.putExtra("args", args);
		getActionBarBaseActivity().setResult(Activity.RESULT_OK, intent);
	}

	private void doDelele(final int position) {
    	int nURL = getURLphotoNum();
    	// The position is a combined grid index: below nURL it is a server photo, whose path is
    	// recorded as deleted; otherwise it is a local photo at position - nURL, which is just
    	// dropped.
    	if (position < nURL) {
    		mDeletedPhoto.add(mURLphotos.get(position));
    		mURLphotos.remove(position);
    	} else mLocalPhotos.remove(position - nURL);
    	mNphotos = getURLphotoNum() + mLocalPhotos.size();
    	updateSaveBtnState();
    	mPhotoListAdapter.notifyDataSetChanged();
    }
    
    private void onLongClickPhoto(final int position) {
    	final int curPos = position;
    	ZDialogFragment.ZConfirmDialogFragment confirmDialog = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
				doDelele(curPos);
			}

			@Override
			public void doNegativeClick() {
			}
		});
    	// Nothing is deleted unless the user confirms.
    	confirmDialog.show(getFragmentManager(), "confirmdialog");
    }
    
    private void onClickPhoto(final int position) {
    	Intent intent = new Intent();
        intent.setClass(getActivity(), PreviewPhotoActivity.class);  
        // The preview gets all three lists and the tapped position; it may remove photos and
        // return updated lists under request code 1003.
        intent.putExtra("args", PreviewPhotoFragment.createBundleByArgs(mLocalPhotos, mURLphotos, mDeletedPhoto, position));
        startActivityForResult(intent, 1003);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1003) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle args = data.getBundleExtra("args");
				// All three lists are replaced by the returned ones, then the count, the Done
				// button and the grid are refreshed.
				mLocalPhotos = args.getStringArrayList("localPhotos");
				mURLphotos = args.getStringArrayList("urlPhotos");
				mDeletedPhoto = args.getStringArrayList("deletedPhotos");
			
				mNphotos = getURLphotoNum() + mLocalPhotos.size();
				updateSaveBtnState();
				
				mPhotoListAdapter.notifyDataSetChanged();
			}
		} else super.onActivityResult(requestCode, resultCode, data);
	}
    
 
    private void onClickAddPhoto() {
    	choosePhotoMenu();
    }
    
    private void addImage(Uri uri) {
    	if (uri == null) return;
		// The limit is checked per image, so in a batch, any URIs beyond MAX_PHOTOS are dropped.
		if (mNphotos >= MAX_PHOTOS) {
			return;
		}
		mLocalPhotos.add(uri.getPath());
    	mNphotos = getURLphotoNum() + mLocalPhotos.size();
    	mPhotoListAdapter.notifyDataSetChanged();
    	updateSaveBtnState();
    }
    
	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		if (uri != null) {
			// The alert only informs the user; addImage itself keeps the count at or below the
			// limit.
			if ((mNphotos + 1) > EditPhotoFragment.MAX_PHOTOS) {
				showAlertPhotosNumberLimited();
			}
			addImage(uri);
		}
	}
	
	@Override
	public void onPhotoCropped(Uri[] uri) {
		if (uri == null || uri.length == 0) return;
		// For example, with 4 photos and 3 new ones the alert shows, the first two are added and
		// the third is dropped by addImage.
		if ((mNphotos + uri.length) > EditPhotoFragment.MAX_PHOTOS) {
			showAlertPhotosNumberLimited();
		}
		
		for (int i = 0; i < uri.length; i++) {
			addImage(uri[i]);
		}
	}

	@Override
	public void onCropCancel() {
	}

	@Override
	public void onCropFailed(String message) {
	}
	
	private void showAlertPhotosNumberLimited() {
		final String format = getString(R.string.max_photo_alert);
		// The message format string receives MAX_PHOTOS as its argument.
		final String msg = String.format(format, MAX_PHOTOS);
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// auto show the input method for extractEditText
		if (!mTextView.isFocused()) {
			mTextView.requestFocus();
		}
		final InputMethodManager imm = (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (imm.isActive(mTextView)) {
				imm.showSoftInput(mTextView, 0);
			} else {
				mTextView.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mTextView, 0);
					}
				});
			}
		}
	}
}
