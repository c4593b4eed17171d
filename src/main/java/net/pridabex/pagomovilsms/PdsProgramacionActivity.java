/*
 * Builds one scheduled payment, either one-time by a count of days or regular on chosen weekdays,
 * and creates, updates or deletes it through form-encoded Volley POSTs to a remote service.
 * onCreate reads the stored identity values and loads the allowed sources and their amount rules
 * from the private data.pds file. It then wires each field to a picker, switch listener or text
 * watcher, and when the intent carries a saved program as JSON it fills the form from that in edit
 * mode. Pickers and watchers write into the shared formValues array and set their slot in
 * formValid, then call updateSubmitEnabled, which enables submit only when all six slots are true.
 * The source has to be chosen before the amount, because loadTariff, isFixedAmount and fieldRules
 * are all looked up from the source code in formValues[5].
 */
package net.pridabex.pagomovilsms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.android.volley.Request;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;

public class PdsProgramacionActivity extends AppCompatActivity {
    /**
     * Registered while the activity is being constructed, ahead of onCreate; openFrequentPicker
     * uses it to start the frequent-message screen and get its result back in onFrequentResult.
     */
    private final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
    private final Context context = this;
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;
    /**
     * Read once in onCreate, then sent as a parameter by the create and update requests.
     */
    private String userCode;
    /**
     * Holds the request most recently built by a send method; only handleDeleteResponse sets it
     * back to null.
     */
    private StringRequest pendingRequest;
    // Values sent to the service: type, repeat days, weekdays, time, flag, operator, message, amount, enabled
    private final String[] formValues = new String[9];
    // Validity of each required part of the form; the submit button needs all of them
    private final boolean[] formValid = new boolean[6];
    /**
     * Two entries, filled in onCreate: index 0 is one-time with the "no" string as its code, and
     * index 1 is regular with the "yes" string. formValues[0] keeps the chosen code, and applyType
     * indexes this list by dialog position.
     */
    private final List typeOptions = new ArrayList<>();
    /**
     * Kept parallel to savedPrograms: loadSavedPrograms adds one option per accepted entry, using
     * the entry's description as the name and its operator as the code.
     */
    private final List savedSources = new ArrayList<>();
    /**
     * Assigned only when the data file exists and its line parses as a JSON array; isFixedAmount
     * and loadTariff match its labels against the chosen source code.
     */
    private List<PaymentPlan> savedPrograms;
    /**
     * Rules for the chosen source, loaded in selectSource: getPosition caps the description
     * length, getSubtitle is the description hint, and title plus subtitle appear in the save
     * confirmation.
     */
    private SmsRecord3 fieldRules;
    /**
     * Amount rules for the chosen source: the lower bound decides whether a typed amount is valid,
     * an upper bound above zero switches amount entry to the picker, and the rate feeds both total
     * calculations.
     */
    private AmountRange tariff;
    /**
     * Built by tariff.buildSteps; every option code is a numeric string that selectAmount and
     * formatSelectedTotal parse as a double.
     */
    private List amountOptions;
    /**
     * Position in amountOptions of the chosen amount; the picker preselects it once an amount
     * exists, and formatSelectedTotal reads the option at this position.
     */
    private int selectedIndex;
    private TextInputEditText typeField;
    private TextInputLayout dayCountLayout;
    private TextInputEditText dayCountField;
    private LinearLayout chipLayout;
    private final CheckedTextView[] dayCheckBoxes = new CheckedTextView[7];
    private TextInputLayout dateLayout;
    private TextInputEditText dateField;
    private SwitchMaterial flagSwitch;
    private TextInputLayout sourceLayout;
    private TextInputEditText sourceField;
    private TextInputLayout descriptionLayout;
    private TextInputEditText descriptionField;
    private TextInputLayout percentLayout;
    private TextInputEditText percentField;
    private TextInputLayout valueLayout;
    private TextInputEditText valueField;
    private SwitchMaterial activeSwitch;
    private Button submitButton;
    /**
     * Program being edited, parsed in loadProgramming; its id is sent by update and delete, and
     * clearOrReload reparses its code.
     */
    private RechargeOffer programacion;
    /**
     * Taken from the intent extras; openFrequentPicker passes its negation to the frequent-message
     * screen.
     */
    private boolean fromFrequent = false;
    private ShapeableImageView clearIcon;
    private ShapeableImageView helpIcon;
    /**
     * Turned on by loadProgramming and never turned off; when true the clear icon reloads the
     * program and submit goes to the update request instead of create.
     */
    private boolean loaded = false;
    /**
     * Reads preferences and extras, fills typeOptions, binds every view, wires listeners, and only
     * then loads sources and, when present, the program JSON, because loadProgramming relies on
     * savedSources, savedPrograms and the listeners all being in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pds_programacion);
        // Two private preference files: prefs supplies the user code, device number and IMEI sent
        // to the service, and configPrefs supplies the secure-connection setting used to pick the
        // URL.
        prefs = context.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        configPrefs = context.getSharedPreferences(getString(2131888067), Context.MODE_PRIVATE);
        // Falls back to the empty_code resource when no user code is stored.
        userCode = prefs.getString(getString(R.string.key_usercode), getString(R.string.empty_code));
        FirebaseCrashlytics.getInstance().setUserId(userCode);
        Bundle bundle = getIntent().getExtras();
        fromFrequent = bundle.getBoolean(getString(R.string.key_ask_programming), false);
        // Every slot starts as an empty string, so the isEmpty tests in the pickers read as
        // nothing chosen yet.
        Arrays.fill(formValues, "");
        Arrays.fill(formValid, false);
        // Order matters: the type dialog returns a position, and applyType reads this list at that
        // position.
        typeOptions.add(new OptionItem(getString(R.string.onetime), getString(R.string.no)));
        typeOptions.add(new OptionItem(getString(R.string.regular), getString(R.string.yes)));
        typeField = findViewById(R.id.pds_detail_type);
        dayCountLayout = findViewById(R.id.pds_detail_days_card);
        dayCountField = findViewById(R.id.pds_detail_days);
        chipLayout = findViewById(R.id.pds_detail_days_chip_layout);
        // Box index i becomes the digit i in the weekday string built by syncWeekdaysSelection.
        dayCheckBoxes[0] = findViewById(R.id.pds_detail_day_0);
        dayCheckBoxes[1] = findViewById(R.id.pds_detail_day_1);
        dayCheckBoxes[2] = findViewById(R.id.pds_detail_day_2);
        dayCheckBoxes[3] = findViewById(R.id.pds_detail_day_3);
        dayCheckBoxes[4] = findViewById(R.id.pds_detail_day_4);
        dayCheckBoxes[5] = findViewById(R.id.pds_detail_day_5);
        dayCheckBoxes[6] = findViewById(R.id.pds_detail_day_6);
        dateLayout = findViewById(R.id.pds_detail_date_card);
        dateField = findViewById(R.id.pds_detail_date);
        flagSwitch = findViewById(R.id.pds_detail_flag);
        sourceLayout = findViewById(R.id.pds_detail_source_card);
        sourceField = findViewById(R.id.pds_detail_source);
        descriptionLayout = findViewById(R.id.pds_detail_description_card);
        descriptionField = findViewById(R.id.pds_detail_description);
        percentLayout = findViewById(R.id.pds_detail_amount_card);
        percentField = findViewById(R.id.pds_detail_amount);
        valueLayout = findViewById(R.id.pds_detail_value_card);
        valueField = findViewById(R.id.pds_detail_value);
        activeSwitch = findViewById(R.id.pds_detail_enabled);
        submitButton = findViewById(R.id.pds_detail_submit);

        clearIcon = findViewById(R.id.pds_detail_clear);
        helpIcon = findViewById(R.id.pds_detail_delete);

        // The picker-driven fields return true from their long-click listeners, which consumes the
        // long press so the text field's own long-click handling does not run; these fields are
        // filled only through dialogs.
        typeField.setOnClickListener(this::showTypePicker);
        typeField.setOnLongClickListener(v -> true);
        dayCountField.setOnClickListener(this::showDayCountPicker);
        dayCountField.setOnLongClickListener(view -> true);
        // CheckedTextView does not toggle itself on click, so each of the seven handlers flips its
        // own box.
        dayCheckBoxes[0].setOnClickListener(this::toggleWeekday0);
        dayCheckBoxes[1].setOnClickListener(this::toggleWeekday1);
        dayCheckBoxes[2].setOnClickListener(this::toggleWeekday2);
        dayCheckBoxes[3].setOnClickListener(this::toggleWeekday3);
        dayCheckBoxes[4].setOnClickListener(this::toggleWeekday4);
        dayCheckBoxes[5].setOnClickListener(this::toggleWeekday5);
        dayCheckBoxes[6].setOnClickListener(this::toggleWeekday6);
        dateField.setOnClickListener(this::showTimePicker);
        dateField.setOnLongClickListener(view -> true);
        flagSwitch.setOnCheckedChangeListener(this::onFlagSwitchChanged);
        sourceField.setOnClickListener(this::showSourcePicker);
        sourceField.setOnLongClickListener(u -> true);
        // Keeps formValues[6] and formValid[4] in step with the description text; setText calls
        // elsewhere also run this watcher.
        descriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validity comes from AppUtils.validateField, called with the chosen source code
                // as its first argument, the same helper the amount watcher calls with a format
                // resource.
                formValues[6] = s.toString().trim();
                formValid[4] = AppUtils.validateField(formValues[5], formValues[6]);
                clearIcon.setVisibility(View.VISIBLE);
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        descriptionLayout.setEndIconOnClickListener(this::openFrequentPicker);
        percentField.setOnClickListener(this::showAmountPicker);
        percentField.setOnLongClickListener(u -> true);
        // Parses the free-typed amount, stores it in formValues[7], checks it against the tariff's
        // lower bound, and rewrites the hint and helper text.
        valueField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Commas become dots so an entry such as "12,5" parses as 12.5.
                String text = s.toString().trim().replace(",",".");
                // A lone "." is rewritten to "0." with the caret after it; that setText runs this
                // watcher again with "0.", which does not match the test, and the outer call then
                // goes on with "0." as well.
                if (!text.isEmpty() && text.startsWith(".") && text.length() == 1) {
                    valueField.setText("0.");
                    valueField.setSelection(2);
                    text = "0.";
                }
                // Text that fails the amount format counts as 0.0, so "abc" gives 0.0, an invalid
                // amount and, further down, an empty helper.
                double value = AppUtils.validateField(getString(R.string.key_amount_format), text) ?
                        Double.parseDouble(text) :
                        0.0;
                formValues[7] = Double.toString(value);
                // Valid only at or above the lower bound: with a bound of 10, an entry of 9.99 is
                // invalid and 10 is valid.
                formValid[5] = value >= tariff.getLowerBound();
                clearIcon.setVisibility(View.VISIBLE);
                if (value > 0.0) {
                    valueLayout.setHint(getString(R.string.enter_payment_amount_prompt, AppUtils.formatParsedAmountFr(formValues[7], 2, true)));
                } else {
                    valueLayout.setHint(R.string.amount_prompt);
                }
                if (formValid[5]) {
                    String payable = formatEnteredTotal();
                    valueLayout.setHelperText(getString(R.string.total_to_pay_from_merchant_prompt, payable));
                } else {
                    valueLayout.setHelperText(getString(R.string.min_max_amount_prompt, AppUtils.formatDecimalFr(tariff.getLowerBound(), 2, true)));
                }
                // Runs after the helper is chosen so that a zero or empty amount always ends with
                // no helper text, whatever its validity.
                if (value <= 0.0) {
                    valueLayout.setHelperText("");
                }
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        valueField.setOnLongClickListener(u -> true);
        activeSwitch.setOnCheckedChangeListener(this::onActiveSwitchChanged);
        submitButton.setOnClickListener(this::showSaveConfirm);
        clearIcon.setOnClickListener(this::clearOrReload);
        helpIcon.setOnClickListener(this::showDeleteConfirm);
        loadSavedPrograms();

        if (!bundle.getString(getString(R.string.key_entrust_json),"").isEmpty()) {
            loadProgramming(bundle.getString(getString(R.string.key_entrust_json),""));
        }
    }

    /**
     * Handles the plain list shown on the first pick; onTypeReselected does the same for the
     * single-choice list shown after a type exists.
     */
    private void onTypeChosen(DialogInterface d, int which) {
        applyType(which);
        d.dismiss();
    }

