/*
 * Walks the bank-affiliation flow from the bank list to one bank's details screen. Clicking a row
 * should start the details activity, which is then rebuilt from that intent. The test checks that
 * the info text equals the bank's string resource passed through html(), that the website button
 * opens the bank's site, and that the customer-service button first shows a dialog whose positive
 * button leads to the same site.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.BankScreens.click;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static net.pridabex.pagomovilsms.QrScreens.dialog;
import static net.pridabex.pagomovilsms.SmsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AfiliacionScreenTest {

    @Test
    public void a1PickingABankOpensA2WithItsTextSiteAndCustomerService() {
        host(true);
        ComoMeAfilioActivity list = open(ComoMeAfilioActivity.class, "");
        ListView banks = list.findViewById(R.id.solution_list);
        // Finds the row by its item's key rather than a fixed position, so a reordered list still
        // works; the key must be present.
        int row = 0;
        while (!((KeyValuePair) banks.getAdapter().getItem(row)).getKey().equals("0166")) row++;
        // Position and id are both the row index; no item view is needed.
        banks.performItemClick(null, row, row);
        Intent details = lastStarted(list);
        assertEquals(DetallesAfiliacionActivity.class.getName(), details.getComponent().getClassName());

        // Building from the captured intent gives the details screen the same extras the list put
        // in.
        DetallesAfiliacionActivity a = Robolectric.buildActivity(DetallesAfiliacionActivity.class, details).setup().get();
        // Runs pending main-looper work before the text is read.
        idle();
        assertEquals(html(R.string.bav_info),
                ((TextView) a.findViewById(R.id.texto_info)).getText().toString());

        click(a, R.id.sitio_web);
        assertEquals("https://www.bav.com.ve", lastStarted(a).getDataString());

        click(a, R.id.atencion_cliente); // Banco Agrícola has no online customer service
        androidx.appcompat.app.AlertDialog dialog = dialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Banco Agrícola de Venezuela no tiene"));
        // The positive button is expected to go on to the bank's website.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://www.bav.com.ve", lastStarted(a).getDataString());
    }
}
