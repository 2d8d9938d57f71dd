package com.talvaria.game.engine.sync;

import com.ms.win32.Winmm;

public class IeSync implements Sync {
    public int delayMs;
    public int lastTime;
    public int now;
    public int sleepTime;

    public IeSync() {
        Winmm.timeGetTime();
    }

    public final void start() {
    }

    public final void stop() {
    }

    public final void setDelay(int delay) {
        delayMs = delay;
    }

    /**
     * timeGetTime counts unsigned milliseconds. Adding 2^31 to a negative int clears the sign bit,
     * and the difference is taken modulo 2^31 too, so it stays right when the clock passes 2^31.
     */
    public final void tick() {
        now = Winmm.timeGetTime();
        if (now < 0) {
            now = now + Integer.MAX_VALUE + 1;
        }
        // Time left in the delay since the end of the previous tick. If the frame overran, no
        // sleep happens.
        sleepTime = delayMs - ((now - lastTime) & Integer.MAX_VALUE);
        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime);
            } catch (Exception exc) {
                System.out.println(exc);
            }
        }
        // Measured after the sleep, so the next tick charges the work done between ticks against
        // the delay.
        lastTime = Winmm.timeGetTime();
        if (lastTime < 0) {
            lastTime = lastTime + Integer.MAX_VALUE + 1;
        }
    }
}
