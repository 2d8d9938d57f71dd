package com.talvaria.sound;

public interface DeviceConstants {

    public static final String COMPONENT_KEY = "component";
    public static final String HWND_KEY = "hwnd";

    /**
     * Rate codes live in the low five bits. No channel, depth or encoding bit falls inside them.
     */
    public static final int RATE_MASK = 0x1F;
    //Sample rates
    public static final int RATE_44100 = 16;
    public static final int RATE_22050 = 17;
    public static final int RATE_11025 = 18;
    public static final int RATE_8000 = 19;

    // Channels (CHANNELS_2 doubles as the channel mask)
    public static final int CHANNELS_2 = (1 << 9) | (1 << 5);
    /**
     * Bit 9 marks the channel count as set and bit 5 adds the second channel.
     */
    public static final int CHANNELS_1 = (1 << 9);
    public static final int CHANNELS_2_ALT = (1 << 9) | (1 << 5);

    // Sample formats (BITS_16 doubles as the bit depth mask)
    public static final int BITS_16 = (1 << 10) | (1 << 6);
    /**
     * Bit 10 marks the depth as set and bit 6 selects 16 bits. Bit 6 without bit 10 reads as depth
     * 0.
     */
    public static final int BITS_8 = (1 << 10);
    public static final int BITS_16_ALT = (1 << 10) | (1 << 6);

    // Format bits
    public static final int ENCODING_FLAGS = (1 << 11) | (1 << 7);
    public static final int SIGNED_FLAG = (1 << 11);

    public static final int ENCODING_FLAGS_ALT = (1 << 11) | (1 << 7);

    public static final int RATE_CLEAR_MASK = ~RATE_MASK;

    // Formats
    public static final int FORMAT_PCM16_STEREO =
            SIGNED_FLAG | CHANNELS_2 | BITS_16;
    /**
     * FORMAT_PCM16_STEREO is 0xE60 and FORMAT_PCM16 is 0xC40. A rate can be ORed in and removed again
     * with ~RATE_MASK.
     */
    public static final int FORMAT_PCM16 =
            SIGNED_FLAG | CHANNELS_1 | BITS_16;

    /**
     * Sets both encoding bits, giving 0xE80.
     */
    public static final int FORMAT_PCM8 =
            ENCODING_FLAGS_ALT | CHANNELS_1 | BITS_8;

    /**
     * MODE_DEFAULT is 0xE60 | 16 = 0xE70. The stereo modes all reach Pcm32Writer through
     * SampleWriter.forFormat.
     */
    public static final int MODE_DEFAULT = FORMAT_PCM16_STEREO | RATE_44100;
    public static final int MODE_22 = FORMAT_PCM16_STEREO | RATE_22050;
    public static final int MODE_11 = FORMAT_PCM16_STEREO | RATE_11025;
    public static final int MONO_MODE_44 = FORMAT_PCM16 | RATE_44100;
    public static final int MONO_MODE_22 = FORMAT_PCM16 | RATE_22050;
    public static final int MONO_MODE_11 = FORMAT_PCM16 | RATE_11025;
    public static final int MODE_PCM8_8000 = FORMAT_PCM8 | RATE_8000;
}
