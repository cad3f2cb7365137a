// Stand-in for com.baoyz.swipemenulistview.SwipeMenuItem (baoyz SwipeMenuListView library, not served).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One item of a row's swipe menu: a background, a width in pixels and an icon. */
public class SwipeMenuItem {
    private Drawable background;
    private int width;
    private Drawable icon;

    /** The context is the caller's; the item keeps only the values set on it. */
    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) { this.background = background; }
    public Drawable getBackground() { return background; }
    public void setWidth(int width) { this.width = width; }
    public int getWidth() { return width; }
    public void setIcon(Drawable icon) { this.icon = icon; }
    public Drawable getIcon() { return icon; }
}
