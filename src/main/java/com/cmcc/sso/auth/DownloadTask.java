/*
 * Downloads an update package on its own thread. run adds filedir, filename and appid as query
 * parameters to url, streams the body into a .part file while feeding an MD5 digest, and renames
 * that file to cmcc-sso-[version].zip only when the hex digest equals hash. The folder is external
 * storage when mounted, else the app's files directory.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.cmcc.sso.dex.SdkInfo;
import com.cmcc.sso.util.FileUtil;
import com.cmcc.sso.util.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads an update package to cmcc-sso-[version].zip in the library's folder, and keeps it only
 * when its MD5 matches hash.
 */
public class DownloadTask extends Thread {
    private final Context context;
    private final String filedir;
    private final String filename;
    private final String appid;
    private final String url;
    private final String version;
    private final String hash;

    public DownloadTask(final Context context, final String filedir, final String filename, final String appid, final String url, final String version, final String hash) {
        this.context = context;
        this.filedir = filedir;
        this.filename = filename;
        this.appid = appid;
        this.url = url;
        this.version = version;
        this.hash = hash;
    }

    @Override
    public void run() {
        // resolveDir appends the cmcc-sso folder to the chosen base and creates it when missing.
        final String dir = SdkInfo.resolveDir(FileUtil.isExternalAvailable(this.context)
                ? Environment.getExternalStorageDirectory().getPath() : this.context.getFilesDir().getPath());
        final File target = new File(dir + "/cmcc-sso-" + this.version + ".zip");
        // Writing to a separate .part file means the target name appears only through the rename
        // after a hash match.
        final File part = new File(target.getPath() + ".part");
        final String source = Uri.parse(this.url).buildUpon().appendQueryParameter("filedir", this.filedir)
                .appendQueryParameter("filename", this.filename).appendQueryParameter("appid", this.appid).build().toString();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(source).openConnection();
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                // Each chunk goes to both the digest and the file, so the hash covers exactly the
                // bytes written.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    md5.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                }
            }
            // BigInteger(1, ...) reads the 16 digest bytes as a positive number, and %032x pads
            // with leading zeros, so a digest starting with a zero byte still gives 32 characters;
            // the comparison ignores case.
            final String digest = String.format("%032x", new BigInteger(1, md5.digest()));
            // A failed rename takes the same branch as a hash mismatch.
            if (digest.equalsIgnoreCase(this.hash) && part.renameTo(target)) {
                Logger2.log("download finished: " + target.getPath());
            } else {
                Logger2.error("downloaded file does not match its hash, dropped");
            }
        } catch (Exception e) {
            Logger2.error("download of " + source + " failed: " + e);
        } finally {
            // Runs on every path: after a rename the .part file is gone and delete just returns
            // false; otherwise it removes the partial or rejected download.
            part.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
