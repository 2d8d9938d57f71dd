/*
 * Turns each mu-law byte into one signed int sample, one output per input byte.
 */
package com.talvaria.sound.format.au;

/**
 * Decodes mu-law encoded bytes.
 */
class MuLawDecoder extends SampleDecoder {

        final int[] decode(byte[] in) {
                int[] out = new int[in.length];

                for (int i = 0; i < in.length; i++) {
                        int data = ~in[i];
                        int exp = ((data >> 4) & 0x07);
                        // The bits are inverted first, then bits 4-6 give the exponent and the low
                        // four the mantissa: byte 0xFF gives data 0, exp 0, abs -4, and a result
                        // of 4.
                        int abs = ((((data & 0xF) + 16) << (exp + 3)) - 128) - 4;
                        // the top bit gives the sign
                        out[i] = (data & 0x80) > 0 ? abs : -abs;
                }
                
                return out;
        }


}
