/*
 * Builds the ONVIF page from an enable checkbox and two clickable entries, one for users and one
 * for clearing ONVIF data, each with its own click handler.
 */
package com.garbelio.webcam.configpages;

import androidx.preference.PreferenceScreen;

import settings.ClearOnvifClick;
import app.settings.listeners.ConfigPageBase;
import settings.OnvifUsersClick;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore.BoolKey;

public class OnvifConfiguration extends ConfigPageBase {

    @Override
    public final void buildScreen() {
        PreferenceScreen ps = ScreenFactory.createScreen(requireActivityContext());

        ps.addPreference(checkBox(
                BoolKey.OnvifEnabled,
                false, R.string.enable_onvif, -1));
        // Both click entries carry the same not-implemented summary string while still attaching
        // their handlers.
        ps.addPreference(clickPref(
                R.string.onvif_users,
                R.string.not_implemented_yet,
                new OnvifUsersClick()));
        ps.addPreference(clickPref(
                R.string.clear_onvif,
                R.string.not_implemented_yet,
                new ClearOnvifClick()));

        attachScreen(ps);
    }
}
