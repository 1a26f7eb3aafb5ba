package com.garbelio.webcam;

import androidx.preference.Preference;

/**
 * Preference click handler that asks for camera permission and then opens camera configuration.
 */
public final class CameraPermissionPreferenceListener implements Preference.d_2 {
    public final ConfigurationMain main;

    public CameraPermissionPreferenceListener(ConfigurationMain configurationMain) {
        this.main = configurationMain;
    }

    @Override
    public final boolean a() {
        ConfigurationMain main1 = this.main;
        main1.permissions.request(main1, new String[]{"android.permission.CAMERA"},
                new NavigateToCameraConfigRunnable(this));
        return true;
    }
}
