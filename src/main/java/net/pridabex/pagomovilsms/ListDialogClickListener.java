package net.pridabex.pagomovilsms;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Forwards list dialog clicks, along with the state captured at construction, to
 * MainActivity.saveNewAccountEntry. The array is held by reference, so an element replaced
 * elsewhere is what the handler sees.
 */
public final class ListDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String[] values;
    public final ListView listView;
    public final TextView emptyView;
    public final RecordAdapter[] adapter;

    public ListDialogClickListener(MainActivity activity, String[] values, ListView listView, TextView emptyView, RecordAdapter[] adapter) {
        this.activity = activity;
        this.values = values;
        this.listView = listView;
        this.emptyView = emptyView;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.saveNewAccountEntry(activity, values, listView, emptyView, adapter, dialogInterface, which);
    }
}
