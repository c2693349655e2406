package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sinaflying.engine.GameMIDlet;

import org.junit.Test;

/**
 * The start, behind the check: GameMIDlet's loadResources and startGame, as the splash calls
 * them, then keys from the logos through the sound prompt and the main menu into level 0.
 */
public class GameStartTest {
	private static void waitFor(int state) throws InterruptedException {
		for (int i = 0; i < 1000 && GameScreen2.state != state; i++) {
			Thread.sleep(10);
		}
		assertEquals(state, GameScreen2.state);
	}

	private static void press(GameScreen screen, int keyCode) throws InterruptedException {
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
		Thread.sleep(200);
	}

	@Test
	public void keysLeadFromTheSplashIntoLevelZero() throws Exception {
		TestGame midlet = TestGame.start();
		midlet.loadResources();
		midlet.startGame();
		GameScreen screen = (GameScreen) TestGame.get(GameMIDlet.class, "screen", midlet);
		// logos, then the loading bar, then the sound prompt
		waitFor(14);
		press(screen, -5);
		waitFor(2);
		// main menu row 0 is a new game: the intro first, skipped with 0
		press(screen, -5);
		waitFor(27);
		press(screen, '0');
		waitFor(12);
		for (int i = 0; i < 100 && GameScene.loadingStep < 5; i++) {
			Thread.sleep(10);
		}
		press(screen, -5);
		waitFor(8);
		assertEquals(0, GameScene.currentLevelId);
		assertSame(GameScene.instance, Sprite.sharedInstance.world);
		assertTrue(Sprite.sharedInstance.health > 0);
	}
}
