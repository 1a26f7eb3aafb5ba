package settings;

import android.content.Context;
import android.content.DialogInterface;

import com.garbelio.webcam.configpages.CloudStreamingConfiguration;
import com.garbelio.webcam.utils.PrefStore;

/**
 * The menu of a logged-in account has one item, log out: streaming stops and the account's
 * stored credentials are forgotten.
 */
public final class AccountMenuClickListener implements DialogInterface.OnClickListener {
    public final CloudStreamingConfiguration page;
    public final Context context;

    public AccountMenuClickListener(CloudStreamingConfiguration page, Context context) {
        this.page = page;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is ignored: any item of the menu logs out.
        PrefStore.setBool(PrefStore.BoolKey.ZentarixValid, false);
        PrefStore.setString(PrefStore.StringKey.ZentarixEmail, "");
        PrefStore.setString(PrefStore.StringKey.ZentarixUid, "");
        PrefStore.setString(PrefStore.StringKey.ZentarixPass, "");
        // Streaming is switched off after the credentials are cleared.
        page.setZentarixEnabled(false);
    }
}
