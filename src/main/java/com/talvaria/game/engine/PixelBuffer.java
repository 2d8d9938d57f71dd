/*
 * Composites a tile-based screen in software and feeds it to AWT as an ImageProducer. Each pixel
 * is an int whose low 24 bits are RGB and whose top byte is a role flag; the sign of the int
 * decides how later drawing treats it. Tile sets go into a table indexed by the set, tile and
 * frame fields of a packed code. loadLayers composes map layers into pixels and casts diagonal
 * shadows, and the sprite routines then draw into pixels or backPixels. refresh copies pixels into
 * backPixels and sends them to the consumer, and drawToScreen paints the image. Text is rendered
 * off screen, grabbed, and turned into tile frames using the mask colour chosen in the
 * constructor.
 */
package com.talvaria.game.engine;

import com.talvaria.game.data.TextEntry;
import com.talvaria.game.data.TileSet;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;
import java.util.Vector;

public class PixelBuffer implements ImageProducer, TileTable
{
	// Draw, Object Static VARIABLES
	public static final int	ALPHA_HALF_FLAG	= 0xa0000000;
	/**
	 * Flags are picked by sign: 0xa0 and 0xc0 make a pixel negative, which the blitters treat as
	 * drawn colour. 0x50 and 0x60 keep it positive, which sprite code treats as a shade that
	 * halves the destination. SHADOW_FLAG marks layer-1 tile pixels, which cast shadows in
	 * applyShadows and are skipped by several sprite routines.
	 */
	public static final int	SHADOW_FLAG	= 0xc0000000;
	public static final int	NONE		= 0x00000000;
	/**
	 * applyShadows stamps this on each ground pixel it darkens, so overlapping shadow diagonals
	 * darken a pixel only once.
	 */
	public static final int	BLEND_FLAG	= 0x60000000;
	/**
	 * applyColorKey gives this flag to opaque pixels equal to a tile set's key colour, turning
	 * them into positive shade pixels.
	 */
	public static final int	SEMI_FLAG	= 0x50000000;
	/**
	 * Tile codes pack the set in bits 20–27, the tile in bits 12–19 and the frame in bits 0–11;
	 * the methods use equivalent literal masks. Example: 0x00203005 is set 2, tile 3, frame 5.
	 */
	public static final int	SET_MASK	= 0x0ff00000;
	public static final int	TILE_INDEX_MASK	= 0x000ff000;
	public static final int	OFFSET_MASK	= 0x00000fff;	
	/**
	 * Sprite blends test destination > OPAQUE_BIT. This holds for positive pixels with a non-zero
	 * flag byte such as 0x50 or 0x60, and fails for flag 0 and for every negative pixel.
	 */
	public static final int	OPAQUE_BIT	= 0x01000000;
	/**
	 * Clearing the low bit of each channel before >>> 1 halves all three channels without a bit
	 * leaking into the next one: 0x80c0ff becomes 0x40607f.
	 */
	public static final int	RGB_HALF_MASK	= 0x00fefefe;	
	public static final int	RGB_MASK	= 0x00ffffff;
	public static final int	ALPHA_MASK	= 0xff000000;
	public static final int	RED_MASK	= 0x00ff0000;
	public static final int	GREEN_MASK	= 0x0000ff00;
	public static final int	BLUE_MASK	= 0x000000ff;

	// Screen origin and tile tables
	public int	originX;
	/**
	 * originX and originY are where drawToScreen places the image on the panel.
	 */
	public int	originY;
	/**
	 * Pixel width of each tile's frames, indexed [set][tile]; frame height is derived as frame
	 * length divided by this width.
	 */
	public int[][]	tileCols;
	/**
	 * Padding value taken from each TileSet at the same indices; this class only stores it,
	 * returns it and passes it on to new TileSets.
	 */
	public int[][]	tileExtra;
	/**
	 * Indexed [set][tile][frame], giving a row-major pixel array keyed by applyColorKey; rows for
	 * sets with no tile sets stay null.
	 */
	public int[][][][]	tiles;

	// Drawing Object
	public int[]	pixels;
	/**
	 * backPixels is the frame sent to the consumer, while pixels is the working frame that reaches
	 * it through copyPixelsToBack or saveRegion. loadLayers allocates both arrays.
	 */
	public int[]	backPixels;
	/**
	 * Produced from this object, so drawing it pulls backPixels through startProduction.
	 */
	public Image	image;
	public int	width;	
	public int	height;
	/**
	 * Size of a map grid cell in pixels; loadLayers multiplies cell coordinates by these.
	 */
	public int	cellWidth;
	public int	cellHeight;
	/**
	 * Panel graphics used for drawToScreen and for font metrics; reloadGraphics replaces it.
	 */
	public Graphics	graphics;

	// Management Drawing Object
	public int	shadowDepth;
	/**
	 * width × height, the length loadLayers gives both pixel arrays and the count copyPixelsToBack
	 * copies.
	 */
	private int	pixelCount;
	private ColorModel	colorModel;
	/**
	 * Empty table handed to each consumer in setProperties.
	 */
	private Hashtable properties;	
	/**
	 * Only one consumer is held at a time; it stays a NullImageConsumer until AWT or a caller
	 * registers one.
	 */
	private ImageConsumer	consumer;
	/**
	 * Holds TileSets between loadItems and buildTileTable, which sets it to null.
	 */
	private Vector pendingTiles;
	/**
	 * TextEntry list searched by identifier; loadTexts must set it before any text method runs.
	 */
	private Vector texts;
	private Panel panel;
	/**
	 * Background and ink used to render text; computeMaskColor may change blackColor until the ink
	 * shows up against it.
	 */
	private Color blackColor;
	private Color whiteColor;
	/**
	 * RGB of the rendered text background; drawTextAt treats every grabbed pixel that differs from
	 * it as text.
	 */
	private int maskColor;
	/**
	 * Fixed 500×400 scratch image for text; text tiles are grabbed from its top-left corner, so a
	 * tile must fit inside it.
	 */
	private Image imgBack;
	private Graphics gbuffer;

	// #Constructor
	public PixelBuffer(Panel paramPanel, int paramCellWidth, int paramCellHeight, int paramWidth, int paramHeight, int paramOriginX, int paramOriginY, int paramShadowDepth)
	{
		// Only the panel, sizes and helpers are set here; pixels and backPixels stay null until
		// loadLayers, so drawing and pushing must come after it.
		this.graphics = paramPanel.getGraphics();
		this.panel = paramPanel;
		this.cellWidth = paramCellWidth;
		this.cellHeight = paramCellHeight;
		this.width = paramWidth;
		this.height = paramHeight;
		this.originX = paramOriginX;
		this.originY = paramOriginY;
		this.shadowDepth = paramShadowDepth;
		this.pixelCount = (this.width * this.height);
		this.pendingTiles = new Vector();
		// This fixed size is the largest tile that drawTextAt can render text into.
		this.imgBack = paramPanel.createImage(500, 400);
		this.gbuffer = imgBack.getGraphics();
		// initResources installs a no-op consumer and creates the image, then computeMaskColor
		// picks the text colours by probing rendering on this panel.
		initResources();
		computeMaskColor();
	}
	
	// # Tile loading
	public final void loadItems(Vector paramVectorTileSet)
	{
		// buildTileTable allocates fresh tables, so tile sets added earlier through putTileSet are
		// dropped.
		this.pendingTiles = paramVectorTileSet;
		buildTileTable();
	}
	
