package com.talvaria.sound.format.xm;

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
 * held at half volume on its sustain point, fadeout 0x800), pattern 0 plays C-4 and breaks to row 2 of pattern 1, which plays G-4
 * there (E-4 on the skipped row 0) and releases it on row 3. At 8000 Hz, 125 BPM and speed 6 a row
 * is 960 samples.
 */
public class XmPlaybackTest {
    private static final int ROW = 960;

    private static byte[] module() {
        ByteBuffer xm = header(2, 1, 0, 1);
        pattern(xm, 4, new int[][] {{0, 49, 1}, {3, 0, 0, 0xD, 0x02}});
        pattern(xm, 16, new int[][] {{0, 53, 1}, {2, 56, 1}, {3, 97}});
        instrument(xm, 3, 0x800, 0, 64, 2, 32, 10, 32);
        return bytes(xm);
    }

    // one channel at speed 6 and 125 BPM, playing the patterns in the given order
    private static ByteBuffer header(int patterns, int instruments, int... order) {
        ByteBuffer xm = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        xm.put("Extended Module: test module         ".substring(0, 37).getBytes()).put((byte) 0x1a);
        xm.put(new byte[20]).putShort((short) 0x104).putInt(276);
        xm.putShort((short) order.length).putShort((short) 0).putShort((short) 1).putShort((short) patterns).putShort((short) instruments);
        xm.putShort((short) 1).putShort((short) 6).putShort((short) 125);
        for (int i = 0; i < 256; i++) xm.put((byte) (i < order.length ? order[i] : 0));
        return xm;
    }

    // a looped 32-frame square wave of +-100 at full volume; the envelope is given as x, y pairs
    // with its sustain point at 1, type is the envelope's on (1) and sustain (2) flags
    private static void instrument(ByteBuffer xm, int type, int fadeout, int... envelope) {
        xm.putInt(263).put(new byte[22]).put((byte) 0).putShort((short) 1).putInt(40).put(new byte[96]);
        ByteBuffer points = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : envelope) points.putShort((short) value);
        xm.put(points.array()).put(new byte[48]);
        xm.put(new byte[] {(byte) (envelope.length / 2), 0, 1, 0, 0, 0, 0, 0, (byte) type, 0, 0, 0, 0, 0});
        xm.putShort((short) fadeout).put(new byte[22]);
        xm.putInt(32).putInt(0).putInt(32).put(new byte[] {64, 0, 1, (byte) 128, 0, 0}).put(new byte[22]);
        int previous = 0;
        for (int i = 0; i < 32; i++) {
            int value = i < 16 ? 100 : -100;
            xm.put((byte) (value - previous));
            previous = value;
        }
    }

    private static byte[] bytes(ByteBuffer xm) {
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

    private static SunAudioDevice device(SoundFileFormat source, byte[] module) throws Exception {
        SunAudioDevice device = new SunAudioDevice();
        device.configure(0);
        source.load(new ByteArrayInputStream(module));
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
        int[] samples = play(device(SoundFileFormat.createFormat(".xm"), module()), 16 * ROW);
        assertEquals("C-4", 261.6, pitch(samples, 0, 4 * ROW), 8);
        assertEquals("G-4 on row 2 of the next pattern", 392.0, pitch(samples, 4 * ROW, ROW), 12);
        int loudest = 0;
        for (int i = ROW; i < 4 * ROW; i++) loudest = Math.max(loudest, Math.abs(samples[i]));
        assertEquals("a quarter of full scale held at half volume", 3200, loudest);
        // key-off on row 3 of the second pattern; a tick is ROW / 6 samples
        int sounding = 0;
        for (int i = 5 * ROW + 14 * ROW / 6; i < 5 * ROW + 15 * ROW / 6; i++) sounding = Math.max(sounding, Math.abs(samples[i]));
        assertTrue("fading in the 15th tick after key-off", sounding > 0);
        for (int i = 5 * ROW + 15 * ROW / 6; i < 16 * ROW; i++) assertEquals("a fadeout of 0x800 silent after 16 ticks", 0, samples[i]);
    }

    @Test
    public void aNoteWithoutEnvelopeAfterAnEnvelopeThatEndedAtZeroIsHeard() throws Exception {
        ByteBuffer xm = header(1, 2, 0);
        pattern(xm, 8, new int[][] {{0, 49, 1}, {4, 49, 2}});
        instrument(xm, 1, 0, 0, 64, 2, 0);
        instrument(xm, 0, 0);
        int[] samples = play(device(SoundFileFormat.createFormat(".xm"), bytes(xm)), 8 * ROW);
        int loudest = 0;
        for (int i = 4 * ROW; i < 8 * ROW; i++) loudest = Math.max(loudest, Math.abs(samples[i]));
        assertEquals("full volume, as on a fresh channel", 6400, loudest);
    }

    @Test
    public void stopFadesOutUntilReadEnds() throws Exception {
        Xm xm = (Xm) SoundFileFormat.createFormat(".xm");
        SunAudioDevice device = device(xm, module());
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
