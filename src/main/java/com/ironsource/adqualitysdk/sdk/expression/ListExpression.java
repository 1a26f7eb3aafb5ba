/*
 * Expression node that holds an ordered array of child expressions. Evaluating it resolves each
 * child in order with the same context and environment and collects the final values into a new
 * ArrayList wrapped in an ExprValue. equals and hashCode compare the child arrays element by
 * element. toString places the joined children between decoded delimiters.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.view.Gravity;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListExpression extends Expression {
    /**
     * Copied at construction, so later changes to the caller's list do not reach this node.
     */
    private Expression[] children;
    private static long decodeKey2 = 1581907989133288736L;
    private static int opIndex2 = 0;
    private static int opState2 = 1;

    public ListExpression(List<Expression> children, EvalScope scope) {
        super(scope);
        // The array has exactly the list's size, so toArray fills it in place.
        this.children = new Expression[children.size()];
        children.toArray(this.children);
    }

    @Override
    public ExprValue evaluate(Context context, Environment environment) {
        // Children are resolved in array order, so side effects of child i happen before those of
        // child i + 1.
        List<Object> values = new ArrayList<>();
        Expression[] items = this.children;
        int count = items.length;

        int i = 0;
        while (i < count) {
            int step = opIndex2 + 21;
            opState2 = step % 128;
            // Each child is fully resolved, which turns chained expressions into plain values. A
            // child whose value is null adds a null element.
            Object value = items[i].resolve(context, environment).getValue();
            values.add(value);
            if (step % 2 == 0) {
                i += 120;
            } else {
                i++;
            }
        }

        // The new ExprValue has all three flags unset.
        ExprValue result = new ExprValue(values);
        int next = opState2 + 9;
        opIndex2 = next % 128;
        if (next % 2 != 0) {
            int trap = 29 / 0;
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder()
                .append(decodeWithKey("", Gravity.getAbsoluteGravity(0, 0)).intern())
                .append(join(this.children));
        float friction = ViewConfiguration.getScrollFriction();
        String result = builder.append(decodeWithKey("", (friction > 0.0F ? 1 : friction == 0.0F ? 0 : -1) - 1)).toString();
        int step = opIndex2 + 113;
        opState2 = step % 128;
        return result;
    }

    // Decodes an embedded string constant by xor with its leading key characters and the key.
    private static String decodeWithKey(String str, int seedInput) {
        char[] chars = str != null ? str.toCharArray() : (char[])(Object)str;
        synchronized(DecoderStateJ.lock) {
            char[] decoded = DecoderStateJ.prepare(decodeKey2, chars, seedInput);

            // The first four decoded chars act as a key and are left out of the result. For
            // example, index 5 is XORed with decoded[1] and with 1 times decodeKey2.
            for(DecoderStateJ.index = 4; DecoderStateJ.index < decoded.length; ++DecoderStateJ.index) {
                DecoderStateJ.temp = DecoderStateJ.index - 4;
                decoded[DecoderStateJ.index] = (char)(int)(decoded[DecoderStateJ.index] ^ decoded[DecoderStateJ.index % 4] ^ DecoderStateJ.temp * decodeKey2);
            }

            return new String(decoded, 4, decoded.length - 4);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            // Children are compared pairwise with their own equals, so two lists are equal only
            // when they have the same length and equal children in the same order.
            if (other != null && ListExpression.class == other.getClass()) {
                return Arrays.equals(this.children, ((ListExpression)other).children);
            }
            return false;
        }

        int base = opIndex2;
        int step = base + 73;
        opState2 = step % 128;
        int next = base + 83;
        opState2 = next % 128;
        return true;
    }

    @Override
    public int hashCode() {
        int step = opState2 + 77;
        opIndex2 = step % 128;
        if (step % 2 == 0) {
            // Arrays.hashCode over the same array that equals compares keeps the two consistent.
            return Arrays.hashCode(this.children);
        }

        Arrays.hashCode(this.children);
        throw null;
    }
}
