package settings;

import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.NightVisionConfiguration;
import com.garbelio.webcam.utils.PrefStore;

/**
 * Night-vision gain: stores the entered factor (a Double) as text and shows it in the summary.
 */
public final class ExposureGainChange implements SettingsScreen.PreferenceChangeListener {
    public final NightVisionConfiguration configuration;

    public ExposureGainChange(NightVisionConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        // newValue must be a Double, as PreferenceChangeAdapter passes it; any other type throws
        // ClassCastException.
        Double gain = (Double) newValue;
        // On the first run only the summary is updated and nothing is stored.
        if (!firstRun)
            PrefStore.setString(PrefStore.StringKey.ExposureGain, String.valueOf(gain));
        // "$VAL" in the text is replaced by the gain; e.g. 1.5 shows as "1.5".
        pref.setSummary(configuration.getString(R.string.night_vision_gain_value).replace("$VAL", String.valueOf(gain)));
    }
}
