// Stand-in for the CSJ ad SDK's dislike dialog callback (see TTAdSdk); the stand-in never calls it.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
