package com.garbelio.webcam.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.garbelio.webcam.AppContextHolder;
import com.garbelio.webcam.R;

import billing.Billing;

/**
 * The app's settings, kept in the default SharedPreferences under the names of the keys below.
 * AppContextHolder.context must be set before the first read.
 */
public final class PrefStore {
    public enum BoolKey {
        AdetDetect(false), AdetRecordVideo(false), AllowPublic(false), AlwaysOnTop(false), ApplyExposure(false),
        Awake(false), DisableGps(false), DisplayCameraOverlay(true), EnableAudioEventSensor(true),
        EnableAudioSensor(true), EnableAudioTimeoutSensor(true), EnableBatteryChargingSensor(true),
        EnableBatteryPercentSensor(true), EnableBatteryTemperatureSensor(true), EnableBatteryVoltageSensor(true),
        EnableMotionEventSensor(true), EnableMotionSensor(true), EnableMotionTimeoutSensor(true),
        EnableSensors(true), InactivityDisableCamera(false), InactivityDisableScreen(false), Ipv6Primary(false),
        MotionDetect(false), MotionRecordVideo(false), Notification(true), OnvifEnabled(false), RenderText(false),
        RestartCamAfterPhoto(false), RestartOnCrash(true), RtmpPushEnabled(false), RunOnBootup(false),
        RunUnsignedScripts(false), ShallowSleep(false), ShowBeware(true), SrtPushEnabled(false),
        StoppedSuccessfully(true), UseCustomInterface(false), VideoFallbackToInternal(true), ZentarixEnabled(false),
        ZentarixSupported(true), ZentarixValid(false),
        // settings pages: the web feature flags of the feature table (com.garbelio.webcam.Token)
        AuthAudio(true), AuthControl(true), AuthPhoto(true), AuthRecordings(true), AuthVideo(true),
        DisableAudio(false), DisableControl(false), DisablePhoto(false), DisableRecordings(false), DisableVideo(false);

        public final boolean def;

        BoolKey(boolean def) {
            this.def = def;
        }
    }

    public enum IntKey {
        AacBitrate(64000), AdetAmount(30), AdetTaskerTimeoutSeconds(5), AudioMode(0), EncodingThreads(1),
        ExposureSteps(1), Fps(30), InactivityTimeout(60), MacroPixelSize(3), MotionAmount(250),
        MotionExpirationSeconds(5), MotionTaskerTimeoutSeconds(5), PhotoStoreExifLocation(0), Port(8080),
        Quality(50), Rotation(0), SensorRetention(24), StartCount(0), Threads(1), VideoBitrate(1500000),
        VideoChunkLen(60), VideoFormat(0), VideoFreeSpace(1000);

        public final int def;

        IntKey(int def) {
            this.def = def;
        }
    }

    public enum StringKey {
        CustomInterface(""), DisguisePage(""), EnabledScripts(""), ExposureGain("1.0"), HttpsPublicCert(""),
        LastRecoveryAtMillis("0"), Login(""), MotionRingtone(null), MotionRingtoneName(null), Password(""),
        PrimaryCamera("primary"), SecondaryCamera("ffc"), TextBgColor(""), TextColor(""), TextFormat(""),
        VideoTargetDir(null), VideoTargetSaf(""), VideoTargetSafBlurb(""), ZentarixEmail(""), ZentarixInstallId(""),
        ZentarixPass(""), ZentarixUid("");

        public final String def;

        StringKey(String def) {
            this.def = def;
        }
    }

    public enum DimensionKey { TextOffset, Video }

    public enum CameraMode { Video, Photo }

    public enum StreamKind { Video, Photo }

    public static int STORE_VERSION = 1;
    public static int apiLevel = Build.VERSION.SDK_INT;
    public static int state;

    private PrefStore() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context);
    }

    public static boolean getBool(BoolKey key) {
        return prefs().getBoolean(key.name(), key.def);
    }

    public static boolean getBoolean(BoolKey key) {
        return getBool(key);
    }

    public static void setBool(BoolKey key, boolean value) {
        prefs().edit().putBoolean(key.name(), value).apply();
    }

    public static void setBoolean(BoolKey key, boolean value) {
        setBool(key, value);
    }

    public static void putBoolean(BoolKey key, boolean value) {
        setBool(key, value);
    }

    public static int getInt(IntKey key) {
        return prefs().getInt(key.name(), key.def);
    }

    public static void setInt(IntKey key, int value) {
        prefs().edit().putInt(key.name(), value).apply();
    }

    public static void putInt(IntKey key, int value) {
        setInt(key, value);
    }

    public static String getString(StringKey key) {
        return prefs().getString(key.name(), key.def);
    }

    public static void setString(StringKey key, String value) {
        prefs().edit().putString(key.name(), value).apply();
    }

    public static void putString(StringKey key, String value) {
        setString(key, value);
    }

    // settings pages: members they need go here
    /** An int array stored as text, e.g. a colour as {r, g, b, transparent}: "255,0,0,0". */
    public static void setIntArray(StringKey key, int[] values) {
        StringBuilder text = new StringBuilder();
        for (int v : values) text.append(text.length() == 0 ? "" : ",").append(v);
        setString(key, text.toString());
    }

    /** A width and height stored under "<key>Width" and "<key>Height"; 0 when not set. */
    public static Dimensions getDimensions(DimensionKey key) {
        return new Dimensions(prefs().getInt(key.name() + "Width", 0), prefs().getInt(key.name() + "Height", 0));
    }

    public static void setDimensions(DimensionKey key, int width, int height) {
        prefs().edit().putInt(key.name() + "Width", width).putInt(key.name() + "Height", height).apply();
    }

    /** The video or photo size, under the same names as above ("VideoWidth"...); 0 when not set. */
    public static Dimensions getResolution(CameraMode mode) {
        return new Dimensions(prefs().getInt(mode.name() + "Width", 0), prefs().getInt(mode.name() + "Height", 0));
    }

    public static void setResolution(CameraMode mode, int width, int height) {
        prefs().edit().putInt(mode.name() + "Width", width).putInt(mode.name() + "Height", height).apply();
    }

    /** The name this device goes by in the cloud account's device list: its model. */
    public static String getAppName() {
        return Build.MODEL;
    }


    // server screen: members it needs go here

    // camera: members it needs go here

    /** True when the pro version was bought. */
    public static boolean isPro() {
        return Billing.isOwned();
    }

    public static boolean isProVersion() {
        return isPro();
    }

    /** Adds the buy and cancel buttons to a pro description dialog. */
    public static AlertDialog.Builder addProButtons(Context context, AlertDialog.Builder builder) {
        return builder.setPositiveButton(R.string.get_pro, (dialog, which) -> {
            if (!Billing.purchase()) {
                Toast.makeText(context, R.string.purchase_unavailable, Toast.LENGTH_LONG).show();
            }
        }).setNegativeButton(R.string.cancel, null);
    }
}
