/*
 * Click listener that stores a MainActivity, an item list, an option array, two text inputs, a
 * flag array, a button, a check box and an input layout. On each click it forwards them with the
 * clicked view to MainActivity.pickIdTypeForEdit. MainActivityClickListener takes the same fields
 * but calls pickIdTypeForNew instead.
 */
package app.host;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import net.pridabex.pagomovilsms.MainActivity;

public final class MainActivityAltClickListener implements View.OnClickListener {
   public final MainActivity activity;
   public final List items;
   public final String[] options;
   public final TextInputEditText input;
   public final boolean[] flags;
   public final Button button;
   public final CheckBox checkBox;
   public final TextInputLayout layout;
   public final TextInputEditText secondInput;

   /**
    * References are kept, not copied, so the flags array and items list stay shared with the
    * caller.
    */
   public MainActivityAltClickListener(
      MainActivity activity,
      List items,
      String[] options,
      TextInputEditText input,
      boolean[] flags,
      Button button,
      CheckBox checkBox,
      TextInputLayout layout,
      TextInputEditText secondInput
   ) {
      this.activity = activity;
      this.items = items;
      this.options = options;
      this.input = input;
      this.flags = flags;
      this.button = button;
      this.checkBox = checkBox;
      this.layout = layout;
      this.secondInput = secondInput;
   }

   @Override
   public final void onClick(View view) {
      MainActivity.pickIdTypeForEdit(
         this.activity,
         this.items,
         this.options,
         this.input,
         this.flags,
         this.button,
         this.checkBox,
         this.layout,
         this.secondInput,
         view
      );
   }
}
