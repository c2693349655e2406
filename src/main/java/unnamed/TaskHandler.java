package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Script command handlers. Most boolean methods return true when the command is complete and false
 * when it must be called again. Multi-call commands keep their progress in ScriptCommand.done
 * (started) and ScriptCommand.slot (countdown).
 */
public final class TaskHandler
{
    /**
     * A dialog command completes on the first call that finds this true, and resets it to false.
     */
    public static boolean dialogOpen = false;
    private GameScene context;
    private String name;
    private int id;
    /**
     * Stays null when the id is listed in taskIds or the data cannot be opened; an entry is null
     * if its record failed to parse.
     */
    private ScriptRunner[] tasks;
    // Sorted ids for which no task data is loaded
    private int[] taskIds = new int[]{ 4, 13, 17, 18, 19, 21, 24, 25, 31, 33, 34, 36, 37, 41, 42, 43, 44, 45 };
    /**
     * One PairTable per level number, shared by every handler, so indices survive level changes.
     */
    public static Vector savedTasks = new Vector(3);
    private static String[] commandNames = new String[]{ "\u63a5\u53d7\u4efb\u52a1", "\u5b8c\u6210\u4efb\u52a1", "x", "y" };
    public boolean dialogResult;
    
    public final boolean moveActorTo(final int n, final int n2, final int n3, final ScriptCommand scriptCommand) {
        if (!scriptCommand.done) {
            if (GameScene.actors[n] != null) {
                scriptCommand.target = (MovingSprite)GameScene.actors[n];
                // Coordinates are whole units shifted to the 10-bit fixed point used by positions,
                // e.g. 5 becomes 5120. The returned value is kept as the number of remaining
                // frames.
                scriptCommand.slot = scriptCommand.target.moveToward(n2 << 10, n3 << 10);
                scriptCommand.done = true;
            }
            else {
                // done stays false, so the move is retried on every call until the actor exists.
                System.out.println(new StringBuffer().append("id: ").append(n).append("moveActor \u672a\u6fc0\u6d3b").toString());
            }
        }
        else {
            // Counts down frames; input stays locked for the whole walk and is unlocked only on
            // arrival.
            --scriptCommand.slot;
            if (scriptCommand.slot <= 0) {
                // Stops the sprite and returns it to animation 0 unless it already shows it.
                if (((Sprite)scriptCommand.target).actionIndex != 0) {
                    final Sprite sprite = scriptCommand.target;
                    scriptCommand.target.velocityY = 0;
                    sprite.velocityX = 0;
                    if (scriptCommand.target.isKind72Or27()) {
                        final PatrolSprite patrolSprite;
                        (patrolSprite = (PatrolSprite)scriptCommand.target).spawnEffects(0, scriptCommand.target.unusedCounter);
                    }
                    else {
                        scriptCommand.target.setAnimation(0, scriptCommand.target.unusedCounter);
                    }
                }
                scriptCommand.done = false;
                scriptCommand.target = null;
                GameScene.inputLocked = false;
                return true;
            }
            if (!GameScene.inputLocked) {
                GameScene.inputLocked = true;
            }
            scriptCommand.target.update();
        }
        return false;
    }
    
    public final boolean runActorStep(final int n, final int n2, final ScriptCommand scriptCommand) {
        if (!scriptCommand.done) {
            scriptCommand.context = GameScene.actors[n];
            scriptCommand.context.setAction(n2);
            scriptCommand.done = true;
        }
        else {
            // Completion is checked before advancing, so a finished animation is held for one call
            // before the command returns.
            if (scriptCommand.context.isAnimationDone()) {
                if (scriptCommand.context instanceof MovingSprite) {
                    scriptCommand.target = (MovingSprite)scriptCommand.context;
                    if (scriptCommand.target.action != 0) {
                        scriptCommand.target.setAnimation(0, scriptCommand.target.unusedCounter);
                    }
                    // Reset so the same ScriptCommand can start a new action.
                    scriptCommand.done = false;
                    ((Sprite)scriptCommand.target).animFinished = false;
                    scriptCommand.target = null;
                    scriptCommand.context = null;
                }
                else {
                    scriptCommand.done = false;
                    ((Sprite)scriptCommand.context).animFinished = false;
                    scriptCommand.context = null;
                }
                return true;
            }
            scriptCommand.context.advanceFrame();
            if (scriptCommand.context.isAnimationDone()) {
                ((Sprite)scriptCommand.context).frameIndex = scriptCommand.context.frameCount - 1;
            }
        }
        return false;
    }
    
