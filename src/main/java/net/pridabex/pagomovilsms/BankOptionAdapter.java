/*
 * Builds the rows of a list of key/value options: each row shows the item's value between two
 * fixed drawables, and colors the text and drawable tint by the item's key and by night mode.
 * Night mode is read once in the constructor, so a configuration change only shows up in a newly
 * built adapter. Items are kept as a raw List and cast in getItem, so an element that is not a
 * KeyValuePair fails there with a ClassCastException.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.widget.TextViewCompat;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;

class BankOptionAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final List items;
    private final boolean nightMode;

    BankOptionAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES; the result
        // is fixed for this adapter's lifetime.
        this.nightMode = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public KeyValuePair getItem(int position) {
        // Callers get a typed item; getView relies on this cast for both the displayed value and
        // the color key.
        return (KeyValuePair) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever items shift within the list.
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View singleView = inflater.inflate(R.layout.bankoption_item, null);
        MaterialTextView athField = singleView.findViewById(R.id.a_str_item);
        athField.setText(this.getItem(position).getValue());
        // The first drawable sits before the text and the second after it; the zeros leave the top
        // and bottom slots empty.
        athField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_payroll,0, R.drawable.ic_logo_tiny,0);

        // The keys listed here share one palette and every other key gets the second. In day mode
        // the text is yellow either way and only the tint differs (tx_brown versus blue); in night
        // mode black is used here and purple_200 in the default case.
        switch(this.getItem(position).getKey()) {
            case "sof-afi":
            case "sur-afi":
            case "plus-afi":
            case "act-afi":
            case "bav-afi":
            case "pro-afi":
            case "bic-afi":
            case "0108":
            case "0137":
            case "0157":
            case "0166":
            case "0168":
            case "0169":
            case "0171":
            case "0174":
            case "0175":
            case "cre-afi":
            case "mib-afi":
                athField.setTextColor(AppUtils.buildSingleColorStateList(context,
                        this.nightMode ? R.color.black : R.color.yellow));
                TextViewCompat.setCompoundDrawableTintList(athField,
                        AppUtils.buildSingleColorStateList(context,
                                this.nightMode ? R.color.black : R.color.tx_brown));
                break;
            default:
                athField.setTextColor(AppUtils.buildSingleColorStateList(context,
                        this.nightMode ? R.color.purple_200 : R.color.yellow));
                TextViewCompat.setCompoundDrawableTintList(athField,
                        AppUtils.buildSingleColorStateList(context,
                                this.nightMode ? R.color.purple_200 : R.color.blue));
                break;
        }

        return singleView;
    }
}
