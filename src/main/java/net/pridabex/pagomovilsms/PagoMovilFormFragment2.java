package net.pridabex.pagomovilsms;

import app.host.ItemCheckCancelListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;
import java.util.Objects;

/**
 * A two-field form for phone and ID. Both fields must validate before either action button is
 * enabled. On confirmation, the values are handed to the host's ItemCheckCancelListener.
 */
@SuppressLint("InflateParams")
public class PagoMovilFormFragment2 extends Fragment {

	/**
	 * Inicializa las variables del Fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		setHasOptionsMenu(true); // Para efectos del ActionBar

		// Every slot starts as "" so isEmpty checks and the listener never see null. Only slots 0,
		// 1, 9 and 10 are ever written.
		Arrays.fill(values, "");
		Arrays.fill(validFlags, false);

		// De dónde vienen los datos.
		if (getArguments() != null) {
			accentColor = getArguments().getInt(getString(R.string.intent_accentColor));
			// Stays null if no arguments are given, and showConfirmDialog then fails on
			// contentEquals, so the arguments must include the nationality.
			nationality = getArguments().getString(getString(R.string.intent_nacionalidad));
		}

		beneficiaryStore = new BeneficiaryStore(activity);

		// Preferencias compartidas
		prefs = activity.getSharedPreferences(
			getString(R.string.preferencesFilename),
			Context.MODE_PRIVATE
		);

		// Envía a Crashlytics el valor guardado en las preferencias.
		com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(
			prefs.getString(
				getString(R.string.pref_bancosversion_key),
				getString(R.string.pref_bancosperiodicidad_default)
			)
		));
	}

	/**
	 * Construye el View para el formulario de pagos con el cual el usuario ingresa los
	 * datos que requiere el Pago Móvil.
	 */
	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState
	) {
		final View formView = inflater.inflate(R.layout.fragment_pagomovil_form2, container, false);

		scrollView = formView.findViewById(R.id.pagomovilScrollView);

		firstInput = formView.findViewById(R.id.phoneEdit);
		secondInput = formView.findViewById(R.id.idEdit);
		actionButtons[0] = formView.findViewById(R.id.doneButton);
		actionButtons[1] = formView.findViewById(R.id.neutralButton);

		final ShapeableImageView clearButton = formView.findViewById(R.id.clearButton);

		// Regla para validar el campo del teléfono
		firstInput.addTextChangedListener(
			new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Runs on every edit, including programmatic setText calls. The buttons are
					// kept in step with the stored value and its validity.
					values[0] = s.toString().trim();
					validFlags[0] = AppUtils.validateField(getString(R.string.iman_phone_number), values[0]);
					clearButton.setVisibility(View.VISIBLE);
					updateButtons();
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			}
		);
		// The saved values are prefilled by setText below. Because setText fires the watchers
		// above, values and validFlags are already filled when the focus check runs.
		firstInput.setOnLongClickListener(this::onLongClickField0);

		// Regla para validar el campo de Cédula
		secondInput.addTextChangedListener(
			new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					values[1] = s.toString().trim();
					validFlags[1] = AppUtils.isNumericOfLength(values[1], 16);
					clearButton.setVisibility(View.VISIBLE);
					updateButtons();
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			}
		);
		secondInput.setOnLongClickListener(this::onLongClickField1);

		// Traer el texto de los botones.
		actionButtons[0].setText(HtmlCompat.fromHtml(getString(R.string.text_contacts_add), HtmlCompat.FROM_HTML_MODE_LEGACY));
		actionButtons[1].setText(HtmlCompat.fromHtml(getString(R.string.text_done), HtmlCompat.FROM_HTML_MODE_LEGACY));
		actionButtons[0].setOnClickListener(this::onFirstButtonClick);
		actionButtons[1].setOnClickListener(this::onSecondButtonClick);

		clearButton.setOnClickListener(v -> resetForm(clearButton, v));

		//  Recuperar los datos que puedan estar guardados.
		firstInput.setText(prefs.getString(getString(R.string.pref_value_mobile), ""));
		secondInput.setText(prefs.getString(getString(R.string.pref_value_idn), ""));

		// Hacer focus en el campo más apropiado.
		if (values[0].isEmpty())
			firstInput.requestFocus();
		else
			secondInput.requestFocus();

		// Must come after the setText calls, because their watchers have just made the clear
		// button visible.
		clearButton.setVisibility(View.GONE);

		return formView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Attaching to a host that does not implement the listener throws immediately.
		if (context instanceof ItemCheckCancelListener) {
			itemListener = (ItemCheckCancelListener)context;
		} else {
			throw new RuntimeException(
				getString(
					R.string.frag_listener_excep,
					context.toString()
				)
			);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Oculta dos opciones del menú mientras se muestra este formulario
		menu.findItem(2131296586).setVisible(false);
		menu.findItem(2131296553).setVisible(false);
	}

	// Funciones utilitarias internas
	/**
	 * Si un campo de entrada de datos recibe un clic largo y su contenido cumple el patrón
	 * indicado, ofrece mostrarle un diálogo al usuario para borrar el valor guardado de ese campo.
	 *
	 * @param fieldIndex En cual de los dos campos se está manejando el evento.
	 * @param v          El View del campo.
	 * @return Indica si esta función consumió o no el evento. En este caso el evento siempre se consume.
	 */
	private boolean onFieldLongClick(int fieldIndex, View v) {

		// A confirmation is offered only when the current value matches the pattern. Returning
		// true suppresses the field's default long-press handling.
		if (AppUtils.validateField(getString(R.string.iman_field_pattern), values[fieldIndex]))
			confirmClear(fieldIndex);

		return true;
	}

	/**
	 * Ofrece limpiar el campo 0 cuando recibe un clic largo.
	 *
	 * @param v El View del campo.
	 * @return Este código siempre informa que el evento se consumió.
	 */
	private boolean onLongClickField0(View v) {

		return onFieldLongClick(0, v);
	}

	/**
	 * Ofrece limpiar el campo 1 cuando recibe un clic largo.
	 *
	 * @param v El View del campo.
	 * @return Este código siempre informa que el evento se consumió.
	 */
	private boolean onLongClickField1(View v) {
		return onFieldLongClick(1, v);
	}

	/**
	 * Muestra el diálogo de confirmación asociado al primer botón.
	 */
	private void onFirstButtonClick(View v) {
		showConfirmDialog(R.string.action_add_contact);
	}

	/**
	 * Muestra el diálogo de confirmación asociado al segundo botón.
	 */
	private void onSecondButtonClick(View v) {
		showConfirmDialog(R.string.action_done);
	}

	/**
	 * Limpia todos los campos del formulario y recupera los datos guardados para el
	 * pago móvil.
	 *
	 * @param v    El View del botón de limpieza.
	 * @param view El View que recibió el clic.
	 */
	private void resetForm(ShapeableImageView v, View view) {
		// The arrays are cleared first, then setText restores the saved values through the
		// watchers. The clear button is hidden afterwards because those watchers show it again.
		Arrays.fill(values, "");
		Arrays.fill(validFlags, false);
		scrollView.fullScroll(View.FOCUS_UP);

		firstInput.setText(prefs.getString(getString(R.string.pref_value_mobile), ""));
		secondInput.setText(prefs.getString(getString(R.string.pref_value_idn), ""));

		// This releases the guard in showConfirmDialog, in case a dialog was left open.
		dialogShowing = false;

		v.setVisibility(View.GONE);

		if (values[0].isEmpty())
			firstInput.requestFocus();
		else
			secondInput.requestFocus();
	}

	/**
	 * Pide confirmación para borrar el valor guardado del campo indicado.
	 *
	 * @param fieldIndex El campo que se está procesando para limpiar.
	 */
	private void confirmClear(int fieldIndex) {
		AppUtils.buildConfirmDialog(
			  activity,
			  2131886680,
			  2131886655
		 )
			.setNegativeButton(R.string.dialog_cancel_text, null)
			.setPositiveButton(2131888024, (DialogInterface.OnClickListener)(d, w) -> clearSavedField(fieldIndex, d, w))
			.show();
	}

	/**
	 * Borra el valor guardado del campo indicado y vacía ese campo.
	 *
	 * @param fieldIndex El campo que se limpia.
	 * @param dialog     El diálogo desde donde se originó la petición del borrado.
	 * @param which      Qué botón se seleccionó (normalmente <OK>).
	 */
	private void clearSavedField(
		int fieldIndex,
		DialogInterface dialog, int which
	) {
		final SharedPreferences.Editor editor = prefs.edit();

		// Indices other than 0 and 1 change nothing, but apply() still runs. Setting the text to
		// "" also marks the field invalid and disables the buttons through its watcher.
		switch (fieldIndex) {
			case 0:
				editor.remove(getString(R.string.pref_value_mobile));
				firstInput.setText("");
				break;

			case 1:
				editor.remove(getString(R.string.pref_value_idn));
				secondInput.setText("");
				break;

			default:
		}

		editor.apply();
	}

	/**
	 * Registra el botón elegido, muestra el diálogo que corresponde a la nacionalidad y
	 * guarda los datos ingresados.
	 */
	private void showConfirmDialog(int buttonId) {
		// This stores the string resource id of the chosen action, not a button index. It is
		// passed unchanged to the listener, and is overwritten even when a dialog is already
		// showing.
		selectedIndex = buttonId;

		// Prevents repeated clicks from stacking dialogs. Each dialog button path clears the flag
		// again.
		if (!dialogShowing) {
			dialogShowing = true;
			int msgId;
			int titleId;
			AppUtils.hideKeyboard(activity);

			if (nationality.contentEquals(getString(R.string.iman_RadioButtonNotVenezuelan))) {
				titleId = R.string.dialog_title_nombre_beneficiario;
				msgId = R.string.dialog_text_nombre_beneficiario;

				AppUtils.buildConfirmDialogWithMessage(activity, titleId, getString(msgId, values[1]))
					.setNegativeButton(R.string.dialog_cancel_text, this::resetDialogFlag)
					.setPositiveButton(R.string.beneficiarydialog_confirm_text, this::confirmAndSave)
					.show();
			} else {
				titleId = R.string.dialog_title_pagantes_registrados;
				msgId = R.string.dialog_text_pagantes_registrados;

				AppUtils.buildConfirmDialogWithMessage(activity, titleId, getString(msgId, values[1]))
					.setNegativeButton(
						R.string.dialog_cancel_text,
						this::onDismissNeutral
					)
					.setPositiveButton(
						R.string.dialog_done_text,
						this::onConfirmAlternate
					)
					.show();
			}

			// The entered phone and ID are saved as soon as the dialog is shown, whether or not
			// the user then confirms.
			prefs
				.edit()
				.putString(
					getString(R.string.pref_value_mobile),
					values[0]
				)
				.putString(
					getString(R.string.pref_value_idn),
					values[1]
				)
				.apply();
		}
	}

	/**
	 * Notifica al listener los valores del formulario y el botón elegido, y libera el
	 * indicador de diálogo en pantalla.
	 */
	private void notifyItemsChecked() {

		// The listener is null after onDetach. The flag is reset either way.
		if (itemListener != null)
			itemListener.onItemsChecked(
				values,
				selectedIndex,
				false
			);

		dialogShowing = false;
	}

	/**
	 * Cuando se presiona el botón <Cancelar> en los diálogos mostrados para preguntar el
	 * nombre del beneficiario, esta función se asegura de que el indicador de dialogo
	 * en pantalla esté en falso.
	 *
	 * @param dialog El objeto de diálogo desde donde se origina la llamada.
	 * @param which  Cual de los botones del diálogo fue presionado.
	 */
	private void resetDialogFlag(DialogInterface dialog, int which) {
		dialogShowing = false;
	}

	/**
	 * Cuando se presiona el botón <Ok> en los diálogos mostrados para preguntar el nombre del
	 * benefecirio (no venezolanos), se completa la acción de guardado.
	 *
	 * @param dialog El objeto de diálogo desde donde se origina la llamada.
	 * @param which  Cual de los botones del diálogo fue presionado.
	 */
	private void confirmAndSave(DialogInterface dialog, int which) {
		// Slot 9 holds the payment summary and slot 10 the recipient line. Only this path stores a
		// beneficiary.
		values[9] = getString(R.string.overview_pagomovil, values[0], values[1]);
		values[10] = getString(R.string.overview_h_destinatario, values[1]);

		beneficiaryStore.insertRegistro(values[10]);

		notifyItemsChecked();
	}

	/**
	 * Cuando se presiona el botón <Cancelar> en el diálogo mostrado a venezolanos, esta
	 * función pone en falso el indicador de diálogo en pantalla.
	 *
	 * @param dialog El objeto de diálogo desde donde se origina la llamada.
	 * @param which  Cual de los botones del diálogo fue presionado.
	 */
	private void onDismissNeutral(DialogInterface dialog, int which) {
		dialogShowing = false;
	}

	/**
	 * Cuando se presiona el botón <OK> en el diálogo mostrado a venezolanos, se arma el
	 * resumen con el nombre desconocido y se notifica al listener.
	 *
	 * @param dialog El objeto de diálogo desde donde se origina la llamada.
	 * @param which  Cual de los botones del diálogo fue presionado.
	 */
	private void onConfirmAlternate(DialogInterface dialog, int which) {
		values[9] = getString(R.string.overview_pagomovil, values[0], values[1]);

		values[10] = getString(R.string.overview_h_destinatario_nombre_desconocido, values[1]);

		notifyItemsChecked();
	}

	private void updateButtons() {

		// Both buttons share one state: enabled only when both fields are valid.
		final boolean bothValid = validFlags[0] && validFlags[1];

		actionButtons[0].setEnabled(bothValid);
		actionButtons[1].setEnabled(bothValid);
	}

	// Event Listeners
	@Override
	public void onDetach() {
		super.onDetach();

		itemListener = null;
	}

	// Variables internas del fragmento
	private androidx.fragment.app.FragmentActivity activity;
	private BeneficiaryStore beneficiaryStore;
	private ScrollView scrollView;
	private TextInputEditText firstInput;
	private TextInputEditText secondInput;

	private int accentColor;
	private String nationality;

	private SharedPreferences prefs;
	private ItemCheckCancelListener itemListener;

	/**
	 * Slot 0 is the phone, 1 the ID, 9 the summary and 10 the recipient. The listener receives the
	 * whole array.
	 */
	private final String[] values = new String[11];
	private final boolean[] validFlags = new boolean[2];
	private final Button[] actionButtons = new Button[2];
	private int selectedIndex;
	private boolean dialogShowing = false;
}
