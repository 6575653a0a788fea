/*
 * Checks account and password text against fixed regular expressions and returns false for null
 * input.
 */
package auth;

import java.util.regex.Pattern;

/**
 * 客户端输入校验：登录/注册时的账号与密码格式。
 */
public abstract class InputValidator {

    // 密码：8~20 位，必须同时包含字母与数字。
    public static final Pattern PASSWORD_PATTERN =
            Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d).{8,20}$");

    // 用户名本地非手机号：以字母开头，允许 字母/数字/下划线/点号，总长 4~20；不能是纯数字（避免与手机号混淆）。
    public static final Pattern USERNAME_PATTERN =
            Pattern.compile("^[A-Za-z][A-Za-z0-9_.]{3,19}$");

    public static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");
    public static final Pattern DIGITS_PATTERN = Pattern.compile("^\\d+$");

    /**
     * 注册/改密：8~20 位 + 字母+数字混合。
     */
    public static boolean isValidPassword(String value) {
        // For example "abcd1234" passes, "abcdefgh" fails for having no digit, and "ab1" fails for
        // being too short.
        return value != null && PASSWORD_PATTERN.matcher(value).matches();
    }

    /**
     * 登录 "账号" 输入框：合法本地用户名（4~20，字母开头，仅 字母/数字/_/.），且不能是手机号或纯数字。
     * 括号等特殊字符、中文、空格一律不通过。
     */
    public static boolean isValidUsername(String value) {
        // Null becomes empty, and surrounding spaces are dropped before matching, so " alice " is
        // checked as "alice" and passes.
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()
                || !USERNAME_PATTERN.matcher(trimmed).matches()
                || PHONE_PATTERN.matcher(trimmed).matches()) {
            return false;
        }
        return !DIGITS_PATTERN.matcher(trimmed).matches();
    }
}
