package com.talvaria.sound;

class Pcm8Writer extends SampleWriter {
    /**
     * Writes the low 16 bits of each int as one G.711 mu-law byte per frame, so 0 becomes 255
     * (silence), 32767 becomes 0x80 and -32768 becomes 0x00.
     */
    public final void writeSamples(
            int systemSamples[], int sysOff,
            byte[] soundBuffer, int buffOffset,
            int numberFramesTransferred) {
        for (int i = 0; i < numberFramesTransferred; i++) {
            int sample = (short) systemSamples[sysOff + i];
            int sign = 0;
            if (sample < 0) {
                sign = 0x80;
                sample = -sample;
            }
            if (sample > 32635) sample = 32635;
            sample += 0x84;
            // the segment is the position of the highest set bit above bit 7
            int exponent = 7;
            while (exponent > 0 && (sample & (0x4000 >> (7 - exponent))) == 0) exponent--;
            int mantissa = (sample >> (exponent + 3)) & 0x0F;
            soundBuffer[buffOffset++] = (byte) ~(sign | (exponent << 4) | mantissa);
        }
    }
}
