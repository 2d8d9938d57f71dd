/*
 * Runs the game as an applet in a frame, with AppletHost supplying the code base and a WebServer
 * on port 80 serving the working directory. It waits for the start screen, checks that the high
 * scores arrived over HTTP, and expects stop and destroy to clear Start.instance.
 */
package com.talvaria.projects.arcadia;

import com.talvaria.game.highscore.HighscoreView;
import com.talvaria.game.splash.SplashScreen;
import host.AppletHost;
import host.WebServer;
import org.junit.Test;

import java.awt.Frame;
import java.io.File;
import java.net.URL;

import static com.talvaria.GameFixture.field;
import static com.talvaria.GameFixture.hasListener;
import static com.talvaria.GameFixture.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The applet start: the host stand-in gives the code base, resources.jar and the high scores come
 * from the web-server stand-in.
 */
public class AppletStartTest {
    @Test
    public void theAppletLoadsItsDataOverHttpAndReachesTheStartScreen() throws Exception {
        WebServer server = new WebServer(new File("."), 80);
        Frame frame = new Frame("Arkadia applet");
        try {
            Start applet = new Start();
            applet.setStub(new AppletHost(new URL("http://127.0.0.1/")));
            frame.add(applet, "Center");
            frame.setSize(500, 460);
            frame.setVisible(true);
            applet.init();
            applet.start();
            // The start screen counts as reached once a SplashScreen.KeyHandler is among the
            // applet's key listeners; the 30 s limit allows for loading over HTTP.
            waitFor("the start screen", () -> hasListener(applet, SplashScreen.KeyHandler.class), 30000);
            HighscoreView scores = (HighscoreView) field(field(Start.class, "game"), "highscoreView");
            assertTrue(scores.client.viaHttp);
            // Index 19 requires at least 20 rows, with a name in column 1.
            assertNotNull("the table came from the web server", scores.client.getScores(false)[19][1]);
            applet.stop();
            applet.destroy();
            assertNull(Start.instance);
        } finally {
            frame.dispose();
            server.stop();
        }
    }
}
