/*
 * Shows a list of banks and, when one is tapped or passed in by the launching intent, opens
 * DetallesAfiliacionActivity with that bank's name and code, plus a logo and its description for
 * some banks. onCreate tags Crashlytics with the stored device token, reads the ad-free flag, sets
 * up the banner and the list, and then routes the intent's preselected bank through
 * openBankByCode. The list's click handler uses that same entry point. openBankByCode maps either
 * a numeric bank code or a short tag to one openBankEntry method, and each of those funnels into
 * launchDetails, which forwards the ad-free flag. The AdView created in initAds is shared with the
 * pause, resume and destroy callbacks.
 */
package net.pridabex.pagomovilsms;

import com.google.android.gms.ads.AdView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ComoMeAfilioActivity extends AppCompatActivity {
	/**
	 * Registered in a field initializer, so the launcher exists while the activity is being
	 * constructed, before onCreate runs; launchDetails is its only use in this class.
	 */
	protected final ActivityLauncher navigator = ActivityLauncher.register(this);
	/**
	 * Alias of this activity, used wherever a Context is needed, such as building each details
	 * Intent and the AdView.
	 */
	private final Context context = this;
	/**
	 * Built at construction time; initializeUi reads the bank list from it.
	 */
	private final BeneficiaryStore repository = new BeneficiaryStore(this);
	private FrameLayout adContainer;
	private AdView adView;
	/**
	 * False until onCreate reads the extra_no_ad intent extra; it decides whether ads load and is
	 * passed on to every details screen.
	 */
	private boolean adFree;

	/**
	 * Needs the layout set in onCreate, since the container comes from findViewById. The AdView is
	 * created even in ad-free mode, so onPause, onResume and onDestroy always have an object to
	 * call.
	 */
	private void initAds() {

		adContainer = findViewById(R.id.ad_container_view);
		adView = new AdView(this.context);

		// In ad-free mode the container is set to GONE, so it takes no space, and no ad SDK call
		// is made.
		if (this.adFree) {
			this.adContainer.setVisibility(View.GONE);
		} else {
			MobileAds.initialize(this);
			// Registers a single test device id in the request configuration before any ad is
			// requested.
			final List<String> testDeviceIds = Collections.singletonList("ABCDEF012345");
			final var configuration = new com.google.android.gms.ads.RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
			MobileAds.setRequestConfiguration(configuration);

			// Posting defers showAdBanner to a later turn of the UI thread's queue, after the
			// container is attached, instead of loading the banner inside onCreate.
			this.adContainer.post(this::showAdBanner);
		}
	}

	/**
	 * Every detail launch passes through here, so the details screen receives the ad-free flag
	 * under the same extra key this activity read it from.
	 */
	private void launchDetails(final Intent intentDetails) {
		intentDetails.putExtra(this.getString(R.string.extra_no_ad), this.adFree);
		this.navigator.launch(intentDetails);
	}

	/**
	 * Sends only the bank name and code; unlike entries such as openBankEntry17, it adds no logo
	 * text resource and no drawable id.
	 */
	private void openBankEntry16() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.banesco_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.banesco_code));
		this.launchDetails(intentDetails);
	}

	/**
	 * Besides name and code, passes two int resource ids: the logo description string and the logo
	 * drawable. These are ids, not the resolved text or image.
	 */
	private void openBankEntry17() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bnex_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bnex_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_bnex);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_bnex);
		this.launchDetails(intentDetails);
	}

	private void openBankEntry18() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.mercantil_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.mercantil_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_mercantil);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_mercantil);
		this.launchDetails(intentDetails);
	}

	private void openBankEntry19() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.mib_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.mib_code));
		this.launchDetails(intentDetails);
	}

	private void openBankEntry20() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.platabanca_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.platabanca_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_plata_banca);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_plata_banca);
		this.launchDetails(intentDetails);
	}

	private void openBankEntry21() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bpro_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bpro_code));
		this.launchDetails(intentDetails);
	}

	/**
	 * Fills the list from the repository's bank list and turns each tap into a call to
	 * openBankByCode with the item's key. Those keys must therefore be among the codes or tags
	 * handled there, or the tap opens nothing.
	 */
	private void initializeUi() {
		final var listView = this.<ListView>findViewById(R.id.solution_list);

		final var bancos = this.repository.getBancosByNombre();
		final var adapter = new BankOptionAdapter(this.context, bancos);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent,
										 view,
										 position,
										 id) -> {
			final var selected = adapter.getItem(position);
			this.openBankByCode(selected.getKey());
		});
	}

	private void openBankEntry22() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.sofitasa_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.sofitasa_code));
		this.launchDetails(intentDetails);
	}

	private void openBankEntry04() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bancaribe_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bancaribe_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_bancaribe);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_bancaribe);
		this.launchDetails(intentDetails);
	}

	private void openBankEntry05() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bncredito_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bncredito_code));
		this.launchDetails(intentDetails);
	}

	private void openBankEntry09() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bavenezuela_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bavenezuela_code));
		this.launchDetails(intentDetails);
	}

	private void openBankEntry10() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bvenezuela_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bvenezuela_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_bvenezuela);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_bvenezuela);
		this.launchDetails(intentDetails);
	}

	private void openBankEntry11() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bfactory_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bfactory_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_bfactory);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_bfactory);
		this.launchDetails(intentDetails);
	}

	private void openBankEntry06() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.banplus_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.banplus_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_banplus);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_banplus);
		this.launchDetails(intentDetails);
	}

	private void openBankEntry07() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bfanb_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bfanb_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_bfanb);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_bfanb);
		this.launchDetails(intentDetails);
	}

	private void openBankEntry13() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bnc_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bnc_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_bnc);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_bnc);
		this.launchDetails(intentDetails);
	}

	private void openBankEntry23() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bdt_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bdt_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_bdt);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_bdt);
		this.launchDetails(intentDetails);
	}

	/**
	 * Runs only from the post in initAds, so it never runs in ad-free mode; it hands the
	 * container, the AdView and the window manager to AppUtils.loadBannerAd.
	 */
	private void showAdBanner() {
		AppUtils.loadBannerAd(this.context, this.getWindowManager(), this.adContainer, this.adView, R.string.communications);
	}

	private void openBankEntry14() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bcv_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bcv_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_bcv);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_bcv);
		this.launchDetails(intentDetails);
	}

	private void openBankEntry15() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.caroni_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.caroni_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_caroni);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_caroni);
		this.launchDetails(intentDetails);
	}

	private void openBankEntry12() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.bic_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.bic_code));
		this.launchDetails(intentDetails);
	}

	private void openBankEntry08() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.plus_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.plus_code));
		this.launchDetails(intentDetails);
	}

	private void openBankEntry02() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.activo_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.activo_code));
		this.launchDetails(intentDetails);
	}

	private void openBankEntry03() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.miamigo_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.miamigo_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_miamigo);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_miamigo);
		this.launchDetails(intentDetails);
	}

	/**
	 * Opens the affiliation details screen that corresponds to the given bank code or tag.
	 * Unknown values do nothing.
	 *
	 * @param code The bank code or tag
	 */
	private void openBankByCode(final String code) {
		// Each bank is reachable by two keys: its four-digit numeric code and a short tag ending
		// in -afi. For example, both 0102 and bdv-afi open openBankEntry10, which sends the
		// bvenezuela name, code and logo. The key comes either from a list item or from the
		// extra_bank_selected extra read in onCreate.
		switch (code) {
			case "0156":
			case "100-afi":
				this.openBankEntry01();
				break;

			case "0191":
			case "bnc-afi":
				this.openBankEntry13();
				break;

			case "0102":
			case "bdv-afi":
				this.openBankEntry10();
				break;

			case "0163":
			case "bdt-afi":
				this.openBankEntry23();
				break;

			case "0134":
			case "ban-afi":
				this.openBankEntry06();
				break;

			case "0104":
			case "bvc-afi":
				this.openBankEntry14();
				break;

			case "0114":
			case "banc-afi":
				this.openBankEntry04();
				break;

			case "0128":
			case "car-afi":
				this.openBankEntry15();
				break;

			case "0151":
			case "bfc-afi":
				this.openBankEntry11();
				break;

			case "0166":
			case "bav-afi":
				this.openBankEntry09();
				break;

			case "0174":
			case "plus-afi":
				this.openBankEntry08();
				break;

			case "0175":
			case "bic-afi":
				this.openBankEntry12();
				break;

			case "0137":
			case "sof-afi":
				this.openBankEntry22();
				break;

			case "0105":
			case "mer-afi":
				this.openBankEntry18();
				break;

			case "0168":
			case "cre-afi":
				this.openBankEntry05();
				break;

			case "0115":
			case "ext-afi":
				this.openBankEntry17();
				break;

			case "0169":
			case "mib-afi":
				this.openBankEntry19();
				break;

			case "0177":
			case "fanb-afi":
				this.openBankEntry07();
				break;

			case "0171":
			case "act-afi":
				this.openBankEntry02();
				break;

			case "0172":
			case "ami-afi":
				this.openBankEntry03();
				break;

			case "0157":
			case "sur-afi":
				this.openBankEntry16();
				break;

			case "0108":
			case "pro-afi":
				this.openBankEntry21();
				break;

			case "0138":
			case "pla-afi":
				this.openBankEntry20();
				break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.content_afiliar_mi_bco);

		// The device token is read from the app's private preferences, falling back to the
		// R.string.empty resource when none is stored, and it becomes the Crashlytics user id so
		// crash reports carry it.
		final SharedPreferences preferences = this.getSharedPreferences(this.getString(R.string.shared_preferences_storage),
																		Context.MODE_PRIVATE);
		final var firebase = FirebaseCrashlytics.getInstance();
		final String deviceToken = preferences.getString(this.getString(R.string.device_token),
														 this.getString(R.string.empty));
		// Fails fast with a NullPointerException rather than passing null on to setUserId.
		Objects.requireNonNull(deviceToken);
		firebase.setUserId(deviceToken);

		// Defaults to showing ads when the launching intent carries no flag.
		this.adFree = this.getIntent().getBooleanExtra(this.getString(R.string.extra_no_ad),
													   false);

		/* Initialize ads */
		this.initAds();

		/* Initialize user interface */
		this.initializeUi();

		// Runs after initializeUi, so when the launcher preselected a bank the details screen
		// opens over the already built list. The string extra goes through the same switch as a
		// list tap.
		this.openBankByCode(this.getIntent().getStringExtra(this.getString(R.string.extra_bank_selected)));


	}

	@Override
	protected void onDestroy() {
		// adView is only assigned in initAds, so the null check covers an onCreate that stopped
		// before reaching it.
		if (null != this.adView) {
			this.adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The ad is paused before the activity's own pause and resumed after super.onResume, so
		// the AdView runs only while the activity is in the foreground.
		if (null != this.adView) {
			this.adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null != this.adView) {
			this.adView.resume();
		}
	}

	/**
	 * Handles both 0156 and 100-afi; built like the other logo-carrying entries, using the ac100
	 * resources and the logo_100_por_ciento drawable.
	 */
	private void openBankEntry01() {
		final var intentDetails = new Intent(this.context, DetallesAfiliacionActivity.class);
		intentDetails.putExtra(this.getString(R.string.extra_bank_name), this.getString(R.string.ac100_data));
		intentDetails.putExtra(this.getString(R.string.extra_bank_code), this.getString(R.string.ac100_code));
		intentDetails.putExtra(this.getString(R.string.extra_logo_fr_text), R.string.logo_des_ac100);
		intentDetails.putExtra(this.getString(R.string.extra_logo_id), R.drawable.logo_100_por_ciento);
		this.launchDetails(intentDetails);
	}
}
