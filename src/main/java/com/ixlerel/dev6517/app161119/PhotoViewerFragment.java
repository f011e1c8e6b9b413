/*
 * Builds one page of the photo viewer from the arguments that newInstance stores: it decodes an
 * asset into the image view, fills the title and caption, and registers the photo for the hosting
 * activity's context menu. Caption visibility lives in the same arguments bundle, so
 * setCaptionsVisible can be called whether or not the page currently has a view. When the view
 * exists, the caption panel fades or snaps to the new state. onDestroyView drops the panel
 * reference, so later calls only record the state for the next view.
 */
package com.ixlerel.dev6517.app161119;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * One page of the photo viewer: the photo read from the app's assets, with its title and caption
 * over it. A long press on the photo opens the viewer's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captions_visible";
    private static final String ARG_VIEWER_SETTINGS = "viewer_settings";

    private View captionPanel;

    /**
     * Everything the page needs goes into the arguments rather than into fields, since the
     * framework keeps a fragment's arguments when it recreates it through the no-argument
     * constructor.
     */
    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, ViewerSettings viewerSettings) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        args.putSerializable(ARG_VIEWER_SETTINGS, viewerSettings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer, container, false);

        ImageView photo = view.findViewById(R.id.photo);
        // The stream is closed by try-with-resources; a missing or unreadable asset only logs, and
        // the page still shows its title and caption with no photo.
        try (InputStream is = getActivity().getAssets().open(args.getString(ARG_ASSET_PATH))) {
            photo.setImageBitmap(BitmapFactory.decodeStream(is));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Registered with the activity, so the menu for a long press is built and handled by the
        // activity, not by this page.
        getActivity().registerForContextMenu(photo);

        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        // The starting state is applied without a fade, so a rebuilt page does not animate into
        // the state it already had.
        setCaptionsVisible(args.getBoolean(ARG_CAPTIONS_VISIBLE), false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the reference gone, setCaptionsVisible on a page without a view stores the state
        // and returns early.
        captionPanel = null;
    }

    /**
     * Shows or hides the title and caption, fading when animated. The state is kept in the
     * arguments, so a view created later starts in it.
     */
    public void setCaptionsVisible(final boolean visible, boolean animated) {
        // Stored before the null check, so the state is kept even when there is no view;
        // getArguments is only non-null for pages made by newInstance.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        final View panel = captionPanel;
        if (panel == null) {
            return;
        }
        // Cancelling stops an earlier fade's end action from running later and overriding this
        // call's visibility.
        panel.animate().cancel();
        if (animated) {
            // Made visible first so a fade-in from GONE can be seen; on a fade-out the panel stays
            // visible until alpha reaches 0, then the end action sets it to GONE.
            panel.setVisibility(View.VISIBLE);
            panel.animate().alpha(visible ? 1f : 0f).withEndAction(new Runnable() {
                public void run() {
                    panel.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Alpha is set as well so a later animated call fades from the matching value rather
            // than a stale one.
            panel.setAlpha(visible ? 1f : 0f);
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
