/*
 * Lets the user customise a grid of 18 service items: which items are enabled and how many columns
 * the grid shows. Both settings live in shared preferences, the enabled set as an 18-bit integer
 * mask and the column count as 1 to 4. refreshGrid rebuilds the item list from the mask each time
 * it runs. Tapping an item flips it, rewrites the mask and rebuilds the grid, and the radio group
 * writes the column count and applies it immediately.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PersonalizarActivity extends androidx.appcompat.app.AppCompatActivity {

    private final Context context = this;
    private GridView gridView;
    private boolean darkMode;
    private SharedPreferences preferences;

    /**
     * Item 1 cannot be toggled and only shows a notice. For any other item, the tapped item is
     * flipped and then all 18 items are re-read into the mask; with only items 0 and 17 enabled,
     * for example, res = 2^17 + 2^0 = 131073.
     */
    private void onItemToggled(ServiceAdapter adapter, AdapterView<?> adapterView, View view, int i, long l) {
        if (i == 1) {
            Toast.makeText(context, R.string.message_1_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        SmsRecord2 item = adapter.getItem(i);
        item.setSent(!item.isSent());
        // Enabled items are stored as an 18-bit mask, item 0 being the highest bit
        int res = 0;
        for (int j = 17; j >= 0; j--)
            if (adapter.getItem(j).isSent()) res += Math.pow(2, 17 - j);
        preferences.edit().putInt(getString(R.string.PARAM_DISPONIBLE_SMS), res).apply();
        // Rebuilt from the saved mask rather than by patching the adapter, so the grid always
        // shows what was stored.
        refreshGrid();
    }

    /**
     * Writes the chosen count (1 to 4), then reads it back with default 2 to set the grid columns;
     * an unknown id writes nothing, and the stored count is reapplied.
     */
    private void onColumnsChanged(RadioGroup radioGroup, int i) {
        if (i == R.id.Col1) preferences.edit().putInt(getString(R.string.PARAM_NUMCOL), 1).apply();
        else if (i == R.id.Col2) preferences.edit().putInt(getString(R.string.PARAM_NUMCOL), 2).apply();
        else if (i == R.id.Col3) preferences.edit().putInt(getString(R.string.PARAM_NUMCOL), 3).apply();
        else if (i == R.id.Col4) preferences.edit().putInt(getString(R.string.PARAM_NUMCOL), 4).apply();
        gridView.setNumColumns(preferences.getInt(getString(R.string.PARAM_NUMCOL), 2));
    }

    /**
     * Maps a position to its icon; positions 2 to 17 use a separate dark-theme variant when
     * darkMode is set, and any position outside 0 to 17 gets the unknown icon.
     */
    private int getIconResId(int i) {
        switch (i) {
            case 0:
                return R.drawable.ic_inscribir;
            case 1:
                return R.drawable.ic_rechange;
            case 2:
                return darkMode ? R.mipmap.ic_pagar_red_click2 : R.mipmap.ic_pagar_red_click;
            case 3:
                return darkMode ? R.mipmap.ic_pagar_tiendas2 : R.mipmap.ic_pagar_tiendas;
            case 4:
                return darkMode ? R.mipmap.ic_retirar2 : R.mipmap.ic_retirar;
            case 5:
                return darkMode ? R.mipmap.ic_efectivo_venezuela2 : R.mipmap.ic_efectivo_venezuela;
            case 6:
                return darkMode ? R.mipmap.ic_pagar_servicios2 : R.mipmap.ic_pagar_servicios;
            case 7:
                return darkMode ? R.mipmap.ic_pagar_especiales2 : R.mipmap.ic_pagar_especiales;
            case 8:
                return darkMode ? R.mipmap.ic_efectivo_colombia2 : R.mipmap.ic_efectivo_colombia;
            case 9:
                return darkMode ? R.mipmap.ic_cash_b2 : R.mipmap.ic_cash_b;
            case 10:
                return darkMode ? R.mipmap.ic_recargar_movil2 : R.mipmap.ic_recargar_movil;
            case 11:
                return darkMode ? R.mipmap.ic_consultar_doc_ident2 : R.mipmap.ic_consultar_doc_ident;
            case 12:
                return darkMode ? R.mipmap.ic_registrar_beneficiario2 : R.mipmap.ic_registrar_beneficiario;
            case 13:
                return darkMode ? R.mipmap.ic_eliminar_doc_ident2 : R.mipmap.ic_eliminar_doc_ident;
            case 14:
                return darkMode ? R.mipmap.ic_recargar_flash2 : R.mipmap.ic_recargar_flash;
            case 15:
                return darkMode ? R.mipmap.ic_registrar_pagomovilapp2 : R.mipmap.ic_registrar_pagomovilapp;
            case 16:
                return darkMode ? R.mipmap.ic_usar_token2 : R.mipmap.ic_usar_token;
            case 17:
                return darkMode ? R.mipmap.ic_registrar_pagocomercio2 : R.mipmap.ic_registrar_pagocomercio;
        }
        return R.mipmap.ic_unknown;
    }

    /**
     * Labels and descriptions come from parallel string arrays indexed by item position.
     */
    private String getItemLabel(int i) {
        return getResources().getStringArray(R.array.itemlbls)[i];
    }

    private String getItemDescription(int i) {
        return getResources().getStringArray(R.array.itemdescs)[i];
    }

    private void refreshGrid() {
        try {
            // Default 2^18 − 1 = 262143 has all 18 bits set, so with nothing stored every item is
            // enabled.
            int def = (int) Math.pow(2, 18) - 1;
            String binarys = Integer.toBinaryString(preferences.getInt(getString(R.string.PARAM_DISPONIBLE_SMS), def));
            while (binarys.length() < 18) binarys = "0" + binarys;
            char[] binary = binarys.toCharArray();
            int count = 0;
            List<SmsRecord2> listRecords = new ArrayList<>();
            for (int i = 0; i < binary.length; i++)
                listRecords.add(new SmsRecord2(count++, getItemDescription(i),
                        getIconResId(i), getItemLabel(i), binary[i] == '1'));
            ServiceAdapter adapter = new ServiceAdapter(context, listRecords);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener((adapterView, view, i, l) ->
                    onItemToggled(adapter, adapterView, view, i, l));
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            // If an index falls outside the label or description arrays, the stored mask is
            // removed and the grid is rebuilt from the all-enabled default.
            preferences.edit().remove(getString(R.string.PARAM_DISPONIBLE_SMS)).apply();
            refreshGrid();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalizar);
        // Computed before refreshGrid, which reads it through getIconResId.
        this.darkMode =
                (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                        Configuration.UI_MODE_NIGHT_YES;
        preferences = getSharedPreferences(getString(R.string.NombrePref), MODE_PRIVATE);
        RadioGroup radioGroupCols = findViewById(R.id.radioGroupCols);
        RadioButton cols1 = findViewById(R.id.Col1);
        RadioButton cols2 = findViewById(R.id.Col2);
        RadioButton cols3 = findViewById(R.id.Col3);
        RadioButton cols4 = findViewById(R.id.Col4);
        gridView = findViewById(R.id.gridTiposSMS);

        // Registered before a button is checked below, so checking the saved count also runs
        // onColumnsChanged and applies that count to the grid; a stored value outside 1 to 4
        // checks nothing.
        radioGroupCols.setOnCheckedChangeListener(this::onColumnsChanged);

        int ncols = preferences.getInt(getString(R.string.PARAM_NUMCOL), 2);
        switch (ncols) {
            case 1:
                cols1.setChecked(true);
                break;
            case 2:
                cols2.setChecked(true);
                break;
            case 3:
                cols3.setChecked(true);
                break;
            case 4:
                cols4.setChecked(true);
                break;
        }

        refreshGrid();
    }
}