	public final void loadTexts(Vector paramTexts)
	{
		// The Vector is kept as given; putText and removeText edit this same list.
		this.texts = paramTexts;
	}
	// ## Stores a tile set in the tile tables, growing them when needed
	public final void putTileSet(TileSet paramTileSet)
	{
		// Uses the same set and tile fields as the tile code. getPadding goes to tileExtra.
		int set = (paramTileSet.getTileCode() & 0xff00000) >> 20;
		// Frame bits are ignored because the whole frame list of the tile is replaced. For code
		// 0x00203005, set is 2 and tile is 3.
		int tile = (paramTileSet.getTileCode() & 0xff000) >> 12;
		int[][] frames = paramTileSet.getPixels();

		// Keying mutates the frames array before it is stored. The key is compared with alpha
		// included, so only a key with alpha 0xff can match.
		applyColorKey(frames, paramTileSet.getKeyColor());

		// Growing copies row references into the larger array, so existing rows are shared; the
		// new rows are null.
		if (this.tiles.length <= set)
		{
			int[][][][] arrayOfInt = new int[set + 1][][][];
			for (int i = 0; i < this.tiles.length; i++)
			{
				arrayOfInt[i] = this.tiles[i];
			}
			this.tiles = arrayOfInt;
		}
		// The set's row must already exist, since its length is read here. tileCols and tileExtra
		// are indexed directly and never grown, so their rows must already be long enough.
		if (this.tiles[set].length <= tile)
		{
			int[][][] arrayOfInt = new int[tile + 1][][];
			for (int i = 0; i < this.tiles[set].length; i++)
			{
				arrayOfInt[i] = this.tiles[set][i];
			}
			this.tiles[set] = arrayOfInt;
		}
		// The tile's previous frames are replaced wholesale.
		this.tiles[set][tile] = frames;
		this.tileCols[set][tile] = paramTileSet.getTileWidth();
		this.tileExtra[set][tile] = paramTileSet.getPadding();
	}
	
	// ## Adds a text, replacing those with the same identifier
	public final void putText(TextEntry paramText)
	{
		// After a removal, i-- re-examines the element that shifted into slot i, so adjacent
		// duplicates are all removed. The new entry is then appended, leaving one text per
		// identifier.
		for (int i = 0; i < this.texts.size(); i++)
		{
			if (((TextEntry)this.texts.elementAt(i)).identifier == paramText.identifier)
			{
				this.texts.removeElementAt(i);
				i--;
			}
		}
		this.texts.addElement(paramText);
	}
	
	// ## Clears a tile table entry
	public final void removeTileSet(int paramTileIndex)
	{
		// Nothing is grown here, so the set's row must exist. Later lookups of this code find a
		// null frame list and zero width.
		int set = (paramTileIndex & 0xff00000) >> 20;
		int tile = (paramTileIndex & 0xff000) >> 12;
		
		this.tiles[set][tile] = null;
		this.tileCols[set][tile] = 0;
		this.tileExtra[set][tile] = 0;
	}
	// ## Removes the texts with an identifier
	public final void removeText(int paramTextIndex)
	{
		// Uses the same i-- rescan as putText, so every entry with the identifier is removed; no
		// match leaves the list unchanged.
		for (int i = 0; i < this.texts.size(); i++)
		{
			if (paramTextIndex == ((TextEntry)this.texts.elementAt(i)).identifier)
			{
				this.texts.removeElementAt(i);
				i--;
			}
		}
	}
	
	// ## Sizes the tile tables for the pending tile sets and fills them
	public final void buildTileTable()
	{
		// Signed comparison. With codes below 0x10000000 the set field holds the highest bits, so
		// the largest code also has the largest set.
		int maxCode = 0;
		for (int i = 0; i < this.pendingTiles.size(); i++)
		{
			int j = ((TileSet)this.pendingTiles.elementAt(i)).getTileCode();
			if (j > maxCode)
			{
				maxCode = j;
			}
		}
		// k keeps only the set bits of the largest code. Example: codes 0x00203000 and 0x00105002
		// give k = 0x00200000 and three rows (sets 0–2).
		int k = maxCode & 0xff00000;
		
		this.tiles = new int[(k >>> 20) + 1][][][];
		this.tileCols = new int[(k >>> 20) + 1][];
		this.tileExtra = new int[(k >>> 20) + 1][];
		// Steps down one set at a time (1048576 = 1 << 20) to set 0; a set with no tile sets keeps
		// a null row.
		for (; k > -1; k -= 1048576)
		{
			int maxSetCode = -1;
			for (int i1 = 0; i1 < this.pendingTiles.size(); i1++)
			{
				int n = ((TileSet)this.pendingTiles.elementAt(i1)).getTileCode();
				// The non-short-circuit & evaluates both sides, but the result is the same. Within
				// one set the largest code has the largest tile index.
				if (((n & 0xff00000) == k) & (n > maxSetCode))
				{
					maxSetCode = n;
				}
			}
			if (maxSetCode != -1)
			{
				// Row length is the largest tile index + 1: for the example, set 2 (tile 3) gets 4
				// entries and set 1 (tile 5) gets 6.
				this.tiles[(k >>> 20)] = new int[((maxSetCode & 0xff000) >>> 12) + 1][][];
				this.tileCols[(k >>> 20)] = new int[((maxSetCode & 0xff000) >>> 12) + 1];
				this.tileExtra[(k >>> 20)] = new int[((maxSetCode & 0xff000) >>> 12) + 1];
			}
		}
		// If two tile sets share a set and tile, the later one in the Vector overwrites the
		// earlier.
		for (int i2 = 0; i2 < this.pendingTiles.size(); i2++)
		{
			int i3 = ((TileSet)this.pendingTiles.elementAt(i2)).getTileCode();
			
			this.tiles[((i3 & 0xff00000) >>> 20)][((i3 & 0xff000) >>> 12)] = ((TileSet)this.pendingTiles.elementAt(i2)).getPixels();
			this.tileCols[((i3 & 0xff00000) >>> 20)][((i3 & 0xff000) >>> 12)] = ((TileSet)this.pendingTiles.elementAt(i2)).getTileWidth();
			this.tileExtra[((i3 & 0xff00000) >>> 20)][((i3 & 0xff000) >>> 12)] = ((TileSet)this.pendingTiles.elementAt(i2)).getPadding();
			// Keys the stored frames in place. getKeyColor supplies the colour that becomes the
			// 0x50 flag.
			applyColorKey(this.tiles[((i3 & 0xff00000) >>> 20)][((i3 & 0xff000) >>> 12)], ((TileSet)this.pendingTiles.elementAt(i2)).getKeyColor());
		}
		// A second call needs a new loadItems first, since the pending list is gone.
		this.pendingTiles = null;
	}

	public final void setShadowDepth(int paramShadowDepth)
	{
		// The depth is only read by applyShadows, so it takes effect at the next loadLayers.
		this.shadowDepth = paramShadowDepth;
	}
		
	// # Drawing Process
	// ##Initialize consumer, properties, colour model and image
	private final void initResources()
	{
		// The no-op consumer lets pushPixels and pushRegion run before a real consumer is
		// registered.
		this.consumer = new NullImageConsumer();
		this.properties = new Hashtable();
		// 24 bits with these three masks means the top byte is ignored on display, so the flags
		// never change visible colour.
		this.colorModel = new DirectColorModel(24, RED_MASK, GREEN_MASK, BLUE_MASK);
		// An image from Toolkit.createImage(ImageProducer) calls startProduction on this object
		// when it needs pixels.
		this.image = Toolkit.getDefaultToolkit().createImage(this);
	}
	
