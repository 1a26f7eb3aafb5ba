package serial;

import actions.ActionSpec;

/** A custom interface widget that takes its options from its spec. */
public interface Loadable {
    /**
     * Called with the widget's own entry from the spec.
     */
    void load(ActionSpec options);
}
