package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.util.CryptoHelper;

import java.util.Map;

/**
 * A request that issues a key set: WP, HS, UP, DUP, GBA or UPD_KS. userName is null for the
 * SIM-based types.
 */
public class KeySetRequest extends AuthRequest {
    private final Map params;

    public KeySetRequest(final Context context, final String serviceType, final String userName, final Map params, final String appId, final String traceId) {
        super(context, serviceType, appId, traceId);
        this.userName = userName;
        this.params = params;
    }

    @Override
    protected void prepareParams() {
        if (this.params != null) {
            this.mParams.putAll(this.params);
        }
        if (this.userName != null) {
            this.mParams.put("username", this.userName);
        }
    }

    @Override
    protected void onResponse(final Map response) {
        this.handleKsResponse(response);
    }

    /**
     * The mac must be the signature of the whole WWW-Authenticate value.
     */
    @Override
    protected boolean verifyKsResponse(final String userId, final String nonce, final long lifetime, final String btid, final long sqn, final String authHeader, final String mac) {
        return mac.equals(CryptoHelper.getInstance(this.context).sign(authHeader.getBytes()));
    }

    @Override
    protected boolean verifyKsResponseWithType(final String userId, final String nonce, final long lifetime, final String btid, final long sqn, final String authHeader, final String mac, final String authType) {
        return this.verifyKsResponse(userId, nonce, lifetime, btid, sqn, authHeader, mac);
    }
}
