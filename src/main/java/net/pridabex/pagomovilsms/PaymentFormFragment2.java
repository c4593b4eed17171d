/*
 * Collects a payment amount, an origin and a destination through a form and hands the result to
 * the host activity, which must implement ItemSelectionListener. The amount watcher and the two
 * picker dialogs each write a slot of the shared values array and a matching flag in filled.
 * updateSubmitEnabled enables submit only once all three flags are set. Choosing an origin
 * rebuilds the destination list without it, clears any earlier destination and opens the
 * destination picker. Submitting shows a confirmation dialog; on accept, the values array, with
 * two summary strings added, goes to the callback, and in save mode the long summary is also
 * stored through the repository.
 */
package net.pridabex.pagomovilsms;

import app.host.ItemSelectionListener;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PaymentFormFragment2 extends Fragment {
	/**
	 * Slots used here are: 0 the amount as a whole-number string, 1 the origin code, 2 the
	 * destination code, 7 a short summary from those raw values, and 8 a readable summary with
	 * names and a formatted amount. Slots 3 to 6 stay empty strings, and the whole array is passed
	 * to the callback.
	 */
	private final String[] values = new String[9];
	/**
	 * Completion flags for amount, origin and destination, in that order; updateSubmitEnabled
	 * combines all three.
	 */
	private final boolean[] filled = new boolean[3];
	private ShapeableImageView clearButton;
	private TextInputLayout amountLayout;
	private TextInputEditText amountInput;
	private TextInputEditText originInput;
	private TextInputEditText destinationInput;
	private Button submitButton;
	private BeneficiaryStore repository;
	private ItemSelectionListener callback;
	private int mode;
	private FragmentActivity hostActivity;
	private String actionType;
	/**
	 * Both lists are filled by the same repository call in onCreate; selectItem later replaces
	 * destinationItems with a fresh list that has the chosen origin's position removed.
	 */
	private List originItems = new ArrayList<>();
	private List destinationItems = new ArrayList<>();
	/**
	 * Set when a confirmation dialog opens and cleared on back or after the callback, so repeated
	 * taps on submit do not stack dialogs.
	 */
	private boolean busy = false;

	/**
	 * Hands the collected values to the host activity.
	 */
	private void notifyCallback() {
		// The callback is cleared in onDetach, so a result arriving after detach is dropped. busy is
		// still reset either way.
		if (null != this.callback) {
			this.callback.onItemsSelected(this.values,
										  false);
		}
		this.busy = false;
	}

	/**
	 * Stores the code and shows the name of the item at index in the list being chosen from, then
	 * shows the clear button and rechecks the submit state.
	 */
	private void selectItem(int index,
							boolean fromOrigin) {
		if (fromOrigin) {
			this.filled[1] = true;
			this.values[1] = ((OptionItem) this.originItems.get(index)).getCode();
			this.originInput.setText(((OptionItem) this.originItems.get(index)).getName());

			/* The destination list leaves out the chosen origin */
			this.destinationItems = this.repository.getInstrumentosBfc(this.getString(R.string.reference));
			// Removal is by position: picking origin index 2 drops the item at position 2 of the
			// fresh list, and the former item 3 becomes index 2. This is why later destination
			// lookups go through destinationItems.
			this.destinationItems.remove(index);
			// Clears the earlier destination's code, flag and text because positions in the
			// rebuilt list have shifted, and then opens the destination picker.
			this.filterItems("",
							 false);
			this.destinationInput.performClick();

		} else {
			this.filled[2] = true;
			this.values[2] = ((OptionItem) this.destinationItems.get(index)).getCode();
			this.destinationInput.setText(((OptionItem) this.destinationItems.get(index)).getName());
		}
		this.clearButton.setVisibility(View.VISIBLE);
		this.updateSubmitEnabled();
	}

	/**
	 * Reached from the origin picker when an origin is already selected; the index is an origin
	 * position and is passed to selectItem as such.
	 */
	private void onConfirmDestinationItem(final DialogInterface anyDialog,
										  final int index) {
		final var selected = index;
		this.selectItem(selected,
						true);
		anyDialog.dismiss();
	}

	/**
	 * Builds the same two summaries as confirmWithoutSave, except that slot 8 uses the
	 * it_will_be_saved wording, and stores that slot through insertRegistro before notifying the
	 * host.
	 */
	private void saveOperation(DialogInterface dialog, int which) {
		this.values[7] = this.getString(R.string.short_payment_summary,
								this.values[1],
								this.values[2],
								this.values[0]);
		this.values[8] = this.getString(R.string.it_will_be_saved_payment_summary,
								OptionItem.nameForCode(this.originItems, this.values[1]),
								OptionItem.nameForCode(this.destinationItems, this.values[2]),
								AppUtils.formatParsedAmountFr(this.values[0], 2, true));
		this.repository.insertRegistro(this.values[8]);
		this.notifyCallback();
	}

	private void onConfirmOriginItem(final DialogInterface anyDialog,
									 final int index) {
		final var selected = index;
		this.selectItem(selected,
						true);
		anyDialog.dismiss();
	}

	/**
	 * An empty value for the origin clears it and then clears the destination through a recursive
	 * call. A non-empty value is looked up as a code and selected as if it were picked from the
	 * list.
	 */
	private void filterItems(final String value,
							 final boolean fromOrigin) {
		if (fromOrigin) {
			if (value.isEmpty()) {
				this.values[1] = value;
				this.originInput.setText(value);
				this.filterItems(value,
								 false);
			} else {
				final var selected = OptionItem.indexOfCode(this.originItems, value);
				this.selectItem(selected,
								true);
			}
		} else {
			if (value.isEmpty()) {
				this.values[2] = value;
				this.filled[2] = false;
				this.destinationInput.setText(value);
			} else {
				final var selected = OptionItem.indexOfCode(this.destinationItems, value);
				this.selectItem(selected,
								false);
			}
		}
	}

	private void onDestinationConfirmSelect(final DialogInterface dialog,
											final int which) {
		this.selectItem(which,
						false);
		dialog.dismiss();
	}

	private void onDestinationCancelSelect(final DialogInterface dialog,
										   final int which) {
		this.selectItem(which,
						false);
		dialog.dismiss();
	}

	private void clearBusyOnDismiss(DialogInterface dialog,
									int which) {
		this.busy = false;
	}

	/**
	 * The busy flag gates the whole method, so a second tap while a dialog is open does nothing.
	 * actionType, read from the arguments in onCreate, chooses between the save dialog and the
	 * plain confirmation. In both, back only clears busy, and the positive button fills slots 7
	 * and 8 and notifies the host.
	 */
	private void onSubmitClick(View ignored) {
		if (!this.busy) {
			this.busy = true;
			AppUtils.hideKeyboard(this.hostActivity);
			if (this.actionType.contentEquals(this.getString(R.string.save_operation))) {
				final var text = this.getString(R.string.do_you_want_to_save_payment_summary,
										OptionItem.nameForCode(this.originItems, this.values[1]),
										OptionItem.nameForCode(this.destinationItems, this.values[2]),
										AppUtils.formatParsedAmountFr(this.values[0], 2, true));
				AppUtils.buildConfirmDialogWithMessage(this.hostActivity,
													   R.string.confirmation,
													   text).setNegativeButton(R.string.back,
															   (dialog,
																which) -> this.clearBusyOnDismiss(dialog,
																								  which))
						.setPositiveButton(R.string.save,
						   (dialog,
							which) -> this.saveOperation(dialog,
														 which)).show();
			} else {
				final var text = this.getString(R.string.confirm_payment_summary,
										OptionItem.nameForCode(this.originItems, this.values[1]),
										OptionItem.nameForCode(this.destinationItems, this.values[2]),
										AppUtils.formatParsedAmountFr(this.values[0], 2, true));
				AppUtils.buildConfirmDialogWithMessage(this.hostActivity,
													   R.string.prompt_confirm_payment_summary,
													   text).setNegativeButton(R.string.back,
															   (dialog,
																which) -> this.clearBusyOnCancel(dialog,
																								 which))
						.setPositiveButton(R.string.accept,
						   (dialog,
							which) -> this.confirmWithoutSave(dialog,
															  which)).show();
			}
		}
	}

	private void clearBusyOnCancel(DialogInterface dialog,
								   int which) {
		this.busy = false;
	}

	/**
	 * Fills slot 7 with the codes and the unformatted amount, and slot 8 with names looked up in
	 * both lists and the amount formatted by AppUtils; nothing is stored.
	 */
	private void confirmWithoutSave(DialogInterface dialog, int which) {
		this.values[7] = this.getString(R.string.short_payment_summary,
								this.values[1],
								this.values[2],
								this.values[0]);
		this.values[8] = this.getString(R.string.payment_summary,
								OptionItem.nameForCode(this.originItems, this.values[1]),
								OptionItem.nameForCode(this.destinationItems, this.values[2]),
								AppUtils.formatParsedAmountFr(this.values[0], 2, true));
		this.notifyCallback();
	}

	/**
	 * With no destination yet, the dialog lists plain items; once one is chosen, it shows a
	 * single-choice list with that item checked. Either way, a tap selects the tapped destination
	 * and dismisses the dialog.
	 */
	private void onDestinationClick(View ignored) {
		AppUtils.hideKeyboard(this.hostActivity);
		final var dialogBuilder = AppUtils.buildDialogFromRes(this.hostActivity,
															  R.string.select_destination);
		if (this.values[2].isEmpty()) {
			dialogBuilder.setItems(OptionItem.namesOf(this.destinationItems),
							(anyDialog,
							 index) -> onDestinationCancelSelect(anyDialog,
																 index));
		} else {
			dialogBuilder.setSingleChoiceItems(OptionItem.namesOf(this.destinationItems),
							OptionItem.indexOfCode(this.destinationItems, this.values[2]),
							(anyDialog,
							 index) -> this.onDestinationConfirmSelect(anyDialog,
																	   index));
		}
		dialogBuilder.show();
	}

	/**
	 * Returning true consumes the long press, so the field's default long-press handling does not
	 * run.
	 */
	private static boolean onDestinationLongClick(View ignored) {
		return true;
	}

	/**
	 * Order matters here. Clearing the amount fires the text watcher, which stores 0 in slot 0 and
	 * makes the clear button visible, so hiding the button must come afterwards; filterItems
	 * clears both origin and destination.
	 */
	private void resetForm(View ignored) {
		Arrays.fill(this.values, "");
		Arrays.fill(this.filled, false);
		this.amountInput.setText("");
		this.filterItems("",
						 true);
		this.busy = false;
		this.clearButton.setVisibility(View.GONE);
		this.amountInput.requestFocus();
	}

	/**
	 * The IME action moves to the first empty picker, origin before destination, and only hides
	 * the keyboard once both codes are set; returning true consumes the action.
	 */
	private boolean onAmountEditorAction(final TextView view,
										 final int actionId,
										 final KeyEvent event) {
		if (this.values[1].isEmpty()) {
			this.originInput.performClick();
		} else if (this.values[2].isEmpty()) {
			this.destinationInput.performClick();
		} else {
			AppUtils.hideKeyboard(this.hostActivity);
		}
		return true;
	}

	private static boolean onOriginLongClick(View ignored) {
		return true;
	}

	/**
	 * Mirrors onDestinationClick for the origin list; a pick goes through selectItem, which then
	 * opens the destination picker.
	 */
	private void onOriginClick(View ignored) {
		AppUtils.hideKeyboard(this.hostActivity);
		final var dialogBuilder = AppUtils.buildDialogFromRes(this.hostActivity,
															  R.string.select_origin);
		if (this.values[1].isEmpty()) {
			dialogBuilder.setItems(OptionItem.namesOf(this.originItems),
							(anyDialog,
							 index) -> this.onConfirmOriginItem(anyDialog,
																index));
		} else {
			dialogBuilder.setSingleChoiceItems(OptionItem.namesOf(this.originItems),
							OptionItem.indexOfCode(this.originItems, this.values[1]),
							(anyDialog,
							 index) -> this.onConfirmDestinationItem(anyDialog,
																	 index));
		}
		dialogBuilder.show();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.callback = null;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Any host that does not implement ItemSelectionListener fails at attach with a
		// RuntimeException whose message names that host.
		if (context instanceof ItemSelectionListener) {
			this.callback = (ItemSelectionListener) context;
		} else {
			throw new RuntimeException(this.getString(R.string.this_activity_requires_interface,
											  context.toString()));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Tells the fragment that it should present an options menu via {@link #onCreateOptionsMenu(Menu, MenuInflater)} */
		this.hostActivity = this.getActivity();
		this.setHasOptionsMenu(true);

		/* Initialize values */
		Arrays.fill(this.values, "");
		Arrays.fill(this.filled, false);

		/* Initialize values from arguments */
		if (null != this.getArguments()) {
			// mode is read under the extra_logo_id key and actionType under form_a; without
			// arguments they keep their defaults, 0 and null.
			this.mode = this.getArguments().getInt(this.getString(R.string.extra_logo_id));
			this.actionType = this.getArguments().getString(this.getString(R.string.form_a));
		}

		/* Construct repository */
		this.repository = new BeneficiaryStore(this.hostActivity);

		this.originItems = this.repository.getInstrumentosBfc(this.getString(R.string.reference));
		this.destinationItems = this.repository.getInstrumentosBfc(this.getString(R.string.reference));

		final SharedPreferences preferences = this.hostActivity.getSharedPreferences(this.getString(R.string.shared_preferences_storage),
																					 Context.MODE_PRIVATE);
		// Same Crashlytics tagging as the bank list screen: the stored device token, or the
		// R.string.empty resource as a fallback, becomes the user id.
		final var firebase = FirebaseCrashlytics.getInstance();
		final String deviceToken = preferences.getString(this.getString(R.string.device_token),
														 this.getString(R.string.empty));
		Objects.requireNonNull(deviceToken);
		firebase.setUserId(deviceToken);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
				   MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,
				 inflater);
		// Hides the search action, so this item must exist in the menu the host has inflated.
		menu.findItem(R.id.app_bar_search).setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
				   ViewGroup container,
				   Bundle savedInstanceState) {
		final var rootView = inflater.inflate(R.layout.partial_payment_form,
											  container,
											  false);

		// gain references
		this.amountLayout = rootView.findViewById(R.id.amount_layout);
		this.amountInput = rootView.findViewById(R.id.text_input_amount);
		this.originInput = rootView.findViewById(R.id.spinner_origin);
		this.destinationInput = rootView.findViewById(R.id.spinner_destination);
		this.submitButton = rootView.findViewById(R.id.submit_data);
		this.clearButton = rootView.findViewById(R.id.imageview_clear);

		this.amountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s,
										  int start,
										  int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s,
									  int start,
									  int before,
									  int count) {
				// A value that passes the amount_decimal_precision check is parsed as a long, and
				// anything else counts as 0. Typing 1500 stores 1500 in slot 0 and sets the amount
				// flag; clearing the field or typing 0 stores 0 and clears the flag.
				final var value = s.toString().trim();
				final var longValue = AppUtils.validateField(PaymentFormFragment2.this.getString(R.string.amount_decimal_precision),
															  value) ? Long.parseLong(value) : 0L;
				PaymentFormFragment2.this.filled[0] = 0L < longValue;
				PaymentFormFragment2.this.values[0] = Long.toString(longValue);
				// Any edit shows the clear button, including the edit made by resetForm, which
				// hides it again afterwards.
				PaymentFormFragment2.this.clearButton.setVisibility(View.VISIBLE);
				// With a positive amount, the hint shows it formatted by AppUtils.formatDecimalFr;
				// otherwise the plain prompt returns.
				if (PaymentFormFragment2.this.filled[0]) {
					PaymentFormFragment2.this.amountLayout.setHint(
							PaymentFormFragment2.this.getString(R.string.enter_amount_suffix,
														AppUtils.formatDecimalFr(longValue,
																				 2,
																				 true)));
				} else {
					PaymentFormFragment2.this.amountLayout.setHint(R.string.enter_amount);
				}
				PaymentFormFragment2.this.updateSubmitEnabled();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		this.amountInput.setOnEditorActionListener((textView,
													actionId,
													event) -> this.onAmountEditorAction(textView,
																						actionId,
																						event));
		this.originInput.setOnClickListener(this::onOriginClick);
		this.originInput.setOnLongClickListener(PaymentFormFragment2::onOriginLongClick);

		this.destinationInput.setOnClickListener(this::onDestinationClick);
		this.destinationInput.setOnLongClickListener(PaymentFormFragment2::onDestinationLongClick);

		this.submitButton.setOnClickListener(this::onSubmitClick);
		this.clearButton.setOnClickListener(this::resetForm);

		// Starts with focus on the amount and the clear button hidden until something is entered.
		this.amountInput.requestFocus();
		this.clearButton.setVisibility(View.GONE);

		return rootView;
	}

	/**
	 * For example, if amount and origin are set but a new origin choice has cleared the
	 * destination, the button stays disabled until a destination is picked again.
	 */
	private void updateSubmitEnabled() {
		var enabled = true;
		for (var i = 0;
			 i < 3; ++i) {
			enabled = enabled && this.filled[i];
		}
		this.submitButton.setEnabled(enabled);
	}
}
