/*
 * Click listener that fixes an EnlacesDePagoActivity, an item position and a DialogInterface
 * alongside the item list, option array, inputs, flag array, button, check box and layout. On each
 * click it hands all of them and the clicked view to
 * EnlacesDePagoActivity.bridgeShowEditBankPicker. Its only job is to carry this state from
 * construction to the click.
 */
package app.host;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import net.pridabex.pagomovilsms.EnlacesDePagoActivity;

public final class EnlacesDialogClickListener implements View.OnClickListener {
   public final EnlacesDePagoActivity activity;
   public final List items;
   public final String[] options;
   /**
    * The position is captured once and is not range-checked against items here before being
    * forwarded.
    */
   public final int position;
   public final TextInputEditText input;
   public final boolean[] flags;
   public final Button button;
   public final CheckBox checkBox;
   public final TextInputLayout layout;
   public final TextInputEditText secondInput;
   public final DialogInterface dialog;

   /**
    * Stores references only, so later changes to the items list or flags array are visible when
    * the click fires.
    */
   public EnlacesDialogClickListener(
      EnlacesDePagoActivity activity,
      List items,
      String[] options,
      int position,
      TextInputEditText input,
      boolean[] flags,
      Button button,
      CheckBox checkBox,
      TextInputLayout layout,
      TextInputEditText secondInput,
      DialogInterface dialog
   ) {
      this.activity = activity;
      this.items = items;
      this.options = options;
      this.position = position;
      this.input = input;
      this.flags = flags;
      this.button = button;
      this.checkBox = checkBox;
      this.layout = layout;
      this.secondInput = secondInput;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      EnlacesDePagoActivity.bridgeShowEditBankPicker(
         this.activity,
         this.items,
         this.options,
         this.position,
         this.input,
         this.flags,
         this.button,
         this.checkBox,
         this.layout,
         this.secondInput,
         this.dialog,
         view
      );
   }
}
