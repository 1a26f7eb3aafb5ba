package androidx.lifecycle;

/**
 * A one-slot holder: a holds the object (CameraFactory keeps the camera2 CameraManager in it);
 * kind tells what it holds.
 */
public final class n_2 {
    public final int kind;
    public Object a;

    public n_2(int kind) {
        this.kind = kind;
    }
}
