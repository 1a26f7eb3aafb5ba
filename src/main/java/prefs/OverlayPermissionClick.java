package prefs;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

/**
 * Preference click that opens the system page where the user allows drawing over other apps; the
 * page shows the new state when it resumes.
 */
public final class OverlayPermissionClick implements Preference.OnPreferenceClickListener {
    public final Fragment page;
    public final Intent settingIntent;

    public OverlayPermissionClick(Fragment page, Intent settingIntent) {
        this.page = page;
        this.settingIntent = settingIntent;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Started from the fragment, so the page resumes when the user comes back and can show the
        // new state.
        page.startActivity(settingIntent);
        // True marks the click as handled.
        return true;
    }
}
