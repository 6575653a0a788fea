/*
 * Supports several uses, each picked by kind and by the target type set in the constructor. The
 * Context constructor gives the process-wide instance that clears stored login tokens. Other
 * instances feed a long into a digest through an 8-byte buffer, reload the file tab, hide the
 * keyboard for a view, or forward back presses. Each method casts target to the type it needs, so
 * a method must only be called on an instance built with that type.
 */
package auth;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bumptech.glide.manager.RequestManagerFragment;

import app.archive.PreferenceStore;
import app.callback.AccountView;
import app.gallery.FileListAdapter;

import fragment.TabFirstFragment;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayDeque;

/**
 * 按 {@code kind} 分派的多用途回调实现；由 {@link #getInstance(Context)} 取得的单例持有
 * {@link PreferenceStore}，用于清除登录凭据。
 */
public class SessionStore implements AccountView {
    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    public static SessionStore instance;

    public final int kind;
    public Object target;
    /**
     * Set only by the Context constructor, where it is the same object as target.
     */
    public PreferenceStore prefs;

    public SessionStore(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Synchronized, so threads that race on the first call still share one instance. It stores the
     * application context, so the instance holds no Activity passed in by the caller.
     */
    public static synchronized SessionStore getInstance(Context context) {
        if (instance == null) {
            instance = new SessionStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Adds the key bytes, then the long as 8 big-endian bytes (ByteBuffer's default order). For
     * example, 1L adds 00 00 00 00 00 00 00 01. The shared buffer is locked and rewound to
     * position 0 first; without the rewind, a second putLong would overflow the 8-byte buffer.
     */
    public void updateDigest(byte[] keyBytes, Object value, MessageDigest messageDigest) {
        Long longValue = (Long) value;
        messageDigest.update(keyBytes);
        synchronized ((ByteBuffer) this.target) {
            ((Buffer) (ByteBuffer) this.target).position(0);
            messageDigest.update(((ByteBuffer) this.target).putLong(longValue.longValue()).array());
        }
    }

    /**
     * Requires target to be a PreferenceStore, as the Context constructor sets it. The five auth
     * keys are overwritten with empty strings and not removed.
     */
    public void clear() {
        ((PreferenceStore) this.target).putString("AUTH_ACCESS_TOKEN", "");
        ((PreferenceStore) this.target).putString("AUTH_REFRESH_TOKEN", "");
        ((PreferenceStore) this.target).putString("AUTH_REMOTE_USER_ID", "");
        ((PreferenceStore) this.target).putString("AUTH_REMOTE_DISPLAY_NAME", "");
        ((PreferenceStore) this.target).putString("AUTH_REMOTE_PHONE", "");
    }

    @Override
    public void reloadFiles() {
        TabFirstFragment tabFirstFragment = (TabFirstFragment) this.target;
        File[] files = tabFirstFragment.currentDir.listFiles();
        tabFirstFragment.currentFiles = files;
        tabFirstFragment.loadDirectory(files, tabFirstFragment.selectionMode);
        FileListAdapter fileListAdapter = tabFirstFragment.fileAdapter;
        if (fileListAdapter != null && fileListAdapter.hasFooter) {
            fileListAdapter.notifyItemChanged(fileListAdapter.differ.getCurrentList().size(), "payload_footer_hint");
        }
    }

    public Object getResult() {
        return this;
    }

    /**
     * A null target makes this do nothing.
     */
    public void hideKeyboard() {
        View view = (View) this.target;
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method"))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean handleBack() {
        return ((TabFirstFragment) this.target).handleBack();
    }

    @Override
    public String toString() {
        switch (this.kind) {
            // Kind 24 expects a RequestManagerFragment target and adds it to the text. Other kinds
            // use Object's default text.
            case 24:
                return super.toString() + "{fragment=" + ((RequestManagerFragment) this.target) + "}";
            default:
                return super.toString();
        }
    }

    /**
     * Only path that fills prefs. It uses kind 0.
     */
    public SessionStore(Context context) {
        this.kind = 0;
        this.target = this.prefs = PreferenceStore.getInstance(context.getApplicationContext());
    }

    /**
     * Kind 21 gets the 8-byte buffer used by updateDigest(). Kind 22 leaves the target null. Every
     * other kind gets an empty ArrayDeque.
     */
    public SessionStore(int kind) {
        this.kind = kind;
        switch (kind) {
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

}
