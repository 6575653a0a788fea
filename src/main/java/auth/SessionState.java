package auth;

/**
 * 进程级会话标志：让"账号已被挤下线"弹窗同一时间最多只显示一个。
 */
public abstract class SessionState {

    /**
     * 当前进程的"账号已被踢出"弹窗是否正在显示中。
     */
    public static volatile boolean kickedDialogShowing = false;
}
