/*
 * Robolectric tests for reaching the PDS area, each run against a fresh PdsHost that is closed
 * after the test. The host provides the fake server, the app preferences, registered users and the
 * helpers for waiting and dialogs. The flows covered are the terms screen, auto-connect with
 * stored credentials, password login, fingerprint login, registration and password recovery. Each
 * flow fills the views, clicks, waits for the background request, then checks the recorded server
 * request, the saved preferences and the started intent. Screens that the main activity starts for
 * a result are built by hand from that intent, and their result is fed back with receiveResult.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.MainHost.message;
import static net.pridabex.pagomovilsms.PdsHost.await;
import static net.pridabex.pagomovilsms.PdsHost.click;
import static net.pridabex.pagomovilsms.PdsHost.dialog;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Reaching the PDS area from the main grid: terms (P-T1), auto-connect (P-C1), login, biometric login, register, recovery (P-L1…P-L4). */
@RunWith(RobolectricTestRunner.class)
public class PdsEntryTest {
    /**
     * A new host for every test, so server state, registered users and preferences do not carry
     * over from one test to the next.
     */
    private PdsHost host;

    @Before
    public void setUp() throws Exception {
        host = new PdsHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The main screen with its grid's "pds" item tapped; returns what it started for a result. */
    private ShadowActivity.IntentForResult tapPds(MainActivity main) {
        // Clicks position 1 of the main grid, which is the PDS entry, and idles so that the
        // click's work finishes before the started intent is read.
        GridView grid = main.findViewById(2131296518);
        grid.performItemClick(null, 1, 1);
        idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void termsShowTheServerRatesAndAcceptingThemOpensTheLogin() {
        MainActivity main = main();
        ShadowActivity.IntentForResult terms = tapPds(main);
        assertEquals(TerminosCondicionesPdsActivity.class.getName(), terms.intent.getComponent().getClassName());

        TerminosCondicionesPdsActivity screen = Robolectric.buildActivity(TerminosCondicionesPdsActivity.class, terms.intent).setup().get();
        TextView text = screen.findViewById(R.id.termsNotice);
        // The notice is filled in from the server's answer, so the test waits for it before
        // checking the rates.
        await(() -> text.getText().toString().contains("comisión del 5%"));
        // The terms request must carry the app's package name.
        assertEquals(host.app.getPackageName(), host.server.last("ajustesTyc").get(host.s(R.string.wsBodyPackage)));
        assertTrue(text.getText().toString().contains("del 25%"));

        ((CheckBox) screen.findViewById(R.id.acceptCheckbox)).setChecked(true);
        screen.findViewById(R.id.accept).performClick();
        // Accepting must store a true flag in preferences and close the screen with RESULT_OK.
        assertTrue(host.prefs().getBoolean(host.s(2131887374), false));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Feeding that result back to the main screen must make it start the login screen next.
        shadowOf(main).receiveResult(terms.intent, Activity.RESULT_OK, null);
        Intent login = MainHost.next(main);
        assertEquals(PdsLoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void storedCredentialsConnectStraightToThePdsArea() throws Exception {
        host.register("12345678", "secreta1");
        host.login("12345678", "secreta1");
        // The balance is credited after login, so the connect call below should report 25.
        host.server.credit("12345678", 25);
        // All the flags are set before the grid is tapped, so the grid skips the terms and login
        // screens and connects directly.
        host.prefs().edit().putBoolean(host.s(2131887374), true).putBoolean(host.s(2131887639), true) // "remember me"
                .putString(host.s(2131887641), "secreta1").apply();

        main().<GridView>findViewById(2131296518).performItemClick(null, 1, 1);
        Intent pds = PdsHost.awaitStarted(PdsActivity.class);
        Map<String, String> sent = host.server.last("conectado");
        assertEquals("12345678", sent.get("cedula"));
        // The device sent with the connect call is the token saved in preferences.
        assertEquals(host.prefs().getString("token", ""), sent.get("dispositivo"));
        // The balance is stored with a dot and two decimals, so 25 becomes "25.00".
        assertEquals("25.00", host.prefs().getString(host.s(2131887631), ""));
        assertTrue(pds.getStringExtra("datos_pds").contains("\"servicios\""));
    }

    private PdsLoginActivity loginScreen() {
        return Robolectric.buildActivity(PdsLoginActivity.class).setup().get();
    }

    @Test
    public void theLoginOpensThePdsAreaWithTheUserData() throws Exception {
        host.register("12345678", "secreta1");
        PdsLoginActivity login = loginScreen();
        ((TextView) login.findViewById(R.id.first_input)).setText("12345678");
        ((TextView) login.findViewById(R.id.second_input)).setText("clave-errada");
        login.findViewById(R.id.login_button).performClick();
        // A wrong password must produce an error dialog, and the test waits for it before retrying
        // with the right one.
        await(() -> dialog() != null && message(dialog()).contains("incorrectos"));

        ((TextView) login.findViewById(R.id.second_input)).setText("secreta1");
        login.findViewById(R.id.login_button).performClick();
        Intent pds = PdsHost.awaitStarted(PdsActivity.class);
        assertEquals("secreta1", host.server.last("iniciarSesion").get("contrasena_pds"));
        assertEquals(PdsHost.CC, host.server.last("iniciarSesion").get("cc"));
        // A successful login stores the cédula and a user code made of "P" followed by the cédula,
        // so "12345678" becomes "P12345678".
        assertEquals("12345678", host.prefs().getString(host.s(2131887637), ""));
        assertEquals("P12345678", host.prefs().getString("pds_codigo", ""));
        assertTrue(pds.getStringExtra("datos_pds").contains("P12345678"));

        // the first entry shows the PDS instructions, then the home; "don't show again" skips them next time
        PdsActivity home = Robolectric.buildActivity(PdsActivity.class, pds).setup().get();
        // On the first entry the area starts the instructions screen for a result before it shows
        // its home.
        Intent instructions = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityController<InstruccionesActivity> shown = Robolectric.buildActivity(InstruccionesActivity.class, instructions).setup();
        assertTrue(shown.get().<TextView>findViewById(R.id.textViewInstrucciones).getText().toString().contains("saldo PDS"));
        // Ticking "don't show again" and then destroying the screen should persist that choice,
        // which the second build below depends on.
        shown.get().<CheckBox>findViewById(R.id.checkBoxDontShow).setChecked(true);
        shown.pause().stop().destroy();
        shadowOf(home).receiveResult(instructions, Activity.RESULT_OK, null);
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof BankGridFragment);
        // A fresh PdsActivity built from the same intent must go straight to the grid, proving the
        // choice was saved.
        home = Robolectric.buildActivity(PdsActivity.class, pds).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof BankGridFragment);
    }

    @Test
    public void theFingerprintLogsInWithTheStoredTab() throws Exception {
        host.register("12345678", "secreta1");
        host.login("12345678", "secreta1");
        // The fingerprint flag is turned on and the no-sensor flag off, so the login screen should
        // open the biometric prompt by itself.
        host.prefs().edit().putBoolean("pds_huella_activa", true).putBoolean("pds_sin_sensor", false).apply();
        PdsLoginActivity login = loginScreen();
        idle();
        // The biometric library's prompt fragment, found by its tag, shows that the prompt was
        // opened.
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));

        // the system answers the prompt: the finger matched
        Object model = new ViewModelProvider(login).get(Class.forName("androidx.biometric.BiometricViewModel").asSubclass(ViewModel.class));
        // The app's callback is taken from the library's view model through reflection, because no
        // public getter exposes it.
        androidx.biometric.BiometricPrompt.AuthenticationCallback app =
                (androidx.biometric.BiometricPrompt.AuthenticationCallback) method(model, "getClientCallback");
        // The result object has no public constructor, so it is built with a null crypto object
        // and the biometric result type.
        java.lang.reflect.Constructor<androidx.biometric.BiometricPrompt.AuthenticationResult> result =
                androidx.biometric.BiometricPrompt.AuthenticationResult.class.getDeclaredConstructor(
                        androidx.biometric.BiometricPrompt.CryptoObject.class, int.class);
        result.setAccessible(true);
        app.onAuthenticationSucceeded(result.newInstance(null, androidx.biometric.BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        // A matched finger must log in and open the PDS area without any password typed.
        PdsHost.awaitStarted(PdsActivity.class);
        // The biometric login request carries the tab stored in preferences and the cédula as the
        // user.
        assertEquals(host.prefs().getString("pds_tab", "-"), host.server.last("iniciarSesionBiometrico").get("tab"));
        assertEquals("12345678", host.server.last("iniciarSesionBiometrico").get("usuario_bp"));
    }

    private static Object method(Object target, String name) throws Exception {
        // Looks up a no-argument method declared on the object's own class, not on its
        // superclasses, and calls it even if it is private.
        java.lang.reflect.Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    @Test
    public void registeringAsksACodeThenRegistersAndOpensTheSession() {
        PdsLoginActivity login = loginScreen();
        login.findViewById(R.id.register_button).performClick();
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        PdsRegistroActivity reg = Robolectric.buildActivity(PdsRegistroActivity.class, intent).setup().get();

        ((TextView) reg.findViewById(R.id.pd_primer_campo)).setText("12345678");
        reg.findViewById(R.id.pd_bt_solicitar_codigo).performClick();
        // Confirms the code request, then waits for the dialog that carries the registration code.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> message(dialog()).contains("código de registro"));
        // Takes the first run of six digits in the dialog message as the code, which the
        // registration form then needs.
        Matcher code = Pattern.compile("(\\d{6})").matcher(message(dialog()));
        assertTrue(code.find());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        ((TextView) reg.findViewById(R.id.pd_segundo_campo)).setText(code.group(1));
        ((TextView) reg.findViewById(R.id.pd_tercer_campo)).setText("Ana");
        ((TextView) reg.findViewById(R.id.pd_cuarto_campo)).setText("Pérez");
        ((TextView) reg.findViewById(R.id.pd_quinto_campo)).setText("secreta1");
        ((TextView) reg.findViewById(R.id.pd_sexto_campo)).setText("secreta1");
        reg.findViewById(R.id.pd_bt_registrar).performClick();
        // The confirmation dialog repeats the first name, last name and cédula before anything is
        // sent.
        assertTrue(message(dialog()).contains("Nombres: Ana\nApellidos: Pérez\nCédula: 12345678"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> message(dialog()).contains("Registro exitoso"));
        // The second registration request must carry the first name under the field "no_vacio".
        assertEquals("Ana", host.server.last("registro2").get("no_vacio"));
        // The credit is added before the last click, which opens the session, so the home screen
        // shows 25.
        host.server.credit("12345678", 25);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        // Registration ends by logging in with the password chosen in the form.
        PdsActivity home = host.enter(PdsHost.awaitStarted(PdsActivity.class));
        assertEquals("secreta1", host.server.last("iniciarSesion").get("campo_clave_sms"));
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof BankGridFragment);
        assertEquals("Saldo disponible: Bs. 25,00", home.<TextView>findViewById(R.id.tvTitle).getText().toString());
        assertEquals("Ana Pérez", host.prefs().getString("pds_nombres", ""));
    }

    @Test
    public void recoverySendsTheNewPasswordAndShowsTheAnswer() throws Exception {
        host.register("12345678", "secreta1");
        PdsLoginActivity login = loginScreen();
        login.findViewById(R.id.recovery_button).performClick();
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        PdsRecuperarActivity rec = Robolectric.buildActivity(PdsRecuperarActivity.class, intent).setup().get();

        ((TextView) rec.findViewById(R.id.editTextUsuario)).setText("ana@example.com");
        ((TextView) rec.findViewById(R.id.editTextPassword)).setText("nueva123");
        rec.findViewById(R.id.btnRecuperar).performClick();
        // The check waits until the request has been recorded and a non-empty answer is shown,
        // because the recovery runs in the background.
        await(() -> host.server.last("recuperar") != null && dialog() != null && !message(dialog()).isEmpty());

        Map<String, String> sent = host.server.last("recuperar");
        assertEquals("ana@example.com", sent.get("correo"));
        assertEquals("nueva123", sent.get("contrasena_pds"));
        // The dialog shows the server's answer as received.
        assertEquals("Usuario desconocido.", message(dialog())); // the stand-in keeps no e-mail: see the report
    }
}
