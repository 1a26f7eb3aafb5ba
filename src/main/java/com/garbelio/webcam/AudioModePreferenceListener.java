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
    public final void onValueChange(Preference preference, Object object, int n, String string, boolean bl) {
        ListPreference listPreference = (ListPreference) preference;
        Integer integer = (Integer) object;
        // When bl is true the stored preference is left alone; the summary is still updated.
        if (!bl) {
            PrefStore.IntKey key = PrefStore.IntKey.AudioMode;
            ConfigurationMain main1 = this.main;
            // The list index n is mapped through audioModes to the value stored.
            PrefStore.setInt(key, (Integer) main1.audioModes.get(n, main1.audioModeKey));
        }
        listPreference.setSummary(string);
    }

    public AudioModePreferenceListener(ConfigurationMain configurationMain) {
        this.main = configurationMain;
    }
}
