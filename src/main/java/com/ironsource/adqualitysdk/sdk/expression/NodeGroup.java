/*
 * Represents an ordered block of child nodes. evaluate runs the children in order inside one new
 * Context built from the caller's, and stops at the first child value that is literal, resolved or
 * has a value. If no child stops it, the last child's value is returned, or an ExprValue wrapping
 * null for an empty group. equals and hashCode delegate to Arrays.equals and Arrays.hashCode over
 * the children. toString wraps each child's text in decoded fragments, using a 16-round decoder on
 * char pairs that holds TeaDecoderState's lock.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.Arrays;
import java.util.List;

public final class NodeGroup extends Node {
    private static int slot;
    private static int seed = 1;

    /**
     * Four 16-bit keys for decrypt's rounds: keyD and keyA mix into the second char of each pair,
     * keyC and keyB into the first.
     */
    private static char keyA = '\uf247';
    private static char keyB = '\u3704';
    private static char keyC = '\u7781';
    private static char keyD = '\u806f';

    /**
     * Filled by toArray at construction, so later changes to the source list do not reach the
     * group.
     */
    private Node[] children;

    public NodeGroup(List<Node> children) {
        this.children = new Node[children.size()];
        children.toArray(this.children);
    }

    // Decodes an obfuscated string literal, two characters per round
    private static String decrypt(String str, int length) {
        char[] chars = str != null ? str.toCharArray() : null;
        synchronized (TeaDecoderState.lock) {
            // The input length must be even, because each step reads both index and index + 1.
            char[] output = new char[chars.length];
            TeaDecoderState.index = 0;
            char[] pair = new char[2];
            while (TeaDecoderState.index < chars.length) {
                int index = TeaDecoderState.index;
                pair[0] = chars[index];
                pair[1] = chars[index + 1];
                int sum = 58224;
                // Sixteen rounds per pair, with sum lowered by 40503 after each round.
                for (int round = 0; round < 16; round++) {
                    // Each round updates the second char from the first, then the first from the
                    // second, using shifted copies (<< 4, >>> 5), the running sum and two keys per
                    // update.
                    pair[1] -= pair[0] + sum ^ (pair[0] << 4) + keyD ^ (pair[0] >>> 5) + keyA;
                    pair[0] -= pair[1] + sum ^ (pair[1] << 4) + keyC ^ (pair[1] >>> 5) + keyB;
                    sum -= 40503;
                }
                index = TeaDecoderState.index;
                output[index] = pair[0];
                output[index + 1] = pair[1];
                TeaDecoderState.index = index + 2;
            }
            // Only the first length characters are returned, so length must not exceed the input
            // length.
            return new String(output, 0, length);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            int i = seed + 111;
            slot = i % 128;
            if (i % 2 != 0) {
                return false;
            }
            return true;
        }
        if (obj != null) {
            int i2 = slot + 101;
            seed = i2 % 128;
            if (NodeGroup.class == obj.getClass()) {
                NodeGroup group = (NodeGroup) obj;
                Node[] nodes = children;
                Node[] otherNodes = group.children;
                // Two null child arrays are equal; otherwise Arrays.equals compares the children
                // pairwise with their own equals.
                if (nodes == null) {
                    if (otherNodes == null) {
                        int i4 = seed + 115;
                        slot = i4 % 128;
                        return true;
                    }
                    int i4 = seed + 115;
                    slot = i4 % 128;
                    if (i4 % 2 == 0) {
                        return false;
                    }
                    throw null;
                }
                return Arrays.equals(nodes, otherNodes);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder stringbuilder = new StringBuilder();
        // Opens with a decoded fragment, then wraps each child's toString between two more
        // fragments.
        stringbuilder.append(decrypt("\u8541\uac5e", 2 - View.resolveSizeAndState(0, 0, 0)).intern());
        Node[] node = children;
        int i = node.length;
        int j = slot + 69;
        seed = j % 128;
        for (int k = 0; k < i; k++) {
            int s5 = seed + 53;
            slot = s5 % 128;
            Node node1 = node[k];
            stringbuilder.append(decrypt("\u9940\ub392\u9940\ub392", 3 - TextUtils.lastIndexOf("", '0')).intern());
            stringbuilder.append(node1.toString());
            long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
            stringbuilder.append(decrypt("\u6c19\uf2cf",
                    -(packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1)).intern());
        }
        float f = TypedValue.complexToFloat(0);
        // A further decoded fragment and the builder go to a_2.j, whose result is returned as the
        // text.
        return android.support.v4.media.a_2.j(decrypt("\uad87\ud10d",
                1 - (f > 0.0F ? 1 : f == 0.0F ? 0 : -1)), stringbuilder);
    }

    @Override
    public ExprValue evaluate(Context context, Environment env) {
        ExprValue value = new ExprValue(null);
        // Created once per evaluate call and passed to every child, so what one child leaves in it
        // is there for the next.
        Context groupCtx = new Context(context);
        Node[] node = children;
        int i = node.length;
        int k = 0;
        while (true) {
            // Reached after all children ran without stopping; value is then the last child's
            // result, or the initial null-wrapping value when there are none.
            if (k >= i) {
                return value;
            }
            value = node[k].evaluate(groupCtx, env);
            // A value that is neither literal nor resolved and has no value lets evaluation move
            // on to the next child.
            if (!value.isLiteral() && !value.isResolved()) {
                int m = slot + 55;
                seed = m % 128;
                if (m % 2 == 0) {
                    value.isHasValue();
                    throw null;
                }
                if (!value.isHasValue()) {
                    k++;
                    continue;
                }
            }
            int n = seed + 105;
            slot = n % 128;
            if (n % 2 == 0) {
                return value;
            }
            throw null;
        }
    }

    @Override
    public int hashCode() {
        int i = seed;
        int j = i + 3;
        slot = j % 128;
        Node[] node = children;
        // A null child array hashes to 0, matching equals, where two null arrays are equal.
        if (node != null) {
            i += 51;
            slot = i % 128;
            return Arrays.hashCode(node);
        }
        return 0;
    }
}
