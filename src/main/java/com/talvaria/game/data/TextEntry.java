/*
 * Holds one text's id, font, string and glyph codes, with frameIndex as a cursor that cycles
 * through the glyphs.
 */
package com.talvaria.game.data;

import java.awt.Font;

public class TextEntry {
	
	public int identifier;
	public Font font;
	public String text;
	public int[] glyphCodes;
	public int frameIndex;

	public TextEntry(int identifier, String text, Font font, int[] glyphCodes){

		this.identifier = identifier;
		this.font = font;
		this.text = text;
		this.glyphCodes = glyphCodes;
		
	}

	public TextEntry(TextEntry te) {
		identifier = te.identifier;
		// Font and glyph array are rebuilt, so changes to the copy do not touch the source entry.
		font = new Font(te.font.getName(),te.font.getStyle(),te.font.getSize());
		text = new String(te.text);
		glyphCodes = new int[te.glyphCodes.length];
		for(int i=0;i< te.glyphCodes.length;i++)
			glyphCodes[i]=te.glyphCodes[i];
		
	}
	public TextEntry(TextEntry te,String text) {
		identifier = te.identifier;
		font = new Font(te.font.getName(),te.font.getStyle(),te.font.getSize());
		this.text = text;
		glyphCodes = new int[te.glyphCodes.length];
		for(int i=0;i< te.glyphCodes.length;i++)
			glyphCodes[i]=te.glyphCodes[i];
		
	}
	public final void appendGlyph(int g) {
		// Grows the array by one element per call, copying all existing codes.
		int[] newGlyphArray = new int[glyphCodes.length+1];
		for(int i=0;i<glyphCodes.length;i++) {
			newGlyphArray[i] = glyphCodes[i];
		}
		newGlyphArray[glyphCodes.length] = g;
		glyphCodes = newGlyphArray;
		
	}
	public final int getCurrentGlyph() {
		return glyphCodes[frameIndex];
	}
	public final int nextGlyph() {
		frameIndex++;
		// Wraps around: with 3 glyphs, index 2 advances to 3 and is reset to 0.
		if (frameIndex>=glyphCodes.length)frameIndex=0;
		return glyphCodes[frameIndex];
	}
}
