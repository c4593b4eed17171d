/*
 * Supplies rows for an Android list widget from a list of IntPair items: each row shows the
 * drawable whose resource id is the pair's second value, tinted with a day or night colour taken
 * from the current configuration, and each row's id is the pair's first value.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.List;

/**
 * Adapter for services with different icon and id
 */
class ServiceIconAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List items;

    ServiceIconAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public IntPair getItem(int position) {
        // Items are stored untyped and cast here, so every element must be an IntPair or this
        // throws ClassCastException.
        return (IntPair) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getFirst();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentView = inflater.inflate(R.layout.item_row_txt_img, null);
        ShapeableImageView imageView = currentView.findViewById(R.id.imageView);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), getItem(position).getSecond(), null));
        Configuration config = context.getResources().getConfiguration();
        // Keeps only the night bits of uiMode; any value other than UI_MODE_NIGHT_YES, including
        // undefined, selects the day tint.
        boolean isNightModeOn = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        imageView.setColorFilter(AppUtils.getColorCompat(context, isNightModeOn ? R.color.icon_tint_night : R.color.icon_tint_day));
        return currentView;
    }
}
