/*
 * Sends account edits for the signed-in user: nickname, password, avatar logo, signature upload
 * and delete, and account activation. Each method builds a JSON body or a multipart form and
 * submits it through Network. A handler for each request applies the result locally when the error
 * code is 0, either to Network's stored name or password or to the user's UserInfo saved in the
 * database. It then reports to observers. Edits report to the instance observers. activateUser and
 * deleteSignature report only to the callback passed in.
 */
package com.velvivex.itofoolibrary.data;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.StorageUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	/**
	 * Receives the command and the server error code, where 0 means success.
	 */
	public interface UserChangeObserver {
		void onResult(RequestCommand command, int cause);
	}

	/**
	 * Plain list without locking; notifyResult walks a copy, so an observer may remove itself
	 * from within its callback.
	 */
	private ArrayList<UserChangeObserver> mObservers = new ArrayList<UserChangeObserver>();

	public void addObserver(UserChangeObserver observer) {
		mObservers.add(observer);
	}

	public void removeObserver(UserChangeObserver observer) {
		mObservers.remove(observer);
	}

	private void notifyResult(RequestCommand command, int cause) {
		for (UserChangeObserver observer : new ArrayList<UserChangeObserver>(mObservers)) {
			observer.onResult(command, cause);
		}
	}

	/**
	 * A name longer than 30 characters is refused here with a toast, and no request is sent. For
	 * example, 31 characters is refused and 30 is sent. An empty name passes the check.
	 */
	public void editNickname(String newNickname) {
		if (!TextUtils.isEmpty(newNickname) && newNickname.length() > 30) {
			Toast.makeText(BaseApplication.sharedApplication()
					.getApplicationContext(),
					R.string.userinfo_name_greate_30, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		JSONObject obj = new JSONObject();
		try {
			obj.put("firstname", newNickname);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		Network.getInstance().postDataTask(
				RequestCommand.EDITUSER.getCommand(), "auth/edituser", obj,
				new EditNicknameRes(newNickname));
	}

	private class EditNicknameRes implements Network.OnOpResult {

		private String mNewNickname;

		public EditNicknameRes(String newNickname) {
			super();
			mNewNickname = newNickname;
		}

		@Override
		public void onOpResult(long taskId, String requestCommand,
				JSONObject jsonResult, int iErrorCode) {
			if (iErrorCode == 0) {
				Network.getInstance().syncCurrentNickName(mNewNickname);
			}
			// valueOf needs the command string that Network passes back to match a RequestCommand
			// constant name exactly, or it throws IllegalArgumentException.
			notifyResult(RequestCommand.valueOf(requestCommand), iErrorCode);
		}

	}

	/**
	 * Sends the stored password as "oldpassword". The stored password is replaced only after the
	 * server confirms, so a failed change keeps the old one for later requests.
	 */
	public void changePassword(String newPassword) {

		JSONObject obj = new JSONObject();
		try {
			obj.put("oldpassword", Network.getInstance().getPassword());
			obj.put("password", newPassword);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		Network.getInstance().postDataTask(
				RequestCommand.EDITUSER.getCommand(), "auth/edituser", obj,
				new ChangePasswordRes(newPassword));
	}

	private class ChangePasswordRes implements Network.OnOpResult {

		private String mNewPassword;

		public ChangePasswordRes(String newPassword) {
			super();
			mNewPassword = newPassword;
		}

		@Override
		public void onOpResult(long taskId, String requestCommand,
				JSONObject jsonResult, int iErrorCode) {
			if (iErrorCode == 0) {
				Network.getInstance().setPassword(mNewPassword);
			}
			notifyResult(RequestCommand.valueOf(requestCommand), iErrorCode);
		}

	}

	public static void activateUser(UserChangeObserver o) {

		JSONObject obj = new JSONObject();
		try {
			obj.put("username", Network.getInstance().getUserName());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// Sent without a session: the account is not activated, so the sign-in that led here made none.
		Network.getInstance().authDataTask(
				RequestCommand.ACTIVATEUSER.getCommand(),
				"auth/service", obj, new ActivateUserRes(o));
	}

	/**
	 * Static, so the reply handler holds no reference to any User instance.
	 */
	private static class ActivateUserRes implements Network.OnOpResult {
		private UserChangeObserver mObserver;

		public ActivateUserRes(UserChangeObserver o) {
			mObserver = o;
		}

		@Override
		public void onOpResult(long taskId, String requestCommand,
				JSONObject jsonResult, int iErrorCode) {
			mObserver.onResult(RequestCommand.valueOf(requestCommand),
					iErrorCode);
		}

	}

	/**
	 * Uploads the image as a multipart field "logo" with the file name "logo.jpg" and a JPEG MIME
	 * type, whatever the source format is.
	 */
	public void editLogo(Uri logo) {

		Map<String, Object> data = new HashMap<String, Object>();
		Network.FormPhotoObject objFile = new Network.FormPhotoObject(logo.toString(), 120000L) {

			@Override
			public String getName() {
				return "logo";
			}

			@Override
			public String getFileName() {
				return "logo.jpg";
			}

			@Override
			public String getMimeType() {
        		return Mime.MIME_IMAGE_JPEG.getMimeType();
			}
		};
		data.put("logo", objFile);
		Network.getInstance().submitFormData("auth/edituser",
				data, new EditLogoRes(objFile));
	}

	private class EditLogoRes implements Network.OnOpResult {

		Network.FormPhotoObject _objFile;

		public EditLogoRes(Network.FormPhotoObject objFile) {
			super();
			_objFile = objFile;
		}

		@Override
		public void onOpResult(long taskId, String requestCommand,
				JSONObject jsonResult, int iErrorCode) {
			Log.d("User", "onOpResult, error=" + iErrorCode);

			// On success the uploaded file is copied to the local path that
			// BabyUtility.formatPhotoUrl derives from the returned path. The user's UserInfo is
			// then created if missing, and the path is stored and saved. An empty path is stored
			// too.
			if (iErrorCode == 0) {
				String logoPath = Network.parseStringValue(jsonResult,
						"logo", "");
				if (!TextUtils.isEmpty(logoPath)) {
					_objFile.copyTo(BabyUtility.formatPhotoUrl(logoPath));
				}

				int userId = Network.getInstance().getUserId();
				UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(
						userId);
				if (userInfo == null) {
					userInfo = new UserInfo(userId);
					UserInfoList.getInstance().addUser(userInfo);
				}
				userInfo.logo = logoPath;
				userInfo.saveToDB();
			}
			// Reports EDITUSER directly rather than converting requestCommand.
			notifyResult(RequestCommand.EDITUSER, iErrorCode);
		}

	}

	/**
	 * The extension comes from the source URI. The MIME type is PNG only for "png" in any case and
	 * JPEG otherwise. For example, "a.PNG" is sent as "signature.PNG" with the PNG type, and no
	 * extension gives "signature" with JPEG.
	 */
	public void editSignature(Uri signatuure) {

		Map<String, Object> data = new HashMap<String, Object>();
		
		final String ext = StorageUtility.getFileExt(signatuure.toString());
		Network.FormFileInputStreamObject objFile = new Network.FormFileInputStreamObject(signatuure.toString()) {
		
			@Override
			public String getName() {
				return "signature";
			}

			@Override
			public String getFileName() {
				return "signature" + (TextUtils.isEmpty(ext) ? "" : ("." + ext));
			}
			
			@Override
			public String getMimeType() {
				if (TextUtils.isEmpty(ext) || !ext.equalsIgnoreCase("png"))
					return Mime.MIME_IMAGE_JPEG.getMimeType();
				
        		return Mime.MIME_IMAGE_PNG.getMimeType();
			}
			
		    @Override
		    public void copyTo(String destination){
		    	super.copyTo(destination);
				
				// the source file is removed once it has been copied
				String originUri = getPath();
				// A file-scheme URI is cropped to a bare path, because java.io.File cannot delete
				// a URI string.
				if (ImageDownloader.Scheme.ofUri(originUri) == ImageDownloader.Scheme.FILE){
					originUri = ImageDownloader.Scheme.FILE.crop(getPath());
		    	}
				
		    	new File(originUri).delete();
		    }
		};
		
		data.put("signature", objFile);
		Network.getInstance().submitFormData("auth/edituser",
				data, new EditSignatureRes(objFile));
	}

	/**
	 * Clears the signature by sending an empty value. On success the cached UserInfo signature is
	 * set to null and saved. The result goes only to the listener, which may be null, and not to
	 * the observers.
	 */
	public void deleteSignature(final Network.OnOpResult listener){
		Network.getInstance().postDataTask(
				RequestCommand.EDITUSER.getCommand(), "auth/edituser",
				Network.createJSONObject("signature", ""),
				new Network.OnOpResult(){

					@Override
					public void onOpResult(long taskId, String requestCommand,
							JSONObject jsonResult, int iErrorCode) {
						if (iErrorCode == 0){
							int userId = Network.getInstance().getUserId();
							UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(
									userId);
							if (userInfo == null) {
								userInfo = new UserInfo(userId);
								UserInfoList.getInstance().addUser(userInfo);
							}
							userInfo.signature = null;
							userInfo.saveToDB();
						}
						
						if (listener != null)
							listener.onOpResult(taskId, requestCommand, jsonResult, iErrorCode);
					}
			
		});
	}

	/**
	 * Same pattern as EditLogoRes: the copy goes to the path derived from the returned "signature"
	 * path, whose copyTo also deletes the source, and UserInfo is updated.
	 */
	private class EditSignatureRes implements Network.OnOpResult {

		Network.FormFileInputStreamObject _fileObj;

		public EditSignatureRes(Network.FormFileInputStreamObject fileObj) {
			super();
			_fileObj = fileObj;
		}

		@Override
		public void onOpResult(long taskId, String requestCommand,
				JSONObject jsonResult, int iErrorCode) {
			Log.d("User", "onOpResult, error=" + iErrorCode);

			if (iErrorCode == 0) {
				String signaturePath = Network.parseStringValue(jsonResult,
						"signature", "");
				if (!TextUtils.isEmpty(signaturePath)) {
					_fileObj.copyTo(BabyUtility.formatPhotoUrl(signaturePath));
				}

				int userId = Network.getInstance().getUserId();
				UserInfo userInfo = UserInfoList.getInstance().getUserInfoById(
						userId);
				if (userInfo == null) {
					userInfo = new UserInfo(userId);
					UserInfoList.getInstance().addUser(userInfo);
				}
				userInfo.signature = signaturePath;
				userInfo.saveToDB();
			}
			notifyResult(RequestCommand.EDITUSER, iErrorCode);
		}

	}

}