    public final boolean setPaused(final int n, final int n2) {
        GameScene.sceneEnding = (n != 0);
        return true;
    }
    
    public final boolean moveCameraTo(final int n, final int n2) {
        // Completes only once the host reports it is at bounds for the map size.
        this.context.view.host.setTarget(n << 10, n2 << 10);
        if (this.context.view.host.isAtBounds(this.context.getMapWidth(), this.context.getMapHeight())) {
            return true;
        }
        return false;
    }
    
    public final boolean resetCamera() {
        this.context.view.host.clearTarget();
        return true;
    }
    
    public final boolean showDialog(final int dialogId, final String s, final String title) {
        // Waits while another menu is open.
        if (GameScene.menuOpen) {
            return false;
        }
        if (!TaskHandler.dialogOpen) {
            if (!GameScene.inputLocked) {
                GameScene.inputLocked = true;
            }
            RandomSource.dialogId = dialogId;
            String s2;
            // A two-character text gets a space inserted, e.g. "ab" becomes "a b".
            if (s.length() < 3) {
                s2 = new StringBuffer().append(s.substring(0, 1)).append(" ").append(s.substring(1, 2)).toString();
            }
            else {
                s2 = s;
            }
            RandomSource.text = s2;
            RandomSource.title = title;
            RandomSource.open();
            // dialogResult records whether the dialog could be prepared; the command still waits
            // either way.
            if (!RandomSource.prepare(GameScreen.currentGraphics, 2)) {
                this.dialogResult = false;
            }
            else {
                this.dialogResult = true;
            }
            GameScene.menuOpen = true;
            GameScene.pauseRequested = false;
            GameScreen2.categoryIndex = 0;
            this.context.view.host.resetKeys();
            // First call only opens the dialog; the command completes on a later call once
            // dialogOpen is true.
            return false;
        }
        RandomSource.dialogId = 0;
        TaskHandler.dialogOpen = false;
        return true;
    }
    
    public final boolean activateActor(final int n, final int n2, final ScriptCommand scriptCommand) {
        if (GameScene.actors[n] != null) {
            // A nonzero n2 also keeps the actor as the command target. A missing actor is skipped
            // and the command still completes.
            if (n2 != 0) {
                scriptCommand.target = (MovingSprite)GameScene.actors[n];
            }
            GameScene.actors[n].addToLayer();
        }
        return true;
    }
    
    public final boolean spawnActor(final int n, final int n2, final int n3, final int n4, final int n5, final ScriptCommand scriptCommand) {
        scriptCommand.target = (MovingSprite)this.context.spawnActor(n, -1);
        if (scriptCommand.target != null) {
            int n6;
            // An x of 0 means the shared sprite's current x in whole units.
            if (n3 == 0) {
                n6 = Sprite.sharedInstance.posX >> 10;
            }
            else {
                n6 = n3;
            }
            scriptCommand.target.placeAt(n2, n6, n4);
            if (scriptCommand.target.isProjectileKind()) {
                final Hero monster2;
                (monster2 = (Hero)scriptCommand.target).spawnEffects(n, n5);
            }
        }
        return true;
    }
    
    public final boolean setSceneState(final int level, final int startCellX, final int startCellY, final int startFacing, final int n) {
        GameScene.startCellX = startCellX;
        GameScene.startCellY = startCellY;
        // Only facings 0 to 2 are kept; anything else is stored as Integer.MIN_VALUE.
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
        // Saves under the old level number, so it must run before GameScreen2.level is
        // overwritten.
        if (n == 0) {
            GameScene.taskManager.saveTasks(GameScreen2.level);
        }
        GameScreen2.level = level;
        this.context.view.startGame();
        return true;
    }
    
