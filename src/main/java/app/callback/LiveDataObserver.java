/*
 * One bus observer class serving four screens, picked by the type code given at construction. Type
 * 0 re-lists the folder browser on a true event and then posts false on a photo-view key. Type 1,
 * and any code other than 0 to 2, store a posted non-null path as the parent folder of the gallery
 * or the batch folders screen. Type 2 runs the third tab's full refresh. The fragment field is
 * cast to the screen that matches the code, so code and fragment must agree.
 */
package app.callback;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import bus.LiveDataBus;

import fragment.FloderFragment;
import fragment.GalleryFragment;
import fragment.TabThirdFragment;
import fragment.batch_generation_folders_Fragment;

public class LiveDataObserver
implements Observer {
    public final int type;
    public final Fragment fragment;

    public LiveDataObserver(Fragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object object) {
        switch (this.type) {
            case 0: {
                // A false value is ignored; only true triggers the refresh.
                Boolean refresh = (Boolean)object;
                FloderFragment floderFragment = (FloderFragment)this.fragment;
                if (refresh.booleanValue()) {
                    floderFragment.currentFiles = floderFragment.currentDir.listFiles();
                    floderFragment.showFiles(floderFragment.currentFiles);
                    // Resets that event to false once the list has been refreshed.
                    LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(Boolean.FALSE);
                }
                return;
            }
            case 1: {
                String path = (String)object;
                // A null path leaves the previous parent folder in place.
                if (path != null) {
                    ((GalleryFragment)this.fragment).parentFolder = path;
                    return;
                }
                return;
            }
            case 2: {
                Boolean refresh = (Boolean)object;
                TabThirdFragment tabThirdFragment = (TabThirdFragment)this.fragment;
                if (refresh.booleanValue()) {
                    // The current scroll is saved, so a position left from an action the user
                    // cancelled is not restored.
                    if (tabThirdFragment.fileListView != null) {
                        tabThirdFragment.saveListPosition();
                    }
                    // Listed again before showFiles so the redraw includes changes on disk;
                    // selection mode is dropped for the same redraw.
                    tabThirdFragment.currentFiles = tabThirdFragment.currentDir.listFiles();
                    tabThirdFragment.selectMode = false;
                    tabThirdFragment.showFiles(tabThirdFragment.currentFiles);
                    // Applies the position saved above after showFiles has rebuilt the list.
                    tabThirdFragment.restoreListPosition();
                    tabThirdFragment.mainActivity.Bottom_button_Enable(2);
                    // Hides the selection bar and shows the new button again.
                    tabThirdFragment.bottomBar.setVisibility(View.GONE);
                    tabThirdFragment.newButton.setVisibility(View.VISIBLE);
                    // Resets the refresh event to false once it has been handled.
                    LiveDataBus.INSTANCE.with("TAB_THIRD_FRAGMENT_FLODER_REFURBISH").post(Boolean.FALSE);
                }
                return;
            }
            // Types 0 to 2 return above, so only other codes reach the code below.
            default:
        }
        String parent = (String)object;
        if (parent != null) {
            ((batch_generation_folders_Fragment)this.fragment).parentFolder = parent;
        }
    }
}
