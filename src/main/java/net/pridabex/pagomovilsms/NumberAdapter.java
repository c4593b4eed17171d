/*
 * Feeds a list widget one row per array entry, each row a newly inflated layout whose amount text
 * shows its one-based position.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class NumberAdapter extends BaseAdapter {
    private final int[] numbers;
    private final LayoutInflater inflater;

    NumberAdapter(Context context, int[] data) {
        numbers = data;
        // Fetched once and reused by every getView call.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // An empty array yields no rows.
        return numbers.length;
    }

    @Override
    public Integer getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(2131493184, null);

        TextView textView = view.findViewById(R.id.tvAmount);

        // One-based label: position 0 shows 1, position 4 shows 5.
        textView.setText(String.valueOf(position + 1));

        return view;
    }
}
