/*
 * Runs one level of a falling-piece matching game on the TileEngine frame loop. applyFlags and
 * applyTiles read the level layer into settings, sprite pools and a padded cell grid;
 * applyLayerData then resets per-level state, and runLevel starts the music, attaches the input
 * handlers and blocks in runLoop until a level-end or game-over screen is left. Each play frame,
 * prepareFrame moves the player, decides drops and places one settling piece into the grid.
 * updateSprites moves pieces from spawn rows to the active, caught, dropped and settled lists, and
 * drives a phase counter that scans for matches, fades cleared blocks and applies row clears or
 * row shifts. Three bonus digits hold the level goal, and the level ends when all three reach
 * zero.
 */
package com.talvaria.projects.arcadia;

import com.talvaria.game.data.GameSettings;
import com.talvaria.game.data.Level;
import com.talvaria.game.data.TextEntry;
import com.talvaria.game.engine.AnimatedSprite;
import com.talvaria.game.engine.Sprite;
import com.talvaria.game.engine.TileEngine;
import com.talvaria.sound.SoundEngine;

import java.awt.Panel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

/**
 * Sprites move between fixed-size arrays by swap-removal through moveSprite, so each list keeps
 * its live entries in slots 0 to its count minus one, and the order inside a list is not stable.
 */
public class ArcadiaGame extends TileEngine {

    private final int initialCount = 2;

    private int titleTracks  = 0;

    private final int typeEmpty = 0;      // piece types handed out by the sequence
    private final int typeStone = 1;
    private final int typeDiamond = 2;
    private final int typeCrystal = 3;
    private final int typeBomb = 4;
    private final int typeBrick = 5;

    private final int pieceSlots = 12;
    private final int pieceStackHeight = 12;
    
    private final int queueSize = 6;

    private final int dropColumns = 6;

    private final int fallStep = 1;

    /**
     * Added to a plain piece's code to get the code of the drop variant sprites that applyTiles
     * builds for it.
     */
    private final int blinkOffset = 0x00100000;
    /**
     * Tile code of the per-spawn-row timer animation drawn at floorY; a timer restarts when a
     * piece from its row passes the floor, and its last frame triggers the lives check in
     * prepareFrame.
     */
    private final int timerSprite = 0x00F00000;

    /**
     * Piece codes at or above this value are special pieces kept in pools; codes below it are
     * plain pieces recycled through idleSprites.
     */
    private final int specialCodeStart = 0x008f0000;
 
    /**
     * Special piece whose catch grants the reward at the current typeSequence slot instead of
     * joining the caught stack; letting it pass the floor costs no life.
     */
    private final int bombCode = 0x008f1000;
    
    /**
     * catchLeft and catchRight give a horizontal catch window relative to the player sprite's x,
     * exclusive at both ends: a player at x 100 catches pieces with x from 76 to 156.
     */
    private final int catchLeft = 25;
    private final int catchRight = 57;

    /**
     * Added to playerX to get the stack and drop x; the same sum indexes blockTargets, so playerX
     * plus 16 has to stay inside that array.
     */
    private final int centerOffset = 16;

    /**
     * A dropped piece's variant is drawn this many pixels above the caught sprite, and the caught
     * sprite gets the offset back when it takes the variant's place.
     */
    private final int dropOffsetY = 35;

    private final int initialDelay = 5;

	private final int maxQueueDepth = 15;
	
	private final int sliderSteps = 6;
	
 	private MouseInputHandler mouseHandler;
	private MouseMotionInputHandler motionHandler;
	private KeyInputHandler keyHandler;

	private SoundEngine soundPlayer;
	
	/**
	 * Pending drop requests from input; updateLock adds one per press, consumes one per allowed
	 * drop, and discards all of them when a drop is not possible.
	 */
	private int lockCount;   

 	/**
 	 * Written by the mouse handler and consumed once per frame by prepareFrame; 0 also means no
 	 * new position, so a pointer at x 0 leaves rawX unchanged.
 	 */
 	private int mouseX = 0;		// 0 or last location
 	/**
 	 * Pixels added to rawX each frame while an arrow key is held: 14 or -14, back to 0 on release.
 	 */
 	private int moveDelta = 0;

	/**
	 * Set by input on the intro, pause, level-end and game-over screens; each screen clears it on
	 * its first frame so input given before the screen appeared does not skip it.
	 */
	private boolean anyInputPending = false;
	
	/**
	 * True while the level music should be playing; switchState checks it so the music is not
	 * stopped or restarted twice.
	 */
	private boolean listening;	
	/**
	 * Track id chosen by runLevel and reused by switchState when the music resumes.
	 */
	private int selectedIndex = -1;
	
	/**
	 * Returned by runLevel: set to 1 when the level-end screen is left and to -1 when the
	 * game-over screen is left.
	 */
	private int resultCode = -1;

	/**
	 * For each of the six pools, how many of the spawnCycle slots hand out a special piece from
	 * that pool; read from level flags and scattered into poolSources by applyLayerData.
	 */
	private int[] powerupCounts;

  	/**
  	 * Upper bound, exclusive, for the idle sprite slots drawn into laneIndices.
  	 */
  	private int spawnRange;
  	private int intervalJitter;   	// jitter spawn intervals
  	private int baseInterval;     	// base spawn interval
	/**
	 * Pixels per frame that a piece moves while it is still in its spawn row.
	 */
	private int animSpeed;
	/**
	 * Pixels per frame that active pieces move down; it also sets the height of the catch window
	 * in isInCatchZone.
	 */
	private int slideSpeed;
  	private int cellSize;         	// dropped piece movement step size
    private int queueLimit;        // maximum caught pieces stacked on the player

	/**
	 * Y past which an active piece counts as missed; spawn-row timers are drawn at this y.
	 */
	private int floorY;
	private int matchLength;        // matched pieces needed to earn points
    /**
     * Block type that matches any type in run scans; set by the special tier 10 to 12 flag.
     */
    private int wildType;   
	/**
	 * Block type that never starts a run and is not counted in mode 2; the bottom row is filled
	 * with it after a bomb charge.
	 */
	private int blankType; 
    /**
     * Frames between two drops, tileWidth / cellSize, so that cooldownTicks frames of cellSize
     * pixels add up to about one tile: a tileWidth of 32 with cellSize 8 gives 4 frames.
     */
    private int cooldownTicks;
	/**
	 * Frames a spawn row waits before taking another piece: tileWidth / animSpeed + 1, one more
	 * than a spawned piece needs to move a tile's width down.
	 */
	private int spawnEveryTicks;

    private int gameMode;   // 0: score target, 1: countdown, 2: clear the blocks, 3: piece limit

    /**
     * minX and maxX bound playerX and come from the [0] and [3] entries of the player tile.
     */
    private int minX;
	private int maxX;
	/**
	 * Y of the paddle sprite, 25 pixels above the smallest y among the grid block flags.
	 */
	private int baseY;

    /**
     * A missed plain piece subtracts one; when a timer animation finishes, the game ends if lives
     * is -1 or less, and a stone reward raises it to at most 9.
     */
    private int lives;

    private int[] scoreValues;     // decimal digits, least significant first
    
    private int[] bonusValues;     // decimal digits, least significant first
    
    /**
     * Frames left of mirrored movement; -1 or 0 means movement is not mirrored.
     */
    private int pauseTimer;

	/**
	 * rawX is the unclamped input position; playerX is rawX after mirroring and clamping to
	 * minX..maxX, and playerY stays at the player tile's y.
	 */
	private int rawX;
	private int playerX;
	private int playerY;

    /**
     * Fade value of the reward label: 255 on a reward, lowered by 5 each frame, so the label shows
     * for 51 frames and is erased when the value reaches 0; -1 means idle.
     */
    private int flashTimer;

    /**
     * Each shift charge, spent while phase is -1, empties the bottom grid row and scores its
     * blocks like a match.
     */
    private int shiftCharges;
    /**
     * Each bomb charge, spent while phase is -1 and no shift charge is left, shifts the columns up
     * and fills the bottom row with blankType.
     */
    private int bombCharges;

	private int cooldown; // ticks before the next piece may be dropped

	/**
	 * Result of updateLock for the current frame; when true, updateSprites releases the top caught
	 * piece.
	 */
	private boolean dropRequested;

    /**
     * Frames until spawnPendingSprite hands out the next piece; it fires once this drops below 0
     * and is reloaded from spawnIntervals.
     */
    private int spawnDelay = 1;

    /**
     * Per spawn row, frames left before that row may take another piece; a negative value means
     * the row is ready.
     */
    private int[] spawnTimers;
    private int[][] spawnRanges;             // [0] column, [1] lowest position before release
    
    /**
     * Maps a piece index, bits 12 to 19 of its code, to its block type; entries 240 to 255 hold
     * the special tiers.
     */
    private int[] cellTypes;
 	/**
 	 * Per pixel x, the x of the grid column a dropped piece slides to: -2 where no column claims
 	 * the pixel, -1 inside spans the level blocks, otherwise a column's x.
 	 */
 	private int[] blockTargets;
	/**
	 * Per pixel x of a spawn row, that row's index; used to restart the row's timer when one of
	 * its pieces is missed.
	 */
	private int[] rowToSpawn;
    /**
     * Per spawn row, the next timer frame to show; once past the frame count the timer stays idle.
     */
    private int[] timerTicks;
    
	/**
	 * Frames since the last countdown step in mode 1; the goal drops by one every 25 frames.
	 */
	private int countdownTicks = 0;
	
	private int pendingScore = 0;		// score gained in the current frame

	private int stageIndex = 0;
	
	//----------------------- Sprites -------------------------------
	private Sprite playerSprite;
	private Sprite paddleSprite;
	
	/**
	 * Number of idle plain sprites, held in slots 0 to freeSpriteCount minus 1 of idleSprites.
	 */
	private int freeSpriteCount;

	/**
	 * Plain pieces not in play; pieces return here after missing the floor or being placed in the
	 * grid.
	 */
	private Sprite[] idleSprites;

	private int variantCount;
	private int variantIndex;

	/**
	 * Per piece index, a ring of ten drop variant sprites; variantIndex, shared by all kinds,
	 * cycles through 0 to 9.
	 */
	private Sprite[][] spriteVariants;

	private int spawnRowCount;

	/**
	 * spawnedSprites holds, per spawn row, the pieces still moving in that row, and spawnCounts
	 * gives how many there are.
	 */
	private int[] spawnCounts;
	private Sprite[][] spawnedSprites;
	
	/**
	 * Index in activeSprites of a piece that passed floorY this frame, or -1; updateSprites
	 * recycles it and resets this to -1.
	 */
	private int landingIndex;

	private int activeCount;
	/**
	 * Pieces that left their spawn row and move down until caught or past the floor.
	 */
	private Sprite[] activeSprites;

	private int fallingCount;
	/**
	 * The caught stack on the player, bottom first; the last entry is the one a drop releases.
	 */
	private Sprite[] fallingSprites;

	private int chainCount;
	/**
	 * landedSprites and settleSprites are parallel: entry i of landedSprites is the variant shown
	 * while the drop slides, entry i of settleSprites is the caught sprite that replaces it once
	 * it reaches its column.
	 */
	private Sprite[] landedSprites;
	private Sprite[] settleSprites;

	/**
	 * Index in settledSprites of the piece prepareFrame placed into the grid this frame, or -1.
	 */
	private int fixedIndex;

	private int settledCount;
	/**
	 * Pieces falling by cellSize per frame toward the grid until prepareFrame places them.
	 */
	private Sprite[] settledSprites;

	private int staticCount;
	/**
	 * Fade actors from the layer, advanced by one frame in each prepareFrame.
	 */
	private AnimatedSprite[] staticBlocks;

    private int timerCount;
	private AnimatedSprite[] timers;

    /**
     * Grid block actors indexed [row][column] after the grid offsets are applied.
     */
    private AnimatedSprite[][] gridBlocks;
    /**
     * Per block type, the sprite drawn over a cleared cell during the fade phases.
     */
    private Sprite[] blockSprites;

// ---------------------------------------------------------------
	
    private AnimatedSprite stageDisplay;
    private AnimatedSprite timeDisplay;
    private AnimatedSprite modeDisplay;
    private AnimatedSprite livesDisplay;
    private AnimatedSprite[] scoreDigits;
    private AnimatedSprite[] bonusDigits;

	/**
	 * Pieces left in each special pool; a pool's pieces sit in slots 0 to its count minus 1, and
	 * poolSize refills it each level.
	 */
	private int[] poolCounts;
	private int poolSize = 15;
	private Sprite[][] pools;

	private int sequenceSize = 49;
	private int sequenceIndex = 0;

   	/**
   	 * Spawn row used by each sequence slot.
   	 */
   	private int[] sequence;
   	/**
   	 * Idle sprite slot taken by each sequence slot.
   	 */
   	private int[] laneIndices;
   	/**
   	 * Reward granted by each sequence slot when a bomb-code piece is caught.
   	 */
   	private int[] typeSequence;
   	
	private int spawnCycle = 200;
	private int cycleIndex = 0;

    /**
     * For each spawnCycle slot, the pool a special piece is taken from, or -1 for a plain piece.
     */
    private int[] poolSources;
   	/**
   	 * Frames to wait after the spawn at each spawnCycle slot.
   	 */
   	private int[] spawnIntervals;
 
