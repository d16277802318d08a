// Replacement for the Play expansion downloader (not served): called members only. Downloads need a
// licence check, and this replacement has no licence server: the check always refuses.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    /** The service tells each client that connects that the licence check refused the download. */
    public static IDownloaderService CreateProxy(Messenger serviceMessenger) {
        return clientMessenger -> {
            Message message = Message.obtain();
            message.arg1 = IDownloaderClient.STATE_FAILED_UNLICENSED;
            try {
                clientMessenger.send(message);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
