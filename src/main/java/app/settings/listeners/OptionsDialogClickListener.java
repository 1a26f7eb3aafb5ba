/*
 * On click, copies each WebFeatures entry's login-column flag into the shared checked array and
 * shows a multi-choice dialog over items. OptionsDialogChoiceListener saves each toggle back
 * unchanged.
 */
package app.settings.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.garbelio.webcam.R;
import com.garbelio.webcam.WebFeatures;
import com.garbelio.webcam.utils.PrefStore;

public final class OptionsDialogClickListener implements View.OnClickListener {

    public final boolean[] checked;

    public final Context context;

    public final CharSequence[] items;

    public OptionsDialogClickListener(boolean[] checked, Context context, CharSequence[] items) {
        this.checked = checked;
        this.context = context;
        this.items = items;
    }

    @Override
    public final void onClick(View view) {
        int index = 0;
        // checked must have a slot for every entry, or the loop throws. Its contents are refreshed
        // from the store on each click.
        while (index < WebFeatures.entries.size()) {
            this.checked[index] = PrefStore.getBoolean((PrefStore.BoolKey) WebFeatures.entries.get(index, WebFeatures.loginColumn));
            index++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setPositiveButton(R.string.ok, null).setMultiChoiceItems(this.items, this.checked, new OptionsDialogChoiceListener())
            .show();
    }
}
