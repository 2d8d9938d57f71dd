package com.talvaria.sound.device;

import com.talvaria.sound.AbstractDevice;
import com.talvaria.sound.AudioSource;
import com.talvaria.sound.SampleWriter;
import com.talvaria.sound.SoundException;

import java.io.InputStream;

import sun.audio.AudioPlayer;

/**
 * Audio output through the sun.audio package's AudioPlayer.
 * It always uses one fixed format.
 *
 * @see com.talvaria.sound.AbstractDevice
 * @see JavaSoundDevice
 */
public class SunAudioDevice extends AbstractDevice {

        protected AudioSource source;
        public SampleStream stream = new SampleStream(this);
        SampleWriter converter;


        /** sets the source the stream reads samples from.
         */
        public void setSource(AudioSource source) {
                this.source = source;
        }


        public SunAudioDevice() {
                System.out.println("SunAudioDevice creating....");
        }


        /**
         * applies the fixed format and creates the sample converter.
         *
         * @param  format ignored, see setFormat
         * @see  JavaSoundDevice
         */
        public void configure(int format) throws SoundException {
                setFormat(format);
                converter = SampleWriter.forFormat(getFormat());
        }


        /**
         * override as only one format is supported.
         * @param format will be ignored and replaced by the fixed format
         * @return applied format
         */
        public int setFormat(int format) {
                return super.setFormat(3731);
        }


        /** starts playing the sample stream
         */
        public void open() {
                try {
                        AudioPlayer.player.start(stream);
                        ((Thread) AudioPlayer.player).setPriority(Thread.MAX_PRIORITY);
                }
                catch (Exception x) {
                        System.out.println("SunAudioDevice " + x);
                }
        }


        public String toString() {
                return "JDK 1.1 sun.audio, Audio Out";
        }


        /**
         * stops playing the sample stream
         */
        public final void close() {
                AudioPlayer.player.stop(stream);
        }


        /** resume output
         */
        public final void start() {
                setEnabled(false);
        }


        /** halt output
         */
        public final void stop() {
                setEnabled(true);
        }


        /**
         * stream the audio player reads converted samples from.
         */
        public static class SampleStream extends InputStream {

                public int length;
                public int[] samples;
                public byte[] silence;
                public int position;
                private final SunAudioDevice info; // the device this stream belongs to

                public int lastRead;


                public SampleStream(SunAudioDevice info) {
                        this.info = info;

                        length = 256 * 2;
                        samples = new int[length];
                        silence = new byte[length];
                        position = 0;
                        try { close(); } catch (Exception x){System.out.println("colse error " + x);}
                        fillSilence();
                }


                /** fill the silence buffer with the silence value.
                 */
                public final void fillSilence() {
                        for (int i = 0; i < length; i++) {
                                silence [i] = (byte) (255);        
                        }
                }


                /** single byte reads always return silence.
                 */
                public final int read() {
                        return 255;
                }


                /** reads samples from the source and converts them into bytes,
                 * padding with silence when the source has less data.
                 */
                public final int read(byte[] bytes, int offset, int bytesLength) {
                        if (bytesLength > length) {
                                length = bytesLength;
                                samples = new int[length];
                                silence = new byte[length];
                                fillSilence();
                        }
                        if (info.enabled) {
                                System.arraycopy(silence, 0, bytes, offset, bytesLength);
                                return bytesLength;
                        }
                        
                        lastRead = info.source.read(samples, 0, bytesLength);
                        if (lastRead == bytesLength) {
                                info.converter.writeSamples(samples, 0, bytes, offset, lastRead);
                                return bytesLength;
                        }

                        else if (lastRead <= 0) {
                                System.arraycopy(silence, 0, bytes, offset, bytesLength);
                                info.setEnabled(true);
                                return bytesLength; // silence          
                        }
                        
                        else if ((bytesLength - lastRead) < 30){
                                info.converter.writeSamples(samples, 0, bytes, offset, lastRead);
                                while (lastRead < bytesLength) bytes[offset + lastRead++]=(byte) (255);
                                return bytesLength;
                        }
                        
                        info.converter.writeSamples(samples, 0, bytes, offset, lastRead);
                        System.arraycopy(silence, 0, bytes, offset + lastRead, bytesLength - lastRead);
                        return bytesLength; // silence
                }


        } // stream


}
