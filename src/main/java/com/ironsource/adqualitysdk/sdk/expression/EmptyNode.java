/*
 * Supplies a shared empty expression, built with EvalScope.create("", -1), whose evaluate always
 * returns an ExprValue wrapping null. The static initializer fills the decoding tables first and
 * then creates the single instance that getInstance returns. toString gets its text from a delta
 * decoder that works on static DeltaDecoderState fields while holding its lock.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewConfiguration;

public final class EmptyNode extends Expression {
    private static int cursor;
    /**
     * Fallback table: decryptString reads shorts only when bytes is null.
     */
    private static short[] shorts;
    private static int base;
    private static byte[] bytes;
    private static int width;
    private static int origin;
    private static EmptyNode instance;
    private static int tick;

    static {
        tick = 1;
        // Must run before the instance exists, because toString depends on origin, width, base and
        // bytes.
        initTables();
        instance = new EmptyNode();
        int i = cursor + 73;
        tick = i % 128;
    }

    // Decodes an obfuscated string literal from the delta table
    private static String decryptString(short word0, int i, int k, byte byte0, int l) {
        // Delta coding: the first char is k + base, and each later char is the previous char plus
        // a table entry that is offset by word0 and XORed with byte0.
        synchronized (DeltaDecoderState.lock) {
            StringBuilder stringbuilder = new StringBuilder();
            int w = EmptyNode.width;
            // l is offset by width; when the sum is exactly -1, the length is read from the table
            // at origin + i instead, and the read position starts one entry further along.
            l += w;
            boolean flag = l == -1;
            if (flag) {
                byte[] abyte0 = EmptyNode.bytes;
                if (abyte0 != null) {
                    l = (byte) (abyte0[EmptyNode.origin + i] + w);
                } else {
                    l = (short) (EmptyNode.shorts[EmptyNode.origin + i] + w);
                }
            }
            // A length of zero or less gives an empty string.
            if (l > 0) {
                DeltaDecoderState.pos = i + l - 2 + EmptyNode.origin + (flag ? 1 : 0);
                DeltaDecoderState.mask = byte0;
                DeltaDecoderState.cur = (char) (k + EmptyNode.base);
                stringbuilder.append(DeltaDecoderState.cur);
                DeltaDecoderState.prev = DeltaDecoderState.cur;
                DeltaDecoderState.step = 1;
                // Entries are consumed backwards from pos, one for each char after the first.
                while (DeltaDecoderState.step < l) {
                    byte[] abyte1 = EmptyNode.bytes;
                    if (abyte1 != null) {
                        byte byte1 = abyte1[DeltaDecoderState.pos--];
                        DeltaDecoderState.cur = (char) (DeltaDecoderState.prev
                                + ((byte) (byte1 + word0) ^ DeltaDecoderState.mask));
                    } else {
                        short word1 = EmptyNode.shorts[DeltaDecoderState.pos--];
                        DeltaDecoderState.cur = (char) (DeltaDecoderState.prev
                                + ((short) (word1 + word0) ^ DeltaDecoderState.mask));
                    }
                    stringbuilder.append(DeltaDecoderState.cur);
                    DeltaDecoderState.prev = DeltaDecoderState.cur;
                    DeltaDecoderState.step++;
                }
            }
            return stringbuilder.toString();
        }
    }

    public EmptyNode() {
        super(EvalScope.create("", -1));
    }

    public static synchronized EmptyNode getInstance() {
        int i = cursor;
        int j = i + 71;
        tick = j % 128;
        EmptyNode emptynode;
        if (j % 2 == 0) {
            emptynode = instance;
            int unused = 93 / 0;
        } else {
            emptynode = instance;
        }
        i += 59;
        tick = i % 128;
        if (i % 2 != 0) {
            return emptynode;
        }
        throw null;
    }

    public static void initTables() {
        // bytes is filled and shorts stays null, so decryptString reads from bytes; origin is
        // added to every table index.
        origin = 367404336;
        width = 19;
        base = 1821139410;
        bytes = new byte[]{-15, -10, 1, -15};
    }

    @Override
    public String toString() {
        int i = tick + 5;
        cursor = i % 128;
        String text = decryptString((short) TextUtils.getOffsetAfter("", 0),
                -367404336 - (android.os.Process.myTid() >> 22),
                Color.argb(0, 0, 0, 0) - 1821139300,
                (byte) (-10 - TextUtils.getCapsMode("", 0, 0)),
                -20 - (ViewConfiguration.getEdgeSlop() >> 16)).intern();
        int j = tick + 99;
        cursor = j % 128;
        return text;
    }

    @Override
    public ExprValue evaluate(Context context, Environment environment) {
        // A fresh ExprValue is returned on each call, regardless of context or environment.
        ExprValue exprvalue = new ExprValue(null);
        int i = tick + 33;
        cursor = i % 128;
        return exprvalue;
    }
}
