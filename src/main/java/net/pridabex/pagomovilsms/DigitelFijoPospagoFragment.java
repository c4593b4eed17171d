/*
 * Runs a payment form in which the user enters a phone number and an amount; text watchers keep
 * the inputs and validFlags arrays in step with the fields, and the submit button is enabled only
 * when both entries are valid. Each amount edit calls updateFee, which derives a fee-inclusive
 * total from the rate in limits and compares it with a balance read from shared preferences.
 * Submitting opens a confirmation dialog, then stores or forgets the phone number and posts the
 * form through a one-shot Volley queue while a wait dialog is shown. A successful JSON reply
 * stores the new balance and resets the form, and a failure offers a retry. The busy flag blocks a
 * second submission until one of the dialog paths clears it.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

/**
 * Fragment for the form; the hosting activity must implement PagoCallback, or onAttach throws.
 */
@SuppressLint("InflateParams")
public class DigitelFijoPospagoFragment extends Fragment
{
    private FragmentActivity activity;
    private SharedPreferences prefs;
    private SharedPreferences settingsPrefs;
    /**
     * Set in onAttach and cleared in onDetach, so every use first checks it for null.
     */
    private PagoCallback host;

    private String operatorCode;
    private boolean allowFavorites;
    private String notice;

    /**
     * Registered at construction time, because the Activity Result API requires registration
     * before the fragment is created; it serves both the favorites screen and the contact picker.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> onPermissionResult(granted));

    //  0 = phone, 1 = amount
    private final String[] inputs = new String[2];
    /**
     * Indexed like inputs: slot 0 for the phone number and slot 1 for the amount.
     */
    private final boolean[] validFlags = new boolean[2];

    private Button submitButton;
    private ShapeableImageView contactButton;
    private ShapeableImageView clearButton;

    /**
     * Parsed from the stored balance string in onCreate and parsed again after each successful
     * request.
     */
    private double balance;
    /**
     * Built from four argument values; this class reads only the lower bound and the rate.
     */
    private AmountRange limits;
    private double amount = 0;
    /**
     * Amount plus the rate fee, set only by updateFee; this figure, not the amount, is sent to the
     * server.
     */
    private double total;

    private TextInputEditText phoneInput;
    private TextInputEditText amountInput;
    private TextInputLayout amountLayout;

    private TextView balanceText;
    private TextView feeText;

    /**
     * Set when the confirmation dialog opens and cleared by cancel, error dismissal, retry cancel,
     * finishRequest or the clear button, so only one submission runs at a time.
     */
    private boolean busy = false;
    /**
     * Kept so that onDetach can cancel an in-flight request; handleResponse sets it back to null.
     */
    private StringRequest request = null;

