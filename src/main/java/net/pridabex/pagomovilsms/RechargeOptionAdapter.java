/*
 * Feeds a list view with rows built from a list of selectable items. Each row shows the item's
 * label inside an HTML-formatted resource string. Its left icon shows whether the item is
 * selected. The icon tint is picked once in the constructor from the device's night-mode setting,
 * and getView creates each row fresh from the layout.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import androidx.core.widget.TextViewCompat;

import java.util.List;

class RechargeOptionAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final boolean isDark;
    private final List items;
    private final Context context;
    private final int textColor;

    RechargeOptionAdapter(Context context, List items) {
        this.context = context;
        this.items = items;

        // Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES counts as dark, so an
        // undefined night mode gets the light-theme colour.
        this.isDark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        this.textColor = (this.isDark) ? R.color.rounded_edittext_text : R.color.darker_gray;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public SelectableItem getItem(int position) {
        // Every list element must be a SelectableItem, or this cast throws ClassCastException.
        return (SelectableItem) this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = this.inflater.inflate(R.layout.recharge_option_item, null);
        CheckedTextView label = v.findViewById(R.id.tv);
        label.setText(androidx.core.text.HtmlCompat.fromHtml(this.context.getString(R.string.selectLabel, this.getItem(position).getLabel()), androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY));

        label.setCompoundDrawablesWithIntrinsicBounds(this.getItem(position).isSelected() ? R.drawable.ic_check : R.drawable.ic_check_close, 0, 0, 0);

        TextViewCompat.setCompoundDrawableTintList(label, AppUtils.buildSingleColorStateList(this.context, this.textColor));
        return v;
    }
}
