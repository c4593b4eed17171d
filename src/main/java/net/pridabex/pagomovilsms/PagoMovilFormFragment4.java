/*
 * Runs a form for sending an amount to a beneficiary identified by alias, holder name, phone and
 * bank, plus document, concept and an optional field. Text watchers and picker dialogs write each
 * value into fieldValues and its validity into fieldValid, and updateSubmitState enables submit
 * only when the required flags hold. The form can be prefilled from launch arguments, a favorites
 * list, a picked contact or a QR scan, each of which locks the inputs it supplies. Submitting
 * shows a confirmation dialog, builds two summary strings into fieldValues[8] and [9], and hands
 * the whole array to the host's ItemSelectionListener.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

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

import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The host activity must implement ItemSelectionListener, which onAttach checks. State lives in
 * two parallel arrays rather than per-field members, so index meaning matters everywhere (see
 * fieldValues and fieldValid below).
 */
@SuppressLint("InflateParams")
public class PagoMovilFormFragment4 extends Fragment {
    /**
     * Launches activities with a callback per launch; used for the favorites list, instructions,
     * contact picker and QR scanner.
     */
    protected final ActivityLauncher navigator = ActivityLauncher.register(this);

    /**
     * Read from arguments in onCreate and passed on, with bankId and accountType, to every
     * activity this fragment opens.
     */
    private boolean showSecondaryFields;
    private int accountType, bankId;
    /**
     * Compared against a resource string in onSubmitClick to choose between the flow that may save
     * a favorite and a record and the one that only notifies the host.
     */
    private String flowType;
    /**
     * Any of these three means the form was opened with preset data: presetFields is parsed, the
     * supplied inputs are locked and the scan action is hidden.
     */
    private boolean isFromFavorite, isFromContacts, isFromQr;
    /**
     * Assigned in onCreateOptionsMenu; onClearClick uses it outside the QR flow, so the menu must
     * exist before a clear.
     */
    private MenuItem scanMenuItem;
    private String[] presetFields;
    /**
     * Set at the start of onSubmitClick and cleared by the dialog's negative button or by
     * notifyListener, so repeated taps while a confirmation is pending are ignored.
     */
    private boolean isProcessing;
    private boolean wasPrefilled = false;
    /**
     * Set in onAttach and nulled in onDetach; notifyListener checks it before use.
     */
    private ItemSelectionListener formListener;

    private BeneficiaryStore dataStore;
    private androidx.fragment.app.FragmentActivity activity;

    /**
     * aliasList starts empty and is replaced in onCreate; both lists hold OptionItem entries, cast
     * on each access because the List is raw.
     */
    private List aliasList = new ArrayList<>(), bankList;
    /**
     * Validity per field: 0 alias, 1 holder name, 2 phone, 3 amount, 4 bank, 5 document, 6
     * optional field. The concept has no flag and never blocks submission.
     */
    private final boolean[] fieldValid = new boolean[7];
    /**
     * Values per field: 0 alias code, 1 holder name, 2 phone, 3 amount as Double.toString, 4 bank
     * code, 5 document, 6 concept, 7 optional field, 8 and 9 the strings built on confirmation.
     * The optional value is at 7 here while its flag is fieldValid[6].
     */
    private final String[] fieldValues = new String[10];
    /**
     * Built from a preference string in onCreate; updateAmountHint reads its primary rate and
     * primary amount.
     */
    private FeeSchedule amountLimits;
    /**
     * Parsed amount, 0.0 when the text fails validation; mirrored as text in fieldValues[3].
     */
    private double amount;

    private ScrollView scrollView;
    private TextInputEditText aliasInput;
    private TextInputLayout aliasLayout;

    private TextInputLayout phoneLayout;
    private TextInputEditText holderNameInput;
    private TextInputEditText phoneInput;
    private TextInputEditText amountInput;
    private TextInputEditText bankInput;
    private TextInputEditText documentInput;
    private TextInputEditText conceptInput;
    private CheckBox saveFavoriteCheckBox;

    private TextInputLayout optionalLayout;
    private TextInputEditText optionalInput;

    private TextInputLayout amountLayout;
    private Button submitButton;
    private ShapeableImageView clearImageView;

    // 2000: contacts permission, 2001: camera permission
    private int pendingPermissionRequest;

