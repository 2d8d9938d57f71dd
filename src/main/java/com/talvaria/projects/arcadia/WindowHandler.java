/*
 * Routes events of the standalone frame to Start.instance: closing shuts the game down and exits,
 * iconifying pauses and restoring resumes.
 */
package com.talvaria.projects.arcadia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowHandler extends WindowAdapter {
    public void windowClosing(WindowEvent event) {
        Start.instance.shutdown();
        System.exit(0);
    }

    public void windowIconified(WindowEvent event) {
        Start.instance.pause();
    }

    public void windowDeiconified(WindowEvent event) {
        Start.instance.resume();
    }
}
