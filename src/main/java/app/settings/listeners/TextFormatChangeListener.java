/*
 * Saves the new value as the TextFormat string setting and returns true so the preference accepts
 * it. The value must be a String, or the cast throws.
 */
package app.settings.listeners;

import androidx.preference.Preference;

import com.garbelio.webcam.utils.PrefStore;

public final class TextFormatChangeListener implements Preference.OnPreferenceChangeListener {
    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        PrefStore.setString(PrefStore.StringKey.TextFormat, (String) obj);
        return true;
    }
}
