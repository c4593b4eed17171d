/*
 * Two text fields in a beneficiary dialog share a values array and a flags array. This watcher
 * handles the name field of the add dialog: it stores the trimmed name in slot 1, records whether
 * it is valid, and enables the button only when both slots are valid.
 */
package net.pridabex.pagomovilsms;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

class NameEditWatcherAdd implements TextWatcher {
    final PdsFrecuentesActivity activity;
    final String[] values;
    final boolean[] flags;
    final Button button;

    NameEditWatcherAdd(PdsFrecuentesActivity activity, String[] values,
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
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Slot 1 holds the name and slot 0 the phone number. The phone watcher writes the other
        // slot of the same array.
        this.values[1] = charSequence.toString().trim();
        // The name is checked with the name string resource as the validation key, not the
        // activity's category.
        this.flags[1] = AppUtils.validateField(activity.getString(R.string.name), this.values[1]);
        // Both flags must be true. For example, a valid name with an empty number leaves flags[0]
        // false, so the button stays disabled.
        button.setEnabled(flags[0] && flags[1]);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // unused
    }
}
