/*
 * Carries out the commands of a level's task scripts and holds that level's list of ScriptRunner
 * objects. The constructor reads the list from a data stream, passing this handler to each runner,
 * and the command methods move actors, pan the camera, open dialogs, fade, flash, shake, play
 * sound and hand events to Sprite.sharedInstance. Progress moves between levels through the static
 * savedTasks vector: saveTasks stores each runner's index under a level, and restoreTasks writes
 * the indices back before giving each runner to the actor at its owner slot. The dialog commands
 * and dispatchCommand share static flags in GameScene, RandomSource and dialogOpen, so only one
 * dialog can be in progress at a time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Script command handlers. Most boolean methods return true when the command is complete and false
 * when it must be called again. Multi-call commands keep their progress in ScriptCommand.started
 * and ScriptCommand.countdown.
 */
public final class TaskHandler
{
    /**
     * Read by showDialog, openDialogWithId and command 8 of dispatchCommand; each of them sets it
     * back to false and resets RandomSource.dialogId to 0 when it sees true, so one true value is
     * used up by one of them.
     */
    public static boolean dialogOpen = false;
    /**
     * Scene that gives access to the camera host, map view, spawning and game start; set once by
     * the constructor.
     */
    private GameScene world;
    /**
     * Passed to loadTasks as the data path; id is passed as the level.
     */
    private String name;
    private int id;
    /**
     * Stays null when the id is listed in tasklessLevels or the data cannot be opened; an entry is null
     * if its record failed to parse.
     */
    private ScriptRunner[] tasks;
    // Sorted ids for which no task data is loaded
    private int[] tasklessLevels = new int[]{ 4, 13, 17, 18, 19, 21, 24, 25, 31, 33, 34, 36, 37, 41, 42, 43, 44, 45 };
    /**
     * One PairTable per saved level. It is static, so entries outlive this handler when the level
     * changes, until clearSavedTasks empties it; the capacity of 3 only sizes the Vector at first.
     */
    public static Vector savedTasks = new Vector(3);
    /**
     * Names are matched with compareTo(...) == 0, which is an exact string match.
     */
    private static String[] commandNames = new String[]{ "\u63a5\u53d7\u4efb\u52a1", "\u5b8c\u6210\u4efb\u52a1", "x", "y" };
    /**
     * Result of the last RandomSource.prepare call made while a dialog was opened.
     */
    public boolean multiPage;
    
    /**
     * Walks actor id toward (x, y). The first call gets from moveToward the number of steps the
     * walk takes and stores it as countdown, and each later call updates the actor once.
     * Coordinates are shifted left by 10 into the scaled units of posX, e.g. x = 3 becomes 3072.
     * The actor must be a MovingSprite, or the cast fails.
     */
    public final boolean moveActorTo(final int id, final int x, final int y, final ScriptCommand scriptCommand) {
        if (!scriptCommand.started) {
            if (GameScene.actors[id] != null) {
                scriptCommand.target = (MovingSprite)GameScene.actors[id];
                scriptCommand.countdown = scriptCommand.target.moveToward(x << 10, y << 10);
                scriptCommand.started = true;
            }
            else {
                // started stays false, so the move is retried on every call until the actor exists.
                System.out.println(new StringBuffer().append("id: ").append(id).append("moveActor \u672a\u6fc0\u6d3b").toString());
            }
        }
        else {
            // The count drops before the check, so a countdown of 1 ends on the first later call
            // without one more update.
            --scriptCommand.countdown;
            if (scriptCommand.countdown <= 0) {
                // An actor left in a non-zero action is stopped and set back to animation 0 in its
                // current facing; patrol sprites take their own animation setter.
                if (scriptCommand.target.actionIndex != 0) {
                    scriptCommand.target.velocityY = 0;
                    scriptCommand.target.velocityX = 0;
                    if (scriptCommand.target.usesPatrolAnimation()) {
                        ((PatrolSprite)scriptCommand.target).setPatrolAnimation(0, scriptCommand.target.facing);
                    }
                    else {
                        scriptCommand.target.setAnimation(0, scriptCommand.target.facing);
                    }
                }
                // The command is reset so the same ScriptCommand can start a new move, and the
                // input lock held during the walk is released.
                scriptCommand.started = false;
                scriptCommand.target = null;
                GameScene.inputLocked = false;
                return true;
            }
            // Input stays locked on every call while the walk runs.
            if (!GameScene.inputLocked) {
                GameScene.inputLocked = true;
            }
            scriptCommand.target.update();
        }
        return false;
    }
    
