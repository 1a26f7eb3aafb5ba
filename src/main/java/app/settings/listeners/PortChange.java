/*
 * Parses a new port string, saves it under Port, and shows the value read back from PrefStore as
 * the summary.
 */
package app.settings.listeners;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.utils.PrefStore;

public final class PortChange implements Preference.OnPreferenceChangeListener {
    public final EditTextPreference preference;

    public PortChange(EditTextPreference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // An empty, non-numeric or out-of-int-range string throws, lands in the catch and returns
        // false, which rejects the change.
        try {
            PrefStore.putInt(
                PrefStore.IntKey.Port,
                Integer.valueOf((String) newValue));
            preference.setSummary(String.valueOf(PrefStore.getInt(PrefStore.IntKey.Port)));
            return true;
        } catch (Exception err) {
            return false;
        }

    }
}
