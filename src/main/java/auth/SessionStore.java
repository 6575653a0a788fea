package auth;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.i0_2;
import androidx.appcompat.app.p0_2;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.emoji2.text.t_2;
import androidx.fragment.app.n0_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.j1_2;
import androidx.recyclerview.widget.u1_2;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.manager.RequestManagerFragment;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.archive.PreferenceStore;
import app.callback.AccountView;
import app.gallery.FileListAdapter;

import fragment.TabFirstFragment;

import h2.c0_2;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import k.d0_2;
import k.w_2;

import t0.a2_2;
import t0.w0_2;

import u0.r_2;

/**
 * 按 {@code kind} 分派的多用途回调实现；由 {@link #getInstance(Context)} 取得的单例持有
 * {@link PreferenceStore}，用于清除登录凭据。
 */
public class SessionStore implements w_2, k.j_2, androidx.emoji2.text.o_2, r_2, c4.h_2, t0.w_2,
        com.google.android.material.button.a_2, i4.a_2, h2.r_2, h2.a_2, c0_2, b2.f_2, q2.h_2, v3.f_2, AccountView {
    /**
     * This is set only by getInstance, which gives kind 0 with a PreferenceStore target.
     */
    public static SessionStore instance;

    public final int kind;
    public Object target;
    public PreferenceStore prefs;

    /**
     * The target must match the type that each method casts it to for this kind; a mismatch throws
     * ClassCastException.
     */
    public SessionStore(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Synchronized so concurrent first calls create one instance. Keeping the application context
     * stops the static field from holding an Activity.
     */
    public static synchronized SessionStore getInstance(Context context) {
        if (instance == null) {
            instance = new SessionStore(context.getApplicationContext());
        }
        return instance;
    }

    private final void ignoreMenu(k.l_2 menu) {
    }

    @Override
    public void a(k.l_2 menu, boolean allMenusAreClosing) {
        switch (this.kind) {
            case 1:
                ((i0_2) this.target).r(menu);
                return;
            default:
                // For kinds other than 1, the target must be an androidx.appcompat.widget.m_2.
                if (menu instanceof d0_2) {
                    ((d0_2) menu).z.k().c(false);
                }
                w_2 callback = ((androidx.appcompat.widget.m_2) this.target).e;
                if (callback != null) {
                    callback.a(menu, allMenusAreClosing);
                    return;
                }
                return;
        }
    }

    /**
     * The key bytes go in first, then the Long as 8 bytes. This needs the kind-21 constructor's
     * 8-byte buffer, and a null value fails on unboxing.
     */
    @Override
    public void b(byte[] keyBytes, Object value, MessageDigest messageDigest) {
        Long longValue = (Long) value;
        messageDigest.update(keyBytes);
        // The buffer is shared by every call, so concurrent digests would otherwise overwrite each
        // other's bytes.
        synchronized ((ByteBuffer) this.target) {
            ((Buffer) (ByteBuffer) this.target).position(0);
            // ByteBuffer is big-endian by default, so 1L is digested as 00 00 00 00 00 00 00 01.
            messageDigest.update(((ByteBuffer) this.target).putLong(longValue.longValue()).array());
        }
    }

    @Override
    public boolean c(k.l_2 subMenu) {
        switch (this.kind) {
            case 1: {
                Window.Callback callback = ((i0_2) this.target).l.getCallback();
                if (callback != null) {
                    callback.onMenuOpened(108, subMenu);
                }
                // Kind 1 always reports the submenu as handled.
                return true;
            }
            default: {
                androidx.appcompat.widget.m_2 presenter = (androidx.appcompat.widget.m_2) this.target;
                k.l_2 ownMenu = presenter.c;
                boolean handled = false;
                // Opening the presenter's own menu returns false without calling the callback.
                if (subMenu != ownMenu) {
                    presenter.y = ((d0_2) subMenu).A.a_5;
                    w_2 callback = presenter.e;
                    if (callback != null) {
                        handled = callback.c(subMenu);
                    }
                }
                return handled;
            }
        }
    }

    @Override
    public boolean d(View view) {
        switch (this.kind) {
            // This moves one page forward with smooth scrolling, but only when viewPager.r is set.
            // It returns true even if the page does not move.
            case 8: {
                ViewPager2 pager = (ViewPager2) view;
                t_2 helper = (t_2) this.target;
                int nextItem = pager.getCurrentItem() + 1;
                ViewPager2 viewPager = (ViewPager2) helper.d;
                if (viewPager.r) {
                    viewPager.d(nextItem, true);
                }
                return true;
            }
            default: {
                DrawerLayout drawerLayout = (DrawerLayout) this.target;
                boolean closed;
                // Returns true only when a close was requested for this view.
                if (DrawerLayout.i(view) && drawerLayout.f(view) != 2) {
                    closed = true;
                    drawerLayout.b(view, true);
                } else {
                    closed = false;
                }
                return closed;
            }
        }
    }

    /**
     * This works only on the getInstance instance. All five values are overwritten with empty
     * strings; none are removed.
     */
    public void clear() {
        ((PreferenceStore) this.target).putString("AUTH_ACCESS_TOKEN", "");
        ((PreferenceStore) this.target).putString("AUTH_REFRESH_TOKEN", "");
        ((PreferenceStore) this.target).putString("AUTH_REMOTE_USER_ID", "");
        ((PreferenceStore) this.target).putString("AUTH_REMOTE_DISPLAY_NAME", "");
        ((PreferenceStore) this.target).putString("AUTH_REMOTE_PHONE", "");
    }

    @Override
    public void f(Typeface typeface) {
        com.google.android.material.internal.c_2 textHelper = (com.google.android.material.internal.c_2) this.target;
        if (textHelper.o(typeface)) {
            textHelper.i(false);
        }
    }

    /**
     * The current directory is listed again before the footer refresh. File.listFiles returns null
     * for a missing or unreadable directory, and that null is stored and passed on.
     */
    @Override
    public void refreshAccount() {
        TabFirstFragment tabFirstFragment = (TabFirstFragment) this.target;
        File[] listFiles = tabFirstFragment.currentDir.listFiles();
        tabFirstFragment.currentFiles = listFiles;
        tabFirstFragment.loadDirectory(listFiles, tabFirstFragment.selectionMode);
        FileListAdapter fileListAdapter = tabFirstFragment.fileAdapter;
        if (fileListAdapter != null && fileListAdapter.hasFooter) {
            fileListAdapter.notifyItemChanged(fileListAdapter.differ.f.size(), "payload_footer_hint");
        }
    }

    @Override
    public int getHeight() {
        return ((ExtendedFloatingActionButton) this.target).getCollapsedSize();
    }

    @Override
    public int getPaddingEnd() {
        return ((ExtendedFloatingActionButton) this.target).getCollapsedPadding();
    }

    @Override
    public int getPaddingStart() {
        return ((ExtendedFloatingActionButton) this.target).getCollapsedPadding();
    }

    @Override
    public Object getResult() {
        return this;
    }

    @Override
    public int getWidth() {
        return ((ExtendedFloatingActionButton) this.target).getCollapsedSize();
    }

    /**
     * Every kind returns false.
     */
    @Override
    public boolean h(k.l_2 menu, MenuItem menuItem) {
        switch (this.kind) {
            case 2:
                return false;
            case 4:
                return false;
            default: {
                com.google.android.material.navigation.o_2 navigationView =
                        (com.google.android.material.navigation.o_2) this.target;
                navigationView.getClass();
                navigationView.getClass();
                return false;
            }
        }
    }

    @Override
    public boolean i(CharSequence charSequence, int start, int end, androidx.emoji2.text.w_2 metadata) {
        // A match returns false; any other span returns true.
        if (TextUtils.equals(charSequence.subSequence(start, end), (String) this.target)) {
            // & binds before |, so the low two bits are kept and 4 is added. For example, c=1
            // becomes 5 and c=7 stays 7.
            metadata.c = metadata.c & 3 | 4;
            return false;
        }
        return true;
    }

    /**
     * Only commands 1, 2, 4 and 8 are forwarded, each with b and d. Any other value is ignored.
     */
    public void dispatchUpdate(androidx.recyclerview.widget.a_2 update) {
        RecyclerView recyclerView = (RecyclerView) this.target;
        int command = update.a;
        if (command != 1) {
            if (command != 2) {
                if (command != 4) {
                    if (command != 8) {
                        return;
                    }
                    recyclerView.n.a0(update.b, update.d);
                    return;
                }
                recyclerView.n.c0(update.b, update.d);
                return;
            }
            recyclerView.n.b0(update.b, update.d);
            return;
        }
        recyclerView.n.Y(update.b, update.d);
    }

    /**
     * Width and height both use the collapsed size, so the layout is square.
     */
    @Override
    public ViewGroup.LayoutParams k() {
        ExtendedFloatingActionButton button;
        return new ViewGroup.LayoutParams((button = (ExtendedFloatingActionButton) this.target).getCollapsedSize(),
                button.getCollapsedSize());
    }

    @Override
    public void l(k.l_2 menu) {
        switch (this.kind) {
            case 2: {
                p0_2 actionBar = (p0_2) this.target;
                Window.Callback windowCallback = actionBar.b;
                if (actionBar.a.a.p()) {
                    windowCallback.onPanelClosed(108, menu);
                } else if (windowCallback.onPreparePanel(0, null, menu)) {
                    windowCallback.onMenuOpened(108, menu);
                }
                return;
            }
            case 4: {
                Toolbar toolbar = (Toolbar) this.target;
                androidx.appcompat.widget.m_2 presenter = toolbar.a_5.t;
                // Menu providers are skipped when the presenter reports m(). toolbar.T is still
                // called either way.
                if (presenter == null || !presenter.m()) {
                    for (t0.r_2 menuProvider : (CopyOnWriteArrayList<t0.r_2>) toolbar.G.b) {
                        ((n0_2) menuProvider).a.s(menu);
                    }
                }
                SessionStore menuCallback = toolbar.T;
                if (menuCallback != null) {
                    menuCallback.l(menu);
                }
                return;
            }
            default:
                return;
        }
    }

    public u1_2 findViewHolderAtPosition(int position) {
        RecyclerView recyclerView = (RecyclerView) this.target;
        int childCount = recyclerView.f.h();
        u1_2 candidate = null;
        // The first match whose view is not in childHelper.c ends the scan. A match found inside
        // it is kept only while the scan goes on.
        for (int index = 0; index < childCount; index++) {
            u1_2 holder = RecyclerView.M(recyclerView.f.g(index));
            if (holder != null && !holder.i() && holder.c == position) {
                androidx.recyclerview.widget.h_2 childHelper = recyclerView.f;
                View itemView = holder.a;
                if (!childHelper.c.contains(itemView)) {
                    candidate = holder;
                    break;
                }
                candidate = holder;
            }
        }
        if (candidate == null) {
            return null;
        }
        // 只找到被隐藏的 ViewHolder 时视为未找到
        androidx.recyclerview.widget.h_2 childHelper = recyclerView.f;
        View itemView = candidate.a;
        if (childHelper.c.contains(itemView)) {
            boolean verbose = RecyclerView.F0;
            return null;
        }
        return candidate;
    }

    /**
     * A null target does nothing. "input_method" is the system input method service name.
     */
    public void hideKeyboard() {
        View view = (View) this.target;
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method"))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public com.bumptech.glide.load.data.e_2 p(Uri uri) {
        return new com.bumptech.glide.load.data.a_2(uri, (ContentResolver) this.target, 1);
    }

    /**
     * Kind 18 requires an AssetManager target.
     */
    @Override
    public h2.q q(h2.w_2 multiFactory) {
        switch (this.kind) {
            case 18:
                return new h2.b_2(0, (AssetManager) this.target, this);
            default:
                return new h2.d0_2(this);
        }
    }

    @Override
    public a2_2 r(View view, a2_2 insets) {
        switch (this.kind) {
            case 10: {
                CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) this.target;
                WeakHashMap weakHashMap = w0_2.a;
                // Insets are kept only when the layout fits system windows; otherwise null is
                // stored.
                a2_2 newInsets = collapsingToolbarLayout.getFitsSystemWindows() ? insets : null;
                // The layout is requested only on a real change, so equal insets do not trigger a
                // relayout.
                if (!Objects.equals(collapsingToolbarLayout.A, newInsets)) {
                    collapsingToolbarLayout.A = newInsets;
                    collapsingToolbarLayout.requestLayout();
                }
                return insets.a.c();
            }
            default: {
                s3.d_2 dialog = (s3.d_2) this.target;
                // The previous callback is removed first, so the behavior holds at most one
                // callback from this dialog.
                s3.c_2 oldCallback = dialog.m;
                if (oldCallback != null) {
                    dialog.f.c0.remove(oldCallback);
                }
                (dialog.m = new s3.c_2(dialog.i, insets)).e(dialog.getWindow());
                BottomSheetBehavior behavior = dialog.f;
                s3.c_2 edgeToEdgeCallback = dialog.m;
                ArrayList callbacks = behavior.c0;
                // The contains check stops a second registration of the same callback.
                if (!callbacks.contains(edgeToEdgeCallback)) {
                    callbacks.add(edgeToEdgeCallback);
                }
                return insets;
            }
        }
    }

    @Override
    public boolean isLoggedIn() {
        return ((TabFirstFragment) this.target).onBackPressed();
    }

    public void markRangeChanged(int positionStart, int itemCount, Object payload) {
        RecyclerView recyclerView = (RecyclerView) this.target;
        int childCount = recyclerView.f.h();
        // The range is half-open. For example, start 3 with count 2 marks positions 3 and 4 only.
        int positionEnd = itemCount + positionStart;
        for (int index = 0; index < childCount; index++) {
            View child = recyclerView.f.g(index);
            u1_2 holder = RecyclerView.M(child);
            if (holder != null && !holder.p()) {
                int position = holder.c;
                if (position >= positionStart && position < positionEnd) {
                    holder.a(2);
                    // A null payload adds flag 1024. Once bit 1024 is in holder.j, later payloads
                    // are no longer collected.
                    if (payload == null) {
                        holder.a(1024);
                    } else if ((1024 & holder.j) == 0) {
                        // The list is created once; l is the read-only view of k.
                        if (holder.k == null) {
                            holder.l = Collections.unmodifiableList(holder.k = new ArrayList<>());
                        }
                        holder.k.add(payload);
                    }
                    ((RecyclerView.LayoutParams) child.getLayoutParams()).c = true;
                }
            }
        }
        j1_2 recycler = recyclerView.c;
        ArrayList cachedViews = recycler.c;
        // The loop walks from the end, so if recycler.g(index) drops that entry, the indices not
        // yet visited stay in place.
        for (int index = cachedViews.size() - 1; index >= 0; index--) {
            u1_2 holder = (u1_2) cachedViews.get(index);
            if (holder != null) {
                int position = holder.c;
                if (position >= positionStart && position < positionEnd) {
                    holder.a(2);
                    recycler.g(index);
                }
            }
        }
        recyclerView.q0 = true;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 24:
                return super.toString() + "{fragment=" + ((RequestManagerFragment) this.target) + "}";
            default:
                return super.toString();
        }
    }

    @Override
    public com.bumptech.glide.load.data.e_2 u(AssetManager assetManager, String path) {
        return new com.bumptech.glide.load.data.k_2(assetManager, path, 0);
    }

    /**
     * Holders at or after positionStart are shifted. For example, positionStart 5 with offset 2
     * moves 5 to 7 and leaves 4 alone.
     */
    public void offsetPositions(int positionStart, int offset) {
        RecyclerView recyclerView = (RecyclerView) this.target;
        int childCount = recyclerView.f.h();
        for (int index = 0; index < childCount; index++) {
            u1_2 holder = RecyclerView.M(recyclerView.f.g(index));
            if (holder != null && !holder.p() && holder.c >= positionStart) {
                if (RecyclerView.G0) {
                    holder.toString();
                }
                holder.m(offset, false);
                recyclerView.m0.f = true;
            }
        }
        // Cached holders are shifted too, but they do not set m0.f.
        ArrayList cachedViews = recyclerView.c.c;
        int size = cachedViews.size();
        for (int index = 0; index < size; index++) {
            u1_2 holder = (u1_2) cachedViews.get(index);
            if (holder != null && holder.c >= positionStart) {
                if (RecyclerView.G0) {
                    holder.toString();
                }
                holder.m(offset, false);
            }
        }
        recyclerView.requestLayout();
        recyclerView.p0 = true;
    }

    /**
     * The range is inclusive at both ends. From 2 to 5, holder 2 goes to 5 and 3..5 move to 2..4.
     * From 5 to 2, holder 5 goes to 2 and 2..4 move to 3..5.
     */
    public void moveItem(int from, int to) {
        RecyclerView recyclerView = (RecyclerView) this.target;
        int childCount = recyclerView.f.h();
        int cachedOffset = -1;
        int start;
        int end;
        int inBetweenOffset;
        if (from < to) {
            start = from;
            end = to;
            inBetweenOffset = -1;
        } else {
            end = from;
            start = to;
            inBetweenOffset = 1;
        }
        for (int index = 0; index < childCount; index++) {
            u1_2 holder = RecyclerView.M(recyclerView.f.g(index));
            if (holder != null) {
                int position = holder.c;
                if (position >= start && position <= end) {
                    if (RecyclerView.G0) {
                        holder.toString();
                    }
                    if (holder.c == from) {
                        holder.m(to - from, false);
                    } else {
                        holder.m(inBetweenOffset, false);
                    }
                    recyclerView.m0.f = true;
                }
            }
        }
        ArrayList cachedViews = recyclerView.c.c;
        int cacheStart;
        int cacheEnd;
        // cachedOffset keeps -1 when moving forward, so it matches inBetweenOffset in both
        // directions.
        if (from < to) {
            cacheStart = from;
            cacheEnd = to;
        } else {
            cacheEnd = from;
            cacheStart = to;
            cachedOffset = 1;
        }
        int size = cachedViews.size();
        for (int index = 0; index < size; index++) {
            u1_2 holder = (u1_2) cachedViews.get(index);
            if (holder != null) {
                int position = holder.c;
                if (position >= cacheStart && position <= cacheEnd) {
                    if (position == from) {
                        holder.m(to - from, false);
                    } else {
                        holder.m(cachedOffset, false);
                    }
                    if (RecyclerView.G0) {
                        holder.toString();
                    }
                }
            }
        }
        recyclerView.requestLayout();
        recyclerView.p0 = true;
    }

    public void focusCurrentView() {
        View view = (View) this.target;
        if (view != null) {
            View focusView;
            // An editor or edit-mode view takes focus itself; otherwise the root's current focus
            // is used.
            if (!view.isInEditMode() && !view.onCheckIsTextEditor()) {
                focusView = view.getRootView().findFocus();
            } else {
                view.requestFocus();
                focusView = view;
            }
            // With nothing focused, the window content view is the fallback.
            if (focusView == null) {
                focusView = view.getRootView().findViewById(android.R.id.content);
            }
            // The post happens only while the view's window has focus.
            if (focusView != null && focusView.hasWindowFocus()) {
                focusView.post(new com.google.android.material.bottomappbar.a_2(3, focusView));
            }
        }
    }

    /**
     * This is kind 0, and only here is the target a PreferenceStore.
     */
    public SessionStore(Context context) {
        this.kind = 0;
        this.target = this.prefs = PreferenceStore.getInstance(context.getApplicationContext());
    }

    /**
     * Kind 21 gets the 8-byte buffer used by b(). Kind 22 leaves the target null. Every other kind
     * gets an empty ArrayDeque.
     */
    public SessionStore(int i) {
        this.kind = i;
        switch (i) {
            case 21:
                this.target = ByteBuffer.allocate(8);
                return;
            case 22:
                return;
            default:
                this.target = new ArrayDeque<>();
                return;
        }
    }

    /**
     * This is always kind 17, whatever the TextView is.
     */
    public SessionStore(TextView textView) {
        this.kind = 17;
        this.target = new g1.g(textView);
    }
}
