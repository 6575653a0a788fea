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

/**
 * Fixed 6 pages; each fragment is created once per adapter and cached by position.
 */
public final class TabPagerAdapter extends FragmentStateAdapter {
    public String parentFolder;
    public final SparseArray fragmentCache = new SparseArray();

    public TabPagerAdapter(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public final Fragment createFragment(int i) {
        SparseArray sparseArray = this.fragmentCache;
        Fragment fragment = (Fragment) sparseArray.get(i);
        if (fragment == null) {
            if (i == 0) {
                fragment = new TabFirstFragment();
            } else if (i == 1) {
                fragment = new FloderFragment();
            } else if (i == 2) {
                fragment = new TabThirdFragment();
            } else if (i == 3) {
                // Pages 3 to 5 capture parentFolder at first creation only; later changes to it do
                // not reach a cached page.
                String str = this.parentFolder;
                fragment = new batch_generation_folders_Fragment();
                Bundle bundle = new Bundle();
                bundle.putString("current_parent", str);
                bundle.putString("param2", null);
                fragment.setArguments(bundle);
            } else if (i == 4) {
                String str2 = this.parentFolder;
                fragment = new GalleryFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putString("param1", str2);
                bundle2.putString("param2", null);
                fragment.setArguments(bundle2);
            } else if (i == 5) {
                String str3 = this.parentFolder;
                fragment = new AccountFragment();
                Bundle bundle3 = new Bundle();
                bundle3.putString("param1", str3);
                bundle3.putString("param2", null);
                fragment.setArguments(bundle3);
            }
            sparseArray.put(i, fragment);
        }
        return fragment;
    }

    @Override
    public final int getItemCount() {
        return 6;
    }
}
