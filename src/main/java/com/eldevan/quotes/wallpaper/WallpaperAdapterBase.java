/*
 * Leaves building each item to the subclass's createItem and binds holders by loading their images
 * through the shared ImageRequestFactory. Because the view type is the position,
 * onCreateViewHolder gets the position back as viewType and passes it on together with the
 * parent's current width.
 */
package com.eldevan.quotes.wallpaper;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A list adapter whose subclass builds each item, data and view, with createItem. Each position
 * is a view type of its own, so a holder is only ever bound to the item it was built for.
 */
public abstract class WallpaperAdapterBase extends RecyclerView.Adapter<WallpaperViewHolder> {
    /** Told of the item count; nothing listens in this app. */
    public interface ItemCountListener {
        void onItemCountChanged(int count);
    }

    private final ImageRequestFactory imageRequestFactory;
    /**
     * itemCountListener, headerId and audible are left for subclasses; this class never reads
     * them.
     */
    protected ItemCountListener itemCountListener;
    protected int headerId;
    protected boolean audible;

    /** clickUrlFormat would make a URL of a tapped position; this app's items open activities. */
    public WallpaperAdapterBase(ImageRequestFactory imageRequestFactory, String clickUrlFormat) {
        this.imageRequestFactory = imageRequestFactory;
    }

    public abstract WallpaperViewHolder createItem(android.content.Context context, int position, int backgroundWidth);

    @Override
    public int getItemViewType(int position) {
        // Giving each position its own view type keeps the RecyclerView pool from handing one
        // item's holder to another, at the cost of no reuse across positions.
        return position;
    }

    @Override
    public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItem(parent.getContext(), viewType, parent.getWidth());
    }

    @Override
    public void onBindViewHolder(WallpaperViewHolder holder, int position) {
        // Binding ignores the position, since each holder already carries its own item.
        holder.bind(imageRequestFactory);
    }
}