    /**
     * Plays action on actor id once through to its end. The first call sets the action, and each
     * later call advances one frame until isAnimationDone reports true. Both completion branches
     * clear animFinished, so the actor can report a later animation as finished.
     */
    public final boolean runActorStep(final int id, final int action, final ScriptCommand scriptCommand) {
        if (!scriptCommand.started) {
            scriptCommand.actor = GameScene.actors[id];
            scriptCommand.actor.setAction(action);
            scriptCommand.started = true;
        }
        else {
            if (scriptCommand.actor.isAnimationDone()) {
                // Moving sprites are also returned to animation 0 when their action is non-zero;
                // other sprites keep their last frame.
                if (scriptCommand.actor instanceof MovingSprite) {
                    scriptCommand.target = (MovingSprite)scriptCommand.actor;
                    if (scriptCommand.target.action != 0) {
                        scriptCommand.target.setAnimation(0, scriptCommand.target.facing);
                    }
                    scriptCommand.started = false;
                    scriptCommand.target.animFinished = false;
                    scriptCommand.target = null;
                    scriptCommand.actor = null;
                }
                else {
                    scriptCommand.started = false;
                    scriptCommand.actor.animFinished = false;
                    scriptCommand.actor = null;
                }
                return true;
            }
            // After the advance, a finished animation is clamped to its last frame and held there
            // until the next call reports completion.
            scriptCommand.actor.advanceFrame();
            if (scriptCommand.actor.isAnimationDone()) {
                scriptCommand.actor.frameIndex = scriptCommand.actor.frameCount - 1;
            }
        }
        return false;
    }
    
    /**
     * A non-zero paused sets scenePaused and zero clears it; the second argument is not read.
     */
    public final boolean setPaused(final int paused, final int unused) {
        GameScene.scenePaused = (paused != 0);
        return true;
    }
    
    /**
     * Sets the camera target to (x << 10, y << 10) and completes only once the host's isAtBounds
     * check passes for the current map width and height; until then it returns false and sets the
     * same target again on the next call.
     */
    public final boolean moveCameraTo(final int x, final int y) {
        this.world.view.host.setTarget(x << 10, y << 10);
        if (this.world.view.host.isAtBounds(this.world.getMapWidth(), this.world.getMapHeight())) {
            return true;
        }
        return false;
    }
    
    /**
     * Clears the camera target and completes on the same call.
     */
    public final boolean resetCamera() {
        this.world.view.host.clearTarget();
        return true;
    }
    
    /**
     * Opens a dialog and then waits. A call while menuOpen is true does nothing and returns false;
     * a call with menuOpen false and dialogOpen false opens the dialog again; it completes only on
     * a call where menuOpen is false and dialogOpen is true.
     */
    public final boolean showDialog(final int dialogId, final String text, final String title) {
        if (GameScene.menuOpen) {
            return false;
        }
        if (!TaskHandler.dialogOpen) {
            if (!GameScene.inputLocked) {
                GameScene.inputLocked = true;
            }
            RandomSource.dialogId = dialogId;
            String dialogText;
            // Text shorter than 3 characters is rebuilt as first character, space, second
            // character, e.g. "ab" becomes "a b". It needs at least 2 characters, since
            // substring(1, 2) throws on a shorter string.
            if (text.length() < 3) {
                dialogText = new StringBuffer().append(text.substring(0, 1)).append(" ").append(text.substring(1, 2)).toString();
            }
            else {
                dialogText = text;
            }
            RandomSource.text = dialogText;
            RandomSource.title = title;
            RandomSource.open();
            // multiPage records whether the text runs past its first page; the command still waits
            // either way.
            if (!RandomSource.prepare(GameScreen.currentGraphics, 2)) {
                this.multiPage = false;
            }
            else {
                this.multiPage = true;
            }
            // Setting menuOpen makes the following calls return early until it is cleared;
            // pauseRequested and categoryIndex are reset and the host keys cleared before the wait
            // starts.
            GameScene.menuOpen = true;
            GameScene.pauseRequested = false;
            GameScreen2.categoryIndex = 0;
            this.world.view.host.resetKeys();
            return false;
        }
        // On completion the dialog id is cleared along with dialogOpen, so the next dialog command
        // starts from a clean state.
        RandomSource.dialogId = 0;
        TaskHandler.dialogOpen = false;
        return true;
    }
    
