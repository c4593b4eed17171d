/*
 * Click listener that binds a CobrarPorQrActivity, an item position and a DialogInterface to the
 * same item list, option array, inputs, flag array, button, check box and layout that the list
 * listener holds. On each click it forwards them with the clicked view to
 * CobrarPorQrActivity.showFirstOptionDialogFrom. Everything is fixed at construction, and the
 * class does no work itself.
 */
package app.host;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import net.pridabex.pagomovilsms.CobrarPorQrActivity;

public final class CobrarQrDialogClickListener implements View.OnClickListener {
   public final CobrarPorQrActivity activity;
   public final List items;
   public final String[] options;
   /**
    * The index is fixed when the listener is built and is not checked against items here, so the
    * callee receives whatever index was given.
    */
   public final int position;
   public final TextInputEditText input;
   public final boolean[] flags;
   public final Button button;
   public final CheckBox checkBox;
   public final TextInputLayout layout;
   public final TextInputEditText secondInput;
   /**
    * The dialog handle is captured at construction and passed through unchanged on every click.
    */
   public final DialogInterface dialog;

   public CobrarQrDialogClickListener(
      CobrarPorQrActivity activity,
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
      CobrarPorQrActivity.showFirstOptionDialogFrom(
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
