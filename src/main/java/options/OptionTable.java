package options;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A small table of options: the values are given row after row, one value per column, and are
 * read back by row and column. Integer cells of label columns are string resource ids.
 */
public class OptionTable {
    public final Context context;
    public Object[] values;
    public final Column[] keys;
    public final int columns;

    public OptionTable(Context context, Object[] values, Column[] keys) {
        this.context = context;
        // null values give an empty table; setOptions has no such check.
        this.values = values == null ? new Object[0] : values;
        this.keys = keys;
        // Cell (row, column) is at row * columns + column, e.g. row 2, column 1 of 3 is index 7.
        this.columns = keys.length;
    }

    public static OptionTable create(Context context, Object[] values, Column[] keys) {
        return new OptionTable(context, values, keys);
    }

    /** Replaces the rows, given as before: one value per column, row after row. */
    public final void setOptions(Object[] values) {
        // The array is used as given, not copied.
        this.values = values;
    }

    /** Appends a row: one value per column. */
    public final void addRow(Object[] row) {
        // Copies the whole array per row. row needs at least columns values; extra values are
        // ignored, and fewer throw.
        Object[] v = java.util.Arrays.copyOf(values, values.length + columns);
        System.arraycopy(row, 0, v, values.length, columns);
        values = v;
    }

    public final int size() {
        // Integer division drops an incomplete last row.
        return values.length / columns;
    }

    private int column(Column key) {
        // Columns are compared by identity, not equals.
        for (int i = 0; i < columns; i++) if (keys[i] == key) return i;
        throw new IllegalArgumentException("column not in table");
    }

    @SuppressWarnings("unchecked")
    public final <T> T get(int row, Column<T> key) {
        // Unchecked: a cell of another type fails only where the caller uses it.
        return (T) values[row * columns + column(key)];
    }

    public final <T> void put(int row, Column<T> key, T value) {
        values[row * columns + column(key)] = value;
    }

    /** The first row whose value in the column equals value, or -1. */
    public final int indexOf(Object value, Column key) {
        int c = column(key);
        for (int row = 0; row < size(); row++) {
            Object v = values[row * columns + c];
            if (v == null ? value == null : v.equals(value)) return row;
        }
        return -1;
    }

    /** The column as texts; Integer cells are resolved as string resources. */
    public final CharSequence[] getTextArray(Column key) {
        CharSequence[] texts = new CharSequence[size()];
        for (int row = 0; row < texts.length; row++) {
            Object v = get(row, key);
            // Integer cells need a context; tables created with a null context fail on them.
            texts[row] = v instanceof Integer ? context.getText((Integer) v) : (CharSequence) v;
        }
        return texts;
    }

    /** One cell as text; an Integer cell is a string resource, null stays null. */
    public final String getText(int row, Column key) {
        Object v = get(row, key);
        return v == null ? null : v instanceof Integer ? context.getString((Integer) v) : v.toString();
    }

    /** One map per row, with the given columns' texts under the given names (for SimpleAdapter). */
    public final List<HashMap<String, Object>> toMaps(Column[] columns, String[] names) {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        // Every row gets a map first, so rows exist even when no columns are given.
        for (int row = 0; row < size(); row++) rows.add(new HashMap<>());
        for (int c = 0; c < columns.length; c++) {
            CharSequence[] texts = getTextArray(columns[c]);
            for (int row = 0; row < texts.length; row++) rows.get(row).put(names[c], texts[row]);
        }
        return rows;
    }
}