	// ## Opaque pixels get SEMI_FLAG when they equal the background, else ALPHA_HALF_FLAG; transparent ones become 0
	private final void applyColorKey(int[][] paramGlyphs, int paramBackground)
	{
		for (int i = 0; i < paramGlyphs.length; i++)
		{
			for (int j = 0; j < paramGlyphs[i].length; j++)
			{
				// Only alpha 0xff and 0x00 are rewritten. Partial alpha and already flagged pixels
				// (0xa0, 0x50) pass unchanged, so keying the same frames twice gives the same
				// result.
				int k = paramGlyphs[i][j] & 0xff000000;
				if (k == ALPHA_MASK)
				{
					// Whole-int compare: 0xff123456 with key 0xff123456 becomes 0x50123456, any
					// other opaque pixel becomes 0xa0…; a key of 0 matches nothing.
					if (paramGlyphs[i][j] == paramBackground)
					{
						paramGlyphs[i][j] = (0x50000000 | paramGlyphs[i][j] & 0xffffff);
					}
					else
					{
						paramGlyphs[i][j] = (0xa0000000 | paramGlyphs[i][j] & 0xffffff);
					}
				}
				else if (k == 0)
				{
					// Alpha 0 becomes 0 whatever its RGB, the value every blitter skips.
					paramGlyphs[i][j] = 0;
				}
			}
		}
	}
	
	// Finds a grabbed background colour against which drawn text shows up, used to tell text pixels apart
	private final void computeMaskColor()
	{
		boolean found = false;
		int[] grabbed = new int[400];
		int i = 0;
		int j = 0;
		// A 20×20 probe gives the 400 pixels scanned below.
		Image probeImage = this.panel.createImage(20, 20);
		Graphics probeGraphics = probeImage.getGraphics();
		probeGraphics.setFont(new Font("Arial", 0, 10));
		this.blackColor = new Color(0, 0, 0);
		this.whiteColor = new Color(255, 255, 255);
		while (!found)
		{
			// At i == 0 the probe is redrawn with the current blackColor and read back.
			if (i == 0)
			{
				probeGraphics.setColor(this.blackColor);
				probeGraphics.fillRect(0, 0, 20, 20);
				probeGraphics.setColor(this.whiteColor);
				probeGraphics.drawString("#", 3, 19);
				PixelGrabber pixelGrabber = new PixelGrabber(probeImage, 0, 0, 20, 20, grabbed, 0, 20);
				try
				{
					// If the grab is interrupted, the exception is dropped and the scan uses
					// whatever the array holds.
					pixelGrabber.grabPixels();
				}
				catch (InterruptedException e) { }
				// The top-left pixel is taken as the background colour as rendered.
				j = grabbed[0] & 0xffffff;
			}
			else if ((grabbed[i] & 0xffffff) != j)
			{
				// Any pixel that differs shows the glyph is visible on this background, and that
				// rendered background becomes maskColor.
				found = true;
				this.maskColor = j;
			}
			// After a full scan with no difference, the fill colour is set to the rendered
			// background + 10 and the probe is redrawn.
			if (++i >= 400)
			{
				j += 10;
				if (j <= RGB_MASK)
				{
					this.blackColor = new Color(j);
				}
				else
				{
					// Past 0xffffff the search gives up on a visible glyph, restores plain black
					// and white and uses mask 0.
					this.whiteColor = new Color(255, 255, 255);
					this.blackColor = new Color(0, 0, 0);
					this.maskColor = 0;
					found = true;
				}
				i = 0;
			}
		}
	}

	// # For Management Drawing Object
	public final void loadLayers(int[][][] paramTileIndices)
	{
		// Fresh arrays on each call drop earlier sprite and back content, and the image is
		// recreated over the new arrays.
		this.pixels = new int[this.pixelCount];
		this.backPixels = new int[this.pixelCount];
		this.image = Toolkit.getDefaultToolkit().createImage(this);
		for (int i = 0; i < this.pixels.length; i++)
		{
			this.pixels[i] = 0;
			this.backPixels[i] = 0;
		}
		// Layer 0's grid sets the loop bounds for every layer, so each layer must be at least that
		// size and there must be at least two layers.
		for (int i = 0; i < paramTileIndices[0].length; i++)
		{
			for (int j = 0; j < paramTileIndices[0][0].length; j++)
			{
				if (paramTileIndices[0][i][j] != 0)
				{
					// Flag 0 leaves ground pixels non-negative; sprites treat them as background
					// and shadows can fall on them.
					blitTileColor(paramTileIndices[0][i][j], j, i, 0);
				}
			}
		}
		for (int i = 0; i < paramTileIndices[0].length; i++)
		{
			for (int j = 0; j < paramTileIndices[0][0].length; j++)
			{
				if (paramTileIndices[1][i][j] != 0)
				{
					// SHADOW_FLAG makes these pixels negative, so they cast shadows and several
					// sprite routines leave them alone.
					blitTileColor(paramTileIndices[1][i][j], j, i, SHADOW_FLAG);
				}
			}
		}
		for (int i = 0; i < paramTileIndices[0].length; i++)
		{
			for (int j = 0; j < paramTileIndices[0][0].length; j++)
			{
				// Layers 2 and up are applied per cell in layer order, so later layers overwrite
				// earlier ones.
				for (int k = 2; k < paramTileIndices.length; k++)
				{
					if (paramTileIndices[k][i][j] != 0)
					{
						blendTileLayer(paramTileIndices[k][i][j], j, i);
					}
				}
			}
		}
		// Runs after all layers so shadows see the final flags.
		applyShadows();
	}

	/**
	 * paramCol and paramRow are used as pixel x and y, not multiplied by the cell size. Each pixel
	 * is written, transparent 0 ones included, as 0xc0000000 | RGB.
	 */
	public final void drawTile(int paramCol, int paramRow, int paramTileIndex)
	{
		int i = this.width * paramRow + paramCol;
		int j = 0;
		int[] arrayOfInt1 = this.tiles[((paramTileIndex & 0xff00000) >>> 20)][((paramTileIndex & 0xff000) >>> 12)][(paramTileIndex & 0xfff)];
		
		int k = this.tileCols[((paramTileIndex & 0xff00000) >>> 20)][((paramTileIndex & 0xff000) >>> 12)];
		// Frame height comes from length / width, e.g. 96 pixels at width 12 gives 8 rows.
		int m = arrayOfInt1.length / k;
		int n = this.width - k;
		for (int i1 = 0; i1 < m; i1++)
		{
			// Writes three pixels per step, so the tile width is taken in threes; createTextTile
			// pads its widths to a multiple of 3.
			for (int i2 = 0; i2 < k; i2 += 3)
			{
				this.pixels[(i++)] = (0xc0000000 | arrayOfInt1[(j++)] & 0xffffff);
				this.pixels[(i++)] = (0xc0000000 | arrayOfInt1[(j++)] & 0xffffff);
				this.pixels[(i++)] = (0xc0000000 | arrayOfInt1[(j++)] & 0xffffff);
			}
			// n skips from the end of the tile row to its start on the next screen row.
			i += n;
		}
	}

