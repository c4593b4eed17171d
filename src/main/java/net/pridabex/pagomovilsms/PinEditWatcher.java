/*
 * Copies the trimmed text into values[0] on every change and enables the given button only while
 * AppUtils.isNumericInRange accepts that text with bounds 4 and 8. Only onTextChanged does any
 * work.
 */
package net.pridabex.pagomovilsms;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

class PinEditWatcher implements TextWatcher {
   final MainActivity activity;
   final Button button;
   final String[] values;

   PinEditWatcher(final MainActivity activity, final String[] values, final Button button) {
      this.activity = activity;
      this.values = values;
      this.button = button;
   }

   public void afterTextChanged(Editable editable) {
   }

   public void beforeTextChanged(CharSequence text, int start, int count, int after) {
   }

   public void onTextChanged(CharSequence text, int start, int before, int count) {
      // The caller holds the same values array, so it can read the latest text from index 0
      // without a listener of its own.
      this.values[0] = text.toString().trim();
      boolean valid = AppUtils.isNumericInRange(this.values[0], 4, 8);
      this.button.setEnabled(valid);
   }
}
