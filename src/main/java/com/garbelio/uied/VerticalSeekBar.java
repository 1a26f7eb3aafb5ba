package com.garbelio.uied;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.SeekBar;

import widgets.HostView;

/**
 * A slider turned upright. A passive one (in the editor) takes no touches, so it can be dragged.
 */
public class VerticalSeekBar extends SeekBar implements HostView {
    public boolean passive;

    public VerticalSeekBar(Context context) {
        super(context);
        // Rotating by 270 degrees puts the minimum at the bottom and the maximum at the top. The
        // rotation only changes drawing, so the view's layout bounds stay horizontal.
        setRotation(270);
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public void setOnVSeekBarChangeListener(OnSeekBarChangeListener listener) {
        setOnSeekBarChangeListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A passive bar answers false, so the touch is left to the parent, which can then drag it.
        return !passive && super.onTouchEvent(event);
    }
}
