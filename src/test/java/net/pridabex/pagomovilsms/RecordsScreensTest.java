/*
 * Robolectric tests for the activity log, backups written to and read from a file, backups kept on
 * a server, and the aliases list for one bank. Before each test, setUp runs host() and opens a
 * BeneficiaryStore. The tests then seed the store with rows, drive the screens, and check the
 * store and user preferences afterwards. Screens are opened from the main drawer through open()
 * and drawer(), except where a test builds the intent MainActivity would pass. File picking is
 * simulated by answer(), which replies to the screen's latest request for a result with a file
 * Uri.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.*;
import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** X5 activity log, X6a/b backups to and from a file, X7 aliases. */
@RunWith(RobolectricTestRunner.class)
public class RecordsScreensTest {

    /**
     * Shared with the screens under test because both read the same app database.
     */
    private BeneficiaryStore store;

    @Before
    public void setUp() {
        host();
        store = new BeneficiaryStore(app());
    }

    /**
     * A fresh store is read each time so the list reflects the latest writes; in these tests the
     * first entry is the most recent one.
     */
    private static List<String> log() {
        List<String> rows = new ArrayList<>();
        for (ListItem item : new BeneficiaryStore(app()).getRegistros()) rows.add(item.getDescription());
        return rows;
    }

    private RegistroDeActividadesActivity openLogAndAskToWipe() {
        // Before the wipe, the list on screen must show exactly as many rows as the store holds.
        RegistroDeActividadesActivity screen = open(RegistroDeActividadesActivity.class, drawer(main(), 2131296568));
        assertEquals(log().size(), ((ListView) screen.findViewById(R.id.registros)).getAdapter().getCount());
        // The menu item is delivered through a RoboMenuItem, which stands in for the toolbar tap.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_eliminar_registros));
        return screen;
    }

    @Test
    public void wipingTheLogWithoutPinNeedsTheBoxAndLeavesOneRow() {
        store.insertRegistro("Envió un pago móvil");
        RegistroDeActividadesActivity screen = openLogAndAskToWipe();
        AlertDialog dialog = dialog();
        // Without a PIN, the wipe dialog keeps its positive button disabled until the checkbox is
        // ticked.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // A wipe leaves one row, the entry recording the wipe itself.
        assertEquals(List.of(screen.getString(R.string.registro_eliminar)), log());
        assertEquals(1, ((ListView) screen.findViewById(R.id.registros)).getAdapter().getCount());
    }

