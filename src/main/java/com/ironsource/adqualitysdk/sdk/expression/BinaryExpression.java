/*
 * Holds the left and right operand expressions for binary nodes and exposes them through final
 * getters, which ArithmeticExpression and ComparisonExpression call from evaluate. Equality and
 * hashing use the exact runtime class and both operands; null operands match each other and hash
 * as 0. toString joins the left operand, a decoded string, the subclass symbol, a second decoded
 * string and the right operand. Several methods also rewrite the static counters as a side effect,
 * and those counters are shared by every instance.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

public abstract class BinaryExpression extends Expression {
    /**
     * sequence and flagIndex are static and are rewritten modulo 128 by the getters and object
     * methods, so their values depend on the call history of all instances.
     */
    private static int sequence = 1;
    private static short[] shortTable;
    private static int flagIndex;
    /**
     * offsetKey, charOffset and lengthBase are added to the offset, first character and length
     * passed to decodeSymbol before any table lookup.
     */
    private static int offsetKey = -32658875;
    private static int charOffset = 337866806;
    private static int lengthBase = 18;
    /**
     * byteTable starts non-null, and decodeSymbol reads shortTable only when byteTable is null.
     */
    private static byte[] byteTable = {0};
    private Expression left;
    private Expression right;

    public BinaryExpression(Expression left, Expression right, EvalScope scope) {
        super(scope);
        this.left = left;
        this.right = right;
    }

    // Decodes an obfuscated string from the byte table, or from the short table when there is no byte table
    private static String decodeSymbol(short delta, int offset, int firstChar, byte key, int length) {
        String result;
        // Every step of the decode reads and writes the shared DeltaDecoderState fields, so the
        // whole loop runs under its lock to keep concurrent calls from interleaving.
        synchronized (DeltaDecoderState.lock) {
            StringBuilder builder = new StringBuilder();
            int base = lengthBase;
            int symbolLength = length + base;
            // A computed length of -1 means the real length is stored in the table at offsetKey +
            // offset, biased by lengthBase.
            boolean symbolHasExtendedLength = symbolLength == -1;
            if (symbolHasExtendedLength) {
                byte[] table = byteTable;
                if (table != null) {
                    symbolLength = (byte) (table[offsetKey + offset] + base);
                } else {
                    symbolLength = (short) (shortTable[offsetKey + offset] + base);
                }
            }
            // A computed length of zero or less skips the loop and yields an empty string.
            if (symbolLength > 0) {
                // The table is read backwards from the end of the symbol's slice; the extra 1
                // moves the slice past the stored length entry when one was read.
                DeltaDecoderState.index = offset + symbolLength - 2 + offsetKey + (symbolHasExtendedLength ? 1 : 0);
                DeltaDecoderState.key = key;
                // The first character comes straight from firstChar + charOffset, so only the
                // remaining length - 1 characters come from the table.
                builder.append(DeltaDecoderState.current = (char) (firstChar + charOffset));
                DeltaDecoderState.previous = DeltaDecoderState.current;
                DeltaDecoderState.counter = 1;
                while (DeltaDecoderState.counter < symbolLength) {
                    byte[] table = byteTable;
                    if (table != null) {
                        byte value = table[DeltaDecoderState.index--];
                        // Each later character is the previous one plus (table value + delta) XOR
                        // key, truncated to a char; for example, previous 'a' (97) with a masked
                        // step of 1 gives 'b'.
                        DeltaDecoderState.current = (char) (DeltaDecoderState.previous + ((byte) (value + delta) ^ DeltaDecoderState.key));
                    } else {
                        short value = shortTable[DeltaDecoderState.index--];
                        DeltaDecoderState.current = (char) (DeltaDecoderState.previous + ((short) (value + delta) ^ DeltaDecoderState.key));
                    }
                    builder.append(DeltaDecoderState.current);
                    DeltaDecoderState.previous = DeltaDecoderState.current;
                    DeltaDecoderState.counter++;
                }
            }
            result = builder.toString();
        }
        return result;
    }

    public abstract String symbol();

    public final Expression getLeft() {
        int local = sequence + 63;
        int flag = flagIndex = local % 128;
        Expression localExpression = this.left;
        int next = flag + 65;
        sequence = next % 128;
        return localExpression;
    }

    public final Expression getRight() {
        int current = sequence;
        int local = current + 65;
        flagIndex = local % 128;
        Expression localExpression = this.right;
        if (local % 2 != 0) {
            throw new ArithmeticException("/ by zero");
        }
        current += 45;
        flagIndex = current % 128;
        return localExpression;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality requires the exact same runtime class, so two different operator subclasses
        // with identical operands are never equal.
        if (obj != null && getClass() == obj.getClass()) {
            BinaryExpression that = (BinaryExpression) obj;
            // A null left operand matches only a null left operand; a non-null one defers to its
            // own equals before the right operands are checked.
            if (this.left != null ? this.left.equals(that.left) : that.left == null) {
                if (this.right != null) {
                    return this.right.equals(that.right);
                }
                if (that.right == null) {
                    int local = sequence + 87;
                    flagIndex = local % 128;
                    return true;
                }
                int local = sequence + 41;
                flagIndex = local % 128;
                if (local % 2 == 0) {
                    return false;
                }
                throw new NullPointerException();
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int leftHash;
        if (this.left != null) {
            int local = sequence + 99;
            flagIndex = local % 128;
            leftHash = this.left.hashCode();
            int next = flagIndex + 63;
            sequence = next % 128;
        } else {
            leftHash = 0;
        }
        // The hash is 31 * leftHash + rightHash with null counted as 0, which keeps it consistent
        // with equals; for example, left hash 2 and right hash 5 give 67.
        int result = leftHash * 31;
        int hashCode = 0;
        if (this.right != null) {
            int local = sequence + 113;
            flagIndex = local % 128;
            hashCode = this.right.hashCode();
        }
        return result + hashCode;
    }

    @Override
    public String toString() {
        // StringBuilder.append prints a null operand as "null", so toString works with missing
        // operands. Both decoded strings are interned before they are appended.
        String text = new StringBuilder().append(this.left).append(decodeSymbol((short) TextUtils.getCapsMode("", 0, 0), 32658875 - ExpandableListView.getPackedPositionGroup(0L), -337866775 - ImageFormat.getBitsPerPixel(0), (byte) (-61 - TextUtils.indexOf("", '0')), Color.rgb(0, 0, 0) + 16777199).intern()).append(symbol()).append(decodeSymbol((short) (ViewConfiguration.getMaximumDrawingCacheSize() >> 24), (ViewConfiguration.getWindowTouchSlop() >> 8) + 32658875, MotionEvent.axisFromString("") - 337866773, (byte) (-60 - (ViewConfiguration.getMinimumFlingVelocity() >> 16)), (ViewConfiguration.getPressedStateDuration() >> 16) - 17).intern()).append(this.right).toString();
        int local = flagIndex + 53;
        sequence = local % 128;
        if (local % 2 == 0) {
            throw new ArithmeticException("/ by zero");
        }
        return text;
    }
}
