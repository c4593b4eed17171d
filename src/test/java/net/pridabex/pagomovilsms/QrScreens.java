package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Base64;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The host the QR, payment-link and frequents screens run on, and what a user does in their dialogs. */
final class QrScreens {

    private QrScreens() {}

    /** The device's 12-hex user id, as the splash screen stores it. */
    static final String USER = "0a1b2c3d4e5f";

    /** A device after the first start: user id stored, providers up, policy accepted, SMS mode chosen, camera present and granted. */
    static void host() {
        Application app = app();
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app.getSharedPreferences(app.getString(2131888068), 0).edit()
                .putString(app.getString(2131887459), USER).putBoolean(app.getString(2131887372), true).commit();
        app.getSharedPreferences(app.getString(2131888067), 0).edit()
                .putString(app.getString(2131887582), app.getString(2131887569))
                .putString(app.getString(2131887369), "Ana Pérez").commit();
    }

    /** An own-data row as the add dialog stores it: id type, number, phone, bank code. */
    static void ownData(String idType, String number, String phone, String bank) {
        new BeneficiaryStore(app()).insertMisDatos(app(), new String[]{"", idType, number, phone, bank});
    }

    /** The web-service stand-in on a free loopback port, reached through the JVM proxy and the app's https setting off. */
    static WebService standIn() throws IOException {
        WebService ws = WebService.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(ws.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(ws.tlsPort()));
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(WebService.trust());
        app().getSharedPreferences(app().getString(2131888067), 0).edit()
                .putBoolean(app().getString(2131887751), false).commit();
        return ws;
    }

    static void stop(WebService ws) {
        if (ws != null) ws.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault());
    }

    /** Idles the main looper (where Volley delivers) until `done` holds, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer from the stand-in in 10 s");
            idle();
            Thread.sleep(10);
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button, as a user can: only when it is enabled. */
    static void press(AlertDialog d, int button) {
        if (!d.getButton(button).isEnabled()) throw new AssertionError("the button is disabled");
        d.getButton(button).performClick();
        idle();
    }

    static void confirm(AlertDialog d) {
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        idle();
    }

    static void longPress(ListView list, int row) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, list.getItemIdAtPosition(row));
        idle();
    }

    /** Taps row `row` of the list dialog shown last. */
    static void pick(int row) {
        tap(dialog().getListView(), row);
    }

    /** The text a camera reads from the bitmap, Base64-decoded as the app decodes it. */
    static String decodeQr(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
}
