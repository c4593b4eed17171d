/*
 * Lists the saved frequent beneficiaries for one category, lets the user search, add, edit and
 * delete them, and returns a tapped entry's number to the calling activity. onCreate reads the
 * category from the intent and loads its record, which supplies the title, hints and length limit.
 * refreshList re-queries the store after every search submit and every save, update or delete. The
 * add and edit dialogs inflate the same layout into the shared inputLayout, nameInput and
 * numberInput fields. The contact picker later writes into those fields, so a dialog must be open
 * before a contact is picked.
 */
package net.pridabex.pagomovilsms;

import android.Manifest;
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
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.Objects;

public class PdsFrecuentesActivity extends AppCompatActivity {
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private final Context context = this;
    /**
     * This launcher asks for the contacts permission. Only when it is granted does
     * the contact picker open.
     */
    private final ActivityResultLauncher<String> contactsPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    /**
     * Persistence for beneficiaries: searched by category and key, saved as {category, number,
     * name}, updated as {number, name, id} and deleted by row id.
     */
    private final BeneficiaryStore store = new BeneficiaryStore(this);
    private RechargeOfferAdapter adapter;
    private ListView listView;

    /**
     * Per-category settings loaded in onCreate. These are the title, the subtitle used as hints
     * and labels, the helper detail, the maximum number length, and whether the contacts icon is
     * shown.
     */
    private SmsRecord3 record;
    /**
     * Taken from the launching intent. It serves both as the store's search key and as the
     * validation key the phone watchers pass to AppUtils.validateField.
     */
    String category;

    /**
     * Defaults to true when the intent carries no ad extra.
     */
    private boolean showAds;
    private FrameLayout adContainer;
    private AdView adController;
    private TextView statusView;

