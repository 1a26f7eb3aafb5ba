package settings;

import android.content.Context;

import com.garbelio.webcam.configpages.CloudStreamingConfiguration;
import com.garbelio.webcam.utils.PrefStore;

/**
 * The cloud-streaming checkbox: streaming is switched on only for a registered account;
 * without one the box goes back off and the account menu opens.
 */
public final class EnabledChangeListener implements SettingsScreen.PreferenceCheckListener {
    public final CloudStreamingConfiguration page;
    public final Context context;

    public EnabledChangeListener(CloudStreamingConfiguration page, Context context) {
        this.page = page;
        this.context = context;
    }

    @Override
    public void onCheckedChange(SettingsScreen.PreferenceItem pref, boolean checked) {
        if (checked && !PrefStore.getBool(PrefStore.BoolKey.ZentarixValid)) {
            // Without a valid account, the box goes back off and streaming stays off, even though
            // the user checked it.
            page.setZentarixEnabled(false);
            CloudStreamingConfiguration.showAccountMenu(page);
            return;
        }
        // Unchecking needs no account and always switches streaming off.
        page.setZentarixEnabled(checked);
    }
}
