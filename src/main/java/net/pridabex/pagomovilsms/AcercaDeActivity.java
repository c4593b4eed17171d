/*
 * Shows the about screen: it sets the layout, tags crash reports with the stored user id and fills
 * the title label with a fixed version string. It then wires each button to an action. Two buttons
 * open InstruccionesActivity, with extras chosen from the isUruguay flag of the starting intent
 * and a stored setting. One button shares a text through a chooser, and the rest open URIs taken
 * from string resources. Every launch goes through the ActivityLauncher built at construction,
 * except the mail link, which goes through AppUtils.openUri.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

public class AcercaDeActivity extends AppCompatActivity {
    private final Context context = this;
    /**
     * Created during construction, before onCreate runs, so every click handler below can use it.
     */
    protected final ActivityLauncher resultLauncher = ActivityLauncher.register(this);
    private SharedPreferences settingsPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492892);
        // Defaults to false when the starting intent has no such extra; both instruction buttons'
        // listeners capture this value.
        boolean isUruguay = this.getIntent().getBooleanExtra(this.getString(2131887385), false);
        this.settingsPrefs = this.getSharedPreferences(this.getString(2131888068), MODE_PRIVATE);
        // getString falls back to the default resource string when no id is stored, so crash
        // reports get an id even before one is saved.
        FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(this.settingsPrefs.getString(this.getString(2131887459), this.getString(2131886238))));
        TextView appName = this.findViewById(R.id.textView_About);
        // The version is a fixed literal formatted into the string resource, not read from the
        // installed package.
        appName.setText(this.getString(2131888200, "0.1.70"));
        this.findViewById(R.id.PagoMovilAd).setOnClickListener((View v) -> this.openFirstInstructions(isUruguay, v));
        this.findViewById(R.id.PagoSmsA).setOnClickListener((View v) -> this.openSecondInstructions(isUruguay, v));
        this.findViewById(R.id.rccc2).setOnClickListener(this::shareApp);
        this.findViewById(R.id.AcercaDePagoM).setOnClickListener(this::openFirstLink);
        this.findViewById(R.id.intruccionesPds).setOnClickListener(this::openSecondLink);
        this.findViewById(R.id.ComoR).setOnClickListener(this::openThirdLink);
        this.findViewById(R.id.SoporteV).setOnClickListener(this::onSupportClick);
        this.findViewById(R.id.CUso).setOnClickListener(this::openFourthLink);
        this.findViewById(R.id.SoporteVe).setOnClickListener(this::onSupportAltClick);
        this.findViewById(R.id.Correo).setOnClickListener(this::openMailLink);
    }

    /**
     * Fills the same four extras as openSecondInstructions, differing in the fixed int and in the
     * last extra's value.
     */
    private void openFirstInstructions(boolean isUruguay, View v) {
        Intent FTU = new Intent(this.context, InstruccionesActivity.class);
        FTU.putExtra(this.getString(2131887385), isUruguay);
        FTU.putExtra(this.getString(2131887742), 2131888126);
        FTU.putExtra(this.getString(2131887776), false);
        // The last extra is 5 only when isUruguay is set and the stored setting is true; otherwise
        // it is 3 for isUruguay and 4 without it. For example, isUruguay true with the setting
        // never saved gives 3.
        if (isUruguay && this.settingsPrefs.getBoolean(this.getString(2131887779), false)) {
            FTU.putExtra(this.getString(2131887740), 5);
        } else {
            FTU.putExtra(this.getString(2131887740), isUruguay ? 3 : 4);
        }
        this.resultLauncher.launch(FTU);
    }

    private void openSecondInstructions(boolean isUruguay, View v) {
        Intent SMSU = new Intent(this.context, InstruccionesActivity.class);
        SMSU.putExtra(this.getString(2131887385), isUruguay);
        SMSU.putExtra(this.getString(2131887742), 2131887885);
        SMSU.putExtra(this.getString(2131887776), false);
        // Unlike the first instructions button, this one always sends 6, whatever isUruguay and
        // the stored setting are.
        SMSU.putExtra(this.getString(2131887740), 6);
        this.resultLauncher.launch(SMSU);
    }

    private void shareApp(View v) {
        Intent rApp = new Intent(Intent.ACTION_SEND);
        // The MIME type, the shared text and the chooser title all come from string resources.
        rApp.setType(this.getString(2131888129));
        rApp.putExtra(Intent.EXTRA_TEXT, this.getString(2131887884));
        rApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.resultLauncher.launch(Intent.createChooser(rApp, this.getString(2131886648)));
    }

    private void openFirstLink(View v) {
        this.resultLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(2131888178))));
    }

    private void openSecondLink(View v) {
        this.resultLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(2131888185))));
    }

    private void openThirdLink(View v) {
        this.resultLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(2131888184))));
    }

    /**
     * Both support buttons end in openSupportPage and open the same URI.
     */
    private void onSupportClick(View v) {
        this.openSupportPage();
    }

    private void openFourthLink(View v) {
        this.resultLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(2131888180))));
    }

    private void onSupportAltClick(View v) {
        this.openSupportPage();
    }

    private void openMailLink(View v) {
        // This is the only link that goes through AppUtils.openUri rather than the result
        // launcher.
        AppUtils.openUri(this.context, Uri.parse(this.getString(2131888181)));
    }

    private void openSupportPage() {
        this.resultLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(2131888176))));
    }
}
