/*
 * Binds a list of messages into card rows, one freshly inflated trade_item layout per position.
 * Each row's card side, title, image, description, link and seller icon are chosen from the item's
 * category, image path, text, link and numeric state. Images load either from the web through
 * Picasso or from a file in the app's private storage. Taps on the image or link are routed to
 * AppUtils helpers or to a VIEW intent. The list is held by reference, so changes to it show up on
 * the next redraw.
 */
package net.pridabex.pagomovilsms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

class FrequentAdapter extends BaseAdapter {

    /**
     * Raw list: every element is cast to MessageItem in getItem, so any other element type throws
     * ClassCastException when its row is bound.
     */
    private final List items;
    private final Context context;
    private final LayoutInflater inflater;

    FrequentAdapter(Context context, List items) {
        super();
        this.items = items;
        this.context = context;
        // Obtained once from the context and reused to inflate every row.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public MessageItem getItem(int i) {
        return (MessageItem) items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // The id comes from the item itself, not from its position.
        return getItem(i).getId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Every call inflates a new row; the recycled view passed in is not reused, so each row
        // starts from the layout's defaults.
        convertView = inflater.inflate(R.layout.trade_item, null);

        final TextView title = convertView.findViewById(R.id.tradeTitle);
        final ShapeableImageView image = convertView.findViewById(R.id.tradeImg);
        final TextView description = convertView.findViewById(R.id.tradeDetail);
        final TextView link = convertView.findViewById(R.id.tradeLink);
        final TextView seller = convertView.findViewById(R.id.tradeSeller);

        final MessageItem fi = getItem(i);

        final CardView ivc = convertView.findViewById(R.id.tradeItem);

        // Entrepreneur items get a 32dp left margin and all others a 32dp right margin, which
        // offsets their cards to opposite sides.
        if(fi.getCategory().contentEquals(context.getString(R.string.entrepreneur))) {
            AppUtils.setMarginsDp(context, ivc, 32, 0, 0, 0);
        } else {
            AppUtils.setMarginsDp(context, ivc, 0,0,32, 0);
        }

        // Only the used category is titled as a sale; every other category, entrepreneur included,
        // gets the service title.
        title.setText(fi.getCategory().contentEquals(context.getString(R.string.used)) ?
                context.getString(R.string.sale) : context.getString(R.string.service));

        // IMAGE
        if (!fi.getImagePath().isEmpty()) {
            // A path containing either scheme anywhere is treated as remote; anything else is
            // taken as a file name in app storage.
            if (fi.getImagePath().contains("http://") || fi.getImagePath().contains("https://")) {
                // ONLINE IMAGES
                Picasso.get()
                        .load(fi.getImagePath())
                        .error(R.drawable.ic_broken)
                        .into(image);
            } else {
                // LOCAL IMAGES
                try {
                    // openFileInput expects a plain file name inside the app's private files
                    // directory, not a full path.
                    FileInputStream fis = context.openFileInput(fi.getImagePath());
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                    image.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    // On failure the exception is only logged, and the image view keeps its layout
                    // default but is still shown and made clickable below.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            image.setVisibility(View.VISIBLE);
            image.setOnClickListener(v -> onImageClicked(fi, v));
        } else {
            image.setVisibility(View.GONE);
        }

        // DESCRIPTION
        if (!fi.getMensaje().isEmpty()) {
            // Newlines become br tags because HTML parsing collapses raw line breaks; the message
            // is first placed into the description_txt format string.
            description.setText(HtmlCompat.fromHtml(context.getString(R.string.description_txt,
                    fi.getMensaje().replaceAll("\n", "<br>")), HtmlCompat.FROM_HTML_MODE_LEGACY));
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        // LINK
        if (!fi.getLink().isEmpty()) {
            link.setText(fi.getLink());
            link.setVisibility(View.VISIBLE);
            link.setOnClickListener(v -> onLinkClicked(fi, v));
        } else {
            link.setVisibility(View.GONE);
        }

        // SELLER
        switch (fi.getEstado()) {
            // Only states 0, 1 and 2 set an icon; any other value leaves the seller line with the
            // layout's default drawable.
            case 0:
                seller.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_frequent, 0);
                TextViewCompat.setCompoundDrawableTintList(seller, AppUtils.buildSingleColorStateList(context, R.color.frequent_tabs));
                break;
            case 1:
                seller.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_top, 0);
                TextViewCompat.setCompoundDrawableTintList(seller, AppUtils.buildSingleColorStateList(context, R.color.top_tabs));
                break;
            case 2:
                // For state 2, entrepreneurs get a storefront icon and everyone else the
                // world-peace icon.
                seller.setCompoundDrawablesWithIntrinsicBounds(0, 0, fi.getCategory().contentEquals(context.getString(R.string.entrepreneur)) ? R.drawable.ic_storefront : R.drawable.ic_worldpeace, 0);
                TextViewCompat.setCompoundDrawableTintList(seller, AppUtils.buildSingleColorStateList(context, R.color.blue_tabs));
                break;
        }
        // The date text is set for every state, including unmatched ones.
        seller.setText(fi.getFecha());

        return convertView;
    }

    private void onImageClicked(MessageItem fi, View v) {
        // The stored path is passed as is, so the dialog receives either a URL or a local file
        // name.
        AppUtils.showImageDialog(context, fi.getImagePath());
    }

    private void onLinkClicked(MessageItem fi, View v) {
        // The check uses contains, not a prefix match: mail, phone and SMS links open through a
        // direct VIEW intent, and all other links go through AppUtils.openUri.
        if (fi.getLink().contains(context.getString(R.string.mailto)) ||
                fi.getLink().contains(context.getString(R.string.tel_web_format)) ||
                fi.getLink().contains(context.getString(R.string.sms_web_format))) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fi.getLink())));
        } else {
            AppUtils.openUri(context, Uri.parse(fi.getLink()));
        }
    }
}
