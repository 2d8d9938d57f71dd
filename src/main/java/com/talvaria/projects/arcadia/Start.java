/*
 * Entry point both as an applet and as a standalone frame. Either path calls initialize, which
 * starts a StartupThread. After one second that thread builds the GameController and runs it. The
 * static fields share the panel, controller and started flag with the applet callbacks and
 * WindowHandler.
 */
package com.talvaria.projects.arcadia;

import java.applet.Applet;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.io.Serializable;
import java.net.URL;

public class Start
        extends Applet implements Serializable {
    private static Panel panel = null;
    private static GameController game;
    private static String jarUrl;
    private static boolean started = false;
    private static final String jarName = "resources.jar";
    public static Start instance;

    public void init() {
        initialize();
    }

    public void start() {
        // started is only set by startGame, so start and stop calls before the game exists do
        // nothing.
        if (started) {
            resume();
        }
    }

    public void stop() {
        if (started)
            pause();
    }

    public void destroy() {
        shutdown();
    }

    public static void main(String[] args) {
        Frame frame = new Frame("Arkadia");
        panel = new GamePanel(new FlowLayout());
        frame.addWindowListener(new WindowHandler());
        frame.setSize(500, 460);
        frame.add(panel, "Center");
        frame.setVisible(true);
        panel.setVisible(true);
        // A relative path, used when running outside a browser.
        jarUrl = jarName;
        instance = new Start();
        instance.initialize();
    }

    public void initialize() {
        instance = this;
        // A null panel means the applet path: the applet itself is the panel and the jar sits at
        // its code base. main sets the panel first, so this branch is skipped there.
        if (panel == null) {
            panel = this;
            URL base = getCodeBase();
            jarUrl = base.toString() + jarName;
        }
        // The thread starts itself in its constructor.
        Thread starter = new StartupThread(this);
        starter.setPriority(7);
    }

    public void resume() {
        panel.requestFocus();
        if (game != null) game.setActive(true);
    }

    public void pause() {
        if (game != null) game.setActive(false);
    }

    public void shutdown() {
        if (game != null) game.stop();
        instance = null;
        game = null;
        panel = null;
        System.gc();
        started = false;
    }

    public void startGame() {
        game = new GameController(panel, jarUrl);
        started = true;
        // Blocks until the controller's loop ends.
        game.start();
    }

    public void paint(Graphics graphics) {
    }

    public static class StartupThread
            extends Thread {
        private final Start outer;

        public StartupThread(Start outer) {
            this.outer = outer;
            start();
        }

        public void run() {
            try {
                Thread.sleep(1000);
            } catch (Exception exc) {
                System.out.println(exc);
            }
            outer.startGame();
        }
    }
}
