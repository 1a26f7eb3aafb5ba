package views;

/** Set on a DragDropLayout; the layout itself moves the dragged controls and finds the drop target. */
public interface DragDropListener {
}
