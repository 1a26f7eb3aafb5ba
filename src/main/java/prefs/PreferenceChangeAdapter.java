package prefs;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import settings.SettingsScreen;

/**
 * Hands an entered decimal number to a page listener as a Double; text that is no number is
 * refused and the entry keeps its old text.
 */
public final class PreferenceChangeAdapter implements Preference.OnPreferenceChangeListener {
    public final SettingsScreen.PreferenceChangeListener listener;

    public PreferenceChangeAdapter(SettingsScreen.PreferenceChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        double value;
        try {
            value = Double.parseDouble((String) newValue);
        } catch (NumberFormatException e) {
            // Text that is not a number is refused, and the entry keeps its old text.
            return false;
        }
        // firstRun is false, so a listener such as the gain stores the value.
        listener.onValueChange(preference, value, -1, (String) newValue, false);
        ((EditTextPreference) preference).setText(String.valueOf(value));
        // False even on success, so the preference does not store the raw input over the
        // normalized text set just above; e.g. "1." is kept as "1.0".
        return false;
    }
}
