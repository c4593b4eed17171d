/*
 * Collects a phone number, validates it, and hands it to the host activity for an SMS transfer.
 * The TextWatcher stores the trimmed text in values[0] and sets valid, and updateButtons enables
 * both action buttons from that flag. Either button opens a confirmation dialog, guarded by
 * dialogShowing, and stores the number in SharedPreferences. Confirming builds the SMS text and
 * beneficiary label, optionally stores the label in BeneficiaryStore, and passes the array to the
 * ItemCheckListener host. Long-pressing the field can erase the stored number.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemCheckListener;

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

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Objects;

// Pantalla de entrada de datos para transferencias a número de teléfono.
@SuppressLint("InflateParams")
public class PhoneEntryFragment extends Fragment {

    /**
     * Only slots 0, 7 and 8 are written: the trimmed phone text, the SMS text and the beneficiary
     * label. The rest stay empty strings.
     */
    private final String[] values = new String[9];
    private final Button[] buttons = new Button[2];
    private FragmentActivity activity;
    private int mode;
    private String flowType;
    private boolean valid = false;
    private TextInputEditText phoneInput;
    private ShapeableImageView resetIcon;
    private int choice;
    private ItemCheckListener listener;
    private BeneficiaryStore dataStore;
    private SharedPreferences prefs;
    private boolean dialogShowing = false;

    // ============================================================
    // Eventos de usuario
    // ============================================================

    private void onInputLongClick() {
        if (AppUtils.validateField(getString(R.string.clear_data_key), values[0])) {
            showClearConfirm();
        }
    }

    private void onOptionOneClick() {
        showConfirmDialog(R.string.do_save_and_proceed);
    }

    private void onOptionTwoClick() {
        showConfirmDialog(R.string.just_proceed);
    }

    /**
     * No explicit button refresh is needed: setText fires the TextWatcher, which recomputes valid
     * and calls updateButtons. Hiding the icon last overrides the watcher making it visible.
     */
    private void onClearClick() {
        Arrays.fill(values, "");
        phoneInput.setText(prefs.getString(getString(R.string.user_cell_phone), ""));
        dialogShowing = false;
        resetIcon.setVisibility(View.GONE);
        phoneInput.requestFocus();
    }

    // ============================================================
    // Diálogos de confirmación
    // ============================================================

    private void showConfirmDialog(int action) {
        // choice is recorded even when a dialog is already open, so the host later receives the
        // last button tapped.
        choice = action;

        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(activity);

            // A flowType equal to the var_to_save string selects the save flow; any other value
            // gets the proceed-only dialog.
            if (flowType.contentEquals(getString(R.string.var_to_save))) {
                String message = getString(R.string.select_bank_message,
                        values[0]);
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.select_bank_title, message)
                        .setNegativeButton(R.string.canel, this::onRetryDismissed)
                        .setPositiveButton(R.string.save, this::onConfirmSaved).show();
            } else {
                String message = getString(R.string.retry_bank_message,
                        values[0]);
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.retry_bank_title, message)
                        .setNegativeButton(R.string.canel, this::onDialogDismissed)
                        .setPositiveButton(R.string.no_save_proceed, this::onAlternateConfirmed).show();
            }

            // The number is remembered as soon as the dialog opens, whatever the user answers, so
            // onCreateView and reset can refill it.
            prefs.edit().putString(getString(R.string.user_cell_phone), values[0]).apply();
        }
    }

    private void showClearConfirm() {
        AppUtils.buildConfirmDialog(activity,
                R.string.retry_bank_title, R.string.confirm_clear_data)
                .setNegativeButton(R.string.canel,null)
                .setPositiveButton(R.string.confirm_clear_data_ok, this::clearSavedValue)
                .show();
    }

    // ============================================================
    // Acciones condicionales
    // ============================================================

    private void onConfirmSaved(DialogInterface dialog, int which) {
        // Both confirm paths share this SMS text. Only the save path also stores the label in
        // BeneficiaryStore.
        values[7] = getString(R.string.send_sms_phone, values[0]);
        values[8] = getString(R.string.saved_phone_beneficiary, values[0]);
        dataStore.insertRegistro(values[8]);
        notifyListener();
    }

    private void onRetryDismissed(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    private void onDialogDismissed(DialogInterface dialog, int which) {
        dialogShowing = false;
    }

    private void onAlternateConfirmed(DialogInterface dialog, int which) {
        values[7] = getString(R.string.send_sms_phone, values[0]);
        values[8] = getString(R.string.phone_beneficiary_number, values[0]);
        notifyListener();
    }

    /**
     * setText("") fires the watcher, which clears values[0], marks the input invalid and disables
     * the buttons. The icon is hidden afterwards because the watcher had shown it.
     */
    private void clearSavedValue(DialogInterface dialog, int which) {
        prefs.edit().remove(getString(R.string.user_cell_phone)).apply();
        phoneInput.setText("");
        resetIcon.setVisibility(View.GONE);
    }

    private void notifyListener() {
        if (listener != null) {
            // Resetting dialogShowing after the host call lets a new confirmation dialog open.
            listener.onItemsChecked(values, choice, false);
        }
        dialogShowing = false;
    }

    private void updateButtons() {
        // Both buttons follow the single flag; for example, any text the length-10 numeric check
        // rejects disables them.
        buttons[0].setEnabled(valid);
        buttons[1].setEnabled(valid);
    }

    // ============================================================
    // Ciclo de vida del Fragment
    // ============================================================
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes notifyListener skip the host call after detach.
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ItemCheckListener, otherwise attachment throws with the host's
        // description in the message.
        if (context instanceof ItemCheckListener) {
            listener = (ItemCheckListener) context;
        } else {
            throw new RuntimeException(getString(R.string.error_host_item_listener, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        Arrays.fill(values, "");

        if (getArguments() != null) {
            mode = getArguments().getInt(getString(R.string.screen_mode));
            flowType = getArguments().getString(getString(R.string.key_flow_type));
        }

        dataStore = new BeneficiaryStore(activity);
        prefs = activity.getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE);

        // The stored user phone becomes the crash-report user id, with the empty_or string as the
        // default when nothing is stored.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(
                getString(R.string.user_phone), getString(R.string.empty_or))));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The info menu action is hidden while this screen is shown.
        menu.findItem(R.id.action_info).setVisible(false);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        View v = inflater.inflate(R.layout.fragment_find_by_phone, container, false);

        phoneInput = v.findViewById(R.id.edt_phone);

        buttons[0] = v.findViewById(R.id.bn_1);
        buttons[1] = v.findViewById(R.id.bn_2);

        resetIcon = v.findViewById(R.id.reset_icon);

        // --- Lógica de entrada ---
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming before the check means surrounding spaces neither fail validation nor
                // reach the SMS text.
                values[0] = s.toString().trim();
                valid = AppUtils.isNumericOfLength(values[0], 10);
                resetIcon.setVisibility(View.VISIBLE);
                updateButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        phoneInput.setOnLongClickListener(p -> {
            onInputLongClick();
            // Returning true consumes the long press, so no default text-selection handling
            // follows.
            return true;

        });

        // --- Botones ---
        buttons[0].setText(HtmlCompat.fromHtml(getString(R.string.button_save_and_proceed),
                HtmlCompat.FROM_HTML_MODE_LEGACY));

        buttons[1].setText(HtmlCompat.fromHtml(getString(R.string.button_just_proceed),
                HtmlCompat.FROM_HTML_MODE_LEGACY));

        buttons[0].setOnClickListener(view -> onOptionOneClick());
        buttons[1].setOnClickListener(view -> onOptionTwoClick());
        resetIcon.setOnClickListener(view -> onClearClick());
        // Restoring the saved number fires the watcher, which sets valid and the buttons. That is
        // why there is no separate updateButtons call here, and why the icon is hidden afterwards.
        phoneInput.setText(prefs.getString(getString(R.string.user_cell_phone), ""));
        phoneInput.requestFocus();
        resetIcon.setVisibility(View.GONE);
        return v;
    }

}