    @Override
    public void onDetach()
    {
        super.onDetach();
        host = null;
        // Volley does not deliver a cancelled request's response, so no dialogs are built on a
        // detached fragment.
        if (request != null) request.cancel();
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        if (context instanceof PagoCallback)
        {
            host = (PagoCallback)context;
        } else
        {
            throw new RuntimeException(getString(2131886777, context.toString()));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        setHasOptionsMenu(true);

        // reset inputs and validFlags
        java.util.Arrays.fill(inputs, "");
        // Empty strings rather than nulls, because later code calls isEmpty on both slots.
        java.util.Arrays.fill(validFlags, false);

        if (getArguments() != null)
        {
            operatorCode = getArguments().getString(getString(2131887728));
            allowFavorites = getArguments().getBoolean(getString(2131887585));
            notice = getArguments().getString(getString(2131887572));
            // The four argument doubles are passed in the order AmountRange's constructor takes
            // them.
            limits = new AmountRange(
                    getArguments().getDouble(getString(2131887580)),
                    getArguments().getDouble(getString(2131887596)),
                    getArguments().getDouble(getString(2131887571)),
                    getArguments().getDouble(getString(2131887475))
            );
        }

        prefs = activity.getSharedPreferences(
                getString(2131888068),
                Context.MODE_PRIVATE
        );
        settingsPrefs = activity.getSharedPreferences(
                getString(2131888067),
                Context.MODE_PRIVATE
        );
        FirebaseCrashlytics.getInstance().setUserId(
                prefs.getString(getString(2131887459), getString(2131886238))
        );
        // The stored balance is a string, converted here by AppUtils.parseAmount, with a resource
        // default when nothing is stored.
        balance = AppUtils.parseAmount(prefs.getString(getString(2131887631), getString(2131886080)));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(2131493046, container, false);

        // A non-empty notice from the arguments is shown once, each time the view is created.
        if (!notice.isEmpty()) AppUtils.buildConfirmDialogWithMessage(activity, 2131886256, notice).setPositiveButton(2131886192, null).show();

        final TextInputLayout phoneLayout = view.findViewById(2131297033);
        phoneInput = view.findViewById(2131296969);
        contactButton = view.findViewById(2131296640);

        amountLayout = view.findViewById(2131297028);
        amountInput = view.findViewById(2131296964);

        feeText = view.findViewById(2131297132);
        balanceText = view.findViewById(2131297111);
        submitButton = view.findViewById(2131296358);
        clearButton = view.findViewById(2131296657);

        balanceText.setOnClickListener(this::onBalanceClick);
        phoneInput.addTextChangedListener(
            new TextWatcher()
            {
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    inputs[0] = s.toString().trim();
                    // The phone number is checked against a rule chosen by the operator code, so
                    // different operators can accept different formats.
                    validFlags[0] = AppUtils.validateField(operatorCode, inputs[0]);
                    clearButton.setVisibility(View.VISIBLE);
                    updateSubmitState();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void afterTextChanged(Editable s) {}
            }
        );
        phoneInput.setOnEditorActionListener (this::onEditorAction);
        phoneInput.setOnLongClickListener(this::onPhoneLongClick);
        contactButton.setOnClickListener(this::onContactsClick);
        phoneLayout.setEndIconOnClickListener(this::onFavoritesClick);
        amountInput.addTextChangedListener(
            new TextWatcher()
            {
                public void afterTextChanged(Editable s) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Commas become dots so that a decimal comma still parses with
                    // Double.parseDouble.
                    String rawText = s.toString().trim().replace(",", ".");

                    //  auto insert zero before '.' if missing
                    if (!rawText.isEmpty() && rawText.startsWith(".") && rawText.length() == 1)
                    {
                        // Typing a lone "." turns the text into "0." with the caret after it;
                        // setText re-enters this watcher, but "0." has length 2, so the branch
                        // does not repeat.
                        amountInput.setText("0.");
                        amountInput.setSelection(2);
                        rawText = "0.";
                    }

                    // Text that fails validation counts as an amount of 0 instead of throwing on
                    // parse.
                    amount = AppUtils.validateField(getString(2131887499), rawText) ? Double.parseDouble(rawText) : 0;
                    inputs[1] = AppUtils.formatTwoDecimals(amount);
                    // Must run before the validity check below, because that check reads the total
                    // that updateFee sets.
                    updateFee();

                    // Example: amount 100 at a 0.05 rate gives a total of 105; with a balance of
                    // 104 the amount is marked invalid even though it meets the lower bound.
                    validFlags[1] = (amount >= limits.getLowerBound() && total <= balance);
                    clearButton.setVisibility(View.VISIBLE);

                    if (amount > 0) amountLayout.setHint(getString(2131887159, AppUtils.formatDecimalFr(amount, 2, true)));
                    else amountLayout.setHint(2131887158);

                    updateSubmitState();
                }
            }
        );
        // Consumes long clicks on the amount field, so the field's own long-click handling never
        // runs.
        amountInput.setOnLongClickListener(DigitelFijoPospagoFragment::onAmountLongClick);
        feeText.setOnClickListener(this::onFeeClick);
        submitButton.setOnClickListener(this::onSubmitClick);
        clearButton.setOnClickListener(this::onClearClick);

        // Filling in the saved number fires the phone watcher, which sets inputs[0] and
        // validFlags[0] before the focus check on the next line.
        phoneInput.setText(prefs.getString(getString(2131887643), ""));
        if (inputs[0].isEmpty()) phoneInput.requestFocus();
        clearButton.setVisibility(View.GONE);

        return view;
    }

