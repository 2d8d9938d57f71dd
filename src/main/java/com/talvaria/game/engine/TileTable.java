package com.talvaria.game.engine;

import com.talvaria.game.data.TextEntry;
import com.talvaria.game.data.TileSet;

import java.util.Vector;

/**
 * The tile and text tables the engine draws from: tile sets and texts are put in and removed, and
 * whole lists are loaded.
 */
public interface TileTable {

    public void putText(TextEntry text);

    public void removeText(int textIndex);

    public void putTileSet(TileSet tileSet);

    public void removeTileSet(int tileIndex);

    public void loadItems(Vector items);

    public void loadTexts(Vector texts);
}
