package settings;

import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.OverlayConfiguration;

/**
 * Opens the night vision page from the overlay page.
 */
public final class NightVisionClick implements Preference.OnPreferenceClickListener {
    public final OverlayConfiguration page;

    public NightVisionClick(OverlayConfiguration page) {
        this.page = page;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The page must already sit in a navigation host, or findNavController throws.
        NavHostFragment.findNavController(page).navigate(R.id.nightVisionConfiguration);
        // True marks the click as handled.
        return true;
    }
}
