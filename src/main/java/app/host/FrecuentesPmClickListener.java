/*
 * Click listener that captures a FrecuentesPmActivity, an option array, a flag array, two text
 * inputs, a button, a check box and an input layout. On each click it passes them with the clicked
 * view to FrecuentesPmActivity.showTypeDialogFor. Unlike the other activity listeners here, it
 * carries no item list.
 */
package app.host;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.pridabex.pagomovilsms.FrecuentesPmActivity;

public final class FrecuentesPmClickListener implements View.OnClickListener {
   public final FrecuentesPmActivity activity;
   public final String[] options;
   public final boolean[] flags;
   public final TextInputEditText input;
   public final Button button;
   public final CheckBox checkBox;
   public final TextInputLayout layout;
   public final TextInputEditText secondInput;

   /**
    * The parameter order (options, then flags, then input) is repeated exactly in the forwarding
    * call, so reordering parameters here must be mirrored there.
    */
   public FrecuentesPmClickListener(
      FrecuentesPmActivity activity,
      String[] options,
      boolean[] flags,
      TextInputEditText input,
      Button button,
      CheckBox checkBox,
      TextInputLayout layout,
      TextInputEditText secondInput
   ) {
      this.activity = activity;
      this.options = options;
      this.flags = flags;
      this.input = input;
      this.button = button;
      this.checkBox = checkBox;
      this.layout = layout;
      this.secondInput = secondInput;
   }

   @Override
   public final void onClick(View view) {
      FrecuentesPmActivity.showTypeDialogFor(
         this.activity,
         this.options,
         this.flags,
         this.input,
         this.button,
         this.checkBox,
         this.layout,
         this.secondInput,
         view
      );
   }
}
