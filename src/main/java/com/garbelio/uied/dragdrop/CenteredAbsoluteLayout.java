package com.garbelio.uied.dragdrop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The custom interface's canvas: each child sits at its x, y offset from the layout's centre.
 * overscroll and finishScroll let the columns that slide in from the edges report drags past
 * their end (kept as the overscroll amount of each column until the drag ends).
 */
public class CenteredAbsoluteLayout extends ViewGroup {
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;

        public LayoutParams(int width, int height, int x, int y) {
            super(width, height);
            this.x = x;
            this.y = y;
        }
    }

    public final float[] overscrollAmount = new float[4];

    public CenteredAbsoluteLayout(Context context) {
        super(context);
    }

    public void overscroll(int column, float amount) {
        overscrollAmount[column] += amount;
    }

    public void finishScroll() {
        java.util.Arrays.fill(overscrollAmount, 0f);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        measureChildren(widthSpec, heightSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cx = (r - l) / 2, cy = (b - t) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int x = 0, y = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                x = ((LayoutParams) child.getLayoutParams()).x;
                y = ((LayoutParams) child.getLayoutParams()).y;
            }
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            child.layout(cx + x - w / 2, cy + y - h / 2, cx + x + w - w / 2, cy + y + h - h / 2);
        }
    }
}
