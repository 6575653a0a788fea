/*
 * Feeds a ViewPager2 one ImageFragment per entry of paths. Each fragment gets its path as the
 * image_url argument and the click listener through a field. Page ids come from the path's hash,
 * so the pager matches pages by path rather than by position. After paths changes, it rebuilds the
 * pages whose path is new.
 */
package gallery;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import android.os.Bundle;

import app.callback.PhotoViewClickListener;
import fragment.ImageFragment;

import java.util.ArrayList;
import java.util.HashMap;

// Pages of the photo viewer, one ImageFragment per path; items are keyed by path, so a deleted or renamed photo
// gets a fresh page.
public class PhotoPagerAdapter extends FragmentStateAdapter {
    public final ArrayList<String> paths;
    /**
     * Holds the latest fragment created for each path. An entry is overwritten when that path's
     * page is created again, and is never removed here.
     */
    public final HashMap<String, ImageFragment> fragments = new HashMap<>();
    private final PhotoViewClickListener listener;

    public PhotoPagerAdapter(FragmentActivity activity, ArrayList<String> paths, PhotoViewClickListener listener) {
        super(activity);
        this.paths = paths;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("image_url", paths.get(position));
        fragment.setArguments(args);
        fragment.callback = listener;
        fragments.put(paths.get(position), fragment);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public long getItemId(int position) {
        return paths.get(position).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        // Must agree with getItemId: a saved page whose path hash is no longer found in paths is
        // dropped.
        for (String p : paths) if (p.hashCode() == itemId) return true;
        return false;
    }
}
