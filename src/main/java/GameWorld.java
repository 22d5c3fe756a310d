/*
 * Runs one game scene. Each update ticks the entities and the enabled projectiles and effects,
 * then either the stage hook or the layer scripts, then the camera and the tile map. Paint draws
 * the map and then stacks the HUD, dialog, flash, tint and text boxes on top. An area change runs
 * as a phased loader: runPhase does one loading step per call, loadLevel parses the binary level
 * into tile and sprite layers, and loadLayers parses the event scripts. Scripts are per-layer
 * command lists. runScript starts a command, tickLayers polls the commands that wait, and
 * advanceScript and suspendLayer move positions and chain layers. Progress is packed into
 * stateData and per-stage tables by saveEntities, and saveState and loadState carry it to and from
 * a fixed-size record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Scene runtime: camera, map loading, event scripts, dialog text and save data.
 */
public class GameWorld {
    /**
     * When 1, update calls onStageEvent instead of tickLayers and paint adds paintOverlay. Script
     * opcode 17 sets it to 1.
     */
    int mode;

    /**
     * Camera offset actually applied to the map. updateCamera moves it toward scrollX/scrollY by
     * at most scrollSpeed per update.
     */
    int viewX;
    int viewY;
    /**
     * Pixels per update the view may move toward its goal. setCameraSpeed keeps it at 8 or more.
     */
    int scrollSpeed;
    /**
     * Goal offset of the view. Each updateCamera clamps it into the minX..maxX and minY..maxY
     * range.
     */
    int scrollX;
    int scrollY;
    /**
     * Scroll bounds. loadLevel sets the maximum to the origin of layer 3 minus the view size.
     */
    int minX;
    int minY;
    int maxX;
    int maxY;
    /**
     * One-shot request. The next updateCamera jumps the view straight to the goal and clears this
     * flag.
     */
    boolean snapView;
    /**
     * While set and a target exists, every updateCamera snaps the view onto the target instead of
     * sliding. It is set once the view has settled on the player.
     */
    boolean followTarget;
    /**
     * When non-null, the scroll goal is recomputed each update so that this sprite sits at the
     * center of the view.
     */
    Sprite2 cameraTarget;

    TileLayer map;
    GameActor player;
    /**
     * Pixel position the player is placed at in the last loading phase. It comes from script
     * opcode 0, or from the save shifted down by 10 bits.
     */
    int spawnX, spawnY;
    /**
     * Player's stopped flag from before an opcode 18 walk. It is put back when the walk ends.
     */
    boolean savedFlag;
    /**
     * Type 15 entity restored in state 4. After loading, the camera follows it instead of the
     * player, and saveState records its position and link.
     */
    GameActor focusEntity;
    /**
     * Camera point used after loading when there is no focus entity and both coordinates are zero
     * or more.
     */
    int warpX;
    int warpY;
    /**
     * Level entities, at most 512. After loadLevel, slot 0 holds the player.
     */
    GameActor[] entities;
    byte playerIndex;
    /**
     * Pool of projectileCount actors: 40 on level 9 and 10 otherwise. Disabled entries are free.
     */
    GameActor[] projectiles;
    int projectileCount;
    /**
     * Picks projectile graphics archetype 29 instead of 7 in initProjectiles. loadLevel resets it
     * to false.
     */
    boolean altGraphics;
    /**
     * Fixed pool of 10 effect actors. It is created only when the level contains a type 24 entry.
     */
    GameActor[] effects;
    int entityCount;

    /**
     * Becomes true only after loadLayers has parsed the whole script resource. jumpToEntry does
     * nothing until then.
     */
    boolean mapLoaded;
    int layerCount;
    /**
     * Id of the layer flagged as the entry in the script resource. When several layers are
     * flagged, the last one read wins.
     */
    int entryId;

    /**
     * Layer index that runScript, advanceScript and suspendLayer act on. tickLayers reassigns it
     * for each layer in turn.
     */
    int activeLayer;
    int layerPos;
    /**
     * Per layer, a list of commands. Each command is a short array with the opcode at index 0 and
     * its arguments after it.
     */
    short[][][] layerScripts;
    short[] layerLength;
    short[][] currentScript;
    boolean[] layerActive;
    short[] scriptPos;
    /**
     * Opcode of the command at the layer's position. 99 means ready to start and -1 means
     * finished.
     */
    short[] scriptState;
    boolean[] triggerFlag;
    /**
     * Ids that suspendLayer compares with other layers' switchIds to decide which layers to start
     * next.
     */
    short[][] scriptLabels;
    byte[] labelCount;
    /**
     * Ids looked up by findLayerById, for example when the entry layer is chosen.
     */
    short[] layerIds;
    short[] switchIds;
    /**
     * Per-layer elapsed time for the timed opcodes 9 and 16.
     */
    short[] timers; 
    /**
     * Per-unit-of-delta displacement, in fixed-point world units, of an opcode 9 timed move.
     */
    int[] stepX;
    int[] stepY;
 
    /**
     * Stage whose tile sets and archetypes are loaded, -1 before the first load. Comparing it with
     * nextStage lets runPhase skip reloading them.
     */
    short lastStage;
    /**
     * Loaded level index. It indexes stateData, the per-stage tables and carriedIndices, so it
     * must stay within 0 to 10.
     */
    short stage;
    /**
     * Destination written by script opcode 0 and read by runPhase.
     */
    short nextStage;
    short nextSub;
    /**
     * Loading step that runPhase performs next. Opcode 0 resets it to 0.
     */
    short phase;

    /**
     * Ring buffer of 15 actor indices. pushRecent writes and advances, and popRecent steps back
     * and compares.
     */
    int[] recentIds;
    int recentCount;
    /**
     * Result tested by opcodes 6 and 7. pushRecent and opcode 29 set it, and popRecent and opcode
     * 29 clear it.
     */
    boolean recentFound;

    boolean textActive;
    String textString;
    int pageLines;
    int lineCount;
    int lineScroll;
    /**
     * Result of wrapText: [0] is the characters, [1] the start of each line and [2] each line's
     * length, so the line count is the length of [1].
     */
    char[][] pageLengths;
    int textId;
    
    Transition msgBox;
    Transition msgBoxLeft;
    Transition msgBoxRight;  
    /**
     * 0 selects the left message box and any other value the right one. advanceMessage pages the
     * box chosen here.
     */
    int textMode;
    boolean leftMsgActive;
    String leftText;
    int leftPageLines;
    int leftLineCount;
    int leftScroll;
    char[][] leftPageLengths;

    /**
     * Title shared by both message boxes, read from a string id offset by the title index.
     */
    String textTitle;
    boolean rightMsgActive;
    String rightText;
    int rightPageLines;
    int rightLineCount;
    int rightScroll;
    char[][] rightPageLengths;
    
    Sprite tileSprite;
    Sprite cursorSprite;
    Sprite uiPanelBack;
    Sprite uiPanelFront; 
    Sprite uiHighlight;
    Sprite[] uiSlots;
    Transition uiFrame;

    byte menuState;

    /**
     * Digit glyphs are frames 10 to 19 of archetype 18, and label glyphs are frames 20 to 28.
     */
    Transition[] digitGlyphs;
    Transition[] labelGlyphs;
    CustomFont font;

    Transition titlePanel;
    /**
     * Both are reset to -1 on init and again at the end of each load.
     */
    int selectedSlot;
    int hoverSlot;
    byte autoWait;
    /**
     * Taken from timerPresets by difficulty when opcode 17 runs, so difficulty must be 0, 1 or 2.
     */
    int timerLimit;

    /**
     * Actors paused by opcode 30 are appended here. loadLevel resets the list with room for 512.
     */
    int activeCount;
    GameActor[] activeEntities;
    Sprite menuSprite;
    Sprite helpSprite;
    int[] menuOffsets = {15, 25, 20};
    int[] timerPresets = {60000, 60000, 60000};
    boolean blinkEnabled;

    /**
     * loadLevel marks the first saveDone entries true when it applies a save, so the array needs
     * at least that many entries.
     */
    boolean[] doneFlags;
    byte doneCount;
    byte difficulty;
    boolean blink;
    boolean dialogActive;
    Transition dialogBg;
    Transition dialogFg;
    int dialogX, dialogY;
    
    /**
     * Starts at 71 on init, is changed by opcode 44, and is copied to saveRecord on save.
     */
    short savedRecord;
    /**
     * Save mirror of the player. saveState fills it from the player, loadState from the record,
     * and loadLevel copies it back while Sprite.loadPending is set.
     */
    short saveStage;
    short saveMaxHealth;
    byte saveWeapon;
    /**
     * Fixed-point world coordinates. loadLevel shifts them down by 10 bits to get the spawn
     * pixels.
     */
    int savePosX;
    int savePosY;
    int saveTarget;
    boolean[] saveUnlocked;
    byte[] saveCounts;
    byte[] saveSlots;
    boolean saveFlying;
    byte saveFlightLevel;
    /**
     * One packed byte per entity slot per stage: 11 stages times 512 slots. -1 means the slot was
     * never saved.
     */
    byte[] stateData;
    /**
     * Values set by opcodes 35 and 38 and tested by opcodes 36 and 39. Both are saved, and the
     * final loading step also reads lastTrigger to pick the music.
     */
    int lastTrigger;
    int pendingTrigger;
    byte saveDone;
    short saveRecord;
    byte[] saveFlagBytes;

    /**
     * For each of 11 stages, a count and key/value pairs in load order. A holds
     * linkedIndex/nextIndex of type 8 entities, and B and C hold pixel positions of type 9 and
     * type 4 entities. A count of -1 means the table is not built yet.
     */
    byte[] stageACount;
    short[][] stageAKeys;
    short[][] stageAVals;
    byte[] stageBCount;
    short[][] stageBKeys;
    short[][] stageBVals;
    byte[] stageCCount;
    short[][] stageCKeys;
    short[][] stageCVals;
    /**
     * Last frame animation that opcode 12 set on entity 666 (bossA) or 333 (bossB) in stage 2.
     * loadLevel reapplies it, and -1 means none.
     */
    byte bossA;
    byte bossB;
    /**
     * Pixel position and link of focusEntity, saved and restored when lastStage is 2.
     */
    int saveCenterX;
    int saveCenterY;
    int saveTarget2;

    /**
     * Per-target results for opcode 28, with room for five targets.
     */
    boolean[] pressedSet;
    /**
     * In opcode 28, the one target that is not yet in state 3 while all the others are.
     */
    int lastTarget;
    int[] dpadKeys = {8, -1, -1, -1, 0};
    /**
     * Makes paintText center each line. It is set when openText is given the one id it checks.
     */
    boolean isAltPage;
    boolean requestAltText;
    int lastSwitchKind;
    /**
     * One carried value per stage, -1 for none. Whenever a script or loadLevel sets the player's
     * state, getCarriedIndex chooses between state 8 and state 0.
     */
    short[] carriedIndices;
    boolean hasPendingLoad;
    boolean isSaving;
    boolean isRestoring;
    boolean[] visitedStages;
    boolean flashing;
    int tintColor;
    /**
     * When set, loadLevel scales x positions and column counts from a 176 pixel layout to the
     * canvas width. loadStageArchetype clears it.
     */
    boolean compactMaps;
    boolean showBounds;
    boolean freeMove;
    boolean unlockAll;
    int bossBarState;
    byte previousHealth;
    int respawnX, respawnY;
    // the animation an opened container shows for each item subType, as the item archetype holds them
    int[] itemAnimations = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    
    /**
     * One row of canvas-width pixels. drawBuffer passes a scan length of 0, so every drawn row
     * repeats these same pixels.
     */
    private int[] pixelBuffer; 
    private int fillColor = -1;
	/**
	 * Set to the scroll of the box being drawn, just before its lines are drawn.
	 */
	public static int textOffset;
 
