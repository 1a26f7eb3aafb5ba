/*
 * On a preference click, asks for the camera permission through ConfigurationMain's permission
 * helper, handing it NavigateToCameraConfigRunnable to open camera configuration; returning true
 * marks the click handled.
 */
package com.garbelio.webcam;

import androidx.preference.Preference;

public final class CameraPermissionPreferenceListener implements Preference.OnPreferenceClickListener {
    public final ConfigurationMain main;

    public CameraPermissionPreferenceListener(ConfigurationMain configurationMain) {
        this.main = configurationMain;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        main.permissions.requestPermissions(main, new String[]{"android.permission.CAMERA"},
                new NavigateToCameraConfigRunnable(this));
        return true;
    }
}
