package com.solmenix.archiveshot;

import android.view.View;

/** Merged single-target Runnable lambda implementations, selected by kind. */
public final class GenericRunnable implements Runnable {
    public final int kind;
    /**
     * Its runtime type depends on kind: CameraxRecordingListener, CameraxLowMemoryCallback, a View, or
     * a LanShareActivity for any other value.
     */
    public final Object target;

    public GenericRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The cast happens only when run executes, so a target of the wrong type fails on the
        // thread that runs it, not where it was posted.
        switch (kind) {
        case 0:
            ((CameraxRecordingListener) this.target).handleRecordingStart(); return;
        case 1:
            ((CameraxLowMemoryCallback) this.target).stopForLowMemory(); return;
        case 2:
            android.view.ViewGroup parent = (android.view.ViewGroup) ((View) this.target).getParent();
            if (parent != null) parent.removeView((View) this.target);
            return;
        default:
            ((LanShareActivity) this.target).requestWifiPermission(); return;
        }
    }
}
