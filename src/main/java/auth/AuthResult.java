/*
 * Immutable outcome of an auth call: an ok flag plus the ErrorCode, which success() sets to
 * SUCCESS.
 */
package auth;

/**
 * 鉴权操作结果
 */
public final class AuthResult {
    public final boolean ok;
    public final ErrorCode error;

    public AuthResult(boolean ok, ErrorCode error) {
        this.ok = ok;
        this.error = error;
    }

    /** 构建成功结果 */
    public static AuthResult success() {
        return new AuthResult(true, ErrorCode.SUCCESS);
    }

    /** 构建失败结果 */
    public static AuthResult failure(ErrorCode error) {
        return new AuthResult(false, error);
    }
}
