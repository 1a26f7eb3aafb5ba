package actions;

import java.util.Map;

/**
 * The named values of an action spec (see ActionCodec).
 */
public final class ActionSpec {
    public final Map<String, String> values;

    private ActionSpec(Map<String, String> values) {
        this.values = values;
    }

    public static ActionSpec of(Map<String, String> decoded) {
        return new ActionSpec(decoded);
    }

    public String get(String key) {
        return values.get(key);
    }

    public String getString(String key, String def) {
        String v = values.get(key);
        return v != null ? v : def;
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
