/*
 * Builds pre-composited animation frames for one tile-sized screen region and writes them back
 * into the screen buffer on demand. The constructor copies the background pixels under posX/posY,
 * so the screen must already show that background. buildFrames then merges each mask tile over
 * that background using the layer bits of every pixel. The show methods write a frame into the
 * buffer and mark the sprite dirty, and flush pushes the region. applyFlags and restoreFlags stamp
 * and restore the board grid cell under the sprite.
 */
package com.talvaria.game.engine;

public class AnimatedSprite {
    /**
     * Index into frames of the frame currently written to the screen.
     */
    public int frameIndex;
    /**
     * Wrap point for nextFrame, read from the tile's extra data.
     */
    public int frameLimit;
    /**
     * Index of the extra background-only frame that buildFrames adds after the animated ones.
     */
    public int lastFrame;
    public int frameCount;
    public int posX;
    public int posY;
    /**
     * Board cell under the pixel position, looked up through colMap and rowMap.
     */
    public int cellX;
    public int cellY;
    public int cellWidth;
    public int cellHeight;
    /**
     * One flat row-major array of cellWidth * cellHeight pixels per frame.
     */
    public int[][] frames;
    public TileEngine board;
    public PixelBuffer screen;
    public int maskBits;
    /**
     * Set by every write into the screen buffer and cleared by flush, so an unchanged sprite is
     * not pushed again.
     */
    public boolean dirty;
    /**
     * Starts with bit 20 set; the constructor ORs the caller's flags into it.
     */
    public int flagBits = 0x00100000;
    /**
     * The grid cell as it was at construction; restoreFlags writes it back.
     */
    public int savedBits;

    // A tile id packs the set in bits 20-27, the tile in bits 12-19 and the frame in bits 0-11.
    public AnimatedSprite(int tileId, int frameTotal, int posX, int posY, int flags,
                          int frontLayer, int backLayer, TileEngine board, PixelBuffer screen, boolean blend) {
        this.board = board;
        this.screen = screen;
        this.posX = posX;
        this.posY = posY;
        cellX = board.colMap[posX];
        cellY = board.rowMap[posY];
        cellWidth = screen.getTileCols(tileId);
        cellHeight = screen.tiles[(tileId & PixelBuffer.SET_MASK) >>> 20]
                [(tileId & PixelBuffer.TILE_INDEX_MASK) >>> 12][tileId & PixelBuffer.OFFSET_MASK].length;
        // The tile array holds width * height pixels, so dividing by the column count gives the
        // rows, e.g. 256 / 16 = 16.
        cellHeight /= cellWidth;
        frameLimit = screen.getTileExtra(tileId);
        frameIndex = tileId & PixelBuffer.OFFSET_MASK;
        // Keeps the set and tile bits but clears the frame bits. As a result, buildFrames reads
        // mask frame f of the same tile for frame f, starting at frame 0.
        maskBits = tileId & 0x0ffff000;
        flagBits |= flags;
        // Read before any applyFlags call, so it is the cell's original value.
        savedBits = board.tileGrid[cellY][cellX];
        // Index of the last animated frame; frames itself has frameTotal + 1 entries.
        frameCount = frameTotal - 1;
        buildFrames(frameTotal, frontLayer, backLayer, blend);
    }

    public AnimatedSprite(int tileId, int posX, int posY, int flags,
                          int frontLayer, int backLayer, TileEngine board, PixelBuffer screen, boolean blend) {
        this.board = board;
        this.screen = screen;
        this.posX = posX;
        this.posY = posY;
        cellX = board.colMap[posX];
        cellY = board.rowMap[posY];
        cellWidth = screen.getTileCols(tileId);
        cellHeight = screen.tiles[(tileId & PixelBuffer.SET_MASK) >>> 20]
                [(tileId & PixelBuffer.TILE_INDEX_MASK) >>> 12][tileId & PixelBuffer.OFFSET_MASK].length;
        cellHeight /= cellWidth;
        frameLimit = screen.getTileExtra(tileId);
        frameIndex = tileId & PixelBuffer.OFFSET_MASK;
        maskBits = tileId & 0x0ffff000;
        flagBits |= flags;
        savedBits = board.tileGrid[cellY][cellX];
        // Here the frame total is the number of frames the tile holds, so every frame of the tile
        // is built.
        frameCount = screen.tiles[(tileId & PixelBuffer.SET_MASK) >>> 20]
                [(tileId & PixelBuffer.TILE_INDEX_MASK) >>> 12].length - 1;
        buildFrames(frameCount + 1, frontLayer, backLayer, blend);
    }

    public final void flush() {
        if (dirty) {
            dirty = false;
            // Only a sprite written since the last flush is pushed to the display.
            screen.pushRegion(posX, posY, cellWidth, cellHeight);
        }
    }

    public final void showFrame(int frame) {
        frameIndex = frame;
        screen.writeRegion(posX, posY, cellWidth, cellHeight,
                frames[frameIndex]);
        dirty = true;
    }

