/*
 * Turns the entries of a ResourceArchive into game data: settings, levels, tile sets and text
 * entries. The object is built either around an existing archive or from a source string that
 * picks URL or file input. initialize must run next, because it loads all entries into memory
 * before GameSettings and LevelList read their own files from them. buildImageList and
 * buildTextList parse listing entries named by the caller, and they also need the loaded archive.
 */
package com.talvaria.game.data;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;
import com.talvaria.archive.ResourceArchive;

public final class GameResources {

	public ResourceArchive archive;
	private Component component;
	private GameSettings settings;
	private LevelList levels;
	
	public GameResources(ResourceArchive res, Component comp) {
		component = comp;
		archive = res;
	}

	public GameResources(String source, Component comp) {
		component = comp;
		try {
			if (source.indexOf(":") > 1) {
				System.out.println("This should be an applett. Loading from URL!");
				URL url = new URL(source);
				archive = new ResourceArchive(url, component);
			}
			else {
				System.out.println("This should be an application. Loading from File!");
				archive = new ResourceArchive(new BufferedInputStream(new FileInputStream(source)), component);
			}
		}
		catch (Exception error) {
			System.out.println("Could get jar file:" + source+" "+error);
		}
	}

	/**
	 * Order matters here: GameSettings reads gamesettings.dat from the loaded entries, and
	 * LevelList needs those settings to size each level's tile grid.
	 */
	public void initialize(){
		archive.load();
		settings = new GameSettings(archive);
		levels = new LevelList(archive,settings);
	}	

	/**
	 * Each line is file:hexId:width:fourth[:hexKeyColor]. The file names an image in the archive.
	 */
	public Vector buildImageList(String src){
		Vector imageLists = new Vector();
	    String imageListDatei = archive.getString(src);
		StringReader sr2 = new StringReader(imageListDatei);
		BufferedReader in = new BufferedReader(sr2);

		String line;
		String datei = "";
		String identifier = "";
		String itemwidth = "";

		try {
			// For "tiles.gif:1a:32:2:ff00ff", the id parses as hex 26, the width as 32, the fourth
			// field as 2 and the key color as 16711935. A malformed line ends the loop, and the
			// sets built so far are returned.
			while ((line = in.readLine()) != null) {
				int s0 = line.indexOf(":");
				int s1 = line.indexOf(":",s0+1);
				int s2 = line.indexOf(":",s1+1);
				int s3; if(s2 >= line.length()) s3 = -1; else
				s3 = line.indexOf(":",s2+1);

				datei = line.substring(0,s0);
				identifier = line.substring(s0+1,s1);
				itemwidth = line.substring(s1+1,s2);

				// Without a fifth field, keyColor stays ffffffff, which parses as the long
				// 4294967295 and casts to the int -1.
				String itemCount="0",keyColor="ffffffff";
				if(s3 != -1)
					itemCount = line.substring(s2+1,s3);
				else
					itemCount = line.substring(s2+1,line.length());

				if(s3 != -1)
					keyColor = line.substring(s3+1);

				Image imgSheet;
				imgSheet = archive.getImage(datei);
				// getImage has blocked until decoding is done, which TileSet needs to read the
				// sheet size. The constructor's itemcount is passed as 0, so the line's fourth
				// field becomes the padding between frames.
				imageLists.addElement(new TileSet( imgSheet,Integer.parseInt(identifier,16),Integer.parseInt(itemwidth),0,Integer.parseInt(itemCount),(int)Long.parseLong(keyColor,16)));
			}
			in.close();
		}
		catch (Exception e) {
			System.out.println("Error in building ImageList(getImageLists): "+e);
			System.out.println("Datei:"+datei);
			System.out.println("Identifier:"+identifier);
			System.out.println("itemwidth:"+itemwidth);
		}
		return imageLists;

	}

	public Vector buildTextList(String src){
		
		Vector textLists = new Vector();
		String textListe= archive.getString(src);
		// Delimiters come back as tokens, so 1f#"Hi~you"#Serif#12#2#41#42% yields 1f, #, the text,
		// #, Serif and so on. States 0 to 4 take the id, text, font name, size and style, each
		// left on #. State 5 then collects glyph codes until %.
		StringTokenizer myToken = new StringTokenizer(
			 textListe,"#%\n\r",true);

		TextEntry placeholder = new TextEntry(0,"",null,null);

		Vector glyphValues = new Vector();
		// These values persist across entries, so an empty field such as ## keeps the previous
		// entry's value.
		int parserState = 0;
		int currentID=0;
		int fontSize=0;
		int fontStyle=0;
		String fontName="";
		String lastToken="",text="";
			try{
				while( myToken.hasMoreTokens()) {

					lastToken = myToken.nextToken();
					// Line breaks are skipped, so one entry may span several lines.
					if ((lastToken.equals("\n")) || (lastToken.equals("\r")))continue;
					switch (parserState) {
						case 0: {
							if (!lastToken.equals("#")) {
								currentID= Integer.parseInt(lastToken.trim(),16);
							} else {
								parserState = 1;
							}
							break;
						}

						case 1: {
							if (!lastToken.equals("#")) {
								// Quotes become spaces and ~ becomes a line break, so the example
								// text turns into a space, Hi, a line break, you and a space.
								text = lastToken.replace('\"',' ');
								text= text.replace('~','\n');

							} else {
								parserState = 2;
							}
							break;
						}
						case 2: {
							if (!lastToken.equals("#")) {
								fontName = lastToken;
							} else {
								parserState = 3;
							}
							break;
						}
						case 3: {
							if (!lastToken.equals("#")) {
								fontSize = Integer.parseInt(lastToken);
							} else {
								parserState = 4;
							}
							break;
						}
						case 4: {
							if (!lastToken.equals("#")) {
								int dummy = Integer.parseInt(lastToken);
								if (dummy == 1) {
									fontStyle = Font.ITALIC;
								} else {
									if (dummy == 2) {
										fontStyle = Font.BOLD;
									} else {
										if (dummy == 3) {
											fontStyle = Font.BOLD
												+ Font.ITALIC;
										} else {
											fontStyle = Font.PLAIN;
										}
									}
								}
							} else {
								parserState = 5;
							}
							break;
						}
						case 5: {
							if (!lastToken.equals("%")) {
								if (!lastToken.equals("#")) {
									glyphValues.addElement(lastToken);
								}
							} else {
								
								// On %, the hex strings become ints (41 and 42 give 65 and 66),
								// and the emptied vector is ready for the next entry.
								int[] gv = new int[glyphValues.size()];
								int j=0;
								while (!glyphValues.isEmpty()) {
									gv[ j++ ]= Integer.parseInt((String)glyphValues.elementAt(0),16);
									glyphValues.removeElementAt(0);
								}
								TextEntry entry = new TextEntry(currentID,text,new Font(fontName,fontStyle,fontSize),gv);
								textLists.addElement(entry);

								parserState = 0;
							}
							break;
						}
					}
				}
			} catch(Exception e1){
					// A parse error stops the scan, but entries completed before it are still
					// returned.
					System.out.println("Error in building TextList(getTextList): " + e1);
					System.out.println("Datei:"+src);
					System.out.println("Identifier:"+currentID);
					System.out.println("Parser status:"+parserState);
					System.out.println("Token: \""+lastToken+"\"");
					e1.printStackTrace();
			}

		return textLists;

	}
	
	public GameSettings getSettings() {
		return settings;
	}
	public ResourceArchive getArchive() {
		return archive;
	}
	public Level getLevel(int count) {
		return levels.getLevel(count);
	}
	public int getLevelCount() {
		return levels.getCount();
	}

}
