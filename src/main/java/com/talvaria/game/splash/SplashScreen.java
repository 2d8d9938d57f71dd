/*
 * Shows a game's loading splash on an AWT panel by composing each frame in an inherited pixel
 * buffer and drawing the result onto the panel. The constructor first finds a key color and then
 * loads or renders every graphic into ARGB pixel arrays. Each runSplash call plays one of two
 * loops. The first call draws progress bars driven by the archive's compressed size and leaves the
 * start screen in screenPixels. Later calls cross-fade a "press any key" prompt over that screen.
 * Each loop repeats at a fixed interval through the synchronizer until the volatile running flag
 * is cleared.
 */
package com.talvaria.game.splash;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import com.talvaria.archive.ResourceArchive;
import com.talvaria.game.data.GameResources;
import com.talvaria.game.engine.sync.WaitNotifySync;
import com.talvaria.game.image.PixelImage;

/**
 * Inherited members pixels, width, height, image, reset and sendAll carry the frame buffer and its
 * transfer to an Image. blitOpaque and blendPixels draw sprites into it, and every destination
 * offset passed to them is a linear index x + width * y.
 */
public class SplashScreen extends PixelImage
{
	//------------------------
	// constants

	private static final String copyrightText   = "copyright 2001 by ACME SOFTWORKS";
	private static final String versionText     = "Version: 1.0";
	private static final String pressKeyText    = "Press any key to start";

	private static final Font   labelFont    = new Font("Helvetica", Font.PLAIN, 12);

	/**
	 * Only declared here; nothing in this class reads it.
	 */
	private static final int    noFlag        = -1;

	private static final int    textX         = 350;
	/**
	 * Caps the end-cap alpha in the intro, and maxAlpha - 10 (240) is the total weight shared by
	 * the two cross-faded prompt sprites in the outro.
	 */
	private static final int    maxAlpha      = 250;

	// resource paths

	private static final String loadingBigPath      = "/LoadingBig.gif";
	private static final String preparingBigPath    = "/PreparingBig.gif";
	private static final String loadingPath         = "/Loading.gif";
	private static final String preparingPath       = "/Preparing.gif";
	private static final String loadingBarPath      = "/LoadingBar.gif";
	private static final String preparingBarPath    = "/PreparingBar.gif";
	private static final String logoPath			= "/Talvaria.gif";

	// colors

	private static final int    loadingTextColor    = 0xff5b96d7;
	private static final int    accentColor         = 0xffa830ce;
	private static final int    percentTextColor    = 0xffe0e0ff;
	private static final int    whiteArgb           = 0xffffffff;
	private static final int    transparentArgb     = 0xffffffff;
	private static final int    barFillColor        = 0xff5b72a8;
	private static final int    bottomFillColor     = 0xff303030;
	private static final int    barTrackColor       = 0xffe17670;
	private static final int    yellowColor         = 0xffffff00;
	private static final int    blueColor           = 0xff5050ff;
	private static final int    orangeColor         = 0xffff2020;
	private static final int    blackArgb           = 0xff000000;

	// other

	private static final int 	frameIntervalMs 	= 200;
	/**
	 * Progress target in compressed archive bytes; once getTotalCompressedSize reaches it, the
	 * intro switches from its loading phase to its preparing phase.
	 */
	private static final long   loadTargetBytes      = 370000L;
	/**
	 * In the preparing phase, endIndex and alphaCoefficient advance once every frameSkip + 1
	 * frames, that is every fifth frame.
	 */
	private static final int    frameSkip           = 4;

	//------------------------
	// SplashScreen-specific members

	private Color backgroundColor;
	private Color foregroundColor;
	/**
	 * RGB (alpha masked off) of the background that renderText and recolorPixels treat as empty;
	 * set by findBackgroundColor before any text is rendered.
	 */
	private int keyColor;

	private Panel panel;
	private ResourceArchive archive;
	/**
	 * True until the first runSplash finishes, so only the first call plays the loading intro and
	 * every later call plays the outro.
	 */
	private boolean introPending;

	/**
	 * Volatile because the AWT event thread clears it from the handlers while the animation loop
	 * polls it on the calling thread.
	 */
	private volatile boolean   running;

