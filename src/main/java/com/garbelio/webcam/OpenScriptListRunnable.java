/*
 * Starts the ScriptListConfiguration activity with a MAIN-action intent built from the listener's
 * context and launched through the ConfigurationMain fragment; StoragePermissionPreferenceListener
 * hands it to the storage permission request.
 */
package com.garbelio.webcam;

import android.content.Intent;

import com.garbelio.webcam.configpages.ScriptListConfiguration;

public final class OpenScriptListRunnable implements Runnable {
    public final StoragePermissionPreferenceListener listener;

    public OpenScriptListRunnable(StoragePermissionPreferenceListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.main.startActivity(new Intent().setAction("android.intent.action.MAIN")
                .setClass(listener.context, ScriptListConfiguration.class));
    }
}
