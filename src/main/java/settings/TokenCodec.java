package settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import options.Column;
import options.OptionTable;

/**
 * Settings tokens: an {@link OptionTable} written as JSON, a list with one object per row. A schema
 * is a table of the columns {@link #SCHEMA}: each row names a JSON field, the column that holds it
 * and its default.
 */
public final class TokenCodec {
    public static final Column<String> NAME = new Column<>(String.class);
    public static final Column<Column> KEY = new Column<>(Column.class);
    public static final Column<Object> DEFAULT = new Column<>(Object.class);
    /**
     * Schema rows are given as triples in this order: name, column, default.
     */
    public static final Column[] SCHEMA = {NAME, KEY, DEFAULT};

    /** The columns of a table that a schema describes, in the schema's order. */
    public static Column[] columns(OptionTable schema) {
        Column[] keys = new Column[schema.size()];
        // Row i of the schema gives column i, so the order of the columns follows the schema.
        for (int i = 0; i < keys.length; i++) keys[i] = schema.get(i, KEY);
        return keys;
    }

    public static String encode(OptionTable values, OptionTable schema) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int row = 0; row < values.size(); row++) {
            JSONObject o = new JSONObject();
            for (int i = 0; i < schema.size(); i++) {
                // Every column the schema names must be in values; a null value makes put drop the
                // field, and decode then gives it the default.
                o.put(schema.get(i, NAME), values.get(row, schema.get(i, KEY)));
            }
            rows.put(o);
        }
        // An empty table encodes as "[]".
        return rows.toString();
    }

    /**
     * Appends the rows of a JSON token to a table of the schema's columns; a field that a row
     * lacks takes its default. A token that is no such JSON adds no row.
     */
    public static void decode(String json, OptionTable into, OptionTable schema) {
        try {
            JSONArray rows = new JSONArray(json);
            for (int row = 0; row < rows.length(); row++) {
                JSONObject o = rows.getJSONObject(row);
                Object[] values = new Object[schema.size()];
                for (int i = 0; i < values.length; i++) {
                    String name = schema.get(i, NAME);
                    Object def = schema.get(i, DEFAULT);
                    // Integer columns go through getInt, which also takes numeric strings and
                    // truncates fractions; other columns keep the raw JSON value, so a JSON null
                    // arrives as JSONObject.NULL.
                    values[i] = !o.has(name) ? def : schema.get(i, KEY).type == Integer.class
                            ? (Object) o.getInt(name) : o.get(name);
                }
                // Each row is added as it is read, so rows before a bad one stay in the table.
                into.addRow(values);
            }
        } catch (JSONException | NullPointerException e) {
            // not a token: no rows
        }
    }
}