    /**
     * Text ids of the mode descriptions, indexed by gameMode.
     */
    private int[] modeTexts;
 
	private Sprite continueLabel;
	
    private Sprite levelEndLabel;
    private Sprite pauseLabel;
    private Sprite gameOverLabel;
    private Sprite levelLabel;
    private Sprite targetLabel;
    private Sprite queueLabel;
    private Sprite matchLabel;
    private Sprite rewardLabel;
    
    private Sprite gridBackground;
 
	/**
	 * Match and clear state: -1 idle, 0 scan, 1 to 5 clear the cells marked in cellState[2], 16 to
	 * 20 fill the bottom row with blank blocks; prepareFrame and updateSprites both advance it.
	 */
	private int phase;
	/**
	 * Added to the indexes from colMap and rowMap so the grid's first column and row land at index
	 * 3; gridOffsetY shifts columns and gridOffsetX shifts rows.
	 */
	private int gridOffsetY;
 	private int gridOffsetX;
 	
 	/**
 	 * gridHeight counts columns and gridWidth counts rows, each with three margin cells on both
 	 * sides in cellState.
 	 */
 	private int gridHeight;
 	private int gridWidth;

 	// [0] block type, [1] -1 while the cell still needs a match check, [2] blocks being cleared
    private int[][][] cellState;
		
	
	/**
	 * Builds the three input handlers without attaching them; runLevel attaches them only for the
	 * length of a level.
	 */
	public ArcadiaGame(Panel panel, GameSettings settings, Vector tileSets, Vector texts, SoundEngine soundPlayer, int titleTracks) {
		super(panel, 40, settings, tileSets, texts);

		motionHandler = new MouseMotionInputHandler(this);
		mouseHandler = new MouseInputHandler(this);
		keyHandler = new KeyInputHandler(this);

		this.titleTracks = titleTracks;
		
		this.soundPlayer = soundPlayer;

		initResources();		
	}
		
	/**
	 * Sizes the arrays that do not depend on the level and creates the fixed labels; each label's
	 * text tile is registered under its id before the Sprite that draws it is created.
	 */
	public void initResources() {

   		sequence = new int[sequenceSize];
   		spawnIntervals = new int[spawnCycle];
   		laneIndices = new int[sequenceSize];
   		typeSequence = new int[sequenceSize];
   		// Six special pools of poolSize pieces, one per special tier.
   		pools = new Sprite[6][poolSize];
   		poolCounts = new int[6];
   		powerupCounts = new int[6];
   		poolSources = new int[spawnCycle];
		cellTypes = new int[0x100];
   		  
   		idleSprites = new Sprite[70];
   		activeSprites = new Sprite[33];
   		fallingSprites = new Sprite[15];
   		landedSprites = new Sprite[10];
   		settleSprites = new Sprite[10];
   		settledSprites = new Sprite[33];
   		 
   		blockSprites = new Sprite[0x100];
		
		spriteVariants = new Sprite[0x100][];

		blockTargets = new int[gridCols * tileWidth];

		rowToSpawn = new int[gridCols * tileWidth];
   		
		scoreValues = new int[6];
		scoreDigits = new AnimatedSprite[6];

		bonusValues = new int[3];
		bonusDigits = new AnimatedSprite[3];
		
		modeTexts = new int[4];
		// applyLayerData looks up modeTexts by gameMode, so gameMode must be 0 to 3.
		modeTexts[0] = 0x01000000;
		modeTexts[1] = 0x01001000;
		modeTexts[2] = 0x01002000;
		modeTexts[3] = 0x01003000;
		
        layer.setTextTile(0x01013000, 0x01013000);    
        continueLabel = new Sprite(0x01013000, this, layer);

	    layer.setTextTile(0x01012000, 0x01012000);  
        levelEndLabel = new Sprite(0x01012000, this, layer);

        layer.setTextTile(0x0100F000, 0x0100F000);        
        pauseLabel = new Sprite(0x0100F000, this, layer);

        layer.setTextTile(0x01010000, 0x01010000);        
        gameOverLabel = new Sprite(0x01010000, this, layer);

    	paddleSprite = new Sprite(0x00B00000, this, layer);			// player paddle

        gridBackground = new Sprite(0x01015000, this, layer); 

        rewardLabel = new Sprite(0x01014000, this, layer); 
     				
        rewardLabel.setPosition(150, 50);

	}

	//  LAYER  DATA METHODS -----------------------------------
    
	public void applyFlags(int[][] layerFlags) {
	
		// Bounding box of the grid block flags; it sizes the cell grid after the loop.
		int maxX = Integer.MIN_VALUE;
		int minX = Integer.MAX_VALUE;
	
		int maxY = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
	
		int staticType;
		int leftEdge;

	    int handlerCount = 0;
	    int fadeCount = 0;

	    spawnRowCount = 0;
		freeSpriteCount = 0;

	  	// Defaults used when the level has no flag for a setting; the flags below override them.
	  	spawnRange = 20;
		intervalJitter = 30;
	  	baseInterval = 70;
	  	animSpeed = 1;
		slideSpeed = 5;
	  	cellSize = 8;
	  	queueLimit = 5;
		floorY = 270;
		matchLength = 3;  
		lives = 9;	
		
		for (int i = 0; i < powerupCounts.length; i++) {
			powerupCounts[i] = 0;
		}

		// -2 marks pixels that no column claims; spans and grid blocks fill them in below.
		for (int i = 0; i < blockTargets.length; i++) {
			blockTargets[i] = -2;
		}
		
		for (int i = 0; i < layerFlags.length; i++) {
 		
			// Each flag is [x, y, code, value]; bits 20 to 27 of the code select the kind, and
			// bits 12 to 27 select the exact setting.
			staticType = (layerFlags[i][2] & 0x0ff00000);   
			   
			int levelSpec = (layerFlags[i][2] & 0x0ffff000);
				
			if (staticType == 0) {
				
				// A spawn row is only counted here; its arrays are filled in the second pass once
				// they are sized.
				if (levelSpec == 0x00001000) {
					
					spawnRowCount++;
					handlerCount++;
					
				} else if (levelSpec == 0x00002000) {
					
					// Marks pixels from the flag's x up to, but not including, its value as -1;
					// this write is unconditional while the column fill below only replaces -2, so
					// these pixels end as -1 whatever the flag order.
					int lower = layerFlags[i][0];
    				
    				for (int j = lower; j < layerFlags[i][3]; j++) {
    					blockTargets[j] = -1;
    				}  
					
				} else if (levelSpec == 0x00022000) {
					spawnRange = layerFlags[i][3];
				} else if (levelSpec == 0x00021000) {
	  	            intervalJitter = layerFlags[i][3];
	  	        } else if (levelSpec == 0x00020000) {
	  	            baseInterval = layerFlags[i][3];
		  	      } else if (levelSpec == 0x00010000) {
		  	    	 animSpeed = layerFlags[i][3];
		  	      } else if (levelSpec == 0x00011000) {
		  	    	  slideSpeed = layerFlags[i][3];
		  	      } else if (levelSpec == 0x00012000) {
		  	    	 cellSize = layerFlags[i][3];
		  	      } else if (levelSpec == 0x00030000) {
	      		      queueLimit = layerFlags[i][3];
		  	      } else if (levelSpec == 0x00003000) {
		    	     floorY = layerFlags[i][1];
		  	      } else if (levelSpec == 0x00031000) {
					matchLength = layerFlags[i][3];
		  	      } else if (levelSpec == 0x00032000) {
		  	    	 lives = layerFlags[i][3];
		  	      } else if (levelSpec == 0x00007000) {
		  	    	powerupCounts[0] = layerFlags[i][3];
		  	      } else if (levelSpec == 0x00008000) {
		  	    	powerupCounts[1] = layerFlags[i][3];
		  	      } else if (levelSpec == 0x00009000) {
		  	    	powerupCounts[2] = layerFlags[i][3];
		  	      } else if (levelSpec == 0x0000A000) {
		  	    	powerupCounts[3] = layerFlags[i][3];
		  	      } else if (levelSpec == 0x0000B000) {
		  	    	powerupCounts[4] = layerFlags[i][3];
		  	      } else if (levelSpec == 0x0000C000) {
		  	    	powerupCounts[5] = layerFlags[i][3];
		  	      }
	  	            
	            } else if (staticType == 0x00D00000) {
	  	    	   
	  	    	   // A fade actor needs an actor slot and a staticBlocks slot.
	  	    	   handlerCount++;
	  	    	   fadeCount++;
	  	    	   
		       	} else if ((staticType == 0x00800000) && (levelSpec < specialCodeStart)) {
		       		
		       		// Bits 12 to 19 of the code give the piece index, and the low 12 bits of the
		       		// value give its block type.
		       		int index = ((levelSpec & 0x000ff000) >> 12);

		       		cellTypes[index] = (layerFlags[i][3] & 0x0fff);
		       		
		       	} else if ((staticType == 0x00800000) && (levelSpec >= specialCodeStart)) {
		       		
		       		// Special pieces fall into tiers by bits 12 to 15 of the code: 0, 1 to 3, 4 to
		       		// 6, 7 to 9, 10 to 12, and 13 and up; each tier sets three cellTypes entries
		       		// from 240 upward (one for tier 0), and the top two tiers also set blankType
		       		// and wildType.
		       		int typeVal = (layerFlags[i][3] & 0x0fff);

		       		if (((levelSpec & 0x0000f000) >> 12) >= 13) {
		       			cellTypes[255] = typeVal;
		       			cellTypes[254] = typeVal;
		       			cellTypes[253] = typeVal;
		       			blankType = typeVal;
		       		} else if (((levelSpec & 0x0000f000) >> 12) >= 10) {
		       			cellTypes[252] = typeVal;
		       			cellTypes[251] = typeVal;
		       			cellTypes[250] = typeVal;
		       			wildType = typeVal;
		       		} else if (((levelSpec & 0x0000f000) >> 12) >= 7) {
		       			cellTypes[249] = typeVal;
		       			cellTypes[248] = typeVal;
		       			cellTypes[247] = typeVal;
		       		} else if (((levelSpec & 0x0000f000) >> 12) >= 4) {
		       			cellTypes[246] = typeVal;
		       			cellTypes[245] = typeVal;
		       			cellTypes[244] = typeVal;
		       		} else if (((levelSpec & 0x0000f000) >> 12) >= 1) {
		       			cellTypes[243] = typeVal;
		       			cellTypes[242] = typeVal;
		       			cellTypes[241] = typeVal;
		       		} else if (((levelSpec & 0x0000f000) >> 12) == 0) {
		       			cellTypes[240] = typeVal;
		       		}
        				    	
		       	} else if (levelSpec == 0x00A00000) {	
         				  
					// A grid block flag needs an actor slot, widens the bounding box, and claims
					// as its target every unclaimed pixel from 22 left to 22 right of its x.
					handlerCount++;
         				  
		       		int column = layerFlags[i][0];
		       		int row = layerFlags[i][1];
		       		
			       	if (column > maxX) maxX = column;
					if (column < minX) minX = column;

			       	if (row > maxY) maxY = row;
					if (row < minY) minY = row;

					leftEdge = column;
					
     				// For a block at x 100, pixels 78 to 122 get 100 unless an earlier block
     				// already holds them or a span marks them -1.
     				for (int j = leftEdge - 22; j < leftEdge + 23; j++) {
     					if (j >= 0 && j < blockTargets.length) {
	     					if (blockTargets[j] == -2) {
	     						blockTargets[j] = leftEdge;
	     					}
     					}
     				}  
         				  
		       	}
		}
		
		staticBlocks = new AnimatedSprite[fadeCount];
		
       	allocObjects(0);
		
       	// The 13 extra slots are the display actors applyTiles adds: the time display and 6 score
       	// digits, the stage and lives displays, and the mode display and 3 bonus digits.
       	allocActors(handlerCount + 7 + 6);

		spawnRanges = new int[spawnRowCount][2];
		spawnTimers = new int[spawnRowCount];
		spawnCounts = new int[spawnRowCount];
		spawnedSprites = new Sprite[spawnRowCount][];

		// One timer per spawn row.
		timerCount = spawnRowCount;
	   	timerTicks = new int[timerCount];
		timers = new AnimatedSprite[timerCount];
					  	
	   	variantCount = 10;
	   	
	   	spriteVariants = new Sprite[0x100][variantCount];

		
		// gridWidth spans rows and gridHeight spans columns; the +4 lets the first block sit at
		// index 3 after the offsets below, and the +3 afterwards adds a margin past the last block
		// in cellState only.
		gridWidth = rowMap[maxY] - rowMap[minY] + 4;   
		gridHeight = colMap[maxX] - colMap[minX] + 4;    
		
		gridBlocks = new AnimatedSprite[gridWidth][gridHeight];	
		gridWidth += 3;   
		gridHeight += 3;    
	 
		cellState = new int[3][gridWidth][gridHeight];	
		
		// Cells start at -1, which no placed block carries, so the run scans stop at the margins
		// and outside the blocks applyTiles sets.
		for (int i = 0; i < gridWidth; i++) {
			for (int j = 0; j < gridHeight; j++) {
				cellState[0][i][j] = -1;
			}
		}
	 
		// Maps the smallest column and row to index 3, leaving indexes 0 to 2 as margin; a piece
		// placed at a row index below 3 ends the game in prepareFrame.
		gridOffsetY = 3 - colMap[minX];
 		gridOffsetX = 3 - rowMap[minY];
	
		baseY = minY - 25;
	
		// Second pass: spawnRowCount is reset and reused as the index while the spawn row arrays
		// are filled in flag order.
		spawnRowCount = 0;
	    
		for (int i = 0; i < layerFlags.length; i++) {
	       	
			if ((layerFlags[i][2] & 0x0ffff000) == 0x00001000) {
			
				spawnRanges[spawnRowCount][0] = layerFlags[i][0];
				spawnRanges[spawnRowCount][1] = layerFlags[i][3];
				spawnTimers[spawnRowCount] = 0;
				spawnCounts[spawnRowCount] = 0;
				
				// Room for one piece per 15 pixels of release y, plus one: a release y of 120
				// allows 9 pieces in the row at once.
				spawnedSprites[spawnRowCount] = new Sprite[((layerFlags[i][3] / 15) + 1)];

				// Only the row's exact x is mapped; a missed piece looks up its own x, which
				// moving straight down leaves at the row's x.
				rowToSpawn[layerFlags[i][0]] = spawnRowCount;
				
				spawnRowCount++;

			}

		}

	}

