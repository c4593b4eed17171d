package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.MainHost.message;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static net.pridabex.pagomovilsms.QrScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QrScreensTest {

    private WebService ws;

    @Before
    public void setUp() {
        host();
    }

    @After
    public void tearDown() {
        stop(ws);
    }

    /** CobrarPorQrActivity as MainActivity opens it behind the licence check (drawer → M13): no extras. */
    private CobrarPorQrActivity openCharge() {
        CobrarPorQrActivity a = Robolectric.buildActivity(CobrarPorQrActivity.class,
                new Intent(app(), CobrarPorQrActivity.class)).setup().get();
        // Runs queued work before returning, so callers see the views as they are once the
        // activity has settled.
        idle();
        return a;
    }

    /** Opens the own-data list from the "data" field; returns its ListView. */
    private ListView ownDataList(CobrarPorQrActivity a) {
        // The data field opens a dialog instead of taking typed text; dialog() then gives that
        // newest dialog, whose list has the id listitem.
        a.findViewById(R.id.edittextbanco).performClick();
        idle();
        return dialog().findViewById(R.id.listitem);
    }

    @Test
    public void chargeQrHoldsTheBase64PaymentOfTheChosenRowAndAmount() throws Exception {
        // One own-data row goes in before the screen opens (id type, number, phone, bank code), so
        // row 0 of the list exists.
        ownData("V", "12345678", "04141234567", "0102");
        CobrarPorQrActivity a = openCharge();

        tap(ownDataList(a), 0);
        TextView amount = a.findViewById(R.id.etextmonto);
        amount.setText("12,5");
        // Sending IME_ACTION_GO, as the keyboard's Go key does, is what makes the screen build the
        // QR from the chosen row and amount.
        amount.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();

        ImageView qr = a.findViewById(R.id.qrimage);
        // The amount typed as "12,5" comes back in the QR as "12.50", with a dot and two decimals.
        // The details text below shows it as "12,50" with a comma, so two formats are in play.
        assertEquals("PMSMS-QR:V,12345678,04141234567,0102,Ana Pérez,12.50",
                decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.resultlayout).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.details)).getText().toString().contains("Monto: Bs 12,50"));
        // The chosen row's timestamp serves as its id. The test checks that this timestamp is
        // stored in the preferences file under the nameDATOS key.
        long rowId = new BeneficiaryStore(app()).getMisDatosByNacionalidad(false).get(0).getTimestamp();
        assertEquals(rowId, app().getSharedPreferences(app().getString(R.string.pref_filename), 0)
                .getLong(app().getString(R.string.nameDATOS), 0));
    }

    @Test
    public void theChargeLinkFromTheServerIsSharedAsText() throws Exception {
        ws = standIn();
        ownData("V", "12345678", "04141234567", "0102");
        CobrarPorQrActivity a = openCharge();
        tap(ownDataList(a), 0);
        TextView amount = a.findViewById(R.id.etextmonto);
        amount.setText("12,5");
        amount.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();

        // Sharing goes through the server, so the started activity appears only after its answer;
        // await polls until one is queued.
        shadowOf(a).clickMenuItem(R.id.action_compartir);
        await(() -> shadowOf(a).peekNextStartedActivity() != null);

        Map<String, String> sent = ws.last("enlaceDePago");
        // The five request parameters are joined with "|" so one assertion checks them all; the
        // amount goes out as "12.50".
        assertEquals("V|12345678|04141234567|0102|12.50", sent.get("tipo_documento") + "|" + sent.get("documento") + "|"
                + sent.get("telefono") + "|" + sent.get("banco") + "|" + sent.get("monto"));
        // The started activity wraps the ACTION_SEND intent in EXTRA_INTENT, the way a chooser
        // does, so the test unwraps it.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("V-12345678") && text.contains("Monto: Bs 12,50"));
        // (?s) lets .* span line breaks; the text must end with a link whose path is /pago/
        // followed by a word id.
        assertTrue(text, text.matches("(?s).*Paga aquí: http://\\S+/pago/\\w+"));
    }

    @Test
    public void ownDataIsAddedEditedAndDeletedThroughItsDialogs() {
        CobrarPorQrActivity a = openCharge();
        ListView list = ownDataList(a);
        BeneficiaryStore store = new BeneficiaryStore(app());
        // pick() chooses by position, so the bank code "0102" is turned into its index in the
        // store's bank list.
        int bdv = OptionItem.indexOfCode(store.getBancosList(), "0102");

        // add: "+" → id type E, number, phone, bank, tick, confirm
        dialog().findViewById(R.id.addbtn).performClick();
        idle();
        AlertDialog form = dialog();
        form.findViewById(R.id.edittextitem).performClick();
        idle();
        // Index 1 of the id-type list gives E, as the row check below shows.
        pick(1);
        ((TextView) form.findViewById(R.id.edittextidentificacion)).setText("12345678");
        ((TextView) form.findViewById(R.id.edittexttelefono)).setText("04141234567");
        form.findViewById(R.id.edittextbanco).performClick();
        idle();
        pick(bdv);
        ((CheckBox) form.findViewById(R.id.checkboxcompartir)).setChecked(true);
        // The form is confirmed only after its checkbox is ticked, the same as the edit and delete
        // steps below.
        confirm(form);
        List<PaymentRecord> rows = store.getMisDatosByNacionalidad(false);
        assertEquals(1, rows.size());
        // Through row(), the fields read as id type, number, phone and bank code, so
        // "E|12345678|04141234567|0102" is the saved row.
        assertEquals("E|12345678|04141234567|0102", row(rows.get(0)));
        assertEquals(1, list.getAdapter().getCount());

        // edit: long-press → Edit → id type J, new phone, tick, confirm
        longPress(list, 0);
        // In the long-press menu, the positive button edits and the neutral button (used for
        // delete below) forgets the row.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        form = dialog();
        form.findViewById(R.id.edittextitem).performClick();
        idle();
        // Index 3 gives J; the bank is not picked again, so "0102" is kept, and the count staying
        // 1 shows the edit replaced the row.
        pick(3);
        ((TextView) form.findViewById(R.id.edittexttelefono)).setText("04241112233");
        ((CheckBox) form.findViewById(R.id.checkboxcompartir)).setChecked(true);
        confirm(form);
        rows = store.getMisDatosByNacionalidad(false);
        assertEquals(1, rows.size());
        assertEquals("J|12345678|04241112233|0102", row(rows.get(0)));

        // delete: long-press → Forget → tick, confirm
        longPress(list, 0);
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog ask = dialog();
        // The delete confirmation starts with its positive button disabled; ticking the checkbox
        // enables it.
        assertFalse(ask.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) ask.findViewById(R.id.checkboxcompartir)).setChecked(true);
        confirm(ask);
        assertTrue(store.getMisDatosByNacionalidad(false).isEmpty());
        // Once the last row is gone the list itself is hidden, not just emptied.
        assertEquals(View.GONE, list.getVisibility());
    }

    /**
     * The getter names don't match what they hold: bank is the id type, reference the number,
     * sender the phone and amount the bank code, so a row reads e.g.
     * "J|12345678|04241112233|0102".
     */
    private static String row(PaymentRecord r) {
        return r.getBank() + "|" + r.getReference() + "|" + r.getSender() + "|" + r.getAmount();
    }

    @Test
    public void readerReturnsTheTextTheCameraReadsTogglesTheTorchAndBackCancels() {
        // Built with the same extra MainActivity passes, so the reader starts as it would from the
        // app.
        Intent asMainOpensIt = new Intent(app(), LectorQrActivity.class).putExtra(app().getString(2131887385), false);
        LectorQrActivity reader = Robolectric.buildActivity(LectorQrActivity.class, asMainOpensIt).setup().get();
        idle();
        ImageView torch = reader.findViewById(2131296642);
        // A tap toggles the torch; the check reads which drawable resource the button now shows.
        torch.performClick();
        assertEquals(2131230943, shadowOf(torch.getDrawable()).getCreatedFromResId());

        // onQRCodeRead is called directly in place of the camera; the read text must come back
        // unchanged in the result extra and the reader must finish.
        reader.onQRCodeRead("UE1TTVMtUVI6", new PointF[0]);
        ShadowActivity shadow = shadowOf(reader);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals("UE1TTVMtUVI6", shadow.getResultIntent().getStringExtra(app().getString(2131887417)));
        assertTrue(reader.isFinishing());

        LectorQrActivity second = Robolectric.buildActivity(LectorQrActivity.class, asMainOpensIt).setup().get();
        // A fresh reader is used so back is pressed on a screen that has read nothing.
        second.onBackPressed();
        assertEquals(16, shadowOf(second).getResultCode());
    }

    /** MainActivity toolbar → Scan: the reader it starts reads `qrText`, and its result goes back to the main screen. */
    private AlertDialog scanFromMain(MainActivity main, String qrText) {
        // The toolbar item may start more than one activity for result, so the loop discards
        // intents until it reaches the one for LectorQrActivity.
        shadowOf(main).clickMenuItem(2131296553);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        while (!started.intent.getComponent().getClassName().equals(LectorQrActivity.class.getName()))
            started = shadowOf(main).getNextStartedActivityForResult();
        // The reader is built from the very intent main started, so it carries main's extras and
        // request.
        LectorQrActivity reader = Robolectric.buildActivity(LectorQrActivity.class, started.intent).setup().get();
        reader.onQRCodeRead(qrText, new PointF[0]);
        // The reader's code and intent are fed back to main with receiveResult, as the system
        // would deliver them; the dialog main opens in answer is returned.
        shadowOf(main).receiveResult(started.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        idle();
        return dialog();
    }

    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        idle();
        return main;
    }

    private static String orderText(AlertDialog d) {
        return ((TextView) d.findViewById(2131297097)).getText().toString();
    }

    @Test
    public void aScannedPaymentQrOpensThePaymentDialogFromTheMainToolbar() {
        MainActivity main = openMain();
        // The scanned text is passed through base64(), the form the reader's input takes in these
        // tests.
        AlertDialog pay = scanFromMain(main, base64("PMSMS-QR:V,12345678,04141234567,0102,Ana Pérez,12.50"));
        String text = orderText(pay);
        assertTrue(text, text.contains("Beneficiario: Ana Pérez"));
        assertTrue(text, text.contains("Identificación: V-12345678"));
        assertTrue(text, text.contains("Teléfono: 04141234567"));
        // The payment dialog shows the amount with a comma, "12,50", while the QR carries "12.50".
        assertTrue(text, text.contains("Monto: Bs 12,50"));
    }

    @Test
    public void paymentQrRules() {
        MainActivity main = openMain();
        String invalid = app().getString(2131886622);

        // no prefix, and text that is not Base64: "invalid QR"
        assertEquals(invalid, message(scanFromMain(main, base64("V,12345678,04141234567,0102,Ana,5.00"))));
        assertEquals(invalid, message(scanFromMain(main, "%%no-base64%%")));

        // five fields, no amount: the payment dialog without an amount line
        String text = orderText(scanFromMain(main, base64("PMSMS-QR:V,12345678,04141234567,0102,Ana")));
        assertTrue(text, text.contains("Beneficiario: Ana"));
        assertFalse(text, text.contains("Monto"));
    }

    @Test
    public void postersOfTheChosenOwnDataComeBackAsAPdfToSave() throws Exception {
        ws = standIn();
        ownData("V", "12345678", "04141234567", "0102");
        ownData("J", "301234567", "02121234567", "0134");
        MainActivity main = openMain();

        // behind the licence check (drawer → M12): the list of own data to choose from
        java.lang.reflect.Method behindTheCheck = MainActivity.class.getDeclaredMethod("showRecipients");
        behindTheCheck.setAccessible(true);
        behindTheCheck.invoke(main);
        idle();
        AlertDialog choose = dialog();
        ListView rows = choose.findViewById(2131296680);
        // Both own-data rows are tapped to choose them before confirming.
        tap(rows, 0);
        tap(rows, 1);
        confirm(choose);
        // A one-element array lets the lambda store the request it finds. await polls because the
        // PDF request starts only after the server answers. Started intents that are not
        // ACTION_CREATE_DOCUMENT are skipped.
        ShadowActivity.IntentForResult[] save = new ShadowActivity.IntentForResult[1];
        await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && Intent.ACTION_CREATE_DOCUMENT.equals(next.intent.getAction())) save[0] = next;
            return save[0] != null;
        });

        Map<String, String> sent = ws.last("c2");
        // The two poster payloads are compared as a set because which one lands in cartel1 and
        // which in cartel2 is not fixed; each is "pmsms:" plus the row's fields and a name.
        assertEquals(java.util.Set.of("pmsms:V,12345678,04141234567,0102,Ana Pérez", "pmsms:J,301234567,02121234567,0134,Ana Pérez"),
                java.util.Set.of(sent.get("cartel1"), sent.get("cartel2")));
        assertEquals("cartel-qr.pdf", save[0].intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/pdf", save[0].intent.getType());
    }

    @Test
    public void postersChargeQrAndPaymentLinksStayBehindTheLicenceCheck() {
        MainActivity main = openMain();
        NavigationView drawer = main.findViewById(2131296750);
        // Each pair is a drawer item and a string its licence dialog message must contain.
        int[][] items = {{2131296535, 2131886958}, {2131296538, 2131886959}, {2131296548, 2131886960}};
        for (int[] item : items) {
            main.onNavigationItemSelected(drawer.getMenu().findItem(item[0]));
            idle();
            assertTrue(message(dialog()).contains(app().getString(item[1])));
            dialog().dismiss();
        }
        Intent started;
        // Drains every activity main started; none may be one of the gated screens.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            String screen = started.getComponent() == null ? "" : started.getComponent().getClassName();
            assertFalse(screen, screen.endsWith("CobrarPorQrActivity") || screen.endsWith("EnlacesDePagoActivity"));
        }
    }
}
