/*
 * Keeps one field of a shared form state current as the user types. The trimmed text is written to
 * values[3] and its AppUtils.validateField result to validity[2]. Any edit turns the button off
 * and unchecks the checkbox. The checkbox is re-enabled only when all four validity flags are
 * true.
 */
package net.pridabex.pagomovilsms;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;

class AccountPhoneEditWatcherAdd implements TextWatcher {
   final MainActivity activity;
   final Button button;
   final CheckBox checkBox;
   final String[] values;
   final boolean[] validity;

   AccountPhoneEditWatcherAdd(final MainActivity activity, final String[] values, final boolean[] validity, final Button button, final CheckBox checkBox) {
      this.activity = activity;
      this.values = values;
      this.validity = validity;
      this.button = button;
      this.checkBox = checkBox;
   }

   public void afterTextChanged(Editable editable) {
   }

   public void beforeTextChanged(CharSequence text, int start, int count, int after) {
   }

   public void onTextChanged(CharSequence text, int start, int before, int count) {
      this.values[3] = text.toString().trim();
      this.validity[2] = AppUtils.validateField(this.activity.getString(2131887463), this.values[3]);
      this.button.setEnabled(false);
      CheckBox box = this.checkBox;
      box.setChecked(false);
      box = this.checkBox;
      boolean[] flags = this.validity;
      boolean allValid;
      // validity must hold at least four flags. With flags true, true, true, false the checkbox
      // stays disabled until slot 3 becomes true elsewhere.
      if (flags[0] && flags[1] && flags[2] && flags[3]) {
         allValid = true;
      } else {
         allValid = false;
      }

      box.setEnabled(allValid);
   }
}
