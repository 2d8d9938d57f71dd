/*
 * Output device contract driven by a packed format from DeviceConstants. SoundEngine configures
 * and opens each device once, then sets a source and starts it on each play call.
 */
package com.talvaria.sound;

import java.util.Dictionary;

public interface SoundDevice extends DeviceConstants {
    public void configure(int format)
            throws SoundException;

    public void open()
            throws SoundException;

    public void close();

    public int getSampleRate();

    public int getChannels();

    public int getFormatFlags();

    public int getFormat();

    public int setFormat(int format);

    public void setSource(AudioSource source);

    public void setProperties(Dictionary properties);

    public void start();

    public void stop();

}
