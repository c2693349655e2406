package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The enemy of level 0 (Hero, kind 1): it closes in or gives up, strikes, dies and drops. */
public class EnemyTest {
	@Test
	public void killedEnemyPaysGoldAndLeavesItsDropToPickUp() throws Exception {
		GameScreen screen = PlayerTest.play();
		PlayerSprite player = Sprite.sharedInstance;
		Hero enemy = (Hero) GameScene.actors[1];
		player.warpTo(0, enemy.posX - (40 << 10), enemy.posY);
		player.setFacing(0);
		while (enemy.health > 0) {
			player.hitEnemy(enemy);
		}
		for (int i = 0; i < 30 && enemy.pose != 15; i++) {
			TestGame.paint(screen);
		}
		assertEquals(1, player.killCount);
		assertTrue(player.money[0] > 0);
		// the corpse lies with its drop until the player comes to it
		for (int i = 0; i < 10; i++) {
			TestGame.paint(screen);
		}
		player.warpTo(0, enemy.posX, enemy.posY);
		for (int i = 0; i < 30 && GameScene.actors[1] != null; i++) {
			TestGame.paint(screen);
		}
		assertNull(GameScene.actors[1]);
		assertEquals(0, player.getField(2, player.bagItems[0]));
		assertEquals(1, player.getField(1, player.bagItems[0]));
	}

	/** Deciding again (pose 7): chebyshevDistance is in pixels, against 110, 100 and 30. */
	@Test
	public void enemyClosesInWithin110PxAndGivesUpBeyond() throws Exception {
		PlayerTest.play();
		Hero enemy = (Hero) GameScene.actors[1];
		int step = enemy.speedUnit;
		// 50 px off: it goes to the 60 px spot on its side of the player
		decide(enemy, 50);
		assertEquals(9, enemy.pose);
		assertEquals(step, enemy.velocityX);
		assertEquals((10 << 10) / step, enemy.countdown);
		// 105 px off: it goes to the 100 px spot
		decide(enemy, 105);
		assertEquals(9, enemy.pose);
		assertEquals(-step, enemy.velocityX);
		assertEquals((5 << 10) / step, enemy.countdown);
		// 150 px off: it gives up and walks back to its start
		decide(enemy, 150);
		assertEquals(0, enemy.pose);
		assertEquals(step, enemy.velocityX);
		// 20 px off: in reach, it swings (animation 2)
		decide(enemy, 20);
		assertEquals(2, enemy.pose);
		assertEquals(2, enemy.action);
	}

	@Test
	public void enemySwingInReachHurtsThePlayer() throws Exception {
		PlayerTest.play();
		PlayerSprite player = Sprite.sharedInstance;
		Hero enemy = (Hero) GameScene.actors[1];
		int health = player.health;
		decide(enemy, 20);
		for (int i = 0; i < 10 && enemy.pose == 2; i++) {
			enemy.update();
			enemy.performAction();
		}
		assertTrue(player.health < health);
	}

	/**
	 * Puts the enemy, standing, 40 px left of its start and the player distance px left of it, and
	 * runs one decision.
	 */
	private static void decide(Hero enemy, int distance) {
		enemy.posX = enemy.startX - (40 << 10);
		enemy.posY = enemy.startY;
		Sprite.sharedInstance.warpTo(0, enemy.posX - (distance << 10), enemy.posY);
		enemy.setAnimation(0, Integer.MIN_VALUE);
		enemy.pose = 7;
		enemy.countdown = 1;
		enemy.performAction();
	}
}
