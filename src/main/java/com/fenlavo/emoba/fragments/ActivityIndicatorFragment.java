/*
 * Shows a busy indicator as a fragment: a dimmed, clickable veil holding a rounded box with either
 * a tinted platform spinner or a dilating-dots bar. All styling lives in static fields shared by
 * every instance, so the static setters must run before a fragment's view is created, and views
 * already created keep their old look. onCreateView picks a builder by the static type. Each
 * builder colors the veil, colors and rounds the box's background layer, and tints its progress
 * widget. onViewCreated then lifts the view on the Z axis on Lollipop and later.
 */
package com.fenlavo.emoba.fragments;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.fragments.base.EMBaseFragment;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

public class ActivityIndicatorFragment extends EMBaseFragment {

    /**
     * fromName relies on valueOf, so the match is exact and case-sensitive: "Dots" works, while
     * "dots" throws IllegalArgumentException.
     */
    public enum ActivityIndicatorType {Holo, Dots;
        public static ActivityIndicatorType
        fromName(String name) {
            return ActivityIndicatorType.valueOf(name);
        }
    }

    private ProgressBar mProgressView;
    private DilatingDotsProgressBar mDilatingDotsProgressBar;

    private LinearLayout indicatorBackground;

    /**
     * These hold color resource ids, not ARGB values; each is resolved through
     * getResources().getColor when a view is built.
     */
    private static int spinnerColor = R.color.colorPrimary; //Color Refers to color theme
    private static int indicatorBackgroundColor = R.color.white;
    /**
     * Corner radius in dp; it is converted with EMDrawingUtils.dpToPx before being applied.
     */
    private static int indicatorBackgroundRadius = 5;
    private static int veilBackgroundColor = R.color.black;
    private static ActivityIndicatorType activityIndicatorType = ActivityIndicatorType.Holo;

    /**
     * Restores the colors and radius only, and leaves activityIndicatorType unchanged.
     */
    public static void resetToDefaultTheme() {
        spinnerColor = R.color.colorPrimary;
        indicatorBackgroundRadius = 5;
        indicatorBackgroundColor = R.color.white;
        veilBackgroundColor = R.color.black;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // The two cases cover both enum values, so the type chosen by setActivityIndicatorType
        // decides which layout is inflated.
        switch (activityIndicatorType) {
            case Holo:
                view = initHoloIndicator(inflater, container);
                break;
            case Dots:
                view = initDotsIndicator(inflater, container);
                break;
        }

        return view;
    }

    private View initDotsIndicator(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_dots_activity_indicator, container, false);
        view.setBackgroundColor(getResources().getColor(veilBackgroundColor));
        // setAlpha applies to the whole hierarchy, so the box and the indicator are also drawn at
        // 40% opacity, not just the veil.
        view.setAlpha(0.40f);
        // A clickable veil consumes touches, so taps are handled here instead of by the views it
        // covers.
        view.setClickable(true);

        indicatorBackground = (LinearLayout) view.findViewById(R.id.indicatorBackground);

        int pxRadius = EMDrawingUtils.dpToPx(getActivity(), indicatorBackgroundRadius);

        // Both calls target the layer with id R.id.background inside the box's background
        // drawable, so the layout's background must contain such a layer.
        EMDrawingUtils.setDrawableLayerColor(indicatorBackground.getBackground(), R.id.background, getResources().getColor(indicatorBackgroundColor));
        EMDrawingUtils.setDrawableLayerRadius(indicatorBackground.getBackground(), R.id.background, pxRadius); //Set radius for corner rounding

        // Build progress bar
        mDilatingDotsProgressBar = (DilatingDotsProgressBar) view.findViewById(R.id.progress);
        mDilatingDotsProgressBar.setDotColor(getResources().getColor(spinnerColor));
        // The dots bar is started explicitly here; the holo spinner needs no such call.
        mDilatingDotsProgressBar.show();

        return view;
    }

    private View initHoloIndicator(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_activity_indicator, container, false);
        view.setBackgroundColor(getResources().getColor(veilBackgroundColor));
        view.setAlpha(0.40f);
        view.setClickable(true);

        indicatorBackground = (LinearLayout) view.findViewById(R.id.indicatorBackground);
        int pxRadius = EMDrawingUtils.dpToPx(getActivity(), indicatorBackgroundRadius);

        EMDrawingUtils.setDrawableLayerColor(indicatorBackground.getBackground(), R.id.background, getResources().getColor(indicatorBackgroundColor));
        EMDrawingUtils.setDrawableLayerRadius(indicatorBackground.getBackground(), R.id.background, pxRadius); //Set radius for corner rounding

        // Build progress bar
        mProgressView = (ProgressBar)view.findViewById(R.id.progressBar);
        // SRC_IN keeps the spinner's shape but replaces its pixels with spinnerColor.
        mProgressView.getIndeterminateDrawable().setColorFilter(getResources().getColor(spinnerColor), PorterDuff.Mode.SRC_IN);

        // View.animate() does not exist on the oldest API levels, so this guard keeps the call off
        // them; it only sets a duration and starts nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mProgressView.animate().setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        }

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Raises the view by 200 px on the Z axis so it draws above siblings with lower
            // elevation.
            ViewCompat.setTranslationZ(this.getView(), 200);
        }

    }

    /* CONFIGURATION METHODS */

    public static void setSpinnerColor(int spinnerColor) {
        // Takes a color resource id; it affects only views created after the call.
        ActivityIndicatorFragment.spinnerColor = spinnerColor;
    }

    public static void setIndicatorBackgroundColor(int indicatorBackgroundColor) {
        ActivityIndicatorFragment.indicatorBackgroundColor = indicatorBackgroundColor;
    }

    public static void setIndicatorBackgroundRadius(int indicatorBackgroundRadius) {
        ActivityIndicatorFragment.indicatorBackgroundRadius = indicatorBackgroundRadius;
    }

    public static void setVeilBackgroundColor(int veilBackgroundColor) {
        ActivityIndicatorFragment.veilBackgroundColor = veilBackgroundColor;
    }

    public static void setActivityIndicatorType(ActivityIndicatorType activityIndicatorType) {
        // Changes which builder the next onCreateView uses; resetToDefaultTheme does not undo it.
        ActivityIndicatorFragment.activityIndicatorType = activityIndicatorType;
    }
}
