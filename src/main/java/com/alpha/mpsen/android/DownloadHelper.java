/*
 * Checks for, downloads, verifies and unpacks the app's expansion (OBB) files, and reports each
 * stage to the hosting MainActivity through updateStatus and updateProgress. startCheck looks for
 * the expected files. If any are missing, it starts the library's downloader service and creates a
 * client stub, which onStart and onStop connect and disconnect. The service then drives
 * onServiceConnected, onDownloadStateChanged and onDownloadProgress. validateXAPKZipFiles and
 * unzipXAPKZipFiles run as AsyncTasks: the work happens off the main thread, while progress and
 * results come back on it. onDestroy sets volatile flags that both background loops poll so they
 * can stop early, and each finished unzip is recorded in shared preferences.
 */
package com.alpha.mpsen.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.oasgames.lib.android.util.zip.ZipFile;
import com.oasgames.lib.android.util.zip.ZipFileListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Holds only a Context and the stub and service handles. Every UI update casts mContext to
 * MainActivity, so the Context passed in must be that activity.
 */
public class DownloadHelper implements IDownloaderClient {
    /**
     * Weight of each new speed sample in the moving average used for the verify time estimate. At
     * 0.005, a sample of 200 bytes/ms against an average of 100 moves the average only to
     * 0.005*200 + 0.995*100 = 100.5.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;
    /**
     * Written by onDestroy on the main thread and read inside the verify loop on the worker
     * thread, hence volatile.
     */
    private volatile boolean mCancelValidation;
    protected Context mContext;
    protected IStub mDownloaderClientStub;
    /**
     * Polled by the unzip listener's isInterruptUnzip. The only assignments are this false and the
     * true in onDestroy, so once set it stays set.
     */
    protected volatile boolean mIsStopUnzip = false;
    /**
     * Proxy to the downloader service, set in onServiceConnected.
     */
    protected IDownloaderService mRemoteService;
    /**
     * Last download state forwarded to the UI. It starts at the int default 0, so setState reports
     * any first state other than 0.
     */
    protected int mState;

    protected static final String LOG_TAG = "MLogger debug";
    /**
     * Expected expansion files, each given as a main-or-patch flag, a version and an exact byte
     * size. Every check, verify, unzip and preference key iterates this array.
     */
    private static final XAPKFile[] xAPKS = {new XAPKFile(true, 114, 4342146L)};

    /**
     * Text IDs sent with the unzip and verify status types. Both groups share the values 1 to 3,
     * so the status type is what tells MainActivity which text applies.
     */
    protected static final int TEXT_ID_UNZIP_DOING = 1;
    protected static final int TEXT_ID_UNZIP_FAIL = 3;
    protected static final int TEXT_ID_UNZIP_SUCCESS = 2;

    protected static final int TEXT_ID_VERIFY_DOING = 1;
    protected static final int TEXT_ID_VERIFY_FAIL = 3;
    protected static final int TEXT_ID_VERIFY_SUCCESS = 2;

    /**
     * Status types passed as the first argument of updateStatus. DONE is sent with text ID 0 by
     * startGame.
     */
    protected static final int UPDATE_STATUS_TYPE_DONE = 4;
    protected static final int UPDATE_STATUS_TYPE_DOWNLOAD = 1;
    protected static final int UPDATE_STATUS_TYPE_NONE = 0;
    protected static final int UPDATE_STATUS_TYPE_UNZIP = 3;
    protected static final int UPDATE_STATUS_TYPE_VERIFY = 2;

    public DownloadHelper(Context context) {
        mContext = context;
    }

