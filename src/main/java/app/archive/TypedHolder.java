package app.archive;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.e3;
import androidx.lifecycle.u0_2;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.manager.SupportRequestManagerFragment;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.internal.ScrimInsetsFrameLayout;
import com.google.android.material.navigationrail.NavigationRailView;

import accessibility.NodeInfo;
import accessibility.NodeProvider;
import accessibility.ViewCommand;
import app.gallery.FileListAdapter;
import arraypool.ArrayPool;
import compat.ContentBuilder;
import compat.ContentPayload;
import compat.InsetsCompat;
import compat.InsetsControllerHolder;
import compat.InsetsImpl;
import compat.InsetsListener;
import compat.ViewCompatUtil;
import content.PlatformContent;
import encode.Encoder;
import encode.Options;
import factory.InstanceFactory;
import fragment.FloderFragment;
import fragment.TabFirstFragment;
import graphics.Insets;
import loader.AssetFetcherFactory;
import loader.LoaderRegistry;
import loader.ModelCache;
import loader.ModelLoader;
import loader.ModelLoaderFactory;
import loader.ResourceLoader;
import loader.UriFetcherFactory;
import loader.UriLoader;
import menu.MenuBuilder;
import menu.MenuCallback;
import model.ModelEntry;
import model.ModelSource;
import navigation.BackHandler;
import navigation.RefreshListener;
import pool.PooledItem;
import size.SizeSource;
import supply.Supplier;
import support.SupportConfig;
import support.SupportHolder;
import util.Util;
import viewmodel.CreationExtras;
import viewmodel.Initializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * One holder class serving many unrelated interfaces; the type code picks which target cast and
 * which branch applies, so each method assumes target has the type its own constructor stored.
 */
