package controls;

/** A custom interface control that acts (buttons, sliders), as against a caption. */
public interface ControlWidget {
}
