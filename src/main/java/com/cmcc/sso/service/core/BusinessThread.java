package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.auth.VersionCheckRequest;

import java.util.UUID;

/**
 * Background work of the library. With "account" in extras it reports that account's source id
 * ("sourceid"); otherwise it checks for an update of "appid" and downloads it.
 */
public final class BusinessThread extends Thread {
	Context context;

	Bundle extras;

	public BusinessThread(Context context, Bundle extras) {
		this.context = context;
		this.extras = extras;
	}

	@Override
	public final void run() {
		if (extras.containsKey("account")) {
			new SourceReportTask(this, context, extras.getString("account"),
					extras.getString("sourceid")).run();
		} else {
			new VersionCheckRequest(context, extras.getString("appid"), UUID
					.randomUUID().toString()).authenticate(new UpdateDownloadCallback(this));
		}
	}

	/**
	 * The source report of one login, as XML.
	 */
	String buildSource(Context context, String account, String sourceid,
			long counter, String isMaster, String protocoltype) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><source><account>" + account
				+ "</account><sourceid>" + sourceid + "</sourceid><counter>" + counter
				+ "</counter><ismaster>" + isMaster + "</ismaster><protocoltype>"
				+ protocoltype + "</protocoltype></source>";
	}
}
