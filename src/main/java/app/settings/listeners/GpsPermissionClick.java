/*
 * Handles clicks on the GPS preference.
 */
package app.settings.listeners;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.PermissionsConfiguration;
import com.garbelio.webcam.utils.PrefStore;

public final class GpsPermissionClick implements Preference.OnPreferenceClickListener {
    public final PermissionsConfiguration configuration;
    public final Context context;

    public GpsPermissionClick(PermissionsConfiguration configuration, Context context) {
        this.configuration = configuration;
        this.context = context;
    }

    /**
     * If fine location permission is already granted, it flips the stored DisableGps flag and
     * updates the summary. Otherwise it asks for that permission through the screen's
     * permissionHelper.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The permission is checked again on each click, so once it is revoked a click takes the
        // request path instead of toggling.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Toggle the stored "GPS disabled" flag and show the new state
            boolean gpsState = !PrefStore.getBoolean(PrefStore.BoolKey.DisableGps);
            PrefStore.putBoolean(PrefStore.BoolKey.DisableGps, gpsState);

            // gpsState holds the new DisableGps value, so true means GPS is now off and maps to
            // the disabled summary.
            if (gpsState)
                configuration.gpsPermissionPreference.setSummary(R.string.disabled);
            else
                configuration.gpsPermissionPreference.setSummary(R.string.enabled);
        } else
            configuration.permissionHelper.requestPermissions(configuration,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, null);

        // Returning false leaves the click unconsumed, so the framework's default handling
        // continues.
        return false;
    }
}