	private SplashScreen.MouseHandler   mouseHandler;
	private SplashScreen.KeyHandler     keyHandler;
	private Graphics panelGraphics;
	private Image offscreenImage;
	private Graphics offscreenGraphics;
	/**
	 * Size of the shared offscreen canvas that renderText and the sprite and text grabs draw into;
	 * every grab reads from its top-left corner.
	 */
	private int canvasWidth = 300;
	private int canvasHeight = 100;
	private FontMetrics fontMetrics;
	private WaitNotifySync sync;
	/**
	 * Background that every frame starts from: black after construction, then the start screen
	 * once the intro ends.
	 */
	private int screenPixels[];
	private int loadingWidth = 250;
	private int loadingHeight = 50;
	private int loadingFrame[];
	private int preparingFrame[];
	private int percentWidth = 40;
	private int percentHeight = 15;
	/**
	 * Twenty-one single-color text frames, where index i shows 5 * i percent (0% to 100%).
	 */
	private int percentFrames[][];
	private int loadingSmallWidth = 100;
	private int loadingSmallHeight = 20;
	private int loadingSmallFrame[];
	private int preparingSmallFrame[];
	private int barWidth = 330;
	private int barHeight = 25;
	private int barFrame[];
	private int barEndWidth = 3;
	private int barEndHeight = 25;
	private int barEndFrame[];
	private int frameWidth = 340;
	private int frameHeight = 35;
	private int frameImage[];
	private int spriteWidth = 140;
	private int spriteHeight = 40;
	/**
	 * Three copies of the same prompt text, tinted yellow, blue and orange, cross-faded by the
	 * outro.
	 */
	private int spriteFrames[][];
	private int textPixels[];
	/**
	 * Width of the wider of the two label lines, measured in loadImages; textPixels has textWidth
	 * * 45 entries.
	 */
	private int textWidth = 0;

	/**
	 * Registered only while the outro runs; any key except m or M ends the loop by clearing
	 * running.
	 */
	public static class KeyHandler extends KeyAdapter {
		private final SplashScreen splash;
		public void keyPressed(KeyEvent evt) {
			if ((evt.getKeyChar() == 'm') || (evt.getKeyChar() == 'M'))
			{
			}
			else
			{
				splash.running = false;
			}
		}

		public KeyHandler(SplashScreen splash) {
			this.splash = splash;
		}
	}

	/**
	 * Registered only while the outro runs; any mouse press ends the loop.
	 */
	public static class MouseHandler extends MouseAdapter {
		private final SplashScreen splash;
		public void mousePressed(MouseEvent eve) {
			splash.running = false;
		}

		public MouseHandler(SplashScreen splash) {
			this.splash = splash;
		}
	}


	//========================
	// constructor

	public SplashScreen(Panel panel, GameResources gameResources)
	{
		//-----------------
		// instance initialization

		// the panel to be animated

		this.panel = panel;

		// the resource archive

		this.archive = gameResources.getArchive();

		// get the panel's 'Graphics' object

		panelGraphics = panel.getGraphics();

		// get the panel's dimensions

		Dimension panelSize = this.panel.getSize();

		// create the mouse and key listener objects


		this.mouseHandler = new MouseHandler(this);
		// Handlers are created once here and reused, so removeInputListeners can remove the same
		// instances that addInputListeners added.
		this.keyHandler = new KeyHandler(this);


		//-----------------
		// SplashScreen initialization

		// this is the first splash screen

		introPending = true;

		// create the wait/notify-based synchronizer

		sync = new WaitNotifySync();

		// set the delay

		sync.setDelay(frameIntervalMs);

		//-----------------
		// PixelImage initialization

		super.reset(panelSize.width, panelSize.height);

		// create the screen buffer

		screenPixels = new int[(panelSize.width * panelSize.height)];
		// Starts the screen fully black, so the intro draws its graphics over black until the
		// start screen replaces this buffer.
		for (int loop = 0; loop < screenPixels.length; loop++)
			screenPixels[loop] = blackArgb;

		//-----------------
		// READY

		findBackgroundColor();
		// Must follow findBackgroundColor, because loadImages renders text with backgroundColor
		// and foregroundColor and recolors it by keyColor.
		loadImages();

		sync.start();
		sync.stop();
	}	// end of splash screen constructor

	//========================
	// methods

	//-----------------------------
	// private findBackgroundColor

	// find the key color: draw a '#' on a small image and grab
	// its pixels.  Once the drawn glyph shows up in the grabbed
	// pixels, the background pixel's color is the key color;
	// otherwise try the next background color.

