package settings;

import com.garbelio.webcam.utils.Dimensions;

import java.util.Comparator;

/**
 * Smaller sizes first (by pixel count), for the sizes over 720 lines: the least demanding HD size
 * is tried first.
 */
public final class HighResolutionComparator implements Comparator<Object> {
    @Override
    public int compare(Object a, Object b) {
        Dimensions x = (Dimensions) a, y = (Dimensions) b;
        // Widened to long before multiplying, so large sizes cannot overflow int; equal pixel
        // counts compare as equal.
        return Long.compare((long) x.width * x.height, (long) y.width * y.height);
    }
}