	// Darkens the pixels diagonally below-right of each flagged pixel
	private final void applyShadows()
	{
		int i = 0;
		for (int j = 0; j < this.height; j++)
		{
			for (int k = 0; k < this.width; k++)
			{
				// Right after loadLayers only layer-1 pixels are negative, so they alone cast
				// shadows.
				if (this.pixels[i] < 0)
				{
					for (int m = 1; m < this.shadowDepth + 1; m++)
					{
						// Shadow pixels past the right or bottom edge are dropped.
						if ((k + m < this.width) && (j + m < this.height))
						{
							// Moves m rows down and m columns right. Example: width 320, i = 1000,
							// m = 2 gives 1642.
							int n = i + m + (m * this.width);
							// Only flag-0 pixels are darkened. The 0x60 stamp stops a second
							// darkening and leaves layer-1 pixels unshaded.
							if ((this.pixels[n] & 0xff000000) == 0)
							{
								// Halves each channel: 0x204060 becomes 0x60102030.
								this.pixels[n] = (0x60000000 | (this.pixels[n] & 0xfefefe) >>> 1);
							}
						}
					}
				}
				i++;
			}
		}
	}

	private final void blendTileLayer(int paramTileIndex, int paramCol, int paramRow)
	{
		// Converts the cell position to the top-left pixel of the cell.
		int i = this.width * paramRow * cellHeight + paramCol * cellWidth;
		int j = 0;
		int[] arrayOfInt = this.tiles[((paramTileIndex & 0xff00000) >>> 20)][((paramTileIndex & 0xff000) >>> 12)][(paramTileIndex & 0xfff)];
		int k = this.tileCols[((paramTileIndex & 0xff00000) >>> 20)][((paramTileIndex & 0xff000) >>> 12)];
		int m = arrayOfInt.length / k;
		int n = this.width - k;
		for (int i1 = 0; i1 < m; i1++)
		{
			for (int i2 = 0; i2 < k; i2++)
			{
				int i3 = arrayOfInt[j];
				// Unlike blitTileColor, any non-zero pixel is copied, key-coloured 0x50 ones
				// included.
				if (i3 != 0)
				{
					// Keeps the destination flag, so decoration over a layer-1 pixel still acts as
					// layer 1.
					this.pixels[i] = ((i3 & 0xffffff) | this.pixels[i] & 0xff000000);
				}
				i++;
				j++;
			}
			i += n;
		}
	}

	private final void blitTileColor(int paramTileIndex, int paramCol, int paramRow, int paramInt)
	{
		// Top-left pixel of the cell; the row stride below uses the tile's own width, not the cell
		// width.
		int i = this.width * paramRow * this.cellHeight + paramCol * this.cellWidth;
		int j = this.width - this.cellWidth;
		int k = 0;
		// Code 0 marks an empty cell.
		if (paramTileIndex == 0)
		{
			return;
		}
		int[] arrayOfInt = this.tiles[((paramTileIndex & 0xff00000) >>> 20)][((paramTileIndex & 0xff000) >>> 12)][(paramTileIndex & 0xfff)];
		int m = this.tileCols[((paramTileIndex & 0xff00000) >>> 20)][((paramTileIndex & 0xff000) >>> 12)];
		int n = arrayOfInt.length / m;
		int i1 = this.width - m;
		for (int i2 = 0; i2 < n; i2++)
		{
			for (int i3 = 0; i3 < m; i3++)
			{
				// Only negative (opaque, non-key) tile pixels are copied; key 0x50 pixels and
				// transparent zeros leave the screen pixel as it was.
				if (arrayOfInt[k] < 0)
				{
					// The tile's flag is swapped for the caller's layer flag.
					this.pixels[i] = ((arrayOfInt[k] & 0xffffff) | paramInt);
				}
				i++;
				k++;
			}
			i += i1;
		}
	}

	public final void refresh()
	{
		// Copying first makes the push send the current working frame.
		copyPixelsToBack();
		pushPixels();
	}

	public final void pushPixels()
	{
		// imageComplete(2) is SINGLEFRAMEDONE, so the consumer expects more frames and the image
		// stays live.
		this.consumer.setPixels(0, 0, this.width, this.height, this.colorModel, this.backPixels, 0, this.width);
		this.consumer.imageComplete(2);
	}

	public final void drawToScreen()
	{
		// No ImageObserver is passed, so nothing is notified of drawing progress.
		this.graphics.drawImage(this.image, this.originX, this.originY, null);
	}

	public final void pushRegion(int paramX, int paramY, int paramWidth, int paramHeight)
	{
		// Offset y × width + x with scan width sends only the rectangle, read from backPixels.
		this.consumer.setPixels(paramX, paramY, paramWidth, paramHeight, this.colorModel, this.backPixels, paramY * this.width + paramX, this.width);
		this.consumer.imageComplete(2);
	}

	public void addNamedTileFor(int paramTextIndex, int paramTileIndex, int[][] paramGlyphs, int paramBackground)
	{
		// The identifier must exist in texts, since the TextEntry found is used for font and glyph
		// data.
		addNamedTile(findText(paramTextIndex), paramTileIndex, paramGlyphs, paramBackground);
	}

	public void addNamedTile(TextEntry paramText, int paramTileIndex, int[][] paramGlyphs, int paramBackground)
	{
		// The tile's width comes from the existing entry, so the tile must already be in the
		// table.
		int set = (paramTileIndex & 0xff00000) >> 20;
		int tile = (paramTileIndex & 0xff000) >> 12;
		// Glyph frames are keyed against paramBackground on storage: matching opaque pixels become
		// 0x50 shade, other opaque pixels 0xa0.
		putTileSet(new TileSet(paramTileIndex, this.tileCols[set][tile], paramGlyphs, paramGlyphs.length, paramBackground));
		// The same code serves as display and target, so centred text is drawn over the new frames
		// and stored back under that code.
		centerTextInTile(paramText, paramTileIndex, paramTileIndex);
	}

	public void createBlankTileFor(int paramTextIndex, int paramTileIndex, int paramWidth, int paramHeight)
	{
		createBlankTile(findText(paramTextIndex), paramTileIndex, paramWidth, paramHeight);
	}

	public void createBlankTile(TextEntry paramText, int paramTileIndex, int paramWidth, int paramHeight)
	{
		// One frame per glyph code beyond the frame offset. Example: 3 glyph codes and frame 2
		// give 5 frames, and text goes into frames 2–4.
		int[][] frames = new int[paramText.glyphCodes.length + (paramTileIndex & 0xfff)][paramWidth * paramHeight];
		for (int i = 0; i < frames.length; i++)
		{
			for (int j = 0; j < frames[0].length; j++)
			{
				frames[i][j] = 0;
			}
		}
		// Key 0 matches no opaque pixel, so nothing here is keyed as shade.
		putTileSet(new TileSet(paramTileIndex, paramWidth, frames, frames.length, 0));
		centerTextInTile(paramText, paramTileIndex, paramTileIndex);
	}

	public void setTextTile(int paramTextIndex, int paramTileIndex)
	{
		createTextTile(findText(paramTextIndex), paramTileIndex);
	}

	public void createTextTile(TextEntry paramText, int paramTileIndex)
	{
		int frame = paramTileIndex & 0xfff;
		FontMetrics fontMetrics = this.graphics.getFontMetrics(paramText.font);
		int ascent = fontMetrics.getMaxAscent();
		int textWidth = fontMetrics.stringWidth(paramText.text);
		// Pads the width up to a multiple of 3 for the three-at-a-time loops: 37 becomes 39, and
		// 36 stays 36.
		int tileWidth = textWidth + (textWidth % 3 == 0 ? 0 : 3 - textWidth % 3);
		// Max ascent plus max descent is tall enough for any glyph of the font.
		int tileHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
		int[][] frames = new int[paramText.glyphCodes.length + frame][tileWidth * tileHeight];
		for (int i = 0; i < frames.length; i++)
		{
			for (int j = 0; j < frames[0].length; j++)
			{
				frames[i][j] = 0;
			}
		}
		putTileSet(new TileSet(paramTileIndex, tileWidth, frames, frames.length, 0));
		// x 0 with the baseline at the ascent puts the top of the tallest glyph on row 0.
		drawTextAt(paramText, paramTileIndex, paramTileIndex, 0, ascent);
	}

