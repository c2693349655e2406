package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The category menu's pages (right soft key, a category and fire; state 18): the items page uses,
 * equips and discards what is in the bag, the skills page only shows the skills, and the system
 * page goes back to the main menu after its confirm.
 */
public class PagesTest {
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

	@Test
	public void aPotionInTheBagHealsWhenUsedAndGoesWhenDiscarded() {
		// two HP potions (supply 0), as drops give them, in the first cell; the player is wounded
		player.addItem(3, 0, 2);
		player.unusedFlag = 1;
		openCategory(1);
		// fire opens the cell's actions, fire takes the first (use): half the health back
		press(-5);
		press(-5);
		assertEquals(1 + player.statLabels[0] / 2, player.unusedFlag);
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