    public final void redraw() {
        screen.writeRegion(posX, posY, cellWidth, cellHeight,
                frames[frameIndex]);
        dirty = true;
    }

    public final void nextFrame() {
        frameIndex++;
        // With frameLimit 4 the index runs 0, 1, 2, 3, 0.
        if (frameIndex >= frameLimit) {
            frameIndex = 0;
        }
        screen.writeRegion(posX, posY, cellWidth, cellHeight,
                frames[frameIndex]);
        dirty = true;
    }

    public final void showLastFrame() {
        // The last frame holds no mask, so showing it puts the captured background back and hides
        // the sprite.
        frameIndex = lastFrame;
        screen.writeRegion(posX, posY, cellWidth, cellHeight,
                frames[lastFrame]);
        dirty = true;
    }

    public final void applyFlags() {
        // The top four bits of the cell are kept and the lower 28 are replaced by flagBits.
        board.tileGrid[cellY][cellX] =
                (board.tileGrid[cellY][cellX] & 0xf0000000)
                        | flagBits;
    }

    public final void restoreFlags() {
        board.tileGrid[cellY][cellX] = savedBits;
    }

    // Copies the background under the sprite into every frame, then merges each frame's mask
    // according to the layer bits kept in the top byte of every pixel.
    private void buildFrames(int frameTotal, int frontLayer, int backLayer, boolean blend) {
        int pos = 0;
        // After one row of the sprite, src jumps to the start of the next row, e.g. width 320 and
        // cellWidth 16 skip 304 pixels.
        int rowSkip = screen.width - cellWidth;
        frames = new int[frameTotal + 1][cellWidth * cellHeight];
        lastFrame = frames.length - 1;
        int src = posY * screen.width + posX;
        int[] pixels = screen.pixels;
        for (int y = 0; y < cellHeight; y++) {
            for (int x = 0; x < cellWidth; x++) {
                // Every frame, the extra last one included, starts as the same copy of the
                // background.
                for (int frame = 0; frame < frames.length; frame++) {
                    frames[frame][pos] = pixels[src];
                }
                pos++;
                src++;
            }
            src += rowSkip;
        }
        // Stops before the last frame, so that frame stays pure background.
        for (int frame = 0; frame < frames.length - 1; frame++) {
            int[] mask = screen.tiles[(maskBits & PixelBuffer.SET_MASK) >>> 20]
                    [(maskBits & PixelBuffer.TILE_INDEX_MASK) >>> 12][(maskBits & PixelBuffer.OFFSET_MASK) + frame];
            for (int i = 0; i < frames[0].length; i++) {
                // A zero mask pixel is transparent and leaves the background as it is.
                if (mask[i] == 0) {
                    continue;
                }
                int layer = frames[frame][i] & PixelBuffer.ALPHA_MASK;
                // A negative mask pixel, with its top bit set, puts the mask colour in front,
                // tagged with frontLayer or halved and tagged with the existing layer.
                if (mask[i] < 0) {
                    if (layer < PixelBuffer.SEMI_FLAG) {
                        if (layer <= frontLayer || layer == 0) {
                            frames[frame][i] = mask[i]
                                    & PixelBuffer.RGB_MASK | frontLayer;
                        }
                    } else {
                        if (layer == 0 || (frontLayer == PixelBuffer.ALPHA_HALF_FLAG
                                && layer == PixelBuffer.BLEND_FLAG)) {
                            frames[frame][i] = (mask[i]
                                    & PixelBuffer.RGB_HALF_MASK) >>> 1 | layer;
                        } else {
                            frames[frame][i] = mask[i]
                                    & PixelBuffer.RGB_MASK | frontLayer;
                        }
                    }
                } else {
                    // A positive mask pixel never shows its own colour; it halves the background
                    // colour through RGB_HALF_MASK and a one-bit shift, as a shadow, when the
                    // layer rules allow.
                    if (layer < PixelBuffer.SEMI_FLAG) {
                        if (layer == 0 || (layer == PixelBuffer.ALPHA_HALF_FLAG
                                && backLayer >= PixelBuffer.SEMI_FLAG) || (layer == PixelBuffer.SHADOW_FLAG
                                && backLayer >= PixelBuffer.BLEND_FLAG)) {
                            frames[frame][i] = (frames[frame][i]
                                    & PixelBuffer.RGB_HALF_MASK) >>> 1 | backLayer;
                        }
                    } else {
                        if (backLayer >= layer) {
                            // With blend the background is halved as well as retagged; without it
                            // only the layer bits change to backLayer.
                            if (blend) {
                                frames[frame][i] = (frames[frame][i]
                                        & PixelBuffer.RGB_HALF_MASK) >>> 1 | backLayer;
                            } else {
                                frames[frame][i] = frames[frame][i]
                                        & PixelBuffer.RGB_MASK | backLayer;
                            }
                        } else {
                            if (blend) {
                                frames[frame][i] = (frames[frame][i]
                                        & PixelBuffer.RGB_HALF_MASK) >>> 1 | layer;
                            }
                        }
                    }
                }
            }
        }
    }
}
