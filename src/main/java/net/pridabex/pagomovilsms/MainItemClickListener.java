package net.pridabex.pagomovilsms;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Forwards the dialog click, with the id and references captured at construction, to
 * MainActivity.saveEditedAccount. It holds no state of its own.
 */
public final class MainItemClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final long id;
    public final String[] names;
    public final ListView list;
    public final TextView label;
    public final RecordAdapter[] items;

    public MainItemClickListener(
            MainActivity activity,
            long id,
            String[] names,
            ListView list,
            TextView label,
            RecordAdapter[] items
    ) {
        this.activity = activity;
        this.id = id;
        this.names = names;
        this.list = list;
        this.label = label;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.saveEditedAccount(activity, id, names, list, label, items, dialog, which);
    }
}
