/*
 * On preference click, builds an alert with the pro description, lets PrefStore.addProButtons add
 * its buttons and shows the dialog it returns; returning false leaves the click unconsumed.
 */
package com.garbelio.webcam;

import android.app.AlertDialog;
import android.content.Context;

import androidx.preference.Preference;

import com.garbelio.webcam.utils.PrefStore;

public final class ProDialogPreferenceListener implements Preference.OnPreferenceClickListener {
    public final Context context;

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        PrefStore.addProButtons(context, new AlertDialog.Builder(context).setMessage(R.string.pro_desc)).show();
        return false;
    }

    public ProDialogPreferenceListener(Context context) {
        this.context = context;
    }
}