    private void onBalanceClick(View view)
    {
        // Asks the host to toggle; this text is visible only when the total exceeds the balance.
        if (host != null) host.onToggle(true);
    }

    private void onFeeClick(View view)
    {
        // The breakdown appears only for a valid amount, when total is current and within the
        // balance.
        if (validFlags[1])
        {
            // The rate is multiplied by 100 for display, so 0.05 shows as 5, and the fee shown is
            // total minus amount.
            final String message = getString(
                    2131887835,
                    AppUtils.formatDecimalFr(amount, 2, true),
                    AppUtils.formatDecimalFr(limits.getRate() * 100, 2, true),
                    AppUtils.formatDecimalFr(total - amount, 2, true),
                    AppUtils.formatDecimalFr(total, 2, true)
            );
            AppUtils.buildConfirmDialogWithMessage(activity, 2131886790, message)
                    .setPositiveButton(2131886192, null)
                    .show();
        }
    }

    private void onFavoritesClick(View v)
    {
        Intent intent = new Intent(activity, PdsFrecuentesActivity.class);
        intent.putExtra(getString(2131887728), operatorCode);
        intent.putExtra(getString(2131887585), allowFavorites);

        // The selected number comes back in onPhoneSelected through the shared launcher.
        launcher.launch(intent, result -> onPhoneSelected((ActivityResult)result));
    }

