/*
 * Splits an image sheet into equally wide frames and grabs each frame's pixels into its own int
 * array, or wraps frame arrays supplied directly.
 */
package com.talvaria.game.data;

import java.awt.Image;
import java.awt.image.PixelGrabber;

public class TileSet {

	private  Image sheet;
	private  int sheetWidth;
	private  int sheetHeight;
	private  int tileWidth;
	private  int tileCode;
	private  int frameCount;
	private  int keyColor;
	private  int [][] pixels;
	private  int padding;

	public TileSet(Image sheet, int identifier, int tw, int itemcount, int itemdelta, int keyColor){
		this.sheet = sheet;
		tileCode = identifier;
		tileWidth = tw;
		sheetHeight = sheet.getHeight(null);
		sheetWidth = sheet.getWidth(null);
		padding = itemdelta;
		this.keyColor = keyColor;
			 
		// A count of 0 derives the frame count from the sheet, so a 128-pixel sheet with 32-pixel
		// tiles gives 4 frames.
		if(itemcount==0)
			frameCount = sheetWidth / tileWidth;
        else
			frameCount = itemcount;
			
		this.grabFrames();

	}

	public TileSet(int code, int w, int pixels[][], int padding, int keyColor){
		sheet = null;
		tileCode = code;
		tileWidth = w;
		// Each frame array holds tileWidth × height ints, so 1536 ints at width 32 give a height
		// of 48.
		sheetHeight = pixels[0].length/tileWidth;
		sheetWidth = w;
		this.padding = padding;
		this.keyColor = keyColor;
		this.pixels = pixels;
		frameCount = pixels.length;
	}



	/**
	 * Returns the sheet.
	 * @return Image
	 */
	public Image getSheet() {
		return sheet;
	}

	/**
	 * Returns the tileCode.
	 * @return int
	 */
	public int getTileCode() {
		return tileCode;
	}

	/**
	 * Returns the tileWidth.
	 * @return int
	 */
	public int getTileWidth() {
		return tileWidth;
	}

	/**
	 * Returns the frameCount.
	 * @return int
	 */
	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * Returns the padding.
	 * @return int
	 */
	public int getPadding() {
		return padding;
	}

	/**
	 * Returns the keyColor.
	 * @return int
	 */
	public int getKeyColor() {
		return keyColor;
	}

	/**
	 * Returns the pixels.
	 * @return int[][]
	 */
	public int[][] getPixels() {
		return pixels;
	}

	private void grabFrames() {

		pixels = new int[frameCount][tileWidth*sheetHeight];
 
                for(int i=0; i<frameCount; i++)
                {
			// Frame i starts at x = i × (tileWidth + padding) and spans the full sheet height. For
			// width 32 and padding 2, frame 3 starts at 102.
			grabRow(i*(tileWidth+ padding),0,pixels[i]);
		}

	}

	/**
	 * With scansize tileWidth, pixel (px, py) of a frame lands at index py × tileWidth + px in the
	 * target array, in the default RGB model.
	 */
	private void grabRow(int x, int y, int[] targetBuf) {

		// grab pixels
		PixelGrabber pixelGrabber =
			new PixelGrabber(	sheet,
						x,
						y,
						tileWidth,
						sheetHeight,
						targetBuf,
						0,
						tileWidth);
		try {
			pixelGrabber.grabPixels();

		}catch(InterruptedException e){
			System.out.println(e);
		}
	}

}
