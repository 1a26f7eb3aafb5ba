package com.serenegiant.usb;

/*
 * STAND-IN for the UVC camera library's USBMonitor (com.serenegiant.usb, the UVCCamera Android
 * library), which cannot be had. Only the members the app calls. It finds no USB cameras: a
 * permission request is answered with onCancel, so no UsbControlBlock is ever handed out.
 */

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.lang.ref.WeakReference;

public final class USBMonitor {
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened USB device; the stand-in never opens one. */
    public static final class UsbControlBlock {
        private UsbControlBlock() {
        }
    }

    private final WeakReference<Context> mWeakContext;
    private final OnDeviceConnectListener mOnDeviceConnectListener;
    private boolean registered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mWeakContext = new WeakReference<>(context);
        mOnDeviceConnectListener = listener;
    }

    public synchronized void register() {
        registered = true;
    }

    public synchronized void unregister() {
        registered = false;
    }

    public boolean isRegistered() {
        return registered;
    }

    /** No UVC device can be opened here: the request is cancelled. */
    public void requestPermission(UsbDevice device) {
        if (mOnDeviceConnectListener != null) mOnDeviceConnectListener.onCancel(device);
    }
}
