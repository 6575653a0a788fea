// Stand-in for the CSJ ad SDK's banner (express) ad (see TTAdSdk): renders as a blank view.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Success is reported at once inside render() with width and height 0; the SDK reports the
 * rendered ad's real size.
 */
public final class TTNativeExpressAd {
    private final View view;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context) {
        view = new View(context);
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderSuccess(View view, float width, float height);

        void onRenderFail(View view, String msg, int code);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
    }

    public void render() {
        listener.onRenderSuccess(view, 0, 0);
        listener.onAdShow(view, 1);
    }

    public View getExpressAdView() {
        return view;
    }

    public void destroy() {
    }
}
