/*
 * Collects a mobile-payment transfer (bank, holder name, phone, amount, recipient account from a
 * saved list, an optional name and an optional confirm field), validates each field as it changes,
 * and on confirmation builds two texts and hands the whole formValues array to the host through
 * ItemSelectionListener. Fields can be prefilled from fragment arguments (contact, search and
 * read-only flows), from a QR scan, from the frequent-recipients screen, or, for phone and name
 * only, from a picked contact. All of these paths write through the same widgets, so their text
 * watchers keep formValues and fieldValid in step, and each watcher calls updateSubmitEnabled to
 * gate the submit button. onCreate must load bankOptions and savedAccounts before onCreateView
 * runs, because onCreateView selects a bank and an account by indexing into those lists.
 */
package net.pridabex.pagomovilsms;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.host.ItemSelectionListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("InflateParams")
public class TransferFormFragment extends Fragment {

    // ── Views ─────────────────────────────────────────────────────────
    private ScrollView scrollView;
    private TextInputEditText bankInput;
    private TextInputEditText holderNameInput;
    private TextInputEditText phoneInput;
    private TextInputEditText amountInput;
    private TextInputEditText contactPickerInput;
    private TextInputEditText recipientNameInput;
    private TextInputEditText confirmInput;
    private TextInputLayout bankLayout;
    private TextInputLayout holderNameLayout;
    private TextInputLayout amountLayout;
    /**
     * Wraps confirmInput; it is shown only while extraOptionCheck is checked.
     */
    private TextInputLayout secondaryFieldLayout;
    /**
     * When checked, it adds fieldValid[5] to the submit check, and confirmSubmit also saves a
     * frequent entry.
     */
    private CheckBox extraOptionCheck;
    private Button submitButton;
    /**
     * Reset button. Every field watcher makes it visible again, so it appears as soon as anything
     * is edited.
     */
    private ShapeableImageView clearImage;
    /**
     * Captured in onCreateOptionsMenu. onClearClick calls setVisible on it, so that path relies on
     * the menu having been created first.
     */
    private MenuItem qrMenuItem;

    // ── Activity Result launchers ──────────────────────────────────────
    protected final ActivityLauncher launcher =
            ActivityLauncher.register(this);
    /**
     * Registered at construction time because the Activity Result API requires registration before
     * the fragment is created. This single launcher serves both the camera and contacts requests,
     * so the result is routed by pendingPermissionRequest.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    /**
     * Set just before each permission launch (2000 for contacts, 2001 for camera) so that
     * onPermissionResult knows which request answered.
     */
    private int pendingPermissionRequest;

    // ── State ─────────────────────────────────────────────────────────
    private FragmentActivity activity;
    /**
     * Filled with "" in onCreate and onClearClick, so isEmpty checks on any slot never meet null.
     */
    private final String[] formValues = new String[9];
    /**
     * The first five flags are always required for submit. The sixth counts only while the extra
     * option is checked.
     */
    private final boolean[] fieldValid = new boolean[6];
    /**
     * Holds the OptionItem entries for the bank picker. It is a raw List, so each access casts to
     * OptionItem.
     */
    private List bankOptions = new ArrayList();
    /**
     * Saved recipient accounts from the store. They back the account dialog and the code lookups
     * in setPhoneNumber.
     */
    private List savedAccounts;
    /**
     * The parsed amount, or 0.0 whenever the field text fails the amount rule. It drives the hint
     * and fee text in updateAmountHint.
     */
    private double amount = 0.0;

    /**
     * Supplies the two rate and minimum pairs that updateAmountHint uses to compute the fee.
     */
    private FeeSchedule rateLimits;
    private BeneficiaryStore store;
    /**
     * Blocks a second submit while a confirmation is pending. It is cleared by either cancel
     * button, by notifyFormChanged and by onClearClick.
     */
    private boolean isSubmitting = false;

    private boolean fromQrScan = false;

    private boolean isEditMode;
    private int sourceId;
    private int typeId;
    /**
     * onSubmitClick calls contentEquals on it without a null check, so the arguments must supply
     * it before any submit.
     */
    private String flowType;
    private boolean isContactFlow;
    private boolean isSearchFlow;
    private boolean isReadOnly;
    /**
     * Semicolon-separated values from the arguments, read by index 0 to 5 as bank code, holder,
     * phone, amount, account code and name. The -1 split limit keeps trailing empty entries, so
     * "a;b;;" yields four elements and the positions stay fixed.
     */
    private String[] preloadedFields;

    /**
     * The host activity, stored in onAttach and cleared in onDetach. notifyFormChanged checks it
     * for null.
     */
    private ItemSelectionListener resultListener;

