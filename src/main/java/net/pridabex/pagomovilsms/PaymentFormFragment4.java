/*
 * Shows a two-field form whose trimmed inputs go into values[0] and values[1]. Each input is
 * checked with AppUtils.validateField, and both action buttons are enabled only while both inputs
 * pass. Either button opens one confirmation dialog at a time, guarded by dialogShowing, and saves
 * both inputs to SharedPreferences; those saved inputs are put back into the fields whenever the
 * view is built or reset. The operationType argument picks the dialog variant. Confirming builds
 * values[9] and values[10], in one variant also passes values[10] to
 * BeneficiaryStore.insertRegistro, and then hands the whole array and the clicked button's action
 * to the host, which must implement ItemCheckCancelListener.
 */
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
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PaymentFormFragment4 extends Fragment {
    private int index;
    /**
     * Eleven slots, all set to "" in onCreate so none is null. Slots 0 and 1 mirror the inputs, slots 9
     * and 10 are built on confirmation, and the whole array goes to the listener.
     */
    private final String[] values = new String[11];
    /**
     * Validity of values[0] and values[1], set by the text watchers; updateButtons enables both
     * actions only when both are true.
     */
    private final boolean[] validFlags = new boolean[2];
    private ItemCheckCancelListener listener;
    private TextInputEditText phoneInput;
    private TextInputEditText cedulaInput;
    private SharedPreferences prefs;
    /**
     * The string id of the button that opened the confirmation, passed as the second argument to
     * onItemsChecked.
     */
    private int pendingAction;
    private boolean dialogShowing = false;
    /**
     * Receives values[10] only when the first dialog variant is confirmed.
     */
    private BeneficiaryStore smsSender;
    private final Button[] actionButtons = new Button[2];
    /**
     * Comes from the fragment arguments and is compared with a fixed string in showConfirmDialog
     * to choose the dialog variant.
     */
    private String operationType;
    private FragmentActivity activity;
    private ScrollView scrollView;

    private void showConfirmDialog(int action) {
        pendingAction = action;
        // dialogShowing keeps the confirmation from being opened twice
        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(activity);

            // A matching operationType gives the dialog whose confirm also stores values[10]
            // through smsSender; any other value gives the dialog that only reports to the
            // listener. Both messages embed values[1].
            if (operationType.contentEquals(getString(2131887569))) {
                AppUtils.buildConfirmDialogWithMessage(activity,
                        2131888146,
                        getString(2131886519,
                                values[1]))
                        .setNegativeButton(R.string.Cancel,
                                this::releaseGuard)
                        .setPositiveButton(2131888157,
                                this::confirmAndSendSms)
                        .show();
            } else {
                AppUtils.buildConfirmDialogWithMessage(activity,
                        2131886680,
                        getString(2131886518,
                                values[1]))
                        .setNegativeButton(R.string.Cancel,
                                this::releaseGuardOnCancel)
                        .setPositiveButton(2131886838,
                                this::confirmWithoutSms)
                        .show();
            }
            // Runs right after the dialog is shown, so both inputs are saved whatever the user
            // then picks; onCreateView and onResetClick read them back under the same two keys.
            prefs.edit()
                    .putString(getString(2131887447),
                            values[0])
                    .putString(getString(2131887448),
                            values[1])
                    .apply();

        }
    }

    /**
     * listener can be null after onDetach() clears it. The guard is released either way, so another
     * confirmation can open.
     */
    private void finishRequest() {
        if (listener != null) {
            listener.onItemsChecked(values, pendingAction, false);
        }
        dialogShowing = false;
    }

    /**
     * Cancel of the first variant only reopens the guard; values[9] and values[10] keep whatever
     * an earlier confirmation put in them.
     */
    private void releaseGuard(DialogInterface di, int which) {
        dialogShowing = false;
    }

    /**
     * values[9] combines both inputs, while values[10] uses only values[1]. values[10] is stored
     * before finishRequest runs, so it is stored even when no listener is attached.
     */
    private void confirmAndSendSms(DialogInterface di, int which) {
        values[9] = getString(2131886532,
                values[0], values[1]);
        values[10] = getString(2131886542,
                values[1]);
        smsSender.insertRegistro(values[10]);
        finishRequest();
    }

    private void releaseGuardOnCancel(DialogInterface di, int which) {
        dialogShowing = false;
    }

    /**
     * Builds the same values[9] as confirmAndSendSms, but values[10] comes from a different string
     * and nothing is stored.
     */
    private void confirmWithoutSms(DialogInterface di, int which) {
        values[9] = getString(2131886532,
                values[0], values[1]);
        values[10] = getString(2131886541,
                values[1]);
        finishRequest();
    }

    /**
     * Field 0 is the first input and field 1 the second; any other value applies an empty edit.
     * Setting the text to "" fires the text watcher, which empties the matching slot, clears its
     * flag and so disables both buttons.
     */
    private void clearSavedField(int field, DialogInterface di, int which) {
        SharedPreferences.Editor ed = prefs.edit();
        switch (field) {
            case 0:
                ed.remove(getString(2131887447));
                phoneInput.setText("");
                break;
            case 1:
                ed.remove(getString(2131887448));
                cedulaInput.setText("");
                break;
        }
        ed.apply();
    }

    /**
     * Offers the clear dialog only when the current input passes validateField. Returning true
     * consumes the long press either way, so the view's own long-press handling does not run.
     */
    private boolean onFirstFieldLongClick(View v) {
        if (AppUtils.validateField(getString(2131887600), values[0])) {
            showClearConfirm(0);
        }
        return true;
    }

    private boolean onSecondFieldLongClick(View v) {
        if (AppUtils.validateField(getString(2131887600), values[1])) {
            showClearConfirm(1);
        }
        return true;
    }

    private void onFirstButtonClick(View v) {
        showConfirmDialog(2131886554);
    }

    private void onSecondButtonClick(View v) {
        showConfirmDialog(2131886553);
    }

    private void onResetClick(ShapeableImageView resetBtn, View v) {
        Arrays.fill(values, "");
        Arrays.fill(validFlags, false);
        scrollView.fullScroll(View.FOCUS_UP);
        // Each setText fires its watcher, so values[0], values[1] and both flags are rebuilt from
        // the saved text before the focus check below reads values[0].
        phoneInput.setText(prefs.getString(getString(2131887447), ""));
        cedulaInput.setText(prefs.getString(getString(2131887448), ""));
        dialogShowing = false;
        // Hidden only after both setText calls, because the watchers they fire make the button
        // visible.
        resetBtn.setVisibility(View.GONE);
        // An empty first input gets the focus; otherwise focus moves on to the second input.
        if (values[0].isEmpty()) {
            phoneInput.requestFocus();
        } else {
            cedulaInput.requestFocus();
        }
    }

    /**
     * Cancel passes a null listener, so it only closes the dialog and leaves the saved value in
     * place.
     */
    private void showClearConfirm(int field) {
        AppUtils.buildConfirmDialog(activity,
                2131886680,
                2131886655)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(2131888024,
                        (d, w) -> clearSavedField(field, d, w))
                .show();
    }

    /**
     * Both buttons share one state. For example, a valid first input with an empty second input
     * leaves both buttons disabled.
     */
    private void updateButtons() {
        boolean fieldsValid = validFlags[0] && validFlags[1];
        actionButtons[0].setEnabled(fieldsValid);
        actionButtons[1].setEnabled(fieldsValid);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that finishRequest skips the callback once the fragment has no host.
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement ItemCheckCancelListener makes attaching fail with a
        // RuntimeException.
        if (context instanceof ItemCheckCancelListener) {
            this.listener = (ItemCheckCancelListener) context;
        } else {
            throw new RuntimeException(getString(2131886777, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // Needed for onCreateOptionsMenu to be called, which hides two of the host's menu items
        // while this form is shown.
        setHasOptionsMenu(true);

        // Fills every slot before anything reads them, so the watchers, the dialogs and the
        // listener never see null.
        Arrays.fill(values, "");
        Arrays.fill(validFlags, false);
        Bundle args = getArguments();
        // Without arguments, index keeps 0 and operationType stays null.
        if (args != null) {
            index = args.getInt(getString(R.string.LimitNumberChars));
            operationType = args.getString(getString(R.string.PhoneNumberValidationMessage));
        }
        smsSender = new BeneficiaryStore(activity);
        // This private preferences store holds the saved inputs and the id read below.
        prefs = activity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);

        // Crash reports are tagged with the stored id, or with the fixed fallback string when none
        // is stored.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(2131887459), getString(R.string.FixedFcmSenderId))));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.TestServerItem).setVisible(false);
        menu.findItem(R.id.ConfigurationItem).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_form_fragment4, container, false);
        scrollView = view.findViewById(R.id.scroll_volatile);
        phoneInput = view.findViewById(R.id.identifier);
        cedulaInput = view.findViewById(R.id.amount);
        actionButtons[0] = view.findViewById(R.id.Pay_Button);
        actionButtons[1] = view.findViewById(R.id.Load_Prepay_Button);
        ShapeableImageView resetBtn = view.findViewById(R.id.clear);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so leading or trailing spaces neither count for validation nor get
                // saved.
                values[0] = s.toString().trim();
                validFlags[0] = AppUtils.validateField(getString(2131887461), values[0]);
                // Any edit shows the reset button, including the programmatic setText calls.
                resetBtn.setVisibility(View.VISIBLE);
                updateButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneInput.setOnLongClickListener(this::onFirstFieldLongClick);
        cedulaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[1] = s.toString().trim();
                validFlags[1] = AppUtils.validateField(getString(2131887448), values[1]);
                resetBtn.setVisibility(View.VISIBLE);
                updateButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        cedulaInput.setOnLongClickListener(this::onSecondFieldLongClick);
        actionButtons[0].setText(HtmlCompat.fromHtml(getString(R.string.LoadPrepayment),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        actionButtons[1].setText(HtmlCompat.fromHtml(getString(R.string.Pay),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        actionButtons[0].setOnClickListener(this::onFirstButtonClick);
        actionButtons[1].setOnClickListener(this::onSecondButtonClick);
        resetBtn.setOnClickListener(v -> onResetClick(resetBtn, v));

        // These setText calls fire the watchers above, so values, flags and buttons reflect the
        // restored inputs before the focus is chosen.
        phoneInput.setText(prefs.getString(getString(2131887447), ""));
        cedulaInput.setText(prefs.getString(getString(2131887448), ""));
        if (values[0].isEmpty()) {
            phoneInput.requestFocus();
        } else {
            cedulaInput.requestFocus();
        }

        // Hidden last because the watchers have just made it visible while restoring the saved
        // text.
        resetBtn.setVisibility(View.GONE);

        return view;
    }
}
