package com.garbelio.uied.dragdrop;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import controls.ControlButton;
import views.DragDropListener;
import views.LoadableView;

/**
 * The editor's canvas: a control (a LoadableView) under the finger is dragged to where it is let
 * go; let go over a ControlButton with a DropListener, it is handed to that listener. Other touches
 * go to the layout's own touch listener.
 */
public class DragDropLayout extends CenteredAbsoluteLayout {
    public DragDropListener dragDropListener;
    public View dragged;
    public float lastX, lastY;

    public DragDropLayout(Context context) {
        super(context);
    }

    public void setOnDragDropListener(DragDropListener listener) {
        dragDropListener = listener;
    }

    /** The topmost child of the given kind under x, y, or null; a ControlButton only with a DropListener. */
    View childAt(float x, float y, Class<?> kind) {
        Rect r = new Rect();
        // Scans from the last child, which is drawn on top.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            v.getHitRect(r);
            // The dragged view is skipped, so it never counts as its own drop target.
            if (v != dragged && kind.isInstance(v) && r.contains((int) x, (int) y)
                    && (kind != ControlButton.class || ((ControlButton) v).dropListener != null)) return v;
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The control is chosen only on the down event. The rest of the gesture keeps that
        // control.
        if (action == MotionEvent.ACTION_DOWN) dragged = childAt(event.getX(), event.getY(), LoadableView.class);
        // A touch that starts off any control is dispatched as usual.
        if (dragged == null) return super.dispatchTouchEvent(event);
        // Assumes every LoadableView here carries CenteredAbsoluteLayout.LayoutParams.
        LayoutParams lp = (LayoutParams) dragged.getLayoutParams();
        if (action == MotionEvent.ACTION_MOVE) {
            // Moves by the finger's step since the last event; the cast drops the fraction of each
            // step.
            lp.x += (int) (event.getX() - lastX);
            lp.y += (int) (event.getY() - lastY);
            dragged.setLayoutParams(lp);
        } else if (action == MotionEvent.ACTION_UP) {
            View target = childAt(event.getX(), event.getY(), ControlButton.class);
            View drop = dragged;
            // Cleared before the listener runs, so the gesture is over even if the listener starts
            // a new one.
            dragged = null;
            if (target != null) ((ControlButton) target).dropListener.onDrop(drop);
        }
        // Kept for every event, including the down event, so the first move measures from the
        // touch-down point.
        lastX = event.getX();
        lastY = event.getY();
        // A drag consumes the whole gesture, so children and the layout's touch listener see none
        // of it.
        return true;
    }
}
