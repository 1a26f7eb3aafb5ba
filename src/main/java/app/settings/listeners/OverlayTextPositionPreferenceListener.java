/*
 * Opens a dialog for placing the date overlay text. It builds a TextPositionState from the stored
 * video size, rotation, text offset and macro pixel size plus a sample date string, then shows the
 * state's PreviewView. OK passes the state to TextOffsetClickListener, which saves its offsets,
 * while Cancel stores nothing.
 */
package app.settings.listeners;

import android.app.AlertDialog;
import android.content.Context;

import androidx.preference.Preference;

import com.garbelio.webcam.Interop;
import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.OverlayConfiguration;
import com.garbelio.webcam.utils.CameraFactory;
import com.garbelio.webcam.utils.Dimensions;
import com.garbelio.webcam.utils.PrefStore;

import overlay.TextPositionState;

public final class OverlayTextPositionPreferenceListener implements Preference.OnPreferenceClickListener {

    public final OverlayConfiguration configuration;
    public final Context context;

    public OverlayTextPositionPreferenceListener(OverlayConfiguration configuration, Context context) {
        this.configuration = configuration;
        this.context = context;
    }

    @Override
    public final boolean onPreferenceClick(Preference pref) {
        CameraFactory.probeCameraParams(this.context);
        Context context = configuration.requireContext();
        TextPositionState paramState = new TextPositionState();
        Dimensions cameraDim = PrefStore.getDimensions(PrefStore.DimensionKey.Video);
        int rotation = PrefStore.getInt(PrefStore.IntKey.Rotation);
        // The sample date is written into a 256-byte buffer and turned into the string that sizes
        // and previews the text.
        byte[] dateBytes = new byte[256];
        Interop.sampleDate(dateBytes, 256);
        String dateString = Interop.readStringToNull(dateBytes);
        // Portrait rotations swap the frame's width and height
        if (rotation == 1 || rotation == 3) {
            cameraDim = new Dimensions(cameraDim.height, cameraDim.width);
        }

        Dimensions textOffset = PrefStore.getDimensions(PrefStore.DimensionKey.TextOffset);
        int macroSize = PrefStore.getInt(PrefStore.IntKey.MacroPixelSize);
        paramState.frameWidth = cameraDim.width;
        paramState.frameHeight = cameraDim.height;
        paramState.offsetX = textOffset.width;
        paramState.offsetY = textOffset.height;
        paramState.pixelSize = macroSize;
        // Each character cell is 5 by 7 macro pixels, so a macroSize of 2 gives 10 by 14.
        paramState.charWidth = 5 * macroSize;
        paramState.charHeight = 7 * macroSize;
        // One extra character is counted, and each character adds a one-macro-pixel gap. A
        // 19-character date with macroSize 2 gives 20 * (2 + 10) = 240.
        int dateChars = dateString.length() + 1;
        paramState.textWidth = dateChars * (macroSize + paramState.charWidth);
        paramState.textHeight = paramState.charHeight;
        paramState.text = dateString;
        TextPositionState.PreviewView textView = paramState.new PreviewView(context);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.text_position)
            .setView(textView).setPositiveButton(R.string.ok, new TextOffsetClickListener(paramState))
            .setNegativeButton(R.string.cancel, new DismissDialogListener())
            .show();
        // Returning true reports the click as handled.
        return true;
    }
}
