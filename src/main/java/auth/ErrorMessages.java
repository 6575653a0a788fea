/*
 * Maps each ErrorCode to the string resource the user sees, so a screen can turn an AuthResult's
 * error into text.
 */
package auth;

import com.solmenix.archiveshot.R;

/**
 * 错误码 → 用户可读字符串资源的映射.
 */
public abstract class ErrorMessages {

    /** 获取错误码对应的字符串资源 ID */
    public static int getMessageRes(ErrorCode error) {
        // A null error, as failure(null) would carry, gets the generic internal message; switching
        // on a null enum would otherwise throw NullPointerException.
        if (error == null) return R.string.auth_err_internal;
        // Every constant has its own case, and INTERNAL_ERROR shares the default's message.
        // Example: server code 1010 gives SESSION_KICKED through fromCode, which gives
        // auth_session_kicked_message here.
        switch (error) {
            case INVALID_ACCOUNT_NAME:       return R.string.auth_err_invalid_account;
            case INVALID_PHONE:              return R.string.auth_err_invalid_phone;
            case INVALID_PASSWORD:           return R.string.auth_err_invalid_password;
            case INVALID_SMS_CODE:           return R.string.auth_err_invalid_sms;
            case PASSWORD_MISMATCH:          return R.string.auth_password_mismatch;
            case ACCOUNT_ALREADY_EXISTS:     return R.string.auth_err_account_exists;
            case DISPLAY_NAME_ALREADY_EXISTS:return R.string.auth_err_display_name_exists;
            case DISPLAY_NAME_REQUIRED:      return R.string.auth_display_name_required;
            case WRONG_PASSWORD:             return R.string.auth_err_wrong_password;
            case USER_NOT_FOUND:             return R.string.auth_err_user_not_found;
            case SMS_NOT_REQUESTED:          return R.string.auth_err_sms_not_requested;
            case OLD_PASSWORD_WRONG:         return R.string.auth_err_old_password_wrong;
            case TOKEN_EXPIRED:              return R.string.auth_err_token_expired;
            case TOKEN_INVALID:              return R.string.auth_err_token_invalid;
            case SESSION_KICKED:             return R.string.auth_session_kicked_message;
            case DEVICE_ID_REQUIRED:         return R.string.auth_err_device_id_required;
            case DEVICE_ID_INVALID:          return R.string.auth_err_device_id_invalid;
            case NETWORK_ERROR:              return R.string.auth_err_network;
            case ACCOUNT_DELETED:            return R.string.auth_err_account_deleted;
            case SMS_SEND_TOO_FREQUENT:      return R.string.auth_err_sms_too_frequent;
            case SMS_DAILY_LIMIT:            return R.string.auth_err_sms_daily_limit;
            case SMS_SEND_FAILED:            return R.string.auth_err_sms_send_failed;
            case CAPTCHA_REQUIRED:           return R.string.auth_err_captcha_required;
            case CAPTCHA_INVALID:            return R.string.auth_err_captcha_invalid;
            case OLD_PHONE_VERIFY_REQUIRED:  return R.string.auth_err_old_phone_verify_required;
            case RATE_LIMITED:               return R.string.auth_err_rate_limited;
            case PAYMENT_NOT_CONFIGURED:     return R.string.auth_err_payment_not_configured;
            case PAY_CHANNEL_UNSUPPORTED:    return R.string.auth_err_pay_channel_unsupported;
            case VIP_ALREADY_ACTIVE:         return R.string.vip_already_owned;
            case PHONE_ALREADY_REGISTERED:   return R.string.auth_phone_already_registered;
            // 0 is not a valid resource id, so a caller must test for SUCCESS, or for 0, before
            // passing the result to getString.
            case SUCCESS:                    return 0; // 成功无错误文案
            case INTERNAL_ERROR:
            default:                         return R.string.auth_err_internal;
        }
    }
}
