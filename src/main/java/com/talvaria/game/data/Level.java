package com.talvaria.game.data;

public class Level {

	/**
	 * These array sizes fix how many bytes LevelList reads for each field.
	 */
	protected byte [] header = new byte[3]; 	// 3 Byte header
	protected byte version;						// level version format
	protected byte [] title = new byte[32]; 	// first 32 bytes reserved for title
	protected byte [] description = new byte[32]; // second 32 bytes reserved for description
	protected int itemCount;					// number of items in the level
	protected int tiles[][][];					// tiles field
	protected int [][]items;					// level items

	// read only access
	public Level(){}
	
	public int getVersion() { return version; }
	
	/**
	 * Getters hand out the internal arrays, so changes made by callers alter the level.
	 */
	public byte [] getTitle() { return title; }

	public byte [] getDescription() { return description; }
	
	public int getItemCount() { return itemCount; }
	
	public int[][] getItems() { return items; }

	public int[][][] getTiles() { return tiles; }
	
}
