package views;

import actions.ActionSpec;

/** A widget placed in the custom interface, written back into the spec by its name and options. */
public interface LoadableView {
    /**
     * The widget's type name, such as "button" or "seekbar".
     */
    String getLoadableName();

    ActionSpec getOptions();

    void save(ActionSpec options);
}
