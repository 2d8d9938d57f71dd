/*
 * Stand-in for the browser's applet host, as no browser plug-in exists today: puts the game's
 * applet in a frame with an AppletStub whose code base is the URL given on the command line,
 * calls init() and start(), and stop() and destroy() when the frame closes.
 * Usage: java -cp arcadia.jar host.AppletHost http://127.0.0.1/
 */
package host;

import com.talvaria.projects.arcadia.Start;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AppletHost implements AppletStub {
    private final URL codeBase;

    public AppletHost(URL codeBase) {
        this.codeBase = codeBase;
    }

    public static void main(String[] args) throws Exception {
        final Start applet = new Start();
        applet.setStub(new AppletHost(new URL(args[0])));
        Frame frame = new Frame("Arkadia");
        frame.setSize(500, 460);
        frame.add(applet, "Center");
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.start();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
