/*
 * Drives the game's top-level cycle. The constructor sets up a hidden panel for resource loading,
 * the sound engine and the looping title music. start plays the intro on an IntroThread while
 * archives, sounds, settings and images load, then stops that thread and runs runLoop on the
 * calling thread. runLoop moves through the intro, play and highscore states until stop sets
 * stopState. setState never leaves stopState once it is set. The controller builds the ArcadiaGame
 * and passes it the sound engine.
 */
package com.talvaria.projects.arcadia;

import com.talvaria.game.data.GameResources;
import com.talvaria.game.data.GameSettings;
import com.talvaria.game.data.Level;
import com.talvaria.game.highscore.HighscoreView;
import com.talvaria.game.splash.SplashScreen;
import com.talvaria.sound.SoundEngine;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

public class GameController {
    private GameSettings settings;
    private HighscoreView highscoreView;
    private int levelCount;
    private ArcadiaGame game;
    private Panel canvasPanel;
    private GameResources resourceLoader;
    private String jarUrl;
    private SplashScreen introScreen;
    private IntroThread introThread;
    /**
     * Volatile because runLoop reads it on the startup thread while stop and setActive run on
     * other threads.
     */
    private volatile int state = 0;
    public static final int pausedState = 2;
    public static final int highscoreState = 3;
    public static final int stopState = -1;
    public static final int playState = 1;
    public static final int idleState = 0;
    public static final int introState = 5;
    private SoundEngine soundPlayer;
    private int titleTracks = 0;
    private boolean retried;
    /**
     * Also passed to the highscore view when a score is submitted.
     */
    private KeyHandler keyHandler = new KeyHandler();

    /**
     * The hidden panel is handed to GameResources. The title music goes into sound slot 9 and
     * loops; if loading fails, the failure is ignored and titleTracks is not raised.
     */
    public GameController(Panel panel, String jarUrl) {
        canvasPanel = panel;
        Component hidden = new Panel();
        panel.add(hidden);
        hidden.setVisible(false);
        this.jarUrl = jarUrl;
        resourceLoader = new GameResources(jarUrl, hidden);
        soundPlayer = new SoundEngine(1, 2, 10, 22);
        try {
            InputStream titleLoop = this.getClass().getResourceAsStream("/Arcadia-Title-Loop.snd");
            soundPlayer.loadStream(titleLoop, ".xm", 9, false);
            soundPlayer.playCycled(9, true, true);
            titleTracks++;
        } catch (Exception exc) {
        }
        panel.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        panel.addKeyListener(keyHandler);
    }

    public void start() {
        // The splash screen must exist before IntroThread calls playIntro on it.
        createIntro();
        try {
            Thread.sleep(200);
        } catch (Exception exc) {
            System.out.println(exc);
        }
        introThread = new IntroThread(this);
        introThread.start();
        // Runs while the intro plays; stopIntro then waits for the intro thread before the main
        // loop starts.
        loadData();
        stopIntro();
        runLoop();
    }

    private void runLoop() {
        int level = 0;
        setState(introState);
        for (; state != stopState; ) {
            if (state == introState) {
                playIntro();
                setState(playState);
                soundPlayer.stopAll();
                try {
                    Thread.sleep(1000);
                } catch (Exception exc) {
                }
            } else if (state == playState) {
                loadLevel(level);
                try {
                    Thread.sleep(200);
                } catch (Exception exc) {
                }
                // A positive result moves ahead that many levels; e.g. with 3 levels, finishing
                // level 2 with 1 gives 3, which wraps to 0 and leads to the highscores. Zero or
                // less restarts from the intro at level 0.
                int advanced = playLevel();
                if (advanced > 0) {
                    level += advanced;
                    if (level >= levelCount) {
                        level = 0;
                        setState(highscoreState);
                        canvasPanel.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
                    }
                } else {
                    level = 0;
                    setState(introState);
                }
            } else if (state == highscoreState) {
                showHighscores();
                setState(introState);
                try {
                    // Restarts the title music in slot 9, which runLoop stopped when leaving the
                    // intro.
                    soundPlayer.playCycled(9, true, true);
                } catch (Exception exc) {
                }
            }
        }
    }

    private synchronized void setState(int newState) {
        // Once stopState is set it stays, so runLoop cannot be restarted by a late state change.
        if (state != stopState) {
            state = newState;
        }
    }

    /**
     * The state is set first so runLoop exits after its current step. The intro and game are
     * then halted.
     */
    public void stop() {
        setState(stopState);
        stopIntro();
        if (game != null) game.setState(ArcadiaGame.STATE_STOP);
        soundPlayer.releaseAll();
    }

    /**
     * Only affects the game while a level is playing.
     */
    public void setActive(boolean active) {
        if (active) {
            if (state == playState) {
                // The flag handed to switchState is the same as active.
                game.switchState(ArcadiaGame.STATE_PAUSE, true);
            }
        } else {
            if (state == playState) {
                game.switchState(ArcadiaGame.STATE_PAUSE, false);
            }
        }
    }

    public final void toggleMusic() {
        if (soundPlayer.isEnabled()) {
            soundPlayer.setEnabled(false);
        } else {
            soundPlayer.setEnabled(true);
        }
    }

