package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose static fields hold the state of several menu panels; the forge and inlay draw
 * methods also advance that state each time they paint, so painting order matters.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static String[][] textTable;
    private static String[][] nameTable;
    private static String gemList;
    public static int cursor;
    private static String itemName;
    private static int[] materialCounts;        // forge material amounts
    private static String[] materialNames;      // forge material names
    private static int forgeMode;
    private static int[] rangeBounds;
    public static int level;
    public static int attrCount;

    public static int forgeLevel;
    public static int selectedIndex;            // selected inventory slot
    private static String gemName;
    public static int goldCost;
    public static int mode2;
    public static int pendingCount;
    public static int listCursor;
    public static int focusedRow;               // focused attribute row
    public static int panelState;

    public static StringBuffer messageBuffer;
    public static boolean affordable;

    private static boolean bookmarkEnabled;
    private static boolean canInlay;            // can-inlay-gem flag
    public static long frameSeed;
    private static long lastFrameTime;

    private static int frameCount;
    private static int scrollX;                 // horizontal scroll offset
    private static String[] attrHints;

    public static int archiveSelected;
    public static int inlayLeft;
    private static int inputTimer;
    private static int currentCell;
    private static int inputHeld;

    // ─── forge panel ───

    public static void drawForgePanel(Graphics g) {
        drawTextBox(g, 0, 0, 176, 220, "", 88, false);
        Sprites.ui.drawFrame(g, 106, 3 + 7, 73);
        TextRenderer.drawText(g, Sprites.digits, 117 + 6, 3 + 7, PlayerData.player.gold[0], 9, false, true);
        Font f = g.getFont();
        int fH = f.getHeight();
        int chW = f.charWidth('你');
        // attrCount is the forge step: 0 choose seal count, 1 confirm, 2 check materials, 3
        // finished, 4 inventory full.
        switch (attrCount) {
            case 0: {
                drawItemGrid(g, selectedIndex, 140);
                // When affordable is false, the shortfall message still checks gold, so a
                // missing-gold notice is added only when gold is below goldCost.
                if (!affordable) {
                    drawForgeContent(g, false, true, true);
                    TextRenderer.drawText(g, "费用：" + goldCost, 88, 140, 33, 4103, 16777198);
                    if (PlayerData.player.gold[0] < goldCost)
                        PlayerData.player.drawText(g, "材料不足，金钱不够，无法合成。", 156, 199 - fH, 16731991);
                    else
                        PlayerData.player.drawText(g, "材料不足，无法合成。", 156, 199 - fH, 16731991);
                } else {
                    if (PlayerData.player.gold[0] < goldCost) {
                        drawForgeContent(g, false, true, true);
                        TextRenderer.drawText(g, "费用：" + goldCost, 88, 140, 33, 4103, 16777198);
                        PlayerData.player.drawText(g, "金钱不够。", 156, 199 - fH, 16731991);
                        // Leaves the switch early, so the seal-count selector is never shown when
                        // gold is short.
                        break;
                    }
                    g.setColor(16731991);
                    g.drawString("加入天之印章数量", 88, 50, 17);
                    int digits = ("" + forgeLevel).length();
                    // Arrows sit close for 3 of every 5 ticks and 3 px further out for the other
                    // 2. With 2 digits and a 12 px glyph: 76 and 100, then 73 and 103.
                    if (GameClock.tick % 5 < 3) {
                        // The shift binds looser than the subtraction, so the whole width is
                        // halved to centre on 88.
                        int curX = 176 - digits * chW >> 1;
                        Sprites.ui.drawFrame(g, curX, 80 + (fH - 10) / 2, -2147483635);
                        curX = 176 + digits * chW >> 1;
                        Sprites.ui.drawFrame(g, curX, 80 + (fH - 10) / 2, 13);
                    } else {
                        int curX = 176 - digits * chW - 6 >> 1;
                        Sprites.ui.drawFrame(g, curX, 80 + (fH - 10) / 2, -2147483635);
                        curX = 176 + digits * chW + 6 >> 1;
                        Sprites.ui.drawFrame(g, curX, 80 + (fH - 10) / 2, 13);
                    }
                    g.setColor(16777215);
                    g.drawString("" + forgeLevel, 88, 80, 17);
                    PlayerData.player.drawText(g, "加入印章越多，武器和防具上拥有插槽的几率越高，插槽的数量也越多，一级装备没有插槽。", 156, 199 - fH, 12440774);
                }
                break;
            }
            case 1: {
                drawItemGrid(g, selectedIndex, 140);
                TextRenderer.drawText(g, "费用：" + goldCost, 88, 140, 33, 4103, 16777198);
                drawForgeContent(g, false, true, true);
                break;
            }
            case 2: {
                drawItemGrid(g, selectedIndex, 140);
                // Step 2 is handled inside paint. It records this lookup for step 3, then moves to
                // 4 when hasMaterials fails and to 3 otherwise, so it lasts exactly one frame.
                archiveSelected = SpriteSheet.getSheet(26).indexOf(16);
                drawForgeContent(g, false, false, true);
                if (!PlayerData.player.hasMaterials(1, cursor, 1))
                    attrCount = 4;
                else
                    attrCount++;
                break;
            }
            case 3: {
                // A non-negative index from step 2 picks the view without the item grid.
                if (archiveSelected >= 0) {
                    drawForgeContent(g, false, false, false);
                } else {
                    drawItemGrid(g, selectedIndex, 140);
                    drawForgeContent(g, true, false, false);
                }
                break;
            }
            case 4: {
                drawItemGrid(g, selectedIndex, 140);
                drawForgeContent(g, false, true, true);
                PlayerData.player.drawText(g, "铸造失败，物品栏已满。", 156, 199 - fH, 16731991);
                break;
            }
        }
        // The confirmation text is rebuilt every frame in the shared buffer, so it must be cleared
        // first.
        switch (attrCount) {
            case 1:
            case 2:
                messageBuffer.delete(0, messageBuffer.length());
                messageBuffer.append("铸造");
                messageBuffer.append(itemName);
                messageBuffer.append("，");
                messageBuffer.append("需要");
                // Only the first three material entries are read, and entries with a zero count
                // are left out of the sentence.
                for (int j = 0; j < 3; ++j) {
                    if (materialCounts[j] > 0) {
                        messageBuffer.append(materialCounts[j]);
                        messageBuffer.append("个");
                        messageBuffer.append(materialNames[j]);
                        messageBuffer.append("，");
                    }
                }
                messageBuffer.append("是否确定？");
                PlayerData.player.drawText(g, messageBuffer.toString(), 156, 199 - fH, 12440774);
                break;
            case 3:
                if (archiveSelected < 0)
                    PlayerData.player.drawText(g, "铸造完成。", 156, 199 - fH, 12440774);
                break;
        }
        // Step 3 uses a different side-icon pair from every other step.
        if (attrCount == 3)
            drawSideIcons(g, 4, 5);
        else
            drawSideIcons(g, 7, 5);
    }

    /* ── Helpers ──────────────────────────────────────────── */

    public static int countSlots() {
        int r = 0;
        for (int i = 0; i < 3; ++i) {
            r = rangeBounds[i * 2 + 1] - rangeBounds[i * 2] + 1;
            if (r != 0) break;
        }
        return r;
    }

    private static void drawSlotIcon(Graphics g, int x, int y, int color) {
        // Components 0 and 3 share frame 1, and any value outside 0..3 falls back to frame 4.
        switch (getColorComponent(0, color)) {
            case 0:
                Sprites.frameSprites.drawFrame(g, x, y, 1);
                break;
            case 1:
                Sprites.frameSprites.drawFrame(g, x, y, 2);
                break;
            case 2:
                Sprites.frameSprites.drawFrame(g, x, y, 3);
                break;
            case 3:
                Sprites.frameSprites.drawFrame(g, x, y, 1);
                break;
            default:
                Sprites.frameSprites.drawFrame(g, x, y, 4);
                break;
        }
    }

    /* ── Gem inlay panel ──────────────────────────────────── */

    public static void drawInlayPanel(Graphics g) {
        drawTextBox(g, 0, 0, 176, 220, "镶嵌", 88, false);
        drawItemGrid(g, selectedIndex, 120);
        Sprites.ui.drawFrame(g, 106, 3 + 7, 73);
        TextRenderer.drawText(g, Sprites.digits, 117 + 6, 3 + 7, PlayerData.player.gold[0], 9, false, true);
        Font f = g.getFont();
        int fH = f.getHeight();
        int tY = 210 - fH * 2;
        int cW = 22;
        g.setColor(2, 247, 203);
        g.drawRect(45, 50, cW * 3 + 18, 32);
        // Field 5 of the item is its hole count. Only that many of the three holes are drawn, and
        // fields 6..8 hold each hole's content.
        for (int i = 0; i < 3; ++i) {
            if (i < PlayerData.player.getSlotValue(5, frameSeed)) {
                PlayerData.player.getSlotValue(i + 6, frameSeed);
                drawSlotIcon(g, 60 + i * 24, 62, PlayerData.player.getSlotValue(i + 6, frameSeed));
            }
        }
        // draw selection arrow
        if (listCursor == 0) {
            switch (pendingCount) {
                case 1:
                    if (GameClock.tick % 8 < 4)
                        Sprites.ui.drawFrame(g, 60, 40, 12);
                    else
                        Sprites.ui.drawFrame(g, 60, 43, 12);
                    break;
                case 2:
                case 3:
                    Sprites.ui.drawFrame(g, 60, 43, 12);
                    break;
            }
        }
        if (listCursor == 1) {
            switch (pendingCount) {
                case 1:
                    if (GameClock.tick % 8 < 4)
                        Sprites.ui.drawFrame(g, 84, 40, 12);
                    else
                        Sprites.ui.drawFrame(g, 84, 43, 12);
                    break;
                case 2:
                case 3:
                    Sprites.ui.drawFrame(g, 84, 43, 12);
                    break;
            }
        }
        if (listCursor == 2) {
            switch (pendingCount) {
                case 1:
                    if (GameClock.tick % 8 < 4)
                        Sprites.ui.drawFrame(g, 108, 40, 12);
                    else
                        Sprites.ui.drawFrame(g, 108, 43, 12);
                    break;
                case 2:
                case 3:
                    Sprites.ui.drawFrame(g, 108, 43, 12);
                    break;
            }
        }
        drawSideIcons(g, 8, 5);
        // pendingCount is the inlay step: 0 pick equipment, 1 pick hole, 2 pick gem, 3 confirm, 4
        // progress and finish.
        switch (pendingCount) {
            case 0: {
                // frameSeed keeps the equipment's slot id. Later steps read its holes through it,
                // even after the selected slot changes to a gem.
                frameSeed = PlayerData.player.slotIds[selectedIndex];
                int rawVal = PlayerData.player.getSlotValue(2, frameSeed);
                // Only items whose field 2 is 1 go on to the level and hole checks.
                // bookmarkEnabled is set false for level 1 and for zero holes, and true only when
                // both checks pass.
                if (rawVal == 1) {
                    int itemId = PlayerData.player.getSlotValue(0, frameSeed);
                    String hdr = getSegment(itemId, gemList, ";");
                    parseEquipHeader(hdr);
                    if (level == 1) {
                        bookmarkEnabled = false;
                        PlayerData.player.drawText(g, "该道具不能镶嵌宝石。", 156, tY, 16762738);
                        break;
                    }
                    rawVal = PlayerData.player.getSlotValue(5, frameSeed);
                    if (rawVal == 0) {
                        bookmarkEnabled = false;
                        PlayerData.player.drawText(g, "该装备无插槽。", 156, tY, 16762738);
                        break;
                    }
                    bookmarkEnabled = true;
                    drawItemDetail(g, PlayerData.player.slotIds[selectedIndex], tY);
                } else {
                    PlayerData.player.drawText(g, "该道具不能镶嵌宝石。", 156, tY, 16762738);
                }
                break;
            }
            case 1:
                // Post-decrement: the "already inlaid" text shows while inlayLeft is positive, and
                // the counter drops by one per frame.
                if (inlayLeft-- > 0)
                    PlayerData.player.drawText(g, "宝石已镶嵌。", 156, tY, 12440774);
                else
                    PlayerData.player.drawText(g, "左右键选择镶嵌孔。", 156, tY, 12440774);
                break;
            case 2: {
                // Level 2 costs 500. Higher levels double each step: level 3 costs 500 * (2 << 0)
                // = 1000, level 4 costs 2000 and level 5 costs 4000. The subtraction is evaluated
                // before the shift.
                if (level == 2) goldCost = 500;
                else goldCost = 500 * (2 << level - 3);
                // lastFrameTime holds the candidate gem's slot id, separate from frameSeed, which
                // still names the equipment.
                lastFrameTime = PlayerData.player.slotIds[selectedIndex];
                int rawVal = PlayerData.player.getSlotValue(2, lastFrameTime);
                if (rawVal == 2) {
                    int gemVal = PlayerData.player.getSlotValue(0, lastFrameTime);
                    loadItemDescription(gemVal);
                    // forgeMode 0 accepts any colour component except 3. Any other mode accepts
                    // only component 3. canInlay records the result for the confirm step.
                    switch (forgeMode) {
                        case 0:
                            switch (getColorComponent(0, gemVal)) {
                                case 3:
                                    PlayerData.player.drawText(g, "该道具非镶嵌宝石。", 156, tY, 16762738);
                                    canInlay = false;
                                    break;
                                default:
                                    TextRenderer.drawText(g, "费用：" + goldCost, 88, 120, 33, 4103, 16777198);
                                    // In this mode the cost line is drawn even when the player
                                    // cannot pay it.
                                    if (PlayerData.player.gold[0] >= goldCost) {
                                        drawItemDetail(g, PlayerData.player.slotIds[selectedIndex], tY);
                                        canInlay = true;
                                    } else {
                                        PlayerData.player.drawText(g, "金钱不够。", 156, tY, 16731991);
                                        canInlay = false;
                                    }
                                    break;
                            }
                            break;
                        default:
                            switch (getColorComponent(0, gemVal)) {
                                case 0:
                                case 1:
                                case 2:
                                    PlayerData.player.drawText(g, "该道具非镶嵌宝石。", 156, tY, 16762738);
                                    canInlay = false;
                                    break;
                                case 3:
                                    if (PlayerData.player.gold[0] >= goldCost) {
                                        TextRenderer.drawText(g, "费用：" + goldCost, 88, 120, 33, 4103, 16777198);
                                        drawItemDetail(g, PlayerData.player.slotIds[selectedIndex], tY);
                                        canInlay = true;
                                    } else {
                                        PlayerData.player.drawText(g, "金钱不够。", 156, tY, 16731991);
                                        canInlay = false;
                                    }
                                    break;
                            }
                            break;
                    }
                } else {
                    PlayerData.player.drawText(g, "该道具非镶嵌宝石。", 156, tY, 16762738);
                    canInlay = false;
                }
                break;
            }
            case 3: {
                TextRenderer.drawText(g, "费用：" + goldCost, 88, 120, 33, 4103, 16777198);
                StringBuffer sb = new StringBuffer();
                sb.append("镶嵌").append(gemName);
                sb.append("，是否确定？");
                PlayerData.player.drawText(g, sb.toString(), 156, tY, 12440774);
                break;
            }
            case 4: {
                // archiveSelected counts frames here. For frames 0-19 the bar argument runs from
                // 19 down to 0, frames 20-26 show the done text, and frame 27 returns to hole
                // selection.
                if (archiveSelected < 20) {
                    drawProgressBar(g, "镶嵌中：", tY - 10, 134, 20, 20 - archiveSelected - 1);
                    // The inlay is applied once, on the last bar frame. frameSeed is then re-read
                    // from slot inputTimer, so the hole icons show the updated equipment.
                    if (archiveSelected == 19) {
                        PlayerData.player.applyInlay(currentCell, inputHeld, inputTimer, listCursor);
                        frameSeed = PlayerData.player.slotIds[inputTimer];
                        selectedIndex = -1;
                    }
                } else if (archiveSelected < 27) {
                    PlayerData.player.drawText(g, "镶嵌完成。", 156, tY, 12440774);
                } else if (archiveSelected == 27) {
                    PlayerData.player.drawText(g, "镶嵌完成。", 156, tY, 12440774);
                    pendingCount = 1;
                    // Zeroing the counter makes step 1 show the hole hint at once instead of the
                    // "already inlaid" text.
                    inlayLeft = 0;
                    // Moves the cursor to the first empty hole other than the current one. If
                    // there is none, the cursor stays where it was.
                    for (int j = 0; j < 3; ++j) {
                        if (j < PlayerData.player.getSlotValue(5, frameSeed)
                                && PlayerData.player.getSlotValue(j + 6, frameSeed) == 0
                                && listCursor != j) {
                            listCursor = j;
                            break;
                        }
                    }
                }
                ++archiveSelected;
                break;
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    // Status panel
    // ═══════════════════════════════════════════════════════

    public static void drawStatusPanel(Graphics g) {
        int cH = Layout.height;
        Sprites.ui.drawFrame(g, 68, 200, 73);
        TextRenderer.drawText(g, Sprites.digits, 83, 201, PlayerData.player.gold[0], 9, false, true);
        Font f = g.getFont();
        // Centres two text lines of height cH in the 50 px band that starts at y 10. With cH 16
        // this gives 10 + 9 = 19.
        int rY = 10 + (50 - cH * 2) / 2;
        g.setColor(14, 93, 57);
        g.drawLine(4, 60, 4 + 84, 60);
        g.drawLine(4 + 84, cH + 10, 171, cH + 10);
        g.drawLine(4 + 84, 4, 4 + 84, 10 + 130);
        g.drawLine(4, 10 + 130, 171, 10 + 130);
        Sprites.digits.drawFrame(g, 15, 22, 22);
        TextRenderer.drawText(g, "等级", 45, rY, 20, 1589555, 3014613);
        rY += cH;
        TextRenderer.drawText(g, "" + PlayerData.player.playerLevel, 45 + f.charWidth('你'), rY, 17, 1589555, 3014613);
        int sY = 3 + 7;
        TextRenderer.drawText(g, "属性点: " + PlayerData.player.attrs[3], 161, sY, 24, 6883840, 16759156);
        rY = cH + 10 + 1;
        int sel = 0;
        // Seven stat rows, 16 px apart. Each number is vertically centred by half the height
        // difference between frame 0 and frame 19.
        for (int i = 0; i < 7; ++i) {
            Sprites.ui.drawFrame(g, 90, rY, 82);
            Sprites.ui.drawFrame(g, 168 + 4, rY, -2147483566);
            g.setColor(5, 66, 53);
            g.fillRect(90 + 5, rY, 72, 15);
            Sprites.ui.drawFrame(g, 90, rY + 1, i + 52);
            if (i == 0) {
                // Digits advance 5 px. w counts the value's digits plus one for the separator, so
                // with a value of 120 the label starts at 116 + 4 * 5 + 1 = 137.
                int w = ("" + PlayerData.player.mainStat).length();
                TextRenderer.drawText(g, Sprites.digits, 113 + 3, rY + (Sprites.ui.getFrameHeight(0) - Sprites.ui.getFrameHeight(19)) / 2, PlayerData.player.mainStat, 9, false, true);
                ++w;
                drawSeparator(g, -1, 113 + 3 + w * 5 + 1, rY + (Sprites.ui.getFrameHeight(0) - Sprites.ui.getFrameHeight(19)) / 2, 0);
                TextRenderer.drawText(g, Sprites.digits, 113 + 3 + w * 5 + 1, rY + (Sprites.ui.getFrameHeight(0) - Sprites.ui.getFrameHeight(19)) / 2, PlayerData.player.statLabels[i], 9, false, true);
                // sel is the total number of characters in the row, so any bonus is drawn just
                // after the last one.
                sel = w + ("" + PlayerData.player.statLabels[i]).length();
            } else if (i == 1) {
                int w = ("" + PlayerData.player.subStat).length();
                TextRenderer.drawText(g, Sprites.digits, 113 + 3, rY + (Sprites.ui.getFrameHeight(0) - Sprites.ui.getFrameHeight(19)) / 2, PlayerData.player.subStat, 9, false, true);
                ++w;
                drawSeparator(g, -1, 113 + 3 + w * 5 + 1, rY + (Sprites.ui.getFrameHeight(0) - Sprites.ui.getFrameHeight(19)) / 2, 0);
                TextRenderer.drawText(g, Sprites.digits, 113 + 3 + w * 5 + 1, rY + (Sprites.ui.getFrameHeight(0) - Sprites.ui.getFrameHeight(19)) / 2, PlayerData.player.statLabels[i], 9, false, true);
                sel = w + ("" + PlayerData.player.statLabels[i]).length();
            } else {
                sel = ("" + PlayerData.player.statLabels[i]).length();
                TextRenderer.drawText(g, Sprites.digits, 113 + 3, rY + (Sprites.ui.getFrameHeight(0) - Sprites.ui.getFrameHeight(19)) / 2, PlayerData.player.statLabels[i], 9, false, true);
            }
            if (PlayerData.player.bonuses[i] > 0) {
                Sprites.ui.drawFrame(g, 113 + 3 + sel * 5 + 2, rY + (Sprites.ui.getFrameHeight(0) - Sprites.ui.getFrameHeight(19)) / 2, 80);
                TextRenderer.drawText(g, Sprites.ui, 113 + 3 + sel * 5 + 2 + 6, rY + (Sprites.ui.getFrameHeight(0) - Sprites.ui.getFrameHeight(19)) / 2, PlayerData.player.bonuses[i], 19, false, true);
            }
            rY += 16;
        }
        rY = 60 + 10;
        int[] iIcons = { 3, 51, 50 };
        for (int i = 0; i < 3; ++i) {
            Sprites.ui.drawFrame(g, 15, rY, 81);
            Sprites.ui.drawFrame(g, 15 + 34, rY, -2147483567);
            g.setColor(22, 51, 34);
            g.drawRect(15 + 34, rY + 3, 38, 12);
            g.setColor(17, 0, 7);
            g.fillRect(15 + 34, rY + 4, 38, 11);
            TextRenderer.drawText(g, Sprites.digits, 57, rY + 6, PlayerData.player.attrs[i], 9, false, true);
            // Only the focused row gets the animated frames (tick % 6), its own icon from iIcons,
            // the hint text and the pending spent points.
            if (i == focusedRow) {
                SpriteSheet.getSheet(77).drawFrame(g, 15, rY + 4, -2147483645, GameClock.tick % 6, 0);
                SpriteSheet.getSheet(77).drawFrame(g, 49, rY + 4, 3, GameClock.tick % 6, 0);
                Sprites.ui.drawFrame(g, 15 + 4, rY + 3, iIcons[i]);
                PlayerData.player.drawText(g, attrHints[i], 136, 174 - cH, 16762738);
            } else {
                Sprites.ui.drawFrame(g, 15 + 4, rY + 3, i);
            }
            if (i == focusedRow) {
                if (PlayerData.player.spentPoints[focusedRow] > 0) {
                    int w = ("" + PlayerData.player.attrs[i]).length();
                    Sprites.ui.drawFrame(g, 55 + w * 6, rY + 6, 80);
                    TextRenderer.drawText(g, Sprites.ui, 61 + w * 6, rY + 6, PlayerData.player.spentPoints[focusedRow], 19, false, true);
                }
            }
            rY += 22;
        }
        // The clip keeps the scrolling hint inside a 148 px strip. It must be reset to the full
        // 176x220 screen afterwards, or later drawing would be cut off.
        g.setClip(15 - 1, 195 - cH, 148, cH + 10);
        g.setColor(15, 128, 88);
        // On the first frame the text starts at the right edge (162). After that it moves 3 px
        // left per frame, and the value returned by drawScrollingText becomes the next position.
        if (frameCount == 0) scrollX = 168 - 6;
        else scrollX -= 3;
        scrollX = drawScrollingText(g, "左右键控制加点，中键确定加点。", scrollX, 195, 20);
        g.setClip(0, 0, 176, 220);
        ++frameCount;
    }
}
