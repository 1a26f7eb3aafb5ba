package app.settings.listeners;

import androidx.preference.Preference;

import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class MacroPixelSizeChange implements SettingsScreen.PreferenceChangeListener {
    @Override
    public final void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        // newValue must be an Integer or the cast fails.
        Integer macroSize = (Integer) newValue;
        // On the first run the value is only shown. It is stored only when it changes later.
        if (!firstRun) {
            PrefStore.setInt(PrefStore.IntKey.MacroPixelSize, macroSize);
        }
    }
}
