package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static net.pridabex.pagomovilsms.QrScreens.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.telephony.SmsManager;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

/** The host a bank screen finds on a device: providers, device id, SMS permission, the user's SMS channel. */
final class BankFormHost {

    /** smsDirect: the channel chosen at first start (M3) is "send directly" rather than the messaging app. */
    static void prepare(boolean smsDirect) {
        Application app = app();
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app.getSharedPreferences(app.getString(2131888067), 0).edit()
                .putString(app.getString(2131887582), app.getString(smsDirect ? 2131887387 : 2131887569)).commit();
    }

    /** The bank screen as MainActivity opens it from the grid (shortcut "" ) or a shortcut code. */
    static <T extends Activity> T open(Class<T> screen, String shortcut) {
        Intent intent = new Intent(app(), screen)
                .putExtra(app().getString(2131887385), false)
                .putExtra(app().getString(2131887474), shortcut);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        if (shortcut.isEmpty()) while (shadowOf(activity).getNextStartedActivity() != null) ; // the first-entry instructions
        return activity;
    }

    /** A tap on a drawer item of the screen's NavigationView. */
    static void drawer(Activity activity, int navigationView, int item) {
        NavigationView nav = activity.findViewById(navigationView);
        ((NavigationView.OnNavigationItemSelectedListener) activity).onNavigationItemSelected(nav.getMenu().findItem(item));
        idle();
    }

    /** Taps a picker field and chooses the row at index in the list dialog it opens. */
    static void pick(Activity activity, int field, int index) {
        click(activity, field);
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    static ShadowSmsManager.TextSmsParams sms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** What the radio reports for the sent SMS: the broadcast of the PendingIntent the screen passed, with RESULT_OK. */
    static void broadcast(String action) {
        app().sendOrderedBroadcast(new Intent(action), null, null, null, Activity.RESULT_OK, null, null);
        idle();
    }

    /** The saved frequent payees, one "alias nacionalidad-cedula telefono banco" line each. */
    static String frequents() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = new BeneficiaryStore(app()).getReadableDatabase()
                .rawQuery("select alias, nacionalidad, cedula, telefono, banco from frecuentes order by _id", null)) {
            while (c.moveToNext()) {
                rows.append(c.getString(0)).append(' ').append(c.getString(1)).append('-').append(c.getString(2))
                        .append(' ').append(c.getString(3)).append(' ').append(c.getString(4)).append('\n');
            }
        }
        return rows.toString();
    }
}
