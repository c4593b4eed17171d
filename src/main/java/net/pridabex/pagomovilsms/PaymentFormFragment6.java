/*
 * A payment form step in which one input is trimmed into formValues[0] and validated on each edit,
 * enabling or disabling two option buttons. Each button stores a resource id as selectedOption and
 * opens a confirmation dialog whose wording depends on targetType from the arguments. Confirming
 * fills formValues[9] and [10] and hands the array to the host's ItemCheckCancelListener. The
 * entered value is saved to prefs when a dialog opens and restored on view creation and on reset,
 * and a long press offers to clear it. dialogShowing stops dialogs from stacking and is cleared on
 * dismiss, delivery or reset.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemCheckCancelListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PaymentFormFragment6 extends Fragment {
   /**
    * All eleven slots are set to "" in onCreate and on reset; this fragment writes only slots 0, 9
    * and 10.
    */
   private final String[] formValues = new String[11];
   /**
    * Both buttons are enabled or disabled together from formValid.
    */
   private final Button[] optionButtons = new Button[2];
   private int requestMode;
   private String targetType;
   private ScrollView scrollView;
   private TextInputEditText inputField;
   private ShapeableImageView resultImage;
   private boolean formValid = false;
   private int selectedOption;
   private SharedPreferences prefs;
   private ItemCheckCancelListener resultListener;
   /**
    * Set when a dialog opens so that a second tap opens nothing until the dialog is dismissed, a
    * result is delivered or the form is reset.
    */
   private boolean dialogShowing = false;
   private BeneficiaryStore transferHelper;
   private FragmentActivity hostActivity;

   /**
    * option is a string resource id; it is stored as given and passed unchanged to the listener.
    */
   private void showOptionsDialog(final int option) {
      this.selectedOption = option;
      if (!this.dialogShowing) {
         this.dialogShowing = true;
         AppUtils.hideKeyboard(this.hostActivity);
         DialogInterface.OnClickListener dismissListener;
         DialogInterface.OnClickListener confirmListener;
         // A matching type gets the first dialog, whose confirm also inserts a record through
         // BeneficiaryStore; any other type gets the second dialog.
         if (this.targetType.contentEquals(this.getString(2131887569))) {
            dismissListener = (dialog, which)-> {
               this.onFirstDialogDismissed(dialog, which);
            };
            confirmListener = (dialog, which)-> {
               this.onFirstOptionConfirmed(dialog, which);
            };
            AppUtils.buildConfirmDialog(this.hostActivity, 2131888146, 2131886517).setNegativeButton(2131886579, dismissListener).setPositiveButton(2131888157, confirmListener).show();
         } else {
            dismissListener = (dialog, which)-> {
               this.onSecondDialogDismissed(dialog, which);
            };
            confirmListener = (dialog, which)-> {
               this.onSecondOptionConfirmed(dialog, which);
            };
            AppUtils.buildConfirmDialog(this.hostActivity, 2131886680, 2131886516).setNegativeButton(2131886579, dismissListener).setPositiveButton(2131886838, confirmListener).show();
         }

         // The value is saved as soon as the dialog opens, whether the user then confirms or
         // cancels.
         this.prefs.edit().putString(this.getString(2131887447), this.formValues[0]).apply();
      }

   }

   /**
    * After onDetach the listener is null, so nothing is delivered, but the flag is still cleared.
    */
   private void deliverResult() {
      if (this.resultListener != null) {
         this.resultListener.onItemsChecked(this.formValues, this.selectedOption, false);
      }

      this.dialogShowing = false;
   }

   private void onFirstDialogDismissed(DialogInterface dialog, int which) {
      this.dialogShowing = false;
   }

   private void onFirstOptionConfirmed(DialogInterface dialog, int which) {
      // Slot 9 is a resource string formatted with the entered value; slot 10 is fixed text, and
      // that same text is inserted as a record.
      this.formValues[9] = this.getString(2131886531, (Object)this.formValues[0]);
      this.formValues[10] = this.getString(2131886540);
      this.transferHelper.insertRegistro(this.formValues[10]);
      this.deliverResult();
   }

   private void onSecondDialogDismissed(DialogInterface dialog, int which) {
      this.dialogShowing = false;
   }

   private void onSecondOptionConfirmed(DialogInterface dialog, int which) {
      this.formValues[9] = this.getString(2131886531, (Object)this.formValues[0]);
      this.formValues[10] = this.getString(2131886539);
      this.deliverResult();
   }

   /**
    * setText("") fires the watcher, which makes the image visible, so hiding the image has to come
    * after it.
    */
   private void onClearSavedConfirmed(DialogInterface dialog, int which) {
      this.prefs.edit().remove(this.getString(2131887447)).apply();
      this.inputField.setText("");
      this.resultImage.setVisibility(View.GONE);
   }

   /**
    * Clearing is offered only when the value passes validation under a different key than the
    * watcher uses. Returning true consumes the long press either way.
    */
   private boolean onFieldLongClicked(View view) {
      if (AppUtils.validateField(this.getString(2131887600), this.formValues[0])) {
         this.showClearConfirmation();
      }

      return true;
   }

   private void onOptionOneClicked(View view) {
      this.showOptionsDialog(2131886554);
   }

   private void onOptionTwoClicked(View view) {
      this.showOptionsDialog(2131886553);
   }

   /**
    * Restoring the saved value through setText fires the watcher, which recomputes formValid and
    * shows the image, so the image is hidden afterwards.
    */
   private void onResetClicked(View view) {
      Arrays.fill(this.formValues, "");
      this.formValid = false;
      this.scrollView.fullScroll(View.FOCUS_UP);
      this.inputField.setText(this.prefs.getString(this.getString(2131887447), ""));
      this.dialogShowing = false;
      this.resultImage.setVisibility(View.GONE);
      this.inputField.requestFocus();
   }

   private void showClearConfirmation() {
      DialogInterface.OnClickListener confirmListener = (dialog, which)-> {
         this.onClearSavedConfirmed(dialog, which);
      };
      AppUtils.buildConfirmDialog(this.hostActivity, 2131886680, 2131886655).setNegativeButton(2131886579, (DialogInterface.OnClickListener)null).setPositiveButton(2131888024, confirmListener).show();
   }

   /**
    * Called only from the text watcher, so the buttons always reflect the latest text.
    */
   private void updateActionButtons() {
      this.optionButtons[0].setEnabled(this.formValid);
      this.optionButtons[1].setEnabled(this.formValid);
   }

   @Override
   public void onDetach() {
      super.onDetach();
      this.resultListener = null;
   }

   /**
    * The host must implement ItemCheckCancelListener; otherwise attaching throws with a formatted
    * message.
    */
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof ItemCheckCancelListener) {
         this.resultListener = (ItemCheckCancelListener)context;
      } else {
         throw new RuntimeException(this.getString(2131886777, context.toString()));
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.hostActivity = this.getActivity();
      this.setHasOptionsMenu(true);
      Arrays.fill(this.formValues, "");
      // Without arguments, requestMode stays 0 and targetType stays null.
      if (this.getArguments() != null) {
         this.requestMode = this.getArguments().getInt(this.getString(2131887473));
         this.targetType = this.getArguments().getString(this.getString(2131887582));
      }

      this.transferHelper = new BeneficiaryStore(this.hostActivity);
      this.prefs = this.hostActivity.getSharedPreferences(this.getString(2131888068), Context.MODE_PRIVATE);
      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      // Falls back to a resource default when no value is stored.
      String userId = this.prefs.getString(this.getString(2131887459), this.getString(2131886238));
      Objects.requireNonNull(userId);
      crashlytics.setUserId(userId);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      // Hides two items of the host's options menu while this fragment is shown.
      menu.findItem(2131296586).setVisible(false);
      menu.findItem(2131296553).setVisible(false);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(2131493029, container, false);
      this.scrollView = root.findViewById(2131296846);
      this.inputField = root.findViewById(2131296934);
      this.optionButtons[0] = root.findViewById(2131296347);
      this.optionButtons[1] = root.findViewById(2131296346);
      this.resultImage = root.findViewById(2131296657);
      this.inputField.addTextChangedListener(new TextWatcher() {
         // Each edit updates slot 0 and formValid and shows the image that acts as the reset
         // control.
         public void onTextChanged(CharSequence text, int start, int before, int count) {
            PaymentFormFragment6.this.formValues[0] = text.toString().trim();
            PaymentFormFragment6.this.formValid = AppUtils.validateField(PaymentFormFragment6.this.getString(2131887461), PaymentFormFragment6.this.formValues[0]);
            PaymentFormFragment6.this.resultImage.setVisibility(View.VISIBLE);
            PaymentFormFragment6.this.updateActionButtons();
         }

         public void beforeTextChanged(CharSequence text, int start, int count, int after) {
         }

         public void afterTextChanged(Editable editable) {
         }
      });
      this.inputField.setOnLongClickListener((view)-> {
         return this.onFieldLongClicked(view);
      });
      this.optionButtons[0].setText(HtmlCompat.fromHtml(this.getString(2131886689), HtmlCompat.FROM_HTML_MODE_LEGACY));
      this.optionButtons[1].setText(HtmlCompat.fromHtml(this.getString(2131886688), HtmlCompat.FROM_HTML_MODE_LEGACY));
      this.optionButtons[0].setOnClickListener((view)-> {
         this.onOptionOneClicked(view);
      });
      this.optionButtons[1].setOnClickListener((view)-> {
         this.onOptionTwoClicked(view);
      });
      this.resultImage.setOnClickListener((view)-> {
         this.onResetClicked(view);
      });
      // This fires the watcher, and the image is then hidden, so the reset control appears only
      // after the user edits.
      this.inputField.setText(this.prefs.getString(this.getString(2131887447), ""));
      this.inputField.requestFocus();
      this.resultImage.setVisibility(View.GONE);
      return root;
   }
}
