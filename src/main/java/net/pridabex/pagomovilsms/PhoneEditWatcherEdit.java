/*
 * This watcher handles the number field of the edit dialog. Each change writes the trimmed number
 * into slot 0 of the item array, which is later passed to updatePdsFrecuente. It revalidates the
 * number against the activity's category and enables the confirm button only while the number and
 * name flags are both true.
 */
package net.pridabex.pagomovilsms;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

class PhoneEditWatcherEdit implements TextWatcher {
    final PdsFrecuentesActivity activity;
    final String[] values;
    final boolean[] flags;
    final Button button;

    PhoneEditWatcherEdit(PdsFrecuentesActivity activity, String[] values,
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
        // Slot 0 of the edit item is the number. Slots 1 and 2 hold the name and the row id.
        this.values[0] = charSequence.toString().trim();
        this.flags[0] = AppUtils.validateField(activity.category, this.values[0]);
        // Contact picks and the initial setText also pass through here, so the button reflects
        // every change to the number field.
        button.setEnabled(flags[0] && flags[1]);
    }
}
