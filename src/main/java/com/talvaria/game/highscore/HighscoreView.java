/*
 * Shows the high score table over the game panel, and after a game asks for the player's name and
 * posts the score when it beats the last entry. HighscoreClient supplies and stores the scores,
 * while ScoreDisplay draws them and reads the name.
 */
package com.talvaria.game.highscore;

import com.talvaria.archive.ResourceArchive;
import java.awt.Panel;
import java.awt.event.KeyListener;
import java.util.Locale;
import java.util.Vector;

public class HighscoreView
{
    
    public final String backgroundImage="startscreen.jpg";
    
    public HighscoreClient client;
    public ScoreDisplay screen;
    
    public Panel panel;
    public Vector texts;
    
    /* fügt eine neue Punktzahl hinzu */
    public void submitScore(int points,KeyListener keyListener)
    {
    	// The cached list supplies the last entry's score without a server round trip.
    	String[][] list = client.getScores(false);
    	
		client.checkConnection();
    	
    	if (client.connected)
		{		
		    // The last row's score cell must parse as an int; the dummy rows hold "0", so any
		    // positive score beats them.
		    if (points>Integer.parseInt(list[list.length-1][client.scoreColumn]))
		    {
		        // The row has one column fewer than the table: name, score and country, without
		        // the rank.
		        String[] score=new String[list[0].length-1];
		        score[1]="" + points;
		        // keyListener gets no key events from the panel while the name is typed.
		        panel.removeKeyListener(keyListener);
		        score[0]=screen.readPlayerName();
		        panel.addKeyListener(keyListener);
		        // The default locale's region code, or empty if it has none.
		        score[2]=Locale.getDefault().getCountry();
		        
		        list=client.addScore(score);
		    }
		    else
		    {
		    	list=client.getScores(true); 
		    }
		}
		else
			list=client.getScores(false);        	
        
    screen.setScores(list);
        
    screen.showScores();
    }
    
    
    public HighscoreView(Panel panel,String path, ResourceArchive archive,Vector texts)
    {
        
        panel.getSize();
        
        
        // Creating the client already loads the scores.
        client = new HighscoreClient(path);
        
        screen = new ScoreDisplay(archive.getImage(backgroundImage),panel,archive,texts);
        
        this.panel=panel;
        this.texts=texts;
        
        
    }
    
}
