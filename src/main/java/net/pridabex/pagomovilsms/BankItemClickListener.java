/*
 * Adapts a dialog's item click to EnlacesDePagoActivity.saveAccountSelection, passing the
 * activity, name array, list, empty-state view and adapter array captured in the constructor
 * together with the clicked dialog and index.
 */
package net.pridabex.pagomovilsms;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

public final class BankItemClickListener implements DialogInterface.OnClickListener {
    public final EnlacesDePagoActivity activity;
    public final String[] names;
    public final ListView list;
    public final TextView emptyView;
    public final RecordAdapter[] items;

    public BankItemClickListener(
            EnlacesDePagoActivity activity,
            String[] names,
            ListView list,
            TextView emptyView,
            RecordAdapter[] items
    ) {
        this.activity = activity;
        this.names = names;
        this.list = list;
        this.emptyView = emptyView;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Holds no logic itself; the static method receives every captured reference plus which.
        EnlacesDePagoActivity.saveAccountSelection(activity, names, list, emptyView, items, dialog, which);
    }
}
