package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.BankScreens.lastSms;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static net.pridabex.pagomovilsms.QrScreens.dialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

/** The host a bank screen runs on (providers, granted SMS, direct channel) and what a user does on it. */
final class SmsScreens {

    private SmsScreens() {}

    /** As a device after the first start: providers up, SEND_SMS granted, Settings → "SMS state" = direct. */
    static void host(boolean smsGranted) {
        Application app = app();
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        if (smsGranted) shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        else shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app.getSharedPreferences(app.getString(2131888067), 0).edit()
                .putString(app.getString(2131887582), app.getString(R.string.sms_mode_direct)).commit();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** The screen as MainActivity opens it from its grid (unlicensed) or a shortcut code. */
    static <T extends Activity> T open(Class<T> screen, String shortcut) {
        Intent intent = new Intent(app(), screen)
                .putExtra(app().getString(2131887385), false)
                .putExtra(app().getString(2131887474), shortcut);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The user taps view `id` in the drawer header of NavigationView `nav`. */
    static void header(Activity a, int nav, int id) {
        ((com.google.android.material.navigation.NavigationView) a.findViewById(nav)).getHeaderView(0)
                .findViewById(id).performClick();
        idle();
    }

    /** Follows the affiliation-details Intent the screen started and returns the text it shows. */
    static String affiliationText(Activity a) {
        Intent details = lastStarted(a);
        assertEquals(DetallesAfiliacionActivity.class.getName(), details.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(DetallesAfiliacionActivity.class, details).setup().get();
        return ((TextView) shown.findViewById(R.id.texto_info)).getText().toString();
    }

    static String html(int res) {
        return androidx.core.text.HtmlCompat.fromHtml(app().getString(res), 0).toString();
    }

    /** The screen as PdsRecargarActivity opens it: locked to one pre-filled payment whose result it awaits. */
    static <T extends Activity> T openForResult(Class<T> screen, String paymentData) {
        Intent intent = new Intent(app(), screen)
                .putExtra(app().getString(2131887385), false)
                .putExtra(app().getString(2131887616), true)
                .putExtra(app().getString(2131887497), paymentData);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen finished with RESULT_OK and the flag it was opened with. */
    static void assertReturnedOk(Activity a) {
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(true, shadowOf(a).getResultIntent().getBooleanExtra(app().getString(2131887616), false));
        assertEquals(true, a.isFinishing());
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void assertSms(String to, String body) {
        ShadowSmsManager.TextSmsParams sms = lastSms();
        assertEquals(to, sms.getDestinationAddress());
        assertEquals(body, sms.getText());
    }

    /** The network reports the SMS sent and then delivered. */
    static void deliver() {
        for (String action : new String[]{"SMS_SENT_ACTION", "SMS_DELIVERED_ACTION"}) {
            app().sendOrderedBroadcast(new Intent(action), null, null, null, Activity.RESULT_OK, null, null);
            idle();
        }
    }

    /** The last Intent the screen started (earlier ones, like the first-entry instructions, are skipped). */
    static Intent lastStarted(Activity a) {
        Intent last = shadowOf(a).getNextStartedActivity(); // the newest comes first
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return last;
    }

    /** The messaging app was opened on `to` with `body`, and nothing went through SmsManager. */
    static void assertMessagingApp(Activity a, String to, String body) {
        Intent sms = lastStarted(a);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + to, sms.getDataString());
        assertEquals(body, sms.getStringExtra("sms_body"));
        assertEquals(null, lastSms());
    }

    /** Settings → "SMS state" = through the messaging app. */
    static void messagingAppChannel() {
        app().getSharedPreferences(app().getString(2131888067), 0).edit()
                .putString(app().getString(2131887582), app().getString(2131887569)).commit();
    }

    static String lastLog() {
        return new BeneficiaryStore(app()).getRegistros().get(0).getDescription();
    }
}
