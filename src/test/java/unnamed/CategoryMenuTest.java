package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/**
 * The category menu (right soft key, then a category and fire; state 18): the attributes page
 * spends free points on a row, the quests page abandons side quests but not the main quest.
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
		player.barValueC = player.barMaxC - 1;
		while (enemy.unusedFlag > 0) {
			player.takeHit(enemy);
		}
		for (int i = 0; i < 30 && enemy.pose != 15; i++) {
			TestGame.paint(screen);
		}
		assertEquals(3, player.attributes[3]);
	}

	/** The player steps next to the NPC in slot, talks and takes the choice's first entry. */
	private void acceptQuest(int slot) {
		Sprite npc = GameScene.actors[slot];
		player.posX = npc.posX + (10 << 10);
		player.posY = npc.posY;
		TestGame.paint(screen);
		// fire pages the NPC's lines up to the choice
		for (int i = 0; i < 5 && !GameScene.choiceOpen; i++) {
			press(-5);
			TestGame.paint(screen);
		}
		press(-5);
		TestGame.paint(screen);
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
		acceptQuest(3);
		acceptQuest(9);
		GameEvent main = player.quests[0];
		GameEvent side = player.quests[1];
		assertEquals("除妖", main.title);
		assertEquals("寻药", side.title);
		openCategory(3);
		// the cursor starts on the side quest: fire shows it, fire asks, fire abandons
		press(-5);
		press(-5);
		assertEquals(3, GameCanvas.animState);
		assertSame(side, player.quests[1]);
		press(-5);
		assertNull(player.quests[1]);
		// the main quest's page never asks
		press(-1);
		assertEquals(0, GameCanvas.animIndex);
		press(-5);
		press(-5);
		press(-5);
		assertEquals(2, GameCanvas.animState);
		assertSame(main, player.quests[0]);
	}
}
