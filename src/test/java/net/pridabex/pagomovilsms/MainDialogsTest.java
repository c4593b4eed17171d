/*
 * Covers the dialogs MainActivity opens: my payment data and its QR, PIN settings and push
 * messages. MainHost runs in its returning() setup, and a BeneficiaryStore on the same application
 * seeds and checks the rows. Helpers open the my-data dialog through the navigation callback and
 * choose a bank or id type by clicking a picker and then a row of the list dialog on top. Push
 * tests build MainActivity from an intent whose extras are keyed by string resources. Each test
 * drives dialog buttons with click() and then reads the store, preferences, toasts or the next
 * started intent.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.MainHost.message;
import static net.pridabex.pagomovilsms.MainHost.next;
import static net.pridabex.pagomovilsms.PdsHost.click;
import static net.pridabex.pagomovilsms.PdsHost.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's dialogs: my payment data and its QR (M9–M11), PIN settings (M22), push contents (M25). */
@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest {

    private MainHost host;
    private BeneficiaryStore store;

    @Before
    public void setUp() {
        host = new MainHost().returning();
        store = new BeneficiaryStore(host.app);
    }

    @After
    public void tearDown() {
        MainHost.release();
    }

    /**
     * Shorthand for string resources, which serve both as preference keys and as expected texts.
     */
    private String s(int id) {
        return host.app.getString(id);
    }

    /**
     * setText runs the field's text watchers, so the dialog's button states update as if the user
     * typed.
     */
    private static void type(AlertDialog dialog, int field, String text) {
        ((TextView) dialog.findViewById(field)).setText(text);
    }

    private AlertDialog myData(MainActivity main) {
        NavigationView nav = main.findViewById(2131296750);
        // Calls the navigation callback directly with the menu item, skipping the drawer
        // animation.
        main.onNavigationItemSelected(nav.getMenu().findItem(2131296557));
        return dialog();
    }

    private void pickBank(AlertDialog form, String code) {
        // The row index is the code's position in the store's bank list, which the picker is taken
        // to follow; a missing code runs past the end and throws.
        List<OptionItem> banks = store.getBancosList();
        int index = 0;
        while (!banks.get(index).getCode().equals(code)) index++;
        form.findViewById(2131296931).performClick();
        dialog().getListView().performItemClick(null, index, index);
        PdsHost.idle();
    }

    private static void pickIdType(AlertDialog form, int index) {
        form.findViewById(2131296988).performClick();
        dialog().getListView().performItemClick(null, index, index);
        PdsHost.idle();
    }

    @Test
    public void myPaymentDataAsksTheNameFirstThenAddsARow() {
        MainActivity main = host.main();
        AlertDialog name = myData(main);
        // The name is asked first and saved under its key in user preferences; only then does the
        // list dialog open.
        type(name, 2131296968, "Ana Díaz");
        click(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ana Díaz", host.user().getString(s(2131887369), ""));

        AlertDialog list = dialog();
        list.findViewById(2131296479).performClick();
        AlertDialog form = dialog();
        Button save = form.getButton(DialogInterface.BUTTON_POSITIVE);
        CheckBox box = form.findViewById(2131296395);
        // Id type index 1 is saved as "E"; index 2 gives "P".
        pickIdType(form, 1);
        type(form, 2131296955, "12345678");
        type(form, 2131296982, "04141234567");
        // The confirm box stays disabled until a bank is chosen, and save stays disabled until the
        // box is ticked.
        assertFalse(box.isEnabled());
        pickBank(form, "0102");
        assertTrue(box.isEnabled());
        assertFalse(save.isEnabled());
        box.performClick();
        click(form, DialogInterface.BUTTON_POSITIVE);

        PaymentRecord row = store.getMisDatosByNacionalidad(false).get(0);
        // The my-data row reuses PaymentRecord's getters: getBank holds the id type, getReference
        // the document, getSender the phone and getAmount the bank code.
        assertEquals("E 12345678 04141234567 0102", row.getBank() + " " + row.getReference() + " " + row.getSender() + " " + row.getAmount());
        // The document is also saved in settings, and the open list dialog shows the new row.
        assertEquals("12345678", host.settings().getString(s(2131887508), ""));
        assertEquals(1, ((ListView) list.findViewById(2131296680)).getAdapter().getCount());
    }

    /**
     * The one-element array returns the built activity to callers that need it.
     */
    private AlertDialog listWithOneRow(MainActivity[] main) {
        host.user().edit().putString(s(2131887369), "Ana Díaz").apply();
        // The first element is empty; the rest are id type V, document, phone and bank code.
        store.insertMisDatos(host.app, new String[]{"", "V", "12345678", "04141234567", "0102"});
        main[0] = host.main();
        return myData(main[0]);
    }

    @Test
    public void aRowIsEditedFromItsLongPress() {
        AlertDialog list = listWithOneRow(new MainActivity[1]);
        ListView rows = list.findViewById(2131296680);
        // In the long-press action dialog the positive button edits the row; the neutral button
        // deletes it.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, rows.getAdapter().getItemId(0));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog form = dialog();
        pickIdType(form, 2);
        type(form, 2131296982, "04249876543");
        form.<CheckBox>findViewById(2131296395).performClick();
        click(form, DialogInterface.BUTTON_POSITIVE);

        // Editing replaces the row instead of adding a second one.
        List<PaymentRecord> rowsNow = store.getMisDatosByNacionalidad(false);
        assertEquals(1, rowsNow.size());
        assertEquals("P 04249876543", rowsNow.get(0).getBank() + " " + rowsNow.get(0).getSender());
    }

    @Test
    public void aRowIsDeletedFromItsLongPressAfterTheConfirmBox() {
        AlertDialog list = listWithOneRow(new MainActivity[1]);
        ListView rows = list.findViewById(2131296680);
        // The row's timestamp is passed as the item id.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, store.getMisDatosByNacionalidad(false).get(0).getTimestamp());
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog confirm = dialog();
        // Deletion waits for the confirm box, as saving did.
        assertFalse(confirm.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        confirm.<CheckBox>findViewById(2131296395).performClick();
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        assertTrue(store.getMisDatosByNacionalidad(false).isEmpty());
        // With no rows left, the list dialog shows its empty view.
        assertTrue(list.findViewById(2131297163).isShown());
    }

    @Test
    public void aRowShowsItsQrWhichCanBeSharedOrSaved() {
        MainActivity[] main = new MainActivity[1];
        AlertDialog list = listWithOneRow(main);
        ListView rows = list.findViewById(2131296680);
        // the device's media store takes the image
        java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
        // Content URIs with ids 0 to 3 all write into one buffer, so the image lands there
        // whichever of them the media-store insert returns.
        for (int id = 0; id < 4; id++) {
            org.robolectric.Shadows.shadowOf(main[0].getContentResolver())
                    .registerOutputStream(android.net.Uri.parse("content://media/external/images/media/" + id), image);
        }
        rows.performItemClick(null, 0, 0);
        AlertDialog qr = dialog();
        // The QR dialog's text starts with id type and document joined by '-'.
        assertTrue(((TextView) qr.findViewById(2131297097)).getText().toString().startsWith("V-12345678"));
        assertNotNull(((android.widget.ImageView) qr.findViewById(2131296648)).getDrawable());

        click(qr, DialogInterface.BUTTON_POSITIVE);
        // Sharing goes through a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent share = next(main[0]).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/images/media/"));
        assertTrue(image.size() > 0);
        // Both share and save close the QR dialog.
        assertFalse(qr.isShowing());

        rows.performItemClick(null, 0, 0);
        AlertDialog again = dialog();
        // The buffer is emptied so the size check proves that saving wrote the image again.
        image.reset();
        click(again, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(image.size() > 0);
        assertEquals(s(R.string.msg_qr_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isShowing());
    }

    private AlertDialog pinSettings(MainActivity main) {
        main.findViewById(2131297093).performClick();
        return dialog();
    }

    @Test
    public void aPinIsCreatedWithItsSecurityQuestion() {
        AlertDialog create = pinSettings(host.main());
        type(create, 2131296971, "2468");
        type(create, 2131296972, "2468");
        type(create, 2131296974, "¿Mascota?");
        type(create, 2131296976, "Firulais");
        // Ticking this box must store the preference checked below as true.
        create.<CheckBox>findViewById(2131296393).setChecked(true);
        click(create, DialogInterface.BUTTON_POSITIVE);

        assertTrue(store.checkPin("2468"));
        assertEquals("¿Mascota?", store.getPregunta());
        // The answer was stored from "Firulais" and is checked as "firulais".
        assertTrue(store.checkRespuesta("firulais"));
        assertTrue(host.settings().getBoolean(s(2131887750), false));
    }

    @Test
    public void thePinIsChangedWithTheCurrentOne() {
        store.activatePin("1234", "¿Color?", "azul");
        AlertDialog change = pinSettings(host.main());
        type(change, 2131296970, "1234");
        // A five-digit new PIN is accepted when the current PIN is right.
        type(change, 2131296971, "98765");
        type(change, 2131296972, "98765");
        click(change, DialogInterface.BUTTON_POSITIVE);
        assertTrue(store.checkPin("98765"));
        assertEquals(s(2131887855), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePinIsRemovedWithTheCurrentOne() {
        store.activatePin("1234", "¿Color?", "azul");
        host.settings().edit().putBoolean(s(2131887750), true).apply();
        AlertDialog change = pinSettings(host.main());
        click(change, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog enter = dialog();
        type(enter, 2131296973, "1234");
        click(enter, DialogInterface.BUTTON_POSITIVE);
        assertFalse(store.hasPin());
        // Removing the PIN deletes the preference key rather than setting it to false.
        assertFalse(host.settings().contains(s(2131887750)));
    }

    @Test
    public void pinRulesLengthFourToEightMatchingConfirmAndTheRightCurrentPin() {
        AlertDialog create = pinSettings(host.main());
        Button save = create.getButton(DialogInterface.BUTTON_POSITIVE);
        type(create, 2131296974, "¿Mascota?");
        type(create, 2131296976, "Firulais");
        // Lengths 3 and 9 fall outside four to eight, eight mismatched digits fail, and only eight
        // matching digits enable save.
        type(create, 2131296971, "123");
        type(create, 2131296972, "123");
        assertFalse(save.isEnabled());
        type(create, 2131296971, "123456789");
        type(create, 2131296972, "123456789");
        assertFalse(save.isEnabled());
        type(create, 2131296971, "12345678");
        type(create, 2131296972, "12345670");
        assertFalse(save.isEnabled());
        type(create, 2131296972, "12345678");
        assertTrue(save.isEnabled());
        // Cancels creation; a PIN is then stored directly and a new main screen built so the
        // dialog opens in change mode.
        click(create, DialogInterface.BUTTON_NEGATIVE);

        store.activatePin("1234", "¿Color?", "azul");
        MainActivity main = host.main();
        AlertDialog change = pinSettings(main);
        type(change, 2131296970, "4321");
        type(change, 2131296971, "5555");
        type(change, 2131296972, "5555");
        click(change, DialogInterface.BUTTON_POSITIVE);
        // A wrong current PIN shows an error toast, keeps 1234, and leaves a different dialog
        // showing on top.
        assertEquals(s(2131887854), ShadowToast.getTextOfLatestToast());
        assertTrue(store.checkPin("1234"));
        assertTrue(dialog() != change && dialog().isShowing());
    }

    private MainActivity pushed(String type, String... extras) {
        Intent intent = new Intent(host.app, MainActivity.class).putExtra(s(2131887738), type);
        // Extras come in key/value pairs; an odd count would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return host.main(intent);
    }

    @Test
    public void simpleAndImagePushesShowTheirMessage() {
        pushed("simple", s(2131887742), "Aviso", s(2131887572), "Mantenimiento hoy");
        AlertDialog simple = dialog();
        assertEquals("Mantenimiento hoy", ((TextView) simple.findViewById(2131296748)).getText().toString());
        click(simple, DialogInterface.BUTTON_POSITIVE);
        assertFalse(simple.isShowing());

        // An image push still shows its text in the same message view.
        pushed("imagen", s(2131887546), "https://pridabex-apps.net/promo.png", s(2131887572), "Promoción");
        assertEquals("Promoción", ((TextView) dialog().findViewById(2131296748)).getText().toString());
    }

    @Test
    public void urlPushesOpenTheirLink() {
        MainActivity main = pushed("url", s(2131887749), "https://pridabex-apps.net/novedades", s(2131887572), "Novedades");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://pridabex-apps.net/novedades", next(main).getDataString());

        // "imagen-url" behaves like "url": the positive button opens the link.
        main = pushed("imagen-url", s(2131887749), "https://pridabex-apps.net/oferta", s(2131887546), "https://pridabex-apps.net/o.png");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://pridabex-apps.net/oferta", next(main).getDataString());
    }

    @Test
    public void helpAndSupportPushesOpenTheSupportChat() {
        MainActivity main = pushed("ayuda", s(2131887572), "¿Necesitas ayuda?");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(AtencionAlUsuarioActivity.class.getName(), next(main).getComponent().getClassName());

        // This type opens the support screen at once, without a dialog to press.
        main = pushed("atencion-al-usuario");
        assertEquals(AtencionAlUsuarioActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void pollPushesListTheirOptionsAndEnableSendingOnceOneIsPicked() {
        for (String type : new String[]{"encuesta-simple", "encuesta-multiple"}) {
            // The options are separated by ';', so three rows are expected; the other two extras
            // are "7" and empty.
            pushed(type, s(2131887742), "Encuesta", s(2131887572), "¿Qué banco usas?", s(2131887611), "BDV;Banesco;Mercantil",
                    s(2131887543), "7", s(2131887756), "");
            AlertDialog poll = dialog();
            ListView options = poll.findViewById(2131296680);
            assertEquals(3, options.getAdapter().getCount());
            assertFalse(poll.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            // For both poll types, picking row 1 is enough to enable sending.
            options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
            assertTrue(poll.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        }
    }
}
