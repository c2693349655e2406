package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen state is held in static fields shared by the forge and synthesis views, so each draw
 * loads the entry it needs before using them.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static String textTable[][];
  private static String nameTable[][];
  private static String equipData;
  private static String gemList;
  private static int itemCount;
  private static int countD;
  private static int pageSize;
  public static int cursor;
  private static String itemName;
  private static int materialCounts[];
  private static String materialNames[];
  private static int forgeMode;
  private static int rangeBounds[];
  private static final String attrLabels[];
  public static int level;
  public static int attrCount;
  public static int cursorColumn;
  public static int drawCounter;
  public static int lastDrawnItem;
  private static long bitmask;
  private static String gemName;
  private static int itemSlot;
  private static String failItemName;
  public static int goldCost;
  public static int anchorY;
  public static int mode2;
  public static int panelState;
  private static boolean canSynthesize;
  public static int pageIndex;
  private static String cachedDetail;
  public static StringBuffer messageBuffer;
  public static boolean affordable;
  public static int listCursor2;
  private static int pageCount2;
  public static int forgeIndices[];
  public static int forgeCount;
  private static int craftList[];
  private static int craftCount;
  public static int hintX;
  public static int hintY;
  private static boolean flagF;
  public static long frameSeed;
  public static int archiveSelected;

  public static void drawForgeRecipes(Graphics g) {
    drawTextBox(g, 0, 0, 176, 220, "\u94F8\u9020", 88, false);
    int j = 20;
    ItemSprites.glyphs.draw(g, 106, 10, 73);
    TextDraw.drawAmount(g, ItemSprites.title, 123, 10, Player.current.gold[0], 9, false, true);
    int k = ItemLayout.cellSize;
    // Rows per page from the cell height. With k = 16, (180 - 32 - 20) / 16 = 8.
    pageSize = (180 - (k << 1) - 20) / k;
    // Ceiling division. 17 items give 3 pages. 0 items still give 1, because -1 / 8 truncates to
    // 0.
    pageCount2 = ((itemCount - 1) / pageSize) + 1;

    int i1 = (k - ItemSprites.glyphs.width(13)) / 2;
    for (int j1 = listCursor2 * pageSize; j1 < Math.min((listCursor2 + 1) * pageSize, itemCount); j1++) {
      String entry;
      parseEquipName(entry = getToken(j1, gemList, ";"));
      parseEquipStats(entry);
      loadEquipEntry(j1);
      affordable = allRequirementsMet();
      g.setColor(affordable && Player.current.gold[0] >= goldCost ? 0x68F77F : 0x6D7269);
      String s = forgeMode == 0 ? "\u6B66\u5668" : "\u9632\u5177";
      g.drawString((new StringBuffer()).append(itemName).append("\uFF0C").append(level).append("\u7EA7").append(s).toString(), 20, j, 20);
      if (j1 == cursor) {
        ItemSprites.glyphs.draw(g, 10, j + i1, 13);
      }
      j += k;
    }

    // The loop loaded each visible row in turn, so the entry at cursor is loaded again before the
    // selection's details are drawn.
    loadEquipEntry(cursor);
    int k1 = j;
    g.setColor(0x23463A);
    g.drawLine(161, 20, 165, 20);
    g.drawLine(161, k1, 165, k1);
    g.drawLine(163, 20, 163, k1);
    g.setColor(0x4E7D6D);
    int l1 = 0;
    if (listCursor2 != pageCount2 - 1) {
      l1 = pageSize;
    } else {
      // Row count of the last page. 17 items at 8 per page leave 1 row, and an exact multiple
      // counts as a full page.
      l1 = itemCount % pageSize;
      if (l1 == 0) l1 = pageSize;
    }
    if (l1 != 1) {
      // Spreads the thumb over l1 - 1 steps so the last row's thumb ends at the list bottom. With
      // k = 16 and 8 rows, k1 = 148 and row 7 gives 21 + 120 = 141, a 7-pixel thumb reaching 148.
      // A one-row page takes the else branch, which avoids dividing by zero.
      g.fillRect(162, 21 + ((k1 - 20 - 8) * (cursor % pageSize)) / (l1 - 1), 3, 7);
    } else {
      g.fillRect(162, 21, 3, 10);
    }
    loadRequirements(cursor);
    affordable = allRequirementsMet();
    // The detail text is rebuilt only when the selection changes
    if (cursor != lastDrawnItem) {
      StringBuffer s2 = new StringBuffer();
      s2.append(itemName);
      s2.append("\uFF0C");
      if (forgeMode == 0) {
        s2.append("\u653B\u51FB");
        s2.append(rangeBounds[4]);
        s2.append("-");
        s2.append(rangeBounds[5]);
        s2.append("\uFF0C");
        s2.append("\u4F1A\u5FC3");
        s2.append(rangeBounds[0]);
        s2.append("-");
        s2.append(rangeBounds[1]);
        s2.append("\uFF0C");
      } else {
        for (int k2 = 0; k2 < attrLabels.length; k2++) {
          if (rangeBounds[k2 << 1] != 0) {
            s2.append(attrLabels[k2]);
            s2.append(rangeBounds[k2 << 1]);
            if (rangeBounds[k2 << 1] != rangeBounds[(k2 << 1) + 1]) {
              s2.append("-");
              s2.append(rangeBounds[(k2 << 1) + 1]);
            }
            s2.append("\uFF0C");
          }
        }
      }
      int l2 = 0;
      for (int i3 = 0; i3 < 3; i3++) {
        if (materialCounts[i3] != 0) {
          l2++;
          if (l2 == 1) {
            s2.append("\u9700\u8981");
          }
          s2.append(materialNames[i3]);
          s2.append(materialCounts[i3]);
          s2.append("\u4E2A");
          s2.append("\uFF0C");
        }
      }
      s2.append((new StringBuffer()).append("\u9700\u8981\u91D1\u94B1").append(goldCost).toString());
      s2.append("\u3002");
      cachedDetail = s2.toString();
      lastDrawnItem = cursor;
    }
    // Drawn every frame from the cache, so the text is built once per selection.
    Player.current.drawText(g, cachedDetail, 156, 170, 0xFFC772);
    TextDraw.drawText(g, "0\u952E\u5207\u6362\u88C5\u5907\u5217\u8868\u3002", 88, 170 - k, 17, 0x1F0D, 0x64DB82);
    TextDraw.drawText(g, (new StringBuffer()).append(listCursor2 + 1).append("/").append(pageCount2).toString(), 88, 190, 17, 0x1F0D, 0xFF4F57);
    int j1 = 190 + i1;
    // The page arrows shift 3 pixels inward for half of each 6-tick cycle.
    if (Ticker.tick % 6 > 2) {
      ItemSprites.glyphs.draw(g, 65, j1, -2147483635);
      ItemSprites.glyphs.draw(g, 111, j1, 13);
    } else {
      ItemSprites.glyphs.draw(g, 62, j1, -2147483635);
      ItemSprites.glyphs.draw(g, 114, j1, 13);
    }
    drawSideIcons(g, 4, 5);
  }

  public static void drawForgeEquipment(Graphics g) {
    drawTextBox(g, 0, 0, 176, 220, "", 88, false);
    int j = 20;
    ItemSprites.glyphs.draw(g, 106, 10, 73);
    TextDraw.drawAmount(g, ItemSprites.title, 123, 10, Player.current.gold[0], 9, false, true);
    int k = ItemLayout.cellSize;
    // An empty list returns here, before pageSize is computed and before forgeIndices[cursor] is
    // read.
    if (forgeCount == 0) {
      TextDraw.drawText(g, "\u6CA1\u6709\u53EF\u4EE5\u94F8\u9020\u7684\u88C5\u5907\u3002", 88, 110, 33, 0x1F0D, 0xFF4F57);
      TextDraw.drawText(g, "0\u952E\u5207\u6362\u88C5\u5907\u5217\u8868\u3002", 88, 170 - k, 17, 0x1F0D, 0x64DB82);
      drawSideIcons(g, -1, 5);
      return;
    }
    pageSize = (180 - (k << 1) - 20) / k;
    pageCount2 = ((forgeCount - 1) / pageSize) + 1;

    int i1 = (k - ItemSprites.glyphs.width(13)) / 2;
    for (int j1 = listCursor2 * pageSize; j1 < Math.min((listCursor2 + 1) * pageSize, forgeCount); j1++) {
      String entry;
      parseEquipName(entry = getToken(forgeIndices[j1], gemList, ";"));
      parseEquipStats(entry);
      loadEquipEntry(forgeIndices[j1]);
      affordable = allRequirementsMet();
      g.setColor(affordable && Player.current.gold[0] >= goldCost ? 0x68F77F : 0x6D7269);
      String s = forgeMode == 0 ? "\u6B66\u5668" : "\u9632\u5177";
      g.drawString((new StringBuffer()).append(itemName).append("\uFF0C").append(level).append("\u7EA7").append(s).toString(), 20, j, 20);
      if (j1 == cursor) {
        ItemSprites.glyphs.draw(g, 10, j + i1, 13);
      }
      j += k;
    }

    loadEquipEntry(forgeIndices[cursor]);
    int k1 = j;
    g.setColor(0x23463A);
    g.drawLine(161, 20, 165, 20);
    g.drawLine(161, k1, 165, k1);
    g.drawLine(163, 20, 163, k1);
    g.setColor(0x4E7D6D);
    int l1 = 0;
    if (listCursor2 != pageCount2 - 1) {
      l1 = pageSize;
    } else {
      l1 = forgeCount % pageSize;
      if (l1 == 0) l1 = pageSize;
    }
    if (l1 != 1) {
      g.fillRect(162, 21 + ((k1 - 20 - 8) * (cursor % pageSize)) / (l1 - 1), 3, 7);
    } else {
      // One-row page: a 10-pixel thumb centred on the row, e.g. at y = 24 when k is 16.
      g.fillRect(162, 21 + (k / 2) - 5, 3, 10);
    }
    loadRequirements(forgeIndices[cursor]);
    affordable = allRequirementsMet();
    // The cache is keyed by item index, the same key the recipe view uses, so switching views
    // keeps a matching cached text.
    if (forgeIndices[cursor] != lastDrawnItem) {
      StringBuffer s2 = new StringBuffer();
      s2.append(itemName);
      s2.append("\uFF0C");
      if (forgeMode == 0) {
        s2.append("\u653B\u51FB");
        s2.append(rangeBounds[4]);
        s2.append("-");
        s2.append(rangeBounds[5]);
        s2.append("\uFF0C");
        s2.append("\u4F1A\u5FC3");
        s2.append(rangeBounds[0]);
        s2.append("-");
        s2.append(rangeBounds[1]);
        s2.append("\uFF0C");
      } else {
        for (int k2 = 0; k2 < attrLabels.length; k2++) {
          if (rangeBounds[k2 << 1] != 0) {
            s2.append(attrLabels[k2]);
            s2.append(rangeBounds[k2 << 1]);
            if (rangeBounds[k2 << 1] != rangeBounds[(k2 << 1) + 1]) {
              s2.append("-");
              s2.append(rangeBounds[(k2 << 1) + 1]);
            }
            s2.append("\uFF0C");
          }
        }
      }
      int l2 = 0;
      for (int i3 = 0; i3 < 3; i3++) {
        if (materialCounts[i3] != 0) {
          l2++;
          if (l2 == 1) {
            s2.append("\u9700\u8981");
          }
          s2.append(materialNames[i3]);
          s2.append(materialCounts[i3]);
          s2.append("\u4E2A");
          s2.append("\uFF0C");
        }
      }
      s2.append((new StringBuffer()).append("\u9700\u8981\u91D1\u94B1").append(goldCost).toString());
      cachedDetail = s2.toString();
      lastDrawnItem = forgeIndices[cursor];
    }
    Player.current.drawText(g, cachedDetail, 156, 170, 0xFFC772);
    TextDraw.drawText(g, "0\u952E\u5207\u6362\u88C5\u5907\u5217\u8868\u3002", 88, 170 - k, 17, 0x1F0D, 0x64DB82);
    TextDraw.drawText(g, (new StringBuffer()).append(listCursor2 + 1).append("/").append(pageCount2).toString(), 88, 190, 17, 0x1F0D, 0xFF4F57);
    int j1 = 190 + i1;
    if (Ticker.tick % 6 > 2) {
      ItemSprites.glyphs.draw(g, 65, j1, -2147483635);
      ItemSprites.glyphs.draw(g, 111, j1, 13);
    } else {
      ItemSprites.glyphs.draw(g, 62, j1, -2147483635);
      ItemSprites.glyphs.draw(g, 114, j1, 13);
    }
    drawSideIcons(g, 4, 5);
  }

  // Collects the indices of all equipment the player can currently forge and afford
  public static void buildForgeList() {
    forgeCount = 0;
    StringBuffer s = new StringBuffer();
    // First pass records qualifying indices as comma-terminated text. This is needed because the
    // array size is unknown until the count is done.
    for (int j = 0; j <= itemCount - 1; j++) {
      parseEquipStats(getToken(j, gemList, ";"));
      loadEquipEntry(j);
      // Stores the last checked entry's result in affordable as a side effect.
      if ((affordable = allRequirementsMet()) && Player.current.gold[0] >= goldCost) {
        s.append(j);
        s.append(",");
        forgeCount++;
      }
    }

    String s2 = s.toString();
    s.delete(0, s.length());
    // With no match, forgeIndices keeps its previous contents, and forgeCount 0 is what marks the
    // list empty.
    if (s2 != null && !s2.equals("")) {
      // Second pass parses the text into an array of exact size. Each trailing comma flushes the
      // pending number, so the last one is not lost.
      forgeIndices = new int[forgeCount];
      forgeCount = 0;
      for (int k = 0; k < s2.length(); k++) {
        if (!s2.substring(k, k + 1).equals(",")) {
          s.append(s2.charAt(k));
          continue;
        }
        forgeIndices[forgeCount++] = Integer.parseInt(s.toString());
        s.delete(0, s.length());
      }
    }

    // The rebuilt list may be shorter, so selection returns to the first row of the first page.
    cursor = 0;
    listCursor2 = 0;
  }

  // Collects the indices of all unlocked recipes the player can currently synthesize and afford
  public static void buildSynthList() {
    craftCount = 0;
    StringBuffer s = new StringBuffer();
    for (int j = 0; j < countD; j++) {
      if (isUnlocked(j)) {
        loadGoldCost(j);
        loadItemDescription(j);
        // Leaves canSynthesize holding the last checked recipe's result.
        if ((canSynthesize = hasEnoughProgress(1)) && Player.current.gold[0] >= goldCost) {
          s.append(j);
          s.append(",");
          craftCount++;
        }
      }
    }

    String s2 = s.toString();
    s.delete(0, s.length());
    if (s2 != null && !s2.equals("")) {
      craftList = new int[craftCount];
      craftCount = 0;
      for (int k = 0; k < s2.length(); k++) {
        if (!s2.substring(k, k + 1).equals(",")) {
          s.append(s2.charAt(k));
          continue;
        }
        craftList[craftCount++] = Integer.parseInt(s.toString());
        s.delete(0, s.length());
      }
    }

    // Resets the selection and page because the list was rebuilt.
    cursorColumn = 0;
    pageIndex = 0;
  }

  public static void drawSynthesis(Graphics g) {
    drawTextBox(g, 0, 0, 176, 220, "", 88, false);
    ItemSprites.glyphs.draw(g, 106, 10, 73);
    TextDraw.drawAmount(g, ItemSprites.title, 123, 10, Player.current.gold[0], 9, false, true);
    int j = g.getFont().getHeight();
    int k = g.getFont().charWidth('\u4F60');
    TextDraw.drawText(g, (new StringBuffer()).append(gemName).append("\u5408\u6210").toString(), 88, 20, 17, 0x1007, 0xBDD4C6);
    // Shows the cost for the whole chosen quantity. Affordability above is checked against a
    // single goldCost.
    TextDraw.drawText(g, (new StringBuffer()).append("\u8D39\u7528\uFF1A").append(goldCost * hintX).toString(), 88, 135, 33, 0x1007, 0xFFFFEE);

    int i1;
    int j1;
    switch (attrCount) {
      case 0:
        drawItemGrid(g, -1, 140);
        if (hasEnoughProgress(1) && Player.current.gold[0] >= goldCost) {
          // The number of digits in hintX, used to centre the label and the number and to place
          // the arrows beside it.
          i1 = (new StringBuffer()).append("").append(hintX).toString().length();
          g.setColor(0xFF4F57);
          TextDraw.drawText(g, "\u5408\u6210\u7684\u6570\u91CF\uFF1A", (176 - (i1 + 6) * k - 20) / 2, 50, 20, 0x1007, 0xBDD4C6);
          g.drawString((new StringBuffer()).append("").append(hintX).toString(), (176 + (6 - i1) * k) / 2, 50, 20);
          // The arrows step 3 pixels outward for part of every 5 ticks.
          if (Ticker.tick % 5 < 3) {
            ItemSprites.glyphs.draw(g, (176 + (6 - i1) * k) / 2 - 2, 50 + (j - 10) / 2, -2147483635);
            ItemSprites.glyphs.draw(g, (176 + (6 - i1) * k) / 2 + (k * i1 * 7) / 10, 50 + (j - 10) / 2, 13);
          } else {
            ItemSprites.glyphs.draw(g, (176 + (6 - i1) * k) / 2 - 5, 50 + (j - 10) / 2, -2147483635);
            ItemSprites.glyphs.draw(g, (176 + (6 - i1) * k) / 2 + (k * i1 * 7) / 10 + 3, 50 + (j - 10) / 2, 13);
          }
          Player.current.drawText(g, "\u5DE6\u53F3\u952E\u9009\u62E9\u5408\u6210\u7684\u6570\u91CF\u3002", 156, 199 - j, 0xBDD4C6);
        } else if (!hasEnoughProgress(1)) {
          if (Player.current.gold[0] < goldCost) {
            Player.current.drawText(g, "\u6750\u6599\u4E0D\u8DB3\uFF0C\u91D1\u94B1\u4E0D\u591F\uFF0C\u65E0\u6CD5\u5408\u6210\u3002", 156, 199 - j, 0xFF4F57);
          } else {
            Player.current.drawText(g, "\u6750\u6599\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u5408\u6210\u3002", 156, 199 - j, 0xFF4F57);
          }
          drawUpgradePanel(g, false, true, true, false, 65);
        } else {
          drawUpgradePanel(g, false, true, true, false, 65);
          Player.current.drawText(g, "\u91D1\u94B1\u4E0D\u591F\u3002", 156, 199 - j, 0xFF4F57);
        }
        break;

      case 1:
        drawItemGrid(g, -1, 140);
        drawUpgradePanel(g, false, true, true, false, 65);
        messageBuffer.delete(0, messageBuffer.length());
        messageBuffer.append("\u5408\u6210");
        messageBuffer.append(gemName);
        messageBuffer.append(hintX);
        messageBuffer.append("\u4E2A\uFF0C\u662F\u5426\u786E\u5B9A\uFF1F");
        String s = messageBuffer.toString();
        Player.current.drawText(g, s, 156, 199 - j, 0xBDD4C6);
        // Sets the countdown length for all attempts. With 5 frames and hintX 2, (5 + 3) * 2 - 1 =
        // 15, counting 15 down to 0.
        archiveSelected = ((SpriteSheets.load(26)).getFrame(16) + 3) * hintX - 1;
        break;

      case 2:
        // attrCount 2 runs one countdown over all attempts. Each attempt takes i1 + 3 ticks of
        // archiveSelected % (i1 + 3): phases i1 + 2 down to 3 animate, phase 2 rolls the result,
        // and phases 1 and 0 hold it.
        i1 = SpriteSheets.load(26).getFrame(16);
        if (archiveSelected % (i1 + 3) >= 3) {
          drawUpgradePanel(g, false, false, false, false, 65);
          for (j1 = 0; j1 < i1; j1++) {
            // Draws only the frame whose index matches the phase. With i1 = 5, phase 7 shows frame
            // 0 and phase 3 shows frame 4, so frames play in ascending order as the counter falls.
            if (i1 - (archiveSelected % (i1 + 3)) + 2 == j1) {
              SpriteSheets.load(26).drawFrame(g, 124, 65, 16, j1, 0);
            }
          }

          if (archiveSelected % (i1 + 3) == 3) {
            g.setColor(0xFFFFFF);
            g.fillRect(124, 65, 22, 21);
          }
        } else if (archiveSelected % (i1 + 3) == 2) {
          // flagF keeps the roll so the two hold phases that follow show the same outcome. The
          // roll succeeds when randomInt(10) is below 7.
          if (flagF = TextDraw.randomInt(10) < 7) {
            // A success that fails this check jumps to state 4 and charges nothing for that
            // attempt.
            if (Player.current.hasMaterials(0, drawCounter, 1)) {
              ItemSprites.statusIcon.draw(g, 68, 45, 0);
              drawUpgradePanel(g, true, false, false, false, 65);
              if (hasEnoughProgress(1)) {
                Player.current.setSlotState(itemSlot, 3);
                Player.current.consume(0, drawCounter, 1);
              }
              // Gold is taken only on a successful attempt. A failed roll marks the slot with
              // state 1 and leaves gold untouched.
              Player.current.gold[0] -= goldCost;
              hintY++;
            } else {
              attrCount = 4;
            }
          } else {
            ItemSprites.statusIcon.draw(g, 68, 45, 1);
            drawUpgradePanel(g, false, true, false, true, 65);
            Player.current.setSlotState(itemSlot, 1);
          }
        } else if (archiveSelected % (i1 + 3) < 2) {
          if (flagF) {
            ItemSprites.statusIcon.draw(g, 68, 45, 0);
            drawUpgradePanel(g, true, false, false, false, 65);
          } else {
            ItemSprites.statusIcon.draw(g, 68, 45, 1);
            drawUpgradePanel(g, false, true, false, true, 65);
          }
        }

        // Checked before the decrement, so state 3 is entered on the tick that draws phase 0 of
        // the last attempt.
        if (archiveSelected == 0) {
          attrCount = 3;
        }
        // Total and remaining ticks for the bar, so it fills once across the whole batch.
        drawProgressBar(g, "\u7D20\u6750\u5408\u6210\u4E2D\uFF1A", 150, 134, (i1 + 3) * hintX, archiveSelected);
        archiveSelected--;
        break;

      case 3:
        drawItemGrid(g, -1, 140);
        messageBuffer.delete(0, messageBuffer.length());
        if (hintY > 0) {
          drawUpgradePanel(g, true, false, true, false, 65);
          messageBuffer.append("\u6210\u529F");
          messageBuffer.append(hintY);
          messageBuffer.append("\u6B21\uFF0C");
        } else {
          drawUpgradePanel(g, false, true, false, true, 65);
        }
        // hintX - hintY failures, each counted as one lost item.
        if (hintX > hintY) {
          messageBuffer.append("\u5931\u8D25");
          messageBuffer.append(hintX - hintY);
          messageBuffer.append("\u6B21\uFF0C");
          messageBuffer.append("\u635F\u5931");
          messageBuffer.append(hintX - hintY);
          messageBuffer.append("\u4E2A");
          messageBuffer.append(failItemName);
          messageBuffer.append("\uFF0C");
        }
        messageBuffer.append("\u662F\u5426\u7EE7\u7EED\u5408\u6210\uFF1F");
        Player.current.drawText(g, messageBuffer.toString(), 156, 199 - j, 0xBDD4C6);
        break;

      case 4:
        drawItemGrid(g, -1, 140);
        ItemSprites.statusIcon.draw(g, 68, 45, 1);
        drawUpgradePanel(g, false, true, true, false, 65);
        Player.current.drawText(g, "\u7269\u54C1\u680F\u5DF2\u6EE1\uFF0C\u65E0\u6CD5\u5408\u6210\u3002", 156, 199 - j, 0xFF4F57);
        break;
    }

    drawSideIcons(g, 6, 5);
  }

  private static void drawProgressBar(Graphics g, String s, int i, int j, int k, int l) {
    int kk = ItemLayout.cellSize;
    TextDraw.drawText(g, s, 88, i, 17, 0x120A, 0xBDD4C6);
    // Frame color pulses with the tick counter
    if (Ticker.tick % 6 == 0) {
      g.setColor(0x4D5A54);
    } else if (Ticker.tick % 6 == 1) {
      g.setColor(0x717B76);
    } else if (Ticker.tick % 6 == 2) {
      g.setColor(0x8D9591);
    } else if (Ticker.tick % 6 == 3) {
      g.setColor(0xB2B7B4);
    } else if (Ticker.tick % 6 == 4) {
      g.setColor(0x8D9591);
    } else if (Ticker.tick % 6 == 5) {
      g.setColor(0x717B76);
    }
    g.drawRect(21, i + 3 + kk, 133, 9);
    g.setColor(0);
    g.fillRect(22, i + 4 + kk, 132, 8);
    // Nothing is filled on the first tick, which also avoids dividing by zero when k is 1. Fill
    // width is 130 * (k - 1 - l) / (k - 1): with k = 16 it is 0 at l = 15 and 130 at l = 0.
    if (l < k - 1) {
      g.setColor(231, 189, 152);
      g.drawLine(23, i + 6 + kk, (23 + (130 * (k - 1 - l)) / (k - 1)) - 1, i + 6 + kk);
      g.setColor(0xFF4F57);
      g.fillRect(23, i + 7 + kk, (130 * (k - 1 - l)) / (k - 1), 3);
    }
  }
}