    private void onTypeReselected(DialogInterface d, int which) {
        applyType(which);
        d.dismiss();
    }

    /**
     * Runs from the create confirmation and sends the current form as a new program.
     */
    private void createAfterConfirm(DialogInterface d, int which) {
        sendCreateRequest();
    }

    /**
     * Handlers for the plain and the single-choice source lists; both go through selectSource and
     * then close the dialog.
     */
    private void onSourceSelected(DialogInterface d, int which) {
        selectSource(which);
        d.dismiss();
    }

    private void onSourceReselected(DialogInterface d, int which) {
        selectSource(which);
        d.dismiss();
    }

    /**
     * Handlers for the plain and the single-choice amount lists; both go through selectAmount and
     * then close the dialog.
     */
    private void onAmountChosen(DialogInterface d, int which) {
        selectAmount(which);
        d.dismiss();
    }

    private void onAmountReselected(DialogInterface d, int which) {
        selectAmount(which);
        d.dismiss();
    }

    /**
     * Stores the "yes" or "no" string; the switch has no formValid slot, so it never affects the
     * submit button.
     */
    private void onFlagSwitchChanged(CompoundButton v, boolean isChecked) {
        formValues[4] = getString(isChecked ? R.string.yes : R.string.no);
    }

    private void onActiveSwitchChanged(CompoundButton v, boolean isChecked) {
        formValues[8] = getString(isChecked ? R.string.yes : R.string.no);
    }

