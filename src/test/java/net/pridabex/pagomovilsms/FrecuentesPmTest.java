package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.MainHost.message;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static net.pridabex.pagomovilsms.QrScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrecuentesPmTest {

    /**
     * This initializer runs when JUnit creates the test instance, which happens before setUp's
     * host().
     */
    private final BeneficiaryStore store = new BeneficiaryStore(app());
    private WebService ws;

    @Before
    public void setUp() {
        host();
    }

    @After
    public void tearDown() {
        stop(ws);
    }

    /** FrecuentesPmActivity as a pago-móvil form opens it from its "frequents" button. */
    private FrecuentesPmActivity open() {
        // The fragment_modo_frecuente extra set to true opens the list in the mode a payment form
        // expects, in which a tap hands the payee back.
        Intent fromForm = new Intent(app(), FrecuentesPmActivity.class)
                .putExtra(app().getString(R.string.fragment_modo_frecuente), true);
        FrecuentesPmActivity a = Robolectric.buildActivity(FrecuentesPmActivity.class, fromForm).setup().get();
        // Runs pending main-thread work so the views are ready before the test queries them.
        idle();
        return a;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listView);
    }

    private List<PaymentItem> all() {
        // An empty query returns every saved payee, and the tests index the result in save order.
        return store.searchFrecuentes("");
    }

    @Test
    public void pickingAFrequentReturnsThePayeeToTheCallingForm() {
        // The save order is name, id type, number, phone, bank code.
        store.saveFrecuente(new String[]{"Ana Pérez", "V", "12345678", "04141234567", "0102"});
        FrecuentesPmActivity a = open();

        tap(list(a), 0);

        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result array puts the name last: id type, number, phone, bank code, then name.
        assertArrayEquals(new String[]{"V", "12345678", "04141234567", "0102", "Ana Pérez"},
                shadow.getResultIntent().getStringArrayExtra(app().getString(R.string.codigoResultadoFrecuente)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aFrequentIsEditedSharedAsTextAndDeleted() {
        store.saveFrecuente(new String[]{"Ana", "V", "12345678", "04141234567", "0102"});
        FrecuentesPmActivity a = open();

        // edit: long-press → Edit → new name, tick, accept
        longPress(list(a), 0);
        // Neutral is Edit on this menu.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog form = dialog();
        ((TextView) form.findViewById(R.id.etName)).setText("Ana Pérez");
        ((CheckBox) form.findViewById(R.id.cbAccept)).setChecked(true);
        confirm(form);
        // Editing replaces the row rather than adding one, and the phone is kept.
        assertEquals(1, all().size());
        assertEquals("Ana Pérez", all().get(0).getName());
        assertEquals("04141234567", all().get(0).getPhone());

        // share: long-press → Share → ACTION_SEND text through a chooser
        longPress(list(a), 0);
        // Positive is Share, which starts a chooser wrapping an ACTION_SEND intent.
        confirm(dialog());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text shows the id as V-12345678 and the bank code in parentheses, and the assertion
        // message prints the text on failure.
        assertTrue(text, text.contains("V-12345678") && text.contains("04141234567") && text.contains("(0102)"));

        // delete: long-press → Delete → tick, delete
        longPress(list(a), 0);
        // Negative is Delete, which asks again behind a tick box.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog ask = dialog();
        ((CheckBox) ask.findViewById(R.id.cbAccept)).setChecked(true);
        confirm(ask);
        assertTrue(all().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyElement).getVisibility());
    }

    @Test
    public void aScannedPaymentQrAddsAFrequent() {
        FrecuentesPmActivity a = open();
        a.findViewById(R.id.btAdd).performClick();
        // The add panel's scan button starts LectorQrActivity for a result.
        a.findViewById(R.id.btScan).performClick();
        idle();

        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LectorQrActivity.class.getName(), started.getComponent().getClassName());
        LectorQrActivity reader = Robolectric.buildActivity(LectorQrActivity.class, started).setup().get();
        // The reader gets a Base64 payload whose decoded form, after its prefix, lists id type,
        // number, phone, bank code, name and an amount, separated by commas.
        reader.onQRCodeRead(base64("PMSMS-QR:V,12345678,04141234567,0102,Ana Pérez,12.50"), new PointF[0]);
        // The two activities are built separately, so the reader's result code and intent are
        // passed back to the list by hand.
        shadowOf(a).receiveResult(started, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        idle();

        AlertDialog save = dialog();
        assertEquals("Ana Pérez", ((TextView) save.findViewById(R.id.etQrName)).getText().toString());
        // Confirming saves the name shown in the dialog together with the four other fields.
        confirm(save);
        PaymentItem saved = all().get(0);
        assertEquals("Ana Pérez|V|12345678|04141234567|0102", saved.getName() + "|" + saved.getIdType() + "|"
                + saved.getNumber() + "|" + saved.getPhone() + "|" + saved.getBankCode());
        assertEquals(1, list(a).getAdapter().getCount());
    }

    @Test
    public void searchMatchesNameIdNumberOrPhone() {
        store.saveFrecuente(new String[]{"Ana Pérez", "V", "12345678", "04141234567", "0102"});
        store.saveFrecuente(new String[]{"Luis", "E", "87654321", "04247654321", "0134"});
        FrecuentesPmActivity a = open();
        SearchView search = a.findViewById(R.id.searchView);
        TextView empty = a.findViewById(R.id.emptyElement);

        // The name search ignores case: "ana" finds one row.
        search.setQuery("ana", true);
        idle();
        assertEquals(1, list(a).getAdapter().getCount());
        // A partial id number finds the other payee.
        search.setQuery("8765", true);
        idle();
        assertEquals("Luis", ((PaymentItem) list(a).getAdapter().getItem(0)).getName());
        // A phone prefix matches too.
        search.setQuery("0414", true);
        idle();
        assertEquals("Ana Pérez", ((PaymentItem) list(a).getAdapter().getItem(0)).getName());

        // With no match, the empty view shows the search-specific message rather than the
        // empty-list one.
        search.setQuery("zzz", true);
        idle();
        assertEquals(0, list(a).getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app().getString(R.string.empty_search_pm), empty.getText().toString());
    }

    @Test
    public void frequentsAreSharedByCodeAndReceivedByCode() throws Exception {
        // It is started here so that tearDown has it to stop.
        ws = standIn();
        store.saveFrecuente(new String[]{"Ana", "V", "12345678", "04141234567", "0102"});
        store.saveFrecuente(new String[]{"Luis", "E", "87654321", "04247654321", "0134"});
        FrecuentesPmActivity a = open();

        // share: menu → tick both → share; the screen shows the server's message with the code
        shadowOf(a).clickMenuItem(R.id.menuItemSend);
        idle();
        AlertDialog choose = dialog();
        // Tapping both rows ticks them in the multi-choice list before sharing.
        tap(choose.getListView(), 0);
        tap(choose.getListView(), 1);
        confirm(choose);
        // Waits until the server has the request and a new dialog, not the choice dialog, shows a
        // non-empty message.
        await(() -> ws.last("compartirDatos") != null && dialog() != choose && !message(dialog()).isEmpty());
        Map<String, String> sent = ws.last("compartirDatos");
        assertEquals(USER, sent.get("cc"));
        assertEquals("Ana;V;12345678;04141234567;0102:Luis;E;87654321;04247654321;0134",
                AppUtils.decodeBase64(sent.get("datos")));
        String shown = message(dialog());
        // The code is taken as the last six characters of the shown message.
        String code = shown.substring(shown.length() - 6);
        assertTrue(shown, shown.contains(code));

        // receive on a phone without them: menu → code → receive; what arrives is saved
        for (PaymentItem f : all()) store.deleteFrecuente(f.getItemId());
        shadowOf(a).clickMenuItem(R.id.menuItemCode);
        idle();
        AlertDialog ask = dialog();
        ((TextView) ask.findViewById(R.id.etCode)).setText(code);
        confirm(ask);
        // The success toast marks the end of the receive round trip.
        await(() -> ws.last("recibirDatos") != null && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(code, ws.last("recibirDatos").get("codigo"));
        assertEquals(app().getString(R.string.msg_recibir_datos_exito), ShadowToast.getTextOfLatestToast());
        assertEquals(2, all().size());
        assertEquals(2, list(a).getAdapter().getCount());
        // The second received row keeps all five fields of the second payee.
        assertEquals("Luis|E|87654321|04247654321|0134", all().get(1).getName() + "|" + all().get(1).getIdType() + "|"
                + all().get(1).getNumber() + "|" + all().get(1).getPhone() + "|" + all().get(1).getBankCode());
    }
}
