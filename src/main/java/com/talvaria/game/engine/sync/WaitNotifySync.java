/*
 * Paces a caller through a separate timer thread and a shared pending counter, both guarded by
 * this object's monitor. tick raises pending and waits on this object. Each cycle, the timer
 * thread lowers pending, notifies when it reaches zero or below, and then waits delay ms on
 * itself. start must run before tick, and stop clears running and keeps notifying until the thread
 * has ended.
 */
package com.talvaria.game.engine.sync;

public class WaitNotifySync implements Sync {
    /**
     * Default delay of 40 ms until setDelay is called.
     */
    public int delay = 40;
    public TimerThread timer;

    public final void start() {
        timer = new TimerThread(this, this);
        timer.start();
    }

    public final void stop() {
        timer.running = false;
        // Notifies every 10 ms, so a timer blocked in owner.wait wakes up, sees running is false
        // and ends.
        for (; timer.isAlive(); ) {
            try {
                Thread.sleep(10);
                synchronized (this) {
                    this.notify();
                }
            } catch (Exception exc) {
                System.out.println(exc);
            }
        }
    }

    public final void setDelay(int delay) {
        this.delay = delay;
    }

    public final void tick() {
        synchronized (this) {
            // From 0 it becomes 1 and the caller waits until the timer's next cycle lowers it to 0
            // and notifies.
            timer.pending++;
            if (timer.pending > 0) {
                try {
                    this.wait();
                } catch (Exception exc) {
                    System.out.println(exc);
                }
            } else {
                this.notify();
            }
        }
        // Cleared after each tick, so missed timer cycles do not build up into a run of ticks
        // without any wait.
        synchronized (timer) {
            timer.pending = 0;
        }
    }

    public static class TimerThread extends Thread {
        public int pending;
        public WaitNotifySync owner;
        public boolean running;
        private final WaitNotifySync outer;

        public TimerThread(WaitNotifySync outer, WaitNotifySync owner) {
            super("SyncTimer");
            this.outer = outer;
            pending = 0;
            super.setPriority(10);
            this.owner = owner;
            running = true;
        }

        public void run() {
            for (; running; ) {
                synchronized (this) {
                    synchronized (owner) {
                        pending--;
                        if (pending <= 0) {
                            owner.notify();
                        } else {
                            try {
                                owner.wait();
                            } catch (Exception exc) {
                                System.out.println(exc);
                            }
                        }
                    }
                    try {
                        // Waiting on itself releases this thread's own monitor, so tick can take
                        // it to reset pending during the pause.
                        this.wait(owner.delay);
                    } catch (Exception exc) {
                        System.out.println(exc);
                    }
                }
            }
        }
    }
}
