/*
 * Opens the cloud streaming FAQ with the context captured at construction and returns false, so
 * the click is not reported as handled.
 */
package app.settings.listeners;

import android.content.Context;

import androidx.preference.Preference;

import com.garbelio.webcam.configpages.CloudStreamingConfiguration;

public final class CloudStreamingClickListener implements Preference.OnPreferenceClickListener {

    public final Context context;

    public CloudStreamingClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final boolean onPreferenceClick(Preference pref) {
        CloudStreamingConfiguration.showFaq(this.context);
        return false;
    }
}
