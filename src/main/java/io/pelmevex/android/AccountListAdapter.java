/*
 * Backs a list view with a caller-supplied list of RowItem entries, drawing each from one layout.
 * The list is held as given, so addItem, remove and any outside change act on the same list, and
 * addItem redraws at once. Views are recycled through a ViewHolder tag that is set when a row is
 * first inflated.
 */
package io.pelmevex.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The business list's rows: a name and a line of additional info. A row's view type is its
 * RowItem type, whose bits 0-2 the caller packs with the row's state.
 */
public class AccountListAdapter extends BaseAdapter {
    /**
     * Must stay a power of two, because getItemViewType masks with VIEW_TYPE_COUNT - 1; with 8,
     * bits 0-2 are kept and the view types run from 0 to 7.
     */
    private static final int VIEW_TYPE_COUNT = 8;

    private final Context context;
    private final List<RowItem> rowItems;

    public static class RowItem {
        public Object info;
        public String addnInfo;
        public int type;

        public RowItem(Object info, String addnInfo, int type) {
            this.info = info;
            this.addnInfo = addnInfo;
            this.type = type;
        }
    }

    /** Set as each row view's tag. */
    public static class ViewHolder {
        public TextView info;
        public TextView addnInfo;
    }

    public AccountListAdapter(Context context, List<RowItem> rowItems) {
        this.context = context;
        this.rowItems = rowItems;
    }

    public List<RowItem> getList() {
        return rowItems;
    }

    public void addItem(RowItem item) {
        rowItems.add(item);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        rowItems.remove(position);
    }

    @Override
    public int getCount() {
        return rowItems.size();
    }

    @Override
    public Object getItem(int position) {
        return rowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so a row's id shifts when a row before it is removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Drops every bit above bit 2; for type 13 (binary 1101) the view type is 13 & 7 = 5.
        return rowItems.get(position).type & (VIEW_TYPE_COUNT - 1);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.account_list_item, parent, false);
            holder = new ViewHolder();
            holder.info = convertView.findViewById(R.id.account_name);
            holder.addnInfo = convertView.findViewById(R.id.account_addn_info);
            convertView.setTag(holder);
        } else {
            // A recycled view already carries the holder set when it was inflated, so the
            // findViewById lookups are not repeated.
            holder = (ViewHolder) convertView.getTag();
        }
        RowItem item = rowItems.get(position);
        // String.valueOf shows a null info as the text "null".
        holder.info.setText(String.valueOf(item.info));
        holder.addnInfo.setText(item.addnInfo);
        return convertView;
    }
}
