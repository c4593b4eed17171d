/*
 * Robolectric tests for three informational screens reached from other screens: the privacy policy
 * started on first launch, the about screen opened from the drawer, and the instructions page
 * opened from the about screen or from a bank screen's shortcut. Each test takes the started
 * intent with getNextStartedActivity and opens the target with it, so the target sees the extras
 * its caller set. setUp runs host() before every test.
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
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** X8 about, X9 privacy policy, X10 instructions. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Before
    public void setUp() {
        host();
    }

    @Test
    public void firstStartShowsThePolicyAndAcceptingItIsRemembered() {
        // A fresh MainActivity starts the policy screen on its own.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Intent policy = shadowOf(main).getNextStartedActivity();
        PoliticasPrivacidadActivity screen = open(PoliticasPrivacidadActivity.class, policy);
        // the commission table of the default prices: 0.3 % and 1.5 %
        String text = ((TextView) screen.findViewById(R.id.textValorComision)).getText().toString();
        // The default fee rates 0.003 and 0.015 appear as percentages with decimal commas.
        assertTrue(text, text.contains("0,3") && text.contains("1,5"));

        ((CheckBox) screen.findViewById(R.id.floatingRotulo)).setChecked(true);
        // With the tick set, this click closes the screen, and the result code stays
        // RESULT_CANCELED.
        click(screen, R.id.textview6);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // The result is handed to MainActivity by hand, and the stored flag is checked only after
        // that.
        shadowOf(main).receiveResult(policy, shadowOf(screen).getResultCode(), null);
        // The preference key is looked up by a numeric resource id.
        assertTrue(settings().getBoolean(main.getString(2131887372), false));
    }

    @Test
    public void aboutOpensTheInstructionsPageAndSharesTheApp() {
        // The drawer item's intent is used to open the about screen.
        AcercaDeActivity about = open(AcercaDeActivity.class, drawer(main(), 2131296528));

        click(about, R.id.PagoMovilAd);
        Intent next = shadowOf(about).getNextStartedActivity();
        // The about screen passes id_instrucciones 4, and the page opened with it shows the text
        // checked below.
        assertEquals(4, next.getIntExtra("id_instrucciones", 0));
        InstruccionesActivity page = open(InstruccionesActivity.class, next);
        String text = ((TextView) page.findViewById(R.id.textViewInstrucciones)).getText().toString();
        assertTrue(text, text.contains("hasta 50 operaciones al día"));
        // Opened this way, the page does not show its don't-show-again box.
        assertFalse(page.findViewById(R.id.checkBoxDontShow).isShown());

        click(about, R.id.rccc2);
        // The share button starts a chooser, and the wrapped ACTION_SEND carries a string resource
        // as its text.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(about.getString(2131887884), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dontShowAgainTurnsOffTheInstructionsOfTheBankThatOpenedThem() {
        BancoBanescoActivity bank = Robolectric.buildActivity(BancoBanescoActivity.class,
                new Intent(app(), BancoBanescoActivity.class).putExtra("licenciado", true).putExtra("atajo", "ban-ins")).setup().get();
        idle();
        Intent next = shadowOf(bank).getNextStartedActivity();
        assertEquals(InstruccionesActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<InstruccionesActivity> page = Robolectric.buildActivity(InstruccionesActivity.class, next).setup();
        String text = ((TextView) page.get().findViewById(R.id.textViewInstrucciones)).getText().toString();
        // The page opened from this bank begins with that bank's name.
        assertTrue(text, text.startsWith("Banesco"));
        ((CheckBox) page.get().findViewById(R.id.checkBoxDontShow)).setChecked(true);
        // The preference is read only after pause, stop and destroy have all run.
        page.pause().stop().destroy();
        assertFalse(settings().getBoolean("banesco_mostrar_instrucciones", true));
    }
}
