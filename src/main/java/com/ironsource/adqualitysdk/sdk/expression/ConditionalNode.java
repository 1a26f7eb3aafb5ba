/*
 * Represents an if/else node in an expression tree. evaluate resolves the condition against the
 * given Context and Environment and turns it into a boolean with asBoolean. It then evaluates
 * ifTrue when the condition is true, otherwise ifFalse, or returns a false value when there is no
 * else branch. equals and hashCode compare and combine the three fields null-safely, so nodes with
 * equal condition and branches count as equal. toString rebuilds text from decoded fragments
 * placed around the condition and branches; decoding goes through static BlockCipher state guarded
 * by its lock.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

public final class ConditionalNode extends Node {
    private static int cursor = 1;
    private static int tick;
    /**
     * Eighteen keys: the round loop in decryptString uses entries 0 to 15, and entries 16 and 17
     * are XORed in after the rounds; each call works on a clone, so this array is not the one
     * handed to expandKey.
     */
    private static int[] keyTable = {243465180, -898286828, -762620994, 1927691273, -906933444, 251613378,
            72855796, -763213397, -540619583, -1686115103, 649288474, 1403601753, -462028294, 2014427238,
            -102367414, -1218536989, -1686486153, 606536495};
    /**
     * Resolved and converted with asBoolean in evaluate, which dereferences it without a null
     * check, so evaluation needs it non-null even though equals and hashCode accept null.
     */
    private Expression condition;
    private Node ifTrue;
    /**
     * Optional else branch: when it is null, a false condition makes evaluate return a false value
     * and toString leaves out the else part entirely.
     */
    private Node ifFalse;

    public ConditionalNode(Expression condition, Node ifTrue, Node ifFalse) {
        super();
        this.condition = condition;
        this.ifTrue = ifTrue;
        this.ifFalse = ifFalse;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null field matches only another null field; otherwise each field's own equals decides,
        // in the order condition, ifTrue, ifFalse.
        if (obj != null && ConditionalNode.class == obj.getClass()) {
            ConditionalNode other = (ConditionalNode) obj;
            Expression expression = this.condition;
            if (expression != null) {
                int n = tick + 25;
                cursor = n % 128;
                if (!expression.equals(other.condition)) {
                    return false;
                }
            } else if (other.condition != null) {
                return false;
            }
            Node node = this.ifTrue;
            if (node != null ? !node.equals(other.ifTrue) : other.ifTrue != null) {
                return false;
            }
            Node elseNode = this.ifFalse;
            Node otherElse = other.ifFalse;
            // Once condition and ifTrue match, the else branches alone decide the result.
            if (elseNode != null) {
                return elseNode.equals(otherElse);
            }
            if (otherElse == null) {
                int n1 = tick + 49;
                cursor = n1 % 128;
                return true;
            }
            int n2 = cursor + 99;
            tick = n2 % 128;
        }
        return false;
    }

    @Override
    public int hashCode() {
        Expression expression = this.condition;
        int n4 = 0;
        int n;
        if (expression != null) {
            int n2 = cursor + 5;
            tick = n2 % 128;
            if (n2 % 2 != 0) {
                expression.hashCode();
                throw null;
            }
            n = expression.hashCode();
        } else {
            n = 0;
        }
        // Builds (h(condition) * 31 + h(ifTrue)) * 31 + h(ifFalse), with null counting as 0; for
        // example, hashes 2, 3 and a null else give (2 * 31 + 3) * 31 + 0 = 2015, consistent with
        // equals.
        int n1 = n * 31;
        Node node = this.ifTrue;
        int trueHash;
        if (node != null) {
            int n2 = cursor + 77;
            tick = n2 % 128;
            trueHash = node.hashCode();
        } else {
            int n2 = cursor + 117;
            tick = n2 % 128;
            trueHash = 0;
        }
        int n3 = (n1 + trueHash) * 31;
        Node elseNode = this.ifFalse;
        if (elseNode != null) {
            int n5 = cursor + 37;
            tick = n5 % 128;
            n4 = elseNode.hashCode();
        }
        return n3 + n4;
    }

    @Override
    public String toString() {
        StringBuilder stringbuilder = new StringBuilder();
        // Appends a decoded prefix, then the condition's text, then a decoded separator.
        stringbuilder.append(decryptString(new int[]{1560431072, 505738807}, KeyEvent.getDeadChar(0, 0) + 4).intern());
        stringbuilder.append(this.condition);
        stringbuilder.append(decryptString(new int[]{-120103587, 1093203815}, -TextUtils.lastIndexOf("", '0', 0, 0)).intern());
        // A NodeGroup branch gets the fragment from one key pair and any other node gets the
        // fragment from the other; the same two pairs are reused for the else branch.
        if (!(this.ifTrue instanceof NodeGroup)) {
            stringbuilder.append(decryptString(new int[]{-1524064424, -1761677965},
                    (ViewConfiguration.getTouchSlop() >> 8) + 1).intern());
        } else {
            int l = tick + 57;
            cursor = l % 128;
            stringbuilder.append(decryptString(new int[]{-406630873, -415027357}, 1 - TextUtils.indexOf("", "", 0)).intern());
        }
        stringbuilder.append(this.ifTrue);
        // With no else branch, the text ends right after ifTrue.
        Node elseNode = this.ifFalse;
        if (elseNode != null) {
            if (elseNode instanceof NodeGroup) {
                int l = tick + 61;
                cursor = l % 128;
                stringbuilder.append(decryptString(new int[]{-406630873, -415027357},
                        1 - (android.os.Process.getThreadPriority(0) + 20 >> 6)).intern());
            } else {
                stringbuilder.append(decryptString(new int[]{-1524064424, -1761677965},
                        TextUtils.getTrimmedLength("") + 1).intern());
            }
            stringbuilder.append(decryptString(new int[]{900197521, 1024922319}, View.MeasureSpec.getMode(0) + 4).intern());
            if (this.ifFalse instanceof NodeGroup) {
                stringbuilder.append(decryptString(new int[]{-406630873, -415027357},
                        (ViewConfiguration.getPressedStateDuration() >> 16) + 1).intern());
            } else {
                int[] ints = {-1524064424, -1761677965};
                long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                stringbuilder.append(decryptString(ints,
                        -(packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1)).intern());
                int l = tick + 123;
                cursor = l % 128;
            }
            stringbuilder.append(this.ifFalse);
        }
        return stringbuilder.toString();
    }

    @Override
    public ExprValue evaluate(Context context, Environment environment) {
        int i = tick + 125;
        cursor = i % 128;
        if (i % 2 != 0) {
            // The branch's ExprValue is returned as produced, with no further conversion.
            if (this.condition.resolve(context, environment).asBoolean()) {
                int j = cursor + 45;
                tick = j % 128;
                if (j % 2 == 0) {
                    return this.ifTrue.evaluate(context, environment);
                }
                ExprValue value = this.ifTrue.evaluate(context, environment);
                int unused = 62 / 0;
                return value;
            }
            Node elseNode = this.ifFalse;
            if (elseNode != null) {
                return elseNode.evaluate(context, environment);
            }
            // A false condition without an else branch yields a new ExprValue wrapping
            // Boolean.FALSE rather than null.
            ExprValue value = new ExprValue(Boolean.FALSE);
            int j = cursor + 39;
            tick = j % 128;
            if (j % 2 != 0) {
                int unused = 26 / 0;
                return value;
            }
            return value;
        }
        this.condition.resolve(context, environment).asBoolean();
        throw null;
    }

    // Decodes an obfuscated string literal with the block cipher
    private static String decryptString(int[] ints, int length) {
        // index, left and right are static fields of BlockCipher, so the lock must cover the whole
        // loop, or a concurrent call would overwrite them mid-block.
        synchronized (BlockCipher.lock) {
            char[] block = new char[4];
            // Every two ints decode to four chars, so output holds twice as many chars as there
            // are ints; ints.length must be even because each step reads ints[index + 1].
            char[] output = new char[ints.length << 1];
            int[] key = keyTable.clone();
            BlockCipher.index = 0;
            while (BlockCipher.index < ints.length) {
                int index = BlockCipher.index;
                // Each int is split into its high and low 16-bit halves, and the halves are then
                // rejoined into the 32-bit left and right words.
                block[0] = (char) (ints[index] >> 16);
                block[1] = (char) ints[index];
                block[2] = (char) (ints[index + 1] >> 16);
                block[3] = (char) ints[index + 1];
                BlockCipher.left = (block[0] << 16) + block[1];
                BlockCipher.right = (block[2] << 16) + block[3];
                BlockCipher.expandKey(key);
                // Sixteen Feistel rounds: left is XORed with the round key, the round function of
                // it is XORed into right, and the two halves swap.
                for (int round = 0; round < 16; round++) {
                    BlockCipher.right = BlockCipher.round(BlockCipher.left ^= key[round]) ^ BlockCipher.right;
                    int swap = BlockCipher.left;
                    BlockCipher.left = BlockCipher.right;
                    BlockCipher.right = swap;
                }
                // Undoes the last swap, then XORs key[16] into right and key[17] into left.
                int swap = BlockCipher.left;
                BlockCipher.left = BlockCipher.right;
                BlockCipher.right = swap;
                BlockCipher.right = swap ^ key[16];
                BlockCipher.left ^= key[17];
                int left = BlockCipher.left;
                block[0] = (char) (left >>> 16);
                block[1] = (char) left;
                int right = BlockCipher.right;
                block[2] = (char) (right >>> 16);
                block[3] = (char) right;
                BlockCipher.expandKey(key);
                index = BlockCipher.index;
                // Block at int position index lands at char positions 2 * index through 2 * index
                // + 3.
                output[index << 1] = block[0];
                output[(index << 1) + 1] = block[1];
                output[(index << 1) + 2] = block[2];
                output[(index << 1) + 3] = block[3];
                BlockCipher.index = index + 2;
            }
            // Only the first length chars are kept, so length must not exceed twice ints.length.
            return new String(output, 0, length);
        }
    }
}
