/*
 * Stand-in for com.ms.win32.Winmm of Microsoft's JVM, which today's JDK does not have. Only
 * timeGetTime() is called (by IeSync): the milliseconds since the JVM started, as an int.
 */
package com.ms.win32;

public class Winmm {
    private static final long startTime = System.nanoTime();

    public static int timeGetTime() {
        return (int) ((System.nanoTime() - startTime) / 1000000L);
    }
}
