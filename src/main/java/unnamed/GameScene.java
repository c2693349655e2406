/*
 * Runs one game level: loads its scene data from a resource file in steps, keeps pooled actors
 * bound to slots as the camera moves from one map cell to another, fires area scripts, and updates
 * and draws the actors, HUD and full-screen effects each frame. The loadStage steps 0, 1 and 2
 * must run in that order, and loadLevel then places the actors. After that, updateScene and render
 * are called once per frame. Almost all state is static and shared: the actor tables, the per-cell
 * lists, the script bytes, the effect timers, and public flags such as inputLocked, menuOpen and
 * choiceOpen. Effects are started by static calls and advanced inside render, and dispose drops
 * the level tables.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    /**
     * Tile map whose pixel size defines the grid of camera cells; loadStage step 0 creates it with
     * a 176x198 view.
     */
    public TileMap mapView;
    /**
     * Slot table sized slotCount + 50: indices below slotCount are fixed slots that match
     * slotRecords, and the 50 entries above are filled by spawnActor when it is called with a
     * negative slot.
     */
    public static Sprite[] actors;
    /**
     * One pool of preallocated Sprite instances per type id, with 80 type ids. An entry counts as
     * free while its attached flag is false, and initPool fills a pool.
     */
    private static Sprite[][] actorPools = new Sprite[80][];
    /**
     * Scratch list rebuilt by updateScene from the non-null actors and then reordered in place by
     * render. Only the first activeCount entries are meaningful.
     */
    private static Sprite[] sortedActors;
    /**
     * One row per unit kind read from the scene: [0] is the pool type id and [1] is the pool size,
     * read as an unsigned byte.
     */
    private static int[][] unitCounts = new int[80][2];
    private static int unitKindCount = 0;
    /**
     * Slot ids that loadLevel spawns whatever cell the camera starts in.
     */
    private static byte[] initialUnitIds;
    private static int initUnitCount;
    /**
     * Holds the slot ids queued during one cell change. A single change can queue at most 50 ids.
     */
    private static byte[] spawnQueue = new byte[50];
    /**
     * One flag per fixed slot, set by releaseActor. While it is set, spawnActor refuses that slot.
     */
    private static boolean[] slotDisabled;
    /**
     * Stays -1 until loadStage step 2 records the level id.
     */
    public static int currentLevelId = -1;

    /**
     * Number of camera cells, computed as rows times columns of tile-sized cells over the map.
     */
    private int mapCellCount;
    private int tileWidth;
    private int tileHeight;
    /**
     * Row-major index of the cell that holds the camera's top-left pixel. updateScene compares it
     * with the new cell to detect a move.
     */
    private int currentCell;
    /**
     * One list per cell, holding the script ids whose trigger rectangles are tested while the
     * camera is in that cell.
     */
    private static byte[][] cellScripts;
    /**
     * One list per cell, holding the slot ids that live there. The merge in updateScene needs each
     * list sorted in ascending order.
     */
    private static byte[][] cellOccupants;
    /**
     * Raw bytes of each script: the 22 fixed bytes, which include type, target and trigger
     * rectangle, plus a variable tail.
     */
    private static byte[][] scriptData;
    /**
     * Raw record of each fixed slot. Byte 0 selects the pool type, and the whole record is passed
     * to the actor's load.
     */
    private static byte[][] slotRecords;
    /**
     * One fired flag per script, set when its rectangle is entered and cleared for every script by
     * loadLevel.
     */
    private static boolean[] eventTriggered;
    public static int slotCount;
    private static int activeCount;
    /**
     * Reveal counter for the task list clip; it rises to 3 while the panel is open and falls while
     * it closes.
     */
    private int animFrame;
    /**
     * Frame counter of the level title animation. loadLevel sets it to -3, so three frames pass
     * before anything is drawn.
     */
    private static int transitionFrame = 0;
    /**
     * When true, the current message stays on screen and new showMessage calls are ignored until
     * clearMessage.
     */
    private static boolean messagePersistent;
    private static String[] messageLines;
    private static int messageTimer;
    public static boolean pauseRequested;
    /**
     * Frame counter of the lightning sequence, advanced at the end of render while that sequence
     * runs.
     */
    public static int curtainFrame = 0;
    private static int shakeTimer;
    private static int shakeAmount;
    /**
     * Counts down once per render while a flash is showing.
     */
    private static int flashTimer;
    /**
     * Colour shared by the flash and the full-screen fill. startFade sets it to 0, so a flash
     * started during a fade also changes the fill colour.
     */
    private static int flashColor = 0x00FFFFFF;
    private static boolean flashActive = false;
    private static boolean fillActive = false;
    private static boolean fillFadeIn = false;
    /**
     * Current alpha of the full-screen fill, from 0 to 255, moved by fillStep each frame.
     */
    private static int fillAlpha = 0;
    private static int fillStep = 0;
    private static boolean titleVisible = false;
    public static boolean overlayVisible = false;
    public static boolean inputLocked;
    public static boolean choiceOpen;
    public static boolean menuOpen;
    public static String[] choiceLabels;
    public static Hero activeElite;
    public static boolean scenePaused;
    public static boolean fadeRequested;
    public static int returnAction;

    public static int frameSkip = 0;
    public static boolean skipDraw;
    /**
     * One 176x10 ARGB strip, drawn 22 times to cover the 176x220 screen.
     */
    private static int[] pixelBuffer = new int[176 * 10];
    public static Sprite2 hudFrameSprite;
    public static Sprite2 buttonSprite;
    public static Sprite2 panelSprite;
    public static Sprite2 toolbarSprite;
    public static Sprite2 cursorSprite;
    public static Sprite2 arrowSprite;
    public static Sprite2 badgeSprite;
    public static Sprite2 skillIconSprite;
    public static Sprite2 footerSprite;
    public static Sprite2 tabSprite;
    public static Sprite2 markerSprite;
    public static Image backgroundImage;
    /**
     * Start position in map cells, set by a type 0 script before the level switch. loadLevel uses
     * it only when X or Y is non-zero.
     */
    public static int startCellX;
    public static int startCellY;
    /**
     * Facing copied from script byte 25 when it is 0, 1 or 2, and Integer.MIN_VALUE otherwise.
     */
    public static int startFacing;
    private int titleColorIndex;
    private String levelTitle;
    private static String[][] eliteNames;
    /**
     * Slide state of the top HUD panel: 4 means hidden and 0 means fully shown. The panel is drawn
     * at y = -slideOffset * 12, so it moves from -48 to 0.
     */
    private int slideOffset = 4;
    /**
     * Step of the red fade sequence run in render: 0 starts it, 1 waits, and 2 reloads the stage.
     */
    private int fadePhase;
    private int fadeTimer;
    /**
     * When set, render counts the remaining enemy-kind actors each frame and dispatches action -1
     * once none remain.
     */
    public boolean pendingCheck;
    public boolean skipNextCheck;
    public static int loadingStep;
    /**
     * Actor tested against the script trigger rectangles. updateScene sets it to
     * Sprite.sharedInstance when it is null.
     */
    private Sprite focusActor;

    public static int[][] enemyStats;
    public static int[][] goldDropTable;
    public static int[][] dropTierTable;
    public static int[][] itemTable;
    public GameScreen2 view;
    /**
     * Camera target and the actor whose overlay is painted last; loadLevel sets it to actors[0].
     */
    private Sprite selectedActor;
    public static TaskHandler taskManager;
    public static GameScene instance;
    /**
     * Scene resource stream, left open by loadStage step 0 for step 1 to read and close.
     */
    private static InputStream sceneStream = null;

    private GameScene() {
    }

    /**
     * Clears the per-level transient state: camera focus, panel, elite bar, flash, shake,
     * reservations and the lightning flag. loadLevel calls it after spawning, so these values
     * start fresh on every level.
     */
    public final void resetScene() {
        mapView.invalidate();
        Sprite.sharedInstance.clearQueue();
        focusActor = null;
        inputLocked = false;
        scenePaused = false;
        slideOffset = 4;
        Sprite.sharedInstance.panelOpen = false;
        activeElite = null;
        flashTimer = 0;
        shakeTimer = 0;
        Hero.reservations.removeAllElements();
        Sprite.sharedInstance.lightningRunning = false;
    }

    public final int getMapWidth() {
        return mapView.getPixelWidth();
    }

    public final int getMapHeight() {
        return mapView.getPixelHeight();
    }

    public final GameScreen2 getView() {
        return view;
    }

    public final TileMap getMapView() {
        return mapView;
    }

    public final Sprite getActor(int index) {
        return actors[index];
    }

    /**
     * Runs one world step in three phases: scripts of the current cell, actor updates, then camera
     * movement and the slot changes caused by a cell change.
     */
    public final void updateScene() {
        // When this check reports true, the whole step is skipped, so no script, actor or camera
        // changes that frame.
        if (GameCanvas.hashMismatch7()) {
            return;
        }
        // trigger the scripted areas of the current map cell
        if (cellScripts[currentCell] != null) {
            for (int i = 0; i < cellScripts[currentCell].length; ++i) {
                // Each entry of the cell list is an index into scriptData and eventTriggered.
                byte scriptId = cellScripts[currentCell][i];
                // Script bytes 14..21 hold the trigger rectangle as four 2-byte fields: left, top,
                // right, bottom.
                int areaLeft = ByteReader.readUnsigned(scriptData[scriptId], 14, 2);
                int areaTop = ByteReader.readUnsigned(scriptData[scriptId], 16, 2);
                int areaRight = ByteReader.readUnsigned(scriptData[scriptId], 18, 2);
                int areaBottom = ByteReader.readUnsigned(scriptData[scriptId], 20, 2);
                if (focusActor == null) {
                    focusActor = Sprite.sharedInstance;
                }
                // A script fires only while its eventTriggered flag is clear and health is
                // above zero. loadLevel clears every flag.
                if (focusActor.overlapsRect(areaLeft, areaTop, areaRight, areaBottom)
                        && Sprite.sharedInstance.health > 0
                        && !eventTriggered[scriptId]) {
                    // Byte 0 selects the script type. The flag is set before acting, so a script
                    // whose checks succeed fires once per loadLevel.
                    int scriptType = ByteReader.readUnsigned(scriptData[scriptId], 0, 1);
                    eventTriggered[scriptId] = true;
                    switch (scriptType) {
                        case 0: {
                            // Byte 26 is the money[0] threshold. Byte 27 counts how many entries
                            // of row 0 of string table 10 may match the first quest's textIndex;
                            // when byte 27 is 0, any quest state passes.
                            int requiredGold = ByteReader.readUnsigned(scriptData[scriptId], 26, 1);
                            int requiredCount = ByteReader.readUnsigned(scriptData[scriptId], 27, 1);
                            StringTable.instance.load("/res/string.bin", 10);
                            int[][] requiredEvents = StringTable.readIntTable();
                            boolean allowed = false;
                            if (requiredCount != 0) {
                                // The loop also stops when quests[0] is null, which leaves allowed
                                // false. For example, with byte 27 = 2 and row 0 = {5, 9}, the
                                // script passes only if quests[0].textIndex is 5 or 9.
                                for (int k = 0; k < requiredCount
                                        && Sprite.sharedInstance.quests[0] != null; ++k) {
                                    if (Sprite.sharedInstance.quests[0].textIndex == requiredEvents[0][k]) {
                                        allowed = true;
                                        break;
                                    }
                                }
                            } else {
                                allowed = true;
                            }

                            if (Sprite.sharedInstance.money[0] >= requiredGold && allowed) {
                                // Bytes 22 to 25 give the target level, the start cell and the
                                // facing. Tasks are saved under the current level id before
                                // GameScreen2.level changes, and then startGame loads the target.
                                int targetLevel = ByteReader.readUnsigned(scriptData[scriptId], 22, 1);
                                startCellX = ByteReader.readUnsigned(scriptData[scriptId], 23, 1);
                                startCellY = ByteReader.readUnsigned(scriptData[scriptId], 24, 1);
                                int facing;
                                switch (facing = ByteReader.readUnsigned(scriptData[scriptId], 25, 1)) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        startFacing = facing;
                                        break;
                                    default:
                                        startFacing = Integer.MIN_VALUE;
                                        break;
                                }

                                taskManager.saveTasks(GameScreen2.level);
                                GameScreen2.level = targetLevel;
                                view.startGame();
                                break;
                            }

                            // Failure clears the flag again, so while the focus actor stays in the
                            // rectangle the check and the 10-frame message repeat every frame.
                            eventTriggered[scriptId] = false;
                            showMessage(new String[] { "我还有其它事要做！" }, 10);
                            break;
                        }
                        case 1: {
                            int step;
                            // Type 1 scripts run in sequence: byte 23 must equal storyStep,
                            // which then advances. A script reached out of turn stays flagged and
                            // does not fire again until loadLevel.
                            if ((step = ByteReader.readUnsigned(scriptData[scriptId], 23, 1)) == Sprite.sharedInstance.storyStep) {
                                ++Sprite.sharedInstance.storyStep;
                                int action = ByteReader.readUnsigned(scriptData[scriptId], 22, 1);
                                Sprite.sharedInstance.dispatchAction(action);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        // Compacts the non-null slots into sortedActors, keeping slot order. render relies on
        // activeCount and this list.
        activeCount = 0;

        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null) {
                sortedActors[activeCount++] = actors[i];
            }
        }

        // Only attached actors run. Monsters and kind 65 update and act even while the scene is
        // paused or input is locked; every other actor does so only when neither is set, and
        // otherwise only animates.
        for (int i = 0; i < activeCount; ++i) {
            if (sortedActors[i].attached) {
                if (!(sortedActors[i] instanceof Monster)
                        && sortedActors[i].kind != 65) {
                    if (!scenePaused && !inputLocked) {
                        sortedActors[i].update();
                        sortedActors[i].performAction();
                    } else {
                        // Player-kind actors still perform their action while a scripted scene runs.
                        if (sortedActors[i].isPlayerKind() && Sprite.sharedInstance.isSceneRunning()) {
                            sortedActors[i].performAction();
                        }

                        // While paused, a MovingSprite advances its frame for actionIndex 0, for
                        // actionIndex 1 unless its kind is 27, and for actionIndex 2. Kind 72 with
                        // action 5, 7 or 9 and kind 22 with action 8 or 9 also keep animating;
                        // every other action freezes.
                        if (sortedActors[i] instanceof MovingSprite) {
                            Sprite moving = sortedActors[i];
                            if (moving.actionIndex != 0
                                    && (moving.kind != 72 || moving.actionIndex != 5
                                            && moving.actionIndex != 7
                                            && moving.actionIndex != 9)
                                    && (moving.kind != 22 || moving.actionIndex != 8
                                            && moving.actionIndex != 9)) {
                                if (moving.actionIndex == 1) {
                                    if (moving.kind != 27) {
                                        sortedActors[i].advanceFrame();
                                    }
                                } else if (moving.actionIndex == 2) {
                                    sortedActors[i].advanceFrame();
                                }
                            } else {
                                sortedActors[i].advanceFrame();
                            }
                        } else if (sortedActors[i].actionIndex == 0) {
                            sortedActors[i].advanceFrame();
                        }
                    }
                } else {
                    sortedActors[i].update();
                    sortedActors[i].performAction();
                }
            }
        }

        // Camera positions are in 10-bit fixed point: cameraX >> 10 is the pixel offset. The map's
        // pixel size is passed as the bounds.
        view.getHost().updateCamera(selectedActor, mapView.getPixelWidth(), mapView.getPixelHeight());
        // The shake alternates by the parity of the remaining count: even counts push the camera
        // and map offset by +shakeAmount and odd counts pull them back. With a count of 20 and
        // amount 2, the net offset after each pair of frames is 0.
        if (shakeTimer > 0) {
            GameScreen shaken = view.getHost();
            if ((--shakeTimer & 1) == 0) {
                shaken.cameraX += shakeAmount << 10;
                mapView.offsetX += shakeAmount;
                shaken.cameraY += shakeAmount << 10;
                mapView.offsetY += shakeAmount;
            } else {
                shaken.cameraX -= shakeAmount << 10;
                mapView.offsetX -= shakeAmount;
                shaken.cameraY -= shakeAmount << 10;
                mapView.offsetY -= shakeAmount;
            }
        }

        GameScreen host = view.getHost();
        int viewX = host.cameraX >> 10;
        int viewY = host.cameraY >> 10;
        mapView.setOffset(viewX, viewY);
        int cell;
        // Cell index = row * columns + column. For example, with 176x198 cells on a map 704 pixels
        // wide (4 columns), a camera at (360, 210) gives 1 * 4 + 2 = 6.
        if ((cell = viewY / tileHeight * (mapView.getPixelWidth() / tileWidth) + viewX / tileWidth) != currentCell) {
            // both occupant lists are sorted: drop actors only in the old cell, queue the ones only in the new cell
            int oldIndex = 0;
            int newIndex = 0;
            int spawnCount = 0;
            // Sorted-list merge of the old and new cell occupants. If either list is null the
            // merge is skipped, and the two tail loops below handle what remains.
            while (cellOccupants[currentCell] != null
                    && cellOccupants[cell] != null
                    && oldIndex < cellOccupants[currentCell].length
                    && newIndex < cellOccupants[cell].length) {
                byte oldId = cellOccupants[currentCell][oldIndex];
                byte newId = cellOccupants[cell][newIndex];
                // An id found only in the old cell. Its slot is freed only when isOutsideView
                // holds, so an enemy-kind actor that is still on screen keeps running after
                // the camera leaves its cell.
                if (oldId < newId) {
                    if (actors[oldId] != null && isOutsideView(actors[oldId])) {
                        // Kind 30 with a non-zero actionIndex goes through releaseFromLayer instead of
                        // removeFromLayer. Either way the slot is nulled, and a later spawn binds
                        // a fresh pool entry.
                        if (actors[oldId].kind == 30 && actors[oldId].actionIndex != 0) {
                            actors[oldId].releaseFromLayer();
                        } else {
                            actors[oldId].removeFromLayer();
                        }

                        actors[oldId] = null;
                    }

                    ++oldIndex;
                    continue;
                }
                // An id found only in the new cell. It is queued in spawnQueue and spawned after
                // both lists have been walked.
                if (oldId > newId) {
                    spawnQueue[spawnCount++] = cellOccupants[cell][newIndex++];
                    continue;
                }
                // An id present in both cells keeps its slot. If its actor has been detached, the
                // slot is only nulled: no layer call is made and it is not queued for spawning
                // here.
                ++oldIndex;
                ++newIndex;
                if (actors[oldId] != null && !actors[oldId].attached) {
                    actors[oldId] = null;
                }
            }

            // Old-cell ids left after the merge follow the same release rule as the ids found only
            // in the old cell.
            for (; cellOccupants[currentCell] != null
                    && oldIndex < cellOccupants[currentCell].length; ++oldIndex) {
                if (actors[cellOccupants[currentCell][oldIndex]] != null
                        && isOutsideView(actors[cellOccupants[currentCell][oldIndex]])) {
                    if (actors[cellOccupants[currentCell][oldIndex]].kind == 30
                            && actors[cellOccupants[currentCell][oldIndex]].actionIndex != 0) {
                        actors[cellOccupants[currentCell][oldIndex]].releaseFromLayer();
                    } else {
                        actors[cellOccupants[currentCell][oldIndex]].removeFromLayer();
                    }

                    actors[cellOccupants[currentCell][oldIndex]] = null;
                }
            }

            // New-cell ids left after the merge are queued, except id 0, the slot loadLevel uses
            // as the camera target.
            for (; cellOccupants[cell] != null && newIndex < cellOccupants[cell].length; ++newIndex) {
                if (cellOccupants[cell][newIndex] != 0) {
                    spawnQueue[spawnCount++] = cellOccupants[cell][newIndex];
                }
            }

            for (int i = 0; i < spawnCount; ++i) {
                // A slot that is still filled, for example by an enemy kept because it was on
                // screen, is not spawned twice.
                if (actors[spawnQueue[i]] == null) {
                    actors[spawnQueue[i]] = spawnActor(-1, spawnQueue[i]);
                }
            }

            // The cell changes only after all spawns, so spawnActor runs while currentCell still
            // names the old cell.
            currentCell = cell;
        }
    }

    /**
     * Draws a full frame in layer order: map, flash, actor shadows and actors, HUD panels and
     * bars, title, toolbar, menus and messages, screen fills, and the lightning sequence last.
     * Several steps also advance their own timers, so this must run once per frame.
     */
    public final void render(Graphics g) {
        // skipDraw suppresses exactly one frame's drawing and clears itself.
        if (skipDraw) {
            skipDraw = false;
            return;
        }
        mapView.paint(g);
        // Once the flash counter reaches 0, the next frame clears flashActive.
        if (flashTimer == 0 && flashActive) {
            flashActive = false;
        } else if (flashTimer > 0) {
            // Flashes on every other frame. Even remaining counts fill the screen with flashColor;
            // odd counts fill it white only when health is not above zero.
            if ((--flashTimer & 1) == 0) {
                g.setClip(0, 0, 176, 220);
                g.setColor(flashColor);
                g.fillRect(0, 0, 176, 220);
            } else if (Sprite.sharedInstance.health <= 0) {
                g.setClip(0, 0, 176, 220);
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 220);
            }
        }

        // selection sort by layer, then by depth
        Sprite[] list = sortedActors;
        int count = activeCount;
        for (int i = 0; i < count - 1; ++i) {
            int best = i;
            for (int j = i + 1; j < count; ++j) {
                Sprite candidate = list[j];
                Sprite current = list[best];
                boolean drawsFirst;
                if (candidate != null && current != null) {
                    int candidateDepth;
                    // posY is fixed point, so 51200 adds 50 pixels of depth to kind 41 and 32768
                    // adds 32 pixels to kind 37. A kind 37 actor at y = 100 px (depth 135168) is
                    // painted after a plain actor at y = 130 px (133120).
                    if (candidate.kind == 41) {
                        candidateDepth = candidate.posY + 51200;
                    } else if (candidate.kind == 37) {
                        candidateDepth = candidate.posY + 32768;
                    } else {
                        candidateDepth = candidate.posY;
                    }

                    int currentDepth;
                    if (current.kind == 41) {
                        currentDepth = current.posY + 51200;
                    } else if (current.kind == 37) {
                        currentDepth = current.posY + 32768;
                    } else {
                        currentDepth = current.posY;
                    }

                    // Lower paintOrder is painted first; with equal paintOrder, the smaller depth is
                    // painted first. A null entry is never picked.
                    drawsFirst = candidate.paintOrder < current.paintOrder
                            || candidate.paintOrder <= current.paintOrder && candidateDepth < currentDepth;
                } else {
                    drawsFirst = false;
                }

                if (drawsFirst) {
                    best = j;
                }
            }

            if (i != best) {
                Sprite swap = list[i];
                list[i] = list[best];
                list[best] = swap;
            }
        }

        GameScreen host = view.getHost();
        int viewX = host.cameraX >> 10;
        int viewY = host.cameraY >> 10;

        // Shadows for every MovingSprite are drawn before any actor, in the current graphics
        // colour. Each ellipse is centred horizontally on the actor, with its bottom edge at the
        // actor's y; kind 75 gets 43x15 and the rest get 29x12.
        for (int i = 0; i < activeCount; ++i) {
            if (sortedActors[i] instanceof MovingSprite) {
                int shadowX = (sortedActors[i].posX >> 10) - viewX;
                int shadowY = (sortedActors[i].posY >> 10) - viewY;
                int shadowWidth;
                int shadowHeight;
                if (sortedActors[i].kind == 75) {
                    shadowWidth = 43;
                    shadowHeight = 15;
                } else {
                    shadowWidth = 29;
                    shadowHeight = 12;
                }

                g.fillArc(shadowX - shadowWidth / 2, shadowY - shadowHeight, shadowWidth, shadowHeight, 0, 360);
            }
        }

        for (int i = 0; i < activeCount; ++i) {
            sortedActors[i].paint(g, viewX, viewY);
        }

        Sprite.sharedInstance.refreshHud();
        Sprite.sharedInstance.drawHud(g, 7, 14);
        int barY = 3;
        int firstBuff = -1;

        // First timer bar: the highest buff index from 12 down to 8 with a running timer. The
        // ratio is timer/240 in 1/1024 steps and the bar is 69 * ratio >> 10 pixels long; a timer
        // of 120 gives ratio 512 and a 34-pixel bar with its outline from x = 102 to 136.
        for (int i = 12; i >= 8; --i) {
            if (Sprite.sharedInstance.buffTimers[i] > 0) {
                firstBuff = i;
                break;
            }
        }

        if (firstBuff != -1) {
            int ratio = (Sprite.sharedInstance.buffTimers[firstBuff] << 10) / 240;
            g.setColor(255, 30, 30);
            g.drawLine(103, 4, 102 + Math.max(1, (ratio * 69 >> 10) - 1), 4);
            g.drawLine(103, 5, 102 + Math.max(1, (ratio * 69 >> 10) - 1), 5);
            g.setColor(22, 27, 23);
            g.drawLine(102, 3, 102 + Math.max(1, ratio * 69 >> 10), 3);
            g.drawLine(102, 6, 102 + Math.max(1, ratio * 69 >> 10), 6);
            g.drawLine(102, 4, 102, 5);
            g.drawLine(102 + Math.max(1, ratio * 69 >> 10), 4,
                    102 + Math.max(1, ratio * 69 >> 10), 5);
            // Each bar that is drawn moves barY down 6 pixels, so the bars stack with no gaps.
            barY += 6;
        }

        int secondBuff = -1;

        // Second bar: the highest index from 21 down to 17, scaled against 480 and drawn in purple
        // at the current barY.
        for (int i = 21; i >= 17; --i) {
            if (Sprite.sharedInstance.buffTimers[i] > 0) {
                secondBuff = i;
                break;
            }
        }

        if (secondBuff != -1) {
            int ratio = (Sprite.sharedInstance.buffTimers[secondBuff] << 10) / 480;
            g.setColor(179, 0, 255);
            g.drawLine(103, barY + 1, 102 + Math.max(1, (ratio * 69 >> 10) - 1),
                    barY + 1);
            g.drawLine(103, barY + 2, 102 + Math.max(1, (ratio * 69 >> 10) - 1),
                    barY + 2);
            g.setColor(22, 27, 23);
            g.drawLine(102, barY, 102 + Math.max(1, ratio * 69 >> 10), barY);
            g.drawLine(102, barY + 3, 102 + Math.max(1, ratio * 69 >> 10),
                    barY + 3);
            g.drawLine(102, barY + 1, 102, barY + 2);
            g.drawLine(102 + Math.max(1, ratio * 69 >> 10), barY + 1,
                    102 + Math.max(1, ratio * 69 >> 10), barY + 2);
            barY += 6;
        }

        // Third bar: cooldownTime scaled against 1260, drawn in green.
        if (Sprite.sharedInstance.cooldownTime > 0) {
            int ratio = (Sprite.sharedInstance.cooldownTime << 10) / 1260;
            g.setColor(0, 255, 30);
            g.drawLine(103, barY + 1, 102 + Math.max(1, (ratio * 69 >> 10) - 1),
                    barY + 1);
            g.drawLine(103, barY + 2, 102 + Math.max(1, (ratio * 69 >> 10) - 1),
                    barY + 2);
            g.setColor(22, 27, 23);
            g.drawLine(102, barY, 102 + Math.max(1, ratio * 69 >> 10), barY);
            g.drawLine(102, barY + 3, 102 + Math.max(1, ratio * 69 >> 10),
                    barY + 3);
            g.drawLine(102, barY + 1, 102, barY + 2);
            g.drawLine(102 + Math.max(1, ratio * 69 >> 10), barY + 1,
                    102 + Math.max(1, ratio * 69 >> 10), barY + 2);
        }

        // While the panel is open, slideOffset drops one per frame to 0 (a four-frame slide). When
        // it reaches 0, animFrame restarts at -1 and climbs to 3, so the task list clip grows by
        // thirds.
        if (Sprite.sharedInstance.panelOpen) {
            --slideOffset;
            if (slideOffset == 0) {
                animFrame = -1;
            }

            if (animFrame++ >= 2) {
                animFrame = 3;
            }

            if (slideOffset <= 0) {
                slideOffset = 0;
            }

            drawHud(g, 0, 0 - slideOffset * 48 / 4);
            drawTaskList(g, 40);
        } else {
            // On closing, animFrame counts down first. Once it falls below 0, slideOffset climbs
            // back to 4, and from then on the panel is not drawn.
            if (animFrame-- < 0) {
                slideOffset++;
            }

            if (slideOffset >= 4) {
                slideOffset = 4;
            } else {
                drawHud(g, 0, 0 - slideOffset * 48 / 4);
                drawTaskList(g, 40);
            }
        }

        // The counter is incremented before the range test, so drawn frames run from 1 to 19. The
        // underline grows a quarter per frame over frames 1 to 4, is full for frames 5 to 18 and
        // frame 19, and the title is clipped above it.
        if (titleVisible) {
            if (transitionFrame++ >= 0 && transitionFrame < 20) {
                if (levelTitle != null) {
                    int length = levelTitle.length();
                    int charWidth = g.getFont().charWidth('你');
                    int height = g.getFont().getHeight();
                    // titleColorIndex comes from loadLevel: 2 when the level's rank exceeds the
                    // player's level by more than 3, 0 when it is more than 3 below, and 1
                    // otherwise.
                    if (titleColorIndex == 0) {
                        g.setColor(9371330);
                    } else if (titleColorIndex == 2) {
                        g.setColor(16717591);
                    } else {
                        g.setColor(255, 224, 180);
                    }

                    if (transitionFrame >= 5 && (transitionFrame < 19 || transitionFrame >= 23)) {
                        if (transitionFrame >= 5 && transitionFrame < 19) {
                            g.drawLine(88 - charWidth * length / 2, 60, 88 + charWidth * length / 2, 60);
                        }
                    } else {
                        int step = transitionFrame >= 19 ? 23 - transitionFrame : transitionFrame;
                        g.drawLine(88 - charWidth * length / 2, 60,
                                88 - charWidth * length / 2 + charWidth * step * length / 4, 60);
                    }

                    g.setClip(88 - charWidth * length / 2, 60 - height, charWidth * length, height);
                    // Anchor 17 places the title by its top centre at y = 60 - step * height / 4.
                    // It rises into the clip over frames 5 to 8, sits fully shown for frames 9 to
                    // 14, and sinks out over frames 15 to 18.
                    if (transitionFrame >= 5 && transitionFrame < 9
                            || transitionFrame >= 15 && transitionFrame < 19) {
                        int step = transitionFrame >= 15 ? 19 - transitionFrame : transitionFrame - 4;
                        g.drawString(levelTitle, 88, 60 - step * height / 4, 17);
                    } else if (transitionFrame >= 9 && transitionFrame < 15) {
                        g.drawString(levelTitle, 88, 60 - height, 17);
                    }
                }
            } else if (transitionFrame >= 20) {
                titleVisible = false;
            }

            g.setClip(0, 0, 176, 220);
        }

        // While a scripted scene runs outside the battle level, the bottom toolbar is replaced by
        // a black strip with a caption.
        if (Sprite.sharedInstance.isSceneRunning() && !isBattleScene()) {
            RandomSource.fillRect(g, 0, 198, 176, 22, 0);
            g.setColor(13092807);
            g.drawString("剧情中", 88, 220 - (22 - g.getFont().getHeight()) / 2, 33);
            g.setClip(0, 0, 176, 220);
        } else if (!menuOpen && !choiceOpen) {
            SpriteSet indicator = SpriteSet.getSet(77);
            // When lightningStruck is set, the indicator moves 2 pixels lower on two of every four
            // frames.
            if (Sprite.sharedInstance.lightningStruck && GameScreen2.frameCounter % 4 >= 2) {
                indicator.drawFrame(g, 165, 189, 4, GameScreen2.frameCounter % indicator.getFrameCount(4), 0);
            } else {
                indicator.drawFrame(g, 165, 187, 4, GameScreen2.frameCounter % indicator.getFrameCount(4), 0);
            }
            RandomSource.fillRect(g, 0, 199, 176, 21, 0);
            int leftCount = Sprite.sharedInstance.countItem(3, 0);
            arrowSprite.drawSprite(g, 3, 200, 0);
            GameCanvas.drawMaterialCount(g, leftCount, 25, 210, 0);
            hudFrameSprite.drawSprite(g, 30, 201, 20);
            int rightCount = Sprite.sharedInstance.countItem(3, 2);
            arrowSprite.drawSprite(g, 151, 200, 2);
            GameCanvas.drawMaterialCount(g, rightCount, 173, 210, 0);
            hudFrameSprite.drawSprite(g, 138, 201, 21);
            // The potion overlay covers the icon from the bottom up, 22 * timer / 15 rows high,
            // and the timer is decremented as it is read. A timer of 15 covers all 22 rows, and 14
            // covers 20.
            if (Sprite.sharedInstance.hpPotionTimer > 0) {
                int fill = 22 * Sprite.sharedInstance.hpPotionTimer-- / 15;
                g.drawRGB(Sprite.sharedInstance.barPixels, 0, 22, 3, 220 - fill, 22, fill, true);
            }

            if (Sprite.sharedInstance.mpPotionTimer > 0) {
                int fill = 22 * Sprite.sharedInstance.mpPotionTimer-- / 15;
                g.drawRGB(Sprite.sharedInstance.barPixels, 0, 22, 151, 220 - fill, 22, fill, true);
            }

            g.setColor(73, 90, 82);
            g.drawLine(0, 198, 176, 198);
            int slot = 0;
            int iconSize = Sprite2.getCachedSprite(30).getRegionWidth(0);
            g.setColor(16777215);

            // Five empty frames are drawn at x = 44 + i * (iconSize + 5). The icons below pack
            // left to right into these positions in a fixed order.
            for (int i = 0; i < 5; ++i) {
                g.setColor(3485241);
                g.drawRect(44 + i * (iconSize + 5), 202, iconSize + 1, iconSize + 1);
            }

            // Icons follow slot groups 8–12, 17–21 and 26–30, then 31, 32 and 33, and each group
            // uses its own icon frame. A slot is shown if hasSlot or isSlotActive holds, and its
            // gauge covers 14 * gauge / 15 rows.
            for (int i = 8; i <= 12; ++i) {
                if (Sprite.sharedInstance.hasSlot(i)
                        || Sprite.sharedInstance.isSlotActive(i)) {
                    int slotX = 45 + slot++ * (iconSize + 5);
                    skillIconSprite.drawSprite(g, slotX, 203, 4);
                    if (Sprite.sharedInstance.slotHasGauge[i]) {
                        int fill = 14 * Sprite.sharedInstance.slotGauge[i] / 15;
                        g.drawRGB(Sprite.sharedInstance.barPixels, 0, 14, slotX, 217 - fill, 14, fill, true);
                    }
                }
            }

            for (int i = 17; i <= 21; ++i) {
                if (Sprite.sharedInstance.hasSlot(i)
                        || Sprite.sharedInstance.isSlotActive(i)) {
                    int slotX = 45 + slot++ * (iconSize + 5);
                    skillIconSprite.drawSprite(g, slotX, 203, 7);
                    if (Sprite.sharedInstance.slotHasGauge[i]) {
                        int fill = 14 * Sprite.sharedInstance.slotGauge[i] / 15;
                        g.drawRGB(Sprite.sharedInstance.barPixels, 0, 14, slotX, 217 - fill, 14, fill, true);
                    }
                }
            }

            for (int i = 26; i <= 30; ++i) {
                if (Sprite.sharedInstance.hasSlot(i)
                        || Sprite.sharedInstance.isSlotActive(i)) {
                    int slotX = 45 + slot++ * (iconSize + 5);
                    skillIconSprite.drawSprite(g, slotX, 203, 11);
                    if (Sprite.sharedInstance.slotHasGauge[i]) {
                        int fill = 14 * Sprite.sharedInstance.slotGauge[i] / 15;
                        g.drawRGB(Sprite.sharedInstance.barPixels, 0, 14, slotX, 217 - fill, 14, fill, true);
                    }
                }
            }

            if (Sprite.sharedInstance.hasSlot(31)
                    || Sprite.sharedInstance.isSlotActive(31)) {
                int slotX = 45 + slot++ * (iconSize + 5);
                skillIconSprite.drawSprite(g, slotX, 203, 12);
                if (Sprite.sharedInstance.slotHasGauge[31]) {
                    int fill = 14 * Sprite.sharedInstance.slotGauge[31] / 15;
                    g.drawRGB(Sprite.sharedInstance.barPixels, 0, 14, slotX, 217 - fill, 14, fill, true);
                }
            }

            if (Sprite.sharedInstance.hasSlot(32)
                    || Sprite.sharedInstance.isSlotActive(32)) {
                int slotX = 45 + slot++ * (iconSize + 5);
                skillIconSprite.drawSprite(g, slotX, 203, 13);
                if (Sprite.sharedInstance.slotHasGauge[32]) {
                    int fill = 14 * Sprite.sharedInstance.slotGauge[32] / 15;
                    g.drawRGB(Sprite.sharedInstance.barPixels, 0, 14, slotX, 217 - fill, 14, fill, true);
                }
            }

            if (Sprite.sharedInstance.hasSlot(33)
                    || Sprite.sharedInstance.isSlotActive(33)) {
                int slotX = 45 + slot * (iconSize + 5);
                skillIconSprite.drawSprite(g, slotX, 203, 14);
                if (Sprite.sharedInstance.slotHasGauge[33]) {
                    int fill = 14 * Sprite.sharedInstance.slotGauge[33] / 15;
                    g.drawRGB(Sprite.sharedInstance.barPixels, 0, 14, slotX, 217 - fill, 14, fill, true);
                }
            }

            // selectedSlot is -1 whenever countAvailable is 0, and becomes 0 when it rises again
            // from -1.
            int available;
            if ((available = Sprite.sharedInstance.countAvailable()) > 0) {
                if (Sprite.sharedInstance.selectedSlot == -1) {
                    Sprite.sharedInstance.selectedSlot = 0;
                }
            } else {
                Sprite.sharedInstance.selectedSlot = -1;
            }

            if (Sprite.sharedInstance.selectedSlot >= 0) {
                GameCanvas.drawSelectionFrame(g, 44 + Sprite.sharedInstance.selectedSlot * (iconSize + 5), 202, iconSize + 1, iconSize + 1);
            }
        }

        // A pause request locks input and hands the key handling for this frame to the category
        // menu.
        if (pauseRequested) {
            if (!inputLocked) {
                inputLocked = true;
            }

            view.drawCategoryMenu(g);
            view.handleMenuKey();
        }

        // A persistent message skips the countdown through short-circuit evaluation. A timed one
        // is drawn while its counter is above 0, and frames where frameCounter % 5 is 0 are
        // skipped, which makes it blink. The lines are centred vertically around y = 110.
        if ((messagePersistent || messageTimer-- > 0) && GameScreen2.frameCounter % 5 != 0) {
            for (int i = 0; i < messageLines.length; ++i) {
                RandomSource.drawText(g, messageLines[i], 88,
                        110 - messageLines.length * GameScreen.fontHeight / 2
                                + i * GameScreen.fontHeight,
                        17, 0, 16711680);
            }
        }

        if (menuOpen) {
            RandomSource.drawBackdrop(g);
            RandomSource.drawPageMark(g);
            int key;
            // Key code 16 from the host closes the dialog if it is open. Otherwise, when
            // RandomSource.prepare returns false, it marks the dialog open and closes it
            // immediately for a single-page task.
            if ((key = view.host.pollKey()) == 16) {
                view.host.clearKey();
                view.host.resetKeys();
                if (TaskHandler.dialogOpen) {
                    closeDialog(false);
                } else if (!RandomSource.prepare(g, 2)) {
                    TaskHandler.dialogOpen = true;
                    if (!taskManager.multiPage) {
                        closeDialog(false);
                    }
                }
            }
        } else if (choiceOpen) {
            RandomSource.drawBackdrop(g);
            RandomSource.drawChoices(g, 215, choiceLabels, 16731991, 7172713);
            // The choice list is redrawn each frame, and the host's polled key is handed to the
            // view together with the current labels.
            view.handleDialogChoice(view.host.pollKey(), RandomSource.labelSet);
        }

        // Painted after the menus and messages, so the selected actor's overlay sits above them.
        selectedActor.paintOverlay(g);

        // Counts enemy-kind actors that stand on an unblocked cell and are not paused. When none
        // remain, action -1 is dispatched unless skipNextCheck is set, in which case that one
        // clear is used up instead. Both paths end the check.
        if (pendingCheck) {
            int remaining = 0;

            for (int i = 0; i < actors.length; ++i) {
                // Every actor whose isEnemyKind is true must be a Hero, or this cast
                // fails.
                if (actors[i] != null
                        && actors[i].isEnemyKind()
                        && !instance.mapView.isBlocked(actors[i].posX >> 10, actors[i].posY >> 10, true)
                        && !((Hero) actors[i]).isPaused()) {
                    ++remaining;
                }
            }

            if (remaining == 0) {
                if (!skipNextCheck) {
                    Sprite.sharedInstance.dispatchAction(-1);
                } else {
                    skipNextCheck = false;
                }

                pendingCheck = false;
            }
        }

        // The elite's health bar shows only when no lock, pause or menu is active, the level is
        // playable, and the elite itself is not paused.
        if (activeElite != null && !inputLocked && !scenePaused && !menuOpen && isPlayableLevel() && !activeElite.isPaused()) {
            g.getFont().charWidth('你');

            for (int i = 0; i < eliteNames.length
                    && activeElite.kind != Integer.parseInt(eliteNames[i][0]); ++i) {
            }

            activeElite.drawHealthBar(g, 40, 40 + (GameScreen.fontHeight - 6) / 2, 96, 6);
        }

        // The fill colours the whole screen with fillAlpha over flashColor. A fade-in lowers alpha
        // to 0 and a fade-out raises it to 255; reaching either end stops the fill.
        if (fillActive) {
            for (int i = 0; i < pixelBuffer.length; ++i) {
                pixelBuffer[i] = fillAlpha << 24 | flashColor;
            }

            for (int i = 0; i < 22; ++i) {
                g.drawRGB(pixelBuffer, 0, 176, 0, i * 10, 176, 10, true);
            }

            if (fillFadeIn) {
                if ((fillAlpha -= fillStep) < 0) {
                    fillAlpha = 0;
                    fillActive = false;
                }
            } else if ((fillAlpha += fillStep) > 255) {
                fillAlpha = 255;
                fillActive = false;
            }
        }

        if (overlayVisible) {
            GameCanvas.drawCredits(g);
        }

        if (fadeRequested) {
            // Phase 0 starts a 20-frame red flash and a shake. Phase 1 waits 22 frames, then locks
            // input. Phase 2 reloads the stage, unlocks input and, outside the battle scene,
            // dispatches returnAction.
            switch (fadePhase) {
                case 0:
                    frameSkip = 40;
                    startFlash(20, 16711680);
                    Sprite.sharedInstance.resetView();
                    startShake(20, 2);
                    fadePhase = 1;
                    fadeTimer = 0;
                    break;
                case 1:
                    // Post-increment: the counter passes 20 on the 22nd frame of this phase, and
                    // only then does input lock for the reload.
                    if (fadeTimer++ > 20) {
                        fadePhase = 2;
                        fadeTimer = 0;
                        inputLocked = true;
                    }
                    break;
                case 2:
                    Sprite.sharedInstance.loadStage(currentLevelId);
                    inputLocked = false;
                    if (!isBattleScene()) {
                        Sprite.sharedInstance.dispatchAction(returnAction);
                    }

                    fadePhase = 0;
                    fadeRequested = false;
                    break;
                default:
                    break;
            }
        }

        // lightning strike on the player: darken, bolt, impact animation, fade back
        if (Sprite.sharedInstance.lightningRunning) {
            // The lightning sequence holds, without advancing curtainFrame, while any menu, pause,
            // pending action or fade is active. Outside the battle level it also holds while a
            // scripted scene runs.
            if (isBattleActive()) {
                if (menuOpen || choiceOpen || pauseRequested
                        || Sprite.sharedInstance.pendingActions != 0
                        || fadeRequested) {
                    return;
                }
            } else if (Sprite.sharedInstance.isSceneRunning()
                    || Sprite.sharedInstance.pendingActions != 0) {
                return;
            }

            if (!inputLocked) {
                inputLocked = true;
            }

            GameScreen boltHost = view.getHost();
            // Screen position of the player: the fixed-point difference is shifted right by 10 as
            // a whole, since subtraction binds tighter than shift.
            int boltX = Sprite.sharedInstance.posX - boltHost.cameraX >> 10;
            int boltY = Sprite.sharedInstance.posY - boltHost.cameraY >> 10;
            // The bolt grows 30 pixels per frame from frame 10, so strikeFrame is when its tip
            // reaches about 50 pixels above the player. With the player at screen y = 140,
            // strikeFrame = 90 / 30 + 10 = 13.
            int strikeFrame = (boltY - 50) / 30 + 10;
            SpriteSet effect = SpriteSet.getSet(26);
            short effectFrames = effect.getFrameCount(24);
            // Frames 0 to 6 darken the screen with black at alpha shade << 5, so frame 6 gives
            // 192. The 7 frames after the impact animation count the shade back down from 7 to 1.
            if (curtainFrame <= 6 || curtainFrame > strikeFrame + effectFrames && curtainFrame <= strikeFrame + effectFrames + 7) {
                int shade = curtainFrame;
                if (curtainFrame > strikeFrame + effectFrames && curtainFrame <= strikeFrame + effectFrames + 7) {
                    shade = strikeFrame + effectFrames + 8 - curtainFrame;
                }

                for (int i = 0; i < pixelBuffer.length; ++i) {
                    pixelBuffer[i] = shade << 5 << 24;
                }

                for (int i = 0; i < 22; ++i) {
                    g.drawRGB(pixelBuffer, 0, 176, 0, i * 10, 176, 10, true);
                }
            } else if (curtainFrame <= strikeFrame) {
                RandomSource.fillRect(g, 0, 0, 176, 220, 0);
                SpriteSet.getSet(0).drawFrame(g, boltX, boltY, 41, 0, 0);
                if (curtainFrame == strikeFrame || curtainFrame == 7 || curtainFrame == 9) {
                    RandomSource.fillRect(g, 0, 0, 176, 220, 16777215);
                }

                g.setColor(13, 12, 5);
                g.drawLine(boltX - 1, 4 + 30 * (curtainFrame - 10), boltX + 1, 4 + 30 * (curtainFrame - 10));
                g.drawLine(boltX - 2, 3 + 30 * (curtainFrame - 10), boltX - 2, 3 + 30 * (curtainFrame - 10));
                g.drawLine(boltX + 2, 3 + 30 * (curtainFrame - 10), boltX + 2, 3 + 30 * (curtainFrame - 10));
                g.drawLine(boltX - 3, 2 + 30 * (curtainFrame - 10), boltX - 3, 2 + 30 * (curtainFrame - 10));
                g.drawLine(boltX + 3, 2 + 30 * (curtainFrame - 10), boltX + 3, 2 + 30 * (curtainFrame - 10));
                g.drawLine(boltX - 4, 1 + 30 * (curtainFrame - 10), boltX - 4, 1 + 30 * (curtainFrame - 10));
                g.drawLine(boltX + 4, 1 + 30 * (curtainFrame - 10), boltX + 4, 1 + 30 * (curtainFrame - 10));
                g.drawLine(boltX - 4, 0 + 30 * (curtainFrame - 10), boltX - 4, 0 + 30 * (curtainFrame - 10));
                g.drawLine(boltX + 4, 0 + 30 * (curtainFrame - 10), boltX + 4, 0 + 30 * (curtainFrame - 10));
                g.setColor(51, 48, 13);
                g.drawLine(boltX - 1, 3 + 30 * (curtainFrame - 10), boltX + 1, 3 + 30 * (curtainFrame - 10));
                g.drawLine(boltX - 2, 2 + 30 * (curtainFrame - 10), boltX - 2, 2 + 30 * (curtainFrame - 10));
                g.drawLine(boltX + 2, 2 + 30 * (curtainFrame - 10), boltX + 2, 2 + 30 * (curtainFrame - 10));
                g.drawLine(boltX - 3, 1 + 30 * (curtainFrame - 10), boltX - 3, 1 + 30 * (curtainFrame - 10));
                g.drawLine(boltX + 3, 1 + 30 * (curtainFrame - 10), boltX + 3, 1 + 30 * (curtainFrame - 10));
                g.setColor(131, 123, 31);
                g.drawLine(boltX - 1, 2 + 30 * (curtainFrame - 10), boltX - 1, 2 + 30 * (curtainFrame - 10));
                g.drawLine(boltX + 1, 2 + 30 * (curtainFrame - 10), boltX + 1, 2 + 30 * (curtainFrame - 10));
                g.setColor(209, 196, 50);
                g.drawLine(boltX, 2 + 30 * (curtainFrame - 10), boltX, 2 + 30 * (curtainFrame - 10));
                g.drawLine(boltX - 2, 1 + 30 * (curtainFrame - 10), boltX - 2, 1 + 30 * (curtainFrame - 10));
                g.drawLine(boltX + 2, 1 + 30 * (curtainFrame - 10), boltX + 2, 1 + 30 * (curtainFrame - 10));
                g.setColor(255, 239, 61);
                g.drawLine(boltX - 1, 1 + 30 * (curtainFrame - 10), boltX + 1, 1 + 30 * (curtainFrame - 10));
                g.drawLine(boltX - 2, 0 + 30 * (curtainFrame - 10), boltX + 2, 0 + 30 * (curtainFrame - 10));
                g.setColor(106, 99, 25);
                g.drawLine(boltX - 3, 0 + 30 * (curtainFrame - 10), boltX - 3, 0 + 30 * (curtainFrame - 10));
                g.drawLine(boltX + 3, 0 + 30 * (curtainFrame - 10), boltX + 3, 0 + 30 * (curtainFrame - 10));
                g.setColor(13, 12, 5);
                g.fillRect(boltX - 4, 0, 1, 30 * (curtainFrame - 10));
                g.fillRect(boltX + 4, 0, 1, 30 * (curtainFrame - 10));
                g.setColor(209, 196, 50);
                g.fillRect(boltX - 3, 0, 1, 30 * (curtainFrame - 10));
                g.fillRect(boltX + 3, 0, 1, 30 * (curtainFrame - 10));
                g.setColor(255, 239, 61);
                g.fillRect(boltX - 2, 0, 5, 30 * (curtainFrame - 10));
            } else if (curtainFrame <= strikeFrame + effectFrames) {
                RandomSource.fillRect(g, 0, 0, 176, 220, 0);
                SpriteSet.getSet(0).drawFrame(g, boltX, boltY, 41, 0, 0);
                if (curtainFrame <= strikeFrame + effectFrames) {
                    if (curtainFrame == strikeFrame + 18 || curtainFrame == strikeFrame + 20
                            || curtainFrame == strikeFrame + 22) {
                        RandomSource.fillRect(g, 0, 0, 176, 220, 16777215);
                    }

                    effect.drawFrame(g, boltX, boltY - 50, 24,
                            curtainFrame - strikeFrame - 1, 0);
                }
            } else {
                Sprite.sharedInstance.lightningRunning = false;
                Sprite.sharedInstance.lightningStruck = true;
                inputLocked = false;
                view.host.resetKeys();
            }

            // Advances only on frames where the sequence was not held by the early returns above.
            ++curtainFrame;
        }
    }

    /**
     * Fills choiceLabels for menu types 0 to 5. Any other type keeps the previous labels, and in
     * every case the dialog cursor returns to the first entry.
     */
    public final void setMenuLabels(int menuType) {
        switch (menuType) {
            case 0:
                (choiceLabels = new String[2])[0] = "接受";
                choiceLabels[1] = "放弃";
                break;
            case 1:
                (choiceLabels = new String[3])[0] = "铸造";
                choiceLabels[1] = "合成";
                choiceLabels[2] = "离开";
                break;
            case 2:
                (choiceLabels = new String[3])[0] = "购买";
                choiceLabels[1] = "卖出";
                choiceLabels[2] = "离开";
                break;
            case 3:
                (choiceLabels = new String[2])[0] = "战斗";
                choiceLabels[1] = "离开";
                break;
            case 4:
                (choiceLabels = new String[2])[0] = "技能";
                choiceLabels[1] = "离开";
                break;
            case 5:
                (choiceLabels = new String[2])[0] = "镶嵌";
                choiceLabels[1] = "离开";
                break;
            default:
                break;
        }

        RandomSource.dialogCursor = 0;
    }

    /**
     * Closes both the menu and the choice list and unlocks input. TaskHandler.dialogOpen is left
     * true, and the argument is not read.
     */
    public final void closeDialog(boolean flag) {
        TaskHandler.dialogOpen = true;
        menuOpen = false;
        choiceOpen = false;
        inputLocked = false;
    }

    /**
     * The listed level ids return false, and render then hides the elite health bar; every other
     * id, including -1, returns true.
     */
    public static boolean isPlayableLevel() {
        switch (currentLevelId) {
            case 17:
            case 18:
            case 19:
            case 31:
            case 33:
            case 34:
            case 36:
            case 46:
                return false;
            default:
                return true;
        }
    }

    /**
     * A duration of 0 or less makes the message persistent until clearMessage. For example,
     * showMessage(lines, 0) followed by showMessage(other, 10) keeps showing the first lines.
     */
    public static void showMessage(String[] lines, int duration) {
        if (messagePersistent) {
            return;
        }

        messageLines = lines;
        messageTimer = duration;
        if (duration <= 0) {
            messagePersistent = true;
        }

    }

    public static void clearMessage() {
        messagePersistent = false;
        messageTimer = 0;
    }

    /**
     * Rebuilds the level's actors from the tables read by loadStage. It detaches every pooled
     * sprite, clears the slot and script flags, spawns the initial units, restores tasks and the
     * stage, places and centres on actors[0], spawns the starting cell's occupants, and finally
     * sets up the title, its colour and any automatic start action.
     */
    public final void loadLevel() {
        if (GameCanvas.hashMismatch14()) {
            return;
        }

        // Detaching every pool entry makes all of them available to spawnActor again, including
        // entries left over from the previous level.
        for (int i = 0; i < actorPools.length; ++i) {
            for (int j = 0; actorPools[i] != null && j < actorPools[i].length; ++j) {
                actorPools[i][j].attached = false;
            }
        }

        for (int i = 0; i < slotDisabled.length; ++i) {
            slotDisabled[i] = false;
        }

        for (int i = 0; i < eventTriggered.length; ++i) {
            eventTriggered[i] = false;
        }

        for (int i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }

        for (int i = 0; i < sortedActors.length; ++i) {
            sortedActors[i] = null;
        }

        for (int i = 0; i < initUnitCount; ++i) {
            spawnActor(-1, initialUnitIds[i]);
        }

        taskManager.restoreTasks(currentLevelId);
        Sprite.sharedInstance.loadStage(currentLevelId);
        // actors[0] must have been filled by the initial spawns or by
        // Sprite.sharedInstance.loadStage, because it becomes the camera target and is
        // dereferenced next.
        selectedActor = actors[0];
        Sprite player = actors[0];
        if (startCellX != 0 || startCellY != 0) {
            // Cells are converted to pixels and then to fixed point, since multiplication binds
            // tighter than shift. Cell (3, 5) with a hypothetical cellWidth of 16 gives posX = 48
            // << 10 = 49152. With both coordinates 0, the loaded position is kept.
            player.posX = startCellX * mapView.cellWidth << 10;
            player.posY = startCellY * mapView.cellHeight << 10;
            Sprite.sharedInstance.setFacing(startFacing);
        }

        GameScreen host = view.getHost();
        host.centerOn(actors[0], mapView.getPixelWidth(), mapView.getPixelHeight());
        int viewX = host.cameraX >> 10;
        int viewY = host.cameraY >> 10;
        mapView.setOffset(viewX, viewY);
        mapView.invalidate();
        // Same row-major cell formula as updateScene, so that the first cell change compares
        // against the right lists.
        int cell = viewY / tileHeight * (mapView.getPixelWidth() / tileWidth) + viewX / tileWidth;

        for (int i = 0; cellOccupants[cell] != null && i < cellOccupants[cell].length; ++i) {
            spawnActor(-1, cellOccupants[cell][i]);
        }

        currentCell = cell;
        resetScene();
        titleVisible = true;
        // Together with titleVisible, this starts the title animation after a three-frame delay.
        transitionFrame = -3;
        Monster.paused = false;
        Sprite.sharedInstance.killCount = 0;
        Sprite.sharedInstance.killTotal = 0;
        pauseRequested = false;
        GameScreen2.categoryIndex = 0;
        Sprite.sharedInstance.cheatLocked = false;
        Sprite.sharedInstance.pickCount = 0;
        messagePersistent = false;
        messageTimer = 0;
        StringTable table;
        (table = StringTable.getInstance()).load("/res/string.bin", 4);
        String[][] levelNames = StringTable.readStringTable();
        table.load("/res/string.bin", 14);
        int[][] levelRanks = StringTable.readIntTable();

        search:
        for (int i = 0; i < levelNames.length; ++i) {
            for (int j = 1; j < levelNames[i].length && !levelNames[i][j].equals(""); ++j) {
                if (Integer.parseInt(levelNames[i][j]) == currentLevelId) {
                    levelTitle = "【" + levelNames[i][0] + "】";
                    break search;
                }
            }
        }

        int index = 0;
        titleColorIndex = 0;

        // In int table 14, row 0 holds level ids and row 1 their ranks. A level that is missing
        // from the table keeps titleColorIndex 0.
        for (; index < levelRanks[0].length && levelRanks[0][index] != currentLevelId; ++index) {
        }

        if (index < levelRanks[0].length) {
            if (levelRanks[1][index] > Sprite.sharedInstance.playerLevel + 3) {
                titleColorIndex = 2;
            } else if (levelRanks[1][index] < Sprite.sharedInstance.playerLevel - 3) {
                titleColorIndex = 0;
            } else {
                titleColorIndex = 1;
            }
        }

        boolean autoStart;
        switch (currentLevelId) {
            case 0:
            case 51:
            case 53:
            case 54:
            case 55:
            case 59:
                autoStart = true;
                break;
            default:
                autoStart = false;
                break;
        }

        // The listed levels and the battle level dispatch action 0 as soon as they load.
        if (autoStart || isBattleScene()) {
            Sprite.sharedInstance.dispatchAction(0);
        }

    }

    /**
     * Non-enemy kinds always count as outside. Enemy kinds count as outside only when
     * their pixel position leaves the 176x220 view; the edges count as inside.
     */
    private boolean isOutsideView(Sprite actor) {
        int left = view.host.cameraX >> 10;
        int top = view.host.cameraY >> 10;
        int right = left + 176;
        int bottom = top + 220;
        int x = actor.posX >> 10;
        int y = actor.posY >> 10;
        return !actor.isEnemyKind()
                ? true
                : (x < left || x > right || y < top || y > bottom);
    }

    /**
     * Takes the first unattached entry of the type's pool and returns null if every entry is
     * attached or the pool is absent. A negative type is read from byte 0 of the slot's record,
     * which needs slot >= 0. A negative slot binds the entry to the first free index from
     * slotCount upward and resets it. A fixed slot binds it there and loads the record unless the
     * slot is disabled, overwriting actors[slot] without detaching the previous occupant;
     * updateScene checks for null first.
     */
    public final Sprite spawnActor(int type, int slot) {
        Sprite pooled = null;
        if (type < 0) {
            type = slotRecords[slot][0];
        }

        if (actorPools[type] == null) {
            return null;
        }

        int i;
        for (i = 0; i < actorPools[type].length
                && (pooled = actorPools[type][i]).attached; ++i) {
        }

        if (i < actorPools[type].length) {
            if (slot < 0) {
                for (int index = slotCount; index < actors.length; ++index) {
                    if (actors[index] == null) {
                        actors[index] = pooled.bindToWorld(this, index);
                        actors[index].reset();
                        // The returned value is the pool entry, while actors[index] holds the
                        // result of bindToWorld.
                        return pooled;
                    }
                }
                return null;
            }

            if (!slotDisabled[slot]) {
                actors[slot] = pooled.bindToWorld(this, slot);
                actors[slot].load(slotRecords[slot]);
                return pooled;
            }
        }

        return null;
    }

    /**
     * Detaches the actor so its pool entry can be reused and frees the slot. A fixed slot can be
     * spawned again on the next cell entry.
     */
    public final void removeActor(int index) {
        if (actors[index] == null) {
            return;
        }

        actors[index].attached = false;
        actors[index] = null;
    }

    /**
     * Unlike removeActor, an unspawned actor also disables its slot, so re-entering its cell does
     * not spawn it again until loadLevel clears slotDisabled. For an unspawned actor, index must
     * be a fixed slot below slotCount.
     */
    public final void releaseActor(int index) {
        if (actors[index] == null) {
            return;
        }

        actors[index].attached = false;
        if (!actors[index].isSpawnedActor()) {
            slotDisabled[index] = true;
        }

        actors[index] = null;
    }

    /**
     * Drops the level tables. Pools whose sprite set SpriteSet.isLoaded(i, 1) reports as loaded
     * survive for the next level. Afterwards actors and the cell tables are null, so updateScene
     * and render need a fresh loadStage and loadLevel.
     */
    public final void dispose() {
        inputLocked = false;
        mapView.release();
        mapView = null;

        for (int i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }

        actors = null;

        for (int i = 0; i < sortedActors.length; ++i) {
            sortedActors[i] = null;
        }

        sortedActors = null;

        for (int i = 0; i < actorPools.length; ++i) {
            if (!SpriteSet.isLoaded(i, 1) && actorPools[i] != null) {
                for (int j = 0; j < actorPools[i].length; ++j) {
                    actorPools[i][j] = null;
                }

                actorPools[i] = null;
            }
        }

        for (int i = 0; i < cellScripts.length; ++i) {
            cellScripts[i] = null;
        }

        cellScripts = null;

        for (int i = 0; i < cellOccupants.length; ++i) {
            cellOccupants[i] = null;
        }

        cellOccupants = null;

        for (int i = 0; i < slotRecords.length; ++i) {
            slotRecords[i] = null;
        }

        slotRecords = null;

        for (int i = 0; i < scriptData.length; ++i) {
            scriptData[i] = null;
        }

        scriptData = null;
        eventTriggered = null;
        slotDisabled = null;
        initialUnitIds = null;
    }

    /**
     * A pool that already has at least count entries is kept; otherwise it is replaced by count
     * fresh sprites. For example, pool 35 with 10 entries stays as it is for a request of 5, but
     * is rebuilt for a request of 12.
     */
    private static void initPool(int typeId, int count) {
        if (actorPools[typeId] != null && actorPools[typeId].length >= count) {
            return;
        }

        actorPools[typeId] = new Sprite[count];

        for (int i = 0; i < count; ++i) {
            actorPools[typeId][i] = Sprite.create(typeId, SpriteSet.getSet(typeId));
        }
    }

    /**
     * Loads one slice of shared resources per call, for a stepped loading screen. Steps 9 and
     * unknown steps do nothing, and only step 16, the last, returns true.
     */
    public static boolean loadResources(int step) {
        switch (step) {
            case 0:
                SpriteSet.preload(0, 1);
                initPool(0, 1);
                SpriteSet.preload(34, 1);
                break;
            case 1:
                SpriteSet.preload(64, 1);
                break;
            case 2:
                hudFrameSprite = Sprite2.loadSprite(19, 1);
                break;
            case 3:
                panelSprite = Sprite2.loadSprite(21, 1);
                toolbarSprite = Sprite2.loadSprite(18, 1);
                cursorSprite = Sprite2.loadSprite(22, 1);
                break;
            case 4:
                arrowSprite = Sprite2.loadSprite(20, 1);
                buttonSprite = Sprite2.loadSprite(29, 1);
                break;
            case 5:
                skillIconSprite = Sprite2.loadSprite(30, 1);
                markerSprite = Sprite2.loadSprite(47, 1);
                footerSprite = Sprite2.loadSprite(26, 1);
                break;
            case 6:
                SpriteSet.preload(35, 1);
                initPool(35, 10);
                break;
            case 7:
                backgroundImage = ByteReader.loadImage("/res/cg.bin", 0);
                break;
            case 8:
                badgeSprite = Sprite2.loadSprite(46, 1);
                break;
            case 10:
                SpriteSet.preload(70, 2);
                break;
            case 11:
                SpriteSet.preload(74, 1);
                SpriteSet.preload(77, 1);
                SpriteSet.preload(74, 1);
                SpriteSet.preload(77, 1);
                tabSprite = Sprite2.loadSprite(74, 1);
                break;
            case 12:
                // String tables 8 and 2 are loaded one after the other before loadEquipInfo.
                StringTable table;
                (table = StringTable.getInstance()).load("/res/string.bin", 8);
                table.load("/res/string.bin", 2);
                GameCanvas.loadEquipInfo();
                break;
            case 13:
                GameScreen2.soundManager = SoundLoader.load(1, "/res/sound.bin", 9);
                break;
            case 14:
                SpriteSet.preload(48, 1);
                StringTable.instance.load("/res/string.bin", 16);
                eliteNames = StringTable.readStringTable();
                break;
            case 15:
                SpriteSet.preload(26, 1);
                initPool(26, 20);
                SpriteSet.preload(48, 1);
                initPool(48, 14);
                break;
            case 16:
                StringTable.instance.load("/res/string.bin", 12);
                goldDropTable = StringTable.readIntTable();
                StringTable.instance.load("/res/string.bin", 13);
                dropTierTable = StringTable.readIntTable();
                StringTable.instance.load("/res/string.bin", 3);
                itemTable = StringTable.readIntTable();
                // One row of enemy stats is read per entry 0 to 13 of the enemy resource.
                enemyStats = new int[14][];

                for (int i = 0; i < 14; ++i) {
                    StringTable.instance.load("/res/enemy.bin", i);
                    enemyStats[i] = StringTable.readIntRow();
                }

                return true;
            default:
                break;
        }
        return false;
    }

    public static void releaseBackground() {
        if (backgroundImage != null) {
            backgroundImage = null;
        }

    }

    /**
     * Builds a level in three calls: step 0 creates the instance and map and reads the scene
     * header, step 1 reads the units, scripts, slots and cell lists and fills the pools, and step
     * 2 records the level id and creates the task handler. Only step 2 returns true; steps 0 and 1
     * and any exception return false, and an exception is printed.
     */
    public static boolean loadStage(GameScreen2 screen, int levelId, int step) {
        try {
            switch (step) {
                case 0: {
                    instance = new GameScene();
                    instance.mapView = new TileMap(176, 198);
                    instance.view = screen;
                    sceneStream = ByteReader.open("/res/scene.bin", levelId);
                    // The header starts with two shorts for the cell width and height in pixels,
                    // then a format byte. Format 2 adds two bytes, the second of which is the
                    // second tile layer; one more byte is skipped before the tile set byte.
                    instance.tileWidth = ByteReader.readShort(sceneStream);
                    instance.tileHeight = ByteReader.readShort(sceneStream);
                    byte secondLayer = 0;
                    int format;
                    if ((format = sceneStream.read()) == 2) {
                        ByteReader.readByte(sceneStream);
                        secondLayer = ByteReader.readByte(sceneStream);
                    }

                    ByteReader.readByte(sceneStream);
                    byte tileSet = ByteReader.readByte(sceneStream);
                    instance.mapView.load(tileSet, secondLayer, format);
                    break;
                }
                case 1: {
                    // Each unit kind marks its sprite set in the cache before the cache is aged
                    // and unused sets are evicted, so sets used by this level stay loaded.
                    unitKindCount = sceneStream.read();

                    for (int i = 0; i < unitKindCount; ++i) {
                        unitCounts[i][0] = ByteReader.readByte(sceneStream);
                        SpriteSet.setCacheState(unitCounts[i][0], 3);
                        unitCounts[i][1] = ByteReader.readByte(sceneStream);
                        // The pool size is an unsigned byte: -56 becomes 200.
                        if (unitCounts[i][1] < 0) {
                            unitCounts[i][1] += 256;
                        }
                    }

                    SpriteSet.ageCache();
                    SpriteSet.evictUnused();
                    byte scriptCount;
                    scriptData = new byte[scriptCount = ByteReader.readByte(sceneStream)][];
                    eventTriggered = new boolean[scriptCount];

                    for (int i = 0; i < scriptCount; ++i) {
                        // Each script record is read as its length byte plus 22 fixed bytes. For
                        // example, a length byte of 6 gives 28 bytes, enough for the fields at
                        // bytes 26 and 27.
                        int length = ByteReader.readByte(sceneStream);
                        length += 22;
                        scriptData[i] = new byte[length];
                        sceneStream.read(scriptData[i]);
                    }

                    // read() returns an unsigned count from 0 to 255, and the 50 extra slots hold
                    // actors spawned without a fixed slot.
                    actors = new Sprite[(slotCount = sceneStream.read()) + 50];
                    sortedActors = new Sprite[slotCount + 50];
                    slotRecords = new byte[slotCount][];
                    slotDisabled = new boolean[slotCount];

                    for (int i = 0; i < slotCount; ++i) {
                        // Each slot record is its length byte plus 7 bytes.
                        int length = ByteReader.readByte(sceneStream);
                        length += 7;
                        slotRecords[i] = new byte[length];
                        sceneStream.read(slotRecords[i]);
                    }

                    // Integer division: a 700x400 map with 176x198 cells gives 2 rows times 3
                    // columns = 6 cells, and any partial cell is dropped.
                    instance.mapCellCount = instance.mapView.getPixelHeight()
                            / instance.tileHeight
                            * (instance.mapView.getPixelWidth() / instance.tileWidth);
                    cellScripts = new byte[instance.mapCellCount][];

                    for (int i = 0; i < instance.mapCellCount; ++i) {
                        byte length;
                        if ((length = ByteReader.readByte(sceneStream)) > 0) {
                            cellScripts[i] = new byte[length];
                            sceneStream.read(cellScripts[i]);
                        }
                    }

                    // A negative or zero length byte leaves a cell's script list null, which
                    // updateScene skips.
                    initialUnitIds = new byte[initUnitCount = ByteReader.readByte(sceneStream)];
                    sceneStream.read(initialUnitIds);
                    cellOccupants = new byte[instance.mapCellCount][];

                    for (int i = 0; i < instance.mapCellCount; ++i) {
                        int length;
                        if ((length = sceneStream.read()) > 0) {
                            cellOccupants[i] = new byte[length];
                            sceneStream.read(cellOccupants[i]);
                        }
                    }

                    // Pools are created last, after preloading each unit kind's sprite set,
                    // because initPool creates sprites from SpriteSet.getSet.
                    for (int i = 0; i < unitKindCount; ++i) {
                        SpriteSet.preload(unitCounts[i][0], 2);
                        initPool(unitCounts[i][0], unitCounts[i][1]);
                    }

                    sceneStream.close();
                    sceneStream = null;
                    break;
                }
                case 2:
                    currentLevelId = levelId;
                    taskManager = new TaskHandler("/res/task.bin", levelId, instance);
                    return true;
                default:
                    break;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Draws the three stat rows (health, mp and exp), each with a bar and current/maximum numbers,
     * stacked 8 pixels apart. x is not used.
     */
    private static void drawHud(Graphics g, int x, int y) {
        hudFrameSprite.drawSprite(g, 0, y, 0);
        RandomSource.drawNumber(g, hudFrameSprite, 29, y + 28, Sprite.sharedInstance.playerLevel, 9, false, false);
        hudFrameSprite.drawSprite(g, 37, y + 4, 6);
        drawBar(g, 37, y + 4, 71, 4, Sprite.sharedInstance.health,
                Sprite.sharedInstance.stats[0], 256);
        RandomSource.drawNumber(g, hudFrameSprite, 69, y, Sprite.sharedInstance.health, 9, false, false);
        hudFrameSprite.drawSprite(g, 69, y, 19);
        RandomSource.drawNumber(g, hudFrameSprite, 78, y, Sprite.sharedInstance.stats[0], 9, false, true);
        hudFrameSprite.drawSprite(g, 37, y + 12, 7);
        drawBar(g, 37, y + 12, 71, 4, Sprite.sharedInstance.mp,
                Sprite.sharedInstance.stats[1], 256);
        RandomSource.drawNumber(g, hudFrameSprite, 69, y + 8, Sprite.sharedInstance.mp, 9, false, false);
        hudFrameSprite.drawSprite(g, 69, y + 8, 19);
        RandomSource.drawNumber(g, hudFrameSprite, 78, y + 8, Sprite.sharedInstance.stats[1], 9, false, true);
        hudFrameSprite.drawSprite(g, 37, y + 20, 8);
        drawBar(g, 37, y + 20, 71, 4, Sprite.sharedInstance.exp,
                Sprite.sharedInstance.expMax, 256);
        RandomSource.drawNumber(g, hudFrameSprite, 69, y + 16, Sprite.sharedInstance.exp, 9, false, false);
        hudFrameSprite.drawSprite(g, 69, y + 16, 19);
        RandomSource.drawNumber(g, hudFrameSprite, 78, y + 16, Sprite.sharedInstance.expMax, 9, false, true);
    }

    // darkens the empty part of a 71-pixel bar
    private static void drawBar(Graphics g, int x, int y, int width, int height, int value, int max, int color) {
        if (value == max) {
            return;
        }
        g.setColor(256);
        g.fillRect(x + value * 71 / max, y, 71 - value * 71 / max, 4);
    }

    /**
     * The clip height is font height * quests.length * animFrame / 3, which reveals the list a
     * third at a time. Lines are drawn until the first null quest, reusing the shared
     * messageBuffer.
     */
    private void drawTaskList(Graphics g, int y) {
        int lineCount = 0;

        for (int i = 0; i < Sprite.sharedInstance.quests.length; ++i) {
            ++lineCount;
        }

        g.setClip(0, 40, 176, g.getFont().getHeight() * lineCount
                * animFrame / 3);
        GameCanvas.messageBuffer.delete(0, GameCanvas.messageBuffer.length());

        for (int i = 0; i < Sprite.sharedInstance.quests.length
                && Sprite.sharedInstance.quests[i] != null; ++i) {
            GameCanvas.messageBuffer.append(Sprite.sharedInstance.quests[i].title);
            // Collect events show progress/itemCount; counter events show counter/limit.
            if (Sprite.sharedInstance.quests[i].isCollect()) {
                GameCanvas.messageBuffer.append("(");
                GameCanvas.messageBuffer.append(Sprite.sharedInstance.quests[i].progress);
                GameCanvas.messageBuffer.append("/");
                GameCanvas.messageBuffer.append(Sprite.sharedInstance.quests[i].itemCount);
                GameCanvas.messageBuffer.append(")");
            } else if (Sprite.sharedInstance.quests[i].isCounter()) {
                GameCanvas.messageBuffer.append("(");
                GameCanvas.messageBuffer.append(Sprite.sharedInstance.quests[i].counter);
                GameCanvas.messageBuffer.append("/");
                GameCanvas.messageBuffer.append(Sprite.sharedInstance.quests[i].limit);
                GameCanvas.messageBuffer.append(")");
            }

            g.setColor(16777165);
            g.drawString(GameCanvas.messageBuffer.toString(), 5, y, 20);
            y += g.getFont().getHeight();
            GameCanvas.messageBuffer.delete(0, GameCanvas.messageBuffer.length());
        }

        g.setClip(0, 0, 176, 220);
    }

    /**
     * Fades the screen to or from black. fillStep is 255 / frames with integer division: 10 frames
     * gives 25, so a fade-out draws alphas 0, 25 … 250 and ends on its 11th frame. frames must be
     * at least 1.
     */
    public static void startFade(int unused, boolean fadeIn, int frames) {
        flashColor = 0;
        fillActive = true;
        fillFadeIn = fadeIn;
        fillStep = 255 / frames;
        if (fillFadeIn) {
            fillAlpha = 255;
            return;
        }
        fillAlpha = 0;
    }

    /**
     * Starts a flash of the given length. The colour also becomes the fill colour, which render
     * uses on even remaining counts.
     */
    public static void startFlash(int frames, int color) {
        flashTimer = frames;
        flashColor = color;
        flashActive = true;
    }

    /**
     * Starts a shake lasting the given number of frames. The offset is set to 2 pixels whatever
     * amount is passed.
     */
    public static void startShake(int frames, int amount) {
        shakeTimer = frames;
        shakeAmount = 2;
    }

    /**
     * Only level 46 counts as the battle scene.
     */
    public static boolean isBattleScene() {
        switch (currentLevelId) {
            case 46:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only while a scripted scene runs inside the battle level; the lightning sequence uses
     * it to choose which activity holds it.
     */
    public static boolean isBattleActive() {
        return Sprite.sharedInstance.isSceneRunning() && isBattleScene();
    }

    public static void setFrameSkip(int frames) {
        frameSkip = frames;
    }
}
