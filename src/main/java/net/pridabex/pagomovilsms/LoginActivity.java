/*
 * PIN lock screen: a twelve-cell keypad builds enteredPin, the dot row shows its progress when the
 * stored PIN length is known, and updateDots decides when verifyPin compares it through the
 * repository. A correct PIN or a successful strong biometric check leads to goToMain, which opens
 * the main screen with any notification extras this activity was started with and then finishes.
 * The recovery cell asks the stored security question; a correct answer opens a dialog that sets a
 * new PIN or turns the lock off. Leaving by back needs two presses within two seconds.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {

  /**
   * Registered while the activity is constructed, since it is a field initializer; every route to
   * the main screen launches through it.
   */
  protected final ActivityLauncher navigator = ActivityLauncher.register(this);

  /**
   * One dot per possible digit; eight matches the largest PIN length used here.
   */
  private final ShapeableImageView[] pinDots = new ShapeableImageView[8];

  private final Context context = this;
  private final BeneficiaryStore repository = new BeneficiaryStore(this);

  /**
   * Time of the last back press that only showed the exit hint; it starts at 0, so the first press
   * never exits.
   */
  private long lastBackPressTime;

  /**
   * Stored PIN length; 0 hides the dot row and switches updateDots to checking as the user types.
   */
  private int dotCount;
  /**
   * Cap on entered digits: dotCount when positive, else 8.
   */
  private int maxPinLength;
  private String enteredPin = "";

  private void updateDots() {

    int len = enteredPin.length();
    // Without a fixed length a matching PIN of 4 or more digits is accepted at once, and a failure
    // is only reported at the maximum; otherwise only a complete one is checked
    boolean allFilled = dotCount == 0
        ? (len >= 4 && len < maxPinLength && repository.checkPin(enteredPin)) || len == maxPinLength
        : len == maxPinLength;

    if (dotCount > 0) {
      // Example: with dotCount 6 and three digits typed, dots 0 to 2 get the filled drawable and
      // dots 3 to 5 the empty one.
      for (int i = 0; i < dotCount; i++) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), i < len ? R.drawable.drop_on : R.drawable.drop_off, null);
        pinDots[i].setImageDrawable(drawable);
      }
    }

    if (allFilled)
      verifyPin();
  }

  private void populateGrid() {

    // Cell index i gets digitIcon(i), so the grid order is the one onKeyPress decodes.
    List<IntPair> items = new ArrayList<>();

    for (int i = 0; i < 12; i++)
      items.add(new IntPair(i, digitIcon(i)));

    ServiceIconAdapter adapter = new ServiceIconAdapter(context, items);
    keypadGrid.setAdapter(adapter);
  }

  /**
   * Cells 0 to 8 map to the digit icons 1 to 9, cell 9 to the circle icon of the recovery cell,
   * cell 10 to zero; any other index, such as the delete cell 11, gets the fallback drawable.
   */
  private int digitIcon(int index) {

    switch(index) {
      case 0: return R.drawable.round_looks_one_24;
      case 1: return R.drawable.round_looks_two_24;
      case 2: return R.drawable.round_looks_3_24;
      case 3: return R.drawable.round_looks_4_24;
      case 4: return R.drawable.round_looks_5_24;
      case 5: return R.drawable.round_looks_6_24;
      case 6: return R.drawable.round_filter_7_24;
      case 7: return R.drawable.baseline_eight_24;
      case 8: return R.drawable.round_nine_plus_24;
      case 9: return R.drawable.baseline_circle_24;
      case 10: return R.drawable.baseline_zero_24;
    }

    return R.drawable.icons_crash;
  }

  private void goToMain() {

    Intent intent = new Intent(context, MainActivity.class);
    // Extras this screen was opened with, such as notification payload fields; nothing is
    // forwarded when it was started without extras.
    Bundle state = getIntent().getExtras();

    if (state != null) {

      intent.putExtra(getString(R.string.onesignal_notification_payload_title_key), state.getString(getString(R.string.onesignal_notification_payload_title_key), ""));
      intent.putExtra(getString(R.string.onesignal_notification_payload_body_key), state.getString(getString(R.string.onesignal_notification_payload_body_key), ""));

      // Defaulting to an empty string keeps the switch from throwing on a missing title, since
      // switching on a null String fails; an unknown title forwards only title and body.
      switch (state.getString(getString(R.string.onesignal_notification_payload_title_key), "")) {

        case "encuesta-multiple":
        case "encuesta-simple":
          intent.putExtra(getString(R.string.onesignal_notification_payload_question_key), state.getString(getString(R.string.onesignal_notification_payload_question_key)));
          intent.putExtra(getString(R.string.onesignal_notification_payload_extra_link_key), state.getString(getString(R.string.onesignal_notification_payload_extra_link_key)));
          intent.putExtra(getString(R.string.onesignal_notification_payload_additional_data), state.getString(getString(R.string.onesignal_notification_payload_additional_data)));
          intent.putExtra(getString(R.string.onesignal_notification_payload_extra_data_key), state.getString(getString(R.string.onesignal_notification_payload_extra_data_key)));
          intent.putExtra(getString(R.string.onesignal_notification_payload_extra_options_key), state.getString(getString(R.string.onesignal_notification_payload_extra_options_key)));
          break;
        case "programa-de-referidos":
        case "simple":
        case "ayuda":
          intent.putExtra(getString(R.string.onesignal_notification_payload_extra_link_key), state.getString(getString(R.string.onesignal_notification_payload_extra_link_key)));
          intent.putExtra(getString(R.string.onesignal_notification_payload_additional_data), state.getString(getString(R.string.onesignal_notification_payload_additional_data)));
          break;
        case "imagen-url":
          intent.putExtra(getString(R.string.onesignal_notification_payload_link_key), state.getString(getString(R.string.onesignal_notification_payload_link_key)));
          // falls through: an image with a link also carries the image extras
        case "imagen":
          intent.putExtra(getString(R.string.onesignal_notification_payload_file_key), state.getString(getString(R.string.onesignal_notification_payload_file_key)));
          intent.putExtra(getString(R.string.onesignal_notification_payload_additional_data), state.getString(getString(R.string.onesignal_notification_payload_additional_data)));
          break;
        case "url":
          intent.putExtra(getString(R.string.onesignal_notification_payload_link_key), state.getString(getString(R.string.onesignal_notification_payload_link_key)));
          intent.putExtra(getString(R.string.onesignal_notification_payload_extra_link_key), state.getString(getString(R.string.onesignal_notification_payload_extra_link_key)));
          intent.putExtra(getString(R.string.onesignal_notification_payload_additional_data), state.getString(getString(R.string.onesignal_notification_payload_additional_data)));
          break;
        case "atencion-al-usuario":
          intent.putExtra(getString(R.string.intent_extra_description), state.getString(getString(R.string.intent_extra_description)));
          break;
      }
    }

    // finish removes the lock screen from the back stack, so back from the main screen does not
    // return here.
    navigator.launch(intent);
    finish();
  }

  private void onResetConfirm(DialogInterface dialog, int which) {

    // Turns the lock off in both stores: the repository's PIN and the pinlock preference that
    // gates the biometric prompt in onCreate. Unlike goToMain, no notification extras are
    // forwarded.
    repository.deactivatePin();
    prefs.edit().remove(getString(R.string.pref_pinlock)).apply();
    Toast.makeText(context, R.string.feedback_pinoff_message, Toast.LENGTH_SHORT).show();
    navigator.launch(new Intent(context, MainActivity.class));

    finish();
  }

  private void onLogoutConfirm(String[] fields, DialogInterface dialog, int which) {

    AppUtils.hideKeyboard(this);
    // fields[0] is the new PIN; the positive button could only be pressed once both entries
    // matched.
    repository.updatePin(fields[0]);
    Toast.makeText(context, R.string.feedback_pinset_message, Toast.LENGTH_SHORT).show();
    navigator.launch(new Intent(context, MainActivity.class));

    finish();
  }

  private static boolean confirmOnEnter(Button btn, TextView view, int id, KeyEvent event) {

    // The keyboard's go action acts like the confirm button, but only while that button is
    // enabled; returning true consumes the action in every case.
    if ((id == EditorInfo.IME_ACTION_GO) && btn.isEnabled())
      btn.performClick();

    return true;
  }

  private void onKeyPress(AdapterView<?> parent, View view, int index, long id) {

    // Cells 0-8 are the digits 1-9, cell 10 is 0, cell 9 opens recovery and cell 11 deletes
    if (index < 9 | index == 10 ) {

      // Digits past maxPinLength are dropped, yet updateDots still runs.
      if (enteredPin.length() < maxPinLength) {

        vibrate(10);
        // Example: cell 4 appends 5 and cell 10 appends 0.
        int number = (index != 10) ? index + 1 : 0;
        enteredPin += number;
      }

      updateDots();
      return;
    }

    if (index == 9) {

      showRecoveryDialog();
      return;
    }

    // The remaining cell, delete, removes the last digit; on an empty PIN it only repaints.
    if (!enteredPin.isEmpty()) {

      vibrate(10);
      enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
    }

    updateDots();
  }

  private boolean onKeyLongPress(AdapterView<?> parent, View view, int index, long id) {

    // Long-pressing delete clears the whole PIN; returning false for other cells leaves their long
    // press unconsumed.
    if (index == 11) {

      vibrate(10);
      enteredPin = "";
      updateDots();
      return true;
    }

    return false;
  }

  private void onRecoveryConfirm(String[] values, DialogInterface dialog, int which) {

    // values[0] arrives trimmed and lowercased by the recovery dialog's watcher before the
    // repository compares it.
    if (repository.checkRespuesta(values[0])) {

      showChangePinDialog();
      return;
    }

    Toast.makeText(context, R.string.feedback_incorrect_resp, Toast.LENGTH_SHORT).show();
    // A wrong answer is logged; the dialog has already closed on its button, so the user must open
    // recovery again from the keypad.
    repository.insertRegistro(getString(R.string.log_recovery_failure));
  }

  private static boolean recoveryConfirmOnEnter(Button btn, TextView view, int id, KeyEvent event) {

    if ((id == EditorInfo.IME_ACTION_GO) && btn.isEnabled())
      btn.performClick();

    return true;
  }

  private void showChangePinDialog() {

    View layout = getLayoutInflater().inflate(R.layout.new_pin_layout, findViewById(R.id.new_pin_container));
    TextView field1 = layout.findViewById(R.id.pin_field_1);
    TextView field2 = layout.findViewById(R.id.pin_field_2);

    // Arrays give the anonymous watchers mutable shared state: the field values and their validity
    // flags.
    boolean[] validations = new boolean[]{false, false};
    String[] values = new String[]{"", ""};

    // Held in an array because the button exists only after show(), while the watchers created
    // later must reach it.
    final Button[] btn = new Button[1];
    // Not cancelable, so the dialog closes only through its buttons: cancel keeps the old PIN,
    // neutral removes the lock, positive saves the new PIN.
    AlertDialog.Builder builder = new AlertDialog.Builder(context)
    .setCancelable(false).setTitle(R.string.title_pin_set).setView(layout)
    .setNegativeButton(R.string.button_cancel, null)
    .setNeutralButton(R.string.opt_remove_pin, (dial, which) -> onResetConfirm(dial, which))
    .setPositiveButton(R.string.term_confirm, (dial, which) -> onLogoutConfirm(values, dial, which));

    btn[0] = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);
    btn[0].setEnabled(false);

    field1.addTextChangedListener(new TextWatcher() {

      @Override public void onTextChanged(CharSequence seq, int start, int before, int count) {
        values[0] = seq.toString().trim();
        validations[0] = AppUtils.isNumericInRange(values[0], 4 , 8);
        // The first field also checks equality, so correcting either field refreshes the confirm
        // state.
        btn[0].setEnabled(validations[0] && validations[1] && values[0].equals(values[1]));
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void afterTextChanged(Editable e) {}
    });

    field2.addTextChangedListener(new TextWatcher() {

      @Override public void onTextChanged(CharSequence seq, int start, int before, int count) {
        values[1] = seq.toString().trim();
        // Re-checks the first entry with isNumericInRange and bounds 4 and 8, and requires an
        // exact match; 1234 then 1243 keeps confirm disabled.
        validations[1] = AppUtils.isNumericInRange(values[0], 4 , 8) && values[1].equals(values[0]);
        btn[0].setEnabled(validations[0] && validations[1]);
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void afterTextChanged(Editable e) {}
    });

    // Only the second field submits on the keyboard's go action.
    field2.setOnEditorActionListener((v, id, event) -> confirmOnEnter(btn[0], v, id, event));
  }

  private void showRecoveryDialog() {

    vibrate(10);
    View layout = getLayoutInflater().inflate(R.layout.pin_recovery_layout, findViewById(R.id.pin_recovery_container));
    TextView question = layout.findViewById(R.id.pin_recovery_question);
    TextView response = layout.findViewById(R.id.pin_recovery_response);

    final String[] value = new String[1];
    // The stored question is inserted into an HTML string resource and rendered with legacy HTML
    // parsing.
    question.setText(HtmlCompat.fromHtml(getString(R.string.pin_recovery_question, repository.getPregunta()), HtmlCompat.FROM_HTML_MODE_LEGACY));

    final Button[] btn = new Button[1];
    AlertDialog.Builder builder = new AlertDialog.Builder(context)
    .setCancelable(false).setTitle(R.string.title_pin_recovery).setView(layout)
    .setNegativeButton(R.string.button_cancel, null)
    .setPositiveButton(R.string.term_confirm, (dialog, which) -> onRecoveryConfirm(value, dialog, which));

    // The confirm button starts disabled and is enabled only while the answer passes validation.
    btn[0] = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);
    btn[0].setEnabled(false);

    response.addTextChangedListener(new TextWatcher() {

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence seq, int start, int before, int count) {

        // Trimmed and lowercased with the device locale, so the repository compares a normalized
        // answer.
        value[0] = seq.toString().trim().toLowerCase(Locale.getDefault());
        boolean validation = AppUtils.validateField(getString(R.string.validation_text), value[0]);
        btn[0].setEnabled(validation);
      }

      @Override public void afterTextChanged(Editable s) {}
    });

    response.setOnEditorActionListener((v, id, event) -> recoveryConfirmOnEnter(btn[0], v, id, event));
  }

  private void verifyPin() {

    // With no fixed length a correct PIN may already have been matched in updateDots; checkPin
    // runs again here.
    if (repository.checkPin(enteredPin)) {

      goToMain();
      return;
    }

    // On failure: log, vibrate longer than a key tap, clear the PIN. The repaint cannot re-enter
    // verifyPin, since an empty PIN never meets the condition in updateDots.
    repository.insertRegistro(getString(R.string.error_incorrect_pin_logged));
    vibrate(125);
    Toast.makeText(context, R.string.error_incorrect_pin_toast, Toast.LENGTH_SHORT).show();
    enteredPin = "";
    updateDots();
  }

  private void vibrate(int mills) {

    // API 26 and up take a one-shot VibrationEffect at default amplitude; older versions use the
    // duration-only call.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(mills, VibrationEffect.DEFAULT_AMPLITUDE));
    } else {
      ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(mills);
    }
  }

  @Override
  public void onBackPressed() {

    // Example: presses at 10000 ms and 11500 ms exit; a second press at 12500 ms shows the hint
    // again and restarts the window.
    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {

      super.onBackPressed();
      return;
    }

    Toast.makeText(context, R.string.back_exit_message, Toast.LENGTH_SHORT).show();
    lastBackPressTime = System.currentTimeMillis();
  }

  private GridView keypadGrid;
  private SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    prefs = getSharedPreferences(getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
    FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.pref_firebase_identifier), getString(R.string.firebase_identifier_placeholder))));

    // Biometric callbacks run on the main thread, so they may show toasts and call goToMain
    // directly.
    Executor executor = ContextCompat.getMainExecutor(this);
    BiometricPrompt confirm = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {

      @Override
      public void onAuthenticationError(int code, CharSequence error) {

        super.onAuthenticationError(code, error);

        // Missing enrollment only warns; missing hardware also stores the unavailable flag, which
        // stops the prompt on later launches.
        if (code == BiometricPrompt.ERROR_NO_BIOMETRICS) {

          Toast.makeText(getApplicationContext(), "El sensor biométrico no está activo en los ajustes del dispositivo.", Toast.LENGTH_LONG).show();
        } else if (code == BiometricPrompt.ERROR_HW_NOT_PRESENT) {

          prefs.edit().putBoolean(getString(R.string.pref_biometric_unavailable), true).apply();
          Toast.makeText(getApplicationContext(), "El sensor biométrico no está activo en los ajustes del dispositivo.", Toast.LENGTH_LONG).show();
        }
      }

      @Override
      public void onAuthenticationFailed() {

        super.onAuthenticationFailed();
        Toast.makeText(getApplicationContext(), R.string.error_biometric_attempt, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {

        super.onAuthenticationSucceeded(result);
        // Success skips PIN entry and goes straight to the main screen with any notification
        // extras.
        goToMain();
      }
    });

    // Only strong biometrics are accepted; with no device-credential fallback the builder requires
    // the negative button text.
    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
      .setTitle(getString(R.string.biometric_title))
      .setSubtitle(getString(R.string.biometric_subtitle))
      .setNegativeButtonText(getString(R.string.term_cancel))
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
      .build();

    dotCount = repository.getPinLength();
    // Example: stored length 6 gives dotCount 6 and a cap of 6; length 0 gives a cap of 8 and,
    // below, a hidden dot row.
    maxPinLength = dotCount <= 0 ? 8 : dotCount;

    LinearLayout dots = findViewById(R.id.pin_dots_container);
    pinDots[0] = findViewById(R.id.dot1);
    pinDots[1] = findViewById(R.id.dot2);
    pinDots[2] = findViewById(R.id.dot3);
    pinDots[3] = findViewById(R.id.dot4);
    pinDots[4] = findViewById(R.id.dot5);
    pinDots[5] = findViewById(R.id.dot6);
    pinDots[6] = findViewById(R.id.dot7);
    pinDots[7] = findViewById(R.id.dot8);

    keypadGrid = findViewById(R.id.pin_keypad);

    if (dotCount != 0) {

      dots.setVisibility(View.VISIBLE);

      // Dots 5 to 8 are hidden first, then those below dotCount are shown again; dots 1 to 4 keep
      // their layout visibility. Example: dotCount 6 shows dots 5 and 6 and hides 7 and 8.
      for (int i = 4; i < 8; i++)
        pinDots[i].setVisibility(View.GONE);

      for (int i = 4; i < dotCount; i++)
        pinDots[i].setVisibility(View.VISIBLE);

    } else {

      dots.setVisibility(View.GONE);
    }

    keypadGrid.setOnItemClickListener(this::onKeyPress);
    keypadGrid.setOnItemLongClickListener(this::onKeyLongPress);

    // The prompt appears only when the unavailable flag is stored as false, an absent flag
    // counting as unavailable, and the PIN lock preference is on.
    if (!prefs.getBoolean(getString(R.string.pref_biometric_unavailable), true)
    && prefs.getBoolean(getString(R.string.pref_pinlock), false)) {

      confirm.authenticate(info);
    }

    populateGrid();
  }
}
