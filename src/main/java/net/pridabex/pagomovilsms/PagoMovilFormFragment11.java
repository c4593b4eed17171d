/*
 * Collects a mobile payment's recipient (document type, name, ID number, bank), amount, note and
 * an optional favorite alias, and hands them to the host activity as one string array. Fragment
 * arguments decide whether the form starts empty or with its recipient locked from transfer data,
 * and the favorites list, the contact picker and a QR scanner can also fill it through activity
 * results. Each input's watcher writes its trimmed text into the shared fields array and sets the
 * matching slot in validFlags, and updateSubmitButton then enables submit only when every required
 * slot is true. Submitting opens a confirmation dialog whose positive button builds the result
 * texts and calls notifyListener.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import android.Manifest;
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PagoMovilFormFragment11 extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so notifyListener checks it for null before calling
     * it.
     */
    private ItemSelectionListener listener;
    private BeneficiaryStore paymentStore;
    private androidx.fragment.app.FragmentActivity activity;
    /**
     * isNew, requestType and requestId are only passed on unchanged as extras to the favorites and
     * QR activities.
     */
    private boolean isNew;
    private int requestType, requestId;

    /**
     * Compared in onSendClicked against key_confirm_payment to choose the save or no-save
     * confirmation, so it must be set in the arguments before submit is tapped.
     */
    private String action;
    /**
     * Any of these three flags means the form is prefilled from arguments, and the arguments array
     * is split only under that same condition.
     */
    private boolean isFixedRecipient, isFromTransfer, isFromQr;
    /**
     * Split transfer data, by index: 0 document type code, 1 name, 2 ID, 3 amount, 4 bank code, 5
     * note.
     */
    private String[] arguments;

    /**
     * Kept so onClearClicked can show the scan action again; it is only set once
     * onCreateOptionsMenu has run.
     */
    private MenuItem scanMenuItem;
    private ScrollView scrollView;
    private TextInputEditText documentTypeInput;
    private TextInputLayout documentTypeLayout;
    private TextInputEditText nameInput;
    private TextInputLayout nameLayout;
    private TextInputEditText idInput;
    private TextInputLayout amountLayout;
    private TextInputEditText amountInput;
    private TextInputEditText bankInput;
    private TextInputEditText noteInput;
    private CheckBox extraCheckBox;
    private TextInputLayout extraLayout;
    private TextInputEditText extraInput;
    private Button submitButton;
    private ShapeableImageView clearImage;

    // Form values by index; 7 and 8 hold the texts built on confirmation
    private final String[] fields = new String[9];
    /**
     * Validity by slot: 0 document type, 1 name, 2 ID, 3 amount above zero, 4 bank, 5 favorite
     * alias; slot 5 counts only while the favorite checkbox is checked.
     */
    private final boolean[] validFlags = new boolean[6];
    /**
     * OptionItem lists; positions chosen in the selection dialogs are used directly as indices
     * into them.
     */
    private List documentTypes = new ArrayList<>();
    private List banks;
    /**
     * Tells the shared permissionLauncher callback which request it answers: 2000 for contacts,
     * 2001 for camera.
     */
    private int requestCode;
    private FeeSchedule commissionCalculator;
    /**
     * Parsed amount, 0.0 when the text is empty or not accepted; updateAmountHint reads it.
     */
    private double amount = 0.0d;
    /**
     * True while a confirmation dialog is open, so repeated taps on submit open only one; reset on
     * cancel, in notifyListener and by the clear button.
     */
    private boolean sending = false;
    private boolean prefilled = false;

    /**
     * Each launch call names the method that receives that activity's result.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_scan_qr) {
            return super.onOptionsItemSelected(item);
        } else {
            AppUtils.hideKeyboard(activity);
            // Without camera permission, a dialog explains why first; its positive button goes
            // through requestCameraPermission, and the answer comes back in permissionLauncher.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.buildConfirmDialog(activity, R.string.title_warning, R.string.message_camera_access)
                        .setNegativeButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.button_grant, (dialog, which) -> requestCameraPermission(dialog, which))
                        .show();
            } else {
                launchQrScanner();
            }
            return true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ItemSelectionListener; otherwise attaching fails at once rather
        // than at submit time.
        if (context instanceof ItemSelectionListener) {
            listener = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(getString(R.string.error_must_implement_formselectionlistener, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = requireActivity();
        setHasOptionsMenu(true);

        // Filling with empty strings means later isEmpty checks and string formatting never see
        // null; fields[7] and fields[8] stay empty until a confirmation builds them.
        Arrays.fill(fields, "");
        Arrays.fill(validFlags, false);

        if (getArguments() != null) {
            isNew = getArguments().getBoolean(getString(R.string.key_is_new));
            requestType = getArguments().getInt(getString(R.string.key_request_type));
            requestId = getArguments().getInt(getString(R.string.key_request_id));
            action = getArguments().getString(getString(R.string.key_request_action));
            isFixedRecipient = getArguments().getBoolean(getString(R.string.key_request_fixed_recipient), false);
            isFromTransfer = getArguments().getBoolean(getString(R.string.key_request_from_transfer), false);
            isFromQr = getArguments().getBoolean(getString(R.string.key_request_from_qr), false);

            // The -1 limit keeps trailing empty strings, so "a;b;c;0;d;" yields six entries with
            // an empty note at index 5 and onCreateView can read index 5.
            if (isFixedRecipient || isFromTransfer || isFromQr) {
                arguments = getArguments().getString(getString(R.string.key_transfer_data), "").split(";", -1);
            }
        }

        paymentStore = new BeneficiaryStore(activity);
        documentTypes = OptionItem.loadEntries(activity, R.array.document_type_codes, R.array.document_type_names);
        banks = paymentStore.getBancosList();

        // The stored user phone becomes the crash-report user ID, and the fee schedule is parsed
        // from the stored commission string or the default schedule.
        final SharedPreferences defaultPreferences = activity.getSharedPreferences(getString(R.string.key_app_preferences), Context.MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String userPhone = defaultPreferences.getString(getString(R.string.key_user_phone), getString(R.string.default_full_phone_number));
        Objects.requireNonNull(userPhone);
        crashlytics.setUserId(userPhone);
        commissionCalculator = new FeeSchedule(defaultPreferences.getString(getString(R.string.key_commission_data), getString(R.string.default_commission_schedule)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        scanMenuItem = menu.findItem(R.id.action_scan_qr);
        // Scanning would overwrite a recipient that the arguments already lock, so the scan action
        // is hidden in those modes.
        if (isFixedRecipient || isFromTransfer || isFromQr) {
            scanMenuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pagomovil_form, container, false);

        scrollView = view.findViewById(R.id.pm_scrollview);
        documentTypeInput = view.findViewById(R.id.pm_id_type_input);
        documentTypeLayout = view.findViewById(R.id.pm_id_type_layout);
        nameInput = view.findViewById(R.id.pm_name_input);
        nameLayout = view.findViewById(R.id.pm_name_layout);
        idInput = view.findViewById(R.id.pm_id_input);
        amountLayout = view.findViewById(R.id.pm_amount_layout);
        amountInput = view.findViewById(R.id.pm_amount_input);
        bankInput = view.findViewById(R.id.pm_bank_input);
        noteInput = view.findViewById(R.id.pm_note_input);
        extraCheckBox = view.findViewById(R.id.pm_extra_checkbox);
        extraLayout = view.findViewById(R.id.pm_extra_layout);
        extraInput = view.findViewById(R.id.pm_extra_input);
        submitButton = view.findViewById(R.id.pm_submit_button);

        clearImage = view.findViewById(R.id.pm_clear_button);

        // A tap opens the type dialog; returning true from the long-click consumes it so the
        // default long-press handling never runs on this input.
        documentTypeInput.setOnClickListener(this::showDocumentTypeDialog);
        documentTypeInput.setOnLongClickListener(v -> true);

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fields[1] = s.toString().trim();
                validFlags[1] = AppUtils.validateField(getString(R.string.error_name), fields[1]);
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitButton();
                // Re-enables the favorite option on every edit; onFavoriteResult disables it only
                // after its setText calls have run this watcher.
                extraCheckBox.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // The document-type field's end icon opens the favorites list, while the name field's end
        // icon starts the contacts flow.
        documentTypeLayout.setEndIconOnClickListener(this::onFavoritesClicked);

        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fields[2] = s.toString().trim();
                validFlags[2] = AppUtils.validateField(getString(R.string.error_id), fields[2]);
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitButton();
                extraCheckBox.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        nameLayout.setEndIconOnClickListener(this::onContactsClicked);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Commas become dots so "12,5" parses as 12.5 once AppUtils.validateField accepts
                // it.
                String rawInput = s.toString().trim().replace(",", ".");

                // A lone "." is rewritten to "0."; setText re-enters this watcher with "0.", and
                // both passes parse "0." as 0.0, so the amount stays invalid until a digit
                // follows.
                if (!rawInput.isEmpty() && rawInput.startsWith(".") && rawInput.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    rawInput = "0.";
                }
                amount = AppUtils.validateField(getString(R.string.error_amount), rawInput) ? Double.parseDouble(rawInput) : 0.0d;

                // Only a positive amount counts as valid, and fields[3] gets Double.toString of
                // it, for example "12.5".
                validFlags[3] = amount > 0.0d;
                fields[3] = Double.toString(amount);
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitButton();
                updateAmountHint();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // The keyboard action on the amount field moves on to the bank or note, as onEditorAction
        // decides.
        amountInput.setOnEditorActionListener(this::onEditorAction);

        bankInput.setOnClickListener(this::showBankDialog);
        bankInput.setOnLongClickListener(v -> true);

        // The note has no validFlags slot, so an empty note never blocks submit.
        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fields[5] = s.toString().trim();
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        extraCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckboxToggled(buttonView, isChecked));

        extraInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fields[6] = s.toString().trim();
                // The alias fills slot 5, which updateSubmitButton checks only while the checkbox
                // is checked.
                validFlags[5] = AppUtils.validateField(getString(R.string.error_note), fields[6]);
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        submitButton.setOnClickListener(this::onSendClicked);
        clearImage.setOnClickListener(this::onClearClicked);

        // Preselects the fiscal document type; selectDocumentType shows the clear button, so it is
        // hidden again right after.
        selectDocumentTypeByName(getString(R.string.document_type_fiscal));
        nameInput.requestFocus();
        clearImage.setVisibility(View.GONE);

        // In the prefilled modes each field is set and then disabled; setText runs the watchers,
        // so fields and validFlags fill just as when typing.
        if (isFixedRecipient || isFromTransfer || isFromQr) {
            selectDocumentTypeByName(arguments[0]);
            documentTypeInput.setEnabled(false);

            nameInput.setText(arguments[1]);
            nameInput.setEnabled(false);

            idInput.setText(arguments[2]);
            idInput.setEnabled(false);

            // arguments[3] must parse as a double; a positive amount is locked, otherwise the
            // amount stays editable and takes focus.
            if (Double.parseDouble(arguments[3]) > 0.0d) {
                amountInput.setText(arguments[3]);
                amountInput.setEnabled(false);
            } else {
                amountInput.setText("");
                amountInput.setEnabled(true);
                amountInput.requestFocus();
            }

            selectBankByName(arguments[4]);
            bankInput.setEnabled(false);

            noteInput.setText(arguments[5]);
            noteInput.setEnabled(false);

            updateAmountHint();

            documentTypeLayout.setEndIconVisible(false);
            nameLayout.setEndIconVisible(false);
        }

        // Fixed recipients keep the raw note and hide the favorite option; transfers wrap the note
        // in the contact-note text and preload the alias with index 5 so it can be saved; QR data
        // wraps the note and hides the option. The watchers showed the clear button, so every mode
        // hides it.
        if (isFixedRecipient) {
            noteInput.setText(arguments[5]);
            extraCheckBox.setVisibility(View.GONE);
            clearImage.setVisibility(View.GONE);
        }
        else if (isFromTransfer) {
            noteInput.setText(getString(R.string.key_contact_note, arguments[5]));
            extraInput.setText(arguments[5]);
            extraInput.setSelection(arguments[5].length());
            clearImage.setVisibility(View.GONE);
        }
        else if (isFromQr) {
            noteInput.setText(getString(R.string.key_contact_note, arguments[5]));
            extraCheckBox.setVisibility(View.GONE);
            clearImage.setVisibility(View.GONE);
        }

        return view;
    }

    private void onCheckboxToggled(CompoundButton buttonView, boolean checked) {
        // Showing or hiding the alias field also changes whether slot 5 is required, hence the
        // submit refresh.
        extraLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (checked) {
            extraInput.requestFocus();
        }
        updateSubmitButton();
    }

    private void onFirstDialogCancel(DialogInterface dialog, int which) {
        sending = false;
    }

    private void onConfirmSend(DialogInterface dialog, int which) {
        // fields[7] is the summary (bank, ID, type, name, plain amount) and fields[8] the
        // confirmation record, with the note line only when a note exists.
        fields[7] = getString(R.string.message_payment_confirmation_summary, fields[4], fields[2], fields[0], fields[1], AppUtils.formatParsedAmountFr(fields[3], 2, false));
        fields[8] = getString(R.string.message_payment_confirmed, AppUtils.formatParsedAmountFr(fields[3], 2, true), fields[0], fields[1], AppUtils.formatWithDash(fields[2]), paymentStore.getBancoDescripcion(fields[4]), fields[5].isEmpty() ? "" : getString(R.string.message_payment_confirmed_note, fields[5]));
        // A favorite is saved as alias, document type, name, ID and bank code, in that order.
        if (extraCheckBox.isChecked()) {
            paymentStore.saveFrecuente(
                    new String[] {
                            fields[6],
                            fields[0],
                            fields[1],
                            fields[2],
                            fields[4]
                    });
        }
        // The record is stored whether or not a favorite was saved, and before the listener gets
        // the fields.
        paymentStore.insertRegistro(fields[8]);
        notifyListener();
    }

    private void onSecondDialogCancel(DialogInterface dialog, int which) {
        sending = false;
    }

    /**
     * Builds the same summary but the request-confirmed text, and writes nothing to paymentStore.
     */
    private void onConfirmWithoutSave(DialogInterface dialog, int which) {
        fields[7] = getString(R.string.message_payment_confirmation_summary, fields[4], fields[2], fields[0], fields[1], AppUtils.formatParsedAmountFr(fields[3], 2, false));
        fields[8] = getString(R.string.message_request_confirmed, AppUtils.formatParsedAmountFr(fields[3], 2, true), fields[0], fields[1], AppUtils.formatWithDash(fields[2]), paymentStore.getBancoDescripcion(fields[4]), fields[5].isEmpty() ? "" : getString(R.string.message_payment_confirmed_note, fields[5]));
        notifyListener();
    }

    private void onSendClicked(View v) {
        if (!sending) {
            sending = true;
            AppUtils.hideKeyboard(activity);
            // action decides between confirm-and-save and confirm-without-save; both dialogs show
            // the same recipient, amount, bank name and optional note.
            if (action.contentEquals(getString(R.string.key_confirm_payment))) {
                String message = getString(R.string.message_confirm_payment, fields[0], fields[1], AppUtils.formatWithDash(fields[2]), AppUtils.formatParsedAmountFr(fields[3], 2, true), paymentStore.getBancoNombre(fields[4]), !fields[5].isEmpty() ? getString(R.string.message_payment_confirmed_note, fields[5]) : "");

                AppUtils.buildConfirmDialogWithMessage(activity, R.string.title_confirm_payment, message)
                        .setNegativeButton(R.string.button_cancel, (dialog, which) -> onFirstDialogCancel(dialog, which))
                        .setPositiveButton(R.string.button_confirm_and_save, (dialog, which) -> {
                            onConfirmSend(dialog, which);
                        })
                        .show();
            } else {
                String message = getString(R.string.message_confirm_payment_no_save, fields[0], fields[1], AppUtils.formatWithDash(fields[2]), AppUtils.formatParsedAmountFr(fields[3], 2, true), paymentStore.getBancoNombre(fields[4]), !fields[5].isEmpty() ? getString(R.string.message_payment_confirmed_note, fields[5]) : "");

                AppUtils.buildConfirmDialogWithMessage(activity, R.string.title_warning, message)
                        .setNegativeButton(R.string.button_cancel, (dialog, which) -> onSecondDialogCancel(dialog, which))
                        .setPositiveButton(R.string.button_confirm_but_not_save, (dialog, which) -> {
                            onConfirmWithoutSave(dialog, which);
                        })
                        .show();
            }
        }
    }

    private void onClearClicked(View v) {
        // In QR mode the clear button leaves the screen with RESULT_CANCELED instead of resetting
        // the form.
        if (isFromQr) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.onBackPressed();
        } else {
            Arrays.fill(fields, "");
            Arrays.fill(validFlags, false);
            scrollView.fullScroll(ScrollView.FOCUS_UP);

            selectDocumentTypeByName(getString(R.string.document_type_fiscal));
            documentTypeInput.setEnabled(true);
            nameInput.setText("");
            nameInput.setEnabled(true);

            idInput.setText("");
            idInput.setEnabled(true);

            amountInput.setText("");
            // Favorites and QR results switch the amount action to DONE, so clearing restores
            // NEXT.
            amountInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            amountInput.setEnabled(true);

            selectBankByName("");
            bankInput.setEnabled(true);

            noteInput.setText("");
            noteInput.setEnabled(true);

            // Unchecking also runs onCheckboxToggled, which hides the alias field and refreshes
            // submit.
            extraCheckBox.setChecked(false);
            extraInput.setText("");
            extraLayout.setVisibility(View.GONE);

            documentTypeLayout.setEndIconVisible(true);
            nameLayout.setEndIconVisible(true);

            scanMenuItem.setVisible(true);

            sending = false;
            // The setText calls above ran watchers that showed the clear button, so it is hidden
            // only after them.
            clearImage.setVisibility(View.GONE);
            nameInput.requestFocus();
        }
    }

    private void onFavoritesClicked(View v) {
        final Intent frecuentesIntent = new Intent(activity, FrecuentesPmActivity.class);
        frecuentesIntent.putExtra(getString(R.string.key_is_new), isNew);
        frecuentesIntent.putExtra(getString(R.string.key_request_id), requestId);
        frecuentesIntent.putExtra(getString(R.string.key_request_type), requestType);
        launcher.launch(frecuentesIntent, this::onFavoriteResult);
    }

    private void onContactsClicked(View v) {
        checkContactsPermission();
    }

    /**
     * Returns true for every action, so actions other than NEXT and DONE are consumed without
     * effect.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT: {
                // NEXT opens the bank dialog while the bank can still be chosen; when it is
                // locked, focus jumps to the note.
                if (bankInput.isEnabled()) {
                    bankInput.performClick();
                } else {
                    noteInput.requestFocus();
                }
            } break;
            case EditorInfo.IME_ACTION_DONE: {
                noteInput.requestFocus();
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                AppUtils.hideKeyboard(activity);
            } break;
        }
        return true;
    }

    private void onBankChosen(DialogInterface dialog, int which) {
        selectBank(which);
        dialog.dismiss();
    }

    private void showBankDialog(View v) {
        AppUtils.hideKeyboard(activity);
        com.google.android.material.dialog.MaterialAlertDialogBuilder dialog = AppUtils.buildDialogFromRes(activity, R.string.title_select_bank);
        // With no bank chosen the dialog is a plain list; otherwise it is single-choice with the
        // current bank checked. Both paths end in selectBank and dismiss.
        if (fields[4].isEmpty()) {
            dialog.setItems(OptionItem.namesOf(banks), (d, i) -> onBankChosen(d, i));
        } else {
            dialog.setSingleChoiceItems(OptionItem.namesOf(banks), OptionItem.indexOfCode(banks, fields[4]), (d, i) -> {
                selectBank(i);
                d.dismiss();
            });
        }
        dialog.show();
    }

    /**
     * requestCode must be set before launching, since one permission callback serves both camera
     * and contacts.
     */
    private void requestCameraPermission(DialogInterface dialog, int which) {
        requestCode = 2001;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    private void onContactPicked(androidx.activity.result.ActivityResult result) {
        // Only a successful pick with data is read; the cursor projection asks for the display
        // name and number of the picked phone entry.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri contactUri = result.getData().getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

            Cursor cursor = contactUri != null ? activity.getContentResolver().query(contactUri, projection, null, null, null) : null;

            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                phoneNumber = AppUtils.normalizePhoneNumber(phoneNumber);

                // On a rejected number the ID field keeps its text and a toast is shown; an
                // accepted one fills the ID, moves the cursor to its end and puts the contact name
                // into the note.
                boolean phoneIsValid = AppUtils.validatePhoneField(idInput, phoneNumber);
                if (phoneIsValid) {
                    idInput.setText(phoneNumber);
                    idInput.setSelection(phoneNumber.length());
                    noteInput.setText(getString(R.string.key_contact_note, name));
                } else {
                    Toast.makeText(activity, R.string.error_invalid_phone, Toast.LENGTH_LONG).show();
                }
            }
            // Closes the cursor whether or not a row was read.
            if (cursor != null) cursor.close();
        }
    }

    private void launchQrScanner() {
        final Intent qrIntent = new Intent(activity, LectorQrActivity.class);
        qrIntent.putExtra(getString(R.string.key_is_new), isNew);
        qrIntent.putExtra(getString(R.string.key_request_id), requestId);
        qrIntent.putExtra(getString(R.string.key_request_type), requestType);
        launcher.launch(qrIntent, this::onQrResult);
    }

    private void launchContactPicker() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        launcher.launch(contactPickerIntent, this::onContactPicked);
    }

    private void selectDocumentType(int which) {
        // which must be a valid index into documentTypes; the chosen type also sets the layout
        // hint through AppUtils.getIdTypeResIdSingular.
        fields[0] = ((OptionItem)documentTypes.get(which)).getCode();
        documentTypeInput.setText(((OptionItem)documentTypes.get(which)).getName());
        validFlags[0] = true;
        clearImage.setVisibility(View.VISIBLE);
        updateSubmitButton();

        documentTypeLayout.setHint(AppUtils.getIdTypeResIdSingular(fields[0]));
        nameInput.requestFocus();
    }

    private void selectDocumentTypeByName(String name) {
        // The index from indexOfCode is used without a check, so name must be a code present in
        // documentTypes.
        selectDocumentType(OptionItem.indexOfCode(documentTypes, name));
    }

    private void updateSubmitButton() {
        boolean valid = true;
        // Checks slots 0 to 4, or 0 to 5 with the checkbox checked. Example: slots 0–4 true and
        // slot 5 false enable submit, but checking the box disables it until an accepted alias is
        // typed.
        for (int i = 0; i < (extraCheckBox.isChecked() ? 6 : 5); i += 1) {
            valid = valid && validFlags[i];
        }
        submitButton.setEnabled(valid);
    }

    private void onDocumentTypeChosen(DialogInterface dialog, int which) {
        selectDocumentType(which);
        dialog.dismiss();
    }

    private void showDocumentTypeDialog(View v) {
        AppUtils.hideKeyboard(activity);
        com.google.android.material.dialog.MaterialAlertDialogBuilder dialog = AppUtils.buildDialogFromRes(activity, R.string.title_select_id_type);
        // The current type is preselected, and a choice goes through onDocumentTypeChosen.
        dialog.setSingleChoiceItems(OptionItem.namesOf(documentTypes), OptionItem.indexOfCode(documentTypes, fields[0]), (d, i) -> onDocumentTypeChosen(d, i));
        dialog.show();
    }

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * fragment is created, as the Activity Result API requires.
     */
    private final androidx.activity.result.ActivityResultLauncher permissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            granted -> {
                switch (requestCode) {
                    case 2000: {
                        if (granted) {
                            // With contacts access granted, checkContactsPermission runs again,
                            // finds the permission and opens the picker.
                            checkContactsPermission();
                        } else {
                            Toast.makeText(activity, R.string.error_contacts_access_denied, Toast.LENGTH_SHORT).show();
                        }
                    } break;
                    case 2001: {
                        if (granted) {
                            AppUtils.hideKeyboard(activity);
                            launchQrScanner();
                        } else {
                            Toast.makeText(activity, R.string.error_camera_access_denied, Toast.LENGTH_SHORT).show();
                        }
                    } break;
                }
            });

    private void selectBank(int which) {
        validFlags[4] = true;
        // which must be a valid index into banks. A bank code not found by indexOfCode is kept
        // out by selectBankByName.
        fields[4] = ((OptionItem)banks.get(which)).getCode();
        bankInput.setText(((OptionItem)banks.get(which)).getName());
        // The fee hint is refreshed whenever the bank changes, then focus moves on to the note.
        updateAmountHint();
        clearImage.setVisibility(View.VISIBLE);
        updateSubmitButton();

        extraCheckBox.setEnabled(true);
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        noteInput.requestFocus();
    }

    private void selectBankByName(String name) {
        // An empty or unknown code clears slot 4 instead of calling selectBank, which keeps the
        // index passed to selectBank valid.
        if (name.isEmpty() || OptionItem.indexOfCode(banks, name) < 0) {
            fields[4] = "";
            validFlags[4] = false;
            bankInput.setText("");
        } else {
            selectBank(OptionItem.indexOfCode(banks, name));
        }
    }

    private void updateAmountHint() {
        // The fee is the larger of amount times rate and a fixed minimum, from the primary pair
        // when primary_fee_id_types contains fields[0]. Example: rate 0.003 and minimum 2 give
        // max(3, 2) = 3 for 1000 and max(0.3, 2) = 2 for 100.
        if (amount > 0.0d) {
            amountLayout.setHint(getString(R.string.hint_fee_applied, AppUtils.formatDecimalFr(amount, 2, true)));
            double appliedFee = getString(R.string.primary_fee_id_types).contains(fields[0]) ?
                    Math.max(amount * commissionCalculator.getPrimaryRate(), commissionCalculator.getPrimaryAmount()) :
                    Math.max(amount * commissionCalculator.getSecondaryRate(), commissionCalculator.getSecondaryAmount());
            amountLayout.setHelperText(HtmlCompat.fromHtml(getString(R.string.label_amount_plus_fee, AppUtils.formatDecimalFr(appliedFee, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            amountLayout.setHint(R.string.summary_amount);
            amountLayout.setHelperText("");
        }
    }

    private void checkContactsPermission() {
        // Without contacts permission an explanation dialog comes first; granting goes through
        // requestContactsPermission and comes back in permissionLauncher.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(activity, R.string.title_warning, R.string.message_contacts_access)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_grant, (dialog, which) -> requestContactsPermission(dialog, which))
                    .show();
        } else {
            launchContactPicker();
        }
    }

    private void notifyListener() {
        if (listener != null) {
            // The listener gets the whole fields array, including the texts in slots 7 and 8, plus
            // whether a favorite was requested.
            final boolean alsoFavorite = extraCheckBox.isChecked();
            listener.onItemsSelected(fields, alsoFavorite);
        }
        // Reset even when no listener is attached, so submit works again.
        sending = false;
    }

    private void onFavoriteResult(androidx.activity.result.ActivityResult result) {
        // The favorite array holds type, name, ID, bank code and alias; only types contained in
        // default_owner_id_type are accepted, others get an unsupported dialog.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            final String[] data = result.getData().getStringArrayExtra(getString(R.string.key_array_data));
            if (data != null) {
                if (getString(R.string.default_owner_id_type).contains(data[0])) {
                    selectDocumentTypeByName(data[0]);
                    documentTypeInput.setEnabled(false);

                    nameInput.setText(data[1]);
                    nameInput.setEnabled(false);

                    idInput.setText(data[2]);
                    idInput.setEnabled(false);

                    selectBankByName(data[3]);
                    bankInput.setEnabled(false);

                    noteInput.setText(getString(R.string.key_contact_note, data[4]));

                    // The amount is cleared and given a DONE action so finishing it goes to the
                    // note; the checkbox is disabled after the setText calls that re-enabled it,
                    // so a favorite is not saved again.
                    amountInput.setText("");
                    amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    amountInput.requestFocus();
                    extraCheckBox.setEnabled(false);

                    nameLayout.setEndIconVisible(false);
                    updateSubmitButton();
                } else {
                    AppUtils.buildConfirmDialog(activity, R.string.title_unsupported_feature, R.string.message_rif_unsupported)
                            .setPositiveButton(R.string.button_close, null)
                            .show();
                }
            }
        }
    }

    private void requestContactsPermission(DialogInterface dialog, int which) {
        requestCode = 2000;
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    private void onQrResult(androidx.activity.result.ActivityResult result) {
        // Acts only when the scanner returns RESULT_CANCELED together with data; the extra is
        // Base64-decoded and must contain the payment-request scheme.
        if (result.getResultCode() == Activity.RESULT_CANCELED && result.getData() != null) {
            final String encodedUri = result.getData().getStringExtra(getString(R.string.key_qr_data));
            final String paymentUri = AppUtils.decodeBase64(encodedUri);

            if (paymentUri.contains(getString(R.string.key_payment_request_scheme))) {
                // After removing the scheme, split(",") drops trailing empty parts, so "A,B,C,D,"
                // gives four entries and takes the short branch in the checks below.
                String[] data = paymentUri.replace(getString(R.string.key_payment_request_scheme), "").split(",");
                // At least type, name, ID and bank are needed; fewer than four parts get the
                // unsupported-QR dialog.
                if (data.length < 4) {
                    AppUtils.buildConfirmDialog(activity, R.string.title_unsupported_feature, R.string.message_qr_not_supported)
                            .setPositiveButton(R.string.button_close, null)
                            .show();
                } else if (getString(R.string.default_owner_id_type).contains(data[0])) {
                    selectDocumentTypeByName(data[0]);
                    documentTypeInput.setEnabled(false);

                    nameInput.setText(data[1]);
                    nameInput.setEnabled(false);

                    idInput.setText(data[2]);
                    idInput.setEnabled(false);

                    selectBankByName(data[3]);
                    bankInput.setEnabled(false);

                    // With exactly four parts data[4] does not exist; the catch leaves the note
                    // and alias empty instead of failing.
                    try {
                        noteInput.setText(getString(R.string.key_contact_note, data[4]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        noteInput.setText("");
                    }

                    try {
                        extraInput.setText(data[4]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        extraInput.setText("");
                    }

                    // A sixth part is taken as the amount and locked; otherwise the amount is
                    // cleared and focused with a DONE action.
                    if (data.length > 5) {
                        amountInput.setText(data[5]);
                        amountInput.setEnabled(false);
                    } else {
                        amountInput.setText("");
                        amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        amountInput.requestFocus();
                    }
                    // The watchers already filled validFlags from the setText calls above, so this
                    // refresh reflects the scanned values.
                    updateSubmitButton();

                    documentTypeLayout.setEndIconVisible(false);
                    nameLayout.setEndIconVisible(false);

                    prefilled = true;
                } else {
                    AppUtils.buildConfirmDialog(activity, R.string.title_unsupported_feature, R.string.message_rif_unsupported)
                            .setPositiveButton(R.string.button_close, null)
                            .show();
                }
            } else {
                AppUtils.buildConfirmDialog(activity, R.string.title_unsupported_feature, R.string.message_qr_not_supported)
                        .setPositiveButton(R.string.button_close, null)
                        .show();
            }
        }
    }
}
