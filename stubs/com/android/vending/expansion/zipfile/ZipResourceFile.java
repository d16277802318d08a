// Replacement for the Play expansion zip reader (not served): called members only, read through
// java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final ZipFile zipFile;
    private final String zipFileName;

    public ZipResourceFile(String zipFileName) throws IOException {
        this.zipFileName = zipFileName;
        this.zipFile = new ZipFile(zipFileName);
    }

    public ZipEntryRO[] getAllEntries() {
        List<ZipEntryRO> entries = new ArrayList<>();
        for (ZipEntry entry : Collections.list(zipFile.entries())) {
            entries.add(new ZipEntryRO(zipFileName, entry));
        }
        return entries.toArray(new ZipEntryRO[0]);
    }

    /** Null when no entry has that name. */
    public InputStream getInputStream(String entryName) throws IOException {
        ZipEntry entry = zipFile.getEntry(entryName);
        return entry == null ? null : zipFile.getInputStream(entry);
    }

    public static final class ZipEntryRO {
        public final String mFileName;
        public final long mCompressedLength;
        public final long mUncompressedLength;
        public final long mCRC32;
        private final String zipFileName;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            this.zipFileName = zipFileName;
            mFileName = entry.getName();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
            mCRC32 = entry.getCrc();
        }

        public String getZipFileName() {
            return zipFileName;
        }
    }
}
