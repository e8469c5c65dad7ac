// Stands in for com.andraskindler.quickscroll.Scrollable (QuickScroll, whose only served build is
// empty): what an adapter tells a QuickScroll about its rows. The position arguments count the
// adapter's own rows, headers of the list left out; a list without groups gets group 0.
package com.andraskindler.quickscroll;

public interface Scrollable {

    /** The text the popup shows while the touch is over this row, e.g. its first letter. */
    String getIndicatorForPosition(int childposition, int groupposition);

    /** The row of the adapter the list jumps to for this touched row. */
    int getScrollPosition(int childposition, int groupposition);
}
