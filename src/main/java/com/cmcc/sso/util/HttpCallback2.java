package com.cmcc.sso.util;

import java.util.Map;

/**
 * The outcome of an HttpRequest: the response's headers, or a transport failure.
 */
public interface HttpCallback2 {
    void onResponse(Map headers);

    void onFailure(Exception e);
}
