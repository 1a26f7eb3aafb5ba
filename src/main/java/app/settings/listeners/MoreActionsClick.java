/*
 * On click, builds a dialog with a title and message, passes it to PrefStore.addProButtons
 * together with the MotionDetection screen's host activity, and shows the builder that comes back.
 */
package app.settings.listeners;

import android.app.AlertDialog;
import android.content.Context;

import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.MotionDetection;
import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class MoreActionsClick implements Preference.OnPreferenceClickListener {
    public final Context context;
    public final MotionDetection detection;

    public MoreActionsClick(MotionDetection detection, Context context) {
        this.detection = detection;
        this.context = context;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only title and message are set here; addProButtons works with the host activity before
        // the dialog is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.more_actions)
            .setMessage(R.string.more_actions_ad);

        SettingsScreen screen = detection;
        int defaultValue = MotionDetection.DEFAULT_CODE;
        // show() is called on the builder returned by addProButtons, so that call must hand back a
        // non-null builder.
        PrefStore.addProButtons(screen.getHostActivity(), builder).show();

        // Returning false reports the click as not consumed.
        return false;
    }
}
