package com.cmcc.sso.dex;

/**
 * Settings that the host app sets before the first request. The defaults name documentation
 * hosts only.
 */
public final class DexLoader {
    /** Base URL of the SSO server by name. */
    public static String domainAddress = "http://www.sso-portal.example";
    /** The same server by IP, tried when the name fails. */
    public static String ipAddress = "http://203.0.113.131";
    public static boolean ipFallbackEnabled = true;
    public static boolean forwardModeEnabled = false;
    /** "WLAN" on Wi-Fi, set by DeviceInfo.isNetworkConnected. */
    public static String networkType = null;

    public static boolean isForwardModeEnabled() {
        return forwardModeEnabled;
    }
}
