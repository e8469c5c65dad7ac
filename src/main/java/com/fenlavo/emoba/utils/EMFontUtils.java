/*
 * Loads font files from the app's assets by family name and style, and applies them to TextViews.
 * Each loaded Typeface is kept in a static map, so a given asset is read once per process.
 * getTypeface builds a key from the family name plus a style suffix, then returns the cached
 * Typeface or creates one from "fonts/<key><ext>". The public setTypeface overloads skip null
 * names and layout-editor previews before handing off to the private overload.
 */
package com.fenlavo.emoba.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class EMFontUtils {

    /**
     * Keyed by family name plus style suffix, for example "Sans" with Typeface.BOLD gives
     * "Sans-Bold"; the extension is not part of the key.
     */
    private static final Map<String, Typeface> FONTS = new HashMap<String, Typeface>();
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";
    /**
     * When non-null, it replaces ".ttf" for every later load and is appended directly, so it needs
     * its leading dot; a key already cached is returned unchanged even if this changes.
     */
    public static String fontExt = null;

    public static Typeface getTypeface(Context context, String font, int style) {
        // check in memory if font is used for the first time (if not in memory it will be loaded and saved for later use)
        font = font.intern();
        // Any style value other than the four listed falls back to "-Regular", the same as NORMAL.
        switch (style) {
            case Typeface.BOLD:
                font += "-Bold";
                break;
            case Typeface.NORMAL:
                font += "-Regular";
                break;
            case Typeface.BOLD_ITALIC:
                font += "-BoldItalic";
                break;
            case Typeface.ITALIC:
                font += "-Italic";
                break;
            default :
                font += "-Regular";
        }
        android.graphics.Typeface t = FONTS.get(font);
        String ext = ".ttf";

        if (fontExt != null) {
            ext = fontExt;
        }

        // Only a cache miss touches the assets, for example "Sans" with BOLD and no fontExt reads
        // fonts/Sans-Bold.ttf and stores it under "Sans-Bold".
        if (t == null) {
            t = Typeface.createFromAsset(context.getAssets(), "fonts/" + font + ext);
            FONTS.put(font, t);
        }
        return t;
    }

    public static void setTypeface(TextView view, String typeface) {
        if (typeface != null && !view.isInEditMode()) {
            setTypeface(view, getTypeface(view.getContext(), typeface, Typeface.NORMAL));
        }
    }

    public static void setTypeface(TextView view, String typeface, int style) {
        if (typeface != null && !view.isInEditMode()) {
            setTypeface(view, getTypeface(view.getContext(), typeface, style));
        }
    }

    private static void setTypeface(TextView view, Typeface typeface) {
        // The subpixel flag is OR-ed into the existing paint flags, so flags already set on the
        // view are kept.
        view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        view.setTypeface(typeface);
    }
}
