package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The NPC services of level 0 as the player drives them: fire next to the NPC opens its choice,
 * fire on an entry opens the service (smith 17, trainer 28, jeweller 20), and the keys do the rest.
 * The elder's quest ends in its mission review (state 26).
 */
public class ServicesTest {
	private GameScreen screen;
	private PlayerSprite player;

	@Before
	public void newGame() throws Exception {
		screen = PlayerTest.play();
		player = Sprite.sharedInstance;
	}

	@After
	public void freshRolls() throws Exception {
		setRandom(new Random());
	}

	private void press(int keyCode) {
		TestGame.press(screen, keyCode);
	}

	private void paint(int frames) {
		for (int i = 0; i < frames; i++) {
			TestGame.paint(screen);
		}
	}

	/** The player steps next to the NPC in slot, talks, and takes the choice's entry. */
	private void openService(int slot, int choice, int state) {
		TestGame.talkTo(screen, slot);
		TestGame.choose(screen, choice, state);
	}

	private static void setRandom(Random random) throws Exception {
		Field field = RandomSource.class.getDeclaredField("random");
		field.setAccessible(true);
		field.set(null, random);
	}

	@Test
	public void forgingTakesTheMaterialsAndMoneyAndGivesTheEquipment() {
		// the second entry, the iron sword (equipment 1), needs one ruby (material 12) and 80;
		// right steps to it
		player.money[0] = 90;
		player.addItem(0, 12, 1);
		openService(4, 0, 17);
		press(-4);
		// fire picks it, fire takes no seals, fire confirms; the forge plays over a few frames
		press(-5);
		press(-5);
		press(-5);
		paint(10);
		assertEquals(10, player.money[0]);
		assertEquals(0, player.countItem(0, 12));
		assertEquals(1, player.countItem(1, 1));
		// fire returns to the list, the right soft key to play
		press(-5);
		press(-7);
		assertEquals(8, GameScreen2.state);
	}

	@Test
	public void synthesisTurnsThreeMaterialsIntoTheProduct() throws Exception {
		// the first formula, fine iron (material 2), takes three iron ore (material 1) and 40
		rollsSucceed();
		player.money[0] = 45;
		player.addItem(0, 1, 3);
		openService(4, 1, 17);
		// fire picks the formula, fire takes one, fire confirms
		press(-5);
		press(-5);
		press(-5);
		paint(10);
		assertEquals(5, player.money[0]);
		assertEquals(0, player.countItem(0, 1));
		assertEquals(1, player.countItem(0, 2));
	}

	@Test
	public void theMaterialListOffersTheFormulasTheBagCovers() throws Exception {
		// fine copper (material 4), the second formula, takes three copper ore (material 3) and
		// 60; 0 switches to the list of what the bag and purse cover, where it is the first row
		rollsSucceed();
		player.money[0] = 65;
		player.addItem(0, 3, 3);
		openService(4, 1, 17);
		press('0');
		press(-5);
		press(-5);
		press(-5);
		paint(10);
		assertEquals(0, player.countItem(0, 3));
		assertEquals(1, player.countItem(0, 4));
	}

	/** The synthesis roll (below 7 of 10 succeeds) is made to succeed. */
	private static void rollsSucceed() throws Exception {
		setRandom(new Random() {
			public int nextInt() {
				return 0;
			}
		});
	}

	@Test
	public void theTrainerTeachesASkillForItsPrice() {
		// the first skill of the first tab costs 50: fire picks it, fire learns it
		player.money[0] = 60;
		openService(6, 0, 28);
		press(-5);
		assertFalse(player.hasLearned(0));
		press(-5);
		assertTrue(player.hasLearned(0));
		assertEquals(10, player.money[0]);
	}

	@Test
	public void inlayingSetsTheGemInTheSocketForItsFee() {
		// a forged iron sword with one socket in cell 0 and a ruby (gem 12) in cell 1; a level 5
		// piece costs 4000
		player.money[0] = 4100;
		player.addForgedItem(1, 0, 1);
		player.addItem(2, 12, 1);
		openService(7, 0, 20);
		// fire picks the sword, fire its socket, right and fire the ruby, fire confirms
		press(-5);
		press(-5);
		press(-4);
		press(-5);
		press(-5);
		paint(25);
		assertEquals(12, player.getField(6, player.bagItems[0]));
		assertEquals(0, player.countItem(2, 12));
		assertEquals(100, player.money[0]);
	}

	@Test
	public void acceptingTheEldersQuestShowsItsReviewUntilFire() {
		TestGame.acceptChoice(screen, 3);
		assertEquals(26, GameScreen2.state);
		assertEquals("除妖", GameCanvas.missionName);
		press(-5);
		assertEquals(8, GameScreen2.state);
	}
}
