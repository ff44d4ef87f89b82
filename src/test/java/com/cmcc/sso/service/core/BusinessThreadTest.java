package com.cmcc.sso.service.core;

import static com.cmcc.sso.StandInHost.MSISDN;
import static com.cmcc.sso.StandInHost.await;
import static com.cmcc.sso.StandInHost.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.StandInHost;
import com.cmcc.sso.auth.SessionStore;
import com.cmcc.sso.stub.SsoServer;
import com.cmcc.sso.util.FileUtil;
import com.cmcc.sso.util.PrefsUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessThreadTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private SsoServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Puts one request key plus sourceid into the extras and blocks until the thread ends; a null
	 * sourceid is stored as a null string value.
	 */
	private void run(String key, String value, String sourceid) throws InterruptedException {
		Bundle extras = new Bundle();
		extras.putString(key, value);
		extras.putString("sourceid", sourceid);
		BusinessThread thread = new BusinessThread(context, extras);
		thread.start();
		thread.join();
	}

	@Test
	public void sourceIsReportedOnlyForSimLoginsWithASourceId() throws Exception {
		login(context, "HS", null);
		run("account", MSISDN, "12345678");
		await(() -> !server.reports.isEmpty());
		// With sourceid "12345678" the report is expected under its first six characters,
		// "123456", and the counter is expected to be 1 after the first login.
		assertTrue(server.reports.get(0).startsWith("123456: "));
		assertTrue(server.reports.get(0).contains("<counter>1</counter>"));
		// A four-character sourceid is expected to be sent whole, as "1234".
		run("account", MSISDN, "1234");
		await(() -> server.reports.size() == 2);
		assertTrue(server.reports.get(1).startsWith("1234: "));

		run("account", MSISDN, "");
		login(context, "UP", "alice");
		run("account", "alice", "12345678");
		// Three runs used MSISDN, but only the two with a sourceid are expected to count, so the
		// empty sourceid leaves the counter at 2; the UP login for alice is expected to count
		// nothing.
		assertEquals(2, SessionStore.getCount(context, MSISDN));
		assertEquals(0, SessionStore.getCount(context, "alice"));
	}

	@Test
	public void updateIsDownloadedOnceAndABrokenCopyReplaced() throws Exception {
		File file = StandInHost.updateFile(context);
		run("appid", "app1", null);
		await(() -> FileUtil.isFileValid(context, file));
		assertEquals(1, server.downloads.get());

		// Clearing lastCheckTime lets the next run check again; the thread is expected to write it
		// back, which the await below watches for.
		PrefsUtil.put(context, "lastCheckTime", "");
		run("appid", "app1", null);
		await(() -> !PrefsUtil.getString(context, "lastCheckTime", "").isEmpty());
		// No event signals that a download did not happen, so the sleep gives a possible second
		// download time to arrive before the count is checked.
		Thread.sleep(500);
		assertEquals(1, server.downloads.get());

		// A one-byte file is expected to fail FileUtil.isFileValid, so the next run should
		// download it again, raising the count from 1 to 2.
		Files.write(file.toPath(), new byte[] {1});
		run("appid", "app1", null);
		await(() -> FileUtil.isFileValid(context, file));
		assertEquals(2, server.downloads.get());
	}
}
