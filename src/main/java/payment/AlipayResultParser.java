package payment;

import java.util.Map;

/** Reads resultStatus of Alipay's payV2 result map; -1 when missing or not a number. */
public final class AlipayResultParser {

    public static int parseResultStatus(Map<String, String> result) {
        try {
            // A null map also gives -1, because the NullPointerException is caught.
            return Integer.parseInt(result.get("resultStatus"));
        } catch (Exception e) {
            return -1;
        }
    }
}
