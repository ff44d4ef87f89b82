/*
 * Storage checks: whether external storage is mounted, and whether a file opens as a zip archive
 * with entries.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.zip.ZipFile;

public final class FileUtil {
    public static boolean isExternalAvailable(final Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the file is a readable zip archive.
     */
    public static boolean isFileValid(final Context context, final File file) {
        try (ZipFile zip = new ZipFile(file)) {
            // An archive with no entries counts as invalid; a missing, partial or non-zip file
            // throws on open and gives false.
            return zip.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
