/*
 * Exercises the splash and PIN login screens under Robolectric. MainHost supplies the application
 * and is released after every test. BeneficiaryStore reads and writes the PIN, its security
 * question and the log rows. Splash tests build SplashActivity, advance the main looper 600 ms,
 * then read the stored preferences and the intent the splash started. Login tests store PIN 1234
 * through login() before building LoginActivity, tap keypad cells by position, and check the next
 * intent, toasts, log rows and the store.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.MainHost.message;
import static net.pridabex.pagomovilsms.MainHost.next;
import static net.pridabex.pagomovilsms.PdsHost.click;
import static net.pridabex.pagomovilsms.PdsHost.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** SplashActivity and LoginActivity: S1, S2, S4, S5, S6. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private MainHost host;
    /**
     * Opened on the same application as the activities, so it sees the rows they write.
     */
    private BeneficiaryStore store;

    @Before
    public void setUp() {
        host = new MainHost();
        store = new BeneficiaryStore(host.app);
    }

    @After
    public void tearDown() {
        MainHost.release();
    }

    private SharedPreferences appPrefs() {
        // Holds the device id, referral codes and the lock and biometric flags these tests read
        // and set.
        return host.app.getSharedPreferences(host.app.getString(R.string.pref_app_key), Context.MODE_PRIVATE);
    }

    private SplashActivity splash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Moves the main looper clock by 600 ms so work the splash posts with a delay inside that
        // window runs before assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return splash;
    }

    private LoginActivity login(Intent intent) {
        // Every login() call stores PIN 1234 with its question and answer before onCreate runs, so
        // the screen finds a PIN to check.
        store.activatePin("1234", "¿Color favorito?", "azul");
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void press(LoginActivity login, int... cells) {
        GridView pad = login.findViewById(R.id.pin_keypad);
        // Cells are adapter positions, passed as both position and id with no view; one idle after
        // all taps runs the resulting work.
        for (int cell : cells) pad.performItemClick(null, cell, cell);
        PdsHost.idle();
    }

    private String lastLogRow() {
        // Index 0 is read as the newest log row.
        return store.getRegistros().get(0).getDescription();
    }

    @Test
    public void firstStartAsksForThePhonePermissionThenStoresTheDeviceIdAndOpensTheMainScreen() {
        // Denying the permission makes the splash show its explanation dialog instead of moving
        // on.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = splash(new Intent(host.app, SplashActivity.class));
        AlertDialog asked = dialog();
        assertEquals(host.app.getString(R.string.noPermisoAcceso), message(asked));

        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setImei("490154203237518");
        // Permission and IMEI are set before the positive button so the retry it triggers can read
        // them.
        click(asked, DialogInterface.BUTTON_POSITIVE);

        // The id is the SHA-1 hex of salt plus IMEI, characters 2 to 13: twelve hex digits.
        String expected = AppUtils.sha1Hex(host.app.getString(R.string.hashSalt) + "490154203237518").substring(2, 14);
        assertEquals(expected, appPrefs().getString(host.app.getString(R.string.prefTelephoneIMEI), ""));
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());

        // no IMEI: the ANDROID_ID stands in
        appPrefs().edit().clear().apply();
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setImei(null);
        splash(new Intent(host.app, SplashActivity.class));
        expected = AppUtils.sha1Hex(host.app.getString(R.string.hashSalt) + "9774d56d682e549c").substring(2, 14);
        assertEquals(expected, appPrefs().getString(host.app.getString(R.string.prefTelephoneIMEI), ""));
    }

    @Test
    public void aReferralLinkStoresItsCode() {
        // Two separate launches: "c" is stored as the personal id and "r" as the recommended id,
        // and the second launch keeps the first value.
        splash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pridabex-apps.net/pmsms?c=P0001")));
        splash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pridabex-apps.net/pmsms?r=R0002")));
        assertEquals("P0001", appPrefs().getString(host.app.getString(R.string.prefPersonalId), ""));
        assertEquals("R0002", appPrefs().getString(host.app.getString(R.string.prefRecommendedId), ""));
    }

    @Test
    public void theRightPinOpensTheMainScreenWithTheNotificationExtras() {
        // Extras keyed by string resources, as a notification would bring them; the main screen
        // must receive all three unchanged.
        Intent fromPush = new Intent(host.app, LoginActivity.class)
                .putExtra(host.app.getString(2131887738), "url")
                .putExtra(host.app.getString(2131887749), "https://pridabex-apps.net/novedades")
                .putExtra(host.app.getString(2131887572), "Novedades");
        LoginActivity login = login(fromPush);
        press(login, 0, 1, 2, 3);

        Intent main = next(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("url", main.getStringExtra(host.app.getString(2131887738)));
        assertEquals("https://pridabex-apps.net/novedades", main.getStringExtra(host.app.getString(2131887749)));
        assertEquals("Novedades", main.getStringExtra(host.app.getString(2131887572)));
        assertTrue(login.isFinishing());
    }

    @Test
    public void theKeysDrawnTwoFourSixEightEnterThePinSetOnTheMainScreen() {
        // First run: MainActivity starts the privacy policy, the two clicks accept it, SEND_SMS is
        // granted and the policy's result is delivered back, which leads to the channel dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(splash(new Intent(host.app, SplashActivity.class)))).setup().get();
        Intent asked = next(main); // first run: the privacy policy, then the SMS channel
        PoliticasPrivacidadActivity policy = Robolectric.buildActivity(PoliticasPrivacidadActivity.class, asked).setup().get();
        policy.findViewById(R.id.floatingRotulo).performClick();
        policy.findViewById(R.id.textview6).performClick();
        shadowOf(host.app).grantPermissions(Manifest.permission.SEND_SMS);
        shadowOf(main).receiveResult(asked, shadowOf(policy).getResultCode(), null);
        AlertDialog channel = dialog();
        channel.findViewById(2131296804).performClick();
        click(channel, DialogInterface.BUTTON_POSITIVE);
        // With the first-run steps done, the PIN card creates PIN 2468; the next splash then leads
        // to LoginActivity.
        main.findViewById(2131297093).performClick(); // the PIN card
        AlertDialog create = dialog();
        int[] fields = {2131296971, 2131296972, 2131296974, 2131296976};
        String[] typed = {"2468", "2468", "¿Mascota?", "Firulais"};
        for (int i = 0; i < fields.length; i++) ((TextView) create.findViewById(fields[i])).setText(typed[i]);
        click(create, DialogInterface.BUTTON_POSITIVE);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(splash(new Intent(host.app, SplashActivity.class)))).setup().get();
        ServiceIconAdapter keys = (ServiceIconAdapter) ((GridView) login.findViewById(R.id.pin_keypad)).getAdapter();
        // the art that reads 2, 4, 6 and 8
        for (int art : new int[]{R.drawable.round_looks_two_24, R.drawable.round_looks_4_24, R.drawable.round_looks_6_24, R.drawable.baseline_eight_24})
            for (int cell = 0; cell < keys.getCount(); cell++) if (keys.getItem(cell).getSecond() == art) press(login, cell);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void aSixDigitPinSavedBeforeItsLengthWasStoredStillOpensTheMainScreen() {
        // After storing a six-digit PIN, "tamano" is set to 0 on every admin row; six taps must
        // still be accepted.
        store.activatePin("123456", "¿Color favorito?", "azul");
        ContentValues noLength = new ContentValues();
        noLength.put("tamano", 0);
        store.getWritableDatabase().update("admin", noLength, null, null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        press(login, 0, 1, 2, 3, 4, 5);

        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void aWrongPinIsLoggedAndRefused() {
        LoginActivity login = login(new Intent());
        // Four taps on cell 8 do not enter 1234, so a log row and a toast follow and the screen
        // stays.
        press(login, 8, 8, 8, 8);

        assertEquals(host.app.getString(R.string.error_incorrect_pin_logged), lastLogRow());
        assertEquals(host.app.getString(R.string.error_incorrect_pin_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void theFingerprintPromptShowsWhenEnabledAndNoHardwareSetsThePreference() throws Exception {
        // With the lock on and biometrics not marked unavailable, login must show
        // androidx.biometric's fragment.
        appPrefs().edit().putBoolean(host.app.getString(R.string.pref_pinlock), true)
                .putBoolean(host.app.getString(R.string.pref_biometric_unavailable), false).apply();
        LoginActivity login = login(new Intent());
        PdsHost.idle();
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));

        // the system answers the prompt: no sensor on this device
        Object model = new ViewModelProvider(login).get(Class.forName("androidx.biometric.BiometricViewModel").asSubclass(ViewModel.class));
        Object provider = method(model, "getAuthenticationCallbackProvider");
        BiometricPrompt.AuthenticationCallback system = (BiometricPrompt.AuthenticationCallback) method(provider, "getBiometricCallback");
        system.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, "sin sensor");
        PdsHost.idle();
        // That error makes the app set the unavailable flag, so later logins skip the prompt.
        assertTrue(appPrefs().getBoolean(host.app.getString(R.string.pref_biometric_unavailable), false));
    }

    /**
     * getDeclaredMethod looks only at the target's own class, not its superclasses; setAccessible
     * allows a non-public no-argument method to be invoked.
     */
    private static Object method(Object target, String name) throws Exception {
        java.lang.reflect.Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    @Test
    public void theRightSecurityAnswerLetsTheUserChangeThePin() {
        LoginActivity login = login(new Intent());
        // Cell 9 opens the PIN recovery dialog, which shows the stored question.
        press(login, 9);
        AlertDialog recovery = dialog();
        assertTrue(((TextView) recovery.findViewById(R.id.pin_recovery_question)).getText().toString().contains("¿Color favorito?"));
        ((TextView) recovery.findViewById(R.id.pin_recovery_response)).setText(" Azul ");
        click(recovery, DialogInterface.BUTTON_POSITIVE);

        AlertDialog change = dialog();
        ((TextView) change.findViewById(R.id.pin_field_1)).setText("567890");
        ((TextView) change.findViewById(R.id.pin_field_2)).setText("567890");
        // Saving the new six-digit PIN replaces the old one and opens the main screen.
        click(change, DialogInterface.BUTTON_POSITIVE);

        assertTrue(store.checkPin("567890"));
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void theRightSecurityAnswerCanRemoveThePin() {
        LoginActivity login = login(new Intent());
        press(login, 9);
        AlertDialog recovery = dialog();
        ((TextView) recovery.findViewById(R.id.pin_recovery_response)).setText("azul");
        click(recovery, DialogInterface.BUTTON_POSITIVE);
        // The neutral button of the change dialog removes the PIN instead of changing it.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);

        assertFalse(store.hasPin());
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void aWrongSecurityAnswerIsLogged() {
        LoginActivity login = login(new Intent());
        press(login, 9);
        AlertDialog recovery = dialog();
        ((TextView) recovery.findViewById(R.id.pin_recovery_response)).setText("rojo");
        click(recovery, DialogInterface.BUTTON_POSITIVE);

        // A wrong answer is logged and the PIN is kept.
        assertEquals(host.app.getString(R.string.log_recovery_failure), lastLogRow());
        assertTrue(store.hasPin());
    }
}
