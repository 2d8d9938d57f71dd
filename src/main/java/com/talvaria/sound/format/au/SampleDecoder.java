package com.talvaria.sound.format.au;

/**
 * Decodes encoded .au sample bytes to PCM values.
 */
abstract class SampleDecoder {

        /**
         * @param data
         * @return PCM data
         */
        abstract int[] decode(byte[] data);
        
}
