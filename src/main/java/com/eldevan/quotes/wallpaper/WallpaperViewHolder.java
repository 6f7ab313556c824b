/*
 * Binds one WallpaperItem's texts, icon, background colour and image into its view and forwards
 * taps to the item's listener. The item is fixed at construction, so bind only refreshes the same
 * content.
 */
package com.eldevan.quotes.wallpaper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The view of one list item: its image on the item's background colour, icon, title, subtitle
 * and description. A tap tells the item's listener.
 */
public final class WallpaperViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final WallpaperItem item;

    WallpaperViewHolder(View itemView, WallpaperItem item) {
        super(itemView);
        this.item = item;
        itemView.setOnClickListener(this);
    }

    void bind(ImageRequestFactory imageRequestFactory) {
        ((TextView) itemView.findViewById(R.id.title)).setText(item.title);
        ((TextView) itemView.findViewById(R.id.subtitle)).setText(item.subtitle);
        ((TextView) itemView.findViewById(R.id.description)).setText(item.description);
        ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(item.icon);
        ImageView image = (ImageView) itemView.findViewById(R.id.image);
        image.setBackgroundColor(item.backgroundColor);
        // getShownImage picks the square, wide or fallback image, and the factory then loads it
        // with Glide.
        imageRequestFactory.load(image, item.getShownImage());
    }

    @Override
    public void onClick(View view) {
        if (item.listener != null) {
            // getAdapterPosition is NO_POSITION (-1) while the holder's position is pending, such
            // as during an update before layout. The listener then receives -1.
            item.listener.onItemClick(getAdapterPosition());
        }
    }
}
