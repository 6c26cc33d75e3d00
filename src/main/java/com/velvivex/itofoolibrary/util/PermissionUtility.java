package com.velvivex.itofoolibrary.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.R;

/**
 * The runtime permission sets the app asks for (see BaseFragment's request methods), and the tips
 * shown when a request is refused. An empty set means nothing needs asking on this Android
 * version.
 */
public class PermissionUtility {

	/**
	 * Told only when every asked permission is granted, per BaseFragment's request methods.
	 */
	public interface IPermissionCallback {
		void onGranted();
	}

	/**
	 * Also told when the request was refused.
	 */
	public interface IPermissionCallback2 extends IPermissionCallback {
		void onDenied();
	}

	public static final String[] CAMERA_PERMISSIONS = {
			Manifest.permission.CAMERA
	};

	/**
	 * Both are asked for, and canAccessLocation is satisfied by either one.
	 */
	public static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * From API 33 pictures are picked with the system picker, which needs no permission.
	 */
	public static String[] getExternalStoragePermissions() {
		// Three tiers: no permission from API 33, read only from API 29 to 32, and read and write
		// below 29.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return new String[0];
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
		}
		return new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
	}

	/**
	 * The location stored in photos is readable without it before API 29.
	 */
	public static String[] getMediaLocationPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION};
		}
		return new String[0];
	}

	/**
	 * Taking photos and recording videos.
	 */
	public static String[] getCapturePermissions() {
		// Both are needed because videos are recorded with sound.
		return new String[]{
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO
		};
	}

	/**
	 * Asked at login: the notifications of the push messages, a permission from API 33.
	 */
	public static String[] getLoginPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return new String[]{Manifest.permission.POST_NOTIFICATIONS};
		}
		return new String[0];
	}

	/**
	 * True when either the fine or the coarse location is granted.
	 */
	public static boolean canAccessLocation(Context context) {
		for (String permission : LOCATION_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The request was refused, but may be asked again.
	 */
	public static void showDeniedTip(FragmentActivity activity, String[] permissions, int[] grantResults) {
		// With no activity, no tip is shown.
		if (activity == null) {
			return;
		}
		Toast.makeText(activity, R.string.permission_denied_tip, Toast.LENGTH_LONG).show();
	}

	/**
	 * The request was refused for good, so the system will not ask again: offers the app's page of
	 * the system settings, where the permission can still be granted.
	 */
	public static void showForbiddenTip(final FragmentActivity activity, String[] permissions, int[] grantResults) {
		if (activity == null) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(R.string.permission_forbidden_tip)
				.setPositiveButton(R.string.setting_title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens this package's page of the system settings.
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
