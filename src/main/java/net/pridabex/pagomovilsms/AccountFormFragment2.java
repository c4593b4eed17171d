/*
 * Collects a phone number, a four-digit code and a three-digit PIN, checks each one as it is
 * typed, and hands the results to the hosting activity once the user confirms a dialog. Each
 * input's text watcher stores the trimmed text in values, records the check in validity and then
 * recomputes whether the submit button is enabled. Submitting opens one of two confirm dialogs,
 * chosen by the action argument. Confirming fills values[9] and values[10] from string resources
 * and passes the whole array to the ItemSelectionListener. The last submitted phone is kept in
 * private shared preferences and preloaded whenever the form is built or cleared.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Objects;

@SuppressLint("InflateParams")
public class AccountFormFragment2 extends Fragment {
    /**
     * Slots 0 to 2 hold the trimmed phone, code and PIN, and slots 9 and 10 are filled when a
     * dialog is confirmed. The other slots stay the empty strings set in onCreate, yet all eleven
     * are passed to the listener.
     */
    private final String[] values = new String[11];
    /**
     * One flag per input, in the same order as values slots 0 to 2; submit is enabled only when
     * all three are true.
     */
    private final boolean[] validity = new boolean[3];

    private int mode;
    private String action;

    private ItemSelectionListener listener;

    private FragmentActivity activity;

    private SharedPreferences prefs;

    private TextInputEditText phoneInput;
    private TextInputEditText codeInput;
    private TextInputEditText pinInput;

    private Button submitButton;
    private ShapeableImageView clearButton;
    /**
     * Set when a confirm dialog opens, so repeated taps on submit cannot stack several dialogs.
     * Either dialog button clears it again.
     */
    private boolean dialogShowing = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; any other host makes attaching fail at
        // once with a RuntimeException.
        if (context instanceof ItemSelectionListener) {
            listener = (ItemSelectionListener)context;
        } else {
            throw new RuntimeException(getString(R.string.exception_must_implement, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        setHasOptionsMenu(true);

        Arrays.fill(values, "");
        Arrays.fill(validity, false);

        // Without arguments, mode stays 0 and action stays null, and onSubmit reads action.
        if (getArguments() != null) {
            mode = getArguments().getInt(getString(R.string.kif));
            action = getArguments().getString(getString(R.string.us));
        }

        prefs = activity.getSharedPreferences(getString(R.string.iis), Context.MODE_PRIVATE);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The Crashlytics user id comes from preferences and falls back to the default user string
        // when none is stored.
        String user = prefs.getString(getString(R.string.kuser), getString(R.string.default_user));
        Objects.requireNonNull(user);
        crashlytics.setUserId(user);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menu.findItem(R.id.action_settings).setVisible(false);
        menu.findItem(R.id.action_error_log).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_form2, container, false);

        phoneInput = view.findViewById(R.id.phoneInput);
        codeInput = view.findViewById(R.id.codeInput);
        pinInput = view.findViewById(R.id.pinInput);

        submitButton = view.findViewById(R.id.sendButton);
        clearButton = view.findViewById(R.id.clearButton);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Trimming means a value padded with spaces is stored and checked without them.
                values[0] = charSequence.toString().trim();
                validity[0] = AppUtils.validateField(getString(R.string.kpn), values[0]);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                values[1] = charSequence.toString().trim();
                // The code is valid only as exactly four digits, and the PIN below only as exactly
                // three.
                validity[1] = AppUtils.isNumericOfLength(values[1], 4);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        codeInput.setOnLongClickListener(AccountFormFragment2::onCodeLongClick);

        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                values[2] = charSequence.toString().trim();
                validity[2] = AppUtils.isNumericOfLength(values[2], 3);
                clearButton.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        pinInput.setOnLongClickListener(AccountFormFragment2::onPinLongClick);

        submitButton.setOnClickListener(this::onSubmit);
        clearButton.setOnClickListener(this::onClearForm);

        // setText fires the phone watcher synchronously, so values[0] and validity[0] already
        // reflect the saved phone when the focus is chosen below.
        phoneInput.setText(prefs.getString(getString(R.string.ksaved_phone), ""));
        codeInput.setText("");
        pinInput.setText("");
        updateSubmitEnabled();

        if (values[0].isEmpty()) {
            phoneInput.requestFocus();
        } else if (values[1].isEmpty()) {
            codeInput.requestFocus();
        } else {
            pinInput.requestFocus();
        }

        // Hidden after the preload because each watcher makes it visible on every change,
        // including the setText calls above.
        clearButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, notifyInputChanged sees a null listener and skips the callback.
        listener = null;
    }

    private void onSubmit(View view) {
        if (!dialogShowing) {
            dialogShowing = true;

            AppUtils.hideKeyboard(activity);

            // The update dialog leads to onFirstDialogConfirm and any other action to
            // onRetryDialogConfirm; the two differ only in the text placed in values[10].
            if (action.contentEquals(getString(R.string.uac))) {
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.update_title, getString(R.string.message_update, values[1]))
                        .setNegativeButton(R.string.cancel, this::onFirstDialogCancel)
                        .setPositiveButton(R.string.action_update, this::onFirstDialogConfirm)
                        .show();
            }
            else {
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm, getString(R.string.message_submit, values[1]))
                        .setNegativeButton(R.string.cancel, this::onRetryDialogCancel)
                        .setPositiveButton(R.string.action_submit, this::onRetryDialogConfirm)
                        .show();

            }

            // show returns without waiting for the user, so the phone is saved even if the dialog
            // is then cancelled.
            prefs.edit().putString(getString(R.string.ksaved_phone), values[0]).apply();
        }
    }

    private void onFirstDialogConfirm(DialogInterface dialogInterface, int i) {
        // values[9] is formatted from phone, code and PIN, and values[10] from the code alone.
        values[9] = getString(R.string.ack, values[0], values[1], values[2]);
        values[10] = getString(R.string.test, values[1]);

        notifyInputChanged();
    }

    private void onRetryDialogConfirm(DialogInterface dialogInterface, int i) {
        values[9] = getString(R.string.ack, values[0], values[1], values[2]);
        values[10] = getString(R.string.submit_text, values[1]);

        notifyInputChanged();
    }

    private void onRetryDialogCancel(DialogInterface dialogInterface, int i) {
        dialogShowing = false;
    }

    private void onFirstDialogCancel(DialogInterface dialogInterface, int i) {
        dialogShowing = false;
    }

    private void notifyInputChanged() {
        // dialogShowing is reset whether or not a listener is still attached, so submit works
        // again afterwards.
        if (listener != null) {
            listener.onItemsSelected(values, false);
        }

        dialogShowing = false;
    }

    private void onClearForm(View view) {
        // Slots 9 and 10 are emptied here, and the setText calls below rebuild slots 0 to 2 and
        // their flags through the watchers.
        Arrays.fill(values, "");
        Arrays.fill(validity, false);

        phoneInput.setText(prefs.getString(getString(R.string.ksaved_phone), ""));
        codeInput.setText("");
        pinInput.setText("");

        updateSubmitEnabled();
        dialogShowing = false;

        clearButton.setVisibility(View.GONE);

        // With a saved phone, values[0] is non-empty and values[1] was just emptied, so focus
        // lands on the code input; with no saved phone it lands on the phone input.
        if (values[0].isEmpty()) {
            phoneInput.requestFocus();
        } else if (values[1].isEmpty()) {
            codeInput.requestFocus();
        } else {
            pinInput.requestFocus();
        }
    }

    private boolean onPhoneLongClick(View view) {
        // The clear offer appears only when the current phone passes validateField under the
        // kphone key, which is not the kpn key the phone watcher checks with.
        if (AppUtils.validateField(getString(R.string.kphone), values[0])) {
            AppUtils.buildConfirmDialog(activity, R.string.confirm, R.string.action_prompt_clear_saved_phone)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.yes, this::onClearSavedPhone)
                    .show();
        }

        // Returning true consumes the long click, so the platform's default long-press handling on
        // the field does not run.
        return true;
    }

    /**
     * The code and PIN handlers only consume the long click and do nothing else.
     */
    private static boolean onCodeLongClick(View view) {
        return true;
    }

    private static boolean onPinLongClick(View view) {
        return true;
    }

    private void onClearSavedPhone(DialogInterface dialogInterface, int i) {
        // Emptying the input afterwards runs the phone watcher, which sets values[0] to empty and
        // validity[0] to false and so disables submit.
        prefs.edit().remove(getString(R.string.ksaved_phone)).apply();
        phoneInput.setText("");
    }

    private void updateSubmitEnabled() {
        // Enabled only when every field is valid
        boolean enabled = true;
        // For example, validity {true, true, false} gives false and keeps submit disabled; only
        // {true, true, true} enables it.
        for (int i = 0; i < validity.length; i++) {
            enabled = enabled && validity[i];
        }

        submitButton.setEnabled(enabled);
    }
}
