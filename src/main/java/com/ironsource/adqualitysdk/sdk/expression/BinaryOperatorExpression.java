/*
 * Holds a left and right operand for binary nodes that extend Expression directly rather than
 * BinaryExpression, and provides its own final getters. equals and hashCode match on the exact
 * runtime class and both operands; null operands equal each other and hash as 0. toString joins
 * the operands' own toString output with decoded strings placed between and after them. Static
 * counters, shared by all instances, are rewritten as a side effect of these methods.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.text.TextUtils;
import android.widget.ExpandableListView;

public abstract class BinaryOperatorExpression extends Expression {
    /**
     * seedLong seeds XorDecoderState.transform and also supplies the per-position XOR mask in
     * decodeLiteral.
     */
    private static long seedLong = 200065054785226439L;
    private static int sequence = 0;
    private static int flagIndex = 1;
    private Expression left;
    private Expression right;

    public BinaryOperatorExpression(Expression left, Expression right, EvalScope scope) {
        super(scope);
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean equals(Object o) {
        int local = flagIndex + 39;
        sequence = local % 128;
        if (this == o) return true;

        if (o != null && getClass() == o.getClass()) {
            BinaryOperatorExpression that = (BinaryOperatorExpression) o;
            // The left operands must both be null, or equal by the left operand's equals, before
            // the right operands are compared.
            if (this.left != null ? !this.left.equals(that.left) : that.left != null) return false;
            if (this.right != null) {
                return this.right.equals(that.right);
            }
            if (that.right != null) return false;
            int next = flagIndex + 61;
            sequence = next % 128;
            return true;
        }
        int next = flagIndex + 59;
        sequence = next % 128;
        if (next % 2 != 0) {
            throw new ArithmeticException("/ by zero");
        }
        return false;
    }

    @Override
    public int hashCode() {
        int local = sequence + 7;
        flagIndex = local % 128;
        if (local % 2 == 0) {
            throw new NullPointerException();
        }
        int result;
        result = this.left != null ? this.left.hashCode() : 0;
        // The result is 31 * leftHash + rightHash, so swapping operands usually changes the hash:
        // left 1 and right 2 give 33, while left 2 and right 1 give 63.
        result = 31 * result;
        if (this.right == null) {
            int next = flagIndex + 49;
            sequence = next % 128;
        } else {
            result += this.right.hashCode();
        }
        int next = flagIndex + 27;
        sequence = next % 128;
        return result;
    }

    @Override
    public String toString() {
        // Both operands must be non-null here, because their toString is called directly.
        StringBuilder builder = new StringBuilder().append(getLeft().toString()).append(decodeLiteral("", TextUtils.indexOf("", "") + 1).intern()).append(getRight().toString());
        long result = ExpandableListView.getPackedPositionForChild(0, 0);
        String str = builder.append(decodeLiteral("", -(result < 0L ? -1 : result == 0L ? 0 : 1))).toString();
        int local = sequence + 75;
        flagIndex = local % 128;
        if (local % 2 != 0) {
            return str;
        }
        throw new NullPointerException();
    }

    public final Expression getRight() {
        int local = sequence + 97;
        flagIndex = local % 128;
        if (local % 2 != 0) {
            return this.right;
        }
        throw new NullPointerException();
    }

    // Decodes an obfuscated string literal by XOR with a key derived from seedLong
    private static String decodeLiteral(String data, int offset) {
        char[] input = data != null ? data.toCharArray() : null;
        // Decoder state is static in XorDecoderState, so the transform and the XOR pass both run
        // under its lock.
        synchronized (XorDecoderState.lock) {
            char[] decoded = XorDecoderState.transform(seedLong, input, offset);
            // The first four decoded chars act as the key and are left out of the result, which
            // starts at index 4.
            XorDecoderState.index = 4;
            while (true) {
                int index = XorDecoderState.index;
                if (index >= decoded.length) {
                    return new String(decoded, 4, decoded.length - 4);
                }
                XorDecoderState.position = index - 4;
                int current = XorDecoderState.index;
                // Each char from index 4 onward is XORed with key char index % 4 and with position
                // * seedLong truncated to 16 bits; at position 0 only the key char applies.
                decoded[current] = (char) (decoded[current] ^ decoded[current % 4] ^ XorDecoderState.position * seedLong);
                XorDecoderState.index++;
            }
        }
    }

    public final Expression getLeft() {
        int local = sequence + 13;
        int flag = flagIndex = local % 128;
        Expression expr = this.left;
        int next = flag + 41;
        sequence = next % 128;
        if (next % 2 == 0) {
            return expr;
        }
        throw new ArithmeticException("/ by zero");
    }
}
