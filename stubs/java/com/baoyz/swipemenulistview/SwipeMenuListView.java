// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (baoyz SwipeMenuListView library, not served).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows are SwipeMenuLayouts: the adapter's row view plus a menu built by the
 * SwipeMenuCreator for the row's adapter view type. A horizontal swipe to the left (or
 * smoothOpenMenu) opens a row's menu, a swipe to the right closes it; tapping menu item i calls
 * the OnMenuItemClickListener, and the menu closes when the listener returns false.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** @return true to keep the menu open */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
        // Rows already on screen get their menus now; later rows get them in getView.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeMenuLayout) {
                SwipeMenuLayout row = (SwipeMenuLayout) child;
                if (row.menu != null) buildMenu(row, row.menu.getViewType());
            }
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    /**
     * Opens the row's menu at once, with no animation, unlike the library, which scrolls the menu
     * open; a position that is not on screen does nothing here.
     */
    public void smoothOpenMenu(int position) {
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child instanceof SwipeMenuLayout) openOnly((SwipeMenuLayout) child);
    }

    void onMenuItemTap(SwipeMenuLayout row, int index) {
        boolean keepOpen = onMenuItemClickListener != null
                && onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) row.close();
    }

    private void buildMenu(SwipeMenuLayout row, int viewType) {
        SwipeMenu menu = new SwipeMenu(viewType);
        if (menuCreator != null) menuCreator.create(menu);
        row.setMenu(menu, menuCreator);
    }

    private void openOnly(SwipeMenuLayout row) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != row && child instanceof SwipeMenuLayout) ((SwipeMenuLayout) child).close();
        }
        row.open();
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return dx > touchSlop && dx > 2 * dy;
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downPosition = pointToPosition((int) downX, (int) downY);
        swiping = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        } else if (action == MotionEvent.ACTION_MOVE && downPosition != INVALID_POSITION && isHorizontalSwipe(ev)) {
            // Take the gesture from the row's children (e.g. a menu item).
            swiping = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && downPosition != INVALID_POSITION && isHorizontalSwipe(ev)) {
                    swiping = true;
                    // The list forgets this gesture: no scroll, click or long click from it.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) return true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    View child = getChildAt(downPosition - getFirstVisiblePosition());
                    if (child instanceof SwipeMenuLayout && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        SwipeMenuLayout row = (SwipeMenuLayout) child;
                        // The row snaps open on any leftward swipe past the touch slop, or shut on
                        // a rightward one, and the menu never follows the finger. The library
                        // instead drags the menu with the finger and opens it only after a fling
                        // or a long enough swipe.
                        if (ev.getX() < downX) openOnly(row); else row.close();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** Wraps the app's adapter: each row becomes a SwipeMenuLayout around the adapter's row view. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row = convertView instanceof SwipeMenuLayout
                    ? (SwipeMenuLayout) convertView : new SwipeMenuLayout(SwipeMenuListView.this);
            row.setContentView(adapter.getView(position, row.getContentView(), parent));
            if (row.position != position) row.close();
            row.position = position;
            int viewType = adapter.getItemViewType(position);
            if (row.menu == null || row.menu.getViewType() != viewType || row.builtWith != menuCreator) {
                buildMenu(row, viewType);
            }
            return row;
        }

        @Override public ListAdapter getWrappedAdapter() { return adapter; }
        @Override public int getItemViewType(int position) { return adapter.getItemViewType(position); }
        @Override public int getViewTypeCount() { return adapter.getViewTypeCount(); }
        @Override public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return adapter.isEnabled(position); }
        @Override public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
        @Override public int getCount() { return adapter.getCount(); }
        @Override public Object getItem(int position) { return adapter.getItem(position); }
        @Override public long getItemId(int position) { return adapter.getItemId(position); }
        @Override public boolean hasStableIds() { return adapter.hasStableIds(); }
        @Override public boolean isEmpty() { return adapter.isEmpty(); }
    }
}