	/**
	 * Creates the sprites and actors for each layer tile; applyFlags must run first, since it
	 * sizes staticBlocks, timers, gridBlocks and cellState and fills cellTypes.
	 */
	public void applyTiles(int[][] layerTiles) {
		
        timerCount = 0;

        staticCount = 0;
       	
		freeSpriteCount = 0;
		
		for (int i = 0; i < layerTiles.length; i++) {

	        int staticType = (layerTiles[i][2] & 0x0ff00000);

   	        int pieceType = (layerTiles[i][2] & 0x0ffff000);
   	    	
	        if (staticType == 0x00D00000) {
	        	
				int index = addFadeActorAt(pieceType, layerTiles[i][0], layerTiles[i][1], true);
				staticBlocks[staticCount] = actors[index];
			   
				staticCount++;
	        	
	       	} else if (staticType == 0x01200000) {
				// The player tile gives the start position, and its [0] and [3] entries give the
				// range playerX is clamped to.
				mouseX = layerTiles[i][0];
				playerY = layerTiles[i][1];

				minX = layerTiles[i][0];
				maxX = layerTiles[i][3];

				playerSprite = new Sprite(pieceType, this, layer);
	        	
	        } else if ((staticType == 0x00800000) && (pieceType < specialCodeStart)) {
 	       		
	        	// A plain piece kind gets one idle sprite now (copied over idleSprites at the
	        	// end), ten drop variants with the blink code, and one block sprite, indexed by
	        	// the kind's block type, for the clear animation.
	        	idleSprites[freeSpriteCount] = new Sprite(pieceType, this, layer);
		        freeSpriteCount++;

	        	spriteVariants[((pieceType & 0x000ff000) >> 12)] = new Sprite[10];

	        	for (int j = 0; j < spriteVariants[0].length; j++) {
	        		spriteVariants[((pieceType & 0x000ff000) >> 12)][j] = new Sprite(pieceType + blinkOffset, this, layer);
	        	}

	        	blockSprites[cellTypes[((pieceType & 0x000ff000) >> 12)]] = new Sprite(pieceType, this, layer);
	        	
        	} else if ((staticType == 0x00800000) && (pieceType >= specialCodeStart)) {
          
	        	// Maps the tier nibble to a pool: tier 0 to pool 0, 1 to 3 to pool 1, and so on up
	        	// to 13 and above to pool 5.
	        	int tierOffset = 255;
		       	int powerupType = 255;
		       	
		    	if (((pieceType & 0x0000f000) >> 12) >= 13) {
		    		tierOffset = 13;
		    		powerupType = 5;

		    	} else if (((pieceType & 0x0000f000) >> 12) >= 10) {
		    		tierOffset = 10;
		    		powerupType = 4;

		    	} else if (((pieceType & 0x0000f000) >> 12) >= 7) {
		    		tierOffset = 7;
		    		powerupType = 3;
		    		
		    	} else if (((pieceType & 0x0000f000) >> 12) >= 4) {
		    		tierOffset = 4;
		    		powerupType = 2;
		    		
		    	} else if (((pieceType & 0x0000f000) >> 12) >= 1) {
		    		tierOffset = 1;
		    		powerupType = 1;
		    		
		    	} else if (((pieceType & 0x0000f000) >> 12) == 0) {
		    		tierOffset = 0;
		    		powerupType = 0;
		    	}

		    	for (int j = 0; j < poolSize; j++) {
		    		pools[powerupType][j] = new Sprite(pieceType, this, layer);
		    		// flagMask is set to the tier's first code, so every piece in a pool compares
		    		// equal to codes such as bombCode (tier 1) or 0x008FA000 (tier 10), whatever
		    		// its own code.
		    		pools[powerupType][j].flagMask = specialCodeStart | tierOffset << 12;
		    	}		        	
	        	
	        	// Special codes from bombCode to 0x008F3000 get no drop variants or block sprite.
	        	if (pieceType >= bombCode && pieceType <= 0x008F3000) {
					continue;
					
			    } else {
				
					spriteVariants[((pieceType & 0x000ff000) >> 12)] = new Sprite[10];

					for (int j = 0; j < spriteVariants[0].length; j++) {
						spriteVariants[((pieceType & 0x000ff000) >> 12)][j] = new Sprite(pieceType + blinkOffset, this, layer);
					}

					blockSprites[cellTypes[((pieceType & 0x000ff000) >> 12)]] = new Sprite(pieceType, this, layer);
				}
				
	        } else if (staticType == 0x00A00000) {
	        	
			    // The actor's cellX and cellY plus the grid offsets give its column and row in
			    // gridBlocks and cellState.
			    int index = addDefaultActorAt(pieceType, layerTiles[i][0], layerTiles[i][1], false);

		    	int y = actors[index].cellX + gridOffsetY;
		    	int x = actors[index].cellY + gridOffsetX;
		    	
		    	gridBlocks[x][y] = actors[index];
		    	
		    	// Low 12 bits of 0 make an empty cell: last frame, state 0, already checked.
		    	// Otherwise the low bits are its block type, shown as the frame and queued for a
		    	// match check.
		    	if ((layerTiles[i][2] & 0x0fff) == 0) {
		    		
		    		gridBlocks[x][y].showFrame(gridBlocks[x][y].lastFrame);
		    		gridBlocks[x][y].restoreFlags();
					cellState[0][x][y] = 0;
					cellState[1][x][y] = 0;
			
		    	} else {
		    	
		    		int colorType = layerTiles[i][2] & 0x0fff;

		    		gridBlocks[x][y].showFrame(colorType);
		    		gridBlocks[x][y].applyFlags();
		    		
					cellState[0][x][y] = colorType;
					cellState[1][x][y] = -1;
				
		    	}
		    	
	        } else if (staticType == 0) {
	        	
	        	if (pieceType == 0x00001000) {
	        		int index = addPlainActorAt(timerSprite, layerTiles[i][0] + 5, floorY, false);

					timers[timerCount] = actors[index];
					
					// Starts past the last frame, so the timer stays idle until a miss resets its
					// tick to 0.
					timerTicks[timerCount] = timers[timerCount].frameCount + 1;
					
					timerCount++;
				
				} else if (pieceType == 0x00004000) {
					
					int tileX = layerTiles[i][0];
					int tileY = layerTiles[i][1];
					
					int index = addFadeActorAt(0x00B02000, tileX, tileY, true);
				    timeDisplay = actors[index];
					
				    // Score digits are laid out right to left, 21 pixels apart: digit 0, the least
				    // significant, is the rightmost at x + 105.
				    int scoreY = tileY + timeDisplay.cellHeight;
					    
				    for (int j = 0; j < 6; j++) {
						int idx = addFadeActorAt(0x00B01000, tileX + ((6 - j - 1) * 21), scoreY, true);   
					    scoreDigits[j] = actors[idx];
					}

				} else if (pieceType == 0x00005000) {
					
					int tileX = layerTiles[i][0];
					int tileY = layerTiles[i][1];
					
					int index = addFadeActorAt(0x00B02000, tileX, tileY, true);   
				    stageDisplay = actors[index];
					    
					index = addFadeActorAt(0x00B01000, tileX, tileY + stageDisplay.cellHeight, true);   
				    livesDisplay = actors[index];

				    
				} else if (pieceType == 0x00006000) {
					
					int tileX = layerTiles[i][0];
					int tileY = layerTiles[i][1];
					
					rewardLabel.setPosition(tileX, tileY);

				} 
				else if (pieceType == 0x00033000) {

					int tileX = layerTiles[i][0];
					int tileY = layerTiles[i][1];

					int index = addFadeActorAt(0x00B02000, tileX, tileY, true);   
				    modeDisplay = actors[index];

				    int scoreY = tileY + modeDisplay.cellHeight;
					    
					// The tile's low 12 bits pick the game mode, and its value is the goal, stored
					// whole in the units digit; applyLayerData splits it into decimal digits.
					gameMode = layerTiles[i][2] & 0x0fff;   
					    
					bonusValues[0] = layerTiles[i][3];
					
					// Bonus digits also run right to left: units at x + 42, tens at x + 21,
					// hundreds at x.
					index = addFadeActorAt(0x00B01000, tileX + 42, scoreY, true);   
				    bonusDigits[0] = actors[index];
					    
					index = addFadeActorAt(0x00B01000, tileX + 21, scoreY, true);   
				    bonusDigits[1] = actors[index];
					    
					index = addFadeActorAt(0x00B01000, tileX, scoreY, true);   
				    bonusDigits[2] = actors[index];
	
	        	}		    
	        }
	        
		}		
		
		// replicate the loaded idle sprites into the remaining slots
		for (int i = 0; i < freeSpriteCount; i++) {
			// With three loaded kinds, slots 0, 3, 6 and so on get kind 0, slots 1, 4, 7 get kind
			// 1, and so on; slot i itself is rebuilt as well, and all 70 slots are then free.
			for (int j = i; j < idleSprites.length; j += freeSpriteCount) {
				idleSprites[j] = new Sprite(idleSprites[i].flagMask, this, layer);
			}
		}
		freeSpriteCount = idleSprites.length;

	}

	// GENERAL GAME INITIATION RESET -----------------------------------
	
