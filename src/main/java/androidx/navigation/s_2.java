package androidx.navigation;

import android.util.Log;

import options.Column;

/**
 * The program's logger and column factory: debug lines, logged exceptions, state values kept for
 * crash reports, and new keys for {@link options.OptionTable} columns.
 */
public class s_2 {
    static final String TAG = "IPWebcam";

    /** A column of string resource ids (labels, titles). */
    public static Column<Integer> g() {
        return new Column<>(Integer.class);
    }

    /** A column of plain numbers. */
    public static Column<Integer> f() {
        return new Column<>(Integer.class);
    }

    public static Column<String> h() {
        return new Column<>(String.class);
    }

    public static void F(String... parts) {
        Log.d(TAG, String.join(" ", parts));
    }

    public static void G(String... parts) {
        Log.i(TAG, String.join(" ", parts));
    }

    public static void H(Throwable e) {
        Log.e(TAG, "exception", e);
    }

    /** Everything left in the stream. */
    public static byte[] R(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void M(String key, boolean value) {
        Log.v(TAG, key + "=" + value);
    }

    public static void N(String key, int value) {
        Log.v(TAG, key + "=" + value);
    }

    public static void O(String key, String value) {
        Log.v(TAG, key + "=" + value);
    }
}
