/*
 * Background task that gets an integer from the reporter's MainThread and posts it back as a
 * CodeDelivery. run decodes a string, prefixes it with EventReporter.getPrefixed, and passes the
 * result to getCode as a key. It then queues the delivery, so the callback runs from the
 * TaskPoster queue and not inline. decode works through static scratch fields in CharDecoder, so
 * it holds CharDecoder.lock for the whole pass.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.view.ViewConfiguration;

final class CodeTask extends Task2 {
    private EventReporter eventReporter;

    private static int cycle = 1;
    private static int counter = 0;

    /**
     * Lookup table read as rows of mask entries at index row * mask + col, so it must hold mask *
     * mask chars for every pair that reaches a lookup.
     */
    private static char[] padChars = new char[]{'*'};
    private static char mask = 1;

    // Decodes the text two chars at a time through the lookup table
    private static String decode(int n, byte offset, String text) {
        char[] chars = text != null ? text.toCharArray() : null;
        // CharDecoder's scratch fields are static and shared, so the whole pass runs under its
        // lock.
        synchronized (CharDecoder.lock) {
            char[] pad = padChars;
            char mask = CodeTask.mask;
            char[] result = new char[n];
            // An odd length leaves the last char without a partner, so it is only shifted down by
            // offset and left out of the pair loop.
            if (n % 2 != 0) {
                n--;
                result[n] = (char) (chars[n] - offset);
            }
            if (n > 1) {
                for (CharDecoder.index = 0; CharDecoder.index < n; CharDecoder.index += 2) {
                    CharDecoder.first = chars[CharDecoder.index];
                    CharDecoder.second = chars[CharDecoder.index + 1];
                    // Identical pairs skip the table and are shifted down by offset.
                    if (CharDecoder.first == CharDecoder.second) {
                        result[CharDecoder.index] = (char) (CharDecoder.first - offset);
                        result[CharDecoder.index + 1] = (char) (CharDecoder.second - offset);
                    } else {
                        // Each char splits into row = c / mask and col = c % mask; for example,
                        // with mask 3 the char 7 gives row 2, col 1.
                        CharDecoder.row1 = CharDecoder.first / mask;
                        CharDecoder.col1 = CharDecoder.first % mask;
                        CharDecoder.row2 = CharDecoder.second / mask;
                        CharDecoder.col2 = CharDecoder.second % mask;
                        if (CharDecoder.col1 == CharDecoder.col2) {
                            // Same column: each row steps back by one, and row 0 wraps to mask -
                            // 1.
                            CharDecoder.row1 = (CharDecoder.row1 + mask - 1) % mask;
                            CharDecoder.row2 = (CharDecoder.row2 + mask - 1) % mask;
                            result[CharDecoder.index] = pad[CharDecoder.row1 * mask + CharDecoder.col1];
                            result[CharDecoder.index + 1] = pad[CharDecoder.row2 * mask + CharDecoder.col2];
                        } else if (CharDecoder.row1 == CharDecoder.row2) {
                            CharDecoder.col1 = (CharDecoder.col1 + mask - 1) % mask;
                            CharDecoder.col2 = (CharDecoder.col2 + mask - 1) % mask;
                            result[CharDecoder.index] = pad[CharDecoder.row1 * mask + CharDecoder.col1];
                            result[CharDecoder.index + 1] = pad[CharDecoder.row2 * mask + CharDecoder.col2];
                        } else {
                            // Otherwise the two columns swap: with mask 3, rows 2 and 0 and
                            // columns 1 and 2 read pad[8] and pad[1].
                            result[CharDecoder.index] = pad[CharDecoder.row1 * mask + CharDecoder.col2];
                            result[CharDecoder.index + 1] = pad[CharDecoder.row2 * mask + CharDecoder.col1];
                        }
                    }
                }
            }
            return new String(result);
        }
    }

    @Override
    public final void run() {
        // The key passed to getCode is the decoded string with the reporter's prefix in front; the
        // result goes back by posting, and the callback is not called here.
        final int code = EventReporter.getMainThread(eventReporter).getCode(EventReporter.getPrefixed(eventReporter, decode(1 + (ViewConfiguration.getKeyRepeatDelay() >> 16),
                (byte) (102 + (android.os.Process.myTid() >> 22)), "").intern()));
        TaskPoster.post(new CodeDelivery(this, code));
        int i = cycle + 125;
        counter = i % 128;
    }

    public CodeTask(EventReporter eventReporter, EventReporter.CodeCallback callback) {
        this.eventReporter = eventReporter;
        // callback is public and final so CodeDelivery can call it once the code is ready.
        this.callback = callback;
    }

    public final EventReporter.CodeCallback callback;
}
