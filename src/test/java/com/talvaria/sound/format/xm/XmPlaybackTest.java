package com.talvaria.sound.format.xm;

import com.talvaria.sound.SoundEngine;
import com.talvaria.sound.device.SunAudioDevice;
import com.talvaria.sound.format.SoundFileFormat;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A module made here: one instrument (a looped 32-frame square wave of +-100, a volume envelope
 * held at half volume on its sustain point, fadeout), pattern 0 plays C-4 and breaks to row 2 of pattern 1, which plays G-4
 * there (E-4 on the skipped row 0) and releases it on row 3. At 8000 Hz, 125 BPM and speed 6 a row
 * is 960 samples.
 */
public class XmPlaybackTest {
    private static final int ROW = 960;

    private static byte[] module() {
        ByteBuffer xm = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        xm.put("Extended Module: test module         ".substring(0, 37).getBytes()).put((byte) 0x1a);
        xm.put(new byte[20]).putShort((short) 0x104).putInt(276);
        xm.putShort((short) 2).putShort((short) 0).putShort((short) 1).putShort((short) 2).putShort((short) 1);
        xm.putShort((short) 1).putShort((short) 6).putShort((short) 125);
        xm.put(new byte[] {0, 1}).put(new byte[254]);
        pattern(xm, 4, new int[][] {{0, 49, 1}, {3, 0, 0, 0xD, 0x02}});
        pattern(xm, 16, new int[][] {{0, 53, 1}, {2, 56, 1}, {3, 97}});
        xm.putInt(263).put(new byte[22]).put((byte) 0).putShort((short) 1).putInt(40).put(new byte[96]);
        ByteBuffer points = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        points.putShort((short) 0).putShort((short) 64).putShort((short) 2).putShort((short) 32);
        points.putShort((short) 10).putShort((short) 0);
        xm.put(points.array()).put(new byte[48]);
        xm.put(new byte[] {3, 0, 1, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0}).putShort((short) 0x1000).put(new byte[22]);
        xm.putInt(32).putInt(0).putInt(32).put(new byte[] {64, 0, 1, (byte) 128, 0, 0}).put(new byte[22]);
        int previous = 0;
        for (int i = 0; i < 32; i++) {
            int value = i < 16 ? 100 : -100;
            xm.put((byte) (value - previous));
            previous = value;
        }
        byte[] bytes = new byte[xm.position()];
        xm.flip();
        xm.get(bytes);
        return bytes;
    }

    // cells are {row, note, instrument, effect, parameter}, for channel 0 of one channel
    private static void pattern(ByteBuffer xm, int rows, int[][] cells) {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        for (int row = 0; row < rows; row++) {
            int[] cell = {0, 0, 0, 0, 0};
            for (int[] given : cells) {
                if (given[0] == row) System.arraycopy(given, 1, cell, 0, given.length - 1);
            }
            packed.write(0x80 | (cell[0] > 0 ? 1 : 0) | (cell[1] > 0 ? 2 : 0) | (cell[2] > 0 ? 8 : 0) | (cell[3] > 0 ? 16 : 0));
            for (int i = 0; i < 4; i++) {
                if (cell[i] > 0) packed.write(cell[i]);
            }
        }
        xm.putInt(9).put((byte) 0).putShort((short) rows).putShort((short) packed.size()).put(packed.toByteArray());
    }

    private static SunAudioDevice device(SoundFileFormat source) throws Exception {
        SunAudioDevice device = new SunAudioDevice();
        device.configure(0);
        source.load(new ByteArrayInputStream(module()));
        source.attach(device);
        device.setSource(source);
        source.prepare();
        device.start();
        return device;
    }

    // reads samples through the device's stream, checking both halves carry the same sample
    private static int[] play(SunAudioDevice device, int count) {
        int[] samples = new int[count];
        byte[] bytes = new byte[ROW / 2];
        for (int pos = 0; pos < count; pos += bytes.length) {
            device.stream.read(bytes, 0, bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                int value = device.stream.samples[i];
                assertEquals((short) value, value >> 16);
                samples[pos + i] = (short) value;
            }
        }
        return samples;
    }

    // tone frequency from the sign changes of a stretch of samples
    private static double pitch(int[] samples, int from, int count) {
        int changes = 0;
        for (int i = from + 1; i < from + count; i++) {
            if ((samples[i] < 0) != (samples[i - 1] < 0)) changes++;
        }
        return changes * 8000.0 / 2 / count;
    }

    @Test
    public void playsNotesBreaksPatternsAndReleases() throws Exception {
        assertTrue(new SoundEngine(1, 2, 10, 22).loadStream(new ByteArrayInputStream(module()), ".xm", 5, false));
        int[] samples = play(device(SoundFileFormat.createFormat(".xm")), 16 * ROW);
        assertEquals("C-4", 261.6, pitch(samples, 0, 4 * ROW), 8);
        assertEquals("G-4 on row 2 of the next pattern", 392.0, pitch(samples, 4 * ROW, ROW), 12);
        int loudest = 0;
        for (int i = ROW; i < 4 * ROW; i++) loudest = Math.max(loudest, Math.abs(samples[i]));
        assertEquals("a quarter of full scale held at half volume", 3200, loudest);
        for (int i = 8 * ROW; i < 16 * ROW; i++) assertEquals("silent after key-off", 0, samples[i]);
    }

    @Test
    public void stopFadesOutUntilReadEnds() throws Exception {
        Xm xm = (Xm) SoundFileFormat.createFormat(".xm");
        SunAudioDevice device = device(xm);
        play(device, ROW);
        xm.stop();
        int previous = Integer.MAX_VALUE;
        for (int read = 0; read < 4; read++) {
            int level = 0;
            for (int value : play(device, ROW / 2)) level = Math.max(level, Math.abs(value));
            assertTrue("falling level", level < previous);
            previous = level;
        }
        for (int read = 0; device.stream.lastRead >= 0; read++) {
            assertTrue("read ends", read < 100);
            play(device, ROW / 2);
        }
        assertEquals(0, xm.volume);
        assertTrue("the device halts", device.isEnabled());
    }
}
