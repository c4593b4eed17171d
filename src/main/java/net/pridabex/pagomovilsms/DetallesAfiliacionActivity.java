/*
 * Shows the affiliation details screen for one bank, chosen by a bank code in the launching
 * intent's extras, which also carry a theme, a theme color and an ads-disabled flag. onCreate
 * applies the theme, tags crash reports with the stored device id and sets up the banner ad.
 * setupBank then maps the code to a title, an HTML info text, a website string and, for some
 * banks, a support string. The website link opens through AppUtils.openLink; the support link
 * opens through the activity launcher or, when marked unavailable, through a dialog that offers
 * the website instead. The AdView is paused, resumed and destroyed in step with the activity.
 */
package net.pridabex.pagomovilsms;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.RequestConfiguration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class DetallesAfiliacionActivity extends AppCompatActivity {

    /**
     * Registered when the activity object is constructed, before onCreate runs; here it only opens
     * the support link.
     */
    protected final ActivityLauncher launcher = ActivityLauncher.register(this);
    private final Context context = this;
    private FrameLayout adContainer;
    private boolean adsDisabled;
    private AdView adHelper;
    /**
     * String resource ids of the bank's website and support link; secondaryUrlResId stays 0 for
     * banks without a support link, and setupBank uses that to hide the support view.
     */
    private int urlResId = 0, secondaryUrlResId = 0;
    /**
     * Color passed to AppUtils.openLink; it is read from the extras and defaults to
     * R.color.colorPrimary.
     */
    private int themeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The theme id comes from the intent extras and falls back to R.style.Theme_PagoMovilSMS
        // when the key is missing.
        final int themeResId =
                extras.getInt(getString(R.string.theme), R.style.Theme_PagoMovilSMS);
        // Establecer el tema después de los extras
        super.setTheme(themeResId);
        // setTheme has already run by this point, so the inflated layout picks up the chosen
        // theme.
        setContentView(R.layout.activity_detalles);
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.apppreferences), MODE_PRIVATE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Crash reports are tagged with the saved device id, or with the R.string.ninguno text
        // when none was saved.
        String userId = preferences.getString(getString(
                R.string.device_id), getString(R.string.ninguno));
        Objects.requireNonNull(userId);
        crashlytics.setUserId(userId);
        // The removeads extra defaults to false, so ads load unless the caller disables them; it
        // must be read before initAds runs.
        adsDisabled = getIntent().
                getBooleanExtra(getString(R.string.removeads), false);
        initAds();
        themeColor = extras.getInt(getString(R.string.theme_color), R.color.colorPrimary);
        // A missing bank extra defaults to an empty string, which matches none of the switch
        // cases.
        String bankCode = extras.getString(getString(R.string.bank), "");
        setupBank(bankCode);
    }

    /**
     * Picks the title, body and URL resources for the bank code and then wires the views; only
     * some banks also set secondaryUrlResId for a support page.
     */
    private void setupBank(String bankCode) {
        int title = 0, content = 0;
        switch (bankCode) {
            case "bvc" -> {
                urlResId = R.string.bvc_url;
                title = R.string.bvc;
                content = R.string.bvc_info;
            }
            case "caroni" -> {
                urlResId = R.string.caroni_url;
                title = R.string.caroni;
                content = R.string.caroni_info;
            }
            case "exterior" -> {
                urlResId = R.string.exterior_url;
                title = R.string.bancoexterior;
                content = R.string.bancoexterior_info;
            }
            case "delsur" -> {
                urlResId = R.string.delsur_url;
                secondaryUrlResId = R.string.delsur_support_url;
                title = R.string.delsur;
                content = R.string.delsur_info;
            }
            case "mercantil" -> {
                urlResId = R.string.mercantil_url;
                title = R.string.mercantil;
                content = R.string.mercantil_info;
            }
            case "tesoro" -> {
                urlResId = R.string.tesoro_url;
                title = R.string.tesoro;
                content = R.string.tesoro_info;
            }
            case "provincial" -> {
                urlResId = R.string.provincial_url;
                secondaryUrlResId = R.string.provincial_support_url;
                title = R.string.provincial;
                content = R.string.provincial_info;
            }
            case "100banco" -> {
                urlResId = R.string.banco100_url;
                title = R.string.banco100;
                content = R.string.banco100_info;
            }
            case "bancamiga" -> {
                urlResId = R.string.bancamiga_url;
                title = R.string.bancamiga;
                content = R.string.bancamiga_info;
            }
            case "banplus" -> {
                urlResId = R.string.banplus_url;
                secondaryUrlResId = R.string.banplus_support_url;
                title = R.string.banplus;
                content = R.string.banplus_info;
            }
            case "bnc" -> {
                urlResId = R.string.bnc_url;
                title = R.string.bnc;
                content = R.string.bnc_info;
            }
            case "plaza" -> {
                urlResId = R.string.plaza_url;
                title = R.string.plaza;
                content = R.string.plaza_info;
            }
            case "bicentenario" -> {
                urlResId = R.string.bicentenario_url;
                secondaryUrlResId = R.string.bicentenario_support_url;
                title = R.string.bicentenario;
                content = R.string.bicentenario_info;
            }
            case "bav" -> {
                urlResId = R.string.bav_url;
                secondaryUrlResId = R.string.bav_support_url;
                title = R.string.bav;
                content = R.string.bav_info;
            }
            case "bancaribe" -> {
                urlResId = R.string.bancaribe_url;
                title = R.string.bancaribe;
                content = R.string.bancaribe_info;
            }
            case "bdv" -> {
                urlResId = R.string.bdv_url;
                title = R.string.bdv;
                content = R.string.bdv_info;
            }
            case "banesco" -> {
                urlResId = R.string.banesco_url;
                title = R.string.banesco;
                content = R.string.banesco_info;
            }
            case "banfanb" -> {
                urlResId = R.string.fanb_url;
                title = R.string.fanb;
                content = R.string.fanb_info;
            }
            case "activo" -> {
                urlResId = R.string.activo_url;
                secondaryUrlResId = R.string.activo_support_url;
                title = R.string.activo;
                content = R.string.activo_info;
            }
            case "sofitasa" -> {
                urlResId = R.string.sofitasa_url;
                secondaryUrlResId = R.string.sofitasa_support_url;
                title = R.string.sofitasa;
                content = R.string.sofitasa_info;
            }
            // The bancrecer code uses the bdlt title and info resources but keeps its own
            // bancrecer URLs.
            case "bancrecer" -> {
                urlResId = R.string.bancrecer_url;
                secondaryUrlResId = R.string.bancrecer_support_url;
                title = R.string.bdlt;
                content = R.string.bdlt_info;
            }
            case "bfc" -> {
                urlResId = R.string.bfc_url;
                title = R.string.bfc;
                content = R.string.bfc_info;
            }
            case "mibanco" -> {
                urlResId = R.string.mibanco_url;
                secondaryUrlResId = R.string.mibanco_support_url;
                title = R.string.mibanco;
                content = R.string.mibanco_info;
            }
        }
        // getSupportActionBar can return null, so the title is set only when an action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        final TextView infoText = findViewById(R.id.texto_info);
        // The info string is parsed as legacy-mode HTML, so its markup renders as styled text.
        infoText.setText(HtmlCompat.fromHtml(getString(content), HtmlCompat.FROM_HTML_MODE_LEGACY));
        final LinearLayout layout = findViewById(R.id.main_view);
        final TextView sitioWeb = findViewById(R.id.sitio_web);
        final TextView atencionCliente = findViewById(R.id.atencion_cliente);
        // Without a support resource the support link is removed from the layout entirely (GONE,
        // not just invisible).
        if (secondaryUrlResId == 0) {
            atencionCliente.setVisibility(View.GONE);
        }
        // title is reassigned inside the switch, so the lambda needs this effectively final copy.
        final int finalTitle = title;
        sitioWeb.setOnClickListener(this::onOpenSiteClick);
        atencionCliente.setOnClickListener(v -> onSupportClick(finalTitle, v));
    }

    /**
     * Opens the bank website through AppUtils.openLink, tinted with themeColor.
     */
    private void onOpenSiteClick(View view) {
        AppUtils.openLink(
                context, Uri.parse(getString(urlResId)), themeColor);
    }

    private void onSupportClick(int finalTitle, View view) {
        // A support string that contains the R.string.not_available text marks the page as
        // missing. Otherwise the string is opened as an ACTION_VIEW intent and the method returns.
        if (!getString(secondaryUrlResId).contains(
                getString(R.string.not_available))) {
            launcher.launch(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(secondaryUrlResId))));
            return;
        }
        // Non-cancelable dialog with the bank name formatted into its message; the positive button
        // falls back to the main website.
        new AlertDialog.Builder(context)
                .setTitle(finalTitle)
                .setCancelable(false)
                .setMessage(getString(R.string.content_not_available,
                        getString(finalTitle)))
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.abrir_sitio, this::onOpenSiteConfirm)
                .show();
    }

    /**
     * Positive-button handler of the unavailable dialog; it opens the same website as
     * onOpenSiteClick.
     */
    private void onOpenSiteConfirm(DialogInterface dialog, int which) {
        AppUtils.openLink(
                context, Uri.parse(getString(urlResId)), themeColor);
    }

    /**
     * Loads the banner into adContainer, using the AdView created in initAds and the activity's
     * window manager.
     */
    private void loadBanner() {
        AppUtils.loadBannerAd(context,
                getWindowManager(),
                adContainer,
                adHelper,
                R.string.banner_test_ad_id);
    }

    private void initAds() {
        adContainer = findViewById(R.id.adContainer);
        // The AdView is created even when ads are disabled, so onPause, onResume and onDestroy
        // always have an instance to act on.
        adHelper = new AdView(context);
        if (adsDisabled) {
            adContainer.setVisibility(View.GONE);
        } else {
            // MobileAds is initialised and configured only on the ads-enabled path.
            MobileAds.initialize(this);
            // The listed id is registered as a test device through a request configuration, which
            // is applied globally before any ad is requested.
            List<String> testDeviceIds = Collections.singletonList("ABCDEF012345");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceIds)
                            .build();
            MobileAds.setRequestConfiguration(configuration);
            // Loading is posted to the container's message queue, so it runs after the current
            // setup work finishes rather than inline.
            adContainer.post(this::loadBanner);
        }
    }

    /**
     * The ad is paused before the activity pauses and resumed after the activity resumes.
     */
    @Override
    protected void onPause() {
        if (adHelper != null) {
            adHelper.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adHelper != null) {
            adHelper.resume();
        }
    }

    /**
     * Destroys the AdView before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (adHelper != null) {
            adHelper.destroy();
        }
        super.onDestroy();
    }
}
