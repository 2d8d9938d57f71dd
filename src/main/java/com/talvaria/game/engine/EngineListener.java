package com.talvaria.game.engine;

import com.talvaria.game.data.TextEntry;
import com.talvaria.game.data.TileSet;

import java.util.Vector;

/**
 * Receives events, timer values, messages, state changes and loaded item and text lists from the
 * engine.
 */
public interface EngineListener {

    public void setEvent(TextEntry event);

    public void setTimer(int seconds);

    public void setMessage(TileSet tileSet);

    public void setState(int newState);

    public void loadItems(Vector items);

    public void loadTexts(Vector texts);
}
