package com.cmcc.sso.dex;

import java.io.File;

public final class SdkInfo {
    public static final String VERSION = "1.0.0";

    /**
     * The library's folder under base, created when missing.
     */
    public static String resolveDir(final String base) {
        final File dir = new File(base, "cmcc-sso");
        dir.mkdirs();
        return dir.getPath();
    }
}
