package com.talvaria.game.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import com.talvaria.archive.ResourceArchive;

public class GameSettings {

	private int viewWidth;
	private int viewHeight;
	private int tileWidth;
	private int tileHeight;
	private int panelCount;
	private int fontSize;
	private int pageHeight;
	private int layerCount;
	private int mapRows;
	private int mapColumns;

	/**
	 * Reads ten lines in fixed order: view width, view height, tile width, tile height, panel
	 * count, font size, page height, layer count, map rows and map columns. Only IOException is
	 * caught, so a missing line or a non-number throws out of the constructor.
	 */
	public GameSettings(ResourceArchive arch) {
		super();
		
		String data = arch.getString("gamesettings.dat");
		StringReader sr = new StringReader(data);
		BufferedReader in = new BufferedReader(sr);
		try {
			String l1 = in.readLine();
			// Keeps the text before the last '#' minus one more character, so "640 #" yields 640.
			// The value needs exactly one separator before the '#'.
			viewWidth = Integer.parseInt(l1.substring(0,l1.lastIndexOf("#") -1));
			String l2 = in.readLine();
			viewHeight = Integer.parseInt(l2.substring(0,l2.lastIndexOf("#") -1));
			String l3 = in.readLine();	
			tileWidth = Integer.parseInt(l3.substring(0,l3.lastIndexOf("#") -1));
			String l4 = in.readLine();
			tileHeight = Integer.parseInt(l4.substring(0,l4.lastIndexOf("#") -1));
			String l5 = in.readLine();
			panelCount = Integer.parseInt(l5.substring(0,l5.lastIndexOf("#") -1));			
			String l6 = in.readLine();
			fontSize = Integer.parseInt(l6.substring(0,l6.lastIndexOf("#") -1));
			String l7 = in.readLine();
			pageHeight = Integer.parseInt(l7.substring(0,l7.lastIndexOf("#") -1));
			String l8 = in.readLine();
			layerCount = Integer.parseInt(l8.substring(0,l8.lastIndexOf("#") -1));
			String l9 = in.readLine();
			mapRows = Integer.parseInt(l9.substring(0,l9.lastIndexOf("#") -1));
			String l10 = in.readLine();
			mapColumns = Integer.parseInt(l10.substring(0,l10.lastIndexOf("#") -1));
			in.close();
		} catch (IOException e) {
			System.err.println(e.toString());
		}
		
	}

	/**
	 * Returns the viewWidth.
	 * @return int
	 */
	public int getViewWidth() {
		return viewWidth;
	}

	/**
	 * Returns the viewHeight.
	 * @return int
	 */
	public int getViewHeight() {
		return viewHeight;
	}

	/**
	 * Returns the layerCount.
	 * @return int
	 */
	public int getLayerCount() {
		return layerCount;
	}

	/**
	 * Returns the mapRows.
	 * @return int
	 */
	public int getMapRows() {
		return mapRows;
	}

	/**
	 * Returns the fontSize.
	 * @return int
	 */
	public int getFontSize() {
		return fontSize;
	}

	/**
	 * Returns the pageHeight.
	 * @return int
	 */
	public int getPageHeight() {
		return pageHeight;
	}

	/**
	 * Returns the tileWidth.
	 * @return int
	 */
	public int getTileWidth() {
		return tileWidth;
	}

	/**
	 * Returns the tileHeight.
	 * @return int
	 */
	public int getTileHeight() {
		return tileHeight;
	}

	/**
	 * Returns the panelCount.
	 * @return int
	 */
	public int getPanelCount() {
		return panelCount;
	}
	
	public int getMapColumns() {
		return mapColumns;
	}

}
