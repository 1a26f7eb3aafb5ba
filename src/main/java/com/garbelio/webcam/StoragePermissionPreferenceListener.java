/*
 * On preference click, requests the storage write permission through ConfigurationMain's
 * permission helper, handing it OpenScriptListRunnable to open the script list; the context kept
 * here is the one that runnable puts in its intent. Returns true.
 */
package com.garbelio.webcam;

import android.content.Context;

import androidx.preference.Preference;

public final class StoragePermissionPreferenceListener implements Preference.OnPreferenceClickListener {
    public final ConfigurationMain main;
    public final Context context;

    public StoragePermissionPreferenceListener(ConfigurationMain configurationMain, Context context) {
        this.main = configurationMain;
        this.context = context;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        main.permissions.requestPermissions(main, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new OpenScriptListRunnable(this));
        return true;
    }
}
