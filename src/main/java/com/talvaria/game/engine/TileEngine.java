/*
 * Runs a tile-based game: it holds a grid of collision flags, a pixel buffer of the map, and
 * arrays of actors and static sprites, and drives them through a state-based main loop paced by a
 * Sync. Construction picks a Sync and stores the play delay. It can then apply GameSettings, which
 * builds the buffer, the pixel-to-cell maps and the grid, and load tiles, texts and a level, in
 * that order, since each step uses what the previous one created. runLoop repeats the play loop or
 * the current state's screen loop until setState(STATE_STOP). Subclasses supply per-frame updates,
 * level-specific flag and tile setup, and collision reactions.
 */
package com.talvaria.game.engine;

import com.talvaria.game.data.GameSettings;
import com.talvaria.game.data.Level;
import com.talvaria.game.engine.sync.MillisSync;
import com.talvaria.game.engine.sync.Sync;
import com.talvaria.game.engine.sync.WaitNotifySync;
import java.awt.Panel;
import java.util.Vector;

/**
 * Each inner loop of runLoop exits only when state changes, so subclass update hooks must call
 * setState to move on.
 */
public abstract class TileEngine {

    /**
     * runLoop drives states 0, 1, 3 and 4 each in its own inner loop; STATE_PLAY runs the
     * playing loop instead, and STATE_STOP ends runLoop.
     */
    public static final int STATE_INTRO = 1;
    public static final int STATE_PLAY = 2;
    public static final int STATE_LEVEL_END = 3;
    public static final int STATE_PAUSE = 4;
    /**
     * Equals the default value of state, so a new engine is in the game-over state until setState
     * is called.
     */
    public static final int STATE_GAME_OVER = 0;

    public static final int STATE_STOP = -1;


    public Panel panel;
    /**
     * Created by applySettings, and stays null with the two-argument constructor until
     * applySettings runs. The actor and object factories pass it to each new sprite, and runLoop
     * draws through it.
     */
    public PixelBuffer layer = null;

    // Flag value for each grid cell; 0 means empty.
    public int[][] tileGrid;

    // Map pixel coordinates to grid column and row.
    public int[] colMap;
    /**
     * Each has one entry per pixel of the buffer width or height, so only pixel coordinates inside
     * the buffer can be looked up.
     */
    public int[] rowMap;


    /**
     * Filled from index 0 up to actorCount-1; allocActors sets the capacity.
     */
    public AnimatedSprite[] actors;
    public Sprite[] objects;

    public int gridRows;
    public int gridCols;

    public int tileWidth;
    public int tileHeight;

    public int originX;
    public int originY;

    /**
     * Number of filled slots in objects, which is also the index the next add writes to.
     */
    public int objectCount = 0;

    /**
     * Number of filled slots in actors and the next free index.
     */
    public int actorCount = 0;

    public Sync sync;
    /**
     * Handed to sync whenever setState enters STATE_PLAY.
     */
    public int playDelay = 0;
    /**
     * Shared by every state other than STATE_PLAY.
     */
    public int screenDelay = 250;
    /**
     * Read by the play loop and set only by setState, so the play loop ends as soon as any other
     * state is set.
     */
    private boolean playing = false;

    public int state;
    /**
     * Counts frames within a screen state; runLoop resets it to 0 when that state ends and does
     * not advance it while playing.
     */
    public int frameCount;

    public int scrollX;
    public int scrollY;
    public int scrollStep;

    public int zoomLevel;

    /**
     * Collision box offset and size in pixels, relative to a sprite's position, read by
     * checkCollision.
     */
    public int hitLeft;
    public int hitTop;
    public int hitWidth;
    public int hitHeight;

    /**
     * Rectangle stored by setClip.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;


    public TileEngine(Panel panel,int delay) {
        this.panel = panel;

        // sync must exist first. State is still 0 here, so setStateDelay only stores playDelay
        // without touching sync.
        initSync();
        setStateDelay(STATE_PLAY,delay);
    };


    /**
     * Builds the layer and grid from the settings after choosing the Sync; no tiles or level are
     * loaded.
     */
    public TileEngine(Panel panel,int delay,GameSettings game_settings) {
        this.panel = panel;

        initSync();
        setStateDelay(STATE_PLAY,delay);
        applySettings(game_settings);
    };

    /**
     * applySettings must run before the two load calls, because it creates the layer they fill.
     */
    public TileEngine(Panel panel,int delay,GameSettings game_settings,
                          Vector tile_array,Vector text_array) {

        this.panel = panel;

        initSync();             // set Sync object.
        setStateDelay(STATE_PLAY,delay); //Set play delay.
        applySettings(game_settings);          //Apply settings from game_settings.

        layer.loadItems(tile_array);           // Load tiles and flags.
        layer.loadTexts(text_array);           // Load texts.
    };