	public void applyLayerData(Level layerData, int level) {

		// Resets per-level state; applyFlags and applyTiles must have run for this layer, since
		// the arrays, timers and displays used here come from them.
		stageIndex = level;

		shiftCharges = 0;
		bombCharges = 0;

		activeCount = 0;
		fallingCount = 0;
		chainCount = 0;
		settledCount = 0;
		cooldown = 0;
		flashTimer = -1;
		pauseTimer = -1;
 		
		spawnDelay = 1;

		phase = 0;

		lockCount = 0;
		
		dropRequested = false;		

		fixedIndex = -1;		
		landingIndex = -1;

		pendingScore = 0;

		countdownTicks = 0;

		spawnEveryTicks = (tileWidth / animSpeed) + 1;
	 	
		cooldownTicks = tileWidth / cellSize;
		
		for (int i = 0; i < sequenceSize; i++) {														
			// Rounds a value in [0.5, spawnRowCount - 0.5), so the first and last rows are half as
			// likely as the others: with 3 rows, row 0 gets a quarter, row 1 half and row 2 a
			// quarter; with one row every slot is 0.
			sequence[i] = (int) (Math.random() * (spawnRowCount - 1) + 0.5);
		}	

		for (int i = 0; i < spawnCycle; i++) {												
			// With the defaults 70 and 30, waits range from 41 to 70 frames.
			spawnIntervals[i] = baseInterval - (int) (Math.random() * intervalJitter);
		}
		
		for (int i = 0; i < sequenceSize; i++) {													
			typeSequence[i] = typeEmpty;
 		}
 		
		// Pools are refilled to full at the start of each level.
		for (int i = 0; i < poolCounts.length; i++) {													
			poolCounts[i] = poolSize;														
		}
		
		// scatter the bonus types over free sequence slots
		for (int i = 0; i < 1; i++) {
			// Each reward goes to a random empty slot, retrying on a taken one: 1 brick, 12
			// diamonds, 6 crystals, 12 stones and 6 bombs fill 37 of the 49 slots and leave 12
			// empty, which give 50 points when caught.
			int index;
      		do {
	           index = (int) (Math.random() * sequenceSize);
      		} while (typeSequence[index] != typeEmpty);

      		typeSequence[index] = typeBrick;			
		}
 		
		for (int i = 0; i < 12; i++) {
	           int index;
	      		do {
		           index = (int) (Math.random() * sequenceSize);
	      		} while (typeSequence[index] != typeEmpty);

	      		typeSequence[index] = typeDiamond;			
		}

		for (int i = 0; i < 6; i++) {
	           int index;
	      		do {
		           index = (int) (Math.random() * sequenceSize);
	      		} while (typeSequence[index] != typeEmpty);

	      		typeSequence[index] = typeCrystal;			
		}

		for (int i = 0; i < 12; i++) {
	           int index;
	      		do {
		           index = (int) (Math.random() * sequenceSize);
	      		} while (typeSequence[index] != typeEmpty);

	      		typeSequence[index] = typeStone;			
		}	

		for (int i = 0; i < 6; i++) {
	           int index;
	      		do {
		           index = (int) (Math.random() * sequenceSize);
	      		} while (typeSequence[index] != typeEmpty);

	      		typeSequence[index] = typeBomb;			
		}
		
		for (int i = 0; i < sequenceSize; i++) {
      		// Each slot's idle sprite is a random slot below spawnRange.
      		laneIndices[i] = (int) (Math.random() * spawnRange);
		}
	
		for (int i = 0; i < spawnCycle; i++) {												
			poolSources[i] = -1;
		}

		for (int i = 0; i < powerupCounts.length; i++) {
			
			// Special spawns go to distinct spawnCycle slots, retrying on a taken one; the counts
			// of all pools together must stay at or below spawnCycle, or this loop never ends.
			for (int j = 0; j < powerupCounts[i]; j++) {
				int index;
				
	      		do {
		           index = (int) (Math.random() * spawnCycle);
		           
	      		} while (poolSources[index] != -1);				// Skip if already assigned
				
				poolSources[index] = i;
			}
		}
	
	    // reset timers and counts
		for (int i = 0; i < spawnRowCount; i++) {
			spawnCounts[i] = 0;
		}

		for (int i = 0; i < spawnTimers.length; i++) {
			spawnTimers[i] = 0;
		}
 		
        for (int i = 0; i < timerTicks.length; i++) {
			// Every timer is set idle using the first timer's lastFrame and is shown at its last
			// frame.
			timerTicks[i] = timers[0].lastFrame + 1;
		}

		for (int i = 0; i < timers.length; i++) {
			timers[i].showLastFrame();
		}

		stageDisplay.showFrame(stageDisplay.frameLimit - 1);
		livesDisplay.showFrame(lives);

		timeDisplay.showFrame(stageDisplay.frameLimit);
	
		// Carries score digits above 9 into the next digit, so a units value of 12 becomes 2 with
		// one added to the tens; an overflow of the top digit is dropped.
		for (int i = 0; i < 6; i++) {
			
			while (scoreValues[i] > 9) {
				scoreValues[i] -= 10;
				if (i+1 < 6) scoreValues[i+1]++;
			}
			
			scoreDigits[i].showFrame(scoreValues[i]);
		}

		modeDisplay.showFrame(gameMode);
		
		bonusValues[1] = 0;
		bonusValues[2] = 0;
		
		// In mode 2 the goal is the number of non-blank blocks in the grid.
		if (gameMode == 2) {
			
			bonusValues[0] = 0;
			
	        for (int u = 0; u < cellState[0].length; u++) {
	        	for (int v = 0; v < cellState[0][0].length; v++) {
	        		if (cellState[0][u][v] > 0) if (cellState[0][u][v] != blankType) bonusValues[0]++;
	        	}
	        }
			
			
		}
		
		// Splits the goal into decimal digits, least significant first: 137 becomes 7, 3, 1.
		while (bonusValues[0] >= 10) {
			bonusValues[0] -= 10;
			bonusValues[1]++;
		}
		while (bonusValues[1] >= 10) {
			bonusValues[1] -= 10;
			bonusValues[2]++;
		}
		

		TextEntry entry = layer.findText(0x01011000);
		
		// The level label shows the level number counted from 1.
		String mergeText = entry.text + " " + (level + 1);
		layer.createTextTile(new TextEntry(entry, mergeText), 0x01011000);

		levelLabel = new Sprite(0x01011000, this, layer);
		
		entry = layer.findText(modeTexts[gameMode]);
		
		// The mode text's bar and the character before it become a space and the goal: "Reach |
		// points" with a goal of 120 becomes "Reach 120 points"; with no bar, or a bar at index 0,
		// the text stays as it is.
		int idx = entry.text.indexOf("|");
		
		if (idx > 0) {
			mergeText = entry.text.substring(0, idx - 1) + " " + (bonusValues[2] * 100 + bonusValues[1] * 10 + bonusValues[0]) + entry.text.substring(idx + 1);
		} else {
			mergeText = entry.text;
		}
		
		// The merged text is always stored under 0x01000000, the id targetLabel draws.
		layer.createTextTile(new TextEntry(entry, mergeText), 0x01000000);

		targetLabel = new Sprite(0x01000000, this, layer);
		
		entry = layer.findText(0x0100D000);
		
		// The queue and match labels get the caught stack limit and the run length appended.
		mergeText = entry.text + " " + queueLimit;
		layer.createTextTile(new TextEntry(entry, mergeText), 0x0100D000);

		queueLabel = new Sprite(0x0100D000, this, layer);

		entry = layer.findText(0x0100E000);
		
		mergeText = entry.text + " " + matchLength;
		layer.createTextTile(new TextEntry(entry, mergeText), 0x0100E000);

		matchLabel = new Sprite(0x0100E000, this, layer);

        
		bonusDigits[0].showFrame(bonusValues[0]);
		bonusDigits[1].showFrame(bonusValues[1]);
		bonusDigits[2].showFrame(bonusValues[2]);

		// Lets blocks above empty cells drop and sets the edge frames before play starts.
		collapseColumns();
		
		phase = 0;
		
	}

	//--------------------------------------------------------------------------------------------------------------------
	
	private final void addInputListeners() {
		
		// Listeners are attached only while runLevel runs.
		panel.addMouseMotionListener(motionHandler);
		panel.addMouseListener(mouseHandler);
		panel.addKeyListener(keyHandler);
		
	}
		
	private final void removeInputListeners() {
		
		panel.removeMouseMotionListener(motionHandler);
		panel.removeMouseListener(mouseHandler);
		panel.removeKeyListener(keyHandler);

	}
	
	//------------------------------------------------------------------------
	
	public int takeScore(boolean include) {
		
		// Reads the six digits most significant first and zeroes them: digits 3, 2, 1, 0, 0, 0
		// return 123, and a second call returns 0.
		int totalScore = 0;
		
		for (int i = 5; i >= 0; i--) {
			totalScore = totalScore * 10 + scoreValues[i];
			scoreValues[i] = 0;
		}
		
		return totalScore;
	} 

	/**
	 * Blocks in runLoop until a screen switches to STATE_STOP, then removes the listeners and
	 * returns resultCode.
	 */
	public int runLevel() {

		Vector tracks = soundPlayer.getQueue();

	    // Each track serves two levels, e.g. level 5 uses entry 2 modulo the count; the last
	    // titleTracks entries are never chosen.
	    selectedIndex = (stageIndex / 2) % (tracks.size() - titleTracks);
	 
		// The queue entry holds the track id that playCycled and later switchState use.
		selectedIndex = ((Integer) tracks.elementAt(selectedIndex)).intValue();
	    soundPlayer.playCycled(selectedIndex, true, true);
	    listening = true;
	 
		addInputListeners();
	 		   
	 	System.gc();
		
	   	// Play begins at the intro screen, which switches to STATE_PLAY on input.
	   	setState(STATE_INTRO);
	   	
	   	runLoop();
	   	 
	   	removeInputListeners();
		
		System.gc();
	   
	   	return resultCode;
	   
	}  
	    
	// counts drop requests; otherwise reports whether one may be carried out now
	public final synchronized boolean updateLock(boolean fresh) {
	      
		// Called with true from input handlers and with false once per frame by prepareFrame;
		// synchronized so both update lockCount consistently.
		if (fresh) {
			lockCount++;
			return false;
		}
		
		// While the cooldown runs, requests wait. Once it expires, a request is honoured only with
		// a caught piece and a column under the drop x; otherwise all queued requests are
		// discarded. With cooldownTicks 4, the next drop comes no sooner than 5 frames later, as
		// cooldown counts 4 down to -1.
		if (lockCount > 0 && cooldown < 0) {
			
			if (fallingCount > 0 && blockTargets[playerX + centerOffset] >= 0) {		 
	    		
				lockCount--;
				cooldown = cooldownTicks;
				return true;
				
			} else {
				lockCount = 0;
			}

		} 
		
		return false;

	}

	public final void prepareFrame() {

		spawnPendingSprite();

		spawnDelay--;
	 	
		cooldown--;

		// Keyboard motion accumulates in rawX; a new mouse position replaces it.
		rawX += moveDelta;

		if (mouseX != 0) {
			rawX = mouseX;  
			mouseX = 0;
		}
		
		// While pauseTimer runs, playerX is reflected around the layer width: rawX 100 on a 640
		// pixel layer gives 540.
		if (pauseTimer > 0) {
			playerX = layer.width - rawX;                  // mirrored player motion
			pauseTimer--;
		} else {
			playerX = rawX;
		}
		
		// Clamped to the player tile's range.
		if (playerX < minX) {
			playerX = minX;
		} else if (playerX > maxX) {
			playerX = maxX;
		}

		dropRequested = updateLock(false);
		
    	for (int i = 0; i < staticCount; i++) {
  	          staticBlocks[i].nextFrame();
        }
		
		// A piece past floorY restarts its spawn row's timer and costs a life unless it is a
		// bomb-code piece; only the last such piece found is kept in landingIndex for
		// updateSprites to recycle.
		for (int i = 0; i < activeCount; i++) {					
	
			Sprite pieceSprite = activeSprites[i];
		
			if (pieceSprite.posY > floorY) {
				
				timerTicks[rowToSpawn[pieceSprite.posX]] = 0;

				soundPlayer.playPrevious(0, true, false);
				landingIndex = i;
				if (pieceSprite.flagMask != bombCode) lives--;
				
		    }
    	}
	
		// Timers play one frame per frame after a reset; on the last frame the lost lives take
		// effect, either updating the display or ending the game once lives is below 0.
		for (int i = 0; i < timerCount; i++) {					
			
			AnimatedSprite timerSprite = timers[i];
				
			if (timerTicks[i] < timerSprite.frameCount) {
				
				timerSprite.showFrame(timerTicks[i]);
				timerTicks[i]++;

		    } else if (timerTicks[i] == timerSprite.frameCount) {
				
				timerSprite.showLastFrame();
				
				timerTicks[i]++;
				
				if (lives <= -1) {
					
					System.out.println("         GAME OVER  !!!  ");
					switchState(STATE_GAME_OVER, false);
					
				} else {
				
					livesDisplay.showFrame(lives);
				
				}
				
		    }
    	}
		
		// Looks one step ahead at the cell below the piece's bottom edge (posY + tileHeight +
		// cellSize - 1); if tileGrid is occupied there, the piece goes into the first free cell
		// above it.
		for (int i = 0; i < settledCount; i++) {
						
			Sprite pieceSprite = settledSprites[i];
			
			int colIdx = colMap[pieceSprite.posX];
			int rowIdx = rowMap[pieceSprite.posY + tileHeight + cellSize - 1];
			
			if (tileGrid[rowIdx][colIdx] != 0) {				                        
				rowIdx--;
				
				while(tileGrid[rowIdx][colIdx] != 0) {
					rowIdx--;
				}
				
				fixedIndex = i;
				
				colIdx = colIdx + gridOffsetY;
	 			rowIdx = rowIdx + gridOffsetX;
				
				// The block type comes from cellTypes through the piece index in the flagMask.
				int pieceType = cellTypes[((pieceSprite.flagMask & 0x000ff000) >> 12)];

				// A row index below 3 means the column is full up into the margin, so the game
				// ends.
				if (rowIdx < 3) {
					
					System.out.println("         GAME OVER  !!!  ");
					switchState(STATE_GAME_OVER, false);
					break;
					
				} else {
					
					AnimatedSprite actor = gridBlocks[rowIdx][colIdx];

					actor.applyFlags();

		    		actor.showFrame(pieceType);
		    		
					// The new block is queued for a match check, and a phase of -1 is set back to
					// 0 below so the next scan sees it.
					cellState[0][rowIdx][colIdx] = pieceType;
					cellState[1][rowIdx][colIdx] = -1;
				
					// If the cell to the right is empty it shows frame 0, and if the cell under
					// that is empty too, that one shows frame 1; these are the same edge frames
					// collapseColumns sets.
					colIdx++;
			        
		    		if (cellState[0][rowIdx][colIdx] == 0) {
		    			gridBlocks[rowIdx][colIdx].showFrame(0);
		    			rowIdx++;
		    			if (cellState[0][rowIdx][colIdx] == 0) {
			    			gridBlocks[rowIdx][colIdx].showFrame(1);
		    			} 
 		    		}
		    		
					if (phase < 0) {
						phase = 0;
					}

			        
				}
				
				break;					// only one piece settles per frame
				
			}
			
		} 
		
		// Phase -1 means no matches are pending; one reward charge is spent per idle frame, shift
		// charges first.
		if (phase == -1) {
			
			if (shiftCharges > 0) {
				
				// Every bottom-row cell that is not margin moves its type into cellState[2] and is
				// emptied, and phase 1 then scores and fades it like a match; empty cells copy 0,
				// which the clear phases skip.
				int idx = gridWidth - 4;
				
				for (int i = 3; i < gridHeight - 3; i++) {
					
					if (cellState[0][idx][i] >= 0) {
						
						cellState[2][idx][i] = cellState[0][idx][i];
						cellState[0][idx][i] = 0;
						gridBlocks[idx][i].showFrame(gridBlocks[idx][i].lastFrame);
						gridBlocks[idx][i].restoreFlags();

					}

				}

				phase = 1;
				shiftCharges--;
				
			}

			else if (bombCharges > 0) {
				
				// The rows move up at once; phases 16 to 19 fade blank sprites in over the bottom
				// row, and phase 20 here fills it with blankType and spends the charge.
				phase = 16;

				shiftRowsUp();
				
			}
			
		} else if (phase == 5) {

			// Compacts the columns after phase 1 emptied the cleared cells; updateSprites erases
			// the cleared sprites in the same phase and returns to 0, so the moved blocks are
			// rescanned.
			collapseColumns();
			
		} else if (phase == 20) {
			
			int idx = gridWidth - 4;
			
			for (int i = 3; i < gridHeight - 3; i++) {
				
				if (cellState[0][gridWidth - 4][i] >= 0) {
					
					cellState[0][idx][i] = blankType;
					gridBlocks[idx][i].showFrame(blankType);
					gridBlocks[idx][i].applyFlags();

				}

			}
			
			bombCharges--;
			
			phase = 0;
			
		}

		// Mode 0: the goal drops by the runs in pendingScore, borrowing across digits and stopping
		// at 000; 120 minus 3 gives digits 7, 1, 1, which is 117.
		if (gameMode == 0) {
			
			if (pendingScore > 0) {
				
				bonusValues[0] = bonusValues[0] - pendingScore;

				while (bonusValues[0] < 0) {
					bonusValues[0] += 10;
					bonusValues[1]--;
				}
				
				while (bonusValues[1] < 0) {
					bonusValues[1] += 10;
					bonusValues[2]--;
				}
				
				if (bonusValues[2] < 0) {
					bonusValues[2] = 0;
					bonusValues[1] = 0;
					bonusValues[0] = 0;
				}
				
				bonusDigits[0].showFrame(bonusValues[0]);
				bonusDigits[1].showFrame(bonusValues[1]);
				bonusDigits[2].showFrame(bonusValues[2]);

			}


		} else if (gameMode == 1) {

			// Mode 1: countdownTicks runs up to 25 and resets, so the goal drops by one every 25
			// frames, borrowing across digits.
			countdownTicks++;
			
			if (countdownTicks > 24) {

				countdownTicks = 0;
				bonusValues[0]--;
		        
				if (bonusValues[0] == -1)  {
		        	bonusValues[0] = 9;
		        	bonusValues[1]--;
		        	if (bonusValues[1] == -1) {
		        		bonusValues[1] = 9;
		        		bonusValues[2]--;
		        	} 
		        }
		        
				bonusDigits[0].showFrame(bonusValues[0]);
				bonusDigits[1].showFrame(bonusValues[1]);
				bonusDigits[2].showFrame(bonusValues[2]);

			}
			
		} else if (gameMode == 2) {
			
			// Mode 2: while idle, the goal is recounted as the non-blank blocks left in the grid.
			if (phase < 0) {

				bonusValues[0] = 0;
				bonusValues[1] = 0;
				bonusValues[2] = 0;
		
		        for (int i = 3; i < gridWidth - 3; i++) {
		        	for (int j = 3; j < gridHeight - 3; j++) {
		        		
		        		if (cellState[0][i][j] > 0) {
		        			
		        			if (cellState[0][i][j] != blankType) {
		        				bonusValues[0]++;
		        			}
		        			
		        		}
		        	}
		        }
				
				while (bonusValues[0] >= 10) {
					bonusValues[0] -= 10;
					bonusValues[1]++;
				}
				while (bonusValues[1] >= 10) {
					bonusValues[1] -= 10;
					bonusValues[2]++;
				}
				
				bonusDigits[0].showFrame(bonusValues[0]);
				bonusDigits[1].showFrame(bonusValues[1]);
				bonusDigits[2].showFrame(bonusValues[2]);
			
			}
			

        } else if (gameMode == 3) {
        	
        	// Mode 3: each piece placed into the grid lowers the goal by one.
        	if (fixedIndex >= 0) {
        		bonusValues[0]--;
				if (bonusValues[0] == -1)  {
			    	bonusValues[0] = 9;
			        bonusValues[1]--;
			        if (bonusValues[1] == -1) {
			        	bonusValues[1] = 9;
			        	bonusValues[2]--;
			        }
			    }
        		bonusDigits[0].showFrame(bonusValues[0]);
        		bonusDigits[1].showFrame(bonusValues[1]);
        		bonusDigits[2].showFrame(bonusValues[2]);
        	}
        	
        } 
		
		// The OR of the three digits is 0 only when all are 0; the level then ends with 300 added
		// to the score.
		if ((bonusValues[0] | bonusValues[1] | bonusValues[2]) == 0) {
		
			System.out.println("         Level Complete  !!!  ");
			scoreValues[2] += 3;
  		    switchState(STATE_LEVEL_END, false);
        	
        }
		
	}

