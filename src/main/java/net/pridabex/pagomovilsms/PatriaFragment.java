/*
 * Drives a recharge form with four inputs: an option picked from a list, an account field, a phone
 * field and an amount. Each text watcher or picker writes its value into fieldValues and its check
 * into fieldValid, then calls updateSubmitState, so the submit button is enabled only when all
 * four checks pass. Submitting asks for confirmation, saves or removes the stored entries, and
 * calls sendRecharge. sendRecharge posts the form and shows the server's result; on success it
 * stores the new balance and tells the host through PagoCallback. The busy flag is set on submit
 * and cleared by each exit path, so only one submission runs at a time.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;

@SuppressLint("InflateParams")
public class PatriaFragment extends Fragment {
    /**
     * Registered while the fragment is being constructed, like permissionLauncher below;
     * pickContact uses it to open the system contact picker.
     */
    protected final ActivityLauncher contactPicker=ActivityLauncher.register(this);

    /**
     * rechargePrefs holds the saved form entries, user data and balance; appPrefs holds app-wide
     * settings such as the SSL switch read in sendRecharge.
     */
    private SharedPreferences rechargePrefs, appPrefs;
    private String operatorId, notice;
    /**
     * Index 0 is the code of the chosen list option, 1 the account field, 2 the confirm (phone)
     * field, and 3 the entered amount as a whole number in text form; fieldValid uses the same
     * indexes.
     */
    private final String[] fieldValues=new String[4];
    private final boolean[] fieldValid=new boolean[4];
    /**
     * amount is the total to charge (entered value plus the range's rate), recomputed by
     * updateSummary; balance is the stored balance, refreshed after a successful recharge.
     */
    private double amount, balance;

    private TextInputEditText contactField, accountField, confirmField, amountField;
    private TextInputLayout accountLayout, amountLayout;
    private TextView summaryText, detailsText;
    private Button submitButton;
    private ShapeableImageView clearImage;

    /**
     * busy blocks a second submit while a confirmation or request is open; showNotice is read from
     * the arguments but is not used anywhere below.
     */
    private boolean busy, showNotice;
    private List contacts=new ArrayList<>();
    /**
     * The entered amount; it is set to 0 whenever the text fails the amount check, so empty or
     * invalid input counts as zero.
     */
    private long amountValue=0;

    private FragmentActivity activity;
    private PagoCallback listener;
    private AmountRange rechargeRange;
    /**
     * The request in flight, kept so that onDetach can cancel it; the success handler sets it back
     * to null.
     */
    private StringRequest pendingRequest=null;

    /**
     * On grant it calls checkContactsPermission again, which now finds the permission and opens
     * the picker; on denial it only shows a toast.
     */
    private final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new RequestPermission(), granted -> {if (granted) checkContactsPermission(); else Toast.makeText(activity, R.string.msg_contacts_permission_denied2, Toast.LENGTH_SHORT).show();});

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity=getActivity();
        setHasOptionsMenu(true);
        // Both arrays start empty and invalid, so the submit button stays disabled until every
        // field has been filled and checked.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        if (getArguments()!=null) {
            operatorId=getArguments().getString(getString(R.string.key_opid));
            showNotice=getArguments().getBoolean(getString(R.string.key_showNotice));
            notice=getArguments().getString(getString(R.string.key_message));
            // The range supplies the lower bound and the rate used by the amount watcher,
            // updateSummary and onSummaryClick.
            rechargeRange=new AmountRange(getArguments().getDouble(getString(R.string.key_minAmount)), getArguments().getDouble(getString(R.string.key_maxAmount)), getArguments().getDouble(getString(R.string.key_cashbackRate)), getArguments().getDouble(getString(R.string.key_discountRate)));
        }
        contacts=OptionItem.loadEntries(activity, R.array.contact_codes, R.array.contact_names);
        rechargePrefs=activity.getSharedPreferences(getString(R.string.pref_recharge), Context.MODE_PRIVATE);
        appPrefs=activity.getSharedPreferences(getString(R.string.pref_app), Context.MODE_PRIVATE);
        // Tags crash reports with the saved user, falling back to the app tag when no user has
        // been stored.
        FirebaseCrashlytics.getInstance().setUserId(rechargePrefs.getString(getString(R.string.key_user), getString(R.string.app_tag)));
        // Parsed once here; it is read again only after a successful recharge, in sendRecharge.
        balance=AppUtils.parseAmount(rechargePrefs.getString(getString(R.string.key_balance), getString(R.string.val_zero)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_recharge2, container, false);

        // Shows the notice passed in the arguments as a dialog that can only be closed.
        if (!notice.isEmpty())
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.msg_message, notice).setPositiveButton(R.string.lbl_close, null).show();

        contactField=view.findViewById(R.id.fld_contact);
        accountField=view.findViewById(R.id.fld_account);
        accountLayout=view.findViewById(R.id.frm_account);
        confirmField=view.findViewById(R.id.fld_confirm);
        amountLayout=view.findViewById(R.id.frm_amount);
        amountField=view.findViewById(R.id.fld_amount);
        summaryText=view.findViewById(R.id.txt_summary);
        detailsText=view.findViewById(R.id.txt_details);
        submitButton=view.findViewById(R.id.btn_recharge1);
        clearImage=view.findViewById(R.id.ivw_clear);

        detailsText.setOnClickListener(this::onDetailsClick);

        contactField.setOnClickListener(this::onContactsClick);
        contactField.setOnLongClickListener(this::onContactLongClick);

        // Watches the account input: it stores the trimmed text in slot 1 and rechecks it as an
        // account number.
        accountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence seq, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fieldValues[1]=s.toString().trim();
                // The check is redone on every keystroke, so fieldValid always matches the current
                // text.
                fieldValid[1]=AppUtils.validateField(getString(R.string.key_account_number), fieldValues[1]);
                // Any edit shows the clear icon; code that fills the fields itself hides the icon
                // again afterwards.
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitState();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Editor actions are wired crosswise: the account field uses onContactEditorAction and the
        // confirm field uses onAccountEditorAction.
        accountField.setOnEditorActionListener(this::onContactEditorAction);
        accountField.setOnLongClickListener(this::onAccountLongClick);

        // Watches the confirm input: it stores the trimmed text in slot 2 and checks it as a phone
        // number.
        confirmField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence seq, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fieldValues[2]=s.toString().trim();
                fieldValid[2]=AppUtils.validateField(getString(R.string.key_phone), fieldValues[2]);
                clearImage.setVisibility(View.VISIBLE);
                updateSubmitState();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        confirmField.setOnEditorActionListener(this::onAccountEditorAction);
        confirmField.setOnLongClickListener(this::onConfirmLongClick);

        accountLayout.setEndIconOnClickListener(this::onEndIconClick);

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence seq, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input=s.toString().trim();
                // Text that fails the amount check becomes 0 instead of reaching Long.parseLong,
                // so the parse does not throw on empty input.
                amountValue=AppUtils.validateField(getString(R.string.key_amount), input)?Long.parseLong(input):0;
                // Slot 3 always holds a number in text form, for example "0" after the field is
                // cleared, which is why onAccountEditorAction also treats the zero value as empty.
                fieldValues[3]=Long.toString(amountValue);
                // updateSummary must run before the validity check below, because that check
                // compares the freshly computed total amount, not amountValue, with the balance.
                updateSummary();
                // The entry is valid only when the entered value reaches the range's lower bound
                // and the total with the rate fits within the stored balance.
                fieldValid[3]=(amountValue>=rechargeRange.getLowerBound() && amount<=balance);
                clearImage.setVisibility(View.VISIBLE);
                // From 10 upwards, the hint shows the formatted amount; below that it shows the
                // plain hint.
                if (amountValue>=10L)
                    amountLayout.setHint(getString(R.string.hint_amount_value, AppUtils.formatDecimalFr(amountValue, 2, true)));
                else
                    amountLayout.setHint(R.string.hint_amount);
                updateSubmitState();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // The handler returns true, which consumes the long press on the amount field and does
        // nothing else.
        amountField.setOnLongClickListener(PatriaFragment::onAmountLongClick);

        summaryText.setOnClickListener(this::onSummaryClick);

        submitButton.setOnClickListener(this::onSubmitClick);
        clearImage.setOnClickListener(this::onClearClick);

        // Restores the saved entries; each setText fires its watcher, which refills fieldValues
        // and fieldValid before the focus choice below reads them.
        setPhone(rechargePrefs.getString(getString(R.string.key_contact), getString(R.string.val_default_contact)));
        accountField.setText(rechargePrefs.getString(getString(R.string.key_account), ""));
        confirmField.setText(rechargePrefs.getString(getString(R.string.key_confirm), ""));
        amountField.setText("");
        // Focuses the first of account, then confirm, that is still empty, and otherwise the
        // amount; the same order appears in onClearClick and selectContact.
        if (fieldValues[1].isEmpty())
            accountField.requestFocus();
        else if (fieldValues[2].isEmpty())
            confirmField.requestFocus();
        else
            amountField.requestFocus();
        // Hidden last because the watchers, fired by the setText calls above, make the icon
        // visible.
        clearImage.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PagoCallback; any other host makes attaching fail with
        // a RuntimeException.
        if (context instanceof PagoCallback) {
            listener=(PagoCallback) context;
        } else {
            throw new RuntimeException(getString(R.string.msg_listener_exception, context.toString()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
        // Cancelling means Volley will not deliver the pending response, so the handlers in
        // sendRecharge will not run against a detached fragment.
        if (pendingRequest!=null) pendingRequest.cancel();
    }

    private boolean onAccountLongClick(View v) {
        // Offers to delete the saved account only when the field passes the required check.
        if (AppUtils.validateField(getString(R.string.key_required), fieldValues[1]))
            confirmClear(1);
        return true;
    }

    /**
     * For IME_ACTION_NEXT, moves to the next empty field, and hides the keyboard when the later
     * fields are already filled; it returns true in every case, so the event never goes further.
     */
    private boolean onContactEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId==EditorInfo.IME_ACTION_NEXT) {
            if (fieldValues[2].isEmpty())
                confirmField.requestFocus();
            else if (fieldValues[3].isEmpty())
                amountField.requestFocus();
            else
                AppUtils.hideKeyboard(activity);
        }
        return true;
    }

    private boolean onAccountEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId==EditorInfo.IME_ACTION_NEXT) {
            // An amount of "0" counts as empty here, because the amount watcher stores "0" for
            // empty or invalid input.
            if (fieldValues[3].isEmpty() || fieldValues[3].equals(getString(R.string.val_zero)))
                amountField.requestFocus();
            else
                AppUtils.hideKeyboard(activity);
        }
        return true;
    }

    private boolean onConfirmLongClick(View v) {
        if (AppUtils.validateField(getString(R.string.key_required), fieldValues[2]))
            confirmClear(2);
        return true;
    }

    private void onEndIconClick(View v) {
        checkContactsPermission();
    }

    private static boolean onAmountLongClick(View v) {
        return true;
    }

    private void onSummaryClick(View v) {
        // Shows the breakdown only for a valid amount. For example, with an entered 200 and a rate
        // of 0.25, it shows 200, 25 percent, 50 and a total of 250.
        if (fieldValid[3]) {
            String summary=getString(R.string.dialog_recharge, AppUtils.formatDecimalFr(amountValue, 2, true),
                AppUtils.formatDecimalFr((rechargeRange.getRate()*100.0),2, true),
                AppUtils.formatDecimalFr(amount-amountValue,2, true),
                AppUtils.formatDecimalFr(amount, 2, true));
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.msg_info, summary).setPositiveButton(R.string.lbl_close, null).show();
        }
    }

    private void onDetailsClick(View v) {
        if (listener!=null) listener.onToggle(true);
    }

    private void onSubmitClick(View v) {
        // The flag is cleared by the cancel button, by closing an error dialog, by onClearClick
        // and by finishRecharge, so a second tap does nothing while a recharge is in progress.
        if (!busy) {
            busy=true;
            String account=AppUtils.joinWithDash(fieldValues[0], fieldValues[1]);
            String phone=AppUtils.formatPhone11(fieldValues[2]);
            // The confirmation shows the entered amount from slot 3; the request itself sends the
            // total amount that includes the rate.
            String amountText=AppUtils.formatParsedAmountFr(fieldValues[3], 2, true);
            AppUtils.buildConfirmDialogWithMessage(activity, R.string.msg_confirm, getString(R.string.msg_confirm_recharge, account, phone, amountText))
                    .setNegativeButton(R.string.lbl_cancel, (d, w) -> busy=false)
                    .setPositiveButton(R.string.lbl_correct, (d, w) -> {
                        // The save setting defaults to true, so unless it is turned off, the
                        // contact, account and confirm entries are stored for next time; otherwise
                        // any stored ones are removed.
                        if (rechargePrefs.getBoolean(getString(R.string.key_save), true)) {
                            rechargePrefs.edit()
                                    .putString(getString(R.string.key_contact), fieldValues[0])
                                    .putString(getString(R.string.key_account), fieldValues[1])
                                    .putString(getString(R.string.key_confirm), fieldValues[2])
                                    .apply();
                        } else {
                            rechargePrefs.edit()
                                    .remove(getString(R.string.key_contact))
                                    .remove(getString(R.string.key_account))
                                    .remove(getString(R.string.key_confirm))
                                    .apply();
                        }
                        // Runs after the preferences edit is queued with apply, so it does not
                        // wait for the write to disk.
                        sendRecharge();
                    })
                    .show();
        }
    }

    private void onClearClick(View v) {
        // Resets the form state and then reloads the saved entries, so clearing brings back the
        // stored contact, account and phone and empties only the amount.
        Arrays.fill(fieldValues, "");
        Arrays.fill(fieldValid, false);
        setPhone(rechargePrefs.getString(getString(R.string.key_contact), getString(R.string.val_default_contact)));
        accountField.setText(rechargePrefs.getString(getString(R.string.key_account), ""));
        confirmField.setText(rechargePrefs.getString(getString(R.string.key_confirm), ""));
        // The amount watcher sets slot 3 to 0 and recomputes the summary; the summary and details
        // are then hidden.
        amountField.setText("");
        summaryText.setVisibility(View.GONE);
        detailsText.setVisibility(View.GONE);
        updateSubmitState();
        busy=false;
        // Hidden after the setText calls, because their watchers make it visible again.
        clearImage.setVisibility(View.GONE);
        if (fieldValues[1].isEmpty())
            accountField.requestFocus();
        else if (fieldValues[2].isEmpty())
            confirmField.requestFocus();
        else
            amountField.requestFocus();
    }

    private void onContactsClick(View v) {
        // The list preselects the option whose code matches slot 0, and falls back to the first
        // option when none matches; choosing one applies it and closes the dialog.
        AppUtils.buildDialogFromRes(activity, R.string.msg_banks)
                .setSingleChoiceItems(OptionItem.namesOf(contacts), OptionItem.indexOfCode(contacts, fieldValues[0]),
                            (d,w)-> {selectContact(w); d.dismiss();})
                .show();
    }

    private boolean onContactLongClick(View v) {
        // Offers to delete the saved option only when slot 0 passes the required check.
        if (AppUtils.validateField(getString(R.string.key_required), fieldValues[0]))
            confirmClear(0);
        return true;
    }

    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // The result is handled by onContactResult; this is only reached once READ_CONTACTS is
        // granted.
        contactPicker.launch(intent, r -> onContactResult(r));
    }

    private void onContactResult(ActivityResult result) {
        // Cancelling the picker or getting no data leaves the form unchanged.
        if (result.getResultCode()==Activity.RESULT_OK) {
            Intent data=result.getData();
            if (data!=null) {
                Uri contactUri = data.getData();
                String[] projection={ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
                // The try-with-resources closes the cursor; only the first row of the chosen phone
                // entry is read.
                try (Cursor cursor=activity.getContentResolver().query(contactUri, projection, null, null, null)) {
                if (cursor!=null && cursor.moveToFirst()) {
                    int phoneIndex=cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String phoneNumber=AppUtils.normalizePhoneNumber(cursor.getString(phoneIndex));
                    // The number is checked with operatorId as the validation key; a valid number
                    // goes into the confirm field with the cursor at its end, which fires that
                    // field's watcher.
                    if (AppUtils.validateField(operatorId, phoneNumber)) {
                        confirmField.setText(phoneNumber);
                        confirmField.setSelection(phoneNumber.length());
                    } else {
                        Toast.makeText(activity, getString(R.string.msg_invalid_phone_number, phoneNumber), Toast.LENGTH_LONG).show();
                    }
                }
                }
            }
        }
    }

    private void checkContactsPermission() {
        // Without READ_CONTACTS, an explanation dialog comes first and its OK button starts the
        // system permission request; with the permission, the picker opens at once.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(activity, R.string.msg_confirm, R.string.msg_contacts_permission_denied)
                    .setNegativeButton(R.string.lbl_cancel, null)
                    .setPositiveButton(R.string.lbl_ok, (d,w) -> {permissionLauncher.launch(android.Manifest.permission.READ_CONTACTS);})
                    .show();
        } else {
            pickContact();
        }
    }

    /**
     * The index matches the fieldValues slots. Confirming removes the matching saved entry and
     * empties the field; for 1 and 2, the watcher then clears the slot and its validity.
     */
    private void confirmClear(final int i) {
        AppUtils.buildConfirmDialog(activity, R.string.msg_confirm, R.string.msg_delete)
            .setNegativeButton(R.string.lbl_cancel, null)
            .setPositiveButton(R.string.lbl_yes, (d,w) -> {
                SharedPreferences.Editor editor=rechargePrefs.edit();
                switch (i) {
                    case 0:  editor.remove(getString(R.string.key_contact));
                             // setPhone("") empties slot 0 and the visible text; fieldValid has no
                             // watcher for this field, so it is cleared by hand.
                             setPhone("");
                             fieldValid[0]=false;
                             break;
                    case 1:  editor.remove(getString(R.string.key_account));
                             accountField.setText("");
                             break;
                    case 2:  editor.remove(getString(R.string.key_confirm));
                             confirmField.setText("");
                             break;
                }
                editor.apply();
                // Focus always returns to the account field, whichever field was cleared.
                accountField.requestFocus();
                updateSubmitState();
            })
            .show();
    }

    private void selectContact(int index) {
        // Keeps the code for the request and shows only the name; choosing from the list always
        // counts as valid.
        fieldValues[0]=((OptionItem) contacts.get(index)).getCode();
        fieldValid[0]=true;
        contactField.setText(((OptionItem) contacts.get(index)).getName());
        clearImage.setVisibility(View.VISIBLE);

        updateSubmitState();

        if (fieldValues[1].isEmpty())
            accountField.requestFocus();
        else if (fieldValues[2].isEmpty())
            confirmField.requestFocus();
        else
            amountField.requestFocus();
    }

    private void setPhone(String phone) {
        // An empty code clears the option without changing fieldValid[0]; any other code selects
        // its match, or the first option when no code matches.
        if (phone.isEmpty()) {
            fieldValues[0]=phone;
            contactField.setText(phone);
        } else {
            selectContact(OptionItem.indexOfCode(contacts, phone));
        }
    }

    private void updateSubmitState() {
        // All four checks must pass; each watcher, picker and clear path calls this after changing
        // fieldValid.
        boolean enabled=(fieldValid[0] && fieldValid[1] && fieldValid[2] && fieldValid[3]);
        submitButton.setEnabled(enabled);
    }

    private void sendRecharge() {
        String rechargeURL="https://api.example/wspds/recargar";
        View view=getLayoutInflater().inflate(R.layout.loading_layout, null);
        // The loading dialog cannot be dismissed by the user; each response path closes it before
        // showing its result.
        AlertDialog dialog=new AlertDialog.Builder(activity).setView(view).setCancelable(false).show();
        if (dialog.getWindow()!=null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The SSL setting defaults to true; when it is turned off, the scheme is rewritten by
        // NetworkErrorMessage.toHttp.
        if (!appPrefs.getBoolean(getString(R.string.key_ssl), true)) {
            rechargeURL=NetworkErrorMessage.toHttp(rechargeURL);
        }

        pendingRequest=new StringRequest(Request.Method.POST, rechargeURL,
                jsonStr -> {
                    Log.d("JSONSTR", jsonStr);
                    pendingRequest=null;
                    // Starts from 500, so any reply that fails parsing is handled as an error.
                    int status=500;
                    String message="";
                    String newBalance="0";
                    try {
                        JSONObject jsonObject=new JSONObject(jsonStr);
                        status=jsonObject.getInt(getString(R.string.key_status));
                        message=jsonObject.getString(getString(R.string.key_message));
                        // The new balance is read only for a 200 status; other statuses keep "0"
                        // and do not touch the stored balance.
                        newBalance=status==HttpURLConnection.HTTP_OK?jsonObject.getString(getString(R.string.key_credit)):"0";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        status=500;
                        // A message already read before the failure is kept; otherwise, the parse
                        // error goes through NetworkErrorMessage and gets its generic message.
                        if (message.isEmpty()) message=new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
                    }
                    if (dialog.isShowing()) dialog.dismiss();
                    if (status==HttpURLConnection.HTTP_OK) {
                        // The server's balance is stored and then parsed back, so the field and
                        // the preferences hold the same value.
                        rechargePrefs.edit().putString(getString(R.string.key_balance), newBalance).apply();
                        balance=AppUtils.parseAmount(rechargePrefs.getString(getString(R.string.key_balance), getString(R.string.val_zero)));
                        AppUtils.buildConfirmDialogWithMessage(activity, R.string.msg_results, message)
                               .setPositiveButton(R.string.lbl_close, (d,w) -> clearImage.performClick())
                               .show();
                        finishRecharge();
                    } else {
                        // A refused recharge keeps the form as entered; busy is cleared only when
                        // the dialog is closed.
                        AppUtils.buildConfirmDialogWithMessage(activity, R.string.msg_error, message)
                            .setPositiveButton(R.string.lbl_close, (d,w) -> busy=false)
                            .show();
                    }
                },
                error ->
                {
                    if (dialog.isShowing()) dialog.dismiss();
                    // Network failures offer a retry, which calls sendRecharge again while busy
                    // stays set, or a cancel, which clears busy.
                    AppUtils.buildConfirmDialogWithMessage(activity, R.string.msg_error, new NetworkErrorMessage(error).toString())
                        .setNegativeButton(R.string.lbl_cancel, (d,w) -> busy=false)
                        .setPositiveButton(R.string.lbl_retry, (d,w) -> sendRecharge())
                        .show();
                })
        {
            @Override
            protected Map getParams() {
                Map params = new HashMap<>();
                params.put(getString(R.string.key_app), AppUtils.getAppIdentifier());
                params.put(getString(R.string.key_key), AppUtils.getKeyString());
                params.put(getString(R.string.key_app_name), activity.getPackageName());
                params.put(getString(R.string.key_id), rechargePrefs.getString(getString(R.string.key_id), ""));
                params.put(getString(R.string.key_account_number), rechargePrefs.getString(getString(R.string.key_saved_account), ""));
                params.put(getString(R.string.key_origin), rechargePrefs.getString(getString(R.string.key_saved_origin), ""));
                params.put(getString(R.string.key_user), rechargePrefs.getString(getString(R.string.key_user), ""));
                params.put(getString(R.string.key_opid), operatorId);
                // Joins the option code and account with no separator and adds the phone after a
                // bar; for example, "A", "B" and "C" give "AB|C".
                params.put(getString(R.string.key_bnkid), String.format("%s%s|%s", fieldValues[0], fieldValues[1], fieldValues[2]));
                // Sends the total with the rate applied, not the entered value.
                params.put(getString(R.string.key_amt), Double.toString(amount));
                params.put(getString(R.string.key_make), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_brand), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_model), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(R.string.key_version), Build.VERSION.RELEASE);
                return params;
            }
        };
        // A 60,000 ms timeout with zero retries, so each request is sent once and a failure goes
        // straight to the error dialog.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));

        // Each call builds its own queue with a cache of 1048576 bytes; the listener stops that
        // queue once its request finishes.
        DiskBasedCache cache=new DiskBasedCache(activity.getCacheDir(), 1048576);
        BasicNetwork network=new BasicNetwork(new HurlStack());
        RequestQueue queue=new RequestQueue(cache, network);
        queue.start();
        queue.addRequestFinishedListener(q -> queue.stop());
        queue.add(pendingRequest);
    }

    /**
     * Computes the total as the entered value times one plus the rate, rounded up to two decimals;
     * for example, 200 at a rate of 0.25 gives 250. It then picks one of three summaries: within
     * balance, short of balance, or below the minimum.
     */
    private void updateSummary() {
        // Total to charge includes the range's rate on top of the entered amount
        amount=AppUtils.roundUpDecimals(amountValue*(1+rechargeRange.getRate()), 2);
        detailsText.setVisibility(View.GONE);
        if (amountValue>=rechargeRange.getLowerBound()) {
            if  (amount<=balance) {
                summaryText.setText(HtmlCompat.fromHtml(getString(R.string.msg_summary3, AppUtils.formatDecimalFr(amount, 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                // When short, the amount shown is the transfer-fee setting (default 10) if the
                // shortfall is smaller than it, and otherwise the shortfall rounded up; a 5
                // shortfall shows 10, and a 12.5 shortfall shows 13.
                String lackAmount=(amount-balance)<rechargePrefs.getInt(getString(R.string.key_transfer_fee), 10)?
                    AppUtils.formatDecimalFr(rechargePrefs.getInt(getString(R.string.key_transfer_fee), 10), 2, true):
                    AppUtils.formatDecimalFr(Math.ceil(amount-balance), 2, true);
                summaryText.setText(HtmlCompat.fromHtml(getString(R.string.msg_summary2, lackAmount), HtmlCompat.FROM_HTML_MODE_LEGACY));
                // The details link appears only when the balance is short; tapping it calls
                // onToggle(true) on the host.
                detailsText.setVisibility(View.VISIBLE);
            }
            summaryText.setVisibility(View.VISIBLE);
        } else if (amountValue>0){
            summaryText.setText(HtmlCompat.fromHtml(getString(R.string.msg_summary1, AppUtils.formatDecimalFr(rechargeRange.getLowerBound(), 2, true)), HtmlCompat.FROM_HTML_MODE_LEGACY));
            summaryText.setVisibility(View.VISIBLE);
        } else
            summaryText.setVisibility(View.GONE);
    }

    private void finishRecharge() {
        // Asks the host to refresh its balance title and clears busy, so the form can be submitted
        // again.
        if (listener!=null) listener.refreshBalanceTitle();
        busy=false;
    }
}
