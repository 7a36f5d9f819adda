package com.garterio.grid;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * One picture of an ImageGrid: a drawable resource, a bitmap, a content or file address, a web
 * address or a file. getType tells which getter holds it.
 */
public class GridItem {

    public enum Type { RES, BMP, URI, URL, FILE }

    private Type type;
    private int res;
    private Bitmap bitmap;
    private Uri uri;
    private String url;
    private File file;

    public GridItem(Uri uri) {
        this.type = Type.URI;
        this.uri = uri;
    }

    public Type getType() {
        return type;
    }

    public int getRes() {
        return res;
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
}
