package com.talvaria.sound.format.xm;

import com.talvaria.sound.SoundDevice;
import com.talvaria.sound.format.SoundFileFormat;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays Extended Module (.xm) files.
 *
 * Needs a SoundDevice in order to know the sample rate to render at.
 */
public class Xm extends SoundFileFormat {


        public String title = ""; // module name
        int[] patternOrder; // order to gather patterns
        int speed = 0; // ticks per row
        int bpm = 0;
        int tickCounter = 0; // how many times to play row
        int sampleRate = 0;
        int samplesPerTick;
        int orderIndex = 0; // which number to fetch from pattern order
        int patternIndex = 0; // which pattern to get data from
        int rowPos = 0;
        int volume = 128; // 0-128, good for increasing and decreasing volume
        private static final int VOLUME_STEP = 2;
        private int fadeState = -1; // are we do a volume fade?
        private int pendingSamples = 0; // samples of the last tick not yet written
        private Pattern[] patterns; // patterns.
        protected Instrument[] instruments;
        private Channel[] channels; // data / channel values (for effects, etc)


        /**
         * read a number of bytes out of the stream
         * @param in to read bytes out of
         * @param len number of bytes to read
         * @return the bytes read
         * @throws IOException if in fails.
         */
        public static final byte[] readBytes(InputStream in, int len) throws IOException {
                if (len < 0) throw new IOException("invalid length: " + len);
                byte[] buffer = new byte[Math.min(len, 8192)];
                int pos = 0;
                while (pos < len) {
                        if (pos == buffer.length) {
                                byte[] grown = new byte[(int) Math.min(len, 2L * buffer.length)];
                                System.arraycopy(buffer, 0, grown, 0, pos);
                                buffer = grown;
                        }
                        int count = in.read(buffer, pos, buffer.length - pos);
                        if (count < 0) throw new EOFException("unexpected end of xm data");
                        pos += count;
                }
                return buffer;
        }


        // read a little-endian int from byte data...
        public static final int readInt(byte[] bytes) {
                return readIntAt(bytes, 0);
        }


        // read a little-endian int from byte data...
        public static final int readIntAt(byte[] bytes, int pos) {
                return ((bytes[pos + 0] & 0xFF) << 0) + ((bytes[pos + 1] & 0xFF) << 8) + ((bytes[pos + 2] & 0xFF) << 16) + ((bytes[pos + 3] & 0xFF) << 24);
        }


        // read a little-endian unsigned short from byte data...
        public static final int readShort(byte[] bytes) {
                return readShortAt(bytes, 0);
        }


        // read a little-endian unsigned short from byte data...
        public static final int readShortAt(byte[] bytes, int pos) {
                return ((bytes[pos + 0] & 0xFF) << 0) + ((bytes[pos + 1] & 0xFF) << 8);
        }


        /**
         * read in an Xm file.
         *
         * Reads in whole thing!
         *
         * @param in to load xm from (buffered stream please!)
         * @throws IOException if load fails
         */
        public void load(InputStream in) throws IOException {
                // read in HEADER:
                readHeader(in);

                // patterns:
                for (int i = 0; i < patterns.length; i++) {
                        patterns[i] = new Pattern(in);
                }

                // instruments:
                for (int i = 0; i < instruments.length; i++) {
                        instruments[i] = new Instrument(in);
                }

                in.close();
        }


        /**
         * read in the module header including the pattern order table
         */
        private void readHeader(InputStream in) throws IOException {
                // header:
                byte[] baseName = "Extended Module: ".getBytes();                
                byte[] format = readBytes(in, baseName.length);

                // is this really a xm file?
                if (!new String(format).equalsIgnoreCase("Extended Module: ")) {
                        throw new IOException("This is not a xm file!");
                }

                // load title
                byte[] name = readBytes(in, 20);
                title = new String(name);

                in.read();
                readBytes(in, 20); // tracker data
                in.read(); // version
                in.read();
                // header size...
                readBytes(in, 4);

                patternOrder = new int[readShort(readBytes(in, 2))]; // length of order table
                readBytes(in, 2); // restart position, ignored
                channels = new Channel[readShort(readBytes(in, 2))]; // channels
                for (int i = 0; i < channels.length; i++) {
                        channels[i] = new Channel(this);
                }
                patterns = new Pattern[readShort(readBytes(in, 2))]; // pattern
                instruments = new Instrument[readShort(readBytes(in, 2))]; // instruments
                // flags
                readBytes(in, 2); // disgard...
                // default tempo
                speed = readShort(readBytes(in, 2));
                // default bpm
                bpm = readShort(readBytes(in, 2));
                if (bpm == 0) throw new IOException("invalid bpm in xm file");
                // pattern order table:
                byte[] order = readBytes(in, 256);
                if (patternOrder.length == 0 || patternOrder.length > order.length) {
                        throw new IOException("invalid pattern order length: " + patternOrder.length);
                }
                for (int i = 0; i < patternOrder.length; i++) {
                        patternOrder[i] = order[i] & 0xff; // pattern numbers are unsigned bytes
                        if (patternOrder[i] < 0 || patternOrder[i] >= patterns.length) {
                                throw new IOException("pattern order refers to a missing pattern: " + patternOrder[i]);
                        }
                }

                // to keep it clean, we repeat this here to find the first pattern.
                orderIndex = 0;
                patternIndex = patternOrder[orderIndex];
        }