    /**
     * Calls releaseFromLayer on actor id and completes on the same call.
     */
    public final boolean activateActor(final int id, final int keepTarget, final ScriptCommand scriptCommand) {
        if (GameScene.actors[id] != null) {
            // A nonzero keepTarget also keeps the actor as the command target. A missing actor is
            // skipped and the command still completes.
            if (keepTarget != 0) {
                scriptCommand.target = (MovingSprite)GameScene.actors[id];
            }
            GameScene.actors[id].releaseFromLayer();
        }
        return true;
    }
    
    /**
     * Spawns an actor of type through the world and places it with action at (x, y). An x of 0
     * takes the x of Sprite.sharedInstance, converted with >> 10, e.g. posX 5120 gives 5; y is
     * never defaulted. Enemy-kind spawns also get stats from type and level. A null spawn is
     * skipped, and the command completes either way.
     */
    public final boolean spawnActor(final int type, final int action, final int x, final int y, final int level, final ScriptCommand scriptCommand) {
        scriptCommand.target = (MovingSprite)this.world.spawnActor(type, -1);
        if (scriptCommand.target != null) {
            int spawnX;
            if (x == 0) {
                spawnX = Sprite.sharedInstance.posX >> 10;
            }
            else {
                spawnX = x;
            }
            scriptCommand.target.placeAt(action, spawnX, y);
            if (scriptCommand.target.isEnemyKind()) {
                ((Hero)scriptCommand.target).initStats(type, level);
            }
        }
        return true;
    }
    
    /**
     * Switches to level. It stores the start cell and facing, saves the current tasks unless
     * skipSave is non-zero, then sets the new level and calls startGame. The save must come before
     * GameScreen2.level is overwritten, because saveTasks keys the entry by the level it is given.
     */
    public final boolean setSceneState(final int level, final int startCellX, final int startCellY, final int startFacing, final int skipSave) {
        GameScene.startCellX = startCellX;
        GameScene.startCellY = startCellY;
        // Facings 0 to 2 are kept as given; any other value is stored as Integer.MIN_VALUE.
        switch (startFacing) {
            case 0:
            case 1:
            case 2: {
                GameScene.startFacing = startFacing;
                break;
            }
            default: {
                GameScene.startFacing = Integer.MIN_VALUE;
                break;
            }
        }
        if (skipSave == 0) {
            GameScene.taskManager.saveTasks(GameScreen2.level);
        }
        GameScreen2.level = level;
        this.world.view.startGame();
        return true;
    }
    
    /**
     * Mode 0 shows text in slot at once, mode 1 runs a timed briefing overlay, and mode 2 sets
     * GameScreen2.state to 26 and completes on the next call. Any other mode returns false on
     * every call.
     */
    public final boolean runDialogStep(final int mode, final int slot, final String text, final ScriptCommand scriptCommand) {
        switch (mode) {
            case 0: {
                Sprite.sharedInstance.showText(text, slot, 13952711, false);
                return true;
            }
            case 1: {
                if (!scriptCommand.started) {
                    GameScene.overlayVisible = true;
                    GameCanvas.questStep = 3;
                    GameCanvas.animTick = 0;
                    // Integer division, so any remainder of 116 over the glyph width is dropped.
                    final int charsPerLine = 116 / GameCanvas.glyphWidth;
                    if (slot != 0) {
                        // A non-zero slot takes its text from row 0 of string table 7 at index
                        // slot, and the text argument is not used.
                        StringTable.instance.load("/res/string.bin", 7);
                        GameCanvas.briefing = StringTable.readStringTable()[0][slot];
                    }
                    else {
                        GameCanvas.briefing = text;
                    }
                    // Rounds up the number of lines, e.g. 25 characters at 12 per line gives 24 /
                    // 12 + 1 = 3. An empty briefing gives -1 / 12 + 1 = 1, because Java division
                    // truncates toward zero.
                    final int lineCount = (GameCanvas.briefing.length() - 1) / charsPerLine + 1;
                    final int textHeight = lineCount * GameScreen.fontHeight;
                    // Slot 1 waits (textHeight + 140) / 3 - 6 calls, e.g. height 45 gives 185 / 3
                    // - 6 = 55. Slot 2 waits (textHeight + 160) / 3 + 15, e.g. 205 / 3 + 15 = 83.
                    // Any other slot leaves countdown at its earlier value.
                    if (slot == 1) {
                        scriptCommand.countdown = (textHeight + 220 - 30 - 50) / 3 - 6;
                        GameCanvas.compact = false;
                    }
                    else if (slot == 2) {
                        scriptCommand.countdown = (textHeight + 220 - 60) / 3 + 15;
                        GameCanvas.compact = true;
                    }
                    scriptCommand.started = true;
                    break;
                }
                // Each later call counts down; at 0 the overlay is hidden and the current level
                // decides what follows.
                --scriptCommand.countdown;
                if (scriptCommand.countdown <= 0) {
                    scriptCommand.started = false;
                    GameScene.overlayVisible = false;
                    // Level 0 goes on to level 1: tasks are saved under the current level first,
                    // then startGame runs with the scene unpaused and skipDraw set. Level 59
                    // restarts the game and resets questCursor and scrollSpeed. Any other level
                    // only hides the overlay.
                    if (GameScene.currentLevelId == 0) {
                        GameScene.taskManager.saveTasks(GameScreen2.level);
                        GameScreen2.level = 1;
                        this.world.view.startGame();
                        GameScene.scenePaused = false;
                        GameScene.skipDraw = true;
                    }
                    else if (GameScene.currentLevelId == 59) {
                        this.world.view.restartGame();
                        GameCanvas.questCursor = -1;
                        GameCanvas.scrollSpeed = 1;
                    }
                    return true;
                }
                break;
            }
            case 2: {
                // The second call completes; the first stores the text and quest details and
                // returns false.
                if (scriptCommand.started) {
                    scriptCommand.started = false;
                    return true;
                }
                scriptCommand.started = true;
                GameCanvas.briefing = text;
                // The review names the main quest and shows its text.
                if (Sprite.sharedInstance.quests[0] != null) {
                    GameCanvas.missionName = Sprite.sharedInstance.quests[0].title;
                    GameCanvas.missionText = Sprite.sharedInstance.quests[0].text;
                }
                GameScreen2.state = 26;
                return false;
            }
        }
        return false;
    }
    
