package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/** Level 0 played on: the chest, the exits to level 1 and back, the save point, game over and the hit spark. */
public class WorldTest {
	private GameScreen screen;

	@Test
	public void fireNextToTheChestGivesAnItemAndTheChestGoes() throws Exception {
		screen = PlayerTest.play();
		PlayerSprite player = Sprite.sharedInstance;
		Sprite chest = GameScene.actors[2];
		player.warpTo(0, chest.posX - (14 << 10), chest.posY);
		player.setFacing(0);
		TestGame.press(screen, -5);
		for (int i = 0; i < 10 && GameScene.actors[2] != null; i++) {
			TestGame.paint(screen);
		}
		assertNull(GameScene.actors[2]);
		// one item in the bag, which a new game starts empty
		assertEquals(1, player.getField(1, player.bagItems[0]));
	}

	@Test
	public void exitsLeadToLevel1AndBack() throws Exception {
		screen = PlayerTest.play();
		PlayerSprite player = Sprite.sharedInstance;
		// on the path row, left of the exit on the right edge
		player.warpTo(0, 300 << 10, 168 << 10);
		walkIntoExit(-4, 1);
		// the exit's cell (3, 7) on level 1
		assertEquals(48, player.posX >> 10);
		assertEquals(112, player.posY >> 10);
		walkIntoExit(-3, 0);
		// and level 1's exit puts the player on cell (18, 10) of level 0
		assertEquals(288, player.posX >> 10);
		assertEquals(160, player.posY >> 10);
	}

	/** Holds the key until the level changes, then goes through the loading screen into play. */
	private void walkIntoExit(int keyCode, int level) {
		screen.keyPressed(keyCode);
		for (int i = 0; i < 60 && GameScreen2.state == 8; i++) {
			TestGame.paint(screen);
		}
		screen.keyReleased(keyCode);
		assertEquals(12, GameScreen2.state);
		assertEquals(level, GameScreen2.level);
		TestGame.enterLevel(screen);
		assertEquals(8, GameScreen2.state);
	}

	@Test
	public void savePointSavesToTheChosenArchive() throws Exception {
		screen = PlayerTest.play();
		Sprite point = GameScene.actors[8];
		Sprite.sharedInstance.warpTo(0, point.posX, point.posY);
		TestGame.paint(screen);
		TestGame.press(screen, -5);
		assertEquals(29, GameScreen2.state);
		// the next archive down, emptied first
		TestGame.press(screen, -2);
		String name = ((String[]) TestGame.get(GameScreen2.class, "saveSlots", null))[GameCanvas.slotCursor];
		deleteStore(name);
		TestGame.press(screen, -5);
		TestGame.press(screen, -5);
		for (int i = 0; i < 5; i++) {
			TestGame.paint(screen);
		}
		boolean saved = SaveSlot.open(name, 3072).hasData();
		deleteStore(name);
		assertTrue(saved);
	}

	private static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	@Test
	public void gameOverFireOpensTheArchives() throws Exception {
		die();
		String[] names = (String[]) TestGame.get(GameScreen2.class, "saveSlots", null);
		boolean saved = false;
		for (int i = 0; i < names.length; i++) {
			saved |= SaveSlot.open(names[i], 3072).hasData();
		}
		TestGame.press(screen, -5);
		assertEquals(saved ? 23 : 15, GameScreen2.state);
	}

	@Test
	public void gameOverRightSoftKeyGoesToTheMainMenu() throws Exception {
		die();
		TestGame.press(screen, -7);
		assertEquals(2, GameScreen2.state);
	}

	/** Enemy blows until the player's health is gone, then frames until the game-over screen. */
	private void die() throws Exception {
		screen = PlayerTest.play();
		PlayerSprite player = Sprite.sharedInstance;
		Hero enemy = (Hero) GameScene.actors[1];
		for (int i = 0; i < 200 && player.health > 0; i++) {
			enemy.strike(player);
		}
		for (int i = 0; i < 30 && GameScreen2.state == 8; i++) {
			TestGame.paint(screen);
		}
		assertEquals(9, GameScreen2.state);
	}

	@Test
	public void enemyBlowShowsAHitSparkAboveThePlayer() throws Exception {
		screen = PlayerTest.play();
		PlayerSprite player = Sprite.sharedInstance;
		((Hero) GameScene.actors[1]).strike(player);
		int slot = -1;
		for (int i = 0; i < GameScene.actors.length; i++) {
			if (GameScene.actors[i] != null && GameScene.actors[i].kind == 35) {
				slot = i;
			}
		}
		assertTrue(slot >= 0);
		assertEquals(player.posX, GameScene.actors[slot].posX);
		assertEquals(player.posY - (20 << 10), GameScene.actors[slot].posY);
		// it plays out and goes
		for (int i = 0; i < 10 && GameScene.actors[slot] != null; i++) {
			TestGame.paint(screen);
		}
		assertNull(GameScene.actors[slot]);
	}
}