    // ── Array layouts ─────────────────────────────────────────────────
    // formValues layout: [0] bank code, [1] holder name, [2] phone,
    //                    [3] amount, [4] selected account code,
    //                    [5] display name, [6] confirm field,
    //                    [7], [8] texts built on confirmation
    // fieldValid layout: [0] bank, [1] holder, [2] phone,
    //                    [3] amount, [4] recipient account, [5] confirm field

    // ── Fragment lifecycle ─────────────────────────────────────────────

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ItemSelectionListener. Any other context fails immediately with
        // a message that includes the context's string form.
        if (context instanceof ItemSelectionListener) {
            resultListener = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(
                    getString(R.string.exception_activity_not_interface,
                            context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once here and used by every helper for dialogs, preferences, the store and
        // intents.
        activity = getActivity();
        // Without this, the options-menu callbacks that drive the QR scanner would not be invoked.
        setHasOptionsMenu(true);
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);

        // With no arguments, all flow flags stay false and flowType stays null.
        if (getArguments() != null) {
            isEditMode = getArguments().getBoolean(getString(R.string.key_edit_mode));
            sourceId = getArguments().getInt(getString(R.string.key_source_id));
            typeId = getArguments().getInt(getString(R.string.key_type_id));
            flowType = getArguments().getString(getString(R.string.key_flow_type));
            isContactFlow = getArguments().getBoolean(getString(R.string.key_contact_flow), false);
            isSearchFlow = getArguments().getBoolean(getString(R.string.key_search_flow), false);
            isReadOnly = getArguments().getBoolean(getString(R.string.key_read_only), false);
            // Only the three prefilled flows carry the field string, so preloadedFields stays null
            // in the normal flow.
            if (isContactFlow || isSearchFlow || isReadOnly) {
                preloadedFields = getArguments().getString(
                        getString(R.string.key_fields), "")
                        .split(";", -1);
            }
        }

        // The store must exist before savedAccounts is read on the next lines.
        store = new BeneficiaryStore(activity);
        // Pairs the entries of the code array with the entries of the name array to build the bank
        // options.
        bankOptions = OptionItem.loadEntries(activity,
                R.array.banco_codes, R.array.bancos_nombre);
        savedAccounts = store.getBancosList();

        SharedPreferences prefs = activity.getSharedPreferences(
                getString(R.string.settings_key), Context.MODE_PRIVATE);
        // Tags crash reports with the stored last-version string, or copy_empty when none is
        // stored. requireNonNull fails fast if the preference holds null.
        FirebaseCrashlytics.getInstance().setUserId(
                Objects.requireNonNull(prefs.getString(
                        getString(R.string.last_version_key),
                        getString(R.string.copy_empty))));
        // Parses the stored rate string, falling back to rates_default when nothing is saved.
        rateLimits = new FeeSchedule(
                prefs.getString(getString(R.string.rates),
                        getString(R.string.rates_default)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        qrMenuItem = menu.findItem(R.id.opc_menu_lector_qr);
        // In the prefilled flows the fields are locked, so scanning a QR code is not offered.
        if (isContactFlow || isSearchFlow || isReadOnly) {
            qrMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.opc_menu_lector_qr) {
            AppUtils.hideKeyboard(activity);
            // Without the camera permission, an explanation dialog appears first and its positive
            // button starts the request. Otherwise the scanner opens directly.
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity,
                    "android.permission.CAMERA")
                    != PackageManager.PERMISSION_GRANTED) {
                AppUtils.buildConfirmDialog(activity,
                                R.string.title_confirm,
                                R.string.heading_camera_permission)
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_grant,
                                (dialog, which) ->
                                        requestCameraPermission(dialog, which))
                        .show();
            } else {
                openQrScanner();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_transfer_form, container, false);

        scrollView = view.findViewById(R.id.main_scroll);
        bankInput = view.findViewById(R.id.form_selected_bank);
        bankLayout = view.findViewById(R.id.form_bank_layout);
        holderNameInput = view.findViewById(R.id.form_holder_name);
        holderNameLayout = view.findViewById(R.id.form_holder_name_layout);
        phoneInput = view.findViewById(R.id.form_phone_number);
        amountLayout = view.findViewById(R.id.form_amount_layout);
        amountInput = view.findViewById(R.id.form_amount);
        contactPickerInput = view.findViewById(R.id.form_phone_contact_pick);
        recipientNameInput = view.findViewById(R.id.form_destination_account);
        extraOptionCheck = view.findViewById(R.id.form_extra_option_check);
        secondaryFieldLayout = view.findViewById(R.id.form_secondary_field_layout);
        confirmInput = view.findViewById(R.id.form_destination_confirm);
        submitButton = view.findViewById(R.id.form_submit_button);
        clearImage = view.findViewById(R.id.form_clear_image);

        // Tapping the bank field opens a picker instead of the keyboard. The long-click handler
        // returns true, which consumes the press and suppresses the default text-selection
        // behaviour.
        bankInput.setOnClickListener(this::onBankFieldClick);
        bankInput.setOnLongClickListener(v -> true);

        holderNameInput.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start,
                                                int before, int count) {
                // Stores the trimmed name, checks it against the name rule, and re-enables the
                // save option, which handleFrequentResult may have disabled.
                formValues[1] = s.toString().trim();
                fieldValid[1] = AppUtils.validateField(
                        getString(R.string.rule_name), formValues[1]);
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
                extraOptionCheck.setEnabled(true);
            }
            @Override public void beforeTextChanged(CharSequence s, int start,
                                                    int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        // The end icon on the bank field opens the frequent-recipients screen, whose result is
        // handled in handleFrequentResult.
        bankLayout.setEndIconOnClickListener(this::openFrequentRecipients);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start,
                                                int before, int count) {
                formValues[2] = s.toString().trim();
                // Validated against the mobile-phone rule resource. fieldValid[2] gates submit.
                fieldValid[2] = AppUtils.validateField(
                        getString(R.string.rule_mobile_phone_11), formValues[2]);
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
                extraOptionCheck.setEnabled(true);
            }
            @Override public void beforeTextChanged(CharSequence s, int start,
                                                    int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        // The end icon on the holder field asks for contacts access and then opens the contact
        // picker. The picked contact fills the phone field and the name field, not the holder
        // field.
        holderNameLayout.setEndIconOnClickListener(this::onHolderPickClick);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start,
                                                int before, int count) {
                // Accepts a comma as the decimal mark, so "12,5" becomes "12.5" and parses to
                // 12.5.
                String raw = s.toString().trim().replace(",", ".");
                // A lone separator is rewritten to "0." with the cursor after it. setText
                // re-enters this watcher, and this call then continues with raw set to "0.", which
                // parses to 0.0 and leaves the amount invalid until a digit follows.
                if (!raw.isEmpty() && raw.startsWith(".") && raw.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    raw = "0.";
                }
                // Text that fails the amount rule counts as 0.0, so fieldValid[3] turns false and
                // formValues[3] becomes "0.0".
                amount = AppUtils.validateField(getString(R.string.rule_amount), raw)
                        ? Double.parseDouble(raw) : 0.0;
                fieldValid[3] = amount > 0.0;
                // Stores Java's Double.toString form, such as "12.5". The confirm dialog and the
                // built texts reformat it through formatParsedAmountFr.
                formValues[3] = Double.toString(amount);
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
                updateAmountHint();
            }
            @Override public void beforeTextChanged(CharSequence s, int start,
                                                    int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        // The keyboard's action key on the amount field moves on to the recipient account or the
        // name, as handled in onAmountEditorAction.
        amountInput.setOnEditorActionListener(this::onAmountEditorAction);

        // Opens the saved-account dialog. The long-click handler returns true, which consumes the
        // press and blocks text selection on this picker-only field.
        contactPickerInput.setOnClickListener(this::onContactFieldClick);
        contactPickerInput.setOnLongClickListener(v -> true);

        recipientNameInput.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start,
                                                int before, int count) {
                // The name is optional. This watcher only stores it and never touches fieldValid,
                // so it cannot block submit.
                formValues[5] = s.toString().trim();
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }
            @Override public void beforeTextChanged(CharSequence s, int start,
                                                    int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });

