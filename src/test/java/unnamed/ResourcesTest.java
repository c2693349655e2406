/*
 * Checks the game's packed resource files, after TestGame.start has set up the MIDlet once for the
 * whole class. The last loading step fills GameScene's drop and enemy tables, StringTable reads
 * rows of strings by entry index, and ByteReader opens image and text entries. An entry past the
 * end of a file, or a file that is not there, reads as empty or opens as null.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packed resource files: entries through ByteReader, tables through StringTable. */
public class ResourcesTest {
	@BeforeClass
	public static void start() throws Exception {
		TestGame.start();
	}

	@Test
	public void lastLoadingStepReadsTheTables() {
		// Step 16 is the last loading step: it returns true and reads the tables checked below.
		assertTrue(GameScene.loadResources(16));
		assertArrayEquals(new int[] {1, 5, 5}, GameScene.goldDropTable[0]);
		assertArrayEquals(new int[] {2, 10, 5}, GameScene.goldDropTable[1]);
		assertEquals(8, GameScene.dropTierTable.length);
		assertEquals(990, GameScene.dropTierTable[7][4]);
		assertEquals(14, GameScene.enemyStats.length);
		assertArrayEquals(new int[] {30, 10, 5, 2, 1, 1, 10, 2, 1, 1, 6, 0, 0, 24}, GameScene.enemyStats[13]);
	}

	@Test
	public void stringRowsReadInOrderAndAnAbsentEntryIsEmpty() {
		StringTable.getInstance().load("/res/string.bin", 4);
		String[][] names = StringTable.readStringTable();
		assertEquals(2, names.length);
		assertArrayEquals(new String[] {"后山", "1"}, names[1]);
		StringTable.getInstance().load("/res/string.bin", 17);
		assertEquals(0, StringTable.readStringTable().length);
	}

	@Test
	public void imageEntriesDecodeAndAbsentEntriesOpenAsNull() {
		Image first = ByteReader.loadImage("/res/logo.bin", 0);
		Image last = ByteReader.loadImage("/res/logo.bin", 3);
		assertEquals(120, first.getWidth());
		assertEquals(80, last.getHeight());
		// Entries 0 and 3 load, but entry 4 is past the end of logo.bin, so it opens as null, as a
		// missing file does.
		assertNull(ByteReader.open("/res/logo.bin", 4));
		assertNull(ByteReader.open("/res/none.bin", 0));
	}

	@Test
	public void loadTextBreaksAtNewlinesAndWrapsLongLines() {
		int[] layout = new int[5];
		String about = ByteReader.loadText("/res/string.bin", 1, layout);
		assertTrue(about.startsWith("示例角色扮演游戏。\n"));
		int lineHeight = Font.getFont(0, 0, 8).getHeight();
		assertArrayEquals(new int[] {3, 160 / lineHeight, 10, 20, 156}, layout);
		String help = ByteReader.loadText("/res/string.bin", 0, layout);
		int width = Font.getFont(0, 0, 8).stringWidth(help);
		// Each wrapped line holds at most 156 px, so 400 px of help text would need at least (400
		// + 155) / 156 = 3 lines.
		assertTrue(layout[0] >= (width + 155) / 156);
	}
}
