package settings;

import com.garbelio.webcam.utils.Dimensions;

import java.util.Comparator;

/**
 * Larger sizes first (by pixel count), for the sizes up to 720 lines.
 */
public final class ResolutionComparator implements Comparator<Object> {
    @Override
    public int compare(Object a, Object b) {
        Dimensions x = (Dimensions) a, y = (Dimensions) b;
        // The arguments are swapped against HighResolutionComparator, giving descending order;
        // long keeps the product from overflowing.
        return Long.compare((long) y.width * y.height, (long) x.width * x.height);
    }
}