        /**
         * plays it.
         *
         * @param buffer buffer to fill
         * @param offset where to start placing this data
         * @param length amount of samples requested.
         * @return length, or -1 once a fade out has finished
         */
        public int read(int[] buffer, int offset, int length) {
                int total = length;

                // read and perform special volume actions
                if (fadeState > 0) {
                        if (fadeState == 1) { // fade in
                                if (volume < 128 - VOLUME_STEP) {
                                        volume += VOLUME_STEP;
                                }
                                else {
                                        volume = 128;
                                        fadeState = -1;
                                }
                        }
                        // fade out to silence..
                        else {
                                if (volume < VOLUME_STEP) {
                                        volume = 0; // clean silence and stop..                                        
                                        fadeState = -1;
                                        return -1;
                                }
                                volume -= VOLUME_STEP;
                        }
                }

                // clean / reset buffer sorta..
                for (int i = offset; i < offset + length; i++) {
                        buffer[i] = 0;
                }

                // samples left over from the last tick of the previous read
                if (pendingSamples > 0) {
                        int len = pendingSamples > length ? length : pendingSamples;
                        // play actual stuff!
                        for (int j = 0; j < channels.length; j++) {
                                channels[j].mix(buffer, offset, len);
                        }
                        offset += len;
                        length -= len;
                        pendingSamples -= len;
                }

                // main loop:
                for (int i = offset; i < offset + length; i += samplesPerTick) {
                        // if time to advance row?:
                        if (--tickCounter <= 0) {
                                // do any effects that need to happen
                                for (int j = 0; j < channels.length; j++) {
                                        rowPos = channels[j].processRow(patterns[patternIndex], rowPos);
                                        // check if we are told to jump:
                                        if (channels[j].effect == 13) { // break pattern.
                                                // run data on the other channels:
                                                for (int k = j + 1; k < channels.length; k++) {
                                                        rowPos = channels[k].processRow(patterns[patternIndex], rowPos);
                                                }
                                                orderIndex++; // next pattern
                                                if (orderIndex == patternOrder.length) {
                                                        orderIndex = 0;
                                                }
                                                patternIndex = patternOrder[orderIndex];
                                                channels[j].effect = -1;
                                                rowPos = 0;
                                                // skip the rows before the break target row
                                                int rows = channels[j].breakRow;
                                                for (int k = 0; k < rows; k++) {
                                                        for (int x = 0; x < channels.length; x++) {
                                                                rowPos = channels[x].skipRow(patterns[patternIndex], rowPos);
                                                        }
                                                }
                                                break;
                                        }
                                }

                                // end of pattern: advance to the next order entry
                                if (rowPos == patterns[patternIndex].rows.length) {
                                        // done with pattern:
                                        rowPos = 0;
                                        orderIndex++; // next pattern
                                        if (orderIndex == patternOrder.length) {
                                                orderIndex = 0;
                                        }
                                        patternIndex = patternOrder[orderIndex];
                                }

                                tickCounter = speed; // ticks per row
                        }

                        // get number of samples to write:
                        int len = samplesPerTick;
                        if (len > ((offset + length) - i)) {
                                len = (offset + length) - i;
                                pendingSamples = samplesPerTick - len;
                        }

                        // perform interpolation and write data for this row:
                        for (int j = 0; j < channels.length; j++) {
                                channels[j].tick();
                                // put this data out:
                                channels[j].mix(buffer, i, len);
                        }
                }

                // done
                return total;
        }


        // determine samples per tick
        public void attach(SoundDevice info) {
                super.attach(info);
                sampleRate = info.getSampleRate();
                samplesPerTick = (5 * sampleRate) / (2 * bpm);
        }


        public void close() {
        }


        public String toString() {
                return "Extended Module";
        }


        /*
         * reset volume and cancel any fade
         */
        public final void prepare() {
                volume = 128;
                fadeState = -1;
        }


        public final void stop() {
                fadeState = 2; // fade out
        }


        public final void rewind() {
                // fade in
                if (fadeState == -1 && volume == 128) volume = 0;
                fadeState = 1;
        }


}
