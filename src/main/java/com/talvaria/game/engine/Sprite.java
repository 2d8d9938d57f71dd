package com.talvaria.game.engine;

import com.talvaria.game.data.TextEntry;

/*
 * Sprite.java: an animated sprite drawn into a PixelBuffer.
 *
 * Each drawing group has the same set of operations:
 *   moveAndDraw* (x, y, c)  move by a delta, set the frame and draw
 *   moveBy*      (x, y)     move by a delta and draw the current frame
 *   step*        (x, y)     advance the frame (wrapping), move by a delta and draw
 *   teleport*    (x, y, c)  mark the old area, jump to (x, y) with frame c and draw
 *   redraw*      ()         save the background under the sprite and draw it there
 *
 * After moving, the area covering both the old and the new position is pushed
 * to the screen with pushRegion.
 */

public class Sprite {
    public TileEngine board;       // TileEngine instance
    public PixelBuffer screen;     // PixelBuffer instance
    public int[][] frames;     // frame pixel data, one int[] per frame
    /**
     * The size is cellSize * rowCount pixels. It is filled by the redraw* methods and read back by
     * release().
     */
    public int[] background;   // saved background pixels for the sprite's area
    /**
     * Every draw call indexes frames with this value, so it must stay within 0 to frames.length -
     * 1.
     */
    public int frameIndex;        // current frame index
    public int frameCount;        // number of animation frames
    /**
     * This field is set by loadFrames and is not read by the methods of this class.
     */
    public int lastFrame;         // frames.length - 1
    public int posX, posY;        // screen position (pixel coordinates)
    public int cellX, cellY;      // TileEngine grid cell coordinates under the sprite
    public int savedCell;         // saved tileGrid value under the sprite (put back by restoreCell)
    /**
     * This field holds p & 0x0ffff000, the two tile-set index bytes in place. saveCell writes it
     * into the grid.
     */
    public int flagMask;          // flag bits 12-27 of the packed tile value
    public int cellSize;        // sprite width in pixels
    public int rowCount;        // sprite height in pixels

    // Constructor 1: load the frames described by the packed tile value p.
   public Sprite (int p, TileEngine srcBoard, PixelBuffer srcScreen) {
        // screen must be set before loadFrames, which reads screen.tiles and screen.getTileExtra.
        this.board = srcBoard;
        this.screen = srcScreen;
        // loadFrames has to come first, because the next lines read frames[0]. The tile set must
        // hold at least one frame.
        loadFrames(p);
        cellSize = screen.getTileCols(p);
        // This is integer division, so a frame's pixel count is expected to be a multiple of
        // cellSize. For example, 256 pixels with cellSize 16 give 16 rows.
        rowCount = frames[0].length / cellSize;
        // The buffer is sized from frame 0, so every frame is drawn with the same width and
        // height.
        background = new int[frames[0].length];
    }


    // Constructor 2: same as Constructor 1, then places the sprite at (x, y).
  public Sprite (int p, int x, int y, TileEngine srcBoard, PixelBuffer srcScreen) {
        this.board = srcBoard;
        this.screen = srcScreen;
        loadFrames(p);
        cellSize = screen.getTileCols(p);
        rowCount = frames[0].length / cellSize;
        background = new int[frames[0].length];
        // This only sets the position. Nothing is drawn or pushed until a move, teleport or redraw
        // call.
        setPosition(x, y);
    }

    // Constructor 3: leaves the sprite uninitialised.
    public Sprite (TextEntry entry, int p, TileEngine srcBoard, PixelBuffer srcScreen) {}

    // Constructor 4: leaves the sprite uninitialised.
    public Sprite (TextEntry entry, int p, int x, int y, TileEngine srcBoard, PixelBuffer srcScreen) {}

    // setPosition -- set sprite position
    // Parameters: x = pixel X, y = pixel Y
    public final void setPosition(int x, int y) {
        // Nothing is drawn or pushed here. The next move method treats this as the old position
        // when computing its push rectangle.
        posX = x;
        posY = y;
    }

    // setPositionAndFrame -- set sprite position and current frame index
    // Parameters: x = pixel X, y = pixel Y, c = frame index
    public final void setPositionAndFrame(int x, int y, int c) {
        // c is stored unchecked and is not wrapped against frameCount.
        posX = x;
        posY = y;
        frameIndex = c;
    }

    // ================================================================
    // Masked group: blendToBackMasked / drawSpriteMasked
    // ================================================================

