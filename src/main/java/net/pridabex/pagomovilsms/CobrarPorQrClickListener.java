/*
 * Adapts a dialog button click into a call to CobrarPorQrActivity.updateItemFrom, capturing the
 * activity, record id, labels, list view, text view and adapters when it is constructed.
 */
package net.pridabex.pagomovilsms;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

public final class CobrarPorQrClickListener implements DialogInterface.OnClickListener {
    public final CobrarPorQrActivity activity;
    public final long id;
    public final String[] labels;
    public final ListView listView;
    public final TextView textView;
    public final RecordAdapter[] items;

    public CobrarPorQrClickListener(
            CobrarPorQrActivity activity, long id, String[] labels,
            ListView listView, TextView textView, RecordAdapter[] items
    ) {
        this.activity = activity;
        this.id = id;
        this.labels = labels;
        this.listView = listView;
        this.textView = textView;
        this.items = items;
    }


    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        CobrarPorQrActivity.updateItemFrom(
                activity, id, labels, listView, textView, items, dialog, which
        );
    }
}
