/*
 * Displays one instruction screen whose text, theme, title and ad setting come from the launching
 * intent, with an AdMob banner and a "don't show again" checkbox. onCreate applies the theme,
 * loads the commission schedule from shared preferences, sets up ads, and chooses and formats the
 * HTML instruction text by an integer id. The ad view is created in initAds and then paused,
 * resumed and destroyed with the activity. onDestroy stores the checkbox choice under a preference
 * key named in the intent.
 */
package net.pridabex.pagomovilsms;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.RequestConfiguration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.gms.ads.MobileAds;

import java.util.Collections;
import java.util.Objects;

public class InstruccionesActivity extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Created in initAds even when ads are disabled, so the lifecycle callbacks only skip it
	 * before onCreate has run.
	 */
	private AdView adHelper;

	private SharedPreferences prefs;
	private CheckBox dontShowCheck;
	private int accentColor;
	private FrameLayout adContainer;
	/**
	 * Read from the intent before initAds, which uses it to hide the container instead of loading
	 * a banner.
	 */
	private boolean adsDisabled;

	/**
	 * Muestra el banner de Google AdMob
	 */
	private void showBanner() {
		AppUtils.loadBannerAd(
			activityContext, getWindowManager(), adContainer, adHelper,
			R.string.instruc_banner_id
		);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adHelper != null)
			adHelper.resume();
	}

	@Override
	protected void onPause() {
		if (adHelper != null)
			adHelper.pause();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Only a checked box writes anything: false is stored under the key whose string resource
		// id came in the intent. An unchecked box leaves the previous value as it was.
		if (dontShowCheck.isChecked())
			prefs.edit().putBoolean(
				getString(getIntent().getIntExtra(getString(R.string.intent_instrucciones_pref_id), 0)),
				false
			).apply();

		if (adHelper != null)
			adHelper.destroy();

		super.onDestroy();
	}

	/**
	 * Inicializa el código relativo a los anuncios según las necesidades del Activity.
	 */
	private void initAds() {
		adContainer = findViewById(R.id.ads_framelayout_container);

		adHelper = new AdView(activityContext);

		if (adsDisabled)
			adContainer.setVisibility(View.GONE);
		else {
			MobileAds.initialize(this);
			final RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(
				Collections.singletonList("ABCDEF012345")
			).build();
			MobileAds.setRequestConfiguration(requestConfiguration);

			// Posting defers showBanner to a later UI-thread pass, after the container is
			// attached, instead of loading the banner inside onCreate.
			adContainer.post(this::showBanner);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final Bundle bundle = intent.getExtras();
		// The theme has to be applied before setContentView so the inflated layout uses it; the
		// dark action-bar theme is the fallback.
		super.setTheme(bundle.getInt(getString(R.string.intent_themeId),
									 R.style.Theme_PagoMovilSMS_DarkActionBarOscuro));
		setContentView(R.layout.activity_instrucciones);

		accentColor = bundle.getInt(
			getString(R.string.intent_accentColor),
			R.color.accentColorOscuro
		);

		prefs = getSharedPreferences(
			getString(R.string.preferencesFilename),
			MODE_PRIVATE
		);

		// The commission setting is a single stored string, with a default resource when none is
		// saved, and FeeSchedule parses it into the rates and amounts used by cases 1, 2 and 6.
		final FeeSchedule feeSchedule = new FeeSchedule(
			prefs.getString(
				getString(R.string.pref_key_commissions),
				getString(R.string.pref_value_commissions)
			)
		);

		// Envía a Crashlytics el valor guardado en las preferencias.
		com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(
			prefs.getString(
				getString(R.string.pref_bancosversion_key),
				getString(R.string.pref_bancosperiodicidad_default)
			)
		));

		adsDisabled = intent.getBooleanExtra(getString(R.string.intent_adsDisabled), false);

		// Qué instrucciones mostrar
		final int instruccionesId = intent.getIntExtra(getString(R.string.intent_instrucciones_id), 0);

		// Must come after adsDisabled is read on the line above, or the banner would load
		// regardless of the intent.
		initAds();

		// Las instrucciones
		final TextView textoInstrucciones = findViewById(R.id.textViewInstrucciones);

		// El check para mostrar u ocultar estas instrucciones la próxima vez
		dontShowCheck = findViewById(R.id.checkBoxDontShow);

		// The title defaults to the generic instructions title; a missing subtitle extra passes
		// null.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(
				getString(intent.getIntExtra(
					getString(R.string.intent_titleResId),
					R.string.title_activity_instrucciones
				))
			);
			getSupportActionBar().setSubtitle(intent.getStringExtra(getString(R.string.intent_subtitle)));
		}

		// El string de instrucciones se selecciona por id. Estos strings contienen marcadores
		// de posición para formatear los valores de comisiones actuales.
		final String instruccionesString;

		// Cases 1, 2 and 6 fill six placeholders in the same order: primary rate times 100 with
		// one decimal, then the primary amount twice with two decimals, then the secondary values
		// the same way. For example, a rate of 0.003 is shown as 0,3. Cases 3 and 4 pass fixed
		// text values, and case 5 takes no arguments. Any other id uses a string resource id
		// supplied in the intent.
		switch (instruccionesId) {
			case 1:
				instruccionesString = getString(
					R.string.instrucciones_bancos_doble,
					AppUtils.formatDecimalFr(
						feeSchedule.getPrimaryRate() * 100,
						1, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getPrimaryAmount(),
						2, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getPrimaryAmount(),
						2, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getSecondaryRate() * 100,
						1, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getSecondaryAmount(),
						2, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getSecondaryAmount(),
						2, true
					)
				);
				break;
			case 2:
				instruccionesString = getString(
					R.string.instrucciones_bancos_doble_contacto,
					AppUtils.formatDecimalFr(
						feeSchedule.getPrimaryRate() * 100,
						1, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getPrimaryAmount(),
						2, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getPrimaryAmount(),
						2, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getSecondaryRate() * 100,
						1, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getSecondaryAmount(),
						2, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getSecondaryAmount(),
						2, true
					)
				);
				break;
			case 3:
				instruccionesString = getString(R.string.instrucciones_propio_envio, "50", "80");
				break;
			case 4:
				instruccionesString = getString(R.string.instrucciones_propio_recepcion, "50", "80");
				break;
			case 5:
				instruccionesString = getString(R.string.instrucciones_escaneo);
				break;
			case 6:
				instruccionesString = getString(
					R.string.instrucciones_bancos,
					AppUtils.formatDecimalFr(
						feeSchedule.getPrimaryRate() * 100,
						1, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getPrimaryAmount(),
						2, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getPrimaryAmount(),
						2, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getSecondaryRate() * 100,
						1, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getSecondaryAmount(),
						2, true
					),
					AppUtils.formatDecimalFr(
						feeSchedule.getSecondaryAmount(),
						2, true
					)
				);
				break;
			default:
				instruccionesString = getString(intent.getIntExtra(getString(R.string.intent_instrucciones_res_id), 0));
		}

		// A flag value of 0 is legacy HTML mode, so block tags in the resource become separate
		// paragraphs.
		textoInstrucciones.setText(HtmlCompat.fromHtml(instruccionesString,
												0
		));

		// ¿Se muestra el checkbox "No volver a mostrar"?
		dontShowCheck.setVisibility(
			intent.getBooleanExtra(getString(R.string.intent_enableDontShow),
								   true
			) ? View.VISIBLE : View.GONE
		);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_instrucciones, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		final int id = item.getItemId();

		// finish() only schedules closing, so the item is still passed on to super afterwards.
		if (id == R.id.action_done)
			finish();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Initialized during construction and used by the ad code as the activity context.
	 */
	private final Context activityContext = this;
}
