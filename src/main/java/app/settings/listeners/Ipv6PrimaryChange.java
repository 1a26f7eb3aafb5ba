/*
 * Saves the Boolean list value under Ipv6Primary and shows the entry's display text as the
 * summary.
 */
package app.settings.listeners;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class Ipv6PrimaryChange implements SettingsScreen.PreferenceChangeListener {
    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        ListPreference preference = (ListPreference) pref;
        Boolean v = (Boolean) newValue;
        // Unlike the bounded listeners, this one ignores firstRun and writes on every call,
        // including the first one.
        PrefStore.putBoolean(PrefStore.BoolKey.Ipv6Primary, v);
        preference.setSummary(displayValue);
    }
}
