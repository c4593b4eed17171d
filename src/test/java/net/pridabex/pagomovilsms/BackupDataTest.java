/*
 * Checks that a backup written by BackupData.toJson is read back by the BackupData(String)
 * constructor with every list and both preference maps unchanged. It also checks that truncated
 * JSON makes that constructor throw a RuntimeException whose cause is a JSONException. Both tests
 * run under the Robolectric runner.
 */
package net.pridabex.pagomovilsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupDataTest {

    @Test
    public void readsBackTheListsAndPrefsItWrote() {
        // The preference values mix types: a boolean, a string with quotes and accents, an int,
        // and a long above the int range (5000000000 > 2147483647). The map equality checked later
        // holds only if each value comes back with its Java type and its quoted text survives
        // escaping; an Integer 3 read back as a Long 3 would fail.
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("notificaciones", true);
        prefs.put("nombre", "María \"Pérez\"");
        prefs.put("columnas", 3);
        prefs.put("max_id", 5000000000L);
        Map<String, Object> backupPrefs = Collections.singletonMap("usar_ssl", false);

        // The six lists are passed in this order: frequents, PDS frequents, own data, general
        // aliases, then the two lists read back through getAliasesBancaribe and getAliasesBnc. The
        // last list is empty, so an empty list must survive the round trip as well. The ordinary
        // and backup preference maps follow.
        String json = new BackupData(
                Collections.singletonList(new FrequentItem(7, "Mamá", "V", "12345678", "04141234567", "0102")),
                Collections.singletonList(new PdsFrequentItem(3, "movistar", "Casa", "02121234567")),
                Collections.singletonList(new MisDatosItem(1, "E", "87654321", "04261234567", "0191")),
                Arrays.asList(new LongStringPair(1, "luz"), new LongStringPair(2, "agua")),
                Collections.singletonList(new LongStringPair(4, "alquiler")),
                Collections.<LongStringPair>emptyList(),
                prefs, backupPrefs).toJson();
        // This is only a textual check that the ordinary preferences are written as a nested JSON
        // object under the "prefs" key.
        assertTrue(json.contains("\"prefs\":{"));

        BackupData read = new BackupData(json);
        FrequentItem frecuente = read.getFrecuentes().get(0);
        assertEquals(Arrays.asList("Mamá", "V", "12345678", "04141234567", "0102"), Arrays.asList(frecuente.getAlias(),
                frecuente.getNationality(), frecuente.getCedula(), frecuente.getPhone(), frecuente.getBank()));
        PdsFrequentItem pds = read.getPdsFrecuentes().get(0);
        assertEquals(Arrays.asList("movistar", "Casa", "02121234567"), Arrays.asList(pds.getService(), pds.getAlias(), pds.getNumber()));
        MisDatosItem datos = read.getMisDatos().get(0);
        assertEquals(Arrays.asList("E", "87654321", "04261234567", "0191"),
                Arrays.asList(datos.getNationality(), datos.getCedula(), datos.getPhone(), datos.getBank()));
        // Reading "agua" at index 1 shows that the aliases keep the order in which they were
        // written.
        assertEquals(2, read.getAliases().size());
        assertEquals("agua", read.getAliases().get(1).getText());
        assertEquals("alquiler", read.getAliasesBancaribe().get(0).getText());
        assertTrue(read.getAliasesBnc().isEmpty());
        assertEquals(prefs, read.getPrefs());
        assertEquals(backupPrefs, read.getBackupPrefs());
    }

    @Test
    public void aMalformedBackupThrowsBeforeAnythingIsRead() {
        // RespaldosActivity builds BackupData before its try block, so this exception is not caught there
        RuntimeException e = assertThrows(RuntimeException.class, () -> new BackupData("{\"frecuentes\":["));
        assertTrue(e.getCause() instanceof JSONException);
    }
}