	public void centerTextTile(int paramTextIndex, int paramTileIndex, int paramDisplayTile)
	{
		centerTextInTile(findText(paramTextIndex), paramTileIndex, paramDisplayTile);
	}

	public void centerTextInTile(TextEntry paramText, int paramTileIndex, int paramDisplayTile)
	{
		// Size comes from the display tile, which must already be in the table.
		int set = (paramDisplayTile & 0xff00000) >> 20;
		int tile = (paramDisplayTile & 0xff000) >> 12;
		int tileWidth = this.tileCols[set][tile];
		int tileHeight = this.tiles[set][tile][0].length / tileWidth;
		FontMetrics fontMetrics = this.graphics.getFontMetrics(paramText.font);
		int ascent = fontMetrics.getMaxAscent();
		int textWidth = fontMetrics.stringWidth(paramText.text);
		int descent = fontMetrics.getMaxDescent();
		// The subtraction binds before >>, so this is (tileWidth - textWidth) / 2 rounded down. It
		// is negative when the text is wider than the tile.
		int x = tileWidth - textWidth >> 1;
		// Centres the font's full height: tile height 20, ascent 12, descent 4 gives (20 − 16) / 2
		// + 12 = 14 as the baseline.
		int y = (tileHeight - (ascent + descent) >> 1) + ascent;
		drawTextAt(paramText, paramTileIndex, paramDisplayTile, x, y);
	}

	/**
	 * Renders the text in whiteColor on blackColor at the display tile's size. In frame frame+n,
	 * every grabbed pixel that differs from maskColor takes colour glyphCodes[n], and the rest come
	 * from the existing frame. The result is stored under paramTileIndex.
	 */
	public void drawTextAt(TextEntry paramText, int paramTileIndex, int paramDisplayTile, int paramPositionX, int paramPositionY)
	{
		int set = (paramDisplayTile & 0xff00000) >> 20;
		int tile = (paramDisplayTile & 0xff000) >> 12;
		int frame = paramDisplayTile & 0xfff;

		int tileWidth = this.tileCols[set][tile];
		// Height comes from frame 0, so all frames of the tile are taken as one size.
		int tileHeight = this.tiles[set][tile][0].length / tileWidth;
		int[][] oldFrames = this.tiles[set][tile];
		
		// Fresh arrays are zero-filled, so frames outside frame … frame + count − 1 come out
		// transparent rather than copied from oldFrames.
		int[][] newFrames = new int[this.tiles[set][tile].length][tileWidth * tileHeight];
		
		int[] grabbed = new int[tileWidth * tileHeight];
		
		int[] glyphCodes = paramText.glyphCodes;
		
		// Must use blackColor and whiteColor, the pair maskColor was measured with, or the text
		// test below misreads pixels.
		this.gbuffer.setColor(this.blackColor);
		this.gbuffer.fillRect(0, 0, tileWidth, tileHeight);
		this.gbuffer.setColor(this.whiteColor);
		this.gbuffer.setFont(paramText.font);
		this.gbuffer.drawString(paramText.text, paramPositionX, paramPositionY);
		// Reads the top-left tileWidth × tileHeight of the 500×400 scratch image.
		PixelGrabber pixelGrabber = new PixelGrabber(this.imgBack, 0, 0, tileWidth, tileHeight, grabbed, 0, tileWidth);
		try
		{
			pixelGrabber.grabPixels();
		}
		catch (InterruptedException e)
		{
			// On interruption the error is printed and grabbed may be only partly filled.
			System.out.println(e);
		}
		// Stops at whichever runs out first. Example: 3 glyph codes, frame 2 and 4 frames fill
		// frames 2 and 3.
		for (int n = 0; (n < glyphCodes.length) && (frame + n < oldFrames.length); n++)
		{
			for (int i = 0; i < oldFrames[0].length; i++)
			{
				// Antialiased edge pixels differ from the mask too, so they take the glyph colour
				// as well.
				if ((grabbed[i] & 0xffffff) != this.maskColor)
				{
					// Alpha 0xff makes putTileSet key this as a drawn pixel. Copied pixels already
					// carry flags and pass through the keying unchanged.
					newFrames[(frame + n)][i] = (glyphCodes[n] | 0xff000000);
				}
				else
				{
					// Copies the old pixel, which is already keyed.
					newFrames[(frame + n)][i] = oldFrames[(frame + n)][i];
				}
			}
		}
		// Stored under paramTileIndex with the display tile's width and padding, so the target
		// set's row must exist.
		putTileSet(new TileSet(paramTileIndex, tileWidth, newFrames, this.tileExtra[set][tile], 0));
	}

	// # Graphics reload and tile lookups
	
	public final void reloadGraphics()
	{
		// The old Graphics is disposed and dropped before finalization and GC run; drawToScreen
		// and font metrics then use the fresh one.
		this.graphics.dispose();
		this.graphics = null;
		System.runFinalization();
		System.gc();
		this.graphics = this.panel.getGraphics();
	}
	
	/**
	 * The do-while reads element 0 before checking the size, so texts must hold at least one
	 * entry. Returns the first match, or null.
	 */
	public final TextEntry findText(int paramTextIndex)
	{
		TextEntry localObject = null;
		TextEntry localText;
		int i = 0;
		do
		{
			localText = (TextEntry)this.texts.elementAt(i);
			if (localText.identifier == paramTextIndex)
			{
				localObject = localText;
			}
			i++;
		}
		while ((i < this.texts.size()) && (localObject == null));
		return localObject;
	}

	public final int[] getTilePixels(int paramTileIndex)
	{
		// Returns the stored array itself, so writing into it changes the tile.
		return this.tiles[((paramTileIndex & 0xff00000) >>> 20)][((paramTileIndex & 0xff000) >>> 12)][(paramTileIndex & 0xfff)];
	}

	public final int getTileCols(int paramTileIndex)
	{
		return this.tileCols[((paramTileIndex & 0xff00000) >>> 20)][((paramTileIndex & 0xff000) >>> 12)];
	}

	public final int getTileExtra(int paramTileIndex)
	{
		return this.tileExtra[((paramTileIndex & 0xff00000) >>> 20)][((paramTileIndex & 0xff000) >>> 12)];
	}

	public final void copyPixelsToBack()
	{
		// Both arrays have pixelCount elements from loadLayers.
		System.arraycopy(this.pixels, 0, this.backPixels, 0, this.pixelCount);
	}

	/**
	 * Copies a tile frame into any int array whose row stride is paramScan.
	 */
	public final void copyTileToArray(int[] paramPixels, int paramX, int paramY, int paramScan, int paramTileIndex)
	{
		int i = paramScan * paramY + paramX;
		int j = 0;
		int[] arrayOfInt = this.tiles[((paramTileIndex & 0xff00000) >>> 20)][((paramTileIndex & 0xff000) >>> 12)][(paramTileIndex & 0xfff)];
		int k = arrayOfInt.length;
		int m = this.tileCols[((paramTileIndex & 0xff00000) >>> 20)][((paramTileIndex & 0xff000) >>> 12)];
		int n = paramScan - m;
		while (j < k)
		{
			for (int i1 = 0; i1 < m; i1 += 3)
			{
				// Only negative pixels are copied, and the flag becomes alpha 0xff: 0xa0123456 is
				// written as 0xff123456.
				if (arrayOfInt[j] < 0)
				{
					paramPixels[i] = (arrayOfInt[j] | 0xff000000);
				}
				i++;
				j++;
				if (arrayOfInt[j] < 0)
				{
					paramPixels[i] = (arrayOfInt[j] | 0xff000000);
				}
				i++;
				j++;
				if (arrayOfInt[j] < 0)
				{
					paramPixels[i] = (arrayOfInt[j] | 0xff000000);
				}
				i++;
				j++;
			}
			// Skips from the end of the tile row to the same column on the next row of the target.
			i += n;
		}
	}

