/*
 * Queues reporting work on the MainThread handler and sends every payload through the same
 * prefixing and URL building. dispatch, fetchItems, fetchCode and sendEvent each post a task and
 * return at once. Results reach callers through ItemsCallback, CodeCallback or a follow-up Task2.
 * The static getters let those tasks and CodeTask reach the private fields and helpers. sendEvent
 * stores a payload only when a code from MainThread.getCode is within the fixed timeout, and it
 * logs before storing. Both decode helpers lock their decoder because they work through static
 * scratch fields.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventReporter {

    /**
     * Put in front of payload data and of lookup keys by applyPrefix; a null prefix would appear
     * as the text "null".
     */
    private final String prefix;
    /**
     * Upper bound that sendEvent compares the code from getCode against; the constructor always
     * sets it to 10000.
     */
    private final int timeout;
    private final MainThread mainThread;
    /**
     * Appended after a decoded leading string when buildUrl assembles the reporting URL.
     */
    private final String baseUrl;

    /**
     * Shared static counters that most methods update as (counter + constant) % 128. Starting from
     * 0 and 1, they stay within 0 to 127 and hold no per-instance state.
     */
    private static int callIndex = 0;

    private static int stateIndex = 1;
    /**
     * XOR key for decode; it is also multiplied by each char's position so the mask changes along
     * the string.
     */
    private static final long key = 4123541699750076595L;

    public EventReporter(String baseUrl, String prefix, MainThread mainThread) {
        this.prefix = prefix;
        this.timeout = 10000;
        this.baseUrl = baseUrl;
        this.mainThread = mainThread;
    }

    /**
     * Static factory that wraps the JSON object in a new EventPayload; no reporter instance is
     * involved.
     */
    public static EventPayload fromJson(JSONObject jsonObject) {
        EventPayload payload = new EventPayload(jsonObject);
        int i = stateIndex + 25;
        callIndex = i % 128;
        return payload;
    }

    public final void dispatch(final EventPayload payload) {
        // Payload data is read and prefixed when the queued task runs, not when dispatch is
        // called, and the result goes to MainThread.send.
        MainThread.get().post(new Task2() {
            @Override
            public final void run() {
                getMainThread(EventReporter.this).send(getPayload(EventReporter.this, payload));
            }
        });
        int i = callIndex + 67;
        stateIndex = i % 128;
        if (i % 2 != 0) {
            return;
        }
        Object obj = null;
        obj.hashCode();
    }

    /**
     * Reads the payload's data and returns it with the prefix in front; for example, prefix "ev_"
     * and data "42" give "ev_42".
     */
    private String buildPayload(EventPayload payload) {
        int i = stateIndex + 19;
        callIndex = i % 128;
        String data = payload.getData();
        if (i % 2 == 0) {
            return applyPrefix(data);
        }
        applyPrefix(data);
        Object obj = null;
        obj.hashCode();
        return null;
    }

    /**
     * Builds the URL in two steps: a decoded leading string plus baseUrl in a StringBuilder, then
     * a helper that combines a second decoded string with that builder.
     */
    private String buildUrl() {
        StringBuilder builder = new StringBuilder()
                .append(decode("", -ExpandableListView.getPackedPositionChild(0L)).intern()).append(baseUrl);
        String url = android.support.v4.media.a_2.j(decode("",
                1 - (ViewConfiguration.getLongPressTimeout() >> 16)), builder);
        int i = stateIndex + 5;
        callIndex = i % 128;
        return url;
    }

    /**
     * Plain concatenation used for both payload data and getCode keys, so stored data and lookups
     * share one prefix.
     */
    private String applyPrefix(String data) {
        String prefixed = prefix + data;
        int i = stateIndex + 87;
        callIndex = i % 128;
        if (i % 2 != 0) {
            int i1 = 34 / 0;
            return prefixed;
        }
        return prefixed;
    }

    /**
     * Posts an ItemsTask that carries limit and callback; the callback is later reached through
     * the task's callback field, which ItemsDelivery and EmptyItemsDelivery use.
     */
    public final void fetchItems(int limit, final ItemsCallback callback) {
        MainThread.get().post(new ItemsTask(this, limit, callback));
        int i = stateIndex + 57;
        callIndex = i % 128;
        if (i % 2 != 0) {
            int i2 = 68 / 0;
        }
    }

    /**
     * Posts a CodeTask; the code is computed on the queue and returned through a CodeDelivery
     * posted with TaskPoster.
     */
    public final void fetchCode(CodeCallback callback) {
        MainThread.get().post(new CodeTask(this, callback));
        int i = callIndex + 7;
        stateIndex = i % 128;
    }

    /**
     * Posts a task that may store the payload and then posts next. next still runs when storage is
     * skipped because the code exceeded the timeout. It is dropped when the payload data is empty
     * or JSON serialization fails, because those paths return early.
     */
    public final void sendEvent(final EventPayload payload, final Task2 next) {
        MainThread.get().post(new Task2() {
            private static int localIndex = 1;
            private static int offset = 93;
            private static int counter;

            @Override
            public final void run() {
                int i2 = counter + 27;
                localIndex = i2 % 128;
                // Storage happens only when getCode for the prefixed decoded key is at most the
                // timeout; for example, a code of 10000 passes, while 10001 skips straight to
                // next.
                if (getMainThread(EventReporter.this).getCode(getPrefixed(EventReporter.this,
                        transform((android.os.Process.getThreadPriority(0) + 20 >> 6) + 1, "", false,
                                1 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
                                135 - View.combineMeasuredStates(0, 0)).intern())) <= getTimeout(EventReporter.this)) {
                    String data = getPayload(EventReporter.this, payload);
                    // Empty data, null or "", is logged and ends the task without posting next.
                    if (TextUtils.isEmpty(data)) {
                        Logger2.log(getUrl(EventReporter.this),
                                transform((ViewConfiguration.getMaximumFlingVelocity() >> 16) + 12,
                                        "", true,
                                        View.MeasureSpec.makeMeasureSpec(0, 0) + 7,
                                        (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 192).intern(),
                                transform(Color.rgb(0, 0, 0) + 16777261,
                                        "",
                                        true, 25 - Color.blue(0), (byte) KeyEvent.getModifierMetaStateMask() + 183).intern(),
                                true);
                        return;
                    }
                    String payloadJson;
                    // A serialization failure also returns early, and next is dropped.
                    try {
                        payloadJson = payload.toJsonObject().toString();
                    } catch (JSONException ignore) {
                        return;
                    }
                    int i4 = localIndex + 75;
                    counter = i4 % 128;
                    String url = getUrl(EventReporter.this);
                    float distance = PointF.length(0.0F, 0.0F);
                    String tag = transform(12 - (distance > 0.0F ? 1 : distance == 0.0F ? 0 : -1),
                            "", true,
                            6 - (byte) KeyEvent.getModifierMetaStateMask(),
                            192 - (ViewConfiguration.getScrollDefaultDelay() >> 16)).intern();
                    int messageLength = 15 - KeyEvent.getDeadChar(0, 0);
                    int messageShift = 2 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
                    long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                    Logger2.logPayload(url, tag,
                            transform(messageLength, "", true,
                                    messageShift, (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 185).intern(),
                            payloadJson, true);

                    // Stores the JSON under the prefixed data string, the same value that dispatch
                    // would send.
                    getMainThread(EventReporter.this).store(data, payloadJson);
                }
                // next goes to TaskPoster, so the follow-up runs after this task's checks and not
                // inline.
                if (next != null) {
                    int i4 = localIndex + 7;
                    counter = i4 % 128;
                    TaskPoster.post(next);
                }
            }

            // Shifts each char, rotates the buffer left by shift places and optionally reverses it
            private static String transform(int length, String text, boolean reverse, int shift, int delta) {
                char[] chars = text != null ? text.toCharArray() : null;
                synchronized (DecoderState.lock) {
                    // Each char becomes c + delta - offset, with offset fixed at 93, so delta 100
                    // turns 'a' (97) into 'h' (104); text must have at least length chars.
                    char[] result = new char[length];
                    for (DecoderState.index = 0; DecoderState.index < length; DecoderState.index++) {
                        DecoderState.current = chars[DecoderState.index];
                        result[DecoderState.index] = (char) (DecoderState.current + delta);
                        result[DecoderState.index] -= offset;
                    }
                    // Rotation needs 0 < shift <= length, because a larger shift makes arraycopy
                    // throw; for "abcde" with shift 2 the buffer becomes "cdeab", and reversing it
                    // gives "baedc".
                    if (shift > 0) {
                        DecoderState.shift = shift;
                        char[] tmp = new char[length];
                        System.arraycopy(result, 0, tmp, 0, length);
                        System.arraycopy(tmp, 0, result, length - DecoderState.shift, DecoderState.shift);
                        System.arraycopy(tmp, DecoderState.shift, result, 0, length - DecoderState.shift);
                    }
                    if (reverse) {
                        char[] reversed = new char[length];
                        for (DecoderState.index = 0; DecoderState.index < length; DecoderState.index++) {
                            reversed[DecoderState.index] = result[length - DecoderState.index - 1];
                        }
                        result = reversed;
                    }
                    return new String(result);
                }
            }
        });
        int i = stateIndex + 13;
        callIndex = i % 128;
    }

    /**
     * Static accessors that let the anonymous tasks and CodeTask reach private state; each one
     * delegates and updates the shared counters.
     */
    public static String getUrl(EventReporter eventReporter) {
        int i = stateIndex + 113;
        callIndex = i % 128;
        String url = eventReporter.buildUrl();
        int i2 = stateIndex + 87;
        callIndex = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 54 / 0;
            return url;
        }
        return url;
    }

    public static String getPayload(EventReporter eventReporter, EventPayload payload) {
        int i = stateIndex + 91;
        callIndex = i % 128;
        String data = eventReporter.buildPayload(payload);
        int i2 = callIndex + 49;
        stateIndex = i2 % 128;
        return data;
    }

    /**
     * Returns the fixed timeout used in sendEvent's comparison.
     */
    public static int getTimeout(EventReporter eventReporter) {
        int i = callIndex;
        int i1 = i + 35;
        stateIndex = i1 % 128;
        int i3 = i + 21;
        stateIndex = i3 % 128;
        if (i3 % 2 != 0) {
            return eventReporter.timeout;
        }
        Object obj = null;
        obj.hashCode();
        return eventReporter.timeout;
    }

    public static MainThread getMainThread(EventReporter eventReporter) {
        int i = callIndex;
        int i1 = i + 73;
        stateIndex = i1 % 128;
        MainThread mainThread = eventReporter.mainThread;
        int i2 = i + 65;
        stateIndex = i2 % 128;
        return mainThread;
    }

    /**
     * Prefixes a name to form the key that sendEvent and CodeTask pass to MainThread.getCode.
     */
    public static String getPrefixed(EventReporter eventReporter, String name) {
        int i = stateIndex + 107;
        callIndex = i % 128;
        if (i % 2 == 0) {
            String applyPrefix = eventReporter.applyPrefix(name);
            int i2 = callIndex + 15;
            stateIndex = i2 % 128;
            if (i2 % 2 != 0) {
                return applyPrefix;
            }
            Object obj = null;
            obj.hashCode();
            return applyPrefix;
        }
        eventReporter.applyPrefix(name);
        Object obj = null;
        obj.hashCode();
        return null;
    }

    /**
     * Receives the list produced by a fetchItems request.
     */
    public interface ItemsCallback {
        void onItems(List<EventPayload> items);
    }

    /**
     * Receives the integer produced by a fetchCode request.
     */
    public interface CodeCallback {
        void onCode(int code);
    }

    // XOR-decodes everything after the first four chars of the prepared buffer
    private static String decode(String text, int n) {
        char[] chars = text != null ? text.toCharArray() : null;
        synchronized (DecoderStateJ.lock) {
            // prepare builds the working buffer from key, the chars and n; its first four chars
            // seed the XOR and are dropped from the result.
            char[] c = DecoderStateJ.prepare(key, chars, n);
            for (DecoderStateJ.index = 4; DecoderStateJ.index < c.length; DecoderStateJ.index++) {
                DecoderStateJ.pad = DecoderStateJ.index - 4;
                // The char at position i is XORed with c[i % 4] and with (i - 4) * key, and the
                // char cast keeps the low 16 bits; for example, i = 6 uses c[2] and 2 * key.
                c[DecoderStateJ.index] = (char) (c[DecoderStateJ.index] ^ (c[DecoderStateJ.index % 4] ^ (DecoderStateJ.pad * key)));
            }
            return new String(c, 4, c.length - 4);
        }
    }
}
