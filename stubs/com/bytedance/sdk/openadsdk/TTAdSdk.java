// Stand-in for the CSJ (Pangle) ad SDK, not served: it initialises at once and has no ad to fill (loads report
// error 20001 through the listener), unless a test sets TTAdSdk.fill, when each load fills one ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    /** Test hook: when true, splash, reward and banner loads fill an ad. */
    public static volatile boolean fill;
    private static volatile boolean ready;

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config) {
    }

    public static void start(Callback callback) {
        ready = true;
        callback.success();
    }

    public static boolean isSdkReady() {
        return ready;
    }

    public static TTAdManager getAdManager() {
        return TTAdNative::new;
    }
}
