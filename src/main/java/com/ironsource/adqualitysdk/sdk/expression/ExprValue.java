/*
 * Wraps one evaluation result object together with three flags (literal, resolved, hasValue) that
 * callers set through setters returning this, so calls can be chained. asBoolean and asNumber
 * convert the wrapped object by its runtime type. toString puts text around String values and
 * prints any other value directly. Every accessor also rewrites the static opState and opIndex
 * counters, which are shared by all instances. decodeString reads the static key fields while
 * holding a lock on ByteDecoderState.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.text.TextUtils;
import android.view.View;

import java.io.UnsupportedEncodingException;

public final class ExprValue {
    /**
     * The wrapped result. It may be null, a boxed number, a String, a List built by
     * ListExpression, or another Expression that Expression.resolve goes on to evaluate.
     */
    private Object value;
    private boolean literal;
    private boolean resolved;
    private boolean hasValue;
    /**
     * opState and opIndex are counters kept modulo 128 and shared by every instance. Each accessor
     * reassigns them, and no lock guards them.
     */
    private static int opState = 1;
    private static int opIndex = 0;
    /**
     * These four fields configure decodeString. While useBytes is true, only its byte-array path
     * runs.
     */
    private static int decodeShift = 70;
    private static char[] keyTable = new char[]{'h'};
    private static boolean useBytes = true;
    private static boolean useChars = true;

    public ExprValue(Object value) {
        this.value = value;
    }

    /**
     * Sets resolved and returns the same instance, so it can be chained after the constructor.
     */
    public ExprValue markResolved() {
        int step = opIndex + 45;
        int counter = opState = step % 128;
        this.resolved = true;
        int next = counter + 29;
        opIndex = next % 128;
        if (next % 2 != 0) {
            int trap = 94 / 0;
            return this;
        }
        return this;
    }

    public boolean isResolved() {
        int base = opState;
        int step = base + 117;
        opIndex = step % 128;
        boolean result = this.resolved;
        int next = base + 45;
        opIndex = next % 128;
        if (next % 2 != 0) {
            int trap = 77 / 0;
        }

        return result;
    }

    /**
     * Sets hasValue and returns this. The flag is never cleared once set.
     */
    public ExprValue markHasValue() {
        int step = opState + 105;
        int counter = step % 128;
        opIndex = counter;
        this.hasValue = true;
        counter = counter + 81;
        opState = counter % 128;
        return this;
    }

    public boolean isHasValue() {
        int step = opIndex + 67;
        int counter = step % 128;
        opState = counter;
        if (step % 2 != 0) {
            boolean result = this.hasValue;
            counter = counter + 53;
            opIndex = counter % 128;
            return result;
        }
        throw null;
    }

    public Object getValue() {
        int step = opIndex + 109;
        int counter = opState = step % 128;
        Object result = this.value;
        int next = counter + 43;
        opIndex = next % 128;
        return result;
    }

    public boolean isLiteral() {
        int step = opState + 107;
        opIndex = step % 128;
        if (step % 2 == 0) {
            return this.literal;
        }
        throw null;
    }

    public ExprValue setLiteral(boolean literal) {
        int step = opIndex + 45;
        int counter = step % 128;
        opState = counter;
        this.literal = literal;
        if (step % 2 != 0) {
            counter += 93;
            opIndex = counter % 128;
            return this;
        }
        throw null;
    }

    /**
     * Truthiness by type: null, Boolean false, numeric zero and "" give false. Examples: Integer 0
     * gives false, Long 5 gives true, "" gives false.
     */
    public boolean asBoolean() {
        int step = opState + 103;
        int counter = step % 128;
        opIndex = counter;
        Object current = this.value;
        if (current == null) {
            return false;
        }
        if (current instanceof Boolean) {
            return (Boolean)current;
        }
        if (current instanceof Integer) {
            return (Integer)current != 0;
        }
        if (current instanceof Long) {
            return (Long)current != 0L;
        }
        if (current instanceof Double) {
            return (Double)current != 0.0D;
        }
        // Any other non-null object counts as true, so an empty List is true.
        if (!(current instanceof String)) {
            return true;
        }

        counter += 7;
        opState = counter % 128;
        // The value is known to be non-null here, so only a zero-length string yields false.
        return !TextUtils.isEmpty((String)current);
    }

    /**
     * Returns the same boxed Integer, Long or Double without widening. Any other type, including
     * Float or a numeric String such as "3", gives null.
     */
    public Number asNumber() {
        if (this.value instanceof Integer) {
            return (Integer)this.value;
        } else if (this.value instanceof Long) {
            int step = opIndex + 9;
            int counter = opState = step % 128;
            Long result = (Long)this.value;
            int next = counter + 107;
            opIndex = next % 128;
            return result;
        } else {
            return this.value instanceof Double ? (Double)this.value : null;
        }
    }

    @Override
    public String toString() {
        int step = opIndex + 117;
        opState = step % 128;
        // A String value gets decoded text on both sides. Other values go through "" + value, so a
        // null value prints as "null".
        if (this.value instanceof String) {
            String result = decodeString(126 - TextUtils.lastIndexOf("", '0', 0), (String)null, (int[])null, "").intern() + this.value + decodeString(127 - View.resolveSizeAndState(0, 0, 0), (String)null, (int[])null, "");
            int next = opIndex + 71;
            opState = next % 128;
            if (next % 2 != 0) {
                return result;
            }
            throw null;
        }
        return "" + this.value;
    }

    // Decodes an embedded string constant from bytes, chars or ints, read in reverse, through the key table.
    private static String decodeString(int shift, String str, int[] digits, String fallback) {
        try {
            // ISO-8859-1 maps each char to one byte and every Java runtime supports it, so the
            // catch only wraps the checked exception.
            byte[] byteData = fallback != null ? fallback.getBytes("ISO-8859-1") : (byte[])(Object)fallback;
            char[] charData = str != null ? str.toCharArray() : (char[])(Object)str;
            // ByteDecoderState keeps its loop index and length in static fields. The lock stops
            // concurrent calls from overwriting each other's counters partway through a loop.
            synchronized(ByteDecoderState.lock) {
                char[] localKeyTable = keyTable;
                int localDecodeShift = decodeShift;
                char[] resultChars;
                if (useBytes) {
                    resultChars = new char[ByteDecoderState.length = byteData.length];

                    for(ByteDecoderState.index = 0; ByteDecoderState.index < ByteDecoderState.length; ++ByteDecoderState.index) {
                        // Output is reversed: for length 3, output index 0 reads input element 2.
                        // The byte path adds shift to the table index; the char and int paths
                        // below subtract it.
                        resultChars[ByteDecoderState.index] = (char)(localKeyTable[byteData[ByteDecoderState.length - 1 - ByteDecoderState.index] + shift] - localDecodeShift);
                    }

                    return new String(resultChars);
                } else if (useChars) {
                    resultChars = new char[ByteDecoderState.length = charData.length];

                    for(ByteDecoderState.index = 0; ByteDecoderState.index < ByteDecoderState.length; ++ByteDecoderState.index) {
                        resultChars[ByteDecoderState.index] = (char)(localKeyTable[charData[ByteDecoderState.length - 1 - ByteDecoderState.index] - shift] - localDecodeShift);
                    }

                    return new String(resultChars);
                } else {
                    resultChars = new char[ByteDecoderState.length = digits.length];

                    for(ByteDecoderState.index = 0; ByteDecoderState.index < ByteDecoderState.length; ++ByteDecoderState.index) {
                        resultChars[ByteDecoderState.index] = (char)(localKeyTable[digits[ByteDecoderState.length - 1 - ByteDecoderState.index] - shift] - localDecodeShift);
                    }

                    return new String(resultChars);
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
