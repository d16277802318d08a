// Replacement for the Play expansion downloader (not served): called members only. Downloads need a
// licence check, and this replacement has no licence server: the check always refuses.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    /** A download is always wanted here, and it waits on the licence check. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return LVL_CHECK_REQUIRED;
    }

    /** A stub whose messenger hands each state the service sends (arg1) to the client. */
    public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            client.onDownloadStateChanged(message.arg1);
            return true;
        }));
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context context) {
                client.onServiceConnected(new Messenger(new Handler(Looper.getMainLooper())));
            }

            @Override
            public void disconnect(Context context) {
            }
        };
    }
}
