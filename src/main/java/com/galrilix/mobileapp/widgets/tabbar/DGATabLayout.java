/*
 * A TabLayout whose tabs are inflated custom views with fixed text and icons chosen by page
 * position, instead of titles from the adapter. setTabsFromPagerAdapter clears the tabs and adds
 * one per adapter page. Each tab's view is stored as its tag, so callers can later fetch it and
 * pass it to updateSelectedTab to swap its background between selected and unselected colors.
 */
package com.galrilix.mobileapp.widgets.tabbar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilix.mobileapp.R;

public class DGATabLayout extends TabLayout {

    public enum TabValues {
        Overview, Contacts, Service, Schedule, More
    }

    public DGATabLayout(Context context) {
        super(context);
    }

    public DGATabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DGATabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //Create custom tabs
    @Override
    public void setTabsFromPagerAdapter(@NonNull PagerAdapter adapter) {
        // Clearing first keeps repeated calls from stacking duplicate tabs.
        this.removeAllTabs();

        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View tabView = getPageTabView(i);
            addTab(newTab()
                    .setCustomView(tabView)
                    .setTag(tabView));
        }
    }

    public View getPageTabView(int position) {
        View view = null;

        // Only positions 0 to 4 are mapped, in the same order as SectionsPagerAdapter's pages; any
        // other position returns null, so such a tab gets no custom view.
        switch (position) {
            case 0:
                view = createTabView("Overview", R.drawable.overview_icon);
                break;

            case 1:
                view = createTabView("Contacts", R.drawable.contacts_icon);
                break;

            case 2:
                view = createTabView("Service", R.drawable.service_icon);
                break;

            case 3:
                view = createTabView("Schedule", R.drawable.schedule_icon);
                break;

            case 4:
                view = createTabView("Test Status", R.drawable.more_bypass);
                break;
        }

        return view;
    }

    private View createTabView(String tabText, final int drawable) {
        return createTabView(tabText, drawable, false);
    }
    private View createTabView(String tabText, final int drawable, final boolean showShadow) {
        // With a null root, the layout's own root layout params are not applied; each tab starts
        // in the dga_tab_unselected color.
        View tabView= LayoutInflater.from(this.getContext()).inflate(R.layout.dga_tab_layout, null);
        tabView.setBackgroundColor(this.getContext().getResources().getColor(R.color.dga_tab_unselected));

        // The shadow view is shown only on request; the two-argument overload always passes false.
        if(showShadow) {
            tabView.findViewById(R.id.shadow).setVisibility(View.VISIBLE);
        }

        ((TextView)tabView.findViewById(R.id.textView)).setText(tabText);
        ((ImageView)tabView.findViewById(R.id.imageView)).setImageResource(drawable);

        return tabView;
    }

    public View updateSelectedTab(View view, boolean isSelected) {
        // A null view is returned unchanged; otherwise the same view is returned after recoloring.
        if(view != null) {
            int tabColor = R.color.tab_unselected;
            if (isSelected) {
                tabColor = R.color.dga_tab_selected;
            }

            view.setBackgroundColor(getResources().getColor(tabColor));
        }

        return view;
    }

}
