/*
 * An image button that draws its own label, choosing a font size and a horizontal squeeze so that
 * one or two lines of text fit inside the view. setText stores the string and re-runs
 * onSizeChanged with the current size. That calls fitTextSize, which measures at a reference size
 * of 50 and may split the text at the space nearest the middle, and then fitTextScale, which
 * narrows the glyphs if needed and computes the baseline. onDraw then paints an optional rounded
 * background and the text with the shared paint those steps configured. A touch listener shrinks
 * the button to 80% while pressed and restores it on release or cancel.
 */
package zenrorel.playhangman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

public class AutoSizeTextView extends androidx.appcompat.widget.AppCompatImageButton {

    /**
     * Shared by measuring and drawing: the text size and horizontal scale set by fitTextSize and
     * fitTextScale stay on it and are what onDraw uses.
     */
    Paint paint;
    String text = "";
    /**
     * baselineY is the distance from the bottom edge up to the last line's baseline, computed in
     * fitTextScale; viewWidth and viewHeight mirror the last size passed to onSizeChanged.
     */
    int baselineY, viewWidth, viewHeight;
    /**
     * Zero means onDraw paints no rounded background; any other value is painted by onDraw in
     * place of the platform background.
     */
    private int backgroundColor = 0;
    /**
     * Covers the whole view and is reset on every size change; it is the rounded rectangle filled
     * with backgroundColor.
     */
    private RectF bounds = new RectF();
    private int textColor = 0;

    public
    AutoSizeTextView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Returns the largest font size, capped at 50, at which the text fits in 80% of the view's
     * width and height. The text is measured at size 50 and the result is scaled linearly. For
     * example, a view 300 wide with text 600 wide gives 0.8*300/600*50 = 20, while a view 400 high
     * with text 100 high gives 160, capped to 50; the smaller value, 20, is returned.
     */
    private float
    measureText(String text) {
        paint.setTextSize(50.0f);
        // Resets any squeeze left by an earlier fitTextScale, so the widths are measured at
        // natural width.
        paint.setTextScaleX(1.0f);
        Rect bounds = new Rect();
        int width, height;
        int pos = text.indexOf("\n");
        if (pos == -1) {
            paint.getTextBounds(text, 0, text.length(), bounds);
            width = bounds.right - bounds.left;
            height = bounds.bottom - bounds.top;
        } else {
            String line = text.substring(0, pos);
            paint.getTextBounds(line, 0, line.length(), bounds);
            int w1 = bounds.right - bounds.left;
            int h1 = bounds.bottom - bounds.top;
            line = text.substring(pos + 1);
            paint.getTextBounds(line, 0, line.length(), bounds);
            int w2 = bounds.right - bounds.left;
            int h2 = bounds.bottom - bounds.top;
            width = w1 > w2 ? w1 : w2;
            height = h1 + h2;
            // Adds a fifth of the combined height as room between the lines, e.g. 40+40 = 80
            // becomes 96.
            height += height / 5;
        }
        float sizeV = 0.8f * viewHeight / height * 50.0f;
        float sizeH = 0.8f * viewWidth / width * 50.0f;
        if (sizeV > 50.0f) {
            sizeV = 50.0f;
        }
        if (sizeH > 50.0f) {
            sizeH = 50.0f;
        }
        return sizeV < sizeH ? sizeV : sizeH;
    }

    /**
     * Returns the index of the space closest to the middle of the string, or -1 if there is none.
     * Spaces are walked left to right, stopping once the next one is farther from the middle than
     * the current one; on a tie the later space wins. For "one two three" (length 13, middle 6),
     * the spaces at 3 and 7 are 3 and 1 away, so 7 is returned.
     */
    private int findWordBreak(String text) {
        int pos = -1;
        while (true) {
            int pos2 = text.indexOf(" ", pos + 1);
            if (pos2 < 0) {
                break;
            }
            if (pos == -1) {
                pos = pos2;
                continue;
            }
            int dev1 = pos - text.length() / 2;
            if (dev1 < 0) {
                dev1 = -dev1;
            }
            int dev2 = pos2 - text.length() / 2;
            if (dev2 < 0) {
                dev2 = -dev2;
            }
            if (dev1 < dev2) {
                break;
            }
            pos = pos2;
        }
        return pos;
    }

