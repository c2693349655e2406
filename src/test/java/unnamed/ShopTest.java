package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The merchant's shop (state 21 buy, 22 sell) on the player's money and bag; fire confirms. */
public class ShopTest {
	private GameScreen screen;

	/** A new game with money, then the merchant's choice taken: 0 buy, 1 sell. */
	private PlayerSprite openShop(int money, int choice) throws Exception {
		screen = PlayerTest.play();
		Sprite.sharedInstance.money[0] = money;
		TestGame.talkTo(screen, 5);
		TestGame.choose(screen, choice, 21 + choice);
		return Sprite.sharedInstance;
	}

	private void press(int keyCode) {
		TestGame.press(screen, keyCode);
	}

	@Test
	public void buyingTakesThePriceAndSellingPaysItBack() throws Exception {
		// the first row, an HP potion (supply 0), costs 10 and sells for 5
		PlayerSprite player = openShop(25, 0);
		press(-5);
		press(-5);
		assertEquals(15, player.money[0]);
		assertEquals(1, player.countItem(3, 0));
		// back to the merchant's choice, still open; the next entry sells
		press(-7);
		TestGame.choose(screen, 1, 22);
		press(-5);
		press(-5);
		assertEquals(20, player.money[0]);
		assertEquals(0, player.countItem(3, 0));
	}

	@Test
	public void tooLittleMoneyBuysNothing() throws Exception {
		PlayerSprite player = openShop(9, 0);
		press(-5);
		press(-5);
		assertEquals(9, player.money[0]);
		assertEquals(0, player.countItem(3, 0));
	}

	@Test
	public void lastRowBuysTheMaterial() throws Exception {
		PlayerSprite player = openShop(100, 0);
		for (int i = 0; i < GameCanvas.textTable[0].length; i++) {
			press(-2);
		}
		press(-5);
		press(-5);
		assertEquals(0, player.money[0]);
		assertEquals(1, player.countItem(0, 91));
	}
}
