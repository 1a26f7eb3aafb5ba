package settings;

import androidx.preference.Preference;

import com.garbelio.webcam.configpages.CloudStreamingConfiguration;

/**
 * The account entry opens the account menu.
 */
public final class EmailPrefClickListener implements Preference.OnPreferenceClickListener {
    public final CloudStreamingConfiguration page;

    public EmailPrefClickListener(CloudStreamingConfiguration page) {
        this.page = page;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Opens the account menu for this page; true marks the click as handled.
        CloudStreamingConfiguration.showAccountMenu(page);
        return true;
    }
}