	/**
	 * Moves all sprites for a frame: paddle, spawn rows, missed and caught pieces, the caught
	 * stack, dropped and settling pieces and the reward label, then runs the match scan or the
	 * fade phase due.
	 */
	public final void updateSprites() {
		
    	// With no column under the drop x the paddle jumps with the player; over a column it eases
    	// toward the column's x plus 15, halving the distance each frame: at x 80 with a column at
    	// 100, delta is 35 and it moves 17 to 97.
    	int idx = blockTargets[playerX + centerOffset];
     	
        if (idx < 0) {
        	paddleSprite.teleportTo(playerX + 15 + centerOffset, baseY, 1);
         } else {        	
        	 int delta = idx - paddleSprite.posX + 15;
        	 if (delta <= 1 && delta >= -1) {
 				 paddleSprite.moveAndDrawScaled(delta, 0, 0);
 			 } else {
 				 paddleSprite.teleportFrameArg(paddleSprite.posX + (delta >> 1), baseY, 0, 65);
			 }
         }
        
		// move spawned pieces down and release them once past their range
		for (int i = 0; i < spawnRowCount; i++) {
			
			// Spawn row timers count down here and are reloaded by spawnPendingSprite.
			spawnTimers[i]--;
			
			for (int j = 0; j < spawnCounts[i]; j++) {		
			
				Sprite pieceSprite = spawnedSprites[i][j];
			
				// A spawned piece past its row's release y moves to activeSprites; until then it
				// moves down by animSpeed.
				if (pieceSprite.posY > spawnRanges[i][1]) {
						
						moveSprite(spawnCounts[i], spawnedSprites[i], j, activeCount, activeSprites);
						spawnCounts[i]--;     
						activeCount++;
						 
				} else {				
					pieceSprite.moveBy(0, animSpeed);
		
				}
			}
		}
	
		if (landingIndex > -1) {			        // a piece reached the floor
	
			Sprite pieceSprite = activeSprites[landingIndex];
		 	
			int poolType = pieceSprite.flagMask; 
			  	
			// Plain pieces go back to idleSprites; special pieces return to the pool of their set
			// code: bombCode to pool 1, 0x008FA000 to pool 4, any other to pool 5.
			if (poolType < specialCodeStart) {
			
				moveSprite(activeCount, activeSprites, landingIndex, freeSpriteCount, idleSprites);
	            
				activeCount--;
				freeSpriteCount++;
		      
			} else {
			
				if (poolType == bombCode) {
					
					pools[1][poolCounts[1]] = pieceSprite;
					poolCounts[1]++;
					
				} else if (poolType == 0x008FA000) {
					
					pools[4][poolCounts[4]] = pieceSprite;
					poolCounts[4]++;
					
				} else {
					
					pools[5][poolCounts[5]] = pieceSprite;
					poolCounts[5]++;
			
				}
					
				activeCount--;			        															
				activeSprites[landingIndex] = activeSprites[activeCount];
				
			}
	
			pieceSprite.erase();		
			landingIndex = -1;
	    	
		}
	    
		for (int i = 0; i < activeCount; i++) {
		
			Sprite pieceSprite = activeSprites[i];
			
			// A caught bomb-code piece is not stacked: it returns to pool 1 and grants the reward
			// of the current typeSequence slot, shown as rewardLabel's frame, then the slot
			// advances.
			if (pieceSprite.flagMask == bombCode) {
				
				if (isInCatchZone(pieceSprite)) {				
								 	
					activeCount--;
					
					pools[1][poolCounts[1]] = activeSprites[i];
					activeSprites[i] = activeSprites[activeCount];
					pieceSprite.erase();
				
					poolCounts[1]++;
					
					int value = typeSequence [sequenceIndex];
					
					flashTimer = 255;
					rewardLabel.frameIndex = value;
   		
					soundPlayer.playPrevious(4, true, false);
  					
					// Adds 5 to the tens digit, 50 points, and carries through digits 1 to 4 into
					// digit 5.
					if (value == typeEmpty) {
         			
						scoreValues[1] += 5;
	    			
        		    	for (int j = 1; j < 5; j++) {
        		    
    	        	        while (scoreValues[j] >= 10) {
    	        		        scoreValues[j] -= 10;
    	        		        scoreValues[j+1]++;
    	        	        }
	        
    	        	        scoreDigits[j].showFrame(scoreValues[j]);
        		    
                        }
	        
        	        	scoreDigits[5].showFrame(scoreValues[5]);
 					
					}
								
					// Stone grants a life up to 9, diamond a shift charge, crystal a bomb charge,
					// bomb 125 frames of mirrored movement, and brick ends the level with 250
					// added.
					if (value == 1) {
						
						lives++;
	     		    	if (lives > 9) lives = 9;

	     		    	livesDisplay.showFrame(lives);
               
					}
					
					if (value == 2) {
						shiftCharges++;
					} 
					
					if (value == 3) {
						bombCharges++;
					} 
					
					if (value == 4) {
						pauseTimer = 125;
					} 
					
					if (value == 5) {
 		 			  	switchState(STATE_LEVEL_END, false);
						scoreValues[1] += 25;
					} 

			    	// sequenceIndex is shared with spawnPendingSprite, so a reward also shifts
			    	// which spawn row and idle slot come next.
			    	sequenceIndex++;
			    	if (sequenceIndex >= sequenceSize) sequenceIndex = 0;
			
				} else {
					pieceSprite.moveBy(0, slideSpeed);
				}
				
			} else {
					
				// A plain piece is caught when it enters the catch zone on top of the stack while
				// the stack holds fewer than queueLimit pieces; otherwise it keeps moving and may
				// pass the floor.
				if (isInCatchZone(pieceSprite) && fallingCount < queueLimit) {
					
					moveSprite(activeCount, activeSprites, i, fallingCount, fallingSprites);
					
					activeCount--;
					
					fallingCount++;
					
					soundPlayer.playPrevious(1, true, false);
					
 				} else {
										
					pieceSprite.moveBy(0, slideSpeed);
					
				}
				
			}
			
		}			
		
		if (dropRequested) {		    					// release the top caught piece
				
			int index = fallingCount - 1;
				
			Sprite pieceSprite = fallingSprites[index];
				
			// Variants cycle through ten copies, so a variant sprite is reused only after ten
			// further drops.
			variantIndex++;
			if (variantIndex >= variantCount) variantIndex = 0;

		    Sprite slot = spriteVariants[(pieceSprite.flagMask & 0x000ff000) >> 12][variantIndex];
				
				// The variant goes to landedSprites and the caught sprite to settleSprites at the
				// same index, chainCount, keeping the two lists parallel.
				landedSprites[chainCount] = slot;

			moveSprite(fallingCount, fallingSprites, index, chainCount, settleSprites);

			pieceSprite.erase();
			   
			int xPosition = playerX + centerOffset;
			int yPosition = pieceSprite.posY - dropOffsetY;
				
			slot.setPositionAndFrame(xPosition, yPosition, 0);							
							    	
		    	fallingCount--;					
		    		
		    	chainCount++;

		}
		
		// The player's move this frame as old x minus new, since playerSprite is moved only below.
		int gap = playerSprite.posX - playerX;

		for (int i = 0; i < fallingCount; i++) {
			
			Sprite sprite = fallingSprites[i];
			
			int relativeGap = sprite.posX - (playerSprite.posX + centerOffset);
			
			// Stacked pieces within 1 pixel of the old center, or on the side the player moves
			// toward, snap to the new center; the others keep half their offset, so a piece 20
			// pixels behind ends 10 behind the new center and the stack trails the motion.
			if (relativeGap < 2 && relativeGap > -2 || gap != 0 && (gap & 0x80000000) != (relativeGap & 0x80000000)) {
		
				sprite.teleportOverlay(playerX + centerOffset, playerY - tileHeight * (i + 1), 1);

		    } else {        	
         		sprite.teleportTo(playerX + centerOffset + (relativeGap >> 1), playerY - tileHeight * (i + 1), 0);
		    }
				
		}
		
		playerSprite.teleportOverlay(playerX, playerY, 0);
		
		// dropped pieces slide onto their column and then settle
		for (int i = 0; i < chainCount; i++) {		  	           		

			Sprite pieceSprite = landedSprites[i];
			
			// Each dropped piece steps toward its column's x, halving the distance while more than
			// 1 pixel away; it plays its frames first, and on its last frames keeps stepping until
			// delta is 0, when the caught sprite takes its place in settledSprites.
			int delta = blockTargets[pieceSprite.posX] - pieceSprite.posX;
            	
			if (delta > 1 || delta < -1) delta = (delta >> 1);
            	
			if (pieceSprite.frameCount > pieceSprite.frameIndex + 2) {
				pieceSprite.stepOverlay(delta, slideSpeed);
			
			} else {
				if (delta != 0) {
					pieceSprite.moveAndDrawOverlay(delta, slideSpeed, pieceSprite.frameCount - 1);
				} else {
					
					Sprite settleSprite = settleSprites[i];
					
					moveSprite(chainCount, settleSprites, i, settledCount, settledSprites);
				   
			   		chainCount--;
			   		settledCount++;

			   		settleSprite.posX = pieceSprite.posX;	
			   		settleSprite.posY = pieceSprite.posY + dropOffsetY;
			   		
			   		landedSprites[i] = landedSprites[chainCount];	
					
					pieceSprite.erase();  

					// The swap moved the last entry into slot i, so slot i is visited again.
					i--; 				
				
				}  
				
			}

		}	
		
		if (fixedIndex >= 0) {		// piece placed on the grid
			
			Sprite pieceSprite = settledSprites[fixedIndex];			
	        
			int poolType = pieceSprite.flagMask; 
			   
			pieceSprite.erase();
			      
			// Recycled like a missed piece, except that every special code other than 0x008FA000
			// goes to pool 5.
			if (poolType < specialCodeStart) {
				
				moveSprite(settledCount, settledSprites, fixedIndex, freeSpriteCount, idleSprites);
			   	  
				settledCount--;
				     
				freeSpriteCount++;
		      
			} else {
				
       	        	if (poolType == 0x008FA000) {
		        	
						pools[4][poolCounts[4]] = pieceSprite;
		        	poolCounts[4]++;
	        		
       	        	} else {
		        	    
						pools[5][poolCounts[5]] = pieceSprite;
		        	poolCounts[5]++;
	        	    
       	        	}
			      
				settledCount--;
															        															
				settledSprites[fixedIndex] = settledSprites[settledCount];
					
			}
			   	
			fixedIndex = -1;
	        
			soundPlayer.playPrevious(2, true, false);
			    	
		}

		// Settling pieces fall cellSize pixels per frame until prepareFrame places them.
		for (int i = 0; i < settledCount; i++) {		  	           		
			settledSprites[i].moveAndDraw(0, cellSize, 0);
		}
			
		if (flashTimer >= 0) {

			flashTimer -= 5;

			if (flashTimer > 0) {

				rewardLabel.moveByFrameArg(0, 0, flashTimer);
			} else {
				rewardLabel.erase();
			}
			
		}
    

	    // Recomputed by the scan below; in the other phases it stays 0.
	    pendingScore = 0;
	    
        // Phase 0 scans each cell queued with -1 in cellState[1]; non-blank cells are matched as
        // wild or by their type, and each scanned cell is marked checked. Runs found start the
        // clear phases; with none the counter idles at -1.
        if (phase == 0) {	

          int total;
        	
        	for (int i = 3; i < gridWidth - 3; i++) {		
        		for (int j = 3; j < gridHeight - 3; j++) {		
        		
             		if (cellState[1][i][j] < 0) {
             	
                 		total = cellState[0][i][j];
                		
                 		int matchCount = 0;
                			
                		if (total != blankType) {
	         					 					
                			if (total == wildType) {
                				matchCount = markCornerMatches(j, i);
                			} else {
	         					matchCount = markLineMatches(j, i, total);	  	
        	        		}
	         					
	     					if (matchCount > 0) pendingScore += matchCount;
     					}
	         					
	             	    	// Marked only after its own scan; the markers empty only neighbours
	             	    	// already checked, so cells still queued keep their type for their own
	             	    	// scan and phase 1 empties them.
	             	    	cellState[1][i][j] = 0;

                 		}
               	
        			}
        			
        	    }

        	if (pendingScore > 0) {
        		
        		phase = 1;
     				
				soundPlayer.playPrevious(3, true, false);
  	        	
        	}
        	else {
        		phase = -1;
        	}

			
		} else if (phase == 1) {
			
			// Phase 1 empties every marked cell and scores it: the first matchLength cells across
			// the whole grid give 1 point each and every further cell 10, so matchLength 3 with
			// five cleared cells gives 3 + 20 = 23.
			int matchCount = 0;
			
        	for (int i = 3; i < gridWidth - 3; i++) {		
        		for (int j = 3; j < gridHeight - 3; j++) {		

        			int total = cellState[2][i][j];
        			
        			if (total != 0) {
        			
        				Sprite pieceSprite = blockSprites[total];
        				AnimatedSprite graphic = gridBlocks[i][j];
        				
        				// Phases 1 to 4 redraw each cleared cell's block sprite with the values
        				// 204, 153, 102 and 51 in turn, and phase 5 erases it.
        				pieceSprite.teleportFrameArg(graphic.posX, graphic.posY, 0, 204); 
    					cellState[0][i][j] = 0;
						cellState[1][i][j] = 0;

	                	matchCount++;
	
	                	if (matchCount <= matchLength) {
	                		scoreValues[0]++;
	                	} else {
	                		scoreValues[1]++;
	                	}
        	        	        
        	        }
        	    }
        	}

        	phase = 2;
        	
		} else if (phase == 2) {
			
        	for (int i = 3; i < gridWidth - 3; i++) {		
        		for (int j = 3; j < gridHeight - 3; j++) {		

        			int total = cellState[2][i][j];
        			
        			if (total != 0) {
        			
        				Sprite pieceSprite = blockSprites[total];
        				AnimatedSprite graphic = gridBlocks[i][j];
        				
        				pieceSprite.teleportFrameArg(graphic.posX, graphic.posY, 0, 153); 
 	        	        	        
        	        }
        	    }
        	}
        	
            // Carries digits 0 to 4 into the next one; phase 3 then shows all six.
            for (int j = 0; j < 5; j++) {
        		    
    	        while (scoreValues[j] >= 10) {
			        scoreValues[j] -= 10;
			        scoreValues[j+1]++;
		        }
    	    
            }
            
        	phase = 3;
			
		} else if (phase == 3) {
	            
			for (int i = 3; i < gridWidth - 3; i++) {		
        		for (int j = 3; j < gridHeight - 3; j++) {		

        			int total = cellState[2][i][j];
        			
        			if (total != 0) {
        			
        				Sprite pieceSprite = blockSprites[total];
        				AnimatedSprite graphic = gridBlocks[i][j];
  	        	        	        	
        				pieceSprite.teleportFrameArg(graphic.posX, graphic.posY, 0, 102); 
        	        	        	
        	        }
        	    }
        	}
        	
   			phase = 4;
        	
            for (int j = 0; j < 6; j++) {
        		scoreDigits[j].showFrame(scoreValues[j]);
            }
        	
		} else if (phase == 4) {
	            
			for (int i = 3; i < gridWidth - 3; i++) {		
        		for (int j = 3; j < gridHeight - 3; j++) {		

        			int total = cellState[2][i][j];
        			
        			if (total != 0) {
        					        	        	        	
        				Sprite pieceSprite = blockSprites[total];
        				AnimatedSprite graphic = gridBlocks[i][j];
  	        	        	        	
        				pieceSprite.teleportFrameArg(graphic.posX, graphic.posY, 0, 51); 
 	        	        	        	
        				gridBlocks[i][j].restoreFlags();

        			}
        	    }
        	}
        	
        	phase = 5;
			
		} else if (phase == 5) {

        	for (int i = 3; i < gridWidth - 3; i++) {		
        		for (int j = 3; j < gridHeight - 3; j++) {		

        			int total = cellState[2][i][j];
        			
        			if (total != 0) {
        					        	        	        	
        				Sprite pieceSprite = blockSprites[total];
        				AnimatedSprite graphic = gridBlocks[i][j];
        				
             			pieceSprite.setPosition(graphic.posX, graphic.posY); 
   						pieceSprite.erase();
		
    					// cellState[2] is cleared last, so the next clear starts with no stale
    					// marks.
    					cellState[2][i][j] = 0;
        			}
        			
        	    }
        	}
        	
        	phase = 0;
			
        } else if (phase == 16) {
	            
			// Phases 16 to 19 draw the blank block sprite over each non-margin bottom cell with
			// the values 51, 102, 153 and 204 in turn; phase 20 in prepareFrame then fills those
			// cells with blankType.
			for (int i = 3; i < gridHeight - 3; i++) {		
				
        			if (cellState[0][gridWidth - 4][i] >= 0) {

        			Sprite pieceSprite = blockSprites[blankType];
        			AnimatedSprite graphic = gridBlocks[gridWidth - 4][i];
        	        	        	
        			pieceSprite.teleportFrameArg(graphic.posX, graphic.posY, 0, 51); 
     			}
        	    
        	}
        	
        	phase = 17;
			
		} else if (phase == 17) {
			
	        for (int i = 3; i < gridHeight - 3; i++) {		
	
	        	if (cellState[0][gridWidth - 4][i] >= 0) {
	        	
	        		Sprite pieceSprite = blockSprites[blankType];
	        		AnimatedSprite graphic = gridBlocks[gridWidth - 4][i];
        				
        			pieceSprite.teleportFrameArg(graphic.posX, graphic.posY, 0, 102); 
        		}

        	}
        	
        	phase = 18;
			
		} else if (phase == 18) {
	            
        	for (int i = 3; i < gridHeight - 3; i++) {		

       			if (cellState[0][gridWidth - 4][i] >= 0) {

       				Sprite pieceSprite = blockSprites[blankType];
       				AnimatedSprite graphic = gridBlocks[gridWidth - 4][i];
       				
       				pieceSprite.teleportFrameArg(graphic.posX, graphic.posY, 0, 153); 
 	        	        	        
       			}

        	}
        	
        	phase = 19;
			
		} else if (phase == 19) {

        	for (int i = 3; i < gridHeight - 3; i++) {		
        		
        			if (cellState[0][gridWidth - 4][i] >= 0) {

        			Sprite pieceSprite = blockSprites[blankType];
        			AnimatedSprite graphic = gridBlocks[gridWidth - 4][i];

        			pieceSprite.teleportFrameArg(graphic.posX, graphic.posY, 0, 204); 
        		}
        			
        	}

        	phase = 20;
			
		}

	}

