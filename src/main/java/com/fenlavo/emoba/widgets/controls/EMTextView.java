/*
 * A plain AppCompatTextView subclass that adds nothing of its own; each of its three constructors
 * hands straight to the matching parent constructor, so it can be built in code or inflated from a
 * layout.
 */
package com.fenlavo.emoba.widgets.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The library's text view.
 */
public class EMTextView extends AppCompatTextView {

    public EMTextView(Context context) {
        super(context);
    }

    public EMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EMTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
