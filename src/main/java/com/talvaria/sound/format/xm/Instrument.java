/*
 * Reads one XM instrument from a stream through Xm's little-endian helpers. With zero samples it
 * skips the rest of the header and leaves points and segments null. Otherwise it builds the
 * envelope points and per-segment slopes, keeps the sustain, loop and fadeout fields, and then
 * reads every sample header before any sample data, since that is the order they appear in the
 * stream.
 */
package com.talvaria.sound.format.xm;

import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;

/**
 * Instruments are groups of samples and envelopes.
 */
class Instrument {


        Sample[] samples;
        // envelopes/envelopeish things
        Point[] points;
        /**
         * Holds pointCount entries, but only the first pointCount - 1 are filled, because each
         * segment joins a point to the next one.
         */
        EnvelopeSegment[] segments;
        int fadeout;
        int sustainPoint;
        int loopStart;
        int loopEnd;
        int loopType;


        /**
         * reads an instrument header followed by its samples.
         * @throws IOException
         */
        public Instrument(InputStream in) throws IOException {
                int headerSize = Xm.readInt(Xm.readBytes(in, 4));
                Xm.readBytes(in, 22); // name
                in.read();
                samples = new Sample[Xm.readShort(Xm.readBytes(in, 2))]; // number of samples.

                if (samples.length == 0) {
                        // The size field, name, single byte and sample count already consumed add
                        // up to 29 bytes.
                        Xm.readBytes(in, headerSize - 29);
                        return;
                }

                // Each sample header must be 40 bytes long, which is the amount Sample's
                // constructor reads.
                if (Xm.readInt(Xm.readBytes(in, 4)) != 40) throw new IOException("samplesize != 40!");

                Xm.readBytes(in, 96);
                // Holds up to 12 points of two 16-bit values each; the next 48-byte block is
                // skipped.
                byte[] pointBuffer = Xm.readBytes(in, 48);
                Xm.readBytes(in, 48);
                // read in points

                int pointCount = in.read();
                // At 4 bytes per point, the count may not exceed 12, so the parse loop stays
                // inside pointBuffer.
                if (pointCount < 0 || pointCount * 4 > pointBuffer.length) {
                        throw new IOException("invalid envelope point count: " + pointCount);
                }

                points = new Point[pointCount];
                segments = new EnvelopeSegment[pointCount];

                int pointIndex = 0;
                for (int i = 0; i < pointCount; i++) {
                        points[i] = new Point();
                        points[i].x = Xm.readShortAt(pointBuffer, pointIndex);
                        pointIndex += 2;
                        points[i].y = Xm.readShortAt(pointBuffer, pointIndex);
                        pointIndex += 2;
                }

                for (int i = 0; i < pointCount - 1; i++) {
                        segments[i] = new EnvelopeSegment();
                        // For points (0,64) and (10,32), slope is (64-32)/(0-10) = -3.2 and ticks
                        // is 10.
                        segments[i].slope = (points[i + 0].y - points[i + 1].y) / (float) (points[i + 0].x - points[i + 1].x);
                        // num of ticks
                        segments[i].ticks = points[i + 1].x - points[i + 0].x;
                }

                // The single reads around the kept fields step past bytes this class does not
                // store.
                in.read();

                sustainPoint = in.read();
                loopStart = in.read();
                loopEnd = in.read();

                in.read();
                in.read();
                in.read();

                loopType = in.read();

                in.read();
                in.read();
                in.read();
                in.read();
                in.read();

                // A 16-bit little-endian value followed by 22 bytes of padding.
                fadeout = Xm.readShort(Xm.readBytes(in, 2));
                Xm.readBytes(in, 22); // pad it

                for (int i = 0; i < samples.length; i++) {
                        samples[i] = new Sample(in);
                }

                // read the data from the samples...
                for (int i = 0; i < samples.length; i++) {
                        // The data of all samples follows the last sample header, so it is read
                        // only after the whole header loop has run.
                        samples[i].readData(in);
                }

        }


}
