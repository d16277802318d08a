package com.alpha.mpsen.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service DownloadHelper hands to the expansion downloader. It holds no licence key, so no
 * download can be licensed.
 */
public class DownloaderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