	private final void findBackgroundColor()
	{
		// Grabbed pixels are read once per pass. Index 0 takes a new grab and records the
		// background RGB, and indices 1 to 399 look for any pixel of the glyph that differs from
		// it.
		boolean found = false;
		int color = 0;
		int pixels[] = new int[400];
		int index = 0;

		// create a small image

		Image smallImage = panel.createImage(20, 20);
		Graphics smallGraphics = smallImage.getGraphics();
		smallGraphics.setFont(new Font("Arial", Font.PLAIN, 10));

		// default colors

		backgroundColor = new Color(0);
		foregroundColor = new Color(0xffffffff);

		// A background whose grabbed color differs from every other pixel becomes the key. If none
		// of the 400 pixels differs, the background RGB is raised by 10 and the glyph is drawn
		// again. For example, black background 0 with a visible white '#' gives keyColor 0 on the
		// first pass.
		do
		{
			if (index == 0)
			{
				smallGraphics.setColor(backgroundColor);
				smallGraphics.fillRect(0, 0, 20, 20);
				smallGraphics.setColor(foregroundColor);
				smallGraphics.drawString("#", 3, 19);

				// get pixels from the small image

				PixelGrabber pg = new PixelGrabber(smallImage, 0, 0,
								20, 20, pixels, 0, 20);

				try
				{
					pg.grabPixels();
				}
				catch (InterruptedException e) {}

				// Masking off the alpha byte lets this value be compared directly with the masked
				// pixels that recolorPixels checks.
				color = pixels[0] & 0x00ffffff;
			}
			else
			{
				if ((pixels[index] & 0x00ffffff) != color)
				{
					found = true;
					keyColor = color;
				}
			}

			index++;
			if (index >= 400)
			{
				// Once the step passes 0xffffff no background worked, so the defaults are restored
				// and keyColor falls back to 0 to end the loop.
				color += 10;
				if (color <= 0x00ffffff)
					backgroundColor = new Color(color);
				else
				{
					foregroundColor = new Color(0xffffffff);
					backgroundColor = new Color(0);
					keyColor = 0;
					found = true;
				}

				index = 0;
			}
		} while (found == false);
	}

	//-----------------------------
	// public loadImages

