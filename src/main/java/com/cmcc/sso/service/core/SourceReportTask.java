/*
 * Reports a source id for an account on a background thread. It reads the account's stored
 * session, trims the id, and acts only for a session whose isMasterPhone flag is set. It then has
 * the business thread build a report with the next per-account count and sends that report through
 * the shared sender.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.auth.SessionStore;
import com.cmcc.sso.util.Logger2;
import com.cmcc.sso.util.ReportSender;

import org.json.JSONObject;

final class SourceReportTask implements Runnable {
	private BusinessThread businessThread;

	private Context context;

	private String account;

	private String sourceId;

	SourceReportTask(BusinessThread thread, Context context, String account,
			String sourceid) {
		this.businessThread = thread;
		this.context = context;
		this.account = account;
		this.sourceId = sourceid;
	}

	@Override
	public final void run() {
		JSONObject session = SessionStore.getSession(context, account);
		String sourceid = null;
		// the source id is the first six characters of the given value, or all of a shorter one
		if (!TextUtils.isEmpty(sourceId)) {
			// For example, "ABCDEFGH" becomes "ABCDEF", while "ABC" stays "ABC".
			sourceid = sourceId.length() > 6 ? sourceId.substring(0, 6) : sourceId;
		}
		if (TextUtils.isEmpty(sourceid)) {
			Logger2.warn("sourceid is empty...");
		} else {
			long counter = SessionStore.getCount(context, account);
			// The count is incremented here but saved only after a non-empty report is built, so a
			// failed build leaves the stored count unchanged for the next run.
			counter++;
			String protocoltype = session.optString("logintype");
			boolean ismaster = session.optBoolean("isMasterPhone");
			if (ismaster) {
				String xml = businessThread.buildSource(context, account,
						sourceid, counter, "1", protocoltype);
				if (!TextUtils.isEmpty(xml)) {
					SessionStore.saveCount(context, account, counter);
					try {
						// Send failures are printed and swallowed, and the count has already been
						// saved by then.
						ReportSender.getInstance().send(context, xml, sourceid);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
