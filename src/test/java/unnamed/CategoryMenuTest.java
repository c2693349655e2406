package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The category menu (right soft key, then a category and fire; state 18): the attributes page
 * spends free points on a row, the quests page abandons side quests but not the main quest, the
 * items page uses, equips and discards what is in the bag, the skills page only shows the skills
 * and scrolls them with the cursor, and the system page goes back to the main menu after its confirm.
 */
public class CategoryMenuTest {
	private GameScreen screen;
	private PlayerSprite player;

	@Before
	public void newGame() throws Exception {
		screen = PlayerTest.play();
		player = Sprite.sharedInstance;
	}

	private void press(int keyCode) {
		TestGame.press(screen, keyCode);
	}

	/** Opens the category menu and the category index steps down from the first. */
	private void openCategory(int index) {
		press(-7);
		for (int i = 0; i < index; i++) {
			press(-2);
		}
		press(-5);
		assertEquals(18, GameScreen2.state);
		assertEquals(index, GameScreen2.categoryIndex);
	}

	/** The level's enemy killed one experience point short of level 2: three free points. */
	private void levelUp() {
		Hero enemy = (Hero) GameScene.actors[1];
		player.exp = player.expMax - 1;
		while (enemy.health > 0) {
			player.hitEnemy(enemy);
		}
		for (int i = 0; i < 30 && enemy.pose != 15; i++) {
			TestGame.paint(screen);
		}
		assertEquals(3, player.attributes[3]);
	}

	@Test
	public void aConfirmedPointRaisesTheAttributeAndItsStat() {
		levelUp();
		int strength = player.attributes[0];
		int attack = player.attack;
		openCategory(0);
		// right puts a free point on the first row (strength), fire confirms it
		press(-4);
		press(-5);
		assertEquals(strength + 1, player.attributes[0]);
		assertEquals(2, player.attributes[3]);
		assertEquals(attack + 2, player.attack);
	}

	@Test
	public void movingToAnotherRowReturnsTheUnconfirmedPoints() {
		levelUp();
		int strength = player.attributes[0];
		int attack = player.attack;
		openCategory(0);
		press(-4);
		press(-4);
		assertEquals(1, player.attributes[3]);
		press(-2);
		assertEquals(1, GameCanvas.focusedRow);
		assertEquals(3, player.attributes[3]);
		// confirming on the new row commits nothing to the old one
		press(-5);
		assertEquals(strength, player.attributes[0]);
		assertEquals(attack, player.attack);
	}

	@Test
	public void aSideQuestIsAbandonedAfterTheConfirmButNotTheMainQuest() {
		// the elder gives the main quest, the villager a side quest
		TestGame.acceptChoice(screen, 3);
		TestGame.acceptChoice(screen, 9);
		GameEvent main = player.quests[0];
		GameEvent side = player.quests[1];
		assertEquals("除妖", main.title);
		assertEquals("寻药", side.title);
		openCategory(3);
		// the cursor starts on the side quest: fire shows it, fire asks, fire abandons
		press(-5);
		press(-5);
		assertEquals(3, GameCanvas.questStep);
		assertSame(side, player.quests[1]);
		press(-5);
		assertNull(player.quests[1]);
		// the main quest's page never asks
		press(-1);
		assertEquals(0, GameCanvas.questCursor);
		press(-5);
		press(-5);
		press(-5);
		assertEquals(2, GameCanvas.questStep);
		assertSame(main, player.quests[0]);
	}

	@Test
	public void aPotionInTheBagHealsWhenUsedAndGoesWhenDiscarded() {
		// two HP potions (supply 0), as drops give them, in the first cell; the player is wounded
		player.addItem(3, 0, 2);
		player.health = 1;
		openCategory(1);
		// fire opens the cell's actions, fire takes the first (use): half the health back
		press(-5);
		press(-5);
		assertEquals(1 + player.stats[0] / 2, player.health);
		assertEquals(1, player.countItem(3, 0));
		// the second action discards; fire drops one
		press(-5);
		press(-2);
		press(-5);
		press(-5);
		assertEquals(0, player.countItem(3, 0));
	}

	@Test
	public void equippingASwordRaisesTheAttack() {
		// the iron sword (equipment 1) strikes for 3 to 5
		player.addItem(1, 1, 1);
		int attack = player.attack;
		openCategory(1);
		press(-5);
		press(-5);
		assertEquals(0, player.countItem(1, 1));
		assertTrue(player.attack > attack);
	}

	@Test
	public void theSkillsPageTeachesNothing() {
		// the money for the first skill, which the trainer would teach on the same two presses
		player.money[0] = 60;
		openCategory(2);
		press(-5);
		press(-5);
		assertFalse(player.hasLearned(0));
		assertEquals(60, player.money[0]);
	}

	@Test
	public void theScrolledSkillsPageDrawsItsRowsAndFrameInTheWindow() {
		// the first tab lists more skills than fit: down past the last shown row scrolls by one
		openCategory(2);
		for (int i = 0; i < 20 && GameCanvas.scrollOffsets[0] == 0; i++) {
			press(-2);
		}
		assertEquals(1, GameCanvas.scrollOffsets[0]);
		TestGame.paint(screen);
		int lineHeight = GameScreen.fontHeight;
		int rowHeight = lineHeight + 3;
		int iconTop = lineHeight + 18 + (lineHeight - GameScene.skillIconSprite.getRegionHeight(0)) / 2;
		// the top row shows a skill's icon as the row below it does
		assertEquals(pixel(14, iconTop + rowHeight + 1), pixel(14, iconTop + 1));
		// the selection frame's inner edge is on the cursor's row of the window
		assertEquals(0x352E39, pixel(11, iconTop - 1 + (GameCanvas.cursorRow - 1) * rowHeight));
	}

	private static int pixel(int x, int y) {
		int[] rgb = new int[1];
		TestGame.frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void backToTheMainMenuAfterTheSystemPagesConfirm() {
		// up wraps to the last row, back to the main menu; fire asks, fire goes
		openCategory(4);
		press(-1);
		press(-5);
		assertEquals(18, GameScreen2.state);
		press(-5);
		assertEquals(2, GameScreen2.state);
	}
}
