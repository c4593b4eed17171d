/*
 * Builds and checks a mobile-payment form. Each input listener writes its trimmed text into a slot
 * of formValues and a verdict into the matching slot of fieldValid, and refreshSubmitEnabled
 * enables the save button only when every required slot holds. Fields can be filled and locked
 * from fragment arguments, a frequent-beneficiary list or a scanned QR payload, and the id field
 * can be filled from a picked contact. Submitting opens a confirmation dialog; confirming builds
 * two message strings into formValues, stores the SMS (and, when the extra box is checked, the
 * beneficiary) for new records, and hands the array to the host's ItemSelectionListener. The
 * amount field drives a fee hint computed from a FeeSchedule read from preferences.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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
public class PagoMovilFormFragment7 extends Fragment
{
    /**
     * Created in a field initializer, so it exists before onCreate runs. pickContact,
     * openFrequentList and openQrScanner each launch through it with a callback that casts the
     * result to ActivityResult.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);

    /**
     * Reset icon: any edit makes it visible, fills and resets hide it again, and tapping it runs
     * onResetClick.
     */
    private ShapeableImageView statusIcon;

    /**
     * Whether the favorite and alias fields are shown. It is persisted under
     * comm_prefs_show_favorites and toggled by the favorite menu item.
     */
    private boolean showFavorites;
    /**
     * Cached from getActivity() in onCreate and used as the Context for dialogs, toasts,
     * preferences and intents.
     */
    private FragmentActivity hostActivity;

    /**
     * Set in onAttach and cleared in onDetach; notifyListener skips the callback while it is null.
     */
    private ItemSelectionListener formCallback;

    /**
     * The three locked flags come from the arguments and make the fields filled from extraValues
     * read-only. submitting stops a second confirmation dialog until the current one is confirmed
     * or cancelled.
     */
    private boolean isNewRecord, lockedPhone, lockedAccount, lockedEntry, submitting = false;
    private boolean contactFilled = false;
    // Solicitud de permiso en curso: 2000 contactos, 2001 cámara
    private int pendingPermissionCode, tabIndex, sourceId;
    /**
     * Slots: 0 favorite code, 1 holder, 2 bank code, 3 phone, 4 id, 5 amount as a Double string, 6
     * account type code, 7 concept, 8 extra alias, and 9 and 10 for the two messages built at
     * submit time. Every slot starts as an empty string, so the isEmpty checks never meet null.
     */
    private final String[] formValues = new String[11];
    /**
     * Slots 0 to 6 match formValues 0 to 6, and slot 7 tracks the extra field (formValues[8]). The
     * concept has no slot here.
     */
    private final boolean[] fieldValid = new boolean[8];
    private SharedPreferences prefs;
    /**
     * Option lists for the picker dialogs: favorites and banks come from resource arrays, and
     * account types come from the BeneficiaryStore.
     */
    private List<OptionItem> favoriteItems = new ArrayList<>(), bankItems = new ArrayList<>(), accountTypes;
    private BeneficiaryStore transferRepository;
    /**
     * Compared with chr_new_record_code in onSubmitClick to choose between the save-and-send
     * dialog and the resend dialog.
     */
    private String recordAction;
    /**
     * Semicolon-separated argument holding bank, phone, id, amount, account type and concept at
     * indices 0 to 5. It is only set in a locked mode.
     */
    private String[] extraValues;
    /**
     * Kept by the amount watcher. 0.00 means empty or rejected input, and it makes updateFeeHint
     * show the plain prompt.
     */
    private double amountValueNumber = 0.00;
    /**
     * Built in onCreate from the fees string in preferences, falling back to def_fees. It supplies
     * the rates and minimums used by updateFeeHint.
     */
    private FeeSchedule feeTable;

    // Vistas
    private ScrollView scrollView;
    private TextInputLayout favoriteNameLayout, favoriteAliasLayout, phoneLayout, idLayout,
            amountLayout, extraLayout;
    private TextInputEditText favoriteInput, nameInput, bankInput, phoneInput, idInput, amountInput,
            conceptInput, extraInput, accountTypeInput;
    /**
     * Looked up in onCreateOptionsMenu. onResetClick and clearFavorite call setVisible on them, so
     * those paths need the menu to be built first.
     */
    private MenuItem favoriteMenuItem, addMenuItem;
    /**
     * Checking it shows the extra field and makes validity slot 7 count. On a new record it also
     * stores a frequent beneficiary.
     */
    private CheckBox includeExtraBox;
    private Button saveButton;

    // Solicitud de permisos
    private final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    // ── Ciclo de vida ──────────────────────────────────────────────────────────

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must implement ItemSelectionListener, because notifyListener hands the finished
        // form to it. Any other host fails at once with a RuntimeException.
        if (context instanceof ItemSelectionListener) formCallback = (ItemSelectionListener) context;
        else throw new RuntimeException(getString(R.string.msg_must_implement_listener_fragment7, context.toString()));
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that notifyListener cannot call into an activity the fragment has left.
        formCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        setHasOptionsMenu(true);
        // Both arrays are filled before any listener can run. onCreateView relies on formValues
        // holding empty strings rather than null.
        Arrays.fill(formValues, "");
        Arrays.fill(fieldValid, false);
        // Without arguments, every flag stays false and recordAction stays null.
        if (getArguments() != null)
        {
            isNewRecord = getArguments().getBoolean(getString(R.string.comm_key_is_new_record));
            sourceId = getArguments().getInt(getString(R.string.comm_key_source_internal_id));
            tabIndex = getArguments().getInt(getString(R.string.comm_key_tab_index));
            recordAction = getArguments().getString(getString(R.string.comm_key_record_action));
            lockedPhone = getArguments().getBoolean(getString(R.string.comm_key_locked_phone_mode), false);
            lockedAccount = getArguments().getBoolean(getString(R.string.comm_key_locked_account_mode), false);
            lockedEntry = getArguments().getBoolean(getString(R.string.comm_key_locked_entry_mode), false);
            // The limit of -1 keeps trailing empty fields, so "a;b;c;0;;" still yields six entries
            // and extraValues[5] exists as an empty string.
            if (lockedPhone || lockedAccount || lockedEntry)
                extraValues = getArguments().getString(getString(R.string.comm_key_extra_values), "").split(";", -1);
        }
        transferRepository = new BeneficiaryStore(hostActivity);
        favoriteItems = OptionItem.loadEntries(hostActivity, R.array.favoritos_pm, R.array.favoritos_pm_values);
        bankItems = OptionItem.loadEntries(hostActivity, R.array.bancos_pm, R.array.bancos_pm_codigos);
        accountTypes = transferRepository.getBancosList();
        prefs = hostActivity.getSharedPreferences(getString(R.string.prefs_settings), android.content.Context.MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The stored user id, or def_user_id when none is stored, tags crash reports;
        // requireNonNull throws before a null id reaches Crashlytics.
        String userId = prefs.getString(getString(R.string.comm_prefs_user_id), getString(R.string.def_user_id));
        Objects.requireNonNull(userId);
        crashlytics.setUserId(userId);
        feeTable = new FeeSchedule(prefs.getString(getString(R.string.comm_prefs_fees), getString(R.string.def_fees)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        favoriteMenuItem = menu.findItem(R.id.btnFavorite);
        // The toggle icon follows the stored preference, which defaults to shown.
        showFavorites = prefs.getBoolean(getString(R.string.comm_prefs_show_favorites), true);
        favoriteMenuItem.setIcon(showFavorites ? R.drawable.ic_favorite_active : R.drawable.ic_favorite_inactive);
        // The favorite item is offered only once both the favorite slot and the holder slot are
        // valid.
        favoriteMenuItem.setVisible(fieldValid[0] && fieldValid[1]);
        addMenuItem = menu.findItem(R.id.btnQr);
        // A QR scan would overwrite prefilled values, so the scan item is hidden in every locked
        // mode.
        if (lockedPhone || lockedAccount || lockedEntry) addMenuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id == R.id.btnFavorite)
        {
            showFavorites = !showFavorites;
            // The new state is saved at once, so onCreateView and later menus start from it.
            prefs.edit().putBoolean(getString(R.string.comm_prefs_show_favorites), showFavorites).apply();
            favoriteMenuItem.setIcon(showFavorites ? R.drawable.ic_favorite_active : R.drawable.ic_favorite_inactive);
            favoriteNameLayout.setVisibility(showFavorites ? View.VISIBLE : View.GONE);
            favoriteAliasLayout.setVisibility(showFavorites ? View.VISIBLE : View.GONE);
        }
        else if (id == R.id.btnQr)
        {
            AppUtils.hideKeyboard(hostActivity);
            // Without the camera permission, a dialog explains the need before
            // requestCameraPermission asks for it. With the permission, the scanner opens
            // directly.
            if (androidx.core.content.ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
            {
                AppUtils.buildConfirmDialog(hostActivity, R.string.confirm_action, R.string.perm_camera_desc)
                        .setNegativeButton(R.string.comm_dialog_cancel, null)
                        .setPositiveButton(R.string.perm_button_allow, (d, w) -> requestCameraPermission(d, w))
                        .show();
            }
            else openQrScanner();
        }
        // Both items are handled above, but the superclass result is still returned for any other
        // item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The container is passed only for layout parameters. attachToRoot is false because the
        // fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_pagomovil_f7, container, false);

        scrollView = view.findViewById(R.id.scrollView);
        favoriteNameLayout = view.findViewById(R.id.til_favorite_name);
        favoriteInput = view.findViewById(R.id.et_favorite);
        favoriteAliasLayout = view.findViewById(R.id.til_favorite_alias);
        nameInput = view.findViewById(R.id.et_name);
        bankInput = view.findViewById(R.id.et_bank);
        phoneLayout = view.findViewById(R.id.til_phone);
        phoneInput = view.findViewById(R.id.et_phone);
        idLayout = view.findViewById(R.id.til_id);
        idInput = view.findViewById(R.id.et_id);
        amountLayout = view.findViewById(R.id.til_amount);
        amountInput = view.findViewById(R.id.et_amont);
        accountTypeInput = view.findViewById(R.id.et_Account_Type);
        conceptInput = view.findViewById(R.id.et_concepto);
        includeExtraBox = view.findViewById(R.id.cb_Extra);
        extraLayout = view.findViewById(R.id.til_extra);
        extraInput = view.findViewById(R.id.et_Extra);
        saveButton = view.findViewById(R.id.btn_Guardar);
        statusIcon = view.findViewById(R.id.result_Icon);

        // A tap opens the favorite picker, and a long press offers to forget the stored favorite.
        favoriteInput.setOnClickListener(this::onFavoriteFieldClick);
        favoriteInput.setOnLongClickListener(this::onFavoriteFieldLongClick);

        nameInput.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                formValues[1] = s.toString().trim();
                // The holder value is accepted only when AppUtils.isNumericOfLength approves it
                // for a length of 4.
                fieldValid[1] = AppUtils.isNumericOfLength(formValues[1], 4);
                // Any edit shows the reset icon and rechecks the button. It also re-enables the
                // extra box, which handleScanResult disables after a frequent-list fill.
                statusIcon.setVisibility(View.VISIBLE);
                refreshSubmitEnabled();
                includeExtraBox.setEnabled(true);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        nameInput.setOnLongClickListener(this::onHolderFieldLongClick);

        bankInput.setOnClickListener(this::onBankFieldClick);
        bankInput.setOnLongClickListener(PagoMovilFormFragment7::onBankFieldLongClick);

        phoneInput.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                formValues[3] = s.toString().trim();
                fieldValid[3] = AppUtils.validateField(getString(R.string.validation_phone), formValues[3]);
                statusIcon.setVisibility(View.VISIBLE);
                refreshSubmitEnabled();
                includeExtraBox.setEnabled(true);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        // The phone field's end icon opens the frequent list, and handleScanResult receives its
        // result.
        phoneLayout.setEndIconOnClickListener(this::openFrequentList);

        idInput.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                formValues[4] = s.toString().trim();
                fieldValid[4] = AppUtils.validateField(getString(R.string.prompt_id), formValues[4]);
                statusIcon.setVisibility(View.VISIBLE);
                refreshSubmitEnabled();
                includeExtraBox.setEnabled(true);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        // The id field's end icon starts the contact path through ensureContactsPermission.
        idLayout.setEndIconOnClickListener(this::onContactsIconClick);

        amountInput.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // A comma is accepted as the decimal separator, so "12,5" is read as "12.5".
                String amountText = s.toString().trim().replace(",", ".");
                // A lone "." is rewritten to "0." with the cursor after it. setText re-enters this
                // watcher, and the outer call then goes on with "0.", which yields 0.0 and leaves
                // the amount invalid until a digit follows.
                if (!amountText.isEmpty() && amountText.startsWith(".") && amountText.length() == 1)
                {
                    amountInput.setText("0.");
                    amountInput.setSelection(2);
                    amountText = "0.";
                }
                // Only text accepted by the amount validation is parsed, and anything else counts
                // as 0.00, so slot 5 needs a value above zero. formValues[5] holds
                // Double.toString, for example "12.5", which the formatters read back at submit
                // time.
                amountValueNumber = AppUtils.validateField(getString(R.string.title_amount), amountText)
                        ? Double.parseDouble(amountText) : 0.00;
                fieldValid[5] = amountValueNumber > 0;
                formValues[5] = Double.toString(amountValueNumber);
                statusIcon.setVisibility(View.VISIBLE);
                refreshSubmitEnabled();
                // The fee hint is recomputed on every keystroke because it depends on the amount
                // just parsed.
                updateFeeHint();
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        amountInput.setOnEditorActionListener(this::onAmountEditorAction);

        accountTypeInput.setOnClickListener(this::onAccountTypeFieldClick);
        accountTypeInput.setOnLongClickListener(PagoMovilFormFragment7::onLongPressNoop);

        conceptInput.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The concept is optional, so it only refreshes the button state and never blocks
                // it.
                formValues[7] = s.toString().trim();
                statusIcon.setVisibility(View.VISIBLE);
                refreshSubmitEnabled();
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        includeExtraBox.setOnCheckedChangeListener(this::onExtraCheckedChanged);

        extraInput.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                formValues[8] = s.toString().trim();
                // Slot 7 only counts while the extra box is checked.
                fieldValid[7] = AppUtils.validateField(getString(R.string.title_improvement), formValues[8]);
                statusIcon.setVisibility(View.VISIBLE);
                refreshSubmitEnabled();
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        saveButton.setOnClickListener(this::onSubmitClick);
        statusIcon.setOnClickListener(this::onResetClick);

        // The favorite and holder saved at the last submit are restored, then the inbox bank code
        // is preselected. selectBankAt moves focus to the phone field, so the focus choice below
        // must come after it.
        setFavoriteByName(prefs.getString(getString(R.string.comm_prefs_last_favorite), ""));
        nameInput.setText(prefs.getString(getString(R.string.comm_prefs_last_holder_name), ""));
        selectBankByName(getString(R.string.comm_bank_inbox_code));
        // With no saved holder, the holder field gets focus; otherwise the phone field does.
        if (formValues[1].isEmpty()) nameInput.requestFocus();
        else phoneInput.requestFocus();
        // The restore calls above made the reset icon visible. It is hidden because nothing has
        // been edited yet.
        statusIcon.setVisibility(View.GONE);

        // In any locked mode the six values from the arguments are written in and each field is
        // disabled. The phone and id end icons are hidden so that no picker can replace them.
        if (lockedPhone || lockedAccount || lockedEntry)
        {
            selectBankByName(extraValues[0]);
            bankInput.setEnabled(false);
            phoneInput.setText(extraValues[1]);
            phoneInput.setEnabled(false);
            idInput.setText(extraValues[2]);
            idInput.setEnabled(false);
            // extraValues[3] must parse as a number. A value above zero is fixed, and zero leaves
            // the amount editable and focused.
            if (Double.parseDouble(extraValues[3]) > 0)
            {
                amountInput.setText(extraValues[3]);
                amountInput.setEnabled(false);
            }
            else
            {
                amountInput.setText("");
                amountInput.setEnabled(true);
                amountInput.requestFocus();
            }
            selectAccountTypeByName(extraValues[4]);
            accountTypeInput.setEnabled(false);
            conceptInput.setText(extraValues[5]);
            conceptInput.setEnabled(false);
            // Recomputed once the bank, amount and account type are all in place.
            updateFeeHint();
            phoneLayout.setEndIconVisible(false);
            idLayout.setEndIconVisible(false);
        }
        // Each locked mode then decides the concept and whether the extra box is offered. Only the
        // account mode fills the extra alias with extraValues[5] and puts it into the concept
        // through concept_phone_prefix.
        if (lockedPhone)
        {
            conceptInput.setText(extraValues[5]);
            includeExtraBox.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
        }
        else if (lockedAccount)
        {
            conceptInput.setText(getString(R.string.concept_phone_prefix, extraValues[5]));
            extraInput.setText(extraValues[5]);
            extraInput.setSelection(extraValues[5].length());
            statusIcon.setVisibility(View.GONE);
        }
        else if (lockedEntry)
        {
            conceptInput.setText(extraValues[5]);
            includeExtraBox.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
        }

        showFavorites = prefs.getBoolean(getString(R.string.comm_prefs_show_favorites), true);
        // The favorite fields are forced visible while either the favorite or the holder is
        // invalid, so they cannot be hidden while they still need input.
        showFavorites = showFavorites || !fieldValid[0] || !fieldValid[1];
        if (!showFavorites)
        {
            favoriteNameLayout.setVisibility(View.GONE);
            favoriteAliasLayout.setVisibility(View.GONE);
        }

        return view;
    }

    // ── Handlers de eventos ────────────────────────────────────────────────────

    private void onFavoriteFieldClick(View v)
    {
        // With no favorite chosen, a plain list is shown. Otherwise a single-choice list opens
        // with the current code checked. Both paths end in selectFavoriteAt.
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.dialog_title_favorites);
        if (formValues[0].isEmpty())
            builder.setItems(OptionItem.namesOf(favoriteItems), (d, w) -> onFavoriteSelected(d, w));
        else
        {
            int i = OptionItem.indexOfCode(favoriteItems, formValues[0]);
            builder.setSingleChoiceItems(OptionItem.namesOf(favoriteItems), i,
                    (d, w) -> onFavoriteConfirmed(d, w));
        }
        builder.show();
    }

    private void onFavoriteSelected(DialogInterface d, int w)
    {
        selectFavoriteAt(w); d.dismiss();
    }

    private void onFavoriteConfirmed(DialogInterface d, int w)
    {
        selectFavoriteAt(w); d.dismiss();
    }

    private boolean onFavoriteFieldLongClick(View v)
    {
        // Forgetting is offered only when the current favorite code passes the title_improvement
        // validation. The press is consumed either way.
        if (AppUtils.validateField(getString(R.string.title_improvement), formValues[0]))
            confirmClearFavorite(0);
        return true;
    }

    private boolean onHolderFieldLongClick(View v)
    {
        // Same rule as the favorite field, applied to the holder value in slot 1.
        if (AppUtils.validateField(getString(R.string.title_improvement), formValues[1]))
            confirmClearFavorite(1);
        return true;
    }

    private void onBankFieldClick(View v)
    {
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity, R.string.dialog_title_banks);
        // The current bank code is the checked item, so the list opens on the selection already in
        // use.
        int i = OptionItem.indexOfCode(bankItems, formValues[2]);
        builder.setSingleChoiceItems(OptionItem.namesOf(bankItems), i,
                (d, w) -> onBankItemPicked(d, w));
        builder.show();
    }

    private void onBankItemPicked(DialogInterface d, int w)
    {
        selectBankAt(w); d.dismiss();
    }

    /**
     * Returning true marks the long press as handled without doing anything.
     */
    private static boolean onBankFieldLongClick(View v) { return true; }

    private static boolean onLongPressNoop(View v) { return true; }

    private void onAccountTypeFieldClick(View v)
    {
        AppUtils.hideKeyboard(hostActivity);
        MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(hostActivity,
                R.string.dialog_title_account_types);
        // Same pattern as the favorite picker: a plain list while no account type is set,
        // otherwise a single-choice list with the current code checked.
        if (formValues[6].isEmpty())
            builder.setItems(OptionItem.namesOf(accountTypes), (d, w) -> onAccountTypeItemPicked(d, w));
        else
        {
            int i = OptionItem.indexOfCode(accountTypes, formValues[6]);
            builder.setSingleChoiceItems(OptionItem.namesOf(accountTypes), i,
                    (d, w) -> onAccountTypeItemConfirmed(d, w));
        }
        builder.show();
    }

    private void onAccountTypeItemPicked(DialogInterface d, int w)
    {
        selectAccountTypeAt(w); d.dismiss();
    }

    private void onAccountTypeItemConfirmed(DialogInterface d, int w)
    {
        selectAccountTypeAt(w); d.dismiss();
    }

    private boolean onAmountEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Next goes to the account-type picker while it can still be changed, or straight to the
        // concept. Done moves to the concept, scrolls to the bottom and hides the keyboard.
        // Returning true means the editor runs no action of its own.
        if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT)
        {
            if (accountTypeInput.isEnabled()) accountTypeInput.performClick();
            else conceptInput.requestFocus();
        }
        else if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        {
            conceptInput.requestFocus();
            scrollView.fullScroll(View.FOCUS_DOWN);
            AppUtils.hideKeyboard(hostActivity);
        }
        return true;
    }

    private void onExtraCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Checking the box reveals the extra field and focuses it.
        extraLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) extraInput.requestFocus();
        // Rechecked because the box decides whether seven or eight validity slots count.
        refreshSubmitEnabled();
    }

    private void onSubmitClick(View v)
    {
        // submitting stays true until the dialog is cancelled or notifyListener runs, so repeated
        // taps open only one dialog.
        if (!submitting)
        {
            submitting = true;
            AppUtils.hideKeyboard(hostActivity);
            // New records get the save-and-send dialog, and any other action gets the resend
            // dialog. Both messages list favorite name, holder, bank code, phone, dashed id,
            // amount with two decimals, account type description and an optional concept line.
            if (recordAction.contentEquals(getString(R.string.chr_new_record_code)))
            {
                String message = getString(R.string.confirm_fields_new,
                        OptionItem.nameForCode(favoriteItems, formValues[0]),
                        formValues[1],
                        formValues[2],
                        formValues[3],
                        AppUtils.formatWithDash(formValues[4]),
                        AppUtils.formatParsedAmountFr(formValues[5], 2, true),
                        transferRepository.getBancoDescripcion(formValues[6]),
                        (!formValues[7].isEmpty() ? getString(R.string.comm_concept_prefix, formValues[7]) : ""));
                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.dialog_title_save_and_send, message)
                        .setNegativeButton(R.string.comm_dialog_cancel, (d, w) -> onCancelSubmit(d, w))
                        .setPositiveButton(R.string.confirm_save_and_send, (d, w) -> confirmSubmitWithSave(d, w))
                        .show();
            }
            else
            {
                String message = getString(R.string.confirm_fields_resend,
                        OptionItem.nameForCode(favoriteItems, formValues[0]),
                        formValues[1],
                        formValues[2],
                        formValues[3],
                        AppUtils.formatWithDash(formValues[4]),
                        AppUtils.formatParsedAmountFr(formValues[5], 2, true),
                        transferRepository.getBancoDescripcion(formValues[6]),
                        (!formValues[7].isEmpty() ? getString(R.string.comm_concept_prefix, formValues[7]) : ""));
                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.confirm_action, message)
                        .setNegativeButton(R.string.comm_dialog_cancel, (d, w) -> onDismissSubmitDialog(d, w))
                        .setPositiveButton(R.string.btn_resend, (d, w) -> submitWithoutSave(d, w))
                        .show();
            }
            // The favorite and holder are stored as soon as the dialog opens, whether or not the
            // user confirms. onCreateView and onResetClick restore them.
            prefs.edit().putString(getString(R.string.comm_prefs_last_favorite), formValues[0])
                    .putString(getString(R.string.comm_prefs_last_holder_name), formValues[1]).apply();
        }
    }

    /**
     * Cancelling only releases the guard and leaves every value in place for another try.
     */
    private void onCancelSubmit(DialogInterface d, int w) { submitting = false; }

    private void confirmSubmitWithSave(DialogInterface d, int w)
    {
        // Slot 9 is a compact message built from the raw codes, with the amount formatted using
        // the false flag. Slot 10 is the readable SMS, with names looked up through OptionItem and
        // BeneficiaryStore.
        formValues[9] = getString(R.string.comm_message_for_is, formValues[0], formValues[1], formValues[6],
                formValues[4], formValues[2], formValues[3],
                AppUtils.formatParsedAmountFr(formValues[5], 2, false));
        formValues[10] = getString(R.string.comm_message_sms_new,
                AppUtils.formatParsedAmountFr(formValues[5], 2, true),
                OptionItem.nameForCode(favoriteItems, formValues[0]),
                formValues[1],
                formValues[2],
                formValues[3],
                AppUtils.formatWithDash(formValues[4]),
                transferRepository.getBancoNombre(formValues[6]),
                formValues[7].isEmpty() ? "" : getString(R.string.comm_concept_prefix, formValues[7]));
        // A beneficiary is saved only when the box is checked, in the order alias, id type, id,
        // phone, bank.
        if (includeExtraBox.isChecked())
            transferRepository.saveFrecuente(new String[]{formValues[8], formValues[2], formValues[3], formValues[4], formValues[6]});
        // The frequent entry saved above holds, in order, the extra alias, bank code, phone, id
        // and account type code. The SMS text is then recorded before the host receives the form.
        transferRepository.insertRegistro(formValues[10]);
        notifyListener();
    }

    private void onDismissSubmitDialog(DialogInterface d, int w) { submitting = false; }

    private void submitWithoutSave(DialogInterface d, int w)
    {
        // Builds the same two messages as the save path but with the resend SMS template. Nothing
        // is written to BeneficiaryStore.
        formValues[9] = getString(R.string.comm_message_for_is, formValues[0], formValues[1], formValues[6],
                formValues[4], formValues[2], formValues[3],
                AppUtils.formatParsedAmountFr(formValues[5], 2, false));
        formValues[10] = getString(R.string.comm_message_sms_resend,
                AppUtils.formatParsedAmountFr(formValues[5], 2, true),
                OptionItem.nameForCode(favoriteItems, formValues[0]),
                formValues[1],
                formValues[2],
                formValues[3],
                AppUtils.formatWithDash(formValues[4]),
                transferRepository.getBancoNombre(formValues[6]),
                formValues[7].isEmpty() ? "" : getString(R.string.comm_concept_prefix, formValues[7]));
        notifyListener();
    }

    private void onResetClick(View v)
    {
        // In locked entry mode the reset icon ends the screen with RESULT_CANCELED instead of
        // clearing it.
        if (lockedEntry) { hostActivity.setResult(Activity.RESULT_CANCELED); hostActivity.onBackPressed(); }
        else
        {
            // Both arrays are cleared first so that the restores below start from a blank form.
            // The restores and setText calls fire the watchers, which rebuild the slots they own.
            Arrays.fill(formValues, "");
            Arrays.fill(fieldValid, false);
            scrollView.fullScroll(View.FOCUS_UP);
            setFavoriteByName(prefs.getString(getString(R.string.comm_prefs_last_favorite), ""));
            favoriteInput.setEnabled(true);
            nameInput.setText(prefs.getString(getString(R.string.comm_prefs_last_holder_name), ""));
            nameInput.setEnabled(true);
            selectBankByName(getString(R.string.comm_bank_inbox_code));
            bankInput.setEnabled(true);
            phoneLayout.setHint(R.string.prompt_phone);
            phoneInput.setText("");
            phoneInput.setEnabled(true);
            idInput.setText("");
            idInput.setEnabled(true);
            amountInput.setText("");
            // Restores IME_ACTION_NEXT, which a frequent-list fill or an import without an amount
            // switches to Done.
            amountInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
            amountInput.setEnabled(true);
            selectAccountTypeByName("");
            accountTypeInput.setEnabled(true);
            conceptInput.setText("");
            conceptInput.setEnabled(true);
            includeExtraBox.setChecked(false);
            extraInput.setText("");
            extraLayout.setVisibility(View.GONE);
            phoneLayout.setEndIconVisible(true);
            idLayout.setEndIconVisible(true);
            // The favorite item is shown here whenever showFavorites is set.
            favoriteMenuItem.setVisible(showFavorites);
            addMenuItem.setVisible(true);
            submitting = false;
            // Hidden last, because the calls above make the icon visible again.
            statusIcon.setVisibility(View.GONE);
            phoneInput.requestFocus();
        }
    }

    // ── Launcher callbacks ─────────────────────────────────────────────────────

    private void onPermissionResult(Boolean granted)
    {
        // One launcher serves both permissions, and the code stored before launch tells the two
        // apart. A granted contacts permission calls ensureContactsPermission again, which now
        // finds the permission and opens the picker.
        if (pendingPermissionCode == 2000)
        {
            if (granted) ensureContactsPermission();
            else Toast.makeText(hostActivity, R.string.perm_msg_contacts, Toast.LENGTH_SHORT).show();
        }
        else if (pendingPermissionCode == 2001)
        {
            if (granted) { AppUtils.hideKeyboard(hostActivity); openQrScanner(); }
            else Toast.makeText(hostActivity, R.string.perm_msg_camera, Toast.LENGTH_SHORT).show();
        }
    }

    private void onContactsIconClick(View v) { ensureContactsPermission(); }

    // ── Relevos / navegación ───────────────────────────────────────────────────

    private void requestContactsPermission(DialogInterface d, int w)
    {
        // Must be set before launch, because onPermissionResult reads it to route the answer.
        pendingPermissionCode = 2000;
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    private void requestCameraPermission(DialogInterface d, int w)
    {
        pendingPermissionCode = 2001;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    private void pickContact()
    {
        // Picks from the phone-number list, so the returned URI points at a single number row.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        launcher.launch(intent, r -> handleContactPicked((ActivityResult) r));
    }

    private void openFrequentList(View v)
    {
        // Passes the same record flag, tab index and source id as the QR scanner does.
        Intent intent = new Intent(hostActivity, FrecuentesPmActivity.class);
        intent.putExtra(getString(R.string.comm_key_is_new_record), isNewRecord);
        intent.putExtra(getString(R.string.comm_key_tab_index), tabIndex);
        intent.putExtra(getString(R.string.comm_key_source_internal_id), sourceId);
        launcher.launch(intent, r -> handleScanResult((ActivityResult) r));
    }

    private void openQrScanner()
    {
        Intent intent = new Intent(hostActivity, LectorQrActivity.class);
        intent.putExtra(getString(R.string.comm_key_is_new_record), isNewRecord);
        intent.putExtra(getString(R.string.comm_key_tab_index), tabIndex);
        intent.putExtra(getString(R.string.comm_key_source_internal_id), sourceId);
        launcher.launch(intent, r -> handleImportedRecord((ActivityResult) r));
    }

    // ── Handlers de resultados de launcher ─────────────────────────────────────

    private void handleContactPicked(ActivityResult result)
    {
        // A cancelled pick or a result without data leaves the form unchanged.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
        Uri uri = result.getData().getData();
        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // Only the first row is read. A null URI skips the query entirely.
        Cursor cursor = uri != null ? hostActivity.getContentResolver().query(uri, projection, null, null, null) : null;
        if (cursor != null && cursor.moveToFirst())
        {
            @SuppressLint("Range")
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            @SuppressLint("Range")
            String num = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // The normalized number goes into the id field, not the phone field, and the contact's
            // name goes into the concept through concept_phone_prefix, but only when
            // validatePhoneField accepts the number for idInput.
            num = AppUtils.normalizePhoneNumber(num);
            if (AppUtils.validatePhoneField(idInput, num))
            {
                idInput.setText(num);
                idInput.setSelection(num.length());
                conceptInput.setText(getString(R.string.concept_phone_prefix, name));
            }
            else Toast.makeText(hostActivity, R.string.msg_invalid_phone, Toast.LENGTH_LONG).show();
        }
        // Closed on every path where a cursor exists, including an empty result.
        if (cursor != null) cursor.close();
    }

    private void handleScanResult(ActivityResult result)
    {
        // A cancelled list or a missing array leaves the form untouched.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
        String[] dataArray = result.getData().getStringArrayExtra(getString(R.string.comm_key_array_data));
        if (dataArray == null) return;
        // bank_code_list is one string tested with contains, so dataArray[0] passes if it appears
        // anywhere inside it.
        if (getString(R.string.bank_code_list).contains(dataArray[0]))
        {
            // A frequent entry arrives as bank, phone, id, account type and name at indices 0 to
            // 4. Everything except the amount is locked, and the amount is cleared and focused
            // with Done as its action.
            selectBankByName(dataArray[0]);
            bankInput.setEnabled(false);
            phoneInput.setText(dataArray[1]);
            phoneInput.setEnabled(false);
            idInput.setText(dataArray[2]);
            idInput.setEnabled(false);
            selectAccountTypeByName(dataArray[3]);
            accountTypeInput.setEnabled(false);
            conceptInput.setText(getString(R.string.concept_phone_prefix, dataArray[4]));
            amountInput.setText("");
            amountInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            amountInput.requestFocus();
            // Disabled after the setText and selection calls, whose watchers re-enable the box.
            includeExtraBox.setEnabled(false);
            idLayout.setEndIconVisible(false);
            refreshSubmitEnabled();
        }
        else
        {
            AppUtils.buildConfirmDialog(hostActivity, R.string.dialog_title_error,
                            R.string.bank_code_undefined)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }

    private void handleImportedRecord(ActivityResult result)
    {
        // Goes on only when the scanner finishes with RESULT_CANCELED and an intent carrying data.
        // Any other outcome leaves the form as it is.
        if (result.getResultCode() != Activity.RESULT_CANCELED || result.getData() == null) return;
        String decoded = AppUtils.decodeBase64(result.getData().getStringExtra(getString(R.string.comm_key_scan_result)));
        // The decoded payload must contain the import marker. After the marker is removed, the
        // comma-separated fields are bank code, phone, id, account type, name and an optional
        // amount. Fewer than four fields show the bank-code error.
        if (decoded.contains(getString(R.string.chr_qr_data_import)))
        {
            String clean = decoded.replace(getString(R.string.chr_qr_data_import), "");
            // split(",") drops trailing empty fields. "a,b,c,d,e" yields five entries and an
            // editable amount, while "a,b,c,d" yields four, and then the data[4] reads below throw
            // and their catch blocks empty the concept and the extra field.
            String[] data = clean.split(",");
            if (data.length > 3 && getString(R.string.bank_code_list).contains(data[0]))
            {
                // Unlike the frequent list, the import also fills the extra alias with the name,
                // and it leaves the extra box enabled.
                selectBankByName(data[0]);
                bankInput.setEnabled(false);
                phoneInput.setText(data[1]);
                phoneInput.setEnabled(false);
                idInput.setText(data[2]);
                idInput.setEnabled(false);
                selectAccountTypeByName(data[3]);
                accountTypeInput.setEnabled(false);
                try { conceptInput.setText(getString(R.string.concept_phone_prefix, data[4])); }
                catch (Exception e) { e.printStackTrace(); conceptInput.setText(""); }
                try { extraInput.setText(data[4]); }
                catch (Exception e) { e.printStackTrace(); extraInput.setText(""); }
                // A sixth field fixes the amount. Without it, the amount is cleared and focused
                // with Done as its action.
                if (data.length > 5)
                {
                    amountInput.setText(data[5]);
                    amountInput.setEnabled(false);
                }
                else
                {
                    amountInput.setText("");
                    amountInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
                    amountInput.requestFocus();
                }
                refreshSubmitEnabled();
                // Both end icons are hidden so that neither picker can overwrite the imported
                // values.
                phoneLayout.setEndIconVisible(false);
                idLayout.setEndIconVisible(false);
                contactFilled = true;
            }
            else
            {
                AppUtils.buildConfirmDialog(hostActivity, R.string.dialog_title_error,
                                R.string.bank_code_undefined)
                        .setPositiveButton(R.string.ok, null).show();
            }
        }
        else
        {
            AppUtils.buildConfirmDialog(hostActivity, R.string.dialog_title_error,
                            R.string.msg_qr_not_valid)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }

    // ── Diálogos ───────────────────────────────────────────────────────────────

    private void confirmClearFavorite(int index)
    {
        // Clearing happens only after a positive confirmation; cancel does nothing.
        AppUtils.buildConfirmDialog(hostActivity, R.string.confirm_action, R.string.confirm_delete)
                .setNegativeButton(R.string.comm_dialog_cancel, null)
                .setPositiveButton(R.string.btn_clear, (d, w) -> clearFavorite(index, d, w))
                .show();
    }

    private void clearFavorite(int index, DialogInterface d, int w)
    {
        // Index 0 forgets the stored favorite and clears the field. setFavoriteByName leaves
        // validity alone, so slot 0 is reset here and the button is rechecked. Index 1 forgets the
        // holder, and clearing its text runs the holder watcher, which recomputes slot 1.
        SharedPreferences.Editor pref = prefs.edit();
        switch (index)
        {
            case 0:
                pref.remove(getString(R.string.comm_prefs_last_favorite));
                setFavoriteByName("");
                fieldValid[0] = false;
                refreshSubmitEnabled();
                break;
            case 1:
                pref.remove(getString(R.string.comm_prefs_last_holder_name));
                nameInput.setText("");
                break;
        }
        pref.apply();
        // Hidden after either clear, in line with onCreateOptionsMenu, which shows the item only
        // while slots 0 and 1 are both valid.
        favoriteMenuItem.setVisible(false);
    }

    // ── Helpers de estado ──────────────────────────────────────────────────────

    private void selectFavoriteAt(int which)
    {
        // which is a list position and must be a valid index into favoriteItems, or List.get
        // throws.
        formValues[0] = favoriteItems.get(which).getCode();
        favoriteInput.setText(favoriteItems.get(which).getName());
        fieldValid[0] = true;
        statusIcon.setVisibility(View.VISIBLE);
        refreshSubmitEnabled();
        includeExtraBox.setEnabled(true);
        nameInput.requestFocus();
    }

    private void setFavoriteByName(String code)
    {
        // An empty code clears the field without touching fieldValid[0]. Any other code is looked
        // up and selected like a dialog choice, which also moves focus to the holder field.
        if (code.isEmpty()) { formValues[0] = code; favoriteInput.setText(code); }
        else
        {
            int index = OptionItem.indexOfCode(favoriteItems, code);
            selectFavoriteAt(index);
        }
    }

    private void selectBankAt(int which)
    {
        // A bank choice always counts as valid, since it comes from the fixed bank list.
        formValues[2] = bankItems.get(which).getCode();
        bankInput.setText(bankItems.get(which).getName());
        fieldValid[2] = true;
        statusIcon.setVisibility(View.VISIBLE);
        refreshSubmitEnabled();
        includeExtraBox.setEnabled(true);
        // The phone field's hint depends on the chosen bank code through getIdTypeResIdSingular.
        phoneLayout.setHint(AppUtils.getIdTypeResIdSingular(formValues[2]));
        phoneInput.requestFocus();
    }

    private void selectBankByName(String code)
    {
        // The code is turned into a list position and handled exactly like a dialog pick,
        // including the focus move.
        int pos = OptionItem.indexOfCode(bankItems, code);
        selectBankAt(pos);
    }

    // El campo extra solo cuenta para la validación cuando su casilla está marcada
    private void refreshSubmitEnabled()
    {
        // For example, with the box unchecked and slots 0 to 6 all true, the button is enabled
        // even if slot 7 is false. Checking the box then disables it until the extra field
        // validates.
        boolean allValid = true;
        int count = includeExtraBox.isChecked() ? 8 : 7;
        for (int i = 0; i < count; i++)
        {
            allValid = allValid && fieldValid[i];
        }
        saveButton.setEnabled(allValid);
    }

    private void selectAccountTypeAt(int which)
    {
        // Slot 6 is marked valid before the fee hint is redrawn, since the watcher that sets the
        // amount already ran.
        fieldValid[6] = true;
        formValues[6] = accountTypes.get(which).getCode();
        accountTypeInput.setText(accountTypes.get(which).getName());
        updateFeeHint();
        statusIcon.setVisibility(View.VISIBLE);
        refreshSubmitEnabled();
        includeExtraBox.setEnabled(true);
        // Scrolls down and focuses the concept, because the account type is the last picker before
        // it.
        scrollView.fullScroll(View.FOCUS_DOWN);
        conceptInput.requestFocus();
    }

    private void selectAccountTypeByName(String code)
    {
        // An empty code clears the field without marking slot 6 valid or invalid, which keeps
        // onResetClick's cleared state.
        if (code.isEmpty()) { formValues[6] = code; accountTypeInput.setText(code); }
        else
        {
            int pos = OptionItem.indexOfCode(accountTypes, code);
            selectAccountTypeAt(pos);
        }
    }

    private void updateFeeHint()
    {
        double feeCalc, minRate;
        // With no amount, the hint returns to the plain prompt and the fee line is removed.
        if (amountValueNumber > 0)
        {
            String text = getString(R.string.msg_amount_value, AppUtils.formatDecimalFr(amountValueNumber, 2, true));
            amountLayout.setHint(text);
            // The inbox code and the default bank code use the primary rate and minimum; every
            // other bank uses the secondary pair.
            if (formValues[2].equals(getString(R.string.comm_bank_inbox_code)) || formValues[2].equals(getString(R.string.chr_default_bank_code)))
            {
                feeCalc = amountValueNumber * feeTable.getPrimaryRate();
                minRate = feeTable.getPrimaryAmount();
            }
            else
            {
                feeCalc = amountValueNumber * feeTable.getSecondaryRate();
                minRate = feeTable.getSecondaryAmount();
            }
            // The fee is the larger of amount times rate and the minimum. For 1000.00 at a rate of
            // 0.003 the product is 3.00, and with a minimum of 5.00 the hint shows 5.00.
            String feeText = AppUtils.formatDecimalFr(Math.max(feeCalc, minRate), 2, true);
            text = getString(R.string.msg_fee_value, feeText);
            // The fee template is parsed as HTML in legacy mode, so markup in the string resource
            // is rendered.
            amountLayout.setHelperText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            amountLayout.setHint(R.string.prompt_amount);
            amountLayout.setHelperText("");
        }
    }

    private void ensureContactsPermission()
    {
        // Without the contacts permission, a dialog explains the need before asking. With it, the
        // contact picker opens at once.
        if (androidx.core.content.ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED)
        {
            AppUtils.buildConfirmDialog(hostActivity, R.string.confirm_action, R.string.perm_contacts)
                    .setNegativeButton(R.string.comm_dialog_cancel, null)
                    .setPositiveButton(R.string.perm_button_allow, (d, w) -> requestContactsPermission(d, w))
                    .show();
        }
        else pickContact();
    }

    private void notifyListener()
    {
        // Hands over the shared formValues array itself, together with the extra-box state.
        // submitting is released even when no listener is attached.
        if (formCallback != null) formCallback.onItemsSelected(formValues, includeExtraBox.isChecked());
        submitting = false;
    }
}
