package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.*;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** X1–X3 and C6 (AjustesActivity), X4 (PersonalizarActivity). */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private WebService server;

    @Before
    public void setUp() throws Exception {
        host();
        // Started for every test, since the settings screen contacts the server even when only
        // opened.
        server = standIn();
    }

    @After
    public void tearDown() {
        stop(server);
    }

    /** Settings as MainActivity opens it when the app is licensed (the extra it passes). */
    private static AjustesActivity licensedSettings() {
        // The "licenciado" extra is what makes the advanced section appear.
        return open(AjustesActivity.class, new Intent(app(), AjustesActivity.class).putExtra("licenciado", true));
    }

    @Test
    public void myPhoneIsStoredAndSentToTheServer() {
        // Opened from the drawer without a licence, so the advanced section stays hidden.
        AjustesActivity screen = open(AjustesActivity.class, drawer(main(), 2131296531));
        assertFalse(screen.findViewById(R.id.advancedLayout).isShown()); // unlicensed
        click(screen, R.id.phone_layout);
        AlertDialog dialog = dialog();
        type(dialog.findViewById(R.id.notas), "0414123");
        // A partial phone number keeps the positive button disabled; a full eleven-digit one
        // enables it.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(dialog.findViewById(R.id.notas), "04141234567");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("04141234567", ((TextView) screen.findViewById(R.id.phone)).getText().toString());
        assertEquals("04141234567", user().getString(screen.getString(R.string.send_sms_phone), ""));
        // The screen sends actualizarUsuario once on opening and once after the change, so the
        // test waits for two before reading the last.
        until(() -> server.received("actualizarUsuario").size() == 2); // on opening, and on the change
        Map<String, String> sent = server.last("actualizarUsuario");
        assertEquals("04141234567", sent.get("telefono_usuario"));
        assertEquals(userId(), sent.get("cc"));
    }

    @Test
    public void directSmsIsChosenOnceThePermissionIsGranted() {
        AjustesActivity screen = open(AjustesActivity.class, drawer(main(), 2131296531));
        click(screen, R.id.sms_layout);
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // asks for SEND_SMS
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted on the app and then the result is handed to the activity, the
        // two steps the system would take.
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        assertEquals("sms_directo", user().getString("modo_sms", ""));
        assertEquals(screen.getString(R.string.app_en), ((TextView) screen.findViewById(R.id.sms_check_text)).getText().toString());
        click(screen, R.id.sms_layout);
        // A second tap switches back to the messaging app channel.
        assertEquals("app_mensajeria", user().getString("modo_sms", ""));
    }

    @Test
    public void notificationsAreTurnedOffAndOn() {
        AjustesActivity screen = licensedSettings();
        click(screen, R.id.notifications_layout);
        // The default passed is true, so reading false proves the screen wrote the value.
        assertFalse(user().getBoolean("notificaciones", true));
        assertEquals(screen.getString(R.string.notif_dis), ((TextView) screen.findViewById(R.id.notifications_text)).getText().toString());
        click(screen, R.id.notifications_layout);
        assertTrue(user().getBoolean("notificaciones", false));
    }

    @Test
    public void theConnectionTestShowsTheServersAnswer() {
        AjustesActivity screen = licensedSettings();
        click(screen, R.id.test_connection_layout);
        TextView result = screen.findViewById(R.id.test_connection_text);
        // The answer arrives asynchronously; until polls for the success text.
        until(() -> result.getText().toString().startsWith("Conexión exitosa"));
        assertEquals("pagomovilsms", server.last("testDeConexion").get("app_id"));
    }

    @Test
    public void personalizingStoresTheVisibleItemsAndColumns() {
        // MainActivity opens it, when licensed, with no extras
        PersonalizarActivity screen = open(PersonalizarActivity.class, new Intent(app(), PersonalizarActivity.class));
        GridView grid = screen.findViewById(R.id.gridTiposSMS);
        assertEquals(18, grid.getAdapter().getCount());

        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3); // hides BVC
        // All 18 items start visible, (1<<18)-1 = 262143; hiding grid position 3 clears bit 14
        // (16384), leaving 245759, so grid positions do not match bit order.
        assertEquals((1 << 18) - 1 - (1 << 14), settings().getInt("items_disponibles", -1));
        // Position 1 cannot be hidden: a toast says so and the mask stays 245759.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1); // the PDS item stays
        assertEquals(screen.getString(R.string.message_1_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals((1 << 18) - 1 - (1 << 14), settings().getInt("items_disponibles", -1));

        click(screen, R.id.Col3);
        // Choosing three columns is stored and applied to the grid at once.
        assertEquals(3, settings().getInt("num_columnas", 0));
        assertEquals(3, ((GridView) screen.findViewById(R.id.gridTiposSMS)).getNumColumns());
    }
}
