/*
 * Wraps an int array of RGB pixels as an AWT Image by acting as its own ImageProducer.
 * createImage(this) leads to a consumer being registered and sent the whole buffer, and later
 * sendAll or sendRegion push changed pixels to that same consumer. The blit methods write into the
 * array from another pixel array with row strides, using the top bit of a source or destination
 * pixel as an opaque marker, while the 24-bit color model ignores the top byte when shown. Until a
 * real consumer is registered, a no-op consumer receives the updates.
 */
package com.talvaria.game.image;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;

/*
  The class is used to interpret an array of pixels as
  an Image.
*/

public class PixelImage implements ImageProducer {
    public Image image;
    private Hashtable properties;
    public int width;
    public int height;
    private ColorModel colorModel;
    /**
     * Only one consumer is kept; a new registration replaces the previous one.
     */
    private ImageConsumer consumer;
    public int[] pixels;

    public PixelImage(int width, int height) {
        this.width = width;
        this.height = height;
        initBuffers();
    };

    /**
     * Leaves the buffers null; reset must run before any other method.
     */
    public PixelImage() {
    }

    /**
     * Reallocates the pixel array, consumer and Image, so arrays taken earlier from getPixels are
     * no longer the buffer; fetch the new one.
     */
    public void reset(int width,int height) {
      this.width = width;
      this.height = height;
      initBuffers();
    };

    /**
     * Uses the caller's array as the buffer without copying, and height is truncated, e.g. 100
     * pixels at width 30 give height 3.
     */
    public PixelImage(int[] pixels,int width) {
        this.width = width;
        this.height = (pixels.length / width);
        consumer = new NullImageConsumer();
        colorModel = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
        this.pixels = pixels;
        properties = new Hashtable();
        image = Toolkit.getDefaultToolkit().createImage(this);
     };

