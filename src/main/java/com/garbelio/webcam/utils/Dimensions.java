package com.garbelio.webcam.utils;

/**
 * A width and height in pixels.
 */
public final class Dimensions {
    public final int width;
    public final int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dimensions && ((Dimensions) o).width == width && ((Dimensions) o).height == height;
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal sizes hash alike. For example, 640x480 hashes to 640 * 31 + 480
        // = 20320.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    /** Both sides positive. */
    public boolean isValid() {
        return width > 0 && height > 0;
    }
}
