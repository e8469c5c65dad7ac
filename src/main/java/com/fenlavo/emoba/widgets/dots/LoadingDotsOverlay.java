package com.fenlavo.emoba.widgets.dots;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.fenlavo.emoba.utils.EMDrawingUtils;

/**
 * A veil with LoadingDots in its middle, shown over a screen or a cell while something loads. It
 * takes the touches meant for what is under it.
 */
public class LoadingDotsOverlay extends FrameLayout {

    private LoadingDots loadingDots;

    public LoadingDotsOverlay(Context context) {
        super(context);
        init(context);
    }

    public LoadingDotsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingDotsOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        loadingDots = new LoadingDots(context);
        addView(loadingDots, new LayoutParams(EMDrawingUtils.dpToPx(context, 72),
                EMDrawingUtils.dpToPx(context, 36), Gravity.CENTER));
    }

    /**
     * The dots swell from startColor, which also fills the small canvas behind them, to
     * endColor.
     */
    public void setDotColors(int startColor, int endColor) {
        loadingDots.setBackgroundCanvasColor(startColor);
        loadingDots.setForegroundCanvasColor(endColor);
    }

    public void setOverlayBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void show() {
        setVisibility(VISIBLE);
        loadingDots.startLoadingAnimation();
    }

    public void hide() {
        loadingDots.stopLoadingAnimation();
        setVisibility(GONE);
    }
}