	// hands out the next piece to a spawn row once the spawn interval has run out
	private final void spawnPendingSprite() {
	
		// Advances the shared sequence and cycle indexes on every attempt; if the chosen row's
		// timer has not run out, nothing spawns and spawnDelay stays negative, so the next frame
		// tries the following slot.
		if (spawnDelay < 0) {
		
			sequenceIndex++;
    	
			if (sequenceIndex >= sequenceSize) sequenceIndex = 0;		

			cycleIndex++;

			if (cycleIndex >= spawnCycle) cycleIndex = 0;					
	
			int targetGroup = sequence[sequenceIndex];
			
			if (spawnTimers[targetGroup] < 0) {
				
				spawnTimers[targetGroup] = spawnEveryTicks;
				
				// Special slots take the top piece of their pool and start it at the row's x at y
				// 0; plain slots take the idle sprite at the slot's lane index, which must be
				// below freeSpriteCount.
				if (poolSources[cycleIndex] >= 0) {	 	    	
					
			    	poolCounts[poolSources[cycleIndex]]--;
			    	
			    	spawnedSprites[targetGroup][spawnCounts[targetGroup]] = pools[poolSources[cycleIndex]][poolCounts[poolSources[cycleIndex]]];
			    	
			    	spawnCounts[targetGroup]++;
			    	
			    	pools[poolSources[cycleIndex]][poolCounts[poolSources[cycleIndex]]].teleportTo(spawnRanges[targetGroup][0], 0, 0);
			    
				} else {
				
					int idleSlot = laneIndices[sequenceIndex];
					
					idleSprites[idleSlot].teleportTo(spawnRanges[targetGroup][0], 0, 0);
			    
					moveSprite(freeSpriteCount, idleSprites, idleSlot, spawnCounts[targetGroup], spawnedSprites[targetGroup]);

					freeSpriteCount--;
				 	
					spawnCounts[targetGroup]++; 
			    
				}
					
				spawnDelay = spawnIntervals[cycleIndex];
 	        	
			}
			
		}
	    
	}
	
	// moves an entry to the target list and fills its old slot with the source list's last entry
	private final void moveSprite(int sourceListCount, Sprite[] sourceList, int sourceIndex, int targetIndex, Sprite[] targetList) {
					
		// Moving entry 1 of a four-entry source copies it to the target and puts entry 3 into slot
		// 1; the caller updates both counts.
		targetList[targetIndex] = sourceList[sourceIndex];
				
		sourceList[sourceIndex] = sourceList[sourceListCount - 1];

	}
     
	private void drawBackground() {
		
        // Covers the whole layer, stepping down by the sprite's rowCount and across by its
        // cellSize.
        for (int i = 0; i < layer.height; i += gridBackground.rowCount) {
        	
        	for (int j = 0; j < layer.width; j += gridBackground.cellSize) {
				gridBackground.teleportCleared(j, i, 0);
			}
        	
		}
	
	}
	
