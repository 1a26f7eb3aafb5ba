/*
 * Handles a choice in the saved-location list. When detected is false, it stores the chosen mount
 * point with the videos-folder suffix appended, and in every case it shows the chosen path as the
 * summary. For example, choosing /mnt/sdcard stores that path plus the suffix, which
 * createStorageLocationPreference strips again to find the entry.
 */
package com.garbelio.webcam.configpages;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.utils.PrefStore;
import settings.SettingsScreen;

public final class SavedLocationSelectListener implements SettingsScreen.PreferenceChangeListener {
    @Override
    public final void onValueChange(Preference preference, Object newValue,
                               int mountpoint, String userTitle,
                               boolean detected) {
        ListPreference listPreference = (ListPreference) preference;
        String location = (String) newValue;
        if (!detected) {
            PrefStore.setString(PrefStore.StringKey.VideoTargetDir, location + "/ipwebcam_videos");
        }
        listPreference.setSummary(location);
    }
}
