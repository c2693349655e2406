/*
 * Runs every screen of the game from one integer, the static field state, which paint, confirm and
 * goBack switch on, and which the private helpers change to move between screens. Each paint call
 * draws the current screen, polls the host for a key and may move to another state. Cursors and
 * step counters live in static fields of GameCanvas, GameScene and Sprite.sharedInstance, so the
 * drawing helpers and key handlers see the same selection as this class. Loading runs over many
 * frames: state 1 advances GameScene.loadingStep through resource steps, and state 12 walks a
 * level through stages 0 to 5 before play resumes in state 8. Play time is kept as static hours
 * and minutes measured against a millisecond base.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen state machine for the menus, loading, in-game panels and pause. paint draws and reads
 * keys for the current state. confirm runs the same action key 16 triggers in paint. goBack
 * backs out one step instead.
 */
public final class GameScreen2 {
    /**
     * Main menu entries in the order activateMenuItem handles them: positions 0 to 5 match its
     * cases. The array length sets where menuIndex wraps in state 2.
     */
    private static String[] mainMenuLabels = {"\u65b0\u7684\u5f81\u7a0b", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u9009\u9879",
            "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Record names given to SaveSlot.open by init. Position k is stored in archives[k], so slot
     * indexes 0 to 2 in GameCanvas.slotCursor and currentSlot line up with this array.
     */
    private static String[] saveSlots = {"KillGodA1.0", "KillGodB1.0", "KillGodC1.0"};
    /**
     * Set true when the archive list, the save screen or the system category opens. Cleared only
     * when handleArchiveSelect loads a slot.
     */
    public static boolean paused;
    /**
     * Whole hours played; updatePlayTime carries minutes into it.
     */
    private static int playHours;
    /**
     * Minutes past the hour, kept in 0 to 59 after each updatePlayTime call.
     */
    private static int playMinutes;
    /**
     * Millisecond base for the next updatePlayTime. It moves forward only by whole minutes already
     * counted.
     */
    private static long lastTimeCheck;
    /**
     * Upper bound for the level picker in state 11, set to 60 on every frame of that state.
     */
    private int maxLevel;
    /**
     * Level id handed to GameScene.loadStage during state 12. Level 0 is the one the intro and a
     * normal new game start; starting level 60 sets maxLevelReached.
     */
    public static int level;
    /**
     * True once stage 4 of a level load has run. Stage 0 reads it to decide whether a scene
     * already exists and must be reset or disposed.
     */
    private boolean sceneLoaded;
    /**
     * Position in mainMenuLabels; wraps at both ends in state 2 and is reset to 0 when resources
     * finish loading and by restartGame.
     */
    private int menuIndex;
    /**
     * Paragraph shown by drawTextPage, loaded from string.bin entry 0 (help) or 1 by
     * activateMenuItem, and entry 0 again for help in state 18.
     */
    private String text;
    /**
     * Character offset passed to drawParagraph; drawTextPage moves it by textLayout[1] for each
     * page turned.
     */
    private int textScroll;
    /**
     * Values used here: 0 splash, 1 resource loading, 2 main menu, 5 and 6 text pages, 8 scene, 9
     * drawDangerWarning, 11 level picker, 12 level loading, 14 first volume panel, 15 no-archive
     * message, 16 archive prompt, 17 forge and synthesis, 18 category panels, 20 inlay, 21 buy, 22
     * sell, 23 archive list, 25 options volume, 26 mission review, 27 prologue, 28 skill trainer,
     * 29 save screen, 32 pause.
     */
    public static int state;
    /**
     * Incremented once per paint call. Blinking effects read frameCounter % 6, so they cycle every
     * six frames.
     */
    public static int frameCounter;
    protected GameScreen host;
    /**
     * Stays null until GameScene.loadStage reports success during state 12, then holds
     * GameScene.instance.
     */
    private GameScene scene;
    /**
     * Checked for null before most uses. State 12, restartGame and the volume helpers call it only
     * when soundOn is set.
     */
    public static SoundManager soundManager;
    /**
     * Turned off when a volume helper applies volume 0 and turned on when it applies a non-zero
     * volume. Music is started only when this is set.
     */
    public static boolean soundOn;
    /**
     * One entry per save slot, filled by init. hasData on these entries decides whether the
     * archive list or the no-archive message opens.
     */
    private SaveSlot[] archives = new SaveSlot[3];
    /**
     * Indexes 0 and 1 label the two soft keys of the state 16 prompt, 5 is that prompt's question,
     * and 6 is the state 15 message.
     */
    private String[] dialogTexts = {"\u662f", "\u5426", "\u7ee7\u7eed", "\u8fd4\u56de",
            "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", "\u662f\u5426\u8bfb\u53d6\u5b58\u6863\uff1f",
            "\u6682\u65e0\u5b58\u6863\u3002", "\u662f\u5426\u5173\u95ed\u58f0\u97f3\uff1f"};
    /**
     * Five category labels indexed by categoryIndex, which handleMenuKey keeps in 0 to 4.
     */
    private static final String[] categoryNames = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    public static final String[] systemMenuLabels = {"\u8bfb\u53d6\u6863\u6848", "\u58f0\u97f3\u8bbe\u7f6e",
            "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
    /**
     * Filled by ByteReader.loadText; drawTextPage takes the page count from [0] and [1], and
     * [1] is also the scroll step per page.
     */
    private static int[] textLayout = new int[5];
    private static boolean loaded = false;
    /**
     * One-element array so drawLoading gets the tip that startGame picked; refilled on each
     * startGame.
     */
    private static String[] loadingTip = new String[1];
    /**
     * Seven bar colours for drawVolumePanel, one for each possible bar, from quietest to loudest.
     */
    private int[] volumeColors = {3161577, 3170025, 3182569, 3195369, 3203817, 8191733, 12189438};
    /**
     * One-based page shown by drawTextPage. goBack resets it to 1 when a text page closes, so the
     * next opening starts on page 1.
     */
    private static int pageNumber = 1;
    /**
     * Set when CheatCode.matchCode returns 0 in state 14. While set, startNewGame opens the level
     * picker (state 11) instead of the intro.
     */
    public static boolean cheatEnabled;
    /**
     * Set by startGame for level 60. The next startGame for any other level clears it and calls
     * Sprite.sharedInstance.resetState.
     */
    public static boolean maxLevelReached;
    /**
     * State to return to when the pause screen closes. pause writes it only when not already
     * paused.
     */
    private int savedState;
    /**
     * Page within state 17; GameCanvas.previousSubState records where a confirmation step returns to.
     */
    private int subState;
    /**
     * Selects the panel used in state 18 and by confirm and goBack: 0 status, 1 inventory, 2
     * skills, 3 quests, 4 system, following the GameCanvas calls made for each.
     */
    public static int categoryIndex;
    /**
     * Page within state 18: 0 shows the categoryIndex panel, 1 the help text and 2 the in-game
     * volume panel.
     */
    public static int menuPage = 0;
    /**
     * Frames left before the prologue in state 27 starts level 0 by itself; set by startIntro.
     */
    private static int introTimer = 0;

    public final GameScreen getHost() {
        return host;
    }

    /**
     * Begins on the splash screen. state is static, so creating a second screen also resets the
     * state seen by every other user of it.
     */
    public GameScreen2(GameScreen game) {
        host = game;
        state = 0;
    }

    /**
     * Runs the main menu entry at menuIndex. Keys are cleared first so the press that chose the
     * entry does not act again in the new state.
     */
    private void activateMenuItem() {
        host.resetKeys();

        switch (menuIndex) {
        case 0: {
            int index;
            // A new game asks first (state 16) if any slot holds data; the loop leaves index below
            // 3 in that case. With all three slots empty, index ends at 3 and the game starts at
            // once with play time reset.
            for (index = 0; index < 3; index++) {
                if (archives[index].hasData()) {
                    state = 16;

                    break;
                }
            }

            if (index == 3) {
                startNewGame();

                resetPlayTime();

                return;
            }

            break;
        }
        case 1:
            openArchiveList();

            return;
        case 2:
            // Options volume panel. The volume is copied to savedVolume so that backing out of
            // state 25 can restore it.
            state = 25;

            GameCanvas.savedVolume = GameCanvas.volume;

            return;
        case 3:
            // Fills textLayout for the help text and starts it at the top; state 5 pages through
            // it with drawTextPage.
            text = ByteReader.loadText("/res/string.bin", 0, textLayout);

            textScroll = 0;

            state = 5;

            return;
        case 4:
            // Same as the help entry but with string.bin entry 1, shown in state 6.
            text = ByteReader.loadText("/res/string.bin", 1, textLayout);

            textScroll = 0;

            state = 6;

            return;
        case 5:
            // Asks the MIDlet to end; the application manager then closes it.
            host.midlet.notifyDestroyed();

            return;
        default:
            break;
        }
    }

    /**
     * Opens the archive list in state 23 with the cursor on currentSlot, but only if some slot has
     * data; the loop stops at the first such slot. If none has data, index reaches 3 and state 15
     * shows the no-archive message.
     */
    private void openArchiveList() {
        int index = 0;

        while (index < 3) {
            if (!archives[index].hasData()) {
                index++;

                continue;
            }

            GameCanvas.slotStep = 0;

            paused = true;

            state = 23;

            GameCanvas.slotCursor = GameCanvas.currentSlot;

            break;
        }

        if (index == 3) {
            state = 15;
        }
    }

    /**
     * Draws the whole volume screen and applies the polled key: key 1 lowers, key 2 raises and key
     * 16 applies the setting for the current state. inGame selects the framed box rather than a
     * black fill. The measured glyphWidth is later divided by in startIntro.
     */
    private void drawVolumePanel(Graphics g, int key, boolean inGame) {
        GameCanvas.glyphWidth = g.getFont().charWidth('\u4f60');

        if (inGame) {
            GameCanvas.drawTextBox(g, 0, 0, 176, 220, "", 0, false);
        } else {
            RandomSource.fillRect(g, 0, 0, 176, 220, 0);
        }

        RandomSource.drawText(g, "\u97f3\u91cf", 38, 110, 33, 7949, 3203817);

        g.setColor(255, 255, 255);

        if (GameCanvas.volume != 0) {
            // Maps volume to 1 to 7 bars, 14 volume units per bar: 14 gives (13/14)+1 = 1 bar, 28
            // gives 2 and 98 gives 7.
            int bars = (GameCanvas.volume - 1) / 14 + 1;

            for (int i = 0; i < 7; i++) {
                if (i < bars) {
                    g.setColor(volumeColors[i]);

                    // Bar i sits 11 px right of the previous one and is 6 + 8i px tall with its
                    // top at 104 - 8i, so every bar ends at y 110: bar 0 is 6 px high and bar 6 is
                    // 54 px high.
                    g.fillRect(68 + i * 11, 104 - i * 7 - i, 3, 6 + i * 7 + i);
                }
            }
        } else {
            // At volume 0 the off label is drawn in place of any bars.
            RandomSource.drawText(g, "\u5173\u95ed", 68, 110, 36, 7949, 16731991);
        }

        GameCanvas.drawSideIcons(g, 4, 5);

        GameCanvas.drawTextPanel(g,
                "\u5de6\u53f3\u8c03\u8282\u97f3\u91cf\u5927\u5c0f\uff0c\u5173\u95ed\u58f0\u97f3\u53ef\u63d0\u9ad8\u6e38\u620f\u8fd0\u884c\u901f\u5ea6\u3002",
                5, 166, 16762738, 0);

        if (key == 1) {
            if (GameCanvas.volume > 0) {
                // Each press moves the volume by 14, clamped to 0 on the way down.
                GameCanvas.volume -= 14;

                GameCanvas.volume = Math.max(0, GameCanvas.volume);
            }
        } else if (key == 2) {
            if (GameCanvas.volume < 100) {
                // Raising is clamped to 98, so seven presses from 0 give 14, 28, ... 98, the level
                // that lights all seven bars.
                GameCanvas.volume += 14;

                GameCanvas.volume = Math.min(98, GameCanvas.volume);
            }
        } else if (key == 16) {
            // Key 16 applies the volume in the way the calling state needs: state 14 returns to
            // the main menu, state 18 to the system menu, and state 25 to the main menu.
            switch (state) {
            case 14:
                applyVolumeSetting();

                break;
            case 18:
                applyMenuVolume();

                break;
            case 25:
                applyOptionsVolume();

                break;
            default:
                break;
            }

            host.resetKeys();
        }

        host.resetKeys();
    }

    /**
     * Draws one page of text with a current/total counter and moves between pages with keys 1 and
     * 2.
     */
    private void drawTextPage(Graphics g) {
        GameCanvas.drawTextBox(g, 0, 0, 176, 220, "", 0, false);

        // Page count is the ceiling of textLayout[0] / textLayout[1]. With 25 and 10 it gives 24 /
        // 10 + 1 = 3.
        int pages = (textLayout[0] - 1) / textLayout[1] + 1;

        RandomSource.drawText(g, pageNumber + "/" + pages, 88, 185, 17, 7949, 12604238);

        GameCanvas.drawSideIcons(g, -1, 5);

        RandomSource.drawParagraph(g, text, textScroll, textLayout[1], textLayout[2], textLayout[3], textLayout[4], 16769172, 20);

        int key;

        // Key 1 goes back only from page 2 on, and key 2 goes forward only below the last page.
        // textScroll and pageNumber always move together, one step each.
        if ((key = host.pollKey()) == 1) {
            if (pageNumber > 1) {
                textScroll -= textLayout[1];

                pageNumber--;
            }
        } else if (key == 2 && pageNumber < pages) {
            textScroll += textLayout[1];

            pageNumber++;
        }

        // The two page arrows pulse: when frameCounter % 6 is 3 to 5 they sit at x 71 and 105, and
        // on the other three frames at 68 and 108.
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
     * frame from loadingStep 0.
     */
    public final void startGame() {
        // The level-60 flag is set on entry; leaving it for any other level clears the flag and
        // resets the player sprite's state.
        if (level == 60) {
            maxLevelReached = true;
        } else if (maxLevelReached) {
            maxLevelReached = false;

            Sprite.sharedInstance.resetState();
        }

        state = 12;

        // Loads table 9 of skill.bin; readStringTable then returns it, and row 0 supplies the
        // loading tips.
        StringTable.getInstance().load("/res/skill.bin", 9);

        String[][] table = StringTable.readStringTable();

        // pick a random tip to show while loading
        for (int i = 0; i < 1; i++) {
            // Row 0 of the tip table must not be empty; its length bounds the random pick.
            int pick = RandomSource.nextInt(table[0].length);

            loadingTip[0] = table[0][pick];
        }

        GameScene.loadingStep = 0;
    }

    /**
     * Returns to the main menu and drops any pending key so it does not act on the menu.
     */
    private void goToMainMenu() {
        state = 2;
        host.resetKeys();
    }

    /**
     * Performs the action-key behaviour for the current state, using the same helpers paint calls
     * on key 16. States without a case, and state 8 without a pending category menu, do nothing.
     */
    public final void confirm() {
        switch (state) {
        case 9:
            openArchiveList();

            host.resetKeys();

            return;
        case 17:
            switch (subState) {
            case 0:
                chooseForgeItem();

                break;
            case 1:
                confirmForge();

                break;
            case 2:
                chooseRecipe();

                break;
            case 3:
                confirmSynthesis();

                break;
            case 4:
                chooseAffordableForgeItem();

                break;
            case 5:
                chooseAffordableRecipe();

                break;
            }

            return;

        case 23:
            handleArchiveSelect();

            return;
        case 29:
            GameCanvas.confirmSaveSlot();

            return;

        case 16:
            resumeArchive();

            return;

        case 8:
            // In the scene, confirm acts only while the category menu is showing, where it opens
            // the highlighted category.
            if (GameScene.pauseRequested) {
                openCategoryPanel();

                return;
            }

            break;

        case 14:
            applyVolumeSetting();

            return;

        case 25:
            applyOptionsVolume();

            return;
        case 2:
            activateMenuItem();

            return;
        case 20:
            GameCanvas.confirmInlay();

            return;
        case 18:
            // On menuPage 0 the action depends on the category; menuPage 2 applies the in-game
            // volume. Keys are cleared for every menuPage, including the help page.
            if (menuPage == 0) {
                switch (categoryIndex) {
                case 0:
                    GameCanvas.confirmAttributes();

                    break;
                case 1:
                    GameCanvas.confirmItemAction();

                    break;
                case 2:
                    learnSkill();

                    break;
                case 3: {
                    // Counts the consecutive non-null entries after quests[0]. For a four-slot
                    // list holding entries at 1 and 2, index ends at 2. If every later entry is
                    // set, index is length - 1.
                    int index;
                    for (index = 0; index < Sprite.sharedInstance.quests.length - 1; index++) {
                        if (Sprite.sharedInstance.quests[1 + index] == null) {
                            break;
                        }
                    }

                    // With room left in the list and no later entries, there is nothing to
                    // confirm, so the press is ignored.
                    if (!Sprite.sharedInstance.isQuestListFull() && index == 0) {
                        return;
                    }

                    GameCanvas.confirmQuest(index);

                    break;
                }
                case 4:
                    GameCanvas.confirmSystem(archives, this);

                    break;
                }
            } else if (menuPage == 2) {
                applyMenuVolume();
            }

            host.resetKeys();

            return;
        case 21: {
            // Row 2 of the shop table must hold decimal text for the cursor's entry, or parseInt
            // throws.
            GameCanvas.confirmBuy(Integer.parseInt(GameCanvas.textTable[2][GameCanvas.shopCursor]));

            return;
        }

        case 28:
            learnSkill();

            return;

        case 22: {
            // Sells the bag entry at the cursor; selectedIndex is the position in
            // Sprite.sharedInstance.bagItems.
            GameCanvas.confirmSell(Sprite.sharedInstance.bagItems[GameCanvas.selectedIndex]);

            return;
        }
        // Closes the mission review and returns to the scene.
        case 26:
            state = 8;

            host.resetKeys();

            break;

        default:
            break;
        }
    }

    /**
     * Performs the back action for the current state. Cases that break fall to the resetKeys at
     * the end; cases that return either clear keys themselves or leave them as they are.
     */
    public final void goBack() {
        switch (state) {
        case 5:
        case 6:
            // Leaving a text page also rewinds it, so help and the other text always reopen on
            // page 1.
            goToMainMenu();

            pageNumber = 1;
            textScroll = 0;

            break;
        case 18:
            // On the category page, back steps out one level within the current panel. From the
            // help or volume pages it returns to the system menu at row 1 and puts back
            // savedVolume, dropping any unapplied change.
            if (menuPage == 0) {
                switch (categoryIndex) {
                case 0:
                    // Backing out of the attribute page adds pointAlloc[focusedRow] to attributes[3]
                    // and recomputes totals before the scene resumes.
                    Sprite.sharedInstance.attributes[3] += Sprite.sharedInstance.pointAlloc[GameCanvas.focusedRow];

                    Sprite.sharedInstance.recalculate(false);

                    state = 8;

                    break;
                case 1:
                    // Item panel steps: 1 closes the menu, 2 returns to 1 with the action cursor
                    // reset, and 3 or 4 return to 2.
                    switch (GameCanvas.itemStep) {
                    case 1:
                        state = 8;

                        break;
                    case 2:
                        GameCanvas.itemStep = 1;
                        GameCanvas.actionCursor = 0;

                        break;
                    case 3:
                    case 4:
                        GameCanvas.itemStep = 2;
                        break;
                    }

                    break;
                case 2:
                    // Skill panel: step 0 closes the menu, and step 1 cancels the armed learn
                    // request.
                    switch (GameCanvas.skillStep) {
                    case 0:
                        state = 8;

                        break;
                    case 1:
                        GameCanvas.skillStep--;

                        break;
                    }

                    break;
                case 3:
                    // Quest panel steps unwind 3 to 2 to 1, and step 1 closes the menu.
                    switch (GameCanvas.questStep) {
                    case 1:
                        state = 8;

                        break;
                    case 2:
                        GameCanvas.questStep = 1;

                        break;
                    case 3:
                        GameCanvas.questStep = 2;

                        break;
                    }

                    break;
                case 4:
                    // System panel: phase 1 closes the menu. Phase 2 first cancels a chosen slot,
                    // then returns to row 0. Phase 4 (the help text) resets its paging and returns
                    // to row 2, and phase 5 returns to row 3.
                    switch (GameCanvas.menuPhase) {
                    case 1:
                        state = 8;

                        break;
                    case 2:
                        switch (GameCanvas.slotStep) {
                        case 0:
                            GameCanvas.menuPhase = 1;
                            GameCanvas.menuRow = 0;
                            break;
                        case 1:
                            GameCanvas.slotStep = 0;

                            break;
                        }

                        break;
                    case 4:
                        textScroll = 0;
                        menuPage = 0;

                        pageNumber = 1;

                        GameCanvas.menuPhase = 1;
                        GameCanvas.menuRow = 2;

                        break;
                    case 5:
                        GameCanvas.menuPhase = 1;
                        GameCanvas.menuRow = 3;

                        break;

                    }

                    break;
                }
            } else {
                menuPage = 0;

                GameCanvas.menuPhase = 1;

                GameCanvas.menuRow = 1;

                GameCanvas.volume = GameCanvas.savedVolume;
            }

            host.clearKey();
            return;

        case 28:
            switch (GameCanvas.skillStep) {
            case 0:
                state = 8;

                return;
            case 1:
                GameCanvas.skillStep = 0;

                break;
            }

            return;

        // In the scene, back has three meanings, checked in order: close the category menu, close
        // an open choice dialog, or open the category menu.
        case 8: {
            if (GameScene.pauseRequested) {
                GameScene.pauseRequested = false;

                categoryIndex = 0;

                // When a dialog is pending outside battle, the input lock set by openCategoryMenu
                // stays in place; otherwise the lock is released.
                if (Sprite.sharedInstance.hasPendingDialog() && !GameScene.isBattleActive()) {
                    return;
                }

                GameScene.inputLocked = false;

                return;
            } else if (!GameScene.choiceOpen) {
                // The category menu opens only when the player is idle, no menu, pause, save or
                // fade is pending, and any pending dialog is in battle.
                if (!Sprite.sharedInstance.busy && !GameScene.menuOpen && !GameScene.pauseRequested && !Sprite.sharedInstance.pendingSave && !GameScene.fadeRequested && (!Sprite.sharedInstance.hasPendingDialog() || GameScene.isBattleActive())) {
                    openCategoryMenu();

                    break;
                }

                return;
            } else {
                scene.closeDialog(false);

                return;
            }
        }
        case 20:
            // GameCanvas.cancelInlay receives this screen so it can change the state itself.
            GameCanvas.cancelInlay(this);

            return;
        case 22:
        case 21:
            // In the shop and sell screens, back first cancels an open quantity confirmation
            // (confirmMode 1). A second back then returns to the scene.
            switch (GameCanvas.confirmMode) {
            case 0:
                state = 8;

                return;
            case 1:
                GameCanvas.confirmMode = 0;

                break;
            }

            return;
        case 9:
            // Back on the drawDangerWarning screen goes to the main menu through restartGame,
            // which also reloads the menu background and music.
            restartGame();

            return;
        case 14:
            // Leaving the first volume panel without applying restores the volume it had when
            // loading finished.
            goToMainMenu();

            GameCanvas.volume = GameCanvas.savedVolume;

            break;

        case 15:
            // With a save pending, back reloads the main menu in full and clears the pending flag;
            // otherwise it only returns to the menu.
            if (Sprite.sharedInstance.pendingSave) {
                restartGame();

                Sprite.sharedInstance.pendingSave = false;

            } else {
                goToMainMenu();
            }

            host.resetKeys();

            return;

        case 25:
            // Leaving options without applying puts back the volume copied when state 25 opened.
            goToMainMenu();

            GameCanvas.volume = GameCanvas.savedVolume;

            break;

        case 23:
            // Back on the archive list first cancels an armed slot (slotStep 1); from step 0 it
            // leaves, as in state 15.
            switch (GameCanvas.slotStep) {
            case 0:
                if (Sprite.sharedInstance.pendingSave) {
                    restartGame();

                    Sprite.sharedInstance.pendingSave = false;

                } else {
                    goToMainMenu();
                }

                break;
            case 1:
                GameCanvas.slotStep = 0;

                break;
            }

            host.resetKeys();

            return;

        case 17:
            // Pages 0, 2, 4 and 5 are lists and close to the scene. Pages 1 and 3 are confirm
            // steps that return to the list recorded in previousSubState.
            switch (subState) {
            case 0:
                state = 8;

                host.clearKey();

                break;
            case 1:
                GameCanvas.forgeStep = 0;

                // Confirm steps return to the list they came from; the affordable list is rebuilt on
                // return.
                subState = GameCanvas.previousSubState;

                if (subState == 4) {
                    GameCanvas.buildForgeList();

                    return;
                }

                break;
            case 2:
                state = 8;

                host.clearKey();

                break;
            case 3:
                GameCanvas.forgeStep = 0;

                subState = GameCanvas.previousSubState;

                if (subState == 5) {
                    GameCanvas.buildSynthList();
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
            // Declining the archive prompt starts a new game anyway, with the play clock reset.
            startNewGame();

            resetPlayTime();

            break;

        case 29:
            // Save screen: step 0 returns to the scene, step 1 cancels the chosen slot, and any
            // other step only clears keys.
            switch (GameCanvas.slotStep) {
            case 0:
                state = 8;

                host.resetKeys();

                return;
            case 1:
                GameCanvas.slotStep = 0;

                host.resetKeys();

                return;
            default:
                host.resetKeys();

                return;
            }

        case 32: {
            // Resuming from pause restarts music stopped by pause. Menu-type saved states get
            // track 8, and all others get the track for the current level.
            if (soundManager != null && soundOn) {
                soundManager.stop();

                switch (savedState) {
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
                    soundManager.play(levelTrack(GameScene.currentLevelId), -1);

                    break;
                }
            }

            // Returns to the state recorded by pause, so play resumes where it stopped.
            state = savedState;

            host.clearKey();

            return;
        }

        default:
            return;
        }

        host.resetKeys();
    }

    /**
     * Starts resource loading from its first step; paint then runs one step per frame in state 1.
     */
    public final void startLoading() {
        state = 1;

        GameScene.loadingStep = 0;
    }

    /**
     * Opens the three save slots unless GameCanvas.hashMismatch15() is true, in which case archives stay
     * null.
     */
    public final void init() {
        if (GameCanvas.hashMismatch15()) {
            return;
        }

        archives[0] = SaveSlot.open(saveSlots[0], 3072);
        archives[1] = SaveSlot.open(saveSlots[1], 3072);
        archives[2] = SaveSlot.open(saveSlots[2], 3072);
    }

    /**
     * Advances frameCounter and runs the current state for one frame. Any exception in a state is
     * caught and printed here, so it ends only that frame and is not thrown out of paint.
     */
    public final void paint(Graphics g) {
        frameCounter++;

        try {
            switch (state) {
            case 0:
                host.drawSplash(g);

                break;
            case 1:
                // Progress bar 132 px wide over 16 steps: at loadingStep 8 the fill is 132 * 8 /
                // 16 = 66 px, and the highlight line runs from x 22 to 87.
                RandomSource.fillRect(g, 0, 0, 176, 220, 0);
                RandomSource.fillRect(g, 22, 162, 132, 4, 4079166);

                if (GameScene.loadingStep != 0) {
                    g.setColor(231, 189, 152);

                    g.drawLine(22, 162, 22 + 132 * GameScene.loadingStep / 16 - 1, 162);
                }

                g.setColor(16731991);
                g.fillRect(22, 163, 132 * GameScene.loadingStep / 16, 3);

                // Runs the current step, then advances loadingStep. When loadResources returns
                // true, the screen moves to the first volume panel with defaults reset, a volume
                // copy for backing out, and CheatCode started so key sequences can be entered
                // there.
                if (GameScene.loadResources(GameScene.loadingStep++)) {
                    host.resetKeys();

                    level = 0;

                    sceneLoaded = false;

                    menuIndex = 0;

                    state = 14;

                    GameCanvas.savedVolume = GameCanvas.volume;

                    CheatCode.start();

                    return;
                }

                break;

            case 2:
                RandomSource.fillRect(g, 0, 0, 176, 220, 16777215);

                g.drawImage(GameScene.backgroundImage, 84, 31, 17);

                // Only the selected entry's label is drawn, with an animated frame from sprite set
                // 77 on the same spot.
                RandomSource.drawText(g, mainMenuLabels[menuIndex], 88, 205, 33, 2762291, 16766551);

                SpriteSet.getSet(77).drawFrame(g, 88, 205, 5, frameCounter % 6, 0);

                int key = host.pollKey();

                // Keys 1 and 4 move back and keys 2 and 8 move forward, wrapping: back from 0
                // lands on 5, forward from 5 lands on 0.
                switch (key) {
                case 1:
                case 4: {
                    menuIndex--;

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
                // While GameScene.frameSkip runs down, frames where the new value is odd are skipped
                // entirely. From 6, the scene is drawn only at 4, 2 and 0, so it blinks.
                if (GameScene.frameSkip > 0 && (--GameScene.frameSkip & 1) != 0) {
                    return;
                }

                // The scene is updated before it is drawn, so each frame shows the new positions.
                scene.updateScene();
                scene.render(g);

                break;
            case 9:
                GameCanvas.drawDangerWarning(g);

                // On this screen key 16 opens the archive list, or the no-archive message when
                // every slot is empty.
                switch (key = host.pollKey()) {
                case 16:
                    openArchiveList();

                    host.resetKeys();

                    break;
                }

                break;

            case 11:
                RandomSource.fillRect(g, 0, 0, 176, 220, 0);
                g.setColor(255);
                g.drawRect(30, 20, 116, 170);

                if (frameCounter % 6 > 2) {
                    g.drawString("<  Level " + level + "   >", 88, 110, 17);
                } else {
                    g.drawString("<   Level " + level + "    >", 88, 110, 17);
                }

                // Level picker: key 1 steps down and wraps from 0 to maxLevel (60). Key 2 steps up
                // to 59 and then wraps to 0.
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
                    // Level 0 starts through the prologue, and any other level starts loading at
                    // once. Both reset the start cell to 0, 0.
                    if (level == 0) {
                        startIntro();
                    } else {
                        startGame();
                    }

                    GameScene.startCellX = 0;

                    GameScene.startCellY = 0;

                    break;
                }

                break;

            case 12:
                key = host.pollKey();

                // Once every stage has run (loadingStep 5), any key leaves the loading screen for
                // the scene, and both key buffers are cleared so that key does not act in play.
                if (GameScene.loadingStep == 5 && key != 0) {
                    state = 8;

                    host.resetKeys();

                    host.clearKey();
                }

                GameCanvas.drawLoading(g, loadingTip);

                switch (GameScene.loadingStep) {
                case 0:
                    // Reloading the level already in the scene skips to stage 4 and only resets
                    // the scene. A different level disposes the old scene first.
                    if (sceneLoaded) {
                        if (GameScene.currentLevelId == level) {
                            GameScene.loadingStep = 4;

                            scene.resetScene();
                        } else {
                            scene.dispose();

                            GameScene.loadingStep++;
                        }
                    } else {
                        GameScene.loadingStep++;
                    }

                    break;
                // Stage 4 finishes the level and starts its music. sceneLoaded marks that a scene
                // exists for the next load.
                case 4:
                    GameScene.instance.loadLevel();

                    if (soundOn) {
                        soundManager.stop();
                        soundManager.play(levelTrack(GameScene.currentLevelId), -1);
                    }

                    sceneLoaded = true;

                    host.clearKey();

                    GameScene.loadingStep++;

                    break;

                default:
                    // Steps above 4 mean loading is finished; the screen waits here for the key
                    // checked above.
                    if (GameScene.loadingStep > 4) {
                        return;
                    }

                    // Stages 1 to 3 load parts 0 to 2 of the level. scene becomes
                    // GameScene.instance once loadStage reports success.
                    int stage = GameScene.loadingStep - 1;

                    // For example, loadingStep 2 loads stage 1, and then the step moves to 3.
                    if (GameScene.loadStage(this, level, stage)) {
                        scene = GameScene.instance;
                    }

                    GameScene.loadingStep++;

                    return;
                }

                break;
            case 17:
                // State 17 pages: 0 forge recipes, 1 forge panel, 2 formula list, 3 synthesis, 4
                // forge equipment (affordable list), 5 material list. Drawing comes first and key
                // handling second, on the same page.
                switch (subState) {
                case 0:
                    GameCanvas.drawForgeRecipes(g);

                    break;
                case 1:
                    GameCanvas.drawForgePanel(g);

                    break;
                case 2:
                    GameCanvas.drawFormulaList(g);

                    break;
                case 3:
                    GameCanvas.drawSynthesis(g);

                    break;
                case 4:
                    GameCanvas.drawForgeEquipment(g);

                    break;
                case 5:
                    GameCanvas.drawMaterialList(g);

                    break;
                }

                key = host.pollKey();

                switch (subState) {
                case 0:
                    switch (key) {
                    case 1:
                        GameCanvas.moveCursorUp();

                        break;
                    case 2:
                        GameCanvas.moveCursorDown();

                        break;
                    case 4:
                        GameCanvas.pageCursorUp();

                        return;
                    case 8:
                        GameCanvas.pageCursorDown();

                        break;
                    case 16:
                        chooseForgeItem();

                        return;
                    case 128:
                        // Key 128 switches the full forge list to the affordable one.
                        // enterForgePage resets every cursor, and buildForgeList fills
                        // forgeIndices for the new page.
                        subState = 4;

                        enterForgePage(subState);

                        GameCanvas.buildForgeList();

                        return;
                    }

                    break;
                case 1:
                    switch (key) {
                    case 1:
                        // Amount stays between 0 and countItem(0, 91) and changes only before
                        // confirmation starts.
                        if (GameCanvas.forgeStep != 0 || GameCanvas.sealCount <= 0) {
                            return;
                        }

                        GameCanvas.sealCount--;

                        break;
                    case 2:
                        if (GameCanvas.forgeStep != 0 || GameCanvas.sealCount >= Sprite.sharedInstance.countItem(0, 91)) {
                            return;
                        }

                        GameCanvas.sealCount++;

                        break;
                    case 16:
                        confirmForge();

                        break;
                    default:
                        return;
                    }

                    break;
                case 2:
                    switch (key) {
                    case 1:
                        GameCanvas.moveFormulaUp();

                        return;
                    case 2:
                        GameCanvas.moveFormulaDown();

                        return;
                    case 4:
                        GameCanvas.pageFormulaUp();

                        return;
                    case 8:
                        GameCanvas.pageFormulaDown();

                        return;
                    case 16:
                        chooseRecipe();

                        break;
                    case 128:
                        subState = 5;

                        enterForgePage(subState);

                        GameCanvas.buildSynthList();

                        return;
                    }

                    break;
                case 3:
                    switch (key) {
                    case 1:
                        // At least one item is always crafted; the amount cannot fall below 1 or
                        // change once confirmation has started.
                        if (GameCanvas.forgeStep != 0 || GameCanvas.craftAmount <= 1) {
                            return;
                        }

                        GameCanvas.craftAmount--;

                        break;
                    case 2:
                        // Quantity may rise only if one more can be crafted and paid for. With
                        // goldCost 50, going from 2 to 3 needs 150 in money[0].
                        if (GameCanvas.forgeStep != 0 || !GameCanvas.hasRequiredMaterial(1 + GameCanvas.craftAmount) || Sprite.sharedInstance.money[0] < (GameCanvas.craftAmount + 1) * GameCanvas.goldCost) {
                            return;
                        }

                        GameCanvas.craftAmount++;

                        break;
                    case 16:
                        confirmSynthesis();

                        break;
                    default:
                        return;
                    }

                    break;
                case 4:
                    switch (key) {
                    case 1:
                        GameCanvas.moveCursorUp();

                        return;
                    case 2:
                        GameCanvas.moveCursorDownAvailable();

                        return;
                    case 4:
                        GameCanvas.pageCursorUp();

                        return;
                    case 8:
                        GameCanvas.pageCursorDownAvailable();

                        return;
                    case 16:
                        chooseAffordableForgeItem();

                        break;
                    case 128:
                        // Key 128 on an affordable list switches back to the full list. The full
                        // list needs no rebuild, so only enterForgePage runs.
                        subState = 0;

                        enterForgePage(subState);

                        return;
                    default:
                        return;
                    }

                    break;
                case 5:
                    switch (key) {
                    case 1:
                        GameCanvas.moveFormulaUp();

                        return;
                    case 2:
                        GameCanvas.moveFormulaDownAvailable();

                        return;
                    case 4:
                        GameCanvas.pageFormulaUp();

                        return;
                    case 8:
                        GameCanvas.pageFormulaDownAvailable();

                        return;
                    case 16:
                        chooseAffordableRecipe();

                        return;
                    case 128:
                        subState = 2;

                        enterForgePage(subState);
                        break;
                    default:
                        return;
                    }

                    break;
                }

                return;
            case 14:
                // First volume panel after loading. Every polled key, including 0, is also pushed
                // into CheatCode, and a match on code 0 enables the flag and starts a new game at
                // once.
                key = host.pollKey();

                drawVolumePanel(g, key, false);

                if (cheatEnabled) {
                    // While the flag is on, a banner is drawn over a black strip at the top of the
                    // screen each frame.
                    g.setClip(0, 0, 176, 220);

                    g.setColor(0);

                    g.fillRect(0, 20, 176, 30);

                    g.setColor(255, 0, 0);

                    g.drawString("作弊器已打开 主角能力增强。", 0, 30, 20);
                }

                CheatCode.pushKey(key);

                switch (CheatCode.matchCode()) {
                case 0:
                    cheatEnabled = true;

                    resetPlayTime();

                    startNewGame();

                    return;

                default:
                    return;
                }

            case 15:
                // No-archive message with a single soft key; goBack leaves it.
                GameCanvas.drawTextBox(g, 0, 0, 176, 220, "", 0, false);

                g.setColor(12945233);

                g.drawString(dialogTexts[6], 88, 110, 17);

                GameScene.buttonSprite.drawSprite(g, 132, 195, 5);

                break;
            case 16:
                // Archive prompt drawn with the two labels from dialogTexts. Key 16 opens the
                // archive list through resumeArchive, and back starts a new game instead.
                GameCanvas.drawTextBox(g, 0, 0, 176, 220, "", 0, false);
                RandomSource.drawText(g, dialogTexts[0], 20, 200, 36, 0, 13601056);
                RandomSource.drawText(g, dialogTexts[1], 156, 200, 40, 0, 13601056);

                g.setColor(16731991);

                g.drawString(dialogTexts[5], 88, 110, 17);
                RandomSource.drawText(g, dialogTexts[5], 88, 110, 17, 0, 16731991);

                switch (key = host.pollKey()) {
                case 16:
                    resumeArchive();

                    break;
                }

                break;

            case 18:
                // The labelled block lets the quest case skip the side icons. menuPage 1 reloads
                // help entry 0 into text on every frame it is shown, and menuPage 2 reads its own
                // key for the volume panel.
                drawPage: {
                    if (menuPage == 0) {
                        GameCanvas.drawTextBox(g, 0, 0, 176, 220, categoryNames[categoryIndex], 88, false);

                        switch (categoryIndex) {
                        case 0:
                            GameCanvas.drawStatusPanel(g);

                            break;
                        case 1:
                            GameCanvas.paintInventory(g);

                            break;
                        case 2:
                            GameCanvas.drawSkillsView(g);

                            break;
                        case 3:
                            // the quest page draws its own soft keys
                            GameCanvas.drawQuests(g);
                            break drawPage;
                        case 4:
                            GameCanvas.drawSystemPage(g, archives);

                            break;
                        }

                        GameCanvas.drawSideIcons(g, 4, 5);
                    }

                    if (menuPage == 1) {
                        text = ByteReader.loadText("/res/string.bin", 0, textLayout);

                        drawTextPage(g);
                    } else if (menuPage == 2) {
                        drawVolumePanel(g, host.pollKey(), true);
                    }
                }

                // After drawing, a key is polled and passed to the categoryIndex handler whatever
                // menuPage is showing.
                key = host.pollKey();

                switch (categoryIndex) {
                case 0:
                    // Each category handler is given the key value, including 0 when nothing was
                    // pressed.
                    GameCanvas.handleAttributeKey(key);

                    return;
                case 1:
                    GameCanvas.handleItemKey(key);

                    return;
                case 2:
                    handleSkillKey(key);

                    return;
                case 3:
                    GameCanvas.handleQuestKey(key);

                    return;
                case 4:
                    // The system handler also receives the archives and this screen, so it can
                    // read slots and change state.
                    GameCanvas.handleSystemKey(key, archives, this);

                    break;
                }

                break;
            case 20:
                // Inlay, buy and sell screens each draw first and then pass the polled key to
                // their GameCanvas handler.
                GameCanvas.drawInlayPanel(g);

                key = host.pollKey();

                GameCanvas.handleInlayKey(key);

                break;

            case 21:
                GameCanvas.drawShopList(g);

                key = host.pollKey();

                GameCanvas.handleBuyKey(key);

                break;

            case 22:
                GameCanvas.drawSellScreen(g);

                key = host.pollKey();

                GameCanvas.handleSellKey(key);

                break;

            case 23:
                GameCanvas.drawTextBox(g, 0, 0, 176, 220, "", 0, false);
                GameCanvas.drawSideIcons(g, 4, 5);

                GameCanvas.drawLoadSlots(g, archives);

                key = host.pollKey();

                // Keys 4 and 8 move through slots 0 to 2 and wrap at both ends. Every move disarms
                // a chosen slot by setting slotStep to 0, so a confirm always applies to the slot
                // now under the cursor.
                switch (key) {
                case 4:
                    if (GameCanvas.slotCursor > 0) {
                        GameCanvas.slotCursor--;

                        GameCanvas.slotStep = 0;

                        break;
                    }

                    GameCanvas.slotCursor = 2;

                    GameCanvas.slotStep = 0;

                    return;
                case 8:
                    if (GameCanvas.slotCursor < 2) {
                        GameCanvas.slotCursor++;

                        GameCanvas.slotStep = 0;

                        break;
                    }

                    GameCanvas.slotCursor = 0;

                    GameCanvas.slotStep = 0;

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
                GameCanvas.drawMissionReview(g);

                // Key 16 closes the mission review and returns to the scene, as confirm does.
                switch (key = host.pollKey()) {
                case 16:
                    state = 8;

                    host.resetKeys();

                    break;
                }

                break;
            case 27:
                GameCanvas.drawPrologue(g);

                key = host.pollKey();

                switch (key) {
                // Key 128 skips the prologue and starts loading level 0.
                case 128:
                    level = 0;
                    startGame();

                    GameScene.loadingStep = 0;

                    host.resetKeys();

                    break;
                }

                // The check reads the timer before decrementing, so a timer of 207 starts the
                // level on the 208th frame.
                if (introTimer-- <= 0) {
                    level = 0;
                    startGame();

                    GameScene.loadingStep = 0;

                    host.resetKeys();

                    return;
                }

                return;
            case 28:
                GameCanvas.drawTextBox(g, 0, 0, 176, 220, "", 88, false);
                GameCanvas.drawSkillTrainer(g);
                GameCanvas.drawSideIcons(g, 4, 5);

                // The trainer reuses the skill panel's key handling; hasMaster was set true when
                // the trainer dialog opened it.
                handleSkillKey(host.pollKey());

                break;

            case 29:
                GameCanvas.drawTextBox(g, 0, 0, 176, 220, "", 88, false);
                GameCanvas.drawSideIcons(g, 4, 5);

                GameCanvas.drawSaveSlots(g, archives);

                // The save screen returns after the handler, so no other step runs in this state.
                GameCanvas.handleSaveKey(host.pollKey());

                return;
            case 32:
                // Pause screen. Only goBack leaves it, by restoring savedState.
                RandomSource.fillRect(g, 0, 0, 176, 220, 0);
                RandomSource.drawText(g, "游戏暂停中。", 88, 110, 65, 7949, 6246231);

                g.setColor(5698646);

                g.drawString("返回", 156, 200, 40);

                break;
            default:
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes two presses on the slot under the cursor: the first arms it (slotStep 1). The second
     * loads the slot if it has data and starts the game, or only disarms it if the slot is empty.
     */
    private void handleArchiveSelect() {
        switch (GameCanvas.slotStep) {
        case 0:
            GameCanvas.slotStep = 1;

            return;
        case 1:
            if (archives[GameCanvas.slotCursor].hasData()) {
                // The loaded slot becomes currentSlot, which later save and load screens use as
                // their starting cursor.
                GameCanvas.currentSlot = GameCanvas.slotCursor;

                paused = false;

                GameScene.releaseBackground();

                archives[GameCanvas.slotCursor].load(0);
                startGame();
            }

            GameCanvas.slotStep = 0;

            break;
        }
    }

    /**
     * Opens the archive list at currentSlot without checking for data; the state 16 prompt is
     * reached only after a slot was found with data.
     */
    private void resumeArchive() {
        GameCanvas.slotStep = 0;
        paused = true;

        state = 23;

        GameCanvas.slotCursor = GameCanvas.currentSlot;

        host.resetKeys();
    }

    /**
     * Moves to the pause screen and stops music. savedState is kept when already paused, so
     * resuming never returns to state 32 itself.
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
     * Selects the item under the cursor and opens the forge panel (page 1). The list page is
     * remembered in previousSubState so that leaving returns there, and the seal count starts at
     * 0.
     */
    private void chooseForgeItem() {
        GameCanvas.selectItem(GameCanvas.cursor);

        GameCanvas.sealCount = 0;

        GameCanvas.previousSubState = subState;

        subState = 1;

        // Skips straight to the second step when at most one is owned, it is upgradable and
        // money[0] covers goldCost.
        if (GameCanvas.equipLevel <= 1 && GameCanvas.hasMaterials && Sprite.sharedInstance.money[0] >= GameCanvas.goldCost) {
            GameCanvas.forgeStep = 1;

        } else {
            GameCanvas.forgeStep = 0;
        }
    }

    /**
     * Like chooseForgeItem, but the cursor indexes the affordable list and is mapped to an item id
     * through forgeIndices. An empty affordable list does nothing.
     */
    private void chooseAffordableForgeItem() {
        if (GameCanvas.forgeCount <= 0) {
            return;
        }

        int[] affordableIds = GameCanvas.forgeIndices;

        // The cursor itself is replaced by the mapped item id, so after this it no longer holds a
        // position in the affordable list.
        GameCanvas.selectItem(GameCanvas.cursor = affordableIds[GameCanvas.cursor]);

        GameCanvas.sealCount = 0;

        GameCanvas.previousSubState = subState;

        subState = 1;

        if (GameCanvas.equipLevel <= 1 && GameCanvas.hasMaterials && Sprite.sharedInstance.money[0] >= GameCanvas.goldCost) {
            GameCanvas.forgeStep = 1;

        } else {
            GameCanvas.forgeStep = 0;
        }
    }

    /**
     * Advances the forge panel's forgeStep on each confirm. Step 0 checks requirements and money
     * and otherwise returns to the list. Step 1 moves to 2, and step 2 has no branch, so presses
     * then do nothing.
     */
    private void confirmForge() {
        switch (GameCanvas.forgeStep) {
        case 0:
            if (GameCanvas.allRequirementsMet() && Sprite.sharedInstance.money[0] >= GameCanvas.goldCost) {
                GameCanvas.forgeStep++;

                return;
            }

            GameCanvas.forgeStep = 0;
            subState = GameCanvas.previousSubState;

            if (subState == 4) {
                GameCanvas.buildForgeList();
            }

            return;
        case 1:
            GameCanvas.forgeStep++;

            return;
        case 3:
            // In step 3 a press while progressTimer is not negative sets it to 0; once it is
            // negative, a press returns to the list.
            if (GameCanvas.progressTimer < 0) {
                GameCanvas.forgeStep = 0;
                subState = GameCanvas.previousSubState;

                if (subState == 4) {
                    GameCanvas.buildForgeList();
                }

            } else {
                GameCanvas.progressTimer = 0;
            }

            return;
        case 4:
            GameCanvas.forgeStep = 0;
            subState = GameCanvas.previousSubState;

            if (subState == 4) {
                GameCanvas.buildForgeList();
            }

            return;
        }
    }


    /**
     * Opens the synthesis page for the recipe at selectedRecipe with amount 1, remembering the
     * list page to return to.
     */
    private void chooseRecipe() {
        GameCanvas.selectRecipe(GameCanvas.selectedRecipe);

        GameCanvas.craftAmount = 1;

        GameCanvas.previousSubState = subState;

        subState = 3;
    }

    /**
     * Same steps as chooseRecipe. previousSubState records 5 here, so leaving the synthesis page
     * rebuilds the affordable list.
     */
    private void chooseAffordableRecipe() {
        GameCanvas.selectRecipe(GameCanvas.selectedRecipe);

        GameCanvas.craftAmount = 1;

        GameCanvas.previousSubState = subState;

        subState = 3;
    }

    /**
     * Advances the synthesis page on each confirm: 0 checks material and money for one craft, 1
     * starts crafting with the success count at 0, 2 ignores presses, 3 resets to one more craft
     * on the same page, and 4 returns to the list.
     */
    private void confirmSynthesis() {
        switch (GameCanvas.forgeStep) {
        case 0:
            if (!GameCanvas.hasRequiredMaterial(1) || Sprite.sharedInstance.money[0] < GameCanvas.goldCost) {
                subState = GameCanvas.previousSubState;

                if (subState == 5) {
                    GameCanvas.buildSynthList();
                }

                return;
            }

            GameCanvas.forgeStep = 1;

            return;
        case 1:
            GameCanvas.forgeStep = 2;
            GameCanvas.craftSuccesses = 0;

            return;
        case 2:
            return;
        case 3:
            GameCanvas.craftAmount = 1;
            GameCanvas.forgeStep = 0;

            return;
        case 4:
            GameCanvas.forgeStep = 0;

            subState = GameCanvas.previousSubState;

            if (subState == 5) {
                GameCanvas.buildSynthList();
            }

            return;
        }
    }

    /**
     * Takes two presses on the skill under the cursor. The first checks it can be learned and
     * arms; the second learns it and sets the message timer to 20.
     */
    private void learnSkill() {
        // Nothing happens while GameCanvas.hashMismatch7() reports true.
        if (GameCanvas.hashMismatch7()) {
            return;
        }

        int index = GameCanvas.selectedSkill;

        // A negative selectedSkill means no skill is chosen; openCategoryPanel sets -1 for the
        // skill category.
        if (index < 0) {
            return;
        }

        switch (GameCanvas.skillStep) {
        case 0:
            // Arming needs a skill that is not maxed, can be learned, and a master present;
            // hasMaster is true only when the trainer dialog opened the panel.
            if (!Sprite.sharedInstance.isMaxed(index) && Sprite.sharedInstance.canLearn(index) && GameCanvas.hasMaster) {
                GameCanvas.skillStep = 1;

                return;
            }

            // A refused press sets messageTimer to 0 if it was 0 or more, and to 10 if it was
            // negative.
            if (GameCanvas.messageTimer >= 0) {
                GameCanvas.messageTimer = 0;

                return;
            }

            GameCanvas.messageTimer = 10;

            break;
        case 1:
            GameCanvas.skillStep = 0;

            // The step is disarmed first, and canLearn is checked again, so the learn happens only
            // if the skill is still learnable on the second press.
            if (Sprite.sharedInstance.canLearn(index)) {

                Sprite.sharedInstance.learnSkill(index);

                GameCanvas.messageTimer = 20;
                GameCanvas.learnedSkill = index;
            }

            break;
        }
    }

    /**
     * Moves through the skill lists: keys 1 and 2 change tab, keys 4 and 8 move the row, and key
     * 16 forwards to learnSkill. Tab and row change only while no learn is armed.
     */
    private void handleSkillKey(int key) {
        int itemHeight = GameScreen.fontHeight + 3;

        // Visible rows: with fontHeight 16, itemHeight is 19 and rows = (220 - 34 - 25 - 32) / 19
        // = 129 / 19 = 6.
        int rows = (220 - (10 + GameScreen.fontHeight + 8) - 25 - 2 * GameScreen.fontHeight) / itemHeight;

        switch (key) {
        case 1:
            // Tabs run from 0 to 2. Changing tab puts the cursor and the new tab's scroll at the
            // top and clears the message.
            if (GameCanvas.skillTab > 0 && GameCanvas.skillStep == 0) {
                GameCanvas.skillTab--;

                GameCanvas.cursorRow = 0;

                GameCanvas.skillStep = 0;

                GameCanvas.messageTimer = 0;
                GameCanvas.scrollOffsets[GameCanvas.skillTab] = 0;

                return;
            }

            break;


        case 2:
            if (GameCanvas.skillTab < 2 && GameCanvas.skillStep == 0) {
                GameCanvas.skillTab++;

                GameCanvas.cursorRow = 0;

                GameCanvas.skillStep = 0;

                GameCanvas.messageTimer = 0;

                GameCanvas.scrollOffsets[GameCanvas.skillTab] = 0;
            }

            break;

        case 4:
            if (GameCanvas.skillStep == 0) {
                if (GameCanvas.cursorRow > 0) {
                    // Moving above the first visible row scrolls up by one. Wrapping from the top
                    // puts the cursor on the last skill with the list scrolled to its end: with 10
                    // skills and 6 rows, cursor 9 and offset 4.
                    if (--GameCanvas.cursorRow < GameCanvas.scrollOffsets[GameCanvas.skillTab]) {
                        GameCanvas.scrollOffsets[GameCanvas.skillTab]--;
                    }
                } else {
                    GameCanvas.cursorRow = GameCanvas.skillCounts[GameCanvas.skillTab] - 1;

                    GameCanvas.scrollOffsets[GameCanvas.skillTab] = Math.max(GameCanvas.skillCounts[GameCanvas.skillTab] - rows, 0);
                }

                GameCanvas.messageTimer = 0;

                return;
            }

            break;
        case 8:
            if (GameCanvas.skillStep == 0) {
                if (GameCanvas.cursorRow < GameCanvas.skillCounts[GameCanvas.skillTab] - 1) {
                    // Moving past the last visible row scrolls down by one: with 6 rows and offset
                    // 0, stepping to row 6 sets offset 1. Going past the last skill wraps to row 0
                    // with offset 0.
                    if (++GameCanvas.cursorRow >= GameCanvas.scrollOffsets[GameCanvas.skillTab] + rows) {
                        GameCanvas.scrollOffsets[GameCanvas.skillTab]++;
                    }
                } else {
                    GameCanvas.cursorRow = 0;

                    GameCanvas.scrollOffsets[GameCanvas.skillTab] = 0;
                }

                GameCanvas.messageTimer = 0;

                return;
            }

            break;
        case 16:
            learnSkill();

            break;

        }
    }

    /**
     * Enters forge page page in state 17 with every list cursor reset and the item marker cleared,
     * then sizes pageStartIds for the formula pages.
     */
    private void enterForgePage(int page) {
        state = 17;

        subState = page;

        GameCanvas.selectedIndex = -1;
        GameCanvas.pageIndex = 0;
        GameCanvas.formulaCursor = 0;
        GameCanvas.forgePage = 0;
        GameCanvas.cursor = 0;
        GameCanvas.cursorZone = 0;

        int fontHeight = GameScreen.fontHeight;

        // Rows per formula page: with fontHeight 16, (126 - 48 - 10) / 16 = 4. With 9 formulas,
        // pageStartIds gets (9 - 1) / 4 + 1 = 3 entries.
        int rowsPerPage = (126 - fontHeight * 3 - 10) / fontHeight;

        GameCanvas.pageStartIds = new int[(GameCanvas.formulaCount - 1) / rowsPerPage + 1];

        GameCanvas.lastDrawnItem = -1;
    }

    /**
     * Prepares the selected category's cursors and steps, then switches to the panel in state 18.
     * Every category reaches state 18, including indexes without a case.
     */
    private void openCategoryPanel() {
        // skillTab starts at 1 for every category, and the skill case sets it back to 0.
        GameCanvas.skillTab = 1;

        switch (categoryIndex) {
        case 0:
            GameCanvas.focusedRow = 0;

            break;
        case 1:
            GameCanvas.selectedIndex = 0;
            GameCanvas.itemStep = 1;
            GameCanvas.equippedIndex = -1;
            GameCanvas.inEquipColumn = false;
            GameCanvas.cursorZone = 0;

            break;
        case 2:
            GameCanvas.skillTab = 0;
            GameCanvas.skillStep = 0;
            GameCanvas.cursorRow = 0;
            GameCanvas.messageTimer = 0;
            // Opened from the menu, the skill panel has no master, so learnSkill will not arm; the
            // trainer dialog sets hasMaster instead.
            GameCanvas.hasMaster = false;
            GameCanvas.selectedSkill = -1;

            break;
        case 3: {
            int index;
            // Counts consecutive non-null entries after quests[0], as confirm does for the quest
            // panel.
            for (index = 0; index < Sprite.sharedInstance.quests.length - 1; index++) {
                if (Sprite.sharedInstance.quests[1 + index] == null) {
                    break;
                }
            }

            // questCursor is 0 when the quest list is full, 1 when some side quests exist, else 0
            // for the main quest alone and -1 when there are none.
            if (!Sprite.sharedInstance.isQuestListFull()) {
                if (index == 0) {
                    GameCanvas.questCursor = Sprite.sharedInstance.hasMainQuest() ? 0 : -1;
                } else {
                    GameCanvas.questCursor = 1;
                }
            } else {
                GameCanvas.questCursor = 0;
            }

            GameCanvas.questStep = 1;

            break;
        }
        // The system panel starts at phase 1, row 0, with no slot chosen, and marks the game
        // paused.
        case 4:
            GameCanvas.menuRow = 0;
            GameCanvas.menuPhase = 1;
            GameCanvas.slotStep = 0;

            paused = true;

            break;
        default:
            break;
        }

        state = 18;
    }

    public final void showGameOver() {
        state = 9;
    }

    /**
     * Draws the five-entry category menu as a panel anchored to the bottom of the 220 px screen.
     */
    public final void drawCategoryMenu(Graphics g) {
        int fontHeight = GameScreen.fontHeight;

        int frameHeight = GameScene.hudFrameSprite.getRegionHeight(1);

        int frameWidth = GameScene.hudFrameSprite.getRegionWidth(1);

        // Panel height is five rows of fontHeight + 4 plus two frame heights. With fontHeight 16
        // and frame height 8 that is 100 + 16 = 116, so the top sits at y 104.
        int height = (fontHeight + 4) * 5 + (frameHeight << 1);

        int width = frameWidth << 1;

        RandomSource.fillRect(g, 2, 220 - height, width, height, 807229);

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

        GameScene.hudFrameSprite.drawSprite(g, 2, 220 - height, 1);
        GameScene.hudFrameSprite.drawSprite(g, width + 2, 220 - height, -2147483647);
        GameScene.hudFrameSprite.drawSprite(g, 2, 220, 1073741825);
        GameScene.hudFrameSprite.drawSprite(g, width + 2, 220, -1073741823);

        for (int i = 0; i < 5; i++) {
            if (categoryIndex != i) {
                // Labels are centred at (width + 4) / 2, the middle of the panel, which spans x 2
                // to width + 2.
                RandomSource.drawText(g, categoryNames[i], width + 4 >> 1, 220 - height + frameHeight + (fontHeight + 4) * i, 17, 7949, 8555132);
            } else {
                g.setColor(71, 58, 78);
                g.drawRect(2, 220 - height + frameHeight + (fontHeight + 4) * i - 3, width - 1, fontHeight + 5);

                // The selected row gets three nested outlines and a filled bar. The middle outline
                // blinks: frameCounter % 6 from 0 to 3 uses the light colour, and 4 and 5 use the
                // other.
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

                RandomSource.drawText(g, categoryNames[i], width + 4 >> 1, 220 - height + frameHeight + (fontHeight + 4) * i, 17, 7949, 11534197);
            }
        }
    }

    /**
     * Raises the flags that make the scene show the category menu, locks scene input and stops the
     * player moving. goBack in state 8 lowers them again.
     */
    public static void openCategoryMenu() {
        GameScene.pauseRequested = true;

        GameScene.inputLocked = true;

        Sprite.sharedInstance.moving = false;
    }

    /**
     * Moves through the categories with keys 4 and 8, wrapping from 0 to 4 and from 4 to 0; key 16
     * opens the highlighted one.
     */
    public final void handleMenuKey() {
        switch (host.pollKey()) {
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
     * Starts over: releases the menu background and clears saved tasks. It then opens the level
     * picker when the flag is set, or the prologue for level 0. sceneLoaded is cleared so the next
     * level load builds a fresh scene.
     */
    private void startNewGame() {
        GameScene.releaseBackground();

        TaskHandler.clearSavedTasks();

        if (cheatEnabled) {
            // This path keeps whatever level was last chosen; the picker starts from that value.
            state = 11;
        } else {
            level = 0;

            startIntro();
        }

        sceneLoaded = false;

        Sprite.sharedInstance.resetState();
    }

    /**
     * Shows the prologue: entry 5 of string.bin gives the story, which is stored in
     * GameCanvas.briefing for drawing. It then sets the timer that starts level 0 when the text
     * has scrolled by.
     */
    private void startIntro() {
        GameCanvas.questStep = 2;

        StringTable.getInstance().load("/res/string.bin", 5);

        String story;

        GameCanvas.briefing = story = StringTable.readStringTable()[0][0];

        GameCanvas.animTick = 0;

        int fontHeight = GameScreen.fontHeight;

        // Requires GameCanvas.glyphWidth, set by drawVolumePanel. With width 12 there are 12 chars per
        // line, so 100 chars take 9 lines. At fontHeight 16 that is 144 px, a scroll of 311 and a
        // timer of 207 frames.
        int charsPerLine = 146 / GameCanvas.glyphWidth;

        int lines = (story.length() - 1) / charsPerLine + 1;

        int textHeight = lines * fontHeight;

        // The text scrolls from below the screen until it has passed the top: its height plus 220
        // minus a 53 px margin.
        int scrollDistance = textHeight + 220 - 53;

        // the intro ends on its own after the text has scrolled past
        introTimer = (scrollDistance << 1) / 3;

        state = 27;
    }

    /**
     * Handles keys for the open choice dialog. Keys 1 and 2 move RandomSource.dialogCursor,
     * clamped to the range of GameScene.choiceLabels, and key 16 acts on the choice according to
     * the dialog kind.
     */
    public final void handleDialogChoice(int key, int dialog) {
        switch (key) {
        case 1:
            // Moving past either end leaves the cursor on the first or last choice, never outside
            // 0 to choiceLabels.length - 1.
            if (--RandomSource.dialogCursor < 0) {
                RandomSource.dialogCursor = 0;

                return;
            }

            break;
        case 2:
            if (++RandomSource.dialogCursor >= GameScene.choiceLabels.length) {
                RandomSource.dialogCursor = GameScene.choiceLabels.length - 1;

                return;
            }

            break;
        case 16:
            switch (dialog) {
            // Dialog 0 accepts a quest on choice 0 unless the quest list is full, in which case a
            // message is shown. Either way the dialog closes.
            case 0:
                switch (RandomSource.dialogCursor) {
                case 0:
                    if (Sprite.sharedInstance.isQuestListFull()) {
                        Sprite.sharedInstance.showText("\u4efb\u52a1\u680f\u5df2\u6ee1\uff0c\u8bf7\u653e\u5f03\u6216\u5b8c\u6210\u5176\u5b83\u4efb\u52a1",
                                10, 13952711, false);
                    } else {
                        Sprite.sharedInstance.questAccepted = true;
                    }

                    scene.closeDialog(false);

                    return;
                case 1:
                    scene.closeDialog(false);

                    return;
                default:
                    System.out.println("conFirmPos error");

                    return;
                }
            // Dialog 1 opens the forge list (page 0) or the synthesis list (page 2).
            // enterForgePage changes state, so the dialog is left as it was.
            case 1:
                switch (RandomSource.dialogCursor) {
                case 0:
                    enterForgePage(0);

                    return;
                case 1:
                    enterForgePage(2);

                    return;
                case 2:
                    scene.closeDialog(false);

                    return;
                default:
                    System.out.println("conFirmPos error");

                    return;
                }
            // Dialog 2 opens the buy screen or the sell screen, each with quantity 1, no
            // confirmation pending, and cursors and feedback reset.
            case 2:
                switch (RandomSource.dialogCursor) {
                case 0:
                    state = 21;

                    GameCanvas.quantity = 1;
                    GameCanvas.shopCursor = 0;
                    GameCanvas.confirmMode = 0;
                    GameCanvas.feedbackTimer = 0;
                    GameCanvas.cursorZone = 0;
                    GameCanvas.shopPage = 0;

                    return;
                case 1:
                    state = 22;

                    GameCanvas.inEquipColumn = false;
                    GameCanvas.quantity = 1;
                    GameCanvas.confirmMode = 0;
                    GameCanvas.selectedIndex = 0;
                    GameCanvas.feedbackTimer = 0;
                    GameCanvas.cursorZone = 0;

                    return;
                case 2:
                    scene.closeDialog(false);

                    return;
                default:
                    System.out.println("conFirmPos error");

                    return;
                }
            // Dialog 3 closes the dialog first and, on choice 0, passes RandomSource.dialogId to
            // confirmAction.
            case 3:
                switch (RandomSource.dialogCursor) {
                case 0:
                    scene.closeDialog(false);

                    Sprite.sharedInstance.confirmAction(RandomSource.dialogId);

                    return;
                case 1:
                    scene.closeDialog(false);

                    return;
                default:
                    System.out.println("conFirmPos error");

                    return;
                }
            // Dialog 4 opens the skill trainer with a master present and the first skill selected,
            // so learnSkill can arm straight away.
            case 4:
                switch (RandomSource.dialogCursor) {
                case 0:
                    state = 28;

                    GameCanvas.skillTab = 0;
                    GameCanvas.skillStep = 0;
                    GameCanvas.cursorRow = 0;
                    GameCanvas.messageTimer = 0;
                    GameCanvas.hasMaster = true;
                    GameCanvas.selectedSkill = 0;

                    return;
                case 1:
                    scene.closeDialog(false);

                    return;
                default:
                    System.out.println("conFirmPos error");

                    return;
                }
            // Dialog 5 opens the inlay screen with no hole chosen, inlay step 0 and inlayEquip
            // cleared.
            case 5:
                switch (RandomSource.dialogCursor) {
                case 0:
                    state = 20;

                    GameCanvas.inEquipColumn = false;
                    GameCanvas.selectedIndex = 0;
                    GameCanvas.holeCursor = -1;
                    GameCanvas.inlayStep = 0;
                    GameCanvas.inlayEquip = 0L;
                    GameCanvas.feedbackTimer = 0;
                    GameCanvas.cursorZone = 0;

                    return;
                case 1:
                    scene.closeDialog(false);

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

    /**
     * Returns to the main menu from play: reloads its background from cg.bin entry 0, clears the
     * level-60 flag and the menu position, and restarts menu music when sound is on.
     */
    public final void restartGame() {
        SpriteSet.release(70, 2);

        GameScene.backgroundImage = ByteReader.loadImage("/res/cg.bin", 0);

        goToMainMenu();

        maxLevelReached = false;

        menuIndex = 0;

        if (soundOn) {
            soundManager.stop();
            soundManager.play(8, -1);
        }

        GameScene.startCellX = 0;

        GameScene.startCellY = 0;
    }

    /**
     * Picks the music track for a level: levels 20, 53, 55 and 59 use track 1, and every other
     * level uses track 4. For example level 53 gives 1 and level 3 gives 4.
     */
    private int levelTrack(int levelId) {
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
     * Applies the first volume panel and returns to the main menu. Volume 0 turns sound off; a
     * non-zero volume with sound off turns it on and starts menu track 8. If sound was already on,
     * the playing music continues at the new volume.
     */
    private void applyVolumeSetting() {
        if (soundManager != null) {
            soundManager.setVolume(GameCanvas.volume);
        }

        goToMainMenu();

        if (soundManager != null) {
            soundManager.setVolume(GameCanvas.volume);
        }

        if (GameCanvas.volume == 0) {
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
     * Options version: the same sound rules, applied before returning to the main menu.
     */
    private void applyOptionsVolume() {
        if (soundManager != null) {
            soundManager.setVolume(GameCanvas.volume);
        }

        if (GameCanvas.volume == 0) {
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
     * In-game version: a non-zero volume always restarts the current level's track, even if sound
     * was already on. It then returns to the system menu at row 1.
     */
    private void applyMenuVolume() {
        if (soundManager != null) {
            soundManager.setVolume(GameCanvas.volume);
        }

        if (GameCanvas.volume == 0) {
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
                soundManager.play(levelTrack(GameScene.currentLevelId), -1);
            }
        }

        menuPage = 0;

        GameCanvas.menuPhase = 1;

        GameCanvas.menuRow = 1;
    }

    /**
     * Needs setPlayTime or resetPlayTime to have set lastTimeCheck first, since minutes are
     * counted from that base. For example, 150 seconds since the base adds 2 minutes and moves the
     * base by 120 seconds.
     */
    public static void updatePlayTime() {
        // Counts whole minutes since the last check. lastTimeCheck moves on by those minutes
        // only, so leftover seconds count toward the next check.
        int elapsedMinutes = (int) ((System.currentTimeMillis() - lastTimeCheck) / 60000L);

        lastTimeCheck += elapsedMinutes * 60000L;

        playMinutes += elapsedMinutes;

        // Minutes carry into hours: 59 plus 3 gives 1 more hour and 2 minutes, and an exact 120
        // leaves 0.
        playHours += playMinutes / 60;

        playMinutes = playMinutes % 60;
    }

    public static int getPlayHours() {
        return playHours;
    }

    public static int getPlayMinutes() {
        return playMinutes;
    }

    /**
     * Restores saved counters and restarts the clock from now, so time before this call is not
     * counted.
     */
    public static void setPlayTime(int hours, int minutes) {
        playHours = hours;

        playMinutes = minutes;

        lastTimeCheck = System.currentTimeMillis();
    }

    /**
     * Zeroes the counters and takes the base from GameCanvas.currentTime, unless
     * GameCanvas.hashMismatch15() is true, in which case nothing changes.
     */
    private void resetPlayTime() {
        if (GameCanvas.hashMismatch15()) {
            return;
        }

        playMinutes = 0;

        playHours = 0;

        lastTimeCheck = GameCanvas.currentTime();
    }

    /**
     * Opens the save screen at the current slot with feedback cleared and marks the game paused.
     */
    public static void openSaveScreen() {
        state = 29;

        paused = true;

        GameCanvas.feedbackTimer = 0;

        GameCanvas.slotCursor = GameCanvas.currentSlot;

        // The fire that used the save point is still queued and must not confirm a slot.
        GameScene.instance.view.host.resetKeys();
    }

}
