/*
 * Converts int samples to device bytes; forFormat chooses the concrete writer from a packed
 * format.
 */
package com.talvaria.sound;

abstract public class SampleWriter implements DeviceConstants {
    abstract public void writeSamples(
            int systemSamples[], int sysOff,
            byte[] soundBuffer, int buffOffset,
            int numberFramesTransferred);

    public static SampleWriter forFormat(int format) {
        // Clearing the rate bits lets MODE_DEFAULT, MODE_22 and MODE_11 all map to the stereo
        // writer; other combinations return null.
        switch (format & ~RATE_MASK) {
            case FORMAT_PCM16_STEREO:
                return new Pcm32Writer();
            case FORMAT_PCM16:
                return new Pcm16Writer();
            case FORMAT_PCM8:
                return new Pcm8Writer();
            default:
                return null;
        }

    }
}
