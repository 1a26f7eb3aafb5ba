package com.garbelio.uied.dragdrop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The custom interface's canvas: each child is centred on its x, y (from the layout's top left),
 * at its params' size where given, else at its own.
 * overscroll and finishScroll let the columns that slide in from the edges report drags past
 * their end (kept as the overscroll amount of each column until the drag ends).
 */
public class CenteredAbsoluteLayout extends ViewGroup {
    /**
     * x and y are the child's centre in pixels from the layout's top left.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;

        public LayoutParams(int width, int height, int x, int y) {
            super(width, height);
            this.x = x;
            this.y = y;
        }
    }

    /**
     * One slot per column, so a column index must be 0 to 3.
     */
    public final float[] overscrollAmount = new float[4];

    public CenteredAbsoluteLayout(Context context) {
        super(context);
    }

    public void overscroll(int column, float amount) {
        // Amounts add up over a drag until finishScroll.
        overscrollAmount[column] += amount;
    }

    public void finishScroll() {
        java.util.Arrays.fill(overscrollAmount, 0f);
    }

    /** Lays a Centerable out again, centred on its place at its new size. */
    public static void center(layouts.Centerable view) {
        ((View) view).requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Only a width or height above 0 is exact. A value of 0, MATCH_PARENT or WRAP_CONTENT
            // lets the child choose up to the layout's size.
            child.measure(lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        }
        // The layout's own size comes from its specs, never from its children.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int x = 0, y = 0;
            // A child without these params is centred on the top left corner.
            if (child.getLayoutParams() instanceof LayoutParams) {
                x = ((LayoutParams) child.getLayoutParams()).x;
                y = ((LayoutParams) child.getLayoutParams()).y;
            }
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The right and bottom edges use w - w / 2, so an odd size keeps its exact width. For
            // example, w = 101 and x = 50 give left 0 and right 101.
            child.layout(x - w / 2, y - h / 2, x + w - w / 2, y + h - h / 2);
        }
    }
}
