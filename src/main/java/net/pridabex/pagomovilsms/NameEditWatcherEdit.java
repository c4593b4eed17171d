/*
 * This watcher handles the name field of the edit dialog. Each edit stores the trimmed text in
 * slot 1 of the shared item array, revalidates it and sets the confirm button to the AND of both
 * validity flags. The phone watcher maintains slot 0 and flag 0.
 */
package net.pridabex.pagomovilsms;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

class NameEditWatcherEdit implements TextWatcher {
    final PdsFrecuentesActivity activity;
    final String[] values;
    final boolean[] flags;
    final Button button;

    NameEditWatcherEdit(PdsFrecuentesActivity activity, String[] values,
                        boolean[] flags, Button button) {
        this.activity = activity;
        this.values = values;
        this.flags = flags;
        this.button = button;
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // unused
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // unused
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Writing slot 1 directly changes the array later passed to updatePdsFrecuente. Slot 0 is
        // the number and slot 2 the row id.
        this.values[1] = charSequence.toString().trim();
        this.flags[1] = AppUtils.validateField(activity.getString(R.string.name), this.values[1]);
        // The edit dialog starts with both flags true, so the button stays enabled until one field
        // becomes invalid.
        button.setEnabled(flags[0] && flags[1]);
    }
}
