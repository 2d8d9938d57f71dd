package com.talvaria.game.highscore;

import com.talvaria.archive.ResourceArchive;
import com.talvaria.game.data.TextEntry;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Draws the high-score screens on the game's panel over the background image: the prompt for the
 * player's name and the score table.
 */
public class ScoreDisplay {

	private static final String promptText = "New high score! Type your name:";
	private static final String titleText = "High Scores";

	private Image background;
	private Panel panel;
	private Font font;
	private Image offscreen;
	private String[][] scores;
	private StringBuffer name = new StringBuffer();
	private boolean typing = false;
	private boolean inputPending = false;
	private InputHandler inputHandler = new InputHandler();

	/**
	 * The font is the one of the first entry of the text list.
	 */
	public ScoreDisplay(Image background, Panel panel, ResourceArchive archive, Vector texts)
	{
		this.background = background;
		this.panel = panel;
		this.font = ((TextEntry) texts.elementAt(0)).font;
	}

	/**
	 * Shows the prompt and the name as it is typed: letters, digits and spaces, Backspace deletes
	 * and Enter ends.
	 */
	public String readPlayerName()
	{
		name.setLength(0);
		typing = true;
		panel.requestFocus();
		panel.addKeyListener(inputHandler);
		while (typing)
		{
			Graphics g = beginScreen();
			FontMetrics fm = g.getFontMetrics();
			g.drawString(promptText, (panel.getSize().width - fm.stringWidth(promptText)) >> 1, 150);
			String shown = name + "_";
			g.drawString(shown, (panel.getSize().width - fm.stringWidth(shown)) >> 1, 200);
			endScreen(g);
			waitForInput();
		}
		panel.removeKeyListener(inputHandler);
		return name.toString();
	}

	public void setScores(String[][] scores)
	{
		this.scores = scores;
	}

	/**
	 * Draws rank, name, score and country of every row and returns at the next key press or mouse
	 * click.
	 */
	public void showScores()
	{
		Graphics g = beginScreen();
		FontMetrics fm = g.getFontMetrics();
		int lineHeight = fm.getHeight();
		int y = 10 + lineHeight;
		g.drawString(titleText, (panel.getSize().width - fm.stringWidth(titleText)) >> 1, y);
		for (int i = 0; i < scores.length; i++)
		{
			y += lineHeight;
			g.drawString("" + scores[i][0], 40, y);
			g.drawString("" + scores[i][1], 90, y);
			g.drawString("" + scores[i][2], 330, y);
			g.drawString("" + scores[i][3], 420, y);
		}
		endScreen(g);
		panel.requestFocus();
		panel.addKeyListener(inputHandler);
		panel.addMouseListener(inputHandler);
		waitForInput();
		panel.removeKeyListener(inputHandler);
		panel.removeMouseListener(inputHandler);
	}

	// Starts a screen in an offscreen image with the background drawn.
	private Graphics beginScreen()
	{
		inputPending = false;
		offscreen = panel.createImage(panel.getSize().width, panel.getSize().height);
		Graphics g = offscreen.getGraphics();
		g.drawImage(background, 0, 0, panel);
		g.setFont(font);
		g.setColor(Color.white);
		return g;
	}

	// Shows the offscreen image on the panel.
	private void endScreen(Graphics g)
	{
		g.dispose();
		Graphics panelGraphics = panel.getGraphics();
		panelGraphics.drawImage(offscreen, 0, 0, null);
		panelGraphics.dispose();
	}

	private synchronized void waitForInput()
	{
		while (!inputPending)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e) {}
		}
	}

	private synchronized void signalInput()
	{
		inputPending = true;
		notifyAll();
	}

	/**
	 * While the name is typed, keys edit it; otherwise any key press or mouse click is the
	 * input waited for.
	 */
	public class InputHandler extends MouseAdapter implements KeyListener
	{
		public void keyTyped(KeyEvent e)
		{
			if (!typing)
				return;
			char c = e.getKeyChar();
			if (c == '\n')
				typing = false;
			else if (c == '\b' && name.length() > 0)
				name.setLength(name.length() - 1);
			else if (Character.isLetterOrDigit(c) || c == ' ')
				name.append(c);
			signalInput();
		}

		public void keyPressed(KeyEvent e)
		{
			if (!typing)
				signalInput();
		}

		public void keyReleased(KeyEvent e) {}

		public void mousePressed(MouseEvent e)
		{
			signalInput();
		}
	}
}
