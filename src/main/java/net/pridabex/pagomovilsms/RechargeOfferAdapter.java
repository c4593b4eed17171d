/*
 * Feeds a list view from a raw List whose elements are read as PdsFrequentMatch objects. getItem
 * does the cast, and getItemId and getView both go through it to reach each element's id, number
 * and name.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class RechargeOfferAdapter extends BaseAdapter {
    private final List recharge_offers;
    private final LayoutInflater inflater;
    RechargeOfferAdapter(Context context, List recharge_offers) {
        this.recharge_offers = recharge_offers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public PdsFrequentMatch getItem(int index) { return (PdsFrequentMatch) recharge_offers.get(index); }

    @Override
    public int getCount() { return recharge_offers.size(); }

    @Override
    public long getItemId(int index) {
        return getItem(index).getId();
    }
    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, and the passed-in view is not reused.
        View list_item = inflater.inflate(R.layout.list_item_detail, null);
        TextView code_view = list_item.findViewById(R.id.tv_code);
        TextView desc_view = list_item.findViewById(R.id.tv_desc);
        // The number goes into the code field and the name into the description field.
        code_view.setText(getItem(index).getNumber());
        desc_view.setText(getItem(index).getName());
        return list_item;
    }
}
