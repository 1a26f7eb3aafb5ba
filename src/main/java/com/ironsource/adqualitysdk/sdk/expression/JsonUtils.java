package com.ironsource.adqualitysdk.sdk.expression;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    // Counters that only steer which branch runs.
    private static int offsetA = 0;
    private static int offsetB = 1;

    // Mixed into every character decoded by unscramble.
    private static char scrambleChar;
    private static long scrambleSeed;
    private static int scrambleMask = -1841813387;


    public interface ObjectValueReader<T> {
        T readValue(JSONObject value, String key);
    }

    public interface ArrayItemReader<T> {
        T readItem(JSONArray value, int position);
    }

    public static <T> List<T> mapArray(JSONArray jsonArray, ArrayItemReader<T> reader) {
        int turn = offsetA + 51;
        offsetB = turn % 128;
        if (turn % 2 != 0) {
            if (jsonArray != null) {
                ArrayList<T> arrayList = new ArrayList<>();
                int index = 0;
                while (index < jsonArray.length()) {
                    int loopTurn = offsetB + 115;
                    offsetA = loopTurn % 128;
                    if (loopTurn % 2 == 0) {
                        T readItem = reader.readItem(jsonArray, index);
                        if (readItem != null) {
                            arrayList.add(readItem);
                        }
                        index++;
                        continue;
                    }
                    reader.readItem(jsonArray, index);
                    throw null;
                }
                return arrayList;
            }
            return null;
        }
        throw null;
    }

    public static <T> List<T> toList(JSONArray jsonArray) {
        List<T> mapped = mapArray(jsonArray, new ArrayItemReader<T>() {
            @Override
            public final T readItem(JSONArray items, int index) {
                return (T) items.opt(index);
            }
        });
        int turn = offsetA + 111;
        offsetB = turn % 128;
        int parity = turn % 2;
        return mapped;
    }

    public static List<String> toStringList(JSONArray jsonArray) {
        int start = offsetA;
        int turn = start + 85;
        offsetB = turn % 128;
        if (turn % 2 != 0) {
            if (jsonArray == null) {
                start += 63;
                offsetB = start % 128;
                int parity = start % 2;
                return null;
            }
            return toList(jsonArray);
        }
        throw null;
    }

    public static <T> Map<String, T> mapObject(JSONObject jsonObject, ObjectValueReader<T> objectValueReader) {
        int start = offsetB;
        int turn = start + 7;
        offsetA = turn % 128;
        int parity = turn % 2;
        if (jsonObject != null) {
            HashMap<String, T> hashMap = new HashMap<>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                int loopTurn = offsetA + 35;
                offsetB = loopTurn % 128;
                int loopParity = loopTurn % 2;
                String next = keys.next();
                hashMap.put(next, objectValueReader.readValue(jsonObject, next));
            }
            return hashMap;
        }
        start += 75;
        offsetA = start % 128;
        int endParity = start % 2;
        return null;
    }

    public static Map<String, String> toStringMap(JSONObject jsonObject) {
        Map<String, String> mapObject = mapObject(jsonObject, new ObjectValueReader<String>() {
            @Override
            public final String readValue(JSONObject source, String key) {
                return source.optString(key, null);
            }
        });
        int turn = offsetB + 55;
        offsetA = turn % 128;
        int parity = turn % 2;
        return mapObject;
    }

    public static JSONObject buildRecord(int firstValue, int secondValue, long thirdValue, long fourthValue) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (thirdValue > -1L) {
                int turn = offsetB + 15;
                offsetA = turn % 128;
                int parity = turn % 2;
                jsonObject.put(unscramble((char) ((ViewConfiguration.getDoubleTapTimeout() >> 16) + 52673), "", "\u0000\u0000\u0000\u0000", 514883801 - (byte) KeyEvent.getModifierMetaStateMask(), "").intern(), firstValue);
                jsonObject.put(unscramble((char) (27258 - Drawable.resolveOpacity(0, 0)), "", "\u0000\u0000\u0000\u0000", (ViewConfiguration.getWindowTouchSlop() >> 8) - 33389514, "").intern(), secondValue);
                jsonObject.put(unscramble((char) (44723 - (ViewConfiguration.getWindowTouchSlop() >> 8)), "", "\u0000\u0000\u0000\u0000", MotionEvent.axisFromString("") + 415261640, "").intern(), thirdValue);
                jsonObject.put(unscramble((char) (TextUtils.indexOf("", '0', 0) + 48306), "", "\u0000\u0000\u0000\u0000", ExpandableListView.getPackedPositionType(0L) - 1705794689, "").intern(), fourthValue);
                int endTurn = offsetB + 29;
                offsetA = endTurn % 128;
                int endParity = endTurn % 2;
                return jsonObject;
            }
            char firstLetter = (char) ((ViewConfiguration.getMaximumFlingVelocity() >> 16) + 52673);
            long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
            jsonObject.put(unscramble(firstLetter, "", "\u0000\u0000\u0000\u0000", 514883803 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1), "").intern(), -1);
            jsonObject.put(unscramble((char) (TextUtils.lastIndexOf("", '0', 0) + 27259), "", "\u0000\u0000\u0000\u0000", TextUtils.indexOf("", "", 0, 0) - 33389514, "").intern(), -1);
            jsonObject.put(unscramble((char) (KeyEvent.normalizeMetaState(0) + 44723), "", "\u0000\u0000\u0000\u0000", Color.alpha(0) + 415261639, "").intern(), -1);
            char fourthLetter = (char) (View.resolveSizeAndState(0, 0, 0) + 48305);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            jsonObject.put(unscramble(fourthLetter, "", "\u0000\u0000\u0000\u0000", (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) - 1705794690, "").intern(), -1);
            int endTurn = offsetB + 43;
            offsetA = endTurn % 128;
            int endParity = endTurn % 2;
            return jsonObject;
        } catch (JSONException e) {
            String intern = unscramble((char) KeyEvent.normalizeMetaState(0), "", "\u0000\u0000\u0000\u0000", (ViewConfiguration.getWindowTouchSlop() >> 8) + 85883176, "").intern();
            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
            Logger2.log(intern, unscramble((char) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 4944), "", "\u0000\u0000\u0000\u0000", (-1618281106) - (ViewConfiguration.getMaximumFlingVelocity() >> 16), "").intern(), e);
            return jsonObject;
        }
    }

    public static List<String> getStringList(JSONObject data, String field, List<String> defaultValue) {
        int turn = offsetA + 37;
        offsetB = turn % 128;
        if (turn % 2 != 0) {
            JSONArray selectedStringArray = data.optJSONArray(field);
            if (selectedStringArray != null) {
                return toStringList(selectedStringArray);
            }
            int start = offsetB;
            int firstTurn = start + 17;
            offsetA = firstTurn % 128;
            int firstParity = firstTurn % 2;
            int secondTurn = start + 71;
            offsetA = secondTurn % 128;
            int secondParity = secondTurn % 2;
            return defaultValue;
        }
        data.optJSONArray(field);
        throw null;
    }

    public static JSONObject copyObject(JSONObject source, boolean removeExcludedKey) {
        int turn = offsetB + 99;
        offsetA = turn % 128;
        int parity = turn % 2;
        if (source != null) {
            try {
                JSONObject copied = new JSONObject(source.toString());
                if (removeExcludedKey) {
                    int keyTurn = offsetB + 53;
                    offsetA = keyTurn % 128;
                    int keyParity = keyTurn % 2;
                    if (keyParity == 0) {
                        copied.remove(EventKeys.EXCLUDED_KEY);
                    } else {
                        copied.remove(EventKeys.EXCLUDED_KEY);
                        int trap = 45 / 0;
                    }
                    int endTurn = offsetB + 25;
                    offsetA = endTurn % 128;
                    int endParity = endTurn % 2;
                }
                return copied;
            } catch (JSONException e) {
                // An unparsable source falls back to an empty object below.
            }
        }
        return new JSONObject();
    }

    public static JSONObject copy(JSONObject copies) {
        int turn = offsetB + 61;
        offsetA = turn % 128;
        return copyObject(copies, false);
    }

    public static void merge(JSONObject to, JSONObject from) {
        int turn = offsetA + 59;
        offsetB = turn % 128;
        mergeRemovingKey(to, from, false);
    }

    public static void mergeRemovingKey(JSONObject to, JSONObject from, boolean removeMetaKey) {
        int start = offsetA;
        int turn = start + 25;
        offsetB = turn % 128;
        int parity = turn % 2;
        if (parity != 0) {
            if (to != null) {
                int checkTurn = start + 89;
                offsetB = checkTurn % 128;
                int checkParity = checkTurn % 2;
                if (from != null) {
                    start += 43;
                    offsetB = start % 128;
                    if (start % 2 == 0) {
                        from.keys();
                        throw null;
                    }
                    Iterator<String> keys = from.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        try {
                            to.put(next, from.opt(next));
                        } catch (JSONException e) {
                            // A key that can't be copied is skipped.
                        }
                    }
                    if (removeMetaKey) {
                        to.remove(EventKeys.EXCLUDED_KEY);
                    }
                }
            }
            return;
        }
        throw null;
    }


    // Truncates string values longer than maxValueLength, also inside nested objects and arrays;
    // top-level keys listed in except are left untouched.
    public static void sanitizeObjectExcept(JSONObject data, int maxValueLength, List<String> except) {
        try {
            JSONArray names = data.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    int turn = offsetB + 79;
                    offsetA = turn % 128;
                    int parity = turn % 2;
                    String name = names.optString(i);
                    if (except != null) {
                        int exceptTurn = offsetA + 111;
                        offsetB = exceptTurn % 128;
                        int exceptParity = exceptTurn % 2;
                        if (except.contains(name)) {
                            continue;
                        }
                    }
                    sanitizeField(data, name, maxValueLength);
                }
            }
        } catch (JSONException e) {
            char tagLetter = (char) (-1 - TextUtils.indexOf("", '0'));
            float scrollFriction = ViewConfiguration.getScrollFriction();
            Logger2.log(unscramble(tagLetter, "", "\u0000\u0000\u0000\u0000", (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 85883175, "").intern(), unscramble((char) ((byte) KeyEvent.getModifierMetaStateMask() + 1), "", "\u0000\u0000\u0000\u0000", 186743372 - Color.argb(0, 0, 0, 0), "").intern(), e);
        }
    }

    private static void sanitizeObject(JSONObject jsonObject, int maxValueLength) {
        int turn = offsetA + 83;
        offsetB = turn % 128;
        int parity = turn % 2;
        sanitizeObjectExcept(jsonObject, maxValueLength, null);
        int endTurn = offsetA + 51;
        offsetB = endTurn % 128;
        int endParity = endTurn % 2;
    }

    private static void sanitizeField(JSONObject data, String field, int maxValueLength) throws JSONException {
        int turn = offsetA + 99;
        offsetB = turn % 128;
        String replacement = null;
        if (turn % 2 != 0) {
            String truncateValue = truncateValue(data.opt(field), maxValueLength);
            if (truncateValue != null) {
                if (!truncateValue.equals("")) {
                    replacement = truncateValue;
                } else {
                    int emptyTurn = offsetB + 47;
                    offsetA = emptyTurn % 128;
                    int emptyParity = emptyTurn % 2;
                }
                data.put(field, replacement);
            }
            return;
        }
        truncateValue(data.opt(field), maxValueLength);
        throw null;
    }

    private static String truncateValue(Object value, int maxLength) throws JSONException {
        if (value instanceof JSONObject) {
            sanitizeObject((JSONObject) value, maxLength);
        } else if (value instanceof JSONArray) {
            sanitizeArray((JSONArray) value, maxLength);
            int turn = offsetA + 63;
            offsetB = turn % 128;
            int parity = turn % 2;
        } else if (value instanceof String) {
            int turn = offsetA + 13;
            offsetB = turn % 128;
            int parity = turn % 2;
            String text = (String) value;
            if (text.length() > maxLength) {
                StringBuilder builder = new StringBuilder().append(text.substring(0, maxLength));
                return builder.append(unscramble((char) (Drawable.resolveOpacity(0, 0) + 17453), "", "\u0000\u0000\u0000\u0000", (byte) KeyEvent.getModifierMetaStateMask() + 1, "")).toString();
            }
            int endTurn = offsetB + 41;
            offsetA = endTurn % 128;
            int endParity = endTurn % 2;
            return text;
        }
        return null;
    }

    private static void sanitizeArray(JSONArray array, int maxLength) throws JSONException {
        int turn = offsetB + 25;
        offsetA = turn % 128;
        int parity = turn % 2;
        int index = 0;
        while (index < array.length()) {
            int loopTurn = offsetA + 23;
            offsetB = loopTurn % 128;
            if (loopTurn % 2 == 0) {
                sanitizeArrayItem(array, index, maxLength);
                index += 15;
            } else {
                sanitizeArrayItem(array, index, maxLength);
                index++;
            }
            int endTurn = offsetB + 107;
            offsetA = endTurn % 128;
            int endParity = endTurn % 2;
        }
    }

    private static void sanitizeArrayItem(JSONArray array, int index, int maxLength) throws JSONException {
        int turn = offsetA + 27;
        offsetB = turn % 128;
        String truncateValue;
        if (turn % 2 == 0) {
            truncateValue = truncateValue(array.opt(index), maxLength);
            int trap = 80 / 0;
            if (truncateValue == null) {
                return;
            }
        } else {
            truncateValue = truncateValue(array.opt(index), maxLength);
            if (truncateValue == null) {
                return;
            }
        }
        int putTurn = offsetA + 49;
        offsetB = putTurn % 128;
        if (putTurn % 2 == 0) {
            array.put(index, truncateValue);
            throw null;
        }
        array.put(index, truncateValue);
    }

    // Decodes an obfuscated string constant.
    private static String unscramble(char letter, String encoded, String math, int shift, String exchange) {
        char[] keyChars = exchange != null ? exchange.toCharArray() : null;
        char[] seedChars = math != null ? math.toCharArray() : null;
        char[] sourceChars = encoded != null ? encoded.toCharArray() : null;
        synchronized (StringScrambleState.lock) {
            char[] key = (char[]) keyChars.clone();
            char[] state = (char[]) seedChars.clone();
            key[0] = (char) (key[0] ^ letter);
            state[2] = (char) (state[2] + shift);
            char[] result = new char[sourceChars.length];
            StringScrambleState.position = 0;
            while (StringScrambleState.position < result.length) {
                int feed = (StringScrambleState.position + 2) % 4;
                int slot = (StringScrambleState.position + 3) % 4;
                StringScrambleState.last = (char) (((key[StringScrambleState.position % 4] * 32718) + state[feed]) % 65535);
                state[slot] = (char) (((key[slot] * 32718) + state[feed]) / 65535);
                key[slot] = StringScrambleState.last;
                result[StringScrambleState.position] = (char) (sourceChars[StringScrambleState.position] ^ key[slot] ^ scrambleSeed ^ scrambleMask ^ scrambleChar);
                StringScrambleState.position++;
            }
            return new String(result);
        }
    }
}
