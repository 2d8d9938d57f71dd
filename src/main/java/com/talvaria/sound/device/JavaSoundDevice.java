package com.talvaria.sound.device;

import com.talvaria.sound.AbstractDevice;
import com.talvaria.sound.SampleWriter;
import com.talvaria.sound.SoundException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Audio output through the javax.sound.sampled API, using signed PCM data.
 *
 * @see com.talvaria.sound.AbstractDevice
 * @see SunAudioDevice
 */
public class JavaSoundDevice extends AbstractDevice implements Runnable {


        final static int BUFFER_BYTES = 5 * 1024;
        final static int BLOCK_SAMPLES = BUFFER_BYTES / 10;

        volatile Thread thread;
        SampleWriter converter;
        SourceDataLine line;            // thing out to

        static Class  sourceDataLineClass; // cached result of lookupClass


        /**
         * @return 255
         */
        public int getSilenceValue() {
                return 0xff;
        }


        public String toString() {
                return "JavaSound Audio Out";
        }


        public void open() throws SoundException {
                thread = new Thread(this);
                thread.setName(toString());
                thread.start();
                thread.setPriority(Thread.MAX_PRIORITY);
        }


        /**
         * signals the output thread to finish.
         */
        public void close() {
                thread = null;
        }


        /**
         * applies the format, opens the output line and creates the sample converter.
         * @param channels format passed to the base class
         */
        public void configure(int channels) throws SoundException {
                super.configure(channels);
                openLine();
                converter = SampleWriter.forFormat(getFormat()); 
                if (line == null) {
                        throw new SoundException("cannot open line output");
                }
        }


        //
        // Volume Controls
        //
        public float getGain() { return  getGainControl().getValue(); }
        public float getMaxGain() { return  getGainControl().getMaximum(); }
        public float getMinGain() { return getGainControl().getMinimum(); }
        public void setGain(float f) {  getGainControl().setValue(f); }
        public FloatControl getGainControl() { return (FloatControl)line.getControl(FloatControl.Type.MASTER_GAIN); }


        //
        // MAIN thread loop:
        //
        public final void run() {
                int size = BLOCK_SAMPLES;

                int[] fdata = new int[size];
                byte[] bdata = new byte[fdata.length * getFrameSize()];

                line.start();
                while (thread != null) {

                        // wait while output is halted, unless close ends the thread
                        while (isEnabled() && thread != null) {
                                try {
                                        Thread.sleep(10);
                                }
                                catch (Exception x) { }
                        }

                        System.currentTimeMillis();

                        // our job here is to pull data out of the source and into the device...:

                        // A) read samples from 'source' as ints, which may be fewer than requested if
                        // source is at the end:
                        int len = source.read(fdata, 0, fdata.length);

                        // B) convert int samples to byte[];
                        converter.writeSamples(fdata, 0, bdata, 0, len);

                        // C) write the output; the line may accept less than asked for in one call.
                        int off = 0;
                        int written;
                        for (int left = len * getFrameSize(); left > 0; left -= written) {
                                written = line.write(bdata, off, left);
                                off += written;
                        }

                        if (len < fdata.length) {
                                setEnabled(true); // less then asked for == end of song
                        }
                } // thread loop


                // close the line
                closeLine();
        }


        //
        // Class.forName()them
        //
        void openLine() throws SoundException  {
                AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, getSampleRate(), getBitDepth(), getChannels(), getFrameSize(), getSampleRate(), false);
                DataLine.Info info = new DataLine.Info(sourceDataLineClass == null ? sourceDataLineClass = lookupClass("javax.sound.sampled.SourceDataLine") : sourceDataLineClass, format);;


                if (!AudioSystem.isLineSupported(info)) {
                        throw new SoundException("unsupported: " + info.toString());
                }
                try {
                        line = (SourceDataLine) AudioSystem.getLine(info);
                        line.open(format);
                }
                catch (LineUnavailableException x) {
                        throw new SoundException("Unable to open the line: " + x);
                }
        }


        /**
         * close the output line
         */
        void closeLine()
        {
                if (line != null) {
                        if (thread != null) {
                                line.drain();
                        }
                        line.stop();
                        line.close();
                        line = null;
                }
        }


        /**
         * start output
         */
        public final void start() {
                setEnabled(false);
        }


        /**
         * stop output
         */
        public final void stop() {
                setEnabled(true);
        }


        /** loads a class by name */
        static Class lookupClass(String name) {
                try {
                        return Class.forName(name);
                }
                catch (ClassNotFoundException cnfx) {
                        throw new NoClassDefFoundError(cnfx.getMessage());
                }
        }


}