    /**
     * Publishes this world and its map through Sprite2 static fields, so it must exist before
     * sprites that reach for them are used.
     */
    public GameWorld() {
        map = new TileLayer();
        Sprite2.world = this;
        Sprite2.tileLayer = map;
    }

    void init() {
        // Must come first: loadState reads into saveUnlocked, saveCounts, saveSlots and stateData,
        // which resetState allocates.
        resetState();
        lastStage = -1;
        stage = -1;
        recentIds = new int[15];
        recentCount = 0;
        tileSprite = new Sprite(Sprite.readResource(33554955));
        textActive = false;
        Sprite.loadArchetype(4, 0);
        msgBox = new Transition(4, 0);
        msgBox.setFrame(0);
        digitGlyphs = new Transition[10];
        labelGlyphs = new Transition[9];
        Sprite.loadArchetype(18, 0);
        for (int index = 0; index < 10; index++) {
            digitGlyphs[index] = new Transition(18, 0);
            digitGlyphs[index].setFrame(10 + index);
        }
        for (int index = 0; index < 9; index++) {
            labelGlyphs[index] = new Transition(18, 0);
            labelGlyphs[index].setFrame(20 + index);
        }
        Sprite.loadArchetype(17, 0);
        msgBoxLeft = new Transition(17, 0);
        msgBoxLeft.setFrame(0);
        msgBoxRight = new Transition(17, 0);
        msgBoxRight.setFrame(1);
        font = Sprite.mainFont;
        titlePanel = new Transition(0, 0);
        selectedSlot = -1;
        hoverSlot = -1;
        dialogActive = false;
        savedRecord = 71;
        resetCamera();
        // A pending load with a chosen area enters that area without reading the save. A pending
        // load without one reads the save and enters its stage, and loadPending stays set so
        // loadLevel applies the saved player data. If reading fails, resetState makes saveStage 0.
        if (Sprite.loadPending) {
            if (Sprite.areaChosen) {
                Sprite.loadPending = false;
                enterArea(Sprite.chosenArea);
            } else {
                loadState();
                enterArea(saveStage);
            }
        } else if (Sprite.areaChosen) {
            enterArea(Sprite.chosenArea);
        } else {
            enterArea(0);  
        }
        // One row wide enough for the canvas, used by paintTint.
        allocBuffer(Sprite.canvasWidth, 1);
        // Built here only when loadState has not already filled it from a save.
        if (carriedIndices == null) {
            carriedIndices = new short[11];
            for (int index = 0; index < 11; index++) {
                carriedIndices[index] = -1;
            }
        }
    }

    /**
     * Drops the sprites, pools, map data, per-stage tables and archetypes of the scene. The save
     * mirror fields are kept.
     */
    void unload() {
        cursorSprite = null;
        uiSlots = null;
        tileSprite = null;
        uiFrame = null;
        map.dispose();
        stateData = null;
        helpSprite = null;
        menuSprite = null;
        stageAKeys = null;
        stageAVals = null;
        stageBKeys = null;
        stageBVals = null;
        stageCKeys = null;
        stageCVals = null;
        clearProjectiles();
        clearEffects();
        releaseAssets();
        releaseStageArchetypes();
        Sprite.unloadArchetype(6, 0);
        Sprite.unloadArchetype(18, 0);
        Sprite.unloadArchetype(23, 0);
    }

    /**
     * Loads the script resource for the area, taken from an id set indexed by area, then starts
     * its entry layer at once. For a layer whose first command is opcode 0, this begins loading a
     * level.
     */
    void enterArea(int area) {
        loadLayers(Sprite.readIntSet(622461469)[area]);
        pressedSet = new boolean[5];
        startEntry();
    }

    void onFrame() {
    }

    void update(int delta) {
    	onFrame();
        // Entities move before the scripts and the camera run, so waiting commands and the camera
        // see this frame's positions.
        for (int slot = 0; slot < entityCount; slot++) {
            if (entities[slot] != null) {
                entities[slot].update(delta);
            }
        }
        if (projectiles != null) {
            for (int slot = 0; slot < projectileCount; slot++) {
                if (projectiles[slot] != null && projectiles[slot].enabled) {
                    projectiles[slot].update(delta);
                }
            }
        }
        if (effects != null) {
            // The fixed count of 10 matches the pool size made by createEffects.
            for (int slot = 0; slot < 10; slot++) {
                if (effects[slot] != null && effects[slot].enabled) {
                    effects[slot].update(delta);
                }
            }
        }
        // In mode 1 the layer scripts are not ticked at all, so waiting commands stay put until
        // mode changes.
        if (mode == 1) {
            onStageEvent(delta);
        } else {
            tickLayers(delta);
        }
        updateCamera();
        map.update(delta);
        onTickEnd(delta);
        toggleBlink(delta);
    }

    /**
     * Linear scan of the filled slots that compares the script-visible index, not the slot. The
     * player is found as 721. Returns the first match, or null.
     */
    GameActor findEntityById(int id) {
        for (int slot = 0; slot < entityCount; slot++) {
            if (entities[slot] != null && entities[slot].index == id) {
                return entities[slot];
            }
        }
        return null;
    }

    /**
     * Writes at the current slot and advances, wrapping after 15: from count 14 it writes slot 14
     * and wraps to 0. It always sets recentFound.
     */
    void pushRecent(GameActor actor) {
        recentIds[recentCount] = actor.index;
        recentFound = true;
        if (++recentCount >= 15) {
            recentCount = 0;
        }
    }

    /**
     * Steps back one slot, wrapping 0 to 14, and clears recentFound when that slot does not hold
     * the id. A match leaves the flag unchanged.
     */
    void popRecent(int id) {
        if (--recentCount < 0) {
            recentCount = 14;
        }
        if (recentIds[recentCount] != id) {
            recentFound = false;
        }
    }

    void toggleBlink(int ticks) {
        // Flips once for each frame on which either key reads as pressed, while blinking is
        // enabled.
        if (blinkEnabled && (GameCanvas.isPressed(0x100) || GameCanvas.isPressed(0x80))) {
            blink = !blink;
        }
    }

    void paintBack(Graphics graphics) {  
    }

    void onStageEvent(int delta) {  
    }
    
    void paintOverlay(Graphics graphics) {
    }

    /**
     * Draw order sets stacking: the map first, then HUD, dialog, overlay, flash and tint, then the
     * text boxes last and on top.
     */
    void paint(Graphics graphics) {
        map.paint(graphics);
        paintHud(graphics);
        paintBack(graphics);
        paintDialog(graphics);
        if (mode == 1) {
            paintOverlay(graphics);
        }
        paintFlash(graphics);
        paintTint(graphics);
        paintText(graphics);
        paintMessages(graphics);
    }

