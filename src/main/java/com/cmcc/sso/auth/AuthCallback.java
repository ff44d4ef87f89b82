package com.cmcc.sso.auth;

import android.os.Bundle;

/**
 * Receives the result of a request: "resultCode" and the fields of that result.
 */
public interface AuthCallback {
    void onResult(Bundle bundle);
}
