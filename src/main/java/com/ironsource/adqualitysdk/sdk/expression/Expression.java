/*
 * Base type for nodes of an expression tree. Each node holds an optional EvalScope that supplies
 * its position and a description. Subclasses implement evaluate. Callers use resolve, which keeps
 * evaluating while a result wraps another Expression, so a node can return a further expression to
 * be evaluated. join renders child arrays for subclass toString output, and describe and join use
 * decodeText, which keeps its working state in static fields of IndexXorState guarded by a lock.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class Expression {
    private static long decodeKey = -195739074307083141L;
    /**
     * May be null. In that case getPosition gives -1 and describe gives "".
     */
    private EvalScope scope;
    private static int opState = 1;
    private static int opIndex = 0;

    public abstract ExprValue evaluate(Context context, Environment environment);

    public Expression(EvalScope scope) {
        this.scope = scope;
    }

    public final int getPosition() {
        int step = opIndex + 93;
        opState = step % 128;
        if (step % 2 != 0) {
            if (this.scope != null) {
                int position = this.scope.getIndex();
                int next = opIndex + 25;
                opState = next % 128;
                if (next % 2 != 0) {
                    return position;
                }
                throw null;
            } else {
                return -1;
            }
        }
        throw null;
    }

    // Evaluates repeatedly while the result itself holds another expression.
    public final ExprValue resolve(Context context, Environment environment) {
        Expression current = this;

        while(true) {
            // The context and environment stay the same through the whole chain. A null result
            // ends the loop, and resolve returns null.
            ExprValue result = current.evaluate(context, environment);
            if (result != null) {
                int step = opIndex + 123;
                opState = step % 128;
                // The loop stops only once a result wraps something other than an Expression.
                if (result.getValue() instanceof Expression) {
                    int next = opState + 39;
                    opIndex = next % 128;
                    current = (Expression)result.getValue();
                    if (next % 2 == 0) {
                        continue;
                    }
                    throw null;
                }
            }

            int last = opState + 11;
            opIndex = last % 128;
            if (last % 2 != 0) {
                throw null;
            }

            return result;
        }
    }

    /**
     * An element gets a separator before it unless it is the first. A String element is also
     * wrapped in decoded delimiters, while other elements go through append(Object), so null
     * appends "null". For {"a", 1} the output is open, a, close, separator, 1. An empty array
     * gives "".
     */
    public static String join(Object[] array) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        int length = array.length;

        for(int i = 0; i < length; ++i) {
            Object obj = array[i];
            if (!first) {
                builder.append(decodeText("", 57203 + TextUtils.indexOf("", "")).intern());
            }

            if (obj instanceof String) {
                int step = opIndex + 77;
                opState = step % 128;
                float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                builder.append(decodeText("", 12113 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1)).intern());
                builder.append(obj);
                builder.append(decodeText("", 12113 + (ViewConfiguration.getScrollBarFadeDuration() >> 16)).intern());
                int next = opState + 111;
                opIndex = next % 128;
            } else {
                builder.append(obj);
            }

            first = false;
        }

        return builder.toString();
    }

    // Decodes an embedded string constant by xor with the index-scaled seed and the key.
    private static String decodeText(String str, int seed) {
        char[] chars = str != null ? str.toCharArray() : (char[])(Object)str;
        // IndexXorState holds step and index in static fields, so the lock keeps concurrent
        // decodes from mixing them.
        synchronized(IndexXorState.lock) {
            IndexXorState.step = seed;
            char[] result = new char[chars.length];

            for(IndexXorState.index = 0; IndexXorState.index < chars.length; ++IndexXorState.index) {
                // Each char is XORed with seed times its index and with the key. At index 0 the
                // seed term is zero, so only the key applies.
                result[IndexXorState.index] = (char)(int)(chars[IndexXorState.index] ^ IndexXorState.step * IndexXorState.index ^ decodeKey);
            }

            return new String(result);
        }
    }

    /**
     * When a scope is present, returns a decoded prefix followed by the scope's string form.
     */
    public final String describe() {
        int step = opState + 115;
        int counter = step % 128;
        opIndex = counter;
        if (step % 2 == 0) {
            if (this.scope != null) {
                return decodeText("", 62273 - View.getDefaultSize(0, 0)).intern() + this.scope;
            } else {
                counter += 105;
                opState = counter % 128;
                return "";
            }
        }
        throw null;
    }
}