    /**
     * loadLayerData comes last because it writes into tileGrid and layer, both created by
     * applySettings.
     */
    public TileEngine(Panel panel,int delay,GameSettings settings, Vector tiles,
                            Vector texts,Level level) {

        this.panel = panel;

        initSync();                            // Set Sync object.
        setStateDelay(STATE_PLAY,delay);     // set delay while playing.
        applySettings(settings);               // Apply settings from game_settings.
        layer.loadItems (tiles);               // set tiles and flags.
        layer.loadTexts(texts);                // Load texts.
        loadLayerData(level,0);                // Load the level data.
    };

    public void initSync() {
       Object lock = null;

       // Tries to load IeSync by name first; any Throwable, such as the class being absent or
       // failing to instantiate, is printed, and the timer test below picks a fallback.
       try {
           sync = (Sync) Class.forName("com.talvaria.game.engine.sync.IeSync").newInstance();
           System.out.println("Ie-Sync");
           return;
       }
       catch (Throwable e) {
           System.out.println(e);
       };
       // Use the millisecond timer only if it advances between short sleeps.
       boolean usetime = true;

       // t starts at 0, so the first comparison always differs; each later pass compares two
       // readings about 15 ms apart, and one equal pair is enough to select WaitNotifySync.
       long t = 0;
       for (int i = 0; i < 10 ; i++) {
           try {
               Thread.sleep(15);
           } catch (Exception ex) {
               System.out.println(ex);
           };
           long now = System.currentTimeMillis();
           if (now == t) usetime = false;
           t = now;
       };

       if (usetime != true) {
           sync = new WaitNotifySync();
           System.out.println("WaitSync-Sync");
       } else {
           sync = new MillisSync();
           System.out.println("TimeMillis-Sync");
       };
    };

    /**
     * Apply settings
     *
     * The GameSettings contains various values that will specify how
     * the engine functions.
     *
     *@param settings Settings.
     *@return The created layer.
     */
    public TileTable applySettings(GameSettings settings) {
        gridRows= settings.getGridRows();
        gridCols = settings.getGridColumns();

        originX = settings.getOriginX();
        originY = settings.getOriginY();

        // Tile size in pixels; e.g. cell width 8 and 2 cells across give tileWidth 16, and 20 tiles
        // give a 320-pixel-wide buffer.
        tileWidth = settings.getCellWidth() * settings.getCellsAcross();
        tileHeight = settings.getCellHeight() * settings.getCellsDown();



        // The buffer covers the whole map in pixels, e.g. 20 columns of 16-pixel tiles give width
        // 320; the cell size is passed separately.
        layer = new PixelBuffer(panel, settings.getCellWidth()
             , settings.getCellHeight()
             , settings.getGridColumns() * tileWidth
             , settings.getGridRows() * tileHeight
             , originX, originY, settings.getShadowDepth());

        // The maps are as long as the buffer width and height, so colMap[x] is x / tileWidth for
        // every x in the buffer.
        colMap = buildIndexMap(settings.getGridColumns() * tileWidth,tileWidth);
        rowMap = buildIndexMap(settings.getGridRows() * tileHeight,tileHeight);



        // A fresh grid on each call, so flags from an earlier level or settings are dropped.
        tileGrid = new int[gridRows][gridCols];
        return layer;
    }


    public TileTable getLayer() {
        return layer;
    };

    /**
     * Loads layer data from a level.
     *
     *@param level Level to load.
     *@param levelIndex Level number passed on to applyLayerData.
     */
    public void loadLayerData(Level level,int levelIndex) {
        int cellx;
        int celly;
        int x = 0;
        int y = 0;
        // Always reads layer index 1 of the level.
        int[][] useLayer = level.getTiles()[1];
        // The steps sample the level layer down to the grid: a 40-column layer with gridCols 20
        // gives step 2, so layer columns 0, 2, 4 fill grid columns 0, 1, 2. Integer division means
        // the layer needs at least gridCols columns and gridRows rows.
        int gridColsSize = useLayer[0].length / gridCols;
        int gridRowsSize = useLayer.length / gridRows;

        for (celly = 0; celly < useLayer.length; celly += gridRowsSize) {
            x = 0;
            for (cellx = 0; cellx < useLayer[0].length; cellx += gridColsSize) {
                if (useLayer[celly][cellx] != 0) {
                    // Non-empty cells get the top four bits set over their value, so every stored
                    // flag is non-zero and negative; empty cells stay 0, which checkCollision
                    // ignores.
                    tileGrid[y][x] = 0xf0000000
                             | useLayer[celly][cellx];
                } else {
                    tileGrid[y][x] = 0;
                };
                x++;
            };
            y++;
        };

        // Once the grid is built, the whole level goes to the buffer, then the subclass hooks run
        // in order, and refresh runs after all of them.
        layer.loadLayers(level.getTiles());
        applyFlags(level.getItems());
        applyTiles(level.getItems());
        applyLayerData(level,levelIndex);
        layer.refresh();
    };