    /**
     * getWidth and getHeight with a null observer return -1 until the size is known, so the image
     * must already be loaded before grabPixels fills the new array.
     */
    public PixelImage(Image img) {
        width = img.getWidth(null);
        height = img.getHeight(null);
        initBuffers();
        PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pixels,0,width);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) { }
    };

    public PixelImage(PixelImage cb) {
        width = cb.getWidth();
        height = cb.getHeight();
        initBuffers();
        // Copies the pixels, so the new image does not share its buffer with cb.
        System.arraycopy(cb.pixels,0,pixels,0,pixels.length);
    };

    /**
     * Returns array with pixels.
     *
     *@return array with pixels.
     */
    public final int[] getPixels() {
        return pixels;
    };

    public final Image getImage() {
        return image;
    };

    public final int getWidth() {
        return width;
    };

    public final int getHeight() {
        return height;
    };

    /**
     * Send update to consumers of
     * the whole PixelImage.
     */
    public final void sendAll() {
        consumer.setPixels(0, 0, width, height, colorModel, pixels, 0, width);
        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    };

    /**
     * Sent update to consumers of an area in the PixelImage.
     *@param x start pixel x-coordinate.
     *@param y start pixel y-coordinate.
     *@param width the number of pixels to send for the x direction.
     *@param height the number of pixels to send for the y direction.
     */
    public final void sendRegion(int x, int y, int width, int height) {
        // The offset y * this.width + x and the scan size this.width address the region inside the
        // full buffer; the width and height parameters shadow the fields and size only the region.
        consumer.setPixels(x, y, width, height, colorModel, pixels, y * this.width + x,this.width);
        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    };

    // Copies 'height' rows of 'addlen' pixels into the buffer.
    public final void copyRows(int srcx,int srcadd,
                               int destx,int addlen,int height, int[] cpixels) {
       // The source advances by srcadd per row and the destination by the full buffer width, so
       // srcadd is the source row length; a 16-wide tile from a 64-wide sheet uses srcadd 64 and
       // addlen 16.
       int dest = destx;
       int source = srcx;
       int ymax = height;
       while (ymax > 0) {
           System.arraycopy(cpixels,source,pixels,dest,addlen);
           source+= srcadd;
           dest += width;
           ymax--;
       };
    };


    // Copies only source pixels with the top bit set (opaque pixels).
    public final void blitOpaque(int srcx,int srcadd,int destx,int destadd,
                                 int width,int height,int[] cpixels) {
       // After each row of width pixels, both positions move on by destadd and srcadd, which are
       // the gaps to the next row; a 16-wide tile into a 320-wide buffer uses destadd 304. A
       // negative int has its top bit set.
       int dest = destx;
       int source = srcx;
       int ymax = height;
       while (ymax > 0) {
           int xmax = width;
           while (xmax > 0) {
               if (cpixels[source] < 0) this.pixels[dest]=cpixels[source];
               source++;
               dest++;
               xmax--;
           };
           dest = dest + destadd;
           source = source + srcadd;
           ymax--;
       };
    };

    // Copies source pixels only where the destination pixel has the top bit cleared.
    public final void blitOverDest(int srcx,int srcadd,int destx,int destadd,
                                 int width,int height,int[] cpixels) {
       int dest = destx;
       int source = srcx;
       int ymax = height;
       while (ymax > 0) {
           int xmax = width;
           while (xmax > 0) {
               // Only destination pixels with the top bit clear are overwritten, so opaque pixels
               // already there are kept.
               if (this.pixels[dest] >= 0) this.pixels[dest]=cpixels[source];
               source++;
               dest++;
               xmax--;
           };
           dest = dest + destadd;
           source = source + srcadd;
           ymax--;
       };
    };


    // Blends opaque source pixels into the buffer; blend is a 0..256 weight.
    public final void blendPixels(int srcx,int srcadd,int destx,int destadd,
                                  int width,int height,int blend,int[] cpixels) {
       int source = srcx;
       int dest = destx;
       int ymax = height;
       while (ymax > 0) {
           int xmax = width;
           while (xmax > 0) {
               if (cpixels[source] < 0) {
                   // Each channel moves toward the source by blend/256 in place, without shifting:
                   // with blend 128, dest red 100 and source red 200, the result is 100 + (128*100
                   // >> 8) = 150. Blend 0 keeps the destination and 256 gives the source; the
                   // result gets top byte 0xff, so it counts as opaque for later blits.
                   int r = this.pixels[dest] & 0xff0000;
                   int g = this.pixels[dest] & 0xff00;
                   int b = this.pixels[dest] & 0xff;
                   this.pixels[dest] = (0xff000000) |
                          (0xff0000 & ((blend * ((cpixels[source] & 0xff0000) - r)>> 8) + r)) |
                          (0xff00 & ((blend * ((cpixels[source] & 0xff00) - g) >> 8) + g)) |
                          (0xff & ((blend * ((cpixels[source] & 0xff) - b) >> 8) + b));
               };
               dest++;
               source++;
               xmax--;
           };
           dest = dest + destadd;
           source = source + srcadd;
           ymax--;
       };
    };

    // Halves the brightness of buffer pixels under opaque source pixels.
    public final void darkenPixels(int srcx,int srcadd,int destx,int destadd,
                       int width,int height,int[] cpixels) {
       int dest = destx;
       int source = srcx;
       int ymax = height;
       while (ymax > 0) {
           int xmax = width;
           while (xmax > 0) {
               if (cpixels[source] < 0) {
                   // The shift halves every channel at once, and the mask clears the bits carried
                   // in from the channel above; e.g. 0xffc86432 becomes 0xff643219, and a top byte
                   // of 0xff stays 0xff.
                   this.pixels[dest] = ((this.pixels[dest] >> 1) & 0xff7f7f7f);
               };
               source++;
               dest++;
               xmax--;
           };
           dest = dest + destadd;
           source = source + srcadd;
           ymax--;
       };
    };

    /**
     * Behaves the same as startProduction: replaces the stored consumer and sends it the
     * dimensions, properties, color model and whole buffer as one frame.
     */
    public final void addConsumer(ImageConsumer cons) {
        consumer = cons;
        consumer.setDimensions(width, height);
        consumer.setProperties(properties);
        consumer.setColorModel(colorModel);
        consumer.setHints(ImageConsumer.RANDOMPIXELORDER);
        consumer.setPixels(0, 0, width, height, colorModel, pixels, 0, width);
        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    };

    /**
     * Reached through the Image made by createImage; the single full frame gives the consumer the
     * current buffer straight away.
     */
    public final void startProduction(ImageConsumer cons) {
        consumer = cons;
        consumer.setDimensions(width, height);
        consumer.setProperties(properties);
        consumer.setColorModel(colorModel);
        consumer.setHints(ImageConsumer.RANDOMPIXELORDER);
        consumer.setPixels(0, 0, width, height, colorModel, pixels, 0, width);
        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    };

    /**
     * True only for the most recently registered consumer.
     */
    public final boolean isConsumer(ImageConsumer cons) {
        if (cons == this.consumer) return true;
        return false;
    };

    public final void removeConsumer(ImageConsumer cons) {
    };

    public final void requestTopDownLeftRightResend(ImageConsumer cons) {
    };

    private final void initBuffers() {
       consumer = new NullImageConsumer();
       colorModel = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
       pixels = new int[width * height];
       properties = new Hashtable();
       // The Image is created last, after the pixel array and color model it is sent exist.
       image = Toolkit.getDefaultToolkit().createImage(this);
    };

    /**
     * Ignores every call, so sendAll and sendRegion have a target before AWT registers a real
     * consumer.
     */
    public class NullImageConsumer implements ImageConsumer {
        public void setDimensions(int width, int height) {
        };

        public void setProperties(Hashtable props) {
        };

        public void setColorModel(ColorModel model) {
        };

        public void setHints(int hintflags) {
        };

        public void setPixels(int x, int y, int w, int h, ColorModel model,
                              byte pix[], int off, int scansize) {
        };

        public void setPixels(int x, int y, int w, int h, ColorModel model,
                              int pix[], int off, int scansize) {
        };

        public void imageComplete(int status) {
        };
    };
};
