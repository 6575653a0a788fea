/*
 * Wraps an ad SDK behind one shared instance. initialize starts the SDK once and only with
 * personalized consent, and every load method refuses to run before that. Splash loading waits up
 * to about two seconds for the SDK to be ready, renders into the given container and reports
 * through SplashAdCallback. Rewarded ads are shown once cached, and their close, reward and skip
 * events all lead to a single onAdClose. Banners keep one tracked ad and container in fields,
 * which a new load, a dislike and destroyBannerAd replace or clear.
 */
package com.solmenix.archiveshot;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.archive.ConsentState;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.util.List;

public class CsjAdManager {
    private static final String TAG = "CsjAdManager";

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls share one
     * instance.
     */
    private static CsjAdManager sInstance;

    private Context appContext;
    /**
     * Set when SDK init is requested, not when the SDK reports success, so the load methods also
     * check TTAdSdk.isSdkReady. It is volatile so other threads see it once it is set.
     */
    private volatile boolean initCalled = false;

    /**
     * The banner currently shown or loading; each new banner load, a dislike and
     * destroyBannerAdInternal replace or destroy it.
     */
    private TTNativeExpressAd currentBannerAd;
    /**
     * Container the banner renders into. It is null after destroyBannerAd, which makes a banner
     * that loads later get destroyed instead of shown.
     */
    private ViewGroup currentBannerContainer;

    private CsjAdManager() {}

    /**
     * onFinish is the caller's single signal to move on, whether the ad closed, failed or never
     * started.
     */
    public interface SplashAdCallback {
        void onAdShow();
        void onFinish();
    }

    public interface RewardAdCallback {
        default void onAdLoadSuccess() {}
        void onAdLoadFail(int code, String msg);
        void onAdShow();
        void onAdClose(boolean rewardVerified);
        void onVideoError();
    }

    public static synchronized CsjAdManager getInstance() {
        if (sInstance == null) {
            sInstance = new CsjAdManager();
        }
        return sInstance;
    }

    private String getCsjSplashCodeId() {
        return "YOUR_CSJ_SPLASH_CODE_ID";
    }

    private String getCsjRewardCodeId() {
        return "YOUR_CSJ_REWARD_CODE_ID";
    }

    private String getCsjBannerCodeId() {
        return "YOUR_CSJ_BANNER_CODE_ID";
    }

    private String getCsjAppId() {
        return "YOUR_CSJ_APP_ID";
    }

    /**
     * Returns without effect for null arguments, any consent other than PERSONALIZED, a repeat
     * call or an empty app id. The flag only goes true past all of these, so a later call with
     * personalized consent can still initialize.
     */
    public void initialize(Context context, ConsentState consentState) {
        if (context == null || consentState == null) return;
        if (consentState != ConsentState.PERSONALIZED) return;
        if (initCalled) return;

        // The application context is kept so the long-lived singleton does not hold an activity.
        appContext = context.getApplicationContext();

        String appId = getCsjAppId();
        if (appId == null || appId.isEmpty()) {
            return;
        }

        // Set before init, so a second call while the SDK is starting does not init again. A
        // failed start leaves it true, so isInitialized means init was requested, not that the SDK
        // is ready.
        initCalled = true;
        TTAdConfig config = new TTAdConfig.Builder()
                .appId(appId)
                .appName(appContext.getString(R.string.app_name))
                .titleBarTheme(1)
                .allowShowNotify(true)
                .debug(false)
                .supportMultiProcess(false)
                .build();

        TTAdSdk.init(appContext, config);
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                TTAdSdk.isSdkReady();
            }

