/*
 * Fragment that takes a short numeric entry, confirms it through a dialog and hands a seven-slot
 * string array to the host's ItemSelectionListener. onCreate reads the flags and flow type from
 * the arguments and opens the shared preferences. onCreateView wires the text watcher and buttons
 * and seeds the field with the saved value. On submit, flowType picks one of two confirm dialogs.
 * Either positive handler fills slots 4 and 5 before notifyListener passes the array on, and the
 * busy flag blocks repeat submits until the dialog is cancelled, the form is cleared or the
 * listener is notified.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Objects;

/**
 * Formulario de registro que captura un número de teléfono
 * y prepara el mensaje a enviar.
 */
@SuppressLint("InflateParams")
public class AccountFormFragment extends Fragment {

    private FragmentActivity activity;
    private ItemSelectionListener listener;
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private SharedPreferences prefs;
    /**
     * Slots shared with the listener: 0 holds the trimmed input, 6 a copy taken on submit, and 4
     * and 5 the built messages, while 1 to 3 are never written here.
     */
    private final String[] values = new String[7];

    // Indicadores
    private boolean fromHome, busy;
    /**
     * Read from the arguments only to be forwarded to the instructions screen.
     */
    private int mode, type;

    // Mensajes
    private String flowType;

    // Vistas
    private TextInputEditText phoneInput;
    private Button submitButton;
    private ShapeableImageView clearButton;
    private BeneficiaryStore dialogHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Prefilled so unwritten slots reach the listener as empty strings instead of null.
        Arrays.fill(values, "");
        if (getArguments() != null) {
            fromHome = getArguments().getBoolean(getString(R.string.key_fromhome));
            mode = getArguments().getInt(getString(R.string.key_mode));
            type = getArguments().getInt(getString(R.string.key_type));
            flowType = getArguments().getString(getString(R.string.key_title));
        }

        dialogHelper = new BeneficiaryStore(activity);

        // Preferencias del usuario
        prefs = activity.getSharedPreferences(getString(R.string.pago_key), Context.MODE_PRIVATE);

        // The default string is used when the key is absent; requireNonNull throws only if a null
        // is actually stored.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.key_phone), getString(R.string.alt_message))));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_registro, container, false);
        phoneInput = root.findViewById(R.id.registroPhoneInput);
        submitButton = root.findViewById(R.id.registroButton);
        clearButton = root.findViewById(R.id.clearButton);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the setText calls below, so values[0] always
                // mirrors the trimmed field text.
                values[0] = s.toString().trim();
                // Habilitar el botón si los valores son válidos
                submitButton.setEnabled(AppUtils.isNumericOfLength(values[0], 4));
                String message = prefs.getString(getString(R.string.key_registro), "");
                // The clear button appears only while the field differs from the saved value,
                // since clearing restores exactly that value.
                clearButton.setVisibility(message.equals(values[0]) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Returning true marks the long press as handled, so the field's default long-press
        // behaviour never runs.
        phoneInput.setOnLongClickListener(AccountFormFragment::consumeLongClick);
        root.findViewById(R.id.infoLink).setOnClickListener(this::openInstructions);
        submitButton.setOnClickListener(this::onSubmitClicked);
        clearButton.setOnClickListener(this::onClearClicked);

        // setText fires onTextChanged first, so values[0] already holds the saved text when the
        // cursor is moved to its end.
        phoneInput.setText(prefs.getString(getString(R.string.key_registro), ""));
        phoneInput.setSelection(values[0].length());
        clearButton.setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ItemSelectionListener) {
            listener = (ItemSelectionListener) context;
        } else {
            // Fails at attach time so later code can rely on the host being a listener.
            throw new RuntimeException(getString(R.string.ex_activity, context.toString()));
        }
    }

    private void onSubmitClicked(View view) {
        // busy is set before the dialog shows, so a second tap while it is open does nothing.
        // Cancel clears it, and the positive handlers clear it through notifyListener.
        if (!busy) {
            // Colocar el número de teléfono en el registro de variables
            values[6] = values[0];
            busy = true;
            if (flowType.contentEquals(getString(R.string.type_normal))) {
                String message = getString(R.string.txt_confirm);
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.txt_SMS, message).setNegativeButton(R.string.cancel, (dialog, which) -> busy = false).setPositiveButton(R.string.normal, this::onConfirmDialog).show();
            } else {
                String message = getString(R.string.txt_confirm_alt);
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_action, message).setNegativeButton(R.string.cancel, (dialog, which) -> busy = false).setPositiveButton(R.string.alternate, this::onAltConfirm).show();
            }
        }
    }

    /**
     * Prepara el mensaje, lo guarda y notifica al listener.
     */
    private void onConfirmDialog(@NonNull DialogInterface dialog, int which) {
        // The entered value is formatted into the first message. Only this normal flow stores the
        // second message through insertRegistro.
        values[4] = getString(R.string.message_send1, values[0]);
        values[5] = getString(R.string.message_send3, getString(R.string.text_message));
        dialogHelper.insertRegistro(values[5]);
        notifyListener();
    }

    /**
     * Prepara el mensaje alterno y notifica al listener.
     */
    private void onAltConfirm(@NonNull DialogInterface dialog, int which) {
        values[4] = getString(R.string.message_send1, values[0]);
        // Same first message as the normal flow, but with the alternate second template, and
        // nothing is stored.
        values[5] = getString(R.string.message_send2, getString(R.string.text_message));
        notifyListener();
    }

    /**
     * Restaura el teléfono guardado y quita la visibilidad del botón clear.
     */
    private void onClearClicked(View view) {
        // Every slot is wiped, then setText reloads the saved value, which refills values[0]
        // through the watcher.
        Arrays.fill(values, "");
        phoneInput.setText(prefs.getString(getString(R.string.key_registro), ""));
        busy = false;
        clearButton.setVisibility(View.GONE);
        phoneInput.requestFocus();
    }

    private void notifyListener() {
        // The listener is null after onDetach, so the call is skipped, but busy is still reset.
        if (listener != null) {
            listener.onItemsSelected(values, false);
        }
        busy = false;
    }

    private void openInstructions(@NonNull View view) {
        Intent intent = new Intent(activity, InstruccionesActivity.class);
        intent.putExtra(getString(R.string.key_fromhome), fromHome);
        // Passes the string resource id as an int, not the resolved text.
        intent.putExtra(getString(R.string.key_message), R.string.instrucciones_registro);
        intent.putExtra(getString(R.string.key_type), type);
        intent.putExtra(getString(R.string.key_mode), mode);
        intent.putExtra(getString(R.string.key_flag), false);
        launcher.launch(intent);
    }

    private static boolean consumeLongClick(View view) {
        return true;
    }

}
