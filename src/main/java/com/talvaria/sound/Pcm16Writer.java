/*
 * Writes the low 16 bits of each int as two little-endian bytes, one int per frame; 0x1234 becomes
 * 0x34, 0x12.
 */
package com.talvaria.sound;

class Pcm16Writer extends SampleWriter {
    public final void writeSamples(
            int systemSamples[], int sysOff,
            byte[] soundBuffer, int buffOffset,
            int numberFramesTransferred) {
        for (int i = 0; i < numberFramesTransferred; i++) {
            int lowByte = systemSamples[sysOff + i];
            soundBuffer[buffOffset++] = (byte) (lowByte & 0xFF);
            soundBuffer[buffOffset++] = (byte) ((lowByte >> 8) & 0xFF);
        }
    }
}
