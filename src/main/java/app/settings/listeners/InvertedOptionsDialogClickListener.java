/*
 * On click, fills the shared checked array with each WebFeatures entry's negated disable flag,
 * then shows a multi-choice dialog over items. InvertedOptionsChoiceListener writes toggles back
 * inverted, so checked boxes mean enabled features.
 */
package app.settings.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.garbelio.webcam.R;
import com.garbelio.webcam.WebFeatures;
import com.garbelio.webcam.utils.PrefStore;

public final class InvertedOptionsDialogClickListener implements View.OnClickListener {

    public final boolean[] checked;

    public final Context context;

    public final CharSequence[] items;

    public InvertedOptionsDialogClickListener(boolean[] checked, Context context, CharSequence[] items) {
        this.checked = checked;
        this.context = context;
        this.items = items;
    }

    @Override
    public final void onClick(View view) {
        int index = 0;
        // checked must have a slot for every entry, or the loop throws
        // ArrayIndexOutOfBoundsException. The array is reused and overwritten on each click.
        while (index < WebFeatures.entries.size()) {
            this.checked[index] = !PrefStore.getBoolean((PrefStore.BoolKey) WebFeatures.entries.get(index, WebFeatures.disabledColumn));
            index++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setPositiveButton(R.string.ok, null).setMultiChoiceItems(this.items, this.checked, new InvertedOptionsChoiceListener())
            .show();
    }
}
