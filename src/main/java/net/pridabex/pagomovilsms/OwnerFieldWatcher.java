/*
 * Tracks the bank-information field of the add-account form in
 * EnlacesDePagoActivity.showAddAccountDialog. Each text change stores the trimmed text in
 * accValues[3] and recomputes validFields[2]. It then withdraws the user's confirmation. The
 * arrays, button and checkbox are shared with the form's other listeners, so all of them work on
 * one state.
 */
package net.pridabex.pagomovilsms;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;

class OwnerFieldWatcher implements TextWatcher {
    private final String[] accValues;

    private final EnlacesDePagoActivity activity;

    private final boolean[] validFields;

    private final Button positiveButton;

    private final CheckBox confirmAccount;

    OwnerFieldWatcher(EnlacesDePagoActivity enlacesDePagoActivity, String[] strings, boolean[] flags, Button button, CheckBox checkBox) {
        activity = enlacesDePagoActivity;
        accValues = strings;
        validFields = flags;
        positiveButton = button;
        confirmAccount = checkBox;

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs once when the form prefills this field from saved preferences, and again on each
        // later edit.
        accValues[3] = s.toString().trim();
        validFields[2] = AppUtils.validateField(activity.getString(R.string.bank_information), accValues[3]);
        positiveButton.setEnabled(false);
        // Unchecking the box withdraws confirmation. It is enabled only when all four flags are
        // true, so the button waits for a new check.
        confirmAccount.setChecked(false);
        confirmAccount.setEnabled(validFields[0] && validFields[1] && validFields[2] && validFields[3]);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
