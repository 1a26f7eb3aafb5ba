package androidx.lifecycle;

/**
 * A one-slot holder: value holds the object (CameraFactory keeps the camera2 CameraManager in it);
 * kind tells what it holds.
 */
public final class ObjectHolder {
    public final int kind;
    /**
     * kind is fixed at construction; value can be set at any time and is null until then.
     */
    public Object value;

    public ObjectHolder(int kind) {
        this.kind = kind;
    }
}
