// Stands in for com.baoyz.widget.PullRefreshLayout (android-PullRefreshLayout, which the Maven
// registry does not serve): a ViewGroup holding one child that can be pulled down; a pull past the
// trigger distance calls OnRefreshListener.onRefresh. While refreshing, the child stays moved down
// and the RefreshDrawable spins in the strip above it, until setRefreshing(false).
package com.baoyz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Touches reach the pull only while the layout is enabled and not refreshing, and the child, or
 * any visible view inside it, cannot scroll up. Once the finger passes the touch slop, half its
 * travel, capped at twice the trigger distance, becomes offset, which both moves the child down
 * and sizes the spinner. Letting go at or past the trigger distance starts refreshing and calls
 * the listener; otherwise the child jumps straight back to the top without animating.
 */
public class PullRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = 0.5f;

    private RefreshDrawable refreshDrawable;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private int offset;
    private final int touchSlop;
    private final int triggerDistance;
    private final int spinnerSize;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (64 * density);
        spinnerSize = (int) (32 * density);
        setWillNotDraw(false);
    }

    public void setRefreshDrawable(RefreshDrawable drawable) {
        if (refreshDrawable != null) {
            refreshDrawable.stop();
            refreshDrawable.setCallback(null);
        }
        refreshDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            placeDrawable();
            if (refreshing) {
                drawable.start();
            }
        }
        invalidate();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows or hides the refreshing state; never calls the listener. */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        dragging = false;
        setOffset(refreshing ? triggerDistance : 0);
        if (refreshDrawable != null) {
            if (refreshing) {
                refreshDrawable.setPercent(1f);
                refreshDrawable.start();
            } else {
                refreshDrawable.stop();
            }
        }
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void setOffset(int newOffset) {
        offset = newOffset;
        View target = getTarget();
        if (target != null) {
            target.offsetTopAndBottom(getPaddingTop() + offset - target.getTop());
        }
        placeDrawable();
        invalidate();
    }

    private void placeDrawable() {
        if (refreshDrawable != null) {
            // The spinner sits centred in the strip the pull has opened above the child.
            int size = Math.min(spinnerSize, Math.max(offset, 0));
            int left = (getWidth() - size) / 2;
            int top = getPaddingTop() + (offset - size) / 2;
            refreshDrawable.setBounds(left, top, left + size, top + size);
        }
    }

    /** True when the child, or a list inside it, is not at its top and should scroll instead. */
    private static boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && canScrollUp(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View target = getTarget();
        if (target != null) {
            target.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target != null) {
            int top = getPaddingTop() + offset;
            target.layout(getPaddingLeft(), top, getPaddingLeft() + target.getMeasuredWidth(), top + target.getMeasuredHeight());
        }
        placeDrawable();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshDrawable != null && (refreshing || offset > 0)) {
            refreshDrawable.draw(canvas);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == refreshDrawable || super.verifyDrawable(who);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = getTarget();
        if (!isEnabled() || refreshing || target == null || canScrollUp(target)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                int pulled = (int) Math.max(0, (ev.getY() - downY) * DRAG_RATE);
                pulled = Math.min(pulled, triggerDistance * 2);
                if (refreshDrawable != null) {
                    refreshDrawable.setPercent(Math.min(1f, pulled / (float) triggerDistance));
                }
                setOffset(pulled);
                return true;
            }
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (offset >= triggerDistance) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else {
                    setOffset(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                setOffset(0);
                return true;
        }
        return false;
    }
}
