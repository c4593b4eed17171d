/*
 * Drives a three-field form (phone, amount, bank code) whose trimmed inputs and per-field validity
 * live in the parallel arrays values and validity. Text watchers and the bank picker update those
 * arrays, then call updateSubmitState to enable or disable the submit button. Submit saves the
 * three values to SharedPreferences and opens a confirmation dialog chosen by the action argument.
 * Confirming fills values[9] and values[10] and hands the whole array to the host's
 * ItemSelectionListener. The busy flag blocks repeated submits until a dialog is resolved or the
 * form is reset.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PagoMovilFragment2 extends Fragment {

	private TextInputEditText phoneInput;

	private TextInputEditText amountInput;

	private TextInputEditText bankInput;

	private Button submitButton;

	private ShapeableImageView resetIcon;

	private int position;

	/**
	 * Compared in onSubmitClick against a string resource to choose which confirmation dialog, and
	 * so which message formats, are used.
	 */
	private String action;

	/**
	 * Set in onAttach and cleared in onDetach, which is why notifyFormChanged checks it for null.
	 */
	private ItemSelectionListener listener;

	private FragmentActivity activity;

	private SharedPreferences preferences;

	/**
	 * Index 0 is the phone text, 1 the amount, 2 the selected bank code, and 9 and 10 are filled
	 * on confirmation; every slot starts as an empty string, so the isEmpty checks never meet
	 * null.
	 */
	private final String[] values = new String[11];

	/**
	 * validity[i] records whether values[i] passed its check, for i from 0 to 2.
	 */
	private final boolean[] validity = new boolean[3];

	private List banks = new ArrayList();

	/**
	 * True from a submit tap until the dialog it opened is resolved, so a second tap cannot stack
	 * another dialog.
	 */
	private boolean busy = false;

	private void notifyFormChanged() {
		if (listener != null) {
			listener.onItemsSelected(values, false);
		}
		// Cleared even when no listener is attached, so the form can be submitted again.
		busy = false;
	}

	private void onClearConfirmed(int position, DialogInterface dialog, int which) {
		// The stored key for the field is removed and the field emptied; the text fields reach
		// validity through their watchers, the bank field through setBankCode.
		SharedPreferences.Editor editor = preferences.edit();
		switch (position) {

			case 0 -> {
				editor.remove(getString(2131887407));
				phoneInput.setText("");
			}

			case 1 -> {
				editor.remove(getString(2131887411));
				amountInput.setText("");
			}

			case 2 -> {
				editor.remove(getString(2131887414));
				setBankCode("");
			}
		}

		editor.apply();
	}

	/**
	 * The clear dialog only appears when the current phone value passes AppUtils.validateField
	 * with the string resource; returning true consumes the long press either way.
	 */
	private boolean onPhoneLongClick(View v) {
		if (AppUtils.validateField(getString(2131887600),
				values[0]))
			showClearDialog(0);

		return true;
	}

	private boolean onAmountLongClick(View v) {
		if (AppUtils.validateField(getString(2131887600),
				values[1]))
			showClearDialog(1);
		return true;
	}

	/**
	 * Each bank code picks a pair of formats: the first takes phone and amount, the second only
	 * the amount. A code other than "0", "1" or "2" leaves values[9] and values[10] as they were
	 * before the listener is notified.
	 */
	private void applyMessageSelection(DialogInterface dialog, int which) {
		// values[9] and values[10] hold the two message texts for the selected bank
		switch (values[2]) {

			case "0" -> {
				values[9] = getString(2131886342,
						values[0], values[1]);
				values[10] = getString(2131886352,
						values[1]);
			}

			case "1" -> {
				values[9] = getString(2131886341,
						values[0], values[1]);
				values[10] = getString(2131886350,
						values[1]);
			}

			case "2" -> {
				values[9] = getString(2131886340,
						values[0], values[1]);
				values[10] = getString(2131886348,
						values[1]);
			}
		}

		notifyFormChanged();
	}

	private void onSubmitClick(View v) {
		if (!busy) {
			busy = true;
			AppUtils.hideKeyboard(activity);
			// The two branches differ in title, message, button labels and in which handler fills
			// values[9] and values[10]: onFormConfirm here, applyMessageSelection otherwise.
			if (action.contentEquals(getString(2131887569))) {
				AppUtils
						.buildConfirmDialog(activity, 2131888146,
								2131886665)
						.setNegativeButton(2131886579,
								(d, w) -> onDialogCancelled(d, w)).setPositiveButton(2131888157,
								(d, w) -> onFormConfirm(d, w)).show();
			} else {
				AppUtils
						.buildConfirmDialog(activity, 2131886680,
								2131886664)
						.setNegativeButton(2131886579,
								(d, w) -> onDialogDismissed(d, w)).setPositiveButton(2131886838,
								(d, w) -> applyMessageSelection(d, w)).show();
			}

			// The three values are saved as soon as the dialog is shown, whether or not it is
			// later confirmed, so they return on the next reset or view creation.
			preferences.edit()
					.putString(getString(2131887407),
							values[0])
					.putString(getString(2131887411),
							values[1])
					.putString(getString(2131887414),
							values[2]).apply();
		}
	}

	private void onResetClick(View v) {
		// Wiping values first matters: the setText calls below fire the text watchers, which
		// refill values[0], values[1] and validity from the stored text, and setBankCode restores
		// values[2].
		Arrays.fill(values, "");
		Arrays.fill(validity, false);
		phoneInput.setText(preferences.getString(
				getString(2131887407), ""));
		amountInput.setText(preferences.getString(
				getString(2131887411), ""));
		setBankCode(preferences.getString(getString(2131887414),
				""));
		busy = false;
		// Hidden after the restore because the watchers and selectBank have just made it visible.
		resetIcon.setVisibility(View.GONE);
		// values[0] now holds the restored phone, so focus goes to the phone field only when no
		// phone was stored.
		if (values[0].isEmpty())
			phoneInput.requestFocus();
		else
			amountInput.requestFocus();
	}

	/**
	 * Only IME_ACTION_NEXT with no bank chosen opens the picker; returning true consumes every
	 * editor action on the amount field, so the default focus move never happens.
	 */
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			if (values[2].isEmpty())
				bankInput.performClick();
		}
		return true;
	}

	private void onBankItemSelected(DialogInterface dialog, int which) {
		selectBank(which);
		dialog.dismiss();
	}

	private void onBankItemChosen(DialogInterface dialog, int which) {
		selectBank(which);
		dialog.dismiss();
	}

	private void onBankFieldClick(View v) {
		AppUtils.hideKeyboard(activity);
		MaterialAlertDialogBuilder builder = AppUtils.buildDialogFromRes(
				activity,
				2131888011);
		// With no bank chosen, a plain list picks on tap; otherwise the single-choice list
		// pre-checks the entry that indexOfCode finds for the current code.
		if (values[2].isEmpty()) {
			builder.setItems(OptionItem
							.namesOf(banks),
					(dialog,
					 which) -> onBankItemSelected(
							dialog, which));
		} else {
			builder.setSingleChoiceItems(OptionItem
							.namesOf(banks),
					OptionItem
							.indexOfCode(banks,
									values[2]),
					(dialog, which) -> onBankItemChosen(
							dialog, which));
		}
		builder.show();
	}

	private boolean onBankFieldLongClick(View v) {
		if (AppUtils.validateField(getString(2131887600),
				values[2]))
			showClearDialog(2);
		return true;
	}

	private void onDialogCancelled(DialogInterface dialog, int which) {
		busy = false;
	}

	/**
	 * Same code-to-format mapping as applyMessageSelection, but with a different second format for
	 * each code.
	 */
	private void onFormConfirm(DialogInterface dialog, int which) {
		switch (values[2]) {

			case "0" -> {
				values[9] = getString(2131886342,
						values[0], values[1]);
				values[10] = getString(2131886353,
						values[1]);
			}

			case "1" -> {
				values[9] = getString(2131886341,
						values[0], values[1]);
				values[10] = getString(2131886351,
						values[1]);
			}

			case "2" -> {
				values[9] = getString(2131886340,
						values[0], values[1]);
				values[10] = getString(2131886349,
						values[1]);
			}
		}

		notifyFormChanged();
	}

	private void onDialogDismissed(DialogInterface dialog, int which) {
		busy = false;
	}

	/**
	 * The lambda captures position, so the positive button clears the field that was long-pressed;
	 * the negative button has no handler and just closes.
	 */
	private void showClearDialog(int position) {
		AppUtils
				.buildConfirmDialog(activity, 2131886680,
						2131886655)
				.setNegativeButton(2131886579, null)
				.setPositiveButton(2131888024, (d, w) -> onClearConfirmed(position,
						d, w)).show();
	}

	/**
	 * index must be a valid index into banks.
	 */
	private void selectBank(int index) {
		validity[2] = true;
		values[2] = ((OptionItem) banks.get(index)).getCode();
		bankInput.setText(((OptionItem) banks.get(index)).getName());
		resetIcon.setVisibility(View.VISIBLE);
		updateSubmitState();
	}

	private void setBankCode(String code) {
		// An empty code clears the bank field and its validity; any other code is mapped back to a
		// list index and goes through selectBank, which also shows the reset icon.
		if (code.isEmpty()) {
			validity[2] = false;
			values[2] = code;
			bankInput.setText(code);
			updateSubmitState();
		} else
			selectBank(OptionItem
					.indexOfCode(banks,
							code));
	}

	// The submit button is enabled only when all three fields are valid
	private void updateSubmitState() {
		// Once allValid is false it stays false, so one invalid field disables submit.
		boolean allValid = true;
		for (boolean valid : validity) {
			if (!allValid || !valid)
				allValid = false;
		}
		submitButton.setEnabled(allValid);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement ItemSelectionListener fails at attach with a
		// RuntimeException whose message is a formatted string resource.
		if (context instanceof ItemSelectionListener) {
			listener = (ItemSelectionListener) context;
		} else {
			throw new RuntimeException(getString(2131886777,
					context.toString()));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		setHasOptionsMenu(true);
		Arrays.fill(values, "");
		Arrays.fill(validity, false);

		// Without arguments, position and action keep their defaults, 0 and null.
		if (getArguments() != null) {
			position = getArguments().getInt(getString(2131887473));
			action = getArguments().getString(getString(2131887582));
		}

		banks = OptionItem.loadEntries(activity,
				2130903071, 2130903072);
		preferences = activity.getSharedPreferences(getString(2131888068),
				Activity.MODE_PRIVATE);
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		// The Crashlytics user id falls back to a string resource when no login is stored.
		String login = preferences.getString(getString(2131887459),
				getString(2131886238));
		Objects.requireNonNull(login);
		crashlytics.setUserId(login);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.findItem(R.id.action_accept).setVisible(false);
		menu.findItem(R.id.action_dialog).setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(2131493002, container,
				false);

		phoneInput = layout
				.findViewById(R.id.phone_input);
		amountInput = layout.findViewById(
				R.id.amount_input);
		bankInput = layout.findViewById(R.id.bank_input);
		submitButton = layout.findViewById(
				R.id.submit_button);
		resetIcon = layout.findViewById(
				R.id.reset_icon);

		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Validity is recomputed on every keystroke from the trimmed text, and any edit
				// shows the reset icon.
				values[0] = s.toString().trim();
				validity[0] = AppUtils
						.validateField(
								getString(2131887461),
								values[0]);
				resetIcon.setVisibility(View.VISIBLE);
				updateSubmitState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		phoneInput.setOnLongClickListener(v -> onPhoneLongClick(v));

		amountInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				values[1] = s.toString().trim();
				// The amount counts as valid only when AppUtils.isNumericOfLength accepts it with
				// a length argument of 4.
				validity[1] = AppUtils
						.isNumericOfLength(values[1],
								4);
				resetIcon.setVisibility(View.VISIBLE);
				updateSubmitState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		amountInput.setOnLongClickListener(v -> onAmountLongClick(v));

		amountInput
				.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

		bankInput.setOnClickListener(v -> onBankFieldClick(v));

		bankInput.setOnLongClickListener(v -> onBankFieldLongClick(v));

		submitButton
				.setOnClickListener(v -> onSubmitClick(v));
		resetIcon.setOnClickListener(v -> onResetClick(v));

		// Restoring the stored values runs the watchers and setBankCode, so validity and the
		// submit button reflect them before the view is returned.
		phoneInput.setText(preferences.getString(
				getString(2131887407), ""));
		amountInput.setText(preferences.getString(
				getString(2131887411), ""));
		setBankCode(preferences.getString(getString(2131887414),
				""));

		if (values[0].isEmpty())
			phoneInput.requestFocus();
		else
			amountInput.requestFocus();

		// Hidden last because the watchers above just made it visible, so a fresh form starts
		// without the reset icon.
		resetIcon.setVisibility(View.GONE);
		return layout;
	}
}
