// Replacement for the maker's unzip library: really unzips (java.util.zip), see README.md.
package com.oasgames.lib.android.util.zip;

public interface ZipFileListener {
    boolean isInterruptUnzip();

    void unzipStart(long length);

    void unzipProgress(long totalLength, long completedLength);

    void unzipEnd(int state);
}
