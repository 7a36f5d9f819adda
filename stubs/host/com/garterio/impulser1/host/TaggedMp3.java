/*
 * Written for this project's tests and start: small MP3 files made on the spot (silent MPEG-1
 * Layer III frames) with an ID3v2 tag written by mp3agic, and a one-colour PNG as album art.
 */
package com.garterio.impulser1.host;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class TaggedMp3 {

    /** 128 kbit/s, 44.1 kHz, stereo, no CRC: 417 bytes and 1152 samples (about 26 ms) a frame. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00};
    private static final int FRAME_SIZE = 417;

    /**
     * Writes dir/name.mp3 lasting about seconds s, tagged with the given title, artist, album,
     * genre and track, and a picture of the colour (0xRRGGBB) when colour is not negative.
     */
    public static File write(File dir, String name, String title, String artist, String album,
                             String genre, int track, double seconds, int colour) throws Exception {
        dir.mkdirs();
        File raw = new File(dir, name + ".raw");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            byte[] frame = new byte[FRAME_SIZE];
            System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
            for (int i = 0; i < Math.max(2, (int) (seconds * 44100 / 1152)); i++)
                out.write(frame);
        }
        Mp3File mp3 = new Mp3File(raw.getAbsolutePath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setGenreDescription(genre);
        tag.setTrack(String.valueOf(track));
        if (colour >= 0)
            tag.setAlbumImage(png(colour), "image/png");
        mp3.setId3v2Tag(tag);
        File file = new File(dir, name + ".mp3");
        mp3.save(file.getAbsolutePath());
        raw.delete();
        return file;
    }

    /** An 8×8 PNG of one colour. */
    static byte[] png(int colour) throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            rows.write(0);
            for (int x = 0; x < 8; x++) {
                rows.write(colour >> 16 & 0xFF);
                rows.write(colour >> 8 & 0xFF);
                rows.write(colour & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[1024];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        chunk(png, "IDAT", data);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