public class TypedHolder implements MenuCallback, androidx.recyclerview.widget.j0_2, ViewCommand, SizeSource,
        com.google.android.material.internal.g, InsetsListener, InstanceFactory,
        com.google.android.material.internal.i0_2, ModelLoaderFactory, AssetFetcherFactory, Encoder,
        UriFetcherFactory, u0_2, Supplier, ContentBuilder, RefreshListener, BackHandler {
    public static TypedHolder instance;
    public final int type;
    public final Object target;

    public TypedHolder(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    private final void onMenuChanged(MenuBuilder menu) {}

    /**
     * Lazily creates the shared instance from the application context so no activity is retained;
     * synchronized so concurrent first calls still build only one.
     */
    public static synchronized TypedHolder getInstance(Context context) {
        if (instance == null) {
            instance = new TypedHolder(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the stored unlock time in milliseconds and treats a missing or non-positive value as
     * locked.
     */
    public boolean isRewardUnlocked() {
        Long unlockTime = ((PreferenceStore) target).getLong("REWARDED_AD_LAST_UNLOCK_TIME");
        // an unlock stays valid for 8 hours
        return unlockTime != null && unlockTime > 0L && System.currentTimeMillis() < unlockTime + 28800000L;
    }

    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    /**
     * Clears both references before returning the item to the deque so pooled items never hold on
     * to old objects.
     */
    public synchronized void release(PooledItem item) {
        item.first = null;
        item.second = null;
        ((ArrayDeque) target).offer(item);
    }

    @Override
    public Object create() {
        androidx.appcompat.widget.c0_2 source = (androidx.appcompat.widget.c0_2) target;
        return new ModelEntry((ModelSource) source.c, (SupportConfig) source.d);
    }

    @Override
    public ContentPayload build() {
        return new ContentPayload(new PlatformContent(((ContentInfo.Builder) target).build()));
    }

    /**
     * Only checks that some initializer matches the requested class; a match anywhere in the array
     * yields a new model, and no match throws.
     */
    @Override
    public androidx.lifecycle.r0_2 c(Class modelClass, CreationExtras extras) {
        Initializer[] initializers = (Initializer[]) target;
        androidx.lifecycle.o0 viewModel = null;
        for (Initializer initializer : initializers) {
            if (initializer.modelClass.equals(modelClass)) {
                viewModel = new androidx.lifecycle.o0();
            }
        }
        if (viewModel == null) {
            throw new IllegalArgumentException("No initializer set for given class ".concat(modelClass.getName()));
        }
        return viewModel;
    }

    /**
     * Steps the pager back by one page, but only while the flag read from the other pager allows
     * it; the command reports success either way.
     */
    @Override
    public boolean perform(View view) {
        ViewPager2 pager = (ViewPager2) view;
        androidx.emoji2.text.t_2 holder = (androidx.emoji2.text.t_2) target;
        // On the first page this gives -1.
        int previousItem = pager.getCurrentItem() - 1;
        ViewPager2 targetPager = (ViewPager2) holder.d;
        if (targetPager.r) {
            targetPager.d(previousItem, true);
        }
        return true;
    }

    @Override
    public void e(int fromPosition, int toPosition) {
        ((FileListAdapter) target).notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Copies the whole stream into the file through a 64 KiB buffer borrowed from the pool;
     * returns false on any I/O failure rather than throwing.
     */
    @Override
    public boolean encode(Object data, File file, Options options) {
        InputStream inputStream = (InputStream) data;
        ArrayPool arrayPool = (ArrayPool) target;
        byte[] buffer = (byte[]) arrayPool.get(65536, byte[].class);
        FileOutputStream fileOutputStream = null;
        try {
            try {
                fileOutputStream = new FileOutputStream(file);
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                // Closing here lets a failed flush surface as false; the finally block closes
                // again and ignores errors.
                fileOutputStream.close();
                return true;
            } catch (IOException unused) {
                return false;
            }
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException unused2) {
                }
            }
            // The buffer goes back to the pool on every path, including failure.
            arrayPool.put(buffer);
        }
    }

    @Override
    public void refresh() {
        TabFirstFragment tab = (TabFirstFragment) target;
        tab.showFiles(tab.files = tab.currentDir.listFiles(), tab.displayMode);
        FileListAdapter listAdapter = tab.adapter;
        if (listAdapter != null && listAdapter.hasFooter) {
            listAdapter.notifyItemChanged(listAdapter.data.items.size(), "payload_footer_hint");
        }
    }

    @Override
    public int getHeight() {
        return ((ExtendedFloatingActionButton) target).getMeasuredHeight();
    }

    @Override
    public int getPaddingEnd() {
        return ((ExtendedFloatingActionButton) target).A;
    }

    @Override
    public int getPaddingStart() {
        return ((ExtendedFloatingActionButton) target).z;
    }

    /**
     * Measured width with the collapsed padding removed from both sides and the two stored
     * paddings added back.
     */
    @Override
    public int getWidth() {
        ExtendedFloatingActionButton button = (ExtendedFloatingActionButton) target;
        return button.getMeasuredWidth() - button.getCollapsedPadding() * 2 + button.z + button.A;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // Only type 2 wraps an action menu view; any other type reports the item as not handled.
        switch (type) {
            case 2:
                {
                    androidx.appcompat.widget.p listener = ((ActionMenuView) target).A;
                    boolean handled = false;
                    if (listener != null) {
                        Toolbar toolbar = (Toolbar) ((CallbackHolder) listener).target;
                        boolean consumed;
                        // The toolbar's own menu gets the item first; the item click listener is
                        // asked only if that does not consume it.
                        if (toolbar.G.a(item)) {
                            consumed = true;
                        } else {
                            e3 itemClickListener = toolbar.N;
                            consumed = itemClickListener != null
                                    ? ((androidx.appcompat.app.p0_2) ((CallbackHolder) itemClickListener).target).b.onMenuItemSelected(0, item)
                                    : false;
                        }
                        if (consumed) {
                            handled = true;
                        }
                    }
                    return handled;
                }
            default:
                return false;
        }
    }

    @Override
    public void i(int position, int count) {
        ((FileListAdapter) target).notifyItemRangeInserted(position, count);
    }

    @Override
    public void setLinkUri(Uri uri) {
        androidx.camera.camera2.internal.c0_2.o((ContentInfo.Builder) target, uri);
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return new ViewGroup.LayoutParams(-2, -2);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        switch (type) {
            case 2:
                {
                    MenuCallback callback = ((ActionMenuView) target).v;
                    if (callback != null) {
                        callback.onMenuModeChange(menu);
                    }
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Adds system insets to the rail's padding per edge; each edge's explicit setting wins, and
     * fitsSystemWindows is used only when it is null.
     */
    @Override
    public InsetsCompat m(View view, InsetsCompat insets, com.google.android.material.internal.j0_2 padding) {
        Insets systemInsets = insets.impl.getInsets(7);
        NavigationRailView rail = (NavigationRailView) target;
        Boolean fitTop = rail.g;
        boolean applyTop;
        if (fitTop != null) {
            applyTop = fitTop;
        } else {
            WeakHashMap sharedMap = ViewCompatUtil.sharedMap;
            applyTop = rail.getFitsSystemWindows();
        }
        if (applyTop) {
            padding.b += systemInsets.top;
        }
        Boolean fitBottom = rail.h;
        boolean applyBottom;
        if (fitBottom != null) {
            applyBottom = fitBottom;
        } else {
            WeakHashMap sharedMap = ViewCompatUtil.sharedMap;
            applyBottom = rail.getFitsSystemWindows();
        }
        if (applyBottom) {
            padding.d += systemInsets.bottom;
        }
        Boolean fitStart = rail.i;
        boolean applyStart;
        if (fitStart != null) {
            applyStart = fitStart;
        } else {
            WeakHashMap sharedMap = ViewCompatUtil.sharedMap;
            applyStart = rail.getFitsSystemWindows();
        }
        if (applyStart) {
            // The start edge takes the right inset when the helper reports the view as
            // right-to-left, otherwise the left inset.
            padding.a += com.google.android.material.internal.f0_2.m(view) ? systemInsets.right : systemInsets.left;
        }
        int start = padding.a;
        int top = padding.b;
        int end = padding.c;
        int bottom = padding.d;
        WeakHashMap sharedMap = ViewCompatUtil.sharedMap;
        view.setPaddingRelative(start, top, end, bottom);
        return insets;
    }

    @Override
    public void setFlags(int flags) {
        androidx.camera.camera2.internal.c0_2.n((ContentInfo.Builder) target, flags);
    }

    @Override
    public void o(int position, int count) {
        ((FileListAdapter) target).notifyItemRangeRemoved(position, count);
    }

    @Override
    public com.bumptech.glide.load.data.e_2 buildUriFetcher(Uri uri) {
        return new com.bumptech.glide.load.data.n_2(1, uri, (ContentResolver) target);
    }

    @Override
    public ModelLoader buildLoader(LoaderRegistry registry) {
        switch (type) {
            case 15:
                return new ResourceLoader(0, (AssetManager) target, this);
            case 17:
                return new ResourceLoader((Resources) target, registry.build(Uri.class, ParcelFileDescriptor.class));
            default:
                return new UriLoader(this);
        }
    }

    /**
     * Records the insets, hides drawing when there are no system insets or nothing to draw, and
     * consumes the insets so children do not apply them again.
     */
    @Override
    public InsetsCompat onApplyWindowInsets(View view, InsetsCompat insets) {
        ScrimInsetsFrameLayout layout = (ScrimInsetsFrameLayout) target;
        if (layout.b == null) {
            layout.b = new Rect();
        }
        layout.b.set(insets.getLeft(), insets.getTop(), insets.getRight(), insets.getBottom());
        layout.e(insets);
        layout.setWillNotDraw(insets.impl.getSystemInsets().equals(Insets.NONE) || layout.a == null);
        WeakHashMap sharedMap = ViewCompatUtil.sharedMap;
        layout.postInvalidateOnAnimation();
        return insets.impl.consume();
    }

    /**
     * Type 28 moves one folder up and returns false at the root so the caller can handle back
     * itself; other types defer to the tab fragment.
     */
    @Override
    public boolean onBackPressed() {
        switch (type) {
            case 28:
                {
                    FloderFragment folder = (FloderFragment) target;
                    boolean handled;
                    // Absolute paths are compared so two File objects naming the same root still
                    // match.
                    if (folder.currentDir.getAbsolutePath().equals(folder.rootDir.getAbsolutePath())) {
                        handled = false;
                    } else {
                        folder.showFiles(folder.files = (folder.currentDir = folder.currentDir.getParentFile()).listFiles());
                        handled = true;
                    }
                    return handled;
                }
            default:
                return ((TabFirstFragment) target).goBack();
        }
    }

    @Override
    public void setExtras(Bundle bundle) {
        androidx.camera.camera2.internal.c0_2.p((ContentInfo.Builder) target, bundle);
    }

    @Override
    public String toString() {
        switch (type) {
            case 21:
                return "<" + (String) target + ">";
            case 24:
                return super.toString() + "{fragment=" + (SupportRequestManagerFragment) target + "}";
            default:
                return super.toString();
        }
    }

    @Override
    public com.bumptech.glide.load.data.e_2 buildAssetFetcher(AssetManager manager, String path) {
        return new com.bumptech.glide.load.data.k_2(manager, path, 1);
    }

    @Override
    public void v(int position, int count) {
        ((FileListAdapter) target).notifyItemRangeChanged(position, count, null);
    }

    public NodeInfo createNodeInfo(int virtualViewId) {
        return null;
    }

    public NodeInfo findFocusedNode(int focus) {
        return null;
    }

    /**
     * A missing count reads as 0, and any stored value is clamped to 0..10, so -3 gives 0 and 42
     * gives 10.
     */
    public int getRewardCredits() {
        Integer credits = ((PreferenceStore) target).getInt("REWARDED_AD_CREDIT_COUNT");
        if (credits == null) {
            return 0;
        }
        return Math.max(0, Math.min(10, credits.intValue()));
    }

    public TypedHolder(com.bumptech.glide.f_2 glideBuilder) {
        type = 7;
        // Takes a snapshot copy of the builder's map, so later changes to the builder do not show
        // here, and the result is read-only.
        target = Collections.unmodifiableMap(new HashMap<>(glideBuilder.a));
    }

    /**
     * Type 22 is an empty pool deque, 27 an accessibility node provider; any other type gets a
     * model cache with capacity 500.
     */
    public TypedHolder(int type) {
        this.type = type;
        switch (type) {
            case 22:
                {
                    char[] chars = Util.chars;
                    target = new ArrayDeque<>(0);
                    return;
                }
            case 27:
                target = new NodeProvider(this);
                return;
            default:
                target = new ModelCache(500L);
                return;
        }
    }

    public TypedHolder(Context context) {
        type = 0;
        target = PreferenceStore.getInstance(context.getApplicationContext());
    }

    public TypedHolder(View rootView) {
        type = 26;
        // The platform insets controller exists from API 30; older devices use the support holder.
        if (Build.VERSION.SDK_INT >= 30) {
            InsetsControllerHolder holder = new InsetsControllerHolder(rootView, 26);
            holder.view = rootView;
            target = holder;
        } else {
            target = new SupportHolder(rootView, 26);
        }
    }

    public TypedHolder(WindowInsetsController controller) {
        type = 26;
        InsetsControllerHolder holder = new InsetsControllerHolder((View) null, 26);
        holder.controller = controller;
        target = holder;
    }

    public TypedHolder(Initializer[] initializers) {
        type = 20;
        target = initializers;
    }

    public TypedHolder(ClipData clip, int source) {
        type = 25;
        target = androidx.camera.camera2.internal.c0_2.g(clip, source);
    }
}
