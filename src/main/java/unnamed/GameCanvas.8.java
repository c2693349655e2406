package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 遊戲主畫布：物品、商店、屬性點、選單等畫面的按鍵處理，以及捲動文字畫面的繪製。
 *
 * <p>按鍵處理函式收到的是位元旗標：1、2、4、8 為方向，16 為確認。
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String[][] textTable;
    private static String statusText;
    public static int cursor;
    private static String titleText;
    public static int attrCount;
    public static boolean canCraft;
    public static int selectedIndex;
    public static int equippedIndex;
    public static int drawCounter;
    public static int lastDrawnItem;
    public static int selectedValue;
    private static int goldCost;
    public static int level;
    public static int mode2;
    public static int pendingCount;
    public static int listCursor;
    public static int focusedRow;
    public static int menuRow;
    public static int menuPhase;
    public static int panelState;
    public static int buttonIndex;
    public static int confirmedButton;
    public static int buttonState;
    private static boolean bookmarkEnabled;
    private static boolean canInlay;
    public static long frameSeed;
    private static long statusMask;
    private static int discardCount;
    public static int cursorZone;
    public static int archiveSelected;
    public static int scrollPos;
    public static int multiplier;
    public static int confirmMode;
    public static int feedbackCode;
    private static int itemCount3;
    private static int itemsPerPage2;
    private static int pageTotal;
    public static int currentPage;
    private static int messageId;
    private static int inputState;
    private static int inputTimer;
    private static int currentCell;
    private static int inputHeld;
    public static int animState;
    public static int animIndex;
    public static String briefing;
    public static int fadeSpeed;
    public static boolean compact;
    public static int animTick;

    /**
     * attributes[3] is the pool of unspent points and pointAlloc[focusedRow] holds the points
     * pending on the focused row. Keys 1 and 2 move one point between them, so their sum stays the
     * same. focusedRow stays within 0 to 2.
     */
    public static void onSlotKey(int key) {
        switch (key) {
            case 1:
                if (PlayerData.current.pointAlloc[focusedRow] > 0) {
                    PlayerData.current.attributes[3]++;
                    PlayerData.current.pointAlloc[focusedRow]--;
                    PlayerData.current.updateAllocation();
                }
                break;
            case 2:
                if (PlayerData.current.attributes[3] > 0) {
                    PlayerData.current.attributes[3]--;
                    PlayerData.current.pointAlloc[focusedRow]++;
                    PlayerData.current.updateAllocation();
                }
                break;
            case 4:
                if (focusedRow > 0) {
                    // The row's pending points go back to the pool before resetAllocation runs,
                    // because pointAlloc is read here. Changing rows therefore returns uncommitted
                    // points rather than committing them.
                    PlayerData.current.attributes[3] += PlayerData.current.pointAlloc[focusedRow];
                    PlayerData.current.refresh(false);
                    PlayerData.current.resetAllocation();
                    focusedRow--;
                }
                break;
            case 8:
                if (focusedRow < 2) {
                    PlayerData.current.attributes[3] += PlayerData.current.pointAlloc[focusedRow];
                    PlayerData.current.refresh(false);
                    PlayerData.current.resetAllocation();
                    focusedRow++;
                }
                break;
            case 16:
                finishStatAllocation();
                break;
        }
    }

    /**
     * Key 16 confirms in every step. Other keys depend on mode2: 1 moves the cursor, 2 picks an
     * action in level, and 3 and 4 pick how many to remove.
     */
    public static void handleKey(int key) {
        switch (key) {
            case 16:
                confirmItemAction();
                break;
            default:
                switch (mode2) {
                    case 1:
                        moveCursor(key);
                        break;
                    case 2:
                        if (canCraft) {
                            // The number of actions bounds level: three for an equipment slot, and
                            // two, three or four depending on item kind. Kinds outside 0 to 3
                            // ignore the key.
                            adjustSubIndex(key, 3);
                        } else {
                            int kind;
                            switch (kind = PlayerData.current.getField(2, PlayerData.current.boxItems[selectedIndex])) {
                                case 0:
                                case 2:
                                    adjustSubIndex(key, 2);
                                    break;
                                case 1:
                                    adjustSubIndex(key, 3);
                                    break;
                                case 3:
                                    adjustSubIndex(key, 4);
                                    break;
                            }
                        }
                        break;
                    case 3:
                    case 4:
                        // The count wraps between 1 and the stack size from field 1. From 1, key 1
                        // jumps to the limit, and past the limit key 2 returns to 1.
                        int limit = PlayerData.current.getField(1, PlayerData.current.boxItems[selectedIndex]);
                        switch (key) {
                            case 1:
                                if (discardCount > 1) {
                                    discardCount--;
                                } else {
                                    discardCount = limit;
                                }
                                break;
                            case 2:
                                if (discardCount < limit) {
                                    discardCount++;
                                } else {
                                    discardCount = 1;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * List movement runs first, then key 16 advances pendingCount, then grid movement for the
     * resulting state. moveCursor has no case for 16, so a confirm never also moves the grid
     * cursor.
     */
    public static void onEnterKey(int key) {
        switch (pendingCount) {
            case 1:
                switch (key) {
                    case 1:
                        if (listCursor > 0) {
                            listCursor--;
                        }
                        break;
                    case 2:
                        // listCursor ranges from 0 to field 5 of the remembered item minus 1.
                        if (listCursor < PlayerData.current.getField(5, frameSeed) - 1) {
                            listCursor++;
                        }
                        break;
                }
                break;
        }
        if (key == 16) {
            updateEnterState();
        }
        switch (pendingCount) {
            case 0:
            case 2:
                moveCursor(key);
                // The equipment column cannot be reached here. Leaving the grid is undone and the
                // cursor goes to cell 0.
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                    equippedIndex = -1;
                    canCraft = false;
                }
                break;
        }
    }

    /**
     * i ends at the last entry of the unbroken non-null run after index 0, so entries past the
     * first null are never reached. Entry 0 is only selectable while hasFirstEntry is true.
     */
    public static final void onListKey(int key) {
        int i;
        i = 0;
        // 找出清單中最後一個非空項目的索引
        while (i < PlayerData.current.entries.length - 1 &&
                PlayerData.current.entries[i + 1] != null)
            i++;
        // With no selectable entry at all, the key is ignored.
        if (!PlayerData.current.hasFirstEntry() && i == 0)
            return;
        switch (key) {
            case 4:
                // 第 0 項可選時游標最小到 0，否則最小到 1
                if ((PlayerData.current.hasFirstEntry() && animIndex > 0) ||
                        (!PlayerData.current.hasFirstEntry() && animIndex > 1))
                    animIndex--;
                break;
            case 8:
                if (animIndex < i)
                    animIndex++;
                break;
            case 16:
                // The last index is passed on so removeEntry can tell whether the removed entry
                // was the final one.
                removeEntry(i);
                break;
        }
    }

    /**
     * Clamps level to the range 0 to limit - 1 without wrapping. With limit 3, pressing 8 at level
     * 2 keeps it at 2.
     */
    private static void adjustSubIndex(int key, int limit) {
        switch (key) {
            case 4:
                if (--level < 0)
                    level = 0;
                break;
            case 8:
                if (++level >= limit)
                    level = limit - 1;
                break;
        }
    }

    /**
     * The grid has 42 cells in rows of 7, split into zones of two rows each: cells 0 to 13 are
     * zone 0, 14 to 27 zone 2, and 28 to 41 zone 4. Keys 1 and 2 step one cell and keys 4 and 8
     * step a whole row. While canCraft is set, the keys move equippedIndex over equipment slots 0
     * to 4 instead.
     */
    private static void moveCursor(int key) {
        switch (key) {
            case 1:
                if (canCraft) {
                    if (equippedIndex > 0)
                        equippedIndex--;
                } else {
                    // Stepping back from 14 or 28 lands on the last cell of the previous zone.
                    // There is no lower bound here; going below 0 is handled by the wrap below.
                    if ((--selectedIndex) == 13)
                        cursorZone = 0;
                    else if (selectedIndex == 27)
                        cursorZone = 2;
                }
                break;
            case 2:
                if (canCraft)
                    equippedIndex++;
                else {
                    if (selectedIndex + 1 < 42)
                        selectedIndex++;
                    if (selectedIndex == 14)
                        cursorZone = 2;
                    else if (selectedIndex == 28)
                        cursorZone = 4;
                }
                break;
            case 4:
                if (canCraft) {
                    if (equippedIndex > 0)
                        equippedIndex--;
                } else {
                    // Integer division truncates toward zero. From cell 3 this gives -4, and -4 /
                    // 7 is 0, so the zone does not change and the wrap below sends the cursor to
                    // equipment slot 4. Only landing in row 1 or row 3 crosses a zone boundary
                    // upward.
                    if ((selectedIndex -= 7) / 7 == 1)
                        cursorZone = 0;
                    else if (selectedIndex / 7 == 3)
                        cursorZone = 2;
                }
                break;
            case 8:
                if (canCraft)
                    equippedIndex++;
                else {
                    // A down move that would pass cell 41 is ignored rather than clamped.
                    if ((selectedIndex + 7) < 42) {
                        selectedIndex += 7;
                        if (selectedIndex / 7 == 2)
                            cursorZone = 2;
                        else if (selectedIndex / 7 == 4)
                            cursorZone = 4;
                    }
                }
                break;
        }
        // 在物品格與裝備欄之間切換
        if (!canCraft) {
            // Leaving the grid backward or upward always lands on slot 4, the last equipment slot.
            if (selectedIndex < 0) {
                selectedIndex = -1;
                equippedIndex = 4;
                canCraft = true;
            }
        } else {
            // Moving past slot 4 returns to grid cell 0.
            if (equippedIndex == 5) {
                equippedIndex = -1;
                selectedIndex = 0;
                canCraft = false;
            }
        }
    }

    /**
     * cellValue is read before applyCellEdit, so removal and credit use the cell as it was before
     * the change.
     */
    public static void onCellKey(int key) {
        long cellValue = PlayerData.current.boxItems[selectedIndex];
        switch (key) {
            case 16:
                applyCellEdit(cellValue);
                break;
            case 1:
                // In confirmMode 1 the quantity wraps between 1 and the stack size from field 1.
                switch (confirmMode) {
                    case 1:
                        if (multiplier > 1) {
                            multiplier--;
                        } else {
                            multiplier = PlayerData.current.getField(1, cellValue);
                        }
                        break;
                }
                break;
            case 2:
                switch (confirmMode) {
                    case 1:
                        if (multiplier < PlayerData.current.getField(1, cellValue)) {
                            multiplier++;
                        } else {
                            multiplier = 1;
                        }
                        break;
                }
                break;
        }

        // The grid cursor moves only while no quantity is being chosen. Key 65536 is also
        // excluded.
        switch (confirmMode) {
            case 0:
                if (key != 16 && key != 65536) {
                    moveCursor(key);
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                        equippedIndex = -1;
                        canCraft = false;
                    }
                }
                break;
        }
    }

    /**
     * The first call starts a quantity prompt, but only for a non-empty cell. The second call
     * removes multiplier units and credits multiplier * goldCost to funds[0]; for example, 3 units
     * at 20 give 60. Kind 1 clears the whole cell.
     */
    public static void applyCellEdit(long cellValue) {
        switch (confirmMode) {
            case 0:
                if (PlayerData.current.boxItems[selectedIndex] != 0L) {
                    confirmMode = 1;
                    multiplier = 1;
                }
                break;
            case 1:
                int kind = PlayerData.current.getField(2, cellValue);
                int value = PlayerData.current.getField(0, cellValue);
                switch (kind) {
                    case 0:
                    case 2:
                        PlayerData.current.removeItems(selectedIndex, value, multiplier);
                        break;
                    case 1:
                        PlayerData.current.boxItems[selectedIndex] = 0L;
                        break;
                    case 3:
                        PlayerData.current.removeSupplies(selectedIndex, value, multiplier);
                        break;
                }
                PlayerData.current.funds[0] += multiplier * goldCost;
                confirmMode = 0;
                multiplier = 1;
                feedbackCode = 7;
                break;
        }
    }

    public static void confirmItemAction() {
        switch (mode2) {
            case 1:
                if (!canCraft) {
                    // The action menu opens only on a cell whose field 1 is not 0, or on an
                    // occupied equipment slot.
                    if (PlayerData.current.getField(1, PlayerData.current.boxItems[selectedIndex]) != 0)
                        mode2++;
                } else {
                    if (PlayerData.current.equipment[equippedIndex] != 0L) mode2++;
                }
                break;
            case 2:
                if (canCraft) {
                    switch (level) {
                        case 0:
                            // The slot is emptied into the bag only when canAddItem allows one
                            // more item. Otherwise message 7 is set and nothing moves.
                            if (PlayerData.current.canAddItem(1, cursor, 1)) {
                                PlayerData.current.unequip(equippedIndex);
                                PlayerData.current.refresh(false);
                                messageId = 14;
                            } else {
                                messageId = 7;
                            }
                            mode2 = 1;
                            break;
                        // After clearing the slot this falls through into case 2, so the step and
                        // level are reset exactly as for Back.
                        case 1:
                            PlayerData.current.equipment[equippedIndex] = 0L;
                            PlayerData.current.refresh(false);
                            messageId = 21;
                        case 2:
                            mode2 = 1;
                            level = 0;
                            break;
                    }
                } else {
                    switch (PlayerData.current.getField(2, PlayerData.current.boxItems[selectedIndex])) {
                        case 0:
                        case 2:
                            switch (level) {
                                case 0:
                                    mode2 = 3;
                                    discardCount = 1;
                                    break;
                                case 1:
                                    mode2 = 1;
                                    level = 0;
                                    break;
                            }
                            break;
                        case 1:
                            switch (level) {
                                case 0:
                                    PlayerData.current.equip(selectedIndex);
                                    PlayerData.current.refresh(false);
                                    mode2 = 1;
                                    break;
                                // Falls through into case 2 to reset mode2 and level after
                                // clearing the cell.
                                case 1:
                                    PlayerData.current.boxItems[selectedIndex] = 0L;
                                    messageId = 21;
                                case 2:
                                    mode2 = 1;
                                    level = 0;
                                    break;
                            }
                            break;
                        case 3:
                            int slotState;
                            // A kind 3 item whose field 0 is 0, 1 or 2 has three actions: use,
                            // remove and back. Any other value gives only remove and back, so the
                            // same level means a different action in each branch.
                            if ((slotState = PlayerData.current.getField(0, PlayerData.current.boxItems[selectedIndex])) != 0 && slotState != 1 && slotState != 2)
                                switch (level) {
                                    case 0:
                                        mode2 = 4;
                                        discardCount = 1;
                                        break;
                                    case 1:
                                        mode2 = 1;
                                        level = 0;
                                        break;
                                }
                            else
                                switch (level) {
                                    case 0:
                                        PlayerData.current.useItem(selectedIndex, slotState);
                                        mode2 = 1;
                                        break;
                                    case 1:
                                        mode2 = 4;
                                        discardCount = 1;
                                        break;
                                    case 2:
                                        mode2 = 1;
                                        level = 0;
                                        break;
                                }

                            break;
                    }
                }
                break;
            case 3:
                int value = PlayerData.current.getField(0, PlayerData.current.boxItems[selectedIndex]);
                // Removes discardCount units of the item whose field 0 is read here. Mode 4 does
                // the same through removeSupplies.
                PlayerData.current.removeItems(selectedIndex, value, discardCount);
                mode2 = 1;
                messageId = 28;
                level = 0;
                break;
            case 4:
                value = PlayerData.current.getField(0, PlayerData.current.boxItems[selectedIndex]);
                PlayerData.current.removeSupplies(selectedIndex, value, discardCount);
                mode2 = 1;
                messageId = 28;
                level = 0;
                break;
        }
    }

    /**
     * Removal takes three confirms. State 1 goes to 2, state 2 goes to 3 unless entry 0 is
     * selected, and state 3 removes the entry and returns to 1. The parameter is the last occupied
     * index, not a key code.
     */
    public static void removeEntry(int key) {
        switch (animState) {
            case 1:
                animState = 2;
                break;
            case 2:
                if (animIndex == 0) return;
                animState = 3;
                break;
            case 3:
                PlayerData.current.dismiss(PlayerData.current.entries[animIndex]);
                PlayerData.current.deleteEntry(animIndex);
                // 移除的是最後一項時，游標往前移
                if (animIndex == key) {
                    // An index of -1 means no selectable entry is left.
                    if (animIndex == 1) {
                        if (!PlayerData.current.hasFirstEntry())
                            animIndex = -1;
                        else
                            animIndex = 0;
                    } else
                        animIndex--;
                }
                animState = 1;
                break;
        }
    }

    public static void drawPrologue(Graphics graphics) {
        int h = graphics.getFont().getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(207, 137, 32);
        graphics.drawString("【 序幕 】", 176 / 2, 10, Graphics.TOP | Graphics.HCENTER);
        // The skip hint shows on 3 of every 5 ticks.
        if (Ticker.tickCount % 5 < 3) {
            graphics.setColor(135, 216, 147);
            graphics.drawString("按0键跳过", 88, 220 - 25, Graphics.TOP | Graphics.HCENTER);
        }
        // The clip runs from just under the title at 25 + h down to y 192, where the text starts.
        // Lines therefore enter at the clip's bottom edge: (25 + h) + (167 - h) = 192.
        graphics.setClip(0, 10 + 15 + h, 176, 167 - h);
        graphics.setColor(173, 59, 7);
        // The text rises 1.5 px per frame using integer division: 3 * t / 2 gives 0, 1, 3, 4 for t
        // = 0 to 3. animTick advances on every draw, so scroll speed follows the frame rate.
        drawWrappedText(graphics, briefing, 146, 15, 192 - 3 * animTick++ / 2, h, 20, true);
    }

    public static void drawCredits(Graphics graphics) {
        int border = compact ? 20 : 30;
        int h = graphics.getFont().getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(207, 137, 32);
        // The clip leaves the border clear at top and bottom. In compact mode that gives 220 - 40
        // = 180 px of height.
        graphics.setClip(0, border, 176, 220 - (border << 1));
        graphics.setColor(173, 59, 7);
        // The text starts at the clip's bottom edge, or 15 px above it when not compact, and rises
        // fadeSpeed px per frame.
        if (compact)
            drawWrappedText(graphics, briefing, 176 - 30, 88, 220 - border - fadeSpeed * animTick++, h, 17, true);
        else
            drawWrappedText(graphics, briefing, 146, 15, 220 - border - 15 - fadeSpeed * animTick++, h, 20, true);
    }

    /**
     * Phase 1 is the main menu. Confirming row r enters phase r + 2, so row 0 opens the slot
     * choice (phase 2) and row 3 quits (phase 5). Phases 3 and 4 have no step here.
     */
    public static void updateMenuFrame(ArchiveSlot[] slots, Ticker ticker) {
        switch (menuPhase) {
            case 0:
                menuRow = 0;
                menuPhase++;
                break;
            case 1:
                menuPhase = menuRow + 2;
                // The slot last confirmed is preselected.
                buttonIndex = confirmedButton;
                break;
            case 2:
                switch (buttonState) {
                    // Loading takes two confirms. The first arms the button and the second loads
                    // if the slot has data. Either way the button is disarmed afterwards.
                    case 0:
                        buttonState = 1;
                        break;
                    case 1:
                        if (slots[buttonIndex].hasData()) {
                            confirmedButton = buttonIndex;
                            Ticker.paused = false;
                            Ticker.inDialog = false;
                            ArchiveSlot slot;
                            (slot = slots[buttonIndex]).load(0);
                            ticker.startGame();
                        }
                        buttonState = 0;
                        break;
                }
                break;
            case 5:
                ticker.quit();
                menuRow = -1;
                menuPhase = 1;
                break;
        }
    }

    /**
     * Menu rows wrap at both ends. Slot buttons 0 to 2 also wrap, but only while no button is
     * armed.
     */
    public static void onMenuKey(int key, ArchiveSlot[] slots, Ticker ticker) {
        switch (key) {
            case 16:
                updateMenuFrame(slots, ticker);
                break;
            case 4:
                switch (menuPhase) {
                    case 1:
                        if (menuRow > 0) {
                            menuRow--;
                        } else {
                            menuRow = Ticker.menuItems.length - 1;
                        }
                        break;
                    case 2:
                        switch (buttonState) {
                            case 0:
                                if (buttonIndex > 0) {
                                    buttonIndex--;
                                } else {
                                    buttonIndex = 2;
                                }
                                break;
                        }
                        break;
                }
                break;
            case 8:
                switch (menuPhase) {
                    case 1:
                        if (menuRow < Ticker.menuItems.length - 1) {
                            menuRow++;
                        } else {
                            menuRow = 0;
                        }
                        break;
                    case 2:
                        switch (buttonState) {
                            case 0:
                                if (buttonIndex < 2) {
                                    buttonIndex++;
                                } else {
                                    buttonIndex = 0;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Advances pendingCount by one step per confirm. State 0 remembers the item in frameSeed and
     * its cell in inputTimer. State 1 stores the list choice in inputState, state 2 remembers a
     * second cell, and state 3 starts the archive choice.
     */
    public static void updateEnterState() {
        switch (pendingCount) {
            case 0:
                frameSeed = PlayerData.current.boxItems[selectedIndex];
                inputTimer = selectedIndex;
                // Only a kind 1 item moves on, and only while bookmarkEnabled is set.
                // selectedIndex is held at -1 during the list step.
                if (PlayerData.current.getField(2, PlayerData.current.boxItems[inputTimer]) == 1 && bookmarkEnabled) {
                    selectedIndex = -1;
                    listCursor = 0;
                    pendingCount = 1;
                }
                break;
            case 1:
                pendingCount = 2;
                inputState = listCursor;
                // The grid cursor restarts at the first cell of the current zone: 0, 14 or 28.
                if (cursorZone == 0)
                    selectedIndex = 0;
                else if (cursorZone == 2)
                    selectedIndex = 14;
                else if (cursorZone == 4)
                    selectedIndex = 28;
                break;
            case 2:
                currentCell = selectedIndex;
                // Moves on only for a kind 2 item while canInlay is set. listCursor returns to the
                // earlier list choice.
                if (PlayerData.current.getField(2, PlayerData.current.boxItems[currentCell]) == 2 && canInlay) {
                    listCursor = inputState;
                    pendingCount = 3;
                    inputHeld = PlayerData.current.getField(0, PlayerData.current.boxItems[currentCell]);
                }
                break;
            case 3:
                archiveSelected = 0;
                pendingCount = 4;
                break;
        }
    }

    /**
     * The first confirm arms the button and the second records it in confirmedButton. In state 2
     * further confirms and arrow keys have no effect.
     */
    public static void promptConfirm() {
        switch (buttonState) {
            case 0:
                buttonState = 1;
                break;
            case 1:
                buttonState = 2;
                confirmedButton = buttonIndex;
                feedbackCode = 1;
                break;
        }
    }

    public static void onButtonKey(int key) {
        switch (key) {
            case 16:
                promptConfirm();
                break;
            case 4:
                switch (buttonState) {
                    case 0:
                        if (buttonIndex > 0) {
                            buttonIndex--;
                        } else {
                            buttonIndex = 2;
                        }
                        feedbackCode = 0;
                        break;
                }
                break;
            case 8:
                switch (buttonState) {
                    case 0:
                        if (buttonIndex < 2) {
                            buttonIndex++;
                        } else {
                            buttonIndex = 0;
                        }
                        feedbackCode = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Steps pendingCount back one state. From state 0 it leaves for screen 8.
     */
    public static void restoreCursor(Ticker ticker) {
        switch (pendingCount) {
            case 0:
                Ticker.screen = 8;
                break;
            case 1:
                pendingCount = 0;
                listCursor = -1;
                switch (cursorZone) {
                    case 0:
                        // The remembered cell is restored only if it lies in the current zone (0
                        // to 13, 14 to 27 or 28 to 41). Otherwise the zone's first cell is used.
                        if (inputTimer <= 13) selectedIndex = inputTimer;
                        else selectedIndex = 0;
                        break;
                    case 2:
                        if (inputTimer >= 14 && inputTimer <= 27) selectedIndex = inputTimer;
                        else selectedIndex = 14;
                        break;
                    case 4:
                        if (inputTimer >= 28 && inputTimer <= 41) selectedIndex = inputTimer;
                        else selectedIndex = 28;
                        break;
                }
                break;
            case 2:
            case 3:
                // Going back from state 2 or 3 returns to the list only while the remembered cell
                // is in the current zone. Otherwise it drops to state 0 at the zone's first cell.
                pendingCount = 1;
                switch (cursorZone) {
                    case 0:
                        if (inputTimer <= 13) {
                            selectedIndex = inputTimer;
                        } else {
                            selectedIndex = 0;
                            pendingCount = 0;
                        }
                        break;
                    case 2:
                        if (inputTimer >= 14 && inputTimer <= 27) {
                            selectedIndex = inputTimer;
                        } else {
                            selectedIndex = 14;
                            pendingCount = 0;
                        }
                        break;
                    case 4:
                        if (inputTimer >= 28 && inputTimer <= 41) {
                            selectedIndex = inputTimer;
                        } else {
                            selectedIndex = 28;
                            pendingCount = 0;
                        }
                        break;
                }
                listCursor = 0;
                break;
        }
    }

    /**
     * The first confirm opens quantity selection only if one unit is affordable. The second buys
     * multiplier units and subtracts multiplier * cost; for example, 4 units at 25 cost 100. The
     * last row of textTable[0] adds addItem(0, 91, ...), and every other row adds group 3 item
     * scrollPos.
     */
    public static void spendPoints(int cost) {
        switch (confirmMode) {
            case 0:
                if (PlayerData.current.funds[0] < cost) {
                    feedbackCode = 7;
                } else {
                    confirmMode++;
                    multiplier = 1;
                    feedbackCode = 0;
                }
                break;
            case 1:
                if (scrollPos == textTable[0].length - 1) {
                    if (PlayerData.current.canAddItem(0, 91, multiplier)) {
                        PlayerData.current.addItem(0, 91, multiplier);
                        // Funds are taken only after the item has been added.
                        PlayerData.current.funds[0] -= multiplier * cost;
                        feedbackCode = 14;
                        confirmMode = 0;
                        multiplier = 1;
                    } else
                        feedbackCode = 14;
                } else {
                    if (PlayerData.current.canAddItem(3, scrollPos, multiplier)) {
                        PlayerData.current.addItem(3, scrollPos, multiplier);
                        PlayerData.current.funds[0] -= multiplier * cost;
                        feedbackCode = 14;
                        confirmMode = 0;
                        multiplier = 1;
                    } else
                        feedbackCode = 14;
                }
                break;
        }
    }

    /**
     * The price is parsed from textTable[2] on every key, so each entry there must be a decimal
     * integer or parseInt throws.
     */
    public static void moveScroll(int key) {
        int cost = Integer.parseInt(textTable[2][scrollPos]);
        // scrollPos stays on the current page, from currentPage * itemsPerPage2 to that page's
        // last item, and never exceeds itemCount3 - 1.
        switch (key) {
            case 1:
                switch (confirmMode) {
                    case 0:
                        if (currentPage > 0) {
                            currentPage--;
                            // Page up keeps the same offset within the page.
                            scrollPos -= itemsPerPage2;
                        }
                        break;
                    case 1:
                        if (multiplier > 1) multiplier--;
                        break;
                }
                feedbackCode = 0;
                break;
            case 2:
                switch (confirmMode) {
                    case 0:
                        if (currentPage < pageTotal - 1) {
                            currentPage++;
                            // On reaching the last page the cursor is capped at the last item.
                            // With 10 items, 4 per page and scrollPos 7, 7 + 4 = 11 is past the
                            // end, so scrollPos becomes 9.
                            if (currentPage == pageTotal - 1 && !(currentPage == pageTotal - 1 && scrollPos + itemsPerPage2 < itemCount3))
                                scrollPos = itemCount3 - 1;
                            else
                                scrollPos += itemsPerPage2;
                        }
                        break;
                    case 1:
                        // A unit is added only if funds cover the new total. With funds 100, cost
                        // 30 and multiplier 3, 4 * 30 = 120 exceeds 100, so feedback 7 is set.
                        if (PlayerData.current.funds[0] < (multiplier + 1) * cost) {
                            feedbackCode = 7;
                        } else
                            multiplier++;
                        break;
                }
                break;
            case 4:
                switch (confirmMode) {
                    case 0:
                        if (currentPage > 0) {
                            // Stepping up from a page's first item moves to the previous page's
                            // last item.
                            if (scrollPos > currentPage * itemsPerPage2) {
                                scrollPos--;
                            } else {
                                currentPage--;
                                scrollPos--;
                            }
                        } else {
                            if (scrollPos > currentPage * itemsPerPage2) {
                                scrollPos--;
                            }
                        }
                        break;
                }
                break;
            case 8:
                switch (confirmMode) {
                    case 0:
                        if (currentPage < pageTotal - 1) {
                            if (scrollPos < (currentPage + 1) * itemsPerPage2 - 1) {
                                scrollPos++;
                            } else {
                                // Stepping down from a page's last item moves to the next page's
                                // first item.
                                scrollPos = (currentPage + 1) * itemsPerPage2;
                                currentPage++;
                            }
                        } else {
                            if (scrollPos < itemCount3 - 1) {
                                scrollPos++;
                            }
                        }
                        break;
                }
                break;
            case 16:
                spendPoints(cost);
                break;
        }
    }
}
