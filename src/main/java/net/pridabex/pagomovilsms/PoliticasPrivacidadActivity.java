/*
 * Shows the privacy policy with fee figures from the stored fee table and makes the user tick an
 * acceptance box before continuing. The checkbox toggles the continue text's enabled state and
 * colours. Cancel finishes with result code 16, while continue finishes with RESULT_CANCELED, and
 * only when the box is ticked.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

public class PoliticasPrivacidadActivity extends androidx.appcompat.app.AppCompatActivity {

    private final Context context = this;

    /**
     * Reapplies the text colour and compound-drawable tint from AppUtils.buildColorStateList after
     * the enabled change, so the control's look follows the checkbox.
     */
    private void onAcceptToggled(TextView continueText, CompoundButton compoundButton, boolean checked) {
        continueText.setEnabled(checked);
        continueText.setTextColor(AppUtils.buildColorStateList(context));
        TextViewCompat.setCompoundDrawableTintList(continueText, AppUtils.buildColorStateList(context));
    }

    private void onCancelClick(View view) {
        setResult(16);
        finish();
    }

    /**
     * Taps while the box is unchecked are ignored, and the activity stays open.
     */
    private void onContinueClick(CheckBox cb, View view) {
        if (cb.isChecked()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_politicas_privacidad);

        SharedPreferences preferences = getSharedPreferences(getString(R.string.NombrePref), MODE_PRIVATE);
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(
                preferences.getString(getString(R.string.PARAM_ID_USUARIO), getString(R.string.default_id_usr))));
        TextView textValorComision = findViewById(R.id.textValorComision);
        CheckBox cbAcceptPrivacity = findViewById(R.id.floatingRotulo);
        TextView continueText = findViewById(R.id.textview6);
        // The fee table string comes from preferences, with a resource default when none is
        // stored.
        FeeSchedule feeSchedule = new FeeSchedule(preferences.getString(
                getString(R.string.PARAM_TABLA_COMISION),
                getString(R.string.PARAM_TABLA_COMISION_DEFAULT)));
        // Rates are multiplied by 100 and shown as percentages with one decimal (0.015 becomes
        // 1.5), and amounts use two decimals; each amount is passed twice to fill two placeholders
        // in policy_body.
        textValorComision.setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.policy_body,
                AppUtils.formatDecimalFr(feeSchedule.getPrimaryRate() * 100, 1, true),
                AppUtils.formatDecimalFr(feeSchedule.getPrimaryAmount(), 2, true),
                AppUtils.formatDecimalFr(feeSchedule.getPrimaryAmount(), 2, true),
                AppUtils.formatDecimalFr(feeSchedule.getSecondaryRate() * 100, 1, true),
                AppUtils.formatDecimalFr(feeSchedule.getSecondaryAmount(), 2, true),
                AppUtils.formatDecimalFr(feeSchedule.getSecondaryAmount(), 2, true)
        ), androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY));
        cbAcceptPrivacity.setOnCheckedChangeListener(
                (compoundButton, checked) -> onAcceptToggled(continueText, compoundButton, checked));
        findViewById(R.id.btnCancelar2).setOnClickListener(this::onCancelClick);
        continueText.setOnClickListener(view -> onContinueClick(cbAcceptPrivacity, view));
    }
}
