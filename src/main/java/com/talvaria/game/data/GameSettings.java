package com.talvaria.game.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import com.talvaria.archive.ResourceArchive;

public class GameSettings {

	private int originX;
	private int originY;
	private int gridColumns;
	private int gridRows;
	private int shadowDepth;
	private int cellWidth;
	private int cellHeight;
	private int cellsAcross;
	private int cellsDown;
	private int layerCount;

	/**
	 * Reads ten lines in fixed order: origin x, origin y, grid columns, grid rows, shadow depth,
	 * cell width, cell height, cells across, cells down and layer count. Only IOException is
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
			originX = Integer.parseInt(l1.substring(0,l1.lastIndexOf("#") -1));
			String l2 = in.readLine();
			originY = Integer.parseInt(l2.substring(0,l2.lastIndexOf("#") -1));
			String l3 = in.readLine();	
			gridColumns = Integer.parseInt(l3.substring(0,l3.lastIndexOf("#") -1));
			String l4 = in.readLine();
			gridRows = Integer.parseInt(l4.substring(0,l4.lastIndexOf("#") -1));
			String l5 = in.readLine();
			shadowDepth = Integer.parseInt(l5.substring(0,l5.lastIndexOf("#") -1));			
			String l6 = in.readLine();
			cellWidth = Integer.parseInt(l6.substring(0,l6.lastIndexOf("#") -1));
			String l7 = in.readLine();
			cellHeight = Integer.parseInt(l7.substring(0,l7.lastIndexOf("#") -1));
			String l8 = in.readLine();
			cellsAcross = Integer.parseInt(l8.substring(0,l8.lastIndexOf("#") -1));
			String l9 = in.readLine();
			cellsDown = Integer.parseInt(l9.substring(0,l9.lastIndexOf("#") -1));
			String l10 = in.readLine();
			layerCount = Integer.parseInt(l10.substring(0,l10.lastIndexOf("#") -1));
			in.close();
		} catch (IOException e) {
			System.err.println(e.toString());
		}
		
	}

	/**
	 * Returns the originX.
	 * @return int
	 */
	public int getOriginX() {
		return originX;
	}

	/**
	 * Returns the originY.
	 * @return int
	 */
	public int getOriginY() {
		return originY;
	}

	/**
	 * Returns the cellsAcross.
	 * @return int
	 */
	public int getCellsAcross() {
		return cellsAcross;
	}

	/**
	 * Returns the cellsDown.
	 * @return int
	 */
	public int getCellsDown() {
		return cellsDown;
	}

	/**
	 * Returns the cellWidth.
	 * @return int
	 */
	public int getCellWidth() {
		return cellWidth;
	}

	/**
	 * Returns the cellHeight.
	 * @return int
	 */
	public int getCellHeight() {
		return cellHeight;
	}

	/**
	 * Returns the gridColumns.
	 * @return int
	 */
	public int getGridColumns() {
		return gridColumns;
	}

	/**
	 * Returns the gridRows.
	 * @return int
	 */
	public int getGridRows() {
		return gridRows;
	}

	/**
	 * Returns the shadowDepth.
	 * @return int
	 */
	public int getShadowDepth() {
		return shadowDepth;
	}
	
	public int getLayerCount() {
		return layerCount;
	}

}
