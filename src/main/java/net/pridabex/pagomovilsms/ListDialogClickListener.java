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
    public final String[] itemTexts;
    public final ListView listViewClosingParen;
    public final TextView toolbarTitle;
    public final RecordAdapter[] fragmentRef;

    public ListDialogClickListener(MainActivity activity, String[] itemTexts, ListView listViewClosingParen, TextView toolbarTitle, RecordAdapter[] fragmentRef) {
        this.activity = activity;
        this.itemTexts = itemTexts;
        this.listViewClosingParen = listViewClosingParen;
        this.toolbarTitle = toolbarTitle;
        this.fragmentRef = fragmentRef;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.saveNewAccountEntry(activity, itemTexts, listViewClosingParen, toolbarTitle, fragmentRef, dialogInterface, which);
    }
}
