/*
 * Shows two text fields, prefilled from shared preferences with the last saved id and phone, and
 * two buttons that stay disabled until both fields pass validation. Each text watcher writes the
 * trimmed text into values and its flag into valid, so the arrays mirror the fields. A button tap
 * opens a confirmation dialog whose wording depends on the actionType argument; its positive
 * button fills the message slots of values and hands the whole array to the host's
 * ItemCheckCancelListener. The busy flag keeps a second dialog from opening until a dialog button
 * or the reset clears it, and long-pressing a field offers to forget its saved value.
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
public class CredentialsFragment extends Fragment {

  /**
   * Slot 0 holds the id text and slot 1 the phone text; slots 9 and 10 receive the copy and log
   * strings just before the listener is called, and this class leaves the other slots as empty
   * strings.
   */
  private final String[] values = new String[11];
  /**
   * One validity flag per field, in the same order as values.
   */
  private final boolean[] valid = new boolean[2];
  private final Button[] buttons = new Button[2];

  private int mode;
  private String actionType;

  private FragmentActivity activity;
  private boolean busy = false;

  private ItemCheckCancelListener listener;
  private BeneficiaryStore repository;
  private SharedPreferences prefs;

  private ScrollView scrollView;
  private TextInputEditText firstField, secondField;
  private int selectedIndex;

  /**
   * labelRes is a string resource id passed through to the listener as selectedIndex.
   */
  private void showConfirm(int labelRes) {

    // Recorded before the busy check, so a tap while a dialog is open still changes the index the
    // pending dialog later forwards.
    selectedIndex = labelRes;

    if (busy)
      return;

    busy = true;
    AppUtils.hideKeyboard(activity);
    String source;

    // Only an action argument equal to the restore option's text selects the restore dialog; any
    // other value gets the generic submit dialog.
    if (actionType.contentEquals(getString(R.string.opt_restore_credentials))) {

      source = getString(R.string.dialog_restore_credentials_message, values[1]);

      AppUtils.buildConfirmDialogWithMessage(activity, R.string.dialog_restore_credentials_title, source)
      .setNegativeButton(R.string.button_cancel, (dialog, which) -> resetBusy(dialog, which))
      .setPositiveButton(R.string.term_yes, (dialog, which) -> confirmSend(dialog, which)).show();
    } else {

      source = getString(R.string.dialog_submit_message, values[1]);

      AppUtils.buildConfirmDialogWithMessage(activity, R.string.dialog_confirm_title, source)
      .setNegativeButton(R.string.button_cancel, (dialog, which) -> dismissDialog(dialog, which))
      .setPositiveButton(R.string.term_continue, (dialog, which) -> cancelSend(dialog, which)).show();
    }

    // The entered id and phone are saved as soon as a dialog opens, whatever button is pressed
    // later, so they prefill the form next time.
    prefs.edit()
    .putString(getString(R.string.pref_saved_last_id), values[0])
    .putString(getString(R.string.pref_saved_last_phone), values[1]).apply();
  }

  /**
   * listener may already be null after onDetach. busy is reset in both cases.
   */
  private void notifyListener() {

    if (listener != null)
      listener.onItemsChecked(values, selectedIndex, false);

    busy = false;
  }

  private void resetBusy(DialogInterface dialog, int which) {

    busy = false;
  }

  private void confirmSend(DialogInterface dialog, int which) {

    // Both positive paths build the same copy text from id and phone; only this one stores its log
    // line through the repository before notifying.
    values[9] = getString(R.string.sms_copy_pattern, values[0], values[1]);
    values[10] = getString(R.string.log_sms_confirm, values[1]);
    repository.insertRegistro(values[10]);
    notifyListener();
  }

  private void dismissDialog(DialogInterface dialog, int which) {

    busy = false;
  }

  private void cancelSend(DialogInterface dialog, int which) {

    values[9] = getString(R.string.sms_copy_pattern, values[0], values[1]);
    values[10] = getString(R.string.log_sms_cancel, values[1]);
    notifyListener();
  }

  /**
   * which is the field index captured by confirmClear, not the dialog button. Emptying a field
   * fires its watcher, which refreshes values, valid and the buttons.
   */
  private void clearSavedValue(int which, DialogInterface dialog, int selection) {

    SharedPreferences.Editor editor = prefs.edit();

    switch (which) {
      case 0:
        editor.remove(getString(R.string.pref_saved_last_id));
        firstField.setText("");
        break;
      case 1:
        editor.remove(getString(R.string.pref_saved_last_phone));
        secondField.setText("");
        break;
    }

    editor.apply();
  }

  /**
   * Offers to forget the saved id only when the field holds text that passes validation; returning
   * true consumes the long click either way.
   */
  private boolean onFirstLongClick(View view) {

    if (AppUtils.validateField(getString(R.string.validation_text), values[0]))
      confirmClear(0);

    return true;
  }

  private boolean onSecondLongClick(View view) {

    if (AppUtils.validateField(getString(R.string.validation_text), values[1]))
      confirmClear(1);

    return true;
  }

  private void onFirstButtonClick(View view) {

    showConfirm(R.string.button_no_id);
  }

  private void onSecondButtonClick(View view) {

    showConfirm(R.string.button_no_phone);
  }

  private void resetForm(ShapeableImageView btn, View view) {

    Arrays.fill(values, "");
    Arrays.fill(valid, false);
    scrollView.fullScroll(View.FOCUS_UP);
    // setText runs the watcher, which refills values[0] and valid[0] from the saved text, so the
    // arrays emptied above are repopulated at once.
    firstField.setText(prefs.getString(getString(R.string.pref_saved_last_id), ""));
    secondField.setText(prefs.getString(getString(R.string.pref_saved_last_phone), ""));
    busy = false;

    // Must follow the setText calls, because their watchers set the clear button visible again.
    btn.setVisibility(View.GONE);

    if(values[0].isEmpty())
      firstField.requestFocus();
    else
      secondField.requestFocus();
  }

  /**
   * The dialog's own button index is ignored; which stays the field index 0 or 1 for
   * clearSavedValue.
   */
  private void confirmClear(int which) {

    AppUtils.buildConfirmDialog(activity, R.string.dialog_confirm_title, R.string.dialog_clear_saved_message)
    .setNegativeButton(R.string.button_cancel, null)
    .setPositiveButton(R.string.term_remove, (dialog, selection) -> clearSavedValue(which, dialog, selection)).show();
  }

  private void updateButtons() {

    // Both buttons share one state: enabled only when both fields are valid.
    boolean enable = valid[0] && valid[1];
    buttons[0].setEnabled(enable);
    buttons[1].setEnabled(enable);
  }

  @Override
  public void onDetach() {

    super.onDetach();
    // Dropped so a dialog answered after detaching does not call a host that is gone;
    // notifyListener checks for null.
    listener = null;
  }

  @Override
  public void onAttach(Context context) {

    super.onAttach(context);

    // The host activity must implement ItemCheckCancelListener, otherwise attaching fails with a
    // RuntimeException.
    if (!(context instanceof ItemCheckCancelListener))
      throw new RuntimeException(getString(R.string.error_listener_not_implemented, context.toString()));

    listener = (ItemCheckCancelListener) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    activity = getActivity();

    setHasOptionsMenu(true);

    Arrays.fill(values, "");
    Arrays.fill(valid, false);

    // When getArguments() is null, mode stays 0 and actionType stays null.
    if (getArguments() != null) {

      mode = getArguments().getInt(getString(R.string.arg_mode));
      actionType = getArguments().getString(getString(R.string.arg_action));
    }

    repository = new BeneficiaryStore(activity);
    prefs = activity.getSharedPreferences(getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
    // Tags crash reports with the stored identifier, or the placeholder when none has been saved.
    FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.pref_firebase_identifier), getString(R.string.firebase_identifier_placeholder))));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    super.onCreateOptionsMenu(menu, inflater);
    // Hides two host menu entries while this screen is shown.
    menu.findItem(R.id.opt_open_case).setVisible(false);
    menu.findItem(R.id.opt_request_case).setVisible(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_credentials, container, false);

    scrollView = view.findViewById(R.id.credentials_scrollview);
    firstField = view.findViewById(R.id.last_id_saved);
    secondField = view.findViewById(R.id.last_phone_saved);
    buttons[0] = view.findViewById(R.id.button_no_phone);
    buttons[1] = view.findViewById(R.id.button_no_id);
    ShapeableImageView clearButton = view.findViewById(R.id.input_clear);

    firstField.addTextChangedListener(new TextWatcher() {

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void onTextChanged(CharSequence seq, int start, int before, int count) {

        values[0] = seq.toString().trim();
        valid[0] = AppUtils.validateField(getString(R.string.last_id_saved_title), values[0]);
        clearButton.setVisibility(View.VISIBLE);
        updateButtons();
      }

      public void afterTextChanged(Editable s) {}
    });

    firstField.setOnLongClickListener(this::onFirstLongClick);

    secondField.addTextChangedListener(new TextWatcher() {

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void onTextChanged(CharSequence seq, int start, int before, int count) {

        values[1] = seq.toString().trim();
        valid[1] = AppUtils.validateField(getString(R.string.pref_saved_last_phone), values[1]);
        clearButton.setVisibility(View.VISIBLE);
        updateButtons();
      }

      public void afterTextChanged(Editable s) {}
    });

    secondField.setOnLongClickListener(this::onSecondLongClick);
    buttons[0].setText(HtmlCompat.fromHtml(getString(R.string.button_no_phone_hint), HtmlCompat.FROM_HTML_MODE_LEGACY));
    buttons[1].setText(HtmlCompat.fromHtml(getString(R.string.button_no_id_hint), HtmlCompat.FROM_HTML_MODE_LEGACY));
    buttons[0].setOnClickListener(this::onFirstButtonClick);
    buttons[1].setOnClickListener(this::onSecondButtonClick);
    clearButton.setOnClickListener(c -> resetForm(clearButton, c));

    // Prefilling runs both watchers, so values, valid and the button state already reflect the
    // saved id and phone before the focus choice below.
    firstField.setText(prefs.getString(getString(R.string.pref_saved_last_id), ""));
    secondField.setText(prefs.getString(getString(R.string.pref_saved_last_phone), ""));

    // Focus goes to the id field when no id is saved, otherwise to the phone field.
    if (values[0].isEmpty())
      firstField.requestFocus();
    else
      secondField.requestFocus();

    // Hidden after the prefilling, since the watchers just made it visible.
    clearButton.setVisibility(View.GONE);

    return view;
  }
}
