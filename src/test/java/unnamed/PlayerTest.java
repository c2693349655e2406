package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player on level 0 on held keys: walls and enemies stop it, fire strikes an enemy. */
public class PlayerTest {
	/** A new game on level 0 with its opening scene clicked through, the player idle. */
	static GameScreen play() throws Exception {
		GameScreen screen = TestGame.newGame();
		assertFalse(Sprite.sharedInstance.hasPendingDialog());
		// frames with no key held, until a blow of the clicks has played out
		for (int i = 0; i < 10 && (i == 0 || Sprite.sharedInstance.busy); i++) {
			TestGame.paint(screen);
		}
		return screen;
	}

	@Test
	public void walkingLeftStopsAtTheWall() throws Exception {
		GameScreen screen = play();
		PlayerSprite player = Sprite.sharedInstance;
		int startX = player.posX;
		screen.keyPressed(-3);
		for (int i = 0; i < 30; i++) {
			TestGame.paint(screen);
		}
		int stopX = player.posX;
		TestGame.paint(screen);
		screen.keyReleased(-3);
		assertTrue(stopX < startX);
		assertEquals(stopX, player.posX);
		// the map's left column of tiles is wall: the body ends on the first floor pixel
		assertEquals(16, (player.posX >> 10) + player.hitLeft);
	}

	@Test
	public void walkingIntoAnEnemyStopsAtItsBody() throws Exception {
		GameScreen screen = play();
		PlayerSprite player = Sprite.sharedInstance;
		Hero enemy = (Hero) GameScene.actors[1];
		player.warpTo(0, enemy.posX - (40 << 10), enemy.posY);
		screen.keyPressed(-4);
		// the player's own frame update, as the scene runs it, with the enemy standing still
		for (int i = 0; i < 20; i++) {
			player.update();
		}
		screen.keyReleased(-4);
		assertEquals((enemy.posX >> 10) + enemy.hitLeft - 1, (player.posX >> 10) + player.hitRight);
	}

	@Test
	public void fireNextToAnEnemyStrikesIt() throws Exception {
		GameScreen screen = play();
		PlayerSprite player = Sprite.sharedInstance;
		Hero enemy = (Hero) GameScene.actors[1];
		int health = enemy.health;
		player.warpTo(0, enemy.posX - (12 << 10), enemy.posY);
		player.setFacing(0);
		TestGame.press(screen, -5);
		// the first blow of the combo lands, or the enemy dodges it (pose 20)
		for (int i = 0; i < 5 && enemy.health == health && enemy.pose != 20; i++) {
			TestGame.paint(screen);
		}
		assertTrue(enemy.health < health || enemy.pose == 20);
	}
}
