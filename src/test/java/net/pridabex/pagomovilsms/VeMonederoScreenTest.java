/*
 * Robolectric tests of VeMonederoActivity's three SMS buttons: tap() types a number, presses a
 * button and confirms, then each test checks the SMS queued and the log line written once delivery
 * is reported.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.BankScreens.lastSms;
import static net.pridabex.pagomovilsms.BankScreens.type;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static net.pridabex.pagomovilsms.SmsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VeMonederoScreenTest {

    /**
     * smsGranted is passed to host() before the screen opens and decides whether the SMS
     * permission is granted.
     */
    private static VeMonederoActivity tap(boolean smsGranted, int button) {
        host(smsGranted);
        VeMonederoActivity a = open(VeMonederoActivity.class, "");
        type(a, R.id.et_ve_number, "04141234567");
        click(a, button);
        confirm();
        return a;
    }

    @Test
    public void v1PaySendsTheSmsAndLogsItOnDelivery() {
        tap(true, R.id.btn_payment);
        assertSms("2580", "PAGAR 04141234567");
        deliver();
        assertEquals("VeMonedero: pago a 04141234567 enviado por SMS.", lastLog());
    }

    @Test
    public void v2Register() {
        tap(true, R.id.btn_redeem);
        assertSms("2580", "REGISTRAR 04141234567");
        deliver();
        assertEquals("VeMonedero: registro del número 04141234567 enviado por SMS.", lastLog());
    }

    @Test
    public void v3SaveNumber() {
        tap(true, R.id.btn_register);
        // R.id.btn_register sends PAGAR to 2581, unlike the payment button, which sends PAGAR to
        // 2580.
        assertSms("2581", "PAGAR 04141234567");
        deliver();
        assertEquals("VeMonedero: número 04141234567 guardado por SMS.", lastLog());
    }

    @Test
    public void aFailedDeliveryLetsTheNextFlowOpen() {
        VeMonederoActivity a = tap(true, R.id.btn_payment);
        // Sent OK but delivery cancelled, delivered as ordered broadcasts with those result codes.
        app().sendOrderedBroadcast(new Intent("SMS_SENT_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
        app().sendOrderedBroadcast(new Intent("SMS_DELIVERED_ACTION"), null, null, null, Activity.RESULT_CANCELED, null, null);
        idle();
        // A second flow still starts after the failed delivery.
        click(a, R.id.btn_redeem);
        confirm();
        assertSms("2580", "REGISTRAR 04141234567");
    }

    @Test
    public void withoutSmsPermissionItAsksFirst() {
        VeMonederoActivity a = tap(false, R.id.btn_payment);
        // Without the permission no SMS is queued, and the message shown asks for it.
        assertNull(lastSms());
        assertEquals(a.getString(R.string.sms_permission), message());
    }
}
