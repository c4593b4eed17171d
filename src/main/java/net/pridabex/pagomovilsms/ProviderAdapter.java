/*
 * Builds list rows for a collection of SmsRecord2 entries, each row showing a Picasso-loaded image
 * and a text label. The constructor reads the night-mode flag once, and getView uses it to tint
 * icons, except for a fixed set of recipient names. Item ids come from each entry's timestamp.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

class ProviderAdapter extends BaseAdapter {

    private final List items;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Read once at construction, so this adapter does not pick up a later night-mode change.
     */
    private final boolean darkMode;

    ProviderAdapter(Context context, List items) {

        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int nightFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        darkMode = (nightFlags == Configuration.UI_MODE_NIGHT_YES);
    }

    @Override
    public SmsRecord2 getItem(int index) {

        // The list is raw, so a non-SmsRecord2 element throws ClassCastException here.
        return (SmsRecord2) items.get(index);
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public long getItemId(int index) {

        // Entries that share a timestamp also share an id.
        return getItem(index).getTimestamp();
    }

    @Override
    public View getView(int index, View recycledView, ViewGroup parent) {

        View row = inflater.inflate(2131493186, null);
        SmsRecord2 entry = getItem(index);

        final ShapeableImageView icon = row.findViewById(2131296629);
        final TextView label = row.findViewById(2131296922);

        Picasso.get().load(entry.getAttempts()).into(icon);
        // Tints only in dark mode and only for recipients outside the five listed names; for
        // example, "patria" keeps its own colours.
        if (darkMode &&
                !entry.getRecipient().equals("patria") &&
                !entry.getRecipient().equals("hidrocaribe") &&
                !entry.getRecipient().equals("hidrocentro") &&
                !entry.getRecipient().equals("hidrosuroeste") &&
                !entry.getRecipient().equals("hidroamazonas"))
            icon.setColorFilter(AppUtils.getColorCompat(context, 2131100515));
        label.setText(entry.getBody());
        label.setContentDescription(entry.getRecipient());
        // Entries not marked as sent get a different background on an inner view.
        if (!getItem(index).isSent())
            row.findViewById(2131296677).setBackgroundResource(2131099825);

        return row;
    }
}
