/*
 * Holds one decoded server reply: a numeric code, where only 0 counts as success, plus a message
 * and data.
 */
package auth;

import org.json.JSONObject;

/**
 * 服务端统一响应格式
 */
public final class ApiResponse {
    public int code;
    public String message;
    /**
     * Null when the reply has no object under "data", because parseResponse fills it with
     * optJSONObject.
     */
    public JSONObject data;

    /** 是否为成功响应 */
    public boolean isSuccess() {
        return code == 0;
    }
}
