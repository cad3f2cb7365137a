// Stand-in for com.baoyz.swipemenulistview.SwipeMenu (baoyz SwipeMenuListView library, not served).
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The items of one row's menu, built by a SwipeMenuCreator for the row's adapter view type. */
public class SwipeMenu {
    private final int viewType;
    private final List<SwipeMenuItem> items = new ArrayList<>();

    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() { return viewType; }
    public void addMenuItem(SwipeMenuItem item) { items.add(item); }
    public SwipeMenuItem getMenuItem(int index) { return items.get(index); }
    public List<SwipeMenuItem> getMenuItems() { return items; }
}
