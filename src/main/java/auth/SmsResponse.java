/*
 * Carries only the server's reply code from an SMS request, -1 when the reply had none.
 */
package auth;

/**
 * 短信请求响应
 */
public final class SmsResponse {
    public int code;
}
