/*
 * Lets the user pick a beneficiary from a list loaded from BeneficiaryStore and then confirm a
 * save (edit mode) or a delete. Either choice fills log texts in the shared fields array and hands
 * the array to the host activity through ItemSelectionListener. onAttach gets the listener,
 * onCreate loads the list, arguments and preferences, and onCreateView wires the views and
 * restores the last chosen code from preferences. fields[0] holds the current code, and an empty
 * value means nothing is selected and save is disabled. The busy flag blocks repeated save taps
 * until a dialog answer, a notification or a reset releases it.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("InflateParams")
public class BeneficiaryFragment extends Fragment {

  private FragmentActivity hostActivity;
  private BeneficiaryStore beneficiaryStore;
  private SharedPreferences preferences;
  private TextInputEditText beneficiaryInput;
  private Button saveButton;
  private ShapeableImageView clearImage;
  private ItemSelectionListener listener;
  private int argPosition;
  private String argMode;
  /**
   * Raw list whose elements are cast to OptionItem, and dialog row positions index straight into
   * it.
   */
  private List beneficiaries = new ArrayList<>();
  /**
   * True while a save or delete confirmation is pending.
   */
  private boolean busy;
  /**
   * Always false, and passed as-is to the listener.
   */
  private final boolean enabledFlag = false;

  //0: selected beneficiary code, 7 and 8: log texts
  private final String[] fields = new String[9];

  @Override
  public void onDetach() {
    super.onDetach();
    this.listener = null;
  }
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (context instanceof ItemSelectionListener) {
      this.listener = (ItemSelectionListener) context;
    } else {
      throw new RuntimeException(
          getString(R.string.msg_log_attached_error, context.toString())
      );
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.hostActivity = getActivity();

    setHasOptionsMenu(true);
    // Every slot starts as "", so isEmpty checks and the listener never meet null entries.
    Arrays.fill(this.fields, "");

    if (getArguments() != null) {
      argPosition = getArguments().getInt(getString(R.string.arg_position));
      argMode = getArguments().getString(getString(R.string.arg_mode));
    }
    // Loaded once, before onCreateView, which relies on both the list and preferences.
    beneficiaryStore = new BeneficiaryStore(hostActivity);
    beneficiaries = beneficiaryStore.getInstrumentosBfc(
        getString(R.string.db_table_name_beneficiary));
    preferences = hostActivity.getSharedPreferences(
        getString(R.string.file_name_preferences), Context.MODE_PRIVATE);

    // Apunta el nombre del usuario al registro de Crashlytics.
    FirebaseCrashlytics.getInstance().setUserId(
        Objects.requireNonNull(preferences.getString(
            getString(R.string.pref_value_user_name),
            getString(R.string.txt_unknown))
        ));

  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.beneficiary_fragment, container, false);

    beneficiaryInput = view.findViewById(R.id.beneficiary_input);
    saveButton = view.findViewById(R.id.save_button_b);
    clearImage = view.findViewById(R.id.clear_image_b);

    beneficiaryInput.setOnClickListener(this::showSelectionDialog);

    beneficiaryInput.setOnLongClickListener(this::confirmClear);

    //Listener para botón guardar. (Save)
    saveButton.setOnClickListener(v -> saveBeneficiary(v));

    // Listener para botón limpiar. (Clear)
    clearImage.setOnClickListener(this::resetFields);

    // Restores the last stored code, and an empty one leaves save disabled.
    this.applySearch(preferences.getString(
        getString(R.string.pref_value_last_bnf_code), ""));
    // Hides the clear icon even when a restored selection has just made it visible.
    clearImage.setVisibility(View.GONE);
    return view;
  }
  private void selectBeneficiary(
      int index
  ) {
    // Takes a position in beneficiaries, stores its code in fields[0], shows its name and enables
    // save.
    this.saveButton.setEnabled(true);
    this.fields[0] = ((OptionItem) this.beneficiaries.get(index)).getCode();
    this.beneficiaryInput.setText(((OptionItem) this.beneficiaries.get(index)).getName());
    this.clearImage.setVisibility(View.VISIBLE);
  }
  private void applySearch(
      String keyword
  ) {
    //Si string está vacío
    if (keyword.isEmpty()) {
      this.fields[0] = keyword;
      this.beneficiaryInput.setText(keyword);
      this.saveButton.setEnabled(false);
    } else {
      this.selectBeneficiary(OptionItem.indexOfCode(this.beneficiaries, keyword));
    }

  }

  private void notifyListener() {
    // Passes the fields array itself, then releases busy so another save can start.
    if (this.listener != null)
      this.listener.onItemsSelected(this.fields, enabledFlag);
    this.busy = false;
  }
  // ---------------------------
  // CLEAR
  // ---------------------------
  private void onClearConfirmed(
      DialogInterface dialog,
      int which
  ) {
    // Removing the stored code keeps resetFields and the next view creation from restoring it.
    preferences.edit().remove(getString(R.string.pref_value_last_bnf_code)).apply();
    this.applySearch("");
  }
  private void onSingleChoice(
      DialogInterface dialog,
      int which
  ) {
    // which is the tapped row's position, used as an index into beneficiaries.
    this.selectBeneficiary(which);
    dialog.dismiss();
  }
  private void onMultiChoice(
      DialogInterface dialog,
      int which
  ) {
    this.selectBeneficiary(which);
    dialog.dismiss();
  }
  private void showSelectionDialog(View view) {
    AppUtils.hideKeyboard(this.hostActivity);
    com.google.android.material.dialog.MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(
        this.hostActivity, R.string.msg_dialog_title_bnf_choice);
    // With no selection a plain list is shown, and otherwise a single-choice list preselects the
    // row of the current code.
    if (this.fields[0].isEmpty()) {
      builder.setItems(
          OptionItem.namesOf(this.beneficiaries), this::onSingleChoice);
    } else {
      builder.setSingleChoiceItems(
          OptionItem.namesOf(this.beneficiaries),
          OptionItem.indexOfCode(this.beneficiaries,
              this.fields[0]),
          this::onMultiChoice);
    }
    builder.show();
  }
  private boolean confirmClear(View view) {
    // Opens the clear dialog only when the check on fields[0] passes, and returning true consumes
    // the long press so no click follows.
    if (AppUtils.validateField(
        getString(R.string.btn_clear), this.fields[0])) {
      this.showClearDialog();
    }
    return true;
  }
  // ---------------------------
  // SAVE
  // ---------------------------
  private void onSaveCancelled(
      DialogInterface dialog,
      int which
  ) {
    // Cancelling releases busy without notifying.
    this.busy = false;
  }

  private void onSaveConfirmed(
      DialogInterface dialog,
      int which
  ) {
    // The record text in fields[8] is written to the store before the listener gets the array.
    this.fields[7] = getString(R.string.log_add_bnf, this.fields[0]);
    this.fields[8] = getString(R.string.log_add_bnf_tag_y, OptionItem.nameForCode(this.beneficiaries, this.fields[0]));

    this.beneficiaryStore.insertRegistro(this.fields[8]);
    this.notifyListener();
  }

  private void onDeleteCancelled(
      DialogInterface dialog,
      int which
  ) {
    this.busy = false;
  }

  private void onDeleteConfirmed(
      DialogInterface dialog,
      int which
  ) {
    // Same log text in fields[7] as a save but the "n" tag in fields[8], and nothing is written to
    // the store.
    this.fields[7] = getString(R.string.log_add_bnf, this.fields[0]);
    this.fields[8] = getString(R.string.log_add_bnf_tag_n, OptionItem.nameForCode(this.beneficiaries, this.fields[0]));

    this.notifyListener();
  }

  private void saveBeneficiary(View view) {
    // The second tap while a dialog is pending does nothing.
    if (!this.busy) {
      this.busy = true;
      AppUtils.hideKeyboard(this.hostActivity);

      // Edit mode asks to save, and any other mode asks to delete.
      if (this.argMode.contentEquals(getString(R.string.arg_mode_edit))) {
        AppUtils.buildConfirmDialogWithMessage(this.hostActivity,
            R.string.msg_dialog_title_bnf_edit,
            getString(R.string.dialog_ask_save_beneficiary,
                OptionItem.nameForCode(this.beneficiaries, this.fields[0]))
        )
            .setNegativeButton(R.string.btn_no, this::onSaveCancelled)
            .setPositiveButton(R.string.btn_save, this::onSaveConfirmed)
            .show();
      } else {
        AppUtils.buildConfirmDialogWithMessage(this.hostActivity,
                R.string.msg_dialog_title_del ,
                getString(R.string.dialog_ask_delete_beneficiary,
                    OptionItem.nameForCode(this.beneficiaries, this.fields[0]))
            )
            .setNegativeButton(R.string.btn_no, this::onDeleteCancelled)
            .setPositiveButton(R.string.btn_delete, this::onDeleteConfirmed)
            .show();
      }

      // Stored as soon as the dialog is shown, whatever the user later answers.
      preferences.edit().putString(
          getString(R.string.pref_value_last_bnf_code), this.fields[0]).apply();
    }
  }
  // ---------------------------
  // OTHER
  // ---------------------------
  private void resetFields(View view) {
    // Wipes the log texts too, then restores the last stored code as on view creation.
    Arrays.fill(this.fields, "");
    this.applySearch(preferences.getString(
        getString(R.string.pref_value_last_bnf_code), ""));
    this.busy = false;
    this.clearImage.setVisibility(View.GONE);
  }

  private void showClearDialog() {
    AppUtils.buildConfirmDialog(
        this.hostActivity,
        R.string.msg_dialog_title_del,
        R.string.dialog_ask_del_field)
    .setNegativeButton(R.string.btn_no, null)
    .setPositiveButton(R.string.btn_yes, this::onClearConfirmed)
        .show();
  }

  @Override
  public void onCreateOptionsMenu(
      Menu menu, MenuInflater inflater
  ) {
    super.onCreateOptionsMenu(menu, inflater);
    // Hides the host's search action while this fragment shows its menu.
    menu.findItem(R.id.menu_action_search).setVisible(false);
  }
}
