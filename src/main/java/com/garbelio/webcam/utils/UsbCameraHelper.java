package com.garbelio.webcam.utils;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * USB cameras: remembers the screen that hosts them and the device last attached. (Opening a UVC
 * camera is the camera part's job.)
 */
public final class UsbCameraHelper {
    public static Activity host;
    public static UsbDevice device;

    private UsbCameraHelper() {
    }

    public static void attach(Activity activity) {
        host = activity;
    }

    public static void handleUsbIntent(Intent intent) {
        UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (d != null) device = d;
    }
}
