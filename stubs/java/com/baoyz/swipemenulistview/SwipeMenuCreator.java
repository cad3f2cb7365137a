// Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator (baoyz SwipeMenuListView library, not served).
package com.baoyz.swipemenulistview;

/** Fills the menu of one row; called with a SwipeMenu whose view type is the row's adapter view type. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
