/*
 * Frame pacing contract: start, setDelay in milliseconds, tick once per frame, stop.
 */
package com.talvaria.game.engine.sync;

public interface Sync {

    public void start();

    public void stop();

    public void setDelay(int delay);

    public void tick();
}
