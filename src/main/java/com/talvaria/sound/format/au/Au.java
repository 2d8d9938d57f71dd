/*
 * Reads an .au stream by parsing its big-endian header, buffering exactly dataSize bytes and
 * decoding them through a SampleDecoder into one int per sample. attach has to follow load,
 * because it needs the decoded samples and the header's rate and channel count to build pcm at the
 * device rate. It then releases samples. read copies packed frames out of pcm from readPos, and
 * prepare moves readPos back to the start.
 */
package com.talvaria.sound.format.au;

import com.talvaria.sound.SoundDevice;
import com.talvaria.sound.format.SoundFileFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays .au files, resampled to the attached device's sample rate.
 */
public class Au extends SoundFileFormat {


        private int sampleRate = 0;
        private int channels = 0;          // channel count of the file, used when resampling
        private int readPos = 0;
        /**
         * Decoded values to advance per output frame, so the channel count is folded in: for an
         * 8000 Hz stereo file on a 44100 Hz device it is 8000 / 44100 * 2, about 0.3628.
         */
        private double step = 0;
        /**
         * Output frame count of pcm, set in attach.
         */
        private int length;
        private InputStream input = null;

        /**
         * Decoded interleaved values from load; attach sets this to null once resampling is done.
         */
        private int[] samples;
        /**
         * One int per output frame, with the first channel in the low 16 bits and the second in
         * the high 16 bits.
         */
        private int[] pcm;

        private SampleDecoder decoder;


        /**
         * read in an au file from an input stream, buffering it fully,
         * then decode the buffered input to pcm.
         *
         * @throws IOException if the file is not an .au file or has an unknown encoding
         * @see com.talvaria.sound.AudioSource
         */
        public void load(InputStream in) throws IOException {
                input = in;

                // read in ".snd"
                byte[] magic = new byte[4];
                in.read(magic);
                if (!new String(magic).equals(".snd")) throw new IOException("this does not seem to be an .au file...");

                // read in header fields
                int headerSize = in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
                // Each header field is a 32-bit big-endian value built from four single-byte
                // reads, high byte first.
                int dataSize = in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
                int encoding = in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();

                // Only encoding 1 is accepted; any other value throws, so decoder is set whenever
                // loading continues.
                switch (encoding) {
                        case 1: decoder = new MuLawDecoder(); break;
                        default: throw new IOException("file has unknown encoding...");
                }

                sampleRate = in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
                channels = in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
                if (sampleRate <= 0 || channels <= 0 || dataSize < 0) throw new IOException("file has an invalid header...");

                // The magic and five fields already consumed take 24 bytes, and headerSize counts
                // from the start of the file.
                in.skip(headerSize - 24);

                // read in data:
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(dataSize, 8192));
                byte[] chunk = new byte[8192];

                int soFar = 0;
                // A read may return fewer bytes than asked, so the loop repeats until dataSize
                // bytes are buffered; -1 before that throws.
                while (soFar < dataSize) {
                        int count = 0;
                        try {
                                count = in.read(chunk, 0, Math.min(chunk.length, dataSize - soFar));
                                Thread.sleep(5);
                        }
                        catch (InterruptedException x) { System.out.println(x); }
                        if (count < 0) throw new IOException("unexpected end of .au data...");
                        buffer.write(chunk, 0, count);
                        soFar += count;
                }

                // decode it!:
                in.close();
                // For mu-law the result holds one int per data byte.
                samples = decoder.decode(buffer.toByteArray());
        }


        // read...
        public final int read(int[] data, int offset, int len) {

                int readFor = len;

                // Only the frames left are copied, e.g. length 100, readPos 90, len 20 copies 10
                // and returns 10; the next call returns -1.
                if (len > length - readPos) {
                        readFor = length - readPos;
                        if (readFor <= 0) return -1; // end of stream
                }

                System.arraycopy(pcm, readPos, data, offset, readFor);
                readPos += len;
                return readFor;

        }


        /**
         * calc step and resample data...
         */
        public void attach(SoundDevice info) {
                super.attach(info);
                step = ((double) sampleRate / info.getSampleRate()) * channels;
                // Rounded to the nearest frame: 16000 stereo values / 0.3628 gives 44100 frames.
                length = (int) ((samples.length / step) + .5);
                pcm = new int[length];
                resample();    // length us used
                // Because samples is cleared here, another attach needs a fresh load first.
                samples = null;  // free up memory..
                System.gc();
        }


        /**
         * resample to the device rate, putting each sample into both halves of an int.
         */
        public final void resample() {
                int pos = 0;
                // Nearest-lower sampling: the fractional position is truncated to an index on each
                // step.
                double i = 0; // the double counter
                if (channels == 2) {
                        while (pos < pcm.length && i < samples.length) {
                                int data = (int) i;
                                // Clearing the low bit moves the index to the first value of a
                                // stereo pair, and the check below stops when that pair's second
                                // value would fall past the end.
                                data >>= 1;
                                data <<= 1;
                                if (data + 1 >= samples.length) break;
                                pcm[pos] = (samples[data + 0] & 0xFFFF);
                                pcm[pos++] |= (samples[data + 1] << 16);
                                i += step;
                        }
                }
                else {
                        while (pos < pcm.length && i < samples.length) {
                                int data = samples[(int) i];
                                // Mono values are copied into both halves, so the packed frame
                                // carries the same sample twice.
                                pcm[pos] = (data & 0xFFFF);
                                pcm[pos++] |= (data << 16);
                                i += step;
                        }
                }
        }


        public void close() {
                try {
                        input.close();
                }
                catch (IOException x) {
                        x.printStackTrace();
                }
        }


        /**
         * @return "AU"
         */
        public String toString() {
                return "AU";
        }


        public final void prepare() {
                // Replays from the first frame of pcm.
                readPos = 0;
        }


}
