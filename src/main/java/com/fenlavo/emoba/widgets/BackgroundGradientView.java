/*
 * A LinearLayout that fills its canvas with a linear gradient in onDraw, so the gradient is
 * painted beneath its child views. The start color, end color and direction come from XML
 * attributes, or from changeBackgroundGradientColors at runtime. Each constructor calls
 * setWillNotDraw(false), because a ViewGroup skips onDraw otherwise.
 */
package com.fenlavo.emoba.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenlavo.emoba.R;

public class BackgroundGradientView extends LinearLayout {

    private static final String TAG = "BackgroundGradientView";
    private int startColor = Color.parseColor("#e4e9f5");
    private int endColor = Color.parseColor("#fffdf8");
    private Direction direction = Direction.horizontalLTR;

    public BackgroundGradientView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
        init(context, attrs, defStyle);
    }

    public BackgroundGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
        init(context, attrs, 0);
    }

    /**
     * The code-only constructor reads no attributes, so the default colors and horizontalLTR stay
     * in effect.
     */
    public BackgroundGradientView(Context context) {
        super(context);
        this.setWillNotDraw(false);
    }

    /**
     * The gradientDirection attribute is an index into values(), so 0 is horizontalLTR and 2 is
     * verticalTTB; reordering these changes what existing XML means.
     */
    public enum Direction {
        horizontalLTR, horizontalRTL, verticalTTB, verticalBTT, diagonalTopLeft, diagonalTopRight, diagonalBottomRight, diagonalBottomLeft
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.BackgroundGradientView, defStyle, 0);
        try {
            startColor = a.getColor(
                    R.styleable.BackgroundGradientView_startColor,
                    startColor);

            endColor = a.getColor(
                    R.styleable.BackgroundGradientView_endColor,
                    endColor);

            int direction = a.getInt(R.styleable.BackgroundGradientView_gradientDirection, 0);
            // An index of 8 or more leaves the current direction unchanged.
            if (Direction.values().length > direction)
                this.direction = Direction.values()[direction];
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            // The TypedArray is recycled in finally, so it is released even if reading fails.
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawControlBackground(canvas);
    }

    private void drawControlBackground(Canvas canvas) {

        // gradient runs from (x0, y0) to (x1, y1)
        int x0 = 0, y0 = 0;
        int x1 = 0, y1 = 0;

        // Layout-editor previews overwrite the fields with a fixed transparent-to-dark-gray pair,
        // ignoring the XML colors.
        if(isInEditMode()) {
            startColor = Color.parseColor("#00ffffff");
            endColor = Color.parseColor("#FF515151");
        }

        Paint paint = new Paint();

        // Each case moves the start or end point to the opposite edge, for example
        // diagonalTopRight on a 200x100 view runs from (200,0) to (0,100).
        switch (direction) {
            case verticalBTT:
                y0 = getHeight();
                break;
            case verticalTTB:
                y1 = getHeight();
                break;
            case horizontalRTL:
                x0 = getWidth();
                break;
            case horizontalLTR:
                x1 = getWidth();
                break;
            case diagonalTopLeft:
                y1 = getHeight();
                x1 = getWidth();
                break;
            case diagonalTopRight:
                y1 = getHeight();
                x0 = getWidth();
                break;
            case diagonalBottomLeft:
                y0 = getHeight();
                x1 = getWidth();
                break;
            case diagonalBottomRight:
                y0 = getHeight();
                x0 = getWidth();
                break;
        }

        // The colors blend from start to end over the first 85% of the line, and the last 15% is
        // solid end color; CLAMP extends the edge colors beyond both points.
        paint.setShader(
                new LinearGradient(
                        x0, y0, x1, y1,
                        new int[]{startColor, endColor, endColor},
                        new float[]{0, 0.85f, 1},
                        Shader.TileMode.CLAMP));

        canvas.drawPaint(paint);
    }

    /**
     * Scales each RGB channel by factor and keeps alpha, for example red 200 with factor 0.8 gives
     * 160; Math.max keeps a negative product at 0.
     */
    public static int darker(final int color, final float factor) {
        final int a = Color.alpha(color);
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);

        return Color.argb(a,
                Math.max((int) (r * factor), 0),
                Math.max((int) (g * factor), 0),
                Math.max((int) (b * factor), 0));
    }

    /**
     * invalidate redraws with the new colors, but in edit mode onDraw still overrides them.
     */
    public void changeBackgroundGradientColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        requestLayout();
        invalidate();
    }

}
