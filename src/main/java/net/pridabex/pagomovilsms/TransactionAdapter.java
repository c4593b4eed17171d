/*
 * Builds the rows of a transaction list, turning each RechargeOption into a row with a detail line
 * and an HTML message whose wording and color depend on the item's label and its quantity flag.
 * getView reads the item through getItem, looks up a record for the label with AppUtils.loadRecord
 * to name who was paid, and formats amounts with AppUtils.formatDecimalFr.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.List;

class TransactionAdapter extends BaseAdapter
{
    private final Context context;
    /**
     * The list is raw, so every element must be a RechargeOption; getItem casts each one and
     * throws ClassCastException otherwise.
     */
    private final List items;
    private final LayoutInflater inflater;

    // El constructor recibe el contexto y una lista de elementos
    TransactionAdapter(Context context, List items)
    {
        this.context = context;
        this.items = items;
        // The inflater is obtained once here and reused by every getView call.
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RechargeOption getItem(int position)
    {
        return (RechargeOption)items.get(position);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The row id comes from the item's own id, not from its position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        String message = "";
        // A fresh row is inflated on each call with no parent, and the view argument is
        // overwritten.
        view = inflater.inflate(2131493192, null);
        // The detail goes in the secondLine view and the HTML message in firstLine.
        TextView titleText = view.findViewById(R.id.secondLine),
                bodyText = view.findViewById(R.id.firstLine);
        // Spaces become line breaks first, then underscores become spaces, so "A_B C" shows as "A
        // B" over "C".
        titleText.setText(getItem(position).getDetail().replace(" ", "\n").replace("_", " "));
        String id = getItem(position).getTitle();
        String amount = AppUtils.formatDecimalFr(getItem(position).getPrice(), 2, true);
        // The debited total adds the bonus rate to the price: price 100 with bonus 0.5 gives 150
        // before rounding to two decimals.
        String total = AppUtils.formatDecimalFr(AppUtils.roundUpDecimals(
                getItem(position).getPrice() * (getItem(position).getBonus() + 1), 2), 2, true);
        int flag = getItem(position).getQuantity();
        String footer = getItem(position).getNote();
        // The record's title fills the "Pagó a" name and its subtitle labels the id.
        SmsRecord3 record = AppUtils.loadRecord(context, getItem(position).getLabel());
        String accountNumber = record.getTitle(),
                description = record.getSubtitle();
        // Red is kept for transferencia and for paid payments with flag 1.
        String textColor = "#f44336";
        switch(getItem(position).getLabel())
        {
            case "transferencia":
                message = String.format("Transfirió saldo de la billetera.<br>Cédula: %s<br>Monto: Bs %s<br>Debitado: Bs %s", id, amount, total);
                break;
            // The cases from premio to transferenciaRecibida fall through on purpose; the isEmpty
            // checks keep the first message set, and all of them end green.
            case "premio":
                message = String.format("Asignación de premio.<br>Acreditado: Bs %s", amount);
            case "reembolso":
                if(message.isEmpty())
                    message = String.format("Reembolso.<br>Acreditado: Bs %s", amount);
            case "fidelizacion":
                if(message.isEmpty())
                    message = String.format("Fidelización por compra de saldo.<br>Acreditado: Bs %s", amount);
            case "conversion":
                if(message.isEmpty())
                    message = String.format("Conversión de puntos a saldo.<br>Acreditado: Bs %s", amount);
            case "transferenciaRecibida":
                if(message.isEmpty())
                    message = String.format("Transferencia de saldo recibida.<br>Cédula: %s<br>Acreditado: Bs %s", id, amount);
                textColor = "#388e3c";
                break;
            case "reconversion":
                message = String.format("Reconversión monetaria aplicada.<br>Bs %s", amount);
                textColor = "#673ab7";
                break;
            case "patria":
                message = String.format("Pagó a %s.<br>%s: %s<br>Monto: Bs %s", accountNumber, description, id.replace("|", " / "), amount);
                // Flag 1 adds the debited total. Flag 0 adds it too but greys the row and shows
                // the note as a status. Any other flag shows no debit, greys the row and shows the
                // status.
                if(flag != 1)
                {
                    if(flag == 0)
                        message = String.format("%s<br>Debitado: Bs %s", message, total);
                    textColor = "#aaaaaa";
                }
                else
                    message = String.format("%s<br>Debitado: Bs %s", message, total);
                if(flag != 1)
                    message = String.format("%s<br>Estatus: <font color=\"#f44336\"><b>%s</b></font>", message, footer);
                break;
            // The four purchase labels fall through the same way to pick their text before sharing
            // the status step.
            case "saldoPM":
                message = "Compra de saldo.";
            case "saldoT":
                if(message.isEmpty())
                    message = "Compra de saldo con transferencia.";
            case "saldoVm":
                if(message.isEmpty())
                    message = "Compra de saldo con Patria.";
            case "saldoBP":
                if(message.isEmpty())
                    message = "Compra de saldo con Binance Pay.";
                // Flag 1 shows the credited amount in green; any other value greys the row and
                // appends the note as a red status.
                if(flag != 1)
                {
                    message = String.format("%s<br>Monto: Bs %s<br>Estatus: <font color=\"#f44336\"><b>%s</b></font>", message, amount, footer);
                    textColor = "#aaaaaa";
                }
                else
                {
                    message = String.format("%s<br>Acreditado: Bs %s", message, amount);
                    textColor = "#388e3c";
                }
                break;
            default:
                // This matches the patria case except that the id is shown unchanged instead of
                // splitting it on "|".
                message = String.format("Pagó a %s.<br>%s: %s<br>Monto: Bs %s", accountNumber, description, id, amount);
                if(flag != 1)
                {
                    if(flag == 0)
                        message = String.format("%s<br>Debitado: Bs %s", message, total);
                    textColor = "#aaaaaa";
                }
                else
                    message = String.format("%s<br>Debitado: Bs %s", message, total);
                if(flag != 1)
                    message = String.format("%s<br>Estatus: <font color=\"#f44336\"><b>%s</b></font>", message, footer);
                break;
        }
        titleText.setTextColor(Color.parseColor(textColor));
        bodyText.setTextColor(Color.parseColor(textColor));
        // Legacy mode turns the br and font tags into line breaks and colored spans.
        bodyText.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
        return view;
    }
}
