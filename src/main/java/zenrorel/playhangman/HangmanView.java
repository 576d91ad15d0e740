/*
 * Draws the hangman figure for the current mistake count in one of three styles chosen by stage.
 * Stage 0 shows a prepared asset image for each count. Stages 1 and 2 draw the gallows and body
 * parts in a 1000-unit design space scaled to the view's width. In stages 1 and 2, parts for
 * earlier counts are drawn complete, while the part for the current count grows over
 * animationDuration milliseconds from animationStart, and the view keeps requesting redraws until
 * it is done. setMistakes restarts that clock; advanceStage and undoStage change the style after
 * twice the animation duration and clear the count.
 */
package zenrorel.playhangman;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;

import androidx.appcompat.widget.AppCompatImageView;

class HangmanView extends AppCompatImageView {

    /**
     * Drawing style: 0 is the image, 1 and 2 are drawn figures. advanceStage caps it at 2 and
     * undoStage stops at 0.
     */
    int stage = 0;

    private int mistakeCount = 0;
    private Bitmap backgroundBitmap = null;
    private String currentImageName = "";
    private int viewWidth = 0, viewHeight = 0;
    private Paint paint = new Paint();
    /**
     * In milliseconds; it is also used to derive the delay before a stage change.
     */
    int animationDuration = 500;
    /**
     * Zero means the clock starts at the next onDraw; setMistakes sets it back to zero.
     */
    private long animationStart = 0;
    /**
     * Written by each draw helper: true while its part is still growing. The stage methods read
     * the value left by the last helper to decide whether to post another frame.
     */
    private boolean animating = false;
    private int figureColor = Color.BLACK;

    public
    HangmanView(Context context) {
        super(context);
    }

    /**
     * Filled circle centred in the box, with a radius of half the box's width. While animating,
     * the radius grows with progress t; for example, box 440..610 has a full radius of 85 units,
     * and at t = 0.5 the radius is (int)42.5 = 42 units times the scale.
     */
    private void
    drawHead(Canvas canvas, int x1, int y1, int x2, int y2, boolean doAnimate) {
        // Scale from the 1000-unit design space to pixels; both axes use the width, e.g. a 500 px
        // wide view gives 0.5.
        float s = viewWidth / 1000.0f;
        paint.setColor(figureColor);
        if (doAnimate == false) {
            canvas.drawCircle((x1 + x2) * s / 2.0f, (y1 + y2) * s / 2.0f, (x2 - x1) * s / 2.0f,
                    paint);
        } else {
            double t = (double) (System.currentTimeMillis() - animationStart) / animationDuration;
            if (t > 1.0) {
                t = 1.0;
            }
            canvas.drawCircle((x1 + x2) * s / 2.0f, (y1 + y2) * s / 2.0f, (int) ((x2 - x1) * t / 2)
                    * s, paint);
            animating = t < 1.0;
        }
    }

    /**
     * Draws the head as an outline ring whose sweep grows from 0 to 360 degrees with progress t,
     * starting at the rightmost point of the oval. Without animation t stays 1, so the full ring
     * is drawn.
     */
    private void
    drawArcAnimated(Canvas canvas, int x1, int y1, int x2, int y2, int thickness,
            boolean doAnimate) {
        float s = viewWidth / 1000.0f;
        paint.setColor(figureColor);
        double t = 1.0;
        if (doAnimate) {
            t = (double) (System.currentTimeMillis() - animationStart) / animationDuration;
            if (t > 1.0) {
                t = 1.0;
            }
        }
        paint.setStrokeWidth(thickness * s);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(new RectF(x1 * s, y1 * s, x2 * s, y2 * s), 0.0f, (float) (t * 360), false,
                paint);
        animating = t < 1.0;
    }

