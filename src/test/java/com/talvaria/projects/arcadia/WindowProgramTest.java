/*
 * Starts the whole window program once through Start.main and walks it from the start screen to
 * exit in eight steps that JUnit runs in name order, each beginning where the previous one left
 * the game. Steps find the frame by its title and send it keys, clicks and window events. They
 * read the running game and its sound engine from Start's private fields through reflection. Every
 * step depends on those before it, so one failing step leaves the rest in a state they do not
 * expect.
 */
package com.talvaria.projects.arcadia;

import com.talvaria.game.engine.TileEngine;
import com.talvaria.game.highscore.ScoreDisplay;
import com.talvaria.game.splash.SplashScreen;
import com.talvaria.sound.SoundEngine;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.Permission;

import static com.talvaria.GameFixture.click;
import static com.talvaria.GameFixture.field;
import static com.talvaria.GameFixture.hasListener;
import static com.talvaria.GameFixture.key;
import static com.talvaria.GameFixture.moveMouse;
import static com.talvaria.GameFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The window program as Start.main starts it in target/, driven through its own listeners, one
 * job after the other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowProgramTest {
    private static Frame frame;
    private static Component panel;

    @BeforeClass
    public static void start() {
        Start.main(new String[0]);
        // If several frames carry the title the last one wins; with none, frame stays null and the
        // next line throws, so every step fails.
        for (Frame open : Frame.getFrames()) if (open.getTitle().equals("Arkadia")) frame = open;
        panel = frame.getComponent(0);
    }

    /**
     * Read anew on each call through Start's game field; waitForScreen allows it to be null.
     */
    private static ArcadiaGame game() {
        return (ArcadiaGame) field(field(Start.class, "game"), "game");
    }

    private static SoundEngine sound() {
        return (SoundEngine) field(field(Start.class, "game"), "soundPlayer");
    }

    /**
     * Streams 5 to 8 count as level music and 9 as the title music checked in the first and
     * seventh steps; -1 means nothing is playing.
     */
    private static boolean levelMusic() {
        return sound().getPlaying() >= 5 && sound().getPlaying() <= 8;
    }

    // a screen other than play takes input once its first frame is drawn; the frame count is that
    // of the screen only when it was 0 before
    private static void waitForScreen(String what, int state) throws InterruptedException {
        waitFor(what, () -> game() != null && game().state == state && game().frameCount > 0, 10000);
    }

    // in play the engine counts no frames, so a count of 0 also shows the last screen has ended
    private static void waitForPlay() throws InterruptedException {
        waitFor("play", () -> game().state == TileEngine.STATE_PLAY && game().frameCount == 0, 5000);
    }

    /**
     * Up to 30 seconds, allowing for start-up; the start screen shows as the SplashScreen key
     * handler on the panel.
     */
    private static void waitForStartScreen() throws InterruptedException {
        waitFor("the start screen", () -> hasListener(panel, SplashScreen.KeyHandler.class), 30000);
    }

    /**
     * Listeners are called directly on the test thread instead of posting the event, and only the
     * three ids used here reach them.
     */
    private static void window(int id) {
        WindowEvent event = new WindowEvent(frame, id);
        for (WindowListener listener : frame.getWindowListeners()) {
            if (id == WindowEvent.WINDOW_ICONIFIED) listener.windowIconified(event);
            if (id == WindowEvent.WINDOW_DEICONIFIED) listener.windowDeiconified(event);
            if (id == WindowEvent.WINDOW_CLOSING) listener.windowClosing(event);
        }
    }

    @Test
    public void step1StartUpPlaysTheTitleMusicAndWaitsAtTheStartScreen() throws Exception {
        waitForStartScreen();
        assertEquals(9, sound().getPlaying());
    }

    @Test
    public void step2AKeyShowsTheLevelIntroWithItsMusicAndAnotherStartsPlay() throws Exception {
        key(panel, KeyEvent.VK_X, 'x');
        waitForScreen("the level intro", TileEngine.STATE_INTRO);
        assertTrue(levelMusic());
        key(panel, KeyEvent.VK_X, 'x');
        waitForPlay();
    }

    /**
     * P pauses with the music stopped and any key resumes with level music; the Pause key pauses
     * while the music keeps playing, and a click resumes.
     */
    @Test
    public void step3PauseStopsOrKeepsTheMusicAndAnyKeyResumes() throws Exception {
        key(panel, KeyEvent.VK_P, 'p');
        waitForScreen("the pause screen", TileEngine.STATE_PAUSE);
        assertEquals(-1, sound().getPlaying());
        key(panel, KeyEvent.VK_X, 'x');
        waitForPlay();
        assertTrue(levelMusic());
        key(panel, KeyEvent.VK_PAUSE, KeyEvent.CHAR_UNDEFINED);
        waitForScreen("the pause screen", TileEngine.STATE_PAUSE);
        assertTrue(levelMusic());
        click(panel);
        waitForPlay();
    }

    /**
     * Restoring the window brings the level music back while the pause screen stays, so a key is
     * still needed to resume.
     */
    @Test
    public void step4MinimisingPausesAndRestoringResumesTheMusic() throws Exception {
        window(WindowEvent.WINDOW_ICONIFIED);
        waitForScreen("the pause screen", TileEngine.STATE_PAUSE);
        assertEquals(-1, sound().getPlaying());
        window(WindowEvent.WINDOW_DEICONIFIED);
        assertTrue(levelMusic());
        key(panel, KeyEvent.VK_X, 'x');
        waitForPlay();
    }

    @Test
    public void step5MSwitchesTheMusicOffAndOn() {
        key(panel, KeyEvent.VK_M, 'm');
        assertFalse(sound().isEnabled());
        key(panel, KeyEvent.VK_M, 'm');
        assertTrue(sound().isEnabled());
        assertTrue(levelMusic());
    }

    /**
     * Holding the mouse at 387 for up to 90 seconds lets the lives run out; after the start
     * screen, a new game begins at stage 0.
     */
    @Test
    public void step6NoLivesLeftShowsGameOverAndAKeyTheStartScreen() throws Exception {
        moveMouse(panel, 387);
        waitFor("game over", () -> game().state == TileEngine.STATE_GAME_OVER && game().frameCount > 0, 90000);
        key(panel, KeyEvent.VK_X, 'x');
        waitForStartScreen();
        key(panel, KeyEvent.VK_X, 'x');
        waitForScreen("the level intro", TileEngine.STATE_INTRO);
        assertEquals(0, field(game(), "stageIndex"));
    }

    /**
     * Up ends each of four levels and each level-end screen needs a key; after the fourth, the
     * score table, found by its mouse listener, takes a click back to the start screen and the
     * title music.
     */
    @Test
    public void step7UpEndsTheLevelAndAfterTheLastTheHighScoresShow() throws Exception {
        for (int level = 0; level < 4; level++) {
            if (level > 0) waitForScreen("the level intro", TileEngine.STATE_INTRO);
            assertEquals(level, field(game(), "stageIndex"));
            key(panel, KeyEvent.VK_X, 'x');
            waitForPlay();
            key(panel, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
            waitForScreen("the level end", TileEngine.STATE_LEVEL_END);
            key(panel, KeyEvent.VK_X, 'x');
        }
        waitFor("the high-score table", () -> {
            for (Object listener : panel.getMouseListeners()) if (listener instanceof ScoreDisplay.InputHandler) return true;
            return false;
        }, 10000);
        click(panel);
        waitForStartScreen();
        assertEquals(9, sound().getPlaying());
    }

    @Test
    public void step8ClosingShutsTheGameDownAndExits() {
        // The manager allows everything but turns System.exit into an exception carrying the
        // status, so the test survives the exit and checks it was 0; finally removes the manager
        // either way.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            window(WindowEvent.WINDOW_CLOSING);
            fail("no exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Shutdown clears Start.instance; the frame is disposed here because the exit never
        // happened.
        assertNull(Start.instance);
        frame.dispose();
    }
}