    /**
     * One launcher serves both permissions, so pendingPermissionRequest records which one was
     * asked for and onPermissionResult branches on it. It is registered as a field initializer
     * because AndroidX requires registration before the fragment is created.
     */
    private final androidx.activity.result.ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new RequestPermission(), this::onPermissionResult
    );

    /**
     * Installed as the alias input's click listener, not a focus listener. Shows the alias list
     * with the entry whose code equals fieldValues[0] checked; a choice goes through
     * onAliasDialogClick to selectAlias.
     */
    private void onAliasFieldFocusChange(View v) {
        final MaterialAlertDialogBuilder aliasDialogBuilder = AppUtils.buildDialogFromRes(activity, 2131888001);
        aliasDialogBuilder.setSingleChoiceItems(OptionItem.namesOf(aliasList), OptionItem.indexOfCode(aliasList, fieldValues[0]), this::onAliasDialogClick);
        aliasDialogBuilder.show();
    }

    /**
     * Returning true consumes the long press, so no other long-click handling runs on the alias
     * input.
     */
    private boolean onAliasFieldLongClick(View v) {
        return true;
    }

    /**
     * Opens the favorites list; its result arrives in onFavoriteResult.
     */
    private void onAliasIconClick(View v) {
        final Intent aliasListIntent = new Intent(activity, FrecuentesPmActivity.class);
        aliasListIntent.putExtra(getString(2131887385), showSecondaryFields);
        aliasListIntent.putExtra(getString(2131887736), bankId);
        aliasListIntent.putExtra(getString(2131887473), accountType);
        navigator.launch(aliasListIntent, this::onFavoriteResult);
    }

    /**
     * Leads to the contact picker, after a permission prompt if READ_CONTACTS is not yet granted.
     */
    private void onPhoneIconClick(View v) {
        checkContactsPermission();
    }

    /**
     * Next on the amount keyboard opens the bank picker while the bank field is enabled, otherwise
     * moves to the document. Done skips to the document and hides the keyboard; favorite and QR
     * results switch the amount to Done. Returns true so the default editor action never runs.
     */
    private boolean onAmountEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
        if (actionID == EditorInfo.IME_ACTION_NEXT) {
            if (bankInput.isEnabled()) {
                bankInput.performClick();
            } else {
                documentInput.requestFocus();
            }
        } else if (actionID == EditorInfo.IME_ACTION_DONE) {
            documentInput.requestFocus();
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            AppUtils.hideKeyboard(activity);
        }
        return true;
    }

    /**
     * With no bank chosen yet the dialog is a plain item list; once fieldValues[4] holds a code,
     * the matching row is shown checked. Both routes end in selectBank.
     */
    private void onBankFieldClick(View v) {
        AppUtils.hideKeyboard(activity);
        final MaterialAlertDialogBuilder bankDialogBuilder = AppUtils.buildDialogFromRes(activity, 2131887989);
        if (fieldValues[4].isEmpty()) {
            bankDialogBuilder.setItems(OptionItem.namesOf(bankList), this::onBankPickedNoSelection);
        } else {
            bankDialogBuilder.setSingleChoiceItems(OptionItem.namesOf(bankList), OptionItem.indexOfCode(bankList, fieldValues[4]), this::onBankPickedSelection);
        }
        bankDialogBuilder.show();
    }

    private boolean onBankFieldLongClick(View v) {
        return true;
    }

    /**
     * Done on the document keyboard moves focus to the concept and scrolls to the bottom; other
     * actions are consumed without effect.
     */
    private boolean onDocumentEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
        if (actionID == EditorInfo.IME_ACTION_DONE) {
            conceptInput.requestFocus();
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            AppUtils.hideKeyboard(activity);
        }
        return true;
    }

    /**
     * Opens the instructions screen with the same context extras as the other launches plus two
     * fixed extras; no result is handled.
     */
    private void openInstructions(View v) {
        final Intent instructionsIntent = new Intent(activity, InstruccionesActivity.class);
        instructionsIntent.putExtra(getString(2131887385), showSecondaryFields);
        instructionsIntent.putExtra(getString(2131887548), 2131886995);
        instructionsIntent.putExtra(getString(2131887736), bankId);
        instructionsIntent.putExtra(getString(2131887473), accountType);
        instructionsIntent.putExtra(getString(2131887776), false);
        navigator.launch(instructionsIntent);
    }

    /**
     * Listener of the save-favorite checkbox. Showing the optional field also adds fieldValid[6]
     * to the submit check, so each toggle must re-run updateSubmitState.
     */
    private void onSecondaryChecked(CompoundButton compoundButton, boolean isChecked) {
        optionalLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) {
            optionalInput.requestFocus();
        }
        updateSubmitState();
    }

    /**
     * Two-step submit: the confirmation dialog shows the entered data, and only its positive
     * button builds fieldValues[8] and fieldValues[9] and notifies the host. fieldValues[8] uses
     * the same format in both flows, with the amount unformatted and the holder name zero-padded;
     * fieldValues[9] uses a different format per flow.
     */
    private void onSubmitClick(View v) {
        // Blocks a second tap from opening another dialog while one is pending.
        if (isProcessing) return;

        isProcessing = true;

        AppUtils.hideKeyboard(activity);

        if (flowType.contentEquals(getString(2131887569))) {
            // An empty concept contributes an empty string; otherwise it is wrapped in its own
            // format string before going into the message.
            AppUtils.buildConfirmDialogWithMessage(activity, 2131888146, getString(2131886587, fieldValues[0], fieldValues[1], AppUtils.formatPhoneNumber(fieldValues[2]), AppUtils.formatParsedAmountFr(fieldValues[3], 2, true), dataStore.getBancoDescripcion(fieldValues[4]), fieldValues[6].isEmpty() ? "" : getString(2131886151, fieldValues[6])))
                    .setNegativeButton(2131886579, (d, w) -> isProcessing = false)
                    .setPositiveButton(2131888157, (d, w) -> {
                        fieldValues[8] = getString(2131886588, fieldValues[4], fieldValues[2], fieldValues[0], AppUtils.padLeadingZeros(fieldValues[1]), AppUtils.formatParsedAmountFr(fieldValues[3], 2, false), fieldValues[5]);
                        fieldValues[9] = getString(2131886590, AppUtils.formatParsedAmountFr(fieldValues[3], 2, true), fieldValues[0], fieldValues[1], AppUtils.formatPhoneNumber(fieldValues[2]), dataStore.getBancoNombre(fieldValues[4]), fieldValues[6].isEmpty() ? "" : getString(2131886151, fieldValues[6]));
                        if (saveFavoriteCheckBox.isChecked()) {
                            // Favorite layout is optional field, alias, holder name, phone, bank
                            // code; the amount, document and concept are not stored with it.
                            dataStore.saveFrecuente(new String[]{fieldValues[7], fieldValues[0], fieldValues[1], fieldValues[2], fieldValues[4]});
                        }
                        dataStore.insertRegistro(fieldValues[9]);
                        notifyListener();
                    })
                    .show();
        } else {
            AppUtils.buildConfirmDialogWithMessage(activity, 2131886680, getString(2131886586, fieldValues[0], fieldValues[1], AppUtils.formatPhoneNumber(fieldValues[2]), AppUtils.formatParsedAmountFr(fieldValues[3], 2, true), dataStore.getBancoDescripcion(fieldValues[4]), fieldValues[6].isEmpty() ? "" : getString(2131886151, fieldValues[6])))
                    .setNegativeButton(2131886579, (d, w) -> isProcessing = false)
                    .setPositiveButton(2131886838, (d, w) -> {
                        fieldValues[8] = getString(2131886588, fieldValues[4], fieldValues[2], fieldValues[0], AppUtils.padLeadingZeros(fieldValues[1]), AppUtils.formatParsedAmountFr(fieldValues[3], 2, false), fieldValues[5]);
                        fieldValues[9] = getString(2131886589, AppUtils.formatParsedAmountFr(fieldValues[3], 2, true), fieldValues[0], fieldValues[1], AppUtils.formatPhoneNumber(fieldValues[2]), dataStore.getBancoNombre(fieldValues[4]), fieldValues[6].isEmpty() ? "" : getString(2131886151, fieldValues[6]));
                        notifyListener();
                    })
                    .show();
        }
    }

    /**
     * In the QR flow the host activity is closed with RESULT_CANCELED. Otherwise every field,
     * flag, lock and icon is returned to the state of a fresh form.
     */
    private void onClearClick(View v) {
        if (isFromQr) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.onBackPressed();
        } else {
            // The arrays are reset first; the setText calls below then fire the text watchers,
            // which rewrite entries from the empty text, so fieldValues[3], for example, ends as
            // "0.0" rather than empty.
            Arrays.fill(fieldValues, "");
            Arrays.fill(fieldValid, false);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            // Restores the default alias, which goes through selectAlias when that default is
            // non-empty.
            setAliasValue(getString(2131888190));
            aliasInput.setEnabled(true);

            holderNameInput.setText("");
            holderNameInput.setEnabled(true);
            phoneInput.setText("");
            phoneInput.setEnabled(true);
            amountInput.setText("");
            // Undoes the Done action set by favorite and QR results, so Next leads to the bank
            // picker again.
            amountInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            amountInput.setEnabled(true);
            setBankValue("");
            bankInput.setEnabled(true);
            documentInput.setText("");
            documentInput.setEnabled(true);
            conceptInput.setText("");
            conceptInput.setEnabled(true);
            saveFavoriteCheckBox.setChecked(false);
            optionalInput.setText("");
            optionalLayout.setVisibility(View.GONE);

            holderNameInput.requestFocus();

            isProcessing = false;

            aliasLayout.setEndIconVisible(true);
            phoneLayout.setEndIconVisible(true);
            scanMenuItem.setVisible(true);
            // Hidden last because the watchers fired above made it visible again.
            clearImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement ItemSelectionListener,
     * since submission has no other outlet.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ItemSelectionListener) {
            formListener = (ItemSelectionListener) context;
        } else {
            throw new RuntimeException(getString(2131886777, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        setHasOptionsMenu(true);

        // Filling with empty strings means later isEmpty calls on fieldValues, such as the bank
        // and concept checks, never meet null.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);

        //noinspection ConstantConditions
        if (getArguments() != null) {
            showSecondaryFields = getArguments().getBoolean(getString(2131887385));
            accountType = getArguments().getInt(getString(2131887473));
            bankId = getArguments().getInt(getString(2131887736));
            flowType = getArguments().getString(getString(2131887582));
            isFromFavorite = getArguments().getBoolean(getString(2131887615), false);
            isFromContacts = getArguments().getBoolean(getString(2131887617), false);
            isFromQr = getArguments().getBoolean(getString(2131887616), false);

            if (isFromFavorite || isFromContacts || isFromQr) {
                final String presetData = getArguments().getString(getString(2131887497), "");
                // presetFields is set only for the three preset flows, and the view code reads it
                // under the same condition. Trailing empty fields are kept, so index 5 exists
                // whenever six fields arrive.
                presetFields = presetData.split(";", -1);
            }
        }

        // Created once here; it supplies the bank list, bank names and descriptions, and the
        // storage of favorites and records.
        dataStore = new BeneficiaryStore(activity);

        aliasList = OptionItem.loadEntries(activity, 2130903058, 2130903076);
        bankList = dataStore.getBancosList();

        // The same preferences give the crash-report user id and the amount-limit string; each
        // falls back to a resource default when absent.
        final SharedPreferences appPrefs = activity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(appPrefs.getString(getString(2131887459), getString(2131886238))));

        final String amountLimitsString = appPrefs.getString(getString(2131887476), getString(2131887477));
        amountLimits = new FeeSchedule(amountLimitsString);
    }

    /**
     * Captures scanMenuItem and hides the scan action when the form was opened with preset data.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        scanMenuItem = menu.findItem(R.id.action_scan);
        if (isFromFavorite || isFromContacts || isFromQr) {
            scanMenuItem.setVisible(false);
        }
    }

    /**
     * Scan first shows an explanation dialog when the camera permission is missing; its positive
     * button leads to onCameraPermissionRequest and then onPermissionResult. The item is still
     * passed to super, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_scan) {
            AppUtils.hideKeyboard(activity);

            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.buildConfirmDialog(activity, 2131886680, 2131887113)
                        .setNegativeButton(2131886579, null)
                        .setPositiveButton(2131887364, (d, w) -> onCameraPermissionRequest(d, w))
                        .show();
            } else {
                openQrScanner();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(2131493032, container, false);

        scrollView = fragmentView.findViewById(R.id.scroll_view);
        aliasInput = fragmentView.findViewById(R.id.input_pm_alias);
        aliasLayout = fragmentView.findViewById(R.id.layout_pm_alias);

        holderNameInput = fragmentView.findViewById(R.id.input_pm_name);
        phoneLayout = fragmentView.findViewById(R.id.layout_pm_phone);
        phoneInput = fragmentView.findViewById(R.id.input_pm_phone);
        amountLayout = fragmentView.findViewById(R.id.layout_pm_amount);
        amountInput = fragmentView.findViewById(R.id.input_pm_amount);
        bankInput = fragmentView.findViewById(R.id.input_pm_bank);
        documentInput = fragmentView.findViewById(R.id.input_pm_document);
        conceptInput = fragmentView.findViewById(R.id.input_pm_concept);
        saveFavoriteCheckBox = fragmentView.findViewById(R.id.favorite_checkbox);
        optionalLayout = fragmentView.findViewById(R.id.layout_optional);
        optionalInput = fragmentView.findViewById(R.id.input_pm_optional);
        submitButton = fragmentView.findViewById(R.id.button_pm_form_submit);
        clearImageView = fragmentView.findViewById(R.id.clear_image_view);

        aliasInput.setOnClickListener(this::onAliasFieldFocusChange);
        aliasInput.setOnLongClickListener(this::onAliasFieldLongClick);

        // Each watcher writes its trimmed text to fieldValues, recomputes the matching flag and
        // the submit state, and shows the clear icon. Because they are registered before the
        // preset code at the end of this method, the prefilled setText calls fill the arrays too.
        holderNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                fieldValues[1] = charSequence.toString().trim();
                fieldValid[1] = AppUtils.validateField(getString(2131887461), fieldValues[1]);
                clearImageView.setVisibility(View.VISIBLE);
                updateSubmitState();
                saveFavoriteCheckBox.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        aliasLayout.setEndIconOnClickListener(this::onAliasIconClick);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                fieldValues[2] = charSequence.toString().trim();
                fieldValid[2] = AppUtils.validateField(getString(2131887463), fieldValues[2]);
                clearImageView.setVisibility(View.VISIBLE);
                updateSubmitState();
                saveFavoriteCheckBox.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        phoneLayout.setEndIconOnClickListener(this::onPhoneIconClick);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A comma is accepted as the decimal separator. A lone separator becomes "0.":
                // typing "," sets the text to "0.", which re-enters this watcher, and "0." parses
                // to 0.0, so the amount stays invalid until a digit follows. For "12,5" the string
                // is "12.5" and, if it validates, amount is 12.5 and fieldValues[3] is "12.5".
                String amountString = s.toString().trim().replace(",", ".");
                if (!amountString.isEmpty() && amountString.startsWith(".") && amountString.length() == 1) {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    amountString = "0.";
                }
                amount = AppUtils.validateField(getString(2131887499), amountString) ? Double.parseDouble(amountString) : 0.0d;
                // Zero is rejected, so a validated "0" still leaves submit disabled.
                fieldValid[3] = amount > .0d;
                fieldValues[3] = Double.toString(amount);
                clearImageView.setVisibility(View.VISIBLE);
                updateSubmitState();

                updateAmountHint();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        amountInput.setOnEditorActionListener(this::onAmountEditorAction);

        bankInput.setOnClickListener(this::onBankFieldClick);
        bankInput.setOnLongClickListener(this::onBankFieldLongClick);

        documentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fieldValues[5] = s.toString().trim();
                // Document validity is delegated to matchesLength with 2 and true as its
                // arguments.
                fieldValid[5] = AppUtils.matchesLength(fieldValues[5], 2, true);
                clearImageView.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        documentInput.setOnEditorActionListener(this::onDocumentEditorAction);

        final View instructionsImageView = fragmentView.findViewById(R.id.instructions_image_view);
        instructionsImageView.setOnClickListener(this::openInstructions);

        conceptInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The concept is stored but not validated, so it never affects the submit button.
                fieldValues[6] = s.toString().trim();
                clearImageView.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        saveFavoriteCheckBox.setOnCheckedChangeListener(this::onSecondaryChecked);

        optionalInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The optional text goes to fieldValues[7] while its flag is fieldValid[6], the
                // last index updateSubmitState checks when the checkbox is ticked.
                fieldValues[7] = charSequence.toString().trim();
                fieldValid[6] = AppUtils.validateField(getString(2131887600), fieldValues[7]);
                clearImageView.setVisibility(View.VISIBLE);
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        submitButton.setOnClickListener(this::onSubmitClick);

        clearImageView.setOnClickListener(this::onClearClick);

        // Default
        setAliasValue(getString(2131888190));
        holderNameInput.requestFocus();
        clearImageView.setVisibility(View.GONE);


        // presetFields layout: 0 alias code, 1 holder name, 2 phone, 3 amount, 4 bank code, 5 a
        // name or concept text. Index 3 must parse as a number: above zero it fills and locks the
        // amount, otherwise the amount stays empty and editable.
        if (isFromFavorite || isFromContacts || isFromQr) {
            setAliasValue(presetFields[0]);
            aliasInput.setEnabled(false);

            holderNameInput.setText(presetFields[1]);
            holderNameInput.setEnabled(false);
            phoneInput.setText(presetFields[2]);
            phoneInput.setEnabled(false);
            if (Double.parseDouble(presetFields[3]) > .0d) {
                amountInput.setText(presetFields[3]);
                amountInput.setEnabled(false);
            } else {
                amountInput.setText("");
                amountInput.setEnabled(true);
                amountInput.requestFocus();
            }

            // selectBank moves focus to the concept; the document request below comes after it and
            // after the amount branch, so focus ends on the document.
            setBankValue(presetFields[4]);
            bankInput.setEnabled(false);

            conceptInput.setEnabled(false);
            updateAmountHint();
            documentInput.requestFocus();
            aliasLayout.setEndIconVisible(false);
            phoneLayout.setEndIconVisible(false);
        }

        // Only the favorites flow puts presetFields[5] into the concept as it is; the contacts and
        // QR flows wrap it in a format string, and contacts also copies it into the optional field
        // with the cursor at its end. Each branch hides the clear icon, which the watchers fired
        // above had shown.
        if (isFromFavorite) {
            conceptInput.setText(presetFields[5]);
            saveFavoriteCheckBox.setVisibility(View.GONE);
            clearImageView.setVisibility(View.GONE);
        } else if (isFromContacts) {
            conceptInput.setText(getString(2131887797, presetFields[5]));
            optionalInput.setText(presetFields[5]);
            optionalInput.setSelection(presetFields[5].length());
            clearImageView.setVisibility(View.GONE);
        } else if (isFromQr) {
            conceptInput.setText(getString(2131887797, presetFields[5]));
            saveFavoriteCheckBox.setVisibility(View.GONE);
            clearImageView.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    /**
     * Without READ_CONTACTS an explanation dialog comes first; its positive button requests the
     * permission, and a grant re-enters this method, which then goes straight to pickContact.
     */
    private void checkContactsPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(activity, 2131886680, 2131887115)
                    .setNegativeButton(2131886579, null)
                    .setPositiveButton(2131887364, (d, w) -> onContactsPermissionRequest(d, w))
                    .show();
        } else {
            pickContact();
        }
    }

    /**
     * Stores the choice through selectAlias, then closes the dialog.
     */
    private void onAliasDialogClick(DialogInterface dialogInterface, int i) {
        selectAlias(i);
        dialogInterface.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        formListener = null;
    }

    /**
     * Shared by the alias dialog and setAliasValue: stores the code, marks the alias valid, shows
     * its display name, then moves focus to the holder name.
     */
    private void selectAlias(int i) {
        fieldValues[0] = ((OptionItem) aliasList.get(i)).getCode();
        fieldValid[0] = true;
        aliasInput.setText(((OptionItem) aliasList.get(i)).getName());
        clearImageView.setVisibility(View.VISIBLE);
        updateSubmitState();
        saveFavoriteCheckBox.setEnabled(true);
        holderNameInput.requestFocus();
    }

    /**
     * Picks from phone rows, so the returned URI points at a single number that onContactPicked
     * can query.
     */
    private void pickContact() {
        final Intent pickContactIntent = new Intent(
                Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        );
        navigator.launch(pickContactIntent, this::onContactPicked);
    }

    /**
     * An empty value clears the alias text and code but leaves fieldValid[0] as it is; a non-empty
     * code is looked up in aliasList and selected as a dialog choice would be.
     */
    private void setAliasValue(String newValue) {
        if (newValue.isEmpty()) {
            fieldValues[0] = newValue;
            aliasInput.setText(newValue);
        } else {
            selectAlias(OptionItem.indexOfCode(aliasList, newValue));
        }
    }

    /**
     * Same body as onBankPickedSelection; the two serve the two dialog styles in onBankFieldClick.
     */
    private void onBankPickedNoSelection(DialogInterface dialogInterface, int i) {
        selectBank(i);
        dialogInterface.dismiss();
    }

    private void onBankPickedSelection(DialogInterface dialogInterface, int i) {
        selectBank(i);
        dialogInterface.dismiss();
    }

    /**
     * Marks the bank valid, stores its code, refreshes the amount hint, then scrolls down and
     * focuses the concept.
     */
    private void selectBank(int i) {
        fieldValid[4] = true;
        fieldValues[4] = ((OptionItem) bankList.get(i)).getCode();
        bankInput.setText(((OptionItem) bankList.get(i)).getName());
        updateAmountHint();
        clearImageView.setVisibility(View.VISIBLE);
        updateSubmitState();
        saveFavoriteCheckBox.setEnabled(true);
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        conceptInput.requestFocus();
    }

    /**
     * Same contract as setAliasValue: an empty value clears the text and code without changing
     * fieldValid[4].
     */
    private void setBankValue(String newValue) {
        if (newValue.isEmpty()) {
            fieldValues[4] = newValue;
            bankInput.setText(newValue);
        } else {
            selectBank(OptionItem.indexOfCode(bankList, newValue));
        }
    }

    /**
     * The scan result is handled in onQrResult.
     */
    private void openQrScanner() {
        final Intent qrIntent = new Intent(activity, LectorQrActivity.class);
        qrIntent.putExtra(getString(2131887385), showSecondaryFields);
        qrIntent.putExtra(getString(2131887736), bankId);
        qrIntent.putExtra(getString(2131887473), accountType);
        navigator.launch(qrIntent, this::onQrResult);
    }

    /**
     * Passes the fieldValues array itself, not a copy, plus the checkbox state; isProcessing is
     * released even when no listener is attached.
     */
    private void notifyListener() {
        if (formListener != null) {
            formListener.onItemsSelected(fieldValues, saveFavoriteCheckBox.isChecked());
        }
        isProcessing = false;
    }

    /**
     * ANDs the flags of indices 0 to 5, or 0 to 6 when the favorite checkbox is ticked. Example:
     * with the first six fields valid, the box ticked and the optional field empty, fieldValid[6]
     * is false and submit stays disabled.
     */
    private void updateSubmitState() {
        boolean isEnabled = true;
        for (int i = 0; i < (saveFavoriteCheckBox.isChecked() ? 7 : 6); i++) {
            isEnabled = isEnabled && fieldValid[i];
        }
        submitButton.setEnabled(isEnabled);
    }

    /**
     * With a positive amount the hint shows it formatted and the helper text shows the larger of
     * amount times the primary rate and the primary amount; with a rate of 0.003 and a primary
     * amount of 5, an amount of 1000 gives max(3, 5) = 5. A zero amount restores the default hint
     * and clears the helper.
     */
    private void updateAmountHint() {
        if (amount > .0d) {
            amountLayout.setHint(getString(2131887159, AppUtils.formatDecimalFr(amount, 2, true)));
            amountLayout.setHelperText(androidx.core.text.HtmlCompat.fromHtml(getString(2131886652, AppUtils.formatDecimalFr(Math.max(amount * amountLimits.getPrimaryRate(), amountLimits.getPrimaryAmount()), 2, true)), androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            amountLayout.setHint(2131887158);
            amountLayout.setHelperText("");
        }
    }

    /**
     * Records which permission is pending before launching, so onPermissionResult can route the
     * answer.
     */
    private void onContactsPermissionRequest(DialogInterface dialogInterface, int i) {
        pendingPermissionRequest = 2000;
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Same pattern as the contacts request, with the camera code.
     */
    private void onCameraPermissionRequest(DialogInterface dialogInterface, int i) {
        pendingPermissionRequest = 2001;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * Routes the single launcher's answer by pendingPermissionRequest: a contacts grant re-runs
     * checkContactsPermission, a camera grant opens the scanner, and a denial shows a short toast.
     */
    private void onPermissionResult(Boolean isGranted) {
        boolean reqState = isGranted;
        if (pendingPermissionRequest == 2000) {
            if (reqState) {
                checkContactsPermission();
            } else {
                Toast.makeText(activity, 2131887913, Toast.LENGTH_SHORT).show();
            }

        } else if (pendingPermissionRequest == 2001) {
            if (reqState) {
                AppUtils.hideKeyboard(activity);
                openQrScanner();
            } else {
                Toast.makeText(activity, 2131887912, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * favoritePm layout: 0 alias code, 1 holder name, 2 phone, 3 bank code, 4 text for the concept
     * format. It is accepted only when its alias is a substring of a resource string; otherwise an
     * error dialog is shown and the form is unchanged. The amount is left empty for entry, with
     * Done as its action.
     */
    private void onFavoriteResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            final Intent resultIntent = result.getData();
            final String[] favoritePm = resultIntent.getStringArrayExtra(getString(2131887496));
            if (favoritePm != null) {
                if (getString(2131888112).contains(favoritePm[0])) {
                    setAliasValue(favoritePm[0]);
                    aliasInput.setEnabled(false);
                    holderNameInput.setText(favoritePm[1]);
                    holderNameInput.setEnabled(false);
                    phoneInput.setText(favoritePm[2]);
                    phoneInput.setEnabled(false);
                    setBankValue(favoritePm[3]);
                    bankInput.setEnabled(false);
                    conceptInput.setText(getString(2131887797, favoritePm[4]));
                    amountInput.setText("");
                    amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    amountInput.requestFocus();
                    // Must follow the holder name and phone setText calls, whose watchers enable
                    // the checkbox again.
                    saveFavoriteCheckBox.setEnabled(false);
                    phoneLayout.setEndIconVisible(false);

                    updateSubmitState();
                } else {
                    AppUtils.buildConfirmDialog(activity, 2131886256, 2131886755)
                            .setPositiveButton(2131886192, null)
                            .show();
                }
            }
        }
    }

    /**
     * Reads the display name and number of the picked row and normalizes the number. When
     * validatePhoneField accepts it, the phone and a concept built from the name are filled;
     * otherwise a long toast is shown. The cursor is closed in finally even if reading throws.
     */
    private void onContactPicked(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            final Uri contactUri = result.getData().getData();

            final String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };

            final Cursor contactCursor = contactUri != null
                    ? activity.getContentResolver().query(contactUri, projection, null, null, null)
                    : null;

            if (contactCursor != null) {
                try {
                    if (contactCursor.moveToFirst()) {
                        final String name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        final String number = AppUtils.normalizePhoneNumber(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

                        if (AppUtils.validatePhoneField(phoneInput, number)) {
                            phoneInput.setText(number);
                            phoneInput.setSelection(number.length());
                            conceptInput.setText(getString(2131887797, name));
                        } else {
                            Toast.makeText(activity, 2131887339, Toast.LENGTH_LONG).show();
                        }
                    }
                } finally {
                    contactCursor.close();
                }
            }
        }
    }

    /**
     * Acts only when the scanner returns RESULT_CANCELED with data. The extra is Base64-decoded,
     * must contain a marker string, which is then removed, and the rest is split on commas: 0
     * alias, 1 name, 2 phone, 3 bank, then an optional concept text and an optional amount.
     */
    private void onQrResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_CANCELED && result.getData() != null) {
            final Intent resultIntent = result.getData();
            final String qrDataRaw = AppUtils.decodeBase64(resultIntent.getStringExtra(getString(2131887417)));
            if (qrDataRaw.contains(getString(2131887701))) {
                final String qrDataString = qrDataRaw.replace(getString(2131887701), "");
                // split drops trailing empty strings, so "a,b,c,d,," yields four items.
                final String[] qrData = qrDataString.split(",");
                // At least four items and a known alias are required; a failure shows an error
                // dialog without touching the form.
                if (qrData.length >= 4 && getString(2131888112).contains(qrData[0])) {
                    setAliasValue(qrData[0]);
                    aliasInput.setEnabled(false);
                    holderNameInput.setText(qrData[1]);
                    holderNameInput.setEnabled(false);
                    phoneInput.setText(qrData[2]);
                    phoneInput.setEnabled(false);
                    setBankValue(qrData[3]);
                    bankInput.setEnabled(false);
                    // With exactly four items, qrData[4] throws ArrayIndexOutOfBoundsException,
                    // which is caught here and below so the concept and optional text fall back to
                    // empty.
                    try {
                        conceptInput.setText(getString(2131887797, qrData[4]));
                    } catch (Exception e) {
                        e.printStackTrace();
                        conceptInput.setText("");
                    }
                    try {
                        optionalInput.setText(qrData[4]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        optionalInput.setText("");
                    }
                    // A sixth item fills and locks the amount and focuses the document; otherwise
                    // the amount is cleared and focused, with Done as its action.
                    if (qrData.length > 5) {
                        amountInput.setText(qrData[5]);
                        amountInput.setEnabled(false);
                        documentInput.requestFocus();
                    } else {
                        amountInput.setText("");
                        amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        amountInput.requestFocus();
                    }
                    updateSubmitState();
                    aliasLayout.setEndIconVisible(false);
                    phoneLayout.setEndIconVisible(false);

                    wasPrefilled = true;
                } else {
                    AppUtils.buildConfirmDialog(activity, 2131886256, 2131886755)
                            .setPositiveButton(2131886192, null)
                            .show();
                }
            } else {
                AppUtils.buildConfirmDialog(activity, 2131886256, 2131886622)
                        .setPositiveButton(2131886192, null).show();
            }
        }
    }
}
