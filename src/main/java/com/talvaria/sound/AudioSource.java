/*
 * Sample producer: read fills an int array; the engine attaches, prepares, rewinds, stops and
 * closes it.
 */
package com.talvaria.sound;

public interface AudioSource {
    public int read(
            int[] systemSamples, int offset, int size);

    public void attach(SoundDevice device);

    public void close();

    public void rewind();

    public void stop();

    public void prepare();

}
