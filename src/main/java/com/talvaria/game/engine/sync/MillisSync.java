/*
 * Paces each frame by sleeping in tick for whatever remains of delay milliseconds since the
 * previous tick ended, measured with System.currentTimeMillis.
 */
package com.talvaria.game.engine.sync;

public class MillisSync implements Sync {
    public long delay;
    public long target;
    public long now = 0;
    public long last;

    public final void start() {
    }

    public final void stop() {
    }

    public final void setDelay(int delay) {
        this.delay = delay;
    }

    public final void tick() {
        now = System.currentTimeMillis();
        // With delay 40 and 15 ms gone since the last tick, it sleeps 25 ms; a late frame gets no
        // sleep.
        target = delay - (now - last);
        if (target > 0) {
            try {
                Thread.sleep(target);
            } catch (Exception exc) {
                System.out.println(exc);
            }
        }
        last = System.currentTimeMillis();
    }
}
