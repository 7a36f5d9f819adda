/*
 * Part of the app's host (Robolectric stands in for the device): the device's media scanner,
 * which reads each file it was asked to scan into the media provider (MediaStoreProvider, when
 * one is registered) and reports it (Robolectric's only records the paths).
 */
package com.garterio.impulser1.host;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            if (MediaStoreProvider.current != null)
                MediaStoreProvider.current.add(new File(path));
            if (callback != null)
                callback.onScanCompleted(path, null);
        }
    }
}