    void paintFlash(Graphics graphics) {
        // White for the first half of every 600-tick cycle: at tick 250 the screen is filled, at
        // tick 450 it is not.
        if (flashing && Sprite.frameTick % 600 < 300) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, map.viewWidth, map.viewHeight);
        }
    }

    void paintTint(Graphics graphics) {
        // A zero tint draws nothing. Otherwise the buffer row is filled from the tint value and
        // blended over the whole canvas with alpha.
        if (tintColor != 0) {
            fillBuffer(tintColor << 14 | 0xffffff);
            drawBuffer(graphics, 0, 0, Sprite.canvasWidth, Sprite.canvasHeight);
        }
    } 

    public void allocBuffer(int width, int height) {
        pixelBuffer = new int[width * height];
    }

    public void fillBuffer(int color) {
    	  if (color == fillColor) return;
    	  for (int i = 0; i < pixelBuffer.length; i++) {
    		  pixelBuffer[i] = color;
    	  }
    }
    
    public void drawBuffer(Graphics graphics, int x, int y, int width, int height) {
    	 // With a scan length of 0, each destination row reads the same first width entries of the
    	 // buffer. The final true enables the alpha channel.
    	 graphics.drawRGB(pixelBuffer, 0, 0, x, y, width, height, true);
    }
    
    void onTickEnd(int delta) {
    }

    void paintHud(Graphics graphics) {
        // Health icons run in rows of six, spaced 5/4 of the icon size. With health 8, six sit on
        // the first row and two on the next row down.
        if (mode != 1) {
            int drawX = Sprite.canvasWidth / 40;
            int drawY = Sprite.canvasHeight >> 4;
            for (int index = 0; index < player.health; index++) {
                if (index % 6 == 0 && index != 0) {
                    drawX = Sprite.canvasWidth / 40;
                    drawY += tileSprite.getHeight() * 5 >> 2;
                }
                tileSprite.drawAnchored(graphics, drawX, drawY, Graphics.LEFT | Graphics.BOTTOM);
                drawX += tileSprite.getWidth() * 5 >> 2;
            }
        }
        // The weapon bar and item counts are hidden while the player is flying.
        if (!player.flying) {
            int baseX = Sprite.canvasWidth / 20;
            int baseY = Sprite.canvasHeight - 8;
            int barWidth = 67;
            cursorSprite.drawAnchored(graphics, baseX, baseY, Graphics.LEFT | Graphics.BOTTOM);
            uiPanelBack.drawAnchored(graphics, baseX, baseY, Graphics.RIGHT | Graphics.BOTTOM);
            // Without a front panel image, the back panel is drawn again mirrored to the right of
            // the cursor.
            if (uiPanelFront == null) {
                uiPanelBack.drawTransformed(graphics, baseX + cursorSprite.getWidth(),
                        baseY - uiPanelBack.getHeight(), Transition.TRANS_MIRROR);
            } else {
                uiPanelFront.drawAnchored(graphics, baseX + cursorSprite.getWidth(), baseY, Graphics.LEFT | Graphics.BOTTOM);
            }
            // 67 / 4 gives 16 pixels per slot, so slot centers lie at baseX + 8 + slot * 16. Only
            // unlocked weapons are drawn, and the current variant gets the highlight.
            int slotWidth = barWidth / 4;
            int slotStartX = baseX + (slotWidth >> 1);
            int slotY = baseY - 8;
            for (int slot = 0; slot < 4; slot++) {
                if (player.unlocked[slot]) {
                    uiSlots[slot].drawAnchored(graphics, slotStartX + slot * slotWidth, slotY, Graphics.HCENTER | Graphics.VCENTER);
                    if (player.variant == slot) {
                        uiHighlight.drawAnchored(graphics, slotStartX + slot * slotWidth, slotY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            // Items are placed right to left from one tenth in from the right edge. Integer math
            // gives offsets of drawn * 540 / 24: 0, 22, 45 and so on. A count of 0 is skipped, and
            // count - 1 picks the label glyph, so counts 1 to 9 map to glyphs 0 to 8.
            int drawn = 0;
            for (int index = 0; index < 10; index++) {
                if (player.slots[index] != -1) {
                    byte itemId = player.slots[index];
                    int remaining = player.counts[itemId] - 1;
                    if (remaining >= 0) {
                        drawPair(graphics, itemId, remaining,
                                Sprite.canvasWidth - Sprite.canvasWidth / 10 - drawn * 30 * 18 / 24,
                                Sprite.canvasHeight / 10);
                        drawn++;
                    }
                }
            }
        }
    }

    /**
     * The digit glyph is chosen by the slot argument and the label glyph by labelIndex. Both are
     * drawn at the same point, the label first.
     */
    void drawPair(Graphics graphics, int slot, int labelIndex, int drawX, int drawY) {
        labelGlyphs[labelIndex].draw(graphics, drawX, drawY);
        digitGlyphs[slot].draw(graphics, drawX, drawY);
    }

    // Loads a new area in steps, one step per call.
    void runPhase(int delta) {
        // Each call does one step and then increments phase. Phases 0 to 7 free and load
        // resources, and any phase from 8 up runs the final step, which switches the canvas to
        // state 101.
        switch (phase) {
            case 0:
                Sprite.clearResourceCache();
                clearResourceState();
                clearProjectiles();
                clearEffects();
                releaseAssets();
                if (map != null) {
                    map.releaseArrays();
                }
                // Tile sets and stage archetypes are kept when the new area uses the same stage,
                // which avoids reloading them.
                if (lastStage != nextStage) {
                    if (map != null) {
                        map.tileSets = null;
                    }
                    releaseStageArchetypes();
                }
                focusEntity = null;
                Sprite.collectGarbage();
                break;
            case 1:
                if (lastStage != nextStage) {
                    loadStageArchetype();
                }
                break;
            case 2:
                // loadStage records nextStage as lastStage, so a later area in the same stage
                // skips steps 1 and 2.
                if (lastStage != nextStage) {
                    loadStage(nextStage);
                }
                break;
            case 3:
                if (nextStage == 2) {
                    Sprite.loadArchetype(26, 0);
                } else {
                    Sprite.loadArchetype(6, 0);
                }
                break;
            case 4:
                if (nextStage == 2) {
                    Sprite.loadArchetype(3, 0);
                } else if (nextStage == 3) {
                    Sprite.loadArchetype(5, 0);
                }
                break;
            case 5:
                if (nextStage != 3) {
                    if (nextSub == 2) {
                        Sprite.loadArchetype(19, 0);
                    } else if (nextSub == 9) {
                        Sprite.loadArchetype(20, 0);
                    }
                }
                break;
            case 6:
                // The level is parsed only when it differs from the loaded one. Re-entering the
                // same level keeps its existing entities.
                if (stage != nextSub) {
                    loadLevel(nextSub);
                }
                break;
            case 7:
                // Scripts are always reloaded for the destination level, even when the level data
                // was kept.
                loadLayers(Sprite.readIntSet(622461469)[nextSub]);
                break;
            default:
                player.setPosition(spawnX, spawnY);
                selectedSlot = -1;
                hoverSlot = -1;
                // Camera priority is a restored focus entity first, then a non-negative warp
                // point, then the player. All of them snap at once.
                if (focusEntity != null) {
                    followEntity(focusEntity, true);
                } else if (warpX >= 0 && warpY >= 0) {
                    setCameraTarget(warpX, warpY, true);
                } else {
                    followEntity(player, true);
                }
                Audio.shutdown();
                // Stage 0 with lastTrigger 1 gets its own track. Any other case plays the music id
                // offset by lastStage, looping.
                if (stage == 0 && lastTrigger == 1) {
                    Sprite.playSound(184549636, true);
                    Sprite.musicId = 184549636;
                } else {
                    Sprite.musicId = 184549632 + lastStage;
                    Sprite.playSound(184549632 + lastStage, true);
                }
                // Updating the map once places it at the new camera offset before the canvas
                // changes state.
                map.update(delta);
                GameCanvas.changeState(101);
                Sprite.pendingStart = 0;
                Sprite.clearResourceCache();
                Sprite.collectGarbage();
                break;
        }
        phase++;
    }

    /**
     * Records the stage, builds one tile sprite per id in the stage's id set and hands them to the
     * map. Stage 2 loads no HUD bar sprites.
     */
    void loadStage(int stageIndex) {
        lastStage = nextStage;
        int[] stageIds = Sprite.readIntSet(622461471 + stageIndex);
        int length = stageIds.length;
        Sprite[] sprites = new Sprite[length];
        for (int index = 0; index < length; index++) {
            sprites[index] = new Sprite(Sprite.readResource(stageIds[index]));
        }
        map.setTileSets(sprites);
        if (nextStage != 2) {
            cursorSprite = new Sprite(Sprite.readResource(33554956));
            uiPanelBack = new Sprite(Sprite.readResource(33554957));
            uiPanelFront = new Sprite(Sprite.readResource(33554958));
            uiHighlight = new Sprite(Sprite.readResource(33554959));
            uiSlots = new Sprite[4];
            for (int index = 0; index < 4; index++) {
                uiSlots[index] = new Sprite(Sprite.readResource(33554960 + index));
            }
        }
    }

    /**
     * Level format: a section-count byte, then for each section a type byte. Type 0 is a tile
     * layer: x and y shorts, cell width and height, rows and columns bytes, then rows times
     * columns shorts. Type 1 is a sprite layer: x, y, an entry count, then the entries. Entity
     * slots and the paused list are rebuilt from empty.
     */
    void loadLevel(int levelIndex) {
        stage = nextSub;
        map.reset();
        map.setViewport(0, 0, Sprite.canvasWidth, Sprite.canvasHeight);
        entityCount = 0;
        entities = new GameActor[512];
        activeCount = 0;
        activeEntities = new GameActor[512];
        byte countA = 0;
        byte countB = 0;
        byte countC = 0;
        altGraphics = false;
        DataInputStream stream = Sprite.openResourceStream(Sprite.readIntSet(622461475)[levelIndex]);
        try {
            int needsEffects = 0;
            byte sectionCount = stream.readByte();
            for (int section = 0; section < sectionCount; section++) {
                byte entryType = stream.readByte();
                if (entryType == 0) {
                    int layerX = stream.readShort();
                    short layerY = stream.readShort();
                    // The & 0xff turns the signed bytes into 0 to 255, so sizes over 127 are not
                    // read as negative.
                    int cellW = stream.readByte() & 0xff;
                    int cellH = stream.readByte() & 0xff;
                    int tileRows = stream.readByte() & 0xff;
                    int tileColumns = stream.readByte() & 0xff;
                    int rawColumns = tileColumns;
                    if (compactMaps) {
                        // maps are authored for a 176 pixel wide screen
                        layerX = layerX * Sprite.canvasWidth / 176;
                        tileColumns = tileColumns * Sprite.canvasWidth / 176;
                    }
                    int tileCount = tileRows * tileColumns;
                    short[] cells = new short[tileCount];
                    // colCounter counts the cells of the current row, so that only rawColumns
                    // cells per row come from the stream and the extra columns of the scaled map
                    // are filled without reading.
                    int colCounter = 0;
                    for (int cell = 0; cell < tileCount; cell++) {
                        if (compactMaps) {
                            if (++colCounter <= rawColumns) {
                                cells[cell] = stream.readShort();
                            } else if (colCounter <= tileColumns) {
                                cells[cell] = cells[cell / tileRows + cell % tileColumns];
                            } else {
                                cells[cell] = stream.readShort();
                                colCounter = 1;
                            }
                        } else {
                            cells[cell] = stream.readShort();
                        }
                    }
                    map.addTileLayer(layerX, layerY, cellW, cellH, tileRows, tileColumns, cells);
                } else if (entryType == 1) {
                    int layerX = stream.readShort();
                    short layerY = stream.readShort();
                    if (compactMaps) {
                        layerX = layerX * Sprite.canvasWidth / 176;
                    }
                    short entryCount = stream.readShort();
                    // Level 9 gets a pool of 40 projectiles and every other level gets 10.
                    if (levelIndex == 9) {
                        projectileCount = 40;
                    } else {
                        projectileCount = 10;
                    }
                    // Room for every entry plus two more, the projectile pool and the 10 effects,
                    // all of which may be added to this layer.
                    map.addSpriteLayer(layerX, layerY, entryCount + 2 + projectileCount + 10, true);
                    int entriesRead = 0;
                    // A player carried over from the previous level is marked for first-time setup
                    // in the new one.
                    if (player != null) {
                        player.firstUpdate = true;
                        player.initialized = false;
                    }
                    // Each entry holds x and y shorts, four graphic bytes, an extra-data count and
                    // a type short. Type -1 is a plain sprite with no behavior. Other types carry
                    // subType and variant shorts, then data that shouldSpawn either consumes or
                    // leaves for readState.
                    for (; entriesRead < entryCount; entriesRead++) {
                        short posX = stream.readShort();
                        short posY = stream.readShort();
                        byte paramA = stream.readByte();
                        byte paramB = stream.readByte();
                        byte paramC = stream.readByte();
                        byte paramD = stream.readByte();
                        byte extraCount = stream.readByte();
                        short entityType = stream.readShort();
                        if (entityType == -1) {
                            Sprite2 sprite = new Sprite2();
                            sprite.setPosition(posX, posY);
                            sprite.initGraphics(paramA, paramB, paramC, true, paramD);
                            map.addSprite(section, sprite);
                        } else {
                            short subType = stream.readShort();
                            byte variant = (byte) stream.readShort();
                            lastSwitchKind = -1;
                            if (shouldSpawn(entityType, stream, extraCount - 3)) {
                                entities[entityCount] = new GameActor();
                                entities[entityCount].init((byte) entityType, subType, variant, posX, posY);
                                entities[entityCount].initGraphics(paramA, paramB, paramC, true, paramD);
                                entities[entityCount].slotId = entityCount;
                                entities[entityCount].readState(stream);
                                // The first player actor is kept for the whole session. Later
                                // levels reuse it, take only the new actor's sequence and flying
                                // flag, and set it to state 8 when carrying something, otherwise
                                // state 0.
                                if (entityType == 0) {
                                    if (player == null) {
                                        player = entities[entityCount];
                                    } else {
                                        player.seq = entities[entityCount].seq;
                                        player.flying = entities[entityCount].flying;
                                        entities[entityCount] = player;
                                        if (getCarriedIndex() != -1) {
                                            player.setState(8);
                                        } else {
                                            player.setState(0);
                                        }
                                    }
                                    // Scripts and stage logic find the player by this fixed index.
                                    player.index = 721;
                                    player.stopped = false;
                                    Sprite.clearResourceCache();
                                    playerIndex = (byte) entityCount;
                                }
                                if (entityType == 15) {
                                    map.setViewport(0, 0, Sprite.canvasWidth, Sprite.canvasHeight);
                                }
                                map.addSprite(section, entities[entityCount]);
                                entityCount++;
                            }
                        }
                        // Counting happens for every entry, including rejected ones, so the
                        // per-stage tables below are never smaller than the number of spawned
                        // entities of each type.
                        if (entityType == 24) {
                            needsEffects = 1;
                        } else if (entityType == 8) {
                            countA++;
                        } else if (entityType == 9) {
                            countB++;
                        } else if (entityType == 4) {
                            countC++;
                        }
                    }
                    // The pools are attached only to the sprite layer of section 3. entriesRead
                    // carries on from entryCount, so the loops run exactly projectileCount times
                    // and then 10 times.
                    if (section == 3) {
                        initProjectiles();
                        int projectileIndex = 0;
                        int poolEnd = entryCount + projectileCount;
                        for (; entriesRead < poolEnd; entriesRead++) {
                            if (projectiles[projectileIndex] != null) {
                                map.addSprite(section, projectiles[projectileIndex]);
                            }
                            projectileIndex++;
                        }
                        if (needsEffects != 0) {
                            createEffects();
                            int effectIndex = 0;
                            poolEnd += 10;
                            for (; entriesRead < poolEnd; entriesRead++) {
                                if (effects[effectIndex] != null) {
                                    map.addSprite(section, effects[effectIndex]);
                                }
                                effectIndex++;
                            }
                        }
                    }
                }
            }
            if (lastStage == 3) {
                dialogBg = new Transition(2, 0);
                dialogBg.setFrame(13);
                dialogFg = new Transition(2, 0);
            }
            // Swaps the player into slot 0 and fixes both slotIds, so the player's saved state
            // byte is always the first of the stage.
            entities[playerIndex] = entities[0];
            entities[0] = player;
            entities[playerIndex].slotId = playerIndex;
            playerIndex = 0;
            player.slotId = 0;
            // Each per-stage table is built once per session or save, with -1 pairs meaning
            // nothing recorded. Later visits keep the old table, so saved values survive leaving
            // the stage.
            if (stageACount[stage] == -1 || stageAKeys[stage] == null || stageAVals[stage] == null) {
                stageACount[stage] = countA;
                stageAKeys[stage] = new short[countA];
                stageAVals[stage] = new short[countA];
                for (int index = 0; index < countA; index++) {
                    stageAKeys[stage][index] = -1;
                    stageAVals[stage][index] = -1;
                }
            }
            if (stageBCount[stage] == -1 || stageBKeys[stage] == null || stageBVals[stage] == null) {
                stageBCount[stage] = countB;
                stageBKeys[stage] = new short[countB];
                stageBVals[stage] = new short[countB];
                for (int index = 0; index < countB; index++) {
                    stageBKeys[stage][index] = -1;
                    stageBVals[stage][index] = -1;
                }
            }
            if (stageCCount[stage] == -1 || stageCKeys[stage] == null || stageCVals[stage] == null) {
                stageCCount[stage] = countC;
                stageCKeys[stage] = new short[countC];
                stageCVals[stage] = new short[countC];
                for (int index = 0; index < countC; index++) {
                    stageCKeys[stage][index] = -1;
                    stageCVals[stage][index] = -1;
                }
            }
            restoreEntities();
            if (player.flying) {
                player.setState(0);
            }
            // Reapplies the boss animations that opcode 12 recorded, so stage 2 looks as it did
            // when it was saved.
            if (stage == 2) {
                if (bossA != -1) {
                    findEntityById(666).seq.setFrameAnim(bossA, true, 0);
                }
                if (bossB != -1) {
                    findEntityById(333).seq.setFrameAnim(bossB, true, 0);
                }
            }
            // The saved player data is applied once and then loadPending is cleared. Positions are
            // stored in fixed point, so they are shifted down by 10 bits to get spawn pixels.
            if (Sprite.loadPending) {
                Sprite.loadPending = false;
                player.maxHealth = saveMaxHealth;
                player.health = player.maxHealth;
                player.variant = saveWeapon;
                spawnX = savePosX >> 10;
                spawnY = savePosY >> 10;
                player.linkedIndex = saveTarget;
                for (int index = 0; index < 4; index++) {
                    player.unlocked[index] = saveUnlocked[index];
                }
                for (int index = 0; index < 10; index++) {
                    player.counts[index] = saveCounts[index];
                    player.slots[index] = saveSlots[index];
                }
                player.flying = saveFlying;
                player.flightLevel = saveFlightLevel;
                doneCount = saveDone;
                for (int index = 0; index < doneCount; index++) {
                    doneFlags[index] = true;
                }
                savedRecord = saveRecord;
                if (lastStage == 2) {
                    focusEntity.setPosition(saveCenterX, saveCenterY);
                    focusEntity.linkedIndex = saveTarget2;
                }
            }
            map.setActiveLayer(1);
            int layer = 3;
            // Scrolling is limited to layer 3. For example, an origin of 800 with a 240 pixel view
            // gives a maximum x scroll of 560.
            setCameraBounds(0, 0, map.originXs[layer] - map.viewWidth, map.originYs[layer] - map.viewHeight);
        } catch (Exception error) {
        } finally {
            try {
                stream.close();
            } catch (Exception error) {
            }
        }
    }

    void releaseAssets() {
        // Stage 2 also drops the archetypes that the other stages keep loaded.
        if (nextStage == 2) {
            Sprite.unloadArchetype(6, 0);
            Sprite.unloadArchetype(18, 0);
            Sprite.unloadArchetype(23, 0);
        }
        Sprite.unloadArchetype(5, 0);
        Sprite.unloadArchetype(8, 0);
        Sprite.unloadArchetype(9, 0);
        Sprite.unloadArchetype(10, 0);
        Sprite.unloadArchetype(11, 0);
        Sprite.unloadArchetype(12, 0);
        Sprite.unloadArchetype(13, 0);
        Sprite.unloadArchetype(16, 0);
        Sprite.unloadArchetype(19, 0);
        Sprite.unloadArchetype(20, 0);
        Sprite.unloadArchetype(22, 0);
        Sprite.unloadArchetype(24, 0);
        Sprite.unloadArchetype(25, 0);
        Sprite.unloadArchetype(26, 0);
        Sprite.unloadArchetype(28, 0);
        Sprite.unloadArchetype(29, 0);
        Sprite.unloadArchetype(14, 0);
    }

    void loadStageArchetype() {
        // Every stage load starts with compactMaps off. Stages 0, 1 and 3 load their own
        // archetype.
        compactMaps = false;
        if (nextStage == 0) {
            Sprite.loadArchetype(0, 0);
        } else if (nextStage == 1) {
            Sprite.loadArchetype(1, 0);
        } else if (nextStage == 3) {
            Sprite.loadArchetype(2, 0);
        } else if (nextStage == 2) {
            Sprite.unloadArchetype(3, 0);
        }
    }

    void releaseStageArchetypes() {
        Sprite.unloadArchetype(0, 0);
        Sprite.unloadArchetype(1, 0);
        Sprite.unloadArchetype(2, 0);
        Sprite.unloadArchetype(3, 0);
    }

    void paintLoading(Graphics graphics) {
        Sprite.fillScreen(graphics, 0);
        graphics.setColor(0xff0000);
        graphics.drawString("Loading...", Sprite.canvasWidth >> 1, Sprite.canvasHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    void resetCamera() {
        // Zeroes the view, goal and bounds, drops the target and sets the default speed of 24.
        viewY = viewX = minX = minY = maxX = maxY = scrollY = scrollX = 0;
        snapView = false;
        cameraTarget = null;
        setCameraSpeed(24);
    }

    void updateCamera() {
        if (cameraTarget != null) {
            // Centers the target: a world x of 204800 is pixel 200, and with a 176 pixel view the
            // goal becomes 112.
            scrollX = (cameraTarget.worldX >> 10) - (map.viewWidth >> 1);
            scrollY = (cameraTarget.worldY >> 10) - (map.viewHeight >> 1);
            if (followTarget) {
                snapView = true;
            }
        }
        // The clamp comes before the step, so the view never heads for an offset outside the
        // bounds.
        if (scrollX < minX) {
            scrollX = minX;
        } else if (scrollX > maxX) {
            scrollX = maxX;
        }
        if (scrollY < minY) {
            scrollY = minY;
        } else if (scrollY > maxY) {
            scrollY = maxY;
        }
        if (snapView) {
            viewX = scrollX;
            viewY = scrollY;
            snapView = false;
        }
        // Moves at most scrollSpeed per update. From 0 toward 112 at speed 24 it goes 24, 48, 72,
        // 96 and then lands on 112, since the last 16 is within one step.
        if (viewX != scrollX) {
            if (Math.abs(scrollX - viewX) <= scrollSpeed) {
                viewX = scrollX;
            } else {
                viewX += scrollSpeed * ((scrollX > viewX) ? 1 : -1);
            }
        }
        if (viewY != scrollY) {
            if (Math.abs(scrollY - viewY) <= scrollSpeed) {
                viewY = scrollY;
            } else {
                viewY += scrollSpeed * ((scrollY > viewY) ? 1 : -1);
            }
        }
        // Once the view rests on the player, later updates snap to the player instead of sliding.
        if (viewX == scrollX && viewY == scrollY && cameraTarget == player) {
            followTarget = true;
        }
        map.setOffset(viewX, viewY);
    }

    /**
     * Sets a fixed goal centered on the given point and releases any target, so the camera stops
     * following.
     */
    void setCameraTarget(int targetX, int targetY, boolean snap) {
        cameraTarget = null;
        followTarget = false;
        scrollX = targetX - (map.viewWidth >> 1);
        scrollY = targetY - (map.viewHeight >> 1);
        snapView = snap;
    }

    /**
     * Snapping follow only occurs for the player. Other targets slide toward their position.
     * Calling updateCamera at once applies the change in this frame.
     */
    void followEntity(Sprite2 target, boolean snap) {
        cameraTarget = target;
        snapView = snap;
        if (cameraTarget == player && snap) {
            followTarget = true;
        } else {
            followTarget = false;
        }
        updateCamera();
    }

    /**
     * Opcodes 2 and 13 wait on this before their scripts go on.
     */
    boolean cameraSettled() {
        return viewX == scrollX && viewY == scrollY;
    }

    void setCameraSpeed(int speed) {
        // Small speeds are raised: 5 becomes 8.
        scrollSpeed = Math.max(8, speed);
    }

    void setCameraBounds(int minXValue, int minYValue, int maxXValue, int maxYValue) {
        minX = minXValue;
        minY = minYValue;
        maxX = maxXValue;
        maxY = maxYValue;
    }

    void initProjectiles() {
        // Every pool entry is an inactive type 2 actor whose slotId is its pool index.
        // findFreeProjectile hands out the first disabled one.
        projectiles = new GameActor[projectileCount];
        for (byte slot = 0; slot < projectileCount; slot++) {
            projectiles[slot] = new GameActor();
            projectiles[slot].slotId = slot;
            projectiles[slot].init((byte) 2, -1, (byte) -1, -1, -1);
            projectiles[slot].enabled = false;
            if (altGraphics) {
                projectiles[slot].initGraphics(29, 0, 0, true, 0);
            } else {
                projectiles[slot].initGraphics(7, 0, 0, true, 0);
            }
        }
    }

    void clearProjectiles() {
        // Releases each pooled actor before dropping the pool. Called when a level is left and
        // when the scene unloads.
        if (projectiles != null) {
            for (byte slot = 0; slot < projectileCount; slot++) {
                projectiles[slot].release();
                projectiles[slot] = null;
            }
            projectiles = null;
        }
    }

    /**
     * Returns the first disabled pool slot, or -1 when all are in use.
     */
    int findFreeProjectile() {
        byte found = -1;
        for (byte slot = 0; slot < projectileCount; slot++) {
            if (!projectiles[slot].enabled) {
                found = slot;
                break;
            }
        }
        return found;
    }

    void createEffects() {
        // Ten inactive type 23 actors, drawn with archetype 13 frame 8.
        effects = new GameActor[10];
        for (byte slot = 0; slot < 10; slot++) {
            effects[slot] = new GameActor();
            effects[slot].init((byte) 23, -1, (byte) -1, -1, -1);
            effects[slot].enabled = false;
            effects[slot].initGraphics(13, 8, 0, true, 0);
        }
    }

    /**
     * Returns -1 when the level has no effect pool or every effect is in use.
     */
    int findFreeEffect() {
        byte found = -1;
        if (effects == null) {
            return found;
        }
        for (byte slot = 0; slot < 10; slot++) {
            if (!effects[slot].enabled) {
                found = slot;
                break;
            }
        }
        return found;
    }

    void clearEffects() {
        if (effects != null) {
            for (byte slot = 0; slot < 10; slot++) {
                effects[slot].release();
                effects[slot] = null;
            }
            effects = null;
        }
    }

    /**
     * Layout 2 of the box supplies the text width and height. Lines per page are height / line
     * height, capped by the line count: a 60 pixel box with 14 pixel lines holds 4, but text that
     * wraps to 3 lines uses 3.
     */
    void openText(int id) {
        if (id == 570360409) {
            requestAltText = true;
        }
        msgBox.setLayout(2);
        int width = Transition.layout[2];
        int height = Transition.layout[3];
        textActive = true;
        textString = Sprite.readString(id);
        textId = id;
        pageLengths = font.wrapText(textString, width);
        lineCount = pageLengths[1].length;
        pageLines = height / font.getLineHeight();
        pageLines = Math.min(pageLines, lineCount);
        lineScroll = 0;
        if (requestAltText) {
            requestAltText = false;
            isAltPage = true;
        } else {
            isAltPage = false;
        }
    }

    void closeText() {
        textActive = false;
        textString = null;
        pageLengths = null;
    }

    /**
     * Each press of key 0x10 moves one page. With 10 lines at 4 per page the scroll goes 0, 4, 8
     * and then 12, and that third press returns true after clearing the keys, the result code and
     * the menu flag.
     */
    boolean advanceText() {
        if (GameCanvas.isPressed(0x10)) {
            lineScroll += pageLines;
            if (lineScroll >= lineCount) {
                Sprite.resultCode = 0;
                Sprite.clearKeys(-1);
                Sprite.menuOpen = false;
                return true;
            }
        }
        return false;
    }

    void paintText(Graphics graphics) {
        if (textActive && pageLengths != null) {
            int lineHeight = font.getLineHeight();
            char[] text = pageLengths[0];
            char[] lineStart = pageLengths[1];
            char[] lineLength = pageLengths[2];
            msgBox.setLayout(2);
            // Layout offsets are relative to the box anchor at half the width and a quarter of the
            // height.
            int drawX = (Sprite.canvasWidth >> 1) + Transition.layout[0];
            int drawY = (Sprite.canvasHeight >> 2) + Transition.layout[1];
            int drawWidth = Transition.layout[2];
            int drawHeight = Transition.layout[3];
            msgBox.draw(graphics, Sprite.canvasWidth >> 1, Sprite.canvasHeight >> 2);
            for (int line = lineScroll; line < lineScroll + pageLines && line < lineCount; line++) {
                // On an alternate page each line is centered on the screen middle. Otherwise lines
                // start at the left edge of the text area.
                if (isAltPage) {
                    font.drawCharsClipped(graphics, text, lineStart[line], lineLength[line], Sprite.canvasWidth >> 1, drawY,
                            drawX, drawY, drawWidth, drawHeight, Graphics.HCENTER | Graphics.TOP);
                } else {
                    font.drawCharsClipped(graphics, text, lineStart[line], lineLength[line], drawX, drawY,
                            drawX, drawY, drawWidth, drawHeight, Graphics.LEFT | Graphics.TOP);
                }
                drawY += lineHeight;
            }
        }
    }

    /**
     * Shows a message with no suffix.
     */
    void showMessage(int mode, int titleIndex, int textIndex) {
        showMessageAt(mode, titleIndex, textIndex, -1);
    }

    /**
     * Mode 0 fills the left box and hides the right one, and any other mode does the opposite. A
     * suffix index of zero or more appends that string after a space.
     */
    void showMessageAt(int mode, int titleIndex, int textIndex, int suffixIndex) {
        textMode = mode;
        if (mode == 0) {  
            leftPageLengths = null;
            leftText = Sprite.readString(textIndex);
            if (suffixIndex >= 0) {
                leftText = leftText + " " + Sprite.readString(suffixIndex);
            }
            if (leftText != null) {
                leftMsgActive = true;
                rightMsgActive = false;
                msgBoxLeft.setLayout(2);
                int width = Transition.layout[2];
                int height = Transition.layout[3];
                leftPageLengths = font.wrapText(leftText, width);
                leftLineCount = leftPageLengths[1].length;
                leftPageLines = height / font.getLineHeight();
                leftPageLines = Math.min(leftPageLines, leftLineCount);
                leftScroll = 0;
                textTitle = Sprite.readString(570360257 + titleIndex);
            }
        } else { 
            rightPageLengths = null;
            rightText = Sprite.readString(textIndex);
            if (suffixIndex >= 0) {
                rightText = rightText + " " + Sprite.readString(suffixIndex);
            }
            if (rightText != null) {
                rightMsgActive = true;
                leftMsgActive = false;
                msgBoxRight.setLayout(2);
                int width = Transition.layout[2];
                int height = Transition.layout[3];
                rightPageLengths = font.wrapText(rightText, width);
                rightLineCount = rightPageLengths[1].length;
                rightPageLines = height / font.getLineHeight();
                rightPageLines = Math.min(rightPageLines, rightLineCount);
                rightScroll = 0;
                textTitle = Sprite.readString(570360257 + titleIndex);
            }
        }
    }

    /**
     * Unlike advanceText, this returns true when the page on screen already shows the last line,
     * without scrolling. With 10 lines at 4 per page the scroll goes 0 and 4, then 8, and the
     * press after that returns true since 8 + 4 reaches 10.
     */
    boolean advanceMessage() {
        if (GameCanvas.isPressed(0x10)) {
            if (textMode == 0) {
                if (leftScroll + leftPageLines >= leftLineCount) {
                    return true;
                }
                leftScroll += leftPageLines;
            } else {
                if (rightScroll + rightPageLines >= rightLineCount) {
                    return true;
                }
                rightScroll += rightPageLines;
            }
        }
        return false;
    }

    void paintMessages(Graphics graphics) {
        // The left box is anchored at the bottom-left corner and the right box at the
        // bottom-right, with layout offsets relative to those corners. Each title sits one line
        // height plus 8 pixels above the text.
        if (leftMsgActive && leftPageLengths != null || rightMsgActive && rightPageLengths != null) {
            int lineHeight = font.getLineHeight();
            if (leftMsgActive) {
                char[] text = leftPageLengths[0];
                char[] lineStart = leftPageLengths[1];
                char[] lineLength = leftPageLengths[2];
                textOffset = leftScroll;
            	msgBoxLeft.draw(graphics, 0, Sprite.canvasHeight);
                msgBoxLeft.setLayout(2);
                int drawX = Transition.layout[0];
                int drawY = Sprite.canvasHeight + Transition.layout[1];
                int drawWidth = Transition.layout[2];
                int drawHeight = Transition.layout[3];
                font.drawString(graphics, textTitle, drawX, drawY - font.getLineHeight() - 8);
                for (int line = leftScroll; line < leftScroll + leftPageLines && line < leftLineCount; line++) {
                   	if (textOffset == leftScroll)
                   		font.drawCharsClipped(graphics, text, lineStart[line], lineLength[line], drawX, drawY, drawX, drawY, drawWidth, drawHeight, Graphics.LEFT | Graphics.TOP);
                    drawY += lineHeight;
                }
            }
            if (rightMsgActive) { 
                char[] text = rightPageLengths[0];
                char[] lineStart = rightPageLengths[1];
                char[] lineLength = rightPageLengths[2];
                textOffset = rightScroll;
                msgBoxRight.draw(graphics, Sprite.canvasWidth, Sprite.canvasHeight);
                msgBoxRight.setLayout(2);
                int drawX = Sprite.canvasWidth + Transition.layout[0];
                int drawY = Sprite.canvasHeight + Transition.layout[1];
                int drawWidth = Transition.layout[2];
                int drawHeight = Transition.layout[3];
                font.drawString(graphics, textTitle, drawX, drawY - font.getLineHeight() - 8);
                for (int line = rightScroll; line < rightScroll + rightPageLines && line < rightLineCount; line++) {
                   	if (textOffset == rightScroll)
                   		font.drawCharsClipped(graphics, text, lineStart[line], lineLength[line], drawX, drawY, drawX, drawY, drawWidth, drawHeight, Graphics.LEFT | Graphics.TOP);
                    drawY += lineHeight; 
                }
            }
        }
    }

    /**
     * The background is centered and its layout 0 gives the viewport. Scroll arrows are drawn just
     * above and below it, and the foreground image is clipped to the viewport at the position that
     * opcode 20 scrolls.
     */
    void paintDialog(Graphics graphics) {
        if (dialogActive) {
            dialogBg.draw(graphics, Sprite.canvasWidth >> 1, Sprite.canvasHeight >> 1);
            Sprite.pushClip(graphics);
            dialogBg.setLayout(0);
            int clipX = Transition.layout[0] + (Sprite.canvasWidth >> 1);
            int clipY = Transition.layout[1] + (Sprite.canvasHeight >> 1);
            int clipW = Transition.layout[2];
            int clipH = Transition.layout[3];
            Sprite.drawScrollArrow(graphics, Sprite.canvasWidth >> 1,
                    clipY - 2, 4, Graphics.HCENTER | Graphics.BOTTOM, 0);
            Sprite.drawScrollArrow(graphics, Sprite.canvasWidth >> 1,
                    clipY + clipH - 2, 4, Graphics.HCENTER | Graphics.TOP, 1);
            graphics.setClip(clipX, clipY, clipW, clipH);
            dialogFg.draw(graphics, dialogX, dialogY);
            // Puts back the clip saved before the viewport clip was set.
            Sprite.popClip(graphics);
        }
    }

    /**
     * Command format: a first short (the opcode), a count byte, then that many shorts. For
     * example, opcode 16, count 1 and then 500 yields {16, 500}.
     */
    short[] readShortArray(DataInputStream stream) throws IOException {
        short first = stream.readShort();
        byte count = stream.readByte();
        short[] values = new short[count + 1];
        values[0] = first;
        for (int index = 1; index < count + 1; index++) {
            values[index] = stream.readShort();
        }
        return values;
    }

    /**
     * Drops every per-layer script array. runPhase does this before the next area's scripts are
     * parsed.
     */
    void clearResourceState() {
        mapLoaded = false;
        layerScripts = null;
        layerActive = null;
        scriptPos = null;
        scriptState = null;
        triggerFlag = null;
        scriptLabels = null;
        labelCount = null;
        layerIds = null;
        switchIds = null;
        layerLength = null;
        timers = null;
        stepX = null;
        stepY = null;
    }

    /**
     * Per layer, the resource holds: id, switch id, an entry flag, a trigger flag, a label count
     * and the labels, then a command count and the commands. A read error leaves mapLoaded as it
     * was.
     */
    void loadLayers(int resourceId) {
        activeLayer = 0;
        DataInputStream stream = null;
        try {
            stream = Sprite.openResourceStream(resourceId);
            layerCount = stream.readByte();
            layerScripts = new short[layerCount][][];
            layerActive = new boolean[layerCount];
            scriptPos = new short[layerCount];
            scriptState = new short[layerCount];
            triggerFlag = new boolean[layerCount];
            scriptLabels = new short[layerCount][];
            labelCount = new byte[layerCount];
            layerIds = new short[layerCount];
            switchIds = new short[layerCount];
            layerLength = new short[layerCount];
            timers = new short[layerCount];
            stepX = new int[layerCount];
            stepY = new int[layerCount];
            for (int layer = 0; layer < layerCount; layer++) {
                layerIds[layer] = stream.readShort();
                switchIds[layer] = stream.readShort();
                if (stream.readBoolean()) {
                    entryId = layerIds[layer];
                }
                triggerFlag[layer] = stream.readBoolean();
                byte triggerTotal = stream.readByte();
                labelCount[layer] = triggerTotal;
                scriptLabels[layer] = new short[triggerTotal];
                for (int index = 0; index < triggerTotal; index++) {
                    scriptLabels[layer][index] = stream.readShort();
                }
                byte scriptTotal = stream.readByte();
                layerScripts[layer] = new short[scriptTotal][];
                layerLength[layer] = scriptTotal;
                for (int index = 0; index < scriptTotal; index++) {
                    layerScripts[layer][index] = readShortArray(stream);
                }
            }
            mapLoaded = true;
        } catch (Exception error) {
        } finally {
            try {
                stream.close();
            } catch (Exception error) {
            }
        }
    }

    /**
     * Searches from the last layer down, so when ids repeat, the later layer wins.
     */
    int findLayerById(int id) {
        for (int layer = layerCount - 1; layer >= 0; layer--) {
            if (layerIds[layer] == id) {
                return layer;
            }
        }
        return -1;
    }

    void startEntry() {
        jumpToEntry(entryId);
    }

    /**
     * Does nothing before the scripts are loaded or when no layer has the id.
     */
    void jumpToEntry(int entry) {
        if (mapLoaded) {
            int layer = findLayerById(entry);
            if (layer >= 0) {
                enterLayer(layer);
            }
        }
    }

    /**
     * Restarts the layer at its first command and runs that command at once.
     */
    void enterLayer(int layer) {
        activeLayer = layer;
        scriptPos[layer] = 0;
        currentScript = layerScripts[activeLayer];
        layerActive[activeLayer] = true;
        layerPos = 0;
        runScript();
    }

    // Starts the current script command of the active layer.
    void runScript() {
        // Commands that finish at once call advanceScript, which marks the next one with 99 so
        // that tickLayers starts it in the same frame. Commands that wait leave their opcode here
        // for tickLayers to poll.
        scriptState[activeLayer] = currentScript[scriptPos[activeLayer]][0];
        short pos = scriptPos[activeLayer];
        short opcode = scriptState[activeLayer];
        // Area change: stores the destination, spawn and warp point, restarts the loader and packs
        // the current level's entities into stateData before changing the canvas state. State 102
        // is used only while flags[2] is set, the demo limit is 1 or 2 and the destination level
        // lies above that limit.
        if (opcode == 0) {
            short arg1 = currentScript[pos][1];
            short arg2 = currentScript[pos][2];
            spawnX = currentScript[pos][3];
            spawnY = currentScript[pos][4];
            warpX = currentScript[pos][5];
            warpY = currentScript[pos][6];
            nextStage = arg1;
            nextSub = arg2;
            phase = 0;
            saveEntities();
            if (Sprite.flags[2]) {
                if (Sprite.demoGameLimit > 0 && Sprite.demoGameLimit < 3) {
                    if (arg2 <= Sprite.demoGameLimit) {
                        GameCanvas.changeState(103);
                    } else {
                        GameCanvas.changeState(102);
                    }
                } else {
                    GameCanvas.changeState(103);
                }
            } else {
                GameCanvas.changeState(103);
            }
            // Ends this layer, which also starts any layers linked to it.
            suspendLayer();
        } else if (opcode == 40) {
            short arg1 = currentScript[pos][1];
            // Replaces the music with the looping track offset by the argument.
            Audio.shutdown();
            Sprite.playSound(184549632 + arg1, true);
            Sprite.musicId = 184549632 + arg1;
            advanceScript();
        } else if (opcode == 1) {
            setCameraSpeed(currentScript[pos][1]);
            advanceScript();
        } else if (opcode == 2) {
            // Moves the camera to a point and waits in tickLayers until it settles. An argument of
            // 1 makes it jump there.
            setCameraTarget(currentScript[pos][1], currentScript[pos][2], currentScript[pos][3] == 1);
        } else if (opcode == 4) {
            short arg1 = currentScript[pos][1];
            short arg2 = currentScript[pos][2];
            GameActor actor = findEntityById(arg1);
            if (actor != null) {
                actor.setState(arg2);
            }
            advanceScript();
        } else if (opcode == 32) {
            short arg1 = currentScript[pos][1];
            short arg2 = currentScript[pos][2];
            GameActor actor = findEntityById(arg1);
            if (actor != null) {
                actor.setFacing(arg2);
                actor.update(actor.state);
            }
            advanceScript();
        } else if (opcode == 5) {
            // Checks whether the previous recent entry holds the given id. Opcodes 6 and 7 then
            // branch on the result.
            popRecent(currentScript[pos][1]);
            advanceScript();
        } else if (opcode == 6) {
            // Continues only when the last check matched. Otherwise the layer ends and its linked
            // layers start.
            if (recentFound) {
                advanceScript();
            } else {
                suspendLayer();
            }
        } else if (opcode == 7) {
            if (!recentFound) {
                advanceScript();
            } else {
                suspendLayer();
            }
        } else if (opcode == 29) {
            short arg1 = currentScript[pos][1];
            short arg2 = currentScript[pos][2];
            GameActor actor = findEntityById(arg1);
            // Stops the layer when the actor is already in the given state. Otherwise it goes on,
            // setting recentFound to match.
            if (actor != null && actor.state == arg2) {
                recentFound = false;
                suspendLayer();
            } else {
                recentFound = true;
                advanceScript();
            }
        } else if (opcode == 8) {
            // Text ids are offset by the argument. The player is made idle, or put in the carrying
            // state, unless in state 99. The script then waits in tickLayers until the text has
            // been paged through.
            openText(570360069 + currentScript[pos][1]);
            if (player.state != 99) {
                if (getCarriedIndex() != -1) {
                    player.setState(8);
                } else if (player.state != 0) {
                    player.setState(0);
                }
            }
            player.stopBlinking();
            player.stopped = true;
        } else if (opcode == 44) {
            savedRecord = currentScript[pos][1];
            player.stopBlinking();
            if (player.state != 99) {
                if (getCarriedIndex() != -1) {
                    player.setState(8);
                } else if (player.state != 0) {
                    player.setState(0);
                }
            }
            advanceScript();
        } else if (opcode == 19) {
            // Index 1 selects the text, index 2 the title and index 3 the box side. The command
            // waits until advanceMessage reports the last page.
            int textIndex = 570360069 + currentScript[pos][1];
            short arg1 = currentScript[pos][2];
            short arg2 = currentScript[pos][3];
            player.stopBlinking();
            if (player.state != 99) {
                if (getCarriedIndex() != -1) {
                    player.setState(8);
                } else if (player.state != 0) {
                    player.setState(0);
                }
            }
            showMessage(arg2, arg1, textIndex);
            player.stopped = true;
        } else if (opcode == 31) {
            if (currentScript[pos][1] == 0) {
                leftMsgActive = false;
            } else {
                rightMsgActive = false;
            }
            advanceScript();
        } else if (opcode == 10 || opcode == 11) {
            Sprite2 target = findEntityById(currentScript[pos][1]);
            if (target != null) {
                // Opcode 10 enables the entity and opcode 11 disables it.
                target.enabled = (opcode == 10);
            }
            advanceScript();
        } else if (opcode == 12) {
            short arg1 = currentScript[pos][1];
            short arg2 = currentScript[pos][2];
            boolean flag = currentScript[pos][3] == 1;
            short arg4 = currentScript[pos][4];
            Sprite2 actor = findEntityById(arg1);
            if (actor != null) {
                actor.seq.setFrameAnim(arg2, flag, arg4);
                // In stage 2, frames set on entity 666 or 333 are recorded so that loading a save
                // can restore them.
                if (stage == 2 && (arg1 == 666 || arg1 == 333)) {
                    if (arg1 == 666) {
                        bossA = (byte) arg2;
                    } else {
                        bossB = (byte) arg2;
                    }
                }
            }
            advanceScript();
        } else if (opcode == 9) {
            // Timed move: pixel targets are shifted into fixed point. A duration of 0 teleports at
            // once. Otherwise the per-unit step is distance / duration, so 100 pixels over 50
            // units moves 2048 (2 pixels) per unit of delta.
            short arg1 = currentScript[pos][1];
            int targetX = currentScript[pos][2] << 10;
            int targetY = currentScript[pos][3] << 10;
            short arg3 = currentScript[pos][4];
            GameActor actor = findEntityById(arg1);
            // On compact maps this actor kind is recentered horizontally in the view. On views
            // taller than 320 it is also raised by half the extra height: a 400 pixel view moves
            // it up 40 pixels.
            if (compactMaps && actor.type == 1 && actor.subMode == 6) {
                targetX = map.offsetX + (map.viewWidth >> 1) << 10;
                actor.homeX = targetX;
                if (320 < map.viewHeight) {
                    targetY -= map.viewHeight - 320 >> 1 << 10;
                }
            }
            if (actor != null) {
                if (arg3 == 0) {
                    actor.worldX = targetX;
                    actor.worldY = targetY;
                    advanceScript();
                } else {
                    timers[activeLayer] = 0;
                    stepX[activeLayer] = (targetX - actor.worldX) / arg3;
                    stepY[activeLayer] = (targetY - actor.worldY) / arg3;
                }
            } else {
                advanceScript();
            }
        } else if (opcode == 13) {
            // A snapping follow continues at once. A sliding follow waits in tickLayers until the
            // camera settles.
            short arg1 = currentScript[pos][1];
            boolean flag = currentScript[pos][2] == 1;
            GameActor actor = findEntityById(arg1);
            if (actor != null) {
                followEntity(actor, flag);
                if (flag) {
                    advanceScript();
                }
            }
        } else if (opcode == 16) {
            // Timed wait: tickLayers adds delta until the timer reaches the argument.
            timers[activeLayer] = 0;
        } else if (opcode == 17) {
            // Switches the scene to mode 1, after which update runs onStageEvent instead of the
            // layer scripts. Time limit, movement and wait counter are set up first.
            mode = 1;
            timerLimit = timerPresets[difficulty];
            player.stopped = false;
            player.canAct = true;
            autoWait = 0;
            advanceScript();
        } else if (opcode == 14 || opcode == 15) {
            GameActor actor = findEntityById(currentScript[pos][1]);
            if (actor != null) {
                // Opcode 14 stops the actor and opcode 15 frees it. Stopping the player also makes
                // it idle.
                actor.stopped = (opcode == 14);
                if (actor.stopped && actor == player) {
                    actor.setState(0);
                }
            }
            advanceScript();
        } else if (opcode == 18) {
            short arg1 = currentScript[pos][1];
            int targetX = currentScript[pos][2] << 10;
            int targetY = currentScript[pos][3] << 10;
            GameActor actor = findEntityById(arg1);
            if (actor != null) {
                if (actor == player) {
                    // The player's stopped flag is saved before the walk and restored by
                    // tickLayers when the walk ends.
                    savedFlag = player.stopped;
                    player.stopped = true;
                }
                if (actor.interactBox != null) {
                    actor.interactBox[4] = -1;
                }
                // Turns toward the target and starts walking. tickLayers moves the actor until its
                // state returns to 0.
                actor.setFacing(actor.directionToPoint(targetX, targetY));
                actor.setState(4);
            }
        } else if (opcode == 33) {
            short arg1 = currentScript[pos][1];
            short arg2 = currentScript[pos][2];
            GameActor actor = findEntityById(arg1);
            if (actor != null) {
                // Records the start point. tickLayers then walks the actor a set distance from it
                // in direction 0 to 3.
                actor.homeX = actor.worldX;
                actor.homeY = actor.worldY;
                actor.setFacing(arg2);
                actor.setState(4);
            }
        } else if (opcode == 20) {
            short arg1 = currentScript[pos][1];
            // Shows frame 14 + argument of the dialog image, centered, and stops the player until
            // tickLayers sees the confirm key.
            dialogFg.setFrame(14 + arg1);
            dialogX = Sprite.canvasWidth >> 1;
            dialogY = Sprite.canvasHeight >> 1;
            player.stopped = true;
            dialogActive = true;
        } else if (opcode == 30) {
            GameActor actor = findEntityById(currentScript[pos][1]);
            if (actor != null) {
                actor.paused = true;
                // Paused actors are recorded in activeEntities. Type 1 actors not in sub-mode 1
                // are also sent back home and reset.
                activeEntities[activeCount++] = actor;
                if (actor.type == 1 && actor.subMode != 1) {
                    actor.worldX = actor.homeX;
                    actor.worldY = actor.homeY;
                    actor.special = true;
                    actor.syncBoxes();
                    actor.setState(0);
                }
            }
            advanceScript();
        } else if (opcode == 21 || opcode == 22) {
            short arg1 = currentScript[pos][1];
            // Opcode 21 unlocks the weapon and opcode 22 locks it again.
            player.unlocked[arg1] = (opcode == 21);
            advanceScript();
        } else if (opcode == 23) {
            player.playerNear = true;
            advanceScript();
        } else if (opcode == 24) {
            // Item numbers in scripts start at 1, so 1 refers to the player's item 0.
            int itemIndex = currentScript[pos][1] - 1;
            short arg2 = currentScript[pos][2];
            player.useItem((byte) itemIndex, (byte) arg2);
            advanceScript();
        } else if (opcode == 26) {
            short arg1 = currentScript[pos][1];
            player.flightLevel = (byte) arg1;
            advanceScript();
        } else if (opcode == 27) {
            short arg1 = currentScript[pos][1];
            player.flying = arg1 > 0;
            advanceScript();
        } else if (opcode == 35) {
            lastTrigger = currentScript[pos][1];
            advanceScript();
        } else if (opcode == 38) {
            pendingTrigger = currentScript[pos][1];
            advanceScript();
        } else if (opcode == 36) {
            short arg1 = currentScript[pos][1];
            // Continues only when the stored trigger equals the argument. Otherwise the layer ends
            // and its linked layers start.
            if (lastTrigger == arg1) {
                advanceScript();
            } else {
                suspendLayer();
            }
        } else if (opcode == 39) {
            short arg1 = currentScript[pos][1];
            if (pendingTrigger == arg1) {
                advanceScript();
            } else {
                suspendLayer();
            }
        } else if (opcode == 37) {
            if (currentScript[pos][1] > 0) {
                player.canAct = true;
            } else {
                player.canAct = false;
            }
            advanceScript();
        } else if (opcode == 43) {
            short arg1 = currentScript[pos][1];
            // Starts the map's own vertical scroll from 0, moving by the given step.
            map.scrolling = true;
            map.scrollY = 0;
            map.scrollStep = arg1;
            advanceScript();
        }
    }

    // Runs the waiting commands of all active layers for one frame.
    void tickLayers(int delta) {
        // For each active layer, ready commands (99) start in turn until one waits or the layer
        // ends. The waiting command is then polled once.
        for (int layer = 0; layer < layerCount; layer++) {
            if (layerActive[layer]) {
                activeLayer = layer;
                currentScript = layerScripts[activeLayer];
                while (scriptState[activeLayer] == 99) {
                    runScript();
                }
                short pos = scriptPos[activeLayer];
                short opcode = scriptState[activeLayer];
                if (opcode == 2) {
                    if (cameraSettled()) {
                        advanceScript();
                    }
                } else if (opcode == 3) {
                    short arg1 = currentScript[pos][1];
                    short arg2 = currentScript[pos][2];
                    GameActor actor = findEntityById(arg1);
                    // Waits until the actor reaches the given state. A missing actor lets the
                    // script go on.
                    if (actor == null || actor.state == arg2) {
                        advanceScript();
                    }
                } else if (opcode == 8) {
                    if (advanceText()) {
                        closeText();
                        advanceScript();
                    }
                } else if (opcode == 19) {
                    if (advanceMessage()) {
                        Sprite.resultCode = 0;
                        Sprite.clearKeys(-1);
                        Sprite.menuOpen = false;
                        advanceScript();
                    }
                } else if (opcode == 9) {
                    short arg1 = currentScript[pos][1];
                    short arg4 = currentScript[pos][4];
                    Sprite2 actor = findEntityById(arg1);
                    if (actor != null) {
                        // Moves by the precomputed step times this frame's delta, and finishes
                        // once the elapsed time reaches the duration at index 4.
                        actor.worldX += stepX[activeLayer] * delta;
                        actor.worldY += stepY[activeLayer] * delta;
                    }
                    timers[activeLayer] += delta;
                    if (timers[activeLayer] >= arg4) {
                        advanceScript();
                    }
                } else if (opcode == 13) {
                    if (currentScript[pos][2] != 1 && cameraSettled()) {
                        advanceScript();
                    }
                } else if (opcode == 16) {
                    short arg1 = currentScript[pos][1];
                    timers[activeLayer] += delta;
                    if (timers[activeLayer] >= arg1) {
                        advanceScript();
                    }
                } else if (opcode == 18) {
                    short arg1 = currentScript[pos][1];
                    int targetX = currentScript[pos][2] << 10;
                    int targetY = currentScript[pos][3] << 10;
                    GameActor actor = findEntityById(arg1);
                    if (actor != null) {
                        actor.moveToward(targetX, targetY);
                        // State 0 marks the walk as done. Type 1 actors then reset their interact
                        // box and take the end point as their new home, and the player gets its
                        // saved stopped flag back.
                        if (actor.state == 0) {
                            if (actor.type == 1) {
                                actor.resetInteractBox();
                                actor.saveHome();
                            } else if (actor == player) {
                                player.stopped = savedFlag;
                            }
                            advanceScript();
                        }
                    }
                } else if (opcode == 33) {
                    short arg1 = currentScript[pos][1];
                    short arg2 = currentScript[pos][2];
                    int step = currentScript[pos][3] << 10;
                    GameActor actor = findEntityById(arg1);
                    if (actor != null) {
                        int homeX = actor.homeX;
                        int homeY = actor.homeY;
                        // Direction 0 decreases y, 1 increases y, 2 decreases x and 3 increases x,
                        // each by the given number of pixels from the recorded start.
                        if (arg2 == 0) {
                            homeY -= step;
                        } else if (arg2 == 1) {
                            homeY += step;
                        } else if (arg2 == 2) {
                            homeX -= step;
                        } else if (arg2 == 3) {
                            homeX += step;
                        }
                        actor.moveToward(homeX, homeY);
                        if (actor.state == 0) {
                            advanceScript();
                        }
                    }
                } else if (opcode == 20) {
                    dialogFg.loadBounds();
                    dialogBg.setLayout(0);
                    int scrollUp = 0;
                    int scrollDown = 0;
                    // A held key moves the image one pixel per frame, but only while its edge
                    // still lies past the matching edge of the viewport. Pressing confirm closes
                    // the dialog and frees the player.
                    if (GameCanvas.isHeld(0x100)) {
                        scrollUp = 1;
                    } else if (GameCanvas.isHeld(0x80)) {
                        scrollDown = 1;
                    }
                    if (scrollUp != 0) {
                        if (dialogY + Transition.bounds[3] > (Sprite.canvasHeight >> 1) + Transition.layout[3] + Transition.layout[1]) {
                            dialogY--;
                        }
                    } else if (scrollDown != 0) {
                        if (dialogY + Transition.bounds[1] < (Sprite.canvasHeight >> 1) + Transition.layout[1]) {
                            dialogY++;
                        }
                    } else if (GameCanvas.isPressed(0x10)) {
                        advanceScript();
                        player.stopped = false;
                        dialogActive = false;
                    }
                } else if (opcode == 25) {
                    int slotIndex = currentScript[pos][1] - 1;
                    short arg2 = currentScript[pos][2];
                    // Waits until the player's count of the 1-based item equals the argument.
                    if (player.counts[slotIndex] == arg2) {
                        advanceScript();
                    }
                } else if (opcode == 28) {
                    // Up to five entity ids sit at indices 2 to 6, ending early at -1. Each one in
                    // state 3 counts as matched. With targets A, B and C where A and B match,
                    // lastTarget becomes C. Once all match and C is disabled, entity arg1 is
                    // enabled at C's position.
                    short arg1 = currentScript[pos][1];
                    int matched = 0;
                    int total = 0;
                    for (byte slot = 0; slot < 5; slot++) {
                        pressedSet[slot] = false;
                    }
                    for (byte slot = 0; slot < 5; slot++) {
                        short target = currentScript[pos][2 + slot];
                        if (target == -1) {
                            break;
                        }
                        total++;
                        if (findEntityById(target).state == 3) {
                            pressedSet[slot] = true;
                            matched++;
                        }
                    }
                    if (matched == total - 1) {
                        for (byte slot = 0; slot < total; slot++) {
                            short target = currentScript[pos][2 + slot];
                            if (!pressedSet[slot] && lastTarget != target) {
                                lastTarget = target;
                            }
                        }
                    }
                    if (matched == total && !findEntityById(lastTarget).enabled) {
                        findEntityById(arg1).enabled = true;
                        findEntityById(arg1).worldY = findEntityById(lastTarget).worldY;
                        findEntityById(arg1).worldX = findEntityById(lastTarget).worldX;
                        advanceScript();
                    }
                } else if (opcode == 34) {
                    // Once entity arg2 is disabled, entity arg1 is enabled in its place and the
                    // script goes on.
                    short arg1 = currentScript[pos][1];
                    short arg2 = currentScript[pos][2];
                    if (!findEntityById(arg2).enabled) {
                        findEntityById(arg1).enabled = true;
                        findEntityById(arg1).worldY = findEntityById(arg2).worldY;
                        findEntityById(arg1).worldX = findEntityById(arg2).worldX;
                        advanceScript();
                    }
                } else if (opcode == 41) {
                    // Waits until the given entity is disabled.
                    if (!findEntityById(currentScript[pos][1]).enabled) {
                        advanceScript();
                    }
                }
            }
        }
    }

    // 99 marks a command that is ready to start; -1 marks a finished script.
    void advanceScript() {
        scriptState[activeLayer] = 99;
        scriptPos[activeLayer]++;
        if (scriptPos[activeLayer] >= layerLength[activeLayer]) {
            // Linked layers are started before the finished layer is marked -1.
            suspendLayer();
            scriptState[activeLayer] = -1;
        }
    }

    // Deactivates the active layer and starts every layer it links to.
    void suspendLayer() {
        int layer = activeLayer;
        layerActive[layer] = false;
        // For each label, the first layer whose switch id matches is restarted and run at once.
        // activeLayer is restored afterwards because enterLayer changes it.
        for (int index = 0; index < labelCount[layer]; index++) {
            for (int other = 0; other < layerCount; other++) {
                if (scriptLabels[layer][index] == switchIds[other]) {
                    enterLayer(other);
                    break;
                }
            }
        }
        activeLayer = layer;
    }

    /**
     * Writes the record in exactly the order loadState reads it, then pads it to 10240 bytes and
     * stores it as record 1, item 1. An IOException leaves the stored record as it was.
     */
    void saveState() {
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        try {
            byteOut = new ByteArrayOutputStream(10240);
            dataOut = new DataOutputStream(byteOut);
            saveStage = stage;
            dataOut.writeShort(saveStage);
            saveMaxHealth = player.maxHealth;
            saveWeapon = (byte) player.variant;
            savePosX = player.worldX;
            savePosY = player.worldY;
            saveTarget = player.linkedIndex;
            for (int index = 0; index < 4; index++) {
                saveUnlocked[index] = player.unlocked[index];
            }
            for (int index = 0; index < 10; index++) {
                saveCounts[index] = player.counts[index];
                saveSlots[index] = player.slots[index];
            }
            saveFlying = player.flying;
            saveFlightLevel = player.flightLevel;
            dataOut.writeShort(saveMaxHealth);
            dataOut.writeByte(saveWeapon);
            dataOut.writeInt(savePosX);
            dataOut.writeInt(savePosY);
            dataOut.writeInt(saveTarget);
            for (int index = 0; index < 4; index++) {
                dataOut.writeBoolean(saveUnlocked[index]);
            }
            dataOut.write(saveCounts);
            dataOut.write(saveSlots);
            dataOut.writeBoolean(saveFlying);
            dataOut.writeByte(saveFlightLevel);
            dataOut.writeInt(lastTrigger);
            dataOut.writeInt(pendingTrigger);
            // Packs the current level before stateData is written, so the record holds this
            // level's latest entity states.
            saveEntities();
            dataOut.write(stateData);
            saveDone = doneCount;
            // write(int) stores only the low byte, which holds the whole byte count.
            dataOut.write(saveDone);
            saveRecord = savedRecord;
            dataOut.writeShort(saveRecord);
            dataOut.write(saveFlagBytes);
            for (int index = 0; index < 11; index++) {
                dataOut.writeByte(stageACount[index]);
                for (int entry = 0; entry < stageACount[index]; entry++) {
                    dataOut.writeShort(stageAKeys[index][entry]);
                    dataOut.writeShort(stageAVals[index][entry]);
                }
            }
            for (int index = 0; index < 11; index++) {
                dataOut.writeByte(stageBCount[index]);
                for (int entry = 0; entry < stageBCount[index]; entry++) {
                    dataOut.writeShort(stageBKeys[index][entry]);
                    dataOut.writeShort(stageBVals[index][entry]);
                }
            }
            for (int index = 0; index < 11; index++) {
                dataOut.writeByte(stageCCount[index]);
                for (int entry = 0; entry < stageCCount[index]; entry++) {
                    dataOut.writeShort(stageCKeys[index][entry]);
                    dataOut.writeShort(stageCVals[index][entry]);
                }
            }
            dataOut.writeByte(bossA);
            dataOut.writeByte(bossB);
            for (int index = 0; index < 15; index++) {
                dataOut.writeInt(recentIds[index]);
            }
            dataOut.writeByte(recentCount);
            if (focusEntity != null) {
                saveCenterX = focusEntity.worldX >> 10;
                saveCenterY = focusEntity.worldY >> 10;
                saveTarget2 = focusEntity.linkedIndex;
            }
            dataOut.writeInt(saveCenterX);
            dataOut.writeInt(saveCenterY);
            dataOut.writeInt(saveTarget2);
            for (int index = 0; index < 11; index++) {
                dataOut.writeShort(carriedIndices[index]);
            }
            // the record always has a fixed size
            int padding = 10240 - byteOut.size();
            while (padding-- > 0) {
                byteOut.write(0);
            }
            byteOut.close();
            Sprite.writeRecord(1, 1, byteOut.toByteArray());
        } catch (IOException error) {
        } finally {
            try {
                if (byteOut != null) {
                    byteOut.close();
                }
                if (dataOut != null) {
                    dataOut.close();
                }
            } catch (IOException error) {
            }
        }
    }

    /**
     * Per-stage tables are filled in slot order for each type. The tables are sized by loadLevel,
     * which counts every entry of that type, so they always have room.
     */
    void saveEntities() {
        int countA = 0;
        int countB = 0;
        int countC = 0;
        for (int slot = 0; slot < entityCount; slot++) {
            // low 5 bits hold the state, 0x40 marks in use, 0x20 marks stopped
            stateData[stage * 512 + slot] = (byte) (entities[slot].state & 0x1f | (entities[slot].enabled ? 64 : 0) | (entities[slot].stopped ? 32 : 0));
            if (entities[slot].type == 8) {
                stageAKeys[stage][countA] = (short) entities[slot].linkedIndex;
                stageAVals[stage][countA] = (short) entities[slot].nextIndex;
                countA++;
            } else if (entities[slot].type == 9) {
                stageBKeys[stage][countB] = (short) (entities[slot].worldX >> 10);
                stageBVals[stage][countB] = (short) (entities[slot].worldY >> 10);
                countB++;
            } else if (entities[slot].type == 4) {
                stageCKeys[stage][countC] = (short) (entities[slot].worldX >> 10);
                stageCVals[stage][countC] = (short) (entities[slot].worldY >> 10);
                countC++;
            }
        }
    }

    /**
     * Reads the record back into the mirror fields and tables. The player is not touched here,
     * because loadLevel applies the values. A missing or short record resets everything to
     * defaults and clears loadPending, and a failed read also deletes the record.
     */
    void loadState() {
        boolean loaded = true;
        if (Sprite.hasSavedData(1)) {
            ByteArrayInputStream byteIn = null;
            DataInputStream dataIn = null;
            try {
                byte[] data = Sprite.readRecord(1, 1);
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                saveStage = dataIn.readShort();
                saveMaxHealth = dataIn.readShort();
                saveWeapon = dataIn.readByte();
                savePosX = dataIn.readInt();
                savePosY = dataIn.readInt();
                saveTarget = dataIn.readInt();
                for (int index = 0; index < 4; index++) {
                    saveUnlocked[index] = dataIn.readBoolean();
                }
                dataIn.readFully(saveCounts);
                dataIn.readFully(saveSlots);
                saveFlying = dataIn.readBoolean();
                saveFlightLevel = dataIn.readByte();
                lastTrigger = dataIn.readInt();
                pendingTrigger = dataIn.readInt();
                dataIn.readFully(stateData);
                saveDone = dataIn.readByte();
                saveRecord = dataIn.readShort();
                for (int index = 0; index < 3; index++) {
                    saveFlagBytes[index] = dataIn.readByte();
                }
                for (int index = 0; index < 11; index++) {
                    byte countValue = dataIn.readByte();
                    stageACount[index] = countValue;
                    // A count of 0 or less allocates no arrays, and that stage's table is built
                    // fresh when the stage is next loaded.
                    if (stageACount[index] > 0) {
                        stageAKeys[index] = new short[countValue];
                        stageAVals[index] = new short[countValue];
                        for (int entry = 0; entry < countValue; entry++) {
                            stageAKeys[index][entry] = dataIn.readShort();
                            stageAVals[index][entry] = dataIn.readShort();
                        }
                    }
                }
                for (int index = 0; index < 11; index++) {
                    byte countValue = dataIn.readByte();
                    stageBCount[index] = countValue;
                    if (stageBCount[index] > 0) {
                        stageBKeys[index] = new short[countValue];
                        stageBVals[index] = new short[countValue];
                        for (int entry = 0; entry < countValue; entry++) {
                            stageBKeys[index][entry] = dataIn.readShort();
                            stageBVals[index][entry] = dataIn.readShort();
                        }
                    }
                }
                for (int index = 0; index < 11; index++) {
                    byte countValue = dataIn.readByte();
                    stageCCount[index] = countValue;
                    if (stageCCount[index] > 0) {
                        stageCKeys[index] = new short[countValue];
                        stageCVals[index] = new short[countValue];
                        for (int entry = 0; entry < countValue; entry++) {
                            stageCKeys[index][entry] = dataIn.readShort();
                            stageCVals[index][entry] = dataIn.readShort();
                        }
                    }
                }
                bossA = dataIn.readByte();
                bossB = dataIn.readByte();
                for (int index = 0; index < 15; index++) {
                    recentIds[index] = dataIn.readInt();
                }
                recentCount = dataIn.readByte();
                saveCenterX = dataIn.readInt();
                saveCenterY = dataIn.readInt();
                saveTarget2 = dataIn.readInt();
                if (carriedIndices == null) {
                    carriedIndices = new short[11];
                }
                for (int index = 0; index < 11; index++) {
                    carriedIndices[index] = dataIn.readShort();
                }
            } catch (IOException error) {
                loaded = false;
                Sprite.deleteRecord(1);
            } finally {
                try {
                    if (byteIn != null) {
                        byteIn.close();
                    }
                    if (dataIn != null) {
                        dataIn.close();
                    }
                } catch (IOException error) {
                }
            }
        } else {
            loaded = false;
        }
        if (!loaded) {
            Sprite.loadPending = false;
            resetState();
        }
    }

    /**
     * Applies the packed bytes of the current stage, skipping slots never saved. The table pairs
     * are applied in the same type order saveEntities used, and pairs that are both -1 keep the
     * level's default values.
     */
    void restoreEntities() {
        int countA = 0;
        int countB = 0;
        int countC = 0;
        for (int slot = 0; slot < entityCount; slot++) {
            byte state = stateData[stage * 512 + slot];
            if (state != -1) {
                entities[slot].enabled = (state & 0x40) == 64;
                entities[slot].stopped = (state & 0x20) == 32;
                // Types 22 and 31 always restart in state 0 but keep their saved enabled and
                // stopped flags.
                if (entities[slot].type == 22) {
                    entities[slot].setState(0);
                } else if (entities[slot].type == 31) {
                    entities[slot].setState(0);
                } else {
                    entities[slot].setState(state & 0x1f);
                    if (entities[slot].type == 15 && (state & 0x1f) == 4) {
                        focusEntity = entities[slot];
                    }
                }
                // Saved actors jump to the end of their animation, so they show their final frame
                // at once.
                entities[slot].seq.skipToEnd();
            }
            if (entities[slot].type == 8) {
                if (stageAKeys[stage][countA] != -1 || stageAVals[stage][countA] != -1) {
                    entities[slot].linkedIndex = stageAKeys[stage][countA];
                    entities[slot].nextIndex = stageAVals[stage][countA];
                }
                countA++;
            } else if (entities[slot].type == 9) {
                if (stageBKeys[stage][countB] != -1 || stageBVals[stage][countB] != -1) {
                    entities[slot].setPosition(stageBKeys[stage][countB], stageBVals[stage][countB]);
                }
                countB++;
            } else if (entities[slot].type == 4) {
                if (stageCKeys[stage][countC] != -1 || stageCVals[stage][countC] != -1) {
                    entities[slot].setPosition(stageCKeys[stage][countC], stageCVals[stage][countC]);
                }
                countC++;
            }
        }
    }

    /**
     * New-game defaults: 3 health, no flight and no triggers. Every per-stage table is marked
     * unbuilt with count -1 and no boss frames are set.
     */
    void resetState() {
        saveUnlocked = new boolean[4];
        saveCounts = new byte[10];
        saveSlots = new byte[10];
        saveFlagBytes = new byte[3];
        saveStage = 0;
        saveMaxHealth = 3;
        saveWeapon = 0;
        savePosX = -1;
        savePosY = -1;
        saveTarget = -1;
        for (int index = 0; index < 4; index++) {
            saveSlots[index] = -1;
        }
        saveFlying = false;
        saveFlightLevel = 0;
        lastTrigger = 0;
        pendingTrigger = 0;
        saveDone = 0;
        saveRecord = 0;
        for (int index = 0; index < 3; index++) {
            saveFlagBytes[index] = 0;
        }
        resetBuffers();
        stageACount = new byte[11];
        for (int index = 0; index < 11; index++) {
            stageACount[index] = -1;
        }
        stageAKeys = new short[11][];
        stageAVals = new short[11][];
        stageBCount = new byte[11];
        for (int index = 0; index < 11; index++) {
            stageBCount[index] = -1;
        }
        stageCCount = new byte[11];
        for (int index = 0; index < 11; index++) {
            stageCCount[index] = -1;
        }
        stageBKeys = new short[11][];
        stageBVals = new short[11][];
        stageCKeys = new short[11][];
        stageCVals = new short[11][];
        bossA = -1;
        bossB = -1;
    }

    // 512 entity slots for each of the 11 stages
    void resetBuffers() {
        // Filled with -1 so that restoreEntities leaves unsaved slots at their level defaults.
        stateData = new byte[5632];
        for (int index = 0; index < 5632; index++) {
            stateData[index] = -1;
        }
    }

    void onResetHook() {
    }

    void onSceneHook(int ticks) {
    }

    void paintHook(Graphics graphics) {
    }

    // Skips the extra data of entities that are not created and reports whether to create one.
    boolean shouldSpawn(int entityType, DataInputStream stream, int skipCount) {
        try {
            if (stream == null) {
                return true;
            }
            switch (entityType) {
                case 1:
                    lastSwitchKind = stream.readShort();
                    skipCount--;
                    switch (lastSwitchKind) {
                        case 3:
                            for (int index = 0; index < skipCount; index++) {
                                stream.readShort();
                            }
                            return false;
                        case 4:
                        case 7:
                            for (int index = 0; index < skipCount; index++) {
                                stream.readShort();
                            }
                            return false;
                        default:
                            return true;
                    }
                case 17:
                    for (int index = 0; index < skipCount; index++) {
                        stream.readShort();
                    }
                    return false;
                case 28:
                    for (int index = 0; index < skipCount; index++) {
                        stream.readShort();
                    }
                    break;
                case 32:
                    for (int index = 0; index < skipCount; index++) {
                        stream.readShort();
                    }
                    return false;
                default:
                    return true;
            }
            return false;
        } catch (Exception error) {
            error.printStackTrace();
            return true;
        }
    }

    /**
     * Stores the value in the slot of the current stage.
     */
    public void setCarriedIndex(int value) {
        carriedIndices[stage] = (short) value;
    }

    /**
     * Returns the current stage's value. loadLevel and the script commands check it against -1 to
     * pick between state 8 and state 0.
     */
    public int getCarriedIndex() {
        return carriedIndices[stage];
    }
}
