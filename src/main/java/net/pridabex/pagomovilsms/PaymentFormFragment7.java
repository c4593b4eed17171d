/*
 * Collects a payment: beneficiary phone, a code, a third text field and an amount. The two action
 * buttons are enabled only when all four inputs pass their checks. Phone and code are prefilled
 * from shared preferences and saved back when a confirmation opens; the third field and the amount
 * never go there. Each field's TextWatcher writes its trimmed text to values and its result to
 * validity, then refreshes the buttons; the amount watcher also rewrites the layout hint.
 * Confirming builds report and record strings into values, on the save path stores the record
 * through BeneficiaryStore, and hands values to the host listener with the tapped button's action
 * id.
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
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PaymentFormFragment7 extends Fragment {

	private BeneficiaryStore helper;
	private ItemCheckCancelListener listener;
	/**
	 * Slots 0 to 3 hold phone, code, third field and amount, the amount as a digit string. Slots 9
	 * and 10 get the report and record strings on confirmation. The remaining slots keep the empty
	 * string from the fills.
	 */
	private final String[] values = new String[11];
	/**
	 * One flag per input, in the same order as values 0 to 3; all four must be true to enable the
	 * buttons.
	 */
	private final boolean[] validity = new boolean[4];
	private FragmentActivity activity;
	private ScrollView scrollView;
	private SharedPreferences prefs;
	private TextInputEditText firstField, secondField, thirdField, amountField;
	private TextInputLayout amountLayout;
	private String expectedType;
	/**
	 * Index 0 is btn2, bound to menu_form_reset; index 1 is btn1, bound to menu_form_clear.
	 */
	private final Button[] actionButtons = new Button[2];
	private int pendingAction;
	private int requestType;
	private boolean dialogShowing = false;

	private void showConfirmation(int actionId) {
		// Set even while a dialog is open, so the last tapped button decides which action is
		// reported on confirmation.
		pendingAction = actionId;
		if (!dialogShowing) {
			// Blocks further dialogs until a dialog outcome or the reset button clears the flag.
			dialogShowing = true;
			AppUtils.hideKeyboard(activity);
			// A phone-number expected type gets the save dialog. Any other value gets the dialog
			// whose positive button skips storing the record.
			if (expectedType.contentEquals(getString(R.string.type_phone_number))) {
				String msg = getString(R.string.confirm_save_pago, values[1], values[2], AppUtils.formatParsedAmountFr(values[3], 2, true));
				AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_save_title, msg).setNegativeButton(R.string.cancel, (d, w) -> onConfirmCancel(d, w)).setPositiveButton(R.string.save, (d, w) -> onConfirmSave(d, w)).show();
			} else {
				String msg = getString(R.string.prompt_save_pago, values[1], values[2], AppUtils.formatParsedAmountFr(values[3], 2, true));
				AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_title, msg).setNegativeButton(R.string.cancel, (d, w) -> onSaveCancel(d, w)).setPositiveButton(R.string.btn_skip_save, (d, w) -> onSaveSkipped(d, w)).show();
			}

			// Runs as soon as show() returns, so phone and code are remembered even if the user
			// then cancels.
			prefs.edit().putString(getString(R.string.pref_key_beneficiary_phone), values[0]).putString(getString(R.string.pref_key_beneficiary_code), values[1]).apply();
		}
	}

	private void notifyCallback() {
		if (null != listener) {
			// The fragment's own values array is handed over together with the pending action id.
			listener.onItemsChecked(values, pendingAction, false);
		}
		dialogShowing = false;
	}

	private void onConfirmCancel(DialogInterface dialog, int which) {
		dialogShowing = false;
	}

	private void onConfirmSave(DialogInterface dialog, int which) {
		// The report embeds the raw amount digits from values[3]. The record line uses the
		// formatted amount and is inserted into the store before the listener is called.
		values[9] = getString(R.string.payment_confirmed_report, values[0], values[1], values[2], values[3]);
		values[10] = getString(R.string.record_format, values[1], values[2], AppUtils.formatParsedAmountFr(values[3], 2, true));

		helper.insertRegistro(values[10]);

		notifyCallback();
	}

	private void onSaveCancel(DialogInterface dialog, int which) {
		dialogShowing = false;
	}

	private void onSaveSkipped(DialogInterface dialog, int which) {
		values[9] = getString(R.string.payment_confirmed_report, values[0], values[1], values[2], values[3]);
		// Skip path: same report, the skipped-save record format, and no insert.
		values[10] = getString(R.string.record_format_skipped_save, values[1], values[2], AppUtils.formatParsedAmountFr(values[3], 2, true));

		notifyCallback();
	}

	private void onClearConfirmed(int which, DialogInterface d, int w) {
		SharedPreferences.Editor editor = prefs.edit();

		// Only phone (0) and code (1) can be cleared, since only those live in preferences.
		// setText fires the field's watcher, so its slot, validity and the buttons follow.
		switch (which) {
			case 0:
				editor.remove(getString(R.string.pref_key_beneficiary_phone));
				firstField.setText("");
				break;
			case 1:
				editor.remove(getString(R.string.pref_key_beneficiary_code));
				secondField.setText("");
				break;
		}

		editor.apply();
	}

	private void onResetClick(ShapeableImageView resetButton, View v) {
		// Wipe first. The setText calls below refill every slot through the watchers: phone and
		// code from preferences, the third field and amount as empty.
		Arrays.fill(values, "");
		Arrays.fill(validity, false);
		scrollView.fullScroll(View.FOCUS_UP);

		firstField.setText(prefs.getString(getString(R.string.pref_key_beneficiary_phone), ""));
		secondField.setText(prefs.getString(getString(R.string.pref_key_beneficiary_code), ""));
		thirdField.setText("");
		amountField.setText("");
		dialogShowing = false;

		// Must follow the setText calls, because the watchers they fire make the button visible.
		resetButton.setVisibility(View.GONE);

		// Focus goes to the first field still empty after the restore: phone, then code, otherwise
		// the third field.
		if (values[0].isEmpty()) {
			firstField.requestFocus();
		} else if (values[1].isEmpty()) {
			secondField.requestFocus();
		} else {
			thirdField.requestFocus();
		}
	}

	private void confirmClear(int which) {
		AppUtils.buildConfirmDialog(activity, R.string.confirm_title, R.string.confirm_clear_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.clear, (d, w) -> onClearConfirmed(which, d, w)).show();
	}

	private void updateButtons() {
		boolean allValid = validity[0] && validity[1] && validity[2] && validity[3];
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
		View fragmentView = inflater.inflate(R.layout.payment_form_fragment7, container, false);

		scrollView = fragmentView.findViewById(R.id.scroller);
		firstField = fragmentView.findViewById(R.id.firstField);
		secondField = fragmentView.findViewById(R.id.secondField);
		thirdField = fragmentView.findViewById(R.id.binField);
		amountLayout = fragmentView.findViewById(R.id.amount_layout);
		amountField = fragmentView.findViewById(R.id.amountField);
		actionButtons[0] = fragmentView.findViewById(R.id.btn2);
		actionButtons[1] = fragmentView.findViewById(R.id.btn1);

		ShapeableImageView resetButton = fragmentView.findViewById(R.id.clearButton);

		firstField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				values[0] = s.toString().trim();
				validity[0] = AppUtils.validateField(getString(R.string.regex_phone_number), values[0]);
				// Any change, including the programmatic prefill, shows the reset button and
				// recomputes the button state.
				resetButton.setVisibility(View.VISIBLE);
				updateButtons();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		firstField.setOnLongClickListener(v -> {
			if (AppUtils.validateField(getString(R.string.type_text), values[0])) {
				confirmClear(0);
			}
			// Returning true consumes the long press even when the value fails the check and no
			// dialog appears.
			return true;
		});

		secondField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				values[1] = s.toString().trim();
				// The same resource serves as preference key and as validation pattern here
				validity[1] = AppUtils.validateField(getString(R.string.pref_key_beneficiary_code), values[1]);
				resetButton.setVisibility(View.VISIBLE);
				updateButtons();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		secondField.setOnLongClickListener(v -> {
			if (AppUtils.validateField(getString(R.string.type_text), values[1])) {
				confirmClear(1);
			}
			return true;
		});

		thirdField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				values[2] = s.toString().trim();
				// The third field has no long-press clear and is not written to preferences.
				validity[2] = AppUtils.validateField(getString(R.string.type_text), values[2]);
				resetButton.setVisibility(View.VISIBLE);
				updateButtons();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		amountField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString().trim();
				// Stays 0 when the text fails regex_amount, for example on empty input, so
				// values[3] becomes "0" and validity[3] is false.
				long num = 0L;

				if (AppUtils.validateField(getString(R.string.regex_amount), text)) {
					num = Long.parseLong(text);
				}

				// Only a positive amount is valid. A text that passes the pattern but parses to 0
				// fails here just like empty input.
				validity[3] = num > 0L;
				values[3] = Long.toString(num);
				resetButton.setVisibility(View.VISIBLE);

				// A valid amount appears in the hint, formatted with two decimals. Otherwise the
				// plain amount prompt is restored.
				if (validity[3]){
					amountLayout.setHint(getString(R.string.type_payment, AppUtils.formatDecimalFr(num, 2, true)));
				} else {
					amountLayout.setHint(R.string.type_payment_amount);
				}

				updateButtons();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		actionButtons[0].setText(HtmlCompat.fromHtml(getString(R.string.payment_btn_reset), HtmlCompat.FROM_HTML_MODE_LEGACY));
		actionButtons[1].setText(HtmlCompat.fromHtml(getString(R.string.payment_btn_clear), HtmlCompat.FROM_HTML_MODE_LEGACY));

		actionButtons[0].setOnClickListener(v -> showConfirmation(R.string.menu_form_reset));
		actionButtons[1].setOnClickListener(v -> showConfirmation(R.string.menu_form_clear));

		resetButton.setOnClickListener(v -> onResetClick(resetButton, v));

		// These setText calls fire the watchers, filling values[0] and values[1] before the focus
		// choice below.
		firstField.setText(prefs.getString(getString(R.string.pref_key_beneficiary_phone), ""));
		secondField.setText(prefs.getString(getString(R.string.pref_key_beneficiary_code), ""));

		if (values[0].isEmpty()) {
			firstField.requestFocus();
		} else if (values[1].isEmpty()) {
			secondField.requestFocus();
		} else {
			thirdField.requestFocus();
		}

		// Hidden last, because the prefill watchers made it visible.
		resetButton.setVisibility(View.GONE);
		return fragmentView;
	}
}
