/*
 * Limits comparisons to numeric operands. Both fallback hooks from ComparisonExpression are final
 * and always throw a RuntimeException whose message contains the two operands, so subclasses
 * supply only resultFromCompare. The message text around the operands comes from decodeText.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class StringComparisonExpression extends ComparisonExpression {
    public StringComparisonExpression(Expression left, Expression right, EvalScope scope) {
        super(left, right, scope);
    }

    @Override
    public final boolean compareStrings(String stringLeft, String stringRight) {
        StringBuilder builder = new StringBuilder().append(decodeText("", TextUtils.getTrimmedLength("") + 15).intern()).append(stringLeft);
        String message = builder.append(decodeText("", (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 5)).append(stringRight).toString();
        // Because this throws, two non-numeric strings never produce a boolean. The exception
        // escapes evaluate because it is raised inside the catch block.
        throw new RuntimeException(message);
    }

    @Override
    public final boolean compareOthers(Object leftX, Object rightX) {
        throw new RuntimeException(new StringBuilder().append(decodeText("", View.MeasureSpec.getSize(0) + 15).intern()).append(leftX).append(decodeText("", 5 - (ViewConfiguration.getJumpTapTimeout() >> 16)).intern()).append(rightX).toString());
    }

    private static char keyA = '\uc481';
    private static char keyB = '\u5b58';
    private static char keyC = '\ud7d8';
    private static char keyD = '\u1dc3';

    // Decodes an obfuscated string two chars at a time with 16 block-cipher rounds
    private static String decodeText(String data, int byteCount) {
        char[] input = data != null ? data.toCharArray() : null;
        // The output index lives in the shared BlockDecoderState fields, so decoding holds that
        // lock for its whole run.
        synchronized (BlockDecoderState.lock) {
            char[] output = new char[input.length];
            BlockDecoderState.index = 0;
            char[] integerTemp = new char[2];
            while (true) {
                int index = BlockDecoderState.index;
                if (index >= input.length) {
                    // Only the first byteCount decoded chars are returned; any chars beyond that
                    // count are dropped.
                    return new String(output, 0, byteCount);
                }
                integerTemp[0] = input[index];
                index++;
                // Input is read two chars at a time, so the second read needs an even input
                // length.
                integerTemp[1] = input[index];
                int delta = 58224;
                for (int round = 0; round < 16; round++) {
                    // Each of the 16 rounds subtracts a shift-and-XOR mix of the other half and
                    // two of the keys, and delta drops by 40503 per round. All char arithmetic
                    // wraps at 16 bits.
                    integerTemp[1] -= integerTemp[0] + delta ^ (integerTemp[0] << 4) + keyA ^ (integerTemp[0] >>> 5) + keyB;
                    integerTemp[0] -= integerTemp[1] + delta ^ (integerTemp[1] << 4) + keyC ^ (integerTemp[1] >>> 5) + keyD;
                    delta -= 40503;
                }
                int start = BlockDecoderState.index;
                output[start] = integerTemp[0];
                output[start + 1] = integerTemp[1];
                BlockDecoderState.index = start + 2;
            }
        }
    }
}
