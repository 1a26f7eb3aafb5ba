/*
 * Reads two boolean flags and a string label from a JSONObject once, at construction, under
 * decoded key names, and exposes them through getters with no setters. The label is passed through
 * Strings.decode before it is stored. Missing keys follow org.json defaults: optBoolean returns
 * false and optString returns "". decodeString decodes pairs of characters by their row and column
 * in a square grid of size modulus, holding a lock on CharDecoder.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import org.json.JSONObject;

public final class ParsedOptions {
    private static int opState = 0;
    private static int opIndex = 1;
    /**
     * The three instance fields are assigned only in the constructor.
     */
    private boolean secureFlag;
    private boolean debugFlag;
    private String label;
    private static char[] decodeTable = new char[]{};
    private static char modulus = 4;

    public ParsedOptions(JSONObject options) {
        long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
        String secureName = decodeString(9 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1), (byte) (106 + View.MeasureSpec.makeMeasureSpec(0, 0)), "").intern();
        // optBoolean gives false when the key is missing or holds a value that cannot be read as a
        // boolean. The string "true" also counts, regardless of case.
        this.secureFlag = options.optBoolean(secureName);
        long keyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        String debugName = decodeString(10 - (keyTimeout < 0L ? -1 : keyTimeout == 0L ? 0 : 1), (byte) (33 + View.MeasureSpec.makeMeasureSpec(0, 0)), "").intern();
        this.debugFlag = options.optBoolean(debugName);
        String labelName = decodeString(6 + (ViewConfiguration.getScrollBarSize() >> 8), (byte) (58 - ExpandableListView.getPackedPositionChild(0L)), "").intern();
        // A missing key yields "", so Strings.decode receives an empty string rather than null.
        this.label = Strings.decode(options.optString(labelName));
    }

    public boolean getSecureFlag() {
        int step = opState + 85;
        int counter = opIndex = step % 128;
        boolean flag = this.secureFlag;
        int next = counter + 113;
        opState = next % 128;
        if (next % 2 == 0) {
            return flag;
        }
        int trap = 64 / 0;
        return flag;
    }

    public boolean getDebugFlag() {
        int step = opIndex + 69;
        int counter = step % 128;
        opState = counter;
        if (step % 2 == 0) {
            boolean flag = this.debugFlag;
            counter += 45;
            opIndex = counter % 128;
            return flag;
        }
        throw null;
    }

    public String getLabel() {
        int base = opState;
        int step = base + 61;
        opIndex = step % 128;
        String result;
        if (step % 2 == 0) {
            result = this.label;
            int trap = 35 / 0;
        } else {
            result = this.label;
        }

        base += 31;
        opIndex = base % 128;
        return result;
    }

    // Decodes an embedded string constant by pairs of characters through the lookup table.
    private static String decodeString(int length, byte offset, String encoded) {
        char[] source = encoded != null ? encoded.toCharArray() : (char[])(Object)encoded;
        // CharDecoder keeps its index, chars, rows and columns in static fields, so the lock keeps
        // concurrent decodes apart.
        synchronized(CharDecoder.lock) {
            char[] table = decodeTable;
            char size = modulus;
            char[] result = new char[length];
            int first;
            // For an odd length, the last char is decoded alone by subtracting offset, and the
            // pair loop then covers the even prefix. For length 5, result[4] comes from source[4],
            // and the pairs are (0,1) and (2,3).
            if (length % 2 != 0) {
                length--;
                result[length] = (char)(source[length] - offset);
            }

            // A length of 0 or 1 skips the pair loop entirely.
            if (length > 1) {
                for(CharDecoder.index = 0; CharDecoder.index < length; CharDecoder.index += 2) {
                    CharDecoder.char1 = source[CharDecoder.index];
                    CharDecoder.char2 = source[CharDecoder.index + 1];
                    // A pair of identical chars is decoded only by subtracting offset.
                    if (CharDecoder.char1 == CharDecoder.char2) {
                        result[CharDecoder.index] = (char)(CharDecoder.char1 - offset);
                        result[CharDecoder.index + 1] = (char)(CharDecoder.char2 - offset);
                    } else {
                        // Each char is placed in a grid with size columns. With size 4, char 9
                        // sits at row 2, column 1.
                        CharDecoder.row1 = CharDecoder.char1 / size;
                        CharDecoder.col1 = CharDecoder.char1 % size;
                        CharDecoder.row2 = CharDecoder.char2 / size;
                        CharDecoder.col2 = CharDecoder.char2 % size;
                        // When both chars share a column, each moves up one row, and row 0 wraps
                        // to row size - 1.
                        if (CharDecoder.col1 == CharDecoder.col2) {
                            CharDecoder.row1 = (CharDecoder.row1 + size - 1) % size;
                            CharDecoder.row2 = (CharDecoder.row2 + size - 1) % size;
                            first = CharDecoder.row1 * size + CharDecoder.col1;
                            int second = CharDecoder.row2 * size + CharDecoder.col2;
                            result[CharDecoder.index] = table[first];
                            result[CharDecoder.index + 1] = table[second];
                        } else if (CharDecoder.row1 == CharDecoder.row2) {
                            CharDecoder.col1 = (CharDecoder.col1 + size - 1) % size;
                            CharDecoder.col2 = (CharDecoder.col2 + size - 1) % size;
                            first = CharDecoder.row1 * size + CharDecoder.col1;
                            int second = CharDecoder.row2 * size + CharDecoder.col2;
                            result[CharDecoder.index] = table[first];
                            result[CharDecoder.index + 1] = table[second];
                        } else {
                            // Otherwise the two chars swap columns and keep their own rows, taking
                            // the opposite corners of their rectangle.
                            first = CharDecoder.row1 * size + CharDecoder.col2;
                            int second = CharDecoder.row2 * size + CharDecoder.col1;
                            result[CharDecoder.index] = table[first];
                            result[CharDecoder.index + 1] = table[second];
                        }
                    }
                }
            }

            return new String(result);
        }
    }
}
