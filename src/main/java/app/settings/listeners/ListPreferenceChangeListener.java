package app.settings.listeners;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class ListPreferenceChangeListener implements SettingsScreen.PreferenceChangeListener {
    @Override
    public final void onValueChange(Preference listPreference, Object value, int macroSize, String pluginName, boolean isDirty) {
        ListPreference listPreference2 = (ListPreference) listPreference;
        Integer macroSize2 = (Integer) value;
        if (!isDirty) {
            PrefStore.setInt(PrefStore.IntKey.MacroPixelSize, macroSize2);
        }
    }
}
