/*
 * Lists the outcomes the auth layer reports, and fromCode converts the server's numeric reply code
 * into one of them. Server codes fall into groups: 1001–1012 for account and token, 2001–2005 for
 * profile and phone, 3001–3008 for SMS and captcha, 4004–4006 for payment, and 9002 for rate
 * limiting.
 */
package auth;

/**
 * 服务端返回的 API 错误码
 * <p>
 * 通过 {@link #fromCode(int)} 从数值映射，未知码降级为 {@link #INTERNAL_ERROR}
 */
public enum ErrorCode {

    /** 成功 */
    SUCCESS,
    /** 用户不存在 */
    USER_NOT_FOUND,
    /** 账号或密码错误 */
    WRONG_PASSWORD,
    /** 手机号已注册 */
    PHONE_ALREADY_REGISTERED,
    /** 账号名已注册 */
    ACCOUNT_ALREADY_EXISTS,
    /** 手机号格式无效 */
    INVALID_PHONE,
    /** 账号名格式无效 */
    INVALID_ACCOUNT_NAME,
    /** 密码无效 */
    INVALID_PASSWORD,
    /** 两次密码不一致 */
    PASSWORD_MISMATCH,
    /** 验证码错误或过期 */
    INVALID_SMS_CODE,
    /** 未发送验证码 */
    SMS_NOT_REQUESTED,
    /** 显示名缺失 */
    DISPLAY_NAME_REQUIRED,
    /** 显示名已被占用 */
    DISPLAY_NAME_ALREADY_EXISTS,
    /** 旧密码错误 */
    OLD_PASSWORD_WRONG,
    /** 服务端内部错误 */
    INTERNAL_ERROR,
    /** Token 已过期 → 自动刷新重试 */
    TOKEN_EXPIRED,
    /** Token 无效 → 自动刷新重试 */
    TOKEN_INVALID,
    /** 会话被踢下线 */
    SESSION_KICKED,
    /** X-Device-Id 缺失 */
    DEVICE_ID_REQUIRED,
    /** X-Device-Id 无效 */
    DEVICE_ID_INVALID,
    /** 账号已删除 */
    ACCOUNT_DELETED,
    /** 验证码发送太频繁 */
    SMS_SEND_TOO_FREQUENT,
    /** 每日发送次数超限 */
    SMS_DAILY_LIMIT,
    /** 发送验证码失败 */
    SMS_SEND_FAILED,
    /** 需要滑块验证 */
    CAPTCHA_REQUIRED,
    /** 滑块验证码无效或过期 */
    CAPTCHA_INVALID,
    /** 修改手机号需要先验证旧手机号 */
    OLD_PHONE_VERIFY_REQUIRED,
    /** 网络错误（客户端本地发现） */
    NETWORK_ERROR,
    /** 请求频繁，请稍后再试 */
    RATE_LIMITED,
    /** 支付通道未配置 */
    PAYMENT_NOT_CONFIGURED,
    /** 不支持的支付渠道 */
    PAY_CHANNEL_UNSUPPORTED,
    /** 用户已是会员 */
    VIP_ALREADY_ACTIVE;

    /**
     * Any unlisted value falls to INTERNAL_ERROR, including 0 and the -1 that parseResponse uses
     * for a missing code, so callers check isSuccess before converting. SUCCESS and NETWORK_ERROR
     * never come from here; callers choose NETWORK_ERROR themselves on IOException. Example: 3008
     * gives CAPTCHA_INVALID.
     */
    public static ErrorCode fromCode(int code) {
        switch (code) {
            case 1001: return INVALID_PASSWORD;
            case 1002: return WRONG_PASSWORD;
            case 1003: return OLD_PASSWORD_WRONG;
            case 1004: return USER_NOT_FOUND;
            case 1005: return ACCOUNT_ALREADY_EXISTS;
            case 1006: return INVALID_ACCOUNT_NAME;
            case 1007: return TOKEN_EXPIRED;
            case 1008: return TOKEN_INVALID;
            case 1009: return PASSWORD_MISMATCH;
            case 1010: return SESSION_KICKED;
            case 1011: return DEVICE_ID_REQUIRED;
            case 1012: return DEVICE_ID_INVALID;
            case 3001: return INVALID_PHONE;
            case 3002: return SMS_NOT_REQUESTED;
            case 3003: return INVALID_SMS_CODE;
            case 3004: return SMS_SEND_TOO_FREQUENT;
            case 3005: return SMS_DAILY_LIMIT;
            case 3006: return SMS_SEND_FAILED;
            case 3007: return CAPTCHA_REQUIRED;
            case 3008: return CAPTCHA_INVALID;
            case 2001: return DISPLAY_NAME_REQUIRED;
            case 2002: return DISPLAY_NAME_ALREADY_EXISTS;
            case 2003: return PHONE_ALREADY_REGISTERED;
            case 2004: return ACCOUNT_DELETED;
            case 2005: return OLD_PHONE_VERIFY_REQUIRED;
            case 9002: return RATE_LIMITED;
            case 4004: return PAYMENT_NOT_CONFIGURED;
            case 4005: return PAY_CHANNEL_UNSUPPORTED;
            case 4006: return VIP_ALREADY_ACTIVE;
            default:   return INTERNAL_ERROR;
        }
    }
}
