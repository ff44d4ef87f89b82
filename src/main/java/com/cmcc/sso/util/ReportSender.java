/*
 * Posts a source-report XML body to ServerConfig's report address on a background thread through
 * HttpRequest, with the source id as a header. The outcome is only logged, and nothing is reported
 * back to the caller.
 */
package com.cmcc.sso.util;

import android.content.Context;

import com.cmcc.sso.dex.ServerConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts source reports to the report address.
 */
public final class ReportSender {
    private static final ReportSender INSTANCE = new ReportSender();

    public static ReportSender getInstance() {
        return INSTANCE;
    }

    public void send(final Context context, final String xml, final String sourceid) {
        final Map headers = new HashMap();
        headers.put("sourceid", sourceid);
        headers.put("Content-Type", "text/xml; charset=UTF-8");
        new HttpRequest(ServerConfig.getReportUrl(context), headers, xml, new HttpCallback2() {
            @Override
            public void onResponse(final Map response) {
                Logger2.info("source report sent, resultCode=" + response.get("resultCode"));
            }

            @Override
            public void onFailure(final Exception e) {
                Logger2.warn("source report failed: " + e);
            }
        }).send(null);
    }
}
