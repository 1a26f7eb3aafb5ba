package settings;

import android.content.Intent;

import androidx.preference.Preference;

import com.garbelio.webcam.configpages.OverlayConfiguration;
import com.garbelio.webcam.utils.PrefStore;

/**
 * Opens the colour picker for the overlay text (request code 1) or its background (code 2); the
 * page stores the picked colour in onActivityResult.
 */
public final class ColorPickClick implements Preference.OnPreferenceClickListener {
    public final OverlayConfiguration page;
    public final PrefStore.StringKey key;
    public final int title;

    public ColorPickClick(OverlayConfiguration page, PrefStore.StringKey key, int title) {
        this.page = page;
        this.key = key;
        this.title = title;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // title is a string resource id, shown as the picker's title.
        Intent intent = new Intent(page.requireContext(), ColorPicker.class)
                .putExtra(ColorPicker.EXTRA_TITLE, title);
        // Any key other than TextColor gets code 2; the page tells the two results apart only by
        // this code.
        page.startActivityForResult(intent, key == PrefStore.StringKey.TextColor ? 1 : 2);
        return true;
    }
}
