package net.pridabex.pagomovilsms;

import app.host.ItemCheckListener;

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

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Objects;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass with a form that registers a code through the host activity.
 */
@SuppressLint("InflateParams")
public class RegisterFragment extends Fragment {

    private FragmentActivity hostActivity;
    private int mode;
    private ItemCheckListener callback;
    private int selectedOption;
    private SharedPreferences prefs;
    private ShapeableImageView statusIcon;
    private final Button[] buttons = new Button[2];
    private TextInputEditText codeInput;
    private BeneficiaryStore historyStore;
    private String expectedText;
    private final String[] values = new String[9];
    private boolean valid = false;
    private boolean busy = false;

    /**
     * Sets host activity.
     *
     * @param context host activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ItemCheckListener) {
            callback = (ItemCheckListener) context;
        } else {
            throw new RuntimeException(getString(R.string.must_implement, context.toString()));
        }
    }

    /**
     * Removes host activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * Creates actual fragment.
     *
     * @param savedState Last saved result if garbage collector had already disposed previous
     *                   instance
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        hostActivity = requireActivity();
        setHasOptionsMenu(true);
        Arrays.fill(values, "");
        if (getArguments() != null) {
            mode = getArguments().getInt(getString(R.string.mode_flag));
            expectedText = getArguments().getString(getString(R.string.key_flow_type));
        }
        historyStore = new BeneficiaryStore(hostActivity);
        prefs = hostActivity.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.device_key_name), getString(R.string.device_key_default))));
    }

    /**
     * Hides irrelevant menu entries.
     *
     * @param menu     Action bar menu to be inflated
     * @param inflater Menu resource creator
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_balance).setVisible(false);
    }

    /**
     * Creates actual fragment UI layout.
     *
     * @param inflater      Contextual layout resources creator.
     * @param container     Nested fragment parent (null if it is not a child)
     * @param savedInstance Last saved result if garbage collector had already disposed previous
     *                      instance
     * @return Actual fragment UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View currentView = inflater.inflate(R.layout.recharge_form_register_fragment, container, false);
        codeInput = currentView.findViewById(R.id.codeInput);
        buttons[0] = currentView.findViewById(R.id.btnOpt1);
        buttons[1] = currentView.findViewById(R.id.btnOpt2);
        statusIcon = currentView.findViewById(R.id.clearIcon);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[0] = s.toString().trim();
                valid = AppUtils.isNumericOfLength(values[0], 4);
                statusIcon.setVisibility(View.VISIBLE);
                updateButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        codeInput.setOnLongClickListener(this::onFieldLongClick);
        buttons[0].setText(HtmlCompat.fromHtml(getString(R.string.second_opt_upper), HtmlCompat.FROM_HTML_MODE_LEGACY));
        buttons[1].setText(HtmlCompat.fromHtml(getString(R.string.third_opt_upper), HtmlCompat.FROM_HTML_MODE_LEGACY));
        buttons[0].setOnClickListener(this::onOptionOneClick);
        buttons[1].setOnClickListener(this::onOptionTwoClick);
        statusIcon.setOnClickListener(this::onIconClick);
        codeInput.setText(prefs.getString(getString(R.string.stored_fiscal_code), ""));
        codeInput.requestFocus();
        statusIcon.setVisibility(View.GONE);
        return currentView;
    }

    /**
     * Shows dialog prompting input confirmation.
     *
     * @param title option string id passed on to the host
     */
    private void showOptionDialog(int title) {
        selectedOption = title;
        if (!busy) {
            busy = true;
            AppUtils.hideKeyboard(hostActivity);
            if (expectedText.contentEquals(getString(R.string.dist))) {
                String message = getString(R.string.distributor_confirm, values[0]);
                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.new_service, message).setNegativeButton(R.string.cancel, this::onFirstDialogCancel).setPositiveButton(R.string.confirm_uppercase, this::onFirstDialogConfirm).show();
            } else {
                String message = getString(R.string.affiliate_confirm, values[0]);
                AppUtils.buildConfirmDialogWithMessage(hostActivity, R.string.confirm_label, message).setNegativeButton(R.string.cancel, this::onSecondDialogCancel).setPositiveButton(R.string.accept, this::onSecondDialogConfirm).show();
            }
            prefs.edit().putString(getString(R.string.stored_fiscal_code), values[0]).apply();
        }
    }

    /**
     * Copies user input to main activity.
     */
    private void notifyCallback() {
        if (callback != null) {
            callback.onItemsChecked(values, selectedOption, false);
        }
        busy = false;
    }

    /**
     * Dismisses first dialog doing nothing.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onFirstDialogCancel(DialogInterface dialog, int which) {
        busy = false;
    }

    /**
     * Closes first dialog passing new distributor data.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onFirstDialogConfirm(DialogInterface dialog, int which) {
        values[7] = getString(R.string.dist_intent, values[0]);
        values[8] = getString(R.string.new_dist_msg, values[0]);
        historyStore.insertRegistro(values[8]);
        notifyCallback();
    }

    /**
     * Dismisses second dialog doing nothing.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onSecondDialogCancel(DialogInterface dialog, int which) {
        busy = false;
    }

    /**
     * Closes second dialog passing new affiliate data.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onSecondDialogConfirm(DialogInterface dialog, int which) {
        values[7] = getString(R.string.dist_intent, values[0]);
        values[8] = getString(R.string.aff_intent, values[0]);
        notifyCallback();
    }

    /**
     * Deletes previous field value.
     *
     * @param dialog dialog object
     * @param which  button clicked (ignored)
     */
    private void onClearConfirm(DialogInterface dialog, int which) {
        prefs.edit().remove(getString(R.string.stored_fiscal_code)).apply();
        codeInput.setText("");
        statusIcon.setVisibility(View.GONE);
    }

    /**
     * Offers to clear the stored value on long click when valid.
     *
     * @param view clicked field
     */
    private boolean onFieldLongClick(View view) {
        if (AppUtils.validateField(getString(R.string.rnc), values[0])) {
            showClearDialog();
        }
        return true;
    }

    /**
     * Asks for confirmation with the first option.
     *
     * @param view first option button
     */
    private void onOptionOneClick(View view) {
        showOptionDialog(R.string.input_valid);
    }

    /**
     * Asks for confirmation with the second option.
     *
     * @param view second option button
     */
    private void onOptionTwoClick(View view) {
        showOptionDialog(R.string.input_conf);
    }

    /**
     * Resets the form.
     *
     * @param view clicked field
     */
    private void onIconClick(View view) {
        Arrays.fill(values, "");
        codeInput.setText(prefs.getString(getString(R.string.stored_fiscal_code), ""));
        busy = false;
        statusIcon.setVisibility(View.GONE);
        codeInput.requestFocus();
    }

    /**
     * Shows dialog for confirm deleting previous value.
     */
    private void showClearDialog() {
        AppUtils.buildConfirmDialog(hostActivity, R.string.confirm_label, R.string.confirm_edit).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.yes, this::onClearConfirm).show();
    }

    /**
     * Enables the option buttons only when the code is valid.
     */
    private void updateButtons() {
        buttons[0].setEnabled(valid);
        buttons[1].setEnabled(valid);
    }
}
