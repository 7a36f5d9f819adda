package com.garterio.impulser1.api;

import android.content.Context;

import com.garterio.impulser1.database.AppDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Addresses of the Last.fm calls. The base address and the key come from the settings
 * (AppDatabase lastfm_base and lastfm_key); load reads them.
 */
public class ApiUrls {
    private static String base = "", key = "";

    /** Reads the base address and key from the settings; the screens that look things up call it. */
    public static void load(Context context) {
        AppDatabase database = new AppDatabase(context);
        base = database.getLastFmBase();
        key = database.getLastFmKey();
    }

    public static String trackSearchUrl(String title) {
        return call("track.search") + "&track=" + encode(title);
    }

    /** The query's title is the track. */
    public static String trackInfoUrl(MediaQuery query) {
        return call("track.getInfo") + "&artist=" + encode(query.getArtist()) + "&track=" + encode(query.getTitle());
    }

    /** The query's title is the album. */
    public static String albumInfoUrl(MediaQuery query) {
        return call("album.getInfo") + "&artist=" + encode(query.getArtist()) + "&album=" + encode(query.getTitle());
    }

    public static String topAlbumsUrl(String artist) {
        return call("artist.getTopAlbums") + "&artist=" + encode(artist);
    }

    /** The most played tracks on the service (TopPlayingNetworkSheet). */
    public static String topTracksUrl() {
        return call("chart.getTopTracks");
    }

    private static String call(String method) {
        return base + "?method=" + method + "&api_key=" + encode(key);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