    public void setClip(int x,int y,int w,int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    };

    /**
     * Replaces the array and resets the count, so earlier actors are dropped; call it before any
     * add variant.
     */
    public final void allocActors(int size) {
        actors = new AnimatedSprite[size];
        actorCount = 0;
    };

    public final void allocObjects(int size) {
        objects = new Sprite[size];
        objectCount = 0;
    };

    /**
     * Needs a free slot, meaning actorCount is below the allocated size; returns the slot index
     * used.
     */
    public final int addActor(AnimatedSprite actor) {
        actors[actorCount] = actor;
        actorCount++;
        return actorCount-1;
    };

    public final int addActorFull(int tileId,int frameTotal,int x,int y,
                int frontLayer,int backLayer,boolean blend) {

        // The new sprite receives its own slot index, actorCount, before the count is raised.
        actors[actorCount] = new AnimatedSprite(tileId,frameTotal,x,y,actorCount,
                                frontLayer,backLayer,this,layer,blend);
        actorCount++;
        return actorCount - 1;
    };

    public final int addActorAt(int tileId,int x,int y,
                     int frontLayer,int backLayer,boolean blend) {

        actors[actorCount] = new AnimatedSprite(tileId,x,y,actorCount,frontLayer,
                                     backLayer,this,layer,blend);
        actorCount++;
        return actorCount - 1;
    };

    public final int addPlainActor(int tileId,int frameTotal,int x,int y,
            boolean blend) {
        // Passes 0 for both layer flags.
        return addActorFull(tileId,frameTotal,x,y,0,0,blend);
    };

    public final int addPlainActorAt(int tileId,
                int x,int y,boolean blend) {
        return addActorAt(tileId,x,y,0,0,blend);
    };

    public final int addDefaultActor(int tileId,int frameTotal,int x,int y,
                    boolean blend) {
        // Uses ALPHA_HALF_FLAG as the front flag and 0 as the back flag.
        return addActorFull(tileId,frameTotal,x,y,PixelBuffer.ALPHA_HALF_FLAG,0,blend);
    };

    public final int addDefaultActorAt(int tileId,int x,int y,
                             boolean blend) {
        return addActorAt(tileId,x,y
                                 ,PixelBuffer.ALPHA_HALF_FLAG,0,blend);
    };

    public final int addFadeActor(int tileId,int frameTotal,int x,int y,
                        boolean blend) {
        return addActorFull(tileId,frameTotal,x,y,
                                PixelBuffer.SHADOW_FLAG,
                                PixelBuffer.BLEND_FLAG,blend);
    };

    public final int addFadeActorAt(int tileId,int x,int y,
                        boolean blend) {
        return addActorAt(tileId,x,y,
                                PixelBuffer.SHADOW_FLAG,
                                PixelBuffer.BLEND_FLAG,blend);
    };

    /**
     * Like addActor, needs an objects array from allocObjects with a free slot.
     */
    public final int addObject(Sprite object) {
        objects[objectCount] = object;
        objectCount++;
        return objectCount - 1;
    };

    public final int addObjectAt(int tileId,int x,int y) {
        objects[objectCount] = new Sprite(tileId,x,y,this,layer);
        objectCount++;
        return objectCount - 1;
    };

    public final int addObjectOf(int tileId) {
        objects[objectCount] = new Sprite(tileId,this,layer);
        objectCount++;
        return objectCount - 1;
    };

    public abstract void applyFlags(int[][] map);
    public abstract void applyTiles(int[][] map);
    public abstract void applyLayerData(Level level,int levelIndex);

    /**
     * Maps each index to the bucket of size delta it falls in; with delta 16, pixels 0 to 15 map
     * to 0 and pixel 35 maps to 2.
     */
    private final int[] buildIndexMap(int count,int delta) {
        int[] indexList = new int[count];
        for (int i = 0; i < count; i++) {
            indexList[i] = (i / delta);
        };
        return indexList;
    };

