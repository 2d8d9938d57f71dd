/*
 * Base for sound devices that keeps one packed format int and decodes it. The rate sits in the low
 * five bits, while channels, bit depth and encoding flags are each read by ANDing with a two-bit
 * mask. Subclasses supply open and close. configure and setFormat store the int unchecked,
 * setSource keeps the source for subclasses, and start, stop and setProperties do nothing here.
 */
package com.talvaria.sound;

import java.util.Dictionary;

public abstract class AbstractDevice implements SoundDevice {
    public int format;
    public boolean enabled = true;
    protected AudioSource source;

    public void configure(int format) throws SoundException {
        setFormat(format);
    }

    public abstract void open() throws SoundException;

    public abstract void close();

    public int getSampleRate() {
        // Only the rate codes 16 to 19 map to a rate; any other low-five-bit value, including 0,
        // gives 0.
        switch (format & RATE_MASK) {
            case RATE_44100:
                return 44100;
            case RATE_22050:
                return 22050;
            case RATE_11025:
                return 11025;
            case RATE_8000:
                return 8000;
            default:
                return 0;
        }
    }

    public int getBitDepth() {
        // The mask leaves 0x440 for 16-bit or 0x400 for 8-bit; MODE_DEFAULT (0xE70) gives 0x440,
        // hence 16.
        switch (format & BITS_16) {
            case BITS_16:
                return 16;
            case BITS_8:
                return 8;
            default:
                return 0;
        }
    }

    public int getChannels() {
        switch (format & CHANNELS_2) {
            case CHANNELS_1:
                return 1;
            case CHANNELS_2:
                return 2;
            default:
                return 0;
        }
    }

    public int getFrameSize() {
        // 16 bits and 2 channels give 16 / 8 * 2 = 4 bytes; an unknown depth or channel code makes
        // it 0.
        return getBitDepth() / 8 * getChannels();
    }

    public int getFormatFlags() {
        return format & ENCODING_FLAGS;
    }

    public int getFormat() {
        return format;
    }

    public int setFormat(int format) {
        this.format = format;
        return getFormat();
    }

    public void setSource(AudioSource source) {
        this.source = source;
    }

    public void setProperties(Dictionary properties) {
    }

    public void start() {
    }

    public void stop() {
    }

    public final synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

}
