/*
 * Shows a list of selectable items as single-choice rows. Each row's text is a string resource
 * holding the item's label, rendered as HTML. Its icon is a filled or hollow circle, depending on
 * whether the item is selected. All icons share one tint, chosen once from the night-mode setting.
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

class ChoiceAdapter extends BaseAdapter {
    private final boolean isDarkMode;
    private final int expectedColor;
    private final Context context;
    private final List items;
    private final LayoutInflater inflater;

    ChoiceAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        // Night mode is read only here, so a later configuration change reaches the tint only
        // through a new adapter.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        isDarkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        expectedColor = isDarkMode ? R.color.white : R.color.charcoal_grey_mid;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SelectableItem getItem(int i) {
        // The list is untyped, so each element must be a SelectableItem or this cast throws
        // ClassCastException.
        return (SelectableItem) items.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view is ignored and a new row is inflated on every call, so no row keeps
        // text or an icon from an earlier position.
        view = inflater.inflate(R.layout.single_choice_item, null);
        CheckedTextView checkedTextView = view.findViewById(R.id.single_element);
        checkedTextView.setText(androidx.core.text.HtmlCompat.fromHtml(
                context.getString(R.string.monto_descripcion, getItem(i).getLabel()), 0));
        checkedTextView.setCompoundDrawablesWithIntrinsicBounds(getItem(i).isSelected() ?
                R.drawable.ic_baseline_check_circle_24 :
                R.drawable.ic_baseline_panorama_fish_eye_24, 0, 0, 0);
        TextViewCompat.setCompoundDrawableTintList(checkedTextView, AppUtils.buildSingleColorStateList(context, expectedColor));
        return view;
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so an id moves to another item when the list changes.
        return i;
    }
}