    /**
     * Runs a numbered command with up to four arguments; only command 8 takes two calls. When
     * GameCanvas.hashMismatch14() is true nothing runs and false is returned, so the command is
     * tried again. Unlisted numbers, such as 6, complete without effect.
     */
    public final boolean dispatchCommand(final int command, final int arg1, final int arg2, final int arg3, final int arg4, final Screen screen, final ScriptCommand scriptCommand) {
        if (GameCanvas.hashMismatch14()) {
            return false;
        }
        switch (command) {
            case 0: {
                // An arg1 of 1 sets the global ScriptReader.endAnyRequested flag; any other value
                // ends only the block at the current index of the screen's own task.
                if (arg1 != 1) {
                    final ScriptRunner task = screen.getTask();
                    task.blocks[task.index].endRequested = true;
                    break;
                }
                ScriptReader.endAnyRequested = true;
                break;
            }
            case 2: {
                Sprite.sharedInstance.setSceneMode(arg1);
                break;
            }
            case 1: {
                Sprite.sharedInstance.setTaskFlag(arg1, arg2, arg3);
                break;
            }
            case 3: {
                final int level = arg1;
                final int layer = arg2;
                final int visible;
                // visible is arg4 reduced to 0 or 1; a non-zero arg4 marks quest (level, layer)
                // finished before the index is set.
                if ((visible = ((arg4 != 0) ? 1 : 0)) != 0) {
                    Sprite.sharedInstance.markQuestFinished(level, layer);
                }
                // For the current level, the actor in slot layer gets task index arg3 directly
                // and, when visible, is marked; it must be a Screen, and a PatrolSprite when
                // marked. For other levels the index goes to setTaskParam.
                if (level == GameScene.currentLevelId) {
                    final Screen target;
                    (target = (Screen)this.world.getActor(layer)).getTask().index = arg3;
                    if (visible != 0) {
                        ((PatrolSprite)target).setMarked();
                        break;
                    }
                    break;
                }
                else {
                    Sprite.sharedInstance.setTaskParam(level, layer, arg3);
                    break;
                }
            }
            case 7: {
                Sprite.sharedInstance.phase = arg1;
                break;
            }
            case 9: {
                GameScene.inputLocked = false;
                GameScene.scenePaused = false;
                break;
            }
            case 10: {
                Sprite.sharedInstance.setSoundId(arg1);
                break;
            }
            case 4: {
                Sprite.sharedInstance.startLightning(arg1);
                break;
            }
            // The first call pauses actors, sets pendingCheck when arg1 is 1, and returns false;
            // the second clears any pending dialogOpen and completes.
            case 8: {
                if (!scriptCommand.started) {
                    Sprite.sharedInstance.pauseActors();
                    switch (arg1) {
                        case 1: {
                            this.world.pendingCheck = true;
                            break;
                        }
                    }
                    scriptCommand.started = true;
                    return false;
                }
                if (TaskHandler.dialogOpen) {
                    RandomSource.dialogId = 0;
                    TaskHandler.dialogOpen = false;
                }
                scriptCommand.started = false;
                break;
            }
            case 5: {
                Sprite.sharedInstance.musicId = arg1;
                break;
            }
        }
        return true;
    }
    
