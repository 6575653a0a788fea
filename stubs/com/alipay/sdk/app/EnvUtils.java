// Stand-in for the Alipay SDK's environment switch (not served); the PayTask stand-in has no environments.
package com.alipay.sdk.app;

public final class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    public static void setEnv(EnvEnum env) {
    }
}
