package com.garbelio.ipwebcamftp.activities;

import android.view.View;

/**
 * Runs when storage permission is refused: it shows the refusal and lets the user retry.
 */
public final class PermissionDeniedAction implements Runnable {

    @Override
    public final void run() {
        {
            // Relies on the static views having been set in onCreateView.
            SdCardFileworksAuth.statusText.setText("Permission denied");
            SdCardFileworksAuth.retryButton.setVisibility(View.VISIBLE);
        }
    }
}
