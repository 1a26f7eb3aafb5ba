/*
 * When the item is checked, shows a warning dialog whose single button just closes it; unchecking
 * does nothing.
 */
package app.settings.listeners;

import android.app.AlertDialog;
import android.content.Context;

import com.garbelio.webcam.R;

import settings.SettingsScreen;

public final class StreamBootWarnChange  implements SettingsScreen.PreferenceCheckListener {
    public final Context context;

    public StreamBootWarnChange(Context context) {
        this.context = context;
    }

    @Override
    public void onCheckedChange(SettingsScreen.PreferenceItem pref, boolean newValue) {
        if (newValue) {
            // The dialog only informs the user and leaves the checked state as it is.
            new AlertDialog.Builder(context)
                .setTitle(R.string.warn)
                .setMessage(R.string.stream_boot_warn)
                .setPositiveButton(R.string.ok_i_get_it, null)
                .create().show();
        }
    }
}