	public final void loadImages()
	{
		try
		{
			// create the offscreen image

			offscreenImage = panel.createImage(canvasWidth, canvasHeight);

			// The offscreen graphics must exist before any renderText call below; it is disposed
			// at the end of this method, so renderText cannot be used after loadImages.
			offscreenGraphics = offscreenImage.getGraphics();

			// load the large GIFs

			Image loadingImage = loadImage(loadingBigPath);
			Image preparingImage = loadImage(preparingBigPath);
			// Both big images must load, and the preparing image is grabbed with the loading
			// image's size, so the two are expected to share dimensions.
			if ((loadingImage != null) && (preparingImage != null))
			{
				// success; get image size

				loadingWidth = loadingImage.getWidth(panel);
				loadingHeight = loadingImage.getHeight(panel);

				// grab pixels

				loadingFrame = new int[loadingWidth*loadingHeight];
				PixelGrabber pg = new PixelGrabber(loadingImage, 0, 0,
								loadingWidth, loadingHeight, loadingFrame, 0, loadingWidth);
				pg.grabPixels();

				// set black pixels transparent

				makeBlackTransparent(loadingFrame);

				// repeat for 'preparing'

				preparingFrame = new int[loadingWidth*loadingHeight];
				pg = new PixelGrabber(preparingImage, 0, 0,
								loadingWidth, loadingHeight, preparingFrame, 0, loadingWidth);
				pg.grabPixels();

				// set black pixels transparent

				makeBlackTransparent(preparingFrame);
			}
			else
			{
				// loading failed; get the GIFs by
				// rendering text

				Font tempFont = new Font("Arial", Font.BOLD, 30);

				// Fallback draws the label text at baseline 30 on the shared canvas and keeps the
				// top-left loadingWidth by loadingHeight (default 250 by 50) pixels.
				loadingFrame = renderText(loadingWidth, loadingHeight,
						0, 30, loadingTextColor, tempFont, "Loading Data");

				preparingFrame = renderText(loadingWidth, loadingHeight,
						0, 30, loadingTextColor, tempFont, "Preparing Data");
			}

			// load the small loading GIFs

			loadingImage = loadImage(loadingPath);
			preparingImage = loadImage(preparingPath);
			if ((loadingImage != null) && (preparingImage != null))
			{
				// success; get the image size

				loadingSmallWidth = loadingImage.getWidth(panel);
				loadingSmallHeight = loadingImage.getHeight(panel);

				// grab pixels

				loadingSmallFrame = new int[loadingSmallWidth*loadingSmallHeight];
				PixelGrabber pg = new PixelGrabber(loadingImage, 0, 0,
								loadingSmallWidth, loadingSmallHeight, loadingSmallFrame, 0, loadingSmallWidth);
				pg.grabPixels();

				// set black pixels transparent

				makeBlackTransparent(loadingSmallFrame);

				// repeat for 'preparing'

				preparingSmallFrame = new int[loadingSmallWidth*loadingSmallHeight];
				pg = new PixelGrabber(preparingImage, 0, 0,
								loadingSmallWidth, loadingSmallHeight, preparingSmallFrame, 0, loadingSmallWidth);
				pg.grabPixels();

				// set black pixels transparent

				makeBlackTransparent(preparingSmallFrame);
			}
			else
			{
				// loading failed; render text instead

				Font font = new Font("Arial", Font.PLAIN, 12);
				loadingSmallFrame = renderText(loadingSmallWidth, loadingSmallHeight, 0, 12,
								whiteArgb, font, "loading");
				preparingSmallFrame = renderText(loadingSmallWidth, loadingSmallHeight, 0, 12,
								whiteArgb, font, "preparing");
			}

			// create percent text frames

			percentFrames = new int[21][];
			int percent = 0;
			Font tempFont = new Font("Arial", Font.BOLD, 14);
			// Percent climbs by 5 per frame, so loop 0 renders "0%", loop 10 renders "50%" and
			// loop 20 renders "100%".
			for (int loop = 0; loop < percentFrames.length; loop++)
			{
				String string = new String("" + percent + "%");

				percentFrames[loop] = renderText(percentWidth, percentHeight,
								0, 12, percentTextColor, tempFont, string);
				percent += 5;
			}

			// create spritesheet

			spriteFrames = new int[3][(spriteWidth * spriteHeight)];

			// yellow

			offscreenGraphics.setColor(backgroundColor);
			// Each sprite pass clears the canvas to the key background before drawing, so
			// recolorPixels turns only glyph pixels into the tint and everything else into 0.
			offscreenGraphics.fillRect(0, 0, 300, 100);
			Font gameFont = new Font("Helvetica", Font.BOLD, 18);
			offscreenGraphics.setColor(foregroundColor);
			offscreenGraphics.setFont(gameFont);
			offscreenGraphics.drawString("press any key", 0, 18);
			offscreenGraphics.drawString("    to start", 0, 40);
			PixelGrabber pg = new PixelGrabber(offscreenImage, 0, 0,
				spriteWidth, spriteHeight, spriteFrames[0], 0, spriteWidth);
			pg.grabPixels();
			recolorPixels(spriteFrames[0], yellowColor);

			// blue

			offscreenGraphics.setColor(backgroundColor);
			offscreenGraphics.fillRect(0, 0, 300, 100);
			offscreenGraphics.setColor(foregroundColor);
			offscreenGraphics.drawString("press any key", 0, 18);
			offscreenGraphics.drawString("    to start", 0, 40);
			pg = new PixelGrabber(offscreenImage, 0, 0,
				spriteWidth, spriteHeight, spriteFrames[1], 0, spriteWidth);
			pg.grabPixels();
			recolorPixels(spriteFrames[1], blueColor);

			// orange

			offscreenGraphics.setColor(backgroundColor);
			offscreenGraphics.fillRect(0, 0, 300, 100);
			offscreenGraphics.setColor(foregroundColor);
			offscreenGraphics.drawString("press any key", 0, 18);
			offscreenGraphics.drawString("    to start", 0, 40);
			pg = new PixelGrabber(offscreenImage, 0, 0,
				spriteWidth, spriteHeight, spriteFrames[2], 0, spriteWidth);
			pg.grabPixels();
			recolorPixels(spriteFrames[2], orangeColor);

			// create copyright/version text

			// render text

			offscreenGraphics.setColor(backgroundColor);
			offscreenGraphics.fillRect(0, 0, 300, 100);
			offscreenGraphics.setColor(foregroundColor);
			offscreenGraphics.setFont(labelFont);
			fontMetrics = offscreenGraphics.getFontMetrics(labelFont);
			if (fontMetrics.stringWidth(copyrightText) > fontMetrics.stringWidth(versionText))
			{
				int centeredX = (fontMetrics.stringWidth(copyrightText) -
					fontMetrics.stringWidth(versionText)) >> 1;
				offscreenGraphics.drawString(versionText, centeredX, 20);
				offscreenGraphics.drawString(copyrightText, 0, 40);
				textWidth = fontMetrics.stringWidth(copyrightText);
			}
			else
			{
				int centeredX = (fontMetrics.stringWidth(versionText) -
					fontMetrics.stringWidth(copyrightText));
				offscreenGraphics.drawString(versionText, 0, 20);
				offscreenGraphics.drawString(copyrightText, centeredX, 40);
				textWidth = fontMetrics.stringWidth(versionText);
			}

			// pre-grab the text pixels

			textPixels = new int[(textWidth * 45)];

			pg = new PixelGrabber(offscreenImage, 0, 0,
							textWidth, 45, textPixels, 0, textWidth);
			pg.grabPixels();

			recolorPixels(textPixels, whiteArgb);

			// get the loading bar images

			Image loadingBarImage = loadImage(loadingBarPath);
			Image preparingBarImage = loadImage(preparingBarPath);
			// If either bar image is missing, both the bar and its end cap become solid rectangles
			// of the default sizes, 330 by 25 and 3 by 25.
			if ((loadingBarImage == null) || (preparingBarImage == null))
			{
				// failed; use solid colors

				// fill bar with solid color

				barFrame = new int[(barWidth * barHeight)];
				for (int loop = 0; loop < barFrame.length; loop++)
					barFrame[loop] = barFillColor;

				// fill ends with solid color

				barEndFrame = new int[(barEndWidth * barEndHeight)];
				for (int loop = 0; loop < barEndFrame.length; loop++)
					barEndFrame[loop] = barTrackColor;
			}
			else
			{
				// success; get size

				barWidth = loadingBarImage.getWidth(panel);
				barHeight = loadingBarImage.getHeight(panel);

				barFrame = new int[(barWidth * barHeight)];

				pg = new PixelGrabber(loadingBarImage, 0, 0,
								barWidth, barHeight, barFrame, 0, barWidth);
				pg.grabPixels();

				// repeat for end image

				barEndHeight = preparingBarImage.getHeight(panel);

				barEndFrame = new int[(barEndWidth * barEndHeight)];

				pg = new PixelGrabber(preparingBarImage, 0, 0,
								barEndWidth, barEndHeight, barEndFrame, 0, barEndWidth);
				pg.grabPixels();
			}

			// create the frame image

			frameImage = new int[(frameWidth * frameHeight)];
			for (int loop = 0; loop < frameImage.length; loop++)
				frameImage[loop] = bottomFillColor;
		}
		catch (Exception e)
		{
			// display error message

			e.printStackTrace();
		}

		// release the offscreen graphics

		offscreenGraphics.dispose();
	}

