/*
 * Writes four samples from index 1 as 8 kHz mu-law bytes: only each sample's low 16 bits count, so
 * 0x7fff0000 encodes as 0, and the fifth byte stays untouched.
 */
package com.talvaria.sound;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class Pcm8WriterTest {
    @Test
    public void writesTheLowHalfAsMuLaw() {
        byte[] out = new byte[5];
        SampleWriter.forFormat(DeviceConstants.MODE_PCM8_8000)
                .writeSamples(new int[] {9, 0, 32767, -32768, 0x7fff0000}, 1, out, 0, 4);
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0x80, 0x00, (byte) 0xff, 0}, out);
    }
}
