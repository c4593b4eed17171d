/*
 * Adapts a list of PaymentRecord items to list rows: getCount and getItem read the list as given,
 * and getView inflates a new row on each call. Each row shows a bank-reference title, the sender
 * passed through AppUtils.formatWithDash, and the text BeneficiaryStore returns for the record's
 * amount.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class RecordAdapter extends BaseAdapter {

	private final List items;

	private final LayoutInflater inflater;

	private final BeneficiaryStore formatter;

	RecordAdapter(Context context, List items) {
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		formatter = new BeneficiaryStore(context);
	}

	@Override
	public PaymentRecord getItem(int position) {
		return (PaymentRecord) items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int id) {
		// Row ids are the records' timestamps, so two records with the same timestamp share an id.
		return getItem(id).getTimestamp();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View row = inflater.inflate(2131493188, null);
		TextView titleView = row.findViewById(R.id.id_threads_title);
		TextView senderView = row.findViewById(R.id.id_threads_from);
		TextView bankView = row.findViewById(R.id.id_thread_date);
		// For example, bank "0102" and reference "4455" give "0102-4455".
		titleView.setText(String.format("%s-%s", getItem(position).getBank(), getItem(position).getReference()));
		senderView.setText(AppUtils.formatWithDash(getItem(position).getSender()));
		bankView.setText(formatter.getBancoDescripcion(getItem(position).getAmount()));
		return row;
	}
}