    @Test
    public void aWrongPinKeepsTheLogAndRecordsTheAttempt() {
        // With a PIN active (PIN, question, answer), the wipe dialog asks for the PIN instead of a
        // checkbox.
        store.activatePin("1234", "¿Color?", "azul");
        store.insertRegistro("Envió un pago móvil");
        RegistroDeActividadesActivity screen = openLogAndAskToWipe();
        AlertDialog dialog = dialog();
        type(dialog.findViewById(R.id.et_entrada), "12");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()); // 4 to 8 digits
        type(dialog.findViewById(R.id.et_entrada), "9999");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        List<String> rows = log();
        // The failed attempt becomes the newest log row while the earlier row stays, and a toast
        // reports the wrong PIN.
        assertEquals(screen.getString(R.string.registro_pin_fallo), rows.get(0));
        assertTrue(rows.contains("Envió un pago móvil"));
        assertEquals(screen.getString(R.string.error_key_desc_pin_incorrecto), ShadowToast.getTextOfLatestToast());
    }

    private RespaldosActivity openBackups() {
        return open(RespaldosActivity.class, drawer(main(), 2131296570));
    }

    /** The system file picker answers with this file. */
    private static void answer(Activity screen, File file) {
        // Takes the screen's newest request for a result and answers RESULT_OK with the file's
        // Uri, as the system picker would.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static void confirmRestore() {
        AlertDialog dialog = dialog();
        ((CheckBox) dialog.findViewById(R.id.updownbackupWarningAckd)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aBackupWrittenToAFileIsReadBack() throws Exception {
        // The array holds alias, id type, number, phone and bank code.
        store.saveFrecuente(new String[]{"Mamá", "V", "12345678", "04141234567", "0102"});
        store.insertAliasBnc("04241234567");
        user().edit().putString(app().getString(2131887369), "Tienda Ana").commit();
        File file = new File(app().getFilesDir(), "respaldo.json");

        RespaldosActivity screen = openBackups();
        click(screen, R.id.exportFile);
        // Peeked, not taken, so answer() can still consume the same request.
        Intent create = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        answer(screen, file);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"Mamá\"") && json.contains("\"04241234567\"") && json.contains("Tienda Ana"));

        // Tables and user preferences are wiped so that only the restore can bring the data back.
        store.recreateTables();
        user().edit().clear().commit();
        screen = openBackups();
        click(screen, R.id.pickFile);
        answer(screen, file);
        confirmRestore();

        // A successful restore finishes the screen; the malformed case below checks that it stays
        // open.
        assertTrue(screen.isFinishing());
        assertEquals("Mamá", store.getFrecuentesList().get(0).getAlias());
        assertEquals("04241234567", store.getAliasBncList().get(0).getText());
        assertEquals("Tienda Ana", user().getString(app().getString(2131887369), ""));
    }

    @Test
    public void aMalformedBackupFileChangesNothing() throws Exception {
        store.saveFrecuente(new String[]{"Mamá", "V", "12345678", "04141234567", "0102"});
        File file = new File(app().getFilesDir(), "roto.json");
        // The JSON is cut off mid-object, so parsing it must fail and leave the stored data as it
        // was.
        Files.write(file.toPath(), "{\"frecuentes\":[{\"alias\":".getBytes(StandardCharsets.UTF_8));

        RespaldosActivity screen = openBackups();
        click(screen, R.id.pickFile);
        answer(screen, file);
        confirmRestore();

        assertFalse(screen.isFinishing());
        assertEquals("Mamá", store.getFrecuentesList().get(0).getAlias());
    }

    @Test
    public void aBackupUploadedToTheServerComesBackOnDownload() throws Exception {
        WebService server = standIn();
        try {
            store.saveFrecuente(new String[]{"Mamá", "V", "12345678", "04141234567", "0102"});
            // upload and download are open when licensed: the screen as MainActivity opens it then
            Intent licensed = new Intent(app(), RespaldosActivity.class).putExtra("licenciado", true);
            RespaldosActivity screen = open(RespaldosActivity.class, licensed);
            click(screen, R.id.uploadToServer);
            confirmRestore();
            // The upload runs in the background; until polls for its success toast.
            until(() -> "Respaldo guardado en el servidor.".equals(ShadowToast.getTextOfLatestToast()));
            Map<String, String> sent = server.last("subirRespaldo");
            // The request carries the user id as cc and the backup JSON Base64-encoded as
            // contenido.
            assertEquals(userId(), sent.get("cc"));
            assertTrue(AppUtils.decodeBase64(sent.get("contenido")).contains("\"Mamá\""));

            store.recreateTables();
            screen = open(RespaldosActivity.class, licensed);
            click(screen, R.id.downloadFromServer);
            confirmRestore();
            // screen is reassigned above, so the method reference needs this copy that is never
            // reassigned.
            RespaldosActivity downloading = screen;
            until(downloading::isFinishing);
            assertEquals(userId(), server.last("bajarRespaldo").get("cc"));
            assertEquals("Mamá", store.getFrecuentesList().get(0).getAlias());
        } finally {
            stop(server);
        }
    }

    @Test
    public void aliasesOfABankAreAddedEditedDeletedAndPicked() {
        // as the BNC payment form opens the list (PaymentFormFragment3)
        AliasActivity screen = open(AliasActivity.class, new Intent(app(), AliasActivity.class)
                .putExtra("licenciado", true).putExtra("banco", "0191"));
        ListView list = screen.findViewById(R.id.list);
        assertTrue(screen.findViewById(R.id.empty).isShown());

        click(screen, R.id.add);
        AlertDialog dialog = dialog();
        type(dialog.findViewById(R.id.data), "04141234567");
        ((CheckBox) dialog.findViewById(R.id.check_box)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("04141234567", store.getAliasBncList().get(0).getText());
        assertEquals(1, list.getAdapter().getCount());

        longPress(list, 0);
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // edit
        dialog = dialog();
        type(dialog.findViewById(R.id.data), "04261234567");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("04261234567", store.getAliasBncList().get(0).getText());

        // A second alias is added straight to the store so that one delete leaves exactly one row.
        store.insertAliasBnc("04121234567");
        longPress(list, 0);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE); // delete
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // confirm
        assertEquals(1, store.getAliasBncList().size());
        assertEquals(1, list.getAdapter().getCount());

        // Tapping a row returns its text as the "alias" extra with RESULT_OK, ready for the form
        // that opened the list.
        String left = ((LongStringPair) list.getAdapter().getItem(0)).getText();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(left, shadowOf(screen).getResultIntent().getStringExtra("alias"));
        assertTrue(store.getAliasList().isEmpty()); // the other banks' lists stay apart
    }

    private static void longPress(ListView list, int position) {
        // Calls the long-press listener directly with a freshly built row view, then runs queued
        // work so the menu dialog is showing.
        list.getOnItemLongClickListener().onItemLongClick(list,
                list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }
}
