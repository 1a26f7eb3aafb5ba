package util;

import android.content.Context;

import options.OptionTable;
import settings.TokenCodec;

public final class StateHelper {
    /** Adds a row of the schema's defaults to an empty state. */
    public static void initState(Context context, OptionTable state, OptionTable schema) {
        Object[] row = new Object[schema.size()];
        // One default per schema row, in schema order, the same order TokenCodec.columns gives.
        for (int i = 0; i < row.length; i++) row[i] = schema.get(i, TokenCodec.DEFAULT);
        state.addRow(row);
    }
}
