/*
 * Watches a text field: each change stores the trimmed text in options[2], validates it into
 * flags[1], and resets the form's confirmation. The checkbox is enabled only while all four flags
 * are true, and the button is left disabled until the box is ticked again.
 */
package net.pridabex.pagomovilsms;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;

class CobrarPorQrActivity$ValidatedNameWatcherCopy implements TextWatcher {
   final CobrarPorQrActivity activity;
   final String[] options;
   final boolean[] flags;
   final Button button;
   final CheckBox checkBox;

   CobrarPorQrActivity$ValidatedNameWatcherCopy(CobrarPorQrActivity activity, String[] options, boolean[] flags, Button button, CheckBox checkBox) {
      this.activity = activity;
      this.options = options;
      this.flags = flags;
      this.button = button;
      this.checkBox = checkBox;
   }

   @Override
   public void afterTextChanged(Editable editable) {
   }

   @Override
   public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
   }

   @Override
   public void onTextChanged(CharSequence sequence, int start, int before, int count) {
      this.options[2] = sequence.toString().trim();
      // The text is checked by AppUtils.validateField against a string resource. The boolean
      // result is this watcher's only flag slot.
      this.flags[1] = AppUtils.validateField(this.activity.getString(2131887461), this.options[2]);
      this.button.setEnabled(false);
      // Any edit, even a valid one, unchecks the box so the user must confirm the changed value.
      this.checkBox.setChecked(false);
      CheckBox box = this.checkBox;
      boolean[] currentFlags = this.flags;
      box.setEnabled(currentFlags[0] && currentFlags[1] && currentFlags[2] && currentFlags[3]);
   }
}
