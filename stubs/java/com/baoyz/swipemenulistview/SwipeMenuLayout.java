// Stand-in for com.baoyz.swipemenulistview.SwipeMenuLayout (baoyz SwipeMenuListView library, not served).
package com.baoyz.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One row of a SwipeMenuListView: the adapter's row view (content view) and the row's menu view.
 * The menu view is a horizontal LinearLayout whose child i is a LinearLayout for menu item i, with
 * the item's ImageView as its child 0. Closed, the menu is GONE; open, it is VISIBLE at the row's
 * end and the content is shifted left by the menu's width. A menu item child that is not clickable
 * ignores taps.
 */
public class SwipeMenuLayout extends FrameLayout {
    private final SwipeMenuListView listView;
    private final LinearLayout menuView;
    private View contentView;
    SwipeMenu menu;
    SwipeMenuCreator builtWith;
    int position = -1;
    private boolean open;

    SwipeMenuLayout(SwipeMenuListView listView) {
        super(listView.getContext());
        this.listView = listView;
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menuView = new LinearLayout(getContext());
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        menuView.setVisibility(GONE);
        addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public View getContentView() { return contentView; }
    public LinearLayout getMenuView() { return menuView; }

    void setContentView(View content) {
        if (content == contentView) return;
        if (contentView != null) removeView(contentView);
        contentView = content;
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        addView(content, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        content.setTranslationX(open ? -menuWidth() : 0);
    }

    /** Replaces the menu views with the items of the given menu, each child calling back with its index. */
    void setMenu(SwipeMenu menu, SwipeMenuCreator creator) {
        close();
        this.menu = menu;
        this.builtWith = creator;
        menuView.removeAllViews();
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItem(i);
            LinearLayout itemView = new LinearLayout(getContext());
            itemView.setGravity(Gravity.CENTER);
            itemView.setBackground(item.getBackground());
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(item.getIcon());
            itemView.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final int index = i;
            itemView.setOnClickListener(v -> {
                if (v.isClickable()) listView.onMenuItemTap(this, index);
            });
            int width = item.getWidth() > 0 ? item.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
            menuView.addView(itemView, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    boolean isOpen() { return open; }

    void open() {
        if (menuView.getChildCount() == 0) return;
        open = true;
        menuView.setVisibility(VISIBLE);
        if (contentView != null) contentView.setTranslationX(-menuWidth());
    }

    void close() {
        open = false;
        menuView.setVisibility(GONE);
        if (contentView != null) contentView.setTranslationX(0);
    }

    private int menuWidth() {
        int width = 0;
        if (menu != null) {
            for (SwipeMenuItem item : menu.getMenuItems()) width += Math.max(item.getWidth(), 0);
        }
        return width;
    }
}
