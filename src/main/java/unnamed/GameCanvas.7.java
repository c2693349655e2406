package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static String[][] textTable;
    private static String[][] nameTable;
    private static String equipData;
    private static String gemList;
    private static String colorData;
    public static int cursor;
    private static String itemName;
    private static int[] materialIds;
    private static int[] materialCounts;
    private static String[] materialNames;
    public static int level;
    public static int attrCount;
    public static int forgeLevel;
    public static int selectedIndex;
    public static int drawCounter;
    private static int itemSlot;
    public static int goldCost;
    private static int listOffset;
    private static String cachedName;
    public static int anchorY;
    public static int mode2;
    public static int pendingCount;
    public static int focusedRow;
    public static int panelState;
    private static int archiveIndex;
    public static int archiveCount;
    public static int archiveSelected;
    public static int bonusStart;
    public static int bonusEnd;
    public static int scrollPos;
    public static int multiplier;
    public static int confirmMode;
    public static int messageTimer;
    private static int itemCount3;
    private static int itemsPerPage2;
    private static int pageTotal;
    public static int currentPage;

    public static void drawLoading(Graphics g, String[] lines) {
        // Measure, then draw: startY 50 plus lines*lh, plus 65 and one more line, must be at most
        // 220. With lh 12 and 3 lines that is 50+36+65+12 = 163, so the text is drawn.
        drawTextBox(g, 0, 0, 176, 220, "", 0, false);
        int lh = Layout.lineHeight;
        g.setColor(16731991);
        // archiveCount is overwritten every frame with the font's width for this one character.
        archiveCount = g.getFont().charWidth('\u4f60');
        int startY = 50;
        // measure first, then draw only if the text fits above the progress bar
        for (int i = 0; i < 1
                && startY + lh * drawWrappedText(g, lines[0], 146, 15, startY, lh, 0, false) + 65 + lh <= 220; i++) {
            drawWrappedText(g, lines[0], 146, 15, startY, lh, 0, true);
        }
        g.setColor(130, 138, 124);
        g.drawString("\u8f7d\u5165\u4e2d", 88, 157, 65);
        // archiveIndex cycles 0..4, so at loadStep 5 this line shows on three frames out of every
        // five and blinks.
        if (Assets.loadStep == 5 && archiveIndex / 3 == 0) {
            g.setColor(135, 216, 147);
            g.drawString("\u4f60\u7684\u4eba\u5206\u4eab", 88, 180, 17);
        }
        archiveIndex = (archiveIndex + 1) % 5;
        g.setColor(20, 31, 21);
        // The bar is 132 px wide from x=22, and loadStep runs 0..5. At step 2 the fill is 132*2/5
        // = 52 px, and the dark remainder starts at x=74 with width 80.
        g.fillRect(((132 * Assets.loadStep) / 5) + 22, 166, 132 - ((132 * Assets.loadStep) / 5), 4);
        if (Assets.loadStep != 0) {
            g.setColor(231, 189, 152);
            g.drawLine(22, 166, ((22 + ((132 * Assets.loadStep) / 5)) - 1), 166);
        }
        g.setColor(16731991);
        g.fillRect(22, 167, (132 * Assets.loadStep) / 5, 3);
    }

    public static void drawDangerWarning(Graphics g) {
        drawTextBox(g, 0, 0, 176, 220, "", 0, false);
        g.setColor(192, 83, 78);
        TextDrawer.drawOutlined(g, "江湖险恶！是否继续？", 88, 110, 65, 7949, 16731991);
        drawSideIcons(g, 4, 5);
    }

    public static void drawTextPanel(Graphics g, String text, int startY, int maxWidth, int color, int textHeight) {
        int lh = Layout.lineHeight;
        g.setColor(1861457);
        int numLines = drawWrappedText(g, text, maxWidth, startY, 0, lh + 1, textHeight, false);
        // Panel height is lh*n + (n-1) + 14 for n wrapped lines, because lines are spaced lh+1.
        // With lh 12 and 2 lines that is 39, so the top border is at y 149.
        g.drawLine(0, 190 - ((lh * numLines) + numLines - 1 + 14) - 2, 176, 190 - ((lh * numLines) + numLines - 1 + 14) - 2);
        g.drawLine(0, 190, 176, 190);
        g.setColor(533268);
        g.fillRect(0, 190 - ((lh * numLines) + numLines - 1 + 14) - 1, 176, (lh * numLines) + numLines + 14);
        g.setColor(color);
        drawWrappedText(g, text, maxWidth, startY, 182 - ((lh * numLines) + numLines - 1), lh + 1, textHeight, true);
    }

    private static void drawForgePanel(Graphics g, boolean isAnimPlaying, boolean showNextArrow, boolean isComplete) {
        TextDrawer.drawOutlined(g, new StringBuffer().append("铸造").append(itemName).toString(), 88, 20, 17, 4103, 12440774);
        Assets.uiSprites.drawFrame(g, 108, 60, 9);
        drawItemSlot(g, 1, getAttrValue(1, cursor), 118, 65);
        if (attrCount == 3) {
            int i;
            // The post-decrement means the counter is already lowered when the else branch tests
            // it. Materials are consumed only on the single frame where it goes from 0 to -1. The
            // next frame it is -2, so nothing is removed twice.
            if (archiveSelected-- > 0) {
                short frameCount = SpriteSheets.get(26).frameCount(16);
                for (i = 0; i < frameCount; i++) {
                    // Only one i matches, so this draws frame (frameCount - archiveSelected - 1)
                    // of the animation.
                    if ((frameCount - archiveSelected) - 1 == i) {
                        SpriteSheets.get(26).drawAnimFrame(g, 118, 65, 16, i, 0);
                    }
                }
                drawProgressBar(g, "铸造中：", 173 - (2 * Layout.lineHeight), 134, frameCount + 3, archiveSelected);
            } else if (archiveSelected == -1) {
                for (i = 0; i < 3; i++) {
                    GameData.player.removeItem(materialIds[i], materialCounts[i]);
                }
                // forgeLevel is both the number of item 91 spent and the column of the quality
                // roll below.
                GameData.player.removeItem(91, forgeLevel);
                Attributes attributes = GameData.player;
                attributes.money[0] = attributes.money[0] - goldCost;
                int attrCount2 = countSlots();
                // Level 1 adds a plain item with no quality roll and does not call recordObtained.
                if (level == 1) {
                    GameData.player.addItem(1, cursor, 1);
                } else {
                    Attributes attributes2 = GameData.player;
                    int i2 = cursor;
                    int rand = TextDrawer.random(100);
                    // Thresholds are out of 100. For example, forgeLevel 1 gives 0 below 10, 1
                    // below 95 and 2 otherwise. Any forgeLevel of 4 or more uses the default row.
                    switch (forgeLevel) {
                        case 0:
                            i = rand < 95 ? 0 : 1;
                            break;
                        case 1:
                            i = rand < 10 ? 0 : rand < 95 ? 1 : 2;
                            break;
                        case 2:
                            i = rand < 25 ? 1 : rand < 90 ? 2 : 3;
                            break;
                        case 3:
                            i = rand < 10 ? 1 : rand < 60 ? 2 : 3;
                            break;
                        default:
                            i = rand < 4 ? 1 : rand < 20 ? 2 : 3;
                            break;
                    }
                    attributes2.addForgedItem(i2, i, TextDrawer.random(attrCount2));
                    GameData.player.recordObtained(1, cursor);
                }
            }
        }
        // Same -1 test as above, so the white flash appears only on the completion frame.
        if (attrCount == 3 && archiveSelected == -1) {
            g.setColor(16777215);
            g.fillRect(119, 66, 20, 19);
        }
        if (!isAnimPlaying) {
            Assets.overlaySprite.drawFrame(g, 119, 66, 1);
        }
        Assets.uiSprites.drawFrame(g, 150, 60, -2147483639);
        g.setColor(4543820);
        g.drawLine(88, 76, 105, 76);
        // Counts are read from the end, so a nonzero third count means three materials even if an
        // earlier count is zero.
        int numMaterials = materialCounts[2] != 0 ? 3 : materialCounts[1] != 0 ? 2 : 1;
        switch (numMaterials) {
            case 1:
                g.setColor(4543820);
                g.drawLine(88, 76, 79, 76);
                drawItemSlot(g, 0, getAttrValue(0, materialIds[0]), 30, 65);
                if (!showNextArrow) {
                    g.setColor(65792);
                    g.fillRect(31, 66, 20, 18);
                }
                if (isComplete) {
                    drawMaterialCount(g, Math.min(materialCounts[0], GameData.player.countItem(0, materialIds[0])), 60, 70, 0);
                } else {
                    drawMaterialCount(g, 0, 60, 70, 0);
                }
                drawMaterialCount(g, -1, 65, 70, 0);
                drawMaterialCount(g, materialCounts[0], 70, 70, 0);
                return;
            case 3:
                // three materials: the first sits in the middle, the other two are drawn above and below
                g.setColor(4543820);
                g.drawLine(88, 76, 79, 76);
                drawItemSlot(g, 0, getAttrValue(0, materialIds[0]), 30, 65);
                if (!showNextArrow) {
                    g.setColor(65792);
                    g.fillRect(31, 66, 20, 18);
                }
                if (isComplete) {
                    drawMaterialCount(g, Math.min(materialCounts[0], GameData.player.countItem(0, materialIds[0])), 55, 70, 0);
                } else {
                    drawMaterialCount(g, 0, 55, 70, 0);
                }
                drawMaterialCount(g, -1, 60, 70, 0);
                drawMaterialCount(g, materialCounts[0], 65, 70, 0);
            // Case 3 falls through on purpose to add the upper and lower slots. The index (i +
            // numMaterials - 2) picks materials 1 and 2 for three materials, and 0 and 1 for two.
            case 2:
                g.setColor(4543820);
                g.drawLine(88, 54, 79, 54);
                g.drawLine(88, 98, 79, 98);
                g.drawLine(88, 54, 88, 98);
                int yOffset = 43;
                for (int i = 0; i < 2; i++) {
                    drawItemSlot(g, 0, getAttrValue(0, materialIds[(i + numMaterials) - 2]), 30, yOffset);
                    if (!showNextArrow) {
                        g.setColor(65792);
                        g.fillRect(31, yOffset + 1, 20, 18);
                    }
                    int yPos = yOffset + 5;
                    if (isComplete) {
                        drawMaterialCount(g, Math.min(materialCounts[(i + numMaterials) - 2], GameData.player.countItem(0, materialIds[(i + numMaterials) - 2])), 55, yPos, 0);
                    } else {
                        drawMaterialCount(g, 0, 55, yPos, 0);
                    }
                    drawMaterialCount(g, -1, 60, yPos, 0);
                    drawMaterialCount(g, materialCounts[(i + numMaterials) - 2], 65, yPos, 0);
                    yOffset += 44;
                }
                break;
            default:
                break;
        }
    }

    private static void drawUpgradePanel(Graphics g, boolean isAnimPlaying, boolean showHighlight, boolean isComplete, boolean canUpgrade, int animFrame) {
        int i = 0;
        // Items in the bonusStart..bonusEnd range are drawn as type 2, which uses the gem icon
        // sheet.
        if (itemSlot >= bonusStart && itemSlot <= bonusEnd) {
            i = 2;
        }
        Assets.uiSprites.drawFrame(g, 114, 60, 9);
        Assets.uiSprites.drawFrame(g, 156, 60, -2147483639);
        drawItemSlot(g, i, getAttrValue(0, itemSlot), 30, 65);
        if (!showHighlight) {
            g.setColor(0);
            g.fillRect(31, 66, 20, 18);
        }
        drawItemSlot(g, i, getAttrValue(0, drawCounter), 124, 65);
        if (!isAnimPlaying) {
            Assets.overlaySprite.drawFrame(g, 125, 66, 1);
        }
        if (isComplete) {
            drawMaterialCount(g, Math.min(3, GameData.player.countItem(i, itemSlot)), 57, 69, 0);
        } else if (canUpgrade) {
            drawMaterialCount(g, 2, 57, 69, 0);
        } else {
            drawMaterialCount(g, 0, 57, 69, 0);
        }
        drawMaterialCount(g, -1, 64, 69, 0);
        drawMaterialCount(g, 3, 71, 69, 0);
        g.setColor(4543820);
        g.drawLine(81, 76, 105, 76);
    }

    public static void drawSideIcons(Graphics g, int leftKey, int rightKey) {
        if (leftKey != -1) {
            Assets.uiSprites.drawFrame(g, 20, 199, leftKey);
        }
        if (rightKey != -1) {
            Assets.uiSprites.drawFrame(g, 132, 199, rightKey);
        }
    }

    public static int getQualityColor(int type, int id) {
        // Values pack a tier in the bits above 5 and a sprite index in the low 5 bits; for
        // example, 70 is tier 2, sprite 6. A tier outside 0..4 keeps the default color.
        int val = getAttrValue(type, id) >> 5;
        int color = 13952711;
        switch (val) {
            case 0:
                color = 13952711;
                break;
            case 1:
                color = 8176422;
                break;
            case 2:
                color = 700654;
                break;
            case 3:
                color = 14919493;
                break;
            case 4:
                color = 14696496;
                break;
        }
        return color;
    }

    private static void drawItemSlot(Graphics g, int type, int val, int x, int y) {
        int bg = val >> 5;
        int spriteIdx = val & 0x1f;
        // A tier outside 0..4 sets no color, so the slot is filled with whatever color the
        // Graphics object already holds.
        switch (bg) {
            case 0:
                g.setColor(0);
                break;
            case 1:
                g.setColor(8176422);
                break;
            case 2:
                g.setColor(700654);
                break;
            case 3:
                g.setColor(14919493);
                break;
            case 4:
                g.setColor(14696496);
                break;
        }
        g.fillRect(x + 1, y + 1, 20, 18);
        switch (type) {
            case 0:
                Assets.materialIcons.drawFrame(g, x, y, spriteIdx);
                return;
            case 1:
                Assets.equipIcons.drawFrame(g, x, y, spriteIdx);
                return;
            case 2:
                Assets.gemIcons.drawFrame(g, x, y, spriteIdx);
                return;
            case 3:
                Assets.goodsIcons.drawFrame(g, x, y, spriteIdx);
                return;
            default:
                return;
        }
    }

    /**
     * Returns -1 for ids outside bonusStart..bonusEnd, so callers can compare without a range
     * check. The color comes from the semicolon-separated colorData entry at attrId - bonusStart.
     * For example, 0x123456 gives 0x12, 0x34 and 0x56 for ids 0, 1 and 2.
     */
    public static int getColorComponent(int id, int attrId) {
        if (attrId < bonusStart || attrId > bonusEnd) {
            return -1;
        }
        int rgb = Integer.parseInt(getSegment(attrId - bonusStart, colorData, ";"));
        switch (id) {
            case 0:
                return (rgb >> 16) & 0xFF;
            case 1:
                return (rgb >> 8) & 0xFF;
            case 2:
                return rgb & 0xFF;
            default:
                return -1;
        }
    }

    private static boolean hasMatchingSet(int color, long playerIdx) {
        int item1 = GameData.player.decodeField(6, playerIdx);
        int item2 = GameData.player.decodeField(7, playerIdx);
        int item3 = GameData.player.decodeField(8, playerIdx);
        // Only component 0 (bits 16-23) of the three packed fields 6, 7 and 8 is compared.
        if (getColorComponent(0, item1) == color || getColorComponent(0, item2) == color || getColorComponent(0, item3) == color) {
            return true;
        }
        return false;
    }

    private static void drawChoiceMenu(Graphics g, String region, int selectedIdx) {
        // The menu shows one choice per '/' in region.
        int numBranches = countOccurrences(region, "/");
        int fontH = g.getFont().getHeight();
        int iconH = Assets.uiSprites.frameHeight(13);
        int totalH = (numBranches * (Layout.lineHeight + 4)) + 10;
        // The box is placed at y 140 unless that would put its bottom within 5 px of 220. With lh
        // 12 and 6 choices, totalH is 106 and the box moves up to y 109.
        int startY = Math.min(140, 220 - totalH - 5);
        g.setColor(533268);
        g.fillRect(0, startY, 176, totalH);
        g.setColor(2840136);
        g.drawLine(0, startY, 176, startY);
        g.drawLine(0, startY + totalH, 176, startY + totalH);
        startY += 6;
        for (int i = 0; i < numBranches; i++) {
            String choice = getSegment(i, region, "/");
            if (anchorY == i) {
                g.setColor(16731991);
                int choiceLen = choice.length();
                int charWidth = g.getFont().charWidth('\u4f60');
                // The cursor is centred by assuming every character in the choice has the width of
                // this one character.
                Assets.uiSprites.drawFrame(g, ((176 - (choiceLen * charWidth)) / 2) - 15, startY + ((fontH - iconH) >> 1), 13);
            } else {
                g.setColor(8555132);
            }
            g.drawString(choice, 88, startY, 17);
            startY += Layout.lineHeight + 4;
        }
    }

    public static void drawShopList(Graphics g) {
        int fontH = g.getFont().getHeight();
        drawTextBox(g, 0, 0, 176, 220, "商店", 88, false);
        int y = 10;
        itemCount3 = textTable[0].length;
        // With fontH 16 this gives (210-32-40)/24 = 5 rows per page. With 11 items, pageTotal is
        // 10/5 + 1 = 3.
        itemsPerPage2 = (210 - (fontH * 2) - 40) / 24;
        pageTotal = ((itemCount3 - 1) / itemsPerPage2) + 1;
        Assets.uiSprites.drawFrame(g, 106, 10, 73);
        TextDrawer.drawSpriteNumber(g, Assets.digitSprites, 123, 10, GameData.player.money[0], 9, false, true);
        g.setColor(2840136);
        g.drawLine(10, 20, 166, 20);
        y += 15;
        for (int j = currentPage * itemsPerPage2; j < Math.min((currentPage + 1) * itemsPerPage2, itemCount3); j++) {
            // The last entry of the table uses material icon value 17 instead of its own goods
            // icon.
            if (j == textTable[0].length - 1) {
                drawItemSlot(g, 0, 17, 15, y);
            } else {
                drawItemSlot(g, 3, j, 15, y);
            }
            if (scrollPos == j) {
                TextDrawer.drawOutlined(g, textTable[0][j], 39, y + 3, 20, 7949, 16738143);
                TextDrawer.drawOutlined(g, new StringBuffer(String.valueOf("")).append(textTable[2][j]).toString(), 136, y + 3, 24, 7949, 16738143);
                if (confirmMode == 1) {
                    drawNumber(g, 139, y + 3 + ((fontH - 10) / 2), multiplier);
                }
                Assets.uiSprites.drawFrame(g, 5, y + 5, 13);
            } else {
                TextDrawer.drawOutlined(g, textTable[0][j], 39, y + 3, 20, 7949, 8555132);
                TextDrawer.drawOutlined(g, new StringBuffer(String.valueOf("")).append(textTable[2][j]).toString(), 136, y + 3, 24, 7949, 8555132);
            }
            y += 24;
        }
        int y2 = y + 3;
        g.setColor(2840136);
        g.drawLine(10, y2, 166, y2);
        g.setColor(2311738);
        g.drawLine(164, 25, 168, 25);
        g.drawLine(164, y2, 168, y2);
        g.drawLine(166, 25, 166, y2);
        g.setColor(5143917);
        int dispItemsPerPage = 0;
        if (currentPage != pageTotal - 1) {
            dispItemsPerPage = itemsPerPage2;
        } else {
            // On the last page the row count is the remainder, or a full page when it divides
            // evenly. The thumb is spread over rows 0..disp-1, so a single row needs the fixed
            // position in the else branch.
            dispItemsPerPage = itemCount3 % itemsPerPage2;
            if (dispItemsPerPage == 0) {
                dispItemsPerPage = itemsPerPage2;
            }
        }
        if (dispItemsPerPage != 1) {
            g.fillRect(165, 27 + (((y2 - 25) - 8) * (scrollPos % itemsPerPage2)) / (dispItemsPerPage - 1), 3, 7);
        } else {
            g.fillRect(165, 27, 3, 10);
        }
        switch (confirmMode) {
            case 0:
                // The post-decrement means the else branches see the lowered value. A timer of 7
                // or less shows the low-money notice as it counts down. A value from 8 to 14 shows
                // the second notice, and is cut to 0 at 7 so it never runs into the low-money
                // range.
                if (messageTimer-- <= 0) {
                    GameData.player.drawMessage(g, textTable[1][scrollPos], 136, 200 - (fontH * 2), 16762738);
                } else if (messageTimer <= 6) {
                    GameData.player.drawMessage(g, "金钱不足。", 136, 200 - (fontH * 2), 16731991);
                } else if (messageTimer <= 13) {
                    GameData.player.drawMessage(g, "购买成功。", 136, 200 - (fontH * 2), 16762738);
                    if (messageTimer == 7) {
                        messageTimer = 0;
                    }
                }
                break;
            case 1:
                if (messageTimer-- <= 0) {
                    StringBuffer sbuff = new StringBuffer("购买");
                    sbuff.append(textTable[0][scrollPos]);
                    sbuff.append(multiplier);
                    sbuff.append("个，费用");
                    sbuff.append(Integer.parseInt(textTable[2][scrollPos]) * multiplier);
                    sbuff.append("，确定吗？");
                    GameData.player.drawMessage(g, sbuff.toString(), 136, 200 - (fontH * 2), 16762738);
                } else if (messageTimer <= 6) {
                    GameData.player.drawMessage(g, "金钱不足。", 136, 200 - (fontH * 2), 16731991);
                } else if (messageTimer <= 13) {
                    GameData.player.drawMessage(g, "物品栏已满，购买失败。", 136, 200 - (fontH * 2), 16731991);
                    if (messageTimer == 7) {
                        messageTimer = 0;
                    }
                }
                break;
        }
        g.setColor(16731991);
        g.drawString(new StringBuffer(String.valueOf(currentPage + 1)).append("/").append(pageTotal).toString(), 88, 212, 33);
        // The page arrows move 3 px out and back every three ticks.
        if (Clock.tick % 6 > 2) {
            Assets.uiSprites.drawFrame(g, 68, 202 - ((fontH - 10) / 2), -2147483635);
            Assets.uiSprites.drawFrame(g, 108, 202 - ((fontH - 10) / 2), 13);
        } else {
            Assets.uiSprites.drawFrame(g, 65, 202 - ((fontH - 10) / 2), -2147483635);
            Assets.uiSprites.drawFrame(g, 111, 202 - ((fontH - 10) / 2), 13);
        }
        drawSideIcons(g, 4, 5);
    }

    public static void drawSellScreen(Graphics g) {
        drawTextBox(g, 0, 0, 176, 220, "商店", 88, false);
        Assets.uiSprites.drawFrame(g, 106, 10, 73);
        TextDrawer.drawSpriteNumber(g, Assets.digitSprites, 123, 10, GameData.player.money[0], 9, false, true);
        int fontH = g.getFont().getHeight();
        drawItemGrid(g, selectedIndex, 120);
        int itemId = GameData.player.decodeField(0, GameData.player.inventory[selectedIndex]);
        // Field 2 selects the price source: field 2 of equipData for types 0 and 2, field 7 of
        // gemList for type 1, and textTable[3] for type 3.
        switch (GameData.player.decodeField(2, GameData.player.inventory[selectedIndex])) {
            case 0:
            case 2:
                listOffset = Integer.parseInt(getSegment(2, getSegment(itemId, equipData, ";"), ","));
                break;
            case 1:
                listOffset = Integer.parseInt(getSegment(7, getSegment(itemId, gemList, ";"), ","));
                break;
            case 3:
                listOffset = Integer.parseInt(textTable[3][itemId]);
                break;
            default:
                listOffset = 0;
                break;
        }
        // An empty slot forces a price of 0, and that hides the name and price lines below.
        if (GameData.player.inventory[selectedIndex] == 0L) {
            listOffset = 0;
        }
        if (confirmMode == 0) {
            if (messageTimer-- <= 0) {
                drawItemDetail(g, GameData.player.inventory[selectedIndex], 210 - (fontH * 2));
            } else {
                GameData.player.drawMessage(g, "出售成功。", 136, 210 - (fontH * 2), 16762738);
            }
        } else {
            GameData.player.drawMessage(g, new StringBuffer("出售").append(cachedName).append("，数量为").append(multiplier).append("，是否确定？").toString(), 136, 210 - (fontH * 2), 16762738);
        }
        if (confirmMode == 1) {
            drawNumber(g, 103, (50 + ((g.getFont().getHeight() - 10) / 2)), multiplier);
        }
        if (listOffset != 0) {
            g.setColor(16738143);
            g.drawString(cachedName, 98, 50, 24);
            g.setColor(12440774);
            g.drawString(new StringBuffer("售价：").append(listOffset * multiplier).toString(), 88, 75, 17);
        }
        drawSideIcons(g, 4, 5);
    }

    private static void drawNumber(Graphics g, int type, int y, int index) {
        int x = type + Assets.uiSprites.frameWidth(13);
        Assets.uiSprites.drawFrame(g, x, y, -2147483635);
        x++;
        int i = 1;
        int temp = index;
        // Finds the highest power of ten not above index; for example, 307 gives i = 100 and draws
        // the digits 3, 0 and 7. An index of 0 draws a single digit.
        while (temp / 10 != 0) {
            i *= 10;
            temp /= 10;
        }
        while (i / 10 != 0) {
            int k = index / i;
            drawDigitGlyph(g, x, y + 1, 0, k);
            x += Assets.digitSprites.frameWidth(k + 9);
            index -= k * i;
            i /= 10;
        }
        drawDigitGlyph(g, x, y + 1, 0, index);
        x += Assets.digitSprites.frameWidth(index + 9) + 1;
        Assets.uiSprites.drawFrame(g, x, y, 13);
    }

    public static void commitPlayerState() {
        // The gain is applied before recalculate and refresh, so both see the new stat.
        GameData.player.stats[focusedRow] = GameData.player.stats[focusedRow] + GameData.player.statGains[focusedRow];
        GameData.player.recalculate(false);
        GameData.player.refresh();
    }

}