    /**
     * Line from (x1,y1) toward (x2,y2) with round joins. While animating, the end point is
     * interpolated; for example, at t = 0.5 the arm 520,470 to 360,420 ends at 440,445.
     */
    private void
    drawLimb(Canvas canvas, int x1, int y1, int x2, int y2, int thickness, boolean doAnimate) {
        float s = viewWidth / 1000.0f;
        double t = 1.0;
        if (doAnimate == true) {
            t = (double) (System.currentTimeMillis() - animationStart) / animationDuration;
            if (t > 1.0) {
                t = 1.0;
            }
            x2 = (int) ((x2 - x1) * t) + x1;
            y2 = (int) ((y2 - y1) * t) + y1;
        }
        paint.setAntiAlias(true);
        paint.setColor(figureColor);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(thickness * s);
        canvas.drawLine(x1 * s, y1 * s, x2 * s, y2 * s, paint);
        // Leaves the shared paint in fill style for whatever is drawn after it.
        paint.setStyle(Paint.Style.FILL);
        animating = t < 1.0;

    }

    /**
     * Filled rectangle that, while animating, grows along its longer side only. For example, the
     * body 510..550 by 350..635 is taller than it is wide, so only its bottom edge moves down with
     * t.
     */
    private void
    drawRectPart(Canvas canvas, int x1, int y1, int x2, int y2, boolean doAnimate) {
        float s = viewWidth / 1000.0f;
        double t = 1.0;
        paint.setColor(figureColor);
        paint.setStyle(Paint.Style.FILL);
        if (doAnimate == true) {
            t = (double) (System.currentTimeMillis() - animationStart) / animationDuration;
            if (t > 1.0) {
                t = 1.0;
            }
            if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
                x2 = (int) ((x2 - x1) * t) + x1;
            } else {
                y2 = (int) ((y2 - y1) * t) + y1;
            }
            canvas.drawRect(x1 * s, y1 * s, x2 * s, y2 * s, paint);
        }
        canvas.drawRect(x1 * s, y1 * s, x2 * s, y2 * s, paint);
        animating = t < 1.0;
    }

    private void
    drawBackgroundImage(Canvas canvas) {
        String imageName;
        // Stage 0 shows one asset image per mistake count, e.g. hangman_3.jpg; it is loaded and
        // scaled only when the count or the view's size changes.
        imageName = "hangman_"+String.valueOf(mistakeCount)+".jpg";

        if (!currentImageName.equals(imageName)) {
            currentImageName = imageName;
            // If the loader yields null, nothing is drawn; because the name is already recorded,
            // the load is not retried until the count or the size changes.
            backgroundBitmap = HangmanScreen.loadAssetBitmap(imageName);
            if (backgroundBitmap != null) { // resize
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, viewWidth,
                        viewHeight, false);
            }
        }
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        }
    }

    /**
     * Draws the frames for counts 0 to mistakeCount-1 without animation, then the current count's
     * frame with its newest part animated. The newest part is the last helper called, so its
     * progress alone sets animating.
     */
    private void
    drawStageOne(Canvas canvas) {
        animating = false;

        for (int i = 0; i < mistakeCount; i++) {
            drawFrameOne(canvas, i, false);
        }

        drawFrameOne(canvas, mistakeCount, true);

        if (animating) {
            // Keeps redrawing until the growing part reaches full size.
            postInvalidate();
        }
    }

    /**
     * Gallows parts are always drawn static. Body parts 1 to 6 (head, body, two arms, two legs)
     * appear once count reaches their number, and only the part whose number equals count
     * animates. Counts above 6 draw the whole figure with nothing animated.
     */
    private void
    drawFrameOne(Canvas canvas, int count, boolean doAnimate) {
        drawRectPart(canvas, 80, 900, 360, 960, false); // base
        drawRectPart(canvas, 200, 80, 240, 960, false); //vertical beam
        drawRectPart(canvas, 200, 80, 550, 120, false); // horizontal beam
        drawRectPart(canvas, 510, 80, 550, 185, false); // rope
        if (count >= 1) {
            drawHead(canvas, 440, 180, 610, 360, doAnimate && count == 1);
        }
        if (count >= 2) {
            drawRectPart(canvas, 510, 350, 550, 635, doAnimate && count == 2); // body
        }
        if (count >= 3) {
            drawLimb(canvas, 520, 470, 360, 420, 40, doAnimate && count == 3); // arm
        }
        if (count >= 4) {
            drawLimb(canvas, 540, 470, 700, 420, 40, doAnimate && count == 4); // arm
        }
        if (count >= 5) {
            drawLimb(canvas, 520, 610, 350, 790, 40, doAnimate && count == 5); // leg
        }
        if (count >= 6) {
            drawLimb(canvas, 540, 610, 710, 790, 40, doAnimate && count == 6); // leg
        }
    }

    /**
     * Same drawing loop as drawStageOne, using the second figure style.
     */
    private void
    drawStageTwo(Canvas canvas) {
        animating = false;

        for (int i = 0; i < mistakeCount; i++) {
            drawFrameTwo(canvas, i, false);
        }

        drawFrameTwo(canvas, mistakeCount, true);

        if (animating) {
            postInvalidate();
        }
    }

    /**
     * Same layout as drawFrameOne plus a diagonal brace, and the head is drawn as a ring 20 units
     * thick instead of a filled circle.
     */
    private void
    drawFrameTwo(Canvas canvas, int count, boolean doAnimate) {
        drawRectPart(canvas, 80, 900, 360, 960, false); //foot
        drawRectPart(canvas, 200, 60, 240, 960, false); //vertical beam
        drawRectPart(canvas, 180, 80, 550, 120, false); //Horizontal beam
        drawLimb(canvas, 220, 260, 350, 100, 40, false); //diagonal beam
        drawRectPart(canvas, 510, 80, 550, 185, false); // rope
        if (count >= 1) {
            drawArcAnimated(canvas, 440, 180, 610, 360, 20, doAnimate && count == 1); //head
        }
        if (count >= 2) {
            drawRectPart(canvas, 510, 350, 550, 635, doAnimate && count == 2); // body
        }
        if (count >= 3) {
            drawLimb(canvas, 520, 470, 360, 420, 40, doAnimate && count == 3); // arm
        }
        if (count >= 4) {
            drawLimb(canvas, 540, 470, 700, 420, 40, doAnimate && count == 4); // arm
        }
        if (count >= 5) {
            drawLimb(canvas, 520, 610, 350, 790, 40, doAnimate && count == 5); // leg
        }
        if (count >= 6) {
            drawLimb(canvas, 540, 610, 710, 790, 40, doAnimate && count == 6); // leg
        }
    }

    /**
     * After twice the animation duration (1000 ms by default), which outlasts a part's growth, the
     * count is cleared and the style steps back one, never below 0.
     */
    public void
    undoStage() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void
            run() {
                mistakeCount = 0;
                if (stage > 0) {
                    stage--;
                }
                invalidate();
            }
        }, animationDuration * 2);
    }

    /**
     * After the same delay as undoStage, the count is cleared and the style steps forward one,
     * never above 2.
     */
    public void
    advanceStage() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void
            run() {
                mistakeCount = 0;
                stage++;
                if (stage > 2) {
                    stage = 2;
                }
                invalidate();
            }
        }, animationDuration * 2);
    }

    public void
    setFigureColor(int color) {
        figureColor = color;
    }

    @Override
    protected void
    onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // Starting the clock here measures progress from when the new part first appears on
        // screen, not from when setMistakes ran.
        if (animationStart == 0) {
            animationStart = System.currentTimeMillis();
        }

        // Stage values other than 0 to 2 draw nothing beyond the image view's own content.
        switch (stage) {

            case 0:
                drawBackgroundImage(canvas);
                break;

            case 1:
                drawStageOne(canvas);
                break;

            case 2:
                drawStageTwo(canvas);
                break;
        }
    }

    @Override
    protected void
    onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        currentImageName = "";  // the picture is scaled again for the new size
    }

    /**
     * An unchanged count returns early, so repeated calls do not restart the current part's
     * animation. postInvalidate allows calls from any thread.
     */
    public void
    setMistakes(int count) {
        if (mistakeCount == count) {
            return;
        }

        mistakeCount = count;
        animationStart = 0;
        postInvalidate();
    }
}
