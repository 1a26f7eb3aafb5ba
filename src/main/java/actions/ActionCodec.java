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

    public static Map<String, String> decode(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        StringBuilder key = new StringBuilder(), value = null;
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            StringBuilder part = value != null ? value : key;
            if (c == '\\' && i + 1 < s.length()) {
                part.append(s.charAt(++i));
            } else if (c == '(' && depth++ == 0) {
                key.setLength(0);
                value = null;
            } else if (c == ')' && --depth == 0) {
                out.put(key.toString().trim(), value == null ? "" : value.toString().trim());
            } else if (c == ',' && depth == 1 && value == null) {
                value = new StringBuilder();
            } else if (depth > 0) {
                part.append(c);
            }
        }
        return out;
    }
}
