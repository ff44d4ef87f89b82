/*
 * Asks the server whether a newer library version exists, sending the current SdkInfo.VERSION as
 * "version". A 103000 response is copied into a Bundle of the update fields and passed to the
 * callback; any other code goes to handleResponseCode.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.dex.SdkInfo;

import java.util.Map;

/**
 * The update check (type NV). On 103000 the callback gets new_url, new_version, filedir,
 * timestamp and new_hash.
 */
public class VersionCheckRequest extends AuthRequest {
    /**
     * Copied in this order; a field the response lacks is stored as null.
     */
    private static final String[] UPDATE_FIELDS = {"new_url", "new_version", "filedir", "timestamp", "new_hash"};

    public VersionCheckRequest(final Context context, final String appId, final String traceId) {
        super(context, "NV", appId, traceId);
    }

    @Override
    protected void prepareParams() {
        this.mParams.put("version", SdkInfo.VERSION);
    }

    @Override
    protected void onResponse(final Map response) {
        // Compares as a string, so a missing resultCode also takes the error path.
        if (!"103000".equals(response.get("resultCode"))) {
            this.handleResponseCode(response);
            return;
        }
        final Bundle bundle = new Bundle();
        // Stored as an int, though it arrives as a string header.
        bundle.putInt("resultCode", 103000);
        for (final String field : UPDATE_FIELDS) {
            bundle.putString(field, (String) response.get(field));
        }
        this.notifyCallback(bundle);
    }

    /**
     * An update check issues no key set.
     */
    @Override
    protected boolean verifyKsResponse(final String userId, final String nonce, final long lifetime, final String btid, final long sqn, final String authHeader, final String mac) {
        return false;
    }
}
