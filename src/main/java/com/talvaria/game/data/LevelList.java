/*
 * Builds every Level from the archive. The first line of levellist.dat gives a count, and each
 * following line names an entry that is decoded as a big-endian binary file. The constructor,
 * parseLevel and allocateLevelData share the currentLevel field, so a fresh Level must be assigned
 * to it before parsing. Grid sizes come from GameSettings, which must match the values the level
 * files were written with.
 */
package com.talvaria.game.data;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import com.talvaria.archive.ResourceArchive;

public class LevelList {

	private Level [] levels;
	private Level currentLevel;
	private ResourceArchive archive;
	private GameSettings settings;
	private int levelCount = 0;

	public LevelList(ResourceArchive res, GameSettings set){
		settings = set;
		archive = res;
		String data = archive.getString("levellist.dat");
		StringReader sr = new StringReader(data);
		BufferedReader in = new BufferedReader(sr);

		try {
			// Only IOException is caught here, so a missing or non-numeric first line throws out
			// of the constructor.
			levelCount = Integer.parseInt(in.readLine());
		} catch (IOException e) {
			System.err.println(e.toString());
		}
		
		levels = new Level[levelCount];
		
		for (int k=0; k<levelCount; k++){
			
			currentLevel = new Level();
			String levelLoc = null;
			try {
				levelLoc = in.readLine();
			} catch (IOException e) {
				System.err.println(e.toString());
			}
			// A level that fails the version check is still stored, with tiles and items left
			// null.
			parseLevel(levelLoc);
			levels[k] = currentLevel;
		}
		
	}

	private void setCurrentLevel(Level l){
		currentLevel = l;
	}
	
	/**
	 * With 2 layers, 3 grid rows of 10 cells and 4 grid columns of 12 cells, this allocates
	 * tiles[2][30][48]. items relies on itemCount having been read first.
	 */
	private void allocateLevelData() {
		// allocate tile data
		currentLevel.tiles = new int[settings.getLayerCount()]
								[settings.getGridRows()*settings.getCellsDown()]
									 [settings.getGridColumns() * settings.getCellsAcross()];
		currentLevel.items = new int[currentLevel.itemCount][4];
	}
	
	// reads one level file in objects lev
	private void parseLevel(String filename){
		byte temp4[] = new byte[4]; // 32-bit buffers
		byte temp2[] = new byte[2]; // 16-bit buffers
		try {
			// Layout: 3 header bytes, 1 version byte, 32 title bytes, 32 description bytes and a
			// 2-byte item count. Then come 4-byte tiles, layer by layer and row by row, then items
			// of 2, 2, 4 and 4 bytes each.
			ByteArrayInputStream in = archive.getByteStream(filename);
			
			// Header
			in.read(currentLevel.header);
			//Version einlesen
			currentLevel.version = (byte) in.read();
			
			// read title of level
			in.read(currentLevel.title);
			
			// read description of level
			in.read(currentLevel.description);
			
			// read number of items
			in.read(temp2);
			currentLevel.itemCount = bytesToInt(temp2);
			
			// test if version is correct
			if (currentLevel.version!=2) {
				System.out.println("falsche Level Version");
				System.out.println("erwartete Version 2 ");
				System.out.println("erhaltenen Version "+currentLevel.version);
				return;
			}
			
			// build tiles[][][]
			allocateLevelData();
			
			// read tiles
			
			for (int i=0; i < settings.getLayerCount(); i++) {
				for (int j=0; j < settings.getGridRows()*settings.getCellsDown(); j++) {
					for (int k=0; k < settings.getGridColumns()*settings.getCellsAcross(); k++) {
						in.read(temp4);
						currentLevel.tiles[i][j][k] = bytesToInt(temp4);
					}
				}
			}
		
			
			// read items
			for (int i=0; i<currentLevel.itemCount; i++) {
				in.read(temp2);
				currentLevel.items[i][0] = bytesToInt(temp2);
				in.read(temp2);
				currentLevel.items[i][1] = bytesToInt(temp2);
				in.read(temp4);
				currentLevel.items[i][2] = bytesToInt(temp4);
				in.read(temp4);
				currentLevel.items[i][3] = bytesToInt(temp4);
			}
			
			in.close();
	
		} catch (Exception e) {	
			System.err.println(e.toString());
		}
	}
	
	public Level[] getLevels() {
		return levels;
	}
	
	public Level getLevel(int count) {
		return levels[count];
	}
	
	public int getCount() {
		return levels.length;
	}
	
	// Konvertiert Byte-Array in signed Int (auch für negative Zahlen geeignet)
	private int bytesToInt(byte bytes[]) {
		// Reads big-endian. {0x01, 0x02} gives 258. Four bytes starting with 0xFF give a negative
		// int, so FF FF FF FE is -2, while two bytes never exceed 65535.
		int retVal = 0;
		for (int i=0; i<bytes.length; i++) {
			retVal = retVal << 8;
			retVal = retVal | unsignedByte(bytes[i]);
		}
		return retVal;
	}
	
	// Konvertiert Integer in ein Array mit der Laenge areaLength
	private byte[] intToBytes(int value, int areaLength) {
		byte retVal[] = new byte[areaLength];
		for (int i=areaLength-1; i>=0; i--) {
			retVal[i] = toSignedByte(value & 0xFF);
			value = value >> 8;	
		}
		return retVal;
	}
	
	// Konvertiert signed Byte in einen unsigned Byte (für Integer-Berechnungen)
	private int unsignedByte(byte signed) {
		int unsigned = signed;
		// For example, -1 becomes 255.
		if (unsigned < 0) unsigned = 256 + unsigned;
		return unsigned;
	}
	
	// Konvertiert unsigned Integer-Wert in signed Byte (für Byte-Arrays)
	private byte toSignedByte(int unsigned) {
		byte signed;
		if (unsigned > 128)
			signed = (byte) (unsigned-256);
		else 
			signed = (byte) unsigned;
		return signed;
	}
}
