package net.pridabex.pagomovilsms;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Dialog click handler that keeps its constructor arguments and hands them to
 * CobrarPorQrActivity.saveEditedItemFrom.
 */
public final class QrOptionClickListener implements DialogInterface.OnClickListener {
    public final CobrarPorQrActivity activity;
    public final String[] optionLabels;
    public final ListView listView;
    public final TextView messageView;
    public final RecordAdapter[] operators;

    public QrOptionClickListener(final CobrarPorQrActivity activity, final String[] optionLabels, final ListView listView,
                          final TextView messageView, final RecordAdapter[] operators) {
        this.activity = activity;
        this.optionLabels = optionLabels;
        this.listView = listView;
        this.messageView = messageView;
        this.operators = operators;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        // Forwards all captured fields plus the clicked dialog and item index. No logic runs here.
        CobrarPorQrActivity.saveEditedItemFrom(this.activity, this.optionLabels, this.listView, this.messageView, this.operators, dialogInterface, i);
    }
}