	public void updateIntro() {
            
       // When frameCount is 0 the screen is drawn and stale input cleared; later frames animate
       // the continue label until input switches to play with music.
       if (frameCount == 0) {
     	   
   		   anyInputPending = false;

   	   	   drawBackground();

   	   	   int xPos = (layer.width - levelLabel.cellSize) >> 1;  // center
    			
   	   	   levelLabel.teleportCleared(xPos, 100, 0);
			
			xPos = (layer.width - targetLabel.cellSize) >> 1;  // center
			
			targetLabel.teleportCleared(xPos, 150, 0);

			xPos = (layer.width - queueLabel.cellSize) >> 1;  // center
			
			queueLabel.teleportCleared(xPos, 200, 0);

			xPos = (layer.width - matchLabel.cellSize) >> 1;  // center
			
			matchLabel.teleportCleared(xPos, 250, 0);

        	xPos = (layer.width - continueLabel.cellSize) >> 1;  // center

        	int yPos = 350;
   					
			continueLabel.teleportCleared(xPos, 300, 0);
 	

   	   } else {

			continueLabel.stepFrame(0, 0);       
       	   
       	   if (anyInputPending) {

    			anyInputPending = false;
          		 
				switchState(STATE_PLAY, true);

           }
           
       }

	}
	

	/**
	 * Same pattern as the intro; leaving sets resultCode 1 and stops the loop.
	 */
	public void updateLevelEnd() {
            
       if (frameCount == 0) {
     	   
    		anyInputPending = false;

   	   		drawBackground();

        	int xPos = (layer.width - levelEndLabel.cellSize) >> 1;         // center
        	int yPos = (layer.height - levelEndLabel.rowCount) >> 1;      
    			
   	   		levelEndLabel.teleportCleared(xPos, yPos, 0);
			
        	yPos = 300;
        	  
        	xPos = (layer.width - continueLabel.cellSize) >> 1;  // center
   				
			continueLabel.teleportCleared(xPos, yPos, 0);
			
   	   } else {
    			
			levelEndLabel.stepFrame(0, 0);       
			continueLabel.stepFrame(0, 0);       
       	   
       	   if (anyInputPending) {

    		    resultCode = 1;

       			anyInputPending = false;
          		 
				switchState(STATE_STOP, false);
           }
           
       }

	}
	
	/**
	 * Same pattern; input returns to play and restarts the music if it was stopped.
	 */
	public void updatePause() {
            
       if (frameCount == 0) {
     	   
    		anyInputPending = false;

   	   		drawBackground();

	        int xPos = (layer.width - pauseLabel.cellSize) >> 1;         // center
	        int yPos = (layer.height - pauseLabel.rowCount) >> 1;      
    			
   	   		pauseLabel.teleportCleared(xPos, yPos, 0);

        	yPos = 300;

            xPos = (layer.width - continueLabel.cellSize) >> 1;  // center
	   					
			continueLabel.teleportCleared(xPos, yPos, 0);
        	  
           
   	   } else {
    			
				pauseLabel.stepFrame(0, 0);       
				continueLabel.stepFrame(0, 0);       
       	   
           if (anyInputPending) {

        	    anyInputPending = false;

				switchState(STATE_PLAY, true);

           }
           
       }
       
	}
    
	/**
	 * Leaving sets resultCode -1 and stops the loop.
	 */
	public void updateGameOver() {
	            
        if (frameCount == 0) {
        
        	anyInputPending = false;

   	   		drawBackground();

	        int xPos = (layer.width - gameOverLabel.cellSize) >> 1;         // center
	        int yPos = (layer.height - gameOverLabel.rowCount) >> 1;      
    			
   	   		gameOverLabel.teleportCleared(xPos, yPos, 0);
			
        	yPos = 300;

            xPos = (layer.width - continueLabel.cellSize) >> 1;  // center
	   					
			continueLabel.teleportCleared(xPos, yPos, 0);

			
		} else {
    			
			
			gameOverLabel.stepFrame(0, 0);       
        	continueLabel.stepFrame(0, 0);       
        	   
           if (anyInputPending) {

        	    resultCode = -1;

        	    anyInputPending = false;
        		  
				switchState(STATE_STOP, false);

           }
           
       }
       
	}
    
	//--------------------------------------------------------------------
        
    public synchronized void switchState(int newState, boolean playMusic) {

    	// With playMusic false the music stops if it is playing; with true the selected track
    	// restarts only if it was stopped. Synchronized because input handlers call it too.
    	setState(newState);
    		 
    	if (!playMusic) {
        	if (listening) {        	
        		soundPlayer.stopAll();
            	listening = false;
        	}
    	} else if (!listening) {
        	soundPlayer.playCycled(selectedIndex, true, true);
        	listening = true;
    	}
    	
}  
        
	//-------------------------------------------------------------------------------------------------------------------

		public void onCollide(Sprite sprite, int flagValue) { }
		
		/**
		 * The vertical window sits at the top of the stack, T = player y - tileHeight * (stack +
		 * 1): posY above T - slideSpeed - slideSpeed / 2 and at most T + slideSpeed / 2. With
		 * slideSpeed 5 it spans T - 6 to T + 2, 9 pixels, wider than the 5 a piece moves per
		 * frame, so no piece skips it.
		 */
		public boolean isInCatchZone(Sprite piece) {
		   
			return (piece.posX > playerSprite.posX - catchLeft && piece.posX < playerSprite.posX + catchRight &&
	        		piece.posY > playerSprite.posY - (tileHeight * (fallingCount + 1)) - slideSpeed - (slideSpeed >> 1) &&
					piece.posY <= playerSprite.posY - ((tileHeight * (fallingCount + 1)) - (slideSpeed >> 1)));
					
		} 

	// lets blocks fall into the empty cells below them, then refreshes the frames next to each column
	private void collapseColumns() {

		// Walks each column from the bottom row up, counting empty cells; each block moves down by
		// the count of empty cells below it and is queued for a match check, so with the two
		// bottom cells empty a block above them moves down 2.
		for (int col = gridHeight - 4; col > 2; col--) {

			int gap = 0;

			for (int row = gridWidth - 4; row > 2; row--) {

				if (cellState[0][row][col] == 0) {
					gap++;
				} else if (gap > 0) {

					AnimatedSprite target = gridBlocks[row + gap][col];
					AnimatedSprite source = gridBlocks[row][col];

					target.applyFlags();
					source.restoreFlags();
					target.showFrame(source.frameIndex);
					source.showLastFrame();

					cellState[0][row + gap][col] = cellState[0][row][col];
					cellState[1][row + gap][col] = -1;
					cellState[0][row][col] = 0;
					cellState[1][row][col] = 0;
				}
			}
		}

		// For each column, empty cells to its right down to this column's first block are reset to
		// their last frame if they show frame 0 or 1; the empty cell right of that first block
		// then shows frame 0, and empty cells below it show frame 1. The -1 margin stops both
		// loops.
		for (int col = gridHeight - 5; col > 2; col--) {

			int row;

			for (row = 3; cellState[0][row][col] < 1 && cellState[0][row][col + 1] == 0; row++) {

				AnimatedSprite block = gridBlocks[row][col + 1];

				if (block.frameIndex < 2) {
					block.showLastFrame();
				}
			}

			if (cellState[0][row][col + 1] == 0 && cellState[0][row][col] > 0) {

				gridBlocks[row][col + 1].showFrame(0);
				row++;

				for (; cellState[0][row][col + 1] == 0; row++) {
					gridBlocks[row][col + 1].showFrame(1);
				}
			}
		}
	}

	// moves every filled column up by one row, freeing the bottom row
	private void shiftRowsUp() {

		// Only columns whose bottom cell is inside the grid shift: each frame other than the last
		// is copied one row up with its non-empty type, the bottom cell shows its last frame, and
		// an empty top cell beside a left neighbour's top block shows frame 0.
		for (int col = 3; col < gridHeight - 3; col++) {

			if (cellState[0][gridWidth - 4][col] >= 0) {

				for (int row = 4; row < gridWidth - 3; row++) {

					AnimatedSprite upper = gridBlocks[row - 1][col];
					AnimatedSprite lower = gridBlocks[row][col];

					if (lower.frameIndex != lower.lastFrame) {

						if (cellState[0][row][col] != 0) {
							upper.applyFlags();
							cellState[0][row - 1][col] = cellState[0][row][col];
						}

						upper.showFrame(lower.frameIndex);
					}
				}

				gridBlocks[gridWidth - 4][col].showLastFrame();
			}

			if (cellState[0][3][col - 1] > 0 && cellState[0][3][col] == 0) {
				gridBlocks[3][col].showFrame(0);
			}
		}
	}

	// marks runs of the given type through the cell in all four directions; returns the number of runs
	private int markLineMatches(int col, int row, int type) {

		// A run of the given type or wild blocks counts once it reaches matchLength cells
		// including this one; vertically only the downward run is checked, while the other three
		// lines extend both ways. Matched cells are copied into cellState[2] and shown at their
		// last frame.
		int lines = 0;

		int down;
		// down ends one past the run, so it equals the run length counting this cell: with
		// matchLength 3, this cell and two matching cells below give 3.
		for (down = 1; cellState[0][row + down][col] == type || cellState[0][row + down][col] == wildType; down++) {}

		if (down >= matchLength) {
			lines++;
			cellState[2][row][col] = type;
			gridBlocks[row][col].showLastFrame();
			while (down > 1) {
				down--;
				cellState[2][row + down][col] = cellState[0][row + down][col];
				gridBlocks[row + down][col].showLastFrame();
				if (cellState[1][row + down][col] == 0) {
					cellState[0][row + down][col] = 0;
				}
			}
		}

		int left;
		for (left = 1; cellState[0][row][col - left] == type || cellState[0][row][col - left] == wildType; left++) {}
		int right;
		for (right = 1; cellState[0][row][col + right] == type || cellState[0][row][col + right] == wildType; right++) {}

		// left and right each count this cell, so the run is left + right - 1 cells, and the test
		// asks for at least matchLength of them.
		if (left + right > matchLength) {
			lines++;
			cellState[2][row][col] = type;
			gridBlocks[row][col].showLastFrame();
			while (left > 1) {
				left--;
				cellState[2][row][col - left] = cellState[0][row][col - left];
				gridBlocks[row][col - left].showLastFrame();
				if (cellState[1][row][col - left] == 0) {
					cellState[0][row][col - left] = 0;
				}
			}
			while (right > 1) {
				right--;
				cellState[2][row][col + right] = cellState[0][row][col + right];
				gridBlocks[row][col + right].showLastFrame();
				if (cellState[1][row][col + right] == 0) {
					cellState[0][row][col + right] = 0;
				}
			}
		}

		int upLeft;
		// The two diagonals follow the horizontal rule, stepping row and column together.
		for (upLeft = 1; cellState[0][row - upLeft][col - upLeft] == type || cellState[0][row - upLeft][col - upLeft] == wildType; upLeft++) {}
		int downRight;
		for (downRight = 1; cellState[0][row + downRight][col + downRight] == type || cellState[0][row + downRight][col + downRight] == wildType; downRight++) {}

		if (upLeft + downRight > matchLength) {
			lines++;
			cellState[2][row][col] = type;
			gridBlocks[row][col].showLastFrame();
			while (upLeft > 1) {
				upLeft--;
				cellState[2][row - upLeft][col - upLeft] = cellState[0][row - upLeft][col - upLeft];
				gridBlocks[row - upLeft][col - upLeft].showLastFrame();
				if (cellState[1][row - upLeft][col - upLeft] == 0) {
					cellState[0][row - upLeft][col - upLeft] = 0;
				}
			}
			while (downRight > 1) {
				downRight--;
				cellState[2][row + downRight][col + downRight] = cellState[0][row + downRight][col + downRight];
				gridBlocks[row + downRight][col + downRight].showLastFrame();
				if (cellState[1][row + downRight][col + downRight] == 0) {
					cellState[0][row + downRight][col + downRight] = 0;
				}
			}
		}

		int upRight;
		for (upRight = 1; cellState[0][row - upRight][col + upRight] == type || cellState[0][row - upRight][col + upRight] == wildType; upRight++) {}
		int downLeft;
		for (downLeft = 1; cellState[0][row + downLeft][col - downLeft] == type || cellState[0][row + downLeft][col - downLeft] == wildType; downLeft++) {}

		if (upRight + downLeft > matchLength) {
			lines++;
			cellState[2][row][col] = type;
			gridBlocks[row][col].showLastFrame();
			while (upRight > 1) {
				upRight--;
				cellState[2][row - upRight][col + upRight] = cellState[0][row - upRight][col + upRight];
				gridBlocks[row - upRight][col + upRight].showLastFrame();
				if (cellState[1][row - upRight][col + upRight] == 0) {
					cellState[0][row - upRight][col + upRight] = 0;
				}
			}
			while (downLeft > 1) {
				downLeft--;
				cellState[2][row + downLeft][col - downLeft] = cellState[0][row + downLeft][col - downLeft];
				gridBlocks[row + downLeft][col - downLeft].showLastFrame();
				if (cellState[1][row + downLeft][col - downLeft] == 0) {
					cellState[0][row + downLeft][col - downLeft] = 0;
				}
			}
			return lines;
		}

		return lines;
	}

