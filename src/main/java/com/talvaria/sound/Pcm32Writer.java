/*
 * Writes each int as four little-endian bytes, one int per frame; SampleWriter picks it for 16-bit
 * stereo. 0x11223344 becomes 0x44, 0x33, 0x22, 0x11.
 */
package com.talvaria.sound;

class Pcm32Writer extends SampleWriter {
    public final void writeSamples(
            int systemSamples[], int sysOff,
            byte[] soundBuffer, int buffOffset,
            int numberFramesTransferred) {
        for (int i = 0; i < numberFramesTransferred; i++) {
            int higherHalf = systemSamples[sysOff + i];
            soundBuffer[buffOffset++] = (byte) (higherHalf & 0xFF);
            soundBuffer[buffOffset++] = (byte) ((higherHalf >> 8) & 0xFF);
            soundBuffer[buffOffset++] = (byte) ((higherHalf >> 16) & 0xFF);
            soundBuffer[buffOffset++] = (byte) ((higherHalf >> 24) & 0xFF);
        }
    }
}
