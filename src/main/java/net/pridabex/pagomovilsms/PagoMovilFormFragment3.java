/*
 * A form that collects three text fields and an amount, validates each as it is typed and hands
 * the values to the host once the user confirms. onAttach requires the host to implement
 * ItemCheckCancelListener; onCreate reads the arguments and opens the shared preferences and a
 * BeneficiaryStore; onCreateView wires text watchers that write trimmed text into values[0..3] and
 * flags into valid[0..3], then refills the three text fields from preferences. Both action buttons
 * are enabled only while all four flags hold, and each opens a confirmation dialog whose wording
 * and buttons depend on expectedAction. Confirming fills values[9] and values[10] with message
 * texts and passes the array and the chosen code to the listener.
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
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PagoMovilFormFragment3 extends Fragment{
    private FragmentActivity hostActivity;
    private int requestType;
    private ItemCheckCancelListener resultListener;
    private String expectedAction;
    //Fields
    private final String[] values = new String[4+7];//form inputs and built message texts
    /**
     * One flag per input, in the same order as values[0..3]; updateButtons needs all four to be
     * true.
     */
    private final boolean[] valid = new boolean[4];
    private ScrollView scrollView;
    private BeneficiaryStore pageSender;
    //List Buttons
    private final Button[] buttons = new Button[2];
    //Amount label
    private TextInputLayout amountLayout;
    //input fields
    private TextInputEditText firstField, secondField, thirdField, amountField;
    private SharedPreferences prefs;
    /**
     * Code of the button that opened the dialog, kept until finishRequest passes it to the
     * listener.
     */
    private int resultCode;
    /**
     * Stops a second dialog from stacking when a button is tapped again; cleared by either dismiss
     * handler, by finishRequest and by a reset.
     */
    private boolean dialogShowing = false;

    private void showConfirmDialog(int code) {
        this.resultCode = code;
        if (!dialogShowing) {
            dialogShowing = true;
            AppUtils.hideKeyboard(hostActivity);
            String message;
            // When expectedAction matches this string the dialog uses onConfirmed, which also
            // records the message; any other value gets onAltConfirmed.
            if(expectedAction.contentEquals(getString(2131887569))) {
                // The message reads the second and third fields plus the amount, which
                // AppUtils.formatParsedAmountFr turns from the whole-number string in values[3]
                // into display text without changing values[3].
                message = getString(2131886525, values[1], values[2], AppUtils.formatParsedAmountFr(values[3],2,true));
                AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131888146, message)
                        .setNegativeButton(2131886579, this::onAltDismissed)
                        .setPositiveButton(2131888157, this::onConfirmed)
                        .show();
            }
            else {
                message = getString(2131886524, values[1], values[2], AppUtils.formatParsedAmountFr(values[3],2,true));
                AppUtils.buildConfirmDialogWithMessage(hostActivity, 2131886680, message)
                        .setNegativeButton(2131886579, this::onDismissed)
                        .setPositiveButton(2131886838, this::onAltConfirmed)
                        .show();
            }
            // The three text fields are saved when the dialog opens, before the user confirms or
            // cancels, so a cancelled request still leaves them to be refilled later; the amount
            // is never saved.
            prefs.edit()
                    .putString(getString(2131887447),values[0])
                    .putString(getString(2131887448),values[1])
                    .putString(getString(2131887446),values[2])
                    .apply();
        }
    }

    /**
     * The whole eleven-slot array is passed with false; when the fragment is detached the listener
     * is null and the values are dropped, but the guard flag is still cleared.
     */
    private void finishRequest(){
        if(resultListener!=null) {
            resultListener.onItemsChecked(values, resultCode, false);
        }
        dialogShowing=false;
    }

    /**
     * values[9] is built from all four raw inputs and values[10] from the second and third fields
     * plus the formatted amount; this path writes nothing to pageSender.
     */
    private void onAltConfirmed(DialogInterface dialog, int which){
        //building message texts
        values[9] = getString(2131886536, values[0], values[1], values[2], values[3]);
        values[10] = getString(2131886547, values[1], values[2], AppUtils.formatParsedAmountFr(values[3],2,true));
        finishRequest();
    }

    private void onAltDismissed(DialogInterface dialog, int which){dialogShowing=false;}

    /**
     * Same texts as onAltConfirmed but with another template for values[10], which is stored
     * through pageSender.insertRegistro before the listener is called.
     */
    private void onConfirmed(DialogInterface dialog, int which){
        //building message texts
        values[9] = getString(2131886536, values[0], values[1], values[2], values[3]);
        values[10] = getString(2131886548, values[1], values[2], AppUtils.formatParsedAmountFr(values[3],2,true));
        pageSender.insertRegistro(values[10]);
        finishRequest();
    }

    private void onDismissed(DialogInterface dialog, int which){dialogShowing=false;}

    /**
     * field 0 to 2 selects the field and its stored key; any other value applies an empty edit.
     * Setting "" fires the field's watcher, which resets values[field] and valid[field].
     */
    private void clearField(int field, DialogInterface dialog, int which) {
        // The preference key is removed in the same call that empties the field, so a later reset
        // does not reload the removed value.
        final SharedPreferences.Editor editor = prefs.edit();
        switch(field){
            case 0:
                editor.remove(getString(2131887447));
                firstField.setText("");
                break;
            case 1:
                editor.remove(getString(2131887448));
                secondField.setText("");
                break;
            case 2:
                editor.remove(getString(2131887446));
                thirdField.setText("");
                break;
        }
        editor.apply();
    }

    /**
     * The clear dialog appears only when the current value passes the same rule the watchers apply
     * to the second and third fields; returning true consumes the long press so the view's own
     * long-press action does not also run.
     */
    private boolean clearFirstField(View v) {
        if(AppUtils.validateField(getString(2131887600), values[0]))
            confirmClear(0);
        return true;
    }

    private boolean clearSecondField(View v) {
        if(AppUtils.validateField(getString(2131887600), values[1]))
            confirmClear(1);
        return true;
    }

    private boolean clearThirdField(View v) {
        if(AppUtils.validateField(getString(2131887600), values[2]))
            confirmClear(2);
        return true;
    }

    /**
     * The two buttons differ only in the code they pass, which reaches the listener as the result
     * code.
     */
    private void onFirstButtonClick(View v){
        showConfirmDialog(2131886554);
    }

    private void onSecondButtonClick(View v) {
        showConfirmDialog(2131886553);
    }

    /**
     * Each setText below fires its watcher, which rewrites values and valid and shows the reset
     * button again, so the button is hidden only afterwards; the focus choice then reads the
     * values those watchers filled, e.g. with the first two fields saved and the third not, focus
     * goes to thirdField.
     */
    private void onResetClicked(ShapeableImageView resetView, View v){
        //clear all fields and reload the saved ones
        Arrays.fill(values, "");
        Arrays.fill(valid, false);
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        firstField.setText(prefs.getString(getString(2131887447),""));
        secondField.setText(prefs.getString(getString(2131887448),""));
        thirdField.setText(prefs.getString(getString(2131887446),""));
        amountField.setText("");
        dialogShowing=false;
        resetView.setVisibility(View.GONE);
        if(values[0].isEmpty())
            firstField.requestFocus();
        else if(values[1].isEmpty())
            secondField.requestFocus();
        else if(values[2].isEmpty())
            thirdField.requestFocus();
        else amountField.requestFocus();
    }

    //dialog asking to clear a saved field
    private void confirmClear(int field){
        // The negative button with a null listener only closes the dialog.
        AppUtils.buildConfirmDialog(hostActivity, 2131886680, 2131886655)
                .setNegativeButton(2131886579, null)
                .setPositiveButton(2131888024, (dialog, which) -> clearField(field, dialog, which))
                .show();
    }

    /**
     * Both buttons share one condition, so they enable and disable together.
     */
    private void updateButtons() {
        final boolean enabled = valid[0] && valid[1] && valid[2] && valid[3];
        buttons[0].setEnabled(enabled);
        buttons[1].setEnabled(enabled);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, finishRequest skips the callback instead of calling an
        // activity the fragment has left.
        resultListener=null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching throw, with a message built
        // from the host's toString.
        if (context instanceof ItemCheckCancelListener) {
            resultListener = (ItemCheckCancelListener) context;
        } else {
            throw new RuntimeException(getString(2131886777, context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        // Needed for onCreateOptionsMenu to be called, where two of the host's menu items are
        // hidden.
        setHasOptionsMenu(true);
        //get values
        Arrays.fill(values, "");
        Arrays.fill(valid, false);
        // Without arguments requestType stays 0 and expectedAction stays null.
        if(getArguments()!=null) {
            requestType = getArguments().getInt(getString(2131887473));
            expectedAction = getArguments().getString(getString(2131887582));
        }
        pageSender = new BeneficiaryStore(hostActivity);
        prefs = hostActivity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(2131887459), getString(2131886238))));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(2131296586).setVisible(false);
        menu.findItem(2131296553).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(2131493027, container, false);
        scrollView = result.findViewById(2131296846);
        firstField = result.findViewById(2131296934);
        secondField = result.findViewById(2131296945);
        thirdField = result.findViewById(2131296929);
        amountLayout = result.findViewById(2131297028);
        amountField = result.findViewById(2131296964);
        buttons[0] = result.findViewById(2131296347);
        buttons[1] = result.findViewById(2131296346);
        final ShapeableImageView resetButton = result.findViewById(2131296657);
        firstField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[0] = s.toString().trim();
                // The first field is checked with a different validation key than the second and
                // third.
                valid[0] = AppUtils.validateField(getString(2131887461), values[0]);
                resetButton.setVisibility(View.VISIBLE);
                updateButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        firstField.setOnLongClickListener(this::clearFirstField);
        secondField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[1] = s.toString().trim();
                valid[1] = AppUtils.validateField(getString(2131887600), values[1]);
                resetButton.setVisibility(View.VISIBLE);
                updateButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        secondField.setOnLongClickListener(this::clearSecondField);
        thirdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                values[2] = s.toString().trim();
                valid[2] = AppUtils.validateField(getString(2131887600), values[2]);
                resetButton.setVisibility(View.VISIBLE);
                updateButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        thirdField.setOnLongClickListener(this::clearThirdField);
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A worked case: "1500" passes validation, parses to 1500 and is valid; "0" parses
                // to 0 and stays invalid; text that fails validation, including empty, is stored
                // as "0", so values[3] is "0" rather than empty after clearing.
                final String existingValue = s.toString().trim();
                final long result;  //parse the value to ensure it's bigger than 0
                valid[3] = AppUtils.validateField(getString(2131887515), existingValue);
                // Only text accepted by validateField reaches Long.parseLong.
                result = valid[3] ? Long.parseLong(existingValue) : 0;
                valid[3] = result > 0;
                values[3] = Long.toString(result);
                resetButton.setVisibility(View.VISIBLE);
                // While valid, the hint shows the amount formatted by AppUtils.formatDecimalFr;
                // otherwise it returns to the plain hint.
                if (valid[3])
                    amountLayout.setHint(getString(2131887159, AppUtils.formatDecimalFr(result, 2, true)));
                else
                    amountLayout.setHint(2131887158);
                updateButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The labels are HTML resources rendered in legacy mode, so their markup shows as
        // formatting.
        buttons[0].setText(HtmlCompat.fromHtml(getString(2131886689), HtmlCompat.FROM_HTML_MODE_LEGACY));
        buttons[1].setText(HtmlCompat.fromHtml(getString(2131886688), HtmlCompat.FROM_HTML_MODE_LEGACY));
        buttons[0].setOnClickListener(this::onFirstButtonClick);
        buttons[1].setOnClickListener(this::onSecondButtonClick);
        resetButton.setOnClickListener(v -> onResetClicked(resetButton, v));
        //get from Shared prefs
        firstField.setText(prefs.getString(getString(2131887447), ""));
        secondField.setText(prefs.getString(getString(2131887448), ""));
        thirdField.setText(prefs.getString(getString(2131887446),""));
        //focus next field
        if (values[0].isEmpty())
            firstField.requestFocus();
        else if (values[1].isEmpty())
            secondField.requestFocus();
        else if (values[2].isEmpty())
            thirdField.requestFocus();
        else
            amountField.requestFocus();
        resetButton.setVisibility(View.GONE);
        return result;
    }
}
