package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every instance shares the same menu, cursor and save-slot state. Layout
 * math centers on 176 by 220 pixels.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static String[][] textTable;
   private static String[][] cachedTable;
   private static String equipData;
   private static String extraData;
   private static int itemCount;
   private static int countD;
   public static int columnCount;
   private static int pageSize;
   public static int cursor;
   private static String titleText;
   private static int[] materialIds;
   private static int[] materialCounts;
   private static final String[] fixedLabels;
   public static int screenState;
   public static int subState;
   private static int itemsPerPage;
   public static int cursorColumn;
   public static int scrollX;
   public static int scrollY;
   private static long lastTick;
   private static int itemSlot;
   public static int selectedItem;
   public static int selectedTab;
   public static int selectedOption;
   public static int selectedAmount;
   public static int menuRow;
   public static int menuPhase;
   public static int selectedScreen;
   public static int nextScreen;
   public static int resumeSelection;
   public static int resumeState;
   public static int pageIndex;
   private static int pageCount;
   public static StringBuffer textBuffer;
   public static int listCursor2;
   private static int pageCount2;
   public static int forgeCount;
   private static int craftCount;
   public static long startTime;
   private static String[] archiveNames;
   public static int bonusStart;
   public static int bonusEnd;
   public static int resumeDelay;
   public static int panelState;
   public static int buttonState;

   public static void drawPaused(Graphics graphics) {
      int lineHeight = graphics.getFont().getHeight();
      String countLabel;
      switch(panelState) {
      case 0:
      case 1:
         int iconSize = Assets.uiSprites.frameHeight(13);
         if(buttonState == 0) {
            graphics.setColor(194507);
            graphics.fillRect(15, 21, 146, lineHeight + 14);
            Assets.uiSprites.drawFrame(graphics, 17, 28 + (lineHeight - iconSize) / 2, 13);
         } else if(buttonState > 0) {
            graphics.setColor(194507);
            // Rows are lineHeight + 20 apart: a box of lineHeight + 14 plus a 6-pixel gap.
            // buttonState 0 highlights the main quest box; 1 and up highlight side rows.
            graphics.fillRect(15, 69 + (6 + (14 + lineHeight)) * (buttonState - 1), 146, lineHeight + 14);
            Assets.uiSprites.drawFrame(graphics, 17, 76 + (6 + (14 + lineHeight)) * (buttonState - 1) + (lineHeight - iconSize) / 2, 13);
         }

         graphics.setColor(2905672);
         graphics.drawRect(15, 20, 146, 14 + lineHeight);
         String progressText = "";
         int row;
         if(GameData.instance.hasMainQuest()) {
            if(GameData.instance.quests[0].hasItemGoal()) {
               progressText = "(" + GameData.instance.quests[0].itemProgress + "/" + GameData.instance.quests[0].itemGoal + ")";
            } else if(GameData.instance.quests[0].hasCountGoal()) {
               progressText = "(" + GameData.instance.quests[0].countProgress + "/" + GameData.instance.quests[0].countGoal + ")";
            }

            TextDrawer.drawOutlined(graphics, GameData.instance.quests[0].title + progressText + "（主线）", 25, 28, 20, 7949, 16777198);
            if(GameData.instance.quests[0].completed) {
               Assets.questMarks.drawFrame(graphics, 5, 28 + (lineHeight - iconSize) / 2, 12);
            } else {
               Assets.questMarks.drawFrame(graphics, 5, 28 + (lineHeight - iconSize) / 2, 13);
            }
         } else {
            TextDrawer.drawOutlined(graphics, "主线任务暂无。", 25, 28, 20, 7949, 16777198);
         }

         // Row 0 holds the main quest. Side quests follow from row 1 up to the first null or the
         // end of the array.
         row = 1;
         // progressText is cleared before and after each row, so a quest with no goal does not
         // show the previous row's progress.
         progressText = "";

         for(; row < GameData.instance.quests.length && GameData.instance.quests[row] != null; ++row) {
            if(GameData.instance.quests[row].hasItemGoal()) {
               progressText = "(" + GameData.instance.quests[row].itemProgress + "/" + GameData.instance.quests[row].itemGoal + ")";
            } else if(GameData.instance.quests[row].hasCountGoal()) {
               progressText = "(" + GameData.instance.quests[row].countProgress + "/" + GameData.instance.quests[row].countGoal + ")";
            }

            TextDrawer.drawOutlined(graphics, GameData.instance.quests[row].title + progressText, 25, 76 + (6 + (14 + lineHeight)) * (row - 1), 20, 7949, 16777198);
            graphics.setColor(2905672);
            graphics.drawRect(15, 68 + (6 + (14 + lineHeight)) * (row - 1), 146, lineHeight + 14);
            if(GameData.instance.quests[row].completed) {
               Assets.questMarks.drawFrame(graphics, 5, 76 + (6 + (14 + lineHeight)) * (row - 1) + (lineHeight - iconSize) / 2, 12);
            } else {
               Assets.questMarks.drawFrame(graphics, 5, 76 + (6 + (14 + lineHeight)) * (row - 1) + (lineHeight - iconSize) / 2, 13);
            }

            progressText = "";
         }

         if(row == 1) {
            TextDrawer.drawOutlined(graphics, "支线任务暂无。", 25, 76, 20, 7949, 16777198);
            graphics.setColor(2905672);
            graphics.drawLine(15, 68, 161, 68);
            graphics.drawLine(15, 68 + 1 + (14 + lineHeight), 161, 68 + 1 + (14 + lineHeight));
            graphics.drawLine(15, 68, 15, 68 + 1 + (14 + lineHeight));
            graphics.drawLine(161, 68, 161, 68 + 1 + (14 + lineHeight));
         }

         // -1 is passed instead of 59 only when there is neither a side quest nor a main quest.
         if(row == 1) {
            if(GameData.instance.hasMainQuest()) {
               drawSideIcons(graphics, 59, 5);
            } else {
               drawSideIcons(graphics, -1, 5);
            }
         } else {
            drawSideIcons(graphics, 59, 5);
         }
         break;
      case 2:
         if(buttonState != 0) {
            drawSideIcons(graphics, 60, 5);
         } else {
            drawSideIcons(graphics, -1, 5);
         }

         graphics.setColor(16769172);
         // buttonState indexes quests directly, so 0 shows the main quest, and that entry must not
         // be null.
         graphics.drawString(GameData.instance.quests[buttonState].title, 20, 30, 68);
         graphics.setColor(16777198);
         countLabel = GameData.instance.quests[buttonState].description;
         drawWrappedText(graphics, countLabel, 136, 20, 60, lineHeight, 68, true);
         break;
      case 3:
         drawSideIcons(graphics, 4, 5);
         graphics.setColor(16769172);
         graphics.drawString(GameData.instance.quests[buttonState].title, 20, 30, 68);
         graphics.setColor(16777198);
         countLabel = GameData.instance.quests[buttonState].description;
         drawWrappedText(graphics, countLabel, 136, 20, 60, lineHeight, 68, true);
         GameData.instance.drawMessage(graphics, "确定要放弃该任务吗？", 88 + 68, 220 - 46 - lineHeight, 16762738);
      }

   }

   public static void drawMainMenu(Graphics graphics, ArchiveSlot[] slots) {
      switch(menuPhase) {
      case 0:
      case 1:
         drawMenuItems(graphics);
         return;
      case 2:
         drawLoadSlots(graphics, slots);
         return;
      case 3:
         // Phase 3 draws nothing; it only passes selectedScreen on through nextScreen.
         Clock.skipStartTrigger = 2;
         nextScreen = selectedScreen;
         return;
      case 4:
         // Phase 4 falls through to default and draws nothing.
         Clock.skipStartTrigger = 1;
      default:
         return;
      case 5:
         drawMenuItems(graphics);
         drawTextPanel(graphics, "是否返回主菜单？", 88, 146, 16762738, 17);
      }
   }

    private static void drawMenuItems(Graphics graphics) {
        int labelCount = Clock.menuLabels.length;
        int lineHeight = graphics.getFont().getHeight();
        // Centers the labels and their 4-pixel gaps vertically in 220 pixels. Example: 4 labels of
        // height 16 start at (220 - 64 - 12) / 2 = 72.
        int y = (220 - labelCount * lineHeight - 4 * (labelCount - 1)) >> 1;

        for (int i = 0; i < labelCount; i++) {
            String label = Clock.menuLabels[i];
            int color;
            // Highlight and arrow show only in phases 1 and 5; phase 0 draws the menu with nothing
            // selected.
            if (menuRow == i && (menuPhase == 1 || menuPhase == 5)) {
                color = 16731991;
                // Estimates label width as its length times one full-width character, centers that
                // on 176 pixels, and places the arrow 15 pixels to its left.
                int arrowX = (176 - label.length() * graphics.getFont().charWidth('你') >> 1) - 15;
                Assets.uiSprites.drawFrame(graphics, arrowX, y - 5 + (lineHeight >> 1), 13);
            } else {
                color = 8555132;
            }

            TextDrawer.drawOutlined(graphics, label, 88, y, 17, 7949, color);
            y += lineHeight + 4;
        }
    }

   /**
    * Draws the same three rows as drawSaveSlots, but only asks to confirm loading. slots and
    * archiveNames need at least three entries.
    */
   public static void drawLoadSlots(Graphics graphics, ArchiveSlot[] slots) {
      int lineHeight = Layout.rowHeight;
      if (resumeSelection >= 0) {
         graphics.setColor(82, 131, 111);
         graphics.fillRect(15, 40 + resumeSelection * (20 + lineHeight) + 5, 146, 10 + lineHeight);
      }

      graphics.setColor(2840136);
      graphics.drawLine(15, 40, 161, 40);

      for(int i = 0; i < 3; ++i) {
         slots[i].refresh(0);
         int color2 = 0;
         if(i == resumeSelection) {
            color2 = 16731991;
         } else {
            color2 = 8555132;
         }

         if(!slots[i].hasData()) {
            TextDrawer.drawOutlined(graphics, archiveNames[i] + " … …", 88, 50 + i * (lineHeight + 20), 17, 7949, color2);
         } else {
            TextDrawer.drawOutlined(graphics, archiveNames[i] + slots[i].hours + "小时" + slots[i].minutes + "分钟", 88, 50 + i * (lineHeight + 20), 17, 7949, color2);
         }

         graphics.setColor(2840136);
         graphics.drawLine(15, 40 + (i + 1) * lineHeight + (i + 1) * 20, 161, 40 + (i + 1) * lineHeight + (i + 1) * 20);
         if(i == resumeSelection) {
            graphics.setColor(16731991);
         } else {
            graphics.setColor(16762738);
         }
      }

      switch(resumeState) {
      case 0:
         return;
      case 1:
         if (!slots[resumeSelection].hasData()) {
            drawTextPanel(graphics, "没有存档信息。", 88, 146, 16762738, 17);
         } else {
            drawTextPanel(graphics, "是否读取存档？", 88, 146, 16762738, 17);
         }
         break;
      }
   }

    public static void drawSaveSlots(Graphics g, ArchiveSlot[] slots) {
        int rowHeight = Layout.rowHeight;

        if (resumeSelection >= 0) {
            g.setColor(0x52, 0x83, 0x6f);
            g.fillRect(15, 40 + resumeSelection * (rowHeight + 20) + 5, 146, rowHeight + 10);
        }

        g.setColor(0x2b5648);
        g.drawLine(15, 40, 161, 40);
        for (int i = 0; i < 3; i++) {
            // Each slot is refreshed with 0 every frame, before hasData, hours and minutes are
            // read.
            slots[i].refresh(0);
            int textColor = 0x828a7c;
            if (i == resumeSelection) {
                textColor = 0xff4f57;
            }
            if (!slots[i].hasData()) {
                TextDrawer.drawOutlined(g, archiveNames[i] + " … …", 0x58, 0x32 + i * (rowHeight + 20), 17, 0x1f0d, textColor);
            } else {
                TextDrawer.drawOutlined(g, archiveNames[i] + slots[i].hours + "小时" + slots[i].minutes + "分钟", 0x58, 0x32 + i * (rowHeight + 20), 17, 0x1f0d, textColor);
            }
            g.setColor(0x2b5648);
            g.drawLine(15, 40 + (i + 1) * rowHeight + (i + 1) * 20, 161, 40 + (i + 1) * rowHeight + (i + 1) * 20);
            if (i == resumeSelection) {
                g.setColor(0xff4f57);
            } else {
                g.setColor(0xffc772);
            }
        }
        switch (resumeState) {
            case 0:
                // The "saved" notice shows while resumeDelay counts down from the 7 set after
                // saving, so it lasts 7 frames.
                if (resumeDelay-- > 0) {
                    drawTextPanel(g, "保存成功。", 0x58, 0x92, 16762738, 17);
                }
                break;
            case 1:
                // resumeSelection must be 0 to 2 here, because it indexes slots directly.
                if (!slots[resumeSelection].hasData()) {
                    drawTextPanel(g, "没有存档信息，是否存档？", 0x58, 0x92, 16762738, 17);
                } else {
                    drawTextPanel(g, "是否覆盖存档？", 0x58, 0x92, 16762738, 17);
                }
                break;
            case 2:
                drawTextPanel(g, "保存中……", 0x58, 0x92, 16762738, 17);
                // The save runs from this draw call once resumeDelay reaches 0, so it only happens
                // while the screen is painted. A delay of d shows "saving" for d + 1 frames first.
                if (resumeDelay-- == 0) {
                    slots[resumeSelection].refresh(1);
                    resumeState = 0;
                    resumeDelay = 7;
                }
                break;
        }
    }

    /**
     * Draws three nested outlines. The middle one blinks: bright when frameCount % 6 is 0 to 3,
     * dim when it is 4 or 5.
     */
    public static void drawSelectionFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(3485241);
        graphics.drawRect(x, y, width, height);
        if (Clock.frameCount % 6 <= 3) {
            graphics.setColor(16773285);
        } else {
            graphics.setColor(11116915);
        }
        graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(4667982);
        graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
    }

    // Returns the index-th segment that is closed by a delimiter, or null if it is empty or unclosed.
    private static String getSegment(int index, String input, String delimiter) {
        int start = 0;
        int end = input.indexOf(delimiter, 0);

        for (int i = 0; i < index; i++) {
            start = input.indexOf(delimiter, start);
            start++;
            end = input.indexOf(delimiter, start);
        }
        if (start == end) {
            return null;
        }
        if (end == -1) {
            return null;
        }
        return input.substring(start, end);
    }

    //找到第一个已解锁的组件
    private static int findFirstUnlocked(boolean flag) {
        int i = 0;
        while (!isUnlocked(i)) {
            i++;
        }
        return i;
    }

    //计算所有解锁的组件数
    private static int countUnlocked() {
        int j = 0;
        for (int k = 0; k < countD; k++) {
            if (isUnlocked(k)) {
                j++;
            }
        }
        return j;
    }

    /**
     * Matches may overlap because the search resumes one character after each hit, so "aaa"
     * contains "aa" twice. An empty search string matches at every position, giving length + 1.
     */
    private static int countOccurrences(String source, String search) {
        int count = 0;
        int index = 0;

        while (source.indexOf(search, index) != -1) {
            index = source.indexOf(search, index) + 1;
            count++;
        }
        return count;
    }

    /**
     * Stepping above a page's first row moves to the previous page's last row. On page 0 it stops
     * at 0.
     */
    public static void moveCursorUp() {
        if (listCursor2 > 0) {
            if (cursor > listCursor2 * pageSize) {
                cursor--;
            } else {
                listCursor2--;
                cursor--;
            }
        } else if (cursor > listCursor2 * pageSize) {
            cursor--;
        }
    }

    /**
     * cursor is an absolute list index, and listCursor2 is the page it sits on. Stepping past a
     * page's last row moves to the next page's first row. On the last page it stops at itemCount -
     * 1. Example: with pageSize 5, cursor 4 on page 0 becomes cursor 5 on page 1.
     */
    public static void moveCursorDown() {
        if (listCursor2 < pageCount2 - 1) {
            if (cursor < (listCursor2 + 1) * pageSize - 1) {
                cursor++;
            } else {
                cursor = (listCursor2 + 1) * pageSize;
                listCursor2++;
            }
        } else if (cursor < itemCount - 1) {
            cursor++;
        }
    }

    /**
     * No clamp is needed going back, because every earlier page is full.
     */
    public static void pageCursorUp() {
        if (listCursor2 > 0) {
            listCursor2--;
            cursor -= pageSize;
        }
    }

    /**
     * Jumps a whole page and keeps the row. Landing past the end on the last page clamps to the
     * last item. Example: itemCount 12, pageSize 5, cursor 7 on page 1 becomes 11 on page 2.
     */
    public static void pageCursorDown() {
        if (listCursor2 < pageCount2 - 1) {
            listCursor2++;

            if (listCursor2 == pageCount2 - 1 && listCursor2 != pageCount2 - 1 || listCursor2 == pageCount2 - 1 && cursor + pageSize >= itemCount) {
                cursor = itemCount - 1;
            } else {
                cursor += pageSize;
            }
        }
    }

    /**
     * Same as moveCursorDown, but bounded by forgeCount.
     */
    public static void moveCursorDownLinear() {
        if (listCursor2 < pageCount2 - 1) {
            if (cursor < (listCursor2 + 1) * pageSize - 1) {
                cursor++;
            } else {
                cursor = (listCursor2 + 1) * pageSize;
                listCursor2++;
            }
        } else if (cursor < forgeCount - 1) {
            cursor++;
        }
    }

    public static void pageCursorDownLinear() {
        if (listCursor2 < pageCount2 - 1) {
            listCursor2++;

            if (listCursor2 == pageCount2 - 1 && listCursor2 != pageCount2 - 1 || listCursor2 == pageCount2 - 1 && cursor + pageSize >= forgeCount) {
                cursor = forgeCount - 1;
            } else {
                cursor += pageSize;
            }
        }
    }

    /**
     * The horizontal form of moveCursorDown: cursorColumn moves within pages of itemsPerPage and
     * is bounded by columnCount.
     */
    public static void moveCursorRight() {
        if (pageIndex < pageCount - 1) {
            if (cursorColumn < (pageIndex + 1) * itemsPerPage - 1) {
                cursorColumn++;
            } else {
                cursorColumn = (pageIndex + 1) * itemsPerPage;
                pageIndex++;
            }
        } else if (cursorColumn < columnCount - 1) {
            cursorColumn++;
        }
    }

    public static void moveCursorLeft() {
        if (pageIndex > 0) {
            if (cursorColumn > pageIndex * itemsPerPage) {
                cursorColumn--;
            } else {
                pageIndex--;
                cursorColumn--;
            }
        } else if (cursorColumn > pageIndex * itemsPerPage) {
            cursorColumn--;
        }
    }

    public static void pageCursorLeft() {
        if (pageIndex > 0) {
            pageIndex--;
            cursorColumn -= itemsPerPage;
        }
    }

    public static void pageCursorRight() {
        if (pageIndex < pageCount - 1) {
            pageIndex++;

            if (pageIndex == pageCount - 1 && pageIndex != pageCount - 1 || pageIndex == pageCount - 1 && cursorColumn + itemsPerPage >= columnCount) {
                cursorColumn = columnCount - 1;
            } else {
                cursorColumn += itemsPerPage;
            }
        }
    }

    /**
     * Same as moveCursorRight, but bounded by craftCount.
     */
    public static void moveCursorRightLinear() {
        if (pageIndex < pageCount - 1) {
            if (cursorColumn < (pageIndex + 1) * itemsPerPage - 1) {
                cursorColumn++;
            } else {
                cursorColumn = (pageIndex + 1) * itemsPerPage;
                pageIndex++;
            }
        } else if (cursorColumn < craftCount - 1) {
            cursorColumn++;
        }
    }

    public static void pageCursorRightLinear() {
        if (pageIndex < pageCount - 1) {
            pageIndex++;

            if (pageIndex == pageCount - 1 && pageIndex != pageCount - 1 || pageIndex == pageCount - 1 && cursorColumn + itemsPerPage >= craftCount) {
                cursorColumn = craftCount - 1;
            } else {
                cursorColumn += itemsPerPage;
            }
        }
    }

    /**
     * The entry is the index-th ';'-closed segment of equipData. It is unlocked when bits 8 to 15
     * of its first ','-closed field are non-zero, e.g. 256 is unlocked and 255 is not. That field
     * must be closed by a comma, or getSegment returns null and parseInt throws
     * NumberFormatException.
     */
    private static boolean isUnlocked(int index) {
        String segment = getSegment(index, equipData, ";");
        if (segment != null) {
            String firstSegment = getSegment(0, segment, ",");
            int value = Integer.parseInt(firstSegment);
            boolean unlocked = ((value >> 8) & 255) != 0 ;
            return unlocked;
        }
        return false;
    }

    public static boolean hasEnoughProgress(int amount) {
        int category = 0;
        if(itemSlot >= bonusStart && itemSlot <= bonusEnd) {
            category = 2;
        }

        // Needs three of the item for each unit of amount, e.g. amount 4 needs 12. Slots in the
        // inclusive range bonusStart to bonusEnd are counted from category 2, all others from
        // category 0.
        if(GameData.instance.getItemCount(category, itemSlot) < amount * 3) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * All three materials are counted from category 0. materialIds and materialCounts need at
     * least three entries.
     */
    public static boolean allRequirementsMet() {
        for(int i = 0; i < 3; ++i) {
            if(materialCounts[i] > GameData.instance.getItemCount(0, materialIds[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Draws value right-aligned so its last digit ends at x = right, placing digits from right to
     * left. Example: 305 draws 5, then 0, then 3. -1 draws frame 19 instead of digits.
     */
    public static void drawNumber(Graphics graphics, int value, int right, int y, int style) {
        graphics.setColor(0);
        int width;
        int x;
        switch(value) {
        case -1:
            width = Assets.frameSprites.frameWidth(19);
            Assets.frameSprites.drawFrame(graphics, right - width, y, 19);
            return;
        default:
            if(value == 0) {
                drawDigitGlyph(graphics, right - Assets.frameSprites.frameWidth(value + 9), y, 0, 0);
                return;
            }

            x = right;
            while(value / 10 != 0) {
                int digit = value % 10;
                x -= Assets.frameSprites.frameWidth(digit + 9);
                drawDigitGlyph(graphics, x, y, 0, digit);
                value /= 10;
            }

            drawDigitGlyph(graphics, x - Assets.frameSprites.frameWidth(value + 9), y, 0, value);
        }
    }

    /**
     * Style 0 uses frameSprites frame digit + 9, style 1 uiSprites digit + 19, and style 2
     * uiSprites digit + 29. Digits above 9 and other styles draw nothing.
     */
    private static void drawDigitGlyph(Graphics graphics, int x, int y, int style, int digit) {
        if(digit <= 9) {
            switch(style) {
            case 0:
                Assets.frameSprites.drawFrame(graphics, x, y, digit + 9);
                return;
            case 1:
                Assets.uiSprites.drawFrame(graphics, x, y, digit + 19);
                return;
            case 2:
                Assets.uiSprites.drawFrame(graphics, x, y, digit + 29);
                return;
            }
        }

    }

   public static int drawTextBox(Graphics graphics, int offsetX, int offsetY, int width, int height, String text, int align, boolean flag) {
      graphics.setColor(807229);
      graphics.fillRect(0, offsetY, 176, height);
      graphics.setColor(0);
      graphics.drawLine(0, offsetY, 0, offsetY + height);
      graphics.drawLine(175, offsetY, 175, offsetY + height);
      graphics.setColor(13527095);
      graphics.drawLine(1, offsetY, 1, offsetY + height);
      graphics.drawLine(174, offsetY, 174, offsetY + height);
      graphics.setColor(1129768);
      graphics.drawLine(2, offsetY, 2, offsetY + height);
      graphics.drawLine(3, offsetY, 3, offsetY + height);
      graphics.drawLine(173, offsetY, 173, offsetY + height);
      graphics.drawLine(172, offsetY, 172, offsetY + height);
      Assets.frameSprites.drawFrame(graphics, 0, offsetY, 1);
      Assets.frameSprites.drawFrame(graphics, 176, offsetY, -2147483647);
      int radius = Assets.frameSprites.frameWidth(1);
      Assets.frameSprites.drawFrame(graphics, radius, offsetY, 2);
      Assets.frameSprites.drawFrame(graphics, 176 - radius, offsetY, -2147483646);
      if(!flag) {
         Assets.frameSprites.drawFrame(graphics, 0, offsetY + height, 1073741825);
         Assets.frameSprites.drawFrame(graphics, 176, offsetY + height, -1073741823);
         Assets.frameSprites.drawFrame(graphics, radius, 220, 1073741826);
         Assets.frameSprites.drawFrame(graphics, 176 - radius, 220, -1073741822);
         // Returns 34 when the bottom corners are drawn (flag false), and 0 otherwise.
         return 34;
      } else {
         return 0;
      }
   }

   /**
    * Splits text into lines and returns how many it produced; it only draws when draw is true, so
    * it can also measure. The argument named lineWidth is the vertical step between lines, and the
    * one named color is passed to drawString as the anchor.
    */
   private static int drawWrappedText(Graphics graphics, String text, int areaPixels, int startX, int startY, int lineWidth, int color, boolean draw) {
      int lineCount = 0;

      while(true) {
         Font font = graphics.getFont();
         int width = areaPixels;
         Font tmpFont = font;
         String segment = text;
         int lineStart = 0;
         int index = 0;

         int width2;
         // Find where the current line ends: at '\n' or '@', or where it gets too wide
         while(true) {
            if(index >= segment.length()) {
               width2 = 0;
               break;
            }

            char ch = segment.charAt(index);
            if(ch == 10 || ch == 64) {
               width2 = index + 1;
               break;
            }

            lineStart += tmpFont.charWidth(ch);
            // A character that would push the line past areaPixels starts the next line. Example:
            // with 12-pixel glyphs and areaPixels 136, eleven characters (132 px) fit and the
            // break falls at index 11.
            if(lineStart > width) {
               width2 = index;
               break;
            }

            ++index;
         }

         int i2 = width2;
         // A result of 0 means no break was found, so the rest is drawn as the last line. A first
         // character wider than the area also yields 0, and an empty text still counts as one
         // line.
         if(width2 == 0) {
            if(draw) {
               graphics.drawString(text, startX, startY, color);
            }

            ++lineCount;
            return lineCount;
         }

         ++lineCount;
         String printLine;
         // A '\n' or '@' ends the line but is not drawn; a width break keeps every character.
         if(text.charAt(i2 - 1) != 10 && text.charAt(i2 - 1) != 64) {
            printLine = text.substring(0, i2);
         } else {
            printLine = text.substring(0, i2 - 1);
         }

         if(draw) {
            graphics.drawString(printLine, startX, startY, color);
         }

         text = text.substring(i2, text.length());
         startY += lineWidth;
      }
   }
}
