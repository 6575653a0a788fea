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
        super(true);
        this.action = action;
        this.fragment = galleryFragment;
    }

    @Override
    public void handleOnBackPressed() {
        switch (this.action) {
            case 1: 
            case 0: {
                Object object = (GalleryFragment)this.fragment;
                ArrayList<String> arrayList = ((GalleryFragment)object).selectedPaths;
                for (int i = 0; i < arrayList.size(); ++i) {
                    arrayList.get(i);
                }
                // First back press clears the selection and disables import; a second press leaves
                // the page.
                if (!arrayList.isEmpty()) {
                    arrayList.clear();
                    if (((GalleryFragment)object).recyclerView.getAdapter() != null) {
                        ((GalleryFragment)object).recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    ((GalleryFragment)object).leadInButton.setEnabled(false);
                    break;
                }
                // Disabled before calling onBackPressed so this callback does not catch the same
                // press again.
                this.setEnabled(false);
                ((GalleryFragment)object).mainActivity.Bottom_button_Enable(0);
                ((GalleryFragment)object).requireActivity().onBackPressed();
            }
        }
    }
}
