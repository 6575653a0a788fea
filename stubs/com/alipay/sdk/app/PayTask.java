// Stand-in for the Alipay SDK's PayTask (not served): payV2 answers unpaid (resultStatus 6001, user cancelled)
// unless a test sets resultStatus/memo.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Test hooks: the result payV2 answers. */
    public static volatile String resultStatus = "6001", memo = "用户中途取消";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("memo", memo);
        result.put("result", "");
        return result;
    }
}
