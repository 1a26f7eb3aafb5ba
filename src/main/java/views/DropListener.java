package views;

import android.view.View;

/** Told of a control dropped on the view that holds it. */
public interface DropListener {
    /**
     * dropped is the control let go over this view.
     */
    void onDrop(View dropped);
}
