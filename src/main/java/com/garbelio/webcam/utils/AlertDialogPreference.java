/*
 * A preference row that, when tapped, first notifies the optional click listener with itself and
 * then shows the alert dialog it holds.
 */
package com.garbelio.webcam.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class AlertDialogPreference extends Preference {

    public AlertDialog dialog;
    public Preference.OnPreferenceClickListener listener;

    public AlertDialogPreference(Context context, AlertDialog dialog) {
        super(context, null);
        this.dialog = dialog;
    }

    /**
     * This constructor leaves dialog unset, so dialog must be assigned before the first click or
     * onClick fails on dialog.show().
     */
    public AlertDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onClick() {
        if( listener != null ) listener.onPreferenceClick(this);
        dialog.show();
    }
}
