package overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The overlay text box on a video frame, in frame pixels, as the text-position dialog edits it.
 */
public final class TextPositionState {
    public int frameWidth;
    public int frameHeight;
    public int offsetX;
    public int offsetY;
    public int pixelSize;
    public int charWidth;
    public int charHeight;
    public int textWidth;
    public int textHeight;
    public String text;

    /** Moves the text box so that its top left corner is at (x, y), kept inside the frame. */
    public void moveTo(int x, int y) {
        // When the text box is wider than the frame, the upper bound is negative and max puts the
        // box at 0.
        offsetX = Math.max(0, Math.min(x, frameWidth - textWidth));
        offsetY = Math.max(0, Math.min(y, frameHeight - textHeight));
    }

    /** The frame scaled into the view; dragging moves the text box. */
    public final class PreviewView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public PreviewView(Context context) {
            super(context);
        }

        float scale() {
            // Before the frame size is known, scale 1 avoids a division by zero.
            if (frameWidth <= 0 || frameHeight <= 0) return 1;
            // The smaller factor keeps the whole frame visible; e.g. a 1280x720 frame in a 640x480
            // view gives min(0.5, 0.667) = 0.5.
            return Math.min((float) getWidth() / frameWidth, (float) getHeight() / frameHeight);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // The height follows the frame's aspect; e.g. width 640 and a 1280x720 frame give 360,
            // and with no frame yet 4:3 gives 480.
            int height = frameWidth > 0 ? width * frameHeight / frameWidth : width * 3 / 4;
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float scale = scale();
            paint.setColor(Color.DKGRAY);
            canvas.drawRect(0, 0, frameWidth * scale, frameHeight * scale, paint);
            paint.setColor(Color.BLACK);
            canvas.drawRect(offsetX * scale, offsetY * scale, (offsetX + textWidth) * scale, (offsetY + textHeight) * scale, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(Math.max(1, textHeight * scale));
            // drawText takes the baseline, so the text sits on the box's bottom edge.
            if (text != null) canvas.drawText(text, offsetX * scale, (offsetY + textHeight) * scale, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float scale = scale();
            // View pixels go back to frame pixels, and the touch point becomes the box's top left
            // corner.
            moveTo(Math.round(event.getX() / scale), Math.round(event.getY() / scale));
            invalidate();
            // Returning true keeps the move events of the same drag coming.
            return true;
        }
    }
}
