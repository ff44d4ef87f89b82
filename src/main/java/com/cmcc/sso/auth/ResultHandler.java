package com.cmcc.sso.auth;

import com.cmcc.sso.util.HttpCallback2;
import com.cmcc.sso.util.PrefsUtil;

import java.util.Map;

/**
 * Hands the outcome of a send to its AuthRequest. The authn lock that sendRequest took is released
 * first, so a retry from the handling does not wait on itself.
 */
final class ResultHandler implements HttpCallback2 {
    private final AuthRequest request;

    ResultHandler(final AuthRequest request) {
        this.request = request;
    }

    private void releaseLock() {
        PrefsUtil.putString(this.request.context, "authnLock" + this.request.userName, "");
    }

    @Override
    public void onResponse(final Map headers) {
        this.releaseLock();
        this.request.onResponse(headers);
    }

    @Override
    public void onFailure(final Exception e) {
        this.releaseLock();
        this.request.handleResultCode(102102);
    }
}
