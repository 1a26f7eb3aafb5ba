package layouts;

/** A view of a CenteredAbsoluteLayout that is kept centred on its place when its size changes. */
public interface Centerable {
}