    public final boolean runDialogStep(final int n, final int slot, final String text, final ScriptCommand scriptCommand) {
        switch (n) {
            case 0: {
                Sprite.sharedInstance.showText(text, slot, 13952711, false);
                return true;
            }
            case 1: {
                if (!scriptCommand.done) {
                    GameScene.overlayVisible = true;
                    GameCanvas.questStep = 3;
                    GameCanvas.animTick = 0;
                    final int fontHeight = GameScreen.fontHeight;
                    // Characters per line. The line count below is a ceiling division, e.g. 25
                    // characters at 10 per line gives 3 lines.
                    final int n2 = 116 / GameCanvas.glyphWidth;
                    if (slot != 0) {
                        // A nonzero slot picks the text from row 0 of the string table instead of
                        // the argument.
                        StringTable.instance.load("/res/string.bin", 7);
                        GameCanvas.briefing = StringTable.readStringTable()[0][slot];
                    }
                    else {
                        GameCanvas.briefing = text;
                    }
                    final int n3 = (GameCanvas.briefing.length() - 1) / n2 + 1;
                    final int n4 = n3 * fontHeight;
                    // Display time grows with text height. With a height of 48, slot 1 gives (48 +
                    // 140) / 3 - 6 = 56 and slot 2 gives (48 + 160) / 3 + 15 = 84. Other slots
                    // keep the previous countdown.
                    if (slot == 1) {
                        scriptCommand.slot = (n4 + 220 - 30 - 50) / 3 - 6;
                        GameCanvas.compact = false;
                    }
                    else if (slot == 2) {
                        scriptCommand.slot = (n4 + 220 - 60) / 3 + 15;
                        GameCanvas.compact = true;
                    }
                    scriptCommand.done = true;
                    break;
                }
                --scriptCommand.slot;
                if (scriptCommand.slot <= 0) {
                    scriptCommand.done = false;
                    GameScene.overlayVisible = false;
                    // Ending this overlay on level 0 saves its tasks and moves to level 1; on
                    // level 59 it restarts the game.
                    if (GameScene.currentLevelId == 0) {
                        GameScene.taskManager.saveTasks(GameScreen2.level);
                        GameScreen2.level = 1;
                        this.context.view.startGame();
                        GameScene.sceneEnding = false;
                        GameScene.skipDraw = true;
                    }
                    else if (GameScene.currentLevelId == 59) {
                        this.context.view.restartGame();
                        GameCanvas.questCursor = -1;
                        GameCanvas.scrollSpeed = 1;
                    }
                    return true;
                }
                break;
            }
            case 2: {
                // Completes on the call after the one that switched the screen state.
                if (scriptCommand.done) {
                    scriptCommand.done = false;
                    return true;
                }
                scriptCommand.done = true;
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
    
    public final boolean dispatchCommand(final int n, final int slot, final int n2, final int n3, final int n4, final Screen screen, final ScriptCommand scriptCommand) {
        // Returns false so the command is retried while access is denied.
        if (GameCanvas.hashMismatch14()) {
            return false;
        }
        switch (n) {
            case 0: {
                if (slot != 1) {
                    final ScriptRunner task = screen.getTask();
                    task.blocks[task.index].ready = true;
                    break;
                }
                ScriptReader.verbose = true;
                break;
            }
            case 2: {
                Sprite.sharedInstance.setSceneMode(slot);
                break;
            }
            case 1: {
                Sprite.sharedInstance.setTaskFlag(slot, n2, n3);
                break;
            }
            case 3: {
                final int n5 = slot;
                final int slot2 = n2;
                final int n6;
                if ((n6 = ((n4 != 0) ? 1 : 0)) != 0) {
                    Sprite.sharedInstance.setActorVisible(n5, slot2);
                }
                // A task on the current level is changed on its live actor. Any other level gets
                // the value through setTaskParam.
                if (n5 == GameScene.currentLevelId) {
                    final Screen screen2;
                    (screen2 = (Screen)this.context.getActor(slot2)).getTask().index = n3;
                    if (n6 != 0) {
                        final PatrolSprite patrolSprite;
                        (patrolSprite = (PatrolSprite)screen2).setStunned();
                        break;
                    }
                    break;
                }
                else {
                    Sprite.sharedInstance.setTaskParam(n5, slot2, n3);
                    break;
                }
            }
            case 7: {
                Sprite.sharedInstance.phase = slot;
                break;
            }
            case 9: {
                GameScene.inputLocked = false;
                GameScene.sceneEnding = false;
                break;
            }
            case 10: {
                Sprite.sharedInstance.setSoundId(slot);
                break;
            }
            case 4: {
                Sprite.sharedInstance.setTimer(slot);
                break;
            }
            case 8: {
                // Two calls: the first pauses actors, the second closes any open dialog and
                // completes.
                if (!scriptCommand.done) {
                    Sprite.sharedInstance.pauseActors();
                    switch (slot) {
                        case 1: {
                            this.context.pendingCheck = true;
                            break;
                        }
                    }
                    scriptCommand.done = true;
                    return false;
                }
                if (TaskHandler.dialogOpen) {
                    RandomSource.dialogId = 0;
                    TaskHandler.dialogOpen = false;
                }
                scriptCommand.done = false;
                break;
            }
            case 5: {
                Sprite.sharedInstance.musicId = slot;
                break;
            }
        }
        return true;
    }
    
    public final boolean handleMapEvent(final int n, final int slot, final int n2, final int n3, final int n4, final ScriptCommand scriptCommand) {
        switch (n) {
            case 0: {
                if (GameScene.actors[slot] != null) {
                    scriptCommand.target = (MovingSprite)GameScene.actors[slot];
                    // Both the current and the start position are set, in fixed point.
                    scriptCommand.target.posX = (((Sprite)scriptCommand.target).startX = n2 << 10);
                    scriptCommand.target.posY = (((Sprite)scriptCommand.target).startY = n3 << 10);
                    if (scriptCommand.target.isProjectileKind() && GameScene.currentLevelId != 0) {
                        final Hero monster2 = (Hero)scriptCommand.target;
                        // Level 0 never resumes here; elsewhere only n4 == 0 resumes.
                        if (n4 == 0) {
                            monster2.resume();
                        }
                    }
                    return true;
                }
                return true;
            }
            case 1: {
                this.context.pendingCheck = true;
                this.context.skipNextCheck = (slot != 0);
                return true;
            }
            case 2: {
                // Pins the camera at its current position. Bounds span x from cameraX to cameraX +
                // 161 and y from cameraY + 22 to cameraY + 198.
                this.moveCameraTo(this.context.view.host.cameraX >> 10, this.context.view.host.cameraY >> 10);
                this.context.mapView.setBounds(this.context.view.host.cameraX >> 10, (this.context.view.host.cameraX >> 10) + 176 - 15, (this.context.view.host.cameraY >> 10) + 22, (this.context.view.host.cameraY >> 10) + 220 - 22);
                return true;
            }
            case 3: {
                this.resetCamera();
                // -1 in all four bounds lifts the restriction.
                this.context.mapView.setBounds(-1, -1, -1, -1);
                return true;
            }
            case 4: {
                // Completes only when no projectile-kind actor stands on an unblocked cell.
                int n5 = 0;
                for (int i = 0; i < GameScene.actors.length; ++i) {
                    if (GameScene.actors[i] != null && GameScene.actors[i].isProjectileKind() && !this.context.mapView.isBlocked(GameScene.actors[i].posX >> 10, GameScene.actors[i].posY >> 10, true)) {
                        ++n5;
                    }
                }
                if (n5 == 0) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }
    
    public final int queryValue(final String s, final String s2, final Screen screen) {
        if (s.compareTo(TaskHandler.commandNames[0]) == 0) {
            // Read-once: the flag is cleared as it is returned.
            final int n = Sprite.sharedInstance.questAccepted ? 1 : 0;
            Sprite.sharedInstance.questAccepted = false;
            return n;
        }
        if (s.compareTo(TaskHandler.commandNames[1]) == 0) {
            // s2 must be a decimal integer; parseInt throws otherwise.
            if (Sprite.sharedInstance.completeTask(Integer.parseInt(s2), screen)) {
                return 1;
            }
            return 0;
        }
        else {
            if (s.compareTo(TaskHandler.commandNames[2]) == 0) {
                // "x" and "y" return the shared sprite's position in whole units. An unknown name
                // returns 0.
                return Sprite.sharedInstance.posX >> 10;
            }
            if (s.compareTo(TaskHandler.commandNames[3]) == 0) {
                return Sprite.sharedInstance.posY >> 10;
            }
            return 0;
        }
    }
    
    public final boolean isKnownCommand(final String s) {
        // Only the first two names count; "x" and "y" are not reported as known.
        for (int i = 0; i < 2; ++i) {
            if (s.compareTo(TaskHandler.commandNames[i]) == 0) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean updateCamera(final int n, final int n2) {
        // Playback runs only when sound is on. All sounds stop first, so only one plays at a time.
        if (GameScreen2.soundOn) {
            GameScreen2.soundManager.stop();
            GameScreen2.soundManager.play(n, n2);
        }
        return true;
    }
    
    public final boolean refreshCamera() {
        // Null-checked because this can run before the sound manager exists.
        if (GameScreen2.soundManager != null) {
            GameScreen2.soundManager.stop();
        }
        return true;
    }
    
    public final boolean runTimedAction(final int n, int n2, final int n3, final int n4, final ScriptCommand scriptCommand) {
        switch (n) {
            // Spawns immediately without waiting, 20 units above actor n4, with gravity set to 1.
            case 4: {
                final Sprite sprite = GameScene.actors[n4];
                Monster monster;
                if ((monster = (Monster)this.context.spawnActor(n2, -1)) != null) {
                    monster.placeAt(n3, sprite.posX >> 10, (sprite.posY >> 10) - 20);
                    monster.gravity = 1;
                    monster.state = 0;
                }
                return true;
            }
            default: {
                if (!scriptCommand.done) {
                    switch (n) {
                        case 0: {
                            // A duration of 0 defaults to 11. A nonzero n3 skips the fade but
                            // still waits the duration.
                            if (n2 == 0) {
                                n2 = 11;
                            }
                            if (n3 == 0) {
                                GameScene.startFade(0, false, n2);
                            }
                            break;
                        }
                        case 1: {
                            if (n2 == 0) {
                                n2 = 11;
                            }
                            if (n3 == 0) {
                                GameScene.startFade(0, true, n2);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (n3 == 0) {
                                // 0xFFFFFF when n3 is 0, otherwise 0xFF0000.
                                GameScene.startFlash(n2, 16777215);
                                break;
                            }
                            GameScene.startFlash(n2, 16711680);
                            break;
                        }
                        case 3: {
                            GameScene.startShake(n2, 2);
                            break;
                        }
                        case 5: {
                            ((MovingSprite)GameScene.actors[n4]).castMagic(n3);
                            break;
                        }
                    }
                    // n2 is the wait in calls. A wait of 0 or 1 completes on the next call.
                    scriptCommand.slot = n2;
                    scriptCommand.done = true;
                    return false;
                }
                --scriptCommand.slot;
                if (scriptCommand.slot <= 0) {
                    scriptCommand.done = false;
                    return true;
                }
                return false;
            }
        }
    }
    
    public final boolean showKeyHint(final int n) {
        int n2;
        String[] messages;
        switch (n) {
            case 0: {
                n2 = 512;
                messages = new String[] { "\u8bf7\u63092\u952e" };
                break;
            }
            case 9: {
                n2 = 32;
                messages = new String[] { "\u8bf7\u6309*\u952e" };
                break;
            }
            case 13: {
                n2 = 64;
                messages = new String[] { "\u8bf7\u6309#\u952e" };
                break;
            }
            case 1: {
                n2 = 2048;
                messages = new String[] { "\u8bf7\u63094\u952e" };
                break;
            }
            case 2: {
                n2 = 16384;
                messages = new String[] { "\u8bf7\u63098\u952e" };
                break;
            }
            case 6: {
                n2 = 1024;
                messages = new String[] { "\u8bf7\u63093\u952e" };
                break;
            }
            case 3: {
                n2 = 4096;
                messages = new String[] { "\u8bf7\u63096\u952e" };
                break;
            }
            case 4: {
                n2 = 16;
                messages = new String[] { "\u8bf7\u63095\u952e" };
                break;
            }
            case 5: {
                n2 = 256;
                messages = new String[] { "\u8bf7\u63091\u952e" };
                break;
            }
            case 7: {
                n2 = 8192;
                messages = new String[] { "\u8bf7\u63097\u952e" };
                break;
            }
            case 8: {
                n2 = 32768;
                messages = new String[] { "\u8bf7\u63099\u952e" };
                break;
            }
            case 10: {
                n2 = 131072;
                messages = new String[] { "\u8bf7\u6309\u53f3\u8f6f\u952e" };
                break;
            }
            case 11: {
                n2 = 131072;
                messages = new String[] { "\u8bf7\u6309\u5de6\u8f6f\u952e\u8fdb\u9009\u5355", "\u53f3\u8f6f\u952e\u8fd4\u56de" };
                break;
            }
            case 12: {
                n2 = 128;
                messages = new String[] { "\u8bf7\u63090\u952e" };
                break;
            }
            default: {
                // Unknown hint: the argument itself is compared with the key state
                n2 = n;
                messages = null;
                break;
            }
        }
        // The hint is shown on every call until the key matches.
        if (messages != null) {
            GameScene.showMessage(messages, -1);
        }
        final int keyState = this.context.view.host.getKeyState();
        // Needs an exact match of the whole key state, so holding another key at the same time
        // fails.
        if (n2 == keyState) {
            switch (keyState) {
                case 65536: {
                    GameScene.pauseRequested = false;
                    this.context.view.host.resetKeys();
                    break;
                }
                // Cases 10 and 11 share this mask, so a match for either one calls enableCheat.
                case 131072: {
                    GameScreen2.enableCheat();
                    this.context.view.host.resetKeys();
                    break;
                }
            }
            GameScene.clearMessage();
        }
        return n2 == keyState;
    }
    
    public TaskHandler(final String name, final int id, final GameScene context) {
        this.name = name;
        this.id = id;
        this.context = context;
        // Loads immediately, so tasks may be null as soon as construction ends.
        this.loadTasks(this.name, this.id);
    }
    
    public static void clearSavedTasks() {
        TaskHandler.savedTasks.removeAllElements();
    }
    
    public final void saveTasks(final int n) {
        // Without tasks nothing is stored and any earlier entry for n is left alone.
        if (this.tasks == null) {
            System.out.println("saveIndexData is null");
            return;
        }
        for (int i = 0; i < TaskHandler.savedTasks.size(); ++i) {
            final PairTable pairTable;
            // Overwrites the existing entry for level n, otherwise appends a new one.
            if ((pairTable = (PairTable)TaskHandler.savedTasks.elementAt(i)).kind == n) {
                pairTable.setPairs(this.tasks);
                return;
            }
        }
        TaskHandler.savedTasks.addElement(new PairTable(n, this.tasks));
    }
    
    public final void restoreTasks(final int n) {
        Object o = null;
        // Returns before touching any task while expired.
        if (GameCanvas.hashMismatch15()) {
            return;
        }
        if (this.tasks == null) {
            System.out.println("actorData is null,actorId !There is no taskData");
            return;
        }
        for (int i = 0; i < TaskHandler.savedTasks.size(); ++i) {
            final PairTable pairTable;
            if ((pairTable = (PairTable)TaskHandler.savedTasks.elementAt(i)).kind == n) {
                // Restores by position, so the saved table must come from a task list of the same
                // order and length. If no entry exists for n, the loaded indices stay.
                final int[][] pairs = pairTable.pairs;
                for (int j = 0; j < this.tasks.length; ++j) {
                    this.tasks[j].index = pairs[j][1];
                }
                break;
            }
        }
        Sprite.sharedInstance.setTasks(n, this.tasks);
        for (int k = 0; k < this.tasks.length; ++k) {
            final int version;
            // version is used as the index of the actor that owns the task.
            if ((o = GameScene.actors[version = this.tasks[k].version]) != null) {
                ((Screen)o).setTask(this.tasks[k]);
            }
            else {
                System.out.println(new StringBuffer().append("actorId is null,actorId =").append(version).toString());
            }
        }
    }
    
    private boolean loadTasks(final String s, final int n) {
        InputStream inputStream;
        try {
            this.tasks = null;
            int j;
            // taskIds is sorted, so the scan stops at the first larger id. j is set to the length
            // to mean "not listed", e.g. n = 20 stops at 21 and loads, while n = 13 is found and
            // returns false.
            for (j = 0; j < this.taskIds.length && n != this.taskIds[j]; ++j) {
                if (n < this.taskIds[j]) {
                    j = this.taskIds.length;
                    break;
                }
            }
            if (j != this.taskIds.length) {
                return false;
            }
            inputStream = ByteReader.open(s, n);
        }
        catch (Exception ex2) {
            System.out.println("taskData is null");
            return false;
        }
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            // The first byte is skipped; the second is the number of task records that follow.
            dataInputStream.readByte();
            final byte value = dataInputStream.readByte();
            this.tasks = new ScriptRunner[value];
            for (int i = 0; i < value; ++i) {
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
    
    public final boolean setTaskIndex(final int index, final Screen screen) {
        final ScriptRunner task = screen.getTask();
        final int index2 = index;
        task.index = index2;
        return true;
    }
    
    /**
     * Like showDialog, but gated on choiceOpen and sets menu labels first.
     */
    public final boolean openDialogWithId(final int labelSet, final int dialogId, final String s, final String title) {
        if (GameScene.choiceOpen) {
            return false;
        }
        if (!TaskHandler.dialogOpen) {
            if (!GameScene.inputLocked) {
                GameScene.inputLocked = true;
            }
            RandomSource.labelSet = labelSet;
            this.context.setMenuLabels(labelSet);
            RandomSource.dialogId = dialogId;
            String s2;
            if (s.length() < 3) {
                s2 = new StringBuffer().append(s.substring(0, 1)).append(" ").append(s.substring(1, 2)).toString();
            }
            else {
                s2 = s;
            }
            RandomSource.text = s2;
            RandomSource.title = title;
            RandomSource.open();
            if (!RandomSource.prepare(GameScreen.currentGraphics, 2)) {
                this.dialogResult = false;
            }
            else {
                this.dialogResult = true;
            }
            GameScene.choiceOpen = true;
            GameScene.pauseRequested = false;
            GameScreen2.categoryIndex = 0;
            this.context.view.host.resetKeys();
            return false;
        }
        RandomSource.dialogId = 0;
        TaskHandler.dialogOpen = false;
        return true;
    }
    
    public final boolean sendTaskEvent(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final String s, final String s2, final ScriptCommand scriptCommand, final Screen screen) {
        final String[] texts = new String[] { s, s2 };
        // The eight integers are passed in argument order, n2 first.
        final int[] values = new int[] { n2, n3, n4, n5, n6, n7, n8, n9 };
        final PatrolSprite patrolSprite;
        (patrolSprite = (PatrolSprite)screen).setAlerted();
        final GameEvent gameEvent = new GameEvent(n, texts, values, GameScene.currentLevelId, patrolSprite);
        Sprite.sharedInstance.addEvent(gameEvent);
        return true;
    }
}
