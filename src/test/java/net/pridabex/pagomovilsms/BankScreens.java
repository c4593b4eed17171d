/*
 * Gives bank-screen tests a prepared application and the user's actions on it. host grants SMS
 * permission and stores the SMS channel, and open starts a screen licensed with a shortcut code.
 * type, click, pick and confirm act on views and the latest AlertDialog, each ending with idle.
 * lastSms, report, lastLog and count read back what a screen did through SmsManager's shadow,
 * broadcast replies and the BeneficiaryStore database.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** The host a bank screen needs, and what its user does on it. */
final class BankScreens {

    /**
     * directSms chooses the stored channel value. commit writes synchronously, so a screen opened
     * afterwards reads it. The application is returned for callers that need it.
     */
    static Application host(boolean directSms) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Settings → SMS channel: "direct" hands the text to SmsManager, otherwise the messaging app
        app.getSharedPreferences("pagomovilsms_ajustes", Context.MODE_PRIVATE).edit()
                .putString("modo_sms", directSms ? "sms_directo" : "app_mensajeria").commit();
        return app;
    }

    /** The Activity as MainActivity's grid starts it (licensed, with an optional shortcut code). */
    static <T extends Activity> T open(Class<T> screen, String shortcut) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("licenciado", true).putExtra("atajo", shortcut);
        return AppScreens.open(screen, intent);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static AlertDialog dialog() {
        // Fails the test when no dialog has been shown; a latest dialog of another class throws
        // ClassCastException.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    /** Picks row {@code which} of the list dialog the last click opened. */
    static void pick(int which) {
        AlertDialog d = dialog();
        // Clicks through the ListView itself, so the dialog's item listener runs as it would for a
        // tap.
        d.getListView().performItemClick(d.getListView().getChildAt(which), which, which);
        idle();
    }

    static String confirm() {
        AlertDialog d = dialog();
        TextView message = d.findViewById(android.R.id.message);
        // The message is read before the positive button acts on the dialog. Dialogs without
        // android.R.id.message, such as list dialogs, yield an empty string.
        String text = message == null ? "" : message.getText().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return text;
    }

    static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The radio's reports for the last SMS: sent, then delivered, both with {@code code}. */
    static void report(int code) {
        Application app = RuntimeEnvironment.getApplication();
        // Sent always precedes delivered and both carry the same code, so a failure such as no
        // service reaches both receivers.
        for (String action : new String[]{"SMS_SENT_ACTION", "SMS_DELIVERED_ACTION"}) {
            app.sendOrderedBroadcast(new Intent(action), null, null, null, code, null, null);
            idle();
        }
    }

    static String lastLog() {
        SQLiteDatabase db = new BeneficiaryStore(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT registro FROM registros ORDER BY _id DESC LIMIT 1", null)) {
            // Takes the newest row by _id; returns null when registros is empty.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static int count(String table) {
        SQLiteDatabase db = new BeneficiaryStore(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // The table name is joined into the SQL, so callers pass a fixed table name. COUNT(*)
        // always returns one row, so moveToFirst needs no check.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Static helpers only, with no instances.
     */
    private BankScreens() {
    }
}
