/*
 * Robolectric tests of the PDS profile screen. Before each test a user is registered and logged in
 * through PdsHost, and a phone is written to preferences. The profile button on the PDS area is
 * then clicked, and PdsPerfilActivity is built from the intent that click started. The tests edit
 * the email, change the password, toggle GUN and change the phone through dialogs. Each waits with
 * await for the request the server recorded and checks its parameters, the stored preferences or
 * the screen. All four fields are set fresh in setUp, and host is closed in tearDown.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.MainHost.message;
import static net.pridabex.pagomovilsms.PdsHost.await;
import static net.pridabex.pagomovilsms.PdsHost.click;
import static net.pridabex.pagomovilsms.PdsHost.dialog;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The PDS profile (P-12…P-15), opened from the services grid. */
@RunWith(RobolectricTestRunner.class)
public class PdsProfileTest {
    /**
     * Holds the server that records every request, and the preferences the app reads; tearDown
     * closes it.
     */
    private PdsHost host;
    private PdsActivity pds;
    /**
     * Kept so receiveResult can hand the profile's result back to the PDS area as the answer to
     * this exact start.
     */
    private Intent opened;
    private PdsPerfilActivity profile;

    @Before
    public void setUp() throws Exception {
        host = new PdsHost();
        host.register("12345678", "secreta1");
        pds = host.pds(host.login("12345678", "secreta1"));
        // This phone is what the profile update later carries under key_account, as the email test
        // asserts.
        host.prefs().edit().putString("pds_telefono", "04141234567").apply();
        pds.findViewById(R.id.profileButton).performClick();
        // Only a start made by the click above can be fetched here, so the click must come first.
        opened = shadowOf(pds).getNextStartedActivityForResult().intent;
        // setup() drives the activity through create, start and resume, so its views and listeners
        // exist before the tests touch them.
        profile = Robolectric.buildActivity(PdsPerfilActivity.class, opened).setup().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aChangedEmailGoesBackToThePdsAreaWhichSendsIt() {
        ((TextView) profile.findViewById(R.id.id_password_perfil)).setText("ana@example.com");
        // Leaving with Back is what ends the screen with RESULT_OK and a result intent; nothing is
        // sent from the profile itself.
        profile.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // Robolectric does not deliver results between activities, so the result is passed by
        // hand. The PDS area, not the profile, then sends the update.
        shadowOf(pds).receiveResult(opened, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        // The request goes over the network off the main thread, so the test idles until the
        // server has recorded it.
        await(() -> host.server.last("actualizarPerfil") != null);
        Map<String, String> sent = host.server.last("actualizarPerfil");
        assertEquals("ana@example.com", sent.get(host.s(R.string.key_bank)));
        assertEquals("04141234567", sent.get(host.s(R.string.key_account)));
    }

    @Test
    public void changingThePasswordSendsTheOldAndTheNew() throws Exception {
        // Tapping the masked password field opens the change dialog with old, new and repeat
        // fields.
        profile.findViewById(R.id.id_password_mask_perfil).performClick();
        AlertDialog form = dialog();
        ((TextView) form.findViewById(R.id.et_password_dialog)).setText("secreta1");
        ((TextView) form.findViewById(R.id.et_new_dialog)).setText("otra-clave");
        ((TextView) form.findViewById(R.id.et_repeat_dialog)).setText("otra-clave");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result arrives asynchronously as a new dialog, so the wait polls the latest dialog's
        // message.
        await(() -> message(dialog()).contains("Clave cambiada"));
        assertEquals("otra-clave", host.server.last("cambiarContrasena").get("clave_nueva"));
        // Acknowledging the success dialog finishes the profile.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
        host.login("12345678", "otra-clave"); // the stand-in took the new password
    }

    @Test
    public void aNewPasswordEditedAfterItsRepeatCannotBeSent() {
        profile.findViewById(R.id.id_password_mask_perfil).performClick();
        AlertDialog form = dialog();
        ((TextView) form.findViewById(R.id.et_password_dialog)).setText("secreta1");
        ((TextView) form.findViewById(R.id.et_new_dialog)).setText("otra-clave");
        ((TextView) form.findViewById(R.id.et_repeat_dialog)).setText("otra-clave");
        ((TextView) form.findViewById(R.id.et_new_dialog)).setText("otra-clave2");
        // After the edit the new password is otra-clave2 and the repeat is otra-clave, so the
        // positive button stays disabled.
        assertFalse(form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void unticking_GUN_tellsTheServerAndStoresIt() {
        CheckBox gun = profile.findViewById(R.id.id_chk_gun_perfil);
        // GUN starts ticked on a fresh profile.
        assertTrue(gun.isChecked());
        gun.setChecked(false);
        // The default true makes a missing key read as still on, so the wait ends only once false
        // was actually stored.
        await(() -> !host.prefs().getBoolean("pds_gun", true));
        // An unticked box is sent as estado "0", with the user's code as usuario_bp.
        assertEquals("0", host.server.last("cambiarGun").get("estado"));
        assertEquals("12345678", host.server.last("cambiarGun").get("usuario_bp"));
    }

    @Test
    public void aGunChangeTheServerNeverGotIsUndone() {
        CheckBox gun = profile.findViewById(R.id.id_chk_gun_perfil);
        host.server.stop(); // the network fails
        gun.setChecked(false);
        // When the request fails the box must come back ticked, and the stored value must stay
        // true.
        await(gun::isChecked);
        assertTrue(host.prefs().getBoolean("pds_gun", true));
    }

    @Test
    public void aNewPhoneIsTakenOnlyWithTheCodeTheServerSent() throws Exception {
        // The dialog's own phone field reuses the id id_phone_perfil, so form.findViewById reaches
        // the dialog and profile.findViewById reaches the screen.
        profile.findViewById(R.id.id_phone_perfil).performClick();
        AlertDialog form = dialog();
        ((TextView) form.findViewById(R.id.id_phone_perfil)).setText("04241112233");
        // bt_dialog asks for a code, and a confirmation dialog must be accepted before the request
        // goes out.
        form.findViewById(R.id.bt_dialog).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Both conditions are needed: the request being recorded and the "Código enviado" dialog
        // being shown.
        await(() -> host.server.last("solicitarCodigo2") != null && message(dialog()).contains("Código enviado"));
        assertEquals("04241112233", host.server.last("solicitarCodigo2").get("celular"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        TextView codeField = form.findViewById(R.id.et_code_dialog);
        // The code field is enabled only after a code was requested.
        assertTrue(codeField.isEnabled());
        codeField.setText("000000");
        // A wrong code, here 000000, keeps the positive button disabled.
        assertFalse(form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        codeField.setText(PdsHost.lastAnswer().getString("codigo_verificacion")); // the code the SMS brings
        assertTrue(form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the accepted dialog write the new phone back to the profile screen.
        idle();
        assertEquals("04241112233", ((TextView) profile.findViewById(R.id.id_phone_perfil)).getText().toString());
    }

    @Test
    public void aCodeSentToOnePhoneDoesNotTakeAPhoneTypedAfterIt() throws Exception {
        profile.findViewById(R.id.id_phone_perfil).performClick();
        AlertDialog form = dialog();
        TextView phone = form.findViewById(R.id.id_phone_perfil);
        phone.setText("04241112233");
        form.findViewById(R.id.bt_dialog).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> host.server.last("solicitarCodigo2") != null && message(dialog()).contains("Código enviado"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        // The phone is changed after the code was sent, so even the right code must not enable the
        // positive button.
        phone.setText("04249998877");
        ((TextView) form.findViewById(R.id.et_code_dialog)).setText(PdsHost.lastAnswer().getString("codigo_verificacion"));
        assertFalse(form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
