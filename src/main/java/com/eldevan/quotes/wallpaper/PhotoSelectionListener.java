/*
 * Callback through which a photo index reports the index of the tapped photo.
 */
package com.eldevan.quotes.wallpaper;

/**
 * Told when a photo of a photo index is tapped.
 */
public interface PhotoSelectionListener {
    void onPhotoSelected(int photoIndex);
}
