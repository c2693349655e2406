package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Screen state machine for the menus, loading, in-game panels and pause. paint draws and reads
 * keys for the current state. update runs the same action key 16 triggers in paint. handleInput
 * backs out one step instead.
 */
public final class GameScreen2 {
    private static String[] mainMenuLabels = {"\u65b0\u7684\u5f81\u7a0b", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u9009\u9879",
            "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    private static String[] saveSlots = {"KillGodA1.0", "KillGodB1.0", "KillGodC1.0"};
    /**
     * Set while the archive list, system page or save screen is open; cleared only when an archive
     * is loaded.
     */
    public static boolean paused;
    private static int playHours;
    private static int playMinutes;
    /**
     * Clock reading at the last play-time update; whole minutes are counted from here.
     */
    private static long lastTimeCheck;
    private int maxLevel;
    /**
     * Level chosen for loading; the level screen keeps it within 0 to 60.
     */
    public static int level;
    private boolean confirmed;
    private int menuIndex;
    private String text;
    private int textScroll;
    /**
     * Current screen; every dispatch in this class switches on it.
     */
    public static int state;
    /**
     * Counts paint calls; the modulo-6 tests use it to blink highlights and arrows.
     */
    public static int frameCounter;
    protected GameScreen host;
    private GameScene overlay;
    public static SoundManager soundManager;
    public static boolean soundOn;
    /**
     * One slot per name in saveSlots, at the same index; entries are set only by init.
     */
    private SaveSlot[] archives = new SaveSlot[3];
    private String[] dialogTexts = {"\u662f", "\u5426", "\u7ee7\u7eed", "\u8fd4\u56de",
            "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", "\u662f\u5426\u8bfb\u53d6\u5b58\u6863\uff1f",
            "\u6682\u65e0\u5b58\u6863\u3002", "\u662f\u5426\u5173\u95ed\u58f0\u97f3\uff1f"};
    private static final String[] categoryNames = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    public static final String[] systemMenuLabels = {"\u8bfb\u53d6\u6863\u6848", "\u58f0\u97f3\u8bbe\u7f6e",
            "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
    /**
     * Filled by ResourceLoader.loadText; drawTextPage takes the page count from [0] and [1], and
     * [1] is also the scroll step per page.
     */
    private static int[] textLayout = new int[5];
    private static boolean loaded = false;
    private static String[] chosenSkill = new String[1];
    /**
     * One color per volume bar, seven bars in all.
     */
    private int[] volumeColors = {3161577, 3170025, 3182569, 3195369, 3203817, 8191733, 12189438};
    /**
     * 1-based page shown by drawTextPage; reset to 1 whenever a text page is left.
     */
    private static int pageNumber = 1;
    public static boolean cheatEnabled;
    public static boolean maxLevelReached;
    /**
     * State to return to when the pause screen is dismissed.
     */
    private int savedState;
    /**
     * Page within state 17; MenuUI.previousSubState records where a confirmation step returns to.
     */
    private int subState;
    /**
     * Index into categoryNames, 0 to 4; key presses wrap it at both ends.
     */
    public static int categoryIndex;
    /**
     * 0 shows the category page, 1 the text page, 2 the volume panel.
     */
    public static int menuPage = 0;
    /**
     * Frames left before the intro ends on its own; set by startIntro.
     */
    private static int animationTimer = 0;

    public final GameScreen getHost() {
        return host;
    }

    /**
     * Starts in state 0, which paint draws as the splash.
     */
    public GameScreen2(GameScreen game) {
        host = game;
        state = 0;
    }

    /**
     * Carries out the main-menu entry under menuIndex; the indexes follow mainMenuLabels.
     */
    private void activateMenuItem() {
        host.resetKeys();

        switch (menuIndex) {
        // With any saved archive the player is first asked in state 16; with none, a new game
        // starts at once.
        case 0: {
            int index;
            for (index = 0; index < 3; index++) {
                if (archives[index].hasData()) {
                    state = 16;

                    break;
                }
            }

            // index reaches 3 only when the loop found no slot with data.
            if (index == 3) {
                beginLevel();

                resetPlayTime();

                return;
            }

            break;
        }
        case 1:
            loadArchive();

            return;
        case 2:
            state = 25;

            // Kept so that backing out of the options screen restores the old volume.
            MenuUI.savedVolume = MenuUI.volume;

            return;
        case 3:
            text = ResourceLoader.loadText("/res/string.bin", 0, textLayout);

            textScroll = 0;

            state = 5;

            return;
        case 4:
            text = ResourceLoader.loadText("/res/string.bin", 1, textLayout);

            textScroll = 0;

            state = 6;

            return;
        case 5:
            ((MIDlet) host.midlet).notifyDestroyed();

            return;
        default:
            break;
        }
    }

    /**
     * Opens the archive list (state 23) when at least one slot has data, with the cursor on the
     * archive used last. With none, state 15 shows the notice. Requires init to have opened all
     * three slots.
     */
    private void loadArchive() {
        int index = 0;

        while (index < 3) {
            if (!archives[index].hasData()) {
                index++;

                continue;
            }

            MenuUI.confirmStep = 0;

            paused = true;

            state = 23;

            MenuUI.archiveCursor = MenuUI.currentArchive;

            break;
        }

        if (index == 3) {
            state = 15;
        }
    }

    /**
     * Draws the volume bars and applies key input: key 1 lowers, key 2 raises, and key 16 commits
     * through the handler for the current state. The font's width of one character is cached here
     * for startIntro's line count.
     */
    private void drawVolumePanel(Graphics g, int key, boolean inGame) {
        MenuUI.charWidth = g.getFont().charWidth('\u4f60');

        if (inGame) {
            MenuUI.drawPanel(g, 0, 0, 176, 220, "", 0, false);
        } else {
            GraphicsUtil.fillRect(g, 0, 0, 176, 220, 0);
        }

        GraphicsUtil.drawOutlinedString(g, "\u97f3\u91cf", 38, 110, 33, 7949, 3203817);

        g.setColor(255, 255, 255);

        if (MenuUI.volume != 0) {
            // Ceiling of volume over 14: volume 14 gives 1 bar, 15 gives 2, 98 gives 7.
            int bars = (MenuUI.volume - 1) / 14 + 1;

            for (int i = 0; i < 7; i++) {
                if (i < bars) {
                    g.setColor(volumeColors[i]);

                    // Bar i is 8*i+6 high with its top at 104-8*i, so all bars end on y=110 and
                    // grow upward. Bar 3 spans y=80 to 110.
                    g.fillRect(68 + i * 11, 104 - i * 7 - i, 3, 6 + i * 7 + i);
                }
            }
        } else {
            GraphicsUtil.drawOutlinedString(g, "\u5173\u95ed", 68, 110, 36, 7949, 16731991);
        }

        MenuUI.drawSoftKeys(g, 4, 5);

        MenuUI.drawWrappedText(g,
                "\u5de6\u53f3\u8c03\u8282\u97f3\u91cf\u5927\u5c0f\uff0c\u5173\u95ed\u58f0\u97f3\u53ef\u63d0\u9ad8\u6e38\u620f\u8fd0\u884c\u901f\u5ea6\u3002",
                5, 166, 16762738, 0);

        if (key == 1) {
            if (MenuUI.volume > 0) {
                // Volume moves in steps of 14 and is clamped to 0..98, which is seven steps, one
                // per bar.
                MenuUI.volume -= 14;

                MenuUI.volume = Math.max(0, MenuUI.volume);
            }
        } else if (key == 2) {
            if (MenuUI.volume < 100) {
                MenuUI.volume += 14;

                MenuUI.volume = Math.min(98, MenuUI.volume);
            }
        } else if (key == 16) {
            // Each state commits the volume its own way: 14 follows the initial loading, 18 is the
            // in-game system page, and 25 is the options screen.
            switch (state) {
            case 14:
                applyVolumeSetting();

                break;
            case 18:
                applyMenuVolume();

                break;
            case 25:
                updateScene();

                break;
            default:
                break;
            }

            host.resetKeys();
        }

        host.resetKeys();
    }

    /**
     * Draws one page of the text in text and pages through it with keys 1 and 2.
     */
    private void drawTextPage(Graphics g) {
        MenuUI.drawPanel(g, 0, 0, 176, 220, "", 0, false);

        // Ceiling of textLayout[0] over textLayout[1]: 25 and 10 give 3 pages, and a textLayout[0]
        // of 0 still gives 1. textLayout[1] must not be 0.
        int pages = (textLayout[0] - 1) / textLayout[1] + 1;

        GraphicsUtil.drawOutlinedString(g, pageNumber + "/" + pages, 88, 185, 17, 7949, 12604238);

        MenuUI.drawSoftKeys(g, -1, 5);

        GraphicsUtil.drawParagraph(g, text, textScroll, textLayout[1], textLayout[2], textLayout[3], textLayout[4], 16769172, 20);

        int key;

        if ((key = host.pollKey()) == 1) {
            if (pageNumber > 1) {
                // Scroll moves by one page's worth, so textScroll stays a multiple of
                // textLayout[1].
                textScroll -= textLayout[1];

                pageNumber--;
            }
        } else if (key == 2 && pageNumber < pages) {
            textScroll += textLayout[1];

            pageNumber++;
        }

        // The arrows sit 3 px closer together in frames 3 to 5 of every 6, giving a pulse.
        if (frameCounter % 6 > 2) {
            GameScene.buttonSprite.drawSprite(g, 71, 190, -2147483635);
            GameScene.buttonSprite.drawSprite(g, 105, 190, 13);

            return;
        }

        GameScene.buttonSprite.drawSprite(g, 68, 190, -2147483635);
        GameScene.buttonSprite.drawSprite(g, 108, 190, 13);
    }

    /**
     * Prepares loading of level and switches to state 12, where loading proceeds one stage per
     * frame from selectionCount 0.
     */
    public final void startGame() {
        // Level 60 is flagged. When a later load leaves it, the player's state is reset.
        if (level == 60) {
            maxLevelReached = true;
        } else if (maxLevelReached) {
            maxLevelReached = false;

            Sprite.sharedInstance.resetState();
        }

        state = 12;

        DataReader.getInstance().load("/res/skill.bin", 9);

        String[][] table = DataReader.getTable();

        int[] picks = new int[1];

        for (int i = 0; i < 1; i++) {
            picks[0] = -1;
        }

        // pick a random skill entry to show while loading
        for (int i = 0; i < 1; i++) {
            // Row 0 of the skill table must not be empty; its length bounds the random pick.
            int pick = GraphicsUtil.random(table[0].length);

            picks[0] = pick;

            chosenSkill[0] = table[0][pick];
        }

        // Restarts the state 12 loading sequence from its first stage.
        GameScene.selectionCount = 0;
    }

    private void goToMainMenu() {
        state = 2;
        host.resetKeys();
    }

    /**
     * Runs the action for the current state, the same one key 16 triggers in paint.
     */
    public final void update() {
        switch (state) {
        case 9:
            loadArchive();

            host.resetKeys();

            return;
        case 17:
            switch (subState) {
            case 0:
                selectLevel();

                break;
            case 1:
                updateMission();

                break;
            case 2:
                enterBattleMode();

                break;
            case 3:
                updateTimerMode();

                break;
            case 4:
                advanceLevel();

                break;
            case 5:
                enterBattleModeCopy();

                break;
            }

            return;

        case 23:
            handleArchiveSelect();

            return;
        case 29:
            MenuUI.confirmSaveSlot();

            return;

        case 16:
            resumeArchive();

            return;

        case 8:
            if (GameScene.pauseRequested) {
                openCategoryPanel();

                return;
            }

            break;

        case 14:
            applyVolumeSetting();

            return;

        case 25:
            updateScene();

            return;
        case 2:
            activateMenuItem();

            return;
        case 20:
            MenuUI.confirmTrade();

            return;
        case 18:
            if (menuPage == 0) {
                switch (categoryIndex) {
                case 0:
                    MenuUI.confirmAttributes();

                    break;
                case 1:
                    MenuUI.confirmItems();

                    break;
                case 2:
                    updateItemSlot();

                    break;
                case 3: {
                    int index;
                    // Counts filled quest slots after slot 0, stopping at the first empty one.
                    for (index = 0; index < Sprite.sharedInstance.slots.length - 1; index++) {
                        if (Sprite.sharedInstance.slots[1 + index] == null) {
                            break;
                        }
                    }

                    // When the list is not full and holds no quests, the quest page has nothing to
                    // confirm.
                    if (!Sprite.sharedInstance.isFull() && index == 0) {
                        return;
                    }

                    MenuUI.confirmQuest(index);

                    break;
                }
                case 4:
                    MenuUI.confirmSystem(archives, this);

                    break;
                }
            } else if (menuPage == 2) {
                applyMenuVolume();
            }

            host.resetKeys();

            return;
        case 21: {
            int parseInt;
            // Row 2 of shopTable must hold decimal text for the cursor's entry, or parseInt
            // throws.
            MenuUI.confirmBuy(parseInt = Integer.parseInt(MenuUI.shopTable[2][MenuUI.shopCursor]));

            return;
        }

        case 28:
            updateItemSlot();

            return;

        case 22: {
            long timeValue;
            MenuUI.confirmSell(timeValue = Sprite.sharedInstance.timeValues[MenuUI.listCursor]);

            return;
        }
        case 26:
            state = 8;

            host.resetKeys();

            break;

        default:
            break;
        }
    }

    /**
     * Backs out one step of the current state. From a first step this is usually state 8;
     * otherwise it is the previous step.
     */
    public final void handleInput() {
        switch (state) {
        case 5:
        case 6:
            goToMainMenu();

            pageNumber = 1;
            textScroll = 0;

            break;
        case 18:
            if (menuPage == 0) {
                switch (categoryIndex) {
                case 0:
                    // Backing out of the attribute page adds costs[attributeCursor] to stats[3]
                    // and recomputes totals before the scene resumes.
                    Sprite.sharedInstance.stats[3] += Sprite.sharedInstance.costs[MenuUI.attributeCursor];

                    Sprite.sharedInstance.recalcTotals();

                    state = 8;

                    break;
                case 1:
                    switch (MenuUI.itemStep) {
                    case 1:
                        state = 8;

                        break;
                    case 2:
                        MenuUI.itemStep = 1;
                        MenuUI.itemSubCursor = 0;

                        break;
                    case 3:
                    case 4:
                        MenuUI.itemStep = 2;
                        break;
                    }

                    break;
                case 2:
                    switch (MenuUI.skillStep) {
                    case 0:
                        state = 8;

                        break;
                    case 1:
                        MenuUI.skillStep--;

                        break;
                    }

                    break;
                case 3:
                    switch (MenuUI.questStep) {
                    case 1:
                        state = 8;

                        break;
                    case 2:
                        MenuUI.questStep = 1;

                        break;
                    case 3:
                        MenuUI.questStep = 2;

                        break;
                    }

                    break;
                case 4:
                    switch (MenuUI.systemStep) {
                    case 1:
                        state = 8;

                        break;
                    case 2:
                        switch (MenuUI.confirmStep) {
                        case 0:
                            MenuUI.systemStep = 1;
                            MenuUI.systemCursor = 0;
                            break;
                        case 1:
                            MenuUI.confirmStep = 0;

                            break;
                        }

                        break;
                    case 4:
                        // Leaving this page resets its paging so it reopens at page 1, with the
                        // system cursor on entry 2.
                        textScroll = 0;
                        menuPage = 0;

                        pageNumber = 1;

                        MenuUI.systemStep = 1;
                        MenuUI.systemCursor = 2;

                        break;
                    case 5:
                        MenuUI.systemStep = 1;
                        MenuUI.systemCursor = 3;

                        break;

                    }

                    break;
                }
            } else {
                // Leaving a non-category page returns to the system page on entry 1 and drops any
                // uncommitted volume change.
                menuPage = 0;

                MenuUI.systemStep = 1;

                MenuUI.systemCursor = 1;

                MenuUI.volume = MenuUI.savedVolume;
            }

            host.clearKey();
            return;

        case 28:
            switch (MenuUI.skillStep) {
            case 0:
                state = 8;

                return;
            case 1:
                MenuUI.skillStep = 0;

                break;
            }

            return;

        case 8: {
            // Closes the category menu. Input stays locked while a dialog is pending outside
            // battle.
            if (GameScene.pauseRequested) {
                GameScene.pauseRequested = false;

                categoryIndex = 0;

                if (Sprite.sharedInstance.hasPendingDialog() && !GameScene.isBattleActive()) {
                    return;
                }

                GameScene.inputLocked = false;

                return;
            } else if (!GameScene.choiceOpen) {
                // Opens the category menu only when the player is idle. That means not busy, no
                // menu, no pending save and no fade, and no pending dialog unless in battle.
                if (!Sprite.sharedInstance.busy && !GameScene.menuOpen && !GameScene.pauseRequested && !Sprite.sharedInstance.pendingSave && !GameScene.fadeRequested && (!Sprite.sharedInstance.hasPendingDialog() || GameScene.isBattleActive())) {
                    enableCheat();

                    break;
                }

                return;
            } else {
                // A choice dialog is open, so backing out closes it.
                overlay.closeDialog(false);

                return;
            }
        }
        case 20:
            MenuUI.cancelTrade(this);

            return;
        case 22:
        case 21:
            switch (MenuUI.shopStep) {
            case 0:
                state = 8;

                return;
            case 1:
                MenuUI.shopStep = 0;

                break;
            }

            return;
        case 9:
            restartGame();

            return;
        case 14:
            goToMainMenu();

            MenuUI.volume = MenuUI.savedVolume;

            break;

        case 15:
            // With pendingSave set, backing out goes through restartGame, which also reloads the
            // menu background and music. The flag is cleared afterwards.
            if (Sprite.sharedInstance.pendingSave) {
                restartGame();

                Sprite.sharedInstance.pendingSave = false;

            } else {
                goToMainMenu();
            }

            host.resetKeys();

            return;

        case 25:
            goToMainMenu();

            MenuUI.volume = MenuUI.savedVolume;

            break;

        case 23:
            switch (MenuUI.confirmStep) {
            case 0:
                if (Sprite.sharedInstance.pendingSave) {
                    restartGame();

                    Sprite.sharedInstance.pendingSave = false;

                } else {
                    goToMainMenu();
                }

                break;
            case 1:
                MenuUI.confirmStep = 0;

                break;
            }

            host.resetKeys();

            return;

        case 17:
            switch (subState) {
            case 0:
                state = 8;

                host.clearKey();

                break;
            case 1:
                MenuUI.actionStep = 0;

                // Confirm steps return to the list they came from; the owned list is rebuilt on
                // return.
                subState = MenuUI.previousSubState;

                if (subState == 4) {
                    MenuUI.refreshOwnedList();

                    return;
                }

                break;
            case 2:
                state = 8;

                host.clearKey();

                break;
            case 3:
                MenuUI.actionStep = 0;

                subState = MenuUI.previousSubState;

                if (subState == 5) {
                    MenuUI.refreshKnownRecipes();
                }

                break;
            case 4:
                state = 8;

                host.clearKey();

                break;

            case 5:
                state = 8;

                host.clearKey();

                break;
            }

            return;
        case 16:
            beginLevel();

            resetPlayTime();

            break;

        case 29:
            switch (MenuUI.confirmStep) {
            case 0:
                state = 8;

                host.resetKeys();

                return;
            case 1:
                MenuUI.confirmStep = 0;

                host.resetKeys();

                return;
            default:
                host.resetKeys();

                return;
            }

        case 32: {
            // Pausing stopped the music; it is restarted only when sound is on.
            if (soundManager != null && soundOn) {
                soundManager.stop();

                switch (state) {
                case 2:
                case 5:
                case 6:
                case 11:
                case 15:
                case 16:
                case 23:
                case 25:
                case 27:
                    soundManager.play(8, -1);

                    break;
                default:
                    soundManager.play(mapKeyToAction(GameScene.currentLevelId), -1);

                    break;
                }
            }

            // Returns to whichever state pause() recorded.
            state = savedState;

            host.clearKey();

            return;
        }

        default:
            return;
        }

        host.resetKeys();
    }

    public final void resetScene() {
        state = 1;

        GameScene.selectionCount = 0;
    }

    /**
     * Opens the three save slots unless MenuUI.skipStorage() is true, in which case archives stay
     * null.
     */
    public final void init() {
        if (MenuUI.skipStorage()) {
            return;
        }

        archives[0] = SaveSlot.open(saveSlots[0], 3072);
        archives[1] = SaveSlot.open(saveSlots[1], 3072);
        archives[2] = SaveSlot.open(saveSlots[2], 3072);
    }

    public final void paint(Graphics g) {
        // Counts frames even when the state draws nothing.
        frameCounter++;

        try {
            switch (state) {
            case 0:
                host.drawSplash(g);

                break;
            case 1:
                GraphicsUtil.fillRect(g, 0, 0, 176, 220, 0);
                GraphicsUtil.fillRect(g, 22, 162, 132, 4, 4079166);

                if (GameScene.selectionCount != 0) {
                    g.setColor(231, 189, 152);

                    // The bar is 132 px for 16 loading steps, so at step 8 it is 66 px wide.
                    g.drawLine(22, 162, 22 + 132 * GameScene.selectionCount / 16 - 1, 162);
                }

                g.setColor(16731991);
                g.fillRect(22, 163, 132 * GameScene.selectionCount / 16, 3);

                // Post-increment, so step n is loaded while the bar already shows n. Once
                // loadResources reports done, the volume panel (state 14) follows and the code
                // listener starts.
                if (GameScene.loadResources(GameScene.selectionCount++)) {
                    host.resetKeys();

                    level = 0;

                    confirmed = false;

                    menuIndex = 0;

                    state = 14;

                    MenuUI.savedVolume = MenuUI.volume;

                    CheatCode.start();

                    return;
                }

                break;

            case 2:
                GraphicsUtil.fillRect(g, 0, 0, 176, 220, 16777215);

                g.drawImage(GameScene.backgroundImage, 84, 31, 17);

                GraphicsUtil.drawOutlinedString(g, mainMenuLabels[menuIndex], 88, 205, 33, 2762291, 16766551);

                SpriteSet sprites;
                (sprites = SpriteSet.getSprite(77)).draw(g, 88, 205, 5, frameCounter % 6, 0);

                int key = host.pollKey();

                switch (key) {
                case 1:
                case 4: {
                    menuIndex--;

                    // The main-menu cursor wraps both ways across the six entries.
                    if (menuIndex < 0) {
                        menuIndex = mainMenuLabels.length - 1;
                    }

                    break;
                }
                case 2:
                case 8: {
                    menuIndex++;

                    if (menuIndex >= mainMenuLabels.length) {
                        menuIndex = 0;
                    }

                    break;
                }
                case 16:
                    activateMenuItem();

                    break;
                }

                host.resetKeys();

                break;

            case 5:
            case 6:
                drawTextPage(g);

                break;

            case 8:
                // While flashCounter runs down, frames where the new value is odd are skipped
                // entirely. From 6, the scene is drawn only at 4, 2 and 0, so it blinks.
                if (GameScene.flashCounter > 0 && (--GameScene.flashCounter & 1) != 0) {
                    return;
                }

                overlay.updateScene();
                overlay.render(g);

                break;
            case 9:
                MenuUI.drawContinueScreen(g);

                switch (key = host.pollKey()) {
                case 16:
                    loadArchive();

                    host.resetKeys();

                    break;
                }

                break;

            case 11:
                GraphicsUtil.fillRect(g, 0, 0, 176, 220, 0);
                g.setColor(255);
                g.drawRect(30, 20, 116, 170);

                if (frameCounter % 6 > 2) {
                    g.drawString("<  Level " + level + "   >", 88, 110, 17);
                } else {
                    g.drawString("<   Level " + level + "    >", 88, 110, 17);
                }

                // Stepping down from 0 wraps to 60, but stepping up stops at 59 and wraps to 0. So
                // 60 is reached only by stepping down from 0.
                maxLevel = 60;

                switch (key = host.pollKey()) {
                case 1:
                    if (level > 0) {
                        level--;

                        return;
                    }

                    level = maxLevel;

                    return;
                case 2:
                    if (level < maxLevel - 1) {
                        level++;

                        return;
                    }

                    level = 0;

                    return;
                case 16:
                    // Level 0 plays the intro first; other levels load straight away.
                    if (level == 0) {
                        startIntro();
                    } else {
                        startGame();
                    }

                    GameScene.categoryIndex = 0;

                    GameScene.panelMode = 0;

                    break;
                }

                break;

            case 12:
                key = host.pollKey();

                // Stage 5 means loading is finished, and any key then enters the scene. The key is
                // read before drawing, so this frame still shows the loading screen.
                if (GameScene.selectionCount == 5 && key != 0) {
                    state = 8;

                    host.resetKeys();

                    host.clearKey();
                }

                MenuUI.drawLoadingScreen(g, chosenSkill);

                switch (GameScene.selectionCount) {
                case 0:
                    // Reloading the level already in the overlay skips to stage 4 and only resets
                    // the scene. A different level disposes the old scene first.
                    if (confirmed) {
                        if (GameScene.currentLevelId == level) {
                            GameScene.selectionCount = 4;

                            overlay.resetScene();
                        } else {
                            overlay.dispose();

                            GameScene.selectionCount++;
                        }
                    } else {
                        GameScene.selectionCount++;
                    }

                    break;
                // Stage 4 finishes the level and starts its music. confirmed marks that a scene
                // exists for the next load.
                case 4:
                    GameScene.instance.loadLevel();

                    if (soundOn) {
                        soundManager.stop();
                        soundManager.play(mapKeyToAction(GameScene.currentLevelId), -1);
                    }

                    confirmed = true;

                    host.clearKey();

                    GameScene.selectionCount++;

                    break;

                default:
                    // Past stage 4 nothing is left to load; this just waits for a key.
                    if (GameScene.selectionCount > 4) {
                        return;
                    }

                    int levelId = level;

                    // Stages 1 to 3 load parts 0 to 2 of the level. overlay becomes
                    // GameScene.instance once loadStage reports success.
                    int stage = GameScene.selectionCount - 1;

                    if (GameScene.loadStage(this, levelId, stage)) {
                        overlay = GameScene.instance;
                    }

                    GameScene.selectionCount++;

                    return;
                }

                break;
            case 17:
                switch (subState) {
                case 0:
                    MenuUI.drawItemList(g);

                    break;
                case 1:
                    MenuUI.drawUpgradeConfirm(g);

                    break;
                case 2:
                    MenuUI.drawRecipeList(g);

                    break;
                case 3:
                    MenuUI.drawCraftConfirm(g);

                    break;
                case 4:
                    MenuUI.drawOwnedList(g);

                    break;
                case 5:
                    MenuUI.drawKnownRecipes(g);

                    break;
                }

                key = host.pollKey();

                switch (subState) {
                case 0:
                    switch (key) {
                    case 1:
                        MenuUI.itemUp();

                        break;
                    case 2:
                        MenuUI.itemDown();

                        break;
                    case 4:
                        MenuUI.itemLeft();

                        return;
                    case 8:
                        MenuUI.itemRight();

                        break;
                    case 16:
                        selectLevel();

                        return;
                    case 128:
                        subState = 4;

                        enterSubMode(subState);

                        MenuUI.refreshOwnedList();

                        return;
                    }

                    break;
                case 1:
                    switch (key) {
                    case 1:
                        // Amount stays between 0 and getLimit(0, 91) and changes only before
                        // confirmation starts.
                        if (MenuUI.actionStep != 0 || MenuUI.amount <= 0) {
                            return;
                        }

                        MenuUI.amount--;

                        break;
                    case 2:
                        if (MenuUI.actionStep != 0 || MenuUI.amount >= Sprite.sharedInstance.getLimit(0, 91)) {
                            return;
                        }

                        MenuUI.amount++;

                        break;
                    case 16:
                        updateMission();

                        break;
                    default:
                        return;
                    }

                    break;
                case 2:
                    switch (key) {
                    case 1:
                        MenuUI.recipeUp();

                        return;
                    case 2:
                        MenuUI.recipeDown();

                        return;
                    case 4:
                        MenuUI.recipeLeft();

                        return;
                    case 8:
                        MenuUI.recipeRight();

                        return;
                    case 16:
                        enterBattleMode();

                        break;
                    case 128:
                        subState = 5;

                        enterSubMode(subState);

                        MenuUI.refreshKnownRecipes();

                        return;
                    }

                    break;
                case 3:
                    switch (key) {
                    case 1:
                        if (MenuUI.actionStep != 0 || MenuUI.quantity <= 1) {
                            return;
                        }

                        MenuUI.quantity--;

                        break;
                    case 2:
                        // Quantity may rise only if one more can be crafted and paid for. With
                        // unitCost 50, going from 2 to 3 needs 150 in resources[0].
                        if (MenuUI.actionStep != 0 || !MenuUI.canCraft(1 + MenuUI.quantity) || Sprite.sharedInstance.resources[0] < (MenuUI.quantity + 1) * MenuUI.unitCost) {
                            return;
                        }

                        MenuUI.quantity++;

                        break;
                    case 16:
                        updateTimerMode();

                        break;
                    default:
                        return;
                    }

                    break;
                case 4:
                    switch (key) {
                    case 1:
                        MenuUI.itemUp();

                        return;
                    case 2:
                        MenuUI.ownedDown();

                        return;
                    case 4:
                        MenuUI.itemLeft();

                        return;
                    case 8:
                        MenuUI.ownedRight();

                        return;
                    case 16:
                        advanceLevel();

                        break;
                    case 128:
                        subState = 0;

                        enterSubMode(subState);

                        return;
                    default:
                        return;
                    }

                    break;
                case 5:
                    switch (key) {
                    case 1:
                        MenuUI.recipeUp();

                        return;
                    case 2:
                        MenuUI.knownDown();

                        return;
                    case 4:
                        MenuUI.recipeLeft();

                        return;
                    case 8:
                        MenuUI.knownRight();

                        return;
                    case 16:
                        enterBattleModeCopy();

                        return;
                    case 128:
                        subState = 2;

                        enterSubMode(subState);
                        break;
                    default:
                        return;
                    }

                    break;
                }

                return;
            case 14:
                key = host.pollKey();

                drawVolumePanel(g, key, false);

                // Banner shown while the cheat is on.
                if (cheatEnabled) {
                    g.setClip(0, 0, 176, 220);

                    g.setColor(0);

                    g.fillRect(0, 20, 176, 30);

                    g.setColor(255, 0, 0);

                    g.drawString("作弊器已打开 主角能力增强。", 0, 30, 20);
                }

                // Every key read on this screen feeds the code matcher. A match on code 0 turns
                // the cheat on and starts a new game, which then opens the level screen.
                CheatCode.pushKey(key);

                switch (key = CheatCode.matchCode()) {
                case 0:
                    cheatEnabled = true;

                    resetPlayTime();

                    beginLevel();

                    return;

                default:
                    return;
                }

            case 15:
                MenuUI.drawPanel(g, 0, 0, 176, 220, "", 0, false);

                g.setColor(12945233);

                g.drawString(dialogTexts[6], 88, 110, 17);

                GameScene.buttonSprite.drawSprite(g, 132, 195, 5);

                break;
            case 16:
                MenuUI.drawPanel(g, 0, 0, 176, 220, "", 0, false);
                GraphicsUtil.drawOutlinedString(g, dialogTexts[0], 20, 200, 36, 0, 13601056);
                GraphicsUtil.drawOutlinedString(g, dialogTexts[1], 156, 200, 40, 0, 13601056);

                g.setColor(16731991);

                g.drawString(dialogTexts[5], 88, 110, 17);
                GraphicsUtil.drawOutlinedString(g, dialogTexts[5], 88, 110, 17, 0, 16731991);

                switch (key = host.pollKey()) {
                case 16:
                    resumeArchive();

                    break;
                }

                break;

            case 18:
                drawPage: {
                    if (menuPage == 0) {
                        MenuUI.drawPanel(g, 0, 0, 176, 220, categoryNames[categoryIndex], 88, false);

                        switch (categoryIndex) {
                        case 0:
                            MenuUI.drawAttributes(g);

                            break;
                        case 1:
                            MenuUI.drawItems(g);

                            break;
                        case 2:
                            MenuUI.drawSkills(g);

                            break;
                        case 3:
                            // the quest page draws its own soft keys
                            MenuUI.drawQuests(g);
                            break drawPage;
                        case 4:
                            MenuUI.drawSystemPage(g, archives);

                            break;
                        }

                        MenuUI.drawSoftKeys(g, 4, 5);
                    }

                    if (menuPage == 1) {
                        // The text is reloaded on every frame this page shows.
                        text = ResourceLoader.loadText("/res/string.bin", 0, textLayout);

                        drawTextPage(g);
                    } else if (menuPage == 2) {
                        drawVolumePanel(g, host.pollKey(), true);
                    }
                }

                key = host.pollKey();

                switch (categoryIndex) {
                case 0:
                    MenuUI.handleAttributeKey(key);

                    return;
                case 1:
                    MenuUI.handleItemKey(key);

                    return;
                case 2:
                    moveSelection(key);

                    return;
                case 3:
                    MenuUI.handleQuestKey(key);

                    return;
                case 4:
                    MenuUI.handleSystemKey(key, archives, this);

                    break;
                }

                break;
            case 20:
                MenuUI.drawTrade(g);

                key = host.pollKey();

                MenuUI.handleTradeKey(key);

                break;

            case 21:
                MenuUI.drawBuy(g);

                key = host.pollKey();

                MenuUI.handleBuyKey(key);

                break;

            case 22:
                MenuUI.drawSell(g);

                key = host.pollKey();

                MenuUI.handleSellKey(key);

                break;

            case 23:
                MenuUI.drawPanel(g, 0, 0, 176, 220, "", 0, false);
                MenuUI.drawSoftKeys(g, 4, 5);

                MenuUI.drawArchiveList(g, archives);

                key = host.pollKey();

                switch (key) {
                case 4:
                    // The archive cursor wraps over the three slots, and moving it cancels any
                    // half-done confirmation.
                    if (MenuUI.archiveCursor > 0) {
                        MenuUI.archiveCursor--;

                        MenuUI.confirmStep = 0;

                        break;
                    }

                    MenuUI.archiveCursor = 2;

                    MenuUI.confirmStep = 0;

                    return;
                case 8:
                    if (MenuUI.archiveCursor < 2) {
                        MenuUI.archiveCursor++;

                        MenuUI.confirmStep = 0;

                        break;
                    }

                    MenuUI.archiveCursor = 0;

                    MenuUI.confirmStep = 0;

                    return;
                case 16:
                    handleArchiveSelect();

                    return;
                }

                break;

            case 25:
                drawVolumePanel(g, host.pollKey(), true);

                break;

            case 26:
                MenuUI.drawNotice(g);

                switch (key = host.pollKey()) {
                case 16:
                    state = 8;

                    host.resetKeys();

                    break;
                }

                break;
            case 27:
                MenuUI.drawIntro(g);

                key = host.pollKey();

                switch (key) {
                case 128:
                    level = 0;
                    startGame();

                    GameScene.selectionCount = 0;

                    host.resetKeys();

                    break;
                }

                // The intro ends when its timer runs out, or earlier on key 128; both paths start
                // level 0.
                if (animationTimer-- <= 0) {
                    level = 0;
                    startGame();

                    GameScene.selectionCount = 0;

                    host.resetKeys();

                    return;
                }

                return;
            case 28:
                MenuUI.drawPanel(g, 0, 0, 176, 220, "", 88, false);
                MenuUI.drawSkillPanel(g);
                MenuUI.drawSoftKeys(g, 4, 5);

                moveSelection(host.pollKey());

                break;

            case 29:
                MenuUI.drawPanel(g, 0, 0, 176, 220, "", 88, false);
                MenuUI.drawSoftKeys(g, 4, 5);

                MenuUI.drawSaveList(g, archives);

                MenuUI.handleSaveKey(host.pollKey());

                return;
            case 32:
                GraphicsUtil.fillRect(g, 0, 0, 176, 220, 0);
                GraphicsUtil.drawOutlinedString(g, "游戏暂停中。", 88, 110, 65, 7949, 6246231);

                g.setColor(5698646);

                g.drawString("返回", 156, 200, 40);

                break;
            default:
                return;
            }
        } catch (Exception ex) {
            // An exception in any state is printed, and the rest of that frame is dropped instead
            // of escaping paint.
            ex.printStackTrace();
        }
    }

    /**
     * Takes two presses: the first arms the confirmation, the second loads the slot under the
     * cursor. An empty slot only disarms.
     */
    private void handleArchiveSelect() {
        switch (MenuUI.confirmStep) {
        case 0:
            MenuUI.confirmStep = 1;

            return;
        case 1:
            if (archives[MenuUI.archiveCursor].hasData()) {
                MenuUI.currentArchive = MenuUI.archiveCursor;

                paused = false;

                GameScreen2 screen = this;

                // The background is released before the archive data is loaded and the level load
                // begins.
                GameScene.releaseBackground();

                SaveSlot archive;

                (archive = screen.archives[MenuUI.archiveCursor]).load(0);
                screen.startGame();
            }

            MenuUI.confirmStep = 0;

            break;
        }
    }

    /**
     * Shows the archive list with the cursor on the last used archive and no pending confirmation.
     */
    private void resumeArchive() {
        MenuUI.confirmStep = 0;
        paused = true;

        state = 23;

        MenuUI.archiveCursor = MenuUI.currentArchive;

        host.resetKeys();
    }

    /**
     * Enters the pause screen (state 32) and stops the music. savedState is left alone if already
     * paused, so a second pause cannot make the pause screen its own resume target.
     */
    public final void pause() {
        if (state != 32) {
            savedState = state;
        }

        state = 32;

        host.resetKeys();

        if (soundManager != null) {
            soundManager.stop();
        }
    }

    public final void refresh() {
        host.resetKeys();

    }

    /**
     * Selects the item under the cursor and moves to confirmation (subState 1), remembering the
     * list to return to.
     */
    private void selectLevel() {
        int index = subState;

        MenuUI.selectItem(MenuUI.selectedItem);

        MenuUI.amount = 0;

        MenuUI.previousSubState = index;

        subState = 1;

        // Skips straight to the second step when at most one is owned, it is upgradable and
        // resources[0] covers unitCost.
        if (MenuUI.ownedCount <= 1 && MenuUI.upgradable && Sprite.sharedInstance.resources[0] >= MenuUI.unitCost) {
            MenuUI.actionStep = 1;

        } else {
            MenuUI.actionStep = 0;
        }
    }

    /**
     * Like selectLevel, but the cursor indexes the owned list and is mapped to an item id through
     * ownedItemIds. An empty owned list does nothing.
     */
    private void advanceLevel() {
        if (MenuUI.ownedTotal <= 0) {
            return;
        }

        int index = subState;

        int[] ownedIds = MenuUI.ownedItemIds;

        MenuUI.selectItem(MenuUI.selectedItem = ownedIds[MenuUI.selectedItem]);

        MenuUI.amount = 0;

        MenuUI.previousSubState = index;

        subState = 1;

        if (MenuUI.ownedCount <= 1 && MenuUI.upgradable && Sprite.sharedInstance.resources[0] >= MenuUI.unitCost) {
            MenuUI.actionStep = 1;

        } else {
            MenuUI.actionStep = 0;
        }
    }

    private void updateMission() {
        // Step 0 checks upgrade and cost, step 1 advances, step 3 returns to the list on a
        // negative result code, and step 4 returns to the list.
        switch (MenuUI.actionStep) {
        case 0:
            if (MenuUI.canUpgrade() && Sprite.sharedInstance.resources[0] >= MenuUI.unitCost) {
                MenuUI.actionStep++;

                return;
            }

            MenuUI.actionStep = 0;
            subState = MenuUI.previousSubState;

            if (subState == 4) {
                MenuUI.refreshOwnedList();
            }

            return;
        case 1:
            MenuUI.actionStep++;

            return;
        case 3:
            if (MenuUI.resultCode < 0) {
                MenuUI.actionStep = 0;
                subState = MenuUI.previousSubState;

                if (subState == 4) {
                    MenuUI.refreshOwnedList();
                }

            } else {
                MenuUI.resultCode = 0;
            }

            return;
        case 4:
            MenuUI.actionStep = 0;
            subState = MenuUI.previousSubState;

            if (subState == 4) {
                MenuUI.refreshOwnedList();
            }

            return;
        }
    }


    /**
     * Selects the recipe under the cursor and opens craft confirmation (subState 3) at quantity 1,
     * remembering the list to return to.
     */
    private void enterBattleMode() {
        MenuUI.selectRecipe(MenuUI.selectedRecipe);

        MenuUI.quantity = 1;

        MenuUI.previousSubState = subState;

        subState = 3;
    }

    private void enterBattleModeCopy() {
        MenuUI.selectRecipe(MenuUI.selectedRecipe);

        MenuUI.quantity = 1;

        MenuUI.previousSubState = subState;

        subState = 3;
    }

    private void updateTimerMode() {
        // Step 2 is in progress and ignores input. Step 3 stays on the page with quantity back at
        // 1.
        switch (MenuUI.actionStep) {
        case 0:
            if (!MenuUI.canCraft(1) || Sprite.sharedInstance.resources[0] < MenuUI.unitCost) {
                subState = MenuUI.previousSubState;

                if (subState == 5) {
                    MenuUI.refreshKnownRecipes();
                }

                return;
            }

            MenuUI.actionStep = 1;

            return;
        case 1:
            MenuUI.actionStep = 2;
            MenuUI.craftProgress = 0;

            return;
        case 2:
            return;
        case 3:
            MenuUI.quantity = 1;
            MenuUI.actionStep = 0;

            return;
        case 4:
            MenuUI.actionStep = 0;

            subState = MenuUI.previousSubState;

            if (subState == 5) {
                MenuUI.refreshKnownRecipes();
            }

            return;
        }
    }

    /**
     * Takes two presses on a slot. The first checks the slot can be used and arms; the second
     * consumes the item and sets the message timer to 20.
     */
    private void updateItemSlot() {
        if (MenuUI.skillBlocked()) {
            return;
        }

        int index = MenuUI.selectedSkill;

        if (index < 0) {
            return;
        }

        switch (MenuUI.skillStep) {
        case 0:
            if (!Sprite.sharedInstance.isSlotLocked(index) && Sprite.sharedInstance.hasItem(index) && MenuUI.skillUsable) {
                MenuUI.skillStep = 1;

                return;
            }

            if (MenuUI.skillMessageTimer >= 0) {
                MenuUI.skillMessageTimer = 0;

                return;
            }

            MenuUI.skillMessageTimer = 10;

            break;
        case 1:
            MenuUI.skillStep = 0;

            // Ownership is checked again at the second press.
            if (Sprite.sharedInstance.hasItem(index)) {

                Sprite.sharedInstance.consumeItem(index);

                MenuUI.skillMessageTimer = 20;
                MenuUI.usedSkill = index;
            }

            break;
        }
    }

    private void moveSelection(int action) {
        // Rows that fit in the list: with fontHeight 16, (220-34-25-32)/19 gives 6.
        int itemHeight = GameScreen.fontHeight + 3;

        int rows = (220 - (10 + GameScreen.fontHeight + 8) - 25 - 2 * GameScreen.fontHeight) / itemHeight;

        switch (action) {
        case 1:
            // Tabs 0 to 2 change only when no use is armed, and the new tab's scroll starts at the
            // top.
            if (MenuUI.skillTab > 0 && MenuUI.skillStep == 0) {
                MenuUI.skillTab--;

                MenuUI.skillCursor = 0;

                MenuUI.skillStep = 0;

                MenuUI.skillMessageTimer = 0;
                MenuUI.skillScroll[MenuUI.skillTab] = 0;

                return;
            }

            break;


        case 2:
            if (MenuUI.skillTab < 2 && MenuUI.skillStep == 0) {
                MenuUI.skillTab++;

                MenuUI.skillCursor = 0;

                MenuUI.skillStep = 0;

                MenuUI.skillMessageTimer = 0;

                MenuUI.skillScroll[MenuUI.skillTab] = 0;
            }

            break;

        case 4:
            if (MenuUI.skillStep == 0) {
                if (MenuUI.skillCursor > 0) {
                    // Scroll follows the cursor so it stays within the rows shown.
                    if (--MenuUI.skillCursor < MenuUI.skillScroll[MenuUI.skillTab]) {
                        MenuUI.skillScroll[MenuUI.skillTab]--;
                    }
                } else {
                    MenuUI.skillCursor = MenuUI.skillCounts[MenuUI.skillTab] - 1;

                    // Wrapping to the last entry scrolls so it sits on the bottom row: 10 entries
                    // and 6 rows give scroll 4.
                    MenuUI.skillScroll[MenuUI.skillTab] = Math.max(MenuUI.skillCounts[MenuUI.skillTab] - rows, 0);
                }

                MenuUI.skillMessageTimer = 0;

                return;
            }

            break;
        case 8:
            if (MenuUI.skillStep == 0) {
                if (MenuUI.skillCursor < MenuUI.skillCounts[MenuUI.skillTab] - 1) {
                    if (++MenuUI.skillCursor >= MenuUI.skillScroll[MenuUI.skillTab] + rows) {
                        MenuUI.skillScroll[MenuUI.skillTab]++;
                    }
                } else {
                    MenuUI.skillCursor = 0;

                    MenuUI.skillScroll[MenuUI.skillTab] = 0;
                }

                MenuUI.skillMessageTimer = 0;

                return;
            }

            break;
        case 16:
            updateItemSlot();

            break;

        }
    }

    /**
     * Enters state 17 on the given page with all cursors and scroll cleared.
     */
    private void enterSubMode(int mode) {
        state = 17;

        subState = mode;

        MenuUI.listCursor = -1;
        MenuUI.listOffset = 0;
        MenuUI.scrollX = 0;
        MenuUI.scrollY = 0;
        MenuUI.selectedItem = 0;
        MenuUI.scrollOffset = 0;

        int fontHeight = GameScreen.fontHeight;

        // With fontHeight 16, (126-48-10)/16 gives 4 rows, so 9 items need 3 page starts. A
        // fontHeight above 29 makes rowsPerPage 0 and the division throws.
        int rowsPerPage = (126 - fontHeight * 3 - 10) / fontHeight;

        int pageCount;

        MenuUI.pageStarts = new int[pageCount = (MenuUI.itemTotal - 1) / rowsPerPage + 1];

        MenuUI.highlighted = -1;
    }

    /**
     * Resets the chosen category's page and enters state 18.
     */
    private void openCategoryPanel() {
        MenuUI.skillTab = 1;

        switch (categoryIndex) {
        case 0:
            MenuUI.attributeCursor = 0;

            break;
        case 1:
            MenuUI.listCursor = 0;
            MenuUI.itemStep = 1;
            MenuUI.itemTarget = -1;
            MenuUI.detailShown = false;
            MenuUI.scrollOffset = 0;

            break;
        case 2:
            MenuUI.skillTab = 0;
            MenuUI.skillStep = 0;
            MenuUI.skillCursor = 0;
            MenuUI.skillMessageTimer = 0;
            MenuUI.skillUsable = false;
            MenuUI.selectedSkill = -1;

            break;
        case 3: {
            int index;
            for (index = 0; index < Sprite.sharedInstance.slots.length - 1; index++) {
                if (Sprite.sharedInstance.slots[1 + index] == null) {
                    break;
                }
            }

            // questMode is 0 when the quest list is full, 1 when some quests exist, and -1 when
            // there are none.
            if (!Sprite.sharedInstance.isFull()) {
                if (index == 0) {
                    MenuUI.questMode = -1;
                } else {
                    MenuUI.questMode = 1;
                }
            } else {
                MenuUI.questMode = 0;
            }

            MenuUI.questStep = 1;

            break;
        }
        case 4:
            MenuUI.systemCursor = 0;
            MenuUI.systemStep = 1;
            MenuUI.confirmStep = 0;

            paused = true;

            break;
        default:
            break;
        }

        state = 18;
    }

    public final void showLevelScreen() {
        state = 9;
    }

    /**
     * Draws the five-entry category menu anchored to the bottom edge.
     */
    public final void drawCategoryMenu(Graphics g) {
        int fontHeight = GameScreen.fontHeight;

        int frameHeight = GameScene.frameSprite.getFrameHeight(1);

        int frameWidth = GameScene.frameSprite.getFrameWidth(1);

        // Five rows of fontHeight+4 plus a frame top and bottom. fontHeight 16 and a frame height
        // of 8 give 116, so the panel starts at y=104.
        int height = (fontHeight + 4) * 5 + (frameHeight << 1);

        int width = frameWidth << 1;

        GraphicsUtil.fillRect(g, 2, 220 - height, width, height, 807229);

        g.setColor(0);
        g.drawLine(2, 220 - height, 2, 220);
        g.drawLine(width + 1, 220 - height, width + 1, 220);

        g.setColor(13527095);
        g.drawLine(3, 220 - height, 3, 220);
        g.drawLine(width, 220 - height, width, 220);

        g.setColor(1129768);
        g.drawLine(4, 220 - height, 4, 220);
        g.drawLine(5, 220 - height, 5, 220);
        g.drawLine(width - 1, 220 - height, width - 1, 220);
        g.drawLine(width - 2, 220 - height, width - 2, 220);

        GameScene.frameSprite.drawSprite(g, 2, 220 - height, 1);
        GameScene.frameSprite.drawSprite(g, width + 2, 220 - height, -2147483647);
        GameScene.frameSprite.drawSprite(g, 2, 220, 1073741825);
        GameScene.frameSprite.drawSprite(g, width + 2, 220, -1073741823);

        for (int i = 0; i < 5; i++) {
            if (categoryIndex != i) {
                // (width+4)>>1 centers the label between x=2 and x=width+2.
                GraphicsUtil.drawOutlinedString(g, categoryNames[i], width + 4 >> 1, 220 - height + frameHeight + (fontHeight + 4) * i, 17, 7949, 8555132);
            } else {
                g.setColor(71, 58, 78);
                g.drawRect(2, 220 - height + frameHeight + (fontHeight + 4) * i - 3, width - 1, fontHeight + 5);

                // The highlight color switches in frames 4 and 5 of every 6.
                if (frameCounter % 6 <= 3) {
                    g.setColor(255, 240, 165);
                } else {
                    g.setColor(11116915);
                }

                g.drawRect(3, 220 - height + frameHeight + (fontHeight + 4) * i - 2, width - 3, fontHeight + 3);

                g.setColor(53, 46, 57);
                g.drawRect(4, 220 - height + frameHeight + (fontHeight + 4) * i - 1, width - 5, fontHeight + 1);

                g.setColor(59, 25, 35);
                g.setColor(3873059);
                g.fillRect(5, 220 - height + frameHeight + (fontHeight + 4) * i, width - 6, fontHeight);

                GraphicsUtil.drawOutlinedString(g, categoryNames[i], width + 4 >> 1, 220 - height + frameHeight + (fontHeight + 4) * i, 17, 7949, 11534197);
            }
        }
    }

    /**
     * Requests the category menu, locks input and stops the player moving.
     */
    public static void enableCheat() {
        GameScene.pauseRequested = true;

        GameScene.inputLocked = true;

        Sprite.sharedInstance.moving = false;
    }

    /**
     * Moves the category highlight with wrap, or opens the highlighted category on key 16.
     */
    public final void handleMenuKey() {
        int key;

        switch (key = host.pollKey()) {
        case 4:
            if (categoryIndex > 0) {
                categoryIndex--;

                break;
            }

            categoryIndex = 4;

            break;
        case 8:
            if (categoryIndex < 4) {
                categoryIndex++;

                break;
            }

            categoryIndex = 0;

            break;
        case 16:
            openCategoryPanel();

            break;
        default:
            break;
        }

        host.resetKeys();
    }

    /**
     * Starts a new game after resetting the background and game data. With the cheat on, the level
     * screen opens; otherwise level 0 starts with its intro.
     */
    private void beginLevel() {
        GameScene.releaseBackground();

        GameData.reset();

        if (cheatEnabled) {
            state = 11;
        } else {
            level = 0;

            startIntro();
        }

        confirmed = false;

        Sprite.sharedInstance.resetState();
    }

    /**
     * Loads the intro text and sets how long the intro runs before level 0 starts.
     */
    private void startIntro() {
        MenuUI.introPhase = 2;

        DataReader.getInstance().load("/res/string.bin", 5);

        String[][] table;
        String story;

        MenuUI.introText = story = (table = DataReader.getTable())[0][0];

        MenuUI.introScroll = 0;

        int fontHeight = GameScreen.fontHeight;

        // Requires MenuUI.charWidth, set by drawVolumePanel. With width 12 there are 12 chars per
        // line, so 100 chars take 9 lines. At fontHeight 16 that is 144 px, a scroll of 311 and a
        // timer of 207 frames.
        int charsPerLine = 146 / MenuUI.charWidth;

        int lines = (story.length() - 1) / charsPerLine + 1;

        int textHeight = lines * fontHeight;

        int scrollDistance = textHeight + 220 - 53;

        // the intro ends on its own after the text has scrolled past
        animationTimer = (scrollDistance << 1) / 3;

        state = 27;
    }

    /**
     * Moves the cursor in the open choice dialog, clamped rather than wrapped. On key 16 it acts
     * on the entry for the given dialog number.
     */
    public final void handleDialogChoice(int key, int dialog) {
        switch (key) {
        case 1:
            if (--GraphicsUtil.dialogCursor < 0) {
                GraphicsUtil.dialogCursor = 0;

                return;
            }

            break;
        case 2:
            if (++GraphicsUtil.dialogCursor >= GameScene.dialogOptions.length) {
                GraphicsUtil.dialogCursor = GameScene.dialogOptions.length - 1;

                return;
            }

            break;
        case 16:
            switch (dialog) {
            case 0:
                switch (GraphicsUtil.dialogCursor) {
                case 0:
                    // Accepting is refused with a message when the quest list is full; the dialog
                    // closes either way.
                    if (Sprite.sharedInstance.isQuestListFull()) {
                        Sprite.sharedInstance.showMessage("\u4efb\u52a1\u680f\u5df2\u6ee1\uff0c\u8bf7\u653e\u5f03\u6216\u5b8c\u6210\u5176\u5b83\u4efb\u52a1",
                                10, 13952711, false);
                    } else {
                        Sprite.sharedInstance.questAccepted = true;
                    }

                    overlay.closeDialog(false);

                    return;
                case 1:
                    overlay.closeDialog(false);

                    return;
                default:
                    System.out.println("conFirmPos error");

                    return;
                }
            case 1:
                switch (GraphicsUtil.dialogCursor) {
                case 0:
                    enterSubMode(0);

                    return;
                case 1:
                    enterSubMode(2);

                    return;
                case 2:
                    overlay.closeDialog(false);

                    return;
                default:
                    System.out.println("conFirmPos error");

                    return;
                }
            case 2:
                switch (GraphicsUtil.dialogCursor) {
                case 0:
                    state = 21;

                    MenuUI.shopMode = 1;
                    MenuUI.shopCursor = 0;
                    MenuUI.shopStep = 0;
                    MenuUI.listScroll = 0;
                    MenuUI.scrollOffset = 0;
                    MenuUI.shopOffset = 0;

                    return;
                case 1:
                    state = 22;

                    MenuUI.detailShown = false;
                    MenuUI.shopMode = 1;
                    MenuUI.shopStep = 0;
                    MenuUI.listCursor = 0;
                    MenuUI.listScroll = 0;
                    MenuUI.scrollOffset = 0;

                    return;
                case 2:
                    overlay.closeDialog(false);

                    return;
                default:
                    System.out.println("conFirmPos error");

                    return;
                }
            case 3:
                switch (GraphicsUtil.dialogCursor) {
                case 0:
                    overlay.closeDialog(false);

                    Sprite.sharedInstance.confirmAction(GraphicsUtil.dialogTarget);

                    return;
                case 1:
                    overlay.closeDialog(false);

                    return;
                default:
                    System.out.println("conFirmPos error");

                    return;
                }
            case 4:
                switch (GraphicsUtil.dialogCursor) {
                case 0:
                    state = 28;

                    MenuUI.skillTab = 0;
                    MenuUI.skillStep = 0;
                    MenuUI.skillCursor = 0;
                    MenuUI.skillMessageTimer = 0;
                    MenuUI.skillUsable = true;
                    MenuUI.selectedSkill = 0;

                    return;
                case 1:
                    overlay.closeDialog(false);

                    return;
                default:
                    System.out.println("conFirmPos error");

                    return;
                }
            case 5:
                switch (GraphicsUtil.dialogCursor) {
                case 0:
                    state = 20;

                    MenuUI.detailShown = false;
                    MenuUI.listCursor = 0;
                    MenuUI.tradeTarget = -1;
                    MenuUI.tradeCount = 0;
                    MenuUI.tradeValue = 0L;
                    MenuUI.listScroll = 0;
                    MenuUI.scrollOffset = 0;

                    return;
                case 1:
                    overlay.closeDialog(false);

                    return;
                default:
                    System.out.println("conFirmPos error");

                    return;
                }
            default:
                return;
            }
        default:
            break;
        }
    }

    public final void restartGame() {
        // Returns to the main menu. It frees sprites, reloads the menu background and restarts
        // track 8 if sound is on.
        SpriteSet.release(70, 2);

        GameScene.backgroundImage = ResourceLoader.loadImage("/res/cg.bin", 0);

        goToMainMenu();

        maxLevelReached = false;

        menuIndex = 0;

        if (soundOn) {
            soundManager.stop();
            soundManager.play(8, -1);
        }

        GameScene.categoryIndex = 0;

        GameScene.panelMode = 0;
    }

    /**
     * Music track for a level: 1 for levels 20, 53, 55 and 59, otherwise 4. Menus use track 8.
     */
    private int mapKeyToAction(int levelId) {
        switch (levelId) {
        case 20:
        case 53:
        case 55:
        case 59:
            return 1;
        default:
            return 4;
        }
    }

    /**
     * Commits the volume from the panel shown after loading. Volume 0 turns sound off; a nonzero
     * volume with sound off turns it on and starts menu music.
     */
    private void applyVolumeSetting() {
        if (soundManager != null) {
            soundManager.setVolume(MenuUI.volume);
        }

        goToMainMenu();

        if (soundManager != null) {
            soundManager.setVolume(MenuUI.volume);
        }

        if (MenuUI.volume == 0) {
            if (soundOn) {
                soundOn = false;

                if (soundManager != null) {
                    soundManager.stop();
                }
            }
        } else if (!soundOn) {
            soundOn = true;

            if (soundManager != null) {
                soundManager.stop();
                soundManager.play(8, -1);
            }
        }

        host.resetKeys();
    }

    /**
     * Same rules as applyVolumeSetting, then back to the main menu.
     */
    private void updateScene() {
        if (soundManager != null) {
            soundManager.setVolume(MenuUI.volume);
        }

        if (MenuUI.volume == 0) {
            if (soundOn) {
                soundOn = false;

                if (soundManager != null) {
                    soundManager.stop();
                }
            }
        } else if (!soundOn) {
            soundOn = true;

            if (soundManager != null) {
                soundManager.stop();
                soundManager.play(8, -1);
            }
        }

        goToMainMenu();

        host.resetKeys();
    }

    /**
     * In-game variant: any nonzero volume restarts the current level's track, and the system page
     * reopens on entry 1.
     */
    private void applyMenuVolume() {
        if (soundManager != null) {
            soundManager.setVolume(MenuUI.volume);
        }

        if (MenuUI.volume == 0) {
            if (soundOn) {
                soundOn = false;

                if (soundManager != null) {
                    soundManager.stop();
                }
            }
        } else {
            if (!soundOn) {
                soundOn = true;
            }

            if (soundManager != null) {
                soundManager.stop();
                soundManager.play(mapKeyToAction(GameScene.currentLevelId), -1);
            }
        }

        menuPage = 0;

        MenuUI.systemStep = 1;

        MenuUI.systemCursor = 1;
    }

    public static void updatePlayTime() {
        // Counts whole minutes since the last check. Leftover seconds are dropped because
        // lastTimeCheck moves to now.
        int elapsedMinutes = (int) ((System.currentTimeMillis() - lastTimeCheck) / 60000L);

        lastTimeCheck = System.currentTimeMillis();

        playMinutes += elapsedMinutes;

        // Minutes carry into hours: 59 plus 3 gives 1 more hour and 2 minutes. The floor of 1
        // means an exact 120 leaves 1, not 0.
        playHours += playMinutes / 60;

        playMinutes = Math.max(playMinutes % 60, 1);
    }

    public static int getPlayHours() {
        return playHours;
    }

    public static int getPlayMinutes() {
        return playMinutes;
    }

    /**
     * Sets play time and restarts the minute count from now.
     */
    public static void setPlayTime(int hours, int minutes) {
        playHours = hours;

        playMinutes = minutes;

        lastTimeCheck = System.currentTimeMillis();
    }

    /**
     * Clears play time for a new game unless storage is skipped.
     */
    private void resetPlayTime() {
        if (MenuUI.skipStorage()) {
            return;
        }

        playMinutes = 0;

        playHours = 0;

        lastTimeCheck = MenuUI.currentTime();
    }

    /**
     * Opens the save list (state 29) on the archive used last.
     */
    public static void openSaveScreen() {
        state = 29;

        paused = true;

        MenuUI.listScroll = 0;

        MenuUI.archiveCursor = MenuUI.currentArchive;
    }

}
