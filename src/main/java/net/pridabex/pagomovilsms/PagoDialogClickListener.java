/*
 * Captures everything a dialog choice needs and, on each click, hands it with the dialog and the
 * chosen index to EnlacesDePagoActivity.bridgeUpdateAccount, so the listener holds no logic of its
 * own.
 */
package net.pridabex.pagomovilsms;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

public final class PagoDialogClickListener implements DialogInterface.OnClickListener{

    public final long itemId;
    public final String[] labels;
    public final ListView listView;
    public final TextView label;
    public final RecordAdapter[] links;
    public final EnlacesDePagoActivity activity;

    public PagoDialogClickListener(EnlacesDePagoActivity self, long id,
                                   String[] strings, ListView list,
                                   TextView text, RecordAdapter[] paymentLinks) {
        activity = self;
        itemId = id;
        labels = strings;
        listView = list;
        label = text;
        links = paymentLinks;
    }

    @Override
    public final void onClick(DialogInterface dialog, final int which) {

        EnlacesDePagoActivity.bridgeUpdateAccount(activity,
                                                  itemId, labels, listView, label, links, dialog, which);
    }
}
