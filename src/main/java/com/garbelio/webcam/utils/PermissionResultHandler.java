package com.garbelio.webcam.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.garbelio.webcam.R;

import java.util.HashMap;

/**
 * One-shot handler for request code 96. Callbacks and the activity are cleared after handling, so
 * each request fires at most once.
 */
public final class PermissionResultHandler implements ActivityCompat.OnRequestPermissionsResultCallback
{
    public Activity activity;
    public Runnable grantedCallback;
    public interface PermissionCallback
    {
        public void run();
    }
    public PermissionCallback deniedCallback;

    /**
     * Maps each permission to the rationale shown on denial. Permissions not listed get no toast.
     */
    public static HashMap<String, Integer> rationaleByPermission = new HashMap<String, Integer>();

    static
    {
        rationaleByPermission.put(Manifest.permission.CAMERA, R.string.camera_use_rationale);
        rationaleByPermission.put(Manifest.permission.RECORD_AUDIO, R.string.sound_use_rationale);
        rationaleByPermission.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.extstorage_use_rationale);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 96)
        {
            boolean granted = true;
            // Stops at the first denial, so only that permission's rationale is shown and
            // deniedCallback runs once. Empty results count as granted.
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    granted = false;
                    if (deniedCallback != null)
                    {
                        deniedCallback.run();
                    }
                    Integer res = rationaleByPermission.get(permissions[i]);
                    if (res != null)
                        Toast.makeText(activity, res, Toast.LENGTH_LONG).show();
                    break;
                }
            }
            if (granted && grantedCallback != null)
                grantedCallback.run();
            deniedCallback = null;
            grantedCallback = null;
            activity = null;
        }
    }
}