    /**
     * Builds a new adapter on each call rather than filtering the old one. The adapter must be
     * current because the click handlers read entries from it by position.
     */
    private void refreshList(final String key) {
        final var list = store.searchPdsFrecuentes(this.category, key);
        adapter = new RechargeOfferAdapter(this.context, list);
        listView.setAdapter(this.adapter);
        // The empty-state text depends on whether a search key was given. For example,
        // refreshList("ana") with no matches shows empty_texto_after, while an empty store with
        // key "" shows empty_texto_before.
        statusView.setText((key.isEmpty()) ? R.string.empty_texto_before : R.string.empty_texto_after);
        // The empty message is visible only when the query returned no rows.
        statusView.setVisibility((list.size() > 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * A grant goes straight to the contact picker, so the user does not have to tap the contacts
     * icon again.
     */
    private void onPermissionResult(final Boolean granted) {
        if (granted) {
            pickContact();
        } else {
            Toast.makeText(this.context,
                    R.string.no_permiso_contactos, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(final android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pds_frecuentes);

        final SharedPreferences preferences =
                getSharedPreferences(getString(R.string.prefernce_key), MODE_PRIVATE);
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // If no id has been stored, the app_deviced string resource is used as the Crashlytics
        // user id. requireNonNull throws if the result is still null.
        final String id = preferences.getString(getString(R.string.id_key),
                getString(R.string.app_deviced));
        Objects.requireNonNull(id);
        crashlytics.setUserId(id);
        showAds = getIntent().getBooleanExtra(getString(R.string.ad_intent_key), true);
        category = getIntent().getStringExtra(getString(R.string.categoria_key));
        record = AppUtils.loadRecord(this.context, this.category);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(record.getTitle());
        }
        // Ads are set up before the list views are looked up. setupAds only needs the ad container
        // view.
        setupAds();


        SearchView searchView = findViewById(R.id.searchView);
        statusView = findViewById(R.id.emptyText);
        listView = findViewById(R.id.lista);

        searchView.setQueryHint(getString(R.string.search_hint, record.getSubtitle().toLowerCase()));
        // Searching runs only on submit. Returning false from onQueryTextChange leaves typing to
        // the SearchView's default handling and does not requery.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                refreshList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        listView.setOnItemClickListener(this::onItemClick);
        listView.setOnItemLongClickListener(this::onItemLongClick);


        View add =
                findViewById(R.id.addButton);
        add.setOnClickListener(this::showAddDialog);

        // The empty key lists every entry of the category and selects the "before search" empty
        // text.
        refreshList("");
    }

    private void onItemClick(final AdapterView<?> adapterView,
                             final View view, final int position, final long id) {
        // The position maps to the current adapter, which refreshList rebuilds after every change.
        final PdsFrequentMatch item = this.adapter.getItem(position);

        final Intent intent = new Intent();
        // The caller receives only the number, under the celular intent key, and this activity
        // closes with RESULT_OK.
        intent.putExtra(getString(R.string.celular_intent_key), item.getNumber());
        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean onItemLongClick(final AdapterView<?> adapterView, final View view,
                                    final int position, final long id) {
        final var bindingMore =
                getLayoutInflater().inflate(R.layout.bindmore_pdsfrecuente_layout,
                        findViewById(R.id.pdsLayoutMore));
        final TextView titleLabel =
                bindingMore.findViewById(R.id.labeltitle);
        final TextView subtitleLabel =
                bindingMore.findViewById(R.id.labelsubtitle);

        titleLabel.setText(record.getSubtitle());
        subtitleLabel.setText(this.adapter.getItem(position).getNumber());

        final AlertDialog alertDialog =
                new AlertDialog.Builder(this.context)
                        .setView(bindingMore)
                        .setTitle(this.adapter.getItem(position).getName())
                        .setNeutralButton(R.string.editar, null)
                        .setPositiveButton(R.string.borrar, null)
                        .create();

        // getButton returns the dialog's buttons only after it is shown, so binding is deferred to
        // the show listener.
        alertDialog.setOnShowListener((dialog -> bindDialogButtons(alertDialog, position, id, dialog)));

        alertDialog.show();
        // Returning true consumes the long press, so the item click that would return a number
        // does not also fire.
        return true;
    }

    private void loadAd() {
        AppUtils.loadBannerAd(this.context, getWindowManager(), this.adContainer,
                this.adController, R.string.pds_frecuentes_banner_ad_id);
    }

    private void setupAds() {
        adContainer = findViewById(R.id.ad_view_container);
        // The AdView is created even when ads are off. This keeps adController non-null for the
        // pause, resume and destroy hooks.
        adController = new AdView(this.context);
        if (!this.showAds) {
            adContainer.setVisibility(View.GONE);
            return;
        }
        MobileAds.initialize(this);
        MobileAds.setRequestConfiguration(
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(Collections.singletonList("ABCDEF012345"))
                        .build());
        // Defers loading to a later UI-thread message, after the container has been attached and
        // laid out for loadBannerAd.
        adContainer.post(this::loadAd);
    }

    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // The result comes back through onContactPicked.
        launcher.launch(intent, this::onContactPicked);
    }

    private void onContactPicked(final ActivityResult activityResult) {

        // A cancelled pick or a missing result intent leaves the dialog fields unchanged.
        if (activityResult.getResultCode() != Activity.RESULT_OK || activityResult.getData() == null) return;
        Uri data = activityResult.getData().getData();
        final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        // Only the display name and number columns are requested, and only the first row is read.
        Cursor cursor = context.getContentResolver().query(data, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String contactName =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber =
                        AppUtils.normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                // The number is normalized and then checked against the current category. It is
                // copied into the open dialog only if valid; otherwise a toast shows the rejected
                // number.
                if (AppUtils.validateField(category, phoneNumber)) {
                    // Setting the text fires the dialog's phone watcher, which updates the
                    // validity flags and the confirm button.
                    numberInput.setText(phoneNumber);
                    numberInput.setSelection(phoneNumber.length());
                    nameInput.setText(contactName);
                } else {
                    Toast.makeText(context, getString(R.string.invalid_cel, phoneNumber),
                            Toast.LENGTH_LONG).show();
                }
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
    }

    private TextInputLayout inputLayout;
    private TextInputEditText nameInput;
    private TextInputEditText numberInput;

    /**
     * Builds the add dialog. The number and name watchers share selectedValuesList and
     * validValuesList, each writing its own slot and reading both flags.
     */
    private void showAddDialog(final View view) {
        final var bindingAdd = getLayoutInflater().inflate(R.layout.bindadd_pdsfrecuente_layout,
                findViewById(R.id.pdsContainerLayoutAdd));
        inputLayout = bindingAdd.findViewById(R.id.pdsTextInputLayoutAdd);
        numberInput = bindingAdd.findViewById(R.id.pdsInputPhoneNumberAdd);
        nameInput = bindingAdd.findViewById(R.id.pdsInputNameAdd);

        // Slot 0 is the number and slot 1 the name. Both start empty and invalid.
        final var selectedValuesList =
                new String[]{"", ""};
        final var validValuesList = new boolean[]{false, false};
        inputLayout.setHint(record.getSubtitle());
        inputLayout.setEndIconVisible(record.isEnabled());
        numberInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(record.getPosition())
        });

        inputLayout.setHelperText(record.getDetail());

        final var alertDialog =
                new AlertDialog.Builder(this.context)
                        .setView(bindingAdd)
                        .setCancelable(false)
                        .setTitle(R.string.nuevo_beneficiario)
                        .setNegativeButton(R.string.cancelar, null)
                        .setPositiveButton(R.string.agregar,
                                (dialog, which) -> onAddConfirm(selectedValuesList,
                                        dialog, which))
                        .show().getButton(AlertDialog.BUTTON_POSITIVE);

        // The add button starts disabled because both validity flags start false.
        alertDialog.setEnabled(false);
        numberInput.addTextChangedListener(
                new PhoneEditWatcherAdd(this, selectedValuesList,
                        validValuesList, alertDialog));
        inputLayout.setEndIconOnClickListener(this::onAddContactsClick);
        nameInput.addTextChangedListener(
                new NameEditWatcherAdd(this, selectedValuesList,
                        validValuesList, alertDialog));
    }

    /**
     * Without the contacts permission, an explanation dialog is shown first. Accepting it launches
     * the permission request, whose grant opens the picker through onPermissionResult.
     */
    private void onAddContactsClick(final View view) {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            AppUtils.buildConfirmDialog(this.context,
                            R.string.atencion, R.string.permiso_necesario_contactos)
                    .setNegativeButton(R.string.cancelar, null)
                    .setPositiveButton(R.string.aceptar, (dialog, which) -> this.contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS))
                    .show();
        } else pickContact();
    }

    private void onAddConfirm(final String[] selectedValuesList, final DialogInterface dialog,
                              final int which) {
        // The stored row is {category, number, name}, so the number is read from slot 0 and the
        // name from slot 1.
        final String[] item = new String[]{this.category,
                selectedValuesList[0], selectedValuesList[1]};
        store.savePdsFrecuente(item);
        refreshList("");
    }

    /**
     * Builds the edit dialog from the same layout as the add dialog, pre-filled with the entry at
     * the given position. The dialog parameter is the long-press dialog, which is dismissed once
     * the edit is confirmed.
     */
    private void showEditDialog(final int position,
                                final long id, final DialogInterface dialog,
                                final View view) {
        final var binding = getLayoutInflater().inflate(R.layout.bindadd_pdsfrecuente_layout,
                findViewById(R.id.pdsContainerLayoutAdd));
        inputLayout = binding.findViewById(R.id.pdsTextInputLayoutAdd);
        numberInput = binding.findViewById(R.id.pdsInputPhoneNumberAdd);
        nameInput = binding.findViewById(R.id.pdsInputNameAdd);

        // number, name and row id of the entry being edited
        final String[] item = new String[]{this.adapter.getItem(position).getNumber(),
                this.adapter.getItem(position).getName(),
                Long.toString(id)};

        // Both flags start true because the existing values are treated as valid until edited.
        final var validValuesList = new boolean[]{true, true};
        inputLayout.setHint(record.getSubtitle());
        inputLayout.setEndIconVisible(record.isEnabled());
        inputLayout.setHelperText(record.getDetail());

        final var alertDialog =
                new AlertDialog.Builder(this.context)
                        .setView(binding)
                        .setCancelable(false)
                        .setTitle(R.string.editar_beneficiario)
                        .setNegativeButton(R.string.cancelar, null)
                        .setPositiveButton(R.string.agregar,
                                (dia, which)
                                        -> onEditConfirm(dialog, item, dia, which))
                        .show().getButton(AlertDialog.BUTTON_POSITIVE);
        // The watchers are attached before the fields are filled, so the setText calls below
        // revalidate the stored values and set the button state.
        numberInput.addTextChangedListener(new PhoneEditWatcherEdit(this, item, validValuesList, alertDialog));
        inputLayout.setEndIconOnClickListener(this::onEditContactsClick);
        nameInput.addTextChangedListener(new NameEditWatcherEdit(this, item, validValuesList, alertDialog));
        // This also writes item[0] again through the phone watcher, trimmed.
        numberInput.setText(item[0]);
        numberInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(record.getPosition())
        });
        nameInput.setText(item[1]);
    }

    private void onEditContactsClick(final View view) {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {

            AppUtils.buildConfirmDialog(this.context, R.string.atencion, R.string.permiso_necesario_contactos)
                    .setNegativeButton(R.string.cancelar, null)
                    .setPositiveButton(R.string.aceptar, (dialog, which) -> this.contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS))
                    .show();
        } else pickContact();
    }

    /**
     * Dismisses the long-press dialog. The edit dialog closes through its positive button. The
     * update then sends {number, name, id} and reloads the full list.
     */
    private void onEditConfirm(final DialogInterface dialog, final String[] item, final DialogInterface dia, final int which) {
        dialog.dismiss();
        store.updatePdsFrecuente(item);
        refreshList("");
    }

    private void bindDialogButtons(final AlertDialog alertDialog, final int position, final long id, final DialogInterface dialog) {
        final Button edit = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The edit dialog opens on top of the long-press dialog, which stays open until the edit
        // is confirmed.
        edit.setOnClickListener((view1) -> showEditDialog(
                position, id, dialog, view1)
        );

        final Button delete = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        delete.setOnClickListener(v -> onDeleteClick(dialog, id, v));
    }

    /**
     * Asks for confirmation before deleting. The long-press dialog stays open if the user cancels.
     */
    private void onDeleteClick(final DialogInterface dialog, final long id, final View v) {
        AppUtils.buildConfirmDialog(this.context, R.string.atencion, R.string.confirmacion_eliminacion)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.eliminar,
                        (dia, which) -> onDeleteConfirm(dialog, id, dia, which))
                .show();
    }

    /**
     * Closes the long-press dialog, deletes the row by id and reloads the unfiltered list.
     */
    private void onDeleteConfirm(final DialogInterface dialog, final long id, final DialogInterface dia, final int which) {
        dialog.dismiss();
        store.deletePdsFrecuente(id);
        refreshList("");
    }

    @Override
    protected void onDestroy() {
        // The AdView is destroyed before the activity itself.
        if (this.adController != null) {
            this.adController.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (this.adController != null) {
            // The ad is paused before the activity pauses, and resumed only after super.onResume.
            this.adController.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.adController != null) {
            this.adController.resume();
        }
    }
}
