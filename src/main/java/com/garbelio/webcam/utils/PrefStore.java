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
    /**
     * Each constant's name is its stored key, so renaming one loses the saved value. def is
     * returned while nothing is stored.
     */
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
        // settings pages: the web feature flags of the feature table (com.garbelio.webcam.WebFeatures)
        AuthAudio(true), AuthControl(true), AuthPhoto(true), AuthRecordings(true), AuthVideo(true),
        DisableAudio(false), DisableControl(false), DisablePhoto(false), DisableRecordings(false), DisableVideo(false),
        // camera: the camera defaults are moved to the camera2 ids once (CameraFactory.migrateDefaults)
        FirstCameraRun(true);

        public final boolean def;

        BoolKey(boolean def) {
            this.def = def;
        }
    }

    /**
     * Each constant's name is its stored key, as for BoolKey. The one-argument constructor stores
     * whole units.
     */
    public enum IntKey {
        AacBitrate(64000), AdetAmount(30), AdetTaskerTimeoutSeconds(5), AudioMode(0), EncodingThreads(1),
        /**
         * Fps 30000 with unit 1000 means 30 frames per second.
         */
        ExposureSteps(1), Fps(30000, 1000), InactivityTimeout(60), MacroPixelSize(3), MotionAmount(250),
        MotionExpirationSeconds(5), MotionTaskerTimeoutSeconds(5), PhotoStoreExifLocation(0), Port(8080),
        Quality(50), Rotation(0), SensorRetention(24), StartCount(0), Threads(1), VideoBitrate(1500000),
        VideoChunkLen(60), VideoFormat(0), VideoFreeSpace(1000);

        public final int def;
        /** Stored per unit that an entry shows and takes: Fps keeps thousandths of a frame per second. */
        public final int unit;

        IntKey(int def) {
            this(def, 1);
        }

        IntKey(int def, int unit) {
            this.def = def;
            this.unit = unit;
        }
    }

    /**
     * A null def makes getString return null while the key is unset.
     */
    public enum StringKey {
        CustomInterface(""), DisguisePage(""), EnabledScripts(""), ExposureGain("1.0"), HttpsPublicCert(""),
        LastRecoveryAtMillis("0"), Login(""), MotionRingtone(null), MotionRingtoneName(null), Password(""),
        PrimaryCamera("primary"), SecondaryCamera("ffc"), TextBgColor(""), TextColor(""), TextFormat(""),
        VideoTargetDir(null), VideoTargetSaf(""), VideoTargetSafBlurb(""), ZentarixEmail(""), ZentarixInstallId(""),
        ZentarixPass(""), ZentarixServer("https://api.zentarix.com/3.1/public/"), ZentarixUid("");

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
    /** Counts the changes made through the setters below (StringSetting.version compares with it). */
    public static volatile int modificationCount;

    /** A string setting; version is the modificationCount at its last read (get). */
    public static final class StringSetting {
        public final StringKey key;
        /**
         * Stays -1 until the first get.
         */
        public volatile int version = -1;

        public StringSetting(StringKey key) {
            this.key = key;
        }

        public String get() {
            version = modificationCount;
            return getString(key);
        }
    }

    private PrefStore() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context);
    }

    public static boolean getBool(BoolKey key) {
        return prefs().getBoolean(key.name(), key.def);
    }

    /**
     * getBoolean, setBoolean and putBoolean are other names for the Bool methods.
     */
    public static boolean getBoolean(BoolKey key) {
        return getBool(key);
    }

    public static void setBool(BoolKey key, boolean value) {
        // The change is counted before the write. apply updates memory at once and writes to disk
        // in the background.
        modificationCount++;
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
        modificationCount++;
        prefs().edit().putInt(key.name(), value).apply();
    }

    public static void putInt(IntKey key, int value) {
        setInt(key, value);
    }

    public static String getString(StringKey key) {
        return prefs().getString(key.name(), key.def);
    }

    public static void setString(StringKey key, String value) {
        modificationCount++;
        prefs().edit().putString(key.name(), value).apply();
    }

    public static void putString(StringKey key, String value) {
        setString(key, value);
    }

    /** An int array stored as text, e.g. a colour as {r, g, b, transparent}: "255,0,0,0". */
    public static void setIntArray(StringKey key, int[] values) {
        StringBuilder text = new StringBuilder();
        // A comma goes before every value but the first, so {255, 0, 0, 0} becomes "255,0,0,0". An
        // empty array stores "".
        for (int v : values) text.append(text.length() == 0 ? "" : ",").append(v);
        setString(key, text.toString());
    }

    /** A width and height stored under "<key>Width" and "<key>Height"; 0 when not set. */
    public static Dimensions getDimensions(DimensionKey key) {
        return getDimensions(key.name());
    }

    public static void setDimensions(DimensionKey key, int width, int height) {
        setDimensions(key.name(), width, height);
    }

    /** The video or photo size, under the same names as above ("VideoWidth"...); 0 when not set. */
    public static Dimensions getResolution(CameraMode mode) {
        return getDimensions(mode.name());
    }

    public static void setResolution(CameraMode mode, int width, int height) {
        setDimensions(mode.name(), width, height);
    }

    static Dimensions getDimensions(String name) {
        // A missing side reads 0, so a half-stored size fails Dimensions.isValid.
        return new Dimensions(prefs().getInt(name + "Width", 0), prefs().getInt(name + "Height", 0));
    }

    static void setDimensions(String name, int width, int height) {
        modificationCount++;
        // Both sides go in one edit and are applied together.
        prefs().edit().putInt(name + "Width", width).putInt(name + "Height", height).apply();
    }

    /** The name this device goes by in the cloud account's device list: its model. */
    public static String getAppName() {
        return Build.MODEL;
    }


    /** The video or photo size stored by setResolution; video defaults to 640x480, photo to none. */
    public static Dimensions getResolution(StreamKind kind) {
        // valueOf maps by constant name, so each StreamKind needs a CameraMode of the same name.
        // Otherwise it throws IllegalArgumentException.
        Dimensions d = getResolution(CameraMode.valueOf(kind.name()));
        // When the photo size is unset or not positive, the result is null.
        return d.isValid() ? d : kind == StreamKind.Video ? new Dimensions(640, 480) : null;
    }

    /** The device's address: family 1 IPv4, 2 IPv6 (not link-local); null when it has none. */
    public static String getIp(int family, Context context) {
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // getIpAddress keeps the first octet in the low byte: 0x0100A8C0 reads as 192.168.0.1. A
        // value of 0 means no Wi-Fi IPv4 address, so the interface list below is searched.
        int ipv4 = family == 1 && wifi != null && wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getIpAddress() : 0;
        // The top byte uses >>> so it stays between 0 and 255.
        if (ipv4 != 0) return (ipv4 & 0xff) + "." + (ipv4 >> 8 & 0xff) + "." + (ipv4 >> 16 & 0xff) + "." + (ipv4 >>> 24);
        try {
            for (java.net.NetworkInterface nif : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (java.net.InetAddress addr : java.util.Collections.list(nif.getInetAddresses())) {
                    // Loopback and link-local addresses are never returned.
                    if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) continue;
                    // The first match, in the order the system lists interfaces, wins.
                    if (family == 1 && addr instanceof java.net.Inet4Address) return addr.getHostAddress();
                    if (family == 2 && addr instanceof java.net.Inet6Address) return formatIpv6(addr.getHostAddress());
                }
            }
        } catch (java.net.SocketException | NullPointerException e) {
            // A caught exception ends the search, and null is returned.
            android.util.Log.e("PrefStore", "Listing IPs", e);
        }
        return null;
    }

    /** An IPv6 address without its zone ("%wlan0"). */
    public static String formatIpv6(String address) {
        // For example, "2001:db8::1%wlan0" gives "2001:db8::1".
        int zone = address.indexOf('%');
        return zone < 0 ? address : address.substring(0, zone);
    }

    /** The server's address for the family (IPv6 in brackets); "no_ip" stands for a missing one. */
    public static String getUrl(int family, Context context) {
        String ip = getIp(family, context);
        if (ip == null) ip = "no_ip";
        else if (family == 2) ip = "[" + ip + "]";
        return "http://" + ip + ":" + getInt(IntKey.Port);
    }

    public static String getShareUrl(Context context) {
        // IPv6 is used only when Ipv6Primary is on and the device has such an address. Otherwise
        // IPv4 is used, which may come out as "no_ip".
        return getUrl(getBool(BoolKey.Ipv6Primary) && getIp(2, context) != null ? 2 : 1, context);
    }

    /** Sensor types the user turned off (a comma-separated list). */
    public static java.util.List<Integer> getDisabledSensors() {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        // An empty setting splits into one empty string, which is skipped. An item that is not a
        // number throws NumberFormatException.
        for (String s : prefs().getString("DisabledSensors", "").split(",")) {
            if (!s.trim().isEmpty()) out.add(Integer.valueOf(s.trim()));
        }
        return out;
    }

    /** Whether this build is a beta (its version name says so). */
    public static boolean isBeta(Context context) {
        try {
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // The ROOT locale keeps lowercasing independent of the device language, and "1.0-Beta"
            // matches.
            return v != null && v.toLowerCase(java.util.Locale.ROOT).contains("beta");
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The foreground notification's text: where the server can be reached. */
    public static String getNotificationText(Context context) {
        // The $URL placeholder in the string is replaced by the share URL.
        return context.getString(R.string.notification_server_running).replace("$URL", getShareUrl(context));
    }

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
            // A false result from Billing.purchase shows the unavailable toast. Cancel only closes
            // the dialog.
            if (!Billing.purchase()) {
                Toast.makeText(context, R.string.purchase_unavailable, Toast.LENGTH_LONG).show();
            }
        }).setNegativeButton(R.string.cancel, null);
    }
}
