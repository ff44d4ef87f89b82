/*
 * Runs a key-set login, then a source report and an update check through BusinessThread, against
 * the server that StandInHost starts. The report is sent for the user name that the login
 * returned. Both background jobs are awaited by polling: the server's reports list for the first,
 * the downloaded zip for the second.
 */
package com.cmcc.sso;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.service.core.BusinessThread;
import com.cmcc.sso.stub.SsoServer;
import com.cmcc.sso.util.FileUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The three jobs against the stand-in server: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final SsoServer server = StandInHost.start();
        final Bundle login = StandInHost.login(context, "HS", null);
        System.out.println("HS login: " + login);

        final Bundle report = new Bundle();
        report.putString("account", login.getString("username"));
        report.putString("sourceid", "20160101");
        new BusinessThread(context, report).start();
        // BusinessThread returns nothing, so the report's completion is seen on the server side.
        StandInHost.await(() -> !server.reports.isEmpty());

        final Bundle check = new Bundle();
        check.putString("appid", "app1");
        new BusinessThread(context, check).start();
        final File file = StandInHost.updateFile(context);
        // Polls for a valid zip rather than for existence: the file only appears after the hash
        // check and rename.
        StandInHost.await(() -> FileUtil.isFileValid(context, file));
        System.out.println("update downloaded: " + file);
        server.stop();
    }
}
