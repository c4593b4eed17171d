/*
 * Adapts a list of SmsRecord2 entries into list rows, inflating one row per position that shows
 * the message body, an icon and a background chosen by the recipient. Each getter reads the raw
 * list by position, and getView colours a row as failed when its record was not sent.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

class ServiceAdapter extends BaseAdapter {

    private final Context context;
    private final List items;
    private final LayoutInflater inflater;

    ServiceAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public SmsRecord2 getItem(int i) {
        // The list is raw, so every element must be an SmsRecord2 or this cast throws
        // ClassCastException.
        return (SmsRecord2) items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is the record's timestamp, so two records with the same timestamp report the same
        // id.
        return getItem(i).getTimestamp();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on each call, so no colours or icon from an earlier row carry
        // over.
        View recordView = inflater.inflate(R.layout.record, null);

        LinearLayout recordLayout = recordView.findViewById(R.id.recordItem);
        ShapeableImageView iconView = recordView.findViewById(R.id.logoView);
        TextView messageView = recordView.findViewById(R.id.messageView);

        messageView.setText(getItem(i).getBody());
        messageView.setContentDescription(getItem(i).getRecipient());

        // A switch on a String throws NullPointerException if the recipient is null.
        switch (getItem(i).getRecipient()) {
            case "pds":
                recordLayout.setBackgroundResource(R.color.pds);
                iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pds_logo));
                messageView.setTextColor(AppUtils.getColorCompat(context, R.color.white));
                break;
            case "comoMeAfilio":
                recordLayout.setBackgroundResource(R.color.pam);
                iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pam_logo));
                messageView.setTextColor(AppUtils.getColorCompat(context, R.color.white));
                break;
            default:
                Picasso.get().load(getItem(i).getAttempts()).into(iconView);
                break;
        }

        // This runs after the switch, so an unsent record's failed background replaces the
        // recipient colour, while its icon and text colour stay.
        if (!getItem(i).isSent()) {
            recordLayout.setBackgroundResource(R.color.failed);
        }

        return recordView;
    }
}
