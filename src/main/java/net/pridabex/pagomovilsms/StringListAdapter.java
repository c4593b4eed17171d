/*
 * Shows an array of strings in a list widget, with one pds_item row per entry. getView writes the
 * entry at that position into the row's text view. The adapter keeps the array reference it was
 * given.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class StringListAdapter extends BaseAdapter {
    private final String[] items;
    private final LayoutInflater inflater;

    StringListAdapter(final Context context,
                      final String[] pds) {
        this.items = pds;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow array order and do not identify values.
        return position;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Builds a new row on each call and ignores convertView.
        final View view = inflater.inflate(R.layout.pds_item, null);
        final TextView tdata = view.findViewById(R.id.pds_phone);
        tdata.setText(getItem(position));
        return view;
    }


}
