package com.garbelio.webcam;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

/**
 * Stores the chosen audio mode and shows the selected label as the summary.
 */
public final class AudioModePreferenceListener implements SettingsScreen.PreferenceChangeListener {
    public final ConfigurationMain main;

    @Override
    public final void onValueChange(Preference preference, Object newValue, int index, String displayValue, boolean firstRun) {
        ListPreference listPreference = (ListPreference) preference;
        // When firstRun is true the stored preference is left alone; the summary is still updated.
        if (!firstRun) {
            PrefStore.IntKey key = PrefStore.IntKey.AudioMode;
            // The list index is mapped through audioModes to the value stored.
            PrefStore.setInt(key, (Integer) main.audioModes.get(index, main.audioModeKey));
        }
        listPreference.setSummary(displayValue);
    }

    public AudioModePreferenceListener(ConfigurationMain configurationMain) {
        this.main = configurationMain;
    }
}
