/*
 * Test helper used by Example and AuthRequestTest. start writes a one-entry zip as the update
 * package, starts SsoServer with a fixed subscriber, and points both DexLoader addresses at its
 * port. login runs a KeySetRequest and blocks for its callback, updateFile repeats DownloadTask's
 * path rule, and await polls a condition with a time limit.
 */
package com.cmcc.sso;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.cmcc.sso.auth.KeySetRequest;
import com.cmcc.sso.dex.DexLoader;
import com.cmcc.sso.dex.SdkInfo;
import com.cmcc.sso.stub.SsoServer;
import com.cmcc.sso.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the stand-in server with a subscriber and an update package, and points DexLoader at it.
 */
public final class StandInHost {
    public static final String MSISDN = "13800000000";
    public static final String SIP_PASSWORD = "sip-secret";
    public static final String UPDATE_VERSION = "2.0";

    public static SsoServer start() throws IOException {
        // A fresh temp directory on each start, so runs never share a package file.
        final File zip = new File(Files.createTempDirectory("sso").toFile(), "updates/pkg-2.0.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            // Three bytes under one entry make a non-empty archive, enough to pass
            // FileUtil.isFileValid.
            out.write(new byte[] {1, 2, 3});
        }
        final SsoServer server = new SsoServer(MSISDN, SIP_PASSWORD, zip, UPDATE_VERSION);
        DexLoader.domainAddress = "http://localhost:" + server.port();
        DexLoader.ipAddress = "http://127.0.0.1:" + server.port();
        DexLoader.ipFallbackEnabled = true;
        return server;
    }

    public static Bundle login(final Context context, final String type, final String userName) throws InterruptedException {
        final BlockingQueue<Bundle> result = new LinkedBlockingQueue<>();
        // The callback just enqueues the result Bundle, which the next line waits for.
        new KeySetRequest(context, type, userName, Collections.singletonMap("loginmode", "1"), "app1", "trace1")
                .authenticate(result::add);
        // Returns null if no callback comes within 30 seconds, so a caller's getInt then throws
        // NullPointerException.
        return result.poll(30, TimeUnit.SECONDS);
    }

    /** Where UpdateDownloadCallback looks for the update package. */
    public static File updateFile(final Context context) {
        // Must match DownloadTask.run's choice of folder and file name, or Example waits for a
        // file that is never written.
        return new File(SdkInfo.resolveDir(FileUtil.isExternalAvailable(context) ? Environment.getExternalStorageDirectory().getPath()
                : context.getFilesDir().getPath()), "cmcc-sso-" + UPDATE_VERSION + ".zip");
    }

    public static void await(final BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each 50 ms sleep, so a condition already met returns at
        // once; AssertionError once 30 seconds have passed.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
