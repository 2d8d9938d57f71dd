package com.talvaria.sound.format.xm;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sample data from modules...
 */
class Sample {


        private int length = 0; // in bytes
        private int sampleBits = 0;
        int flags = 0;
        int loopLength = 0;
        int loopStart = 0;
        byte finetune = 0;
        byte relativeNote = 0;
        byte[] data;
        /**
         * volume of a sample.
         */
        int volume;


        /** read in a sample header; the sample data follows all headers
         * of the instrument and is read by readData.
         * @param in
         * @throws IOException
         */
        public Sample(InputStream in) throws IOException {
                length = Xm.readInt(Xm.readBytes(in, 4)); // in bytes
                loopStart = Xm.readInt(Xm.readBytes(in, 4));
                loopLength = Xm.readInt(Xm.readBytes(in, 4));
                volume = in.read();
                finetune = (byte) in.read();
                flags = in.read();

                sampleBits = (flags & 0x10) != 0 ? 16 : 8; // by flags&16 == 16;
                in.read();
                relativeNote = (byte) in.read();
                in.read();
                Xm.readBytes(in, 22);
        }


        /**
         * read in the delta-coded sample data, converting it to absolute 8 bit values.
         * @param in to read from
         * @throws IOException
         */
        public void readData(InputStream in) throws IOException {
                // read sample data!:
                if (sampleBits == 16) {
                        length >>= 1; // lengths are given in bytes, convert to samples
                        loopStart >>= 1;
                        loopLength >>= 1;
                        byte[] bytes = Xm.readBytes(in, 2 * length);
                        data = new byte[length];
                        int sample = 0;
                        for (int i = 0; i < data.length; i++) {
                                sample += Xm.readShortAt(bytes, i * 2);
                                data[i] = (byte) (sample >> 8);
                        }
                }
                else {
                        // read 8 bit:
                        data = Xm.readBytes(in, length);
                        int sample = 0;
                        for (int i = 0; i < data.length; i++) {
                                // add up the deltas
                                sample += data[i] & 255;
                                data[i] = (byte) (sample);
                        }
                }
        }


}
