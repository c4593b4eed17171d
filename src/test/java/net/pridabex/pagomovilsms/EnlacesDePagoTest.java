package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.AppScreens.app;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static net.pridabex.pagomovilsms.QrScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnlacesDePagoTest {

    private WebService ws;

    @Before
    public void setUp() throws Exception {
        host();
        ws = standIn();
    }

    @After
    public void tearDown() {
        stop(ws);
    }

    /** EnlacesDePagoActivity as MainActivity opens it behind the licence check (drawer → M14): no extras. */
    private EnlacesDePagoActivity open() throws Exception {
        // setup() takes the activity through create, start and resume; opening the screen is what
        // sends the first list request waited for below.
        EnlacesDePagoActivity a = Robolectric.buildActivity(EnlacesDePagoActivity.class,
                new Intent(app(), EnlacesDePagoActivity.class)).setup().get();
        // Both conditions are needed, because the request can be recorded while the progress
        // dialog is still up and the list not yet filled.
        await(() -> ws.last("enlacesDePago") != null && !progressShowing());
        return a;
    }

    private static boolean progressShowing() {
        // A progress dialog is recognised by containing the progress_bar_simple_layout view, so
        // other open dialogs such as sort or detail do not count.
        return dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.progress_bar_simple_layout) != null;
    }

    private static ListView links(Activity a) {
        return a.findViewById(R.id.list);
    }

    /**
     * The adapter's items are SmsRecord objects; the tests read a link's id from getBank and its
     * amount from getBalance.
     */
    private static SmsRecord row(Activity a, int i) {
        return (SmsRecord) links(a).getAdapter().getItem(i);
    }

    /** A link the user made earlier (from another session): the form the app posts to ws/enlaceDePagoOrd. */
    private void earlierLink(String amount) throws Exception {
        // Seeds the server directly over HTTP with the same form fields the app sends, so the
        // screen finds existing links when it opens.
        String form = "cc=" + USER + "&tipo_documento=V&documento=12345678&telefono=04141234567&banco=0102&monto=" + amount;
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ws.port() + "/ws/enlaceDePagoOrd").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Checking 200 stops the test here if seeding fails, rather than later as a wrong row
        // count.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void linksAreListedFromTheServerAndSortedByAmount() throws Exception {
        earlierLink("10");
        earlierLink("30");
        EnlacesDePagoActivity a = open();
        Map<String, String> asked = ws.last("enlacesDePago");
        // The first load asks for this user's links, newest first ("fecha DESC").
        assertEquals(USER, asked.get("cc"));
        assertEquals("fecha DESC", asked.get("orden"));
        assertEquals(2, links(a).getAdapter().getCount());

        shadowOf(a).clickMenuItem(R.id.ordenar);
        idle();
        AlertDialog sort = dialog();
        ((RadioButton) sort.findViewById(R.id.sortMontoDesc)).setChecked(true);
        // Choosing amount-descending and confirming issues a second list request.
        confirm(sort);
        // Waiting for size() == 2 targets the second request; last() != null was already true
        // after the first.
        await(() -> ws.received("enlacesDePago").size() == 2 && !progressShowing());
        assertEquals("monto DESC", ws.last("enlacesDePago").get("orden"));
        // The seeded 10 and 30 come back as 30 then 10.
        assertEquals(30.0, row(a, 0).getBalance(), 0);
        assertEquals(10.0, row(a, 1).getBalance(), 0);
        // The chosen order is also kept in the sort preferences.
        assertEquals("monto DESC", app().getSharedPreferences(app().getString(R.string.sort_prefs), 0)
                .getString(app().getString(R.string.orderBy), ""));
    }

    @Test
    public void aLinkIsCreatedFromOwnDataAddedInTheChooserAndAnAmount() throws Exception {
        EnlacesDePagoActivity a = open();
        a.findViewById(R.id.fab).performClick();
        idle();
        AlertDialog order = dialog();
        // Tapping the link field opens the chooser of own data.
        order.findViewById(R.id.link_edit_text).performClick();
        idle();
        AlertDialog chooser = dialog();

        // "+" in the chooser: own data (id type J), number, phone, bank, tick, add
        chooser.findViewById(R.id.fab).performClick();
        idle();
        AlertDialog add = dialog();
        add.findViewById(R.id.operator_operator_text).performClick();
        idle();
        // In this picker the test expects index 3 to give id type J, as the tipo_documento sent
        // below shows.
        pick(3);
        ((TextView) add.findViewById(R.id.link_edit)).setText("12345678");
        ((TextView) add.findViewById(R.id.credential_type_text)).setText("04141234567");
        add.findViewById(R.id.link_edit_text).performClick();
        idle();
        // The bank is picked by the position of code 0102 in the store's bank list rather than a
        // fixed index, so the list's order does not matter.
        pick(OptionItem.indexOfCode(new BeneficiaryStore(app()).getBancosList(), "0102"));
        ((CheckBox) add.findViewById(R.id.confirm_account)).setChecked(true);
        confirm(add);
        // Confirming the add dialog saves one own-data row before any link exists.
        assertEquals(1, new BeneficiaryStore(app()).getMisDatosByNacionalidad(false).size());

        // Tapping that row fills the order dialog with it.
        tap(chooser.findViewById(R.id.list), 0);
        ((TextView) order.findViewById(R.id.amount_edit_text)).setText("25");
        confirm(order);
        await(() -> ws.last("enlaceDePagoOrd") != null && !progressShowing());

        Map<String, String> sent = ws.last("enlaceDePagoOrd");
        // The amount typed as "25" is sent as "25.0".
        assertEquals(USER + "|J|12345678|04141234567|0102|25.0", sent.get("cc") + "|" + sent.get("tipo_documento") + "|"
                + sent.get("documento") + "|" + sent.get("telefono") + "|" + sent.get("banco") + "|" + sent.get("monto"));
        assertEquals(1, links(a).getAdapter().getCount());
        // The new row holds the id type and number joined by a hyphen in its phone slot.
        assertEquals("J-12345678", row(a, 0).getPhone());
        assertEquals(25.0, row(a, 0).getBalance(), 0);
    }

    @Test
    public void ownDataIsEditedAndDeletedInTheLinkChooser() throws Exception {
        // Own data is seeded before the screen opens, so the chooser lists one row.
        ownData("V", "12345678", "04141234567", "0102");
        EnlacesDePagoActivity a = open();
        a.findViewById(R.id.fab).performClick();
        idle();
        dialog().findViewById(R.id.link_edit_text).performClick();
        idle();
        ListView own = dialog().findViewById(R.id.list);
        BeneficiaryStore store = new BeneficiaryStore(app());

        // edit: long-press → Edit → id type E, new phone, tick, confirm
        longPress(own, 0);
        // The positive button of this long-press menu is Edit.
        confirm(dialog());
        AlertDialog edit = dialog();
        edit.findViewById(R.id.operator_operator_text).performClick();
        idle();
        // Index 1 of the id-type picker gives E, as the stored row below shows.
        pick(1);
        ((TextView) edit.findViewById(R.id.credential_type_text)).setText("04241112233");
        ((CheckBox) edit.findViewById(R.id.confirm_account)).setChecked(true);
        confirm(edit);
        List<PaymentRecord> rows = store.getMisDatosByNacionalidad(false);
        assertEquals(1, rows.size());
        // The record's getters carry id type, number, phone and bank code in that order. Only the
        // id type and phone changed, and the row count stays 1.
        assertEquals("E|12345678|04241112233|0102", rows.get(0).getBank() + "|" + rows.get(0).getReference() + "|"
                + rows.get(0).getSender() + "|" + rows.get(0).getAmount());

        // delete: long-press → Delete → tick, delete
        longPress(own, 0);
        // The neutral button is Delete, which opens a second dialog that needs its tick before
        // deleting.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog ask = dialog();
        ((CheckBox) ask.findViewById(R.id.confirm_account)).setChecked(true);
        confirm(ask);
        assertTrue(store.getMisDatosByNacionalidad(false).isEmpty());
    }

    @Test
    public void aLinkIsDeletedAfterConfirming() throws Exception {
        earlierLink("10");
        EnlacesDePagoActivity a = open();
        // The link's id is read before deleting, so it can be matched with the id_enlace the
        // server receives.
        String code = row(a, 0).getBank();

        longPress(links(a), 0);
        // For a link, the long-press dialog's positive button confirms the deletion.
        confirm(dialog());
        await(() -> ws.last("enlaceDePagoBorrar") != null && !progressShowing());

        assertEquals(code, ws.last("enlaceDePagoBorrar").get("id_enlace"));
        assertEquals(app().getString(R.string.link_deleted), ShadowToast.getTextOfLatestToast());
        // With its only link gone, the screen shows the empty text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void aLinkIsCopiedOrOpened() throws Exception {
        earlierLink("10");
        EnlacesDePagoActivity a = open();
        // The URL is built from the wa_message_link template and the link id; both the copy and
        // the open action must produce it.
        String url = app().getString(R.string.wa_message_link, row(a, 0).getBank());

        tap(links(a), 0);
        AlertDialog detail = dialog();
        // An amount of 10 is shown as "Bs 10,00".
        assertEquals("Bs 10,00", ((TextView) detail.findViewById(R.id.link_amount)).getText().toString());
        // Confirming the detail dialog copies the URL to the clipboard.
        confirm(detail);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(links(a), 0);
        // Tapping the title opens the URL with ACTION_VIEW, after which the screen finishes with
        // RESULT_OK.
        dialog().findViewById(R.id.link_title).performClick();
        idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
