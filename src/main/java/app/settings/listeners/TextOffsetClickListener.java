package app.settings.listeners;

import android.content.DialogInterface;

import com.garbelio.webcam.utils.PrefStore;

import overlay.TextPositionState;

/**
 * Saves the dialog's chosen text offset when the user confirms.
 */
public final class TextOffsetClickListener implements DialogInterface.OnClickListener {

    public final TextPositionState state;

    public TextOffsetClickListener(TextPositionState paramState) {
        this.state = paramState;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        PrefStore.DimensionKey textOffset = PrefStore.DimensionKey.TextOffset;
        int right = this.state.offsetX;
        int lower = this.state.offsetY;
        // The horizontal offset is stored as the width and the vertical offset as the height.
        PrefStore.setDimensions(textOffset, right, lower);
    }
}