        // Toggling changes whether five or six flags are required, so onExtraToggled re-runs the
        // submit check.
        extraOptionCheck.setOnCheckedChangeListener(this::onExtraToggled);

        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start,
                                                int before, int count) {
                formValues[6] = s.toString().trim();
                // Validated against the confirm rule. It counts toward submit only while the extra
                // option is checked.
                fieldValid[5] = AppUtils.validateField(
                        getString(R.string.rule_confirm_account), formValues[6]);
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }
            @Override public void beforeTextChanged(CharSequence s, int start,
                                                    int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });

        submitButton.setOnClickListener(this::onSubmitClick);
        clearImage.setOnClickListener(this::onClearClick);

        // Preselects the default bank, so slot 0 is valid from the start. selectBank also moves
        // focus to the holder field.
        selectBankByCode(getString(R.string.test_default_code));

        // Each setText fires the field's watcher, so formValues and fieldValid are filled before
        // the widget is disabled.
        if (isContactFlow || isSearchFlow || isReadOnly) {
            selectBankByCode(preloadedFields[0]);
            bankInput.setEnabled(false);
            holderNameInput.setText(preloadedFields[1]);
            holderNameInput.setEnabled(false);
            phoneInput.setText(preloadedFields[2]);
            phoneInput.setEnabled(false);
            // The fourth preloaded value must parse as a double. A positive amount is locked,
            // while zero leaves the field empty, editable and focused.
            if (Double.parseDouble(preloadedFields[3]) > 0.0) {
                amountInput.setText(preloadedFields[3]);
                amountInput.setEnabled(false);
            } else {
                amountInput.setText("");
                amountInput.setEnabled(true);
                amountInput.requestFocus();
            }
            // Selects the saved account whose code matches, or clears the slot when the value is
            // empty.
            setPhoneNumber(preloadedFields[4]);
            contactPickerInput.setEnabled(false);
            recipientNameInput.setText(preloadedFields[5]);
            recipientNameInput.setEnabled(false);
            // Needed here because the amount watcher only runs when the text changes, and the
            // account selection above can also affect the hint.
            updateAmountHint();
            bankLayout.setEndIconVisible(false);
            holderNameLayout.setEndIconVisible(false);
        }

        // The contact flow keeps the plain name and hides both the save option and the reset
        // button.
        if (isContactFlow) {
            recipientNameInput.setText(preloadedFields[5]);
            extraOptionCheck.setVisibility(View.GONE);
            clearImage.setVisibility(View.GONE);
        } else if (isSearchFlow) {
            // The search flow shows the prefixed name and copies the raw name into the confirm
            // field, with the cursor at its end.
            recipientNameInput.setText(getString(R.string.name_prefix, preloadedFields[5]));
            confirmInput.setText(preloadedFields[5]);
            confirmInput.setSelection(preloadedFields[5].length());
            clearImage.setVisibility(View.GONE);
        } else if (isReadOnly) {
            // In the read-only flow the clear image is hidden, but any later edit makes it visible
            // again through the watchers. Tapping it then cancels, as handled in onClearClick.
            recipientNameInput.setText(getString(R.string.name_prefix, preloadedFields[5]));
            extraOptionCheck.setVisibility(View.GONE);
            clearImage.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference, so a later notifyFormChanged skips the callback instead of
        // calling a detached activity.
        resultListener = null;
    }

    // ── UI event callbacks ─────────────────────────────────────────────

    private void onBankFieldClick(View v) {
        AppUtils.hideKeyboard(activity);
        MaterialAlertDialogBuilder builder =
                AppUtils.buildDialogFromRes(activity, R.string.bancos_dialog);
        // A single-choice list preselects the current bank by looking up the index of its code.
        // Any pick goes through selectBank and then dismisses the dialog.
        builder.setSingleChoiceItems(OptionItem.namesOf(bankOptions),
                OptionItem.indexOfCode(bankOptions, formValues[0]),
                (dialog, which) -> selectBankFromDialog(dialog, which));
        builder.show();
    }

    private void selectBankFromDialog(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }

    private void onHolderPickClick(View v) {
        checkContactsPermission();
    }

    /**
     * NEXT opens the account dialog through performClick when that field is enabled, and otherwise
     * jumps to the name field. DONE focuses the name, scrolls to the bottom and hides the
     * keyboard. Returning true consumes every action, including ones not listed.
     */
    private boolean onAmountEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case android.view.inputmethod.EditorInfo.IME_ACTION_NEXT:
                if (contactPickerInput.isEnabled()) {
                    contactPickerInput.performClick();
                } else {
                    recipientNameInput.requestFocus();
                }
                break;
            case android.view.inputmethod.EditorInfo.IME_ACTION_DONE:
                recipientNameInput.requestFocus();
                scrollView.fullScroll(View.FOCUS_DOWN);
                AppUtils.hideKeyboard(activity);
                break;
        }
        return true;
    }

    private void onContactFieldClick(View v) {
        AppUtils.hideKeyboard(activity);
        MaterialAlertDialogBuilder builder =
                AppUtils.buildDialogFromRes(activity, R.string.bancos_entries);
        // With no account chosen yet, a plain list is shown. Once an account is set, a
        // single-choice list marks the current one. Both paths end in selectRecipient.
        if (formValues[4].isEmpty()) {
            builder.setItems(OptionItem.namesOf(savedAccounts),
                    (dialog, which) -> onEmptyRecipientChosen(dialog, which));
        } else {
            builder.setSingleChoiceItems(OptionItem.namesOf(savedAccounts),
                    OptionItem.indexOfCode(savedAccounts, formValues[4]),
                    (dialog, which) -> onRecipientChosen(dialog, which));
        }
        builder.show();
    }

    private void onEmptyRecipientChosen(DialogInterface dialog, int which) {
        selectRecipient(which);
        dialog.dismiss();
    }

    private void onRecipientChosen(DialogInterface dialog, int which) {
        selectRecipient(which);
        dialog.dismiss();
    }

    private void onExtraToggled(CompoundButton button, boolean isChecked) {
        // Hiding the field does not clear confirmInput or fieldValid[5], so checking again reuses
        // the earlier validity.
        secondaryFieldLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) confirmInput.requestFocus();
        updateSubmitEnabled();
    }

    private void onSubmitClick(View v) {
        if (isSubmitting) return;
        isSubmitting = true;
        AppUtils.hideKeyboard(activity);
        // The prepaid bank code selects its own message template for formValues[7]. All other
        // banks use the cash template.
        int p2pBase = formValues[0].equals(getString(R.string.code_prepago))
                ? R.string.msg_p2p_prepago : R.string.msg_p2p_cash;
        // Both dialogs present the same fields: bank code, holder, dashed phone, two-decimal
        // amount, the account's bank name from the store, and a reference line only when the name
        // is non-empty. The same-bank branch confirms through confirmSubmit, which also saves and
        // records. The other branch confirms through confirmSimpleSubmit.
        if (flowType.contentEquals(getString(R.string.flow_method_same_bank))) {
            AppUtils.buildConfirmDialogWithMessage(
                            activity,
                            R.string.title_confirm_local_transfer,
                            getString(R.string.msg_local_confirm,
                                    formValues[0],
                                    formValues[1],
                                    AppUtils.formatWithDash(formValues[2]),
                                    AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                                    store.getBancoNombre(formValues[4]),
                                    formValues[5].isEmpty() ? ""
                                            : getString(R.string.ref_line, formValues[5])))
                    .setNegativeButton(R.string.action_cancel,
                            (dialog, which) -> onCancelSubmit(dialog, which))
                    .setPositiveButton(R.string.action_submit,
                            (dialog, which) ->
                                    confirmSubmit(p2pBase, dialog, which))
                    .show();
        } else {
            AppUtils.buildConfirmDialogWithMessage(
                            activity,
                            R.string.title_confirm,
                            getString(R.string.msg_outgoing_confirm,
                                    formValues[0],
                                    formValues[1],
                                    AppUtils.formatWithDash(formValues[2]),
                                    AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                                    store.getBancoNombre(formValues[4]),
                                    formValues[5].isEmpty() ? ""
                                            : getString(R.string.ref_line, formValues[5])))
                    .setNegativeButton(R.string.action_cancel,
                            (dialog, which) -> onCancelSimpleSubmit(dialog, which))
                    .setPositiveButton(R.string.action_transfer,
                            (dialog, which) ->
                                    confirmSimpleSubmit(p2pBase, dialog, which))
                    .show();
        }
    }

    private void onCancelSubmit(DialogInterface dialog, int which) {
        // Releases the submit guard so the user can edit the form and try again.
        isSubmitting = false;
    }

    private void confirmSubmit(int p2pBase, DialogInterface dialog, int which) {
        // formValues[7] fills the chosen template with account code, phone, amount (formatted with
        // the false flag), bank code and holder, in that order.
        formValues[7] = getString(p2pBase,
                formValues[4], formValues[2],
                AppUtils.formatParsedAmountFr(formValues[3], 2, false),
                formValues[0], formValues[1]);
        // formValues[8] is the full confirmation message. The same text is stored as a record
        // below.
        formValues[8] = getString(R.string.sms_message,
                AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                formValues[0], formValues[1],
                AppUtils.formatWithDash(formValues[2]),
                store.getBancoDescripcion(formValues[4]),
                formValues[5].isEmpty() ? ""
                        : getString(R.string.ref_line, formValues[5]));
        if (extraOptionCheck.isChecked()) {
            // The frequent entry is stored in the order confirm field, bank, holder, phone,
            // account code.
            store.saveFrecuente(new String[]{
                    formValues[6], formValues[0], formValues[1],
                    formValues[2], formValues[4]});
        }
        store.insertRegistro(formValues[8]);
        // Must run after slots 7 and 8 are written, because the host receives the whole array.
        notifyFormChanged();
    }

    private void onCancelSimpleSubmit(DialogInterface dialog, int which) {
        isSubmitting = false;
    }

    private void confirmSimpleSubmit(int p2pBase, DialogInterface dialog, int which) {
        // Builds slot 7 exactly as confirmSubmit does. Slot 8 uses the simpler template, and
        // nothing is saved or recorded.
        formValues[7] = getString(p2pBase,
                formValues[4], formValues[2],
                AppUtils.formatParsedAmountFr(formValues[3], 2, false),
                formValues[0], formValues[1]);
        formValues[8] = getString(R.string.sms_message_simple,
                AppUtils.formatParsedAmountFr(formValues[3], 2, true),
                formValues[0], formValues[1],
                AppUtils.formatWithDash(formValues[2]),
                store.getBancoDescripcion(formValues[4]),
                formValues[5].isEmpty() ? ""
                        : getString(R.string.ref_line, formValues[5]));
        notifyFormChanged();
    }

    private void onClearClick(View v) {
        // In the read-only flow the reset button instead cancels the screen and goes back.
        if (isReadOnly) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.onBackPressed();
            return;
        }
        // The arrays are reset first. The setText calls below then fire the watchers, which
        // recompute each slot from empty text, and selectBankByCode marks the bank slot valid
        // again.
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);
        scrollView.fullScroll(View.FOCUS_UP);

        selectBankByCode(getString(R.string.test_default_code));
        bankInput.setEnabled(true);
        holderNameInput.setText("");
        holderNameInput.setEnabled(true);
        phoneInput.setText("");
        phoneInput.setEnabled(true);
        amountInput.setText("");
        // Restores NEXT, because the QR and frequent-recipient fills switch the amount key to
        // DONE.
        amountInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        amountInput.setEnabled(true);
        setPhoneNumber("");
        contactPickerInput.setEnabled(true);
        recipientNameInput.setText("");
        recipientNameInput.setEnabled(true);
        extraOptionCheck.setChecked(false);
        confirmInput.setText("");
        secondaryFieldLayout.setVisibility(View.GONE);
        bankLayout.setEndIconVisible(true);
        holderNameLayout.setEndIconVisible(true);
        qrMenuItem.setVisible(true);
        isSubmitting = false;
        // Must come after all the setText calls above, because each watcher makes the image
        // visible again.
        clearImage.setVisibility(View.GONE);
        holderNameInput.requestFocus();
    }

    // ── Navigation helpers ─────────────────────────────────────────────

    private void openFrequentRecipients(View v) {
        Intent intent = new Intent(activity, FrecuentesPmActivity.class);
        intent.putExtra(getString(R.string.key_edit_mode), isEditMode);
        intent.putExtra(getString(R.string.key_type_id), typeId);
        intent.putExtra(getString(R.string.key_source_id), sourceId);
        // The results come back through handleFrequentResult. Edit mode, type and source ids pass
        // through unchanged.
        launcher.launch(intent,
                result -> handleFrequentResult(result));
    }

    private void openQrScanner() {
        Intent intent = new Intent(activity, LectorQrActivity.class);
        intent.putExtra(getString(R.string.key_edit_mode), isEditMode);
        intent.putExtra(getString(R.string.key_type_id), typeId);
        intent.putExtra(getString(R.string.key_source_id), sourceId);
        // The results come back through handleQrResult, which treats a cancelled result code as
        // the one that carries data.
        launcher.launch(intent,
                result -> handleQrResult(result));
    }

    private void openContactPicker() {
        // Picks from phone rows, so the returned URI can be queried for both a display name and a
        // number.
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        launcher.launch(intent,
                result -> handleContactResult(result));
    }

    // ── State setters ──────────────────────────────────────────────────

    private void selectBank(int index) {
        // Writes the code to slot 0, shows the bank name, marks the slot valid, and sets the field
        // hint to the id-type label for that code.
        formValues[0] = ((OptionItem) bankOptions.get(index)).getCode();
        bankInput.setText(((OptionItem) bankOptions.get(index)).getName());
        fieldValid[0] = true;
        clearImage.setVisibility(View.VISIBLE);
        updateSubmitEnabled();
        bankLayout.setHint(AppUtils.getIdTypeResIdSingular(formValues[0]));
        holderNameInput.requestFocus();
    }

    private void selectBankByCode(String code) {
        selectBank(OptionItem.indexOfCode(bankOptions, code));
    }

    /**
     * Counts the first five flags, plus the sixth while the extra option is checked. For example,
     * flags {true, true, true, true, true, false} enable submit when unchecked but disable it when
     * checked.
     */
    private void updateSubmitEnabled() {
        boolean allValid = true;
        int fieldCount = extraOptionCheck.isChecked() ? 6 : 5;
        for (int i = 0; i < fieldCount; i++) {
            allValid = allValid && fieldValid[i];
        }
        submitButton.setEnabled(allValid);
    }

    private void selectRecipient(int index) {
        // Marks the account valid, stores its code, shows its name, and refreshes the amount hint
        // and submit state before moving focus to the name field.
        fieldValid[4] = true;
        formValues[4] = ((OptionItem) savedAccounts.get(index)).getCode();
        contactPickerInput.setText(((OptionItem) savedAccounts.get(index)).getName());
        updateAmountHint();
        clearImage.setVisibility(View.VISIBLE);
        updateSubmitEnabled();
        extraOptionCheck.setEnabled(true);
        scrollView.fullScroll(View.FOCUS_DOWN);
        recipientNameInput.requestFocus();
    }

    private void setPhoneNumber(String phone) {
        // An empty value clears slot 4 and the field text but leaves fieldValid[4] unchanged. Any
        // other value is treated as an account code and looked up in savedAccounts.
        if (phone.isEmpty()) {
            formValues[4] = phone;
            contactPickerInput.setText(phone);
        } else {
            int accountIndex = OptionItem.indexOfCode(savedAccounts, phone);
            selectRecipient(accountIndex);
        }
    }

    private void updateAmountHint() {
        // With a positive amount, the hint shows it with two decimals and the helper text shows
        // the fee. Otherwise the simple hint returns and the fee text is cleared.
        if (amount > 0.0) {
            amountLayout.setHint(getString(R.string.transaction_amount_hint,
                    AppUtils.formatDecimalFr(amount, 2, true)));
            // The fee is the larger of amount × rate and the minimum. The primary pair applies
            // when the codes_ventabo string contains the current bank code as a substring. For
            // example, an amount of 1000 with a rate of 0.003 and a minimum of 5 gives max(3, 5) =
            // 5.
            double limit = getString(R.string.codes_ventabo)
                    .contains(formValues[0])
                    ? Math.max(amount * rateLimits.getPrimaryRate(),
                    rateLimits.getPrimaryAmount())
                    : Math.max(amount * rateLimits.getSecondaryRate(),
                    rateLimits.getSecondaryAmount());
            // The fee resource is rendered as HTML, so it can carry markup.
            amountLayout.setHelperText(HtmlCompat.fromHtml(
                    getString(R.string.fee_on_amount,
                            AppUtils.formatDecimalFr(limit, 2, true)),
                    HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            amountLayout.setHint(R.string.transaction_amount_hint_simple);
            amountLayout.setHelperText("");
        }
    }

    // ── External data handlers ─────────────────────────────────────────

    // The scanner hands its text back with a cancelled result code.
    private void handleQrResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_CANCELED || result.getData() == null) return;
        String encoded = result.getData().getStringExtra(getString(R.string.scanned_text_extra));
        // The payload is decoded and must contain qr_prefix. After the prefix is removed, the rest
        // is split on commas into bank code, holder, phone, account code, then an optional name
        // and an optional amount.
        String decoded = AppUtils.decodeBase64(encoded);
        if (decoded.contains(getString(R.string.qr_prefix))) {
            String[] parts = decoded.replace(getString(R.string.qr_prefix), "").split(",");
            // At least four parts are required, and the bank code must appear in the
            // codes_ingresos string. Anything else shows the bad-record dialog.
            if (parts.length > 3 && getString(R.string.codes_ingresos).contains(parts[0])) {
                selectBankByCode(parts[0]);
                bankInput.setEnabled(false);
                holderNameInput.setText(parts[1]);
                holderNameInput.setEnabled(false);
                phoneInput.setText(parts[2]);
                phoneInput.setEnabled(false);
                setPhoneNumber(parts[3]);
                contactPickerInput.setEnabled(false);
                // When the payload has exactly four parts, parts[4] throws and the catch blocks
                // leave the name and confirm fields empty.
                try {
                    recipientNameInput.setText(getString(R.string.name_prefix, parts[4]));
                } catch (Exception e) {
                    e.printStackTrace();
                    recipientNameInput.setText("");
                }
                try {
                    confirmInput.setText(parts[4]);
                } catch (Exception e) {
                    e.printStackTrace();
                    confirmInput.setText("");
                }
                // A sixth part locks the amount. Without it, the amount is left empty, its key
                // becomes DONE and it takes focus.
                if (parts.length > 5) {
                    amountInput.setText(parts[5]);
                    amountInput.setEnabled(false);
                } else {
                    amountInput.setText("");
                    amountInput.setImeOptions(
                            android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
                    amountInput.requestFocus();
                }
                // Recomputed after all the fills above, because selectRecipient and the watchers
                // may have run before the last fields were set.
                updateSubmitEnabled();
                bankLayout.setEndIconVisible(false);
                holderNameLayout.setEndIconVisible(false);
                fromQrScan = true;
            } else {
                AppUtils.buildConfirmDialog(activity,
                                R.string.title_bad_record,
                                R.string.msg_bad_record)
                        .setPositiveButton(R.string.action_accept, null)
                        .show();
            }
        } else {
            AppUtils.buildConfirmDialog(activity,
                            R.string.title_bad_record,
                            R.string.msg_bad_qr)
                    .setPositiveButton(R.string.action_accept, null)
                    .show();
        }
    }

    private void handleFrequentResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
        // The entry is read as bank code, holder, phone, account code and name. A missing extra
        // ends the handler without changes.
        String[] entry = result.getData()
                .getStringArrayExtra(getString(R.string.selected_entry_extra));
        if (entry == null) return;
        // The same substring check on codes_ingresos as in the QR path.
        if (getString(R.string.codes_ingresos).contains(entry[0])) {
            selectBankByCode(entry[0]);
            bankInput.setEnabled(false);
            holderNameInput.setText(entry[1]);
            holderNameInput.setEnabled(false);
            phoneInput.setText(entry[2]);
            phoneInput.setEnabled(false);
            setPhoneNumber(entry[3]);
            contactPickerInput.setEnabled(false);
            recipientNameInput.setText(getString(R.string.name_prefix, entry[4]));
            amountInput.setText("");
            amountInput.setImeOptions(
                    android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            amountInput.requestFocus();
            // Disabled so a recipient taken from the frequent list cannot be saved again. Typing
            // in the holder or phone fields re-enables it.
            extraOptionCheck.setEnabled(false);
            holderNameLayout.setEndIconVisible(false);
            updateSubmitEnabled();
        } else {
            AppUtils.buildConfirmDialog(activity,
                            R.string.title_bad_record,
                            R.string.msg_bad_record)
                    .setPositiveButton(R.string.action_accept, null)
                    .show();
        }
    }

    private void handleContactResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
        Uri contactUri = result.getData().getData();
        String[] projection = {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // A null URI skips the query. The close at the end runs only for a non-null cursor,
        // covering both the empty and the filled case.
        Cursor cursor = (contactUri != null)
                ? activity.getContentResolver().query(
                contactUri, projection, null, null, null)
                : null;
        if (cursor != null && cursor.moveToFirst()) {
            String name = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            // The number is normalized before validatePhoneField checks it against the phone
            // field. Only a valid number fills the phone, with the cursor at its end, and the
            // prefixed name.
            String phone = AppUtils.normalizePhoneNumber(
                    cursor.getString(
                            cursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER)));
            if (AppUtils.validatePhoneField(phoneInput, phone)) {
                phoneInput.setText(phone);
                phoneInput.setSelection(phone.length());
                recipientNameInput.setText(getString(R.string.name_prefix, name));
            } else {
                Toast.makeText(activity, R.string.msg_invalid_contact,
                        Toast.LENGTH_LONG).show();
            }
        }
        if (cursor != null) cursor.close();
    }

    // ── Permission handling ────────────────────────────────────────────

    private void checkContactsPermission() {
        // Same pattern as the camera path: an explanation dialog when access is missing, otherwise
        // straight to the picker.
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                activity, "android.permission.READ_CONTACTS")
                != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(activity,
                            R.string.title_confirm,
                            R.string.heading_contacts_permission)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_grant,
                            (dialog, which) -> requestContactsPermission(dialog, which))
                    .show();
        } else {
            openContactPicker();
        }
    }

    private void requestContactsPermission(DialogInterface dialog, int which) {
        pendingPermissionRequest = 2000;
        permissionLauncher.launch(
                "android.permission.READ_CONTACTS");
    }

    private void requestCameraPermission(DialogInterface dialog, int which) {
        pendingPermissionRequest = 2001;
        permissionLauncher.launch(
                "android.permission.CAMERA");
    }

    private void onPermissionResult(Boolean granted) {
        switch (pendingPermissionRequest) {
            case 2000:
                // After a grant, checkContactsPermission runs again, now passes the check and
                // opens the picker. A denial only shows a toast. Tags other than these two are
                // ignored.
                if (granted) checkContactsPermission();
                else Toast.makeText(activity,
                        R.string.msg_permission_required,
                        Toast.LENGTH_SHORT).show();
                break;
            case 2001:
                if (granted) {
                    AppUtils.hideKeyboard(activity);
                    // Hides the keyboard before opening the scanner, as the menu path does.
                    openQrScanner();
                } else Toast.makeText(activity,
                        R.string.msg_camera_permission_required,
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    // ── Host notification ──────────────────────────────────────────────

    private void notifyFormChanged() {
        if (resultListener != null) {
            // Passes the array, including the texts in slots 7 and 8, together with whether the
            // extra option is checked.
            resultListener.onItemsSelected(formValues, extraOptionCheck.isChecked());
        }
        // Released even when no host is attached, so the form can still be submitted again.
        isSubmitting = false;
    }
}
