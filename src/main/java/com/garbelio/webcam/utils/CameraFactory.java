/*
 * Opens cameras of three kinds and lists them for selection, each identified by one string ID:
 * legacy android.hardware.Camera devices ("primary", "ffc", "legacy|n"), Camera2 devices ("C2|id")
 * and USB devices ("usb|vid|pid|n"). openCamera parses the ID, builds the matching controller and
 * always reports the outcome through the callback field, which must be set first. Each factory
 * keeps per-camera settings between opens, in a map or list chosen by camera kind, and initializes
 * them only on a camera's first open. USB cameras need a permission round trip: a per-instance
 * broadcast receiver catches the grant and continues into openUsbCamera, which opens the device
 * through one USBMonitor shared by every factory. buildCameraList produces the matching IDs with
 * labels, and migrateDefaults and probeCameraParams fill in stored preferences.
 */
package com.garbelio.webcam.utils;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.AndroidException;
import android.util.Log;

import com.garbelio.webcam.R;
import com.serenegiant.usb.USBMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import options.Column;
import options.OptionTable;

/**
 * Each instance owns its own camera-settings caches and USB permission receiver, while the USB
 * monitor, its listener and the attached-device ID are static and shared by all instances.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class CameraFactory {
    /**
     * Set by captureAttachedUsb and preferred by defaultCameraId over the stored primary camera.
     */
    public static String attachedUsbId;
    public static USBMonitor usbMonitor;
    public static USBMonitor.OnDeviceConnectListener deviceListener;
    /**
     * The two columns of the OptionTable that buildCameraList fills: the camera ID to pass to
     * openCamera, and its display label.
     */
    public static Column<String> cameraIdKey = androidx.navigation.AppLog.stringColumn();
    public static Column<String> labelKey = androidx.navigation.AppLog.stringColumn();

    /**
     * Receives every result of openCamera, success or error, so it must be assigned before
     * openCamera is called; the USB paths may call it later, from the permission receiver or the
     * monitor listener.
     */
    public CameraCallback callback;

    // For USB camera
    public PendingIntent pendingIntent;
    /**
     * Holds the full "usb|..." ID while permission is pending, so the receiver can open the device
     * under the same key the caller asked for.
     */
    public String requestedUsbId;
    public boolean receiverRegistered;
    public USBMonitor monitor;
    /**
     * Made unique per instance with hashCode, so the PendingIntent and IntentFilter built from it
     * match only this factory's receiver.
     */
    public final String permissionAction =
        "com.garbelio.USB_PERMISSION." + this.hashCode();

    /**
     * Legacy camera settings indexed by camera ordinal; openCamera pads it with null entries, so a
     * slot may be null even below size().
     */
    public ArrayList<CameraSettings> cameras = new ArrayList<>();
    /**
     * Camera2 settings keyed by the real Camera2 ID, after "0"/"1" aliases have been resolved.
     */
    public HashMap<String, CameraSettings> cameraById =
            new HashMap<>();
    /**
     * USB camera settings keyed by the full "usb|vid|pid|n" ID.
     */
    public HashMap<String, CameraSettings> usbCameras =
            new HashMap<>();

    /**
     * Handles only this instance's permission action; on a grant it opens the device, on a denial
     * it reports "Cancelled by user", and in both cases it then unregisters itself so each
     * permission request is paired with one registration.
     */
    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (permissionAction.equals(action)) {
                // Locks the factory so opening the camera does not interleave with other
                // synchronized work on the same instance.
                synchronized (CameraFactory.this) {
                    final UsbDevice usbDevice = intent.getParcelableExtra(
                        UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            // Opens under the "usb|..." ID that was requested, so the state is
                            // stored in usbCameras under that key.
                            openUsbCamera(context, usbDevice, requestedUsbId);
                        }
                    } else {
                        callback.onError(new IOException("Cancelled by user"));
                    }
                }
                // Unregistering uses the factory's stored context rather than the one passed in,
                // since that is the context registerUsbReceiver registered with.
                if (receiverRegistered) {
                    CameraFactory.this.context.unregisterReceiver(usbReceiver);
                    receiverRegistered = false;
                }
            }
        }
    };

    public final Context context;

    // Android camera
    public androidx.lifecycle.ObjectHolder cameraHolder;

    /**
     * Stores the context for the receiver, system services and string resources.
     */
    public CameraFactory(Context context) {
        this.context = context;
        SensorStandIn.cameras();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraHolder = new androidx.lifecycle.ObjectHolder(5);
            cameraHolder.value = context.getSystemService(Context.CAMERA_SERVICE);
        }
    }

    /** The screen that hosts the cameras (set while the server screen runs). */
    public static android.app.Activity host;

    /**
     * Stores the activity in the static host field; nothing here clears it.
     */
    public static void attach(android.app.Activity activity) {
        host = activity;
    }

    /**
     * A USB device captured from the attach intent wins over the stored preference; otherwise the
     * PrimaryCamera string is returned, which may be null or "none".
     */
    public static String defaultCameraId() {
        if (attachedUsbId != null)
            return attachedUsbId;
        return PrefStore.getString(PrefStore.StringKey.PrimaryCamera);
    }

    // Builds "usb|<VID>|<PID>|<n>", where n counts identical devices from zero.
    public static String usbCameraId(
        int vendorId, int productId, int ord) {
        return "usb|" +
            Integer.toHexString(vendorId) + "|" +
            Integer.toHexString(productId) + "|" +
            Integer.toString(ord);
    }

    /**
     * Ignores any intent other than a USB attach or one lacking a device extra; the ID uses ord 0,
     * so it names the first connected device with that vendor and product.
     */
    public static void captureAttachedUsb(Intent intent) {
        if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
            return;

        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        Object device = extras.get(UsbManager.EXTRA_DEVICE);
        if (device == null)
            return;

        UsbDevice dev = (UsbDevice)device;
        attachedUsbId = usbCameraId(dev.getVendorId(), dev.getProductId(), 0);
    }

    /** Interface definition for a callback to be invoked with a new CameraController
     * instance, or an Exception. */
    public interface CameraCallback {
        /** Called with an Exception if something goes wrong. */
        void onError(Exception e);

        /** Called with a new camera. */
        void onCameraOpened(CameraController camera);
    }

    public interface OnCameraListener {
    }

    /**
     * Returns at once when stored video size, photo size and fps are all valid; otherwise it opens
     * the default camera on a throwaway factory whose callback copies the camera's current values
     * into preferences.
     */
    public static void probeCameraParams(Context context) {
        Dimensions videoDims = PrefStore.getResolution(PrefStore.CameraMode.Video);
        Dimensions photoDims = PrefStore.getResolution(PrefStore.CameraMode.Photo);
        int fps = PrefStore.getInt(PrefStore.IntKey.Fps);

        if (videoDims != null && photoDims != null &&
            videoDims.isValid() && photoDims.isValid() && fps > 0)
            return;

        CameraFactory factory = new CameraFactory(context);
        factory.callback = new CameraCallback() {
            // Copies all three values unconditionally, overwriting any entry that was already
            // valid, then releases the camera, so the probe never keeps it open.
            public void onCameraOpened(CameraController camera) {
                Dimensions dims;

                dims = camera.getParameters().getVideoSize();
                PrefStore.setResolution(
                    PrefStore.CameraMode.Video,
                    dims.width, dims.height);

                dims = camera.getParameters().getPhotoSize();
                PrefStore.setResolution(
                    PrefStore.CameraMode.Photo,
                    dims.width, dims.height);

                int fps = camera.getParameters().getFps();
                PrefStore.setInt(
                    PrefStore.IntKey.Fps, fps);

                camera.release();
            }

            public void onError(Exception exception) {
                Log.e("CameraFactory", "Cannot create camera", exception);
            }
        };
        factory.openCamera(defaultCameraId());
    }

    /**
     * newCamera and existingState are captured before the permission and connect steps, so a
     * camera reconnected under the same cid resumes its saved settings and is not initialized
     * again.
     */
    public void openUsbCamera(
        Context context, UsbDevice device, String cid) {
        boolean newCamera = !usbCameras.containsKey(cid);
        final CameraSettings existingState =
            newCamera ? null : usbCameras.get(cid);
        // Published in the static field rather than passed to the monitor; the shared monitor is
        // built with a DeviceListenerRelay instead.
        deviceListener =
            new USBMonitor.OnDeviceConnectListener() {
            UsbCamera actualCamera;

            @Override
            public void onCancel(UsbDevice device) {
                Log.w("CameraFactory", "Cancel USB");
                // Stops monitoring when the user cancels the monitor's own permission dialog; no
                // error reaches the callback on this path.
                monitor.unregister();
            }

            @Override
            public void onDisconnect(
                UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                Log.w("CameraFactory", "Disconnect USB");
            }

            @Override
            public void onConnect(
                UsbDevice device,
                USBMonitor.UsbControlBlock ctrlBlock,
                boolean createNew) {
                // If UsbCamera rejects the device, the error is wrapped in an OpenException and
                // nothing is stored in usbCameras.
                Log.w("CameraFactory", "Connect USB");
                try {
                    actualCamera = new UsbCamera(
                        ctrlBlock, existingState);
                } catch (UnsupportedOperationException e) {
                    callback.onError(new UsbCamera.OpenException(e));
                    return;
                }

                CameraSettings state = actualCamera.state;
                // The state is saved under cid before initialize and the callback, so a later open
                // finds it even when this is the first connection.
                usbCameras.put(cid, state);
                if (newCamera) {
                    state.initialize();
                }
                callback.onCameraOpened(actualCamera);
            }

            @Override
            public void onAttach(UsbDevice device) {
                Log.w("CameraFactory", "Attach USB");
            }

            @Override
            public void onDettach(UsbDevice device) {
                // Besides unregistering, any camera opened through this listener is failed with an
                // OpenException so its users learn the device is gone.
                Log.w("CameraFactory", "Detach USB");
                monitor.unregister();
                if (actualCamera != null) {
                    actualCamera.fail(
                        new UsbCamera.OpenException());
                }
            }
        };

        // One USBMonitor is shared by all factories
        if (usbMonitor == null) {
            // Created once per process on first use; later factories reuse it.
            usbMonitor = new USBMonitor(context, new DeviceListenerRelay());
        }
        monitor = usbMonitor;
        // The monitor is shared; it registers its receiver only once.
        monitor.register();
        // Asks the monitor for permission even when the system already granted it, so opening
        // continues through the monitor's connect callback.
        monitor.requestPermission(device);
    }

    /**
     * Null and "none" end in an error; an ID matching no known form falls back to "primary", as
     * does a "C2|" ID below API 21.
     */
    public void openCamera(String cid) {
        if (cid == null) {
            callback.onError(
                new IOException("Null camera specified"));
            return;
        } else if ("none".equals(cid)) {
            callback.onError(
                new IOException("No camera requested"));
            return;
        }

        boolean legacyPrimary = "primary".equals(cid);
        boolean legacySecondary = "ffc".equals(cid);
        boolean isNumberedLegacy = cid.startsWith("legacy|");
        boolean newCamera;
        int ord;
        // Ordinals: "primary" is 0, "ffc" is 1, "legacy|3" is 3; "legacy|x" or a bare "legacy|"
        // falls back to 0.
        if (legacyPrimary || legacySecondary || isNumberedLegacy) {
            ord = 0;
            if (legacySecondary)
                ord = 1;
            else if (isNumberedLegacy) {
                String[] components = cid.split("\\|");
                if (components.length > 1) {
                    try {
                        ord = Integer.parseInt(components[1]);
                    } catch (NumberFormatException ignored) {
                        ord = 0;
                    }
                }
            }

            // Checked before the controller is built, because the settings are stored below and
            // would hide that this is a first open.
            newCamera = (getCameraByIndex(ord) == null);

            Camera1Controller camera;
            try {
                camera = new Camera1Controller(
                    ord, getCameraByIndex(ord));
            } catch (IOException fail) {
                callback.onError(fail);
                return;
            }

            Camera actualCamera = camera.camera;
            Dimensions videoSize =
                PrefStore.getResolution(PrefStore.CameraMode.Video);
            Dimensions photoSize =
                PrefStore.getResolution(PrefStore.CameraMode.Photo);
            int fps = PrefStore.getInt(PrefStore.IntKey.Fps);

            // Only preferences that are missing or invalid are filled from the camera; valid
            // stored values are left untouched.
            if (videoSize == null || photoSize == null ||
                !videoSize.isValid() || !photoSize.isValid() ||
                fps <= 0) {
                Camera.Parameters parameters =
                    actualCamera.getParameters();
                if (parameters != null) {
                    // Fill in missing settings from the camera's current parameters
                    if (videoSize == null || !videoSize.isValid()) {
                        Camera.Size previewSize =
                            parameters.getPreviewSize();
                        if (previewSize != null) {
                            PrefStore.setResolution(
                                PrefStore.CameraMode.Video,
                                previewSize.width, previewSize.height);
                        }
                    }
                    if (photoSize == null || !photoSize.isValid()) {
                        Camera.Size pictureSize =
                            parameters.getPictureSize();
                        if (pictureSize != null) {
                            PrefStore.setResolution(
                                PrefStore.CameraMode.Photo,
                                pictureSize.width, pictureSize.height);
                        }
                    }
                    // The preview frame rate is stored multiplied by 1000, so a 30 fps camera
                    // stores 30000.
                    if (fps <= 0) {
                        PrefStore.setInt(
                            PrefStore.IntKey.Fps,
                            parameters.getPreviewFrameRate() * 1000);
                    }
                }
            }

            Camera1Parameters state = camera.settings;
            // Pads with nulls up to ord, so opening ord 3 on an empty list adds four entries and
            // sets index 3.
            while (cameras.size() <= ord)
                cameras.add(null);
            cameras.set(ord, state);
            if (newCamera)
                getCameraByIndex(ord).initialize();

            callback.onCameraOpened(camera);
        } else if (cid.startsWith("C2|") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String camera2Id = cid.substring(3);

            List<String> usableCameras = listCamera2Ids();

            // "0" and "1" are aliases: if the device does not expose them as real IDs they map to
            // the first or second usable Camera2 ID, and with too few usable cameras they fall
            // back to the legacy "primary" or "ffc" path.
            if ("0".equals(camera2Id) || "1".equals(camera2Id)) {
                boolean inList = usableCameras.contains(camera2Id);
                if (!inList) {
                    if ("0".equals(camera2Id) &&
                        usableCameras.size() > 0 && usableCameras.get(0) != null) {
                        camera2Id = usableCameras.get(0);
                    } else if ("1".equals(camera2Id) &&
                        usableCameras.size() > 1 && usableCameras.get(1) != null) {
                        camera2Id = usableCameras.get(1);
                    } else if ("1".equals(camera2Id)) {
                        // Recurses with a legacy ID, so the caller still gets exactly one callback
                        // from that branch.
                        openCamera("ffc");
                        return;
                    } else {
                        openCamera("primary");
                        return;
                    }
                }
            }

            // After "0"/"1" are mapped to the real id, which the state is kept under.
            newCamera = (findCameraById(camera2Id) == null);
            Camera2Controller camera;
            try {
                camera = new Camera2Controller(
                    (CameraManager)cameraHolder.value, camera2Id,
                    findCameraById(camera2Id));
            } catch (IOException fail) {
                callback.onError(fail);
                return;
            }

            final Camera2Parameters state = camera.parameters;
            // Stored under the resolved ID, so "C2|0" remapped to another ID shares settings with
            // a direct open of that ID.
            cameraById.put(camera2Id, state);
            if (newCamera)
                findCameraById(camera2Id).initialize();

            callback.onCameraOpened(camera);
        } else if (cid.startsWith("usb|")) {
            UsbManager usbManager = null;
            // A failing system service lookup is treated like a device without USB support.
            try {
                usbManager = (UsbManager)context.getSystemService(
                    Context.USB_SERVICE);
            } catch (RuntimeException ignore) {
                usbManager = null;
            }
            if (usbManager == null) {
                callback.onError(new IOException("No USB support for this Android"));
                return;
            }

            UsbDevice match = null;
            String[] components = cid.split("\\|");
            try {
                int vid = Integer.parseInt(components[1], 16);
                int pid = Integer.parseInt(components[2], 16);
                int skipCount = Integer.parseInt(components[3]);
                // The three fields are parsed before this length check; an ID with more than four
                // parts is parsed but skipped and ends in the generic error below.
                if (components.length == 4) {
                    // Walks devices with the same vendor and product, counting skipCount down to zero,
                    // so ord 1 picks the second identical device in the order getDeviceList
                    // returns them.
                    for (UsbDevice d : usbManager.getDeviceList().values()) {
                        if (d.getVendorId() == vid && d.getProductId() == pid) {
                            if (skipCount == 0) {
                                match = d;
                                break;
                            }
                            skipCount -= 1;
                        }
                    }
                    if (match == null) {
                        callback.onError(new IOException("UVC camera not present"));
                        return;
                    }

                    // With permission already held the camera opens immediately; otherwise the ID
                    // is saved, the receiver registered and the request sent, and opening resumes
                    // in usbReceiver.
                    if (usbManager.hasPermission(match)) {
                        openUsbCamera(context, match, cid);
                    } else {
                        requestedUsbId = cid;
                        registerUsbReceiver();
                        usbManager.requestPermission(match, pendingIntent);
                    }
                    return;
                }
            } catch (NumberFormatException e) {
                // A non-hex vendor or product, or a non-decimal ordinal, is passed to the callback
                // as the parse exception itself.
                callback.onError(e);
                return;
            }
            callback.onError(new IOException("Something went wrong"));
        } else {
            openCamera("primary");
        }
    }

    /**
     * Returns null for an unknown ID and for an ID mapped to null.
     */
    public CameraSettings findCameraById(String cameraId) {
        if (cameraById.containsKey(cameraId))
            return cameraById.getOrDefault(cameraId, null);
        return null;
    }

    /**
     * Returns null past the end of the list and for padded slots that were never opened.
     */
    public CameraSettings getCameraByIndex(int index) {
        if (index < cameras.size()) {
            return cameras.get(index);
        }
        return null;
    }

    /**
     * Keeps only Camera2 IDs that have a stream configuration map and at least one YUV_420_888
     * output size. A failure while listing returns an empty list; a failure on one camera skips
     * only that camera.
     */
    public List<String> listCamera2Ids() {
        ArrayList<String> cameraList = new ArrayList<>();

        String[] cameraIds;
        try {
            cameraIds = ((CameraManager) cameraHolder.value).getCameraIdList();
        } catch (AndroidException e) {
            androidx.navigation.AppLog.error(e);
            return cameraList;
        }

        for (String id : cameraIds) {
            try {
                CameraCharacteristics chars = ((CameraManager) cameraHolder.value).getCameraCharacteristics(id);
                StreamConfigurationMap streams = chars.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streams == null)
                    continue;

                chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                // Only cameras that can deliver YUV_420_888 frames are usable
                if (!streams.isOutputSupportedFor(ImageFormat.YUV_420_888))
                    continue;

                if (streams.getOutputSizes(ImageFormat.YUV_420_888).length == 0)
                    continue;

                cameraList.add(id);
            } catch (AndroidException | RuntimeException err) {
                androidx.navigation.AppLog.error(err);
            }
        }

        return cameraList;
    }

    /**
     * Rows go in order: Camera2 cameras (API 21+ only), then legacy cameras, then USB devices; the
     * first column holds the ID openCamera accepts.
     */
    public OptionTable buildCameraList() {
        OptionTable list = OptionTable.create(
            context, new Object[0], new Column[] {
                cameraIdKey, labelKey });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
            cameraHolder.value != null) {

            List<String> cameraIds = listCamera2Ids();
            // Indexed by lens facing, which is clamped below to FRONT..EXTERNAL (0..2), so three
            // slots cover every value.
            int[] camerasPerFacing = new int[3];

            // Camera2 API
            for (String cameraId : cameraIds) {
                try {
                    CameraCharacteristics chars = ((CameraManager) cameraHolder.value).getCameraCharacteristics(cameraId);

                    Integer lensFacingObj = chars.get(CameraCharacteristics.LENS_FACING);
                    // A missing or out-of-range lens facing counts as external.
                    int lensFacing = (lensFacingObj != null ? lensFacingObj :
                                      CameraCharacteristics.LENS_FACING_EXTERNAL);
                    if (lensFacing > CameraCharacteristics.LENS_FACING_EXTERNAL ||
                        lensFacing < CameraCharacteristics.LENS_FACING_FRONT) {
                        lensFacing = CameraCharacteristics.LENS_FACING_EXTERNAL;
                    }

                    String lensName;
                    if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                        lensName = context.getString(R.string.front_camera);
                    } else if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        lensName = context.getString(R.string.primary_camera);
                    } else if (lensFacing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                        lensName = context.getString(R.string.external_camera);
                    } else {
                        lensName = cameraId;
                    }

                    camerasPerFacing[lensFacing] += 1;
                    // The first camera of a facing keeps the plain name and later ones get a
                    // number, so two back cameras become lensName and lensName + " 2".
                    if (camerasPerFacing[lensFacing] != 1)
                        lensName += " " + Integer.toString(camerasPerFacing[lensFacing]);

                    list.addRow(new Object[] { "C2|" + cameraId,
                        context.getString(R.string.advanced_camera).replace("$CAM", lensName) });
                } catch (AndroidException e) {
                    e.printStackTrace();
                }
            }
        }

        // Legacy
        int nCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < nCameras; ++i) {
            // Legacy ordinal 0 is labelled as primary and 1 as front, matching the IDs openCamera
            // maps to ordinals 0 and 1.
            if (i == 0)
                list.addRow(new Object[] { "primary", context.getString(R.string.primary_camera) });
            else if (i == 1)
                list.addRow(new Object[] { "ffc", context.getString(R.string.front_camera) });
            else
                list.addRow(new Object[] { "legacy|" + Integer.toString(i), context.getString(
                     R.string.legacy_camera_number).
                     replace("$N", Integer.toString(i)) });
        }


        // USB
        UsbManager usbManager = null;
        // Without a USB service the list ends after the legacy cameras.
        try {
            Object service = context.getSystemService(Context.USB_SERVICE);
            usbManager = (service != null ? (UsbManager)service : null);
        } catch (RuntimeException ignore) {
        }
        if (usbManager == null) {
            return list;
        }

        final androidx.navigation.UsbVendorNames vendorNames =
            new androidx.navigation.UsbVendorNames(context);
        try {
            HashMap<String,UsbDevice> devices = usbManager.getDeviceList();
            HashMap<String,Integer> ord = new HashMap<>();
            for (String key : devices.keySet()) {
                UsbDevice dev = devices.get(key);

                // May list non-camera USB devices
                dev.getDeviceClass();
                boolean indicativeClass =
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
                // From API 28 every USB device is listed and its label gets "(?)"; earlier
                // versions keep only devices of class MISC with subclass 2.
                if (indicativeClass) {
                    // It may not be a UVC camera, or a camera at all.
                } else if ((dev.getDeviceClass() != UsbConstants.USB_CLASS_MISC) ||
                    (dev.getDeviceSubclass() != 2)) {
                    continue;
                }

                String ordId = usbCameraId(dev.getVendorId(), dev.getProductId(), 0);
                // Counts devices sharing vendor and product in the order getDeviceList returns
                // them: the first gets 0, the next 1, matching the skip count that openCamera
                // walks.
                int no = ord.containsKey(ordId) ? (ord.get(ordId) + 1) : 0;
                ord.put(ordId, no);

                String msg = context.getString(R.string.usb_camera_by);
                list.addRow(new Object[] { usbCameraId(dev.getVendorId(), dev.getProductId(), no),
                     msg.replace("$VENDOR", vendorNames.vendorName(dev.getVendorId())).
                     replace("$PID", Integer.toHexString(dev.getProductId()) +
                     (indicativeClass ? "(?)" : "")) });
            }
        } catch (Exception e) {
            // Any failure while listing USB devices drops the remaining USB rows but keeps the
            // rows already added.
            Log.e("CameraFactory", "Cannot get USB camera list", e);
        }

        return list;
    }

    /**
     * Runs only while FirstCameraRun is true and clears it at the end, so the migration happens
     * once.
     */
    public void migrateDefaults() {
        PrefStore.StringKey secondaryKey =
            PrefStore.StringKey.SecondaryCamera;
        PrefStore.StringKey primaryKey =
            PrefStore.StringKey.PrimaryCamera;
        PrefStore.BoolKey migrationKey =
            PrefStore.BoolKey.FirstCameraRun;

        if (!PrefStore.getBoolean(migrationKey))
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<String> cameraIds = listCamera2Ids();
            boolean isLegacyGroup = false;
            for (String cameraId: cameraIds) {
                try {
                    CameraCharacteristics chars = ((CameraManager)cameraHolder.value).getCameraCharacteristics(cameraId);
                    Integer level = chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    if (level == null)
                        continue;
                    // The flag becomes true as soon as any camera reports a level other than
                    // LEGACY; cameras with no level are skipped.
                    isLegacyGroup |= (level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
                } catch (AndroidException e) {
                    e.printStackTrace();
                }
            }

            // Switch to the legacy IDs when every Camera2 device is LEGACY level
            if (!isLegacyGroup &&
                "C2|0".equals(PrefStore.getString(primaryKey)) &&
                "C2|1".equals(PrefStore.getString(secondaryKey))) {
                PrefStore.setString(primaryKey, "primary");
                PrefStore.setString(secondaryKey, "ffc");
            }
        } else {
            // Below API 21 the defaults are always set to the legacy IDs, whatever was stored.
            PrefStore.setString(primaryKey, "primary");
            PrefStore.setString(secondaryKey, "ffc");
        }

        PrefStore.setBoolean(migrationKey, false);
    }

    /**
     * Does nothing when already registered; usbReceiver clears the flag again once it handles a
     * permission result.
     */
    public void registerUsbReceiver() {
        if (receiverRegistered)
            return;

        if (context != null) {
            Intent intent = new Intent(permissionAction);
            // API 31 and later require the PendingIntent to declare its mutability, and
            // FLAG_MUTABLE lets the system add the device and grant extras that usbReceiver reads.
            int sdk = Build.VERSION.SDK_INT;
            // FLAG_MUTABLE, plus FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT from API 34
            pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, sdk >= Build.VERSION_CODES.S ? (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT : PendingIntent.FLAG_MUTABLE) : 0);
            IntentFilter filter = new IntentFilter(permissionAction);
            // Registered as exported so the system's permission broadcast can reach it.
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        // Set even when context is null, so a later call registers nothing.
        receiverRegistered = true;
    }
}
