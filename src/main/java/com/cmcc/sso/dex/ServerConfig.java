package com.cmcc.sso.dex;

import android.content.Context;

import com.cmcc.sso.util.PrefsUtil;

/**
 * Server addresses, on DexLoader.ipAddress once SP_USE_IP is set, else on DexLoader.domainAddress.
 */
public final class ServerConfig {
    private static final String SP_BACKUP_PORT = "SP_BACKUP_PORT";

    private static String base(final Context context) {
        return PrefsUtil.getBoolean(context, "SP_USE_IP", false) ? DexLoader.ipAddress : DexLoader.domainAddress;
    }

    public static String getAuthUrl(final Context context) {
        return base(context) + "/sso/auth";
    }

    /**
     * The WP address, on port 8080 once switchToBackupPort has been called.
     */
    public static String getWpUrl(final Context context) {
        String base = base(context);
        if (PrefsUtil.getBoolean(context, SP_BACKUP_PORT, false)) {
            base = base.replaceFirst(":\\d+$", "") + ":8080";
        }
        return base + "/sso/wp";
    }

    public static String getReportUrl(final Context context) {
        return base(context) + "/sso/report";
    }

    public static void switchToBackupPort(final Context context) {
        PrefsUtil.putBoolean(context, SP_BACKUP_PORT, true);
    }

    /**
     * WP goes through the forward server while forward mode is on and the backup port is not in use.
     */
    public static boolean useForwardServer(final Context context) {
        return DexLoader.isForwardModeEnabled() && !PrefsUtil.getBoolean(context, SP_BACKUP_PORT, false);
    }
}