    /**
     * Run the engine.
     */
    public void runLoop() {
        int i;
        // sync.start comes before any tick, and sync.stop runs once after STATE_STOP ends the
        // outer loop.
        sync.start();

        while (state != STATE_STOP) {
            // Runs only while playing. Each pass copies the pixels to the back buffer and flushes
            // the actors before the sprites update and the frame is drawn.
            while (playing) {
                prepareFrame();

                layer.copyPixelsToBack();

                for (i = 0; i < actorCount ; i++) {
                    actors[i].flush();
                };

                updateSprites();
                layer.drawToScreen();
                sync.tick();
            };

            // The screen blocks are checked in a fixed order within one pass, so a state set
            // during the intro to STATE_LEVEL_END, STATE_PAUSE or STATE_GAME_OVER runs in the same
            // pass, while a switch to play waits for the next pass. On exit, frameCount resets and
            // the buffer runs copyPixelsToBack, pushPixels and drawToScreen before the next state.
            if (state == STATE_INTRO) {
                while (state == STATE_INTRO) {
                   updateIntro();
                   layer.drawToScreen();
                   frameCount = frameCount + 1;
                   sync.tick();
                };

                frameCount = 0;
                layer.copyPixelsToBack();
                layer.pushPixels();
                layer.drawToScreen();
            };

            // Same pattern as the intro block, driven by updateLevelEnd.
            if (state == STATE_LEVEL_END) {
                while (state == STATE_LEVEL_END) {
                   updateLevelEnd();
                   layer.drawToScreen();
                   frameCount = frameCount + 1;
                   sync.tick();
                };

                frameCount = 0;
                layer.copyPixelsToBack();
                layer.pushPixels();
                layer.drawToScreen();
            };

            // Same pattern, driven by updatePause; leaving it for STATE_PLAY resumes the play loop
            // on the next outer pass.
            if (state == STATE_PAUSE) {
                while (state == STATE_PAUSE) {
                   updatePause();
                   layer.drawToScreen();
                   frameCount = frameCount + 1;
                   sync.tick();
                };

                frameCount = 0;
                layer.copyPixelsToBack();
                layer.pushPixels();
                layer.drawToScreen();
            };

            // Same pattern, driven by updateGameOver.
            if (state == STATE_GAME_OVER) {
                while (state == STATE_GAME_OVER) {
                   updateGameOver();
                   layer.drawToScreen();
                   frameCount = frameCount + 1;
                   sync.tick();
               };

               frameCount = 0;
               layer.copyPixelsToBack();
               layer.pushPixels();
               layer.drawToScreen();
            };

        };
        sync.stop();
    };

    /**
     * Set state of engine.
     * The engine has a number of states:
     * @see #STATE_GAME_OVER
     * @see #STATE_INTRO
     * @see #STATE_LEVEL_END
     * @see #STATE_PAUSE
     * @see #STATE_PLAY
     */
    public final void setState(int value) {
        state = value;
        // Play uses playDelay; every other state uses the shared screenDelay.
        if (state == STATE_PLAY) {
            playing = true;
            sync.setDelay(playDelay);
        } else {
            playing = false;
            sync.setDelay(screenDelay);
        };
    };

    /**
     * Applies the delay at once only when value is the current state. Any non-play value
     * overwrites the single screenDelay shared by all screen states, so setStateDelay(STATE_PAUSE,
     * 100) also changes intro timing.
     */
    public final void setStateDelay(int value,int delay) {
        if (value == state) {
            sync.setDelay(delay);
        };

        if (value == STATE_PLAY) {
            playDelay = delay;
        } else {
            screenDelay = delay;
        };
    };

    public abstract void prepareFrame();

    public abstract void updateSprites();
    public abstract void updateIntro();
    public abstract void updateLevelEnd();
    public abstract void updatePause();
    public abstract void updateGameOver();
    public abstract void onCollide(Sprite sprite,int flag_value);

    /**
     * Checks the grid cells under the hit box, corners inclusive; with tileWidth 16, posX 30,
     * hitLeft 2 and hitWidth 12, columns run from colMap[32] = 2 to colMap[44] = 2, a single
     * column. onCollide is called once per non-zero cell, so a box over two flagged cells gets two
     * calls, and the result tells whether any cell was non-zero. The box must lie inside the
     * buffer, because the maps cover only its pixels.
     */
    public boolean checkCollision(Sprite sprite) {
        int i,bottom,right,x,y;
        int flag_value;
        boolean retval = false;
        int posX = sprite.posX;
        int posY = sprite.posY;
        x=colMap[posX +  hitLeft ];
        y=rowMap[posY + hitTop ];
        right = colMap[posX + hitLeft + hitWidth];
        bottom = rowMap[posY + hitTop + hitHeight];

        for (i = y; i <= bottom; i++) {
            for (int j =x; j <= right;j++) {
               flag_value = tileGrid[i][j];
               if (flag_value != 0) {
                   retval = true;
                   onCollide(sprite,flag_value);
               };
            };
        };

        return retval;
    };
};
