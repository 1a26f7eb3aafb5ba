/*
 * Builds the optional-permissions page and keeps its summaries in step with the device state.
 * buildScreen creates an overlay-permission entry on API 23 and above, the camera overlay
 * checkbox, and a GPS permission entry. Each time the page resumes, onResume rereads the overlay
 * permission, the fine-location grant and the DisableGps setting, then rewrites the two permission
 * summaries. Permission results are passed on to a PermissionRequester built with request code 99.
 */
package com.garbelio.webcam.configpages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import app.settings.listeners.ConfigPageBase;
import app.settings.listeners.GpsPermissionClick;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PermissionRequester;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PrefStore.BoolKey;

import androidx.core.app.ActivityCompat;
import prefs.OverlayPermissionClick;
import androidx.core.content.ContextCompat;

public class PermissionsConfiguration extends ConfigPageBase implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final int DEFAULT_VALUE = 0;
    public int requestCode = 99;
    public PreferenceScreen overlayPermissionPreference;
    public PreferenceScreen gpsPermissionPreference;
    /**
     * Field initializers run in order, so the helper receives 99. Assigning requestCode later does
     * not change the code the helper holds, since the int is passed by value.
     */
    public PermissionRequester permissionHelper = new PermissionRequester(requestCode);

    /**
     * Before API 23 there is no runtime overlay permission, so drawing over other apps counts as
     * allowed; from API 23 on, the answer comes from Settings.canDrawOverlays.
     */
    public static boolean isDrawOverlayAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    @Override
    public final void buildScreen() {
        Context context = requireActivityContext();
        PreferenceScreen ps = ScreenFactory.createScreen(context);
        Preference cat = new PreferenceCategory(context, null);
    
        cat.setTitle(R.string.optional_permissions);
        ps.addPreference(cat);
    
        if (Build.VERSION.SDK_INT >= 23) {
            // Opens the system overlay-permission screen for this app, addressed by a package URI
            // built from the package name.
            Intent settingIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    .setData(Uri.fromParts("package", context.getPackageName(), null));
            overlayPermissionPreference = clickPref(R.string.draw_bg_permission,-1, new OverlayPermissionClick(this, settingIntent));
            ps.addPreference(overlayPermissionPreference);
        }
        BoolKey showOverlaypref = BoolKey.DisplayCameraOverlay;
        // On API 34 and above, the overlay setting is forced to true before its checkbox is built,
        // and the checkbox is then disabled.
        if (Build.VERSION.SDK_INT >= 34) {
            PrefStore.setBool(showOverlaypref, true);
        }
        CheckBoxPreference showOverlay = checkBox(
                showOverlaypref, false, R.string.show_bg_overlay, R.string.show_bg_overlay_desc);
        if (Build.VERSION.SDK_INT >= 34) {
            // on API 34 and above the overlay option cannot be changed
            showOverlay.setEnabled(false);
        }
        ps.addPreference(showOverlay);

        gpsPermissionPreference = clickPref(R.string.allow_gps, -1, new GpsPermissionClick(this, context));
        ps.addPreference(gpsPermissionPreference);

        attachScreen(ps);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results to the helper after the base class has handled them.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onResume() {
        super.onResume();

        Context context = requireActivityContext();

        // overlayPermissionPreference stays null below API 23 because buildScreen only creates it
        // there.
        if (overlayPermissionPreference != null && Build.VERSION.SDK_INT >= 23) {
            if (isDrawOverlayAllowed(context)) {
                overlayPermissionPreference.setSummary(R.string.enabled);
            } else {
                overlayPermissionPreference.setSummary(R.string.draw_bg_permission_desc);
            }
        }

        if (gpsPermissionPreference != null) {
            // The GPS summary has three outcomes: with no fine-location grant it shows the request
            // text, with a grant and DisableGps set it shows disabled, and with a grant and
            // DisableGps unset it shows enabled.
            if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                gpsPermissionPreference.setSummary(R.string.allow_gps_desc);
            } else {
                if(PrefStore.getBool(PrefStore.BoolKey.DisableGps)) {
                    gpsPermissionPreference.setSummary(R.string.disabled);
                } else {
                    gpsPermissionPreference.setSummary(R.string.enabled);
                }
            }
        }
    }
}
