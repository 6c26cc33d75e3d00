/*
 * Lets the user edit a text entry with up to MAX_PHOTOS photos, shown in a grid. Remote URL photos
 * come first, then local photo strings, then an add cell while the grid is below the limit.
 * onCreate merges any incoming Uris with the argument lists or restores the lists from saved
 * state, and onViewCreated recounts them and binds the adapter. New photos arrive from the
 * BasePhotoCropFragment picker through onPhotoCropped into addImage; removal goes from a
 * long-press confirmation into doDelele, and the preview activity can replace all three lists.
 * Each change recomputes mNphotos and the picker's multipleLimited, and Done returns the text and
 * lists to a target fragment or to the hosting activity.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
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

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;

public class VaccineEditPhotoFragment extends BasePhotoCropFragment {

	private static final String ARG_KEY_URI = "uri";
	private static final String ARG_KEY_URIS = "uris";
	private static final String ARG_KEY_URL_PHOTOS = "url_photos";
	private static final String ARG_KEY_LOCAL_PHOTOS = "local_photos";
	private static final String ARG_KEY_DELETED_PHOTOS = "deleted_photos";
	private static final String ARG_KEY_PHOTO_NUMBER = "photo_number";
	private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
	
	/**
	 * Picker settings: no cropping and multi-select allowed. multipleLimited is reset after each
	 * list change to the free slots left under MAX_PHOTOS.
	 */
	private CropParams mCropParams;
	private GridView mPhotoList;	
	private EditText mTextView;
	private PhotoListAdapter mPhotoListAdapter;
	
	/**
	 * Remote URLs the user removed; doDelele moves them here and Done returns them under
	 * RES_KEY_DELETED_PHOTOS.
	 */
	private ArrayList<String> mDeletedPhoto;
	/**
	 * Remote photo URLs; they take the first grid positions.
	 */
	private ArrayList<String> mUrlPhotos;
	
	/**
	 * Local photos as Uri strings, placed after the URL photos, so grid position p maps to index p
	 * minus the URL count.
	 */
	private ArrayList<String> mLocalPhotos;
	
	public static final int MAX_PHOTOS = 3;
	/**
	 * URL count plus local count, recomputed after every list change; the adapter uses it for the
	 * cell count and for the position of the add cell.
	 */
	private int mNphotos;
	
	private String mContent;
	
	/**
	 * The argument bundle uses these same keys for the content and lists, so a result bundle is
	 * laid out like the arguments.
	 */
	public static final String RES_KEY_CONTENT = "content";
	public static final String RES_KEY_LOCAL_PHOTOS = "localPhotos";
	public static final String RES_KEY_URL_PHOTOS = "urlPhotos";
	public static final String RES_KEY_DELETED_PHOTOS = "deletedPhotos";
		
	/**
	 * Expects args built by one of the createArguments overloads.
	 */
	static public VaccineEditPhotoFragment newInstance(Bundle args) {
		VaccineEditPhotoFragment fragment = new VaccineEditPhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Wraps the single Uri in a one-element array and delegates to the array overload; a null uri
	 * becomes a null element, which onCreate skips.
	 */
	public static Bundle createArguments(Uri uri, ArrayList<String> url_photos,
			ArrayList<String> local_photos, ArrayList<String> deleted_photos, String content)
	{
		Uri[] uris = new Uri[1];
		uris[0] = uri;
		return createArguments(uris, url_photos, local_photos,deleted_photos, content);
	}
	
	public static Bundle createArguments(Uri[] uris, ArrayList<String> url_photos,
			ArrayList<String> local_photos, ArrayList<String> deleted_photos, String content)
	{
		Bundle args = new Bundle();
		
		// putParcelableArray needs a Parcelable[], so each Uri, a Parcelable, is copied into one
		// element by element; a null uris array throws here.
		Parcelable[] uri_array = new Parcelable[uris.length];
		for(int i=0;i<uris.length;i++)
			uri_array[i] = uris[i];
		
		args.putParcelableArray(ARG_KEY_URIS, uri_array);
		
	    args.putString(RES_KEY_CONTENT, content);
	    args.putStringArrayList(RES_KEY_URL_PHOTOS, url_photos);
	    args.putStringArrayList(RES_KEY_LOCAL_PHOTOS, local_photos);
	    args.putStringArrayList(RES_KEY_DELETED_PHOTOS, deleted_photos);
	    
	    return args;
	}
	
	/**
	 * Overload without new images: no uris entry is stored, so onCreate uses only the lists and
	 * the content.
	 */
	public static Bundle createArguments(
			ArrayList<String> url_photos,
			ArrayList<String> local_photos, ArrayList<String> deleted_photos, String content)
	{
		Bundle args = new Bundle();
		
	    args.putString(RES_KEY_CONTENT, content);
	    args.putStringArrayList(RES_KEY_URL_PHOTOS, url_photos);
	    args.putStringArrayList(RES_KEY_LOCAL_PHOTOS, local_photos);
	    args.putStringArrayList(RES_KEY_DELETED_PHOTOS, deleted_photos);
	    
	    return args;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lists start empty so getURLphotoNum and the size checks below work before the arguments
		// are read.
		mNphotos = 0;
		mLocalPhotos = new ArrayList<String>();
		mDeletedPhoto = new ArrayList<String>();
		mUrlPhotos = new ArrayList<String>();
		
		mCropParams = new CropParams();
		mCropParams.crop = false;
		mCropParams.allowMultiple = true;
		mCropParams.multipleLimited = MAX_PHOTOS;
		
		Bundle args = getArguments();
		if(args != null)
		{
			mContent = args.getString(RES_KEY_CONTENT);
			Uri uri = (Uri) args.getParcelable(ARG_KEY_URI);
			if(uri != null)
			{
				mLocalPhotos.add(uri.toString());
				mNphotos = getURLphotoNum() + mLocalPhotos.size();
			}
			
			ArrayList<String> argUrls = args.getStringArrayList(RES_KEY_URL_PHOTOS);
			ArrayList<String> argLocals = args.getStringArrayList(RES_KEY_LOCAL_PHOTOS);
			// Counts the photos the argument lists add later in the else branch, so incoming uris
			// only fill what is left. Example: with 2 URL photos and 2 incoming uris, the first
			// uri is taken (2+0<3); mNphotos then becomes 1, 2+1 is not below 3, and the second
			// uri is dropped.
			int nExisting = (argUrls == null ? 0 : argUrls.size()) + (argLocals == null ? 0 : argLocals.size());
			
			Parcelable[] parray = args.getParcelableArray(ARG_KEY_URIS);
			if(parray != null)
			{
				// take incoming uris only while there is room left
				for(int i=0; i<parray.length && (nExisting + mNphotos<MAX_PHOTOS); i++)
				{
					// Null entries and non-Uri parcelables are skipped without using a slot.
					if(parray[i]!= null && (parray[i] instanceof Uri))
					{
						uri = (Uri)parray[i];
						mLocalPhotos.add(uri.toString());
						mNphotos = getURLphotoNum() + mLocalPhotos.size();
					}
				}
			}	
			
			// Free slots for the picker; in the example above 3-2-1 = 0. onViewCreated recomputes
			// this from the final lists.
			mCropParams.multipleLimited = MAX_PHOTOS - nExisting - mNphotos;
		}
		
		
		// On recreation the saved lists replace everything built from the arguments above,
		// incoming uris included, so no photo is added twice.
		if (savedInstanceState != null) 
		{
			mNphotos = savedInstanceState.getInt(ARG_KEY_PHOTO_NUMBER);
			mLocalPhotos = savedInstanceState.getStringArrayList(ARG_KEY_LOCAL_PHOTOS);
			mDeletedPhoto = savedInstanceState.getStringArrayList(ARG_KEY_DELETED_PHOTOS);
			mUrlPhotos = savedInstanceState.getStringArrayList(ARG_KEY_URL_PHOTOS);
			
			// Restores the picker Uri saved by onSaveInstanceState, when one was set.
			Uri uri = (Uri) savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
			if(uri != null)
				mCropParams.uri = uri;
		}
		else
		{
			// These argument lists are appended after any incoming uris. The MAX_PHOTOS cap above
			// already left room for these lists when taking the incoming uris.
			ArrayList<String> localphotos = getArguments().getStringArrayList(RES_KEY_LOCAL_PHOTOS);
			if(localphotos != null)
				mLocalPhotos.addAll(localphotos);
			
			ArrayList<String> deletedphotos = getArguments().getStringArrayList(RES_KEY_DELETED_PHOTOS);
			if(deletedphotos != null)
				mDeletedPhoto.addAll(deletedphotos);
			
			ArrayList<String> urlphotos = getArguments().getStringArrayList(RES_KEY_URL_PHOTOS);
			if(urlphotos != null)
				mUrlPhotos.addAll(urlphotos);
			
			// The count now covers the incoming uris plus both argument lists.
			mNphotos = mUrlPhotos.size() + mLocalPhotos.size();
		}
				
			
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.medicine_editphoto, null);
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		// Title bar helpers from the base class; the right-hand Done button builds and returns the
		// result.
		setCustomTitle(R.string.main_entry_photo);
		setBackButton();
        setRightTextButton(R.string.done, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickDone();
			}
		});
        
        mTextView = (EditText)view.findViewById(R.id.extractEditText_photo);		
		mTextView.setFocusable(true);
		mTextView.setFocusableInTouchMode(true);
		
		
		// The lists are final at this point, so the count and the picker limit are rebuilt from
		// them, replacing the limit set in onCreate.
		mNphotos = getURLphotoNum() + mLocalPhotos.size();
		mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
		
		mPhotoList = (GridView)view.findViewById(R.id.gridView_photos);
		mPhotoListAdapter = new PhotoListAdapter();
		mPhotoList.setAdapter(mPhotoListAdapter);
		
        updateSaveBtnState();
		
		// The text is filled only on first creation; after recreation the EditText keeps its own
		// state. The cursor is placed at the end of the text.
		if (savedInstanceState == null) {
			mTextView.setText(mContent);
			if (!TextUtils.isEmpty(mContent))
				mTextView.setSelection(mContent.length());
		}
	}
		
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the lists and the count that onCreate reads back when savedInstanceState is
		// present; the text itself is not stored here.
		outState.putInt(ARG_KEY_PHOTO_NUMBER, mNphotos);
		outState.putStringArrayList(ARG_KEY_LOCAL_PHOTOS, mLocalPhotos);
		outState.putStringArrayList(ARG_KEY_DELETED_PHOTOS, mDeletedPhoto);
		outState.putStringArrayList(ARG_KEY_URL_PHOTOS, mUrlPhotos);
		
		if(mCropParams.uri != null)
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
	}
	
	/**
	 * Treats a null URL list as empty; onActivityResult assigns mUrlPhotos from a bundle, and
	 * getStringArrayList returns null for a missing key.
	 */
	private int getURLphotoNum()
	{
		if (mUrlPhotos == null) 
			return 0;
		return mUrlPhotos.size();
	}
	
	
	/**
	 * Packs the lists and the current text under "args" in an Intent. With a target fragment
	 * implementing BaseFragment.Callback, the result goes to onFragmentResult with the target
	 * request code and this fragment pops itself; otherwise it becomes the activity result and the
	 * activity finishes.
	 */
	private void onClickDone()
	{
		Bundle result = new Bundle();			    
    	result.putStringArrayList(RES_KEY_LOCAL_PHOTOS, mLocalPhotos);
    	result.putStringArrayList(RES_KEY_URL_PHOTOS, mUrlPhotos);
    	result.putStringArrayList(RES_KEY_DELETED_PHOTOS, mDeletedPhoto);
	    result.putString(RES_KEY_CONTENT, mTextView.getText().toString());
	    
	    Intent intent = new Intent();
	    intent.putExtra("args", result);
	    
	    Fragment targetFragment = getTargetFragment();
	    if (targetFragment != null && targetFragment instanceof BaseFragment.Callback) 
	    {
	    	((BaseFragment.Callback) targetFragment).onFragmentResult(getTargetRequestCode(),
	    			android.app.Activity.RESULT_OK, intent);
	    	popSelfFragment();
	    }
	    else
	    {
	    	getActivity().setResult(android.app.Activity.RESULT_OK, intent);
			getActivity().finish();
	    }
	    
	}
	
	/**
	 * Uses the URL count to map a grid position to a list. Example: with 1 URL and 2 local photos,
	 * position 0 moves the URL into mDeletedPhoto, and position 2 removes local index 1. Removed
	 * local photos are not recorded anywhere.
	 */
	private void doDelele(int position)
	{
		int nums = getURLphotoNum();
		if (position < nums) 
		{
			mDeletedPhoto.add(mUrlPhotos.get(position));
			mUrlPhotos.remove(position);
		}
		else
			mLocalPhotos.remove(position-nums);
		
		// Recount before the refresh so getCount and the add cell reflect the removal.
		mNphotos = getURLphotoNum() + mLocalPhotos.size();
		mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;

		updateSaveBtnState();
		mPhotoListAdapter.notifyDataSetChanged();
	}
	private void onLongClickPhoto(final int position) 
	{
		// Asks before deleting; only the positive button calls doDelele, with the position
		// captured when the dialog was built.
		ZDialogFragment.ZConfirmDialogFragment dialog = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, 
				new ZDialogFragment.OnDialogButtonClickListener() {

					final int curPos = position;
					
					@Override
					public void doPositiveClick() {
						doDelele(curPos);
					}

					@Override
					public void doNegativeClick() {
						
					}

				});
		dialog.show(getFragmentManager(), "confirmdialog");
	}
	
	private void onClickPhoto(int position) 
	{
		// Opens the preview at the tapped position with all three lists; request code 1003 brings
		// the edited lists back to onActivityResult.
		Intent intent = new Intent();
		intent.setClass(getActivity(), PreviewPhotoActivity.class);
		
		Bundle args = PreviewPhotoFragment.createBundleByArgs(mLocalPhotos, mUrlPhotos, mDeletedPhoto, position);	
		
		intent.putExtra("args", args);
		startActivityForResult(intent, 1003);
	}
	

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// result of the photo preview started in onClickPhoto
    	if(requestCode == 1003)
    	{
    		if(resultCode == android.app.Activity.RESULT_OK)
    		{
    			// The preview result replaces all three lists wholesale, and the count and picker
    			// limit are rebuilt from them.
    			Bundle resData = data.getBundleExtra("args");
    			
    			mLocalPhotos = resData.getStringArrayList(RES_KEY_LOCAL_PHOTOS);
    			mUrlPhotos = resData.getStringArrayList(RES_KEY_URL_PHOTOS);
    			mDeletedPhoto = resData.getStringArrayList(RES_KEY_DELETED_PHOTOS);
    			
    			mNphotos = getURLphotoNum() + mLocalPhotos.size();
    			mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
    			
    			updateSaveBtnState();
		    	mPhotoListAdapter.notifyDataSetChanged();
    		}
    		
    		return;
    	}
    	
    	// Other request codes go to BasePhotoCropFragment.
    	super.onActivityResult(requestCode, resultCode, data);
	}


	private void onClickAddPhoto()
	{
		choosePhotoMenu();
	}
	
	
    /**
     * Adds only while below MAX_PHOTOS. Past the limit the Uri is dropped silently; the
     * onPhotoCropped callers show the alert.
     */
    private void addImage(Uri uri) 
    {
        if (uri != null && mNphotos < MAX_PHOTOS) 
        {
            mLocalPhotos.add(uri.toString());
        	
        	mNphotos = getURLphotoNum() + mLocalPhotos.size();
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
	public void onCropCancel() {
	}

	@Override
	public void onCropFailed(String message) {
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		if(uri == null)
			return;

		// Alerts when the grid is already full, but still calls addImage, whose own check then
		// drops the Uri.
		if (mNphotos + 1 > MAX_PHOTOS)
			showAlertPhotosNumberLimited();

		addImage(uri);
	}

	
	@Override
	public void onPhotoCropped(Uri[] uris) {
		if (uris == null || uris.length == 0)
			return;

		// Alerts once for the whole batch, then adds in order until the grid is full. Example:
		// with 2 photos and 3 uris, 5 > 3 shows the alert, the first uri is added, and addImage
		// drops the other two.
		if ((mNphotos + uris.length) > MAX_PHOTOS)
			showAlertPhotosNumberLimited();

		for (int i = 0; i < uris.length; i++)
			addImage(uris[i]);
	}
	
	
	private void showAlertPhotosNumberLimited() 
	{
		// The string resource takes the limit as its format argument.
		String msg = String.format(getString(R.string.max_photo_alert), MAX_PHOTOS);
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Focuses the text field and opens the soft keyboard so typing can start at once.
		EditText txtview = mTextView;
		if (!txtview.isFocused())
			txtview.requestFocus(); 
		
		InputMethodManager imm = (InputMethodManager) 
		getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if(imm != null)
		{
			if(imm.isActive(txtview))
			{
				imm.showSoftInput(txtview, 0);
			}
			else
			{		
				// the view is not ready for input yet, retry once it is laid out
				txtview.post(new Runnable() {
				    
					@Override
				    public void run() {
				        // Looks the input method manager up again when the posted task runs.
				        InputMethodManager inputMethodManager = (InputMethodManager) 
				        		getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				        inputMethodManager.showSoftInput(mTextView, 0);
				    }
				});
			}
		}
	}


	/**
	 * Grid adapter that reads the fragment's lists and mNphotos directly, so notifyDataSetChanged
	 * has to follow every list change.
	 */
	class PhotoListAdapter extends BaseAdapter{

		// one cell per photo plus a trailing "add" cell while below the limit
		@Override
		public int getCount() {
			// Example: 2 photos give 3 cells, the last being the add cell; 3 photos give 3 cells
			// and no add cell.
			if(mNphotos < MAX_PHOTOS)
				return mNphotos+1;
			
			return mNphotos;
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
			final ViewHolder holder;

			// A new holder and view are made on every call. The cell at index mNphotos gets the
			// add layout and every other cell gets the photo layout.
			holder = new ViewHolder();
			if(position == mNphotos)
			{
				convertView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.editphoto_additem,null);
				holder.btnAdd = (ImageButton)convertView.findViewById(R.id.imagebutton_addphoto);
				holder.btnAdd.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickAddPhoto();
					}
				});
			}
			else
			{
				convertView =((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.editphoto_photoitem,null);
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The position is read from the image tag at click time instead of being
						// captured when the view is built.
						ViewHolder holder = (ViewHolder)v.getTag();
						if(holder != null)
						{
							Integer pos = (Integer) holder.image.getTag();
							if(pos != null)
								onClickPhoto(pos);
						}
					}
				});
				convertView.setOnLongClickListener(new View.OnLongClickListener(){

					@Override
					public boolean onLongClick(View v) {
						ViewHolder holder = (ViewHolder)v.getTag();
						if(holder != null)
						{
							Integer pos = (Integer) holder.image.getTag();
							if(pos != null)
								onLongClickPhoto(pos);
						}
						// Returning true consumes the long press, so the click handler does not
						// also fire.
						return true;
					}
					
				});
				holder.image = (WebImageView)convertView.findViewById(R.id.imageView_editphoto); 
			}
			
			convertView.setTag(holder);
			
			if(position != mNphotos)
			{
				int height = holder.image.getMeasuredHeight();
				int width = holder.image.getMeasuredWidth();
				if(width == 0 || height == 0)
				{
					height = holder.image.getHeight();
					width = holder.image.getWidth();
				}
				
				if(height == 0 || width == 0)
				{
					FrameLayout frame = (FrameLayout)holder.image.getParent();
					ViewGroup.LayoutParams param = frame.getLayoutParams();
					if(param != null)
					{
						height = param.height;
						width = param.width;
					}
					
				}
				
				// With no padding and CENTER_CROP, the image fills the whole cell.
				holder.image.setPadding(0, 0, 0, 0);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				int nums = getURLphotoNum();
				
				// remote photos come first, then local ones
				if (position < nums) 
					BabyUtility.displayPhotoImage(mUrlPhotos.get(position), holder.image);
				else
					BabyUtility.displayPhotoFile(mLocalPhotos.get(position-nums), holder.image);
				
				// The click and long-click handlers above read this tag.
				holder.image.setTag(position);
			}
			
		    return convertView;
		}

	
		
	    /**
	     * Stored as the cell's tag. btnAdd is set only in the add cell and image only in photo
	     * cells.
	     */
	    public final class ViewHolder {  
	        public WebImageView image;  
	        public ImageButton btnAdd;
	    } 
	}
	
	private void updateSaveBtnState() {
	}
	
}
