package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/**
 * Dialogs opened by NPC scripts on level 0: a text dialog pages on fire; a choice dialog shows the
 * labels of its label set, left and right move the cursor, fire acts on the label set's entry.
 */
public class ChoiceDialogTest {
	private GameScreen screen;

	@Before
	public void newGame() throws Exception {
		screen = TestGame.newGame();
	}

	private void press(int keyCode) {
		TestGame.press(screen, keyCode);
	}

	@Test
	public void acceptingTheEldersChoiceGivesHisQuest() {
		TestGame.talkTo(screen, 3);
		press(-5);
		TestGame.paint(screen);
		assertTrue(GameScene.choiceOpen);
		assertEquals("接受", GameScene.choiceLabels[0]);
		press(-5);
		TestGame.paint(screen);
		assertFalse(GameScene.choiceOpen);
		assertEquals("除妖", Sprite.sharedInstance.quests[0].title);
	}

	@Test
	public void aQuestWhoseItemsTheBagHoldsIsDoneWhenAcceptedAndItsGiverSaysSo() {
		// the villager asks for two HP potions, which the player already carries
		Sprite.sharedInstance.addItem(3, 0, 2);
		TestGame.acceptChoice(screen, 9);
		assertTrue(Sprite.sharedInstance.quests[1].finished);
		assertTrue(((PatrolSprite) GameScene.actors[9]).questFinished);
	}

	@Test
	public void theCursorStopsAtBothEndsAndTheLastChoiceDeclines() {
		TestGame.talkTo(screen, 3);
		press(-5);
		TestGame.paint(screen);
		press(-3);
		assertEquals(0, RandomSource.dialogCursor);
		press(-4);
		press(-4);
		assertEquals(1, RandomSource.dialogCursor);
		press(-5);
		TestGame.paint(screen);
		assertFalse(GameScene.choiceOpen);
		assertNull(Sprite.sharedInstance.quests[0]);
	}

	@Test
	public void eachServiceChoiceOpensItsScreen() throws Exception {
		// smith (forge), merchant (shop), trainer (skills), jeweller (inlay)
		int[][] services = {{4, 17}, {5, 21}, {6, 28}, {7, 20}};
		for (int i = 0; i < services.length; i++) {
			if (i > 0) {
				newGame();
			}
			TestGame.talkTo(screen, services[i][0]);
			assertTrue(GameScene.choiceOpen);
			TestGame.choose(screen, 0, services[i][1]);
		}
	}

	@Test
	public void aLongLinePagesOnFireAndIsDoneAfterItsLastPage() {
		TaskHandler handler = GameScene.taskManager;
		// The dialog wraps by the widths of the machine's font: repeat the line until it needs
		// more than one page of two lines, and count its pages as the dialog does.
		Font font = TestGame.paint(screen).getFont();
		String sentence = "很久以前，妖魔横行于世。一位少年离开了村庄，踏上了除妖的旅途。他的故事，就从这里开始。";
		String text = sentence;
		int lines;
		while ((lines = RandomSource.wrap(text, font, 160).size()) <= 2) {
			text += sentence;
		}
		int pages = (lines + 1) / 2;
		assertFalse(handler.showDialog(0, text, "村长"));
		TestGame.paint(screen);
		press(-5);
		assertTrue(GameScene.menuOpen);
		for (int i = 1; i < pages; i++) {
			press(-5);
		}
		assertFalse(GameScene.menuOpen);
		assertTrue(handler.showDialog(0, text, "村长"));
	}

	@Test
	public void nextIntStaysInItsRangeAndReachesBothEnds() {
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 1000; i++) {
			seen[RandomSource.nextInt(3)] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
	}
}