	/**
	 * Copies backPixels into pixels, undoing sprite drawing since the area was saved; three pixels
	 * per step, so widths come in threes.
	 */
	public final void restoreRegion(int paramX, int paramY, int paramWidth, int paramHeight)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		while (paramHeight > 0)
		{
			for (int m = 0; m < paramWidth; m += 3)
			{
				this.pixels[i] = this.backPixels[i]; i++;
				this.pixels[i] = this.backPixels[i]; i++;
				this.pixels[i] = this.backPixels[i]; i++;
			}
			i += j;
			paramHeight--;
		}
	}

	public final void saveRegion(int paramX, int paramY, int paramWidth, int paramHeight)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		while (paramHeight > 0)
		{
			for (int m = 0; m < paramWidth; m += 3)
			{
				// The left-hand array index is evaluated before the right side, so both sides use
				// the same i before it is incremented.
				this.backPixels[i] = this.pixels[(i++)];
				this.backPixels[i] = this.pixels[(i++)];
				this.backPixels[i] = this.pixels[(i++)];
			}
			i += j;
			paramHeight--;
		}
	}

	public final void writeRegion(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		// The source is packed: m runs on across rows, so its row length is paramWidth.
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				this.pixels[(i++)] = paramSrc[(m++)];
				this.pixels[(i++)] = paramSrc[(m++)];
				this.pixels[(i++)] = paramSrc[(m++)];
			}
			i += j;
			paramHeight--;
		}
	}

	public final void readRegion(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		// j skips from the end of one region row to the start of the next.
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		while (paramHeight > 0)
		{
			int m = 0;
			while (m < paramWidth)
			{
				paramSrc[(m++)] = this.pixels[(i++)];
				paramSrc[(m++)] = this.pixels[(i++)];
				paramSrc[(m++)] = this.pixels[(i++)];
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * Per pixel: 0 source pixels and destination pixels flagged SHADOW_FLAG are left alone. Opaque
	 * sprite pixels over 0x50/0x60 ground are drawn at half brightness with flag 0xa0, and are
	 * copied as is elsewhere. Positive shade pixels halve the destination and keep its flag.
	 * Example: ground 0x60204060 under sprite 0xa0ff8040 becomes 0xa07f4020.
	 */
	public final void blendSprite(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if ((paramSrc[m] == 0) || ((this.pixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else if (paramSrc[m] < 0)
				{
					if (this.pixels[i] > OPAQUE_BIT)
					{
						this.pixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
					}
					else
					{
						this.pixels[i] = paramSrc[m];
					}
				}
				else
				{
					this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
				}
				m++;
				i++;
				if ((paramSrc[m] == 0) || ((this.pixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else if (paramSrc[m] < 0)
				{
					if (this.pixels[i] > OPAQUE_BIT)
					{
						this.pixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
					}
					else
					{
						this.pixels[i] = paramSrc[m];
					}
				}
				else
				{
					this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
				}
				m++;
				i++;
				if ((paramSrc[m] == 0) || ((this.pixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else if (paramSrc[m] < 0)
				{
					if (this.pixels[i] > OPAQUE_BIT)
					{
						this.pixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
					}
					else
					{
						this.pixels[i] = paramSrc[m];
					}
				}
				else
				{
					this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * Like blendSprite, but the destination test is by sign. Non-negative pixels take both opaque
	 * and shade pixels. Pixels flagged 0x80–0xbf, such as earlier 0xa0 sprite pixels, take only
	 * opaque ones. Flags 0xc0–0xff are never touched.
	 */
	public final void blendSpriteMasked(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				// destination < SHADOW_FLAG, compared signed, is true only for flag bytes
				// 0x80–0xbf.
				if (((this.pixels[i] >= 0) || ((this.pixels[i] < SHADOW_FLAG) && (paramSrc[m] < 0))) && (paramSrc[m] != 0))
				{
					if (paramSrc[m] < 0)
					{
						if (this.pixels[i] > OPAQUE_BIT)
						{
							this.pixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
						}
						else
						{
							this.pixels[i] = paramSrc[m];
						}
					}
					else
					{
						this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
					}
				}
				m++;
				i++;
				if (((this.pixels[i] >= 0) || ((this.pixels[i] < SHADOW_FLAG) && (paramSrc[m] < 0))) && (paramSrc[m] != 0))
				{
					if (paramSrc[m] < 0)
					{
						if (this.pixels[i] > OPAQUE_BIT)
						{
							this.pixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
						}
						else
						{
							this.pixels[i] = paramSrc[m];
						}
					}
					else
					{
						this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
					}
				}
				m++;
				i++;
				if (((this.pixels[i] >= 0) || ((this.pixels[i] < SHADOW_FLAG) && (paramSrc[m] < 0))) && (paramSrc[m] != 0))
				{
					if (paramSrc[m] < 0)
					{
						if (this.pixels[i] > OPAQUE_BIT)
						{
							this.pixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
						}
						else
						{
							this.pixels[i] = paramSrc[m];
						}
					}
					else
					{
						this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
					}
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * Unconditional sprite draw: 0 skips, negative pixels are copied with their flag, and positive
	 * shade pixels halve the destination.
	 */
	public final void drawSprite(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if (paramSrc[m] == 0) {}
				else if (paramSrc[m] < 0)
				{
					this.pixels[i] = paramSrc[m];
				}
				else
				{
					this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
				}
				m++;
				i++;
				if (paramSrc[m] == 0) {}
				else if (paramSrc[m] < 0)
				{
					this.pixels[i] = paramSrc[m];
				}
				else
				{
					this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
				}
				m++;
				i++;
				if (paramSrc[m] == 0) {}
				else if (paramSrc[m] < 0)
				{
					this.pixels[i] = paramSrc[m];
				}
				else
				{
					this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * Opaque pixels are drawn over anything. Shade pixels darken only where the destination,
	 * compared signed, is ≥ SHADOW_FLAG: flags 0x00–0x7f and 0xc0–0xff. Earlier 0xa0 sprite pixels
	 * are not darkened again.
	 */
	public final void drawSpriteMasked(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if ((paramSrc[m] < 0) || ((paramSrc[m] > 0) && (this.pixels[i] >= SHADOW_FLAG)))
				{
					if (paramSrc[m] < 0)
					{
						this.pixels[i] = paramSrc[m];
					}
					else
					{
						this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
					}
				}
				m++;
				i++;
				if ((paramSrc[m] < 0) || ((paramSrc[m] > 0) && (this.pixels[i] >= SHADOW_FLAG)))
				{
					if (paramSrc[m] < 0)
					{
						this.pixels[i] = paramSrc[m];
					}
					else
					{
						this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
					}
				}
				m++;
				i++;
				if ((paramSrc[m] < 0) || ((paramSrc[m] > 0) && (this.pixels[i] >= SHADOW_FLAG)))
				{
					if (paramSrc[m] < 0)
					{
						this.pixels[i] = paramSrc[m];
					}
					else
					{
						this.pixels[i] = ((this.pixels[i] & 0xfefefe) >>> 1 | this.pixels[i] & 0xff000000);
					}
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * For each opaque source pixel over a non-shadow destination, every channel moves toward the
	 * source by level / 256: d + (level × (s − d) >> 8), flagged 0xa0. Example: level 128, source
	 * red 0xff over 0 gives 0x7f. The red product level × 0xff0000 fits in an int for levels up to
	 * 128.
	 */
	public final void tintSprite(int paramX, int paramY, int paramWidth, int paramHeight, int paramLevelRGB, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if ((paramSrc[m] >= 0) || ((this.pixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					int i1 = this.pixels[i] & 0xff0000;
					int i2 = this.pixels[i] & 0xff00;
					int i3 = this.pixels[i] & 0xff;
					this.pixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
				if ((paramSrc[m] >= 0) || ((this.pixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					int i1 = this.pixels[i] & 0xff0000;
					int i2 = this.pixels[i] & 0xff00;
					int i3 = this.pixels[i] & 0xff;
					this.pixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
				if ((paramSrc[m] >= 0) || ((this.pixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					int i1 = this.pixels[i] & 0xff0000;
					int i2 = this.pixels[i] & 0xff00;
					int i3 = this.pixels[i] & 0xff;
					this.pixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * Same blend as tintSprite, but the destination flag is not checked, so layer-1 pixels are
	 * tinted too.
	 */
	public final void tintSpriteOpaque(int paramX, int paramY, int paramWidth, int paramHeight, int paramLevelRGB, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if (paramSrc[m] < 0)
				{
					int i1 = this.pixels[i] & 0xff0000;
					int i2 = this.pixels[i] & 0xff00;
					int i3 = this.pixels[i] & 0xff;
					this.pixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
				if (paramSrc[m] < 0)
				{
					int i1 = this.pixels[i] & 0xff0000;
					int i2 = this.pixels[i] & 0xff00;
					int i3 = this.pixels[i] & 0xff;
					this.pixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
				if (paramSrc[m] < 0)
				{
					int i1 = this.pixels[i] & 0xff0000;
					int i2 = this.pixels[i] & 0xff00;
					int i3 = this.pixels[i] & 0xff;
					this.pixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * Averages destination and opaque source per channel and flags the result 0xa0. Two halves
	 * never exceed 0xfe, so there is no carry: 0x204060 with 0x80c0ff gives 0x5080af.
	 */
	public final void addSprite(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if ((paramSrc[m] >= 0) || ((this.pixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					this.pixels[i] = (((this.pixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
				if ((paramSrc[m] >= 0) || ((this.pixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					this.pixels[i] = (((this.pixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
				if ((paramSrc[m] >= 0) || ((this.pixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					this.pixels[i] = (((this.pixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * Same average as addSprite, without the SHADOW_FLAG check on the destination.
	 */
	public final void addSpriteRaw(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if (paramSrc[m] >= 0) {}
				else
				{
					this.pixels[i] = (((this.pixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
				if (paramSrc[m] >= 0) {}
				else
				{
					this.pixels[i] = (((this.pixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
				if (paramSrc[m] >= 0) {}
				else
				{
					this.pixels[i] = (((this.pixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * The ToBack routines write backPixels directly, so pushRegion or pushPixels shows the change;
	 * a later refresh or copyPixelsToBack overwrites it with pixels.
	 */
	public final void copyToBack(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		while (paramHeight > 0)
		{
			int m = 0;
			while (m < paramWidth)
			{
				this.backPixels[(i++)] = paramSrc[(m++)];
				this.backPixels[(i++)] = paramSrc[(m++)];
				this.backPixels[(i++)] = paramSrc[(m++)];
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * Reads from backPixels, not the working frame.
	 */
	public final void copyFromBack(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		while (paramHeight > 0)
		{
			int m = 0;
			while (m < paramWidth)
			{
				paramSrc[(m++)] = this.backPixels[(i++)];
				paramSrc[(m++)] = this.backPixels[(i++)];
				paramSrc[(m++)] = this.backPixels[(i++)];
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * blendSprite's rules applied to backPixels.
	 */
	public final void blendToBack(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if ((paramSrc[m] == 0) || ((this.backPixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else if (paramSrc[m] < 0)
				{
					if (this.backPixels[i] > OPAQUE_BIT)
					{
						this.backPixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
					}
					else
					{
						this.backPixels[i] = paramSrc[m];
					}
				}
				else
				{
					this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
				}
				m++;
				i++;
				if ((paramSrc[m] == 0) || ((this.backPixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else if (paramSrc[m] < 0)
				{
					if (this.backPixels[i] > OPAQUE_BIT)
					{
						this.backPixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
					}
					else
					{
						this.backPixels[i] = paramSrc[m];
					}
				}
				else
				{
					this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
				}
				m++;
				i++;
				if ((paramSrc[m] == 0) || ((this.backPixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else if (paramSrc[m] < 0)
				{
					if (this.backPixels[i] > OPAQUE_BIT)
					{
						this.backPixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
					}
					else
					{
						this.backPixels[i] = paramSrc[m];
					}
				}
				else
				{
					this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * blendSpriteMasked's rules applied to backPixels.
	 */
	public final void blendToBackMasked(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if (((this.backPixels[i] >= 0) || ((this.backPixels[i] < SHADOW_FLAG) && (paramSrc[m] < 0))) && (paramSrc[m] != 0))
				{
					if (paramSrc[m] < 0)
					{
						if (this.backPixels[i] > OPAQUE_BIT)
						{
							this.backPixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
						}
						else
						{
							this.backPixels[i] = paramSrc[m];
						}
					}
					else
					{
						this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
					}
				}
				m++;
				i++;
				if (((this.backPixels[i] >= 0) || ((this.backPixels[i] < SHADOW_FLAG) && (paramSrc[m] < 0))) && (paramSrc[m] != 0))
				{
					if (paramSrc[m] < 0)
					{
						if (this.backPixels[i] > OPAQUE_BIT)
						{
							this.backPixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
						}
						else
						{
							this.backPixels[i] = paramSrc[m];
						}
					}
					else
					{
						this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
					}
				}
				m++;
				i++;
				if (((this.backPixels[i] >= 0) || ((this.backPixels[i] < SHADOW_FLAG) && (paramSrc[m] < 0))) && (paramSrc[m] != 0))
				{
					if (paramSrc[m] < 0)
					{
						if (this.backPixels[i] > OPAQUE_BIT)
						{
							this.backPixels[i] = (0xa0000000 | (paramSrc[m] & 0xfefefe) >>> 1);
						}
						else
						{
							this.backPixels[i] = paramSrc[m];
						}
					}
					else
					{
						this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
					}
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * drawSprite's rules applied to backPixels.
	 */
	public final void drawToBack(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if (paramSrc[m] == 0) {}
				else if (paramSrc[m] < 0)
				{
					this.backPixels[i] = paramSrc[m];
				}
				else
				{
					this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
				}
				m++;
				i++;
				if (paramSrc[m] == 0) {}
				else if (paramSrc[m] < 0)
				{
					this.backPixels[i] = paramSrc[m];
				}
				else
				{
					this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
				}
				m++;
				i++;
				if (paramSrc[m] == 0) {}
				else if (paramSrc[m] < 0)
				{
					this.backPixels[i] = paramSrc[m];
				}
				else
				{
					this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * drawSpriteMasked's rule written negated: a pixel is skipped when the source is 0, or when it
	 * is a shade and the back pixel, compared signed, is below SHADOW_FLAG.
	 */
	public final void drawToBackMasked(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if ((paramSrc[m] >= 0) && ((paramSrc[m] <= 0) || (this.backPixels[i] < SHADOW_FLAG))) {}
				else if (paramSrc[m] < 0)
				{
					this.backPixels[i] = paramSrc[m];
				}
				else
				{
					this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
				}
				m++;
				i++;
				if ((paramSrc[m] >= 0) && ((paramSrc[m] <= 0) || (this.backPixels[i] < SHADOW_FLAG))) {}
				else if (paramSrc[m] < 0)
				{
					this.backPixels[i] = paramSrc[m];
				}
				else
				{
					this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
				}
				m++;
				i++;
				if ((paramSrc[m] >= 0) && ((paramSrc[m] <= 0) || (this.backPixels[i] < SHADOW_FLAG))) {}
				else if (paramSrc[m] < 0)
				{
					this.backPixels[i] = paramSrc[m];
				}
				else
				{
					this.backPixels[i] = ((this.backPixels[i] & 0xfefefe) >>> 1 | this.backPixels[i] & 0xff000000);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * addSprite's average applied to backPixels, skipping SHADOW_FLAG pixels.
	 */
	public final void addToBack(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if ((paramSrc[m] >= 0) || ((this.backPixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					this.backPixels[i] = (((this.backPixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
				if ((paramSrc[m] >= 0) || ((this.backPixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					this.backPixels[i] = (((this.backPixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
				if ((paramSrc[m] >= 0) || ((this.backPixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					this.backPixels[i] = (((this.backPixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * The average without the SHADOW_FLAG check, on backPixels.
	 */
	public final void addSpriteToBack(int paramX, int paramY, int paramWidth, int paramHeight, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;

		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if (paramSrc[m] >= 0) {}
				else
				{
					this.backPixels[i] = (((this.backPixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
				if (paramSrc[m] >= 0) {}
				else
				{
					this.backPixels[i] = (((this.backPixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
				if (paramSrc[m] >= 0) {}
				else
				{
					this.backPixels[i] = (((this.backPixels[i] & 0xfefefe) >>> 1) + ((paramSrc[m] & 0xfefefe) >>> 1) | 0xa0000000);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * tintSprite's blend applied to backPixels, skipping SHADOW_FLAG pixels.
	 */
	public final void tintToBack(int paramX, int paramY, int paramWidth, int paramHeight, int paramLevelRGB, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if ((paramSrc[m] >= 0) || ((this.backPixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					int i1 = this.backPixels[i] & 0xff0000;
					int i2 = this.backPixels[i] & 0xff00;
					int i3 = this.backPixels[i] & 0xff;
					this.backPixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
				if ((paramSrc[m] >= 0) || ((this.backPixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					int i1 = this.backPixels[i] & 0xff0000;
					int i2 = this.backPixels[i] & 0xff00;
					int i3 = this.backPixels[i] & 0xff;
					this.backPixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
				if ((paramSrc[m] >= 0) || ((this.backPixels[i] & 0xff000000) == SHADOW_FLAG)) {}
				else
				{
					int i1 = this.backPixels[i] & 0xff0000;
					int i2 = this.backPixels[i] & 0xff00;
					int i3 = this.backPixels[i] & 0xff;
					this.backPixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * tintSpriteOpaque's blend applied to backPixels, with no destination check.
	 */
	public final void tintSpriteToBack(int paramX, int paramY, int paramWidth, int paramHeight, int paramLevelRGB, int[] paramSrc)
	{
		int i = this.width * paramY + paramX;
		int j = this.width - paramWidth;
		int m = 0;
		while (paramHeight > 0)
		{
			for (int n = 0; n < paramWidth; n += 3)
			{
				if (paramSrc[m] >= 0) {}
				else
				{
					int i1 = this.backPixels[i] & 0xff0000;
					int i2 = this.backPixels[i] & 0xff00;
					int i3 = this.backPixels[i] & 0xff;
					this.backPixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
				if (paramSrc[m] >= 0) {}
				else
				{
					int i1 = this.backPixels[i] & 0xff0000;
					int i2 = this.backPixels[i] & 0xff00;
					int i3 = this.backPixels[i] & 0xff;
					this.backPixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
				if (paramSrc[m] >= 0) {}
				else
				{
					int i1 = this.backPixels[i] & 0xff0000;
					int i2 = this.backPixels[i] & 0xff00;
					int i3 = this.backPixels[i] & 0xff;
					this.backPixels[i] = (0xa0000000 | 0xff0000 & (paramLevelRGB * ((paramSrc[m] & 0xff0000) - i1) >> 8) + i1 | 0xff00 & (paramLevelRGB * ((paramSrc[m] & 0xff00) - i2) >> 8) + i2 | 0xff & (paramLevelRGB * ((paramSrc[m] & 0xff) - i3) >> 8) + i3);
				}
				m++;
				i++;
			}
			i += j;
			paramHeight--;
		}
	}

	/**
	 * Replaces any earlier consumer and sends the whole current frame at once. backPixels exists
	 * only after loadLayers.
	 */
	public final void addConsumer(ImageConsumer paramImageConsumer)
	{
		this.consumer = paramImageConsumer;
		this.consumer.setDimensions(this.width, this.height);
		this.consumer.setProperties(this.properties);
		this.consumer.setColorModel(this.colorModel);
		// Hint 1 is RANDOMPIXELORDER, since later pushes may send any rectangle.
		this.consumer.setHints(1);
		this.consumer.setPixels(0, 0, this.width, this.height, this.colorModel, this.backPixels, 0, this.width);
		this.consumer.imageComplete(2);
	}

	/**
	 * Same sequence as addConsumer; AWT calls it when the image is first drawn.
	 */
	public final void startProduction(ImageConsumer paramImageConsumer)
	{
		this.consumer = paramImageConsumer;
		this.consumer.setDimensions(this.width, this.height);
		this.consumer.setProperties(this.properties);
		this.consumer.setColorModel(this.colorModel);
		this.consumer.setHints(1);
		this.consumer.setPixels(0, 0, this.width, this.height, this.colorModel, this.backPixels, 0, this.width);
		this.consumer.imageComplete(2);
	}

	/**
	 * Matches by identity against the single stored consumer.
	 */
	public final boolean isConsumer(ImageConsumer paramImageConsumer)
	{
		if (paramImageConsumer == this.consumer)
		{
			return true;
		}
		return false;
	}

	/**
	 * Does nothing, so the consumer stays registered and keeps receiving pushes.
	 */
	public final void removeConsumer(ImageConsumer paramImageConsumer) { }

	/**
	 * A resend request is ignored; frames arrive only through the push methods.
	 */
	public final void requestTopDownLeftRightResend(ImageConsumer paramImageConsumer) { }

	/**
	 * Accepts and drops every call; stands in until a real consumer arrives, so pushes never go to
	 * a null reference.
	 */
	public class NullImageConsumer implements ImageConsumer
	{
		public NullImageConsumer()
		{
		}

		public void setDimensions(int paramWidth, int paramHeight)
		{
		}

		public void setProperties(Hashtable paramHashtable)
		{
		}

		public void setColorModel(ColorModel paramColorModel)
		{
		}

		public void setHints(int paramInt)
		{
		}

		public void setPixels(int paramX, int paramY, int paramWidth, int paramHeight, ColorModel paramColorModel, byte[] paramArrayOfByte, int paramInt6, int paramInt7)
		{
		}

		public void setPixels(int paramX, int paramY, int paramWidth, int paramHeight, ColorModel paramColorModel, int[] paramArrayOfInt, int paramInt6, int paramInt7)
		{
		}

		public void imageComplete(int paramInt)
		{
		}
	}
}
