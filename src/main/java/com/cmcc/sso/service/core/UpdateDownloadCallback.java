/*
 * Handles the result of an update check. It records the check time, then makes sure the new
 * package zip is present, starting a download when it is not. The zip path is built from the new
 * version under storage passed through the SDK's directory resolver. External storage is used when
 * available, otherwise the app's internal files directory. A file that already exists and passes
 * validation is kept.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.sso.auth.AuthCallback;
import com.cmcc.sso.auth.DownloadTask;
import com.cmcc.sso.util.FileUtil;
import com.cmcc.sso.util.Logger2;
import com.cmcc.sso.util.PrefsUtil;
import com.cmcc.sso.dex.SdkInfo;

import java.io.File;

final class UpdateDownloadCallback implements AuthCallback {
	private BusinessThread thread;

	UpdateDownloadCallback(BusinessThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onResult(Bundle result) {
		String newUrl = result.getString("new_url");

		String newVersion = result.getString("new_version");

		String filedir = result.getString("filedir");

		String filename = result.getString("timestamp");

		String hash = result.getString("new_hash");
		// The check time is stored before any parameter checks, so even an incomplete result
		// counts as a completed check.
		PrefsUtil.put(thread.context, "lastCheckTime",
				System.currentTimeMillis() + "");
		if (TextUtils.isEmpty(newUrl) || TextUtils.isEmpty(filedir)
				|| TextUtils.isEmpty(filename)) {
			Logger2.log("new version or download url param is empty, skip...");
		} else {
			String externalPath = Environment.getExternalStorageDirectory()
					.getPath();
			String sdcard = SdkInfo.resolveDir(FileUtil
					.isExternalAvailable(thread.context) ? externalPath : thread.context
					.getFilesDir().getPath());
			File f = new File((sdcard + "/cmcc-sso-" + newVersion + ".zip"));
			if (f.exists() && FileUtil.isFileValid(thread.context, f)) {
				Logger2.log("version " + newVersion + "already exists");
			} else {
				// An existing file that fails the validity check is removed before the new
				// download is started.
				if (f.exists()) {
					f.delete();
				}
				Logger2.log("start download...");
				// The timestamp value becomes the file name, and the app id comes from the
				// business thread's extras.
				new DownloadTask(thread.context, filedir, filename,
						thread.extras.getString("appid"), newUrl, newVersion,
						hash).start();
			}
		}
	}

}