    /**
     * Throws ClassCastException if the Context is not a MainActivity.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) mContext;
    }

    /**
     * The stub is what onStart connects and what onServiceConnected hands to the service, so it
     * must exist before those run. startCheck creates it only when a download was started.
     */
    public void createStub() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderService.class);
    }

    /**
     * Forwards only changes, so repeated callbacks with the same state do not resend the status.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            updateStatus(UPDATE_STATUS_TYPE_DOWNLOAD, newState);
        }
    }

    /**
     * Returns true only if every listed file exists under its expected name; an empty list gives
     * true.
     */
    boolean expansionFilesDelivered() {
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
            Log.i("LVLDL", "--------------- obb: expansionFilesDelivered " + fileName);

            // The file must also have exactly the expected size, so a partial file counts as not
            // delivered.
            if (!Helpers.doesFileExist(mContext, fileName, xf.mFileSize, false))
                return false;
        }
        return true;
    }

    /**
     * Reads every entry of each expansion zip, recomputes its CRC32 and compares it with the
     * stored value, reporting progress as it goes. On success it calls startGame. A missing file,
     * an unreadable entry, an IO error or a CRC mismatch reports TEXT_ID_VERIFY_FAIL.
     */
    void validateXAPKZipFiles() {
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
            @Override
            protected void onPreExecute() {
                updateStatus(UPDATE_STATUS_TYPE_VERIFY, TEXT_ID_VERIFY_DOING);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                for (XAPKFile xf : xAPKS) {
                    String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);

                    // A missing or wrong-sized file fails validation at once.
                    if (Helpers.doesFileExist(mContext, fileName, xf.mFileSize, false)) {
                        String fileName2 = Helpers.generateSaveFileName(mContext, fileName);
                        //验证
                        byte[] buffer = new byte[262144];
                        try {
                            ZipResourceFile zrf = new ZipResourceFile(fileName2);
                            ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
                            // The progress total is the sum of the compressed lengths of all
                            // entries in the file.
                            long totalCompressedLength = 0;
                            for (ZipResourceFile.ZipEntryRO entry : entries)
                                totalCompressedLength += entry.mCompressedLength;
                            float averageVerifySpeed = 0;
                            long totalBytesRemaining = totalCompressedLength;
                            long timeRemaining;
                            for (ZipResourceFile.ZipEntryRO entry : entries) {
                                // Entries whose stored CRC is -1 are not checked.
                                if (-1 != entry.mCRC32) {
                                    long length = entry.mUncompressedLength;
                                    CRC32 crc = new CRC32();
                                    DataInputStream dis = null;
                                    try {
                                        InputStream inputStream = zrf.getInputStream(entry.mFileName);
                                        if (inputStream == null) {
                                            return false;
                                        }
                                        dis = new DataInputStream(inputStream);
                                        long timeCheckStart = SystemClock.uptimeMillis();
                                        while (length > 0) {
                                            // The chunk is the smaller of the buffer size and the
                                            // bytes left, so the int cast cannot overflow.
                                            int seek = (int) (length > buffer.length ? buffer.length
                                                    : length);
                                            // readFully throws EOFException if the entry ends
                                            // early, and the outer catch turns that into a false
                                            // result.
                                            dis.readFully(buffer, 0, seek);
                                            crc.update(buffer, 0, seek);
                                            length -= seek;
                                            long timeCheckEnd = SystemClock.uptimeMillis();
                                            long timePassed = timeCheckEnd - timeCheckStart;
                                            // A chunk read within the same millisecond gives no
                                            // speed sample and publishes nothing, which also
                                            // avoids dividing by zero.
                                            if (timePassed > 0) {
                                                float currentSpeedSample = (float) seek
                                                        / (float) timePassed;
                                                // The first sample seeds the average; later samples
                                                // are blended in by SMOOTHING_FACTOR.
                                                if (0 != averageVerifySpeed) {
                                                    averageVerifySpeed = SMOOTHING_FACTOR
                                                            * currentSpeedSample
                                                            + (1 - SMOOTHING_FACTOR)
                                                            * averageVerifySpeed;
                                                } else {
                                                    averageVerifySpeed = currentSpeedSample;
                                                }
                                                totalBytesRemaining -= seek;
                                                // Speed is in bytes per millisecond, so the result
                                                // is in milliseconds: 1,000,000 bytes left at 100
                                                // bytes/ms gives 10,000.
                                                timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                                this.publishProgress(new DownloadProgressInfo(
                                                        totalCompressedLength,
                                                        totalCompressedLength
                                                                - totalBytesRemaining,
                                                        timeRemaining,
                                                        averageVerifySpeed
                                                ));
                                            }
                                            timeCheckStart = timeCheckEnd;
                                            // Checked after every chunk, so onDestroy stops the
                                            // scan within one chunk.
                                            if (mCancelValidation) {
                                                return true;
                                            }
                                        }
                                        // CRC32.getValue gives the 32-bit checksum as a
                                        // non-negative long, which is compared directly with the
                                        // entry's stored CRC.
                                        if (crc.getValue() != entry.mCRC32) {
                                            Log.e("LVLDL",
                                                    "CRC does not match for entry: "
                                                            + entry.mFileName);
                                            Log.e("LVLDL",
                                                    "In file: " + entry.getZipFileName());
                                            return false;
                                        }
                                    } finally {
                                        // Runs even on the early returns above, so the stream is
                                        // always closed.
                                        if (null != dis) {
                                            dis.close();
                                        }
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                // Runs on the main thread and reuses the download progress path, so verify
                // progress shows as bytes done over the total.
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    updateStatus(UPDATE_STATUS_TYPE_VERIFY, TEXT_ID_VERIFY_SUCCESS);
                    Log.i("LVLDL", "--------------- obb: validateXAPKZipFiles onPostExecute start game");
                    startGame();
                } else {
                    Log.i("LVLDL", "--------------- obb: validateXAPKZipFiles onPostExecute fail");
                    updateStatus(UPDATE_STATUS_TYPE_VERIFY, TEXT_ID_VERIFY_FAIL);
                }

                super.onPostExecute(result);
            }
        };
        // The argument is ignored by doInBackground.
        validationTask.execute(new Object());
    }

    /**
     * Sends a progress fraction with both counters set to 0.
     */
    public void updateProgressUI(float progress) {
        updateProgress(progress, 0, 0);
    }

    /**
     * If the files are already present, it goes straight to startGame without running
     * validateXAPKZipFiles. Otherwise it asks the downloader library to start its service and
     * creates the client stub only when a download is needed.
     */
    public void startCheck() {
        if (!expansionFilesDelivered()) {
            try {
                Intent launchIntent = getMainActivity().getIntent();
                // Intent that the download notification uses to return to this activity. CLEAR_TOP
                // reuses an existing instance, and NEW_TASK lets it start outside an existing
                // task.
                Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, getMainActivity().getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // Copying the launch action and categories makes this intent match the one that
                // originally launched the activity.
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }
                Log.i("LVLDL", "--------------- obb: startCheck 1");
                int pIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                // From Android 6.0 the PendingIntent is marked immutable; Android 12 and later
                // require an explicit mutability flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intentToLaunchThisActivityFromNotification, pIntentFlag);
                Log.i("LVLDL", "--------------- obb: startCheck 2");
                // Returns NO_DOWNLOAD_REQUIRED when the service finds nothing to fetch; any other
                // result means a download is under way and callbacks will follow.
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext, pendingIntent, DownloaderService.class);
                Log.i("LVLDL", "--------------- obb: startCheck 3");
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    Log.i("LVLDL", "--------------- obb: startCheck 4");
                    createStub();
                } else {
                    Log.i("LVLDL", "--------------- obb: startCheck 5");
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Thrown when this app's own package info cannot be read; the error is only
                // logged, and no stub is created.
                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        } else {
            Log.i("LVLDL", "--------------- obb: startCheck validateXAPKZipFiles");
            startGame();
        }
    }

    /**
     * Call from the activity's onStart after startCheck; until the stub exists this does nothing.
     */
    public void onStart() {
        if (mDownloaderClientStub != null) {
            Log.i("LVLDL", "--------------- obb: onStart 1");
            mDownloaderClientStub.connect(mContext);
        }
    }

    public void onStop() {
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(mContext);
        }
    }

    /**
     * Stops both background loops: validation checks its flag after each chunk, and unzip checks
     * its flag through the listener's isInterruptUnzip.
     */
    public void onDestroy() {
        mCancelValidation = true;
        mIsStopUnzip = true;
    }

    @Override
    public void onServiceConnected(Messenger messenger) {
        // Builds a proxy over the service's Messenger and gives the service the stub's Messenger,
        // so state and progress callbacks reach this object.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.i("LVLDL", "--------------- obb: onDownloadStateChanged " + newState);
        setState(newState);
        // Only STATE_COMPLETED gets extra handling; every state is still forwarded by setState.
        switch (newState) {
            case IDownloaderClient.STATE_COMPLETED:
                MainActivity.restartGame();
                break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Fraction done. With an overall total of 0, the double division yields NaN or Infinity
        // instead of throwing.
        float v = (float) ((progress.mOverallProgress) * 1.0 / (progress.mOverallTotal));
        updateProgress(v, progress.mOverallProgress, progress.mOverallTotal);
    }

    /**
     * Immutable description of one expected expansion file.
     */
    private static class XAPKFile {
        public final int mFileVersion;
        public final long mFileSize;
        public final boolean mIsMain;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    /**
     * Unpacks each expansion zip from the external obb directory into getResourcesRootPath,
     * skipping files already recorded as unpacked, and spreads progress evenly across the files.
     * Only failure is reported when the task ends.
     */
    void unzipXAPKZipFiles() {
        AsyncTask<Object, Float, Boolean> unzipProgressTask = new AsyncTask<Object, Float, Boolean>() {
            @Override
            protected void onPreExecute() {
                updateProgress(0, 0, 0);
                updateStatus(UPDATE_STATUS_TYPE_UNZIP, TEXT_ID_UNZIP_DOING);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // The Context that was passed to execute.
                Context context = (Context) params[0];
                String rootPath = getResourcesRootPath();

                // Each file gets an equal slice of the 0 to 1 progress range. With two files, the
                // second file half done reports 0.5 + 0.5 * 0.5 = 0.75.
                float percentItem = 1f / xAPKS.length;

                int currentIndex = 0;
                for (XAPKFile xf : xAPKS) {
                    final float percentStart = currentIndex * percentItem;
                    // An already unpacked file jumps straight to the end of its slice.
                    if (isUnzipedOBB(xf.mIsMain, xf.mFileVersion)) {
                        currentIndex++;
                        this.publishProgress(percentStart + percentItem, (float) currentIndex);
                    } else {
                        String obbRootPath = getOBBRootPath();
                        String fileName = Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
                        String fullFilePath = obbRootPath + fileName;
                        // This is the imported util ZipFile, not java.util.zip.ZipFile.
                        final ZipFile zipFile = new ZipFile(fullFilePath);
                        zipFile.setListener(new ZipFileListener() {
                            @Override
                            public boolean isInterruptUnzip() {
                                return mIsStopUnzip;
                            }

                            @Override
                            public void unzipEnd(int state) {

                            }

                            @Override
                            public void unzipProgress(long totalLength, long completedLength) {
                                double percent = completedLength * 1.0 / totalLength;
                                publishProgress((float) (percentStart + percentItem * percent));
                            }

                            @Override
                            public void unzipStart(long length) {

                            }
                        });
                        // Blocks until the file is done. 0 means success; any other value ends the
                        // task with false and leaves later files unprocessed.
                        int unzipState = zipFile.unzipFile(rootPath);
                        currentIndex++;
                        if (unzipState == 0) {
                            // Recorded with commit, synchronously on this worker thread, so a
                            // later run skips this file even if a later file fails.
                            saveUnzipedOBBConfig(xf.mIsMain, xf.mFileVersion);
                            if (currentIndex < xAPKS.length) {
                                this.publishProgress(percentStart + percentItem, (float) (currentIndex + 1));
                            }
                        } else {
                            return false;
                        }
                    }

                }

                return true;
            }


            @Override
            protected void onProgressUpdate(Float... values) {
                // Only the first value, the overall fraction, is shown.
                updateProgressUI(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    updateStatus(UPDATE_STATUS_TYPE_UNZIP, TEXT_ID_UNZIP_FAIL);
                }
                super.onPostExecute(result);
            }
        };
        unzipProgressTask.execute(mContext);
    }

    /**
     * Destination for unpacked files, in app-private internal storage, ending with a separator.
     */
    public String getResourcesRootPath() {
        return mContext.getFilesDir().getAbsolutePath() + File.separator + "resources" + File.separator;
    }

    public String getOBBRootPath() {
        // External storage Android/obb/<package>/ with a trailing separator, so a file name can be
        // appended directly.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "obb" + File.separator;
        rootPath += mContext.getPackageName() + File.separator;
        return rootPath;
    }

    public SharedPreferences getOBBUnzipSharedPreferences() {
        SharedPreferences config = mContext.getSharedPreferences("obb_unzip", Context.MODE_PRIVATE);
        return config;
    }

    /**
     * Preference key per file: isMain true with version 3 gives main_3, and false gives patch_3.
     */
    public String getKeyOfOBBConfig(boolean isMain, int version) {
        String key = isMain ? "main_" : "patch_";
        key += version;
        return key;
    }

    /**
     * Returns false until saveUnzipedOBBConfig has run for that file.
     */
    public boolean isUnzipedOBB(boolean isMain, int version) {
        SharedPreferences config = getOBBUnzipSharedPreferences();
        String key = getKeyOfOBBConfig(isMain, version);
        boolean isUnzip = config.getBoolean(key, false);
        return isUnzip;
    }

    public void saveUnzipedOBBConfig(boolean isMain, int version) {
        SharedPreferences config = getOBBUnzipSharedPreferences();
        SharedPreferences.Editor editor = config.edit();
        String key = getKeyOfOBBConfig(isMain, version);
        editor.putBoolean(key, true);
        editor.commit();

    }

    public void updateStatus(int statusType, int textID) {
        getMainActivity().updateStatus(statusType, textID);
    }

    public void updateProgress(float progress, long nowValue, long maxValue) {
        getMainActivity().updateProgress(progress, nowValue, maxValue);
    }

    /**
     * Only reports the DONE status; MainActivity decides what follows.
     */
    public void startGame() {
        updateStatus(UPDATE_STATUS_TYPE_DONE, 0);
    }

    /**
     * Returns true when at least one listed file has not been recorded as unpacked; an empty list
     * gives false.
     */
    public boolean isNeedCheckOBB() {
        if (xAPKS.length <= 0) {
            return false;
        }
        for (XAPKFile xf : xAPKS) {
            if (!isUnzipedOBB(xf.mIsMain, xf.mFileVersion)) {
                return true;
            }
        }
        return false;
    }
}
