// Stands in for com.andraskindler.quickscroll.QuickScroll (QuickScroll, whose only served build is
// empty): a touch strip beside a ListView. Touching or dragging along it picks the row at the same
// fraction of the list, shows that row's indicator (from the Scrollable) in a popup over the list,
// and jumps the list to the position the Scrollable gives.
package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class QuickScroll extends View {

    public static final int GREY_DARK = Color.parseColor("#E0585858");

    private ListView listView;
    private Scrollable scrollable;
    private TextView popup;

    public QuickScroll(Context context) {
        super(context);
    }

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds the strip to the list and the adapter's Scrollable. There is one kind (a popup
     * indicator) and one look, so type and style are accepted as they come. The popup is added to
     * this view's parent, centred over it.
     */
    public void init(int type, ListView list, Scrollable scrollable, int style) {
        this.listView = list;
        this.scrollable = scrollable;
        if (popup == null) {
            popup = new TextView(getContext());
            popup.setGravity(Gravity.CENTER);
            popup.setTextSize(32f);
            popup.setVisibility(GONE);
            setPopupColor(GREY_DARK, GREY_DARK, 1, Color.WHITE, 10f);
            ViewParent parent = getParent();
            if (parent instanceof RelativeLayout) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                ((RelativeLayout) parent).addView(popup, lp);
            } else if (parent instanceof FrameLayout) {
                ((FrameLayout) parent).addView(popup, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            } else if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).addView(popup);
            }
        }
    }

    /** Gives the popup a fixed width of this many ems. */
    public void setFixedSize(int ems) {
        if (popup != null) {
            popup.setEms(ems);
        }
    }

    public void setPopupColor(int backgroundColor, int borderColor, int borderWidthDp, int textColor, float cornerRadiusDp) {
        if (popup == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setStroke((int) (borderWidthDp * density), borderColor);
        background.setCornerRadius(cornerRadiusDp * density);
        popup.setBackground(background);
        popup.setTextColor(textColor);
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        if (popup != null) {
            popup.setPadding(left, top, right, bottom);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE && popup != null) {
            popup.setVisibility(GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listView == null || scrollable == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (popup != null) {
                    popup.setVisibility(GONE);
                }
                return true;
        }
        return false;
    }

    private void scrollTo(float y) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null || getHeight() == 0) {
            return;
        }
        // The list's adapter counts its header and footer rows too; the Scrollable knows only its own.
        int headers = listView.getHeaderViewsCount();
        int count = adapter.getCount() - headers - listView.getFooterViewsCount();
        if (count <= 0) {
            return;
        }
        int row = (int) (y / getHeight() * count);
        row = Math.max(0, Math.min(count - 1, row));
        if (popup != null) {
            popup.setText(scrollable.getIndicatorForPosition(row, 0));
            popup.setVisibility(VISIBLE);
        }
        listView.setSelection(headers + scrollable.getScrollPosition(row, 0));
    }
}