	// like markLineMatches for a wild block, which takes the type of the first other block on each side
	private int markCornerMatches(int col, int row) {

		// For each line, the type to match on each side is the first block beyond any wild blocks
		// next to this cell; a blank, empty or margin cell there makes that side match only wild
		// blocks. Vertically only the downward side is used.
		int lines = 0;

		int down = 1;
		int downProbe = 1;
		int downType;
		do {
			downType = cellState[0][row + downProbe][col];
			downProbe++;
		} while (downType == wildType);
		if (downType == blankType || downType <= 0) {
			downType = wildType;
		}
		for (; cellState[0][row + down][col] == downType || cellState[0][row + down][col] == wildType; down++) {}

		if (down >= matchLength) {
			lines++;
			cellState[2][row][col] = wildType;
			gridBlocks[row][col].showLastFrame();
			while (down > 1) {
				down--;
				cellState[2][row + down][col] = cellState[0][row + down][col];
				gridBlocks[row + down][col].showLastFrame();
				if (cellState[1][row + down][col] == 0) {
					cellState[0][row + down][col] = 0;
				}
			}
		}

		// leftWilds and rightWilds count the wild blocks before each side's first other block.
		int leftWilds = -1;
		int rightWilds = -1;

		int left = 1;
		int leftProbe = 1;
		int leftType;
		do {
			leftType = cellState[0][row][col - leftProbe];
			leftProbe++;
			leftWilds++;
		} while (leftType == wildType);
		if (leftType == blankType || leftType <= 0) {
			leftType = wildType;
		}
		for (; cellState[0][row][col - left] == leftType || cellState[0][row][col - left] == wildType; left++) {}

		int right = 1;
		int rightProbe = 1;
		int rightType;
		do {
			rightType = cellState[0][row][col + rightProbe];
			rightProbe++;
			rightWilds++;
		} while (rightType == wildType);
		if (rightType == blankType || rightType <= 0) {
			rightType = wildType;
		}
		for (; cellState[0][row][col + right] == rightType || cellState[0][row][col + right] == wildType; right++) {}

		// If both sides resolve to the same type, the line is one run tested like markLineMatches;
		// otherwise each side's run is tested alone with the other side's wild count added.
		if (leftType == rightType) {
			if (left + right > matchLength) {
				lines++;
				cellState[2][row][col] = wildType;
				gridBlocks[row][col].showLastFrame();
				while (left > 1) {
					left--;
					cellState[2][row][col - left] = cellState[0][row][col - left];
					gridBlocks[row][col - left].showLastFrame();
					if (cellState[1][row][col - left] == 0) {
						cellState[0][row][col - left] = 0;
					}
				}
				while (right > 1) {
					right--;
					cellState[2][row][col + right] = cellState[0][row][col + right];
					gridBlocks[row][col + right].showLastFrame();
					if (cellState[1][row][col + right] == 0) {
						cellState[0][row][col + right] = 0;
					}
				}
			}
		} else {
			if (left + rightWilds >= matchLength) {
				lines++;
				cellState[2][row][col] = wildType;
				gridBlocks[row][col].showLastFrame();
				while (left + rightWilds > 1) {
					left--;
					cellState[2][row][col - left] = cellState[0][row][col - left];
					gridBlocks[row][col - left].showLastFrame();
					if (cellState[1][row][col - left] == 0) {
						cellState[0][row][col - left] = 0;
					}
				}
			}
			if (right + leftWilds >= matchLength) {
				lines++;
				cellState[2][row][col] = wildType;
				gridBlocks[row][col].showLastFrame();
				while (right + leftWilds > 1) {
					right--;
					cellState[2][row][col + right] = cellState[0][row][col + right];
					gridBlocks[row][col + right].showLastFrame();
					if (cellState[1][row][col + right] == 0) {
						cellState[0][row][col + right] = 0;
					}
				}
			}
		}

		// The two diagonals repeat the horizontal logic.
		int upLeftWilds = -1;
		int downRightWilds = -1;

		int upLeft = 1;
		int upLeftProbe = 1;
		int upLeftType;
		do {
			upLeftType = cellState[0][row - upLeftProbe][col - upLeftProbe];
			upLeftProbe++;
			upLeftWilds++;
		} while (upLeftType == wildType);
		if (upLeftType == blankType || upLeftType <= 0) {
			upLeftType = wildType;
		}
		for (; cellState[0][row - upLeft][col - upLeft] == upLeftType || cellState[0][row - upLeft][col - upLeft] == wildType; upLeft++) {}

		int downRight = 1;
		int downRightProbe = 1;
		int downRightType;
		do {
			downRightType = cellState[0][row + downRightProbe][col + downRightProbe];
			downRightProbe++;
			downRightWilds++;
		} while (downRightType == wildType);
		if (downRightType == blankType || downRightType <= 0) {
			downRightType = wildType;
		}
		for (; cellState[0][row + downRight][col + downRight] == downRightType || cellState[0][row + downRight][col + downRight] == wildType; downRight++) {}

		if (upLeftType == downRightType) {
			if (upLeft + downRight > matchLength) {
				lines++;
				cellState[2][row][col] = wildType;
				gridBlocks[row][col].showLastFrame();
				while (upLeft > 1) {
					upLeft--;
					cellState[2][row - upLeft][col - upLeft] = cellState[0][row - upLeft][col - upLeft];
					gridBlocks[row - upLeft][col - upLeft].showLastFrame();
					if (cellState[1][row - upLeft][col - upLeft] == 0) {
						cellState[0][row - upLeft][col - upLeft] = 0;
					}
				}
				while (downRight > 1) {
					downRight--;
					cellState[2][row + downRight][col + downRight] = cellState[0][row + downRight][col + downRight];
					gridBlocks[row + downRight][col + downRight].showLastFrame();
					if (cellState[1][row + downRight][col + downRight] == 0) {
						cellState[0][row + downRight][col + downRight] = 0;
					}
				}
			}
		} else {
			if (upLeft + downRightWilds >= matchLength) {
				lines++;
				cellState[2][row][col] = wildType;
				gridBlocks[row][col].showLastFrame();
				while (upLeft + downRightWilds > 1) {
					upLeft--;
					cellState[2][row - upLeft][col - upLeft] = cellState[0][row - upLeft][col - upLeft];
					gridBlocks[row - upLeft][col - upLeft].showLastFrame();
					if (cellState[1][row - upLeft][col - upLeft] == 0) {
						cellState[0][row - upLeft][col - upLeft] = 0;
					}
				}
			}
			if (downRight + upLeftWilds >= matchLength) {
				lines++;
				cellState[2][row][col] = wildType;
				gridBlocks[row][col].showLastFrame();
				while (downRight + upLeftWilds > 1) {
					downRight--;
					cellState[2][row + downRight][col + downRight] = cellState[0][row + downRight][col + downRight];
					gridBlocks[row + downRight][col + downRight].showLastFrame();
					if (cellState[1][row + downRight][col + downRight] == 0) {
						cellState[0][row + downRight][col + downRight] = 0;
					}
				}
			}
		}

		int downLeftWilds = -1;
		int upRightWilds = -1;

		int downLeft = 1;
		int downLeftProbe = 1;
		int downLeftType;
		do {
			downLeftType = cellState[0][row + downLeftProbe][col - downLeftProbe];
			downLeftProbe++;
			downLeftWilds++;
		} while (downLeftType == wildType);
		if (downLeftType == blankType || downLeftType <= 0) {
			downLeftType = wildType;
		}
		for (; cellState[0][row + downLeft][col - downLeft] == downLeftType || cellState[0][row + downLeft][col - downLeft] == wildType; downLeft++) {}

		int upRight = 1;
		int upRightProbe = 1;
		int upRightType;
		do {
			upRightType = cellState[0][row - upRightProbe][col + upRightProbe];
			upRightProbe++;
			upRightWilds++;
		} while (upRightType == wildType);
		if (upRightType == blankType || upRightType <= 0) {
			upRightType = wildType;
		}
		for (; cellState[0][row - upRight][col + upRight] == upRightType || cellState[0][row - upRight][col + upRight] == wildType; upRight++) {}

		if (downLeftType == upRightType) {
			if (downLeft + upRight > matchLength) {
				lines++;
				cellState[2][row][col] = wildType;
				gridBlocks[row][col].showLastFrame();
				while (downLeft > 1) {
					downLeft--;
					cellState[2][row + downLeft][col - downLeft] = cellState[0][row + downLeft][col - downLeft];
					gridBlocks[row + downLeft][col - downLeft].showLastFrame();
					if (cellState[1][row + downLeft][col - downLeft] == 0) {
						cellState[0][row + downLeft][col - downLeft] = 0;
					}
				}
				while (upRight > 1) {
					upRight--;
					cellState[2][row - upRight][col + upRight] = cellState[0][row - upRight][col + upRight];
					gridBlocks[row - upRight][col + upRight].showLastFrame();
					if (cellState[1][row - upRight][col + upRight] == 0) {
						cellState[0][row - upRight][col + upRight] = 0;
					}
				}
				return lines;
			}
		} else {
			if (downLeft + upRightWilds >= matchLength) {
				lines++;
				cellState[2][row][col] = wildType;
				gridBlocks[row][col].showLastFrame();
				while (downLeft + upRightWilds > 1) {
					downLeft--;
					cellState[2][row + downLeft][col - downLeft] = cellState[0][row + downLeft][col - downLeft];
					gridBlocks[row + downLeft][col - downLeft].showLastFrame();
					if (cellState[1][row + downLeft][col - downLeft] == 0) {
						cellState[0][row + downLeft][col - downLeft] = 0;
					}
				}
			}
			if (upRight + downLeftWilds >= matchLength) {
				lines++;
				cellState[2][row][col] = wildType;
				gridBlocks[row][col].showLastFrame();
				while (upRight + downLeftWilds > 1) {
					upRight--;
					cellState[2][row - upRight][col + upRight] = cellState[0][row - upRight][col + upRight];
					gridBlocks[row - upRight][col + upRight].showLastFrame();
					if (cellState[1][row - upRight][col + upRight] == 0) {
						cellState[0][row - upRight][col + upRight] = 0;
					}
				}
				return lines;
			}
		}

		return lines;
	}
	
		//------------------------------- INPUT HANDLERS --------------------------
		
		public static class MouseMotionInputHandler extends MouseMotionAdapter {

			/**
			 * Handlers write the owner's fields directly; the frame loop reads them on its next
			 * frame.
			 */
			private final ArcadiaGame owner;
			
			public MouseMotionInputHandler(ArcadiaGame owner) {
				
				super();
				
				this.owner = owner;
			}


			public void mouseDragged(MouseEvent e) {}
			
			public void mouseMoved(MouseEvent e) {

				// Only the latest position is kept; prepareFrame takes it and resets mouseX to 0.
				owner.mouseX = e.getX();
			
			}
		
		}

		public static class MouseInputHandler extends MouseAdapter {
			
			private final ArcadiaGame owner;
			
			public MouseInputHandler(ArcadiaGame owner) {
				
				super();
				
				this.owner = owner;
			}

			public void mousePressed(MouseEvent e) {
				
				// In state 2 a click queues a drop; in any other state it counts as input for the
				// current screen.
				if (owner.state == 2) {
				
				    owner.updateLock(true);
           		
        		} else {
        			owner.anyInputPending = true;
        		}

			}
			
			public void mouseReleased(MouseEvent e) { }
			
			public void mouseEntered(MouseEvent e)  { 
			
				owner.panel.setVisible(true);
				
			}

			public void mouseExited(MouseEvent e)   { }
			
		}

		public static class KeyInputHandler extends KeyAdapter {
			
			private final ArcadiaGame owner;

			public KeyInputHandler(ArcadiaGame owner) {
				
				super();
				
				this.owner = owner;
			}
			
			public void keyPressed(KeyEvent e) {
								
				int keyCode = e.getKeyCode();

				// In state 2 keys control play; other states treat any key except m or M as input
				// to leave the screen.
				if (owner.state == 2) {
				
				    if (keyCode == KeyEvent.VK_UP) {

				    	// ends the level with the score cleared
			        	owner.switchState(STATE_LEVEL_END, false);
			        	
						for (int i = 0; i < 6; i++) {
							owner.scoreValues[i] = 0;
						}
						
			        } else if (keyCode == KeyEvent.VK_SPACE) {
			        	
			        	owner.updateLock(true);
			        	
			        } else if (keyCode == KeyEvent.VK_RIGHT) {
			        	// Holding an arrow moves the player 14 pixels per frame.
			        	owner.moveDelta = 14;
			        } else if (keyCode == KeyEvent.VK_LEFT) {
			        	owner.moveDelta = -14;
			        } else if (keyCode == KeyEvent.VK_PAUSE || keyCode == KeyEvent.VK_P) {
			        	
				        // P pauses with the music stopped; the Pause key pauses and keeps the
				        // music playing, starting it if it was stopped.
				        if (keyCode == KeyEvent.VK_P) {
				        	
    				        owner.switchState(STATE_PAUSE, false);

				        } else {

				        	owner.switchState(STATE_PAUSE, true);
				        
				        }
				        
					}
					
				} else if (e.getKeyChar() != 'm' && e.getKeyChar() != 'M') {
			        owner.anyInputPending = true;
				}

			}
			
			public void keyReleased(KeyEvent e) {
				
				int keyCode = e.getKeyCode();
		        

		        // Releasing either arrow stops movement, even if the other arrow is still held.
		        if (keyCode == KeyEvent.VK_RIGHT) {
		        	owner.moveDelta = 0;
		        } else if (keyCode == KeyEvent.VK_LEFT) {
		        	owner.moveDelta = 0;
		        }

			}

		}

}
