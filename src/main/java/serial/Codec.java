package serial;

import java.util.HashMap;

/**
 * Hands an object (the editor, a control, the camera's settings) to a screen that the editor starts:
 * encode gives a key for an Intent extra, decode gives the object back while the app runs.
 */
public final class Codec {
    private static final HashMap<String, Object> objects = new HashMap<>();
    private static int count;

    private Codec() {
    }

    public static synchronized String encode(Object o) {
        // Keys run obj1, obj2 and so on, and are never reused.
        String key = "obj" + (++count);
        // Entries are never removed; decode gives null for an unknown key or in a new process.
        objects.put(key, o);
        return key;
    }

    public static synchronized Object decode(String key) {
        return objects.get(key);
    }
}
