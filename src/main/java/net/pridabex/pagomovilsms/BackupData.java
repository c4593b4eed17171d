/*
 * Holds a full backup in memory and converts it to and from a single JSON text. One constructor
 * copies the caller's lists and maps into its own collections. The other parses text written by
 * toJson, reading the same keys for each table and each row. The getters return the internal
 * collections themselves, so changes made through them show up in a later toJson.
 */
package net.pridabex.pagomovilsms;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Un respaldo: frecuentes, PDS frecuentes, mis datos, los tres tipos de alias y las dos
 * preferencias, como un solo objeto JSON (una clave por tabla, más "prefs" y "backup_prefs").
 */
class BackupData {

    private final List<FrequentItem> frecuentes = new ArrayList<>();
    private final List<PdsFrequentItem> pdsFrecuentes = new ArrayList<>();
    private final List<MisDatosItem> misDatos = new ArrayList<>();
    private final List<LongStringPair> aliases = new ArrayList<>();
    private final List<LongStringPair> aliasesBancaribe = new ArrayList<>();
    private final List<LongStringPair> aliasesBnc = new ArrayList<>();
    private final Map<String, Object> prefs = new HashMap<>();
    private final Map<String, Object> backupPrefs = new HashMap<>();

    /**
     * Entries are copied into fresh collections, so later changes to the passed lists and maps do
     * not reach this object, though the items themselves are shared.
     */
    BackupData(List<FrequentItem> frecuentes, List<PdsFrequentItem> pdsFrecuentes, List<MisDatosItem> misDatos,
               List<LongStringPair> aliases, List<LongStringPair> aliasesBancaribe, List<LongStringPair> aliasesBnc,
               Map<String, ?> prefs, Map<String, ?> backupPrefs) {
        this.frecuentes.addAll(frecuentes);
        this.pdsFrecuentes.addAll(pdsFrecuentes);
        this.misDatos.addAll(misDatos);
        this.aliases.addAll(aliases);
        this.aliasesBancaribe.addAll(aliasesBancaribe);
        this.aliasesBnc.addAll(aliasesBnc);
        this.prefs.putAll(prefs);
        this.backupPrefs.putAll(backupPrefs);
    }

    /**
     * Lee un respaldo escrito por toJson(). Un JSON mal formado o sin alguna de las claves lanza
     * RuntimeException con la JSONException como causa.
     */
    BackupData(String json) {
        try {
            JSONObject backup = new JSONObject(json);

            // Arrays keep their order, so rows come back in the order toJson wrote them.
            JSONArray array = backup.getJSONArray("frecuentes");
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                // Only the named fields are read; extra keys in a row are ignored.
                frecuentes.add(new FrequentItem(row.getLong("_id"), row.getString("alias"), row.getString("nacionalidad"),
                        row.getString("cedula"), row.getString("telefono"), row.getString("banco")));
            }

            array = backup.getJSONArray("pds_frecuentes");
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                pdsFrecuentes.add(new PdsFrequentItem(row.getLong("_id"), row.getString("servicio"),
                        row.getString("alias"), row.getString("numero")));
            }

            array = backup.getJSONArray("mis_datos");
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                misDatos.add(new MisDatosItem(row.getLong("_id"), row.getString("nacionalidad"),
                        row.getString("cedula"), row.getString("telefono"), row.getString("banco")));
            }

            // The three alias tables share one row shape, _id and alias, so one helper reads all
            // of them into their own lists.
            readAliases(backup.getJSONArray("alias"), aliases);
            readAliases(backup.getJSONArray("alias_bancaribe"), aliasesBancaribe);
            readAliases(backup.getJSONArray("alias_bnc"), aliasesBnc);
            readPrefs(backup.getJSONObject("prefs"), prefs);
            readPrefs(backup.getJSONObject("backup_prefs"), backupPrefs);
        } catch (JSONException e) {
            // Rethrown unchecked, so callers need no JSONException handling.
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends rows to the given list in array order without clearing it first.
     */
    private static void readAliases(JSONArray array, List<LongStringPair> list) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.getJSONObject(i);
            list.add(new LongStringPair(row.getLong("_id"), row.getString("alias")));
        }
    }

    /**
     * Los valores vuelven como Boolean, String, Integer o Long, según los lee org.json: un long
     * que cabe en un int vuelve como Integer.
     */
    private static void readPrefs(JSONObject object, Map<String, Object> map) throws JSONException {
        // Each key is copied with the value type org.json parsed for it.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
    }

    /**
     * Writes the same _id and alias shape that readAliases expects.
     */
    private static JSONArray aliasesToJson(List<LongStringPair> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (LongStringPair alias : list) {
            array.put(new JSONObject().put("_id", alias.getNumber()).put("alias", alias.getText()));
        }
        return array;
    }

    String toJson() {
        try {
            // Each row is written with the field names the String constructor reads back.
            JSONArray frecuentesJson = new JSONArray();
            for (FrequentItem frecuente : frecuentes) {
                frecuentesJson.put(new JSONObject().put("_id", frecuente.getId()).put("alias", frecuente.getAlias())
                        .put("nacionalidad", frecuente.getNationality()).put("cedula", frecuente.getCedula())
                        .put("telefono", frecuente.getPhone()).put("banco", frecuente.getBank()));
            }

            JSONArray pdsFrecuentesJson = new JSONArray();
            for (PdsFrequentItem frecuente : pdsFrecuentes) {
                pdsFrecuentesJson.put(new JSONObject().put("_id", frecuente.getId()).put("servicio", frecuente.getService())
                        .put("alias", frecuente.getAlias()).put("numero", frecuente.getNumber()));
            }

            JSONArray misDatosJson = new JSONArray();
            for (MisDatosItem datos : misDatos) {
                misDatosJson.put(new JSONObject().put("_id", datos.getId()).put("nacionalidad", datos.getNationality())
                        .put("cedula", datos.getCedula()).put("telefono", datos.getPhone()).put("banco", datos.getBank()));
            }

            // These top-level keys must match those the String constructor reads, or restoring
            // this output fails on the first missing key.
            return new JSONObject()
                    .put("frecuentes", frecuentesJson)
                    .put("pds_frecuentes", pdsFrecuentesJson)
                    .put("mis_datos", misDatosJson)
                    .put("alias", aliasesToJson(aliases))
                    .put("alias_bancaribe", aliasesToJson(aliasesBancaribe))
                    .put("alias_bnc", aliasesToJson(aliasesBnc))
                    .put("prefs", new JSONObject(prefs))
                    .put("backup_prefs", new JSONObject(backupPrefs))
                    .toString();
        } catch (JSONException e) {
            // Wrapped unchecked, as in the reading constructor.
            throw new RuntimeException(e);
        }
    }

    List<FrequentItem> getFrecuentes() {
        // Returns the live internal list, so edits made by callers change what toJson writes.
        return frecuentes;
    }

    List<PdsFrequentItem> getPdsFrecuentes() {
        return pdsFrecuentes;
    }

    List<MisDatosItem> getMisDatos() {
        return misDatos;
    }

    List<LongStringPair> getAliases() {
        return aliases;
    }

    List<LongStringPair> getAliasesBancaribe() {
        return aliasesBancaribe;
    }

    List<LongStringPair> getAliasesBnc() {
        return aliasesBnc;
    }

    Map<String, ?> getPrefs() {
        // The Map<String, ?> type lets callers read entries but not put new values through it.
        return prefs;
    }

    Map<String, ?> getBackupPrefs() {
        return backupPrefs;
    }

}