    private void onPhoneSelected(ActivityResult result)
    {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null)
        {
            // Setting the text fires the phone watcher, so validation and the submit state update
            // as they would for typing.
            phoneInput.setText(result.getData().getStringExtra(getString(2131887607)));
            // Clicks the amount field only when no amount has been entered yet.
            if (inputs[1].isEmpty()) amountInput.performClick();
        }
    }

    private void onContactsClick(View view)
    {
        // Without the contacts permission, a rationale dialog comes first; its positive button
        // starts the permission request, and a grant re-clicks this button, which then reaches the
        // picker.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            AppUtils.buildConfirmDialog(activity, 2131886680, 2131887115)
                    .setNegativeButton(2131886579, null)
                    .setPositiveButton(2131887364, (dialog, which) -> onContactsRationaleOk(dialog, which))
                    .show();
        } else
        {
            launchContactPicker();
        }
    }

    private void onContactPicked(ActivityResult result)
    {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null)
        {
            Uri contactUri = result.getData().getData();
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            // The URI comes from the phone-picker intent, so it points at a single phone row, and
            // the projection reads its name and number.
            Cursor cursor = activity.getContentResolver().query(contactUri, projection, null, null, null);

            try
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    // The number is normalized before validation, so contact formatting
                    // differences don't cause a rejection.
                    String number = AppUtils.normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    if (AppUtils.validateField(operatorCode, number))
                    {
                        phoneInput.setText(number);
                        phoneInput.setSelection(number.length());
                    } else
                    {
                        // A number that fails the operator's rule is shown in a toast and not
                        // placed in the field.
                        Toast.makeText(activity, getString(2131887345, number), Toast.LENGTH_LONG).show();
                    }
                }
            } finally
            {
                // Closed in finally, so the cursor is released even if reading a column throws.
                if (cursor != null) cursor.close();
            }
        }
    }

    private boolean onPhoneLongClick(View view)
    {
        // Offers to clear only when the phone text passes this separate validation rule; the long
        // click is consumed either way.
        if (AppUtils.validateField(getString(2131887600), inputs[0])) confirmClear();
        return true;
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Next moves to the amount field while it is empty and otherwise hides the keyboard; every
        // action is reported as handled.
        if (actionId == EditorInfo.IME_ACTION_NEXT)
        {
            if (inputs[1].isEmpty())
            {
                amountInput.requestFocus();
            } else
            {
                AppUtils.hideKeyboard(activity);
            }
        }
        return true;
    }

    private static boolean onAmountLongClick(View view)
    {
        return true;  // consumes the long click
    }

    private void onSubmitClick(View view)
    {
        if (!busy)
        {
            // Set before the dialog is shown, so repeated taps cannot stack confirmations.
            busy = true;
            String confirmMessage = getString(
                    2131887831,
                    getString(2131888121),
                    AppUtils.formatPhone11(inputs[0]),
                    AppUtils.formatParsedAmountFr(inputs[1], 2, true)
            );
            AppUtils.buildConfirmDialogWithMessage(activity, 2131886680, confirmMessage)
                    .setNegativeButton(2131886579, (dialog, which) -> onCancelDialog(dialog, which))
                    .setPositiveButton(2131888023, (dialog, which) -> onSaveChoice(dialog, which))
                    .show();
        }
    }

    private void onSaveChoice(DialogInterface dialog, int which)
    {
        // When the preference is missing it counts as true, so the number is remembered unless the
        // user turned that off.
        if (prefs.getBoolean(getString(2131887646), true))
        {
            prefs.edit().putString(getString(2131887643), inputs[0]).apply();
        } else
        {
            prefs.edit().remove(getString(2131887643)).apply();
        }
        // Runs after the preference write, so the saved number is updated even if the request
        // fails.
        sendRequest();
    }

    private void onClearClick(View v)
    {
        // Arrays are reset first, so the setText calls that follow rebuild both slots through
        // their watchers.
        java.util.Arrays.fill(inputs, "");
        java.util.Arrays.fill(validFlags, false);
        // Restores the remembered number instead of blanking the field, which keeps the saved
        // phone across resets.
        phoneInput.setText(prefs.getString(getString(2131887643), ""));
        amountInput.setText("");
        feeText.setVisibility(View.GONE);
        balanceText.setVisibility(View.GONE);
        updateSubmitState();
        // Cleared here so that the successful path, which resets the form through this handler,
        // also frees the submit flow.
        busy = false;
        // Hidden last, because the setText calls above made it visible through the watchers.
        clearButton.setVisibility(View.GONE);
        if (inputs[0].isEmpty()) phoneInput.requestFocus();
    }

    private void launchContactPicker()
    {
        // Picks from phone entries rather than whole contacts, so onContactPicked can read a
        // NUMBER column directly.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        launcher.launch(intent, result -> onContactPicked((ActivityResult)result));
    }

    private void updateSubmitState()
    {
        boolean bothValid = validFlags[0] && validFlags[1];
        // Both flags must be true; they are recomputed on every keystroke in either field.
        submitButton.setEnabled(bothValid);
    }

    private void sendRequest()
    {
        final View dialogView = getLayoutInflater().inflate(2131493207, null);

        final AlertDialog waitDialog =
                new AlertDialog.Builder(activity)
                        .setView(dialogView)
                        .setCancelable(false)
                        .show();

        // Gives the wait dialog a transparent background so that only the inflated layout shows;
        // the dialog cannot be cancelled by the user.
        if (waitDialog.getWindow() != null)
        {
            waitDialog
                    .getWindow()
                    .setBackgroundDrawable(new ColorDrawable(0));
        }

        String url = "https://recharge-service.example/wspds/recargar";
        // When the settings flag is false, the address is passed through
        // NetworkErrorMessage.toHttp before use.
        if (!settingsPrefs.getBoolean(getString(2131887751), true)) url = NetworkErrorMessage.toHttp(url);

        request = new StringRequest(Request.Method.POST, url,
                response -> handleResponse(waitDialog, response),
                error -> handleError(waitDialog, error)
        )
        {
            @Override
            protected Map getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put(getString(2131887781), AppUtils.getAppIdentifier());
                params.put(getString(2131887780), AppUtils.getKeyString());
                params.put(getString(2131887618), activity.getPackageName());
                params.put(getString(2131887745), prefs.getString(getString(2131887745), ""));
                params.put(getString(2131887461), prefs.getString(getString(2131887637), ""));
                params.put(getString(2131887485), prefs.getString(getString(2131887641), ""));
                params.put(getString(2131887459), prefs.getString(getString(2131887459), ""));
                params.put(getString(2131887728), operatorCode);
                params.put(getString(2131887607), inputs[0]);
                params.put(getString(2131887584), Double.toString(total));
                // Device manufacturer, brand and model are upper-cased in the default locale, and
                // the Android release string goes with them.
                params.put(getString(2131887521), Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
                params.put(getString(2131887570), Build.BRAND.toUpperCase(Locale.getDefault()));
                params.put(getString(2131887581), Build.MODEL.toUpperCase(Locale.getDefault()));
                params.put(getString(2131887382), Build.VERSION.RELEASE);

                return params;
            }
        };

        // A 60-second timeout with zero retries, so the POST is never resent automatically; a
        // repeat happens only through the retry button.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1f));

        // A new queue with a 1 MiB disk cache is built for each request.
        DiskBasedCache cache = new DiskBasedCache(activity.getCacheDir(), 1024*1024);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(cache, network);

        // Stops this queue's threads once its single request finishes; the queue is started before
        // the request is added.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.start();
        queue.add(request);
    }

    private void handleError(AlertDialog waitDialog, VolleyError error)
    {
        // The wait dialog is dismissed only if still showing, before the error dialog opens.
        if (waitDialog.isShowing()) waitDialog.dismiss();

        AppUtils.buildConfirmDialogWithMessage(activity, 2131886231, new NetworkErrorMessage(error).toString())
                .setNegativeButton(2131886579, (dialog, which) -> onRetryCancel(dialog, which))
                .setPositiveButton(2131887926, (dialog, which) -> onRetryClick(dialog, which))
                .show();
    }

    private void onRetryClick(DialogInterface dialog, int which)
    {
        // Retrying leaves busy set, because the flow is still in progress.
        sendRequest();
    }

    private void onRetryCancel(DialogInterface dialog, int which)
    {
        busy = false;
    }

    private void handleResponse(AlertDialog waitDialog, String jsonResponse)
    {
        Log.d("JSONSTR", jsonResponse);
        request = null;

        // Starts as 500, so any reply that cannot be read is handled as a failure.
        int responseCode = 500;
        String message = "";
        String balanceStr = "0";

        try
        {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            responseCode = jsonObject.getInt(getString(2131887721));
            message = jsonObject.getString(getString(2131887572));
            // The balance field is read only on a 200 code; other codes need only the code and the
            // message.
            if (responseCode == 200) balanceStr = jsonObject.getString(getString(2131887433));
        } catch (JSONException e)
        {
            e.printStackTrace();
            responseCode = 500;
            // Keeps a server message that was already read; otherwise it builds text from a Volley
            // ParseError wrapping the JSON exception.
            if (message.isEmpty()) message = new NetworkErrorMessage(new com.android.volley.ParseError(e)).toString();
        }

        if (waitDialog.isShowing()) waitDialog.dismiss();

        if (responseCode == 200)
        {
            prefs.edit().putString(getString(2131887631), balanceStr).apply();
            // Re-read from preferences, so the field and the stored value come from the same
            // string.
            balance = AppUtils.parseAmount(prefs.getString(getString(2131887631), getString(2131886080)));

            AppUtils.buildConfirmDialogWithMessage(activity, 2131887935, message)
                    .setPositiveButton(2131886192, (dialog, which) -> onSuccessOk(dialog, which))
                    .show();

            // Runs as soon as the success dialog appears, without waiting for OK, so the host's
            // balance title refreshes at once.
            finishRequest();
        } else
        {
            AppUtils.buildConfirmDialogWithMessage(activity, 2131886231, message)
                    .setPositiveButton(2131886192, (dialog, which) -> onErrorDismiss(dialog, which))
                    .show();
        }
    }

    private void onSuccessOk(DialogInterface dialog, int which)
    {
        // Reuses the clear handler, which resets the fields and clears busy.
        clearButton.performClick();
    }

    private void onErrorDismiss(DialogInterface dialog, int which)
    {
        busy = false;
    }

    private void updateFee()
    {
        // Multiplies the amount by one plus the rate and passes the product to
        // AppUtils.roundUpDecimals with 2 places; for example, 100 at a 0.03 rate gives 103.
        total = AppUtils.roundUpDecimals(amount * (1 + limits.getRate()), 2);

        // Hidden on every call and shown again only in the branch where the balance is short.
        balanceText.setVisibility(View.GONE);
        final boolean amountRequiresFee = (amount >= limits.getLowerBound()),
                       exceedsBalance   = (total > balance);

        // Four outcomes: the total fits and is shown; the total exceeds the balance and the
        // shortfall is shown; the amount is positive but under the lower bound and the minimum is
        // shown; or the amount is zero and the text is hidden.
        if (amountRequiresFee)
        {
            if (!exceedsBalance)
            {
                feeText.setText(
                        HtmlCompat.fromHtml(
                                getString(2131887982, AppUtils.formatDecimalFr(total, 2, true)),
                                0
                        )
                );
            } else
            {
                final double difference = (total - balance);
                // The smallest top-up suggested is a stored integer, 10 by default; a larger
                // shortfall is rounded up to a whole unit. For example, total 105 and balance 100
                // suggest 10, while a shortfall of 12.3 suggests 13.
                String minCanToAdd =
                        (difference < prefs.getInt(getString(2131887684), 10)) ?
                                AppUtils.formatDecimalFr(prefs.getInt(getString(2131887684), 10), 2, true) :
                                AppUtils.formatDecimalFr(Math.ceil(difference), 2, true);

                feeText.setText(HtmlCompat.fromHtml(getString(2131887176, minCanToAdd), HtmlCompat.FROM_HTML_MODE_LEGACY));
                balanceText.setVisibility(View.VISIBLE);
            }
            feeText.setVisibility(View.VISIBLE);
        } else if (amount > 0)
        {
            feeText.setText(HtmlCompat.fromHtml(
                    getString(2131887174, AppUtils.formatDecimalFr(limits.getLowerBound(), 2, true)),
                    0
                    )
            );
            feeText.setVisibility(View.VISIBLE);
        } else feeText.setVisibility(View.GONE);
    }

    private void onCancelDialog(DialogInterface dialog, int which)
    {
        busy = false;
    }

    private void finishRequest()
    {
        // Asks the host to refresh its balance title, if still attached, then frees the submit
        // flow.
        if (host != null) host.refreshBalanceTitle();
        busy = false;
    }

    private void onContactsRationaleOk(DialogInterface dialog, int which)
    {
        // Starts the system permission request; the answer arrives in onPermissionResult.
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
    }

    private void onPermissionResult(Boolean granted)
    {
        if (granted)
        {
            // Re-clicks the contact button, so onContactsClick runs again and now opens the
            // picker.
            contactButton.performClick();
        } else
        {
            Toast.makeText(activity, 2131887913, Toast.LENGTH_SHORT).show();
        }
    }

    private void onClearConfirmed(DialogInterface dialog, int which)
    {
        // Forgets the remembered number, so a later clear does not restore it.
        prefs.edit().remove(getString(2131887643)).apply();
        phoneInput.setText("");
        phoneInput.requestFocus();
        updateSubmitState();
    }

    private void confirmClear()
    {
        // The positive button removes the saved number and empties the phone field; the negative
        // button only closes the dialog.
        AppUtils.buildConfirmDialog(activity, 2131886680, 2131886655)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131888024, (dialog, which) -> onClearConfirmed(dialog, which))
                .show();
    }
}