            @Override
            public void fail(int code, String msg) {
            }
        });
    }

    public boolean isInitialized() {
        return initCalled;
    }

    /**
     * Each early exit (dead activity, null container, SDK never initialized) calls onFinish so the
     * caller is not left waiting.
     */
    public void loadSplashAd(Activity activity, final ViewGroup container, final SplashAdCallback callback) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (callback != null) callback.onFinish();
            return;
        }

        if (container == null) {
            if (callback != null) callback.onFinish();
            return;
        }

        if (!initCalled) {
            if (callback != null) callback.onFinish();
            return;
        }

        // Polls every 200 ms and gives up once more than 2000 ms have passed since the first post.
        // For example, if the SDK is ready at the fourth poll (about 800 ms) the ad loads
        // normally; if it never becomes ready, onFinish comes at the poll near 2200 ms.
        if (!TTAdSdk.isSdkReady()) {
            final long startTime = System.currentTimeMillis();
            final Handler handler = new Handler(Looper.getMainLooper());
            // 轮询等待 SDK 就绪，超时后直接结束
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (TTAdSdk.isSdkReady()) {
                        loadSplashAdInternal(activity, container, callback);
                    } else {
                        if (System.currentTimeMillis() - startTime > 2000) {
                            if (callback != null) callback.onFinish();
                        } else {
                            handler.postDelayed(this, 200);
                        }
                    }
                }
            }, 200);
            return;
        }

        loadSplashAdInternal(activity, container, callback);
    }

    private void loadSplashAdInternal(final Activity activity, final ViewGroup container, final SplashAdCallback callback) {
        Context context = activity.getApplicationContext();
        TTAdNative adNativeLoader = TTAdSdk.getAdManager().createAdNative(context);

        // Requests an ad sized to the full real screen: pixels for the image and the same size
        // divided by density for the express view. For example, 1080x1920 px at density 3 gives
        // 360x640 dp.
        int[] screenSize = getScreenSize(activity);
        int expectedWidthPx = screenSize[0];
        int expectedHeightPx = screenSize[1];

        float density = context.getResources().getDisplayMetrics().density;
        float expectedWidthDp = expectedWidthPx / density;
        float expectedHeightDp = expectedHeightPx / density;

        AdSlot slot = new AdSlot.Builder()
                .setCodeId(getCsjSplashCodeId())
                .setImageAcceptedSize(expectedWidthPx, expectedHeightPx)
                .setExpressViewAcceptedSize(expectedWidthDp, expectedHeightDp)
                .build();

        adNativeLoader.loadSplashAd(slot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd splashAd) {
            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                if (callback != null) callback.onFinish();
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd splashAd) {
                // The ad is shown only after rendering succeeds; a load success alone does
                // nothing.
                if (splashAd == null) {
                    if (callback != null) callback.onFinish();
                    return;
                }

                // If the activity went away while loading, this returns without calling onFinish.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                // Empties the container so the splash view becomes its only child.
                container.removeAllViews();

                splashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd ad) {
                        if (callback != null) callback.onAdShow();
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd ad, int closeType) {
                        if (callback != null) callback.onFinish();
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd ad) {
                    }
                });

                splashAd.showSplashView(container);
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd splashAd, CSJAdError error) {
                if (callback != null) callback.onFinish();
            }

        }, 10000);
    }

    /**
     * Failures before any request use code -1 (invalid activity) and -2 (SDK not ready), and -3
     * marks a null loaded ad; other codes come from the SDK.
     */
    public void loadAndShowRewardAd(final Activity activity, final RewardAdCallback callback) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (callback != null) callback.onAdLoadFail(-1, "Activity is invalid");
            return;
        }

        if (!initCalled || !TTAdSdk.isSdkReady()) {
            if (callback != null) callback.onAdLoadFail(-2, "SDK not ready");
            return;
        }

        String adUnitId = getCsjRewardCodeId();

        TTAdNative adNativeLoader = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();

        adNativeLoader.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                if (callback != null) {
                    callback.onAdLoadFail(code, msg);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // A load success only informs the caller; showing waits for the cached callback
                // below.
                if (ad != null) {
                    if (callback != null) {
                        callback.onAdLoadSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onAdLoadFail(-3, "Ad loaded but object is null");
                    }
                }
            }

            @Override
            public void onRewardVideoCached() {
                // 缓存回调（此处未使用）
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                // The ad is shown once the SDK reports it cached, not when it loads.
                showRewardAd(activity, ad, callback);
            }
        });
    }

    /**
     * Per-show state lives in single-element arrays so the anonymous listener can change it: the
     * reward flag, whether a close is pending or already reported, and the two pending runnables.
     * Every path ends in sendCloseCallback, which calls onAdClose at most once.
     */
    private void showRewardAd(final Activity activity, TTRewardVideoAd ad, final RewardAdCallback callback) {
        // 使用单元素数组变量（避免非final引用问题）
        final boolean[] rewardVerified = {false};
        final boolean[] closeScheduled = {false};
        final boolean[] closeCallbackSent = {false};
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable[] closeRunnable = new Runnable[1];
        final Runnable[] rewardFallbackRunnable = new Runnable[1];

        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                if (callback != null) callback.onAdShow();
            }

            @Override
            public void onAdVideoBarClick() {
            }

            @Override
            public void onVideoError() {
                if (callback != null) callback.onVideoError();
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                // A valid reward starts the 1500 ms fallback, so onAdClose is still sent if no
                // close event follows. If a close is already pending, it is reported at once with
                // the reward.
                if (isRewardValid) {
                    rewardVerified[0] = true;
                    scheduleRewardFallbackIfNeeded();
                }
                maybeFinishIfClosing();
            }

            @Override
            public void onAdClose() {
                // 如果已经发送过关闭回调，避免重复
                if (closeCallbackSent[0]) return;

                // The close report waits 300 ms so a reward or skip event that arrives just after
                // the close can still set the flag and report at once through
                // maybeFinishIfClosing.
                closeScheduled[0] = true;

                closeRunnable[0] = new Runnable() {
                    @Override
                    public void run() {
                        sendCloseCallback(rewardVerified[0]);
                    }
                };
                handler.postDelayed(closeRunnable[0], 300);
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                // Overwrites the flag, so a later false verify undoes an earlier valid
                // onRewardArrived.
                rewardVerified[0] = rewardVerify;
                if (rewardVerify) {
                    scheduleRewardFallbackIfNeeded();
                }
                maybeFinishIfClosing();
            }

            @Override
            public void onSkippedVideo() {
                // A skip clears any reward recorded before it.
                rewardVerified[0] = false;
                maybeFinishIfClosing();
            }

            // Once a close is pending, any reward or skip event cancels the 300 ms wait and
            // reports at once with the current flag.
            private void maybeFinishIfClosing() {
                if (closeScheduled[0] && !closeCallbackSent[0]) {
                    if (closeRunnable[0] != null) {
                        handler.removeCallbacks(closeRunnable[0]);
                    }
                    sendCloseCallback(rewardVerified[0]);
                }
            }

            // For example, a reward at t=0 with no close event gives onAdClose(true) at 1500 ms. A
            // second reward at 1000 ms cancels that timer and moves the report to 2500 ms.
            private void scheduleRewardFallbackIfNeeded() {
                // 如果已经发送过关闭回调，不需要兜底
                if (closeCallbackSent[0]) return;

                // 取消之前的兜底定时器（避免重复）
                if (rewardFallbackRunnable[0] != null) {
                    handler.removeCallbacks(rewardFallbackRunnable[0]);
                }

                rewardFallbackRunnable[0] = new Runnable() {
                    @Override
                    public void run() {
                        sendCloseCallback(rewardVerified[0]);
                    }
                };
                handler.postDelayed(rewardFallbackRunnable[0], 1500);
            }

            // closeCallbackSent makes this a one-shot exit: whichever of the close timer, the
            // fallback timer or an event-driven finish comes first reports, and the later ones
            // return.
            private void sendCloseCallback(boolean verified) {
                if (closeCallbackSent[0]) return;

                closeCallbackSent[0] = true;

                // 取消所有定时器
                if (closeRunnable[0] != null) {
                    handler.removeCallbacks(closeRunnable[0]);
                }
                if (rewardFallbackRunnable[0] != null) {
                    handler.removeCallbacks(rewardFallbackRunnable[0]);
                }

                if (callback != null) {
                    callback.onAdClose(verified);
                }
            }
        });

        // If the activity is finishing, the ad is not shown and nothing here calls the callback.
        if (activity != null && !activity.isFinishing()) {
            ad.showRewardVideoAd(activity);
        }
    }

    /**
     * Returns the real display size in pixels, including system bars. It falls back to 1080x1920
     * for a null or dying activity, a missing window manager or any thrown error.
     */
    private int[] getScreenSize(Activity activity) {
        int defaultWidth = 1080;
        int defaultHeight = 1920;
        if (activity == null) return new int[]{defaultWidth, defaultHeight};
        if (activity.isFinishing() || activity.isDestroyed()) {
            return new int[]{defaultWidth, defaultHeight};
        }
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return new int[]{defaultWidth, defaultHeight};
            wm.getDefaultDisplay().getRealMetrics(dm);
            int w = dm.widthPixels;
            int h = dm.heightPixels;
            return new int[]{w, h};
        } catch (Throwable t) {
            return new int[]{defaultWidth, defaultHeight};
        }
    }

    /**
     * Returns silently, with no callback, for a dead activity, a null container, an SDK that is
     * not ready or a non-positive size.
     */
    public void loadAndShowBannerExpressAd(final Activity activity, final ViewGroup container, float widthDp, float heightDp) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (container == null) return;

        if (!initCalled || !TTAdSdk.isSdkReady()) return;

        if (widthDp <= 0 || heightDp <= 0) return;

        // Drops the previous banner and clears its views before the new container is recorded, so
        // at most one banner is tracked.
        destroyBannerAdInternal();
        currentBannerContainer = container;

        String codeId = getCsjBannerCodeId();

        TTAdNative adNativeLoader = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setExpressViewAcceptedSize(widthDp, heightDp)
                .build();

        adNativeLoader.loadBannerExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String msg) {
                if (currentBannerContainer != null) {
                    currentBannerContainer.removeAllViews();
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // Ignores results that arrive after the activity has gone.
                if (activity.isFinishing() || activity.isDestroyed()) return;

                if (ads == null || ads.isEmpty()) {
                    return;
                }

                final TTNativeExpressAd ad = ads.get(0);
                // A banner that an earlier load left tracked is destroyed before this one takes
                // its place; one that lands after destroyBannerAd is destroyed at once.
                if (currentBannerAd != null) {
                    currentBannerAd.destroy();
                    currentBannerAd = null;
                }
                if (currentBannerContainer == null) {
                    ad.destroy();
                    return;
                }
                // The ad is tracked before rendering, so destroyBannerAd or a dislike can destroy
                // it even while it renders.
                currentBannerAd = ad;

                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // The view is added only after rendering succeeds, and it replaces
                        // whatever the container held.
                        if (currentBannerContainer == null) return;
                        currentBannerContainer.removeAllViews();
                        View expressAdView = ad.getExpressAdView();
                        if (expressAdView != null) {
                            currentBannerContainer.addView(expressAdView);
                        }
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                    }
                });

                ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        // A dislike removes and destroys the banner but keeps the container, so a
                        // later load can reuse it.
                        if (currentBannerContainer != null) {
                            currentBannerContainer.removeAllViews();
                        }
                        destroyBannerAdInternal();
                    }

                    @Override
                    public void onCancel() {
                    }
                });

                ad.render();
            }
        });
    }

    /**
     * Clearing the container after destroying the ad makes any banner that finishes loading
     * afterwards get destroyed instead of shown.
     */
    public void destroyBannerAd() {
        destroyBannerAdInternal();
        currentBannerContainer = null;
    }

    /**
     * Each step is wrapped on its own, so a failure while removing views still lets the ad be
     * destroyed; the field is cleared either way.
     */
    private void destroyBannerAdInternal() {
        try {
            if (currentBannerContainer != null) {
                currentBannerContainer.removeAllViews();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (currentBannerAd != null) {
                currentBannerAd.destroy();
            }
        } catch (Throwable ignored) {
        }
        currentBannerAd = null;
    }
}
