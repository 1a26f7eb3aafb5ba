/*
 * A broadcast receiver whose onReceive is empty, so any broadcast delivered to it is accepted and
 * ignored.
 */
package com.garbelio.ipwebcamftp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
    }

}
