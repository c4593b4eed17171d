/*
 * Adapter that shows a list of LongStringPair entries, one custom_spinner row each, labelled with
 * the entry's text and identified by its number. The list is untyped and cast on every getItem
 * call, so any element that is not a LongStringPair throws a ClassCastException when it is read.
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

class ItemListAdapter extends BaseAdapter {

    private final List items;
    private final LayoutInflater inflater;

    ItemListAdapter(Context context, List items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public LongStringPair getItem(int position) {
        return (LongStringPair) items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getNumber();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is ignored, so rows are never reused.
        @SuppressLint("ViewHolder") View view = inflater.inflate(R.layout.custom_spinner, null);
        TextView textView = view.findViewById(R.id.tvSpinner);
        textView.setText(getItem(position).getText());
        return view;
    }
}
