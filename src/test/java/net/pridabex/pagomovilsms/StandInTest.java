/*
 * Robolectric tests that run the app's splash and main screens against a local WebService on the
 * loopback address, reached through the JVM's HTTP and HTTPS proxy properties. host() starts a
 * fresh server and seeds preferences before each test, and stop() undoes every global setting it
 * changed. launch() and startMain() build the activities and poll the main looper with await(),
 * since the app's requests finish on other threads. Tests first shape the server's answer with
 * block, order or its settings map, then compare the form it logged under the endpoint's name with
 * what the app stored or showed.
 */
package net.pridabex.pagomovilsms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The jobs that talk to the web service at start (S3, M2), the display name (M21) and polls (M25). */
@RunWith(RobolectricTestRunner.class)
public class StandInTest {

    /**
     * The application Robolectric builds for each test; every preference file and string below
     * comes from it.
     */
    private Application app;
    /**
     * Started in host() and stopped in stop(), so each test sees an empty server with its default
     * settings.
     */
    private WebService server;
    /**
     * Preference file holding the device user id the tests compare against and the values the app
     * keeps from server replies.
     */
    private SharedPreferences settings;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both providers are created before any activity, as a device does at process start, so
        // Firebase and Picasso are set up before the first screen.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Robolectric's application denies permissions until they are granted, so the phone-state
        // permission is granted before any screen checks it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A fixed ANDROID_ID keeps this secure setting the same in every run.
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The app reaches the stand-in through settings only: secure connection off, the JVM's proxy on it.
        server = WebService.start(0);
        // These properties are JVM-wide, so stop() must clear them or later tests in the same JVM
        // would send their traffic to a closed port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.tlsPort()));
        // The default HTTPS factory now trusts only the certificates the server makes for each
        // CONNECT host; stop() restores the JVM default.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(WebService.trust());
        // apply() updates the in-memory map at once, so the splash built later reads these values
        // even before they reach disk.
        app.getSharedPreferences(app.getString(2131888067), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(2131887751), false)
                .putString(app.getString(2131887582), app.getString(2131887569)) // SMS mode chosen before
                .apply();
        // A separate preference file from the one edited above, opened under a different resource
        // name.
        settings = app.getSharedPreferences(app.getString(2131888068), Context.MODE_PRIVATE);
        settings.edit().putBoolean(app.getString(2131887372), true).apply(); // privacy policy accepted before
    }

    @After
    public void stop() {
        // Cleared before stopping, so no later test's connections go through this test's proxy
        // ports.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // SSLSocketFactory.getDefault() is the JVM's own default factory, so later HTTPS in this
        // JVM trusts the usual certificate roots again.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault());
        // Closes both the HTTP server and the socket that takes CONNECT.
        server.stop();
    }

    /**
     * Runs up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 seconds of
     * wall time at most, so results posted by the app's background threads get run; the final
     * assert fails the test when the condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the launcher does: the splash, then the activity it starts (it waits for the unlock check). */
    private Intent launch(Intent pushExtras) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, pushExtras).setup().get();
        // Advances the looper's clock by 600 ms, running the splash's delayed messages that fall
        // due by then.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        // The splash may start its next activity only after a check done off the main thread, so
        // this waits, peeking without consuming the intent.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a later launch() reads only the activity
        // it started itself.
        return shadowOf(splash).getNextStartedActivity();
    }

    private String userId() {
        // Gives "" until the app has stored an id, which is why several tests launch once before
        // using it.
        return settings.getString(app.getString(2131887459), "");
    }

    private MainActivity startMain() throws InterruptedException {
        // The intent the splash started is passed on, so MainActivity gets the same extras as it
        // would on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch(null)).setup().get();
        // Waits both for the startup check to reach the server and for the prices string from its
        // reply to be stored, which shows the reply was read, not just sent.
        await(() -> server.last("buscarActualizacion") != null
                && server.settings.get("precios").equals(settings.getString(app.getString(2131887476), "")));
        // One more idle runs the UI work posted after the reply, such as dialogs, before the test
        // looks at the screen.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static AlertDialog latestDialog() {
        // Idling first shows dialogs still queued on the looper before the latest one is read.
        shadowOf(getMainLooper()).idle();
        // Throws ClassCastException when the latest dialog is not an androidx AlertDialog; when
        // none was shown it returns null and message() then fails.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // AlertDialog shows its message text in the view with the framework id
        // android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Three starts: the first stores the device id, the second takes a lock from push extras, the
     * third asks verificarDesbloqueo; block() was never called, so the server answers code 200 and
     * the app lifts the lock.
     */
    @Test
    public void s3_aRemoteLockIsLiftedAtStartWhenTheServerAllowsIt() throws Exception {
        launch(null); // the first start stores the device id
        Intent push = new Intent().putExtra(app.getString(R.string.type), "bloqueo-desbloqueo")
                .putExtra(app.getString(R.string.prefBiometric), "1")
                .putExtra(app.getString(R.string.prefBiometricReason), "robo");
        launch(push); // the lock arrives by push
        SharedPreferences appPrefs = app.getSharedPreferences(app.getString(R.string.pref_app_key), Context.MODE_PRIVATE);
        assertTrue(appPrefs.getBoolean(app.getString(R.string.prefBiometric), false));

        Intent next = launch(null);

        // The server logs every form under its endpoint name; the app sends the device id under
        // the prefTelephoneIMEI field name.
        assertEquals(userId(), server.last("verificarDesbloqueo").get(app.getString(R.string.prefTelephoneIMEI)));
        // Lifting removes the keys rather than setting them false, so contains() is false for both
        // the flag and its reason.
        assertFalse(appPrefs.contains(app.getString(R.string.prefBiometric)));
        assertFalse(appPrefs.contains(app.getString(R.string.prefBiometricReason)));
        // After a successful check the splash still goes on to MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * block() makes verificarDesbloqueo answer 403 and buscarActualizacion report bloqueado 1 for
     * this id, so the lock set below must survive the start.
     */
    @Test
    public void aBlockedDeviceStaysLockedAndTheMainScreenSaysSo() throws Exception {
        launch(null);
        server.block(userId(), true);
        SharedPreferences appPrefs = app.getSharedPreferences(app.getString(R.string.pref_app_key), Context.MODE_PRIVATE);
        // The lock is set straight in preferences here, not through a push.
        appPrefs.edit().putBoolean(app.getString(R.string.prefBiometric), true).apply();

        Robolectric.buildActivity(MainActivity.class, launch(null)).setup();
        // Checked right after setup: the denied unlock check has not cleared the flag.
        assertTrue(appPrefs.getBoolean(app.getString(R.string.prefBiometric), false));
        // Polled, since this flag in settings is stored only after a background request returns.
        await(() -> settings.getBoolean(app.getString(2131887435), false));

        // The support phone comes from the server's settings map, so changing telefono_soporte
        // there changes this expectation.
        assertEquals(server.settings.get("telefono_soporte"), settings.getString(app.getString(2131887586), ""));
        AlertDialog dialog = latestDialog();
        // The lock dialog's text names both the device id and the support phone.
        assertTrue(message(dialog).contains(userId()));
        assertTrue(message(dialog).contains(server.settings.get("telefono_soporte")));
    }

    /**
     * Stopping the server before the start makes the unlock request fail to connect; the app keeps
     * the lock and still leaves the splash.
     */
    @Test
    public void aLockedDeviceLeavesTheSplashStillLockedWhenTheUnlockCheckFails() throws Exception {
        launch(null);
        SharedPreferences appPrefs = app.getSharedPreferences(app.getString(R.string.pref_app_key), Context.MODE_PRIVATE);
        appPrefs.edit().putBoolean(app.getString(R.string.prefBiometric), true).apply();
        server.stop(); // the unlock check gets no answer

        Intent next = launch(null);

        assertTrue(appPrefs.getBoolean(app.getString(R.string.prefBiometric), false));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void m2_theStartupCheckStoresPricesLeavesTheAppUnlicensedAndOffersThePendingOrder() throws Exception {
        launch(null);
        // buscarActualizacion removes the order when it answers, so only the first startup check
        // after this call receives it.
        server.order(userId(), "Ana Pérez", "V", "12345678", "04141234567", "0102", 150.5);

        MainActivity main = startMain();

        // The startup check's form as the server logged it, present because startMain() waited for
        // it.
        Map<String, String> sent = server.last("buscarActualizacion");
        assertEquals(userId(), sent.get(app.getString(2131887459)));
        // The app sends version 170, equal to the server's version setting, so 170 < 170 is false
        // and the reply's actualizacion is 0.
        assertEquals("170", sent.get(app.getString(2131887777)));
        assertEquals("android", sent.get(app.getString(2131887384)));
        // The payment account from the reply is stored unchanged in settings.
        assertEquals(server.settings.get("cuenta_pago"), settings.getString(app.getString(2131887444), ""));
        // the licence server grants nothing: no key stored, ads and the renewal card shown
        assertNull(app.getSharedPreferences(AppUtils.sha1Hex(app.getPackageName()), Context.MODE_PRIVATE)
                .getString(app.getString(2131887471), null));
        assertEquals(View.VISIBLE, main.findViewById(2131296324).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(2131296445).getVisibility());
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // The order's amount 150.5 is shown with two decimals and a decimal comma, as "Bs 150,50",
        // and the name is taken from the order unchanged.
        assertEquals("Tienes un pago pendiente a Ana Pérez por Bs 150,50. ¿Deseas pagarlo ahora?", message(dialog));
    }

    /**
     * Opens the name dialog from the drawer, types a padded name, confirms, and checks both the
     * server's form and the app's own preferences.
     */
    @Test
    public void m21_theDisplayNameIsSavedOnTheServer() throws Exception {
        MainActivity main = startMain();
        NavigationView drawer = main.findViewById(2131296750);
        // Calls the activity's menu listener directly with the item, rather than opening the
        // drawer and tapping.
        main.onNavigationItemSelected(drawer.getMenu().findItem(2131296557));
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(2131296968)).setText("  Bodega La Esquina ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The save runs in the background, so the form is awaited before it is read.
        await(() -> server.last("guardarNombre") != null);
        Map<String, String> sent = server.last("guardarNombre");
        // The padding typed above is gone: the name is trimmed before it is sent.
        assertEquals("Bodega La Esquina", sent.get(app.getString(2131887601)));
        assertEquals(userId(), sent.get(app.getString(2131887459)));
        // The same trimmed name is kept in the app preference file that host() edited.
        assertEquals("Bodega La Esquina", app.getSharedPreferences(app.getString(2131888067), Context.MODE_PRIVATE)
                .getString(app.getString(2131887369), ""));
    }

    /**
     * A poll push passes through the splash to MainActivity, which shows a dialog with the
     * options; the chosen answer goes to the encuesta endpoint and then the results address opens.
     */
    @Test
    public void m25_aPollAnswerGoesToTheServerAndOpensTheResults() throws Exception {
        launch(null);
        // The options travel as one semicolon-separated string, the poll id as "7" and the action
        // after voting as "resultados".
        Intent push = new Intent().putExtra(app.getString(R.string.type), "encuesta-simple")
                .putExtra(app.getString(R.string.title), "Encuesta")
                .putExtra(app.getString(R.string.title2), "Votar")
                .putExtra(app.getString(R.string.message), "¿Qué banco usas más?")
                .putExtra(app.getString(R.string.message2), "Banesco;Mercantil;Venezuela")
                .putExtra(app.getString(R.string.message3), "7")
                .putExtra(app.getString(R.string.clickAction), "resultados");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch(push)).setup().get();
        // Waits for the startup check, so the screen's start work has run before the dialogs are
        // searched.
        await(() -> server.last("buscarActualizacion") != null);

        // Every shown dialog is searched and the last one holding the options list is kept, since
        // other dialogs can be shown besides the poll.
        AlertDialog poll = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.findViewById(2131296680) != null) poll = (AlertDialog) d;
        assertNotNull(poll);
        ListView options = poll.findViewById(2131296680);
        // populateItems makes the list create its item views, which performItemClick needs.
        shadowOf(options).populateItems();
        // Position 1 is the second of the three options.
        shadowOf(options).performItemClick(1);
        poll.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> server.last("encuesta") != null);
        Map<String, String> sent = server.last("encuesta");
        assertEquals("7", sent.get(app.getString(2131887543)));
        // The answer is sent as the option's index, "1", not as its text.
        assertEquals("1", sent.get(app.getString(2131887727)));
        Intent results = null;
        // Up to 500 rounds; each round drains every started intent, because other activities may
        // start before the ACTION_VIEW one.
        for (int i = 0; i < 500 && results == null; i++) {
            shadowOf(getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(main).getNextStartedActivity()) != null)
                if (Intent.ACTION_VIEW.equals(started.getAction())) results = started;
            Thread.sleep(10);
        }
        assertNotNull(results);
        // The results address is a string resource formatted with the poll id 7.
        assertEquals(app.getString(2131887955, "7"), results.getDataString());
    }
}
