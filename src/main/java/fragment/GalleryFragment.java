/*
 * Shows images in a three-column grid and keeps the paths the user selects. On view creation it
 * picks the read permission for the running API level. With the permission it starts a background
 * load through GalleryLoadRunnable mode 1; without it, it shows a purpose bar and posts mode 0 to
 * that bar, or launches the permission request directly when the bar is absent. The result
 * launcher hides the bar, then loads on grant or shows a toast on denial. onImagesLoaded installs
 * a PhotoAdapter, and onResume reloads and re-registers a back handler.
 */
package fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;

import app.archive.FileArchiveManager;

import bus.LiveDataBus;

import java.util.ArrayList;
import java.util.List;

import app.callback.GalleryLoadRunnable;
import app.callback.BackPressedCallback;
import app.callback.LiveDataObserver;
import app.callback.PhotoAdapter;
import app.gallery.ViewClickListener;

public class GalleryFragment extends Fragment {
    private static final String ARG_PARENT_FOLDER = "param1";
    private static final String ARG_UNUSED = "param2";
    public String parentFolder;
    public RecyclerView recyclerView;
    public FileArchiveManager fileArchiveManager;
    /**
     * Final, so one list object exists for the fragment's whole lifetime.
     */
    public final ArrayList<String> selectedPaths = new ArrayList<>();
    public Button leadInButton;
    public View permissionPurposeBar;
    public TextView permissionPurposeMessage;
    public String permissionName;
    public MainActivity mainActivity;
    public ActivityResultLauncher<String> permissionLauncher;
    private BackPressedCallback resumeBackCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            parentFolder = getArguments().getString(ARG_PARENT_FOLDER);
            getArguments().getString(ARG_UNUSED);
        }
        // Registered in onCreate because registerForActivityResult must be called before the
        // fragment is started.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (permissionPurposeBar != null) permissionPurposeBar.setVisibility(View.GONE);
                    if (granted) new Thread(new GalleryLoadRunnable(this, 1)).start();
                    else Toast.makeText(requireContext(), R.string.permission_denied_load_images, Toast.LENGTH_SHORT).show();
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        mainActivity = (MainActivity) getActivity();
        Context context = getContext();
        fileArchiveManager = new FileArchiveManager(context);
        recyclerView = view.findViewById(R.id.recycler_view);
        leadInButton = view.findViewById(R.id.btn_leading_in);
        permissionPurposeBar = view.findViewById(R.id.permission_purpose_bar);
        permissionPurposeMessage = view.findViewById(R.id.permission_purpose_message);

        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));

        //=========================权限处理=========================
        if (Build.VERSION.SDK_INT >= 33) {
            // API 33 and above use READ_MEDIA_IMAGES; older versions use READ_EXTERNAL_STORAGE.
            permissionName = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permissionName = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        if (permissionPurposeMessage != null) {
            permissionPurposeMessage.setText(getString(R.string.gallery_permission_rationale));
        }
        if (ContextCompat.checkSelfPermission(requireContext(), permissionName) != PackageManager.PERMISSION_GRANTED) {
            if (permissionPurposeBar != null) {
                permissionPurposeBar.setVisibility(View.VISIBLE);
            }
            if (permissionPurposeBar != null) {
                // Posting to the bar defers mode 0 until the view is attached and the bar has been
                // made visible; without the bar, the request launches at once.
                permissionPurposeBar.post(new GalleryLoadRunnable(this, 0));
            } else {
                permissionLauncher.launch(permissionName);
            }

        } else {
            // 已经拥有权限，进行相关操作
            if (permissionPurposeBar != null) {
                permissionPurposeBar.setVisibility(View.GONE);
            }
            new Thread(new GalleryLoadRunnable(this, 1)).start();
        }
        //=========================权限处理=========================








        leadInButton.setOnClickListener(new ViewClickListener(this, 6));
        // Bound to the view lifecycle owner, so this callback is removed when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new BackPressedCallback(this, 0));
        // The observer for the current-parent channel is also scoped to the view.
        LiveDataBus.INSTANCE.with("BATCH_GEN_FOLDERS_FRAGMENT_CURRENT_PARENT").observe(getViewLifecycleOwner(), new LiveDataObserver(this, 1));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A back callback is added on every resume and the previous resume's one is removed, so
        // one stays registered; the most recently added callback gets back presses first.
        if (resumeBackCallback != null) {
            resumeBackCallback.remove();
        }
        resumeBackCallback = new BackPressedCallback(this, 1);
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), resumeBackCallback);
        // Every resume starts a fresh load thread, so images added while the page was away appear.
        new Thread(new GalleryLoadRunnable(this, 1)).start();
    }

    public void onImagesLoaded(List<String> images) {
        // The list is copied before it goes to the adapter, so later changes to the caller's list
        // do not reach it.
        recyclerView.setAdapter(new PhotoAdapter(this, new ArrayList<>(images)));
    }
}
