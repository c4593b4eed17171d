/*
 * Shows a list of SmsRecord objects in a list view, building one row per position with the bank, a
 * formatted balance, the message body and a status label. Every accessor goes through getItem,
 * which casts the raw list element, so the list must hold only SmsRecord instances.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class OperatorAdapter extends BaseAdapter {
    /**
     * Holds the caller's list itself rather than a copy, so later changes to that list are seen by
     * getCount and getView.
     */
    private final List items;
    private final LayoutInflater inflater;

    OperatorAdapter(Context context, List smsRecords) {
        items = smsRecords;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public SmsRecord getItem(int position) {
        return (SmsRecord) items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the record's own id, not from its position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Inflates a new row on every call; convertView is not reused.
        view = inflater.inflate(R.layout.sms_row, null);
        TextView bank = view.findViewById(R.id.bank);
        TextView balance = view.findViewById(R.id.balance);
        TextView body = view.findViewById(R.id.body);
        TextView type = view.findViewById(R.id.is_autorized);
        bank.setText(getItem(position).getBank());
        balance.setText(String.format("%s", AppUtils.formatDecimalFr(getItem(position).getBalance(), 2, true)));
        body.setText(getItem(position).getBody());
        // A status of 0 or 1 picks a fixed string resource, and any other value is shown as a
        // count, so a status of 5 reads "5 usos".
        switch (getItem(position).getStatus()) {
            case 0:
                type.setText(R.string.cant_use);
                break;
            case 1:
                type.setText(R.string.never_expires);
                break;
            default:
                type.setText(String.format("%s usos", getItem(position).getStatus()));
        }
        return view;
    }
}
