/*
 * Click handler identical in fields and constructor to MainActivityAltClickListener, differing
 * only in calling the new-item picker instead of the edit picker. Each click passes the clicked
 * view as the last argument. All state is final and fixed at construction.
 */
package app.host;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import net.pridabex.pagomovilsms.MainActivity;

/**
 * Holds the picker state and forwards it to MainActivity.pickIdTypeForNew when clicked.
 */
public final class MainActivityClickListener implements View.OnClickListener {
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
    * Assigns the given references as they are, so changes made elsewhere to the items list or
    * flags array reach the next click.
    */
   public MainActivityClickListener(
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
      // The argument order must match the parameters of pickIdTypeForNew; the clicked view always
      // goes last.
      MainActivity.pickIdTypeForNew(this.activity, this.items, this.options, this.input, this.flags, this.button, this.checkBox, this.layout, this.secondInput, view);
   }
}
