package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose static fields carry the state of the forge, compose, shop and save screens, shared
 * by static draw and load methods rather than kept per instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String[][] textTable;
    private static String[][] messageTable;
    private static String materialInfo;
    private static String equipInfo;
    private static String itemNames;
    private static String extraInfo;
    private static int equipCount;
    private static int materialCount;
    private static int firstFormulaId;
    public static int formulaCount;
    private static int stepSize;
    public static int equipIndex;
    private static String equipName;
    private static int[] gemTypes;
    private static int[] gemLevels;
    private static String[] gemNames;
    private static int equipGrade;
    // min/max pairs for resistance, defense and life
    private static int[] statRanges;
    private static final String[] STAT_NAMES;
    public static int equipValue;
    public static int menuMode;
    public static int menuOption;
    public static boolean confirmShown;
    public static int listTop;
    public static int listCount;
    private static int pageSize;
    public static int cursor;
    public static int selectedId;
    public static int describedId;
    private static long lastTime;
    private static String materialName;
    private static int requiredMaterialId;
    private static String requiredMaterialName;
    public static int cost;
    private static int pendingAction;
    private static String statusText;
    public static int optionIndex;
    public static int subCursor;
    public static int subPage;
    public static int subPageCount;
    public static int slotCursor;
    public static int slotCount;
    public static int gemCursor;
    public static int gemCount;
    public static int equipCursor;
    public static int equipPage;
    public static int equipPageCount;
    public static int tabIndex;
    private static boolean materialsReady;
    public static int page;
    private static int pageCount;
    public static int[] pageStartIds;
    private static String description;
    public static StringBuffer textBuffer;
    public static boolean textDirty;
    public static int textOffset;
    private static int textLines;
    public static int resultId;
    public static int[] resultValues;
    public static int resultCount;
    private static int[] materialIds;
    private static int materialIdCount;
    public static int popupX;
    public static int popupY;
    private static boolean popupVisible;
    private static boolean popupConfirm;
    private static boolean popupBusy;
    public static long popupTime;
    private static long blinkTime;
    private static int blinkPhase;
    private static int hintIndex;
    private static String[] attributeHints;
    private static int attributeCursor;
    public static int attributePoints;
    private static final String[] MATERIAL_USES;
    private static final String[] QUALITY_NAMES;
    public static int qualityIndex;
    public static int forgeStep;
    public static int forgeResult;
    public static boolean forgeSucceeded;
    public static int forgeChance;
    public static int forgeTimer;
    public static int forgeCost;
    public static int[] forgeMaterials;
    public static int[] forgeAmounts;
    private static final int[] LEVEL_STEPS;
    private static final int[] FRAME_COLORS;
    private static String[] saveSlotNames;
    private static int saveSlot;
    public static int saveCursor;
    public static int loadCursor;
    public static int extraFirstId;
    public static int extraLastId;
    public static int extraCursor;
    public static int extraPage;
    public static int extraPageCount;
    public static int extraSelected;
    private static int shopCursor;
    private static int shopPage;
    private static int shopPageCount;
    public static int shopItem;
    private static int shopCount;
    private static int tradeCursor;
    private static int tradeAmount;
    private static int tradePrice;
    private static int tradeMax;
    public static int messageX;
    public static int messageY;
    public static String messageText;
    public static int messageTimer;
    public static boolean messageShown;
    public static int inputValue;
    public static String inputText;
    public static String inputPrompt;
    private static int[] keyHistory;
    private static String[] stringCache;
    private static byte[] data;
    private int frameState = 0;
    private int state;
    private long startTime;
    private static long clock;
    private static MIDlet midlet;
    private Image backBuffer;
    private byte mode = 2;
    private final byte[] byteTable = new byte[256];
    private int posX;
    private int posY;
    private int viewWidth;
    private int viewHeight;
    private int offsetX;
    private int offsetY;
    private int delay;
    private long lastTick;
    private int bufferLength;
    private byte[] byteBuffer;
    private int[] pixels;
    private static int counter;
    private static int mask0 = 19526;
    private static long mask1 = -531976851;
    private static int mask2 = -746064438;
    private static long mask3 = 1402502940;
    private static int mask4 = 333655046;
    private static long mask5 = -745015639;
    private static int mask6 = 91076407;
    private static long mask7 = -500986963;
    private static int mask8 = 3172254;
    private static long mask9 = -1938690742;
    private static int mask10 = -745015639;
    private static long mask11 = -500986963;
    private static int mask12 = 466668252;
    private static long mask13 = -745015639;
    private static int mask14 = 19526;
    private static long mask15 = -598366446;
    private static int mask16 = -108681091;
    private static long mask17 = 183730398;
    private static int mask18 = -380046988;
    private static long mask19 = -93731927;

    static {
        stringCache = new String[20];
        data = new byte[3213];
        counter = 0;
        stepSize = 10;
        gemTypes = new int[3];
        gemLevels = new int[3];
        gemNames = new String[3];
        statRanges = new int[6];
        STAT_NAMES = new String[] { "抗性", "防御", "生命" };
        pageSize = 10;
        statusText = "";
        page = 0;
        textBuffer = new StringBuffer("");
        textOffset = 0;
        blinkPhase = 0;
        hintIndex = 0;
        attributeHints = new String[] { "力量：关系到角色的攻击力、回复、元神。",
                "体魄：关系到角色的防御力和生命值。",
                "灵性：关系到角色的会心和抗性。" };
        MATERIAL_USES = new String[] { "用于制造武器。", "用于制造防具。",
                "用于镶嵌武器。", "用于镶嵌防具。",
                "增加武器跟防具插槽的数量。" };
        QUALITY_NAMES = new String[] { "残缺", "粗糙", "普通", "精良", "完美" };
        forgeMaterials = new int[3];
        forgeAmounts = new int[3];
        LEVEL_STEPS = new int[] { 0, 0, 1, 1, 2, 3, 3, 3, 4, 4, 4, 4, 4, 5, 6, 6, 6, 7, 7, 7,
                7, 7, 8, 9, 10, 10, 11, 11, 11, 11, 11, 12, 13, 14, 15 };
        FRAME_COLORS = new int[] { 12686600, 16777198, 5463128 };
        saveSlotNames = new String[] { "存档一", "存档二", "存档三" };
        saveSlot = 0;
        shopCount = 0;
        messageText = "";
        messageTimer = 0;
        inputValue = 0;
        inputText = "";
        inputPrompt = "";
        keyHistory = new int[10];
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

    public GameCanvas() {
    }

    public static void loadEquipInfo() {
        int start = 0;
        String path = "/res/equipInfo.bin";
        // The four strings are read in a fixed order (materials, equipment, item names, extras),
        // and every count below is taken from them, so they must be read first.
        InputStream in = ResourceLoader.open("/res/equipInfo.bin", 0);
        DataInputStream dis = new DataInputStream(in);

        try {
            materialInfo = readString(dis);
            equipInfo = readString(dis);
            itemNames = readString(dis);
            extraInfo = readString(dis);
            dis.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        equipCount = countTokens(equipInfo, ";");
        materialCount = countTokens(materialInfo, ";");
        firstFormulaId = findFirstFormula(true);
        formulaCount = countFormulas();
        selectedId = firstFormulaId;
        // The first extra entry keeps its id in the top byte, and the shift is signed. For example
        // 0x05000000 gives 5, and with 3 entries extraLastId is 7, so the extra ids must be
        // contiguous.
        extraFirstId = Integer.parseInt(getToken(0, extraInfo, ";")) >> 24;
        extraLastId = extraFirstId + countTokens(extraInfo, ";") - 1;
        StringTable table = StringTable.getInstance();
        // Each load of the same file is followed by its own getTable call, so textTable holds
        // section 9 and messageTable holds section 15.
        table.load("/res/string.bin", 9);
        textTable = StringTable.getTable();
        table.load("/res/string.bin", 15);
        messageTable = StringTable.getTable();
    }

    // reads a length-prefixed UTF-8 string
    private static String readString(DataInputStream dis) {
        String str = null;

        try {
            // The length is a big-endian int. On any exception the stack trace is printed and null
            // is returned.
            byte[] bytes = new byte[dis.readInt()];
            dis.read(bytes);
            str = new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    private static void selectEquip(int index) {
        // Equipment fields are comma-separated: 0 name, 2 value for getEntryValue, 3 category, 4
        // grade, 5 value, 6 cost, 8 to 10 resistance, defense and life ranges, 11 to 13 slots.
        String entry = getToken(index, equipInfo, ";");

        for (int i = 0; i < 3; i++) {
            // Both bounds are reset first, so a missing field leaves the pair at 0/0 instead of
            // the previous equipment's values.
            statRanges[i * 2] = 0;
            statRanges[i * 2 + 1] = 0;
            String range = getToken(i + 8, entry, ",");

            if (range != null) {
                int dashPos = range.indexOf("-");

                switch (dashPos) {
                case -1:
                    // A value without a dash is fixed, e.g. "15" gives min 15 and max 15, while
                    // "12-30" gives 12 and 30.
                    statRanges[i * 2] = statRanges[i * 2 + 1] = Integer.parseInt(range);
                    break;

                default:
                    statRanges[i * 2] = Integer.parseInt(range.substring(0, dashPos));
                    statRanges[i * 2 + 1] = Integer.parseInt(range.substring(dashPos + 1));
                    break;
                }
            }
        }

        parseHeader(entry);
        parseSlots(entry);
    }

    // each slot value packs the gem type in the high bits and its level in the low 4 bits
    private static void parseSlots(String entry) {
        for (int i = 0; i < 3; i++) {
            String item = getToken(i + 11, entry, ",");

            if (item != null) {
                // For example 53 (0x35) gives type 3 at level 5. The type also indexes itemNames
                // for the gem's name.
                gemTypes[i] = Integer.parseInt(item) >> 4;
                gemLevels[i] = Integer.parseInt(item) & 0xf;
                gemNames[i] = getToken(gemTypes[i], itemNames, ";");
            } else {
                // An empty slot is marked with type 0, level 0 and a null name.
                gemTypes[i] = 0;
                gemLevels[i] = 0;
                gemNames[i] = null;
            }
        }
    }

    private static void parseHeader(String entry) {
        equipName = getToken(0, entry, ",");
        equipGrade = Integer.parseInt(getToken(4, entry, ","));
        equipValue = Integer.parseInt(getToken(5, entry, ","));
    }

    public static void loadEquipCost(int index) {
        cost = Integer.parseInt(getToken(6, getToken(index, equipInfo, ";"), ","));
    }

    public static int getEntryValue(int type, int index) {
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
        cost = Integer.parseInt(getToken(1, getToken(index, materialInfo, ";"), ","));
    }

    public static void drawFormulaList(Graphics g) {
        drawFrame(g, 0, 0, 176, 220, "合成", 88, false);
        int y = 20;
        Hint.icons.draw(g, 106, 10, 73);
        ItemList.drawNumber(g, Hint.digits, 123, 10, Player.instance.currencies[0], 9, false, true);
        int rowHeight = Layout.rowHeight;
        // This is how many rows fit between the header and the description. With rowHeight 16 it
        // is (180 - 32 - 20) / 16 = 8, and 17 formulas then give (16 / 8) + 1 = 3 pages.
        pageSize = (180 - rowHeight * 2 - 20) / rowHeight;
        pageCount = (formulaCount - 1) / pageSize + 1;
        if (page == 0) {
            // A later page starts from the previous page's slot, which the row loop below advanced
            // past that page's last row. That page must have been drawn before this one for the
            // slot to hold the right id.
            pageStartIds[page] = firstFormulaId;
        } else {
            pageStartIds[page] = pageStartIds[page - 1];
        }

        // This centres icon frame 13 vertically within a row.
        int iconOffset = (rowHeight - Hint.icons.frameHeight(13)) / 2;

        // The row count only bounds the loop. The ids come from pageStartIds[page], which moves
        // forward one formula per row.
        for (int row = page * pageSize; row < Math.min((page + 1) * pageSize, formulaCount); row++) {
            loadMaterialCost(pageStartIds[page]);
            int id = pageStartIds[page];
            materialName = getToken(id, itemNames, ";");
            loadMaterialNames(id);
            materialsReady = hasMaterials(1);
            // The first colour is used only when both the materials check and the player's first
            // currency cover the cost.
            g.setColor(materialsReady && Player.instance.currencies[0] >= cost ? 6879103 : 7172713);
            g.drawString(materialName, 20, y, 20);
            if (row == cursor) {
                Hint.icons.draw(g, 10, y + iconOffset, 13);
                // selectedId changes only when the cursor row lies on this page.
                selectedId = pageStartIds[page];
            }

            // skip ahead to the next id that is a formula
            int step;
            // The loop runs until isFormulaEntry accepts an id, so ids that are not formulas are
            // skipped.
            for (step = 1; !isFormulaEntry(pageStartIds[page] + step); step++) {
            }

            pageStartIds[page] += step;
            y += rowHeight;
        }

        int contentEnd = y;
        g.setColor(2311738);
        g.drawLine(161, 20, 165, 20);
        g.drawLine(161, contentEnd, 165, contentEnd);
        g.drawLine(163, 20, 163, contentEnd);
        g.setColor(5143917);
        int marker = 0;
        int itemsInPage;
        if (page != pageCount - 1) {
            itemsInPage = pageSize;
        } else {
            // A remainder of 0 means the last page is full.
            itemsInPage = formulaCount % pageSize;
            if (itemsInPage == 0) {
                itemsInPage = pageSize;
            }
        }

        if (itemsInPage != 1) {
            // The thumb moves from 21 down to contentEnd - 7. With 8 rows of 16 (contentEnd 148)
            // and the cursor on row 3 it sits at 21 + 120 * 3 / 7 = 72, and on row 7 at 141.
            g.fillRect(162, 21 + (contentEnd - 20 - 8) * (cursor % pageSize) / (itemsInPage - 1), 3, 7);
        } else {
            // A single row gets a fixed thumb, which also avoids dividing by itemsInPage - 1 = 0.
            g.fillRect(162, 21, 3, 10);
        }

        // The row loop left these fields describing the last drawn row, so they are reloaded for
        // the selected id.
        loadMaterialNames(selectedId);
        loadMaterialCost(selectedId);
        materialsReady = hasMaterials(1);
        // The description text is rebuilt only when the selection changes. describedId caches
        // which id it belongs to.
        if (selectedId != describedId) {
            StringBuffer sb = new StringBuffer();
            sb.append(materialName);
            sb.append("，需要");
            sb.append(requiredMaterialName);
            sb.append("3个");
            sb.append("，需要金钱");
            sb.append(cost);
            sb.append("。");
            description = sb.toString();
            describedId = selectedId;
        }

        Player.instance.drawParagraph(g, description, 136, 170, 16762738);
        ItemList.drawOutlinedString(g, new StringBuffer().append(page + 1).append("/").append(pageCount).toString(), 88, 190, 17, 7949, 16731991);
        int arrowY = iconOffset + 190;
        // The arrows switch position every 3 frames, sitting nearer the centre on frames where
        // frames % 6 is 3, 4 or 5.
        if (Ticker.frames % 6 > 2) {
            Hint.icons.draw(g, 65, arrowY, -2147483635);
            Hint.icons.draw(g, 111, arrowY, 13);
        } else {
            Hint.icons.draw(g, 62, arrowY, -2147483635);
            Hint.icons.draw(g, 114, arrowY, 13);
        }

        ItemList.drawOutlinedString(g, "0键切换素材列表。", 88, 170 - rowHeight, 17, 7949, 6609794);
        drawSoftKeys(g, 4, 5);
    }

    public static void drawMaterialList(Graphics g) {
        drawFrame(g, 0, 0, 176, 220, "合成", 88, false);
        int y = 20;
        Hint.icons.draw(g, 106, 10, 73);
        ItemList.drawNumber(g, Hint.digits, 123, 10, Player.instance.currencies[0], 9, false, true);
        int rowHeight = Layout.rowHeight;

        // With no ids the list, scrollbar and page counter are skipped, and the left soft key is
        // drawn as -1 instead of 4.
        if (materialIdCount == 0) {
            ItemList.drawOutlinedString(g, "没有可以合成的素材。", 88, 110, 33, 7949, 16731991);
            ItemList.drawOutlinedString(g, "0键切换素材列表。", 88, 170 - rowHeight, 17, 7949, 6609794);
            drawSoftKeys(g, -1, 5);
            return;
        }

        pageSize = (180 - rowHeight * 2 - 20) / rowHeight;
        pageCount = (materialIdCount - 1) / pageSize + 1;
        int iconOffset = (rowHeight - Hint.icons.frameHeight(13)) / 2;

        for (int row = page * pageSize; row < Math.min((page + 1) * pageSize, materialIdCount); row++) {
            // Unlike the formula list, rows map directly to materialIds, so pages can be drawn in
            // any order.
            int id = materialIds[row];
            loadMaterialCost(id);
            materialName = getToken(id, itemNames, ";");
            loadMaterialNames(id);
            materialsReady = hasMaterials(1);
            g.setColor(materialsReady && Player.instance.currencies[0] >= cost ? 6879103 : 7172713);
            g.drawString(materialName, 20, y, 20);
            if (row == cursor) {
                Hint.icons.draw(g, 10, y + iconOffset, 13);
                selectedId = materialIds[row];
            }
            y += rowHeight;
        }

        int contentEnd = y;
        g.setColor(2311738);
        g.drawLine(161, 20, 165, 20);
        g.drawLine(161, contentEnd, 165, contentEnd);
        g.drawLine(163, 20, 163, contentEnd);
        g.setColor(5143917);
        int marker = 0;
        int itemsInPage;
        if (page != pageCount - 1) {
            itemsInPage = pageSize;
        } else {
            itemsInPage = materialIdCount % pageSize;
            if (itemsInPage == 0) {
                itemsInPage = pageSize;
            }
        }

        if (itemsInPage != 1) {
            // The same thumb formula as the formula list, based on materialIdCount.
            g.fillRect(162, 21 + (contentEnd - 20 - 8) * (cursor % pageSize) / (itemsInPage - 1), 3, 7);
        } else {
            g.fillRect(162, 21, 3, 10);
        }

        loadMaterialNames(selectedId);
        loadMaterialCost(selectedId);
        materialsReady = hasMaterials(1);
        if (selectedId != describedId) {
            StringBuffer sb = new StringBuffer();
            sb.append(materialName);
            sb.append("，需要");
            sb.append(requiredMaterialName);
            sb.append("3个");
            sb.append("，需要金钱");
            sb.append(cost);
            sb.append("。");
            description = sb.toString();
            describedId = selectedId;
        }

        Player.instance.drawParagraph(g, description, 136, 170, 16762738);
        ItemList.drawOutlinedString(g, new StringBuffer().append(page + 1).append("/").append(pageCount).toString(), 88, 190, 17, 7949, 16731991);
        int arrowY = iconOffset + 190;
        if (Ticker.frames % 6 > 2) {
            Hint.icons.draw(g, 65, arrowY, -2147483635);
            Hint.icons.draw(g, 111, arrowY, 13);
        } else {
            Hint.icons.draw(g, 62, arrowY, -2147483635);
            Hint.icons.draw(g, 114, arrowY, 13);
        }

        ItemList.drawOutlinedString(g, "0键切换素材列表。", 88, 170 - rowHeight, 17, 7949, 6609794);
        drawSoftKeys(g, 4, 5);
    }
}