	//-----------------------------
	// private loadImage

	private final Image loadImage(String path)
	{
		Image image = null;

		// image file fetch

		Toolkit tk = Toolkit.getDefaultToolkit();

		// Missing resources yield a null stream, and null is returned, which makes loadImages use
		// its rendered fallbacks.
		InputStream is = this.getClass().getResourceAsStream(path);
		if (is != null)
		{
			try
			{
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				int b;

				// Reads the whole resource one byte at a time into memory, because
				// Toolkit.createImage decodes from a complete byte array.
				while ((b = is.read()) >= 0)
				{
					buf.write(b);
				}

				image = tk.createImage(buf.toByteArray());

				// wait for image to load

				tk.prepareImage(image, -1, -1, null);
				// Polls every 10 ms until the whole image is decoded, so the width and height read
				// by callers are known, or until decoding fails.
				while ((tk.checkImage(image, -1, -1, null) &
						(java.awt.image.ImageObserver.ALLBITS | java.awt.image.ImageObserver.ERROR
						| java.awt.image.ImageObserver.ABORT)) == 0)
				{
					Thread.sleep(10);
				}
			}
			catch (Exception e)
			{
				// report the error

				System.out.println(e);
			}
			finally
			{
				try { is.close(); } catch (Exception e) {}
			}

			return image;
		}

		return image;
	}

