package actions;

import java.util.Map;

import app.settings.listeners.AppUtils;

/**
 * The named values of an action spec (see ActionCodec), also the options of a custom interface
 * widget.
 */
public final class ActionSpec {
    public final Map<String, String> values;

    /**
     * The map is kept as given, so putInt and putBoolean write into the map passed to of.
     */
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

    /**
     * A missing key also gives def, because Integer.parseInt(null) throws NumberFormatException.
     */
    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void putInt(String key, int value) {
        values.put(key, Integer.toString(value));
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, Boolean.toString(value));
    }

    /** The values written back as ActionCodec reads them. */
    public String toSpec() {
        // Every pair is written with its comma, so an empty value becomes "(key,)" and decodes
        // back to "".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet())
            sb.append('(').append(AppUtils.escapeSpecialChars(e.getKey())).append(',')
                    .append(AppUtils.escapeSpecialChars(e.getValue())).append(')');
        return sb.toString();
    }
}
