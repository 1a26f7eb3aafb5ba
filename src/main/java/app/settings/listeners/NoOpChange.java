/*
 * Check listener whose callback does nothing when the item is toggled.
 */
package app.settings.listeners;

import settings.SettingsScreen;

public final class NoOpChange implements SettingsScreen.PreferenceCheckListener {
    @Override
    public void onCheckedChange(SettingsScreen.PreferenceItem pref, boolean enabled) {}
}
