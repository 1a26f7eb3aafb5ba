/*
 * Opens the system ringtone picker, preselecting the stored MotionRingtone URI when there is one.
 * The result is sent back to MotionDetection under its ringtoneRequestCode.
 */
package app.settings.listeners;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.MotionDetection;
import com.garbelio.webcam.utils.PrefStore;

public final class RingtonePick implements Preference.OnPreferenceClickListener {
    public final MotionDetection detection;

    public RingtonePick(MotionDetection detection) {
        this.detection = detection;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String existingString = PrefStore.getString(PrefStore.StringKey.MotionRingtone);
        Uri existing = null;

        // When no ringtone is stored, existing stays null and the preselection extra is skipped
        // below.
        if (existingString != null)
            existing = Uri.parse(existingString);

        // Silent is offered as a choice, all ringtone types are listed, and the title comes from
        // the screen's string.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, detection.getString(R.string.play_sound_on_motion))
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);

        if (existing != null)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);

        detection.startActivityForResult(intent, detection.ringtoneRequestCode);

        // Returns true to mark the click as handled, unlike the other click listeners in this
        // package.
        return true;
    }
}
