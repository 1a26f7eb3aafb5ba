package mathutil;

public final class MathHelper {
    private MathHelper() {
    }

    /** The point at t (0..1) from start toward end, offset to begin at base. */
    public static float interpolate(float end, float start, float t, float base) {
        // start only sets the span; base is the value at t = 0, e.g. (10, 2, 0.5, 1) gives 5.
        return (end - start) * t + base;
    }
}
