/*
 * Forwards a received broadcast to TaskerService as an UPLOAD action, with the bundle extra passed
 * on unchanged under the same key. When the broadcast has no such extra, the service intent
 * carries a null bundle.
 */
package com.garbelio.ipwebcamftp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garbelio.ipwebcamftp.services.TaskerService;

public class TaskerReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle data = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        {
            Intent service = new Intent(context, TaskerService.class);
            service.setAction("com.garbelio.ipwebcamftp.services.action.UPLOAD")
             .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", data);
            context.startService(service);
        }
    }
}
