/*
 * Robolectric tests for the logged-in PDS area. Before each test a user is registered, credited 25
 * and logged in, and the resulting PdsActivity is kept in pds. The tests tap grid tiles found by
 * service code, fill each form, confirm its dialogs and wait for the fake server to record the
 * request. They then check the request fields, the debited balance, the wallet rows and the
 * balance title. The helpers at the top find tiles, collect the visible views and field labels,
 * and open the wallet. Other tests cover reloading the services, frequent numbers, balance
 * transfers, top-ups, logout and the help buttons.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.MainHost.message;
import static net.pridabex.pagomovilsms.PdsHost.await;
import static net.pridabex.pagomovilsms.PdsHost.click;
import static net.pridabex.pagomovilsms.PdsHost.dialog;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The PDS area once logged in: services grid (P-1), reload (P-2), payments (P-3), wallet (P-4…P-6), logout (P-16), help (P-17). */
@RunWith(RobolectricTestRunner.class)
public class PdsHomeTest {
    /**
     * Rebuilt for every test and closed afterwards, so the fake server's balances and recorded
     * requests start from the setup state each time.
     */
    private PdsHost host;
    /**
     * The PDS area of the user logged in during setup; a test may replace it with a fresh login.
     */
    private PdsActivity pds;

    @Before
    public void setUp() throws Exception {
        host = new PdsHost();
        host.register("12345678", "secreta1");
        host.server.credit("12345678", 25);
        // The 25 is credited before login, so the area opens showing a balance of 25.
        pds = host.pds(host.login("12345678", "secreta1"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Idles first so that pending fragment transactions finish before the content fragment is
     * read.
     */
    private Fragment shown() {
        idle();
        return pds.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /**
     * Finds the tile whose recipient equals the service code, clicks it and idles, and fails the
     * test if no tile has that code.
     */
    private void tap(String code) {
        GridView grid = pds.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((SmsRecord2) grid.getAdapter().getItem(i)).getRecipient().equals(code)) {
                grid.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no tile " + code);
    }

    /** The shown views of that type under root, in screen order. */
    private static <T extends View> List<T> shownViews(View root, Class<T> type, List<T> found) {
        // Walks the tree depth first, parent before children, so views come out in layout order;
        // views that are not shown are left out, but their children are still visited.
        if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
                shownViews(((android.view.ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    /** The labels of the fields shown under root. */
    private static List<String> labels(View root) {
        List<String> labels = new ArrayList<>();
        // String.valueOf turns a field with no hint into "null", which the label lists would then
        // show.
        for (TextInputLayout field : shownViews(root, TextInputLayout.class, new ArrayList<>())) labels.add(String.valueOf(field.getHint()));
        return labels;
    }

    @Test
    public void theGridShowsTheServicesAndCachesThem() throws Exception {
        assertTrue(shown() instanceof BankGridFragment);
        GridView grid = pds.findViewById(R.id.gridView);
        // Thirty-seven tiles, all with different names.
        assertEquals(37, grid.getAdapter().getCount());
        java.util.Set<String> tiles = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) tiles.add(((SmsRecord2) grid.getAdapter().getItem(i)).getBody());
        assertEquals(37, tiles.size());
        assertTrue(tiles.containsAll(Arrays.asList("Movistar", "Movistar Pospago", "Movistar Fijo", "Movistar TV", "Digitel Fijo Pospago", "Aguas de Monagas", "Hidrofalcón", "Billetera Móvil")));
        assertEquals("Saldo disponible: Bs. 25,00", ((TextView) pds.findViewById(R.id.tvTitle)).getText().toString());
        // Loading the services must also write them to "data.pds" in the app's files directory.
        String cached = new String(Files.readAllBytes(new File(pds.getFilesDir(), "data.pds").toPath()));
        assertTrue(cached.contains("\"hidrosuroeste\""));
    }

    @Test
    public void reloadingAsksTheServerForTheServicesAgain() {
        shadowOf(pds).clickMenuItem(R.id.action_billetera);
        // The reload runs in the background, so the test waits for the request, the cache file and
        // the grid to show again.
        await(() -> host.server.last("cargarServicios") != null && new File(pds.getFilesDir(), "data.pds").exists() && shown() instanceof BankGridFragment);
        Map<String, String> sent = host.server.last("cargarServicios");
        assertEquals(host.prefs().getString("token", "-"), sent.get("token"));
        // The reload sends bank "0" and stores that same bank in preferences.
        assertEquals("0", sent.get("banco"));
        assertTrue(shown() instanceof BankGridFragment);
        assertEquals("0", host.prefs().getString("pds_banco", ""));
    }

    @Test
    public void leavingWhileTheServicesReloadLoadsThemAgainOnReturn() throws Exception {
        // The instructions are turned off so the new activity opens directly on the grid.
        host.prefs().edit().putBoolean(host.s(R.string.key_show_instructions), false).apply();
        org.robolectric.android.controller.ActivityController<PdsActivity> screen = Robolectric.buildActivity(PdsActivity.class,
                new Intent(host.app, PdsActivity.class).putExtra("datos_pds", host.login("12345678", "secreta1"))).setup();
        idle();
        // The number of service requests so far, so the reload is counted from here.
        int asked = host.server.received("cargarServicios").size();
        shadowOf(screen.get()).clickMenuItem(R.id.action_billetera);
        AlertDialog loading = (AlertDialog) ShadowDialog.getLatestDialog();
        // Polls for at most about ten seconds until the reload request reaches the server, then
        // leaves the screen before the answer can be shown.
        for (int i = 0; i < 1000 && host.server.received("cargarServicios").size() == asked; i++) Thread.sleep(10);
        screen.pause().stop(); // the answer is on its way: the app is left before it shows
        host.awaitRequest("cargarServicios", asked + 1);
        screen.restart().resume();
        // On return the screen must ask for the services a second time, which gives asked + 2
        // requests, close the loading dialog and show the grid again.
        await(() -> host.server.received("cargarServicios").size() == asked + 2 && !ShadowDialog.getLatestDialog().isShowing()
                && screen.get().getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof BankGridFragment);
        assertFalse(loading.isShowing());
    }

    @Test
    public void everyServiceCodeOpensItsFragment() {
        Map<String, Class<?>> forms = new LinkedHashMap<>();
        forms.put("movistar", RechargeFragment.class);
        forms.put("movistarPospago", RecargarFragment.class);
        forms.put("movistarFijoPospago", MobileRechargeFragment.class);
        forms.put("aguasdemonagas", RecargaFragment.class);
        forms.put("hidrofalcon", PagoMovilRechargeFragment.class);
        forms.put("movistarFijo", MovistarFijoFragment.class);
        forms.put("movistarTv", MovistarTvFragment.class);
        forms.put("movistarTvPospago", MovistarTvPospagoFragment.class);
        forms.put("netuno", NetunoFragment.class);
        forms.put("patria", PatriaFragment.class);
        forms.put("simpleTv", SimpleTvFragment.class);
        forms.put("aguasdeyaracuy", AguasDeYaracuyFragment.class);
        forms.put("billeteraMovil", BilleteraMovilFragment.class);
        forms.put("cantvHablaYa", CantvHablaYaFragment.class);
        forms.put("cantvPospago", CantvPospagoFragment.class);
        forms.put("cantvSatelital", CantvSatelitalFragment.class);
        forms.put("corpoelec", CorpoelecFragment.class);
        forms.put("digitel", DigitelFragment.class);
        forms.put("digitelFijo", DigitelFijoFragment.class);
        forms.put("digitelFijoPospago", DigitelFijoPospagoFragment.class);
        forms.put("digitelPospago", DigitelPospagoFragment.class);
        forms.put("hidroamazonas", HidroamazonasFragment.class);
        forms.put("hidroandes", HidroandesFragment.class);
        forms.put("hidrocapital", HidrocapitalFragment.class);
        forms.put("hidrocaribe", HidrocaribeFragment.class);
        forms.put("hidrocentro", HidrocentroFragment.class);
        forms.put("hidrolago", HidrolagoFragment.class);
        forms.put("hidrollanos", HidrollanosFragment.class);
        forms.put("hidropaez", HidropaezFragment.class);
        forms.put("hidrosuroeste", HidrosuroesteFragment.class);
        forms.put("inter", InterFragment.class);
        forms.put("interPospago", InterPospagoFragment.class);
        forms.put("movilnet", MovilnetFragment.class);
        forms.put("movilnetPospago", MovilnetPospagoFragment.class);
        for (Map.Entry<String, Class<?>> form : forms.entrySet()) {
            tap(form.getKey());
            Fragment shown = shown();
            // Each tile must open its own fragment class, with exactly one visible button and no
            // field label repeated.
            assertEquals(form.getKey(), form.getValue(), shown.getClass());
            assertNotNull(form.getKey(), shown.getView());
            List<String> labels = labels(shown.getView());
            assertEquals(form.getKey(), 1, shownViews(shown.getView(), Button.class, new ArrayList<>()).size());
            assertEquals(form.getKey() + " " + labels, labels.size(), new HashSet<>(labels).size());
            // No visible text may be just the fee label or the top-up label on its own.
            for (TextView text : shownViews(shown.getView(), TextView.class, new ArrayList<>()))
                assertFalse(form.getKey(), Arrays.asList(pds.getString(R.string.pds_lbl_fee), pds.getString(R.string.pds_lbl_top_up)).contains(text.getText().toString()));
            // Going back from each form must show the grid again before the next tile is tapped.
            pds.onBackPressed();
            assertTrue(shown() instanceof BankGridFragment);
        }
        Map<String, List<String>> read = new LinkedHashMap<>();
        // Exact field labels, in screen order, for a sample of the forms.
        read.put("patria", Arrays.asList("Banco", "Cédula", "Número de teléfono", "Monto (Bs.)"));
        read.put("billeteraMovil", Arrays.asList("Tipo de documento", "Cédula", "Monto (Bs.)"));
        read.put("corpoelec", Arrays.asList("Número de contrato", "Monto (Bs.)"));
        read.put("hidrolago", Arrays.asList("Número de contrato", "Monto (Bs.)"));
        read.put("movistarFijo", Arrays.asList("Número de teléfono", "Monto (Bs.)"));
        for (Map.Entry<String, List<String>> form : read.entrySet()) {
            tap(form.getKey());
            assertEquals(form.getKey(), form.getValue(), labels(shown().getView()));
            pds.onBackPressed();
            idle();
        }
        tap("tuRifa");
        // This tile opens no form; it starts a viewer on the raffle URL.
        assertEquals(pds.getString(R.string.url_rifa), shadowOf(pds).getNextStartedActivity().getDataString());
    }

    /** The movistar form with its number and the first amount of its list; returns after the confirmation. */
    private void payMovistar(String number) {
        tap("movistar");
        ((TextView) pds.findViewById(R.id.NumeroPhone)).setText(number);
        pds.findViewById(R.id.Amount).performClick();
        AlertDialog amounts = dialog();
        // Picks the first amount in the list, which at 5,00 plus 3% stays within the 25 balance,
        // so the send button is enabled.
        amounts.getListView().performItemClick(null, 0, 0);
        idle();
        assertTrue(pds.findViewById(R.id.Cargar).isEnabled());
        pds.findViewById(R.id.Cargar).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aRechargeDebitsTheBalanceAndShowsTheNewOne() {
        payMovistar("04141234567");
        await(() -> host.server.last("recargar") != null && message(dialog()).contains("procesado"));
        Map<String, String> sent = host.server.last("recargar");
        assertEquals("movistar", sent.get("servicio"));
        assertEquals("04141234567", sent.get("numero"));
        // The balance stored in preferences must equal the server's new balance written with a dot
        // and two decimals.
        assertEquals(String.format(java.util.Locale.ROOT, "%.2f", host.server.balance("12345678")),
                host.prefs().getString(host.s(2131887631), ""));
        assertTrue(host.server.balance("12345678") < 25);
        // The number just paid is stored in preferences.
        assertEquals("04141234567", host.prefs().getString(host.s(2131887666), ""));
    }

    /** Movilnet's form with its number and an amount of its list (5,00 steps); returns once the payment is shown done. */
    private void payMovilnet(String number, int position) {
        tap("movilnet");
        ((TextView) pds.findViewById(R.id.input_phone)).setText(number);
        pds.findViewById(R.id.s_amount).performClick();
        // The amounts go up in steps of 5,00, so position 0 is 5,00 and position 3 is 20,00.
        dialog().getListView().performItemClick(null, position, position);
        idle();
        assertTrue(pds.findViewById(R.id.high_submit).isEnabled());
        pds.findViewById(R.id.high_submit).performClick();
        assertTrue(message(dialog()).startsWith("¿Recargar Movilnet al número"));
        // Counting the recharge requests before confirming lets the wait below notice the new one
        // even when earlier payments exist.
        int sent = host.server.received("recargar").size();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> host.server.received("recargar").size() > sent && message(dialog()).contains("procesado"));
    }

    @Test
    public void movilnetRechargesFromTheSessionBalance() {
        payMovilnet("04161234567", 0); // 5,00 + 3 %
        Map<String, String> sent = host.server.last("recargar");
        assertEquals("movilnet", sent.get("servicio"));
        assertEquals("12345678", sent.get("cedula"));
        assertEquals("04161234567", sent.get("numero"));
        // 5,00 plus 3% is 5,15 debited, which leaves 25 − 5.15 = 19.85.
        assertEquals(25 - 5.15, host.server.balance("12345678"), 0.001);
    }

    /** Both forms post to https whatever the secure-connection setting: the stand-in answers them through the https proxy. */
    @Test
    public void movistarFijoAndMovistarTvPayOverHttpsTheAmountChosen() {
        tap("movistarFijo");
        ((TextView) pds.findViewById(R.id.phone_edittext2)).setText("02121234567");
        pds.findViewById(R.id.amount_edittext).performClick();
        dialog().getListView().performItemClick(null, 0, 0); // 5,00 + 3 %
        idle();
        pds.findViewById(R.id.recargar_button).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> host.server.last("recargar") != null && message(dialog()).contains("procesado"));
        Map<String, String> sent = host.server.last("recargar");
        // The amount sent is the total with the fee, so 5,00 becomes 5.15.
        assertEquals("movistarFijo 02121234567 12345678 5.15",
                sent.get("servicio") + " " + sent.get("numero") + " " + sent.get("cedula") + " " + sent.get("monto"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        pds.onBackPressed();
        assertTrue(shown() instanceof BankGridFragment);

        tap("movistarTv");
        ((TextView) pds.findViewById(R.id.sbe1)).setText("12345678");
        pds.findViewById(R.id.sbe2).performClick();
        ListView amounts = dialog().getListView();
        // The amount list starts at 10,00 and 15,00 and ends at 200,00.
        assertEquals("10,00 15,00 200,00", amounts.getAdapter().getItem(0) + " " + amounts.getAdapter().getItem(1)
                + " " + amounts.getAdapter().getItem(amounts.getAdapter().getCount() - 1));
        amounts.performItemClick(null, 1, 1); // 15,00 + 4 % = 15,61, rounded up
        idle();
        pds.findViewById(R.id.buttSendTf).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> host.server.received("recargar").size() == 2 && message(dialog()).contains("procesado"));
        sent = host.server.last("recargar");
        assertEquals("movistarTv 12345678 12345678 15.61",
                sent.get("servicio") + " " + sent.get("numero") + " " + sent.get("cedula") + " " + sent.get("monto"));
        // The success message names the amount without the fee, 15,00, while the server receives
        // 15.61.
        assertTrue(message(dialog()), message(dialog()).contains("Pago de Movistar TV por Bs. 15,00 al número 12345678"));
        // Both debits come from the 25: 25 − 5.15 − 15.61 = 4.24.
        assertEquals(25 - 5.15 - 15.61, host.server.balance("12345678"), 0.001);
    }

    @Test
    public void netunoPaysForTheIdTypeAndCedulaItsPickerAndFieldName() {
        tap("netuno");
        pds.findViewById(R.id.operator_field).performClick();
        ListView types = dialog().getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < types.getAdapter().getCount(); i++) names.add(types.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("Venezolano (V)", "Extranjero (E)"), names);
        // Position 1 is the foreign type, so its letter "E" is put in front of the cédula.
        types.performItemClick(null, 1, 1);
        idle();
        ((TextView) pds.findViewById(R.id.phone_field)).setText("15222333");
        ((TextView) pds.findViewById(R.id.amount_field)).setText("10");
        pds.findViewById(R.id.main_submit).performClick();
        // The confirmation writes the type and cédula with a dash and formats "10" as 10,00.
        assertEquals("¿Pagar Netuno a la cédula E-15222333 por Bs. 10,00?", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> host.server.last("recargar") != null);
        // The server receives the type and cédula without a dash.
        assertEquals("E15222333", host.server.last("recargar").get("numero"));
    }

    @Test
    public void eachPencilDialogShowsItsOwnFieldsAndItsConfirmNamesTheNumber() {
        // Each row gives a tile code, the id of its pencil view, and the labels its dialog should
        // show, in order.
        Object[][] pencils = {
                {"inter", R.id.pn_ico, "Número de cédula"},
                {"inter", R.id.am_ico, "Número de contrato (10 dígitos)"},
                {"interPospago", R.id.phoneEditButton, "Número de cédula"},
                {"interPospago", R.id.codeEditButton, "Número de contrato (10 dígitos)"},
                {"netuno", R.id.phone_button, "Número de cédula"},
                {"simpleTv", R.id.box_mobile, "Número de contrato (12 dígitos)"},
                {"movistarTv", R.id.iv_save, "Número de cédula", "Número de contrato (8 dígitos)"}};
        for (Object[] pencil : pencils) {
            tap((String) pencil[0]);
            pds.findViewById((int) pencil[1]).performClick();
            AlertDialog form = dialog();
            assertEquals(pencil[0].toString(), Arrays.asList(pencil).subList(2, pencil.length), labels(form.getWindow().getDecorView()));
            // The only buttons a pencil dialog may show are the standard positive and negative
            // dialog buttons.
            assertTrue(shownViews(form.getWindow().getDecorView(), Button.class, new ArrayList<>()).stream().allMatch(b -> b.getId() == android.R.id.button1 || b.getId() == android.R.id.button2));
            form.dismiss();
            pds.onBackPressed();
            idle();
        }
        tap("netuno");
        pds.findViewById(R.id.phone_button).performClick();
        AlertDialog form = dialog();
        ((TextView) form.findViewById(R.id.dialog_phone_field)).setText("15222333");
        click(form, DialogInterface.BUTTON_POSITIVE);
        // Confirming the cédula in the pencil dialog asks before opening the messaging app.
        assertEquals("Se abrirá la aplicación de mensajes con el SMS a Netuno de la cédula 15222333. ¿Desea continuar?", message(dialog()));
        dialog().dismiss();
        pds.onBackPressed();
        idle();
        tap("simpleTv");
        pds.findViewById(R.id.box_mobile).performClick();
        // The pencil dialog's input starts empty.
        assertEquals("", ((TextView) dialog().findViewById(R.id.dialog_input)).getText().toString());
    }

    @Test
    public void clearingPatriasBankLeavesNothingToSend() {
        tap("patria");
        ((TextView) pds.findViewById(R.id.fld_account)).setText("12345678");
        ((TextView) pds.findViewById(R.id.fld_confirm)).setText("04141234567");
        ((TextView) pds.findViewById(R.id.fld_amount)).setText("10");
        // With the account, phone and amount filled in, the button is enabled before the clearing.
        assertTrue(pds.findViewById(R.id.btn_recharge1).isEnabled());
        // A long click on the contact field, once confirmed, clears it, and that alone must
        // disable the button again.
        pds.findViewById(R.id.fld_contact).performLongClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", ((TextView) pds.findViewById(R.id.fld_contact)).getText().toString());
        assertFalse(pds.findViewById(R.id.btn_recharge1).isEnabled());
    }

    @Test
    public void anAmountOverTheBalanceCannotBeSentAndTellsWhatToTopUp() {
        tap("movistar");
        ((TextView) pds.findViewById(R.id.NumeroPhone)).setText("04141234567");
        pds.findViewById(R.id.Amount).performClick();
        ListView amounts = dialog().getListView();
        int last = amounts.getAdapter().getCount() - 1;
        // The last amount is 100,00; with 3% the total is 103,00, and 103 − 25 leaves 78,00 to top
        // up.
        amounts.performItemClick(null, last, last); // 100,00 + 3 % > 25,00
        idle();
        assertFalse(pds.findViewById(R.id.Cargar).isEnabled());
        assertEquals(View.VISIBLE, pds.findViewById(R.id.AcercaDePagoM_0).getVisibility());
        assertTrue(((TextView) pds.findViewById(R.id.Comision)).getText().toString().contains("78,00"));
        // Nothing reaches the server when the button stays disabled.
        assertEquals(null, host.server.last("recargar"));
    }

    @Test
    public void aSavedFrequentNumberFillsTheForm() {
        tap("movistar");
        com.google.android.material.textfield.TextInputLayout phone = pds.findViewById(R.id.numeroLayout);
        // The end icon of the phone field opens the frequent numbers screen for a result, tagged
        // with the service.
        phone.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        ShadowActivity.IntentForResult started = shadowOf(pds).getNextStartedActivityForResult();
        assertEquals("movistar", started.intent.getStringExtra("servicio"));
        PdsFrecuentesActivity frequents = Robolectric.buildActivity(PdsFrecuentesActivity.class, started.intent).setup().get();

        frequents.findViewById(R.id.addButton).performClick();
        AlertDialog add = dialog();
        ((TextView) add.findViewById(R.id.pdsInputPhoneNumberAdd)).setText("04141234567");
        ((TextView) add.findViewById(R.id.pdsInputNameAdd)).setText("Mamá");
        click(add, DialogInterface.BUTTON_POSITIVE);
        ListView list = frequents.findViewById(R.id.lista);
        assertEquals(1, list.getAdapter().getCount());
        // The saved number is also found in the store under that service with an empty filter.
        assertEquals(1, new BeneficiaryStore(host.app).searchPdsFrecuentes("movistar", "").size());

        list.performItemClick(null, 0, 0);
        // Picking a saved number closes the screen with RESULT_OK and returns that number as
        // "numero".
        assertTrue(frequents.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(frequents).getResultCode());
        assertEquals("04141234567", shadowOf(frequents).getResultIntent().getStringExtra("numero"));
    }

    /** The wallet of the activity's user, once it lists that many movements. */
    private static ListView wallet(PdsActivity activity, int rows) {
        // Clicking the balance title opens the wallet, and the list is filled later, so the helper
        // waits until it has the expected number of rows.
        activity.findViewById(R.id.tvTitle).performClick();
        idle();
        ListView list = activity.findViewById(R.id.trans_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** What a wallet row says, its lines joined by " / ". */
    private static String row(ListView list, int position) {
        // Builds the row view straight from the adapter, so rows that are off screen can be read
        // as well.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.firstLine)).getText().toString().replace("\n", " / ");
    }

    @Test
    public void theWalletRowsTellEachMovementAndATransferCreditsTheAmountToTheOtherUser() throws Exception {
        host.register("87654321", "secreta2");
        // 25 + 80 gives 105 before the payments.
        host.server.credit("12345678", 80);
        pds = host.pds(host.login("12345678", "secreta1"));
        // Position 3 is 20,00, so 20,60 is debited with the 3%.
        payMovilnet("04265550101", 3); // 20,00 + 3 %
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        pds.onBackPressed();
        idle();
        tap("corpoelec");
        ((TextView) pds.findViewById(R.id.phoneInput)).setText("1000012345678");
        ((TextView) pds.findViewById(R.id.amountInput)).setText("40"); // + 4 %
        pds.findViewById(R.id.action_btn).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> host.server.received("recargar").size() == 2 && message(dialog()).contains("procesado"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        pds.onBackPressed();

        // Four rows: the two payments plus the two credits, shown newest first.
        ListView list = wallet(pds, 4);
        assertEquals(host.prefs().getString("token", "-"), host.server.last("movimientos").get("token"));
        assertEquals("Pagó a Corpoelec. / Número de contrato: 1000012345678 / Monto: Bs 40,00 / Debitado: Bs 41,60", row(list, 0));
        assertEquals("Pagó a Movilnet. / Número de teléfono: 04265550101 / Monto: Bs 20,00 / Debitado: Bs 20,60", row(list, 1));
        assertEquals("Compra de saldo con transferencia. / Acreditado: Bs 80,00", row(list, 2));

        pds.findViewById(R.id.pds_transfer).performClick();
        AlertDialog form = dialog();
        TextView recipient = form.findViewById(R.id.recipient_code);
        // The user's own cédula must show an error and disable the positive button.
        recipient.setText("12345678"); // one's own cédula
        ((TextView) form.findViewById(R.id.amount_to_transfer)).setText("25");
        assertEquals(pds.getString(R.string.own_code_error), ((com.google.android.material.textfield.TextInputLayout)
                form.findViewById(R.id.recipient_code_wrapper)).getError().toString());
        assertFalse(form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        recipient.setText("87654321");
        assertEquals("Monto a transferir: Bs. 25,00", ((com.google.android.material.textfield.TextInputLayout)
                form.findViewById(R.id.amount_to_transfer_wrapper)).getHint().toString());
        // 25 plus a fee of 1,25 makes 26,25 in total.
        assertEquals("Total con comisión: Bs. 26,25", ((TextView) form.findViewById(R.id.commission_details)).getText().toString());
        click(form, DialogInterface.BUTTON_POSITIVE);
        // The confirmation writes the other user's cédula with dots between the thousands.
        assertEquals("¿Transferir Bs. 25,00 al usuario 87.654.321?", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The wait ends when the transfer is recorded and the wallet list has reloaded with a
        // fifth row.
        await(() -> host.server.last("transferirSaldo") != null && list.getAdapter().getCount() == 5);
        assertTrue(message(dialog()).contains("Transferiste Bs. 25,00 al usuario 87654321."));
        assertEquals("Transfirió saldo de la billetera. / Cédula: 87654321 / Monto: Bs 25,00 / Debitado: Bs 26,25", row(list, 0));
        // 105 − 20.60 − 41.60 − 26.25 = 16.55, which is also the balance the title shows.
        assertEquals(105 - 20.60 - 41.60 - 26.25, host.server.balance("12345678"), 0.001);
        assertEquals("Saldo disponible: Bs. 16,55", ((TextView) pds.findViewById(R.id.tvTitle)).getText().toString());

        PdsActivity other = host.pds(host.login("87654321", "secreta2"));
        // The receiver gets exactly 25, without the fee, and has a single wallet row.
        assertEquals("Saldo disponible: Bs. 25,00", ((TextView) other.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Transferencia de saldo recibida. / Cédula: 12345678 / Acreditado: Bs 25,00", row(wallet(other, 1), 0));
    }

    @Test
    public void aTopUpOpensTheBankScreenPrefilledAndItsReportStaysPending() {
        // A saved string of bank and phone; the bank screen should receive its phone number.
        host.prefs().edit().putString(host.s(2131887444), "0134;04141234567").apply();
        pds.findViewById(R.id.tvTitle).performClick();
        idle();
        pds.findViewById(R.id.pds_recharge).performClick();
        ShadowActivity.IntentForResult started = null;
        // The intent is read only if the wallet fragment is present, so a null result shows the
        // wallet never opened.
        for (Fragment f : pds.getSupportFragmentManager().getFragments())
            if (f instanceof MovementsFragment) started = shadowOf(pds).getNextStartedActivityForResult();
        assertNotNull(started);
        PdsRecargarActivity topUp = Robolectric.buildActivity(PdsRecargarActivity.class, started.intent).setup().get();
        assertEquals("Tu saldo disponible es Bs. 25,00", ((TextView) topUp.findViewById(R.id.pds_header_text)).getText().toString());

        topUp.findViewById(R.id.payment_type_edit_text).performClick();
        dialog().getListView().performItemClick(null, 0, 0); // pago móvil
        idle();
        topUp.findViewById(R.id.bank_name_edit_text).performClick();
        ListView banks = dialog().getListView();
        int banesco = -1;
        for (int i = 0; i < banks.getAdapter().getCount(); i++)
            if (banks.getAdapter().getItem(i).toString().contains("Banesco")) banesco = i;
        banks.performItemClick(null, banesco, banesco);
        idle();
        ((TextView) topUp.findViewById(R.id.amount_edit_text)).setText("500");
        ((TextView) topUp.findViewById(R.id.number_edit_text)).setText("04241112233");
        topUp.findViewById(R.id.cont_button).performClick();
        Intent bank = shadowOf(topUp).getNextStartedActivityForResult().intent;
        assertEquals(BancoBanescoActivity.class.getName(), bank.getComponent().getClassName());
        // The bank screen is started with a flag set to true and with text that includes the saved
        // phone and the 500.
        assertTrue(bank.getBooleanExtra(host.s(2131887616), false));
        assertTrue(bank.getStringExtra(host.s(2131887497)).contains("04141234567"));
        assertTrue(bank.getStringExtra(host.s(2131887497)).contains("500"));
        // The bank screen's result returns to the top-up screen, which then asks for the
        // reference.
        shadowOf(topUp).receiveResult(bank, Activity.RESULT_OK, null);

        ((TextView) topUp.findViewById(R.id.account_number_edit_text)).setText("123456");
        topUp.findViewById(R.id.pay_button).performClick();
        assertTrue(message(dialog()).endsWith(".\n\n¿Desea enviar el reporte?"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> host.server.last("reportar") != null && message(dialog()).contains("pendiente"));
        Map<String, String> sent = host.server.last("reportar");
        assertEquals("saldoPM", sent.get("servicio"));
        assertEquals("500", sent.get("monto"));
        assertEquals("123456", sent.get("referencia"));
        // The report stays pending, so it is added to the server's pending list and the balance is
        // still 25.
        assertEquals(1, host.server.pending.size());
        assertEquals(25, host.server.balance("12345678"), 0.001);
        shadowOf(pds).receiveResult(started.intent, Activity.RESULT_OK, null);
        ListView list = pds.findViewById(R.id.trans_list);
        // Back in the wallet there are two rows, with the pending purchase first.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Compra de saldo. / Monto: Bs 500,00 / Estatus: Pendiente de verificación", row(list, 0));
    }

    @Test
    public void aRememberedBankIsStillTickedWhenTheSavedTopUpReopens() {
        pds.findViewById(R.id.tvTitle).performClick();
        idle();
        pds.findViewById(R.id.pds_recharge).performClick();
        Intent intent = shadowOf(pds).getNextStartedActivityForResult().intent;
        PdsRecargarActivity topUp = Robolectric.buildActivity(PdsRecargarActivity.class, intent).setup().get();
        topUp.findViewById(R.id.payment_type_edit_text).performClick();
        dialog().getListView().performItemClick(null, 0, 0); // pago móvil
        idle();
        topUp.findViewById(R.id.bank_name_edit_text).performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        ((CheckBox) topUp.findViewById(R.id.remember_bank_check)).setChecked(true);
        ((TextView) topUp.findViewById(R.id.amount_edit_text)).setText("500");
        // Continuing with the checkbox ticked is what saves the chosen bank.
        topUp.findViewById(R.id.cont_button).performClick();

        // A new screen built from the same intent must restore the ticked checkbox.
        PdsRecargarActivity again = Robolectric.buildActivity(PdsRecargarActivity.class, intent).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.remember_bank_check)).isChecked());
    }

    @Test
    public void loggingOutClosesTheSession() {
        shadowOf(pds).clickMenuItem(R.id.action_exit_app);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(pds::isFinishing);
        // The logout request sends the session token.
        assertEquals(host.prefs().getString("token", "-"), host.server.last("cerrarSesion").get("token"));
        assertEquals(Activity.RESULT_OK, shadowOf(pds).getResultCode());
        // The area finishes with RESULT_OK and an extra that asks the caller to close the session,
        // and it removes the stored preference.
        assertTrue(shadowOf(pds).getResultIntent().getBooleanExtra("cerrar_sesion", false));
        assertFalse(host.prefs().contains(host.s(2131887639)));
    }

    @Test
    public void theGridOpensSupportAndInstructions() {
        // Both buttons start their screens directly, not for a result.
        pds.findViewById(R.id.assistanceButton).performClick();
        assertEquals(AtencionAlUsuarioActivity.class.getName(), shadowOf(pds).getNextStartedActivity().getComponent().getClassName());
        pds.findViewById(R.id.instructionsButton).performClick();
        assertEquals(InstruccionesActivity.class.getName(), shadowOf(pds).getNextStartedActivity().getComponent().getClassName());
    }
}
