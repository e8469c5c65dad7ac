/*
 * Paints a rounded canvas in backgroundCanvasColor and, over it, either three pulsing dots or a
 * checkmark that strokes itself in. At most one ValueAnimator runs at a time. It goes from 0 to 1,
 * writes either phase (looping forever for the dots) or checkmarkProgress (once, for the
 * checkmark), and invalidates on each frame so that onDraw repaints from those two fields.
 * checkmarkProgress picks the picture: at 0 or above the checkmark, below 0 the dots.
 */
package com.fenlavo.emoba.widgets.dots;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.fenlavo.emoba.R;

/**
 * A busy indicator drawn on a rounded canvas of backgroundCanvasColor: three dots that in turn
 * swell and take on foregroundCanvasColor, then fade back into the canvas. It can end in a
 * checkmark.
 */
public class LoadingDots extends View {

    private static final int DOT_COUNT = 3;
    /**
     * One loop of the dots lasts 900 ms; in it each dot swells and fades once.
     */
    private static final long CYCLE_MS = 900;
    private static final long CHECKMARK_MS = 400;

    /**
     * By default the canvas is fully transparent and the dots peak at opaque black; both setters
     * repaint at once.
     */
    private int backgroundCanvasColor = 0x00000000;
    private int foregroundCanvasColor = 0xFF000000;

    /**
     * The canvas, the dots and the checkmark share this paint, so each draw step sets the style it
     * needs before painting.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private final RectF canvasRect = new RectF();
    private ValueAnimator animator;
    // Position in the dots' cycle, 0..1.
    private float phase = 0;
    // How much of the checkmark is drawn, 0..1; below 0 while no checkmark is shown.
    private float checkmarkProgress = -1;

    public LoadingDots(Context context) {
        super(context);
    }

    public LoadingDots(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingDots(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getBackgroundCanvasColor() {
        return backgroundCanvasColor;
    }

    public void setBackgroundCanvasColor(int backgroundCanvasColor) {
        this.backgroundCanvasColor = backgroundCanvasColor;
        invalidate();
    }

    public int getForegroundCanvasColor() {
        return foregroundCanvasColor;
    }

    public void setForegroundCanvasColor(int foregroundCanvasColor) {
        this.foregroundCanvasColor = foregroundCanvasColor;
        invalidate();
    }

    public void startLoadingAnimation() {
        // Going back below 0 makes onDraw switch from a finished checkmark back to the dots.
        checkmarkProgress = -1;
        runAnimator(CYCLE_MS, ValueAnimator.INFINITE, false);
    }

    /**
     * Stops the dots and draws a checkmark in their place.
     */
    public void showSuccessCheckmarkAnimation() {
        checkmarkProgress = 0;
        // A repeat count of 0 runs the animator once, so checkmarkProgress ends at 1 and the whole
        // checkmark stays until the dots are started or stopped.
        runAnimator(CHECKMARK_MS, 0, true);
    }

    public void stopLoadingAnimation() {
        cancelAnimator();
        // The dots freeze at phase 0: the first dot at rest, the other two at about 0.87 of their
        // peak.
        phase = 0;
        checkmarkProgress = -1;
        invalidate();
    }

    private void runAnimator(long duration, int repeatCount, final boolean checkmark) {
        // A new start replaces any running animator instead of running beside it.
        cancelAnimator();
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(duration);
        animator.setRepeatCount(repeatCount);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (checkmark) {
                    checkmarkProgress = (float) animation.getAnimatedValue();
                } else {
                    phase = (float) animation.getAnimatedValue();
                }
                invalidate();
            }
        });
        animator.start();
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // This ends the infinite dot loop once the view leaves the window.
        cancelAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float corner = getResources().getDimension(R.dimen.em_corner_radius);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundCanvasColor);
        canvasRect.set(0, 0, width, height);
        canvas.drawRoundRect(canvasRect, corner, corner, paint);

        // The picture fits a square whose side is the height or half the width, whichever is
        // smaller: a 144 x 72 px view gives size 72, dots of radius 9 and a checkmark half-size of
        // 21.6.
        float size = Math.min(height, width / 2);
        if (checkmarkProgress >= 0) {
            drawCheckmark(canvas, width / 2, height / 2, size * 0.3f);
        } else {
            drawDots(canvas, width / 2, height / 2, size / 8);
        }
    }

    private void drawDots(Canvas canvas, float centerX, float centerY, float radius) {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < DOT_COUNT; i++) {
            // Each dot runs a third of a cycle behind the one before it.
            float dotPhase = (phase - (float) i / DOT_COUNT + 1) % 1;
            // Strength goes 0, 1, 0 over each dot's cycle; at phase 0.5 the first dot is at 1 and
            // the other two are at sin(pi/6) = sin(5pi/6) = 0.5.
            float strength = (float) Math.sin(dotPhase * Math.PI);
            paint.setColor((int) colorEvaluator.evaluate(strength, backgroundCanvasColor, foregroundCanvasColor));
            // The dots sit three radii apart around the centre, at offsets -3r, 0 and +3r.
            float x = centerX + (i - (DOT_COUNT - 1) / 2f) * radius * 3;
            canvas.drawCircle(x, centerY, radius * (0.6f + 0.4f * strength), paint);
        }
    }

    private void drawCheckmark(Canvas canvas, float centerX, float centerY, float halfSize) {
        Path checkmark = new Path();
        // With half-size h the points are the left middle, a low vertex at (-h/3, +2h/3) and the
        // top right at (+h, -2h/3); y grows downward.
        checkmark.moveTo(centerX - halfSize, centerY);
        checkmark.lineTo(centerX - halfSize / 3, centerY + halfSize * 2 / 3);
        checkmark.lineTo(centerX + halfSize, centerY - halfSize * 2 / 3);
        PathMeasure measure = new PathMeasure(checkmark, false);
        Path drawn = new Path();
        // Only the first checkmarkProgress fraction of the path's length is copied into drawn, so
        // the stroke grows from its left end.
        measure.getSegment(0, measure.getLength() * checkmarkProgress, drawn, true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The stroke is a quarter of the half-size but never under 2 px, so a half-size of 21.6
        // gives 5.4.
        paint.setStrokeWidth(Math.max(2, halfSize / 4));
        paint.setColor(foregroundCanvasColor);
        canvas.drawPath(drawn, paint);
    }
}
