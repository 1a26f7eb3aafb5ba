/*
 * Asks for runtime permissions on behalf of a Fragment and runs a callback once all of them are
 * held. requestPermissions checks each permission; if any is missing, it stores the callback and
 * fragment and starts the system request. The host must forward the result to
 * onRequestPermissionsResult. That method runs the stored callback only when no result is denied;
 * otherwise it shows a rationale toast for the first denied permission. Either way it then clears
 * the stored state. When everything is already granted, the callback runs at once.
 */
package com.garbelio.webcam.utils;

import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garbelio.webcam.R;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class PermissionRequester implements ActivityCompat.OnRequestPermissionsResultCallback {
	public interface PermissionCallback {
		void run();
	}

	public int requestCode;
	/**
	 * Maps permission names to string resources shown when that permission is denied; permissions
	 * missing from the map get no toast.
	 */
	public static HashMap<String, Integer> permissionRationales;
	public Fragment fragment;
	public Runnable grantedCallback;
	public PermissionCallback deniedCallback;

	public PermissionRequester(int code) {
		this.requestCode = code;
	}

	static {
		permissionRationales = new HashMap<>();
		permissionRationales.put(permission.CAMERA, R.string.camera_use_rationale);
		permissionRationales.put(permission.RECORD_AUDIO, R.string.sound_use_rationale);
		permissionRationales.put(permission.WRITE_EXTERNAL_STORAGE, R.string.extstorage_use_rationale);
	}

	/**
	 * host must be a Fragment or the cast fails. From API 33 the write-storage permission is
	 * removed from the list before checking.
	 */
	public void requestPermissions(ActivityCompat.OnRequestPermissionsResultCallback host, String[] permissions,
								   Runnable grantedCallback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ArrayList<String> filtered = new ArrayList<>(Arrays.asList(permissions));
			filtered.remove(permission.WRITE_EXTERNAL_STORAGE);
			permissions = filtered.toArray(new String[0]);
		}

		this.fragment = (Fragment) host;
		boolean allGranted = true;

		// Below API 23 the check is skipped, so allGranted stays true and the callback runs
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(this.fragment.
						getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
		}

		if (!allGranted) {
			fragment.requestPermissions(permissions, requestCode);
			this.deniedCallback = null;
			this.grantedCallback = grantedCallback;
		} else {
			if (grantedCallback != null) grantedCallback.run();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Results for other request codes are ignored and leave the stored state untouched.
		if (requestCode != this.requestCode) return;

		boolean allOk = true;
		// Stops at the first denied entry, so only that permission's rationale is shown. An empty
		// grantResults leaves allOk true, which runs the granted callback.
		for (int i = 0; i < grantResults.length; ++i) {
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				allOk = false;
				if (deniedCallback != null) {
					deniedCallback.run();
				}

				Integer rationale = permissionRationales.get(permissions[i]);
				if (rationale != null) {
					Toast.makeText(fragment.getActivity(), rationale, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}

		if (!allOk) {
			deniedCallback = null;
			grantedCallback = null;
			fragment = null;
			return;
		}


		if (grantedCallback != null) grantedCallback.run();
		deniedCallback = null;
		grantedCallback = null;
		fragment = null;
	}
}
