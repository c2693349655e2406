package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * This canvas draws the three-tab skills panel. qualityIndex picks the tab and scrollOffsets holds
 * each tab's first visible row.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String[][] textTable;
    private static String[][] nameTable;
    public static int lastDrawnItem;
    public static int goldCost;
    public static int panelState;
    public static StringBuffer messageBuffer;
    private static int frameCount;
    private static int scrollX;
    public static int qualityIndex;
    /**
     * Message mode of the skill learning panel.
     */
    public static int mode;
    public static int messageTimer;
    public static boolean hasMaster;
    
    public static int cursorRow;
    public static int detailY;
    public static int detailWidth;
    public static int[] slotCostA;
    public static int[] scrollOffsets;
    private static final int[] skillIconIds;
    private static final int[] colorTable;

    public static void drawSkillsView(Graphics g) {
        int lineHeight = Layout.lineHeight;
        // The width of one full-width glyph is the unit for all horizontal text layout here.
        int font_width = g.getFont().charWidth('\u4f60');
        int icon_size = ItemSprites.attrIcons.getHeight(13);
        ItemSprites.attrIcons.draw(g, 68, 200, 73);
        TextDrawer.drawText(g, ItemSprites.title, 83, 201, GameData.player.progress[0], 9, false, true);
        int unused = 0;
        int rowHeight = lineHeight + 3;
        // (n ^ qualityIndex) == 0 holds exactly when qualityIndex equals n, so only the active tab
        // title gets the first colour.
        TextDrawer.drawText(g, "\u5929\u7f61", 65 - font_width, 10, 24, 8473, (0 ^ qualityIndex) == 0 ? 16703761 : 10266016);
        TextDrawer.drawText(g, "\u5730\u715e", 88, 10, 17, 8473, (1 ^ qualityIndex) == 0 ? 16703761 : 10266016);
        TextDrawer.drawText(g, "\u5e7d\u53f8", font_width + 111, 10, 20, 8473, (2 ^ qualityIndex) == 0 ? 16703761 : 10266016);
        int classTabY = lineHeight + 10 + 2;
        g.setColor(8, 35, 20);
        g.drawLine(4, classTabY, 172, classTabY);
        g.setColor(43, 86, 72);
        g.drawLine(4, classTabY+ 1, 172, classTabY + 1);
        g.setColor(0);
        g.fillRect(118, classTabY + 6, 54, 53);
        g.setColor(43, 86, 72);
        g.drawLine(118, classTabY + 5, 171, classTabY + 5);
        g.drawLine(118, classTabY + 59, 171, classTabY + 59);
        // Tab icons start 9 px below the separator at classTabY and stack 17 px apart.
        int j2 = lineHeight + 10 + 11;
        int[] attrIconFrames = {3, 51, 50};
        for (int j = 0; j < 3; j++) {
            if (j == qualityIndex) {
                ItemSprites.attrIcons.draw(g, 120, j2, attrIconFrames[j]);
            } else {
                ItemSprites.attrIcons.draw(g, 120, j2, j);
            }
            j2 += 17;
        }
        // After the loop j2 is 51 px (three 17 px steps) past the first icon, so subtracting 51,
        // 34 and 17 returns to each icon row. The halved height difference centres the bar on the
        // icon.
        drawProgressBar(g, GameData.player.tabLabels[0], 165, j2 - 51 + (ItemSprites.attrIcons.getHeight(0) - ItemSprites.attrIcons.getHeight(19)) / 2, 0);
        drawProgressBar(g, GameData.player.tabLabels[1], 165, j2 - 34 + (ItemSprites.attrIcons.getHeight(0) - ItemSprites.attrIcons.getHeight(19)) / 2, 0);
        drawProgressBar(g, GameData.player.tabLabels[2], 165, j2 - 17 + (ItemSprites.attrIcons.getHeight(0) - ItemSprites.attrIcons.getHeight(19)) / 2, 0);
        // The skill list starts 6 px below the separator line drawn at classTabY.
        int classTabY_skip = lineHeight + 10 + 8;
        // This is how many rows fit between the list top and the bottom panel. Example: lineHeight
        // 16 gives top 34 and rowHeight 19, so (220 - 34 - 25 - 32) / 19 = 6 rows.
        int maxVisibleRows = (220 - classTabY_skip - 25 - 2 * Layout.lineHeight) / rowHeight;
        int icon_sprite_id_alt = 0;
        int iconHeight = ItemSprites.iconSprites.getHeight(0);
        int iconWidth = ItemSprites.iconSprites.getWidth(0);
        int i;
        // This scans for any learned skill. i stays 35 only when none of skills 0 to 34 is
        // learned, and then the row highlight is skipped.
        for (i = 0; i < 35; i++) {
            if (GameData.player.hasLearned(i)) {
               break;
            }
        }
        if (i != 35) {
            g.setColor(16188162);
            // The highlight is placed relative to the scrolled window, (cursorRow -
            // scrollOffsets[qualityIndex]) rows below the list top.
            g.fillRect(10, classTabY_skip + (cursorRow - scrollOffsets[qualityIndex]) * rowHeight - 1, iconWidth + 12 + font_width * 5, lineHeight + 2);
        }
        int currentSkillIndex = 0;

        switch (qualityIndex) {
            case 0:  // Tab 0

                // A skill belongs to this tab if it is listed under -1, shared by all tabs, or
                // under tab 0.
                for (int skillId = 0; skillId < 35; skillId++) {
                    if (GameData.player.isListed(-1, skillId) || GameData.player.isListed(0, skillId)) {
                        if (scrollOffsets[0] <= icon_sprite_id_alt && icon_sprite_id_alt < scrollOffsets[0] + maxVisibleRows) {
                            // Only colour slots 0 and 1 are chosen here. Slot 0 means not top
                            // level and still available.
                            int colorIndex = !GameData.player.isTopLevel(skillId) && GameData.player.isAvailable(skillId) ? 0 : 1;
                            TextDrawer.drawText(g, GameData.player.skillNames[skillId], iconWidth + 10 + 9, classTabY_skip + icon_sprite_id_alt * rowHeight,
                                    20, 8473, colorTable[colorIndex]);
                            ItemSprites.iconSprites.draw(g, 13, classTabY_skip + icon_sprite_id_alt * rowHeight + (lineHeight - iconHeight) / 2, skillIconIds[skillId]);
                            // This compares colour values, not indices, so any row whose colour
                            // equals colorTable[2] gets the cursor sprite.
                            if (colorTable[colorIndex] == colorTable[2]) {
                                ItemSprites.cursor.draw(g, 14, classTabY_skip + icon_sprite_id_alt * rowHeight + (lineHeight - iconHeight) / 2 + 1, 0);
                            }
                            // Every listed skill advances currentSkillIndex, visible or not, so
                            // cursorRow maps to the same skill whatever the scroll position. If
                            // cursorRow is past the end of the list, detailY keeps its previous
                            // value.
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            icon_sprite_id_alt++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            icon_sprite_id_alt++;
                        }
                    }
                }

                break;

            case 1:  // Tab 1

                for (int skillId = 0; skillId < 35; skillId++) {
                    if (GameData.player.isListed(-1, skillId) || GameData.player.isListed(1, skillId)) {
                        if (scrollOffsets[1] <= icon_sprite_id_alt && icon_sprite_id_alt < scrollOffsets[1] + maxVisibleRows) {
                            int colorIndex = !GameData.player.isTopLevel(skillId) && GameData.player.isAvailable(skillId) ? 0 : 1;
                            TextDrawer.drawText(g, GameData.player.skillNames[skillId], iconWidth + 10 + 9, classTabY_skip + icon_sprite_id_alt * rowHeight,
                                    20, 8473, colorTable[colorIndex]);
                            ItemSprites.iconSprites.draw(g, 13, classTabY_skip + icon_sprite_id_alt * rowHeight + (lineHeight - iconHeight) / 2, skillIconIds[skillId]);
                            if (colorTable[colorIndex] == colorTable[2]) {
                                ItemSprites.cursor.draw(g, 14, classTabY_skip + icon_sprite_id_alt * rowHeight + (lineHeight - iconHeight) / 2 + 1, 0);
                            }
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            icon_sprite_id_alt++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            icon_sprite_id_alt++;
                        }
                    }
                }

                break;

            case 2:  // Tab 2

                for (int skillId = 0; skillId < 35; skillId++) {
                    if (GameData.player.isListed(-1, skillId) || GameData.player.isListed(2, skillId)) {
                        if (scrollOffsets[2] <= icon_sprite_id_alt && icon_sprite_id_alt < scrollOffsets[2] + maxVisibleRows) {
                            int colorIndex = !GameData.player.isTopLevel(skillId) && GameData.player.isAvailable(skillId) ? 0 : 1;
                            TextDrawer.drawText(g, GameData.player.skillNames[skillId], iconWidth + 10 + 9, classTabY_skip + icon_sprite_id_alt * rowHeight,
                                    20, 8473, colorTable[colorIndex]);
                            ItemSprites.iconSprites.draw(g, 13, classTabY_skip + icon_sprite_id_alt * rowHeight + (lineHeight - iconHeight) / 2, skillIconIds[skillId]);
                            if (colorTable[colorIndex] == colorTable[2]) {
                                ItemSprites.cursor.draw(g, 14, classTabY_skip + icon_sprite_id_alt * rowHeight + (lineHeight - iconHeight) / 2 + 1, 0);
                            }
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            icon_sprite_id_alt++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            icon_sprite_id_alt++;
                        }
                    }
                }

                break;
            default:
               break;

        }
        // The scrollbar appears only when the list fills the window. scrollOffset is always 0, and
        // the track runs maxVisibleRows * rowHeight - 13 px.
        if (icon_sprite_id_alt >= maxVisibleRows) {
            int scrollOffset = 0;
            
            g.setColor(2311738);  // Scrollbar track color
            
            // Draw the top and bottom lines of the scrollbar
            g.drawLine(5, classTabY_skip + scrollOffset, 9, classTabY_skip + scrollOffset);  // Top line
            g.drawLine(5, classTabY_skip + scrollOffset + maxVisibleRows * rowHeight - 13, 9, classTabY_skip + scrollOffset + maxVisibleRows * rowHeight - 13); // Bottom line
            
            // Draw the vertical line of the scrollbar
            g.drawLine(7, classTabY_skip + scrollOffset, 7, classTabY_skip + scrollOffset + maxVisibleRows * rowHeight - 13); 
            
            // Set color for the scrollbar thumb
            g.setColor(5143917);  
            
            // Draw the scrollbar thumb (position depends on the scrolling state)
            if (maxVisibleRows != 0) {
                // Java evaluates this left to right, so the product divides exactly and the offset
                // is rowHeight * (cursorRow - scrollOffsets[qualityIndex]). Example: rowHeight 19
                // with the cursor three rows into the window puts the thumb 57 px below the track
                // top plus one.
                g.fillRect(6, classTabY_skip + 1 + scrollOffset + maxVisibleRows * rowHeight * (cursorRow - scrollOffsets[qualityIndex]) / maxVisibleRows, 3, 7);  // Scrollbar thumb
            }
        }
        if (detailY == -1) {
            String str2 = "\u6ca1\u6709\u5b66\u4e60\u6280\u80fd\uff0c\u8bf7\u627e\u6b66\u5e08\u8fdb\u884c\u5b66\u4e60\u3002";
            // This many full-width characters fit in 136 px. Example: charWidth 12 gives 11 per
            // line, so a 16-character text needs (15 / 11) + 1 = 2 lines.
            int font_width_int = 136 / g.getFont().charWidth('\u4f60');
            int lineCount = (str2.length() - 1) / font_width_int + 1;
            for (int line = 0; line < lineCount; line++) {
                // Earlier lines are stacked upward from y 110 and the last line sits at 110,
                // because its offset term is zero.
                if (line != lineCount - 1) {
                    TextDrawer.drawText(g, str2.substring(font_width_int * line, font_width_int * line + font_width_int), 20, 110 - (lineCount - line - 1) * Layout.lineHeight, 20, 7949, 6609794);
                } else {
                    TextDrawer.drawText(g, str2.substring(font_width_int * line), 20, 110 + (lineCount - line - 1) * Layout.lineHeight, 20, 7949, 6609794);
                }
            }
        } else {
            GameData.player.drawMessage(g, GameData.player.hints[detailY], 156, 195 - lineHeight * 2, 16762738);
            drawSelectionFrame(g, 11, classTabY_skip + cursorRow * rowHeight + (lineHeight - iconHeight) / 2 - 1, 15, 15);
        }
        // This stores the full listed count for the current tab, including rows scrolled out of
        // view.
        slotCostA[qualityIndex] = icon_sprite_id_alt;
        // Tab arrows step by font_width * 2 + 23 per tab. Example: font_width 12 gives classTabX
        // 19, so tab 1's left arrow is at 66.
        int classTabX = 55 - font_width * 3;
        // frameCount % 6 alternates the pair of tab arrows every three frames, moving each 3 px
        // inward and back.
        if (frameCount % 6 > 2) {
            // -2147483635 is 0x8000000D, the same low bits as frame 13 used for the right arrow,
            // with the top bit set.
            ItemSprites.attrIcons.draw(g, classTabX + (font_width * 2 + 23) * qualityIndex, 10 + (lineHeight - icon_size) / 2, -2147483635);
            ItemSprites.attrIcons.draw(g, classTabX + (font_width * 2 + 23) * qualityIndex + 20 + font_width * 2, 10 + (lineHeight - icon_size) / 2, 13);
        } else {
            ItemSprites.attrIcons.draw(g, classTabX + (font_width * 2 + 23) * qualityIndex + 3, 10 + (lineHeight - icon_size) / 2, -2147483635);
            ItemSprites.attrIcons.draw(g, classTabX + (font_width * 2 + 23) * qualityIndex + 17 + font_width * 2, 10 + (lineHeight - icon_size) / 2, 13);
        }
        // The clip confines the ticker to its strip. It is restored to the full 176 x 220 screen
        // afterward so later drawing is not cut off.
        g.setClip(14, 195 - lineHeight, 148, lineHeight);
        g.setColor(15, 128, 88);
        // On frame 0 the ticker starts at x 162. After that it moves 3 px left per frame, and
        // drawScrollingText's return value becomes the next start.
        if (frameCount == 0) {
            scrollX = 162;
        } else {
            scrollX -= 3;
        }
        scrollX = drawScrollingText(g, "\u91d1\u8272\u4e3a\u9876\u7ea7\u6280\u80fd\u4e0d\u80fd\u518d\u4fee\u7ec3\uff0c\u767d\u8272\u4e3a\u672a\u6ee1\u6280\u80fd\u4ecd\u6709\u4fee\u70bc\u7a7a\u95f4\uff0c\u7070\u8272\u8868\u793a\u6280\u80fd\u4fee\u70bc\u6761\u4ef6\u4e0d\u8db3\uff0c\u6682\u65f6\u4e0d\u80fd\u4fee\u70bc\u3002", scrollX, 195, 20);
        g.setClip(0, 0, 176, 220);
        frameCount++;
    }
    public static void drawSkillsWithProgress(Graphics g) {
        int lineHeight = Layout.lineHeight;
        int font_width = g.getFont().charWidth('\u4f60');
        int icon_size = ItemSprites.attrIcons.getHeight(13);
    
        // Player header: draw player icons and text
        ItemSprites.attrIcons.draw(g, 68, 200, 73);
        TextDrawer.drawText(g, ItemSprites.title, 83, 201, GameData.player.progress[0], 9, false, true);
        int unused = 0;
        // **Draw Tab Titles**
        int padding = 3;
        int row_height = lineHeight + padding;
        TextDrawer.drawText(g, "\u5929\u7f61", 65 - font_width, 10, 24, 0x2119, (0 ^ qualityIndex) == 0 ? 16703761 : 10266016);
        TextDrawer.drawText(g, "\u5730\u715e", 88, 10, 17, 0x2119, (1 ^ qualityIndex) == 0 ? 16703761 : 10266016);
        TextDrawer.drawText(g, "\u5e7d\u53f8", font_width + 111, 10, 20, 0x2119, (2 ^ qualityIndex) == 0 ? 16703761 : 10266016);

        // **Draw Tab Rectangles**
        int classly = lineHeight + 10 + 2;
        g.setColor(8, 35, 20);
        g.drawLine(4, classly, 172, classly);
        g.setColor(43, 86, 72);
        g.drawLine(4, classly + 1, 172, classly + 1);
        g.setColor(0);
        g.fillRect(118, classly + 6, 54, 53);
        g.setColor(43, 86, 72);
        g.drawLine(118, classly + 5, 171, classly + 5);
        g.drawLine(118, classly + 59, 171, classly + 59);

        // **Draw Tab Icons in Columns**
        int tabIconY = lineHeight + 10 + 11;
        int[] tabIconFrames = {3, 51, 50};
        for (int tabIndex = 0; tabIndex < 3; tabIndex++) {
            if (tabIndex == qualityIndex) {
                ItemSprites.attrIcons.draw(g, 120, tabIconY, tabIconFrames[tabIndex]);
            } else {
                ItemSprites.attrIcons.draw(g, 120, tabIconY, tabIndex);
            }
            tabIconY += 17;
        }
        
        // **Draw Tab Progress Bars**
        drawProgressBar(g, GameData.player.tabLabels[0], 165, tabIconY - 51 + (ItemSprites.attrIcons.getHeight(0) - ItemSprites.attrIcons.getHeight(19)) / 2, 0);
        drawProgressBar(g, GameData.player.tabLabels[1], 165, tabIconY - 34 + (ItemSprites.attrIcons.getHeight(0) - ItemSprites.attrIcons.getHeight(19)) / 2, 0);
        drawProgressBar(g, GameData.player.tabLabels[2], 165, tabIconY - 17 + (ItemSprites.attrIcons.getHeight(0) - ItemSprites.attrIcons.getHeight(19)) / 2, 0);
        // **Ability Rows**
        int abilityRowY = lineHeight + 10 + 8;   // Starting point of the ability rows
        int maxVisibleAbilities = (220 - abilityRowY - 25 - 2 * Layout.lineHeight) / row_height;
        int loopCount = 0;
        int listedCount = 0;
        int ability_height = ItemSprites.iconSprites.getHeight(0);
        int iconWidth = ItemSprites.iconSprites.getWidth(0);
        // **Highlight selected ability**
        g.setColor(16188162);
        // This highlight is drawn even when no skill is learned, unlike the check in
        // drawSkillsView.
        g.fillRect(10, abilityRowY + (cursorRow - scrollOffsets[qualityIndex]) * row_height - 1, iconWidth + 12 + font_width * 5, lineHeight + 2);

        int currentSkillIndex = 0;
        switch (qualityIndex) {
            case 0:

                for (int skillId = 0; skillId < 35; skillId++) {
                    // This method filters with isListedDraw, so its list can differ from
                    // drawSkillsView's isListed list.
                    if (GameData.player.isListedDraw(-1, skillId) || GameData.player.isListedDraw(0, skillId)) {
                        if (scrollOffsets[0] <= listedCount && listedCount < scrollOffsets[0] + maxVisibleAbilities) {
                            // Top-level skills use colour 1, maxed ones colour 0, and all others
                            // colour 2, which are also the rows that get the cursor sprite below.
                            int colorIndex = GameData.player.isTopLevel(skillId) ? 1 : (GameData.player.isMaxed(skillId) ? 0 : 2);
                            TextDrawer.drawText(g, GameData.player.skillNames[skillId], iconWidth + 10 + 9, abilityRowY + loopCount * row_height,
                                    20, 0x2119, colorTable[colorIndex]);
                            ItemSprites.iconSprites.draw(g, 13, abilityRowY + loopCount * row_height + (lineHeight - ability_height) / 2, skillIconIds[skillId]);
                            if (colorTable[colorIndex] == colorTable[2]) {
                                ItemSprites.cursor.draw(g, 14, abilityRowY + loopCount * row_height + (lineHeight - ability_height) / 2 + 1, 0);
                            }
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            listedCount++;
                            // loopCount advances only for drawn rows, so the first visible row
                            // lands at abilityRowY. listedCount still counts every listed skill.
                            loopCount++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            listedCount++;
                        }
                    }
                }
                break;

            case 1:

                for (int skillId = 0; skillId < 35; skillId++) {
                    if (GameData.player.isListedDraw(-1, skillId) || GameData.player.isListedDraw(1, skillId)) {
                        if (scrollOffsets[1] <= listedCount && listedCount < scrollOffsets[1] + maxVisibleAbilities) {
                            int colorIndex = GameData.player.isTopLevel(skillId) ? 1 : (GameData.player.isMaxed(skillId) ? 0 : 2);
                            TextDrawer.drawText(g, GameData.player.skillNames[skillId], iconWidth + 10 + 9, abilityRowY + loopCount * row_height,
                                    20, 0x2119, colorTable[colorIndex]);
                            ItemSprites.iconSprites.draw(g, 13, abilityRowY + loopCount * row_height + (lineHeight - ability_height) / 2, skillIconIds[skillId]);
                            if (colorTable[colorIndex] == colorTable[2]) {
                                ItemSprites.cursor.draw(g, 14, abilityRowY + loopCount * row_height + (lineHeight - ability_height) / 2 + 1, 0);
                            }
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            listedCount++;
                            loopCount++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            listedCount++;
                        }
                    }
                }

                break;

            case 2:

                for (int skillId = 0; skillId < 35; skillId++) {
                    if (GameData.player.isListedDraw(-1, skillId) || GameData.player.isListedDraw(2, skillId)) {
                        if (scrollOffsets[2] <= listedCount && listedCount < scrollOffsets[2] + maxVisibleAbilities) {
                            int colorIndex = GameData.player.isTopLevel(skillId) ? 1 : (GameData.player.isMaxed(skillId) ? 0 : 2);
                            TextDrawer.drawText(g, GameData.player.skillNames[skillId], iconWidth + 10 + 9, abilityRowY + loopCount * row_height,
                                    20, 0x2119, colorTable[colorIndex]);
                            ItemSprites.iconSprites.draw(g, 13, abilityRowY + loopCount * row_height + (lineHeight - ability_height) / 2, skillIconIds[skillId]);
                            if (colorTable[colorIndex] == colorTable[2]) {
                                ItemSprites.cursor.draw(g, 14, abilityRowY + loopCount * row_height + (lineHeight - ability_height) / 2 + 1, 0);
                            }
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            listedCount++;
                            loopCount++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                detailY = skillId;
                            }
                            listedCount++;
                        }
                    }
                }
                break;
            default:
               break;
        }
        
            // **Scrollbar**
            if (listedCount >= maxVisibleAbilities) {
                int scrollOffset = 0;
                g.setColor(2311738);  // Scrollbar background color
                g.drawLine(5, abilityRowY + scrollOffset, 9, abilityRowY + scrollOffset);
                g.drawLine(5, abilityRowY + scrollOffset + maxVisibleAbilities * row_height - 13, 9, abilityRowY + scrollOffset + maxVisibleAbilities * row_height - 13);
                g.drawLine(7, abilityRowY + scrollOffset, 7, abilityRowY + scrollOffset + maxVisibleAbilities * row_height - 13);
                g.setColor(5143917);  // Scrollbar thumb color
                if (maxVisibleAbilities != 0) {
                    g.fillRect(6, abilityRowY + 1 + scrollOffset + maxVisibleAbilities * row_height * (cursorRow - scrollOffsets[qualityIndex]) / maxVisibleAbilities, 3, 7);
                }
            }

            // **Show Detailed Message Based on Mode**
            switch (mode) {
                case 0:
                    // The post-decrement tests the old value: zero or below shows the skill's
                    // hint, while the new value below 10 shows why learning failed. Example: a
                    // timer of 12 shows the learned message at 11 and 10, is forced to 0, and the
                    // next frame shows the hint.
                    if (messageTimer-- <= 0) {
                        GameData.player.drawMessage(g, GameData.player.hints[detailY], 156, 195 - lineHeight * 2, 16762738);
                    } else if (messageTimer < 10) {
                        // Reasons are checked in a fixed order: no master, already maxed,
                        // prerequisite not at top level, then missing gold or points. Only the
                        // first that applies is shown.
                        if (!hasMaster) {
                            GameData.player.drawMessage(g, "请寻找武师学习技能。", 156, 195 - lineHeight * 2, 16762738);
                        } else if (GameData.player.isMaxed(detailY)) {
                            GameData.player.drawMessage(g, "已经习得该技能。", 156, 195 - lineHeight * 2, 16762738);
                        } else if (!GameData.player.isAtTop(detailY)) {
                            // The message names the prerequisite skill from getBaseIndex, not the
                            // selected one.
                            GameData.player.drawMessage(g, new StringBuffer().append(GameData.player.skillNames[GameData.player.getBaseIndex(detailY)]).append("技能还没有进行学习到顶级。").toString(), 156, 195 - lineHeight * 2, 16731991);
                        } else {
                            // messageBuffer is shared static state, so it is cleared before every
                            // build or text from an earlier frame would be repeated.
                            messageBuffer.delete(0, messageBuffer.length());
                            if (!GameData.player.hasEnoughGold(detailY)) {
                                messageBuffer.append("金钱不够,");
                            }
                            for (int i = 0; i < 3; i++) {
                                if (!GameData.player.hasEnoughPoints(i, detailY)) {
                                    messageBuffer.append(new StringBuffer().append(Attributes.attrNames[i]).append("点数不够,").toString());
                                }
                            }
                            // Each appended reason ends with a separator, so the last character is
                            // dropped and a closing mark added. When nothing is lacking, the
                            // buffer stays empty and no message is drawn.
                            if (messageBuffer.length() >= 1) {
                                messageBuffer.deleteCharAt(messageBuffer.length() - 1);
                                GameData.player.drawMessage(g, new StringBuffer().append(messageBuffer.toString()).append("。").toString(), 156, 195 - lineHeight * 2, 16731991);
                            }
                        }
                    } else {
                        if (GameData.player.learnCounts[detailWidth] == 1) {
                            GameData.player.drawMessage(g, new StringBuffer().append(GameData.player.skillNames[detailWidth]).append("技能已习得。").toString(), 156, 195 - lineHeight * 2, 16762738);
                        } else {
                            GameData.player.drawMessage(g, new StringBuffer().append(GameData.player.skillNames[detailWidth]).append("技能已习得").append(GameData.player.levelsNeeded[detailY]).append("次。").toString(), 156, 195 - lineHeight * 2, 16762738);
                        }
                        // Reaching 10 ends the learned message at once, so a timer started above
                        // 10 never falls into the failure-reason range below it.
                        if (messageTimer == 10) {
                            messageTimer = 0;
                        }
                    }
                    break;
                case 1:
                    // A prompt appears only for skills not yet maxed. A skill that is neither
                    // learned nor top level gets no prompt at all.
                    if (!GameData.player.isMaxed(detailY)) {
                        if (GameData.player.hasLearned(detailY)) {
                            GameData.player.drawMessage(g, new StringBuffer().append("已经习得该技能").append(GameData.player.levelsNeeded[detailY]).append("次,是否继续学习？").toString(), 156, 195 - lineHeight * 2, 16762738);
                        } else if (GameData.player.isTopLevel(detailY)) {
                            GameData.player.drawMessage(g, new StringBuffer().append("是否学习").append(GameData.player.skillNames[detailY]).append("技能？").toString(), 156, 195 - lineHeight * 2, 16762738);
                        }
                    }
                    break;
            }
            // **Selection Frame**
            drawSelectionFrame(g, 11, abilityRowY + (cursorRow - scrollOffsets[qualityIndex]) * row_height + (lineHeight - ability_height) / 2 - 1, 15, 15);

            slotCostA[qualityIndex] = listedCount;
        

        // **Draw Tab Selector Icons with Animation**
        int tabArrowX = (55 - font_width * 3);
        if (frameCount % 6 > 2) {
            ItemSprites.attrIcons.draw(g, tabArrowX + (font_width * 2 + 23) * qualityIndex, 10 + (lineHeight - icon_size) / 2, 0x8000000D);
            ItemSprites.attrIcons.draw(g, tabArrowX + (font_width * 2 + 23) * qualityIndex + 20 + font_width * 2, 10 + (lineHeight - icon_size) / 2, 13);
        } else {
            ItemSprites.attrIcons.draw(g, tabArrowX + (font_width * 2 + 23) * qualityIndex + 3, 10 + (lineHeight - icon_size) / 2, 0x8000000D);
            ItemSprites.attrIcons.draw(g, tabArrowX + (font_width * 2 + 23) * qualityIndex + 17 + font_width * 2, 10 + (lineHeight - icon_size) / 2, 13);
        }
        

        // **Bottom Explanatory Text with Scrolling**
        g.setClip(14, 195 - lineHeight, 148, lineHeight);
        g.setColor(15, 128, 88);
        if (frameCount == 0) {
            scrollX = 162;
        } else {
            scrollX -= 3;
        }
        scrollX = drawScrollingText(g, "金色为顶级技能不能再修练，白色为未满技能仍有修炼空间，灰色表示技能修炼条件不足，暂时不能修炼。", scrollX, 195, 20);
        g.setClip(0, 0, (int)176, 220);
        

        frameCount++;
    }


}