	//-----------------------------
	// private makeBlackTransparent

	private final void makeBlackTransparent(int pixelArray[])
	{
		for (int loop = 0; loop < pixelArray.length; loop++)
			if ((pixelArray[loop] & 0xffffff) == 0)
				pixelArray[loop] = 0;
	}

	//-----------------------------
	// private recolorPixels

	private final void recolorPixels(int pixels[], int color)
	{
		// Turns a grabbed image into a one-color mask. A pixel whose RGB equals keyColor becomes
		// 0, and any other pixel becomes the given ARGB color, anti-aliased edges included.
		for (int loop = 0; loop < pixels.length; loop++)
			if ((pixels[loop] & 0x00ffffff) == keyColor)
				pixels[loop] = 0;
			else
				pixels[loop] = color;
	}

	//-----------------------------
	// private renderText

	private final int[] renderText(int width, int height,
					int x, int y, int color,
					Font font, String string)
	{
		// Clears the whole shared canvas first, so no text left over from earlier calls appears in
		// this grab.
		offscreenGraphics.setColor(backgroundColor);
		offscreenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
		offscreenGraphics.setColor(foregroundColor);
		offscreenGraphics.setFont(font);
		offscreenGraphics.drawString(string, x, y);
		int pixels[] = new int[(width * height)];
		try
		{
			PixelGrabber pg = new PixelGrabber(offscreenImage, 0, 0,
				width, height, pixels, 0, width);
			pg.grabPixels();
		}
		catch (Exception e)
		{
			// On an interrupted or failed grab, the array is still returned and recolored, so
			// callers always receive width * height entries.
			System.out.println(e);
		}

		// set pixels

		recolorPixels(pixels, color);

		return pixels;
	}

	//-------------------
	// run

	public void runSplash()
	{
		// let the panel take keyboard focus

		panel.requestFocus();
		// Set before the first frame is drawn so that a stopRunning call made from this point ends
		// the loop after the current frame.
		running = true;

		// copy screen pixels into frame buffer

		System.arraycopy(screenPixels, 0, pixels, 0, screenPixels.length);

		// animate

		if (introPending)
		{
			// introPending is cleared only after the intro loop returns, so a second runSplash
			// call always plays the outro.
			playIntroAnimation();
			introPending = false;
		}
		else
			playOutroAnimation();
	}

	public synchronized void stopRunning()
	{
		running = false;
	}

