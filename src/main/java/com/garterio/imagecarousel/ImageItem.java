/*
 * Holds one carousel entry: an image source and its caption, tagged with an ItemType that picks
 * which getter the adapter loads from. Each constructor sets the type and a single source, leaving
 * the others unset.
 */
package com.garterio.imagecarousel;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public class ImageItem {

    public enum ItemType {
        RES,
        BITMAP,
        URI,
        URL,
        FILE;
    }

    /**
     * -1 marks that no resource was given.
     */
    private int resId = -1;
    private Bitmap bitmap;
    private Uri uri;
    private String url;
    private File file;
    private String text;
    /**
     * Chooses the source the adapter reads; the other sources are not consulted.
     */
    private ItemType type;

    public ImageItem(int resId, String text) {
        this.type = ItemType.RES;
        this.resId = resId;
        this.text = text;
    }

    public ImageItem(Uri uri, String text) {
        this.type = ItemType.URI;
        this.uri = uri;
        this.text = text;
    }

    public int getResId() {
        return resId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Uri getUri() {
        return uri;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public String getText() {
        return text;
    }

    ItemType getType() {
        return type;
    }


}
