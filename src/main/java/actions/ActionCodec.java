package actions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads an action spec written as pairs in brackets: "(action,camera_action)(cam_setting,zoom)".
 * A pair without a comma has an empty value; a backslash escapes the next character (see
 * AppUtils.escapeSpecialChars).
 */
public final class ActionCodec {
    private ActionCodec() {
    }

    /**
     * Keys and values are trimmed. A repeated key keeps its first place and takes the last value.
     * Text outside brackets is dropped, and a pair still open at the end is never stored.
     */
    public static Map<String, String> decode(String spec) {
        Map<String, String> out = new LinkedHashMap<>();
        StringBuilder key = new StringBuilder(), value = null;
        int depth = 0;
        for (int i = 0; i < spec.length(); i++) {
            char c = spec.charAt(i);
            StringBuilder part = value != null ? value : key;
            if (c == '\\' && i + 1 < spec.length()) {
                part.append(spec.charAt(++i));
            } else if (c == '(' && depth++ == 0) {
                key.setLength(0);
                value = null;
            } else if (c == ')' && --depth == 0) {
                out.put(key.toString().trim(), value == null ? "" : value.toString().trim());
            } else if (c == ',' && depth == 1 && value == null) {
                // Only the first comma at depth 1 splits the pair; later commas stay in the value.
                value = new StringBuilder();
            } else if (depth > 0) {
                part.append(c);
            }
        }
        return out;
    }
}