    private void createIntro() {
        introScreen = new SplashScreen(canvasPanel, resourceLoader);
    }

    private void playIntro() {
        introScreen.runSplash();
    }

    private void stopIntro() {
        // Both checks allow stop to run before start has built the splash screen or the intro
        // thread.
        if (introScreen != null) introScreen.stopRunning();
        if (introThread != null && introThread.isAlive()) {
            try {
                // Blocks until the intro thread has returned from playIntro.
                introThread.join();
            } catch (Exception exc) {
                System.out.println(exc);
            }
        }
    }

    /**
     * Sounds load before the game is built because the game receives the sound engine and
     * the titleTracks count.
     */
    private void loadData() {
        resourceLoader.initialize();
        loadSounds();
        levelCount = resourceLoader.getLevelCount();
        settings = resourceLoader.getSettings();
        Vector images = resourceLoader.buildImageList("imagelist.dat");
        Vector texts = resourceLoader.buildTextList("statictext.dat");
        // The count passed is 1 when the title music loaded and 0 otherwise.
        game = new ArcadiaGame(canvasPanel, settings, images, texts, soundPlayer, titleTracks);
        createHighscoreView();
    }

    private void loadSounds() {
        try {
            ByteArrayInputStream stream = resourceLoader.getArchive().getByteStream("Arcadia3.xm");
            // Music slots 5 to 8 are optional; a track that fails to load is skipped.
            soundPlayer.loadStream(stream, ".xm", 5, false);
        } catch (Exception exc) {
        }
        try {
            ByteArrayInputStream stream = resourceLoader.getArchive().getByteStream("3ddemo.xm");
            soundPlayer.loadStream(stream, ".xm", 6, false);
        } catch (Exception exc) {
        }
        try {
            ByteArrayInputStream stream = resourceLoader.getArchive().getByteStream("Arcadia1-Rapture.xm");
            soundPlayer.loadStream(stream, ".xm", 7, false);
        } catch (Exception exc) {
        }
        try {
            ByteArrayInputStream stream = resourceLoader.getArchive().getByteStream("Arcadia2-Trancept.xm");
            soundPlayer.loadStream(stream, ".xm", 8, false);
        } catch (Exception exc) {
        }
        // Effect slots 0 to 4 are not guarded, so a missing effect makes loadData, and with it
        // start, throw; slots 1 and 2 hold the same sound.
        soundPlayer.loadStream(resourceLoader.getArchive().getByteStream("explosion.au"), ".au", 0, true);
        soundPlayer.loadStream(resourceLoader.getArchive().getByteStream("dropfrombat.au"), ".au", 1, true);
        soundPlayer.loadStream(resourceLoader.getArchive().getByteStream("dropfrombat.au"), ".au", 2, true);
        soundPlayer.loadStream(resourceLoader.getArchive().getByteStream("clearrow.au"), ".au", 3, true);
        soundPlayer.loadStream(resourceLoader.getArchive().getByteStream("extra.au"), ".au", 4, true);
    }

    private void loadLevel(int levelIndex) {
        Level level = resourceLoader.getLevel(levelIndex);
        game.loadLayerData(level, levelIndex);
    }

    // Runs the current level between full garbage collections; on an error the level is run once
    // more.
    private int playLevel() {
        // A full collection runs before and after the level, so garbage from one level is not
        // carried into the next. After an error, the value returned is the one from the retry;
        // when the retry fails too, it is 0 and the loop goes back to the intro.
        Runtime runtime = Runtime.getRuntime();
        System.runFinalization();
        System.gc();
        runtime.runFinalization();
        runtime.gc();
        int result;
        try {
            result = game.runLevel();
        } catch (Throwable exc) {
            System.out.println(exc);
            result = 0;
            if (!retried) {
                retried = true;
                result = playLevel();
            }
        }
        // Cleared after the attempt, so the next level again gets one retry.
        retried = false;
        System.runFinalization();
        System.gc();
        runtime.runFinalization();
        runtime.gc();
        return result;
    }

    private void createHighscoreView() {
        highscoreView = new HighscoreView(canvasPanel, jarUrl, resourceLoader.getArchive(), resourceLoader.buildTextList("statictext.dat"));
    }

    private void showHighscores() {
        // takeScore(true) reads the finished game's score; the key handler is lent to the view.
        highscoreView.submitScore(game.takeScore(true), keyHandler);
    }

    public static class IntroThread
            extends Thread {
        private final GameController outer;

        public IntroThread(GameController outer) {
            super("IntroThread");
            this.outer = outer;
        }

        public void run() {
            // Plays the intro on this thread while the controller loads data.
            outer.playIntro();
        }
    }

    public class KeyHandler implements KeyListener {
        char lastKey;

        public final void keyTyped(KeyEvent event) {
            lastKey = event.getKeyChar();
            // M in either case switches music on or off.
            if (lastKey == 'm' || lastKey == 'M') {
                toggleMusic();
            }
        }

        public final void keyPressed(KeyEvent event) {
        }

        public final void keyReleased(KeyEvent event) {
        }
    }
}