    /**
     * Only an OK result with data changes anything; setting the description text runs its watcher,
     * which updates formValues[6] and its validity.
     */
    private void onFrequentResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            descriptionField.setText(result.getData().getStringExtra(getString(R.string.key_entrust_message)));
        }
    }

    private void onDayCountPicked(AlertDialog alertDialog, AdapterView<?> adapterView, View view, int position, long id) {
        // Position n means n + 1 days, giving a range of 1 to 30.
        formValues[1] = AppUtils.formatDecimalEnUs(position + 1, 0);
        // Slot 1 covers both the day count and the weekday chips, whichever the chosen type shows.
        formValid[1] = true;
        dayCountField.setText(getString(R.string.days_repetition_prompt, position + 1));
        updateSubmitEnabled();
        alertDialog.dismiss();
    }

    private void onTimePicked(AlertDialog alertDialog, AdapterView<?> adapterView, View view, int position, long id) {
        // Grid position n is hour n + 7, so position 0 is 07:00 and position 5 is 12:00.
        formValues[3] = AppUtils.formatTime(position + 7, 0, 0);
        // Slot 2 is the time of day.
        formValid[2] = true;
        dateField.setText(getString(R.string.exact_time_prompt, AppUtils.formatTime12h(position + 7, 0)));
        updateSubmitEnabled();
        alertDialog.dismiss();
    }

    /**
     * In edit mode the clear icon reparses programacion's code through loadProgramming and so
     * restores the saved values; otherwise it resets the form to the state where only the type
     * field is shown.
     */
    private void clearOrReload(View view) {
        if (loaded) {
            loadProgramming(programacion.getCode());
        } else {
        Arrays.fill(formValues, "");
        Arrays.fill(formValid, false);
            dayCountLayout.setVisibility(View.GONE);
            chipLayout.setVisibility(View.GONE);
            dateLayout.setVisibility(View.GONE);
            flagSwitch.setVisibility(View.GONE);
            sourceLayout.setVisibility(View.GONE);
            descriptionLayout.setVisibility(View.GONE);
            percentLayout.setHint(R.string.amount_prompt);
            percentLayout.setHelperText("");
            percentLayout.setVisibility(View.GONE);
            valueLayout.setHint(R.string.amount_prompt);
            valueLayout.setHelperText("");
            valueLayout.setVisibility(View.GONE);
            activeSwitch.setVisibility(View.GONE);
        // Of the field resets below, only descriptionField.setText runs a watcher, and the switch
        // setChecked calls run their listeners only when the state actually changes.
        typeField.setText("");
        dayCountField.setText("");
            for (CheckedTextView dayCheckBox : dayCheckBoxes) {
                dayCheckBox.setChecked(false);
            }
        dateField.setText("");
        flagSwitch.setChecked(false);
        sourceField.setText("");
        // This runs the description watcher, which makes the clear icon visible again, so the icon
        // is hidden only at the very end.
        descriptionField.setText("");
        // If the switch was off, this fires onActiveSwitchChanged and formValues[8] becomes "yes";
        // if it was already on, the slot stays empty until selectSource reads the switch.
        activeSwitch.setChecked(true);
        updateSubmitEnabled();
        submitButton.setVisibility(View.GONE);
            clearIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a confirmation listing the source's title and subtitle, the description and either the
     * amount or the variable-tariff name; confirming sends an update in edit mode and a create
     * otherwise.
     */
    private void showSaveConfirm(View view) {
        if (loaded) {
            String message = getString(R.string.save_paydirect_changes_text,
                    fieldRules.getTitle(), fieldRules.getSubtitle(), formValues[6],
                    isFixedAmount() ? getString(R.string.variable_tarif_name)
                            : String.format("%s", AppUtils.formatParsedAmountFr(formValues[7], 2, true)));
            AppUtils.buildConfirmDialogWithMessage(context, R.string.save_paydirect_changes_title, message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, this::resendUpdate)
                    .show();
        } else {
            String message = getString(R.string.load_paydirect_changes_text,
                    fieldRules.getTitle(), fieldRules.getSubtitle(), formValues[6],
                    isFixedAmount() ? getString(R.string.variable_tarif_name)
                            : String.format("%s", AppUtils.formatParsedAmountFr(formValues[7], 2, true)));
            AppUtils.buildConfirmDialogWithMessage(context, R.string.save_paydirect_changes_title, message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, this::createAfterConfirm)
                    .show();
        }
    }

    /**
     * The confirm handler sends programacion's id, so this needs a program loaded by
     * loadProgramming.
     */
    private void showDeleteConfirm(View view) {
        AppUtils.buildConfirmDialog(context, R.string.save_paydirect_changes_title, R.string.delete_paydirect_text)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, this::deleteAfterConfirm)
                .show();
    }

    private void resendUpdate(DialogInterface d, int which) {
        sendUpdateRequest(Long.toString(programacion.getId()));
    }

    private void deleteAfterConfirm(DialogInterface d, int which) {
        sendDeleteRequest(Long.toString(programacion.getId()));
    }

    /**
     * The first time it shows a plain list; once a type exists it shows a single-choice list with
     * the current type preselected by code.
     */
    private void showTypePicker(View view) {
        MaterialAlertDialogBuilder dialogo = AppUtils.buildDialogFromRes(context, R.string.select_mode_prompt);
        if (formValues[0].isEmpty()) {
            dialogo.setItems(OptionItem.namesOf(typeOptions), this::onTypeChosen);
        } else {
            dialogo.setSingleChoiceItems(OptionItem.namesOf(typeOptions), OptionItem.indexOfCode(typeOptions, formValues[0]), this::onTypeReselected);
        }
        dialogo.show();
    }

    /**
     * Offers 30 choices, 1 to 30, and onDayCountPicked maps grid position back to position + 1.
     */
    private void showDayCountPicker(View v) {
        int[] dayCounts = new int[30];
        for (int i = 0; i < dayCounts.length; i++) {
            dayCounts[i] = i + 1;
        }
        NumberAdapter adapter = new NumberAdapter(context, dayCounts);

        View dialogLayout = getLayoutInflater().inflate(R.layout.fragment_grid_days, (ViewGroup) findViewById(R.id.grid_days));
        final GridView gridView = dialogLayout.findViewById(R.id.grid_content);
        gridView.setAdapter(adapter);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(dialogLayout)
                .setCancelable(false)
                .setTitle(R.string.mode_and_days_prompt)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // The listener is attached after show() because onDayCountPicked needs the dialog instance
        // in order to dismiss it.
        gridView.setOnItemClickListener((adapterView, view, position, id) -> onDayCountPicked(alertDialog, adapterView, view, position, id));
    }

    /**
     * The list comes from savedSources; once a source is chosen, its position is found again by
     * code.
     */
    private void showSourcePicker(View view) {
        MaterialAlertDialogBuilder dialogo = AppUtils.buildDialogFromRes(context, R.string.select_operator_prompt);
        if (formValues[5].isEmpty()) {
            dialogo.setItems(OptionItem.namesOf(savedSources), this::onSourceSelected);
        } else {
            dialogo.setSingleChoiceItems(OptionItem.namesOf(savedSources), OptionItem.indexOfCode(savedSources, formValues[5]), this::onSourceReselected);
        }
        dialogo.show();
    }

    /**
     * Hour labels come from the hour_options array, and onTimePicked reads only the grid position.
     */
    private void showTimePicker(View v) {
        String[] hours = getResources().getStringArray(R.array.hour_options);
        StringListAdapter adapter = new StringListAdapter(context, hours);

        View dialogLayout = getLayoutInflater().inflate(R.layout.fragment_grid_hours, (ViewGroup) findViewById(R.id.grid_hours));
        final GridView gridView = dialogLayout.findViewById(R.id.grid_content);
        gridView.setAdapter(adapter);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(dialogLayout)
                .setCancelable(false)
                .setTitle(R.string.exact_time_title)
                .setNegativeButton(R.string.cancel, null)
                .show();
        gridView.setOnItemClickListener((adapterView, view, position, id) -> onTimePicked(alertDialog, adapterView, view, position, id));

    }

    /**
     * Does nothing when the source has a fixed amount; otherwise it hides the keyboard and shows
     * amountOptions, preselecting selectedIndex once formValues[7] is set.
     */
    private void showAmountPicker(View view) {
        if (!isFixedAmount()) {
            AppUtils.hideKeyboard(this);
            MaterialAlertDialogBuilder dialogo = AppUtils.buildDialogFromRes(context, R.string.select_amount_prompt);
            if (formValues[7].isEmpty()) {
                dialogo.setItems(OptionItem.namesOf(amountOptions), this::onAmountChosen);
            } else {
                dialogo.setSingleChoiceItems(OptionItem.namesOf(amountOptions), selectedIndex, this::onAmountReselected);
            }
            dialogo.show();
        }
    }

    /**
     * Sends the chosen source code and the negated fromFrequent flag, so a source should be chosen
     * before this picker opens.
     */
    private void openFrequentPicker(View view) {
        Intent intent = new Intent(context, PdsFrecuentesActivity.class);
        intent.putExtra(getString(R.string.key_operator), formValues[5]);
        intent.putExtra(getString(R.string.key_return_message), !fromFrequent);
        resultLauncher.launch(intent, result -> onFrequentResult(result));
    }

    /**
     * Parses the program JSON and rebuilds the whole form from it in edit mode. The order of the
     * steps matters: selectType and selectSourceCode each reset later fields, so the values that
     * depend on them are restored only after each call.
     */
    private void loadProgramming(String code) {
        ((TextView) findViewById(R.id.pds_detail_title)).setText(R.string.loading);
        helpIcon.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setText(R.string.load_detail);
        loaded = true;
        try {
            JSONObject jsonObject = new JSONObject(code);
            programacion = new RechargeOffer(jsonObject.getLong(getString(R.string.key_entrust_id)),
                    jsonObject.getInt(getString(R.string.key_entrust_type)),
                    jsonObject.getInt(getString(R.string.key_entrust_dias)),
                    jsonObject.getString(getString(R.string.key_entrust_diafijo)),
                    jsonObject.getString(getString(R.string.key_entrust_momento)),
                    jsonObject.getInt(getString(R.string.key_entrust_isdestacado)),
                    jsonObject.getString(getString(R.string.key_operator)),
                    jsonObject.getString(getString(R.string.key_entrust_message)),
                    jsonObject.getString(getString(R.string.key_amount)),
                    jsonObject.getString(getString(R.string.key_entrust_tarifa)),
                    jsonObject.getInt(getString(R.string.key_entrust_enabled)),
                    code);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        Arrays.fill(formValues, "");
        Arrays.fill(formValid, false);
        dayCountLayout.setVisibility(programacion.isActive() ? View.VISIBLE : View.GONE);
        chipLayout.setVisibility(programacion.isActive() ? View.GONE : View.VISIBLE);
        dateLayout.setVisibility(View.VISIBLE);
        flagSwitch.setVisibility(View.VISIBLE);
        sourceLayout.setVisibility(View.VISIBLE);
        descriptionLayout.setVisibility(View.VISIBLE);
        activeSwitch.setVisibility(View.VISIBLE);
        // applyType clears the day count, weekdays, time and flag, so those are restored only
        // after this call.
        selectType(getString(programacion.isActive() ? R.string.no : R.string.yes));
        formValues[1] = programacion.isActive() ? Integer.toString(programacion.getDayLimit()) : "";
        dayCountField.setText(getString(R.string.days_repetition_value, formValues[1]));
        formValues[2] = !programacion.isActive() ? programacion.getWeekDays() : "";
        // The loop reads one flag per box, so getWeekDayFlags must return at least seven entries,
        // in the same order as the checkboxes.
        boolean[] weekDays = programacion.getWeekDayFlags();
        for (int i = 0; i < dayCheckBoxes.length; i++) {
            dayCheckBoxes[i].setChecked(weekDays[i]);
        }
        // Marked valid without checking the restored day count or weekdays again.
        formValid[1] = true;
        formValues[3] = programacion.getTitle();
        formValid[2] = true;
        dateField.setText(getString(R.string.exact_time_prompt, AppUtils.formatTimeStringTo12h(formValues[3])));
        formValues[4] = getString(programacion.isFeatured() ? R.string.yes : R.string.no);
        // When the state changes, this fires onFlagSwitchChanged, which writes the same value that
        // was just stored.
        flagSwitch.setChecked(programacion.isFeatured());
        // Goes through selectSource, which loads fieldRules and the tariff and clears the
        // description and amount, so both are restored after this call.
        selectSourceCode(programacion.getSummary());
        formValues[6] = programacion.getDetail();
        formValid[4] = true;
        descriptionField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fieldRules.getPosition())});
        descriptionLayout.setHint(fieldRules.getSubtitle());
        // setText runs the description watcher, which recomputes formValid[4] from the restored
        // text.
        descriptionField.setText(formValues[6]);
        if (!isFixedAmount()) {
            loadTariff();
        }
        // A fixed-amount source stores "0"; any other source stores the saved price with two
        // decimals.
        formValues[7] = isFixedAmount() ? "0" : AppUtils.formatTwoDecimals(programacion.getPrice());
        formValid[5] = true;
        if (isFixedAmount()) {
            percentLayout.setHint(R.string.amount_prompt);
            percentField.setText(getString(R.string.variable_tarif_name));
            percentField.setEnabled(false);
            percentLayout.setVisibility(View.VISIBLE);
            valueLayout.setVisibility(View.GONE);
        } else {
            // An upper bound above zero means amounts come from the picker, so the saved price is
            // shown there; otherwise it goes into the free-text field.
            if (tariff.getUpperBound() > 0.0) {
                percentField.setText(AppUtils.formatParsedAmountFr(formValues[7], 2, true));
                percentLayout.setHint(getString(R.string.enter_payment_amount_prompt, AppUtils.formatParsedAmountFr(formValues[7], 2, true)));
            } else {
                // This runs the amount watcher, which stores the value again in Double.toString
                // form, for example 25.0, and recomputes formValid[5] against the lower bound.
                valueField.setText(formValues[7]);
                valueLayout.setHint(getString(R.string.enter_payment_amount_prompt, AppUtils.formatParsedAmountFr(formValues[7], 2, true)));
            }
            percentField.setEnabled(true);
            percentLayout.setVisibility(tariff.getUpperBound() > 0.0 ? View.VISIBLE : View.GONE);
            valueLayout.setVisibility(tariff.getUpperBound() > 0.0 ? View.GONE : View.VISIBLE);
        }
        if (isFixedAmount()) {
            valueLayout.setHelperText(getString(R.string.total_to_pay_from_merchant_prompt_with_commission_less));
        } else {
            // Option codes are compared in the form buildSteps gives them, so a price of 5 is looked up as
            // "5".
            selectedIndex = OptionItem.indexOfCode(amountOptions, AppUtils.formatDecimalFr(programacion.getPrice(), 0, false));
            if (tariff.getUpperBound() > 0.0) {
                percentLayout.setHelperText(getString(R.string.total_to_pay_from_merchant_prompt, formatSelectedTotal()));
            } else {
                percentLayout.setHelperText(getString(R.string.total_to_pay_from_merchant_prompt, formatEnteredTotal()));
            }
        }
        // isFree drives the enabled switch; when setChecked changes the state, its listener writes
        // the same value again.
        formValues[8] = getString(programacion.isFree() ? R.string.yes : R.string.no);
        activeSwitch.setChecked(programacion.isFree());
        updateSubmitEnabled();
    }

    /**
     * Shows a non-cancelable progress dialog with a transparent window, then posts the full form
     * to the create endpoint; the response or error handler closes the dialog.
     */
    private void sendCreateRequest() {
        View dialogView = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        AlertDialog progressDialog = new AlertDialog.Builder(context)
                .setView(dialogView).setCancelable(false).show();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Secure connections default to on; when the setting is off, the address is passed through
        // NetworkErrorMessage.toHttp.
        String url = configPrefs.getBoolean(getString(R.string.key_secure_connections), true)
                ? "https://service.example/wspds/programacion"
                : NetworkErrorMessage.toHttp("https://service.example/wspds/programacion");
        pendingRequest = new StringRequest(Request.Method.POST, url,
                response -> handleCreateResponse(progressDialog, response),
                error -> showCreateError(progressDialog, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();
                parametros.put(getString(R.string.key_app_code), AppUtils.getAppIdentifier());
                parametros.put(getString(R.string.key_access_token), AppUtils.getKeyString());
                parametros.put(getString(R.string.key_package), context.getPackageName());
                parametros.put(getString(R.string.key_usercode), userCode);
                parametros.put(getString(R.string.key_device), prefs.getString(getString(R.string.key_number), ""));
                parametros.put(getString(R.string.key_imei), prefs.getString(getString(R.string.pref_imei), ""));
                // The type goes out inverted: form code "no" (one-time) sends "yes". One-time
                // programs send the day count and an empty weekday string; regular ones send "no"
                // as the days and the weekday digits, for example "03" for boxes 0 and 3.
                parametros.put(getString(R.string.key_entrust_type),
                        getString(formValues[0].equals(getString(R.string.no)) ? R.string.yes : R.string.no));
                parametros.put(getString(R.string.key_entrust_dias),
                        formValues[0].equals(getString(R.string.no)) ? formValues[1] : getString(R.string.no));
                parametros.put(getString(R.string.key_entrust_diafijo),
                        formValues[0].equals(getString(R.string.no)) ? "" : formValues[2]);
                parametros.put(getString(R.string.key_entrust_momento), formValues[3]);
                parametros.put(getString(R.string.key_entrust_isdestacado), formValues[4]);
                parametros.put(getString(R.string.key_operator), formValues[5]);
                parametros.put(getString(R.string.key_entrust_message), formValues[6]);
                parametros.put(getString(R.string.key_amount), formValues[7]);
                parametros.put(getString(R.string.key_entrust_enabled), formValues[8]);
                return parametros;
            }
        };
        // 60-second timeout, one retry and a backoff multiplier of 1.0.
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // Each send builds its own queue with a 1 MiB disk cache in the app cache directory; the
        // finished listener stops the queue once its single request completes, so its threads do
        // not outlive the call.
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(cache, network);
        requestQueue.start();
        requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
        requestQueue.add(pendingRequest);
    }

    /**
     * errorCode starts at 500, so an unparsable response shows the error dialog with whatever
     * message was read, possibly empty.
     */
    private void handleCreateResponse(AlertDialog progressDialog, String response) {
        Log.d("JSONSTR", response);
        int errorCode = 500;
        String errorMessage = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            errorCode = jsonObject.getInt(getString(R.string.key_http_code));
            errorMessage = jsonObject.getString(getString(R.string.key_message));
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Only a 200 code gets the scheduled dialog, and its accept button finishes with
        // RESULT_OK.
        if (errorCode == 200) {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.paydirect_scheduled, errorMessage)
                    .setPositiveButton(R.string.accept, this::finishWithResult)
                    .show();
        } else {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.error, errorMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.accept, null)
                    .show();
        }
    }

    /**
     * Shows the network error text; retrying sends the form as it is then.
     */
    private void showCreateError(AlertDialog alertDialog, VolleyError error) {
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        AppUtils.buildConfirmDialogWithMessage(context, R.string.error, new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.retry, this::retryCreate)
                .show();
    }

    private void retryCreate(DialogInterface dialogInterface, int which) {
        sendCreateRequest();
    }

    /**
     * Deletes by id; unlike create and update it sends no user code or IMEI, and it adds the
     * bolchanges flag set to "no".
     */
    private void sendDeleteRequest(final String code) {
        View dialogView = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        AlertDialog progressDialog = new AlertDialog.Builder(context)
                .setView(dialogView).setCancelable(false).show();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String url = configPrefs.getBoolean(getString(R.string.key_secure_connections), true)
                ? "https://service.example/wspds/eliminarProgramacion"
                : NetworkErrorMessage.toHttp("https://service.example/wspds/eliminarProgramacion");
        pendingRequest = new StringRequest(Request.Method.POST, url,
                response -> handleDeleteResponse(progressDialog, code, response),
                error -> showDeleteError(progressDialog, code, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();
                parametros.put(getString(R.string.key_app_code), AppUtils.getAppIdentifier());
                parametros.put(getString(R.string.key_access_token), AppUtils.getKeyString());
                parametros.put(getString(R.string.key_package), context.getPackageName());
                parametros.put(getString(R.string.key_device), prefs.getString(getString(R.string.key_number), ""));
                parametros.put(getString(R.string.key_entrust_bolchanges),
                        getString(R.string.no));
                parametros.put(getString(R.string.key_entrust_id), code);
                return parametros;
            }
        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(cache, network);
        requestQueue.start();
        requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
        requestQueue.add(pendingRequest);
    }

    /**
     * Clears pendingRequest, reads the message only for non-200 codes, and on 200 finishes with
     * RESULT_OK without any dialog.
     */
    private void handleDeleteResponse(AlertDialog progressDialog, final String code, String response) {
        Log.d("JSONSTR", response);
        pendingRequest = null;
        int errorCode = 500;
        String errorMessage = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            errorCode = jsonObject.getInt(getString(R.string.key_http_code));
            if (errorCode != 200) {
                errorMessage = jsonObject.getString(getString(R.string.key_message));
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A parse failure leaves errorCode at 500, so it also reaches this retry dialog.
        if (errorCode != 200) {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.error, errorMessage)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.retry, (d, which) -> retryDelete(code, d, which))
                    .show();
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void retryDelete(String code, DialogInterface dialogInterface, int which) {
        sendDeleteRequest(code);
    }

    /**
     * Retry resends the delete with the same id that was captured when the request was built.
     */
    private void showDeleteError(AlertDialog alertDialog, final String code, VolleyError error) {
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        AppUtils.buildConfirmDialogWithMessage(context, R.string.error, new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.retry, (d, which) -> retryDeleteAfterError(code, d, which))
                .show();
    }

    private void retryDeleteAfterError(String code, DialogInterface dialogInterface, int which) {
        sendDeleteRequest(code);
    }

    /**
     * Sends the same fields as the create request plus the program id, with the same inversions of
     * type, days and weekdays.
     */
    private void sendUpdateRequest(final String code) {
        View dialogView = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        AlertDialog progressDialog = new AlertDialog.Builder(context)
                .setView(dialogView).setCancelable(false).show();
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        String url = configPrefs.getBoolean(getString(R.string.key_secure_connections), true)
                ? "https://service.example/wspds/actualizarProgramacion"
                : NetworkErrorMessage.toHttp("https://service.example/wspds/actualizarProgramacion");
        pendingRequest = new StringRequest(Request.Method.POST, url,
                response -> handleSaveResponse(progressDialog, response),
                error -> showUpdateError(progressDialog, code, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<>();
                parametros.put(getString(R.string.key_app_code), AppUtils.getAppIdentifier());
                parametros.put(getString(R.string.key_access_token), AppUtils.getKeyString());
                parametros.put(getString(R.string.key_package), context.getPackageName());
                parametros.put(getString(R.string.key_usercode), userCode);
                parametros.put(getString(R.string.key_device), prefs.getString(getString(R.string.key_number), ""));
                parametros.put(getString(R.string.key_imei), prefs.getString(getString(R.string.pref_imei), ""));
                parametros.put(getString(R.string.key_entrust_id), code);
                parametros.put(getString(R.string.key_entrust_type),
                        getString(formValues[0].equals(getString(R.string.no)) ? R.string.yes : R.string.no));
                parametros.put(getString(R.string.key_entrust_dias),
                        formValues[0].equals(getString(R.string.no)) ? formValues[1] : getString(R.string.no));
                parametros.put(getString(R.string.key_entrust_diafijo),
                        formValues[0].equals(getString(R.string.no)) ? "" : formValues[2]);
                parametros.put(getString(R.string.key_entrust_momento), formValues[3]);
                parametros.put(getString(R.string.key_entrust_isdestacado), formValues[4]);
                parametros.put(getString(R.string.key_operator), formValues[5]);
                parametros.put(getString(R.string.key_entrust_message), formValues[6]);
                parametros.put(getString(R.string.key_amount), formValues[7]);
                parametros.put(getString(R.string.key_entrust_enabled), formValues[8]);
                return parametros;
            }
        };
        pendingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(cache, network);
        requestQueue.start();
        requestQueue.addRequestFinishedListener(q -> requestQueue.stop());
        requestQueue.add(pendingRequest);
    }

    /**
     * Mirrors handleCreateResponse, except that success shows the updated title before finishing
     * with RESULT_OK.
     */
    private void handleSaveResponse(AlertDialog progressDialog, String response) {
        Log.d("JSONSTR", response);
        int errorCode = 500;
        String errorMessage = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            errorCode = jsonObject.getInt(getString(R.string.key_http_code));
            errorMessage = jsonObject.getString(getString(R.string.key_message));
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (errorCode == 200) {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.paydirect_updated, errorMessage)
                    .setPositiveButton(R.string.accept, this::finishWithResult)
                    .show();
        } else {
            AppUtils.buildConfirmDialogWithMessage(context, R.string.error, errorMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.accept, null)
                    .show();
        }
    }

    private void retryUpdate(String code, DialogInterface dialogInterface, int which) {
        sendUpdateRequest(code);
    }

    /**
     * Retry resends the update with the same id through retryUpdate.
     */
    private void showUpdateError(AlertDialog alertDialog, final String code, VolleyError error) {
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        AppUtils.buildConfirmDialogWithMessage(context, R.string.error, new NetworkErrorMessage(error).toString())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.retry, (d, which) -> retryUpdate(code, d, which))
                .show();
    }

    /**
     * Success path shared by create and update: returns RESULT_OK to the caller and closes the
     * screen.
     */
    private void finishWithResult(DialogInterface dialogInterface, int which) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Reads the data file only when AppUtils.containsDataFile finds it in fileList(). Entries
     * whose entrust field equals "yes" each add one PaymentPlan and one source option, so
     * savedSources and savedPrograms grow in step.
     */
    private void loadSavedPrograms() {
        if (AppUtils.containsDataFile(fileList())) {
            String linestr = null;
            try {
                InputStreamReader archivo = new InputStreamReader(
                        openFileInput("data.pds"));
                BufferedReader br = new BufferedReader(archivo);
                // Only the first line is read, so the whole JSON array must sit on a single line.
                linestr = br.readLine();
                br.close();
                archivo.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            try {
                JSONArray jsonArray = new JSONArray(linestr);
                savedPrograms = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.getString(getString(R.string.key_entrust)).equals(getString(R.string.yes))) {
                        savedPrograms.add(new PaymentPlan(jsonObject.getString(getString(R.string.key_operator)),
                                jsonObject.getDouble(getString(R.string.key_min)),
                                jsonObject.getDouble(getString(R.string.key_max)),
                                jsonObject.getDouble(getString(R.string.key_tariff)),
                                jsonObject.getDouble(getString(R.string.key_entrust_tarifa)),
                                jsonObject.getInt(getString(R.string.key_enabled)),
                                jsonObject.getString(getString(R.string.key_message))));
                        savedSources.add(new OptionItem(jsonObject.getString(getString(R.string.key_description)), jsonObject.getString(getString(R.string.key_operator))));
                    }
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Flips the box by hand, then rebuilds the weekday string; the day slot stays valid while at
     * least one box is checked.
     */
    private void toggleWeekday0(View v) {
        dayCheckBoxes[0].setChecked(!dayCheckBoxes[0].isChecked());
        formValid[1] = syncWeekdaysSelection();
        updateSubmitEnabled();
    }

    private void toggleWeekday1(View v) {
        dayCheckBoxes[1].setChecked(!dayCheckBoxes[1].isChecked());
        formValid[1] = syncWeekdaysSelection();
        updateSubmitEnabled();
    }

    private void toggleWeekday2(View v) {
        dayCheckBoxes[2].setChecked(!dayCheckBoxes[2].isChecked());
        formValid[1] = syncWeekdaysSelection();
        updateSubmitEnabled();
    }

    private void toggleWeekday3(View v) {
        dayCheckBoxes[3].setChecked(!dayCheckBoxes[3].isChecked());
        formValid[1] = syncWeekdaysSelection();
        updateSubmitEnabled();
    }

    private void toggleWeekday4(View v) {
        dayCheckBoxes[4].setChecked(!dayCheckBoxes[4].isChecked());
        formValid[1] = syncWeekdaysSelection();
        updateSubmitEnabled();
    }

    private void toggleWeekday5(View v) {
        dayCheckBoxes[5].setChecked(!dayCheckBoxes[5].isChecked());
        formValid[1] = syncWeekdaysSelection();
        updateSubmitEnabled();
    }

    private void toggleWeekday6(View v) {
        dayCheckBoxes[6].setChecked(!dayCheckBoxes[6].isChecked());
        formValid[1] = syncWeekdaysSelection();
        updateSubmitEnabled();
    }

    /**
     * Concatenates the indexes of the checked boxes in order and returns whether any are checked:
     * boxes 1 and 4 give "14" and true, no boxes give "" and false.
     */
    private boolean syncWeekdaysSelection() {
        String selectedDays = "";
        boolean active = false;
        for (int i = 0; i < dayCheckBoxes.length; i++) {
            active = active || dayCheckBoxes[i].isChecked();
            if (dayCheckBoxes[i].isChecked()) {
                selectedDays = selectedDays.concat(String.valueOf(i));
            }
        }
        formValues[2] = selectedDays;
        return active;
    }

    /**
     * Starts from an all-zero range, so an unmatched source gets bound 0 and rate 0; the break
     * makes the first plan with a matching label win. amountOptions is rebuilt from whichever
     * range results.
     */
    private void loadTariff() {
        tariff = new AmountRange(0.0, 0.0, 0.0, 0.0);
        for (PaymentPlan plan : savedPrograms) {
            if (plan.getLabel().equals(formValues[5])) {
                tariff = new AmountRange(plan.getMinAmount(),
                        plan.getMaxAmount(),
                        plan.getFeePercent(),
                        plan.getFixedFee());
                break;
            }
        }
        amountOptions = tariff.buildSteps();
    }

    /**
     * With no break, the last plan with a matching label decides; no match, including an empty
     * source code, gives false.
     */
    private boolean isFixedAmount() {
        boolean fixedAmount = false;
        for (PaymentPlan plan : savedPrograms) {
            if (plan.getLabel().equals(formValues[5])) {
                fixedAmount = plan.isEnabled();
            }
        }
        return fixedAmount;
    }

    /**
     * Multiplies the picked option by one plus the rate and rounds up to two decimals: code 40
     * with rate 0.25 gives 50 before formatting.
     */
    private String formatSelectedTotal() {
        double amount = Double.parseDouble(((OptionItem) amountOptions.get(selectedIndex)).getCode());
        return AppUtils.formatDecimalFr(AppUtils.roundUpDecimals(amount * (tariff.getRate() + 1.0), 2), 2, true);
    }

    /**
     * Same total as formatSelectedTotal, but it starts from the typed amount in formValues[7].
     */
    private String formatEnteredTotal() {
        return AppUtils.formatDecimalFr(AppUtils.roundUpDecimals(AppUtils.parseAmount(formValues[7]) * (tariff.getRate() + 1.0), 2), 2, true);
    }

    /**
     * Stores the source, loads its fieldRules and tariff, clears the description, and resets the
     * amount. A fixed-amount source gets "0" and counts as valid; any other source stays invalid
     * until an amount is picked or typed.
     */
    private void selectSource(int which) {
        formValues[5] = ((OptionItem) savedSources.get(which)).getCode();
        sourceField.setText(((OptionItem) savedSources.get(which)).getName());
        formValid[3] = true;
        clearIcon.setVisibility(View.VISIBLE);
        fieldRules = AppUtils.loadRecord(context, formValues[5]);
        descriptionField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fieldRules.getPosition())});
        descriptionLayout.setHint(fieldRules.getSubtitle());
        // This runs the description watcher, which empties formValues[6] and recomputes its
        // validity.
        descriptionField.setText("");
        descriptionLayout.setVisibility(View.VISIBLE);
        if (!isFixedAmount()) {
            loadTariff();
        }
        formValues[7] = isFixedAmount() ? "0" : "";
        formValid[5] = isFixedAmount();
        if (isFixedAmount()) {
            percentField.setText(getString(R.string.variable_tarif_name));
            percentField.setEnabled(false);
            percentLayout.setVisibility(View.VISIBLE);
            valueLayout.setVisibility(View.GONE);
        } else {
            percentField.setText("");
            percentField.setEnabled(true);
            // An upper bound above zero shows the amount picker; otherwise the free-text amount
            // field is shown.
            percentLayout.setVisibility(tariff.getUpperBound() > 0.0 ? View.VISIBLE : View.GONE);
            valueLayout.setVisibility(tariff.getUpperBound() > 0.0 ? View.GONE : View.VISIBLE);
        }
        percentLayout.setHelperText("");
        valueLayout.setHelperText(formValid[5] ? getString(R.string.total_to_pay_from_merchant_prompt_with_commission_less) : "");
        activeSwitch.setVisibility(View.VISIBLE);
        // Read directly because the switch listener fires only on a change, and this slot may
        // still be empty after a reset.
        formValues[8] = getString(activeSwitch.isChecked() ? R.string.yes : R.string.no);
        descriptionField.requestFocus();
        updateSubmitEnabled();
    }

    /**
     * Stores the option code with two decimals, shows the option name, and puts the marked-up
     * total in the picker's helper.
     */
    private void selectAmount(int which) {
        selectedIndex = which;
        formValid[5] = true;
        formValues[7] = AppUtils.formatTwoDecimals(Double.parseDouble(((OptionItem) amountOptions.get(which)).getCode()));
        percentField.setText(((OptionItem) amountOptions.get(which)).getName());
        percentLayout.setHint(getString(R.string.enter_payment_amount_prompt, AppUtils.formatParsedAmountFr(formValues[7], 2, true)));
        percentLayout.setHelperText(getString(R.string.total_to_pay_from_merchant_prompt, formatSelectedTotal()));
        valueLayout.setHelperText("");
        clearIcon.setVisibility(View.VISIBLE);
        updateSubmitEnabled();
    }

    /**
     * An empty code clears the type without touching anything else; any other code is looked up by
     * position and applied in full.
     */
    private void selectType(final String code) {
        if (code.isEmpty()) {
            formValues[0] = code;
            typeField.setText(code);
        } else {
            applyType(OptionItem.indexOfCode(typeOptions, code));
        }
    }

    /**
     * An empty code clears the source; any other code is looked up by position and goes through
     * selectSource.
     */
    private void selectSourceCode(final String code) {
        if (code.isEmpty()) {
            formValues[5] = code;
            sourceField.setText(code);
        } else {
            selectSource(OptionItem.indexOfCode(savedSources, code));
        }
    }

    /**
     * Sets the type and resets everything that depends on it: day count, weekdays, time and flag.
     * Source, description and amount are left as they are. Code "no" shows the day count and
     * focuses it; "yes" shows the weekday chips and focuses the first box.
     */
    private void applyType(int which) {
        formValues[0] = ((OptionItem) typeOptions.get(which)).getCode();
        typeField.setText(((OptionItem) typeOptions.get(which)).getName());
        formValid[0] = true;
        submitButton.setVisibility(View.VISIBLE);
        clearIcon.setVisibility(View.VISIBLE);
        dayCountField.setText("");
        formValues[1] = "";
        formValid[1] = false;
        dayCountLayout.setVisibility(formValues[0].equals(getString(R.string.no)) ? View.VISIBLE : View.GONE);
        for (CheckedTextView dayCheckBox : dayCheckBoxes) {
            dayCheckBox.setChecked(false);
        }
        formValues[2] = "";
        chipLayout.setVisibility(formValues[0].equals(getString(R.string.no)) ? View.GONE : View.VISIBLE);
        formValues[3] = "";
        formValid[2] = false;
        dateField.setText("");
        dateLayout.setVisibility(View.VISIBLE);
        flagSwitch.setChecked(false);
        formValues[4] = getString(R.string.no);
        // The flag switch label depends on the type: one-time or recurrent.
        flagSwitch.setText(formValues[0].equals(getString(R.string.no)) ? R.string.one_time_prompt : R.string.recurrent_scheduled_payment_prompt);
        flagSwitch.setVisibility(View.VISIBLE);
        sourceLayout.setVisibility(View.VISIBLE);
        updateSubmitEnabled();
        if (formValues[0].equals(getString(R.string.no))) {
            dayCountField.requestFocus();
        } else {
            dayCheckBoxes[0].requestFocus();
        }
    }

    /**
     * ANDs all six validity slots: with everything filled except the time, slot 2 is false and the
     * button stays disabled.
     */
    private void updateSubmitEnabled() {
        boolean enabled = true;
        for (boolean field : formValid) {
            enabled = enabled && field;
        }
        submitButton.setEnabled(enabled);
    }
}
