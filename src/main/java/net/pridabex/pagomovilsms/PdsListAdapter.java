/*
 * Presents a list of ListItem objects in an Android list view, building each row from item_pds
 * with the item's name and its description rendered as HTML.
 */
package net.pridabex.pagomovilsms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class PdsListAdapter extends BaseAdapter {

    /**
     * Kept by reference, so changes to the caller's list show up on the next getCount or getView.
     */
    private final List mData;
    private final LayoutInflater inflater;

    PdsListAdapter(Context context, List data) {
        mData = data;
        inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ListItem getItem(int position) {
        // Every element must be a ListItem, or this cast throws.
        return (ListItem) mData.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's own id, not its position.
        return getItem(position).getId();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused.
        @SuppressLint("ViewHolder") final View item = inflater.inflate(R.layout.item_pds, null);

        ((TextView) item.findViewById(R.id.pds_name)).setText(getItem(position).getName());
        ((TextView) item.findViewById(R.id.pds_id)).setText(androidx.core.text.HtmlCompat.fromHtml(getItem(position).getDescription(), androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY));

        return item;
    }

}
