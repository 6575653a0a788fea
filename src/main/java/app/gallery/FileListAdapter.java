/*
 * Adapts a list of FileItem rows, plus an optional footer row after them, for a RecyclerView. New
 * lists arrive through submitFiles and are diffed by the AsyncListDiffer, and every bind reads the
 * differ's current list by position; the footer sits at the index equal to that list's size. A
 * bind sets the texts, the checkbox state and the click listeners, then loads an icon. Images load
 * through Glide with EXIF rotation, and video frames load on a shared two-thread pool; the
 * holder's bindVersion lets late results for a recycled row be dropped. String payloads drive
 * partial rebinds that refresh only the checkbox, the selection listeners or the thumbnail.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import app.callback.NewFolderCallback;
import app.callback.TabFirstCallbacks;

import com.solmenix.archiveshot.R;

import fragment.TabFirstFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.FileItem;

public final class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Maps a file path to its EXIF rotation in degrees. With the default size of one per entry it
     * keeps the 256 most recently used paths, and it is shared by every adapter instance, as is
     * the pool below.
     */
    public static final LruCache memoryCache = new LruCache(256);
    /**
     * Runs video thumbnail tasks at most two at a time; further tasks wait in the queue.
     */
    public static final ExecutorService imageExecutor = Executors.newFixedThreadPool(2);
    /**
     * When true, one extra row follows the file rows; submitFiles sets it.
     */
    public boolean hasFooter;
    public final TabFirstFragment fragment;
    /**
     * Controls checkbox visibility and whether taps on the icon and layout toggle the checkbox
     * instead of opening the path. Change it through setSelectionMode so that rows already bound
     * are refreshed.
     */
    public boolean selectionMode;
    public NewFolderCallback selectionHolder;
    public TabFirstCallbacks fallbackCallback;
    public TabFirstCallbacks rewardedCallback;
    public TabFirstCallbacks footerCallback;
    public boolean pendingFlag;
    /**
     * Rows are the same entry when their paths match, and they rebind when name, count label, type
     * or signature differ. iconRes is not compared, so a change to it alone does not rebind a row.
     */
    public final AsyncListDiffer<FileItem> differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<FileItem>() {
        public boolean areItemsTheSame(FileItem a, FileItem b) {
            return a.path.equals(b.path);
        }

        public boolean areContentsTheSame(FileItem a, FileItem b) {
            return a.name.equals(b.name) && a.countLabel.equals(b.countLabel) && a.type == b.type && a.signature == b.signature;
        }
    });

    public FileListAdapter(TabFirstFragment tabFirstFragment) {
        this.fragment = tabFirstFragment;
    }

    /**
     * Scales the bitmap so its shorter side becomes 100 px, then crops the centered 100x100
     * square. For a 200x100 bitmap the scale is max(0.5, 1) = 1 and the crop starts at x = (200 -
     * 100) / 2 = 50, y = 0. A 50x50 bitmap is scaled up by 2 and cropped from 0, 0.
     */
    public static Bitmap centerCropSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float size = 100;
        float scale = Math.max(size / width, size / height);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return Bitmap.createBitmap(scaled, (int) ((width * scale - size) / 2.0f), (int) ((height * scale - size) / 2.0f), 100, 100);
    }

    public final void bindCheckbox(FileViewHolder fileViewHolder, FileItem item) {
        // Clearing the listener first stops setChecked below from firing a listener left by the
        // item this recycled holder showed before.
        fileViewHolder.checkBox.setOnCheckedChangeListener(null);
        CheckBox checkBox = fileViewHolder.checkBox;
        checkBox.setOnClickListener(null);
        NewFolderCallback newFolderCallback = this.selectionHolder;
        // The box is checked only when a selection holder exists and the absolute path built from
        // the item name under f's currentDir is in f's selectedPaths.
        checkBox.setChecked(newFolderCallback != null && newFolderCallback.f.selectedPaths.contains(new File(newFolderCallback.f.currentDir, item.name).getAbsolutePath()));
        // The change listener is attached only in selection mode; outside it, a checked state
        // change triggers nothing.
        if (this.selectionMode) {
            checkBox.setOnCheckedChangeListener(new FolderSelectListener(0, this, item));
        }
    }

    public final void onBindItem(FileViewHolder fileViewHolder, int position) {
        FileItem item = this.differ.getCurrentList().get(position);
        fileViewHolder.nameText.setText(item.name);
        fileViewHolder.nameText.setMaxLines(2);
        fileViewHolder.countText.setText(item.countLabel);
        fileViewHolder.checkBox.setVisibility(this.selectionMode ? View.VISIBLE : View.GONE);
        bindCheckbox(fileViewHolder, item);
        loadThumbnail(fileViewHolder, item);
        bindClickListeners(fileViewHolder);
    }

    public final void bindClickListeners(FileViewHolder fileViewHolder) {
        // One click listener is shared by the row, icon and layout, and one long-click listener
        // covers all three, so a long press works wherever it lands.
        PathClickListener pathClickListener = new PathClickListener(0, this, fileViewHolder);
        FileRowLongClickListener longClickListener = new FileRowLongClickListener(this, fileViewHolder);
        fileViewHolder.itemView.setOnClickListener(pathClickListener);
        fileViewHolder.itemView.setOnLongClickListener(longClickListener);
        fileViewHolder.icon.setOnLongClickListener(longClickListener);
        fileViewHolder.itemLayout.setOnLongClickListener(longClickListener);
        // In selection mode, taps on the icon or layout toggle the checkbox while the outer item
        // view still opens the path. This must run again whenever the mode changes, which the
        // visibility payload does.
        if (this.selectionMode) {
            ViewClickListener viewClickListener = new ViewClickListener(fileViewHolder, 0);
            fileViewHolder.icon.setOnClickListener(viewClickListener);
            fileViewHolder.itemLayout.setOnClickListener(viewClickListener);
        } else {
            fileViewHolder.icon.setOnClickListener(pathClickListener);
            fileViewHolder.itemLayout.setOnClickListener(pathClickListener);
        }
    }

    public final void loadThumbnail(FileViewHolder fileViewHolder, FileItem item) {
        int rotation;
        String path = item.path;
        int iconRes = item.iconRes;
        int type = item.type;
        // Type 2 loads an image through Glide and type 3 extracts a video frame in the background.
        // Types 4, 1, 5 and any other type set a static icon without changing bindVersion.
        if (type == 2) {
            // The tag holds the path last loaded into this icon. A matching tag skips the reload,
            // so rebinding the same item keeps its bitmap; the thumbnail payload clears the tag to
            // force a reload.
            if (path.equals(fileViewHolder.icon.getTag())) {
                return;
            }
            fileViewHolder.icon.setTag(path);
            // Bumping the version makes any in-flight load for the previous item mismatch, so it
            // is discarded when it completes.
            fileViewHolder.bindVersion++;
            LruCache lruCache = memoryCache;
            Integer cachedRotation = (Integer) lruCache.get(path);
            if (cachedRotation != null) {
                rotation = cachedRotation.intValue();
            } else {
                try {
                    // EXIF orientations 3, 6 and 8 become 180, 90 and 270 degrees; any other value
                    // gives 0, and so does a read failure. The result is cached even on failure,
                    // so the file is not read again while its entry stays in the cache.
                    int orientation = new ExifInterface(path).getAttributeInt("Orientation", 1);
                    rotation = orientation == 3 ? 180 : orientation == 6 ? 90 : orientation == 8 ? 270 : 0;
                } catch (IOException e) {
                    rotation = 0;
                }
                lruCache.put(path, Integer.valueOf(rotation));
            }
            // Decodes at 100x100 and keeps the resource in the disk cache. The cache is keyed on
            // item.signature, so a changed signature forces a fresh decode. The target carries the
            // version captured here and compares it when the bitmap arrives.
            Glide.with(this.fragment).asBitmap().load(new File(path)).override(100, 100).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.RESOURCE).signature(new ObjectKey(item.signature))
                    .into(new ThumbnailTarget(fileViewHolder.bindVersion, fileViewHolder, rotation));
            return;
        }
        if (type == 3) {
            if (path.equals(fileViewHolder.icon.getTag())) {
                return;
            }
            fileViewHolder.icon.setTag(path);
            fileViewHolder.bindVersion++;
            // A placeholder shows until the background task delivers a frame for this version.
            fileViewHolder.icon.setImageResource(R.mipmap.rc_file_icon_picture);
            imageExecutor.execute(new VideoThumbnailTask(this, path, fileViewHolder.bindVersion, fileViewHolder));
            return;
        }
        if (type == 4) {
            fileViewHolder.icon.setTag(path);
            fileViewHolder.icon.setImageResource(R.mipmap.rc_file_icon_zip);
        } else if (type == 1 || type == 5) {
            fileViewHolder.icon.setTag(path);
            fileViewHolder.icon.setImageResource(iconRes);
        } else {
            fileViewHolder.icon.setTag(path);
            fileViewHolder.icon.setImageResource(iconRes);
        }
    }

    /**
     * The footer, when present, takes the index just past the last file row; for example, index 5
     * in a five-item list.
     */
    public final boolean isFooterPosition(int position) {
        return this.hasFooter && position == this.differ.getCurrentList().size();
    }

    public final void setSelectionMode(boolean enabled) {
        // Rows are notified only when the mode really changes, and the footer is outside the
        // notified range. The payload lets bound rows update visibility, checkbox and listeners
        // without reloading thumbnails.
        if (this.selectionMode != enabled) {
            this.selectionMode = enabled;
            int size = this.differ.getCurrentList().size();
            if (size > 0) {
                notifyItemRangeChanged(0, size, "payload_checkbox_visibility");
            }
        }
    }

    @Override
    public final int getItemCount() {
        return this.differ.getCurrentList().size() + (this.hasFooter ? 1 : 0);
    }

    @Override
    public final int getItemViewType(int position) {
        return isFooterPosition(position) ? 1 : 0;
    }

    public final void submitFiles(ArrayList items, boolean showFooter) {
        // footerChanged is captured before hasFooter is overwritten. hasFooter takes effect at
        // once, so getItemCount counts the footer from this call onward.
        boolean footerChanged = this.hasFooter != showFooter;
        this.hasFooter = showFooter;
        // A fresh copy is submitted because AsyncListDiffer ignores a resubmission of the same
        // list instance. Copying also keeps the caller's later edits away from the differ.
        ArrayList<FileItem> newList = new ArrayList<>(items);
        // When the footer row appeared or vanished, it is inserted or removed after the list commit.
        this.differ.submitList(newList, () -> {
            if (footerChanged) {
                if (showFooter) notifyItemInserted(this.differ.getCurrentList().size());
                else notifyItemRemoved(this.differ.getCurrentList().size());
            }
        });
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FileViewHolder) {
            onBindItem((FileViewHolder) holder, position);
        } else if (holder instanceof FooterViewHolder) {
            TabFirstCallbacks tabFirstCallbacks = this.footerCallback;
            // With no footer callback set, the footer row is left unbound.
            if (tabFirstCallbacks != null) {
                tabFirstCallbacks.bindRewardedView(holder.itemView);
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 1 is the footer; every other type is a file row. Views are inflated unattached
        // because the RecyclerView attaches them itself.
        return viewType == 1 ? new FooterViewHolder(inflater.inflate(R.layout.item_rewarded_ad_entry, parent, false)) : new FileViewHolder(inflater.inflate(R.layout.item_file, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // An empty payload list means a full rebind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        // Only the first payload is read; any others merged into the same update are ignored.
        Object payload = payloads.get(0);
        if (holder instanceof FileViewHolder) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;
            FileItem item = this.differ.getCurrentList().get(position);
            if ("payload_checkbox".equals(payload)) {
                bindCheckbox(fileViewHolder, item);
                return;
            }
            if ("payload_checkbox_visibility".equals(payload)) {
                fileViewHolder.checkBox.setVisibility(this.selectionMode ? View.VISIBLE : View.GONE);
                bindCheckbox(fileViewHolder, item);
                bindClickListeners(fileViewHolder);
                return;
            } else {
                if ("payload_thumbnail".equals(payload)) {
                    // Clearing the tag defeats the same-path check in loadThumbnail, so the icon
                    // is reloaded.
                    fileViewHolder.icon.setTag(null);
                    loadThumbnail(fileViewHolder, item);
                    return;
                }
                // Any other payload on a file row falls back to a full item bind.
                onBindItem(fileViewHolder, position);
                return;
            }
        }
        // The footer reacts only to the footer-hint payload; any other payload leaves it
        // unchanged.
        if (holder instanceof FooterViewHolder && "payload_footer_hint".equals(payload)) {
            TabFirstCallbacks tabFirstCallbacks = this.footerCallback;
            if (tabFirstCallbacks != null) {
                tabFirstCallbacks.bindRewardedView(holder.itemView);
            }
        }
    }
}
