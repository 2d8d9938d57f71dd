/*
 * Panel whose paint draws nothing, leaving all drawing to the game.
 */
package com.talvaria.projects.arcadia;

import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Panel;

class GamePanel extends Panel {

    public GamePanel(LayoutManager layout) {
        super(layout);
    }

    public void paint(Graphics graphics) {
    }
}
