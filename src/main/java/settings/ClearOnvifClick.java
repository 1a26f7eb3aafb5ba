package settings;

import androidx.preference.Preference;

/**
 * Click on the clear-ONVIF entry, which its summary marks as not implemented: nothing to clear.
 */
public final class ClearOnvifClick implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // False: the click is not handled, and nothing happens.
        return false;
    }
}
