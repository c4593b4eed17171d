/*
 * Collects a beneficiary phone number and a card number, and enables two action buttons only when
 * both are valid. Both fields are prefilled from shared preferences. Each keystroke runs a
 * TextWatcher that updates the matching slot of values and validity, then the buttons. A button
 * tap opens one of two confirmation dialogs, chosen by the expectedType argument. Its positive
 * choice writes report and record strings into values, on one path stores the record through
 * BeneficiaryStore, and passes values and the tapped button's action id to the host listener.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemCheckCancelListener;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Objects;

@SuppressLint("InflateParams")
public class CardFormFragment extends Fragment {

	private BeneficiaryStore helper;
	private ItemCheckCancelListener listener;
	/**
	 * Shared with the listener. Slot 0 holds the trimmed phone text and slot 1 the trimmed card
	 * text. Slots 9 and 10 get the report and record strings on confirmation. Every other slot
	 * keeps the empty string set by the fills in onCreate and onResetClick.
	 */
	private final String[] values = new String[11];
	/**
	 * Index 0 is the phone check and index 1 the card check; both must be true before the buttons
	 * are enabled.
	 */
	private final boolean[] validity = new boolean[2];
	private FragmentActivity activity;
	private ScrollView scrollView;
	private SharedPreferences prefs;
	private TextInputEditText primaryField;
	private TextInputEditText secondaryField;
	private String expectedType;
	/**
	 * Index 0 is the btn2 view, bound to menu_form_reset; index 1 is the btn1 view, bound to
	 * menu_form_clear.
	 */
	private final Button[] actionButtons = new Button[2];
	/**
	 * String resource id of the last tapped button, reported to the listener as the chosen action.
	 */
	private int pendingAction;
	private int requestType;
	/**
	 * True while a confirmation dialog is open, so repeated taps cannot stack dialogs. Each dialog
	 * outcome clears it, and so does the reset button.
	 */
	private boolean dialogShowing = false;

	private void showConfirmation(int actionId) {
		// Assigned before the guard, so tapping the other button while a dialog is open still
		// changes the action sent on confirmation.
		pendingAction = actionId;
		if (!dialogShowing) {
			dialogShowing = true;
			AppUtils.hideKeyboard(activity);
			// Phone-number requests get a dialog whose positive button stores the record. Any
			// other expected type gets a dialog whose positive button skips storing it.
			if (expectedType.contentEquals(getString(R.string.type_phone_number))) {
				String msg = getString(R.string.confirm_save_card, values[1]);
				AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_save_title, msg).setNegativeButton(R.string.cancel, (d, w) -> onConfirmCancel(d, w)).setPositiveButton(R.string.save, (d, w) -> onConfirmSave(d, w)).show();
			} else {
				String msg = getString(R.string.prompt_save_card, values[1]);
				AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_title, msg).setNegativeButton(R.string.cancel, (d, w) -> onSaveCancel(d, w)).setPositiveButton(R.string.btn_skip_save, (d, w) -> onSaveSkipped(d, w)).show();
			}

			// show() returns at once, so phone and card are written to preferences as soon as the
			// dialog opens, even if the user then cancels.
			prefs.edit().putString(getString(R.string.pref_key_beneficiary_phone), values[0]).putString(getString(R.string.pref_key_beneficiary_card), values[1]).apply();
		}
	}

	private void notifyCallback() {
		if (null != listener) {
			// The fragment's own array is handed over with the pending action and false.
			listener.onItemsChecked(values, pendingAction, false);
		}
		dialogShowing = false;
	}

	private void onConfirmCancel(DialogInterface dialog, int which) {
		dialogShowing = false;
	}

	private void onConfirmSave(DialogInterface dialog, int which) {
		// Slot 9 gets the report built from phone and card. Slot 10 gets the record line, which is
		// inserted into the store before the listener is called.
		values[9] = getString(R.string.card_confirmed_report, values[0], values[1]);
		values[10] = getString(R.string.record_format_card, values[1]);

		helper.insertRegistro(values[10]);

		notifyCallback();
	}

	private void onSaveCancel(DialogInterface dialog, int which) {
		dialogShowing = false;
	}

	private void onSaveSkipped(DialogInterface dialog, int which) {
		values[9] = getString(R.string.card_confirmed_report, values[0], values[1]);
		// Same report as the save path, but with the skipped-save record format and no insert into
		// the store.
		values[10] = getString(R.string.record_format_card_skipped_save, values[1]);

		notifyCallback();
	}

	/**
	 * field 0 forgets the phone and 1 the card. setText("") fires the field's watcher, which
	 * refreshes the slot, its validity and the buttons.
	 */
	private void onClearConfirmed(int field, DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = prefs.edit();

		switch (field) {
			case 0:
				editor.remove(getString(R.string.pref_key_beneficiary_phone));
				primaryField.setText("");
				break;
			case 1:
				editor.remove(getString(R.string.pref_key_beneficiary_card));
				secondaryField.setText("");
				break;
		}
		editor.apply();
	}

	private void onResetClick(ShapeableImageView resetButton, View v) {
		// Slots are wiped first. The setText calls below then refill slots 0 and 1 from
		// preferences through the watchers.
		Arrays.fill(values, "");
		Arrays.fill(validity, false);
		scrollView.fullScroll(View.FOCUS_UP);

		primaryField.setText(prefs.getString(getString(R.string.pref_key_beneficiary_phone), ""));
		secondaryField.setText(prefs.getString(getString(R.string.pref_key_beneficiary_card), ""));
		dialogShowing = false;

		// Hidden only after the setText calls, because each watcher makes the button visible
		// again.
		resetButton.setVisibility(View.GONE);

		// values[0] has just been refilled by the watcher, so focus moves to the card field when a
		// saved phone exists.
		if (values[0].isEmpty()) {
			primaryField.requestFocus();
		} else {
			secondaryField.requestFocus();
		}
	}

	private void confirmClear(int field) {
		AppUtils.buildConfirmDialog(activity, R.string.confirm_title, R.string.confirm_clear_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.clear, (d, w) -> onClearConfirmed(field, d, w)).show();
	}

	private void updateButtons() {
		boolean allValid = validity[0] && validity[1];
		actionButtons[0].setEnabled(allValid);
		actionButtons[1].setEnabled(allValid);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The host activity receives the callbacks. Any other host makes attachment fail with a
		// RuntimeException.
		if (context instanceof ItemCheckCancelListener) {
			listener = (ItemCheckCancelListener) context;
		} else {
			throw new RuntimeException(getString(R.string.invalid_listener_format, context.toString()));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();

		setHasOptionsMenu(true);
		Arrays.fill(values, "");
		Arrays.fill(validity, false);

		// Without arguments, requestType stays 0 and expectedType stays null.
		if (null != getArguments()) {
			requestType = getArguments().getInt(getString(R.string.arg_request_type));
			expectedType = getArguments().getString(getString(R.string.arg_expected_type));
		}

		helper = new BeneficiaryStore(activity);
		prefs = activity.getSharedPreferences(getString(R.string.app_prefs), Activity.MODE_PRIVATE);
		// The saved login name, or the guest name when none is stored, becomes the crash
		// reporter's user id.
		FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.pref_key_login_name), getString(R.string.guest_name))));
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Hides the host menu's settings and logout entries while this form is shown.
		menu.findItem(R.id.menu_settings).setVisible(false);
		menu.findItem(R.id.menu_logout).setVisible(false);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.card_form_fragment, container, false);

		scrollView = fragmentView.findViewById(R.id.scroller);
		primaryField = fragmentView.findViewById(R.id.firstField);
		secondaryField = fragmentView.findViewById(R.id.cardField);
		actionButtons[0] = fragmentView.findViewById(R.id.btn2);
		actionButtons[1] = fragmentView.findViewById(R.id.btn1);

		ShapeableImageView resetButton = fragmentView.findViewById(R.id.clearButton);

		primaryField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				values[0] = s.toString().trim();
				validity[0] = AppUtils.validateField(getString(R.string.regex_phone_number), values[0]);
				// Any edit, including the programmatic setText calls, shows the reset button.
				resetButton.setVisibility(View.VISIBLE);
				updateButtons();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		primaryField.setOnLongClickListener(v -> {
			if (AppUtils.validateField(getString(R.string.type_text), values[0])) {
				confirmClear(0);
			}
			// Returning true consumes the long press even when the check fails and no clear dialog
			// is offered.
			return true;
		});

		secondaryField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				values[1] = s.toString().trim();
				// Example: a 15-digit entry fails this check, so validity[1] is false and both
				// buttons stay disabled.
				validity[1] = AppUtils.isNumericOfLength(values[1], 16);
				resetButton.setVisibility(View.VISIBLE);
				updateButtons();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		secondaryField.setOnLongClickListener(v -> {
			if (AppUtils.validateField(getString(R.string.type_text), values[1])) {
				confirmClear(1);
			}
			return true;
		});

		actionButtons[0].setText(HtmlCompat.fromHtml(getString(R.string.card_btn_reset), HtmlCompat.FROM_HTML_MODE_LEGACY));
		actionButtons[1].setText(HtmlCompat.fromHtml(getString(R.string.card_btn_clear), HtmlCompat.FROM_HTML_MODE_LEGACY));

		actionButtons[0].setOnClickListener(v -> showConfirmation(R.string.menu_form_reset));
		actionButtons[1].setOnClickListener(v -> showConfirmation(R.string.menu_form_clear));

		resetButton.setOnClickListener(v -> onResetClick(resetButton, v));

		// These setText calls fire the watchers, which fill values[0], values[1] and their
		// validity before the focus choice below reads them.
		primaryField.setText(prefs.getString(getString(R.string.pref_key_beneficiary_phone), ""));
		secondaryField.setText(prefs.getString(getString(R.string.pref_key_beneficiary_card), ""));

		if (values[0].isEmpty()) {
			primaryField.requestFocus();
		} else {
			secondaryField.requestFocus();
		}
		// Hidden last, because the watchers fired by the prefill made it visible.
		resetButton.setVisibility(View.GONE);
		return fragmentView;
	}
}
