/*
 * Base64 with NO_WRAP, so the output has no line breaks and fits in one header value.
 */
package com.cmcc.sso.util;

import android.util.Base64;

public final class EncodeUtil {
    public static String encode(final byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
