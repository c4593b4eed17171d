/*
 * Lists the aliases saved for one bank code, passed in the bank_code extra, and lets the user add,
 * edit or delete them through dialogs or tap one to return it. Each change goes to
 * BeneficiaryStore through a switch on that code that picks a per-code method, and refreshList
 * then reloads the list into a new adapter. A tap puts the alias text in the result with RESULT_OK
 * and finishes; leaving any other way returns RESULT_CANCELED, which onCreate sets. A banner ad
 * loads unless the paid_version extra is true, and the AdView follows the activity's pause, resume
 * and destroy.
 */
package net.pridabex.pagomovilsms;

import com.google.android.gms.ads.AdView;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AliasActivity extends AppCompatActivity {
    private final Context context = this;
    private final BeneficiaryStore database = new BeneficiaryStore(this);
    private ListView listView;
    private int themeColor;
    private TextView emptyView;
    private ItemListAdapter aliasAdapter;
    /**
     * aliasType chooses the store methods and must not be null, since a switch on a null String
     * throws NullPointerException. A code other than the three listed loads an empty list, and
     * add, edit and delete then write nothing.
     */
    private String aliasType;
    private boolean adsDisabled;
    private AdView adView;
    private FrameLayout adContainer;

    /**
     * This is the second step after the long-press dialog; only this dialog's delete button
     * removes the row.
     */
    private void confirmDelete(int position) {
        AppUtils.buildConfirmDialog(context, R.string.warning, R.string.delete_alias_confirmation)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_delete, (dialog, which) -> deleteItem(position, dialog, which))
                .show();
    }

    /**
     * Builds a new adapter from the store on every call instead of changing the old one. The empty
     * text shows exactly when the adapter has zero items.
     */
    private void refreshList() {
        aliasAdapter = new ItemListAdapter(context, loadItems());
        listView.setAdapter(aliasAdapter);
        emptyView.setVisibility(aliasAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The edit dialog is prefilled and hides the checkbox. Save starts enabled and is checked with
     * the phone validation only when the text changes, so an unchanged alias can be saved as it
     * is. Saving replaces the row at the adapter's item id for that position.
     */
    private void showEditDialog(int position) {
        View dialogView = getLayoutInflater().inflate(R.layout.enter_data, findViewById(R.id.dialog_root));
        TextView textInput = dialogView.findViewById(R.id.data);
        CheckBox checkBox = dialogView.findViewById(R.id.check_box);
        String[] inputValue = new String[]{aliasAdapter.getItem(position).getText()};
        textInput.setText(inputValue[0]);
        checkBox.setVisibility(View.GONE);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).setCancelable(false).setTitle(R.string.edit_alias)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_save, (d, which) -> updateItem(position, inputValue, d, which)).show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                inputValue[0] = cs.toString().trim();
                boolean valid = AppUtils.validateField(getString(R.string.phone), inputValue[0]);
                positiveButton.setEnabled(valid);
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Uses the adapter's item id for the position, so the position must refer to the list built by
     * the latest refreshList.
     */
    private void deleteItem(int position, DialogInterface dialog, int which) {
        switch (aliasType) {
            case "0114":
                database.deleteAliasBancaribe(aliasAdapter.getItemId(position));
                break;
            case "0191":
                database.deleteAliasBnc(aliasAdapter.getItemId(position));
                break;
            case "0156":
                database.deleteAlias(aliasAdapter.getItemId(position));
        }
        refreshList();
    }

    private void updateItem(int position, String[] inputValue, DialogInterface d, int which) {
        switch (aliasType) {
            case "0114":
                database.replaceAliasBancaribe(aliasAdapter.getItemId(position), inputValue[0]);
                break;
            case "0191":
                database.replaceAliasBnc(aliasAdapter.getItemId(position), inputValue[0]);
                break;
            case "0156":
                database.replaceAlias(aliasAdapter.getItemId(position), inputValue[0]);
        }
        refreshList();
    }

    /**
     * inputValue holds the trimmed text last seen by the watcher in showAddDialog.
     */
    private void addItem(String[] inputValue, DialogInterface d, int which) {
        switch (aliasType) {
            case "0114":
                database.insertAliasBancaribe(inputValue[0]);
                break;
            case "0191":
                database.insertAliasBnc(inputValue[0]);
                break;
            case "0156":
                database.insertAlias(inputValue[0]);
        }
        refreshList();
    }

    /**
     * The checkbox is enabled only while the text is valid, so save needs both valid text and a
     * tick. Ticking also hides the keyboard.
     */
    private void updateConfirmState(Button okButton, CheckBox checkBox, CompoundButton check, boolean isChecked) {
        AppUtils.hideKeyboard(this);
        okButton.setEnabled(checkBox.isEnabled() && checkBox.isChecked());
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        result.putExtra(getString(R.string.alias_item), aliasAdapter.getItem(position).getText());
        setResult(RESULT_OK, result);
        finish();
    }

    private void onDeleteClick(int position, DialogInterface d, int which) {
        confirmDelete(position);
    }

    private void onEditClick(int position, DialogInterface dialog, int which) {
        showEditDialog(position);
    }

    /**
     * Returning true consumes the long click, so onItemClick does not also run. In this dialog the
     * negative button leads to delete and the positive button to edit.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AppUtils.buildConfirmDialogWithMessage(context, R.string.edit_delete_alias,
                        getString(R.string.edit_alias_text, aliasAdapter.getItem(position).getText()))
                .setNegativeButton(R.string.edit_delete, (d, which) -> onDeleteClick(position, d, which))
                .setPositiveButton(R.string.edit, (dialog, which) -> onEditClick(position, dialog, which))
                .setNeutralButton(R.string.btn_cancel, null)
                .show();
        return true;
    }

    private void onAddClick(View view) {
        showAddDialog();
    }

    private void showBanner() {
        AppUtils.loadBannerAd(context, getWindowManager(), adContainer, adView, R.string.id_ad_free);
    }

    /**
     * Adding takes two steps: valid text enables the checkbox, and a tick enables save. Example:
     * typing a value that passes validation enables the checkbox with save still off; ticking
     * turns save on; typing one more character unticks it and turns save off again, so any change
     * after the tick needs a new tick.
     */
    private void showAddDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.enter_data, findViewById(R.id.dialog_root));
        TextView textInput = dialogView.findViewById(R.id.data);
        CheckBox checkBox = dialogView.findViewById(R.id.check_box);
        final String[] inputValue = new String[]{""};
        checkBox.setEnabled(false);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).setCancelable(false).setTitle(R.string.save_alias)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_save, (d, which) -> addItem(inputValue, d, which)).show();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                inputValue[0] = cs.toString().trim();
                boolean valid = AppUtils.validateField(getString(R.string.phone), inputValue[0]);
                okButton.setEnabled(false);
                checkBox.setChecked(false);
                checkBox.setEnabled(valid);
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        checkBox.setOnCheckedChangeListener((check, isChecked) -> updateConfirmState(okButton, checkBox, check, isChecked));
    }

    private List loadItems() {
        switch (aliasType) {
            case "0114":
                return database.getAliasBancaribeList();
            case "0191":
                return database.getAliasBncList();
            case "0156":
                return database.getAliasList();
            default:
                return new ArrayList<>();
        }
    }

    /**
     * adView is created even when ads are off, so the lifecycle null checks find it after
     * onCreate. The test device list is set before any load. The banner load is posted to the
     * container, so it runs on a later UI-thread turn, after the container is attached.
     */
    private void initAds() {
        adContainer = findViewById(R.id.adView);
        adView = new AdView(context);
        if (adsDisabled) {
            adContainer.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this);
            com.google.android.gms.ads.RequestConfiguration.Builder builder = new com.google.android.gms.ads.RequestConfiguration.Builder();
            List<String> deviceIds = Collections.singletonList("ABCDEF012345");
            builder.setTestDeviceIds(deviceIds);
            MobileAds.setRequestConfiguration(builder.build());
            adContainer.post(this::showBanner);
        }
    }

    /**
     * Intent extras are required, because a null bundle makes extras.getInt throw. The theme comes
     * from the theme_color extra and is set before setContentView so the layout inflates with it.
     * aliasType and adsDisabled are read before initAds and refreshList, which depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        super.setTheme(extras.getInt(getString(R.string.theme_color), R.style.AppThemeLight));
        setContentView(R.layout.alias_activity);
        // In night mode themeColor is white; otherwise it comes from the primary_dark extra,
        // defaulting to colorPrimaryDark.
        themeColor = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                ? R.color.colorWhite
                : extras.getInt(getString(R.string.primary_dark), R.color.colorPrimaryDark);
        SharedPreferences sessionPrefs = getSharedPreferences(getString(R.string.session), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(sessionPrefs.getString(getString(R.string.user_merchant), getString(R.string.user_noinfo))));
        adsDisabled = getIntent().getBooleanExtra(getString(R.string.paid_version), false);
        aliasType = getIntent().getStringExtra(getString(R.string.bank_code));
        initAds();
        emptyView = findViewById(R.id.empty);
        listView = findViewById(R.id.list);
        ExtendedFloatingActionButton addButton = findViewById(R.id.add);
        listView.setOnItemClickListener(this::onItemClick);
        listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
        addButton.setOnClickListener(this::onAddClick);
        refreshList();
        // This default stays unless onItemClick replaces it with RESULT_OK and the chosen alias.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
