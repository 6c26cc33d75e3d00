/*
 * Edits the free text and up to nine photos of an activity, course or learning-zone event entry,
 * and hands the result to an OnEditFinishListener when Save is tapped. Photos live in two lists,
 * remote URL photos followed by local photos, and every grid position, deletion and display splits
 * an index at the URL count. mNphotos is recomputed from both lists after every change and also
 * sets mCropParams.multipleLimited, the remaining slot count given to the picker. onCreate seeds
 * state from the arguments, then lets any saved instance state override it. Photo picks arrive in
 * onPhotoCropped, and the preview activity (request 1003) can replace all three lists.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;

public class ActivityContentFragment extends  BasePhotoCropFragment {
	
	public interface OnEditFinishListener {
		
		public void onEditFinish(String title, String detail, ArrayList<String> localphotos, ArrayList<String> urlphotos);
	}
	
	private static final String ARG_KEY_EV_TYPE = "evType";
	private static final String ARG_KEY_KEY = "key";
	private static final String ARG_KEY_EDITABLE = "editable";
	private static final String ARG_KEY_TEXT = "text";
	private static final String ARG_KEY_URL_PHOTOS = "url_photos";
	private static final String ARG_KEY_LOCAL_PHOTOS = "local_photos";
	private static final String ARG_KEY_PHOTO_NUMBER = "photo_number";
	private static final String ARG_KEY_DELETED_PHOTOS = "deleted_photos";
	private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
	public static final int MAX_PHOTOS = 9;
	
	/**
	 * The arguments Bundle carries everything except the listener, which is set straight on the
	 * instance.
	 */
	public static ActivityContentFragment newInstance(int evType, String key, String text, ArrayList<String> localphotos, ArrayList<String> urlphotos, OnEditFinishListener onEditFinishListener, boolean editable){
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_EV_TYPE, evType);
		args.putString(ARG_KEY_KEY, key);
		args.putString(ARG_KEY_TEXT, text);
		args.putStringArrayList(ARG_KEY_LOCAL_PHOTOS, localphotos);
		args.putStringArrayList(ARG_KEY_URL_PHOTOS, urlphotos);
		args.putBoolean(ARG_KEY_EDITABLE, editable);
		ActivityContentFragment	fragment = new ActivityContentFragment();
		fragment.setArguments(args);
		// The listener lives only in this field, so an instance the framework recreates through
		// the no-arg constructor starts with it null, and onClickDone then skips the callback.
		fragment.mOnEditFinishListener = onEditFinishListener;
		return fragment;
	}

	private ItofooProtocol.BabyEvent mEventType;
	private String mKey;
	private String mText;
	private ArrayList<String> mLocalPhotos;
	/**
	 * URL photos the user removed, collected so the preview screen receives them along with the
	 * remaining photos.
	 */
	private ArrayList<String> mDeletedPhoto;
	private ArrayList<String> mUrlPhotos;
	boolean mEditable;
	
	OnEditFinishListener mOnEditFinishListener;	
	
	private EditText mEditText;
	private GridView mPhotoList;
	private PhotoListAdapter mPhotoListAdapter;
	private CropParams mCropParams;
	/**
	 * Total of URL and local photos, kept equal to getURLphotoNum() + mLocalPhotos.size() after
	 * each list change.
	 */
	private int mNphotos;
	
	public ActivityContentFragment(){
		// Default type; onCreate replaces it only when evType matches COURSE or LEARNINGZONE, so
		// any other value stays ACTIVITY.
		mEventType = ItofooProtocol.BabyEvent.ACTIVITY;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNphotos = 0;
		mLocalPhotos = new ArrayList<String>();
		mDeletedPhoto = new ArrayList<String>();
		mUrlPhotos = new ArrayList<String>();		
		mCropParams = new CropParams();
		// Cropping is off and multi-select is on; the limit starts at MAX_PHOTOS and is reduced
		// below once existing photos are counted.
		mCropParams.crop = false;
		mCropParams.allowMultiple = true;
		mCropParams.multipleLimited = MAX_PHOTOS;
		
		Bundle args = getArguments();
        if (args != null) {
        	int temp = args.getInt(ARG_KEY_EV_TYPE);
    		if(temp == ItofooProtocol.BabyEvent.COURSE.getEvent())
    			mEventType = ItofooProtocol.BabyEvent.COURSE;
    		else if(temp == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent())
    			mEventType = ItofooProtocol.BabyEvent.LEARNINGZONE;
    		
    		mKey = args.getString(ARG_KEY_KEY);
    		mText = args.getString(ARG_KEY_TEXT);
    		ArrayList<String> tempPhotos = args.getStringArrayList(ARG_KEY_LOCAL_PHOTOS);
    		if(tempPhotos != null && !tempPhotos.isEmpty())
    			mLocalPhotos.addAll(tempPhotos);
    		
    		tempPhotos = args.getStringArrayList(ARG_KEY_URL_PHOTOS);
    		if(tempPhotos != null && !tempPhotos.isEmpty())
    			mUrlPhotos.addAll(tempPhotos);

    		mEditable = args.getBoolean(ARG_KEY_EDITABLE);
    		if(mLocalPhotos == null)
    			mLocalPhotos = new ArrayList<String>();
    		if(mUrlPhotos == null)
    			mUrlPhotos = new ArrayList<String>();
    		
    		// Example: 3 URL photos and 2 local photos give mNphotos 5, leaving the picker a limit
    		// of 4.
    		mNphotos = getURLphotoNum() + mLocalPhotos.size();
    		mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
        }
		
		// Saved state overwrites the lists and count taken from the arguments; the picker limit is
		// not saved and is recomputed in onViewCreated.
		if (null != savedInstanceState){
						
			mNphotos = savedInstanceState.getInt(ARG_KEY_PHOTO_NUMBER);
			mLocalPhotos = savedInstanceState.getStringArrayList(ARG_KEY_LOCAL_PHOTOS);
			mDeletedPhoto = savedInstanceState.getStringArrayList(ARG_KEY_DELETED_PHOTOS);
			mUrlPhotos = savedInstanceState.getStringArrayList(ARG_KEY_URL_PHOTOS);
			
			Uri uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
			// The crop uri is restored only when one was saved, so otherwise the new CropParams
			// keeps its own value.
			if (uri != null){
				mCropParams.uri = uri;				
			}
			
			mEditable = savedInstanceState.getBoolean(ARG_KEY_EDITABLE);
		}
		
	 }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(ARG_KEY_PHOTO_NUMBER, mNphotos);
		outState.putStringArrayList(ARG_KEY_LOCAL_PHOTOS, mLocalPhotos);
		outState.putStringArrayList(ARG_KEY_DELETED_PHOTOS, mDeletedPhoto);
		outState.putStringArrayList(ARG_KEY_URL_PHOTOS, mUrlPhotos);
		if (mCropParams.uri != null){
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}
		outState.putBoolean(ARG_KEY_EDITABLE, mEditable);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
        View rootView = inflater.inflate(R.layout.event_activity_content, null);           
        
        return rootView;
        
	}
	 
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		super.setBackButton();
		super.setRightTextButton(R.string.save, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onClickDone();
			}
		});
		// mKey is shown as the title and is also the title passed to the listener on save.
		super.setCustomTitle(mKey);
		
		mEditText = (EditText)view.findViewById(R.id.editText);
		if(mText != null)
		{
			mEditText.setText(mText);
			// Places the cursor after the restored text.
			mEditText.setSelection(mText.length());
		}
		
		// Recomputed here because saved state restores the lists but not the picker limit.
		mNphotos = getURLphotoNum() + mLocalPhotos.size();
		mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
		mPhotoList = (GridView)view.findViewById(R.id.gridView_photos);
		mPhotoListAdapter = new PhotoListAdapter(this);
		mPhotoList.setAdapter(mPhotoListAdapter);
		// In editable mode this enables Save straight away; in read-only mode it changes nothing.
		updateSaveBtnState();
        
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.addTextChangedListener (new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateSaveBtnState();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        TextUtility.applyTextSizeSetting(mEditText);
        // Read-only mode locks the text, restores the bar's right side and clears the hint;
        // editable mode picks a hint matching mEventType.
        if(!mEditable)
        {
        	EventBaseFragment.applyEditTextReadOnly(mEditText, 0);
        	restoreBarRight();
        	mEditText.setHint("");
        }
        else
        {
        switch(mEventType)
        {
        case ACTIVITY:
        	mEditText.setHint(R.string.event_activity_detail_tip);
        	break;
        case LEARNINGZONE:
        	mEditText.setHint(R.string.event_learningzone_detail_tip);
        	break;
        case COURSE:
        	mEditText.setHint(R.string.event_course_detail_tip);
        	break;
        }

        }
	} 
    
    /**
     * Only ever enables the button, so Save stays available even when the text is empty.
     */
    private void updateSaveBtnState(){
    	if(!mEditable)
    		return;
		
		enableRightTextButton(true);
    }
    
    private int getURLphotoNum(){
    	if(mUrlPhotos == null)
    		return 0;
    	return mUrlPhotos.size();
    }
    
    
    /**
     * Passes the live lists, not copies, then pops this fragment whether or not a listener was
     * set.
     */
    private void onClickDone(){
    	if(mOnEditFinishListener != null)
    	{
    		mOnEditFinishListener.onEditFinish(mKey, mEditText.getText().toString(), mLocalPhotos, mUrlPhotos);
    	}
    	
    	popSelfFragment();
    }
    
    /**
     * curPos uses grid order: URL photos first, then local ones. Example: with 2 URL and 3 local
     * photos, curPos 3 removes local index 1. Only removed URL photos are recorded in
     * mDeletedPhoto; local ones are simply dropped.
     */
    private void doDelele(int curPos)
    {
    	int nurlphotos = getURLphotoNum();
    	if(curPos < nurlphotos) {
    		mDeletedPhoto.add(mUrlPhotos.get(curPos));
    		mUrlPhotos.remove(curPos); 		
    	}
    	else
    		mLocalPhotos.remove(curPos - nurlphotos);
    	mNphotos = getURLphotoNum() + mLocalPhotos.size();
		mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
    	updateSaveBtnState();
    	mPhotoListAdapter.notifyDataSetChanged();
    }
    
    private void onLongClickPhoto(final int curPos){
    	
    	// Deletion runs only on the dialog's positive button; the negative button does nothing.
    	ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {
			
			@Override
			public void doPositiveClick() {
				doDelele(curPos);
			}
			
			@Override
			public void doNegativeClick() {
				
			}
		}).show(getFragmentManager(), "confirmdialog");
    }
    
    private void onClickPhoto(int curPos){
    	Intent intent = new Intent();
    	intent.setClass(getActivity(), PreviewPhotoActivity.class);
    	// The preview gets all three lists and the tapped position; its edits come back in
    	// onActivityResult under request 1003.
    	intent.putExtra("args", 
    		PreviewPhotoFragment.createBundleByArgs(mLocalPhotos, 
    				mUrlPhotos, mDeletedPhoto, curPos));
    	
    	startActivityForResult(intent, 1003);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request 1003 with RESULT_OK replaces all three lists with the preview's versions and
    	// recomputes the count and limit; any other result for 1003 leaves the state unchanged.
    	if(requestCode == 1003){
    		if (resultCode == Activity.RESULT_OK) {
				Bundle args = data.getBundleExtra("args");
				mLocalPhotos = args.getStringArrayList("localPhotos");
				mUrlPhotos = args.getStringArrayList("urlPhotos");
				mDeletedPhoto = args.getStringArrayList("deletedPhotos");
				mNphotos = getURLphotoNum() + mLocalPhotos.size();
				mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
				updateSaveBtnState();
				mPhotoListAdapter.notifyDataSetChanged();
			}
    	}
    	else
			super.onActivityResult(requestCode, resultCode, data);
	}
    
    private void onClickAddPhoto(){
    	// Opens the base class's picker menu; chosen images come back through onPhotoCropped.
    	choosePhotoMenu();
    }
    
    private void addImage(Uri uri){
		// Ignores a null uri and anything beyond MAX_PHOTOS, so batch additions stop once the grid
		// is full.
		if(uri == null || mNphotos >= MAX_PHOTOS)
			return;
		
		mLocalPhotos.add(uri.toString());
		mNphotos = getURLphotoNum() + mLocalPhotos.size();
		mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
		mPhotoListAdapter.notifyDataSetChanged();
		
		updateSaveBtnState();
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
		
		// The toast only warns; addImage still runs and drops the photo itself when no slot is
		// left.
		if (mNphotos+1 > MAX_PHOTOS){
        	showAlertPhotosNumberLimited();
        }
		addImage(uri);
	}

	@Override
	public void onPhotoCropped(Uri[] uris) {
		if (uris == null || uris.length == 0) {
			return ;
		}
		
		// Example: with 7 photos and 4 picked uris the toast shows, the first two are added, and
		// the last two are rejected by addImage's full-grid guard.
		if (mNphotos+uris.length > MAX_PHOTOS){
        	showAlertPhotosNumberLimited();
        }
		
		for(int i=0;i<uris.length; i++)
			addImage(uris[i]);
	}

	@Override
	public void onCropFailed(String message) {
		
	}

	@Override
	public void onCropCancel() {
		
	}
	
	private void showAlertPhotosNumberLimited(){
        // Fills MAX_PHOTOS into the limit message.
        String alert = String.format(getString(R.string.max_photo_alert), MAX_PHOTOS);
        Toast.makeText(getActivity(), alert, Toast.LENGTH_LONG).show();
        
    }
	
	/**
	 * Shows one tile per photo plus an optional trailing add tile, reading all state from the
	 * fragment through getReference().
	 */
	private static class PhotoListAdapter extends WeakReferenceBaseAdapter<ActivityContentFragment>{

		public final class ViewHolder {
			public WebImageView image;
			public ImageButton addbutton;
		}

		public PhotoListAdapter(ActivityContentFragment context) {
			super(context);
		}

		@Override
		public int getCount() {
			// the trailing "add" item is only shown while editable and below the limit
			if (getReference().mNphotos < MAX_PHOTOS)
			{
				return getReference().mNphotos + (getReference().mEditable ? 1 : 0);
			}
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new view and holder, and the holder is attached as the root
			// view's tag so the click handlers can find the image.
			ViewHolder viewHolder = new ViewHolder();
			
			View imageView;
			// Position mNphotos is the add tile; getCount only reaches it while editable and below
			// the limit.
			if( position == getReference().mNphotos)
			{
				imageView = ((LayoutInflater)getReference().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.editphoto_additem, null);
				viewHolder.addbutton = (ImageButton)imageView.findViewById(R.id.imagebutton_addphoto);
				viewHolder.addbutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getReference().onClickAddPhoto();			
					}
				});
				
			}				
			else
			{
				imageView = ((LayoutInflater)getReference().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.editphoto_photoitem, null);
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// The position is read from the image's tag, set further down, rather than
						// captured when the listener is made.
						ViewHolder holder = (ViewHolder)view.getTag();
						if(holder != null)
						{
							Integer pos = (Integer) holder.image.getTag();
							if(pos != null)
								getReference().onClickPhoto(pos.intValue());
						}
					}
				});
				imageView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View view) {
						ViewHolder holder = (ViewHolder)view.getTag();
						if(holder != null)
						{
							Integer pos = (Integer) holder.image.getTag();
							if(pos != null)
								getReference().onLongClickPhoto(pos.intValue());
						}
						// Returning true consumes the long press, so the normal click does not
						// also fire.
						return true;
					}
				});
				viewHolder.image = (WebImageView)imageView.findViewById(R.id.imageView_editphoto);
			}
			
			imageView.setTag(viewHolder);
			
			if(position != getReference().mNphotos)
			{
				int wH = 0;
				int wW = 0;
        		
        		wH = viewHolder.image.getMeasuredHeight();
        		wW = viewHolder.image.getMeasuredWidth();
        		if(wH == 0 || wW == 0)
        		{
        			wH = viewHolder.image.getHeight();
        			wW = viewHolder.image.getWidth();
        		}
        		if(wH == 0 || wW == 0)
        		{
        			FrameLayout cl = (FrameLayout)viewHolder.image.getParent();
        			ViewGroup.LayoutParams param = cl.getLayoutParams();
        			if(param != null)
        			{
        				wH = param.height;
        				wW = param.width;
        			}
        		}
        		
        		viewHolder.image.setPadding(0, 0, 0, 0);
        		viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        		
        		int nurlphotos = getReference().getURLphotoNum();
        		// The same URL-then-local split as doDelele; positions from the URL count onward
        		// index mLocalPhotos.
        		if( position < nurlphotos) {
        			BabyUtility.displayPhotoImage(getReference().mUrlPhotos.get(position), viewHolder.image);
        		}
        		else
        		{
        			BabyUtility.displayPhotoFile(getReference().mLocalPhotos.get(position - nurlphotos), viewHolder.image);
        		}
        		// Stores the position that the click and long-click handlers read back.
        		viewHolder.image.setTag(position);
        	}
			
			return imageView;
		}	
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Focuses the text field on every resume so the soft keyboard can open on it.
		if (!mEditText.isFocused()){
			mEditText.requestFocus();
		}
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		 
        if (imm != null) {
           // If the input method is not yet active for the field, showing the keyboard is posted
           // to run after the view's pending work.
           if(imm.isActive(mEditText)) {
                    imm.showSoftInput(mEditText, 0);  //显示软键盘
                } else {
                	mEditText.post(new Runnable() {    
                        public void run() {    
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mEditText, 0);  //显示软键盘
                        }    
                    }); 
                }
        }
	}	
}
