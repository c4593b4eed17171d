/*
 * Backs a list widget with payment items from a raw List and builds a fresh payment_item row for
 * each position. Every row shows the item's name, its id type and number, its phone with dashes,
 * and its bank description. getView and getItemId both read through getItem, so every element must
 * be a PaymentItem.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class PaymentAdapter extends BaseAdapter {
    private final List items;
    private final LayoutInflater inflater;
    /**
     * Built from the same context, and used only to turn an item's bank code into readable bank
     * text.
     */
    private final BeneficiaryStore formatter;

    PaymentAdapter(Context context, List data) {
        items = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        formatter = new BeneficiaryStore(context);
    }

    @Override
    public PaymentItem getItem(int position) {
        // Casts the raw element, so any element that is not a PaymentItem throws
        // ClassCastException here.
        return (PaymentItem) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getItemId();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates with no parent on every call and ignores convertView.
        final View view = inflater.inflate(R.layout.payment_item, null);
        final TextView torigin = view.findViewById(R.id.package_id);
        final TextView tphone = view.findViewById(R.id.pay_bank_desc);
        final TextView tcreation = view.findViewById(R.id.pay_origin);
        final TextView tamount = view.findViewById(R.id.pay_bank_id);
        torigin.setText(getItem(position).getName());
        // An id type of V and a number of 12345678 show as "V-12345678".
        tphone.setText(String.format("%s-%s", getItem(position).getIdType(),getItem(position).getNumber()));
        tcreation.setText(AppUtils.formatWithDash(getItem(position).getPhone()));
        tamount.setText(formatter.getBancoDescripcion(getItem(position).getBankCode()));
        return view;
    }


}
