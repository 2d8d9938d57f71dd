/*
 * Drives one ArcadiaGame, built once for the class from an archive of fourteen levels made in
 * loadGame, through play and its rules. Each test picks a level by name with load, which also
 * drains the score and enters play. It then runs frames while sending mouse moves and keys to the
 * shared panel. Results come from the game's private fields through cell, lives and stacked. As
 * the game is static and shared, every test must call load before its first frame.
 */
package com.talvaria.projects.arcadia;

import com.talvaria.game.data.GameResources;
import com.talvaria.game.engine.TileEngine;
import com.talvaria.sound.SoundEngine;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static com.talvaria.GameFixture.field;
import static com.talvaria.GameFixture.key;
import static com.talvaria.GameFixture.level;
import static com.talvaria.GameFixture.moveMouse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Play and its rules, in an ArcadiaGame loaded as GameController loads it, with levels
 * built here. Frames run as TileEngine's play loop runs them, input goes through the game's own
 * listeners. Grid cell (row, column) is cellState[0][3 + row][3 + column].
 */
public class ArcadiaGameTest {
    /**
     * Position here is the level index: levellist.dat lists the names in this order and load
     * passes the position to getLevel, so a new level needs its name here and an entry in
     * loadGame.
     */
    private static final String[] LEVELS = {"play", "row", "column", "diagonal", "wild", "blank", "mode0", "mode1",
        "mode2", "stack", "floor", "lives", "above", "bombs"};
    private static Panel panel;
    private static GameResources resources;
    private static ArcadiaGame game;

