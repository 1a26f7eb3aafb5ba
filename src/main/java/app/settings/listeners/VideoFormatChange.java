/*
 * Handles a change of recording format.
 */
package app.settings.listeners;

import android.app.AlertDialog;
import android.content.Context;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.RecorderConfiguration;
import com.garbelio.webcam.utils.AudioCodec;
import com.garbelio.webcam.utils.AudioCodecFactory;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.VideoCodec;

import options.Column;
import options.OptionTable;
import settings.SettingsScreen;

public final class VideoFormatChange implements SettingsScreen.PreferenceChangeListener {
    public final RecorderConfiguration configuration;
    /**
     * index is compared with tsIndex and zentarixIndex so that the checks run only when moving
     * onto those entries from a different index.
     */
    public final int index;
    public final int tsIndex;
    public final Context context;
    public final OptionTable recordFormatOptions;
    public final Column recordFormatKey;
    public final int zentarixIndex;
    public final Column zentarixFormatKey;

    public VideoFormatChange(RecorderConfiguration configuration, int index, int tsIndex, Context context, OptionTable recordFormatOptions, Column recordFormatKey, int zentarixIndex, Column zentarixFormatKey) {
        this.configuration = configuration;
        this.index = index;
        this.tsIndex = tsIndex;
        this.context = context;
        this.recordFormatOptions = recordFormatOptions;
        this.recordFormatKey = recordFormatKey;
        this.zentarixIndex = zentarixIndex;
        this.zentarixFormatKey = zentarixFormatKey;
    }

    /**
     * When the selection moves onto the tsIndex entry from a different index, it probes whether a
     * video and an audio codec can be created and are usable. If either probe fails, it falls back
     * to entry 0 and shows a warning dialog. It then sets the summary and, unless skipSave is set,
     * saves the integer that recordFormatOptions holds at the final position.
     */
    @Override
    public void onValueChange(Preference pref, Object newValue, int newPosition, String summary, boolean skipSave) {
        ListPreference preference = (ListPreference) pref;

        // For example, with index 0 and tsIndex 2, choosing position 2 runs the probes; if index
        // were already 2 they are skipped.
        if (index != tsIndex && newPosition == tsIndex) {
            // Probe both codecs; fall back to the first format if either is unavailable
            VideoCodec videoCodec = null;
            try {
                // A RuntimeException from create is swallowed and leaves videoCodec null, which
                // counts as a failed check.
                videoCodec = VideoCodec.create(352, 288, 1200000, 0);
            } catch (RuntimeException ignored) {
            }

            boolean encoderOK = videoCodec != null && videoCodec.usable;

            // The codec is released right after the check, so the probe keeps no codec open.
            if (videoCodec != null)
                videoCodec.release();

            AudioCodec audioCodec = null;
            try {
                // The same pattern applies here: an exception leaves audioCodec null, and a codec
                // that was created is released after its usable flag is read.
                audioCodec = AudioCodecFactory.create(0);
            } catch (RuntimeException ignored) {
            }

            boolean decoderOK = audioCodec != null && audioCodec.usable;

            if (audioCodec != null)
                audioCodec.release();

            // If either check fails, a dialog explains it and the selection falls back to the
            // first entry.
            if (!decoderOK || !encoderOK) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.mp4_not_supported)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                // The widget, the summary and the stored value below all go to the first entry,
                // position 0.
                preference.setValueIndex(0);
                // The summary is rebuilt from recordFormatKey's text array so that it matches
                // entry 0.
                summary = recordFormatOptions.getTextArray(recordFormatKey)[0].toString();
                newPosition = 0;
            }
        }

        if (index != zentarixIndex && newPosition == zentarixIndex) {
            int defaultValue = RecorderConfiguration.DEFAULT_VALUE;
        }

        preference.setSummary(summary);

        // The stored integer comes from the zentarixFormatKey column at newPosition, which is 0
        // after a fallback; the cast requires that cell to hold an Integer.
        if (!skipSave)
            PrefStore.putInt(PrefStore.IntKey.VideoFormat,
                (Integer) recordFormatOptions.get(newPosition, zentarixFormatKey));
    }
}