    // moveAndDraw -- move by delta, set frame and draw
    // Parameters: x = delta X, y = delta Y, c = new frame index
    public final void moveAndDraw(int x, int y, int c) {
        // c is used as an index without a check and must be from 0 to frames.length - 1. Otherwise
        // frames[frameIndex] throws.
        frameIndex = c;
        posX += x;
        posY += y;
        screen.blendToBackMasked(posX, posY, cellSize, rowCount, frames[frameIndex]);
        // All move methods push one rectangle covering both the old and the new position. Here the
        // sprite moved left, so the new posX is the left edge and the width grows by -x. For
        // example, cellSize 16 and x = -3 give a push from posX that is 19 pixels wide.
        if (x < 0) {
            // Both deltas are negative, so the new position is the top-left corner of the union.
            // With rowCount 16 and y = -2, the push is 18 rows tall starting at posY.
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            // With x >= 0 the old position lies x pixels to the left, so the push starts at posX -
            // x. For example, x = 4 and cellSize 16 give a push from posX - 4 that is 20 wide.
            // When x and y are both zero, this reduces to the sprite's own area.
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // moveBy -- move sprite by delta
    // Parameters: x = delta X, y = delta Y
    public final void moveBy(int x, int y) {
        posX += x;
        posY += y;
        screen.blendToBackMasked(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // stepFrame -- advance one frame and move by delta
    // Parameters: x = delta X, y = delta Y
    public final void stepFrame(int x, int y) {
        // The frame wraps at frameCount, which comes from getTileExtra, not from frames.length.
        // frameCount must therefore not exceed frames.length.
        frameIndex++;
        // With frameCount 4, the frame runs 0, 1, 2, 3, 0. A frameIndex set above frameCount by
        // loadFrames or by c also drops to 0 on the next step.
        if (frameIndex >= frameCount) frameIndex = 0;
        posX += x;
        posY += y;
        screen.blendToBackMasked(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // teleportTo -- jump to (x, y) with frame c and draw there
    public final void teleportTo(int x, int y, int c) {
        // This push uses the position before the jump, so it has to run before posX and posY
        // change. Moving it later would push the new area twice and never push the old one.
        screen.pushRegion(posX, posY, cellSize, rowCount);
        posX = x;
        posY = y;
        frameIndex = c;
        screen.blendToBackMasked(posX, posY, cellSize, rowCount, frames[frameIndex]);
        // The old and new areas are pushed separately, because after a jump they need not touch.
        screen.pushRegion(posX, posY, cellSize, rowCount);
    }

    // redrawMasked -- save the background and draw at the current position
    public final void redrawMasked() {
        // The background is read before drawing, so it holds the pixels without the sprite.
        // release() writes these back, and swapping the two calls would save the sprite itself.
        screen.readRegion(posX, posY, cellSize, rowCount, background);
        screen.drawSpriteMasked(posX, posY, cellSize, rowCount, frames[frameIndex]);
    }

    // ================================================================
    // Cleared group: drawToBack / drawSprite
    // ================================================================

    // moveAndDrawCleared -- move by delta, set frame and draw
    // Parameters: x = delta X, y = delta Y, c = new frame index
    public final void moveAndDrawCleared(int x, int y, int c) {
        frameIndex = c;
        posX += x;
        posY += y;
        screen.drawToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // moveByCleared -- move sprite by delta
    // Parameters: x = delta X, y = delta Y
    public final void moveByCleared(int x, int y) {
        posX += x;
        posY += y;
        screen.drawToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // stepCleared -- advance one frame and move by delta
    // Parameters: x = delta X, y = delta Y
    public final void stepCleared(int x, int y) {
        frameIndex++;
        if (frameIndex >= frameCount) frameIndex = 0;
        posX += x;
        posY += y;
        screen.drawToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // teleportCleared -- jump to (x, y) with frame c and draw there
    public final void teleportCleared(int x, int y, int c) {
        // As in teleportTo, the old area is pushed before posX and posY change.
        screen.pushRegion(posX, posY, cellSize, rowCount);
        posX = x;
        posY = y;
        frameIndex = c;
        screen.drawToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        screen.pushRegion(posX, posY, cellSize, rowCount);
    }

    // redrawCleared -- save the background and draw at the current position
    public final void redrawCleared() {
        screen.readRegion(posX, posY, cellSize, rowCount, background);
        screen.drawSprite(posX, posY, cellSize, rowCount, frames[frameIndex]);
    }

    // ================================================================
    // Flipped group: addToBack / addSprite
    // ================================================================

    // moveAndDrawFlipped -- move by delta, set frame and draw
    // Parameters: x = delta X, y = delta Y, c = new frame index
    public final void moveAndDrawFlipped(int x, int y, int c) {
        frameIndex = c;
        posX += x;
        posY += y;
        screen.addToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // moveByFlipped -- move sprite by delta
    // Parameters: x = delta X, y = delta Y
    public final void moveByFlipped(int x, int y) {
        posX += x;
        posY += y;
        screen.addToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // stepFlipped -- advance one frame and move by delta
    // Parameters: x = delta X, y = delta Y
    public final void stepFlipped(int x, int y) {
        frameIndex++;
        if (frameIndex >= frameCount) frameIndex = 0;
        posX += x;
        posY += y;
        screen.addToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // teleportFlipped -- jump to (x, y) with frame c and draw there
    public final void teleportFlipped(int x, int y, int c) {
        screen.pushRegion(posX, posY, cellSize, rowCount);
        posX = x;
        posY = y;
        frameIndex = c;
        screen.addToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        screen.pushRegion(posX, posY, cellSize, rowCount);
    }

    // redrawFlipped -- save the background and draw at the current position
    public final void redrawFlipped() {
        screen.readRegion(posX, posY, cellSize, rowCount, background);
        screen.addSprite(posX, posY, cellSize, rowCount, frames[frameIndex]);
    }

    // ================================================================
    // Scaled group: addSpriteToBack / addSpriteRaw
    // ================================================================

    // moveAndDrawScaled -- move by delta, set frame and draw
    // Parameters: x = delta X, y = delta Y, c = new frame index
    public final void moveAndDrawScaled(int x, int y, int c) {
        frameIndex = c;
        posX += x;
        posY += y;
        screen.addSpriteToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // moveByScaled -- move sprite by delta
    // Parameters: x = delta X, y = delta Y
    public final void moveByScaled(int x, int y) {
        posX += x;
        posY += y;
        screen.addSpriteToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // stepScaled -- advance one frame and move by delta
    // Parameters: x = delta X, y = delta Y
    public final void stepScaled(int x, int y) {
        frameIndex++;
        if (frameIndex >= frameCount) frameIndex = 0;
        posX += x;
        posY += y;
        screen.addSpriteToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // teleportScaled -- jump to (x, y) with frame c and draw there
    public final void teleportScaled(int x, int y, int c) {
        screen.pushRegion(posX, posY, cellSize, rowCount);
        posX = x;
        posY = y;
        frameIndex = c;
        screen.addSpriteToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        screen.pushRegion(posX, posY, cellSize, rowCount);
    }

    // redrawScaled -- save the background and draw at the current position
    public final void redrawScaled() {
        screen.readRegion(posX, posY, cellSize, rowCount, background);
        screen.addSpriteRaw(posX, posY, cellSize, rowCount, frames[frameIndex]);
    }

    // ================================================================
    // Overlay group: blendToBack / blendSprite
    // ================================================================

    // moveAndDrawOverlay -- move by delta, set frame and draw
    // Parameters: x = delta X, y = delta Y, c = new frame index
    public final void moveAndDrawOverlay(int x, int y, int c) {
        frameIndex = c;
        posX += x;
        posY += y;
        screen.blendToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // moveByOverlay -- move sprite by delta
    // Parameters: x = delta X, y = delta Y
    public final void moveByOverlay(int x, int y) {
        posX += x;
        posY += y;
        screen.blendToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // stepOverlay -- advance one frame and move by delta
    // Parameters: x = delta X, y = delta Y
    public final void stepOverlay(int x, int y) {
        frameIndex++;
        if (frameIndex >= frameCount) frameIndex = 0;
        posX += x;
        posY += y;
        screen.blendToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // teleportOverlay -- jump to (x, y) with frame c and draw there
    public final void teleportOverlay(int x, int y, int c) {
        screen.pushRegion(posX, posY, cellSize, rowCount);
        posX = x;
        posY = y;
        frameIndex = c;
        screen.blendToBack(posX, posY, cellSize, rowCount, frames[frameIndex]);
        screen.pushRegion(posX, posY, cellSize, rowCount);
    }

    // redrawOverlay -- save the background and draw at the current position
    public final void redrawOverlay() {
        screen.readRegion(posX, posY, cellSize, rowCount, background);
        screen.blendSprite(posX, posY, cellSize, rowCount, frames[frameIndex]);
    }

    // ================================================================
    // Blit group: drawToBackMasked / blendSpriteMasked
    // ================================================================

    // moveAndDrawBlit -- move by delta, set frame and draw
    // Parameters: x = delta X, y = delta Y, c = new frame index
    public final void moveAndDrawBlit(int x, int y, int c) {
        frameIndex = c;
        posX += x;
        posY += y;
        screen.drawToBackMasked(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // moveByBlit -- move sprite by delta
    // Parameters: x = delta X, y = delta Y
    public final void moveByBlit(int x, int y) {
        posX += x;
        posY += y;
        screen.drawToBackMasked(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // stepBlit -- advance one frame and move by delta
    // Parameters: x = delta X, y = delta Y
    public final void stepBlit(int x, int y) {
        frameIndex++;
        if (frameIndex >= frameCount) frameIndex = 0;
        posX += x;
        posY += y;
        screen.drawToBackMasked(posX, posY, cellSize, rowCount, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // teleportBlit -- jump to (x, y) with frame c and draw there
    public final void teleportBlit(int x, int y, int c) {
        screen.pushRegion(posX, posY, cellSize, rowCount);
        posX = x;
        posY = y;
        frameIndex = c;
        screen.drawToBackMasked(posX, posY, cellSize, rowCount, frames[frameIndex]);
        screen.pushRegion(posX, posY, cellSize, rowCount);
    }

    // redrawBlit -- save the background and draw at the current position
    public final void redrawBlit() {
        screen.readRegion(posX, posY, cellSize, rowCount, background);
        screen.blendSpriteMasked(posX, posY, cellSize, rowCount, frames[frameIndex]);
    }

    // ================================================================
    // Frame-with-lightLevel group: tintToBack / tintSpriteOpaque
    // ================================================================

    // moveAndDrawFrameArg -- move by delta, set frame and draw with lightLevel
    // Parameters: x = delta X, y = delta Y, c = new frame index, lightLevel = tint argument
    public final void moveAndDrawFrameArg(int x, int y, int c, int lightLevel) {
        frameIndex = c;
        posX += x;
        posY += y;
        // lightLevel is passed to the tint call unchanged and is not stored, so each call must
        // supply it again.
        screen.tintToBack(posX, posY, cellSize, rowCount, lightLevel, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // moveByFrameArg -- move sprite by delta and draw with lightLevel
    // Parameters: x = delta X, y = delta Y, lightLevel = tint argument
    public final void moveByFrameArg(int x, int y, int lightLevel) {
        posX += x;
        posY += y;
        screen.tintToBack(posX, posY, cellSize, rowCount, lightLevel, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // stepFrameArg -- advance frame, move by delta and draw with lightLevel
    // Parameters: x = delta X, y = delta Y, lightLevel = tint argument
    public final void stepFrameArg(int x, int y, int lightLevel) {
        frameIndex++;
        if (frameIndex >= frameCount) frameIndex = 0;
        posX += x;
        posY += y;
        screen.tintToBack(posX, posY, cellSize, rowCount, lightLevel, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // teleportFrameArg -- jump to (x, y) with frame c and draw there with lightLevel
    public final void teleportFrameArg(int x, int y, int c, int lightLevel) {
        screen.pushRegion(posX, posY, cellSize, rowCount);
        posX = x;
        posY = y;
        frameIndex = c;
        screen.tintToBack(posX, posY, cellSize, rowCount, lightLevel, frames[frameIndex]);
        screen.pushRegion(posX, posY, cellSize, rowCount);
    }

    // redrawFrameArg -- save the background and draw at the current position with lightLevel
    public final void redrawFrameArg(int lightLevel) {
        screen.readRegion(posX, posY, cellSize, rowCount, background);
        // The lightLevel given here applies only to this draw. A later move call in this group
        // takes its own value.
        screen.tintSpriteOpaque(posX, posY, cellSize, rowCount, lightLevel, frames[frameIndex]);
    }

    // ================================================================
    // Tinted group: tintSpriteToBack / tintSprite
    // ================================================================

    // moveAndDrawTinted -- move by delta, set frame and draw with lightLevel
    // Parameters: x = delta X, y = delta Y, c = new frame index, lightLevel = tint argument
    public final void moveAndDrawTinted(int x, int y, int c, int lightLevel) {
        frameIndex = c;
        posX += x;
        posY += y;
        screen.tintSpriteToBack(posX, posY, cellSize, rowCount, lightLevel, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // moveByTinted -- move sprite by delta and draw with lightLevel
    // Parameters: x = delta X, y = delta Y, lightLevel = tint argument
    public final void moveByTinted(int x, int y, int lightLevel) {
        posX += x;
        posY += y;
        screen.tintSpriteToBack(posX, posY, cellSize, rowCount, lightLevel, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // stepTinted -- advance frame, move by delta and draw with lightLevel
    // Parameters: x = delta X, y = delta Y, lightLevel = tint argument
    public final void stepTinted(int x, int y, int lightLevel) {
        frameIndex++;
        if (frameIndex >= frameCount) frameIndex = 0;
        posX += x;
        posY += y;
        screen.tintSpriteToBack(posX, posY, cellSize, rowCount, lightLevel, frames[frameIndex]);
        if (x < 0) {
            if (y < 0) screen.pushRegion(posX, posY, cellSize - x, rowCount - y);
            else screen.pushRegion(posX, posY - y, cellSize - x, rowCount + y);
        } else {
            if (y < 0) screen.pushRegion(posX - x, posY, cellSize + x, rowCount - y);
            else screen.pushRegion(posX - x, posY - y, cellSize + x, rowCount + y);
        }
    }

    // teleportTinted -- jump to (x, y) with frame c and draw there with lightLevel
    public final void teleportTinted(int x, int y, int c, int lightLevel) {
        screen.pushRegion(posX, posY, cellSize, rowCount);
        posX = x;
        posY = y;
        frameIndex = c;
        screen.tintSpriteToBack(posX, posY, cellSize, rowCount, lightLevel, frames[frameIndex]);
        screen.pushRegion(posX, posY, cellSize, rowCount);
    }

    // redrawTinted -- save the background and draw at the current position with lightLevel
    public final void redrawTinted(int lightLevel) {
        screen.readRegion(posX, posY, cellSize, rowCount, background);
        screen.tintSprite(posX, posY, cellSize, rowCount, lightLevel, frames[frameIndex]);
    }

    // release() -- write saved background back, copy it to the back buffer and push the area
    public final void release() {
        // This restores the pixels saved by the last redraw* call, but at the current position.
        // The sprite must therefore not have moved since that call. Otherwise the saved pixels
        // land in the wrong place.
        screen.writeRegion(posX, posY, cellSize, rowCount, background);
        // Copying the same pixels to the back buffer keeps a later push of this area from showing
        // the sprite again.
        screen.copyToBack(posX, posY, cellSize, rowCount, background);
        screen.pushRegion(posX, posY, cellSize, rowCount);
    }

    // erase() -- push the sprite's area to the screen
    public final void erase() {
        // Unlike release(), this writes nothing back. It only pushes the sprite's area as it now
        // stands.
        screen.pushRegion(posX, posY, cellSize, rowCount);
    }

    // loadFrames -- unpack the tile value p:
    // bits 0-11 = start frame, bits 12-27 = flag mask,
    // bits 20-27 and 12-19 index the tile set in screen.tiles
    public final void loadFrames(int p) {
        // The start frame takes the low 12 bits, 0 to 4095. It is not checked against frameCount
        // or frames.length.
        frameIndex = (p & 0xfff);
        frameCount = screen.getTileExtra(p);
        // The mask covers both tile-set index bytes, so flagMask identifies the tile set. Bits
        // 28-31 of p are dropped. For example, p = 0x00120345 gives frameIndex 0x345, flagMask
        // 0x00120000, and tiles[1][0x20].
        flagMask = (p & 0xffff000);
        // Bits 20-27 select the outer array and bits 12-19 the inner one. In the example above
        // these are 0x01 and 0x20.
        frames = screen.tiles[(p & 0xff_00000) >>> 20][(p & 0xff_000) >>> 12];
        // This value is kept for callers. The frame wrap in the step methods uses frameCount
        // instead.
        lastFrame = frames.length - 1;
    }

    // saveCell -- remember the grid cell under the sprite and mark it with flagMask,
    // keeping the cell's top four bits
    public final void saveCell() {
        // colMap and rowMap are indexed by pixel position, so posX and posY must lie inside those
        // arrays.
        cellX = board.colMap[posX];
        cellY = board.rowMap[posY];
        // The full cell value is kept, including bits 0-11, which the marking below clears. A
        // second saveCell before restoreCell would save the marked value over the original.
        savedCell = board.tileGrid[cellY][cellX];
        // Bits 28-31 of the cell are kept, bits 12-27 take flagMask, and bits 0-11 become zero.
        // For example, cell 0x30000ABC with flagMask 0x00120000 becomes 0x30120000.
        board.tileGrid[cellY][cellX] = (board.tileGrid[cellY][cellX] & 0xf0000000) | flagMask;
    }

    // restoreCell -- put back the grid cell saved by saveCell
    public final void restoreCell() {
        // This writes to the cell recorded by saveCell, even if the sprite has moved since then.
        board.tileGrid[cellY][cellX] = savedCell;
    }
}
