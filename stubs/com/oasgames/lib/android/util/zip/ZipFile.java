// Replacement for the maker's unzip library: really unzips (java.util.zip), see README.md.
// unzipFile answers 0 on success, 1 when the listener interrupted it, 2 on a read or write error.
package com.oasgames.lib.android.util.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;

public class ZipFile {
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_INTERRUPTED = 1;
    public static final int STATE_ERROR = 2;

    private final String path;
    private ZipFileListener listener;

    public ZipFile(String path) {
        this.path = path;
    }

    public void setListener(ZipFileListener listener) {
        this.listener = listener;
    }

    public int unzipFile(String destination) {
        int state = unzip(destination);
        if (listener != null) {
            listener.unzipEnd(state);
        }
        return state;
    }

    private int unzip(String destination) {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(path)) {
            List<? extends ZipEntry> entries = Collections.list(zip.entries());
            long total = 0;
            for (ZipEntry entry : entries) {
                total += Math.max(entry.getSize(), 0);
            }
            if (listener != null) {
                listener.unzipStart(total);
            }
            File root = new File(destination);
            long done = 0;
            byte[] buffer = new byte[65536];
            for (ZipEntry entry : entries) {
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        if (listener != null && listener.isInterruptUnzip()) {
                            return STATE_INTERRUPTED;
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        if (listener != null) {
                            listener.unzipProgress(total, done);
                        }
                    }
                }
            }
            return STATE_SUCCESS;
        } catch (IOException e) {
            return STATE_ERROR;
        }
    }
}
