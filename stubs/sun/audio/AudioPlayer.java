/*
 * Stand-in for sun.audio.AudioPlayer, the JDK 1.1 sound device that today's JDK no longer has.
 * There is no sound card here: the player thread reads every started stream at the device's
 * pace, 8000 bytes a second of 8 kHz mu-law, and drops the bytes.
 */
package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class AudioPlayer extends Thread {
    public static final AudioPlayer player = new AudioPlayer();

    private static final int BLOCK_BYTES = 400; // 50 ms at 8000 bytes a second
    private final Vector streams = new Vector();

    private AudioPlayer() {
        super("Audio Player");
        setDaemon(true);
        start();
    }

    public synchronized void start(InputStream in) {
        streams.addElement(in);
    }

    public synchronized void stop(InputStream in) {
        streams.removeElement(in);
    }

    public void run() {
        byte[] block = new byte[BLOCK_BYTES];
        long next = System.currentTimeMillis();
        while (true) {
            Object[] playing;
            synchronized (this) {
                playing = streams.toArray();
            }
            for (int i = 0; i < playing.length; i++) {
                InputStream in = (InputStream) playing[i];
                try {
                    if (in.read(block, 0, block.length) < 0) stop(in);
                } catch (IOException x) {
                    stop(in);
                }
            }
            next += BLOCK_BYTES / 8;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException x) {
                }
            } else {
                next = System.currentTimeMillis();
            }
        }
    }
}
