/*
 * Shows the activity log from BeneficiaryStore in a list and lets the user wipe it from the
 * options menu. When a PIN is stored, wiping needs a dialog entry that AppUtils.isNumericInRange
 * accepts with bounds 4 and 8 before OK is enabled, and a wrong PIN keeps the log and adds a
 * failure entry. Without a PIN, a checkbox must be ticked to enable OK. Each wipe recreates the
 * log, records the deletion as a new entry and refreshes the list.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

public class RegistroDeActividadesActivity extends AppCompatActivity {

    private final Context context = this;
    /**
     * Created in the field initializer with this activity as context, so it exists before onCreate
     * runs.
     */
    private final BeneficiaryStore dataStore = new BeneficiaryStore(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro_de_actividades);
        refreshList();
    }

    /**
     * Builds a new adapter from a fresh query each call, so it is called after every change to the
     * log.
     */
    private void refreshList() {
        ((ListView) findViewById(R.id.registros))
                .setAdapter(new PdsListAdapter(context, dataStore.getRegistros()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.registro_de_actividades, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_eliminar_registros) {
            if (dataStore.hasPin()) {
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_activity_pin_authentication, (ViewGroup) findViewById(R.id.pin_authentication));
                TextView tv_title = dialogView.findViewById(R.id.titulo_dialogo);
                TextInputEditText et_entrada = dialogView.findViewById(R.id.et_entrada);
                tv_title.setText(R.string.action_eliminar_registros_de_actividades);
                // One-element array so the text watcher and the OK callback share the latest PIN
                // text, since lambdas and inner classes can only capture effectively final locals.
                final String[] aux = {""};
                final Button okButton = new AlertDialog.Builder(context).setView(dialogView)
                        .setCancelable(false).setTitle(R.string.titulo_atencion).setNegativeButton(R.string.btn_cancelar, null)
                        .setPositiveButton(R.string.btn_ok, (dialog, which) -> onRemoveConfirmed(aux, dialog, which)).show().getButton(-1);
                // Stays disabled until the watcher below accepts the entry.
                okButton.setEnabled(false);
                TextWatcher textWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        aux[0] = s.toString().trim();
                        boolean enabled = AppUtils.isNumericInRange(aux[0], 4, 8);
                        okButton.setEnabled(enabled);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                };
                et_entrada.addTextChangedListener(textWatcher);
                // Lets the keyboard's Go action press OK, but only while OK is enabled.
                et_entrada.setOnEditorActionListener((v, actionId, event) -> onEditorAction(okButton, v, actionId, event));
            } else {
                View dialogView = getLayoutInflater()
                        .inflate(R.layout.dialog_activity_confirmacion_texto, (ViewGroup) findViewById(R.id.alert_root));
                TextView tv_title = dialogView.findViewById(R.id.titulo_dialogo);
                CheckBox tv_message = dialogView.findViewById(R.id.checkbox);
                tv_title.setText(R.string.action_eliminar_registros_de_actividades);
                tv_message.setText(R.string.y_continuar_botton);
                final Button okButton = new AlertDialog.Builder(context).setView(dialogView).setCancelable(false).setTitle(R.string.titulo_atencion).setNegativeButton(R.string.btn_cancelar, null)
                        .setPositiveButton(R.string.btn_ok, (dialog, which) -> onDeleteAllConfirmed(dialog, which)).show().getButton(-1);
                okButton.setEnabled(false);
                tv_message.setOnCheckedChangeListener((buttonView, isChecked) -> setButtonEnabled(okButton, buttonView, isChecked));
            }
        }
        // Always passes the item on to the superclass, including after handling the delete item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * On a matching PIN, recreates the log and records the deletion; otherwise shows an error and
     * records the failed attempt. The list is refreshed in both cases so the new entry appears.
     */
    private void onRemoveConfirmed(String[] pin, DialogInterface dialog, int which) {
        if (dataStore.checkPin(pin[0])) {
            dataStore.recreateRegistros();
            dataStore.insertRegistro(getString(R.string.registro_eliminar));
            Toast.makeText(context, R.string.msg_operacion_realizada_con_exito, Toast.LENGTH_SHORT).show();
        } else {        //: Error message shown when authentication fails.
            Toast.makeText(context, R.string.error_key_desc_pin_incorrecto, Toast.LENGTH_SHORT).show();
            dataStore.insertRegistro(getString(R.string.registro_pin_fallo));
        }
        refreshList();
    }

    /**
     * Returns true for every editor action, not just Go, so the event is always treated as
     * handled.
     */
    private static boolean onEditorAction(Button ok_button, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO && ok_button.isEnabled())
            ok_button.performClick();
        return true;
    }

    /**
     * Checkbox path: no PIN check, so the log is always recreated and the deletion recorded.
     */
    private void onDeleteAllConfirmed(DialogInterface dialogInterface, int which) {
        dataStore.recreateRegistros();
        dataStore.insertRegistro(getString(R.string.registro_eliminar));
        Toast.makeText(context, R.string.msg_operacion_realizada_con_exito, Toast.LENGTH_SHORT).show();
        refreshList();
    }

    /**
     * Ties OK to the checkbox, so unticking it disables OK again.
     */
    private static void setButtonEnabled(Button ok_button, CompoundButton buttonView, boolean isChecked) {
        ok_button.setEnabled(isChecked);
    }
}
