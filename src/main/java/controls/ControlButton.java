package controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import views.DropListener;
import widgets.FocusableView;

/**
 * A button of the custom interface and of its editor. Its colour shows its state: grey, amber
 * while the camera focuses, red while video records. In the editor a control dropped on it goes to
 * its DropListener.
 */
public class ControlButton extends Button implements FocusableView {
    public DropListener dropListener;
    public boolean focusing, recording;
    public int shape = GradientDrawable.RECTANGLE;

    public ControlButton(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        // First drawn with both states off, in grey.
        refresh();
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public void setFocusing(boolean focusing) {
        this.focusing = focusing;
        refresh();
    }

    public void setVideoRecording(boolean recording) {
        this.recording = recording;
        refresh();
    }

    public void refresh() {
        // A new drawable is built on each call. After changing shape, call refresh to show it.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(shape);
        // Recording wins over focusing: with both on, the button is red.
        bg.setColor(recording ? 0xFFC62828 : focusing ? 0xFFF9A825 : 0xFF455A64);
        // A white border 2 px wide.
        bg.setStroke(2, Color.WHITE);
        setBackground(bg);
    }
}
