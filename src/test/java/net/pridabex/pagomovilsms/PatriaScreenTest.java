/*
 * Robolectric tests that drive the Patria screen through the shared screen helpers. Each test
 * grants or withholds the SMS permission, opens the activity, types a phone number and presses a
 * button. The confirm button sends "CONSULTA" and the send button sends "PAGOMOVIL", both to 3664.
 * The log line is read after delivery, or straight away when the messaging app channel is used.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.BankFormHost.drawer;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.BankScreens.dialog;
import static net.pridabex.pagomovilsms.BankScreens.lastSms;
import static net.pridabex.pagomovilsms.BankScreens.report;
import static net.pridabex.pagomovilsms.BankScreens.type;
import static net.pridabex.pagomovilsms.SmsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.telephony.SmsManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatriaScreenTest {

    /**
     * Opens the screen with the SMS permission granted or withheld and a valid 11-digit phone
     * already typed, which is where most tests start.
     */
    private PatriaActivity withPhone(boolean smsGranted) {
        host(smsGranted);
        PatriaActivity a = open(PatriaActivity.class, "");
        type(a, R.id.phone_input, "04141234567");
        return a;
    }

    @Test
    public void p1InquirySendsTheSmsAndLogsItOnDelivery() {
        PatriaActivity a = withPhone(true);
        click(a, R.id.confirm_button);
        confirm();
        assertSms("3664", "CONSULTA 04141234567");
        // The log line is read only after deliver() has reported the message delivered.
        deliver();
        assertEquals("Patria: consulta de pago móvil para 04141234567 enviada por SMS.", lastLog());
    }

    @Test
    public void p1InquiryThroughTheMessagingAppLogsAndOpensIt() {
        host(true);
        messagingAppChannel();
        PatriaActivity a = open(PatriaActivity.class, "");
        type(a, R.id.phone_input, "04141234567");
        click(a, R.id.confirm_button);
        confirm();
        // There is no deliver() step here, because with the messaging app channel the log line is
        // expected as soon as that app is opened.
        assertMessagingApp(a, "3664", "CONSULTA 04141234567");
        assertEquals("Patria: consulta de pago móvil para 04141234567 enviada desde la aplicación de mensajes.", lastLog());
    }

    @Test
    public void p2RequestSendsTheSmsAndLogsItOnDelivery() {
        PatriaActivity a = withPhone(true);
        click(a, R.id.send_button);
        confirm();
        assertSms("3664", "PAGOMOVIL 04141234567");
        deliver();
        assertEquals("Patria: solicitud de pago móvil para 04141234567 enviada por SMS.", lastLog());
    }

    @Test
    public void p3DrawerInstructionsAndDeviceReset() {
        PatriaActivity a = withPhone(true);
        click(a, R.id.send_button); // remembers the phone
        // The negative button closes the send dialog without sending anything, so the phone number
        // stays stored for the reset below to remove.
        press(android.content.DialogInterface.BUTTON_NEGATIVE);
        lastStarted(a);
        drawer(a, R.id.nav_view, R.id.nav_instructions);
        // The instructions item must start a screen whose show-text extra names the restore
        // instructions string resource.
        assertEquals(R.string.text_instructions_pato_morado_restore,
                lastStarted(a).getIntExtra(a.getString(R.string.intent_show_text_banner), 0));

        drawer(a, R.id.nav_view, R.id.nav_reset_device);
        confirm();
        // Once confirmed, the device reset must remove the stored phone key from the
        // "pagomovilsms" preferences and also empty the phone field.
        assertFalse(a.getSharedPreferences("pagomovilsms", 0).contains(a.getString(R.string.prefs_phone)));
        assertEquals("", ((android.widget.TextView) a.findViewById(R.id.phone_input)).getText().toString());
    }

    @Test
    public void withoutSmsPermissionItAsksFirstAndAShortPhoneSendsNothing() {
        PatriaActivity a = withPhone(false);
        click(a, R.id.send_button);
        confirm();
        // Without the permission nothing is sent, and the permission explanation dialog is shown
        // instead.
        assertNull(lastSms());
        assertEquals(a.getString(R.string.dialog_message_sms_permission), message());

        // A seven-digit phone, shorter than the eleven digits above, must leave the send button
        // disabled.
        type(a, R.id.phone_input, "0414123");
        View send = a.findViewById(R.id.send_button);
        assertFalse(send.isEnabled());
    }

    @Test
    public void aFailedSmsLetsTheButtonsOpenTheirDialogsAgain() {
        PatriaActivity a = withPhone(true);
        click(a, R.id.send_button);
        confirm();
        // A no-service failure on the first send must free both buttons, so the confirm button
        // opens its dialog again and then sends the inquiry.
        report(SmsManager.RESULT_ERROR_NO_SERVICE);
        click(a, R.id.confirm_button);
        assertTrue(dialog().isShowing());
        confirm();
        assertSms("3664", "CONSULTA 04141234567");
    }
}
