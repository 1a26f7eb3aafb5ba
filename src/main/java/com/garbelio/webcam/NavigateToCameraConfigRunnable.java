/*
 * Navigates from the main configuration screen to camera configuration through the navigation
 * controller found from the fragment's view; CameraPermissionPreferenceListener hands it to the
 * camera permission request.
 */
package com.garbelio.webcam;

import androidx.navigation.Navigation;

public final class NavigateToCameraConfigRunnable implements Runnable {
    public final CameraPermissionPreferenceListener listener;

    public NavigateToCameraConfigRunnable(CameraPermissionPreferenceListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        Navigation.findNavController(listener.main.getView())
                .navigate(R.id.action_configurationMain_to_cameraConfiguration);
    }
}
