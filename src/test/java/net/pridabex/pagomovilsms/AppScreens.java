package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The app as its user starts it (launcher → MainActivity), and what the user does on a screen. */
final class AppScreens {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device before the first start; the splash then stores the device id ("cc"). */
    static Application host() {
        Application app = app();
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        while (shadowOf(app).getNextStartedActivity() != null) ; // the splash's own start
        return app;
    }

    /** The web-service stand-in, reached as the app reaches it: secure connection off, the JVM's proxy on it. */
    static WebService standIn() throws java.io.IOException {
        WebService server = WebService.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.tlsPort()));
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(WebService.trust());
        user().edit().putBoolean("usar_https", false).commit();
        return server;
    }

    static void stop(WebService server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault());
        server.stop();
    }

    static String userId() {
        return settings().getString("cc", "");
    }

    /** The settings file ("pagomovilsms") and the user file ("pagomovilsms_ajustes"). */
    static android.content.SharedPreferences settings() {
        return app().getSharedPreferences("pagomovilsms", Context.MODE_PRIVATE);
    }

    static android.content.SharedPreferences user() {
        return app().getSharedPreferences("pagomovilsms_ajustes", Context.MODE_PRIVATE);
    }

    /** MainActivity after the first run: policy accepted, SMS channel chosen. */
    static MainActivity main() {
        settings().edit().putBoolean(app().getString(2131887372), true).commit();
        user().edit().putString(app().getString(2131887582), app().getString(2131887569)).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Taps a drawer item of MainActivity and returns the Activity it started (or null). */
    static Intent drawer(MainActivity main, int item) {
        main.onNavigationItemSelected(new RoboMenuItem(item));
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertNotNull(intent);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds (Volley answers on it), at most 10 s. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void type(TextView view, String text) {
        view.setText(text);
        idle();
    }

    static AlertDialog dialog() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }
}
