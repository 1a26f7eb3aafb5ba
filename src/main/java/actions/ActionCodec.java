package actions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads an action spec written as pairs in brackets: "(action,camera_action)(cam_setting,zoom)".
 * A pair without a comma has an empty value.
 */
public final class ActionCodec {
    private ActionCodec() {
    }

    public static Map<String, String> decode(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = 0;
        while ((i = s.indexOf('(', i)) >= 0) {
            int end = s.indexOf(')', i);
            if (end < 0) break;
            String pair = s.substring(i + 1, end);
            int c = pair.indexOf(',');
            if (c < 0) out.put(pair.trim(), "");
            else out.put(pair.substring(0, c).trim(), pair.substring(c + 1).trim());
            i = end + 1;
        }
        return out;
    }
}
