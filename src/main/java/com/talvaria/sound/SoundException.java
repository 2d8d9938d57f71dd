/*
 * Checked exception, carrying a message, that device configure and open may throw.
 */
package com.talvaria.sound;

public class SoundException extends  java.lang.Exception {
    public SoundException(String message) {
        super(message);
    }
}
