package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.net.ServerSocket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part of a start (as StartTest does it) and the main screen's state, for the screen tests. */
final class MainHost {
    final Application app = RuntimeEnvironment.getApplication();

    MainHost() {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // the startup check goes over http to a proxy that answers nothing: it fails fast and stores its defaults
        user().edit().putBoolean(app.getString(2131887751), false).apply();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(closedPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(closedPort()));
    }

    /** Leaves the JVM's proxy as it found it. */
    static void release() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault());
    }

    SharedPreferences settings() {
        return app.getSharedPreferences(app.getString(2131888068), Context.MODE_PRIVATE);
    }

    SharedPreferences user() {
        return app.getSharedPreferences(app.getString(2131888067), Context.MODE_PRIVATE);
    }

    /** A user past the first run: policy accepted and SMS mode chosen. */
    MainHost returning() {
        settings().edit().putBoolean(app.getString(2131887372), true).putString(app.getString(2131887459), "a1b2c3d4e5f6").apply();
        user().edit().putString(app.getString(2131887582), app.getString(2131887569)).apply();
        return this;
    }

    MainActivity main() {
        return main(new Intent(app, MainActivity.class));
    }

    MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static Intent next(Activity activity) {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The web-service stand-in, reached as the app reaches its service: https off and the proxy pointing at it. */
    static WebService serve() throws IOException {
        WebService server = WebService.start(0);
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        System.setProperty("https.proxyPort", Integer.toString(server.tlsPort()));
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(WebService.trust());
        return server;
    }

    /** Runs the main looper until the condition holds (Volley answers there), at most 10 s. */
    static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    private static int closedPort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
