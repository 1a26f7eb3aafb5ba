package com.garbelio.webcam.utils;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.USBMonitor;

/**
 * The shared USBMonitor's listener: hands each event to the listener of the latest USB open
 * (CameraFactory.deviceListener).
 */
public final class DeviceListenerRelay implements USBMonitor.OnDeviceConnectListener {
    @Override
    public void onAttach(UsbDevice device) {
        // The listener is read anew on each event, so every event goes to whichever listener was
        // set last. While none is set, events are dropped.
        if (CameraFactory.deviceListener != null) CameraFactory.deviceListener.onAttach(device);
    }

    @Override
    public void onDettach(UsbDevice device) {
        if (CameraFactory.deviceListener != null) CameraFactory.deviceListener.onDettach(device);
    }

    @Override
    public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
        if (CameraFactory.deviceListener != null) CameraFactory.deviceListener.onConnect(device, ctrlBlock, createNew);
    }

    @Override
    public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        if (CameraFactory.deviceListener != null) CameraFactory.deviceListener.onDisconnect(device, ctrlBlock);
    }

    @Override
    public void onCancel(UsbDevice device) {
        if (CameraFactory.deviceListener != null) CameraFactory.deviceListener.onCancel(device);
    }
}
