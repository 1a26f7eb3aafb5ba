package settings;

import androidx.preference.Preference;

/**
 * Click on the ONVIF users entry, which its summary marks as not implemented: nothing to open.
 */
public final class OnvifUsersClick implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // False leaves the click unhandled, so nothing more happens.
        return false;
    }
}
