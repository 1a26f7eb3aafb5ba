/*
 * On the positive button, stores the shared state's offsetX and offsetY as the text offset
 * setting. Both are read when the button is clicked, not at construction.
 */
package app.settings.listeners;

import android.content.DialogInterface;

import com.garbelio.webcam.utils.PrefStore;

import overlay.TextPositionState;

public final class TextOffsetClickListener implements DialogInterface.OnClickListener {

    public final TextPositionState state;

    public TextOffsetClickListener(TextPositionState state) {
        this.state = state;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        PrefStore.setDimensions(PrefStore.DimensionKey.TextOffset, this.state.offsetX, this.state.offsetY);
    }
}