    @BeforeClass
    public static void loadGame() throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("play", level(2, 1, 999, 5, 3, 0));
        entries.put("row", level(2, 0, 9, 5, 3, 0, 6, 0, 2, 6, 1, 2, 6, 2, 2, 6, 4, 3, 6, 5, 3));
        entries.put("column", level(2, 0, 9, 5, 3, 0, 3, 3, 2, 4, 3, 3, 5, 3, 3, 6, 3, 3, 5, 0, 4, 6, 0, 4));
        entries.put("diagonal", level(2, 0, 9, 5, 3, 0, 6, 0, 2, 6, 1, 3, 5, 1, 2, 6, 2, 4, 5, 2, 3, 4, 2, 2));
        entries.put("wild", level(2, 0, 9, 5, 3, 0, 6, 0, 2, 6, 1, 5, 6, 2, 2));
        entries.put("blank", level(2, 0, 9, 5, 3, 0, 6, 0, 6, 6, 1, 6, 6, 2, 6));
        entries.put("mode0", level(2, 0, 1, 5, 3, 0, 6, 0, 3, 6, 1, 3, 6, 2, 3));
        entries.put("mode1", level(2, 1, 1, 5, 3, 0));
        entries.put("mode2", level(2, 2, 0, 5, 3, 0, 6, 4, 4, 6, 5, 4, 6, 6, 4));
        entries.put("stack", level(2, 1, 999, 5, 1, 0));
        entries.put("floor", level(2, 1, 999, 5, 3, 0));
        entries.put("lives", level(2, 1, 999, 0, 3, 0));
        entries.put("above", level(2, 1, 999, 5, 3, 0, 0, 0, 2, 1, 0, 3, 2, 0, 2, 3, 0, 3, 4, 0, 2, 5, 0, 3, 6, 0, 2));
        entries.put("bombs", level(2, 1, 999, 5, 3, 200, 6, 0, 2, 6, 1, 3));
        // A count line, then one name per line: "14", "play", "row" and so on to "bombs", each
        // ending in a newline.
        entries.put("levellist.dat", (LEVELS.length + "\n" + String.join("\n", LEVELS) + "\n").getBytes());
        panel = com.talvaria.GameFixture.showPanel();
        resources = new GameResources(com.talvaria.GameFixture.archive(panel, entries), panel);
        resources.initialize();
        SoundEngine sound = new SoundEngine(1, 2, 10, 22);
        // Slot i gets effects[i], so dropfrombat.au fills both slot 1 and slot 2.
        String[] effects = {"explosion.au", "dropfrombat.au", "dropfrombat.au", "clearrow.au", "extra.au"};
        for (int i = 0; i < effects.length; i++) {
            sound.loadStream(resources.getArchive().getByteStream(effects[i]), ".au", i, true);
        }
        game = new ArcadiaGame(panel, resources.getSettings(), resources.buildImageList("imagelist.dat"),
                resources.buildTextList("statictext.dat"), sound, 0);
        // as runLevel adds them
        panel.addMouseMotionListener(new ArcadiaGame.MouseMotionInputHandler(game));
        panel.addMouseListener(new ArcadiaGame.MouseInputHandler(game));
        panel.addKeyListener(new ArcadiaGame.KeyInputHandler(game));
    }

    private static void load(String name) {
        int index = java.util.Arrays.asList(LEVELS).indexOf(name);
        game.loadLayerData(resources.getLevel(index), index);
        // The result is dropped so that a later takeScore reads only what this level scored, as
        // the assertions of 3 after each load in the run tests expect.
        game.takeScore(false);
        game.setState(TileEngine.STATE_PLAY);
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.prepareFrame();
            game.layer.copyPixelsToBack();
            game.updateSprites();
        }
    }

    /**
     * The condition is checked before each frame, so nothing runs if it already holds, and at most
     * max frames run: with max 20, the check at i = 20 fails once twenty frames have passed
     * without the condition coming true.
     */
    private static void framesUntil(String what, BooleanSupplier condition, int max) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("no " + what + " after " + max + " frames", i < max);
            frames(1);
        }
    }

    private static int cell(int row, int col) {
        return ((int[][][]) field(game, "cellState"))[0][3 + row][3 + col];
    }

    private static int lives() {
        return (Integer) field(game, "lives");
    }

    /**
     * The tests treat this as the count of caught pieces held: catchPiece waits for it to rise and
     * a drop brings it back to 0.
     */
    private static int stacked() {
        return (Integer) field(game, "fallingCount");
    }

    private static void catchPiece() {
        moveMouse(panel, 14);
        // Taking the count first makes the wait one for another piece, which also works when a
        // piece is already held.
        int before = stacked();
        framesUntil("caught piece", () -> stacked() > before, 300);
    }

    /**
     * Row 6 is the bottom row, so a block there and none in row 5 shows that the one caught piece
     * landed in column 3 and left nothing held.
     */
    @Test
    public void caughtPieceDropsIntoTheColumnUnderThePlayer() {
        load("play");
        catchPiece();
        moveMouse(panel, 290);
        frames(2);
        key(panel, KeyEvent.VK_SPACE, ' ');
        framesUntil("block in column 3", () -> cell(6, 3) > 0, 200);
        assertEquals(0, stacked());
        assertTrue("a piece type", cell(6, 3) >= 2 && cell(6, 3) <= 4);
        assertTrue("the cell is marked in the tile grid", game.tileGrid[12][10] != 0);
        assertEquals(0, cell(5, 3));
    }

    /**
     * Each level is read after 8 frames; a score of 3 is one point per cleared block, and shorter
     * runs, like the two 3s beside the row, stay.
     */
    @Test
    public void runsOfMatchLengthClearAndScoreInEveryDirection() {
        load("row");
        frames(8);
        assertEquals(0, cell(6, 0) | cell(6, 1) | cell(6, 2));
        assertEquals("the shorter run stays", 3, cell(6, 4));
        assertEquals(3, cell(6, 5));
        assertEquals(3, game.takeScore(false));

        load("column");
        frames(8);
        assertEquals("the block above the run falls", 2, cell(6, 3));
        assertEquals(0, cell(5, 3) | cell(4, 3) | cell(3, 3));
        assertEquals(4, cell(5, 0));
        assertEquals(3, game.takeScore(false));

        load("diagonal");
        frames(8);
        assertEquals(0, cell(6, 0) | cell(5, 1) | cell(4, 2));
        assertEquals(3, cell(6, 1));
        assertEquals(4, cell(6, 2));
        assertEquals(3, cell(5, 2));
        assertEquals(3, game.takeScore(false));
    }

    /**
     * A wild block makes up the third of a run, clearing three for 3 points; blank blocks (6) stay
     * and score nothing even three in a row.
     */
    @Test
    public void wildBlocksCompleteRunsAndBlankBlocksNeverMatch() {
        load("wild");
        frames(8);
        assertEquals(0, cell(6, 0) | cell(6, 1) | cell(6, 2));
        assertEquals(3, game.takeScore(false));

        load("blank");
        frames(8);
        assertEquals(6, cell(6, 0));
        assertEquals(6, cell(6, 2));
        assertEquals(0, game.takeScore(false));
    }

    /**
     * Each mode ends its own way: a score target within 20 frames, adding 300 to the 3 cleared; a
     * countdown within 40; and the last blocks cleared within 20.
     */
    @Test
    public void reachingTheTargetEndsTheLevelInEveryMode() {
        load("mode0");
        framesUntil("end of the score target", () -> game.state == TileEngine.STATE_LEVEL_END, 20);
        assertEquals("3 cleared and 300 for the level", 303, game.takeScore(false));

        load("mode1");
        framesUntil("end of the countdown", () -> game.state == TileEngine.STATE_LEVEL_END, 40);

        load("mode2");
        framesUntil("all blocks cleared", () -> game.state == TileEngine.STATE_LEVEL_END, 20);
        assertEquals(0, cell(6, 5));
    }

    /**
     * Once one piece is held in this level, later pieces pass the full stack: a life goes and the
     * count stays at 1.
     */
    @Test
    public void aFullStackLetsFurtherPiecesPass() {
        load("stack");
        catchPiece();
        int lives = lives();
        framesUntil("a piece passing the full stack", () -> lives() < lives, 400);
        assertEquals(1, stacked());
    }

    /**
     * With the mouse at 387, a piece reaching the floor costs one life, 5 to 4, and play goes on;
     * the "lives" level, with no lives left, instead ends in game over.
     */
    @Test
    public void aPieceOnTheFloorCostsALifeAndNoLivesLeftEndsTheGame() {
        load("floor");
        moveMouse(panel, 387);
        framesUntil("a lost life", () -> lives() < 5, 300);
        assertEquals(4, lives());
        assertEquals(TileEngine.STATE_PLAY, game.state);

        load("lives");
        moveMouse(panel, 387);
        framesUntil("game over", () -> game.state == TileEngine.STATE_GAME_OVER, 300);
    }

    @Test
    public void aBlockAboveTheGridEndsTheGame() {
        load("above");
        catchPiece();
        moveMouse(panel, 200);
        frames(2);
        key(panel, KeyEvent.VK_SPACE, ' ');
        framesUntil("game over", () -> game.state == TileEngine.STATE_GAME_OVER, 200);
    }

    @Test
    public void caughtBombsGrantTheirRewards() {
        load("bombs");
        // field hands back the game's own array, so filling it sets the reward of each bomb caught
        // from then on; rewards 1 to 5 follow in turn, each awaited before the next.
        int[] rewards = (int[]) field(game, "typeSequence");
        moveMouse(panel, 14);
        java.util.Arrays.fill(rewards, 1);
        framesUntil("an extra life", () -> lives() == 6, 300);
        java.util.Arrays.fill(rewards, 2);
        framesUntil("a shifted out bottom row", () -> cell(6, 0) == 0 && cell(6, 1) == 0, 300);
        // Reading the 2 here means the final 250 is counted from zero after the shifted-out row.
        assertEquals(2, game.takeScore(false));
        java.util.Arrays.fill(rewards, 3);
        framesUntil("a blank bottom row", () -> cell(6, 3) == 6, 300);
        java.util.Arrays.fill(rewards, 4);
        framesUntil("mirrored control", () -> (Integer) field(game, "playerX") == 387, 300);
        java.util.Arrays.fill(rewards, 5);
        framesUntil("the end of the level", () -> game.state == TileEngine.STATE_LEVEL_END, 400);
        assertEquals(250, game.takeScore(false));
    }
}
