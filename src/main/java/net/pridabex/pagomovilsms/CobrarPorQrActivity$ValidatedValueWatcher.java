package net.pridabex.pagomovilsms;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Watches the phone field of the add form. It writes the trimmed text to options[3] and its
 * validity to flags[2].
 */
class CobrarPorQrActivity$ValidatedValueWatcher implements TextWatcher {
   final CobrarPorQrActivity activity;
   final String[] options;
   final boolean[] flags;
   final Button button;
   final CheckBox checkBox;

   CobrarPorQrActivity$ValidatedValueWatcher(CobrarPorQrActivity activity, String[] options, boolean[] flags, Button button, CheckBox checkBox) {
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
      this.options[3] = sequence.toString().trim();
      this.flags[2] = AppUtils.validateField(this.activity.getString(2131887463), this.options[3]);
      // Every edit unticks the box and disables confirm. The box is re-enabled only when all four
      // flags hold.
      this.button.setEnabled(false);
      this.checkBox.setChecked(false);
      CheckBox box = this.checkBox;
      boolean[] currentFlags = this.flags;
      box.setEnabled(currentFlags[0] && currentFlags[1] && currentFlags[2] && currentFlags[3]);
   }
}
