/*
 * Opens help on preference click by casting the fragment's activity to Configuration, so another
 * activity type throws; returning false leaves the click unconsumed.
 */
package com.garbelio.webcam;

import androidx.preference.Preference;

public final class ConfigurationOpenPreferenceListener implements Preference.OnPreferenceClickListener {
    public final ConfigurationMain main;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        ((Configuration) main.getActivity()).openHelp();
        return false;
    }

    public ConfigurationOpenPreferenceListener(ConfigurationMain configurationMain) {
        this.main = configurationMain;
    }
}
