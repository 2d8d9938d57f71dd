package com.talvaria.sound.format.xm;

/**
 * One segment between two envelope points.
 */
class EnvelopeSegment {


        float ticks;
        float slope;


}
