/*
 * Lets the user draw a signature on a SignatureView, pick the pen colour, optionally attach a text
 * note and optionally load the user's stored pre-made signature. Options and the note live in the
 * fragment's arguments bundle, which the getters and setNote read and write. The Done button stays
 * disabled until the view holds something. Done renders the strokes into a transparent PNG, stores
 * the chosen colour in the user profile, and finishes the host activity with RESULT_OK. The result
 * Intent carries a bundle under "args" holding the file URI and the note.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.SignatureView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.signature.SignatureSettingFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.StorageUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;

import java.io.File;

import org.json.JSONObject;

public class SignatureFragment extends ZFragment implements SignatureView.ISignatureChanged 
{
	/**
	 * Used both as Intent extra names by SignatureActivity and as argument-bundle keys here.
	 */
	public static final String ARG_KEY_URI = "uri";
	public static final String ARG_KEY_NOTE = "note";
	public static final String ARG_KEY_ENABLE_NOTE = "enable_note";
	public static final String ARG_KEY_ENABLE_PRE_SIGN = "enable_pre_sign";
	
	private static final String TAG_ASK_PRE_SIGN_ALERT = "tag_ask_pre_sign_alert";
	
	public
	interface ISignatureCallback {
		
		void onSigned(Uri uri, String note);
	}
	
	LinearLayout mDoSignLayer;
	
	/**
	 * Hex string of the current pen colour, set by the radio listener or loaded from the profile,
	 * and submitted to the profile when Done is pressed.
	 */
	String signcolor;
	
	RadioGroup rg_color;
	
	SignatureView mSignatureView;
	
	TextView mTvClear;
	TextView mTvAddNote;
	TextView mTvPreSign;
	
	/**
	 * All options go into the arguments bundle; the accessors below read them back instead of
	 * keeping fields.
	 */
	public static SignatureFragment newInstance(Uri uri, String note, boolean enableNote, boolean enableUsePreSign) {
		
		Bundle bundle = new Bundle();
		bundle.putParcelable(ARG_KEY_URI, uri);
		bundle.putString(ARG_KEY_NOTE, note);
		bundle.putBoolean(ARG_KEY_ENABLE_NOTE, enableNote);
		bundle.putBoolean(ARG_KEY_ENABLE_PRE_SIGN, enableUsePreSign);
		
		SignatureFragment fragment = new SignatureFragment();

		fragment.setArguments(bundle);
		
		return fragment;
	}

	boolean isEnableNote() {
		Bundle b = getArguments();
		return b.getBoolean(ARG_KEY_ENABLE_NOTE);
	}
	
	String getNote() {
		Bundle b = getArguments();
		return b.getString(ARG_KEY_NOTE);
	}
	
	/**
	 * The note is stored back into the arguments bundle rather than a field, so it is kept
	 * whenever the arguments are.
	 */
	void setNote(String note) {
		Bundle b = getArguments();
		b.putString(ARG_KEY_NOTE, note);
	}
	
	boolean isEnablePreSign() {
		Bundle b = getArguments();
		return b.getBoolean(ARG_KEY_ENABLE_PRE_SIGN);
	}
	
	/*********************************************************
	 * Override functions in Fragment
	 *********************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
	
		super.onDestroy();
	}
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		
		View view = inflater.inflate(R.layout.signature_frame_layout, null);  
		
		return view;  
	}  
	
	@Override  
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		
		super.setCustomTitle("");
		
		super.setRightTextButton(R.string.done, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				onClickDone();
			}
		});
		// Done starts disabled; onSignatureChanged, the clear button and bitmap loading re-enable
		// it only when the view is non-empty.
		super.enableRightTextButton(false);
		
		mDoSignLayer = (LinearLayout) view.findViewById(R.id.doSignLayer);

		mSignatureView = (SignatureView) view.findViewById(R.id.signatureView);
		
		rg_color = (RadioGroup)view.findViewById(R.id.rg_color);
		// Each radio id maps to a colour resource for painting and a matching hex string for the
		// profile; any unlisted id falls back to red.
		rg_color.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int color ;
				if(checkedId == R.id.rb_black) {
					color = getResources().getColor(R.color.sign_color_black);
					signcolor = "#040002";
				} else if(checkedId == R.id.rb_blue) {
					color = getResources().getColor(R.color.sign_color_blue);
					signcolor = "#1a87ff";
				} else if(checkedId == R.id.rb_green) {
					color = getResources().getColor(R.color.sign_color_green);
					signcolor = "#5fda74";
				} else if(checkedId == R.id.rb_yello) {
					color = getResources().getColor(R.color.sign_color_yello);
					signcolor = "#ffd53a";
				} else {
					color = getResources().getColor(R.color.sign_color_red);
					signcolor = "#fe394f";
				}
				// Switching colour wipes the strokes drawn so far, so a signature always uses a
				// single colour.
				mSignatureView.clear();
				mSignatureView.setPaintColor(color);
			}
		});
		
		// Assigns signcolor from the profile inside the test; optString yields the empty string
		// when the key is absent.
		if(!TextUtils.isEmpty(signcolor = UserProfile.sInstance.getProfile().optString("signcolor"))) {
			int color = Color.parseColor(signcolor);
			mSignatureView.setPaintColor(color);
			// Maps the parsed colour back to a radio button by comparing it with each colour
			// resource; any other value selects red.
			if(color == getResources().getColor(R.color.sign_color_black)) {
				rg_color.check(R.id.rb_black);
			} else if(color == getResources().getColor(R.color.sign_color_blue)) {
				rg_color.check(R.id.rb_blue);
			} else if(color == getResources().getColor(R.color.sign_color_green)) {
				rg_color.check(R.id.rb_green);
			} else if(color == getResources().getColor(R.color.sign_color_yello)) {
				rg_color.check(R.id.rb_yello);
			} else {
				rg_color.check(R.id.rb_red);
			}
		} else {
			// With no stored colour the pen defaults to red; signcolor stays empty unless
			// rg_color.check changes the selection and fires the listener.
			mSignatureView.setPaintColor(getResources().getColor(R.color.sign_color_red));
			rg_color.check(R.id.rb_red);
		}
		
		// The view reports stroke changes through onSignatureChanged.
		mSignatureView.setSignatureChangedDelegate(this);
		
		mTvClear = (TextView) view.findViewById(R.id.clear);
		mTvClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mSignatureView.clear();
				
				// Clearing usually empties the view, so Done is disabled again.
				enableRightTextButton(!mSignatureView.isEmpty());
				
				// Re-shows the colour choice that usingPreSigned hides.
				rg_color.setVisibility(View.VISIBLE);
			}
			
		});
		
		mTvAddNote = (TextView) view.findViewById(R.id.addNote);
		mTvAddNote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The note dialog opens prefilled with the current note; cancelling leaves the
				// note unchanged.
				ZDialogFragment.ZEditTextDialogFragment fragmentDialog = 
					ZDialogFragment.ZEditTextDialogFragment.newInstance(
						R.string.event_medicine_edit_note_tip, 
						getNote());

				fragmentDialog.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {

					@Override
					public void doPositiveClick(String text) {
						
						setNote(text);
						// Refreshes the label so it switches between add and edit wording.
						updateNoteLabel();
					}

					@Override
					public void doNegativeClick() {
					}
				});

				fragmentDialog.show(getFragmentManager(), "medicine_edit_note");
			}
		});
		
		mTvPreSign = (TextView) view.findViewById(R.id.preSign);
		mTvPreSign.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// With a pre-signed image on file it is loaded in the background; otherwise the user is
				// asked whether to open signature settings.
				if (usingPreSigned()) return;
				
				// 询问用户是否进设置界面
				showAskPreSignAlert();
			}
		});
		
		if (isEnableNote()) {
			
			updateNoteLabel();
			mTvAddNote.setVisibility(View.VISIBLE);
		}
		else {
			mTvAddNote.setVisibility(View.GONE);
		}
		
		if (isEnablePreSign()) {
			
			mTvPreSign.setVisibility(View.VISIBLE);
		}
		else {
			mTvPreSign.setVisibility(View.GONE);
		}
		
		// The source image is loaded only on first creation, not after state restore.
		if (null == savedInstanceState) {
			
			Uri uri = getArguments().getParcelable(ARG_KEY_URI);
			
			if (null != uri) {
				
				String path = VideoCapture.getPath(getActivity(), uri);
				
				// If the path cannot be decoded, bitmap is null and the canvas stays blank with
				// the prompt layer showing.
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				
				if (null != bitmap) {
					
					mSignatureView.setOriginalBitmap(bitmap);
					
					// Hides the prompt layer once there is content to sign over.
					mDoSignLayer.setVisibility(View.GONE);
					
					super.enableRightTextButton(!mSignatureView.isEmpty());	
				}
			}
		}
	}
	
	
	@Override  
	public void onDestroyView() {
		
		super.onDestroyView();

	}

	/*********************************************************
	 * Override functions in ISignatureChanged 
	 *********************************************************/
	
	@Override
	public void onSignatureChanged() {
		
		// Triggered by the SignatureView; the first stroke hides the prompt and Done follows the
		// view's emptiness.
		mDoSignLayer.setVisibility(View.GONE);
		
		super.enableRightTextButton(!mSignatureView.isEmpty());	
	}
	
	/*********************************************************
	 * Internal functions 
	 *********************************************************/

	private void onClickDone() {
		
		//保存笔的颜色
		saveSignColor();
		
		// An empty view yields a null bitmap, so no file is written and the result bundle is empty
		// although the result is still RESULT_OK. Callers must check for the "signature" key.
		Bitmap bitmap = saveSignatureBitmap();

		File file = null;
		
		if (null != bitmap) {
			
			file = StorageUtility.writeToPNG(getActionBarBaseActivity(), bitmap);
		}
		
		Bundle bundle = new Bundle();
		
		if (null != file) {

			// The PNG file is turned into a URI with FileProviderUtility.fixUri before being
			// returned; the note is included only when a file exists.
			bundle.putParcelable("signature", FileProviderUtility.fixUri(getActivity(), file, null));
			bundle.putString("note", getNote());	// 存文字备注
		}

		Intent intent = new Intent();
		intent.putExtra("args", bundle);

		Activity activity = getActionBarBaseActivity();
		
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
	
	/**
	 * Returns null for an empty view; otherwise draws the view's paths into a new bitmap of the
	 * view's current size.
	 */
	private Bitmap saveSignatureBitmap() {
		
		if (mSignatureView.isEmpty()) return null;
		
		int width = mSignatureView.getWidth();
		int height = mSignatureView.getHeight();
		
	    // ARGB_4444 takes 2 bytes per pixel, so a 1080×600 view costs 1,296,000 bytes.
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	    if (null != bitmap) {
	    	
	    	// Fully transparent fill, so only the drawn paths are visible in the PNG.
	    	bitmap.eraseColor(Color.argb(0, 255, 255, 255));
	        Canvas canvas = new Canvas(bitmap);
	        mSignatureView.drawPath(canvas);
	    }
        
        return bitmap;
	}
	
	private void saveSignColor() {
		
		// Sends the colour to the server; the callback updates the local profile whatever status
		// comes back, using signcolor's value at callback time.
		UserProfile.submitUserProfile(
				"signcolor", 
				signcolor, 
				new Network.OnOpResult() {
					
				@Override
				public void onOpResult(long startId, String msg, JSONObject result, int status) {
					
					UserProfile.sInstance.updateFiled("signcolor", signcolor);	//更新本地Profile
					}
				});					
	}
	
	private void updateNoteLabel() {

		if (TextUtils.isEmpty(getNote())) {

			mTvAddNote.setText(R.string.event_medicine_authorization_sign_add_note);
		}
		else {

			mTvAddNote.setText(R.string.event_medicine_authorization_sign_edit_note);
		}
	}

	private String getCurrentUserSignatureURL() {
		
		// Looks up the logged-in user's info by the network user id; returns null when there is no
		// entry or its signature is empty.
		UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId());
		
		if (null != userInfo && !TextUtils.isEmpty(userInfo.signature)) {
			
			return userInfo.signature;
		}
		else {

			return null;
		}
	}

	/**
	 * Returns true as soon as a signature URL exists, even if no image loader is available or the
	 * download later fails. Returns false only when the user has no stored signature.
	 */
	private boolean usingPreSigned() {
		
		String 	signatureURL = getCurrentUserSignatureURL();
		
		if (!TextUtils.isEmpty(signatureURL)) {

			// The colour choice is hidden because a loaded image does not use the pen colour.
			rg_color.setVisibility(View.GONE);	//预制签名不需要支持笔的颜色切换
			
			signatureURL = BabyUtility.formatPhotoUrl(signatureURL);

			ImageLoader imageLoader = ImageUtility.getPhotoCacheImageLoader(BaseApplication.sharedApplication());

			if (null != imageLoader) {
				
				// 异步加载预制签名
				imageLoader.loadImage(signatureURL, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The load finishes asynchronously; once the view is gone the fragment's
						// views are stale and must not be touched.
						if (null == getView()) return;
						mSignatureView.clear();
						mSignatureView.setOriginalBitmap(loadedImage);
						
						mDoSignLayer.setVisibility(View.GONE);
						
						enableRightTextButton(!mSignatureView.isEmpty());
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						if (null == getView()) return;
						// On failure only the colour choice is restored; whatever is on the canvas
						// stays.
						rg_color.setVisibility(View.VISIBLE);
					}
				});
				
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	private void showAskPreSignAlert() {

		ZDialogFragment.ZAlertOkCancelFragment fragmentDialog = 
			ZDialogFragment.ZAlertOkCancelFragment.newInstance(
				R.string.app_name, 
				R.string.event_medicine_authorization_sign_ask_pre_sgin, 
				new ZDialogFragment.OnDialogButtonClickListener() {

					@Override
					public void doPositiveClick() {

						// 启动签名设置界面
						BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
						reflectData.args = new Bundle();
						reflectData.clz = SignatureSettingFragment.class;
						reflectData.tag = reflectData.clz.getName();
								
						// Request code 4003 is routed back to this fragment's onActivityResult.
						BaseReflectActivity.startReflectActivityForResult(SignatureFragment.this, 4003, reflectData);
					}

					@Override
					public void doNegativeClick() {
					}
				});
	
		fragmentDialog.show(getFragmentManager(), TAG_ASK_PRE_SIGN_ALERT);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		// After the settings screen returns OK, a signature may now exist, so loading the pre-made
		// signature is retried; 4003 is never passed on to super.
		case 4003:
			
			if (resultCode == Activity.RESULT_OK) {
				
				usingPreSigned();
			}
			
			return;
		}
		
		// Any other request code is passed on to ZFragment's handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
