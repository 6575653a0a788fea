/*
 * Supplies the six pages of the main activity's pager. Each fragment is created once per position
 * and reused from a cache afterward. Pages 3, 4 and 5 receive parentFolder in their arguments,
 * with the value it has when the page is first created.
 */
package app.gallery;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.solmenix.archiveshot.MainActivity;

import fragment.AccountFragment;
import fragment.FloderFragment;
import fragment.GalleryFragment;
import fragment.TabFirstFragment;
import fragment.TabThirdFragment;
import fragment.batch_generation_folders_Fragment;

public final class TabPagerAdapter extends FragmentStateAdapter {
    public String parentFolder;
    /**
     * Keyed by page position. A cached fragment is returned as it is, so later changes to
     * parentFolder do not reach it.
     */
    public final SparseArray fragmentCache = new SparseArray();

    public TabPagerAdapter(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public final Fragment createFragment(int position) {
        Fragment fragment = (Fragment) fragmentCache.get(position);
        if (fragment == null) {
            if (position == 0) {
                fragment = new TabFirstFragment();
            } else if (position == 1) {
                fragment = new FloderFragment();
            } else if (position == 2) {
                fragment = new TabThirdFragment();
            } else if (position == 3) {
                fragment = new batch_generation_folders_Fragment();
                Bundle args = new Bundle();
                // Page 3 reads the folder under current_parent, while pages 4 and 5 use param1;
                // param2 is always null.
                args.putString("current_parent", parentFolder);
                args.putString("param2", null);
                fragment.setArguments(args);
            } else if (position == 4) {
                fragment = new GalleryFragment();
                Bundle args = new Bundle();
                args.putString("param1", parentFolder);
                args.putString("param2", null);
                fragment.setArguments(args);
            } else if (position == 5) {
                fragment = new AccountFragment();
                Bundle args = new Bundle();
                args.putString("param1", parentFolder);
                args.putString("param2", null);
                fragment.setArguments(args);
            }
            fragmentCache.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public final int getItemCount() {
        // Fixed at six pages, positions 0 to 5.
        return 6;
    }
}
