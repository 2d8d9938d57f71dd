package com.talvaria.game.engine;

/**
 * Animated tile drawn straight into the PixelBuffer. Every frame is pre-composited over the
 * background captured at construction, so frames[lastFrame] stays a clean copy of that background.
 */
public class AnimatedSprite {
    public int frameIndex;
    public int frameLimit;
    public int lastFrame;
    public int frameCount;
    public int column;
    public int row;
    public int tileSet;
    public int tileIndex;
    public int cellWidth;
    public int cellHeight;
    public int[][] frames;
    public TileEngine map;
    public PixelBuffer loader;
    public int maskBits;
    public boolean dirty;
    /**
     * Starts with bit 20 set; constructor flags are ORed on top. applyFlags writes this value into
     * the tile grid.
     */
    public int flagBits = 1048576;
    public int savedBits;

    // A tile id packs the group in bits 20-27, the set in bits 12-19 and the tile in bits 0-11.
    public AnimatedSprite(int tileId, int frameTotal, int column, int row, int flags,
                          int frontLayer, int backLayer, TileEngine map, PixelBuffer loader, boolean blend) {
        this.map = map;
        this.loader = loader;
        this.column = column;
        this.row = row;
        tileSet = map.colMap[column];
        tileIndex = map.rowMap[row];
        cellWidth = loader.getTileCols(tileId);
        // Tiles are flat pixel arrays, so the array length divided by the column count gives the
        // row count. A tile with zero columns throws here.
        cellHeight = loader.tiles[(tileId & 267386880) >>> 20]
                [(tileId & 1044480) >>> 12][tileId & 4095].length;
        cellHeight /= cellWidth;
        frameLimit = loader.getTileExtra(tileId);
        frameIndex = tileId & 4095;
        // Keeps the group and set bits but clears the tile bits. As a result, buildFrames reads
        // mask tile f of the same set for frame f, starting at tile 0.
        maskBits = tileId & 268431360;
        flagBits |= flags;
        // Grid cell as it was before any applyFlags, so restoreFlags can put it back.
        savedBits = map.tileGrid[tileIndex][tileSet];
        frameCount = frameTotal - 1;
        buildFrames(frameTotal, frontLayer, backLayer, blend);
    }

    public AnimatedSprite(int tileId, int column, int row, int flags,
                          int frontLayer, int backLayer, TileEngine map, PixelBuffer loader, boolean blend) {
        this.map = map;
        this.loader = loader;
        this.column = column;
        this.row = row;
        tileSet = map.colMap[column];
        tileIndex = map.rowMap[row];
        cellWidth = loader.getTileCols(tileId);
        cellHeight = loader.tiles[(tileId & 267386880) >>> 20]
                [(tileId & 1044480) >>> 12][tileId & 4095].length;
        cellHeight /= cellWidth;
        frameLimit = loader.getTileExtra(tileId);
        frameIndex = tileId & 4095;
        maskBits = tileId & 268431360;
        flagBits |= flags;
        savedBits = map.tileGrid[tileIndex][tileSet];
        // One frame per tile in the tile's set.
        frameCount = loader.tiles[(tileId & 267386880) >>> 20]
                [(tileId & 1044480) >>> 12].length - 1;
        buildFrames(frameCount + 1, frontLayer, backLayer, blend);
    }

    /**
     * Pushes the region only after a write since the last flush. The flag is cleared first.
     */
    public final void flush() {
        if (dirty) {
            dirty = false;
            loader.pushRegion(column, row, cellWidth, cellHeight);
        }
    }

    public final void showFrame(int frame) {
        frameIndex = frame;
        loader.writeRegion(column, row, cellWidth, cellHeight,
                frames[frameIndex]);
        dirty = true;
    }

    public final void redraw() {
        loader.writeRegion(column, row, cellWidth, cellHeight,
                frames[frameIndex]);
        dirty = true;
    }

    /**
     * Wraps to frame 0 at frameLimit, so frameLimit must not exceed frames.length or the write
     * indexes past the array.
     */
    public final void nextFrame() {
        frameIndex++;
        if (frameIndex >= frameLimit) {
            frameIndex = 0;
        }
        loader.writeRegion(column, row, cellWidth, cellHeight,
                frames[frameIndex]);
        dirty = true;
    }

