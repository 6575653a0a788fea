/*
 * Gives the gallery screen a two-stage back press. A press with images selected only clears the
 * selection; a press with nothing selected leaves the screen.
 */
package app.callback;

import androidx.activity.OnBackPressedCallback;

import fragment.GalleryFragment;

import java.util.ArrayList;

/**
 * Actions 0 and 1 run the gallery back logic.
 */
public class BackPressedCallback
extends OnBackPressedCallback {
    public final int action;
    public final Object fragment;

    public BackPressedCallback(GalleryFragment galleryFragment, int action) {
        // Enabled from the start, so it intercepts back as soon as it is registered.
        super(true);
        this.action = action;
        this.fragment = galleryFragment;
    }

    @Override
    public void handleOnBackPressed() {
        switch (this.action) {
            case 1: 
            case 0: {
                GalleryFragment gallery = (GalleryFragment) this.fragment;
                ArrayList<String> selected = gallery.selectedPaths;
                if (!selected.isEmpty()) {
                    selected.clear();
                    if (gallery.recyclerView.getAdapter() != null) {
                        gallery.recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    gallery.leadInButton.setEnabled(false);
                    // Breaking here consumes the back press: the screen stays open with an empty
                    // selection and the lead-in button disabled.
                    break;
                }
                // Disabled before forwarding so the activity's back dispatch skips this callback
                // instead of calling it again in a loop.
                this.setEnabled(false);
                gallery.mainActivity.Bottom_button_Enable(0);
                gallery.requireActivity().onBackPressed();
            }
        }
    }
}
