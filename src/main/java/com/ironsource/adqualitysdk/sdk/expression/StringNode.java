/*
 * Holds a string-valued node: the text is passed through Strings.normalize before it reaches
 * BaseNode together with its EvalScope. toString surrounds BaseNode's text with decoded fragments.
 * The decoder builds its chars from a static table while holding StringDecoderState's lock.
 */
package com.ironsource.adqualitysdk.sdk.expression;

public final class StringNode extends BaseNode<String> {
    private static int cursor = 1;
    private static int seed;
    /**
     * Source chars for decrypt: ai[0] is the start offset and ai[1] the count copied out.
     */
    private static char[] table = {'<'};

    // Decodes an obfuscated string literal from the character table
    private static String decrypt(String s, boolean flag, int[] ai) {
        try {
            // Bytes of s, read as ISO-8859-1, act as flags: a 1 adds one to the matching char in
            // the difference step.
            byte[] bytes = s != null ? s.getBytes("ISO-8859-1") : null;
            synchronized (StringDecoderState.lock) {
                int k = ai[0];
                int l = ai[1];
                int i1 = ai[2];
                int j1 = ai[3];
                char[] cs = StringNode.table;
                char[] ac = new char[l];
                System.arraycopy(cs, k, ac, 0, l);
                if (bytes != null) {
                    char[] ac2 = new char[l];
                    StringDecoderState.index = 0;
                    char c = '\0';
                    while (StringDecoderState.index < l) {
                        // Each char becomes twice the table char, plus one when flagged, minus the
                        // previous output char.
                        if (bytes[StringDecoderState.index] == 1) {
                            ac2[StringDecoderState.index] = (char) (((ac[StringDecoderState.index] << 1) + 1) - c);
                        } else {
                            ac2[StringDecoderState.index] = (char) ((ac[StringDecoderState.index] << 1) - c);
                        }
                        c = ac2[StringDecoderState.index];
                        StringDecoderState.index++;
                    }
                    ac = ac2;
                }
                // A positive ai[3] rotates left by that many places; with l = 4 and ai[3] = 1,
                // abcd becomes bcda.
                if (j1 > 0) {
                    char[] ac3 = new char[l];
                    System.arraycopy(ac, 0, ac3, 0, l);
                    System.arraycopy(ac3, 0, ac, l - j1, j1);
                    System.arraycopy(ac3, j1, ac, 0, l - j1);
                }
                // flag reverses the char order after the rotation.
                if (flag) {
                    char[] ac4 = new char[l];
                    for (StringDecoderState.index = 0; StringDecoderState.index < l; StringDecoderState.index++) {
                        ac4[StringDecoderState.index] = ac[(l - StringDecoderState.index) - 1];
                    }
                    ac = ac4;
                }
                // A positive ai[2] is subtracted from every char as the last step.
                if (i1 > 0) {
                    StringDecoderState.index = 0;
                    while (StringDecoderState.index < l) {
                        ac[StringDecoderState.index] -= ai[2];
                        StringDecoderState.index++;
                    }
                }
                return new String(ac);
            }
        } catch (Throwable thrown) {
            // The checked exception from getBytes leaves without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String toString() {
        // The same decoded fragment is placed before super.toString() and passed again, with the
        // builder, to a_2.j.
        StringBuilder stringbuilder = new StringBuilder()
                .append(decrypt("\0", false, new int[]{0, 1, 86, 1}).intern())
                .append(super.toString());
        String text = android.support.v4.media.a_2.j(decrypt("\0", false, new int[]{0, 1, 86, 1}), stringbuilder);
        int j = seed + 65;
        cursor = j % 128;
        if (j % 2 != 0) {
            return text;
        }
        throw null;
    }

    public StringNode(String s, EvalScope evalscope) {
        super(Strings.normalize(s), evalscope);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so any Throwable escapes without a
        // throws clause; the RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