    /**
     * Map and camera commands; all but command 4 complete on the same call, and unknown commands
     * return false on every call.
     */
    public final boolean handleMapEvent(final int command, final int slot, final int x, final int y, final int keepPaused, final ScriptCommand scriptCommand) {
        switch (command) {
            case 0: {
                if (GameScene.actors[slot] != null) {
                    scriptCommand.target = (MovingSprite)GameScene.actors[slot];
                    // Both the current and the start position are set in scaled units, e.g. x = 4
                    // gives 4096.
                    scriptCommand.target.posX = (scriptCommand.target.startX = x << 10);
                    scriptCommand.target.posY = (scriptCommand.target.startY = y << 10);
                    if (scriptCommand.target.isEnemyKind() && GameScene.currentLevelId != 0) {
                        // Level 0 never resumes here; elsewhere only keepPaused == 0 resumes.
                        if (keepPaused == 0) {
                            ((Hero)scriptCommand.target).resume();
                        }
                    }
                    return true;
                }
                return true;
            }
            case 1: {
                // Requests a world check; a non-zero slot also sets skipNextCheck.
                this.world.pendingCheck = true;
                this.world.skipNextCheck = (slot != 0);
                return true;
            }
            case 2: {
                // Targets the camera at its current position, ignoring the result, then sets the
                // map view bounds from it. E.g. cameraX 10240 and cameraY 5120 give x from 10 to
                // 171 and y from 27 to 203.
                this.moveCameraTo(this.world.view.host.cameraX >> 10, this.world.view.host.cameraY >> 10);
                this.world.mapView.setBounds(this.world.view.host.cameraX >> 10, (this.world.view.host.cameraX >> 10) + 176 - 15, (this.world.view.host.cameraY >> 10) + 22, (this.world.view.host.cameraY >> 10) + 220 - 22);
                return true;
            }
            case 3: {
                this.resetCamera();
                // All four bounds are set to -1 together with clearing the camera target.
                this.world.mapView.setBounds(-1, -1, -1, -1);
                return true;
            }
            case 4: {
                // Completes only when no enemy-kind actor stands on an unblocked cell.
                int standing = 0;
                for (int i = 0; i < GameScene.actors.length; ++i) {
                    // Each call scans every actor slot again, so the command keeps returning false
                    // until the count is 0.
                    if (GameScene.actors[i] != null && GameScene.actors[i].isEnemyKind() && !this.world.mapView.isBlocked(GameScene.actors[i].posX >> 10, GameScene.actors[i].posY >> 10, true)) {
                        ++standing;
                    }
                }
                if (standing == 0) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Answers a named script query. The first name returns questAccepted as 1 or 0 and clears it,
     * so asking twice gives 0 until it is set again. The second returns 1 when completeTask
     * succeeds for the task number in arg. "x" and "y" return the position of
     * Sprite.sharedInstance converted with >> 10. Any other name gives 0.
     */
    public final int queryValue(final String name, final String arg, final Screen screen) {
        if (name.compareTo(TaskHandler.commandNames[0]) == 0) {
            final int accepted = Sprite.sharedInstance.questAccepted ? 1 : 0;
            Sprite.sharedInstance.questAccepted = false;
            return accepted;
        }
        if (name.compareTo(TaskHandler.commandNames[1]) == 0) {
            // arg must be a decimal integer; parseInt throws otherwise.
            if (Sprite.sharedInstance.completeTask(Integer.parseInt(arg), screen)) {
                return 1;
            }
            return 0;
        }
        else {
            if (name.compareTo(TaskHandler.commandNames[2]) == 0) {
                return Sprite.sharedInstance.posX >> 10;
            }
            if (name.compareTo(TaskHandler.commandNames[3]) == 0) {
                return Sprite.sharedInstance.posY >> 10;
            }
            return 0;
        }
    }
    
    /**
     * Checks only the first two names, so "x" and "y" are answered by queryValue but give false
     * here.
     */
    public final boolean isKnownCommand(final String name) {
        for (int i = 0; i < 2; ++i) {
            if (name.compareTo(TaskHandler.commandNames[i]) == 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only when soundOn is set, stops the current sound and plays track with loops; completes on
     * the same call either way.
     */
    public final boolean playSound(final int track, final int loops) {
        if (GameScreen2.soundOn) {
            GameScreen2.soundManager.stop();
            GameScreen2.soundManager.play(track, loops);
        }
        return true;
    }
    
    /**
     * Stops sound whenever a soundManager exists, whatever soundOn says.
     */
    public final boolean stopSound() {
        if (GameScreen2.soundManager != null) {
            GameScreen2.soundManager.stop();
        }
        return true;
    }
    
    /**
     * Kind 4 spawns on the same call. Every other kind starts its effect on the first call and
     * then waits value calls, e.g. value 3 counts down 2, 1, 0 and completes on the third later
     * call.
     */
    public final boolean runTimedAction(final int kind, int value, final int option, final int actorId, final ScriptCommand scriptCommand) {
        switch (kind) {
            // Spawns immediately without waiting, 20 units above actor actorId, with paintOrder set to 1.
            case 4: {
                final Sprite sprite = GameScene.actors[actorId];
                Monster monster;
                // The spawn must be a Monster, and actorId must hold an actor, since its position
                // is read.
                if ((monster = (Monster)this.world.spawnActor(value, -1)) != null) {
                    monster.placeAt(option, sprite.posX >> 10, (sprite.posY >> 10) - 20);
                    monster.paintOrder = 1;
                    monster.state = 0;
                }
                return true;
            }
            default: {
                if (!scriptCommand.started) {
                    // Kinds without a case here start no effect and only wait.
                    switch (kind) {
                        case 0: {
                            // A duration of 0 defaults to 11. A nonzero option skips the fade but
                            // still waits the duration.
                            if (value == 0) {
                                value = 11;
                            }
                            if (option == 0) {
                                GameScene.startFade(0, false, value);
                            }
                            break;
                        }
                        case 1: {
                            if (value == 0) {
                                value = 11;
                            }
                            if (option == 0) {
                                GameScene.startFade(0, true, value);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (option == 0) {
                                // 0xFFFFFF when option is 0, otherwise 0xFF0000.
                                GameScene.startFlash(value, 16777215);
                                break;
                            }
                            GameScene.startFlash(value, 16711680);
                            break;
                        }
                        case 3: {
                            GameScene.startShake(value, 2);
                            break;
                        }
                        // Casts magic option on actor actorId, which must be a MovingSprite.
                        case 5: {
                            ((MovingSprite)GameScene.actors[actorId]).castMagic(option);
                            break;
                        }
                    }
                    // value is the wait in calls. A wait of 0 or 1 completes on the next call.
                    scriptCommand.countdown = value;
                    scriptCommand.started = true;
                    return false;
                }
                --scriptCommand.countdown;
                if (scriptCommand.countdown <= 0) {
                    scriptCommand.started = false;
                    return true;
                }
                return false;
            }
        }
    }
    
    /**
     * Shows a prompt for one key and completes only on a call where the host key state equals that
     * key's mask exactly, not just when it contains it. Until then it returns false, and the
     * prompt is shown again on each call.
     */
    public final boolean showKeyHint(final int hint) {
        int keyMask;
        String[] messages;
        switch (hint) {
            case 0: {
                keyMask = 512;
                messages = new String[] { "\u8bf7\u63092\u952e" };
                break;
            }
            case 9: {
                keyMask = 32;
                messages = new String[] { "\u8bf7\u6309*\u952e" };
                break;
            }
            case 13: {
                keyMask = 64;
                messages = new String[] { "\u8bf7\u6309#\u952e" };
                break;
            }
            case 1: {
                keyMask = 2048;
                messages = new String[] { "\u8bf7\u63094\u952e" };
                break;
            }
            case 2: {
                keyMask = 16384;
                messages = new String[] { "\u8bf7\u63098\u952e" };
                break;
            }
            case 6: {
                keyMask = 1024;
                messages = new String[] { "\u8bf7\u63093\u952e" };
                break;
            }
            case 3: {
                keyMask = 4096;
                messages = new String[] { "\u8bf7\u63096\u952e" };
                break;
            }
            case 4: {
                keyMask = 16;
                messages = new String[] { "\u8bf7\u63095\u952e" };
                break;
            }
            case 5: {
                keyMask = 256;
                messages = new String[] { "\u8bf7\u63091\u952e" };
                break;
            }
            case 7: {
                keyMask = 8192;
                messages = new String[] { "\u8bf7\u63097\u952e" };
                break;
            }
            case 8: {
                keyMask = 32768;
                messages = new String[] { "\u8bf7\u63099\u952e" };
                break;
            }
            case 10: {
                keyMask = 131072;
                messages = new String[] { "\u8bf7\u6309\u53f3\u8f6f\u952e" };
                break;
            }
            case 11: {
                keyMask = 131072;
                messages = new String[] { "\u8bf7\u6309\u5de6\u8f6f\u952e\u8fdb\u9009\u5355", "\u53f3\u8f6f\u952e\u8fd4\u56de" };
                break;
            }
            case 12: {
                keyMask = 128;
                messages = new String[] { "\u8bf7\u63090\u952e" };
                break;
            }
            default: {
                // Unknown hint: the argument itself is compared with the key state
                keyMask = hint;
                messages = null;
                break;
            }
        }
        // An unknown hint shows no message and only waits for its mask.
        if (messages != null) {
            GameScene.showMessage(messages, -1);
        }
        final int keyState = this.world.view.host.getKeyState();
        if (keyMask == keyState) {
            // No listed hint uses 65536, so only an unknown hint of 65536 reaches this case, which
            // clears pauseRequested and resets keys.
            switch (keyState) {
                case 65536: {
                    GameScene.pauseRequested = false;
                    this.world.view.host.resetKeys();
                    break;
                }
                // Cases 10 and 11 share this mask, so a match for either one calls openCategoryMenu.
                case 131072: {
                    GameScreen2.openCategoryMenu();
                    this.world.view.host.resetKeys();
                    break;
                }
            }
            // Every match clears the message before completing.
            GameScene.clearMessage();
        }
        return keyMask == keyState;
    }
    
    /**
     * Stores the scene and loads the task list for name and id immediately, so tasks is set or
     * null before any save or restore.
     */
    public TaskHandler(final String name, final int id, final GameScene world) {
        this.name = name;
        this.id = id;
        this.world = world;
        this.loadTasks(this.name, this.id);
    }
    
    /**
     * Removes saved task progress for every level.
     */
    public static void clearSavedTasks() {
        TaskHandler.savedTasks.removeAllElements();
    }
    
    /**
     * Stores the progress of the current runners in savedTasks under level as a PairTable.
     */
    public final void saveTasks(final int level) {
        // Without tasks nothing is stored and any earlier entry for level is left alone.
        if (this.tasks == null) {
            System.out.println("saveIndexData is null");
            return;
        }
        for (int i = 0; i < TaskHandler.savedTasks.size(); ++i) {
            final PairTable pairTable;
            // Overwrites the existing entry for this level, otherwise appends a new one.
            if ((pairTable = (PairTable)TaskHandler.savedTasks.elementAt(i)).level == level) {
                pairTable.setPairs(this.tasks);
                return;
            }
        }
        TaskHandler.savedTasks.addElement(new PairTable(level, this.tasks));
    }
    
    /**
     * Writes saved indices for level back into the runners, registers them with
     * Sprite.sharedInstance, then gives each runner to the Screen actor at its owner slot. When
     * GameCanvas.hashMismatch15() is true nothing changes.
     */
    public final void restoreTasks(final int level) {
        Object actor = null;
        if (GameCanvas.hashMismatch15()) {
            return;
        }
        if (this.tasks == null) {
            System.out.println("actorData is null,actorId !There is no taskData");
            return;
        }
        for (int i = 0; i < TaskHandler.savedTasks.size(); ++i) {
            final PairTable pairTable;
            if ((pairTable = (PairTable)TaskHandler.savedTasks.elementAt(i)).level == level) {
                // Restores by position, so the saved table must come from a task list of the same
                // order and length. If no entry exists for level, the loaded indices stay.
                final int[][] pairs = pairTable.pairs;
                for (int j = 0; j < this.tasks.length; ++j) {
                    // pairs[j][1] is the saved index of runner j; column 0 is not read here.
                    this.tasks[j].index = pairs[j][1];
                }
                break;
            }
        }
        // Runs whether or not a saved entry matched, so a level visited for the first time still
        // registers its runners.
        Sprite.sharedInstance.setTasks(level, this.tasks);
        for (int k = 0; k < this.tasks.length; ++k) {
            final int owner;
            // owner is used as the index of the actor that owns the task.
            if ((actor = GameScene.actors[owner = this.tasks[k].owner]) != null) {
                ((Screen)actor).setTask(this.tasks[k]);
            }
            else {
                System.out.println(new StringBuffer().append("actorId is null,actorId =").append(owner).toString());
            }
        }
    }
    
    /**
     * Reads one byte that is skipped, then a signed count byte and that many runners. A count byte
     * above 127 reads as negative, the array allocation throws, and the catch prints it with tasks
     * still null. Once the stream is opened the method returns true.
     */
    private boolean loadTasks(final String path, final int level) {
        InputStream inputStream;
        try {
            this.tasks = null;
            int j;
            // tasklessLevels is sorted, so the scan stops at the first larger id. j is set to the length
            // to mean "not listed", e.g. level 20 stops at 21 and loads, while level 13 is found and
            // returns false.
            for (j = 0; j < this.tasklessLevels.length && level != this.tasklessLevels[j]; ++j) {
                if (level < this.tasklessLevels[j]) {
                    j = this.tasklessLevels.length;
                    break;
                }
            }
            if (j != this.tasklessLevels.length) {
                return false;
            }
            // ByteReader.open gets the path and level; any exception while opening leaves tasks
            // null and returns false.
            inputStream = ByteReader.open(path, level);
        }
        catch (Exception ex) {
            System.out.println("taskData is null");
            return false;
        }
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            dataInputStream.readByte();
            final byte count = dataInputStream.readByte();
            this.tasks = new ScriptRunner[count];
            for (int i = 0; i < count; ++i) {
                // readTask catches its own errors, so a bad record leaves a null entry and reading
                // goes on with the next one.
                this.tasks[i] = this.readTask(dataInputStream);
            }
            dataInputStream.close();
            inputStream.close();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * Builds one runner from the stream, passing this handler to it; on any exception it prints
     * the trace and returns null.
     */
    private ScriptRunner readTask(final DataInputStream dataInputStream) {
        ScriptRunner scriptRunner = null;
        try {
            scriptRunner = new ScriptRunner(dataInputStream, this);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return scriptRunner;
    }
    
    /**
     * Sets the screen's own task to index and completes on the same call.
     */
    public final boolean setTaskIndex(final int index, final Screen screen) {
        screen.getTask().index = index;
        return true;
    }
    
    /**
     * Like showDialog, but gated on choiceOpen and sets menu labels first.
     */
    public final boolean openDialogWithId(final int labelSet, final int dialogId, final String text, final String title) {
        if (GameScene.choiceOpen) {
            return false;
        }
        if (!TaskHandler.dialogOpen) {
            if (!GameScene.inputLocked) {
                GameScene.inputLocked = true;
            }
            // labelSet is stored and handed to the world to set the menu labels before the text is
            // prepared.
            RandomSource.labelSet = labelSet;
            this.world.setMenuLabels(labelSet);
            RandomSource.dialogId = dialogId;
            String dialogText;
            if (text.length() < 3) {
                dialogText = new StringBuffer().append(text.substring(0, 1)).append(" ").append(text.substring(1, 2)).toString();
            }
            else {
                dialogText = text;
            }
            RandomSource.text = dialogText;
            RandomSource.title = title;
            RandomSource.open();
            if (!RandomSource.prepare(GameScreen.currentGraphics, 2)) {
                this.multiPage = false;
            }
            else {
                this.multiPage = true;
            }
            // choiceOpen, not menuOpen, is the flag that holds the following calls back here.
            GameScene.choiceOpen = true;
            GameScene.pauseRequested = false;
            GameScreen2.categoryIndex = 0;
            this.world.view.host.resetKeys();
            return false;
        }
        RandomSource.dialogId = 0;
        TaskHandler.dialogOpen = false;
        return true;
    }
    
    /**
     * Marks the calling screen's quest active and queues one GameEvent holding the two strings,
     * the eight integers and the current level; screen must be a PatrolSprite. Completes on the
     * same call.
     */
    public final boolean sendTaskEvent(final int kind, final int param0, final int param1, final int param2, final int param3, final int param4, final int param5, final int param6, final int param7, final String text, final String title, final ScriptCommand scriptCommand, final Screen screen) {
        final String[] texts = new String[] { text, title };
        // The eight integers are passed in argument order, param0 first.
        final int[] values = new int[] { param0, param1, param2, param3, param4, param5, param6, param7 };
        final PatrolSprite patrolSprite;
        (patrolSprite = (PatrolSprite)screen).setQuestActive();
        Sprite.sharedInstance.addEvent(new GameEvent(kind, texts, values, GameScene.currentLevelId, patrolSprite));
        return true;
    }
}
