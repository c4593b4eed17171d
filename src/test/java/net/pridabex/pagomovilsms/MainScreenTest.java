/*
 * Drives MainActivity under Robolectric to check what it does by itself: the first-run policy and
 * SMS-mode prompts, the block notice, the grid of bank screens, pending shortcuts and orders
 * fetched over HTTP, the drawer, the toolbar menu and the banner. Each test gets a new MainHost in
 * setUp, which seeds preferences and points the JVM proxy at a closed port, and tearDown resets
 * that proxy. Tests that need answers call MainHost.serve before building the activity, then wait
 * for them with await, which idles the main looper. Started activities are read back with next and
 * dialogs with PdsHost.dialog.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.MainHost.await;
import static net.pridabex.pagomovilsms.MainHost.message;
import static net.pridabex.pagomovilsms.MainHost.next;
import static net.pridabex.pagomovilsms.PdsHost.click;
import static net.pridabex.pagomovilsms.PdsHost.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's own jobs: policy, SMS mode, block notice, grid, shortcuts, pending order, drawer, toolbar, ads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Rebuilt by setUp for each test; its constructor sets process-wide proxy properties, so the
     * matching release in tearDown must run after every test.
     */
    private MainHost host;

    @Before
    public void setUp() {
        host = new MainHost();
    }

    @After
    public void tearDown() {
        // Clears the proxy properties and restores the default SSL socket factory, so a WebService
        // started by one test cannot answer the next test's connections.
        MainHost.release();
    }

    /**
     * Turns a string resource id into the text used as a preference key or as an expected message.
     */
    private String s(int id) {
        return host.app.getString(id);
    }

    @Test
    public void thePrivacyPolicyIsAskedOnFirstRunAcceptedIsStoredCancelledFinishes() {
        // A fresh host has never stored the policy flag, so the first activity main starts is the
        // policy screen.
        MainActivity main = host.main();
        Intent asked = next(main);
        assertEquals(PoliticasPrivacidadActivity.class.getName(), asked.getComponent().getClassName());

        PoliticasPrivacidadActivity policy = Robolectric.buildActivity(PoliticasPrivacidadActivity.class, asked).setup().get();
        policy.<TextView>findViewById(R.id.floatingRotulo).performClick();
        policy.findViewById(R.id.textview6).performClick();
        // Results are not passed between activities built separately, so the policy screen's
        // result code is handed to main with receiveResult.
        shadowOf(main).receiveResult(asked, shadowOf(policy).getResultCode(), null);
        // Runs the looper work that handling the result queued, before the assertions read
        // preferences and the finishing state.
        PdsHost.idle();
        assertTrue(host.settings().getBoolean(s(2131887372), false));
        assertFalse(main.isFinishing());

        // Clearing the settings removes the accepted flag, so a second main asks again; this time
        // the cancel button's result must make main finish.
        host.settings().edit().clear().apply();
        MainActivity second = host.main();
        Intent again = next(second);
        PoliticasPrivacidadActivity refused = Robolectric.buildActivity(PoliticasPrivacidadActivity.class, again).setup().get();
        refused.findViewById(R.id.btnCancelar2).performClick();
        shadowOf(second).receiveResult(again, shadowOf(refused).getResultCode(), null);
        PdsHost.idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void theSmsModeIsChosenOnFirstRun() {
        // Storing the policy flag and granting SEND_SMS skips the policy screen, so the first
        // dialog shown is the SMS-mode choice.
        host.settings().edit().putBoolean(s(2131887372), true).apply();
        shadowOf(host.app).grantPermissions(Manifest.permission.SEND_SMS);
        host.main();
        AlertDialog choice = dialog();
        assertFalse(choice.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The positive button stays disabled until this view is clicked; after confirming, the
        // user preferences hold string 2131887387 under the mode key.
        choice.findViewById(2131296804).performClick();
        click(choice, DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(2131887387), host.user().getString(s(2131887582), ""));
    }

    @Test
    public void aBlockedAppShowsTheNoticeAndOffersAnSmsToSupport() {
        // On top of returning(), which stores the id a1b2c3d4e5f6, this flag and phone make main
        // show the block notice, whose message must quote both values.
        host.returning().settings().edit().putBoolean(s(2131887435), true).putString(s(2131887586), "04140000000").apply();
        MainActivity main = host.main();
        AlertDialog notice = dialog();
        assertTrue(message(notice).contains("a1b2c3d4e5f6"));
        assertTrue(message(notice).contains("04140000000"));

        // Accepting composes an sms: uri to the stored phone with the body "ID " followed by the
        // id, and main finishes behind it.
        click(notice, DialogInterface.BUTTON_POSITIVE);
        Intent sms = next(main);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:04140000000?body=ID a1b2c3d4e5f6", sms.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyGridItemOpensItsScreenWithTheLicenceExtra() {
        host.returning();
        MainActivity main = host.main();
        GridView grid = main.findViewById(2131296518);
        Class<?>[] screens = {PatriaActivity.class, TerminosCondicionesPdsActivity.class, BancoBdvActivity.class,
                BancoBvcActivity.class, BancoMercantilActivity.class, BancoBancaribeActivity.class, BancoCaroniActivity.class,
                BancoBanescoActivity.class, BancoPlazaActivity.class, BancoBfcActivity.class, Banco100BancoActivity.class,
                BancoBdtActivity.class, BancoBancamigaActivity.class, BancoBanfanbActivity.class, BancoBncActivity.class,
                VeMonederoActivity.class, ComoMeAfilioActivity.class};
        // The grid must hold exactly these 17 screens in this order; clicking position i must
        // start screens[i].
        assertEquals(screens.length, grid.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            grid.performItemClick(null, i, i);
            Intent opened = next(main);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // Position 1 is not checked for the extra; every other screen must receive the extra
            // keyed by string 2131887385 as false on this unlicensed host.
            if (i != 1) assertFalse(opened.getBooleanExtra(s(2131887385), true));
        }
    }

    @Test
    public void withoutLicenceTheGridIgnoresPersonalizeAndKeepsTwoColumns() {
        // Writes 0b11 and 4 to two settings; main must ignore them without a licence, still
        // showing 17 items in 2 columns and writing 2 back over the 4.
        host.returning().settings().edit().putInt(s(2131887552), 0b11).putInt(s(2131887527), 4).apply();
        GridView grid = host.main().findViewById(2131296518);
        assertEquals(17, grid.getAdapter().getCount());
        assertEquals(2, grid.getNumColumns());
        assertEquals(2, host.settings().getInt(s(2131887527), 0));
    }

    @Test
    public void aWrongOrShortLicenceCodeIsRefused() {
        host.returning();
        // The licence code sits in a preference file named by AppUtils.sha1Hex of the package
        // name; a 12-character code that does not match and a 3-character one must both leave the
        // full 17-item grid.
        host.app.getSharedPreferences(AppUtils.sha1Hex(host.app.getPackageName()), 0).edit().putString(s(2131887471), "abcdefabcdef").apply();
        assertEquals(17, host.main().<GridView>findViewById(2131296518).getAdapter().getCount());
        host.app.getSharedPreferences(AppUtils.sha1Hex(host.app.getPackageName()), 0).edit().putString(s(2131887471), "abc").apply();
        assertEquals(17, host.main().<GridView>findViewById(2131296518).getAdapter().getCount());
    }

    @Test
    public void aPendingShortcutOpensItsTargetAndAnUnknownOneShowsTheError() throws Exception {
        // The pending code is sent over HTTP, so the local WebService is started and the proxy
        // pointed at it before main is built.
        WebService server = MainHost.serve();
        try {
            host.returning().settings().edit().putString(s(2131887472), "bdv-cs").apply();
            MainActivity main = host.main();
            Intent[] opened = new Intent[1];
            // The answer arrives asynchronously, so the started intent is polled through await;
            // the array lets the lambda keep the intent it found.
            await(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null);
            assertEquals(BancoBdvActivity.class.getName(), opened[0].getComponent().getClassName());
            assertEquals("bdv-cs", opened[0].getStringExtra(s(2131887474)));
            // A known code such as bdv-cs opens its bank screen with the code as an extra, and the
            // pending key is emptied.
            assertEquals("", host.settings().getString(s(2131887472), ""));

            // An unknown code is emptied as well, but main shows the message string 2131886833
            // instead, and the server's last buscarActualizacion request must have carried the
            // code.
            host.settings().edit().putString(s(2131887472), "xyz-00").apply();
            host.main();
            await(() -> host.settings().getString(s(2131887472), "").isEmpty());
            assertEquals(s(2131886833), message(dialog()));
            assertEquals("xyz-00", server.last("buscarActualizacion").get(s(2131887472)));
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the order dialogs: accept the notice, open the bank list, pick bankCode, confirm. The
     * index is its position in getBancosForPago(false); bankCode must be in that list, otherwise
     * get throws once the index passes the end.
     */
    private void payPendingOrderWith(String bankCode) throws Exception {
        List<OptionItem> banks = new BeneficiaryStore(host.app).getBancosForPago(false);
        int index = 0;
        while (!banks.get(index).getCode().equals(bankCode)) index++;
        AlertDialog pending = dialog();
        click(pending, DialogInterface.BUTTON_POSITIVE);
        AlertDialog pay = dialog();
        // Paying stays disabled until a bank is picked.
        assertFalse(pay.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        pay.findViewById(2131296931).performClick();
        // The bank list opens as a dialog on top, so dialog() now returns it, while pay keeps the
        // reference needed to confirm afterwards.
        ListView list = dialog().getListView();
        list.performItemClick(null, index, index);
        PdsHost.idle();
        click(pay, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aPendingOrderIsPaidFromThePickedBanksScreen() throws Exception {
        WebService server = MainHost.serve();
        // Registers an order for the id stored by returning(); main fetches it on start and shows
        // a notice naming the merchant, which the await below waits for.
        server.order("a1b2c3d4e5f6", "Tienda Sol", "J", "40000001", "04125551234", "0105", 150.5);
        try {
            MainActivity main = host.returning().main();
            await(() -> PdsHost.dialog() != null && message(PdsHost.dialog()).contains("Tienda Sol"));
            payPendingOrderWith("0102");
            Intent bank = next(main);
            assertEquals(BancoBdvActivity.class.getName(), bank.getComponent().getClassName());
            assertTrue(bank.getBooleanExtra(s(2131887617), false));
            String prefilled = bank.getStringExtra(s(2131887497));
            // Bank 0102 leads to BancoBdvActivity with a flag extra and a string of
            // type;id;phone;amount;bank;merchant, the amount with two decimals (150.5 → 150.50).
            assertEquals("J;40000001;04125551234;150.50;0105;Tienda Sol", prefilled);
        } finally {
            server.stop();
        }
    }

    @Test
    public void paying100BancoOrBncGoesThroughTheConfirmDialog() throws Exception {
        WebService server = MainHost.serve();
        server.order("a1b2c3d4e5f6", "Pridabex", "V", "12345678", "04125555555", "0191", 10);
        try {
            MainActivity main = host.returning().main();
            await(() -> PdsHost.dialog() != null && message(PdsHost.dialog()).contains("Pridabex"));
            payPendingOrderWith("0191");
            // For 0191 a confirm dialog quoting the phone comes first; BancoBncActivity then gets
            // only phone;amount;merchant, with 10 written as 10.00.
            AlertDialog confirm = dialog();
            assertTrue(message(confirm).contains("04125555555"));
            click(confirm, DialogInterface.BUTTON_POSITIVE);
            Intent bank = next(main);
            assertEquals(BancoBncActivity.class.getName(), bank.getComponent().getClassName());
            String prefilled = bank.getStringExtra(s(2131887497));
            assertEquals("04125555555;10.00;Pridabex", prefilled);
        } finally {
            server.stop();
        }
    }

    /**
     * Calls the selection handler directly with the menu item rather than opening the drawer, and
     * returns what it started, or null if nothing was started.
     */
    private Intent drawer(MainActivity main, int item) {
        NavigationView nav = main.findViewById(2131296750);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        return next(main);
    }

    @Test
    public void theDrawerOpensItsScreens() {
        MainActivity main = host.returning().main();
        assertEquals(RegistroDeActividadesActivity.class.getName(), drawer(main, 2131296568).getComponent().getClassName());
        assertEquals(AcercaDeActivity.class.getName(), drawer(main, 2131296528).getComponent().getClassName());
        Intent backups = drawer(main, 2131296570);
        assertEquals(RespaldosActivity.class.getName(), backups.getComponent().getClassName());
        // Backups must also receive the extra keyed by string 2131887385 as false.
        assertFalse(backups.getBooleanExtra(s(2131887385), true));
    }

    @Test
    public void personalizeIsLicensedOnly() {
        MainActivity main = host.returning().main();
        // Personalize starts nothing for this unlicensed host; a dialog whose message contains
        // string 2131886961 appears instead.
        assertEquals(null, drawer(main, 2131296565));
        assertTrue(message(dialog()).contains(s(2131886961)));
    }

    @Test
    public void returningFromBackupsRefreshesTheGridAndFromSettingsKeepsTheScreenUnlessExitWasChosen() {
        MainActivity main = host.returning().main();
        GridView grid = main.findViewById(2131296518);
        Intent backups = drawer(main, 2131296570);
        Object before = grid.getAdapter();
        // A RESULT_OK from backups must rebuild the grid, seen as a new adapter instance.
        shadowOf(main).receiveResult(backups, Activity.RESULT_OK, null);
        PdsHost.idle();
        assertTrue(before != grid.getAdapter());

        Intent settings = drawer(main, 2131296531);
        assertEquals(AjustesActivity.class.getName(), settings.getComponent().getClassName());
        // Result code 16 from settings leaves main open, while RESULT_CANCELED finishes it.
        shadowOf(main).receiveResult(settings, 16, null);
        PdsHost.idle();
        assertFalse(main.isFinishing());
        settings = drawer(main, 2131296531);
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        PdsHost.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void shareSendsTheRecommendationText() {
        MainActivity main = host.returning().main();
        shadowOf(main).clickMenuItem(2131296541);
        Intent chooser = next(main);
        // Share starts a chooser, and the actual ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(s(2131888130), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theHeaderOpensTheInstructionsAndTheToolbarAsksBeforeExiting() {
        MainActivity main = host.returning().main();
        main.findViewById(2131297110).performClick();
        Intent instructions = next(main);
        assertEquals(InstruccionesActivity.class.getName(), instructions.getComponent().getClassName());
        // The header opens the instructions with the text resource 2131886966 and the value 1 as
        // int extras.
        assertEquals(2131886966, instructions.getIntExtra(s(2131887548), 0));
        assertEquals(1, instructions.getIntExtra(s(2131887740), 0));

        // The exit item only asks first; main finishes once the positive button is pressed.
        shadowOf(main).clickMenuItem(2131296579);
        AlertDialog exit = dialog();
        assertEquals(s(2131886681), message(exit));
        click(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutLicenceTheRenewalCardAsksForALicence() throws Exception {
        WebService server = MainHost.serve();
        try {
            MainActivity main = host.returning().main();
            View card = main.findViewById(2131296445);
            // The card becomes visible only after an asynchronous check, so the test waits for it
            // before clicking.
            await(() -> card.getVisibility() == View.VISIBLE);
            card.performClick();
            // Waits until the server has seen adquirirLicencia and the dialog's positive button
            // shows string 2131887926, which marks the retry dialog.
            await(() -> server.last("adquirirLicencia") != null && PdsHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && s(2131887926).contentEquals(PdsHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
            assertEquals(host.app.getPackageName(), server.last("adquirirLicencia").get(s(2131887618)));
            // the stand-in sells no licence: the error dialog offers to retry
            assertEquals(s(2131886231), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutLicenceTheBannerIsShownAndTheTopicsMigrated() {
        MainActivity main = host.returning().main();
        FrameLayout ads = main.findViewById(2131296324);
        // The banner's AdView sits as the first child of this frame, with unit id string
        // 2131886203, and the topics key is set to v170.
        assertEquals(s(2131886203), ((AdView) ads.getChildAt(0)).getAdUnitId());
        assertEquals("v170", host.settings().getString(s(2131887746), ""));
    }
}
