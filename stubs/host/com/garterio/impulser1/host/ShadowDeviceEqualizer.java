/*
 * Part of the app's host (Robolectric stands in for the device). Robolectric's equalizer knows
 * only its band count; a device's equalizer also reports its level range, the bands' centre
 * frequencies and its presets, and a preset sets the band levels. This shadow is such a device's
 * five-band equalizer.
 */
package com.garterio.impulser1.host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {

    public static final short MIN_LEVEL = -1500;
    public static final short MAX_LEVEL = 1500;
    /**
     * The five centre frequencies (in milliHertz, as getCenterFreq reports them) and the six
     * presets with their levels are fixed here, whereas a real device reports its own band count,
     * frequencies and presets.
     */
    static final int[] CENTER_FREQ = {60000, 230000, 910000, 3600000, 14000000};
    public static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk", "Rock"};
    public static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300},
            {500, 300, -200, 400, 400},
            {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0},
            {300, 0, 0, 200, -100},
            {500, 300, -100, 300, 500},
    };

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        int name = key.getInt(0);
        int index = key.limit() >= 8 ? key.getInt(4) : 0;
        switch (name) {
            case Equalizer.PARAM_LEVEL_RANGE:
                return Optional.of(shorts(MIN_LEVEL, MAX_LEVEL));
            case Equalizer.PARAM_BAND_LEVEL:
                // Any band's level and the current preset default to 0 here, whatever the band
                // index, whereas a real device reports its actual settings.
                return Optional.of(shorts((short) 0));
            case Equalizer.PARAM_CENTER_FREQ:
                return Optional.of(allocate(4).putInt(0, CENTER_FREQ[index]));
            case Equalizer.PARAM_CURRENT_PRESET:
                return Optional.of(shorts((short) 0));
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return Optional.of(shorts((short) PRESETS.length));
            case Equalizer.PARAM_GET_PRESET_NAME:
                byte[] text = PRESETS[index].getBytes(StandardCharsets.ISO_8859_1);
                ByteBuffer presetName = ByteBuffer.allocate(text.length + 1);
                presetName.put(text).put((byte) 0).rewind();
                return Optional.of(presetName);
        }
        return super.getDefaultParameter(parameter);
    }

    /** Choosing a preset sets the five band levels to the preset's. */
    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer key = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
        if (key.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
            short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
            for (int band = 0; band < CENTER_FREQ.length; band++) {
                byte[] bandKey = allocate(8).putInt(0, Equalizer.PARAM_BAND_LEVEL).putInt(4, band)
                        .array();
                byte[] level = shorts(PRESET_LEVELS[preset][band]).array();
                super.native_setParameter(bandKey.length, bandKey, level.length, level);
            }
        }
        return super.native_setParameter(psize, param, vsize, value);
    }

    private static ByteBuffer allocate(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    private static ByteBuffer shorts(short... values) {
        ByteBuffer buffer = allocate(2 * values.length);
        for (int i = 0; i < values.length; i++) buffer.putShort(2 * i, values[i]);
        return buffer;
    }
}
