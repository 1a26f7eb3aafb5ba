/*
 * When run, writes a denial message into SdCardFileworksAuth's static status text and shows its
 * retry button; both static fields must still be set at that moment.
 */
package com.garbelio.ipwebcamftp.activities;

import android.view.View;

import com.garbelio.webcam.utils.PermissionRequester;

public final class PermissionDeniedAction implements Runnable, PermissionRequester.PermissionCallback {

    @Override
    public final void run() {
        {
            SdCardFileworksAuth.statusText.setText("Permission denied");
            SdCardFileworksAuth.retryButton.setVisibility(View.VISIBLE);
        }
    }
}
