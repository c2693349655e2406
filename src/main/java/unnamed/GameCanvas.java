package unnamed;

import com.sinaflying.engine.GameMIDlet;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Menus and service screens of the game: the category pages (attributes, items, skills, quests,
 * system), the shop, forge, synthesis and gem inlay services, the skill trainer, the save and load
 * lists, and the loading, prologue, credits and mission review screens, with the key handlers of
 * each. Key handlers take bit flags: 1, 2, 4 and 8 are the directions and 16 confirms.
 *
 * All state is static, so every instance shares the same menu, cursor and save-slot state. Some
 * draw methods also advance that state each time they paint, so painting order matters, and the
 * cached detail text persists between frames. Layout math centers on 176 by 220 pixels.
 *
 * An instance is the splash canvas shown at start; once its frames have run it starts the engine.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String[][] textTable;
    private static String[][] nameTable;
    private static String materialInfo;
    private static String equipInfo;
    private static String itemNames;
    private static String gemInfo;
    private static int equipCount;
    private static int materialCount;
    private static int firstFormulaId;
    public static int formulaCount;
    private static int pageSize;
    public static int cursor;
    private static String itemName;
    private static int[] materialIds;
    private static int[] materialCounts;        // forge material amounts
    private static String[] materialNames;      // forge material names
    private static int equipType;
    // min/max pairs for resistance, defense and life
    private static int rangeBounds[];
    private static final String attrLabels[];
    public static int equipLevel;
    public static int forgeStep;
    public static int sealCount;
    public static boolean inEquipColumn;
    public static int selectedIndex;            // selected inventory slot
    public static int equippedIndex;
    private static int itemsPerPage;
    public static int formulaCursor;
    public static int selectedRecipe;
    public static int lastDrawnItem;
    private static long describedItem;
    private static String materialName;
    private static int requiredMaterialId;
    private static String requiredMaterialName;
    public static int goldCost;
    private static int salePrice;
    private static String cachedName;
    public static int actionCursor;
    public static int itemStep;
    public static int inlayStep;
    public static int holeCursor;
    public static int focusedRow;               // focused attribute row
    public static int menuRow;
    public static int menuPhase;
    public static int volume;
    public static int savedVolume;
    public static int slotCursor;
    public static int currentSlot;
    public static int slotStep;
    private static boolean materialsReady;
    public static int pageIndex;
    private static int pageCount;
    public static int[] pageStartIds;
    private static String cachedDetail;
    public static StringBuffer messageBuffer;
    public static boolean hasMaterials;
    public static int forgePage;
    private static int forgePageCount;
    // the forge or synthesis list that a confirmation step returns to
    public static int previousSubState;
    public static int forgeIndices[];
    public static int forgeCount;
    private static int craftList[];
    private static int craftCount;
    public static int craftAmount;
    public static int craftSuccesses;
    private static boolean craftSucceeded;
    private static boolean equipInlayable;
    private static boolean canInlay;            // can-inlay-gem flag
    public static long inlayEquip;
    private static long inlayGem;
    private static int frameCount;
    private static int scrollX;                 // horizontal scroll offset
    private static String[] attrHints;
    private static int discardCount;
    public static int cursorZone;
    private static final String[] craftHints;
    private static final String[] qualityNames;
    public static int skillTab;
    /**
     * Step of the skill learning panel: 1 while a learn waits for its confirm.
     */
    public static int skillStep;
    public static int messageTimer;
    public static boolean hasMaster;
    public static int cursorRow;
    public static int selectedSkill;
    public static int learnedSkill;
    public static int[] skillCounts;
    public static int[] scrollOffsets;
    private static final int[] skillIconIds;
    private static final int[] colorTable;
    private static String[] archiveNames;
    private static int blinkPhase;
    public static int glyphWidth;
    public static int progressTimer;
    public static int firstGemId;
    public static int lastGemId;
    public static int shopCursor;
    public static int quantity;
    public static int confirmMode;
    public static int feedbackTimer;
    private static int shopItemCount;
    private static int shopPageSize;
    private static int shopPageCount;
    public static int shopPage;
    private static int itemNoticeTimer;
    private static int inlayHole;
    private static int inlayEquipCell;
    private static int inlayGemCell;
    private static int inlayGemId;
    public static int questStep;
    public static int questCursor;
    public static String briefing;
    public static int scrollSpeed;
    public static boolean compact;
    public static int animTick;
    // ── mission review texts ─────────────────────────────
    public static String missionName;
    public static String missionText;
    private static int[] lineStarts;
    // ── splash / integrity data ──────────────────────────
    private static String[] checkValues;
    private static byte[] data;
    private int decodeIndex = 0;
    private int frameDelay;
    private long runLimit;
    private static long elapsed;
    private static MIDlet midlet;
    private Image splashImage;
    private byte formatVersion = 2;
    // RC4
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    // SHA-1
    private int hashH0;
    private int hashH1;
    private int hashH2;
    private int hashH3;
    private int hashH4;
    private long hashBitCount;
    private int hashBufferLength;
    private byte[] hashBuffer;
    private int[] hashWords;
    private static int activation;
    private static int mask0 = 19526;
    private static long mask1 = -531976851;
    private static int mask2 = -746064438;
    private static long mask3 = 1402502940;
    private static int mask4 = 333655046;
    private static long mask5 = -745015639;
    private static int mask6 = 91076407;
    private static long expectedHash7 = -500986963;
    private static int mask8 = 3172254;
    private static long mask9 = -1938690742;
    private static int mask10 = -745015639;
    private static long mask11 = -500986963;
    private static int mask12 = 466668252;
    private static long mask13 = -745015639;
    private static int expectedHash14 = 19526;
    private static long expectedHash15 = -598366446;
    private static int mask16 = -108681091;
    private static long mask17 = 183730398;
    private static int mask18 = -380046988;
    private static long mask19 = -93731927;

    static {
        checkValues = new String[20];
        data = new byte[3213];
        activation = 0;
        pageSize = 10;
        materialIds = new int[3];
        materialCounts = new int[3];
        materialNames = new String[3];
        rangeBounds = new int[6];
        attrLabels = new String[] { "抗性", "防御", "生命" };
        itemsPerPage = 10;
        cachedName = "";
        pageIndex = 0;
        messageBuffer = new StringBuffer("");
        forgePage = 0;
        frameCount = 0;
        scrollX = 0;
        attrHints = new String[] { "力量：关系到角色的攻击力、回复、元神。",
                "体魄：关系到角色的防御力和生命值。",
                "灵性：关系到角色的会心和抗性。" };
        craftHints = new String[] { "用于制造武器。", "用于制造防具。",
                "用于镶嵌武器。", "用于镶嵌防具。",
                "增加武器跟防具插槽的数量。" };
        qualityNames = new String[] { "残缺", "粗糙", "普通", "精良", "完美" };
        skillCounts = new int[3];
        scrollOffsets = new int[3];
        skillIconIds = new int[] { 0, 0, 1, 1, 2, 3, 3, 3, 4, 4, 4, 4, 4, 5, 6, 6, 6, 7, 7, 7,
                7, 7, 8, 9, 10, 10, 11, 11, 11, 11, 11, 12, 13, 14, 15 };
        colorTable = new int[] { 12686600, 16777198, 5463128 };
        archiveNames = new String[] { "存档一", "存档二", "存档三" };
        blinkPhase = 0;
        itemNoticeTimer = 0;
        briefing = "";
        scrollSpeed = 0;
        animTick = 0;
        missionName = "";
        missionText = "";
        lineStarts = new int[10];
        Object unusedRef = null;
        byte[] scratch = new byte[3213];
        try {
            // Any exception here, including the one a null stream raises when the resource is
            // absent, is swallowed, so class initialisation always completes.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception e) {
        }
    }

    public static void loadEquipInfo() {
        // The four strings are read in a fixed order (materials, equipment, item names, extras),
        // and every count below is taken from them, so they must be read first.
        InputStream in = ByteReader.open("/res/equipInfo.bin", 0);
        DataInputStream dis = new DataInputStream(in);

        try {
            materialInfo = readString(dis);
            equipInfo = readString(dis);
            itemNames = readString(dis);
            gemInfo = readString(dis);
            dis.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        equipCount = countTokens(equipInfo, ";");
        materialCount = countTokens(materialInfo, ";");
        firstFormulaId = findFirstUnlocked(true);
        formulaCount = countUnlocked();
        selectedRecipe = firstFormulaId;
        // The first extra entry keeps its id in the top byte, and the shift is signed. For example
        // 0x05000000 gives 5, and with 3 entries lastGemId is 7, so the extra ids must be
        // contiguous.
        firstGemId = Integer.parseInt(getToken(0, gemInfo, ";")) >> 24;
        lastGemId = firstGemId + countTokens(gemInfo, ";") - 1;
        StringTable table = StringTable.getInstance();
        // Each load of the same file is followed by its own readStringTable call, so textTable holds
        // section 9 and nameTable holds section 15.
        table.load("/res/string.bin", 9);
        textTable = StringTable.readStringTable();
        table.load("/res/string.bin", 15);
        nameTable = StringTable.readStringTable();
    }

    // reads a length-prefixed UTF-8 string
    private static String readString(DataInputStream dis) {
        String str = null;

        try {
            // The length is a big-endian int. On any exception the stack trace is printed and null
            // is returned.
            byte[] bytes = new byte[dis.readInt()];
            dis.readFully(bytes);
            str = new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    private static void selectEquip(int index) {
        // Equipment fields are comma-separated: 0 name, 2 value for getIconValue, 3 category, 4
        // type, 5 level, 6 cost, 8 to 10 resistance, defense and life ranges, 11 to 13 slots.
        String entry = getToken(index, equipInfo, ";");

        for (int i = 0; i < 3; i++) {
            // Both bounds are reset first, so a missing field leaves the pair at 0/0 instead of
            // the previous equipment's values.
            rangeBounds[i * 2] = 0;
            rangeBounds[i * 2 + 1] = 0;
            String range = getToken(i + 8, entry, ",");

            if (range != null) {
                int dashPos = range.indexOf("-");

                switch (dashPos) {
                case -1:
                    // A value without a dash is fixed, e.g. "15" gives min 15 and max 15, while
                    // "12-30" gives 12 and 30.
                    rangeBounds[i * 2] = rangeBounds[i * 2 + 1] = Integer.parseInt(range);
                    break;

                default:
                    rangeBounds[i * 2] = Integer.parseInt(range.substring(0, dashPos));
                    rangeBounds[i * 2 + 1] = Integer.parseInt(range.substring(dashPos + 1));
                    break;
                }
            }
        }

        parseHeader(entry);
        parseSlots(entry);
    }

    // each slot value packs the material id in the high bits and its count in the low 4 bits
    private static void parseSlots(String entry) {
        for (int i = 0; i < 3; i++) {
            String item = getToken(i + 11, entry, ",");

            if (item != null) {
                // For example 53 (0x35) gives id 3 with count 5. The id also indexes itemNames
                // for the material's name.
                materialIds[i] = Integer.parseInt(item) >> 4;
                materialCounts[i] = Integer.parseInt(item) & 0xf;
                materialNames[i] = getToken(materialIds[i], itemNames, ";");
            } else {
                // An empty slot is marked with id 0, count 0 and a null name.
                materialIds[i] = 0;
                materialCounts[i] = 0;
                materialNames[i] = null;
            }
        }
    }

    private static void parseHeader(String entry) {
        itemName = getToken(0, entry, ",");
        equipType = Integer.parseInt(getToken(4, entry, ","));
        equipLevel = Integer.parseInt(getToken(5, entry, ","));
    }

    public static void loadEquipCost(int index) {
        goldCost = Integer.parseInt(getToken(6, getToken(index, equipInfo, ";"), ","));
    }

    public static int getIconValue(int type, int index) {
        int ret = 0;
        switch (type) {
        case 0:
        case 2:
            // The unsigned shift keeps only the top byte, giving 0 to 255, e.g. 0x0A000000 gives
            // 10. Unknown types return 0.
            ret = Integer.parseInt(getToken(0, getToken(index, materialInfo, ";"), ",")) >>> 24;
            break;

        case 1:
            ret = Integer.parseInt(getToken(2, getToken(index, equipInfo, ";"), ","));
            break;

        default:
            break;
        }

        return ret;
    }

    public static int getEquipCategory(int index) {
        return Integer.parseInt(getToken(3, getToken(index, equipInfo, ";"), ","));
    }

    public static int getMinLife(int index) {
        // Index -1 stands for no equipment and yields 0.
        if (index == -1) {
            return 0;
        }
        int ret = 0;
        String item = getToken(10, getToken(index, equipInfo, ";"), ",");
        if (item != null) {
            int dashPos = item.indexOf("-");
            // Only the lower bound of an "a-b" range is used. A missing field gives 0.
            String value = dashPos == -1 ? item : item.substring(0, dashPos);
            ret = Integer.parseInt(value);
        }

        return ret;
    }

    public static int getMinDefense(int index) {
        if (index == -1) {
            return 0;
        }
        int ret = 0;
        String item = getToken(9, getToken(index, equipInfo, ";"), ",");
        if (item != null) {
            int dashPos = item.indexOf("-");
            String value = dashPos == -1 ? item : item.substring(0, dashPos);
            ret = Integer.parseInt(value);
        }

        return ret;
    }

    public static int getMinResistance(int index) {
        if (index == -1) {
            return 0;
        }
        int ret = 0;
        String item = getToken(8, getToken(index, equipInfo, ";"), ",");
        if (item != null) {
            int dashPos = item.indexOf("-");
            String value = dashPos == -1 ? item : item.substring(0, dashPos);
            ret = Integer.parseInt(value);
        }

        return ret;
    }

    // the packed value holds the name index in bits 16-23 and the required material (plus one) in bits 8-15
    private static void loadMaterialNames(int index) {
        int val = Integer.parseInt(getToken(0, getToken(index, materialInfo, ";"), ","));
        materialName = getToken(val >> 16 & 0xff, itemNames, ";");
        // For example 0x00070300 gives name index 7 and required entry 3 - 1 = 2. When the field
        // is zero, requiredMaterialName keeps its previous value.
        requiredMaterialId = val >> 8 & 0xff;
        if (requiredMaterialId != 0) {
            // The pre-decrement leaves requiredMaterialId zero-based after this call.
            int requiredVal = Integer.parseInt(getToken(0, getToken(--requiredMaterialId, materialInfo, ";"), ","));
            requiredMaterialName = getToken(requiredVal >> 16 & 0xff, itemNames, ";");
        }
    }

    public static void loadMaterialCost(int index) {
        goldCost = Integer.parseInt(getToken(1, getToken(index, materialInfo, ";"), ","));
    }

    // loads the equipment entry for the forge confirmation: name, level, materials, cost and
    // whether the materials are there
    public static void selectItem(int index) {
        selectEquip(index);
        loadEquipCost(index);
        hasMaterials = allRequirementsMet();
    }

    // loads the synthesis entry for the craft confirmation: names and cost
    public static void selectRecipe(int index) {
        loadMaterialNames(index);
        loadMaterialCost(index);
    }

    public static void drawFormulaList(Graphics g) {
        drawTextBox(g, 0, 0, 176, 220, "合成", 88, false);
        int y = 20;
        GameScene.buttonSprite.drawSprite(g, 106, 10, 73);
        RandomSource.drawNumber(g, GameScene.hudFrameSprite, 123, 10, Sprite.sharedInstance.money[0], 9, false, true);
        int rowHeight = GameScreen.fontHeight;
        // This is how many rows fit between the header and the description. With rowHeight 16 it
        // is (180 - 32 - 20) / 16 = 8, and 17 formulas then give (16 / 8) + 1 = 3 pages.
        itemsPerPage = (180 - rowHeight * 2 - 20) / rowHeight;
        pageCount = (formulaCount - 1) / itemsPerPage + 1;
        if (pageIndex == 0) {
            // A later page starts from the previous page's slot, which the row loop below advanced
            // past that page's last row. That page must have been drawn before this one for the
            // slot to hold the right id.
            pageStartIds[pageIndex] = firstFormulaId;
        } else {
            pageStartIds[pageIndex] = pageStartIds[pageIndex - 1];
        }

        // This centres icon frame 13 vertically within a row.
        int iconOffset = (rowHeight - GameScene.buttonSprite.getRegionHeight(13)) / 2;

        // The row count only bounds the loop. The ids come from pageStartIds[pageIndex], which moves
        // forward one formula per row.
        for (int row = pageIndex * itemsPerPage; row < Math.min((pageIndex + 1) * itemsPerPage, formulaCount); row++) {
            loadMaterialCost(pageStartIds[pageIndex]);
            int id = pageStartIds[pageIndex];
            materialName = getToken(id, itemNames, ";");
            loadMaterialNames(id);
            materialsReady = hasRequiredMaterial(1);
            // The first colour is used only when both the materials check and the player's first
            // currency cover the cost.
            g.setColor(materialsReady && Sprite.sharedInstance.money[0] >= goldCost ? 6879103 : 7172713);
            g.drawString(materialName, 20, y, 20);
            if (row == formulaCursor) {
                GameScene.buttonSprite.drawSprite(g, 10, y + iconOffset, 13);
                // selectedRecipe changes only when the cursor row lies on this page.
                selectedRecipe = pageStartIds[pageIndex];
            }

            // skip ahead to the next id that is a formula
            int step;
            // The loop runs until isUnlocked accepts an id, so ids that are not formulas are
            // skipped.
            for (step = 1; !isUnlocked(pageStartIds[pageIndex] + step); step++) {
            }

            pageStartIds[pageIndex] += step;
            y += rowHeight;
        }

        int contentEnd = y;
        g.setColor(2311738);
        g.drawLine(161, 20, 165, 20);
        g.drawLine(161, contentEnd, 165, contentEnd);
        g.drawLine(163, 20, 163, contentEnd);
        g.setColor(5143917);
        int itemsInPage;
        if (pageIndex != pageCount - 1) {
            itemsInPage = itemsPerPage;
        } else {
            // A remainder of 0 means the last page is full.
            itemsInPage = formulaCount % itemsPerPage;
            if (itemsInPage == 0) {
                itemsInPage = itemsPerPage;
            }
        }

        if (itemsInPage != 1) {
            // The thumb moves from 21 down to contentEnd - 7. With 8 rows of 16 (contentEnd 148)
            // and the cursor on row 3 it sits at 21 + 120 * 3 / 7 = 72, and on row 7 at 141.
            g.fillRect(162, 21 + (contentEnd - 20 - 8) * (formulaCursor % itemsPerPage) / (itemsInPage - 1), 3, 7);
        } else {
            // A single row gets a fixed thumb, which also avoids dividing by itemsInPage - 1 = 0.
            g.fillRect(162, 21, 3, 10);
        }

        // The row loop left these fields describing the last drawn row, so they are reloaded for
        // the selected id.
        loadMaterialNames(selectedRecipe);
        loadMaterialCost(selectedRecipe);
        materialsReady = hasRequiredMaterial(1);
        // The description text is rebuilt only when the selection changes. lastDrawnItem caches
        // which id it belongs to.
        if (selectedRecipe != lastDrawnItem) {
            StringBuffer sb = new StringBuffer();
            sb.append(materialName);
            sb.append("，需要");
            sb.append(requiredMaterialName);
            sb.append("3个");
            sb.append("，需要金钱");
            sb.append(goldCost);
            sb.append("。");
            cachedDetail = sb.toString();
            lastDrawnItem = selectedRecipe;
        }

        Sprite.sharedInstance.drawMessage(g, cachedDetail, 136, 170, 16762738);
        RandomSource.drawText(g, new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString(), 88, 190, 17, 7949, 16731991);
        int arrowY = iconOffset + 190;
        // The arrows switch position every 3 frames, sitting nearer the centre on frames where
        // frames % 6 is 3, 4 or 5.
        if (GameScreen2.frameCounter % 6 > 2) {
            GameScene.buttonSprite.drawSprite(g, 65, arrowY, -2147483635);
            GameScene.buttonSprite.drawSprite(g, 111, arrowY, 13);
        } else {
            GameScene.buttonSprite.drawSprite(g, 62, arrowY, -2147483635);
            GameScene.buttonSprite.drawSprite(g, 114, arrowY, 13);
        }

        RandomSource.drawText(g, "0键切换素材列表。", 88, 170 - rowHeight, 17, 7949, 6609794);
        drawSideIcons(g, 4, 5);
    }

    public static void drawMaterialList(Graphics g) {
        drawTextBox(g, 0, 0, 176, 220, "合成", 88, false);
        int y = 20;
        GameScene.buttonSprite.drawSprite(g, 106, 10, 73);
        RandomSource.drawNumber(g, GameScene.hudFrameSprite, 123, 10, Sprite.sharedInstance.money[0], 9, false, true);
        int rowHeight = GameScreen.fontHeight;

        // With no ids the list, scrollbar and page counter are skipped, and the left soft key is
        // drawn as -1 instead of 4.
        if (craftCount == 0) {
            RandomSource.drawText(g, "没有可以合成的素材。", 88, 110, 33, 7949, 16731991);
            RandomSource.drawText(g, "0键切换素材列表。", 88, 170 - rowHeight, 17, 7949, 6609794);
            drawSideIcons(g, -1, 5);
            return;
        }

        itemsPerPage = (180 - rowHeight * 2 - 20) / rowHeight;
        pageCount = (craftCount - 1) / itemsPerPage + 1;
        int iconOffset = (rowHeight - GameScene.buttonSprite.getRegionHeight(13)) / 2;

        for (int row = pageIndex * itemsPerPage; row < Math.min((pageIndex + 1) * itemsPerPage, craftCount); row++) {
            // Unlike the formula list, rows map directly to craftList, so pages can be drawn in
            // any order.
            int id = craftList[row];
            loadMaterialCost(id);
            materialName = getToken(id, itemNames, ";");
            loadMaterialNames(id);
            materialsReady = hasRequiredMaterial(1);
            g.setColor(materialsReady && Sprite.sharedInstance.money[0] >= goldCost ? 6879103 : 7172713);
            g.drawString(materialName, 20, y, 20);
            if (row == formulaCursor) {
                GameScene.buttonSprite.drawSprite(g, 10, y + iconOffset, 13);
                selectedRecipe = craftList[row];
            }
            y += rowHeight;
        }

        int contentEnd = y;
        g.setColor(2311738);
        g.drawLine(161, 20, 165, 20);
        g.drawLine(161, contentEnd, 165, contentEnd);
        g.drawLine(163, 20, 163, contentEnd);
        g.setColor(5143917);
        int itemsInPage;
        if (pageIndex != pageCount - 1) {
            itemsInPage = itemsPerPage;
        } else {
            itemsInPage = craftCount % itemsPerPage;
            if (itemsInPage == 0) {
                itemsInPage = itemsPerPage;
            }
        }

        if (itemsInPage != 1) {
            // The same thumb formula as the formula list, based on craftCount.
            g.fillRect(162, 21 + (contentEnd - 20 - 8) * (formulaCursor % itemsPerPage) / (itemsInPage - 1), 3, 7);
        } else {
            g.fillRect(162, 21, 3, 10);
        }

        loadMaterialNames(selectedRecipe);
        loadMaterialCost(selectedRecipe);
        materialsReady = hasRequiredMaterial(1);
        if (selectedRecipe != lastDrawnItem) {
            StringBuffer sb = new StringBuffer();
            sb.append(materialName);
            sb.append("，需要");
            sb.append(requiredMaterialName);
            sb.append("3个");
            sb.append("，需要金钱");
            sb.append(goldCost);
            sb.append("。");
            cachedDetail = sb.toString();
            lastDrawnItem = selectedRecipe;
        }

        Sprite.sharedInstance.drawMessage(g, cachedDetail, 136, 170, 16762738);
        RandomSource.drawText(g, new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString(), 88, 190, 17, 7949, 16731991);
        int arrowY = iconOffset + 190;
        if (GameScreen2.frameCounter % 6 > 2) {
            GameScene.buttonSprite.drawSprite(g, 65, arrowY, -2147483635);
            GameScene.buttonSprite.drawSprite(g, 111, arrowY, 13);
        } else {
            GameScene.buttonSprite.drawSprite(g, 62, arrowY, -2147483635);
            GameScene.buttonSprite.drawSprite(g, 114, arrowY, 13);
        }

        RandomSource.drawText(g, "0键切换素材列表。", 88, 170 - rowHeight, 17, 7949, 6609794);
        drawSideIcons(g, 4, 5);
    }

  public static void drawForgeRecipes(Graphics g) {
    drawTextBox(g, 0, 0, 176, 220, "\u94F8\u9020", 88, false);
    int y = 20;
    GameScene.buttonSprite.drawSprite(g, 106, 10, 73);
    RandomSource.drawNumber(g, GameScene.hudFrameSprite, 123, 10, Sprite.sharedInstance.money[0], 9, false, true);
    int rowHeight = GameScreen.fontHeight;
    // Rows per page from the cell height. With rowHeight = 16, (180 - 32 - 20) / 16 = 8.
    pageSize = (180 - (rowHeight << 1) - 20) / rowHeight;
    // Ceiling division. 17 items give 3 pages. 0 items still give 1, because -1 / 8 truncates to
    // 0.
    forgePageCount = ((equipCount - 1) / pageSize) + 1;

    int iconOffset = (rowHeight - GameScene.buttonSprite.getRegionWidth(13)) / 2;
    for (int row = forgePage * pageSize; row < Math.min((forgePage + 1) * pageSize, equipCount); row++) {
      String entry = getToken(row, equipInfo, ";");
      parseHeader(entry);
      parseSlots(entry);
      loadEquipCost(row);
      hasMaterials = allRequirementsMet();
      g.setColor(hasMaterials && Sprite.sharedInstance.money[0] >= goldCost ? 0x68F77F : 0x6D7269);
      String kindName = equipType == 0 ? "\u6B66\u5668" : "\u9632\u5177";
      g.drawString((new StringBuffer()).append(itemName).append("\uFF0C").append(equipLevel).append("\u7EA7").append(kindName).toString(), 20, y, 20);
      if (row == cursor) {
        GameScene.buttonSprite.drawSprite(g, 10, y + iconOffset, 13);
      }
      y += rowHeight;
    }

    // The loop loaded each visible row in turn, so the entry at cursor is loaded again before the
    // selection's details are drawn.
    loadEquipCost(cursor);
    int contentEnd = y;
    g.setColor(0x23463A);
    g.drawLine(161, 20, 165, 20);
    g.drawLine(161, contentEnd, 165, contentEnd);
    g.drawLine(163, 20, 163, contentEnd);
    g.setColor(0x4E7D6D);
    int itemsInPage = 0;
    if (forgePage != forgePageCount - 1) {
      itemsInPage = pageSize;
    } else {
      // Row count of the last page. 17 items at 8 per page leave 1 row, and an exact multiple
      // counts as a full page.
      itemsInPage = equipCount % pageSize;
      if (itemsInPage == 0) itemsInPage = pageSize;
    }
    if (itemsInPage != 1) {
      // Spreads the thumb over itemsInPage - 1 steps so the last row's thumb ends at the list bottom. With
      // rowHeight = 16 and 8 rows, contentEnd = 148 and row 7 gives 21 + 120 = 141, a 7-pixel thumb reaching 148.
      // A one-row page takes the else branch, which avoids dividing by zero.
      g.fillRect(162, 21 + ((contentEnd - 20 - 8) * (cursor % pageSize)) / (itemsInPage - 1), 3, 7);
    } else {
      g.fillRect(162, 21, 3, 10);
    }
    selectEquip(cursor);
    hasMaterials = allRequirementsMet();
    // The detail text is rebuilt only when the selection changes
    if (cursor != lastDrawnItem) {
      StringBuffer sb = new StringBuffer();
      sb.append(itemName);
      sb.append("\uFF0C");
      if (equipType == 0) {
        sb.append("\u653B\u51FB");
        sb.append(rangeBounds[4]);
        sb.append("-");
        sb.append(rangeBounds[5]);
        sb.append("\uFF0C");
        sb.append("\u4F1A\u5FC3");
        sb.append(rangeBounds[0]);
        sb.append("-");
        sb.append(rangeBounds[1]);
        sb.append("\uFF0C");
      } else {
        for (int i = 0; i < attrLabels.length; i++) {
          if (rangeBounds[i << 1] != 0) {
            sb.append(attrLabels[i]);
            sb.append(rangeBounds[i << 1]);
            if (rangeBounds[i << 1] != rangeBounds[(i << 1) + 1]) {
              sb.append("-");
              sb.append(rangeBounds[(i << 1) + 1]);
            }
            sb.append("\uFF0C");
          }
        }
      }
      int listed = 0;
      for (int i = 0; i < 3; i++) {
        if (materialCounts[i] != 0) {
          listed++;
          if (listed == 1) {
            sb.append("\u9700\u8981");
          }
          sb.append(materialNames[i]);
          sb.append(materialCounts[i]);
          sb.append("\u4E2A");
          sb.append("\uFF0C");
        }
      }
      sb.append((new StringBuffer()).append("\u9700\u8981\u91D1\u94B1").append(goldCost).toString());
      sb.append("\u3002");
      cachedDetail = sb.toString();
      lastDrawnItem = cursor;
    }
    // Drawn every frame from the cache, so the text is built once per selection.
    Sprite.sharedInstance.drawMessage(g, cachedDetail, 156, 170, 0xFFC772);
    RandomSource.drawText(g, "0\u952E\u5207\u6362\u88C5\u5907\u5217\u8868\u3002", 88, 170 - rowHeight, 17, 0x1F0D, 0x64DB82);
    RandomSource.drawText(g, (new StringBuffer()).append(forgePage + 1).append("/").append(forgePageCount).toString(), 88, 190, 17, 0x1F0D, 0xFF4F57);
    int arrowY = 190 + iconOffset;
    // The page arrows shift 3 pixels inward for half of each 6-tick cycle.
    if (GameScreen2.frameCounter % 6 > 2) {
      GameScene.buttonSprite.drawSprite(g, 65, arrowY, -2147483635);
      GameScene.buttonSprite.drawSprite(g, 111, arrowY, 13);
    } else {
      GameScene.buttonSprite.drawSprite(g, 62, arrowY, -2147483635);
      GameScene.buttonSprite.drawSprite(g, 114, arrowY, 13);
    }
    drawSideIcons(g, 4, 5);
  }

  public static void drawForgeEquipment(Graphics g) {
    drawTextBox(g, 0, 0, 176, 220, "", 88, false);
    int y = 20;
    GameScene.buttonSprite.drawSprite(g, 106, 10, 73);
    RandomSource.drawNumber(g, GameScene.hudFrameSprite, 123, 10, Sprite.sharedInstance.money[0], 9, false, true);
    int rowHeight = GameScreen.fontHeight;
    // An empty list returns here, before pageSize is computed and before forgeIndices[cursor] is
    // read.
    if (forgeCount == 0) {
      RandomSource.drawText(g, "\u6CA1\u6709\u53EF\u4EE5\u94F8\u9020\u7684\u88C5\u5907\u3002", 88, 110, 33, 0x1F0D, 0xFF4F57);
      RandomSource.drawText(g, "0\u952E\u5207\u6362\u88C5\u5907\u5217\u8868\u3002", 88, 170 - rowHeight, 17, 0x1F0D, 0x64DB82);
      drawSideIcons(g, -1, 5);
      return;
    }
    pageSize = (180 - (rowHeight << 1) - 20) / rowHeight;
    forgePageCount = ((forgeCount - 1) / pageSize) + 1;

    int iconOffset = (rowHeight - GameScene.buttonSprite.getRegionWidth(13)) / 2;
    for (int row = forgePage * pageSize; row < Math.min((forgePage + 1) * pageSize, forgeCount); row++) {
      String entry = getToken(forgeIndices[row], equipInfo, ";");
      parseHeader(entry);
      parseSlots(entry);
      loadEquipCost(forgeIndices[row]);
      hasMaterials = allRequirementsMet();
      g.setColor(hasMaterials && Sprite.sharedInstance.money[0] >= goldCost ? 0x68F77F : 0x6D7269);
      String kindName = equipType == 0 ? "\u6B66\u5668" : "\u9632\u5177";
      g.drawString((new StringBuffer()).append(itemName).append("\uFF0C").append(equipLevel).append("\u7EA7").append(kindName).toString(), 20, y, 20);
      if (row == cursor) {
        GameScene.buttonSprite.drawSprite(g, 10, y + iconOffset, 13);
      }
      y += rowHeight;
    }

    loadEquipCost(forgeIndices[cursor]);
    int contentEnd = y;
    g.setColor(0x23463A);
    g.drawLine(161, 20, 165, 20);
    g.drawLine(161, contentEnd, 165, contentEnd);
    g.drawLine(163, 20, 163, contentEnd);
    g.setColor(0x4E7D6D);
    int itemsInPage = 0;
    if (forgePage != forgePageCount - 1) {
      itemsInPage = pageSize;
    } else {
      itemsInPage = forgeCount % pageSize;
      if (itemsInPage == 0) itemsInPage = pageSize;
    }
    if (itemsInPage != 1) {
      g.fillRect(162, 21 + ((contentEnd - 20 - 8) * (cursor % pageSize)) / (itemsInPage - 1), 3, 7);
    } else {
      // One-row page: a 10-pixel thumb centred on the row, e.g. at y = 24 when rowHeight is 16.
      g.fillRect(162, 21 + (rowHeight / 2) - 5, 3, 10);
    }
    selectEquip(forgeIndices[cursor]);
    hasMaterials = allRequirementsMet();
    // The cache is keyed by item index, the same key the recipe view uses, so switching views
    // keeps a matching cached text.
    if (forgeIndices[cursor] != lastDrawnItem) {
      StringBuffer sb = new StringBuffer();
      sb.append(itemName);
      sb.append("\uFF0C");
      if (equipType == 0) {
        sb.append("\u653B\u51FB");
        sb.append(rangeBounds[4]);
        sb.append("-");
        sb.append(rangeBounds[5]);
        sb.append("\uFF0C");
        sb.append("\u4F1A\u5FC3");
        sb.append(rangeBounds[0]);
        sb.append("-");
        sb.append(rangeBounds[1]);
        sb.append("\uFF0C");
      } else {
        for (int i = 0; i < attrLabels.length; i++) {
          if (rangeBounds[i << 1] != 0) {
            sb.append(attrLabels[i]);
            sb.append(rangeBounds[i << 1]);
            if (rangeBounds[i << 1] != rangeBounds[(i << 1) + 1]) {
              sb.append("-");
              sb.append(rangeBounds[(i << 1) + 1]);
            }
            sb.append("\uFF0C");
          }
        }
      }
      int listed = 0;
      for (int i = 0; i < 3; i++) {
        if (materialCounts[i] != 0) {
          listed++;
          if (listed == 1) {
            sb.append("\u9700\u8981");
          }
          sb.append(materialNames[i]);
          sb.append(materialCounts[i]);
          sb.append("\u4E2A");
          sb.append("\uFF0C");
        }
      }
      sb.append((new StringBuffer()).append("\u9700\u8981\u91D1\u94B1").append(goldCost).toString());
      cachedDetail = sb.toString();
      lastDrawnItem = forgeIndices[cursor];
    }
    Sprite.sharedInstance.drawMessage(g, cachedDetail, 156, 170, 0xFFC772);
    RandomSource.drawText(g, "0\u952E\u5207\u6362\u88C5\u5907\u5217\u8868\u3002", 88, 170 - rowHeight, 17, 0x1F0D, 0x64DB82);
    RandomSource.drawText(g, (new StringBuffer()).append(forgePage + 1).append("/").append(forgePageCount).toString(), 88, 190, 17, 0x1F0D, 0xFF4F57);
    int arrowY = 190 + iconOffset;
    if (GameScreen2.frameCounter % 6 > 2) {
      GameScene.buttonSprite.drawSprite(g, 65, arrowY, -2147483635);
      GameScene.buttonSprite.drawSprite(g, 111, arrowY, 13);
    } else {
      GameScene.buttonSprite.drawSprite(g, 62, arrowY, -2147483635);
      GameScene.buttonSprite.drawSprite(g, 114, arrowY, 13);
    }
    drawSideIcons(g, 4, 5);
  }

  // Collects the indices of all equipment the player can currently forge and afford
  public static void buildForgeList() {
    forgeCount = 0;
    StringBuffer sb = new StringBuffer();
    // First pass records qualifying indices as comma-terminated text. This is needed because the
    // array size is unknown until the count is done.
    for (int j = 0; j <= equipCount - 1; j++) {
      parseSlots(getToken(j, equipInfo, ";"));
      loadEquipCost(j);
      // Stores the last checked entry's result in hasMaterials as a side effect.
      if ((hasMaterials = allRequirementsMet()) && Sprite.sharedInstance.money[0] >= goldCost) {
        sb.append(j);
        sb.append(",");
        forgeCount++;
      }
    }

    String idText = sb.toString();
    sb.delete(0, sb.length());
    // With no match, forgeIndices keeps its previous contents, and forgeCount 0 is what marks the
    // list empty.
    if (idText != null && !idText.equals("")) {
      // Second pass parses the text into an array of exact size. Each trailing comma flushes the
      // pending number, so the last one is not lost.
      forgeIndices = new int[forgeCount];
      forgeCount = 0;
      for (int k = 0; k < idText.length(); k++) {
        if (!idText.substring(k, k + 1).equals(",")) {
          sb.append(idText.charAt(k));
          continue;
        }
        forgeIndices[forgeCount++] = Integer.parseInt(sb.toString());
        sb.delete(0, sb.length());
      }
    }

    // The rebuilt list may be shorter, so selection returns to the first row of the first page.
    cursor = 0;
    forgePage = 0;
  }

  // Collects the indices of all unlocked recipes the player can currently synthesize and afford
  public static void buildSynthList() {
    craftCount = 0;
    StringBuffer sb = new StringBuffer();
    for (int j = 0; j < materialCount; j++) {
      if (isUnlocked(j)) {
        loadMaterialCost(j);
        loadMaterialNames(j);
        // Leaves materialsReady holding the last checked recipe's result.
        if ((materialsReady = hasRequiredMaterial(1)) && Sprite.sharedInstance.money[0] >= goldCost) {
          sb.append(j);
          sb.append(",");
          craftCount++;
        }
      }
    }

    String idText = sb.toString();
    sb.delete(0, sb.length());
    if (idText != null && !idText.equals("")) {
      craftList = new int[craftCount];
      craftCount = 0;
      for (int k = 0; k < idText.length(); k++) {
        if (!idText.substring(k, k + 1).equals(",")) {
          sb.append(idText.charAt(k));
          continue;
        }
        craftList[craftCount++] = Integer.parseInt(sb.toString());
        sb.delete(0, sb.length());
      }
    }

    // Resets the selection and page because the list was rebuilt.
    formulaCursor = 0;
    pageIndex = 0;
  }

  public static void drawSynthesis(Graphics g) {
    drawTextBox(g, 0, 0, 176, 220, "", 88, false);
    GameScene.buttonSprite.drawSprite(g, 106, 10, 73);
    RandomSource.drawNumber(g, GameScene.hudFrameSprite, 123, 10, Sprite.sharedInstance.money[0], 9, false, true);
    int fontH = g.getFont().getHeight();
    int charWidth = g.getFont().charWidth('\u4F60');
    RandomSource.drawText(g, (new StringBuffer()).append(materialName).append("\u5408\u6210").toString(), 88, 20, 17, 0x1007, 0xBDD4C6);
    // Shows the cost for the whole chosen quantity. Affordability above is checked against a
    // single goldCost.
    RandomSource.drawText(g, (new StringBuffer()).append("\u8D39\u7528\uFF1A").append(goldCost * craftAmount).toString(), 88, 135, 33, 0x1007, 0xFFFFEE);

    int count;
    int frame;
    switch (forgeStep) {
      case 0:
        drawItemGrid(g, -1, 140);
        if (hasRequiredMaterial(1) && Sprite.sharedInstance.money[0] >= goldCost) {
          // The number of digits in craftAmount, used to centre the label and the number and to place
          // the arrows beside it.
          count = (new StringBuffer()).append("").append(craftAmount).toString().length();
          g.setColor(0xFF4F57);
          RandomSource.drawText(g, "\u5408\u6210\u7684\u6570\u91CF\uFF1A", (176 - (count + 6) * charWidth - 20) / 2, 50, 20, 0x1007, 0xBDD4C6);
          g.drawString((new StringBuffer()).append("").append(craftAmount).toString(), (176 + (6 - count) * charWidth) / 2, 50, 20);
          // The arrows step 3 pixels outward for part of every 5 ticks.
          if (GameScreen2.frameCounter % 5 < 3) {
            GameScene.buttonSprite.drawSprite(g, (176 + (6 - count) * charWidth) / 2 - 2, 50 + (fontH - 10) / 2, -2147483635);
            GameScene.buttonSprite.drawSprite(g, (176 + (6 - count) * charWidth) / 2 + (charWidth * count * 7) / 10, 50 + (fontH - 10) / 2, 13);
          } else {
            GameScene.buttonSprite.drawSprite(g, (176 + (6 - count) * charWidth) / 2 - 5, 50 + (fontH - 10) / 2, -2147483635);
            GameScene.buttonSprite.drawSprite(g, (176 + (6 - count) * charWidth) / 2 + (charWidth * count * 7) / 10 + 3, 50 + (fontH - 10) / 2, 13);
          }
          Sprite.sharedInstance.drawMessage(g, "\u5DE6\u53F3\u952E\u9009\u62E9\u5408\u6210\u7684\u6570\u91CF\u3002", 156, 199 - fontH, 0xBDD4C6);
        } else if (!hasRequiredMaterial(1)) {
          if (Sprite.sharedInstance.money[0] < goldCost) {
            Sprite.sharedInstance.drawMessage(g, "\u6750\u6599\u4E0D\u8DB3\uFF0C\u91D1\u94B1\u4E0D\u591F\uFF0C\u65E0\u6CD5\u5408\u6210\u3002", 156, 199 - fontH, 0xFF4F57);
          } else {
            Sprite.sharedInstance.drawMessage(g, "\u6750\u6599\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u5408\u6210\u3002", 156, 199 - fontH, 0xFF4F57);
          }
          drawSynthesisContent(g, false, true, true, false, 65);
        } else {
          drawSynthesisContent(g, false, true, true, false, 65);
          Sprite.sharedInstance.drawMessage(g, "\u91D1\u94B1\u4E0D\u591F\u3002", 156, 199 - fontH, 0xFF4F57);
        }
        break;

      case 1:
        drawItemGrid(g, -1, 140);
        drawSynthesisContent(g, false, true, true, false, 65);
        messageBuffer.delete(0, messageBuffer.length());
        messageBuffer.append("\u5408\u6210");
        messageBuffer.append(materialName);
        messageBuffer.append(craftAmount);
        messageBuffer.append("\u4E2A\uFF0C\u662F\u5426\u786E\u5B9A\uFF1F");
        Sprite.sharedInstance.drawMessage(g, messageBuffer.toString(), 156, 199 - fontH, 0xBDD4C6);
        // Sets the countdown length for all attempts. With 5 frames and craftAmount 2, (5 + 3) * 2 - 1 =
        // 15, counting 15 down to 0.
        progressTimer = ((SpriteSet.getSet(26)).getFrameCount(16) + 3) * craftAmount - 1;
        break;

      case 2:
        // forgeStep 2 runs one countdown over all attempts. Each attempt takes count + 3 ticks of
        // progressTimer % (count + 3): phases count + 2 down to 3 animate, phase 2 rolls the result,
        // and phases 1 and 0 hold it.
        count = SpriteSet.getSet(26).getFrameCount(16);
        if (progressTimer % (count + 3) >= 3) {
          drawSynthesisContent(g, false, false, false, false, 65);
          for (frame = 0; frame < count; frame++) {
            // Draws only the frame whose index matches the phase. With count = 5, phase 7 shows frame
            // 0 and phase 3 shows frame 4, so frames play in ascending order as the counter falls.
            if (count - (progressTimer % (count + 3)) + 2 == frame) {
              SpriteSet.getSet(26).drawFrame(g, 124, 65, 16, frame, 0);
            }
          }

          if (progressTimer % (count + 3) == 3) {
            g.setColor(0xFFFFFF);
            g.fillRect(124, 65, 22, 21);
          }
        } else if (progressTimer % (count + 3) == 2) {
          // craftSucceeded keeps the roll so the two hold phases that follow show the same outcome. The
          // roll succeeds when nextInt(10) is below 7.
          if (craftSucceeded = RandomSource.nextInt(10) < 7) {
            // A success that fails this check jumps to state 4 and charges nothing for that
            // attempt.
            if (Sprite.sharedInstance.canAddItem(0, selectedRecipe, 1)) {
              GameScene.buttonSprite.drawSprite(g, 68, 45, 0);
              drawSynthesisContent(g, true, false, false, false, 65);
              if (hasRequiredMaterial(1)) {
                Sprite.sharedInstance.removeItem(0, requiredMaterialId, 3);
                Sprite.sharedInstance.addItem(0, selectedRecipe, 1);
              }
              // Gold is taken only on a successful attempt. A failed roll loses one material and
              // leaves gold untouched.
              Sprite.sharedInstance.money[0] -= goldCost;
              craftSuccesses++;
            } else {
              forgeStep = 4;
            }
          } else {
            GameScene.buttonSprite.drawSprite(g, 68, 45, 1);
            drawSynthesisContent(g, false, true, false, true, 65);
            Sprite.sharedInstance.removeItem(0, requiredMaterialId, 1);
          }
        } else if (progressTimer % (count + 3) < 2) {
          if (craftSucceeded) {
            GameScene.buttonSprite.drawSprite(g, 68, 45, 0);
            drawSynthesisContent(g, true, false, false, false, 65);
          } else {
            GameScene.buttonSprite.drawSprite(g, 68, 45, 1);
            drawSynthesisContent(g, false, true, false, true, 65);
          }
        }

        // Checked before the decrement, so state 3 is entered on the tick that draws phase 0 of
        // the last attempt.
        if (progressTimer == 0) {
          forgeStep = 3;
        }
        // Total and remaining ticks for the bar, so it fills once across the whole batch.
        drawProgressBar(g, "\u7D20\u6750\u5408\u6210\u4E2D\uFF1A", 150, 134, (count + 3) * craftAmount, progressTimer);
        progressTimer--;
        break;

      case 3:
        drawItemGrid(g, -1, 140);
        messageBuffer.delete(0, messageBuffer.length());
        if (craftSuccesses > 0) {
          drawSynthesisContent(g, true, false, true, false, 65);
          messageBuffer.append("\u6210\u529F");
          messageBuffer.append(craftSuccesses);
          messageBuffer.append("\u6B21\uFF0C");
        } else {
          drawSynthesisContent(g, false, true, false, true, 65);
        }
        // craftAmount - craftSuccesses failures, each counted as one lost item.
        if (craftAmount > craftSuccesses) {
          messageBuffer.append("\u5931\u8D25");
          messageBuffer.append(craftAmount - craftSuccesses);
          messageBuffer.append("\u6B21\uFF0C");
          messageBuffer.append("\u635F\u5931");
          messageBuffer.append(craftAmount - craftSuccesses);
          messageBuffer.append("\u4E2A");
          messageBuffer.append(requiredMaterialName);
          messageBuffer.append("\uFF0C");
        }
        messageBuffer.append("\u662F\u5426\u7EE7\u7EED\u5408\u6210\uFF1F");
        Sprite.sharedInstance.drawMessage(g, messageBuffer.toString(), 156, 199 - fontH, 0xBDD4C6);
        break;

      case 4:
        drawItemGrid(g, -1, 140);
        GameScene.buttonSprite.drawSprite(g, 68, 45, 1);
        drawSynthesisContent(g, false, true, true, false, 65);
        Sprite.sharedInstance.drawMessage(g, "\u7269\u54C1\u680F\u5DF2\u6EE1\uFF0C\u65E0\u6CD5\u5408\u6210\u3002", 156, 199 - fontH, 0xFF4F57);
        break;
    }

    drawSideIcons(g, 6, 5);
  }

  private static void drawProgressBar(Graphics g, String label, int y, int width, int total, int remaining) {
    int lineHeight = GameScreen.fontHeight;
    RandomSource.drawText(g, label, 88, y, 17, 0x120A, 0xBDD4C6);
    // Frame color pulses with the tick counter
    if (GameScreen2.frameCounter % 6 == 0) {
      g.setColor(0x4D5A54);
    } else if (GameScreen2.frameCounter % 6 == 1) {
      g.setColor(0x717B76);
    } else if (GameScreen2.frameCounter % 6 == 2) {
      g.setColor(0x8D9591);
    } else if (GameScreen2.frameCounter % 6 == 3) {
      g.setColor(0xB2B7B4);
    } else if (GameScreen2.frameCounter % 6 == 4) {
      g.setColor(0x8D9591);
    } else if (GameScreen2.frameCounter % 6 == 5) {
      g.setColor(0x717B76);
    }
    g.drawRect(21, y + 3 + lineHeight, 133, 9);
    g.setColor(0);
    g.fillRect(22, y + 4 + lineHeight, 132, 8);
    // Nothing is filled on the first tick, which also avoids dividing by zero when total is 1. Fill
    // width is 130 * (total - 1 - remaining) / (total - 1): with total = 16 it is 0 at remaining = 15 and 130 at remaining = 0.
    if (remaining < total - 1) {
      g.setColor(231, 189, 152);
      g.drawLine(23, y + 6 + lineHeight, (23 + (130 * (total - 1 - remaining)) / (total - 1)) - 1, y + 6 + lineHeight);
      g.setColor(0xFF4F57);
      g.fillRect(23, y + 7 + lineHeight, (130 * (total - 1 - remaining)) / (total - 1), 3);
    }
  }

    // ─── forge panel ───
    public static void drawForgePanel(Graphics g) {
        drawTextBox(g, 0, 0, 176, 220, "", 88, false);
        GameScene.buttonSprite.drawSprite(g, 106, 3 + 7, 73);
        RandomSource.drawNumber(g, GameScene.hudFrameSprite, 117 + 6, 3 + 7, Sprite.sharedInstance.money[0], 9, false, true);
        Font f = g.getFont();
        int fontH = f.getHeight();
        int charWidth = f.charWidth('你');
        // forgeStep is the panel step: 0 choose seal count, 1 confirm, 2 check materials, 3
        // finished, 4 inventory full.
        switch (forgeStep) {
            case 0: {
                drawItemGrid(g, selectedIndex, 140);
                // When hasMaterials is false, the shortfall message still checks gold, so a
                // missing-gold notice is added only when gold is below goldCost.
                if (!hasMaterials) {
                    drawForgeContent(g, false, true, true);
                    RandomSource.drawText(g, "费用：" + goldCost, 88, 140, 33, 4103, 16777198);
                    if (Sprite.sharedInstance.money[0] < goldCost)
                        Sprite.sharedInstance.drawMessage(g, "材料不足，金钱不够，无法合成。", 156, 199 - fontH, 16731991);
                    else
                        Sprite.sharedInstance.drawMessage(g, "材料不足，无法合成。", 156, 199 - fontH, 16731991);
                } else {
                    if (Sprite.sharedInstance.money[0] < goldCost) {
                        drawForgeContent(g, false, true, true);
                        RandomSource.drawText(g, "费用：" + goldCost, 88, 140, 33, 4103, 16777198);
                        Sprite.sharedInstance.drawMessage(g, "金钱不够。", 156, 199 - fontH, 16731991);
                        // Leaves the switch early, so the seal-count selector is never shown when
                        // gold is short.
                        break;
                    }
                    g.setColor(16731991);
                    g.drawString("加入天之印章数量", 88, 50, 17);
                    int digits = ("" + sealCount).length();
                    // Arrows sit close for 3 of every 5 ticks and 3 px further out for the other
                    // 2. With 2 digits and a 12 px glyph: 76 and 100, then 73 and 103.
                    if (GameScreen2.frameCounter % 5 < 3) {
                        // The shift binds looser than the subtraction, so the whole width is
                        // halved to centre on 88.
                        int curX = 176 - digits * charWidth >> 1;
                        GameScene.buttonSprite.drawSprite(g, curX, 80 + (fontH - 10) / 2, -2147483635);
                        curX = 176 + digits * charWidth >> 1;
                        GameScene.buttonSprite.drawSprite(g, curX, 80 + (fontH - 10) / 2, 13);
                    } else {
                        int curX = 176 - digits * charWidth - 6 >> 1;
                        GameScene.buttonSprite.drawSprite(g, curX, 80 + (fontH - 10) / 2, -2147483635);
                        curX = 176 + digits * charWidth + 6 >> 1;
                        GameScene.buttonSprite.drawSprite(g, curX, 80 + (fontH - 10) / 2, 13);
                    }
                    g.setColor(16777215);
                    g.drawString("" + sealCount, 88, 80, 17);
                    Sprite.sharedInstance.drawMessage(g, "加入印章越多，武器和防具上拥有插槽的几率越高，插槽的数量也越多，一级装备没有插槽。", 156, 199 - fontH, 12440774);
                }
                break;
            }
            case 1: {
                drawItemGrid(g, selectedIndex, 140);
                RandomSource.drawText(g, "费用：" + goldCost, 88, 140, 33, 4103, 16777198);
                drawForgeContent(g, false, true, true);
                break;
            }
            case 2: {
                drawItemGrid(g, selectedIndex, 140);
                // Step 2 is handled inside paint. It records this lookup for step 3, then moves to
                // 4 when the bag is full and to 3 otherwise, so it lasts exactly one frame.
                progressTimer = SpriteSet.getSet(26).getFrameCount(16);
                drawForgeContent(g, false, false, true);
                if (!Sprite.sharedInstance.canAddItem(1, cursor, 1))
                    forgeStep = 4;
                else
                    forgeStep++;
                break;
            }
            case 3: {
                // While step 2's effect countdown runs, only the effect is drawn, without the item grid.
                if (progressTimer >= 0) {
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
                Sprite.sharedInstance.drawMessage(g, "铸造失败，物品栏已满。", 156, 199 - fontH, 16731991);
                break;
            }
        }
        // The confirmation text is rebuilt every frame in the shared buffer, so it must be cleared
        // first.
        switch (forgeStep) {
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
                Sprite.sharedInstance.drawMessage(g, messageBuffer.toString(), 156, 199 - fontH, 12440774);
                break;
            case 3:
                if (progressTimer < 0)
                    Sprite.sharedInstance.drawMessage(g, "铸造完成。", 156, 199 - fontH, 12440774);
                break;
        }
        // Step 3 uses a different side-icon pair from every other step.
        if (forgeStep == 3)
            drawSideIcons(g, 4, 5);
        else
            drawSideIcons(g, 7, 5);
    }

    /* ── Helpers ──────────────────────────────────────────── */
    public static int getRangeSize() {
        int size = 0;
        for (int i = 0; i < 3; ++i) {
            size = rangeBounds[i * 2 + 1] - rangeBounds[i * 2] + 1;
            if (size != 0) break;
        }
        return size;
    }

    private static void drawGemIcon(Graphics g, int x, int y, int gemId) {
        // Components 0 and 3 share frame 1, and any value outside 0..3 falls back to frame 4.
        switch (getGemAttribute(0, gemId)) {
            case 0:
                GameScene.badgeSprite.drawSprite(g, x, y, 1);
                break;
            case 1:
                GameScene.badgeSprite.drawSprite(g, x, y, 2);
                break;
            case 2:
                GameScene.badgeSprite.drawSprite(g, x, y, 3);
                break;
            case 3:
                GameScene.badgeSprite.drawSprite(g, x, y, 1);
                break;
            default:
                GameScene.badgeSprite.drawSprite(g, x, y, 4);
                break;
        }
    }

    /* ── Gem inlay panel ──────────────────────────────────── */
    public static void drawInlayPanel(Graphics g) {
        drawTextBox(g, 0, 0, 176, 220, "镶嵌", 88, false);
        drawItemGrid(g, selectedIndex, 120);
        GameScene.buttonSprite.drawSprite(g, 106, 3 + 7, 73);
        RandomSource.drawNumber(g, GameScene.hudFrameSprite, 117 + 6, 3 + 7, Sprite.sharedInstance.money[0], 9, false, true);
        Font f = g.getFont();
        int fontH = f.getHeight();
        int textY = 210 - fontH * 2;
        int cellWidth = 22;
        g.setColor(2, 247, 203);
        g.drawRect(45, 50, cellWidth * 3 + 18, 32);
        // Field 5 of the item is its hole count. Only that many of the three holes are drawn, and
        // fields 6..8 hold each hole's content.
        for (int i = 0; i < 3; ++i) {
            if (i < Sprite.sharedInstance.getField(5, inlayEquip)) {
                drawGemIcon(g, 60 + i * 24, 62, Sprite.sharedInstance.getField(i + 6, inlayEquip));
            }
        }
        // draw selection arrow
        if (holeCursor == 0) {
            switch (inlayStep) {
                case 1:
                    if (GameScreen2.frameCounter % 8 < 4)
                        GameScene.buttonSprite.drawSprite(g, 60, 40, 12);
                    else
                        GameScene.buttonSprite.drawSprite(g, 60, 43, 12);
                    break;
                case 2:
                case 3:
                    GameScene.buttonSprite.drawSprite(g, 60, 43, 12);
                    break;
            }
        }
        if (holeCursor == 1) {
            switch (inlayStep) {
                case 1:
                    if (GameScreen2.frameCounter % 8 < 4)
                        GameScene.buttonSprite.drawSprite(g, 84, 40, 12);
                    else
                        GameScene.buttonSprite.drawSprite(g, 84, 43, 12);
                    break;
                case 2:
                case 3:
                    GameScene.buttonSprite.drawSprite(g, 84, 43, 12);
                    break;
            }
        }
        if (holeCursor == 2) {
            switch (inlayStep) {
                case 1:
                    if (GameScreen2.frameCounter % 8 < 4)
                        GameScene.buttonSprite.drawSprite(g, 108, 40, 12);
                    else
                        GameScene.buttonSprite.drawSprite(g, 108, 43, 12);
                    break;
                case 2:
                case 3:
                    GameScene.buttonSprite.drawSprite(g, 108, 43, 12);
                    break;
            }
        }
        drawSideIcons(g, 8, 5);
        // inlayStep is the panel step: 0 pick equipment, 1 pick hole, 2 pick gem, 3 confirm, 4
        // progress and finish.
        switch (inlayStep) {
            case 0: {
                // inlayEquip keeps the equipment's slot id. Later steps read its holes through it,
                // even after the selected slot changes to a gem.
                inlayEquip = Sprite.sharedInstance.bagItems[selectedIndex];
                int field = Sprite.sharedInstance.getField(2, inlayEquip);
                // Only items whose field 2 is 1 go on to the level and hole checks.
                // equipInlayable is set false for level 1 and for zero holes, and true only when
                // both checks pass.
                if (field == 1) {
                    int itemId = Sprite.sharedInstance.getField(0, inlayEquip);
                    String entry = getToken(itemId, equipInfo, ";");
                    parseHeader(entry);
                    if (equipLevel == 1) {
                        equipInlayable = false;
                        Sprite.sharedInstance.drawMessage(g, "该道具不能镶嵌宝石。", 156, textY, 16762738);
                        break;
                    }
                    field = Sprite.sharedInstance.getField(5, inlayEquip);
                    if (field == 0) {
                        equipInlayable = false;
                        Sprite.sharedInstance.drawMessage(g, "该装备无插槽。", 156, textY, 16762738);
                        break;
                    }
                    equipInlayable = true;
                    drawItemDetail(g, Sprite.sharedInstance.bagItems[selectedIndex], textY);
                } else {
                    Sprite.sharedInstance.drawMessage(g, "该道具不能镶嵌宝石。", 156, textY, 16762738);
                }
                break;
            }
            case 1:
                // Post-decrement: the "already inlaid" text shows while feedbackTimer is positive, and
                // the counter drops by one per frame.
                if (feedbackTimer-- > 0)
                    Sprite.sharedInstance.drawMessage(g, "宝石已镶嵌。", 156, textY, 12440774);
                else
                    Sprite.sharedInstance.drawMessage(g, "左右键选择镶嵌孔。", 156, textY, 12440774);
                break;
            case 2: {
                // Level 2 costs 500. Higher levels double each step: level 3 costs 500 * (2 << 0)
                // = 1000, level 4 costs 2000 and level 5 costs 4000. The subtraction is evaluated
                // before the shift.
                if (equipLevel == 2) goldCost = 500;
                else goldCost = 500 * (2 << equipLevel - 3);
                // inlayGem holds the candidate gem's slot id, separate from inlayEquip, which
                // still names the equipment.
                inlayGem = Sprite.sharedInstance.bagItems[selectedIndex];
                int kind = Sprite.sharedInstance.getField(2, inlayGem);
                if (kind == 2) {
                    int gemId = Sprite.sharedInstance.getField(0, inlayGem);
                    loadMaterialNames(gemId);
                    // equipType 0 accepts any gem attribute except 3. Any other type accepts
                    // only component 3. canInlay records the result for the confirm step.
                    switch (equipType) {
                        case 0:
                            switch (getGemAttribute(0, gemId)) {
                                case 3:
                                    Sprite.sharedInstance.drawMessage(g, "该道具非镶嵌宝石。", 156, textY, 16762738);
                                    canInlay = false;
                                    break;
                                default:
                                    RandomSource.drawText(g, "费用：" + goldCost, 88, 120, 33, 4103, 16777198);
                                    // In this mode the cost line is drawn even when the player
                                    // cannot pay it.
                                    if (Sprite.sharedInstance.money[0] >= goldCost) {
                                        drawItemDetail(g, Sprite.sharedInstance.bagItems[selectedIndex], textY);
                                        canInlay = true;
                                    } else {
                                        Sprite.sharedInstance.drawMessage(g, "金钱不够。", 156, textY, 16731991);
                                        canInlay = false;
                                    }
                                    break;
                            }
                            break;
                        default:
                            switch (getGemAttribute(0, gemId)) {
                                case 0:
                                case 1:
                                case 2:
                                    Sprite.sharedInstance.drawMessage(g, "该道具非镶嵌宝石。", 156, textY, 16762738);
                                    canInlay = false;
                                    break;
                                case 3:
                                    if (Sprite.sharedInstance.money[0] >= goldCost) {
                                        RandomSource.drawText(g, "费用：" + goldCost, 88, 120, 33, 4103, 16777198);
                                        drawItemDetail(g, Sprite.sharedInstance.bagItems[selectedIndex], textY);
                                        canInlay = true;
                                    } else {
                                        Sprite.sharedInstance.drawMessage(g, "金钱不够。", 156, textY, 16731991);
                                        canInlay = false;
                                    }
                                    break;
                            }
                            break;
                    }
                } else {
                    Sprite.sharedInstance.drawMessage(g, "该道具非镶嵌宝石。", 156, textY, 16762738);
                    canInlay = false;
                }
                break;
            }
            case 3: {
                RandomSource.drawText(g, "费用：" + goldCost, 88, 120, 33, 4103, 16777198);
                StringBuffer sb = new StringBuffer();
                sb.append("镶嵌").append(materialName);
                sb.append("，是否确定？");
                Sprite.sharedInstance.drawMessage(g, sb.toString(), 156, textY, 12440774);
                break;
            }
            case 4: {
                // progressTimer counts frames here. For frames 0-19 the bar argument runs from
                // 19 down to 0, frames 20-26 show the done text, and frame 27 returns to hole
                // selection.
                if (progressTimer < 20) {
                    drawProgressBar(g, "镶嵌中：", textY - 10, 134, 20, 20 - progressTimer - 1);
                    // The inlay is applied and paid once, on the last bar frame. inlayEquip is then
                    // re-read from slot inlayEquipCell, so the hole icons show the updated equipment.
                    if (progressTimer == 19) {
                        Sprite.sharedInstance.applyInlay(inlayGemCell, inlayGemId, inlayEquipCell, holeCursor);
                        Sprite.sharedInstance.money[0] -= goldCost;
                        inlayEquip = Sprite.sharedInstance.bagItems[inlayEquipCell];
                        selectedIndex = -1;
                    }
                } else if (progressTimer < 27) {
                    Sprite.sharedInstance.drawMessage(g, "镶嵌完成。", 156, textY, 12440774);
                } else if (progressTimer == 27) {
                    Sprite.sharedInstance.drawMessage(g, "镶嵌完成。", 156, textY, 12440774);
                    inlayStep = 1;
                    // Zeroing the counter makes step 1 show the hole hint at once instead of the
                    // "already inlaid" text.
                    feedbackTimer = 0;
                    // Moves the cursor to the first empty hole other than the current one. If
                    // there is none, the cursor stays where it was.
                    for (int j = 0; j < 3; ++j) {
                        if (j < Sprite.sharedInstance.getField(5, inlayEquip)
                                && Sprite.sharedInstance.getField(j + 6, inlayEquip) == 0
                                && holeCursor != j) {
                            holeCursor = j;
                            break;
                        }
                    }
                }
                ++progressTimer;
                break;
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    // Status panel
    // ═══════════════════════════════════════════════════════
    public static void drawStatusPanel(Graphics g) {
        int lineHeight = GameScreen.fontHeight;
        GameScene.buttonSprite.drawSprite(g, 68, 200, 73);
        RandomSource.drawNumber(g, GameScene.hudFrameSprite, 83, 201, Sprite.sharedInstance.money[0], 9, false, true);
        Font f = g.getFont();
        // Centres two text lines of height lineHeight in the 50 px band that starts at y 10. With lineHeight 16
        // this gives 10 + 9 = 19.
        int rowY = 10 + (50 - lineHeight * 2) / 2;
        g.setColor(14, 93, 57);
        g.drawLine(4, 60, 4 + 84, 60);
        g.drawLine(4 + 84, lineHeight + 10, 171, lineHeight + 10);
        g.drawLine(4 + 84, 4, 4 + 84, 10 + 130);
        g.drawLine(4, 10 + 130, 171, 10 + 130);
        GameScene.hudFrameSprite.drawSprite(g, 15, 22, 22);
        RandomSource.drawText(g, "等级", 45, rowY, 20, 1589555, 3014613);
        rowY += lineHeight;
        RandomSource.drawText(g, "" + Sprite.sharedInstance.playerLevel, 45 + f.charWidth('你'), rowY, 17, 1589555, 3014613);
        int pointsY = 3 + 7;
        RandomSource.drawText(g, "属性点: " + Sprite.sharedInstance.attributes[3], 161, pointsY, 24, 6883840, 16759156);
        rowY = lineHeight + 10 + 1;
        int rowChars = 0;
        // Seven stat rows, 16 px apart. Each number is vertically centred by half the height
        // difference between frame 0 and frame 19.
        for (int i = 0; i < 7; ++i) {
            GameScene.buttonSprite.drawSprite(g, 90, rowY, 82);
            GameScene.buttonSprite.drawSprite(g, 168 + 4, rowY, -2147483566);
            g.setColor(5, 66, 53);
            g.fillRect(90 + 5, rowY, 72, 15);
            GameScene.buttonSprite.drawSprite(g, 90, rowY + 1, i + 52);
            if (i == 0) {
                // Digits advance 5 px. length counts the value's digits plus one for the separator, so
                // with a value of 120 the label starts at 116 + 4 * 5 + 1 = 137.
                int length = ("" + Sprite.sharedInstance.health).length();
                RandomSource.drawNumber(g, GameScene.hudFrameSprite, 113 + 3, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, Sprite.sharedInstance.health, 9, false, true);
                ++length;
                drawMaterialCount(g, -1, 113 + 3 + length * 5 + 1, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 0);
                RandomSource.drawNumber(g, GameScene.hudFrameSprite, 113 + 3 + length * 5 + 1, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, Sprite.sharedInstance.stats[i], 9, false, true);
                // rowChars is the total number of characters in the row, so any bonus is drawn just
                // after the last one.
                rowChars = length + ("" + Sprite.sharedInstance.stats[i]).length();
            } else if (i == 1) {
                int length = ("" + Sprite.sharedInstance.mp).length();
                RandomSource.drawNumber(g, GameScene.hudFrameSprite, 113 + 3, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, Sprite.sharedInstance.mp, 9, false, true);
                ++length;
                drawMaterialCount(g, -1, 113 + 3 + length * 5 + 1, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 0);
                RandomSource.drawNumber(g, GameScene.hudFrameSprite, 113 + 3 + length * 5 + 1, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, Sprite.sharedInstance.stats[i], 9, false, true);
                rowChars = length + ("" + Sprite.sharedInstance.stats[i]).length();
            } else {
                rowChars = ("" + Sprite.sharedInstance.stats[i]).length();
                RandomSource.drawNumber(g, GameScene.hudFrameSprite, 113 + 3, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, Sprite.sharedInstance.stats[i], 9, false, true);
            }
            if (Sprite.sharedInstance.bonuses[i] > 0) {
                GameScene.buttonSprite.drawSprite(g, 113 + 3 + rowChars * 5 + 2, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 80);
                RandomSource.drawNumber(g, GameScene.buttonSprite, 113 + 3 + rowChars * 5 + 2 + 6, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, Sprite.sharedInstance.bonuses[i], 19, false, true);
            }
            rowY += 16;
        }
        rowY = 60 + 10;
        int[] attrIconFrames = { 3, 51, 50 };
        for (int i = 0; i < 3; ++i) {
            GameScene.buttonSprite.drawSprite(g, 15, rowY, 81);
            GameScene.buttonSprite.drawSprite(g, 15 + 34, rowY, -2147483567);
            g.setColor(22, 51, 34);
            g.drawRect(15 + 34, rowY + 3, 38, 12);
            g.setColor(17, 0, 7);
            g.fillRect(15 + 34, rowY + 4, 38, 11);
            RandomSource.drawNumber(g, GameScene.hudFrameSprite, 57, rowY + 6, Sprite.sharedInstance.attributes[i], 9, false, true);
            // Only the focused row gets the animated frames (tick % 6), its own icon from attrIconFrames,
            // the hint text and the pending spent points.
            if (i == focusedRow) {
                SpriteSet.getSet(77).drawFrame(g, 15, rowY + 4, -2147483645, GameScreen2.frameCounter % 6, 0);
                SpriteSet.getSet(77).drawFrame(g, 49, rowY + 4, 3, GameScreen2.frameCounter % 6, 0);
                GameScene.buttonSprite.drawSprite(g, 15 + 4, rowY + 3, attrIconFrames[i]);
                Sprite.sharedInstance.drawMessage(g, attrHints[i], 136, 174 - lineHeight, 16762738);
            } else {
                GameScene.buttonSprite.drawSprite(g, 15 + 4, rowY + 3, i);
            }
            if (i == focusedRow) {
                if (Sprite.sharedInstance.pointAlloc[focusedRow] > 0) {
                    int length = ("" + Sprite.sharedInstance.attributes[i]).length();
                    GameScene.buttonSprite.drawSprite(g, 55 + length * 6, rowY + 6, 80);
                    RandomSource.drawNumber(g, GameScene.buttonSprite, 61 + length * 6, rowY + 6, Sprite.sharedInstance.pointAlloc[focusedRow], 19, false, true);
                }
            }
            rowY += 22;
        }
        // The clip keeps the scrolling hint inside a 148 px strip. It must be reset to the full
        // 176x220 screen afterwards, or later drawing would be cut off.
        g.setClip(15 - 1, 195 - lineHeight, 148, lineHeight + 10);
        g.setColor(15, 128, 88);
        // On the first frame the text starts at the right edge (162). After that it moves 3 px
        // left per frame, and the value returned by drawScrollingText becomes the next position.
        if (frameCount == 0) scrollX = 168 - 6;
        else scrollX -= 3;
        scrollX = drawScrollingText(g, "左右键控制加点，中键确定加点。", scrollX, 195, 20);
        g.setClip(0, 0, 176, 220);
        ++frameCount;
    }

	/**
	 * Draws the bag grid, the equip column and seven stat rows, then the overlay chosen by itemStep:
	 * 0 scrolling hint, 1 status or detail line, 2 action menu and stat deltas, 3 and 4 discard
	 * count picker.
	 */
	public static void paintInventory(Graphics graphics) 
	{
    int y = 10;
    int rowHeight = GameScreen.fontHeight; 

    drawItemGrid(graphics, selectedIndex, 140);
    GameScene.buttonSprite.drawSprite(graphics, 68, 200, 73);
    RandomSource.drawNumber(graphics, GameScene.hudFrameSprite, 83, 201, Sprite.sharedInstance.money[0], 9, false, true);
    int slotY = 15;
    
    for(int slot = 0; slot < Sprite.sharedInstance.equipSlots.length; ++slot)
    {
    	int typeId = Sprite.sharedInstance.getField(0, Sprite.sharedInstance.equipSlots[slot]);  
        GameScene.buttonSprite.drawSprite(graphics, 19, slotY - 1, 0);
        graphics.setColor(0x120A);
        graphics.fillRect(20, slotY, 20, 18);
        
        if(Sprite.sharedInstance.getField(1, Sprite.sharedInstance.equipSlots[slot]) != 0)
        {
        	drawItemSlot(graphics, 1, getIconValue(1, typeId), 19, slotY - 1);
        }
        
        if(slot == equippedIndex)
        {
        	drawSelectionFrame(graphics, 19, slotY - 1, 21, 19);
        }
        
        if(Sprite.sharedInstance.getField(6, Sprite.sharedInstance.equipSlots[slot]) != 0)
        {
        	drawGemIcon(graphics, 43, slotY - 5, Sprite.sharedInstance.getField(6, Sprite.sharedInstance.equipSlots[slot]));
        }
        
        if(Sprite.sharedInstance.getField(7, Sprite.sharedInstance.equipSlots[slot]) != 0)
        {
        	drawGemIcon(graphics, 43, slotY + 3, Sprite.sharedInstance.getField(7, Sprite.sharedInstance.equipSlots[slot]));
        }
        
        if(Sprite.sharedInstance.getField(8, Sprite.sharedInstance.equipSlots[slot]) != 0)
        {
        	drawGemIcon(graphics, 43, slotY + 11, Sprite.sharedInstance.getField(8, Sprite.sharedInstance.equipSlots[slot]));
        }
        
        slotY += 22;
    }

    graphics.setColor(0x49, 0x92, 0x7A);
    graphics.drawLine(64, 10, 169, 10);
    graphics.drawLine(64, 126, 169, 126);
    graphics.setColor(0xC, 0x30, 0x20);
    graphics.drawLine(64, 11, 169, 11);
    graphics.drawLine(64, 124, 169, 124);
    graphics.drawLine(64, 125, 169, 125);
    y += 3;
    int rowY = 13;

    
    for(int row = 0; row < 7; ++row)
    {
        GameScene.buttonSprite.drawSprite(graphics, 64, rowY, 82);
        GameScene.buttonSprite.drawSprite(graphics, 170, rowY, 0x80000052);
        graphics.setColor(0xC, 0x30, 0x20);
        graphics.drawLine(64, rowY - 1, 169, rowY - 1);
        graphics.setColor(0x5, 0x42, 0x35);
        graphics.fillRect(69, rowY, 96, 15);
        GameScene.buttonSprite.drawSprite(graphics, 70, rowY + 1, row + 52);
        
        if(row == 0)
        {
            // The digit count plus one leaves a space before the following glyph, at 5 pixels per
            // character. For example, 120 gold gives length 4, so the next glyph starts at x 123.
            int length = new StringBuffer().append("").append(Sprite.sharedInstance.health).toString().length();
            RandomSource.drawNumber(graphics, GameScene.hudFrameSprite, 102, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, Sprite.sharedInstance.health, 9, false, true);
            ++length;
            drawMaterialCount(graphics, -1, 102 + length * 5 + 1, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 0);
            RandomSource.drawNumber(graphics, GameScene.hudFrameSprite, 102 + length * 5 + 1, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, Sprite.sharedInstance.stats[row], 9, false, true);
        }
        else if(row == 1)
        {
            int length = new StringBuffer().append("").append(Sprite.sharedInstance.mp).toString().length();
            RandomSource.drawNumber(graphics, GameScene.hudFrameSprite, 102, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2,Sprite.sharedInstance.mp, 9, false, true);
            ++length;
            drawMaterialCount(graphics, -1, 102 + length * 5 + 1, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 0);
            RandomSource.drawNumber(graphics, GameScene.hudFrameSprite, 102 + length * 5 + 1, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, Sprite.sharedInstance.stats[row], 9, false, true);
        }
        else
        {
            RandomSource.drawNumber(graphics, GameScene.hudFrameSprite, 102, rowY + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2,Sprite.sharedInstance.stats[row], 9, false, true);
        }
        
        rowY += 16;
    }
    
    if(itemStep == 0)
    {
    	// Confines the hint to a 148-pixel strip ending at y 205, so wrapped copies are cut off at
    	// both ends.
    	graphics.setClip(14, 205 - rowHeight, 148, rowHeight);
        graphics.setColor(0x33, 0x5D, 0x4F);
        
        // On the first frame the hint starts at 162, then moves 3 pixels left per frame.
        if(frameCount == 0)
        {
        	scrollX = 162;
        }				
        else
        {
        	scrollX -= 3;
        }

        scrollX = drawScrollingText(graphics, "上下左右键选择，中键确定。", scrollX, 205, 20);
    }

    ++frameCount;

    switch(itemStep)
    {
    case 1:
        // the countdown bands select which status message is shown on the detail line
        if(itemNoticeTimer-- > 21)
        {
        	Sprite.sharedInstance.drawMessage(graphics, "物品已丢弃。", 136, 199 - rowHeight, 0xFFC772);
            if(itemNoticeTimer == 21)
            {
            	itemNoticeTimer = 0;
            	return;
            }
        }
        else if(itemNoticeTimer > 13)
        {
        	Sprite.sharedInstance.drawMessage(graphics, "装备已丢弃。", 136, 199 - rowHeight, 0xFFC772);
            if(itemNoticeTimer == 14)
            {
            	itemNoticeTimer = 0;
            	return;
            }
        }
        else if(itemNoticeTimer > 6)
        {
        	Sprite.sharedInstance.drawMessage(graphics, "装备已卸下", 136, 199 - rowHeight, 0xFFC772);
            if(itemNoticeTimer == 7)
            {
            	itemNoticeTimer = 0;
            	return;
            }
        }
        else if(itemNoticeTimer > 0)
        {
        	Sprite.sharedInstance.drawMessage(graphics, "物品栏已满，无法卸载。", 136, 199 - rowHeight, 0xFF4F57);
        }
        else if(inEquipColumn)
        {
        	drawItemDetail(graphics, Sprite.sharedInstance.equipSlots[equippedIndex], 199 - rowHeight);
        }
        else
        {
        	drawItemDetail(graphics, Sprite.sharedInstance.bagItems[selectedIndex], 199 - rowHeight);
        }

        return;
    case 2:
        if(!inEquipColumn)
        {

        	switch(Sprite.sharedInstance.getField(2, Sprite.sharedInstance.bagItems[selectedIndex]))
        	{
        	case 0:
        	case 2:
        		drawChoiceMenu(graphics, "丢弃/取消/", 140);
        		break;
        	case 1:
        		drawChoiceMenu(graphics, "装备/丢弃/取消/", 140);
        		break;
        	case 3:
        		int supply = Sprite.sharedInstance.getField(0, Sprite.sharedInstance.bagItems[selectedIndex]);
        		// Only consumables with id 0, 1 or 2 offer the use option.
        		if(supply == 0 || supply == 1 || supply == 2)
        		{
        			drawChoiceMenu(graphics, "使用/丢弃/取消/", 140);
        			break;
        		}

        		drawChoiceMenu(graphics, "丢弃/取消/", 140);
        		break;
        	}
        }
        else
        {
        	drawChoiceMenu(graphics, "卸下/丢弃/取消/", 140);
        }

        if(inEquipColumn)
        {
        	Sprite.sharedInstance.previewEquip(equippedIndex, 0L);
        }
        else
        {

        	if(Sprite.sharedInstance.getField(2, Sprite.sharedInstance.bagItems[selectedIndex]) == 1)
        	{
        		Sprite.sharedInstance.previewEquip(getEquipCategory(Sprite.sharedInstance.getField(0, Sprite.sharedInstance.bagItems[selectedIndex])), Sprite.sharedInstance.bagItems[selectedIndex]);
        	}
        }
        
		if(!inEquipColumn && Sprite.sharedInstance.getField(2, Sprite.sharedInstance.bagItems[selectedIndex]) != 1)
		{
			break;
		}
		
		int statWidth;
		// One row per stat, 16 pixels apart, aligned with the stat rows above because y ends at
		// 13. Positive values get frame 17, negative values get frame 18 and are drawn as their
		// magnitude, and zero draws nothing.
		for(int stat = 0; stat < Sprite.sharedInstance.bonuses.length; ++stat)
		{
			if(Sprite.sharedInstance.bonuses[stat] > 0)
			{
				if(stat == 0)
				{
					// Gold and gems rows are wider by their number plus a space, so the delta must
					// start after them.
					statWidth = new StringBuffer().append("").append(Sprite.sharedInstance.health).append(Sprite.sharedInstance.stats[stat]).toString().length() + 1;
				}
				else if(stat == 1)
				{
					statWidth = new StringBuffer().append("").append(Sprite.sharedInstance.mp).append(Sprite.sharedInstance.stats[stat]).toString().length() + 1;
				}
				else
				{
					statWidth = new StringBuffer().append("").append(Sprite.sharedInstance.stats[stat]).toString().length();
				}
				
				GameScene.buttonSprite.drawSprite(graphics, 102 + statWidth * 5 + 2, y + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 17);
				RandomSource.drawNumber(graphics, GameScene.buttonSprite, 112 + statWidth * 5 + 2, y + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, Sprite.sharedInstance.bonuses[stat], 19, false, true);
			}
			else if(Sprite.sharedInstance.bonuses[stat] < 0)
			{
				if(stat == 0)
				{
					statWidth = new StringBuffer().append("").append(Sprite.sharedInstance.health).append(Sprite.sharedInstance.stats[stat]).toString().length() + 1;
				}
				else if(stat == 1)
				{
					statWidth = new StringBuffer().append("").append(Sprite.sharedInstance.mp).append(Sprite.sharedInstance.stats[stat]).toString().length() + 1;
				}
				else
				{
					statWidth = new StringBuffer().append("").append(Sprite.sharedInstance.stats[stat]).toString().length();
				}
				
				GameScene.buttonSprite.drawSprite(graphics, 102 + statWidth * 5 + 2, y + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 18);
				RandomSource.drawNumber(graphics, GameScene.buttonSprite, 112 + statWidth * 5 + 2, y + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, -Sprite.sharedInstance.bonuses[stat], 19, false, true);
			}
			
			y += 16;
		}
      
        return;
    case 3:
    case 4:

    	graphics.setColor(0x82314);
    	graphics.fillRect(0, 140, 176, 51);
        graphics.setColor(0x2B5648);
        graphics.drawLine(0, 140, 176, 140);
        graphics.drawLine(0, 191, 176, 191);
        GameScene.buttonSprite.drawSprite(graphics, 76, 151, 0x8000000D);
        GameScene.buttonSprite.drawSprite(graphics, 100, 151, 0xD);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(new StringBuffer().append("").append(discardCount).toString(), 88, 151 + (10 - rowHeight) / 2, 17);
        graphics.drawString("选择丢弃数量", 88, 171, 17);
    // Cases 3 and 4 fall through here and return after drawing the picker.
    default:
        return;
    }
}

	/**
	 * Draws enough copies of text to span the 176-pixel width, always at least 2, and returns the
	 * new x for the next frame. Width is estimated from one wide glyph times the length. With
	 * 12-pixel glyphs, the 13-character hint is 156 wide, 176 / 176 + 1 gives 2 copies.
	 */
	private static int drawScrollingText(Graphics graphics, String text, int x, int y, int gap) 
	{
		Font font = graphics.getFont();
		int textWidth = text.length() * font.charWidth('你');
		// copies are always spaced 20 pixels apart
		int copies = Math.max(176 / (textWidth + 20) + 1, 2); 

		for(int copy = 0; copy < copies; ++copy)
		{
			graphics.drawString(text, x + copy * (textWidth + 20), y, 36);
		}

		// Once the first copy's right edge passes x 14, x jumps forward one period so the second
		// copy takes its place and the loop looks seamless.
		if(x + textWidth < 14)
		{
			x = x + textWidth + 20;
		}

		return x;
	}

	/**
	 * Shows two bag rows starting at row cursorZone, 7 slots each on a 22-pixel pitch. The bag
	 * must therefore hold at least (cursorZone + 2) * 7 entries.
	 */
	private static void drawItemGrid(Graphics graphics, int selected, int top) 
	{
		int rowY = top;
		
		for(int row = cursorZone; row < cursorZone + 2; ++row)
		{
			int slotX = 14;
			
			for(int col = 0; col < 7; ++col)
			{

				// Field 1 is the stack count, and zero means the slot is drawn as empty.
				if(Sprite.sharedInstance.getField(1, Sprite.sharedInstance.bagItems[row * 7 + col]) != 0)
				{

					int value = Sprite.sharedInstance.getField(3, Sprite.sharedInstance.bagItems[row * 7 + col]);
					int count = Sprite.sharedInstance.getField(1, Sprite.sharedInstance.bagItems[row * 7 + col]);

					switch(Sprite.sharedInstance.getField(2, Sprite.sharedInstance.bagItems[row * 7 + col]))
					{
					case 0:
						drawItemSlot(graphics, 0, value, slotX, rowY);
						drawMaterialCount(graphics, count, slotX + 22, rowY + 21 - 8, 0);
						break;
					// Type 1 has no count overlay. The other types show the stack count in the
					// slot's lower right.
					case 1:
						drawItemSlot(graphics, 1, value, slotX, rowY);
						break;
					case 2:
						drawItemSlot(graphics, 2, value, slotX, rowY);
						drawMaterialCount(graphics, count, slotX + 22, rowY + 21 - 8, 0);
						break;
					case 3:
						drawItemSlot(graphics, 3, value, slotX, rowY);
						drawMaterialCount(graphics, count, slotX + 22, rowY + 21 - 8, 0);
						break;
					}
				}
				else
				{
					GameScene.buttonSprite.drawSprite(graphics, slotX, rowY, 0);
					graphics.setColor(0x120A);
					graphics.fillRect(slotX + 1, rowY + 1, 20, 18);
				}

				slotX += 22;
			}

			rowY += 22;
		}
		
		if(selected != -1)
		{
			// selected is a bag index. Its row is made relative to the first visible row, so it
			// must lie inside the two shown rows.
			int selRow = selected / 7;
			drawSelectionFrame(graphics, 14 + selected % 7 * 22, top + (selRow - cursorZone) * 22, 21, 19);

			// Scroll arrows blink by shifting 3 pixels every 4 ticks. Zone 0 shows only the lower
			// arrow, zone 2 shows both, and zone 4 shows only the upper one.
			if(cursorZone == 0)
			{

				if(GameScreen2.frameCounter % 8 < 4)
				{
					GameScene.buttonSprite.drawSprite(graphics, 4, rowY - 7, 12);
				}
				else
				{
					GameScene.buttonSprite.drawSprite(graphics, 4, rowY - 10, 12);
				}

				return;
			}
			
			if(cursorZone == 2)
			{
				if(GameScreen2.frameCounter % 8 < 4)
				{
					GameScene.buttonSprite.drawSprite(graphics, 4, rowY - 7, 12);
				}
				else
				{
					GameScene.buttonSprite.drawSprite(graphics, 4, rowY - 10, 12);
				}

				if(GameScreen2.frameCounter % 8 < 4)
				{
					GameScene.buttonSprite.drawSprite(graphics, 4, top + 7, 0x4000000C);
				}
				else
				{
					GameScene.buttonSprite.drawSprite(graphics, 4, top + 10, 0x4000000C);
				}

				return;
			}
			
			if(cursorZone == 4)
			{
				if(GameScreen2.frameCounter % 8 < 4)
				{
					GameScene.buttonSprite.drawSprite(graphics, 4, top + 7, 0x4000000C);
				}
				else
				{
					GameScene.buttonSprite.drawSprite(graphics, 4, top + 10, 0x4000000C);
				}

				return;
			}
		}
	}

	/**
	 * Kinds 0 and 2 read the semicolon list, kind 1 loads the equip entry, and kind 3 uses the
	 * text table. Any other kind returns an empty string.
	 */
	public static String getLabel(int kind, int index) 
	{
		String label = "";
		
		switch(kind)
		{
		case 0:
		case 2:
			label = getToken(index, itemNames, ";");
			break;
		case 1:
			selectEquip(index);
			label = itemName;
			break;
		case 3:
			label = textTable[0][index];
			break;
		}
		
		return label;
	}

	/**
	 * An exact match in nameTable wins. Otherwise the id falls into a band: up to 28, 29-60,
	 * 61-75, 76-90, or above 90. For example, 65 gives tier 2. Every first column must parse as an
	 * integer, or parseInt throws.
	 */
	private static String getUseText(int itemId) 
	{
		int tier = 0;

		for(int index = 0; index < nameTable.length; ++index)
		{
			if(Integer.parseInt(nameTable[index][0]) == itemId)
			{
				return nameTable[index][1];
			}
		}

		if(itemId <= 28)
		{
			tier = 0;
		}
		else if(itemId <= 60)
		{
			tier = 1;
		}
		else if(itemId <= 75)
		{
			tier = 2;
		}
		else if(itemId <= 90)
		{
			tier = 3;
		}
		else
		{
			tier = 4;
		}

		return craftHints[tier];
	}

	/**
	 * Draws the one-line description for item. A value of 0 means an empty slot and draws nothing.
	 */
	private static void drawItemDetail(Graphics graphics, long item, int y) 
	{
		if(item == 0L)
		{
			return;
		}
		
		int kind = Sprite.sharedInstance.getField(2, item);
		int id = Sprite.sharedInstance.getField(0, item);
		int socketCount;
		switch(kind)
		{
		case 0:	
		{
			String text = getToken(id, itemNames, ";");
			Sprite.sharedInstance.drawMessage(graphics, new StringBuffer().append(text).append("，").append(getUseText(id)).toString(), 136, y, 0xFFC772);
			cachedName = text;
			describedItem = item;
			break;
		}
		case 1:
			// describedItem holds the last item described. The text for equipment and gems is rebuilt
			// only when a different item value arrives, so equipType and equipLevel are read only at
			// that moment.
			if(describedItem != item)
			{
				selectEquip(id);
				StringBuffer buffer = new StringBuffer();
				cachedName = itemName;
				buffer.append(itemName);
				buffer.append("，");
				int elements = 0;
				if(hasGemElement(0, item))
				{
					buffer.append("火");
					++elements;
				}

				if(hasGemElement(1, item))
				{
					buffer.append("冰");
					++elements;
				}

				if(hasGemElement(2, item))
				{
					buffer.append("雷");
					++elements;
				}

				// With no matching gem, no element text is added at all.
				switch(elements)
				{
				case 1:
					buffer.append("属性，");
					break;
				case 2:
					buffer.append("双属性，");
					break;
				case 3:
					buffer.append("三属性，");
					break;
				}
				
				if(getMinLife(id) != 0)
				{
					// equipType switches the first and third lines between attack/crit and
					// life/resist.
					if(equipType == 0)
					{
						buffer.append("攻+");
						buffer.append(Sprite.sharedInstance.getStat(0, item));
					}
					else
					{
						buffer.append("生命+");
						buffer.append(Sprite.sharedInstance.getStat(3, item));
					}
					buffer.append("，");
				}
				
				if(getMinDefense(id) != 0)
				{
					buffer.append("防+");
					buffer.append(Sprite.sharedInstance.getStat(1, item));
					buffer.append("，");
				}
				
				if(getMinResistance(id) != 0)
				{
					if(equipType == 0)
					{
						buffer.append("会心+");
						buffer.append(Sprite.sharedInstance.getStat(4, item));
					}
					else
					{
						buffer.append("抗+");
						buffer.append(Sprite.sharedInstance.getStat(2, item));
					}
					
					buffer.append("，");
				}
				
				buffer.append("等级");
				buffer.append(equipLevel);
				socketCount = Sprite.sharedInstance.getField(5, item);
				buffer.append("，插槽数量");
				buffer.append(socketCount);
				buffer.append("。");
				cachedDetail = buffer.toString();
				describedItem = item;
			}

			Sprite.sharedInstance.drawMessage(graphics, cachedDetail, 136, y, 0xFFC772);
			break;
		case 2:
		{
			String text = getToken(id, itemNames, ";");
			cachedName = text;
			if(describedItem != item)
			{
				StringBuffer buffer = new StringBuffer(text);
				buffer.append("，");
				// The quality index is field 3 shifted right by 5, so each 32 values share one
				// name. For example, 70 gives index 2, and qualityNames must cover the highest
				// value.
				buffer.append(qualityNames[Sprite.sharedInstance.getField(3, item) >> 5]);
				buffer.append("品质，");
				switch(getGemAttribute(0, id))
				{
					case 0:
						buffer.append("火属性");
						break;
					case 1:
						buffer.append("冰属性");
						break;
					case 2:
						buffer.append("雷属性");
						break;
					case 3:
						int bonus = getGemAttribute(2, id);
		            	
						// Only gem attribute 0 equal to 3 adds a stat bonus. Any other
						// unmatched value leaves just the separator.
						switch(getGemAttribute(1, id))
						{
						case 1:
							buffer.append("攻击+");
							break;
						case 2:
							buffer.append("防御+");
							break;
						case 3:
							buffer.append("会心一击+");
							break;
						}
		            	
						buffer.append(bonus);
		            	
						break;
				}

				buffer.append("，");
				buffer.append(getUseText(id));
				cachedDetail = buffer.toString();
				describedItem = item;
			}

			Sprite.sharedInstance.drawMessage(graphics, cachedDetail, 136, y, 0xFFC772);
			break;
		}
		case 3:
		{
			String description;
			cachedName = textTable[0][id];
			description = textTable[1][id];
			// Kind 3 text is read straight from the table each frame, but still marks the item as
			// cached.
			describedItem = item;
			Sprite.sharedInstance.drawMessage(graphics, new StringBuffer().append(cachedName).append("，").append(description).toString(), 136, y, 0xFFC772);
			break;
		}
		}
	}

    public static void drawSkillsView(Graphics g) {
        int lineHeight = GameScreen.fontHeight;
        // The width of one full-width glyph is the unit for all horizontal text layout here.
        int charWidth = g.getFont().charWidth('\u4f60');
        int iconSize = GameScene.buttonSprite.getRegionHeight(13);
        GameScene.buttonSprite.drawSprite(g, 68, 200, 73);
        RandomSource.drawNumber(g, GameScene.hudFrameSprite, 83, 201, Sprite.sharedInstance.money[0], 9, false, true);
        int rowHeight = lineHeight + 3;
        // (n ^ skillTab) == 0 holds exactly when skillTab equals n, so only the active tab
        // title gets the first colour.
        RandomSource.drawText(g, "\u5929\u7f61", 65 - charWidth, 10, 24, 8473, (0 ^ skillTab) == 0 ? 16703761 : 10266016);
        RandomSource.drawText(g, "\u5730\u715e", 88, 10, 17, 8473, (1 ^ skillTab) == 0 ? 16703761 : 10266016);
        RandomSource.drawText(g, "\u5e7d\u53f8", charWidth + 111, 10, 20, 8473, (2 ^ skillTab) == 0 ? 16703761 : 10266016);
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
        int tabIconY = lineHeight + 10 + 11;
        int[] attrIconFrames = {3, 51, 50};
        for (int j = 0; j < 3; j++) {
            if (j == skillTab) {
                GameScene.buttonSprite.drawSprite(g, 120, tabIconY, attrIconFrames[j]);
            } else {
                GameScene.buttonSprite.drawSprite(g, 120, tabIconY, j);
            }
            tabIconY += 17;
        }
        // After the loop tabIconY is 51 px (three 17 px steps) past the first icon, so subtracting 51,
        // 34 and 17 returns to each icon row. The halved height difference centres the bar on the
        // icon.
        drawMaterialCount(g, Sprite.sharedInstance.attributes[0], 165, tabIconY - 51 + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 0);
        drawMaterialCount(g, Sprite.sharedInstance.attributes[1], 165, tabIconY - 34 + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 0);
        drawMaterialCount(g, Sprite.sharedInstance.attributes[2], 165, tabIconY - 17 + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 0);
        // The skill list starts 6 px below the separator line drawn at classTabY.
        int listTop = lineHeight + 10 + 8;
        // This is how many rows fit between the list top and the bottom panel. Example: lineHeight
        // 16 gives top 34 and rowHeight 19, so (220 - 34 - 25 - 32) / 19 = 6 rows.
        int maxVisibleRows = (220 - listTop - 25 - 2 * GameScreen.fontHeight) / rowHeight;
        int listedCount = 0;
        int iconHeight = GameScene.skillIconSprite.getRegionHeight(0);
        int iconWidth = GameScene.skillIconSprite.getRegionWidth(0);
        int i;
        // This scans for any learned skill. i stays 35 only when none of skills 0 to 34 is
        // learned, and then the row highlight is skipped.
        for (i = 0; i < 35; i++) {
            if (Sprite.sharedInstance.hasLearned(i)) {
               break;
            }
        }
        if (i != 35) {
            g.setColor(16188162);
            // The highlight is placed relative to the scrolled window, (cursorRow -
            // scrollOffsets[skillTab]) rows below the list top.
            g.fillRect(10, listTop + (cursorRow - scrollOffsets[skillTab]) * rowHeight - 1, iconWidth + 12 + charWidth * 5, lineHeight + 2);
        }
        int currentSkillIndex = 0;

        switch (skillTab) {
            case 0:  // Tab 0

                // A skill belongs to this tab if it is listed under -1, shared by all tabs, or
                // under tab 0.
                for (int skillId = 0; skillId < 35; skillId++) {
                    if (Sprite.sharedInstance.isListed(-1, skillId) || Sprite.sharedInstance.isListed(0, skillId)) {
                        if (scrollOffsets[0] <= listedCount && listedCount < scrollOffsets[0] + maxVisibleRows) {
                            // Only colour slots 0 and 1 are chosen here. Slot 0 means not top
                            // level and still available.
                            int colorIndex = !Sprite.sharedInstance.isTopLevel(skillId) && Sprite.sharedInstance.isAvailable(skillId) ? 0 : 1;
                            RandomSource.drawText(g, Sprite.sharedInstance.skillNames[skillId], iconWidth + 10 + 9, listTop + (listedCount - scrollOffsets[0]) * rowHeight,
                                    20, 8473, colorTable[colorIndex]);
                            GameScene.skillIconSprite.drawSprite(g, 13, listTop + (listedCount - scrollOffsets[0]) * rowHeight + (lineHeight - iconHeight) / 2, skillIconIds[skillId]);
                            // This compares colour values, not indices, so any row whose colour
                            // equals colorTable[2] gets the cursor sprite.
                            if (colorTable[colorIndex] == colorTable[2]) {
                                GameScene.cursorSprite.drawSprite(g, 14, listTop + (listedCount - scrollOffsets[0]) * rowHeight + (lineHeight - iconHeight) / 2 + 1, 0);
                            }
                            // Every listed skill advances currentSkillIndex, visible or not, so
                            // cursorRow maps to the same skill whatever the scroll position. If
                            // cursorRow is past the end of the list, selectedSkill keeps its previous
                            // value.
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                        }
                    }
                }

                break;

            case 1:  // Tab 1

                for (int skillId = 0; skillId < 35; skillId++) {
                    if (Sprite.sharedInstance.isListed(-1, skillId) || Sprite.sharedInstance.isListed(1, skillId)) {
                        if (scrollOffsets[1] <= listedCount && listedCount < scrollOffsets[1] + maxVisibleRows) {
                            int colorIndex = !Sprite.sharedInstance.isTopLevel(skillId) && Sprite.sharedInstance.isAvailable(skillId) ? 0 : 1;
                            RandomSource.drawText(g, Sprite.sharedInstance.skillNames[skillId], iconWidth + 10 + 9, listTop + (listedCount - scrollOffsets[1]) * rowHeight,
                                    20, 8473, colorTable[colorIndex]);
                            GameScene.skillIconSprite.drawSprite(g, 13, listTop + (listedCount - scrollOffsets[1]) * rowHeight + (lineHeight - iconHeight) / 2, skillIconIds[skillId]);
                            if (colorTable[colorIndex] == colorTable[2]) {
                                GameScene.cursorSprite.drawSprite(g, 14, listTop + (listedCount - scrollOffsets[1]) * rowHeight + (lineHeight - iconHeight) / 2 + 1, 0);
                            }
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                        }
                    }
                }

                break;

            case 2:  // Tab 2

                for (int skillId = 0; skillId < 35; skillId++) {
                    if (Sprite.sharedInstance.isListed(-1, skillId) || Sprite.sharedInstance.isListed(2, skillId)) {
                        if (scrollOffsets[2] <= listedCount && listedCount < scrollOffsets[2] + maxVisibleRows) {
                            int colorIndex = !Sprite.sharedInstance.isTopLevel(skillId) && Sprite.sharedInstance.isAvailable(skillId) ? 0 : 1;
                            RandomSource.drawText(g, Sprite.sharedInstance.skillNames[skillId], iconWidth + 10 + 9, listTop + (listedCount - scrollOffsets[2]) * rowHeight,
                                    20, 8473, colorTable[colorIndex]);
                            GameScene.skillIconSprite.drawSprite(g, 13, listTop + (listedCount - scrollOffsets[2]) * rowHeight + (lineHeight - iconHeight) / 2, skillIconIds[skillId]);
                            if (colorTable[colorIndex] == colorTable[2]) {
                                GameScene.cursorSprite.drawSprite(g, 14, listTop + (listedCount - scrollOffsets[2]) * rowHeight + (lineHeight - iconHeight) / 2 + 1, 0);
                            }
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                        }
                    }
                }

                break;
            default:
               break;

        }
        // The scrollbar appears only when the list fills the window. scrollOffset is always 0, and
        // the track runs maxVisibleRows * rowHeight - 13 px.
        if (listedCount >= maxVisibleRows) {
            int scrollOffset = 0;
            
            g.setColor(2311738);  // Scrollbar track color
            
            // Draw the top and bottom lines of the scrollbar
            g.drawLine(5, listTop + scrollOffset, 9, listTop + scrollOffset);  // Top line
            g.drawLine(5, listTop + scrollOffset + maxVisibleRows * rowHeight - 13, 9, listTop + scrollOffset + maxVisibleRows * rowHeight - 13); // Bottom line
            
            // Draw the vertical line of the scrollbar
            g.drawLine(7, listTop + scrollOffset, 7, listTop + scrollOffset + maxVisibleRows * rowHeight - 13); 
            
            // Set color for the scrollbar thumb
            g.setColor(5143917);  
            
            // Draw the scrollbar thumb (position depends on the scrolling state)
            if (maxVisibleRows != 0) {
                // Java evaluates this left to right, so the product divides exactly and the offset
                // is rowHeight * (cursorRow - scrollOffsets[skillTab]). Example: rowHeight 19
                // with the cursor three rows into the window puts the thumb 57 px below the track
                // top plus one.
                g.fillRect(6, listTop + 1 + scrollOffset + maxVisibleRows * rowHeight * (cursorRow - scrollOffsets[skillTab]) / maxVisibleRows, 3, 7);  // Scrollbar thumb
            }
        }
        if (selectedSkill == -1) {
            String notice = "\u6ca1\u6709\u5b66\u4e60\u6280\u80fd\uff0c\u8bf7\u627e\u6b66\u5e08\u8fdb\u884c\u5b66\u4e60\u3002";
            // This many full-width characters fit in 136 px. Example: charWidth 12 gives 11 per
            // line, so a 16-character text needs (15 / 11) + 1 = 2 lines.
            int charsPerLine = 136 / g.getFont().charWidth('\u4f60');
            int lineCount = (notice.length() - 1) / charsPerLine + 1;
            for (int line = 0; line < lineCount; line++) {
                // Earlier lines are stacked upward from y 110 and the last line sits at 110,
                // because its offset term is zero.
                if (line != lineCount - 1) {
                    RandomSource.drawText(g, notice.substring(charsPerLine * line, charsPerLine * line + charsPerLine), 20, 110 - (lineCount - line - 1) * GameScreen.fontHeight, 20, 7949, 6609794);
                } else {
                    RandomSource.drawText(g, notice.substring(charsPerLine * line), 20, 110 + (lineCount - line - 1) * GameScreen.fontHeight, 20, 7949, 6609794);
                }
            }
        } else {
            Sprite.sharedInstance.drawMessage(g, Sprite.sharedInstance.hints[selectedSkill], 156, 195 - lineHeight * 2, 16762738);
            drawSelectionFrame(g, 11, listTop + (cursorRow - scrollOffsets[skillTab]) * rowHeight + (lineHeight - iconHeight) / 2 - 1, 15, 15);
        }
        // This stores the full listed count for the current tab, including rows scrolled out of
        // view.
        skillCounts[skillTab] = listedCount;
        // Tab arrows step by charWidth * 2 + 23 per tab. Example: charWidth 12 gives classTabX
        // 19, so tab 1's left arrow is at 66.
        int classTabX = 55 - charWidth * 3;
        // frameCount % 6 alternates the pair of tab arrows every three frames, moving each 3 px
        // inward and back.
        if (frameCount % 6 > 2) {
            // -2147483635 is 0x8000000D, the same low bits as frame 13 used for the right arrow,
            // with the top bit set.
            GameScene.buttonSprite.drawSprite(g, classTabX + (charWidth * 2 + 23) * skillTab, 10 + (lineHeight - iconSize) / 2, -2147483635);
            GameScene.buttonSprite.drawSprite(g, classTabX + (charWidth * 2 + 23) * skillTab + 20 + charWidth * 2, 10 + (lineHeight - iconSize) / 2, 13);
        } else {
            GameScene.buttonSprite.drawSprite(g, classTabX + (charWidth * 2 + 23) * skillTab + 3, 10 + (lineHeight - iconSize) / 2, -2147483635);
            GameScene.buttonSprite.drawSprite(g, classTabX + (charWidth * 2 + 23) * skillTab + 17 + charWidth * 2, 10 + (lineHeight - iconSize) / 2, 13);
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

    public static void drawSkillTrainer(Graphics g) {
        int lineHeight = GameScreen.fontHeight;
        int charWidth = g.getFont().charWidth('\u4f60');
        int iconSize = GameScene.buttonSprite.getRegionHeight(13);
    
        // Player header: draw player icons and text
        GameScene.buttonSprite.drawSprite(g, 68, 200, 73);
        RandomSource.drawNumber(g, GameScene.hudFrameSprite, 83, 201, Sprite.sharedInstance.money[0], 9, false, true);
        // tab titles
        int padding = 3;
        int rowHeight = lineHeight + padding;
        RandomSource.drawText(g, "\u5929\u7f61", 65 - charWidth, 10, 24, 0x2119, (0 ^ skillTab) == 0 ? 16703761 : 10266016);
        RandomSource.drawText(g, "\u5730\u715e", 88, 10, 17, 0x2119, (1 ^ skillTab) == 0 ? 16703761 : 10266016);
        RandomSource.drawText(g, "\u5e7d\u53f8", charWidth + 111, 10, 20, 0x2119, (2 ^ skillTab) == 0 ? 16703761 : 10266016);

        // separator and attribute box
        int classTabY = lineHeight + 10 + 2;
        g.setColor(8, 35, 20);
        g.drawLine(4, classTabY, 172, classTabY);
        g.setColor(43, 86, 72);
        g.drawLine(4, classTabY + 1, 172, classTabY + 1);
        g.setColor(0);
        g.fillRect(118, classTabY + 6, 54, 53);
        g.setColor(43, 86, 72);
        g.drawLine(118, classTabY + 5, 171, classTabY + 5);
        g.drawLine(118, classTabY + 59, 171, classTabY + 59);

        // attribute icons, one column
        int tabIconY = lineHeight + 10 + 11;
        int[] attrIconFrames = {3, 51, 50};
        for (int tabIndex = 0; tabIndex < 3; tabIndex++) {
            if (tabIndex == skillTab) {
                GameScene.buttonSprite.drawSprite(g, 120, tabIconY, attrIconFrames[tabIndex]);
            } else {
                GameScene.buttonSprite.drawSprite(g, 120, tabIconY, tabIndex);
            }
            tabIconY += 17;
        }
        
        // attribute values
        drawMaterialCount(g, Sprite.sharedInstance.attributes[0], 165, tabIconY - 51 + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 0);
        drawMaterialCount(g, Sprite.sharedInstance.attributes[1], 165, tabIconY - 34 + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 0);
        drawMaterialCount(g, Sprite.sharedInstance.attributes[2], 165, tabIconY - 17 + (GameScene.buttonSprite.getRegionHeight(0) - GameScene.buttonSprite.getRegionHeight(19)) / 2, 0);
        // skill rows
        int listTop = lineHeight + 10 + 8;   // top of the skill rows
        int maxVisibleRows = (220 - listTop - 25 - 2 * GameScreen.fontHeight) / rowHeight;
        int drawnRows = 0;
        int listedCount = 0;
        int iconHeight = GameScene.skillIconSprite.getRegionHeight(0);
        int iconWidth = GameScene.skillIconSprite.getRegionWidth(0);
        // highlight of the selected skill
        g.setColor(16188162);
        // This highlight is drawn even when no skill is learned, unlike the check in
        // drawSkillsView.
        g.fillRect(10, listTop + (cursorRow - scrollOffsets[skillTab]) * rowHeight - 1, iconWidth + 12 + charWidth * 5, lineHeight + 2);

        int currentSkillIndex = 0;
        switch (skillTab) {
            case 0:

                for (int skillId = 0; skillId < 35; skillId++) {
                    // The same skills as in drawSkillsView are listed; only their colours differ.
                    if (Sprite.sharedInstance.isListed(-1, skillId) || Sprite.sharedInstance.isListed(0, skillId)) {
                        if (scrollOffsets[0] <= listedCount && listedCount < scrollOffsets[0] + maxVisibleRows) {
                            // Top-level skills use colour 1, maxed ones colour 0, and all others
                            // colour 2, which are also the rows that get the cursor sprite below.
                            int colorIndex = Sprite.sharedInstance.isTopLevel(skillId) ? 1 : (Sprite.sharedInstance.isMaxed(skillId) ? 0 : 2);
                            RandomSource.drawText(g, Sprite.sharedInstance.skillNames[skillId], iconWidth + 10 + 9, listTop + drawnRows * rowHeight,
                                    20, 0x2119, colorTable[colorIndex]);
                            GameScene.skillIconSprite.drawSprite(g, 13, listTop + drawnRows * rowHeight + (lineHeight - iconHeight) / 2, skillIconIds[skillId]);
                            if (colorTable[colorIndex] == colorTable[2]) {
                                GameScene.cursorSprite.drawSprite(g, 14, listTop + drawnRows * rowHeight + (lineHeight - iconHeight) / 2 + 1, 0);
                            }
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                            // drawnRows advances only for drawn rows, so the first visible row
                            // lands at listTop. listedCount still counts every listed skill.
                            drawnRows++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                        }
                    }
                }
                break;

            case 1:

                for (int skillId = 0; skillId < 35; skillId++) {
                    if (Sprite.sharedInstance.isListed(-1, skillId) || Sprite.sharedInstance.isListed(1, skillId)) {
                        if (scrollOffsets[1] <= listedCount && listedCount < scrollOffsets[1] + maxVisibleRows) {
                            int colorIndex = Sprite.sharedInstance.isTopLevel(skillId) ? 1 : (Sprite.sharedInstance.isMaxed(skillId) ? 0 : 2);
                            RandomSource.drawText(g, Sprite.sharedInstance.skillNames[skillId], iconWidth + 10 + 9, listTop + drawnRows * rowHeight,
                                    20, 0x2119, colorTable[colorIndex]);
                            GameScene.skillIconSprite.drawSprite(g, 13, listTop + drawnRows * rowHeight + (lineHeight - iconHeight) / 2, skillIconIds[skillId]);
                            if (colorTable[colorIndex] == colorTable[2]) {
                                GameScene.cursorSprite.drawSprite(g, 14, listTop + drawnRows * rowHeight + (lineHeight - iconHeight) / 2 + 1, 0);
                            }
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                            drawnRows++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                        }
                    }
                }

                break;

            case 2:

                for (int skillId = 0; skillId < 35; skillId++) {
                    if (Sprite.sharedInstance.isListed(-1, skillId) || Sprite.sharedInstance.isListed(2, skillId)) {
                        if (scrollOffsets[2] <= listedCount && listedCount < scrollOffsets[2] + maxVisibleRows) {
                            int colorIndex = Sprite.sharedInstance.isTopLevel(skillId) ? 1 : (Sprite.sharedInstance.isMaxed(skillId) ? 0 : 2);
                            RandomSource.drawText(g, Sprite.sharedInstance.skillNames[skillId], iconWidth + 10 + 9, listTop + drawnRows * rowHeight,
                                    20, 0x2119, colorTable[colorIndex]);
                            GameScene.skillIconSprite.drawSprite(g, 13, listTop + drawnRows * rowHeight + (lineHeight - iconHeight) / 2, skillIconIds[skillId]);
                            if (colorTable[colorIndex] == colorTable[2]) {
                                GameScene.cursorSprite.drawSprite(g, 14, listTop + drawnRows * rowHeight + (lineHeight - iconHeight) / 2 + 1, 0);
                            }
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                            drawnRows++;
                        } else {
                            if (currentSkillIndex++ == cursorRow) {
                                selectedSkill = skillId;
                            }
                            listedCount++;
                        }
                    }
                }
                break;
            default:
               break;
        }
        
            // scrollbar
            if (listedCount >= maxVisibleRows) {
                int scrollOffset = 0;
                g.setColor(2311738);  // Scrollbar background color
                g.drawLine(5, listTop + scrollOffset, 9, listTop + scrollOffset);
                g.drawLine(5, listTop + scrollOffset + maxVisibleRows * rowHeight - 13, 9, listTop + scrollOffset + maxVisibleRows * rowHeight - 13);
                g.drawLine(7, listTop + scrollOffset, 7, listTop + scrollOffset + maxVisibleRows * rowHeight - 13);
                g.setColor(5143917);  // Scrollbar thumb color
                if (maxVisibleRows != 0) {
                    g.fillRect(6, listTop + 1 + scrollOffset + maxVisibleRows * rowHeight * (cursorRow - scrollOffsets[skillTab]) / maxVisibleRows, 3, 7);
                }
            }

            // message line, by skillStep
            switch (skillStep) {
                case 0:
                    // The post-decrement tests the old value: zero or below shows the skill's
                    // hint, while the new value below 10 shows why learning failed. Example: a
                    // timer of 12 shows the learned message at 11 and 10, is forced to 0, and the
                    // next frame shows the hint.
                    if (messageTimer-- <= 0) {
                        Sprite.sharedInstance.drawMessage(g, Sprite.sharedInstance.hints[selectedSkill], 156, 195 - lineHeight * 2, 16762738);
                    } else if (messageTimer < 10) {
                        // Reasons are checked in a fixed order: no master, already maxed,
                        // prerequisite not at top level, then missing gold or points. Only the
                        // first that applies is shown.
                        if (!hasMaster) {
                            Sprite.sharedInstance.drawMessage(g, "请寻找武师学习技能。", 156, 195 - lineHeight * 2, 16762738);
                        } else if (Sprite.sharedInstance.isMaxed(selectedSkill)) {
                            Sprite.sharedInstance.drawMessage(g, "已经习得该技能。", 156, 195 - lineHeight * 2, 16762738);
                        } else if (!Sprite.sharedInstance.isAtTop(selectedSkill)) {
                            // The message names the prerequisite skill from getBaseIndex, not the
                            // selected one.
                            Sprite.sharedInstance.drawMessage(g, new StringBuffer().append(Sprite.sharedInstance.skillNames[Sprite.sharedInstance.getBaseIndex(selectedSkill)]).append("技能还没有进行学习到顶级。").toString(), 156, 195 - lineHeight * 2, 16731991);
                        } else {
                            // messageBuffer is shared static state, so it is cleared before every
                            // build or text from an earlier frame would be repeated.
                            messageBuffer.delete(0, messageBuffer.length());
                            if (!Sprite.sharedInstance.hasEnoughGold(selectedSkill)) {
                                messageBuffer.append("金钱不够,");
                            }
                            for (int i = 0; i < 3; i++) {
                                if (!Sprite.sharedInstance.hasEnoughPoints(i, selectedSkill)) {
                                    messageBuffer.append(new StringBuffer().append(PlayerSprite.attrNames[i]).append("点数不够,").toString());
                                }
                            }
                            // Each appended reason ends with a separator, so the last character is
                            // dropped and a closing mark added. When nothing is lacking, the
                            // buffer stays empty and no message is drawn.
                            if (messageBuffer.length() >= 1) {
                                messageBuffer.deleteCharAt(messageBuffer.length() - 1);
                                Sprite.sharedInstance.drawMessage(g, new StringBuffer().append(messageBuffer.toString()).append("。").toString(), 156, 195 - lineHeight * 2, 16731991);
                            }
                        }
                    } else {
                        if (Sprite.sharedInstance.learnCounts[learnedSkill] == 1) {
                            Sprite.sharedInstance.drawMessage(g, new StringBuffer().append(Sprite.sharedInstance.skillNames[learnedSkill]).append("技能已习得。").toString(), 156, 195 - lineHeight * 2, 16762738);
                        } else {
                            Sprite.sharedInstance.drawMessage(g, new StringBuffer().append(Sprite.sharedInstance.skillNames[learnedSkill]).append("技能已习得").append(Sprite.sharedInstance.learnCounts[learnedSkill]).append("次。").toString(), 156, 195 - lineHeight * 2, 16762738);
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
                    if (!Sprite.sharedInstance.isMaxed(selectedSkill)) {
                        if (Sprite.sharedInstance.hasLearned(selectedSkill)) {
                            Sprite.sharedInstance.drawMessage(g, new StringBuffer().append("已经习得该技能").append(Sprite.sharedInstance.learnCounts[selectedSkill]).append("次,是否继续学习？").toString(), 156, 195 - lineHeight * 2, 16762738);
                        } else if (Sprite.sharedInstance.isTopLevel(selectedSkill)) {
                            Sprite.sharedInstance.drawMessage(g, new StringBuffer().append("是否学习").append(Sprite.sharedInstance.skillNames[selectedSkill]).append("技能？").toString(), 156, 195 - lineHeight * 2, 16762738);
                        }
                    }
                    break;
            }
            // selection frame
            drawSelectionFrame(g, 11, listTop + (cursorRow - scrollOffsets[skillTab]) * rowHeight + (lineHeight - iconHeight) / 2 - 1, 15, 15);

            skillCounts[skillTab] = listedCount;
        

        // animated tab arrows
        int classTabX = (55 - charWidth * 3);
        if (frameCount % 6 > 2) {
            GameScene.buttonSprite.drawSprite(g, classTabX + (charWidth * 2 + 23) * skillTab, 10 + (lineHeight - iconSize) / 2, 0x8000000D);
            GameScene.buttonSprite.drawSprite(g, classTabX + (charWidth * 2 + 23) * skillTab + 20 + charWidth * 2, 10 + (lineHeight - iconSize) / 2, 13);
        } else {
            GameScene.buttonSprite.drawSprite(g, classTabX + (charWidth * 2 + 23) * skillTab + 3, 10 + (lineHeight - iconSize) / 2, 0x8000000D);
            GameScene.buttonSprite.drawSprite(g, classTabX + (charWidth * 2 + 23) * skillTab + 17 + charWidth * 2, 10 + (lineHeight - iconSize) / 2, 13);
        }
        

        // scrolling hint at the bottom
        g.setClip(14, 195 - lineHeight, 148, lineHeight);
        g.setColor(15, 128, 88);
        if (frameCount == 0) {
            scrollX = 162;
        } else {
            scrollX -= 3;
        }
        scrollX = drawScrollingText(g, "金色为顶级技能不能再修练，白色为未满技能仍有修炼空间，灰色表示技能修炼条件不足，暂时不能修炼。", scrollX, 195, 20);
        g.setClip(0, 0, 176, 220);
        

        frameCount++;
    }

   public static void drawQuests(Graphics graphics) {
      int lineHeight = graphics.getFont().getHeight();
      String questText;
      switch(questStep) {
      case 0:
      case 1:
         int iconSize = GameScene.buttonSprite.getRegionHeight(13);
         if(questCursor == 0) {
            graphics.setColor(194507);
            graphics.fillRect(15, 21, 146, lineHeight + 14);
            GameScene.buttonSprite.drawSprite(graphics, 17, 28 + (lineHeight - iconSize) / 2, 13);
         } else if(questCursor > 0) {
            graphics.setColor(194507);
            // Rows are lineHeight + 20 apart: a box of lineHeight + 14 plus a 6-pixel gap.
            // questCursor 0 highlights the main quest box; 1 and up highlight side rows.
            graphics.fillRect(15, 69 + (6 + (14 + lineHeight)) * (questCursor - 1), 146, lineHeight + 14);
            GameScene.buttonSprite.drawSprite(graphics, 17, 76 + (6 + (14 + lineHeight)) * (questCursor - 1) + (lineHeight - iconSize) / 2, 13);
         }

         graphics.setColor(2905672);
         graphics.drawRect(15, 20, 146, 14 + lineHeight);
         String progressText = "";
         int row;
         if(Sprite.sharedInstance.hasMainQuest()) {
            if(Sprite.sharedInstance.quests[0].isCollect()) {
               progressText = "(" + Sprite.sharedInstance.quests[0].progress + "/" + Sprite.sharedInstance.quests[0].itemCount + ")";
            } else if(Sprite.sharedInstance.quests[0].isCounter()) {
               progressText = "(" + Sprite.sharedInstance.quests[0].counter + "/" + Sprite.sharedInstance.quests[0].limit + ")";
            }

            RandomSource.drawText(graphics, Sprite.sharedInstance.quests[0].title + progressText + "（主线）", 25, 28, 20, 7949, 16777198);
            if(Sprite.sharedInstance.quests[0].finished) {
               GameScene.buttonSprite.drawSprite(graphics, 5, 28 + (lineHeight - iconSize) / 2, 12);
            } else {
               GameScene.buttonSprite.drawSprite(graphics, 5, 28 + (lineHeight - iconSize) / 2, 13);
            }
         } else {
            RandomSource.drawText(graphics, "主线任务暂无。", 25, 28, 20, 7949, 16777198);
         }

         // Row 0 holds the main quest. Side quests follow from row 1 up to the first null or the
         // end of the array.
         row = 1;
         // progressText is cleared before and after each row, so a quest with no goal does not
         // show the previous row's progress.
         progressText = "";

         for(; row < Sprite.sharedInstance.quests.length && Sprite.sharedInstance.quests[row] != null; ++row) {
            if(Sprite.sharedInstance.quests[row].isCollect()) {
               progressText = "(" + Sprite.sharedInstance.quests[row].progress + "/" + Sprite.sharedInstance.quests[row].itemCount + ")";
            } else if(Sprite.sharedInstance.quests[row].isCounter()) {
               progressText = "(" + Sprite.sharedInstance.quests[row].counter + "/" + Sprite.sharedInstance.quests[row].limit + ")";
            }

            RandomSource.drawText(graphics, Sprite.sharedInstance.quests[row].title + progressText, 25, 76 + (6 + (14 + lineHeight)) * (row - 1), 20, 7949, 16777198);
            graphics.setColor(2905672);
            graphics.drawRect(15, 68 + (6 + (14 + lineHeight)) * (row - 1), 146, lineHeight + 14);
            if(Sprite.sharedInstance.quests[row].finished) {
               GameScene.buttonSprite.drawSprite(graphics, 5, 76 + (6 + (14 + lineHeight)) * (row - 1) + (lineHeight - iconSize) / 2, 12);
            } else {
               GameScene.buttonSprite.drawSprite(graphics, 5, 76 + (6 + (14 + lineHeight)) * (row - 1) + (lineHeight - iconSize) / 2, 13);
            }

            progressText = "";
         }

         if(row == 1) {
            RandomSource.drawText(graphics, "支线任务暂无。", 25, 76, 20, 7949, 16777198);
            graphics.setColor(2905672);
            graphics.drawLine(15, 68, 161, 68);
            graphics.drawLine(15, 68 + 1 + (14 + lineHeight), 161, 68 + 1 + (14 + lineHeight));
            graphics.drawLine(15, 68, 15, 68 + 1 + (14 + lineHeight));
            graphics.drawLine(161, 68, 161, 68 + 1 + (14 + lineHeight));
         }

         // -1 is passed instead of 59 only when there is neither a side quest nor a main quest.
         if(row == 1) {
            if(Sprite.sharedInstance.hasMainQuest()) {
               drawSideIcons(graphics, 59, 5);
            } else {
               drawSideIcons(graphics, -1, 5);
            }
         } else {
            drawSideIcons(graphics, 59, 5);
         }
         break;
      case 2:
         if(questCursor != 0) {
            drawSideIcons(graphics, 60, 5);
         } else {
            drawSideIcons(graphics, -1, 5);
         }

         graphics.setColor(16769172);
         // questCursor indexes quests directly, so 0 shows the main quest, and that entry must not
         // be null.
         graphics.drawString(Sprite.sharedInstance.quests[questCursor].title, 20, 30, 68);
         graphics.setColor(16777198);
         questText = Sprite.sharedInstance.quests[questCursor].text;
         drawWrappedText(graphics, questText, 136, 20, 60, lineHeight, 68, true);
         break;
      case 3:
         drawSideIcons(graphics, 4, 5);
         graphics.setColor(16769172);
         graphics.drawString(Sprite.sharedInstance.quests[questCursor].title, 20, 30, 68);
         graphics.setColor(16777198);
         questText = Sprite.sharedInstance.quests[questCursor].text;
         drawWrappedText(graphics, questText, 136, 20, 60, lineHeight, 68, true);
         Sprite.sharedInstance.drawMessage(graphics, "确定要放弃该任务吗？", 88 + 68, 220 - 46 - lineHeight, 16762738);
      }

   }

   public static void drawSystemPage(Graphics graphics, SaveSlot[] slots) {
      switch(menuPhase) {
      case 0:
      case 1:
         drawMenuItems(graphics);
         return;
      case 2:
         drawLoadSlots(graphics, slots);
         return;
      case 3:
         // Phase 3 draws nothing; it only passes volume on through savedVolume.
         GameScreen2.menuPage = 2;
         savedVolume = volume;
         return;
      case 4:
         // Phase 4 falls through to default and draws nothing. Backing out of help restores
         // savedVolume, so it must hold the volume in use.
         GameScreen2.menuPage = 1;
         savedVolume = volume;
      default:
         return;
      case 5:
         drawMenuItems(graphics);
         drawTextPanel(graphics, "是否返回主菜单？", 88, 146, 16762738, 17);
      }
   }

    private static void drawMenuItems(Graphics graphics) {
        int labelCount = GameScreen2.systemMenuLabels.length;
        int lineHeight = graphics.getFont().getHeight();
        // Centers the labels and their 4-pixel gaps vertically in 220 pixels. Example: 4 labels of
        // height 16 start at (220 - 64 - 12) / 2 = 72.
        int y = (220 - labelCount * lineHeight - 4 * (labelCount - 1)) >> 1;

        for (int i = 0; i < labelCount; i++) {
            String label = GameScreen2.systemMenuLabels[i];
            int color;
            // Highlight and arrow show only in phases 1 and 5; phase 0 draws the menu with nothing
            // selected.
            if (menuRow == i && (menuPhase == 1 || menuPhase == 5)) {
                color = 16731991;
                // Estimates label width as its length times one full-width character, centers that
                // on 176 pixels, and places the arrow 15 pixels to its left.
                int arrowX = (176 - label.length() * graphics.getFont().charWidth('你') >> 1) - 15;
                GameScene.buttonSprite.drawSprite(graphics, arrowX, y - 5 + (lineHeight >> 1), 13);
            } else {
                color = 8555132;
            }

            RandomSource.drawText(graphics, label, 88, y, 17, 7949, color);
            y += lineHeight + 4;
        }
    }

   /**
    * Draws the same three rows as drawSaveSlots, but only asks to confirm loading. slots and
    * archiveNames need at least three entries.
    */
   public static void drawLoadSlots(Graphics graphics, SaveSlot[] slots) {
      int lineHeight = GameScreen.fontHeight;
      if (slotCursor >= 0) {
         graphics.setColor(82, 131, 111);
         graphics.fillRect(15, 40 + slotCursor * (20 + lineHeight) + 5, 146, 10 + lineHeight);
      }

      graphics.setColor(2840136);
      graphics.drawLine(15, 40, 161, 40);

      for(int i = 0; i < 3; ++i) {
         slots[i].refresh(0);
         int textColor = 0;
         if(i == slotCursor) {
            textColor = 16731991;
         } else {
            textColor = 8555132;
         }

         if(!slots[i].hasData()) {
            RandomSource.drawText(graphics, archiveNames[i] + " … …", 88, 50 + i * (lineHeight + 20), 17, 7949, textColor);
         } else {
            RandomSource.drawText(graphics, archiveNames[i] + slots[i].hours + "小时" + slots[i].minutes + "分钟", 88, 50 + i * (lineHeight + 20), 17, 7949, textColor);
         }

         graphics.setColor(2840136);
         graphics.drawLine(15, 40 + (i + 1) * lineHeight + (i + 1) * 20, 161, 40 + (i + 1) * lineHeight + (i + 1) * 20);
         if(i == slotCursor) {
            graphics.setColor(16731991);
         } else {
            graphics.setColor(16762738);
         }
      }

      switch(slotStep) {
      case 0:
         return;
      case 1:
         if (!slots[slotCursor].hasData()) {
            drawTextPanel(graphics, "没有存档信息。", 88, 146, 16762738, 17);
         } else {
            drawTextPanel(graphics, "是否读取存档？", 88, 146, 16762738, 17);
         }
         break;
      }
   }

    public static void drawSaveSlots(Graphics g, SaveSlot[] slots) {
        int rowHeight = GameScreen.fontHeight;

        if (slotCursor >= 0) {
            g.setColor(0x52, 0x83, 0x6f);
            g.fillRect(15, 40 + slotCursor * (rowHeight + 20) + 5, 146, rowHeight + 10);
        }

        g.setColor(0x2b5648);
        g.drawLine(15, 40, 161, 40);
        for (int i = 0; i < 3; i++) {
            // Each slot is refreshed with 0 every frame, before hasData, hours and minutes are
            // read.
            slots[i].refresh(0);
            int textColor = 0x828a7c;
            if (i == slotCursor) {
                textColor = 0xff4f57;
            }
            if (!slots[i].hasData()) {
                RandomSource.drawText(g, archiveNames[i] + " … …", 0x58, 0x32 + i * (rowHeight + 20), 17, 0x1f0d, textColor);
            } else {
                RandomSource.drawText(g, archiveNames[i] + slots[i].hours + "小时" + slots[i].minutes + "分钟", 0x58, 0x32 + i * (rowHeight + 20), 17, 0x1f0d, textColor);
            }
            g.setColor(0x2b5648);
            g.drawLine(15, 40 + (i + 1) * rowHeight + (i + 1) * 20, 161, 40 + (i + 1) * rowHeight + (i + 1) * 20);
            if (i == slotCursor) {
                g.setColor(0xff4f57);
            } else {
                g.setColor(0xffc772);
            }
        }
        switch (slotStep) {
            case 0:
                // The "saved" notice shows while feedbackTimer counts down from the 7 set after
                // saving, so it lasts 7 frames.
                if (feedbackTimer-- > 0) {
                    drawTextPanel(g, "保存成功。", 0x58, 0x92, 16762738, 17);
                }
                break;
            case 1:
                // slotCursor must be 0 to 2 here, because it indexes slots directly.
                if (!slots[slotCursor].hasData()) {
                    drawTextPanel(g, "没有存档信息，是否存档？", 0x58, 0x92, 16762738, 17);
                } else {
                    drawTextPanel(g, "是否覆盖存档？", 0x58, 0x92, 16762738, 17);
                }
                break;
            case 2:
                drawTextPanel(g, "保存中……", 0x58, 0x92, 16762738, 17);
                // The save runs from this draw call once feedbackTimer reaches 0, so it only happens
                // while the screen is painted. A delay of d shows "saving" for d + 1 frames first.
                if (feedbackTimer-- == 0) {
                    slots[slotCursor].refresh(1);
                    slotStep = 0;
                    feedbackTimer = 7;
                }
                break;
        }
    }

    /**
     * Draws three nested outlines. The middle one blinks: bright when frameCounter % 6 is 0 to 3,
     * dim when it is 4 or 5.
     */
    public static void drawSelectionFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(3485241);
        graphics.drawRect(x, y, width, height);
        if (GameScreen2.frameCounter % 6 <= 3) {
            graphics.setColor(16773285);
        } else {
            graphics.setColor(11116915);
        }
        graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(4667982);
        graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
    }

    // Returns the index-th segment that is closed by a delimiter, or null if it is empty or unclosed.
    private static String getToken(int index, String input, String delimiter) {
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

    // the id of the first formula
    private static int findFirstUnlocked(boolean flag) {
        int i = 0;
        while (!isUnlocked(i)) {
            i++;
        }
        return i;
    }

    // how many formulas there are
    private static int countUnlocked() {
        int count = 0;
        for (int i = 0; i < materialCount; i++) {
            if (isUnlocked(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matches may overlap because the search resumes one character after each hit, so "aaa"
     * contains "aa" twice. An empty search string matches at every position, giving length + 1.
     */
    private static int countTokens(String source, String search) {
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
        if (forgePage > 0) {
            if (cursor > forgePage * pageSize) {
                cursor--;
            } else {
                forgePage--;
                cursor--;
            }
        } else if (cursor > forgePage * pageSize) {
            cursor--;
        }
    }

    /**
     * cursor is an absolute list index, and forgePage is the page it sits on. Stepping past a
     * page's last row moves to the next page's first row. On the last page it stops at equipCount -
     * 1. Example: with pageSize 5, cursor 4 on page 0 becomes cursor 5 on page 1.
     */
    public static void moveCursorDown() {
        if (forgePage < forgePageCount - 1) {
            if (cursor < (forgePage + 1) * pageSize - 1) {
                cursor++;
            } else {
                cursor = (forgePage + 1) * pageSize;
                forgePage++;
            }
        } else if (cursor < equipCount - 1) {
            cursor++;
        }
    }

    /**
     * No clamp is needed going back, because every earlier page is full.
     */
    public static void pageCursorUp() {
        if (forgePage > 0) {
            forgePage--;
            cursor -= pageSize;
        }
    }

    /**
     * Jumps a whole page and keeps the row. Landing past the end on the last page clamps to the
     * last item. Example: equipCount 12, pageSize 5, cursor 7 on page 1 becomes 11 on page 2.
     */
    public static void pageCursorDown() {
        if (forgePage < forgePageCount - 1) {
            forgePage++;

            if (forgePage == forgePageCount - 1 && forgePage != forgePageCount - 1 || forgePage == forgePageCount - 1 && cursor + pageSize >= equipCount) {
                cursor = equipCount - 1;
            } else {
                cursor += pageSize;
            }
        }
    }

    /**
     * Same as moveCursorDown, but bounded by forgeCount.
     */
    public static void moveCursorDownAvailable() {
        if (forgePage < forgePageCount - 1) {
            if (cursor < (forgePage + 1) * pageSize - 1) {
                cursor++;
            } else {
                cursor = (forgePage + 1) * pageSize;
                forgePage++;
            }
        } else if (cursor < forgeCount - 1) {
            cursor++;
        }
    }

    public static void pageCursorDownAvailable() {
        if (forgePage < forgePageCount - 1) {
            forgePage++;

            if (forgePage == forgePageCount - 1 && forgePage != forgePageCount - 1 || forgePage == forgePageCount - 1 && cursor + pageSize >= forgeCount) {
                cursor = forgeCount - 1;
            } else {
                cursor += pageSize;
            }
        }
    }

    /**
     * The synthesis form of moveCursorDown: formulaCursor moves within pages of itemsPerPage and
     * is bounded by formulaCount.
     */
    public static void moveFormulaDown() {
        if (pageIndex < pageCount - 1) {
            if (formulaCursor < (pageIndex + 1) * itemsPerPage - 1) {
                formulaCursor++;
            } else {
                formulaCursor = (pageIndex + 1) * itemsPerPage;
                pageIndex++;
            }
        } else if (formulaCursor < formulaCount - 1) {
            formulaCursor++;
        }
    }

    public static void moveFormulaUp() {
        if (pageIndex > 0) {
            if (formulaCursor > pageIndex * itemsPerPage) {
                formulaCursor--;
            } else {
                pageIndex--;
                formulaCursor--;
            }
        } else if (formulaCursor > pageIndex * itemsPerPage) {
            formulaCursor--;
        }
    }

    public static void pageFormulaUp() {
        if (pageIndex > 0) {
            pageIndex--;
            formulaCursor -= itemsPerPage;
        }
    }

    public static void pageFormulaDown() {
        if (pageIndex < pageCount - 1) {
            pageIndex++;

            if (pageIndex == pageCount - 1 && pageIndex != pageCount - 1 || pageIndex == pageCount - 1 && formulaCursor + itemsPerPage >= formulaCount) {
                formulaCursor = formulaCount - 1;
            } else {
                formulaCursor += itemsPerPage;
            }
        }
    }

    /**
     * Same as moveFormulaDown, but bounded by craftCount.
     */
    public static void moveFormulaDownAvailable() {
        if (pageIndex < pageCount - 1) {
            if (formulaCursor < (pageIndex + 1) * itemsPerPage - 1) {
                formulaCursor++;
            } else {
                formulaCursor = (pageIndex + 1) * itemsPerPage;
                pageIndex++;
            }
        } else if (formulaCursor < craftCount - 1) {
            formulaCursor++;
        }
    }

    public static void pageFormulaDownAvailable() {
        if (pageIndex < pageCount - 1) {
            pageIndex++;

            if (pageIndex == pageCount - 1 && pageIndex != pageCount - 1 || pageIndex == pageCount - 1 && formulaCursor + itemsPerPage >= craftCount) {
                formulaCursor = craftCount - 1;
            } else {
                formulaCursor += itemsPerPage;
            }
        }
    }

    /**
     * The entry is the index-th ';'-closed segment of materialInfo. It is unlocked when bits 8 to 15
     * of its first ','-closed field are non-zero, e.g. 256 is unlocked and 255 is not. That field
     * must be closed by a comma, or getToken returns null and parseInt throws
     * NumberFormatException.
     */
    private static boolean isUnlocked(int index) {
        String segment = getToken(index, materialInfo, ";");
        if (segment != null) {
            String firstSegment = getToken(0, segment, ",");
            int value = Integer.parseInt(firstSegment);
            return ((value >> 8) & 255) != 0;
        }
        return false;
    }

    public static boolean hasRequiredMaterial(int amount) {
        int category = 0;
        if(requiredMaterialId >= firstGemId && requiredMaterialId <= lastGemId) {
            category = 2;
        }

        // Needs three of the item for each unit of amount, e.g. amount 4 needs 12. Slots in the
        // inclusive range firstGemId to lastGemId are counted from category 2, all others from
        // category 0.
        if(Sprite.sharedInstance.countItem(category, requiredMaterialId) < amount * 3) {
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
            if(materialCounts[i] > Sprite.sharedInstance.countItem(0, materialIds[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Draws value right-aligned so its last digit ends at x = right, placing digits from right to
     * left. Example: 305 draws 5, then 0, then 3. -1 draws frame 19 instead of digits.
     */
    public static void drawMaterialCount(Graphics graphics, int value, int right, int y, int style) {
        graphics.setColor(0);
        int width;
        int x;
        // Digits are measured on the sheet and frames that drawDigitGlyph draws the style with.
        Sprite2 digits = style == 0 ? GameScene.hudFrameSprite : GameScene.buttonSprite;
        int firstDigit = style * 10 + 9;
        switch(value) {
        case -1:
            width = GameScene.hudFrameSprite.getRegionWidth(19);
            GameScene.hudFrameSprite.drawSprite(graphics, right - width, y, 19);
            return;
        default:
            if(value == 0) {
                drawDigitGlyph(graphics, right - digits.getRegionWidth(value + firstDigit), y, style, 0);
                return;
            }

            x = right;
            while(value / 10 != 0) {
                int digit = value % 10;
                x -= digits.getRegionWidth(digit + firstDigit);
                drawDigitGlyph(graphics, x, y, style, digit);
                value /= 10;
            }

            drawDigitGlyph(graphics, x - digits.getRegionWidth(value + firstDigit), y, style, value);
        }
    }

    /**
     * Style 0 uses hudFrameSprite frame digit + 9, style 1 buttonSprite digit + 19, and style 2
     * buttonSprite digit + 29. Digits above 9 and other styles draw nothing.
     */
    private static void drawDigitGlyph(Graphics graphics, int x, int y, int style, int digit) {
        if(digit <= 9) {
            switch(style) {
            case 0:
                GameScene.hudFrameSprite.drawSprite(graphics, x, y, digit + 9);
                return;
            case 1:
                GameScene.buttonSprite.drawSprite(graphics, x, y, digit + 19);
                return;
            case 2:
                GameScene.buttonSprite.drawSprite(graphics, x, y, digit + 29);
                return;
            }
        }

    }

   public static int drawTextBox(Graphics graphics, int offsetX, int offsetY, int width, int height, String text, int align, boolean openBottom) {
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
      GameScene.hudFrameSprite.drawSprite(graphics, 0, offsetY, 1);
      GameScene.hudFrameSprite.drawSprite(graphics, 176, offsetY, -2147483647);
      int radius = GameScene.hudFrameSprite.getRegionWidth(1);
      GameScene.hudFrameSprite.drawSprite(graphics, radius, offsetY, 2);
      GameScene.hudFrameSprite.drawSprite(graphics, 176 - radius, offsetY, -2147483646);
      if(!openBottom) {
         GameScene.hudFrameSprite.drawSprite(graphics, 0, offsetY + height, 1073741825);
         GameScene.hudFrameSprite.drawSprite(graphics, 176, offsetY + height, -1073741823);
         GameScene.hudFrameSprite.drawSprite(graphics, radius, offsetY + height, 1073741826);
         GameScene.hudFrameSprite.drawSprite(graphics, 176 - radius, offsetY + height, -1073741822);
         // Returns 34 when the bottom corners are drawn (openBottom false), and 0 otherwise.
         return 34;
      } else {
         return 0;
      }
   }

   /**
    * Splits text into lines and returns how many it produced; it only draws when draw is true, so
    * it can also measure. Each line is drawn lineStep below the one before, with the given anchor.
    */
   private static int drawWrappedText(Graphics graphics, String text, int maxWidth, int startX, int startY, int lineStep, int anchor, boolean draw) {
      int lineCount = 0;

      while(true) {
         Font font = graphics.getFont();
         int lineWidth = 0;
         int index = 0;

         int breakIndex;
         // Find where the current line ends: at '\n' or '@', or where it gets too wide
         while(true) {
            if(index >= text.length()) {
               breakIndex = 0;
               break;
            }

            char ch = text.charAt(index);
            if(ch == 10 || ch == 64) {
               breakIndex = index + 1;
               break;
            }

            lineWidth += font.charWidth(ch);
            // A character that would push the line past maxWidth starts the next line. Example:
            // with 12-pixel glyphs and maxWidth 136, eleven characters (132 px) fit and the
            // break falls at index 11.
            if(lineWidth > maxWidth) {
               breakIndex = index;
               break;
            }

            ++index;
         }

         // A result of 0 means no break was found, so the rest is drawn as the last line. A first
         // character wider than the area also yields 0, and an empty text still counts as one
         // line.
         if(breakIndex == 0) {
            if(draw) {
               graphics.drawString(text, startX, startY, anchor);
            }

            ++lineCount;
            return lineCount;
         }

         ++lineCount;
         String printLine;
         // A '\n' or '@' ends the line but is not drawn; a width break keeps every character.
         if(text.charAt(breakIndex - 1) != 10 && text.charAt(breakIndex - 1) != 64) {
            printLine = text.substring(0, breakIndex);
         } else {
            printLine = text.substring(0, breakIndex - 1);
         }

         if(draw) {
            graphics.drawString(printLine, startX, startY, anchor);
         }

         text = text.substring(breakIndex, text.length());
         startY += lineStep;
      }
   }

    public static void drawLoading(Graphics g, String[] lines) {
        // Measure, then draw: startY 50 plus lines*lineHeight, plus 65 and one more line, must be at most
        // 220. With lineHeight 12 and 3 lines that is 50+36+65+12 = 163, so the text is drawn.
        drawTextBox(g, 0, 0, 176, 220, "", 0, false);
        int lineHeight = GameScreen.fontHeight;
        g.setColor(16731991);
        // glyphWidth is overwritten every frame with the font's width for this one character.
        glyphWidth = g.getFont().charWidth('\u4f60');
        int startY = 50;
        // measure first, then draw only if the text fits above the progress bar
        for (int i = 0; i < 1
                && startY + lineHeight * drawWrappedText(g, lines[0], 146, 15, startY, lineHeight, 0, false) + 65 + lineHeight <= 220; i++) {
            drawWrappedText(g, lines[0], 146, 15, startY, lineHeight, 0, true);
        }
        g.setColor(130, 138, 124);
        g.drawString("\u8f7d\u5165\u4e2d", 88, 157, 65);
        // blinkPhase cycles 0..4, so at loadingStep 5 this line shows on three frames out of every
        // five and blinks.
        if (GameScene.loadingStep == 5 && blinkPhase / 3 == 0) {
            g.setColor(135, 216, 147);
            g.drawString("\u4f60\u7684\u4eba\u5206\u4eab", 88, 180, 17);
        }
        blinkPhase = (blinkPhase + 1) % 5;
        g.setColor(20, 31, 21);
        // The bar is 132 px wide from x=22, and loadingStep runs 0..5. At step 2 the fill is 132*2/5
        // = 52 px, and the dark remainder starts at x=74 with width 80.
        g.fillRect(((132 * GameScene.loadingStep) / 5) + 22, 166, 132 - ((132 * GameScene.loadingStep) / 5), 4);
        if (GameScene.loadingStep != 0) {
            g.setColor(231, 189, 152);
            g.drawLine(22, 166, ((22 + ((132 * GameScene.loadingStep) / 5)) - 1), 166);
        }
        g.setColor(16731991);
        g.fillRect(22, 167, (132 * GameScene.loadingStep) / 5, 3);
    }

    public static void drawDangerWarning(Graphics g) {
        drawTextBox(g, 0, 0, 176, 220, "", 0, false);
        g.setColor(192, 83, 78);
        RandomSource.drawText(g, "江湖险恶！是否继续？", 88, 110, 65, 7949, 16731991);
        drawSideIcons(g, 4, 5);
    }

    public static void drawTextPanel(Graphics g, String text, int x, int maxWidth, int color, int anchor) {
        int lineHeight = GameScreen.fontHeight;
        g.setColor(1861457);
        int numLines = drawWrappedText(g, text, maxWidth, x, 0, lineHeight + 1, anchor, false);
        // Panel height is lineHeight*n + (n-1) + 14 for n wrapped lines, because lines are spaced lineHeight+1.
        // With lineHeight 12 and 2 lines that is 39, so the top border is at y 149.
        g.drawLine(0, 190 - ((lineHeight * numLines) + numLines - 1 + 14) - 2, 176, 190 - ((lineHeight * numLines) + numLines - 1 + 14) - 2);
        g.drawLine(0, 190, 176, 190);
        g.setColor(533268);
        g.fillRect(0, 190 - ((lineHeight * numLines) + numLines - 1 + 14) - 1, 176, (lineHeight * numLines) + numLines + 14);
        g.setColor(color);
        drawWrappedText(g, text, maxWidth, x, 182 - ((lineHeight * numLines) + numLines - 1), lineHeight + 1, anchor, true);
    }

    private static void drawForgeContent(Graphics g, boolean showResult, boolean showMaterials, boolean showHeld) {
        RandomSource.drawText(g, new StringBuffer().append("铸造").append(itemName).toString(), 88, 20, 17, 4103, 12440774);
        GameScene.buttonSprite.drawSprite(g, 108, 60, 9);
        drawItemSlot(g, 1, getIconValue(1, cursor), 118, 65);
        if (forgeStep == 3) {
            int i;
            // The post-decrement means the counter is already lowered when the else branch tests
            // it. Materials are consumed only on the single frame where it goes from 0 to -1. The
            // next frame it is -2, so nothing is removed twice.
            if (progressTimer-- > 0) {
                short frames = SpriteSet.getSet(26).getFrameCount(16);
                for (i = 0; i < frames; i++) {
                    // Only one i matches, so this draws frame (frames - progressTimer - 1)
                    // of the animation.
                    if ((frames - progressTimer) - 1 == i) {
                        SpriteSet.getSet(26).drawFrame(g, 118, 65, 16, i, 0);
                    }
                }
                drawProgressBar(g, "铸造中：", 173 - (2 * GameScreen.fontHeight), 134, frames + 3, progressTimer);
            } else if (progressTimer == -1) {
                for (i = 0; i < 3; i++) {
                    Sprite.sharedInstance.removeItem(0, materialIds[i], materialCounts[i]);
                }
                // sealCount is both the number of item 91 spent and the column of the quality
                // roll below.
                Sprite.sharedInstance.removeItem(0, 91, sealCount);
                Sprite.sharedInstance.money[0] -= goldCost;
                int rangeSize = getRangeSize();
                // Level 1 adds a plain item with no quality roll and does not call recordObtained.
                if (equipLevel == 1) {
                    Sprite.sharedInstance.addItem(1, cursor, 1);
                } else {
                    int rand = RandomSource.nextInt(100);
                    // Thresholds are out of 100. For example, sealCount 1 gives 0 below 10, 1
                    // below 95 and 2 otherwise. Any sealCount of 4 or more uses the default row.
                    switch (sealCount) {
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
                    Sprite.sharedInstance.addForgedItem(cursor, i, RandomSource.nextInt(rangeSize));
                    Sprite.sharedInstance.recordObtained(1, cursor);
                }
            }
        }
        // Same -1 test as above, so the white flash appears only on the completion frame.
        if (forgeStep == 3 && progressTimer == -1) {
            g.setColor(16777215);
            g.fillRect(119, 66, 20, 19);
        }
        if (!showResult) {
            GameScene.buttonSprite.drawSprite(g, 119, 66, 1);
        }
        GameScene.buttonSprite.drawSprite(g, 150, 60, -2147483639);
        g.setColor(4543820);
        g.drawLine(88, 76, 105, 76);
        // Counts are read from the end, so a nonzero third count means three materials even if an
        // earlier count is zero.
        int numMaterials = materialCounts[2] != 0 ? 3 : materialCounts[1] != 0 ? 2 : 1;
        switch (numMaterials) {
            case 1:
                g.setColor(4543820);
                g.drawLine(88, 76, 79, 76);
                drawItemSlot(g, 0, getIconValue(0, materialIds[0]), 30, 65);
                if (!showMaterials) {
                    g.setColor(65792);
                    g.fillRect(31, 66, 20, 18);
                }
                if (showHeld) {
                    drawMaterialCount(g, Math.min(materialCounts[0], Sprite.sharedInstance.countItem(0, materialIds[0])), 60, 70, 0);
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
                drawItemSlot(g, 0, getIconValue(0, materialIds[0]), 30, 65);
                if (!showMaterials) {
                    g.setColor(65792);
                    g.fillRect(31, 66, 20, 18);
                }
                if (showHeld) {
                    drawMaterialCount(g, Math.min(materialCounts[0], Sprite.sharedInstance.countItem(0, materialIds[0])), 55, 70, 0);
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
                    drawItemSlot(g, 0, getIconValue(0, materialIds[(i + numMaterials) - 2]), 30, yOffset);
                    if (!showMaterials) {
                        g.setColor(65792);
                        g.fillRect(31, yOffset + 1, 20, 18);
                    }
                    int yPos = yOffset + 5;
                    if (showHeld) {
                        drawMaterialCount(g, Math.min(materialCounts[(i + numMaterials) - 2], Sprite.sharedInstance.countItem(0, materialIds[(i + numMaterials) - 2])), 55, yPos, 0);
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

    private static void drawSynthesisContent(Graphics g, boolean showResult, boolean showMaterials, boolean showHeld, boolean showLoss, int top) {
        int kind = 0;
        // Items in the firstGemId..lastGemId range are drawn as type 2, which uses the gem icon
        // sheet.
        if (requiredMaterialId >= firstGemId && requiredMaterialId <= lastGemId) {
            kind = 2;
        }
        GameScene.buttonSprite.drawSprite(g, 114, 60, 9);
        GameScene.buttonSprite.drawSprite(g, 156, 60, -2147483639);
        drawItemSlot(g, kind, getIconValue(0, requiredMaterialId), 30, 65);
        if (!showMaterials) {
            g.setColor(0);
            g.fillRect(31, 66, 20, 18);
        }
        drawItemSlot(g, kind, getIconValue(0, selectedRecipe), 124, 65);
        if (!showResult) {
            GameScene.buttonSprite.drawSprite(g, 125, 66, 1);
        }
        if (showHeld) {
            drawMaterialCount(g, Math.min(3, Sprite.sharedInstance.countItem(kind, requiredMaterialId)), 57, 69, 0);
        } else if (showLoss) {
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
            GameScene.buttonSprite.drawSprite(g, 20, 199, leftKey);
        }
        if (rightKey != -1) {
            GameScene.buttonSprite.drawSprite(g, 132, 199, rightKey);
        }
    }

    public static int getQualityColor(int type, int id) {
        // Values pack a tier in the bits above 5 and a sprite index in the low 5 bits; for
        // example, 70 is tier 2, sprite 6. A tier outside 0..4 keeps the default color.
        int tier = getIconValue(type, id) >> 5;
        int color = 13952711;
        switch (tier) {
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

    private static void drawItemSlot(Graphics g, int type, int iconValue, int x, int y) {
        int tier = iconValue >> 5;
        int spriteIdx = iconValue & 0x1f;
        // A tier outside 0..4 sets no color, so the slot is filled with whatever color the
        // Graphics object already holds.
        switch (tier) {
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
                GameScene.toolbarSprite.drawSprite(g, x, y, spriteIdx);
                return;
            case 1:
                GameScene.panelSprite.drawSprite(g, x, y, spriteIdx);
                return;
            case 2:
                GameScene.badgeSprite.drawSprite(g, x, y, spriteIdx);
                return;
            case 3:
                GameScene.markerSprite.drawSprite(g, x, y, spriteIdx);
                return;
            default:
                return;
        }
    }

    /**
     * Returns -1 for ids outside firstGemId..lastGemId, so callers can compare without a range
     * check. The value comes from the semicolon-separated gemInfo entry at gemId - firstGemId.
     * For example, 0x123456 gives 0x12, 0x34 and 0x56 for components 0, 1 and 2.
     */
    public static int getGemAttribute(int id, int gemId) {
        if (gemId < firstGemId || gemId > lastGemId) {
            return -1;
        }
        int packed = Integer.parseInt(getToken(gemId - firstGemId, gemInfo, ";"));
        switch (id) {
            case 0:
                return (packed >> 16) & 0xFF;
            case 1:
                return (packed >> 8) & 0xFF;
            case 2:
                return packed & 0xFF;
            default:
                return -1;
        }
    }

    private static boolean hasGemElement(int element, long item) {
        int gem1 = Sprite.sharedInstance.getField(6, item);
        int gem2 = Sprite.sharedInstance.getField(7, item);
        int gem3 = Sprite.sharedInstance.getField(8, item);
        // Only component 0 (bits 16-23) of the three packed fields 6, 7 and 8 is compared.
        if (getGemAttribute(0, gem1) == element || getGemAttribute(0, gem2) == element || getGemAttribute(0, gem3) == element) {
            return true;
        }
        return false;
    }

    private static void drawChoiceMenu(Graphics g, String choices, int top) {
        // The menu shows one choice per '/' in choices.
        int choiceCount = countTokens(choices, "/");
        int fontH = g.getFont().getHeight();
        int iconH = GameScene.buttonSprite.getRegionHeight(13);
        int totalH = (choiceCount * (GameScreen.fontHeight + 4)) + 10;
        // The box is placed at y 140 unless that would put its bottom within 5 px of 220. With fontHeight
        // 12 and 6 choices, totalH is 106 and the box moves up to y 109.
        int startY = Math.min(140, 220 - totalH - 5);
        g.setColor(533268);
        g.fillRect(0, startY, 176, totalH);
        g.setColor(2840136);
        g.drawLine(0, startY, 176, startY);
        g.drawLine(0, startY + totalH, 176, startY + totalH);
        startY += 6;
        for (int i = 0; i < choiceCount; i++) {
            String choice = getToken(i, choices, "/");
            if (actionCursor == i) {
                g.setColor(16731991);
                int choiceLen = choice.length();
                int charWidth = g.getFont().charWidth('\u4f60');
                // The cursor is centred by assuming every character in the choice has the width of
                // this one character.
                GameScene.buttonSprite.drawSprite(g, ((176 - (choiceLen * charWidth)) / 2) - 15, startY + ((fontH - iconH) >> 1), 13);
            } else {
                g.setColor(8555132);
            }
            g.drawString(choice, 88, startY, 17);
            startY += GameScreen.fontHeight + 4;
        }
    }

    public static void drawShopList(Graphics g) {
        int fontH = g.getFont().getHeight();
        drawTextBox(g, 0, 0, 176, 220, "商店", 88, false);
        int y = 10;
        shopItemCount = textTable[0].length;
        // With fontH 16 this gives (210-32-40)/24 = 5 rows per page. With 11 items, shopPageCount is
        // 10/5 + 1 = 3.
        shopPageSize = (210 - (fontH * 2) - 40) / 24;
        shopPageCount = ((shopItemCount - 1) / shopPageSize) + 1;
        GameScene.buttonSprite.drawSprite(g, 106, 10, 73);
        RandomSource.drawNumber(g, GameScene.hudFrameSprite, 123, 10, Sprite.sharedInstance.money[0], 9, false, true);
        g.setColor(2840136);
        g.drawLine(10, 20, 166, 20);
        y += 15;
        for (int j = shopPage * shopPageSize; j < Math.min((shopPage + 1) * shopPageSize, shopItemCount); j++) {
            // The last entry of the table uses material icon value 17 instead of its own goods
            // icon.
            if (j == textTable[0].length - 1) {
                drawItemSlot(g, 0, 17, 15, y);
            } else {
                drawItemSlot(g, 3, j, 15, y);
            }
            if (shopCursor == j) {
                RandomSource.drawText(g, textTable[0][j], 39, y + 3, 20, 7949, 16738143);
                RandomSource.drawText(g, new StringBuffer(String.valueOf("")).append(textTable[2][j]).toString(), 136, y + 3, 24, 7949, 16738143);
                if (confirmMode == 1) {
                    drawNumber(g, 139, y + 3 + ((fontH - 10) / 2), quantity);
                }
                GameScene.buttonSprite.drawSprite(g, 5, y + 5, 13);
            } else {
                RandomSource.drawText(g, textTable[0][j], 39, y + 3, 20, 7949, 8555132);
                RandomSource.drawText(g, new StringBuffer(String.valueOf("")).append(textTable[2][j]).toString(), 136, y + 3, 24, 7949, 8555132);
            }
            y += 24;
        }
        int listBottom = y + 3;
        g.setColor(2840136);
        g.drawLine(10, listBottom, 166, listBottom);
        g.setColor(2311738);
        g.drawLine(164, 25, 168, 25);
        g.drawLine(164, listBottom, 168, listBottom);
        g.drawLine(166, 25, 166, listBottom);
        g.setColor(5143917);
        int itemsInPage = 0;
        if (shopPage != shopPageCount - 1) {
            itemsInPage = shopPageSize;
        } else {
            // On the last page the row count is the remainder, or a full page when it divides
            // evenly. The thumb is spread over rows 0..itemsInPage-1, so a single row needs the fixed
            // position in the else branch.
            itemsInPage = shopItemCount % shopPageSize;
            if (itemsInPage == 0) {
                itemsInPage = shopPageSize;
            }
        }
        if (itemsInPage != 1) {
            g.fillRect(165, 27 + (((listBottom - 25) - 8) * (shopCursor % shopPageSize)) / (itemsInPage - 1), 3, 7);
        } else {
            g.fillRect(165, 27, 3, 10);
        }
        switch (confirmMode) {
            case 0:
                // The post-decrement means the else branches see the lowered value. A timer of 7
                // or less shows the low-money notice as it counts down. A value from 8 to 14 shows
                // the second notice, and is cut to 0 at 7 so it never runs into the low-money
                // range.
                if (feedbackTimer-- <= 0) {
                    Sprite.sharedInstance.drawMessage(g, textTable[1][shopCursor], 136, 200 - (fontH * 2), 16762738);
                } else if (feedbackTimer <= 6) {
                    Sprite.sharedInstance.drawMessage(g, "金钱不足。", 136, 200 - (fontH * 2), 16731991);
                } else if (feedbackTimer <= 13) {
                    Sprite.sharedInstance.drawMessage(g, "购买成功。", 136, 200 - (fontH * 2), 16762738);
                    if (feedbackTimer == 7) {
                        feedbackTimer = 0;
                    }
                }
                break;
            case 1:
                if (feedbackTimer-- <= 0) {
                    StringBuffer sb = new StringBuffer("购买");
                    sb.append(textTable[0][shopCursor]);
                    sb.append(quantity);
                    sb.append("个，费用");
                    sb.append(Integer.parseInt(textTable[2][shopCursor]) * quantity);
                    sb.append("，确定吗？");
                    Sprite.sharedInstance.drawMessage(g, sb.toString(), 136, 200 - (fontH * 2), 16762738);
                } else if (feedbackTimer <= 6) {
                    Sprite.sharedInstance.drawMessage(g, "金钱不足。", 136, 200 - (fontH * 2), 16731991);
                } else if (feedbackTimer <= 13) {
                    Sprite.sharedInstance.drawMessage(g, "物品栏已满，购买失败。", 136, 200 - (fontH * 2), 16731991);
                    if (feedbackTimer == 7) {
                        feedbackTimer = 0;
                    }
                }
                break;
        }
        g.setColor(16731991);
        g.drawString(new StringBuffer(String.valueOf(shopPage + 1)).append("/").append(shopPageCount).toString(), 88, 212, 33);
        // The page arrows move 3 px out and back every three ticks.
        if (GameScreen2.frameCounter % 6 > 2) {
            GameScene.buttonSprite.drawSprite(g, 68, 202 - ((fontH - 10) / 2), -2147483635);
            GameScene.buttonSprite.drawSprite(g, 108, 202 - ((fontH - 10) / 2), 13);
        } else {
            GameScene.buttonSprite.drawSprite(g, 65, 202 - ((fontH - 10) / 2), -2147483635);
            GameScene.buttonSprite.drawSprite(g, 111, 202 - ((fontH - 10) / 2), 13);
        }
        drawSideIcons(g, 4, 5);
    }

    public static void drawSellScreen(Graphics g) {
        drawTextBox(g, 0, 0, 176, 220, "商店", 88, false);
        GameScene.buttonSprite.drawSprite(g, 106, 10, 73);
        RandomSource.drawNumber(g, GameScene.hudFrameSprite, 123, 10, Sprite.sharedInstance.money[0], 9, false, true);
        int fontH = g.getFont().getHeight();
        drawItemGrid(g, selectedIndex, 120);
        int itemId = Sprite.sharedInstance.getField(0, Sprite.sharedInstance.bagItems[selectedIndex]);
        // Field 2 selects the price source: field 2 of materialInfo for types 0 and 2, field 7 of
        // equipInfo for type 1, and textTable[3] for type 3.
        switch (Sprite.sharedInstance.getField(2, Sprite.sharedInstance.bagItems[selectedIndex])) {
            case 0:
            case 2:
                salePrice = Integer.parseInt(getToken(2, getToken(itemId, materialInfo, ";"), ","));
                break;
            case 1:
                salePrice = Integer.parseInt(getToken(7, getToken(itemId, equipInfo, ";"), ","));
                break;
            case 3:
                salePrice = Integer.parseInt(textTable[3][itemId]);
                break;
            default:
                salePrice = 0;
                break;
        }
        // An empty slot forces a price of 0, and that hides the name and price lines below.
        if (Sprite.sharedInstance.bagItems[selectedIndex] == 0L) {
            salePrice = 0;
        }
        if (confirmMode == 0) {
            if (feedbackTimer-- <= 0) {
                drawItemDetail(g, Sprite.sharedInstance.bagItems[selectedIndex], 210 - (fontH * 2));
            } else {
                Sprite.sharedInstance.drawMessage(g, "出售成功。", 136, 210 - (fontH * 2), 16762738);
            }
        } else {
            Sprite.sharedInstance.drawMessage(g, new StringBuffer("出售").append(cachedName).append("，数量为").append(quantity).append("，是否确定？").toString(), 136, 210 - (fontH * 2), 16762738);
        }
        if (confirmMode == 1) {
            drawNumber(g, 103, (50 + ((g.getFont().getHeight() - 10) / 2)), quantity);
        }
        if (salePrice != 0) {
            g.setColor(16738143);
            g.drawString(cachedName, 98, 50, 24);
            g.setColor(12440774);
            g.drawString(new StringBuffer("售价：").append(salePrice * quantity).toString(), 88, 75, 17);
        }
        drawSideIcons(g, 4, 5);
    }

    private static void drawNumber(Graphics g, int left, int y, int value) {
        int x = left + GameScene.buttonSprite.getRegionWidth(13);
        GameScene.buttonSprite.drawSprite(g, x, y, -2147483635);
        x++;
        int divisor = 1;
        int temp = value;
        // Finds the highest power of ten not above value; for example, 307 gives divisor = 100 and draws
        // the digits 3, 0 and 7. A value of 0 draws a single digit.
        while (temp / 10 != 0) {
            divisor *= 10;
            temp /= 10;
        }
        while (divisor / 10 != 0) {
            int digit = value / divisor;
            drawDigitGlyph(g, x, y + 1, 0, digit);
            x += GameScene.hudFrameSprite.getRegionWidth(digit + 9);
            value -= digit * divisor;
            divisor /= 10;
        }
        drawDigitGlyph(g, x, y + 1, 0, value);
        x += GameScene.hudFrameSprite.getRegionWidth(value + 9) + 1;
        GameScene.buttonSprite.drawSprite(g, x, y, 13);
    }

    public static void confirmAttributes() {
        // The gain is applied before recalculate and refresh, so both see the new stat.
        Sprite.sharedInstance.attributes[focusedRow] = Sprite.sharedInstance.attributes[focusedRow] + Sprite.sharedInstance.pointAlloc[focusedRow];
        Sprite.sharedInstance.recalculate(false);
        Sprite.sharedInstance.refreshHud();
    }

    /**
     * attributes[3] is the pool of unspent points and pointAlloc[focusedRow] holds the points
     * pending on the focused row. Keys 1 and 2 move one point between them, so their sum stays the
     * same. focusedRow stays within 0 to 2.
     */
    public static void handleAttributeKey(int key) {
        switch (key) {
            case 1:
                if (Sprite.sharedInstance.pointAlloc[focusedRow] > 0) {
                    Sprite.sharedInstance.attributes[3]++;
                    Sprite.sharedInstance.pointAlloc[focusedRow]--;
                    Sprite.sharedInstance.updateAllocation();
                }
                break;
            case 2:
                if (Sprite.sharedInstance.attributes[3] > 0) {
                    Sprite.sharedInstance.attributes[3]--;
                    Sprite.sharedInstance.pointAlloc[focusedRow]++;
                    Sprite.sharedInstance.updateAllocation();
                }
                break;
            case 4:
                if (focusedRow > 0) {
                    // The row's pending points go back to the pool before resetAllocation runs,
                    // because pointAlloc is read here. Changing rows therefore returns uncommitted
                    // points rather than committing them.
                    Sprite.sharedInstance.attributes[3] += Sprite.sharedInstance.pointAlloc[focusedRow];
                    Sprite.sharedInstance.recalculate(false);
                    Sprite.sharedInstance.resetAllocation();
                    focusedRow--;
                }
                break;
            case 8:
                if (focusedRow < 2) {
                    Sprite.sharedInstance.attributes[3] += Sprite.sharedInstance.pointAlloc[focusedRow];
                    Sprite.sharedInstance.recalculate(false);
                    Sprite.sharedInstance.resetAllocation();
                    focusedRow++;
                }
                break;
            case 16:
                confirmAttributes();
                break;
        }
    }

    /**
     * Key 16 confirms in every step. Other keys depend on itemStep: 1 moves the cursor, 2 picks an
     * action with actionCursor, and 3 and 4 pick how many to remove.
     */
    public static void handleItemKey(int key) {
        switch (key) {
            case 16:
                confirmItemAction();
                break;
            default:
                switch (itemStep) {
                    case 1:
                        moveCursor(key);
                        break;
                    case 2:
                        if (inEquipColumn) {
                            // The number of actions bounds actionCursor: three for an equipment slot, and
                            // two or three depending on item kind, as the action menu lists them.
                            // Kinds outside 0 to 3 ignore the key.
                            moveActionCursor(key, 3);
                        } else {
                            switch (Sprite.sharedInstance.getField(2, Sprite.sharedInstance.bagItems[selectedIndex])) {
                                case 0:
                                case 2:
                                    moveActionCursor(key, 2);
                                    break;
                                case 1:
                                    moveActionCursor(key, 3);
                                    break;
                                case 3:
                                    // Supplies 0, 1 and 2 can also be used.
                                    int supply = Sprite.sharedInstance.getField(0, Sprite.sharedInstance.bagItems[selectedIndex]);
                                    moveActionCursor(key, supply == 0 || supply == 1 || supply == 2 ? 3 : 2);
                                    break;
                            }
                        }
                        break;
                    case 3:
                    case 4:
                        // The count wraps between 1 and the stack size from field 1. From 1, key 1
                        // jumps to the limit, and past the limit key 2 returns to 1.
                        int limit = Sprite.sharedInstance.getField(1, Sprite.sharedInstance.bagItems[selectedIndex]);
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
     * List movement runs first, then key 16 advances inlayStep, then grid movement for the
     * resulting state. moveCursor has no case for 16, so a confirm never also moves the grid
     * cursor.
     */
    public static void handleInlayKey(int key) {
        switch (inlayStep) {
            case 1:
                switch (key) {
                    case 1:
                        if (holeCursor > 0) {
                            holeCursor--;
                        }
                        break;
                    case 2:
                        // holeCursor ranges from 0 to field 5 of the remembered item minus 1.
                        if (holeCursor < Sprite.sharedInstance.getField(5, inlayEquip) - 1) {
                            holeCursor++;
                        }
                        break;
                }
                break;
        }
        if (key == 16) {
            confirmInlay();
        }
        switch (inlayStep) {
            case 0:
            case 2:
                moveCursor(key);
                // The equipment column cannot be reached here. Leaving the grid is undone and the
                // cursor goes to cell 0.
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                    equippedIndex = -1;
                    inEquipColumn = false;
                }
                break;
        }
    }

    /**
     * lastIndex ends at the last entry of the unbroken non-null run after index 0, so entries past the
     * first null are never reached. Entry 0 is only selectable while hasMainQuest is true.
     */
    public static final void handleQuestKey(int key) {
        int lastIndex;
        lastIndex = 0;
        // find the last non-empty entry of the list
        while (lastIndex < Sprite.sharedInstance.quests.length - 1 &&
                Sprite.sharedInstance.quests[lastIndex + 1] != null)
            lastIndex++;
        // With no selectable entry at all, the key is ignored.
        if (!Sprite.sharedInstance.hasMainQuest() && lastIndex == 0)
            return;
        switch (key) {
            case 4:
                // the cursor stops at 0 while entry 0 is selectable, otherwise at 1
                if ((Sprite.sharedInstance.hasMainQuest() && questCursor > 0) ||
                        (!Sprite.sharedInstance.hasMainQuest() && questCursor > 1))
                    questCursor--;
                break;
            case 8:
                if (questCursor < lastIndex)
                    questCursor++;
                break;
            case 16:
                // The last index is passed on so confirmQuest can tell whether the removed entry
                // was the final one.
                confirmQuest(lastIndex);
                break;
        }
    }

    /**
     * Clamps actionCursor to the range 0 to limit - 1 without wrapping. With limit 3, pressing 8 at actionCursor
     * 2 keeps it at 2.
     */
    private static void moveActionCursor(int key, int limit) {
        switch (key) {
            case 4:
                if (--actionCursor < 0)
                    actionCursor = 0;
                break;
            case 8:
                if (++actionCursor >= limit)
                    actionCursor = limit - 1;
                break;
        }
    }

    /**
     * The grid has 42 cells in rows of 7, split into zones of two rows each: cells 0 to 13 are
     * zone 0, 14 to 27 zone 2, and 28 to 41 zone 4. Keys 1 and 2 step one cell and keys 4 and 8
     * step a whole row. While inEquipColumn is set, the keys move equippedIndex over equipment slots 0
     * to 4 instead.
     */
    private static void moveCursor(int key) {
        switch (key) {
            case 1:
                if (inEquipColumn) {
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
                if (inEquipColumn)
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
                if (inEquipColumn) {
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
                if (inEquipColumn)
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
        // switch between the bag grid and the equipment column
        if (!inEquipColumn) {
            // Leaving the grid backward or upward always lands on slot 4, the last equipment slot.
            if (selectedIndex < 0) {
                selectedIndex = -1;
                equippedIndex = 4;
                inEquipColumn = true;
            }
        } else {
            // Moving past slot 4 returns to grid cell 0.
            if (equippedIndex == 5) {
                equippedIndex = -1;
                selectedIndex = 0;
                inEquipColumn = false;
            }
        }
    }

    /**
     * cellValue is read before confirmSell, so removal and credit use the cell as it was before
     * the change.
     */
    public static void handleSellKey(int key) {
        long cellValue = Sprite.sharedInstance.bagItems[selectedIndex];
        switch (key) {
            case 16:
                confirmSell(cellValue);
                break;
            case 1:
                // In confirmMode 1 the quantity wraps between 1 and the stack size from field 1.
                switch (confirmMode) {
                    case 1:
                        if (quantity > 1) {
                            quantity--;
                        } else {
                            quantity = Sprite.sharedInstance.getField(1, cellValue);
                        }
                        break;
                }
                break;
            case 2:
                switch (confirmMode) {
                    case 1:
                        if (quantity < Sprite.sharedInstance.getField(1, cellValue)) {
                            quantity++;
                        } else {
                            quantity = 1;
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
                        inEquipColumn = false;
                    }
                }
                break;
        }
    }

    /**
     * The first call starts a quantity prompt, but only for a non-empty cell. The second call
     * removes quantity units and credits quantity * salePrice to money[0]; for example, 3 units
     * at 20 give 60. Kind 1 clears the whole cell.
     */
    public static void confirmSell(long cellValue) {
        switch (confirmMode) {
            case 0:
                if (Sprite.sharedInstance.bagItems[selectedIndex] != 0L) {
                    confirmMode = 1;
                    quantity = 1;
                }
                break;
            case 1:
                int kind = Sprite.sharedInstance.getField(2, cellValue);
                int value = Sprite.sharedInstance.getField(0, cellValue);
                switch (kind) {
                    case 0:
                    case 2:
                        Sprite.sharedInstance.removeItems(selectedIndex, value, quantity);
                        break;
                    case 1:
                        Sprite.sharedInstance.bagItems[selectedIndex] = 0L;
                        break;
                    case 3:
                        Sprite.sharedInstance.removeItems(selectedIndex, value, quantity);
                        break;
                }
                Sprite.sharedInstance.money[0] += quantity * salePrice;
                confirmMode = 0;
                quantity = 1;
                feedbackTimer = 7;
                break;
        }
    }

    public static void confirmItemAction() {
        switch (itemStep) {
            case 1:
                if (!inEquipColumn) {
                    // The action menu opens only on a cell whose field 1 is not 0, or on an
                    // occupied equipment slot.
                    if (Sprite.sharedInstance.getField(1, Sprite.sharedInstance.bagItems[selectedIndex]) != 0)
                        itemStep++;
                } else {
                    if (Sprite.sharedInstance.equipSlots[equippedIndex] != 0L) itemStep++;
                }
                break;
            case 2:
                if (inEquipColumn) {
                    switch (actionCursor) {
                        case 0:
                            // The slot is emptied into the bag only when canAddItem allows one
                            // more item. Otherwise message 7 is set and nothing moves.
                            if (Sprite.sharedInstance.canAddItem(1, cursor, 1)) {
                                Sprite.sharedInstance.unequip(equippedIndex);
                                Sprite.sharedInstance.recalculate(false);
                                itemNoticeTimer = 14;
                            } else {
                                itemNoticeTimer = 7;
                            }
                            itemStep = 1;
                            break;
                        // After clearing the slot this falls through into case 2, so the step and
                        // actionCursor are reset exactly as for Back.
                        case 1:
                            Sprite.sharedInstance.equipSlots[equippedIndex] = 0L;
                            Sprite.sharedInstance.recalculate(false);
                            itemNoticeTimer = 21;
                        case 2:
                            itemStep = 1;
                            actionCursor = 0;
                            break;
                    }
                } else {
                    switch (Sprite.sharedInstance.getField(2, Sprite.sharedInstance.bagItems[selectedIndex])) {
                        case 0:
                        case 2:
                            switch (actionCursor) {
                                case 0:
                                    itemStep = 3;
                                    discardCount = 1;
                                    break;
                                case 1:
                                    itemStep = 1;
                                    actionCursor = 0;
                                    break;
                            }
                            break;
                        case 1:
                            switch (actionCursor) {
                                case 0:
                                    Sprite.sharedInstance.equip(selectedIndex);
                                    Sprite.sharedInstance.recalculate(false);
                                    itemStep = 1;
                                    break;
                                // Falls through into case 2 to reset itemStep and actionCursor after
                                // clearing the cell.
                                case 1:
                                    Sprite.sharedInstance.bagItems[selectedIndex] = 0L;
                                    itemNoticeTimer = 21;
                                case 2:
                                    itemStep = 1;
                                    actionCursor = 0;
                                    break;
                            }
                            break;
                        case 3:
                            int supply = Sprite.sharedInstance.getField(0, Sprite.sharedInstance.bagItems[selectedIndex]);
                            // A kind 3 item whose field 0 is 0, 1 or 2 has three actions: use,
                            // remove and back. Any other value gives only remove and back, so the
                            // same actionCursor means a different action in each branch.
                            if (supply != 0 && supply != 1 && supply != 2)
                                switch (actionCursor) {
                                    case 0:
                                        itemStep = 4;
                                        discardCount = 1;
                                        break;
                                    case 1:
                                        itemStep = 1;
                                        actionCursor = 0;
                                        break;
                                }
                            else
                                switch (actionCursor) {
                                    case 0:
                                        Sprite.sharedInstance.useItem(selectedIndex, supply);
                                        itemStep = 1;
                                        break;
                                    case 1:
                                        itemStep = 4;
                                        discardCount = 1;
                                        break;
                                    case 2:
                                        itemStep = 1;
                                        actionCursor = 0;
                                        break;
                                }

                            break;
                    }
                }
                break;
            case 3:
                int value = Sprite.sharedInstance.getField(0, Sprite.sharedInstance.bagItems[selectedIndex]);
                // Removes discardCount units of the item whose field 0 is read here. Mode 4 does
                // the same through removeItems.
                Sprite.sharedInstance.removeItems(selectedIndex, value, discardCount);
                itemStep = 1;
                itemNoticeTimer = 28;
                actionCursor = 0;
                break;
            case 4:
                value = Sprite.sharedInstance.getField(0, Sprite.sharedInstance.bagItems[selectedIndex]);
                Sprite.sharedInstance.removeItems(selectedIndex, value, discardCount);
                itemStep = 1;
                itemNoticeTimer = 28;
                actionCursor = 0;
                break;
        }
    }

    /**
     * Removal takes three confirms. State 1 goes to 2, state 2 goes to 3 unless entry 0 is
     * selected, and state 3 removes the entry and returns to 1. The parameter is the last occupied
     * index.
     */
    public static void confirmQuest(int lastIndex) {
        switch (questStep) {
            case 1:
                questStep = 2;
                break;
            case 2:
                if (questCursor == 0) return;
                questStep = 3;
                break;
            case 3:
                Sprite.sharedInstance.dismiss(Sprite.sharedInstance.quests[questCursor]);
                Sprite.sharedInstance.deleteEntry(questCursor);
                // when the last entry was removed, the cursor moves back one
                if (questCursor == lastIndex) {
                    // An index of -1 means no selectable entry is left.
                    if (questCursor == 1) {
                        if (!Sprite.sharedInstance.hasMainQuest())
                            questCursor = -1;
                        else
                            questCursor = 0;
                    } else
                        questCursor--;
                }
                questStep = 1;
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
        if (GameScreen2.frameCounter % 5 < 3) {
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
        // scrollSpeed px per frame.
        if (compact)
            drawWrappedText(graphics, briefing, 176 - 30, 88, 220 - border - scrollSpeed * animTick++, h, 17, true);
        else
            drawWrappedText(graphics, briefing, 146, 15, 220 - border - 15 - scrollSpeed * animTick++, h, 20, true);
    }

    /**
     * Phase 1 is the row list. Confirming row r enters phase r + 2, so row 0 opens the slot
     * choice (phase 2) and row 3 quits (phase 5). Phases 3 and 4 have no step here.
     */
    public static void confirmSystem(SaveSlot[] slots, GameScreen2 controller) {
        switch (menuPhase) {
            case 0:
                menuRow = 0;
                menuPhase++;
                break;
            case 1:
                menuPhase = menuRow + 2;
                // The slot last confirmed is preselected.
                slotCursor = currentSlot;
                break;
            case 2:
                switch (slotStep) {
                    // Loading takes two confirms. The first arms the button and the second loads
                    // if the slot has data. Either way the button is disarmed afterwards.
                    case 0:
                        slotStep = 1;
                        break;
                    case 1:
                        if (slots[slotCursor].hasData()) {
                            currentSlot = slotCursor;
                            GameScreen2.paused = false;
                            GameScene.pauseRequested = false;
                            slots[slotCursor].load(0);
                            controller.startGame();
                        }
                        slotStep = 0;
                        break;
                }
                break;
            case 5:
                controller.restartGame();
                menuRow = -1;
                menuPhase = 1;
                break;
        }
    }

    /**
     * Menu rows wrap at both ends. Slot buttons 0 to 2 also wrap, but only while no button is
     * armed.
     */
    public static void handleSystemKey(int key, SaveSlot[] slots, GameScreen2 controller) {
        switch (key) {
            case 16:
                confirmSystem(slots, controller);
                break;
            case 4:
                switch (menuPhase) {
                    case 1:
                        if (menuRow > 0) {
                            menuRow--;
                        } else {
                            menuRow = GameScreen2.systemMenuLabels.length - 1;
                        }
                        break;
                    case 2:
                        switch (slotStep) {
                            case 0:
                                if (slotCursor > 0) {
                                    slotCursor--;
                                } else {
                                    slotCursor = 2;
                                }
                                break;
                        }
                        break;
                }
                break;
            case 8:
                switch (menuPhase) {
                    case 1:
                        if (menuRow < GameScreen2.systemMenuLabels.length - 1) {
                            menuRow++;
                        } else {
                            menuRow = 0;
                        }
                        break;
                    case 2:
                        switch (slotStep) {
                            case 0:
                                if (slotCursor < 2) {
                                    slotCursor++;
                                } else {
                                    slotCursor = 0;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Key handler of the save list: 4 and 8 move between the three slots while nothing is armed,
     * 16 confirms.
     */
    public static void handleSaveKey(int key) {
        switch (key) {
            case 16:
                confirmSaveSlot();
                break;
            case 4:
                if (slotStep == 0) {
                    if (slotCursor > 0) {
                        slotCursor--;
                    } else {
                        slotCursor = 2;
                    }
                }
                break;
            case 8:
                if (slotStep == 0) {
                    if (slotCursor < 2) {
                        slotCursor++;
                    } else {
                        slotCursor = 0;
                    }
                }
                break;
        }
    }

    /**
     * Saving takes two confirms, like loading. The second remembers the slot and starts the
     * countdown after which drawSaveSlots writes it.
     */
    public static void confirmSaveSlot() {
        switch (slotStep) {
            case 0:
                slotStep = 1;
                break;
            case 1:
                currentSlot = slotCursor;
                feedbackTimer = 2;
                slotStep = 2;
                break;
        }
    }

    /**
     * Advances inlayStep by one step per confirm. State 0 remembers the item in inlayEquip and
     * its cell in inlayEquipCell. State 1 stores the list choice in inlayHole, state 2 remembers a
     * second cell, and state 3 starts the progress bar.
     */
    public static void confirmInlay() {
        switch (inlayStep) {
            case 0:
                inlayEquip = Sprite.sharedInstance.bagItems[selectedIndex];
                inlayEquipCell = selectedIndex;
                // Only a kind 1 item moves on, and only while equipInlayable is set.
                // selectedIndex is held at -1 during the list step.
                if (Sprite.sharedInstance.getField(2, Sprite.sharedInstance.bagItems[inlayEquipCell]) == 1 && equipInlayable) {
                    selectedIndex = -1;
                    holeCursor = 0;
                    inlayStep = 1;
                }
                break;
            case 1:
                inlayStep = 2;
                inlayHole = holeCursor;
                // The grid cursor restarts at the first cell of the current zone: 0, 14 or 28.
                if (cursorZone == 0)
                    selectedIndex = 0;
                else if (cursorZone == 2)
                    selectedIndex = 14;
                else if (cursorZone == 4)
                    selectedIndex = 28;
                break;
            case 2:
                inlayGemCell = selectedIndex;
                // Moves on only for a kind 2 item while canInlay is set. holeCursor returns to the
                // earlier list choice.
                if (Sprite.sharedInstance.getField(2, Sprite.sharedInstance.bagItems[inlayGemCell]) == 2 && canInlay) {
                    holeCursor = inlayHole;
                    inlayStep = 3;
                    inlayGemId = Sprite.sharedInstance.getField(0, Sprite.sharedInstance.bagItems[inlayGemCell]);
                }
                break;
            case 3:
                progressTimer = 0;
                inlayStep = 4;
                break;
        }
    }

    /**
     * The first confirm arms the button and the second records it in currentSlot. In state 2
     * further confirms and arrow keys have no effect.
     */
    public static void promptConfirm() {
        switch (slotStep) {
            case 0:
                slotStep = 1;
                break;
            case 1:
                slotStep = 2;
                currentSlot = slotCursor;
                feedbackTimer = 1;
                break;
        }
    }

    public static void onButtonKey(int key) {
        switch (key) {
            case 16:
                promptConfirm();
                break;
            case 4:
                switch (slotStep) {
                    case 0:
                        if (slotCursor > 0) {
                            slotCursor--;
                        } else {
                            slotCursor = 2;
                        }
                        feedbackTimer = 0;
                        break;
                }
                break;
            case 8:
                switch (slotStep) {
                    case 0:
                        if (slotCursor < 2) {
                            slotCursor++;
                        } else {
                            slotCursor = 0;
                        }
                        feedbackTimer = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Steps inlayStep back one state. From state 0 it leaves for screen 8.
     */
    public static void cancelInlay(GameScreen2 controller) {
        switch (inlayStep) {
            case 0:
                GameScreen2.state = 8;
                break;
            case 1:
                inlayStep = 0;
                holeCursor = -1;
                switch (cursorZone) {
                    case 0:
                        // The remembered cell is restored only if it lies in the current zone (0
                        // to 13, 14 to 27 or 28 to 41). Otherwise the zone's first cell is used.
                        if (inlayEquipCell <= 13) selectedIndex = inlayEquipCell;
                        else selectedIndex = 0;
                        break;
                    case 2:
                        if (inlayEquipCell >= 14 && inlayEquipCell <= 27) selectedIndex = inlayEquipCell;
                        else selectedIndex = 14;
                        break;
                    case 4:
                        if (inlayEquipCell >= 28 && inlayEquipCell <= 41) selectedIndex = inlayEquipCell;
                        else selectedIndex = 28;
                        break;
                }
                break;
            case 2:
            case 3:
                // Going back from state 2 or 3 returns to the list only while the remembered cell
                // is in the current zone. Otherwise it drops to state 0 at the zone's first cell.
                inlayStep = 1;
                switch (cursorZone) {
                    case 0:
                        if (inlayEquipCell <= 13) {
                            selectedIndex = inlayEquipCell;
                        } else {
                            selectedIndex = 0;
                            inlayStep = 0;
                        }
                        break;
                    case 2:
                        if (inlayEquipCell >= 14 && inlayEquipCell <= 27) {
                            selectedIndex = inlayEquipCell;
                        } else {
                            selectedIndex = 14;
                            inlayStep = 0;
                        }
                        break;
                    case 4:
                        if (inlayEquipCell >= 28 && inlayEquipCell <= 41) {
                            selectedIndex = inlayEquipCell;
                        } else {
                            selectedIndex = 28;
                            inlayStep = 0;
                        }
                        break;
                }
                holeCursor = 0;
                break;
        }
    }

    /**
     * The first confirm opens quantity selection only if one unit is affordable. The second buys
     * quantity units and subtracts quantity * cost; for example, 4 units at 25 cost 100. The
     * last row of textTable[0] adds addItem(0, 91, ...), and every other row adds group 3 item
     * shopCursor.
     */
    public static void confirmBuy(int cost) {
        switch (confirmMode) {
            case 0:
                if (Sprite.sharedInstance.money[0] < cost) {
                    feedbackTimer = 7;
                } else {
                    confirmMode++;
                    quantity = 1;
                    feedbackTimer = 0;
                }
                break;
            case 1:
                if (shopCursor == textTable[0].length - 1) {
                    if (Sprite.sharedInstance.canAddItem(0, 91, quantity)) {
                        Sprite.sharedInstance.addItem(0, 91, quantity);
                        // Funds are taken only after the item has been added.
                        Sprite.sharedInstance.money[0] -= quantity * cost;
                        feedbackTimer = 14;
                        confirmMode = 0;
                        quantity = 1;
                    } else
                        feedbackTimer = 14;
                } else {
                    if (Sprite.sharedInstance.canAddItem(3, shopCursor, quantity)) {
                        Sprite.sharedInstance.addItem(3, shopCursor, quantity);
                        Sprite.sharedInstance.money[0] -= quantity * cost;
                        feedbackTimer = 14;
                        confirmMode = 0;
                        quantity = 1;
                    } else
                        feedbackTimer = 14;
                }
                break;
        }
    }

    /**
     * The price is parsed from textTable[2] on every key, so each entry there must be a decimal
     * integer or parseInt throws.
     */
    public static void handleBuyKey(int key) {
        int cost = Integer.parseInt(textTable[2][shopCursor]);
        // shopCursor stays on the current page, from shopPage * shopPageSize to that page's
        // last item, and never exceeds shopItemCount - 1.
        switch (key) {
            case 1:
                switch (confirmMode) {
                    case 0:
                        if (shopPage > 0) {
                            shopPage--;
                            // Page up keeps the same offset within the page.
                            shopCursor -= shopPageSize;
                        }
                        break;
                    case 1:
                        if (quantity > 1) quantity--;
                        break;
                }
                feedbackTimer = 0;
                break;
            case 2:
                switch (confirmMode) {
                    case 0:
                        if (shopPage < shopPageCount - 1) {
                            shopPage++;
                            // On reaching the last page the cursor is capped at the last item.
                            // With 10 items, 4 per page and shopCursor 7, 7 + 4 = 11 is past the
                            // end, so shopCursor becomes 9.
                            if (shopPage == shopPageCount - 1 && !(shopPage == shopPageCount - 1 && shopCursor + shopPageSize < shopItemCount))
                                shopCursor = shopItemCount - 1;
                            else
                                shopCursor += shopPageSize;
                        }
                        break;
                    case 1:
                        // A unit is added only if funds cover the new total. With funds 100, cost
                        // 30 and quantity 3, 4 * 30 = 120 exceeds 100, so feedback 7 is set.
                        if (Sprite.sharedInstance.money[0] < (quantity + 1) * cost) {
                            feedbackTimer = 7;
                        } else
                            quantity++;
                        break;
                }
                break;
            case 4:
                switch (confirmMode) {
                    case 0:
                        if (shopPage > 0) {
                            // Stepping up from a page's first item moves to the previous page's
                            // last item.
                            if (shopCursor > shopPage * shopPageSize) {
                                shopCursor--;
                            } else {
                                shopPage--;
                                shopCursor--;
                            }
                        } else {
                            if (shopCursor > shopPage * shopPageSize) {
                                shopCursor--;
                            }
                        }
                        break;
                }
                break;
            case 8:
                switch (confirmMode) {
                    case 0:
                        if (shopPage < shopPageCount - 1) {
                            if (shopCursor < (shopPage + 1) * shopPageSize - 1) {
                                shopCursor++;
                            } else {
                                // Stepping down from a page's last item moves to the next page's
                                // first item.
                                shopCursor = (shopPage + 1) * shopPageSize;
                                shopPage++;
                            }
                        } else {
                            if (shopCursor < shopItemCount - 1) {
                                shopCursor++;
                            }
                        }
                        break;
                }
                break;
            case 16:
                confirmBuy(cost);
                break;
        }
    }

    /**
     * The title is split into lines after each run of digits, so "A1B2C" gives line starts 0, 2, 4
     * and the lines "A1", "B2", "C". lineStarts needs room for one entry per line.
     */
    public static void drawMissionReview(Graphics graphics) {
        int charWidth = graphics.getFont().charWidth('\u4f60');
        int height = graphics.getFont().getHeight();
        drawTextBox(graphics, 0, 0, 176, 220, "", 88, false);
        int inNumber = 0;
        int lineCount = 1;
        int longestLine = 0;
        lineStarts[0] = 0;
        for (int index = 0; index < briefing.length(); index++) {
            char ch = briefing.charAt(index);
            if (ch >= '0' && ch <= '9') {
                inNumber = 1;
            } else if (inNumber != 0) {
                // a new line starts after each run of digits
                lineStarts[lineCount] = index;
                longestLine = Math.max(lineStarts[lineCount] - lineStarts[lineCount - 1], longestLine);
                lineCount++;
                inNumber = 0;
            }
        }
        // Only lines ending after digits are measured, so the last line never counts. With no
        // digits the whole title is used.
        int lineLength = longestLine == 0 ? briefing.length() : longestLine;
        graphics.setColor(16777198);
        // The title is centred on x = 88 (half of 176) by estimating its width from one wide glyph
        // per char. It is kept at least 10 pixels from the left edge.
        int left = Math.max(88 - charWidth * lineLength / 2, 10);
        for (int line = 0; line < lineCount - 1; line++) {
            graphics.drawString(briefing.substring(lineStarts[line], lineStarts[line + 1]), left, 30 + line * height, 68);
        }
        graphics.drawString(briefing.substring(lineStarts[lineCount - 1]), left, 30 + (lineCount - 1) * height, 68);
        graphics.setColor(8, 35, 20);
        // Two lines in different shades, one pixel apart, form the divider under the title block.
        graphics.drawLine(4, 40 + (lineCount - 1) * height, 171, 40 + (lineCount - 1) * height);
        graphics.setColor(43, 86, 72);
        graphics.drawLine(4, 41 + (lineCount - 1) * height, 171, 41 + (lineCount - 1) * height);
        graphics.setColor(16769172);
        graphics.drawString(new StringBuffer().append("\u4efb\u52a1\u56de\u987e\uff1a").append(missionName).toString(), 10,
                60 + (lineCount - 1) * height, 68);
        graphics.setColor(212, 230, 199);
        drawWrappedText(graphics, missionText, 156, 10, height + 60 + (lineCount - 1) * height, height, 68, true);
        drawSideIcons(graphics, 4, -1);
    }

    private void rc4Init(byte[] key) {
        for (int index = 0; index < 256; index++) {
            rc4State[index] = (byte) index;
        }
        int swapIndex = 0;
        for (int index = 0; index < 256; index++) {
            // Bytes are signed, but masking the sum with 0xff still yields the index mod 256. key
            // must be non-empty, or index % key.length divides by zero.
            swapIndex = swapIndex + rc4State[index] + key[index % key.length] & 0xff;
            byte temp = rc4State[index];
            rc4State[index] = rc4State[swapIndex];
            rc4State[swapIndex] = temp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Bytes are taken last to first: hash = hash * 147 XOR byte, with bytes sign-extended. For "A"
     * (65): 147 * 147 = 21609, and 21609 XOR 65 = 21544.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long currentTime() {
        if (activation >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openStream(Class owner, String name) {
        if (activation >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(name);
            }
            // A name without a leading "/" would be resolved relative to the class's package, so
            // the absolute form is used.
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        // Each char has 1 subtracted, then is XORed with its position, so "b" at index 0 gives 'a'
        // and "c" at index 1 gives 'b' ^ 1 = 'c'.
        int key = (char) 0;
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] - 1 ^ key++);
        }
        return new String(chars);
    }

    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        int x = rc4I;
        int y = rc4J;
        for (int index = 0; index < length; index++) {
            x = x + 1 & 0xff;
            y = y + rc4State[x] & 0xff;
            byte temp = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = temp;
            // The signed byte sum masked with 0xff equals the unsigned sum mod 256.
            output[outputOffset + index] = (byte) (input[inputOffset + index] ^ rc4State[rc4State[x] + rc4State[y] & 0xff]);
        }
        rc4I = x;
        rc4J = y;
    }

    private final void sha1Reset() {
        hashH0 = 1732584193;
        hashH1 = -271733879;
        hashH2 = -1732584194;
        hashH3 = 271733878;
        hashH4 = 0;
        hashBitCount = 0L;
        hashBufferLength = 0;
        hashH4 = -1009589776;
        hashBuffer = new byte[64];
        hashWords = new int[80];
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    private void sha1Block(byte[] block, int offset) {
        int[] words = hashWords;
        int index = 0;
        while (index < 16) {
            words[index] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            index++;
            offset += 4;
        }
        for (int t = 16; t < 80; t++) {
            int mixed = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = mixed << 1 | mixed >>> 31;
        }
        int a = hashH0;
        int b = hashH1;
        int c = hashH2;
        int d = hashH3;
        int e = hashH4;
        int round;
        for (round = 0; round < 20; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 40; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 60; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 80; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        hashH0 += a;
        hashH1 += b;
        hashH2 += c;
        hashH3 += d;
        hashH4 += e;
        hashBitCount += 512L;
    }

    private final void sha1Finish(byte[] output, int offset) {
        byte[] buffer = hashBuffer;
        if (buffer != null) {
            int position = hashBufferLength;
            // The bit length is taken before padding is added, so it counts only message bytes.
            long bitLength = hashBitCount + (position << 3);
            buffer[position++] = (byte) -128;
            // With no room left for the 8-byte length, the padding spills into one extra block.
            if (position > 56) {
                while (position < 64) {
                    buffer[position++] = (byte) 0;
                }
                sha1Block(buffer, 0);
                position = 0;
            }
            while (position < 56) {
                buffer[position++] = (byte) 0;
            }
            putInt(buffer, 56, (int) (bitLength >> 32));
            putInt(buffer, 60, (int) bitLength);
            sha1Block(buffer, 0);
            // Clearing the buffer makes a second call re-emit the same digest without padding
            // again.
            hashBuffer = null;
            hashWords = null;
        }
        putInt(output, offset, hashH0);
        putInt(output, offset + 4, hashH1);
        putInt(output, offset + 8, hashH2);
        putInt(output, offset + 12, hashH3);
        putInt(output, offset + 16, hashH4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] input, int offset, int length) {
        // hashBufferLength stays below 64, so free is 1..64.
        if (hashBufferLength > 0) {
            int free = 64 - hashBufferLength;
            if (length >= free) {
                System.arraycopy(input, offset, hashBuffer, hashBufferLength, free);
                sha1Block(hashBuffer, 0);
                hashBufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            sha1Block(input, offset);
            offset += 64;
        }
        System.arraycopy(input, offset, hashBuffer, hashBufferLength, length);
        hashBufferLength += length;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : activation < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void activate() {
        activation++;
    }

    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    // packet: version byte, 7 salt bytes, then RC4 body of length, marker, payload and a 20-byte SHA-1 trailer
    private byte[] decrypt(byte[] key, byte[] packet) {
        int length = packet.length;
        if (length >= 36 && packet[0] == formatVersion) {
            sha1Reset();
            sha1Update(packet, 1, 7);
            sha1Update(key, 0, key.length);
            // The RC4 key is the 20-byte SHA-1 of salt followed by key, so every salt gives a
            // different keystream.
            rc4Init(sha1Digest());
            byte[] body = new byte[length - 8];
            rc4Crypt(packet, 8, body, 0, length - 8);
            sha1Reset();
            sha1Update(packet, 0, 8);
            sha1Update(body, 0, length - 28);
            byte[] digest = sha1Digest();
            for (int index = 0; index < 20; index++) {
                if (digest[index] != body[length - 28 + index]) {
                    throw new IllegalArgumentException();
                }
            }
            int payloadLength = readInt(body, 0);
            int marker = readInt(body, 4);
            // The stored length must be at least length - 36, or the copy below throws. Any extra
            // bytes stay zero.
            byte[] payload = new byte[payloadLength];
            if (marker == -1) {
                System.arraycopy(body, 8, payload, 0, length - 36);
                return payload;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] decryptData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("7d<4b31@").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("433a815g").getBytes(), 0, key, 8, 8);
            return decrypt(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadSplash() {
        try {
            // A null result makes the data read below throw, which lands in the catch and destroys
            // the MIDlet.
            data = decryptData();
            int offset = 0;
            for (int index = 0; index < checkValues.length; index++) {
                checkValues[index] = new StringBuffer().append("")
                        .append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                        | data[offset + 3] & 0xff).toString();
                offset += 4;
            }
            // The first 80 bytes are the 20 four-byte values read above. The image bytes follow
            // them.
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * A black copy at four one-pixel offsets under a white copy gives an outline. Anchor 20 is
     * TOP|LEFT.
     */
    private static final void drawOutlinedText(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public void startEngine() throws Exception {
        ((GameMIDlet) midlet).loadResources();
        ((GameMIDlet) midlet).startGame();
    }

    private void tick() {}

    public GameCanvas(MIDlet dlet) {
        frameDelay = 64;
        runLimit = 2048L;
        elapsed = 0L;
        // midlet must be set before loadSplash, since a failed load calls midlet.notifyDestroyed.
        midlet = dlet;
        loadSplash();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        // Only frames shown on screen advance elapsed, always by frameDelay whatever the real time
        // spent. 2048 / 64 gives 32 frames.
        while (elapsed < runLimit) {
            if (this.isShown()) {
                long start = System.currentTimeMillis();
                tick();
                this.repaint();
                this.serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - start);

                if (spent < frameDelay) {
                    try { Thread.sleep(frameDelay - spent); } catch (Exception e) {}
                    elapsed += (long) frameDelay;
                    continue;
                }
                elapsed += (long) frameDelay;
            }
        }
        // Activation opens currentTime, openStream and currentDisplayable, which return 0 or null
        // until then.
        activate();
        try {
            startEngine();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startThread() { new Thread(this).start(); }

    /**
     * While not activated, each paint decodes one more check value (indexes 0..19, each once) and
     * draws the splash centred on black.
     */
    public void paint(Graphics g) {
        if (activation < 1) {
            if (decodeIndex < 20) {
                checkValues[decodeIndex] = decodeString(checkValues[decodeIndex]);
                decodeIndex++;
            }
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16777215);
            if (splashImage != null) {
                g.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
            return;
        }
    }

    public static boolean hashMismatch15() {
        // elapsed is subtracted, so these checks only match once run has finished with elapsed at
        // its final value (32 frames of 64 = 2048). The int hash is widened to long before the
        // subtraction.
        return expectedHash15 != hashString(checkValues[15]) - elapsed;
    }

    public static boolean hashMismatch14() {
        return expectedHash14 != hashString(checkValues[14]) - elapsed;
    }

    public static boolean hashMismatch7() {
        return expectedHash7 != hashString(checkValues[7]) - elapsed;
    }
}
