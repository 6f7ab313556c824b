/*
 * Shows one gallery page: a photo obtained through a CaptionStore, a title, and a caption with
 * clickable links. newInstance puts the texts and the caption visibility into the arguments and
 * hands the store over directly; onCreateView reads them back. setCaptionVisible writes each new
 * state into the arguments as well, so a recreated view starts as last set.
 */
package com.eldevan.quotes.wallpaper;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A gallery page: the photo from the assets, its title and its caption. A long-press on the
 * photo opens the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ASSET_PATH = "assetPath";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTIONS_VISIBLE = "captionsVisible";

    /**
     * The store is not in the arguments, so a fragment the system restores has null here and
     * onCreateView falls back to CaptionStore.getInstance.
     */
    private CaptionStore store;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, CaptionStore store) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ASSET_PATH, assetPath);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        // The store goes into a field rather than the Bundle, so it is lost when the fragment is
        // recreated.
        fragment.store = store;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        String assetPath = args.getString(ASSET_PATH);
        if (store == null) { // a page that the pager restored
            store = CaptionStore.getInstance(getActivity());
        }
        // The view is tagged with its path before the store is asked, so ImageLoadCallback can
        // tell that a late delivery is still wanted.
        photo.setTag(assetPath);
        BitmapDrawable drawable = store.getDrawable(assetPath, new ImageLoadCallback(photo, assetPath));
        // A non-null result came straight from the store. Setting it here and clearing the tag
        // makes any later callback for this view do nothing.
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
        getActivity().registerForContextMenu(photo);

        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(TITLE));
        TextView caption = (TextView) view.findViewById(R.id.photo_caption);
        caption.setText(args.getString(CAPTION));
        ToastLinkMovementMethod.getInstance();
        caption.setMovementMethod(ToastLinkMovementMethod.setErrorFormat(getString(R.string.link_error_format)));
        // The cast needs the caption's text to be stored as a Spannable. Each URLSpan is then
        // swapped for a CaptionLink over the same range and with the same flags.
        Spannable text = (Spannable) caption.getText();
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            text.setSpan(new CaptionLink(link.getURL()), text.getSpanStart(link), text.getSpanEnd(link), text.getSpanFlags(link));
            text.removeSpan(link);
        }
        captionPanel = view.findViewById(R.id.caption_panel);
        // The panel is VISIBLE or GONE, never INVISIBLE, so a hidden caption takes no layout
        // space.
        captionPanel.setVisibility(args.getBoolean(CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * A caption link. Unlike URLSpan, which swallows ActivityNotFoundException, it lets it reach
     * ToastLinkMovementMethod, which shows the URL in a toast instead.
     */
    private static final class CaptionLink extends URLSpan {
        CaptionLink(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        captionPanel = null;
    }

    /** Shows or hides the title and caption, fading them when animate is true. */
    public void setCaptionVisible(final boolean visible, boolean animate) {
        // The arguments are updated first, even when no view exists (before onCreateView or after
        // onDestroyView), so the next onCreateView shows the last requested state.
        getArguments().putBoolean(CAPTIONS_VISIBLE, visible);
        final View panel = captionPanel;
        if (panel == null) {
            return;
        }
        // Cancelling a running fade keeps its end action from hiding a panel that is now being
        // shown, because withEndAction runs only when an animation ends normally.
        panel.animate().cancel();
        if (!animate) {
            panel.setAlpha(1f);
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        // A GONE panel is made visible at alpha 0 so the fade-in starts from transparent. A panel
        // already showing fades from its current alpha.
        if (visible && panel.getVisibility() != View.VISIBLE) {
            panel.setAlpha(0f);
            panel.setVisibility(View.VISIBLE);
        }
        panel.animate().alpha(visible ? 1f : 0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Only a fade-out ends in GONE. After a fade-in the panel stays VISIBLE at alpha
                // 1.
                if (!visible) {
                    panel.setVisibility(View.GONE);
                }
            }
        });
    }
}
