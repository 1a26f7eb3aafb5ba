package app.settings.listeners;

import android.content.Intent;
import android.os.Build;

import androidx.preference.Preference;

import com.garbelio.webcam.configpages.RecorderConfiguration;
import com.garbelio.webcam.utils.ActivityHelper;

/**
 * On click, opens the system document-tree picker through a chooser, asking for read and write URI
 * grants. On older platform levels it shows a message instead.
 */
public final class RecordDirectoryPick implements Preference.OnPreferenceClickListener {
    public final RecorderConfiguration configuration;

    public RecordDirectoryPick(RecorderConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        // ACTION_OPEN_DOCUMENT_TREE is available from API level 21, hence this check.
        if (Build.VERSION.SDK_INT >= 21) {

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // The picked tree comes back to configuration's activity-result handling, tagged with
            // request code 42.
            configuration.startActivityForResult(Intent.createChooser(intent, null), 42);
        } else
            ActivityHelper.showMessage("Android 4.4 doesn't support directory selection");

        // Returning false reports the click as not consumed.
        return false;
    }
}