	private void playIntroAnimation()
	{
		// Local barWidth is the filled part of the bar, kept separate from the field this.barWidth
		// (its full width). Offsets are linear indices: on a 640-wide panel frameX is (640 - 340)
		// >> 1 = 150, and frameDestScan is 150 + 640 * 220 = 140950.
		long   progress = 0L;
		int    loadingX = ((width - loadingWidth) >> 1);
		int    loadingY = 70;
		int    loadingDestScan = loadingX + width * loadingY;
		int    frameX = ((width - frameWidth) >> 1);
		int    frameY = 220;
		int    frameDestScan = frameX + width * frameY;
		// Places the bar 5 rows down and 5 columns right inside the frame.
		int    barDestScan = frameDestScan + width * 5 + 5;
		int    barWidth = 0;
		int    barAlpha = 0;
		int    percentX = ((width - percentWidth) >> 1);
		int    percentY = 232;
		int    percentDestScan = percentX + width * percentY;
		int    percentIndex = 0;
		int    loadingSmallX = frameX;
		int    loadingSmallY = 220 - 20;
		int    loadingSmallDestScan = loadingSmallX + width * loadingSmallY;
		int    count = 0;
		int    endIndex = 0;
		int    barEndY = 60;
		// End caps sit 60 rows below the frame top, spaced barEndWidth + 2 (5) pixels apart.
		int    barEndDestScan = frameDestScan + width * barEndY;
		int    barEndOffset = barEndWidth + 2;
		int    preparingSmallX = frameX;
		int    preparingSmallY = 220 + 40;
		int    preparingSmallDestScan = preparingSmallX + width * preparingSmallY;

		int    alphaCoefficient = 100;

		// No input listeners are attached during this loop, so it ends only when stopRunning
		// clears running.
		sync.start();
		while (running == true)
		{
			// copy the screen to the buffer

			System.arraycopy(screenPixels, 0, pixels, 0, screenPixels.length);

			// progress stops updating once it reaches the target, so the bar, alpha and percent
			// values stay frozen for the rest of the preparing phase.
			if (progress >= loadTargetBytes)
			{
				// preparing data

				count++;
				// count reaches 5 on every fifth frame. endIndex then grows by one cap, and
				// alphaCoefficient rises by 5 from 100 until it reaches maxAlpha (250) after 30
				// steps.
				if (count > frameSkip)
				{
					count = 0;
					endIndex++;

					if (alphaCoefficient < maxAlpha)
						alphaCoefficient += 5;
				}

				// render the screen

				// preparing data image (frame # 2)
				blitOpaque(0, 0, loadingDestScan, width - loadingWidth,
					loadingWidth, loadingHeight, preparingFrame);

				// loading (small)
				blitOpaque(0, 0, loadingSmallDestScan, width - loadingSmallWidth,
					loadingSmallWidth, loadingSmallHeight, loadingSmallFrame);

				// frame (spans both frames)
				blitOpaque(0, 0, frameDestScan, width - frameWidth,
					frameWidth, frameHeight, frameImage);

				// progress bar
				blendPixels(0, this.barWidth - barWidth, barDestScan,
					width - barWidth, barWidth, barHeight, barAlpha,
					barFrame);

				// percent bar
				blitOpaque(0, 0, percentDestScan, width - percentWidth,
					percentWidth, percentHeight, percentFrames[percentIndex]);

				// preparing data
				blitOpaque(0, 0, preparingSmallDestScan, width - loadingSmallWidth,
					loadingSmallWidth, loadingSmallHeight, preparingSmallFrame);

				// end cap
				for (int cap = 0; cap <= endIndex; cap++)
					blendPixels(0, 0, barEndDestScan + cap * barEndOffset,
						width - barEndWidth, barEndWidth, barEndHeight,
						alphaCoefficient, barEndFrame);
			}
			else
			{
            	progress = archive.getTotalCompressedSize();

				//----------------------
				// animate loading

				// destination bar width

				barWidth = (int)(progress * (long)this.barWidth / loadTargetBytes);
				// Scales progress into pixels. For example, 185000 bytes with a 330-pixel bar
				// gives 185000 * 330 / 370000 = 165, clamped to the full width.
				if (barWidth > this.barWidth) barWidth = this.barWidth;

				// bar alpha

				barAlpha = (int)(progress * 155L / loadTargetBytes) + 100;
				if (barAlpha > 255) barAlpha = 255;

				// percent index

				percentIndex = (int)(progress * (long)percentFrames.length /
								 loadTargetBytes);
				if (percentIndex >= percentFrames.length)
					percentIndex = percentFrames.length - 1;

				// loading data image (frame # 1)
				blitOpaque(0, 0, loadingDestScan, width - loadingWidth,
					loadingWidth, loadingHeight, loadingFrame);

				// loading (frame #1)
				blitOpaque(0, 0, loadingSmallDestScan, width - loadingSmallWidth,
					loadingSmallWidth, loadingSmallHeight, loadingSmallFrame);

				// frame (spans both frames)
				blitOpaque(0, 0, frameDestScan, width - frameWidth,
					frameWidth, frameHeight, frameImage);

				// progress bar
				blendPixels(0, this.barWidth - barWidth, barDestScan,
					width - barWidth, barWidth, barHeight, barAlpha,
					barFrame);

				// percent bar
				blitOpaque(0, 0, percentDestScan, width - percentWidth,
					percentWidth, percentHeight, percentFrames[percentIndex]);

			}

			//-----------------
			// copy from the screen buffer to the offscreen buffer,
			// then copy the offscreen buffer to the visible panel

			sendAll();
			// Draws the inherited image filled by sendAll onto the panel; a null observer means
			// the pixels are expected to be ready already.
			panelGraphics.drawImage(image, 0, 0, null);

			//-----------------
			// sync

			sync.tick();
		}

		//-----------------
		// all done

		// add a little fancy at the end to reveal
		// the background

		// load the start screen image

		Image image = archive.getImage("startscreen.jpg");
		int imageHeight = image.getHeight(panel);
		int imageWidth = image.getWidth(panel);
		int source[] = new int[(imageHeight * imageWidth)];
		PixelGrabber pg = new PixelGrabber(image, 0, 0,
						imageWidth, imageHeight, source, 0, imageWidth);

		try
		{
			pg.grabPixels();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

		try
		{
			Image logo = archive.getImage("arcadialogo.gif");
			// When the logo exists, its grabber replaces the start-screen grabber. The next
			// grabPixels then writes the logo into source from index 130, using the start screen's
			// width and height as the area and scan size.
			if (logo != null)
			{
				// grab the logo over the start screen pixels,
				// starting at offset 130

				imageHeight = image.getHeight(panel);
				imageWidth = image.getWidth(panel);
				pg = new PixelGrabber(logo, 0, 0,
									    imageWidth, imageHeight, source, 130, imageWidth);
			}
		}
		catch (Exception e) {}

		// Without a logo, this repeats the start-screen grab from above.
		try
		{
			pg.grabPixels();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

		// Copies the image row by row into the panel-sized buffer. Any area beyond the image's
		// width or height is filled with 0.
		for (int line = 0; line < height; line++)
			for (int loop = 0; loop < width; loop++)
				if ((loop < imageWidth) && (line < imageHeight))
					screenPixels[loop + line * width] = source[loop + line * imageWidth];
				else
					screenPixels[loop + line * width] = 0x00000000;

		sync.stop();
	}

	private void playOutroAnimation()
	{
		int spriteX = ((width - spriteWidth) >> 1);
		int spriteY = 250;
		// The prompt is centered horizontally with its top at row 250.
		int spriteDestScan = spriteX + width * spriteY;
		// srcAlpha and destAlpha are sprite indices, not alpha values: the two sprites cross-fade
		// with weights alpha and 240 - alpha.
		int srcAlpha = 0;
		int destAlpha = 1;
		int alpha = 0;
		boolean fadeOut = true;

		// add input listeners

		addInputListeners();

		sync.start();
		// Each frame either raises alpha by 15 until it reaches 240 or lowers it by 10 until it
		// hits 0. Reversing at either end advances one sprite index by 2 modulo 3 (0, 2, 1, 0), so
		// the colors rotate between the two layers.
		while (running)
		{
			// copy the screen to the buffer

			System.arraycopy(screenPixels, 0, pixels, 0, screenPixels.length);

			if (fadeOut == false)
			{
				alpha += 15;
				if (alpha >= (maxAlpha - 10))
				{
					fadeOut = true;

					// get other sprite

					destAlpha += 2;
					// For example, destAlpha 1 becomes 3, which exceeds 2 and wraps to 0.
					if (destAlpha > (spriteFrames.length - 1))
						destAlpha -= spriteFrames.length;
				}
			}
			else
			{
				alpha -= 10;
				if (alpha <= 0)
				{
					alpha = 0;
					fadeOut = false;

					// get other sprite

					srcAlpha += 2;
					if (srcAlpha > (spriteFrames.length - 1))
						srcAlpha -= spriteFrames.length;
				}
			}

			// fill sprite

			blendPixels(0, 0, spriteDestScan, width - spriteWidth,
				spriteWidth, spriteHeight, alpha, spriteFrames[srcAlpha]);

			// fill sprite

			blendPixels(0, 0, spriteDestScan, width - spriteWidth,
				spriteWidth, spriteHeight, (maxAlpha - 10) - alpha, spriteFrames[destAlpha]);

			// fill text

			blitOpaque(0, 0, (textX * width) + ((width - textWidth) >> 1),
			  width - textWidth, textWidth, 45, textPixels);

			//-----------------
			// copy from the screen buffer to the offscreen buffer,
			// then copy the offscreen buffer to the visible panel

			sendAll();
			panelGraphics.drawImage(image, 0, 0, null);

			//-----------------
			// sync

			sync.tick();
		}

		//-----------------
		// all done

		sync.stop();

		// remove input listeners

		removeInputListeners();
	}

	//-------------------
	// private addInputListeners/removeInputListeners

	// add/remove the event listeners

	private void addInputListeners()
	{
		// add the listeners

		panel.addMouseListener(mouseHandler);
		panel.addKeyListener(keyHandler);
	}

	private void removeInputListeners()
	{
		// remove the listeners

		panel.removeMouseListener(mouseHandler);
		panel.removeKeyListener(keyHandler);
	}
}
