package com.fenlavo.emoba.widgets.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.fenlavo.emoba.utils.EMFontUtils;

/**
 * The library's button, which can take an asset font by name.
 */
public class EMButton extends AppCompatButton {

    public EMButton(Context context) {
        super(context);
    }

    public EMButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EMButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses the font "fonts/&lt;typeface&gt;-Regular.ttf" from the assets (see EMFontUtils). Null
     * leaves the font unchanged.
     */
    public void setTypeface(String typeface) {
        EMFontUtils.setTypeface(this, typeface);
    }
}
