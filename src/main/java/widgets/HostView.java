package widgets;

/** A view that runs delayed work on its thread. */
public interface HostView {
    /**
     * Returns false when the action could not be queued.
     */
    boolean postDelayed(Runnable action, long delayMillis);
}
