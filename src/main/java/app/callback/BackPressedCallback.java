package app.callback;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import fragment.GalleryFragment;

import java.util.ArrayList;

/**
 * Actions 0 and 1 run the gallery back logic; action 2 drives FragmentManager back handling.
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

    public BackPressedCallback(FragmentManager fragmentManager) {
        // The FragmentManager callback starts disabled, while the gallery callback starts enabled.
        super(false);
        this.action = 2;
        this.fragment = fragmentManager;
    }

    @Override
    public void handleOnBackPressed() {
        switch (this.action) {
            default: {
                ((FragmentManager)this.fragment).execPendingActions(true);
                if (((FragmentManager)this.fragment).mOnBackPressedCallback.isEnabled()) {
                    ((FragmentManager)this.fragment).popBackStackImmediate();
                    break;
                }
                ((FragmentManager)this.fragment).mOnBackPressedDispatcher.onBackPressed();
                break;
            }
            case 1: 
            case 0: {
                Object object = (GalleryFragment)this.fragment;
                ArrayList<String> arrayList = ((GalleryFragment)object).items;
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
