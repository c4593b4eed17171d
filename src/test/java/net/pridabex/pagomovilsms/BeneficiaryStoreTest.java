/*
 * Checks that BeneficiaryStore keeps a single row per payee. A repeated save with the same type,
 * cédula, phone and bank leaves one row with the later alias, and a search by part of the number
 * returns that payee with all its fields.
 */
package net.pridabex.pagomovilsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeneficiaryStoreTest {

    @Test
    public void keepsAFrequentPayeeAndFindsItAgain() {
        BeneficiaryStore store = new BeneficiaryStore(RuntimeEnvironment.getApplication());
        // An alias containing single quotes must save without breaking the insert.
        store.saveFrecuente(new String[]{"María 'Pérez'", "V", "12345678", "04141234567", "0102"});
        // the same payee again only renames it
        store.saveFrecuente(new String[]{"María P", "V", "12345678", "04141234567", "0102"});

        // 1234567 is contained in both the cédula and the phone, yet exactly one item comes back.
        List<PaymentItem> found = store.searchFrecuentes("1234567");
        assertEquals(1, found.size());
        PaymentItem item = found.get(0);
        assertEquals("María P", item.getName());
        assertEquals("V", item.getIdType());
        assertEquals("12345678", item.getNumber());
        assertEquals("04141234567", item.getPhone());
        assertEquals("0102", item.getBankCode());
        assertTrue(store.searchFrecuentes("José").isEmpty());
    }
}
