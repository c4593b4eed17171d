/*
 * Forwards a dialog item click to the static CobrarPorQrActivity.saveEditedItemFrom, passing the
 * activity, option labels, list view, empty view and adapter array captured at construction.
 */
package net.pridabex.pagomovilsms;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

public final class QrOptionClickListener implements DialogInterface.OnClickListener {
    public final CobrarPorQrActivity activity;
    public final String[] options;
    public final ListView listView;
    public final TextView emptyView;
    /**
     * Held as an array reference, so the handler and the code that built this listener see the
     * same slots.
     */
    public final RecordAdapter[] adapter;

    public QrOptionClickListener(final CobrarPorQrActivity activity, final String[] options, final ListView listView,
                          final TextView emptyView, final RecordAdapter[] adapter) {
        this.activity = activity;
        this.options = options;
        this.listView = listView;
        this.emptyView = emptyView;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // which is the tapped item's index, as given by DialogInterface.OnClickListener.
        CobrarPorQrActivity.saveEditedItemFrom(this.activity, this.options, this.listView, this.emptyView, this.adapter, dialogInterface, which);
    }
}