    private void
    initPaint() {
        paint = new TextPaint();
        // Center alignment makes the x passed to drawText the horizontal middle of each line.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        // Captured so that the anonymous listener animates this button.
        final View view = this;

        // shrink the view while pressed
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean
            onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(0.8f)
                                .scaleY(0.8f)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setDuration(100)
                                .start();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(1.0f)
                                .scaleY(1.0f)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setDuration(100)
                                .start();
                        break;

                }
                // Returning false leaves the event unconsumed, so the button's normal press and
                // click handling still runs after the animation starts.
                return false;
            }
        });
    }

    /**
     * Must run after fitTextSize, because it measures with the paint's current text size. It sets
     * baselineY so the text block is centred vertically. If the widest line is wider than the
     * space inside the padding, it narrows the glyphs through text scale X; for example, 300 px
     * available for a 400 px line gives a scale of 0.75.
     */
    void
    fitTextScale() {
        paint.setTextScaleX(1.0f);
        Rect bounds = new Rect();
        int width, height;
        int pos = text.indexOf("\n");
        if (pos == -1) {
            paint.getTextBounds(text, 0, text.length(), bounds);
            width = bounds.right - bounds.left;
            height = bounds.bottom - bounds.top;
        } else {
            String line = text.substring(0, pos);
            paint.getTextBounds(line, 0, line.length(), bounds);
            int w1 = bounds.right - bounds.left;
            int h1 = bounds.bottom - bounds.top;
            line = text.substring(pos + 1);
            paint.getTextBounds(line, 0, line.length(), bounds);
            int w2 = bounds.right - bounds.left;
            int h2 = bounds.bottom - bounds.top;
            width = w1 > w2 ? w1 : w2;
            height = h1 + h2;
        }
        int h = (viewHeight - height) / 2;
        // bounds holds the last measured line, the second one when the text is split. Its bottom
        // is the descent below the baseline, so adding half the spare height gives the baseline's
        // distance from the bottom edge.
        baselineY = bounds.bottom + h;
        float ratio = (float) (viewWidth - this.getPaddingLeft() - this.getPaddingRight()) /
                width;
        if (ratio < 1.0f) {
            paint.setTextScaleX(ratio);
        }
    }

    /**
     * Compares the size for the text on one line with the size for the text split at the space
     * nearest the middle, and keeps whichever is larger. When the split wins, the text field
     * itself is rewritten with a newline, so getText returns the split form and later refits start
     * from it.
     */
    void
    fitTextSize() {
        // Empty text leaves the paint's size as it was.
        if (text.length() == 0) {
            return;
        }
        float sizeNoBreak = measureText(text);
        float size = sizeNoBreak;
        int pos = findWordBreak(text);
        // A space at index 0 would leave an empty first line, so only later positions are tried.
        if (pos > 0) {
            String text2 = text.substring(0, pos) + "\n" + text.substring(pos + 1);
            float size2 = measureText(text2);
            if (size2 > size) {
                size = size2;
                text = text2;

            }
        }
        paint.setTextSize(size);
    }

    public String
    getText() {
        return text;
    }

    /**
     * Draws the background first so the text lands on top of it. Text is centred at x =
     * viewWidth/2. For two lines, the second line sits on the computed baseline and the first is
     * drawn one ascent above it; ascent is negative, so adding it moves upward.
     */
    @Override
    protected void
    onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (backgroundColor != 0) {
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(bounds, viewWidth / 5, viewHeight / 5, paint);
        }

        paint.setColor(textColor);

        int x = viewWidth / 2;
        int y = viewHeight - baselineY;
        int pos = text.indexOf("\n");
        if (pos == -1) {
            canvas.drawText(text, x, y, paint);
        } else {
            String line = text.substring(0, pos);
            canvas.drawText(text.substring(pos + 1), x, y, paint);
            canvas.drawText(line, x, (int) (y + paint.ascent()), paint);
        }
    }

    /**
     * Also called directly by setText with the unchanged size, so every text change refits. A zero
     * width or height, as before layout, still records the size and bounds but skips fitting.
     */
    @Override
    protected void
    onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        bounds.left = 0.0f;
        bounds.top = 0.0f;
        bounds.right = w;
        bounds.bottom = h;

        if (w == 0 || h == 0) {
            return;
        }
        fitTextSize();
        fitTextScale();
        invalidate();
    }

    /**
     * Keeps the colour for the rounded rectangle drawn in onDraw and makes the platform background
     * transparent, so a square fill does not show at the corners.
     */
    @Override
    public void
    setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(Color.TRANSPARENT);
        invalidate();
    }

    public void
    setText(CharSequence msg) {
        text = msg.toString();
        // Re-running the resize path refits the new text at the current size. Before layout both
        // sizes are zero, so only the string is stored.
        AutoSizeTextView.this.onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    public void
    setTextColor(int color) {
        // Applied by the next onDraw.
        textColor = color;
    }
}
