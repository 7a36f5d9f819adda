/*
 * Part of the app's host (Robolectric stands in for the device): the device's media scanner,
 * which reports each file it was asked to scan (Robolectric's only records the paths).
 */
package com.garterio.impulser1.host;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        if (callback != null)
            for (String path : paths)
                callback.onScanCompleted(path, null);
    }
}
