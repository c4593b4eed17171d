/*
 * Keeps the QR save dialog's name in sync: each text change stores the trimmed name in fields[4]
 * and enables the dialog's accept button only while AppUtils.validateField accepts it under the
 * name field's rule.
 */
package net.pridabex.pagomovilsms;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

class ValidationWatcher implements TextWatcher {
    final FrecuentesPmActivity activity;
    final String[] fields;
    final Button button;

    ValidationWatcher(FrecuentesPmActivity activity, String[] fields, Button button) {
        this.activity = activity;
        this.fields = fields;
        this.button = button;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This is the same array that saveNewItem later reads, so the stored name is always the
        // last text typed.
        fields[4] = s.toString().trim();
        boolean valid = true;
        Button button = this.button;
        if (!AppUtils.validateField(this.activity.getString(R.string.tilName), this.fields[4])) {
            valid = false;
        }
        button.setEnabled(valid);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
