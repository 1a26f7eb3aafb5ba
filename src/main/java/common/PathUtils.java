package common;

public final class PathUtils {
    /** The first count names joined with "/". */
    public static String join(String[] parts, int count) {
        // A count past the array's length pads with nulls, which join as "null". {"a", "b"} with
        // count 1 gives "a". A negative count throws.
        return String.join("/", java.util.Arrays.copyOf(parts, count));
    }
}
