package com.talvaria.sound.format.xm;

import java.awt.Point;

/**
 * One channel of a module: the sample it plays, its volume, envelope and fadeout.
 */
class Channel {


        int effect = -1; // effect of the current row, 13 breaks the pattern
        int breakRow = 0; // row to start the next pattern at
        private Xm xm;
        private Instrument instrument;
        private Sample sample; // playing sample, null when silent
        private double position; // in sample frames
        private double step; // sample frames per output sample
        private boolean backwards; // ping-pong loop running back
        private int volume; // 0-64
        private int envelopeVolume = 64; // 0-64
        private int envelopePoint;
        private int envelopeTicks; // ticks since envelopePoint
        private int fadeVolume; // 0-32768
        private boolean keyOff;


        public Channel(Xm xm) {
                this.xm = xm;
        }


        /**
         * plays the cell of this channel at rowPos.
         * @return the position of the next cell
         */
        public int processRow(Pattern pattern, int rowPos) {
                int[] cell = pattern.rows[rowPos];
                int note = cell[0];
                int param = cell[4];
                effect = cell[3];

                if (cell[1] > 0 && cell[1] <= xm.instruments.length) {
                        instrument = xm.instruments[cell[1] - 1];
                        if (instrument.samples.length > 0) volume = instrument.samples[0].volume;
                }
                if (note == 97) {
                        keyOff = true;
                }
                else if (note > 0 && instrument != null && instrument.samples.length > 0) {
                        sample = instrument.samples[0];
                        // XM linear frequency: C-4 plays the sample at 8363 Hz
                        double period = 7680 - (note - 1 + sample.relativeNote) * 64 - sample.finetune / 2.0;
                        step = 8363 * Math.pow(2, (4608 - period) / 768) / xm.sampleRate;
                        position = 0;
                        backwards = false;
                        envelopePoint = 0;
                        envelopeTicks = 0;
                        envelopeVolume = 64;
                        fadeVolume = 32768;
                        keyOff = false;
                }

                if (cell[2] >= 0x10 && cell[2] <= 0x50) volume = cell[2] - 0x10;
                if (effect == 0xC) {
                        volume = Math.min(param, 64);
                }
                else if (effect == 0xD) {
                        breakRow = (param >> 4) * 10 + (param & 0x0F);
                }
                else if (effect == 0xF) {
                        if (param < 32) {
                                xm.speed = param;
                        }
                        else {
                                xm.bpm = param;
                                xm.samplesPerTick = (5 * xm.sampleRate) / (2 * xm.bpm);
                        }
                }
                return rowPos + 1;
        }


        public int skipRow(Pattern pattern, int rowPos) {
                return rowPos + 1;
        }


        /**
         * advances the volume envelope and, after key-off, the fadeout by one tick.
         */
        public void tick() {
                if (instrument == null || instrument.points == null) return;
                Point[] points = instrument.points;
                boolean envelopeOn = (instrument.loopType & 1) != 0 && points.length > 0;
                if (envelopeOn) {
                        envelopeVolume = points[envelopePoint].y;
                        if (envelopePoint < points.length - 1) {
                                EnvelopeSegment segment = instrument.segments[envelopePoint];
                                envelopeVolume += (int) (segment.slope * envelopeTicks);
                                boolean sustained = (instrument.loopType & 2) != 0 && !keyOff
                                                && envelopePoint == instrument.sustainPoint && envelopeTicks == 0;
                                if (!sustained && ++envelopeTicks >= segment.ticks) {
                                        envelopePoint++;
                                        envelopeTicks = 0;
                                }
                                if ((instrument.loopType & 4) != 0 && envelopePoint == instrument.loopEnd && envelopeTicks == 0) {
                                        envelopePoint = instrument.loopStart;
                                }
                        }
                }
                if (keyOff) {
                        // without an envelope, key-off cuts the note
                        fadeVolume = envelopeOn ? Math.max(fadeVolume - instrument.fadeout, 0) : 0;
                }
        }


        /**
         * adds len samples of the playing sample to buffer from offset, the same value in both
         * 16-bit halves of each int.
         */
        public void mix(int[] buffer, int offset, int len) {
                if (sample == null) return;
                // at most 8192 a channel, so four full channels reach the 16-bit limit
                int gain = (volume * envelopeVolume * (fadeVolume >> 9) * xm.volume) >> 13;
                int loopType = sample.loopLength > 0 ? sample.flags & 3 : 0;
                int loopEnd = sample.loopStart + sample.loopLength;
                for (int i = offset; i < offset + len; i++) {
                        int mixed = (short) buffer[i] + ((sample.data[(int) position] * gain) >> 6);
                        mixed = Math.max(-32768, Math.min(32767, mixed));
                        buffer[i] = (mixed & 0xFFFF) | (mixed << 16);

                        position += backwards ? -step : step;
                        if (loopType == 1) {
                                while (position >= loopEnd) position -= sample.loopLength;
                        }
                        else if (loopType == 2) {
                                if (position >= loopEnd) {
                                        position = 2 * loopEnd - position - 1;
                                        backwards = true;
                                }
                                else if (backwards && position < sample.loopStart) {
                                        position = 2 * sample.loopStart - position;
                                        backwards = false;
                                }
                        }
                        else if (position >= sample.data.length) {
                                sample = null; // no loop: the note ends
                                return;
                        }
                }
        }


}
