package net.pridabex.pagomovilsms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The host of the PDS screens: the device as StartTest sets it up, the stand-in reached through the proxy setting. */
final class PdsHost implements AutoCloseable {
    static final String CC = "a1b2c3d4e5f6";
    final Application app = RuntimeEnvironment.getApplication();
    final WebService server;

    PdsHost() throws IOException {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        server = WebService.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.tlsPort()));
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(WebService.trust());
        user().edit().putBoolean(s(2131887751), false).putString(s(2131887582), s(2131887569)).apply();
        prefs().edit().putBoolean(s(2131887372), true).putString(s(2131887459), CC).apply();
    }

    String s(int id) {
        return app.getString(id);
    }

    /** The settings file (the PDS session lives there). */
    SharedPreferences prefs() {
        return app.getSharedPreferences(s(2131888068), Context.MODE_PRIVATE);
    }

    /** The user file (secure connection, SMS mode). */
    SharedPreferences user() {
        return app.getSharedPreferences(s(2131888067), Context.MODE_PRIVATE);
    }

    /** A PDS account made on the stand-in the way PdsRegistroActivity makes one (code, then registro2). */
    void register(String cedula, String password) throws Exception {
        String code = post("solicitarCodigo", "cedula", cedula).getString("campo_orden_registrado");
        post("registro2", "cedula", cedula, "campo_clave_sms", password, "no_vacio", "Ana",
                "forma_atributo_apellidos", "Pérez", "forma_codigo", code);
    }

    /**
     * The session PdsLoginActivity leaves (its iniciarSesion answer stored under its keys); returns the user JSON that
     * it hands PdsActivity.
     */
    String login(String cedula, String password) throws Exception {
        JSONObject answer = post("iniciarSesion", "usuario_bp", cedula, "contrasena_pds", password, "cc", CC);
        JSONObject user = answer.getJSONObject("usuario");
        prefs().edit().putBoolean("pds_sesion", true).putString("pds_usuario", cedula)
                .putString("pds_tab", answer.getString("tab")).putString("token", user.getString("token"))
                .putString("pds_saldo", user.getString("saldo")).putString(s(2131887631), user.getString("saldo"))
                .putString("pds_codigo", user.getString("codigo_pds")).apply();
        return user.toString();
    }

    /** A scheduled payment of this device's user every 7 days, as PdsProgramacionActivity sends one. */
    void schedule(String service, String number, int amount) throws Exception {
        post("programacion", "cc", CC, "tipo", "Sí", "dias", "7", "dia_fijo", "", "momento", "08:00:00", "destacado", "No",
                "operador", service, "servicio", service, "observacion", number, "entero", Integer.toString(amount), "activo", "Sí");
    }

    /** PdsActivity as PdsLoginActivity opens it after a login, on its services grid. */
    PdsActivity pds(String userJson) {
        return enter(new Intent(app, PdsActivity.class).putExtra("datos_pds", userJson));
    }

    /** PdsActivity built from the Intent that starts it; the instructions of a first entry are read and closed as a user does. */
    PdsActivity enter(Intent intent) {
        PdsActivity pds = Robolectric.buildActivity(PdsActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult instructions = shadowOf(pds).getNextStartedActivityForResult();
        if (instructions != null) {
            Robolectric.buildActivity(InstruccionesActivity.class, instructions.intent).setup().pause().stop().destroy();
            shadowOf(pds).receiveResult(instructions.intent, Activity.RESULT_CANCELED, null);
        }
        idle();
        return pds;
    }

    private JSONObject post(String endpoint, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/wspds/" + endpoint)
                .openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(answer.toString(), answer.getInt("codigo") == 200);
        return answer;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (Volley answers there), at most 10 s. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the stand-in to receive a request at the endpoint and for the app to show its answer. */
    void awaitRequest(String endpoint, int count) {
        await(() -> server.received(endpoint).size() >= count);
        for (int i = 0; i < 20; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits for the app to start an activity of that class (started activities are one queue for the whole app). */
    static Intent awaitStarted(Class<?> screen) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The last answer the app logged (its screens log each web-service answer under JSONSTR). */
    static JSONObject lastAnswer() throws Exception {
        java.util.List<org.robolectric.shadows.ShadowLog.LogItem> answers = org.robolectric.shadows.ShadowLog.getLogsForTag("JSONSTR");
        return new JSONObject(answers.get(answers.size() - 1).msg);
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault());
        server.stop();
    }
}
