package androidx.navigation;

import android.util.Log;

import options.Column;

/**
 * The program's logger and column factory: debug lines, logged exceptions, state values kept for
 * crash reports, and new keys for {@link options.OptionTable} columns.
 */
public class AppLog {
    static final String TAG = "IPWebcam";

    /** A column of string resource ids (labels, titles). */
    public static Column<Integer> resourceColumn() {
        // Builds the same column as numberColumn; only the name tells what the values are.
        return new Column<>(Integer.class);
    }

    /** A column of plain numbers. */
    public static Column<Integer> numberColumn() {
        return new Column<>(Integer.class);
    }

    public static Column<String> stringColumn() {
        return new Column<>(String.class);
    }

    /**
     * The parts are joined with single spaces, so passing no parts logs an empty line.
     */
    public static void debug(String... parts) {
        Log.d(TAG, String.join(" ", parts));
    }

    public static void info(String... parts) {
        Log.i(TAG, String.join(" ", parts));
    }

    public static void error(Throwable e) {
        Log.e(TAG, "exception", e);
    }

    /** Everything left in the stream. */
    public static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // A read of 0 also ends the loop, the same as -1. The stream is left open.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * State values go to the verbose level as key=value.
     */
    public static void state(String key, boolean value) {
        Log.v(TAG, key + "=" + value);
    }

    public static void state(String key, int value) {
        Log.v(TAG, key + "=" + value);
    }

    public static void state(String key, String value) {
        Log.v(TAG, key + "=" + value);
    }
}
