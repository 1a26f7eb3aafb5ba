package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The form a settings token travels in (result extras, Tasker bundles, scripts): its JSON in
 * URL-safe Base64. {@link #decode} turns it back into JSON.
 */
public final class TokenEncoder {
    public static String encode(String json) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/'; NO_WRAP keeps the token on one line.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decode(String token) {
        // Text that is no valid Base64 makes decode throw IllegalArgumentException.
        return new String(Base64.decode(token, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }
}