    /**
     * Shows the untouched background copy, which effectively erases the sprite.
     */
    public final void showLastFrame() {
        frameIndex = lastFrame;
        loader.writeRegion(column, row, cellWidth, cellHeight,
                frames[lastFrame]);
        dirty = true;
    }

    /**
     * Keeps the top four bits of the grid cell and replaces the lower 28 bits with flagBits.
     */
    public final void applyFlags() {
        map.tileGrid[tileIndex][tileSet] =
                (map.tileGrid[tileIndex][tileSet] & -268435456)
                        | flagBits;
    }

    public final void restoreFlags() {
        map.tileGrid[tileIndex][tileSet] = savedBits;
    }

    // Copies the background under the sprite into every frame, then merges each frame's mask
    // according to the layer bits kept in the top byte of every pixel.
    private void buildFrames(int frameTotal, int frontLayer, int backLayer, boolean blend) {
        int pos = 0;
        int spare = 0;
        // Pixels to skip from the end of one cell row to the start of the next. For example, a
        // buffer width of 320 and a cell width of 16 give 304.
        int rowSkip = loader.width - cellWidth;
        // One extra frame beyond frameTotal. It receives no mask and keeps the plain background.
        frames = new int[frameTotal + 1][cellWidth * cellHeight];
        lastFrame = frames.length - 1;
        int src = row * loader.width + column;
        int[] pixels = loader.pixels;
        for (int y = 0; y < cellHeight; y++) {
            for (int x = 0; x < cellWidth; x++) {
                for (int frame = 0; frame < frames.length; frame++) {
                    frames[frame][pos] = pixels[src];
                }
                pos++;
                src++;
            }
            src += rowSkip;
        }
        for (int frame = 0; frame < frames.length - 1; frame++) {
            int[] mask = loader.tiles[(maskBits & 267386880) >>> 20]
                    [(maskBits & 1044480) >>> 12][(maskBits & 4095) + frame];
            for (int i = 0; i < frames[0].length; i++) {
                // A zero mask pixel is transparent and leaves the background unchanged.
                if (mask[i] == 0) {
                    continue;
                }
                // Top byte of the pixel. Values are compared as signed ints, so top bytes 0x80 to
                // 0xFF sort below zero.
                int layer = frames[frame][i] & -16777216;
                if (mask[i] < 0) {
                    if (layer < 1342177280) {
                        if (layer <= frontLayer || layer == 0) {
                            frames[frame][i] = mask[i]
                                    & 16777215 | frontLayer;
                        }
                    } else {
                        if (layer == 0 || (frontLayer == -1610612736
                                && layer == 1610612736)) {
                            // Masking with 0x00FEFEFE drops each channel's low bit, so the shift
                            // halves R, G and B without borrowing across bytes. For example,
                            // 0x00FF8040 becomes 0x007F4020.
                            frames[frame][i] = (mask[i]
                                    & 16711422) >>> 1 | layer;
                        } else {
                            frames[frame][i] = mask[i]
                                    & 16777215 | frontLayer;
                        }
                    }
                } else {
                    if (layer < 1342177280) {
                        if (layer == 0 || (layer == -1610612736
                                && backLayer >= 1342177280) || (layer == -1073741824
                                && backLayer >= 1610612736)) {
                            // Background halved in brightness and retagged with backLayer.
                            frames[frame][i] = (frames[frame][i]
                                    & 16711422) >>> 1 | backLayer;
                        }
                    } else {
                        if (backLayer >= layer) {
                            if (blend) {
                                frames[frame][i] = (frames[frame][i]
                                        & 16711422) >>> 1 | backLayer;
                            } else {
                                frames[frame][i] = frames[frame][i]
                                        & 16777215 | backLayer;
                            }
                        } else {
                            // Without blend, a pixel on a higher layer than backLayer is left as
                            // it was.
                            if (blend) {
                                frames[frame][i] = (frames[frame][i]
                                        & 16711422) >>> 1 | layer;
                            }
                        }
                    }
                }
            }
        }
    }
}
