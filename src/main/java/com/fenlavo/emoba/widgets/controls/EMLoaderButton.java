/*
 * A composite control that swaps a label button for a loading-dots animation. init stores the XML
 * attributes in nullable fields. onFinishInflate, which runs when the view is inflated from XML,
 * then inflates the child layout, finds button and loadingDots, and applies those fields to them.
 * The animation methods toggle the visibility of the two children and record animationState. Most
 * setters skip a null button, but setAnimationBackgroundColor and setupBackgroundColor require the
 * children to exist.
 */
package com.fenlavo.emoba.widgets.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMColorUtils;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.fenlavo.emoba.utils.EMFontUtils;
import com.fenlavo.emoba.widgets.dots.LoadingDots;

public class EMLoaderButton extends RelativeLayout {

    /**
     * A null field means "not set". With attrs, buttonBackground and foregroundColor always get
     * values, while backgroundColor stays null unless it is given.
     */
    private Integer buttonBackground = null;
    private Integer foregroundColor = null;
    private Integer backgroundColor = null;
    private String typeface = null;
    private String labelText = null;

    public enum AnimationState {
        notAnimating, animating, success
    }

    /**
     * Both children are assigned only in onFinishInflate and stay null before then.
     */
    EMButton button;
    LoadingDots loadingDots;

    /**
     * Reported by getAnimationState; only the three animation methods change it.
     */
    private AnimationState animationState = AnimationState.notAnimating;

    public EMLoaderButton(Context context) {
        super(context);
        // Passing null attrs makes init read nothing, so every styling field stays null.
        init(context, null, -1);
    }

    public AnimationState getAnimationState() {
        return animationState;
    }

    public EMLoaderButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1);
    }

    public EMLoaderButton(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    protected void init(final Context context, AttributeSet attrs, final int defStyleAttr) {

        if(attrs != null) {
            final TypedArray a =
                    context.obtainStyledAttributes(attrs, R.styleable.EMLoaderButton, defStyleAttr, 0);

            typeface = a.getString(R.styleable.EMLoaderButton_typeface);
            // With attrs, the background and the foreground color always get values (defaulting to
            // btn_rounded and black). Only a given background color builds the selector set
            // later, which replaces this background resource.
            buttonBackground = a.getResourceId(R.styleable.EMLoaderButton_buttonBackground, R.drawable.btn_rounded);
            backgroundColor = a.hasValue(R.styleable.EMLoaderButton_backgroundColor)
                    ? a.getColor(R.styleable.EMLoaderButton_backgroundColor, Color.BLACK) : null;
            foregroundColor = a.getColor(R.styleable.EMLoaderButton_foregroundColor, Color.BLACK);
            labelText = a.getString(R.styleable.EMLoaderButton_labelText);
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout is attached to this view, and this must happen before the findViewById calls
        // below.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_em_loader_button, this);

        button = (EMButton) findViewById(R.id.button);
        loadingDots = (LoadingDots) findViewById(R.id.loadingDots);

        // EMFontUtils ignores a null typeface, so a missing attribute keeps the button's default
        // font.
        EMFontUtils.setTypeface(button, typeface);

        // The dots start hidden, so only the button shows until animateLoginDots.
        loadingDots.setVisibility(View.GONE);
        if (labelText != null) {
            button.setText(labelText);
        }
        if (buttonBackground != null) {
            button.setBackgroundResource(buttonBackground);
        }
        // Builds a selector from the disabled gray, the color and a copy darkened by 0.2, and it
        // replaces the resource background set just above.
        if (backgroundColor != null) {
            loadingDots.setBackgroundCanvasColor(backgroundColor);
            StateListDrawable stateListDrawable = EMDrawingUtils.makeSelector(getContext(),
                    ContextCompat.getColor(getContext(), R.color.button_disabled_gray), backgroundColor, EMColorUtils.darken(backgroundColor, 0.2f));
            button.setBackground(stateListDrawable);
        }
        if (foregroundColor != null) {
            loadingDots.setForegroundCanvasColor(foregroundColor);
            button.setTextColor(foregroundColor);
        }
    }

    public void setAnimationBackgroundColor(int backgroundColor) {
        loadingDots.setBackgroundCanvasColor(backgroundColor);
    }

    public void setTypeface(String typeface) {
        if (button != null)
            button.setTypeface(typeface);
    }

    /**
     * The button is hidden and the dots are shown and started; the state changes even if the
     * children are missing.
     */
    public void animateLoginDots() {
        animationState = AnimationState.animating;
        if (button != null)
            button.setVisibility(GONE);
        if (loadingDots != null) {
            loadingDots.setVisibility(VISIBLE);
            loadingDots.startLoadingAnimation();
        }
    }
    /**
     * The dots' visibility is not changed here, so the checkmark shows only if the dots were
     * already made visible, for example by animateLoginDots.
     */
    public void completeLoginAnimation() {
        animationState = AnimationState.success;
        if (button != null)
            button.setVisibility(GONE);
        if (loadingDots != null)
            loadingDots.showSuccessCheckmarkAnimation();
    }
    /**
     * Restores the button, and hides and stops the dots.
     */
    public void endLoginAnimation() {
        animationState = AnimationState.notAnimating;
        if (button != null)
            button.setVisibility(VISIBLE);
        if (loadingDots != null)
            loadingDots.setVisibility(GONE);
        if (loadingDots != null)
            loadingDots.stopLoadingAnimation();
    }

    public void setTextColor(int textColor) {
        if (button != null)
        button.setTextColor(textColor);
    }

    /**
     * Clicks go to the inner button rather than to this layout, so a listener set before inflation
     * is dropped.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        if (button != null)
        button.setOnClickListener(onClickListener);
    }

    /**
     * Only the inner button is enabled or disabled, and this layout's own enabled state is left as
     * it is.
     */
    public void setEnabled(boolean enabled) {
        if (button != null)
            button.setEnabled(enabled);
    }

    /**
     * Updates the field and rebuilds the same selector as onFinishInflate, which requires the
     * children to exist.
     */
    public void setupBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        loadingDots.setBackgroundCanvasColor(this.backgroundColor);

        StateListDrawable stateListDrawable = EMDrawingUtils.makeSelector(getContext(),
                ContextCompat.getColor(getContext(), R.color.button_disabled_gray), this.backgroundColor, EMColorUtils.darken(this.backgroundColor, 0.2f));
        this.button.setBackground(stateListDrawable);
    }

    public EMButton getButton() {
        return button;
    }
    public LoadingDots getLoadingDots() {
        return loadingDots;
    }
}
