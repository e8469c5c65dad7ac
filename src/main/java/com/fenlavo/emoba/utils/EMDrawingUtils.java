package com.fenlavo.emoba.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import com.fenlavo.emoba.R;

/**
 * Sizes and drawables.
 */
public class EMDrawingUtils {

    /**
     * Density-independent pixels to pixels, rounded. For example, 5 dp is 10 px at 2x density.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The layer with layerId of a LayerDrawable, made independent of other views that use the
     * same drawable resource. Null when there is no such layer.
     */
    private static Drawable findLayer(Drawable drawable, int layerId) {
        if (!(drawable instanceof LayerDrawable)) {
            return null;
        }
        return ((LayerDrawable) drawable.mutate()).findDrawableByLayerId(layerId);
    }

    /**
     * Fills the layer with layerId (a shape, a colour or any other drawable, which is tinted) with
     * color.
     */
    public static void setDrawableLayerColor(Drawable drawable, int layerId, int color) {
        Drawable layer = findLayer(drawable, layerId);
        if (layer instanceof GradientDrawable) {
            ((GradientDrawable) layer).setColor(color);
        } else if (layer instanceof ColorDrawable) {
            ((ColorDrawable) layer).setColor(color);
        } else if (layer != null) {
            layer.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rounds the corners of the layer with layerId, when it is a shape.
     */
    public static void setDrawableLayerRadius(Drawable drawable, int layerId, int radiusPx) {
        Drawable layer = findLayer(drawable, layerId);
        if (layer instanceof GradientDrawable) {
            ((GradientDrawable) layer).setCornerRadius(radiusPx);
        }
    }

    private static GradientDrawable roundedShape(Context context, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(context.getResources().getDimension(R.dimen.em_corner_radius));
        shape.setColor(color);
        return shape;
    }

    /**
     * A button background with rounded corners: disabledColor when disabled, pressedColor while
     * pressed, normalColor otherwise.
     */
    public static StateListDrawable makeSelector(Context context, int disabledColor, int normalColor, int pressedColor) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{-android.R.attr.state_enabled}, roundedShape(context, disabledColor));
        selector.addState(new int[]{android.R.attr.state_pressed}, roundedShape(context, pressedColor));
        selector.addState(new int[]{}, roundedShape(context, normalColor));
        return selector;
    }

    /**
     * The drawable drawn into a width x height bitmap, so that its intrinsic size is that size.
     */
    public static Drawable resizeDrawable(Context context, Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
