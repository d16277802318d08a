// Replacement for the Play expansion downloader (not served): called members only. Downloads need a
// licence check, and this replacement has no licence server: the check always refuses.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    /** For example "main.114.com.yqcrtw.android.obb". */
    public static String getExpansionAPKFileName(Context context, boolean isMain, int versionCode) {
        return (isMain ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context context, String fileName) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android"
                + File.separator + "obb" + File.separator + context.getPackageName() + File.separator + fileName;
    }

    /** True when the file is there with exactly fileSize bytes; deleteFileOnMismatch removes any other. */
    public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(context, fileName));
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }
}
