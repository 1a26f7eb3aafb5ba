package widgets;

/** A control that shows whether the camera is focusing. */
public interface FocusableView {
    /**
     * True while the camera focuses, false once it is done.
     */
    void setFocusing(boolean focusing);
}
